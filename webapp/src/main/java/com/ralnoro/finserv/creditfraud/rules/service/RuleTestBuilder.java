/*
 * Generates the SAS code for a rule test and reports on the run that executes it. init stores the
 * estimation parameters, resolves the rules of interest and caps the fired-transaction limit; it
 * must run before build. build then collects the deployable rules, variables and user segments,
 * and parses a deployment XML template with a SAX TemplateHandler. The handler shares one UTF8
 * writer over an in-memory buffer with a CodeGenerator, and both are given this builder. The
 * generated text is written into a per-user results directory, and getGeneratedCode returns a SAS
 * include statement for that file. Status getters read an alternate log and error count once these
 * are filled, and otherwise fall back to the attached RuleTestRaptorImpl.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationParameters;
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
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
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
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.xml.sax.SAXException;

/**
 * An object of this class generates the SAS code for testing one or more rules. It is a child class of BuilderImpl.
 * 
 * See BuilderImpl for some details on interesting code points.
 *
 */
public class RuleTestBuilder extends BuilderImpl implements Builder {

    /**
     * Class used by setResultsPath to look up the resource text for the missing test-area message.
     */
    private static final Class RF_CLASS = RuleTestBuilder.class;
    /**
     * Created from the runtime class name, so a subclass instance logs under the subclass's name.
     */
    protected final Log log = LogFactory.getLog(getClass().getName());
    /**
     * Charset used both to write the generated code into the byte buffer and to turn those bytes
     * back into a String in build; the two must match or non-ASCII characters are garbled.
     */
    protected static final String ENCODING = "UTF8";
    protected static final String TEMPLATE_FILE_NAME = "deployment.xml";
    /**
     * Same file name as the executor resource that getExecutorCode loads from the classpath.
     */
    public static final String SASCODE_FILE_NAME = "estTestRules.sas";
    private static final String UNX_LINE_END_CHAR = "\n";
    /**
     * Regular expression, not literal text: the Java string holds backslash-r backslash-n, which
     * replaceAll reads as a carriage return followed by a line feed.
     */
    private static final String WIN_LINE_END_EXPR = "\\r\\n";
    private static final String WIN_LINE_END_CHARS = "\r\n";
    /**
     * Set by init; almost every parameter lookup in getParmValues reads from it, so it must be
     * non-null before build.
     */
    protected EstimationParameters parameters;
    /**
     * True when the requested transaction limit exceeds 1000; passed to SAS as the
     * ESTIMATION_PIPE_RESULTS_TO_SUMMARY flag.
     */
    protected boolean pipeResultsToSummary;
    /**
     * Raw generated SAS text, null until build has finished parsing the template.
     */
    protected String generatedCode = null;
    protected boolean validateEstimation;
    protected boolean useTxnHistoryForEstimation = true;
    /**
     * Minus one means no alternate count has been recorded; getErrorCount only uses this value
     * when it is zero or more.
     */
    protected int alternateErrorCount = -1;
    /**
     * Stays null until addToAlternateLog is called; once non-null it takes precedence over the SAS
     * server log in getDecoratedLog.
     */
    protected List alternateLog = null;
    protected Set allUsedVariableNames = null;
    /**
     * Server handle; null unless cancel or setSasServer assigns it, in which case the count and
     * log getters fall back to defaults.
     */
    protected RuleTestRaptorImpl sasServer;
    /**
     * Cache of defined-field lists keyed by prefix, filled by getDefinedFieldAttribute so each
     * prefix is fetched from the rules service once per builder.
     */
    protected Map definedFieldsByPrefix = new HashMap();
    /**
     * Created in build and kept so TRANTYPEMAPPING in getParmValues can ask it for the queue type;
     * that parameter fails before build has run.
     */
    protected TemplateHandler handler;
    /**
     * SAS-side results path taken from the test_area_path property by setResultsPath.
     */
    protected String resultsDirectoryIomSas = null;
    /**
     * Assigned from the platform line separator at the start of build; used to join log lines and
     * generated snippets.
     */
    protected String lineEnd = null;
    protected List userVariables;
    /**
     * Fields always put into the message dictionary and the pass list, and always filtered out of
     * the list of variables to read from input.
     */
    private static final String[] VITAL_FIELDS_TO_PASS = new String[]
    { "multi_org_node", "rob_dnd_date", "rob_dnd_time", "rrf_exit_rules_slot_id", "rrf_ignore_recommendation",
            "rrf_rule_data", "rrf_rule_id", "rrf_rule_version", "rrr_action_code", "rrr_action_info",
            "rrr_action_until_date", "rrr_action_until_time", "rrr_dnd_date", "rrr_dnd_time", "rrr_prelim_dec_code",
            "rrr_prelim_dec_info", "rrr_prelim_dec_until_date", "cqv_variable_data_length", "cqv_variable_data",
            "rrr_prelim_dec_until_time", "rrr_script_1", "rrr_script_2", "rrr_script_3", "rrr_script_4" };

    /**
     * Returns the shared static array itself, so a caller that changes an element changes it for
     * every builder.
     */
    protected String[] getVitalFieldsToPass()
    {
        return VITAL_FIELDS_TO_PASS;
    }

    /**
     * Archive field that does not depend on alert types; getVitalFieldsToArchive always places it
     * first.
     */
    protected static final String NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE[] = new String[]
    { "rrf_exit_queue_rules_slot_id" };

    /**
     * Lazily built cache; once set it is reused, so alert types added later are not seen by this
     * builder.
     */
    private String[] vitalFieldsToArchive;

    /**
     * Name of the written deployment file, set by putGeneratedCodeToFile.
     */
    protected String deploymentFileName;
    /**
     * Include statement built by putGeneratedCodeToFile and returned by getGeneratedCode.
     */
    protected String deploymentSasStatement;
    protected String fileToDelete;
    protected String fileToCopy;
    protected RulesConstants.TransactionSource transactionSource;
    /**
     * Business unit passed to init; used to resolve deployable rules and the job tracking entry in
     * build.
     */
    protected Long businessUnitId;
    /**
     * Looked up lazily from the application registry by getConfigurationService.
     */
    private ConfigurationService _configurationService;
    /**
     * Joda formatter producing two-digit month/day, four-digit year and two-digit
     * hour:minute:second, always in UTC regardless of the server zone; used for STARTDATE and
     * ENDDATE.
     */
    private DateTimeFormatter gmtFormat = new DateTimeFormatterBuilder().appendMonthOfYear(2).appendLiteral('/')
            .appendDayOfMonth(2).appendLiteral('/').appendYear(4, 4).appendLiteral(' ').appendHourOfDay(2)
            .appendLiteral(':').appendMinuteOfHour(2).appendLiteral(':').appendSecondOfMinute(2).toFormatter()
            .withZoneUTC();

    /**
     * Builds the archive field list on first call from every alert type known to the repository.
     * Each alert type adds six fields built from its lower-cased short name, for example a short
     * name ABC yields rpt_alert_abc_reason through rpt_alert_abc_rule_version. The array length is
     * 1 plus 6 times the number of alert types, so three types give 19 entries, in the order the
     * map returns its values.
     */
    protected String[] getVitalFieldsToArchive() throws ServiceException
    {
        if (vitalFieldsToArchive == null)
        {
            Map<String, AlertType> alertTypes = this.getRuleRepositoryService().getAllAlertTypeInfo(null);
            List<String> vitalAlertTypeFields = new ArrayList();
            Iterator<AlertType> it = alertTypes.values().iterator();
            while (it.hasNext())
            {
                AlertType alertType = it.next();
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_reason");
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_qid");
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_qname");
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_qpriority");
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_rule_id");
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_rule_version");
            }
            vitalFieldsToArchive = new String[NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE.length
                    + vitalAlertTypeFields.size()];
            System.arraycopy(NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE, 0, vitalFieldsToArchive, 0,
                    NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE.length);
            // toArray yields an Object array; copying into the String array works because every
            // element added above is a String.
            System.arraycopy(vitalAlertTypeFields.toArray(), 0, vitalFieldsToArchive,
                    NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE.length, vitalAlertTypeFields.size());
            if (log.isDebugEnabled())
                log.info("vitalFieldsToArchive=" + StringUtils.toString(vitalFieldsToArchive));
        }
        return vitalFieldsToArchive;

    }

    /**
     * Performs no setup; init must be called before build or any parameter getter.
     */
    public RuleTestBuilder() throws ServiceException {

    }

    /**
     * Records the parameters and owner, and may change the caller's EstimationParameters in two
     * cases. When no alert types were requested it fills in the codes of all known alert types.
     * When the system property estimation_max_fired_transactions is lower than the requested
     * fired-transaction limit, it replaces that limit. It also resolves the rules of interest from
     * the parameter rule ids and sets the tenant's root multi-org node.
     */
    public void init(Long businessUnitId, String createUser, EstimationParameters parameters) throws ServiceException
    {
        this.parameters = parameters;
        this.businessUnitId = businessUnitId;
        rulesOfInterest = getRuleRepositoryService().getRuleItems(parameters.getRuleIds());
        if (parameters.getRequestedAlertTypes() == null)
        {
            // Codes are concatenated with no separator, in the map's value order.
            StringBuilder sb = new StringBuilder();
            for (AlertType alertType : getRuleRepositoryService().getAllAlertTypeInfo(null).values())
            {
                sb.append(alertType.getCode());
            }
            parameters.setRequestedAlertTypes(sb.toString());
        }
        BusinessUnitItem bu = getAuthorizationManager().getBusinessUnitItem(businessUnitId);
        Integer tenantMultiOrgId = bu.getRootMultiOrgId();
        MultiOrgNode tenantMultiOrgNode = getMultiOrgService().getNode(tenantMultiOrgId);
        setTenantRootMultiOrgNode(tenantMultiOrgNode);
        this.createUser = createUser;
        this.createTimestamp = new Date();
        // Requires a non-null parameter name; the flag is set only when the trimmed name ends with
        // VALEST.
        this.validateEstimation = parameters.getName().trim().endsWith("VALEST");
        // Strictly greater than: a limit of 1000 leaves piping off, 1001 turns it on; a limit of 0
        // also leaves it off.
        this.pipeResultsToSummary = parameters.getTransactionLimit() > 1000;
        Integer systemFiredTransactionLimit = getConfigurationService()
                .getSystemPropertyValueAsInteger("estimation_max_fired_transactions");
        // Only lowers the limit, and only when the property is present; for example a request of
        // 5000 with a property of 2000 becomes 2000, while a request of 1500 is kept.
        if (systemFiredTransactionLimit != null
                && parameters.getFiredTransactionsLimit() > systemFiredTransactionLimit.intValue())
        {
            parameters.setFiredTransactionsLimit(systemFiredTransactionLimit);
        }
    }

    public ConfigurationService getConfigurationService()
    {
        if (_configurationService == null)
        {
            _configurationService = ((ConfigurationService) AppRegistryFactory.getAppRegistry().getBean(
                    "configurationService"));
        }
        return _configurationService;
    }

    public String getName()
    {
        return parameters.getName();
    }

    /**
     * With more than one thread, builds percent, parallelize-by value, then #1/ and the thread
     * count. For example sample percent 25 and 4 threads give 25%, the parallelize-by value, then
     * #1/4. A sample percent of 0 is sent as 100. With one thread or fewer the result is empty.
     */
    public String getMultiThreadAndSampleOptions()
    {
        if (parameters.getThreadCount() > 1)
            return (parameters.getSamplePercent() == 0 ? "100" : parameters.getSamplePercent()) + "%"
                    + parameters.getParallelizeBy() + "#1/" + parameters.getThreadCount();
        else
            return "";
    }

    /**
     * Produces the test code and returns the job tracking entry, which this class leaves null. The
     * steps are ordered: deployable rules and variable maps must exist before the dictionary of
     * possible variables is built, and setResultsPath fails on a blank test area before any output
     * is produced. The writer must be closed before the buffer is read so buffered characters
     * reach it. Checked parser and I/O failures are rethrown as ServiceException carrying only
     * their message.
     */
    public Object build() throws ServiceException
    {
        // Set first because later steps join generated lines and log text with it.
        this.lineEnd = System.getProperty("line.separator");
        OutputStreamWriter out = null;
        ByteArrayOutputStream stringStream = null;
        InputStream inputStream = null;
        Object jobTrackingEntry = null;
        try
        {
            initDeployableRules(businessUnitId);
            initDeployableVariableMaps(includeAllVariablesEverDeployed(), this.getRulesService()
                    .getUsableTenantNode().getId());
            // getPossibleVarsToRead returns a new set, so adding the pass, archive and vital
            // fields here changes nothing shared; the set also drops duplicates across the four
            // sources.
            Set dictionary = getPossibleVarsToRead();
            dictionary.addAll(this.getAdditionalVarsToPass());
            dictionary.addAll(this.getAdditionalVarsToArchive());
            dictionary.addAll(Arrays.asList(VITAL_FIELDS_TO_PASS));
            initMessageMetadata(new ArrayList(dictionary));
            inputStream = this.getClass().getClassLoader()
                    .getResourceAsStream("com/ralnoro/finserv/creditfraud/rules/service/templates/deployment.xml");
            if (inputStream == null)
                throw new ServiceException(new ResourceEntry(
                        "rules.ruleAction.buildService.unableToFindTemplate.fmt.txt", new String[]
                        { "com/ralnoro/finserv/creditfraud/rules/service/templates/deployment.xml" }));
            this.deployableUserSegments = getDeployableUserSegments(includeAllVariablesEverDeployed());
            jobTrackingEntry = getJobTrackingEntry(this.businessUnitId, this.createUser, parameters);
            setResultsPath();
            stringStream = new ByteArrayOutputStream();
            out = new OutputStreamWriter(stringStream, ENCODING);
            // Generator and handler write to the same writer, so their output interleaves in the
            // order the parser reports template events.
            CodeGenerator codeGenerator = new CodeGenerator();
            codeGenerator.setDAO(getDAO());
            codeGenerator.setBuilder(this);
            handler = new TemplateHandler();
            handler.setCodeGenerator(codeGenerator);
            handler.setBuilder(this);
            RuleType[] ruleTypes = getRulesService().getRuleTypes().toArray(new RuleTypeImpl[0]);
            handler.setRuleTypes(ruleTypes);
            handler.setOutputStream(out);
            codeGenerator.setOutputStream(out);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(inputStream, handler);
            // Closing flushes the writer's buffered characters into the byte stream; reading the
            // stream first could lose the tail of the code. Setting out to null records that it is
            // already closed.
            out.close();
            out = null;
            this.generatedCode = stringStream.toString(ENCODING);
            // Needs generatedCode, so it must follow the conversion above; it also fixes the
            // include statement returned by getGeneratedCode.
            putGeneratedCodeToFile();
            createSasIncludeStmt();
        } catch (ServiceException se)
        {
            // Rethrown unchanged so resource-based messages from the steps above keep their
            // original text.
            throw se;
        } catch (ParserConfigurationException e)
        {
            throw new ServiceException(e.getMessage());
        } catch (SAXException e)
        {
            throw new ServiceException(e.getMessage());
        } catch (FileNotFoundException e)
        {
            throw new ServiceException(e.getMessage());
        } catch (UnsupportedEncodingException e)
        {
            throw new ServiceException(e.getMessage());
        } catch (IOException e)
        {
            throw new ServiceException(e.getMessage());
        }
        if (log.isDebugEnabled())
            log.info(this.generatedCode);
        return jobTrackingEntry;
    }

    /**
     * Empty hook run as the last step of build; a subclass can override it to produce an extra
     * statement.
     */
    protected void createSasIncludeStmt()
    {
    }

    /**
     * Writes the generated code through the webapp's view of the per-user test area and builds an
     * include statement using the SAS server's view of the same area. The two roots come from
     * test_area_path_webapp and test_area_path, and each picks its separator by whether it
     * contains a backslash. The file name is taken from the first rule of interest, so
     * rulesOfInterest must not be empty.
     */
    protected void putGeneratedCodeToFile() throws ServiceException
    {
        String webResultsDirRoot = this.getRulesService().getResultDirectory("test_area_path_webapp",
                "Missing value for property test_area_path_webapp");
        String webSep = (webResultsDirRoot.contains("\\")) ? "\\" : "/";
        String webResultsDir = webResultsDirRoot + webSep
                + this.getRulesService().getSafeDirectoryName(this.getCreateUser());
        String sasResultsDirRoot = this.getRulesService().getResultDirectory("test_area_path",
                "Missing value for property test_area_path");
        String sasSep = "/";
        // The SAS side's line ending follows its path style: a backslash root selects CRLF, any
        // other root selects LF.
        String sasLineEnd = UNX_LINE_END_CHAR;
        if (sasResultsDirRoot.contains("\\"))
        {
            sasSep = "\\";
            sasLineEnd = WIN_LINE_END_CHARS;
        }
        String sasResultsDir = sasResultsDirRoot + sasSep
                + this.getRulesService().getSafeDirectoryName(this.getCreateUser());
        File f = null;
        f = new File(webResultsDir);
        // Directories are created by SAS using SAS-side paths, so the check uses webapp paths but
        // creation uses the matching SAS paths; the root is created only when the webapp root is
        // also missing.
        if (!f.exists())
        {
            f = new File(webResultsDirRoot);
            if (!f.exists())
            {
                log.info("Creating results root directory: " + sasResultsDirRoot);
                this.getRulesService().createDirectoryViaSAS(sasResultsDirRoot, true);
            }
            log.info("Creating results directory: " + sasResultsDir);
            this.getRulesService().createDirectoryViaSAS(sasResultsDir, true);
        }
        RuleItemImpl ruleItem = (RuleItemImpl) rulesOfInterest.get(0);
        // Gives deployment_ followed by the base rule id and version of the first rule, each
        // passed through a RuleTestRaptorImpl formatter, joined by an underscore and ending in
        // .sas.
        deploymentFileName = "deployment_"
                + RuleTestRaptorImpl.ZEROS_FORMATTER_8.format(ruleItem.getBaseRuleId())
                + "_"
                + RuleTestRaptorImpl.ZEROS_FORMATTER_7.format(ruleItem.getVersion())
                + ".sas";
        String fullName = webResultsDir + webSep + deploymentFileName;
        try
        {
            if (log.isDebugEnabled())
                log.info("fileToWrite: " + fullName);
            f = new File(fullName);
            // Any earlier file with this name is deleted first, so a repeated test of the same
            // rule version overwrites its previous code.
            if (f.exists())
                f.delete();
            // When the SAS side uses forward slashes, CRLF pairs are turned into LF before
            // writing; otherwise the text is written with the line ends it was generated with. A
            // null encoding makes commons-io use the platform default.
            if (sasSep.equals("/"))
            {
                FileUtils.writeStringToFile(f, this.generatedCode.replaceAll(WIN_LINE_END_EXPR, UNX_LINE_END_CHAR), (String) null);
            } else
                FileUtils.writeStringToFile(f, this.generatedCode, (String) null);
        } catch (Exception e)
        {
            String msg = "Unable to create file " + fullName;
            log.warn(msg, e);
            // Every failure while writing, not only I/O errors, is logged and reported with the
            // full file name.
            throw new ServiceException(new ResourceEntry("rules.ruleAction.buildService.createFileFailed.fmt.txt",
                    new String[]
                    { fullName }), e);
        }
        String fileToInclude = sasResultsDir + sasSep + deploymentFileName;
        // Two statements, each followed by the SAS-side line ending: an abort macro that stops
        // when the file is absent, then an include with source2. For a SAS directory /t/u and file
        // d.sas the result is %UTL_Abort_If_Not_Found(/t/u/d.sas); then %include "/t/u/d.sas" /
        // source2; on the next line.
        this.deploymentSasStatement = "%UTL_Abort_If_Not_Found(" + fileToInclude + ");" + sasLineEnd + "%include \""
                + fileToInclude + "\" / source2;" + sasLineEnd;
        if (log.isDebugEnabled())
            log.info("fileToInclude: " + fileToInclude);
    }

    /**
     * Hook answering whether business names are used in mappings and lookups; true here, and sent
     * as USEBUSINESSNAMES.
     */
    protected boolean useBusinessNames()
    {
        return true;
    }

    /**
     * Hook used wherever deployable variables or segments are gathered; false here limits them to
     * what the current rules need.
     */
    protected boolean includeAllVariablesEverDeployed()
    {
        return false;
    }

    /**
     * Hook called once in build; this class does no job tracking, so build returns null.
     */
    protected Object getJobTrackingEntry(Long businessUnitId, String createUser, EstimationParameters parameters)
            throws ServiceException
    {
        return null;
    }

    /**
     * Rejects a missing or whitespace-only test_area_path before any file or code is produced; a
     * valid value becomes the RESULTSDIR parameter.
     */
    protected void setResultsPath() throws ServiceException
    {
        String property = this.getRulesService().getProperty("test_area_path");
        if (StringUtil.isEmptyIgnoreSpace(property))
        {
            throw new ServiceException(ResourceFactory.getString(RF_CLASS, "missingTestAreaProperty"));
        }
        resultsDirectoryIomSas = property;
    }

    protected String getPurpose()
    {
        return "Generated code for rule testing";
    }

    public String getFileToCopy()
    {
        return fileToCopy;
    }

    public String getFileToDelete()
    {
        return fileToDelete;
    }

    /**
     * Empty here; sent as ESTIMATETABLE by getParmValues.
     */
    public String getEstimateTableName()
    {
        return "";
    }

    /**
     * Getter for job header code.
     *
     * @return String
     * @throws ServiceException
     *             -- if one occurs
     */
    public String getJobHeaderCode() throws ServiceException
    {
        // Three-line macro call whose arguments are SAS macro variables resolved at run time;
        // lines are joined with lineEnd and the last line has no trailing separator, so lineEnd
        // should be set by build first.
        StringBuffer sb = new StringBuffer();
        sb.append("   %RUL_HEADER(&rul_user_id").append(lineEnd);
        sb.append("              ,&rul_interesting_rule_id_list").append(lineEnd);
        sb.append("              ,&rul_interesting_rule_ver_list);");
        return sb.toString();
    }

    /**
     * Getter for job trailer code.
     *
     * @return String
     * @throws ServiceException
     *             -- if one occurs
     */
    public String getJobTrailerCode() throws ServiceException
    {
        return "   %RUL_TRAILER();";
    }

    /**
     * Fixed identifier sent as ESTIMATEID; a test has no estimate of its own.
     */
    protected Integer getEstimateId()
    {
        return new Integer(-1);
    }

    /**
     * Cancel the running test of the given rule through the SAS server.
     * 
     * @throws ServiceException
     *             -- if the cancellation reports errors
     */
    public void cancel(RuleItemImpl ruleToCancel, String userName) throws ServiceException
    {
        // Replaces the rules of interest with the single rule being cancelled, and replaces any
        // previous server, so later calls to getErrorCount and getDecoratedLog report on this
        // cancellation. A non-zero error count is logged with the server's log lines and thrown;
        // warnings alone are only logged at debug level.
        rulesOfInterest = Arrays.asList(new RuleItem[]
        { ruleToCancel });
        sasServer = new RuleTestRaptorImpl(userName);
        sasServer.setBaseRuleId(ruleToCancel.getBaseRuleId().toString());
        sasServer.setVersion(Integer.toString(ruleToCancel.getVersion().intValue()));
        sasServer.cancelProcess();
        if (!sasServer.getErrorCount().equals(new Integer(0)))
        {
            String msg = "Cancellation of rule test failed." + lineEnd + sasServer.getErrorMessages();
            log.warn(msg + lineEnd + StringUtils.toString(sasServer.getLogLines(), lineEnd));
            throw new ServiceException(new ResourceEntry(
                    "rules.ruleAction.buildService.cancelRuleTestFailed.fmt.txt", new String[]
                    { lineEnd, sasServer.getErrorMessages() }));
        } else if (!sasServer.getWarningCount().equals(new Integer(0)))
        {
            if (log.isDebugEnabled())
                log.debug("Cancellation of rule test got warnings." + lineEnd + sasServer.getDecoratedLog());
        }
    }

    /**
     * @param lines
     *            to be addeded to the alternamte log
     */
    public void addToAlternateLog(String lines)
    {
        // The list is created on first use; its first entry is the headline returned by
        // getAlternateLog and the rest form getAlternateLogBody.
        if (alternateLog == null)
            alternateLog = new ArrayList();
        alternateLog.add(lines);
    }

    /**
     * Increment the alternate error count. The alternate count is initialized to zero if it is negative.
     * 
     * @param amountToIncrement
     *            the integer to increase the alternate error count
     */
    public void incrementAlternateErrorCount(int amountToIncrement)
    {
        // A negative count means unset, so the first increment starts from zero: -1 plus 2 gives
        // 2, and 3 plus 2 gives 5. Even an increment of 0 marks the count as set, so getErrorCount
        // stops asking the server.
        if (alternateErrorCount < 0)
            alternateErrorCount = 0;
        alternateErrorCount += amountToIncrement;
    }

    /*
     * If there is an alternate log, return the contents of that log. Otherwise go to the SAS server.
     */
    public String getDecoratedLog() throws ServiceException
    {
        // Precedence is alternate log, then server log, then an empty string when neither exists.
        if (alternateLog != null)
            return StringUtils.toString(alternateLog, lineEnd);
        else if (sasServer != null)
            return sasServer.getDecoratedLog();
        return "";
    }

    /*
     * If an alternate error count has been set, return it. Otherwise go to the SAS server.
     */
    public Integer getErrorCount() throws ServiceException
    {
        // Zero counts as set here, so an alternate count of 0 hides any errors the server reports.
        if (alternateErrorCount > -1)
            return new Integer(alternateErrorCount);
        else if (sasServer != null)
            return sasServer.getErrorCount();
        else
            return new Integer(0);
    }

    public Integer getWarningCount() throws ServiceException
    {
        if (sasServer != null)
            return sasServer.getWarningCount();
        else
            return new Integer(0);
    }

    public String getObsCount() throws ServiceException
    {
        if (sasServer != null)
            return sasServer.getObsCount();
        else
            return "";
    }

    public Integer getResultsCount() throws ServiceException
    {
        if (sasServer != null)
            return sasServer.getResultsCount();
        else
            return new Integer(0);
    }

    /**
     * Getter for the statement that includes the last code generated by this builder.
     *
     * @return String
     * @throws ServiceException
     *             -- if one occurs
     */
    public String getGeneratedCode() throws ServiceException
    {
        // Returns the include statement built by putGeneratedCodeToFile rather than the code
        // itself, and null before build; getNakedGeneratedCode gives the raw text.
        return this.deploymentSasStatement;
    }

    public String getNakedGeneratedCode() throws ServiceException
    {
        return this.generatedCode;
    }

    /**
     * Test builds always use the largest integer as their identifier.
     *
     * @return the identifier for this build
     */
    public Integer getID()
    {
        // A new Integer of Integer.MAX_VALUE on every call; getBuildNumber and the
        // BUILDNUMBERFORTESTS parameter both resolve to this value.
        return new Integer(Integer.MAX_VALUE);
    }

    /**
     * Base rule ids in the order of rulesOfInterest, with duplicates kept; every element must be a
     * RuleItemImpl or the cast fails.
     */
    public List getInterestingRuleIdList()
    {
        Iterator iter = rulesOfInterest.iterator();
        ArrayList ruleIdList = new ArrayList();
        while (iter.hasNext())
        {
            RuleItemImpl ruleItem = (RuleItemImpl) iter.next();
            ruleIdList.add(ruleItem.getBaseRuleId());
        }
        return ruleIdList;
    }

    /**
     * Return a list of transaction tables to read.
     *
     * @return List
     * @throws ServiceException Service exception
     */
    public List<String> getTransactionTableNames() throws ServiceException
    {
        // Flattens the per-type rule lists built by initDeployableRules into one set, removing
        // rules listed more than once, and asks the rules service for the tables those rules read.
        if (log.isDebugEnabled())
            log.debug("Entering getTransactionTableNames: " + this.deployableRules.keySet());
        Set<RuleItem> deployableRules = new HashSet();
        Iterator<List<RuleItemImpl>> listIter = this.deployableRules.keySet().iterator();
        while (listIter.hasNext())
        {
            List<RuleItemImpl> ruleList = (List) this.deployableRules.get(listIter.next());
            deployableRules.addAll(ruleList);
        }
        List<String> tableNames = getRulesService().getTransactionTableNamesForRules(deployableRules);
        if (log.isDebugEnabled())
            log.info("Exiting getTransactionTableNames: " + tableNames + "\n" + deployableRules);
        return tableNames;
    }

    /**
     * Return a list of strings representing multi-org keys to read.
     *
     * @return List
     * @throws ServiceException exceptions
     */
    public List<String> getMultiOrgNodeKeysToReadForRules() throws ServiceException
    {
        // Collects the trimmed, non-blank multi-org keys of all deployable rules, then reduces
        // them. Keys outside the tenant root key for this run are dropped, as is any key that
        // extends another kept key. For root A and keys A1, A12 and B3: B3 is removed for lying
        // outside A, A12 is removed because it begins with A1, and A1 is returned. Output order
        // follows the hash set's iteration order.
        if (log.isDebugEnabled())
            log.debug("Entering getMultiOrgNodeKeysToReadForRules: " + this.deployableRules.keySet());
        Set<String> combinedMorgKeySet = new HashSet<>();
        Iterator typesIter = this.deployableRules.keySet().iterator();
        while (typesIter.hasNext())
        {
            List rules = (List) this.deployableRules.get(typesIter.next());
            Iterator ruleIter = rules.iterator();
            while (ruleIter.hasNext())
            {
                String ruleMorgKey = ((RuleItemImpl) ruleIter.next()).getMultiOrgNode().getKey();
                if (log.isDebugEnabled())
                    log.info("ruleMorgKey=" + ruleMorgKey + " morgKeySet=" + combinedMorgKeySet);
                if (!StringUtil.isEmptyIgnoreSpace(ruleMorgKey) && !combinedMorgKeySet.contains(ruleMorgKey))
                    combinedMorgKeySet.add(ruleMorgKey.trim());
            }
        }
        String rootMorgKeyForThisRun = getRulesService().getUsableTenantNode().getKey().trim();
        List<String> combinedMorgKeys = new ArrayList<>(combinedMorgKeySet);
        for (int ii = 0; ii < combinedMorgKeys.size(); ii++)
        {
            String morgKey1 = combinedMorgKeys.get(ii);
            if (!morgKey1.startsWith(rootMorgKeyForThisRun))
            {
                // Post-decrementing the index after a removal makes the loop revisit the slot that
                // the next element shifted into.
                combinedMorgKeys.remove(ii--);
            } else
            {
                for (int jj = ii + 1; jj < combinedMorgKeys.size(); jj++)
                {
                    String morgKey2 = combinedMorgKeys.get(jj);
                    if (!morgKey2.startsWith(rootMorgKeyForThisRun))
                    {
                        combinedMorgKeys.remove(jj--);
                    } else if (morgKey1.length() > morgKey2.length() && morgKey1.startsWith(morgKey2))
                    {
                        // The outer key is longer than a kept prefix, so it is removed and the
                        // inner loop stops; the outer loop then re-examines the same index.
                        combinedMorgKeys.remove(ii--);
                        break;
                    } else if (morgKey1.length() < morgKey2.length() && morgKey2.startsWith(morgKey1))
                    {
                        combinedMorgKeys.remove(jj--);
                    }
                }
            }
        }
        return combinedMorgKeys;
    }

    /**
     * Return the list of rule versions for the given rule type.
     *
     * @param ruleTypeStr
     *            type
     * @return List
     * @throws ServiceException
     *             -- if one occurs
     */
    public List getRuleVersionList(String ruleTypeStr) throws ServiceException
    {
        // Maps user to variable-type rules, auth to authorization rules and queue to queue rules,
        // ignoring case; any other string gives an empty list, and a null string fails. Each
        // matching rule adds one version, in the map's iteration order, so equal versions repeat.
        if (log.isDebugEnabled())
            log.debug("Entering getRuleVersionList: " + ruleTypeStr + " " + this.deployableRules.keySet());
        ArrayList versionList = new ArrayList();
        Iterator typesIter = this.deployableRules.keySet().iterator();
        while (typesIter.hasNext())
        {
            List ruleList = (List) this.deployableRules.get(typesIter.next());
            Iterator ruleIter = ruleList.iterator();
            while (ruleIter.hasNext())
            {
                RuleItemImpl rule = (RuleItemImpl) ruleIter.next();
                RuleType ruleType = rule.getRuleType();
                if ((ruleTypeStr.equalsIgnoreCase("user") && ruleType.isVariableType())
                        || (ruleTypeStr.equalsIgnoreCase("auth") && ruleType.isAuthType())
                        || (ruleTypeStr.equalsIgnoreCase("queue") && ruleType.isQueueType()))
                    versionList.add(new Integer(rule.getVersion().intValue()));
            }
        }
        if (log.isDebugEnabled())
            log.debug("Exiting getRuleVersionList: " + versionList);
        return versionList;
    }

    /**
     * Empty here; sent as RESULTSROOT.
     */
    protected String getResultsRootName()
    {
        return "";
    }

    /**
     * Getter for parameter values.
     *
     * @param parmType
     *            type
     * @return List
     * @throws ServiceException
     *             -- if one occurs
     */
    public List getParmValues(String parmType) throws ServiceException
    {
        // Answers a template parameter request by case-insensitive name, returning a list of
        // values. Most names add one element to a new list, and a missing text value is sent as a
        // single space rather than an empty string. Names such as INTERESTINGRULES, the version
        // lists and the segment key mappings return the list the helper built instead. An
        // unrecognised name throws a ServiceException that quotes it.
        List valueList = new ArrayList();
        if (parmType.equalsIgnoreCase("PURPOSE"))
            valueList.add(getPurpose());
        else if (parmType.equalsIgnoreCase("STARTPRIMINGDATE"))
        {
            // When the priming value is positive, the start date is moved back by that many days
            // or hours in UTC; for example a start at 10:00 with 6 hour units gives 04:00 the same
            // day. A null or non-positive value leaves a single space. This local formatter uses
            // the same layout as the gmtFormat field and hides it inside this block.
            Integer value = parameters.getUserVariablePrimingValue();
            String startPrimingDateStr = " ";
            if (value != null && value.intValue() > 0)
            {
                Date date = parameters.getStartGmtDate();
                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                calendar.setTime(date);
                if (parameters.getUserVariablePrimingUnits() == EstimationParameters.PrimingUnits.DAYS)
                {
                    calendar.add(Calendar.DATE, -1 * value.intValue());
                } else
                    calendar.add(Calendar.HOUR_OF_DAY, -1 * value.intValue());
                Date startPrimingDate = calendar.getTime();
                SimpleDateFormat gmtFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                startPrimingDateStr = gmtFormat.format(startPrimingDate);
            }
            valueList.add(startPrimingDateStr);
        } else if (parmType.equalsIgnoreCase("STARTDATE"))
        {
            Date date = parameters.getStartGmtDate();
            String s = " ";
            if (date != null)
                s = gmtFormat.print(date.getTime());
            valueList.add(s);
        } else if (parmType.equalsIgnoreCase("ENDDATE"))
        {
            Date date = parameters.getEndGmtDate();
            String s = " ";
            if (date != null)
                s = gmtFormat.print(date.getTime());
            valueList.add(s);
        } else if (parmType.equalsIgnoreCase("ESTIMATION_MAX_FIRED_TRANSACTIONS"))
            valueList.add(Integer.toString(parameters.getFiredTransactionsLimit()));
        else if (parmType.equalsIgnoreCase("ESTIMATION_NO_RECONTACT_DAYS"))
            valueList.add(Integer.valueOf(parameters.getNoRecontactDays()));
        else if (parmType.equalsIgnoreCase("ESTIMATION_DAMPEN_FIRINGS"))
            valueList.add((parameters.isDampenFirings() ? "1" : "0"));
        else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_PER_RULE"))
            valueList.add((parameters.isReportPerRule() ? "1" : "0"));
        else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_PER_FRAUD_TYPE"))
            valueList.add((parameters.isReportPerFraudType() ? "1" : "0"));
        else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_TOTAL_COUNTS"))
            valueList.add((parameters.isReportTotalCounts() ? "1" : "0"));
        else if (parmType.equalsIgnoreCase("ESTIMATION_PIPE_RESULTS_TO_SUMMARY"))
            valueList.add((pipeResultsToSummary ? "1" : "0"));
        else if (parmType.equalsIgnoreCase("ESTIMATION_SAMPLE"))
            valueList.add(getMultiThreadAndSampleOptions());
        else if (parmType.equalsIgnoreCase("ESTIMATION_MEH_IN_MEMORY"))
            valueList.add((parameters.isCacheUserVars() ? "SASHASH" : "SASDSET"));
        else if (parmType.equalsIgnoreCase("ESTIMATION_SORT_IN_SAS"))
            valueList.add((parameters.isSortInSas() ? "1" : "0"));
        else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_REDISTRIBUTABLE_ALERTS"))
            valueList.add((parameters.isReportRedistributableAlerts() ? "1" : "0"));
        else if (parmType.equalsIgnoreCase("ESTIMATION_REQUESTED_PER_KEY_TYPES"))
            valueList.add(parameters.getRequestedAlertTypes());
        else if (parmType.equalsIgnoreCase("ACCOUNTPREFIX"))
            valueList.add(parameters.getFilterAccount() == null ? " " : parameters.getFilterAccount());
        else if (parmType.equalsIgnoreCase("WHERECLAUSE"))
            valueList.add(parameters.getWhereClause() == null ? " " : parameters.getWhereClause());
        else if (parmType.equalsIgnoreCase("RESULTSDIR"))
            valueList.add(resultsDirectoryIomSas == null ? " " : resultsDirectoryIomSas);
        else if (parmType.equalsIgnoreCase("RESULTSROOT"))
            valueList.add(getResultsRootName());
        else if (parmType.equalsIgnoreCase("INTERESTINGRULES"))
            valueList = getInterestingRuleIdList();
        else if (parmType.equalsIgnoreCase("USERSEGMENTKEYSMAPPING"))
        {
            valueList = getUserSegmentInfoMapping(SegmentAttribute.KEY_NAME, useBusinessNames(),
                    includeAllVariablesEverDeployed());
        } else if (parmType.equalsIgnoreCase("USERSEGMENTKEYFMTSMAPPING"))
        {
            valueList = getUserSegmentInfoMapping(SegmentAttribute.KEY_FORMAT, useBusinessNames(),
                    includeAllVariablesEverDeployed());
        } else if (parmType.equalsIgnoreCase("USERSEGMENTVARSMAPPING"))
            valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.NAME, useBusinessNames(),
                    includeAllVariablesEverDeployed()));
        else if (parmType.equalsIgnoreCase("USERSEGMENTVARFMTSMAPPING"))
            valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.FORMAT, useBusinessNames(),
                    includeAllVariablesEverDeployed()));
        else if (parmType.equalsIgnoreCase("DISPLAYFORMATS"))
            valueList.addAll(SystemVariable.getDisplayFormats().values());
        else if (parmType.equalsIgnoreCase("RRF_Rule_Data_Byte_Count"))
            valueList.add(Integer.valueOf(375));
        else if (parmType.equalsIgnoreCase("USERVERSIONS"))
            valueList = getRuleVersionList("user");
        else if (parmType.equalsIgnoreCase("AUTHVERSIONS"))
            valueList = getRuleVersionList("auth");
        else if (parmType.equalsIgnoreCase("QUEUEVERSIONS"))
            valueList = getRuleVersionList("queue");
        else if (parmType.equalsIgnoreCase("TRANSACTIONTABLENAMES"))
            valueList = getTransactionTableNames();
        else if (parmType.equalsIgnoreCase("MULTIORGNODEKEYS"))
            valueList = getMultiOrgNodeKeysToReadForRules();
        else if (parmType.equalsIgnoreCase("WEBAPPVERSION"))
            valueList.add("4.4.20181016");
        else if (parmType.equalsIgnoreCase("OBSCOUNT"))
        {
            // A limit of 0 is sent as max, meaning no observation limit; any other value is sent
            // as an Integer.
            if (parameters.getTransactionLimit() == 0)
                valueList.add("max");
            else
                valueList.add(Integer.valueOf(parameters.getTransactionLimit()));
        } else if (parmType.equalsIgnoreCase("OSELOOKUPLISTS"))
            valueList.add(getLookupListService().getLookupListDefinitionDataLines(false, true,
                    getAuthorizationManager().getWorkingBusinessUnitItem(), this.deployableRules));
        else if (parmType.equalsIgnoreCase("BUILDNUMBERFORTESTS"))
            valueList.add(new Integer(Integer.MAX_VALUE));
        else if (parmType.equalsIgnoreCase("USEBUSINESSNAMES"))
            valueList.add(useBusinessNames() ? "1" : "0");
        else if (parmType.equalsIgnoreCase("INTERESTINGRULEIDS"))
        {
            // Same rules as INTERESTINGRULES, but each id is converted to a String.
            Iterator it = rulesOfInterest.iterator();
            while (it.hasNext())
                valueList.add(((RuleItemImpl) it.next()).getBaseRuleId().toString());
        } else if (parmType.equalsIgnoreCase("INTERESTINGVERSIONS"))
        {
            Iterator it = rulesOfInterest.iterator();
            while (it.hasNext())
                valueList.add(Integer.toString(((RuleItemImpl) it.next()).getVersion().intValue()));
        } else if (parmType.equalsIgnoreCase("PERISHABLEVARIABLEARRAYDECLARATIONS"))
            valueList.add(getRulesService().getPerishableVariableArrayDeclarations(
                    getDeployableUserVariables(includeAllVariablesEverDeployed()), useBusinessNames(), this
                            .getBuildNumber(), this.getRulesService().getTenantMultiOrgNodeKey()));
        else if (parmType.equalsIgnoreCase("TRANTYPEMAPPING"))
            valueList.add(this.getRulesService().getTrantypeDemogMapping(this, handler.getQueueType()));
        else if (parmType.equalsIgnoreCase("USERVARIABLENAMESMAPPING"))
            valueList.add(getUserVariableNamesMapping(includeAllVariablesEverDeployed()));
        else if (parmType.equalsIgnoreCase("ESTIMATEID"))
            valueList.add(this.getEstimateId());
        else if (parmType.equalsIgnoreCase("ESTIMATETABLE"))
            valueList.add(this.getEstimateTableName());
        else if (parmType.equalsIgnoreCase("DEBUGFLAG"))
            valueList.add(this.parameters.isDebug() ? "1" : "0");
        else if (parmType.equalsIgnoreCase("USESIMULATEDMEHIND"))
            valueList.add(this.useSimulatedMEH() ? "1" : "0");
        else if (parmType.equalsIgnoreCase("UVVariablesOfInterest"))
            valueList.add(userVarsOfInterest);
        else if (parmType.equalsIgnoreCase("ClientInputVariablesOfInterest"))
            valueList.add(clientInputVarsOfInterest);
        else if (parmType.equalsIgnoreCase("useTransactionFiredBits"))
            valueList.add(useTransactionSampleForRuleFiredBits() ? "1" : "0");
        else if (parmType.equalsIgnoreCase("DateRangeTable"))
            valueList.add(this.getRulesService().getProperty("tdr_date_range_table"));
        else if (parmType.equalsIgnoreCase("estimation_archive_rules"))
            valueList.add(this.archiveRules() ? "1" : "0");
        else if (parmType.equalsIgnoreCase("buildNumsOfInterest"))
        {
            // An empty set adds nothing; otherwise the ids are wrapped by separate ( and )
            // elements, for example builds 7 and 9 give the four elements (, 7, 9, ).
            if (!buildNumsOfInterest.isEmpty())
            {
                valueList.add(new String("("));
                for (Build build : buildNumsOfInterest)
                    valueList.add(build.getId());
                valueList.add(new String(")"));
            }
        } else
            throw new ServiceException(new ResourceEntry(
                    "rules.ruleAction.buildService.unrecognizedParmType.fmt.txt", new String[]
                    { parmType }));
        return valueList;
    }

    /**
     * Delegates with the boolean argument fixed to true.
     */
    public List getMessageApiDictionary(String dictionaryType) throws ServiceException
    {
        return getMessageApiDictionary(dictionaryType, true);
    }

    /**
     * Get the defined fields with the given prefix and return a list of their values for the indicated variable
     * attribute. Only the name and format are available.
     *
     * @param prefix
     *            the prefix of fields to get attributes for
     * @param variableAttribute
     *            VariableAttribute.NAME or VariableAttribute.FORMAT
     * @return list of attribute values
     * @throws ServiceException
     *             -- if one occurs
     */
    private List getDefinedFieldAttribute(String prefix, VariableAttribute variableAttribute) throws ServiceException
    {
        // Fetches fields for the prefix once and caches them per builder. Field names are
        // lower-cased, and any name ending in seg_id_version is skipped. NAME adds the name and
        // FORMAT adds a SAS display format built from the type, length and masking type; any other
        // attribute adds nothing, so the list comes back empty.
        List fields = (List) definedFieldsByPrefix.get(prefix);
        if (fields == null)
        {
            fields = getRulesService().getDefinedFields(new String[]
            { prefix });
            definedFieldsByPrefix.put(prefix, fields);
        }
        List attribs = new ArrayList();
        Iterator it = fields.iterator();
        while (it.hasNext())
        {
            Map field = (Map) it.next();
            String name = ((String) field.get("fieldName")).toLowerCase();
            if (!name.endsWith("seg_id_version"))
            {
                if (variableAttribute == VariableAttribute.NAME)
                    attribs.add(name);
                else if (variableAttribute == VariableAttribute.FORMAT)
                {
                    attribs.add(UserVariable.getSasDisplayFormat(field.get("variableType"), field.get("fieldLength"),
                            field.get("dataMaskingType")));
                }
            }
        }
        return attribs;
    }

    /**
     * A test build's number is its fixed ID of Integer.MAX_VALUE.
     */
    @Override
    public Integer getBuildNumber()
    {
        return this.getID();
    }

    /**
     * Fills deployableRules only on the first call; later calls, including a repeated build, keep
     * the existing map. Rules come in the test execution order the repository returns for the
     * first rule of interest. They are grouped into lists keyed by rule type id, each list keeping
     * that order, and client input variables are then set from the rules of interest.
     */
    @Override
    protected void initDeployableRules(Long businessUnitId) throws ServiceException
    {
        if (log.isDebugEnabled())
            log.info("rulesOfInterest: " + StringUtils.join(rulesOfInterest, lineEnd));
        if (this.deployableRules == null)
        {
            this.deployableRules = new HashMap();
            List rulesInExecutionOrder = this.getRuleRepositoryService().getRulesInRuleTestExecutionOrder(
                    ((RuleItemImpl) rulesOfInterest.get(0)).getId().toString(), businessUnitId);
            if (log.isDebugEnabled())
                log.info("rulesInExecutionOrder: " + StringUtils.join(rulesInExecutionOrder, lineEnd));
            Iterator it = rulesInExecutionOrder.iterator();
            while (it.hasNext())
            {
                RuleItemImpl rule = (RuleItemImpl) it.next();
                Integer ruleTypeId = rule.getRuleType().getId();
                List typedRules = (List) this.deployableRules.get(ruleTypeId);
                if (typedRules == null)
                    this.deployableRules.put(ruleTypeId, typedRules = new ArrayList());
                typedRules.add(rule);
            }
            this.initClientInputVars(rulesOfInterest);
        }
    }

    /**
     * Loads the SAS executor script from the classpath and rejoins its lines with lineEnd, so the
     * result always ends with a separator and uses the server's line ending. The reader uses the
     * platform default charset; a missing resource raises a ServiceException naming its path.
     */
    public String getExecutorCode() throws ServiceException
    {
        try
        {
            InputStream inputStream = this.getClass().getClassLoader()
                    .getResourceAsStream("com/ralnoro/finserv/creditfraud/rules/service/sas/estTestRules.sas");
            if (inputStream == null)
                throw new ServiceException(new ResourceEntry(
                        "rules.ruleAction.buildService.unableToFindSASCode.fmt.txt", new String[]
                        { "com/ralnoro/finserv/creditfraud/rules/service/sas/estTestRules.sas" }));
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = in.readLine()) != null)
            {
                sb.append(line).append(lineEnd);
            }
            in.close();
            return sb.toString();
        } catch (IOException e)
        {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Finds component fields worth filtering on and their values across all deployable rules,
     * including each rule's requisite components. A field from the repository's filterworthy set
     * survives only when every rule mentions it, and its values from all rules are merged. With
     * rule R1 using fields f and g and rule R2 using only f, g is dropped and f keeps the values
     * from both. Fields are kept in order of first appearance; no rules gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Set<String>> getCombinedComponentFieldValues() throws ServiceException
    {
        if (log.isDebugEnabled())
            log.info("Enter getCombinedComponentFieldValues: " + StringUtils.join(deployableRules, lineEnd));
        Set<String> allFilterWorthyComponentFields = new HashSet<>();
        Iterator it = getRuleRepositoryService().getComponents().iterator();
        while (it.hasNext())
        {
            String fieldName = ((Component) it.next()).getComponentFieldName();
            if (Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName))
                continue;
            allFilterWorthyComponentFields.add(fieldName);
        }
        if (log.isDebugEnabled())
            log.info("allFilterWorthyComponentFields=" + allFilterWorthyComponentFields);
        Map<String, Set<String>> compFieldValues = new LinkedHashMap();
        Set<String> componentFieldsNotMentionedByAtLeastOneRule = new HashSet<>();
        Iterator<List<RuleItemImpl>> listIter = deployableRules.keySet().iterator();
        while (listIter.hasNext())
        {
            List<RuleItemImpl> ruleList = (List) deployableRules.get(listIter.next());
            Iterator<RuleItemImpl> ruleIter = ruleList.iterator();
            while (ruleIter.hasNext())
            {
                RuleItemImpl rule = ruleIter.next();
                List<Component> components = new ArrayList<>(rule.getComponents());
                components.addAll(getRuleRepositoryService().getRequisiteComponents(components));
                // Starts from every filterworthy field and strikes off each one this rule uses;
                // what remains marks fields that must be left out of the result.
                Set componentFieldsNotMentionedByThisRule = new HashSet<>(allFilterWorthyComponentFields);
                Iterator<Component> compIter = components.iterator();
                while (compIter.hasNext())
                {
                    Component comp = compIter.next();
                    String fieldName = comp.getComponentFieldName().trim();
                    if (Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName))
                        continue;
                    componentFieldsNotMentionedByThisRule.remove(fieldName);
                    Set<String> values = compFieldValues.get(fieldName);
                    if (values == null)
                        compFieldValues.put(fieldName, values = new HashSet<String>());
                    values.add(comp.getComponentValue().trim());
                }
                // A field used by a rule but absent from the repository's components is never
                // placed in these sets, so it is kept even when only one rule uses it.
                componentFieldsNotMentionedByAtLeastOneRule.addAll(componentFieldsNotMentionedByThisRule);
                if (log.isDebugEnabled())
                    log.info("componentFieldsNotMentionedInRule" + rule.getBaseRuleId() + "="
                            + componentFieldsNotMentionedByThisRule);
            }
        }
        Map<String, Set<String>> relevantCompFieldValues = new LinkedHashMap();
        Iterator<String> it1 = compFieldValues.keySet().iterator();
        while (it1.hasNext())
        {
            String fieldName = it1.next();
            if (!componentFieldsNotMentionedByAtLeastOneRule.contains(fieldName))
                relevantCompFieldValues.put(fieldName, compFieldValues.get(fieldName));
        }
        if (log.isDebugEnabled())
            log.info("Exit getCombinedComponentFieldValues: " + relevantCompFieldValues + " irrelevantCompFields="
                    + componentFieldsNotMentionedByAtLeastOneRule);
        return relevantCompFieldValues;
    }

    /**
     * Filters the possible variables down to those read from the input: blank names, names
     * starting with rrf, names matching the variable name pattern and the fields always passed are
     * skipped, and the rest are trimmed. When the fired-bit flag is set, two fields are added
     * back, rrf_rule_data among them despite the rrf filter; the list is sorted at the end.
     */
    public List getVarsToReadFromInput() throws ServiceException
    {
        Set names = getPossibleVarsToRead();
        if (log.isDebugEnabled())
            log.info("PossibleVarsToRead: " + names);
        List<String> nameList = new ArrayList();
        Iterator it = names.iterator();
        while (it.hasNext())
        {
            String name = (String) it.next();
            if (StringUtil.isEmptyIgnoreSpace(name) || name.startsWith("rrf")
                    || RulesConstants.VARIABLE_NAME_PATTERN.matcher(name).matches()
                    || Arrays.asList(VITAL_FIELDS_TO_PASS).contains(name))
            {
                continue;
            } else
            {
                nameList.add(name.trim());
            }
        }
        if (useTransactionSampleForRuleFiredBits())
        {
            nameList.add("smh_build_num");
            nameList.add("rrf_rule_data");
        }
        Collections.sort(nameList);
        if (log.isDebugEnabled())
            log.info("VarsToRead: " + nameList);
        return nameList;
    }

    /**
     * getPossibleVarsToRead
     *
     * @return a set of variable names that may be read
     * @throws ServiceException
     *             if one occurs
     */
    private Set getPossibleVarsToRead() throws ServiceException
    {
        // Unites the field names of deployable RUA and system variables with the space-separated
        // column lists from the rules-service properties, lower-cased, and adds the vital fields
        // to read and each deployable segment's non-blank key field names. The common columns
        // property must be non-null. The authorization and queue lists are added only when such
        // rules are present. Repeated spaces in a property produce empty names, which
        // getVarsToReadFromInput later drops as blank.
        Set names = new HashSet();
        Iterator it = this.getDeployableRuaVariables().values().iterator();
        while (it.hasNext())
        {
            names.add(((SystemVariable) it.next()).getFieldName());
        }
        if (log.isDebugEnabled())
            log.info("Names+RUAs: " + names);
        it = this.getDeployableSystemVariables().values().iterator();
        while (it.hasNext())
        {
            names.add(((SystemVariable) it.next()).getFieldName());
        }
        if (log.isDebugEnabled())
            log.info("Names+sysvars: " + names);
        String commonRuleResultsColumns = getRulesService().getProperty("common_rule_results_columns").toLowerCase();
        if (!commonRuleResultsColumns.isEmpty())
        {
            names.addAll(Arrays.asList(commonRuleResultsColumns.split(" ")));
            if (log.isDebugEnabled())
                log.info("Names+common: " + names);
        }
        if (hasAuthRules)
        {
            names.addAll(Arrays.asList(getRulesService().getProperty("authorization_rule_results_columns").toLowerCase()
                    .split(" ")));
        }
        if (log.isDebugEnabled())
            log.info("Names+ardvars: " + hasAuthRules + " " + names);
        if (hasQueueRules)
        {
            names.addAll(Arrays.asList(getRulesService().getProperty("queue_rule_results_columns").toLowerCase()
                    .split(" ")));
        }
        if (log.isDebugEnabled())
            log.info("Names+quevars: " + hasQueueRules + " " + names);
        names.addAll(Arrays.asList(this.getVitalFieldsToRead()));
        if (log.isDebugEnabled())
            log.info("Names+vitals: " + names);
        List segments = this.getDeployableUserSegments(this.includeAllVariablesEverDeployed());
        it = segments.iterator();
        while (it.hasNext())
        {
            UserSegment seg = (UserSegment) it.next();
            List<String> keyNames = seg.getSegmentKeyFieldNames();
            for (String keyName : keyNames)
                if (!StringUtil.isEmptyIgnoreSpace(keyName))
                    names.add(keyName);
            if (log.isDebugEnabled())
                log.info("Names+" + seg.getSegmentAcronym().trim() + "keyvars: " + names);
        }
        return names;
    }

    /**
     * Unites the business names of deployable user and RUA variables, the defined rrf field names
     * and the vital pass fields; the set removes duplicates and the result is sorted
     * alphabetically.
     */
    public List getAdditionalVarsToPass() throws ServiceException
    {
        Set names = new HashSet();
        Iterator it = this.getDeployableUserVariables(includeAllVariablesEverDeployed()).values().iterator();
        while (it.hasNext())
        {
            names.add(((SystemVariable) it.next()).getFieldBusinessName());
        }
        it = this.getDeployableRuaVariables().values().iterator();
        while (it.hasNext())
        {
            names.add(((SystemVariable) it.next()).getFieldBusinessName());
        }
        names.addAll(this.getDefinedFieldAttribute("rrf", VariableAttribute.NAME));
        names.addAll(Arrays.asList(VITAL_FIELDS_TO_PASS));
        List nameList = new ArrayList(names);
        Collections.sort(nameList);
        if (log.isDebugEnabled())
            log.info("VarsToPass: " + names);
        return nameList;
    }

    /**
     * Copies the archive fields through a set to remove duplicates, then sorts them
     * alphabetically.
     */
    public List getAdditionalVarsToArchive() throws ServiceException
    {
        Set names = new HashSet();
        names.addAll(Arrays.asList(this.getVitalFieldsToArchive()));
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

    public String getResultsDirectoryIomSas()
    {
        return resultsDirectoryIomSas;
    }

    public TemplateHandler getHandler()
    {
        return handler;
    }

    /**
     * Always true for this builder.
     */
    public boolean justTesting()
    {
        return true;
    }

    public boolean isValidateEstimation()
    {
        return validateEstimation;
    }

    /**
     * Pads to at least seven digits without truncating: 42 becomes 0000042, while 12345678 stays
     * 12345678.
     */
    protected static String getFormatedId(Integer id)
    {
        DecimalFormat myFormatter = new DecimalFormat("0000000");
        String outputId = myFormatter.format(id);
        return outputId;
    }

    /**
     * Tests do not supply historical rules; callers receive null rather than an empty list.
     */
    public List<BuildItem> getHistoricalRules(RuleType ruleType)
    {
        return null; 
    }

    /**
     * False here, so getVarsToReadFromInput adds no extra fields and the useTransactionFiredBits
     * parameter is 0.
     */
    public boolean useTransactionSampleForRuleFiredBits()
    {
        return false;
    }

    /**
     * Sent as USESIMULATEDMEHIND, always 1 for this builder.
     */
    public boolean useSimulatedMEH()
    {
        return true;
    }
    
    /**
     * Reads the parameters, so it requires init to have run.
     */
    public boolean isDebug()
    {
        return this.parameters.isDebug();
    }

    /**
     * False here, so estimation_archive_rules is sent as 0.
     */
    public boolean archiveRules()
    {
        return false;
    }

    /**
     * @return the errors counted in co-requisite rules (negative when none were checked)
     */
    public int getAlternateErrorCount()
    {
        // Returns the raw count, so minus one still signals that none was recorded, unlike
        // getErrorCount.
        return alternateErrorCount;
    }

    /**
     * @return the first line of the alternate log (the error headline), or null without one
     */
    public String getAlternateLog()
    {
        // A null or empty log both give null.
        return alternateLog == null || alternateLog.isEmpty() ? null : (String) alternateLog.get(0);
    }

    /**
     * @return the alternate log after its first line
     */
    public String getAlternateLogBody()
    {
        // Fewer than two entries give an empty string; otherwise the entries after the headline
        // are joined with lineEnd.
        if (alternateLog == null || alternateLog.size() < 2)
            return "";
        return StringUtils.toString(alternateLog.subList(1, alternateLog.size()), lineEnd);
    }
}
