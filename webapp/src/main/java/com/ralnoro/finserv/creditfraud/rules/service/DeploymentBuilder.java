/*
 * Turns the current rule repository into a deployment for the tenant root multi-org node, and
 * later runs and prunes such deployments. build() loads the deployable rules, variables and
 * message metadata, inserts a build row, and stamps variables and models with its id. It then
 * drives a TemplateHandler and CodeGenerator, which call back into this builder through
 * hasBeenBuilt, getParmValues and the dictionary methods while the SAS file is written. Next it
 * archives or regenerates the message API files in a MessageAPI directory beside the target,
 * recording new files in filesCreated and displaced ones as .orig copies so that a failure can be
 * undone. deploy() runs a post-build command into build.log, and removeBuildsOlderThan() deletes
 * the archived files of expired builds and marks them deleted.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.google.common.io.Files;
import com.ralnoro.finance.fraud.engine.tools.MessageApiXmlGenerator;
import com.ralnoro.finance.fraud.transaction.SorMessageApiReader;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.IbatisBaseDAO;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentAttribute;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableAttribute;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * The Builder class handles creating a deployment from the current state of the
 * rule repository. This includes:
 * <ol>
 * <li>Writing the SAS deployment file and its archive copy.
 * <li>Updating the build tables in the rules database.
 * <li>Recording the build number on the used variables and segments.
 * <li>Generating the message API files in the MessageAPI directory.
 * </ol>
 * 
 * @see com.ralnoro.finserv.creditfraud.rules.domain.BuildItem
 * @see com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl
 */
public class DeploymentBuilder extends BuilderImpl {

    /**
     * The ResourceFactory class to use for locale-based resources.
     */
    private static final Class RF_CLASS = DeploymentBuilder.class;

    /**
     * Build of the current run, assigned by build() through setBuildPackage before the template
     * parser starts; hasBeenBuilt, getID, getCreateUser and getCreateTimestamp read it, so those
     * callbacks only work once build() has set it.
     */
    private BuildImpl buildPackage = null;
    /**
     * Deployment directory of the current build, assigned through setOutDirectoryFile in build();
     * deploy() uses a local variable of the same name, not this field.
     */
    File outDirectoryFile = null;
    /**
     * Assigned only through setOutputStream; build() writes the SAS and Python files through its
     * own local writer of the same name.
     */
    OutputStreamWriter out = null;
    /**
     * Template handler created afresh by each build() call and wired to this builder and a new
     * CodeGenerator before parsing.
     */
    TemplateHandler parser = null;

    /**
     * Starts as an empty list and is replaced by initDeployableRules with the lookup lists that
     * the deployable rules use; the z/OS content step and the lookup list dictionaries iterate
     * over it.
     */
    List<LookupList> deployableLookupLists = Collections.EMPTY_LIST;
    /**
     * Template parameters that getParmValues answers with an empty list instead of throwing; the
     * lookup lower-cases the trimmed parameter name, so every entry here must be written in lower
     * case to match.
     */
    private static final Set PARMS_TO_IGNORE = new HashSet(Arrays.asList(
            new String[] { "estimateid", "estimatetable",
                    "interestingruleids", "interestingversions",
                    "userversions", "authversions", "queueversions",
                    "transactiontablenames", "msgtransactionids",
                    "transactionacronyms", "obscount", "startdate", "enddate",
                    "accountprefix", "whereclause", "multiorgnodekeys",
                    "estimation_no_recontact_days",
                    "estimation_dampen_firings", "estimation_report_per_rule",
                    "estimation_report_per_fraud_type",
                    "estimation_report_redistributable_alerts",
                    "estimation_report_total_counts", "debugflag",
                    "estimation_requested_per_key_types",
                    "estimation_pipe_results_to_summary",
                    "estimation_meh_in_memory", "estimation_sort_in_sas",
                    "estimation_sample", "usesimulatedmehind",
                    "uvvariablesofinterest", "usetransactionfiredbits",
                    "buildnumsofinterest", "daterangetable",
                    "clientinputvariablesofinterest", "uvget_stmts",
                    "uvdef_stmts", "uvexdef_stmts", "uvextract_stmts",
                    "estimation_max_fired_transactions",
                    "startprimingdate",
                    "estimation_archive_rules" }));

    /**
     * Used to log the start and end of the process of deploying a rule package.
     */
    private final SimpleDateFormat dt = new SimpleDateFormat(
            ResourceFactory.getString(RF_CLASS, "logDatePattern"));

    /**
     * Name of the archive subdirectory created both under the deployment target directory and
     * under the MessageAPI directory.
     */
    static final String ARCHIVE_DIR = "Archive"; // for both SAS, and python
    /**
     * Name of the message API directory, placed as a sibling of the deployment target directory,
     * not inside it.
     */
    private static final String MESSAGE_API_DIR = "MessageAPI";

    /**
     * Non-V variable rows from the current build, grouped by segment acronym; it stays null when
     * no such rows were found and is set back to null when a build fails after backing out their
     * begin build ids.
     */
    public Map<String, List<Map<String, Object>>> updatedClientSegmentAcronyms = null;
    /**
     * Files created by the current build; build() resets it, and on failure every listed file is
     * deleted. The message API XML generators receive this list and generateProtobuf adds its
     * outputs to it, so their files are rolled back as well.
     */
    public List<File> filesCreated;

    /**
     * Creates a new instance of the <code>DeploymentBuilder</code> class.
     */
    public DeploymentBuilder() throws ServiceException {
        super();
    }

    /**
     * Checks the output directory for a stub deployment file whose name comes from
     * getStubFilename.
     */
    public static boolean stubFileExists(String outputDirectory,
            String systemOfRecordID) {
        String stubRulesFilename = getStubFilename("A");
        return new File(new File(outputDirectory), stubRulesFilename).exists();

    }

    private static String getStubFilename(String systemOfRecordID) {
        // Appends the stub suffix to the given id, so "ABC" yields "ABC_no_rules.sas".
        return systemOfRecordID + "_no_rules.sas";
    }

    /**
     * This method does the actual work of building a rules package.
     * 
     * @param templateName the name of the template
     * @param targetDirectory the directory to write the <em>sas</em> file to
     * @return {@link BuildImpl} the values and state of the build performed
     * @throws ServiceException if the build fails
     */
    public BuildImpl build(final String templateName,
            final String targetDirectory) throws ServiceException {
        // Stays null for stub builds; the Python deployment step only reads it when the build is
        // not a stub and a Python model was found.
        List<ModelScore> usedModels = null;
        // This local hides the field of the same name; the field is only set from it through
        // setBuildPackage once the directories and the database row exist, while the finally block
        // below works on this local.
        BuildImpl buildPackage = null; // we save it for reuse in the catch
                                       // block.
        initDeployableRules();
        // The variable maps must be loaded before the metadata on the next line, because
        // getVarsToDefineMetadataFor reads the deployable user variables and segments.
        initDeployableVariableMaps(includeAllVariablesEverDeployed(),
                stubFile, getTenantRootMultiOrgNode().getId());
        initMessageMetadata(getVarsToDefineMetadataFor());

        // Java Stream objects
        InputStream in = null; // deployment file template
        // Target directory of the SAS and Python deployment files and of build.log.
        File deploymentDirectory = null; // our deployment directory object
        File outArchiveDirFile = null;
        // Writer over build.log; it is set back to null once the success line has been written, so
        // a non-null value in the finally block means the build failed after the log was opened.
        OutputStreamWriter buildLog = null;
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                ResourceFactory.getString(RF_CLASS, "logDatePattern"));
        FileOutputStream outfileStream = null; // SAS File outpu stream
        File sasFile = null;
        FileOutputStream logfileStream = null; // Log file output stream
        File logFile = null; // log file (build.log)
        // Read by the finally block to choose between the completed and failed status.
        boolean buildSucceeded = false;

        // Rule types handed to the template parser so that it can generate code per type.
        RuleTypeImpl[] ruleTypes = getRulesService().getRuleTypes().toArray(
                new RuleTypeImpl[0]);
        // Trimmed key of the tenant root node; it names the deployment files, for example
        // "ABC_1234.sas" and then "ABC.sas".
        String deploymentPackageName = tenantRootMultiOrgNode.getKey().trim();

        // An empty key stops the build before any file or database row is created.
        if (deploymentPackageName == null
                || deploymentPackageName.length() == 0) {
            String msg = ResourceFactory.getFormattedString(RF_CLASS,
                    "noSystemOfRecordID", null);
            log.error(msg);
            throw new ServiceException(msg);
        }
        // Reset on every build so that a rollback deletes only the files of this run.
        filesCreated = new ArrayList<File>();
        // .orig backups of message API files moved aside during this build; on failure each is
        // renamed back to its original name, and on success each is deleted.
        List<File> origFiles = new ArrayList<File>();
        // Set by every catch block below; the finally block uses it to choose between rollback and
        // cleanup.
        boolean rollbackFlag = false;
        try {
            in = this
                    .getClass()
                    .getClassLoader()
                    .getResourceAsStream(
                            "com/ralnoro/finserv/creditfraud/rules/service/templates/"
                                    + templateName);
            // The template is read from the classpath under the templates package, so a missing
            // template fails the build before any directory is created.
            if (in == null) {
                throw new ServiceException(
                        "Unable to find com/ralnoro/finserv/creditfraud/rules/service/templates/"
                                + templateName + " in WAR");
            }

            deploymentDirectory = new File(targetDirectory);
            // isDirectory() is also false when a plain file sits at the path; mkdirs() then fails
            // and the build stops with badDeploymentTargetDir.
            if (!deploymentDirectory.isDirectory()) {
                if (!deploymentDirectory.mkdirs()) {
                    String msg = ResourceFactory.getFormattedString(RF_CLASS,
                            "badDeploymentTargetDir", targetDirectory);
                    log.error(msg);
                    throw new ServiceException(msg);
                }
            } // else target dir already exists and mkdirs() would return false.

            // Create Archive directory under build directory
            String archiveDirName = targetDirectory + File.separator
                    + ARCHIVE_DIR;
            // The Archive directory holds build-numbered copies of each deployment file, which
            // removeBuildsOlderThan later deletes.
            outArchiveDirFile = new File(archiveDirName);
            if (!outArchiveDirFile.isDirectory()) {
                if (!outArchiveDirFile.mkdirs()) {
                    String msg = ResourceFactory.getFormattedString(RF_CLASS,
                            "badDeploymentTargetDir", archiveDirName);
                    log.error(msg);
                    throw new ServiceException(msg);

                }
            }

            // New build record with the in-progress status; the finally block later replaces that
            // status with completed or failed.
            buildPackage = new BuildImpl();
            buildPackage.setCreateTimestamp(new Date());
            if (isStubFile()) {
                buildPackage.setCreateUser("Example Software Ltd.");
            } else {
                buildPackage.setCreateUser(createUser);
            }
            buildPackage.setStatus(ResourceFactory.getString(RF_CLASS,
                    "statusInProgress"));
            buildPackage.setDeleted(Boolean.FALSE);
            // The lock version starts at 0, and the finally block raises it by one after each
            // updateBuild.
            buildPackage.setLockVersion(new Short((short) 0));
            buildPackage.setTenantMultiOrgId(tenantRootMultiOrgNode.getId());
            // Only a real build gets a database row; a stub build takes id 0, which the file names
            // and parameter maps below then carry.
            if (!stubFile) {
                dao.create("createBuild", buildPackage);
            } else {
                buildPackage.setId(new Integer(0));
            }

            // Parameters shared by the variable, segment and begin-build-id updates; the finally
            // block builds an identical map for the back-out.
            Map perishableVariableParms = new HashMap();
            perishableVariableParms.put("build_number", buildPackage.getId());
            perishableVariableParms.put("user", createUser);
            perishableVariableParms.put("segmentMultiOrgId",
                    buildPackage.getTenantMultiOrgId());
            Boolean refreshMsgAPIfields = false;

            if (!stubFile) {
                // Stamps the perishable and client variables with this build number before they
                // are read back below.
                dao.updateMultiple(
                        "updatePerishableVariableBuildNumbers",
                        perishableVariableParms);
                getRulesService().updateClientVarBuildNumbers(
                        perishableVariableParms);

                // Reads back the IOV variables deployed with this build; any row at all causes the
                // message API files to be regenerated.
                List<Map<String, Object>> updatedVars = dao
                        .getAll("getDeployed_IOV_Variables",
                                perishableVariableParms,
                                ITypeLiteral.MAP_SO.refClass());

                Map<Integer, List<Map<String, Object>>> updatedSegmentIds = null;
                updatedClientSegmentAcronyms = null;
                if (updatedVars != null && !updatedVars.isEmpty()) {
                    refreshMsgAPIfields = true;
                    for (Map<String, Object> updatedVar : updatedVars) {
                        String segAcronym = (String) updatedVar
                                .get("SEGMENT_ACRONYM");
                        String fieldDeleted = (String) updatedVar
                                .get("DELETED_IND");

                        // Record the begin build id in the field metadata
                        if (fieldDeleted.equals("0")) {
                            String fname = (String) updatedVar
                                    .get("FIELD_NAME");
                            Map fieldMetadata = getFieldMetadata();
                            Map fieldDetailInfo = (Map) fieldMetadata.get(fname);
                            fieldDetailInfo.put("BEGIN_BUILD_ID",
                                    updatedVar.get("BEGIN_BUILD_ID"));
                        }
                        // V-acronym rows are left out of the segment grouping, but their metadata
                        // was already updated above.
                        if (segAcronym.startsWith("V")) {
                            continue;
                        }

                        // Both maps are created lazily, so updatedClientSegmentAcronyms stays null
                        // when only V rows came back, and later steps test for null.
                        if (updatedClientSegmentAcronyms == null) {
                            updatedSegmentIds = new HashMap<Integer, List<Map<String, Object>>>();
                            updatedClientSegmentAcronyms = new HashMap<String, List<Map<String, Object>>>();
                        }

                        // SEGMENT_ID comes back as some Number and is turned into an Integer key.
                        Integer segId = ((Number) updatedVar.get("SEGMENT_ID"))
                                .intValue();
                        List<Map<String, Object>> segAcrVars = null;
                        List<Map<String, Object>> segIdVars = null;
                        if (!updatedClientSegmentAcronyms
                                .containsKey(segAcronym)) {
                            segAcrVars = new ArrayList<Map<String, Object>>();
                            updatedClientSegmentAcronyms.put(segAcronym,
                                    segAcrVars);
                        } else {
                            segAcrVars = updatedClientSegmentAcronyms
                                    .get(segAcronym);
                        }

                        if (!updatedSegmentIds.containsKey(segId)) {
                            segIdVars = new ArrayList<Map<String, Object>>();
                            updatedSegmentIds.put(segId, segIdVars);
                        } else {
                            segIdVars = updatedSegmentIds.get(segId);
                        }

                        // The same row goes into both groupings: two rows for acronym "I01" in
                        // segment 5 give I01 -> [r1, r2] and 5 -> [r1, r2].
                        segAcrVars.add(updatedVar);
                        segIdVars.add(updatedVar);
                    }

                }
                // Null when no non-V row was found.
                buildPackage.setUpdatedClientSegmentMap(updatedSegmentIds);
            }

            // Becomes true if any used model is a Python model; that alone decides whether a
            // Python deployment file is written below.
            boolean hasPythonModel = false;
            if (!stubFile) {
                usedModels = getModelScoreService().getUsedModels(
                        tenantRootMultiOrgNode);
                if (usedModels != null && !usedModels.isEmpty()) {
                    // One createBuildModels row per used model links the model to this build and
                    // its creating user.
                    List<Map<String, Object>> params = new ArrayList(
                            usedModels.size());
                    for (ModelScore model : usedModels) {
                        if (model.getType() == ModelScore.ModelType.Python) {
                            hasPythonModel = true;
                        }

                        Map<String, Object> buildModelMap = new HashMap<String, Object>();
                        buildModelMap.put("buildId", buildPackage.getId());
                        buildModelMap.put("modelId", model.getId());
                        buildModelMap.put("createUser", createUser);
                        params.add(buildModelMap);
                    }
                    dao.updateMultiple("createBuildModels", params);
                }
            }

            // if client is operating on zos, generate LOOKUPLIST data
            if (getRulesService().getProperty("ose_os_type", "unix")
                    .equals("zos")) {
                getLookupListService().deployLookupListContent(
                        deployableLookupLists);
            }

            // build.log is opened in append mode, so build and deploy runs add to the same
            // history.
            logFile = new File(deploymentDirectory, "build.log");
            logfileStream = new FileOutputStream(logFile, true); // true -
                                                                 // append if
                                                                 // exists.
            buildLog = new OutputStreamWriter(logfileStream, "UTF8");

            // The build and the output directory must be set before parsing, since the generator
            // and parser call back into this builder during parse().
            setBuildPackage(buildPackage);
            this.setOutDirectoryFile(deploymentDirectory);

            // The code generator shares this builder's DAO and calls back into this builder.
            CodeGenerator codeGenerator = new CodeGenerator();
            codeGenerator.setDAO(this.getDAO());
            codeGenerator.setBuilder(this);

            this.parser = new TemplateHandler();
            parser.setCodeGenerator(codeGenerator);
            parser.setBuilder(this);
            parser.setRuleTypes(ruleTypes);

            // file name is SAS_ID + "_" + build id
            String pattern = "########";
            // The "########" pattern prints the id with no grouping or decimals, so id 1234 gives
            // "1234" and the file "ABC_1234.sas".
            DecimalFormat myFormatter = new DecimalFormat(pattern);
            String deploymentFilename;

            if (stubFile) {
                deploymentFilename = getStubFilename(deploymentPackageName);
            } else {
                deploymentFilename = deploymentPackageName + "_"
                        + myFormatter.format(buildPackage.getId()) + ".sas";
            }
            sasFile = new File(deploymentDirectory, deploymentFilename);
            // The file is added to filesCreated right after it is opened, so a failed parse still
            // deletes the partial file.
            outfileStream = new FileOutputStream(sasFile);
            filesCreated.add(sasFile);
            // An encoding name that Java does not support raises UnsupportedEncodingException,
            // which is caught below and rolls the build back.
            String javaEncoding = getRulesService().getProperty(
                    "midtier_encoding_charset_name_for_java");
            OutputStreamWriter out = new OutputStreamWriter(outfileStream,
                    javaEncoding);
            this.parser.parse(in, out);
            // A trailing comment line naming the encoding is written after the template output and
            // before the file is closed.
            out.write("/* Ended encoding " + javaEncoding + " */\n\n");
            out.close();
            File outArchiveFile = new File(outArchiveDirFile,
                    deploymentFilename);
            // The archive copy keeps the build-numbered name, which removeBuildsOlderThan later
            // looks for.
            FileUtils.copyFile(sasFile, outArchiveFile);
            filesCreated.add(outArchiveFile);
            // Client variable segments are only updated when some non-V variables were grouped
            // above.
            if (!stubFile && updatedClientSegmentAcronyms != null
                    && !updatedClientSegmentAcronyms.isEmpty()) {
                dao.update("updateClientVariableSegments",
                        perishableVariableParms);
            }

            // For a target /x/deploy the message API files go to /x/MessageAPI, with archives in
            // /x/MessageAPI/Archive.
            File deployParent = deploymentDirectory.getParentFile();
            File msgApiDir = new File(deployParent, MESSAGE_API_DIR);
            File msgArchiveDir = new File(msgApiDir, ARCHIVE_DIR);
            ensureDirectoryExists(msgApiDir);
            ensureDirectoryExists(msgArchiveDir);

            // Create SAS Message API if new fields were added or modified
            String msgapiver = getRulesService().getMessageApiVersion();
            // The API file names are cut from characters 1–3, 3–5 and 5–7 of the version, which
            // therefore needs at least seven characters; "V010203" gives "01.02.03" and
            // "01.02.03-addendum".
            String apiAddFileName = msgapiver.substring(1, 3) + "."
                    + msgapiver.substring(3, 5) + "."
                    + msgapiver.substring(5, 7) + "-addendum";
            String apiXMLFileName = msgapiver.substring(1, 3) + "."
                    + msgapiver.substring(3, 5) + "."
                    + msgapiver.substring(5, 7);
            File addFile = new File(msgApiDir, apiAddFileName + ".xml");
            File xmlFile = new File(msgApiDir, apiXMLFileName + ".xml");

            // When variables changed, each existing API file is moved to a .orig backup, any older
            // backup deleted first, before the SAS API is rebuilt.
            if (refreshMsgAPIfields) {
                ensureDirectoryExists(msgApiDir);
                ensureDirectoryExists(new File(msgApiDir, ARCHIVE_DIR));

                String SASApiFilename = tenantRootMultiOrgNode.getKey().trim()
                        + "_" + getRulesService().getMessageApiVersion()
                        + ".sas";
                File SASApiFile = new File(msgApiDir, SASApiFilename);
                if (SASApiFile.exists()) {
                    File origFile = new File(msgApiDir, SASApiFile.getName()
                            + ".orig");
                    if (origFile.exists()) {
                        origFile.delete();
                    }
                    // The result of renameTo is not checked; the backup is recorded either way and
                    // restored or deleted in the finally block.
                    SASApiFile.renameTo(origFile);
                    origFiles.add(origFile);
                }

                // Moving the copybook, messageAPI.py and msgapi.proto aside here means the
                // existence checks further down find them missing and regenerate them for this
                // build.
                String clientCopyFileName = tenantRootMultiOrgNode.getKey()
                        .trim() + "_ClientSegments.cpy";
                File clientCopyFile = new File(msgApiDir, clientCopyFileName);
                if (clientCopyFile.exists()) {
                    File origFile = new File(msgApiDir,
                            clientCopyFile.getName() + ".orig");
                    if (origFile.exists()) {
                        origFile.delete();
                    }
                    clientCopyFile.renameTo(origFile);
                    origFiles.add(origFile);
                }
                // Create Messageapi.py if new fields were added or modified
                File APIPython = new File(msgApiDir, "messageAPI.py");
                if (APIPython.exists()) {
                    File origFile = new File(msgApiDir, APIPython.getName()
                            + ".orig");
                    if (origFile.exists()) {
                        origFile.delete();
                    }
                    APIPython.renameTo(origFile);
                    origFiles.add(origFile);
                }

                // The proto file and its two protoc outputs are backed up together, so the later
                // protoc run rewrites all three.
                File APIProtobuf = new File(msgApiDir, "msgapi.proto");
                File APIProtobufDesc = new File(msgApiDir, "msgapi.desc");
                File APIProtobufPy = new File(msgApiDir, "msgapi_pb2.py");

                if (APIProtobuf.exists()) {
                    File origFile = new File(msgApiDir, APIProtobuf.getName()
                            + ".orig");
                    if (origFile.exists()) {
                        origFile.delete();
                    }
                    APIProtobuf.renameTo(origFile);
                    origFiles.add(origFile);
                }

                if (APIProtobufDesc.exists()) {
                    File origFile = new File(msgApiDir,
                            APIProtobufDesc.getName() + ".orig");
                    if (origFile.exists()) {
                        origFile.delete();
                    }
                    APIProtobufDesc.renameTo(origFile);
                    origFiles.add(origFile);
                }

                if (APIProtobufPy.exists()) {
                    File origFile = new File(msgApiDir,
                            APIProtobufPy.getName() + ".orig");
                    if (origFile.exists()) {
                        origFile.delete();
                    }
                    APIProtobufPy.renameTo(origFile);
                    origFiles.add(origFile);
                }

                // Regenerates the SAS message API into the MessageAPI directory from this
                // builder's state.
                ClientAPIBuilder clientAPIBuilder = new ClientAPIBuilder(
                        msgApiDir);
                clientAPIBuilder.init(this);
                clientAPIBuilder.buildSASAPI();
            }

            // Regenerate the Java client API XML
            File origFile = null;

            // The Java client XML is regenerated on every build, whether or not variables changed,
            // with the current file backed up first.
            if (xmlFile.exists()) {
                // first move the existing file to its .orig file
                origFile = new File(msgApiDir, xmlFile.getName() + ".orig");
                if (origFile.exists()) {
                    origFile.delete();
                }
                xmlFile.renameTo(origFile);
                origFiles.add(origFile);

            }
            // Now we want to regenerate the java file. If it fails, we will
            // revert this from the .orig file
            generateJavaClientLibraryMessageApiXML(msgApiDir);

            // The archive copy is only made if the generator produced the file.
            if (xmlFile.exists()) {
                // then copy to the archive if we succeeded
                outArchiveFile = new File(msgArchiveDir, apiXMLFileName + "_"
                        + myFormatter.format(buildPackage.getId()) + ".xml");
                FileUtils.copyFile(xmlFile, outArchiveFile);
                filesCreated.add(outArchiveFile);
            }

            // The addendum XML follows the same backup, regenerate and archive steps as the main
            // XML.
            if (addFile.exists()) {
                // first move the existing file to its .orig file
                origFile = new File(msgApiDir, addFile.getName() + ".orig");
                if (origFile.exists()) {
                    origFile.delete();
                }
                addFile.renameTo(origFile);
                origFiles.add(origFile);

            }
            // Now we want to regenerate the java file. If it fails, we will
            // revert this from the .orig file
            generateJavaClientLibraryMessageApiAddendumXML(msgApiDir);

            if (addFile.exists()) {
                // then copy to the archive if we succeeded
                outArchiveFile = new File(msgArchiveDir, apiAddFileName + "_"
                        + myFormatter.format(buildPackage.getId()) + ".xml");
                FileUtils.copyFile(addFile, outArchiveFile);
                filesCreated.add(outArchiveFile);
            }
            // Create ClientSegment Copybook if none exists. If one exists,
            // archive it

            String clientCopyFileName = tenantRootMultiOrgNode.getKey().trim()
                    + "_ClientSegments";
            File clientCopyFile = new File(msgApiDir, clientCopyFileName
                    + ".cpy");
            // A missing client segment copybook is generated; an existing one is only archived,
            // for example as "ABC_ClientSegments_B1234.cpy".
            Boolean clientCopybookExists = clientCopyFile.exists();
            if (!clientCopybookExists) {
                ensureDirectoryExists(msgApiDir);
                ensureDirectoryExists(new File(msgApiDir, ARCHIVE_DIR));

                ClientAPIBuilder clientAPIBuilder = new ClientAPIBuilder(
                        msgApiDir);
                clientAPIBuilder.init(this);
                clientAPIBuilder.buildCobolCopybook();
            } else {
                outArchiveFile = new File(msgArchiveDir, clientCopyFileName
                        + "_B" + myFormatter.format(buildPackage.getId())
                        + ".cpy");
                FileUtils.copyFile(clientCopyFile, outArchiveFile);
                filesCreated.add(outArchiveFile);
            }

            // Create Copybooks if none exists.
            // If one exists, archive it
            File APIcopy = new File(msgApiDir, "APICopybooks.cpy");
            // The API copybook is generated only when absent, otherwise archived as
            // "APICopybooks_B<id>.cpy".
            Boolean APICopybookExists = APIcopy.exists();
            if (!APICopybookExists) {
                ensureDirectoryExists(msgApiDir);
                ensureDirectoryExists(new File(msgApiDir, ARCHIVE_DIR));
                ClientAPIBuilder clientAPIBuilder = new ClientAPIBuilder(
                        msgApiDir);
                clientAPIBuilder.init(this);
                clientAPIBuilder.buildAPICobolCopybook();
            } else {
                outArchiveFile = new File(msgArchiveDir, "APICopybooks" + "_B"
                        + myFormatter.format(buildPackage.getId()) + ".cpy");
                FileUtils.copyFile(APIcopy, outArchiveFile);
                filesCreated.add(outArchiveFile);
            }

            // Create Messageapi.py if none exists.
            // If one exists, archive it

            File APIPython = new File(msgApiDir, "messageAPI.py");
            // messageAPI.py is generated only when absent, otherwise archived as
            // "messageAPI_B<id>.py".
            Boolean APIPythonExists = APIPython.exists();
            if (!APIPythonExists) {
                ensureDirectoryExists(msgApiDir);
                ensureDirectoryExists(new File(msgApiDir, ARCHIVE_DIR));
                ClientAPIBuilder clientAPIBuilder = new ClientAPIBuilder(
                        msgApiDir);
                clientAPIBuilder.init(this);
                clientAPIBuilder.buildUserAPIPython();
            } else {
                outArchiveFile = new File(msgArchiveDir, "messageAPI" + "_B"
                        + myFormatter.format(buildPackage.getId()) + ".py");
                FileUtils.copyFile(APIPython, outArchiveFile);
                filesCreated.add(outArchiveFile);
            }

            File APIProtobuf = new File(msgApiDir, "msgapi.proto");
            // A missing proto is built and compiled. An existing proto is archived as
            // "msgapi_B<id>.proto" and recompiled only when its descriptor or Python module is
            // missing.
            Boolean APIProtobufExists = APIProtobuf.exists();
            if (!APIProtobufExists) {
                ensureDirectoryExists(msgApiDir);
                ensureDirectoryExists(new File(msgApiDir, ARCHIVE_DIR));
                ClientAPIBuilder clientAPIBuilder = new ClientAPIBuilder(
                        msgApiDir);
                clientAPIBuilder.init(this);
                clientAPIBuilder.buildMsgAPIProtobuf();
                generateProtobuf(msgApiDir);
            } else {
                File ProtobufDesc = new File(msgApiDir, "msgapi.desc");
                File ProtobufPython = new File(msgApiDir, "msgapi_pb2.py");
                Boolean ProtobufDescExists = ProtobufDesc.exists();
                Boolean ProtobufPythonExists = ProtobufPython.exists();
                if (!ProtobufDescExists || !ProtobufPythonExists) {
                    generateProtobuf(msgApiDir);
                }
                outArchiveFile = new File(msgArchiveDir, "msgapi" + "_B"
                        + myFormatter.format(buildPackage.getId()) + ".proto");
                FileUtils.copyFile(APIProtobuf, outArchiveFile);
                filesCreated.add(outArchiveFile);
            }

            // generate deployment file next to sas file
            if (!stubFile && hasPythonModel) {
                // The Python deployment lists, for every multi-org node of every Python model, the
                // node key, the first result index and the model name.
                String pythonDeploymentFilename = deploymentPackageName + "_"
                        + myFormatter.format(buildPackage.getId()) + ".py";
                File pythonFile = new File(deploymentDirectory,
                        pythonDeploymentFilename);
                outfileStream = new FileOutputStream(pythonFile);
                filesCreated.add(pythonFile);
                out = new OutputStreamWriter(outfileStream, javaEncoding);
                out.write("from ose import Deployment\n");
                out.write("from ose import ModelUsage\n\n");
                out.write(deploymentPackageName + "_Deployment = "
                        + "Deployment(\"" + deploymentPackageName + "\", [\n");
                String seperator = "";
                for (ModelScore model : usedModels) {
                    // Only the first entry of the result index is written, so each Python model
                    // needs a non-empty result index.
                    int[] scoreResults = model.getResultIndex();

                    // one line per multi-org node of each Python model
                    for (MultiOrgNode node : model.getMultiOrgNodes()) {
                        if (model.getType() == ModelScore.ModelType.Python) {
                            // The separator is empty before the first entry and "," before each
                            // later one: Python model m with index 7 on nodes N1 and N2 writes
                            // "ModelUsage('N1', 7, 'm')" and then ",ModelUsage('N2', 7, 'm')".
                            out.write("    " + seperator
                                    + "ModelUsage('" + node.getKey() + "', "
                                    + scoreResults[0] + ", '" + model.getModel() + "')\n");
                            seperator = ",";
                        }
                    }
                }
                out.write("])\n");
                out.close();
                // The archive keeps the build-numbered name, while the working file is renamed to
                // "<package>.py", replacing the one from the previous build.
                outArchiveFile = new File(outArchiveDirFile,
                        pythonDeploymentFilename);
                FileUtils.copyFile(pythonFile, outArchiveFile);
                filesCreated.add(outArchiveFile);
                File finalFile = new File(deploymentDirectory,
                        deploymentPackageName + ".py");
                if (finalFile.exists()) {
                    finalFile.delete();
                }
                pythonFile.renameTo(finalFile);
                // filesCreated follows the rename, so a later failure deletes the file under its
                // final name.
                filesCreated.remove(pythonFile);
                filesCreated.add(finalFile);
            } else {
                // Without a Python model, any "<package>.py" left by an earlier build is removed
                // so that no stale Python deployment remains.
                File finalFile = new File(deploymentDirectory,
                        deploymentPackageName + ".py");
                finalFile.delete();
            }
            // move the sas file to its final name
            if (!stubFile) {
                // Non-stub SAS output is renamed to "<package>.sas", replacing the earlier one; a
                // stub keeps its stub name.
                File priorSasFile = new File(deploymentDirectory,
                        deploymentPackageName + ".sas");
                if (priorSasFile.exists()) {
                    priorSasFile.delete();
                }

                sasFile.renameTo(priorSasFile);
                filesCreated.remove(sasFile);
                filesCreated.add(priorSasFile);
            }

            String formattedDate = dateFormatter.format(new Date());
            // The success line is written only after every file step has finished.
            buildLog.write(formattedDate
                    + ResourceFactory.getFormattedString(RF_CLASS,
                            "buildCompletedSuccessfully",
                            buildPackage.getId().toString()) + lineEnd);
            addUpdateClientSegmentsToBuildLog(buildLog, buildPackage,
                    formattedDate);
            buildLog.close();
            // buildSucceeded is set only after the success line has been written, and the
            // finally block reads it as "Completed".
            buildLog = null;
            buildSucceeded = true;
            logfileStream.close();
            logfileStream = null;

        } catch (final ParserConfigurationException ex) {
            // Each handler marks the build for rollback, logs the error and rethrows it as a
            // ServiceException with the cause kept; the final Throwable handler also catches the
            // ServiceExceptions raised by the helper methods.
            rollbackFlag = true;
            log.error("Exception while attempting to build new deployment file: ", ex);
            throw new ServiceException(ex.getMessage(), ex);
        } catch (final SAXException ex) {
            rollbackFlag = true;
            log.error("Exception while attempting to build new deployment file: ", ex);
            throw new ServiceException(ex.getMessage(), ex);
        } catch (final FileNotFoundException ex) {
            rollbackFlag = true;
            log.error("Exception while attempting to build new deployment file: ", ex);
            throw new ServiceException(ex.getMessage(), ex);
        } catch (final UnsupportedEncodingException ex) {
            rollbackFlag = true;
            log.error("Exception while attempting to build new deployment file: ", ex);
            throw new ServiceException(ex.getMessage(), ex);
        } catch (final java.io.IOException ex) {
            rollbackFlag = true;
            log.error("Exception while attempting to build new deployment file: ", ex);
            throw new ServiceException(ex.getMessage(), ex);
        } catch (final Throwable t) {
            rollbackFlag = true;
            log.error("Unexpected exception while attempting to build new deployment file: ", t);
            throw new ServiceException(t.getMessage(), t);
        } finally {
            // Rollback deletes every file this run created and restores each backup by removing
            // ".orig" from its name, deleting any regenerated file of that name first.
            if (rollbackFlag) {
                for (File f : filesCreated) {
                    f.delete();
                }
                for (File f : origFiles) {
                    File apiFile = new File(f.getParent(), f.getName().replace(
                            ".orig", ""));
                    if (apiFile.exists()) {
                        apiFile.delete();
                    }
                    f.renameTo(apiFile);
                }
            } else {
                // On success the backups are no longer needed and are deleted.
                for (File f : origFiles) {
                    f.delete();
                }
            }
            try {
                // buildPackage is null only when the failure came before the record was created;
                // then there is no status to save.
                if (buildPackage != null) {
                    Map perishableVariableParms = new HashMap();
                    perishableVariableParms.put("build_number",
                            buildPackage.getId());
                    perishableVariableParms.put("user", createUser);
                    perishableVariableParms.put("segmentMultiOrgId",
                            buildPackage.getTenantMultiOrgId());
                    // The status is Completed when buildSucceeded is set and Failed otherwise.
                    // Stub builds also get a status, but they are never written to the database
                    // below.
                    if (buildSucceeded) {
                        buildPackage.setStatus(ResourceFactory.getString(
                                RF_CLASS, "statusCompleted"));
                    } else {
                        buildPackage.setStatus(ResourceFactory.getString(
                                RF_CLASS, "statusFailed"));
                        // A failed build that grouped client segments clears the begin build ids
                        // it stamped; finding no rows to update is ignored, and other errors are
                        // only logged.
                        if (updatedClientSegmentAcronyms != null
                                && !updatedClientSegmentAcronyms.isEmpty()) {
                            try {
                                dao.update(
                                        "removeBeginBuildIdFromVariables",
                                        perishableVariableParms);
                            } catch (NoRecordsUpdatedException e) {
                                // Ignore that exception
                            } catch (Exception e) {
                                log.error(
                                        "Exception backing out Client Variable begin build ids after build failure",
                                        e);
                            }
                            updatedClientSegmentAcronyms = null;
                        }
                    }

                    if (buildPackage.getId() != null) {// handle the case where
                                                       // the
                                                       // failure happened
                                                       // before
                                                       // the package even got
                        // an ID.
                        Date date = new java.util.Date();
                        buildPackage.setLastUpdateTimestamp(date);
                        buildPackage.setLastUpdateUser(createUser);
                        if (!stubFile) {
                            if (log.isDebugEnabled()) {
                                log.info("buildPackage=" + buildPackage);
                            }
                            dao.update("updateBuild", buildPackage);
                            // The lock version is raised locally to match the row that updateBuild
                            // has just written.
                            short lockVersion = (short) (buildPackage
                                    .getLockVersion().shortValue() + 1);

                            buildPackage.setLockVersion(new Short(lockVersion));
                        }
                    }
                }
                // buildLog is only opened after buildPackage exists, so it is non-null here; a
                // non-null writer means the success line was never written, so an error line is
                // added instead.
                if (buildLog != null) {
                    log.error("0 "
                            + ResourceFactory.getFormattedString(RF_CLASS,
                                    "buildCompletedWithErrors",
                                    buildPackage.getId()));
                    buildLog.write(dateFormatter.format(new Date())
                            + ResourceFactory.getFormattedString(RF_CLASS,
                                    "buildCompletedWithErrors", buildPackage
                                            .getId().toString()) + lineEnd);

                    buildLog.close();
                    logfileStream.close();
                }
            } catch (Throwable e1) {
                log.error("Exception in finally block while attempting to build new deployment file: "
                        + e1.getMessage());
                e1.printStackTrace();
                throw new ServiceException(e1.getMessage());
            }

        }
        // Returns the local build, which also becomes the value of the field through
        // setBuildPackage.
        return buildPackage;
    }

    private void ensureDirectoryExists(File dir) throws ServiceException {
        // Does nothing when the path already exists, even if it is a plain file; it fails only
        // when mkdirs() cannot create a missing path.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                String msg = "Can't create directory " + dir.getAbsolutePath();
                log.error(msg);
                throw new ServiceException(msg);
            }
        }
    }

    private void generateProtobuf(File dir) throws ServiceException {
        String ploc = null;
        try {
            // A failure to read the property is printed and then treated as if the property were
            // unset.
            ploc = getRulesService().getProperty("webapp_protoc_location");
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        // Without a protoc location property, nothing is compiled and no outputs are recorded.
        if (ploc != null && !ploc.isEmpty()) {
            StringBuffer pc = new StringBuffer();
            if (ploc.equalsIgnoreCase("Default")) {
                pc.append("protoc ");
            } else {
                // "Default" uses protoc from the search path; otherwise the location is joined
                // with "/", so "/opt/bin" gives "/opt/bin/protoc".
                pc.append(ploc + (ploc.endsWith("/") ? "" : "/") + "protoc");
            }
            // For dir /x/MessageAPI the command runs protoc with proto path and Python output in
            // /x/MessageAPI and the descriptor at /x/MessageAPI/msgapi.desc, compiling
            // msgapi.proto.
            pc.append(" --proto_path=" + dir.toString() + " --python_out="
                    + dir.toString());
            pc.append(" --descriptor_set_out=" + dir
                    + (dir.toString().endsWith("/") ? "" : "/") + "msgapi.desc");
            pc.append(" msgapi.proto");
            try {
                getRulesService().runOperatingSystemCommand(pc.toString(), 2000);
            } catch (Exception e) {
                String emsg = e.getMessage() == null ? e.toString() : e.getMessage();
                log.error("Exception while attempting to run protoc compiler: "
                        + emsg);
                e.printStackTrace();
                throw new ServiceException(emsg);
            } finally {
                // Both outputs are recorded even when protoc fails, so a rollback removes any
                // partial output.
                filesCreated.add(new File(dir, "msgapi.desc"));
                filesCreated.add(new File(dir, "msgapi_pb2.py"));
            }
        }
    }

    private void generateJavaClientLibraryMessageApiAddendumXML(File dir)
            throws ServiceException {
        // The reader gets its connection from the DAO's SQL session, and its close method does
        // nothing, so the reader never closes that connection.
        SorMessageApiReader rdr = new SorMessageApiReader() {
            protected Connection connect() {
                return ((IbatisBaseDAO) dao).getSqlSession().getConnection();
            }

            protected void close(Connection cnxn) {
                // intentionally empty
            }
        };
        try {
            MessageApiXmlGenerator g = new MessageApiXmlGenerator(rdr,
                    filesCreated) {
                // Logs under the runtime class of the generator subclass.
                protected Logger constructLogger() {
                    return LogManager.getLogger(getClass());
                }

                @Override
                public void run() {
                    // run() parses the generator's arguments and then runs it, turning checked
                    // exceptions into RuntimeExceptions that the catch below rethrows as a
                    // ServiceException.
                    try {
                        parseArguments();
                        run0();
                    } catch (RuntimeException rx) {
                        throw rx;
                    } catch (final Exception x) {
                        throw new RuntimeException(x);
                    }
                }
            };
            // Addendum mode, with the lite and fixup options, API mode off and no validation; the
            // main XML method differs in addendum, fixup and API mode.
            g.setOutputDirectory(dir);
            g.setAddendum(true);
            g.setLite(true);
            g.setFixup(true);
            g.setApiMode(false);
            g.setValidationRequired(false);
            g.run();
        } catch (Exception ex) {
            String msg = "An error occurred generating the Java client library message API addendum.";
            log.error(msg, ex);
            throw new ServiceException(msg, ex);
        }
    }

    private void generateJavaClientLibraryMessageApiXML(File dir)
            throws ServiceException {
        // Same connection handling as the addendum reader, but built with the two boolean
        // constructor flags.
        SorMessageApiReader sorMessageApiReader = new SorMessageApiReader(
                false, true) {
            protected Connection connect() {
                return ((IbatisBaseDAO) dao).getSqlSession().getConnection();
            }

            protected void close(Connection cnxn) {
                // intentionally empty
            }
        };
        try {
            MessageApiXmlGenerator msgApiXmlGenerator = new MessageApiXmlGenerator(
                    sorMessageApiReader, filesCreated) {
                protected Logger constructLogger() {
                    return LogManager.getLogger(getClass());
                }

                @Override
                public void run() {
                    try {
                        parseArguments();
                        run0();
                    } catch (RuntimeException rx) {
                        throw rx;
                    } catch (final Exception x) {
                        throw new RuntimeException(x);
                    }
                }
            };
            // Full API XML: not an addendum, lite mode, no fixup, API mode on and no validation.
            msgApiXmlGenerator.setOutputDirectory(dir);
            msgApiXmlGenerator.setAddendum(false);
            msgApiXmlGenerator.setLite(true);
            msgApiXmlGenerator.setFixup(false);
            msgApiXmlGenerator.setApiMode(true);
            msgApiXmlGenerator.setValidationRequired(false);
            msgApiXmlGenerator.run();
        } catch (Exception ex) {
            String msg = "An error occurred generating the Java client library message API.";
            log.error(msg, ex);
            throw new ServiceException(msg, ex);
        }
    }

    private void addUpdateClientSegmentsToBuildLog(
            OutputStreamWriter buildLog, BuildImpl buildPackage,
            String formattedDate) {
        // Reads the grouping made by build(); with no grouping nothing is written.
        Map<String, List<Map<String, Object>>> updatedSegs = updatedClientSegmentAcronyms;

        if (updatedSegs == null) {
            return;
        }
        try {
            for (String segmentAcronym : updatedSegs.keySet()) {
                for (Map<String, Object> updatedField : updatedSegs
                        .get(segmentAcronym)) {
                    String segAcronym = (String) updatedField
                            .get("SEGMENT_ACRONYM");
                    if (!(segAcronym.startsWith("I") || segAcronym
                            .startsWith("O"))) {
                        continue;
                    }
                    String fieldName = (String) updatedField
                            .get("FIELD_BUSINESSNAME");
                    String segName = (String) updatedField.get("SEGMENT_DESC");
                    // A DELETED_IND of "1" logs the field as removed; any other value, null
                    // included, logs it as added.
                    if (!"1".equals(updatedField.get("DELETED_IND"))) {
                        buildLog.write(formattedDate
                                + "\t\t"
                                + ResourceFactory.getFormattedString(RF_CLASS,
                                        "buildCompletedFieldAdded",
                                        new String[] { segName, segmentAcronym,
                                                fieldName }) + lineEnd);
                    } else {
                        buildLog.write(formattedDate
                                + "\t\t"
                                + ResourceFactory.getFormattedString(RF_CLASS,
                                        "buildCompletedFieldRemoved",
                                        new String[] { segName, segmentAcronym,
                                                fieldName }) + lineEnd);
                    }
                }
            }

        } catch (IOException e) {
            // ignored
        }

    }

    /**
     * Used to remove the build contents of the associated build ID.
     * 
     * @param targetDirectory the directory that the builds reside in
     * @param expiredBuildIds The <code>java.util.List</code> of individual
     *            builds
     * @throws ServiceException when the archive directory is missing or no
     *             system of record ID is set
     */
    public void removeBuildsOlderThan(final String targetDirectory,
            List<Map<String, Object>> expiredBuildIds) throws ServiceException {
        // Expects the Archive directory under the target; a missing one fails before any file or
        // row is touched.
        String archiveTargetDir = targetDirectory + File.separator
                + ARCHIVE_DIR;
        File targetDirectoryFile = new File(archiveTargetDir);
        if (!targetDirectoryFile.isDirectory()) {
            String msg = ResourceFactory.getFormattedString(RF_CLASS,
                    "missingDeploymentTargetDir", archiveTargetDir);
            log.error(msg);
            throw new ServiceException(msg);
        }
        // The system of record id is only checked for presence; the file names below use each
        // build's tenant instead.
        String systemOfRecordID = getRulesService().getSystemOfRecordID();
        if (systemOfRecordID == null || systemOfRecordID.length() == 0) {
            String msg = ResourceFactory.getFormattedString(RF_CLASS,
                    "noSystemOfRecordID", null);
            log.error(msg);
            throw new ServiceException(msg);
        }

        File deployDir = new File(targetDirectory);
        File deployParent = deployDir.getParentFile();
        // The message API archive is located the same way build() places it, beside the target
        // directory.
        File msgApiDir = new File(deployParent, MESSAGE_API_DIR);
        File msgArchiveDir = new File(msgApiDir, ARCHIVE_DIR);

        // Ids whose SAS archive is gone after this pass; only these builds are marked deleted in
        // the database.
        Set successfullyDeletedBuildFile = new HashSet();

        for (Map<String, Object> buildInfo : expiredBuildIds) {

            // Each entry must hold an Integer "id" and a String "tenantId".
            Integer buildId = (Integer) buildInfo.get("id");
            String tenant = (String) buildInfo.get("tenantId");

            // file name is tenant + "_" + build id + ".sas"
            String pattern = "########";
            DecimalFormat myFormatter = new DecimalFormat(pattern);
            // Tenant " ABC " with id 12 gives "ABC_12.sas", the build-numbered name build() wrote
            // to the archive.
            String deploymentFilename = tenant.trim() + "_"
                    + myFormatter.format(buildId) + ".sas";
            File expiredFile = new File(targetDirectoryFile, deploymentFilename);

            if (expiredFile.exists()) {
                if (expiredFile.delete()) {
                    successfullyDeletedBuildFile.add(buildId);
                } else {
                    log.warn("Unable to delete build: " + deploymentFilename);

                }
            } else {
                // A file that is already missing still counts as removed, so its database rows are
                // marked deleted too.
                successfullyDeletedBuildFile.add(buildId);
                log.warn("Unable to find build: " + deploymentFilename);
            }

            // matches archived message API files of this build
            class MsgApiFilter implements FileFilter {
                private Integer buildId;

                public MsgApiFilter(Integer buildId) {
                    this.buildId = buildId;
                }

                /**
                 * The name without its last extension must end with "_<id>" or "_B<id>", the
                 * archive names that build() writes.
                 */
                @Override
                public boolean accept(File file) {
                    // getNameWithoutExtension drops only the last extension: "msgapi_B12.proto"
                    // becomes "msgapi_B12" and "01.02.03_12.xml" becomes "01.02.03_12", and both
                    // match id 12.
                    String name = Files.getNameWithoutExtension(file.getName());
                    if (name.endsWith("_" + buildId) || name.endsWith("_B" + buildId)) {
                        return true;
                    }
                    return false;
                }
            }

            FileFilter msgApiFilter = new MsgApiFilter(buildId);
            // listFiles returns null when the archive directory is missing, which the null check
            // below allows for.
            File[] msgApiFiles = msgArchiveDir.listFiles(msgApiFilter);
            if (msgApiFiles != null) {
                for (File f : msgApiFiles) {
                    f.delete();
                }
            }
        }

        // The build items are marked deleted before the builds; having no items to mark is not an
        // error, but the builds update is not guarded that way.
        if (!successfullyDeletedBuildFile.isEmpty()) {
            HashMap<String, Object> logicallyDeleteParams = new HashMap<String, Object>();
            logicallyDeleteParams.put("buildIds", successfullyDeletedBuildFile);
            try {
                dao.update("logicallyDeleteBuildItems", logicallyDeleteParams);
            } catch (NoRecordsUpdatedException e) {
                // no build items to delete
            }
            dao.update("logicallyDeleteBuilds", logicallyDeleteParams);
        }

    }

    /**
     * This method runs the commands associated with deploying a rules package
     * to a rules engine. It also writes its progress to build.log.
     * 
     * @param targetDirectory the directory that the builds reside in
     * @param postBuildCmd the command to execute after the build is successful
     * @param messages the messages to pass along to the deploying agent
     * 
     * @throws ServiceException when the deployment fails
     */
    public void deploy(String targetDirectory, String postBuildCmd,
            StringWriter messages) throws ServiceException {
        OutputStreamWriter deploymentLog = null;
        FileOutputStream logfileStream = null;
        File logFile = null; // log file (build.log)

        File outDirectoryFile = null;
        File outArchiveDirFile = null;

        // The command is split on single spaces with no quoting, so an argument cannot contain a
        // space; an empty command returns without touching the log.
        String[] cmd = StringUtil.splitAndTrim(postBuildCmd, ' ');
        if (cmd.length == 0) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Executing: ");
            for (int ii = 0; ii < cmd.length; ii++) {
                log.debug(cmd[ii]);
            }
        }

        outDirectoryFile = new File(targetDirectory);
        String outArchiveDirFileName = targetDirectory + File.separator
                + ARCHIVE_DIR;
        outArchiveDirFile = new File(outArchiveDirFileName);
        // Creates the target and archive directories as build() does, failing with
        // badDeploymentTargetDir when either cannot be made.
        if (!outDirectoryFile.isDirectory()) {
            if (!outDirectoryFile.mkdirs()) {
                String msg = ResourceFactory.getFormattedString(RF_CLASS,
                        "badDeploymentTargetDir", targetDirectory);
                log.error(msg);
                throw new ServiceException(msg);
            }
        }

        // Create Archive directory under build directory
        if (!outArchiveDirFile.isDirectory()) {
            if (!outArchiveDirFile.mkdirs()) {
                String msg = ResourceFactory.getFormattedString(RF_CLASS,
                        "badDeploymentTargetDir", outArchiveDirFileName);
                log.error(msg);
                throw new ServiceException(msg);
            }
        }

        try {
            logFile = new File(outDirectoryFile, "build.log");
            // Appends to the same build.log that build() writes.
            logfileStream = new FileOutputStream(logFile, true); // true -
                                                                 // append if
                                                                 // exists.
            deploymentLog = new OutputStreamWriter(logfileStream, "UTF8");
            log.info("Opened Log file " + logFile.getAbsolutePath());
            String formattedDate = dt.format(new Date());
            deploymentLog.write(formattedDate
                    + ResourceFactory.getString(RF_CLASS, "deploymentStarted")
                    + lineEnd);

            // A fresh writer is made when none is given, so a failing exit can still report the
            // collected output.
            if (messages == null) {
                messages = new StringWriter();
            }

            List<String> cmdList = new ArrayList(Arrays.asList(cmd));
            // The command runs directly, without a shell, so shell syntax in it is not
            // interpreted.
            ProcessBuilder pb = new ProcessBuilder(cmdList);
            Process proc = pb.start();
            // Drains one process stream line by line, echoing each line to standard output, the
            // caller's messages and the log with an ERROR> or OUTPUT> prefix; reading both streams
            // keeps the process from blocking on a full pipe.
            class execStreamHandler extends Thread {
                Writer log;
                InputStream is;
                String type;
                Writer messages;

                public execStreamHandler(InputStream is, String type,
                        Writer log, Writer messages) {
                    this.is = is;
                    this.type = type;
                    this.log = log;
                    this.messages = messages;
                }

                @Override
                public void run() {
                    try {
                        InputStreamReader isr = null;
                        BufferedReader br = null;
                        isr = new InputStreamReader(is);
                        br = new BufferedReader(isr);
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            System.out.println(line);
                            if (messages != null) {
                                messages.write(line + lineEnd);
                            }
                            if (log != null) {
                                log.write(type + ">" + line + lineEnd);
                            }
                        }

                    } catch (Throwable e) {
                        System.err
                                .println("DeploymentBuilder: Unexpected exception while running build log accessor thread: "
                                        + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            // we wait until thread dies.
            execStreamHandler errorThread = new execStreamHandler(
                    proc.getErrorStream(), "ERROR", deploymentLog, messages);
            execStreamHandler outputThread = new execStreamHandler(
                    proc.getInputStream(), "OUTPUT", deploymentLog, messages);
            errorThread.start();
            outputThread.start();

            // The exit value is awaited first, and both readers are then joined so that all output
            // is in the log before it is closed.
            int exitVal = proc.waitFor();

            if (log.isDebugEnabled()) {
                log.debug("ExitValue: " + exitVal);
            }

            if (outputThread.isAlive()) {
                outputThread.join();
            }
            if (errorThread.isAlive()) {
                errorThread.join();
            }

            // A non-zero exit writes an error line to the log here, and the messages are thrown
            // once the log is closed.
            if (exitVal != 0) {
                log.error("1 "
                        + ResourceFactory.getFormattedString(RF_CLASS,
                                "deploymentCompletedWithErrors", new Date()));
                deploymentLog.write(dt.format(new Date())
                        + ResourceFactory.getFormattedString(RF_CLASS,
                                "deploymentCompletedWithErrors",
                                new Date().toString()) + lineEnd);
            } else {
                deploymentLog.write(dt.format(new Date())
                        + ResourceFactory.getString(RF_CLASS,
                                "deploymentCompletedSuccessfully") + lineEnd);
            }

            // Closing and nulling the writer tells the finally block that the result line is
            // already written.
            deploymentLog.close();
            deploymentLog = null;
            logfileStream.close();
            logfileStream = null;

            if (exitVal != 0) {
                // This exception is caught by the Throwable handler below, which throws a new
                // ServiceException with the same message.
                throw new ServiceException(messages.getBuffer().toString());
            }
        } catch (Throwable e) {
            log.error("Unexpected exception creating build log file: "
                    + e.getMessage());
            throw new ServiceException(e.getMessage());
        } finally {
            try {
                // A non-null writer means the failure came before the result line, so an error
                // line is written instead.
                if (deploymentLog != null) {
                    log.error("2 "
                            + ResourceFactory.getFormattedString(RF_CLASS,
                                    "deploymentCompletedWithErrors",
                                    new Date()));
                    deploymentLog.write(dt.format(new Date())
                            + ResourceFactory.getFormattedString(RF_CLASS,
                                    "deploymentCompletedWithErrors",
                                    new Date().toString()) + lineEnd);
                    deploymentLog.close();
                    logfileStream.close();
                }
            } catch (Throwable e) {
                log.error("Unexpected exception in finally block from creating build log file: "
                        + e.getMessage());
                throw new ServiceException(e.getMessage());
            }
        }
    }

    public BuildImpl getBuildPackage() {
        return this.buildPackage;
    }

    public void setOutputStream(final OutputStreamWriter out) {
        this.out = out;

    }

    public void setBuildPackage(final BuildImpl buildPackage) {
        this.buildPackage = buildPackage;
    }

    /**
     * Used to set the deployment output directory File object.
     * 
     * @param outDirectoryFile The deployment directory
     */
    public void setOutDirectoryFile(final File outDirectoryFile) {
        this.outDirectoryFile = outDirectoryFile;
    }

    @Override
    public void hasBeenBuilt(final RuleItem rule) {
        // The execution order is the number of items already in the build, so the first rule gets
        // 0 and the next 1.
        List buildContents = getBuildPackage().getBuildContents();
        BuildItem buildItem = new BuildItem();
        buildItem.setRule(rule);
        buildItem.setBuildId(getBuildPackage().getId());
        buildItem.setCreateTimestamp(getBuildPackage().getCreateTimestamp());
        buildItem.setCreateUser(getBuildPackage().getCreateUser());
        buildItem.setRuleState(rule.getWorkflow().getState());
        buildItem.setExecutionOrder(buildContents.size());

        Map<Integer, RuleFiredSlotImpl> slots = rule
                .getRuleFiredSlotsByTenantMultiOrgId();

        Integer tenantMultiOrgId = getBuildPackage().getTenantMultiOrgId();
        // The rule must have a fired slot for the build's tenant multi-org id.
        Integer slot = (slots.get(tenantMultiOrgId).getId());
        buildItem.setRuleSlotId(slot);
        buildItem.setBusinessUnitId(rule.getBusinessUnitId());
        buildContents.add(buildItem);
        // Each rule's build item is written to the database as soon as it is recorded.
        dao.update("createBuildPackage", buildItem);

    }

    /**
     * initDeployableRules populates the <code>deployableRules</code> map with
     * all the rules that are to be deployed so that it does not have to be
     * accessed again during this operation.
     * 
     * @throws ServiceException
     */
    protected void initDeployableRules() throws ServiceException {
        // Runs only once per builder; a stub build keeps an empty rule map and leaves
        // deployableLookupLists unchanged.
        if (deployableRules == null) {
            List<Integer> lookupListIds = new ArrayList<Integer>();
            deployableRules = new HashMap<Integer, List<RuleItem>>();

            if (stubFile) {
                return;
            }
            Collection ruleTypes = getRulesService().getRuleTypes();

            for (Iterator it = ruleTypes.iterator(); it.hasNext();) {
                RuleType ruleType = (RuleType) it.next();
                // When deploy_testing_rules_ind is true, testing rules are fetched as well and
                // placed after the production rules of the same type.
                boolean deployTestingRules = Boolean
                        .valueOf(getRulesService().getProperty(
                                "deploy_testing_rules_ind"));
                List testingRules = deployTestingRules ? new ArrayList()
                        : null;
                List productionRules = new ArrayList();
                getRuleRepositoryService().getRulesInExecutionOrder(ruleType,
                        productionRules, testingRules,
                        getTenantRootMultiOrgNode().getKey());
                if (deployTestingRules) {
                    productionRules.addAll(testingRules);
                }
                deployableRules.put(ruleType.getId(), productionRules);
                for (RuleItem rule : (List<RuleItem>) productionRules) {
                    // Lookup list ids are gathered without duplicates, in the order they are first
                    // met.
                    for (Integer lookupListId : rule.getUsedLookupLists()) {
                        if (!lookupListIds.contains(lookupListId)) {
                            lookupListIds.add(lookupListId);
                        }
                    }
                }
            }
            this.deployableLookupLists = getLookupListService()
                    .getLookupLists(lookupListIds);
        }
    }

    @Override
    public String getCreateUser() {
        // These getters read the current build, so build() must have set it first.
        return getBuildPackage().getCreateUser();
    }

    @Override
    public Integer getID() {
        return getBuildPackage().getId();
    }

    @Override
    public Map<String, List<Map<String, Object>>> getUpdatedClientSegmentAcronyms() {
        return updatedClientSegmentAcronyms;
    }

    @Override
    public Date getCreateTimestamp() {
        return getBuildPackage().getCreateTimestamp();
    }

    /*
     * Deployments always include every variable ever deployed.
     */
    private boolean includeAllVariablesEverDeployed() {
        // Fixed to true, so the variable, segment and mapping calls in this builder always cover
        // every variable ever deployed.
        return true;
    }

    @Override
    public Map<String, Set<String>> getCombinedComponentFieldValues()
            throws ServiceException {
        // Deployments need no combined component values or extra input, pass or archive variables,
        // so a new empty collection is returned.
        return new HashMap();
    }

    @Override
    public List getVarsToReadFromInput() throws ServiceException {
        return new ArrayList();
    }

    @Override
    public List getAdditionalVarsToPass() throws ServiceException {
        return new ArrayList();
    }

    @Override
    public List getAdditionalVarsToArchive() throws ServiceException {
        return new ArrayList();
    }

    /**
     * Collects the field names whose metadata must be defined for a
     * deployment: the used user variables with their headers, the system
     * variables, the vital fields and the user segment keys.
     * 
     * @return the field names, plus the segment id version field of each
     * @throws ServiceException
     */
    public List getVarsToDefineMetadataFor() throws ServiceException {
        // Header fields of the v, i and o segments, combined below with each variable's
        // three-character prefix.
        List<Map<String, Object>> headers = getRulesService().getDefinedFields(
                new String[] { "v##", "i##", "o##" });

        Set names = new HashSet();
        Collection vars = getDeployableUserVariables(
                includeAllVariablesEverDeployed()).values();
        for (Object var : vars) {
            String name = ((SystemVariable) var).getFieldName();
            names.add(name);
            for (Map<String, Object> headerVar : headers) {
                // The first three characters of the variable are joined to the header name after
                // its third character: variable "i05_amt" with header "i##_len" gives "i05_len";
                // names therefore need at least three characters.
                names.add(name.substring(0, 3)
                        + ((String) headerVar.get("fieldName")).substring(3));
            }
        }
        if (log.isDebugEnabled()) {
            log.info("Used user vars+headers: " + names);
        }
        for (Iterator it = getRulesService().getDefinedFields(
                Arrays.asList(TEMPLATE_PREFIXES), false).iterator(); it
                .hasNext();) {
            Map row = (Map) it.next();
            String name = (String) row.get("fieldName");
            // Adds only template fields whose names do not match the user variable pattern.
            if (!RulesConstants.VARIABLE_NAME_PATTERN.matcher(name).matches()) {
                names.add(name);
            }
        }
        if (log.isDebugEnabled()) {
            log.info("System vars: " + names);
        }

        // Vital fields and the key fields of every deployable user segment are added as well.
        names.addAll(Arrays.asList(getVitalFieldsToRead()));
        if (log.isDebugEnabled()) {
            log.info("Vital vars: " + names);
        }

        List segments = getDeployableUserSegments(includeAllVariablesEverDeployed());
        for (Iterator it = segments.iterator(); it.hasNext();) {
            UserSegment seg = (UserSegment) it.next();
            List<String> keyNames = seg.getSegmentKeyFieldNames();
            names.addAll(keyNames);
        }
        if (log.isDebugEnabled()) {
            log.info("Key vars: " + names);
        }
        List survivors = new ArrayList();
        for (Iterator it = names.iterator(); it.hasNext();) {
            String name = (String) it.next();
            // Names with "_model_data" after their first character are left out, yet the prefix's
            // segment id version field is added for every name, so the list can hold repeats.
            if (name.indexOf("_model_data") <= 0) {
                // exclude model data fields
                survivors.add(name);
            }
            survivors.add(name.substring(0, 3) + "_seg_id_version");
        }
        if (log.isDebugEnabled()) {
            log.info("Surviving vars: " + survivors);
        }
        return survivors;
    }

    // Returns the values for a template parameter.
    @Override
    public List getParmValues(String parmType) throws ServiceException {
        List valueList = new ArrayList();
        // Names are trimmed and compared without regard to case; a name that matches nothing and
        // is not ignored throws.
        parmType = parmType.trim();
        if (parmType.equalsIgnoreCase("PERISHABLEVARIABLEARRAYDECLARATIONS")) {
            valueList.add(getRulesService()
                    .getPerishableVariableArrayDeclarations(
                            getDeployableUserVariables(includeAllVariablesEverDeployed()),
                            false, this.getID(),
                            tenantRootMultiOrgNode.getKey().trim()));
        } else if (parmType.equalsIgnoreCase("USERSEGMENTKEYSMAPPING")) {
            valueList = getUserSegmentInfoMapping(SegmentAttribute.KEY_NAME,
                    false, includeAllVariablesEverDeployed());
        } else if (parmType.equalsIgnoreCase("USERSEGMENTKEYFMTSMAPPING")) {
            valueList = getUserSegmentInfoMapping(SegmentAttribute.KEY_FORMAT,
                    false, includeAllVariablesEverDeployed());
        } else if (parmType.equalsIgnoreCase("USERSEGMENTVARSMAPPING")) {
            valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.NAME,
                    false, includeAllVariablesEverDeployed()));
        } else if (parmType.equalsIgnoreCase("USERSEGMENTVARFMTSMAPPING")) {
            valueList.addAll(getUserSegmentVarsMapping(
                    VariableAttribute.FORMAT, false,
                    includeAllVariablesEverDeployed()));
        } else if (parmType.equalsIgnoreCase("USERVARIABLENAMESMAPPING")) {
            valueList.add(getUserVariableNamesMapping(includeAllVariablesEverDeployed()));
        } else if (parmType.equalsIgnoreCase("USEBUSINESSNAMES")) {
            valueList.add("0");
        } else if (parmType.equalsIgnoreCase("OSELOOKUPLISTS")) {
            if (!stubFile) {
                // Stub builds get no lookup list definitions; the first argument is the negation
                // of the deploy_testing_rules_ind property.
                valueList.add(getLookupListService()
                        .getLookupListDefinitionDataLines(
                                !(Boolean.valueOf(getRulesService()
                                        .getProperty("deploy_testing_rules_ind")))
                                        .booleanValue(), false, null,
                                this.deployableRules));
            }
        } else if (parmType.equalsIgnoreCase("FIELDSDICTIONARY")) {
            valueList.addAll(getMessageApiDictionary("field", false));
        } else if (parmType.equalsIgnoreCase("SEGMENTSDICTIONARY")) {
            valueList.addAll(getMessageApiDictionary("segment", false));
        } else if (parmType.equalsIgnoreCase("DISPLAYFORMATS")) {
            valueList.addAll(SystemVariable.getDisplayFormats().values());
        } else if (parmType.equalsIgnoreCase("RRF_Rule_Data_Byte_Count")) {
            // The rule data byte count is always 750.
            final int MAX_RULE_BYTE_COUNT = 750;
            valueList.add(MAX_RULE_BYTE_COUNT);
        } else if (!PARMS_TO_IGNORE.contains(parmType.toLowerCase())) {
            throw new ServiceException(
                    "Unrecognized parmType for DeploymentBuilder: " + parmType);
        }
        return valueList;
    }

    /*
     * Builds the field or segment dictionary lines for the deployable lookup
     * lists that are not stored on the file system.
     */
    protected List<String> getLookupListMessageApiDictionary(
            final String dictionaryType) throws ServiceException {

        // Lists stored on the file system are skipped; each other list gets header field entries
        // and then one entry per column, all in segment L00 under the id "<system of record>_<list
        // id>".
        if (dictionaryType.equalsIgnoreCase("FIELDS")) {
            List<String> fieldsDictionary = new ArrayList<String>();
            String morg = getRulesService().getSystemOfRecordID();

            String[] lsegments = { "l##" };
            List<Map<String, Object>> templateFieldMetadata = getRulesService()
                    .getDefinedFields(lsegments);

            for (LookupList lookupList : deployableLookupLists) {
                if (lookupList.getStorageType() == LookupList.LookupListStorageType.FILESYSTEM) {
                    continue;
                }

                String contentId = morg + "_" + lookupList.getId();
                // Dictionary entries based on standard headers
                int startPos = 0;
                for (Map<String, Object> fieldInfo : templateFieldMetadata) {
                    String fieldname = ((String) fieldInfo.get("fieldName"))
                            .replaceFirst("##", "00");
                    Integer fieldLength = (Integer) fieldInfo
                            .get("fieldLength");
                    String segment_acronym = "L00";
                    String line = getFieldMetadataLine("C", segment_acronym,
                            fieldname, contentId,
                            fieldInfo.get("fieldStartingPos"), fieldLength,
                            fieldInfo.get("variableType"),
                            fieldInfo.get("sasFormat"),
                            fieldInfo.get("sasInformat"),
                            fieldInfo.get("maskingOption"),
                            fieldInfo.get("SAS_AGS_BIN_INFORMAT_IND"));
                    startPos = startPos + fieldLength;
                    fieldsDictionary.add(line);
                }
                // Dictionary entries based on lookup list columns
                int key_index = 1, data_index = 1;

                for (LookupListColumn column : lookupList.getColumns()) {
                    // Keys and data are numbered separately: columns key, data, key with sizes 10,
                    // 5 and 4 after 20 header bytes give lup_x_key_1 at 20, lup_x_dat_1 at 30 and
                    // lup_x_key_2 at 35.
                    String fieldname = "LUP_" + contentId
                            + (column.isKey() ? "_KEY_" : "_DAT_")
                            + (column.isKey() ? key_index : data_index);
                    String segment_acronym = "L00";
                    String informat = column.getSasInformat();
                    // An empty informat becomes "$char" for character columns and nothing
                    // otherwise, and the byte size is always appended, so a 5-byte number gives
                    // "5." and a 10-byte character column "$char10.".
                    if (StringUtils.isEmpty(informat)) {
                        if (column.getDataType() == LookupListColumn.LookupListColumnDataType.CHARACTER) {
                            informat = "$char";
                        } else {
                            informat = "";
                        }
                    }
                    informat = informat + column.getByteSize() + ".";
                    String format = column.getSasFormat();
                    // An empty format becomes "$char" for character columns and "Z" otherwise, so
                    // a 5-byte number gives "Z5.".
                    if (StringUtils.isEmpty(format)) {
                        if (column.getDataType() == LookupListColumn.LookupListColumnDataType.CHARACTER) {
                            format = "$char";
                        } else {
                            format = "Z";
                        }
                    }
                    format = format + column.getByteSize() + ".";
                    String line = getFieldMetadataLine("C", segment_acronym,
                            fieldname.toLowerCase(), contentId, startPos,
                            column.getByteSize(),
                            column.getDataType().toString().toLowerCase()
                                    .trim(), format, informat, null, null);
                    fieldsDictionary.add(line);
                    startPos = startPos + column.getByteSize();
                    if (column.isKey()) {
                        key_index++;
                    } else {
                        data_index++;
                    }
                }
            }

            return fieldsDictionary;

        } else if (dictionaryType.equalsIgnoreCase("SEGMENTS")) {

            List segmentsDictionary = new ArrayList();

            String[] lxxPrefix = { "l##" };
            List<Map<String, Object>> templateSegmentMetadata = getRulesService()
                    .getDefinedSegments(lxxPrefix);
            // Only the first defined l## segment is used as the template, so at least one must
            // exist.
            Map<String, Object> segmentInfo = templateSegmentMetadata.get(0);
            String morg = getRulesService().getSystemOfRecordID();

            for (LookupList lookupList : deployableLookupLists) {
                if (lookupList.getStorageType() == LookupList.LookupListStorageType.FILESYSTEM) {
                    continue;
                }
                String segAcronym = ((String) segmentInfo
                        .get("SEGMENT_ACRONYM")).replace("##", "00");
                String segIdVer = ((String) segmentInfo
                        .get("SEGMENT_ID_VERSION")).replace("##", "00");
                Object sortOrder = segmentInfo.get("SEGMENT_SORT_ORDER");
                String segPrefix = ".";
                String segmentKeyFieldNames = null;
                Integer variableDataLength = 0;
                for (LookupListColumn column : lookupList.getColumns()) {
                    variableDataLength = variableDataLength
                            + column.getByteSize();
                }
                // The segment length is the template length plus the column bytes, so a template
                // of 40 and columns of 10, 5 and 4 give 59.
                Integer segLen = Integer.valueOf(
                        ("" + segmentInfo.get("SEGMENT_LENGTH")).trim())
                        .intValue() + variableDataLength;

                Map<String, Integer> segmentHeaderSizes = getRulesService()
                        .getSegmentHeaderSizes();
                // The static header length comes from the header size entry keyed "L##".
                Integer staticLength = segmentHeaderSizes.get("L##");

                Object uscIoType = segmentInfo.get("SEGMENT_USC_IO_TYPE");
                Object oseIoType = segmentInfo.get("SEGMENT_OSE_IO_TYPE");

                String contentId = morg + "_" + lookupList.getId();
                String line = getSegmentMetadataLine("C", contentId,
                        segAcronym, segPrefix, segIdVer, segLen, uscIoType,
                        oseIoType, sortOrder, staticLength,
                        segmentKeyFieldNames);
                segmentsDictionary.add(line);
            }
            return segmentsDictionary;
        } else {
            // Any other dictionary type gets an empty list.
            return new ArrayList();
        }
    }

    /*
     * Add lookup list columns to the standard segment and field dictionaries
     */
    @Override
    public List getMessageApiDictionary(final String dictionaryType)
            throws ServiceException {
        // Appends the lookup list entries to the standard dictionary of the same type.
        List m = getMessageApiDictionary(dictionaryType, false);
        m.addAll(getLookupListMessageApiDictionary(dictionaryType));
        return m;
    }

    /*
     * multi-org nodes are always deployed
     */
    @Override
    public List getMultiOrgDictionary() throws ServiceException {
        try {
            MultiOrgNode root;
            // A stub build uses a fixed global root instead of reading the hierarchy.
            if (isStubFile()) {
                root = new MultiOrgNode();
                root.setId(1);
                root.setName("GLOBAL");
                root.setLabel("Global");
                root.setVersion(3);
            } else {
                root = this.getMultiOrgService().getMultiOrgHierarchyRoot();
            }
            return getMultiOrgDictionary(root);
        } catch (OptimisticLockException e) {
            // An optimistic lock failure is printed and gives a null dictionary.
            e.printStackTrace();
            return null;
        }
    }

} // end DeploymentBuilder class
