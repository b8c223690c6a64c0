package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.DeleteEstimateResultsFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.Build;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleAction;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

    /**
     * This class is used as the lookup base for localized resource strings.
     */
    private static final Class<RulesServiceImpl> RF_CLASS = RulesServiceImpl.class;

    /** Rule management service */
    private RuleRepositoryService _ruleRepositoryService;

    private QueueService _queueService;

    private DataMaskingService _dataMaskingService;

    private LookupListService _lookupListService;

    /** Rule types */
    private List<RuleType> ruleTypes;

    /** The actions map */
    private HashMap<Integer, RuleAction> actionsMap = new HashMap<Integer, RuleAction>();

    private Map<String, Integer> segmentHeaderSizes = null;

    private Integer maxHighlightExpressionLength;

    private static final boolean IGNORE_TEST_RULES = true;

    private Map<Object, String> sasAccessEngineNames = new HashMap<Object, String>();

    private Map<Object, String> sasAccessPathNames = new HashMap<Object, String>();

    public static final String SOR_ACRONYM = "SOR";

    private static final String TDR_ACRONYM = "TDR";

    public static final String SOR_JNDI_NAME = "java:comp/env/sascfds";

    private static final String TDR_JNDI_NAME = "java:comp/env/sastdrds";

    private static final Set<String> DEPRECATED_TENANT_MACROS = new HashSet<String>(
            Arrays.asList(new String[]{"%HASANYVARIABLERULEFIRED", "%HASANYAUTHORIZATIONRULEFIRED",
                    "%ACTION_EXIT_AUTH_RULES"}));

    private static final Set<String> TENANT_ONLY_MACROS = new HashSet<String>(Arrays.asList(new String[]{
            "%HASANYRULEFIRED", "%ACTION_EXIT_ALL_RULES"}));

    private static final String ERROR_DUPLICATE_INSERT = "ERROR: DUPLICATE INSERT ";

    private static final String ERROR_DATA_TRUNCATED = "ERROR: DATA TRUNCATED ";

    private enum MetadataAttribute {URL, PRODUCT}

    private Boolean allowSmhAsSegmentKey = null;

    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    private final Log log = LogFactory.getLog(getClass().getName());

    private String systemOfRecordRoot = null;

    private Integer _tenantLength = null;

    private Map<Integer, String> tenantMultiOrgNodeKeyMap = null;

    private Long tenantMultiOrgNodeKeyMapVintage = null;

    private boolean lookupListLoaderScriptLoaded = false;

    /**
     * These formats pad with leading zeros to a fixed width. For example, Z3 formats 7 as "007"
     * and Z2 formats 5 as "05".
     */
    private static final DecimalFormat Z18 = new DecimalFormat("000000000000000000");

    private static final DecimalFormat Z2 = new DecimalFormat("00");

    private static final DecimalFormat Z3 = new DecimalFormat("000");

    private static final DecimalFormat Z5 = new DecimalFormat("00000");

    private static FastDateFormat localFormat = FastDateFormat.getInstance("MM/dd/yyyy HH:mm:ss.SSSS");

    private static final Pattern APOSTROPHE_PATTERN = Pattern.compile("'");

    private static final int MAX_LINE_WIDTH = 70;

    private static final String INDENTATION = "   ";

    /**
     * This allows an optional sign, 1 to 32 integer digits, and an optional fraction. "12." and
     * "-3.50" match, but ".5" and "1e3" do not.
     */
    private static final Pattern VARIABLE_NUMERIC_VALUE_PATTERN = Pattern.compile("^[+-]?\\d{1,32}(\\.\\d*)?$");

    /**
     * As a whole-string match, this rejects "0" and leading zeros such as "01".
     */
    private static final Pattern POSITIVE_INTEGER_PATTERN = Pattern.compile("[1-9][0-9]*");

    public static String HIGHLIGHT_TABLE_TYPE = "highruleview";

    public Map<String, List<Map<String, Object>>> updatedClientSegmentAcronyms =
            new HashMap<String, List<Map<String, Object>>>();

    /**
     * LinkedHashSet keeps the listed column order when the set is iterated.
     */
    private static Set<String> HIGHLIGHT_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
            "RULE_LINK_COUNT", "FIRING_RULE_ID", "RULE_NAME"}));

    private static Set<String> HIGHLIGHT_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
            "HIGHLIGHT_ID", "FIRING_RULE_VERSION"}));

    public static String NOTE_TABLE_TYPE = "notetranview";

    private static Set<String> NOTE_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
            "RULE_ID", "NOTE_TEXT", "${hKey}"}));

    private static Set<String> NOTE_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
            "NOTED_ID", "RULE_VERSION"}));

    public static String LINK_TABLE_TYPE = "highlinkview";

    private static Set<String> LINK_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
            "HIGHLIGHT_ID", "FIRING_RULE_ID", "RULE_NAME"}));

    private static Set<String> LINK_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList(new String[]{
            "FIRING_RULE_VERSION", "LINK_ID"}));

    /**
     * A letter followed by at most 31 word characters gives 32 characters in all, the same as
     * LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH.
     */
    private static final Pattern LOOKUP_LIST_FIELD_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,31}$");

    private static final int LOOKUP_LIST_KEY_FIELD_NAME_MAX_LENGTH = 32;

    public static final int LOOKUP_LIST_DATA_FIELD_NAME_MAX_LENGTH = 28;

    /**
     * A letter followed by at most 23 word characters, so lookup list names are at most 24
     * characters long.
     */
    private static final Pattern LOOKUP_LIST_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,23}$");

    private static final int LOOKUP_LIST_FIELDS_LIST_MAX_LENGTH = 3999;

    private static final int LOOKUP_LIST_KEY_FIELD_COUNT_MAX = 20;

    private static final int LOOKUP_LIST_DESC_MAX_LENGTH = 100;

    private static final String LOOKUP_LIST_INTERNAL_SCRIPT_DIR = "/com/ralnoro/finserv/creditfraud/rules/service/scripts/";

    private static final String LOOKUP_LIST_INTERNAL_SCRIPT_NAME = "ftp_lookup_list";

    private static final Integer WILDCARD_VALUE = -9999999;

    private static final String ENDLINE = System.getProperty("line.separator");

    private static final String FILESEP = System.getProperty("file.separator");

    /**
     * CRLF is always "\r\n", whereas ENDLINE depends on the platform running the code.
     */
    private static final String CRLF = "\r\n";

    private static final String LOOKUP_LIST_INIT_TYPE_PREFIX = "lookupList";

    private static final int MAX_FIELD_DESC_LENGTH = 255;

    private static final int BUCKET_SIZE = 8;

    private static final String NUMERIC_VARIABLE_TYPE = "Numeric";

    private static final String LEGAL_VARIABLE_PREFIX_CHARACTERS = "abcdefghijklmnopqstvwxyz0123456789";

    /**
     * Like LEGAL_VARIABLE_PREFIX_CHARACTERS, this character class leaves out the letters r and u.
     */
    private static final Pattern LEGAL_VARIABLE_PREFIX_CHARACTER_PATTERN = Pattern.compile("[a-q,s-t,v-z,0-9]");

    private static final int MAX_SEGMENT_DESC_LENGTH = 250;

    private static int MAX_USER_SEGMENTS_TOTAL_LENGTH = 30000;

    private static int MAX_USER_SEGMENT_LENGTH = 30000;

    private static int MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH = 22000;

    private static int MAX_CLIENT_INPUT_SEGMENT_LENGTH = 22000;

    private static final String MAX_USER_SEGMENT_LENGTH_NAME = "max_user_segment_length";

    private static final String MAX_USER_SEGMENTS_TOTAL_LENGTH_NAME = "max_user_segments_total_length";

    private static final String MAX_CLIENT_INPUT_SEGMENT_LENGTH_NAME = "max_client_input_segment_length";

    private static final String MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH_NAME = "max_client_input_segments_total_length";

    private static boolean loaded = false;

    private static final int MAX_SEGMENT_KEY_LENGTH = 100;

    private static final int MAX_KEY_FIELD_COUNT = 10;

    private static final boolean OCCUPIED_BUCKET = true;

    private static final String VARIABLE_LIST_ELEM = "VariableList";

    private static final String VARIABLE_ELEM = "Variable";

    private static final String VARIABLE_FIELD_DESC_ATTR = "FieldDesc";

    private static final String VARIABLE_FIELD_BUSINESS_NAME_ATTR = "FieldBusinessName";

    private static final String VARIABLE_FIELD_LENGTH_ATTR = "FieldLength";

    private static final String VARIABLE_FIELD_NAME_ATTR = "FieldName";

    private static final String VARIABLE_INITIAL_VALUE_ATTR = "InitialValue";

    private static final String VARIABLE_TYPE_ATTR = "VariableType";

    private static final String VARIABLE_DATA_POP_ATTR = "VariableDataPop";

    private static final String VARIABLE_DATA_MASKING_ATTR = "VariableDataMasking";

    private static final String VARIABLE_FIELD_OFFSET_ATTR = "FieldOffset";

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
     * This cache is static, so it is shared by every instance of this service.
     */
    private static Map<String, String> lookupListLocationCache = new HashMap<String, String>();

    private static final int BUFSIZE = 4000;

    public static String CVS_BUILD_INFO = null;

    public RuleRepositoryService getRuleRepositoryService() {
        return _ruleRepositoryService;
    }

    public void setRuleRepositoryService(RuleRepositoryService ruleRepositoryService) {
        _ruleRepositoryService = ruleRepositoryService;
    }

    public QueueService getQueueService() {
        return _queueService;
    }

    public void setQueueService(QueueService queueService) {
        _queueService = queueService;
    }

    public DataMaskingService getDataMaskingService() {
        return _dataMaskingService;
    }

    public void setDataMaskingService(DataMaskingService dataMaskingService) {
        _dataMaskingService = dataMaskingService;
    }

    public LookupListService getLookupListService() {
        return _lookupListService;
    }

    public void setLookupListService(LookupListService lookupListService) {
        _lookupListService = lookupListService;
    }

    /**
     * Deletes an Estimate's results.
     *
     * @param estimate                  Estimate we want to delete.
     * @param ignoreResultDeletionFailure If true, do not throw an exception upon result
     *                                  deletion failure
     * @throws ServiceException
     * @throws DeleteEstimateResultsFailedException
     *
     */
    @Override
    public void deleteEstimate(RuleEstimate estimate, boolean ignoreResultDeletionFailure)
            throws ServiceException, DeleteEstimateResultsFailedException {

        if (log.isDebugEnabled())
            log.info("Entering deleteEstimate " + estimate.getId() + " "
                    + ignoreResultDeletionFailure);
        Estimator estimator = new Estimator();
        estimator.setDAO(_dao);
        // Results are deleted under the system of record ID, which matches the directory layout
        // used by streamXlsFile.
        String multiOrgNodeKey = getSystemOfRecordID();
        estimator.delete(estimate, ignoreResultDeletionFailure, getUser(),
                getProperty("estimate_results_dir_sasiom"),
                getProperty("estimate_results_dir_webapp"), multiOrgNodeKey);
        if (log.isDebugEnabled())
            log.info("Exiting deleteEstimate");
    }

    /**
     * Auxiliary method to stream a file
     *
     * @param directory The directory name of the file to stream
     * @param fileName  The file name
     * @param out       An output writer
     * @throws java.io.IOException
     * @throws ServiceException
     */
    @Override
    public void streamFile(String directory, String fileName, PrintWriter out)
            throws IOException, ServiceException {
        String sep = System.getProperty("file.separator");
        if (directory != null && !directory.endsWith(sep))
            directory += sep;
        if (log.isDebugEnabled())
            log.info("Reading " + directory + fileName);
        BufferedInputStream in = null;
        int count = 0;
        try {
            File target = new File(directory + fileName);
            // The containment check runs only when a directory is given.
            if (directory != null) {
                // Both paths are canonicalized so that "..", "." and symbolic links in fileName
                // are resolved before the containment check, and any file outside directory is
                // rejected. basePath is given a trailing separator, so a sibling such as
                // "/res/abc2" does not pass the prefix test for "/res/abc".
                String basePath = new File(directory).getCanonicalPath();
                if (!basePath.endsWith(File.separator))
                    basePath += File.separator;
                target = target.getCanonicalFile();
                if (!target.getPath().startsWith(basePath))
                    throw new IOException("Invalid file name: " + fileName);
            }
            in = new BufferedInputStream(new FileInputStream(target));
            int c;
            // The file is copied one byte at a time, and each byte is written as a single char
            // with the same value.
            while ((c = in.read()) != -1) {
                out.write(c);
                count++;
            }
        }
        finally {
            // Both streams are closed here, including the writer passed in by the caller, so the
            // caller must not write to out after this method returns.
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (log.isDebugEnabled())
                log.info("Read " + count + " bytes from " + directory + fileName);
        }
    }

    /**
     * Method to stream an estimate results file.
     *
     * @param estimateIdStr String version of estimate id
     * @param fileName      The file name
     * @param out           An output writer
     * @throws java.io.IOException
     * @throws ServiceException
     */
    @Override
    public void streamXlsFile(String estimateIdStr, String fileName, PrintWriter out)
            throws IOException, ServiceException {
        if (StringUtil.isEmptyIgnoreSpace(estimateIdStr))
            throw new ServiceException(new ResourceEntry(
                    "rules.ruleAction.ruleService.estimateIDMissing.txt"));
        String sep = System.getProperty("file.separator");
        String multiOrgNodeKey = getSystemOfRecordID();
        // The path is the webapp results directory, then the system of record ID, then the
        // estimate's root name. A non-numeric estimate id throws NumberFormatException. A blank id
        // is rejected above with a ServiceException.
        String directory = getProperty("estimate_results_dir_webapp") + sep + multiOrgNodeKey + sep
                + Estimator.getRootName(new Integer(estimateIdStr)) + sep;
        streamFile(directory, fileName, out);
    }

    /**
     * Does nothing in this implementation.
     *
     * @param m The model
     * @throws ServiceException
     */
    public void deleteModel(Model m) throws ServiceException {
    }

    /**
     * Obtains full path for the a result directory.
     *
     * @param propName property name
     * @throws ServiceException exception
     */
    @Override
    public String getResultDirectory(String propName) throws ServiceException {
        return getResultDirectory(propName, null);
    }

    /**
     * Obtains full path for the a result directory. The system of record id is
     * appended to the root directory path unless the path already ends with it.
     *
     * @param propName     property name
     * @param exceptionMsg exception message
     * @return full path for the result directory
     * @throws ServiceException exception
     */
    @Override
    public String getResultDirectory(String propName, String exceptionMsg)
            throws ServiceException {
        String property = getProperty(propName);

        // A blank property returns "" when exceptionMsg is null. Otherwise exceptionMsg is treated
        // as a resource key and resolved against this class.
        if (StringUtil.isEmptyIgnoreSpace(property)) {
            // if exception message undefined, just return empty string
            if (exceptionMsg != null) {
                // otherwise, return localized exception message
                throw new ServiceException(ResourceFactory.getString(RF_CLASS, exceptionMsg));
            } else {
                return "";
            }
        }
        property = property.trim();
        String morg = getSystemOfRecordID();

        // The separator is guessed from the configured path. Any backslash means "\", otherwise
        // "/". For example, with an ID of ABC, "C:\res" becomes "C:\res\ABC", "/data/res/" becomes
        // "/data/res/ABC", and "/data/res/ABC/" is returned unchanged.
        String sep = (property.indexOf("\\") < 0) ? "/" : "\\";
        if (!property.endsWith(morg) && !property.endsWith(morg + sep)) {
            if (property.endsWith(sep)) {
                property += morg;
            } else {
                property += sep + morg;
            }
        }
        return property;
    }

    /**
     * Generate a build from the rules and state of the database for the target system of
     * record. Deployment resources for the Global organization are created if their stub
     * file does not already exist.
     *
     * @param multiOrgNodeKey the id of the organization node for which the build should be
     *        generated
     *
     * @return the deployment structure.
     * @throws ServiceException if the deployment location property is not set.
     */
    @Override
    public Build deploy(String multiOrgNodeKey)
            throws ServiceException {
        String outputDirectory = getProperty("deployment_location_webapp");
        if ((outputDirectory == null) || (outputDirectory.length() == 0)) {
            throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS, "property_not_found", "deployment_location_webapp"));
        }

        // The Global stub is generated only when no stub file exists yet for the system of record.
        // It is built as a stub only and runs no post-generation command.
        if (!DeploymentBuilder.stubFileExists(outputDirectory, getSystemOfRecordID())) {
            MultiOrgNode globalNode = new MultiOrgNode();
            // The hard-coded Global node is used only for stub generation and is not read from the
            // multi-org service.
            globalNode.setId(1);
            globalNode.setKey("A     ");
            globalNode.setName("GLOBAL");
            globalNode.setLabel("Global");
            _deploy(outputDirectory, globalNode, false, true);
        }
        List<String> keys = new ArrayList<String>();
        keys.add(multiOrgNodeKey);
        List<MultiOrgNode> nodeList = _multiOrgService.getMultiOrgNodeByKey(keys);
        // Only the first node returned for the key is deployed. An empty result makes get(0) throw
        // IndexOutOfBoundsException.
        MultiOrgNode tenantMultiOrgNode = nodeList.get(0);
        return _deploy(outputDirectory, tenantMultiOrgNode, true, false);

    }

    private Build _deploy(String outputDirectory, MultiOrgNode multiOrgNode,
                          boolean doPostRuleGenCommand, boolean generateOnlyStubFile)
            throws ServiceException {

        // Without a post-generation command, "hostname" is passed in place of the configured
        // deployment script.
        String postCommand = doPostRuleGenCommand
                ? getProperty("deployment_script_webapp") : "hostname";

        DeploymentBuilder deploymentBuilder = new DeploymentBuilder();
        deploymentBuilder.setRulesService(this);
        deploymentBuilder.setAuthorizationManager(_authorizationManager);
        deploymentBuilder.setQueueService(_queueService);
        deploymentBuilder.setRuleRepositorySevice(_ruleRepositoryService);
        deploymentBuilder.setMultiOrgService(_multiOrgService);
        deploymentBuilder.setDataMaskingService(_dataMaskingService);
        deploymentBuilder.setDAO(_dao);
        deploymentBuilder.setCreateUser(getUser());
        deploymentBuilder.setStubFile(generateOnlyStubFile);

        // By default, use the standard template resource name
        // delivered with the product
        String templateName = getProperty("deployment_template");
        if ((templateName == null) || (templateName.length() == 0)) {
            templateName = "deployment.xml";
        }

        // check if we have to expire old deployment packages
        List<Map<String, Object>> expiredBuildIds = null;

        // The default is 0 days, so the expiry query runs unless the property is negative. A
        // negative value turns expiry off.
        int expireAfter = (int) this.getNumericProperty("deployment_expires_after", 0L);

        if (expireAfter >= 0) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("days", expireAfter);
            params.put("tenantId", multiOrgNode.getId());
            // The expired builds are looked up before the new build is generated. They are removed
            // only after a full deploy, never for a stub-only build.
            expiredBuildIds = _dao.getAll("getbuildsolderthan", params,
                    ITypeLiteral.MAP_SO.refClass());
        }

        deploymentBuilder.setTenantRootMultiOrgNode(multiOrgNode);

        Build buildPackage = deploymentBuilder.build(templateName, outputDirectory);

        if (!generateOnlyStubFile) {
            deploymentBuilder.deploy(outputDirectory, postCommand, null);
            if (expiredBuildIds != null && !expiredBuildIds.isEmpty()) {
                deploymentBuilder.removeBuildsOlderThan(outputDirectory, expiredBuildIds);
            }
        }

        // Save all the SEGMENT_ACRONYM value changes collected by the build
        this.updatedClientSegmentAcronyms = deploymentBuilder.updatedClientSegmentAcronyms;

        return buildPackage;
    }

    @Override
    public RuleEstimate estimate(String name, int noRecontactDays, boolean dampenFirings, boolean reportPerRule,
                                 boolean reportPerFraudType, boolean reportTotalCounts,
                                 boolean pipeResultsToSummary, final String sample, boolean cacheUserVars, boolean sortInSas,
                                 boolean reportRedistributableAlerts, String requestedKeyTypes, List<RuleItem> rulesOfInterest,
                                 Date start, Date end, boolean excludeTestingRules, String filterAccount, Long businessUnitId)
            throws ServiceException {
        // Delegates to the full overload with an empty string in the argument slot before
        // businessUnitId.
        return estimate(name, noRecontactDays, dampenFirings, reportPerRule,
                reportPerFraudType, reportTotalCounts, pipeResultsToSummary, sample, cacheUserVars,
                sortInSas, reportRedistributableAlerts, requestedKeyTypes, rulesOfInterest, start,
                end, excludeTestingRules, filterAccount, "", businessUnitId);
    }

    /**
     * Accepts .sas7bdat files, except those starting with "sor_", and .csv files. It rejects names
     * starting with "upload_temp" and any name in excludeInuseFiles. All checks are
     * case-sensitive, and in-use names must match exactly.
     */
    private class LookupListFilenameFilter implements FilenameFilter {

        private List<String> excludeInuseFiles;

        public LookupListFilenameFilter(List<String> excludeInuseFiles) {
            this.excludeInuseFiles = excludeInuseFiles;
        }

        @Override
        public boolean accept(File dir, String fileName) {
            if (fileName.endsWith(".sas7bdat")) {
                if (fileName.startsWith("sor_")) {
                    return false;
                }
            } else if (!fileName.endsWith(".csv")) {
                return false;
            }
            if (fileName.startsWith("upload_temp")) {
                return false;
            }
            if (excludeInuseFiles.contains(fileName)) {
                return false;
            }
            return true;
        }
    }
}
