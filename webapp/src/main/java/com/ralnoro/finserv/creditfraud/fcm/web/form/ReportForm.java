/*
 * Holds the criteria a user picks for running a report, as a Struts form bean that the framework
 * clears through reset and then fills through its setters. Most single-value setters turn an empty
 * string into null. Most array setters keep an array only when its first element has text. The
 * comma-joined setters for agents, groups, supervisors and call results split their text into the
 * matching arrays. getLabels and getReportSpecs copy chosen values into maps, and
 * getHeaderTranslations builds localized header strings once and caches them until the next reset.
 * getReportCriteria uses reflection to turn every declared field into a single log line.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * This class is used to capture the user select parameters to execute the reports
 * 
 *
 */
public class ReportForm extends ActionForm {

   /**
    * getDeclaredFields also returns static fields, and Field.get ignores the instance for them, so
    * this value always appears in getReportCriteria output.
    */
   private static final long serialVersionUID = 3258412845929673527L;

   /**
    * id and version start at -99 and are not named in reset, so a value set on this instance stays
    * until a setter replaces it.
    */
   private long id = -99;
   private int version = -99;
   /**
    * reset sets this to "d", but setDateType turns an empty string into null, so a blank
    * submission removes that default.
    */
   private String dateType;
   private String date;
   private String startDate;
   private String endDate;
   private String startTime;
   private String endTime;
   /**
    * Multi-valued selections like this one are set by setters that store the array only when
    * element zero is non-empty. Readers therefore see either null or an array whose first entry
    * has text.
    */
   private String[] strategy;
   private String[] queue;
   private String[] group;
   private String[] supervisor;
   private String[] agent;
   private String[] sysBlockCode;
   private String[] transBlockCode;
   private String[] businessUnit;
   private String[] multiOrg;
   /**
    * selMultiOrgs and selmultiOrg are separate fields with separate setters. Both are cleared by
    * reset and both map an empty string to null.
    */
   private String selMultiOrgs;
   private String[] alertType;
   private String[] rule;
   private String countryCode;
   private String ruleState;
   private String activityType;
   private String entity;
   private String[] fraudType;
   private String outIn;
   /**
    * The header date and time fields map empty strings to null in their setters. reset does not
    * clear them, so they keep earlier values until they are set again.
    */
   private String headerDate;
   private String headerStartDate;
   private String headerEndDate;
   private String headerStartTime;
   private String headerEndTime;
   private String selStrategy;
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
    * Label fields are stored exactly as given, with no empty-to-null rule, and getLabels publishes
    * them under fixed keys.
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
    * params through reportTypes are the report specification values that getReportSpecs returns.
    * reset leaves all of them untouched, and only reportID is normalized from empty to null.
    */
   private String params;
   private String reportType;
   private String reportName;
   private String reportID;
   private String sortable;
   private String showPagination;
   private String showStatusBar;
   private String reportNum;
   private String reportTypes;
   private String tz;
   /**
    * sups, groups and agents hold the raw comma-joined text. Their setters also split it and fill
    * supervisor, group and agent.
    */
   private String sups;
   private String groups;
   private String agents;
   /**
    * These joined-string fields are plain holders. Inside this class only businessUnitString is
    * written by other code, namely setBusinessUnit.
    */
   private String multiOrgString;
   private String[] resultNames;
   private String alertTypeString;
   private String businessUnitString;
   private String strategyString;
   private String queueString;
   private String ruleString;
   private String mccString;
   private String merCountryString;
   private String fraudScoreIndex;
   /**
    * The orig_ fields are stored verbatim by their setters and are not cleared by reset.
    */
   private String orig_businessUnits;
   private String orig_strategies;
   private String orig_queues;
   private String orig_rules;
   private String orig_multiOrgs;
   private String orig_alertTypes;
   private String orig_ruleState;
   private String reportHeaderDate;
   private String minScore;
   private String maxScore;
   /**
    * Plain text stored verbatim. It is separate from headerTranslations, which
    * doGetHeaderTranslations builds from resource bundles without reading this field.
    */
   private String translations;

   /**
    * Raw lists held by reference as given. No method here reads their elements, and reset leaves
    * them in place.
    */
   private List reportList;
   private List frmReportTypes;
   /**
    * mcc and merCountry are stored as given with no first-element check. scoreSingle, scoreMulti
    * and callResult apply the empty-to-null rule in their setters.
    */
   private String[] mcc;
   private String[] merCountry;
   private String[] scoreSingle;
   private String[] scoreMulti;
   private String[] callResult;

	/*
    * Storage for modified sections of header labels.  Populated on-demand
    * from data populated in this bean.
    */
	private Map<String,String> headerTranslations= null;
   
   /**
   * Remove my artifacts from the form.
   * 
   * @param mapping the struts mapping
   * @param request the servlet request for which we are initialized
   */
   @Override
   public void reset(ActionMapping mapping, HttpServletRequest request) {
		// defaults
		dateType = "d";
		// Struts calls reset before filling the bean from a request, so each selection nulled here
		// cannot carry a value from an earlier submission into one that omits it. Fields not
		// listed, for example reportType, selFraudTypes, selOutIn, the orig_ values, the header
		// dates and times, id and version, keep what they held.
		date                            = null;
		startDate                       = null;
		endDate                         = null;
		startTime                       = null;
		endTime                         = null;
		strategy                        = null;
		queue                           = null;
		group                           = null;
		supervisor                      = null;
		agent                           = null;
		entity                          = null;
		sysBlockCode                    = null;
		transBlockCode                  = null;
		countryCode                     = null;
		activityType                    = null;
		fraudType                       = null;
		outIn                           = null;
		selStrategy                     = null;
		selQueue                        = null;
		selGroup                        = null;
		selAgent                        = null;
		selSupervisor                   = null;
		selAlert                        = null;
		selReportDate                   = null;
		selAlertTypeName                = null;
		selRuleName                     = null;
		resultNames                     = null;
		labStrategy                     = null;
		labQueue                        = null;
		labGroup                        = null;
		labSup                          = null;
		labAgent                        = null;
		labAlert                        = null;
		labReportDate                   = null;
		labAlertTypeName                = null;
		labRuleName                     = null;
		sups                            = null;
		agents                          = null;
		groups                          = null;
		selBusinessUnit                 = null;
		businessUnit                    = null;
		labBusinessUnit                 = null;
		selmultiOrg                     = null;
		selMultiOrgs                    = null;
		multiOrg                        = null;
		labmultiOrg                     = null;
		selalertType                    = null;
		alertType                       = null;
		labalertType                    = null;
		rule                            = null;
		ruleState                       = null;
		minScore                        = null;
		maxScore                        = null;
		mcc                             = null;
		merCountry                      = null;
		fraudScoreIndex                 = null;
		scoreSingle                     = null;
		scoreMulti                      = null;
		callResult                      = null;
		reportHeaderDate                = null;
		// Dropping the cached map makes the next getHeaderTranslations call rebuild it with that
		// request's locale and the current report type.
		headerTranslations              = null;
		
   }
   /**
	 * @return Returns the serialVersionUID.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	//Fraud Score Indicator
	public String getFraudScoreIndex() {
		return fraudScoreIndex;
	}

	/**
	 * "".equals(x) is false for null, so a null argument is stored as null and only the empty
	 * string is replaced by null. Most single-value setters below follow this same rule.
	 */
	public void setFraudScoreIndex(String fraudScoreIndex) {
		if (!"".equals(fraudScoreIndex)) {
			this.fraudScoreIndex = fraudScoreIndex;
		} else {
			this.fraudScoreIndex = null;
		}
	}
	
	public String getEntity() {
		return entity;
	}
	
	public void setEntity(String entity) {
		// A blank entity becomes null, so getReportCriteria leaves it out of the log line.
		if (!"".equals(entity)) {
			this.entity = entity;
		} else {
			this.entity = null;
		}
	}
	
   public String[] getAgent() {
      return agent;
   }
   
   public void setAgent(String[] agent) {
      // Element zero is read without a length check, so the array must be non-null with at least
      // one element. A blank first option clears the whole selection: {"", "A7"} stores null, not
      // {"A7"}.
      if (!"".equals(agent[0])) {
         this.agent = agent;
      } else {
         this.agent = null;
      }
   }

   public String[] getSysBlockCode() {
      return sysBlockCode;
   }
   
   public String[] getTransBlockCode() {
      return transBlockCode;
   }
   
   public void setSysBlockCode(String[] sysBlockCode) {
      // Same first-element rule as setAgent: {""} stores null, and {"S1"} is kept by reference.
      if (!"".equals(sysBlockCode[0])) {
         this.sysBlockCode = sysBlockCode;
      } else {
         this.sysBlockCode = null;
      }
   }

   public void setTransBlockCode(String[] transBlockCode) {
      // Follows the same first-element rule, so an array that starts with "" leaves transBlockCode
      // null.
      if (!"".equals(transBlockCode[0])) {
         this.transBlockCode = transBlockCode;
      } else {
         this.transBlockCode = null;
      }
   }
   public String getCountryCode() {
      return countryCode;
   }

   public void setCountryCode(String countryCode) {
      // A blank country code becomes null.
      if (!"".equals(countryCode)) {
         this.countryCode = countryCode;
      } else {
         this.countryCode = null;
      }
   }   

   public String getActivityType() {
      return activityType;
   }
   
   public void setActivityType(String activityType) {
      // A blank activity type becomes null.
      if (!"".equals(activityType)) {
         this.activityType = activityType;
      } else {
         this.activityType = null;
      }
   }  

   public String getDate() {
      return date;
   }

   public void setDate(String date) {
      // A blank date becomes null, unlike startDate, which keeps "".
      if (!"".equals(date)) {
         this.date = date;
      } else {
         this.date = null;
      }
   }
   
   public String getDateType() {
      return dateType;
   }
   public void setDateType(String dateType) {
      // Turning "" into null here overrides the "d" that reset put in place.
      if (!"".equals(dateType)) {
         this.dateType = dateType;
      } else {
         this.dateType = null;
      }
   }
   public String getEndDate() {
      return endDate;
   }
   public void setEndDate(String endDate) {
      // A blank end date becomes null.
      if (!"".equals(endDate)) {
         this.endDate = endDate;
      } else {
         this.endDate = null;
      }
   }
   public String getEndTime() {
      return endTime;
   }
   public void setEndTime(String endTime) {
         // Stored as given, so an empty end time stays "" rather than becoming null as endDate
         // does.
         this.endTime = endTime;
   }
   public String[] getFraudType() {
      return fraudType;
   }
   public void setFraudType(String[] fraudType) {
      // Empty first element stores null, as with the other array setters.
      if (!"".equals(fraudType[0])) {
         this.fraudType = fraudType;
      } else {
         this.fraudType = null;
      }
   }  
   public String[] getGroup() {
      return group;
   }
   public void setGroup(String[] group) {
      // setGroups reaches this through split, so a groups string of "" ends here as {""} and
      // stores null.
      if (!"".equals(group[0])) {
         this.group = group;
      } else {
         this.group = null;
      }
   }  
   public long getId() {
      return id;
   }
   public void setId(long id) {
      // No validation; any long is accepted, including the -99 starting value.
      this.id = id;
   }

   public String getParams() {
      return params;
   }
   public void setParams(String params) {
      // Stored as given and returned under the key "params" by getReportSpecs.
      this.params = params;
   }
   public String[] getQueue() {
      return queue;
   }
   public void setQueue(String[] queue) {
      // A queue array whose first entry is blank stores null.
      if (!"".equals(queue[0])) {
         this.queue = queue;
      } else {
         this.queue = null;
      }
   }  
   public String getReportID() {
      return reportID;
   }
   public void setReportID(String reportID) {
      // Only reportID among the report specification fields maps "" to null. The others keep "".
      if (!"".equals(reportID)) {
         this.reportID = reportID;
      } else {
         this.reportID = null;
      }
   }  
   public String getReportName() {
      return reportName;
   }
   public void setReportName(String reportName) {
         // Stored as given, so "" stays "" in the getReportSpecs map.
         this.reportName = reportName;
   }  
   public String getReportNum() {
      return reportNum;
   }
   public void setReportNum(String reportNum) {
         this.reportNum = reportNum;
   }  
   public String getReportType() {
      return reportType;
   }
   public void setReportType(String reportType) {
         // reportType also chooses the entity label in doGetHeaderTranslations when it equals
         // "viewIndCallHist".
         this.reportType = reportType;
   }  
   public String getReportTypes() {
      return reportTypes;
   }
   public void setReportTypes(String reportTypes) {
         this.reportTypes = reportTypes;
   }

   public String getSelAgent() {
      return selAgent;
   }
   public void setSelAgent(String selAgent) {
      // A blank selection text becomes null.
      if (!"".equals(selAgent)) {
         this.selAgent = selAgent;
      } else {
         this.selAgent = null;
      }
   }   

   public String getSelQueue() {
      return selQueue;
   }
   public void setSelQueue(String selQueue) {
      // A blank queue selection becomes null.
      if (!"".equals(selQueue)) {
         this.selQueue = selQueue;
      } else {
         this.selQueue = null;
      }
   } 

   public String getSelStrategy() {
      return selStrategy;
   }
   public void setSelStrategy(String selStrategy) {
      // A blank strategy selection becomes null.
      if (!"".equals(selStrategy)) {
         this.selStrategy = selStrategy;
      } else {
         this.selStrategy = null;
      }
   }        
   public String getSelSupervisor() {
      return selSupervisor;
   }
   public void setSelSupervisor(String selSupervisor) {
      // A blank supervisor selection becomes null.
      if (!"".equals(selSupervisor)) {
         this.selSupervisor = selSupervisor;
      } else {
         this.selSupervisor = null;
      }
   }   
   
   public String getSelAlert() {
      return selAlert;
   }
   public void setSelAlert(String selAlert) {
      // A blank alert selection becomes null.
      if (!"".equals(selAlert)) {
         this.selAlert = selAlert;
      } else {
         this.selAlert = null;
      }
   }  
   public String getSortable() {
      return sortable;
   }
   public void setSortable(String sortable) {
      // Stored as given and published by getReportSpecs under "sortable".
      this.sortable = sortable;
   }
   public void setShowPagination(String showPagination) {
       this.showPagination = showPagination;
   }
   public String getShowPagination() {
     return showPagination;
   }
   public void setShowStatusBar(String showStatusBar) {
       this.showStatusBar = showStatusBar;
   }
   public String getShowStatusBar() {
     return showStatusBar;
   }          
   public String getStartDate() {
      return startDate;
   }
   public void setStartDate(String startDate) {
      // Stored as given, so "" stays "" here while endDate turns "" into null. getReportCriteria
      // skips both the same way, because it drops empty strings as well as null.
      this.startDate = startDate;
   }
   public String getStartTime() {
      return startTime;
   }
   public void setStartTime(String startTime) {
         // Stored as given, like endTime.
         this.startTime = startTime;
   }
   public String[] getStrategy() {
      return strategy;
   }
   public void setStrategy(String[] strategy) {
      // A first entry of "" stores null.
      if (!"".equals(strategy[0])) {
         this.strategy = strategy;
      } else {
         this.strategy = null;
      }
   }   
   public String[] getSupervisor() {
      return supervisor;
   }
   public void setSupervisor(String[] supervisor) {
      // setSups reaches this after splitting on commas, so its input always has at least one
      // element.
      if (!"".equals(supervisor[0])) {
         this.supervisor = supervisor;
      } else {
         this.supervisor = null;
      }
   }   

   public int getVersion() {
      return version;
   }
   public void setVersion(int version) {
      // No validation; any int is accepted.
      this.version = version;
   }


  public String getLabAgent() {
      return labAgent;
   }
   public void setLabAgent(String labAgent) {
      this.labAgent = labAgent;
   } 

   public String getLabQueue() {
      return labQueue;
   }
   public void setLabQueue(String labQueue) {
      this.labQueue = labQueue;
   } 

   public String getLabStrategy() {
      return labStrategy;
   }
   public void setLabStrategy(String labStrategy) {
      this.labStrategy = labStrategy;
   } 

   public String getLabGroup() {
      return labGroup;
   }
   public void setLabGroup(String labGroup) {
      this.labGroup = labGroup;
   } 

   public String getLabAlert() {
      return labAlert;
   }
   public void setLabAlert(String labAlert) {
      this.labAlert = labAlert;
   } 
   public String getSelGroup() {
      return selGroup;
   }
   public void setSelGroup(String selGroup) {
      // A blank group selection becomes null.
      if (!"".equals(selGroup)) {
         this.selGroup = selGroup;
      } else {
         this.selGroup = null;
      }
   }   

   public String getOutIn() {
      return outIn;
   }
   
   public void setOutIn(String outIn) {
      // A blank value becomes null.
      if (!"".equals(outIn)) {
         this.outIn = outIn;
      } else {
         this.outIn = null;
      }
   }  

	public String getLabSup() {
      return labSup;
   }

   public void setLabSup(String labSup) {
      this.labSup = labSup;
   }    
   
   public String getSelFraudTypes() {
      return selFraudTypes;
   }
   
   public void setSelFraudTypes(String selFraudTypes) {
      // setFraudTypeValues feeds this setter, so an empty fraud type array ends up here as "" and
      // stores null.
      if (!"".equals(selFraudTypes)) {
         this.selFraudTypes = selFraudTypes;
      } else {
         this.selFraudTypes = null;
      }
   }  
   
   public String getSelOutIn() {
      return selOutIn;
   }
   
   public void setSelOutIn(String selOutIn) {
      // A blank value becomes null.
      if (!"".equals(selOutIn)) {
         this.selOutIn = selOutIn;
      } else {
         this.selOutIn = null;
      }
   }

	public String getReportHeaderDate() {
		return reportHeaderDate;
	}

  public void setReportHeaderDate(String reportHeaderDate) {
	 // A blank header date becomes null.
	 if (!"".equals (reportHeaderDate)) {
		 this.reportHeaderDate = reportHeaderDate;
	 }
	  else {
		  this.reportHeaderDate = null;
	 }
  }

  
  public Map getLabels() {
     // Builds a new raw HashMap on each call with twelve fixed keys, so callers cannot change the
     // form through it. HashMap accepts null values, so unset labels show up as null entries. Keys
     // labMultiOrg and labAlertType are capitalized differently from the fields they read.
     Map labels = new HashMap();
      
     labels.put("labStrategy", getLabStrategy());
     // The value for labBusinessUnit comes through getLabBunsinessUnit, which returns the same
     // field as getLabBusinessUnit.
     labels.put("labBusinessUnit", getLabBunsinessUnit());
     labels.put("labMultiOrg", getLabmultiOrg());
     labels.put("labAlertType", getLabalertType());
     labels.put("labAgent", getLabAgent());
     labels.put("labSup", getLabSup());
     labels.put("labGroup", getLabGroup());
     labels.put("labQueue", getLabQueue());
     labels.put("labAlert", getLabAlert());
     labels.put("labReportDate", getLabReportDate());
     labels.put("labAlertTypeName", getLabAlertTypeName());
     labels.put("labRuleName", getLabRuleName());
     return labels;
   }    

  public Map<String, String> getReportSpecs() {
     // The raw HashMap is returned as Map<String,String>. Every value comes from a String getter,
     // so entries hold strings or null. The nine keys match the field names.
     Map reportSpecs = new HashMap();
      
     reportSpecs.put("reportID", getReportID());
     reportSpecs.put("reportType", getReportType());
     reportSpecs.put("reportName", getReportName());
     reportSpecs.put("sortable", getSortable());
     reportSpecs.put("showPagination", getShowPagination());
     reportSpecs.put("showStatusBar", getShowStatusBar());
     reportSpecs.put("reportNum", getReportNum());
     reportSpecs.put("reportTypes", getReportTypes());
     reportSpecs.put("params", getParams());
     return reportSpecs;
   }    
   
  public void setFraudTypeValues(String[] fraudTypes){
	 // Joins the codes with commas and passes the result to setSelFraudTypes. For example,
	 // {"F1","F2","F3"} gives "F1,F2,F3", and an empty array leaves "" so selFraudTypes becomes
	 // null. The fraudType array itself is not changed, and the argument must be non-null.
	 String fraudTypeValues = "";
     for (int i=0; i<fraudTypes.length; i++) {
		   if (i==0) {
		       // Taking the first element as the seed avoids a leading comma.
		       fraudTypeValues = fraudTypes[i];
		   } else {
		       fraudTypeValues =fraudTypeValues  + "," + fraudTypes[i]; 
		   }
		} //end for                
		setSelFraudTypes(fraudTypeValues);
  }
   
	public String getHeaderEndDate() {
		return headerEndDate;
	}
	public void setHeaderEndDate(String headerEndDate) {
      // A blank header end date becomes null.
      if (!"".equals(headerEndDate)) {
		this.headerEndDate = headerEndDate;
	} else {
		this.headerEndDate = null;
	}
	}
	
   public String getHeaderDate() {
	   return headerDate;
   }
   public void setHeaderDate(String headerDate) {
      // A blank header date becomes null.
      if (!"".equals(headerDate)) {
         this.headerDate = headerDate;
      } else {
         this.headerDate = null;
      }
   }
   
	public String getHeaderStartDate() {
	   return headerStartDate;
	}
	
	public void setHeaderStartDate(String headerStartDate) {
	   // A blank header start date becomes null.
	   if (!"".equals(headerStartDate)) {
		this.headerStartDate = headerStartDate;
	   } else {
	    this.headerStartDate = null;
	   }
	}	
	
	public String getHeaderEndTime() {
		return headerEndTime;
	}
	public void setHeaderEndTime(String headerEndTime) {
	  // A blank header end time becomes null.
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
	  // A blank header start time becomes null.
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
		// A blank time zone becomes null.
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
		// Keeps the raw text and then fills agent through setAgent, so the argument must be
		// non-null. String.split drops trailing empty pieces, so "a,b," gives {"a","b"}. Both ""
		// (giving {""}) and ",a" (giving {"", "a"}) leave agent null through the first-element
		// rule.
		this.agents = agents;
		setAgent(this.agents.split(","));
	}
	public String getGroups() {
		return groups;
	}
	public void setGroups(String groups) {
		// Same split-then-set flow as setAgents, filling group.
		this.groups = groups;
		setGroup(this.groups.split(","));
	}
	public String getSups() {
		return sups;
	}
	public void setSups(String sups) {
		// Same split-then-set flow as setAgents, filling supervisor.
		this.sups = sups;
		setSupervisor(this.sups.split(","));
	}
	
	public String getTranslations() {
		return translations;
	}

	/**
	 * Sets the translations string.
	 * @param translations translations data.
	 */
	public void setTranslations(String translations) {
		this.translations= translations;
	}

	/**
	 * Return the strings to populate the column header section.
	 */
	public Map<String,String> getHeaderTranslations(HttpServletRequest request) {
		// Lazy cache per form instance. Once built, later calls return the same map and ignore
		// their request argument, so the locale and report type that count are those seen by the
		// first call after reset.
		if ( headerTranslations == null ) {
			headerTranslations= doGetHeaderTranslations(request);
		}
		
		return headerTranslations;
	}
	
	/**
	 * Helper function to populate translatable columnn headers from the current
	 * state of this bean.
	 * @param request request to use to construct a {@link Locale}.
	 * @return non-null map of headers.
	 */
	Map<String,String> doGetHeaderTranslations(HttpServletRequest request ) {
		// Each header string is looked up through the application registry's ResourceBundleUtil
		// with the request locale, under a fixed key. The map is new on each call and never null.
		Map<String,String> translationsMap= new HashMap<String,String>();
		Locale locale= request.getLocale();
		
		translationsMap.put("businessUnit", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.bu.txt", locale));

		translationsMap.put("strategies", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.strategies.txt", locale));

		translationsMap.put("queues", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.queues.txt", locale));	

		translationsMap.put("groups", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.team.txt", locale));

		translationsMap.put("supervisors", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.supervisors.txt", locale));

		translationsMap.put("agents", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.agents.txt", locale));

		translationsMap.put("fraudTypes", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.fraudTypes.txt", locale));

		translationsMap.put("sysBlockCodes", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.sysBlockCodes.txt", locale));

		translationsMap.put("transBlockCodes", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.transBlockCodes.txt", locale));

		translationsMap.put("country", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.country.txt", locale));

		translationsMap.put("activityType", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.activityType.txt", locale));

		// Individual call history reports label the entity by its alert type
		String entityInfo;
		// Individual call history reports need alertType to be non-null with at least one entry,
		// because the first alert type code is used as the bundle key. ResourceBundle.getString
		// throws MissingResourceException when that code has no entry. Every other report type
		// uses the no-data text.
		if ( "viewIndCallHist".equals(getReportType() ) ) {
			// This reads the locale from the request again, which gives the same locale as the
			// local variable used elsewhere in the method.
			ResourceBundle labels= ResourceBundle.getBundle(
					"com.ralnoro.finserv.creditfraud.fcm.util.AlertTypeLabelResourceBundle", request.getLocale() );
			entityInfo= labels.getString( getAlertType()[0] );
		} else {
			entityInfo= AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
					"fcm.alert.filter.result.noData.txt", locale);
				}
		translationsMap.put("entity", entityInfo);
 
		translationsMap.put("account", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.accountNumber.txt", locale));

		translationsMap.put("serviceMode", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.serviceMode.txt", locale));

		translationsMap.put("startTime", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.startTime.txt", locale));


		translationsMap.put("endTime", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.endTime.txt", locale));

		translationsMap.put("report", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.fraudTypes.txt", locale));

		translationsMap.put("all", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.form.all.txt", locale));

		translationsMap.put("queue", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.queue.txt", locale));

		translationsMap.put("alert", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.alert.txt", locale));
	
		translationsMap.put("multiOrg", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.multiOrg.txt", locale));

		// For filtering by alert type
		translationsMap.put("alertType", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.alertType.txt", locale));
	
		// For filtering by rule  
		translationsMap.put("rule", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.rule.txt", locale));

		// For filtering by rule state
		translationsMap.put("ruleState", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.ruleState.txt", locale));

		// For filtering by score minimums and maximums
		translationsMap.put("minScore", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.minScore.txt", locale));

		translationsMap.put("maxScore", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.maxScore.txt", locale));

		// For filtering by MCC
		translationsMap.put("mcc", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.mcc.txt", locale));

		// For filtering by merCountry
		translationsMap.put("merCountry", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.merCountry.txt", locale));

		// For filtering by fraudscore
		translationsMap.put("fraudScore", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.form.fraudScore.txt", locale));

		// For filtering by strategies
		translationsMap.put("strategy", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.header.strategy.txt", locale));

		// For filtering by callResult
		translationsMap.put("callResult", 
				AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.reports.form.callResult.txt", locale));

	   // The keys are fixed, so callers can rely on every key being present whatever the form
	   // holds. Only the entity value depends on the report type.
	   return translationsMap;
	}
	
	public String[] getBusinessUnit() {
      return businessUnit;
	}	

	public void setBusinessUnit(String[] buList) {
      // When element zero has text, the array is stored and its entries are also joined with no
      // separator into businessUnitString, so {"B1","B2"} gives "B1B2". A blank first entry nulls
      // businessUnit but leaves businessUnitString as it was.
      if (!"".equals(buList[0])) {
         businessUnit = buList;

		   String buStr = "";
		   for (int i=0; i < buList.length; i++) {
			  buStr = buStr + buList[i] ;
		   }
           setBusinessUnitString(buStr);
      } else {
         businessUnit = null;
      }
   }
      
   public String getSelBusinessUnit() {
      return selBusinessUnit;
   }
   public void setSelBusinessUnit(String selBU) {
      // A blank business unit selection becomes null.
      if (!"".equals(selBU)) {
         selBusinessUnit = selBU;
      } else {
         selBusinessUnit = null;
      }
   }
   /**
    * getLabBunsinessUnit and getLabBusinessUnit return the same field, and setLabBU and
    * setLabBusinessUnit both write it. Either property name reaches labBusinessUnit.
    */
   public String getLabBunsinessUnit() {
      return labBusinessUnit;
   }
   public void setLabBU(String labBU) {
      labBusinessUnit = labBU;
   }
   
   public String[] getMultiOrg() {
      return multiOrg;
   }
   public void setMultiOrg(String[] multiOrg) {
      // Follows the first-element rule, so {""} stores null.
      if (!"".equals(multiOrg[0])) {
         this.multiOrg = multiOrg;
      } else {
         this.multiOrg = null;
      }
   }      
   
   public String getSelMultiOrgs() {
      return selMultiOrgs;
   }
   public void setSelMultiOrgs(String selMultiOrgs) {
      // A blank value becomes null.
      if (!"".equals(selMultiOrgs)) {
         this.selMultiOrgs = selMultiOrgs;
      } else {
         this.selMultiOrgs = null;
      }
   }

   public String getSelmultiOrg() {
      return selmultiOrg;
   }
   public void setSelmultiOrg(String selmultiOrg) {
      // A blank value becomes null.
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
      // doGetHeaderTranslations reads element zero of this array for individual call history
      // reports, so storing null here makes that path fail.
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
      // A blank value becomes null.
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
		this.multiOrgString = multiOrgString;
	}
	
	public String[] getRule() {
		return rule;
	}
   public void setRule(String[] ruleList) {
      // A first entry of "" stores null.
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
      // A blank rule state becomes null.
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
	      // A blank value becomes null.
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
      // A blank value becomes null.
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
      // A blank value becomes null.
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
	
	public void setMinScore(String minScore) {
	      // Score bounds are kept as text with no parsing or range check, and "" stays "".
	      this.minScore = minScore;
	   }
	   
	public void setMaxScore(String maxScore) {
	      this.maxScore = maxScore;
	 }
	
	public String getMinScore() {
	      return minScore;
	}
	   
	public String getMaxScore() {
	      return maxScore;
   	}
	
	public String[] getMcc() {
	      return mcc;
	   }
	
	public void setMcc(String[] mcc) {
	      // Stored without the first-element check, so {""} is kept and getReportCriteria prints
	      // it as "mcc=[]".
	      this.mcc = mcc;
	   }
	
	public String[] getMerCountry() {
	      return merCountry;
	   }
	public void setMerCountry(String[] merCountry) {
	      // Stored without the first-element check, like mcc.
	      this.merCountry = merCountry;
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

   public void setScoreMulti(String[] scoreMulti) {
      // Element zero must exist, and a blank first entry stores null.
      if (!"".equals(scoreMulti[0])) {
    	  this.scoreMulti = scoreMulti;
      } else {
    	  this.scoreMulti = null;
      }
   }


   public String[] getScoreSingle() {
      return scoreSingle;
   }

   public void setScoreSingle(String[] scoreSingle) {
      // Same first-element rule as setScoreMulti.
      if (!"".equals(scoreSingle[0])) {
    	  this.scoreSingle = scoreSingle;
      } else {
    	  this.scoreSingle = null;
      }
   }

   /**
    * This method is used for logging purposes. 
    * Adds all the parameters user used to execute the report. 
    * @return user inputs to execute the report, i.e. report criteria.
    */
   public String getReportCriteria(){
	   // Uses getDeclaredFields, which returns only fields declared in this class, including
	   // static and private ones. They are readable without setAccessible because the caller is
	   // the declaring class. The Java API does not promise any field order. Each kept field adds
	   // "name=value", joined by ", ", for example "dateType=d, reportType=x" next to id, version
	   // and serialVersionUID.
	   StringBuffer sb = new StringBuffer();
	   //use java reflection to go through class attributes of this object and add to the sb...
	   Field fields[] = this.getClass().getDeclaredFields();
	   for(int i=0; i < fields.length; i++){
		   try{
			   // Primitive fields come back boxed and are never null, so id and version always
			   // appear, e.g. "id=-99" when never set. Arrays print their elements, as lists do.
			   Object field = fields[i].get(this); //get value of any java object can be accessed using java reflection
			   // String arrays match Object[] and are expanded with Arrays.toString. Lists and the
			   // headerTranslations map print through their own toString.
			   if (field instanceof Object[]) field = Arrays.toString((Object[]) field);
			   // Nulls and empty strings are skipped, so a blank startDate never appears. An empty
			   // array still shows because Arrays.toString gives "[]".
			   if(field != null && field.toString().length() > 0){
					if(sb.length() > 0){
						sb.append(", ");						
					}
					sb.append(fields[i].getName()).append("=").append(field);
			   }
		   }catch(Exception e){
			   // A failure while reading one field is printed to standard error and only that
			   // field is left out. The loop goes on.
			   e.printStackTrace();
		   }		   
	   }
	   return sb.toString();
   }

   /**
    * Gets the array of call results
    */
   public String[] getCallResult() {
      return callResult;
   }
   
   /**
    * sets the array of call results
    */
   public void setCallResult(String[] callResult) 
   {
	  String[] callResultArray;
	  // A single element is split on commas so that one comma-joined parameter becomes many
	  // values. For example, {"R1,R2"} becomes {"R1","R2"}, while {"R1","R2"} is kept as given.
	  // The array must be non-null with at least one element, since element zero is read either
	  // way.
	  if(callResult.length == 1)
	  {
		   callResultArray = callResult[0].split(",");
		   callResult = callResultArray;
	  }
	  
	  // After splitting, {""} stays {""} and stores null, and ",R1" gives {"", "R1"}, which also
	  // stores null.
	  if (!"".equals(callResult[0])) 
      {
         this.callResult = callResult;
      } 
      else {
         this.callResult = null;
      }
   }
 
}
