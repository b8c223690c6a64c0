/*
 * Builds and deploys rules packages for one tenant. build loads the deployable rules and variable
 * maps, records a build row (except for stub builds), and streams a classpath XML template through
 * a TemplateHandler and CodeGenerator. Those call back into this builder for parameter values and
 * call hasBeenBuilt once per generated rule. The output is written as a .new file, renamed to
 * .sas, and for real builds copied to a file named after the package. deploy runs an external
 * command and appends its output to the same build.log; removeBuildsOlderThan deletes expired
 * build files and then their database rows.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentAttribute;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableAttribute;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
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

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Fields such as dao, rulesService, stubFile, createUser, tenantRootMultiOrgNode and lineEnd are
 * not declared here, so they come from BuilderImpl. The buildPackage field is set during build and
 * read by the template callbacks (hasBeenBuilt, getID, getCreateUser, getCreateTimestamp). Those
 * callbacks are therefore only meaningful once build has called setBuildPackage.
 */
public class DeploymentBuilder extends BuilderImpl {

    //
    // STATIC DATA
    //
    private static final Class RF_CLASS = DeploymentBuilder.class;

    //
    //  PROPERTIES
    //
    private BuildImpl buildPackage;
    /**
     * Set by setOutDirectoryFile during build; build itself works with a local variable of the
     * same name.
     */
    File outDirectoryFile = null;
    /**
     * Only assigned through setOutputStream; build writes through its own local writer, not this
     * field.
     */
    OutputStreamWriter out = null;
    /**
     * Replaced with a new handler on every build call and wired to this builder, so it reflects
     * the most recent build.
     */
    TemplateHandler parser;


    /** Create a DeploymentBuilder object. */
    public DeploymentBuilder()
        throws ServiceException
    {
    }

    /**
     * Check to see if a stub file is present in the target directory
     * @param outputDirectory Directory to find stub rules file
     * @param systemOfRecordID A system of record ID to look for a stub for
     */
    public static boolean stubFileExists(String outputDirectory, String systemOfRecordID) {
        // Because the ID is fixed, the answer is the same whatever systemOfRecordID is passed.
        final String stubRulesFilename = getStubFilename("A"); // the stub name uses a fixed ID
        // Checks only for the final .sas name, not the intermediate .new file that build writes
        // first.
        return (new File(new File(outputDirectory), stubRulesFilename)).exists();
    }

    /**
     * Get the name for the stub rules file
     * @param systemOfRecordID A system of record ID to look for a stub for
     */
    private static String getStubFilename(String systemOfRecordID) {
        // Delegates with newName false, so the result is the final ".sas" name, e.g. "ABC" gives
        // "ABC_no_rules.sas".
        return getStubFilename(systemOfRecordID, false);
    }

    /**
     * newName true gives the temporary ".new" name that build writes into before the rename, e.g.
     * "ABC_no_rules.new".
     */
    private static String getStubFilename(String systemOfRecordID, boolean newName) {
    	if (newName) return systemOfRecordID + "_no_rules.new";
        return systemOfRecordID + "_no_rules.sas";
    }

    /**
     * Returns the saved BuildImpl on success and wraps every failure in a ServiceException that
     * carries only the cause's message. The finally block always marks the package completed and,
     * for non-stub builds, persists it. That happens even when the build failed after the row was
     * created.
     */
    public BuildImpl build(String templateName,
                       String targetDirectory)
        throws ServiceException
    {
        InputStream in = null;
        // These locals shadow the fields of the same name, so the field copies are set explicitly
        // later through setBuildPackage and setOutDirectoryFile.
        File outDirectoryFile = null;
        OutputStreamWriter buildLog = null;
        SimpleDateFormat dateFormatter = null;
        FileOutputStream outfileStream = null;
        File outFile = null;
        FileOutputStream logfileStream = null;
        File logFile = null;
        BuildImpl buildPackage = null;
        RuleTypeImpl ruleTypes[];

        // The three initialisers run before the try block, so their failures propagate directly
        // and leave no build row or log entry. Order matters: the variable maps need the tenant
        // root, and the message metadata is computed from the deployable variables.
        initDeployableRules();
        initDeployableVariableMaps(includeAllVariablesEverDeployed(),stubFile,getTenantRootMultiOrgNode().getId());
        initMessageMetadata(getVarsToDefineMetadataFor());


        // Snapshot of all rule types handed to the template parser; the second cast is redundant
        // but harmless.
        ruleTypes = (RuleTypeImpl[])
            (RuleTypeImpl[]) rulesService.getRuleTypes().toArray(new RuleTypeImpl[0]);

        // The tenant root key, trimmed, becomes the file name prefix, e.g. key "ABC " gives
        // deployment files starting with "ABC".
        String deploymentPackageName = tenantRootMultiOrgNode.getKey().trim();
        if (deploymentPackageName == null || deploymentPackageName.length() == 0) {
            log.error(ResourceFactory.getFormattedString(
                    RF_CLASS, "noSystemOfRecordID", null));
            throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS, "noSystemOfRecordID", null));

        }


        try {
            // Load the template XML file that is turned into a deployable rules package:
            in = getClass().getClassLoader().getResourceAsStream("com/ralnoro/finserv/creditfraud/rules/service/templates/" + templateName);
            if (in == null) {
                throw new ServiceException("Unable to find "
                                          + "com/ralnoro/finserv/creditfraud/rules/service/templates/" +
                                          templateName + " in WAR");
            }

            outDirectoryFile = new File(targetDirectory);

            // Confirm that the target directory for the deployment file exists:
            if (!outDirectoryFile.isDirectory()) {
                // mkdirs also creates missing parent directories; a false result means the path
                // could not be made a directory, for example because a plain file already occupies
                // it.
                if (!outDirectoryFile.mkdirs()) {
                    log.error(ResourceFactory.getFormattedString(
                            RF_CLASS, "badDeploymentTargetDir", targetDirectory));
                    throw new ServiceException(ResourceFactory.getFormattedString(
                            RF_CLASS, "badDeploymentTargetDir", targetDirectory));
                }
            }

            // Create the object that contains the build details:
            buildPackage = new BuildImpl();
            // Update the create/update details on the build
            buildPackage.setCreateTimestamp(new Date());
            // Stub builds record a fixed literal as the creating user instead of createUser.
            if (isStubFile()) {
                buildPackage.setCreateUser("Acme Software Corp");
            } else {
                buildPackage.setCreateUser(createUser);
            }
            // The status starts as in-progress and is replaced with the completed status in the
            // finally block whatever the outcome.
            buildPackage.setStatus(ResourceFactory.getString(RF_CLASS, "statusInProgress"));
            buildPackage.setDeleted(false);
            // A new build starts at lock version 0; the finally block increments it after each
            // successful update.
            buildPackage.setLockVersion(new Short((short)0));
            buildPackage.setTenantMultiOrgId(tenantRootMultiOrgNode.getId());
            // Save this build in the database so that we have a unique ID for this build
	    if (!stubFile) {
                // The generated key is narrowed from long to int for the build ID, so IDs above
                // Integer.MAX_VALUE would wrap.
                Key key = dao.create("createBuild", buildPackage);
                buildPackage.setId(new Integer((new Long(key.longValue())).intValue()));
	    }
	    else {
                // Stub builds never touch the database and all share ID 0, which is also why their
                // file name carries no build number.
                buildPackage.setId(new Integer(0));
	    }

            // Update the perishable variable table 
            HashMap perishableVariableParms = new HashMap();
            // Put in the map even for stub builds, though the update below only runs for real
            // builds.
            perishableVariableParms.put("build_number",buildPackage.getId());
            perishableVariableParms.put("user",createUser);
            if (!stubFile) {
                dao.updateMultiple("updatePerishableVariableBuildNumbers", perishableVariableParms);
	    }

            // Create a new build log file:
            logFile = new File(outDirectoryFile, "build.log");
            // Opened in append mode, so build.log accumulates entries across builds and
            // deployments in the same directory.
            logfileStream = new FileOutputStream(logFile, true);
            buildLog = new OutputStreamWriter(logfileStream, "UTF8");
            dateFormatter = new SimpleDateFormat(ResourceFactory.getString(
                    RF_CLASS, "logDatePattern"));

            // Configure the parser that will process the template XML file.
            setBuildPackage(buildPackage);
            // Must be set before parsing starts, because the template callbacks read the build
            // package and output directory from these fields.
            setOutDirectoryFile(outDirectoryFile);
            setRuleRepositorySevice(ruleRepositoryService);

            // The code generator receives the services, DAO and this builder, so generated code
            // can request parameter values and report built rules through hasBeenBuilt.
            CodeGenerator codeGenerator = new CodeGenerator();
            codeGenerator.setQueueService(queueService);
            codeGenerator.setMultiOrgService(_multiOrgService);
            codeGenerator.setRulesService(rulesService);
            codeGenerator.setTenantMultiOrgNodeKey(tenantRootMultiOrgNode.getKey());
            codeGenerator.setDAO(getDAO());
            codeGenerator.setBuilder(this);

            parser = new TemplateHandler();
            parser.setCodeGenerator(codeGenerator);
            parser.setBuilder(this);
            parser.setRuleTypes(ruleTypes);


            // Create a file output object to store the newly generated
            // deplopyment rules file to disk:
	    // Create a file name that includes the package name and the build number
	    String pattern = "########";
		// The '#' pattern prints the number with no padding or grouping: build ID 42 becomes "42",
		// so the file is "ABC_42.new".
		DecimalFormat myFormatter = new DecimalFormat(pattern);
	    String deploymentFilename;
	    if (stubFile) deploymentFilename = getStubFilename(deploymentPackageName,true);
	    else deploymentFilename = deploymentPackageName + '_' + myFormatter.format(buildPackage.getId()) + ".new";
            outFile = new File(outDirectoryFile, deploymentFilename);
            outfileStream = new FileOutputStream(outFile);
            // This local shadows the out field; the template output goes only to this writer.
            OutputStreamWriter out
                = new OutputStreamWriter(outfileStream, "UTF8");

            // Generate the new business rules deployment file:
            parser.parse(in, out);
            out.close();
            // Nulling the local after close keeps later code from writing to a closed stream.
            out = null;

		// Roll the newly generated .new file into a rules file for staging to deployment
            String rootDeploymentFilename = deploymentFilename.split("\\.new")[0];
	    // Stub file does not get build number in its name
	    File sasFile;
	    // For a stub the target is rebuilt from the package name, giving "ABC_no_rules.sas" rather
	    // than one with a build number.
	    if (stubFile) sasFile = new File(outDirectoryFile,getStubFilename(deploymentPackageName));
	    else sasFile = new File(outDirectoryFile, rootDeploymentFilename + ".sas");
	    File newFile = new File(outDirectoryFile,rootDeploymentFilename + ".new");
	    // An earlier file with the same name is deleted first, because File.renameTo may fail when
	    // the target exists; neither return value is checked.
	    if (sasFile.exists()) sasFile.delete();
	    newFile.renameTo(sasFile);

	    // Real builds are also copied to "<package>.sas", e.g. "ABC_42.sas" to "ABC.sas", so a
	    // fixed staging name always holds the latest build while the numbered copy is kept.
	    if (!stubFile) {
		// Copy the build to a file named after the package for deployment staging
		    String srcAbsolutePath =  sasFile.getAbsolutePath();
		    File uploadFile = new File(outDirectoryFile, deploymentPackageName + ".sas");
		    String dstAbsolutePath = uploadFile.getAbsolutePath();
		    FileChannel srcChannel = new FileInputStream(srcAbsolutePath).getChannel();
		    FileChannel dstChannel = new FileOutputStream(dstAbsolutePath).getChannel();
		    // transferFrom copies the whole source into a fresh FileOutputStream, which truncates
		    // any previous staging file first.
		    dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
		    srcChannel.close();
		    dstChannel.close();
	    }

            // Write to the build log and return the build:
            buildLog.write(dateFormatter.format(new Date())
                           + ResourceFactory.getFormattedString(RF_CLASS,
                            "buildCompletedSuccessfully",(new Date().toString()))
                            + lineEnd);
            // Closing and nulling buildLog here is what stops the finally block from also writing
            // the completed-with-errors line after a success.
            buildLog.close();
            buildLog = null;
            logfileStream.close();
            logfileStream = null;

            return buildPackage;
        } catch (ParserConfigurationException pce) {
            // Each catch logs and prints the trace, then rethrows as ServiceException with only
            // the message, so the original exception type and stack are not chained.
            log.error("Exception while attempting to build new deployment file: " + pce.getMessage());
            pce.printStackTrace();
            throw new ServiceException(pce.getMessage());
        } catch (SAXException se) {
            log.error("Exception while attempting to build new deployment file: " + se.getMessage());
            se.printStackTrace();
            throw new ServiceException(se.getMessage());
        } catch (FileNotFoundException fnfe) {
            log.error("Exception while attempting to build new deployment file: " + fnfe.getMessage());
            fnfe.printStackTrace();
            throw new ServiceException(fnfe.getMessage());
        } catch (UnsupportedEncodingException uee) {
            log.error("Exception while attempting to build new deployment file: " + uee.getMessage());
            uee.printStackTrace();
            throw new ServiceException(uee.getMessage());
        } catch (IOException ie) {
            log.error("Exception while attempting to build new deployment file: " + ie.getMessage());
            ie.printStackTrace();
            throw new ServiceException(ie.getMessage());
        } catch (Throwable e) {
            log.error("Unexpected exception while attempting to build new deployment file: " + e.getMessage());
            e.printStackTrace();
            throw new ServiceException(e.getMessage());
        } finally {
            try {
                // Runs on success and on failure; buildPackage is null only when the failure
                // happened before it was created.
                if (buildPackage != null) {
                    buildPackage.setStatus(ResourceFactory.getString(
                            RF_CLASS, "statusCompleted"));
                    // The ID is always set once buildPackage exists, since both branches above
                    // assign it straight after creation.
                    if (buildPackage.getId() != null) {
                        Date date = new Date();
                        buildPackage.setLastUpdateTimestamp(date);
                        buildPackage.setLastUpdateUser(createUser);
			if (!stubFile) {
                            // Guarded by the debug check but logged at info level.
                            if (log.isDebugEnabled()) log.info("buildPackage=" + buildPackage);
                            dao.update("updateBuild", buildPackage);
                            short lockVersion = buildPackage.getLockVersion().shortValue();
                            // Keeps the in-memory lock version one ahead of the value sent with
                            // this update.
                            lockVersion++;
                            buildPackage.setLockVersion(new Short(lockVersion));
			}
                    }
                }
                // buildLog is still non-null only when the try block exited before its normal
                // close, which makes this the failure path.
                if (buildLog != null) {
                    log.error("0 " + ResourceFactory.getFormattedString(
                            RF_CLASS, "buildCompletedWithErrors", new Date()));
                    buildLog.write(dateFormatter.format(new Date())
                                   + ResourceFactory.getFormattedString(RF_CLASS,
                                                "buildCompletedWithErrors",(new Date().toString()))
                                   + lineEnd);
                    buildLog.close();
                    logfileStream.close();
                }
            } catch (Throwable e) {
                log.error("Exception in finally block while attempting to build new deployment file: " + e.getMessage());
                e.printStackTrace();
                // An exception thrown here replaces any exception already propagating from the
                // catch blocks.
                throw new ServiceException(e.getMessage());
            }

        } // finally
    } // build

    /**
     * Deletes the numbered .sas files for the given build IDs, then removes database rows only for
     * IDs whose file was actually deleted. expiredBuildIds must contain Long values, since each
     * element is cast to Long.
     */
    public void removeBuildsOlderThan(String targetDirectory, List expiredBuildIds)
        throws ServiceException
    {
	// Make sure that the target directory exists
        File targetDirectoryFile = new File(targetDirectory);
        if (!targetDirectoryFile.isDirectory()) {
            log.error(ResourceFactory.getFormattedString(
            						RF_CLASS, "missingDeploymentTargetDir", targetDirectory));
            throw new ServiceException(
                ResourceFactory.getFormattedString(RF_CLASS, "missingDeploymentTargetDir", targetDirectory));
        }

	// Get the system of record ID so we can build the file names
        String systemOfRecordID = rulesService.getSystemOfRecordID();
        // File names use the system of record ID from rulesService, not the tenant root key that
        // build uses for its prefix.
        if (systemOfRecordID == null || systemOfRecordID.length() == 0) {
            log.error(ResourceFactory.getFormattedString(
                    RF_CLASS, "noSystemOfRecordID", null));
            throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS, "noSystemOfRecordID", null));
        }

	// Delete the build files, keeping the IDs of those that were successfully deleted
	List successfullyDeletedBuildFile = new ArrayList();
	Iterator it = expiredBuildIds.iterator();
	while (it.hasNext()) {
		Long buildId = (Long)it.next();

		// Form the build file name
		String pattern = "########";
		DecimalFormat myFormatter = new DecimalFormat(pattern);
		// Matches build's naming: ID 42 gives "<id>_42.sas"; the Long is narrowed with intValue
		// first.
		String deploymentFilename = systemOfRecordID + '_' + myFormatter.format(buildId.intValue()) +".sas";

		// Remove each build file from the file system
		File expiredFile = new File(targetDirectoryFile,deploymentFilename);
		// A missing file is only warned about and its ID is not added, so its build rows stay in
		// the database as well.
		if (expiredFile.exists()) {
			if (!expiredFile.delete()) {
				// If delete() fails, don't remove buildid from list, so we don't delete
				// from the DB either
				log.warn("Unable to delete build: " + deploymentFilename);
				// Skipping here leaves the build ID out of the delete list, keeping the database
				// rows in step with the files still on disk.
				continue;
			}
			else successfullyDeletedBuildFile.add(buildId);
		}
		else log.warn("Unable to find build: " + deploymentFilename);
	}

	// Remove all build items and builds that successfully deleted files
	if (!successfullyDeletedBuildFile.isEmpty()) {
		// The whole list of IDs is passed under one key, so both deletes run once for the batch
		// rather than once per build.
		HashMap deleteParams = new HashMap();
		deleteParams.put("buildIds",successfullyDeletedBuildFile);
		// Build items are deleted before the builds they belong to.
		dao.deleteMultiple("deleteBuildItems", deleteParams);
		dao.deleteMultiple("deleteBuilds", deleteParams);
	}
    }

    // Call an exec script to deploy a build
    public void deploy(String targetDirectory, String postBuildCmd, StringWriter messages)
        throws ServiceException
    {
        OutputStreamWriter deploymentLog = null;
        FileOutputStream logfileStream = null;
        File logFile = null;
        File outDirectoryFile = null;

        // The command is split on single spaces, so an argument that itself contains a space
        // cannot be passed. A blank command returns at once without opening the log.
        String cmd[] = StringUtil.splitAndTrim(postBuildCmd,' ');
        if (cmd.length == 0) return;

        if (log.isDebugEnabled()) {
            log.debug("Executing: ");
            for (int ii=0; ii<cmd.length; ii++) {
                log.debug(cmd[ii]);
            }
        }

        // Confirm that the target directory for the deployment file exists:
        outDirectoryFile = new File(targetDirectory);
        // Same directory check as build, because build.log lives in the target directory.
        if (!outDirectoryFile.isDirectory()) {
            if (!outDirectoryFile.mkdirs()) {
                log.error(ResourceFactory.getFormattedString(
                        RF_CLASS, "badDeploymentTargetDir", targetDirectory));
                throw new ServiceException(ResourceFactory.getFormattedString(
                        RF_CLASS, "badDeploymentTargetDir", targetDirectory));
            }
        }

        try {

            // Append this deployment to the build log
            logFile = new File(outDirectoryFile, "build.log");
            logfileStream = new FileOutputStream(logFile, true);
            deploymentLog = new OutputStreamWriter(logfileStream, "UTF8");
	    log.info("Opened Log file " + logFile.getAbsolutePath());
            // Uses the shared static formatter dt, whereas build formats with a local formatter
            // built from the same pattern.
            deploymentLog.write(dt.format(new Date()) + ResourceFactory.getString(RF_CLASS, "deploymentStarted") + lineEnd);

	    // create a stringwriter to accept exec output
	    if (messages==null) messages = new StringWriter();

            List<String> cmdList = new ArrayList<String>(Arrays.asList(cmd));
            // The command runs directly without a shell, so shell syntax in postBuildCmd such as
            // pipes or redirection is passed as literal arguments.
            ProcessBuilder pb = new ProcessBuilder(cmdList);
	    Process proc = pb.start();


        // Copies a process stream to the messages and the deployment log
        class execStreamHandler extends Thread {
          /**
           * Inside this class the name log refers to this Writer, not the class's commons-logging
           * Log.
           */
          Writer log;
          InputStream is;
          String type;
          Writer messages;

          public execStreamHandler (InputStream is, String type, Writer log, Writer messages){
            this.is = is;
            this.type = type;
            this.log = log;
	    this.messages = messages;
          }

          @Override
          public void run(){
            try{
              InputStreamReader isr = null;
              BufferedReader br = null;

              isr = new InputStreamReader(is);
              br = new BufferedReader(isr);
              String line=null;
              while((line = br.readLine()) != null){
                System.out.println(line);
                if(messages != null) messages.write(line + lineEnd);
                if(log != null) log.write(type + ">" + line + lineEnd);
              }

            }catch(Throwable e){
              // The logfiles may be closed at this point, so no need to log the exception.
              System.err.println("DeploymentBuilder: Unexpected exception while running build log accessor thread: " + e.getMessage());
              e.printStackTrace();
            }
          }
        }

	// stderr and stdout are drained on separate threads, because a child process can block once an
	// unread pipe buffer fills.
	execStreamHandler errorThread = new execStreamHandler(proc.getErrorStream(), "ERROR", deploymentLog, messages);
	execStreamHandler outputThread = new execStreamHandler(proc.getInputStream(), "OUTPUT", deploymentLog, messages);


        errorThread.start(); //capture error messages in the deployment log
        outputThread.start(); //capture output messages in the deployment log

        // waitFor returns when the process exits, but the reader threads may still be draining
        // buffered output.
        int exitVal = proc.waitFor();
        if(log.isDebugEnabled()) log.debug("ExitValue: " + exitVal);

        // Joining both threads before writing the result ensures all captured output is already in
        // the log and messages.
        if(outputThread.isAlive()) outputThread.join();  // wait for capture threads to return
        if(errorThread.isAlive()) errorThread.join();

        // write the result to the build log:
        if(exitVal != 0){
           log.error("1 " + ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date()));
           deploymentLog.write(dt.format(new Date()) + ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", (new Date().toString())) + lineEnd);
        } else {
           deploymentLog.write(dt.format(new Date()) + ResourceFactory.getString(RF_CLASS, "deploymentCompletedSuccessfully") + lineEnd);
        }

        // Close the deployment log
        deploymentLog.close();
        deploymentLog = null;
        logfileStream.close();
        logfileStream = null;
        // A nonzero exit raises an exception whose message is the process output; the catch below
        // rethrows it as a new ServiceException with the same message.
        if (exitVal != 0) throw new ServiceException(messages.getBuffer().toString());
        } catch (Throwable e) {
            log.error("Unexpected exception creating build log file: " + e.getMessage());
            throw new ServiceException(e.getMessage());
        } finally {
            try {
                // deploymentLog is still open only if the try block exited early, so the error
                // line is written only on failure.
                if (deploymentLog != null) {
                    log.error("2 " + ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date()));
                    deploymentLog.write(dt.format(new Date()) + ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", (new Date().toString())) + lineEnd);
                    deploymentLog.close();
                    logfileStream.close();
                }
            } catch (Throwable e) {
                log.error("Unexpected exception in finally block from creating build log file: " + e.getMessage());
                throw new ServiceException(e.getMessage());
            }

        } // finally

    } // deploy

    public BuildImpl getBuildPackage() {
        return buildPackage;
    }

    public void setOutputStream(OutputStreamWriter out) {
        this.out = out;
    }

    public void setBuildPackage(BuildImpl buildPackage) {
        this.buildPackage = buildPackage;
    }

    public void setOutDirectoryFile(File outDirectoryFile) {
        this.outDirectoryFile = outDirectoryFile;
    }

    /**
     * Records the rule as part of the current build: creates a BuildItem, appends it to the
     * package contents and persists it at once. The rule must have a fired slot for the build's
     * tenant, because the slot lookup result is dereferenced without a check.
     */
    @Override
    public void hasBeenBuilt(RuleItemImpl rule) {
        List buildContents = getBuildPackage().getBuildContents();
        BuildItem buildItem = new BuildItem();
        buildItem.setRuleId(rule.getId());
        buildItem.setBuildId(getBuildPackage().getId());
        buildItem.setCreateTimestamp(getBuildPackage().getCreateTimestamp());
        buildItem.setCreateUser(getBuildPackage().getCreateUser());
        buildItem.setRuleState(rule.getWorkflow().getState());
        // The execution order is the list size before the add, so the first rule gets 0, the
        // second 1, and so on.
        buildItem.setExecutionOrder(buildContents.size());
        Map slots = rule.getRuleFiredSlotsByTenantMultiOrgId();
        Integer tenantMultiOrgId = getBuildPackage().getTenantMultiOrgId();
        Integer slot = ((RuleFiredSlotImpl) slots.get(tenantMultiOrgId)).getId();
        buildItem.setRuleSlotId(slot);
        buildItem.setBusinessUnitId(rule.getBusinessUnitId());
        buildContents.add(buildItem);

        dao.update("createBuildPackage", buildItem);

    } // hasBeenBuilt

    /**
     * Fills deployableRules once, keyed by rule type ID, with each type's rules in execution
     * order; later calls do nothing. Stub builds get an empty map, so they deploy no rules.
     */
    protected void initDeployableRules()
        throws ServiceException
    {
        if (deployableRules != null) return;
        deployableRules = new HashMap();
        if(stubFile) return;
        Collection ruleTypes = rulesService.getRuleTypes();
        for (Iterator it = ruleTypes.iterator(); it.hasNext();) {
            RuleType ruleType = (RuleType) it.next();
            // Boolean.valueOf treats a missing or non-"true" property as false, in which case no
            // testing list is passed and only production rules are collected.
            boolean deployTestingRules =  Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind")).booleanValue();
            List testingRules = deployTestingRules ? new ArrayList() : null;
            List productionRules = new ArrayList();
            ruleRepositoryService.getRulesInExecutionOrder(ruleType, productionRules, testingRules,
                                                                    getTenantRootMultiOrgNode().getKey());
            if (deployTestingRules) {
                // Testing rules are appended after all production rules of the type, so they come
                // last in execution order.
                productionRules.addAll(testingRules);
            }
            deployableRules.put(ruleType.getId(),productionRules);
        }


    }

    @Override
    public String getCreateUser() {
        // These three getters read the current build package, so they depend on build having set
        // it first.
        return getBuildPackage().getCreateUser();
    }

    @Override
    public Integer getID() {
        return getBuildPackage().getId();
    }

    @Override
    public Date getCreateTimestamp() {
        return getBuildPackage().getCreateTimestamp();
    }

    //
    //  PRIVATE DATA
    //
    private static final Set PARMS_TO_IGNORE = new HashSet(Arrays.asList(new String[] {
        "estimateid","estimatetable","interestingruleids","interestingversions","userversions"
        ,"authversions","queueversions","transactiontablenames","msgtransactionids"
        ,"transactionacronyms", "obscount", "startdate", "enddate", "accountprefix", "whereclause"
        , "multiorgnodekeys", "robs", "useviews", "estimation_no_recontact_days"
        , "estimation_dampen_firings", "estimation_report_per_rule"
        , "estimation_report_per_fraud_type", "estimation_report_redistributable_alerts", "estimation_report_total_counts"
        , "debugflag", "estimation_requested_per_key_types"
        , "estimation_pipe_results_to_summary", "estimation_meh_in_memory"
        , "estimation_sort_in_sas", "estimation_sample"}));

    /**
     * Always true, so every variable lookup here includes all variables ever deployed, not only
     * the current ones.
     */
    private boolean includeAllVariablesEverDeployed() {
	return true;
    }

    @Override
    public Map<String, Set<String>> getCombinedComponentFieldValues() throws ServiceException {
        return new HashMap<>();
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
     * Collects, without duplicates, the field names that need message metadata: user variables,
     * segment header variables, system fields in use, vital fields and segment keys. Names with
     * "_model_data" beyond position 0 are dropped. For every name a "<first three
     * characters>_seg_id_version" entry is added, so the returned list can repeat entries.
     */
    public List getVarsToDefineMetadataFor() throws ServiceException {

      Iterator it;
      Set names = new HashSet();

      it = getDeployableUserVariables(includeAllVariablesEverDeployed()).values().iterator();
      while (it.hasNext()) names.add(((SystemVariable)it.next()).getFieldName());
      if (log.isDebugEnabled()) log.info("Used user vars: " + names);

      // Include the header vars of all possible user variable segments
      for (int i=0; i<8; i++) {
	// Z2 pads to two digits, so i = 3 gives "v03" and header names such as "v03_build_num"; the
	// loop covers v00 to v07.
	String acronym = "v" + Z2.format(i);
	names.add(acronym + "_build_num");
	names.add(acronym + "_seg_length");
	names.add(acronym + "_seg_id_version");
      }
      if (log.isDebugEnabled()) log.info("Uservar header vars: " + names);

      // system vars in use by the rules
      it = rulesService.getDefinedFields(new ArrayList(),false).iterator();
      while (it.hasNext()) {
        Map row = (Map) it.next();
        String name = (String) row.get("fieldName");
        // Names matching the user variable pattern are skipped here, since user variables were
        // already added above.
        if (!RulesConstants.USER_VARIABLE_NAME_PATTERN.matcher(name).matches()) names.add(name);
      }
      if (log.isDebugEnabled()) log.info("System vars: " + names);

      // vital/ident vars
      names.addAll(Arrays.asList(getVitalFieldsToRead()));
      if (log.isDebugEnabled()) log.info("Vital vars: " + names);

      // segment key vars
      List segments = getDeployableUserSegments(includeAllVariablesEverDeployed());
      for (it = segments.iterator(); it.hasNext();) {
        UserSegment seg = (UserSegment) it.next();
        List keyNames = seg.getSegmentKeyFieldNames();
        names.addAll(keyNames);
      }
      if (log.isDebugEnabled()) log.info("Key vars: " + names);

      List survivors = new ArrayList();

      for (it = names.iterator(); it.hasNext();) {
        String name = (String) it.next();
        // indexOf is -1 when the text is absent and 0 when the name starts with it; both are kept,
        // and only a match later in the name is dropped.
        if (name.indexOf("_model_data") <= 0) {
	  survivors.add(name);
        }
        // Runs for every name, dropped or not: "v03_amount" adds "v03_seg_id_version". A name
        // shorter than three characters would make substring throw.
        survivors.add(name.substring(0,3) + "_seg_id_version");
      }
      if (log.isDebugEnabled()) log.info("Surviving vars: " + survivors);

      return survivors;
    }

    @Override
    public List getParmValues(String parmType) throws ServiceException {
        List valueList = new ArrayList();

        parmType = parmType.trim();
        if (parmType.equalsIgnoreCase("PERISHABLEVARIABLEARRAYDECLARATIONS")) {
            // Output array declarations for perishable variables
            valueList.add(rulesService.getPerishableVariableArrayDeclarations(getDeployableUserVariables(includeAllVariablesEverDeployed()), false, getID(),
                    tenantRootMultiOrgNode.getKey().trim()));
        } else if (parmType.equalsIgnoreCase("USERSEGMENTLENSMAPPING")) {
            valueList = getUserSegmentInfoMapping(SegmentAttribute.LENGTH,false,includeAllVariablesEverDeployed());
        } else if (parmType.equalsIgnoreCase("USERSEGMENTKEYSMAPPING")) {

            valueList = getUserSegmentInfoMapping(SegmentAttribute.KEY_NAME,false,includeAllVariablesEverDeployed());
        } else if (parmType.equalsIgnoreCase("USERSEGMENTKEYFMTSMAPPING")) {
            valueList = getUserSegmentInfoMapping(SegmentAttribute.KEY_FORMAT,false,includeAllVariablesEverDeployed());
        } else if (parmType.equalsIgnoreCase("USERSEGMENTVARSMAPPING")) {
            valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.NAME,false,includeAllVariablesEverDeployed()));
        } else if (parmType.equalsIgnoreCase("USERSEGMENTVARFMTSMAPPING")) {
            valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.FORMAT,false,includeAllVariablesEverDeployed()));
        } else if (parmType.equalsIgnoreCase("USERVARIABLENAMESMAPPING")) {
            valueList.add(getUserVariableNamesMapping(includeAllVariablesEverDeployed()));
        } else if (parmType.equalsIgnoreCase("USEBUSINESSNAMES")) {
            valueList.add("0");  // "use names in rules" flag
        } else if (parmType.equalsIgnoreCase("OSELOOKUPLISTS")) {
          // The lookup list call receives the negated testing flag, and stub builds get an empty
          // list.
          if(!stubFile) valueList.add(rulesService.getLookupListDefinitionDataLines("ose", !Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind")).booleanValue(), false, null, deployableRules));
        } else if (parmType.equalsIgnoreCase("AGELOOKUPLISTS")) {
          if(!stubFile) valueList.add(rulesService.getLookupListDefinitionDataLines("age", !Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind")).booleanValue(), false, null, deployableRules));
        } else if (parmType.equalsIgnoreCase("FIELDSDICTIONARY")) {
            valueList.addAll(getMessageApiDictionary("field",false));
        } else if (parmType.equalsIgnoreCase("SEGMENTSDICTIONARY")) {
            valueList.addAll(getMessageApiDictionary("segment",false));
        } else if (parmType.equalsIgnoreCase("DISPLAYFORMATS")) {
            valueList.addAll(SystemVariable.getDisplayFormats().values());
        } else if (parmType.equalsIgnoreCase("RRF_Rule_Data_Byte_Count")) {
            // Returned as a fixed value, not derived from any data.
            valueList.add(Integer.valueOf(375));
        } else if (parmType.equalsIgnoreCase("UserVariableSegmentCount")) {
            valueList.add(Integer.valueOf(rulesService.getUserVariableSegmentCount()));
        } else if (!PARMS_TO_IGNORE.contains(parmType.toLowerCase())) {
            throw new ServiceException(
                    "Unrecognized parmType for DeploymentBuilder: " + parmType);
        }
        return valueList;
    }

    @Override
    public List getMessageApiDictionary(String dictionaryType)
	    throws ServiceException {
        // Always requests the dictionary with the false flag, the same choice getParmValues uses.
        return getMessageApiDictionary(dictionaryType,false);
    }

    @Override
    public List getMultiOrgDictionary() throws ServiceException {
        MultiOrgNode root;
        try {
            // Stub builds do not query the multi-org service and instead use a single synthetic
            // root node built here.
            if (isStubFile()) {
                root = new MultiOrgNode();
                root.setId(1);
                root.setName("GLOBAL");
                root.setLabel("Global");
                root.setVersion(3);
            } else {
                root = _multiOrgService.getMultiOrgHierarchyRoot();
            }
            return getMultiOrgDictionary(root);
        } catch (OptimisticLockException oe) {
            oe.printStackTrace();
            return null;
        }

    }

    private final Log log = LogFactory.getLog(this.getClass().getName());

    // A date format to use for log messages
    private static final SimpleDateFormat dt = new SimpleDateFormat(ResourceFactory.getString(RF_CLASS, "logDatePattern"));
    /**
     * Formats numbers as at least two digits, e.g. 7 becomes "07"; used for the segment acronyms
     * above.
     */
    private static final DecimalFormat Z2 =  new DecimalFormat("00");


} // DeploymentBuilder
