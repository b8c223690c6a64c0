/*
 * Implements the rule service. It wires fresh Estimator and DeploymentBuilder instances with this
 * service's collaborators and lets them generate, run, deploy or delete rule estimates and
 * rule-set builds. The DAO, authorization manager, multi-org service, properties, current user and
 * system-of-record ID come from the base class. The repository and queue services arrive through
 * setters and must be set before deploy or the batch key methods run. Estimation builds generated
 * code, submits it in the background to a server session, then fails on logged errors and only
 * logs warnings. Result files are streamed from a per-tenant, per-estimate directory after a
 * containment check on the requested name.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.Model;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.DeleteEstimateResultsFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inherits _dao, _authorizationManager, _multiOrgService, getProperty, getNumericProperty, getUser
 * and getSystemOfRecordID from RulesBaseServiceImpl, since none of them is declared here.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
    /**
     * Passed to ResourceFactory as the class whose resource bundle supplies the messages for
     * "property_not_found" and the getResultDirectory error key.
     */
    private static final Class RF_CLASS = RulesServiceImpl.class;

    private List              ruleTypes;

    // rule actions held in memory
    private HashMap           actionsMap            = new HashMap();

    /**
     * Null until setRuleRepositoryService runs. Read by getBatchKeysWrapped,
     * getBatchHeaderTrailerExpressions and estimate, and handed to every DeploymentBuilder.
     */
    private RuleRepositoryService _ruleRepositoryService;
    /**
     * Only deployments use this injected queue service. estimate fetches its own "queueService"
     * bean from the app registry instead.
     */
    private QueueService          _queueService;
    private Integer               maxHighlightExpressionLength;

    private final static boolean ONLY_LISTS = true;

    // if true then ignore test rules
    private final static boolean IGNORE_TEST_RULES = true;

    private Map<Object, String> sasAccessEngineNames = new HashMap<Object, String>();
    private Map<Object, String> sasAccessPathNames   = new HashMap<Object, String>();

    private static final String SOR_ACRONYM   = "SOR";
    private static final String RHW_ACRONYM   = "RHW";
    private static final String SOR_JNDI_NAME = "java:comp/env/sascfds";
    private static final String RHW_JNDI_NAME = "java:comp/env/sasrhwds";

    private enum MetadataAttribute {
        URL,
        PRODUCT
    }

    private Boolean allowSmhAsSegmentKey = null;
    private Map<String, String> propertyCache         = new HashMap<String, String>();
    private Map<String, Long>   propertyCacheCreateTS = new HashMap<String, Long>();
    private static final long PROPERTY_CACHE_AGE_LIMIT = 60000L;

    private final Log log = LogFactory.getLog(getClass().getName());

    private String systemOfRecordRoot = null;
    private Integer _tenantLength = null;
    private Map<Integer, String> tenantMultiOrgNodeKeyMap = null;
    private Long tenantMultiOrgNodeKeyMapVintage = null;
    private boolean lookupListLoaderScriptLoaded = false;

    /**
     * Each format zero-pads an integer to a fixed width. Z18 renders 42 as eighteen digits ending
     * in 42, Z2 renders 7 as "07", and Z5 renders 123 as "00123".
     */
    private static final DecimalFormat Z18 = new DecimalFormat("000000000000000000");
    private static final DecimalFormat Z2  = new DecimalFormat("00");
    private static final DecimalFormat Z3  = new DecimalFormat("000");
    private static final DecimalFormat Z5  = new DecimalFormat("00000");

    // milliseconds between the SAS epoch (1960) and the Java epoch (1970)
    private static long MSEC_1960_TO_1970 = new GregorianCalendar(1970, 0, 1, 0, 0, 0).getTimeInMillis()
            - new GregorianCalendar(1960, 0, 1, 0, 0, 0).getTimeInMillis();
    private static DateFormat gmtFormat   = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
    private static DateFormat localFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSSS");
    private static final DateFormat DATE_TIME = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    private static final Pattern APOSTROPHE_PATTERN = Pattern.compile("'");
    private static final int MAX_LINE_WIDTH = 70;
    private static final String INDENTATION = "   ";
    /**
     * Accepts an optional sign, 1 to 32 digits and an optional point followed by any number of
     * digits. "-12.5" and "12." match, but ".5" fails because at least one digit must come before
     * the point.
     */
    private static final Pattern VARIABLE_NUMERIC_VALUE_PATTERN = Pattern.compile("^[+-]?\\d{1,32}(\\.\\d*)?$");
    /**
     * The pattern has no anchors, so a whole-string check needs matches(). With matches(), "10"
     * passes and "010" fails because the first digit must be non-zero.
     */
    private static final Pattern POSITIVE_INTEGER_PATTERN = Pattern.compile("[1-9][0-9]*");

    public static String HIGHLIGHT_TABLE_TYPE = "highruleview";
    /**
     * Every column set below is a LinkedHashSet, so iterating it yields the columns in the order
     * listed here.
     */
    private static Set<String> HIGHLIGHT_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[] { "RULE_LINK_COUNT",
            "FIRING_RULE_ID", "RULE_NAME" }));
    private static Set<String> HIGHLIGHT_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[] { "HIGHLIGHT_ID",
            "FIRING_RULE_VERSION" }));
    public static String NOTE_TABLE_TYPE = "notetranview";
    private static Set<String> NOTE_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[] { "RULE_ID", "NOTE_TEXT",
            "${hKey}" }));
    private static Set<String> NOTE_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[] { "NOTED_ID",
            "RULE_VERSION" }));
    public static String LINK_TABLE_TYPE = "highlinkview";
    private static Set<String> LINK_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[] { "HIGHLIGHT_ID",
            "FIRING_RULE_ID", "RULE_NAME" }));
    private static Set<String> LINK_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[] { "FIRING_RULE_VERSION",
            "LINK_ID" }));

    /**
     * Allows 1 to 60 letters, digits, dots, underscores, hyphens or spaces before a lower-case
     * ".csv" suffix. "my list-1.csv" matches, but "list.CSV" does not, because matching is
     * case-sensitive.
     */
    public static final Pattern CSV_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.csv$");
    /**
     * The base name must start with a lower-case letter or an underscore and be at most 32
     * characters long in total. "Accounts.sas7bdat" fails on its upper-case first letter.
     */
    public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[a-z_]\\w{0,31}\\.sas7bdat$");
    /**
     * A letter followed by up to 31 word characters, so 1 to 32 characters in all. This equals
     * LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH.
     */
    private static final Pattern LOOKUP_LIST_FIELD_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,31}$");
    private static final int LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH = 32;
    public static final int LOOKUP_LIST_DATA_FIELD_NAME_MAX_LENGTH = 28;
    /**
     * Lookup list names are capped at 24 characters: one leading letter plus up to 23 word
     * characters.
     */
    private static final Pattern LOOKUP_LIST_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,23}$");
    private static final int LOOKUP_LIST_FIELDS_LIST_MAX_LENGTH = 1024;
    private static final int LOOKUP_LIST_KEY_FIELD_COUNT_MAX = 20;
    private static final int LOOKUP_LIST_DESC_MAX_LENGTH = 100;
    private static final String LOOKUP_LIST_INTERNAL_SCRIPT_DIR = "/com/ralnoro/finserv/creditfraud/rules/service/scripts/";
    private static final String LOOKUP_LIST_INTERNAL_SCRIPT_NAME = "ftp_lookup_list";
    private static final Integer WILDCARD_VALUE = -9999999;
    private static final String ENDLINE = System.getProperty("line.separator");
    private static final String FILESEP = System.getProperty("file.separator");
    private static final String CRLF = "\r\n";
    private static final String LOOKUP_LIST_INIT_TYPE_SPLIT_CHAR = "!";
    private static final String LOOKUP_LIST_INIT_TYPE_PREFIX = "lookupList";
    private static final String[] INDICATOR_NAMES = { "transactionInclusionCode", "cardCode", "accountCode",
            "customerCode", "extraCode" };
    private static final int MAX_FIELD_DESC_LENGTH = 255;
    private static final int BUCKET_SIZE = 8;
    private static final String NUMERIC_VARIABLE_TYPE = "Numeric";
    /**
     * The string and the regex class both leave out the letters 'r' and 'u'.
     */
    private static final String LEGAL_VARIABLE_PREFIX_CHARACTERS = "abcdefghijklmnopqstvwxyz";
    private static final Pattern LEGAL_VARIABLE_PREFIX_CHARACTER_PATTERN = Pattern.compile("[a-q,s-t,v-z]");
    private static final int MAX_USER_SEGMENT_DESC_LENGTH = 250;
    private static int MAX_USER_SEGMENTS_TOTAL_LENGTH = 30000;
    private static int MAX_USER_SEGMENT_LENGTH = 30000;
    private static final String MAX_USER_SEGMENT_LENGTH_NAME = "max_user_segment_length";
    private static final String MAX_USER_SEGMENTS_TOTAL_LENGTH_NAME = "max_user_segments_total_length";
    private static boolean loaded = false;
    private static final int MAX_USER_SEGMENT_KEY_LENGTH = 50;
    private static final int MAX_KEY_FIELD_COUNT = 10;
    private static int USER_SEGMENT_HEADER_SIZE = 0;
    private static final boolean OCCUPIED_BUCKET = true;
    private static int userVariableSegmentCount = -1;
    private static final String VARIABLE_LIST_ELEM = "VariableList";
    private static final String VARIABLE_ELEM = "Variable";
    private static final String VARIABLE_FIELD_DESC_ATTR = "FieldDesc";
    private static final String VARIABLE_FIELD_BUSINESS_NAME_ATTR = "FieldBusinessName";
    private static final String VARIABLE_FIELD_LENGTH_ATTR = "FieldLength";
    private static final String VARIABLE_FIELD_NAME_ATTR = "FieldName";
    private static final String VARIABLE_INITIAL_VALUE_ATTR = "InitialValue";
    private static final String VARIABLE_TYPE_ATTR = "VariableType";
    private static final String VARIABLE_EXPOSE_FOR_REPORTING_ATTR = "ExposeForReporting";
    private static final String VARIABLE_SEGMENT_KEY_FIELD_NAME_ATTR = "SegmentKeyFieldName";
    private static final String VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAME_ATTR = "SegmentKeyFieldBusinessName";
    private static final String VARIABLE_SEGMENT_KEY_FIELD_NAMES_ATTR = "SegmentKeyFieldNames";
    private static final String VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAMES_ATTR = "SegmentKeyFieldBusinessNames";
    private static final String RULE_REALTIME_RESPONSE = "RULE_REALTIME_RESPONSE";
    private static final String RULE_QUEUED_RESPONSE = "RULE_QUEUED_RESPONSE";
    private static final String MULTIPLE_KEYS_OVERFLOW = "***MULTIPLE_KEYS***";
    private static final String[] DATABASE_URL_PREFIXES_TO_REMOVE = { "jdbc:", "db2:", "oracle:", "teradata", "thin:",
            "@", "//" };
    /**
     * Static, so every instance of this service in the class loader shares this cache.
     */
    private static Map lookupListLocationCache = new HashMap();
    private static final int BUFSIZE = 1024;
    public static String CVS_BUILD_INFO = null;

    // ********************************************************************************************
    // getters and setters to initialize the service dependencies
    // ********************************************************************************************

    /**
     * @return the ruleRepositoryService
     */
    public RuleRepositoryService getRuleRepositoryService() {
        return _ruleRepositoryService;
    }

    /**
     * @param ruleRepositoryService
     *            the ruleRepositoryService to set
     */
    public void setRuleRepositoryService(RuleRepositoryService ruleRepositoryService) {
        _ruleRepositoryService = ruleRepositoryService;
    }

    /**
     * @return the queueService
     */
    public QueueService getQueueService() {
        return _queueService;
    }

    /**
     * @param queueService
     *            the queueService to set
     */
    public void setQueueService(QueueService queueService) {
        _queueService = queueService;
    }

    /**
     * Each call builds its own Estimator with only the DAO set. The estimate, the failure flag,
     * the current user, the results-directory property and the system-of-record ID are all
     * forwarded to Estimator.delete.
     */
    public void deleteEstimate(RuleEstimate estimate, boolean ignoreResultDeletionFailure) throws ServiceException, DeleteEstimateResultsFailedException {
        if (log.isDebugEnabled()) log.info("Entering deleteEstimate " + estimate.getId() + " " + ignoreResultDeletionFailure);

        Estimator estimator = new Estimator();

        estimator.setDAO(_dao);
        String multiOrgNodeKey = getSystemOfRecordID();
        estimator.delete(estimate, ignoreResultDeletionFailure, getUser(), getProperty("estimate_results_dir_webapp"), multiOrgNodeKey);

        if (log.isDebugEnabled()) log.info("Exiting deleteEstimate");
    }

    /**
     * Streams the contents of a file to a PrintWriter
     * 
     * @param directory
     *            The disk directory where the file resides
     * @param fileName
     *            The file name to be read
     * @param out
     *            The output stream to which to write the file
     * @throws IOException
     * @throws ServiceException
     */
    public void streamFile(String directory, String fileName, PrintWriter out) throws IOException, ServiceException {
        String sep = System.getProperty("file.separator");
        // Adds one separator only when it is missing, so "/data/out" plus "x.xls" and "/data/out/"
        // plus "x.xls" both open "/data/out/x.xls".
        if (directory != null && !directory.endsWith(sep)) directory += sep;
        if (log.isDebugEnabled()) log.info("Reading " + directory + fileName);

        BufferedInputStream in = null;
        int count = 0;
        try {
            in = new BufferedInputStream(new FileInputStream(directory + fileName));
            int c;
            // Copies one byte at a time. Each value from 0 to 255 is written to the writer as a
            // char, and count records the bytes read for the closing log line.
            while ((c = in.read()) != -1) {
                out.write(c);
                count++;
            }
        } finally {
            // Both streams are closed even when reading fails. Closing out means the caller's
            // writer cannot be used after this call returns.
            if (in != null) in.close();
            if (out != null) out.close();
            if (log.isDebugEnabled()) log.info("Read " + count + " bytes from " + directory + fileName);
        }
    }

    public void streamXlsFile(String estimateIdStr, String fileName, PrintWriter out) throws IOException, ServiceException {
        // ensure estimateId is not empty
        if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
            throw new ServiceException("Unexpected exception: Estimate ID is empty");
        }
        String sep = System.getProperty("file.separator");
        String multiOrgNodeKey = getSystemOfRecordID();
        // The directory is the results-directory property, then the system-of-record ID, then the
        // estimate's root name, each followed by the platform separator.
        String directory = getProperty("estimate_results_dir_webapp") + sep + multiOrgNodeKey + sep + Estimator.getRootName(new Integer(estimateIdStr)) + sep;

        // Canonical paths resolve ".." and symbolic links. A name such as "../other.xls" therefore
        // resolves outside baseDir and is rejected by the prefix test.
        File baseDir = new File(directory).getCanonicalFile();
        File target = new File(baseDir, String.valueOf(fileName)).getCanonicalFile();
        // Appending the separator to the prefix requires the target to lie strictly inside
        // baseDir. An empty name or "." resolves to baseDir itself and is refused. A null name is
        // checked as the literal file name "null".
        if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new ServiceException("Invalid file name: " + fileName);
        }

        // Receives the unresolved directory and the original name, which the check above has
        // already confined to the estimate directory.
        streamFile(directory, fileName, out);
    }

    public void deleteModel(Model model) throws ServiceException {

        // TODO - handle this
    }

    public String getResultDirectory(String propName) throws ServiceException {
        // Passes a null message key, so a missing or blank property yields "" instead of an
        // exception.
        return getResultDirectory(propName, null);
    }

    // Returns the directory named by the property, ending in the system of record ID
    public String getResultDirectory(String propName, String exceptionMsg) throws ServiceException {
        // With a message key, a blank property raises a ServiceException whose text comes from the
        // resource bundle under that key.
        String property = getProperty(propName);
        if (StringUtil.isEmptyIgnoreSpace(property)) {
            if (exceptionMsg != null) {
                throw new ServiceException(ResourceFactory.getString(RF_CLASS, exceptionMsg));
            } else {
                return "";
            }
        } else {
            property = property.trim();
        }

        String morg = getSystemOfRecordID();
        // Any backslash in the path makes backslash the separator. Otherwise the forward slash is
        // used.
        String sep = property.indexOf("\\") < 0 ? "/" : "\\";
        // For ID "X1": "/results" becomes "/results/X1", "C:\res\" becomes "C:\res\X1", and
        // "/results/X1/" stays unchanged, keeping its trailing separator.
        if (property.endsWith(morg) || property.endsWith(morg + sep)) {
            // do nothing. A full path has been given.
        } else if (property.endsWith(sep)) {
            property = property + morg;
        } else {
            // Append the separator
            property = property + sep + morg;
        }

        return property;
    }

    public List<Build> deploy(String multiOrgNodeKey) throws ServiceException {
        AppRegistryFactory.getAppRegistry();

        // Deployment cannot proceed without an output directory, so a null or empty property
        // raises the "property_not_found" message.
        String outputDirectory = getProperty("deployment_location_webapp");
        if (outputDirectory == null || outputDirectory.length() == 0) {
            throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS, "property_not_found", "deployment_location_webapp"));
        }

        // Build the stub file under the global node if it does not exist yet.
        if (!DeploymentBuilder.stubFileExists(outputDirectory, getSystemOfRecordID())) {
            MultiOrgNode globalNode = new MultiOrgNode();
            globalNode.setId(null);
            globalNode.setKey("A     ");
            globalNode.setName("GLOBAL");
            globalNode.setLabel("Global");

            _deploy(outputDirectory, globalNode, false, true);
        }

        List<String> keys = new ArrayList<String>();
        keys.add(multiOrgNodeKey);
        // Looks up the tenant node by its key. If the lookup returns an empty list, get(0) throws
        // IndexOutOfBoundsException before anything is built for the tenant.
        List<MultiOrgNode> nodeList = _multiOrgService.getMultiOrgNodeByKey(keys);
        MultiOrgNode tenantMultiOrgNode = nodeList.get(0);

        // Make and deploy the actual rule set build for the current tenant
        return _deploy(outputDirectory, tenantMultiOrgNode, true, false);
    }

    /**
     * Returns a list holding exactly one Build. When generateOnlyStubFile is true, the package is
     * built but never deployed, and expired builds are not removed.
     */
    private List<Build> _deploy(String outputDirectory, MultiOrgNode multiOrgNode, boolean doPostRuleGenCommand, boolean generateOnlyStubFile) throws ServiceException {
        List<Build> buildPackageList = new ArrayList<Build>();

        // The deployment script property is used only when a post command is requested. Otherwise
        // the literal command "hostname" is passed along.
        String postCommand = doPostRuleGenCommand ? getProperty("deployment_script_webapp") : "hostname";
        DeploymentBuilder deploymentBuilder = new DeploymentBuilder();
        deploymentBuilder.setRulesService(this);
        deploymentBuilder.setAuthorizationManager(_authorizationManager);
        deploymentBuilder.setQueueService(_queueService);
        deploymentBuilder.setRuleRepositorySevice(_ruleRepositoryService);
        deploymentBuilder.setMultiOrgService(_multiOrgService);
        deploymentBuilder.setDAO(_dao);
        deploymentBuilder.setCreateUser(getUser());
        deploymentBuilder.setStubFile(generateOnlyStubFile);

        String templateName = getProperty("deployment_template");
        // A missing or empty template property falls back to "deployment.xml".
        if (templateName == null || templateName.length() == 0) {
            templateName = "deployment.xml";
        }

        List expiredBuildIds = null;
        // A value of zero or less, including the default of 0, disables expiry. The expired-build
        // query runs before the new build exists, so the new build can never appear in that list.
        int expireAfter = (int) getNumericProperty("deployment_expires_after", 0);
        if (expireAfter > 0) {
            expiredBuildIds = _dao.retrieveList("getBuildsOlderThan", expireAfter);
        }


        deploymentBuilder.setTenantRootMultiOrgNode(multiOrgNode);
        Build buildPackage = deploymentBuilder.build(templateName, outputDirectory);
        buildPackageList.add(buildPackage);

        // a stub file is only built, not deployed
        if (!generateOnlyStubFile) {     
            // Old builds are removed only after deploy returns. If deploy throws, no expired build
            // is deleted.
            deploymentBuilder.deploy(outputDirectory, postCommand, null);

            if (expiredBuildIds != null && !expiredBuildIds.isEmpty()) {
                deploymentBuilder.removeBuildsOlderThan(outputDirectory, expiredBuildIds);
            }
        }

        return buildPackageList;
    }

    @SuppressWarnings("unchecked")
    public RuleEstimate estimate(String name, int noRecontactDays, boolean dampenFirings, boolean reportPerRule, boolean reportPerFraudType, boolean reportTotalCounts, boolean pipeResultsToSummary, String sample, boolean cacheUserVars, boolean sortInSas, boolean reportRedistributableAlerts,
            String requestedKeyTypes, List<RuleItem> rulesOfInterest, Date start, Date end, boolean excludeTestingRules, String filterAccount) throws ServiceException {

        // Delegates to the full overload and supplies "" as the whereClause argument. All other
        // arguments are passed through unchanged.
        return estimate(name, noRecontactDays, dampenFirings, reportPerRule, reportPerFraudType, reportTotalCounts, pipeResultsToSummary, sample, cacheUserVars, sortInSas, reportRedistributableAlerts, requestedKeyTypes, rulesOfInterest, start, end, excludeTestingRules, filterAccount, "");
    }

    @SuppressWarnings("unchecked")
    public RuleEstimate estimate(String name, int noRecontactDays, boolean dampenFirings, boolean reportPerRule, boolean reportPerFraudType, boolean reportTotalCounts, boolean pipeResultsToSummary, String sample, boolean cacheUserVars, boolean sortInSas, boolean reportRedistributableAlerts,
            String requestedKeyTypes, List<RuleItem> rulesOfInterest, Date start, Date end, boolean excludeTestingRules, String filterAccount, String whereClause) throws ServiceException {

        RuleEstimate estimate;
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        // The queue service comes from the "queueService" registry bean, not from the injected
        // _queueService field.
        QueueService queueService = (QueueService) appRegistry.getBean("queueService");

        Estimator estimator = new Estimator();
        estimator.setRulesService(this);
        estimator.setAuthorizationManager(_authorizationManager);
        estimator.setQueueService(queueService);
        estimator.setRuleRepositorySevice(getRuleRepositoryService());
        estimator.setMultiOrgService(_multiOrgService);
        estimator.setTenantRootMultiOrgNode(getUsableTenantNode());
        estimator.setExcludeTestingRules(excludeTestingRules);

        estimator.setDAO(_dao);

        // Debug mode is chosen from the estimate name, ignoring case. Both "Debug run" and
        // "DEBUGX" turn it on, and the flag reaches both the build and the server.
        boolean debug = name.toUpperCase().startsWith("DEBUG");
        try {
            // Generates the estimation code and creates the RuleEstimate. The literal "max" and
            // the current user are passed along with the caller's options.
            estimate = (RuleEstimate) estimator.build(name, rulesOfInterest, noRecontactDays, dampenFirings, reportPerRule, reportPerFraudType, reportTotalCounts, pipeResultsToSummary, sample, cacheUserVars, sortInSas, reportRedistributableAlerts, requestedKeyTypes, start, end, filterAccount, whereClause, "max", getUser(), debug);

        } catch (Throwable th) {
            th.printStackTrace();
            throw new ServiceException(th);
        }

        // Run the generated estimation code on the SAS server
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
        estimator.setSasServer(sasServer);

        sasServer.setDebugFlag(debug ? "1" : "0");
        String initCode = "options mprint;\r\n" + sasServer.getServerInitializationStatements(estimator.isDebug(), estimator.isValidateEstimation(), false);

        if (log.isDebugEnabled()) log.info("initCode: \n" + initCode);

        // The server receives the init statements, then the generated code, then the executor code
        // as one submission. Results go under the IOM results directory joined by "/" to the
        // estimate's root name, and the estimator's file-to-copy is passed with them.
        sasServer.submitInBackground(initCode + estimator.getGeneratedCode() + estimator.getExecutorCode(), estimator.getResultsDirectoryIomSas() + "/" + estimator.getRootName(), "estimate", false, estimator.getFileToCopy());

        // Removing the estimator's leftover file is best effort. Any failure is only logged and
        // never stops the estimate.
        if (estimator.getFileToDelete() != null) {
            try {
                if (log.isDebugEnabled()) log.info("Deleting file: " + estimator.getFileToDelete());
                FileUtils.deleteQuietly(new File(estimator.getFileToDelete()));
            } catch (Exception e) {
                log.warn("Unable to delete file " + estimator.getFileToDelete(), e);
            }
        }

        Integer errorCount = sasServer.getErrorCount();
        // Any logged error aborts the estimate. The generated code and the log, with passwords
        // hidden, are written to the error log, the estimate is marked "Start Failed", and the
        // server's error messages go into the exception.
        if (0!=errorCount.intValue()) {
            String msg = estimate.getName() + " (" + estimate.getId().toString() + ")";
            log.error(msg + "\n" + estimator.getGeneratedCode() + estimator.getExecutorCode() + "\n\n" + StringUtils.toString(sasServer.hidePasswords(sasServer.getLogLines()), "\n", true));
            estimate.setStatus("Start Failed");

            throw new ServiceException("Unable to run estimation program " + msg + "\n" + sasServer.getErrorMessages());
        }
        // Warnings are only logged, and the estimate is still returned to the caller.
        if (0!=sasServer.getWarningCount().intValue()) {
            String[] logLines = sasServer.getLogLines();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < logLines.length; i++) {
                if (logLines[i].startsWith("WARNING")) {
                    sb.append("\r\n");
                    for (int j = Math.max(0, i - 2); j < Math.min(logLines.length, i + 4); j++) {
                        sb.append("LogLine " + j + ": " + sasServer.hidePasswords(logLines[j]) + "\r\n");
                    }
                }
            }
            log.warn(sasServer.getWarningCount() + " warnings in batch submission: " + sb);
        }

        return estimate;
    }

    /**
     * Delegates to the repository service, so setRuleRepositoryService must have run first.
     */
    public List<String> getBatchKeysWrapped() throws ServiceException {
        return _ruleRepositoryService.getBatchKeysWrapped();
    }

    public List<String> getBatchHeaderTrailerExpressions() throws ServiceException {
        return _ruleRepositoryService.getBatchHeaderTrailerExpressions();
    }

    public Collection getActiveModels() throws ServiceException {

        return null;
    }

    public Collection getAllModels() throws ServiceException {

        // Runs the "getModels" query with an empty parameter map, so no filter is passed to the
        // query.
        List models = (List) _dao.retrieveList("getModels", new HashMap());
        return models;
    }

    public Collection getAllRuleRelatedSegments() throws ServiceException {

        return null;
    }

    public Collection getChildNodes(MultiOrgNode parent) throws ServiceException {
        List children = new ArrayList();
        // A null parent yields an empty list without a query. Otherwise the children are fetched
        // by the parent's ID.
        if (parent != null) children = _dao.retrieveList("getMultiOrgNodeChildren", parent.getId());
        return children;
    }

}
