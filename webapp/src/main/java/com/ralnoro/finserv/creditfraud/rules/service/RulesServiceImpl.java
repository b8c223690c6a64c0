package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationDecisionMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationParameters;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationQueueMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRule;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRuleMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationTimeMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateRuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTransactionInfo;
import com.ralnoro.finserv.creditfraud.rules.service.criteria.IRuleCriteria;
import com.ralnoro.finserv.creditfraud.rules.util.ParameterMapWrapper;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import java.util.Locale;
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
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationMetrics;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelImpl;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import org.apache.commons.io.FileUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.io.FileWriter;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import java.util.Collections;
import javax.servlet.http.HttpServletRequest;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import java.lang.reflect.Method;
import javax.servlet.http.HttpSession;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants.TransactionSource;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.UnlikelyUserVariableException;
import com.ralnoro.finserv.creditfraud.rules.VariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.sql.DatabaseMetaData;
import java.util.TreeMap;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import com.ralnoro.finserv.creditfraud.rules.VariableTypeNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import java.io.InputStream;
import java.io.StringWriter;
import org.apache.struts.util.MessageResources;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import com.ralnoro.finserv.creditfraud.rules.domain.MaxSegmentCounts;
import org.apache.struts.util.LabelValueBean;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNameException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNumericValueException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateNameException;
import com.ralnoro.finserv.creditfraud.rules.ModelingVariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.UserVariableDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.UserVariableValueTooLongException;
import com.ralnoro.finserv.creditfraud.rules.VariableAlreadyDeployedException;
import com.ralnoro.finserv.creditfraud.rules.domain.FreeBucket;
import java.util.Comparator;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.OseServer;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDefinitionException;
import com.ralnoro.finance.fraud.engine.client.jmx.LookupListException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.util.CsvReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import org.apache.commons.codec.binary.Base64;
import com.ralnoro.finserv.creditfraud.rules.domain.UploadedFileInfo;
import com.ralnoro.finserv.creditfraud.rules.LookupListMismatchException;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.PathValidator;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import javax.servlet.ServletInputStream;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentKeys;
import com.ralnoro.finserv.creditfraud.webapp.domain.Segment;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.DeploymentPackage;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionAction;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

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

    private static boolean clientLoaded = false;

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

        // The default is 0 days: a value of 0 or less turns expiry off.
        int expireAfter = (int) this.getNumericProperty("deployment_expires_after", 0L);

        if (expireAfter > 0) {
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

    /**
     * {@inheritDoc}
     */
    public RuleEstimate estimate(String name, int noRecontactDays, boolean dampenFirings, boolean reportPerRule,
            boolean reportPerFraudType, boolean reportTotalCounts, boolean pipeResultsToSummary, String sample,
            boolean cacheUserVars, boolean sortInSas, boolean reportRedistributableAlerts, String requestedKeyTypes,
            List<RuleItem> rulesOfInterest, Date start, Date end, boolean excludeTestingRules,
            String filterAccount, String whereClause, Long businessUnitId) throws ServiceException {
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        QueueService queueService = (QueueService) appRegistry.getBean("queueService");

        boolean isDebug = name.toUpperCase().startsWith("DEBUG");
        List<Integer> ruleIds = new ArrayList<Integer>();
        for (RuleItem rule : rulesOfInterest) {
            ruleIds.add(rule.getId());
        }
        EstimationParameters parameters = new EstimationParameters().setName(name)
                .setNoRecontactDays(noRecontactDays).setDampenFirings(dampenFirings).setReportPerRule(reportPerRule)
                .setReportPerFraudType(reportPerFraudType).setReportTotalCounts(reportTotalCounts)
                .setCacheUserVars(cacheUserVars).setSortInSas(sortInSas)
                .setReportRedistributableAlerts(reportRedistributableAlerts).setRequestedAlertTypes(requestedKeyTypes)
                .setRuleIds(ruleIds).setStartGmtDate(start).setEndGmtDate(end)
                .setExcludeTestingRules(excludeTestingRules).setFilterAccount(filterAccount)
                .setWhereClause(whereClause).setDebug(isDebug);
        return submitEstimationInBackground(createEstimation(businessUnitId, parameters));
    }

    @Override
    public List<String> getBatchKeysWrapped() throws ServiceException {

        return _ruleRepositoryService.getBatchKeysWrapped();
    }

    @Override
    public List<String> getBatchHeaderTrailerExpressions() throws ServiceException {

        return _ruleRepositoryService.getBatchHeaderTrailerExpressions();
    }

    @SuppressWarnings("unchecked")
    public Collection<ModelImpl> getActiveModels() throws ServiceException {
        return null;
    }

    @SuppressWarnings("unchecked")
    public Collection<ModelImpl> getAllModels() throws ServiceException {

        List<ModelImpl> models = _dao.getAll("getModels", new HashMap<String, Object>(), ModelImpl.class);

        return models;
    }

    @SuppressWarnings("unchecked")
    public Collection<Object> getAllRuleRelatedSegments() throws ServiceException {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<MultiOrgNode> getChildNodes(MultiOrgNode parent) throws ServiceException {

        List<MultiOrgNode> children = new ArrayList<MultiOrgNode>();
        if (parent != null) {
            children = _dao.getAll("getMultiOrgNodeChildren", parent.getId(), MultiOrgNode.class);
        }
        return children;
    }

    @Override
    public RuleEstimate setEstimateStatusAndFetch(Integer id, String userId, BusinessUnitItem businessUnit)
            throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("estimateId", id);

        if (businessUnit != null) {
            params.put("businessUnitId", businessUnit.getBuId());
        }

        RuleEstimate estimate = _dao.get("getEstimate", params, RuleEstimate.class);
        setEstimateStatusFromLogIfNotDoneSoYet(estimate, true /* rescanFailures */);
        return estimate;
    }

    /**
     * param: businessUnit - use the business unit to limit the result set. if it is null, default to
     * retrieve all the estimates.
     */
    @Override
    public Map<String, Integer> getEstimateCountsByUser(BusinessUnitItem businessUnit) throws ServiceException {

        Map<String, Object> params = new HashMap<String, Object>();
        if (businessUnit != null) {
            params.put("businessUnitId", businessUnit.getBuId());
        }
        List<Map<String, Object>> results = _dao.getAll("getEstimateCountsByUser", params, ITypeLiteral.MAP_SO.refClass());
        int total = 0;
        Map<String, Integer> estimateCountMap = new HashMap<String, Integer>();
        Iterator<Map<String, Object>> iter = results.iterator();
        Map<String, Object> result;
        Integer count;
        while (iter.hasNext()) {
            result = iter.next();
            count = (Integer) result.get("COUNT");
            estimateCountMap.put((String) result.get("USERID"), count);
            total = total + count;
        }
        estimateCountMap.put("all", new Integer(total));
        return estimateCountMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setI18nQueueName(List<Map<String, Object>> rows) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Looking up possible I18N queue_name");
        }
        if (rows == null || rows.size() <= 0) {
            return;
        }
        boolean gotQueueId = false;
        boolean gotQueueName = false;
        Iterator<String> it = rows.get(0).keySet().iterator();
        while (it.hasNext()) {
            String columnName = (it.next());
            if (columnName.trim().equals("QUEUE_ID")) {
                gotQueueId = true;
                if (gotQueueName) {
                    break;
                }
            } else if (columnName.trim().equals("QUEUE_NAME")) {
                gotQueueName = true;
                if (gotQueueId) {
                    break;
                }
            }
        }
        if (gotQueueId && gotQueueName) {
            Map<String, String> queueMap = new HashMap<String, String>();
            Map<String, Object> row = null;
            Iterator<Map<String, Object>> it1 = getQueues().iterator();
            while (it1.hasNext()) {
                row = (it1.next());
                queueMap.put(row.get("QUEUE_ID").toString(), (String) row.get("QUEUE_NAME") + " ("
                        + ((String) row.get("QUEUE_STATUS")).trim() + ")");
            }
            Object queueId = null;
            String queueName = null;
            Iterator<Map<String, Object>> it2 = rows.iterator();
            while (it2.hasNext()) {
                row = (it2.next());
                queueId = row.get("QUEUE_ID");
                queueName = (queueId == null) ? null : queueMap.get(queueId.toString());
                if (queueId != null && queueName != null) {
                    row.put("QUEUE_NAME", queueName);
                }
            }
        }
        return;
    }

    /**
     * Description: Gets the parsed estimate report data rows for UI renderer
     * 
     * @param estimate
     * @param summaryLevel
     * @param fireTypeName
     * @param userName
     * @param locales
     * @return Collection of estimation report data rows
     * @exception ServiceException
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection getEstimateReport(RuleEstimate estimate, String summaryLevel, String fireTypeName,
            String userName, Enumeration locales) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("getEstimateReport: summaryLevel=" + summaryLevel + " fireTypeName=" + fireTypeName + " estimate="
                    + estimate);
        }
        Integer estimateId = estimate.getId();
        List reportRows = new ArrayList();
        List rows = getEstimateResults(estimateId, new Integer(1), null,
                "summary_" + summaryLevel
                        + ((StringUtil.isEmptyIgnoreSpace(fireTypeName)) ? "" : "_" + fireTypeName), userName);
        if (log.isDebugEnabled()) {
            log.info("estimateReport rows:\n" + StringUtils.toString(rows, "\n"));
        }
        if ("alert".equalsIgnoreCase(summaryLevel)) {
            reportRows = rows;
        } else {
            Map<String, String> options = estimate.getOptionsMap();
            long days = estimate.getDaysInRun();
            Iterator<Map<String, Object>> rowsIter;
            Map<String, Object> row;
            if (options.containsKey("PerFraud") && !StringUtil.isEmptyIgnoreSpace(fireTypeName)) {
                Map<String, String> fraudTypes = getFraudTypes(locales);
                String unrecognized = getResourceBundleUtil().getString(
                        "rules.ruleEstimatesSummaryTable.fraudType.unrecogonized.txt", locales);
                String rowFraudCode;
                for (Map<String, Object> r : (List<Map<String, Object>>) rows) {
                    rowFraudCode = (String) r.get("FRAUD_TYPE_CODE");
                    // a missing code is matched as "" below, which is always present
                    if (rowFraudCode != null && !fraudTypes.containsKey(rowFraudCode)) {
                        fraudTypes.put(rowFraudCode, rowFraudCode + unrecognized);
                        if (log.isDebugEnabled()) {
                            log.info("Unrecognized fraud type in transaction archive: " + rowFraudCode);
                        }
                    }
                }
                if (log.isDebugEnabled()) {
                    log.info("FraudTypes: " + fraudTypes);
                }
                Iterator<String> typesIter = fraudTypes.keySet().iterator();
                int gov = rows.size() + 2;
                rowsIter = rows.iterator();
                String typesFraudCode;
                if (rowsIter.hasNext()) {
                    row = (rowsIter.next());
                    rowFraudCode = (String) row.get("FRAUD_TYPE_CODE");
                    rowFraudCode = (rowFraudCode == null) ? "" : rowFraudCode;
                    while (true) {
                        typesFraudCode = (typesIter.next());
                        if (typesFraudCode.equals(rowFraudCode)) {
                            reportRows.add(getReportRow(row, summaryLevel, fireTypeName, options, days, typesFraudCode,
                                    fraudTypes));
                            if (rowsIter.hasNext()) {
                                row = (rowsIter.next());
                                rowFraudCode = (String) row.get("FRAUD_TYPE_CODE");
                                rowFraudCode = (rowFraudCode == null) ? "" : rowFraudCode;
                            } else if (typesIter.hasNext()) {
                                // keep looping
                            } else {
                                break;
                            }
                        }
                        if (typesIter.hasNext()) {
                            // keep looping
                        } else if (rowsIter.hasNext()) {
                            typesIter = fraudTypes.keySet().iterator();
                            if (--gov < 0) {
                                log.warn("Break out of looping report after " + rows.size()
                                        + " iterations (rowFraudCode=" + rowFraudCode + " typesFraudCode="
                                        + typesFraudCode);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.info("reportRows from copy: " + rows.size());
                }
                rowsIter = rows.iterator();
                while (rowsIter.hasNext()) {
                    row = (rowsIter.next());
                    reportRows.add(getReportRow(row, summaryLevel, fireTypeName, options, days, null, null));
                }
            }
        }
        return reportRows;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getReportRow(Map<String, Object> dataRow, String summaryLevel, String fireTypeName,
            Map<String, String> options, long days, String fraudTypeCode, Map<String, String> fraudTypes)
            throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Enter getReportRow: " + dataRow + " summaryLevel=" + summaryLevel + " fireTypeName="
                    + fireTypeName + " options=" + options + " days=" + days + " fraudTypeCode=" + fraudTypeCode
                    + " fraudTypes" + fraudTypes);
        }
        Map<String, Object> reportRow = new LinkedHashMap<String, Object>();

        // Rule name/version
        reportRow.put("RULE_ID_VER", dataRow.get("RULE_ID_VER"));
        reportRow.put("RULE_NAME", dataRow.get("RULE_NAME"));
        reportRow.put("FIRE_TYPE_NAME", dataRow.get("FIRE_TYPE_NAME"));
        if (fraudTypeCode != null) {
            reportRow.put("FRAUD_TYPE_CODE", fraudTypeCode);
            reportRow.put("FRAUD_TYPE_DESC", fraudTypes.get(fraudTypeCode));
            if (days < 0) {
                dataRow = new HashMap<String, Object>();
            }
            if (!StringUtil.isEmptyIgnoreSpace(fraudTypeCode)) {
                reportRow.put("FRAUD_TYPE_BREAKOUT_ROW", "true");
            }
        }
        if (summaryLevel.equals("trx")) {
            String ft = (StringUtil.isEmptyIgnoreSpace(fireTypeName)) ? (String) dataRow.get("FIRE_TYPE_NAME")
                    : fireTypeName;
            EstimationMetrics metrics = new EstimationMetrics(ft, options, "", days, dataRow);
            reportRow.putAll(metrics.getMetricsMap("", ""));
        } else {
            Iterator<AlertType> ait = getAlertTypeInfo(null).values().iterator();
            while (ait.hasNext()) {
                AlertType alertType = ait.next();
                EstimationMetrics metrics = new EstimationMetrics(fireTypeName, options, alertType.getLongName() + "_",
                        days, dataRow);
                reportRow.putAll(metrics.getMetricsMap(alertType.getCode(), alertType.getLongName()));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("Exit getReportRow: " + reportRow);
        }
        return reportRow;
    }

    /**
     * Description: Gets estimation metric labels for UI renderer
     * 
     * @param fireTypeName
     * @param options
     * @param summaryLevel
     * @return Collection of estimation metric labels
     * @exception ServiceException
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<String> getEstimationMetricNames(String fireTypeName, Map<String, String> options, String summaryLevel)
            throws ServiceException {
        List<String> names = new ArrayList<String>();
        if (summaryLevel.equalsIgnoreCase("trx")) {
            names.addAll(EstimationMetrics.getMetricNames(fireTypeName, options, "", ""));
        } else {
            Iterator<AlertType> ait = getAlertTypeInfo(null).values().iterator();
            while (ait.hasNext()) {
                AlertType alertType = ait.next();
                names.addAll(EstimationMetrics.getMetricNames(fireTypeName, options, alertType.getCode(),
                        alertType.getLongName()));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("EstimationMetrics: " + names + " fireTypeName=" + fireTypeName + " summaryLevel=" + summaryLevel
                    + " " + options);
        }
        return names;
    }

    private Map<String, String> getFraudTypes(Enumeration locales) {
        Map<String, String> fraudTypes = new LinkedHashMap<String, String>();
        String any = getResourceBundleUtil().getString("rules.ruleEstimatesSummaryTable.fraudType.any.txt", locales);
        String ok = getResourceBundleUtil().getString("rules.ruleEstimatesSummaryTable.fraudType.ok.txt", locales);
        String unknown = getResourceBundleUtil().getString("rules.ruleEstimatesSummaryTable.fraudType.unknown.txt", locales);
        fraudTypes.put("", any);
        fraudTypes.put(" OK", ok);
        @SuppressWarnings("unchecked")
        List<Map<String, String>> rows = _dao.getAll("getFraudTypes", new HashMap<String, String>(),
                ITypeLiteral.MAP_SS.refClass());
        Map<String, String> row;
        Iterator<Map<String, String>> it = rows.iterator();
        while (it.hasNext()) {
            row = it.next();
            fraudTypes.put(row.get("LOV_CODE").trim(), row.get("LOV_DESC").trim());
        }
        fraudTypes.put("UNK", unknown);
        return fraudTypes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List getEstimateResults(Integer estimateId, Integer firstRow, Integer rowCount, String tableType,
            String userName) throws ServiceException {
        return getEstimateResults(estimateId, firstRow, rowCount, tableType, userName, null /* columns */,
                null /* whereClause */);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List getEstimateResults(Integer estimateId, Integer firstRow, Integer rowCount, String tableName,
            String userName, Collection columns, String suppliedWhereClause) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Entering getEstimateResults: estimateId=" + estimateId + " firstRow=" + firstRow + " rowCount="
                    + rowCount + " tableName=" + tableName + " userName=" + userName + " columns=" + columns
                    + " whereClause=" + suppliedWhereClause);
        }

        List rows = getTableRows("RESULTS." + tableName, firstRow, rowCount, suppliedWhereClause, "estimation",
                estimateId, userName, columns);
        if (log.isDebugEnabled()) {
            log.info("Exiting getEstimateResults: rows.size=" + rows.size() + " rows=" + rows);
        }
        return rows;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List getTableRows(String tableName, Integer firstRow, Integer rowCount, CharSequence whereClause,
            String initType, Integer initNumber, String userName) throws ServiceException {
        return getTableRows(tableName, firstRow, rowCount, whereClause, initType, initNumber, userName, null);
    }

    public List getTableRows(String tableName, Integer firstRow, Integer rowCount, CharSequence whereClause,
            String initType, Integer initNumber, String userName, Collection columns) throws ServiceException {
        return getTableRows(tableName, firstRow, rowCount, whereClause, initType, initNumber, userName, columns,
                Boolean.valueOf(false));
    }

    @Override
    @SuppressWarnings("unchecked")
    public String createXlsFile(String tableName, CharSequence whereClauseChars, Integer estimateId, String userName,
            String vipColumns, String uselessColumns) throws ServiceException {

        final String whereClause = whereClauseChars == null ? "" : whereClauseChars.toString();
        if (log.isDebugEnabled()) 
            log.info("Entering createXlsFile: tableName=" + tableName + " estimateId=" + estimateId + " where=" + whereClause + "\nvipColumns=" + vipColumns + "\nuselessColumns=" + uselessColumns);
        
        // puts the xls file in the same directory as the estimate results set being queried
        final String sep = "/";
        final String multiOrgNodeKey = getSystemOfRecordID();
        final String directory = getProperty("estimate_results_dir_sasiom") + sep + multiOrgNodeKey + sep + Estimator.getRootName(estimateId) + sep;
        final String fileName = tableName.split("\\.")[1].toLowerCase() + "_" + getSafeDirectoryName(userName) + ".xlsx";

        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
        SasBuffer sasStmts = new SasBuffer();
        
        // create the libname to the estimate results directory
        sasStmts.appendSasStmt("libname RESULTS '" + directory + "'");

        // create the xlsx file based on the estimated results data set
        if (log.isDebugEnabled()) log.info("Where for xls: " + whereClause);

        String xlsWhere = "";
        if (!StringUtil.isEmptyIgnoreSpace(whereClause) && whereClause.startsWith("where ")) 
            xlsWhere = " where=" + whereClause.substring(6);
        
        sasStmts.appendLineEnd("%UTL_Export_Excel(");
        sasStmts.appendLineEnd(" tableName=" + tableName + ",");
        sasStmts.appendLineEnd(" where=%nrstr(" + xlsWhere + "),");
        sasStmts.appendLineEnd(" outfile=" + directory + sep + fileName + ",");
        sasStmts.appendLineEnd(" tochar=" + getBigIntegerFieldNames() + ",");
        sasStmts.appendLineEnd(" vipColumns=" + StringUtils.flowLine(vipColumns, 70, "\r\n") + ",");
        sasStmts.appendLineEnd(" uselessColumns=" + StringUtils.flowLine(uselessColumns, 70, "\r\n") + ",");
        sasStmts.appendSasStmt(" dbms=xlsx)");

        if (log.isDebugEnabled()) log.info("Statements to create " + directory + sep + fileName + ":\r\n" + sasStmts);
        sasServer.runStatements(sasStmts.toString());

        // check for errors and handle them accordingly
        if (sasServer.getErrorCount() > 0) {
            final List<String> actualErrorMessages = new ArrayList<String>();
            final String[] errorMessages = sasServer.getErrorMessages().split("\n");
            
            for (int i = 0; i < errorMessages.length; i++) {
                // filter out the error message about a missing (not required) money format & any spaces
                if (! errorMessages[i].contains("NLMNY") && !StringUtil.isEmptyIgnoreSpace(errorMessages[i])) 
                        actualErrorMessages.add(errorMessages[i]);
            }
            // if there are any error messages, throw an exception
            if (actualErrorMessages.size() > 0) {
                final String msg = actualErrorMessages.size() + " errors creating " + directory + sep + fileName + "\r\n";
                    log.error(msg + "\r\n" + sasStmts + "\r\n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
                
                throw new ServiceException(new ResourceEntry(
                        "rules.ruleAction.ruleService.createXslFileFailed.fmt.txt", 
                        new String[] { (actualErrorMessages.size() + ""), (directory + sep + fileName), StringUtils.join(actualErrorMessages, "\n") }));
            }
        }
        if (sasServer.getWarningCount() > 0) {
            log.warn("Warnings creating " + directory + sep + fileName + "\r\n" + sasStmts + "\r\n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        } else if (log.isDebugEnabled()) { 
            log.info("SAS statements and log from creating " + directory + sep + fileName + ":\r\n" + sasStmts + "\r\n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        }       
        return fileName;
    }

    
    private String getBigIntegerFieldNames() {
        final List<String> names = _dao.getAll("getBigIntegerFieldNames", new HashMap(), String.class);
        names.add("INIT_CMX_TRAN_ID");
        return StringUtils.join(names, " ");
    }

    
    @SuppressWarnings("unchecked")
    public List getTableRows(String tableName, Integer firstRow, Integer rowCount, CharSequence whereClause, String initType, Integer initNumber,
            String userName, Collection columns, Boolean applyFormats) throws ServiceException {

        if (log.isDebugEnabled())
            log
                    .info("Entering getTableRows: tableName=" + tableName + " firstRow=" + firstRow + " rowCount=" + rowCount + " whereClause=" + whereClause
                            + " initType=" + initType + " initNumber=" + initNumber + " userName=" + userName + " columns=" + columns + " applyFormats="
                            + applyFormats);
        final long startTime = System.currentTimeMillis();

        // first and last observation numbers; no last observation means no rows are read
        String start = (firstRow < 1) ? "1" : firstRow.toString();
        String lastObs;
        if (rowCount == null) {
            lastObs = "MAX";
        } else {
            lastObs = (rowCount < 1) ? null : Integer.toString(firstRow + rowCount - 1);
        }
        final ArrayList rows = new ArrayList();

        if (lastObs != null) {
            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
            
            // set the libname for an estimate if there is one
            if (initType != null) {
                sasServer.initServerForEstimateResultsQuery(initNumber);
            } else {
                sasServer.initServerForSqlQuery();
            }
    
            PreparedStatement pStatement = null;
            Connection sqlConnection = null;
            int columnCount = 0;
    
            // set applyFormats
            final Properties prop = new Properties();
            final boolean quoteSasNames = columns == null || columns.size() != 1 || !columns.toString().contains("count(*)");
            if (applyFormats && quoteSasNames && initType.startsWith("lookupList")) 
                // the driver defaults to NOT applying formats -- include them
                prop.setProperty("applyFormats", "true");   
            
            // execute SQL query built from:
            final StringBuffer readTableSql = new StringBuffer("select " + getCommaSeparatedValues(columns, quoteSasNames) + " from " + tableName);
            // add (firstobs=N obs=M)
            if (!tableName.startsWith("DICTIONARY")) {
                readTableSql.append("(");
                if (!"1".equals(start)) 
                    // 1 is the default
                    readTableSql.append("firstobs=" + start);
                if (!"MAX".equalsIgnoreCase(lastObs)) 
                    // max is the default
                    readTableSql.append(" obs=" + lastObs);
                readTableSql.append(")");
            }
    
            if (whereClause != null) 
                readTableSql.append(" " + whereClause);
    
            if(log.isDebugEnabled()) log.info("SQL for reading table: " + readTableSql);

            try {
                sqlConnection = sasServer.getSqlConnection(prop);
                pStatement = sqlConnection.prepareStatement(readTableSql.toString());
                pStatement.setMaxFieldSize(32767);

                // execute SQL query
                ResultSet result = null;
                try {
                    result = pStatement.executeQuery();
                } catch (SQLException sqe) {
                    // this is safe, with no corrective action, as long as the SQL is reported
                    log.warn("Unable to read estimation table using: " + readTableSql + "\n"
                            + StringUtils.getPartialStackTrace(sqe, 12));
                }
        
                if (result != null) {
                    // convert the returned rows into a list of maps
                    final ResultSetMetaData rsMeta = result.getMetaData();
                    columnCount = rsMeta.getColumnCount();
                    if (log.isDebugEnabled()) log.info("Column count: " + columnCount);
                    while (result.next()) {
                        Map cols = new HashMap();
                        for (int i = 1; i <= columnCount; i++) {
                            String colname = rsMeta.getColumnName(i).toUpperCase();
                            int colType = rsMeta.getColumnType(i);
                            switch (colType) {
                            /*
                             * CHAR, VARCHAR, CLOB -- remove trailing spaces
                             */
                            case Types.CHAR:
                            case Types.VARCHAR:
                            case Types.CLOB:
                                String s = result.getString(i);
                                cols.put(colname, s.replaceAll("\\s*$", ""));
                                break;
                            /*
                             * BIGINT, DECIMAL, DOUBLE, FLOAT, INTEGER, REAL, SMALLINT, TINYINT -- convert them all to Double so it is easy to process
                             * these values in the rules web app
                             */
                            case Types.BIGINT:
                            case Types.DECIMAL:
                            case Types.DOUBLE:
                            case Types.FLOAT:
                            case Types.INTEGER:
                            case Types.REAL:
                            case Types.SMALLINT:
                            case Types.TINYINT:
                                double dbl = result.getDouble(i);
                                cols.put(colname, result.wasNull() ? null : new Double(dbl));
                                break;
                            /*
                             * Otherwise blindly preserve the original data type
                             */
                            default:
                                cols.put(colname, result.getObject(i));
                            }
                        }
                        // end of row; add columns just added to list of table rows
                        rows.add(cols);
                    }
                }
            } catch (Throwable tbl) {
                String msg = "Exception loading table " + tableName + " from SAS IOM server using: " + readTableSql + " " + tbl.getMessage();
                log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl, 999));
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", new String[] {
                        tableName, readTableSql.toString(), tbl.getMessage() }), tbl);
            } finally {
                try {
                    if (pStatement != null) pStatement.close();
                    if (sqlConnection != null) sqlConnection.close();
                    sasServer.close();
                } catch (Throwable tbl) {
                    log.error("Unable to close SQL connection to SAS via IOM server");
                    tbl.printStackTrace();
                }
            }
        }
        if (log.isDebugEnabled())
            log.info("Exiting getTableRows " + tableName + "(" + whereClause + ") " + rows.size() + " rows"
                    + ((rows.size() > 0) ? ", " + ((Map) (rows.get(0))).size() + " columns" : "") + " in "
                    + (System.currentTimeMillis() - startTime));

        return rows;
    }

    @Override
    public int getTableRowCount(String tableName, CharSequence whereClause, String initType, Integer initNumber,
            String userName) throws ServiceException {
        if (log.isDebugEnabled())
            log.info("Entering getTableRowCount: tableName=" + tableName + " whereClause=" + whereClause + " initType="
                    + initType + " initNumber=" + initNumber + " userName=" + userName);
        
        final long startTime = System.currentTimeMillis();

        // set the libname for an estimate if there is one
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
        if (initType != null) {
            sasServer.initServerForEstimateResultsQuery(initNumber);
        } else {
            sasServer.initServerForSqlQuery();
        }

        PreparedStatement pStatement = null;
        Connection sqlConnection = null;

        // execute SQL query built from:
        StringBuffer countRowsSql = new StringBuffer("select count(*) from " + tableName);

        if (whereClause != null) 
            countRowsSql.append(" " + whereClause);
        if (log.isDebugEnabled()) log.info("SQL for counting rows in table: " + countRowsSql);

        int rowCount = 0;
        try {
            sqlConnection = sasServer.getSqlConnection();
            pStatement = sqlConnection.prepareStatement(countRowsSql.toString());
            pStatement.setMaxFieldSize(32767);

            try {
                // execute SQL query
                ResultSet result = pStatement.executeQuery();

                if (result != null && result.next()) 
                    rowCount = (int)result.getDouble(1);
            } catch (SQLException sqe) {
                // this is safe, with no corrective action, as long as the SQL is reported
                log.warn("Unable to count rows in estimation table using: " + countRowsSql + "\n" + sqe.getMessage());
            }
        } catch (Throwable tbl) {
            String msg = "Exception counting rows in table " + tableName + " from SAS IOM server using: " + countRowsSql + " " + tbl.getMessage();
            log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl, 999));
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.countRowsFailed.nameCriteriaError.fmt.txt", new String[] { tableName,
                    countRowsSql.toString(), tbl.getMessage() }), tbl);

        } finally {

            try {
                if (pStatement != null) pStatement.close();
                if (sqlConnection != null) sqlConnection.close();
                sasServer.close();
            } catch (Throwable tbl) {
                log.error("Unable to close SQL connection to SAS via IOM server");
                tbl.printStackTrace();
            }
        }
        if (log.isDebugEnabled())
            log.info("Exiting getTableRowCount " + tableName + "(" + whereClause + ") " + rowCount + " rows after "
                    + (System.currentTimeMillis() - startTime));

        return rowCount;
    }

    @Override
    public String getWhereExpressionForRedistribution(String queueId, Map<String, String[]> filters) throws ServiceException {
                
        // build WHERE clause from filter values
        final StringBuffer sb = new StringBuffer("(1");
        boolean checkedYes = false;
        boolean checkedNo = false;
        final String[] parm = filters.get("numericFilterColumns");
        Set<String> numericColumns;
        if (parm != null && parm.length > 0) {
            numericColumns = new HashSet(Arrays.asList(parm[0].split(" ")));
        } else {
            numericColumns = new HashSet();
        }
        
        for (String filterName: filters.keySet()) {
            
            // handle CHECKED column
            if (filterName.equals("filterCheck_CHECKED")) {
                String[] filter = filters.get(filterName);
                for (int i = 0; i < filter.length; i++) {
                    if (filter[i].equalsIgnoreCase("YES"))
                        checkedYes = true;
                    else if (filter[i].equalsIgnoreCase("NO"))
                        checkedNo = true;
                }
                
            // handle columns with value sets, a multi-select box for a dropdown list
            } else if (filterName.startsWith("filterCheck_")) {                                    
                String fieldName = filterName.substring(12);
                checkColumnName(fieldName);
                boolean isNumeric = numericColumns.contains(fieldName);
                sb.append(" and " + fieldName + " in (");
                String[] filterValues = filters.get(filterName);
                for (int i = 0; i < filterValues.length; i++) {
                    sb.append(getSqlSafeValue(filterValues[i], fieldName, isNumeric));
                    // numeric values carry no trailing separator of their own
                    if (isNumeric)
                        sb.append(" ");
                }
                sb.append(")");
            } else if (filterName.startsWith("filterText_")) {            
                String value = filters.get(filterName)[0];
                String fieldName = filterName.substring(11);                    
                if (StringUtil.isEmptyIgnoreSpace(value))
                    continue;                 
                checkColumnName(fieldName);
                sb.append(" and " + fieldName + " like " + getSqlSafeValue(value, fieldName, false));
            }
            
        }
        sb.append(")");
        String whereClause;
        if (checkedYes && !checkedNo) {
            whereClause = "YES" + sb.toString();
        } else if (checkedNo && !checkedYes) {
            whereClause = "NO" + sb.toString();
        } else {
            whereClause = sb.toString();
        }
    
        if (log.isDebugEnabled()) log.info("WhereClause for redist: " + whereClause);
        return whereClause;
    }

    
    private void checkColumnName(String fieldName) {
        if (fieldName == null || !fieldName.matches("[A-Za-z_][A-Za-z0-9_]*"))
            throw new IllegalArgumentException("Invalid filter column name: " + fieldName);
    }

    private String getSqlSafeValue(String rawValue, String fieldName, boolean isNumeric) {
        if (isNumeric) {
            // treat the empty string as missing value
            if (StringUtil.isEmptyIgnoreSpace(rawValue))
                return ".";
            try {
                Double value = new Double(rawValue);
                if (value.isNaN() || value.isInfinite())
                    return ".";  // treat as missing value
                return value.toString();
            } catch (NumberFormatException nfe) {
                return ".";  // treat as missing value
            }catch (Throwable th) {
                log.error("Error reading numeric value for " + fieldName + ": " + rawValue + " " + th.getMessage());
                return ".";  // treat as missing value
            }
        } else {
            // treat all non-numeric values as character, enclosed in quotes
            return "'" + rawValue.replaceAll("'", "''") + "' ";
        }
    }

    @Override
    public String getWhereExpressionFromActions(String actionCommands) throws ServiceException {
        
        final Set<String> rowIds = new HashSet<String>();
        boolean excluding = false;
        final String[] commands = (actionCommands == null) ? new String[0] : actionCommands.split(",");
        if (commands.length > 0) {
            excluding = "ALL".equals(commands[0]);
            for (int i = 1; i < commands.length; i++) {
                if (commands[i].startsWith("(")) {
                    // a parenthesized row id has the opposite effect of a plain one
                    if (excluding)
                        rowIds.add(commands[i].substring(1, commands[i].length() - 1));
                    else
                        rowIds.remove(commands[i].substring(1, commands[i].length() - 1));
                } else {
                    if (excluding)
                        rowIds.remove(commands[i]);
                    else
                        rowIds.add(commands[i]);
                }
            }
        }
        final List<String> rowIdValues = new ArrayList<String>();
        for (String rowId : rowIds)
            rowIdValues.add(getSqlSafeValue(rowId, "row_id", true));
        final StringBuffer sb = new StringBuffer();
        if (rowIds.size() == 0) {
            sb.append((excluding) ? "1" : "0");
        } else if (excluding) {
            sb.append("row_id not in (. " + StringUtils.join(rowIdValues, " ") + ")");    // include a missing ROW_ID that never matches
        } else {
            sb.append("row_id in (" + StringUtils.join(rowIdValues, " ") + ")");
        }
        return sb.toString();

    }

    @Override
    public String getWhereExpressionForAlertDetails(String alertType, String queueId) throws ServiceException {
        
        // build WHERE clause restricting data to a queue and alert type
        final StringBuffer sb = new StringBuffer("(1");
        alertType = (alertType == null) ? "" : alertType;
        if (!StringUtil.isEmptyIgnoreSpace(queueId))
            sb.append(" and queue_id=" + getSqlSafeValue(queueId, "queue_id", true));
        for (AlertType alertTypeInfo: getAlertTypeInfo(null).values()) {
            if (alertType.startsWith(alertTypeInfo.getLongName() + "_ALERTS")) {   
                sb.append(" and alert_type='" + alertTypeInfo.getCode() + "'");
                break;
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public String getWhereExpressionForEstimationDrillToDetail(String rix,
            String fraudTypeCode,
            String fireTypeName,
            String column, Integer estimateId,
            String userName,
            String tableType,
            String alertTypeCode)
        throws ServiceException
    {
        if (log.isDebugEnabled()) log.info("enter getWhereExpressionForEstimationDrillToDetail: rix="+rix+" fraudTypeCode="+fraudTypeCode+" fireTypeName="+fireTypeName+" column="+column+" estimateId="+estimateId+" userName="+userName+" tableType="+tableType+" alertTypeCode="+alertTypeCode);
        StringBuffer sb = new StringBuffer("(");
        if (HIGHLIGHT_TABLE_TYPE.equals(tableType) || NOTE_TABLE_TYPE.equals(tableType) || LINK_TABLE_TYPE.equals(tableType))
        {
            // do nothing for now
        }
        else
        {

            if (StringUtil.isEmptyIgnoreSpace(fireTypeName))
            {
                sb.append("EST_Interesting_Rule_Fired" +" or " +
                          "EST_Interesting_Rule_Marked");
            }
            else
            {
                column = column.toLowerCase();
                Map<String,AlertType> alertTypes = getAlertTypeInfo(null);
                if (fireTypeName.startsWith("Q") && StringUtil.isEmptyIgnoreSpace(alertTypeCode) && (".".equals(rix) || StringUtil.isEmptyIgnoreSpace(rix)))
                {
                    String sep = "(";
                    for (AlertType alertTypeInfo : alertTypes.values())
                    {
                        sb.append(sep+getWhereExpressionForEstimationDrillToDetail(rix,
                                                                           fraudTypeCode,
                                                                           fireTypeName,
                                                                           column, estimateId,userName, tableType, alertTypeInfo.getCode()));
                        sep = ") or (";
                    }
                    sb.append(")");
                }
                else if (fireTypeName.startsWith("Q") && (".".equals(rix) || StringUtil.isEmptyIgnoreSpace(rix)))
                {
                    AlertType alertTypeInfo = alertTypes.get(alertTypeCode);

                    if (alertTypeInfo.isHighlightable())
                    {
                        sb.append("EST_Interesting_Rule_Marked");
                        if (column.equals("quefired_fraud_count"))
                            sb.append(" and est_results_fraud_status='Fraud'");
                    }
                    else
                    {

                        rix = "EST_QueFired_"+alertTypeInfo.getCode()+"_Rix";
                        sb.append(rix+" gt 0 and ");
                        // include fraud type code when computing where
                        // expression for the rix column
                        sb.append(getWhereExpressionForEstimationDrillToDetail("max("+rix+",1)",
                                                                               fraudTypeCode,
                                                                               fireTypeName,
                                                                               column, estimateId,userName,
                                                                               tableType, alertTypeInfo.getCode()));
                    }
                }
                else if (fireTypeName.startsWith("A") && (".".equals(rix) || StringUtil.isEmptyIgnoreSpace(rix)))
                {
                    rix = column.contains("refer") ? "EST_Referred_Rix" : "EST_ARDFired_Rix";
                    sb.append(rix+" gt 0 and ");
                    // include fraud type code when computing where
                    // expression for the rix column
                    sb.append(getWhereExpressionForEstimationDrillToDetail("max("+rix+",1)",
                                                                           fraudTypeCode,
                                                                           fireTypeName,
                                                                           column, estimateId,userName,tableType, alertTypeCode));
                }
                else
                {
                    if (column.contains("fired_fraud_count"))
                    {
                        sb.append("est_results_fraud_status='Fraud' and "+
                                  "bitOpTest(EST_"+fireTypeName+"Fired_Bits,"+rix+")");
                    }
                    else if (column.contains("raw_fired_count"))
                    {
                        sb.append("bitOpTest(EST_"+fireTypeName+"Fired_Bits,"+rix+")");
                    }
                    else if (column.contains("raw_refer_count"))
                    {
                        sb.append("bitOpTest(EST_Referred_Bits,"+rix+")");
                    }
                    else if (column.contains("dam_fired_count"))
                    {
                        if (fireTypeName.startsWith("A"))
                        {
                            sb.append("bitOpTest(EST_ARDFired_Bits,"+rix+")") ;
                            sb.append(" and not (EST_Reason_Damp_Premature_Ind or EST_Reason_Damp_Ignore_Ind)");
                        }
                        else if(fireTypeName.startsWith("Q"))
                        {
                            sb.append("bitOpTest(EST_QUEFired_Bits,"+rix+")") ;
                            sb.append(" and not (EST_Reason_Damp_Premature_Ind or EST_Reason_Damp_Ignore_Ind or bitOpTest(EST_Reason_Damp_NoRecon_Bits,"+rix+"))");
                        }          
                        else
                        {
                            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedFireType.nameCriteria.fmt.txt",new String[]{fireTypeName,column,rix,fraudTypeCode,estimateId.toString()}));
                        }
                    }
                    else if (column.contains("dam_refer_count"))
                    {
                        sb.append("bitOpTest(EST_Referred_Bits,"+rix+")");
                        sb.append(" and not (EST_Reason_Damp_Premature_Ind or EST_Reason_Damp_Ignore_Ind)");
                    }
                    else
                    {
                        throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedColumn.nameCriteria.fmt.txt",new String[]{column,rix,fraudTypeCode,fireTypeName,estimateId.toString()}));
                    }
                    if (!StringUtil.isEmptyIgnoreSpace(fraudTypeCode))
                    {
                        // double single quotes so the code cannot end the string literal
                        sb.append(" and est_results_fraud_type_code='"+fraudTypeCode.replace("'", "''")+"'");
                    }
                }
            }
        }
        sb.append(")");
        if (log.isDebugEnabled()) log.info("exit getWhereExpressionForEstimationDrillToDetail: "+sb);
        return sb.toString();
    }

    public Map<String, List<String>> getFieldValues(Long businessUnit) throws ServiceException
    {
        Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(businessUnit);
        Map<String, List<String>> fieldValues = new HashMap(
            (Map)sasEditorSelectorMaps.get("fieldCompsMap"));
        List<Map<String, String>> enumLovs = _dao.getAll("getFieldValues",
                                                         new HashMap<String, Object>(),
                                                         ITypeLiteral.MAP_SS.refClass());
        for (Iterator<Map<String, String>> it = enumLovs.iterator(); it.hasNext(); )
        {
            Map<String, String> row = it.next();
            String type = row.get("TYPE");
            String code = row.get("CODE");
            String desc = row.get("DESCR");

            List<String> values = fieldValues.get(type);
            if (values == null)
            {
                fieldValues.put(type, values = new ArrayList<String>());
            }

            values.add('"' + StringUtils.getJavascriptSafeString("'" + code + "' /* " +
                                                                 desc + " */").replaceAll(":",
                                                                                          ";") +
                       '"');
        }
        return fieldValues;
    }

    @Override
    public Map<String, String> getFieldValueTypes() throws ServiceException
    {
        Map<String, String> fieldTypes = new HashMap<String, String>();
    
        List dataPops  = _dao.getAll("getFieldValueTypes", new HashMap<String, Object>(),
                                        ITypeLiteral.MAP_SS.refClass());
        Iterator<Map<String, String>> it = dataPops.iterator();
        
        while (it.hasNext()) 
        {
            Map<String, String> row  = it.next(); 
            String fieldName = row.get("FIELD_NAME");
            String dataPop = row.get("DATA_POP_ATTR_VALUE");
            fieldTypes.put(fieldName, dataPop);
        }
        return fieldTypes;
    }

    @Override
    public Map getMetadataForBuild(MultiOrgNode tenantNode, List fieldNamesOfInterest) throws ServiceException 
    {
        if(log.isDebugEnabled()) log.info("Enter getMetadataForBuild: tenantNode=" + tenantNode + " fieldnamesOfInterest=" + StringUtils.toString(fieldNamesOfInterest));

        List tranCompMetaList = _dao.getAll("getTransactionComponentsMapping", 
                                     new HashMap(), ITypeLiteral.MAP_SO.refClass());
        if (log.isDebugEnabled()) log.info("tranCompMetaList:\n"+StringUtils.toString(tranCompMetaList, "\n"));    
        
        // compute user input/output/view segments of interest
        List user_segments_of_interest = new ArrayList();
        for(Iterator fieldNameIt = fieldNamesOfInterest.iterator(); fieldNameIt.hasNext();)
        {
            String fieldName = (String)fieldNameIt.next();
            String segmentName = fieldName.substring(0,3);
            segmentName = segmentName.toUpperCase();
            if(segmentName.charAt(0) == 'V' || segmentName.charAt(0) == 'I' || segmentName.charAt(0) == 'O')
                if(!user_segments_of_interest.contains(segmentName)) 
                    user_segments_of_interest.add(segmentName);
        }

        // retrieve segment metadata ignoring the uninteresting user segments
        int maxUsedUserSegments = -1;
        int maxUsedInputClientSegments = -1;
        int maxUsedOutputClientSegments = -1;
        
        Map params = new HashMap();
        params.put("tenantMultiOrgId", tenantNode.getId()); 
        List<Map<String,Object>> segMetaList = (List)_dao.getAll("getSegmentMetadataForBuild", params, ITypeLiteral.MAP_SO.refClass());
        // ignore uninteresting user segments 
        Map<String,Map> segMetaMap = new LinkedHashMap();
        for(Iterator segIt = segMetaList.iterator(); segIt.hasNext(); )
        {
            Map row = (Map)segIt.next();
            String segmentAcronym = ((String)row.get("SEGMENT_ACRONYM")).trim();
            boolean addSegment = true;
            if(segmentAcronym != null)
            {
                if(segmentAcronym.charAt(0) == 'V')
                {
                    if(!user_segments_of_interest.contains(segmentAcronym)) 
                    {
                         addSegment = false;
                    }
                    else 
                    {
                        int s = Integer.parseInt(segmentAcronym.substring(1));
                        if(s > maxUsedUserSegments) maxUsedUserSegments = s;
                    }
                }
                else if(segmentAcronym.charAt(0) == 'I')
                {
                    if(!user_segments_of_interest.contains(segmentAcronym)) 
                    {
                        addSegment = false;
                    }
                    else 
                    {
                        int s = Integer.parseInt(segmentAcronym.substring(1));
                        if(s > maxUsedInputClientSegments) maxUsedInputClientSegments = s;
                    }
                }
                else if(segmentAcronym.charAt(0) == 'O')
                {
                    if(!user_segments_of_interest.contains(segmentAcronym)) 
                    {
                        addSegment = false;
                    }
                    else 
                    {
                        int s = Integer.parseInt(segmentAcronym.substring(1));
                        if(s > maxUsedOutputClientSegments) maxUsedOutputClientSegments = s;
                    }
                }
            }
            if(addSegment)
                segMetaMap.put(segmentAcronym, row);
        }
        
        if (log.isDebugEnabled()) log.info("segmentMetadataForBuild: "+params+"\n"+StringUtils.toString(segMetaList, "\n"));    
        
        // retrieve field metadata ignoring uninteresting user fields
        Map parms = new HashMap();
        
        // filter names in the database query unless the list of names is large,
        // in which case they are filtered here
        boolean filterNamesInDatabase = fieldNamesOfInterest.size() < 1000;
        Set<String> fieldNameSet = null;
        if(filterNamesInDatabase) parms.put("fieldNamesOfInterest", new ArrayList(fieldNamesOfInterest)); 
        else fieldNameSet = new HashSet(fieldNamesOfInterest);

        parms.put("segmentMultiOrgId", tenantNode.getId()); 
        parms.put("maxUserSegments", new Integer(maxUsedUserSegments+1));  // since zero based, the "user+1" trick gives a size
        parms.put("maxClientInputSegments", new Integer(maxUsedInputClientSegments+1));  // since zero based, the "user+1" trick gives a size
        parms.put("maxClientOutputSegments", new Integer(maxUsedOutputClientSegments+1));  // since zero based, the "user+1" trick gives a size
        List<Map<String, Object>> fieldMetaList = (List)_dao.getAll("getFieldMetadataForBuild", 
                                           parms, ITypeLiteral.MAP_SO.refClass());

        Map fieldMetaMap = new LinkedHashMap();
        for(Iterator fieldIt = fieldMetaList.iterator(); fieldIt.hasNext(); )
        {
            Map row = (Map)fieldIt.next();
            String name = ((String)row.get("FIELD_NAME")).trim();
            
            String datamasking = (String)row.get("MASKING_TYPE");
            if (!StringUtil.isEmpty(datamasking))
            {
                log.info("Field: " + name + " Datamasking: " + datamasking + "\n");
            }
            
            // drop incoming field names not in the "names of interest" passed as an argument;
            // this is done in the database query if the list is part of an IN phrase
            if(filterNamesInDatabase) fieldMetaMap.put(name, row);
            else if(fieldNameSet.contains(name)) fieldMetaMap.put(name, row);
            else
            {
                // also retain names where certain low-order digits have been normalized to ##
                String template_name = name.substring(0,1)+"##"+name.substring(3);
                if(fieldNameSet.contains(template_name)) fieldMetaMap.put(name, row);
                else
                {
                    if(log.isDebugEnabled()) log.info("discard field:"+name);
                }
            }
        }
        if (log.isDebugEnabled()) log.info("fieldMetadataList: "+parms+"\n"+StringUtils.toString((List)fieldMetaList, "\n"));    

        // component metadata for interesting fields only
        parms.clear();
        parms.put("segmentMultiOrgId", tenantNode.getId());
        List<Map<String, Object>> compMetaList = _dao.getAll("getComponentMetadataForBuild", 
                                        parms, ITypeLiteral.MAP_SO.refClass());

        Map compMetaMap = new LinkedHashMap();
        for(Iterator compIt = compMetaList.iterator(); compIt.hasNext(); )
        {
            Map row = (Map)compIt.next();
            String fieldNameValue = (((String)row.get("FIELD_NAME")).trim())+ 
                                    " "+(((String)row.get("COMPONENT_VALUE")).trim());
            List segmentAcronyms = (List)compMetaMap.get(fieldNameValue);
            if(segmentAcronyms == null) compMetaMap.put(fieldNameValue, segmentAcronyms = new ArrayList());
            // remember to ignore user segments
            String segmentAcronym = (String)row.get("SEGMENT_ACRONYM");
            boolean addSegment = true;
            if(segmentAcronym != null && 
               (segmentAcronym.charAt(0) == 'V' || segmentAcronym.charAt(0) == 'I' || segmentAcronym.charAt(0) == 'O') && 
               !user_segments_of_interest.contains(segmentAcronym)) {
                   addSegment = false;
            }
            if(addSegment)
                segmentAcronyms.add(row.get("SEGMENT_ACRONYM"));
        }
        if (log.isDebugEnabled()) log.info("compMetaList:\n"+StringUtils.toString(compMetaList, "\n"));    

        Map results = new HashMap();
        results.put("SEGMENT", segMetaMap);
        results.put("FIELD", fieldMetaMap);
        results.put("COMPONENT", compMetaMap);
        results.put("TRANSACTIONCOMPONENT", tranCompMetaList);
        return results;
    }

    @Override
    public FileWriter addToCsv(String dirName, String fileName, Map row, String[] keys) throws ServiceException
    {
        List rows = new ArrayList();
        rows.add(row);
        return addToCsv(dirName, fileName, rows, keys, false, (FileWriter)null, false);
    }

    @Override
    public FileWriter addToCsv(String dirName, String fileName, List rows, String[] keys) throws ServiceException
    {
        return addToCsv(dirName, fileName, rows, keys, false, (FileWriter)null, false);
    }

    @Override
    public FileWriter addToCsv(String dirName, String fileName, Map row, String[] keys, boolean replace, FileWriter writerToReuse, boolean leaveOpen) throws ServiceException
    {
        List rows = new ArrayList();
        rows.add(row);
        return addToCsv(dirName, fileName, rows, keys, replace, writerToReuse, leaveOpen);
    }

    public FileWriter addToCsv(String dirName, String fileName, List rows, String[] keys, boolean replace, FileWriter writerToReuse, boolean leaveOpen) throws ServiceException
    {
        // Write a log record (row) to a CSV file for each item in rows list, creating file if necessary;

        String pathName = dirName + ((dirName.endsWith(FILESEP)) ? "" : FILESEP) + fileName;

        if(log.isDebugEnabled()) log.info("Entering appendToCsv " + pathName + " " +
                                          ((rows != null && rows.size() > 0) ? ""+rows.size()+" rows, fields=" + ((Map)rows.get(0)).keySet() + " keys=" + StringUtils.join(keys, " ") : "0 {}") +
                                          " replace=" + replace + " writerToReuse=" + writerToReuse + 
                                          " leaveOpen=" + leaveOpen);
        if(rows != null && rows.size() > 0)
        {
            // create dir and file name if necessary
            String[] fields = ((Set<String>)((Map)rows.get(0)).keySet()).toArray(new String[] {});

            File dirObj = new File(dirName);
            if(!dirObj.exists()) 
            {
                log.info("Creating directory for console recordings: " + dirName);
                dirObj.mkdirs();
            }
            
            File fileObj = new File(pathName);

            try
            {
                if (writerToReuse == null) 
                {
                    if(!fileObj.exists())
                    {
                        fileObj.createNewFile();
                        writerToReuse = writeCsvHeader(pathName,keys,fields,fileObj);
                    }
                    else if (replace)
                    {
                        writerToReuse = writeCsvHeader(pathName,keys,fields,fileObj);
                    }
                    else
                    {
                        writerToReuse = new FileWriter(fileObj, true);
                    } 
                }

                // write records (successive rows) to file
                StringBuffer sb;
                String sep;
                
                for (Iterator rit = rows.iterator(); rit.hasNext(); )
                {
                    Map row = (LinkedHashMap)rit.next();
                    sb = new StringBuffer();
                    sep = "";
                    for(int i = 0; i < keys.length; i++) {
                        sb.append(sep).append(row.get(keys[i]));
                        sep = ",";
                    }
                    for(int j = 1; j < fields.length; j++) {
                        sb.append(sep).append(row.get(fields[j]));
                    }

                    writerToReuse.write(sb+ENDLINE);

                    if(log.isDebugEnabled()) log.info(sb);
                }
            }
            catch (IOException ioe)
            {
                String msg =  "Exception attempting to create file "+pathName + ": " + ioe;
                ioe.printStackTrace();
                log.error(msg);
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.createFileFailed.fmt.txt",new String[]{pathName, ioe.getMessage()}), ioe);
            }
            finally
            {
                if (!leaveOpen)
                {
                    try {writerToReuse.close();} catch (Throwable th) {}
                }
            }
        }

        return writerToReuse;
    }

    private FileWriter writeCsvHeader(String pathName, String[] keys, String[] fields, File fileObj) throws java.io.IOException
    {
        String header = StringUtils.toString(keys, ",") + StringUtils.join(fields, ",");
        outer: for(String s : fields)
        {
            for(String k : keys)
            {
                if(s.equalsIgnoreCase(k))
                {
                    header = StringUtils.toString(StringUtils.join(fields, ","));
                    break outer;
                }
            }
        }

        if (log.isDebugEnabled()) log.info("Creating file " + pathName + " with " + (keys.length+fields.length) + " fields: " + header);
        FileWriter writer = new FileWriter(fileObj);
        writer.write(header+ENDLINE);
        return writer;
    }

    @Override
    public List<RuleEstimate> getEstimates(List estimateIds, BusinessUnitItem businessUnit)
        throws ServiceException
    {
        Map params = new HashMap();
        params.put("estimateIds", estimateIds);
        params.put("businessUnitId", businessUnit.getBuId());
        List<RuleEstimate> estimates = _dao.getAll("getEstimateForIds", params,
                                                   RuleEstimate.class);

        return estimates;
    }

    @Override
    public List<RuleEstimate> getEstimates(String userId, BusinessUnitItem businessUnit) throws ServiceException
    {
        Map params = new HashMap();
        params.put("userId", userId);
        if (businessUnit != null)
            params.put("businessUnitId", businessUnit.getBuId());
        List<RuleEstimate> estimates = _dao.getAll("getEstimates", params,
                                                   RuleEstimate.class);

        return estimates;
    }
         
	/**
	 * Rescans the SAS log of an estimate and sets its final status. It only acts when the trimmed
	 * status is "Stopped", or "Failed" when rescanFailures is true. The do/while(false) lets each
	 * break skip the rest. A null estimate does nothing.
	 */
	private void setEstimateStatusFromLogIfNotDoneSoYet(RuleEstimate estimate, boolean rescanFailures) throws ServiceException
	{
		do
		{
			if (estimate==null)
				break;
			String status = estimate.getStatus();
			status = status==null ? "" : status.trim();
			if (!status.trim().equals("Stopped") && !(rescanFailures && status.trim().equals("Failed")))
				break;
			try
			{
				Integer firedCount = estimate.getTransactionFiredCount();
				Integer tranCount = estimate.getTransactionCount();
				// A run that saw 0 transactions reports -1 fired. That is stored as 0 fired, so
				// the count is not negative.
				if (firedCount!=null && tranCount!=null && tranCount.intValue()==0 && firedCount.intValue()==-1)
				{
					estimate.setTransactionFiredCount(0);
				}
				else
				{
					estimate.setTransactionFiredCount(firedCount);
				}
				List<String> errorMessages = new Estimator().getErrorMessages(new Integer(estimate.getId().intValue()), getResultDirectory("estimate_results_dir_webapp"), getResultDirectory("estimate_results_dir_sasiom"), this, estimate.getThreadCount());
				int errorCount = errorMessages.size();
				if (errorCount==0)
				{
					estimate.setStatus("Completed");
				}
				else
				{
					int notAvailIndex = -1;
					// The message is followed by the estimate number, so a line starting with it
					// counts. When present, the status is left as "Stopped", so the finally block
					// skips the write and a later call can scan the estimate again.
					for (int i = 0; i < errorCount && notAvailIndex < 0; i++)
					{
						String msg = errorMessages.get(i);
						if (msg != null && msg.startsWith("ERROR: File is not available for estimate number "))
							notAvailIndex = i;
					}
					if (0<=notAvailIndex)
					{
						if (log.isDebugEnabled()) log.info("Estimate "+estimate.getId()+": "+errorMessages.get(notAvailIndex));
					}
					else
					{
						if (log.isDebugEnabled()) log.info("Estimate "+estimate.getId()+" stopped: errorCount="+errorCount+"\r\n"+StringUtils.join(errorMessages,"\r\n"));
						estimate.setStatus("Failed");
					}
				}
			}
			catch (Throwable th)
			{
				log.error("Unable to scan SAS log of estimate "+estimate.getId()+": "+th.getMessage());
			}
			finally
			{
				// Persists whenever the status is no longer "Stopped", ignoring trailing spaces.
				// This covers "Completed", "Failed" and a rescanned "Failed".
				if (!StringUtil.equalsIgnoreTrailingSpaces("Stopped",estimate.getStatus()))
					_dao.update("updateEstimate",estimate);
			}
		}
		while (false);
	}

	@Override
	public String getEstimateSasCode(
			Integer estimateId,
			String  userName)
	throws ServiceException
	{
		
		if (log.isDebugEnabled()) 
			log.info("Entering getEstimateSasCode "+estimateId);

		/// get estimate sas file content
		Collection codeLines = getEstimateSasFile(estimateId,"codeview",userName);
		
		// reform code lines into a string buffer
		StringBuffer sb = new StringBuffer();
		Iterator lineIter = codeLines.iterator();
		while (lineIter.hasNext())
			sb.append((lineIter.next()+"\r\n"));
		
		// return as simple String
		if (log.isDebugEnabled())
			log.info("Exiting getEstimateSasCode "+sb.length());
		return sb.toString();
	}
	
	public Collection getEstimateSasFile(
			Integer estimateId,
			String  fileType,
			String  userName)
	throws ServiceException
	{
		if (log.isDebugEnabled()) 
			log.info("Entering getEstimateSasFile "+estimateId+" "+fileType);
		
		// get estimate sas file content
		Collection rows = null;
		try
		{
			// Any failure reading the results table becomes a single ERROR line, so callers always
			// get lines to show instead of an exception.
			rows = getTableRows("RESULTS."+fileType, new Integer(1),null,null,"estimation",estimateId,userName,null);
		}
		catch (Throwable th) 
		{
			Map line = new HashMap();
			line.put("LINE","ERROR: Unable to access RESULTS."+fileType.toUpperCase());
			rows = new ArrayList();
			rows.add(line);
		}
		
		// extract lines as a collection
		ArrayList lines = new ArrayList();
		// An empty or null result yields one empty line, never an empty collection.
		// getEstimateSasCode then returns just "\r\n".
		if (rows==null || rows.size()==0)
			lines.add("");
		else
		{
			Iterator rowIter = rows.iterator();
			while (rowIter.hasNext())
			{
				// Each row must be a HashMap with a "LINE" entry. A missing entry adds a null
				// line.
				HashMap row = (HashMap)rowIter.next();
				lines.add(row.get("LINE"));
			}
			
			if (log.isDebugEnabled())
				log.info("Log lines: "+lines.size()+lines);
		}
		
		if (log.isDebugEnabled()) 
			log.info("Exiting getEstimateSasFile "+lines.size());
		return lines;
	}
	
	@Override
	public String getDecoratedEstimateSasLog(
			Integer estimateId,
			String  userName)
	throws ServiceException
	{
		if (log.isDebugEnabled()) 
			log.info("Entering getDecoratedEstimateSasLog "+estimateId);
		return getEstimateSasLog(estimateId,userName).getDecoratedLog();
	}
	
	public SasLogRaptorImpl getEstimateSasLog(
			Integer estimateId,
			String  userName)
	throws ServiceException
	{
		if (log.isDebugEnabled()) 
			log.info("Entering getEstimateSasLog "+estimateId);

		// getEstimateSasFile returns a collection of log lines
		Collection logLines = getEstimateSasFile(estimateId,"logview",userName);
				
		// wrap the log lines in a SasLogRaptorImpl
		SasLogRaptorImpl sasLog = new SasLogRaptorImpl();
		// Each LINE value must be a String, or toArray throws ArrayStoreException.
		sasLog.setLogLines((String[])logLines.toArray(new String[0]));
				
		// return the complete object instance
		if (log.isDebugEnabled())
			log.info("Exiting getEstimateSasLog "+logLines.size());
		return sasLog;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getIntegerSafely(java.lang.Object, int)
	 */
	public int getIntegerSafely(Object obj, int standby)
	{
		// Any failure, including a null obj, gives standby. parseInt does not trim, so "12" gives
		// 12 but " 12" gives standby.
		int value = standby;
		try
		{
			value = Integer.parseInt(obj.toString());
		}
		catch (Throwable th)
		{
			value = standby;
		}
		return value;
	}
	
	public Collection getLocalVariables() throws ServiceException
	{
		return null;
	}

	public Model getModel(Integer id) throws ServiceException
	{
		Model model = this._dao.get("getModel", id, Model.class);
		return model;
	}
	
	public Model getModel(MultiOrgNode node, String type) throws ServiceException
	{
		return node.getModel(type);
	}

	public Model getModel(String lcid) throws ServiceException
	{
		return null;
	}

	public List<Map<String, Object>> getMultiOrgTranTypes()
	{
		return this._dao.getAll("getMultiOrgTranTypes", null, ITypeLiteral.MAP_SO.refClass());
	}

	/**
	 * Depth-first, parent before children. A null legalUserMorgIds keeps every node. Children of
	 * an excluded node are still visited, so allowed descendants are kept.
	 */
	private List _getNodeList(MultiOrgNode node, List<Integer> legalUserMorgIds)
	{
		List nodes = new ArrayList();

		if ( (legalUserMorgIds==null) || legalUserMorgIds.contains(node.getId()) )
		{
			nodes.add(node);
		}

		Iterator iter = node.getChildren().iterator();
		while (iter.hasNext())
		{
			MultiOrgNode childNode = (MultiOrgNode) iter.next();
			nodes.addAll(this._getNodeList(childNode, legalUserMorgIds));
		}

		return nodes;
	}

	public MultiOrgNode getNode(String name) throws ServiceException
	{
		MultiOrgNode node = this._dao.get("getMultiOrgNodeByName", name, MultiOrgNode.class);
		return node;
	}

	public MultiOrgNode getMultiOrgHierarchyRoot() throws ServiceException
	{
		return _multiOrgService.getHierarchy();
	}

	public MultiOrgNode getMultiOrgNode(Integer multiOrgId) throws ServiceException
	{
		return this._dao.get("getMultiOrgNodeModels", multiOrgId, MultiOrgNode.class);
	}

	public MultiOrgNode getNodeByKey(String key) throws ServiceException
	{
		MultiOrgNode node = this._dao.get("getMultiOrgNodeByKey", key, MultiOrgNode.class);
		return node;
	}

	/**
	 * Order matters. The challenger percentage is saved first, then every existing assignment is
	 * removed before champion and challenger are re-added. A node with neither model ends with no
	 * assignments. The same params map is reused, so the challenger call overwrites model_id and
	 * model_type_code.
	 */
	public void assignMultiOrgModels(MultiOrgNode node) throws ServiceException, OptimisticLockException
	{
		try
		{
			this._dao.update("updateMultiOrgChallengerPercentage", node);
			// First unassign all existing models assigned to this node...
			this._dao.deleteMultiple("unassignMultiOrgNodeModel", node.getId());
			HashMap params = new HashMap();
			params.put("multi_org_id", node.getId());
			params.put("lastUpdateUser", getUser());
			Model champion = node.getModel("CHP");
			// If this node has a champion model, then re-assign it...
			if (champion != null)
			{
				params.put("model_id", champion.getId());
				String model_type = "CHP";
				params.put("model_type_code", model_type);
				this._dao.update("assignMultiOrgNodeModel", params);
				log.debug("............MultiOrgNode/champion model Updated.");
			}
			Model challenger = node.getModel("CHL");
			// If this node has a challenger model, then re-assign it...
			if (challenger != null)
			{
				params.put("model_id", challenger.getId());
				String model_type = "CHL";
				params.put("model_type_code", model_type);
				this._dao.updateMultiple("assignMultiOrgNodeModel", params);
				log.debug("............MultiOrgNode/challenger model Updated.");
			}
		}
		catch (NoRecordsUpdatedException dar)
		{
			// No rows updated means the node changed or vanished since it was read, so this is
			// reported as an optimistic lock conflict.
			throw new OptimisticLockException(new ResourceEntry("rules.ruleAction.ruleService.multiOrgNodeNotSaved.txt"));
		}
	}

	public Map<String, Object> getTransactionDefinitionForAcronym(String acronym) throws ServiceException
	{
		Map params = new HashMap();
		params.put("acronym", acronym);
		return this._dao.get("getTransactionDefinition", params, Map.class);
	}

	public synchronized String getProperty(String propertyName, String propertyType, String propertySubType)
	throws ServiceException
	{
		return _configurationService.getSystemPropertyValue(propertyType, propertySubType, propertyName, null);
	}

	public synchronized String getProperty(
			String propertyName, 
			String propertyType, 
			String propertySubType,
			String defaultValue)
	throws ServiceException
	{
		return _configurationService.getSystemPropertyValue(propertyType, propertySubType, propertyName, defaultValue);
	}
	
	public boolean getBooleanProperty(String propertyName) throws ServiceException 
	{
		Boolean value = this._configurationService.getSystemPropertyValueAsBoolean(propertyName);
		// A missing or unparsable value counts as false.
		return value != null ? value.booleanValue() : false;
	}
	
	public int getIntProperty(String propertyName, int defaultValue) throws ServiceException 
	{
		return this._configurationService.getSystemPropertyValueAsInteger(propertyName, Integer.valueOf(defaultValue)).intValue();
	}

	public String getProperty(String propertyName) throws ServiceException 
	{
		return this._configurationService.getSystemPropertyValue(propertyName, "");
	}
	
	public synchronized String getProperty(String propertyName, String defaultValue) throws ServiceException 
	{
		return this._configurationService.getSystemPropertyValue(propertyName, defaultValue);
	}

	public long getNumericProperty(String propertyName, long defaultValue) throws ServiceException {
		return this._configurationService.getSystemPropertyValueAsLong(propertyName, Long.valueOf(defaultValue)).longValue();
	}
	
	public Map getQueueByName(String name) throws ServiceException 
	{
		Map params = new HashMap();
		params.put("queueName", name.trim());
		return this._dao.get("getQueueByName", params, Map.class);
	}

	public List<Map<String, Object>> getQueues() throws ServiceException
	{
		return this._dao.getAll("getQueueByName", new HashMap(), ITypeLiteral.MAP_SO.refClass());
	}
	
	public String getWorkingRootMultiOrgNodeKey()
	{
		String nodeKey = null;
		try
		{
			// Returns null when any step fails. The error is logged, not thrown.
			nodeKey = _multiOrgService.getMultiOrgNode(_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgId()).getKey().trim();	
		} catch (Exception e)
		{
			log.error(e.getMessage() + " exception attempting to access working business unit multiorg key");
			e.printStackTrace();
		}
		return nodeKey;		
	}
	
	private String getCommaSeparatedValues(Collection list, boolean useQuotedSasName)
	{

		if (list != null && list.size() > 0)
		{
			// Example: [a, b] gives "a"n, "b"n when quoted (SAS name literals) and a,b when not. A
			// null or empty collection gives "*".
			String sep = useQuotedSasName? "\"":"";
			StringBuffer buf = new StringBuffer();
			Iterator it = list.iterator();
			while (it.hasNext())
			{
				Object obj = it.next();
				buf.append(sep);
				buf.append(obj.toString());
				sep = useQuotedSasName? "\"n, \"":",";
			}
			buf.append(useQuotedSasName? "\"n":"");

			return buf.toString();
		}
		return "*";			
	}

	public Map getRuleCountsByUserForBU(Workflow[] workflows, BusinessUnitItem businessUnitItem) throws ServiceException
	{
		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("businessUnitId", businessUnitItem.getBuId());
		List<Map<String, Object>> results = this._dao.getAll("getRuleCountsByUser", params, ITypeLiteral.MAP_SO.refClass());
		// Counts are keyed by USERID, and "all" holds their sum. COUNT must be a non-null Integer.
		// "all" is put last, so it replaces any row whose USERID is "all".
		int total = 0;
		Map ruleCountMap = new HashMap();
		Iterator iter = results.iterator();
		while (iter.hasNext())
		{
			Map result = (Map)iter.next();
			Integer count = (Integer)result.get("COUNT"); 
			ruleCountMap.put(result.get("USERID"), count);
			total += count.intValue();
		}
		ruleCountMap.put("all", new Integer(total));
		return ruleCountMap;
	}
	
	public String getTenantMultiOrgNodeKey() throws ServiceException
	{
		return getTenantMultiOrgNodeKey(_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgId());
	}

	public Collection<RuleItemListEntry> getRulesForQueueId(Integer id) throws ServiceException
	{
		Map params = new HashMap();
		// Rules in every listed workflow are returned, deactivated ones included.
		Workflow[] workflows = new Workflow[]{Workflow.PRODUCTION, Workflow.TESTING, Workflow.CODING, Workflow.DEACTIVATED};
		params.put("workflows", Arrays.asList(workflows));
		params.put("queueId", id);
		List<RuleItemListEntry> rules = this._dao.getAll("getRulesForQueue", params, RuleItemListEntry.class);
		return rules;
	}

	public Collection<RuleType> getRuleTypes() throws ServiceException
	{
		// Loaded once on first call and never refreshed. The check is not synchronized, so
		// concurrent first calls may each query.
		if (this.ruleTypes == null)
		{
			this.ruleTypes = this._dao.getAll("getRuleTypes", new HashMap(), RuleType.class);
		}
		return this.ruleTypes;
	}
	
	public synchronized Collection getActions(Integer ruleTypeId) throws ServiceException
	{
		// A list already held in actionsMap for this rule type is returned without a query.
		Collection<RuleAction> actions = (Collection) this.actionsMap.get(ruleTypeId);
		if (actions == null)
		{
			HashMap params = new HashMap();
			params.put("rule_type_id", ruleTypeId);
			actions = this._dao.getAll("getRuleTypeActions", params, RuleAction.class);
		}
		return actions;
	}

	public Collection<Map<String, Object>> getDictionary(Long businessUnitId, List<MultiOrgNode> tenantMultiOrgNodes)
		throws ServiceException
	{
		Collection<Map<String, Object>> dictionary;
		Map params = new HashMap();
		// The volatile dictionary needs both arguments. The first tenant node supplies the segment
		// id, so the list must not be empty.
		if ((businessUnitId != null) && (tenantMultiOrgNodes != null))
		{
			params.put("businessUnitId", businessUnitId);
			params.put("segmentMultiOrgId", tenantMultiOrgNodes.get(0).getId());
			params.put("fieldIds", getMatchingVarFieldIdsForTenants(tenantMultiOrgNodes));
			params.put("segmentIds", getMatchingUserVarSegmentIdsForTenants(tenantMultiOrgNodes, null));
			dictionary = this._dao.getAll("getVolatileDictionary", params, ITypeLiteral.MAP_SO.refClass());
		}
		else
		{
			// Without tenants, a null businessUnitId leaves the key out of the static dictionary
			// query.
			if (businessUnitId != null)
			{
				params.put("businessUnitId", businessUnitId);
			}
			dictionary = this._dao.getAll("getStaticDictionary", params, ITypeLiteral.MAP_SO.refClass());
		}
		return dictionary;
	}
	
	/**
	 * Builds a rule from form strings. baseRuleId, ruleId, ruleTypeIdStr, transactionTypeIdStr and
	 * version must be numeric, or parsing throws NumberFormatException.
	 */
	public RuleItemImpl getRuleItemFromValues(
		String ruleName,
		String ruleDesc,
		String sasCode,
		String userName,
		String baseRuleId,
		String ruleId,
		String multiOrgId,
		String ruleTypeIdStr,
		String transactionTypeIdStr,
		String queueId,
		String preReqs,
		String state,
		String version,
		int preMainPostType,
		int preMainPostPrty
	)
	throws ServiceException
	{
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName(ruleName);
		rule.setDescription(ruleDesc);
		rule.setCode(sasCode);
		rule.setCheckoutUser(userName==null ? getUser():userName);
		rule.setCheckoutTime(new Date());
		rule.setBaseRuleId(new Integer(baseRuleId));
		if (log.isDebugEnabled())
			log.info("baseRuleId="+rule.getBaseRuleId()+" ruleId="+ruleId);
		rule.setId(new Integer(ruleId));
		if (log.isDebugEnabled())
			log.info("ruleId="+rule.getId()+" multiOrgId="+multiOrgId);

		MultiOrgNode node = null;
		if (! StringUtil.isEmptyIgnoreSpace(multiOrgId) )
		{
			node = this._multiOrgService.getMultiOrgNode(new Integer(multiOrgId));
		}
		if (node != null)
		{
			rule.setMultiOrgNodeId(node.getId());
		}

		if (log.isDebugEnabled())
			log.debug("multiOrgNode="+rule.getMultiOrgNode()+" ruleTypeId="+ruleTypeIdStr);
		Integer ruleTypeId = new Integer(ruleTypeIdStr);
		Collection ruleTypes = getRuleTypes();
		// Stays null when no cached rule type has this id.
		RuleType ruleType = null;
		Iterator iter = ruleTypes.iterator();
		while (iter.hasNext())
		{
			RuleType type = (RuleType)iter.next(); 
			if ( type.getId().equals(ruleTypeId))
			{
				ruleType = type;
				break;
			}
		}
		rule.setRuleType(ruleType);
		if (log.isDebugEnabled())
			log.info("ruleType="+rule.getRuleType()+" preMainPost="+preMainPostType+" "+preMainPostPrty);
		rule.setExecutionOrderType(Integer.valueOf(preMainPostType));
		rule.setExecutionOrderPriority(preMainPostPrty);

		if (log.isDebugEnabled())
			log.info("preMainPost="+rule.getExecutionOrderType()+" "+rule.getExecutionOrderPriority()+" transactionId="+transactionTypeIdStr);
		TransactionDefinition transactionType = _ruleRepositoryService.getTransactionDefinition(Long.valueOf(transactionTypeIdStr));
		rule.setTransactionType(transactionType);
		if (log.isDebugEnabled())
			log.info("componentList.size="+rule.getTransactionType().getComponents().size()+" queueId="+queueId);
		// set queue
		if (! StringUtil.isEmptyIgnoreSpace(queueId)  )
		{
			rule.setQueueId(new Integer(queueId));
		}
		else
		{
			rule.setQueueId(null);
		}
		
		/// set prereqs
		if (log.isDebugEnabled())
			log.info("queueId="+rule.getQueueId()+" preReqs="+preReqs+".");
		// Prerequisites are base rule ids separated by single spaces. "12 15" gives two
		// dependencies. A doubled space yields an empty token that fails to parse.
		String[] preReqArray = (preReqs == null || preReqs.length() <= 0) ? new String[0] : preReqs.split(" ");
		rule.setRuleDependencies(null);
		Set dependencies = new HashSet();
		// One item is reused for every prerequisite. Only its base rule id changes between calls.
		RuleItemImpl preReqRuleItem = new RuleItemImpl();
		for (int i = 0; i < preReqArray.length; i++)
		{
			preReqRuleItem.setBaseRuleId(new Integer(preReqArray[i]));
			RuleDependency edge = _ruleRepositoryService.addDependentRule(preReqRuleItem);
				dependencies.add(edge);
		}
		rule.setRuleDependencies(dependencies);

		if (log.isDebugEnabled())
			log.info("dependencies.size="+rule.getRuleDependencies().size()+" state="+state);
		rule.setWorkflowState(state);
		if (log.isDebugEnabled())
			log.info("workflowState="+rule.getWorkflowState()+" version="+version);
		rule.setVersion(Integer.parseInt(version));
		if (log.isDebugEnabled())
			log.info("version="+rule.getVersion());
		return rule;
	}

	public Map<String, String> getWebAppFormats(Set columnNames) throws ServiceException
	{
		Map<String, Object> params = new HashMap();
		params.put("columnNames", new ArrayList(columnNames));

		List<Map<String, String>> varTypes = this._dao.getAll("getVariableTypes", params, ITypeLiteral.MAP_SS.refClass());

		// Caches one property lookup per variable type, empty results included. "currency" is
		// pre-seeded with the currency format.
		Map<String, String> typeCache = new HashMap();
		String fmt = getProperty("webapp.currency.format", "");
		typeCache.put("currency", fmt);
		Map<String, String> fmts = new HashMap();
		fmts.put("currency", "currency " + fmt);
		Iterator<Map<String, String>> it = varTypes.iterator();
		while (it.hasNext())
		{
			Map<String, String> row = (Map)it.next();
			String varType = row.get("VARIABLE_TYPE");
			varType = varType.trim();
			// "DateTime" maps to "date.time", so the property read is webapp.date.time.format. If
			// that is "X", column name gets "date.time X".
			varType = varType.equalsIgnoreCase("DateTime") ? "date.time" : varType.toLowerCase();
			fmt = typeCache.get(varType);
			if (fmt == null) {
				fmt = getProperty("webapp." + varType + ".format", "");
				typeCache.put(varType, fmt);
			}
			// Types without a configured format get no entry.
			if (!fmt.equals("")) {
				fmts.put(row.get("NAME").toUpperCase(), varType + " " + fmt);
			}
		}
		return fmts;
	}

	public String getHighlightAlertTypeCode() throws ServiceException
	{
		// " " is returned when no alert type is highlightable. Otherwise the first match in the
		// map's iteration order wins.
		String alertTypeCode = " ";

		Map<String, AlertType> alertTypes = this._ruleRepositoryService.getAllAlertTypeInfo(null);
		if (log.isDebugEnabled())
			log.info("AlertTypes: " + alertTypes);
		for (AlertType alertType : alertTypes.values())
		{
			if (alertType.isHighlightable())
			{
				alertTypeCode = alertType.getCode();
				break;
			}
		}
		return alertTypeCode;
	}

    /**
     * For the purpose of populating a number of drop-menus, return a Map containing all alertTypes.
     * 
     * @param alertTypes List of AlertType.code values. If not null, reduce the returned list to this collection only.
     * 
     * @return A Map of alert type code (key) and AlertType (value).
     * 
     */
    public Map<String, AlertType> getAlertTypeInfo(List<String> alertTypes)
            throws ServiceException {

        Map<String, AlertType> allAlertTypeInfo = _ruleRepositoryService.getAllAlertTypeInfo(null);

        if (log.isDebugEnabled()) {
            log.info("limitBy=" + (alertTypes == null ? "N/A" : alertTypes.toString())
                    + " allAlertTypes=" + StringUtils.toString(allAlertTypeInfo, "\n"));
        }

        Map<String, AlertType> alertTypeInfo;
        // Filtering keeps the iteration order of the repository map, not the order of the
        // requested list. Requested codes that are unknown are skipped without error, and an empty
        // list gives an empty map.
        if (alertTypes != null) {
            alertTypeInfo = new LinkedHashMap<String, AlertType>();
            for (String alertTypeCode : allAlertTypeInfo.keySet()) {
                if (alertTypes.contains(alertTypeCode)) {
                    //  Copy just those requested
                    alertTypeInfo.put(alertTypeCode, allAlertTypeInfo.get(alertTypeCode));
                }
            }
        }
        else {
            // With no filter the map from the repository service is returned as is, not a copy.
            alertTypeInfo = allAlertTypeInfo;
        }

        if (log.isDebugEnabled()) {
            log.info("alertTypeInfo=" + alertTypeInfo);
        }

        return alertTypeInfo;
    }

    @Override
    public List<Component> getComponentsFromFieldValuePairs(String componentFieldValuePairs) {
        // Input is space-separated "field:value" pairs, e.g. "a:b c:d" gives two components. Blank
        // or null input gives an empty list.
        String [] compPairArray = StringUtil.isEmptyIgnoreSpace (componentFieldValuePairs)
                    ? new String[0]
                    : componentFieldValuePairs.split (" ");
        List<Component> componentList = new ArrayList<Component>();
        for (int i = 0; i < compPairArray.length; i++) {
            String [] parts = compPairArray[i].split (":");
            Component component = _ruleRepositoryService.getComponent (parts[0], parts[1]);
            componentList.add (component);
        }
        return componentList;
    }

    /**
     * Load one page of rows of the results table and put it, with its column information
     * and paging values, into request attributes.
     *  
     * @param request Source of paging parameters (firstRow, rowCount, byVars, tableType, tableLabel)
     * @param whereClause Where clause used to select the rows
     * @param estimateId Needed to make subsequent call to getResultsTableName
     * @param predictedResultsCountStr Predicted number of total result rows, passed on to getTable when numeric
     * @return the server the page was read from
     * @throws ApplicationException
     */
    public RuleTestRaptorImpl loadPageFromTable(HttpServletRequest request, String whereClause, Integer estimateId, String predictedResultsCountStr) throws ApplicationException {

        if (log.isDebugEnabled()) {
            log.info("loadPageFromTable: " + StringUtils.join(request.getParameterMap(), " "));
        }

        String tableType = request.getParameter ("tableType");
        String tableLabel = request.getParameter ("tableLabel");
        Integer resultsCount = 0;
        
        RuleTestRaptorImpl sasServer = loadParms (request);

        String firstRowStr = request.getParameter("firstRow");
        String rowCountStr = request.getParameter("rowCount");
        String byVars = request.getParameter("byVars");
        
        int defaultRowCount = (int) getNumericProperty ("rule_initial_rows_per_page", 20);
        // Missing, zero, negative, signed or zero-padded values such as "007" fail the pattern and
        // fall back to row 1.
        int firstRow = (firstRowStr != null && POSITIVE_INTEGER_PATTERN.matcher(firstRowStr).matches()) ? Integer.parseInt(firstRowStr) : 1;
        int rowCount = (rowCountStr != null && POSITIVE_INTEGER_PATTERN.matcher(rowCountStr).matches()) ? Integer.parseInt(rowCountStr) : defaultRowCount;

        final String rowCountMaxStr = getProperty ("rule_max_row_count", "1000");
        final int rowCountMax = (rowCountMaxStr != null && POSITIVE_INTEGER_PATTERN.matcher(rowCountMaxStr).matches())
                ? Integer.parseInt(rowCountMaxStr) : 1000;
        // Caps the page size, e.g. rowCount=5000 with the default maximum gives 1000. A property
        // that is not a positive integer also falls back to 1000.
        if (rowCount > rowCountMax) {
            rowCount = rowCountMax;
        }

        ArrayList rows;
        try {

            // The unchanged byVars, not this substitute, is what goes back into the request.
            String byVarTemp = byVars;
            // Views without BY variables get "." instead
            if (tableType.toUpperCase().endsWith("VIEW"))
                if (StringUtil.isEmptyIgnoreSpace(byVars))
                    byVarTemp = ".";

            // Only whether an estimate id is present decides which results table is read.
            String tableName = sasServer.getResultsTableName (estimateId != null);
            Integer predictedResultsCount = null;
            try {
                // A non-numeric count is ignored below, so getTable then gets null, meaning no
                // prediction.
                if (!StringUtil.isEmptyIgnoreSpace(predictedResultsCountStr)) {
                    predictedResultsCount = new Integer(predictedResultsCountStr);
                    if (log.isDebugEnabled()) {
                        log.info("Supplying predictedResultsCount=" + predictedResultsCount + " for table " + tableName + " " + whereClause);
                    }
                }
            } catch (Exception ix) {
// Intentional nop - suppress the exception
            }
            rows = sasServer.getTable (tableName,
                                       firstRow, rowCount, byVarTemp
                                                , whereClause
                                                , estimateId
                                                , predictedResultsCount);
            resultsCount = sasServer.getResultsCount();
        }
        catch (ApplicationException ax) {
            log.error (ax);
            ax.printStackTrace();
            // On failure the page still renders, with no rows, a results count of 0 and all
            // attributes set.
            rows = new ArrayList();
        }
        // Now, list names of fields in first row of list
        Integer columnCount = null;
        ArrayList allFieldNames = new ArrayList();
        Map<String, String> formats = new HashMap<String, String>();
        Map segmentNamesMap = new HashMap();
        ArrayList segmentNames = new ArrayList();
        int shownCount = 0;
        if (rows != null) {
            // Column names come only from the first row, so every row is taken to have the same
            // keys. No rows gives a column count of 0, and a null result leaves it null with a
            // shown count of 0.
            Map row = rows.size() == 0 ? new HashMap() : (Map) rows.get (0);
            formats = getWebAppFormats(row.keySet());
            columnCount = new Integer(row.size());
            for (Iterator it = row.keySet().iterator(); it.hasNext();) {
                String fieldName = (String) it.next();
                allFieldNames.add (fieldName);
                // The segment is the text before the first underscore, e.g. "RRR_ACTION_CODE"
                // gives "RRR"; a name without an underscore is its own segment.
                String segmentName = fieldName.split("_")[0];
                // Keeps each segment once, in first-seen order, before the case-insensitive sort.
                if (segmentNamesMap.get (segmentName) == null)
                {
                    segmentNamesMap.put (segmentName, "");
                    segmentNames.add (segmentName);
                }
            }
            Collections.sort (allFieldNames, String.CASE_INSENSITIVE_ORDER);
            Collections.sort (segmentNames, String.CASE_INSENSITIVE_ORDER);
            shownCount = rows.size();
        }
        request.setAttribute("columnCount", columnCount);
        request.setAttribute("rows", rows);
        request.setAttribute("formats", formats);
        // Names are passed as one space-separated string, so a name containing a space would
        // split.
        request.setAttribute("allFieldNames", StringUtils.join (allFieldNames, " "));
        request.setAttribute("segmentNames", StringUtils.join (segmentNames, " "));
        request.setAttribute("resultsCount", resultsCount);
        request.setAttribute("tableLabel", tableLabel);
        request.setAttribute("firstRow", new Integer(firstRow));
        request.setAttribute("rowCount", new Integer(rowCount));
        request.setAttribute("shownCount", new Integer(shownCount));
        request.setAttribute("tableType", tableType);
        request.setAttribute("byVars", byVars);
        if (log.isDebugEnabled()) {
            log.info("loadPageFromTable: tableType=" + tableType + "\n"
                    + " tableLabel=" + tableLabel + "\n"
                    + "allFieldNames=" + StringUtils.toString (allFieldNames));
        }
        return sasServer;
    }
    public static final Set<String> VIP_COLUMN_SET = new LinkedHashSet<String>(Arrays.asList (
            new String[] { "CMX_TRAN_ID"
                           , "RQO_TRAN_DATE", "RQO_TRAN_TIME"
                           , "MULTI_ORG_NODE"
                           , "ARD"
                           , "QUE"
                           , "EST_RESULTS_FRAUD_STATUS"
                           , "CMX_CLIENT_AMT", "CMX_MOD_AMT" }));
    public static final Set<String> ARD_COLUMN_SET = new LinkedHashSet<String>(Arrays.asList (
            new String[] { "RRR_ACTION_CODE", "RRR_PRELIM_DEC_CODE", "TCA_AUTH_SYS_DEC"
               , "RRR_ACTION_INFO", "RRR_PRELIM_DEC_INFO", "TCA_AUTH_SYS_INFO"
               , "RRF_RULE_ID", "RRF_RULE_VERSION" }));

    private static final Set<String> USELESS_COLUMN_SET = new HashSet<String>(Arrays.asList (
             new String[] { 
                            "RRR_COUNT"
                            , "SMH_TRAN_ID", "SMH_MULTI_ORG_NODE_KEY", "SMH_MULTI_ORG_ID"
                            , "RPT_FIRED_RULE_BIT_ARRAY", "RRF_RULE_DATA", "CQV_VARIABLE_DATA", "CQV_VARIABLE_DATA_LENGTH", "RRF_BUILD_NUM"
                            , "RHX_ACCT_KEY", "RHX_CARD_KEY", "RHX_CUST_KEY", "RHX_GRO_USERID_KEY", "RHX_GRP_USERID_KEY"
                            , "RPT_DATE_KEY", "RPT_TIME_KEY"
                            , "EST_REFERRED_BITS", "EST_PROCESSED_BITS", "EST_ARDFIRED_RIX", "EST_REFERRED_RIX", "EST_REASON_DAMP_IGNORE_IND", "EST_ARDFIRED_BITS", "EST_QUEFIRED_BITS"
                            , "EST_INTERESTING_RULE_MARKED", "EST_INTERESTING_RULE_FIRED", "EST_VARFIRED_BITS"
                            , "EST_REASON_DAMP_NORECON_BITS", "EST_REASON_DAMP_PREMATURE_IND"
                            , "TCA_SEG_ID_VERSION"
                            }));
    
    private Set<String> getVipColumnSet(String fireTypeName) {
        
        Set<String> vipColumns = new LinkedHashSet<String>();
        for (String name : VIP_COLUMN_SET) {
            if (name.equals ("ARD")) {
                // "ARD" and "QUE" stand for their response columns
                if (StringUtil.isEmptyIgnoreSpace (fireTypeName) || fireTypeName.equals ("ARD"))
                    vipColumns.add ("RULE_REALTIME_RESPONSE");
            }
            else if (name.equals ("QUE")) {
                if (StringUtil.isEmptyIgnoreSpace (fireTypeName) || fireTypeName.equals ("QUE"))
                    vipColumns.add ("RULE_QUEUED_RESPONSE");
            }
            else
                vipColumns.add (name);
        }

        if (log.isDebugEnabled()) {
            log.info ("getVipColumnSet: " + fireTypeName + " " + vipColumns);
        }
        return vipColumns;
    }

    private Set<String> getUselessColumnSet(String fireTypeName)
            throws ServiceException {

        // Copied so that the additions below do not change the shared static set.
        Set<String> uselessColumns = new HashSet<String>(USELESS_COLUMN_SET);
        if (fireTypeName != null) {
            // An empty fireTypeName hides both response columns here, while getVipColumnSet shows
            // both for a blank name. The removeAll of the shown columns later puts them back among
            // the shown ones. "QUE" hides only the realtime response, and null or any other value
            // hides neither.
            if (fireTypeName.equals ("")) {
                uselessColumns.add ("RULE_REALTIME_RESPONSE");
                uselessColumns.add ("RULE_QUEUED_RESPONSE");
            }
            else if (fireTypeName.equals ("QUE")) {
                    uselessColumns.add ("RULE_REALTIME_RESPONSE");
                }
            }

        // Delete info useless in test results
        for (int ii = 0; ii < getMaxSegmentCounts (null).getWorkingMaxSegments(); ii++) {
            // Two-digit zero-padded prefix, e.g. ii = 3 gives "V03_"; one prefix is added for each
            // working segment from 0 up to the maximum minus one.
            String prefix = "V" + Z2.format(ii) + "_";
            uselessColumns.add (prefix + "PERSIST_IND");
            uselessColumns.add (prefix + "BUILD_NUM");
            uselessColumns.add (prefix + "SEG_LENGTH");
        }
        return uselessColumns;
    }
    
    /**
     * Work out which columns of the detail rows are shown first and which are hidden, and put
     * them into the request attributes vipColumns and uselessColumns.
     *
     * @param request Receives the vipColumns and uselessColumns attributes.
     * @param ruleTypeName 
     * @param fireTypeName Sample value: "QUE"
     * @param alertTypeCode
     * @param knownVipColumns Columns already known to be shown
     * @param tableType
     * @throws ServiceException
     */
    public void loadColumnNamesForDetailRows(HttpServletRequest request,
                                             String ruleTypeName, String fireTypeName, String alertTypeCode,
                                             Set<String> knownVipColumns, String tableType)
            throws ServiceException {

        if (log.isDebugEnabled()) {
            log.info ("Enter loadColumnNamesForDetailRows: ruleTypeName=" + ruleTypeName
                + " fireTypeName=" + fireTypeName + " alertTypeCode=" + alertTypeCode + " tableType=" + tableType + " knownVipColumns=" + knownVipColumns);
        }
        Set<String> vipColumns = null;
        Set<String> uselessColumns = null;
        // The highlight, note and link tables use fixed column lists and ignore the rule type,
        // fire type, alert type and known columns.
        if (HIGHLIGHT_TABLE_TYPE.equals (tableType)) {
            uselessColumns = new LinkedHashSet<String>(HIGHLIGHT_USELESS_COLUMNS);
            vipColumns = new LinkedHashSet<String>(HIGHLIGHT_VIP_COLUMNS);
            String entityKey;
            // The entity key column is the upper-cased message key of the highlight alert type.
            // CMX_TRAN_ID follows it unless it is that same column, so it is listed once.
            vipColumns.add(entityKey = getAlertTypeInfo(null).get(getHighlightAlertTypeCode()).getMessageKey().toUpperCase());
            if (!"CMX_TRAN_ID".equalsIgnoreCase (entityKey))
                vipColumns.add ("CMX_TRAN_ID");
        }  
        else if (NOTE_TABLE_TYPE.equals (tableType)) {
            uselessColumns = new LinkedHashSet<String>(NOTE_USELESS_COLUMNS);
            vipColumns = new LinkedHashSet<String>(NOTE_VIP_COLUMNS);
            String entityKey;
            vipColumns.add(entityKey = getAlertTypeInfo(null).get(getHighlightAlertTypeCode()).getMessageKey().toUpperCase());
            if (!"CMX_TRAN_ID".equalsIgnoreCase (entityKey))
                vipColumns.add ("CMX_TRAN_ID");
        }  
        else if (LINK_TABLE_TYPE.equals (tableType)) {
            uselessColumns = new LinkedHashSet<String>(LINK_USELESS_COLUMNS);
            vipColumns = new LinkedHashSet<String>(LINK_VIP_COLUMNS);
            String entityKey;
            vipColumns.add(entityKey = getAlertTypeInfo(null).get(getHighlightAlertTypeCode()).getMessageKey().toUpperCase());
            if (!"CMX_TRAN_ID".equalsIgnoreCase (entityKey))
                vipColumns.add ("CMX_TRAN_ID");
        }  
        else {
            // Only the first character is compared below, against "A" and "Q"; a blank name
            // becomes null and counts as "any rule type".
            String ruleType = StringUtil.isEmptyIgnoreSpace (ruleTypeName) ? null : ruleTypeName.substring(0,1);
            // A blank or null fireTypeName becomes null, "no fire type"; "QUE" becomes "Q" and
            // every other value becomes "A".
            String fireType = StringUtil.isEmptyIgnoreSpace (fireTypeName) ? null : (fireTypeName.equals ("QUE") ? "Q" : "A");
            // Only the first character is kept. getAlertVipColumns and getAlertUselessColumns
            // compare it with AlertType.getCode() in full, so only single-character codes can
            // match.
            alertTypeCode = StringUtil.isEmptyIgnoreSpace (alertTypeCode) ? null : alertTypeCode.substring (0,1);
            // If the first known column starts with "<", the whole set is discarded, not just that
            // entry.
            if (knownVipColumns == null || knownVipColumns.size() == 0
                    || ((String) knownVipColumns.toArray()[0]).startsWith("<") )
                knownVipColumns = new LinkedHashSet<String>();
            vipColumns = getVipColumnSet (fireTypeName);
            uselessColumns = new LinkedHashSet<String>(getUselessColumnSet (fireTypeName));

            if (log.isDebugEnabled()) {
                log.info (fireTypeName + " vipColumns init : " + vipColumns + "\nuselessColumns=" + uselessColumns);
            }
            //  Add the key fields of segments named in the known columns to the vipColumnSet
            List<UserSegment> segments = getSegmentsForTenants(getUsableTenantNodes(), null);
            Map<String, List<String>> prefixToKeyMap = new HashMap<String, List<String>>();
            for (UserSegment userSeg : segments) {
                List<String> keyFields = userSeg.getSegmentKeyFieldNames(true);
                if (keyFields.size()>0)
                    prefixToKeyMap.put (userSeg.getSegmentPrefixChar(), keyFields);
            }
            // Segment key columns are added before the known columns themselves, so in the
            // insertion-ordered set they come first. The set order is base columns, then keys,
            // then known columns, then ARD columns, then alert columns.
            for (String col : knownVipColumns) {
                if (col != null && col.startsWith("_")) {
                    // A known column such as "_C..." looks up segment key fields by the lowercased
                    // character after the underscore, e.g. "c". Segments without key fields were
                    // never put in the map, so their columns add no keys.
                    List<String> keyCols = prefixToKeyMap.get (col.substring (1, 2).toLowerCase());  // the prefixToKey map was built from known segments
                    if (keyCols != null) {
                        for (String keyCol : keyCols) {
                            keyCol = keyCol.toUpperCase();
                            if (!vipColumns.contains (keyCol))
                                vipColumns.add (keyCol);
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.info ("vipColumns keys : " + vipColumns + " prefixToKeyMap: " + prefixToKeyMap);
            }
            for (String col : knownVipColumns) {
                if (!vipColumns.contains (col))
                    vipColumns.add (col);
            }
            if (log.isDebugEnabled()) {
                log.info ("vipColumns known: " + vipColumns);
            }
            
            // ARD columns are shown when neither type is given, when only the fire type is given
            // and it is "A", or when only the rule type is given and it is "A". When both types
            // are given they are never added here.
            if ((ruleType == null  && fireType == null)
                || (ruleType == null && "A".equals (fireType))
                || (fireType == null && "A".equals (ruleType))) {
                for (String col : ARD_COLUMN_SET) {
                    if (!vipColumns.contains (col)) {
                        vipColumns.add (col);
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.info ("vipColumns Arule: " + vipColumns);
            }

            // Alert columns are shown when neither type is given, when only the fire type is given
            // and it is "Q", or when only the rule type is given and it is "Q" or "A".
            if ((ruleType == null  && fireType == null)
                || (ruleType == null && "Q".equals (fireType))
                || (fireType == null && ("Q".equals (ruleType) || "A".equals (ruleType)))) {

                // Add the alert columns for the alertType
                for (String col : getAlertVipColumns (alertTypeCode)) {
                    if (!vipColumns.contains (col)) {
                        vipColumns.add (col);
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.info ("vipColumns Qrule: " + vipColumns);
            }
            
            // Useless columns are added only now, so that the vip columns can be removed from them below.
            uselessColumns.addAll (getAlertUselessColumns (alertTypeCode));               // alert fields

            if ("V".equals (fireType))
                uselessColumns.addAll (getAlertVipColumns (null));
                
            if ("Q".equals (fireType) || "V".equals (fireType))
                uselessColumns.addAll (ARD_COLUMN_SET);               // ARD fields
                
            uselessColumns.removeAll (vipColumns);

            //  Keep each alert type's message key column out of uselessColumns
            for (AlertType alertType : getAlertTypeInfo(null).values()) {
                uselessColumns.remove (alertType.getMessageKey().toUpperCase());
            }
    }
    // Both sets are passed as space-separated strings; a column in both sets stays only in
    // vipColumns because of the removeAll above.
    request.setAttribute ("vipColumns", StringUtils.join (vipColumns, " "));
    request.setAttribute ("uselessColumns", StringUtils.join (uselessColumns, " "));
    if (log.isDebugEnabled()) {
        log.info ("Exit loadColumnNamesForDetailRows: vipColumns=" + vipColumns + " uselessColumns=" + uselessColumns);
    }
}


/**
 * Columns shown for the given alert type code, or for all alert types when the code is null.
 *
 * @param alertTypeCode
 * @return the alert columns to show
 * @throws ServiceException 
 */
private Set<String> getAlertVipColumns(String alertTypeCode) throws ServiceException {

    Map<String,AlertType> alertTypes = getAlertTypeInfo (null);
    
    Set<String> alertVipColumns = new LinkedHashSet<String>();
    for (Iterator<AlertType> it = alertTypes.values().iterator(); it.hasNext();) {
        AlertType alertType = it.next();

        // A null code selects every alert type.
        if (alertTypeCode != null && !alertTypeCode.equals (alertType.getCode()))
            continue;

        alertVipColumns.add(alertType.getMessageKey().toUpperCase());
        // Per-type column names are built from the short name, e.g. short name X gives
        // "RPT_ALERT_X_REASON", while the fraud indicator uses the code instead.
        alertVipColumns.add("RPT_ALERT_" + alertType.getShortName () + "_REASON");
        alertVipColumns.add("RPT_ALERT_" + alertType.getShortName () + "_QNAME");
        alertVipColumns.add("RPT_ALERT_" + alertType.getShortName () + "_QPRIORITY");
        alertVipColumns.add("RPT_ALERT_" + alertType.getShortName () + "_RULE_ID");
        alertVipColumns.add("RPT_ALERT_" + alertType.getShortName () + "_RULE_VERSION");
        alertVipColumns.add("CMX_USER_FRAUD_" + alertType.getCode() + "_IND");
    }
    return alertVipColumns;
}

/**
 * Columns hidden for all alert types, plus the shown columns of alert types other than the given code.
 *
 * @param alertTypeCode
 * @return the alert columns to hide
 * @throws ServiceException 
 */
private Set<String> getAlertUselessColumns(String alertTypeCode) throws ServiceException {

    Map<String,AlertType> alertTypes = getAlertTypeInfo (null);
    
    Set<String> alertUselessColumns = new LinkedHashSet<String>();
    for (Iterator<AlertType> it = alertTypes.values().iterator(); it.hasNext();) {
        AlertType alertType = it.next();

        alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_QID");
        alertUselessColumns.add("EST_PROCESSED_" + alertType.getCode() + "_BITS");
        alertUselessColumns.add("EST_QUEFIRED_" + alertType.getCode() + "_BITS");
        alertUselessColumns.add("EST_QUEFIRED_" + alertType.getCode() + "_RIX");
        // With a null code no alert type's shown columns are hidden, only the columns hidden for
        // every type.
        if (alertTypeCode != null && !alertTypeCode.equals (alertType.getCode())) {
            alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_REASON");
            alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_QNAME");
            alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_QPRIORITY");
            alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_RULE_ID");
            alertUselessColumns.add("RPT_ALERT_" + alertType.getShortName () + "_RULE_VERSION");
            alertUselessColumns.add("CMX_USER_FRAUD_" + alertType.getCode() + "_IND");
        }
    }
    return alertUselessColumns;
}

    public RuleTestRaptorImpl loadParms( HttpServletRequest request )
            throws ApplicationException
    {

        // prepare to dynamically set the values of retrieved objects' method
        // fields using the request's parameters
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl((String) request.getSession().getAttribute("username"));
        Class               c = sasServer.getClass();
        Class[]             parameterTypes = { String.class };
        Method[]            whiteListOfMethods = c.getMethods();
        ArrayList<String>   whiteListOfMethodsNames = new ArrayList<String>();
        for (int i = 0; i < whiteListOfMethods.length; i++) {
            whiteListOfMethodsNames.add(whiteListOfMethods[i].getName());
        }

        // read all the request's parameters ...
        Enumeration parmNames = request.getParameterNames();
        while (parmNames.hasMoreElements()) {

            // get this parameter's name and ...
            String  name = (String) parmNames.nextElement();
            String  methodName = "set" + StringUtils.capitalizeFirstChar(name);

            // only proceed if this parameter is a property of the object
            if (whiteListOfMethodsNames.contains(methodName)) {

                // get this parameter's value
                String value = request.getParameter(name);

                // set this parameter's value to the object
                try {
                    Object[] arguments = { value };
                    Method setter = c.getMethod(methodName, parameterTypes);
                    setter.invoke(sasServer, arguments);
                    if (log.isDebugEnabled()) log.info( "COPIED: " + name + "=" + value);
                } catch (Throwable th) {
                    log.error("Unable to invoke " + methodName + " for request parm " + name + " with value " + value);
                    throw new ApplicationException(th);
                }
            }
        }
        
        return sasServer;
    }
    
    // Retrieve the name of all stock tables for the list of transaction types
	@Override
	public List<String> getTransactionTableNamesForRules( Collection<RuleItem> rules
											) throws ServiceException
	{
		// read the transaction definition records for all transaction types of these rules
		List<TransactionDefinition> ruleTransactions = new ArrayList<TransactionDefinition>();
		for (RuleItem rule : rules) {
			//get stock transactions for each rule's transaction type
			List<TransactionDefinition> transactions =
										_ruleRepositoryService.getStockTransactionsForTransactionType( 
																		rule.getTransactionType()      );
			ruleTransactions.addAll(transactions);
		}

		// return just the tables that have a name, trimming out any duplicates
		Set<String> tableNames = new HashSet<String>();
		 
		for (TransactionDefinition transaction : ruleTransactions) {
			
			String tableName = transaction.getTdrTableName();
			
			if (!StringUtil.isEmptyIgnoreSpace(tableName)) {
				tableNames.add(tableName);
			}
		}
        List<String> tables = new ArrayList<String>( tableNames );

		return tables;
	}
	
	// Compare Rule Transaction Components
	@Override
	 public Integer getCompareRuleTransactionComponents(Integer ruleId, String tranName)
		    throws ServiceException{
			Map params = new HashMap();
		    params.put("ruleId", ruleId);
		    params.put("tranName", tranName);
			Integer isEqual = _dao.get("getCompareRuleTransactionComponents", params, Integer.class);

			return isEqual;
	 }

    // convert rule type string to RULE_TYPE_ID.
    private String getRuleTypeIdStr( String ruleTypeName )
    {
        String ruleTypeId = "Queue".equals(ruleTypeName) ? "203"
												: "Authorization".equals(ruleTypeName) ? "202"
														:
														"201";

        return ruleTypeId;
    }

    @Override
    public Integer getRuleTypeId( String ruleTypeName )
    {
        return "Queue"         .equals(ruleTypeName) ? Integer.valueOf(203)
            :  "Authorization" .equals(ruleTypeName) ? Integer.valueOf(202)
            :  Integer.valueOf(201);
    }

    public List<Map<String, String>> getRecognizedLookupListList() throws ServiceException {

        Map params1 = new HashMap();
        params1.put("engine", "OSE");
        params1.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
        List<LookupList> origListDefs = _dao.getAll("getRecognizedLookupLists", params1, LookupList.class);

        List newListDefs = new ArrayList();
        for (int i = 0; i < origListDefs.size(); i++) {

            // get the list data in the original object format ...
            LookupList listInfo = origListDefs.get(i);
            String listName = listInfo.getName().trim();
            boolean isCsv = listInfo.getInds().indexOf(".csv") >= 0;
            LookupListColumn firstDataCol = null;
            List<String> arguments = new ArrayList();

            // scan the columns to derive the macro arguments and identify the
            // first data column type
            for (LookupListColumn column : listInfo.getColumns()) {
                if (column.isData()) {
                    if (firstDataCol == null) firstDataCol = column;
                }
                else  if (column.isString() || isCsv) {
                    arguments.add("reqstr");  // required string key column
                }
                else  if (column.isNumeric()) {
                    arguments.add("reqnum");  // required numeric key column
                }
                else {
                    arguments.add("requnk");  // required unknown-type key column
                }
            }

            // a list with no keys cannot be used
            if (arguments.size() == 0) {
                log.error("Ignoring lookup list definition that has no keys: " + StringUtils.toString(listInfo));
                continue;
            }

            // convert information about this list to the format used by this
            // application's generic lookup function macros
            Map<String, Object> macRow = new HashMap();
            macRow.put("RULE_TYPE", getRuleTypeIdStr("Authorization"));
            macRow.put("ARGUMENTS", StringUtils.join(arguments, " "));
            macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_CONTAINS));
            macRow.put("NAME", Signature.LIST_PREFIX_CHAR + listName.toUpperCase());
            macRow.put("HOTLIST_ID", listInfo.getId());
            macRow.put("COLUMNS", listInfo.getColumns());
            newListDefs.add(macRow);

            // clone the row so the list-contains entry keeps its type
            macRow = new HashMap(macRow);
            macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_VALUES));
            newListDefs.add(macRow);

            if (listInfo.getColumns().size() > arguments.size()) {

                // clone the row because we are about to modify it
                macRow = new HashMap(macRow);

                // since we still have some data columns left over after
                // generating key columns as arguments, we can assume
                // this list contains values from one of those columns
                if (firstDataCol.isString() || isCsv) {
                    macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_STR));
                }
                else  if (firstDataCol.isNumeric()) {
                    macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_NUM));
                }
                else {
                    macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_UNK));
                }

                // add this macro signature to the master list
                newListDefs.add(macRow);
            }
        }

        return newListDefs;
    }


    public List<Map<String, Object>> getRecognizedVariableList( List<Component> components
                                                              , String ruleType
                                                              , List<MultiOrgNode> ruleMultiOrgs
                                                              ) throws ServiceException {

        if (log.isDebugEnabled()) log.info("Entering getRecognizedVariableList: ruleType=" + ruleType + " components=" + StringUtils.toString(components));

        // select all fields that are valid for this rule type
        List<Map<String, Object>> recognizedVariables = new ArrayList<Map<String, Object>>();
        if (components != null && components.size() > 0) {
            
            // extract the list of IDs from the components
            List<Long> componentIds= new ArrayList<Long>();
            
            // extract a list of fields from the component - derived fields must be ADDED to
            // this list.
            
     		Map<String,Map<String,Object>> compFields = new HashMap<String,Map<String,Object>>();
            Iterator<Component> it = components.iterator();
            while(it.hasNext()) {
            	Component comp = it.next();
                componentIds .add(Long.valueOf(comp.getId()));
                String fieldName = comp.getComponentFieldName().trim();
                
                Map<String,Object> fieldInfo = new HashMap<String,Object>();
                fieldInfo.put("FIELD_ID", comp.getComponentFieldId());
                fieldInfo.put("SEGMENT_ACRONYM", fieldName.substring(0,3).toUpperCase());
                fieldInfo.put("FIELD_NAME", fieldName);
                fieldInfo.put("FIELD_BUSINESSNAME", fieldName);
                fieldInfo.put("VARIABLE_TYPE", comp.getComponentFieldType());
                compFields.put(fieldName, fieldInfo);
            }

            Map params = new HashMap();
            params.put("componentIds", componentIds);
            params.put("user", getUser());
            if ("Queue".equalsIgnoreCase(ruleType)) {
                params.put("ageOnly", "1");
            } else {
                params.put("oseOnly", "1");
            }

            BusinessUnitItem bu = _authorizationManager.getWorkingBusinessUnitItem();
            params.put("businessUnitId", bu.getBuId());
            params.put("segmentMultiOrgs", ruleMultiOrgs);
            recognizedVariables = _dao.getAll("getRecognizedVariables", params, ITypeLiteral.MAP_SO.refClass());
            
            // add the component fields to the list of recognized variables
            recognizedVariables.addAll( compFields.values() );

        }

        return recognizedVariables;
    }


    public Map getTranIdsForMorgKey( String morgKey
    							   , Map selectorMaps   // Pointer to the cached Map of Multi Org transaction codes maps
                                   ) throws ServiceException {

        // debug
        if (log.isDebugEnabled()) log.info("morgKey=" + morgKey + " len=" + morgKey.trim().length());

        // table of transactions that may be enabled or disabled by this Multi Org
        Map resultTranIds;

        // an empty key has no overrides
        int trimmedLen = morgKey.trim().length();
        if (trimmedLen == 0) {
            resultTranIds = new HashMap();
        }

        else {

            Map morgTranMap = (Map)selectorMaps.get("multiOrgTranTypeMap");
            
            // add the tran IDs that are enabled or disabled for our parent
            resultTranIds = getTranIdsForMorgKey(morgKey.substring(0, trimmedLen-1) + "      ".substring(trimmedLen-1), selectorMaps);

            // get the transaction IDs that this Multi Org enables or disables
            // the map is keyed by trimmed keys; the parent keys of the recursion come padded to six characters
            Map overrideTranIds = (Map) morgTranMap.get(morgKey.trim());
            if (log.isDebugEnabled()) log.info("morgKey=" + morgKey + " overrideTranIds=" + overrideTranIds);

            // process each section of the table
            if (overrideTranIds != null) {
                Iterator it = overrideTranIds.keySet().iterator();
                while (it.hasNext()) {

                    // prepare to update the table with our Multi Org's overrides
                    // of Transaction enabling and disabling
                    String tid = (String) it.next();
                    String[] overrideLetters = ((String) overrideTranIds.get(tid)).split("");
                    String[] resultLetters = resultTranIds.containsKey(tid) ? ((String) resultTranIds.get(tid)).split("") :
                        null;
                    if (resultLetters == null) {
                        resultLetters = overrideLetters;
                    }
                    else {

                        // modify our parent's table with our Multi Org's overrides
                        for (int c = 0; c < overrideLetters.length; c++) {
                            if (!overrideLetters[c].equals(".")) resultLetters[c] = overrideLetters[c];
                        }
                    }

                    // store this Transaction section with our Multi Org's overrides applied
                    resultTranIds.put(tid, StringUtils.join(resultLetters, ""));
                }
            }
        }

        // debug
        if (log.isDebugEnabled()) log.info("return morgKey=" + morgKey + " resultTranIds=" + resultTranIds);

        return resultTranIds;
    }


    private String getIndFromClassName( String className ) {
        return className.startsWith("inherited") ? "."
            :  className.endsWith  ("Enabled")   ? "1"
            :  "0";
    }

    /**
     * The indicator names in the order of the letters of an indicator string and of the
     * indicator index of an update entry.
     */
    private static final String[] INDICATOR_NAMES = { "transactionInclusionCode", "cardCode", "accountCode",
                                                      "customerCode", "extraCode" };

    /**
     * Saves multi-org transaction assignments. morgTranUpdates is a comma-separated list of
     * "multiOrgId:transactionId:indicatorIndex:className" entries, className one of the cell states of
     * MorgTransAction (assertedEnabled, assertedDisabled, inherited...). Entries of one multi-org and
     * transaction are saved as one indicator string, starting from the saved one. Nothing is saved when
     * another user saved an assignment after maxMorgTranTimeStamp.
     */
    public void updateMorgTrans( String morgTranUpdates, String maxMorgTranTimeStamp ) throws ServiceException {

        if (log.isDebugEnabled()) log.info("Enter updateMorgTrans: morgTranUpdates=" + morgTranUpdates + " maxMorgTranTimeStamp=" + maxMorgTranTimeStamp);

        if (!StringUtil.isEmptyIgnoreSpace(morgTranUpdates)) {
            Map selectorMaps = SasEditorServiceImpl.getSelectorMaps();
            Map multiOrgTranTypeMap = (Map) selectorMaps.get("multiOrgTranTypeMap");
            Map multiOrgIdKeyMap = (Map) selectorMaps.get("multiOrgIdKeyMap");

            // "multiOrgId transactionId" ==> the row to save
            Map morgTranUpdatesMap = new LinkedHashMap();
            String[] morgTranUpdatesAry = morgTranUpdates.trim().split(",");
            for (int i = 0; i < morgTranUpdatesAry.length; i++) {
                String[] morgTranParts = morgTranUpdatesAry[i].trim().split(":");
                Integer morgId = Integer.valueOf(morgTranParts[0]);
                Integer tranId = Integer.valueOf(morgTranParts[1]);
                int profIx = Integer.parseInt(morgTranParts[2]);
                String className = morgTranParts[3];

                Map morgTranMap = (Map) morgTranUpdatesMap.get(morgId + " " + tranId);
                if (morgTranMap == null) {
                    // the saved indicators, all inherited when there are none
                    Map tranIds = (Map) multiOrgTranTypeMap.get(multiOrgIdKeyMap.get(morgId));
                    String indicators = (tranIds == null ? null : (String) tranIds.get(tranId.toString()));
                    indicators = (indicators == null ? "....." : indicators);
                    morgTranMap = new HashMap();
                    morgTranMap.put("multiOrgId", morgId);
                    morgTranMap.put("transactionId", tranId);
                    for (int t = 0; t < INDICATOR_NAMES.length; t++) {
                        morgTranMap.put(INDICATOR_NAMES[t], indicators.substring(t, t + 1));
                    }
                    morgTranUpdatesMap.put(morgId + " " + tranId, morgTranMap);
                }
                morgTranMap.put(INDICATOR_NAMES[profIx], getIndFromClassName(className));
            }
            Map params = new HashMap();
            params.put("maxMorgTranTimeStamp", maxMorgTranTimeStamp);
            params.put("morgTranList", new ArrayList(morgTranUpdatesMap.values()));
            params.put("user", getUser());

            if (log.isDebugEnabled()) log.info("Upsert: " + params);
            int updateCount = _dao.updateMultiple("updateMorgTrans", params);
            if (updateCount == 0) throw new ServiceException(
                    "No multi-org transactions were updated, probably because someone else updated a multi-org transaction mapping while you were thinking.");
        }
    }

    public List<Map<String, Object>> getMultiOrgTranIndicators() {
        return _dao.getAll("getMultiOrgTranIndicators", null, ITypeLiteral.MAP_SO.refClass());
    }


    @Override
    public List getRecognizedFunctionList( int ruleTypeId) throws ServiceException {

        Map params = new HashMap();
        params.put("ruleTypeId", new Integer(ruleTypeId));
        List<Map<String, Object>> recognizedMacros = _dao.getAll("getRecognizedFunctions", params, ITypeLiteral.MAP_SO.refClass());
        return recognizedMacros;
    }

    /**
     * Retrieves a list of AlertTypeCode values in which the first value is the
     * AlertTypeCode that describes macros that return a HIGHLIGHT (or "!" if
     * highlighting is not possible) and the remaining values pertain to macros
     * that return ALERT types.
     * @return a list of AlertTypeCode string values, with a highlighting code first
     * @throws ServiceException
     */
    @Override
    public List<String> getAlertTypeCodesWithHighlightableFirst() throws ServiceException {

        List<String> alertTypeCodes = new ArrayList<String>();
        String highlightableAlertTypeCode = "!";

        // determine whether this scorecard manager installation supports highlighting
        String variableDataSize = getProperty("max_alert_variable_data_size");
        boolean highlightsPossible = !StringUtil.isEmptyIgnoreSpace(variableDataSize) && !"0".equals(variableDataSize);

        // return a list that starts with the highlight AlertTypeCode value,
        // then lists the configured AlertTypes in the order given by
        // getAlertTypeInfo (excluding the highlight alert type)
        Map<String, AlertType> alertTypeInfo = getAlertTypeInfo(null);
        for (AlertType alertType : alertTypeInfo.values()) {
            if (highlightsPossible && alertType.isHighlightable()) {
                highlightableAlertTypeCode = alertType.getCode();
            }
            else {
                alertTypeCodes.add(alertType.getCode());
            }
        }
        alertTypeCodes.add(0, highlightableAlertTypeCode);
        return alertTypeCodes;
    }


    public boolean getIsOseAlertOK() throws ServiceException {
        boolean oseAlertOK = getBooleanProperty("ose_alert_ind");

        // if alerting back to OSE is disabled but this is a tenant
        // installation, force it to be enabled
        if (!oseAlertOK && _multiOrgService.getIsTenantInstall()) {
            log.warn( "Forcing configuration property ose_alert_ind=1 because this is a tenant install." );
            oseAlertOK = true;
        }
        if (log.isDebugEnabled()) log.info("oseAlertOK=" + oseAlertOK);
        return oseAlertOK;
    }

    @Override
    public boolean getIsQueuedResponseMacroInOseRule( Map<String, Object> row ) {
        Object ruleTypeId = row.get("RULE_TYPE_ID");
        Object highlightableInd = row.get("HIGHLIGHTABLE_IND");
        Integer queueRuleTypeId = getRuleTypeId("Queue");
        boolean isForOseRule       = ruleTypeId        == null || !ruleTypeId.equals(queueRuleTypeId);
        boolean isQueuedResponseMacro = !StringUtil.isEmptyIgnoreSpace((String) highlightableInd);
        if (log.isDebugEnabled()) log.info(row.get("NAME")+" isForOseRule="+isForOseRule+" isQueuedResponseMacro="+isQueuedResponseMacro+" "+row);
        return isForOseRule && isQueuedResponseMacro;
    }

    @SuppressWarnings("deprecation")
	@Override
    public MacroBehavior getMacroBehavior( String  macroName
                                                 , Integer ruleTypeId
                                                 , Boolean isHighlightable // or null to assume not queued
                                                 ) throws ServiceException
    {
        boolean  isTenantInstall = _multiOrgService.getIsTenantInstall();
        boolean  xamsEnabled     = getBooleanProperty("webapp.enableXAMS");
        boolean  macroQueuesResponse = isHighlightable != null;
        boolean  typeCanQueueResponse = RuleType.RULE_TYPE_QUEUE_ID.equals(ruleTypeId)                  // scorecard rule tested against queue
                                     || RuleType.RULE_TYPE_AUTH_ID .equals(ruleTypeId) && getIsOseAlertOK();  // scorecard rule tested against OSE; alerting to OSE

        // determine the behavior of the specified macro
        MacroBehavior behaviorType;

        // this macro is deprecated if this application is running as a
        // tenant installation
        if (isTenantInstall && DEPRECATED_TENANT_MACROS.contains(macroName)) {
            behaviorType = MacroBehavior.DEPRECATED_AUTH_MACRO_IN_TENANT_ENV;
        }

        // this macro is not applicable to a non-tenant installation
        else if (!isTenantInstall && TENANT_ONLY_MACROS.contains(macroName)) {
            behaviorType = MacroBehavior.BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV;
        }

        // this scorecard macro cannot queue responses when the rule type
        // does not support queues for response
        else if (macroQueuesResponse && !typeCanQueueResponse) {
            behaviorType = MacroBehavior.BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE;
        }

        // if highlighting has not been enabled by this scorecard manager installation,
        // the macro requesting highlighting is not applicable
        else if (isHighlightable != null && isHighlightable && !xamsEnabled) {
            behaviorType = MacroBehavior.BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS;
        }

        // other non-deprecated non-queuing macros are fine
        else if (!macroQueuesResponse) {
            behaviorType = MacroBehavior.GOOD_NON_QUEUING_MACRO;
        }

        // other types of macros that queue responses are okay if they can be
        // applied in the current context
        else if (isHighlightable && xamsEnabled) {
            behaviorType = MacroBehavior.GOOD_HIGHLIGHTING_MACRO;
        }
        else if (!isHighlightable) {
            behaviorType = MacroBehavior.GOOD_ALERTING_MACRO;
        }

        // this should never happen
        else {
            String msg =
            "Unrecognized macro behavior type for " + ruleTypeId + " macro " + macroName + ":" +
            " isTenantInstall="      + isTenantInstall      +
            " macroQueuesResponse="  + macroQueuesResponse  +
            " isHighlightable="      + isHighlightable      +
            " xamsEnabled="          + xamsEnabled          +
            " canQueue="             + typeCanQueueResponse +
            " oseAlertOK="           + getIsOseAlertOK();
            log.error(msg);
            try {throw new Exception(msg);} catch (Exception ex) {ex.printStackTrace(); };
            behaviorType = MacroBehavior.UNRECOGNIZED;
        }

        // return macro behavior type
        if ( log.isDebugEnabled() ) log.info(
            "MacroBehaviorType="     + behaviorType         +
            " for "                  + ruleTypeId           + " macro " + macroName +
            " because isTenantInstall="    + isTenantInstall      +
            " macroQueuesResponse=" + macroQueuesResponse  +
            " isHighlightable="     + isHighlightable      +
            " xamsEnabled="         + xamsEnabled          +
            " canQueue="            + typeCanQueueResponse +
            " oseAlertOK="          + getIsOseAlertOK());
        return behaviorType;
    }

    @Override
    public List<Map<String, Object>> getMacroDefinitions( Long businessUnitId
                                                        , Long transactionId
                                                        ) throws ServiceException {
        return getMacroDefinitions(businessUnitId, transactionId, false);
    }

    public List<Map<String, Object>> getMacroDefinitions( Long    businessUnitId
                                                        , Long    transactionId
                                                        , boolean includeHidden
                                                        ) throws ServiceException {

        // get all macros regardless of the ALERT_TYPE column
        Map<String, Object> params = new HashMap();
        if (businessUnitId != null && transactionId != null) {
            params.put("businessUnitId", businessUnitId);
            params.put("transactionId", transactionId);
            if (includeHidden)
                params.put("includeHidden", "1");
        }
        List<Map<String, Object>> allMacroDefinitions =
                _dao.getAll("getMacroDefinitions", params, ITypeLiteral.MAP_SO.refClass());
        List<String> nonHighlightCodes = getAlertTypeCodesWithHighlightableFirst();
        String highlightableAlertTypeCode = nonHighlightCodes.remove(0);

        // determine which macros are applicable given this application's
        // configuration and generate specific rows
        // for the different combinations of RULE_TYPE_ID and ALERT_TYPE
        List<Map<String, Object>> macroDefinitions = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : allMacroDefinitions) {

            // ensure that the macro signature does not specify arguments
            String macroName = (String) row.get("NAME");
            int endOfName = macroName.indexOf('(');
            if (endOfName == -1) endOfName = macroName.indexOf(';');
            if (endOfName != -1) {
                macroName = macroName.substring(0, endOfName);
                row.put("NAME", macroName);
            }

            // gather arguments for determining this macro's behavior
            Integer ruleTypeKey    = Integer.parseInt(((String)row.get("RULE_TYPE_ID")).trim());
            String  highlightableInd = (String) row.get("HIGHLIGHTABLE_IND");
            Boolean isHighlightable  = StringUtil.isEmptyIgnoreSpace(highlightableInd) ? null
                                                                                      : "1".equals(highlightableInd) ? Boolean.TRUE
                                                                                                                     : Boolean.FALSE;

            // categorize this macro and the context into a case of
            // macro behavior type ...
            MacroBehavior  behavior = getMacroBehavior(macroName, ruleTypeKey, isHighlightable);
            if (log.isDebugEnabled()) log.info("Behavior "+behavior+" "+ruleTypeKey+" "+macroName+" "+isHighlightable);

            // and handle each of the behaviors
            // accordingly ...
            switch (behavior) {
                case DEPRECATED_AUTH_MACRO_IN_TENANT_ENV        :
                case GOOD_NON_QUEUING_MACRO                     :
                    row.put("ALERT_TYPE", "");
                    macroDefinitions.add(row);
                    break;
                case GOOD_HIGHLIGHTING_MACRO                    :
                    row.put("ALERT_TYPE", highlightableAlertTypeCode);
                    macroDefinitions.add(row);
                    break;
                case GOOD_ALERTING_MACRO                        :
                    boolean firstTime = true;

                    // add this macro for every configured alert type
                    for (String alertTypeCode : nonHighlightCodes) {

                        // reuse the original row the first time
                        if (!firstTime) row = new HashMap<String, Object>(row);
                        row.put("ALERT_TYPE", alertTypeCode);
                        macroDefinitions.add(row);
                        firstTime = false;
                    }
                case BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE    :
                case BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV    :
                case BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS        :
                    break;
                default                                         :
                     log.error("Unrecognized macro behavior: "+behavior+" "+ruleTypeKey+macroName+isHighlightable);
                     break;
            }
        }

        // return the definitions for the macros that can be used
        // in this application
        if ( log.isDebugEnabled() ) log.info("Macro definitions:\n" + StringUtils.toString(macroDefinitions, "\n"));
        return macroDefinitions;
    }

    @Override
    public Collection<Map<String,Object>> getSegmentTransactions(String segmentAcronym) throws ServiceException {
        Map params = new HashMap();
        params.put("segmentAcronym", segmentAcronym);
        return (Collection<Map<String,Object>>) _dao.getAll("getSegmentTransactions", params, ITypeLiteral.MAP_SO.refClass());
    }
    
    @Override
    public void noteTransactionDateRangeForSession( HttpSession session ) {

        try {

	        // use the date range already noted in the session, or
	        // compute and note one if the session has none
	        Date maxDateFromSession = (Date) session.getAttribute("transactionLatestDate"  );
	        Date minDateFromSession = (Date) session.getAttribute("transactionEarliestDate");
	        if (maxDateFromSession != null && minDateFromSession != null) {
	            if ( log.isDebugEnabled() ) log.info("Using session date range: "+minDateFromSession+" : "+maxDateFromSession+" for "+session.getAttribute("username"));
	        }
	        else {
	            DateRanger.noteTransactionDateRangeForSession(session, getCvsBuildVersion());
	        }
        }
        catch ( IllegalStateException isx ) {
            log.warn("Cannot access transaction date range because the session is no longer valid");
        }
	}
	
	/**
	 * The four arrays are parallel: entry i of each describes one variable, and the loop runs over
	 * segmentFieldIds, so the others must be at least that long. Each variable is checked and
	 * deleted in turn; an exception stops the loop and leaves earlier entries processed.
	 */
	public void deleteVariables(String[] segmentFieldIds, String[] variableNbrs, String[] variableNames,
			BusinessUnitItem businessUnit, String definer) throws OptimisticLockException, VariableInUseException,
			UnlikelyUserVariableException, BadOperationException,
			SegmentNotAvailableException, ServiceException
	{
		for (int i = 0; i < segmentFieldIds.length; i++) {
			Map params = new HashMap();
			UserSegment segment = null;
			params.put("userName", this.getUser());
			params.put("lstUpdtUser", this.getUser());
			params.put("segmentFieldId", segmentFieldIds[i]);
			params.put("lstUpdtNbr", variableNbrs[i]);
			params.put("segmentMultiOrgId", WILDCARD_VALUE);
			params.put("definer", definer);

			// With the wildcard business unit, the single id becomes WILDCARD_VALUE and the
			// caller's authorized business unit ids go in as a list.
			if (!AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
				params.put("businessUnitId", businessUnit.getBuId());
			} else {
				params.put("businessUnitId", WILDCARD_VALUE);
				params.put("businessUnitIds", this._authorizationManager.getBusinessUnitIds());
			}

			try {
				UserVariable variable = _dao.get("getPerishableVariable", params, 
						UserVariable.class);
				if (log.isDebugEnabled()) {
					log.info("Delete variable: params=" + params + " variable=" + variable);
				}

				// Optimistic check. A missing row or a changed update number means someone else
				// changed the variable since the caller read it. A non-numeric variableNbrs entry
				// throws NumberFormatException here.
				if (variable == null || variable.getLstUpdtNbr() != Integer.parseInt(variableNbrs[i])) {
					throw new OptimisticLockException(variableNames[i]);
				}

				String segmentAcronym = variable.getSegmentAcronym();
				Integer segmentId = variable.getSegmentId();
				// A variable still referenced by any test or production rule cannot be deleted.
				if (variable.getTestUseCount() + variable.getProdUseCount() != 0) {
					throw new VariableInUseException(variableNames[i]);
				}
				if (segmentAcronym.equals("RUA")) {
					throw new BadOperationException(new ResourceEntry(
							"rules.ruleAction.ruleService.ruaIsFixed.txt"));
				}

				// The segment is read before the variable is deactivated. The high-water mark is
				// computed after deactivation, so the freed space is no longer counted.
				segment = getSegment(segmentId, definer);
				_dao.update("deactivateVariable", params);
				_dao.deleteMultiple("deleteVariableRuleAssociations", params);
				int newSegmentLength = getSegmentSpaceHighWaterMark(segmentAcronym,
						segment.getSegmentMultiOrgId());
				// The segment length only shrinks here, never grows.
				if (newSegmentLength < segment.getSegmentLength()) {
					// params is reused for the segment update, so lstUpdtNbr now holds the
					// segment's update number, not the variable's.
					params.put("segmentLength", new Integer(newSegmentLength));
					params.put("segmentId", new Integer(segment.getSegmentId()));
					params.put("lstUpdtNbr", new Integer(segment.getLstUpdtNbr()));
					_dao.update("updateUserSegmentLength", params);
				}
			} catch (NoRecordsUpdatedException nux) {
				UnlikelyUserVariableException uvx = new UnlikelyUserVariableException(new ResourceEntry(
						"rules.ruleAction.ruleService.deleteVariableFailed.fmt.txt", new String[] {
								variableNames[i], variableNbrs[i], segmentFieldIds[i], nux.toString() }));
				log.error(uvx.getMessage() + StringUtils.getPartialStackTrace(nux, 999));

				throw uvx;
			}
		}
	}

	@Override
	public Date[] getTransactionHistoryDateRange(String user) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("GetDateRange: " + user);
		}

		// Index 0 holds the earliest date and index 1 the latest. Either stays null when it cannot
		// be determined, and the array is returned even after an error.
		Date[] dateRanges = new Date[2];
		Map<String, Date> queryResults = null;

		try {
			final String table = getProperty("tdr_date_range_table");
			if (!table.isEmpty()) {
				// The earliest and the latest date both come from _transactionRepositoryDAO.
				// The latest is queried only when the earliest is known.
				queryResults = _transactionRepositoryDAO.get("getTransactionMinDate",
						table, ITypeLiteral.MAP_SD.refClass());

				dateRanges[0] = (queryResults != null) ? queryResults.get("MIN") : null;
				if (dateRanges[0] == null) {
					log.info("The minimum transaction date cannot be determined because "
							+ "the FMX_TDR_STATS table has not been populated.");

				} else {
					long start = new Date().getTime();
					queryResults =	_transactionRepositoryDAO.get("getTransactionMaxDate", table, ITypeLiteral.MAP_SD.refClass());
					dateRanges[1] = (queryResults != null) ? queryResults.get("MAX") : null;

					// Measures only the maximum-date query.
					long elapsedTime = new Date().getTime() - start;

					log.info("Transaction date range query for " + user + " took " + elapsedTime + " ms" + " ("
							+ localFormat.format(dateRanges[0]) + " - "
							+ (dateRanges[1] != null ? localFormat.format(dateRanges[1]) : "null") + ")");
				}
			} else {
				log.info("tdr_date_range_table property is empty");
			}

		} catch (Throwable th) {
			log.error("Error attempting to get date range of transaction data" + th.getMessage());
			th.printStackTrace();
		}

		return dateRanges;
	}

	@Override
	public com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition getTransactionType(Integer id) {
		com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition tran = null;

		Map params = new HashMap();
		params.put("transaction_id", id);
		tran = _dao.get("getTransactionType",
				params, com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition.class);
		return tran;
	}

	public com.ralnoro.finserv.creditfraud.webapp.domain.Model importModel(String pmmlDocument) throws ServiceException {
		com.ralnoro.finserv.creditfraud.webapp.domain.Model model = null;
	
		return model;
	}

	public void setModel(com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode node, 
			com.ralnoro.finserv.creditfraud.webapp.domain.Model model, String id) throws ServiceException {
	}

	@Override
	public void addConnectionMonitorRow(String connectionStatus, String connComp, String connSubcomp,
			Date connectionDatetime, String connMsg) throws ServiceException
	{
		// Keys must match the parameter names used by the addConnectionLogRow statement.
		HashMap connRow = new HashMap();
		connRow.put("connectionStatus",connectionStatus);
		connRow.put("connComp",connComp);
		connRow.put("connSubcomp",connSubcomp);
		connRow.put("connectionDatetime", connectionDatetime);
		connRow.put("connMsg", connMsg);

		_dao.create("addConnectionLogRow", connRow);
	}

	
	@Override
	public Map getDatabaseCredentials(
			TransactionSource transactionSource) throws ServiceException {

		Map credentials = null;
		// Any source other than SOR is read as the transaction repository (TDR).
		if (transactionSource == 
				TransactionSource.SOR) {
			credentials = getDatabaseCredentials(_dao,
					"system_of_record_database", 
					"system_of_record_schema", 
					"system_of_record_user", 
					"system_of_record_password",
					"system_of_record_server", 
					"system_of_record_engine", 
					"system_of_record_path");
		} else {
			credentials = getDatabaseCredentials(_transactionRepositoryDAO, 
					"reporting_history_database", 
					"reporting_history_schema", 
					"reporting_history_user", 
					"reporting_history_password",
					"reporting_history_server", 
					"reporting_history_engine",
					"reporting_history_path");
		}
				
		if (log.isDebugEnabled()) {
			// Debug output masks every value whose key contains "password" in any case.
			Map<String, String> safeCopy = new HashMap<String, String>();
			if (credentials != null) {
				for (String key : (Set<String>)credentials.keySet()) {
					if (key.toLowerCase().contains("password")) {
						safeCopy.put(key, "XXXXXXXX");
					} else {
						safeCopy.put(key, (String)credentials.get(key));	
					}
				}
			}
			
			String database = (transactionSource == 
					TransactionSource.SOR) ? "SOR" : "TDR";
			log.info(database + " credentials are: " + safeCopy);
		}

		return credentials;
	}
	
	/**
	 * Values from the database query come first; any non-blank property then overrides them. If
	 * the query fails, an empty map is used and only the properties fill it.
	 */
	private Map<String, Object> getDatabaseCredentials(DAO dao,
			String databaseProperty,
			String schemaProperty, 
			String userProperty, 
			String passwordProperty,
			String serverProperty, 
			String engineProperty, 
			String pathProperty) throws ServiceException {
		
		Map<String, Object> credentials = null;

		try {
			// The source is derived from which DAO was passed: _dao means SOR, anything else TDR.
			TransactionSource transactionSource = this._dao.equals(dao) ? TransactionSource.SOR : TransactionSource.TDR;  
			String engine = getSasAccessEngineName(transactionSource);
			if ("Teradata".equals(engine)) {
				credentials = dao.get("getServerSchemaUserTeradata", new HashMap(),
						ITypeLiteral.MAP_SO.refClass());
			} else {
				credentials = dao.get("getServerSchemaUser", new HashMap(),
						ITypeLiteral.MAP_SO.refClass());
			}
			// The engine is stored before the overrides, so an engine property still replaces it.
			credentials.put("engine", engine);
			
			if ("Oracle".equals(engine)) {
				credentials.put("path", getDatabasePath(transactionSource));
			}
		}
		catch (Throwable th) {
			log.error("Exception attempting to get database credentials: " + th + " " + th.getMessage() + " will use overrides: " +
					serverProperty + " " + databaseProperty + " " + schemaProperty + " " + userProperty + " " + 
					passwordProperty + " " + serverProperty + " " + engineProperty + " " + pathProperty);
			th.printStackTrace();
			credentials = new HashMap();
		}

		if (credentials != null) {
			String serverOverride = getProperty(serverProperty);
			if (!StringUtil.isEmptyIgnoreSpace(serverOverride)) {
				if (log.isDebugEnabled()) {
					log.info("Server " + credentials.get("server") + " overidden by property " + serverOverride);
				}
				credentials.put("server", serverOverride);
			}
			String databaseOverride = getProperty(databaseProperty);
			if (!StringUtil.isEmptyIgnoreSpace(databaseOverride)) {
				if (log.isDebugEnabled()) {
					log.info("Database " + credentials.get("database") + " overidden by property " + databaseOverride);
				}
				credentials.put("database", databaseOverride);
			}
			String schemaOverride = getProperty(schemaProperty);
			if (!StringUtil.isEmptyIgnoreSpace(schemaOverride)) {
				if (log.isDebugEnabled()) {
					log.info("Schema " + credentials.get("schema") + " overidden by property " + schemaOverride);
				}
				credentials.put("schema", schemaOverride);
			}
			String userOverride = getProperty(userProperty);
			if (!StringUtil.isEmptyIgnoreSpace(userOverride)) {
				if (log.isDebugEnabled()) {
					log.info("User " + credentials.get("user") + " overidden by property " + userOverride);
				}
				credentials.put("user", userOverride);
			}
			String engineOverride = getProperty(engineProperty);
			if (!StringUtil.isEmptyIgnoreSpace(engineOverride)) {
				if (log.isDebugEnabled()) {
					log.info("Engine " + credentials.get("engine") + " overidden by property " + engineOverride);
				}
				credentials.put("engine", engineOverride);
			}
			String pathOverride = getProperty(pathProperty);
			if (!StringUtil.isEmptyIgnoreSpace(pathOverride)) {
				if (log.isDebugEnabled()) {
					log.info("Path " + credentials.get("path") + " overidden by property " + pathOverride);
				}
				credentials.put("path", pathOverride);
			}
			
			// The password always comes from the property, even when blank, and replaces any value
			// from the query.
			credentials.put("password", getProperty(passwordProperty));
		}
		
		return (credentials);
	}
	
	private String getDatabaseMetadata(
			TransactionSource transactionSource,
			MetadataAttribute attrib) throws ServiceException {
		
		String daoAcronym = null;
		String jndiName = null;
		// Each source has its own JNDI property, with a fixed name used when the property is
		// blank.
		if (transactionSource == 
				TransactionSource.SOR) {
			daoAcronym = "SOR";
			jndiName = getProperty("system_of_record_jndi_path");
			if (StringUtil.isEmptyIgnoreSpace(jndiName)) {
				jndiName = "java:comp/env/sascfds";
			}
		} else {
			daoAcronym = "TDR";
			jndiName = getProperty("reporting_history_jndi_path");
			if (StringUtil.isEmptyIgnoreSpace(jndiName)) {
				jndiName = "java:comp/env/sastdrds";
			}
		}
		
		String databaseProductName = null;
		DatabaseMetaData metadata = null;
		Connection conn = null;
	
		try {
			Context ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup(jndiName);
			conn = ds.getConnection();
			metadata = conn.getMetaData();

			log.info("Accessed " + daoAcronym + " database " + attrib + " metadata via JNDI name " + jndiName);			

			// For URL the value is returned straight from the switch, and the finally block still
			// closes the connection. For PRODUCT the value is returned after the finally block.
			switch (attrib) {
			case URL : 
				return metadata.getURL();
				
			case PRODUCT :
				databaseProductName = metadata.getDatabaseProductName();
				break;
				
			default :
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.unrecongizedMetadata.fmt.txt",
						new String[] {attrib.toString()}));
			}
		}
		catch (Exception e) {
			String msg = "Unable to lookup database metadata for " + daoAcronym + " using JNDI name '"
					+ jndiName + "': " + e.getMessage();
			log.error(msg);
			log.error(StringUtils.getPartialStackTrace(e, 32));
			throw new ServiceException(new ResourceEntry(
					"rules.ruleAction.ruleService.lookupMetadataFailed.fmt.txt", 
					new String[]{daoAcronym, jndiName, e.getMessage()}), e);
		}
		finally {
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception e) {
					log.error("Error closing connection to lookup database metadata using JNDI name: " + jndiName);
				}
				conn = null;
			}
		}
		
		return (databaseProductName);
	}
	
	/**
	 * Cached per source under "SOR" or "TDR". The cache is written only after the URL is read and
	 * parsed, so a failed lookup is retried on the next call. Synchronized so two threads do not
	 * both query the JNDI data source for the same entry.
	 */
	private synchronized String getDatabasePath(
			TransactionSource transactionSource) throws ServiceException {
		
		String doaAcronym = (transactionSource == TransactionSource.SOR) ? "SOR" : "TDR"; 
		String path = sasAccessPathNames.get(doaAcronym );
		if (path == null) {
			String url = null;
			try {
				url = path = getDatabaseMetadata(transactionSource, MetadataAttribute.URL);
			} catch (Exception e) {
				String msg = "Unable to lookup database URL for " + doaAcronym +"': " + e
						+ " " + e.getMessage();
				log.error(msg);
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.lookupUrlFailed.fmt.txt", 
						new String[]{doaAcronym, e.getMessage()}), e);
			}
			
			try {
				// Strip the known driver prefixes in order, leaving the host/path part of the URL
				for (int ii = 0; ii < DATABASE_URL_PREFIXES_TO_REMOVE.length; ii++) {
					if (path.startsWith(DATABASE_URL_PREFIXES_TO_REMOVE[ii])) {
						path = path.substring(DATABASE_URL_PREFIXES_TO_REMOVE[ii].length());	
					}	
				}
				
				log.info(doaAcronym + " database path is " + path + " from URL " + url);
				sasAccessPathNames.put(doaAcronym, path);
			}
			catch (RuntimeException rex) {
				String msg = "Exception " + rex + " " + rex.getMessage() + 
						" attempting to parse database URL: " + url;
				log.error(msg);
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.parseUrlFailed.fmt.txt", 
						new String[]{url, rex.getMessage()}), rex);
			}
		}
		return path;
	}

	/**
	 * Cached per source like the path. Only the acronym entry is read back; the DAO-keyed entry
	 * written below shares the same map.
	 */
	@Override
	public synchronized String getSasAccessEngineName(
		TransactionSource transactionSource) throws ServiceException {
		
		String doaAcronym = (transactionSource == TransactionSource.SOR) ? "SOR" : "TDR"; 
		String engine = sasAccessEngineNames.get(doaAcronym);
		if (engine == null) {
			final boolean isSor = "SOR".equals(doaAcronym);
			DAO dao = null;
			if (isSor) {
				dao = this._dao;
			} else {
				dao = this._transactionRepositoryDAO;
			}
			
			String databaseProductName = null;
			try {
				databaseProductName = getDatabaseMetadata(
						transactionSource, MetadataAttribute.PRODUCT).toLowerCase();
			} catch (Exception e) {
				String msg = "Unable to lookup database product name for SAS engine name in " + doaAcronym;					
				log.error(msg + ": " + e.getMessage());
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.lookupProductNameFailed.fmt.txt", 
						new String[] {doaAcronym}), e);
			}

			// The product name is lowercased before matching, so this is a case-insensitive
			// substring test checked in the order db2, teradata, oracle; the first match wins (MariaDB,
			// whose connections run in Oracle mode, as Oracle). An unmatched product throws and nothing is cached.
			if (databaseProductName.indexOf("db2") >= 0) {				
				engine = "DB2";
			} else if (databaseProductName.indexOf("teradata") >= 0) {
				engine = "Teradata";
			} else if (databaseProductName.indexOf("oracle") >= 0 || databaseProductName.indexOf("mariadb") >= 0) {
				engine = "Oracle";
			} else {
				throw new ServiceException(new ResourceEntry(
						"rules.ruleAction.ruleService.unrecongizedProductName.fmt.txt", 
						new String[] {databaseProductName}));
			}
			sasAccessEngineNames.put(dao, engine);
			sasAccessEngineNames.put(doaAcronym, engine);
			
			log.info(doaAcronym + 
					" SAS database engine name is " + engine + " (" + databaseProductName + ")");
		}
		
		return engine;
	}

	@Override
	public Map<String, String> getRandomDigitMap() throws ServiceException {
		List<Map<String, String>> randDigFields = _dao.getAll("getRandomDigitFields",
				new HashMap(), ITypeLiteral.MAP_SS.refClass());

		// A TreeMap returns entries sorted by field name. If a name repeats, the last label wins.
		Map<String, String> randDigMap = new TreeMap<String, String>();
		for (Map<String, String> row : randDigFields) {
			randDigMap.put(row.get("name"), row.get("label"));
		}
		if (log.isDebugEnabled()) {
			log.info("RandomDigitMap: " + StringUtils.toString(randDigMap));
		}
		return randDigMap;
	}
	
	public List getRandomDigitList() throws ServiceException {
		List<HashMap<String, Object>> randDigFields = _dao.getAll(
				"getRandomDigitFields", new HashMap(), ITypeLiteral.HASHMAP_SO.refClass());
		// t1 gathers the known fields, each given an i18NLabel key; t2 gathers the rest. Each
		// group keeps the query order, and known fields come first. The rows are changed in place.
		List<HashMap<String, Object>> t1 = new ArrayList();
		List<HashMap<String, Object>> t2 = new ArrayList();
		for (HashMap hm : randDigFields) {
			String field = hm.get("name").toString();
			switch (field) {
				case "xqo_sas_cust_rand_dig":
					hm.put("i18NLabel","fcm.multiorg.splitValue.customer.txt");
					t1.add(hm);
					break;
				case "aqo_sas_acct_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.account.txt");
					t1.add(hm);
					break;
				case "hqo_sas_card_rand_dig":
					hm.put("i18NLabel","fcm.multiorg.splitValue.card.txt");
					t1.add(hm);
					break;
				case "hqo_sas_obuserid_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.onlineBanking.txt");
					t1.add(hm);
					break;
				case "hqo_sas_pbuserid_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.phoneBanking.txt");
					t1.add(hm);
					break;
				case "hqo_sas_deviceid_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.device.txt");
					t1.add(hm);
					break;
				case "aqm_sas_mer_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.merchant.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_1_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom1.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_2_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom2.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_3_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom3.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_4_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom4.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_5_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom5.txt");
					t1.add(hm);
					break;
				case "dee_sas_entity_6_rand_dig": 
					hm.put("i18NLabel","fcm.multiorg.splitValue.custom6.txt");
					t1.add(hm);
					break;
					default:
						t2.add(hm);
						break;
			}
		}
		t1.addAll(t2);
		randDigFields = t1;
		if (log.isDebugEnabled()) {
			log.info("RandomDigitFields: " + StringUtils.toString(randDigFields));
		}
		return randDigFields;
	}

	public ListableVariable addVariable(String segmentAcronym, Integer segmentMultiOrgId, String definer) throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException, ServiceException
	{
		// The defaults are length 8, type "Numeric" and an empty business name.
		return addVariable(segmentAcronym, 8, "Numeric", "", segmentMultiOrgId, definer);
	}

	/**
	 * Export one or more user variables to the new format
	 * 
	 * @param segmentFieldIds Variable definition/segment field IDs
	 * @param businessUnit The business unit
	 * @return String containing the exported data
	 * @throws ServiceException
	 */
	@Override
	public String exportVariables(String [] segmentFieldIds, BusinessUnitItem businessUnit) throws ServiceException
	{		
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");

		Element root = document.addElement("VariableList");
		root.addAttribute("applicationVersion", this.getClass().getPackage().getImplementationVersion());
		root.addAttribute("rulesCatalogVersion", "4.4.20160922");
		root.addAttribute("messageAPIVersion", getMessageApiVersion());
		root.addAttribute("ruleExportVersion", "3.0");
		
		// The first variable that cannot be found aborts the whole export with a ServiceException,
		// and no XML is returned.
		for(int i = 0; i < segmentFieldIds.length; i++){
			String msg = exportVariable(root, segmentFieldIds[i]);
			if (msg != null){
				throw new ServiceException(msg);
			}
		}

		try {
			OutputFormat format = new OutputFormat();
			format.setEncoding("UTF-8");

			StringWriter stringWriter = new StringWriter();
			XMLWriter writer = new XMLWriter(stringWriter, format);

			writer.write(document);
			// Closing the writer flushes it before the buffer is read.
			writer.close();			

			return stringWriter.toString();
		} catch (IOException e) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.writingExportedVariablesFailed.txt"), e);
		}				
	}
	
	@Override
	public void exportVariables(Element parent, Set<RuleVariable> variables) throws ServiceException
	{
		Element variableListElem = parent.addElement("VariableList");
		for (Iterator<RuleVariable> it = variables.iterator(); it.hasNext();) {
			RuleVariable var = it.next();
			// Variables that cannot be found are skipped
			exportVariable(variableListElem, Integer.toString(var.getVariableId()));
		}
	}
	
	/**
	 * Export a single user variable to the current format
	 * 
	 * @param parent The XML element to which the new export should be added
	 * @param fieldId Variable definition/segment field ID
	 * @return null if the export succeeded; otherwise the error message
	 * @throws ServiceException
	 */
	private String exportVariable(Element parent, String fieldId) throws ServiceException
	{
		if(log.isDebugEnabled()) log.info("Enter exportVariable: " + parent + " " + fieldId);

		Map params = new HashMap();
		params.put("userName", getUser());
		params.put("lstUpdtUser", getUser());
		params.put("segmentFieldId",  fieldId);
		params.put("needKeyField", "1");
		
		//No business unit/tenancy criteria - we'll take anything
		params.put("businessUnitId", WILDCARD_VALUE);
		params.put("segmentMultiOrgId", WILDCARD_VALUE);
		
		if(log.isDebugEnabled()) log.info("Export variable: params=" + params);
		UserVariable variable = _dao.get("getPerishableVariable", params, UserVariable.class);
		if (variable == null){
			String msg = "Unable to locate variable for export: " + variable;
			if(log.isDebugEnabled()) log.info(msg);
			return msg;
		}
		
		if(log.isDebugEnabled()){
			log.info("Exported variable: " + variable);
		}
		
		Element variableElem = parent.addElement("Variable");
		variableElem.addAttribute("FieldBusinessName", variable.getFieldBusinessName());
		variableElem.addAttribute("FieldName", variable.getFieldName());
		variableElem.addAttribute("InitialValue", variable.getInitialValue());
		variableElem.addAttribute("FieldDesc", variable.getDesc());
		variableElem.addAttribute("FieldLength", Integer.toString(variable.getFieldLength()));
		variableElem.addAttribute("VariableType", variable.getVariableType());		

		// Add names in both forms - both the fields format and the short format. We
		// put one or the other into the "short format" fields
		String keyFieldNames = variable.getSegmentKeyFieldNames(" ", false);
		String keyFieldBusinessNames = variable.getSegmentKeyFieldNames(" ", true);
		variableElem.addAttribute("SegmentKeyFieldNames", keyFieldNames);
		variableElem.addAttribute("SegmentKeyFieldBusinessNames", keyFieldBusinessNames);
		// Does the segment have only one simple key field that's an RUA?
		if ((keyFieldBusinessNames.startsWith("_u_")) && (!keyFieldBusinessNames.contains(" "))){
			// Yes- use it as is
			variableElem.addAttribute("SegmentKeyFieldName", keyFieldNames);
			variableElem.addAttribute("SegmentKeyFieldBusinessName", keyFieldBusinessNames);
		} else {
			// No - put out a dummy value
			variableElem.addAttribute("SegmentKeyFieldName", "***MULTIPLE_KEYS***");
			variableElem.addAttribute("SegmentKeyFieldBusinessName", "***MULTIPLE_KEYS***");			
		}
		
		// If it's an RUA, we don't output these
		if (!variable.getFieldBusinessName().startsWith("_u_")){
			variableElem.addAttribute("VariableDataPop", variable.getDataPopValue());
			variableElem.addAttribute("VariableDataMasking", variable.getMaskingType());
			
			// Offsets only matter for IBODs and VBODs
			if ((variable.getSegmentAcronym().startsWith("I"))
					|| (variable.getSegmentAcronym().startsWith("O"))){
				variableElem.addAttribute("FieldOffset", Integer.toString(variable.getFieldStartingPos()));
			}
		}

		return null;
	}

	@Override
	public Document parseExportedData(InputStream inStream) throws ServiceException, IOException 
	{
		Document doc = null;
        SAXReader reader = new SAXReader();
        reader.setEncoding("UTF-8");
		// Do not resolve external entities or DTDs from uploaded files
		try {
			// If a feature cannot be set, this is only logged and parsing continues.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			log.warn("Unable to disable external entities: " + e.getMessage());
		}
		try{
            doc = reader.read(inStream);
		} catch (DocumentException e){
			String msg = "Error reading exported variable file: " + e.getMessage() + " " + e;
			log.error(msg);
			e.printStackTrace();
			// The parser's message is passed as the format argument of the resource text.
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.readingExportedVariablesFailed.fmt.txt", new String[] {e.getMessage()}), e);
		}
		return doc;
	}
	
	/**
	 * Import a collection of variables from new-style XML
	 * 
	 * @param varDoc Document containing variables in new XML format
	 * @return MessageMap with the status of each uploaded variable
	 * @throws ServiceException
	 * @throws IOException
	 */
	public Map<String,Set<String>> importVariables(Document varDoc) throws ServiceException, IOException
	{	
		if(log.isDebugEnabled()) log.info("Enter importVariables: " + varDoc);
		Map<String,Set<String>> messageMap = new HashMap<String, Set<String>>();
		
		// Extract variables from standalone variable list and any rules
		Element rootListElem = varDoc.getRootElement();
		// The root must be a VariableList or have a VariableList child. Otherwise no top-level
		// variables are extracted.
		Map<String,UserVariable> variables = extractVariablesFromXml(rootListElem, messageMap);
		
		List ruleElemList = rootListElem.elements("Rule");
		for(Iterator<Element> it = ruleElemList.iterator(); it.hasNext();){
			Element ruleElem = it.next();
			// Both maps are keyed by business name, so a variable repeated in a later rule
			// replaces the earlier definition.
			variables.putAll(extractVariablesFromXml(ruleElem, messageMap));
		}		
		
		// Import what we were able to extract from the file
		importVariables(variables, messageMap);

		if(log.isDebugEnabled()) log.info("Exit importVariables: " + messageMap);
		return messageMap;
	}

	/**
	 * Validate and extract variables to be imported from the variable definition part of the XML file
	 * 
	 * @param parent VariableList or Rule node with either a VariableList node or one or more Variable elements as a child
	 * @param messageMap Map to receive messages related to imported variables
	 * @return Map with UserVariable objects as values
	 * @throws ServiceException
	 */
	private Map<String,UserVariable> extractVariablesFromXml(Element parent, Map<String,Set<String>> messageMap) throws ServiceException
	{
		Set<String> dataPops = new HashSet<String>();
		Set<String> dataMasks = new HashSet<String>();
		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		
		Map<String,UserVariable> variables = new HashMap<String,UserVariable>();
		String businessName = "";
		String key = "";
		UserVariable variable = null;
		
		// The tenant ID is read once and used for every lookup and every new variable in this
		// call.
		Integer segmentMultiOrgId = getUsableTenantNode().getId();
		
		// Could be that we are dealing with variables on a rule or variables at the top level
		Element variableElemList = null;
		Integer incomingOffset = null;
		
		if (parent.getName().equals("VariableList")){
			variableElemList = parent;
		} else {
			variableElemList = parent.element("VariableList");
		}
		
		if (variableElemList != null) {
			List<Element> variableElements = variableElemList.elements("Variable");
			for(Iterator<Element> iter = variableElements.iterator(); iter.hasNext();){
				try {
					Element variableElem = iter.next();
					incomingOffset = null;
					businessName = variableElem.attributeValue("FieldBusinessName");
					key =  businessName + "/" + variableElem.attributeValue("VariableType") ;
					key = getKeyForImportedVariable(businessName, variableElem.attributeValue("VariableType"), variableElem.attributeValue("FieldLength"));
					boolean importFailed = false;
					
					Map params = new HashMap();
					params.put("fieldBusinessName", businessName);
					// No business unit criteria - we need to catch attempts to duplicate anywhere
					params.put("businessUnitId", WILDCARD_VALUE);
					params.put("segmentMultiOrgId", segmentMultiOrgId);

					// Validate that the data masking is valid and send a declarative message 
					String fieldMask = variableElem.attributeValue("VariableDataMasking");
					// An unknown mask or data pop only adds a message and does not set
					// importFailed. The variable is still imported with that value.
					if(fieldMask != null && !isValidFieldMask(fieldMask, dataMasks)) {						
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.invalid.data.masking.fmt.txt", fieldMask));
					} 
					
					// Validate that the data pop is valid and send a declarative message 
					String fieldDataPop = variableElem.attributeValue("VariableDataPop");
					if(fieldDataPop != null && !isValidFieldDataPop(fieldDataPop, dataPops)) {						
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.invalid.data.pop.fmt.txt", fieldDataPop));
					}
					
					// Check for duplicate variable in any business unit. We can indicate in the message the
					// business unit the duplicate resides in.
					List<UserVariable> possibleDups = _dao.getAll("getPerishableVariable", params, UserVariable.class);
					// Duplicates are looked up by business name within this tenant across every
					// business unit. Only the first match decides which message is shown.
					boolean isDup = possibleDups != null & possibleDups.size() > 0;
					if(isDup){
						UserVariable dupVar = possibleDups.get(0);
						// Indicate issue and the business unit where the duplicate occurs if visible to the user
						Long dupVarBusinessUnitId = dupVar.getBusinessUnitId();
						// The business unit name appears only if the user can see that unit.
						// Otherwise, or when there is no unit, a message without it is used.
						if(dupVarBusinessUnitId == null) {
							addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.exists.txt"));
						} else if(_authorizationManager.getBusinessUnitIds().contains(dupVarBusinessUnitId)) {  
							addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.exists.fmt.txt", dupVar.getBusinessUnitName()));
						} else {
							addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.exists.inaccessible.bu.txt"));
						}
						importFailed = true;
					}
					
					boolean isRua = (businessName != null) && businessName.startsWith("_u_");
					// A RUA name never gets through. If it is a duplicate, the duplicate check has
					// already failed it. Otherwise it is failed here.
					if(isRua & !isDup) {
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.new.rua.txt"));
						importFailed = true;
					}					
					
					// Check that the segment still exists.  If we don't find one, we send a "declarative" message
					// and fail the add for this variable.
					params.clear();
					// The segment is found by the second character of the business name. A name
					// shorter than two characters throws into the catch below.
					String prefixChar = businessName.substring(1, 2);
					params.put("segmentPrefixChar", prefixChar);
					params.put("segmentMultiOrgId", segmentMultiOrgId);
					params.put("definer", null);
					UserSegment segment = _dao.get("getUserSegment", params, UserSegment.class);
					if(segment == null && !isRua) {
						addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.no.segment.txt"));
						importFailed = true;
					} else if(!isRua){
						// Validate that the key field name in the incoming file matches the key field
						// name in the existing segment
						String incomingSegmentKeyFieldBusinessNames = variableElem.attributeValue("SegmentKeyFieldBusinessNames");
						if (incomingSegmentKeyFieldBusinessNames != null){
							String existingSegmentKeyFieldBusinessNames = segment.getSegmentKeyFieldNames(" ", true);
							if(!incomingSegmentKeyFieldBusinessNames.equals(existingSegmentKeyFieldBusinessNames)) {						
								addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.mismatch.segment.key.name.fmt.txt", incomingSegmentKeyFieldBusinessNames, existingSegmentKeyFieldBusinessNames, prefixChar));
								importFailed = true;
							}
						} else {
							// This is a "legacy" spreadsheet. Look for  a segment key field name:
							String existingSegmentKeyFieldName = segment.getSegmentKeyFieldNames(" ");
							String incomingSegmentKeyFieldName = variableElem.attributeValue("SegmentKeyFieldName");
							// Legacy files carry a single key name. A name starting with "rua" is
							// accepted even when it differs. A missing or
							// shorter-than-three-character name throws into the catch below.
							if(!incomingSegmentKeyFieldName.equals(existingSegmentKeyFieldName) && !incomingSegmentKeyFieldName.substring(0,3).equals("rua")) {
								addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.mismatch.segment.key.name.fmt.txt", incomingSegmentKeyFieldName, existingSegmentKeyFieldName, prefixChar));
								importFailed = true;
							}
							
							// Still in the old version. Look for a segment key business name:
							String existingSegmentKeyFieldBusinessName = segment.getSegmentKeyFieldNames(" ", true);						
							String incomingSegmentKeyFieldBusinessName = variableElem.attributeValue("SegmentKeyFieldBusinessName");
							if(!existingSegmentKeyFieldBusinessName.equals(incomingSegmentKeyFieldBusinessName) && !incomingSegmentKeyFieldBusinessName.substring(0,3).equals("rua")) {						
								addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.mismatch.segment.key.business.name.fmt.txt", incomingSegmentKeyFieldBusinessName, existingSegmentKeyFieldBusinessName, prefixChar));
								importFailed = true;
							}
						}
						
						// IBODs and VBODs are different - we need to deal with the offsets
						String definer = segment.getSegmentAcronym().substring(0, 1);
						// The offset collision check runs only for "I" and "O" segments and only
						// when no earlier check has failed.
						if (!importFailed && (definer.equals("I") || definer.equals("O"))){
							String incomingOffsetStr = variableElem.attributeValue("FieldOffset");
							if (incomingOffsetStr != null && incomingOffsetStr.length() > 0){
								// A non-numeric offset throws into the catch below.
								incomingOffset = Integer.parseInt(incomingOffsetStr);
								
								// We have an offset, so see if it collides with an existing
								LinkedHashMap<Integer, Map<String, Object>> variableMap = new LinkedHashMap<Integer, Map<String, Object>>(); 
								String templateAcronym = segment.getSegmentAcronym().toUpperCase().charAt(0) + "##";
								Map<String, Integer> m = getSegmentHeaderSizes();
								// The header size is looked up by the segment's upper-cased first
								// letter plus "##", e.g. "I##" for an acronym starting with "I". A
								// missing entry leaves null, and the unboxing below throws into
								// the catch.
								Integer staticHeaderSize = m.get(templateAcronym);
								boolean [] buckets = getBucketUsage(segment, staticHeaderSize, 0, 0, definer, variableMap);
								
								// Bucket index counts 8-unit slots past the static header. For
								// example, a header size of 40 and an offset of 56 give bucket 2;
								// a length of 16 then covers buckets 2 and 3. A partial bucket
								// counts whole, so a length of 12 checks two buckets.
								// An index outside the usage array throws, and the catch below
								// reports that as this variable's error.
								int incomingBucket = (incomingOffset - staticHeaderSize) / 8;
								
								String incomingLengtStr = variableElem.attributeValue("FieldLength");
								int incomingLength = Integer.parseInt(incomingLengtStr);
								int incomingBuckets = (incomingLength + 7) / 8;
								Set<String> collidingFieldNames = new HashSet<String>();
								int i = incomingBucket;								
								// The scan stops at the first occupied bucket, and the names
								// collected for it go into the message.
								while (i < incomingBucket + incomingBuckets){
									if (buckets[i]){	
										// We're going to remember this fact for inclusion in the message returned to the user
										importFailed = true;
										
										// Collect the names of the existing variables that overlap the incoming field
										for (Integer existingFieldOffset : variableMap.keySet()){
											// Only existing fields whose offset falls in the
											// half-open range [incomingOffset, incomingOffset +
											// incomingLength) are named. With offset 56 and length
											// 16, offsets 56 to 71 are collected.
											if (existingFieldOffset >= incomingOffset && existingFieldOffset < (incomingOffset + incomingLength)){
												collidingFieldNames.add( (String)variableMap.get(existingFieldOffset).get("FIELD_BUSINESSNAME"));
											}
										}
										break;
									}
									i++;
								}
								// If we've found a collision, tell the user about it
								if (importFailed){
									// Send a message back to the user
									addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.exists.position.fmt.txt", 
											org.apache.commons.lang.StringUtils.join(collidingFieldNames,',')));									
								}
							}	
						}
					}

					// If everything is OK, create a new user variable object off of current data and add it to the list
					// for import.
					if (importFailed){
						// A failed variable is left out of the result, but its messages stay in
						// messageMap.
						continue;
					}
					
					// Every path with a RUA name or a missing segment has set importFailed, so
					// here segment is non-null and the name is not a RUA.
					variable = new UserVariable();					
					variable.setSegmentAcronym(segment.getSegmentAcronym());
					variable.setDesc(getSafeFieldDesc(msgs, variableElem.attributeValue("FieldDesc")));
					variable.setFieldBusinessName(businessName);
					variable.setFieldLength(Integer.parseInt(variableElem.attributeValue("FieldLength")));
					if (incomingOffset != null){
						variable.setFieldStartingPos(incomingOffset.intValue());
					}
					variable.setFieldName(variableElem.attributeValue("FieldName"));
					variable.setInitialValue(variableElem.attributeValue("InitialValue"));					
					variable.setVariableType(variableElem.attributeValue("VariableType"));
					
					// All good ready to import
					variable.setSegmentMultiOrgId(segmentMultiOrgId);
					variable.setMaskingType(fieldMask);
					variable.setDataPopValue(fieldDataPop);
					variables.put(businessName, variable);
				} catch (Throwable th){
					String msg = "Error preparing " + businessName + " for import: " + th.getMessage() + " " + th;
					addImportMessage(messageMap, key, msg);
					log.error(msg);
					th.printStackTrace();
				}
			}				
		}
		return variables;
	}
	
	public boolean isValidFieldDataPop(String fieldDataPop, Set<String> dataPops)
	{
		// The cache lasts for one extraction call. Only values confirmed by the lookup are added
		// to it.
		if(dataPops.contains(fieldDataPop)) {
			return true;
		}
		
		String validPop = _dao.get("getDataPopValue", fieldDataPop, String.class);
		if(validPop != null) {
			dataPops.add(validPop);
			return true;
		}
		return false;
	}

	public boolean isValidFieldMask(String fieldMask, Set<String> fieldMasks)
	{
		if(fieldMasks.contains(fieldMask)) {
			return true;
		}
		
		String validMask = _dao.get("getDataMask", fieldMask, String.class);
		if(validMask != null) {
			fieldMasks.add(fieldMask);
			return true;
		}
		return false;
	}

	private String getSafeFieldDesc(MessageResources msgs, String desc)
	{
		// An empty or blank description falls back to the resource text, and then to "[None]" if
		// that is blank too.
		desc = StringUtil.isEmptyIgnoreSpace(desc) ? msgs.getMessage("variable.create.no.description.txt") : desc;
		desc = StringUtil.isEmptyIgnoreSpace(desc) ? "[None]" : desc;
		return desc;
	}

	/**
	 * Import the user variable definition parts of the XML file
	 *
	 * @param variables Map of the variables to be imported, keyed on business name
	 * @param messageMap HashMap
	 */
	private void importVariables(Map<String,UserVariable> variables, Map<String,Set<String>> messageMap)
	{
		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

		String businessName = "";
		String key = "";
		for (Iterator<UserVariable> it = variables.values().iterator(); it.hasNext();) {
			UserVariable oldVariable = it.next();
			UserVariable newVariable = null;
			try {
				businessName = oldVariable.getFieldBusinessName();
				key = getKeyForImportedVariable(businessName, oldVariable.getVariableType(), Integer.toString(oldVariable.getFieldLength()));

				if (log.isDebugEnabled())
					log.info("Attempt to add variable for import " + key + ": " + oldVariable);

				BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
				// A working business unit that is not the wildcard ID is required. Without one,
				// every variable gets the no-business-unit message instead of being added.
				if (businessUnit != null && !AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
					Integer businessUnitRootMultiOrgId = businessUnit.getRootMultiOrgId();
					AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
					RulesService _rulesService = (RulesService) appRegistry.getBean("rulesService");

					// The definer is "I" for segment acronyms starting with "I" and "V" for all
					// others.
					newVariable = (UserVariable) _rulesService.addVariable(oldVariable.getSegmentAcronym(),
																				  oldVariable.getFieldLength(),
																				  oldVariable.getVariableType(),
																				  businessName,
																				  businessUnitRootMultiOrgId,
																				  // Just pick a factor - why not?
																				  oldVariable.getSegmentAcronym().startsWith("I") ? "I" : "V", null);

					newVariable.setFieldBusinessName(businessName);
					newVariable.setFieldName(oldVariable.getFieldName());
					newVariable.setDesc(getSafeFieldDesc(msgs, oldVariable.getDesc()));
					newVariable.setInitialValue(oldVariable.getInitialValue());
					newVariable.setSasFormat(oldVariable.getSasFormat());
					newVariable.setSasInformat(oldVariable.getSasInformat());
					newVariable.setVariableType(oldVariable.getVariableType());
					newVariable.setFieldLength(oldVariable.getFieldLength());
					newVariable.setSegmentMultiOrgId(oldVariable.getSegmentMultiOrgId());
					// Imported variables belong to the working business unit, not to the unit
					// recorded in the file.
					newVariable.setBusinessUnitId(businessUnit.getBuId());
					newVariable.setMaskingType(oldVariable.getMaskingType());
					newVariable.setDataPopValue(oldVariable.getDataPopValue());
					
					// Save it with processed set to 1
					_rulesService.saveVariable(newVariable, "1", null, null);

					if (log.isDebugEnabled()) log.info("Variable added for import " + key + ": " + newVariable);

					addImportMessage(messageMap, key, msgs.getMessage("variable.import.status.ok.txt"));
				} else {
					throw new ServiceException(new ResourceEntry("rules.ruleBuildAction.noBusinessUnit.txt"));
				}
			} catch (Throwable th) {
				String msg = "Variable " + businessName + " not imported: " + th.getClass().getSimpleName() + ":" + th.getMessage() + " " + " newVariable=" + newVariable + " oldVariable=" + oldVariable;
				addImportMessage(messageMap, key, msg);
				log.error(msg);
				th.printStackTrace();
			}
		}
	}

	private String getKeyForImportedVariable(String businessName, String variableType, String fieldLength)
	{
		// The length is part of the key only for types starting with "Char". Name "_ab", type
		// "Char", length "16" gives "_ab/Char16", while "Numeric" gives "_ab/Numeric". Extraction
		// and import must build the same key so that messages for one variable collect in one set.
		if (variableType.startsWith("Char"))
			return businessName + "/" + variableType + fieldLength;
		else
			return businessName + "/" + variableType;
	}

	private void addImportMessage(Map<String,Set<String>> messageMap, String key, String message)
	{
		Set<String> messageSet = messageMap.get(key);
		if (messageSet == null){
			// LinkedHashSet keeps messages in the order they were added, and a repeated message is
			// stored once.
			messageMap.put(key, messageSet = new LinkedHashSet<String>());
		}
		if (!messageSet.contains(message)) {
			messageSet.add(message);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<UserSegment> getUserSegments(List segmentIds)
	{
		Map params = new HashMap();
		// Segment IDs are filtered only when given. The definer criterion is always passed as
		// null.
		if(segmentIds != null) {
			params.put("segmentIds", segmentIds);
		}
		params.put("definer", null);
		return _dao.getAll("getUserSegment", params, UserSegment.class);
	}
    
    /**
    * @param definer Segment definer
    * @see #getSegmentsForTenants(List, boolean, String)
    */
    @Override
    public List getSegmentsForTenants(List<MultiOrgNode> tenantMultiOrgNodes, String definer) throws ServiceException{
        // Passes false, so unoccupied segments are included.
        return getSegmentsForTenants(tenantMultiOrgNodes, false, definer);
    }

    /**
    * 
    * Get segments for the given tenants, and optionally only include
    * those Segments with defined variables.
    * 
    * @param tenantMultiOrgNodes sub-orgs for a tenant
    * @param onlyOccupiedSegments If true, only return occupied segments
    * @param definer Segment definer
    * @return List of segments (UserSegment Object)
    */
    @Override
    public List<UserSegment> getSegmentsForTenants(List<MultiOrgNode> tenantMultiOrgNodes, boolean onlyOccupiedSegments, String definer) throws ServiceException{
        Map params = new HashMap();
        // With no matching segment ids the query is skipped and an empty list returned.
        List <Long> morgs = getMatchingUserVarSegmentIdsForTenants(tenantMultiOrgNodes, definer);
       
        if (morgs.size() > 0) {
            params.put("segmentIds", getMatchingUserVarSegmentIdsForTenants(tenantMultiOrgNodes, definer));
            if (onlyOccupiedSegments) {
                // Only a true flag is added, so the key is present only when filtering is wanted.
                params.put("onlyOccupiedSegments", onlyOccupiedSegments);
             }
            params.put("definer", definer);
            return _dao.getAll("getUserSegment", params, UserSegment.class);
        }
        return new ArrayList<UserSegment>();     
    }
    
    /**
     * Retrieves a segment based the Segment Id.
     * @param segmentId segment id
     * @param definer Segment definer
     * @return User segment 
     */
     @Override
     public UserSegment getSegment(Integer segmentId, String definer) throws ServiceException, OptimisticLockException{
         UserSegment segment = null;
         Map params = new HashMap();
         params.put("segmentId", segmentId);
         params.put("definer", definer);
         segment = _dao.get("getUserSegment", params, UserSegment.class);      
         return segment;
    }
    
     /**
     * Retrieves a segment based the Segment Acronym and multi-org ID.
     * If a valid segment is found, it should be unique (within an org) 
     * so we return the 1st element of the list
     * 
     * @param segmentAcronym segment acronym
     * @param segmentMultiOrgId segment multi org id
     * @param definer Segment definer
     * @return User segment
     * @throws SegmentNotAvailableException
     */
    @Override
    public UserSegment getSegment(String segmentAcronym, Integer segmentMultiOrgId, 
                        String definer) throws ServiceException, OptimisticLockException, SegmentNotAvailableException{
        List<UserSegment> segments=null;
        Map params = new HashMap();
        params.put("segmentAcronym", segmentAcronym);
        params.put("definer", definer);
        
        // "RUA" is looked up under the wildcard org value instead of the caller's org.
        if ("RUA".equals(segmentAcronym)) {
            params.put("segmentMultiOrgid", WILDCARD_VALUE);
        } else {
            params.put("segmentMultiOrgId", segmentMultiOrgId);
        }

        // For wildcard acronyms, first check that the tenant has room for another segment
        if ("I##".equals(segmentAcronym) || "V##".equals(segmentAcronym) || "O##".equals(segmentAcronym) ) {
            MultiOrgNode oneMorg[] = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId) };
            MaxSegmentCounts counts = getMaxSegmentCounts(definer);
            int numberSegmentsInUse = getSegmentsForTenants(Arrays.asList(oneMorg), definer).size();
            // Capacity is checked before the lookup; a tenant already using the working maximum,
            // e.g. 20 of 20, cannot take another segment.
            if (numberSegmentsInUse>=counts.getWorkingMaxSegments()) {
               throw new SegmentNotAvailableException(new ResourceEntry("rules.ruleAction.ruleService.maxSegmentsExceeded.fmt.txt",
                                new String[] {""+numberSegmentsInUse, _multiOrgService.getMultiOrgNode(segmentMultiOrgId).getLabel(),
                                ""+counts, definer}));
            }
            segments=_dao.getAll("getUserSegment", params, UserSegment.class);
            if (segments.size() == 1)
              segments.get(0).setSegmentDesc(" ");
            if (log.isDebugEnabled())  log.info("Prior to new segment, using " + numberSegmentsInUse
                              + " segments: " + counts);
        } else if ( ! "all".equals(segmentAcronym))  {
            // For "all" no query runs and segments stays null, so the uniqueness check is skipped
            // and null is returned.
            segments=_dao.getAll("getUserSegment", params, UserSegment.class);
        }
        UserSegment segment = null;
        if (segments != null) {
            // Zero or several matches both throw ServiceException listing what was found.
            if (segments.size()  != 1) {
                // The segment metadata must hold exactly one match
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.badSegmentMetadata.nameIdError.fmt.txt", 
                                        new String[] {segmentAcronym, ""+segmentMultiOrgId, StringUtils.toString(segments,"\n"),definer}));
            }
            segment = segments.get(0);
        }
        if (log.isDebugEnabled())  log.info("getUserSegment(" + segmentAcronym + "," + segmentMultiOrgId
                       + ")=" + segment);
        return segment;  // Null when the acronym is "all"
    }
        

    /**
     * Retrieve the selected Segment Template
     * @param segmentAcronym 
     * @param definer Segment definer
     * @return User segment 
     */
    public UserSegment getSegmentTemplate(String segmentAcronym, String definer) throws ServiceException, OptimisticLockException{
        UserSegment segment =null;
        Map params = new HashMap();
        params.put("segmentAcronym", segmentAcronym);
        params.put("onlyTemplates", "true");
        params.put("definer",definer);
        // "all" returns null without querying.
        if(!"all".equals(segmentAcronym)){
            segment = _dao.get("getUserSegment", params, UserSegment.class);        
        }
        return segment;
    }

    /**
    * Delete a segment, but only if it has no variables associated to it.  
    * If it does have variables, throw SegmentNotAvailableException
    * 
    * @param segmentId Segment ID
    * @param lstUpdtNbr Last update number
    * @param definer Segment definer
    * @exception SegmentNotAvailableException
    */
    public void deleteSegment(String segmentId, String lstUpdtNbr,String definer) throws SegmentNotAvailableException, OptimisticLockException, ServiceException {
        if (log.isDebugEnabled()) { log.info( "entering deleteSegment: " + segmentId + " " + lstUpdtNbr); }
        MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        UserSegment segment = null;
        // segmentId must parse as an int, else NumberFormatException is thrown before any check.
        segment = getSegment(Integer.valueOf(Integer.parseInt(segmentId)),definer);          

        // No deleting segments of another business unit
        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        Long segBu = segment == null ? null : segment.getSegmentBusinessUnitId();
        if (log.isDebugEnabled()) {log.info("workingBu=" + businessUnit + " segBu=" + segBu );}
        Long workBu = businessUnit.getBuId();
        // Segments without a business unit skip the ownership check.
        if (segBu != null) {
            // If they don't match and the working BU is not wild, or the wild BU does not cover the segment's BU, no deletion
            if (workBu != null && (! (workBu.equals(AuthorizationFilter.WILD_BU_ID) ||  workBu.equals(segBu) )
                 || workBu.equals(AuthorizationFilter.WILD_BU_ID) && ! _authorizationManager.getBusinessUnitIds().contains(segBu)))
            {
                // A specific working business unit must equal the segment's; the wild business
                // unit may act only on segments whose unit is in getBusinessUnitIds; a null
                // working unit passes.
                throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.foreign.business.unit.fmt.txt",
                            new String[] {segment.getSegmentAcronym(), segment.getSegmentBusinessUnitName(), businessUnit.getBuName()}));
            }
        }
        // Optimistic lock: the caller's lstUpdtNbr must equal the stored one, else the changed
        // segment error is thrown. A template segment passes but nothing is deleted and no error
        // is raised.
        if (segment != null && segment.getLstUpdtNbr() == Integer.parseInt(lstUpdtNbr)) {
            if (log.isDebugEnabled()) { log.info("segment to delete: " + segment);}
            if (!segment.isSegmentTemplate()){
                Map params = new HashMap();

                params.put("segmentId", segmentId);
                params.put("businessUnitId", WILDCARD_VALUE);
                params.put("segmentMultiOrgId", segment.getSegmentMultiOrgId());
                params.put("definer", definer);
                // Variables are counted across all business units through the wildcard, so a
                // variable in any unit blocks the delete.
                List<UserVariable> variables = _dao.getAll("getPerishableVariable", params, UserVariable.class);
                
                if (variables.size() == 0) {  // OK to delete
                    // Key associations are removed before the logical delete of the segment row.
                    params.clear();
                    params.put("segmentId", segment.getSegmentId());
                    params.put("lstUpdtUser", getUser());
                    _dao.updateMultiple("deleteUserVariableSegmentKeyAssociations", params);
                    
                    Map deleteParams = new HashMap();
                    deleteParams.put("segmentId", segmentId);
                    deleteParams.put("lstUpdtNbr", lstUpdtNbr);
                    deleteParams.put("userName", getUser());
    
                    // The delete also carries lstUpdtNbr; any row count other than exactly 1 is
                    // reported as a changed segment.
                    Integer updateCount = (Integer) _dao.updateMultiple("logicallyDeleteSegment", deleteParams);
                    if (updateCount.intValue() != 1) {
                        throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.no.delete.changed.segment.txt"));
                    }                                                           
                } else {
                    throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.no.delete.segment.with.vars.fmt.txt",
                            new String[] {""+ variables.size()}));
                }
            }
        } else {
            throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.no.delete.changed.segment.txt"));
        }
    }
       
    
    /**
     * Update a segment (including user segment description)
     *
    * @param newSegment  
    * @param definer Segment definer
     */
    @Override
    public void saveSegment(UserSegment newSegment, String definer) throws SegmentNotAvailableException, ServiceException{
        // Skips the business unit match, and the returned segment, possibly a clone, is discarded.
        saveSegment( newSegment, false, definer);
    }


    /** 
    * 
    * @see #saveSegment(UserSegment, String)
    * @param definer Segment definer
    */
    @Override
    public UserSegment saveSegment(UserSegment newSegment, boolean requireBusinessUnitMatch, String definer) throws SegmentNotAvailableException, ServiceException {
        if (log.isDebugEnabled()) {log.info("entering saveSegment: " + newSegment );}
        Map params = new HashMap();
        String newSegmentId = Integer.toString(newSegment.getSegmentId());

        //Test new segment for new prefix and any existing variables assigned to that segment
        
        params.put("segmentId", newSegmentId);
        params.put("businessUnitId", WILDCARD_VALUE);
        params.put("segmentMultiOrgId", newSegment.getSegmentMultiOrgId());
        params.put("definer", definer);
        
        // The variable count decides below whether prefix and keys may change and whether the
        // segment is updated in place or cloned.
        List<UserVariable> variables = _dao.getAll("getPerishableVariable", params, UserVariable.class );

        String newPrefix = newSegment.getSegmentPrefixChar();
        String newAcronym = newSegment.getSegmentAcronym();
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        if (!LEGAL_VARIABLE_PREFIX_CHARACTER_PATTERN.matcher(newPrefix).matches()) {
            throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.bad.prefix.fmt.txt",
                            new String[] { newSegment.getSegmentAcronym(), newPrefix, definer}));
        }
        
        String fieldMetadataVintage = _dao.get("getFieldMetadataVintage", null, String.class);
        // The segment metadata vintage is stamped on newSegment and later passed to the clone
        // update.
        newSegment.setSegmentMetadataVintage( _dao.get("getSegmentMetadataVintage", null, String.class));

        
        // Be sure new prefix is not used by another segment
        UserSegment oldSegment = null;
        int newId = newSegment.getSegmentId();
        String duplicateSegmentAcronym = "";
        Map allSegParams = new HashMap();
        allSegParams.put("segmentMultiOrgId", newSegment.getSegmentMultiOrgId());
        allSegParams.put("definer", definer);

        List<UserSegment> allUserSegments = _dao.getAll("getUserSegment", allSegParams, UserSegment.class);

        // One pass finds both the stored copy of this segment and any other segment in the tenant
        // with the same prefix; with several such segments the last one is reported.
        for (Iterator it = allUserSegments.iterator(); it.hasNext();) {
            UserSegment seg = (UserSegment)it.next();
            int segId = seg.getSegmentId();
            if (segId == newId) { oldSegment = seg; }
            if (seg.getSegmentPrefixChar().equals(newPrefix) && segId != newId) {
                duplicateSegmentAcronym = seg.getSegmentAcronym();
            }
        }
        if (!StringUtil.isEmptyIgnoreSpace(duplicateSegmentAcronym)) {
            throw new SegmentNotAvailableException(new ResourceEntry( "rules.segments.duplicate.prefix.fmt.txt",
                            new String[] { newAcronym, newPrefix,
                            duplicateSegmentAcronym, definer }));
        }

        // If segment is missing, or has been modified by someone else
        if ( ! (oldSegment != null && oldSegment.getLstUpdtNbr() == newSegment.getLstUpdtNbr())) {
            // Optimistic lock: a missing segment or a lstUpdtNbr differing from the stored one
            // rejects the save.
            throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.updated.elsewhere.fmt.txt",
                                new String[] {newAcronym, newPrefix, duplicateSegmentAcronym, definer} ));
        } else {

            // validate BU
            if (requireBusinessUnitMatch && !"I".equals(definer) && !"O".equals(definer) ) {
                // The business unit check runs only when requested and the definer is neither "I"
                // nor "O"; the rule is the same as in deleteSegment.
                BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
                Long workBuId=businessUnit.getBuId();
                Long oldBuId = oldSegment.getSegmentBusinessUnitId() ;
                if (oldBuId != null && workBuId != null && (! (workBuId.equals(AuthorizationFilter.WILD_BU_ID) || oldBuId.equals(workBuId))
                     || (workBuId.equals(AuthorizationFilter.WILD_BU_ID) && ! _authorizationManager.getBusinessUnitIds().contains(oldBuId))))
                {
                    throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.foreign.business.unit.fmt.txt",
                                                                new String[] {oldSegment.getSegmentAcronym(), oldSegment.getSegmentBusinessUnitName(),
                                                                 businessUnit.getBuName()}));
                }
            }

            // Descriptions longer than 250 characters are rejected; exactly 250 is allowed.
            if (newSegment.getSegmentDesc().length() > 250) {
                throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.desc.too.long.fmt.txt",                                     
                        new String[] {definer, newAcronym, Integer.toString(250)}));
            }
            
            String newKeyIdsStr = null;
            String oldKeyIdsStr = null;

           if (!"I".equals(definer) && !"O".equals(definer)) {
                List<Integer> newKeyIds = newSegment.getSegmentKeyFieldIds();
                // At most 10 key fields; 11 or more are rejected.
                if (newKeyIds.size() > 10) {
                    throw new SegmentNotAvailableException(new ResourceEntry(
                                                "rules.segments.too.many.keys.fmt.txt",
                                                new String[] { "10", ""+newKeyIds.size()}));
                }
                List keyFields = getKeyFields(); 

                // Every key id must equal the value of one of getKeyFields, compared as strings;
                // an id of 0 shows as blank in the error.
                for (Integer newKeyId : newKeyIds) {
                    String newKeyIdStr = newKeyId.toString();  
                    boolean keyFound=false;
                    for (Iterator it = keyFields.iterator(); it.hasNext() && !keyFound;) {
                        LabelValueBean lvb = (LabelValueBean) it.next();
                          if (lvb.getValue().equals(newKeyIdStr)) {
                             keyFound=true;
                             break;
                          }
                     }
                     if (!keyFound) {
                           throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.bad.key.fmt.txt",
                                                            new String[] {newAcronym, newKeyId.intValue() == 0?"":""+newKeyId}));
                     }
                }

                // Make sure ANY keys are in transactions
                if (!"I".equals(definer) && !"O".equals(definer)) { // I and O segments are always cloned
                    Map<String, Object> tranKeyParams = new HashMap<String, Object>();
                    tranKeyParams.put("count",newKeyIds.size());
                    tranKeyParams.put("fieldIds",newKeyIds); 
                    // Do keys exist in incoming transactions ?
                    Integer tranCount = _dao.get("getTransactionCountForKeys", tranKeyParams, Integer.class);
                    // A null or zero count of transactions holding the selected keys rejects the
                    // save.
                    if ( tranCount == null || tranCount.intValue() == 0) {
                        throw new SegmentNotAvailableException( new ResourceEntry("rules.segments.no.transactions.have.selected.keys.txt") );
                    } else {
                        if (log.isDebugEnabled()) log.info(  "tranCount: " + tranCount + " newKeyIds: " + newKeyIds);
                    }
                    // Both key lists are joined with single spaces and compared as strings, e.g.
                    // keys [3, 7] give "3 7"; order counts, so [7, 3] is a change.
                    oldKeyIdsStr = oldSegment.getSegmentKeyFieldIds(" ");
                    newKeyIdsStr = StringUtils.join(newKeyIds, " ");                                
                }
            }

            if (log.isDebugEnabled()) log.info( variables.size() + " variables in segment "+ newSegmentId
                    + "\n" + StringUtils.toString(variables, "\n") );

            String oldPrefix = oldSegment.getSegmentPrefixChar();
            // Once a segment holds variables, its prefix may not change, and for definers other
            // than "I" and "O" neither may its key list.
            if (variables.size() > 0 ) {
                if (!newPrefix.equals(oldPrefix)) {
                    throw new SegmentNotAvailableException( new ResourceEntry("rules.segments.no.change.prefix.fmt.txt",
                                new String[] { newAcronym, newPrefix,oldSegment.getSegmentPrefixChar(),
                                Integer.toString(variables.size()), definer}));
                } else if (!"I".equals(definer) && !"O".equals(definer) && !newKeyIdsStr.equals(oldKeyIdsStr)) {
                    throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.no.change.key.fmt.txt",
                                                new String[] { newAcronym, newKeyIdsStr, oldKeyIdsStr,
                                                        Integer.toString(variables.size())}));
                }
            }

            // For the "I" and "O" definers newKeyIdsStr stays null, so needClone stays true and
            // every empty segment of theirs is cloned.
            boolean needClone = true;
            if (!"I".equals(definer) && !"O".equals(definer)) {
                needClone = ! newKeyIdsStr.equals(oldKeyIdsStr);
            }

            try {
                // Occupied segments are updated in place; empty ones are cloned when their keys change
                if (variables.size() > 0) {
                    // Occupied segments are always updated in place, whatever needClone says.
                    _dao.update("updateOccupiedUserSegment", newSegment);
                } else if (needClone) {
                    Map<String, Object> newClonedSegment = new HashMap();
                    // The clone source is looked up by the old id and old lstUpdtNbr, so it
                    // matches only the version the caller edited.
                    newClonedSegment.put("segment_id", new Integer(newSegment.getSegmentId()));  //OLD ID from PK
                    newClonedSegment.put("segment_lstUpdtNbr", new Integer(newSegment.getLstUpdtNbr()));  //OLD lstUpdt#
                    newClonedSegment = _dao.get("getUserSegmentforCloning", newClonedSegment, ITypeLiteral.MAP_SO.refClass());
                    newClonedSegment.put("SEGMENT_PREFIX_CHAR", newSegment.getSegmentPrefixChar());
                    newClonedSegment.put("SEGMENT_DESC", newSegment.getSegmentDesc());
                    newClonedSegment.put("BUSINESS_UNIT_ID", newSegment.getSegmentBusinessUnitId());
                    newClonedSegment.put("TENANT_MULTI_ORG_ID", newSegment.getSegmentMultiOrgId());
                    newClonedSegment.put("CREATE_USER" ,getUser());
                    newClonedSegment.put("LSTUPDT_USER" ,getUser());
                    newClonedSegment.put("SEGMENT_RULE_ACCESSIBLE_IND" , '1');
                    newClonedSegment.put("maxUserSegments" ,getMaxSegmentCounts(definer).getWorkingMaxSegments());

                    // createClonedUserSegment puts the new key "id" into this map; the update, key
                    // association and read-back steps below all rely on it.
                    _dao.create("createClonedUserSegment", newClonedSegment); // Populates the map with the new id
                    log.info("newClonedSegment: " + newClonedSegment + " " + newSegment);

                    params.clear();
                    params.put("maxUserSegments",getMaxSegmentCounts(definer).getWorkingMaxSegments());
                    params.put("newSegmentId",newClonedSegment.get("id"));
                    params.put("oldSegmentId",new Integer(newSegment.getSegmentId()));
                    params.put("oldLstUpdtNbr",new Integer(newSegment.getLstUpdtNbr()));
                    params.put("oldSegmentAcronym",oldSegment.getSegmentAcronym());
                    params.put("segmentMetadataVintage",newSegment.getSegmentMetadataVintage());
                    params.put("segmentMultiOrgId",newSegment.getSegmentMultiOrgId());
                    params.put("definer",definer);

                    // A template segment must yield exactly 1 updated row and any other segment
                    // exactly 2; any other count aborts with SegmentNotAvailableException.
                    int updateCount = (Integer) _dao.updateMultiple("updateClonedEmptyUserSegments",params);

                    int expected = (oldSegment.isSegmentTemplate()? 1 : 2);
                    if  (updateCount != expected) {
                        throw new SegmentNotAvailableException(new ResourceEntry(
                          "rules.segments.update.count.not.match.fmt.txt",
                            new String [] { "" + updateCount, "" + expected,definer}));
                       }

                    // Move the key associations from the old segment to the clone
                    if (!"I".equals(definer) && !"O".equals(definer)) {
                        params.clear();
                       params.put("segmentId",new Integer(newSegment.getSegmentId()));
                       params.put("lstUpdtUser",getUser());
                       // Key associations are removed from the old segment id, then rebuilt on the
                       // clone id from newSegment's sort order.
                       _dao.updateMultiple("deleteUserVariableSegmentKeyAssociations",params);
 

                       params.clear();
                       params.put("segmentId", newClonedSegment.get("id"));
                       params.put("segmentKeySortOrder", newSegment.getSegmentKeySortOrder());
                       params.put("createUser",getUser());

                       _dao.updateMultiple("insertUserVariableSegmentKeyAssociations", params);
                    }
                                            
                    // Now get the clone as a new segment
                    UserSegment clonedSegment = null;
                    clonedSegment = getSegment(
                                        Integer.valueOf(Integer.parseInt("" + newClonedSegment.get("id"))), definer);
                    // A clone that is null or whose acronym is "BAD" is reported as exceeding the
                    // tenant's segment limit, with the current count and limits.
                    if (clonedSegment == null || "BAD".equals(clonedSegment.getSegmentAcronym()) ) {
                        // The clone could not be created or read back
                        throw new SegmentNotAvailableException( new ResourceEntry("rules.segments.max.segments.exceeded.fmt.txt",
                                    new String[] { getSegmentsForTenants(Arrays.asList(new MultiOrgNode [] { _multiOrgService.getMultiOrgNode(newSegment.getSegmentMultiOrgId()) }), definer).size() +"",
                                    _multiOrgService.getMultiOrgNode(newSegment.getSegmentMultiOrgId()).getLabel(), getMaxSegmentCounts(definer)+"",definer}));
                    }
                    // The returned segment is the clone, with a new id, so callers must use the
                    // return value instead of the object they passed in.
                    newSegment = clonedSegment;
                } else {
                    // An empty segment whose keys did not change is updated in place without
                    // cloning.
                    _dao.update("updateEmptyUserSegment", newSegment);
                }
                return newSegment;                
            } catch (SegmentNotAvailableException sna) {
                // Rethrown unchanged so its specific message is not replaced by the generic update
                // failure.
                throw sna;
            } catch (Exception ex) {
                 String msg =msgs.getMessage("rules.segments.update.failed.fmt.txt", newSegment, ex,definer);
                 log.error(msg);
                 ex.printStackTrace();
                 // Any other exception becomes SegmentNotAvailableException carrying the segment
                 // and the exception message.
                 throw new SegmentNotAvailableException(new ResourceEntry("rules.segments.update.failed.fmt.txt", 
                        new String[]{newSegment.toString(), ex.getMessage(),definer}));
            }
        }
    }

 /**
  * @see RulesService#getKeyFields()
  */
 public List getKeyFields() throws ServiceException {
  Set<String> possibleKeySegments = new HashSet<String>(_dao.getAll("getPossibleSegmentKeySegments", new HashMap(), String.class));
  if (log.isDebugEnabled()) log.info("possibleKeySegments=" + StringUtils.join(possibleKeySegments, " "));
  Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(null);
  Map fieldLabelMap = StringUtils.escapeKeysAndValuesForJavascript((Map) sasEditorSelectorMaps.get("fieldLabelMap"));
  List/*<LabelValueBean>*/ sortedFields = new ArrayList();
  for (Iterator it = fieldLabelMap.keySet().iterator(); it.hasNext();) {
   String key = (String) it.next();
   String label = (String) fieldLabelMap.get(key);
   int charTypePos = label.indexOf("(Character");
   // Only the first three characters of the label are matched against the key segments, so every
   // label must be at least three characters long.
   boolean isLegalSegment = possibleKeySegments.contains(label.substring(0,3))
    || label.startsWith("_u_")
    || (label.startsWith("smh") && allowSmhAsSegmentKey());
   if (log.isDebugEnabled()) log.info("possibleKeySegments.contains=" + possibleKeySegments.contains(label.substring(0,3)) + " OR label.startsWith(_u_)=" + label.startsWith("_u_") + " OR label.startsWith(smh)=" + label.startsWith("smh") + " AND allowSmhAsSegmentKey=" + allowSmhAsSegmentKey() + " AND charTypePos=" + charTypePos + " AND " + label.substring(charTypePos + 10).split("\\)")[0]);
   // The text right after "(Character" (10 characters) up to the next ")" must parse as an
   // integer. Character fields longer than 100 are not offered as keys. charTypePos < 0 is tested
   // first, so non-character labels never reach the parse.
   if (! isLegalSegment || charTypePos < 0 || Integer.parseInt(label.substring(charTypePos + 10).split("\\)")[0]) > 100 ) {
    if (log.isDebugEnabled()) log.info("NOT key=" + key + " charTypePos=" + charTypePos + " label=" + label);
    continue;
   }
   if (log.isDebugEnabled()) log.info("Yes key=" + key + " charTypePos=" + charTypePos + " label=" + label);
   // Only the text before the first ":" is upper-cased, e.g. "abc:Rate" becomes "ABC:Rate". split
   // drops trailing empty parts, so a trailing ":" is lost.
   String[] labelParts = label.split(":");
   labelParts[0] = labelParts[0].toUpperCase();
   LabelValueBean bean = new LabelValueBean(StringUtils.join(labelParts, ":"), key);
   sortedFields.add(bean);
  }
  // Null labels sort first. All others use plain String order, which is case-sensitive.
  Collections.sort(sortedFields, new Comparator() {
   public int compare(Object o1, Object o2) {
    String lab1 = ((LabelValueBean) o1).getLabel();
    String lab2 = ((LabelValueBean) o2).getLabel();
    if (lab1 == null) {
     return lab2 == null ? 0 : -1;
    } else return lab2 == null ? 1 : lab1.compareTo(lab2);
   }
  });
  return sortedFields;
 }
 /**
  * @see RulesService#addVariable(String, int, String, String, Integer, String)
  */
 public ListableVariable addVariable(String segmentAcronym, int fieldLength, String variableType, String nameForMessage, Integer segmentMultiOrgId, String definer) throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException, ServiceException {
  if (log.isDebugEnabled()) log.info("entering addVariable: segmentAcronym=" + segmentAcronym + " fieldLength=" + fieldLength + " variableType=" + variableType + " nameForMessage=" + nameForMessage
    + " segmentMultiOrgId=" + segmentMultiOrgId);
  BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
  // This is built from the argument as passed, before any prefix lookup: "abc" gives "A##" and
  // "_u" gives "_##". The header-size map must hold that key, because staticHeaderSize.intValue()
  // is called below.
  String templateAcronym = segmentAcronym.toUpperCase().charAt(0) + "##";
  Map<String,Integer> m = getSegmentHeaderSizes();
  Integer staticHeaderSize = m.get(templateAcronym);
  // We need the user segment info
  // Note that our segmentAcronym might be a prefix in the case where user
  // wants a unique segment. Find the real acronym if it is.
  UserSegment segmentInfo = null;
  // A leading "_" means the second character is a segment prefix character. The real acronym is
  // looked up from that prefix, the multi-org id and the definer.
  if (segmentAcronym.startsWith("_")) {
   // Get real acronym
   Map params = new HashMap();
   params.put("segmentPrefixChar", segmentAcronym.substring(1,2).toLowerCase());
   params.put("segmentMultiOrgId", segmentMultiOrgId);
   params.put("definer", definer);
   segmentInfo = _dao.get("getUserSegment", params, UserSegment.class);
   segmentAcronym = segmentInfo.getSegmentAcronym();
  }
  // The check runs after the prefix lookup, so a prefix that resolves to RUA is rejected too.
  // Trailing spaces are ignored, so "RUA  " also matches.
  if (StringUtil.equalsIgnoreTrailingSpaces(segmentAcronym, "RUA")) {
   BadOperationException bvx = new BadOperationException(new ResourceEntry("rules.ruleAction.ruleService.illegalAddVariableInRua.txt"));
   bvx.setSegmentAcronym(segmentAcronym);
   throw bvx;
  }
  FreeBucket freeBucket = getFreeBucket(segmentAcronym, fieldLength, -1, 0, nameForMessage, segmentMultiOrgId, definer);
  if (log.isDebugEnabled()) log.info("addVariable: fieldLength=" + fieldLength + " variableType=" + variableType + " segmentAcronym=" + segmentAcronym + " " + freeBucket);
  // If segment has to increase in total size, do it now
  if(freeBucket.getSegmentLengthMustChange())
      updateUserSegmentLength(freeBucket, staticHeaderSize);
  
  // The bucket offset is relative to the data area, so the header size is added to get the
  // absolute position. For example, offset 40 with a header of 20 gives 60. The field name below
  // subtracts the header again and uses 40.
  int startingPos =
   freeBucket.getOffsetOfFieldInArea() + staticHeaderSize.intValue();
  // The lookup by acronym is needed only when the prefix path did not already load the segment.
  if (segmentInfo == null) {
   Map params = new HashMap();
   params.put("segmentAcronym", segmentAcronym);
   params.put("segmentMultiOrgId", segmentMultiOrgId);
   params.put("definer", definer);
   segmentInfo = _dao.get("getUserSegment", params, UserSegment.class);
  }
  UserVariable variableInfo = new UserVariable();
  // Set all variable properties
  variableInfo.setFieldStartingPos(startingPos);
  variableInfo.setFieldMetadataVintage(freeBucket.getFieldMetadataVintage());
  variableInfo.setVariableType(variableType);
  variableInfo.setDesc("Variable in " + segmentInfo.getSegmentDesc());
  variableInfo.setFieldLength(fieldLength);
  // A character field of length 12 gets "$CHAR12.". Any other field gets RB8.0 whatever its
  // length.
  if (variableInfo.isCharacter()) {
   variableInfo.setSasFormat("$CHAR" + fieldLength + ".");
   variableInfo.setSasInformat("$CHAR" + fieldLength + ".");
  } else {
   variableInfo.setSasFormat("RB8.0");
   variableInfo.setSasInformat("RB8.0");
  }
  variableInfo.setSegmentId(segmentInfo.getSegmentId());
  variableInfo.setSegmentIdVersion(segmentInfo.getSegmentIdVersion());
  variableInfo.setSegmentAcronym(segmentInfo.getSegmentAcronym());
  // Generate a business name
  // Must be unique, valid sas variable name, and fit the segment prefix
  // convention.
  variableInfo.setFieldBusinessName( "_" + segmentInfo.getSegmentPrefixChar() + "_" + Z18.format((Math.round(Math.random() * 987654321987654321.))));
  variableInfo.setFieldName( getUserVarFieldName(segmentInfo.getSegmentAcronym(), variableInfo.isNumeric(), startingPos - staticHeaderSize.intValue(), fieldLength));
  // A null definer or "V" marks a user variable tied to the working business unit. Other definers
  // get no business unit, matching getMaxSegmentLength.
  if (definer == null || "V".equals(definer)) {
   variableInfo.setBusinessUnitId(businessUnit.getBuId());
  } else {
   variableInfo.setBusinessUnitId(null);
  }
  variableInfo.setSegmentMultiOrgId(segmentMultiOrgId);
  int rows = _dao.create("addUserVariable", variableInfo);
  // Zero inserted rows is logged and turned into an exception instead of returning a half-built
  // variable.
  if (rows == 0) {
   UnlikelyUserVariableException uvx = new UnlikelyUserVariableException(new ResourceEntry("rules.ruleAction.ruleService.addVariableFailed.fmt.txt",
     new String[] { segmentAcronym, fieldLength + "", variableType, variableInfo.toString()}));
   log.error(uvx);
   throw uvx;
  }
  Map params = new HashMap();
  params.put("segmentFieldId", variableInfo.getSegmentFieldId());
  params.put("businessUnitId", variableInfo.getBusinessUnitId());
  params.put("segmentMultiOrgId", segmentMultiOrgId);
  params.put("definer", definer);
  // Get it again to pick up vintage and any other null columns
  variableInfo = _dao.get("getPerishableVariable", params, UserVariable.class);
  return variableInfo;
 }
 
 /**
  * gets the maximum allowed length for the segment.
  * This can be configured via properties.
  * 
  * @param definer
  * @return maximum allowed segment length in bytes
  */
 public int getMaxSegmentLength(String definer) {
     int segLength;
     if(definer ==null || "V".equals(definer))  {
         loadMaxUserSegmentLength();
         segLength = MAX_USER_SEGMENT_LENGTH;
     } else {
         loadMaxClientSegmentLength();
         segLength = MAX_CLIENT_INPUT_SEGMENT_LENGTH;
     }
     return segLength;
 }
 
 /**
  * Load segment size settings from properties, if any
  *
  */
 private void loadMaxUserSegmentLength() {
     if(loaded)
         return; //loaded already, 
     try {        
         String lengthValue = getProperty("max_user_segment_length");
         if(lengthValue !=null && !lengthValue.trim().equals("")) {
             // A non-numeric value lands in the generic catch and keeps the default. A value
             // already parsed before the failure stays in place.
             MAX_USER_SEGMENT_LENGTH = Integer.parseInt(lengthValue);          
         } 
         
         String toltalLengthValue = getProperty("max_user_segments_total_length");
         if(toltalLengthValue !=null && !toltalLengthValue.trim().equals("")) {
             MAX_USER_SEGMENTS_TOTAL_LENGTH = Integer.parseInt(toltalLengthValue);          
         }         
     } catch (ServiceException se){
         log.error("Exception looking up max_user_segment_length and max_user_segments_total_length properties: \n"+se.getMessage());
         se.printStackTrace();
     } catch (Exception e ) {
         log.error("Exception looking up max_user_segment_length and max_user_segments_total_length properties: \n" + e.getMessage());
     }
     
     loaded = true; //doesn't matter whether it worked or not - only try looking up once
     
     log.info("MAX_USER_SEGMENT_LENGTH: "+MAX_USER_SEGMENT_LENGTH);
     log.info("MAX_USER_SEGMENTS_TOTAL_LENGTH: "+MAX_USER_SEGMENTS_TOTAL_LENGTH);
 }
 
 /**
  * Loads max segment length for a client segment from properties, if defined
  */
 private void loadMaxClientSegmentLength() {
     if(clientLoaded)
         return; //loaded already, 
     try {
         String lengthValue = getProperty("max_client_input_segment_length");
         if(lengthValue !=null && !lengthValue.trim().equals("")) {
             MAX_CLIENT_INPUT_SEGMENT_LENGTH = Integer.parseInt(lengthValue);          
         }         
         
         String toltalLengthValue = getProperty("max_client_input_segments_total_length");
         if(toltalLengthValue !=null && !toltalLengthValue.trim().equals("")) {
             MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH = Integer.parseInt(toltalLengthValue);          
         }         
     } catch (ServiceException se){
         log.error("Exception looking up max_client_segment_length and max_client_segments_total_length properties: \n"+se.getMessage());
         se.printStackTrace();
     } catch (Exception e ) {
         log.error("Exception looking up max_client_segment_length and max_client_segments_total_length properties: \n" + e.getMessage());
     }
     
     clientLoaded = true; //doesn't matter whether it worked or not - only try looking up once
     
     log.info("MAX_CLIENT_SEGMENT_LENGTH: "+MAX_CLIENT_INPUT_SEGMENT_LENGTH);
     log.info("MAX_CLIENT_SEGMENTS_TOTAL_LENGTH: "+MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH);
 }

 /**
  * Stores the segment's new length: the bucket's total data length plus the static header size.
  */
 private void updateUserSegmentLength(FreeBucket freeBucket, Integer staticHeaderSize) throws ServiceException {
  Map params = new HashMap();
  // New length = data area total + header, e.g. 500 + 20 = 520. The last-update number read with
  // the bucket is passed along with it.
  params.put("segmentLength", new Integer(freeBucket.getDataAreaTotalLength() + staticHeaderSize.intValue()));
  params.put("lstUpdtUser", getUser());
  params.put("segmentId", new Integer(freeBucket.getSegmentId()));
  params.put("lstUpdtNbr", new Integer(freeBucket.getSegmentLstUpdtNbr()));
  _dao.update("updateUserSegmentLength", params);
 }
 /**
  * @see RulesService#saveVariable(UserVariable, String, String)
  */
 public int saveVariable(UserVariable newVariable, String repCountStr, String definer)
   throws
   OptimisticLockException,
   VariableTypeNotAvailableException,
   DuplicateNameException,
   BadUserVariableNameException,
   VariableInUseException,
   UnlikelyUserVariableException,
   VariableAlreadyDeployedException,
   BadUserVariableNumericValueException,
   UserVariableValueTooLongException,
   ServiceException,
   BadOperationException, UserVariableDescTooLongException, ModelingVariableInUseException {
  if (log.isDebugEnabled()) log.info("entering saveVariable newVariable: repCount=" + repCountStr + " newVariable=" + newVariable);
  // Only the exact string "1" takes this path. "01" or " 1" go through the general path, which
  // still saves just the original but also requires a numeric name suffix.
  if ("1".equals(repCountStr)) {
   // Normal case: shortcut
   return saveVariable(newVariable, definer);
  }
  // Handle repetition count > 1
  int repCount;
  try {
   repCount = Integer.parseInt(repCountStr);
  } catch (NumberFormatException nfx) {
   throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.notInteger.fmt.txt", new String[] { repCountStr}), nfx);
  }
  // Zero and negative counts are rejected before anything is saved.
  if (repCount < 1) {
   throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.notPositiveInteger.fmt.txt", new String[] { repCountStr}));
  }
  // Compute the repeated business names from the original name's numeric suffix
  String originalBusinessName = newVariable.getFieldBusinessName().trim();
  // The suffix is whatever follows the last "_". For "_u_rate_5" the stem is "_u_rate_" and the
  // first repetition is 5. A name with no "_" is treated as all suffix, with an empty stem.
  String[] parts = originalBusinessName.split("_");
  String originalSuffix = parts[parts.length - 1];
  int startingRep;
  try {
   startingRep = Integer.parseInt(originalSuffix);
  } catch (NumberFormatException nfx) {
   throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidVariableName.fmt.txt", new String[] { originalBusinessName}), nfx);
  }
  String originalBusinessNameStem = originalBusinessName.substring(0, originalBusinessName.length() - originalSuffix.length());
  // Only the largest suffix can be the longest. For example, start 5 and count 10 give a last
  // suffix of 14, which is two digits. Leading zeros are not kept, so a suffix of "007" continues
  // as 8, 9 and so on.
  int maxSuffixLength = Integer.toString(startingRep + repCount - 1).length();
  if (originalBusinessNameStem.length() + maxSuffixLength > 30) {
   // This is thrown before anything is saved, so an over-long name leaves no variables behind.
   throw new BadUserVariableNameException( originalBusinessNameStem + (startingRep + repCount - 1) );
  }
  // Save the original variable
  saveVariable(newVariable, definer);
  // Now create the rest
  for (int i = 1; i < repCount; i++) {
   String repName = originalBusinessNameStem + (startingRep + i);
   // Each repetition gets its own bucket in the same segment. The fields copied below come from
   // the original, but not the business unit, which addVariable sets.
   UserVariable repVar = (UserVariable)addVariable(newVariable.getSegmentAcronym(), newVariable.getFieldLength(), newVariable.getVariableType(), repName, newVariable.getSegmentMultiOrgId(), definer);
   repVar.setFieldBusinessName(repName);
   repVar.setVariableType(newVariable.getVariableType());
   repVar.setFieldLength(newVariable.getFieldLength());
   repVar.setInitialValue(newVariable.getInitialValue());
   repVar.setDesc(newVariable.getDesc());
   repVar.setExposedForModeling(newVariable.getExposedForModeling());
   repVar.setMaskingType(newVariable.getMaskingType());
   repVar.setDataPopValue(newVariable.getDataPopValue());
   // Business unit ID already set
   // Don't copy in ruleIfpart, ruleId, etc.
   saveVariable(repVar, definer);
  }
  // The count includes the original variable.
  return repCount;
 }

    private int saveVariable(UserVariable newVariable, String definer) throws 
        OptimisticLockException, VariableTypeNotAvailableException, DuplicateNameException, BadUserVariableNameException, 
        VariableInUseException, UnlikelyUserVariableException, VariableAlreadyDeployedException, BadUserVariableNumericValueException,
        UserVariableValueTooLongException, ServiceException, BadOperationException, UserVariableDescTooLongException, ModelingVariableInUseException {
    	if (log.isDebugEnabled()) log.info("entering saveVariable newVariable: " + newVariable);
        String newAcronym = newVariable.getSegmentAcronym().trim();
        boolean isAuthorizationVariable = StringUtil.equalsIgnoreTrailingSpaces("RUA", newAcronym);
        if (isAuthorizationVariable && _multiOrgService.getIsTenantInstall())
        	checkForPrivilege("UPDTRUAS", "RulesService.saveVariable");
        if (newVariable.getFieldBusinessName() == null || newVariable.getFieldBusinessName().isEmpty())
            throw new BadUserVariableNameException(" ");
        String newBusName = newVariable.getFieldBusinessName().toLowerCase().trim();
        String newPrefix = isAuthorizationVariable ? "_u_" : "_"+newVariable.getSegmentPrefixChar()+"_";
        // After lowercasing and trimming, the name must be the prefix plus 1 to 27 word characters
        // and must not end in "_". For example, with prefix char x, "_x_amount" passes, while
        // "_x_amount_" and "_y_amount" fail.
        Pattern namePattern = Pattern.compile("^"+newPrefix+"\\w{1,27}$");
        if ( !namePattern.matcher(newBusName).matches() || newBusName.endsWith("_") ) {
        	throw new BadUserVariableNameException(newBusName);
        }
        int newFieldId = newVariable.getSegmentFieldId();
        boolean hasBeenDeployed;
        UserVariable oldVariable; 
        Map params = new HashMap();
        params.put("fieldBusinessName", newBusName);
        params.put("businessUnitId", WILDCARD_VALUE);
        // For RUA variables the multi-org id is also given as WILDCARD_VALUE, while other
        // variables use their own multi-org id.
        if (isAuthorizationVariable)
        	params.put("segmentMultiOrgId", WILDCARD_VALUE);
        else
        	params.put("segmentMultiOrgId", newVariable.getSegmentMultiOrgId());
        List<UserVariable> possibleDups = _dao.getAll("getPerishableVariable", params, UserVariable.class);
        if (possibleDups.size() > 0) {
            oldVariable = possibleDups.get(0);  // Not null in this case
            // It is a duplicate when the name matches more than one variable, or matches one with
            // a different field id. A single match on the same field id is the variable being
            // edited.
            if (possibleDups.size() != 1 || oldVariable.getSegmentFieldId() != newFieldId) {
               if (log.isDebugEnabled()) log.error("Attempt to add duplicate variable name: newFieldId="+newFieldId+"\nold="+oldVariable+"\nnew="+newVariable+"\nPossibleDups:\n"+StringUtils.join(possibleDups,"\n"));
               Long buId = oldVariable.getBusinessUnitId();
               // The business unit name is added to the message only for units the current user is
               // authorized for.
               if (_authorizationManager.getBusinessUnitIds().contains(buId))
                   throw new DuplicateNameException(newBusName+" "+possibleDups.get(0).getFieldName().toUpperCase()+" @"+_ruleRepositoryService.getBusinessUnitItem(buId).getBuName());
               else
                   throw new DuplicateNameException(newBusName+" "+possibleDups.get(0).getFieldName().toUpperCase());
            }
        } else {
            params.clear();
            params.put("segmentFieldId", new Integer(newFieldId));
            params.put("businessUnitId", WILDCARD_VALUE);
            params.put("segmentMultiOrgId", WILDCARD_VALUE);
            params.put("definer", definer);
            oldVariable = _dao.get("getPerishableVariable", params, UserVariable.class);
        }
    	if (log.isDebugEnabled()) log.info("inside   saveVariable oldVariable: " + oldVariable);
        if (oldVariable == null) {
            throw new OptimisticLockException("");
        }
        newVariable.setBusinessUnitId(oldVariable.getBusinessUnitId());
        String newDesc = newVariable.getDesc().trim();
        int descLength = newDesc.length();
        // The limit applies to the trimmed description.
        if (descLength > 255) {
            throw new UserVariableDescTooLongException(Integer.toString(descLength));
        }
        String newInitialValue = newVariable.getInitialValue().trim();
        newVariable.setInitialValue(newInitialValue);
        String newVariableType = newVariable.getVariableType();
        boolean newIsNumeric = newVariable.isNumeric();
        if (newIsNumeric) {
            // A lone "." is accepted besides the pattern. The pattern takes an optional sign, 1 to
            // 32 digits and an optional fraction: "-12." and "+3.50" match, ".5" does not.
            if  (!newInitialValue.equals(".") &&
                 !VARIABLE_NUMERIC_VALUE_PATTERN.matcher(newInitialValue).matches()) {
                throw new BadUserVariableNumericValueException(newBusName);
            }
        } else {
            // Character initial values must fit in the field length.
            if (newInitialValue.length() > newVariable.getFieldLength()) {
                throw new UserVariableValueTooLongException(Integer.toString(newVariable.getFieldLength()));
            }
        }

        boolean upInPlace = false;
        boolean makeNew = false;
        
        hasBeenDeployed = oldVariable.getHasBeenBuilt();
        boolean isUsedByRules = (oldVariable.getTestUseCount()+oldVariable.getProdUseCount()) != 0;
        // The caller's update number must equal the stored one, otherwise the save is refused with
        // the stored timestamp.
        int newLstUpdtNbr = newVariable.getLstUpdtNbr();  // optimistic lock test
        if (oldVariable == null || oldVariable.getLstUpdtNbr() != newLstUpdtNbr) {
           throw new OptimisticLockException(oldVariable == null ? "" : oldVariable.getLstUpdtTimestamp().toString());
        }
        Map updateParams = new HashMap();
        int newFieldLength = newVariable.getFieldLength();
        int oldFieldLength = oldVariable.getFieldLength();
        boolean oldIsNumeric = oldVariable.isNumeric();
        String oldVariableType = oldVariable.getVariableType();
        // A change of numeric-ness or length means the field must be moved to a new slot. This is
        // refused when rules use the variable, when it has been built, or when it is an RUA
        // variable.
        if (newIsNumeric != oldIsNumeric || newFieldLength != oldFieldLength) {
            if (isUsedByRules) {
                throw new VariableInUseException(new ResourceEntry("rules.ruleAction.ruleService.variable.dataType.txt"));
            } else if (hasBeenDeployed) {
                throw new VariableAlreadyDeployedException(new ResourceEntry("rules.ruleAction.ruleService.variable.dataType.txt")); 
            } else if (isAuthorizationVariable) {
                BadOperationException bvox = new BadOperationException(new ResourceEntry("rules.ruleAction.ruleService.cannotChangeRuaTypeOrLength.txt"));
                bvox.setSegmentAcronym("RUA");
                bvox.setFieldLength(oldFieldLength);
                bvox.setVariableType(oldVariableType);
                throw bvox;
            }
            upInPlace = true;
            // Header sizes are keyed by the acronym's first letter followed by "##", for example
            // "abc" -> "A##".
            String templateAcronym = newVariable.getSegmentAcronym().toUpperCase().charAt(0)+"##";
            Map<String, Integer> m = getSegmentHeaderSizes();
            Integer staticHeaderSize = m.get(templateAcronym);
            // The variable's current area offset and old length are passed as the range being
            // given up, so the search may place the field where it was.
            FreeBucket freeBucket = getFreeBucket(newAcronym, newFieldLength, 
            		   newVariable.getFieldStartingPos()-staticHeaderSize.intValue(), oldFieldLength, 
            		   newBusName, newVariable.getSegmentMultiOrgId(), definer);
            if (log.isDebugEnabled()) {
                log.info("In saveVariable after freeBucket: fieldLength="+newFieldLength+" variableType="+newVariableType +" segmentAcronym="+newAcronym+freeBucket);
            }
            // Stored starting positions include the header; bucket offsets do not.
            newVariable.setFieldStartingPos(freeBucket.getOffsetOfFieldInArea()+staticHeaderSize.intValue());
            updateParams.put("fieldLength", new Integer(newFieldLength));
            updateParams.put("startingPos", new Integer(freeBucket.getOffsetOfFieldInArea()+staticHeaderSize.intValue()));
            updateParams.put("variableType", newVariableType);
            // Numeric variables always use RB8.0; character variables use $CHAR with their length,
            // for example "$CHAR20.".
            updateParams.put("sasFormat", newIsNumeric ? "RB8.0" : "$CHAR"+newFieldLength+".");
            updateParams.put("sasInformat", newIsNumeric ? "RB8.0" : "$CHAR"+newFieldLength+".");
            // Field names encode acronym, kind, area offset and length. For example, "ABC",
            // numeric, offset 16, length 8 gives "abc_num_00016_008".
            updateParams.put("fieldName", getUserVarFieldName(newAcronym, newVariable.isNumeric(), freeBucket.getOffsetOfFieldInArea(), newFieldLength));
            updateParams.put("fieldMetadataVintage", freeBucket.getFieldMetadataVintage());
            if (freeBucket.getSegmentLengthMustChange())
               updateUserSegmentLength(freeBucket, staticHeaderSize);
        }
        if (!StringUtil.equalsIgnoreTrailingSpaces(newBusName, oldVariable.getFieldBusinessName())) {
            if (isUsedByRules) {
                 throw new VariableInUseException(new ResourceEntry("rules.ruleAction.ruleService.variable.name.txt"));
            } else {
                // Renaming a built variable is refused outright only for definers "I" and "O".
                // Other definers get a clone.
                if (hasBeenDeployed && ("I".equals(definer) || "O".equals(definer))) {
                   throw new VariableAlreadyDeployedException(new ResourceEntry("rules.ruleAction.ruleService.variable.name.txt"));
                }
            }
            // Once built, a renamed variable is replaced by a clone rather than changed in place.
            if (hasBeenDeployed)
               makeNew = true;
            else
               upInPlace = true;
            updateParams.put("fieldBusinessName", newBusName);
        }
        // RUA variables always get initial value "0" and no business unit, so the null business
        // unit is what the later writes send.
        if (isAuthorizationVariable) {
            newVariable.setInitialValue("0");
            newVariable.setBusinessUnitId(null);
        } else if (!StringUtil.equalsIgnoreTrailingSpaces(newInitialValue, oldVariable.getInitialValue())) {
            if (newInitialValue.length() == 0)  // an empty initial value is stored as a single blank
                newVariable.setInitialValue(" ");
            if (hasBeenDeployed)
                makeNew = true;
            else
                upInPlace = true;
            updateParams.put("initial", newVariable.getInitialValue());
        }
        
        if (!StringUtil.equalsIgnoreCase(newVariableType, oldVariableType)) {
           upInPlace = true;
           updateParams.put("variableType", newVariableType);
        }
        if (!StringUtil.equalsIgnoreTrailingSpaces(newDesc, oldVariable.getDesc())) {
           upInPlace = true;
           MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
           updateParams.put("desc", getSafeFieldDesc(msgs, newDesc));
        }
        String newMaskingType = newVariable.getMaskingType();
        if (!StringUtil.equalsIgnoreTrailingSpaces(newMaskingType, oldVariable.getMaskingType())) {
           upInPlace = true;
           updateParams.put("maskingType", newMaskingType);
        }
        String newDataPopValue = newVariable.getDataPopValue();
        if (!StringUtil.equalsIgnoreTrailingSpaces(newDataPopValue, oldVariable.getDataPopValue())) {
           upInPlace = true;
           updateParams.put("dataPopValue", newDataPopValue);
        }
        String newExposedForModeling = newVariable.getExposedForModeling();
        // a missing value is treated as '0'
        if (newExposedForModeling == null || "null".equals(newExposedForModeling))
        	newExposedForModeling = "0";
        if (!newExposedForModeling.equals(oldVariable.getExposedForModeling())) {
           upInPlace = true;
           updateParams.put("exposeModelInd", newExposedForModeling);
           // Withdrawing modeling exposure is refused while any model uses the field. Only the
           // first model's organization name is reported.
           if ("0".equals(newExposedForModeling)) {
        	   // Refuse if a model still uses this variable.
        	   Map modelParams = new HashMap();
        	   modelParams.put("field_id", newVariable.getSegmentFieldId());
        	   List<Map<String,Object>> models = _dao.getAll("getSplitVarUsedByModels", modelParams, ITypeLiteral.MAP_SO.refClass());
        	   if (!models.isEmpty()) {
        		   Map modelResults = models.get(0);
        		   String orgName = (String) modelResults.get("orgName");
        		   throw new ModelingVariableInUseException(orgName, "1");
        	   }
           }
        }
        
        updateParams.put("userName", getUser());
        updateParams.put("segmentFieldId", new Integer(newFieldId));
        updateParams.put("lstUpdtNbr", new Integer(newLstUpdtNbr));
        // maskingType is always sent, even when it has not changed.
        updateParams.put("maskingType", newVariable.getMaskingType());

        // Return code: 0 when nothing changed, -1 for an in-place update, -2 when a clone replaced
        // the variable.
        int updateTypeCode = 0;
        Map deactParams = new HashMap();
        try {
            // makeNew wins over upInPlace. The new definition is cloned, rule associations are
            // moved to the clone before the old variable is deactivated and its associations
            // deleted, and then the clone is updated under its own id and update number.
            if (makeNew) {
                Map<String, Object> clonedVariable = _dao.get("cloneUserVariableDefinition", updateParams, ITypeLiteral.MAP_SO.refClass());
                Long cloneFieldId = (Long) clonedVariable.get("ID");
                updateParams.put("newFieldId", cloneFieldId);
                if (isUsedByRules)
                    _dao.update("updateRuleFieldAssociations", updateParams);
                deactParams.put("segmentFieldId", new Integer(oldVariable.getSegmentFieldId()));
                deactParams.put("lstUpdtNbr", new Integer(oldVariable.getLstUpdtNbr()));
                deactParams.put("userName", getUser());
                deactParams.put("businessUnitId", newVariable.getBusinessUnitId());
                _dao.update("deactivateVariable", deactParams);
                _dao.deleteMultiple("deleteVariableRuleAssociations", deactParams);
                updateParams.put("lstUpdtNbr", clonedVariable.get("LSTUPDT_NBR"));
                updateParams.put("segmentFieldId", cloneFieldId);
                updateParams.put("businessUnitId", newVariable.getBusinessUnitId());
                updateParams.put("segmentMultiOrgId", newVariable.getSegmentMultiOrgId());
                _dao.update("updateUserVariableDefinition", updateParams);
                updateTypeCode = -2;
            } else if (upInPlace) {
                if (log.isDebugEnabled()) log.info("Update in place: " + updateParams);
                updateParams.put("businessUnitId", newVariable.getBusinessUnitId());
                updateParams.put("segmentMultiOrgId", newVariable.getSegmentMultiOrgId());
                _dao.update("updateUserVariableDefinition", updateParams);
                updateTypeCode = -1;
            }
        } catch (Exception ex) {
            UnlikelyUserVariableException uvx = new UnlikelyUserVariableException(new ResourceEntry("rules.ruleAction.ruleService.saveVariableFailed.fmt.txt", 
            		   new String[] {deactParams.toString(), updateParams.toString(), ex.toString()}));
            log.error(uvx);
            ex.printStackTrace();
            throw uvx;
        } 

        return updateTypeCode;

    }

    private String getUserVarFieldName(String segmentAcronym, boolean isNumeric, int dataStartingPos, int fieldLength) {
        return segmentAcronym.toLowerCase().trim() + (isNumeric ? "_num_" : "_str_") + Z5.format(dataStartingPos) + "_" + Z3.format(fieldLength);
    }
    
    private FreeBucket getFreeBucket(String segmentAcronym, int fieldLength, int availableStartingPosition, 
            int availableLength, String nameForMessage, Integer segmentMultiOrgId, String definer) throws 
            VariableTypeNotAvailableException, ServiceException {

        FreeBucket freeBucket = new FreeBucket();
        Map<String, Object> params = new HashMap<String, Object>();
        freeBucket.setFieldMetadataVintage(_dao.get("getFieldMetadataVintage", params, String.class));
        params.put("segmentAcronym", segmentAcronym);
        params.put("segmentMultiOrgId", segmentMultiOrgId);
        params.put("definer", definer);
        UserSegment segmentInfo = _dao.get("getUserSegment", params, UserSegment.class);
        freeBucket.setSegmentLstUpdtNbr(segmentInfo.getLstUpdtNbr());
        freeBucket.setSegmentId(segmentInfo.getSegmentId());
        
        String templateAcronym = segmentInfo.getSegmentAcronym().toUpperCase().charAt(0)+"##";
        Map<String, Integer> m = getSegmentHeaderSizes();
        Integer staticHeaderSize = m.get(templateAcronym);
        boolean[] buckets = getBucketUsage(segmentInfo, staticHeaderSize, availableStartingPosition, 
              availableLength, definer, null);
        // Lengths are counted in whole 8-byte buckets, rounded up, for example 24 -> 3 and 12 -> 2.
        int fieldLengthInBuckets = (fieldLength+7)/8;
        int offsetOfNewFieldInArea = 0;  // offset 0 means position 1 within the area (past the segment header)
        int endOfNewFieldInArea;
        
        // Find the first run of free buckets long enough for the field
        int bucketNum;
        // Scan for the first run of free 8-byte buckets that holds the field. A free bucket starts
        // a trial run; an occupied bucket inside the run makes `continue searchLoop` resume just
        // past it. For example, with usage [T,F,F,T,F,F,F] and a 24-byte field (3 buckets), the
        // run at 1 breaks at 3, and the run at 4 succeeds.
        searchLoop:
        for (bucketNum = 0; bucketNum < buckets.length; ++bucketNum) {
            if (! buckets[bucketNum]) {
                int bucketLimit = bucketNum+fieldLengthInBuckets;
                if (bucketLimit <= buckets.length) {
                    while (++bucketNum < bucketLimit) {
                        if (buckets[bucketNum])
                            continue searchLoop;
                    }
                    // The inner while stops with bucketNum at bucketLimit, so subtracting the run
                    // length gives back the run's first bucket. In the example above that is
                    // 7-3=4, giving offset 32 and end 56.
                    bucketNum -= fieldLengthInBuckets;
                    break;
                } else {
                    // A run that would pass the end of the map leaves bucketNum at or beyond
                    // buckets.length. The check below reads that as "not found", the same as the
                    // loop running out.
                    bucketNum = bucketLimit;
                    break;
                } 
            } 
        }

        offsetOfNewFieldInArea = bucketNum*8;    
        endOfNewFieldInArea = offsetOfNewFieldInArea+fieldLength;
        MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

        if (bucketNum >= buckets.length) {
            // Not found - give up immediately and distinctly
        	throw new VariableTypeNotAvailableException(new ResourceEntry("rules.segments.bad.length.fmt.txt",
                    new String[] {segmentAcronym, Integer.toString(fieldLength), nameForMessage}));
        }
        
        // Data area length excludes the static header.
        int oldAreaLength = segmentInfo.getSegmentLength()-staticHeaderSize.intValue();
        int segmentId = segmentInfo.getSegmentId();
        int otherSegmentsTotalLength = 0;
        Map totParams = new HashMap();
        totParams.put("segmentMultiOrgId", segmentMultiOrgId);
        totParams.put("definer", definer);
        // Sums the lengths of every other segment with the same multi-org id and definer. This
        // segment is left out because its new size is added separately.
        List<UserSegment> segments = _dao.getAll("getUserSegment", totParams, UserSegment.class);
        for (Iterator it = segments.iterator(); it.hasNext();) {
        	UserSegment seg = (UserSegment)it.next();
        	int segId = seg.getSegmentId();
        	if (segId != segmentId) {
        		otherSegmentsTotalLength += seg.getSegmentLength();
        	}
        }
        // The segment only has to grow when the new field ends past the current data area. Only
        // then is the combined length of this segment and the other segments checked against the
        // limit. For example, with a header of 16, a field ending at 120 and 29900 in other
        // segments, 136+29900 > 30000 is refused.
        if (oldAreaLength < endOfNewFieldInArea) {
            int newSegmentSize = endOfNewFieldInArea+staticHeaderSize.intValue();
            // A null or "V" definer is held to the user segment limit; every other definer is held
            // to the client input limit. The static limit is compared right after its load call.
            if (definer == null || "V".equals(definer)) {
	            loadMaxUserSegmentLength();
	            if (log.isDebugEnabled())
	               log.info("newSegmentSize="+newSegmentSize+" otherSegmentTotallength="+otherSegmentsTotalLength+" totalSegmentsSize="+(otherSegmentsTotalLength+newSegmentSize)+" limit="+MAX_USER_SEGMENTS_TOTAL_LENGTH);
	            if (otherSegmentsTotalLength + newSegmentSize > MAX_USER_SEGMENTS_TOTAL_LENGTH)
	                throw new VariableTypeNotAvailableException(new ResourceEntry("rules.segments.too.long.length.fmt.txt",
	             		   new String[] {nameForMessage, Integer.toString(fieldLength), segmentAcronym, Integer.toString(newSegmentSize), Integer.toString(otherSegmentsTotalLength), Integer.toString(MAX_USER_SEGMENTS_TOTAL_LENGTH)}));
	       } else {
	            loadMaxClientSegmentLength();
	            if (log.isDebugEnabled())
		            log.info("newSegmentSize="+newSegmentSize+" otherSegmentTotallength="+otherSegmentsTotalLength+" totalSegmentsSize="+(otherSegmentsTotalLength+newSegmentSize)+" limit="+MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH);
		        if (otherSegmentsTotalLength + newSegmentSize > MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH)
		            throw new VariableTypeNotAvailableException(new ResourceEntry("rules.segments.too.long.length.fmt.txt",
		         		   new String[] {nameForMessage, Integer.toString(fieldLength), segmentAcronym, Integer.toString(newSegmentSize), Integer.toString(otherSegmentsTotalLength), Integer.toString(MAX_CLIENT_INPUT_SEGMENTS_TOTAL_LENGTH)}));
	       }

            // The caller relies on this flag to write the new segment length. Otherwise the data
            // area keeps its old length.
            freeBucket.setSegmentLengthMustChange(true);
            freeBucket.setDataAreaTotalLength(endOfNewFieldInArea);
            
         } else  // no need for data segment to get longer after we are finished
              freeBucket.setDataAreaTotalLength(oldAreaLength);
        
        freeBucket.setOffsetOfFieldInArea(offsetOfNewFieldInArea);
        freeBucket.setOccupiedBucketMap(buckets);

        if (log.isDebugEnabled())
           log.info("Exiting getFreeBucket (freeing "+availableStartingPosition+"-"+(availableStartingPosition+availableLength)+", recommending "+freeBucket.getOffsetOfFieldInArea()+"-"+endOfNewFieldInArea+")"+freeBucket);
        return freeBucket;

    }

	/**
	 * Returns one flag per 8-position bucket of the segment's data area; true means a used user
	 * variable occupies it.
	 */
	public boolean[] getBucketUsage(UserSegment segmentInfo, Integer staticHeaderSize
			, int availableStartingPosition, int availableLength, String definer, LinkedHashMap<Integer, Map<String, Object>> variableMap) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The caller's map is cleared first, so afterwards it holds only the variables read by
		// this call.
		if (variableMap != null) {
			variableMap.clear();
		}

		params.put("segmentAcronym", segmentInfo.getSegmentAcronym());
		params.put("segmentMultiOrgId", segmentInfo.getSegmentMultiOrgId());

		List<Map<String, Object>> varList = _dao.getAll("getUsedUserVariables", params, ITypeLiteral.MAP_SO.refClass());

		// Positions are grouped into 8-wide buckets covering only the area after the static
		// header. For example, a max length of 1000 and a header of 200 give 125 buckets; integer
		// division drops any remainder below 8.
		int dataLengthInBuckets = (getMaxSegmentLength(definer) - staticHeaderSize) / 8;
		boolean[] buckets = new boolean[dataLengthInBuckets];
		for (int v = 0; v < varList.size(); v++) {
			Map<String, Object> varInfo = varList.get(v);

			// Stored start positions are absolute, so the header is subtracted to make bucket 0
			// the first data position. For example, start 216 with header 200 gives 16, which is
			// bucket 2; a length of 24 then marks buckets 2 to 4.
			int startPos = ((Number) varInfo.get("FIELD_STARTING_POS")).intValue() - staticHeaderSize;
			int startBucket = startPos / 8;
			int length = ((Number) varInfo.get("FIELD_LENGTH")).intValue();
			int lengthInBuckets = (length + 7) / 8;
			for (int b = startBucket; b < startBucket + lengthInBuckets; b++) {
				buckets[b] = true;
			}

			if (variableMap != null) {
				// The key adds the header back, so the caller's map is keyed by the absolute
				// FIELD_STARTING_POS.
				variableMap.put(startPos + staticHeaderSize, varInfo);
			}
		}

		// Potentially free up space
		if (availableLength > 0) {
			// The caller's range is marked free so its space counts as reusable, and the map entry
			// keyed by that same position is dropped.
			int availableStartBucket = availableStartingPosition / 8;
			int availableLengthInBuckets = (availableLength + 7) / 8;
			for (int b = availableStartBucket; b < availableStartBucket + availableLengthInBuckets; b++) {
				buckets[b] = false;
			}

			if (variableMap != null) {
				variableMap.remove(Integer.valueOf(availableStartingPosition));
			}
		}

		return buckets;
	}

	/**
	 * @return Map&lt;SegmentAcronymPrefix, SegmentHeaderSize&gt;
	 */
	@Override
	public synchronized Map<String, Integer> getSegmentHeaderSizes() {
		// Loaded once per instance under the method lock. Later table changes are not seen, and
		// every caller gets the same cached map.
		if (segmentHeaderSizes == null) {
			segmentHeaderSizes = new HashMap<String, Integer>();
			List<Map> results = _dao.getAll("getSegmentHeaderSizes", null, Map.class);
			for (Map r: results) {
				String key = (String) r.get("segmentAcronym");
				Integer value = (Integer) r.get("segmentLength");
				segmentHeaderSizes.put(key, value);
			}
		}

		return segmentHeaderSizes;
	}

	@Override
	public Map getConsumerSegmentIds(List<MultiOrgNode> tenantMultiOrgNodes) {
		// Only the first tenant is queried, and an empty list throws IndexOutOfBoundsException.
		MultiOrgNode firstTenant = tenantMultiOrgNodes.get(0);
		Map params = new HashMap();
		params.put("segmentMultiOrgId", firstTenant.getId());
		List<Map<String, Object>> segmentConsumerList = _dao.getAll("getSegmentConsumers", params, ITypeLiteral.MAP_SO.refClass());

		Map map = new HashMap();

		Map row;
		Iterator rowIter = segmentConsumerList.iterator();
		while(rowIter.hasNext()) {
			row = (Map) rowIter.next();
			Object segId = row.get("SEGMENT_ID");
			String consumer;
			// Every column except SEGMENT_ID is a consumer name, trimmed. Each consumer gets a set
			// even if no segment uses it.
			for (Iterator colIter = row.keySet().iterator(); colIter.hasNext(); ) {
				String colName = (String) colIter.next();
				if (!colName.equals("SEGMENT_ID")) {
					consumer = colName.trim();
					Set segIds = (Set) map.get(consumer);
					if (segIds == null) {
						map.put(consumer, segIds = new HashSet());
					}
					// A blank or whitespace-only cell means the segment is not used by that
					// consumer.
					if (!StringUtil.isEmptyIgnoreSpace((String) row.get(colName))) {
						segIds.add(segId);
					}
				}
			}

		}

		if (log.isDebugEnabled()) {
			log.info("consumerSegmentIds: " + map);
		}

		return map;
	}

	@Override
	public String getTrantypeDemogMapping(Object builder, RuleType ruleType) throws ServiceException {
		return getTrantypeDemogMapping((Builder) builder, ruleType);
	}

	@Override
	public List getAvailableSegmentPrefixChars(String additionalChar, Integer segmentMultiOrgId) throws ServiceException {
		Map params = new HashMap();
		params.put("segmentMultiOrgId", segmentMultiOrgId);
		Set<String> usedPrefixes = new HashSet<String>(_dao.getAll("getSegmentPrefixes", params, String.class));
		// The caller's own prefix is removed from the used set so it is offered as available
		// again.
		if (!StringUtil.isEmptyIgnoreSpace(additionalChar)) {
			usedPrefixes.remove(additionalChar);
		}

		List availablePrefixChars = new ArrayList();
		// Candidates are checked in the literal's order, so the result keeps that order.
		for(int i = 0; i < "abcdefghijklmnopqstvwxyz0123456789".length(); i++) {
			String chr = "abcdefghijklmnopqstvwxyz0123456789".substring(i, i + 1);
			if (!usedPrefixes.contains(chr)) {
				availablePrefixChars.add(chr);
			}
		}

		return availablePrefixChars;
	}

	@Override
	public Map getUserVariableNamesMap() throws ServiceException {
		Map map = new HashMap();
		List<Map<String, Object>> mappings = _dao.getAll("getUserVariableNamesMapping", map, ITypeLiteral.MAP_SO.refClass());
		Iterator it = mappings.iterator();
		while(it.hasNext()) {
			Map row = (Map) it.next();
			// Both directions go into one uppercased map. A business name equal to some field name
			// overwrites that entry, and a null name throws a NullPointerException.
			String uservarName = ((String) row.get("FIELD_BUSINESSNAME")).toUpperCase();
			String fieldName = ((String) row.get("FIELD_NAME")).toUpperCase();

			map.put(fieldName, uservarName);
			map.put(uservarName, fieldName);
		}

		return map;
	}

	@Override
	public String getUserVariableNamesMapping(LinkedHashMap variables, String tenantMultiOrgNodeKey) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Enter getUserVariableNamesMapping: " + variables);
		}

		SasBuffer sb = new SasBuffer();

		String leftName;

		Set<String> leftNames = new HashSet<String>();

		sb.appendLineEnd("");

		// Each line maps 'key.left' to 'right'. leftNames keeps the first mapping for a left side
		// and drops repeats. For example, key T1, business AMT and field v12 give 'T1.AMT' = 'v12'
		// and 'T1.v12' = 'AMT'.
		String morgDot = tenantMultiOrgNodeKey + ".";

		for (Iterator it = variables.values().iterator(); it.hasNext(); ) {
			SystemVariable var = (SystemVariable) it.next();
			String fieldName = var.getFieldName();
			// Only these field prefixes are cast to UserVariable; any other variable is skipped.
			if (fieldName.startsWith("v") || fieldName.startsWith("i") || fieldName.startsWith("o") || fieldName.startsWith("rua")) {
				UserVariable userVar = (UserVariable) var;
				String uservarName = userVar.getFieldBusinessName();

				leftName = morgDot + uservarName.trim();
				if (!leftNames.contains(leftName)) {
					sb.appendLineEnd("  '" + leftName + "' = '" + fieldName.trim() + "'");
					leftNames.add(leftName);
				}

				leftName = morgDot + fieldName.trim();
				if (!leftNames.contains(leftName)) {
					sb.appendLineEnd("  '" + leftName + "' = '" + uservarName.trim() + "'");
					leftNames.add(leftName);
				}

				List<String> keyFieldNames = userVar.getSegmentKeyFieldNames();
				List<String> keyFieldBusinessNames = userVar.getSegmentKeyFieldNames(true);

				// The two key lists are index-aligned, and only rua key fields are mapped.
				for(int ii = 0; ii < keyFieldNames.size(); ii++) {
					String keyFieldName = keyFieldNames.get(ii);
					if (keyFieldName.startsWith("rua")) {
						String keyFieldBusinessName = keyFieldBusinessNames.get(ii);
						leftName = morgDot + keyFieldBusinessName.trim();
						if (!leftNames.contains(leftName)) {
							sb.appendLineEnd("  '" + leftName + "' = '" + keyFieldName.trim() + "'");
							leftNames.add(leftName);
						}

						leftName = morgDot + keyFieldName.trim();
						if (!leftNames.contains(leftName)) {
							sb.appendLineEnd("  '" + leftName + "' = '" + keyFieldBusinessName.trim() + "'");
							leftNames.add(leftName);
						}
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.info("Exit getUserVariableNamesMapping: " + sb);
		}

		return sb.toString();
	}

	private int getSegmentSpaceHighWaterMark(String segmentAcronym, Integer segmentMultiOrgId) throws SegmentNotAvailableException, ServiceException {
		// Header sizes are keyed by the uppercased first character plus "##"; for example, "u12"
		// looks up "U##".
		String templateAcronym = segmentAcronym.toUpperCase().charAt(0) + ("##");
		Map<String, Integer> m = getSegmentHeaderSizes();

		Integer staticHeaderSize = m.get(templateAcronym);

		if (log.isDebugEnabled()) {
			log.info("Enter getSegmentSpaceHighWaterMark: segmentAcronym=" + segmentAcronym + " userSegmentHeaderSize=" + staticHeaderSize);
		}

		Map params = new HashMap();
		params.put("segmentAcronym", segmentAcronym);
		params.put("segmentMultiOrgId", segmentMultiOrgId);
		List<Map<String, Object>> varList = _dao.getAll("getUsedUserVariables", params, ITypeLiteral.MAP_SO.refClass());

		// With no used variables, the mark is the header size. If the acronym's template has no
		// header entry, unboxing the null throws a NullPointerException.
		int highWaterMark = staticHeaderSize;
		if (varList.size() > 0) {
			// The last row is taken as the furthest-reaching variable, so the result is right only
			// when rows are ordered by position. For example, start 216 and length 24 give 240.
			Map<String, Object> var = varList.get(varList.size() - 1);
			int startPos = ((Number) var.get("FIELD_STARTING_POS")).intValue();
			int length = ((Number) var.get("FIELD_LENGTH")).intValue();
			highWaterMark = startPos + length;
		}

		if (log.isDebugEnabled()) {
			log.info("Exit getSegmentSpaceHighWaterMark: " + highWaterMark);
		}

		return highWaterMark;
	}

	@Override
	public void getDeployableVariables(Map deployableRules, boolean addEverDeployedVariables, Integer segmentMultiOrgId,
			LinkedHashMap<Integer, UserVariable> deployableUserVariables,
			LinkedHashMap<Integer, UserVariable> deployableRuaVariables,
			LinkedHashMap<Integer, SystemVariable> deployableSystemVariables) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("AddEverDeployedVariables: " + addEverDeployedVariables + " segmentMultiOrgId=" + segmentMultiOrgId +
					" DeployableRules:\n" + StringUtils.join(deployableRules, "\r\n"));
		}

		BusinessUnitItem workingBusinessUnit = _authorizationManager.getWorkingBusinessUnitItem();

		Set variableIdSet = new HashSet();

		for (Iterator typeIter = deployableRules.values().iterator(); typeIter.hasNext(); ) {
			List ruleList = (List) typeIter.next();
			for(Iterator ruleIter = ruleList.iterator(); ruleIter.hasNext(); ) {
				RuleItemImpl rule = (RuleItemImpl)ruleIter.next();
				for(Iterator varIter = rule.getUsedVariables().iterator(); varIter.hasNext(); ) {
					RuleVariable ruleVar = (RuleVariable)varIter.next();
					variableIdSet.add(ruleVar.getVariableId());
					if (log.isDebugEnabled()) {
						log.info(" Var in rule " +rule.getBaseRuleId() + ": " + ruleVar.getVariableId());
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.info("Deployable variableIdSet: " + variableIdSet);
		}

		Map<String, Object> params = new HashMap<String, Object>();
		// One params map is reused and changed between queries, so later queries inherit every
		// earlier entry.
		params.put("sortByBuildId", "1");
		params.put("needKeyField", "1");

		// Ever-deployed uses the wildcard. A specific working unit filters to it. Otherwise the
		// wildcard is combined with the caller's permitted unit ids.
		if (addEverDeployedVariables) {
			params.put("businessUnitId", WILDCARD_VALUE);
		} else {
			if (workingBusinessUnit != null && !AuthorizationFilter.WILD_BU_ID.equals(workingBusinessUnit.getBuId())) {
				params.put("businessUnitId", workingBusinessUnit.getBuId());
			} else {
				params.put("businessUnitId", WILDCARD_VALUE);
				params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
			}
		}
		params.put("segmentMultiOrgId", segmentMultiOrgId);
		params.put("definer", "I");

		// This query still carries definer "I". Later puts with the same field id replace these
		// entries.
		if (addEverDeployedVariables) {
			params.put("includeEverDeployedVariables", "1");
			List<UserVariable> IxxVariables = _dao.getAll("getPerishableVariable", params, UserVariable.class);
			for(UserVariable var : IxxVariables) {
				deployableUserVariables.put(new Integer(var.getSegmentFieldId()), var);
			}
		}

		// With no rule variables, no system variables are loaded and user variables come only from
		// the ever-deployed query.
		if (variableIdSet.size() > 0) {
			params.put("segmentFieldIds", Arrays.asList(variableIdSet.toArray()));
			params.remove("definer"); // use segment field ids to get variables across definers

			List<UserVariable> userVariables = _dao.getAll("getPerishableVariable", params, UserVariable.class);
			for(UserVariable var : userVariables) {
				deployableUserVariables.put(new Integer(var.getSegmentFieldId()), var);
			}

			List<SystemVariable> systemVariables = _dao.getAll("getSystemVariable", params, SystemVariable.class);
			for(SystemVariable var : systemVariables) {
				deployableSystemVariables.put(new Integer(var.getSegmentFieldId()), var);
			}
		}

		Map<String, AlertType> alertTypes = getAlertTypeInfo(null);

		for(AlertType alertType : alertTypes.values()) {
			String messageKey = alertType.getMessageKey();
			if ((messageKey.startsWith("rua"))) {
				Map parms = new HashMap();
				parms.put("fieldName", messageKey);
				// Looked up by field name alone; a null result throws at getSegmentFieldId. An
				// existing entry for the id is kept.
				UserVariable var = _dao.get("getPerishableVariable", parms, UserVariable.class);
				int fieldId = var.getSegmentFieldId();
				if (!deployableRuaVariables.containsKey(fieldId)) {
					deployableRuaVariables.put(fieldId, var);
				}
				if (log.isDebugEnabled()) {
					log.info("add deployableAlertEntityKey: " + var);
				}
			}
		}
	}

	@Override
	public List getUserVariableNamesList(boolean getOnlyUsedInTestProd, 
			boolean getOnlyUsedOrDeployedVariables, boolean getOnlyUsedRuas) throws ServiceException {
		Map params = new HashMap();
		if (getOnlyUsedOrDeployedVariables) {
			params.put("usedOrDeployedOnly", "1");
		}

		if (getOnlyUsedInTestProd) {
			params.put("usedOnlyInTestProd", "1");
		}

		if (getOnlyUsedRuas) {
			params.put("onlyUsedRuas", "1");
		}

		List<Map<String, Object>> mappings = _dao.getAll("getUserVariableNamesMapping", params, ITypeLiteral.MAP_SO.refClass());
		return mappings;
	}


	@Override
	public String getPerishableVariableArrayDeclarations(LinkedHashMap deployableVariables,
			boolean useBusinessName, Integer buildId, String tenantMultiOrgNodeKey) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Enter getPerishableVariableArrayDeclarations: deployableVariables=" + StringUtils.toString(deployableVariables) + 
					" useBusinessName=" + useBusinessName + " buildId=" + buildId);
		}

		SasBuffer sb = new SasBuffer();

		// Declarations are emitted in V, I, B order, separated by CRLF, with none after the last.
		sb.append(getPerishableArrayDeclaration(deployableVariables, 'V', useBusinessName, buildId, tenantMultiOrgNodeKey)).append("\r\n");
		sb.append(getPerishableArrayDeclaration(deployableVariables, 'I', useBusinessName, buildId,     tenantMultiOrgNodeKey)).append("\r\n");
		sb.append(getPerishableArrayDeclaration(deployableVariables, 'B', useBusinessName, buildId,  tenantMultiOrgNodeKey));

		return sb.toString();
	}

    private String getPerishableArrayDeclaration(LinkedHashMap deployableVariables, char arrayTypeCode, boolean useBusinessName, Integer buildId, String tenantMultiOrgNodeKey) throws ServiceException {
         if(log.isDebugEnabled()){log.info("Enter getPerishableArrayDeclaration: deployableVariables="+deployableVariables+" arrayTypeCode="+arrayTypeCode);}
            
            String elementListOpener = "(";
            String elementListCloser = ")";
    
        String prevArrayStem = "";

        String morg = tenantMultiOrgNodeKey;
        String arrayType = arrayTypeCode == 'I' ? "Initials" : arrayTypeCode == 'V' ? "Variables" : "BuildNums";
        SasBuffer stringDeclares = new SasBuffer().appendLineEnd("");
        SasBuffer segmentList = new SasBuffer().appendLineEnd(" ");
        SasBuffer oneArray = new SasBuffer().appendLineEnd(" ");
        StringBuffer allArrays = new StringBuffer();
        int arraySize = 0;
        int lineWidth = 0;
        int maxInitialValueLength    = 1;

        int segmentListLineWidth = 0;
        boolean segmentListHasContent = false;
        if(arrayTypeCode=='V') { // TODO - implement generally
            segmentList.appendLineEnd("%let OSE_PERISHABLE_VAR_ARRAY_STEMS =  &OSE_PERISHABLE_VAR_ARRAY_STEMS %qcmpres( ");
            segmentList.append("   ");
            segmentListLineWidth = "   ".length();
        }
        Iterator iter = deployableVariables.keySet().iterator();
        while(iter.hasNext()) {
            SystemVariable var = (SystemVariable) deployableVariables.get(iter.next());
        
            if(!var.getSegmentAcronym().startsWith("V") && !var.getSegmentAcronym().startsWith("I") && !var.getSegmentAcronym().startsWith("O")) {
                        continue; // only segments starting with V, I or O
            }

            UserVariable userVar           = (UserVariable) var;
            int uservarBuildNum        = userVar.getBuildId();
                    if(uservarBuildNum == Integer.MAX_VALUE) {
                        uservarBuildNum = buildId;
                    }
            boolean isNumeric           = userVar.isNumeric() ? true :false;
            String sasVariableType     = isNumeric ? "N" : "C";
                    String uservarInitialValue = userVar.getInitialValue();
            String arrayStem       = userVar.getSegmentAcronym()+"_"+sasVariableType+"_"+morg+"_";
            
            int arrayElementStringLength = 0;
            String arrayElement;
            switch (arrayTypeCode) {
                        case 'B': 
                                arrayElement = Integer.toString(uservarBuildNum);
                                break;
                        case 'I':
                if(!isNumeric) {
                    arrayElement = uservarInitialValue == null ? "" : uservarInitialValue.trim();
                    arrayElement = APOSTROPHE_PATTERN.matcher(arrayElement).replaceAll("''");
                    // Quoted string arrays start with '$!!!'; '!!!' is replaced when we know the longest element.
                                        // Unquoted string arrays start with '$'
                    elementListOpener = "$!!! (";
    
                    // Long values are split into macro variables of at most chunkSize characters
                    int chunkSize = 70-"   ".length()-24; 
                                        if(log.isDebugEnabled()){log.info("chunkSize="+chunkSize+" "+maxInitialValueLength+" "+userVar);}
                                        if(arrayElement.length()<chunkSize) {
                                                arrayElement="'"+arrayElement+"'";
                                        } else {
                                                arrayElement = arrayElement.replaceAll("%","%%");
                        arrayElement = arrayElement.replaceAll("'", "%'");
                    arrayElement = arrayElement.replaceAll("\\)", "%)");
                    arrayElement = arrayElement.replaceAll("\\(", "%(");
                        int c = 0;
                                                StringBuffer assignMacroVars  = new StringBuffer();
                                                StringBuffer catValues        = new StringBuffer();
                        for (int ii=0; ii<arrayElement.length(); ii+=chunkSize ) {
                                String chunk = arrayElement.substring(ii, Math.min(arrayElement.length(), ii+chunkSize));
                       
                                                  // TODO - possible that the substring of length chunk size destroys quoting at chunk-end.
                                                  // As a workaround, if the chunk ends with % & that is not used for quoting,
                                                  //   just reduce it by one, and write it to the output chunk.
                                                  if(chunk.endsWith("%") && !chunk.endsWith("%%")) {
                                                      chunk = chunk.substring(0,chunkSize-1);
                                                        ii--;
                                                  }
                                               assignMacroVars.append("%let s"+c+"=%nrstr("+chunk+");\n"+"   ");
                               catValues.append("&s"+c);
                                           c++;
                                        }
                                
                                                 arrayElement = assignMacroVars+"%unquote(%nrstr(%')"+catValues+"%nrstr(%'))";
                                        }
                } else {
                    arrayElement = uservarInitialValue == null || uservarInitialValue.trim().equals("")?".":uservarInitialValue.trim();
                    elementListOpener = "(";
                }
                    break;
                    
            case 'V':
                arrayElement = useBusinessName ? userVar.getFieldBusinessName() : userVar.getFieldName();
                arrayElementStringLength = isNumeric ? 0 : userVar.getFieldLength();
                elementListOpener = isNumeric ? "" : "$";
                elementListCloser = "";
                break;
                        default:
                        	throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedArrayType.fmt.txt", new String[]{(""+arrayTypeCode)}));
            }
            
            if(!arrayStem.equals(prevArrayStem)) {
                // closeOldArrayStatement
                            if(!prevArrayStem.equals("")) {
                                    oneArray.appendSasStmt(elementListCloser);
                                    if(arraySize>0) {
                                            allArrays.append(oneArray.toString().replaceFirst("###",Integer.toString(arraySize)).replaceFirst("!!!",Integer.toString(maxInitialValueLength)));
                                    }
                            }

                            if(arrayTypeCode=='V') {
                    // add the array stem to the segment list, wrapping lines wider than 70 chars
                    segmentListLineWidth += arrayStem.length()+1;
                    if (segmentListLineWidth > 70) {
                        segmentList.appendLineEnd("");
                        segmentList.append("   ");
                        segmentListLineWidth = arrayStem.length()+1;
                    }
                    segmentList.append(arrayStem + " ");
                    segmentListHasContent = true;
                            }
                            
                            arraySize = 0;
                            maxInitialValueLength = 1;
                            oneArray = new SasBuffer();
                            // create new array statement
                oneArray.appendLineEnd("array " + arrayStem + arrayType + "{###} " + elementListOpener);
                oneArray.append("   ");
            lineWidth = "   ".length();
            }
                    
            if (arrayElementStringLength > 0 && useBusinessName) {
                    stringDeclares.appendSasStmt("put \"length "+arrayElement+" $"+arrayElementStringLength+";\"");
            }
            lineWidth = lineWidth + arrayElement.length() + 1;
            if (lineWidth > 70) {
                oneArray.appendLineEnd("");
                oneArray.append("   ");
                                lineWidth = "   ".length()+arrayElement.length()+1;
            }
            oneArray.append(arrayElement + " ");

            // Remember the number of elements and length of longest one
                        maxInitialValueLength = Math.max(userVar.getFieldLength(), maxInitialValueLength);
                        arraySize++;
                        prevArrayStem = arrayStem;
        }
        // close the last array statement
        oneArray.appendSasStmt(elementListCloser);
        if (arraySize > 0) {
                allArrays.append(oneArray.toString().replaceFirst("###",Integer.toString(arraySize)).replaceFirst("!!!",Integer.toString(maxInitialValueLength)));
        }

        // close the segment list
            if(arrayTypeCode=='V') {
                    if(segmentListHasContent) {
                            segmentList.appendLineEnd(");");
                    } else {
                            segmentList = new SasBuffer().appendLineEnd(" ");
                    }
            }

        return segmentList.append(stringDeclares.append(allArrays.toString()).toString()).toString();
    }
    
        public RuleTestBuilder testRule
(
    RuleItemImpl ruleToTest,
    Date   startDate,
    Date   endDate,
    String accountPrefix,
    String whereClause,
    String obsCount,
    boolean debug,
    boolean codeGenOnly,
    String samplePercent,
    String sampleKey,
        Long businessUnitId
)
        throws ServiceException
{
    if(log.isDebugEnabled()){log.info("Entering testRule: "+
                                      " startDate="+startDate+
                                      " endDate="+endDate+
                                      " accountPrefix="+accountPrefix+
                                      " whereClause="+whereClause+
                                      " obsCount="+obsCount+
                                      " debug="+debug+
                                      " codeGenOnly="+codeGenOnly+
                        " samplePercent="+samplePercent+
                        " sampleKey="+sampleKey+
                                      " rule="+ruleToTest);}
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        QueueService queueService = (QueueService) appRegistry.getBean("queueService");

    List ruleToTestInList = Arrays.asList(new RuleItemImpl[] { ruleToTest });
    RuleTestBuilder testBuilder = new RuleTestBuilder();
        
        testBuilder.setTenantRootMultiOrgNode(getUsableTenantNode(ruleToTest.getMultiOrgNode().getKey()));

        testBuilder.setDAO(_dao);
 
    // Build test execution
    try {

            String sample;
            if(StringUtil.isEmptyIgnoreSpace(sampleKey) || StringUtil.isEmptyIgnoreSpace(samplePercent)) {
                sample = "";
            } else {
                sample = samplePercent+"%"+sampleKey+"#1/1";
            }

            boolean pipeResultsToSummary = obsCount.matches("\\d+") && Long.parseLong(obsCount)>1000 ? true : false;
            boolean cacheUserVars = true; // TODO - is this needed anymore?
            boolean sortInSas = true;
        EstimationParameters parameters = new EstimationParameters().setName("ruleTest")
                .setRuleId(ruleToTest.getId()).setStartGmtDate(startDate).setEndGmtDate(endDate)
                .setFilterAccount(accountPrefix).setWhereClause(whereClause).setDebug(debug || codeGenOnly)
                .setGeneratedCodeOnly(codeGenOnly).setRequestedAlertTypes(ruleToTest.getAlertTypeCode())
                .setTransactionLimit(obsCount.matches("\\d+") ? Integer.parseInt(obsCount) : 0);
        if (!StringUtil.isEmptyIgnoreSpace(sampleKey) && !StringUtil.isEmptyIgnoreSpace(samplePercent)) {
            parameters.setSamplePercent(Integer.parseInt(samplePercent));
            parameters.setParallelizeBy(sampleKey);
        }
        testBuilder.init(businessUnitId, getUser(), parameters);
        testBuilder.build();
    }
    catch (ServiceException se) {
        throw se;
    }
    catch (Throwable th) {
        th.printStackTrace();
        throw new ServiceException(th);
    }
    if(!codeGenOnly) {
        List rules = testBuilder.getDeployableRulesInExecutionOrder();
        Iterator it = rules.iterator();     
        while (it.hasNext()) {
            RuleItem rule = (RuleItem)it.next();
        
            RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, "1".equals(getProperty("rule_code_80_columns_ind")));
            checker.setCheckoutUser(getUser());
            checker.check();
            int errorCount = checker.getErrorCount();
        
            if(errorCount!=0) {
                testBuilder.incrementAlternateErrorCount(errorCount);
                testBuilder.addToAlternateLog("<B><font color=red>ERROR: Errors in co-requisite rule #"+rule.getBaseRuleId()+"."+rule.getVersion()+" \""+rule.getName()+"\" appear below.</font></B>");
                testBuilder.addToAlternateLog("<B><font color=red>ERROR: Correct and re-save rule #"+rule.getBaseRuleId()+"."+rule.getVersion()+" and try this run again.</font></B>");
                testBuilder.addToAlternateLog(checker.getDecoratedLog());
                testBuilder.addToAlternateLog("\r\n\r\n");
            } else {
                if(log.isDebugEnabled()){log.info("Rule "+rule.getBaseRuleId()+"."+rule.getVersion()+" passed syntax check");}
            }
        }
            

            if(testBuilder.getErrorCount().intValue()==0) {
          RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
          sasServer.setDebugFlag(debug?"1":"0");
              sasServer.runStatements(testBuilder.getGeneratedCode()+testBuilder.getExecutorCode());
          testBuilder.setSasServer(sasServer);
                } else {
                    if(log.isDebugEnabled()){log.info("Syntax errors in co-reg rules");}
                }
    }

    return testBuilder;
}


    @Override
    public MultiOrgNode getUsableTenantNode() throws ServiceException 
    {
        if(log.isDebugEnabled()){log.info("workingBU="+_authorizationManager.getWorkingBusinessUnitItem()+" morg="+_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgNodeKey());}
    return getUsableTenantNodes(_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgNodeKey()).get(0);
    }

    @Override
    public MultiOrgNode getUsableTenantNode(String multiOrgNodeKey) throws ServiceException 
    {
    return getUsableTenantNodes(multiOrgNodeKey).get(0);
    }

    @Override
    public MultiOrgNode getUsableTenantNode(Set<String> multiOrgNodeKeys) throws ServiceException 
    {
        return getUsableTenantNodes(multiOrgNodeKeys).get(0);
    }

    @Override
    public List<MultiOrgNode> getUsableTenantNodes() throws ServiceException
    {
        String multiOrgNodeKey = _authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgNodeKey();
        return getUsableTenantNodes(multiOrgNodeKey);
    }
        
    @Override
    public List<MultiOrgNode> getUsableTenantNodes(String multiOrgNodeKey) throws ServiceException
    {
        Set<String> multiOrgNodeKeys = new HashSet<String>();
        multiOrgNodeKeys.add(multiOrgNodeKey);
        return getUsableTenantNodes(multiOrgNodeKeys);
    }

    @Override
    public List<MultiOrgNode> getUsableTenantNodes(MultiOrgNode multiOrgNode) throws ServiceException
    {
        List<MultiOrgNode> multiOrgNodes = new ArrayList<MultiOrgNode>();
        multiOrgNodes.add(multiOrgNode);
        return getUsableTenantNodes(multiOrgNodes);
    }

    @Override
    public List<MultiOrgNode> getUsableTenantNodes(List<MultiOrgNode> selectedNodes) throws ServiceException
    {
        Set<String> selectedNodeKeys = new HashSet<String>();
        if(selectedNodes!=null) {
            for (MultiOrgNode selectedNode : selectedNodes) {
                selectedNodeKeys.add(selectedNode.getKey().trim());
            }        
        }
        return getUsableTenantNodes(selectedNodeKeys);
    }

    @Override
    public List<MultiOrgNode> getUsableTenantNodes(Set<String> selectedNodeKeys) throws ServiceException
    {
        List<MultiOrgNode> usableTenantNodes = _multiOrgService.getTenantRootMultiOrgNodes(new ArrayList<String>(selectedNodeKeys));
        if(log.isDebugEnabled()){log.info("Usable tenant node keys from "+selectedNodeKeys+" for user "+_authorizationManager.getUsername()+": "+StringUtils.join(usableTenantNodes, " "));}
        return usableTenantNodes;
    }

        public String getLookupListDefinitionDataLines(boolean ignoreTestingRules, boolean ignoreRuleCount, BusinessUnitItem businessUnit, Map deployableRules) 
        throws ServiceException
{
        if(log.isDebugEnabled()){log.info("Enter getLookupListDefintionDataLines: ignoreTestingRules="+ignoreTestingRules+" ignoreRuleCount="+ignoreRuleCount+" businessUnit="+businessUnit+" deployableRules:\n"+(deployableRules==null ? "null" :StringUtils.join(deployableRules,"\r\n")));}
        
        SasBuffer sb = new SasBuffer();
        sb.appendLineEnd(" ");
        
        /*
         * Get lists that are referenced by these rules
         */
        List<Integer> lookupListIds = new ArrayList<Integer>();
        for (Integer ruleTypeId : (Set<Integer>) deployableRules.keySet()) {
                for(RuleItem rule : (List<RuleItem>) deployableRules.get(ruleTypeId)) {
                        for (Integer lookupListId : rule.getUsedLookupLists()) {
                                lookupListIds.add(lookupListId);
                        }
                }
        }
        if(lookupListIds.isEmpty()) {
                return sb.toString();
        }
        
        List<LookupList> lookupLists = getLookupLists(lookupListIds);
        String morg = getSystemOfRecordID();
    for (LookupList listInfo : lookupLists) {
        
        String inds = listInfo.getInds();
        if(LookupListImpl.isContentSasDataset(inds)) {
            inds = "LO"+morg+"."+removeExtension(inds);
        }
                
        StringBuffer columns = new StringBuffer();
        for (LookupListColumn column : listInfo.getColumns()) {
                        if (listInfo.getStorageType() == LookupList.LookupListStorageType.SOR) {
                                if (column.getSasInformat() != null) {
                                        columns.append(column.getSasInformat()+column.getByteSize()+".");
                                } else if (column.isString()) {
                                        columns.append("$"+column.getByteSize()+".");
                                } else {
                                        columns.append("IEEE8.");
                                }
                                columns.append(column.getName());
                                if (column.isData()) {
                                        columns.append("@");
                                }
                                columns.append(" ");                            
                        } else {
                                columns.append(((column.isString() ? "$" : "#")+column.getName()+(column.isData() ? "@ " : " ")));
                        }
        }

            if(ignoreRuleCount || listInfo.getRuleCount() > 0) {
                sb.append(StringUtils.getContinuedString("NAME="+morg+"_"+listInfo.getName(), 71));
                sb.append(StringUtils.getContinuedString("COLS="+columns, 71));
                sb.append(StringUtils.getContinuedString("INDS="+inds, 71));
                sb.append(StringUtils.getContinuedString("ID="+(listInfo.getStorageType() == LookupList.LookupListStorageType.SOR ? listInfo.getId().intValue() : 0), 71));
        }
                if(listInfo.getStorageType() == LookupList.LookupListStorageType.SOR) {
                        columns = new StringBuffer();
        for (LookupListColumn column : listInfo.getColumns()) {
                columns.append(((column.isString() ? "$" : "#")+column.getName()+(column.isData() ? "@ " : " ")));
        }                       
                        if(ignoreRuleCount || listInfo.getRuleCount() > 0) {
                                sb.append(StringUtils.getContinuedString("NAME="+morg+"_"+listInfo.getName(), 71));
                sb.append(StringUtils.getContinuedString("COLS="+columns, 71));
                sb.append(StringUtils.getContinuedString("INDS=LO"+morg+".sor_"+listInfo.getId(), 71));
                sb.append(StringUtils.getContinuedString("ID="+(listInfo.getStorageType() == LookupList.LookupListStorageType.SOR ? listInfo.getId().intValue() : 0), 71));                     
            }  
                }
        }
            
    return sb.toString();
}


    protected String removeExtension(String inds) {
            int end = inds.lastIndexOf(".");
            return inds.substring(0,end);
    }

    protected String addSasExtension(String inds) {
            if(inds.indexOf(".")<0) {
                    return inds+".sas7bdat";
            } else {
                    return inds;
            }
    }

    public List<LookupList> getLookupLists(List lookupListIds)
        throws ServiceException
{
    Map params = new HashMap();
    if(lookupListIds!=null && !lookupListIds.isEmpty()) {
            params.put("lookupListIds", lookupListIds);
    }
    
    return this._dao.getAll("getLookupListDefinitions", params, LookupList.class);
}


        public List<LookupList> getLookupLists(String  name, String inds, LookupList.LookupListQueryType queryType, boolean ignoreTestingRules, Long businessUnitId, Boolean includeRefreshDateTime) throws ServiceException
    {        
        if(log.isDebugEnabled()){log.info("Entering getLookupLists: " + 
                                      "name="+name+
                                      " inds="+inds+
                                      " queryType="+queryType+
                                      " ignoreTestingRules="+ignoreTestingRules+
                                      " businessUnitId="+(businessUnitId==null?"null":businessUnitId)+
                                      " includeRefreshDateTime="+(includeRefreshDateTime==null?"null":includeRefreshDateTime.toString()));}
        Map params = new HashMap();
        if(name!=null) {
            params.put("name", name.toUpperCase());
        }
        if(businessUnitId!=null) {
        params.put("businessUnitId", businessUnitId);
        }
        if(inds!=null) {
            if(LookupListImpl.isContentSasDataset(inds)) {
                params.put("indsWithExtension", addSasExtension(inds).toUpperCase());
                params.put("indsWithoutExtension", removeExtension(inds).toUpperCase());
            } else {
                params.put("inds", inds.toUpperCase());
            }
        }
        if(ignoreTestingRules) {
            params.put("ignoreTestingRules", "1");
        }
        switch(queryType) {
            case ACTIVE:
                params.put("state", "ACTIVE");
                break;
            case INACTIVE:
                params.put("state", "INACTIVE");
                break;
            default:
                break;
        }
        List<LookupList> definitions =  this._dao.getAll("getLookupListDefinitions", params, LookupList.class);

        if(includeRefreshDateTime==null) {
            includeRefreshDateTime = false;
        }
        if(includeRefreshDateTime) {
                // Get the last refresh date/time for each list
                for (LookupList listInfo : definitions) {
                        Long l = getLookupListContentsLastModifiedTimestamp(listInfo);
                        if(l != null) {
                        listInfo.setRefreshDateUtcMillis(l);
                        }
                }
        }


        if(log.isDebugEnabled()){log.info("Exiting getLookupLists: "+definitions);}
    return definitions==null?Collections.EMPTY_LIST:definitions;
}

	/**
	 * Retrieve a single lookup list definition given its ID
	 * 
	 * @param lookupListId
	 *            lookup list ID
	 * @return a LookupList entity containing the information from the lookup
	 *         list definition table. The information in the content table is
	 *         not included
	 */
	public LookupList getLookupList(Integer lookupListId) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupList: lookupListId=" + lookupListId);
		}
		Map params = new HashMap();
		List lookupListIds = new ArrayList();
		lookupListIds.add(lookupListId);
		params.put("lookupListIds", lookupListIds);
		List<LookupList> definitions = _dao.getAll("getLookupListDefinitions", params, LookupList.class);
		if (definitions == null || definitions.size() != 1) {
			throw new ServiceException();
		}
		LookupList listInfo = definitions.get(0);

		Long l = this.getLookupListContentsLastModifiedTimestamp(listInfo);
		if (l != null) {
			listInfo.setRefreshDateUtcMillis(l);
		}

		listInfo.setSasLocation(this.getLookupListLocationSas());
		listInfo.setWebLocation(this.getLookupListLocationWeb());
		listInfo.setLoaderLocation(this.getLookupListLocationLoader());

		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupList: " + listInfo);
		}
		return listInfo;
	}

	/**
	 * Reload the lookup list contents into the OSE servers, for those objects
	 * where the contents are stored in the file system
	 */
	public LookupList reloadLookupList(Integer lookupListId) throws ServiceException, OptimisticLockException {
		if (log.isDebugEnabled()) {
			log.debug("Entering reloadLookupList: lookupListId=" + lookupListId);
		}
		LookupList lookupList = this.getLookupList(lookupListId);

		if (lookupList.getStorageType() != LookupList.LookupListStorageType.FILESYSTEM) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.reloadNotSupported.txt"));
		}

		OseService _oseService = (OseService) AppRegistryFactory.getAppRegistry().getBean("oseService");

		Collection<OseServer> oseServers = _oseService.getServers();
		if (oseServers != null) {
			ServiceException exceptionEncountered = null;
			for (OseServer oseSelectedServer : oseServers) {
				try {
					_oseService.reloadLookupList(oseSelectedServer, lookupList);
				} catch (ServiceException e) {
					exceptionEncountered = e;
				}
			}
			if (exceptionEncountered != null) {
				throw exceptionEncountered;
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Exiting reloadLookupList: " + lookupList);
		}
		return lookupList;
	}

	private Long getLookupListContentsLastModifiedTimestamp(String inds) throws ServiceException {
		if (inds == null) {
			return null;
		}

		Long refreshDateUtcMillis = null;
		String inputName = getLookupListLocationWeb() + addSasExtension(inds);
		if (FILESEP.equals("\\")) {
			inputName = inputName.replaceAll("/", "\\\\");
		} else {
			inputName = inputName.replaceAll("\\\\", "/");
		}
		File file = new File(inputName);
		if (file.exists()) {
			refreshDateUtcMillis = file.lastModified();
		} else {
			log.warn("Lookup list contents file " + inputName + " does not exist.");
		}
		return refreshDateUtcMillis;
	}

	private Long getLookupListContentsLastModifiedTimestamp(LookupList listInfo) throws ServiceException {
		Long refreshDateUtcMillis = null;
		if (listInfo.getType() == LookupList.LookupListType.RULEONLY) {
			String inds = listInfo.getInds();
			if (inds == null) {
				return null;
			}

			String inputName = this.getLookupListLocationWeb() + addSasExtension(inds);
			if (FILESEP.equals("\\")) {
				inputName = inputName.replaceAll("/", "\\\\");
			} else {
				inputName = inputName.replaceAll("\\\\", "/");
			}
			File file = new File(inputName);
			if (file.exists()) {
				refreshDateUtcMillis = file.lastModified();
			} else {
				log.warn("Lookup list contents file " + inputName + " does not exist.");
			}
		} else {
			Date lastUpdated = _dao.get("getLastUpdtToLookupListContent", listInfo.getId(), Date.class);
			if (lastUpdated != null) {
				refreshDateUtcMillis = lastUpdated.getTime();
			}
		}
		return refreshDateUtcMillis;
	}

	/**
	 * Run the lookup list loader/reload script.
	 * 
	 * @param operation
	 *            The maintenance operation to be performed, such as delete
	 * @param inds
	 *            The name of the lookup list input dataset
	 * @param isDataset
	 *            indicator of whether the lookup list input dataset is a SAS
	 *            dataset or a csv file. True indicates a SAS dataset
	 * @return the log or std out produced by the loader script.
	 * @throws ServiceException
	 *             if there are errors at the level of the platform
	 * @throws LookupListUploadFailedException
	 *             if the loader script is run, but returns a non-zero return
	 *             code.
	 */
	private String runLookupListScript(String operation, String inds, boolean isDataset) throws ServiceException,
			LookupListUploadFailedException {
		if (log.isDebugEnabled()) {
			log.info(getMethodName() + ": operation=" + operation + " isBinary=" + isDataset);
		}
		String commandLog = "";
		String loaderScript = getLookupListLoaderScript();
		if (!StringUtil.isEmptyIgnoreSpace(loaderScript)) {
			String remoteDir = getLookupListLocationLoader();
			String localDir = getLookupListLocationWeb();
			remoteDir = remoteDir.substring(0, remoteDir.length() - 1); // remove
																		// trailing
																		// /
																		// or
																		// \
			localDir = localDir.substring(0, localDir.length() - 1); // remove
																		// trailing
																		// /
																		// or \
			StringBuffer command = new StringBuffer(loaderScript);
			command.append(" -o ").append(operation);
			command.append(" -l ").append(localDir);
			command.append(" -r ").append(remoteDir);
			command.append(" -f \"").append(inds).append('"'); // quoted: the command is split into arguments at spaces outside quotes
			if (isDataset) {
				command.append(" -b");
			}
			try {
				if (log.isDebugEnabled()) {
					log.info(getMethodName() + ": " + operation + " " + inds + ": " + command);
				}
				commandLog = runOperatingSystemCommand(command.toString(), 0);
			} catch (OperatingSystemCommandFailedException osx) {
				LookupListUploadFailedException upx = new LookupListUploadFailedException(osx.getMessage());
				upx.setReturnCode(osx.getReturnCode());
				upx.setLogMessages(osx.getLogMessages());
				upx.setInds(inds);
				throw upx;
			}
			if (log.isDebugEnabled()) {
				log.info(getMethodName() + ": " + operation + " " + inds + ": " + command + "\r\n" + commandLog);
			}
		}
		return commandLog;
	}

	/**
	 * get the configured script for copying the lookup list file(s) from the
	 * WebApp server to the OSE server, read from the property
	 * 'webapp_lookup_list_loader_script_' for the OSE engine. If the configured
	 * value starts with the string '&internal' then the internal script that
	 * is part of the software is copied to the web lookup list location and
	 * used, followed by the rest of the configured value. If there is no
	 * configuration setting, then no loader script will be used.
	 * 
	 * @return the configured script for copying files from the WebApp to the
	 *         OSE, or the unchanged setting if none is configured.
	 * @throws ServiceException
	 */
	private String getLookupListLoaderScript() throws ServiceException {
		String loaderScript = getProperty("webapp_lookup_list_loader_script_" + this.getNormalizedEngine("OSE"));
		if (!StringUtil.isEmptyIgnoreSpace(loaderScript) && loaderScript.startsWith("&internal")) {
			String scriptName = "ftp_lookup_list" + (FILESEP.equals("/") ? ".sh" : ".bat");
			String scriptCopy = this.getLookupListLocationWeb() + scriptName;
			// the text following "&internal"
			String scriptSuffix = loaderScript.substring(9);
			File scriptCopyFile = new File(scriptCopy);
			if (!scriptCopyFile.exists() || !lookupListLoaderScriptLoaded) {
				synchronized (this) {
					String scriptPath = "/com/ralnoro/finserv/creditfraud/rules/service/scripts/" + scriptName;

					BufferedInputStream inStream = null;
					BufferedOutputStream outStream = null;
					try {
						inStream = new BufferedInputStream(this.getClass().getResourceAsStream(scriptPath));
						outStream = new BufferedOutputStream(new FileOutputStream(scriptCopy));
						byte bytes[] = new byte[1024];
						int count;
						while ((count = inStream.read(bytes)) != -1) {
							outStream.write(bytes, 0, count);
						}
					} catch (Exception e) {
						String msg = "Unable to copy internal lookup list loader script " + scriptPath + " to " + scriptCopy + ": "
								+ e.getMessage();
						log.error(msg + "\r\n" + StringUtils.getPartialStackTrace(e, 999));
						throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unableCopyLoadScript.fmt.txt", new String[] {
								scriptPath, scriptCopy, e.getMessage() }), e);
					} finally {
						if (outStream != null) {
							try {
								outStream.close();
							} catch (Throwable th) {
								log.error("Error closing input stream for lookup loader script " + scriptPath + " " + th.getMessage() + "\r\n"
										+ StringUtils.getPartialStackTrace(th, 999));
							}
						}
						if (inStream != null) {
							try {
								inStream.close();
							} catch (Throwable th) {
								log.error("Error closing output stream for lookup loader script " + scriptCopy + " " + th.getMessage() + "\r\n"
										+ StringUtils.getPartialStackTrace(th, 999));
							}
						}
					}
					lookupListLoaderScriptLoaded = true;
					log.info("Internal loader script copied to file " + scriptCopy + scriptSuffix);
				}
			}
			loaderScript = (FILESEP.equals("/") ? "sh " : "") + scriptCopy + scriptSuffix;
		}
		if (log.isDebugEnabled()) {
			log.info("Lookup list loader script is: " + loaderScript);
		}
		return loaderScript;
	}

	/**
	 * update an existing lookup list definition.
	 * 
	 * @param listInfo
	 *            object containing the properties of the lookup list (id,
	 *            description, inds)
	 * @throws ServiceException
	 * @throws LookupListDescTooLongException
	 * @throws OptimisticLockException
	 * @throws DuplicateLookupListInputDatasetException
	 * @throws BadLookupListContentsFileNameException
	 */
	public void updateLookupListDefinition(LookupList listInfo) throws ServiceException, LookupListDescTooLongException, OptimisticLockException,
			BadLookupListContentsFileNameException, DuplicateLookupListInputDatasetException {
		if (log.isDebugEnabled()) {
			log.info("Entering updateLookupListDefinition: " + listInfo);
		}
		Integer lookupListId = listInfo.getId();
		Integer lstupdatNbr = listInfo.getLstupdtNbr();
		String desc = listInfo.getDesc();
		String name = listInfo.getName();
		String inds = listInfo.getInds();
		inds = (inds == null ? "" : inds.trim());
		if (desc == null || desc.length() > 100) {
			throw new LookupListDescTooLongException(Integer.toString(desc.length()));
		}
		if (inds == null || !LookupListImpl.isSupportedContentSource(inds)) {
			throw new BadLookupListContentsFileNameException(inds);
		}
		List<LookupList> listsInfo = this.getLookupLists(null, inds, LookupList.LookupListQueryType.ACTIVE, false, null, null);
		if (listsInfo != null) {
			if (listsInfo.size() > 0) {
				if (!listsInfo.get(0).getName().trim().equals(name.trim())) {
					throw new DuplicateLookupListInputDatasetException(listsInfo.get(0).getName() + "=" + name);
				}
			}
		}
		Map params = new HashMap();
		params.put("id", lookupListId);
		params.put("lstupdtNbr", lstupdatNbr);
		params.put("createUser", _authorizationManager.getUsername());
		params.put("desc", desc);
		params.put("inds", inds);
		params.put("expDate", listInfo.getExpirationDays());
		try {
			_dao.update("updateLookupListDefinition", params);
		} catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(name);
		}
	}

	/**
	 * mark a definition as deleted. Delete the corresponding file information
	 * from any OSE servers.
	 * 
	 * @param lookupList
	 *            The lookup list object of the entry to delete.
	 * @throws ServiceException
	 * @throws LookupListInUseException
	 * @throws OptimisticLockException
	 * @throws LookupListIndsDeployedException
	 * @throws LookupListUploadFailedException
	 */
	public void deleteLookupList(LookupList lookupList) throws ServiceException, LookupListInUseException, OptimisticLockException,
			LookupListIndsDeployedException, LookupListUploadFailedException {
		if (log.isDebugEnabled()) {
			log.info("Entering deleteLookupLists: id=" + lookupList.getId());
		}

		ensureLookupListNotInUse(lookupList);

		Integer tenantNodeId = lookupList.getTenantMultiOrgId();
		Integer buildId = _dao.get("getMostRecentDeploymentForTenantId", tenantNodeId, Integer.class);
		List<Map> rule = null;
		if (buildId != null) {
			Map params = new HashMap();

			params.clear();
			params.put("listId", lookupList.getId());
			params.put("buildId", buildId);
			rule = _dao.getAll("getFirstRuleInBuildUsingLookupList", params, Map.class);
		}

		if (rule != null && !rule.isEmpty()) {
			LookupListIndsDeployedException ex = new LookupListIndsDeployedException();
			ex.setListName(lookupList.getName());
			ex.setBaseRuleId((Integer) rule.get(0).get("BASE_RULE_ID"));
			ex.setRuleVersion((Integer) rule.get(0).get("RULE_VERSION_NBR"));
			ex.setBuildId(buildId);
			if (log.isDebugEnabled()) {
				log.info("Lookup list " + lookupList.getName() + " appears in rule " + ex.getBaseRuleId().toString() + "."
						+ ex.getRuleVersion().toString() + " of build " + ex.getBuildId());
			}
			throw ex;
		}

		try {
			Map params = new HashMap();
			params.put("id", lookupList.getId());
			params.put("lstupdtNbr", lookupList.getLstupdtNbr());
			params.put("createUser", _authorizationManager.getUsername());
			((Integer) params.get("id")).intValue();
			_dao.update("deleteLookupListDefinition", params);
		} catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(lookupList.getName());
		}
		
		if (lookupList.getType() == LookupList.LookupListType.RULEONLY) {
			String fileName = this.getLookupListLocationWeb() + lookupList.getInds();
			File f = new File(fileName);
			if (log.isDebugEnabled()) {
				log.info("File to delete: " + fileName + " " + f);
			}
			boolean success = true;
			if (f.exists()) {
				success = f.delete();
			}
			if (!success) {
				ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.lookupListFileNotDeleted.fmt.txt", new String[] {
						lookupList.getInds(), fileName, (f != null ? (" exists=" + f.exists() + " canWrite=" + f.canWrite() + " File=" + f) : "") });
				log.warn(entry.getValue());
				throw new ServiceException(entry);
			}
			this.runLookupListScript("delete", lookupList.getInds(), (LookupListImpl.isContentSasDataset(lookupList.getInds())));
		} else {
			Map param = new HashMap();
			param.put("id", lookupList.getId());
			try {
				_dao.delete("updateLookupListContent_delete", param);
			} catch (NoRecordsUpdatedException nux) {
				// if the records are already deleted don't worry about it
			}
		}
	}

	/**
	 * This method deletes a file.
	 * 
	 * @param dir
	 *            full path to the directory where the file to delete resides
	 * @param fileName
	 *            the name of the file to delete
	 * @param carryOnRegardless
	 *            <code>true</code> means do not throw an exception but instead
	 *            log the message. <code>false</code> results in an exception
	 *            being thrown.
	 * @throws ServiceException
	 */
	@Override
	public void deleteFile(String dir, String fileName, boolean carryOnRegardless) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering deleteFile: " + "dir=" + dir + " fileName=" + fileName);
		}

		File f = new File(dir + FILESEP + fileName);
		boolean success = (f != null ? f.delete() : false);
		if (!success) {
			ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.fileNotDeleted.fmt.txt", new String[] {
					(dir + FILESEP + fileName), (f != null ? (" exists=" + f.exists() + " canWrite=" + f.canWrite() + " File=" + f) : "") });
			log.warn(entry.getValue());
			if (!carryOnRegardless) {
				throw new ServiceException(entry);
			}
		}

		if (log.isDebugEnabled()) {
			log.info("deleteFile: success=" + success);
		}
	}

	/**
	 * Gets the rules associated with the name of the specified lookup list
	 * 
	 * @param listInfo
	 *            the lookup list whose name is used by the rules to retrieve
	 * @return rules information
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 */
	public List getLookupListRules(LookupList listInfo) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListRules: listInfo=" + listInfo);
		}
		Map params = new HashMap();

		String name = listInfo.getName();
		List<Map<String, Object>> rules;
		if (StringUtil.isEmptyIgnoreSpace(name)) {
			rules = new ArrayList<Map<String, Object>>();
		} else {
			name = name.trim().toUpperCase();
			params.put("listName", name);
			rules = _dao.getAll("getLookupListRules", params, ITypeLiteral.MAP_SO.refClass());
		}

		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListRules: rules=" + StringUtils.toString(rules));
		}
		return rules;
	}

	/**
	 * Gets the strategies associated with a lookup list
	 * 
	 * @param listInfo
	 *            object describing the lookup list to query
	 * @return strategy information
	 * @throws com.ralnoro.finserv.common.service.ServiceException
	 */
	public List getLookupListStrategies(LookupList listInfo) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListRules: listInfo=" + listInfo);
		}
		List<Strategy> strategies = _dao.getAll("getLookupListStrategies", listInfo.getId(), Strategy.class);
		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListStrategies: rules=" + StringUtils.toString(strategies));
		}
		return strategies;
	}

	/**
	 * Get column meta data for the columns of a lookup list input file
	 * 
	 * @param inds
	 *            name of the lookup list input dataset
	 * @return a list containing one LookupListColumn for each column
	 * @throws ServiceException
	 * @throws LookupListFieldListTooLongException
	 * @throws BadLookupListContentsFileNameException
	 */
	public List<LookupListColumn> getLookupListColumnsFromFile(String inds) throws ServiceException, BadLookupListContentsFileNameException,
			LookupListFieldListTooLongException, LookupListUploadFailedException {
		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListColumns: listInfo=" + inds);
		}

		removeExtension(inds);
		inds = (inds == null ? "" : inds.trim());
		List<LookupListColumn> columns = new ArrayList<LookupListColumn>();

		if (LookupListImpl.isContentCsv(inds)) {
			BufferedReader reader = null;
			String fileName = this.getLookupListLocationWeb() + inds;
			try {
				reader = new BufferedReader(new FileReader(fileName));
				String line;
				if ((line = reader.readLine()) != null) {
					LinkedHashSet<String> csvColumns = new LinkedHashSet<String>(Arrays.asList(line.toLowerCase().split(",")));
					for (String columnName : csvColumns) {
						LookupListColumn c = new LookupListColumn();
						c.setName(columnName.trim());
						c.setDataType(LookupListColumn.LookupListColumnDataType.CHARACTER);
						columns.add(c);
					}
				}
			} catch (Throwable th) {
				ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.accessCsvFileFailed.fmt.txt", new String[] { fileName,
						th.getMessage() });
				log.error(entry.getValue() + StringUtils.getPartialStackTrace(th, 999));
				throw new ServiceException(entry, th);
			} finally {
				try {
					reader.close();
				} catch (Throwable th) {
					// unable to close file reader; not much we can do...
				}
			}
		} else if (LookupListImpl.isContentSasDataset(inds)) {
			Arrays.asList(new String[] { "NAME" });
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
			try {
				sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
			} catch (ServiceException e) {
				LookupListUploadFailedException e2 = new LookupListUploadFailedException();
				e2.setInds(inds);
				e2.setLogMessages(e.getLocalizedMessage());
				throw e2;
			}

			String readTableSql = "select NAME,TYPE,LENGTH from DICTIONARY.COLUMNS where libname='WORK' and memname='"
					+ removeExtension(inds).toUpperCase() + "'";

			Connection sqlConnection = sasServer.getSqlConnection(new Properties());
			PreparedStatement pStatement = null;
			try {
				pStatement = sqlConnection.prepareStatement(readTableSql);
				ResultSet result = pStatement.executeQuery();
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> columnNames = this.readResults(result);
				for (Map<String, Object> row : columnNames) {
					LookupListColumn c = new LookupListColumn();
					c.setName(((String) row.get("NAME")).trim().replaceAll("\\s", ".").toLowerCase());
					if (((String) row.get("TYPE")).trim().equalsIgnoreCase("char")) {
						c.setDataType(LookupListColumn.LookupListColumnDataType.CHARACTER);
						c.setByteSize(((Double) row.get("LENGTH")).intValue());
					} else {
						c.setDataType(LookupListColumn.LookupListColumnDataType.NUMERIC);
					}
					columns.add(c);
				}
			} catch (Throwable tbl) {
				String msg = "Exception loading table WORK.DICTIONARY from SAS IOM server using: "
						+ readTableSql + " " + tbl.getMessage();
				log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl, 999));
				throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", new String[] {
						"DICTIONARY", readTableSql.toString(), tbl.getMessage() }), tbl);
			}

			finally {
				try {
					if (pStatement != null) pStatement.close();
					sqlConnection.close();
					sasServer.close();
				} catch (Throwable tbl) {
					log.error("Unable to close SQL connection to SAS via IOM server");
					tbl.printStackTrace();
				}
			}
		} else {
			throw new BadLookupListContentsFileNameException(inds);
		}
		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListColumns: columns=" + StringUtils.toString(columns));
		}
		return columns;
	}
	private static final Pattern SAS_DATASET_NAME_PATTERN = Pattern.compile("^[a-zA-Z_]\\w{0,31}$");
	

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getLookupListFormatStmt(java.lang.String, boolean)
	 */
	public String getLookupListFormatStmt(String inds, boolean deleteFormat) throws ServiceException {
		if (log.isDebugEnabled()) {log.info("Entering getLookupListFormatStmt: list inds=" + removeExtension(inds));}
		String formatStmt=null;
		
		if (inds==null) { return formatStmt; }
		if (!LookupListImpl.isContentSasDataset(inds)) { return formatStmt; }

		inds=inds.trim();
		String readTableSql="select NAME, LABEL" +
		                    " from DICTIONARY.COLUMNS" +
		                    " where libname='WORK' and memname='" + removeExtension(inds).toUpperCase().replace("'", "''") + "'";
		RuleTestRaptorImpl sasServer=new RuleTestRaptorImpl(_authorizationManager.getUsername()); 
		sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
		Properties prop = new Properties();
		Connection sqlConnection = sasServer.getSqlConnection(prop);
		PreparedStatement pStatement = null;

		List sasColumnFormats = new ArrayList();
		try {
			pStatement = sqlConnection.prepareStatement(readTableSql);
			ResultSet result = pStatement.executeQuery();
			sasColumnFormats = readResults(result); 
			boolean foundFormat=false;
			for (Iterator it=sasColumnFormats.iterator(); it.hasNext();) {
				Map<String,Object>row=(Map<String,Object>)it.next();
				String columnName=(String)row.get("NAME");
				String label=(String)row.get("LABEL");
				if (label != null && label.toUpperCase().startsWith("$DATAMASK")) {
					if (!foundFormat) {
						formatStmt ="format ";
						foundFormat=true;
					}
					if (deleteFormat) {
						formatStmt +=columnName + " ";
					} else {
						formatStmt +=columnName + " " + label.toUpperCase() + " ";
					}
				}
			}			
		} catch (Throwable tbl) { 
			String msg= "Exception loading table DICTIONARY.COLUMNS from SAS IOM server using: " + readTableSql + " " + tbl.getMessage();
			log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl,999));			
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", 
			   			new String[] { "DICTIONARY", readTableSql.toString(), tbl.getMessage()}), tbl);
		} finally {    
		   	try {
		   		if (pStatement != null) {
		   			pStatement.close();
		   		}
		  		sqlConnection.close(); 
		  		sasServer.close();
		  	} catch (Throwable tbl) {
		  		log.error("Unable to close SQL connection to SAS via IOM server");
		  		tbl.printStackTrace();
		  	}
		}
		if (log.isDebugEnabled()) {log.info("Exiting getLookupListColumns: Format statement=" + formatStmt);}
		return formatStmt;
	}
	
	public synchronized String getLookupListLocationSas() throws ServiceException {
		return getLookupListLocationSas(false);
	}

    public synchronized String getLookupListLocationSas(boolean excludeMultiOrg) throws ServiceException {
    	String engine = getNormalizedEngine("OSE");
    	String lookupListLocation = lookupListLocationCache.get("sas_"+excludeMultiOrg + getSystemOfRecordID() + engine);
    	if (lookupListLocation==null) {
        	lookupListLocation = getProperty("estest_lookup_list_location");
    	
	    	//Add default separator '/' to dir, if needed
	    	String lastChar = lookupListLocation.substring(lookupListLocation.length()-1);
	    	if ("/\\".indexOf(lastChar)<0) {
	    		lookupListLocation += "/";
	    	}
	    	lookupListLocation += engine.toUpperCase() + "/";
	    	
	    	if (!excludeMultiOrg) {
	    		lookupListLocation += getSystemOfRecordID() + "/";
	    	}
	    	
	    	// Save the value to the cache    	
	    	lookupListLocationCache.put("sas_"+excludeMultiOrg + getSystemOfRecordID() + engine, lookupListLocation);
    	}
    	return lookupListLocation;
    }
    
    public synchronized String getLookupListLocationWeb() throws ServiceException {
    	String engine = getNormalizedEngine("OSE");
    	String morg=getSystemOfRecordID();
    	String lookupListLocation = lookupListLocationCache.get("web_"+morg + engine);
    	if (lookupListLocation==null) {
	    	lookupListLocation = getProperty("webapp_lookup_list_location");
	    	if (lookupListLocation==null || lookupListLocation.length()<=2) {
	    		throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS, "property_not_found", "webapp_lookup_list_location"));
	    	}
	    	
	    	//Add default separator to dir, if needed
	    	String lastChar = lookupListLocation.substring(lookupListLocation.length()-1);
	    	if ("/\\".indexOf(lastChar)<0) {
	    		lookupListLocation += FILESEP;
	    	}
	    	lookupListLocation += engine.toUpperCase() + FILESEP + morg + FILESEP;
	    	//Make sure the correct separator (slash or backslash) is used
	    	if (FILESEP.equals("\\")) {
	    		lookupListLocation = lookupListLocation.replaceAll("/", "\\\\");
	    	} else {
	    		lookupListLocation = lookupListLocation.replaceAll("\\\\", "/");
	    	}
	    	
	    	// Save the value to the cache
	    	lookupListLocationCache.put("web_"+morg + engine, lookupListLocation);
    	}
    	return lookupListLocation;
	}

    public synchronized String getLookupListLocationLoader() throws ServiceException {
    	String engine = getNormalizedEngine("OSE");
    	String morg=getSystemOfRecordID();
    	String lookupListLocation = lookupListLocationCache.get("loader_"+morg + engine);
    	if (lookupListLocation==null) {
	    	lookupListLocation = getProperty("loader_lookup_list_location_" + getNormalizedEngine(engine)) + "/" + morg;
	    
	    	//Add default separator '/' to dir, if needed
	    	String lastChar = lookupListLocation.substring(lookupListLocation.length()-1);
	    	if ("/\\".indexOf(lastChar)<0) {
	    		lookupListLocation += "/";
	    	}
	    	
	    	// Save the value to the cache
	    	lookupListLocationCache.put("loader_"+morg + engine, lookupListLocation);
    	}
    	return lookupListLocation;    	
    }
	
	// Maps the engine name "ags" to "age"; any other engine is lowercased
    private String getNormalizedEngine(String engine)
	{
		if(engine.equalsIgnoreCase("ags"))
		{
			return "age";
		}
		return engine.toLowerCase();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#createLookupListDefinition(com.ralnoro.finserv.creditfraud.rules.domain.LookupList)
	 */
	/**
	 * create a lookup list in the database
	 */
	public void createLookupListDefinition(LookupList listInfo) throws ServiceException,
		DuplicateLookupListNameException, 
		DuplicateLookupListInputDatasetException, 
		BadLookupListContentsFieldNameException, 
		BadLookupListContentsFileNameException, 
		BadLookupListNameException, 
		LookupListFieldListTooLongException,
		LookupListDescTooLongException,
		OptimisticLockException, 
		LookupListDefinitionException {

		if (log.isDebugEnabled()) {log.info("Entering createLookupListDefinition: listInfo=" + listInfo);}

		MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		List listsInfo;
		
		listInfo.setCreateUser(getUser());
		listInfo.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());
		
		// Validate user input
		String name = listInfo.getName();
		String attribCols = listInfo.getTypedColumns();
		String desc = listInfo.getDesc();
		String inds = listInfo.getInds();
		inds = (inds==null) ? "" : inds.trim();

		if (listInfo.getColumns().isEmpty()) {
			throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.NO_COLUMNS);
		}
		if (attribCols.length() >= 3999) {
			throw new LookupListFieldListTooLongException(listInfo.getName(), attribCols);
		}
		if(desc.length() > 100) {
			throw new LookupListDescTooLongException(Integer.toString(desc.length()));
		}
		if (!LOOKUP_LIST_NAME_PATTERN.matcher(name).matches()) {
			throw new BadLookupListNameException(name); 
		}
		int keyCount=0;		
		Set<String> dataCols = new HashSet<String>();
		for (LookupListColumn col: listInfo.getColumns()) {
			int maxLen=28;
			if (col.isData()) { 
				dataCols.add(col.getName());
			} else { 
				keyCount++; 
				maxLen=32; 
			}
			if (col.getName().length()>maxLen) {
				throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.MAX_LEN_EXCEEDED, listInfo.getInds(), col.getName(), maxLen, col.isKey());
			}
		}
		if (keyCount > 20) {
			throw new LookupListDefinitionException(new ResourceEntry("rules.lookupLists.too.many.keys.fmt.txt", new String[]{"" + keyCount, "20"}));
		}
		if (listInfo.getType()==LookupList.LookupListType.RULEONLY){
			//Verify timestamp to prevent lost updates
			if (getLookupListContentsLastModifiedTimestamp(listInfo)==null) {
				throw new OptimisticLockException();
			}
			//Verify the lookup list INDS is a supported data source
			if (!LookupListImpl.isSupportedContentSource(inds)) {
				throw new BadLookupListContentsFileNameException(inds);
			}
		}

		//Check if name or input dataset is already defined
		listsInfo = getLookupLists(name, null, LookupList.LookupListQueryType.ALL, false, null, null);  
		if (listsInfo!=null && listsInfo.size() > 0) {
			throw new DuplicateLookupListNameException(name); 
		}
		if (listInfo.getStorageType()==LookupList.LookupListStorageType.FILESYSTEM) {
			listsInfo = getLookupLists(null, inds, LookupList.LookupListQueryType.ALL, false, null, null);  
			if (listsInfo!=null && listsInfo.size() > 0) {
				throw new DuplicateLookupListInputDatasetException(((LookupList)listsInfo.get(0)).getName()); 
			}
			//Data column names must be unique
			List<LookupList> allLookupLists = getLookupLists(null, null, LookupList.LookupListQueryType.ALL, false, null, null);

			for (LookupList listDef: allLookupLists) {
				String existingListName = listDef.getName();
				//Validate that all data columns names are unique
				for(LookupListColumn c: listDef.getColumns()) {
					if (c.isData() && dataCols.contains(c.getName()) && !name.equals(existingListName)) {
						throw new LookupListDefinitionException(new ResourceEntry("rules.lookupLists.duplicate.data.column.name.fmt.txt", 
								new String[]{ c.getName(), existingListName }));
					}
				}
			}
		}		

		listInfo.setLstupdtNbr(new Integer(1));
		_dao.create("addLookupList", listInfo);
		
		//If ANALYST list then add its key fields
		if (listInfo.getType() == LookupList.LookupListType.ANALYST) {
			int ii=0;
			for(LookupListColumn column : listInfo.getColumns()) {
				if (column.getUsage()==LookupListColumn.LookupListColumnUsage.KEY) {
					Map fieldInfo = new HashMap();
					fieldInfo.put("hotlist_id", listInfo.getId());
					fieldInfo.put("field_id", column.getFieldId());
					fieldInfo.put("analyst_display_ind", new Boolean(ii==0));
					fieldInfo.put("createUser", _authorizationManager.getUsername());
					fieldInfo.put("sort_order", ii++);
					_dao.create("addLookupListFields", fieldInfo);
				}
			}
		}
	}	
	
	
	
	/**
	 * Get the SAS code that builds a view of a lookup list stored in the system of record
	 * @param listInfo lookup list definition
	 * @return SAS code
	 */
	protected String getLookupList_SOR_StorageSqlSetupCode(LookupList listInfo) {
		SasBuffer sb = new SasBuffer();
		sb.appendSasStmt("libname SOR (WDB2)");
		sb.appendSasStmt("data WORK.SOR_VIEW / view=WORK.SOR_VIEW");
		sb.appendSasStmt("   set SOR.FCM_LOOKUP_LIST_CONTENTS (where=(hotlist_id eq " + listInfo.getId() + "))");
		sb.append("   keep ");
		for(Iterator iterator=listInfo.getColumns().iterator(); iterator.hasNext();){
			LookupListColumn column = (LookupListColumn)iterator.next(); 
				sb.append(column.getName() + " ");
		}
		sb.appendSasStmt(" ");
		int startPos = 1;
		for(Iterator iterator=listInfo.getColumns().iterator(); iterator.hasNext();){
			LookupListColumn column = (LookupListColumn)iterator.next(); 
			sb.appendSasStmt("temp = substr( STRING_LIST_DATA, " + startPos + ", " + column.getByteSize() + ")");
			if (column.getDataType()==LookupListColumn.LookupListColumnDataType.NUMERIC) {
				sb.appendSasStmt("Length " + column.getName() + " 8.") ;
			} else {
				sb.appendSasStmt("Length " + column.getName() + " $" + column.getByteSize());
			}

			if(!StringUtils.isEmpty(column.getSasInformat())) {
				sb.appendSasStmt("   " + column.getName() + " = input( substr( STRING_LIST_DATA, " + startPos + ", " + column.getByteSize() + "), " + column.getSasInformat() + column.getByteSize() + ".)");
			} else if(column.isNumeric()) {
				sb.appendSasStmt("   " + column.getName() + " = input(substr( STRING_LIST_DATA, " + startPos + ", 8), IEEE8.0)");
			} else {
				sb.appendSasStmt("   " + column.getName() + " = substr( STRING_LIST_DATA, " + startPos + ", " + column.getByteSize() + ")");
			}
			startPos = startPos + column.getByteSize();
		}

		//Finally we apply all format statements (after all of the variables are created)
		for(LookupListColumn column: listInfo.getColumns()) {
			if(column.getSasDisplayFormat() != null) {
				sb.appendSasStmt("Format " + column.getName() + " " + column.getSasDisplayFormat() + column.getByteSize() + ".");
			}
		}
		sb.appendSasStmt("run");
		return sb.toString();
	}
	

	
	/**
	 * Get the SAS code that builds a view of a lookup list stored in a CSV file
	 * @param listInfo lookup list definition
	 * @return SAS code
	 * @throws ServiceException 
	 */
	protected String getLookupList_CSV_StorageSqlSetupCode(LookupList listInfo) throws ServiceException, BadLookupListContentsFieldNameException {
		String name = listInfo.getName();
		String inds = listInfo.getInds();
		List<LookupListColumn> colList = listInfo.getColumns();
		
		if (colList.isEmpty()) {
			throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.NO_COLUMNS);
		}		

		List<String> columns = new ArrayList<String>();
		for (int ii=0; ii<colList.size(); ii++) {
			LookupListColumn c=colList.get(ii);
			String colName = c.getName();
			columns.add(colName);
			int maxLen=28;
			if (c.isKey()) { maxLen=32; }
			if (colName.length()>maxLen) {
				throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.MAX_LEN_EXCEEDED, listInfo.getInds(), colName, maxLen, c.isKey());
			}
			if ( (!LOOKUP_LIST_FIELD_NAME_PATTERN.matcher(colName).matches()) || colName.indexOf("\"")>0) {
				throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.BAD_CHARS_IN_NAME, listInfo.getInds(), colName, c.isKey());
			}
		}	

		SasBuffer sb = new SasBuffer(); 
		sb.appendSasStmt("libname  LOOKLIB  \"" + getLookupListLocationSas() + "\" access=readonly"); 
		sb.appendSasStmt("options mprint");
		sb.appendLineEnd("%UTL_Build_CSV_View(");
		sb.appendLineEnd("  dir=%quote(" + getLookupListLocationSas() + "),");
		sb.appendLineEnd("  inds=%quote(" + inds + "),");
		sb.appendLineEnd("  name=%quote(" +name + "),");
		sb.appendLineEnd("  out=WORK.CSV_VIEW / view=WORK.CSV_VIEW,");
		sb.appendSasStmt("  cols=%quote(" + StringUtils.toString(columns) + "))");

		return sb.toString();
	}
		

	/**
	 * Get the SAS code that copies a lookup list SAS data set into the WORK library
	 * @param inds lookup list data set name
	 * @return SAS code
	 * @throws ServiceException 
	 */
	protected String getLookupList_DataSet_StorageSqlSetupCode(String inds) throws ServiceException {
		SasBuffer sb = new SasBuffer();
		String sasds = removeExtension(inds);
		if (sasds == null || !SAS_DATASET_NAME_PATTERN.matcher(sasds.trim()).matches()) {
			throw new ServiceException("Invalid lookup list data set name: " + inds);
		}
		sasds = sasds.trim();
		sb.appendSasStmt("libname  LOOKLIB  \"" + getLookupListLocationSas() + "\" access=readonly"); 
		sb.appendSasStmt("data WORK." + sasds);
		sb.appendSasStmt("   set LOOKLIB." + sasds  + "(read=\"%superq(saslkupw)\")");
		sb.appendSasStmt("run");
		return sb.toString();
	}
	

	
	
	/**
	 * Get the SAS code used to access a lookup list, depending on where its contents are stored
	 * @param listInfo lookup list definition
	 * @return SAS code used to access a lookup list
	 * @throws ServiceException 
	 */
	protected String getLookupListSqlSetupCode(LookupList listInfo) throws  BadLookupListContentsFieldNameException, ServiceException {
		String lookupListInitialization;

		if (LookupListImpl.isContentSor(listInfo.getInds())) {
			lookupListInitialization =  getLookupList_SOR_StorageSqlSetupCode(listInfo);
		}
		else if (LookupListImpl.isContentCsv(listInfo.getInds())) {
			lookupListInitialization =  getLookupList_CSV_StorageSqlSetupCode(listInfo);
		} 
		else {
			lookupListInitialization =  getLookupList_DataSet_StorageSqlSetupCode(listInfo.getInds());
		}
		return lookupListInitialization;
	}

	
	
	// Reads all rows into maps keyed by upper-case column name
	ArrayList readResults(ResultSet result) throws SQLException{
		ArrayList contents = new ArrayList();
		ResultSetMetaData rsMeta = result.getMetaData();
		int columnCount = rsMeta.getColumnCount();
		if (log.isDebugEnabled()) { log.info("Column count: " + columnCount); }
		while (result.next()) {
			Map cols=new HashMap();
			for (int i =1; i<=columnCount; i++) {
		         String columnName=rsMeta.getColumnName(i).toUpperCase();
		         int type = rsMeta.getColumnType(i );
		         switch (type) {
				 case Types.TINYINT:
				 case Types.BIGINT: 
		         case Types.DECIMAL:		         
		         case Types.INTEGER:  
		         case Types.SMALLINT:
		         case Types.FLOAT: 
		         case Types.REAL: 
		         case Types.DOUBLE: 
		           double dbl = result.getDouble(i);
	               cols.put(columnName, (result.wasNull() ? null : new Double(dbl)));
	               break;
		         case Types.CHAR:
		         case Types.VARCHAR:
		         case Types.CLOB:
		        	 String str = result.getString(i);
		        	 cols.put(columnName, str == null ? null : str.replaceAll("\\s*$",""));  //remove trailing spaces
		        	 break;
		         default:
		           cols.put(columnName, result.getObject(i));
		       }
			}
			contents.add(cols);
		}
		return contents;
	}
	public List getLookupListContents(LookupList listInfo, int firstRow, int rowCount) throws ServiceException, 
		BadLookupListContentsFieldNameException, BadLookupListContentsFileNameException {

		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListContents: listInfo="+listInfo+" firstRowStr="+firstRow+" rowCount="+rowCount);
		}

		String inds = listInfo.getInds(); inds = (inds == null?"":inds.trim()); // Get Inds
		List<Map<String,String>> contents = new ArrayList<Map<String,String>>();

		if (LookupListImpl.isContentSor(inds)) {

			// Read the fixed-width content rows stored in the database and split them into columns.
			Map params = new HashMap();
			params.put("id", listInfo.getId());
			// start is sent only for a positive firstRow, while end is always firstRow + rowCount;
			// firstRow 10 with rowCount 20 gives end 30.
			if(firstRow > 0) { params.put("start", new Integer(firstRow)); }
			params.put("end", new Integer(firstRow + rowCount));
			List<String> rows = _dao.getAll("getListContent", params, String.class);
			
			for(String string_list_data : rows) {
			
				Integer startPos = 0;
				Map<String, String> row = new HashMap<String, String>();
				for(Iterator i = listInfo.getColumns().iterator(); i.hasNext();) {

					LookupListColumn column = (LookupListColumn) i.next();
					// Each stored row is one fixed-width string. Columns are cut in getColumns()
					// order, each byteSize chars wide; with sizes 4 and 6 the first column is
					// chars 0-3 and the second chars 4-9. Values are trimmed and keyed by
					// upper-case column name.
					String strValue = string_list_data.substring(startPos, startPos + column.getByteSize()).trim();
					row.put(column.getName().toUpperCase(), strValue);
					startPos = startPos + column.getByteSize();
				}
				contents.add(row);	
			}
			return contents;
		}
		if (firstRow < 1) {
			firstRow = 1;
		}
		// SAS firstobs is 1-based and obs is the last observation number, not a count, so firstRow
		// 1 with rowCount 25 gives obs=25. The database branch above does not clamp firstRow.
		Integer lastObs = firstRow + rowCount - 1;
		String name     = listInfo.getName();

		List columns = new ArrayList();
		StringBuffer columnNames = new StringBuffer();
		for(LookupListColumn column : listInfo.getColumns()) {

			if (columnNames.length() > 0) {
				columnNames.append(",");
			}
			columnNames.append(nameLiteral(column.getName()));
			columns.add(column.getName()); // recreate the columns list in the proper order
		}

		String memname = "";
		if (LookupListImpl.isContentCsv(inds)) {
			memname = "CSV_VIEW";
		} else if (LookupListImpl.isContentSasDataset(inds)) {
			memname = removeExtension(inds);
		} else  {
			throw new BadLookupListContentsFileNameException(inds);
		}
		// Names go in as SAS name literals so spaces or quotes in them cannot break the statement.
		// The row bounds are bound as parameters.
		String readTableSql = "select "+columnNames+" from WORK."+nameLiteral(memname)+" (firstobs=? obs=?);";

		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
		// The query reads from WORK in this session, so the setup code runs before the connection
		// is opened.
		sasServer.initServerForLookupListQuery(getLookupListSqlSetupCode(listInfo));

		Properties prop = new Properties();
		prop.setProperty("applyFormats", "true");
		java.sql.Connection sqlConnection = sasServer.getSqlConnection(prop);
		PreparedStatement pStatement = null;
		try {
			pStatement = sqlConnection.prepareStatement(readTableSql);
			pStatement.setInt(1, firstRow);
			pStatement.setInt(2, lastObs);
			// 32767 is the largest SAS character variable length, so long values come back whole.
			pStatement.setMaxFieldSize(32767);
			java.sql.ResultSet result = pStatement.executeQuery();
			contents = readResults(result);
		} catch (SQLException e) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt",
				new String[] {memname, readTableSql, e.getMessage()}), e);
		} finally {
			// Resources close in order: statement, connection, then the SAS session.
			try {
				if (pStatement != null) pStatement.close();
				sqlConnection.close();
				sasServer.close();
			} catch (Throwable tbl) {
				log.error("Unable to close SQL connection to SAS via IOM server");
				tbl.printStackTrace();
			}
		}

		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListContents: contents.size="+contents.size()+" contents="+contents);
		}

		return contents;
	}

	/**
	 * Quotes a SAS column or table name as a name literal, doubling any embedded double quotes.
	 */
	private static String nameLiteral(String name) {
		// my"col becomes "my""col"n.
		return "\"" + name.replace("\"", "\"\"") + "\"n";
	}

	@Override
	public List<String> existsInLookupListContent(Integer lookupListId, List<Map> transactionListMap) throws ServiceException{

		// Several transactions with equal key values share one hash, and all their ids are
		// returned. A transaction without cmx_tran_id still adds its hash but can never appear in
		// the result. An unknown list id gives an empty list.
		List<String> result = new ArrayList(transactionListMap.size());
		HashMap<String, List<String>> hashToTranIds = new HashMap<String, List<String>>(transactionListMap.size());
		LookupList lookupList = getLookupList(lookupListId);

		if(lookupList == null) {
			log.warn("LookupListId: " + lookupListId + " is not a valid lookup list.");
		} else {

			// set up md5; it is reset after every use.
			MessageDigest md5 = null;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new ServiceException();
			}
			
			List<LookupListColumn> columns = lookupList.getColumns();
			HashSet<String> rowHashes = new HashSet<String>(columns.size());
			for(Map transactionMap : transactionListMap) {

				getLookupListEntryMD5Hash(md5, columns, transactionMap);
				// digest() completes the hash for this transaction; resetting lets the same
				// instance start clean for the next one.
				String hash = Base64.encodeBase64String(md5.digest()); md5.reset();
				rowHashes.add(hash);
			
				// record which cmx_tran_ids produced this row hash
				String transId = (String)transactionMap.get("cmx_tran_id");
				if (transId == null) {
					log.warn("Encountered a null cmx_tran_id while calling existsInLookupListContent");
				} else {
					List<String> ids = hashToTranIds.get(hash);
					if (ids == null) {
						ids = new ArrayList<String>();
						hashToTranIds.put(hash, ids);
					};
					ids.add(transId);
				}
			}
	
			// send the hashes and get back those found in the database for this lookup list
			Map params = new HashMap();
			params.put("id", lookupList.getId());
			params.put("rowhashes", rowHashes);
			List<String> foundHashes = _dao.getAll("checkIfEntriesExists", 
					params, String.class);
			
			// map the found row hashes back to their cmx_tran_ids
			for(String hash : foundHashes) {
				List<String> ids = hashToTranIds.get(hash);
				if (ids != null) {
					result.addAll(ids);
				}
			}
		}
		
		return result;
	}

	private void getLookupListEntryMD5Hash(MessageDigest md5, List<LookupListColumn> columns, Map transactionMap)
			throws ServiceException {

		for(LookupListColumn c : columns) {
			
			if(c.isKey()) {

				String ucase = c.getName().toUpperCase();
				String value = (String) transactionMap.get(ucase);
				
				// Only key columns feed the digest, in getColumns() order, each space-padded to
				// its byteSize. So a key of size 5 holding "AB" hashes as "AB   ", a null value
				// hashes as all spaces, and "AB" and "AB " give the same digest. A value longer
				// than byteSize raises ServiceException. Non-key columns, TIMESTAMP included
				// unless it is a key, never change the digest.
				byte[] keyBytes = new byte[c.getByteSize()];
				Arrays.fill(keyBytes, (byte)' ');
				if (value != null) {

					// getBytes() uses the platform default charset and the length check counts
					// bytes, so a multibyte character takes more than one byte of the column's
					// byteSize.
					byte[] valueBytes = value.getBytes();
					if (valueBytes.length > c.getByteSize()) {
						ResourceEntry r = new ResourceEntry("rules.lookupLists.cols.valueToLong.fmt.txt",
								new String[] {c.getName(), new Integer(valueBytes.length).toString(), new Integer(c.getByteSize()).toString()});
						log.info(r.toString());
						throw new ServiceException(r);
					}
					System.arraycopy(valueBytes, 0, keyBytes, 0, valueBytes.length);
				}
				md5.update(keyBytes);
			}
		}
	}
	
	
	/**
	 * The Base64 MD5 digest of the key columns is the row hash that identifies an entry. Adding,
	 * deleting and existence checks all compute it here, so entries stay matched only while every
	 * caller uses the same rule.
	 */
	public String getLookupListEntryDigest(LookupList lookupList, Map entry) throws ServiceException{
		
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new ServiceException();
		}

		getLookupListEntryMD5Hash(md5, lookupList.getColumns(), entry);
		String encodedDigest = Base64.encodeBase64String(md5.digest());

		return encodedDigest;
	}
	

	public void addLookupListContent(LookupList lookupList, Map entry) throws ServiceException, LookupListUpdateContentException {
	
		Set keys = entry.keySet();
		String [] startingKeys = (String [])keys.toArray(new String[0]);
		boolean timestampValueGiven = false;
		for(String key : startingKeys) {
			// The key must be exactly "TIMESTAMP". The timestamp is added to the caller's map
			// before the digest is taken, so it only affects the digest if TIMESTAMP is a key
			// column.
			if(key.compareTo("TIMESTAMP") == 0) 
				timestampValueGiven = true;
		}
		// add an ISO 8601 UTC timestamp when none was given
		if(!timestampValueGiven) { 
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date now = new Date();
			String iso8601 = df.format(now);
			entry.put("TIMESTAMP",iso8601);
		}
		
		String digest = getLookupListEntryDigest(lookupList, entry);
		

		// insert if no entry with this digest exists yet, update otherwise
		Map parms = new HashMap();
		parms.put("id", lookupList.getId());
		parms.put("rowhash", digest); 
		String exitingRowHash =  _dao.get("checkIfEntryExists", parms, String.class);
	
		// Create the map, no matter the operations
		Map row = new HashMap();
		row.put("id", lookupList.getId());
		row.put("lastUpdateUser", getUser());
		
		// list_data uses the same fixed-width layout that getLookupListContents slices. Its length
		// is the sum of byteSizes (4 + 6 = 10), each value starts at its column's offset, and
		// unused chars stay spaces.
		int nChars = 0;
		for(LookupListColumn c : lookupList.getColumns()) {
			nChars += c.getByteSize();
		}
		char[] list_data = new char[nChars];
		Arrays.fill(list_data, ' ');
		
		int destPos = 0;
		for(LookupListColumn c : lookupList.getColumns()) {
			
			String ucase = c.getName().toUpperCase();
			String value = (String) entry.get(ucase);
			if (value != null) {
				char[] valueChars = value.toCharArray();
				System.arraycopy(valueChars, 0, list_data, destPos, valueChars.length);
			}
			destPos += c.getByteSize();
		}
		
		row.put("listData", new String(list_data));
		row.put("rowHash", digest);
		
		if (exitingRowHash == null) {
			_dao.create("updateLookupListContent_insert", row);
		} else {
			_dao.update("updateLookupListContent", row);
		}
		
		// mark the list content as changed
		_dao.update("contentChanged", row);
		
		// Do the OSE Server Update
		OseService _oseService = (OseService)AppRegistryFactory.getAppRegistry().getBean("oseService");
		// Servers are notified only after the database change. Every server is tried even if one
		// fails, and only the last failure is rethrown; the database change stays in place. A null
		// server collection skips notification.
		Collection<OseServer> oseServers = _oseService.getServers();
		if (oseServers != null)
		{
			ServiceException exceptionEncountered = null;
			for(OseServer oseSelectedServer: oseServers)
			{
				try {
					_oseService.notifyLookupListUpdateEntry(oseSelectedServer, lookupList, entry, false);
				} catch (ServiceException e) { exceptionEncountered = e; }
			}
			if(exceptionEncountered != null)
			{
				exceptionEncountered.printStackTrace();
				throw new LookupListUpdateContentException(exceptionEncountered);
			}
		}
	}
	/***
	 * Adds or updates lookup list content rows read from a csv file.
	 */
	private void addLookupListContentFromCsv(LookupList lookupList, String inds) throws ServiceException {

		CsvReader reader = new CsvReader(getLookupListLocationWeb() + inds);
		// Field names are upper-cased so that entry.get(ucase) below finds them.
		for(int ii=0; ii < reader.fieldNames.length; ii++) {
			reader.fieldNames[ii] = reader.fieldNames[ii].toUpperCase();
		}
		
		Map param = new HashMap();
		param.put("id", lookupList.getId());
		// For a csv load the list is marked changed once, before any row is read, and no server is
		// notified.
		_dao.update("contentChanged", param);

		Map<String, String> entry;
		while((entry = reader.readRow()) != null) {

			// create the timestamp
			Set keys = entry.keySet();
			String [] startingKeys = (String [])keys.toArray(new String[0]);
			boolean timestampValueGiven = false;
			for(String key : startingKeys) {
				if(key.compareTo("TIMESTAMP") == 0) 
					timestampValueGiven = true;
			}
			// add an ISO 8601 UTC timestamp when none was given
			if(!timestampValueGiven) { 
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date now = new Date();
				String iso8601 = df.format(now);
				entry.put("TIMESTAMP",iso8601);
			}
			String digest = getLookupListEntryDigest(lookupList, entry);
			

			// insert if no entry with this digest exists yet, update otherwise
			Map parms = new HashMap();
			parms.put("id", lookupList.getId());
			parms.put("rowhash", digest); 
			String exitingRowHash =  _dao.get("checkIfEntryExists", parms, String.class);
		
			// Create the map, no matter the operations
			Map row = new HashMap();
			row.put("id", lookupList.getId());
			row.put("lastUpdateUser", getUser());
			
			int nChars = 0;
			for(LookupListColumn c : lookupList.getColumns()) {
				nChars += c.getByteSize();
			}
			char[] list_data = new char[nChars];
			Arrays.fill(list_data, ' ');
			
			int destPos = 0;
			for(LookupListColumn c : lookupList.getColumns()) {
				
				String ucase = c.getName().toUpperCase();
				String value = entry.get(ucase);
				if (value != null) {
					char[] valueChars = value.toCharArray();
					System.arraycopy(valueChars, 0, list_data, destPos, valueChars.length);
				}
				destPos += c.getByteSize();
			}
			
			row.put("listData", new String(list_data));
			row.put("rowHash", digest);
			
			if (exitingRowHash == null) {
				_dao.create("updateLookupListContent_insert", row);
			} else {
				_dao.update("updateLookupListContent", row);
			}
		}
	}
	
	@Override
	public boolean addLookupListContentFromTrx(Integer lookupListId, String trxTableName, String transactionId) throws ServiceException, LookupListUpdateContentException {
		LookupList lookupList = getLookupList(lookupListId);
		return addLookupListContentFromTrx(lookupList, trxTableName, transactionId);
	}

	public boolean addLookupListContentFromTrx(LookupList lookupList, String trxTableName, String transactionId) throws ServiceException, LookupListUpdateContentException {
		
		List<String> keyColumns = new ArrayList<String>();

		for(LookupListColumn c : lookupList.getColumns()) {
			if(c.isKey())
				keyColumns.add(c.getName());
		}
		

		Map<String,Object> params = new HashMap<String,Object>();
		params.put("tableName", trxTableName);
		params.put("transactionId", transactionId);
		params.put("columns", keyColumns);

		// Read the data values for the associated lookup list
		Map<String, Object> dataValues =  (Map<String,Object>) _transactionRepositoryDAO.get("getTrxForLookupList", params, Map.class);
		if (dataValues != null) {
			// Trim up the values
			Set<String> keys = dataValues.keySet();
			for(String key: keys) {

				Object value = dataValues.get(key);
				if(value instanceof String) {
					// Replacing the value of an existing key does not change the key set, so the
					// loop is not disturbed.
					String s = ((String)value).trim();
					dataValues.put(key, s);
				}
			}

			// Actually add the content
			addLookupListContent(lookupList, dataValues);
			return true;
		}
		return false;
	}

	public void deleteLookupListContent(LookupList lookupList, Map keyValues) throws ServiceException, LookupListUpdateContentException{

		String digest = getLookupListEntryDigest(lookupList, keyValues);

		// Create the map, no matter the operations
		Map parms = new HashMap();
		parms.put("id", lookupList.getId());
		parms.put("rowhash", digest);

		// delete if exists.
		try {
			// A missing row is not an error here. The list is still marked changed and the servers
			// are still notified.
			_dao.delete("updateLookupListContent_delete", parms);
		}
		catch(NoRecordsUpdatedException e) {}

		// mark the list content as changed
		_dao.update("contentChanged", parms);
		
		// the servers get the entry with a timestamp
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		String iso8601 = df.format(now);
		// Unlike an add, TIMESTAMP is always overwritten here. The caller's map is changed in
		// place.
		keyValues.put("TIMESTAMP",iso8601);

		OseService _oseService = (OseService)AppRegistryFactory.getAppRegistry().getBean("oseService");
		Collection<OseServer> oseServers = _oseService.getServers();
		if (oseServers != null)
		{
			ServiceException exceptionEncountered = null;
			for(OseServer oseSelectedServer: oseServers)
			{
				try {
					_oseService.notifyLookupListUpdateEntry(oseSelectedServer, lookupList, keyValues, true);
				} catch (ServiceException e) 
				{
					// an entry the server does not have is not an error
					Throwable t = e.getCause();
					// Only a LookupListException carrying LOOKUPLIST_ENTRY_NOT_FOUND is ignored;
					// any other cause makes the delete fail after all servers are tried.
					if ((t != null) && (t instanceof LookupListException))
					{
						LookupListException.LookupListErrorCode code = ((LookupListException)t).getErrorCode();
						if ( (code != LookupListException.LookupListErrorCode.LOOKUPLIST_ENTRY_NOT_FOUND) )
							exceptionEncountered = e;
					}
					else 
						exceptionEncountered = e;
				}
			}
			
			if(exceptionEncountered != null)
			{
				exceptionEncountered.printStackTrace();
				throw new LookupListUpdateContentException(exceptionEncountered);
			}
		}
	}

	@Override
	public boolean deleteLookupListContentFromTrx(Integer lookupListId, String trxTableName, String transactionId) throws ServiceException, LookupListUpdateContentException {

		LookupList lookupList = getLookupList(lookupListId);
		return deleteLookupListContentFromTrx(lookupList, trxTableName, transactionId);
	}

	public boolean deleteLookupListContentFromTrx(LookupList lookupList, String trxTableName, String transactionId) throws ServiceException, LookupListUpdateContentException {
		
		List keyColumns = new ArrayList();

		for(LookupListColumn c : lookupList.getColumns()) {
			if(c.isKey())
				keyColumns.add(c.getName());
		}
		

		Map<String,Object> params = new HashMap<String,Object>();
		params.put("tableName", trxTableName);
		params.put("transactionId", transactionId);
		params.put("columns", keyColumns);

		// Read the data values for the associated lookup list
		Map<String, Object> keyValues =  (Map<String,Object>) _transactionRepositoryDAO.get("getTrxForLookupList", params, Map.class);

		// Actually [possibly] delete the content
		if (keyValues != null) {
			// Trim up the values
			Set<String> keys = keyValues.keySet();
			for(String key: keys) {

				Object value = keyValues.get(key);
				if(value instanceof String) {
					String s = ((String)value).trim();
					keyValues.put(key, s);
				}
			}

			deleteLookupListContent(lookupList, keyValues);
			return true;
		}

		return false;
	}

	public int getLookupListContentsTotalRowCount(LookupList listInfo) throws ServiceException, BadLookupListContentsFileNameException {

		if (log.isDebugEnabled()) {
			log.info("Entering getLookupListContentsRowCount: listInfo="+listInfo);
		}

		String name              = listInfo.getName();
		String inds = listInfo.getInds(); inds = (inds == null?"":inds.trim()); // Get Inds
		int    rowCount          = 0;

		if (LookupListImpl.isContentSor(inds)) {

			Map parms = new HashMap();
			// The SOR content id is the text of inds before its last dot.
			int end = inds.lastIndexOf('.');
			String id = inds.substring(0,end);
			parms.put("id", id);
			rowCount = _dao.get("lookupListContentCount", parms, Integer.class).intValue();
			
		} else if (LookupListImpl.isContentCsv(inds)) {
			BufferedReader reader = null;
			String fileName = getLookupListLocationWeb() + inds;
			try {
				reader = new BufferedReader(new FileReader(fileName));
				while (reader.readLine() != null) {
					rowCount++;
				}
			} catch (Throwable th) {

				String msg = "Exception attempting to count rows in csv file "+fileName+": "+th;
				log.error(msg+ StringUtils.getPartialStackTrace(th, 999));
				throw new ServiceException(new ResourceEntry(
					"rules.ruleAction.ruleService.countRowsInCsvFileFailed.fmt.txt", new String[] {fileName, th.getMessage()}), th);
			} finally {
				try { reader.close(); } catch (Throwable th) { }
			}
			// Every physical line is counted, the header included, then one is removed: a header
			// plus 3 data lines gives 3.
			rowCount--; // Subtract out the header row.
		} else {
			if (!LookupListImpl.isContentSasDataset(inds)) {
				throw new BadLookupListContentsFileNameException(inds);
			}
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
			try {
				// Any failure to set up the session is reported as a bad file name.
				sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
			} catch (ServiceException se) {
			   throw new BadLookupListContentsFileNameException(inds);
			}

			String readTableSql = "select count(*) as row_count from WORk."+nameLiteral(removeExtension(inds));

			java.sql.Connection sqlConnection = sasServer.getSqlConnection(new Properties());
			PreparedStatement pStatement = null;
			java.sql.ResultSet result = null;
			try {
				pStatement = sqlConnection.prepareStatement(readTableSql);
				result = pStatement.executeQuery();
				if (result != null) {
					result.getMetaData();
					result.next();
					rowCount = result.getInt(1);
				}
			} catch (SQLException sqe) {
				// A query failure is only logged, and the count stays 0.
				log.warn("Unable to read estimation table using: "+readTableSql+"\n"+StringUtils.getPartialStackTrace(sqe, 12));
			} finally {
				try {
					if (pStatement != null) pStatement.close();
					sqlConnection.close();
					sasServer.close();
				} catch (Throwable tbl) {
					log.error("Unable to close SQL connection to SAS via IOM server");
					tbl.printStackTrace();
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.info("Exiting getLookupListContentsRowCount: rowCount="+rowCount);
		}

		return rowCount;
	}

    /**
     * {@inheritDoc}
     */
    public List getLookupListContentsFileList() throws ServiceException
    {
        if (log.isDebugEnabled())
        {
            this.log.info("Entering getLookupListContentsFileList:");
        }

        // Get a list of files that have been registered and should therefore be excluded
        // from the list.
        List<String> excludeInuseList = _dao.getAll("getLookupListContentFiles", null, String.class);
        FilenameFilter filter = new LookupListFilenameFilter(excludeInuseList);
        
        String lookupListLocation = getLookupListLocationWeb();
        File dir = new File(lookupListLocation);
        String[] fileListAry = dir.list(filter);
        List fileList = (fileListAry == null ? new ArrayList() : Arrays.asList(dir.list(filter)));
        Collections.sort(fileList);
        if (log.isDebugEnabled())
        {
            this.log.info("Exiting getLookupListContentsFileList: files=" + StringUtils.toString(fileList));
        }
        return fileList;
    }

    /**
     * Return a map of file names where the key is the file name and the value is the
     * name of the lookup list registered for it.
     *
     * @throws ServiceException
     */
    public Map getRegisteredLookupListFileNameMap() throws ServiceException
    {
        Map registeredFileNameMap = new HashMap();

        List definitions = this.getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false, null, null);

        Iterator it = definitions.iterator();
        while (it.hasNext())
        {
            LookupList listInfo = (LookupList) it.next();
            String dsName = listInfo.getInds();
            registeredFileNameMap.put(this.addSasExtension(dsName), listInfo.getName());
        }

        return registeredFileNameMap;
    }

    /**
     * Return a map of file names where the key is the file name and the value is 
     * TRUE if the file name has a lookup list file name that is not supported
     *
     * @param fileNameList list of file names
     * @throws ServiceException
     */
    public Map getBadLookupListFileNameMap(List fileNameList) throws ServiceException
    {
        Map badFileNameMap = new HashMap();

        Iterator it = fileNameList.iterator();
        while (it.hasNext())
        {
            String fileName = (String) it.next();
            if (!LookupListImpl.isSupportedContentSource(fileName))
            {
                badFileNameMap.put(fileName, Boolean.TRUE);
            }
        }

        return badFileNameMap;
    }

    /**
     * Writes the uploaded SAS dataset as an encrypted dataset named after dsName.
     *
     * @throws ServiceException
     */
    public void encryptSasDataset(UploadedFileInfo uploadedFileInfo, String dsName)
            throws ServiceException
    {
        String formatStmt = null;
        try
        {
            formatStmt = this.getLookupListFormatStmt(uploadedFileInfo.getInds(), false);
        } // end try
        catch (ServiceException e)
        {
            // Rethrow only for temporary upload datasets, ignore otherwise
            if (uploadedFileInfo.getInds().toUpperCase().startsWith("UPLOAD_TEMP_"))
            {
                throw e;
            }
        }
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(this.getUser());
        SasBuffer sasStmts = new SasBuffer();

        sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas() + "\"");
        sasStmts.appendSasStmt("data LOOKLIB." + (this.removeExtension(dsName)) + "(encrypt=yes read=\"%superq(saslkupw)\")");
        sasStmts.appendSasStmt("   set LOOKLIB." + uploadedFileInfo.getInds().substring(0, uploadedFileInfo.getInds().indexOf(".")));
        if (!StringUtils.isEmpty(formatStmt))
        {
            sasStmts.appendSasStmt(formatStmt);
        }
        sasStmts.appendSasStmt("run");
        log.info("Encrypting uploaded lookuplist using SAS: \n" + sasStmts.toString());

        sasServer.runStatements(sasStmts.toString());
        int errorCount = sasServer.getErrorCount();
        if (errorCount > 0)
        {
            String msg = "Error encrypting uploaded lookuplist content " + dsName;
            log.warn(msg
                    + ": "
                    + sasServer.getErrorMessages());
            log.info("SAS LOG: \n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));

            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService."
                    + "encryptLookupListFailed.fmt.txt", new String[]
                    {
                        dsName
                    }));
        }

        int warningCount = sasServer.getWarningCount();
        if (warningCount > 0)
        {
            log.info("Warnings issued encrypting uploaded lookuplist content " + dsName + ": "
                    + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        }

    }

    /**
     * {@inheritDoc} The uploaded file is stored in the lookup list location (SAS datasets are
     * encrypted first), checked for reserved column names and then put through the lookup list script.
     */
    public String loadLookupListContents(HttpServletRequest httpRequest)
            throws BadLookupListContentsFileNameException,
            LookupListFieldListTooLongException,
            LookupListUploadFailedException,
            ServiceException,
            DuplicateLookupListInputDatasetException
    {
        if (log.isDebugEnabled())
        {
            this.log.info(getMethodName() + " " + httpRequest);
        }

        UploadedFileInfo uploadedFileInfo = uploadLookupListContentsFile(httpRequest, false);
        String dsName = uploadedFileInfo.getInPath();
        File uploadedFile = new File(uploadedFileInfo.getFileName());

        if (!isInLookupListLocation(dsName))
        {
            uploadedFile.delete();
            throw new ServiceException(new ResourceEntry("rules.ruleAction."
                    + "ruleService.uploadLookupListFailed.fmt.txt", new String[]
                    {
                        dsName
                    }));
        }
        
        if (LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds()))
        {
            try
            {
                encryptSasDataset(uploadedFileInfo, dsName);
            }
            catch (ServiceException e)
            {                
                throw e;                
            }
            finally
            {
                // We have to delete the temp file we uploaded. If an error was reported
                // we have to delete this file so the names of any subsequent uploads are
                // adjusted correctly for uniqueness.
                uploadedFile.delete();
            }
        } // end if (LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds()))
        else // Content is a CSV
        {
            String oldFileName = getLookupListLocationWeb() + dsName;
            File oldFile = new File(oldFileName);

            if (oldFile.exists()) // if we're replacing an exising file, delete the old one
            {
                oldFile.delete();
            }
            if (!uploadedFile.renameTo(oldFile)) // rename the uploaded tempFile to be the new...
                throw new ServiceException("Unable to rename " + uploadedFileInfo.getFileName() + " to " + oldFileName);
            if (log.isDebugEnabled())
            {
                this.log.info(getMethodName() + ": Renamed "
                        + uploadedFileInfo.getFileName() + " to "
                        + oldFileName);
            }            
        } // end else content is a CSV
        
        // Check to see if the file contains a column called timestamp (ignore case)  
        // if it does throw an exception and delete the file.
        List<LookupListColumn> columns = this.getLookupListColumnsFromFile(dsName);        
        for (LookupListColumn column : columns)
        {
            if (column.getName().compareToIgnoreCase("timestamp") == 0)
            {
                // delete the file
                String fileName = getLookupListLocationWeb() + dsName;
                File oldFile = new File(fileName);
                oldFile.delete();
                throw new ServiceException(new ResourceEntry("rules.lookupLists.cols.reserved.txt", new String[]{dsName}));
            }
        }
        try
        {
            // Call the put script: We support both SAS formats and the CSV format.
            runLookupListScript("put", dsName, LookupListImpl.isContentSasDataset(dsName));
        }
        // For any number of possible failures, we want to delete the now-bogus file
        catch (LookupListUploadFailedException ufx)
        {
            this.log.info(getMethodName() + ": Failed upload attempt: "
                    + uploadedFile
                    + " " + ufx.getMessage());

            // delete the file            
            String fileName = getLookupListLocationWeb() + dsName;
            File oldFile = new File(fileName);
            oldFile.delete();
            throw ufx;
        }
        
        if (log.isDebugEnabled())
        {
            this.log.info(getMethodName() + ": " + dsName);
        }

        return dsName;
    }

    private boolean isInLookupListLocation(String dsName) throws ServiceException
    {
        try
        {
            String base = new File(getLookupListLocationWeb()).getCanonicalPath();
            String path = new File(getLookupListLocationWeb() + dsName).getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private void updateSOR(HttpServletRequest httpRequest, LookupList listInfo, List<LookupListColumn> foundColumns, UploadedFileInfo uploadedFileInfo) throws ServiceException, LookupListUploadFailedException
    {
        SasBuffer sasStmts;
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(this.getUser());

        sasStmts = new SasBuffer();
        int expectedRecordLength = 0;

        // CSV content is loaded directly through Java when the 'uploadViaJava' property is set.
        if (LookupListImpl.isContentCsv(uploadedFileInfo.getInds()))
        {
            boolean loadviaJava = getBooleanProperty("uploadViaJava");
            if (loadviaJava)
            {
                Long startTime = new Date().getTime();
                addLookupListContentFromCsv(listInfo, uploadedFileInfo.getInds());
                Long endTime = new Date().getTime();
                Long duration = endTime - startTime;
                this.log.info("upload complete. time = " + duration);
                return;
            }
        }
        
        Long startTime = new Date().getTime();
        // This is used to make sure the same dateTime string is used for each row of data we are loading.

        SimpleDateFormat sasDatetimeFormat = new SimpleDateFormat("ddMMMyyyy HH:mm:ss.SS");
        String createTimestampStr = sasDatetimeFormat.format(new Date());
        String setStatement;
        // To add a SAS dataset from INPATH/inds to the SOR:
        //
        if (LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds()))
        {
            setStatement = "   Set UPLOAD." + (this.removeExtension(uploadedFileInfo.getInds()));

        } // end if (LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds()))
        else // Content is a CSV
        {
            for (LookupListColumn column : foundColumns)
            {
                expectedRecordLength += column.getByteSize();
            }
            // To import an uploaded CSV file, we need to map the columns to informats.
            sasStmts.appendSasStmt("data WORK.uploadedCSV");
            sasStmts.appendSasStmt("%let _EFIERR_ = 0; /* set the ERROR detection macro variable */");
            sasStmts.appendLineEnd("infile '" + getLookupListLocationSas() + uploadedFileInfo.getInds() + "'");

            String workspaceServerCharset = this.getProperty("midtier_encoding_charset_name_for_sas");
            sasStmts.appendSasStmt("delimiter = ',' MISSOVER DSD lrecl=32767 firstobs=2 encoding='" + workspaceServerCharset + "'");

            for (LookupListColumn column : foundColumns)
            {
                // Override the length, format... if a column with the name timestamp is encountered
                // ignoring case
                if ("timestamp".equalsIgnoreCase(column.getName()))
                {
                    sasStmts.appendSasStmt("informat " + "timestamp" + " " + "E8601DZ20" + ".");
                }
                else
                {
                    // Guard against a 0-length column
                    int size = ((column.getByteSize() == 0) ? 1 : column.getByteSize());
                    sasStmts.appendSasStmt("informat " + column.getName() + "$" + size + ".");
                }
            }
            sasStmts.appendLineEnd("input");
            for (LookupListColumn column : foundColumns)
            {
                sasStmts.appendLineEnd(column.getName() + "$");
            }
            sasStmts.appendSasStmt("");
            sasStmts.appendSasStmt("if _ERROR_ then call symputx('_EFIERR_',1);");

            // ANALYST lookup lists are checked for values that are longer than their columns
            if (listInfo.getType() == LookupList.LookupListType.ANALYST)
            {
                sasStmts.appendSasStmt("Length value $" + (expectedRecordLength + 10));
                sasStmts.appendSasStmt("if (length(_infile_) > " + expectedRecordLength + ") then do");
                int count = 0;
                for (LookupListColumn column : foundColumns)
                {
                    count++;
                    if (column.isNumeric())
                    {
                        continue;
                    }

                    sasStmts.appendSasStmt("value =trim(scan(_infile_," + count + ", ','))");
                    sasStmts.appendSasStmt("len = length(value)");
                    sasStmts.appendSasStmt("if len > " + column.getByteSize() + " then do");
                    // we use text to signal data truncation
                    sasStmts.appendSasStmt("   error 'ERROR: DATA TRUNCATED ' _n_ ',"
                            + count + "," + "' len");
                    sasStmts.appendSasStmt("   abort cancel");
                    sasStmts.appendSasStmt("end");
                }
                sasStmts.appendSasStmt("end");
            }

            sasStmts.appendSasStmt("run");
            setStatement = "   Set WORK.uploadedCSV";

            // END- Content is a CSV
        } // end else content is a csv
        
        sasStmts.appendSasStmt("libname UPLOAD  \"" + getLookupListLocationSas() + "\"");

        // data WORK.additions. The additions to be made to the SOR
        sasStmts.appendSasStmt("data WORK.additions");
        sasStmts.appendSasStmt("   Keep hotlist_id rowhash string_list_data create_user create_timestamp");

        // Specify the view lookup columns
        Iterator iterator = listInfo.getColumns().iterator();
        while (iterator.hasNext())
        {
            LookupListColumn column = (LookupListColumn) iterator.next();

            sasStmts.appendSasStmt("   Length " + column.getName() + " "
                    + (column.isString() ? "$" + column.getByteSize() : "8"));
        }

        sasStmts.appendSasStmt(setStatement);
        sasStmts.appendSasStmt("   Length hotlist_id     8");
        sasStmts.appendSasStmt("   Length rowhash       $24");
        sasStmts.appendSasStmt("   Length string_list_data   $2500");
        sasStmts.appendSasStmt("   Length create_user   $60");
        sasStmts.appendSasStmt("   Format create_timestamp datetime25.6");
        sasStmts.appendSasStmt("   Format timestamp datetime25.6");
        sasStmts.appendSasStmt("   hotlist_id       = " + listInfo.getId());
        sasStmts.appendSasStmt("   create_user      = '" + _authorizationManager.getUsername() + "'");
        sasStmts.appendSasStmt("   create_timestamp = '" + createTimestampStr + "'dt");

        // Create the keys variable used for the row hash
        int keyLength = 0;
        int colLength = 0;

        for (LookupListColumn c : listInfo.getColumns())
        {
            if (c.isKey())
            {
                keyLength += c.getByteSize();
            }
            colLength += c.getByteSize();
        }

        sasStmts.appendSasStmt("   length keys $" + keyLength);
        sasStmts.appendSasStmt("   keys = repeat(' ', " + keyLength + ")");
        int start = 1;
        for (LookupListColumn column : listInfo.getColumns())
        {
            if (column.isKey())
            {
                sasStmts.appendSasStmt("   substr(keys, " + start + ", " + column.getByteSize() + ") = " + column.getName());
                start += column.getByteSize();
            }
        }

        // md5 hash
        sasStmts.appendSasStmt("   Length md5 $16");
        sasStmts.appendSasStmt("   if _N_ = 1 then do");
        sasStmts.appendSasStmt("      declare hash keyhash");
        sasStmts.appendSasStmt("      keyhash = _new_ hash()");
        sasStmts.appendSasStmt("      keyhash.defineKey('md5')");
        sasStmts.appendSasStmt("      keyhash.defineDone()");
        sasStmts.appendSasStmt("   end");
        sasStmts.appendSasStmt("   md5=MD5(keys)");
        sasStmts.appendSasStmt("   rowhash=put(md5 , $base64x64.)");

        // Debugger
        if (log.isDebugEnabled())
        {
            sasStmts.appendSasStmt("   put keys=");
            sasStmts.appendSasStmt("   put rowhash=");
        }

        // for duplicate check
        sasStmts.appendSasStmt("   rc = keyhash.add()");
        sasStmts.appendSasStmt("   if (rc NE 0) then do");
        sasStmts.appendSasStmt("     error 'ERROR: DUPLICATE INSERT ' _n_");
        sasStmts.appendSasStmt("     abort cancel");
        sasStmts.appendSasStmt("   end");

        // string list data
        sasStmts.appendSasStmt("   string_list_data = repeat(' ', " + colLength + ")");

        sasStmts.append("   if (missing(timestamp)) then");
        sasStmts.appendSasStmt("      timestamp = '" + createTimestampStr + "'dt");

        start = 1;
        for (LookupListColumn column : listInfo.getColumns())
        {
            String leftside = "   substr(string_list_data, " + start + ", " + column.getByteSize() + ") = ";
            String rightside = "";
            if (!StringUtils.isEmpty(column.getSasFormat()))
            {
                rightside = new StringBuilder().append("put(").append(column.getName()).append(", ").append(column.getSasFormat()).append(column.getByteSize()).append(".").append(")").toString();
            }
            else if (column.isNumeric())
            {
                rightside = "put(" + column.getName() + ", ieee8.0)";
            }
            else // Character data types go in as-is
            {
                rightside = column.getName();
            }
            sasStmts.appendSasStmt(leftside + rightside);
            start += column.getByteSize();
        }
        sasStmts.appendSasStmt("run");

        // Add/update the database with our computed additions
        sasStmts.appendSasStmt("libname SOR (WDB2)");
        sasStmts.appendSasStmt("proc sql; delete * from SOR.FCM_LOOKUP_LIST_CONTENTS where hotlist_id = "
                + listInfo.getId());
        sasStmts.appendSasStmt("proc append base=SOR.FCM_LOOKUP_LIST_CONTENTS data=additions");
        sasStmts.appendSasStmt("run");

        sasServer.runStatements(sasStmts.toString());

        Long endTime = new Date().getTime();
        Long duration = endTime - startTime;
        this.log.info("upload via SAS workspace server complete. time = " + duration);

        int errorCount = sasServer.getErrorCount();
        if (errorCount > 0)
        {
            String msg = "Error uploading lookuplist content " + listInfo.getInds();
            log.warn(msg
                    + ": "
                    + sasServer.getErrorMessages());
            log.info("SAS LOG: \n" + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

            // These two lines are used to keep deduced column information form the truncated and duplicate checks
            String[] truncatedLine = null;
            String duplicateLine = null;

            // The goal of this loop is to get all of the log lines until an error is found.
            // We could collect multiple lines but for now it may just confuse the user. So we stop.
            for (String logLine : sasServer.getLogLines())
            {
                // the check below is only for CSV because we do not provide a meaningful delimeter for SAS encrypted files
                if (LookupListImpl.isContentCsv(uploadedFileInfo.getInds()) && logLine.startsWith("ERROR: DATA TRUNCATED "))
                {
                    truncatedLine = logLine.substring("ERROR: DATA TRUNCATED ".length()).split(",");
                    break;
                }

                if (logLine.startsWith("ERROR: DUPLICATE INSERT "))
                {
                    duplicateLine = logLine.substring("ERROR: DUPLICATE INSERT ".length());
                    break;
                }
            }

            if (truncatedLine != null)
            {
                Integer columnIndex = new Integer(truncatedLine[1]);
                int count = 1;
                for (LookupListColumn column : foundColumns)
                {
                    if (columnIndex == count)
                    {
                        throw new ServiceException(new ResourceEntry("rules.ruleAction."
                                + "ruleService.uploadLookupListFailedDueToTruncatedData.fmt.txt", new String[]
                                {
                                    truncatedLine[1],
                                    column.getName(),
                                    new Integer(column.getByteSize()).toString(),
                                    truncatedLine[2]
                                }));
                    }
                    count++;
                }
            }

            if (duplicateLine != null)
            {
                throw new ServiceException(new ResourceEntry("rules.ruleAction."
                        + "ruleService.uploadLookupListFailedDueToDuplicates.fmt.txt", new String[]
                        {
                            uploadedFileInfo.getInPath(),
                            duplicateLine
                        }));
            }

            throw new ServiceException(new ResourceEntry("rules.ruleAction."
                    + "ruleService.uploadLookupListFailed.fmt.txt", new String[]
                    {
                        uploadedFileInfo.getInPath()
                    }));
        }

        int warningCount = sasServer.getWarningCount();
        if (warningCount > 0)
        {
            log.info("Warnings issued uploading lookuplist content " + uploadedFileInfo.getInPath() + ": "
                    + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        }
    }

    /**
     * loadExistingLookupListContents uploads new contents for an existing lookup list, compares the columns found in
     * the uploaded file with the columns of the current definition and, when they match, replaces the stored contents
     * and puts them to the workspace.
     * @param httpRequest contains the file to be loaded.
     * @param listInfo is the lookup list definition whose contents are updated.
     * @return String the client-side name of the uploaded file.
     *         BadLookupListContentsFileNameException is thrown if the content file has an unsupported filename.
     *         ServiceException is thrown for system errors.
     *         LookupListMismatchException is thrown if the uploaded file does not match the current definition.
     *         LookupListUploadFailedException is thrown for errors associated with the file upload process.
     */
    public String loadExistingLookupListContents(
        HttpServletRequest httpRequest, LookupList           listInfo)
                throws ServiceException, BadLookupListContentsFileNameException, 
                    LookupListFieldListTooLongException, LookupListMismatchException, LookupListUploadFailedException,
                    DuplicateLookupListInputDatasetException
    {
        if (log.isDebugEnabled()) { log.info(getMethodName() + " " + httpRequest); }

        // okToReplace is true because the list being updated already owns its content file name,
        // so the in-use check is skipped.
        UploadedFileInfo uploadedFileInfo = uploadLookupListContentsFile(httpRequest, true); //  Save file to temp until verified
        
        // A FILESYSTEM list must be reloaded from a file with exactly its stored name, compared
        // case-sensitively. The temporary file is removed before every throw.
        if ((listInfo.getStorageType() == LookupList.LookupListStorageType.FILESYSTEM) && !(listInfo.getInds().equals(uploadedFileInfo.getInPath())))
        {
            File newFile = new File(uploadedFileInfo.getFileName());
            newFile.delete();
            
            LookupListMismatchException ex = new LookupListMismatchException();
            StringBuffer filenames = new StringBuffer();
            ex.setMismatchType(LookupListMismatchException.LookupListMismatchType.MISMATCH_FILENAME);
            ex.setFoundFilename(uploadedFileInfo.getInPath());
            ex.setExpectedFilename(listInfo.getInds());
            throw ex;
        }

        // The temporary file keeps the client extension, so its name decides both the column
        // reader and whether the content is a SAS dataset.
        List<LookupListColumn> foundColumns = getLookupListColumnsFromFile(uploadedFileInfo.getInds());
        List<LookupListColumn> expectedColumns = listInfo.getColumns();
        if (log.isDebugEnabled()) { log.info(getMethodName() + ": expectedColumns="+expectedColumns+" foundColumns="+foundColumns); };

        //  Check that all expected columns are present with correct data types

        int jj;
        int ii;
        boolean isDataSet = LookupListImpl.isContentSasDataset(uploadedFileInfo.getInds());

        // Every expected column must be present in the file. Extra columns in the file are
        // ignored, and names match case-insensitively with the first match winning.
        for (jj = 0; jj < expectedColumns.size(); jj++)
        {
            LookupListColumn expectedColumn = expectedColumns.get(jj);
            LookupListColumn foundColumn = null;
            for (ii = 0; ii < foundColumns.size(); ii++)
            {
                LookupListColumn c = foundColumns.get(ii);
                if (expectedColumn.getName().compareToIgnoreCase(c.getName()) == 0)
                {
                    foundColumn = c;
                    // The copied byte size changes the found column itself, and that list is what
                    // updateSOR receives below.
                    if (!isDataSet) 
                    {
                        //  Content that is not a SAS dataset has no column lengths in the file
                        foundColumn.setByteSize(expectedColumn.getByteSize());
                    }
                    else if (listInfo.getType() == LookupList.LookupListType.ANALYST)
                    {
                        /*
                         * Character fields of an analyst lookup list may not be longer than defined.
                         */
                        if (expectedColumn.isString() && (foundColumn.getByteSize() > expectedColumn.getByteSize())) {
                            File newFile = new File(uploadedFileInfo.getFileName());
                            newFile.delete();
                            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.uploadLookupListFailedDueToColumnLengthTooLarge.fmt.txt",
                                new String[]{foundColumn.getName(), new Integer(expectedColumn.getByteSize()).toString(), new Integer(foundColumn.getByteSize()).toString()}));
                        }
                    }
                    break;
                }
            }
            
            if (foundColumn == null)
            {
                // Only data columns of an ANALYST list may be absent. Any other missing column is
                // a mismatch.
                if (!(expectedColumn.isData() && (listInfo.getType() == LookupList.LookupListType.ANALYST)))
                {
                    File newFile = new File(uploadedFileInfo.getFileName());
                    newFile.delete();
                    LookupListMismatchException ex = new LookupListMismatchException();
                    StringBuffer filenames = new StringBuffer();
                    ex.setMismatchType(LookupListMismatchException.LookupListMismatchType.MISMATCH_COLUMN_NAME);
                    ex.setExpectedColumn(expectedColumn);
                    ex.setFoundColumns(foundColumns);
                    ex.setFoundFilename(uploadedFileInfo.getInPath());
                    throw ex;
                }
            }
            else if (foundColumn.getDataType() != expectedColumn.getDataType())
            {
                /*
                 * Outside SAS datasets, a column named timestamp is accepted with a different data type.
                 */
                if (isDataSet || (foundColumn.getName().compareToIgnoreCase("timestamp") != 0)) {
                File newFile = new File(uploadedFileInfo.getFileName()); //  Remove bad loaded file
                newFile.delete();

                LookupListMismatchException ex = new LookupListMismatchException();
                StringBuffer filenames = new StringBuffer();
                ex.setMismatchType(LookupListMismatchException.LookupListMismatchType.MISMATCH_COLUMN_DATATYPE);
                ex.setExpectedColumn(expectedColumn);
                ex.setFoundColumn(foundColumn);
                ex.setFoundFilename(uploadedFileInfo.getInPath());
                throw ex;
            }
        } 
        }
        
        //  Once here, the updated content file passes the columns inspections. Store the contents,
        //  then use the lookup list script to put them to the workspace.

        File uploadedFile = new File(uploadedFileInfo.getFileName());
        // For SAS datasets and SOR storage the temporary file is always deleted, even if storing
        // fails.
        if (isDataSet)
        {
            try 
            {
                if (listInfo.getStorageType() == LookupList.LookupListStorageType.SOR) {
                	updateSOR(httpRequest, listInfo, foundColumns, uploadedFileInfo);
                } else {
                	encryptSasDataset(uploadedFileInfo, listInfo.getInds());
                }
            } 
            finally { uploadedFile.delete(); } 
        } 
        else if (listInfo.getStorageType() == LookupList.LookupListStorageType.SOR) 
        {
            try { updateSOR(httpRequest, listInfo, foundColumns, uploadedFileInfo); } 
            finally { uploadedFile.delete(); }
        }
        else
        {
            // A FILESYSTEM list keeps its contents under its own name in the lookup list
            // directory, replaced by renaming the temporary file.
            String oldFileName = getLookupListLocationWeb() + listInfo.getInds();
            File   oldFile     = new File(oldFileName);
            
            if (oldFile.delete()) //  Make room for the rename
            {
                if (log.isDebugEnabled()) { log.info(getMethodName() + ": " + oldFileName + " " + oldFile + " deleted"); }
            } else {
                if (log.isDebugEnabled()) { log.info(getMethodName() + ": " + oldFileName + " " + oldFile + " was not deleted and exists=" + oldFile.exists()); }
            }

            if (!uploadedFile.renameTo(oldFile))
                throw new ServiceException("Unable to rename " + uploadedFileInfo.getFileName() + " to " + oldFileName);
            if (log.isDebugEnabled()) { log.info(getMethodName() + ": Renamed " + uploadedFileInfo.getFileName() + " to " + oldFileName); }
        }

        //  Mark the lookup list contents as changed

        Map findParams = new HashMap();
        findParams.put("id", listInfo.getId());

        // The list is marked changed before the workspace put, so the flag is set even if the put
        // below fails.
        _dao.update("contentChanged", findParams);

        //  Now upload to workspace

        try { runLookupListScript("put", listInfo.getInds(), LookupListImpl.isContentSasDataset(listInfo.getInds())); } 
        catch (LookupListUploadFailedException ufx)
        {
            // The stored contents are already replaced when this failure is rethrown.
            log.info(getMethodName() + ": Failed upload attempt: " + uploadedFile + " " + ufx.getMessage());
            throw ufx;
        }
        
        if (log.isDebugEnabled()) { log.info(getMethodName() + ": " + listInfo.getInds()); }
        // Returns the client-side file name, not the stored name.
        return(uploadedFileInfo.getInPath());
        
    }

    /**
    * uploadLookupListContentsFile grabs a file from an HTML form. It reads the data from the form fields and writes it to a server file. 
    *
    * @param httpRequest is the HTML input.
    * @param okToReplace allows user to replace file that is in-use
    *
    * @return UploadedFileInfo describing the file where the HTML data was written.
    */
    private UploadedFileInfo uploadLookupListContentsFile(HttpServletRequest httpRequest, boolean okToReplace) 
                throws BadLookupListContentsFileNameException, ServiceException, LookupListFieldListTooLongException, 
                            LookupListUploadFailedException, DuplicateLookupListInputDatasetException
    {
        ServletInputStream            inStream         = null;
        BufferedOutputStream          writer                  = null;

        String                        clientSideFilename      = "";
        String                        uploadedFileName        = "";
        String                        oldFileName             = "";
        String                        uploadedFullFileName    = "";
        File                          oldFile                 = null;
        String                        oldKeys                 = null;
        byte[]                        bytes                   = new byte[4000];
        byte[]                        BOM_UTF8                = {(byte)0xEF, (byte)0xBB, (byte)0xBF};
        byte[]                        BOM_UTF16BE             = {(byte)0xFE, (byte)0xFF};
        byte[]                        BOM_UTF16LE             = {(byte)0xFF, (byte)0xFE};
        UploadedFileInfo              uploadInfo              = new UploadedFileInfo();
        String                        fileEncoding            = null;
        boolean                       isCsvFile               = true;
        int                           nthLine                 = 0;

        try 
        {
            inStream = httpRequest.getInputStream();
            int count = inStream.readLine(bytes, 0, 4000); //  1st line is a boundary

            if (log.isDebugEnabled()) { echoLine(count, "Init", bytes); };

            //  Have 1st line now in buffer

            int boundaryLength = count - 2;
            // The first line is the multipart boundary followed by CR/LF, so dropping two bytes
            // leaves the bare boundary used to find the end of the file part.
            String boundary = new String(bytes, 0, boundaryLength);

            for (;;) //  Read until the file part or the end of the stream
            {
                // At end of stream without a fileToUpload part, the returned info carries empty
                // names.
                if (count == -1) { break; }

                String s = new String(bytes, 0, count);

                if (new String(bytes, 0, count).startsWith
                    ("Content-Disposition: form-data; name=\"fileToUpload\""))
                {
                    // The two dropped bytes are the CR/LF, so the closing quote is the last
                    // character.
                    s = new String(bytes, 0, count-2);	//  don't need any cr lf

                    int pos = s.indexOf("filename=\"");

                    if (pos != -1)
                    {
                        //  The path from the client system may be passed, so strip it

                        String filepath = s.substring(pos + 10, s.length() - 1);
                        // The 10 skipped characters are `filename="`, and the last character
                        // dropped is the closing quote. For example, `filename="C:\data\list.csv"`
                        // yields "C:\data\list.csv", and the last separator cut gives "list.csv".
                        pos = Math.max(filepath.lastIndexOf("\\"), filepath.lastIndexOf("/"));

                        clientSideFilename  = (pos != -1 ? filepath.substring( pos + 1) : filepath);
                    }

                    clientSideFilename = (clientSideFilename == null ? "" : clientSideFilename.trim());

                    //  Validate the filename pattern. It must have a reasonable extension

                    if (!LookupListImpl.isSupportedContentSource(clientSideFilename))
                    {
                        throw new BadLookupListContentsFileNameException(clientSideFilename);
                    }

                    //  Check file pathname against disallowed directory/folder names

                    oldFileName = getLookupListLocationWeb() + clientSideFilename;

                    PathValidator pathValidator = new PathValidator();

                    if (pathValidator.isInBlackList(oldFileName))
                    {
                            throw new BadLookupListContentsFileNameException(clientSideFilename);
                    }

                    //  Check to see if the file is already associated with an existing lookup list definition.

                    if (!okToReplace)
                    {
                        // Only checked for new uploads. A name in the content file list blocks the
                        // upload only when an ACTIVE definition uses it.
                        List<String> inuseList = _dao.getAll("getLookupListContentFiles", null, String.class); 

                        if (inuseList.contains(clientSideFilename))
                        {
                            Map params = new HashMap();

                            // SAS dataset names are matched both with and without the extension,
                            // in upper case.
                            if (LookupListImpl.isContentSasDataset(clientSideFilename))
                            {
                                params.put("indsWithExtension",    addSasExtension(clientSideFilename).toUpperCase());
                                params.put("indsWithoutExtension", removeExtension(clientSideFilename).toUpperCase());
                            }
                            else
                            {
                                params.put("inds", clientSideFilename.toUpperCase());
                            }

                            params.put("state", "ACTIVE");

                            List<LookupList> definitions = 
                                        _dao.getAll("getLookupListDefinitions", params, LookupList.class);

                            if ((definitions != null) && (definitions.size() > 0))
                            {
                                throw new DuplicateLookupListInputDatasetException(definitions.get(0));
                            }
                        }
                    }

                    isCsvFile = LookupListImpl.isContentCsv(clientSideFilename);	//  used to detect encoding scheme

                    //  Name the file to write out upload from client
                    //  By here, uploaded file has a reasonable client filename

                    String parts[] = clientSideFilename.split("\\.");   //  to get extension
                    // Only the last extension is kept. For example, "a.b.csv" becomes
                    // upload_temp_<millis>.csv in the lookup list directory.
                    uploadedFileName = "upload_temp_" + System.currentTimeMillis() + "." + parts[parts.length - 1];

                    //  Write to a temporary file
                    uploadedFullFileName = getLookupListLocationWeb() + uploadedFileName;

                    if (log.isDebugEnabled()) 
                        { log.info(getMethodName() + ": Uploading " + clientSideFilename + " to " + uploadedFullFileName); }

                    // After the Content-Disposition line come a Content-Type line and an empty
                    // line before the file data.
                    for (int i = 0; i < 2; i++)   //  skip over Content-Type and <cr><lf>
                    { 
                        count = inStream.readLine(bytes, 0, 4000);
                        if (log.isDebugEnabled()) { echoLine(count, "Skip", bytes); }
                    }

                    /*
                     *	Lines are written two behind the one just read, so that the last two lines can be
                     *  joined and their trailing CR/LF dropped once the closing boundary is reached.
                     */

                    byte[] bytesAgo1 = new byte[4000];
                    // Lines move from bytes to bytesAgo1 to bytesAgo2 and are written from
                    // bytesAgo2. The first two writes therefore have zero length.
                    byte[] bytesAgo2 = new byte[4000];
                    int ago1Count = 0;
                    int ago2Count = 0;

                    count = 0;

                    writer = new BufferedOutputStream(new FileOutputStream(uploadedFullFileName));

                    String workspaceServerCharset = getProperty("midtier_encoding_charset_name_for_java");
                    
                    // The loop ends at the closing boundary or at end of stream.
                    while ((count != -1) && !(new String(bytes, 0, count).startsWith(boundary)))
                    {
                        // On the first pass nothing is buffered yet, so the line is only read.
                        if (nthLine > 0)
                        {
                            if (isCsvFile)
                            {
                                String infileString;
                                if (fileEncoding != null)
                                {
                                	// With a known encoding the line is converted to the workspace
                                	// server charset before it is written, so the stored file is
                                	// always in that charset.
                                	infileString = new String(Arrays.copyOfRange(bytesAgo2, 0, ago2Count), fileEncoding);
                                	//	Detect characters that the workspace server charset cannot represent and throw an exception.
                                	byte[] workspaceServerBytes = infileString.getBytes(workspaceServerCharset);
                                	ago2Count = workspaceServerBytes.length;
                                	System.arraycopy(workspaceServerBytes, 0, bytesAgo2, 0, ago2Count);
                                }
                                else
                                {
                                	// With no detected encoding the bytes are decoded with the
                                	// platform default charset and written unchanged.
                                	infileString = new String(Arrays.copyOfRange(bytesAgo2, 0, ago2Count));
                                }
                                
                                // Decoding the converted bytes back and comparing them with the
                                // original text finds characters that did not survive conversion
                                // to the workspace server charset.
                                String workpaceServerString = new String(Arrays.copyOfRange(bytesAgo2, 0, ago2Count), workspaceServerCharset);
                                
                                if (!infileString.equals(workpaceServerString)) {
                                	int badCharPos = 0;
                                	for (int i=0; i<infileString.length(); i++) {
                                		if (!infileString.substring(i, i+1).equals(workpaceServerString.substring(i, i+1))) {
                                			badCharPos = i;
                                			break;
                                		}
                                	}
                                	// Row and column in the message are 1-based. For example, a
                                	// difference at string index 0 is reported as column 1.
                                	Integer row = new Integer(nthLine+1);
                                	Integer col = new Integer(badCharPos+1);
                                	throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidCharacter.fmt.txt", new String[] {row.toString(), col.toString(), workspaceServerCharset}));
                                }
                            }
                            writer.write(bytesAgo2, 0, ago2Count);
                            System.arraycopy(bytesAgo1, 0, bytesAgo2, 0, ago1Count);
                            System.arraycopy(bytes, 0, bytesAgo1, 0, count);
                            ago2Count = ago1Count;
                            ago1Count = count;
                        }

                        count = inStream.readLine(bytes, 0, 4000);

                        // Encoding detection runs only once, on the first content line, and only
                        // for CSV sources.
                        if (isCsvFile && (nthLine == 0))
                        {
                            /*
                             *  Detect the encoding from a byte order mark, which is removed, or else
                             *  from the position of the first newline.
                             */

                            if ((count >= BOM_UTF8.length) &&
                                (bytes[0] == BOM_UTF8[0]) && (bytes[1] == BOM_UTF8[1]) && (bytes[2] == BOM_UTF8[2]))
                            {
                                // The byte order mark is shifted out of the buffer so that it is
                                // never written to the stored file.
                                System.arraycopy(bytes, BOM_UTF8.length, bytes, 0, count - BOM_UTF8.length);
                                count -= BOM_UTF8.length;
                                fileEncoding = "UTF-8";
                            }
                            else if ((count >= BOM_UTF16BE.length) &&
                                     (bytes[0] == BOM_UTF16BE[0]) && (bytes[1] == BOM_UTF16BE[1]))
                            {
                                System.arraycopy(bytes, BOM_UTF16BE.length, bytes, 0, count - BOM_UTF16BE.length);
                                count -= BOM_UTF16BE.length;
                                fileEncoding = "UTF-16BE";
                            }
                            else if ((count >= BOM_UTF16LE.length) &&
                                     (bytes[0] == BOM_UTF16LE[0]) && (bytes[1] == BOM_UTF16LE[1]))
                            {
                                System.arraycopy(bytes, BOM_UTF16LE.length, bytes, 0, count - BOM_UTF16LE.length);
                                count -= BOM_UTF16LE.length;
                                fileEncoding = "UTF-16LE";
                            }
                            else if (!(count >= BOM_UTF16BE.length) 
                                        || (count >= BOM_UTF16BE.length) && !((bytes[0] == BOM_UTF16BE[0]) && (bytes[1] == BOM_UTF16BE[1])))
                            {
                                /*
                                 *	Inspect file for a null pattern and newline (10) pattern and decide which encoding scheme to use
                                 */
                                for (int ii=0; ii<bytes.length; ii++) {
                                    // For the first LF byte in the buffer, a zero just before it
                                    // is the high byte of a UTF-16 CR. In LE, "A\r\n" puts the LF
                                    // at index 4 (even), after 0D 00; in BE, 00 41 00 0D 00 0A
                                    // puts it at index 5 (odd). With no zero before it,
                                    // fileEncoding stays null and the platform default charset is
                                    // used.
                                    if (bytes[ii] == (byte)10) {
                                        if ((ii % 2) == 0) {
                                            if (((ii-1) > 0) && (bytes[ii-1] == 0)) fileEncoding = "UTF-16LE";
                                        } else { 
                                            if (((ii-1) > 0) && (bytes[ii-1] == 0)) fileEncoding = "UTF-16BE";
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // readLine stops at the 0x0A byte, so a UTF-16LE line such as "A\r\n" (41
                        // 00 0D 00 0A 00) comes back with 5 bytes and its trailing 00 still in the
                        // stream. Reading one more byte keeps every line at an even count, 6 here,
                        // so the next line starts on a character boundary.
                        if ((fileEncoding != null) && (fileEncoding.compareTo("UTF-16LE") == 0) && ((count % 2) == 1))
                            { inStream.readLine(bytes, count, 1); count++; }    //  keep UTF-16LE lines at an even byte count

                        nthLine += 1;
                    }

                    /*
                     *	Join the last two buffered lines
                     */
                    byte[] lastBytes = new byte[4000*2];
                    // The joined buffer is twice the 4000-byte line size so that both held-back
                    // lines always fit.
                    System.arraycopy(bytesAgo2, 0,          lastBytes, 0,           ago2Count);
                    System.arraycopy(bytesAgo1, 0,          lastBytes, ago2Count,   ago1Count);
                    int lastCount = ago2Count+ago1Count;
                    // The CR/LF just before the closing boundary belongs to the multipart
                    // delimiter, not to the file, so it is dropped. It is the reason the last two
                    // lines are held back: the CR/LF may be split across them.
                    if ((lastCount >= 2) && (lastBytes[lastCount-2] == (byte)13) && (lastBytes[lastCount-1] == (byte)10)) {
                        lastCount -= 2;	//	remove the last CR/LF
                    }

                    if (isCsvFile)
                    {
                    	String infileString;
                        if (fileEncoding != null)
                        {
                        	infileString = new String(Arrays.copyOfRange(lastBytes, 0, lastCount), fileEncoding);
                        	//	Detect characters that the workspace server charset cannot represent and throw an exception.
                        	byte[] workspaceServerBytes = infileString.getBytes(workspaceServerCharset);
                        	lastCount = workspaceServerBytes.length;
                        	System.arraycopy(workspaceServerBytes, 0, lastBytes, 0, lastCount);
                        }
                        else
                        {
                        	infileString = new String(Arrays.copyOfRange(lastBytes, 0, lastCount));
                        }
                        
                        String workpaceServerString = new String(Arrays.copyOfRange(lastBytes, 0, lastCount), workspaceServerCharset);
                        
                        if (!infileString.equals(workpaceServerString)) {
                        	int badCharPos = 0;
                        	for (int i=0; i<infileString.length(); i++) {
                        		if (!infileString.substring(i, i+1).equals(workpaceServerString.substring(i, i+1))) {
                        			badCharPos = i;
                        			break;
                        		}
                        	}
                        	Integer row = new Integer(nthLine+1);
                        	Integer col = new Integer(badCharPos+1);
                        	throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidCharacter.fmt.txt", new String[] {row.toString(), col.toString(), workspaceServerCharset}));
                        }
                    }
                    
                    writer.write(lastBytes, 0, lastCount);

                    if (log.isDebugEnabled()) { echoLine(lastCount, "Last", lastBytes); }

                    // Any form parts after the file are not read.
                    break;      //  exit the loop
                }
		        else
                {
                    count = inStream.readLine(bytes, 0, 4000);	//  Skip lines before the file part
                }
            }


            uploadInfo.setFileName(uploadedFullFileName);   //  full path of the temporary file
            uploadInfo.setInds(uploadedFileName);           //  name of the temporary file
            uploadInfo.setInPath(clientSideFilename);       //  upload file name from the HTML form

            return(uploadInfo);
        } 
        catch (IOException ioe) 
        {
            ioe.printStackTrace();
            // Only IOException removes the temporary file here. Other exceptions leave it to the
            // caller.
            File newFile = new File(uploadedFullFileName);	//  Remove bad (incomplete) loaded file
            newFile.delete();
            throw new ServiceException(ioe);
        } 
        finally 
        {
            //  Close the BufferedOutputStream

            try { if (writer   != null) { writer.close();  } }
            catch (Throwable th)
            {
                log.error("Error closing loaded lookup list contents file " + uploadedFullFileName + 
                            " from " + oldFileName + ": " + StringUtils.getPartialStackTrace(th, 999));
            }

            //  Close the ServletInputStream

            try { if (inStream != null) { inStream.close(); } } 
            catch (Throwable th) 
            {
                log.error("Error closing lookup list input to load " + oldFileName + ": " + StringUtils.getPartialStackTrace(th, 999));
            }
        }
    }
    
    /**
     *   This method supports debugging the resulting upload file.
     */
    protected void echoLine(int count, String label, byte[] bytes)
    {
        if (count > -1)
        {
            // A newline is added only when the line does not already end with LF, and the hex dump
            // follows. A count of -1 means end of stream.
            log.info(label + "[" + count + "]: " + new String(bytes, 0, count) + ((count == 0 || bytes[count-1] == (byte)10) ? "" : "\n") + StringUtils.toHex(bytes, 0, count));
        }
        else
        {
            log.info("EOF");
        }
    }
    
    /**
     * insertSemaphore creates a semaphore row in the semaphore table.
     *
     * @throws ServiceException.
     */
    @Override
    public void insertSemaphore(String name, String value, String desc, String user) throws ServiceException
    {
        // The map keys are the parameter names used by the insertSemaphore statement.
        HashMap semaphoreRow = new HashMap();

        semaphoreRow.put("name",       name);
        semaphoreRow.put("value",      value);
        semaphoreRow.put("desc",       desc);
        semaphoreRow.put("user",       user);
    
        _dao.create("insertSemaphore", semaphoreRow);
    }

    /**
     * updateSemaphore updates a row in the semaphore table.
     *
     * @throws ServiceException.
     */
    @Override
    public void updateSemaphore(String name, String value, String user) 
                                throws ServiceException, NoRecordsUpdatedException
    {
        // Only value and user are updated. The row is selected by name.
        HashMap semaphoreRow = new HashMap();

        semaphoreRow.put("name",       name);
        semaphoreRow.put("value",      value);
        semaphoreRow.put("user",       user);

        _dao.update("updateSemaphore", semaphoreRow);
    }

    /**
     * getSemaphore queries the semaphore table
     *
     * @param name is the name of the semaphore
     *
     * @return The semaphore row
     *
     * @throws ServiceException.
     */
    @Override
    public Map<String, Object> getSemaphore(String name) throws ServiceException
    {
        return (_dao.get("getSemaphore", name, ITypeLiteral.MAP_SO.refClass()));
    }

    /**
     * cancelEstimate cancels an estimate that is building, running or canceled.
     *
     * @param estimate is the estimate to cancel.
     * @return true if the estimate was canceled.
     */
    @Override
    public boolean cancelEstimate(RuleEstimate estimate) throws ServiceException
    {
        if(log.isDebugEnabled())
            { log.info("Entering cancelEstimate " + estimate);  }

        boolean wasRunning;
        String  estimateStatus  = estimate.getStatus().trim();

        // "Canceled" is accepted, so cancelling again reissues the cancel and rewrites the row.
        // Status names are compared case-sensitively after trimming.
        if (("Building".equals(estimateStatus)) || ("Running".equals(estimateStatus)) || ("Canceled".equals(estimateStatus)))
        {
            wasRunning = true;
            // The estimator is cancelled before the status is saved.
            Estimator estimator = new Estimator();
            estimator.cancel(estimate, getUser());
            estimate.setStatus("Canceled");
            _dao.update("updateEstimate", estimate);
        }
        else
            { wasRunning = false; }

        if(log.isDebugEnabled())
            { log.info("Exiting cancelEstimate: wasRunning=" + wasRunning); }

        return(wasRunning);
    }

    /*** End of Estimator-related methods */
    
    
    //=============================================================================================================
    //=============================================================================================================
    //=============================================================================================================
    //=============================================================================================================

    private Map<Integer, String> getTenantMultiOrgNodeKeyMap()
    {
        // The map is rebuilt when it is missing or older than 10 * 1000 ms.
        if (tenantMultiOrgNodeKeyMap == null || tenantMultiOrgNodeKeyMapVintage == null ||
            (System.currentTimeMillis() - tenantMultiOrgNodeKeyMapVintage) > (10 * 1000)) //  10 seconds
        {
            //  Rebuild the cached map of tenant root node ids to node keys.

            Map<Integer, String> keyMap = new HashMap<Integer, String>();
            List<MultiOrgNode> nodes = null;
            try {
	            nodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);
	            for (MultiOrgNode node : nodes) {
	                // Node keys are trimmed, and the key is the node id.
	                keyMap.put(node.getId(), node.getKey().trim());
	            }
	            tenantMultiOrgNodeKeyMap = keyMap;
            }
            catch (ServiceException e) {
            	log.warn("Exception reading tenant root multiorg nodes: " + e.getMessage() +
            			"\nkeyMap=" + StringUtils.toString(keyMap) +
            			"nodes=" + StringUtils.toString(nodes));
            }
            // The time and the map are set even after a ServiceException. The cache then holds
            // only the nodes added before the failure, possibly none, and is not rebuilt for
            // another 10 seconds.
            tenantMultiOrgNodeKeyMapVintage = System.currentTimeMillis();
            tenantMultiOrgNodeKeyMap = keyMap;

            if (log.isDebugEnabled())
                { log.info("tenantMultiOrgNodeKeyMap: " + StringUtils.toString(tenantMultiOrgNodeKeyMap)); }
        }

        return(tenantMultiOrgNodeKeyMap);
    }

    private Integer getTenantLength() throws ServiceException {
        if (_tenantLength == null) {
            long len = getNumericProperty("tenant_multi_org_level", -1L);
            // -1 means the property is unset and is cached as null. The property is therefore
            // re-read on every call until it is set.
            _tenantLength = len == -1L ? null : Integer.valueOf((int) len);
        }
        return _tenantLength;
    }

    @Override
    public String getTenantMultiOrgNodeKey(Integer tenantMultiOrgId) throws ServiceException {
        String nodeKey = getTenantMultiOrgNodeKeyMap().get(tenantMultiOrgId);
        if (StringUtil.isEmptyIgnoreSpace(nodeKey)) {
            List<MultiOrgNode> legalNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
            for (Iterator nodeIterator = legalNodes.iterator(); nodeIterator.hasNext();) {
                MultiOrgNode legalNode = (MultiOrgNode) nodeIterator.next();
                nodeKey = legalNode.getKey().trim();
                // Falls back to the first permitted node whose trimmed key is at least the tenant
                // length, and uses that prefix: key "ABC12" with length 3 gives "ABC". If no key
                // is long enough, the last node's full trimmed key is returned. Without a tenant
                // length the first node's whole key is used. An empty node list leaves the mapped
                // value unchanged.
                Integer tenantLength = getTenantLength();
                if ( tenantLength == null || nodeKey.length() >= tenantLength ) {
                    if ( tenantLength != null ) {
                        nodeKey = nodeKey.substring( 0, tenantLength );
                    }
                    break;
                }
            }
        }
        return nodeKey;
    }


    @Override
    public String getSystemOfRecordID() {
        // Cached after the first call, including the "A" fallback used when the lookup fails or
        // yields null, so a failed lookup is never retried.
        if (systemOfRecordRoot == null) {
            try {
                MultiOrgNode root = _multiOrgService.getMultiOrgHierarchyRoot();
                systemOfRecordRoot = root.getKey().trim();
            } catch (ServiceException e) {
            }
            if (systemOfRecordRoot == null) {
                systemOfRecordRoot = "A";
            }
        }
        return systemOfRecordRoot;
    }


    @Override
    public String getMessageApiVersion() {
        String root = null;

        try {
            root = getProperty( "msg_api_version" );
        }
        catch ( ServiceException e ) {
        }

        // Not cached: the property is read on every call, and "A" is returned when it is absent or
        // the lookup fails.
        if (root == null) {
            root = "A";
        }
        return root;

    }

    @Override
    public String getMessageApiVersion_v_r_m() {
        String root = null;

        try {
            root = getProperty( "msg_api_version" );
        }
        catch ( ServiceException e ) {
        }

        if (root == null) {
            root = "A";
        }
        else {
            // The property must be at least 5 characters. Character 0 is skipped, 1-2 are the
            // version, 3-4 the release and the rest the modification. The regex strips leading
            // zeros but keeps a lone zero, so "X010203" gives "1_2_3" and "X000010" gives
            // "0_0_10".
            String vers = root.substring( 1, 3 );
            String rel = root.substring( 3, 5 );
            String mod = root.substring( 5 );

            root = vers.replaceFirst( "^0+(?!$)", "" ) + "_" + rel.replaceFirst( "^0+(?!$)", "" );
            root = root + "_" + mod.replaceFirst( "^0+(?!$)", "" );
        }
        return root;
    }


    @Override
    public String getMigrationRuleImportInd() {
        String ruleImportInd = "0";
        try {
            ruleImportInd = getProperty( "migration_rule_import_ind" );
        }
        catch( ServiceException e ) {}
        // Missing, empty and failed lookups all yield "0".
        if ( ruleImportInd == null || ruleImportInd.equals("") ) {
            ruleImportInd = "0";
        }
        return ruleImportInd;
    }

    public List<Model> getUsedModels(MultiOrgNode root) {
        Map params = new HashMap();
        params.put("multiOrgNodeKey", root.getKey());
        List<Model> usedModels = _dao.getAll("getUsedModels", params, Model.class);
        return usedModels;
    }

    @Override
    public List<Map<String, Object>> getDefinedSegments(String[] prefixes) throws ServiceException {
        Map params = new HashMap();
        params.put("prefixes", Arrays.asList(prefixes));
        return _dao.getAll("getSegmentDefinition", params, ITypeLiteral.MAP_SO.refClass());
    }


    @Override
    public List<Map<String, Object>> getDefinedFields(List excludedPrefixes, boolean includeOnlyOseAge)
    throws ServiceException {
        Map params = new HashMap();
        params.put("excludedPrefixes", excludedPrefixes);
        // The flag is only added when true. When false it is absent from the params, not "0".
        if (includeOnlyOseAge)
            params.put("includeOnlyOseAge", "1");
        return _dao.getAll("getFieldDefinitions", params, ITypeLiteral.MAP_SO.refClass());

    }

    @Override
    public List<Map<String, Object>> getDefinedFields(String[] prefixes) throws ServiceException {
        // All getDefinedFields overloads run the same query, differing only in which filter key
        // they set.
        Map params = new HashMap();
        params.put("prefixes", Arrays.asList(prefixes));
        return _dao.getAll("getFieldDefinitions", params, ITypeLiteral.MAP_SO.refClass());
    }

    @Override
    public List<Map<String, Object>> getDefinedFields(List segmentFieldIds) throws ServiceException {
        Map params = new HashMap();
        params.put("segmentFieldIds", segmentFieldIds);
        return _dao.getAll("getFieldDefinitions", params, ITypeLiteral.MAP_SO.refClass());
    }

    @Override
    public List<Map<String, Object>> getDefinedFields(Set<String> fieldNames) throws ServiceException {
        Map params = new HashMap();
        // The set is copied into a list before being passed to the query.
        params.put("fieldNames", new ArrayList( fieldNames ));
        return _dao.getAll("getFieldDefinitions", params, ITypeLiteral.MAP_SO.refClass());
    }

    @Override
    public List<Map<String, Object>> getFieldDefinitionById(List fieldIds) {
        // Null or empty input returns a new empty list without querying.
        if (fieldIds == null || fieldIds.size()==0)
            return new ArrayList<Map<String, Object>>();

        Map params = new HashMap();
        params.put("fieldIds", fieldIds);
        return _dao.getAll("getFieldDefinitionsForId", params, ITypeLiteral.MAP_SO.refClass());
    }

    // obtain the segment usage information for a business unit returns the information in a hash corresponding to each
    // multi organization within a business unit. The information is also encapsulated into maps that summarize the
    // information across an entire business unit or across the entire user variable

    @Override
    public Map getSegmentUseInfo(BusinessUnitItem businessUnit) throws ServiceException {
        // A null business unit or the wildcard business unit id both select the wider node filter.
        boolean mainModule = businessUnit == null ||  AuthorizationFilter.WILD_BU_ID.equals( businessUnit.getBuId() );

        List<MultiOrgNode> buNodes = mainModule ?
            _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WILD_BU_USER_FILTER)
            : _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);

        List<MultiOrgNode> usableTenantNodes = getUsableTenantNodes(buNodes);

        // Fails when the user can see no nodes or none is a usable tenant node. The message names
        // the business unit whenever one was passed, even the wildcard one.
        if (buNodes == null || buNodes.size() == 0
            || usableTenantNodes == null || usableTenantNodes.size() == 0) {
            if (businessUnit == null)
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.noAccessToAnyMultiOrgs.fmt.txt",
                    new String[] { _authorizationManager.getUsername() }));
            else
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.noAccessToBuMultiOrgs.fmt.txt",
                    new String[] { _authorizationManager.getUsername(), businessUnit.getBuName() }));
        }

        Map params = new HashMap();
        params.put("segmentMultiOrgs", usableTenantNodes);
        if (businessUnit != null && businessUnit.getBuId() != AuthorizationFilter.WILD_BU_ID){
            params.put("businessUnitIds", Arrays.asList(new Long[] {businessUnit.getBuId()}));
        } else{
            params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
        }
        List<Map<String, Object>> segmentVariableUseCounts = _dao.getAll("getSegmentVariableUseCounts", params,
        ITypeLiteral.MAP_SO.refClass());

        if (log.isDebugEnabled()) log.info("segmentVariableUseCounts:\n" + StringUtils.toString(segmentVariableUseCounts, "\n"));

        Map multiOrgSegmentUseInfoMap = new HashMap();

        List<Map<String, Object>> systemVarSegmentList = new ArrayList();
        List<Map<String, Object>> userVarSegmentList = new ArrayList();
        List<Map<String, Object>> inputClientVarSegmentList = new ArrayList();
        List<Map<String, Object>> outputClientVarSegmentList = new ArrayList();
        for (int i = 0; i < segmentVariableUseCounts.size(); i++) {
            Map row = (Map) segmentVariableUseCounts.get(i);
            // This rewrites the DAO row in place, so every list the row is added to carries the
            // escaped description.
            row.put("SEGMENT_DESC", StringUtils.getJavascriptSafeString((String) row.get("SEGMENT_DESC")));
            String acronym = ((String) row.get("SEGMENT_ACRONYM")).trim();
            // Rows are split by SEGMENT_ID_VERSION prefix: "10" for user variables, "14" for input
            // client and "15" for output client variables, or by an acronym starting "RUA".
            // Anything else is counted as a system variable.
            boolean isUserVarSegment = ((String) row.get("SEGMENT_ID_VERSION")).startsWith("10");
            boolean isInputClientVarSegment = ((String) row.get("SEGMENT_ID_VERSION")).startsWith("14");
            boolean isOutputClientVarSegment= ((String) row.get("SEGMENT_ID_VERSION")).startsWith("15");
            boolean isRUASegment = acronym.startsWith("RUA");
            if (isUserVarSegment || isRUASegment || isInputClientVarSegment || isOutputClientVarSegment) {
                Integer multiOrgId = (Integer) row.get("MULTI_ORG_ID");
                // The else below belongs to the inner if. RUA rows with no MULTI_ORG_ID are filed
                // under key -1, and other rows with no MULTI_ORG_ID are skipped entirely.
                if ( multiOrgId == null )
                    if ( isRUASegment )
                        // set it to -1 notice RUA MULTI_ORG_ID should be null
                        multiOrgId = new Integer(-1);
                    else
                        continue;
                Map segmentUseInfo = (Map) multiOrgSegmentUseInfoMap.get(multiOrgId);
                if (segmentUseInfo == null)
                    multiOrgSegmentUseInfoMap.put(multiOrgId, segmentUseInfo = new HashMap());
                // add to the segment acronym count and the user variable count
                // totals
                addToValue(segmentUseInfo, "used" + acronym + "VariableCount", row, "USED_VARIABLE_COUNT");
                addToValue(segmentUseInfo, "defined" + acronym + "VariableCount", row, "DEFINED_VARIABLE_COUNT");
                if (isUserVarSegment) {
                    addToValue(segmentUseInfo, "usedUserVariableCount", row, "USED_VARIABLE_COUNT");
                    addToValue(segmentUseInfo, "definedUserVariableCount", row, "DEFINED_VARIABLE_COUNT");
                }
                // RUA and user-variable rows both land in userVarSegmentList. Client rows go only
                // to their own input or output list.
                if (!isInputClientVarSegment && !isOutputClientVarSegment)
                    userVarSegmentList.add(row);
                if (isInputClientVarSegment) {
                    addToValue(segmentUseInfo, "usedInputClientVariableCount", row, "USED_VARIABLE_COUNT");
                    addToValue(segmentUseInfo, "definedInputClientVariableCount", row, "DEFINED_VARIABLE_COUNT");
                    inputClientVarSegmentList.add(row);
                }
                if (isOutputClientVarSegment) {
                    addToValue(segmentUseInfo, "usedOutputClientVariableCount", row, "USED_VARIABLE_COUNT");
                    addToValue(segmentUseInfo, "definedOutputClientVariableCount", row, "DEFINED_VARIABLE_COUNT");
                    outputClientVarSegmentList.add(row);
                }
            } else {
                // System variable totals go straight onto the top-level map under String keys, not
                // into a per-org map. The returned map therefore mixes Integer org-id keys
                // (including -1) with String keys for totals and lists.
                addToValue(multiOrgSegmentUseInfoMap, "usedSystemVariableCount", row, "USED_VARIABLE_COUNT");
                addToValue(multiOrgSegmentUseInfoMap, "definedSystemVariableCount", row, "DEFINED_VARIABLE_COUNT");
                systemVarSegmentList.add(row);
            }
        }

        if (log.isDebugEnabled()) log.info("multiOrgSegmentUseInfoMap:\n" + StringUtils.toString(multiOrgSegmentUseInfoMap, "\n"));

        multiOrgSegmentUseInfoMap.put("systemVarSegmentList", systemVarSegmentList);
        if (log.isDebugEnabled()) log.info("systemVarSegmentList:\n" + StringUtils.join(systemVarSegmentList, "\n"));
        multiOrgSegmentUseInfoMap.put("userVarSegmentList", userVarSegmentList);
        if (log.isDebugEnabled()) log.info("userVarSegmentList:\n" + StringUtils.join(userVarSegmentList, "\n"));
        multiOrgSegmentUseInfoMap.put("inputClientVarSegmentList", inputClientVarSegmentList);
        if (log.isDebugEnabled()) log.info("inputClientVarSegmentList:\n" + StringUtils.join(inputClientVarSegmentList, "\n"));
        multiOrgSegmentUseInfoMap.put("outputClientVarSegmentList", outputClientVarSegmentList);
        if (log.isDebugEnabled()) log.info("outputClientVarSegmentList:\n" + StringUtils.join(outputClientVarSegmentList, "\n"));


        return multiOrgSegmentUseInfoMap;
    }

    // determines segment limits for the given definer
    @Override
    public MaxSegmentCounts getMaxSegmentCounts(String definer) throws ServiceException {

        MaxSegmentCounts counts = new MaxSegmentCounts();
        long prop;

        // A null definer or "V" reads the user segment limits, and any other definer reads the
        // client input limits. An override wins, and the base property is read only when no
        // override is set. When both are -1, neither limit is set on the result.
        if ( (definer == null) || ("V".equals(definer)) ) {
            prop = getNumericProperty("max_user_segments_override", -1L);
        } else {
            prop = getNumericProperty("max_client_input_segments_override", -1L);
        }
        if (prop != -1) {
            counts.setMaxSegmentsOverrideProperty(prop);
        } else {
            if ( (definer == null) || ("V".equals(definer)) ) {
                prop = getNumericProperty("max_user_segments", -1L);
            } else {
                prop = getNumericProperty("max_client_input_segments", -1L);
            }
            if (prop != -1) {
                counts.setMaxSegmentsProperty(prop);
            }
        }

        return(counts);

    }

    /**
     * A missing value counts as zero on either side. The sum is plain int addition.
     */
    private void addToValue(Map targetMap, String targetName, Map sourceMap, String sourceName) {
        Integer targetValue = getZeroForNull(targetMap.get(targetName));
        Integer sourceValue = getZeroForNull(sourceMap.get(sourceName));
        targetMap.put(targetName, new Integer(sourceValue.intValue() + targetValue.intValue()));
    }

    @Override
    public List getVariables(String definer, String activity, String segment, Integer multiOrgId, String depth,
    BusinessUnitItem businessUnit, String componentType) throws ServiceException {
        if (log.isDebugEnabled())
            log.info("getVariables: definer=" + definer + " activity=" + activity + " segment=" + segment
            + " multiOrgId=" + multiOrgId + " depth=" + depth + " businessUnit=" + businessUnit);
        Map params = new HashMap();
        List variables = null;
        params.put("segmentMultiOrgId", multiOrgId);
        // Only user-defined variables exclude RUA when all segments are requested. Segment must be
        // non-null, since any value other than "all" is upper-cased as an acronym filter.
        if ("all".equals(segment)  && "V".equals(definer))
            params.put("excludeSegment", "RUA");
        if (!"all".equals(segment))
            params.put("segment_acronym", segment.toUpperCase());
        if ("used".equals(activity))
            params.put("ruleReferencedOrEverDeployed", "1");
        long startTime = new Date().getTime();
        if ("V".equals(definer) || "I".equals(definer) || "O".equals(definer)) {
            // For RUA both business unit and org become the wildcard. This overwrites the
            // multiOrgId put earlier, so that put must stay before this block.
            if ("RUA".equals(segment)) {
                params.put("businessUnitId", WILDCARD_VALUE);
                params.put("segmentMultiOrgId", WILDCARD_VALUE);
            } else {
                if (!"I".equals(definer) && !"O".equals(definer)){
                    if (businessUnit != null){
                        params.put("businessUnitId", businessUnit.getBuId());
                    } else {
                        // With no business unit, the wildcard is paired with every business unit
                        // id the current user is authorized for.
                        params.put("businessUnitId", WILDCARD_VALUE);
                        params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
                    }
                } else {
                    params.put("businessUnitId", null);
                }
            }
            params.put("definer", definer);
            variables = _dao.getAll("getPerishableVariable", params, UserVariable.class);
        } else if ("system".equals(definer)) {
            params.put("component_type", componentType);
            variables = _dao.getAll("getSystemVariable", params, SystemVariable.class);
        } else
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.unrecongizedDfiner.fmt.txt",
            new String[] { definer, activity, segment, depth }));
        // Depth must be non-null. Only "full" attaches components, at the cost of loading the
        // whole component index.
        if (depth.equals("full"))
            attachComponentsToVariables(variables);
        if (log.isDebugEnabled()) {
            log.info("Request for " + definer + " activity=" + activity + " segment=" + segment + " depth=" + depth
            + " returned " + variables.size() + " rows and took " + (new Date().getTime() - startTime)
            + " milliseconds");
        }
        return variables;
    }

    public Collection<RuleItemListEntry> getWeakDependenciesForRule(RuleItem rule) throws ServiceException {
        Map params = new HashMap();
        List variableIds = rule.getUsedVariableIds();
        // With no used variables the filter is omitted, so the query runs without a variable
        // restriction.
        if (variableIds != null && !variableIds.isEmpty())
            params.put("variableIds", variableIds);
        params.put("workflowOrder", rule.getWorkflow().getLookThruOrder());
        List<RuleItemListEntry> allSetters = _dao.getAll("getVariableSetters", params, RuleItemListEntry.class);
        // Keeps the first row seen per base rule in query order. Later rows for the same base rule
        // and version only add their keywords, e.g. "a" and "b" become "a, b".
        Map<Integer, RuleItemListEntry> setters = new LinkedHashMap<Integer, RuleItemListEntry>();
        for (RuleItemListEntry nextSetter : allSetters) {
            // A rule is never its own weak dependency.
            if (rule.getBaseRuleId() != null && rule.getBaseRuleId().intValue() == nextSetter.getBaseRuleId().intValue())
                continue;
            RuleItemListEntry existingSetter = setters.get(nextSetter.getBaseRuleId());
            if (existingSetter == null)
                setters.put(nextSetter.getBaseRuleId(), nextSetter);
            else if (existingSetter.getVersion() == nextSetter.getVersion()) {
                existingSetter.setKeywords(existingSetter.getKeywords().trim() + ", "
                + nextSetter.getKeywords().trim());
            }
        }
        if (log.isDebugEnabled())
            log.info("Weak dependencies for " + params + ": " + StringUtils.toString(allSetters, "\r\n"));
        return setters.values();

    }

    private void attachComponentsToVariable(ListableVariable variable) throws ServiceException {
        if (variable != null) {
            List<ListableVariable> list = new ArrayList<ListableVariable>();
            list.add(variable);
            attachComponentsToVariables(list);
        }
    }
    private void attachComponentsToVariables(List variables) throws ServiceException {
        Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(null);
        Map<String, Set> compSegsMap = (Map<String, Set>) sasEditorSelectorMaps.get("compSegsMap");
        Map<String, List<Component>> segCompMap = new HashMap<String, List<Component>>();
        // Builds an index from segment id to components by inverting compSegsMap, which is keyed
        // by the component id as a string.
        for (Component comp : _ruleRepositoryService.getComponents()) {
            Set<String> segments = (Set<String>) compSegsMap.get(Long.toString(comp.getId()));
            if (segments != null)
                for (String segmentId : segments) {
                    List comps = (List) segCompMap.get(segmentId);
                    if (comps == null)
                        segCompMap.put(segmentId, comps = new ArrayList());
                    comps.add(comp);
                }
        }
        for (Iterator<SystemVariable> it = variables.iterator(); it.hasNext();) {
            // The TreeMap keyed by type_value removes duplicate components found through several
            // key segments and sorts the result.
            Map<String, Component> compsMap = new TreeMap<String, Component>();
            SystemVariable var = it.next();
            // User variables with prefix "1007" and client variables with "14" or "15" take
            // components from their key segments. Every other variable uses its own segment. The
            // list is assumed to hold SystemVariable instances, and these prefixes are cast to
            // UserVariable.
            if (var.getSegmentIdVersion().startsWith("1007") || var.getSegmentIdVersion().startsWith("14") || var.getSegmentIdVersion().startsWith("15")) {
                List<Integer> segmentKeySegmentIds = ((UserVariable) var).getSegmentKeySegmentIds();
                for (Integer segmentKeySegmentId : segmentKeySegmentIds) {
                    List comps = segCompMap.get(segmentKeySegmentId.toString());
                    if (comps != null) {
                        for (Component comp : (List<Component>) comps) {
                            compsMap.put(comp.getComponentType() + "_" + comp.getComponentValue(), comp);
                        }
                    }
                }
            } else {
                List<Component> comps = segCompMap.get(Integer.toString(var.getSegmentId()));
                if (comps != null) {
                    for (Component comp : comps) {
                        compsMap.put(comp.getComponentType() + "_" + comp.getComponentValue(), comp);
                    }
                }
            }
            if (log.isDebugEnabled())
                log.info(var.getFieldName() + " components: " + compsMap.values());
            var.setComponents(new ArrayList<Component>(compsMap.values()));
        }

    }

   @Override
   public Segment getSegmentFromAcronym(String acronym){
        Map params = new HashMap();
     // Only acronyms of exactly three characters are looked up, upper-cased. Any other length
     // returns null.
     if (acronym != null && acronym.length()==3){
          params.put("segment_acronym", acronym.toUpperCase().substring(0,3));
       return _dao.get("getSegmentsFromAcronym",params, Segment.class) ;
     }else
     {
         return null;
     }
   }

    @Override
    public List<SystemVariable> getSegmentKeyVariables(Integer segmentId){
        Map params = new HashMap();
        params.put("userVariableSegmentId", segmentId);
        List<SystemVariable> keyVariables = _dao.getAll("getKeyVariables", params, SystemVariable.class);
        if (log.isDebugEnabled())
            log.info("keyVariables: " + keyVariables);
        return keyVariables;
    }

    @Override
    public List<SystemVariable> getSegmentKeyVariables(List<Integer> fieldIds) {
        Map params = new HashMap();
        // Same query as the segment-id overload, but filtered by the given field ids paired with
        // their key sort order.
        params.put("segmentKeySortOrder", SegmentKeys.getFieldsWithSortOrder(fieldIds));
        List<SystemVariable> keyVariables = _dao.getAll("getKeyVariables", params, SystemVariable.class);
        if (log.isDebugEnabled()) {
            log.info("keyVariables: " + keyVariables);
        }
        return keyVariables;
    }

	/** Get perishable variable data for the given segment field ids */
	@Override
	public List<UserVariable> getUserVariableInfo(List segmentFieldIds) {
		Map params = new HashMap();
		params.put("segmentFieldIds", segmentFieldIds);
		List<UserVariable> variables = _dao.getAll(
				"getPerishableVariable", params, UserVariable.class);

		return variables;
	}

	/** get a base variable, system variable, perishable variable or summary variable */
	public ListableVariable getVariable(String segmentFieldId, String definer, BusinessUnitItem businessUnit)
			throws OptimisticLockException, ServiceException {
		if (log.isDebugEnabled()) log.info("entering getVariable: " + segmentFieldId+","+definer);
		
		Map params = new HashMap();
		params.put("segmentFieldId", segmentFieldId);
		params.put("full_depth", "1");
		params.put("needKeyField", "1");
		params.put("definer", definer);
		
		if (businessUnit == null || AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
			params.put("businessUnitId", WILDCARD_VALUE);
			if (!"I".equals(definer) && !"O".equals(definer)) {
				// getPerishableVariable and getSystemVariable need a list of available business unit ids for the user
				List listBuIds = _authorizationManager.getBusinessUnitIds();
				params.put("businessUnitIds", listBuIds);
			}
		} else {
			params.put("businessUnitId", businessUnit.getBuId());
		}
		params.put("segmentMultiOrgId", WILDCARD_VALUE);

		ListableVariable variable;
		if (definer.equals("system")) {
			variable = _dao.get("getSystemVariable", params, ListableVariable.class);
		} else {
			variable = _dao.get("getPerishableVariable", params, ListableVariable.class);
		}

		// the variable no longer exists
		if (variable == null) {
			throw new OptimisticLockException();
		}
		params.put("segmentFieldId", new Integer(variable.getSegmentFieldId()));

		// get rules for variable
		List<Map<String, Object>> rules = _dao.getAll("getVariableRules", params, ITypeLiteral.MAP_SO.refClass());
		variable.setRules(rules);
		attachComponentsToVariable(variable);

		if (log.isDebugEnabled()) log.info("Variable: " + variable);

		return variable;
	}

	private Integer getZeroForNull(Object count) {
		return count==null?new Integer(0):(Integer)count;
	}

	@Override
	public String getSafeDirectoryName(String name) {
		try {
			String safeName = name.trim().replaceAll("[^_a-zA-Z0-9]", "x") + "_" + StringUtils.toHex(name.getBytes("UTF-8")).replaceAll(" ", "").toUpperCase();
			return safeName;
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("Exception making a string safe as a directory name: " + ex.getMessage(), ex);
		}
	}

	@Override
	public synchronized String getCvsBuildVersion() {
		if (CVS_BUILD_INFO==null) {
			Package pkg = CodeGenerator.class.getPackage();
			if (pkg != null) {
				CVS_BUILD_INFO = pkg.getImplementationVersion();
			}

			if (CVS_BUILD_INFO==null) {
				CVS_BUILD_INFO = "$RCSfile: RulesServiceImpl.java,v $$Revision: 1.1.2.5.2.32.2.12.2.35.2.57.2.53 $$Date: 2017/05/04 15:23:39 $".replaceAll("\\$.+: ", "");
			}

			log.info("CVS build info: " + CVS_BUILD_INFO);
		}
		return CVS_BUILD_INFO;
	}

	@Override
	public String getI18nSafeString(String string, String replacement) throws ServiceException {
		String mainframeSafeString = getSafeString(string, replacement, true);
		// in general, once translated back to the java supported encoding the
		// conversion should work
		String completelySafeString = getSafeString(mainframeSafeString, replacement, false);

		return completelySafeString;
	}

	private String getSafeString(String string, String replacement, boolean forMainframe) throws ServiceException {
		StringBuffer sb = new StringBuffer();
		try {
			String charsetName = forMainframe ? getProperty("mainframe_encoding_charset_name_for_java") : getProperty("midtier_encoding_charset_name_for_java");
			String safeString = new String(string.getBytes(charsetName), charsetName);
			for (int i = 0; i < safeString.length(); i++) {
				if (safeString.charAt(i) == string.charAt(i)) {
					sb.append(safeString.charAt(i));
				} else {
					sb.append(replacement);
				}
			}
		} catch (Exception ex) {

		}
		return sb.toString();
	}

	// return number of rows to be read from server statistics recording
	@Override
	public int getMonitorRecordingSize(String directory, String serverStatsFileName) throws ServiceException {
		CsvReader serverStatsReader = new CsvReader(directory + serverStatsFileName);
		return serverStatsReader.countRows();
	}

	@Override
	public List getMonitorRecording(String directory, String serverStatsFileName, String processorStatsFileName, String barNamesStr, String counterNamesStr,
			String rateNamesStr, int firstrow, int rowcount, boolean writeFile) throws ServiceException {

		if (log.isDebugEnabled()) {
			log.info("Entering getMonitorRecording: directory=" + directory + //
					" serverStatsFileName=" + serverStatsFileName + //
					"\n\tprocessorStatsFileName=" + processorStatsFileName + //
					"\n\tbarNames=" + barNamesStr + //
					"\n\tcounterNames=" + counterNamesStr + //
					"\n\trateNames=" + rateNamesStr + //
					" firstrow=" + firstrow + //
					" rowcount=" + rowcount);
		}

		SimpleDateFormat dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

		long startTime = System.currentTimeMillis();

		String barNames[] = barNamesStr.split(" ");
		String counterNames[] = counterNamesStr.split(" ");
		String rateNames[] = rateNamesStr.split(" ");

		String pathName = null;
		FileWriter writer = null;

		CsvReader serverStatsReader = new CsvReader(directory + serverStatsFileName);
		List serverStatsList = serverStatsReader.readRows(firstrow, rowcount);
		if (log.isDebugEnabled()) {
			log.info("Read " + serverStatsList.size() + " lines from server stats file " + directory + serverStatsFileName);
		}

		Date tod, prevTod = null;
		String todStr = null;
		Map servStatsMap; // current map of summary statistics for a server

		Map prevProcStatsMap = null;
		Map procStatsMap = null; // current map of statistics for a processor
		Long totalProcCount = null;
		Long prevTotalProcCount = null;

		CsvReader processorStatsReader = new CsvReader(directory + processorStatsFileName);

		int lastRow = serverStatsList.size() - 1;

		for (int r = 0; r < lastRow + 1; r++) {
			servStatsMap = (Map) serverStatsList.get(r);
			todStr = (String) servStatsMap.get("tod");

			// "2017/04/18 00:54:39"
			tod = null;
			try {
				tod = dateTime.parse(//
						(todStr.indexOf(".") < 0) ? //
						todStr + ".000" //
								: todStr);
			} catch (Throwable th) {
				ResourceEntry entry = new ResourceEntry("rules.ruleAction.ruleService.unableParseTOD.fmt.txt", //
						new String[] { directory + serverStatsFileName, "" + r, "" + servStatsMap.get("tod") });
				log.error(entry.getValue());
				th.printStackTrace();
				throw new ServiceException(entry, th);
			}

			procStatsMap = processorStatsReader.getValuesByKey("tod", todStr, "PROCESSOR_NAME");

			// skip the first line (no earlier statistics to subtract from it)
			// and lines without processor statistics
			if (r > 0 && procStatsMap.size() > 0) {

				totalProcCount = getProcessorSum("procCount", procStatsMap);

				if (totalProcCount == null || totalProcCount.longValue() == 0) {
					totalProcCount = prevTotalProcCount;
				}
				servStatsMap.put("totalTranCount", totalProcCount);
				servStatsMap.put("intervalElapsedMillisec", //
						// number of milliseconds in time interval between
						// current and previous samples
						(prevTod == null) ? null : new Long(tod.getTime() - prevTod.getTime()));

				// increase in transactions read
				servStatsMap.put("readCount", getProcessorIncrement("readCount", procStatsMap, prevProcStatsMap));
				// increase in transactions processed
				servStatsMap.put("procCount", getProcessorIncrement("procCount", procStatsMap, prevProcStatsMap));
				for (int i = 0; i < barNames.length; i++) {
					servStatsMap.put(barNames[i], getProcessorIncrement(barNames[i], procStatsMap, prevProcStatsMap));
				}

				for (int i = 0; i < counterNames.length; i++) {
					servStatsMap.put(counterNames[i], getProcessorIncrement(counterNames[i], procStatsMap, prevProcStatsMap));
				}

				for (int i = 0; i < rateNames.length; i++) {
					servStatsMap.put(rateNames[i], getProcessorIncrement(rateNames[i], procStatsMap, prevProcStatsMap));
				}

				if (writeFile) {
					String fileName = "activity" + serverStatsFileName.substring(4);
					pathName = directory + fileName;
					writer = addToCsv(
							directory, //
							fileName, //
							servStatsMap, //
							new String[] { "tod" }, //
							// replaceExisting
							(r == 1), //
							// writerToReuse
							writer,
							// leaveOpen
							(r < lastRow));
					serverStatsList.set(r, ""); // save memory
				}

				if (r == 1 && log.isDebugEnabled()) {
					log.info(r + " " + tod + ": " + servStatsMap.size() + " stats per row: " + servStatsMap.keySet());
				}
			}
			prevTod = tod;
			if (totalProcCount != null && totalProcCount.longValue() != 0) {
				prevTotalProcCount = totalProcCount;
			}
			prevProcStatsMap = procStatsMap;
		}

		processorStatsReader.close();

		if (writeFile) {
			// return the file path and the row count instead of the rows
			List exportInfo = new ArrayList();
			exportInfo.add(pathName);
			exportInfo.add(new Integer(serverStatsList.size()));
			log.info("Created file " + pathName + " with " + serverStatsList.size() + " rows");
			if (log.isDebugEnabled()) {
				log.info("Exported " + serverStatsList.size() + " lines in " + //
						(System.currentTimeMillis() - startTime) + " msec from server stats file " + directory + serverStatsFileName + //
						" to " + pathName);
			}
			return exportInfo;
		} else {
			// the first row read only serves as the baseline for the
			// increments, so remove it unless reading started at the first row
			if (firstrow > 1 && serverStatsList.size() > 0) {
				// e.g., original range of rows=[1,11] filtered to [2,11]
				serverStatsList.remove(0);
			}
		}
		if (log.isDebugEnabled()) {
			log.info("Processed " + serverStatsList.size() + " lines in " + //
					(System.currentTimeMillis() - startTime) + " msec from server stats file " + directory + serverStatsFileName);
		}
		return serverStatsList;
	}

	@Override
	public Integer getVnnMaxDataLength() throws ServiceException {
		return getMaxSegmentLength("V");
	}

	// sorted names of the files in dir that start with prefix and end with suffix
	@Override
	public String[] getDirList(String dir, String prefix, String suffix) {
		String[] files = new File(dir).list(new OnlyMatching(prefix, suffix));
		if (files == null) {
			files = new String[0];
		} else {
			Arrays.sort(files);
		}
		return files;
	}

	// only used by getMonitorRecording
	// starts from -1 so that an empty map gives null
	private Long getProcessorSum(String statName, Map procStatsMap) {
		long total = -1;
		Iterator it = procStatsMap.keySet().iterator();
		while (it.hasNext()) {
			String processorName = (String) it.next();
			Map map = (Map) procStatsMap.get(processorName);
			total += Long.parseLong((String) map.get(statName));
		}
		return (total == -1) ? null : new Long(total + 1);
	}

	// returns the name of the method that called this method
	public static String getMethodName() {
		Exception exception = new Exception();
		String callerMethodName = exception.getStackTrace()[1].getMethodName();
		return callerMethodName;
	}

	// only used by getMonitorRecording
	// numbers enumerating activity only increase from interval to interval,
	// barring software restart or number wrap; ignore those difference
	private Long getProcessorIncrement(String statName, Map procStatsMap, Map prevProcStatsMap) {
		long total = 0;
		Iterator it = procStatsMap.keySet().iterator();
		while (it.hasNext()) {
			String processorName = (String) it.next();
			Map map = (Map) procStatsMap.get(processorName);
			Map prevMap = (Map) prevProcStatsMap.get(processorName);
			if (prevMap != null && map != null) {
				String stat = (String) map.get(statName);
				String prevStat = (String) prevMap.get(statName);
				long diff = (stat != null && prevStat != null) ? Long.parseLong((String) map.get(statName)) - Long.parseLong((String) prevMap.get(statName)) : 0;
				if (diff > 0) {
					total += diff;
				}
			}
		}
		return new Long(total);
	}

	@Override
	public Integer getMaxHighlightLinkExpressionLength() throws ServiceException {
		if (maxHighlightExpressionLength == null) {
			maxHighlightExpressionLength = (int) getNumericProperty("max_highlight_expression_length", 4000);
		}
		return maxHighlightExpressionLength;
	}

	@Override
	public String getHighlightWhereClauseVerdict(String templateText, String transactionAcronym) throws ServiceException {
		String verdict = null;
		AlertType alertTypeInfo = getAlertTypeInfo(null).get(getHighlightAlertTypeCode());
		String highlightEntityKeyField = alertTypeInfo.getMessageKey();

		Map<String, Object> transaction = getTransactionDefinitionForAcronym(transactionAcronym);
		String transactionsTable = (String) transaction.get("RH_TABLE_NAME");

		Map params = new HashMap();
		params.put("entityKeyField", highlightEntityKeyField);
		params.put("transactionsTable", transactionsTable);
		params.put("whereClause", templateText);
		try {
			_transactionRepositoryDAO.getAll("testHighlightWhereClause", params, ITypeLiteral.MAP_SO.refClass());
		} catch (Exception ex) {
			Throwable cause = ex;
			Throwable lastCause;
			do {
				lastCause = cause;
				cause = cause.getCause();
			} while (cause != null);
			verdict = lastCause.getMessage();
			if (StringUtil.isEmptyIgnoreSpace(verdict)) {
				verdict = ex + "";
			}
			if (log.isDebugEnabled()) {
				log.info("Test WHERE: " + verdict + " params=" + params + "\n" + ex.getMessage());
			}
		}
		return verdict;
	}

	private boolean allowSmhAsSegmentKey() throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Enter allowSmhAsSegmentKey=" + allowSmhAsSegmentKey);
		}
		if (allowSmhAsSegmentKey == null) {
			allowSmhAsSegmentKey = getBooleanProperty("allow_smh_as_segment_key");
		}
		if (log.isDebugEnabled()) {
			log.info("Exit  allowSmhAsSegmentKey=" + allowSmhAsSegmentKey);
		}
		return allowSmhAsSegmentKey;
	}

	@Override
	public void getValuesToPreventLandlordEstimation(HttpServletRequest req, BusinessUnitItem businessUnit) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("businessUnit=" + businessUnit);
		}
		if (businessUnit == null //
				|| AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())//
				|| businessUnit.getRootMultiOrgNodeKey().trim().length() < getTenantLength()
						.intValue()) {
			req.setAttribute("noLandlordEstimation", Boolean.TRUE);
			req.setAttribute("estimationBusinessUnitName",
					businessUnit == null ? " " : StringUtils.getJavascriptSafeString(businessUnit.getBuName()));
		} else {
			req.setAttribute("noLandlordEstimation", Boolean.FALSE);
			req.setAttribute("estimationBusinessUnitName", " ");
		}
	}

	class OnlyMatching implements FilenameFilter {
		String prefix;
		String suffix;

		OnlyMatching(String prefix, String suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
		}

		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(prefix) && filename.endsWith(suffix);
		}
	}

	public List getCallResults() throws ServiceException {
		List callResults = _dao.getAll("getCallResults", new HashMap(), LabelValueBean.class);

		return callResults;
	}

	/*
	 * Runs the command and returns its stderr followed by its stdout. Fails when
	 * the command does not exit with code zero.
	 */
	@Override
	public String runOperatingSystemCommand(String command,int waitMillis) throws ServiceException, OperatingSystemCommandFailedException {
		return runOperatingSystemCommand(command, waitMillis, null);
	}

	@Override
	public String runOperatingSystemCommand(String command, int waitMillis, String eofString) throws ServiceException, OperatingSystemCommandFailedException {
		String response = null;
		OutHandler stdoutThread = null;
		OutHandler stderrThread = null;
		StringBuffer stdoutBuf = new StringBuffer();
		StringBuffer stderrBuf = new StringBuffer();
		Process proc = null;
		try {
			List<String> commandList = new ArrayList<String>(Arrays.asList(StringUtil.parse(command)));
			ProcessBuilder pb = new ProcessBuilder(commandList);
			proc = pb.start();

			// collect output messages
			stdoutThread = new OutHandler(proc.getInputStream(), "stdout", command, stdoutBuf, eofString);
			stdoutThread.start();

			// collect error messages
			stderrThread = new OutHandler(proc.getErrorStream(), "stderr", command, stderrBuf, eofString);
			stderrThread.start();

			// wait up to waitMillis for the thread to finish
			if (waitMillis > 0) {
				stdoutThread.join(waitMillis);
			} else {
				stdoutThread.join(); // join() = join(0);
			}
			stdoutThread.interrupt();
			if (log.isDebugEnabled()) {
				log.info("stdout from " + command + "\n" + stdoutBuf);
			}

			// wait up to waitMillis more milliseconds for the thread to finish
			if (waitMillis > 0) {
				stderrThread.join(waitMillis);
			} else {
				stderrThread.join(); // join() = join(0);
			}
			stderrThread.interrupt();
			// both streams ended: wait for the exit, which can come just after they close
			if (eofString == null && !stdoutThread.isAlive() && !stderrThread.isAlive()) {
				proc.waitFor();
			}
			if (log.isDebugEnabled()) {
				log.info("stderr from " + command + "\n" + stderrBuf);
			}
		} catch (IOException e) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.osCommandFailed.fmt.txt", //
					new String[] { command, e.getMessage() }), e);
		} catch (InterruptedException e) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.osCommandInterrupted.fmt.txt", //
					new String[] { command, e.getMessage() }), e);
		} finally {
			// stop reading the output of the subprocess
			try{stdoutThread.interrupt();}catch(Throwable th){}
			try{stderrThread.interrupt();}catch(Throwable th){}
		}

		response = stderrBuf.append(stdoutBuf).toString();

		ResourceEntry res = null;
		// stays -1 unless the exit code could be read
		int rc = -1;
		// the exit code is only checked when no end-of-output marker is given
		if (eofString == null) {
			try {
				if (proc == null) {
					res = new ResourceEntry("rules.ruleAction.ruleService.commandFailedBeforeInit.txt");
				} else {
					// exitValue throws IllegalThreadStateException if
					// the process is still running
					rc = proc.exitValue();
					if (rc == 0) {
						res = new ResourceEntry("rules.ruleAction.ruleService.commandExitedWithCodeZero.txt");
					} else {
						res = new ResourceEntry("rules.ruleAction.ruleService.commandExitedWithCode.fmt.txt", //
								new String[] { "" + rc, command });
					}
				}
			} catch (IllegalThreadStateException itx) {
				proc.destroy();
				if (waitMillis == 0) {
					res = new ResourceEntry("rules.ruleAction.ruleService.commandInterrupted.txt");
				} else {
					res = new ResourceEntry("rules.ruleAction.ruleService.commandInterruptedAfter.fmt.txt", //
							new String[] { "" + waitMillis });
				}
			}
			if (rc != 0) {
				log.error(res.getValue());
				log.error(response);
				OperatingSystemCommandFailedException osx = new OperatingSystemCommandFailedException(res);
				osx.setLogMessages(response);
				throw (osx);
			}
		}

		return response;
	}

	class OutHandler extends Thread {
		StringBuffer lines;
		InputStream is;
		String type;
		String command;
		String eofString;

		public OutHandler(InputStream is, String type, String command, StringBuffer lines, String eofString) {
			this.is = is;
			this.type = type;
			this.lines = lines;
			this.command = command;
			this.eofString = eofString;
		}

		@Override
		public void run() {
			long elapsedTime = System.currentTimeMillis();
			String thisThread = Thread.currentThread().toString();
			String terminationReason = null;

			if (log.isDebugEnabled()) {
				log.info("Start " + thisThread + " for " + type + //
						" messages from command: " + command);
			}

			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while ((line = br.readLine()) != null && (eofString == null || !line.equals(eofString))) {
					if (lines != null) {
						// lines are collected with \r\n endings
						lines.append(line + "\r\n");
					}
				}
				terminationReason = Thread.interrupted() ? "Interrupt" : "End";
			} catch (IOException ioe) {
				terminationReason = "Fail";
				log.error("Error reading " + type + " messages in " + thisThread + " from command: " + command);
				ioe.printStackTrace();
			} finally {
				elapsedTime = System.currentTimeMillis() - elapsedTime;
				if (log.isDebugEnabled()) {
					log.info(terminationReason + " " + thisThread + " after " + elapsedTime + " msec for " + type + //
							" messages from command: " + command);
				}
			}
		}
	}

	class IgnoreCaseComparator implements Comparator {
		/**
		 * Used for comparison with ignore case
		 */
		@Override
		public int compare(Object o1, Object o2) {
			if ((o1 == null) && (o2 == null)) {
				return 0;
			} else if (o1 == null) {
				return -1;
			} else if (o2 == null) {
				return 1;
			}
			return o1.toString().toUpperCase().compareTo(o2.toString().toUpperCase());
		}
	}

	public MultiOrgNode addNode(MultiOrgNode parent, String name) throws ServiceException {
		return null;
	}

	public void deleteNode(MultiOrgNode node) throws ServiceException {
	}

    @Override
    public List<Map<String, Object>> getTestwareData(String testwareSelectStatement) {
        log.info("TESTSQL: " + testwareSelectStatement);
        Map params = new HashMap<>();
        params.put("testwareSelectStatement", testwareSelectStatement);
        return _dao.getAll("getTestwareData", params, ITypeLiteral.MAP_SO.refClass());
    }

    @Override
    public void checkForPrivilege(String privName, String noteLocation) throws AuthorizationException {
        if (!this._authorizationManager.isAuthorizedForPrivilege(privName)) {
            throw new AuthorizationException(new ResourceEntry("rules.privilege.unauthorized.for.service.fmt.txt", new String[] {noteLocation}));
        }

        if (log.isDebugEnabled()) {
            log.info("Successfully Checked for Privilege " + privName + " for " + noteLocation);
        }
    }

    @Override
    public boolean hasPrivilege(String privName) {
        boolean privileged = false;
        try {
            privileged = this._authorizationManager.isAuthorizedForPrivilege(privName);
        } catch (AuthorizationException aex) {
            // no privilege, so just return false
        }
        if (log.isDebugEnabled()) {
            log.info("Privilege for " + privName + ": " + privileged);
        }
        return privileged;
    }

    public Integer deploy(StringWriter messageWriter, boolean doPostRuleGenCommand, boolean generateOnlyStubFile)
            throws ServiceException {
        return null;
    }

    public DeploymentPackage getDeploymentInfo(String multiOrgNodeKey, Long businessUnitId) throws ServiceException {
        // compares the current rules in "Production" and "Testing" workflow state with those in the
        // most recently deployed build, matching rules by baseRuleId.
        // Rule version and timestamp are compared to determine if a rule has been updated since last deployment.
        DeploymentPackage deploymentPackage = new DeploymentPackage();
        List<RuleItemListEntry> additions = new ArrayList<>();
        List<RuleItemListEntry> updates = new ArrayList<>();
        List<RuleItemListEntry> deactivations = new ArrayList<>();
        deploymentPackage.setKey(multiOrgNodeKey);      // tenant
        Map<String, Object> map = (Map) _dao.get("getMostRecentDeployment", multiOrgNodeKey, ITypeLiteral.MAP_SO.refClass());
        List<RuleItemListEntry> lastDeploymentPackageRules;
        if (map != null) {
            deploymentPackage.setLastDeploymentTimestamp((Date)map.get("createTimestamp"));
            HashMap params = new HashMap();
            params.put("id", map.get("id"));
            if (businessUnitId != null) {
                params.put("businessUnitId", businessUnitId);
            }
            lastDeploymentPackageRules = _dao.getAll("getBuildRules", params, RuleItemListEntry.class);
        } else {
            lastDeploymentPackageRules = new ArrayList<>();
        }

        HashMap<Integer, RuleItemListEntry> lastDeploymentProductionRuleMap = new HashMap<>();
        HashMap<Integer, RuleItemListEntry> lastDeploymentTestingRuleMap = new HashMap<>();
        Iterator<RuleItemListEntry> itr = lastDeploymentPackageRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry item = itr.next();
            if (item.getWorkflowState().compareTo("Production") == 0) {
                lastDeploymentProductionRuleMap.put(item.getBaseRuleId(), item);
            } else {
                lastDeploymentTestingRuleMap.put(item.getBaseRuleId(), item);
            }
        }

        List<RuleItemListEntry> productionRules = new ArrayList<>();
        List<RuleItemListEntry> testingRules = new ArrayList<>();
        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, multiOrgNodeKey, businessUnitId);

        HashMap<Integer, RuleItemListEntry> thisDeploymentTestingRuleMap = new HashMap<>();
        itr = testingRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry item = itr.next();
            thisDeploymentTestingRuleMap.put(item.getBaseRuleId(), item);
        }
        HashMap<Integer, RuleItemListEntry> thisDeploymentProductionRuleMap = new HashMap<>();
        itr = productionRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry item = itr.next();
            thisDeploymentProductionRuleMap.put(item.getBaseRuleId(), item);
        }
        // check for deletions
        itr = lastDeploymentPackageRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry oldDeploymentRuleVersion = itr.next();
            if (oldDeploymentRuleVersion.getWorkflowState().compareTo("Production") == 0) {
                RuleItemListEntry newDeploymentRuleVersion = thisDeploymentProductionRuleMap.get(oldDeploymentRuleVersion.getBaseRuleId());
                if (newDeploymentRuleVersion == null) {
                    deactivations.add(oldDeploymentRuleVersion);
                }
            }
        }
        // check for new and updated rules
        itr = productionRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry newDeploymentRuleVersion = itr.next();
            RuleItemListEntry oldDeploymentRuleVersion = lastDeploymentProductionRuleMap.get(newDeploymentRuleVersion.getBaseRuleId());
            if (oldDeploymentRuleVersion == null) {
                additions.add(newDeploymentRuleVersion);
            } else if (oldDeploymentRuleVersion.getVersion() != newDeploymentRuleVersion.getVersion()) {
                updates.add(newDeploymentRuleVersion);
            }
        }

        // check for changes in state of testing rules
        itr = lastDeploymentPackageRules.iterator();
        while (itr.hasNext()) {
            RuleItemListEntry oldDeploymentRuleVersion = itr.next();
            if (oldDeploymentRuleVersion.getWorkflowState().compareTo("Testing") == 0) {
                RuleItemListEntry newDeploymentRuleVersion = thisDeploymentTestingRuleMap.get(oldDeploymentRuleVersion.getBaseRuleId());
                if (newDeploymentRuleVersion == null) {
                    // may have been promoted to production
                    newDeploymentRuleVersion = thisDeploymentProductionRuleMap.get(oldDeploymentRuleVersion.getBaseRuleId());
                    if (newDeploymentRuleVersion != null) {
                        updates.add(newDeploymentRuleVersion);
                    }
                } else {
                    // compare last update time for this version
                    if (newDeploymentRuleVersion.getLastUpdateTimestampUtcMillis() != oldDeploymentRuleVersion.getLastUpdateTimestampUtcMillis()) {
                        updates.add(newDeploymentRuleVersion);
                    }
                }
            }
        }
        deploymentPackage.setAdditions(additions);
        deploymentPackage.setUpdates(updates);
        deploymentPackage.setDeactivated(deactivations);

        return deploymentPackage;
    }

    @Override
    public List<DeploymentPackage> getDeploymentList() throws ServiceException {
        // note: we use the tenant key as the package key
        List<DeploymentPackage> deployments = new ArrayList<>();
        List<MultiOrgNode> MultiOrgNodeList = _multiOrgService.getMultiOrgNodeListInAlphabeticalOrder(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);
        Iterator<MultiOrgNode> itr = MultiOrgNodeList.iterator();
        while (itr.hasNext()) {
            MultiOrgNode node = itr.next();
            DeploymentPackage deploymentPackage = getDeploymentInfo(node.getKey(), null);
            deployments.add(deploymentPackage);
            deploymentPackage.setName(node.getLabel());
            deploymentPackage.setId(node.getId());
        }
        return deployments;
    }

    @Override
    public Build getBuild(Integer buildId) throws ServiceException {
        BuildImpl build = _dao.get("getBuild", buildId, BuildImpl.class);
        return build;
    }

    @Override
    public List<Long> getMatchingUserVarSegmentIdsForTenants(List<MultiOrgNode> tenantMultiOrgNodes, String definer) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Enter getMatchingUserSegmentsForTenants: " + StringUtils.join(tenantMultiOrgNodes, "\n"));
        }
        Map params = new HashMap();
        params.put("segmentMultiOrgNodes", tenantMultiOrgNodes);
        params.put("definer", definer);
        List<Map<String, Object>> matchingSegmentList = _dao.getAll("getMatchingSegmentsForTenants", params, ITypeLiteral.MAP_SO.refClass());
        Map<Integer, Map<String, Long>> morgIdToCharKeys = new HashMap();
        for (Map<String, Object> segmentRow : matchingSegmentList) {
            Integer morgId = ((Number)segmentRow.get("TENANT_MULTI_ORG_ID")).intValue();
            Map<String, Long> charKeys = morgIdToCharKeys.get(morgId);
            if (charKeys == null) {
                morgIdToCharKeys.put(morgId, (charKeys = new HashMap<String, Long>()));
            }
            charKeys.put("" + segmentRow.get("SEGMENT_PREFIX_CHAR") + segmentRow.get("SEGMENT_KEY_FIELD_NAMES"), ((Number)segmentRow.get("SEGMENT_ID")).longValue());
        }
        Collection<Long> matchingSegments = new ArrayList<>();
        Map<String, Long> referenceCharKeys = morgIdToCharKeys.get(tenantMultiOrgNodes.get(0).getId());
        if (referenceCharKeys != null && referenceCharKeys.size() != 0) {
            if (tenantMultiOrgNodes.size() == 1) {
                matchingSegments = referenceCharKeys.values();
            } else if (tenantMultiOrgNodes.size() > 1) {
                // keep only the segments that every tenant has
                for (String charKey : referenceCharKeys.keySet()) {
                    boolean segmentIsInAllTenants = true;
                    for (int ii = 1; ii < tenantMultiOrgNodes.size(); ii++) {
                        MultiOrgNode tenantMultiOrgNode = tenantMultiOrgNodes.get(ii);
                        Map<String, Long> tenantCharKeys = morgIdToCharKeys.get(tenantMultiOrgNode.getId());
                        if (tenantCharKeys == null || !tenantCharKeys.containsKey(charKey)) {
                            segmentIsInAllTenants = false;
                            break;
                        }
                    }
                    if (segmentIsInAllTenants) {
                        matchingSegments.add(referenceCharKeys.get(charKey));
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.info("Exit getMatchingUserSegmentsForTenants: " + StringUtils.toString(matchingSegments));
        }
        return new ArrayList<Long>(matchingSegments);
    }

    @Override
    public List<Long> getMatchingVarFieldIdsForTenants(List<MultiOrgNode> tenantMultiOrgNodes) throws ServiceException {
        if (log.isDebugEnabled()) {
            log.info("Enter getMatchingUserVariablesForTenants: " + StringUtils.join(tenantMultiOrgNodes, "\n"));
        }
        Map params = new HashMap();
        params.put("segmentMultiOrgNodes", tenantMultiOrgNodes);
        List<Map<String, Object>> matchingVariableList = _dao.getAll("getMatchingVariablesForTenants", params, ITypeLiteral.MAP_SO.refClass());
        if (log.isDebugEnabled()) {
            log.info("matchingVariableList: " + StringUtils.join(matchingVariableList, "\n"));
        }
        Map<Integer, Map<String, Long>> morgIdToCharKeyTypeNames = new HashMap();
        for (Map<String, Object> fieldRow : matchingVariableList) {
            Long fieldId = ((Number)fieldRow.get("FIELD_ID")).longValue();
            String prefixChar = (String)fieldRow.get("SEGMENT_PREFIX_CHAR");
            String keyFieldNames = ((String)fieldRow.get("SEGMENT_KEY_FIELD_NAMES")).trim();
            String variableType = ((String)fieldRow.get("VARIABLE_TYPE")).trim();
            Integer fieldLength = ((Number)fieldRow.get("FIELD_LENGTH")).intValue();
            String fieldName = ((String)fieldRow.get("FIELD_NAME")).trim();
            Integer morgId = ((Number)fieldRow.get("TENANT_MULTI_ORG_ID")).intValue();
            Map<String, Long> charKeyTypeNames = morgIdToCharKeyTypeNames.get(morgId);
            if (charKeyTypeNames == null) {
                morgIdToCharKeyTypeNames.put(morgId, (charKeyTypeNames = new HashMap<String, Long>()));
            }
            charKeyTypeNames.put("" + prefixChar + " " + keyFieldNames + " " + variableType + fieldLength +   " " + fieldName, fieldId);
        }
        if (log.isDebugEnabled()) {
            log.info("morgIdToCharKeyTypeNames: " + StringUtils.join(morgIdToCharKeyTypeNames, "\n"));
        }
        Collection<Long> matchingVariables = new ArrayList<>();
        Map<String, Long> referenceCharKeyTypeNames = morgIdToCharKeyTypeNames.get(tenantMultiOrgNodes.get(0).getId());
        if (referenceCharKeyTypeNames != null && referenceCharKeyTypeNames.size() != 0) {
            if (tenantMultiOrgNodes.size() == 1) {
                matchingVariables = referenceCharKeyTypeNames.values();
            } else if (tenantMultiOrgNodes.size() > 1) {
                // keep only the variables that every tenant has
                for (String charKeyTypeName : referenceCharKeyTypeNames.keySet()) {
                    boolean variableIsInAllTenants = true;
                    for (int ii = 1; ii < tenantMultiOrgNodes.size(); ii++) {
                        MultiOrgNode tenantMultiOrgNode = tenantMultiOrgNodes.get(ii);
                        Map<String, Long> tenantCharKeyTypeNames = morgIdToCharKeyTypeNames.get(tenantMultiOrgNode.getId());
                        if (tenantCharKeyTypeNames == null || !tenantCharKeyTypeNames.containsKey(charKeyTypeName)) {
                            variableIsInAllTenants = false;
                            break;
                        }
                    }
                    if (variableIsInAllTenants) {
                        matchingVariables.add(referenceCharKeyTypeNames.get(charKeyTypeName));
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.info("Exit getMatchingUserVariablesForTenants: " + StringUtils.toString(matchingVariables, "\n"));
        }
        return new ArrayList<Long>(matchingVariables);
    }

    @Override
    public void createDirectoryViaSAS(String directory, boolean enableGlobalWrite) throws ServiceException {
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(this.getUser());
        SasBuffer sasStmts = new SasBuffer();
        String globalWrite = "global_write=N";
        if (enableGlobalWrite) {
            globalWrite = "global_write=Y";
        }
        sasStmts.appendSasStmt("%utl_create_directory(" + directory + "," + globalWrite + ");");
        log.info("Creating directory " + directory + " using SAS: " + sasStmts.toString());
        sasServer.runStatements(sasStmts.toString());
        int errorCount = sasServer.getErrorCount();
        if (errorCount > 0) {
            String msg = "Error creating directory " + directory;
            log.warn(msg + ": " + sasServer.getErrorMessages());
            log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.createDirectoryFailed.fmt.txt", new String[]{ directory }));
        }
        int warningCount = sasServer.getWarningCount();
        if (warningCount > 0) {
            log.info("Warnings issued creating directory " + directory + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
        }
        // wait up to 10 seconds for the directory to become visible
        File f = null;
        boolean found = false;
        for (int retryCount = 0; retryCount < 10; ++retryCount) {
            f = new File(directory);
            if (f.exists()) {
                found = true;
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {}
        }
        if (!found) {
            log.warn("Directory " + directory + " not visable after 10 seconds!");
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.createDirectoryFailed.fmt.txt", new String[]{ directory }));
        }
    }

    @Override
    public List<Map<String,Object>> getDeploymentBuilds() throws ServiceException {
        return this._dao.getAll("getDeploymentBuilds", null, ITypeLiteral.MAP_SO.refClass());
    }

    public void getBuildsForTransactionPeriod(List<RuleItem> rules, Date startUTCDateTime, Date endUTCDateTime, List<Build> builds) throws ServiceException {
        List<String> tables = this.getTransactionTableNamesForRules(rules);
        if (tables == null || tables.isEmpty()) {
            // back out if there are no tables used by the rules
            return;
        }
        Map params = new HashMap();

        params.put("startUTCDateTime", startUTCDateTime);
        params.put("endUTCDateTime", endUTCDateTime);
        params.put("tables", tables);
        // get the lowest build id that contains this period of time for
        // this set of tables.
        Integer startBuildId = _transactionRepositoryDAO.get("getMinBuildIdForTransactionPeriod", params, Integer.class);
        if (startBuildId != null) {
            // get the highest build id for this period
            Integer endBuildId = _dao.get("getMaxBuildIdForTransactionPeriod", params, Integer.class);
            params.clear();
            params.put("startBuildId", startBuildId);
            params.put("endBuildId", endBuildId);
            // include deleted builds
            params.put("includeDeleted", true);
            builds.addAll(this._dao.getAll("getBuilds", params, Build.class));
            if (builds != null && builds.size() > 0) {
                Build earliestBuild = builds.get(0);
                log.info("Use the follow build information for estimation: ");
                for (Build build : builds) {
                    log.info("Build " + build.getId() + " occured on " + build.getCreateTimestamp());
                }
            }
        }
    }

    public boolean hasROBUsage(List<RuleItem> ruleItems) throws ServiceException {
        Set variableIdSet = new HashSet();
        for (RuleItem ruleItem : ruleItems) {
            variableIdSet.addAll(ruleItem.getUsedVariableIds());
        }

        if (log.isDebugEnabled()) {
            log.debug("Deployable variableIdSet: " + variableIdSet);
        }
        if (variableIdSet.size() > 0) {
            Map params = new HashMap();
            params.put("segmentFieldIds", Arrays.asList(variableIdSet.toArray()));
            params.put("sortByBuildId", "1");
            params.put("needKeyField", "1");
            List<SystemVariable> variables = this._dao.getAll("getSystemVariable", params, SystemVariable.class);
            for (Iterator it = variables.iterator(); it.hasNext();) {
                SystemVariable var = (SystemVariable)it.next();
                if (var.getName().startsWith("rob")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ExpressionAction getExpressionAction(int actionId)  throws ServiceException {
        ExpressionAction ea = _dao.get("getExpressionAction", actionId, ExpressionAction.class);
        return ea;
    }

    public List<ExpressionAction> getExpressionActionsForTranType(int tranTypeId, int businessUnitId) throws ServiceException {
        Map<String, Object> params = new HashMap<>();
        params.put("tranTypeId", tranTypeId);
        params.put("businessUnitId", businessUnitId);

        return _dao.getAll("getExpressionActions", params, ExpressionAction.class);
    }

    @Override
    public boolean getEncoding() throws ServiceException {
        Encoding.ASCII.setCharsetName(getProperty("midtier_encoding_charset_name_for_java"));
        Encoding.EBCDIC.setCharsetName(getProperty("mainframe_encoding_charset_name_for_java"));

        return true;
    }

    @Override
    public List<AlertType> getAlertTypes() throws ServiceException {
        boolean enableXams = getBooleanProperty("webapp.enableXAMS");
        Map params = new HashMap<>();

        if (enableXams) {
            // The following param is for XAMS
            params.put("enableXams", "1");
        }

        List<AlertType> alertTypes = _dao.getAll("getAllAlertTypeInfo", params, AlertType.class);
        return alertTypes;
    }
	
	public void downloadLookupListContent(String inds, String fileType, HttpServletResponse res) throws ServiceException, OptimisticLockException{
        String sourceFilename = "";
        String tempSASds = "";
		boolean removeTempFile = false;
		String downloadedFilename = null;
		
		if (LookupListImpl.isContentCsv(inds)) {
			sourceFilename = getLookupListLocationWeb() + inds;
			downloadedFilename = inds;
		} else if (LookupListImpl.isContentSor(inds)) {
			boolean isCSV = "csv".equals(fileType);
			String fileNameExtension = isCSV ? ".csv" : ".sas7bdat";
			Integer lookupListId = Integer.parseInt(inds.substring(0,inds.indexOf(".")));
			LookupList lookupList = getLookupList(lookupListId);
			
			tempSASds = "t" + inds.substring(0,inds.indexOf(".")) + "_" + System.currentTimeMillis();
			// set downloaded filename to be "l" instead of the "t" of the temp file
			sourceFilename = getLookupListLocationWeb() + tempSASds + fileNameExtension;
			removeTempFile = true;
        	
        	downloadedFilename = "l" + inds.substring(0,inds.indexOf(".")) + fileNameExtension;

        	// Prepare SAS statements
            SasBuffer sasStmts = new SasBuffer();
            if (isCSV) {
                sasStmts.appendLineEnd("proc export data=WORK.SOR_VIEW");
                sasStmts.appendLineEnd("outfile='" + getLookupListLocationSas()
                    + tempSASds + fileNameExtension + "'");
                sasStmts.appendLineEnd("dbms=csv");
                sasStmts.appendSasStmt("replace");
                sasStmts.appendSasStmt("run");                	
            } else {
            	sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas() + "\"");
            	sasStmts.appendSasStmt("data LOOKLIB." + tempSASds);
            	sasStmts.appendSasStmt("   set WORK.SOR_VIEW");
            	sasStmts.appendSasStmt("run");  
            }
            log.info("Extracting lookuplist from SOR using SAS: " + sasStmts.toString());
            
            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
			sasServer.initServerForLookupListQuery(
			    getLookupList_SOR_StorageSqlSetupCode(lookupList) + sasStmts);
            
            int errorCount = sasServer.getErrorCount();
            if (errorCount > 0) {
                String msg = "Error decrypting lookuplist " + inds;
                log.warn(msg + ": " + sasServer.getErrorMessages());
                log.info("SAS LOG: " 
                    + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
            int warningCount = sasServer.getWarningCount();
            if (warningCount > 0) {
                log.info("Warnings issued decrypting lookuplist " + inds
                    + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
        } else {		
			// Retrieve A list that has been deployed
        	LookupList listInfo = new LookupListImpl();
        	listInfo.setName(getLookupListLocationWeb());
        	listInfo.setInds(inds);
        	downloadedFilename = inds;		
            tempSASds = 
                inds.substring(0,inds.indexOf(".")) + "_" + System.currentTimeMillis();

            sourceFilename = getLookupListLocationWeb() + tempSASds + "."
                + inds.substring(inds.indexOf(".")+1);
			removeTempFile = true;
            
            RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());

    		// Prepare SAS statements
            SasBuffer sasStmts = new SasBuffer();
            sasStmts.appendSasStmt("libname LOOKLIB  \"" + getLookupListLocationSas() + "\"");
            sasStmts.appendSasStmt("data LOOKLIB." + tempSASds);
    		sasStmts.appendSasStmt("   set LOOKLIB." + 
                this.removeExtension(inds) + "(read=\"%superq(saslkupw)\")");
            
            String formatStmt = this.getLookupListFormatStmt(inds, true);
           if (formatStmt!=null && formatStmt.isEmpty()==false){
              sasStmts.appendSasStmt(formatStmt);
           }
    		sasStmts.appendSasStmt("run");            
    		log.info("Decrypting lookuplist using SAS: " + sasStmts.toString());
            sasServer.runStatements(sasStmts.toString());
            
            int errorCount = sasServer.getErrorCount();
            if (errorCount > 0) {
                String msg = "Error decrypting lookuplist " + inds;
                log.warn(msg + ": " + sasServer.getErrorMessages());
                log.info("SAS LOG: " 
                    + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
            int warningCount = sasServer.getWarningCount();
            if (warningCount > 0) {
                log.info("Warnings issued decrypting lookuplist " + inds
                    + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
            }
		}
		
		PathValidator pv = new PathValidator();		
		if ( pv.isInBlackList(sourceFilename)
				|| !isInLookupListFolder(getLookupListLocationWeb(), sourceFilename)) {
                   // file path is not valid
                   throw new ServiceException(
                       new ResourceEntry("rules.lookupLists.file.invalid.path.txt"));
		}	
		
		File file = new File( sourceFilename );

		if(file.exists() && file.canRead() && file.isFile()){			
			FileInputStream fis = null;
			ServletOutputStream out = null;
			res.setContentType("APPLICATION/OCTET-STREAM");
			res.setHeader("Content-Disposition","attachment; filename=\"" + downloadedFilename + "\"");
			try{							
				out = res.getOutputStream();			  									
				fis = new FileInputStream(sourceFilename);									
								
				byte[] buffer = new byte[8192];
			    int nRead;
			    while ((nRead = fis.read(buffer, 0, buffer.length)) != -1) {
			        out.write(buffer, 0, nRead);
			    }			    				
			    
			}catch(Throwable th){							
				log.error("Download failed because of " + th.getMessage() + ": " +
						"user=" + getUser() + " file=" + sourceFilename +
                        "\n" + StringUtils.getPartialStackTrace(th,999));
				Throwable th1 = th.getCause();
				
				if (removeTempFile) {
					if (!file.delete()) {
	                	log.warn("Unable to delete decrypted file " + file.getAbsolutePath());
	                }
				}			    
			    while (th1!=null){
			        th1 = th1.getCause();
			    }				
			    return;
			}finally{
				if (fis!=null){
					try{
						fis.close();
					}catch(Throwable th){					  
					}
				}
				if (out!=null){
					try{									
						out.close();
					}catch(Throwable th){					  
					}
				}
				
				if (removeTempFile) {
					if (!file.delete()) {
	                	log.warn("Unable to delete decrypted file " + file.getAbsolutePath());
	                }
				}
			}			
		}else{			
			String msg = null;
			MessageResources msgs =	MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
			
			if (!file.exists()){			
				msg = msgs.getMessage("rules.lookupLists.download.file.not.found.fmt.txt", sourceFilename);
			}else if (!file.canRead()){			
				msg = msgs.getMessage("rules.lookupLists.download.file.not.readable.fmt.txt", sourceFilename);
			}else if (!file.isFile()){			
				msg = msgs.getMessage("rules.lookupLists.download.file.not.file.fmt.txt", sourceFilename);
			}else{
				msg = msgs.getMessage("rules.lookupLists.download.file.failed", sourceFilename);
			}								

			ServiceException ex = new ServiceException(msg);
			throw ex;
		}				
	}

    public void deployLookupListContent(final List<LookupList> lookupLists) throws ServiceException {
    	
    	for (LookupList listInfo: lookupLists) {

            String publishFullyQrceFilename = "";
            String publishFilename = "";
    		boolean removeTempFile = false;
    		String downloadedFilename = null;
    		if (listInfo.getStorageType() != LookupList.LookupListStorageType.SOR){
    			continue;
    		}
    		
        	Date lastUpdated = new Date();
        	Date lastDeployed = new Date();
        	boolean reDeployList = false;
        	
        	//Check if the file is already published and compare the datetime
           	Path file = Paths.get(this.getLookupListLocationWeb() + 
               "sor_" + listInfo.getId() + ".sas7bdat");
           	if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)){
           		//Get the creation date of an already deployed file                			
           		BasicFileAttributes attr = null;
           		try {
					attr = Files.readAttributes(file, BasicFileAttributes.class);
				} catch (IOException e) {					
					e.printStackTrace();
				}                			
           		FileTime t = attr.creationTime();    
           		lastDeployed.setTime(t.toMillis());
           		//The last update on the lookuplist metadata                			
           		lastUpdated = listInfo.getRefreshDate(); 
           		if (lastUpdated==null){
           			reDeployList=true;
           		}else if (lastUpdated.after(lastDeployed)){ //lastUpdated is more recent
           			reDeployList=true;
           		}
           	}else{
           		reDeployList=true;
           	}    	
    	
       		if (reDeployList){
    			//The lookup is not published (sas dataset does not exist or the lookup has more recent metadata
       			
       			//The lookup list will be published as a sas dataset
       			publishFilename = "sor_" + listInfo.getId();
       			String publishFullyQualifiedFilename = this.getLookupListLocationWeb() +  
       					   publishFilename + ".sas7bdat";
    			// Prepare SAS statements
                SasBuffer sasStmts = new SasBuffer();
                sasStmts.appendSasStmt("libname LOOKLIB  \"" + this.getLookupListLocationSas() + "\"");
                sasStmts.appendSasStmt("data LOOKLIB." + publishFilename + "(encrypt=yes " + 
                    "read=\"%superq(saslkupw)\")");
                sasStmts.appendSasStmt("   set WORK.SOR_VIEW");
                sasStmts.appendSasStmt("run");
                log.info("Extracting lookuplist from SOR using SAS: " + sasStmts.toString());
                
                RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(_authorizationManager.getUsername());
                try {
    				sasServer.initServerForLookupListQuery(
                        getLookupList_SOR_StorageSqlSetupCode(listInfo) + sasStmts);
    			} catch (Exception e) {
    	        	ResourceEntry r = new ResourceEntry("rules.ruleAction.buildService.lookupListPublishError.fmt.txt",
    	            			               new String[]{listInfo.getName(), listInfo.getId().toString()});
    	    		this.log.info(r.getValue() + ": " + sasServer.getErrorMessages());       		    		     		
    	        	throw new ServiceException(r.getValue() + e.getMessage());
    			}
                
                int errorCount = sasServer.getErrorCount();
                if (errorCount > 0) {
                	ResourceEntry r = new ResourceEntry("rules.ruleAction.buildService.lookupListPublishError.fmt.txt",
        			               new String[]{listInfo.getName(), listInfo.getId().toString()});
            		this.log.info(r.getValue() + ": " + sasServer.getErrorMessages());
            		this.log.info("SAS LOG: " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
                	throw new ServiceException(r.getValue());
                }
                int warningCount = sasServer.getWarningCount();
                if (warningCount > 0) {
                	this.log.info("Warnings issued extracting lookuplist " + listInfo.getId()
                        + ": " + StringUtils.join(sasServer.getLogLines(), "\r\n"));
                }
    		}
    	}
    }

	public void activateLookuplist(LookupList lookupList)
			throws OptimisticLockException {
		try {
			_dao.update("activateLookupList", lookupList);
		} catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(lookupList.getName());
		}
	}

	public void deactivateLookuplist(LookupList lookupList)
			throws OptimisticLockException, LookupListInUseException {
		ensureLookupListNotInUse(lookupList);
		
		try {
			_dao.update("deactivateLookupList", lookupList);
		} catch (NoRecordsUpdatedException nux) {
			throw new OptimisticLockException(lookupList.getName());
		}
	}

	private void ensureLookupListNotInUse(LookupList lookupList) throws LookupListInUseException {
		if(lookupList.getRuleCount() != null && lookupList.getRuleCount() > 0){
			throw new LookupListInUseException(lookupList.getName());
		}
	}

    @Override
    public List<Long> getTransactionTypesForWorkingBusinessUnit() throws ServiceException {
    	return _dao.getAll("getTransactionTypesForWorkingBusinessUnit",_authorizationManager.getWorkingBusinessUnitItem().getBuId(), Long.class);
    }

    public LookupList getAnalystAccessibleList(Integer lookupListId) throws ServiceException {
		Map params = new HashMap();
		List lookupListIds = new ArrayList();
		lookupListIds.add(lookupListId);
		params.put("lookupListIds", lookupListIds);
		List definitions = _dao.getAll("getLookupListDefinitions", params, LookupList.class);
		// check to make sure single record returned
		if(definitions==null || definitions.size()!=1){
			throw new ServiceException();
		}
	   	LookupList listInfo = (LookupList) definitions.get(0);
	   	
    	Long l = getLookupListContentsLastModifiedTimestamp(listInfo);
    	if (l != null){
    		listInfo.setRefreshDateUtcMillis(l);
    	}
    	
    	listInfo.setSasLocation(getLookupListLocationSas());
    	listInfo.setWebLocation(getLookupListLocationWeb());
    	listInfo.setLoaderLocation(getLookupListLocationLoader());

		if(listInfo.getType() != LookupList.LookupListType.ANALYST){
			return null;
		}

		return listInfo;
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
    public List<LookupList> getAnalystAccessibleLists() throws ServiceException {
		Map params = new HashMap();
		params.put("userId", _authorizationManager.getUserID());
		return _dao.getAll("getAnalystAccessibleLists", params, LookupList.class);
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
    public List<LookupList> getAnalystAccessibleLists(final String transactionTableName, final String transactionId) throws ServiceException {
		// get tenant multi org width so we can limit it on the sql query
		Integer tenantMultiOrgLength = _configurationService.getSystemPropertyValueAsInteger("tenant_multi_org_level");
		String tenantMultiOrgNodeKey = null;
		
		Map params = new HashMap();
		params.put("trxTable", transactionTableName);
		params.put("transactionId", transactionId);

		// this gets all tables trx components - make sure include field name
		Map<String, String> components = (Map<String, String>)_transactionRepositoryDAO.get("getTrxComponents", params, Map.class);
		if (components == null) {
			return new ArrayList<LookupList>();
		}

		List trxComponents = new ArrayList();
		for (String key : components.keySet()) {
			String value = components.get(key);
			if (key.compareToIgnoreCase("smh_multi_org_node_key") == 0){
                tenantMultiOrgNodeKey = value.substring(0, tenantMultiOrgLength);
			} else {
				Map m = new HashMap();
				m.put("fieldname", key.toLowerCase());
				m.put("value", value);
				trxComponents.add(m);
			}
		}
		
		params.clear();
		params.put("userId", _authorizationManager.getUserID());
		params.put("trxComponents", trxComponents);
		params.put("tenantMultiOrgNodeKey", tenantMultiOrgNodeKey);
		return _dao.getAll("getAnalystAccessibleLists", params, LookupList.class);
    }

	@SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public List<Map<String, String>> getEnumSegmentVariables() throws ServiceException {
    	return _dao.getAll("getEnumSegmentVariables", null, ITypeLiteral.MAP_SS.refClass());
    }

	@SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public int updateClientVarBuildNumbers(final Map perishableVariableParms) {
        return _dao.updateMultiple("updateClientVariableBuildNumbers", perishableVariableParms);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map getFieldNameMap() {
        return ListUtil.listToMap(
            _dao.retrieveList("getFieldNameMap", null), 
            new MapKey());
    }

    private boolean isInLookupListFolder(String baseFolder, String fileName) {
        try {
            Path folder = Paths.get(baseFolder + "x").toAbsolutePath().normalize().getParent();
            Path target = Paths.get(fileName).toAbsolutePath().normalize();
            return folder != null && target.startsWith(folder) && !target.equals(folder);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @SuppressWarnings("rawtypes")
	private class MapKey implements ListUtil.ListItemKey<String, Map> {
        @Override
        public String getKey(Map item) {
            return item.get("FIELD_NAME").toString();
        }
    }

    /*
     * Members of the RulesService interface of the newer release (estimation parameters,
     * locale-aware variable editing, rule criteria for REST) over the methods above.
     */

    public Estimator createEstimation(Long businessUnitId, EstimationParameters selections) throws ServiceException {
        Estimator estimator = new Estimator();
        estimator.setTenantRootMultiOrgNode(getUsableTenantNode());
        estimator.setDAO(_dao);
        estimator.setCreateUser(getUser());
        estimator.init(businessUnitId, getUser(), selections);
        estimator.build();
        return estimator;
    }

    public String getWebappEstimationFolder(Integer estimateId) throws ServiceException {
        return getResultDirectory("estimate_results_dir_webapp") + FILESEP + Estimator.getRootName(estimateId);
    }

    public String createEstimationTransactionsExcel(String folderName, Integer estimateId, Integer ruleId, String userName)
            throws ServiceException {
        // one CSV file (opened by Excel) of the transactions the rule fired on in the estimate
        List rows = getEstimateResults(estimateId, 0, Integer.MAX_VALUE, "DETAIL", userName, null,
                ruleId == null ? null : "RULE_ID=" + ruleId);
        File file = new File(folderName, Estimator.getRootName(estimateId) + (ruleId == null ? "" : "_" + ruleId) + CSV_FILE_EXTENSION);
        file.getParentFile().mkdirs();
        PrintWriter out = null;
        try {
            out = new PrintWriter(file, "UTF-8");
            boolean header = true;
            for (Object row : rows) {
                Map<String, Object> map = (Map<String, Object>) row;
                if (header) {
                    out.println(StringUtils.join(map.keySet().toArray(), ","));
                    header = false;
                }
                out.println(StringUtils.join(map.values().toArray(), ","));
            }
        } catch (IOException e) {
            throw new ServiceException(e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return file.getPath();
    }

    // the variable import (RuleImportExportHelper) calls it with the tenant's multi-org id and a
    // segment prefix character: the tenant's segment of that prefix, null when it has none
    public UserSegment getSegment(Integer segmentMultiOrgId, String segmentPrefixChar, String sourceType)
            throws ServiceException, OptimisticLockException, SegmentNotAvailableException {
        Map params = new HashMap();
        params.put("segmentMultiOrgId", segmentMultiOrgId);
        params.put("segmentPrefixChar", segmentPrefixChar);
        return _dao.get("getUserSegment", params, UserSegment.class);
    }

    public Map<String, Object> getSemaphoreById(Integer id) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        return (Map<String, Object>) _dao.retrieve("getSemaphore", params);
    }

    public void updateSemaphore(Map<String, Object> semaphore) throws ServiceException {
        _dao.update("updateSemaphore", semaphore);
    }

    public void deleteSegment(Integer segmentId, Integer version, String loggedInUserName)
            throws SegmentNotAvailableException, OptimisticLockException, ServiceException {
        deleteSegment(String.valueOf(segmentId), String.valueOf(version), loggedInUserName);
    }

    public void deleteVariables(Integer[] segmentFieldIds, Integer[] variableNbrs, String[] variableNames,
            BusinessUnitItem businessUnit, String definer) throws OptimisticLockException, VariableInUseException,
            UnlikelyUserVariableException, BadOperationException, SegmentNotAvailableException, ServiceException {
        String[] fieldIds = new String[segmentFieldIds.length];
        String[] nbrs = new String[variableNbrs.length];
        for (int i = 0; i < fieldIds.length; i++) {
            fieldIds[i] = String.valueOf(segmentFieldIds[i]);
        }
        for (int i = 0; i < nbrs.length; i++) {
            nbrs[i] = String.valueOf(variableNbrs[i]);
        }
        deleteVariables(fieldIds, nbrs, variableNames, businessUnit, definer);
    }

    public Integer getTransactionTypeIdByAcronym(String transactionAcronym) {
        return getRuleRepositoryService().getTransactionTypeIdByAcronym(transactionAcronym);
    }

    public RuleType getRuleTypeById(Integer id) throws ServiceException {
        for (Object each : getRuleTypes()) {
            RuleType ruleType = (RuleType) each;
            if (ruleType.getId() != null && ruleType.getId().intValue() == id.intValue()) {
                return ruleType;
            }
        }
        return null;
    }

    public List<Map<String, Object>> getRecognizedVariableList(TransactionDefinition transactionDefinition,
            List<MultiOrgNode> businessUnits) throws ServiceException {
        return getRecognizedVariableList(transactionDefinition.getComponents(), null, businessUnits);
    }

    public List getMacroDefinitions(Long id, Long secondaryId, boolean includeAll, Long type) throws ServiceException {
        return getMacroDefinitions(id, secondaryId, includeAll);
    }

    public List<Map<String, Object>> getRandomDigitFields() {
        return _dao.getAll("getRandomDigitFields", new HashMap<String, Object>(), ITypeLiteral.MAP_SO.refClass());
    }

    public ListableVariable getVariable(Integer variableId, String name, boolean isSystemVariable,
            BusinessUnitItem businessUnit) throws OptimisticLockException, ServiceException {
        return getVariable(String.valueOf(variableId), name, businessUnit);
    }

    public Map<String, List<String>> getFieldValues(Long onMap, Map<String, List<String>> filterFields)
            throws ServiceException {
        Map<String, List<String>> values = getFieldValues(onMap);
        if (filterFields != null) {
            for (Map.Entry<String, List<String>> filter : filterFields.entrySet()) {
                if (values.containsKey(filter.getKey())) {
                    values.put(filter.getKey(), filter.getValue());
                }
            }
        }
        return values;
    }

    public ListableVariable addVariable(String segmentAcronym, int fieldLength, String variableType,
            String nameForMessage, Integer segmentMultiOrgId, String definer, Locale locale)
            throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException,
            SegmentNotAvailableException, ServiceException {
        return addVariable(segmentAcronym, fieldLength, variableType, nameForMessage, segmentMultiOrgId, definer);
    }

    public ListableVariable addVariable(String segmentAcronym, Integer segmentMultiOrgId, String definer, Locale locale)
            throws VariableTypeNotAvailableException, UnlikelyUserVariableException, BadOperationException,
            SegmentNotAvailableException, ServiceException {
        return addVariable(segmentAcronym, segmentMultiOrgId, definer);
    }

    public int saveVariable(UserVariable variable, String repCountStr, String definer, Locale locale)
            throws OptimisticLockException, VariableTypeNotAvailableException, DuplicateNameException,
            BadUserVariableNameException, VariableInUseException, UnlikelyUserVariableException,
            VariableAlreadyDeployedException, BadUserVariableNumericValueException, UserVariableValueTooLongException,
            UserVariableDescTooLongException, BadOperationException, SegmentNotAvailableException, ServiceException {
        try {
            return saveVariable(variable, repCountStr, definer);
        } catch (ModelingVariableInUseException e) {
            throw new VariableInUseException(e.getMessage());
        }
    }

    public DeploymentPackage getDeploymentInfo(MultiOrgNode packageNode, Long businessUnitId) throws ServiceException {
        return getDeploymentInfo(packageNode.getKey(), businessUnitId);
    }

    public DeploymentPackage getDeploymentDetails(MultiOrgNode packageNode, Long businessUnitId)
            throws ServiceException {
        DeploymentPackage deploymentPackage = getDeploymentInfo(packageNode.getKey(), businessUnitId);
        deploymentPackage.setName(packageNode.getLabel());
        List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();
        List<RuleItemListEntry> testingRules = new ArrayList<RuleItemListEntry>();
        // the rules a deploy writes: all Production and Testing rules of the tenant in execution order (the Struts preview's list)
        _ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, packageNode.getKey(), businessUnitId);
        deploymentPackage.setProductionRules(productionRules);
        deploymentPackage.setTestingRules(testingRules);
        return deploymentPackage;
    }

    public RuleTestBuilder testRule(Long businessUnitId, EstimationParameters selections) throws ServiceException {
        Integer ruleId = selections.getRuleIds().iterator().next();
        RuleItemImpl rule = _ruleRepositoryService.getRepositoryRule(ruleId);
        return testRule(rule, selections.getStartGmtDate(), selections.getEndGmtDate(), selections.getFilterAccount(),
                selections.getWhereClause(), String.valueOf(selections.getTransactionLimit()), selections.isDebug(),
                selections.isGeneratedCodeOnly(), String.valueOf(selections.getSamplePercent()),
                selections.getParallelizeBy(), businessUnitId);
    }

    public Map<String, AlertType> getAlertTypeInfo(List<String> alertTypeCodes, Integer ruleTypeId)
            throws ServiceException {
        return getAlertTypeInfo(alertTypeCodes);
    }

    public Map<String, Object> loadPageFromTable(RuleTestRaptorImpl raptor, ParameterMapWrapper parameters,
            String tableName, Integer pageNumber, String sortField) throws ApplicationException {
        Map<String, Object> attributes = new HashMap<String, Object>();
        int rowsPerPage = (int) getNumericProperty("rule_initial_rows_per_page", 25L);
        int page = pageNumber == null ? 1 : pageNumber.intValue();
        String where = tableName == null ? "" : tableName;
        List rows = getTableRows(raptor.getResultsTableName(true), (page - 1) * rowsPerPage, rowsPerPage, where,
                "ruleTest", null, raptor.getUserName());
        attributes.put("rows", rows);
        attributes.put("pageNumber", page);
        attributes.put("rowsPerPage", rowsPerPage);
        attributes.put("sasServerDetail", raptor);
        return attributes;
    }

    public RuleTestRaptorImpl loadParams(String userName, ParameterMapWrapper parameters) throws ApplicationException {
        // the request's parameters set the like-named String properties of the raptor
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(userName);
        Class c = sasServer.getClass();
        for (Map.Entry<String, String[]> parameter : parameters.getParameterMap().entrySet()) {
            String methodName = "set" + StringUtils.capitalizeFirstChar(parameter.getKey());
            try {
                Method setter = c.getMethod(methodName, new Class[] { String.class });
                setter.invoke(sasServer, new Object[] { parameters.getParameter(parameter.getKey()) });
            } catch (NoSuchMethodException notAProperty) {
                continue;
            } catch (Throwable th) {
                log.error("Unable to invoke " + methodName + " for request parm " + parameter.getKey());
                throw new ApplicationException(th);
            }
        }
        return sasServer;
    }

    public Map<String, Set<String>> getColumnNamesForDetailRows(String ruleId, String tableName, String dimension,
            Set<String> sasComponents, String locale) throws ServiceException {
        Map<String, Set<String>> columns = new HashMap<String, Set<String>>();
        for (String component : sasComponents) {
            Set<String> names = new LinkedHashSet<String>();
            for (Object each : getDefinedFields(new String[] { component })) {
                names.add(String.valueOf(each));
            }
            columns.put(component, names);
        }
        return columns;
    }

    public List<Build> getBuildsForTransactionPeriod(List<RuleItem> rules, Integer startPeriod, Integer endPeriod)
            throws ServiceException {
        List<Build> builds = new ArrayList<Build>();
        getBuildsForTransactionPeriod(rules, startPeriod == null ? null : new Date(startPeriod.longValue() * 1000L),
                endPeriod == null ? null : new Date(endPeriod.longValue() * 1000L), builds);
        return builds;
    }

    public List<ExpressionAction> getExpressionActionsForTranType(int transactionTypeId, int dataTypeId,
            String modelType) throws ServiceException {
        return getExpressionActionsForTranType(transactionTypeId, dataTypeId);
    }

    public RuleEstimate submitEstimationInBackground(Estimator estimator) throws ServiceException {
        RuleEstimate estimate = estimator.getEstimate();
        boolean isDebug = estimate.getName().toUpperCase().startsWith("DEBUG");
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl(getUser());
        estimator.setSasServer(sasServer);
        sasServer.setDebugFlag(isDebug ? "1" : "0");
        String initCode = sasServer.getServerInitializationStatements(estimator.isDebug(),
                estimator.isValidateEstimation(), false);
        sasServer.submitInBackground(initCode + estimator.getGeneratedCode() + estimator.getExecutorCode(),
                estimator.getResultsDirectoryIomSas() + "/" + estimator.getRootName(), "estimate", false,
                estimator.getFileToCopy());
        Integer errorCount = sasServer.getErrorCount();
        if (errorCount != 0) {
            String msg = estimate.getName() + " (" + estimate.getId().toString() + ")";
            estimate.setStatus("Start Failed");
            throw new ServiceException(new ResourceEntry(
                    "rules.ruleAction.ruleService.runEstimateFailed.nameError.fmt.txt",
                    new String[] { msg, sasServer.getErrorMessages() }));
        }
        return estimate;
    }

    public Map getBuildInfoTransactionPeriod(List<RuleItem> rules, Date startDate, Date endDate)
            throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("tranTableNames", getTransactionTableNamesForRules(rules));
        Map result = (Map) _dao.retrieve("getMaxBuildIdForTransactionPeriod", params);
        return result == null ? new HashMap() : result;
    }

    public String getDatabaseMetadataURL(RulesConstants.TransactionSource transactionDomain) throws ServiceException {
        return RulesConstants.TransactionSource.TDR.equals(transactionDomain)
                ? getProperty("estimate_alt_tdr_url") : getProperty("estimate_alt_sor_url");
    }

    public List<RuleEstimateRuleItem> getEstimateRules(Integer id) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("estimateId", id);
        return _dao.getAll("getEstimateRules", params, RuleEstimateRuleItem.class);
    }

    public List<Map<String, Object>> getTestRuleTransactions(String user, IRuleCriteria criteria, BusinessUnit bu,
            long from, int max, String... columnNames) throws ServiceException {
        return getResultRows(new RuleTestRaptorImpl(user).getResultsTableName(true), user, criteria, from, max, columnNames);
    }

    public List<Map<String, Object>> getTestRuleAlerts(String user, IRuleCriteria criteria, BusinessUnit bu,
            long from, int max, String... columnNames) throws ServiceException {
        return getResultRows(new RuleTestRaptorImpl(user).getResultsTableName(true) + "_ALERT", user, criteria, from, max,
                columnNames);
    }

    public List<Map<String, Object>> getRuleEstTransactions(String user, Integer estId, IRuleCriteria criteria,
            BusinessUnit bu, long from, int max, String... columnNames) throws ServiceException {
        return getEstimateResults(estId, (int) from + 1, max, "DETAIL", user, null, whereRule(criteria));
    }

    public List<Map<String, Object>> getRuleEstAlerts(String user, Integer estId, IRuleCriteria criteria,
            BusinessUnit bu, long from, int max, String... columnNames) throws ServiceException {
        return getEstimateResults(estId, (int) from + 1, max, "DETAIL_ALERT", user, null, whereRule(criteria));
    }

    private String whereRule(IRuleCriteria criteria) {
        Integer ruleId = criteria == null ? null : criteria.withRuleId(null);
        return ruleId == null ? null : "where RULE_ID=" + ruleId;
    }

    private List<Map<String, Object>> getResultRows(String tableName, String user, IRuleCriteria criteria, long from,
            int max, String... columnNames) throws ServiceException {
        return getTableRows(tableName, (int) from + 1, max, whereRule(criteria), "ruleTest", null, user);
    }

    public List<Map<String, Object>> getTable(RuleTestRaptorImpl raptor, String component, String dimension,
            int pageNumber, int pageSize, String... columns) throws ServiceException {
        return getTableRows(raptor.getResultsTableName(true), (pageNumber - 1) * pageSize, pageSize,
                dimension == null ? "" : dimension, "ruleTest", null, raptor.getUserName());
    }

    public List<Map<String, Object>> getTransactions(RuleTestRaptorImpl raptor, String user, String component,
            int from, int max, boolean type, String... nodes) throws ServiceException {
        return getTableRows(raptor.getResultsTableName(true), from, max, "", "ruleTest", null, user);
    }

    public RuleTransactionInfo getTransactionInfo(BusinessUnitItem businessUnit, List<RuleItem> rules,
            boolean fetchDetails) throws ServiceException {
        RuleTransactionInfo.RuleTransactionInfoBuilder builder = new RuleTransactionInfo.RuleTransactionInfoBuilder();
        return builder.build();
    }

    public List<UserVariable> getPerishableVariable(Integer segmentIdentity, String userId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("segmentId", segmentIdentity);
        params.put("userId", userId);
        return _dao.getAll("getPerishableVariable", params, UserVariable.class);
    }

    public List<Map<String, Object>> getMigratedTranId() {
        return _dao.getAll("getMigrationTranID", new HashMap<String, Object>(), ITypeLiteral.MAP_SO.refClass());
    }

    public List<Map<String, Object>> getMigrationFieldNames() {
        return _dao.getAll("getMigrationFieldNames", new HashMap<String, Object>(), ITypeLiteral.MAP_SO.refClass());
    }

    public UserVariable addVariable(UserSegment segment, UserVariable variable, Locale locale)
            throws ServiceException, VariableTypeNotAvailableException, BadOperationException,
            UnlikelyUserVariableException {
        createVariable(segment, variable, locale);
        return variable;
    }

    public void createVariable(UserSegment segment, UserVariable variable, Locale locale) throws ServiceException,
            VariableTypeNotAvailableException, BadOperationException, UnlikelyUserVariableException {
        // placed as addVariable(segmentAcronym, fieldLength, ...) places a new variable: in the
        // segment's first free space (the segment grows if it must), or at the offset the import
        // kept for a client segment, with the field name of that place
        String acronym = segment.getSegmentAcronym();
        Integer staticHeaderSize = getSegmentHeaderSizes().get(acronym.toUpperCase().charAt(0) + "##");
        if (variable.getFieldStartingPos() == null) {
            FreeBucket freeBucket = getFreeBucket(acronym, variable.getFieldLength(), -1, 0,
                    variable.getFieldBusinessName(), segment.getSegmentMultiOrgId(), segment.getDefiner());
            if (freeBucket.getSegmentLengthMustChange())
                updateUserSegmentLength(freeBucket, staticHeaderSize);
            variable.setFieldStartingPos(freeBucket.getOffsetOfFieldInArea() + staticHeaderSize.intValue());
        }
        variable.setFieldName(getUserVarFieldName(acronym, variable.isNumeric(),
                variable.getFieldStartingPos() - staticHeaderSize.intValue(), variable.getFieldLength()));
        variable.setSegmentId(segment.getSegmentId());
        _dao.create("addUserVariable", variable);
    }

    public boolean checkForMaxAllSegmentSizeExceeded(UserSegment segment, int segmentLength,
            Map<String, Integer> segmentSizes) {
        int total = segmentLength;
        for (Map.Entry<String, Integer> size : segmentSizes.entrySet()) {
            if (!size.getKey().equals(segment.getSegmentAcronym())) {
                total += size.getValue().intValue();
            }
        }
        long max;
        try {
            max = getNumericProperty("max_user_segments_total_length", Long.MAX_VALUE);
        } catch (ServiceException se) {
            max = Long.MAX_VALUE;
        }
        return total > max;
    }

    public void updateLiveRulesStatus(Collection rules) throws ServiceException {
        for (Object rule : rules) {
            updateOperationalState((RuleItem) rule);
        }
    }

    public RuleItemImpl getRule(BusinessUnit businessUnit, IRuleCriteria criteria) throws ServiceException {
        List<RuleItemImpl> rules = getRules(businessUnit, criteria);
        return rules.isEmpty() ? null : rules.get(0);
    }

    public List<RuleItemImpl> getRules(BusinessUnit businessUnit, IRuleCriteria criteria) throws ServiceException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("businessUnitId", criteria.withBusinessUnitId(businessUnit == null ? null : (int) businessUnit.getId()));
        params.put("ruleIds", criteria.withRuleIds(null));
        Integer ruleId = criteria.withRuleId(null);
        if (ruleId != null) {
            params.put("ruleIds", Arrays.asList(ruleId));
        }
        List<Workflow> workflows = criteria.withWorkflows(null);
        if (workflows != null) {
            List<String> states = new ArrayList<String>();
            for (Workflow workflow : workflows) {
                states.add(workflow.getState());
            }
            params.put("workflowStates", states);
        }
        params.put("ruleTypeName", criteria.withRuleTypeName(null));
        return _dao.getAll("getRules", params, RuleItemImpl.class);
    }

    public RuleItem updateOperationalState(RuleItem rule) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ruleId", rule.getId());
        List<Integer> deployed = _dao.getAll("getDeployedRuleIds", params, Integer.class);
        rule.setOperationalState(deployed.contains(rule.getId()) ? "Deployed" : "NotDeployed");
        return rule;
    }

    public EstimationTimeMetrics getEstimateTimeMetrics(Integer estimateId) throws ServiceException {
        return new EstimationTimeMetrics(queryEstimateResults(estimateId, "RRM_STATS"));
    }

    /**
     * The definitions of the recognizer resource named by map (read into query when it is empty)
     * that are legal for rule type column, by their upper-case name; a blank RULE_TYPE_ID means all
     * rule types. As in the syntax checker, the I18N functions (names starting with K) are legal only
     * when the mid tier or the mainframe encoding is UTF-8.
     */
    public Map getMapFromList(List query, String map, int column) throws ServiceException {
        if (query.isEmpty()) {
            query.addAll(new CsvReader(getClass().getResourceAsStream(map), map).readRows());
        }
        boolean utf8 = getProperty("midtier_encoding_charset_name_for_java", "").equalsIgnoreCase("UTF-8")
                || getProperty("mainframe_encoding_charset_name_for_java", "").equalsIgnoreCase("UTF-8");
        Map result = new LinkedHashMap();
        for (Object row : query) {
            Map each = (Map) row;
            String ruleTypeId = (String) each.get("RULE_TYPE_ID");
            if (!utf8 && ((String) each.get("NAME")).startsWith("K")) {
                continue;
            }
            if (StringUtil.isEmptyIgnoreSpace(ruleTypeId) || Integer.parseInt(ruleTypeId.trim()) == column) {
                result.put(((String) each.get("NAME")).toUpperCase().trim(), each);
            }
        }
        return result;
    }

    public EstimationDecisionMetrics getEstimateDecisionMetrics(RuleEstimate estimate) throws ServiceException {
        try {
            return new EstimationDecisionMetrics(estimate, queryEstimateResults(estimate.getId(), "SUMMARY_TRX"),
                    getAlertTypeInfo(null));
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    public RuleEstimate getEstimation(BusinessUnitItem businessUnit, Integer estimateId) throws ServiceException {
        List<RuleEstimate> estimates = getEstimates(Arrays.asList(estimateId), businessUnit);
        return estimates.isEmpty() ? null : estimates.get(0);
    }

    public EstimationQueueMetrics getEstimatePerQueueMetrics(RuleEstimate estimate) throws ServiceException {
        try {
            return new EstimationQueueMetrics(estimate.getId(), queryEstimateResults(estimate.getId(), "SUMMARY_RA"));
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    public EstimationRuleMetrics getEstimatePerRuleMetrics(RuleEstimate estimate) throws ServiceException {
        try {
            return new EstimationRuleMetrics(estimate, queryEstimateResults(estimate.getId(), "SUMMARY_ALT_TYP"));
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    public EstimationRule getEstimateRule(RuleEstimate estimate, Integer ruleId) throws ServiceException {
        for (RuleEstimateRuleItem item : getEstimateRules(estimate.getId())) {
            if (item.getBaseRuleId().equals(ruleId)) {
                return new EstimationRule(item.getBaseRuleId(), item.getVersion());
            }
        }
        return null;
    }

    /** Reads a result table of an estimate from the workspace server's results library. */
    private ResultSet queryEstimateResults(Integer estimateId, String tableName) throws ServiceException {
        RuleTestRaptorImpl raptor = new RuleTestRaptorImpl(getUser());
        raptor.initServerForEstimateResultsQuery(estimateId);
        try {
            return raptor.getSqlConnection().createStatement().executeQuery("select * from results." + tableName);
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }
}
