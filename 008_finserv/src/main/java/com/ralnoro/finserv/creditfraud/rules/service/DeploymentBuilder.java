/*
 * Generates a SAS deployment file for the tenant's deployable rules and variables, archives a
 * numbered copy, records the build through the DAO, and can also run a post-build command and
 * purge expired archived builds. build loads deployable rules, variable maps and message metadata,
 * creates a build record to get an id, then feeds a classpath template to a TemplateHandler. That
 * handler's CodeGenerator calls back into this builder through getParmValues,
 * getVarsToDefineMetadataFor, hasBeenBuilt and the dictionary getters. The build package and
 * output directory are stored in instance fields during build so those callbacks can reach them,
 * which means hasBeenBuilt and the getters that read the build package only work once build has
 * set it. build and deploy both append to the same build.log in the target directory, and stub
 * mode skips the build record and rule queries and writes a fixed-name file.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.BuildItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleFiredSlotImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SegmentAttribute;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableAttribute;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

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

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Class DeploymentBuilder is a subclass of <code>BuilderImpl</code>. It reads the deployable rules and
 * variables of the tenant and generates a SAS deployment file from a template.
 *
 */
public class DeploymentBuilder extends BuilderImpl
{
	// Fields
	/**
	 * Field RF_CLASS.
	 */
	private static final Class RF_CLASS= DeploymentBuilder.class;

	 /**
	 *local storage for buildPackage
	 */
	private BuildImpl buildPackage;

	/**
	 * local storage for the output directory
	 */
	File outDirectoryFile = null;

	/**
	 * local storage for the output stream
	 */
	OutputStreamWriter out = null;

	/**
	 * Field parser.
	 */
	TemplateHandler parser;

	/**
	 * Field PARMS_TO_IGNORE keeps getParmValues from failing on estimation build infrastructure parms.
	 */
    private static final Set PARMS_TO_IGNORE = new HashSet(Arrays.asList
    (
        new String[]
        {
    		"estimateid",
    		"estimatetable",
    		"interestingruleids",
    		"interestingversions",
            "userversions",
            "authversions",
            "queueversions",
            "transactiontablenames",
            "msgtransactionids",
            "transactionacronyms",
            "obscount",
            "startdate",
            "enddate",
            "accountprefix",
            "whereclause",
            "multiorgnodekeys",
            "robs",
            "estimation_no_recontact_days",
            "estimation_dampen_firings",
            "estimation_report_per_rule",
            "estimation_report_per_fraud_type",
			"estimation_report_redistributable_alerts",
			"estimation_report_total_counts",
			"debugflag",
			"estimation_requested_per_key_types",
			"estimation_pipe_results_to_summary",
			"estimation_meh_in_memory",
			"estimation_sort_in_sas",
			"estimation_sample",
			"usesimulatedmehind",
			"uvvariablesofinterest",
			"usetransactionfiredbits",
			"buildnumsofinterest",
			"daterangetable"
        }
    ));

	/**
	 * Field dt tells a SAS-happy message timestamp format
	 */
	private final SimpleDateFormat dt= new SimpleDateFormat(ResourceFactory.getString(RF_CLASS, "logDatePattern"));

	/**
	 * Field Z2, a value of DecimalFormat("00")
	 */
	private final static DecimalFormat Z2= new DecimalFormat("00");

	/**
	 * Field log
	 */
	private final Log log= LogFactory.getLog(getClass().getName());

	/**
	 * Subdirectory of the target directory holding numbered copies of every build; build and
	 * deploy create it when absent, and removeBuildsOlderThan requires it to exist.
	 */
	private static final String ARCHIVE_DIR = "Archive";

	// Constructors
	/**
	 * constructor for DeploymentBuilder
	 *
	 * @throws ServiceException
	 */
	public DeploymentBuilder() throws ServiceException
	{
// do nothing at constructor
	}

	/**
	 * @return true if the stub deployment file exists in the output directory
	 */
	public static boolean stubFileExists(String outputDirectory, String systemOfRecordID)
	{
		String stubRulesFilename = getStubFilename("A");
		// Looks only in the output directory itself, not in its Archive subdirectory.
		return new File(new File(outputDirectory), stubRulesFilename).exists();
	}

	private static String getStubFilename(String systemOfRecordID)
	{
		// For a prefix "ABC" this yields "ABC_no_rules.sas"; build passes the trimmed tenant key
		// here when stubFile is set.
		return systemOfRecordID + "_no_rules.sas";
	}

	/**
	 * builds a new deployment file from the active deployment package
	 *
	 * @return BuildImpl representing the file created
	 * @throws ServiceException if anything goes wrong
	 */
	public BuildImpl build(String templateName, String targetDirectory) throws ServiceException
	{
		// This local is what build returns; the field of the same name is assigned from it further
		// down so template callbacks can read the current build.
		BuildImpl buildPackage= null;
		// Order matters: rules and variable maps are loaded before metadata, because
		// getVarsToDefineMetadataFor reads the deployable user variables and segments that these
		// calls prepare.
		initDeployableRules();
		initDeployableVariableMaps(includeAllVariablesEverDeployed(), stubFile, getTenantRootMultiOrgNode().getId());
		initMessageMetadata(getVarsToDefineMetadataFor());

		//** declare resource handles in order to close them in the finally block
		InputStream in = null;
		File outDirectoryFile = null;
		File outArchiveDirFile = null;
		OutputStreamWriter buildLog = null;
		SimpleDateFormat dateFormatter = null;
		FileOutputStream outfileStream = null;
		File outFile = null;
		FileOutputStream logfileStream = null;
		File logFile = null;

		//get the rule types
		RuleTypeImpl [] ruleTypes = (RuleTypeImpl [])rulesService.getRuleTypes().toArray(new RuleTypeImpl[0]);

		// The tenant key names every output file; a key that is empty after trimming aborts before
		// any directory, file or database work.
		String deploymentPackageName = tenantRootMultiOrgNode.getKey().trim();
		if (deploymentPackageName == null || deploymentPackageName.length() == 0)
		{
			log.error(ResourceFactory.getFormattedString(RF_CLASS, "noSystemOfRecordID", null));
			throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS, "noSystemOfRecordID", null));
		}

		try
		{
			//** load the template from the resources
			in = getClass().getClassLoader().getResourceAsStream("com/ralnoro/finserv/creditfraud/rules/service/templates/" + templateName);
			// The template is looked up under a fixed package path on the classpath; when it is
			// absent the ServiceException is caught by the Throwable handler below and rethrown
			// with the same message.
			if (in == null)
			{
				throw new ServiceException("Unable to find com/ralnoro/finserv/creditfraud/rules/service/templates/" + templateName + " in WAR");
			}

			// ** make sure the target exists...
			outDirectoryFile = new File(targetDirectory);
			// mkdirs runs only when the path is not already a directory, and a failed creation
			// aborts the build.
			if (!outDirectoryFile.isDirectory() && !outDirectoryFile.mkdirs())
			{
				String msg= ResourceFactory.getFormattedString(RF_CLASS, "badDeploymentTargetDir", targetDirectory);
				log.error(msg);
				throw new ServiceException(msg);
			}

			//** make sure the archive directory exists
			String archiveDirName = targetDirectory + File.separator + ARCHIVE_DIR;
			outArchiveDirFile = new File(archiveDirName);
			if(!outArchiveDirFile.isDirectory() && !outArchiveDirFile.mkdirs())
			{
				String msg = ResourceFactory.getFormattedString(RF_CLASS, "badDeploymentTargetDir" , archiveDirName);
				log.error(msg);
				throw new ServiceException(msg);
			}

           //** create & store the build to allocate and Id.
			buildPackage= new BuildImpl();
			// hasBeenBuilt copies this timestamp and the create user onto every build item, so
			// both must be set before parsing starts.
			buildPackage.setCreateTimestamp(new Date());
			if (isStubFile())
			{
				buildPackage.setCreateUser("Example Vendor");
			}
			else
			{
				buildPackage.setCreateUser(createUser);
			}
			// The status stays at in-progress until the finally block replaces it.
			buildPackage.setStatus(ResourceFactory.getString(RF_CLASS, "statusInProgress"));
			buildPackage.setDeleted(false);
			// The lock version starts at 0 and is advanced in memory after the update in the
			// finally block.
			buildPackage.setLockVersion(new Short((short) 0));
			buildPackage.setTenantMultiOrgId(tenantRootMultiOrgNode.getId());
			if (!stubFile)
			{
				// The code below reads buildPackage.getId() after this insert; in stub mode no
				// record is written and the id is fixed at 0 instead.
				dao.create("createBuild", buildPackage);
			}
			else
			{
				buildPackage.setId(new Integer(0));
			}

			// mark any perishable variables in the new build
			Map perishableVariableParms = new HashMap();
			// Tags perishable variables with the new build number and user; stub builds leave the
			// database untouched.
			perishableVariableParms.put("build_number", buildPackage.getId());
			perishableVariableParms.put("user", createUser);
			if (!stubFile)
			{
                dao.updateMultiple("updatePerishableVariableBuildNumbers", perishableVariableParms);
			}

			//** open the new build's log file
			logFile= new File(outDirectoryFile, "build.log");
			// Opened in append mode, so each build and deploy adds lines to the same build.log.
			logfileStream= new FileOutputStream(logFile, true); //append to preserve tracking history;
			buildLog= new OutputStreamWriter(logfileStream, "UTF8");
			dateFormatter= new SimpleDateFormat(ResourceFactory.getString(RF_CLASS, "logDatePattern"));

			//set up the template handler and associate all the generators
			this.setBuildPackage(buildPackage);
			this.setOutDirectoryFile(outDirectoryFile);
			this.setRuleRepositorySevice(ruleRepositoryService);
			CodeGenerator codeGenerator= new CodeGenerator();
			codeGenerator.setQueueService(queueService);
			codeGenerator.setMultiOrgService(_multiOrgService);
			codeGenerator.setRulesService(rulesService);
			codeGenerator.setDataMaskingService(dataMaskingService);
			codeGenerator.setTenantMultiOrgNodeKey(tenantRootMultiOrgNode.getKey());
			codeGenerator.setDAO(getDAO());
			// Both the generator and the parser hold a reference back to this builder, which is
			// how hasBeenBuilt and getParmValues get called during parsing.
			codeGenerator.setBuilder(this);
			parser = new TemplateHandler();
			parser.setCodeGenerator(codeGenerator);
			parser.setBuilder(this);
			parser.setRuleTypes(ruleTypes);

         //set the output file
			String pattern= "########";
			// The pattern has no grouping separator or zero padding, so id 42 formats as "42" and
			// a key "ABC" gives "ABC_42.sas".
			DecimalFormat myFormatter= new DecimalFormat(pattern);
			String deploymentFilename;
			if (stubFile)
			{
				deploymentFilename= getStubFilename(deploymentPackageName);
			}
			else
			{
				deploymentFilename= deploymentPackageName + "_" + myFormatter.format(buildPackage.getId()) + ".sas";
			}
			outFile= new File(outDirectoryFile, deploymentFilename);
			outfileStream= new FileOutputStream(outFile);
			// An unknown charset name from this property makes the writer constructor throw
			// UnsupportedEncodingException, which is caught below.
			String javaEncoding = rulesService.getProperty("midtier_encoding_charset_name_for_java");
			OutputStreamWriter out = new OutputStreamWriter(outfileStream, javaEncoding);

			// Parsing streams the template into the output file and drives every generator
			// callback, including hasBeenBuilt for each rule written.
			parser.parse(in, out);

			// The trailer records which Java charset was used to write the file.
			out.write("/* Ended encoding "+javaEncoding+" */\n\n");
			// Closed before the copy so the archived file holds every byte written.
			out.close();

			//copy the .SAS file into the archive file
			File outArchiveFile = new File(outArchiveDirFile, deploymentFilename );
			// The archive keeps the numbered name, e.g. Archive/ABC_42.sas; removeBuildsOlderThan
			// rebuilds the same name from tenant id and build id to delete it.
			FileUtils.copyFile(outFile,outArchiveFile);

			//rename the filename to the product specific name (if it's not a stub)
			if (!stubFile)
			{
				// Outside stub mode the numbered file in the target directory is replaced by
				// ABC.sas, so the target holds one current file while Archive keeps the numbered
				// history.
				File uploadFile = new File(outDirectoryFile, deploymentPackageName + ".sas");

				// remove an old copy if it is there
				if (uploadFile.exists())
				{
					uploadFile.delete();
				}

				//**  move the newly built file shortName.sas
				outFile.renameTo(uploadFile);
			}

			// Writes the success line and then nulls buildLog, which tells the finally block not
			// to append a completed-with-errors line.
			buildLog.write(dateFormatter.format(new Date()) + ResourceFactory.getFormattedString(RF_CLASS, "buildCompletedSuccessfully", new Date().toString()) + lineEnd);
			buildLog.close();
			buildLog= null;
			logfileStream.close();
			logfileStream= null;
		}
		catch (ParserConfigurationException e)
		{
			// Each handler logs and rewraps the failure as a ServiceException carrying only the
			// message text.
			log.error("Exception while attempting to build new deployment file: " + e.getMessage());
			e.printStackTrace();
			throw new ServiceException(e.getMessage());
		}
		catch (SAXException e)
		{
			log.error("Exception while attempting to build new deployment file: " + e.getMessage());
			e.printStackTrace();
			throw new ServiceException(e.getMessage());
		}
		catch (FileNotFoundException e)
		{
			log.error("Exception while attempting to build new deployment file: " + e.getMessage());
			e.printStackTrace();
			throw new ServiceException(e.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			log.error("Exception while attempting to build new deployment file: " + e.getMessage());
			e.printStackTrace();
			throw new ServiceException(e.getMessage());
		}
		catch (IOException e)
		{
			log.error("Exception while attempting to build new deployment file: " + e.getMessage());
			e.printStackTrace();
			throw new ServiceException(e.getMessage());
		}
		catch (Throwable e)
		{
			// Also catches the ServiceExceptions thrown inside the try, rewrapping them with the
			// same message.
			log.error("Unexpected exception while attempting to build new deployment file: " + e.getMessage());
			e.printStackTrace();
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			try
			{
				// Runs after success and failure alike; the status written is the completed status
				// in either case, and buildPackage is null only if the failure came before it was
				// constructed.
				if (buildPackage != null)
				{
					short lockVersion;
					// ** this marks latest build completed.
					buildPackage.setStatus(ResourceFactory.getString(RF_CLASS, "statusCompleted"));

					if (buildPackage.getId() != null)
					{
						Date date = new Date();
						buildPackage.setLastUpdateTimestamp(date);
						buildPackage.setLastUpdateUser(createUser);
						if (!stubFile)
						{
							if (log.isDebugEnabled())
							{
								log.info("buildPackage=" + buildPackage);
							}
							// Only non-stub builds are written back; e.g. a lock version of 0
							// becomes 1 in memory after this update.
							dao.update("updateBuild", buildPackage);
							lockVersion = (short) (buildPackage.getLockVersion().shortValue() + 1);
							buildPackage.setLockVersion(new Short(lockVersion));
						}
					}
				}
				// buildLog is still open here only when an exception was thrown after the log was
				// opened, since the success path nulled it.
				if (buildLog != null)
				{
					log.error("0 " + ResourceFactory.getFormattedString(RF_CLASS, "buildCompletedWithErrors", new Date()));
					buildLog.write(dateFormatter.format(new Date()) + ResourceFactory.getFormattedString(RF_CLASS, "buildCompletedWithErrors", new Date().toString()) + lineEnd);
					buildLog.close();
					logfileStream.close();
				}
			}
			catch (Throwable e)
			{
				// An exception thrown here replaces any exception already propagating from the try
				// block.
				log.error("Exception in finally block while attempting to build new deployment file: " + e.getMessage());
				e.printStackTrace();
				throw new ServiceException(e.getMessage());
			}
		}
		return buildPackage;
	}

	/**
	 * Removes the expired builds.  This is accomplished by deleting the archived file and updating the
	 * logical deleted flag in the build and build item tables.
	 * @param expiredBuildIds        list of maps containing build ids and tenant ids of the expired builds.
	 * @throws ServiceException      if anything goes wrong.
	 */
	public void removeBuildsOlderThan(String targetDirectory, List expiredBuildIds) throws ServiceException
	{
		// Unlike build, this method does not create the archive directory; a missing one is an
		// error.
		String archiveTargetDir = targetDirectory + File.separator + ARCHIVE_DIR;
		File targetDirectoryFile = new File(archiveTargetDir);
		if (!targetDirectoryFile.isDirectory())
		{
			String msg= ResourceFactory.getFormattedString(RF_CLASS, "missingDeploymentTargetDir", archiveTargetDir);
			log.error(msg);
			throw new ServiceException(msg);
		}

		// The method refuses to run when no system-of-record id is configured.
		String systemOfRecordID = rulesService.getSystemOfRecordID();
		if (systemOfRecordID == null || systemOfRecordID.length() == 0)
		{
			log.error(ResourceFactory.getFormattedString(RF_CLASS, "noSystemOfRecordID", null));
			throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS, "noSystemOfRecordID", null));
		}

		// Store the ids of the builds to logically delete
		Set successfullyDeletedBuildFile = new HashSet();
		// Delete the build deployment file
		for (final Iterator it = expiredBuildIds.iterator(); it.hasNext();)
		{
			// Each entry is a map with an Integer under "id" and a String under "tenantId".
			Map buildInfo = (Map) it.next();
			Integer buildId = (Integer)buildInfo.get("id");
			String tenant = (String)buildInfo.get("tenantId");
			// The id is added before the file is looked at, so builds whose file is missing or
			// cannot be deleted are still logically deleted below.
			successfullyDeletedBuildFile.add(buildId);

			String pattern= "########";
			DecimalFormat myFormatter= new DecimalFormat(pattern);
			String deploymentFilename;

			// For tenant " ABC " and id 42 this gives "ABC_42.sas", matching the archive name
			// build wrote when the tenant key was "ABC".
			deploymentFilename = tenant.trim() + "_" + myFormatter.format(buildId.intValue()) + ".sas";

			File expiredFile = new File(targetDirectoryFile, deploymentFilename);
			// A missing or undeletable file only produces a warning; the loop continues with the
			// next build.
			if (expiredFile.exists())
			{
				if (!expiredFile.delete())
				{
					log.warn("Unable to delete build: " + deploymentFilename);
				}
			}
			else
			{
				log.warn("Unable to find build: " + deploymentFilename);
			}
		}

		// An empty input list makes no database calls.
		if (!successfullyDeletedBuildFile.isEmpty())
		{
			HashMap logicallyDeleteParams = new HashMap();
			logicallyDeleteParams.put("buildIds", successfullyDeletedBuildFile);
			try
			{
                // Build items are marked before builds; a NoRecordsUpdatedException is tolerated
                // only here, for builds that never had items.
                dao.update("logicallyDeleteBuildItems", logicallyDeleteParams);
			}
			catch (NoRecordsUpdatedException ex)
			{
				// suppress throwing this exception when the build has no build item rows
			}
			dao.update("logicallyDeleteBuilds", logicallyDeleteParams);
		}
	}

	/**
	 * run the deployment script
	 *
	 * @throws ServiceException if anything goes wrong
	 */
	public void deploy(String targetDirectory, String postBuildCmd, StringWriter messages) throws ServiceException
	{
		OutputStreamWriter deploymentLog = null;
		FileOutputStream logfileStream = null;
		File logFile = null;
		File outDirectoryFile = null;

		File outArchiveDirFile = null;

		// The post-build command is tokenized on spaces, and each token becomes one process
		// argument with no shell involved.
		final String[] cmd = StringUtil.splitAndTrim(postBuildCmd, ' ');
		if (cmd.length == 0)
		{
			// A blank command returns before any directory or log file is touched.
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
		outDirectoryFile = new File(targetDirectory);
		String outArchiveDirFileName = targetDirectory + File.separator + ARCHIVE_DIR;
		outArchiveDirFile = new File(outArchiveDirFileName);

		// Creates the target and Archive directories when absent, as build does.
		if(!outDirectoryFile.isDirectory() && !outDirectoryFile.mkdirs())
		{
			String msg = ResourceFactory.getFormattedString(RF_CLASS, "badDeploymentTargetDir", targetDirectory);
			log.error(msg);
			throw new ServiceException(msg);
		}
		if(!outArchiveDirFile.isDirectory() && !outArchiveDirFile.mkdirs())
		{
			String msg = ResourceFactory.getFormattedString(RF_CLASS, "badDeploymentTargetDir" , outArchiveDirFileName);
			log.error(msg);
			throw new ServiceException(msg);
		}
		try
		{
			//open the log file
			logFile= new File(outDirectoryFile, "build.log");
			// Appends to the same build.log that build writes, so build and deployment lines share
			// one history.
			logfileStream= new FileOutputStream(logFile, true); //append to preserve tracking history;
			deploymentLog= new OutputStreamWriter(logfileStream, "UTF8");
			log.info("Opened Log file " + logFile.getAbsolutePath());
			deploymentLog.write(dt.format(new Date()) + ResourceFactory.getString(RF_CLASS, "deploymentStarted") + lineEnd);

			// A null messages writer is replaced by a local buffer so the exception for a nonzero
			// exit can still carry the collected output.
			if (messages == null)
			{
				messages= new StringWriter();
			}

			final List<String> cmdList= new ArrayList(Arrays.asList(cmd));
			final ProcessBuilder pb= new ProcessBuilder(cmdList);
			// Starting the process can throw IOException, which the Throwable handler below turns
			// into a ServiceException.
			final Process proc= pb.start();

			//spawn a thread to consume errors and positive messages
			class execStreamHandler extends Thread
			{
				Writer log;

				InputStream is;

				String type;

				Writer messages;

				/**
				 * One handler drains one stream of the child process; both share the deployment
				 * log and the messages writer.
				 */
				public execStreamHandler(InputStream is, String type, Writer log, Writer messages)
				{
					this.is= is;
					this.type= type;
					this.log= log;
					this.messages= messages;
				}

				/**
				 * Reads until end of stream, which comes when the child closes that pipe; each
				 * line goes to the console, to messages, and to the log prefixed with its type,
				 * e.g. "ERROR>some text".
				 */
				@Override
				public void run()
				{
					try
					{
						InputStreamReader isr= null;
						BufferedReader br= null;
						isr= new InputStreamReader(is);
						br= new BufferedReader(isr);

						String line= null;
						while ((line= br.readLine()) != null)
						{
							System.out.println(line); // echo the process output to the console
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
						// Failures are only printed, so the thread ends quietly and waitFor in the
						// caller is not interrupted.
						System.err.println("DeploymentBuilder: Unexpected exception while running build log accessor thread: " + e.getMessage());
						e.printStackTrace();
					}
				} // end run()
			} // END class execStreamHandler

			// Stdout and stderr are drained on separate threads so the child cannot block on a
			// full pipe buffer while waitFor waits for it.
			final execStreamHandler errorThread= new execStreamHandler(proc.getErrorStream(), "ERROR", deploymentLog, messages);
			final execStreamHandler outputThread= new execStreamHandler(proc.getInputStream(), "OUTPUT", deploymentLog, messages);

			errorThread.start();
			outputThread.start();

			// Blocks until the child exits; the exit code decides the success or error line
			// written below.
			int exitVal= proc.waitFor();
			if (log.isDebugEnabled())
			{
				log.debug("ExitValue: " + exitVal);
			}
			// Joining after waitFor lets both readers finish writing the remaining output before
			// the log is closed.
			if (outputThread.isAlive())
			{
				outputThread.join();
			}
			if (errorThread.isAlive())
			{
				errorThread.join();
			}

			if (exitVal != 0)
			{
				log.error("1 " + ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date()));
				deploymentLog.write(dt.format(new Date()) + ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date().toString()) + lineEnd);
			}
			else
			{
				deploymentLog.write(dt.format(new Date()) + ResourceFactory.getString(RF_CLASS, "deploymentCompletedSuccessfully") + lineEnd);
			}

			deploymentLog.close();
			deploymentLog= null;
			logfileStream.close();
			logfileStream= null;
			if (exitVal != 0)
			{
				// This ServiceException is caught by the handler below and rewrapped with the same
				// message, the collected output; deploymentLog is already null then, so the
				// finally block adds no second error line.
				throw new ServiceException(messages.getBuffer().toString()); // report all 'recent' messages
			}
		}
		catch (Throwable e)
		{
			// Also catches InterruptedException from waitFor or join.
			log.error("Unexpected exception creating build log file: " + e.getMessage());
			throw new ServiceException(e.getMessage());
		}
		finally
		{
			try
			{
				// deploymentLog is still open only when an exception occurred before the normal
				// close, so an error line is appended here.
				if (deploymentLog != null)
				{
					log.error("2 " + ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date()));
					deploymentLog.write(dt.format(new Date()) + ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date().toString()) + lineEnd);
					deploymentLog.close();
					logfileStream.close();
				}
			}
			catch (Throwable e)
			{
				log.error("Unexpected exception in finally block from creating build log file: " + e.getMessage());
				throw new ServiceException(e.getMessage());
			}
		}
	}

	/**
	 * @return Build
	 */
	public BuildImpl getBuildPackage()
	{
		return buildPackage;
	}

	/**
	 * sets the local storage for the output stream
	 * @param out
	 */
	public void setOutputStream(OutputStreamWriter out)
	{
		this.out= out;
	}
	/**
	 * sets the local storage for the build package
	 * @param buildPackage
	 */
	public void setBuildPackage(BuildImpl buildPackage)
	{
		this.buildPackage= buildPackage;
	}

	/**
	 * sets the local storage for the output directory file
	 * @param outDirectoryFile The outDirectoryFile to set.
	 */
	public void setOutDirectoryFile(File outDirectoryFile)
	{
		this.outDirectoryFile= outDirectoryFile;
	}

	/**
	 * adds a rule to the build package
	 * @param rule rule to add to the build package and set its state for this build
	 */
	@Override
	public void hasBeenBuilt(RuleItem rule)
	{
		// Requires build to have set the build package, since every field of the item comes from
		// it.
		List buildContents= getBuildPackage().getBuildContents();
		BuildItem buildItem= new BuildItem();
		buildItem.setRule(rule);
		buildItem.setBuildId(getBuildPackage().getId());
		buildItem.setCreateTimestamp(getBuildPackage().getCreateTimestamp());
		buildItem.setCreateUser(getBuildPackage().getCreateUser());
		buildItem.setRuleState(rule.getWorkflow().getState());
		// The execution order is the list size before adding, so the first rule built gets 0, the
		// second 1, and so on.
		buildItem.setExecutionOrder(buildContents.size());
		Map slots= rule.getRuleFiredSlotsByTenantMultiOrgId();
		Integer tenantMultiOrgId= getBuildPackage().getTenantMultiOrgId();
		// The rule must have a fired slot for the build's tenant multi-org id; without one the
		// lookup returns null and the cast-and-call throws.
		java.lang.Integer slot= ((RuleFiredSlotImpl)slots.get(tenantMultiOrgId)).getId();
		buildItem.setRuleSlotId(slot);
		buildItem.setBusinessUnitId(rule.getBusinessUnitId());
		buildContents.add(buildItem);
		// Each item is written through the DAO as soon as it is added, instead of in one batch at
		// the end.
		dao.update("createBuildPackage", buildItem);
	}

	/**
	 * Analyzes the rules and refreshes the map that records which rules can be deployed for each rule type.
	 */
	protected void initDeployableRules() throws ServiceException
	{
		// Only the first call fills the map; later calls reuse it, so changes to rules during a
		// builder's life are not picked up.
		if (deployableRules == null)
		{
			deployableRules= new HashMap();
// don't even query 'em if we are just gen'ing the stub file
			if (stubFile)
			{
				// Stub mode leaves an empty map, so no rule is deployable.
				return;
			}

			Collection ruleTypes= rulesService.getRuleTypes();
			for (final Iterator it= ruleTypes.iterator(); it.hasNext();)
			{
				final RuleType ruleType= (RuleType)it.next();
				// distinguish between testing rules and production rules; testing rules are only deployed when deploy_testing_rules_ind is set
					boolean deployTestingRules = Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind")).booleanValue();
					// A null testing list is passed when testing rules are not deployed.
					List testingRules = (deployTestingRules ? new ArrayList() : null);
					List productionRules = new ArrayList();
					ruleRepositoryService.getRulesInExecutionOrder(ruleType, productionRules, testingRules , getTenantRootMultiOrgNode().getKey());
					if (deployTestingRules)
					{
						// Testing rules are appended after production rules, so they come after
						// them in the per-type list.
						productionRules.addAll(testingRules);
					}
					// Keyed by rule type id; each value is the ordered list of rules to deploy for
					// that type.
					deployableRules.put(ruleType.getId(), productionRules);
				}
			}
		}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.Builder#getCreateUser()
	 */
	@Override
	public String getCreateUser()
	{
   // Valid only after build has called setBuildPackage; these getters read the current build.
   return getBuildPackage().getCreateUser();
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.Builder#getID()
	 */
	@Override
	public Integer getID()
	{
		return getBuildPackage().getId();
	}

	/**
	 * @return timestamp
	 * @see com.ralnoro.finserv.creditfraud.rules.service.Builder#getCreateTimestamp()
	 */
	@Override
	public Date getCreateTimestamp()
	{
		return getBuildPackage().getCreateTimestamp();
	}

	private boolean includeAllVariablesEverDeployed()
	{
		// Always true, so every variable and segment lookup in this builder asks for all variables
		// ever deployed.
		return true;
	}

	/**
	 * No combined component field values are generated for a deployment.
	 */
	@Override
	public Map<String, Set<String>> getCombinedComponentFieldValues() throws ServiceException
	{
		return new HashMap<String, Set<String>>();
	}

	/**
	 * A deployment reads, passes and archives no extra variables; these overrides each return a
	 * new empty list.
	 */
	@Override
	public List getVarsToReadFromInput() throws ServiceException
	{
		return new ArrayList<SystemVariable>();
	}

	@Override
	public List getAdditionalVarsToPass() throws ServiceException
	{
		return new ArrayList<SystemVariable>();
	}

	@Override
	public List getAdditionalVarsToArchive() throws ServiceException
	{
		return new ArrayList<SystemVariable>();
	}

	/**
	 * return a list of var names for which metadata must be produced, including messageAPI fields used elsewhere
	 */
	public List getVarsToDefineMetadataFor() throws ServiceException
	{
		// Header field definitions matching the "v##" prefix; each is combined with every
		// deployable user variable below.
		final List<Map<String, Object>> headers= rulesService.getDefinedFields(new String[]{"v##"});
		final Set names= new HashSet();
		for (final Object var : getDeployableUserVariables(includeAllVariablesEverDeployed()).values())
		{
			final String name= ((SystemVariable)var).getFieldName();
			names.add(name);
			for (final Map<String, Object> headerVar : headers)
			{
				// Keeps the variable's first three characters and the header name after its first
				// three, e.g. variable "u05_amt" with header "v##_hdr" gives "u05_hdr"; a variable
				// name shorter than three characters would throw here.
				names.add(name.substring(0, 3) + ((String)headerVar.get("fieldName")).substring(3));
			}
		}
		if (log.isDebugEnabled())
		{
			log.info("Used user vars+headers: " + names);
		}

		// Adds the template-prefixed fields that do not match the user-variable name pattern.
		for (final Iterator it= rulesService.getDefinedFields(Arrays.asList(TEMPLATE_PREFIXES), false).iterator(); it.hasNext();)
		{
			final Map row= (Map)it.next();
			final String name= (String)row.get("fieldName");
			if (!RulesConstants.USER_VARIABLE_NAME_PATTERN.matcher(name).matches()) // only the non-user-vars
			{
				names.add(name);
			}
		}
		if (log.isDebugEnabled())
		{
			log.info("System vars: " + names);
		}

		//and add the vital fields
		names.addAll(Arrays.asList(getVitalFieldsToRead()));
		if (log.isDebugEnabled())
		{
			log.info("Vital vars: " + names);
		}

		//and the key names
		final List segments= getDeployableUserSegments(includeAllVariablesEverDeployed());
		for (Iterator it= segments.iterator(); it.hasNext();)
		{
			UserSegment seg= (UserSegment)it.next();
			List<String> keyNames= seg.getSegmentKeyFieldNames();
			names.addAll(keyNames);
		}
		if (log.isDebugEnabled())
		{
			log.info("Key vars: " + names);
		}

		// Sort out the model-data fields that have a prefix before "_model_data"
		final List survivors= new ArrayList();
		for (Iterator it= names.iterator(); it.hasNext();)
		{
			final String name= (String)it.next();
			// Keeps names without "_model_data" (index -1) or starting with it (index 0);
			// "abc_model_data" has index 3 and is dropped.
			if (name.indexOf("_model_data") <= 0)
			{
				survivors.add(name);
			}
			// Runs for every name, including dropped ones, so "abc_model_data" still contributes
			// "abc_seg_id_version".
			survivors.add(name.substring(0, 3) + "_seg_id_version");
		}
		if (log.isDebugEnabled())
		{
			log.info("Surviving vars: " + survivors);
		}
		return survivors;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.Builder#getParmValues(java.lang.String)
	 */
	@Override
	public List getParmValues(String parmType) throws ServiceException
	{
		List valueList= new ArrayList();
		// Parm names are trimmed and compared case-insensitively, so " userSegmentKeysMapping "
		// matches the keys mapping branch.
		parmType= parmType.trim();
		//** pass all the value substitution lines to the generator so that
		//it can generate the template values.
		if (parmType.equalsIgnoreCase("PERISHABLEVARIABLEARRAYDECLARATIONS"))
		{
			// Takes the deployable user variables, the current build id and the trimmed tenant
			// key, so it needs the build package set first.
			valueList.add(rulesService.getPerishableVariableArrayDeclarations(getDeployableUserVariables(includeAllVariablesEverDeployed()), false, getID(), tenantRootMultiOrgNode.getKey().trim()));
		}
		else if (parmType.equalsIgnoreCase("USERSEGMENTLENSMAPPING"))
		{
			valueList= getUserSegmentInfoMapping(SegmentAttribute.LENGTH, false, includeAllVariablesEverDeployed());
		}
		else if (parmType.equalsIgnoreCase("USERSEGMENTKEYSMAPPING"))
		{
			valueList= getUserSegmentInfoMapping(SegmentAttribute.KEY_NAME, false, includeAllVariablesEverDeployed());
		}
		else if (parmType.equalsIgnoreCase("USERSEGMENTKEYFMTSMAPPING"))
		{
			valueList= getUserSegmentInfoMapping(SegmentAttribute.KEY_FORMAT, false, includeAllVariablesEverDeployed());
		}
		else if (parmType.equalsIgnoreCase("USERSEGMENTVARSMAPPING"))
		{
			valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.NAME, false, includeAllVariablesEverDeployed()));
		}
		else if (parmType.equalsIgnoreCase("USERSEGMENTVARFMTSMAPPING"))
		{
			valueList.addAll(getUserSegmentVarsMapping(VariableAttribute.FORMAT, false, includeAllVariablesEverDeployed()));
		}
		else if (parmType.equalsIgnoreCase("USERVARIABLENAMESMAPPING"))
		{
			valueList.add(getUserVariableNamesMapping(includeAllVariablesEverDeployed()));
		}
		else if (parmType.equalsIgnoreCase("USEBUSINESSNAMES"))
		{
			// Deployments always receive the value "0" for this parm.
			valueList.add("0");
		}
		else if (parmType.equalsIgnoreCase("OSELOOKUPLISTS"))
		{
			// *** fetch the text values for the lookup list values for any items that are lookup fields
			if (!stubFile)
			{
				// Passes the negation of deploy_testing_rules_ind; stub builds return an empty
				// list for this parm.
				valueList.add(rulesService.getLookupListDefinitionDataLines("ose", !Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind")).booleanValue(), false , null, deployableRules));
			}
		}
		else if (parmType.equalsIgnoreCase("FIELDSDICTIONARY"))
		{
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
			valueList.add(Integer.valueOf(375));
		}
		else if (parmType.equalsIgnoreCase("UserVariableSegmentCount"))
		{
			valueList.add(rulesService.getMaxUserSegmentCounts().getWorkingMaxUserSegments());
		}
		else if (parmType.equalsIgnoreCase("UserVariableSegmentZ2s"))
		{
			valueList.add(rulesService.getUserSegmentZ2s(tenantRootMultiOrgNode));
		}
		else if (PARMS_TO_IGNORE.contains(parmType.toLowerCase()))
		{
// estimation parms are ignored: this is a deployment, not an estimation
		}
		else
		{
			// Any parm not matched above or in PARMS_TO_IGNORE stops the build.
			throw new ServiceException("Unrecognized parmType for DeploymentBuilder: " + parmType);
		}
		// Ignored parms and stub lookup lists come back as an empty list.
		return valueList;
	}

	/** 
	 * @see com.ralnoro.finserv.creditfraud.rules.service.Builder#getMessageApiDictionary(java.lang.String)
	 */
	@Override
	public List getMessageApiDictionary(String dictionaryType) throws ServiceException
	{
		// Delegates to the two-argument overload with false, as getParmValues does.
		return getMessageApiDictionary(dictionaryType, false);
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.Builder#getMultiOrgDictionary()
	 */
	@Override
	public List getMultiOrgDictionary() throws ServiceException
	{
		try
		{
			MultiOrgNode root;
			// Stub mode builds a fixed in-memory root instead of querying the multi-org service.
			if (isStubFile())
			{
				root= new MultiOrgNode();
				root.setId(1);
				root.setName("GLOBAL");
				root.setLabel("Global");
				root.setVersion(3);
			}
			else
			{
				root= _multiOrgService.getMultiOrgHierarchyRoot();
			}
			return getMultiOrgDictionary(root);
		}
		catch (OptimisticLockException e)
		{
			e.printStackTrace();
			// On an optimistic lock failure the stack trace is printed and callers receive null
			// rather than a dictionary.
			return null;
		}
	}
}
