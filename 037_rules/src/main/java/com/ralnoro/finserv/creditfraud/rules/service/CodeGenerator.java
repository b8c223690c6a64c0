package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.Model;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNodeImpl;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlot;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.xml.sax.SAXException;

/**
 * Writes fragments of a generated SAS program to the caller's stream, one public method per
 * template tag. Methods declaring SAXException wrap failures for the caller; most others print the
 * failure and return, leaving partial output.
 */
public class CodeGenerator {
    /**
     * The comment that appears at the end of every rule. The rule footer has
     * special purpose syntactic gibberish in it that has to terminate whatever
     * expression the user has coded up to the point where the footer is inserted
     */
    public static final String SAS_CLOSER_STATEMENT = "*);*/;/*'*/ /*\"*/; /* --- Rule code precedes this --- */";

    // this seems to be a useful default
    public static final int LINELENGTH = 72;

    public static final String INDENTATION = "        ";

    /**
     * Line ending to use -- set to appropriate value based on platform we are
     * running on.
     */
    private String lineEnd;

    /**
     * This stream is where all the generators write their output. This is set
     * by clients (i.e. this is an "outside-in" class hierarchy, the outside
     * code controls the writing to different targets for different uses). This
     * stream is *not* closed by the closing of the CodeGenerator.
     */
    private OutputStreamWriter out;

    private RulesService rulesService;
    private QueueService queueService;
    private Builder builder;
    private DAO dao;

    /** Use this logger */
    protected final Log log = LogFactory.getLog(this.getClass().getName());
    
    /**
     * Regexp to look for %set(_FOO...) in the text of a rule
     */
    private static final Pattern USER_VARIABLE_SET_PATTERN = Pattern.compile(
        "%set\\s*\\(\\s*\\b(_\\w{1,31})\\b\\s*\\)", 
        Pattern.CASE_INSENSITIVE);

    /**
     * Regexp for user variables of the form _X_name. Names preceded by
     * "%set(" or by a qualifier ending in a dot are not matched.
     */
    private static final Pattern USER_VARIABLE_G_PATTERN = Pattern.compile(
        "(?<!%set\\(|....\\.)\\b(_)(\\w)(_)(\\w{1,29})\\b",
        Pattern.CASE_INSENSITIVE);

    private static Pattern hashPattern;

    MessageResources msgs = MessageResources
      .getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    /**
     * Only the line end is set here. The output stream, builder and rules service must be set
     * through the setters before any generate method runs, since they are used without null
     * checks.
     */
    public CodeGenerator() {
        // The host line separator is used, so the generated file has "\n" line ends on Unix-like
        // systems and "\r\n" on Windows.
        lineEnd = System.getProperty("line.separator");
    }

    public void setDAO(DAO value) {
        dao = value;
    }

    public DAO getDAO() {
        return dao;
    }

    /**
     * (Re)set our output stream to the given stream.
     *
     * @param out
     */
    public void setOutputStream(OutputStreamWriter out) {
        // This class never closes the stream; the caller owns it and may switch targets between
        // generate calls.
        this.out = out;
    }

    /**
     * Given an array name and an index, we want to generate a name back that
     * could have been used as: an array element; in a loop; etc.
     *
     * @param arrayName
     *            some array name
     * @param index
     *            some index
     * @return
     */
    public String generateArrayElementName(String arrayName, int index) {
        // Example: ("X", 3) gives X_3.
        return arrayName + "_" + index;
    }

    /**
     * This generator writes out a list of models.....
     *
     * @param root
     * @param models
     */
    public void generateModelList(MultiOrgNodeImpl root, List models) {
        try {
            out.write(lineEnd);
            // Every deployed model gets a registration statement; the second
            // parameter tells whether the model is used in this build (1) or
            // not (0).
            Map h = new HashMap();
            // usedModels is the set of models used in this build
            List usedModels = rulesService.getUsedModels();
            Iterator iter = usedModels.iterator();
            // Traverse the list of models used by this build
            while (iter.hasNext()) {
                // model is a Model object.
                Model model = (Model) iter.next();
                // h is keyed by the model's "logical_content_id",
                // i.e. its id
                h.put(model.getLogicalContentId(), model);
            }
            // Now traverse list of all models.
            Collection allModels = rulesService.getAllModels();
            iter = allModels.iterator();
            while (iter.hasNext()) {
                // allModel is a Model object.
                Model model = (Model) iter.next();
                // Membership is by logical content id. Each model from getAllModels gets one line,
                // flagged 1 when used and 0 otherwise, and a used model missing from getAllModels
                // is not written. Output follows the order of getAllModels. Example: used {7} and
                // all {5, 7} write %OSE_Register_Model( 5, 0); then %OSE_Register_Model( 7, 1);.
                if (h.containsKey(model.getLogicalContentId())) {
                    // the model is used in this build
                    out.write(lineEnd);
                    out.write("   %OSE_Register_Model( "
                      + model.getLogicalContentId() + ", 1);");
                } else {
                    // the model is not used in the current build
                    out.write(lineEnd);
                    out.write("   %OSE_Register_Model( "
                      + model.getLogicalContentId() + ", 0);");
                }
            }
        } catch (IOException ioe) {
            // Failures are printed and swallowed, so the caller cannot tell that the model list is
            // incomplete.
            System.err.println(ioe.getMessage());
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * finish block comment
     *
     * @throws IOException
     */
    private void writeCommentTrailer() throws IOException {
        // The block ends with a blank padded comment line, not with a dashed line like the header.
        writeCommentLine(" ");
    }

    private void writeCommentLine(String text) throws IOException {
        // the text is cut or padded to the width of blankLine
        // and enclosed between "/* " and " */"
        String blankLine = "                                                                 ";
        // Text is cut or padded to the width of blankLine, so every comment line has the same
        // width. Text longer than blankLine loses its tail, which can shorten long rule names or
        // alert descriptions.
        int length = text.length();
        if (length > blankLine.length()) {
            length = blankLine.length();
        }
        int right = blankLine.length() - length;
        out.write("/* " + text.substring(0, length)
          + blankLine.substring(0, right) + " */");
        out.write(lineEnd);
    }

    /**
     * Generate a header for our comment block
     *
     * @throws IOException
     */
    private void writeCommentHeader() throws IOException {
        out
          .write("/*-------------------------------------------------------------------*/");
        out.write(lineEnd);
    }

    /**
     * Writes the given string to the output.
     *
     * @param out
     *            where we write
     * @param text
     *            stuff we write
     * @throws IOException
     */
    private void OBSOLETE_writeCode(Writer out, String text) throws IOException {
        out.write(text);
    }

    /**
     * This method generates the second portion of the Build ID, which will be
     * some representation of the user that built it.
     *
     * @param type
     */
    public void generateBuiltByName(String type) throws SAXException {
        // This runs outside the try, so a null builder or creator raises NullPointerException
        // rather than SAXException.
        String createUser = builder.getCreateUser().trim();
        try {
            String encodedUserName;

            // type is case-sensitive. ASIS writes the trimmed name unchanged, DIR the
            // directory-safe form, and I18N the i18n-safe form with "x" as the replacement
            // argument; any other value becomes a SAXException.
            if (type.equals("ASIS")) {
                encodedUserName = createUser;
            } else if (type.equals("DIR")) {
                encodedUserName = rulesService.getSafeDirectoryName(createUser);
            } else if (type.equals("I18N")) {
                encodedUserName = rulesService.getI18nSafeString(createUser
                  .trim(), "x");
            } else
                throw new ServiceException(
                  "Unrecognized type for generateBuildByName(type): " + type);

            out.write(encodedUserName);
            return;

        } catch (IOException e) {
            log.error("IOException while writing createUser for build: "
              + createUser + " " + type + " " + e.getMessage());
            e.printStackTrace();
            throw new SAXException(e);

        } catch (ServiceException sx) {
            log.error("ServiceException while writing createUser for build: "
              + createUser + " " + type + " " + sx.getMessage());
            sx.printStackTrace();
            throw new SAXException(sx);
        }
    }

    /**
     * Generate the build date, which will be placed into the build and other
     * places where it may be of interest at runtime
     *
     * @throws SAXException
     */
    public void generateBuildDate() throws SAXException {
        Date builtDate = builder.getCreateTimestamp();

        try {
            // Date.toString uses the fixed pattern "EEE MMM dd HH:mm:ss zzz yyyy" in the JVM
            // default time zone, so the text depends on the host's zone.
            out.write(builtDate.toString());
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Emit the web application macro version to the output.
     *
     * @throws SAXException
     *             where we fail, if we do
     */
    public void generateWebAppMacroVersion() throws SAXException {
        try {
            // This is a fixed literal; it changes only when edited here.
            out.write("3.2.20120502");
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * The build version
     *
     * @throws SAXException
     *             where we fail, if we do
     */
    public void generateCvsBuildVersion() throws SAXException {
        try {
            String pkgInfo = rulesService.getCvsBuildVersion();
            out.write(pkgInfo);
            return;
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * The build title, taken from the package implementation title
     *
     * @throws SAXException
     *             where we fail, if we do
     */
    public void generateCvsBuildTitle() throws SAXException {
        try {
            String pkgInfo = null;
            // getPackage can return null, and getImplementationTitle returns null when the jar
            // manifest has no Implementation-Title. In either case the literal "$Id" is written.
            Package pkg = CodeGenerator.class.getPackage();
            if (pkg != null) {
                pkgInfo = pkg.getImplementationTitle();
            }
            if (pkgInfo == null) {
                pkgInfo = "$Id";
            }

            out.write(pkgInfo);
            return;
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * The unique build number
     *
     * @throws SAXException
     *             where we fail, if we do
     */
    public void generateBuildNumber() throws SAXException {
        try {
            Integer buildNumber = builder.getBuildNumber();
            // A build without a number writes the word Unknown.
            if (buildNumber != null) {
                out.write(buildNumber.toString());
            } else
                out.write("Unknown");
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * The rule counts
     *
     * @throws SAXException
     *             where we fail, if we do
     */
    public void generateMaxRuleCount() throws SAXException {
        try {
            // Catching Exception also wraps a NullPointerException from a null count into
            // SAXException.
            out.write(rulesService.getMaxRuleCount().toString());
        } catch (Exception e) {
            log.error("Exception attempting to write maximum rule count"
              + " to deployed rules file: " + e.getMessage());
            e.printStackTrace();
            throw new SAXException(e);
        }
    }

    /**
     * The maximum length for Vnn data
     *
     * @throws SAXException
     *             where we fail, if we do
     */
    public void generateVnnMaxDataLength() throws SAXException {
        try {
            // Register the maximimum length for Vnn data
            out.write(rulesService.getVnnMaxDataLength().toString());
        } catch (Exception e) {
            log.error("Exception attempting to write max Vnn data length"
              + " to deployed rules file: " + e.getMessage());
            e.printStackTrace();
            throw new SAXException(e);
        }
    }

    /**
     * Generate some alert type statement, based on what the type of tag is
     *
     * @param qName
     *            the tag from the rules deployment template file that dictates
     *            what we must generate: code, short name, long name,
     *            description or message key
     * @throws SAXException
     *             where we fail, if we do
     */
    public void generateAlertTypes(String qName) throws SAXException {
        // The attribute to generate is encoded in the 3rd word of the tag
        // name, separated by underscores (CODES, SNAMS, LNAMS, DESCS, MKEYS).

        //trim is to cater for newline after tag name in the linking step.
        String alertTypeAttribName = qName.trim().toUpperCase().split("_")[2];

        // A tag with fewer than three underscore-separated words fails above this try with
        // ArrayIndexOutOfBoundsException, which is not wrapped in SAXException.
        try {
            List<String> alertTypeAttribs = new ArrayList<String>();
            // The tag is checked once per element, so an unrecognized tag fails only when there is
            // at least one alert type; with none, an empty wrapped list is written. All five lists
            // come from the map's values(), so positions line up across them only if
            // getAlertTypeInfo iterates in the same order on every call.
            for (Iterator it = rulesService.getAlertTypeInfo().values()
              .iterator(); it.hasNext();) {
                if (alertTypeAttribName.equals("CODES")) {
                    alertTypeAttribs.add(((AlertType) it.next()).getCode());
                } else if (alertTypeAttribName.equals("SNAMS")) {
                    alertTypeAttribs.add(((AlertType) it.next())
                      .getShortName());
                } else if (alertTypeAttribName.equals("LNAMS")) {
                    alertTypeAttribs.add(((AlertType) it.next()).getLongName());
                } else if (alertTypeAttribName.equals("DESCS")) {
                    // Runs of whitespace become "!" so each description stays one word in the
                    // space-separated list. "Card not present" is written as Card!not!present.
                    alertTypeAttribs.add(((AlertType) it.next()).getDesc()
                      .replaceAll("\\s+", "!"));
                } else if (alertTypeAttribName.equals("MKEYS")) {
                    alertTypeAttribs.add(((AlertType) it.next())
                      .getMessageKey());
                } else
                    throw new IllegalArgumentException(
                      "Unrecognized tag name in deployed rules XML file: "
                        + qName);
            }

            out.write(StringUtils.getWrappedNames(INDENTATION, alertTypeAttribs,
              LINELENGTH));
        } catch (Exception e) {
            log.error("Exception attempting to write alert attributes for "
              + qName + " to deployed rules file: " + e.getMessage());
            e.printStackTrace();
            throw new SAXException(e);
        }
    }

    /**
     * Generate the highlight alert type code.
     *
     * @throws SAXException
     *             where we fail, if we do
     */
    public void generateHighlightAlertTypeCode() throws SAXException {
        try {
            out.write(rulesService.getHighlightAlertTypeCode());
        } catch (Exception e) {
            log.error("Exception attempting to write highlight alert type code"
              + " to deployed rules file: " + e.getMessage());
            e.printStackTrace();
            throw new SAXException(e);
        }
    }

    /**
     * Generate some transaction amount names, based on what the type of tag is.
     *
     * One of <!--%%_TXN_CLIENT_AMTS%%--> <!--%%_TXN_MODEL_AMTS%%-->
     *
     * @param qName
     *            the tag from the rules deployment template file that dictates
     *            what we must generate
     * @throws SAXException
     *             where we fail, if we do
     */
    public void generateTransactionAmountNames(String qName)
      throws SAXException {
        try {
            // The tag must split into exactly three words, and the middle one selects the
            // constants. TXN_CLIENT_AMTS uses the client amounts; TXN_MODEL_AMTS uses the model
            // amounts.
            String[] parts = qName.trim().toUpperCase().split("_");
            if (parts.length != 3) {
                throw new IllegalArgumentException(
                  "Unrecognized transaction amount tag name in deployed rules XML file: "
                    + qName);
            }

            String type = qName.trim().toUpperCase().split("_")[1];

            String[][] transactionAmounts;
            if ("CLIENT".equals(type)) {
                transactionAmounts = (String[][]) Constants.AGS_TRANSACTION_CLIENT_AMTS;
            } else if ("MODEL".equals(type)) {
                transactionAmounts = (String[][]) Constants.AGS_TRANSACTION_MOD_AMTS;
            } else
                throw new IllegalArgumentException(
                  "Unrecognized transaction amount type tag name in deployed rules XML file: "
                    + qName);

            List<String> names = new ArrayList<String>();

            for (int i = 0; i < transactionAmounts.length; i++) {
                // Each row becomes one name: its entries joined with "+" and all whitespace
                // removed. A row {"a b", "c"} becomes ab+c.
                names.add(StringUtils.join(transactionAmounts[i], "+")
                  .replaceAll("\\s+", ""));
            }

            out.write(StringUtils.getWrappedNames(INDENTATION, names,
              LINELENGTH));
        } catch (Exception e) {
            log
              .error("Exception attempting to write transaction amount names for "
                + qName + " to deployed rules file: " + e.getMessage());
            e.printStackTrace();
            throw new SAXException(e);
        }
    }

    /**
     * Generate the id_version field for a rule deployed in a given segment.
     *
     * @param acronym
     */

    public void generateSegmentIDVersion(String acronym) throws SAXException {
        try {
            // The id_version comes from the named DAO query for the acronym. An IOException while
            // writing is only printed.
            String id_version = (String) dao.retrieve(
              "getSegmentIDVersionFromAcronym", acronym);
            out.write(id_version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* This goes in the deployed rules file before any rules. */

    public void generateJobHeaderCode() {
        try {
            out.write(lineEnd);
            out.write(builder.getJobHeaderCode());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /* This goes in the deployed rules file after all the rules. */

    public void generateJobTrailerCode() {
        try {
            out.write(lineEnd);
            out.write(builder.getJobTrailerCode());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /*
     * Writes the rule fired variable statements for the historical rules and
     * the deployable rules of the given type.
     */

    public void generateRuleFiredVarStmt(RuleType ruleType) {
        try {
            List<BuildItem> buildItems = builder.getHistoricalRules(ruleType);
            if (buildItems != null) {
                out.write(lineEnd);
                // Historical rules are written before the deployable rules. A non-null historical
                // list always adds a line end, even when empty, while the deployable block adds
                // one only when it has rules.
                for (BuildItem buildItem : buildItems) {
                    writeRuleFiredVarStatement(buildItem.getRule(), buildItem
                      .getBuildId());
                }
            }

            List<RuleItem> deployableRules = builder
              .getDeployableRulesInExecutionOrder(ruleType);
            if (deployableRules != null) {
                if (deployableRules.size() > 0) {
                    out.write(lineEnd);
                }
                for (RuleItem rule : deployableRules) {
                    writeRuleFiredVarStatement(rule);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method collects all the variables used in this build, from all the
     * rules in the build.
     *
     * @param ruleType
     */
    public void generateUsedVariableList(RuleType ruleType) {
        try {

            List deployableRules = builder
              .getDeployableRulesInExecutionOrder(ruleType);
            // A set is used so a variable shared by several rules is looked up and listed once.
            Set usedVariableIds = new HashSet();

            if (deployableRules != null) {
                for (Iterator it = deployableRules.iterator(); it.hasNext();) {
                    RuleItemImpl rule = (RuleItemImpl) it.next();
                    for (Iterator it2 = rule.getUsedVariables().iterator(); it2
                      .hasNext();) {
                        usedVariableIds.add(((RuleVariableImpl) it2.next())
                          .getVariableId());
                    }
                }

                List usedFields = rulesService
                  .getFieldDefinitionById(Arrays.asList(usedVariableIds
                    .toArray()));
                List names = new ArrayList();

                for (Iterator it1 = usedFields.iterator(); it1.hasNext();) {
                    names.add(((Map) it1.next()).get("fieldName"));
                }

                // One field name is written bare, several are wrapped with INDENTATION, and none
                // writes nothing. Order follows getFieldDefinitionById.
                if (names.size() == 1) {
                    out.write((String) names.get(0));
                } else if (names.size() > 1) {
                    out.write(StringUtils.getWrappedNames(INDENTATION, names,
                      LINELENGTH));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the length and value statements of the rule fired variable of
     * the given rule.
     *
     * @param rule
     * @throws IOException
     */
    private void writeRuleFiredVarStatement(RuleItem rule) throws IOException {
        RuleFiredSlot ruleFiredSlot = rule.getRuleFiredSlot();
        String SOR = getRulesService().getSystemOfRecordID();
        // Example: system-of-record id S, base rule id 42 and workflow TESTING give
        // RPT_RuleFired_S_42_1. Any other workflow ends in _0, so the same rule in testing and in
        // production gets separate variables.
        String varName = "RPT_RuleFired_" + SOR + "_" + rule.getBaseRuleId()
          + "_" + (rule.getWorkflow() == Workflow.TESTING ? "1" : "0");

        // "Length name 8;" declares the variable as numeric with 8 bytes before it is assigned.
        out.write("   Length " + varName + " 8;");
        out.write(lineEnd);

        // The slot id is written only when the slot has an id and the rule is in production,
        // testing or coding; otherwise the SAS missing value "." is written.
        if ((ruleFiredSlot != null)
          && (ruleFiredSlot.getId() != null)
          && ((rule.getWorkflow() == Workflow.PRODUCTION)
            || (rule.getWorkflow() == Workflow.TESTING) 
            || (rule.getWorkflow() == Workflow.CODING))) {
            out.write("   " + varName + " = " + ruleFiredSlot.getId() + ";");
        } else {
            out.write("   " + varName + " = .;");
        }
        out.write(lineEnd);
        out.write(lineEnd);
    }

    private void writeRuleFiredVarStatement(RuleItem rule, Integer buildId)
      throws IOException, ServiceException {
        Integer slot = rule.getHistoricalRuleFiredSlot();

        String buildIdStr;
        if (buildId != null) {
            buildIdStr = buildId + "_";
        } else {
            buildIdStr = "null";
        }

        String SOR = getRulesService().getSystemOfRecordID();
        // Historical names put the build id before the rule id. Build 12 and base rule id 42 give
        // RPT_RuleFired_S_12_42; without a build id the name becomes RPT_RuleFired_S_null42.
        String varName = "RPT_RuleFired_" + SOR + "_" + buildIdStr
          + rule.getBaseRuleId();

        out.write("   Length " + varName + " 8;");
        out.write(lineEnd);
        out.write("   " + varName + " = " + slot + ";");
        out.write(lineEnd);
        out.write(lineEnd);
    }

    public void generateRuleIdList(RuleType ruleType) {
        List ruleIds = getRuleIdList(ruleType);

        try {
            // A single id, or none, is wrapped with an empty prefix; more than one gets
            // INDENTATION.
            if (ruleIds.size() > 1)
                out.write(StringUtils.getWrappedNames(INDENTATION, ruleIds,
                  LINELENGTH));
            else
                out.write(StringUtils.getWrappedNames("", ruleIds, LINELENGTH));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a list of rule ids appropriate for the given rule type.
     *
     * @param ruleType
     *            this is the family of rule that you're interested in.
     * @return List of Integer rule id values
     */
    public List getRuleIdList(RuleType ruleType) {
        ArrayList ruleIds = new ArrayList();
        try {
            List deployableRules = builder
              .getDeployableRulesInExecutionOrder(ruleType);
            if (deployableRules != null) {
                for (Iterator it = deployableRules.iterator(); it.hasNext();) {
                    RuleItemImpl rule = (RuleItemImpl) it.next();
                    ruleIds.add(rule.getBaseRuleId());
                }
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return ruleIds;
    }

    /*
     * This method writes the list of interesting rule ids, taken from the
     * build's parameter values, when ruleListType is "INTERESTING".
     */
    public void generateRuleIdList(String ruleListType) {
        try {
            // Only INTERESTING, in any case, writes output, taken from the InterestingRules
            // parameter; any other list type writes nothing.
            if (ruleListType.equalsIgnoreCase("INTERESTING")) {
                List ruleIds = builder.getParmValues("InterestingRules");
                if (ruleIds.size() > 1)
                    out.write(StringUtils.getWrappedNames(INDENTATION, ruleIds,
                      LINELENGTH));
                else
                    out.write(StringUtils
                      .getWrappedNames("", ruleIds, LINELENGTH));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /*
     * This method generateParmValues generates some specific type of output
     * from the deployable collection of parameter objects for the build being
     * generated code for.
     */
    public void generateParmValues(String parmType) {
        try {
            List parmWords = builder.getParmValues(parmType);
            // More than one value is wrapped with INDENTATION; one value or none uses an empty
            // prefix.
            if (parmWords.size() > 1)
                out.write(StringUtils.getWrappedNames(INDENTATION, parmWords,
                  LINELENGTH));
            else
                out.write(StringUtils.getWrappedNames("", parmWords, LINELENGTH));

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * generateDictionary generates some specific type of output from the various
     * data dictionaries
     */
    public void generateDictionary(String dictionaryType) {
        try {
            List dictionaryEntries = null;

            if (dictionaryType.compareToIgnoreCase("MultiOrgNodes") == 0) {
                dictionaryEntries = builder.getMultiOrgDictionary();
            } else if (dictionaryType.compareToIgnoreCase("Models") == 0) {
                dictionaryEntries = builder.getModels();
            } else if (dictionaryType.compareToIgnoreCase("BatchKeys") == 0) {
                dictionaryEntries = rulesService.getBatchKeysWrapped();
            } else if (dictionaryType
              .compareToIgnoreCase("BatchHeaderTrailerExpressions") == 0) {
                dictionaryEntries = rulesService
                  .getBatchHeaderTrailerExpressions();
            } else {
                // Names compare case-insensitively. Any name not listed above is taken as a
                // message API dictionary name.
                dictionaryEntries = builder.getMessageApiDictionary(dictionaryType);
            }
            // Now write out each dictionary entry as it is
            Iterator it = dictionaryEntries.iterator();
            // Entries are written back to back with no separator, so each entry has to carry its
            // own spacing and line ends.
            while (it.hasNext()) {
                out.write((String) it.next());
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the user segment header size.
     */
    public void generateUserSegmentHeaderSize() {
        try {
            out
              .write(Integer.toString(rulesService.getUserSegmentHeaderSize()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the Message API version.
     */
    public void msg_api_version() {
        String root = getRulesService().getMessageApiVersion();
        try {
            out.write(root);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void generateSystemOfRecordID() {
        String root = getRulesService().getSystemOfRecordID();
        try {
            out.write(root);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects all of the rules related code associated with a build that this
     * generator was established for and simultaneously writes it to an output
     * stream. The user variables are transformed into %G macros if the 
     * convertUserVarsForProduction flag is true only.
     *
     * @param ruleType
     */
    public void generateRuleExecutionCode(RuleType ruleType,
      boolean convertUserVarsForProduction) {
        FileOutputStream outfileStream = null;
        try {

            List deployableRules = builder
              .getDeployableRulesInExecutionOrder(ruleType);
            if (deployableRules != null) {
                Iterator it = deployableRules.iterator();
                if (it.hasNext()) {
                    out.write(lineEnd);
                }
                while (it.hasNext()) {
                    RuleItemImpl rule = (RuleItemImpl) it.next();
                    writeRuleStatements(rule, convertUserVarsForProduction);
                    // A rule is reported to the builder only after all of its statements were
                    // written. An IOException or ServiceException stops the loop, leaves that rule
                    // and the rest unmarked, and is rethrown unchecked after being printed.
                    builder.hasBeenBuilt(rule);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (ServiceException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } finally {
            try {
                if (outfileStream != null) {
                    outfileStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } // try
    }

    /**
     * Calls generateRuleExecutionCode(ruleType, true).
     */
    public void generateRuleExecutionCode(RuleType ruleType) {
        generateRuleExecutionCode(ruleType, true);
    }

    /**
     * Writes out the rule separator, the comment block, the macro variable
     * setup and the code of the rule between %Begin_Rule and %End_Rule. The
     * user variables in the code are transformed into %G macros if the
     * convertUserVarsToMacros flag is true.
     *
     * @param rule
     * @throws IOException
     * @throws ServiceException
     */
    private void writeRuleStatements(RuleItemImpl rule,
      boolean convertUserVarsToMacros) throws IOException, ServiceException {
        // The rule name passes through getI18nSafeString with " " as the replacement argument
        // before it enters the comment block.
        String ruleName = rulesService.getI18nSafeString(rule.getName(), " ");
        String prefix;
        DecimalFormat myPrefixFormatter;

        // This test compares the state string, while RPT_Test_Mode and the rule fired names
        // compare against Workflow.TESTING. Both must keep meaning the same workflow for the T
        // prefix and the test mode flag to agree.
        if ("Testing".equals(rule.getWorkflow().getState())) {
            myPrefixFormatter = new DecimalFormat("T0000000");
        } else {
            myPrefixFormatter = new DecimalFormat("R0000000");
        }

        // DecimalFormat treats the leading T or R as a literal prefix and pads the base rule id to
        // seven digits. Id 42 gives T0000042 for a rule in the "Testing" state and R0000042
        // otherwise; ids longer than seven digits print in full. With system-of-record id S the
        // rule prefix becomes T0000042S_.
        prefix = myPrefixFormatter.format(rule.getBaseRuleId());
        String morg = rulesService.getSystemOfRecordID();
        String rulePrefix = prefix + morg + "_";

        // write delimiting macro between rules
        out.write("%RUL_RULE_SEPARATOR(" + rulePrefix + ");");
        out.write(lineEnd);

        // rule name and version comment lines
        writeCommentHeader();
        writeCommentLine("Rule:    " + ruleName);
        writeCommentLine("Rule ID: " + rule.getBaseRuleId() + "."
          + rule.getVersion());
        writeCommentLine("Type:    " + rule.getRuleType().toString());
        String alertTypeCode = rule.getAlertTypeCode();
        // A non-blank alert type code must be a key of getAlertTypeInfo. Otherwise the lookup
        // returns null and getDesc throws a NullPointerException, which neither this method nor
        // generateRuleExecutionCode catches.
        if (!StringUtil.isEmptyIgnoreSpace(alertTypeCode)) {
            String alertTypeDesc = ((AlertType) rulesService
              .getAlertTypeInfo().get(alertTypeCode)).getDesc();
            writeCommentLine("Alert (" + alertTypeCode + "): "
              + rulesService.getI18nSafeString(alertTypeDesc, " "));
        }
        // The order type is mapped through ORDER_TYPES, and ", Priority 5" is appended only when a
        // priority of 5 is set; without a priority nothing is added.
        writeCommentLine("Order:   "
          + RuleItemImpl.ORDER_TYPES.get(rule.getExecutionOrderType())
          + ((rule.getExecutionOrderPriority() != null) ? ", Priority "
            + rule.getExecutionOrderPriority() : ""));
        // A Mode line is written for each workflow whose state string matches the rule's.
        Workflow[] workflows = Workflow.getAllWorkflows();
        for (int i = 0; i < workflows.length; i++) {
            if (rule.getWorkflow().getState().equals(workflows[i].getState())) {
                writeCommentLine("Mode:    " + workflows[i].toString());
            }
        } // for

        writeCommentTrailer();

        // generate %let statements for global dependencies and component
        // mapping info
        out.write("%global RPT_Rule_ID RPT_Rule_Version RPT_Multi_Org_Node_Key RPT_Test_Mode;");
        out.write(lineEnd);
        out.write("%global RPT_Dependencies Rule RPT_Component_Fields RPT_Rule_Type;");
        out.write(lineEnd);

        // Each id is set twice: the %let sets the macro variable, and the plain assignment sets a
        // DATA step variable of the same name.
        out.write("%let RPT_Rule_ID = " + rule.getBaseRuleId() + ";");
        out.write(lineEnd);
        out.write("RPT_Rule_ID = " + rule.getBaseRuleId() + ";");
        out.write(lineEnd);
        out.write("%let RPT_Rule_Version = " + rule.getVersion() + ";");
        out.write(lineEnd);
        out.write("RPT_Rule_Version = " + rule.getVersion() + ";");
        out.write(lineEnd);
        MultiOrgNode multiOrgNode = rule.getMultiOrgNode();
        // Without a multi-org node the key is A; otherwise it is the node's trimmed key.
        if (multiOrgNode == null)
            out.write("%let RPT_Multi_Org_Node_Key =A;");
        else
            out.write("%let RPT_Multi_Org_Node_Key = "
              + multiOrgNode.getKey().trim() + ";");
        out.write(lineEnd);
        out.write("%let RPT_Dependencies = "
          + StringUtils.getWrappedNames(INDENTATION, rule
            .getRuleDependenciesAsIds(), LINELENGTH) + ";");
        out.write(lineEnd);
        out.write("%let RULE = " + rulePrefix + ";");
        out.write(lineEnd);
        List ruleComponents = rule.getComponents();

        // collect the component values for each component field in this rule
        java.util.Map componentFields = new HashMap();
        // Components whose field name is in NON_FILTERWORTHY_COMPONENT_FIELDS never reach the map.
        // The rest are grouped by trimmed field name with trimmed values, keeping duplicates. For
        // example, MCC=5411, MCC=5812 and CTRY=US give MCC → [5411, 5812] and CTRY → [US].
        for (Iterator it = ruleComponents.iterator(); it.hasNext();) {
            Component component = (Component) it.next();

            // skip the component fields that are not filterworthy
            if (Component.NON_FILTERWORTHY_COMPONENT_FIELDS.contains(component
              .getComponentFieldName())) {
                continue;
            }

            List comps = (List) componentFields.get(component
              .getComponentFieldName().trim());
            if (comps == null) {
                componentFields.put(component.getComponentFieldName().trim(),
                  comps = new ArrayList());
            }

            comps.add(component.getComponentValue().trim());
        }

        // emit the names of the component fields, then the values of each
        out
          .write("%let RPT_Component_Fields = "
            + StringUtils.getWrappedNames(INDENTATION,
              new ArrayList(componentFields.keySet()), LINELENGTH) + ";");
        out.write(lineEnd);

        // componentFields is a HashMap, so the order of field names is unspecified. Both loops
        // walk the same unchanged keySet, so RPT_Component_1 always holds the values of the first
        // name in RPT_Component_Fields, RPT_Component_2 those of the second, and so on.
        int i = 1;
        for (Iterator it = componentFields.keySet().iterator(); it.hasNext();) {
            String compType = (String) it.next();

            // Each component macro variable is declared global before its %let, numbered from 1.
            out.write("%global RPT_Component_" + i + ";");
            out.write(lineEnd);
            out.write("%let    RPT_Component_" + i + " = "
              + StringUtils.getWrappedNames(INDENTATION, (List) componentFields
                .get(compType), LINELENGTH) + ";");
            out.write(lineEnd);
            i++;
        }

        // the rule fired slot index is only set for production, testing and
        // coding rules that have a slot
        RuleFiredSlot ruleFiredSlot = rule.getRuleFiredSlot();
        // This is the same condition as in writeRuleFiredVarStatement(RuleItem). Keep both in step
        // so RPT_RRF_Index and the RPT_RuleFired variable agree on which rules have a slot; all
        // other rules get the SAS missing value ".".
        if ((ruleFiredSlot != null)
          && (ruleFiredSlot.getId() != null)
          && ((rule.getWorkflow() == Workflow.PRODUCTION)
            || (rule.getWorkflow() == Workflow.TESTING)
            || (rule.getWorkflow() == Workflow.CODING))) {
            out.write("%let RPT_RRF_Index = "
              + ruleFiredSlot.getId().intValue() + ";");
        } else {
            out.write("%let RPT_RRF_Index = .;");
        }
        out.write(lineEnd);
        out.write("%global RPT_Template_Index;" + lineEnd);
        out.write("%let    RPT_Template_Index = 0;" + lineEnd);
        out.write("%global RPT_Template_IDs;" + lineEnd);
        out.write("%let    RPT_Template_IDs = "
          + StringUtils.getWrappedNames(INDENTATION, rule.getTemplateIds(),
            LINELENGTH) + ";");
        out.write(lineEnd);

        // Only Workflow.TESTING writes 1; every other workflow writes 0.
        out.write("%let RPT_Test_Mode = ");
        if (rule.getWorkflow() == Workflow.TESTING) {
            out.write("1");
        } else {
            out.write("0");
        }
        out.write(";  %* This is ignored in estimation;" + lineEnd);

        if (rule.getRuleType().isQueueType()) {
            String reason;
            out.write("%let RPT_Rule_Type = QUEUE;" + lineEnd);
            // Write the alert reason in chunks of 60 characters, with
            // whitespace compressed and single quotes doubled, wrapped
            // in %QCMPRES.
            reason = rule.getAlertReason().trim();
            // An all-blank reason writes an empty quoted literal instead of a %QCMPRES call.
            // getAlertReason must not return null, since trim is called on it.
            if (reason.length() == 0) {
                out.write("%let RPT_Alert_Reason = '';" + lineEnd);
            } else {
                String sep = "    ";
                out.write("%let RPT_Alert_Reason = %QCMPRES(" + lineEnd);
                int ii = 0;
                int chunksize = 60;
                // Each 60-character slice is cut from the trimmed reason before whitespace is
                // compressed and quotes are doubled. A written chunk can therefore be shorter or
                // longer than 60 characters, and a doubled quote is never split. A 130-character
                // reason gives slices of 60, 60 and 10; the first is prefixed by four spaces and
                // the others by " || ".
                while (ii < reason.length()) {
                    // Single quotes are doubled because each slice is written inside a SAS
                    // single-quoted literal.
                    String rpart = reason.substring(ii, Math.min(reason
                      .length(), ii + chunksize))
                      .replaceAll("\\s+", " ")
                      .replaceAll("'", "''");
                    out.write("  " + sep + "'" + rpart + "'"+ lineEnd);
                    sep = " || ";
                    ii += chunksize;
                }
                out.write(");" + lineEnd);
            }
            // The queue id is written first because the two following statements resolve &RPT_QID
            // through the qStatus. and qPrty. formats.
            out.write("%let RPT_QID = " + rule.getQueueId() + ";" + lineEnd);
            out.write("%let RPT_QStatus = %sysfunc(putc(%str(&RPT_QID ),qStatus.));"
              + lineEnd);
            out.write("%let RPT_QPriority = %sysfunc(putc(%str(&RPT_QID ),qPrty.));"
              + lineEnd);
            // For queue rules the alert type code must be a key of getAlertTypeInfo, or a
            // NullPointerException ends generation. The lookup is repeated for the code and the
            // short name.
            out.write("%let RPT_alert_type_code = "
              + ((AlertType) rulesService.getAlertTypeInfo().get(
                rule.getAlertTypeCode())).getCode() + ";" + lineEnd);
            out.write("%let RPT_alert_type_snam = "
              + ((AlertType) rulesService.getAlertTypeInfo().get(
                rule.getAlertTypeCode())).getShortName() + ";" + lineEnd);
        } else if (rule.getRuleType().isVariableType()) {
            out.write("%let RPT_Rule_Type = VAR;" + lineEnd);
        } else {
            out.write("%let RPT_Rule_Type = AUTH;" + lineEnd);
        }
        out.write(lineEnd);

        if (log.isDebugEnabled()) {
            log.info("UsedVariableList: "
              + StringUtils.toString(rule.getUsedVariableList()));
        }

        out.write("%Begin_Rule;" + lineEnd);

        // write rule code, if any
        String code = (String) rule.getCode();
        if (code != null) {
            if (convertUserVarsToMacros) {
                // The rule code gets a leading line end before conversion. With conversion,
                // %set(_foo) becomes %SET(_foo) and a user variable _A_total becomes %G(Atotal).
                // Names preceded by "%set(" or by a qualifier ending in a dot stay unchanged.
                out.write(transformUserVariablesToMacros(lineEnd + code));
            } else {
                out.write(lineEnd + code);
            }
        } else {
            out.write("/* rule has no code */" + lineEnd);
        }

        // write the rule closer statement
        out.write(lineEnd);
        // The closer follows a line end, so it starts on its own line whatever the rule's last
        // line holds, and it always precedes %End_Rule.
        out.write(CodeGenerator.SAS_CLOSER_STATEMENT);
        out.write(lineEnd);
        out.write("%End_Rule;");
        out.write(lineEnd);
        out.write(lineEnd);
    }

    /**
     * Given some code and some length boundary, generates a line of output code
     * for the file. The statement is written out, followed by enough spaces to
     * achieve the maximum length and a suitably short comment.
     *
     * @param statement
     *            code to generate plus comment on, sans extraneous whitespace,
     *            except that can be helpful in the comment
     * @param comment
     *            suitably short comment
     * @param commentAreaSize
     *            amount of space that comments can occupy on the line
     */
    private void OBSOLETE_writeStatement(String statement, String comment,
      int commentAreaSize) {
        StringBuffer commentSegment = new StringBuffer("/* ");
        if (commentAreaSize < comment.length()) {
            commentSegment.append(comment.substring(0, commentAreaSize));
        } else {
            commentSegment.append(comment);
        }

        while (commentAreaSize > commentSegment.length()) {
            commentSegment.append(" ");
        }

        commentSegment.append("*/");
        int padding = LINELENGTH - statement.length() - commentSegment.length();

        try {
            out.write(statement);
            if (padding >= 0) {
                for (int ii = 0; ii < padding; ii++) {
                    out.write(" ");
                }
                out.write(commentSegment.toString());
            }

            out.write(lineEnd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * return our builder, for use: when we want to know what build we're
     * supposed to be doing code for.
     */
    public final Builder getBuilder() {
        return builder;
    }

    /**
     * Sets the build we generate code for.
     *
     * @param builder
     */
    public final void setBuilder(Builder builder) {
        this.builder = builder;
    }

    /**
     * Returns our RulesService.
     */
    public final RulesService getRulesService() {
        return rulesService;
    }

    /**
     * Sets the RulesService we use.
     *
     * @param ruleService
     */
    public final void setRulesService(RulesService ruleService) {
        rulesService = ruleService;
    }

    /**
     * Returns our QueueService.
     */
    public final QueueService getQueueService() {
        return queueService;
    }

    /**
     * Sets the QueueService we use.
     *
     * @param queueService
     */
    public final void setQueueService(QueueService queueService) {
        this.queueService = queueService;
    }

    /**
     * Converts SAS user variables to macros: %set(_name) invocations become
     * %SET(_name), and user variables of the form _X_name become %G(Xname).
     * Names preceded by "%set(" or by a qualifier ending in a dot are left
     * as they are.
     *
     * @param sasCode
     *            code
     * @return the transformed code
     */
    public static String transformUserVariablesToMacros(String sasCode)
      throws ServiceException {

        // start by converting %set(_name) invocations to %SET(_name)
        sasCode = USER_VARIABLE_SET_PATTERN.matcher(sasCode).replaceAll("%SET($1)");

        // pad with 5 characters so the 5-character lookbehind also applies
        // at the start of the code
        sasCode = USER_VARIABLE_G_PATTERN.matcher("     " + sasCode)
          .replaceAll("%G($2$4)");

        // now pull out our shift
        return sasCode.substring(5);
    }

    /**
     * Writes the value of the given property, using as default value the
     * given default
     *
     * @param propertyName
     *            Name of the property
     * @param propertyDefault
     *            Default value to return if property doesn't exist
     */
    public void getPropertyValue(String propertyName, String propertyDefault) {
        try {
            // A null property name writes nothing.
            if (propertyName != null) {
                String propertyValue = rulesService.getProperty(propertyName,
                  propertyDefault);
                // values longer than 24 characters are wrapped word by word
                if ((propertyValue != null) && (propertyValue.length() > 24)) {
                    // The value is split on single spaces, so consecutive spaces give empty
                    // entries in the wrapped list.
                    propertyValue = StringUtils.getWrappedNames(INDENTATION,
                      Arrays.asList(propertyValue.split(" ")), LINELENGTH);
                }

                out.write(propertyValue);

                if (log.isDebugEnabled()) {
                    log.info("property_name=" + propertyName + " propertyValue="
                      + propertyValue + " propertyDefault=" + propertyDefault);
                }
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the value of the given boolean property as 1 or 0
     *
     * @param propertyName
     *            Name of the property
     */
    public void getBooleanPropertyValue(String propertyName) {
        try {
            if (propertyName != null) {
                boolean propertyValue = rulesService
                  .getBooleanProperty(propertyName);

                // true is written as 1 and false as 0; a null name writes nothing.
                out.write(propertyValue ? "1" : "0");
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
