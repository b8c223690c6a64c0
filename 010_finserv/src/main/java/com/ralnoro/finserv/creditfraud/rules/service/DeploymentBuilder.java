/*
 * Generates rule deployment scripts and runs the command that deploys them. build() takes these
 * steps in order. It loads the deployable rules, variable maps and message metadata. It records a
 * Build row, unless this is a stub build. It then streams a classpath template through a
 * TemplateHandler and CodeGenerator, and both call back into this builder. While parsing, the
 * template asks getParmValues for parameter values, and hasBeenBuilt records each rule written as
 * a BuildItem. deploy() runs an external post-build command, and removeBuildsOlderThan deletes old
 * build files and their rows. build() and deploy() both append start and outcome lines to
 * build.log in the target directory.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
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
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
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

/**
 *  Builder that generates deployment packages from the rules templates.
 */

public class DeploymentBuilder extends BuilderImpl {

    /**
     * Class key passed to ResourceFactory for every message, status string and date pattern looked
     * up in this file.
     */
    private final static Class RF_CLASS = DeploymentBuilder.class;

       /**
        * The build currently being generated, set by build() through setBuildPackage. hasBeenBuilt
        * and the getters read this field, so it must be set before parsing starts.
        */
       private BuildImpl     buildPackage;
       /**
        * Set by setOutDirectoryFile during build(); build() itself works with its own local
        * variable of the same name.
        */
       File outDirectoryFile = null;
       /**
        * Writer set only through setOutputStream; build() writes the generated script through its
        * own local writer instead.
        */
       java.io.OutputStreamWriter out = null;

       /**
        * Template parser created anew by each build() call and kept on the builder after the call
        * returns.
        */
       TemplateHandler parser;

       /** The set of parms for which we have no parameter handling, so they are accepted without error. They must be
        * entered in lower case, since incoming parm types are lower cased before they are compared.
        */
       private final static Set PARMS_TO_IGNORE = new HashSet(Arrays.asList(new String[]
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
           "estimation_sample"
       }));

       /**
        * Timestamp format for the lines deploy() writes to build.log; build() creates its own
        * formatter from the same pattern key.
        */
       private final SimpleDateFormat dt = new SimpleDateFormat(ResourceFactory.getString(RF_CLASS, "logDatePattern"));
       private static final java.text.DecimalFormat Z2 = new java.text.DecimalFormat("00");

       private final Log log = LogFactory.getLog( getClass().getName() );


       /**
        * Throws ServiceException only if the superclass constructor does; this constructor adds
        * nothing of its own.
        */
       public DeploymentBuilder() throws ServiceException
       {
           super();
       }
       /***************************************************
        * @param outputDirectory
        * @param systemOfRecordID
        * @return true if a stub deployment sas file is available in the outputDirectory.
        */
       public static boolean stubFileExists( String outputDirectory, String systemOfRecordID )
       {
           String stubRulesFilename = getStubFilename( "A");

           // Looks for the stub file directly inside outputDirectory; if that directory does not
           // exist, this also returns false.
           return new File( new File(outputDirectory), stubRulesFilename).exists();
       }

      /*************************************************************************************
       * Forms the stub filename.
       * 
       * @param systemOfRecordID
       * @return the stub filename
       *************************************************************************************/
      private static String getStubFilename(String systemOfRecordID) { return systemOfRecordID + "_no_rules.sas"; }

     /**
      * Returns the in-memory BuildImpl. For a stub build it has id 0 and is never persisted. Any
      * failure is rethrown as a ServiceException that carries only the message of the original
      * exception.
      */
     public BuildImpl build( String templateName, String targetDirectory ) throws ServiceException {

          BuildImpl buildPackage = null;

          // These three loads must come first: code generation reads the deployable rules, the
          // variable maps and the metadata for the fields named by getVarsToDefineMetadataFor.
          initDeployableRules();
          initDeployableVariableMaps(includeAllVariablesEverDeployed(), stubFile, getTenantRootMultiOrgNode().getId());
          initMessageMetadata(getVarsToDefineMetadataFor());

           InputStream in = null;
           File outDirectoryFile = null;
           java.io.OutputStreamWriter buildLog = null;
           java.text.SimpleDateFormat dateFormatter = null;
           FileOutputStream outfileStream = null;
           File outFile = null;
           FileOutputStream logfileStream = null;
           File logFile = null;

           // The zero-length array only fixes the element type for toArray, so the result holds
           // every rule type in the collection's iteration order.
           RuleTypeImpl[] ruleTypes = new RuleTypeImpl[0];
           ruleTypes = (RuleTypeImpl[]) rulesService.getRuleTypes().toArray( ruleTypes );

           // The tenant root key, trimmed, becomes the base of the script file names. A key made
           // of spaces only trims to empty and is rejected.
           String deploymentPackageName = tenantRootMultiOrgNode.getKey().trim();

           if (deploymentPackageName == null || deploymentPackageName.length() == 0)
           {
               log.error( ResourceFactory.getFormattedString( RF_CLASS, "noSystemOfRecordID", (Object[]) null ) );
               throw new ServiceException( ResourceFactory.getFormattedString( RF_CLASS, "noSystemOfRecordID", (Object[]) null ) );
           }

           try
           {
           in = this.getClass().getClassLoader().getResourceAsStream( "com/ralnoro/finserv/creditfraud/rules/service/templates/" + templateName );

           // The template is a classpath resource under the templates package, so a missing name
           // shows up here as a null stream.
           if (in == null)
           {
              throw new ServiceException( "Unable to find com/ralnoro/finserv/creditfraud/rules/service/templates/" + templateName + " in WAR" );
           }

           outDirectoryFile = new File( targetDirectory );
           // An existing directory is accepted as it is. Otherwise the whole path is created, and
           // a failure, or a path that names a plain file, stops the build.
           if (!outDirectoryFile.isDirectory() && !outDirectoryFile.mkdirs())
           {
               log.error( ResourceFactory.getFormattedString( RF_CLASS, "badDeploymentTargetDir", targetDirectory ) );
               throw new ServiceException( ResourceFactory.getFormattedString( RF_CLASS, "badDeploymentTargetDir", targetDirectory ) );
           }
           /*-------------------------------------------------------------------
            * Create an instance of the Build object, and persist it; a stubFile is never written to the DB.
            *-------------------------------------------------------------------*/
           buildPackage = new BuildImpl();
              // This timestamp and the creating user are later copied onto every BuildItem by
              // hasBeenBuilt.
              buildPackage.setCreateTimestamp( new Date() );

             // the stub file gets a fixed creating user
              if (isStubFile())
              {
                  // The stub build always records the same fixed creating user, whoever runs it.
                  buildPackage.setCreateUser("Example Vendor");
              }
              else
              {
                  buildPackage.setCreateUser( createUser );
              }

              // The status stays in progress until the finally block sets it to completed, whether
              // or not the build succeeded.
              buildPackage.setStatus( ResourceFactory.getString( RF_CLASS, "statusInProgress" ) );
              buildPackage.setDeleted( false );
              // The lock version starts at 0 and is raised by one in memory after each successful
              // update in the finally block.
              buildPackage.setLockVersion( new Short( (short)0 ) );
              buildPackage.setTenantMultiOrgId( tenantRootMultiOrgNode.getId() );
              // Only a persisted build gets a database row; after this call the package's id is
              // what names the file and stamps the perishable variables.
              if (!stubFile )
              {
                 dao.create( "createBuild", buildPackage );
              }
              else
              {
                 // stub builds are not persisted, so they get id 0
                 buildPackage.setId( new Integer( 0 ) );
              }

              /*-------------------------------------------------------------------
               * Once the Build object is recorded, stamp the perishable variables with the build number
               * and the updating user. Not done for a stub file.
               *-------------------------------------------------------------------*/
              if (!stubFile)
              {
                 // Parameters for the statement that stamps perishable variables with this build's
                 // number and the current user. It runs only after the Build row is created, so
                 // the number is already known.
                 Map perishableVariableParms = new HashMap();
                    perishableVariableParms.put( "build_number", buildPackage.getId() );
                    perishableVariableParms.put( "user", createUser );

                 dao.updateMultiple( "updatePerishableVariableBuildNumbers", perishableVariableParms );
              }

             // build.log is opened in append mode, so it keeps the history of every build and
             // deploy run against this directory.
             logFile = new File( outDirectoryFile, "build.log" );
             logfileStream = new FileOutputStream( logFile, true ); // true = append
             // The log is always UTF-8, while the script itself uses the configured Java charset
             // opened below.
             buildLog = new java.io.OutputStreamWriter( logfileStream, "UTF8" );
             dateFormatter = new java.text.SimpleDateFormat( ResourceFactory.getString( RF_CLASS, "logDatePattern" ) );

           /*-------------------------------------------------------------------
            * Set the build package and output directory
            *----------------------------------------------------------------*/
         setBuildPackage( buildPackage );
         // The field is set, not the local variable, so that callbacks from the parser and
         // generator see this build's directory.
         setOutDirectoryFile( outDirectoryFile );

         // Hands the repository service to the setter of that name before the generator is
         // configured.
         setRuleRepositorySevice( ruleRepositoryService );

           /*-------------------------------------------------------------------
            * Set up the code generator
            *----------------------------------------------------------------*/
         CodeGenerator codeGenerator = new CodeGenerator();
         // The generator gets its own services and the tenant key, and a back-reference to this
         // builder for the parameter and rule callbacks.
         codeGenerator.setQueueService( queueService );
         codeGenerator.setMultiOrgService( _multiOrgService );
         codeGenerator.setRulesService( rulesService );
         codeGenerator.setDataMaskingService( dataMaskingService );
         codeGenerator.setTenantMultiOrgNodeKey( tenantRootMultiOrgNode.getKey() );

         codeGenerator.setDAO( getDAO() );
         codeGenerator.setBuilder( this );

         // A new parser is made for each build, so no state from an earlier template is carried
         // over.
         parser = new TemplateHandler();
           /*-------------------------------------------------------------------
            * Hand the code generator, this builder and the rule types to the template parser.
            *----------------------------------------------------------------*/
         parser.setCodeGenerator( codeGenerator );
         // The parser gets both the generator and this builder, plus the rule types in the array
         // order fixed above.
         parser.setBuilder( this );
         parser.setRuleTypes(ruleTypes);

         // This all-'#' pattern prints the id with no grouping separators and no padding: id 42
         // becomes "42", and 12345678 stays "12345678".
         String pattern = "########";
         java.text.DecimalFormat myFormatter = new java.text.DecimalFormat(pattern);
         String deploymentFilename;

         // stub builds use an unversioned file name
         if (stubFile)
         {
             // For a stub build, the tenant key "ABC" gives the file name "ABC_no_rules.sas", with
             // no build number in it.
             deploymentFilename = getStubFilename(deploymentPackageName);
         }
         else
         {
             // A normal build with key "ABC" and id 42 writes "ABC_42.sas". removeBuildsOlderThan
             // must produce exactly this form to find the file again.
             deploymentFilename = deploymentPackageName + "_" + myFormatter.format(buildPackage.getId()) + ".sas";
         }
         // FileOutputStream without append overwrites any file left earlier under the same name;
         // this matters for the stub name, which never changes.
         outFile = new File( outDirectoryFile, deploymentFilename );
         outfileStream = new FileOutputStream( outFile );

         // The script is encoded with the charset named by this property, and the same name is
         // written into the trailer line.
         String javaEncoding = rulesService.getProperty( "midtier_encoding_charset_name_for_java" );
         java.io.OutputStreamWriter out = new java.io.OutputStreamWriter( outfileStream, javaEncoding );

         // Parsing drives the whole generation: while writing to the output, the template calls
         // back into getParmValues and hasBeenBuilt.
         parser.parse( in, out );
         // The trailer is written after parsing, and the writer is closed before the copy, so
         // the copied file is complete.
         out.write("/* Ended encoding " + javaEncoding + " */\n\n");

         // The writer is closed, and its buffer flushed, before the copy below. Copying sooner
         // could produce a truncated file.
         out.close();
         out = null;


         if (!stubFile)
         {
             // the versioned build file is copied to the unversioned package name
             File uploadFile = new File( outDirectoryFile, deploymentPackageName + ".sas" );
             // Files.copy without options fails if the target exists, so any earlier unversioned
             // copy is deleted first.
             if (uploadFile.exists())
             {
                 uploadFile.delete();
             }
             // For a build with key "ABC" and id 42, "ABC_42.sas" is copied to "ABC.sas", which
             // always holds the latest build.
             java.nio.file.Files.copy( outFile.toPath(), uploadFile.toPath() );
         }


         /*-------------------------------------------------------------------
          * Record the successful completion in the build log.
          *-------------------------------------------------------------------*/
         buildLog.write(dateFormatter.format( new Date() ) +
                        ResourceFactory.getFormattedString(RF_CLASS, "buildCompletedSuccessfully",
                                                 new Date().toString() ) +
                        lineEnd);
         // Setting buildLog to null marks success. The finally block writes its "completed with
         // errors" line only while buildLog is still non-null.
         buildLog.close();
         buildLog = null;
         logfileStream.close();
         logfileStream = null;

       } catch (ParserConfigurationException e) {
           // Each checked failure is logged, its stack trace printed, and it is rethrown as a
           // ServiceException that keeps only the message text.
           log.error("Exception while attempting to build new deployment file: " + e.getMessage());
           e.printStackTrace();

           throw new ServiceException( e.getMessage());
       } catch (org.xml.sax.SAXException e) {
           log.error("Exception while attempting to build new deployment file: " + e.getMessage());
           e.printStackTrace();

           throw new ServiceException(e.getMessage());
       } catch (java.io.FileNotFoundException e) {
           log.error("Exception while attempting to build new deployment file: " + e.getMessage());
           e.printStackTrace();

           throw new ServiceException(e.getMessage());
       } catch (java.io.UnsupportedEncodingException e) {
           log.error("Exception while attempting to build new deployment file: " + e.getMessage());
           e.printStackTrace();

           throw new ServiceException(e.getMessage());
       } catch (java.io.IOException e) {
           log.error("Exception while attempting to build new deployment file: " + e.getMessage());
           e.printStackTrace();

           throw new ServiceException(e.getMessage());
       } catch (Throwable e) {
           // Throwable also catches runtime exceptions and errors from the parser or generator, so
           // every failure reaches the caller as a ServiceException.
           log.error("Unexpected exception while attempting to build new deployment file: " + e.getMessage());
           e.printStackTrace();
           throw new ServiceException(e.getMessage());
       } finally {
           // This cleanup runs after success and after failure alike. Any exception raised in it
           // replaces whatever exception was already on its way out.
           try
           {
           // buildPackage is still null only if the failure came before the BuildImpl was created,
           // such as a missing template or an unusable directory.
           if (buildPackage != null)
           {
              // The status is set to completed even when the build failed; the outcome only shows
              // up in build.log.
              buildPackage.setStatus(ResourceFactory.getString( RF_CLASS, "statusCompleted" ));
              // A persisted build has its id from the create call and a stub build has id 0, so
              // this check passes whenever the package exists.
              if (buildPackage.getId() != null)
              {
                 Date date = new Date();
                 buildPackage.setLastUpdateTimestamp( date );
                 buildPackage.setLastUpdateUser( createUser );
                 // Only persisted builds are updated, so the stub build never touches the
                 // database.
                 if (!stubFile)
                 {
                    if (log.isDebugEnabled())
                    {
                        log.info( "buildPackage=" + buildPackage );
                    }
                    dao.update( "updateBuild", buildPackage );
                    // The lock version is raised in memory after the update, so a later update of
                    // the same object carries the matching version.
                    short lockVersion = (short) (buildPackage.getLockVersion().shortValue() + 1);
                    buildPackage.setLockVersion( new Short( lockVersion ) );
                 }
              }
           }
           // buildLog is still open only when the build failed after the log was opened; the line
           // is stamped and the log files closed here.
           if (buildLog != null) {
               log.error( "0 " + ResourceFactory.getFormattedString(RF_CLASS, "buildCompletedWithErrors", new Date() ));
               buildLog.write(dateFormatter.format( new Date() ) +
                              ResourceFactory.getFormattedString(RF_CLASS, "buildCompletedWithErrors",
                                                       new Date().toString() ) +
                              lineEnd );
               buildLog.close();
               logfileStream.close();
           }
           }catch (Throwable e) {
            // A failure during cleanup is logged and turned into a ServiceException.
            log.error("Exception in finally block while attempting to build new deployment file: " + e.getMessage());
            e.printStackTrace();

            throw new ServiceException(e.getMessage());
        }
       }
       // Reached only when no exception was thrown. The returned package is the same object that
       // the buildPackage field holds.
       return buildPackage;
   }

   /*************************************************************************************
    * Deletes the deployment files of the expired builds from the target directory, then removes
    * the builds whose files were deleted from the database.
    *************************************************************************************/
   public void removeBuildsOlderThan (String targetDirectory, List expiredBuildIds) throws ServiceException
   {
       // The directory must already exist; unlike build() and deploy(), this method never creates
       // it.
       File targetDirectoryFile = new File( targetDirectory );
       if (!targetDirectoryFile.isDirectory())
       {
           log.error( ResourceFactory.getFormattedString(RF_CLASS, "missingDeploymentTargetDir", targetDirectory ));
           throw new ServiceException( ResourceFactory.getFormattedString(RF_CLASS, "missingDeploymentTargetDir", targetDirectory ));
       }

       // File names are built from the system-of-record id, which must be non-empty.
       String systemOfRecordID = rulesService.getSystemOfRecordID();
       if (systemOfRecordID == null || systemOfRecordID.length() == 0)
       {
           log.error( ResourceFactory.getFormattedString(RF_CLASS, "noSystemOfRecordID", (Object[]) null ) );
           throw new ServiceException( ResourceFactory.getFormattedString(RF_CLASS, "noSystemOfRecordID", (Object[]) null ) );
       }

       // Only builds whose file was deleted here are collected; missing or undeletable files are
       // logged as warnings and skipped.
       List successfullyDeletedBuildFile = new ArrayList();

       // Each element must be a Long, or the cast throws ClassCastException. An empty list deletes
       // nothing and makes no database calls.
       for (Iterator it = expiredBuildIds.iterator(); it.hasNext();)
       {
           // The value is cut down to an int before formatting, so it must fit in an int for the
           // name to match the one build() wrote.
           Long buildId = (Long) it.next();
           String pattern = "########";
           java.text.DecimalFormat myFormatter = new java.text.DecimalFormat(pattern);
           // With system-of-record id "ABC" and build id 42, this targets "ABC_42.sas". The
           // unversioned "ABC.sas" copy is never removed.
           String deploymentFilename = systemOfRecordID + "_" + myFormatter.format(buildId.intValue()) + ".sas";
           File expiredFile = new File( targetDirectoryFile, deploymentFilename );
           // When the file is missing, the build's database rows stay in place.
           if (expiredFile.exists())
           {
               // File.delete reports failure by returning false, not by throwing; the build's rows
               // are kept in that case.
               if (expiredFile.delete())
               {
                   successfullyDeletedBuildFile.add(buildId);
               }
               else
               {
                   log.warn( "Unable to delete build: " + deploymentFilename);
               }
           }
           else
           {
               log.warn( "Unable to find build: " + deploymentFilename);
           }
       }

       // only remove from the database the builds whose files were removed from disk
       if (!successfullyDeletedBuildFile.isEmpty())
       {
           // Both statements get the same list of ids under the key "buildIds".
           HashMap deleteParams = new HashMap();
           deleteParams.put("buildIds", successfullyDeletedBuildFile);
           // The build items are deleted before their builds.
           dao.deleteMultiple("deleteBuildItems", deleteParams);
           dao.deleteMultiple("deleteBuilds", deleteParams);
       }
   }
   /*************************************************************************************
    * Runs the post-build command and records its output and outcome in build.log.
    *************************************************************************************/
   public void deploy (String targetDirectory, String postBuildCmd, StringWriter messages) throws ServiceException
   {
      java.io.OutputStreamWriter deploymentLog = null;
      FileOutputStream logfileStream = null;
      File logFile = null;

      File outDirectoryFile = null;

      // The command is split on single spaces and trimmed, so no argument may contain a space;
      // quotes get no special treatment.
      String[] cmd = StringUtil.splitAndTrim(postBuildCmd, ' ');
      // An empty command returns at once, without creating the directory or writing to build.log.
      if (cmd.length == 0)
      {
          return;
      }

      if (log.isDebugEnabled())
      {
          log.debug("Executing: ");
          for (int ii = 0; ii < cmd.length; ii++)
          {
              log.debug( cmd[ii] );
          }
      }

      // The target directory is created if needed, just as in build(), before the shared build.log
      // is opened there.
      outDirectoryFile = new File( targetDirectory );
      if (!outDirectoryFile.isDirectory() && !outDirectoryFile.mkdirs())
      {
          log.error( ResourceFactory.getFormattedString( RF_CLASS, "badDeploymentTargetDir", targetDirectory ) );
          throw new ServiceException( ResourceFactory.getFormattedString( RF_CLASS, "badDeploymentTargetDir", targetDirectory ) );
      }
      try
      {
         logFile = new File( outDirectoryFile, "build.log" );
         // Appending keeps earlier build and deploy entries in the same log file.
         logfileStream = new FileOutputStream( logFile, true ); // true = append
         deploymentLog = new java.io.OutputStreamWriter( logfileStream, "UTF8" );

         log.info("Opened Log file " + logFile.getAbsolutePath() );
         // The start line uses the shared dt formatter; each later outcome line is likewise
         // prefixed with a timestamp.
         deploymentLog.write(dt.format(new Date()) + ResourceFactory.getString(RF_CLASS, "deploymentStarted") + lineEnd);


         // If the caller passes no buffer, a local one still gathers the output for the exception
         // message below; the caller just never sees it.
         if (messages == null ) messages = new StringWriter();

         List<String> cmdList = new ArrayList<>(Arrays.asList( cmd ));
         // ProcessBuilder runs the program directly, with no shell, so cmd[0] must name an
         // executable.
         ProcessBuilder pb = new ProcessBuilder(cmdList);
         Process proc = pb.start();

         // copies a process stream to stdout, the messages and the deployment log
         class execStreamHandler extends Thread
         {
             /**
              * This Writer is the deployment log; inside the handler it hides the class's logger
              * of the same name.
              */
             Writer log;
             InputStream is;
             String type;
             Writer messages;

             /**
              * A null log or messages writer is allowed and just skips that destination; the input
              * stream must not be null.
              */
             public execStreamHandler( InputStream is, String type, Writer log, Writer messages )
             {
                 this.is = is;
                 this.type = type;
                 this.log = log;
                 this.messages = messages;
             }

             /**
              * Reads until the process closes the stream. Each line goes to standard out, to the
              * messages buffer, and to the log tagged with its stream type.
              */
             public void run()
             {
                 try
                 {
                     InputStreamReader isr = null;
                     BufferedReader br = null;


                     // InputStreamReader without a charset decodes the process output with the
                     // platform default encoding.
                     isr = new InputStreamReader( is );
                     br = new BufferedReader( isr );

                     String line = null;

                     // The loop ends at end of stream, which comes when the process closes its
                     // side of the pipe, normally when it exits.
                     while ((line = br.readLine()) != null)
                     {
                         // Every line also goes to the JVM's standard output, whatever the log
                         // settings.
                         System.out.println( line );

                         if (messages != null)
                         {
                             // Both handler threads append to the same messages buffer, so stdout
                             // and stderr lines may come out interleaved.
                             messages.write( line + lineEnd );
                         }

                         if (log != null)
                         {
                             // With stream type "ERROR" and line "x", the log gets "ERROR>x"
                             // followed by the line ending.
                             log.write( type + ">" + line + lineEnd );
                         }
                     }
                 }
                 catch (Throwable e)
                 {
                     /*-------------------------------------------------------------------
                      * Failures here are reported but do not stop the deployment.
                      *-------------------------------------------------------------------*/
                     System.err.println("DeploymentBuilder: Unexpected exception while running build log accessor thread: " + e.getMessage());
                     e.printStackTrace();
                 }
             }
         }

         // stderr and stdout are read on separate threads so that neither pipe fills up and blocks
         // the process while waitFor runs.
         execStreamHandler errorThread = new execStreamHandler(proc.getErrorStream(), "ERROR", deploymentLog, messages);
         execStreamHandler outputThread = new execStreamHandler(proc.getInputStream(), "OUTPUT", deploymentLog, messages);

         // The readers start before waitFor; if they started afterwards, a process with a lot of
         // output could stall forever.
         errorThread.start();
         outputThread.start();

         // Blocks until the process ends; an interrupt leaves through the Throwable handler as a
         // ServiceException.
         int exitVal = proc.waitFor();

         if (log.isDebugEnabled()) log.debug( "ExitValue: " + exitVal );

         // Joining the readers makes sure all output has reached the log and buffer before the
         // outcome line is written and the log closed.
         if (outputThread.isAlive())
         {
             outputThread.join();
         }

         if (errorThread.isAlive())
         {
             errorThread.join();
         }

         // Any non-zero exit code counts as a failure; exit code 0 is the only success.
         if (exitVal != 0)
         {
             log.error( "1 " + ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date() ));
             deploymentLog.write(dt.format( new Date() ) +
                                 ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date().toString() ) +
                                 lineEnd );
         }
         else
         {
             deploymentLog.write(dt.format( new Date() ) +
                              ResourceFactory.getString(RF_CLASS, "deploymentCompletedSuccessfully" ) +
                              lineEnd);
         }

         // Nulling both references tells the finally block that the log is already closed, so it
         // writes no extra error line.
         deploymentLog.close();
         deploymentLog = null;
         logfileStream.close();;
         logfileStream = null;

         // The text of the exception is all the gathered process output; the catch below rewraps
         // it and keeps the same message.
         if (exitVal != 0)
         {
             // Send the message to the caller, as well as having logged it already.
             throw new ServiceException(messages.getBuffer().toString());
         }
       } catch (Throwable e) {
           // Every failure is logged under the heading of creating the log file, including a
           // non-zero exit code and a failure to start the process.
           log.error("Unexpected exception creating build log file: " + e.getMessage() );
           throw new ServiceException(e.getMessage());
       } finally {
           try
           {
               // The log is still open only if a failure came between opening it and closing it,
               // so this error line never follows a normal close.
               if (deploymentLog != null)
              {
                  log.error( "2 " + ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date() ));
                  deploymentLog.write(dt.format( new Date() ) +
                                      ResourceFactory.getFormattedString(RF_CLASS, "deploymentCompletedWithErrors", new Date().toString() ) +
                                      lineEnd );
                  deploymentLog.close();
                  logfileStream.close();;
              }
           } catch (Throwable e) {
               // A failure while writing or closing the log here is itself rethrown as a
               // ServiceException.
               log.error("Unexpected exception in finally block from creating build log file: " + e.getMessage() );
               throw new ServiceException(e.getMessage());
           }
     }

   }

   /**
    * Returns the build set by the latest build() call, or null before the first one.
    */
   public BuildImpl getBuildPackage() {return this.buildPackage;}
   /**
    * Sets the field only; build() writes through its own local writer.
    */
   public void setOutputStream( java.io.OutputStreamWriter out ) {this.out = out;}

   /**
    * The parser, generator and hasBeenBuilt reach the current build through this field.
    */
   public void setBuildPackage( BuildImpl buildPackage ) {this.buildPackage = buildPackage;}
   /**
    * Sets the directory field that build() fills before parsing.
    */
   public void setOutDirectoryFile( File outDirectoryFile ) {this.outDirectoryFile = outDirectoryFile;}

   /**
    * Must be called during build(), after the build package is set; otherwise getBuildPackage
    * returns null.
    */
   public void hasBeenBuilt (RuleItemImpl rule)
   {
       // record the rule as an item of the current build
       List buildContents = getBuildPackage().getBuildContents();
       // The item copies the build's id, timestamp and creating user, and the rule's current
       // workflow state.
       BuildItem buildItem = new BuildItem();
       buildItem.setRuleId( rule.getId() );
       buildItem.setBuildId( getBuildPackage().getId() );
       buildItem.setCreateTimestamp( getBuildPackage().getCreateTimestamp() );
       buildItem.setCreateUser( getBuildPackage().getCreateUser() );
       buildItem.setRuleState( rule.getWorkflow().getState() );
       // Execution order is the count of items recorded before this one: the first rule gets 0 and
       // the third gets 2, so the order follows the order of the calls.
       buildItem.setExecutionOrder( buildContents.size() );

       // Save the id of the rule's fired slot for the build's tenant.
       Map<Integer, RuleFiredSlotImpl> slots = rule.getRuleFiredSlotsByTenantMultiOrgId();
       // The slot is looked up by the build's tenant id; the rule must have a fired slot for that
       // tenant, or the get returns null and getId throws.
       Integer tenantMultiOrgId = getBuildPackage().getTenantMultiOrgId();
       Integer slot = slots.get( tenantMultiOrgId).getId();
       buildItem.setRuleSlotId( slot );
       buildItem.setBusinessUnitId( rule.getBusinessUnitId());

       // The item is added to the in-memory contents before it is written, so the next call's
       // execution order counts it.
       buildContents.add( buildItem );
       // Each rule's item is written at once, using the statement named "createBuildPackage".
       dao.update( "createBuildPackage", buildItem );
   }


    /*-------------------------------------------------------------------
     * Caches the deployable rules of each rule type in execution order,
     * including the testing rules when deploy_testing_rules_ind is set.
     * A stub file gets no rules.
     *----------------------------------------------------------------*/
    protected void initDeployableRules() throws ServiceException
   {
      // Loaded lazily and only once per builder; later calls keep the map from the first call.
      if (deployableRules == null)
      {
         // The map is set before the stub check, so a stub build leaves an empty map and later
         // calls don't try to load again.
         deployableRules = new HashMap();

         // A stub build deploys no rules, so every type lookup in the map returns null.
         if (stubFile) return;

         // Map keys are rule type ids and values are lists of rules in execution order.
         Collection ruleTypes = rulesService.getRuleTypes();

         for (Iterator it = ruleTypes.iterator(); it.hasNext();)
         {
            RuleType ruleType = (RuleType) it.next();
            // The property is read again for each rule type; any value other than "true" in any
            // letter case means testing rules are left out.
            boolean deployTestingRules = Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind") );
            // A null testing list is passed when testing rules are not deployed.
            List testingRules = deployTestingRules ? new ArrayList(): null;
            List productionRules = new ArrayList();

            // The repository fills both lists in place, in execution order, for the tenant root
            // key.
            ruleRepositoryService.getRulesInExecutionOrder( ruleType, productionRules, testingRules, getTenantRootMultiOrgNode().getKey() );
            if (deployTestingRules)
            {
                // Testing rules are appended after all production rules, so they run last within
                // their type.
                productionRules.addAll( testingRules );
            }

            /*-------------------------------------------------------------------
            * There may be zero rules for a type.
            *-------------------------------------------------------------------*/
            deployableRules.put( ruleType.getId(), productionRules );
         }
      }
   }


    /**
     * Each of these getters reads the current build and throws NullPointerException before build()
     * has set one.
     */
    public String getCreateUser()
    {
        return getBuildPackage().getCreateUser();
    }

    public Integer getID()
    {
        return getBuildPackage().getId();
    }

    public Date getCreateTimestamp()
    {
        return getBuildPackage().getCreateTimestamp();
    }
    /***********************************************************************************
     * Deployment always includes all variables ever deployed.
     * 
     * @return true
     ***********************************************************************************/
    private boolean includeAllVariablesEverDeployed()
    {
        // A fixed true, passed to every variable and segment lookup in this builder.
        return true;
    }
    /*****************************************************************************************************************
     * @return always an empty map
     * @throws ServiceException
     ******************************************************************************************************************/
    public Map<String, Set<String>> getCombinedComponentFieldValues() throws ServiceException
    {
        // A new empty map on every call; callers get nothing to merge.
        Map<String, Set<String>> combinedComponentFieldValues = new HashMap();
        return combinedComponentFieldValues;
    }
    /*****************************************************************************************************************
     * @return always an empty list
     * @throws ServiceException
     ******************************************************************************************************************/
    public List getVarsToReadFromInput() throws ServiceException
    {
        // A new empty list on every call.
        return new ArrayList();
    }
    /*****************************************************************************************************************
     * @return always an empty list
     * @throws ServiceException
     ******************************************************************************************************************/
    public List getAdditionalVarsToPass() throws ServiceException
    {
        // A new empty list on every call.
        return new ArrayList();
    }

    /*****************************************************************************************************************
     * @return always an empty list
     * @throws ServiceException
     ******************************************************************************************************************/
    public List getAdditionalVarsToArchive() throws ServiceException
    {
        // A new empty list on every call.
        return new ArrayList();
    }

    /*****************************************************************************************************************
     * Collects the user, header, system, vital and segment key field names, and returns those that are not model
     * data fields, plus a segment id version variable for each name's prefix.
     * @return the field names to define metadata for
     * @throws ServiceException
     ******************************************************************************************************************/
    public List getVarsToDefineMetadataFor() throws ServiceException
    {

        // Every header field gives each user variable a header variant, so the names grow by
        // (users × headers).
        List<Map<String, Object>> headers = rulesService.getDefinedFields(new String[]{ "v##" } );
        // A set, so a name gathered by several steps below is listed only once.
        Set names = new HashSet();
        Iterator it;

        // add in the user var names along with their header variants
        for (Iterator it2 = getDeployableUserVariables( includeAllVariablesEverDeployed()).values().iterator(); it2.hasNext(); )
        {
            // Elements of the deployable user variable map are SystemVariable objects, and their
            // field names are used.
            SystemVariable systemVariable = (SystemVariable)it2.next();
            // first, the user var
            String name = systemVariable.getFieldName();
            // Every field name is assumed to be at least 3 characters long, since it is cut at
            // index 3 both here and when survivors are filtered.
            names.add(name);

            // The headers list is read again for each user variable.
            for (it = headers.iterator(); it.hasNext(); )
            {
                Map<String,Object> headerVar = (Map<String, Object>) it.next();
                // The name keeps the user variable's first 3 characters and takes the header's
                // text from index 3: "usr_amount" with header "hdr_time" gives "usr_time".
                names.add(name.substring( 0, 3 ) + ((String)headerVar.get("fieldName")).substring( 3 ) );
            }
        }

        if (log.isDebugEnabled())
        {
            log.info("Used user vars+headers: " + names);
        }
        // add in the defined fields that are not user variables
        for (Iterator it2 = rulesService.getDefinedFields(Arrays.asList(TEMPLATE_PREFIXES), false).iterator(); it2.hasNext();)
        {
                // Each row is a map, and its "fieldName" entry is the name.
                Map row = (Map) it2.next();
                String name = (String)row.get( "fieldName" );
                // Names that fully match the user-variable pattern are skipped; those were already
                // added above.
                if (!RulesConstants.USER_VARIABLE_NAME_PATTERN.matcher( name ).matches())
                {
                    names.add(name);
                }
        }

        if (log.isDebugEnabled())
        {
            log.info("System vars: " + names);
        }


        // Vital fields are added whole; the set drops any duplicates.
        names.addAll(Arrays.asList( getVitalFieldsToRead()));
        if (log.isDebugEnabled())
        {
            log.info("Vital vars: " + names);
        }

        // add key vars
        List segments = getDeployableUserSegments(includeAllVariablesEverDeployed());

        // Each deployable segment adds all of its key field names.
        for (Iterator segmentIterator = segments.iterator(); segmentIterator.hasNext();)
        {
            final UserSegment seg = (UserSegment) segmentIterator.next();
            final List<String> keyNames = seg.getSegmentKeyFieldNames();

            names.addAll(keyNames);
        }
        if (log.isDebugEnabled())
        {
            log.info("Key vars: " + names);
        }
        // A list rather than a set, so the same "_seg_id_version" name can appear many times.
        List survivors = new ArrayList();

        // The names come out in HashSet order, so the order of the survivors is not predictable.
        for (Iterator nameIterator = names.iterator(); nameIterator.hasNext();)
        {
            String name = (String) nameIterator.next();
            // A name is dropped if "_model_data" first appears after position 0; a name that
            // starts with it is kept.
            if (name.indexOf( "_model_data") <= 0)
            {
                survivors.add( name );
            }

            // every name also contributes the segment id version variable of its 3 byte prefix
            survivors.add(name.substring(0, 3) + "_seg_id_version");
        }

        if (log.isDebugEnabled())
        {
            log.info("Surviving vars: " + survivors);
        }
        // Example: names "usr_a" and "usr_b_model_data" give "usr_a" and "usr_seg_id_version"
        // twice.
        return survivors;
    }

    /*--------------------------------------------------------------------
     * Values for the template parameters handled by this builder
     *--------------------------------------------------------------------*/
    public List getParmValues (String parmType) throws ServiceException
    {
        // Parameters known to this builder that return nothing still answer with this empty list.
        List valueList = new ArrayList();
        // The name is trimmed, and the comparisons below ignore case.
        parmType = parmType.trim();

        if (parmType.equalsIgnoreCase("PERISHABLEVARIABLEARRAYDECLARATIONS"))
        {
            // Passes the deployable user variables, false, the current build id and the trimmed
            // tenant key.
            valueList.add( rulesService.getPerishableVariableArrayDeclarations( getDeployableUserVariables(includeAllVariablesEverDeployed()),
                                                                                false, getID(), tenantRootMultiOrgNode.getKey().trim()));
        }
        else if (parmType.equalsIgnoreCase( "USERSEGMENTLENSMAPPING" ))
        {
            // The segment mapping branches replace the list with the one the helper returns.
            valueList = getUserSegmentInfoMapping( SegmentAttribute.LENGTH, false, includeAllVariablesEverDeployed() );
        }
        else if (parmType.equalsIgnoreCase( "USERSEGMENTKEYSMAPPING" ))
        {
            valueList = getUserSegmentInfoMapping( SegmentAttribute.KEY_NAME, false, includeAllVariablesEverDeployed() );
        }
        else if (parmType.equalsIgnoreCase( "USERSEGMENTKEYFMTSMAPPING" ))
        {
            valueList = getUserSegmentInfoMapping( SegmentAttribute.KEY_FORMAT, false, includeAllVariablesEverDeployed() );
        }
        else if (parmType.equalsIgnoreCase( "USERSEGMENTVARSMAPPING" ))
        {
            valueList.addAll( getUserSegmentVarsMapping( VariableAttribute.NAME, false, includeAllVariablesEverDeployed() ) );
        }
        else if (parmType.equalsIgnoreCase( "USERSEGMENTVARFMTSMAPPING" ))
        {
            valueList.addAll( getUserSegmentVarsMapping( VariableAttribute.FORMAT, false, includeAllVariablesEverDeployed() ));
        }
        else if (parmType.equalsIgnoreCase("USERVARIABLENAMESMAPPING"))
        {
            valueList.add( getUserVariableNamesMapping( includeAllVariablesEverDeployed() ));
        }
        else if (parmType.equalsIgnoreCase("USEBUSINESSNAMES"))
        {
            // Always the string "0".
            valueList.add("0");
        }
        else if (parmType.equalsIgnoreCase("OSELOOKUPLISTS"))
        {
            // A stub build returns an empty list here.
            if (!stubFile)
            {
                // The testing flag is negated, so testing lookup lists are included only when
                // testing rules are not deployed. deployableRules must already be loaded by
                // build().
                valueList.add( rulesService.getLookupListDefinitionDataLines( "ose", !Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind") ), false, null, deployableRules ) );
            }
        }
        else if (parmType.equalsIgnoreCase("FIELDSDICTIONARY"))
        {
            valueList.addAll( getMessageApiDictionary("field", false ) );
        }
        else if (parmType.equalsIgnoreCase( "SEGMENTSDICTIONARY" ))
        {
            valueList.addAll( getMessageApiDictionary("segment", false ) );
        }
        else if (parmType.equalsIgnoreCase( "DISPLAYFORMATS" ))
        {
            // The display format values are returned in the iteration order of that collection.
            valueList.addAll( SystemVariable.getDisplayFormats().values() );
        }
        else if (parmType.equalsIgnoreCase( "RRF_Rule_Data_Byte_Count" ))
        {
            // Always the single Integer 375.
            valueList.add(Integer.valueOf(375));
        }
        else if (parmType.equalsIgnoreCase( "UserVariableSegmentCount" ))
        {
            // A single value: the working maximum of user segments.
            valueList.add(rulesService.getMaxUserSegmentCounts().getWorkingMaxUserSegments());
        }
        else if (parmType.equalsIgnoreCase( "UserVariableSegmentZ2s" ))
        {
            // The Z2 values are computed for the tenant root node.
            valueList.add( rulesService.getUserSegmentZ2s(tenantRootMultiOrgNode));
        }
        else if (!PARMS_TO_IGNORE.contains(parmType.toLowerCase()))
        {
            // Any other name is an error unless its lower-case form is in PARMS_TO_IGNORE, in
            // which case the empty list is returned.
            throw new ServiceException("Unrecognized parmType for DeploymentBuilder: " + parmType);
        }
        // Even in the branches that add one value, the result is a list.
        return valueList;
    }

    public List getMessageApiDictionary(String dictionaryType) throws ServiceException
    {
        // Same as the two-argument call with false.
        return getMessageApiDictionary(dictionaryType, false);
    }

    /*****************************************************************************************************************
     * Builds the multi-org dictionary from the hierarchy root; a stub file uses a fixed global root node.
     * 
     * @return the multi-org dictionary, or null on an optimistic lock failure
     * @throws ServiceException if the hierarchy cannot be loaded
     ******************************************************************************************************************/
    public List getMultiOrgDictionary () throws ServiceException
    {
        // Only the optimistic lock failure is caught here; any other ServiceException reaches the
        // caller.
        try
        {
            MultiOrgNode root;

            // A stub build makes its own root node (id 1, "GLOBAL", version 3) and does not load
            // the hierarchy from the service.
            if (isStubFile())
            {
                root = new MultiOrgNode();
                root.setId(1);
                root.setName("GLOBAL");
                root.setLabel("Global");
                root.setVersion(3);
            }
            else
            {
               // Loads the real hierarchy root from the multi-org service.
               root = _multiOrgService.getMultiOrgHierarchyRoot();
            }

            // The same dictionary builder is used for the synthetic root and the real one.
            return getMultiOrgDictionary(root);
        }
        catch (com.ralnoro.finserv.common.service.OptimisticLockException e)
        {
            // The stack trace is printed and null returned, so callers must handle a null
            // dictionary.
            e.printStackTrace();
            return null;
        }
    }
}
