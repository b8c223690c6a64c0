/*
 * Generates the SAS code for a rule test, writes it to a per-user results directory and hands back
 * a short SAS statement that includes that file. build stores its arguments in fields and groups
 * the deployable rules by rule type. It then loads the variable maps and message metadata, and
 * drives a SAX parse of a classpath template through a TemplateHandler and CodeGenerator. Both of
 * those write into one shared in-memory UTF8 buffer and are handed this builder, so the values
 * they read from it are the fields set earlier in build. Most other public methods read state that
 * build leaves behind, so build has to run first on an instance. The exceptions are cancel and the
 * log and count accessors, which report from a RuleTestRaptorImpl or from an alternate log kept on
 * the builder.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentAttribute;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableAttribute;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Rule-test variant of BuilderImpl. Several protected hooks return fixed defaults here, so a
 * subclass can change the job tracking entry, results root name, variable scope or include step
 * without touching build: getJobTrackingEntry gives null, getResultsRootName gives an empty
 * string, includeAllVariablesEverDeployed gives false and createSasIncludeStmt does nothing.
 */
public class RuleTestBuilder extends BuilderImpl implements Builder {
	/**
	 * Class used as the resource bundle anchor when setResultsPath looks up the
	 * missingTestAreaProperty message.
	 */
	private static final Class RF_CLASS = RuleTestBuilder.class;
	protected final Log log = LogFactory.getLog(this.getClass().getName());
	/**
	 * Used both to encode the writer over the byte buffer and to decode that buffer back to a
	 * String in build, so the two must stay equal or non-ASCII characters in the generated code
	 * would be garbled.
	 */
	protected static final String ENCODING = "UTF8";

	/**
	 * Resolved through the class loader under the rules service templates package. A missing
	 * resource makes build throw the unableToFindTemplate message.
	 */
	protected static final String TEMPLATE_FILE_NAME = "deployment.xml";

	/**
	 * Resolved under the rules service sas package by getExecutorCode.
	 */
	public static final String SASCODE_FILE_NAME = "estTestRules.sas";
	private static final String UNX_LINE_END_CHAR = "\n";
	/**
	 * WIN_LINE_END_EXPR is a regular expression (the backslashes are escaped for replaceAll) that
	 * matches a literal CR LF pair, while WIN_LINE_END_CHARS holds the actual characters and is
	 * used as the SAS line end for Windows-style paths.
	 */
	private static final String WIN_LINE_END_EXPR = "\\r\\n";
	private static final String WIN_LINE_END_CHARS = "\r\n";
	
	/**
	 * Options copied from the build arguments. getParmValues reports them under the ESTIMATION_*
	 * parameter names, booleans as the strings 1 or 0.
	 */
	protected int noRecontactDays;
	protected boolean dampenFirings;
	protected boolean reportPerRule;
	protected boolean reportPerFraudType;
	protected boolean reportTotalCounts;
	protected boolean pipeResultsToSummary;
	protected String sample;
	protected boolean cacheUserVars;
	protected boolean sortInSas;
	protected boolean reportRedistributableAlerts;
	protected String requestedKeyTypes;
		
	/**
	 * Only set and read through its accessor pair in this class.
	 */
	protected boolean excludeTestingRules;
	protected Date endDate;
	protected Date startDate;
	protected String accountPrefix;
	protected String whereClause;
	/**
	 * Value passed to build and reported as the OBSCOUNT parameter. It is separate from
	 * getObsCount, which asks sasServer instead.
	 */
	private String obsCount;
	protected boolean debug;
	/**
	 * Set by build when the trimmed run name ends with VALEST (case-sensitive).
	 */
	protected boolean validateEstimation;
	/**
	 * Starts true and is cleared by build when the upper-cased run name contains NO_UV_OPT, so any
	 * mix of case in the name turns it off.
	 */
	protected boolean canUseTxnHistoryForEstimation = true;
	
	/**
	 * -1 is a sentinel meaning the alternate count is unused. Once incrementAlternateErrorCount
	 * runs, getErrorCount reports this value instead of asking sasServer.
	 */
	protected int alternateErrorCount = -1;
	/**
	 * Stays null until addToAlternateLog is first called. While non-null, getDecoratedLog returns
	 * its lines in preference to the SAS server log.
	 */
	protected List alternateLog = null;
	protected Set allUsedVariableNames = null;
	
	/**
	 * Created by cancel or injected through setSasServer. The count and log accessors fall back to
	 * zero or empty when it is null.
	 */
	protected RuleTestRaptorImpl sasServer;
	/**
	 * Cache of defined-field lists keyed by prefix, filled lazily by getDefinedFieldAttribute so
	 * each prefix is fetched from rulesService once per builder.
	 */
	protected Map definedFieldsByPrefix = new HashMap();
	/**
	 * Decoded text of the generated code, set near the end of build. It is null until then and is
	 * what getNakedGeneratedCode returns.
	 */
	protected String generatedCode = null;
	protected TemplateHandler handler;
	/**
	 * Filled by setResultsPath from the test_area_path property and reported as the RESULTSDIR
	 * parameter, with a single space when still null.
	 */
	protected String resultsDirectoryIomSas = null;
	/**
	 * Taken from the line.separator system property at the start of build. getJobHeaderCode,
	 * getExecutorCode, cancel and the debug logging all join with it, so they expect build to have
	 * run on the instance.
	 */
	protected String lineEnd = null;
	protected List userVariables;
	/**
	 * Overridable accessor for the array below. build, getVarsToReadFromInput and
	 * getAdditionalVarsToPass read the constant directly, so overriding this method does not
	 * change what they use.
	 */
	protected String[] getVitalFieldsToPass() {
    	return VITAL_FIELDS_TO_PASS;
    }
	/**
    * List of vital fields in the ROB message to pass to the API.
    */
   private static final String[] VITAL_FIELDS_TO_PASS = {
      "multi_org_node",
      "rob_dnd_date",
      "rob_dnd_time",
      "rrf_exit_rules_slot_id","rrf_ignore_recommendation","rrf_rule_data","rrf_rule_id","rrf_rule_version",
      "rrr_action_code","rrr_action_info","rrr_action_until_date","rrr_action_until_time",
      "rrr_dnd_date","rrr_dnd_time","rrr_prelim_dec_code","rrr_prelim_dec_info","rrr_prelim_dec_until_date", "cqv_variable_data_length",
      "cqv_variable_data", "rrr_prelim_dec_until_time",
      "rrr_script_1","rrr_script_2","rrr_script_3","rrr_script_4",
   };

   /**
    * Fixed leading entries of the archive list; getVitalFieldsToArchive copies them ahead of the
    * per-alert-type names.
    */
   protected static final String[] NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE = {
	   	    "rrf_exit_queue_rules_slot_id",
   			};

   /**
    * Lazily built cache for getVitalFieldsToArchive; it stays null until the first call.
    */
   private String[] vitalFieldsToArchive;
   /**
    * Builds the archive list once per builder and reuses it afterwards, so alert types added later
    * are not seen by this instance. For each alert type it adds six names of the form
    * rpt_alert_<short name, lower case>_<suffix>, with the suffixes reason, qid, qname, qpriority,
    * rule_id and rule_version. With two alert types the array holds 1 + 12 = 13 names, the fixed
    * entry first, then the alert fields in the iteration order of the returned map.
    */
   protected String[] getVitalFieldsToArchive() throws ServiceException {
	   if(vitalFieldsToArchive==null) {
		   Map<String,AlertType> alertTypes = ruleRepositoryService.getAllAlertTypeInfo(); 
		    List<String> vitalAlertTypeFields = new ArrayList<String>();
		    for(Iterator<AlertType> it = alertTypes.values().iterator();it.hasNext();) {
		    	AlertType alertType = it.next();
		    	vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_reason");
		    	vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_qid");
		    	vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_qname");
		    	vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_qpriority");
		    	vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_rule_id");
		    	vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_rule_version");
		    }
		    // Sized to hold the fixed entries followed by all generated alert-type names.
		    vitalFieldsToArchive = new String[NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE.length + vitalAlertTypeFields.size()];
		    System.arraycopy(NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE, 0, vitalFieldsToArchive, 0, NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE.length);
		    // The alert-type names go immediately after the fixed entries, starting at index
		    // NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE.length.
		    System.arraycopy(vitalAlertTypeFields.toArray(), 0, vitalFieldsToArchive, NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE.length, vitalAlertTypeFields.size());
		    if(log.isDebugEnabled()) {
		    	log.info("vitalFieldsToArchive=" + StringUtils.toString(vitalFieldsToArchive));
		    }
	   }
	   return vitalFieldsToArchive;
   }
    /**
     * File name chosen by putGeneratedCodeToFile. It is the same under the webapp path and the SAS
     * path.
     */
    protected String deploymentFileName;
	/**
	 * The abort-check plus %include text built by putGeneratedCodeToFile and returned by
	 * getGeneratedCode.
	 */
	protected String deploymentSasStatement;
	protected String fileToDelete;
	protected String fileToCopy;
	protected RulesConstants.TransactionSource transactionSource;
	public RuleTestBuilder()
		throws ServiceException {
			super();
	}

	/**
	 * Copies every argument into fields and groups the deployable rules, then loads variable maps
	 * and message metadata. It then resolves the results path, parses the template to generate
	 * code into a buffer, and writes that code to disk. Returns whatever getJobTrackingEntry
	 * produced, which is null in this class. rulesOfInterest must be non-empty and name non-null,
	 * because both are dereferenced before any check.
	 */
	public Object build(String name,
						List rulesOfInterest,
						int noRecontactDays,
						boolean dampenFirings,
		            	boolean reportPerRule,
		            	boolean reportPerFraudType,
		            	boolean reportTotalCounts,
						boolean pipeResultsToSummary,
						String sample,
						boolean cacheUserVars,
						boolean sortInSas,
						boolean reportRedistributableAlerts,
						String requestedKeyTypes,
						Date startDate,
						Date endDate,
						String accountPrefix,
						String whereClause,
						String obsCount,
						String createUser,
						boolean debug,
						Long businessUnitId)
		throws ServiceException {

		// Stored first because initDeployableRules and putGeneratedCodeToFile both key off element
		// 0 of this list.
		this.rulesOfInterest = rulesOfInterest;
		this.noRecontactDays = noRecontactDays;
		this.dampenFirings = dampenFirings;
		this.reportPerRule = reportPerRule;
	    this.reportPerFraudType = reportPerFraudType;
	    this.reportTotalCounts = reportTotalCounts;
		this.pipeResultsToSummary = pipeResultsToSummary;
		this.sample = sample;
		this.cacheUserVars = cacheUserVars;
		this.sortInSas = sortInSas;
		this.reportRedistributableAlerts = reportRedistributableAlerts;
		this.requestedKeyTypes = requestedKeyTypes;
		this.endDate = endDate;
		this.startDate = startDate;
		this.accountPrefix = accountPrefix;
		this.whereClause = whereClause;
		this.obsCount = obsCount;
		this.createUser = createUser;
		this.debug = debug;
		// Example: a name of "Q1 run VALEST " trims to end with VALEST, which turns estimation
		// validation on; "VALEST Q1" does not.
		this.validateEstimation = name.trim().endsWith("VALEST");
		if(name.toUpperCase().contains("NO_UV_OPT"))
			this.canUseTxnHistoryForEstimation = false;

		setCreateTimestamp(new Date());

		// Set before any code is generated, because the header code and executor code fetched
		// during generation join their lines with it.
		lineEnd = System.getProperty("line.separator");
		OutputStreamWriter out = null;
		ByteArrayOutputStream stringStream = null;
		InputStream inputStream = null;
		Object jobTrackingEntry = null;
		try {
			// Rules are grouped first, because the later steps in this method read deployableRules
			// and the deployable variable maps.
			initDeployableRules(rulesOfInterest, businessUnitId);
			initDeployableVariableMaps(includeAllVariablesEverDeployed(), 
			                           rulesService.getUsableTenantNode().getId());

			// A Set, so a field contributed by several sources (readable variables, passed
			// variables, archived variables and the vital fields) reaches initMessageMetadata only
			// once.
			Set dictionary = getPossibleVarsToRead();
			dictionary.addAll(getAdditionalVarsToPass());
			dictionary.addAll(getAdditionalVarsToArchive());
			dictionary.addAll(Arrays.asList(VITAL_FIELDS_TO_PASS));
			initMessageMetadata(new ArrayList(dictionary));
	        // getResourceAsStream yields null rather than throwing when the template is absent,
	        // hence the explicit check that follows.
	        inputStream = getClass().getClassLoader().getResourceAsStream("com/ralnoro/finserv/creditfraud/rules/service/templates/" + TEMPLATE_FILE_NAME);
	        if (inputStream == null) throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.unableToFindTemplate.fmt.txt", new String[] {"com/ralnoro/finserv/creditfraud/rules/service/templates/" + TEMPLATE_FILE_NAME}));
	        // Loaded before parsing so the segment-related parameters can be answered from it.
	        deployableUserSegments = getDeployableUserSegments(includeAllVariablesEverDeployed());

	        // Obtained before any code is generated, so a subclass that records a job or checks
	        // authorization fails the build before files are written.
	        jobTrackingEntry = getJobTrackingEntry(name, noRecontactDays, dampenFirings, reportPerRule, reportPerFraudType,
	        		reportTotalCounts, pipeResultsToSummary, sample, cacheUserVars, sortInSas, reportRedistributableAlerts,
	        		startDate, endDate, createUser, businessUnitId);

	        // Throws when test_area_path is blank, which stops the build before the template is
	        // parsed.
	        setResultsPath();

			stringStream = new ByteArrayOutputStream();
			// One writer is shared by the handler and the code generator, so their output
			// interleaves in the single buffer in the order they write it.
			out = new OutputStreamWriter(stringStream,ENCODING);

			CodeGenerator codeGenerator = new CodeGenerator();
			codeGenerator.setQueueService(queueService);
			codeGenerator.setRulesService(rulesService);
			codeGenerator.setMultiOrgService(_multiOrgService);
			codeGenerator.setDataMaskingService(dataMaskingService);
			codeGenerator.setTenantMultiOrgNodeKey(rulesService.getUsableTenantNode().getKey().trim());
			codeGenerator.setDAO(getDAO());
			codeGenerator.setBuilder(this);
			
			handler = new TemplateHandler();
			handler.setCodeGenerator(codeGenerator);
			handler.setBuilder(this);
			RuleType[] ruleTypes = (RuleTypeImpl[]) rulesService.getRuleTypes().toArray(new RuleTypeImpl[]{});
			handler.setRuleTypes(ruleTypes);
			handler.setOutputStream(out);
			codeGenerator.setOutputStream(out);

			// The parse is the generation step itself: the handler receives the template's SAX
			// events and writes code into out as it goes.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(inputStream, handler);
			// Closing flushes the writer's buffered characters into stringStream. Without it the
			// decoded string below could miss its tail.
			out.close();out=null;
			generatedCode = stringStream.toString(ENCODING);
			// The file has to exist before the include hook runs; subclasses may override
			// createSasIncludeStmt to act on it.
			putGeneratedCodeToFile();
			createSasIncludeStmt();
			
		} catch(ServiceException se) {
			throw se;
		} catch (ParserConfigurationException e) {
			throw new ServiceException(e.getMessage());
		} catch (SAXException e) {
			throw new ServiceException(e.getMessage());
		} catch (FileNotFoundException e) {
			throw new ServiceException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException(e.getMessage());
		} catch (java.io.IOException e) {
			throw new ServiceException(e.getMessage());
		}
		// At debug level the whole generated program is logged, through info.
		if (log.isDebugEnabled())
			log.info(generatedCode);

		return jobTrackingEntry;
	}

    /**
     * Hook run after the deployment file is written; empty here.
     */
    protected void createSasIncludeStmt() {
        // nothing to do here, but sub-classes may do something
    }

	/**
	 * Works with two views of one results area. The webapp path (test_area_path_webapp) is where
	 * this JVM checks for and writes the file. The SAS path (test_area_path) is what the SAS
	 * session sees and is used in the include statement. Each view gets its own per-user
	 * subdirectory, named by getSafeDirectoryName of the creating user.
	 */
	protected void putGeneratedCodeToFile() throws ServiceException {
		String webResultsDirRoot = rulesService.getResultDirectory("test_area_path_webapp", "Missing value for property test_area_path_webapp");
		// The separator is inferred from the configured root: a root containing a backslash is
		// treated as a Windows path.
		String webSep = webResultsDirRoot.contains("\\") ? "\\":"/";
		String webResultsDir = webResultsDirRoot + webSep + rulesService.getSafeDirectoryName(getCreateUser());
		String sasResultsDirRoot = rulesService.getResultDirectory("test_area_path", "Missing value for property test_area_path");
		String sasSep = "/";
		String sasLineEnd = "\n";
		// A backslash in the SAS root means a Windows SAS host, so both the path separator and the
		// statement line end switch to Windows forms.
		if(sasResultsDirRoot.contains("\\")) {
			sasSep = "\\";
			sasLineEnd = WIN_LINE_END_CHARS;
		}
		String sasResultsDir = sasResultsDirRoot + sasSep + rulesService.getSafeDirectoryName(getCreateUser());
		File f = null;
		// Existence is tested on the webapp path, but directories are created through SAS using
		// SAS paths. The root is created only when the webapp root is also missing.
		f = new File(webResultsDir);
		if(!f.exists()) {
			f = new File(webResultsDirRoot);
			if(!f.exists()) {
				log.info("Creating results root directory: " + sasResultsDirRoot);
				rulesService.createDirectoryViaSAS(sasResultsDirRoot, true);
			}
			log.info("Creating results directory: " + sasResultsDir);
			rulesService.createDirectoryViaSAS(sasResultsDir, true);
		}
		// Only the first rule of interest names the file. Re-running a test of the same base rule
		// and version reuses the name, and the existing file is deleted before writing.
		RuleItemImpl ruleItem = (RuleItemImpl)rulesOfInterest.get(0);
		// Produces a name of the form deployment_<base rule id>_<version>.sas, padded by
		// RuleTestRaptorImpl's fixed-width formatters.
		deploymentFileName = "deployment_" + RuleTestRaptorImpl.ZEROS_FORMATTER_8.format(ruleItem.getBaseRuleId()) + "_" + RuleTestRaptorImpl.ZEROS_FORMATTER_7.format(ruleItem.getVersion()) + ".sas";
		String fullName = webResultsDir + webSep + deploymentFileName;
        try {
            if(log.isDebugEnabled())
            	log.info("fileToWrite: " + fullName);

            // The file is written with a null encoding, which commons-io treats as the platform
            // default rather than the UTF8 used for the in-memory buffer.
            f = new File(fullName);
            if(f.exists())
            	f.delete();
			// a SAS server with unix paths gets unix line ends
			if(sasSep.equals("/"))
				FileUtils.writeStringToFile(f, generatedCode.replaceAll(WIN_LINE_END_EXPR,"\n"), null);
			else
				FileUtils.writeStringToFile(f, generatedCode, null);
        } catch (Exception e) {
            // Any failure while deleting or writing is logged with its stack trace and surfaced as
            // a createFileFailed ServiceException that carries the full webapp path.
            String msg = "Unable to create file " + fullName;
            log.warn(msg, e);
            throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.createFileFailed.fmt.txt", new String[] {fullName}), e);
        }
        // The include path uses the SAS-side directory and separator, not the webapp path used for
        // writing.
        String fileToInclude = sasResultsDir + sasSep + deploymentFileName;
		deploymentSasStatement = "%UTL_Abort_If_Not_Found(" + fileToInclude + ");" + sasLineEnd + "%include \"" +fileToInclude + "\" / source2;"+ sasLineEnd;
		if(log.isDebugEnabled())
		    log.info("fileToInclude: " + fileToInclude);        
	}

	/**
	 * Determine which field names to use for fields in the transaction data.
	 *
	 * @return true to use business names
	 */
	protected boolean useBusinessNames() {
		return true;
	}
	
	/**
	 * False here, so segment, user-variable and related lookups are limited to the variables
	 * deployable for this run.
	 */
	protected boolean includeAllVariablesEverDeployed() {
		return false;
	}

	/**
	 * Hook returning null in this class; build returns its result unchanged.
	 */
	protected Object getJobTrackingEntry(String estimateName,
                                         int noRecontactDays,
										 boolean dampenFirings,
                                         boolean reportPerRule,
                                         boolean reportPerFraudType,
                                         boolean reportTotalCounts,
										 boolean pipeResultsToSummary,
										 String sample,
										 boolean cacheUserVars,
										 boolean sortInSas,
										 boolean reportRedistributableAlerts,
										 Date start,
										 Date end,
                                         String createUser,
                                         Long businessUnitId) throws AuthorizationException {
		return null;
	}

	/**
	 * A null, empty or whitespace-only test_area_path raises the localized missingTestAreaProperty
	 * error.
	 */
	protected void setResultsPath() throws ServiceException {
		String property = rulesService.getProperty("test_area_path");
		if (StringUtil.isEmptyIgnoreSpace(property))
			throw new ServiceException(ResourceFactory.getString(RF_CLASS,
					"missingTestAreaProperty"));
		resultsDirectoryIomSas = property;
	}

	protected String getPurpose()
	{
		return "Generated code for rule testing";
	}
	public String getFileToCopy() {
		return fileToCopy;
	}
	public String getFileToDelete() {
		return fileToDelete;
	}
	public String getEstimateTableName() {
		return "";
	}
	
	@Override
	public String getJobHeaderCode() throws ServiceException {
		StringBuffer sb = new StringBuffer();
		sb.append("   %RUL_HEADER(&rul_user_id").append(lineEnd);
		sb.append("              ,&rul_interesting_rule_id_list").append(lineEnd);
		sb.append("              ,&rul_interesting_rule_ver_list);");
		return sb.toString();
	}
	@Override
	public String getJobTrailerCode() throws ServiceException {
		return "   %RUL_TRAILER();";
	}
	/**
	 * Fixed at -1 here and reported as the ESTIMATEID parameter.
	 */
	protected Integer getEstimateId() {
		return new Integer(-1);
	}

	/**
	 * Replaces rulesOfInterest with this single rule and creates a fresh RuleTestRaptorImpl for
	 * the user, replacing any earlier sasServer. The rule's base id and version identify the
	 * process to cancel. A nonzero error count is logged with the server's log lines and thrown as
	 * cancelRuleTestFailed. Warnings are only logged at debug level.
	 */
	public void cancel(RuleItemImpl ruleToCancel, String userName) throws ServiceException {
		rulesOfInterest = Arrays.asList(new RuleItemImpl[]{ruleToCancel});
		sasServer = new RuleTestRaptorImpl (userName);
		sasServer.setBaseRuleId(ruleToCancel.getBaseRuleId().toString());
		sasServer.setVersion(Integer.toString(ruleToCancel.getVersion()));
		sasServer.cancelProcess();
		// Compares by value through equals, so any nonzero error count counts as failure.
		if(!sasServer.getErrorCount().equals(new Integer(0))) {
			String msg = "Cancellation of rule test failed." + lineEnd + sasServer.getErrorMessages();
			log.warn(msg+ lineEnd + StringUtils.toString(sasServer.getLogLines(),lineEnd));
			throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.cancelRuleTestFailed.fmt.txt", new String[] {lineEnd,sasServer.getErrorMessages()}));
		}
		if(!sasServer.getWarningCount().equals(new Integer(0)))
		{
			if(log.isDebugEnabled())
				log.debug("Cancellation of rule test got warnings." + lineEnd + sasServer.getDecoratedLog());
		}
	}
	
	public void addToAlternateLog(String lines) {
		if(alternateLog==null) {
			alternateLog = new ArrayList();
		}
		alternateLog.add(lines);
	}	
	/**
	 * The first call lifts the -1 sentinel to 0 before adding. Example: calls with 2 and then 3
	 * give 5, and a single call with 0 already switches getErrorCount to report 0 from this
	 * counter.
	 */
	public void incrementAlternateErrorCount(int amountToIncrement) {
		if(alternateErrorCount<0)
			alternateErrorCount = 0;
		alternateErrorCount += amountToIncrement;
	}
		
	
	
	/**
	 * Order of preference: the alternate log joined by lineEnd, then the SAS server's log, then an
	 * empty string.
	 */
	public String getDecoratedLog() throws ServiceException {
		if(alternateLog!=null)
			return StringUtils.toString(alternateLog, lineEnd);
		else if(sasServer!=null)
			return sasServer.getDecoratedLog();
		else
			return "";
	}
	/**
	 * The alternate counter wins once it has been touched, even at 0. Otherwise the server's count
	 * is used, or 0 when no server is set.
	 */
	public Integer getErrorCount() throws ServiceException {
		if(alternateErrorCount>-1)
			return new Integer(alternateErrorCount);
		else if(sasServer!=null)
			return sasServer.getErrorCount();
		else
			return new Integer(0);
	}
	public Integer getWarningCount() throws ServiceException {
		if(sasServer!=null)
			return sasServer.getWarningCount();
		else
			return new Integer(0);
	}
	public String getObsCount() throws ServiceException {
		if(sasServer!=null)
			return sasServer.getObsCount();
		else
			return "";
	}
	public Integer getResultsCount() throws ServiceException {
		if(sasServer!=null)
			return sasServer.getResultsCount();
		else
			return new Integer(0);
	}
	/**
	 * Returns the short include statement, not the generated program; getNakedGeneratedCode
	 * returns the program itself.
	 */
	public String getGeneratedCode() throws ServiceException {
		return deploymentSasStatement;
	}
	public String getNakedGeneratedCode() throws ServiceException {
		return generatedCode;
	}

	/**
	 * Integer.MAX_VALUE serves as the build id for tests; getBuildNumber and the
	 * BUILDNUMBERFORTESTS parameter report the same value.
	 */
	public Integer getID()
	{
		return new Integer(Integer.MAX_VALUE);
	}
	/**
	 * Base rule ids in the order of rulesOfInterest; duplicates are kept.
	 */
	public List getInterestingRuleIdList()
	{
		Iterator iter = rulesOfInterest.iterator();
		ArrayList ruleIdList = new ArrayList();
		while(iter.hasNext())
		{
			RuleItemImpl ruleItem = (RuleItemImpl)iter.next();
			ruleIdList.add(ruleItem.getBaseRuleId());
		}
		return ruleIdList;
	}
	/**
	 * The local Set shadows the field of the same name. It flattens every per-type list into one
	 * collection without duplicates before asking for the transaction tables.
	 */
	public List<String> getTransactionTableNames() throws ServiceException {
		if (log.isDebugEnabled())
			log.debug("Entering getTransactionTableNames: " + deployableRules.keySet());
		Set<RuleItem> deployableRules = new HashSet<RuleItem>();
		for(Iterator<List<RuleItemImpl>> listIter = this.deployableRules.keySet().iterator(); listIter.hasNext();) {
			List<RuleItemImpl> ruleList = (List) this.deployableRules.get(listIter.next());
			deployableRules.addAll(ruleList); 
		}
		
		List<String> tableNames = rulesService.getTransactionTableNamesForRules(deployableRules);
		if (log.isDebugEnabled()) {
			log.info("Exiting getTransactionTableNames: " + tableNames + "\n" + deployableRules);
		}
		return tableNames;
	}

	/**
	 * Gathers the multi-org keys of all deployable rules, adds the usable tenant nodes for those
	 * keys, then keeps only keys under the run's root tenant key. Any key that has a shorter key
	 * in the list as its prefix is dropped. Example with root A and keys ABC, X, A, AB: X is
	 * dropped for not starting with A, and ABC and AB are dropped because A is their prefix,
	 * leaving [A].
	 */
	public List<String> getMultiOrgNodeKeysToReadForRules() throws ServiceException {
		if(log.isDebugEnabled())
			log.debug("Entering getMultiOrgNodeKeysToReadForRules: " + deployableRules.keySet());
		Set<String> combinedMorgKeySet = new HashSet();
		for(Iterator typesIter = deployableRules.keySet().iterator();typesIter.hasNext();) {
			List rules = (List)deployableRules.get(typesIter.next());
			for(Iterator ruleIter = rules.iterator();ruleIter.hasNext();) {
				String ruleMorgKey = ((RuleItemImpl)ruleIter.next()).getMultiOrgNode().getKey();
				if(log.isDebugEnabled())
					log.info("ruleMorgKey=" + ruleMorgKey + " morgKeySet=" + combinedMorgKeySet);
				// Blank keys are skipped; stored keys are trimmed.
				if(!StringUtil.isEmptyIgnoreSpace(ruleMorgKey) && !combinedMorgKeySet.contains(ruleMorgKey)) {
					combinedMorgKeySet.add(ruleMorgKey.trim());
				}
			}
		}

		// load several nodes at a time
		List<MultiOrgNode> tenantNodes = rulesService.getUsableTenantNodes(combinedMorgKeySet);
		// Tenant node keys join the same set, so they go through the same root and prefix
		// filtering below.
		for(MultiOrgNode tenantNode : tenantNodes) {
			combinedMorgKeySet.add(tenantNode.getKey());
		}
		// Trimmed so that padding on the stored key does not break the startsWith tests.
		String rootMorgKeyForThisRun = rulesService.getUsableTenantNode().getKey().trim();

		//eliminate duplicates by checking for child keys that repeat the parents
		List<String> combinedMorgKeys = new ArrayList(combinedMorgKeySet);
		// Elements are removed in place, and the index is stepped back after each removal so the
		// element that shifts into that slot is still examined.
		for(int ii=0; ii<combinedMorgKeys.size(); ii++) {
			String morgKey1 = combinedMorgKeys.get(ii);
			// don't include multiorg nodes that don't descend from the root tenant.
			if(!morgKey1.startsWith(rootMorgKeyForThisRun)) {
				combinedMorgKeys.remove(ii--);
				continue;
			}
			for(int jj=ii+1; jj<combinedMorgKeys.size(); jj++) {
				String morgKey2 = combinedMorgKeys.get(jj);
				// don't include multiorg nodes that don't descend from the root tenant.
				if(!morgKey2.startsWith(rootMorgKeyForThisRun)) {
					combinedMorgKeys.remove(jj--);
					continue;
				}
				// Keys of equal length are both kept. Only a strictly shorter prefix removes a
				// key, and the prefix test is plain string comparison.
				if(morgKey1.length() > morgKey2.length()) {
					if(morgKey1.startsWith(morgKey2)) {
						combinedMorgKeys.remove(ii--);
						break;
					}
				}
				else if(morgKey1.length() < morgKey2.length()) {
					if(morgKey2.startsWith(morgKey1)) {
						combinedMorgKeys.remove(jj--);
						continue;
					}
				}
			}
		}

		return combinedMorgKeys;
	}

	/**
	 * Collects only version numbers, not rule ids. The string user selects variable rule types,
	 * auth selects authorization types and queue selects queue types, case-insensitively. Any
	 * other string returns an empty list. The list follows the iteration order of deployableRules,
	 * which is hash order when initDeployableRules created the map.
	 */
	public List getRuleVersionList(String ruleTypeStr)
		throws ServiceException {
		if (log.isDebugEnabled()) {
			log.debug("Entering getRuleVersionList: " + ruleTypeStr + " " + deployableRules.keySet());
		}
		ArrayList versionList = new ArrayList();
		for(Iterator typesIter = deployableRules.keySet().iterator();typesIter.hasNext();) {
			List ruleList = (List)deployableRules.get(typesIter.next());
			for(Iterator ruleIter = ruleList.iterator();ruleIter.hasNext();) {
				RuleItemImpl rule = (RuleItemImpl) ruleIter.next();
				RuleType ruleType = rule.getRuleType();
				if (
					(ruleTypeStr.equalsIgnoreCase("user") && ruleType.isVariableType())
					|| (ruleTypeStr.equalsIgnoreCase("auth") && ruleType.isAuthType())
					|| (ruleTypeStr.equalsIgnoreCase("queue") && ruleType.isQueueType())
				) {
					versionList.add(new Integer(rule.getVersion()));
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting getRuleVersionList: " + versionList);
		}
		return versionList;
	}

	protected String getResultsRootName()
	{
		return "";
	}

	/**
	 * Answers a named parameter, matched case-insensitively. Most branches add one element, while
	 * a few replace valueList with a list computed elsewhere. An unknown name raises
	 * unrecognizedParmType.
	 */
	@Override
	public List getParmValues(String parmType)
		throws ServiceException {
		List valueList = new ArrayList();
		if (parmType.equalsIgnoreCase("PURPOSE")) {
			valueList.add(getPurpose());
		} else if (parmType.equalsIgnoreCase("STARTDATE")) {
			// Dates are rendered in GMT as MM/dd/yyyy HH:mm:ss. For example the epoch instant
			// gives 01/01/1970 00:00:00, and a null date gives a single space.
			Date date = startDate;
			SimpleDateFormat gmtFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			valueList.add(date == null ? " " : gmtFormat.format(date));
		} else if (parmType.equalsIgnoreCase("ENDDATE")) {
			Date date = endDate;
			SimpleDateFormat gmtFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			valueList.add(date == null ? " " : gmtFormat.format(date));
		} else if (parmType.equalsIgnoreCase("ESTIMATION_NO_RECONTACT_DAYS")) {
			// Added as an Integer, unlike the boolean options, which are the strings 1 and 0.
			valueList.add(Integer.valueOf(noRecontactDays));
		} else if (parmType.equalsIgnoreCase("ESTIMATION_DAMPEN_FIRINGS")) {
			valueList.add(dampenFirings ? "1" : "0");
		} else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_PER_RULE")) {
				valueList.add(reportPerRule ? "1" : "0");
		} else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_PER_FRAUD_TYPE")) {
				valueList.add(reportPerFraudType ? "1" : "0");
		} else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_TOTAL_COUNTS")) {
				valueList.add(reportTotalCounts ? "1" : "0");
		} else if (parmType.equalsIgnoreCase("ESTIMATION_PIPE_RESULTS_TO_SUMMARY")) {
			valueList.add(pipeResultsToSummary ? "1" : "0");
		} else if (parmType.equalsIgnoreCase("ESTIMATION_SAMPLE")) {
			valueList.add(sample);
		} else if (parmType.equalsIgnoreCase("ESTIMATION_MEH_IN_MEMORY")) {
			// The flag picks between the two literal values SASHASH and SASDSET rather than 1 or
			// 0.
			valueList.add(cacheUserVars ? "SASHASH" : "SASDSET");
		} else if (parmType.equalsIgnoreCase("ESTIMATION_SORT_IN_SAS")) {
			valueList.add(sortInSas ? "1" : "0");
		} else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_REDISTRIBUTABLE_ALERTS")) {
			valueList.add(reportRedistributableAlerts ? "1" : "0");
		} else if (parmType.equalsIgnoreCase("ESTIMATION_REQUESTED_PER_KEY_TYPES")) {
			valueList.add(requestedKeyTypes);
		} else if (parmType.equalsIgnoreCase("ACCOUNTPREFIX")) {
			// A null prefix or where clause is sent as a single space, never as an empty or null
			// element.
			valueList.add(accountPrefix == null ? " " : accountPrefix);
		} else if (parmType.equalsIgnoreCase("WHERECLAUSE")) {
			valueList.add(whereClause == null ? " " : whereClause);
		} else if(parmType.equalsIgnoreCase("RESULTSDIR")) {
			valueList.add(resultsDirectoryIomSas == null ? " ": resultsDirectoryIomSas);
		} else if(parmType.equalsIgnoreCase("RESULTSROOT")) {
			valueList.add(getResultsRootName());
		} else if (parmType.equalsIgnoreCase("INTERESTINGRULES")) {
			// The list here holds base rule id objects; INTERESTINGRULEIDS below gives the same
			// ids as strings.
			valueList = getInterestingRuleIdList();
		} else if (parmType.equalsIgnoreCase("USERSEGMENTLENSMAPPING")) {
			valueList = getUserSegmentInfoMapping(SegmentAttribute.LENGTH, useBusinessNames(), includeAllVariablesEverDeployed());
		} else if (parmType.equalsIgnoreCase("USERSEGMENTKEYSMAPPING")) {
			valueList = getUserSegmentInfoMapping(SegmentAttribute.KEY_NAME, useBusinessNames(), includeAllVariablesEverDeployed());
		} else if (parmType.equalsIgnoreCase("USERSEGMENTKEYFMTSMAPPING")) {
			valueList = getUserSegmentInfoMapping(SegmentAttribute.KEY_FORMAT, useBusinessNames(), includeAllVariablesEverDeployed());
		} else if (parmType.equalsIgnoreCase("USERSEGMENTVARSMAPPING")) {
			valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.NAME, useBusinessNames(), includeAllVariablesEverDeployed()));
		} else if (parmType.equalsIgnoreCase("USERSEGMENTVARFMTSMAPPING")) {
			valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.FORMAT, useBusinessNames(), includeAllVariablesEverDeployed()));
		} else if (parmType.equalsIgnoreCase("DISPLAYFORMATS")) {
			valueList.addAll(SystemVariable.getDisplayFormats().values());
		} else if (parmType.equalsIgnoreCase("RRF_Rule_Data_Byte_Count")) {
			valueList.add(Integer.valueOf(375));
		} else if (parmType.equalsIgnoreCase("UserVariableSegmentCount")) {
			valueList.add(rulesService.getMaxUserSegmentCounts().getWorkingMaxUserSegments());
		} else if (parmType.equalsIgnoreCase("UserVariableSegmentZ2s")) {
			valueList.add(rulesService.getUserSegmentZ2s(getTenantRootMultiOrgNode()));
		} else if (parmType.equalsIgnoreCase("ROBS")) {
			valueList.addAll(getDeployableSystemVariableAttributes("rob", VariableAttribute.NAME));
		} else if (parmType.equalsIgnoreCase("USERVERSIONS")) {
			valueList = getRuleVersionList("user");
		} else if (parmType.equalsIgnoreCase("AUTHVERSIONS")) {
			valueList = getRuleVersionList("auth");
		} else if (parmType.equalsIgnoreCase("QUEUEVERSIONS")) {
			valueList = getRuleVersionList("queue");
		} else if (parmType.equalsIgnoreCase("TRANSACTIONTABLENAMES")) {
				valueList = getTransactionTableNames();
		} else if (parmType.equalsIgnoreCase("MULTIORGNODEKEYS")) {
			valueList = getMultiOrgNodeKeysToReadForRules();
		} else if (parmType.equalsIgnoreCase("WEBAPPVERSION")) {
			valueList.add("4.3.20151030");
		} else if (parmType.equalsIgnoreCase("OBSCOUNT")) {
			valueList.add(obsCount);
		} else if (parmType.equalsIgnoreCase("OSELOOKUPLISTS")) {
			valueList.add(rulesService.getLookupListDefinitionDataLines(
					"ose", false, true, authorizationManager.getWorkingBusinessUnitItem(),
					deployableRules));
		} else if(parmType.equalsIgnoreCase("BUILDNUMBERFORTESTS")) {
			valueList.add(new Integer(Integer.MAX_VALUE));
		} else if(parmType.equalsIgnoreCase("USEBUSINESSNAMES")) {
			valueList.add(useBusinessNames() ? "1" : "0");
		} else if(parmType.equalsIgnoreCase("INTERESTINGRULEIDS")) {
			for(Iterator it=rulesOfInterest.iterator(); it.hasNext();)
				valueList.add(((RuleItemImpl)it.next()).getBaseRuleId().toString()); 
		} else if(parmType.equalsIgnoreCase("INTERESTINGVERSIONS")) {
			for(Iterator it=rulesOfInterest.iterator(); it.hasNext();)
				valueList.add(Integer.toString(((RuleItemImpl)it.next()).getVersion())); 
		} else if(parmType.equalsIgnoreCase("PERISHABLEVARIABLEARRAYDECLARATIONS")) {
			valueList.add(rulesService.getPerishableVariableArrayDeclarations(
					getDeployableUserVariables(includeAllVariablesEverDeployed()), 
			        useBusinessNames(), getBuildNumber(), rulesService.getTenantMultiOrgNodeKey()));
		} else if(parmType.equalsIgnoreCase("TRANTYPEMAPPING")) {
			// Dereferences handler, which exists only after build has created it.
			valueList.add(rulesService.getTrantypeDemogMapping(this, handler.getQueueType()));
		} else if(parmType.equalsIgnoreCase("USERVARIABLENAMESMAPPING")) {
			valueList.add(getUserVariableNamesMapping(includeAllVariablesEverDeployed()));
		} else if(parmType.equalsIgnoreCase("ESTIMATEID")) {
			valueList.add(getEstimateId());
		} else if(parmType.equalsIgnoreCase("ESTIMATETABLE")) {
			valueList.add(getEstimateTableName());
		} else if (parmType.equalsIgnoreCase("DEBUGFLAG")) {
			valueList.add(debug ? "1" : "0");
		} else if(parmType.equalsIgnoreCase("USESIMULATEDMEHIND")) {
			valueList.add(useSimulatedMEH() ? "1" : "0");
		} else if(parmType.equalsIgnoreCase("UVVariablesOfInterest")) {
			valueList.add(userVarsOfInterest);
		} else if(parmType.equalsIgnoreCase("useTransactionFiredBits")) {
			valueList.add(useTransactionSampleForRuleFiredBits() ? "1" : "0");
		} else if(parmType.equalsIgnoreCase("DateRangeTable")) {
			valueList.add(rulesService.getProperty("tdr_date_range_table"));			
		} else if(parmType.equalsIgnoreCase("buildNumsOfInterest")) {
			// With no builds of interest nothing is added. Otherwise the parentheses are separate
			// elements around the ids; two builds with ids 4 and 7 give (, 4, 7, ).
			if (!buildNumsOfInterest.isEmpty()) {
				valueList.add(new String( "(" ));
				for (Build build : buildNumsOfInterest) {
					valueList.add(build.getId());
				}
				valueList.add(new String( ")" ));
			}
		} else {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.unrecognizedParmType.fmt.txt", new String[] {parmType}));
		}
		return valueList;
	}
	
	/**
	 * Delegates with the second argument fixed to true.
	 */
	public List getMessageApiDictionary(String dictionaryType)
			throws ServiceException {
		return getMessageApiDictionary(dictionaryType, true);
	}
	
	/**
	 * Field lists are fetched once per prefix and cached. Names are lower-cased, and names ending
	 * in seg_id_version are skipped. NAME adds the field name, FORMAT adds the SAS display format
	 * derived from the variable type, length and masking type, and any other attribute adds
	 * nothing.
	 */
	private List getDefinedFieldAttribute(String prefix, VariableAttribute variableAttribute)
		throws ServiceException {
		List fields = (List)definedFieldsByPrefix.get(prefix);
		if(fields==null) {
			fields = rulesService.getDefinedFields(new String[] {prefix});
			definedFieldsByPrefix.put(prefix,fields);
		}

		List attribs = new ArrayList();
		for(Iterator it=fields.iterator();it.hasNext();) {
			Map field =(Map)it.next();
			String name = ((String)field.get("fieldName")).toLowerCase();
			if(name.endsWith("seg_id_version"))
				continue;
            if(variableAttribute==VariableAttribute.NAME)
            	attribs.add(name);
            else if(variableAttribute==VariableAttribute.FORMAT)
        		attribs.add(
    				UserVariable.getSasDisplayFormat(
    					field.get("variableType"),
    					field.get("fieldLength"),
    					field.get("dataMaskingType")));
		}
		return attribs;
	}

	public Integer getBuildNumber() {
		return getID();
	}
	
	/**
	 * Initializes the deployable rules, grouped by rule type id.
	 * @param rulesOfInterest list of {@link RuleItem} objects to be included as deployable
	 * @param businessUnitId business unit the rules are read for
	 * @throws ServiceException if the rules cannot be read
	 */
	protected void initDeployableRules(List<RuleItem> rulesOfInterest, Long businessUnitId) throws ServiceException {
		if(log.isDebugEnabled())
			log.info("rulesOfInterest: " + StringUtils.join(rulesOfInterest,lineEnd));
		// group the rules in execution order by their rule type
		if (deployableRules == null) {
			deployableRules = new HashMap<Integer,List<RuleItemImpl>>();
			List rulesInExecutionOrder = ruleRepositoryService.getRulesInRuleTestExecutionOrder(((RuleItemImpl) rulesOfInterest.get(0)).getId().toString(), businessUnitId);
			if(log.isDebugEnabled())
				log.info("rulesInExecutionOrder: " + StringUtils.join(rulesInExecutionOrder, lineEnd));
			for(Iterator it=rulesInExecutionOrder.iterator();it.hasNext();) {
				RuleItemImpl rule = (RuleItemImpl)it.next();
				Integer ruleTypeId = rule.getRuleType().getId();
				List<RuleItemImpl> typedRules = (List<RuleItemImpl>) deployableRules.get(ruleTypeId);
				if(typedRules==null) {
					deployableRules.put(ruleTypeId, typedRules = new ArrayList<RuleItemImpl>());
				}
				typedRules.add(rule);
			}
		}
	}

	/**
	 * Reads the bundled SAS executor program line by line with the platform default charset and
	 * rejoins the lines with lineEnd. Line ends are therefore normalized to the server's
	 * separator, and the last line also gets one.
	 */
	public String getExecutorCode() throws ServiceException {
		try {
			InputStream inputStream = getClass().getClassLoader().getResourceAsStream("com/ralnoro/finserv/creditfraud/rules/service/sas/" + SASCODE_FILE_NAME);
			if (inputStream == null) throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.unableToFindSASCode.fmt.txt", new String[] {"com/ralnoro/finserv/creditfraud/rules/service/sas/" + SASCODE_FILE_NAME}));

			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line).append(lineEnd);
			}
			in.close();
			return sb.toString();
		} catch (java.io.IOException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * Keeps a component field only if every deployable rule mentions it, directly or through
	 * requisite components, and collects the union of its values. Example: if rule 1 uses mcc=5411
	 * and rule 2 uses mcc=5812 and country=US, country is dropped because rule 1 omits it, and the
	 * result is mcc with {5411, 5812}.
	 */
	public Map<String,Set<String>> getCombinedComponentFieldValues() throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Enter getCombinedComponentFieldValues: " + StringUtils.join(deployableRules, lineEnd));

		Set<String> allFilterWorthyComponentFields = new HashSet<String>();
		for(Iterator<Component> it = ruleRepositoryService.getComponents().iterator();it.hasNext();) {
			String fieldName = it.next().getComponentFieldName();
			if(Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName))
				continue;
			allFilterWorthyComponentFields.add(fieldName);
		}
		if (log.isDebugEnabled()) {
			log.info("allFilterWorthyComponentFields=" + allFilterWorthyComponentFields);
		}

		// extract values
		Map<String,Set<String>> compFieldValues = new LinkedHashMap();
		// A field lands here as soon as any single rule does not mention it, and that excludes it
		// from the result below.
		Set<String> componentFieldsNotMentionedByAtLeastOneRule = new HashSet<String>();
		for(Iterator<List<RuleItemImpl>> listIter = deployableRules.keySet().iterator(); listIter.hasNext();) {
			List<RuleItemImpl> ruleList = (List) this.deployableRules.get(listIter.next());
			for(Iterator<RuleItemImpl> ruleIter = ruleList.iterator(); ruleIter.hasNext();) {
				RuleItemImpl rule = ruleIter.next();
				List<Component> components = new ArrayList(rule.getComponents());
				components.addAll(ruleRepositoryService.getRequisiteComponents(components));
				Set componentFieldsNotMentionedByThisRule = new HashSet(allFilterWorthyComponentFields);
				for(Iterator<Component> compIter=components.iterator(); compIter.hasNext();) {
					Component comp = compIter.next();
					String fieldName = comp.getComponentFieldName().trim();
					if(Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName))
						continue;
					componentFieldsNotMentionedByThisRule.remove(fieldName);
					Set<String> values = compFieldValues.get(fieldName);
					if(values==null)
						compFieldValues.put(fieldName,values = new HashSet<String>());
					values.add(comp.getComponentValue().trim());
				}
				componentFieldsNotMentionedByAtLeastOneRule.addAll(componentFieldsNotMentionedByThisRule);
				if (log.isDebugEnabled()) {
					log.info("componentFieldsNotMentionedInRule" + rule.getBaseRuleId() + "=" + componentFieldsNotMentionedByThisRule);
				}
			}
		}
		// A LinkedHashMap, so surviving fields keep the order in which they were first seen.
		Map<String,Set<String>> relevantCompFieldValues = new LinkedHashMap();
		for(Iterator<String> it = compFieldValues.keySet().iterator(); it.hasNext();) {
			String fieldName = it.next();
			if(!componentFieldsNotMentionedByAtLeastOneRule.contains(fieldName)) {
				relevantCompFieldValues.put(fieldName, compFieldValues.get(fieldName));
			}
		}

		if (log.isDebugEnabled()) {
			log.info("Exit getCombinedComponentFieldValues: " + relevantCompFieldValues
					+ " irrelevantCompFields="
					+ componentFieldsNotMentionedByAtLeastOneRule);
		}
		return relevantCompFieldValues;
	}

	/**
	 * Starts from the possible input variables and removes blanks, rrf names, user-variable names,
	 * vital pass fields and rob names other than rob_cust_ind. It adds the two recorded-outcome
	 * fields only when fired bits come from the transaction sample, which is false here, and sorts
	 * the result.
	 */
	public List getVarsToReadFromInput() throws ServiceException {
		Set names = getPossibleVarsToRead();
		if(log.isDebugEnabled())
			log.info("PossibleVarsToRead: " + names);
		List<String> nameList = new ArrayList();
		for(Iterator it=names.iterator();it.hasNext();) {
			String name = (String)it.next();
			if(StringUtil.isEmptyIgnoreSpace(name))
				continue;
			if(name.startsWith("rrf"))
				continue;
			if(RulesConstants.USER_VARIABLE_NAME_PATTERN.matcher(name).matches())
				continue;
			if(name.startsWith("rob") && !name.equals("rob_cust_ind"))
				continue;
			if(Arrays.asList(VITAL_FIELDS_TO_PASS).contains(name))
				continue;
			nameList.add(name.trim());
		}

        // if rule fired bits come from recorded outcomes, we should always
        // expect to have the key fields and the values as input from the
        // transaction sample.
        if (useTransactionSampleForRuleFiredBits()) {
            nameList.add("smh_build_num");
            nameList.add("rrf_rule_data");
        }

		Collections.sort(nameList);
		if(log.isDebugEnabled())
			log.info("VarsToRead: " + nameList);
		return nameList;
	}

	/**
	 * Union of RUA and system variable field names, the space-separated common results columns,
	 * the authorization or queue columns when such rules are present, the vital read fields and
	 * every non-blank user segment key name.
	 */
	private Set getPossibleVarsToRead() throws ServiceException {
		Set names = new HashSet();
		for(Iterator it=getDeployableRuaVariables().values().iterator();it.hasNext();) {
			names.add(((SystemVariable)it.next()).getFieldName());
		}
		if(log.isDebugEnabled())
			log.info("Names+RUAs: " + names);
		for(Iterator it=getDeployableSystemVariables().values().iterator();it.hasNext();) {
			names.add(((SystemVariable)it.next()).getFieldName());
		}
		if(log.isDebugEnabled())
			log.info("Names+sysvars: " + names);

		// the results columns are a space-delimited list of input fields that need to be passed for
		// the transaction data
		String commonRuleResultsColumns = rulesService.getProperty("common_rule_results_columns").toLowerCase();
		// Only the common columns are checked for emptiness. An empty authorization or queue
		// property splits to one empty string, which getVarsToReadFromInput later filters out as
		// blank.
		if(!commonRuleResultsColumns.isEmpty()) {
			names.addAll(Arrays.asList(commonRuleResultsColumns.split(" ")));
			if(log.isDebugEnabled())
				log.info("Names+common: " + names);
		}
		if(hasAuthRules) {
			// authorization-specific data on a transaction must be passed
			names.addAll(Arrays.asList(rulesService.getProperty("authorization_rule_results_columns").toLowerCase().split(" ")));
		}
		if(log.isDebugEnabled())
			log.info("Names+ardvars: " + hasAuthRules + " " + names);
		if(hasQueueRules) {
			// queue-specific data on a transaction must be passed
			names.addAll(Arrays.asList(rulesService.getProperty("queue_rule_results_columns").toLowerCase().split(" ")));
		}
		if(log.isDebugEnabled())
			log.info("Names+quevars: " + hasQueueRules + " " + names);
		
		names.addAll(Arrays.asList(getVitalFieldsToRead()));
		if(log.isDebugEnabled())
			log.info("Names+vitals: " + names);
		List segments = getDeployableUserSegments(includeAllVariablesEverDeployed());
		for(Iterator it=segments.iterator();it.hasNext();) {
			UserSegment seg = (UserSegment)it.next();
			List<String> keyNames = seg.getSegmentKeyFieldNames();
			for(String keyName : keyNames) {
				if(!StringUtil.isEmptyIgnoreSpace(keyName))
					names.add(keyName);
			}
			if(log.isDebugEnabled())
				log.info("Names+" + seg.getSegmentAcronym().trim() + "keyvars: " + names);
		}

		return names;
	}
	
	/**
	 * Business names are used for user and RUA variables, and plain field names for rob system
	 * variables, rrf defined fields and the vital pass fields. The result is sorted, while the
	 * debug log prints the unsorted set.
	 */
	public List getAdditionalVarsToPass() throws ServiceException {
		Set names = new HashSet();
		for(Iterator it=getDeployableUserVariables(includeAllVariablesEverDeployed()).values().iterator();it.hasNext();) {
			names.add(((SystemVariable)it.next()).getFieldBusinessName());
		}
		for(Iterator it=getDeployableRuaVariables().values().iterator();it.hasNext();) {
   			names.add(((SystemVariable)it.next()).getFieldBusinessName());
		}
		// pass the deployable system variables that start with "rob"
		for(Iterator it=getDeployableSystemVariables().values().iterator();it.hasNext();) {
			String name = ((SystemVariable)it.next()).getFieldName();
			if(name.startsWith("rob"))
   				names.add(name);
		}
   		names.addAll(getDefinedFieldAttribute("rrf",VariableAttribute.NAME));
		names.addAll(Arrays.asList(VITAL_FIELDS_TO_PASS));
	   	List nameList = new ArrayList(names);
		Collections.sort(nameList);
		if(log.isDebugEnabled())
			log.info("VarsToPass: " + names);
		return nameList;
	}

	/**
	 * Copied through a Set to drop duplicate names, then sorted alphabetically.
	 */
	public List getAdditionalVarsToArchive() throws ServiceException {
		 Set names = new HashSet();
		 names.addAll(Arrays.asList(getVitalFieldsToArchive()));
		 List nameList = new ArrayList(names);
		 Collections.sort(nameList);
		 return nameList;
	}
	
	public RuleTestRaptorImpl getSasServer()
	{
		return sasServer;
	}
	public void setSasServer(RuleTestRaptorImpl sasServer)
	{
		this.sasServer = sasServer;
	}
	public String getResultsDirectoryIomSas() {
		return resultsDirectoryIomSas;
	}
	public TemplateHandler getHandler()
	{
		return handler;
	}

	public boolean justTesting() {
		return true;
	}
	public boolean isDebug() {
		return debug;
	}
	public boolean isValidateEstimation() {
		return validateEstimation;
	}
	/**
	 * Pads to at least seven digits without truncating: 42 becomes 0000042 and 12345678 stays
	 * 12345678.
	 */
	protected static String getFormatedId(Integer id)
	{
		 DecimalFormat myFormatter = new DecimalFormat("0000000");
		 return myFormatter.format(id);
	}
	public void setExcludeTestingRules(boolean excludeTestingRules) {
		this.excludeTestingRules = excludeTestingRules;
	}
	public boolean isExcludeTestingRules() {
		return excludeTestingRules;
	}

	/**
	 * Returns null rather than an empty list; callers must handle null.
	 */
	@Override
	public List<BuildItem> getHistoricalRules(RuleType ruleType) {
		return null;
	}
	/**
	 * False here, so getVarsToReadFromInput does not add smh_build_num and rrf_rule_data.
	 */
	@Override
	public boolean useTransactionSampleForRuleFiredBits() {
		return false;
	}
	/**
	 * True here, so the USESIMULATEDMEHIND parameter is reported as 1.
	 */
	@Override
	public boolean useSimulatedMEH() {
		return true;
	}
}
