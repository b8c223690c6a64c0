package com.ralnoro.finserv.creditfraud.rules.service;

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
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.io.BufferedReader;
import java.io.File;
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
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * A DeploymentBuilder is responsibile for taking a collection of rules and all
 * their interrelated information and transation into a 'code package' that
 * contains the code, localized build scripts and other information required to
 * write out the file for deployment. A collection of the build process- what
 * rules were in the collection and state at that time, identification
 * information, etc, are maintained in the DB for priviledged viewing later.
 */
public class DeploymentBuilder extends BuilderImpl
{

    /**
     * ResourceFactory class.
     */
    private static final Class RF_CLASS = DeploymentBuilder.class;

    /**
     * this build package this deployment builder is responsible for handling.
     */
    private BuildImpl _buildPackage;

    /**
     * Specifies where any created files should be written to.
     */
    File outDirectoryFile = null;

    /**
     * The codegenerator's output stream.
     */
    OutputStreamWriter out = null;

    /** the parser this deployment builder is using. */
    TemplateHandler parser;

    /** the lookup lists deployed with this package. */
    List<LookupList> deployableLookupLists = Collections.EMPTY_LIST;

    /**
     * Parameter types, all in lower case, that getParmValues accepts without producing a value.
     * getParmValues lowercases the requested name before this lookup, so a template may spell
     * these in any case and gets an empty list back instead of an exception.
     */
    private static final Set PARMS_TO_IGNORE = new HashSet(Arrays.asList(new String[]
    { "estimateid", "estimatetable", "interestingruleids", "interestingversions",
        "userversions", "authversions", "queueversions", "transactiontablenames",
        "msgtransactionids", "transactionacronyms", "obscount", "startdate", "enddate",
        "accountprefix", "whereclause", "multiorgnodekeys", "robs", 
        "estimation_no_recontact_days", "estimation_dampen_firings", "estimation_report_per_rule",
        "estimation_report_per_fraud_type", "estimation_report_redistributable_alerts",
        "estimation_report_total_counts", "debugflag", "estimation_requested_per_key_types",
        "estimation_pipe_results_to_summary", "estimation_meh_in_memory",
        "estimation_sort_in_sas", "estimation_sample","usesimulatedmehind", "uvvariablesofinterest","usetransactionfiredbits","buildnumsofinterest", "daterangetable","clientinputvariablesofinterest" }));

    /**
     * Timestamp format for the deployment log lines written by deploy; build uses its own local
     * formatter built from the same logDatePattern resource.
     */
    private final SimpleDateFormat dt = new SimpleDateFormat(ResourceFactory.getString(RF_CLASS,
            "logDatePattern"));

    /**
     * rules archive directory name.
     */
    final static String ARCHIVE_DIR = "Archive";

    /** where to store the messageapi. */
    private static final String MESSAGE_API_DIR = "MessageAPI";

    /** the last build owning a client segment. */
    public int lastClientSegBuildNum;

    /** the client segments outdated in the new build. */
    public Map<String, List<Map<String, Object>>> updatedClientSegmentAcronyms;

    /**
     * ctor.
     *
     * @throws ServiceException upon error
     */
    public DeploymentBuilder() throws ServiceException
    {
        super();
    }

    /**
     * Checks whether the 'no rules' stub file is already in targetDir.
     * @param systemOfRecordID the sor id of the deployment.
     * @param targetDirectory the target directory to look for the stub file in.
     * @return <code>true</code> if the stub file exists, <code>false</code> otherwise.
     */
    public static boolean stubFileExists(String targetDirectory, String systemOfRecordID)
    {
        // The name checked is the stub name built from the fixed id "A", that is "A_no_rules.sas",
        // looked up directly inside targetDirectory rather than in its Archive subdirectory.
        String stubRulesFilename = getStubFilename("A");
        boolean stubExists = (new File(new File(targetDirectory), stubRulesFilename)).exists();
        return stubExists;
    }

    private static String getStubFilename(String systemOfRecordID)
    {
        // Stub name example: id "ABC" gives "ABC_no_rules.sas". The name has no build number
        // because a stub build never gets a database row.
        String deploymentFilename = systemOfRecordID + "_no_rules.sas";
        return deploymentFilename;
    }

    /**
     * For running a complete build of everything known.
     *
     * @param sourceTemplate the template file to build from
     * @param targetDirectory where to place the built file
     * @return BuildImpl a new build
     * @throws ServiceException if any business rule is violated.
     */
    public BuildImpl build(String sourceTemplate, String targetDirectory) throws ServiceException
    {
        // These locals are declared before the try so the finally block can tell how far the build
        // got. A non-null buildPackage means there is a status to record, and a non-null buildLog
        // means the log is still open and the run did not reach its end.
        BuildImpl buildPackage = null;
        InputStream in = null;
        File outDirectoryFile = null;
        File outArchiveDirFile = null;
        OutputStreamWriter buildLog = null;
        String formattedDate;
        SimpleDateFormat dateFormatter = new SimpleDateFormat(ResourceFactory.getString(RF_CLASS,
                "logDatePattern"));
        FileOutputStream outfileStream = null;
        File outFile = null;
        FileOutputStream logfileStream = null;
        File logFile = null;
        // This flag stays false on every path except the one that reaches the end of the try
        // block, so the finally block marks the build failed whenever an exception escapes.
        boolean buildSucceeded = false;

        // Rules must be loaded first, because initDeployableRules also fills
        // deployableLookupLists, which the z/OS branch and the lookup list dictionaries read later
        // in this build.
        initDeployableRules();
        // our 'user' variables.
        initDeployableVariableMaps(this.includeAllVariablesEverDeployed(), stubFile,
            getTenantRootMultiOrgNode().getId());
        // Message metadata is initialised from getVarsToDefineMetadataFor, which reads the
        // deployable user variables and segments, so this call has to follow the variable map
        // initialisation just above.
        initMessageMetadata(getVarsToDefineMetadataFor());
        // Retrieve values necessary for doing the build.
        RuleTypeImpl[] ruleTypes = (RuleTypeImpl[]) rulesService.getRuleTypes().toArray(
            new RuleTypeImpl[0]);
        // The tenant root key names the output files. With key "ABC" and build id 42, the file is
        // written as "ABC_42.sas", archived under that name and then renamed to "ABC.sas".
        String deploymentPackageName = tenantRootMultiOrgNode.getKey().trim();
        // An empty key stops the build here, before any directory, file or database row is
        // created, so the finally block has nothing to mark.
        if (deploymentPackageName == null || deploymentPackageName.length() == 0)
        {
            log.error(ResourceFactory.getFormattedString(RF_CLASS, "noSystemOfRecordID", null));
            throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS,
                    "noSystemOfRecordID", null));
        }
        try
        {
            // Figure out where to put the new file
            in = getClass()
                    .getClassLoader()
                    .getResourceAsStream(
                        "com/ralnoro/finserv/creditfraud/rules/service/templates/" + sourceTemplate);
            // The template is read from the application's classpath under the templates package; a
            // missing resource fails the build before any directory or database work.
            if (in == null)
            {
                throw new ServiceException("Unable to find "
                        + "com/ralnoro/finserv/creditfraud/rules/service/templates/" + sourceTemplate
                        + " in WAR");
            }
            // The target directory and its Archive subdirectory are created on demand. Failing to
            // create either stops the build while buildPackage is still null, so no build row is
            // touched.
            outDirectoryFile = new File(targetDirectory);
            if (!outDirectoryFile.isDirectory() && !outDirectoryFile.mkdirs())
            {
                String msg = ResourceFactory.getFormattedString(RF_CLASS,
                        "badDeploymentTargetDir", targetDirectory);
                log.error(msg);
                throw new ServiceException(msg);
            }
            String archiveDirName = targetDirectory + File.separator + ARCHIVE_DIR;
            outArchiveDirFile = new File(archiveDirName);
            if (!outArchiveDirFile.isDirectory() && !outArchiveDirFile.mkdirs())
            {
                String msg = ResourceFactory.getFormattedString(RF_CLASS,
                        "badDeploymentTargetDir", archiveDirName);
                log.error(msg);
                throw new ServiceException(msg);
            }
            // The build starts in the in-progress status with lock version 0 and not deleted; the
            // finally block later moves it to completed or failed.
            buildPackage = new BuildImpl();
            buildPackage.setCreateTimestamp(new Date());
            // Stub builds record a fixed creator name instead of the requesting createUser.
            if (isStubFile())
            {
                buildPackage.setCreateUser("Example Vendor Ltd.");
            }
            else
            {
                buildPackage.setCreateUser(createUser);
            }
            buildPackage.setStatus(ResourceFactory.getString(RF_CLASS, "statusInProgress"));
            buildPackage.setDeleted(false);
            buildPackage.setLockVersion(new Short((short) 0));
            buildPackage.setTenantMultiOrgId(tenantRootMultiOrgNode.getId());
            // Only non-stub builds are inserted through createBuild. A stub build instead gets id
            // 0 here and never has a row, which is also why the finally block skips updateBuild
            // for stubs.
            if (!stubFile)
            {
                dao.create("createBuild", buildPackage);
            }
            else
            {
                buildPackage.setId(new Integer(0));
            }
            // The same three parameters (build number, user, tenant multi-org id) drive every
            // client-variable statement below. They are rebuilt with identical values in the
            // finally block for the back-out update.
            Map perishableVariableParms = new HashMap();
            perishableVariableParms.put("build_number", buildPackage.getId());
            perishableVariableParms.put("user", createUser);
            perishableVariableParms.put("segmentMultiOrgId", buildPackage.getTenantMultiOrgId());
            // Non-stub only: stamp the perishable and client variables with this build's number,
            // then read back the deployed client variables so that the segments they belong to can
            // be grouped.
            if (!stubFile)
            {
                // build number, etc updated.
                dao.updateMultiple("updatePerishableVariableBuildNumbers",
                    perishableVariableParms);

                rulesService.updateClientVarBuildNumbers(perishableVariableParms);

                // retrieve the client variables with updated deployed build numbers.
                List<Map<String, Object>> updatedClientVars = dao.getAll(
                    "queryDeployedClientVariables", perishableVariableParms,
                    ITypeLiteral.MAP_SO.refClass());
                Map<Integer, List<Map<String, Object>>> updatedClientSegmentIds = new HashMap();
                if (updatedClientVars != null && !updatedClientVars.isEmpty())
                {
                    // group the updated client vars by segment acronym and by segment id.
                    updatedClientSegmentAcronyms = new HashMap();
                    // Each returned row is added to two groups at once: one keyed by
                    // SEGMENT_ACRONYM, kept in the field for the build log and the message API,
                    // and one keyed by the numeric SEGMENT_ID, handed to the build package. For
                    // example, rows (X, 5), (X, 5) and (Y, 9) give {X: 2 rows, Y: 1 row} and {5: 2
                    // rows, 9: 1 row}.
                    for (Map<String, Object> updatedVar : updatedClientVars)
                    {
                        String segAcronym = (String) updatedVar.get("SEGMENT_ACRONYM");
                        // Reading SEGMENT_ID through Number and intValue accepts whatever numeric
                        // type the query returns for that column.
                        Integer segId = ((Number) updatedVar.get("SEGMENT_ID")).intValue();
                        List<Map<String, Object>> segAcrVars = null;
                        List<Map<String, Object>> segIdVars = null;
                        if (!updatedClientSegmentAcronyms.containsKey(segAcronym))
                        {
                            segAcrVars = new ArrayList();
                            updatedClientSegmentAcronyms.put(segAcronym, segAcrVars);
                        }
                        else
                        {
                            segAcrVars = updatedClientSegmentAcronyms.get(segAcronym);
                        }
                        if (!updatedClientSegmentIds.containsKey(segId))
                        {
                            segIdVars = new ArrayList();
                            updatedClientSegmentIds.put(segId, segIdVars);
                        }
                        else
                        {
                            segIdVars = updatedClientSegmentIds.get(segId);
                        }
                        segAcrVars.add(updatedVar);
                        segIdVars.add(updatedVar);
                    }
                }
                else
                {
                    // With no updated client variables, both maps are null. Every later check of
                    // updatedClientSegmentAcronyms treats null as nothing to do: no segment
                    // update, no message API generation, no back-out and no extra build log lines.
                    updatedClientSegmentAcronyms = null;
                    updatedClientSegmentIds = null;
                }
                buildPackage.setUpdatedClientSegmentMap(updatedClientSegmentIds);
                // lastClientSegBuildNum becomes the largest build id the query returns, so [12,
                // 40, 31] gives 40. A null or empty result leaves the earlier value in place.
                List<Integer> builds = dao.getAll("getLatestBuildIdForClientSegments",
                    perishableVariableParms, Integer.class);
                if (builds != null && !builds.isEmpty())
                {
                    lastClientSegBuildNum = Collections.max(builds);
                }
            }
            // On z/OS, deploy the lookup list content ahead of time.
            if (rulesService.getProperty("ose_os_type", "unix").equals("zos"))
            {
                rulesService.deployLookupListContent(deployableLookupLists);
            }
            // Open a build log for use in debugging errors.
            logFile = new File(outDirectoryFile, "build.log");
            logfileStream = new FileOutputStream(logFile, true);
            buildLog = new OutputStreamWriter(logfileStream, "UTF8");
            // Set up the CodeGenerator and start parsing the template's build plan
            setBuildPackage(buildPackage);
            setOutDirectoryFile(outDirectoryFile);
            setRuleRepositorySevice(ruleRepositoryService);
            // The CodeGenerator receives the services it needs plus this builder. The
            // TemplateHandler then drives it from the template and takes its rule types and
            // parameter values from this builder.
            CodeGenerator codeGenerator = new CodeGenerator();
            codeGenerator.setQueueService(queueService);
            codeGenerator.setMultiOrgService(_multiOrgService);
            codeGenerator.setRulesService(rulesService);
            codeGenerator.setDataMaskingService(dataMaskingService);
            codeGenerator.setTenantMultiOrgNodeKey(tenantRootMultiOrgNode.getKey());
            codeGenerator.setDAO(getDAO());
            codeGenerator.setBuilder(this);
            parser = new TemplateHandler();
            parser.setCodeGenerator(codeGenerator);
            parser.setBuilder(this);
            parser.setRuleTypes(ruleTypes);
            // The all-optional digit pattern prints the build id without grouping separators or
            // padding, so id 1234 becomes "1234" in the file name.
            String pattern = "########";
            DecimalFormat myFormatter = new java.text.DecimalFormat(pattern);
            String deploymentFilename;
            if (stubFile)
            {
                deploymentFilename = getStubFilename(deploymentPackageName);
            }
            else
            {
                deploymentFilename = deploymentPackageName + "_"
                        + myFormatter.format(buildPackage.getId()) + ".sas";
            }
            outFile = new File(outDirectoryFile, deploymentFilename);
            outfileStream = new FileOutputStream(outFile);
            // The output charset comes from a property. An unknown charset name makes the writer
            // constructor throw UnsupportedEncodingException, which the catch below turns into a
            // ServiceException. This writer is a local and is separate from the out field.
            String javaEncoding = rulesService.getProperty("midtier_encoding_charset_name_for_java");
            OutputStreamWriter out = new OutputStreamWriter(outfileStream, javaEncoding);
            // Parsing writes the whole generated program. The trailing comment records the Java
            // charset used, and closing the writer flushes the file before it is copied.
            parser.parse(in, out);
            out.write("/* Ended encoding " + javaEncoding + " */\n\n");
            out.close();
            // Copy the new file to an archive
            File outArchiveFile = new File(outArchiveDirFile, deploymentFilename);
            FileUtils.copyFile(outFile, outArchiveFile);
            if (!stubFile)
            {
                // Only when client segments changed does a non-stub build run
                // updateClientVariableSegments. The failure path in finally undoes the begin build
                // ids under that same condition.
                if (updatedClientSegmentAcronyms != null && !updatedClientSegmentAcronyms.isEmpty())
                {
                    dao.update("updateClientVariableSegments", perishableVariableParms);
                }
            }
            // Message API files are regenerated only when some client segment changed. They go
            // into a MessageAPI directory beside the target directory rather than inside it, with
            // its own Archive subdirectory. The SAS API, the COBOL copybook and the Java client
            // XML addendum are produced in that order.
            if (updatedClientSegmentAcronyms != null && !updatedClientSegmentAcronyms.isEmpty())
            {
                File deployParent = outDirectoryFile.getParentFile();
                File dir = new File(deployParent, MESSAGE_API_DIR);
                ensureDirectoryExists(dir);
                // and one for the archive.
                ensureDirectoryExists(new File(dir, ARCHIVE_DIR));
                ClientAPIBuilder clientAPIBuilder = new ClientAPIBuilder(dir);
                clientAPIBuilder.init(this);
                clientAPIBuilder.buildSASAPI();
                clientAPIBuilder.buildCobolCopybook();
                generateJavaClientLibraryMessageApiAddendumXML(dir);
            }
            // Promote the built file to the upload file name.
            if (!stubFile)
            {
                File uploadFile = new File(outDirectoryFile, deploymentPackageName + ".sas");
                if (uploadFile.exists())
                {
                    uploadFile.delete();
                }
                outFile.renameTo(uploadFile);
            }
            // The success line carries the build id and is followed by one line for each added or
            // removed client segment field.
            formattedDate = dateFormatter.format(new Date());
            buildLog.write(formattedDate
                    + ResourceFactory.getFormattedString(RF_CLASS, "buildCompletedSuccessfully",
                        buildPackage.getId().toString()) + lineEnd);
            addUpdateClientSegmentsToBuildLog(buildLog, buildPackage, formattedDate);
            // Closing the log and setting buildLog to null tells the finally block not to append a
            // failure line. If anything above throws, buildLog is still non-null and the failure
            // is written there.
            buildLog.close();
            // Setting buildSucceeded here is the only success signal the finally block reads:
            // the status becomes completed only when it is true. Keep this after the last log
            // write and before the return.
            buildLog = null;
            buildSucceeded = true;
            logfileStream.close();
            logfileStream = null;
            return buildPackage;
        }
        catch (ParserConfigurationException parserconfigexception)
        {
            // Each checked failure is logged with its stack trace and rethrown as a
            // ServiceException that carries the original as its cause. The finally block still
            // runs and marks the build failed.
            log
                    .error("Exception while attempting to build new deployment file: ",
                        parserconfigexception);
            throw new ServiceException(parserconfigexception.getMessage(), parserconfigexception);
        }
        catch (SAXException saxexception)
        {
            log
                    .error("Exception while attempting to build new deployment file: ",
                        saxexception);
            throw new ServiceException(saxexception.getMessage(), saxexception);
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            log
                    .error("Exception while attempting to build new deployment file: ",
                        filenotfoundexception);
            throw new ServiceException(filenotfoundexception.getMessage(), filenotfoundexception);
        }
        catch (UnsupportedEncodingException ee)
        {
            log.error("Exception while attempting to build new deployment file: ", ee);
            throw new ServiceException(ee.getMessage(), ee);
        }
        catch (IOException ioexception)
        {
            log.error("Exception while attempting to build new deployment file: ", ioexception);
            throw new ServiceException(ioexception.getMessage(), ioexception);
        }
        catch (Throwable e)
        {
            // The catch-all also wraps runtime exceptions and errors. A ServiceException raised
            // inside the try therefore reaches the caller wrapped in another ServiceException.
            log.error("Unexpected exception while attempting to build new deployment file: ", e);
            throw new ServiceException(e.getMessage(), e);
        }
        finally
        {
            // All finalisation sits inside its own try. A failure while updating the build row or
            // writing the log is rethrown as a ServiceException, and by Java's rules that
            // exception replaces any exception already propagating from the main body.
            try
            {
                if (buildPackage != null)
                {
                    // The map is rebuilt because the one in the try block is out of scope here.
                    // Its values match the earlier map, since they come from the same buildPackage
                    // and createUser.
                    Map perishableVariableParms = new HashMap();
                    perishableVariableParms.put("build_number", buildPackage.getId());
                    perishableVariableParms.put("user", this.createUser);
                    perishableVariableParms.put("segmentMultiOrgId",
                        buildPackage.getTenantMultiOrgId());
                    // The build can either be successfully completed or did not complete upon
                    // exiting this method.
                    if (buildSucceeded)
                    {
                        // Reached only when buildSucceeded was set above; any exception before
                        // that leaves it false and marks the build failed.
                        buildPackage.setStatus(ResourceFactory.getString(RF_CLASS,
                                "statusCompleted"));
                    }
                    else
                    {
                        // On failure, the begin build ids stamped on client variables are removed,
                        // but only if segments were found to have changed. A
                        // NoRecordsUpdatedException means there was nothing to undo, and any other
                        // error is only logged so the build row below is still updated.
                        buildPackage.setStatus(ResourceFactory.getString(RF_CLASS, "statusFailed"));
                        // Back out the begin build ids of the associated client variables.
                        if (updatedClientSegmentAcronyms != null
                                && !updatedClientSegmentAcronyms.isEmpty())
                        {
                            try
                            {
                                dao.update("removeBeginBuildIdFromVariables",
                                    perishableVariableParms);
                            }
                            catch (NoRecordsUpdatedException nrue)
                            {
                                // no-op
                            }
                            catch (Exception e1)
                            {
                                log
                                        .error(
                                            "Exception backing out Client Variable begin build ids after build failure",
                                            e1);
                            }
                            // Clearing the field stops later callers of
                            // getUpdatedClientSegmentAcronyms from seeing segments that belong to
                            // a failed build.
                            this.updatedClientSegmentAcronyms = null;
                        }
                    }
                    // The build only needs to be updated if there is a build package
                    // in existence and its id is not null.
                    if (buildPackage.getId() != null)
                    {
                        // A stub build, with id 0, gets its last-update fields set in memory but
                        // is not written, since it never had a row.
                        Date date = new Date();
                        buildPackage.setLastUpdateTimestamp(date);
                        buildPackage.setLastUpdateUser(createUser);
                        if (!stubFile)
                        {
                            // Update the build status and bump the lock version number
                            if (log.isDebugEnabled())
                            {
                                log.info("buildPackage=" + buildPackage);
                            }
                            // updateBuild writes the final status and the last-update fields. The
                            // in-memory lock version is then incremented by one, so 0 becomes 1,
                            // for any later update made through this object.
                            dao.update("updateBuild", buildPackage);
                            short lockVersion = (short) (buildPackage.getLockVersion().shortValue() + 1);
                            buildPackage.setLockVersion(new Short(lockVersion));
                        }
                    }
                }
                // A build log still open means the build did not complete: record the failure.
                if (buildLog != null)
                {
                    // The failure line goes to both the application log and build.log, tagged with
                    // the build id. buildPackage is never null here when buildLog is non-null,
                    // because the log is opened only after the package is created.
                    log.error("0 "
                            + ResourceFactory.getFormattedString(RF_CLASS,
                                "buildCompletedWithErrors", buildPackage.getId()));
                    buildLog.write(dateFormatter.format(new Date())
                            + ResourceFactory.getFormattedString(RF_CLASS,
                                "buildCompletedWithErrors", buildPackage.getId().toString())
                            + lineEnd);
                    buildLog.close();
                    logfileStream.close();
                }
            }
            catch (Throwable exinfinal)
            {
                log.error("Exception in finally block while attempting to build new deployment "
                        + "file: " + exinfinal.getMessage());
                exinfinal.printStackTrace();
                throw new ServiceException(exinfinal.getMessage());
            }
        }
    }

    /**
     * Succeeds when the directory already exists or can be created along with its parents.
     * Otherwise it logs and throws, so callers never continue with a missing directory.
     */
    private void ensureDirectoryExists(File dir) throws ServiceException
    {
        if (!dir.exists() && !dir.mkdirs())
        {
            String msg = "Can't create directory " + dir.getAbsolutePath();
            log.error(msg);
            throw new ServiceException(msg);
        }
    }

    /**
     * Writes the Java client library message API XML into dir as an addendum, in lite and fixup
     * mode. The reader borrows the dao's current SQL session connection, and its close does
     * nothing, so the connection stays under the session's control. Any failure, including the
     * RuntimeException raised by the generator's run, becomes a ServiceException with a fixed
     * message, which then fails the build.
     */
    private void generateJavaClientLibraryMessageApiAddendumXML(File dir) throws ServiceException
    {
        // We need access to dao from within the connect method.
        SorMessageApiReader reader = new SorMessageApiReader()
        {
            protected Connection connect()
            {
                // The cast requires the dao to be an IbatisBaseDAO; the connection is taken from
                // its current SQL session.
                return ((IbatisBaseDAO) dao).getSqlSession().getConnection();
            }

            protected void close(Connection con)
            {
                // The connection belongs to the dao's session; nothing to close here.
            }

        };

        try
        {
            MessageApiXmlGenerator generator = new MessageApiXmlGenerator(reader)
            {
                protected Logger constructLogger()
                {
                    return Logger.getLogger(this.getClass());
                }

                // Runs parseArguments and then run0. Runtime exceptions pass through unchanged,
                // while checked ones are wrapped in RuntimeException because run cannot declare
                // them.
                @Override
                public void run()
                {
                    try
                    {
                        this.parseArguments();
                        run0();
                    }
                    // rethrow runtime exceptions as is, wrap checked ones.
                    catch (RuntimeException re)
                    {
                        throw re;
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            };
            generator.setOutputDirectory(dir);
            generator.setAddendum(true);
            generator.setLite(true);
            generator.setFixup(true);
            generator.run();
        }
        catch (Exception e)
        {
            String msg = "An error occurred generating the Java client library message API addendum.";
            log.error(msg, e);
            throw new ServiceException(msg, e);
        }
    }

    /**
     * Appends one tab-indented line for each client variable in each updated segment. The line is
     * worded as removed when DELETED_IND is "1" and as added otherwise; a row with SEGMENT_DESC
     * "Card", acronym X and FIELD_BUSINESSNAME "limit" yields the removed or added message for
     * that triple. It does nothing when no segment changed, and an IOException silently skips the
     * remaining lines so that a log write problem cannot by itself fail the build.
     */
    private void addUpdateClientSegmentsToBuildLog(OutputStreamWriter buildLog,
            BuildImpl buildPackage, String formattedDate)
    {
        Map<String, List<Map<String, Object>>> updatedSegs = this.updatedClientSegmentAcronyms;
        if (updatedSegs == null)
        {
            return;
        }
        try
        {
            for (String segmentAcronym : updatedSegs.keySet())
            {
                for (Map<String, Object> updatedField : updatedSegs.get(segmentAcronym))
                {
                    String fieldName = (String) updatedField.get("FIELD_BUSINESSNAME");
                    String segName = (String) updatedField.get("SEGMENT_DESC");
                    // DELETED_IND is cast to String; any other value, including null, counts as an
                    // added field.
                    if ("1".equals((String) updatedField.get("DELETED_IND")))
                    {
                        buildLog.write(formattedDate
                                + "\t\t"
                                + ResourceFactory.getFormattedString(RF_CLASS,
                                    "buildCompletedFieldRemoved", new String[]
                                    { segName, segmentAcronym, fieldName }) + lineEnd);
                    }
                    else
                    {
                        buildLog.write(formattedDate
                                + "\t\t"
                                + ResourceFactory.getFormattedString(RF_CLASS,
                                    "buildCompletedFieldAdded", new String[]
                                    { segName, segmentAcronym, fieldName }) + lineEnd);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // ignored: the build's own error handling covers log write failures.
        }
    }

    /**
     * Remove the archived files and build records of the given expired builds.
     *
     * @param targetDirectory the location to store the build artifacts
     * @param expiredBuildIds a list of build ids that are older than the
     *        provided old date.
     * @throws ServiceException upon error.
     */
    public void removeBuildsOlderThan(String targetDirectory,
            List<Map<String, Object>> expiredBuildIds) throws ServiceException
    {
        // Only the Archive subdirectory is searched. Unlike build, this method does not create it:
        // a missing archive directory is an error.
        String archiveTargetDir = targetDirectory + File.separator + ARCHIVE_DIR;
        File targetDirectoryFile = new File(archiveTargetDir);
        if (!targetDirectoryFile.isDirectory())
        {
            String msg = ResourceFactory.getFormattedString(RF_CLASS,
                    "missingDeploymentTargetDir", archiveTargetDir);
            log.error(msg);
            throw new ServiceException(msg);
        }
        // A missing system of record id stops the cleanup before any file or record is touched.
        String systemOfRecordID = rulesService.getSystemOfRecordID();
        if (systemOfRecordID == null || systemOfRecordID.length() == 0)
        {
            log.error(ResourceFactory.getFormattedString(RF_CLASS, "noSystemOfRecordID", null));
            throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS,
                    "noSystemOfRecordID", null));
        }
        Set successfullyDeletedBuildFile = new HashSet();
        // Each entry needs an Integer "id" and a String "tenantId". Tenant " ABC " with id 42 is
        // trimmed and formatted to "ABC_42.sas". Every id is collected before the file check, so
        // its records are marked deleted whether the file was removed, missing or could not be
        // deleted; the last two cases are only logged as warnings.
        Iterator it = expiredBuildIds.iterator();
        while (it.hasNext())
        {
            Map<String, Object> buildInfo = (Map<String, Object>) it.next();
            Integer buildId = (Integer) buildInfo.get("id");
            String tenant = (String) buildInfo.get("tenantId");
            successfullyDeletedBuildFile.add(buildId);
            String pattern = "########";
            DecimalFormat myFormatter = new DecimalFormat(pattern);
            String deploymentFilename = tenant.trim() + "_" + myFormatter.format(buildId.intValue())
                    + ".sas";
            File expiredFile = new File(targetDirectoryFile, deploymentFilename);
            if (expiredFile.exists())
            {
                boolean feedback = expiredFile.delete();
                if (!feedback)
                {
                    log.warn("Unable to delete build: " + deploymentFilename);
                }
            }
            else
            {
                log.warn("Unable to find build: " + deploymentFilename);
            }
        }
        // An empty input list skips the database. Build items are marked deleted first and may
        // match no rows. The builds themselves are marked deleted next, and there a
        // NoRecordsUpdatedException propagates to the caller.
        if (!successfullyDeletedBuildFile.isEmpty())
        {
            // remove the associated build items for the deleted builds
            HashMap<String, Object> logicallyDeleteParams = new HashMap<String, Object>();
            logicallyDeleteParams.put("buildIds", successfullyDeletedBuildFile);
            try
            {
                dao.update("logicallyDeleteBuildItems", logicallyDeleteParams);
            }
            catch (NoRecordsUpdatedException ex)
            {
                // no-op
            }
            // now remove the build details
            dao.update("logicallyDeleteBuilds", logicallyDeleteParams);
        }
    }

    /**
     * Take the provided build to a deployment by executing a script against it.
     *
     * @param targetDirectory the location to store the deploymentLog
     * @param postBuildCmd comnmand to run after the build completes to deploy
     *        the files.
     * @param messages the stream to write messages to when running the post
     *        build command
     * @throws ServiceException when the post build command encounters an error
     *         or the targetdir is messed up.
     */
    public void deploy(String targetDirectory, String postBuildCmd, StringWriter messages)
            throws ServiceException
    {
        // Retrieve values necessary for running the post-build deployment command
        OutputStreamWriter deploymentLog = null;
        FileOutputStream logfileStream = null;
        File logFile = null;
        File outDirectoryFile = null;
        File outArchiveDirFile = null;
        // Retrieve the post build command
        String[] cmd = StringUtil.splitAndTrim(postBuildCmd, ' ');
        if (cmd.length == 0)
        {
            return;
        }
        if (log.isDebugEnabled())
        {
            log.debug("Executing: ");
            for (int ii = 0; ii < cmd.length; ii++)
            {
                log.debug(cmd[ii]);
            }
        }
        // The directories are created on demand just as in build, so deploy can run against a
        // fresh target directory.
        outDirectoryFile = new File(targetDirectory);
        String outArchiveDirFileName = targetDirectory + File.separator + ARCHIVE_DIR;
        outArchiveDirFile = new File(outArchiveDirFileName);
        if (!outDirectoryFile.isDirectory() && !outDirectoryFile.mkdirs())
        {
            String msg = ResourceFactory.getFormattedString(RF_CLASS, "badDeploymentTargetDir",
                    targetDirectory);
            log.error(msg);
            throw new ServiceException(msg);
        }
        if (!outArchiveDirFile.isDirectory() && !outArchiveDirFile.mkdirs())
        {
            String msg = ResourceFactory.getFormattedString(RF_CLASS, "badDeploymentTargetDir",
                    outArchiveDirFileName);
            log.error(msg);
            throw new ServiceException(msg);
        }
        try
        {
            // Open a build log for use in logging errors.
            logFile = new File(outDirectoryFile, "build.log");
            // Appends to the same build.log that build writes, bracketing the run between a
            // started line and a completed line.
            logfileStream = new FileOutputStream(logFile, true);
            deploymentLog = new OutputStreamWriter(logfileStream, "UTF8");
            log.info("Opened Log file " + logFile.getAbsolutePath());
            deploymentLog.write(dt.format(new Date())
                    + ResourceFactory.getString(RF_CLASS, "deploymentStarted") + lineEnd);
            // Execute the post build command
            if (messages == null)
            {
                messages = new StringWriter();
            }
            List<String> cmdList = new ArrayList<String>(Arrays.asList(cmd));
            // The tokens are passed straight to ProcessBuilder, so no shell interprets them.
            ProcessBuilder pb = new ProcessBuilder(cmdList);
            Process proc = pb.start();
            // Copies one process stream line by line to standard output, to the messages buffer
            // and to the deployment log, with each log line prefixed by its type, such as
            // "ERROR>text". Each stream gets its own thread, so the child is not stalled on a full
            // pipe while the other stream is being read.
            class execStreamHandler extends Thread
            {
                Writer log;

                InputStream is;

                String type;

                Writer messages;

                public execStreamHandler(InputStream is, String type, Writer log,
                        Writer messages)
                {
                    this.is = is;
                    this.type = type;
                    this.log = log;
                    this.messages = messages;
                }

                @Override
                public void run()
                {
                    try
                    {
                        InputStreamReader isr = null;
                        BufferedReader br = null;
                        isr = new InputStreamReader(is);
                        br = new BufferedReader(isr);
                        String line = null;
                        // Reading ends at end of stream, when the child closes that pipe; any read
                        // error is only printed and ends that thread.
                        while ((line = br.readLine()) != null)
                        {
                            System.out.println(line);
                            if (this.messages != null)
                            {
                                this.messages.write(line + lineEnd);
                            }
                            if (log != null)
                            {
                                log.write(type + ">" + line + lineEnd);
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        System.err
                                .println("DeploymentBuilder: Unexpected exception while running build "
                                        + "log accessor thread: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            execStreamHandler errorThread = new execStreamHandler(proc.getErrorStream(), "ERROR",
                    deploymentLog, messages);
            execStreamHandler outputThread = new execStreamHandler(proc.getInputStream(), "OUTPUT",
                    deploymentLog, messages);
            errorThread.start();
            outputThread.start();
            // waitFor returns when the process ends, but the threads may still be draining
            // buffered output. Both are joined before the log is closed, so the tail of the output
            // is not lost.
            int exitVal = proc.waitFor();
            if (log.isDebugEnabled())
            {
                log.debug("ExitValue: " + exitVal);
            }
            if (outputThread.isAlive())
            {
                outputThread.join();
            }
            if (errorThread.isAlive())
            {
                errorThread.join();
            }
            // A non-zero exit still writes its error line and closes the log normally, so the
            // finally block finds deploymentLog null and does not add a second error line.
            if (exitVal != 0)
            {
                log.error("1 "
                        + ResourceFactory.getFormattedString(RF_CLASS,
                            "deploymentCompletedWithErrors", new Date()));
                deploymentLog.write(dt.format(new Date())
                        + ResourceFactory.getFormattedString(RF_CLASS,
                            "deploymentCompletedWithErrors", new Date().toString()) + lineEnd);
            }
            else
            {
                deploymentLog.write(dt.format(new Date())
                        + ResourceFactory.getString(RF_CLASS, "deploymentCompletedSuccessfully")
                        + lineEnd);
            }
            deploymentLog.close();
            deploymentLog = null;
            logfileStream.close();
            logfileStream = null;
            // Upon error and non-zero exit status, throw an exception
            if (exitVal != 0)
            {
                // This exception, carrying the captured output, is caught by the catch below and
                // replaced by a new ServiceException with the same message, so the caller still
                // sees the process output as the message.
                throw new ServiceException(messages.getBuffer().toString());
            }
        }
        catch (Throwable e)
        {
            log.error("Unexpected exception creating build log file: " + e.getMessage());
            throw new ServiceException(e.getMessage());
        }
        finally
        {
            try
            {
                // deploymentLog is non-null only if an exception escaped before the normal close,
                // for example a failure to start the process or an interruption while waiting. The
                // error line is then added here.
                if (deploymentLog != null)
                {
                    log.error("2 "
                            + ResourceFactory.getFormattedString(RF_CLASS,
                                "deploymentCompletedWithErrors", new Date()));
                    deploymentLog.write(dt.format(new Date())
                            + ResourceFactory.getFormattedString(RF_CLASS,
                                "deploymentCompletedWithErrors", new Date().toString()) + lineEnd);
                    deploymentLog.close();
                    logfileStream.close();
                }
            }
            catch (Throwable exinfinal)
            {
                log
                        .error("Unexpected exception in finally block from creating build log "
                                + "file: " + exinfinal.getMessage());
                throw new ServiceException(exinfinal.getMessage());
            }
        }
    }

    /**
     * @return the build package
     */
    public BuildImpl getBuildPackage()
    {
        return this._buildPackage;
    }

    /**
     * Sets the codegenerator's output stream.
     *
     * @param out the output stream
     */
    public void setOutputStream(OutputStreamWriter out)
    {
        // Stores the writer in the out field; build writes through its own local writer rather
        // than through this field.
        this.out = out;
    }

    /**
     * Sets the build package this builder handles.
     *
     * @param builditem a buildpackage
     */
    public void setBuildPackage(BuildImpl builditem)
    {
        this._buildPackage = builditem;
    }

    /**
     * specifies where any created files should be written to.
     *
     * @param directoryfile the output directory
     */
    public void setOutDirectoryFile(File directoryfile)
    {
        this.outDirectoryFile = directoryfile;
    }

    /**
     * performs housekeeping when a rule is found to have been included in a
     * build. most of this is storing persistant data for later use in
     * deployments, etc.
     *
     * @param currRule the current rule being worked on.
     */
    @Override
    public void hasBeenBuilt(RuleItem currRule)
    {
        // Each rule reported as built becomes one BuildItem that copies the build's id, creator
        // and timestamp along with the rule's current workflow state. Its execution order is the
        // list size before the add, so items are numbered 0, 1, 2 in the order the rules are
        // reported.
        List buildContents = getBuildPackage().getBuildContents();
        BuildItem buildItem = new BuildItem();
        buildItem.setRule(currRule);
        buildItem.setBuildId(getBuildPackage().getId());
        buildItem.setCreateTimestamp(getBuildPackage().getCreateTimestamp());
        buildItem.setCreateUser(getBuildPackage().getCreateUser());
        buildItem.setRuleState(currRule.getWorkflow().getState());
        buildItem.setExecutionOrder(buildContents.size());
        // The slot is looked up by the build's tenant multi-org id. A rule with no slot for that
        // tenant makes get return null, and the getId call then throws NullPointerException.
        Map<Integer, RuleFiredSlotImpl> slots = currRule.getRuleFiredSlotsByTenantMultiOrgId();
        Integer tenantMultiOrgId = getBuildPackage().getTenantMultiOrgId();
        Integer slot = slots.get(tenantMultiOrgId).getId();
        buildItem.setRuleSlotId(slot);
        buildItem.setBusinessUnitId(currRule.getBusinessUnitId());
        // The item is kept on the build package in memory and is also persisted right away, so its
        // row exists even if the build later fails.
        buildContents.add(buildItem);
        // persist the build item.
        dao.update("createBuildPackage", buildItem);
    }

    /**
     * populate deployableRules from the rule repository.
     *
     * @throws ServiceException upon error.
     */
    protected void initDeployableRules() throws ServiceException
    {
        // Loads at most once: after the first call deployableRules is a non-null map, so later
        // calls do nothing. A stub build leaves that map empty and keeps deployableLookupLists as
        // the empty list.
        if (deployableRules == null)
        {
            List<Integer> lookupListIds = new ArrayList<Integer>();
            deployableRules = new HashMap<>();
            if (stubFile)
            {
                return;
            }
            // Retrieve values necessary for doing the build.
            Collection ruleTypes = rulesService.getRuleTypes();
            // Loop through all Rule Types and perform the appropriate build action     
            Iterator it = ruleTypes.iterator();
            while (it.hasNext())
            {
                RuleType ruleType = (RuleType) it.next();
                // Obtain a collection of all production rules of a specified
                // Rule type.
                boolean deployTestingRules = Boolean.valueOf(rulesService
                        .getProperty("deploy_testing_rules_ind"));
                List testingRules = deployTestingRules ? new ArrayList() : null;
                List productionRules = new ArrayList();
                // Next, retrieve all of the known rules for this system
                this.ruleRepositoryService.getRulesInExecutionOrder(ruleType, productionRules,
                    testingRules, getTenantRootMultiOrgNode().getKey());
                if (deployTestingRules)
                {
                    productionRules.addAll(testingRules);
                }
                deployableRules.put(ruleType.getId(), productionRules);
                // Collects each lookup list id once, in order of first use across all rule types,
                // and then loads those lists in a single call. For example, rules using [3, 5] and
                // [5, 8] give [3, 5, 8].
                for (RuleItem rule : (List<RuleItem>) productionRules)
                {
                    for (Integer lookupListId : rule.getUsedLookupLists())
                    {
                        if (!lookupListIds.contains(lookupListId))
                        {
                            lookupListIds.add(lookupListId);
                        }
                    }
                }
            }
            deployableLookupLists = rulesService.getLookupLists(lookupListIds);
        }
    }

    /**
     * These getters read the build package stored by build, so calling them before build has set
     * it throws NullPointerException.
     */
    @Override
    public String getCreateUser()
    {
        return this.getBuildPackage().getCreateUser();
    }

    @Override
    public Integer getID()
    {
        return this.getBuildPackage().getId();
    }

    @Override
    public Map<String, List<Map<String, Object>>> getUpdatedClientSegmentAcronyms()
    {
        return this.updatedClientSegmentAcronyms;
    }

    @Override
    public Date getCreateTimestamp()
    {
        return this.getBuildPackage().getCreateTimestamp();
    }

    /** @return whether all variables ever deployed are included. always true here.
     */
    private boolean includeAllVariablesEverDeployed()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.finserv.creditfraud.rules.service.BuilderImpl#getCombinedComponentFieldValues()
     */
    @Override
    public Map<String, Set<String>> getCombinedComponentFieldValues() throws ServiceException
    {
        // A deployment contributes no combined component field values, so each call returns a new
        // empty map.
        return new HashMap<String, Set<String>>();
    }

    /**
     * get a list of variable acronyms which should be read from the input. for
     * deployer, this is always empty.
     *
     * @throws ServiceException upon error.
     * @return a list of variable acronyms to be read from the input.
     */
    @Override
    public List getVarsToReadFromInput() throws ServiceException
    {
        return new ArrayList<String>();
    }

    /**
     * A deployment passes and archives no additional variables, so each call returns a new empty
     * list.
     */
    @Override
    public List getAdditionalVarsToPass() throws ServiceException
    {
        return new ArrayList<String>();
    }

    @Override
    public List getAdditionalVarsToArchive() throws ServiceException
    {
        return new ArrayList<String>();
    }

    /**
     * Get a list of header and user variable prefixed field names. this is
     * driven by what's used in keys, vital variables, and iv utility header
     * variables.
     *
     * @throws ServiceException on faults
     * @return a list of all known fields we need to generate metadata for.
     */
    public List getVarsToDefineMetadataFor() throws ServiceException
    {
        // Header field names from three template prefixes are combined with each deployable user
        // variable. The variable keeps its first three characters and takes the rest from the
        // header, so variable "abc_total" with header "v##_time" adds "abc_time".
        List<Map<String, Object>> headers = rulesService.getDefinedFields(new String[]
        { "v##", "i##", "o##" });
        Set names = new HashSet<String>();
        Collection vars = this.getDeployableUserVariables(this.includeAllVariablesEverDeployed())
                .values();
        for (Object var : vars)
        {
            String name = ((SystemVariable) var).getFieldName();
            names.add(name);
            for (Map<String, Object> headerVar : headers)
            {
                names.add(name.substring(0, 3) + ((String) headerVar.get("fieldName")).substring(3));
            }
        }
        if (log.isDebugEnabled())
        {
            log.info("Used user vars+headers: " + names);
        }
        // Template fields that do not match VARIABLE_NAME_PATTERN are added as they are.
        Iterator rowIt = rulesService.getDefinedFields(Arrays.asList(TEMPLATE_PREFIXES), false).iterator();
        while (rowIt.hasNext())
        {
            Map row = (Map) rowIt.next();
            String name = (String) row.get("fieldName");
            if (!RulesConstants.VARIABLE_NAME_PATTERN.matcher(name).matches())
            {
                names.add(name);
            }
        }
        if (log.isDebugEnabled())
        {
            log.info("System vars: " + names);
        }
        // add vital vars.
        names.addAll(Arrays.asList(this.getVitalFieldsToRead()));
        if (log.isDebugEnabled())
        {
            log.info("Vital vars: " + names);
        }
        List segments = this.getDeployableUserSegments(includeAllVariablesEverDeployed());
        for (Iterator it = segments.iterator(); it.hasNext();)
        {
            UserSegment seg = (UserSegment) it.next();
            List<String> keyNames = seg.getSegmentKeyFieldNames();
            names.addAll(keyNames);
        }
        if (log.isDebugEnabled())
        {
            log.info("Key vars: " + names);
        }
        List survivors = new ArrayList<String>();
        // Names containing "_model_data" after their first character are dropped, but the
        // "_seg_id_version" name for their prefix is still added, so "abc_model_data" contributes
        // only "abc_seg_id_version". Because survivors is a list, that name repeats once for each
        // input name with the same prefix.
        for (Iterator it = names.iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            // drop the 'model data' vars.
            if (name.indexOf("_model_data") <= 0)
            {
                survivors.add(name);
            }
            // add the seg_id_version for the name's prefix.
            survivors.add(name.substring(0, 3) + "_seg_id_version");
        }
        if (log.isDebugEnabled())
        {
            log.info("Surviving vars: " + survivors);
        }
        return survivors;
    }

    /**
     * this guy serves as a concrete link to the declaration of our parmtypes.
     * unfortunately, errors won't get flagged in build refs: some methods try
     * to map names to parmtypes and then fetch those. comparisons ignore case.
     *
     * @return a nested list of the various things that should be assigned to a parmtype.
     * @param parmType the parameter type requested.
     * @throws ServiceException when the parmType is not recognized, or upon error.
     */
    @Override
    public List getParmValues(String parmType) throws ServiceException
    {
        // Dispatches on the trimmed name, ignoring case. Most branches add a single value, while
        // the segment mappings and dictionaries add several. A name in PARMS_TO_IGNORE yields an
        // empty list, and any other unknown name throws.
        List valueList = new ArrayList();
        parmType = parmType.trim();
        // now, define all deployment-specific values we know.
        if (parmType.equalsIgnoreCase("PERISHABLEVARIABLEARRAYDECLARATIONS"))
        {
            valueList.add(rulesService.getPerishableVariableArrayDeclarations(this
                    .getDeployableUserVariables(this.includeAllVariablesEverDeployed()), false,
                this.getID(), this.tenantRootMultiOrgNode.getKey().trim()));
        }
        else if (parmType.equalsIgnoreCase("USERSEGMENTKEYSMAPPING"))
        {
            // These two branches replace valueList with the helper's list instead of adding to it.
            valueList = getUserSegmentInfoMapping(SegmentAttribute.KEY_NAME, false,
                includeAllVariablesEverDeployed());
        }
        else if (parmType.equalsIgnoreCase("USERSEGMENTKEYFMTSMAPPING"))
        {
            valueList = getUserSegmentInfoMapping(SegmentAttribute.KEY_FORMAT, false,
                includeAllVariablesEverDeployed());
        }
        else if (parmType.equalsIgnoreCase("USERSEGMENTVARSMAPPING"))
        {
            valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.NAME, false,
                includeAllVariablesEverDeployed()));
        }
        else if (parmType.equalsIgnoreCase("USERSEGMENTVARFMTSMAPPING"))
        {
            valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.FORMAT, false,
                includeAllVariablesEverDeployed()));
        }
        else if (parmType.equalsIgnoreCase("USERVARIABLENAMESMAPPING"))
        {
            valueList.add(getUserVariableNamesMapping(this.includeAllVariablesEverDeployed()));
        }
        else if (parmType.equalsIgnoreCase("USEBUSINESSNAMES"))
        {
            valueList.add("0");
        }
        else if (parmType.equalsIgnoreCase("OSELOOKUPLISTS"))
        {
            // A stub build gets an empty list here. Otherwise the first argument is the inverse of
            // deploy_testing_rules_ind, so it is true exactly when testing rules are not deployed.
            if (!stubFile)
            {
                valueList.add(rulesService.getLookupListDefinitionDataLines(!Boolean
                        .valueOf(rulesService.getProperty("deploy_testing_rules_ind")).booleanValue(),
                    false, null, deployableRules));
            }
        }
        else if (parmType.equalsIgnoreCase("FIELDSDICTIONARY"))
        {
            // The two-argument dictionary call is used here, so the lookup list entries that the
            // one-argument override appends are not included.
            valueList.addAll(getMessageApiDictionary("field", false));
        }
        else if (parmType.equalsIgnoreCase("SEGMENTSDICTIONARY"))
        {
            valueList.addAll(getMessageApiDictionary("segment", false));
        }
        else if (parmType.equalsIgnoreCase("DISPLAYFORMATS"))
        {
            valueList.addAll(SystemVariable.getDisplayFormats().values());
        }
        else if (parmType.equalsIgnoreCase("RRF_Rule_Data_Byte_Count"))
        {
            valueList.add(new Integer(375));
        }
        else if (! PARMS_TO_IGNORE.contains(parmType.toLowerCase()))
        {
            throw new ServiceException("Unrecognized parmType for DeploymentBuilder: " + parmType);
        }
        return valueList;
    }

    /**
     * build and return a dictionary structure which has lookup list
     * information.
     *
     * @param dictionaryType the type of dictionary to return.
     * @throws ServiceException if a killer error occurs.
     * @return a list of dictionary elements of this type.
     */
    protected List<String> getLookupListMessageApiDictionary(String dictionaryType)
            throws ServiceException
    {
        // Fields and Segments dictionary use this to get segment and field list.
		if (dictionaryType.equalsIgnoreCase("FIELDS"))
		{
			// For each lookup list not stored on the file system, emits the template's l## field
			// lines with ## replaced by 00, then one line per column. contentId joins the system
			// of record id and the list id, for example "SOR_7".
			List<String> fieldsDictionary = new ArrayList<String>();
            String morg = rulesService.getSystemOfRecordID();
            String[] lsegments = new String[] { "l##" };
            List<Map<String, Object>> templateFieldMetadata = rulesService.getDefinedFields(lsegments);
            for (LookupList lookupList : deployableLookupLists)
            {
                if (lookupList.getStorageType() == LookupList.LookupListStorageType.FILESYSTEM)
                {
                    continue;
                }
                String contentId = morg + "_" + lookupList.getId();
                // start at the 0 pos for every lookuplist
                int startPos = 0;
                for (Map<String, Object> fieldInfo : templateFieldMetadata)
                {
                	String fieldname = (String) fieldInfo.get("fieldName");
                	// replace ## prefix with 00
                	fieldname = fieldname.replaceFirst("##", "00");
                	Integer fieldLength = (Integer) fieldInfo.get("fieldLength");
                    String segment_acronym = "L00";
                    String line = getFieldMetadataLine("C",
                    	segment_acronym, fieldname, contentId, fieldInfo.get("fieldStartingPos"), fieldLength,
                        fieldInfo.get("variableType"), fieldInfo.get("sasFormat"), fieldInfo.get("sasInformat"), fieldInfo
                                .get("maskingOption"), fieldInfo.get("SAS_AGS_BIN_INFORMAT_IND"));
					// startPos ends at the total length of the template fields, so the first
					// column starts right after them. For example, template lengths 4 and 6 put
					// the first column at 10.
					startPos += fieldLength;
                	fieldsDictionary.add(line);
                }
                // Key and data columns are counted separately. A key column followed by two data
                // columns for content id SOR_7 become lup_sor_7_key_1, lup_sor_7_dat_1 and
                // lup_sor_7_dat_2, each starting where the previous one ended.
                int key_index = 1;
                int data_index = 1;
                for (LookupListColumn column : lookupList.getColumns())
                {
                	String fieldname = "LUP_" + contentId
                        + (column.isKey() ? "_KEY_" : "_DAT_")
                        + (column.isKey() ? key_index : data_index);
                    String segment_acronym = "L00";
                    String informat = column.getSasInformat();
                    // A column with no stored informat or format gets a default from its data
                    // type, and then the byte size and a dot are appended. A 10-byte character
                    // column becomes $char10. for both; a 10-byte non-character column gets
                    // informat 10. and format Z10.; a stored value such as comma becomes comma10.
                    if (StringUtils.isEmpty(informat))
                    {
                        if (column.getDataType() == LookupListColumn.LookupListColumnDataType.CHARACTER)
                        {
                            informat = "$char";
                        }
                        else
                        {
                            informat = "";
                        }
                    }
                    informat += column.getByteSize() + ".";
                    String format = column.getSasFormat();
                    if (StringUtils.isEmpty(format))
                    {
                        if (column.getDataType() == LookupListColumn.LookupListColumnDataType.CHARACTER)
                        {
                            format = "$char";
                        }
                        else
                        {
                            format = "Z";
                        }
                    }
                    format += column.getByteSize() + ".";
                    String line = getFieldMetadataLine("C",
                        segment_acronym, fieldname.toLowerCase(), contentId, startPos, column.getByteSize(), column
                                .getDataType().toString().toLowerCase().trim(), format, informat,
                            null, null);
                    fieldsDictionary.add(line);
                    startPos += column.getByteSize();
                    if (column.isKey())
                    {
                        key_index++;
                    }
                    else
                    {
                        data_index++;
                    }
                }
            }
			return fieldsDictionary;
        }
		else if (dictionaryType.equalsIgnoreCase("SEGMENTS"))
    	{
			// Emits one segment line for each lookup list not on the file system. Only the first
			// l## template segment returned is used, with ## replaced by 00 in its acronym and id
			// version.
			List segmentsDictionary = new ArrayList<String>();
            String[] lxxPrefix = new String[] { "l##" };
            
            List<Map<String, Object>> templateSegmentMetadata = rulesService.getDefinedSegments(lxxPrefix);
            // should only have one internal segment.
            Map<String, Object> segmentInfo = templateSegmentMetadata.get(0);		
                
            String morg = rulesService.getSystemOfRecordID();
			for (LookupList lookupList : deployableLookupLists)
			{                   
                if (lookupList.getStorageType() == LookupList.LookupListStorageType.FILESYSTEM)
                {
                    continue;
                }
		       	String segAcronym = ((String)segmentInfo.get("SEGMENT_ACRONYM")).replace("##", "00");
		       	String segIdVer = ((String)segmentInfo.get("SEGMENT_ID_VERSION")).replace("##", "00");
		       	Object sortOrder = segmentInfo.get("SEGMENT_SORT_ORDER");
		       	String segPrefix = ".";
		       	String segmentKeyFieldNames = null;
		       	Integer variableDataLength = 0;
                for (LookupListColumn column : lookupList.getColumns())
                {
                	variableDataLength += column.getByteSize();
                }
		       	// The segment length is the template length plus all column sizes, so
		       	// SEGMENT_LENGTH " 40 " with columns of 10 and 5 bytes gives 55. The static header
		       	// length is looked up under "L##".
		       	Integer segLen = Integer.valueOf(("" + segmentInfo.get("SEGMENT_LENGTH")).trim())
		       		+ variableDataLength;
		       	Map<String,Integer> segmentHeaderSizes = rulesService.getSegmentHeaderSizes();
       			Integer staticLength = segmentHeaderSizes.get("L##");
		       	Object uscIoType = segmentInfo.get("SEGMENT_USC_IO_TYPE");
		       	Object oseIoType = segmentInfo.get("SEGMENT_OSE_IO_TYPE");
		       	String contentId = morg + "_" + lookupList.getId();
		       	String line = getSegmentMetadataLine("C",
		       		contentId, segAcronym, segPrefix, segIdVer, segLen,
		       		uscIoType, oseIoType, sortOrder, staticLength, segmentKeyFieldNames);
	       		segmentsDictionary.add(line);
			}
			return segmentsDictionary;
        }
        // Any type other than FIELDS or SEGMENTS, compared ignoring case, gets an empty list.
        return new ArrayList<String>();
    }

    /**
     * build and return a dictionary structure which has field information.
     * this combines other versions of this dictionary to provide the full
     * list.
     *
     * @param dictionaryType The type of dictionary to return.
     * @throws ServiceException if a killer error occurs
     * @return a list of dictionary elements of this type.
     */
    @Override
	public List getMessageApiDictionary(String dictionaryType) throws ServiceException
	{
        // The base dictionary is fetched first, and the lookup list lines are appended to that
        // same list.
        List m = this.getMessageApiDictionary(dictionaryType, false);
		m.addAll(getLookupListMessageApiDictionary(dictionaryType));
		return m;
	}

    @Override
    public List getMultiOrgDictionary() throws ServiceException
    {
        try
        {
            MultiOrgNode root;
            // Stub builds use an in-memory root node with a fixed id, name, label and version
            // instead of querying the multi-org service.
            if (this.isStubFile())
            {
                root = new MultiOrgNode();
                root.setId(1);
                root.setName("GLOBAL");
                root.setLabel("Global");
                root.setVersion(3);
            }
            else
            {
                root = _multiOrgService.getMultiOrgHierarchyRoot();
            }
            return getMultiOrgDictionary(root);
        }
        catch (OptimisticLockException e)
        {
            // An OptimisticLockException is printed and the method returns null, so callers must
            // handle a null dictionary.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stays at its initial 0 until a non-stub build finds client segment builds.
     */
    public int getLastClientSegBuildNum()
    {
        return this.lastClientSegBuildNum;
    }
}
