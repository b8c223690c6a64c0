/*
 * Holds the report criteria chosen for a report, such as dates, strategies, queues, groups,
 * agents, business units, rules and scores, together with grid report settings, header labels and
 * translated header captions. Struts calls reset and then fills the bean through its setters. Many
 * setters turn an empty string, or an array whose first element is empty, into null, so later code
 * can treat null as no selection. setAgents, setGroups and setSups keep the raw comma-joined
 * string and also split it into the matching array property. getLabels, getReportSpecs and
 * getHeaderTranslations pack chosen properties into maps, and getReportCriteria lists every
 * non-empty declared field by reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ReportForm extends ActionForm
{

	/**
	 * Fixed serial version for this Serializable ActionForm; changing it makes forms serialized
	 * under the old value unreadable.
	 */
	private static final long serialVersionUID = 3258412845929673527L;

	public static long getSerialVersionUID()
	{
		return serialVersionUID;
	}

	
	public ReportForm()
	{
		super();
	}

	
	/**
	 * Struts runs reset before copying request parameters, and it calls setters only for
	 * parameters present in the request. A multi-select with nothing chosen sends no parameter, so
	 * nulling the fields here is what clears an earlier selection. id, version, params,
	 * reportType, reportName, reportID, tz, the header* dates, translations, selFraudTypes,
	 * selOutIn, the *String and orig_* fields and both lists are not touched here and keep their
	 * values across resets.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		// Falls back to the single-date option instead of null; setDateType, by contrast, turns an
		// empty value into null.
		dateType = "d";
		date = null;
		startDate = null;
		endDate = null;
		startTime = null;
		endTime = null;
		strategy = null;
		queue = null;
		group = null;
		supervisor = null;
		agent = null;
		entity = null;
		sysBlockCode = null;
		transBlockCode = null;
		countryCode = null;
		activityType = null;
		fraudType = null;
		outIn = null;
		this.selStrategy = null;
		this.selQueue = null;
		this.selGroup = null;
		this.selAgent = null;
		this.selSupervisor = null;
		this.selAlert = null;
		this.selReportDate = null;
		this.selAlertTypeName = null;
		this.selRuleName = null;
		this.resultNames=null;

		this.labStrategy = null;
		this.labQueue = null;
		this.labGroup = null;
		this.labSup = null;
		this.labAgent = null;
		this.labAlert = null;
		this.labReportDate = null;
		this.labAlertTypeName = null;
		this.labRuleName = null;

		// The raw comma-joined strings are cleared along with the arrays split from them, so
		// neither form keeps an old selection.
		this.sups = null;
		this.agents = null;
		this.groups = null;
		
		this.selBusinessUnit = null;
		this.businessUnit = null;
		this.labBusinessUnit = null;
		
		this.selmultiOrg = null;
		this.multiOrg = null;
		this.labmultiOrg = null;

		this.selalertType = null;
		this.alertType = null;
		this.labalertType = null;
		
		this.rule = null;	
		this.ruleState=null;
		this.minScore=null;
		this.maxScore=null;
		this.mcc=null;
		this.merCountry=null;
		this.scoreSingle=null;
		this.scoreMulti=null;
		this.callResult=null;
		
		this.reportHeaderDate=null;
	}


	
	public String getEntity()
	{
		return this.entity;
	}

	/**
	 * An empty string becomes null, and null stays null because "".equals(null) is false; the
	 * other single-value setters that test for "" follow the same rule.
	 */
	public void setEntity(String entity)
	{
		if(!"".equals(entity))
			this.entity = entity;
		else
			this.entity=null;
	}

	
	public String[] getAgent()
	{
		return this.agent;
	}

	/**
	 * Only element 0 is tested: [""] and ["", "a"] both become null, while ["a", ""] is stored
	 * whole. A null or zero-length array throws on agent[0]. The other array setters that test
	 * element 0 behave the same way.
	 */
	public void setAgent(String[] agent)
	{
		if(!"".equals(agent[0]))
			this.agent = agent;
		else
			this.agent=null;
	}

	
	public String[] getSysBlockCode()
	{
		return this.sysBlockCode;
	}

	public String[] getTransBlockCode()
	{
		return this.transBlockCode;
	}	
	

	public void setSysBlockCode(String[] sysBlockCode)
	{
		if(!"".equals(sysBlockCode[0]))
			this.sysBlockCode = sysBlockCode;
		else
			this.sysBlockCode = null;
	}	

	
	public void setTransBlockCode(String[] transBlockCode)
	{
		if(!"".equals(transBlockCode[0]))
			this.transBlockCode = transBlockCode;
		else 
			this.transBlockCode = null;
	}
	
	public String getCountryCode()
	{
		return this.countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		if(!"".equals(countryCode))
			this.countryCode = countryCode;
		else
			this.countryCode = null;
	}

	public String getActivityType()
	{
		return this.activityType;
	}

	public void setActivityType(String activityType)
	{
		if(!"".equals(activityType))
			this.activityType = activityType;
		else
			this.activityType = null;
	}

	
	public String getDate()
	{
		return this.date;
	}


	public void setDate(String date)
	{
		if(!"".equals(date))
			this.date = date;
		else
			this.date = null;
	}

	
	public String getDateType()
	{
		return this.dateType;
	}


	/**
	 * An empty value gives null here, not the "d" default that reset sets.
	 */
	public void setDateType(String dateType)
	{
		if(!"".equals(dateType))
			this.dateType = dateType;
		else
			this.dateType = null;
	}

	
	public String getEndDate()
	{
		return this.endDate;
	}

	public void setEndDate(String endDate)
	{
			if(!"".equals(endDate))
				this.endDate = endDate;
			else
				this.endDate = null;		
	}

	
	public String getEndTime()
	{
		return this.endTime;
	}

	
	/**
	 * Stored as given, so an empty end time stays "" while setEndDate turns an empty end date into
	 * null.
	 */
	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	
	public String[] getFraudType()
	{
		return this.fraudType;
	}

	
	public void setFraudType(String[] fraudType)
	{
		if(!"".equals(fraudType[0]))
			this.fraudType = fraudType;
		else
			this.fraudType = null;
	}

	
	public String[] getGroup()
	{
		return this.group;
	}

	
	public void setGroup(String[] group)
	{
		if(!"".equals(group[0]))
			this.group = group;
		else
			this.group = null;
	}

	
	public long getId()
	{
		return this.id;
	}

	
	public void setId(long id)
	{
		this.id = id;
	}

	
	public String getParams()
	{
		return this.params;
	}

	
	public void setParams(String params)
	{
		this.params = params;
	}

	
	public String[] getQueue()
	{
		return this.queue;
	}

	
	public void setQueue(String[] queue)
	{
		if(!"".equals(queue[0]))
			this.queue = queue;
		else
			this.queue = null;
	}

	
	public String getReportID()
	{
		return this.reportID;
	}

	
	public void setReportID(String reportID)
	{
		if(!"".equals(reportID))
			this.reportID = reportID;
		else
			this.reportID = null;
	}

	
	public String getReportName()
	{
		return this.reportName;
	}

	
	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}

	
	public String getReportNum()
	{
		return this.reportNum;
	}

	
	public void setReportNum(String reportNum)
	{
		this.reportNum = reportNum;
	}

	
	public String getReportType()
	{
		return this.reportType;
	}

	
	public void setReportType(String reportType)
	{
		this.reportType = reportType;
	}

	
	public String getReportTypes()
	{
		return this.reportTypes;
	}

	
	public void setReportTypes(String reportTypes)
	{
		this.reportTypes = reportTypes;
	}

	
	public String getSelAgent()
	{
		return this.selAgent;
	}

	
	/**
	 * Writes selAgent only; despite the parameter name, neither the agents string nor the agent
	 * array changes.
	 */
	public void setSelAgent(String agents)
	{
		if(!"".equals(agents))
			selAgent = agents;
		else
			selAgent=null;
	}

	
	public String getSelQueue()
	{
		return this.selQueue;
	}

	
	public void setSelQueue(String selQueue)
	{
		if(!"".equals(selQueue))
			this.selQueue = selQueue;
		else
			this.selQueue=null;
	}

	

	
	public String getSelStrategy()
	{
		return this.selStrategy;
	}

	
	public void setSelStrategy(String selStrategy)
	{
		if(!"".equals(selStrategy))
			this.selStrategy = selStrategy;
		else
			this.selStrategy=null;
	}

	
	public String getSelSupervisor()
	{
		return this.selSupervisor;
	}

	
	public void setSelSupervisor(String selSupervisor)
	{
		if(!"".equals(selSupervisor))
			this.selSupervisor = selSupervisor;
		else
			this.selSupervisor=null;
	}

	
	public String getSelAlert()
	{
		return this.selAlert;
	}

	
	public void setSelAlert(String selAlert)
	{
		if(!"".equals(selAlert))
			this.selAlert = selAlert;
		else
			this.selAlert=null;
	}

	
	public String getSortable()
	{
		return this.sortable;
	}

	
	public void setSortable(String sortable)
	{
		this.sortable = sortable;
	}

	
	public void setShowPagination(String showPagination)
	{
		this.showPagination = showPagination;
	}

	
	public String getShowPagination()
	{
		return this.showPagination;
	}

	
	public void setShowStatusBar(String showStatusBar)
	{
		this.showStatusBar = showStatusBar;
	}

	
	public String getShowStatusBar()
	{
		return this.showStatusBar;
	}



	
	public String getStartDate()
	{
		return this.startDate;
	}

	
	/**
	 * No empty check, so an empty start date is kept as "" while an empty end date becomes null;
	 * setStartTime also stores its value as given.
	 */
	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	
	public String getStartTime()
	{
		return this.startTime;
	}

	
	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	
	public String[] getStrategy()
	{
		return this.strategy;
	}

	
	public void setStrategy(String[] strategy)
	{
		if(!"".equals(strategy[0]))
			this.strategy = strategy;
		else
			this.strategy = null;
	}

	
	public String[] getSupervisor()
	{
		return this.supervisor;
	}

	
	public void setSupervisor(String[] supervisor)
	{
		if(!"".equals(supervisor[0]))
			this.supervisor = supervisor;
		else
			this.supervisor = null;
		
	}

	
	public int getVersion()
	{
		return this.version;
	}

	
	public void setVersion(int version)
	{
		this.version = version;
	}

	
	public String getLabAgent()
	{
		return this.labAgent;
	}

	
	public void setLabAgent(String labAgent)
	{
		this.labAgent = labAgent;
	}

	
	public String getLabQueue()
	{
		return this.labQueue;
	}

	
	public void setLabQueue(String labQueue)
	{
		this.labQueue = labQueue;
	}

	
	public String getLabStrategy()
	{
		return this.labStrategy;
	}

	
	public void setLabStrategy(String labStrategy)
	{
		this.labStrategy = labStrategy;
	}

	
	public String getLabGroup()
	{
		return this.labGroup;
	}

	
	public void setLabGroup(String labGroup)
	{
		this.labGroup = labGroup;
	}

	
	public String getLabAlert()
	{
		return this.labAlert;
	}

	
	public void setLabAlert(String labAlert)
	{
		this.labAlert = labAlert;
	}

	
	public String getSelGroup()
	{
		return this.selGroup;
	}

	
	public void setSelGroup(String selGroup)
	{
		if(!"".equals(selGroup))
			this.selGroup = selGroup;
		else
			this.selGroup=null;
	}

	
	public String getOutIn()
	{
		return this.outIn;
	}

	
	public void setOutIn(String outIn)
	{
		if(!"".equals(outIn))
			this.outIn = outIn;
		else
			this.outIn=null;
	}

	
	public String getLabSup()
	{
		return this.labSup;
	}

	
	public void setLabSup(String labSup)
	{
		this.labSup = labSup;
	}

	
	public String getSelFraudTypes()
	{
		return this.selFraudTypes;
	}

	
	/**
	 * Also fed by setFraudTypeValues, which passes the joined list through here.
	 */
	public void setSelFraudTypes(String selFraudTypes)
	{
		if(!"".equals(selFraudTypes))
			this.selFraudTypes = selFraudTypes;
		else
			this.selFraudTypes =null;
	}

	
	public String getSelOutIn()
	{
		return this.selOutIn;
	}

	
	public void setSelOutIn(String selOutIn)
	{
		if(!"".equals(selOutIn))
			this.selOutIn = selOutIn;
		else
			this.selOutIn=null;
	}

	public String getReportHeaderDate()
	{
		return this.reportHeaderDate;
	}
	
	public void setReportHeaderDate(String reportHeaderDate)
	{
		if(!"".equals(reportHeaderDate))
			this.reportHeaderDate=reportHeaderDate;
		else		
			this.reportHeaderDate=null;
	}

	/**
	 * creates a map of labels for the header of the reports
	 *
	 * @return
	 * 	the label map 
	 */
	public Map getLabels()
	{
		// Every one of the twelve keys is always present, and its value is null when that label
		// was never set, since HashMap accepts null values.
		Map labels = new HashMap();

		labels.put("labStrategy", this.getLabStrategy());
		// Reads labBusinessUnit through getLabBunsinessUnit, which returns the same field as
		// getLabBusinessUnit; setLabBU and setLabBusinessUnit both write it.
		labels.put("labBusinessUnit", this.getLabBunsinessUnit());
		// The keys labMultiOrg and labAlertType are camel case while the fields are labmultiOrg
		// and labalertType, so readers of the map must use the key spelling.
		labels.put("labMultiOrg", this.getLabmultiOrg());
		labels.put("labAlertType", this.getLabalertType());
		labels.put("labAgent", this.getLabAgent());
		labels.put("labSup", this.getLabSup());
		labels.put("labGroup", this.getLabGroup());
		labels.put("labQueue", this.getLabQueue());
		labels.put("labAlert", this.getLabAlert());
		labels.put("labReportDate", this.getLabReportDate());
		labels.put("labAlertTypeName", this.getLabAlertTypeName());
		labels.put("labRuleName", this.getLabRuleName());
		
				
		return labels;
	}

	
	/**
	 * stores all bean details to a map
	 *
	 * @return
	 * 	the map containing the report profile
	 */
	public Map<String,String> getReportSpecs()
	{
		// Built as a raw HashMap but returned as Map<String,String>; all nine values are Strings
		// and any may be null, for example reportID after an empty string was set.
		Map reportSpecs = new HashMap();

		reportSpecs.put("reportID", this.getReportID());
		reportSpecs.put("reportType", this.getReportType());
		reportSpecs.put("reportName", this.getReportName());
		reportSpecs.put("sortable", this.getSortable());
		reportSpecs.put("showPagination", this.getShowPagination());
		reportSpecs.put("showStatusBar", this.getShowStatusBar());
		reportSpecs.put("reportNum", this.getReportNum());
		reportSpecs.put("reportTypes", this.getReportTypes());
		reportSpecs.put("params", this.getParams());
		
		return reportSpecs;
	}

	/**
	 * sets a comma separated list with selected fraud type values
	 * to the selected fraud types bean
	 *
	 * @param fraudTypes
	 * 	the selected fraud type values
	 */
	public void setFraudTypeValues(String[] fraudTypes)
	{
		// Joins with commas and no spaces: ["a","b","c"] gives "a,b,c" and ["a"] gives "a". A
		// zero-length array leaves "", which setSelFraudTypes stores as null; a null array throws
		// on fraudTypes.length.
		String fraudTypeValues = "";

		for(int i=0; i<fraudTypes.length; ++i)
		{
			if(i == 0)
				fraudTypeValues = fraudTypes[i];
			else
				fraudTypeValues += "," + fraudTypes[i];
		}
		this.setSelFraudTypes(fraudTypeValues);
	}

	
	public String getHeaderEndDate()
	{
		return headerEndDate;
	}

	
	public void setHeaderEndDate(String service)
	{
		if(!"".equals(service))
			this.headerEndDate = service;
		else
			this.headerEndDate=null;
	}

	
	public String getHeaderStartDate()
	{
		return headerStartDate;
	}

	
	public void setHeaderStartDate(String serviceTime)
	{
		if(!"".equals(serviceTime))
			this.headerStartDate = serviceTime;
		else
			this.headerStartDate=null;
	}

	
	public String getHeaderDate()
	{
		return headerDate;
	}

	
	public void setHeaderDate(String headerDate)
	{
		if(!"".equals(headerDate))
			this.headerDate = headerDate;
		else
			this.headerDate=null;
	}

	
	public String getHeaderEndTime()
	{
		return headerEndTime;
	}

	
	public void setHeaderEndTime(String headerEndTime)
	{
		if(!"".equals(headerEndTime))
			this.headerEndTime = headerEndTime;
		else
			this.headerEndTime=null;
	}

	
	public String getHeaderStartTime()
	{
		return headerStartTime;
	}

	
	public void setHeaderStartTime(String headerStartTime)
	{
		if(!"".equals(headerStartTime))
			this.headerStartTime = headerStartTime;
		else
			this.headerStartTime=null;
	}

	
	public String getTz() {
		return tz;
	}

	
	public void setTz(String tz) {
		if(!"".equals(tz))
			this.tz = tz;
		else
			this.tz = null;
	}
	
	public String getAgents() {
		return agents;
	}

	public void setAgents(String agents) {
		this.agents = agents;
		// split(",") on "" returns [""], so an empty string leaves agents as "" but agent as null.
		// "u1,u2" gives ["u1","u2"], "u1, u2" keeps the leading space in " u2", and "u1," gives
		// ["u1"] because trailing empty parts are dropped. A null string throws on split.
		this.setAgent(agents.split(","));
	}

	
	public String getGroups() {
		return groups;
	}

	
	public void setGroups(String groups) {
		this.groups = groups;
		// Same split and forward as setAgents, feeding setGroup.
		this.setGroup(groups.split(","));
	}

	
	public String getSups() {
		return sups;
	}

	
	public void setSups(String sups) {
		this.sups = sups;
		// Same split and forward as setAgents, feeding setSupervisor.
		this.setSupervisor(sups.split(","));
	}
	
	
	public String getTranslations() {
		return translations;
	}

	
	public void setTranslations(String translations) {
		this.translations = translations;
	}	
	
	public Map getHeaderTranslations(HttpServletRequest request)
	{
		Map headerTranslations = new HashMap();    
		// translations must be set, or split throws NullPointerException. Position alone picks the
		// key: entry 0 is businessUnit, entry 1 strategies and so on up to entry 30, callResult.
		// Entries after 30 are ignored, and keys for missing positions are absent rather than
		// null. split drops trailing empty parts, so "a,b,," yields only two entries.
		String [] trans = this.getTranslations().split(",");
		for(int i=0;i<trans.length;i++)
		{
			if(i==0)
				headerTranslations.put("businessUnit",trans[i]);
			if(i==1)
				headerTranslations.put("strategies",trans[i]);
			if(i==2)
				headerTranslations.put("queues",trans[i]);
			if(i==3)
				headerTranslations.put("groups",trans[i]);
			if(i==4)
				headerTranslations.put("supervisors",trans[i]);
			if(i==5)
				headerTranslations.put("agents",trans[i]);
			if(i==6)
				headerTranslations.put("fraudTypes",trans[i]);
			if(i==7)
				headerTranslations.put("sysBlockCodes",trans[i]);
			if(i==8)
				headerTranslations.put("transBlockCodes",trans[i]);
			if(i==9)
				headerTranslations.put("country",trans[i]);
			if(i==10)
				headerTranslations.put("activityType",trans[i]);
			if(i==11){
				// For reportType viewIndCallHist the entity caption comes from a resource bundle
				// for the request locale, keyed by the first alertType value, instead of from
				// entry 11. alertType must then hold at least one value, and getString throws
				// MissingResourceException when the bundle lacks that key.
				if("viewIndCallHist".equals(this.getReportType())){
					ResourceBundle alertTypeLabelResourceBundle = ResourceBundle.getBundle("com.ralnoro.finserv.creditfraud.fcm.util.AlertTypeLabelResourceBundle", request.getLocale());
					headerTranslations.put("entity",alertTypeLabelResourceBundle.getString(this.getAlertType()[0]));
				}else
					headerTranslations.put("entity",trans[i]);
			}
			if(i==12)
				headerTranslations.put("account",trans[i]);
			if(i==13)
				headerTranslations.put("serviceMode",trans[i]);
			if(i==14)
				headerTranslations.put("startTime",trans[i]);
			if(i==15)
				headerTranslations.put("endTime",trans[i]);
			if(i==16)
				headerTranslations.put("report",trans[i]);
			if(i==17)
				headerTranslations.put("all",trans[i]);
			if(i==18)
				headerTranslations.put("queue",trans[i]);
			if(i==19)
				headerTranslations.put("alert",trans[i]);
			if(i==20)
				headerTranslations.put("multiOrg",trans[i]);
			if(i==21)
				headerTranslations.put("alertType",trans[i]);
			if(i==22)
				headerTranslations.put("rule",trans[i]);	
			if(i==23)
				headerTranslations.put("ruleState",trans[i]);
			if(i==24)
				headerTranslations.put("minScore",trans[i]);
			if(i==25)
				headerTranslations.put("maxScore",trans[i]);
			if(i==26)
				headerTranslations.put("mcc",trans[i]);
			if(i==27)
				headerTranslations.put("merCountry",trans[i]);
			if(i==28)
				headerTranslations.put("fraudScore",trans[i]);
			if(i==29)
				headerTranslations.put("strategy",trans[i]);	
			if(i==30)
				headerTranslations.put("callResult",trans[i]);
		}
		return headerTranslations;
	}

	public String[] getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(String[] buList) {
		// Besides storing the array, builds businessUnitString by plain concatenation with no
		// separator: ["10","20"] gives "1020". When element 0 is empty the array becomes null but
		// businessUnitString is left unchanged.
		if(!"".equals(buList[0]))
		{
			this.businessUnit = buList;
			String buStr = "";
			for(int i=0;i<buList.length;i++){
				buStr+=buList[i];
			}
			this.setBusinessUnitString(buStr);
		}
		else
			this.businessUnit=null;
	} 
	
	public String getSelBusinessUnit() {
		return selBusinessUnit;
	}


	public void setSelBusinessUnit(String selBU) {
		if(!"".equals(selBU))
			this.selBusinessUnit=selBU;
		else
			this.selBusinessUnit=null;
	}
	
	
	/**
	 * Kept with this spelling because getLabels calls it; it returns the same field as
	 * getLabBusinessUnit.
	 */
	public String getLabBunsinessUnit() {
		return labBusinessUnit;
	}

	/**
	 * Writes the same field as setLabBusinessUnit.
	 */
	public void setLabBU(String labBU) {
		this.labBusinessUnit=labBU;
	}
	

	public String[] getMultiOrg() {
		return multiOrg;
	}

	
	public void setMultiOrg(String[] multiOrgList) {
		
		// Same element-0 rule as the other array setters: [""] becomes null, and a null or empty
		// array throws.
		if(!"".equals(multiOrgList[0]))
			this.multiOrg = multiOrgList;
		else
			this.multiOrg=null;
	} 
	
	public String getSelmultiOrg() {
		return selmultiOrg;
	}


	public void setSelmultiOrg(String selmultiOrg) {
		if(!"".equals(selmultiOrg))
			this.selmultiOrg=selmultiOrg;
		else
			this.selmultiOrg=null;
	}
	
	
	public String getLabmultiOrg() {
		return labmultiOrg;
	}

	public void setLabmultiOrg(String labmultiOrg) {
		this.labmultiOrg=labmultiOrg;
	}
	
	public String[] getAlertType() {
		return alertType;
	}

	public void setAlertType(String[] alertTypeList) {
		
		if(!"".equals(alertTypeList[0]))
			this.alertType = alertTypeList;
		else
			this.alertType=null;
	} 
	
	public String getSelalertType() {
		return selalertType;
	}


	public void setSelalertType(String selalertType) {
		if(!"".equals(selalertType))
			this.selalertType=selalertType;
		else
			this.selalertType=null;
	}
	
	public String getLabalertType() {
		return labalertType;
	}

	public void setLabalertType(String labalertType) {
		this.labalertType=labalertType;
	}
	
	public List getReportList() {
		return reportList;
	}

	public void setReportList(List reportList) {
		this.reportList = reportList;
	}
	
	public List getFrmReportTypes() {
		return frmReportTypes;
	}

	public void setFrmReportTypes(List frmReportTypes) {
		this.frmReportTypes = frmReportTypes;
	}
	
	
	public String getMultiOrgString() {
		return multiOrgString;
	}


	public void setMultiOrgString(String multiOrgString) {
		this.multiOrgString = multiOrgString;
	}
	
	public String[] getRule() {
		return rule;
	}

	public void setRule(String[] ruleList) {
		if(!"".equals(ruleList[0]))
			this.rule = ruleList;
		else
			this.rule=null;
	} 
	
	public String getRuleState() {
		return ruleState;
	}

	public void setRuleState(String ruleState) {
		if(!"".equals(ruleState))
			this.ruleState = ruleState;
		else
			this.ruleState=null;
	}
	
	public String getSelReportDate() {
		return selReportDate;
	}


	public void setSelReportDate(String selReportDate) {
		if(!"".equals(selReportDate))
			this.selReportDate=selReportDate;
		else
			this.selReportDate=null;
	}

	public String getSelAlertTypeName() {
		return selAlertTypeName;
	}


	public void setSelAlertTypeName(String selAlertTypeName) {
		if(!"".equals(selAlertTypeName))
			this.selAlertTypeName=selAlertTypeName;
		else
			this.selAlertTypeName=null;
	}

	public String getSelRuleName() {
		return selRuleName;
	}

	public void setSelRuleName(String selRuleName) {
		if(!"".equals(selRuleName))
			this.selRuleName=selRuleName;
		else
			this.selRuleName=null;
	}
	
	public String getLabReportDate() {
		return labReportDate;
	}

	public void setLabReportDate(String labReportDate) {
		this.labReportDate=labReportDate;
	}

	public String getLabAlertTypeName() {
		return labAlertTypeName;
	}

	public void setLabAlertTypeName(String labAlertTypeName) {
		this.labAlertTypeName=labAlertTypeName;
	}
	
	public String getLabRuleName() {
		return labRuleName;
	}

	public void setLabRuleName(String labRuleName) {
		this.labRuleName=labRuleName;
	}
	
	public String getOrig_businessUnits() {
		return orig_businessUnits;
	}

	public void setOrig_businessUnits(String orig_businessUnits) {
		this.orig_businessUnits=orig_businessUnits;
	}
	
	public String getOrig_strategies() {
		return orig_strategies;
	}

	public void setOrig_strategies(String orig_strategies) {
		this.orig_strategies=orig_strategies;
	}
	
	public String getOrig_queues() {
		return orig_queues;
	}

	public void setOrig_queues(String orig_queues) {
		this.orig_queues=orig_queues;
	}
	
	public String getOrig_rules() {
		return orig_rules;
	}

	public void setOrig_rules(String orig_rules) {
		this.orig_rules=orig_rules;
	}
	
	public String getOrig_multiOrgs() {
		return orig_multiOrgs;
	}

	public void setOrig_multiOrgs(String orig_multiOrgs) {
		this.orig_multiOrgs=orig_multiOrgs;
	}
	
	public String getOrig_alertTypes() {
		return orig_alertTypes;
	}

	public void setOrig_alertTypes(String orig_alertTypes) {
		this.orig_alertTypes=orig_alertTypes;
	}

	public String getOrig_ruleState() {
		return orig_ruleState;
	}

	public void setOrig_ruleState(String orig_ruleState) {
		this.orig_ruleState=orig_ruleState;
	}
	
	/**
	 * minScore and maxScore are stored as given with no empty check, so "" stays "".
	 */
	public void setMinScore(String minScore) {
		this.minScore=minScore;		
		
	}

	public void setMaxScore(String maxScore) {
		this.maxScore=maxScore;		
	}
	
	public String getMinScore() {
		return this.minScore;
	}
	
	public String getMaxScore() {
		return this.maxScore;
	}
	
	public String[] getMcc() {
		return this.mcc;
	}
	
	/**
	 * mcc and merCountry skip the element-0 test the other array setters use, so [""] is stored as
	 * is and a null array is accepted.
	 */
	public void setMcc(String[] mcc) {
		this.mcc=mcc;
	}
	
	public String[] getMerCountry() {
		return this.merCountry;
	}
	
	public void setMerCountry(String[] merCountry) {
		this.merCountry=merCountry;
	}

	public String getLabBusinessUnit() {
		return labBusinessUnit;
	}


	public void setLabBusinessUnit(String labBusinessUnit) {
		this.labBusinessUnit = labBusinessUnit;
	}


	public String getAlertTypeString() {
		return alertTypeString;
	}


	public void setAlertTypeString(String alertTypeString) {
		this.alertTypeString = alertTypeString;
	}


	public String getBusinessUnitString() {
		return businessUnitString;
	}


	public void setBusinessUnitString(String businessUnitString) {
		this.businessUnitString = businessUnitString;
	}


	public String getStrategyString() {
		return strategyString;
	}


	public void setStrategyString(String strategyString) {
		this.strategyString = strategyString;
	}


	public String getQueueString() {
		return queueString;
	}


	public void setQueueString(String queueString) {
		this.queueString = queueString;
	}


	public String getRuleString() {
		return ruleString;
	}


	public void setRuleString(String ruleString) {
		this.ruleString = ruleString;
	}
	
	public String getMerCountryString() {
		return merCountryString;
	}


	public void setMerCountryString(String merCountryString) {
		this.merCountryString = merCountryString;
	}


	public String getMccString() {
		return mccString;
	}


	public void setMccString(String mccString) {
		this.mccString = mccString;
	}
	
	public String[] getResultNames() {
		return resultNames;
	}


	public void setResultNames(String[] resultNames) {
		this.resultNames = resultNames;
	} 
	
	public String[] getScoreMulti() {
		return scoreMulti;
	}

	public void setScoreMulti(String[] s) {
		// scoreMulti and scoreSingle use the element-0 rule: ["", "5"] becomes null, ["5"] is
		// kept.
		if(!"".equals(s[0]))
			this.scoreMulti = s;
		else
			this.scoreMulti=null;
	}
	
	public String[] getScoreSingle() {
		return scoreSingle;
	}

	public void setScoreSingle(String[] s) {
		if(!"".equals(s[0]))
			this.scoreSingle = s;
		else
			this.scoreSingle=null;
	}
	
	// create a comma separated string of all report criteria selected by the user
	public String getReportCriteria() {
		// Reads every field declared in this class by reflection, so a new field shows up in the
		// criteria string without further changes. The static serialVersionUID is included, and id
		// and version appear as -99 unless set. Null fields and fields whose toString is empty are
		// skipped. Array fields print their elements, as Lists print their contents.
		// getDeclaredFields returns fields in no
		// guaranteed order. Example: with reportType "grid" and tz "UTC" set, the output holds
		// "reportType=grid" and "tz=UTC" among other pairs joined by ", ".
		StringBuffer sb = new StringBuffer();
		// getClass() is the runtime class, so for a subclass only that subclass's own fields would
		// be listed; fields inherited from ActionForm are never included.
		Field[] fields = this.getClass().getDeclaredFields();
		for (int i=0;i<fields.length;i++)
		{
			try
			{
				Object field = fields[i].get(this);
				// Every array field here is a String[], so this branch covers them all. ["a","b"]
				// prints as "[a, b]", and any non-null array prints at least "[]", so it is never
				// skipped as empty.
				if (field instanceof Object[]) field = Arrays.toString((Object[]) field);
				if (field != null && field.toString().length() > 0)
				{
					if (sb.length() > 0) sb.append(", ");
					sb.append(fields[i].getName()).append("=").append(field);
				}
			}
			catch (Exception e)
			{
				// A field that cannot be read is printed to standard error and left out, and the
				// loop carries on with the next field.
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * String array containing all result types selected
	 *
	 * @return
	 * 	the selected result types
	 */
	public String[] getCallResult() {
		return callResult;
	}


	/**
	 * property setter which sets all selected result types to string array
	 *
	 * @param calls
	 * 	the selected result types, or a single comma separated entry
	 */
	public void setCallResult(String[] calls) {
		// A single element is read as a comma-joined list: ["ok,busy"] becomes ["ok","busy"],
		// while ["ok","busy"] or ["a,b","c"] are kept as they are. [""] splits to [""] and ends as
		// null; a zero-length array throws on calls[0].
		if (calls.length == 1)
			calls = calls[0].split(",");
		if(!"".equals(calls[0])) {
			this.callResult = calls;
		}
		else
			this.callResult=null;
	}


	//
	//	Member Variables
	//
	private long id = -99;
	/**
	 * id and version both start at -99, and reset leaves them alone, so a value stays until its
	 * setter changes it.
	 */
	private int version = -99;
	
	/** User selections from Singular Activity report **/
	// Type of date to choose. 'd'=date; 'r'= date range
	private String dateType;
	// date to choose on single date option.
	private String date;
	// start date on date range option.
	private String startDate;
	// end date on date range option.
	private String endDate;
	// start time of billing cycle
	private String startTime;
	// end time of billing cycle
	private String endTime;
	// array of strategies to choose. '*' for all.
	private String[] strategy;
	// array of analyst queues to choose. '*' for all.
	private String[] queue;
	// array of analyst groups to choose. '*' for all.
	private String[] group;
	// array of supervisor usernames
	private String[] supervisor;
	// array of analyst usernames
	private String[] agent;
	// arrays of block codes
	private String[] sysBlockCode;
	/**
	 * Each of these array criteria goes through a setter that stores null when element 0 is "".
	 */
	private String[] transBlockCode;
	private String[] businessUnit;	
	private String[] multiOrg;	
	private String[] alertType;	
	private String[] rule;	
	/**
	 * countryCode, ruleState and activityType each turn "" into null in their setters.
	 */
	private String countryCode;
	private String ruleState;
	private String activityType;
	// entity
	private String entity;
	// array of fraud types
	private String[] fraudType;
	// incoming or outgoing communications
	private String outIn;
	
	
	/** User selections from Dashboard page **/
	// selected service date
	private String headerDate;
	// selected service start date
	private String headerStartDate;
	// selected service end date
	private String headerEndDate;
	// selected service start time
	private String headerStartTime;
	// selected service end time
	private String headerEndTime;	
	
	/** Labels of selections from page **/
	private String selStrategy;
	/**
	 * Every sel* setter turns "" into null; reset clears all of them except selFraudTypes and
	 * selOutIn.
	 */
	private String selBusinessUnit;
	private String selmultiOrg;
	private String selalertType;
	private String selQueue;
	private String selGroup;
	private String selSupervisor;
	private String selAgent;
	private String selFraudTypes;
	private String selOutIn;
	private String selAlert;
	private String selReportDate;
	private String selAlertTypeName;
	private String selRuleName;

	/**
	 * The lab* values are stored as given, all twelve are cleared by reset and all twelve are read
	 * by getLabels.
	 */
	private String labStrategy;
	private String labBusinessUnit;
	private String labmultiOrg;
	private String labalertType;
	private String labQueue;
	private String labGroup;
	private String labSup;
	private String labAgent;	
	private String labAlert;	
	private String labReportDate;
	private String labAlertTypeName;
	private String labRuleName;


	/** Grid Report Properties */
	// parameters selected on the management page for the report to export
	private String params;
	// type of report to create. 
	//Expected values are 'pages'(paged report), 'onepage', 'grid' (paged grid report), 'singlegrid' (single page grid report)
	private String reportType;
	// name of the report BeanMap
	private String reportName;
	// ID of the report (if report saved in repor listing, do not null this.)
	private String reportID;
	// option for creating a sortble report.
	private String sortable;
	// option to add pagination to report.
	private String showPagination;
	// options to add status bar to report.
	private String showStatusBar;
	// number of reports created.
	private String reportNum;
	// type of reports in filter.  used to provide output options for reports listed in selected type.
	private String reportTypes;
	// time zone of report
	private String tz;
	
	// Multi-select criteria strings
	private String sups;
	/**
	 * Raw comma-joined strings behind the group, agent and supervisor arrays; their setters store
	 * the string and refresh the split array together.
	 */
	private String groups;
	private String agents;
	private String multiOrgString;
	private String[] resultNames;	
	private String alertTypeString;
	/**
	 * businessUnitString is also written by setBusinessUnit; the other *String fields change only
	 * through their own setters and are not cleared by reset.
	 */
	private String businessUnitString;
	private String strategyString;
	private String queueString;
	private String ruleString;
	private String mccString;
	private String merCountryString;
	
	// original listings of the criteria
	private String orig_businessUnits;
	/**
	 * The orig_* listings are stored as given and never cleared by reset.
	 */
	private String orig_strategies;
	private String orig_queues;
	private String orig_rules;
	private String orig_multiOrgs;
	private String orig_alertTypes;
	private String orig_ruleState;
	
//	  user selected date on Header for notification display	
	private String reportHeaderDate;	
	
	/**
	 * Cleared by reset together with maxScore, mcc, merCountry, the score arrays and callResult.
	 */
	private String minScore;
	private String maxScore;
	// Array containing all translations from session needed on Dashboard
	private String translations;	
	
	// list of reports available to the user.
	private List reportList;
	
	// selected report types to filter report list by
	private List frmReportTypes;
	
	private String[] mcc;
	private String[] merCountry;
	private String[] scoreSingle;
	private String[] scoreMulti;
	/**
	 * Filled through setCallResult, which splits a single comma-joined entry into separate values.
	 */
	private String[] callResult;

}
