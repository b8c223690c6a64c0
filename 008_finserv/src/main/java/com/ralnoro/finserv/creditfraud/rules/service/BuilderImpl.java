package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentAttribute;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentKeys;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableAttribute;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Common implementation for abstracting builder methods. Understands generated
 * SAS code that is common to all builders, while leaving the logic and templates
 * for constructing the SAS code specific to the extending classes.
 */
public class BuilderImpl extends DefaultHandler implements Builder
{
   /** Service for rule repository database operations. */
   public RuleRepositoryService ruleRepositoryService;

   /** Queue service. */
   public QueueService queueService;

   /** CompositeService providing additional, rules-related operations. */
   public RulesService rulesService;

   /** Authorization service. */
   public AuthorizationManager authorizationManager;

   /** the MultiOrg service being used */
   public MultiOrgService _multiOrgService;

   public DataMaskingService dataMaskingService;

   /** Directory from which build artifacts are loaded. */
   public static final String BUILDER_PACKAGE_PREFIX = "com/ralnoro/finserv/creditfraud/rules/service/";

   /** Directory from which build artifacts are loaded. */
   public static final String TEMPLATE_PACKAGE_NAME = "com/ralnoro/finserv/creditfraud/rules/service/templates/";

   /** Directory from which build artifacts are loaded. */
   public static final String SASCODE_PACKAGE_NAME = "com/ralnoro/finserv/creditfraud/rules/service/sas/";

   /** The deployable rules. */
   protected Map deployableRules = null;

   /** The deployable user variables. */
   protected LinkedHashMap deployableUserVariables = null;

   /** The user variables in the 'rua' system segment. */
   protected LinkedHashMap deployableRuaVariables = null;

   /** The system variables that are deployable. */
   protected LinkedHashMap deployableSystemVariables = null;

   /** The deployable user segments. */
   protected List deployableUserSegments = null;

   /*
    *  For use with sub-builders which operate on a subset of the rules
    *  associated with this revision.
    */
   protected List rulesOfInterest;

   /** Flag controlling whether user has permission to publish rules to Auth runtime. */
   protected boolean hasAuthRules = false;

   /** Flag controlling whether user has permission to publish rules to Queue runtime. */
   protected boolean hasQueueRules = false;

   /** Flag controlling whether user has permission to publish variables to runtime. */
   protected boolean hasVarRules = false;

   /** Field metadata. */
   protected Map fieldMetadata = null;

   /** Segment metadata. */
   protected Map segmentMetadata = null;

   /** Component metadata (segment acronyms per component field value). */
   protected Map componentMetadata = null;

   /** Transaction component metadata. */
   protected List transactionComponentMetadata = null;

   /** Map containing preferred data masking type for each field. */
   protected Map<String,Integer> maskingOptions = null;

   /** Class logger. */
   protected final Log log = LogFactory.getLog(getClass().getName());

   /**
    * Persistence layer abstraction for synchronizing data between
    * application memory and the database.
    */
   public DAO dao;

   /** The EOL character. */
   public String lineEnd;

   /** User creating build. */
   public String createUser;

   /** Date at which build started. */
   public Date createTimestamp;

   /** Root node of the tenant's multi-org tree. */
   public MultiOrgNode tenantRootMultiOrgNode;

   /**
    * Vital fields required by a subset of sub-builders for inclusion
    * in SAS byte code.
    */
   private String[] NON_ALERT_TYPE_VITAL_FIELDS_TO_READ =
   {
      "cmx_tran_id","tca_auth_sys_dec","tca_auth_sys_info",
      "wax_score_1_tag","wax_score_2_tag","wax_score_3_tag","wax_score_4_tag",
      "rob_cust_ind", "rqo_proc_utc_datetime", "hct_tag",
      "rqo_tran_date", "rqo_tran_time",
      "rrr_count", "rrr_score_1", "rrr_score_2", "rrr_score_3", "rrr_score_4",
      "smh_multi_org_id", "smh_multi_org_node_key", "smh_tran_type", "smh_acct_type",
      "smh_activity_type", "smh_channel_type", "smh_authenticate_mtd", "smh_cust_type",
      "smh_activity_detail1", "smh_activity_detail2", "smh_activity_detail3", "tca_seg_id_version"
   };

   /** Segment acronym for data segment used for MEH -> Queue extract field exchange. */
   private static final String QUEUED_RESPONSE_VARIABLE_DATA_SEGMENT_ACRONYM = "CQV";

   /** Length of data segment used for MEH -> Queue extract field exchange. */
   private static final int QUEUED_RESPONSE_VARIABLE_DATA_HEADER_LENGTH = 16;

   /** All fields required for build. */
   protected static final String[] TEMPLATE_PREFIXES = { "l##", "z##", "v##" };

   /** vitalFieldsToRead of interest */
   private String[] vitalFieldsToRead;

   /** Computes vital fields to read lazily and caches the results. */
   protected String[] getVitalFieldsToRead() throws ServiceException {
     // Computed once per builder and cached. Alert types added later are not seen by this
     // instance.
     if (vitalFieldsToRead == null) {
       List alertBuildVitalFieldsToRead = new ArrayList();
       Iterator i =
          rulesService.getAlertTypeInfo(null).values().iterator();
       AlertType alertType;
       while (i.hasNext())
       {
          alertType = (AlertType)(i.next());
          alertBuildVitalFieldsToRead.add(alertType.getMessageKey());
          // Each alert type adds its message key and an indicator name. For example, code "ABC"
          // gives wax_user_fraud_abc_ind.
          alertBuildVitalFieldsToRead.add(
             "wax_user_fraud_"+alertType.getCode().toLowerCase()+"_ind");
       }
       alertBuildVitalFieldsToRead.add("cmx_client_amt");
       alertBuildVitalFieldsToRead.add("cmx_mod_amt");

       Set vitalFields = ruleRepositoryService.getBatchRelatedFields();
       // The returned set is extended in place. Names appearing in more than one source are kept
       // once, in the set's iteration order.
       vitalFields.addAll(Arrays.asList(NON_ALERT_TYPE_VITAL_FIELDS_TO_READ));
       vitalFields.addAll(alertBuildVitalFieldsToRead);
       vitalFieldsToRead = (String[]) vitalFields.toArray(new String[0]);
       if (log.isDebugEnabled())
       { log.info("vitalFieldsToRead="+StringUtils.toString(vitalFieldsToRead)); }
      }
      return vitalFieldsToRead;
   }

   /** Additional user variables to include in build. */
   protected String userVarsOfInterest = "";

   /**
    * For use with sub-builders that depend on rules from a
    * set of builds (e.g., when a rule references variables
    * created within the publishing algorithm).
    */
    protected List<Build> buildNumsOfInterest = new ArrayList<Build>();

    /** For use with the TEST ruleset option */
    protected boolean stubFile = false;

    /** Padding used when formatting fixed-width values. */
    private static final String BLANKS = "                                                  ";

   /**
    * Create instance of builder (must be initialized by calling one of the
    * load methods or the setFile* methods).
    *
    * @throws ServiceException an error occurred initializing this builder
    */
   public BuilderImpl()
      throws ServiceException
   {
      super();
      // Generated lines are separated with the platform line separator, except where wrapping
      // explicitly uses CRLF.
      lineEnd  = System.getProperty("line.separator");
   }

   /**
    * Setter for the multi-org service.
    *
    * @param multiOrgService multi-org service
    */
   public final void setMultiOrgService(MultiOrgService multiOrgService)
   {
      _multiOrgService = multiOrgService;
   }

   /**
    * Setter for the Queue service.
    *
    * @param queueService queue service
    */
   public final void setQueueService(QueueService queueService)
   {
      this.queueService = queueService;
   }

   /**
    * Setter for the rule repository service.
    *
    * @param ruleRepositoryService The ruleRepositoryService to set.
    */
   public void setRuleRepositorySevice(RuleRepositoryService ruleRepositoryService)
   {
      this.ruleRepositoryService = ruleRepositoryService;
   }

   /**
    * Setter for the composite service.
    *
    * @param rulesService The rulesService to set.
    */
   public final void setRulesService(RulesService rulesService)
   {
      this.rulesService = rulesService;
   }

   /**
    * Setter for the authorization manager.
    *
    * @param authorizationManager The authorizationManager to set.
    */
   public final void setAuthorizationManager(AuthorizationManager authorizationManager)
   {
      this.authorizationManager = authorizationManager;
   }


   public DataMaskingService getDataMaskingService()
   {
      return dataMaskingService;
   }

   public void setDataMaskingService(DataMaskingService dataMaskingService)
   {
      this.dataMaskingService = dataMaskingService;
   }

  /**
    * Inject DAO that provides database operations required for this service.
    *
    * @param dao database access object
    */
   public void setDAO(DAO dao)
   {
      this.dao = dao;
   }

   /**
    * Retrieve DAO instance.
    *
    * @return database access object
    */
   public DAO getDAO()
   {
      return dao;
   }

  public void setCreateUser(String createUser)
  { this.createUser = createUser; }

  /**
   * Retrieve the user performing this operation.
   *
   * @return user who performed this operation
   */
  public String getCreateUser()
  { return createUser; }

  public void setCreateTimestamp(Date createTimestamp)
  { this.createTimestamp = createTimestamp; }

  /**
   * Retrieve timestamp for when the operation was performed.
   *
   * @return timestamp for when the operation was performed
   */
  public Date getCreateTimestamp()
  { return createTimestamp; }

  /**
 * SAS code that governs the flow of execution of rules in the
 * environment.
 *
 * @return SAS code for executing rules
 * @throws ServiceException an error occurred generating rule execution logic
 */
   public String getExecutorCode()
      throws ServiceException
   { return ""; }

   /**
    * SAS code that may be used for the purposes of referencing variables used in the rules
    *
   * @return SAS code for rule variables
   * @throws ServiceException an error occurred generating rule variables
    */
    public String getRuleVariables()
       throws ServiceException
    {  return ""; }

   /**
* Retrieve list of lines of SAS code to pass additional variables from
* rule set envelope to rule set AuU.
*
* @return list of SAS code ("as-is") lines.
* @throws ServiceException an error occurred generating variables to pass along
*/
   public List getVarsToReadFromInput() throws ServiceException
   {
      return new ArrayList();
   }


   public Map<String,Set<String>> getCombinedComponentFieldValues() throws ServiceException
   {
      return new HashMap<String,Set<String>>();
   }

   /**
    * Retrieve ordinal number used to identify build. In general, when
    * performing operations with builders, it is the b_id that identifies
    * the database entity.
    *
    * @return ordinal identifying build
    */
   public Integer getID()
   { return null; }


   /**
    * Same value as getID, which is null in this class.
    */
   public Integer getBuildNumber()
   { return getID(); }

   /**
    * Ensure the map of deployable rules, segregated by <code>RT_ID</code>, exists.
    *
    * @param rulesOfInterest rules to consider
    * @param bc_id business unit id
    * @throws ServiceException an error occurred ordering rules
    */
   protected void initDeployableRules(List<RuleItem> rulesOfInterest,Long bc_id)
      throws ServiceException
   {
      // This base version only makes sure the map exists. Both arguments are ignored.
      if (deployableRules == null)
      { deployableRules = new HashMap(); }
      return;
   }

   /**
    * Retrieve all rules to deploy in execution order, regardless of RuleType.
    *
    * @return all deployable rules in execution order
    * @throws ServiceException An error occurred retrieving deployable rules
    */
   public List getDeployableRulesInExecutionOrder()
      throws ServiceException
   {
       List allTypes = new ArrayList();
       // Rule lists are concatenated in HashMap order. Execution order holds within a rule type
       // but not across types. initDeployableRules must have run first.
       Iterator i = deployableRules.values().iterator();
       while (i.hasNext()) {
           allTypes.addAll((List) i.next());
       }
       return allTypes;
      }

   /**
    * Retrieve deployable rules of type <code>ruleType</code>.
    *
    * @param ruleType return rules of this type
    * @return all deployable rules of type rule type
    * @throws ServiceException An error occurred retrieving deployable rules
    */
   public List getDeployableRulesInExecutionOrder(RuleType ruleType)
      throws ServiceException
   {
      List newRules = (List)(deployableRules.get(ruleType.getId()));
      // A type with no rules gets a new empty list that is not stored in deployableRules.
      return (newRules == null?new ArrayList():newRules);
   }

   /**
    * List of additional vars to pass from publish job envelope to
    * rule set working space.
    *
    * @return list of additional vars to pass to rule set working space.
    * @throws ServiceException an error occurred generating additional var list
    */
   public List getAdditionalVarsToPass()
   throws ServiceException
   {
      return new ArrayList();
   }


   /**
   * List of additional vars to archive.
   *
   * @return list of additional vars to archive.
   * @throws ServiceException an error occurred generating additional var list.
   */
   public List getAdditionalVarsToArchive()
   throws ServiceException
   {
      return new ArrayList();
   }

   /**
    * Retrieve comment and macro header that appears at the beginning of the
    * SAS code.
    *
    * @return formatted string representing SAS header virtual artifacts
    * @throws ServiceException an error occurred generating SAS code
    */
   public String getJobHeaderCode()
      throws ServiceException
   { return ""; }

   /**
    * Retrieve comment at the end of the SAS code.
    *
    * @return formatted string representing SAS trailer virtual artifacts
    * @throws ServiceException an error occurred generating SAS code
    */
   public String getJobTrailerCode()
      throws ServiceException
   { return ""; }

   /**
    * Retrieve list of SAS code values based on parmType.
    *
    * @return list of SAS code values
    * @throws ServiceException an error occurred generating SAS code
    */
   public List getParmValues(String parmType)
      throws ServiceException
   { return new ArrayList(); }

   /**
    * Callback indicating this rule was successfully built.
    *
    * @param rule rule that has been successfully built
    */
   public void hasBeenBuilt(RuleItem rule)
   {
   }

   /**
* Produce SAS code for user segment metadata.
*
* @param segmentAttribute controls what type of data to return/generate
*
* @return list of sas lines to be used to generate an array.
* @throws ServiceException an error occurred while retrieving the mapping information
*/
protected List getUserSegmentInfoMapping(SegmentAttribute segmentAttribute,boolean useBusinessNames,boolean includeAllVariableEverDeployed)
throws ServiceException
{
   List generatedNameValuePairs = new ArrayList();
   List generatedSegmentList = new ArrayList();
   // tenantRootMultiOrgNode must be set before any mapping or dictionary method is called.
   String morgKey = tenantRootMultiOrgNode.getKey().trim();
   if (log.isDebugEnabled()) { log.info("deployableUserSegments: "+getDeployableUserSegments(includeAllVariableEverDeployed)); }
   for (Iterator<?> i = getDeployableUserSegments(includeAllVariableEverDeployed).iterator(); i.hasNext(); ) {
      UserSegment seg = (UserSegment)(i.next());
      String morgPos = morgKey+'_'+(seg.getSegmentAcronym().substring(1));
      String result = "";
      if (segmentAttribute == SegmentAttribute.LENGTH) {
         result = Integer.toString(seg.getSegmentLength());
      } else if (segmentAttribute == SegmentAttribute.KEY_FORMAT) {
         result = StringUtils.join(seg.getSegmentKeys().getFieldDisplayFormats()," ");
      } else if (segmentAttribute == SegmentAttribute.KEY_NAME) {
         result = seg.getSegmentKeyFieldNames(" ",useBusinessNames);
         // For KEY_NAME, each segment also adds a %let line appending its position to
         // meh_user_segments.
         generatedSegmentList.add(lineEnd+"%let meh_user_segments=&meh_user_segments "+morgPos+";");
      }
      // Produces lines such as 'K_01'="%qcmpres(...)". An empty result becomes three blanks so the
      // quoted argument is never empty. Longer results are wrapped at 40 characters with CRLF.
      generatedNameValuePairs.add(lineEnd+"'"+morgPos+"'=\"%qcmpres("+
         (result.length() == 0?"   ":StringUtils.flowLine(result,40,"\r\n"))+")\"");
   }
    // All %let lines come before the name/value pairs.
    generatedSegmentList.addAll(generatedNameValuePairs);
    return generatedSegmentList;
} 

/**
 * Produce SAS code for user segment metadata.
 *
 * @param variableAttribute attribute of variable (name or format) to retrieve.
 * @param useBusinessNames true if business names are to be used instead of technical names for user vars
 * @return set of SAS statements for a set of variable attributes
 * @throws ServiceException an error occurred generating variable attribute info set
 * @see {@link VariableAttribute}
 */
   protected List getUserSegmentVarsMapping(VariableAttribute variableAttribute,boolean useBusinessNames,boolean includeAllVariablesEverDeployed)
      throws ServiceException
   {
      if (log.isDebugEnabled()) { log.info("Enter getUserSegmentVarsMapping: "+variableAttribute+" "+useBusinessNames+" "+includeAllVariablesEverDeployed); }
      String morgKey = tenantRootMultiOrgNode.getKey().trim();
      Map segs = new HashMap();
      if (log.isDebugEnabled()) { log.info("DeployableUserVariables: "+getDeployableUserVariables(includeAllVariablesEverDeployed)); }
      for (Iterator<?> i = getDeployableUserVariables(includeAllVariablesEverDeployed).values().iterator(); i.hasNext(); ) {
         SystemVariable var = (SystemVariable)(i.next());
         // The position key is the trimmed tenant root key plus "_" plus the acronym without its
         // first character. Acronyms differing only in that first character share one entry.
         String morgPos = morgKey+'_'+(var.getSegmentAcronym().substring(1));
         List varsInSeg = (List)(segs.get(morgPos));  // / by morg number
         if (varsInSeg == null) {
            segs.put(morgPos,varsInSeg = new ArrayList());
         }
         String name;
         if (variableAttribute == VariableAttribute.FORMAT) {
            name = var.getSasDisplayFormat();
         } else if (variableAttribute == VariableAttribute.NAME) {
            if (useBusinessNames) {
               name = var.getFieldBusinessName().trim();
            } else {
               name = var.getFieldName().trim();
            }
         } else {
            // Only NAME and FORMAT are accepted here, unlike
            // getDeployableSystemVariableAttributes, which returns an empty list for any other
            // attribute.
            throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.noVarNameOrFormat.txt"));
         }
         // Each value is quoted with a blank before the closing quote, such as " 'x '".
         varsInSeg.add(" '"+name+" '");
      }
      List generatedStatements = new ArrayList();
      // Segments come out in HashMap order. Within a segment, variables keep the order of the
      // deployable variable map.
      for (Iterator<?> i = segs.keySet().iterator(); i.hasNext(); )  // / iterate through org tree numbers
      {
         String seg = (String)(i.next());  // / each org tree pos has a list of variables
         generatedStatements.add(lineEnd+"'"+seg+"'=");
         generatedStatements.addAll((List)(segs.get(seg)));
      }
      if (log.isDebugEnabled()) { log.info("Exit getUserSegmentVarsMapping: "+generatedStatements); }
      return generatedStatements;
   }

/**
 * Retrieve user variable mapping info.
 *
 * @param includeAllVariablesEverDeployed controls whether to include all ever used variables
 * @return SAS format statements associated with a set of variables
 * @throws ServiceException an error occurred generating format statements
 */
protected String getUserVariableNamesMapping(boolean includeAllVariablesEverDeployed)
      throws ServiceException
   {
      LinkedHashMap variables = getDeployableUserVariables(includeAllVariablesEverDeployed);
      // In this class getDeployableUserVariables returns the deployableUserVariables field itself.
      // The rua entries therefore stay in that map after this call, keyed by segment field id.
      variables.putAll(getDeployableRuaVariables());  
      String formatStmts = rulesService.getUserVariableNamesMapping(variables,tenantRootMultiOrgNode.getKey().trim());
      return formatStmts;
   }

  /**
    * Create map of system variables to include with deployed rule set,
    * separating user variables into one map, system (rua) into another, and
    * everything else into a third.
    *
    * @param includeAllVariablesEverDeployed If 'true', consider all variables, otherwise just those associated
    *                                        with deployable rules.
    */
   protected void initDeployableVariableMaps(boolean includeAllVariablesEverDeployed, Integer segmentMultiOrgId)
      throws ServiceException
   {  initDeployableVariableMaps(includeAllVariablesEverDeployed,false,segmentMultiOrgId); }


   /**
    * Create map of system variables to include with deployed rule set,
    * separating user variables into one map, system (rua) into another, and
    * everything else into a third.
    *
    * @param includeAllVariablesEverDeployed If 'true', consider all variables, otherwise just those associated
    *                                        with deployable rules.
    * @param stubFile if true, user and rua variables are left out
    */
   protected void initDeployableVariableMaps(boolean includeAllVariablesEverDeployed,boolean stubFile,Integer segmentMultiOrgId)
      throws ServiceException
   {
      if (log.isDebugEnabled()) { log.info("Enter initDeployableVariableMaps: "+includeAllVariablesEverDeployed+" "+stubFile); }
      // deployableRules is passed as it stands.
      LinkedHashMap vars = rulesService.getDeployableVariables(deployableRules,includeAllVariablesEverDeployed, segmentMultiOrgId);
      if (log.isDebugEnabled()) { log.info("vars to init: "+vars); }
      // All three maps are rebuilt on every call. The user segment list cached by
      // getDeployableUserSegments is not cleared here.
      deployableUserVariables   = new LinkedHashMap();
      deployableRuaVariables    = new LinkedHashMap();
      deployableSystemVariables = new LinkedHashMap();

      for (Iterator<?> i = vars.values().iterator(); i.hasNext(); ) {
         SystemVariable var = (SystemVariable)(i.next());
         String fieldName = var.getFieldName();
         // Maps are keyed by segment field id. A repeated id keeps the later variable at the
         // position of the first one.
         Integer segmentFieldId = new Integer(var.getSegmentFieldId());
         // Variables are sorted by field name prefix. "v" is checked first, and every name not
         // starting with "v" or "rua" goes to the system map, even in stub mode, where user and
         // rua variables are left out.
         if (fieldName.startsWith("v")) {
            if (!stubFile) { deployableUserVariables.put(segmentFieldId,var); }
         } else if (fieldName.startsWith("rua")) {
            if (!stubFile) { deployableRuaVariables.put(segmentFieldId,var); }
         } else {
            deployableSystemVariables.put(segmentFieldId,var);
         }
      }
      if (log.isDebugEnabled()) { log.info("Exit initDeployableVariableMaps: "+
         "deployableUserVars: "+deployableUserVariables+"\ndeployableRuaVars: "+deployableRuaVariables+
         "\ndeployableSystemVars: "+deployableSystemVariables); }
   }

   /**
    * Retrieve user variables that are deployable.
    *
    * @param includeAllVariablesEverDeployed controls whether to include all ever used variables, or just those associated with deployable rules
    * @return user variables that are deployable
    */
   protected LinkedHashMap getDeployableUserVariables(boolean includeAllVariablesEverDeployed)
      throws ServiceException
   { return deployableUserVariables; }

   /**
    * Retrieve user variables in the 'rua' system segment that are deployable.
    *
    * @return user variables in the 'rua' system segment that are deployable
    */
   protected LinkedHashMap getDeployableRuaVariables()
      throws ServiceException
   { return deployableRuaVariables; }


   /**
    * Retrieve deployable system variables.
    *
    * @return system variables that are deployable
    */
   protected LinkedHashMap getDeployableSystemVariables()
      throws ServiceException
   { return deployableSystemVariables; }

   /**
    * Retrieve attributes associated with deployable system variables.
    *
    * @param prefix name prefix of variables to retrieve attributes for
    * @param variableAttribute controls what type of attributes to retrieve
    * @return attributes associated with deployable system variables
    */
   protected List getDeployableSystemVariableAttributes(String prefix,VariableAttribute variableAttribute)
      throws ServiceException
   {
      List attribs = new ArrayList();
      for (Iterator<?> i = getDeployableSystemVariables().values().iterator(); i.hasNext(); ) {
         SystemVariable var = (SystemVariable)(i.next());
         String name = var.getFieldName();
         if (name.startsWith(prefix)) {
            if (variableAttribute == VariableAttribute.NAME) {
               attribs.add(name);
            } else if (variableAttribute == VariableAttribute.FORMAT) {
               attribs.add(var.getSasDisplayFormat());
            }
         }
      }
      return attribs;
   }

   /**
    * Retrieve the segments that are 'deployable' (those that contain variables
    * that are associated with deployable user variables).
    *
    * @return deployable segments
    */
   protected List getDeployableUserSegments(boolean includeAllVariableEverDeployed)
      throws ServiceException
   {
      // Computed once and cached. After the first call the flag argument has no effect.
      if (deployableUserSegments == null) {
         LinkedHashMap deployableUserVariables = getDeployableUserVariables(includeAllVariableEverDeployed);
         if (deployableUserVariables.size() == 0) {
            deployableUserSegments = new ArrayList();    // / none
         } else {
            Set segmentIds = new HashSet();
            for (Iterator<?> i = deployableUserVariables.values().iterator(); i.hasNext(); ) {
               // Entries of the user variable map must be UserVariable instances here. An empty
               // map yields an empty list without calling the service.
               UserVariable var = (UserVariable)(i.next());
               Integer segId = new Integer(var.getSegmentId());
               if (!segmentIds.contains(segId)) {
                  segmentIds.add(segId);
               }
            }
            // The ids come from a HashSet, so the order of ids passed to the service is
            // unspecified.
            deployableUserSegments = rulesService.getUserSegments(Arrays.asList(segmentIds.toArray()));
         }
      }
      if (log.isDebugEnabled()) { log.info("DeployableUserSegments: "+deployableUserSegments); }
      return deployableUserSegments;
   }

   /**
    * Placeholder for retrieving rules in execution order.
    *
    * @param rulesOfInterest rules to order
    * @return always <code>null</code>
    */
   protected List XXXgetRulesInExecutionOrder(
        List rulesOfInterest)
   throws ServiceException
   {
      return null;
   }

   /**
    * Controls whether only certain objects
    * associated with this build are of interest (e.g., 'testing' rules
    * via deployable NN# files versus the entire build corpus).
    *
    * @return <code>true</code> to indicate that we're only
    *         interested in certain artifacts associated with
    *         this build
    */
   public boolean justTesting()
   { return false; }

     public List getTransactionComponentMetadata() { return transactionComponentMetadata; }
    /**
     * Retrieve field metadata.
     *
     * @return field metadata
     */
    public Map getFieldMetadata() {return fieldMetadata; }
    /**
     * Retrieve segment metadata.
     *
     * @return segment metadata
     */
    public Map getSegmentMetadata() { return segmentMetadata; }

    /**
    * Retrieve component metadata.
    *
    * @return component metadata
    */
    public Map getComponentMetadata() { return componentMetadata; }

    /**
    * Retrieve field masking metadata.
    *
    * @return masking options
    */
    public Map<String,Integer> getMaskingOptions() { return maskingOptions; }

    /**
     * Method to extract message API metadata of interest from the repository.
     *
     * @param fieldNamesOfInterest build-related field names
     * @throws ServiceException an error occurred extracting metadata
     */
    protected void initMessageMetadata(List fieldNamesOfInterest)
      throws ServiceException
    {
       if (log.isDebugEnabled()) { log.info("initMessageMetadata: fieldNamesOfInterest="+
          StringUtils.toString(fieldNamesOfInterest)); }

       // Expects the keys FIELD, SEGMENT, COMPONENT, TRANSACTIONCOMPONENT and MASKINGOPTIONS. A
       // missing key leaves the matching field null, and the dictionary type that reads it then
       // fails. This must run before getMessageApiDictionary.
       Map metadata = rulesService.getMetadataForBuild(tenantRootMultiOrgNode,fieldNamesOfInterest);
       fieldMetadata = (Map)(metadata.get("FIELD"));
       segmentMetadata = (Map)(metadata.get("SEGMENT"));
       componentMetadata = (Map)(metadata.get("COMPONENT"));
       transactionComponentMetadata = (List)(metadata.get("TRANSACTIONCOMPONENT"));
       maskingOptions = (Map<String,Integer>)(metadata.get("MASKINGOPTIONS"));
   }

   /**
    * Retrieve dictionary lines used by the message API.
    *
    * @param dictionaryType type of dictionary to retrieve
    * @return always <code>null</code> in this implementation
    */
   public List getMessageApiDictionary(String dictionaryType)
   throws ServiceException { return null; }

   /**
    * Method to collect multi-org metadata.
    *
    * @throws ServiceException an error occurred extracting metadata
    */
   public List getMultiOrgDictionary()
   throws ServiceException { return new ArrayList(); }

   /** Formatting short-hand. */
   private static final DecimalFormat DECIMAL = new DecimalFormat("0");

  /**
    * Retrieve formatted value for purposes of serializing a field or segment
    * key.
    *
    * @param objectToFormat the value to format
    * @param desiredLength desired formatted length
    * @return formatted value
    * @throws ServiceException formatted value is longer than desired length
    */
    private String format(Object objectToFormat,int desiredLength)
        throws ServiceException
    {
       String unformattedStr;
       String formattedStr;
       try
       {
          if (objectToFormat == null || (objectToFormat instanceof String &&
             StringUtil.isEmptyIgnoreSpace((String)objectToFormat))) {
             // Null and all-blank strings are written as the missing-value dot, left-justified.
             // For example, null at width 3 gives ".  ".
             unformattedStr = (".");
             formattedStr = (unformattedStr+BLANKS.substring(0,desiredLength-unformattedStr.length())).substring(0,desiredLength);
          } else if (objectToFormat instanceof String) {
             // Strings are trimmed and then left-justified. For example "ab" at width 4 gives "ab
             // ".
             unformattedStr = ((String)objectToFormat).trim();
             formattedStr = (unformattedStr+BLANKS.substring(0,desiredLength-unformattedStr.length())).substring(0,desiredLength);
          } else if (objectToFormat instanceof Double && ((Double)objectToFormat).isNaN()) {
        	 // NaN is also written as a dot, but right-justified like other numbers, so width 4
        	 // gives "   .". desiredLength must be at least 1.
        	 unformattedStr = ".";
        	 formattedStr = BLANKS.substring(0,desiredLength-1)+unformattedStr;
          } else {  // / numeric - make right-justified
             // DecimalFormat("0") writes numbers with no fraction and no grouping, rounding
             // half-even. For example 3.7 gives "4", 2.5 gives "2", and 1234567 gives "1234567".
             // The result is right-justified, so 42 at width 5 gives "   42".
             unformattedStr = DECIMAL.format(objectToFormat);
             formattedStr = (BLANKS.substring(0,desiredLength-unformattedStr.length())+unformattedStr).substring(0,desiredLength);
          }
       }
       catch (Throwable th)
       {
          String msg = "Exception attempting to format: "+
             "objectToFormat="+objectToFormat+" desiredLength="+desiredLength;
          log.error(msg+" "+th);
          // Every padding failure ends up here, including the StringIndexOutOfBoundsException
          // raised when a value is longer than desiredLength or when the padding needed is more
          // than the 50 characters in BLANKS. For example, a 31-character name in a 30-wide column
          // fails here rather than being truncated.
          throw new ServiceException(
             new ResourceEntry("rules.ruleAction.buildService.errorToFormatObject.fmt.txt",
                new String[] {objectToFormat.toString(),""+desiredLength}),th);
       }

       // Final guard on width: the padded value, trimmed, must still equal the input, trimmed, so
       // no part of the value was cut off. Any change to the padding logic must keep that true or
       // every dictionary line using it fails.
       if (!formattedStr.trim().equals(unformattedStr.trim()))
       {
          throw new ServiceException(
             new ResourceEntry("rules.ruleAction.buildService.errorToFormatValue.fmt.txt",
                new String[] {unformattedStr, formattedStr, ""+desiredLength}));
       }

       return formattedStr;
    }

   /**
    * Retrieve list node data.
    *
    * @param root root of tree
    * @return node data
    * @throws ServiceException
    * @throws OptimisticLockException 
    */
    protected List getMultiOrgDictionary(MultiOrgNode root)
        throws ServiceException, OptimisticLockException
    {
       // A null root returns null, not an empty list.
       if (root == null) { return null; }
       List nodeDictionary = new ArrayList();
      _getMultiOrgDictionary(nodeDictionary,root);
       return nodeDictionary;
    }

   /**
     * Retrieve list node data, recursing through the children of <code>node</code>.
     *
     * @param nodeDictionary list receiving the node lines
     * @param node root of tree
     * @throws ServiceException
     * @throws OptimisticLockException 
     */
    protected void _getMultiOrgDictionary(List nodeDictionary,MultiOrgNode node)
        throws ServiceException, OptimisticLockException
    {
       if (node == null) { return; }
       // Only nodes whose key starts with the trimmed tenant root key produce a line. Children are
       // still visited either way, so matching nodes below a non-matching one are still listed.
       if (node.getKey().startsWith(getTenantRootMultiOrgNode().getKey().trim())) {
          Model champion = null;
          if (node.getModel("CHP") != null) { champion = node.getModel("CHP"); }
          String championContentId = "";
          if (champion != null && champion.getLogicalContentId() != null) { championContentId = champion.getLogicalContentId(); }
          Model challenger = null;
          int challengerPct = 0;
          String challengerSplitFieldName = "";
          String challengerSplitFieldOffset = "";
          if (node.getModel("CHL") != null) { 
             challenger = node.getModel("CHL");
             challengerPct = node.getChallengerPercentage();
             // -1 means no split field is configured. A lookup that returns no field leaves both
             // the name and the offset empty.
             if (node.getChallengerSplitFieldId() != -1) {  // no id
                long challengerSplitFieldId = node.getChallengerSplitFieldId();
                List fieldIds = new ArrayList();
                fieldIds.add(challengerSplitFieldId);
                List fieldList = rulesService.getFieldDefinitionById(fieldIds);
                if (fieldList.size() > 0) {
                   Map field = (Map)(fieldList.get(0));
                   challengerSplitFieldName = (String)(field.get("fieldName"));
                   challengerSplitFieldOffset = ((Integer)(field.get("fieldStartingPos"))).toString();
                }
             }
          }
          String challengerContentId = "";
          if (challenger != null && challenger.getLogicalContentId() != null) { challengerContentId = challenger.getLogicalContentId(); }
          String line = null;
          // Stub files get fixed defaults: the &OSE_ScoreMatch macro as champion, no challenger, 0
          // percent and no split field. The column count stays the same as in real lines.
          if (isStubFile()) {  // / add defaults for stub file
           line =   
             new StringBuilder().
                  append(node.getId()            ).append(",").
                  append(node.getKey().trim()    ).append(",").
                  append(node.getName().trim()   ).append(",").
                  append(getBuildNumber()        ).append(",").
                  append(rulesService.getProperty("multiorg_version")).append(",&OSE_ScoreMatch").
                  append(",").append(",0").
                  append(",").append(",").
                  toString();
             } else {
                // Ten comma-separated columns: id, key, name, build number, multiorg_version,
                // champion, challenger, challenger percent, split field name and split field
                // offset. Empty values leave adjacent commas.
                line =   node.getId() + "," +  
                     node.getKey().trim() + "," +
                     node.getName().trim() + "," +
                     getBuildNumber() + "," +
                     rulesService.getProperty("multiorg_version") + "," + 
                     championContentId + "," + 
                     challengerContentId + "," +
                     challengerPct + "," +
                     challengerSplitFieldName + "," +
                     challengerSplitFieldOffset.toString();
             }

          nodeDictionary.add(StringUtils.getContinuedString(line));
       }
       // Depth-first, parent before children, so every node's line precedes its descendants'
       // lines.
       Collection children = rulesService.getChildNodes(node);
       for (Iterator<?> i = children.iterator(); i.hasNext(); )
       {
          node = (MultiOrgNode)(i.next());
          _getMultiOrgDictionary(nodeDictionary,node);
       }
    }

   /**
    * Method to collect metadata that will be required by the message API.
    *
    * @param dictionaryType component driving metadata retrieval
    * @throws ServiceException an error occurred extracting metadata
    */
   protected List getMessageApiDictionary(String dictionaryType,boolean useBusinessNames)
      throws ServiceException
   {
      if (log.isDebugEnabled()) { log.info("Enter getMessageApiDictionary: dictionaryType="+dictionaryType+
         " useBusinessNames="+useBusinessNames); }
      if (dictionaryType.equalsIgnoreCase("FIELDS"))
      {
          String multiOrgNodeKey = tenantRootMultiOrgNode.getKey().trim();
          List fieldsDictionary = new ArrayList();
          for (Iterator<?> i = fieldMetadata.values().iterator(); i.hasNext(); ) {
             Map fieldInfo = (Map) i.next();
             if (log.isDebugEnabled()) { log.info(fieldInfo); }
             String name = (String)(fieldInfo.get("FIELD_NAME"));
             String morg = ".     ";
             // Business names replace technical names only for user-variable-pattern names and rua
             // names, never for seg_id_version.
             if (useBusinessNames && 
            	!name.matches("seg_id_version") && 
                (RulesConstants.USER_VARIABLE_NAME_PATTERN.matcher(name).matches() || name.startsWith("rua"))) { name = (String)(fieldInfo.get("FIELD_BUSINESSNAME")); }
             // This prefix test checks the technical field name, so a business name does not
             // change whether the morg column is written.
             if (((String)(fieldInfo.get("FIELD_NAME"))).startsWith("v")) { morg = format(multiOrgNodeKey,6); }
             Integer fieldLen = Integer.valueOf((""+fieldInfo.get("FIELD_LENGTH")).trim());
	     // The size of cqv_variable_data comes from max_alert_variable_data_size, not from
	     // FIELD_LENGTH. The default of 0 drops the field from the dictionary altogether.
	     if (name.trim().compareToIgnoreCase("cqv_variable_data")==0) {   // / could be long text
                fieldLen = (int)rulesService.getNumericProperty("max_alert_variable_data_size",0L);
                if (fieldLen.intValue() == 0) { continue; }  // / skipped when no size is configured
                // This writes the formats back into the shared fieldMetadata entry, so later
                // readers of getFieldMetadata see them too. For example, a size of 2000 gives
                // "$char2000.", which fits the 11-wide format column. A size of six digits or more
                // would make the format too long to pass format().
                fieldInfo.put("SAS_FORMAT","$char"+fieldLen+".");
                fieldInfo.put("SAS_INFORMAT","$char"+fieldLen+".");
             }
             String line = getFieldMetadataLine(name,morg,fieldInfo.get("FIELD_STARTING_POS"),fieldLen,fieldInfo.get("VARIABLE_TYPE"),fieldInfo.get("SAS_FORMAT"),fieldInfo.get("SAS_INFORMAT"),fieldInfo.get("MASKING_TYPE"),fieldInfo.get("SAS_AGS_BIN_INFORMAT_IND"));
             fieldsDictionary.add(line);
          }
          return fieldsDictionary;
      } 
      else if (dictionaryType.equalsIgnoreCase("SEGMENTS"))
      {
          List segmentsDictionary = new ArrayList();
          for (Iterator<?> i = segmentMetadata.values().iterator(); i.hasNext(); ) {
             Map segmentInfo = (Map) i.next();
             String segAcronym = (String)(segmentInfo.get("SEGMENT_ACRONYM"));
             String segIdVer = (String)(segmentInfo.get("SEGMENT_ID_VERSION"));
             Object sortOrder = segmentInfo.get("SEGMENT_SORT_ORDER");
             // segIdVer must have at least four characters. Values starting with "1007" are
             // treated as user segments, and values starting with "11" or "12" as
             // content-versioned. Both kinds count as variable length.
             boolean isUserSeg = segIdVer.substring(0,4).equals("1007");
             boolean isContentVersioned = segIdVer.substring(0,2).equals("11") || segIdVer.substring(0,2).equals("12");
             boolean isVariableLength = isUserSeg || isContentVersioned;
             // Matching is on the acronym prefix, so any acronym beginning with "CQV" counts.
             boolean isCQV = segAcronym != null && segAcronym.startsWith(QUEUED_RESPONSE_VARIABLE_DATA_SEGMENT_ACRONYM);
             String morg  = ".     ";
             String segPrefix = ".";
             String segmentKeyFieldNames = null;
             Integer segLen, staticLength;
             String maxLenProp;
             // The size property is read only for CQV segments outside stub mode. A configured
             // value adds the 16-character header, so 2000 gives a segment length of 2016. A
             // non-numeric value makes Integer.parseInt throw NumberFormatException. A blank value
             // falls back to the stored SEGMENT_LENGTH.
             if (isCQV && !isStubFile() && !StringUtil.isEmptyIgnoreSpace(maxLenProp = rulesService.getProperty("max_alert_variable_data_size"))) {
             	segLen = Integer.parseInt(maxLenProp)+QUEUED_RESPONSE_VARIABLE_DATA_HEADER_LENGTH;
             } else {
                segLen = Integer.valueOf((""+segmentInfo.get("SEGMENT_LENGTH")).trim());
             }
             // Static length rules: user segments use the user segment header size,
             // content-versioned segments use their whole length, and CQV uses the 16-character
             // header. Every other segment leaves the column blank.
             if (isVariableLength) {
                staticLength = (isUserSeg?rulesService.getUserSegmentHeaderSize():segLen);
             } else if (isCQV) {
                staticLength = QUEUED_RESPONSE_VARIABLE_DATA_HEADER_LENGTH;
             } else {
                staticLength = null;
             }
             if (isUserSeg) {
                morg = tenantRootMultiOrgNode.getKey().trim();
                segPrefix = (String)(segmentInfo.get("SEGMENT_PREFIX_CHAR"));
                segPrefix = StringUtil.isEmptyIgnoreSpace(segPrefix)?".":segPrefix;
                // SEGMENT_ID must arrive as a Long. Key field names are joined with "+" into the
                // last column.
                SegmentKeys keys = new SegmentKeys(Integer.valueOf(((Long)(segmentInfo.get("SEGMENT_ID"))).intValue()),tenantRootMultiOrgNode.getId());
                segmentKeyFieldNames = keys.getFieldNames("+");
	     }
             Object uscIoType = segmentInfo.get("SEGMENT_USC_IO_TYPE");
             Object oseIoType = segmentInfo.get("SEGMENT_OSE_IO_TYPE");
             String line = getSegmentMetadataLine(morg,segAcronym,segPrefix,segIdVer,segLen,uscIoType,oseIoType,sortOrder,staticLength,segmentKeyFieldNames);
             segmentsDictionary.add(line);

          }
          return segmentsDictionary;
      }
      else if (dictionaryType.equalsIgnoreCase("TEMPLATEFIELDS"))
      {
         List<Map<String, Object>> templateFieldMetadata =
            rulesService.getDefinedFields(BuilderImpl.TEMPLATE_PREFIXES);
          List templateFieldsDictionary = new ArrayList();
          for (Map<String, Object> fieldInfo : templateFieldMetadata)
          {
             if (log.isDebugEnabled()) { log.info(fieldInfo); }
             String line = getFieldMetadataLine(fieldInfo.get("fieldName"),".     ",fieldInfo.get("fieldStartingPos"),fieldInfo.get("fieldLength"),fieldInfo.get("variableType"),fieldInfo.get("sasFormat"),fieldInfo.get("sasInformat"),fieldInfo.get("maskingOption"),fieldInfo.get("SAS_AGS_BIN_INFORMAT_IND"));  // / use morg of leading whitespace
             // Replaces a single trailing whitespace character with a blank.
             templateFieldsDictionary.add(line.replaceAll("\\s$"," "));
          }
          // Every line begins with lineEnd and the same ".     " morg, so the sort orders the
          // lines by field name.
          Collections.sort(templateFieldsDictionary);
          return(templateFieldsDictionary);
      }
      else if (dictionaryType.equalsIgnoreCase("TEMPLATESEGMENTS"))
      {
         List<Map<String,Object>> templateSegmentMetadata =
            rulesService.getDefinedSegments(BuilderImpl.TEMPLATE_PREFIXES);
          List templateSegmentsDictionary = new ArrayList();
          for (Map<String,Object> segmentInfo : templateSegmentMetadata)
          {
             // The blank segment prefix goes through format() and becomes ". ", like any other
             // blank value. The static length column repeats the segment length.
             String line = getSegmentMetadataLine(".",segmentInfo.get("SEGMENT_ACRONYM")," ",segmentInfo.get("SEGMENT_ID_VERSION"),segmentInfo.get("SEGMENT_LENGTH"),segmentInfo.get("SEGMENT_USC_IO_TYPE"),segmentInfo.get("SEGMENT_OSE_IO_TYPE"),segmentInfo.get("SEGMENT_SORT_ORDER"),segmentInfo.get("SEGMENT_LENGTH"),"");
             templateSegmentsDictionary.add(line);
          }
          return templateSegmentsDictionary;
      }
      else if (dictionaryType.equalsIgnoreCase("COMPONENTS"))
      {
          List componentDictionary = new ArrayList();
          for (Iterator<?> i = componentMetadata.keySet().iterator(); i.hasNext(); ) {
             String fieldNameValue = (String) i.next();
             List<String> segmentAcronyms = new ArrayList<String>();
             for (String ac : (List<String>)(componentMetadata.get(fieldNameValue))) {
                // Blank acronyms are dropped so they cannot show up as empty entries in the list.
                if (!StringUtil.isEmptyIgnoreSpace(ac)) { segmentAcronyms.add(ac); }
             }
             // Two blanks separate the component value from its acronyms. Lines wrap at 72
             // characters.
             componentDictionary.add(StringUtils.getWrappedNames(fieldNameValue+"  ",segmentAcronyms,72));
             if (log.isDebugEnabled()) { log.info(fieldNameValue+","+segmentAcronyms); }
          }
          return componentDictionary;
      }
      else if (dictionaryType.equalsIgnoreCase("TRANSACTIONCOMPONENTMAPPINGS"))
      {
         List transactionComponentDictionary = new ArrayList();

         // Rows are grouped by consecutive equal TRANSACTION_ACRONYM+FIELD_NAME. For example, rows
         // (AUTH,chan,A), (AUTH,chan,B), (AUTH,type,X) give "AUTH chan: A B" and "AUTH type: X".
         // Rows of one group must therefore arrive together, or that group is emitted more than
         // once.
         String prevTranCompType = "";
         StringBuffer line = new StringBuffer();
         for (Iterator<?> i = transactionComponentMetadata.iterator(); i.hasNext(); ) {
            Map<String,String> tranComp = (Map) i.next();
            String tranAc = tranComp.get("TRANSACTION_ACRONYM");
            String compType = tranComp.get("FIELD_NAME");
            String compValue = tranComp.get("COMPONENT_VALUE");
            if (!prevTranCompType.equals(tranAc+compType))
            {
               // The previous group is flushed only when a new group starts. The first row finds
               // the buffer empty and adds nothing.
               if (line.length() != 0) { transactionComponentDictionary.add(lineEnd+line); }
               line = new StringBuffer(tranAc+" "+compType+":");
            }
            line.append(" "+compValue);
            prevTranCompType = tranAc+compType;
            if (log.isDebugEnabled() && !transactionComponentDictionary.isEmpty()) { log.info(transactionComponentDictionary.get(transactionComponentDictionary.size()-1)); }
         }
         // Flushes the last group. With no metadata rows the result is an empty list.
         if (line.length() != 0) { transactionComponentDictionary.add(lineEnd+line); }
         return transactionComponentDictionary;
      }
      else {
         // Dictionary type names are matched ignoring case. Any name not handled above is rejected
         // instead of returning an empty list.
         throw new ServiceException(
            new ResourceEntry("rules.ruleAction.buildService.unrecognizedDictionary.fmt.txt",
                new String[] {dictionaryType}));
      }
   }

private String getSegmentMetadataLine(Object morg,Object segAcronym,Object segPrefix,Object segIdVer,Object segLen,Object uscIoType,Object oseIoType,Object sortOrder,Object staticLength,Object segmentKeyFieldNames)
   throws ServiceException
{
    segAcronym = format(segAcronym,4);
    segIdVer = format(segIdVer,9);
    sortOrder = format(sortOrder,3)+" ";
    segLen = format(segLen,6)+" ";
    // When there is no static length, four blanks stand in for the column so the key field names
    // still start at the same offset.
    staticLength = ((staticLength == null?"    ":format(staticLength,4))+" ");
    morg = format(morg,7);
    segPrefix = format(segPrefix,2);
    uscIoType = format(uscIoType,2);
    oseIoType = format(oseIoType,2);
    if (segmentKeyFieldNames==null) { segmentKeyFieldNames = ""; }
    // Column widths here are 7 + 4 + 2 + 9 + (6+1) + 2 + 2 + (3+1) + (4+1) = 42 characters,
    // followed by the key field names. The morg column is 7 wide here but 6 wide in field lines.
    String line = ""+morg+segAcronym+segPrefix+segIdVer+segLen+uscIoType+oseIoType+sortOrder+staticLength+segmentKeyFieldNames;
    // Trailing blanks are removed before the continuation is added. Segments without key names or
    // a static length therefore do not carry padding onto the next line.
    line = StringUtils.getContinuedString(line.replaceAll("\\s+$",""));
    if (log.isDebugEnabled()) { log.info(line.replaceAll(" ","!")); }
    return line;
}

private String getFieldMetadataLine(Object name,Object morg,Object startPos,Object fieldLen,Object variableType,Object outFormat,Object informat,Object datamaskingType,Object binaryData)
   throws ServiceException
{
    name = format(name,30);
    startPos = format(startPos,5);
    fieldLen = format(fieldLen,4);
    outFormat = format(outFormat,11);
    informat = format(informat,11);
    // The variable type is lowercased and trimmed before padding. For example " NUM" is written as
    // "num" followed by eight blanks.
    variableType = (""+variableType).toLowerCase().trim();
    variableType = format(variableType,11);
    // A null masking type or binary flag becomes one blank so the line keeps its shape. Non-null
    // values are not padded, so anything longer than one character counts against the 80 limit.
    if (datamaskingType == null) { datamaskingType = " "; }
    if (binaryData == null) { binaryData = " "; }
    String line = lineEnd+morg+name+startPos+fieldLen+outFormat+informat+variableType+datamaskingType+binaryData;
    // The 80-character limit is measured after trim, so the leading lineEnd and any trailing
    // blanks do not count. The padded columns take 6 (morg) + 30 + 5 + 4 + 11 + 11 + 11 = 78
    // characters. That leaves exactly two characters for the masking type and the binary flag.
    if (line.trim().length() > 80) {
       throw new ServiceException(
          new ResourceEntry("rules.ruleAction.buildService.fieldDefinitionLineLimit.fmt.txt",
             new String[] {""+line.trim().length(),line}));
    }
    if (log.isDebugEnabled()) { log.info(line.replaceAll(" ","!")); }  // / show spaces as '!'
    return line;
}

   /**
    * Setter for the stub file flag.
    *
    * @param stubFile set false for production publishing
    */
   public void setStubFile(boolean stubFile)
   { this.stubFile = stubFile; }

   /**
    * If true, report generation instead of SAS bytecode.
    *
    */
   public boolean isStubFile() { return stubFile; }


  /**
    * Get the root node of the tenant's multi-org tree.
    * @return tenant root multi-org node
    */
   public MultiOrgNode getTenantRootMultiOrgNode()
   { return tenantRootMultiOrgNode; }

   /**
    * Set the root node of the tenant's multi-org tree.
    * @param tenantRootMultiOrgNode tenant root multi-org node
    */
   public void setTenantRootMultiOrgNode(MultiOrgNode tenantRootMultiOrgNode)
   {
      if (log.isDebugEnabled()) { log.info("Set multiorg: "+tenantRootMultiOrgNode); }
      this.tenantRootMultiOrgNode = tenantRootMultiOrgNode;
}


   public List<BuildItem> getHistoricalRules(RuleType ruleType)
   { return null;  }

   public boolean useTransactionSampleForRuleFiredBits()
   { return false; }

   public boolean useSimulatedMEH()
   { return false; }
}
