/*
 * Generates the SAS program for a rule test and answers the queries that template-driven code
 * generation makes while building it. build records the run options and groups the deployable
 * rules by type. It then collects the variable dictionary and streams the deployment.xml template
 * through a SAX TemplateHandler and CodeGenerator, both of which hold this builder and share one
 * UTF8 writer. The captured text is written under the requesting user's results directory, and an
 * include statement pointing at that file is prepared. After a run, error, warning and log queries
 * go to an alternate log when one was recorded, otherwise to the attached RuleTestRaptorImpl.
 * Several protected methods return fixed values or do nothing here and can be overridden.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentAttribute;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableAttribute;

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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class RuleTestBuilder extends BuilderImpl
        implements Builder {
    /**
     * Passed to ResourceFactory so the missing test area message is looked up against this class.
     */
    private static final Class RF_CLASS = RuleTestBuilder.class;

    protected final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Used by getParmValues for STARTDATE and ENDDATE, so those values are rendered as
     * month/day/year with 24-hour time.
     */
    protected static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * "UTF8" is a Java charset alias; it is used both to encode the writer in build and to decode
     * the captured bytes back into generatedCode.
     */
    protected static final String ENCODING = "UTF8";
    protected static final String TEMPLATE_FILE_NAME = "deployment.xml";

    /**
     * Name of the raw executor program that getExecutorCode loads from the classpath.
     */
    public static final String SASCODE_FILE_NAME = "estTestRules.sas";

    private static final String UNX_LINE_END_CHAR = "\n";
    /**
     * A regular expression, not literal characters: it matches a carriage return followed by a
     * line feed, and putGeneratedCodeToFile replaces each match with UNX_LINE_END_CHAR.
     */
    private static final String WIN_LINE_END_EXPR = "\\r\\n";
    private static final String WIN_LINE_END_CHARS = "\r\n";

    /**
     * This block of run options is copied from build's arguments and read back by getParmValues,
     * which renders the booleans as "1" or "0" for the template.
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
    protected boolean excludeTestingRules;

    protected Date endDate;
    protected Date startDate;
    protected String accountPrefix;
    protected String whereClause;
    /**
     * Raw text from the caller; USEVIEWS parses it as an integer and OBSCOUNT passes it through
     * unchanged.
     */
    private String obsCount;
    protected boolean debug;
    /**
     * Set by build when the trimmed run name ends with "VALEST".
     */
    protected boolean validateEstimation;

    /**
     * A value of -1 means no alternate error count has been recorded, so getErrorCount falls
     * through to the SAS server's count.
     */
    protected int alternateErrorCount = -1;
    /**
     * When non-null, this list takes precedence over the SAS server's log in getDecoratedLog.
     */
    protected List alternateLog = null;

    protected Set allUsedVariableNames = null;

    /**
     * Assigned by cancel or setSasServer; while it is null, the count and log getters return zero
     * or empty values.
     */
    protected RuleTestRaptorImpl sasServer;

    /**
     * Caches rulesService.getDefinedFields results by prefix, so each prefix is fetched once per
     * builder.
     */
    protected Map definedFieldsByPrefix = new HashMap();

    /**
     * Holds the full generated SAS text once build has finished; getNakedGeneratedCode returns it.
     */
    protected String generatedCode = null;
    protected TemplateHandler handler;
    protected String resultsDirectoryIomSas = null;
    /**
     * Set by build from the JVM's line.separator, and used to join log text, header code and
     * executor code.
     */
    protected String lineEnd = null;

    protected List userVariables;

    /**
     * These fields go into the message dictionary in build and are always added to
     * getAdditionalVarsToPass. getVarsToReadFromInput drops them, so they are passed through but
     * never read as inputs.
     */
    private static final String[] VITAL_FIELDS_TO_PASS = {
            "multi_org_node",
            "rob_dnd_date",
            "rob_dnd_time",
            "rrf_exit_rules_slot_id",
            "rrf_ignore_recommendation",
            "rrf_rule_data",
            "rrf_rule_id",
            "rrf_rule_version",
            "rrr_action_code",
            "rrr_action_info",
            "rrr_action_until_date",
            "rrr_action_until_time",
            "rrr_dnd_date",
            "rrr_dnd_time",
            "rrr_prelim_dec_code",
            "rrr_prelim_dec_info",
            "rrr_prelim_dec_until_date",
            "cqv_variable_data_length",
            "cqv_variable_data",
            "rrr_prelim_dec_until_time",
            "rrr_script_1",
            "rrr_script_2",
            "rrr_script_3",
            "rrr_script_4",
    };

    /**
     * Hook that returns the shared array itself rather than a copy.
     */
    protected String[] getVitalFieldsToPass() {
        return VITAL_FIELDS_TO_PASS;
    }

    /**
     * Always placed at the start of the archive list, ahead of the per-alert-type fields.
     */
    protected static final String[] NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE = {
            "rrf_exit_queue_rules_slot_id",
    };

    /**
     * Built lazily by getVitalFieldsToArchive and kept for the life of the builder.
     */
    private String[] vitalFieldsToArchive;

    protected String deploymentFileName;
    protected String deploymentSasStatement;
    protected String fileToDelete;
    protected String fileToCopy;

    // built once: the fixed archive fields plus per-alert-type report fields
    protected String[] getVitalFieldsToArchive() throws ServiceException {
        // Built on first use only. Each alert type adds six lowercase names, so an alert type with
        // short name "Abc" contributes rpt_alert_abc_reason, _qid, _qname, _qpriority, _rule_id
        // and _rule_version. With two alert types the array holds 1 + 12 = 13 entries, with the
        // fixed field first and the rest in the map's value order.
        if (vitalFieldsToArchive == null) {
            Map<String, AlertType> alertTypes = this.ruleRepositoryService.getAllAlertTypeInfo();
            List<String> vitalAlertTypeFields = new ArrayList<String>();
            for (Iterator<AlertType> it = alertTypes.values().iterator(); it.hasNext(); ) {
                AlertType alertType = it.next();
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_reason");
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_qid");
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_qname");
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_qpriority");
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_rule_id");
                vitalAlertTypeFields.add("rpt_alert_" + alertType.getShortName().toLowerCase() + "_rule_version");
            }
            vitalFieldsToArchive = new String[NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE.length + vitalAlertTypeFields.size()];
            System.arraycopy(NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE, 0, vitalFieldsToArchive, 0, NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE.length);
            System.arraycopy(vitalAlertTypeFields.toArray(), 0, vitalFieldsToArchive, NON_ALERT_TYPE_VITAL_FIELDS_TO_ARCHIVE.length, vitalAlertTypeFields.size());
            // Logged at info level, but only when debug logging is enabled.
            if (log.isDebugEnabled()) {
                log.info("vitalFieldsToArchive=" + StringUtils.toString(vitalFieldsToArchive));
            }
        }
        return vitalFieldsToArchive;
    }

    public RuleTestBuilder()
            throws ServiceException {
        super();
    }

    /**
     * Get the object's state ready for the generation of code.
     * This method is also responsible for code generation.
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
                        boolean debug)
            throws ServiceException {
        // All options are stored before any generation begins, because the template callbacks
        // fired during parsing read them back through getParmValues and the other getters.
        this.rulesOfInterest = rulesOfInterest;

        this.noRecontactDays = noRecontactDays;;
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

        // name must be non-null. For example, "Q3 check VALEST " trims to a name that ends in
        // VALEST, so validateEstimation becomes true.
        validateEstimation = name.trim().endsWith("VALEST");

        this.setCreateTimestamp(new Date());

        this.lineEnd = System.getProperty("line.separator");

        OutputStreamWriter out = null;
        ByteArrayOutputStream stringStream = null;
        InputStream inputStream = null;
        Object jobTrackingEntry = null;
        try {
            // This must run first. It fills deployableRules, which the variable lookups, the
            // getters and the template callbacks all iterate over. It does nothing if the rules
            // are already grouped.
            this.initDeployableRules(this.rulesOfInterest); // deployableRules

            // Uses the tenant node id from rulesService. includeAllVariablesEverDeployed is false
            // in this class, so only variables of the currently deployable rules are loaded.
            this.initDeployableVariableMaps( this.includeAllVariablesEverDeployed(), rulesService.getUsableTenantNode().getId() );

            // The dictionary is the union of the possible input variables, the pass and archive
            // lists and the vital pass fields. The set removes duplicates before it is turned into
            // a list for the message metadata.
            Set dictionary = this.getPossibleVarsToRead();
            dictionary.addAll(getAdditionalVarsToPass());
            dictionary.addAll(getAdditionalVarsToArchive());
            dictionary.addAll(Arrays.asList(VITAL_FIELDS_TO_PASS));

            this.initMessageMetadata(new ArrayList(dictionary));

            // The template is loaded through the class loader, so it must be packaged on the
            // classpath at this path.
            inputStream = this.getClass().getClassLoader().getResourceAsStream(
                    "com/ralnoro/finserv/creditfraud/rules/service/templates/" + TEMPLATE_FILE_NAME);

            if (inputStream == null) {
                throw new ServiceException("Unable to find com/ralnoro/finserv/creditfraud/rules/service/templates/"
                                           + TEMPLATE_FILE_NAME + " in WAR");
            } else {
                // Must be set before the job tracking entry and before parsing, since
                // segment-based parameters read it during template callbacks.
                this.deployableUserSegments = this.getDeployableUserSegments(this.includeAllVariablesEverDeployed());
                // Becomes build's return value. This class's getJobTrackingEntry returns null, so
                // build returns null unless a subclass overrides it.
                jobTrackingEntry =
                        this.getJobTrackingEntry(name,
                                noRecontactDays,
                                dampenFirings,
                                reportPerRule,
                                reportPerFraudType,
                                reportTotalCounts,
                                pipeResultsToSummary,
                                sample,
                                cacheUserVars,
                                sortInSas,
                                reportRedistributableAlerts,
                                startDate,
                                endDate,
                                createUser);
                // Fails with a ServiceException if the test_area_path property is blank, which
                // stops the run before any code is written.
                this.setResultsPath();

                stringStream = new ByteArrayOutputStream();
                out = new OutputStreamWriter(stringStream, ENCODING);

                // The generator and the handler below each get this builder and the same writer.
                // That is how output from template text and from generated code ends up in one
                // stream, in document order.
                CodeGenerator codeGenerator = new CodeGenerator();
                codeGenerator.setQueueService(this.queueService); // strategy value
                codeGenerator.setRulesService(this.rulesService); // strategy value
                codeGenerator.setMultiOrgService(this._multiOrgService);
                // The tenant key is trimmed before it is handed over;
                // getMultiOrgNodeKeysToReadForRules trims the same key in the same way when it
                // filters keys.
                codeGenerator.setTenantMultiOrgNodeKey(rulesService
                        .getUsableTenantNode().getKey().trim());
                codeGenerator.setDAO(this.getDAO()); // strategy value
                codeGenerator.setBuilder(this); // creator

                handler = new TemplateHandler();
                handler.setCodeGenerator(codeGenerator);
                handler.setBuilder(this); // reference
                RuleType[] ruleTypes =
                        (RuleTypeImpl[]) rulesService.getRuleTypes().toArray(
                                new RuleTypeImpl[0]);
                handler.setRuleTypes(ruleTypes); // reference
                handler.setOutputStream(out); // reference

                codeGenerator.setOutputStream(out); // reference

                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser saxParser = factory.newSAXParser();
                // Parsing drives the whole generation. Each template event writes through the
                // handler or generator into out, and any SAXException or IOException is wrapped
                // into a ServiceException below.
                saxParser.parse(inputStream, handler);

                // Closing the writer flushes its encoder buffer into stringStream. Without the
                // close, the tail of the program could be missing from generatedCode. out is
                // nulled because the stream is now closed.
                out.close(); // flush everything to stringStream
                out = null;

                generatedCode = stringStream.toString(ENCODING);

                // Must follow the assignment of generatedCode, because the file write and the
                // include statement both depend on it.
                this.putGeneratedCodeToFile();
                this.createSasIncludeStmt();
            }
        } catch (ParserConfigurationException e) {
            throw new ServiceException(e.getMessage());
        } catch (SAXException e) {
            throw new ServiceException(e.getMessage());
        } catch (FileNotFoundException e) {
            throw new ServiceException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new ServiceException(e.getMessage());
        } catch (IOException e) {
            throw new ServiceException(e.getMessage());
        }
        // The whole generated program is logged at info level when debug is enabled.
        if(log.isDebugEnabled()) {
            log.info(generatedCode);
        }

        return jobTrackingEntry;
    }

    /**
     * Empty hook that build calls after the file is written.
     */
    protected void createSasIncludeStmt() {
    }

    /**
     * Works with two roots for the same results area. The web-app path is where this JVM writes
     * the file, and the SAS path is what the generated include statement names. Each side picks
     * its separator from whether its root contains a backslash, and the SAS side also picks CRLF
     * or LF line ends the same way. The user's subdirectory name comes from
     * rulesService.getSafeDirectoryName for the create user.
     */
    protected void putGeneratedCodeToFile() throws ServiceException {
        String webResultsDirRoot = this.rulesService.getResultDirectory("test_area_path_webapp", "Missing value for property test_area_path_webapp");
        String webSep = webResultsDirRoot.contains("\\") ? "\\" : "/";
        String webResultsDir = webResultsDirRoot + webSep + this.rulesService.getSafeDirectoryName(this.getCreateUser());

        String sasResultsDirRoot = this.rulesService.getResultDirectory("test_area_path", "Missing value for property test_area_path");
        String sasSep = "/";
        String sasLineEnd = "\n";
        if (sasResultsDirRoot.contains("\\")) {
            sasSep = "\\";
            sasLineEnd = "\r\n";
        }
        String sasResultsDir =
                sasResultsDirRoot + sasSep + this.rulesService.getSafeDirectoryName(this.getCreateUser());

        File f = null;

        f = new File(webResultsDir);

        // Existence is checked through the web-app path, but directories are created by SAS
        // through the SAS path. The write below only finds the directory if both roots refer to
        // the same location. The root is created first because the user directory is created
        // inside it.
        if (!f.exists()) {
            f = new File(webResultsDirRoot);
            if (!f.exists()) {
                log.info("Creating results root directory: " + sasResultsDirRoot);
                this.rulesService.createDirectoryViaSAS(sasResultsDirRoot, true);
            }

            log.info("Creating results directory: " + sasResultsDir);
            this.rulesService.createDirectoryViaSAS(sasResultsDir, true);
        }

        // rulesOfInterest must be non-empty. The file is named after the first rule only, for
        // example deployment_<formatted base id>_<formatted version>.sas.
        RuleItemImpl ruleItem = (RuleItemImpl) this.rulesOfInterest.get(0);

        deploymentFileName =
                "deployment_" + RuleTestRaptorImpl.ZEROS_FORMATTER_8.format(ruleItem.getBaseRuleId()) + "_" +
                RuleTestRaptorImpl.ZEROS_FORMATTER_7.format(ruleItem.getVersion()) + ".sas";

        String fullName = webResultsDir + webSep + deploymentFileName;

        try {
            if (log.isDebugEnabled()) {
                log.info("fileToWrite: " + fullName);
            }
            f = new File(fullName);
            // For a Unix-style SAS path, each CRLF in the generated text becomes LF before
            // writing. For a backslash path the text is written as is. A null encoding makes
            // Commons IO use the platform default charset.
            if (sasSep.equals("/")) {
                FileUtils.writeStringToFile(f, generatedCode.replaceAll(WIN_LINE_END_EXPR, UNX_LINE_END_CHAR), (String)null);
            } else {
                FileUtils.writeStringToFile(f, generatedCode, (String)null);
            }
        } catch (Exception e) {
            String msg = "Unable to create file " + fullName;
            log.warn(msg, e);
            throw new ServiceException(msg, e);
        }
        String fileToInclude = sasResultsDir + sasSep + deploymentFileName;
        // The statement first calls the abort macro on the file path and then includes the file
        // with source2, using the SAS-side path and line ends. This is the text getGeneratedCode
        // returns.
        deploymentSasStatement =
                "%UTL_Abort_If_Not_Found(" + fileToInclude + ");" + sasLineEnd +
                "%include \"" + fileToInclude + "\" / source2;" + sasLineEnd;
        if (log.isDebugEnabled()) {
            log.info("fileToInclude: " + fileToInclude);
        }
    }

    /**
     * true here; getParmValues and the segment mappings pass this flag to choose between business
     * names and field names.
     */
    protected boolean useBusinessNames() {
        return true;
    }

    /**
     * false here, so every variable lookup in this class is limited to what the current rules
     * deploy.
     */
    protected boolean includeAllVariablesEverDeployed() {
        return false;
    }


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
                                         String createUser)
            throws AuthorizationException {
        // Returns null here, so build has no tracking entry to return unless a subclass overrides
        // this.
        return null;
    }

    /**
     * Reads test_area_path directly, not through getResultDirectory. A blank value fails with a
     * localized message, and anything else is stored as-is for RESULTSDIR.
     */
    protected void setResultsPath()
            throws ServiceException {
        String property = rulesService.getProperty("test_area_path");
        if (StringUtil.isEmptyIgnoreSpace(property)) {
            throw new ServiceException(ResourceFactory.getString(RF_CLASS,
                    "missingTestAreaProperty"));
        } else {
            this.resultsDirectoryIomSas = property;
        }
    }

    /**
     * Answers the PURPOSE parameter.
     */
    protected String getPurpose() {
        return "Generated code for rule testing";
    }

    public String getFileToCopy() {
        return this.fileToCopy;
    }

    public String getFileToDelete() {
        return this.fileToDelete;
    }

    /**
     * Answers the ESTIMATETABLE parameter with an empty string.
     */
    public String getEstimateTableName() {
        return "";
    }

    /**
     * The header calls RUL_HEADER with three macro variables and ends without a trailing line end.
     * It relies on lineEnd having been set by build.
     */
    public String getJobHeaderCode()
            throws ServiceException {
        StringBuffer sb = new StringBuffer();

        sb.append("   %RUL_HEADER(&rul_user_id").append(lineEnd);
        sb.append("              ,&rul_interesting_rule_id_list").append(lineEnd);
        sb.append("              ,&rul_interesting_rule_ver_list);");

        return sb.toString();
    }

    public String getJobTrailerCode()
            throws ServiceException {
        StringBuffer sb = new StringBuffer();

        sb.append("   %RUL_TRAILER();");

        return sb.toString();
    }

    /**
     * Answers ESTIMATEID with -1.
     */
    protected Integer getEstimateId() {
        return new Integer(-1);
    }

    /**
     * Sets rulesOfInterest to just this rule and replaces sasServer with a new one for userName,
     * so later log and count queries report on the cancellation. An error count other than zero
     * logs the full log lines and throws. Warnings alone are logged only when debug is enabled.
     */
    public void cancel(RuleItemImpl ruleToCancel, String userName)
            throws ServiceException {
        this.rulesOfInterest = Arrays.asList(new RuleItemImpl[]{ruleToCancel});

        this.sasServer = new RuleTestRaptorImpl(userName);

        this.sasServer.setBaseRuleId(ruleToCancel.getBaseRuleId().toString());
        this.sasServer.setVersion(Integer.toString(ruleToCancel.getVersion()));

        this.sasServer.cancelProcess();

        if (!this.sasServer.getErrorCount().equals(new Integer(0))) {
            String msg = "Cancellation of rule test failed." + lineEnd + this.sasServer.getErrorMessages();
            log.warn(msg + lineEnd + StringUtils.toString(this.sasServer.getLogLines(), lineEnd));
            throw new ServiceException(msg);
        } else if (!this.sasServer.getWarningCount().equals(new Integer(0))) {
            if (log.isDebugEnabled()) {
                log.debug("Cancellation of rule test got warnings." + lineEnd + this.sasServer.getDecoratedLog());
            }
        }
    }

    /**
     * Creates the list on first use. From then on getDecoratedLog returns these lines joined by
     * lineEnd instead of the server's log.
     */
    public void addToAlternateLog(String lines) {
        if (this.alternateLog == null) {
            this.alternateLog = new ArrayList();
        }
        this.alternateLog.add(lines);
    }

    /**
     * The first call moves the -1 sentinel to 0 before adding. For example, incrementing by 2 from
     * -1 gives 2, not 1. Even an increment of 0 makes getErrorCount use this count from then on.
     */
    public void incrementAlternateErrorCount(int amountToIncrement) {
        if (this.alternateErrorCount < 0) {
            this.alternateErrorCount = 0;
        }
        this.alternateErrorCount += amountToIncrement;
    }

    /**
     * Order of preference: the alternate log, then the SAS server log, then an empty string.
     */
    public String getDecoratedLog()
            throws ServiceException {
        if (this.alternateLog != null) {
            return StringUtils.toString(this.alternateLog, lineEnd);
        }
        if (this.sasServer != null) {
            return this.sasServer.getDecoratedLog();
        }
        return "";
    }

    /**
     * A recorded alternate count, including 0, takes precedence over the server's count. Zero is
     * returned when neither exists.
     */
    public Integer getErrorCount()
            throws ServiceException {
        if (this.alternateErrorCount > -1) {
            return new Integer(this.alternateErrorCount);
        } else if (this.sasServer != null) {
            return this.sasServer.getErrorCount();
        }
        return new Integer(0);
    }

    public Integer getWarningCount()
            throws ServiceException {
        if (this.sasServer != null) {
            return this.sasServer.getWarningCount();
        }
        return new Integer(0);
    }

    public String getObsCount()
            throws ServiceException {
        if (this.sasServer != null) {
            return this.sasServer.getObsCount();
        }
        return "";
    }

    public Integer getResultsCount()
            throws ServiceException {
        if (this.sasServer != null) {
            return this.sasServer.getResultsCount();
        }
        return new Integer(0);
    }

    /**
     * Returns the include statement built by putGeneratedCodeToFile, not the program text; it is
     * null until build has run.
     */
    public String getGeneratedCode()
            throws ServiceException {
        return deploymentSasStatement;
    }

    public String getNakedGeneratedCode()
            throws ServiceException {
        return generatedCode;
    }

    /**
     * Always Integer.MAX_VALUE. getBuildNumber returns the same value, and BUILDNUMBERFORTESTS
     * reports it too.
     */
    public Integer getID() {
        return new Integer(Integer.MAX_VALUE);
    }

    /**
     * Base rule ids in rulesOfInterest order, duplicates kept. This is the INTERESTINGRULES
     * parameter.
     */
    public List getInterestingRuleIdList() {
        Iterator iter = this.rulesOfInterest.iterator();
        ArrayList ruleIdList = new ArrayList();
        while (iter.hasNext()) {
            RuleItemImpl ruleItem = (RuleItemImpl) iter.next();
            ruleIdList.add(ruleItem.getBaseRuleId());
        }
        return ruleIdList;
    }

    /**
     * Get a list of the transaction table names pertinent to the current deployable ruleset.
     */
    public List<String> getTransactionTableNames()
            throws ServiceException {
        // Flattens every type group of deployableRules into a set of rule ids, so a rule listed
        // twice counts once. The archive flag is on only when reporting_history_warehouse_ind is
        // exactly "1".
        if (this.log.isDebugEnabled()) {
            this.log.debug("Entering getTransactionTableNames: " + this.deployableRules.keySet());
        }

        Set<Integer> deployableRuleIds = new HashSet<Integer>();

        Iterator<List<RuleItemImpl>> listIter = this.deployableRules.keySet().iterator();
        while (listIter.hasNext()) {
            List<RuleItemImpl> ruleList = (List) this.deployableRules.get(listIter.next());
            Iterator<RuleItemImpl> ruleIter = ruleList.iterator();
            while (ruleIter.hasNext()) {
                deployableRuleIds.add(ruleIter.next().getId());
            }
        }

        boolean usingArchive = "1".equals(this.rulesService.getProperty("reporting_history_warehouse_ind"));
        List<String> tableNames = this.rulesService.getTransactionTableNamesForRules(deployableRuleIds, usingArchive);
        if (this.log.isDebugEnabled()) {
            this.log.info("Exiting getTransactionTableNames: " + tableNames + "\n" + deployableRuleIds);
        }
        return tableNames;
    }

    /**
     * Collects each deployable rule's non-blank multi-org key plus the usable tenant keys for that
     * set. It then keeps only keys that begin with this run's root key and drops any key that has
     * a shorter kept key as a prefix. For example, with root "A" and keys "A1", "A12" and "B", "B"
     * is removed as outside the root and "A12" is removed because "A1" covers it, leaving ["A1"].
     */
    public List<String> getMultiOrgNodeKeysToReadForRules()
            throws ServiceException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("Entering getMultiOrgNodeKeysToReadForRules: " + this.deployableRules.keySet());
        }

        Set<String> combinedMorgKeySet = new HashSet<String>();

        for (Iterator typesIter = this.deployableRules.keySet().iterator(); typesIter.hasNext(); ) {
            List rules = (List) this.deployableRules.get(typesIter.next());
            for (Iterator ruleIter = rules.iterator(); ruleIter.hasNext(); ) {
                String ruleMorgKey = ((RuleItemImpl) ruleIter.next()).getMultiOrgNode().getKey();
                if (this.log.isDebugEnabled()) {
                    this.log.info("ruleMorgKey=" + ruleMorgKey + " morgKeySet=" + combinedMorgKeySet);
                }
                // Blank keys are skipped, and the key is trimmed before it is stored.
                if (!StringUtil.isEmptyIgnoreSpace(ruleMorgKey) && !combinedMorgKeySet.contains(ruleMorgKey)) {
                    combinedMorgKeySet.add(ruleMorgKey.trim());
                }
            }
        }

        // add the usable tenant nodes for the rules' keys
        List<MultiOrgNode> tenantNodes = this.rulesService.getUsableTenantNodes(combinedMorgKeySet);
        for (MultiOrgNode tenantNode : tenantNodes) {
            combinedMorgKeySet.add(tenantNode.getKey());
        }

        // drop keys outside the root of this run and keys already covered by an ancestor key
        String rootMorgKeyForThisRun = rulesService.getUsableTenantNode().getKey().trim();

        // The list copies the set's iteration order, so the order of the returned keys is not
        // fixed.
        List<String> combinedMorgKeys = new ArrayList<String>(combinedMorgKeySet);
        for (int ii = 0; ii < combinedMorgKeys.size(); ii++) {
            String morgKey1 = combinedMorgKeys.get(ii);
            // Removing at ii and then decrementing ii makes the loop revisit the same index, which
            // now holds the next element.
            if (!morgKey1.startsWith(rootMorgKeyForThisRun)) {
                combinedMorgKeys.remove(ii--);
            } else {
                for (int jj = ii + 1; jj < combinedMorgKeys.size(); jj++) {
                    String morgKey2 = combinedMorgKeys.get(jj);
                    if (!morgKey2.startsWith(rootMorgKeyForThisRun)) {
                        combinedMorgKeys.remove(jj--);
                    } else {
                        // When morgKey1 is the longer of two related keys it is removed and the
                        // inner loop stops. When morgKey2 is longer, morgKey2 is removed and the
                        // scan goes on. Keys of equal length are both kept.
                        if (morgKey1.length() > morgKey2.length() &&
                            morgKey1.startsWith(morgKey2)) {
                            combinedMorgKeys.remove(ii--);
                            break;
                        } else if (morgKey1.length() < morgKey2.length() &&
                                   morgKey2.startsWith(morgKey1)) {
                            combinedMorgKeys.remove(jj--);
                        }
                    }
                }
            }
        }
        return combinedMorgKeys;
    }

    /**
     * Matches case-insensitively: "user" selects variable rule types, "auth" selects authorization
     * types and "queue" selects queue types. Any other string gives an empty list. Versions are
     * boxed Integers in group order and duplicates are kept.
     */
    public List getRuleVersionList(String ruleTypeStr)
            throws ServiceException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("Entering getRuleVersionList: " + ruleTypeStr + " " + this.deployableRules.keySet());
        }
        ArrayList versionList = new ArrayList();

        for (Iterator typesIter = this.deployableRules.keySet().iterator(); typesIter.hasNext(); ) {
            List ruleList = (List) this.deployableRules.get(typesIter.next());
            for (Iterator ruleIter = ruleList.iterator(); ruleIter.hasNext(); ) {
                RuleItemImpl rule = (RuleItemImpl) ruleIter.next();
                RuleType ruleType = rule.getRuleType();
                if ((ruleTypeStr.equalsIgnoreCase("user") &&
                     ruleType.isVariableType()) ||
                    (ruleTypeStr.equalsIgnoreCase("auth") &&
                     ruleType.isAuthType()) ||
                    (ruleTypeStr.equalsIgnoreCase("queue") &&
                     ruleType.isQueueType())) {

                    versionList.add(new Integer(rule.getVersion()));
                }
            }
        }
        if(this.log.isDebugEnabled()) {
            this.log.debug("Exiting getRuleVersionList: " + versionList);
        }
        return versionList;
    }

    protected String getResultsRootName() {
        return "";
    }

    /**
     * Get a list of the values represented by the name.
     */
    public List getParmValues(String parmType)
            throws ServiceException {
        // Each recognized name yields a list of values for the template, and an unrecognized name
        // throws. Booleans become "1" or "0". Null dates, prefix, where clause and results
        // directory become a single space. Some branches replace valueList with a list built by
        // another method instead of adding to it.
        List valueList = new ArrayList();

        if (parmType.equalsIgnoreCase("PURPOSE")) {
            valueList.add(getPurpose());
        } else if (parmType.equalsIgnoreCase("STARTDATE")) {
            Date date = this.startDate;
            valueList.add(date == null ? " " : dateTimeFormat.format(date));
        } else if (parmType.equalsIgnoreCase("ENDDATE")) {
            Date date = this.endDate;
            valueList.add(date == null ? " " : dateTimeFormat.format(date));
        } else if (parmType.equalsIgnoreCase("ESTIMATION_NO_RECONTACT_DAYS")) {
            valueList.add(this.noRecontactDays);
        } else if (parmType.equalsIgnoreCase("ESTIMATION_DAMPEN_FIRINGS")) {
            valueList.add(this.dampenFirings ? "1" : "0");
        } else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_PER_RULE")) {
            valueList.add(this.reportPerRule ? "1" : "0");
        } else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_PER_FRAUD_TYPE")) {
            valueList.add(this.reportPerFraudType ? "1" : "0");
        } else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_TOTAL_COUNTS")) {
            valueList.add(this.reportTotalCounts ? "1" : "0");
        } else if (parmType.equalsIgnoreCase("ESTIMATION_PIPE_RESULTS_TO_SUMMARY")) {
            valueList.add(this.pipeResultsToSummary ? "1" : "0");
        } else if (parmType.equalsIgnoreCase("ESTIMATION_SAMPLE")) {
            valueList.add(this.sample);
        } else if (parmType.equalsIgnoreCase("ESTIMATION_MEH_IN_MEMORY")) {
            valueList.add(this.cacheUserVars ? "SASHASH" : "SASDSET");
        } else if (parmType.equalsIgnoreCase("ESTIMATION_SORT_IN_SAS")) {
            valueList.add(this.sortInSas ? "1" : "0");
        } else if (parmType.equalsIgnoreCase("ESTIMATION_REPORT_REDISTRIBUTABLE_ALERTS")) {
            valueList.add(this.reportRedistributableAlerts ? "1" : "0");
        } else if (parmType.equalsIgnoreCase("ESTIMATION_REQUESTED_PER_KEY_TYPES")) {
            valueList.add(this.requestedKeyTypes);
        } else if (parmType.equalsIgnoreCase("ACCOUNTPREFIX")) {
            valueList.add(this.accountPrefix == null ? " " : this.accountPrefix);
        } else if (parmType.equalsIgnoreCase("WHERECLAUSE")) {
            valueList.add(this.whereClause == null ? " " : this.whereClause);
        } else if (parmType.equalsIgnoreCase("RESULTSDIR")) {
            valueList.add(this.resultsDirectoryIomSas == null ? " " :
                          this.resultsDirectoryIomSas);
        } else if (parmType.equalsIgnoreCase("RESULTSROOT")) {
            valueList.add(getResultsRootName());
        } else if (parmType.equalsIgnoreCase("INTERESTINGRULES")) {
            // Replaces the list with a fresh one built from rulesOfInterest, so any entries added
            // earlier would be lost.
            valueList = getInterestingRuleIdList();
        } else if (parmType.equalsIgnoreCase("USERSEGMENTLENSMAPPING")) {
            valueList =
                    getUserSegmentInfoMapping(SegmentAttribute.LENGTH, this.useBusinessNames(),
                            this.includeAllVariablesEverDeployed());
        } else if (parmType.equalsIgnoreCase("USERSEGMENTKEYSMAPPING")) {
            valueList =
                    getUserSegmentInfoMapping(SegmentAttribute.KEY_NAME, this.useBusinessNames(),
                            this.includeAllVariablesEverDeployed());
        } else if (parmType.equalsIgnoreCase("USERSEGMENTKEYFMTSMAPPING")) {
            valueList =
                    getUserSegmentInfoMapping(SegmentAttribute.KEY_FORMAT,
                            this.useBusinessNames(),
                            this.includeAllVariablesEverDeployed());
        } else if (parmType.equalsIgnoreCase("USERSEGMENTVARSMAPPING")) {
            valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.NAME,
                    this.useBusinessNames(), this.includeAllVariablesEverDeployed()));
        } else if (parmType.equalsIgnoreCase("USERSEGMENTVARFMTSMAPPING")) {
            valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.FORMAT,
                    this.useBusinessNames(), this.includeAllVariablesEverDeployed()));
        } else if (parmType.equalsIgnoreCase("DISPLAYFORMATS")) {
            valueList.addAll(SystemVariable.getDisplayFormats().values());
        } else if (parmType.equalsIgnoreCase("RRF_Rule_Data_Byte_Count")) {
            valueList.add(Integer.valueOf(375));
        } else if (parmType.equalsIgnoreCase("UserVariableSegmentCount")) {
            valueList.add(new Integer(this.rulesService.getUserVariableSegmentCount()));
        } else if (parmType.equalsIgnoreCase("ROBS")) {
            valueList.addAll(getDeployableSystemVariableAttributes("rob", VariableAttribute.NAME));
        } else if (parmType.equalsIgnoreCase("USEVIEWS")) {
            // When obsCount is missing or not an integer, it falls back to 9999999, which yields
            // "1". A parsed 500 or 1000 yields "0", and 1001 yields "1".
            int obsCount = 9999999;
            try {
                obsCount = Integer.parseInt(this.obsCount);
            } catch (Throwable th) {
                obsCount = 9999999;
            }
            valueList.add(obsCount <= 1000 ? "0" : "1");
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
            valueList.add("3.3.20131111");
        } else if (parmType.equalsIgnoreCase("OBSCOUNT")) {
            valueList.add(this.obsCount);
        } else if (parmType.equalsIgnoreCase("AGELOOKUPLISTS")) {
            valueList.add(this.rulesService.getLookupListDefinitionDataLines(
                    "age", false, true,
                    this.authorizationManager.getWorkingBusinessUnitItem(),
                    this.deployableRules));
        } else if (parmType.equalsIgnoreCase("OSELOOKUPLISTS")) {
            valueList.add(this.rulesService.getLookupListDefinitionDataLines(
                    "ose", false, true,
                    this.authorizationManager.getWorkingBusinessUnitItem(),
                    this.deployableRules));
        } else if (parmType.equalsIgnoreCase("BUILDNUMBERFORTESTS")) {
            valueList.add(new Integer(Integer.MAX_VALUE));
        } else if (parmType.equalsIgnoreCase("USEBUSINESSNAMES")) {
            valueList.add(this.useBusinessNames() ? "1" : "0");
        } else if (parmType.equalsIgnoreCase("INTERESTINGRULEIDS")) {
            // Unlike INTERESTINGRULES, these two branches return strings: base ids via toString
            // and versions via Integer.toString, both in rulesOfInterest order.
            for (Iterator it = this.rulesOfInterest.iterator(); it.hasNext(); ) {
                valueList.add(((RuleItemImpl) it.next()).getBaseRuleId().toString());
            }
        } else if (parmType.equalsIgnoreCase("INTERESTINGVERSIONS")) {
            for (Iterator it = this.rulesOfInterest.iterator(); it.hasNext(); ) {
                valueList.add(Integer.toString(((RuleItemImpl) it.next()).getVersion()));
            }
        } else if (parmType.equalsIgnoreCase("PERISHABLEVARIABLEARRAYDECLARATIONS")) {
            valueList.add(this.rulesService.getPerishableVariableArrayDeclarations(
                    this.getDeployableUserVariables( this.includeAllVariablesEverDeployed() ), this.useBusinessNames(),
                    this.getBuildNumber(), this.rulesService.getTenantMultiOrgNodeKey() ));
        } else if (parmType.equalsIgnoreCase("TRANTYPEMAPPING")) {
            // Reads the queue type from handler, so this only works during or after build, once
            // handler has been created.
            valueList.add(this.rulesService.getTrantypeDemogMapping(this, this.handler.getQueueType()));
        } else if (parmType.equalsIgnoreCase("USERVARIABLENAMESMAPPING")) {
            valueList.add(this.getUserVariableNamesMapping(this.includeAllVariablesEverDeployed()));
        } else if (parmType.equalsIgnoreCase("SORDATABASE")) {
            // Each branch fetches the whole credential map again and takes one entry from it.
            valueList.add(this.rulesService.getDatabaseCredentials("systemOfRecord").get("database"));
        } else if (parmType.equalsIgnoreCase("SORSERVER")) {
            valueList.add(this.rulesService.getDatabaseCredentials("systemOfRecord").get("server"));
        } else if (parmType.equalsIgnoreCase("SORSCHEMA")) {
            valueList.add(this.rulesService.getDatabaseCredentials("systemOfRecord").get("schema"));
        } else if (parmType.equalsIgnoreCase("SORUSER")) {
            valueList.add(this.rulesService.getDatabaseCredentials("systemOfRecord").get("user"));
        } else if (parmType.equalsIgnoreCase("RHWDATABASE")) {
            valueList.add(this.rulesService.getDatabaseCredentials("reportingHistoryWarehouse").get("database"));
        } else if (parmType.equalsIgnoreCase("RHWSERVER")) {
            valueList.add(this.rulesService.getDatabaseCredentials("reportingHistoryWarehouse").get("server"));
        } else if (parmType.equalsIgnoreCase("RHWSCHEMA")) {
            valueList.add(this.rulesService.getDatabaseCredentials("reportingHistoryWarehouse").get("schema"));
        } else if (parmType.equalsIgnoreCase("RHWUSER")) {
            valueList.add(this.rulesService.getDatabaseCredentials("reportingHistoryWarehouse").get("user"));
        } else if (parmType.equalsIgnoreCase("ESTIMATEID")) {
            valueList.add(this.getEstimateId());
        } else if (parmType.equalsIgnoreCase("ESTIMATETABLE")) {
            valueList.add(this.getEstimateTableName());
        } else if (parmType.equalsIgnoreCase("DEBUGFLAG")) {
            valueList.add(this.debug ? "1" : "0");
        } else {
            throw new ServiceException(
                    "Unrecognized parmType for RuleTestBuilder: " + parmType);
        }

        return valueList;
    }

    /**
     * Get the message API dictionary of the given type.
     */
    public List getMessageApiDictionary(String dictionaryType)
            throws ServiceException {
        // Delegates to the two-argument form with the flag set to true.
        return this.getMessageApiDictionary(dictionaryType, true);
    }

    /**
     * Get a list of attributes for variables that are defined for a particular field prefix.
     */
    private List getDefinedFieldAttribute(String prefix, VariableAttribute variableAttribute)
            throws ServiceException {
        // The defined fields are cached on the first request for each prefix. Each field name is
        // lowercased. Names ending in seg_id_version are skipped. An attribute other than NAME or
        // FORMAT adds nothing for that field.
        List fields = (List) this.definedFieldsByPrefix.get(prefix);
        if (fields == null) {
            fields = this.rulesService.getDefinedFields(prefix);
            this.definedFieldsByPrefix.put(prefix, fields);
        }

        List attribs = new ArrayList();
        Iterator it = fields.iterator();
        while (it.hasNext()) {
            Map var = (Map) it.next();
            String name = ((String) var.get("fieldName")).toLowerCase();

            // skip the segment id version metadata fields
            if (name.endsWith("seg_id_version")) {
                continue;
            }

            if (variableAttribute == VariableAttribute.NAME) {
                attribs.add(name);
            } else if (variableAttribute == VariableAttribute.FORMAT) {
                // The SAS display format comes from the field's variableType and fieldLength
                // entries.
                attribs.add(UserVariable.getSasDisplayFormat(var.get("variableType"),
                        var.get("fieldLength")));
            }
        }
        return attribs;
    }

    /**
     * Always equal to getID, which is Integer.MAX_VALUE here.
     */
    public Integer getBuildNumber() {
        return getID();
    }

    /**
     * Group the deployable rules by rule type id, each group in rule test execution order.
     */
    protected void initDeployableRules(List rulesOfInterest)
            throws ServiceException {
        // Runs only while deployableRules is null, so later calls keep the first grouping. The
        // execution order comes from the first rule of interest's id alone. Rules are grouped by
        // rule type id, and each group keeps the order returned by the repository.
        if (this.log.isDebugEnabled()) {
            this.log.info("rulesOfInterest: " + StringUtils.join(rulesOfInterest, this.lineEnd));
        }
        if (this.deployableRules == null) {
            this.deployableRules = new HashMap();
            List rulesInExecutionOrder =
                    this.ruleRepositoryService.getRulesInRuleTestExecutionOrder(((RuleItemImpl) rulesOfInterest.get(0)).getId().toString());
            if (this.log.isDebugEnabled()) {
                this.log.info("rulesInExecutionOrder: " + StringUtils.join(rulesInExecutionOrder, this.lineEnd));
            }
            for (Iterator it = rulesInExecutionOrder.iterator(); it.hasNext(); ) {
                RuleItemImpl rule = (RuleItemImpl) it.next();
                Integer ruleTypeId = rule.getRuleType().getId();
                List typedRules = (List) this.deployableRules.get(ruleTypeId);
                if (typedRules == null) {
                    this.deployableRules.put(ruleTypeId,
                            typedRules = new ArrayList());
                }
                typedRules.add(rule);
            }
        }
    }

    /**
     * Return the raw executor code.
     */
    public String getExecutorCode()
            throws ServiceException {
        // The resource is read with the platform default charset, and its lines are rejoined with
        // lineEnd, so the result always ends with one line end. A missing resource throws, and
        // read failures are wrapped into a ServiceException.
        try {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(
                    "com/ralnoro/finserv/creditfraud/rules/service/sas/" + SASCODE_FILE_NAME);

            if (inputStream == null) {
                throw new ServiceException(
                        "Unable to find com/ralnoro/finserv/creditfraud/rules/service/sas/" +
                        SASCODE_FILE_NAME + " in WAR");
            } else {
                BufferedReader in =
                    new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuffer sb = new StringBuffer();
                while ((line = in.readLine()) != null) {
                    sb.append(line).append(this.lineEnd);
                }
                in.close();
                return sb.toString();
            }
        } catch (IOException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Finds the component fields that every deployable rule mentions and returns all values seen
     * for each. For example, if rule A has X=1 and Y=2 and rule B has only X=3, the result is
     * X={1,3}; Y is dropped because B lacks it. Fields listed in NON_FILTERWORTHY_COMPONENT_FIELDS
     * are ignored throughout.
     */
    public Map<String, Set<String>> getCombinedComponentFieldValues()
            throws ServiceException {
        if (this.log.isDebugEnabled()) {
            this.log.info("Enter getCombinedComponentFieldValues: " + StringUtils.join(this.deployableRules, this.lineEnd));
        }
        Set<String> allFilterWorthyComponentFields = new HashSet<String>();
        for (Iterator<Component> it = this.ruleRepositoryService.getComponents().iterator(); it.hasNext(); ) {
            String fieldName = it.next().getComponentFieldName();
            if (Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName)) {
                continue;
            }
            allFilterWorthyComponentFields.add(fieldName);
        }
        if (this.log.isDebugEnabled()) {
            this.log.info("allFilterWorthyComponentFields=" + allFilterWorthyComponentFields);
        }

        Map<String, Set<String>> compFieldValues = new LinkedHashMap<String, Set<String>>();
        Set<String> componentFieldsNotMentionedByAtLeastOneRule = new HashSet<String>();
        Iterator<List<RuleItemImpl>> listIter = this.deployableRules.keySet().iterator();
        while (listIter.hasNext()) {
            List<RuleItemImpl> ruleList = (List) this.deployableRules.get(listIter.next());
            Iterator<RuleItemImpl> ruleIter = ruleList.iterator();
            while (ruleIter.hasNext()) {
                RuleItemImpl rule = ruleIter.next();
                List<Component> components = rule.getComponents();
                // Starts from every filter-worthy field and removes the ones this rule names.
                // Whatever is left is missing from this rule and is added to the shared missing
                // set.
                Set componentFieldsNotMentionedByThisRule = new HashSet<String>(allFilterWorthyComponentFields);
                for (Iterator<Component> compIter = components.iterator(); compIter.hasNext(); ) {
                    Component comp = compIter.next();
                    String fieldName = comp.getComponentFieldName().trim();
                    if (Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(fieldName)) {
                        continue;
                    } else {
                        componentFieldsNotMentionedByThisRule.remove(fieldName);
                    }
                    Set<String> values = compFieldValues.get(fieldName);
                    if (values == null) {
                        compFieldValues.put(fieldName, values = new HashSet<String>());
                    }
                    // Values are trimmed, and the set collapses repeats across rules.
                    values.add(comp.getComponentValue().trim());
                }
                componentFieldsNotMentionedByAtLeastOneRule.addAll(componentFieldsNotMentionedByThisRule);
                if (this.log.isDebugEnabled()) {
                    this.log.info("componentFieldsNotMentionedInRule" + rule.getBaseRuleId() + "=" +
                            componentFieldsNotMentionedByThisRule);
                }
            }
        }

        // now remove any component fields that are missing from at least one rule
        Map<String, Set<String>> relevantCompFieldValues = new LinkedHashMap<String, Set<String>>();
        // A field is kept only if no rule lacked it. Because of the LinkedHashMap, kept fields
        // stay in first-seen order.
        for (Iterator<String> it = compFieldValues.keySet().iterator(); it.hasNext(); ) {
            String fieldName = it.next();
            if (!componentFieldsNotMentionedByAtLeastOneRule.contains(fieldName)) {
                relevantCompFieldValues.put(fieldName, compFieldValues.get(fieldName));
            }
        }

        if (this.log.isDebugEnabled()) {
            this.log.info("Exit getCombinedComponentFieldValues: " + relevantCompFieldValues + " irrelevantCompFields=" + componentFieldsNotMentionedByAtLeastOneRule);
        }
        return relevantCompFieldValues;
    }

    /**
     * Get the list of system variables used by the rules.
     */
    public List getVarsToReadFromInput()
            throws ServiceException {
        // Removes blank names, anything starting with "rrf", user variable names matching
        // USER_VARIABLE_NAME_PATTERN, names starting with "rob" except rob_cust_ind, and the vital
        // pass fields. The rest is trimmed and sorted. Since && binds tighter than ||,
        // rob_cust_ind alone of the "rob" names survives.
        Set names = this.getPossibleVarsToRead();

        if (this.log.isDebugEnabled()) {
            this.log.info("PossibleVarsToRead: " + names);
        }

        List nameList = new ArrayList();
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            String name = (String) it.next();
            if (!(StringUtil.isEmptyIgnoreSpace(name) ||
                  name.startsWith("rrf") ||
                  RulesConstants.USER_VARIABLE_NAME_PATTERN.matcher(name).matches() ||
                  name.startsWith("rob") && !name.equals("rob_cust_ind") ||
                  Arrays.asList(VITAL_FIELDS_TO_PASS).contains(name))) {
                nameList.add(name.trim());
            }
        }
        Collections.sort(nameList);
        if (this.log.isDebugEnabled()) {
            this.log.info("VarsToRead: " + nameList);
        }
        return nameList;
    }

    /**
     * Builds the union of the field names of the RUA and system variables, the result columns from
     * properties, the vital read fields and the segment key variables. The authorization and queue
     * column lists are added only when hasAuthRules or hasQueueRules is set.
     */
    private Set getPossibleVarsToRead()
            throws ServiceException {
        Set names = new HashSet();

        for (Iterator it = this.getDeployableRuaVariables().values().iterator(); it.hasNext(); ) {
            names.add(((SystemVariable) it.next()).getFieldName());
        }

        if (this.log.isDebugEnabled()) {
            this.log.info("Names+RUAs: " + names);
        }

        for (Iterator it = this.getDeployableSystemVariables().values().iterator(); it.hasNext(); ) {
            names.add(((SystemVariable) it.next()).getFieldName());
        }

        if (this.log.isDebugEnabled()) {
            this.log.info("Names+sysvars: " + names);
        }

        // result columns common to all rules
        names.addAll(Arrays.asList(this.rulesService.getProperty("common_rule_results_columns").toLowerCase().split(" ")));

        // Each property value is lowercased and split on single spaces, so a doubled space adds an
        // empty name; getVarsToReadFromInput later drops blank names.
        if (this.log.isDebugEnabled()) {
            this.log.info("Names+common: " + names);
        }

        if (hasAuthRules) {
            names.addAll(Arrays.asList(this.rulesService.getProperty("authorization_rule_results_columns").toLowerCase().split(" ")));
        }

        if (this.log.isDebugEnabled()) {
            this.log.info("Names+ardvars: " + hasAuthRules + " " + names);
        }

        if (hasQueueRules) {
            names.addAll(Arrays.asList(this.rulesService.getProperty("queue_rule_results_columns").toLowerCase().split(" ")));
        }

        if (this.log.isDebugEnabled()) {
            this.log.info("Names+quevars: " + hasQueueRules + " " + names);
        }

        names.addAll(Arrays.asList(getVitalFieldsToRead()));

        if (this.log.isDebugEnabled()) {
            this.log.info("Names+vitals: " + names);
        }

        List segments = this.getDeployableUserSegments(this.includeAllVariablesEverDeployed());
        for (Iterator it = segments.iterator(); it.hasNext(); ) {
            UserSegment seg = (UserSegment) it.next();
            List<String> keyNames = seg.getSegmentKeyFieldNames();

            // only segments with a non-empty key contribute key variables
            for (String keyName: keyNames) {
                // For example, a segment with acronym "ABC" and key "acct_id" adds abc_build_num,
                // abc_seg_length, abc_persist_ind and acct_id. Repeating this for several keys of
                // one segment re-adds the same three acronym names, and the set keeps one copy of
                // each.
                if (!StringUtil.isEmptyIgnoreSpace(keyName)) {
                    String acronym = seg.getSegmentAcronym().toLowerCase();
                    names.add(acronym + "_build_num");
                    names.add(acronym + "_seg_length");
                    names.add(acronym + "_persist_ind");
                    names.add(keyName);
                }
            }
            if (this.log.isDebugEnabled()) {
                this.log.info("Names+" + seg.getSegmentAcronym().trim() + "keyvars: " + names);
            }
        }

        return names;
    }

    /**
     * Combines business names of user and RUA variables, system variable field names starting with
     * "rob", the defined "rrf" fields and the vital pass fields. The set removes duplicates and
     * the result is sorted.
     */
    public List getAdditionalVarsToPass()
            throws ServiceException {
        Set names = new HashSet();

        for (Iterator it = this.getDeployableUserVariables(this.includeAllVariablesEverDeployed()).values().iterator(); it.hasNext(); ) {
            names.add(((SystemVariable) it.next()).getFieldBusinessName());
        }

        for (Iterator it = this.getDeployableRuaVariables().values().iterator(); it.hasNext(); ) {
            names.add(((SystemVariable) it.next()).getFieldBusinessName());
        }

        for (Iterator it = this.getDeployableSystemVariables().values().iterator(); it.hasNext(); ) {
            String name = ((SystemVariable) it.next()).getFieldName();
            if (name.startsWith("rob")) {
                names.add(name);
            }
        }

        names.addAll(getDefinedFieldAttribute("rrf", VariableAttribute.NAME));

        names.addAll(Arrays.asList(VITAL_FIELDS_TO_PASS));

        List nameList = new ArrayList(names);
        Collections.sort(nameList);

        if (this.log.isDebugEnabled()) {
            this.log.info("VarsToPass: " + names);
        }

        return nameList;
    }


    /**
     * A sorted, de-duplicated copy of getVitalFieldsToArchive, so the fixed field loses its
     * leading position.
     */
    public List getAdditionalVarsToArchive()
            throws ServiceException {
        Set names = new HashSet();

        names.addAll(Arrays.asList(getVitalFieldsToArchive()));

        List nameList = new ArrayList(names);
        Collections.sort(nameList);

        return nameList;
    }

    public RuleTestRaptorImpl getSasServer() {
        return sasServer;
    }

    public void setSasServer(RuleTestRaptorImpl sasServer) {
        this.sasServer = sasServer;
    }

    public String getResultsDirectoryIomSas() {
        return resultsDirectoryIomSas;
    }

    public TemplateHandler getHandler() {
        return handler;
    }

    /**
     * Always true here, which marks this builder as producing a test run.
     */
    public boolean justTesting() {
        return true;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isValidateEstimation() {
        return this.validateEstimation;
    }

    /**
     * Pads to seven digits, for example 42 becomes "0000042". A value with more than seven digits
     * is printed in full.
     */
    protected static String getFormatedId(Integer id) {
        DecimalFormat myFormatter = new DecimalFormat("0000000");
        return myFormatter.format(id);
    }

    public void setExcludeTestingRules(boolean excludeTestingRules) {
        this.excludeTestingRules = excludeTestingRules;
    }

    public boolean isExcludeTestingRules() {
        return excludeTestingRules;
    }
}
