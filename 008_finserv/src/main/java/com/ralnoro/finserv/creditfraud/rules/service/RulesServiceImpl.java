/*
 * Serves the rules web layer: it deletes rule estimates, streams estimate result files to a
 * caller's writer, resolves per-tenant result directories, and packages and deploys rule builds.
 * Every disk path it builds is scoped by the tenant's system-of-record ID from
 * getSystemOfRecordID(), so deletion, streaming and directory lookup agree on one layout. The
 * methods rely on collaborators that callers must inject first (the repository, queue and
 * data-masking services), plus the DAO, multi-org service, authorization manager and
 * getProperty(), which are reached here but not declared here. A deployment first makes sure a
 * GLOBAL stub file exists and only then builds and deploys the requested tenant's package. Many of
 * the static patterns and limits below fix the naming and size rules for lookup lists, user
 * variables and segments.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.DeleteEstimateResultsFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionAction;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{
    /**
     * Anchor class for ResourceFactory message lookups, used when getResultDirectory and deploy
     * raise ServiceException messages.
     */
    private static final Class RF_CLASS = RulesServiceImpl.class;

    private List ruleTypes;
    private HashMap actionsMap = new HashMap();
    /**
     * Injected through its setter and passed on to each DeploymentBuilder, so it must be set
     * before deploy is called.
     */
    private RuleRepositoryService _ruleRepositoryService;
    private QueueService _queueService;
    private DataMaskingService _dataMaskingService;
    private Integer maxHighlightExpressionLength; 
    private static final boolean ONLY_LISTS = true;
    private static final boolean IGNORE_TEST_RULES = true;
    private Map<Object, String> sasAccessEngineNames = new HashMap<>();
    private Map<Object, String> sasAccessPathNames = new HashMap<>();
    private static final String SOR_ACRONYM = "SOR";
    private static final String TDR_ACRONYM = "TDR";
    private static final String SOR_JNDI_NAME = "java:comp/env/sascfds";
    private static final String TDR_JNDI_NAME = "java:comp/env/sastdrds";
    private static final Set<String> DEPRECATED_TENANT_MACROS = new HashSet<>(Arrays.asList(new String[]{"%HASANYVARIABLERULEFIRED",
            "%HASANYAUTHORIZATIONRULEFIRED", "%ACTION_EXIT_AUTH_RULES"}));
    private static final Set<String> TENANT_ONLY_MACROS = new HashSet<>(Arrays.asList(new String[]{"%HASANYRULEFIRED",
            "%ACTION_EXIT_ALL_RULES"}));

    private enum MetadataAttribute {
        URL,
        PRODUCT
    }

    private Boolean allowSmhAsSegmentKey = null;
    private Map<String, String> propertyCache = new HashMap<>();
    private Map<String, Long> propertyCacheCreateTS = new HashMap<>();
    private static final long PROPERTY_CACHE_AGE_LIMIT = 60000L;
    private final Log log = LogFactory.getLog(getClass().getName());
    private String systemOfRecordRoot = null;
    private Integer _tenantLength = null;
    private Map<Integer, String> tenantMultiOrgNodeKeyMap = null;
    private Long tenantMultiOrgNodeKeyMapVintage = null;
    private boolean lookupListLoaderScriptLoaded = false;
    private List<ExpressionAction> expressionActions;
    /**
     * Zero-pads to a fixed width; for example, 42 formats as "000000000000000042" here, "042" with
     * Z3 and "00042" with Z5.
     */
    private static final DecimalFormat Z18 = new DecimalFormat("000000000000000000");
    private static final DecimalFormat Z2 = new DecimalFormat("00");
    private static final DecimalFormat Z3 = new DecimalFormat("000");
    private static final DecimalFormat Z5 = new DecimalFormat("00000");
    // offset between the 1960 epoch and the Java 1970 epoch
    private static long MSEC_1960_TO_1970 = new GregorianCalendar(1970, 0, 1, 0, 0, 0).getTimeInMillis()
            - new GregorianCalendar(1960, 0, 1, 0, 0, 0).getTimeInMillis();
    /**
     * Formats timestamps to milliseconds in a GMT zone, while localFormat below uses the JVM's
     * default zone.
     */
    private static FastDateFormat gmtFormat = FastDateFormat.getInstance("MM/dd/yyyy HH:mm:ss.SSS",
            TimeZone.getTimeZone("GMT:00"));
    private static FastDateFormat localFormat = FastDateFormat.getInstance("MM/dd/yyyy HH:mm:ss.SSSS");
    private static final Pattern APOSTROPHE_PATTERN = Pattern.compile("'");
    private static final int MAX_LINE_WIDTH = 70;
    private static final String INDENTATION = "   ";
    /**
     * Matches names shaped like "v01_num_00012_003" or "v01_str_00012_003": two digits, a type,
     * five digits and three digits.
     */
    private static final Pattern DEFINED_USER_VARIABLE_PATTERN = Pattern.compile("v\\d\\d_(num|str)_\\d\\d\\d\\d\\d_\\d\\d\\d");
    /**
     * Accepts an optional sign, 1 to 32 integer digits and an optional fraction; "-12.5" and "12."
     * match, ".5" does not.
     */
    private static final Pattern VARIABLE_NUMERIC_VALUE_PATTERN = Pattern.compile("^[+-]?\\d{1,32}(\\.\\d*)?$");
    /**
     * The pattern has no anchors, so the result depends on whether callers use matches() or
     * find(); under matches(), "10" passes while "0" and "010" fail.
     */
    private static final Pattern POSITIVE_INTEGER_PATTERN = Pattern.compile("[1-9][0-9]*");
    public static String HIGHLIGHT_TABLE_TYPE = "highruleview";
    /**
     * LinkedHashSet keeps the insertion order shown, so iterating these column sets always yields
     * them in this order.
     */
    private static Set<String> HIGHLIGHT_VIP_COLUMNS = new LinkedHashSet<>(Arrays.asList(new String[]{"RULE_LINK_COUNT",
            "FIRING_RULE_ID", "RULE_NAME"}));
    private static Set<String> HIGHLIGHT_USELESS_COLUMNS = new LinkedHashSet<>(Arrays.asList(new String[]{"HIGHLIGHT_ID",
            "FIRING_RULE_VERSION"}));
    public static String NOTE_TABLE_TYPE = "notetranview";
    private static Set<String> NOTE_VIP_COLUMNS = new LinkedHashSet<>(Arrays.asList(new String[]{"RULE_ID", "NOTE_TEXT",
            "${hKey}"}));
    private static Set<String> NOTE_USELESS_COLUMNS = new LinkedHashSet<>(Arrays.asList(new String[]{"NOTED_ID",
            "RULE_VERSION"}));
    public static String LINK_TABLE_TYPE = "highlinkview";
    private static Set<String> LINK_VIP_COLUMNS = new LinkedHashSet<>(Arrays.asList(new String[]{"HIGHLIGHT_ID",
            "FIRING_RULE_ID", "RULE_NAME"}));
    private static Set<String> LINK_USELESS_COLUMNS = new LinkedHashSet<>(Arrays.asList(new String[]{"FIRING_RULE_VERSION",
            "LINK_ID"}));
    /**
     * Allows 1 to 60 letters, digits, dots, underscores, hyphens or spaces before ".csv"; "my
     * list.csv" matches, while a name with a slash does not.
     */
    public static final Pattern CSV_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.csv$");
    /**
     * The first character must be a lowercase letter or underscore, and up to 31 word characters
     * may follow before ".sas7bdat"; "Data.sas7bdat" fails on the capital D.
     */
    public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[a-z_]\\w{0,31}\\.sas7bdat$");
    /**
     * Pattern length tops out at 32 characters (one letter plus 31), the same as
     * LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH.
     */
    private static final Pattern LOOKUP_LIST_FIELD_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,31}$");
    private static final int LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH = 32;
    public static final int LOOKUP_LIST_DATA_FIELD_NAME_MAX_LENGTH = 28;
    /**
     * Caps lookup list names at 24 characters: one leading letter plus up to 23 word characters.
     */
    private static final Pattern LOOKUP_LIST_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,23}$");
    private static final int LOOKUP_LIST_FIELDS_LIST_MAX_LENGTH = 1024;
    private static final int LOOKUP_LIST_KEY_FIELD_COUNT_MAX = 20;
    private static final int LOOKUP_LIST_DESC_MAX_LENGTH = 100;
    private static final String LOOKUP_LIST_INTERNAL_SCRIPT_DIR = "/com/ralnoro/finserv/creditfraud/rules/service/scripts/";
    private static final String LOOKUP_LIST_INTERNAL_SCRIPT_NAME = "ftp_lookup_list";
    private static final Integer WILDCARD_VALUE = -9999999;
    /**
     * ENDLINE follows the host platform, while CRLF below is always carriage return plus line
     * feed.
     */
    private static final String ENDLINE = System.getProperty("line.separator");
    private static final String FILESEP = System.getProperty("file.separator");
    private static final String CRLF = "\r\n";
    private static final String LOOKUP_LIST_INIT_TYPE_SPLIT_CHAR = "!";
    private static final String LOOKUP_LIST_INIT_TYPE_PREFIX = "lookupList";
    private static final String[] INDICATOR_NAMES = {"transactionInclusionCode", "cardCode", "accountCode",
            "customerCode", "extraCode"};
    private static final int MAX_FIELD_DESC_LENGTH = 255;
    private static final int BUCKET_SIZE = 8;
    private static final String NUMERIC_VARIABLE_TYPE = "Numeric";
    /**
     * Both this string and the character class below leave out the letters 'r' and 'u'.
     */
    private static final String LEGAL_VARIABLE_PREFIX_CHARACTERS = "abcdefghijklmnopqstvwxyz0123456789";
    private static final Pattern LEGAL_VARIABLE_PREFIX_CHARACTER_PATTERN = Pattern.compile("[a-q,s-t,v-z,0-9]");
    private static final int MAX_USER_SEGMENT_DESC_LENGTH = 250;
    private static int MAX_USER_SEGMENTS_TOTAL_LENGTH = 30000;
    private static int MAX_USER_SEGMENT_LENGTH = 30000;
    private static final String MAX_USER_SEGMENT_LENGTH_NAME = "max_user_segment_length";
    private static final String MAX_USER_SEGMENTS_TOTAL_LENGTH_NAME = "max_user_segments_total_length";
    private static boolean loaded = false;
    private static final int MAX_USER_SEGMENT_KEY_LENGTH = 100;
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
    private static final String[] DATABASE_URL_PREFIXES_TO_REMOVE = {"jdbc:", "db2:", "oracle:", "teradata", "thin:",
            "@", "//"};
    /**
     * Static, so every instance of this service shares the same map.
     */
    private static Map lookupListLocationCache = new HashMap<>();
    private static final int BUFSIZE = 1024;
    public static String CVS_BUILD_INFO = null;

    public RuleRepositoryService getRuleRepositoryService()
    {
    	return _ruleRepositoryService;
    }
    
    public void setRuleRepositoryService(RuleRepositoryService ruleRepositoryService) 
    {
    	_ruleRepositoryService = ruleRepositoryService;
    }
    
    public QueueService getQueueService() 
    {
    	return _queueService;
    }
    
    public void setQueueService(QueueService queueService) 
    {
    	_queueService = queueService;
    }

    public DataMaskingService getDataMaskingService()
    {
        return _dataMaskingService;
    }

    public void setDataMaskingService(DataMaskingService dataMaskingService)
    {
        _dataMaskingService = dataMaskingService;
    }

    /**
     * Delete the RuleEstimate and its results.
     * @param estimate The RuleEstimate to delete.
     * @param ignoreResultDeletionFailure passed on to the Estimator that performs the deletion.
     * @throws ServiceException
     */
    @Override
    public void deleteEstimate(RuleEstimate estimate, boolean ignoreResultDeletionFailure) throws ServiceException, DeleteEstimateResultsFailedException
    {
        if (log.isDebugEnabled()) {
            log.info("Entering deleteEstimate "+estimate.getId() + " "+ignoreResultDeletionFailure);
        }
        // A fresh Estimator is built for each call and wired to this service's DAO; it deletes the
        // results under the result root named by the "estimate_results_dir_webapp" property.
        Estimator estimator = new Estimator();
        estimator.setDAO(_dao);

        // The same tenant ID names the result subdirectory that streamXlsFile reads from, so
        // deletion and streaming agree on the location.
        String multiOrgNodeKey = getSystemOfRecordID();

        estimator.delete(estimate, ignoreResultDeletionFailure, getUser(), getProperty("estimate_results_dir_webapp"), multiOrgNodeKey);

        if (log.isDebugEnabled()) {
            log.info("Exiting deleteEstimate");
        }
    }

    @Override
    public void streamFile(String directory, String fileName, PrintWriter out) throws IOException, ServiceException
    {
        String sep = System.getProperty("file.separator");
        // A trailing separator is added so that plain concatenation with fileName forms a path;
        // for example, "/data/est" and "r.xls" become "/data/est/r.xls".
        if (directory != null) {
            if (!directory.endsWith(sep)) {
                directory += sep;
            }
        }
        if (log.isDebugEnabled()) {log.info("Reading "+directory+fileName);}

        BufferedInputStream in = null;
        int count = 0;
        try {
            File file = new File(directory+fileName);
            if (directory != null) {
                // Both paths are canonicalized so that ".." parts and links are resolved before
                // comparing. With directory "/data/est/", the name "../other" resolves to
                // "/data/other" and is rejected. The separator appended to basePath stops a
                // sibling such as "/data/estX" from passing the prefix test.
                String basePath = new File(directory).getCanonicalPath();
                if (!basePath.endsWith(sep)) {
                    basePath += sep;
                }
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("File " + fileName + " is not located in " + directory);
                }
            }
            in = new BufferedInputStream(new FileInputStream(file));
            // Copies one byte at a time; each value from 0 to 255 is written as the character with
            // that code, and count tracks the total for the log line.
            int c;
            while ((c = in.read()) != -1) {
                out.write(c);
                count++;
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (log.isDebugEnabled()) {log.info("Read "+count+" bytes from "+directory+fileName);}
        }
    }

    @Override
    public void streamXlsFile(String estimateIdStr, String fileName, PrintWriter out) throws IOException, ServiceException
    {
        // Rejects a blank ID before it is parsed; a non-numeric ID still fails with
        // NumberFormatException from new Integer.
        if (StringUtil.isEmptyIgnoreSpace(estimateIdStr)) {
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.estimateIDMissing.txt"));
        }

        String sep = System.getProperty("file.separator");

        String multiOrgNodeKey = getSystemOfRecordID();

        // The path is the result root, then the tenant ID, then the estimate's root name, each
        // followed by a separator; streamFile then confines fileName to that directory.
        String directory = getProperty("estimate_results_dir_webapp")+sep+multiOrgNodeKey+sep+Estimator.getRootName(new Integer(estimateIdStr))+sep;

        streamFile(directory, fileName, out);
    }

	public void deleteModel(Model model) throws ServiceException 
	{
    }

    @Override
    public String getResultDirectory(String propName) throws ServiceException
    {
        // Passing a null message means a missing or blank property yields "" instead of an
        // exception.
        return getResultDirectory(propName, null);
    }

    @Override
    public String getResultDirectory(String propName, String exceptionMsg) throws ServiceException
    {
        String property = getProperty(propName);
        if (StringUtil.isEmptyIgnoreSpace(property)) {
            if (exceptionMsg != null) {
                throw new ServiceException(ResourceFactory.getString(RF_CLASS, exceptionMsg));
            }
            return "";
        }
        property = property.trim();

        // The tenant ID is appended unless the property already ends with it, with or without a
        // trailing separator.
        String morg = getSystemOfRecordID();
        // whether to use back slash or forward slash at the end of the result directory is dependent on
        // whether back slash is used in the property value.
        String sep = (property.indexOf("\\") < 0 ? "/" : "\\");

        // Examples with ID "X": "/res" becomes "/res/X", "/res/" becomes "/res/X", "C:\\res"
        // becomes "C:\\res\\X", and "/res/X/" is returned unchanged by this empty branch.
        if (property.endsWith(morg) || property.endsWith(morg+sep)) {

        } else if (property.endsWith(sep)) {
            property += morg;
        } else {
            property += sep + morg;
        }
        return property;
    }

    @Override
    public List<Build> deploy(String multiOrgNodeKey) throws ServiceException
    {
        AppRegistryFactory.getAppRegistry();

        // The deployment location is required; a null or empty value stops deployment before
        // anything is built.
        String outputDirectory = getProperty("deployment_location_webapp");
        if (outputDirectory == null || outputDirectory.length() == 0) {
            throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS, "property_not_found", "deployment_location_webapp"));
        }

        // The stub check is made for the caller's own system-of-record ID, not the multiOrgNodeKey
        // argument, before the requested tenant is handled.
        if (!DeploymentBuilder.stubFileExists(outputDirectory, getSystemOfRecordID())) {
            // A GLOBAL node is built in memory with ID 1 and the six-character key "A" plus five
            // spaces; it is used only to build the stub, and _deploy is given false for the post
            // command and true for stub-only.
            MultiOrgNode globalNode = new MultiOrgNode();
            globalNode.setId(1);
            globalNode.setKey("A     ");
            globalNode.setName("GLOBAL");
            globalNode.setLabel("Global");
            // stub file for GLOBAL node does not exist. Let's build it.
            _deploy(outputDirectory, globalNode, false, true);
        }

        List<String> keys = new ArrayList<String>();
        keys.add(multiOrgNodeKey);
        // An unknown key gives an empty list, and get(0) on the next line then throws
        // IndexOutOfBoundsException.
        List<MultiOrgNode> nodeList = _multiOrgService.getMultiOrgNodeByKey(keys);

        MultiOrgNode tenantMultiOrgNode = nodeList.get(0);

        // Tenant deployments run the configured post-generation command and produce a full
        // package, not just a stub.
        return _deploy(outputDirectory, tenantMultiOrgNode, true, false);
    }

    /**
     * Returns a list holding the single Build produced by the builder. Stub-only calls stop after
     * building, without deploying or removing old builds.
     */
    private List<Build> _deploy(String outputDirectory, MultiOrgNode multiOrgNode, boolean doPostRuleGenCommand, boolean generateOnlyStubFile) throws ServiceException
    {
        List<Build> buildPackageList = new ArrayList<Build>();
        // When no post-generation command is requested, "hostname" is passed in place of the
        // configured deployment script.
        String postCommand = doPostRuleGenCommand ? getProperty("deployment_script_webapp") : "hostname";
        DeploymentBuilder deploymentBuilder = new DeploymentBuilder();
        // Every collaborator is handed to the builder before build() is called, so each must
        // already be injected into this service.
        deploymentBuilder.setRulesService(this);
        deploymentBuilder.setAuthorizationManager(_authorizationManager);
        deploymentBuilder.setQueueService(_queueService);
        deploymentBuilder.setRuleRepositorySevice(_ruleRepositoryService);
        deploymentBuilder.setMultiOrgService(_multiOrgService);
        deploymentBuilder.setDataMaskingService(_dataMaskingService);
        deploymentBuilder.setDAO(_dao);
        deploymentBuilder.setCreateUser(getUser());
        deploymentBuilder.setStubFile(generateOnlyStubFile);

        String templateName = getProperty("deployment_template");
        if (templateName == null || templateName.length() == 0) {
            templateName = "deployment.xml";
        }

        List expiredBuildIds = null;
        int expireAfter = (int) getNumericProperty("deployment_expires_after", 0);
        // The default is 0: a setting of 0 or less skips expiry.
        if (expireAfter > 0) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("days", expireAfter);
            params.put("tenantId", multiOrgNode.getId());
            // Expired build IDs for this node's tenant ID are fetched before the new build is
            // created; they are used only after a full deploy.
            expiredBuildIds = _dao.retrieveList("getbuildsolderthan", params);
        }

        deploymentBuilder.setTenantRootMultiOrgNode(multiOrgNode);

        // The build always happens; deploying and removing expired builds happen only for a full,
        // non-stub deployment.
        Build buildPackage = deploymentBuilder.build(templateName, outputDirectory);
        buildPackageList.add(buildPackage);
        if (!generateOnlyStubFile) {
        	deploymentBuilder.deploy(outputDirectory, postCommand, null);

        	if (expiredBuildIds != null && !expiredBuildIds.isEmpty()) {
                // remove build packages created more than expireAfter days ago from the deployment location
        		deploymentBuilder.removeBuildsOlderThan(outputDirectory, expiredBuildIds);
        	}
        }

        return buildPackageList;
    }

    @Override
    public RuleEstimate estimate(String name, int noRecontactDays, boolean dampenFirings,
                                 boolean reportPerRule, boolean reportPerFraudType,
                                 boolean reportTotalCounts, boolean pipeResultsToSummary,
                                 String sample, boolean cacheUserVars,
                                 boolean sortInSas, boolean reportRedistributableAlerts,
                                 String requestedKeyTypes, List<RuleItem> rulesOfInterest,
                                 Date start, Date end, boolean excludeTestingRules, 
						         String filterAccount, Long businessUnitId) throws ServiceException
    {
        // Delegates to the wider overload, passing an empty string as the argument between
        // filterAccount and businessUnitId; all other arguments pass through unchanged.
        return estimate(name, noRecontactDays, dampenFirings, reportPerRule,
                        reportPerFraudType, reportTotalCounts, pipeResultsToSummary, sample, cacheUserVars,
                        sortInSas, reportRedistributableAlerts, requestedKeyTypes, rulesOfInterest,
                        start, end, excludeTestingRules, filterAccount, "", businessUnitId);
    }
}
