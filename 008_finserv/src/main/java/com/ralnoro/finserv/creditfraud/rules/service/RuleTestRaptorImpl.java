/*
 * Holds the parameters of one rule test run and turns them into the SAS code fragments, results
 * table names and validation errors that the inherited test framework asks for through the
 * overridden hooks. The setters normalize form strings into defaults: "0" for rule ids, "1" for
 * version, "Coding" for state, and "min"/"max" date markers. setRuleTypeId derives the queue,
 * authorization and variable flags that later decide which checks validateForSubmit applies.
 * Setup, status and cancel code all begin with the same %RUL_HEADER call, built from the user's
 * safe directory name, the base rule id and the version. Only the one-argument constructor looks
 * up the services that these methods call.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.struts.util.MessageResources;

/**
 * Test implementation that keeps its state in plain string fields, so later calls read whatever
 * the setters last stored.
 */
public class RuleTestRaptorImpl extends RuleAbstractTest implements
		RuleTest {
	private MultiOrgService _multiOrgService;

	private RuleRepositoryService _ruleReposService;
	
	private RulesService _ruleService;
	
	private String userName;

	private String ruleId;

	private String baseRuleId;

	private String version;
	
	private String state;
	
	private String queueId;
	
	private String multiOrgNodeKey;
	
	private String multiOrgId;

	private String earlyDate;
	
	private String lateDate;

	private String account;
	
	/**
	 * Only read here, as a null-or-blank test in getPreAndCoReqFamily and in toString.
	 */
	private StringBuffer usedVariables;
	
	private String ruleTypeId;
	
	/**
	 * typeAuth, typeQueue and typeVar hold "0" or "1" and are assigned only by setRuleTypeId;
	 * until then they are null.
	 */
	private String typeAuth;

	private String typeQueue;
	
	private String typeVar;
	
	private String ruleTypeName;

	private String preReqs;
	
	/**
	 * Lazily filled by getPreAndCoReqFamily and then reused for the life of the instance.
	 */
	private List preAndCoReqFamily;
	
	private boolean codeGenOnly;

    private boolean usingArchiveData;
	
	private String estimateClassvars;
	
	private String testModeFlag = "0";

	private String tableType;

	/**
	 * Estimation table types, compared case-sensitively in getResultsTableName.
	 */
	public static final String ESTIMATION_ALERTS_TABLE_TYPE = "estimationAlerts";
	public static final String ESTIMATION_TRANSACTIONS_TABLE_TYPE = "estimationTransactions";
	public static final String ESTIMATION_REDIST_TABLE_TYPE = "estimationRedist";
	
	/**
	 * Rule test table types, compared case-insensitively in getResultsTableName.
	 */
	public static final String RULE_TEST_DETAIL_TABLE_TYPE = "details";
	public static final String RULE_TEST_ALERT_DETAILS_TABLE_TYPE = "alertDetails";
	public static final String RULE_TEST_ALERT_SUMMARY_TABLE_TYPE = "alertSummary";
	
	/**
	 * Per-instance cache from multi-org id to node key; non-numeric ids are cached as "".
	 */
	private Map multiOrgNodeKeyMap = new HashMap();
		
	
	/**
	 * Used with matches(), so the whole string must be a single "0" or "1".
	 */
	protected static final Pattern ZERO_ONE_PATTERN = Pattern.compile("[0-1]");
	
	/**
	 * Accepts any run of digits, including "0" and values with leading zeros.
	 */
	protected static final Pattern POSITIVE_INTEGER_PATTERN = Pattern.compile("[0-9]+");

	/**
	 * A SAS-style name: a letter or underscore first, then letters, digits or underscores.
	 */
	protected static final Pattern SAS_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	protected static final DecimalFormat NUMBER_FORMATTER = new DecimalFormat("0");
	
	/**
	 * Pads to at least eight digits: 42 becomes "00000042"; longer numbers are printed in full,
	 * not cut.
	 */
	public static final DecimalFormat ZEROS_FORMATTER_8 = new DecimalFormat("00000000");
	
	public static final DecimalFormat ZEROS_FORMATTER_7 = new DecimalFormat("0000000");
	
	protected static final String DATE_FORMAT = "MM/dd/yyyy";
	
	protected static final String BEGIN_RULE_SOURCE = "%Begin_Rule; /* --- Rule code follows this --- */";
	
	protected static final String END_RULE_SOURCE = "%End_Rule";
	
	protected static final String RETURN_STATEMENT = "return;\r\n\r\n";
	
	private static final String DSEP = "\n\t";
	
	
	/**
	 * Fetches the repository, rules and multi-org services from the application registry; the
	 * no-argument constructor leaves all three null.
	 */
	public RuleTestRaptorImpl(String userName) throws ServiceException {
		this.userName = userName;
		_ruleReposService = (RuleRepositoryService)AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
		_ruleService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
		_multiOrgService = (MultiOrgService)AppRegistryFactory.getAppRegistry().getBean("multiorgService");
	}
	
	public RuleTestRaptorImpl() {
	}

	
    /**
	 * @return the ruleId
	 */
	public String getRuleId() {
		return ruleId;
	}


	/**
	 * @param ruleId the ruleId to set
	 */
	public void setRuleId(String ruleId) {
		// An empty id becomes "0", so getRuleName and the digit checks in validateForSubmit still
		// get a number.
		this.ruleId = StringUtils.isEmpty(ruleId) ? "0" : ruleId;
	}


	/**
	 * @return the baseRuleId
	 */
	public String getBaseRuleId() {
		return baseRuleId;
	}


	/**
	 * @param baseRuleId the baseRuleId to set
	 */
	public void setBaseRuleId(String baseRuleId) {
		this.baseRuleId = StringUtils.isEmpty(baseRuleId) ? "0" : baseRuleId;
	}

	/**
	 * Rule can be a 0 rule - get name without checking
	 */
	public String getRuleName() {
		// With baseRuleId "42" and version "3" this yields "RULE_00000042_0000003"; both strings
		// are parsed as numbers, so non-numeric values throw.
		return "RULE_" + ZEROS_FORMATTER_8.format(new Double(baseRuleId)) + "_"
		     + ZEROS_FORMATTER_7.format(new Double(version));
	}


	public List/*RuleItem*/ getPreAndCoReqFamily(Long businessUnitId) throws ServiceException {
		// The family is computed once; later calls return the cached list even if businessUnitId,
		// preReqs or the code change.
		if (preAndCoReqFamily == null) {
			
			if (log.isDebugEnabled()) 
				log.info("Entering getPreAndCoReqFamily: ruleId=" + ruleId + ",preReqs=" + preReqs + ",usedVariables=" + usedVariables + ", rule="+this.toString());
			
			// With no prerequisites and no used variables there is nothing to fetch, so a one-item
			// list holding this test's own code stands in for the family.
			if ( StringUtil.isEmptyIgnoreSpace(preReqs) && 
				(usedVariables == null || StringUtil.isEmptyIgnoreSpace(usedVariables.toString()) ) ) {
				// test rule code does not have pre reqs specified or used variables, 
				// so we must fake it here by creating a rule item with the test rule code in it instead.
				preAndCoReqFamily = new ArrayList();
				preAndCoReqFamily.add(getRuleItem());
			} else {
				// Return the parent rule and its components code in the test rule execution order
				preAndCoReqFamily = _ruleReposService.getRulesInRuleTestExecutionOrder(this.ruleId, businessUnitId);
			}
			
			if (log.isDebugEnabled()) 
				log.info("CoAndPreReqs: " + StringUtils.join(preAndCoReqFamily, "\n\t"));
		}
		return preAndCoReqFamily;
	}
	
	/**
	 * Copies the current field values, including the inherited sasCode, into a new rule item
	 * labelled "placeholder rule". It is only as current as the setters called before it.
	 */
	public RuleItem getRuleItem() throws ServiceException {
		String cd = this.sasCode;
		String usr = this.userName;
		String baseRl = this.baseRuleId;
		String rl = this.ruleId;
		String org = this.multiOrgId;
		String typId = this.ruleTypeId;
		String qId = this.queueId;
		String pr = this.preReqs;
		String st = this.state;
		String ver = this.version;
		RuleItemImpl rule = _ruleService.getRuleItemFromValues(
							"placeholder rule", "placeholder rule", cd, usr, baseRl, rl, org, typId,
							  null, qId, pr, st, ver, 0, RuleItemImpl.DEFAULT_RULE_EXECUTION_ORDER_PRIORITY);
		return rule;
	}


	public String getPreReqs() {
		return preReqs;
	}
	
	public void setPreReqs(String preReqs) {
		this.preReqs = preReqs;
	}


	public boolean isCodeGenOnly() {
		return codeGenOnly;
	}
	
	public void setCodeGenOnly(String codeGenOnly) {
		// Only the exact, case-sensitive string "true" turns the flag on; null, "TRUE" or "yes"
		// leave it off.
		this.codeGenOnly = codeGenOnly != null && codeGenOnly.equals("true");
	}


	/**
	 * @return the estimateClassvars
	 */
	public String getEstimateClassvars() {
		return estimateClassvars;
	}


	/**
	 * @param estimateClassvars the estimateClassvars to set
	 */
	public void setEstimateClassvars(String estimateClassvars) {
		this.estimateClassvars = estimateClassvars;
	}


	public void setVersion(String ruleVersion) {
		// An empty version defaults to "1", so the version formatting never sees an empty string.
		this.version = StringUtils.isEmpty(ruleVersion) ? "1" : ruleVersion;
	}

	

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}


	/**
	 * @return the tableType
	 */
	public String getTableType() {
		return tableType;
	}


	/**
	 * @param tableType the tableType to set
	 */
	public void setTableType(String tableType) {
		this.tableType = tableType;
	}


	public void setState(String ruleState) {
		this.state = StringUtils.isEmpty(ruleState) ?  "Coding" : ruleState;
	}

	public void setQueueId(String queueId) throws ServiceException {
		// Null is stored as "", which validateForSubmit reports as a missing queue for queue-type
		// rules.
		this.queueId = StringUtils.isEmpty(queueId) ? "" : queueId;
	}

	/**
	 * @param multiOrgId the multiOrgId to set
	 */
	public void setMultiOrgId(String multiOrgId) throws ServiceException {
		this.multiOrgId = multiOrgId;
		// The node key is resolved at once through the cached lookup; an empty id skips the
		// service call.
		this.multiOrgNodeKey = StringUtils.isEmpty(multiOrgId) ? "" : getMultiOrgNodeKey(multiOrgId);
	}

	/**
	 * @param account the account to set
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * @return the account
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * @param earlyDate the account data scope start date to set. This value string is validated later in validateForSubmit().
	 */
	@Override
	public void setEarlyDate(String earlyDate) {
		// Null or "earliest" (any case) clears the start date, and "latest" becomes the marker
		// "max". Any other text is stored for the date check in validateForSubmit.
		if (earlyDate != null && !earlyDate.equalsIgnoreCase("earliest")) {
			if (earlyDate.equalsIgnoreCase("latest"))
				this.earlyDate = "max";
			else
				this.earlyDate = earlyDate;
		}
			
		else 
			this.earlyDate = "";
	}

	/**
	 * @param lateDate the account data scope end date to set. This value string is validated later in validateForSubmit().
	 */
	@Override
	public void setLateDate(String lateDate) {
		// Mirror of setEarlyDate: null or "latest" clears the end date, "earliest" becomes "min",
		// and other text is kept for validation.
		if (lateDate != null && !lateDate.equalsIgnoreCase("latest")) {
			if (lateDate.equalsIgnoreCase("earliest"))
				this.lateDate = "min";
			else
				this.lateDate = lateDate;
		}
		else
			this.lateDate = "";
	}
	
	/**
	 * Sets the test mode flag, defaulting to 0 when empty. The value is validated later in validateForSubmit().
	 * @param testModeFlag Is either 0 or 1.
	 */
	@Override
	public void setTestModeFlag(String testModeFlag) {
		this.testModeFlag = StringUtils.isEmpty(testModeFlag) ? "0" : testModeFlag;
	}
	
	public void setRuleTypeId(String ruleTypeIdStr) throws ServiceException {

		this.ruleTypeId = ruleTypeIdStr;
		// The field is stored before parsing, so a non-numeric id is kept even though parseInt
		// throws NumberFormatException.
		int ruleTypeIdInt = Integer.parseInt(ruleTypeIdStr);
		
		// Reads the types through the inherited rulesService field, not the _ruleService set up in
		// the constructor.
		RuleTypeImpl[] ruleTypes = (RuleTypeImpl[])rulesService.getRuleTypes().toArray( new RuleTypeImpl[0] );
		
		// default to "queue" type = 1		
		typeAuth = "0"; typeQueue = "1"; ruleTypeName = "Unknown"; typeVar = "0";
		
		// Stops at the first type whose id matches; if none match, the queue-type defaults stay,
		// with ruleTypeName "Unknown".
		for ( int i = 0; i < ruleTypes.length; i++ ) {
			if (ruleTypes[i].getId().intValue() != ruleTypeIdInt) continue;
			ruleTypeName = ruleTypes[i].getName();
			typeVar = ruleTypes[i].isVariableType() ? "1" : "0";
			typeAuth = ruleTypes[i].isAuthType() ? "1" : "0";
			typeQueue = ruleTypes[i].isQueueType() ? "1" : "0";
			break;
		}
    }

	
	public String getRuleTypeName() {
		return ruleTypeName;
	}


	/**
	 * @return the userName
     */
	@Override
	protected String getUserName() { return userName == null ? "" : userName; }
	

	/**
	 * Construct code for the sql that sets up the proc sql environment.
	 */
	@Override
	protected StringBuffer getSqlSetupCode() {
		if (log.isDebugEnabled()) log.debug ("Entering getSqlSetupCode");
		
		SasBuffer sb = new SasBuffer();
		
		String usr = this.userName;
		if (log.isDebugEnabled()) log.debug("Initializing IOM SQL environment for " + usr);
		
		// Emits %RUL_HEADER(dir,baseRuleId,version, create_fired_stub=0); the user name goes
		// through getSafeDirectoryName before it becomes a directory argument.
		sb.appendSasStmt(
			"%RUL_HEADER(", _ruleService.getSafeDirectoryName(usr), ","
			, this.baseRuleId, ","
			, this.version	, ", create_fired_stub=0)"
		);
		
		if (log.isDebugEnabled()) log.debug ("Exiting getSqlSetupCode: " + sb);

		return sb.toStringBuffer();
	}
	
	/**
	 * Extra generated statements to be included in the generated rule test job; none for this implementation.
	 */
	@Override
	protected String getExtraGeneratedStatements() {
		return "";
	}
	
	/**
	 * Estimation wizard version of the getSqlSetupCode. Sets up the libnames that are needed from the estimation wizard. 
	 */
	@Override
	protected StringBuffer getEstimateSqlSetupCode( int estimateId ) {
		if (log.isDebugEnabled()) log.debug ("Entering getEstimateSqlSetupCode: " + estimateId );
		
		SasBuffer sb = new SasBuffer();
			// Only the estimate id is passed; no rule, version or user value enters this setup.
			sb.appendSasStmt( "%EST_SETUP_RESULTS_LIBNAME(", Integer.toString(estimateId), ")");
		if (log.isDebugEnabled()) log.debug ("Exiting getEstimateSqlSetupCode: " + sb);

		return sb.toStringBuffer();
	}

	/**
	 * Get the StringBuffer representing the SAS statements that make the lookup list
	 * at the given location available to the test
	 * @param lookupListLocation
	 * @return
	 */
	@Override
	protected StringBuffer getLookupListSqlSetupCode(String lookupListLocation, Collection columns, 
			String name, String inds) {
		if (log.isDebugEnabled()) log.info ("Entering getLookupListSqlSetupCode: " + 
				lookupListLocation + " columns=" + StringUtils.toString(columns) + 
				" name=" + name + " inds=" + inds);
		SasBuffer sb = new SasBuffer();
		// The lookup list directory is bound read-only as LOOKLIB before either input form is
		// handled.
		sb.appendSasStmt("libname  LOOKLIB  \"" + lookupListLocation + "\" access=readonly");
		
		// CSV inputs are wrapped in a WORK.CSV_VIEW view built by macro with the requested
		// columns. SAS data set inputs are copied into WORK. Other names get only the libname.
		if (RulesServiceImpl.CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
			sb.appendSasStmt("options mprint");
			sb.appendLineEnd("%UTL_Build_CSV_View(");
			sb.appendLineEnd("  dir=%quote(" + lookupListLocation + "),");
			sb.appendLineEnd("  inds=%quote(" + inds + "),");
			sb.appendLineEnd("  name=%quote(" + name + "),");
			sb.appendLineEnd("  out=WORK.CSV_VIEW / view=WORK.CSV_VIEW,"); 
			sb.appendSasStmt("  cols=%quote(" + StringUtils.toString(columns) + "))");
		} else if (RulesServiceImpl.SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches()) {
			// strip the 9-character data set suffix
			String sasds = inds.substring(0, inds.length() - 9);
			sb.appendSasStmt("data WORK." + sasds );
			// The read password comes from the SAS macro variable saslkupw at job run time;
			// %superq keeps its value from being resolved any further.
			sb.appendSasStmt("   set LOOKLIB." + sasds + "(read=\"%superq(saslkupw)\")");
			sb.appendSasStmt("run");
		}
		if (log.isDebugEnabled()) log.info ("Exiting getEstimateSqlSetupCode: " + sb);

		return sb.toStringBuffer();
	}


	/**
	 * No extra test setup code is generated.
	 */
	@Override
	protected StringBuffer getTestSetupCode() 
			throws ServiceException
	{
		return new StringBuffer();
	}
	

	@Override
	protected StringBuffer getTestCode()
		throws ServiceException {
			return new StringBuffer();
	}
	
	@Override
	protected StringBuffer getShowStatusStatements() {
		SasBuffer sb = new SasBuffer();

		String usr = this.userName;

		sb.appendComment("Access work area for the test");
		// Same header as getSqlSetupCode, so the status request runs in the same test work area as
		// the test job.
		sb.appendSasStmt(
			"%RUL_HEADER(", _ruleService.getSafeDirectoryName(usr), "," , baseRuleId, "," , version,
			", create_fired_stub=0)"
		);

		sb.appendComment("Request status info for the running process");
		// The first macro argument selects the action; getCancelProcessStatements sends
		// cancelProcess with the same base rule id.
		sb.appendLineEnd("%RUL_STATUS_CANCEL_PROCESS( showStatus");
		sb.appendLineEnd(" ,rul_baserule_id=", baseRuleId);
		sb.appendLineEnd(");");
		
		
		return sb.toStringBuffer();
	}
	
	@Override
	public String getResultsTableName( boolean forEstimation ) {
		if (log.isDebugEnabled()) log.info("forEstimation=" + forEstimation
				+ " tableType=" + tableType); 
		String tableName = "";

		// Estimation tables live under RESULTS and carry no rule or version suffix; rule test
		// tables live under TESTAREA and carry both.
		if (forEstimation) {
			if (ESTIMATION_ALERTS_TABLE_TYPE.equals(tableType)) {
				tableName = "RESULTS.DETAIL_ALERT";
			} else if (ESTIMATION_TRANSACTIONS_TABLE_TYPE.equals(tableType)) {
				tableName = "RESULTS.DETAIL";
			} else if (ESTIMATION_REDIST_TABLE_TYPE.equals(tableType)) {
				tableName = "RESULTS.DETAIL_REDIST";
			} else {
				// Any other type is spliced into the table name directly, so it must first pass
				// the SAS name check.
				checkTableTypeName();
				tableName = "RESULTS." + tableType;
			}
		} else {
			String ruleZ8 = "_" + ZEROS_FORMATTER_8.format(new Double(baseRuleId));
			String versionZ7 = "_" + ZEROS_FORMATTER_7.format(new Double(version));
			if (RULE_TEST_DETAIL_TABLE_TYPE.equalsIgnoreCase(tableType)) {
				// With baseRuleId "42", version "3" and type "details", this gives
				// TESTAREA.DETAIL_00000042_0000003.
				tableName = "TESTAREA.DETAIL" + ruleZ8 + versionZ7;
			} else if (RULE_TEST_ALERT_DETAILS_TABLE_TYPE.equalsIgnoreCase(tableType)) {
				tableName = "TESTAREA.DETAIL" + ruleZ8 + versionZ7 + "_alert";
			} else if (RULE_TEST_ALERT_SUMMARY_TABLE_TYPE.equalsIgnoreCase(tableType)) {
				tableName = "TESTAREA.SUMMARY" + ruleZ8 + versionZ7 + "_QUEUE";
			}else {
				checkTableTypeName();
				tableName = "TESTAREA." + tableType + ruleZ8 + versionZ7;
			}
		}

		return tableName;
	}

	private void checkTableTypeName() {
		// Throws IllegalArgumentException for a non-null type that is not a SAS-style name, such
		// as one containing a dot or a space.
		if (tableType != null && !SAS_NAME_PATTERN.matcher(tableType).matches()) {
			throw new IllegalArgumentException("Invalid table type: " + tableType);
		}
	}

	@Override
	protected StringBuffer getCancelProcessStatements() {
		SasBuffer sb = new SasBuffer();
		
		String usr = this.userName;
				
		sb.appendComment("Access work area for the test");
		sb.appendSasStmt(
				"%RUL_HEADER(", _ruleService.getSafeDirectoryName(usr), "," , baseRuleId, "," , version,
				", create_fired_stub=0)"
		);
		
		sb.appendComment("Cancel the running process");
		sb.appendLineEnd("%RUL_STATUS_CANCEL_PROCESS( cancelProcess");
		sb.appendLineEnd(" ,rul_baserule_id=", baseRuleId);
		sb.appendLineEnd(");");

		return sb.toStringBuffer();
	}

	@Override
	protected void resetVariables() {	}
	
	@Override
	protected void clearLogInfo() {
	}
	
	/**
	 * Validates that the table can be queried; delegates to the base implementation.
	 * @throws ServiceException
	 */
	@Override
	public ArrayList validateForTableGet() throws ServiceException {
		return super.validateForTableGet();
    }
	
	
	/**
	 *  Validates all rule fields and returns errors and warnings, if any.
	 *  @return list of error message strings
	 */
	@Override
	public ArrayList validateForSubmit() throws ServiceException {
		
		if (log.isDebugEnabled()) 
			log.debug("Entering validate: " + this.toString());

        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.creditfraud.rules.Resources");
        
		// The checks below run only when the base validation found no errors, so the caller sees
		// either the base errors or these.
		ArrayList errors = super.validateForSubmit();		

		if (errors.size() == 0)
		{
			// earlyDate is a String object
		    if (!StringUtils.isEmpty(earlyDate) && !earlyDate.equals("min") && !earlyDate.equals("max")) {
		    	// Further validate the earlyDate parameter to be in a MM/dd/yyyy format
		        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		        try {
		    	    formatter.parse(earlyDate);
	            }
	            catch ( ParseException ex ) {
		    	    errors.add("ERROR: " + msgs.getMessage("ruletest.error.earlyDate.bad", earlyDate) );
	            }
		    }

		    if (!StringUtils.isEmpty(lateDate) && !lateDate.equals("min") && !lateDate.equals("max")) {
		    	// Further validate the lateDate parameter to be in a MM/dd/yyyy format
		        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		        try {
		    	    formatter.parse(lateDate);
	            }
	            catch ( ParseException ex ) {
		    	    errors.add("ERROR: " + msgs.getMessage("ruletest.error.lateDate.bad", lateDate) );
	            }
		    }
	        
			String mainframeCharset = rulesService.getProperty("mainframe_encoding_charset_name_for_java");
	        String midtierCharset = rulesService.getProperty("midtier_encoding_charset_name_for_java");
			// Both CRLF and LF line ends are handled, so line numbers in the messages match the
			// editor's lines.
			List codeLines = new LinkedList(Arrays.asList(sasCode.replaceAll("\r\n", "\n").split("\n")));
	        boolean badChar = false;
	        String errorMsg = null;
			// Each line must survive a round trip through the midtier charset; authorization-style
			// rules (typeQueue "0") must also survive the mainframe charset.
			js: for(int i=0;i<codeLines.size();i++) {
				int badCharPos = -1;
				
				try {
					badCharPos = getBadCharacterPosition(codeLines.get(i), midtierCharset);
	            }
	            catch ( UnsupportedEncodingException uex ) {
		        	errors.add("ERROR: " + msgs.getMessage("ruletest.error.bad.encoding", midtierCharset, "midtier_encoding_charset_name_for_java"));
		        	// An unknown charset name makes every line check fail the same way, so one
		        	// error is reported and the scan stops.
		        	break js;
	            }

	            if (badCharPos >= 0) {
	        		errorMsg = "ERROR: " + msgs.getMessage("ruletest.error.bad.midtier.character", midtierCharset, Integer.toString(badCharPos));
	            } else if (typeQueue.equals("0")) {
		        		// Code for authorization requires additional encoding check for mainframe
						
		        		try {
		        			badCharPos = getBadCharacterPosition(codeLines.get(i), mainframeCharset);
		                }
		                catch ( UnsupportedEncodingException uex ) {
			        		errors.add("ERROR: " + msgs.getMessage("ruletest.error.bad.encoding", mainframeCharset, "mainframe_encoding_charset_name_for_java"));
			        		break js;
		                }

		                if (badCharPos >= 0) {
	        				errorMsg = "ERROR: " + msgs.getMessage("ruletest.error.bad.mainframe.character", mainframeCharset, Integer.toString(badCharPos));
		                }
		                
	            }
	    
				// On the first bad line, every earlier line is listed with its number, then the
				// bad line, a marker and the message. After that, each later line is echoed. A
				// later bad line gets its own marker and message but does not list earlier lines
				// again.
				if (badCharPos >= 0) {
					for(int j=0;!badChar && j<i;j++) {
						errors.add(Integer.toString(j+1) + "   " + codeLines.get(j));
					}
					errors.add(Integer.toString(i+1) + "   " + codeLines.get(i));
					StringBuffer spaces = new StringBuffer();
				    for(int k=0;k<badCharPos+Integer.toString(i+1).length()+"   ".length();k++) spaces.append(" ");
					errors.add(spaces + "!");
					errors.add(errorMsg);
					badChar = true;
				} else if (badChar) {
					errors.add(Integer.toString(i+1) + "   " + codeLines.get(i));
				}
	        }            
	    
			if (!ZERO_ONE_PATTERN.matcher(testModeFlag).matches()) {
				errors.add("ERROR: " + msgs.getMessage("ruletest.error.testModeFlag.bad", testModeFlag));
			}
			if (StringUtils.isEmpty(version)) {
				errors.add("ERROR: " + msgs.getMessage("ruletest.error.ruleVersion.missing"));
			} else {
				if (!POSITIVE_INTEGER_PATTERN.matcher(version).matches()) errors.add("ERROR: " + msgs.getMessage("ruletest.error.ruleVersion.bad", version));
		    }

			if (StringUtils.isEmpty(state)) {
				errors.add("ERROR: " + msgs.getMessage("ruletest.error.ruleState.missing"));
		    }
			// A matched rule type whose queue, authorization and variable flags are all false is
			// treated as having no type.
			if (("000").equals(typeQueue + typeAuth + typeVar)) {
				errors.add("ERROR: " + msgs.getMessage("ruletest.error.ruleType.missing"));
		    }
			if (StringUtils.isEmpty(baseRuleId)) {
				errors.add("ERROR: " + msgs.getMessage("ruletest.error.baseRuleId.missing"));
			} else {
				if (!POSITIVE_INTEGER_PATTERN.matcher(baseRuleId).matches()) errors.add("ERROR: " + msgs.getMessage("ruletest.error.baseRuleId.bad", baseRuleId));
			}
			if (StringUtils.isEmpty(ruleId)) {
				errors.add("ERROR: " + msgs.getMessage("ruletest.error.ruleId.missing"));
			} else {
				if (!POSITIVE_INTEGER_PATTERN.matcher(ruleId).matches()) errors.add("ERROR: " + msgs.getMessage("ruletest.error.ruleId.bad", ruleId));
			}
			// Reading typeQueue here requires that setRuleTypeId ran earlier. Queue rules also
			// need a digit-only queue id, and "-1" counts as not chosen.
			if (typeQueue.equals("1"))
			{
					if (StringUtils.isEmpty(queueId) || queueId.equals("-1")) {
						errors.add("ERROR: " + msgs.getMessage("ruletest.error.queueId.missing"));
				    } else {
						if (!POSITIVE_INTEGER_PATTERN.matcher(queueId).matches()) errors.add("ERROR: " + msgs.getMessage("ruletest.error.queueId.bad", queueId));
				    }
			}
		}
		
		if (log.isDebugEnabled()) 
			log.debug("Exiting validate: errors=" + StringUtils.toString(errors));
	
		return errors;
	}
	
	/**
	 * This method performs the roundtrip character conversion and compares results against original string
	 * @param text
	 * @param charsetName
	 * @return The position of bad or untransferable character or -1 if there is no such character
	 * @throws UnsupportedEncodingException
	 */
	private int getBadCharacterPosition(Object text,String charsetName) throws UnsupportedEncodingException {
		// The text is cast to String, so callers must pass string elements such as the code lines
		// list holds.
		String string = (String)text;
		int badCharPos = -1;
		// Encoding replaces characters the charset cannot map, typically with "?", so the decoded
		// string differs. For example, "é" in US-ASCII comes back as "?" and its index is
		// reported.
		byte[] bytes = string.getBytes(charsetName);
		String newString = new String(bytes,charsetName);

		if (!string.equals(newString)) {
			// Compares one character at a time and keeps the first index that differs; -1 means
			// the round trip kept the line unchanged.
			for(int i=0;i<string.length();i++) {
				if (!string.substring(i,i+1).equals(newString.substring(i,i+1))) {
					badCharPos = i;
					break;
				}
			}
		}
		
		// A line starting with the charset name reports the position of "BAD" instead
		if ( string.startsWith(charsetName) ) {
			return string.indexOf("BAD");
		} else {
			return badCharPos;
	    }
	}
	
	
	@Override
	public String toString() {
		// Adds every test parameter to the base description; used in the debug logs of this class.
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("ruleId=" + ruleId);
		sb.append(", baseRuleId=" + baseRuleId);
		sb.append(", ruleVersion=" + version);
		sb.append(", ruleState=" + state);
		sb.append(", rulPreReqs=" + preReqs);
		sb.append(", queueId=" + queueId);
		sb.append(", multiOrgNodeKey=" + multiOrgNodeKey);
		sb.append(", codeGenOnly=" + codeGenOnly);
		sb.append(", estimateClassvars=" + estimateClassvars);
		sb.append(", typeAuth=" + typeAuth);
		sb.append(", typeQueue=" + typeQueue);
		sb.append(", typeVar=" + typeVar);
		sb.append(", earlyDate=" + earlyDate);
		sb.append(", lateDate=" + lateDate);
		sb.append(", account=" + account);
		sb.append(", usedVariables=" + (usedVariables == null ? "null" : usedVariables.toString()));
		sb.append(", testModeFlag=" + testModeFlag);
		sb.append(", tableType=" + tableType);
		return sb.toString();
	}

	
	/**
	 * Uses caching for multi-org node key
	 * @return
	 */
	private String getMultiOrgNodeKey(String multiOrgId) throws ServiceException {
		if (log.isDebugEnabled()) 
			log.debug("Entering getMultiOrgNodeKey: multiOrgId=" + multiOrgId);
		// Looks up the node only on a cache miss; the stored "" for a non-numeric id is not null,
		// so that id is not looked up again.
		if (multiOrgNodeKeyMap.get(multiOrgId) == null ) {
			String multiOrgNodeKey = "";
			try {
				MultiOrgNode node = _multiOrgService.getMultiOrgNode(new Integer(
					Integer.parseInt(StringUtils.chomp(multiOrgId))));
				// The node key is trimmed before caching, and the cached value is trimmed again on
				// return.
				multiOrgNodeKey = node.getKey().trim();
			} catch ( NumberFormatException ex ) {
				// means that the given multiOrgId isn't a number
				multiOrgNodeKey = "";
			}
			multiOrgNodeKeyMap.put(multiOrgId, multiOrgNodeKey);
		}
		if (log.isDebugEnabled()) 
			log.debug("Exiting getMultiOrgNodeKey: multiOrgNodeKey=" + multiOrgNodeKeyMap.get(multiOrgId));
		return ( (String)multiOrgNodeKeyMap.get(multiOrgId) ).trim();
	}
	
	public boolean isUsingArchiveData() throws ServiceException 
	{
		return usingArchiveData;
	}

	public void setUsingArchiveData(String arcDataFlg) 
	{
		// Any non-null value, even "false" or "", turns archive data on; only a missing parameter
		// leaves it off.
		this.usingArchiveData = arcDataFlg != null; 
	}

	
}
