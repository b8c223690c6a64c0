/*
 * Holds the filter selections, display labels and report settings sent from a report request page,
 * as a Struts form bean. Most string setters turn an empty string into null, and the array setters
 * null the whole array when its first element is empty, so callers can test for null to mean
 * nothing was chosen. setAgents, setGroups and setSups split a comma-separated string and pass the
 * pieces to the matching array setter. getHeaderTranslations maps the comma-separated translations
 * string, by position, to named header labels. reset puts dateType back to "d" and clears the
 * selection fields, while getLabels and getReportSpecs gather groups of fields into maps.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ReportForm extends ActionForm {

  /**
   * Fixed serial version, which getSerialVersionUID also exposes as a static value.
   */
  private static final long serialVersionUID = 3258412845929673527L;

  /**
   * -99 is the starting value for id and version; reset leaves both alone, so each keeps whatever
   * a request or caller last set.
   */
  private long id = -99;

  private int version = -99;

  /**
   * reset sets this to "d"; an empty submitted value turns it into null instead.
   */
  private String dateType;

  private String date;

  private String startDate;

  private String endDate;

  private String startTime;

  private String endTime;

  /**
   * Multi-select values; each array setter keeps the submitted array unless its element 0 is the
   * empty string, in which case the field becomes null.
   */
  private String[] strategy;

  private String[] queue;

  private String[] group;
  
  private String[] supervisor;

  private String[] agent;
  
  private String[] blockCode;

  private String[] businessUnit;

  private String[] multiOrg;

  private String[] alertType;

  private String[] rule;

  private String countryCode;

  private String ruleState;

  private String activityType;

  private String entity;

  private String[] fraudType;

  private String outIn;

  private String headerDate;

  private String headerStartDate;

  private String headerEndDate;

  private String headerStartTime;

  private String headerEndTime;
  
  /**
   * Single-string selections; their setters store null for an empty string.
   */
  private String selStrategy;
  
  private String selBusinessUnit;

  private String selmultiOrg;

  private String selalertType;
  
  private String selQueue;

  private String selGroup;

  private String selSupervisor;

  private String selAgent;

  /**
   * Not cleared by reset, like selOutIn; setFraudTypeValues fills it with a comma-joined string.
   */
  private String selFraudTypes;

  private String selOutIn;

  private String selAlert;

  private String selReportDate;

  private String selAlertTypeName;

  private String selRuleName;

  /**
   * Display labels; their setters store values unchanged, empty strings included, and getLabels
   * collects them into one map.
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

  /**
   * Read by getReportSpecs; of these report fields only setReportID turns an empty string into
   * null, and reset clears none of them.
   */
  private String params;

  private String reportType;

  private String reportName;

  private String reportID;

  private String sortable;

  private String reportNum;

  private String reportTypes;

  /**
   * Not cleared by reset; its setter maps an empty string to null.
   */
  private String tz;
  
  /**
   * Raw comma-separated strings kept alongside the arrays that setSups, setGroups and setAgents
   * derive from them.
   */
  private String sups;
  
  private String groups;
  
  private String agents;
  
  private String multiOrgString;
  
  /**
   * The orig_ fields are stored and returned as given; nothing here reads them otherwise or clears
   * them in reset.
   */
  private String orig_businessUnits;

  private String orig_strategies;
  
  private String orig_queues;

  private String orig_rules;

  private String orig_multiOrgs;

  private String orig_alertTypes;
  
  private String orig_ruleState;
  
  /**
   * Comma-separated header labels in a fixed order; getHeaderTranslations reads them by index.
   */
  private String translations;
  
  private List reportList;
  
  private List frmReportTypes;

  @Override
  public void reset(ActionMapping mapping, HttpServletRequest request) {
    // Struts calls reset before copying request parameters in, so each field cleared here stays
    // null unless the request supplies it. Fields not listed, such as id, version, the header and
    // report fields, tz, translations, selFraudTypes, selOutIn, the orig_ fields and both lists,
    // keep their previous values.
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
    blockCode = null;
    countryCode = null;
    activityType = null;
    fraudType = null;
    outIn = null;
    selStrategy = null;
    selQueue = null;
    selGroup = null;
    selAgent = null;
    selSupervisor = null;
    selAlert = null;
    selReportDate = null;
    selAlertTypeName = null;
    selRuleName = null;
    labStrategy = null;
    labQueue = null;
    labGroup = null;
    labSup = null;
    labAgent = null;
    labAlert = null;
    labReportDate = null;
    labAlertTypeName = null;
    labRuleName = null;
    sups = null;
    agents = null;
    groups = null;
    selBusinessUnit = null;
    businessUnit = null;
    labBusinessUnit = null;
    selmultiOrg = null;
    multiOrg = null;
    labmultiOrg = null;
    selalertType = null;
    alertType = null;
    labalertType = null;
    rule = null;
    ruleState = null;
  }

  /**
   * @return serialVersionUID
   */
  public static long getSerialVersionUID() {
    return serialVersionUID;
  }

  /**
   * @return entity
   */
  public String getEntity() {
    return entity;
  }

  /**
   * @param entity entity
   */
  public void setEntity(String entity) {
    // A null argument also ends up null, because "".equals(null) is false and null is then
    // assigned directly; the other string setters of this shape behave the same way.
    if (!"".equals(entity))
      this.entity = entity;
    else {
      this.entity = null;
    }
  }

  /**
   * @return agent IDs
   */
  public String[] getAgent() {
    return agent;
  }

  /**
   * @param agent string array of agent IDs
   */
  public void setAgent(String[] agent) {
    // Only element 0 is tested: {"", "7"} clears the field while {"7", ""} is kept whole. A null
    // array throws NullPointerException and a zero-length array throws
    // ArrayIndexOutOfBoundsException; the other array setters follow the same rule.
    if (!"".equals(agent[0]))
      this.agent = agent;
    else {
      this.agent = null;
    }
  }
  
  /**
   * @return block codes
   */
  public String[] getBlockCode() {
    return blockCode;
  }

  /**
   * @param blockCode block codes
   */
  public void setBlockCode(String[] blockCode) {
    // Same element-0 test as setAgent.
    if (!"".equals(blockCode[0]))
      this.blockCode = blockCode;
    else {
      this.blockCode = null;
    }
  }


  public String getCountryCode() {
    return countryCode;
  }

  /**
   * @param countryCode country
   */
  public void setCountryCode(String countryCode) {
    if (!"".equals(countryCode))
      this.countryCode = countryCode;
    else {
      this.countryCode = null;
    }
  }


  /**
   * @return activity type
   */
  public String getActivityType() {
    return activityType;
  }

  /**
   * @param activityType activity type
   */
  public void setActivityType(String activityType) {
    if (!"".equals(activityType))
      this.activityType = activityType;
    else {
      this.activityType = null;
    }
  }

  /**
   * @return the date
   */
  public String getDate() {
    return date;
  }

  /**
   * @param date the date to set
   */
  public void setDate(String date) {
    if (!"".equals(date))
      this.date = date;
    else {
      this.date = null;
    }
  }

  /**
   * @return the dateType
   */
  public String getDateType() {
    return dateType;
  }

  /**
   * @param dateType the dateType to set
   */
  public void setDateType(String dateType) {
    // An empty value gives null here, replacing the "d" that reset put in place.
    if (!"".equals(dateType))
      this.dateType = dateType;
    else {
      this.dateType = null;
    }
  }

  /**
   * @return the endDate
   */
  public String getEndDate() {
    return endDate;
  }

  /**
   * @param endDate the endDate to set
   */
  public void setEndDate(String endDate) {
    if (!"".equals(endDate))
      this.endDate = endDate;
    else {
      this.endDate = null;
    }
  }

  /**
   * @return the endTime
   */
  public String getEndTime() {
    return endTime;
  }

  /**
   * @param endTime the endTime to set
   */
  public void setEndTime(String endTime) {
      // Unlike setEndDate, an empty string is stored as is rather than turned into null.
      this.endTime = endTime;
  }

  /**
   * @return the fraudType
   */
  public String[] getFraudType() {
    return fraudType;
  }

  /**
   * @param fraudType the fraudType to set
   */
  public void setFraudType(String[] fraudType) {
    // Same element-0 test as setAgent; reset clears this field too.
    if (!"".equals(fraudType[0]))
      this.fraudType = fraudType;
    else {
      this.fraudType = null;
    }
  }

  /**
   * @return group IDs
   */
  public String[] getGroup() {
    return group;
  }

  /**
   * @param group string array of group IDs
   */
  public void setGroup(String[] group) {
    if (!"".equals(group[0]))
      this.group = group;
    else {
      this.group = null;
    }
  }

  /**
   * @return id
   */
  public long getId() {
    return id;
  }

  /**
   * @param id id
   */
  public void setId(long id) {
    this.id = id;
  }

  /**
   * @return params
   */
  public String getParams() {
    return params;
  }

  /**
   * @param params params
   */
  public void setParams(String params) {
    this.params = params;
  }

  /**
   * @return queue IDs
   */
  public String[] getQueue() {
    return queue;
  }

  /**
   * @param queue queue IDs
   */
  public void setQueue(String[] queue) {
    if (!"".equals(queue[0]))
      this.queue = queue;
    else {
      this.queue = null;
    }
  }

  /**
   * @return reportID
   */
  public String getReportID() {
    return reportID;
  }

  /**
   * @param reportID reportID
   */
  public void setReportID(String reportID) {
    if (!"".equals(reportID))
      this.reportID = reportID;
    else {
      this.reportID = null;
    }
  }

  /**
   * @return reportName
   */
  public String getReportName() {
    return reportName;
  }

  /**
   * @param reportName reportName
   */
  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  /**
   * @return reportNum
   */
  public String getReportNum() {
    return reportNum;
  }

  /**
   * @param reportNum reportNum
   */
  public void setReportNum(String reportNum) {
    this.reportNum = reportNum;
  }

  /**
   * @return reportType
   */
  public String getReportType() {
    return reportType;
  }

  /**
   * @param reportType reportType
   */
  public void setReportType(String reportType) {
    this.reportType = reportType;
  }

  /**
   * @return reportTypes
   */
  public String getReportTypes() {
    return reportTypes;
  }

  /**
   * @param reportTypes reportTypes
   */
  public void setReportTypes(String reportTypes) {
    this.reportTypes = reportTypes;
  }

  /**
   * @return selAgent
   */
  public String getSelAgent() {
    return selAgent;
  }

  /**
   * @param selAgent selAgent
   */
  public void setSelAgent(String selAgent) {
    if (!"".equals(selAgent))
      this.selAgent = selAgent;
    else {
      this.selAgent = null;
    }
  }

  /**
   * @return selQueue
   */
  public String getSelQueue() {
    return selQueue;
  }

  /**
   * @param selQueue selQueue
   */
  public void setSelQueue(String selQueue) {
    if (!"".equals(selQueue))
      this.selQueue = selQueue;
    else {
      this.selQueue = null;
    }
  }

  /**
   * @return selStrategy
   */
  public String getSelStrategy() {
    return selStrategy;
  }

  /**
   * @param selStrategy selStrategy
   */
  public void setSelStrategy(String selStrategy) {
    if (!"".equals(selStrategy))
      this.selStrategy = selStrategy;
    else {
      this.selStrategy = null;
    }
  }

  /**
   * @return selSupervisor
   */
  public String getSelSupervisor() {
    return selSupervisor;
  }

  /**
   * @param selSupervisor selSupervisor
   */
  public void setSelSupervisor(String selSupervisor) {
    if (!"".equals(selSupervisor))
      this.selSupervisor = selSupervisor;
    else {
      this.selSupervisor = null;
    }
  }

  /**
   * @return selAlert
   */
  public String getSelAlert() {
    return selAlert;
  }

  /**
   * @param selAlert selAlert
   */
  public void setSelAlert(String selAlert) {
    if (!"".equals(selAlert))
      this.selAlert = selAlert;
    else {
      this.selAlert = null;
    }
  }

  /**
   * @return sortable
   */
  public String getSortable() {
    return sortable;
  }

  /**
   * @param sortable sortable
   */
  public void setSortable(String sortable) {
    this.sortable = sortable;
  }

  /**
   * @return startDate
   */
  public String getStartDate() {
    return startDate;
  }

  /**
   * @param startDate startDate
   */
  public void setStartDate(String startDate) {
    // Stores empty strings unchanged, unlike setEndDate, which maps them to null.
    this.startDate = startDate;
  }

  /**
   * @return startTime
   */
  public String getStartTime() {
    return startTime;
  }

  /**
   * @param startTime startTime
   */
  public void setStartTime(String startTime) {
    // Stores empty strings unchanged, like setEndTime.
    this.startTime = startTime;
  }

  /**
   * @return strategy
   */
  public String[] getStrategy() {
    return strategy;
  }

  /**
   * @param strategy strategy
   */
  public void setStrategy(String[] strategy) {
    if (!"".equals(strategy[0]))
      this.strategy = strategy;
    else {
      this.strategy = null;
    }
  }

  /**
   * @return supervisor
   */
  public String[] getSupervisor() {
    return supervisor;
  }

  /**
   * @param supervisor supervisor
   */
  public void setSupervisor(String[] supervisor) {
    if (!"".equals(supervisor[0]))
      this.supervisor = supervisor;
    else {
      this.supervisor = null;
    }
  }

  /**
   * @return version
   */
  public int getVersion() {
    return version;
  }

  /**
   * @param version version
   */
  public void setVersion(int version) {
    this.version = version;
  }

  /**
   * @return labAgent
   */
  public String getLabAgent() {
    return labAgent;
  }

  /**
   * @param labAgent labAgent
   */
  public void setLabAgent(String labAgent) {
    this.labAgent = labAgent;
  }

  /**
   * @return labQueue
   */
  public String getLabQueue() {
    return labQueue;
  }

  /**
   * @param labQueue labQueue
   */
  public void setLabQueue(String labQueue) {
    this.labQueue = labQueue;
  }

  /**
   * @return labStrategy
   */
  public String getLabStrategy() {
    return labStrategy;
  }

  /**
   * @param labStrategy labStrategy
   */
  public void setLabStrategy(String labStrategy) {
    this.labStrategy = labStrategy;
  }

  /**
   * @return labGroup
   */
  public String getLabGroup() {
    return labGroup;
  }

  /**
   * @param labGroup labGroup
   */
  public void setLabGroup(String labGroup) {
    this.labGroup = labGroup;
  }

  /**
   * @return labAlert
   */
  public String getLabAlert() {
    return labAlert;
  }

  /**
   * @param labAlert labAlert
   */
  public void setLabAlert(String labAlert) {
    this.labAlert = labAlert;
  }

  /**
   * @return selGroup
   */
  public String getSelGroup() {
    return selGroup;
  }

  /**
   * @param selGroup selGroup
   */
  public void setSelGroup(String selGroup) {
    if (!"".equals(selGroup))
      this.selGroup = selGroup;
    else {
      this.selGroup = null;
    }
  }

  /**
   * @return outIn
   */
  public String getOutIn() {
    return outIn;
  }

  /**
   * @param outIn outIn
   */
  public void setOutIn(String outIn) {
    if (!"".equals(outIn))
      this.outIn = outIn;
    else {
      this.outIn = null;
    }
  }

  /**
   * @return labSup
   */
  public String getLabSup() {
    return labSup;
  }

  /**
   * @param labSup labSup
   */
  public void setLabSup(String labSup) {
    this.labSup = labSup;
  }

  /**
   * @return selFraudTypes
   */
  public String getSelFraudTypes() {
    return selFraudTypes;
  }

  /**
   * @param selFraudTypes selFraudTypes
   */
  public void setSelFraudTypes(String selFraudTypes) {
    // Also reached through setFraudTypeValues, so an empty joined string lands here as null.
    if (!"".equals(selFraudTypes))
      this.selFraudTypes = selFraudTypes;
    else {
      this.selFraudTypes = null;
    }
  }

  /**
   * @return selOutIn
   */
  public String getSelOutIn() {
    return selOutIn;
  }

  /**
   * @param selOutIn selOutIn
   */
  public void setSelOutIn(String selOutIn) {
    // reset does not clear this, so it keeps the last value set.
    if (!"".equals(selOutIn))
      this.selOutIn = selOutIn;
    else {
      this.selOutIn = null;
    }
  }

  /**
   * @return Map containing labels
   */
  public Map getLabels() {
	// Twelve entries. Keys do not all match field names: labBusinessUnit is read through
	// getLabBunsinessUnit, and the multiOrg and alertType labels go under labMultiOrg and
	// labAlertType. Unset labels give a present key with a null value, which HashMap allows.
	Map labels = new HashMap();
	labels.put("labStrategy", this.getLabStrategy());
	labels.put("labBusinessUnit", this.getLabBunsinessUnit());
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
   * @return Map containing report specification
   */
  public Map<String, String> getReportSpecs() {
	// Built as a raw HashMap and returned as Map<String, String>; all seven values come from
	// String getters, so the unchecked conversion holds. Unset fields appear as keys with null
	// values, including reportID when it was sent empty.
	Map reportSpecs = new HashMap();
	reportSpecs.put("reportID", this.getReportID());
	reportSpecs.put("reportType", this.getReportType());
	reportSpecs.put("reportName", this.getReportName());
	reportSpecs.put("sortable", this.getSortable());
	reportSpecs.put("reportNum", this.getReportNum());
	reportSpecs.put("reportTypes", this.getReportTypes());
	reportSpecs.put("params", this.getParams());
    return reportSpecs;
  }
  
  /**
   * Converts fraudTypes to comma delimited string and stores it as selFraudTypes.
   * @param fraudTypes fraud types
   */
 
  public void setFraudTypeValues(String[] fraudTypes) {
	  // A null array throws NullPointerException at fraudTypes.length.
	  String fraudTypeValues = "";

	  // The first element starts the string and each later one follows a comma: {"A","B","C"}
	  // gives "A,B,C", {"A"} gives "A".
	  for(int i =0; i<fraudTypes.length; i++){
		  if(i==0)
			  fraudTypeValues = fraudTypes[i];
		  else
			  fraudTypeValues=fraudTypeValues+"," + fraudTypes[i];
	  }
	  
	  // A zero-length array leaves "" here, and setSelFraudTypes then stores null.
	  this.setSelFraudTypes(fraudTypeValues);
  }
  
  public String getHeaderEndDate() {
	  return headerEndDate;
  }
  
  public void setHeaderEndDate(String headerEndDate) {
	  // The header fields map an empty string to null and are not cleared by reset.
	  if (!"".equals(headerEndDate)) {
		  this.headerEndDate = headerEndDate;
	  } else {
		  this.headerEndDate = null;
	  }
  }

  public String getHeaderStartDate() {
	  return headerStartDate;
  }
  
  public void setHeaderStartDate(String headerStartDate ) {
	  if (!"".equals(headerStartDate)) {
		  this.headerStartDate = headerStartDate;
	  } else {
		  this.headerStartDate = null;
	  }
  }
  
  public String getHeaderDate() {
	  return headerDate;
  }
  
  public void setHeaderDate(String headerDate) {
	  if (!"".equals(headerDate)) {
		  this.headerDate = headerDate;
	  } else {
		  this.headerDate = null;
	  }
  }
  
  public String getHeaderEndTime() {
	  return headerEndTime;
  }
  
  public void setHeaderEndTime(String headerEndTime) {
	  if (!"".equals(headerEndTime)) {
		  this.headerEndTime = headerEndTime;
	  } else {
		  this.headerEndTime = null;
	  }
  }
  
  public String getHeaderStartTime() {
	  return headerStartTime;
  }
  
  public void setHeaderStartTime(String headerStartTime) {
	  if (!"".equals(headerStartTime)) {
		  this.headerStartTime = headerStartTime;
	  } else {
		  this.headerStartTime = null;
	  }
  }
  
  public String getTz() {
    return tz;
  }

  public void setTz(String tz) {
	  // reset leaves tz as it is.
	  if (!"".equals(tz)) {
		  this.tz = tz;
	  } else {
		  this.tz = null;
	  }
  }
  
  public String getAgents() {
	  return agents;
  }

  public void setAgents(String agents) {
	  // Keeps the raw string and fills agent through setAgent. By String.split rules, "a,b" gives
	  // {"a","b"} and "" gives {""}, so agent becomes null. "," gives a zero-length array, which
	  // setAgent rejects with ArrayIndexOutOfBoundsException, and a null argument throws
	  // NullPointerException.
	  this.agents = agents;
	  this.setAgent(this.agents.split(","));
  }

  public String getGroups() {
	  return groups;
  }

  public void setGroups(String groups) {
	  this.groups = groups;
	  // Same splitting and edge cases as setAgents, feeding the group array.
	  this.setGroup(this.groups.split(","));
  }

  public String getSups() {
	  return sups;
  }

  public void setSups(String sups) {
	  this.sups = sups;
	  // Same splitting and edge cases as setAgents, feeding the supervisor array.
	  this.setSupervisor(this.sups.split(","));
  }

  public String getTranslations() {
	  return translations;
  }

  public void setTranslations(String translations) {
	  this.translations = translations;
  }
  
  public Map getHeaderTranslations(HttpServletRequest request) {
	  Map headerTranslations = new HashMap();
	  
	  // translations must be set before this call, since null throws NullPointerException here. A
	  // label cannot contain a comma, and split drops trailing empty entries, so their keys are
	  // left out.
	  String[] trans = this.getTranslations().split(",");
	  // Each index maps to one fixed key, from 0 to 26; indexes past 26 are ignored, and a shorter
	  // list leaves the later keys absent. Example: "BU,Strat" yields only businessUnit=BU and
	  // strategies=Strat.
	  for (int i = 0; i < trans.length; i++) {
		if (i == 0) {
			headerTranslations.put("businessUnit", trans[i]);
		}
		if (i == 1) {
			headerTranslations.put("strategies", trans[i]);
		}
		if (i == 2) {
			headerTranslations.put("queues", trans[i]);
		}
		if (i == 3) {
			headerTranslations.put("groups", trans[i]);
		}
		if (i == 4) {
			headerTranslations.put("supervisors", trans[i]);
		}
		if (i == 5) {
			headerTranslations.put("agents", trans[i]);
		}
		if (i == 6) {
			headerTranslations.put("fraudTypes", trans[i]);
		}
		if (i == 7) {
			headerTranslations.put("blockCodes", trans[i]);
		}
		if (i == 8) {
			headerTranslations.put("country", trans[i]);
		}
		if (i == 9) {
			headerTranslations.put("activityType", trans[i]);
		}
		if (i == 10) {
			// For viewIndCallHist reports the entity label comes from a resource bundle in the
			// request's locale, keyed by the first alert type, instead of from the list. This
			// needs alertType to be non-null, and getString throws MissingResourceException for an
			// absent key. The list must still reach index 10 for this branch to run.
			if ("viewIndCallHist".equals(this.getReportType())) {
				ResourceBundle alertTypeLabelResourceBundle = ResourceBundle.getBundle("com.ralnoro.finserv.creditfraud.fcm.util.AlertTypeLabelResourceBundle", request.getLocale());
				headerTranslations.put("entity", alertTypeLabelResourceBundle.getString(this.getAlertType()[0]));
			} else {
				headerTranslations.put("entity", trans[i]);
			}
		}
		if (i == 11) {
			headerTranslations.put("account", trans[i]);
		}
		if (i == 12) {
			headerTranslations.put("serviceMode", trans[i]);
		}
		if (i == 13) {
			headerTranslations.put("to", trans[i]);
		}
		if (i == 14) {
			headerTranslations.put("from", trans[i]);
		}
		if (i == 15) {
			headerTranslations.put("for", trans[i]);
		}
		if (i == 16) {
			headerTranslations.put("startTime", trans[i]);
		}
		if (i == 17) {
			headerTranslations.put("endTime", trans[i]);
		}
		if (i == 18) {
			headerTranslations.put("report", trans[i]);
		}
		if (i == 19) {
			headerTranslations.put("all", trans[i]);
		}
		// queue at index 20 is a different key from queues at index 2, just as strategy at 26
		// differs from strategies at 1.
		if (i == 20) {
			headerTranslations.put("queue", trans[i]);
		}
		if (i == 21) {
			headerTranslations.put("alert", trans[i]);
		}
		if (i == 22) {
			headerTranslations.put("multiOrg", trans[i]);
		}
		if (i == 23) {
			headerTranslations.put("alertType", trans[i]);
		}
		if (i == 24) {
			headerTranslations.put("rule", trans[i]);
		}
		if (i == 25) {
			headerTranslations.put("ruleState", trans[i]);
		}
		if (i == 26) {
			headerTranslations.put("strategy", trans[i]);
		}
	  }
	  
	  return headerTranslations;
  }

  public String[] getBusinessUnit() {
	  return businessUnit;
  }

  public void setBusinessUnit(String[] buList) {
	  // Same element-0 test as setAgent.
	  if (!"".equals(buList[0])) {
	      businessUnit = buList;
	    } else {
	    	businessUnit = null;
	    }
  }

  public String getSelBusinessUnit() {
	  return selBusinessUnit;
  }
  
  public void setSelBusinessUnit(String selBU) {
	  if (!"".equals(selBU)) {
	      selBusinessUnit = selBU;
	    } else {
	    	selBusinessUnit = null;
	    }
  }

  /**
   * Read by getLabels for its labBusinessUnit entry.
   */
  public String getLabBunsinessUnit() {
	  return labBusinessUnit;
  }

  /**
   * Getter and setter names differ, so under JavaBeans naming they form two separate properties
   * rather than one read-write property.
   */
  public void setLabBU(String labBU) {
    labBusinessUnit = labBU;
  }

  public String[] getMultiOrg() {
    return multiOrg;
  }

  public void setMultiOrg(String[] multiOrgList) {
	  // Same element-0 test as setAgent.
	  if (!"".equals(multiOrgList[0])) {
	      multiOrg = multiOrgList;
	    } else {
	    	multiOrg = null;
	    }
  }

  public String getSelmultiOrg() {
	return selmultiOrg;
  }

  public void setSelmultiOrg(String selmultiOrg) {
		if (!"".equals(selmultiOrg)) {
			this.selmultiOrg = selmultiOrg;
	    } else {
	      this.selmultiOrg = null;
	    }
  }
  
  public String getLabmultiOrg() {
	return labmultiOrg;
  }

  public void setLabmultiOrg(String labmultiOrg) {
	this.labmultiOrg = labmultiOrg;
  }

  public String[] getAlertType() {
    return alertType;
  }

  public void setAlertType(String[] alertTypeList) {
	  // Element 0 kept here is also the bundle key that getHeaderTranslations uses for
	  // viewIndCallHist reports.
	  if (!"".equals(alertTypeList[0])) {
	    alertType = alertTypeList;
	    } else {
	    	alertType = null;
	    }
  }
  
  public String getSelalertType() {
	return selalertType;
  }

  public void setSelalertType(String selalertType) {
	if (!"".equals(selalertType)) {
        this.selalertType = selalertType;
    } else {
      this.selalertType = null;
    }
  }

  public String getLabalertType() {
	return labalertType;
  }

  public void setLabalertType(String labalertType) {
	this.labalertType = labalertType;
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
	  // Only stored; unlike setAgents it does not fill the multiOrg array, and reset does not
	  // clear it.
	  this.multiOrgString = multiOrgString;
  }

  /**
   * @return rule - IDs
   */
  public String[] getRule() {
	return rule;
  }
  
  public void setRule(String[] ruleList) {
	  // Same element-0 test as setAgent.
	  if (!"".equals(ruleList[0])) {
	      rule = ruleList;
	    } else {
	      rule = null;
	    }
  }

  public String getRuleState() {
	  return ruleState;
  }

  public void setRuleState(String ruleState) {
	  if (!"".equals(ruleState)) {
	      this.ruleState = ruleState;
	    } else {
	      this.ruleState = null;
	    }
  }
  
  public String getSelReportDate() {
		return selReportDate;
  }

  public void setSelReportDate(String selReportDate) {
  	if (!"".equals(selReportDate)) {
        this.selReportDate = selReportDate;
    } else {
      this.selReportDate = null;
    }
  }

  public String getSelAlertTypeName() {
	return selAlertTypeName;
  }

  public void setSelAlertTypeName(String selAlertTypeName) {
	if (!"".equals(selAlertTypeName)) {
      this.selAlertTypeName = selAlertTypeName;
    } else {
      this.selAlertTypeName = null;
    }
  }

  public String getSelRuleName() {
	  return selRuleName;
  }

  public void setSelRuleName(String selRuleName) {
	  if (!"".equals(selRuleName)) {
	      this.selRuleName = selRuleName;
	    } else {
	      this.selRuleName = null;
	    }
  }
  
  public String getLabReportDate() {
		return labReportDate;
  }

  public void setLabReportDate(String labReportDate) {
	this.labReportDate = labReportDate;
  }

  public String getLabAlertTypeName() {
	return labAlertTypeName;
  }

  public void setLabAlertTypeName(String labAlertTypeName) {
	this.labAlertTypeName = labAlertTypeName;
  }

  public String getLabRuleName() {
	  return labRuleName;
  }

  public void setLabRuleName(String labRuleName) {
	  this.labRuleName = labRuleName;
  }

  public String getOrig_businessUnits() {
	  return orig_businessUnits;
  }

  public void setOrig_businessUnits(String orig_businessUnits) {
	  // Stored unchanged, empty strings included, like the other orig_ setters.
	  this.orig_businessUnits = orig_businessUnits;
  }

  public String getOrig_strategies() {
	  return orig_strategies;
  }

  public void setOrig_strategies(String orig_strategies) {
	  this.orig_strategies = orig_strategies;
  }

  public String getOrig_queues() {
	  return orig_queues;
  }

  public void setOrig_queues(String orig_queues) {
	  this.orig_queues = orig_queues;
  }

  public String getOrig_rules() {
	  return orig_rules;
  }

  public void setOrig_rules(String orig_rules) {
	  this.orig_rules = orig_rules;
  }

  public String getOrig_multiOrgs() {
	  return orig_multiOrgs;
  }

  public void setOrig_multiOrgs(String orig_multiOrgs) {
	  this.orig_multiOrgs = orig_multiOrgs;
  }

  public String getOrig_alertTypes() {
	  return orig_alertTypes;
  }

  public void setOrig_alertTypes(String orig_alertTypes) {
	  this.orig_alertTypes = orig_alertTypes;
  }

  public String getOrig_ruleState() {
	  return orig_ruleState;
  }

  public void setOrig_ruleState(String orig_ruleState) {
	  this.orig_ruleState = orig_ruleState;
  }

}
