/*
 * Builds estimation jobs for credit-fraud rules and manages their results. It extends the
 * inherited rule-test build: it groups the chosen rules by rule type, records a new estimate row
 * through the DAO, and writes the generated SAS code to a deployment file along with an include
 * statement that SAS runs. The estimate field is shared state. getJobTrackingEntry, delete and
 * cancel set it, and getRootName, getEstimateId and the path builders read it, so one of the
 * setters must run before those readers. After a run, the code, log and error lines are read back
 * from a per-estimate directory, either by reading the file directly or through an external
 * tail-style command when direct reading fails. Deleting removes that directory tree and the
 * database row, and cancelling asks the SAS host to stop the job by its id.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.rules.DeleteEstimateResultsFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the estimator (builder type) for deploying estimation code.
 */
public class Estimator
    extends RuleTestBuilder
    implements Builder
{
    // The rf class for property access.
    private static final Class RF_CLASS = Estimator.class;

    /**
     * Log instance for this class.
     */
    private final Log log = LogFactory.getLog (this.getClass ().getName ());

    /**
     * Estimate instance reference.
     */
    private RuleEstimateImpl estimate = null;

    /**
     * root name minus the directory name
     */
    private String resultsRootName = null;

    /**
     * Result files inside an estimate directory are named with this prefix plus a suffix, such as
     * estimate.sas, estimate.log or estimate2.log for the second thread.
     */
    public static final String FILENAME_PREFIX = "estimate";

    public static final String DEPLOYMENT_FILE_NAME = "deployment.sas";

    /**
     * getSasCodeOrLog checks for this exact prefix on the first line to decide whether to retry
     * through a command, so the wording must stay in step with that check.
     */
    public static final String LOG_FILE_NOT_AVAILABLE_MESSAGE = "ERROR: File is not available for estimate number ";

    // Maximum allotted space for the user-supplied estimate name.
    private static final int ESTIMATE_NAME_MAX_LENGTH = 50;

    // Line end characters for Unix and Windows.
    private static final String UNX_LINE_END_CHAR = "\n";

    private static final String WIN_LINE_END_CHARS = "\r\n";


    /**
     * Default constructor.
     */
    public Estimator ()
        throws ServiceException
    {
        // No extra setup is needed; the estimate stays null until getJobTrackingEntry, delete or
        // cancel assigns one.
        super ();
    }


    /**
     * Fills deployableRules from the chosen rules first, then passes every argument unchanged to
     * the inherited build.
     */
    public Object build (String estimateName,
                         List    rulesOfInterest,
                         int     noRecontactDays,
                         boolean dampenFirings,
                         boolean reportPerRule,
                         boolean reportPerFraudType,
                         boolean reportTotalCounts,
                         boolean pipeResultsToSummary,
                         String sampleDesignator,
                         boolean cacheUserVars,
                         boolean sortInSas,
                         boolean reportRedistributableAlerts,
                         String  requestedKeyTypes,
                         Date transactionStart,
                         Date transactionEnd,
                         String accountPrefixes,
                         String whereClause,
                         String obsCount,
                         String createUser,
                         boolean debug)
        throws ServiceException
    {
        initDeployableRules (rulesOfInterest);

        return (super.build (estimateName,
                             rulesOfInterest,
                             noRecontactDays,
                             dampenFirings,
                             reportPerRule,
                             reportPerFraudType,
                             reportTotalCounts,
                             pipeResultsToSummary,
                             sampleDesignator,
                             cacheUserVars,
                             sortInSas,
                             reportRedistributableAlerts,
                             requestedKeyTypes,
                             transactionStart,
                             transactionEnd,
                             accountPrefixes,
                             whereClause,
                             obsCount,
                             createUser,
                             debug));
    }


    /**
     * Initialize and save a job submission record for an in-progress job.
     */
    protected Object getJobTrackingEntry (String  nameOfEstimate,
                                          int     noRecontactDays,
                                          boolean dampenFirings,
                                          boolean reportPerRule,
                                          boolean reportPerFraudType,
                                          boolean reportTotalCounts,
                                          boolean pipeResultsToSummary,
                                          String  sampleDesignator,
                                          boolean cacheUserVars,
                                          boolean sortInSas,
                                          boolean reportRedistributableAlerts,
                                          Date    transactionStart,
                                          Date    transactionEnd,
                                          String  createUser)
        throws AuthorizationException
    {
        // Each call replaces any earlier estimate held by this instance, so later calls to
        // getRootName and getEstimateId refer to this new record.
        estimate = new RuleEstimateImpl ();

        // Build a string that details the various parms as specified on the estimation request.
        StringBuilder optionsSb = new StringBuilder ();

        // requestedKeyTypes, accountPrefix and excludeTestingRules are not parameters here, so
        // they come from inherited state. Example: 30 days with only dampenFirings set and sample
        // S1 yields "NoRecon=30 Dampen Sample=S1  KeyTypes=… Acct=… ", with a double space after
        // the sample.
        optionsSb.append ("NoRecon="  ).append (noRecontactDays).append (" ")
                 .append (dampenFirings        ? "Dampen "   : "")
                 .append (reportPerRule        ? "PerRule "  : "")
                 .append (reportPerFraudType   ? "PerFraud " : "")
                 .append (reportTotalCounts    ? "TotalCounts " : "")
                 .append (pipeResultsToSummary ? "PipeSum " : "")
                 .append (reportRedistributableAlerts ? "Redist " : "")
                 .append (cacheUserVars        ? "CacheVars " : "")
                 .append (sortInSas            ? "SASSort " : "")
                 .append (excludeTestingRules  ? "ExcTest "    : "")
                 .append ("Sample=")   .append (sampleDesignator)              .append (" ")
                  .append (" ")
                 .append ("KeyTypes=") .append (requestedKeyTypes) .append (" ")
                 .append ("Acct=")     .append (accountPrefix)               .append (" ");

        estimate.setOptions (optionsSb.toString ());
        estimate.setRangeStartDate (transactionStart);
        estimate.setRangeEndDate   (transactionEnd);
        estimate.setCreateUser (createUser);

        // The record starts in the Building status while the code is still being generated.
        estimate.setStatus ("Building");

        // Prepare the name of the estimate based on the users input.
        nameOfEstimate = nameOfEstimate.trim ();
        // A blank name, or the bare word DEBUG:, gets the formatted default name appended, so
        // DEBUG: stays as a prefix of that default name.
        if (nameOfEstimate.length () == 0  ||  nameOfEstimate.equals ("DEBUG:"))
        {
            nameOfEstimate += ResourceFactory.getFormattedString (RF_CLASS, "defaultEstimateName", new Object[] {createUser, createTimestamp});
        }

        // Make sure the length of the name is appropriate.
        try {
            byte[] estBytes = nameOfEstimate.getBytes ("UTF-8");
            // Equal char and UTF-8 byte counts means every character is a single byte. Such names
            // are cut to 50 characters, so a 60-character name keeps its first 50. Otherwise the
            // byte count is limited: more than 47 bytes means only the first 47 bytes are decoded
            // back and trimmed.
            if (nameOfEstimate.length () == estBytes.length)
                    nameOfEstimate = nameOfEstimate.length () > ESTIMATE_NAME_MAX_LENGTH  ?  nameOfEstimate.substring (0, ESTIMATE_NAME_MAX_LENGTH)  :  nameOfEstimate;
            else    nameOfEstimate = estBytes.length > (ESTIMATE_NAME_MAX_LENGTH - 3)  ?  new String (estBytes, 0, ESTIMATE_NAME_MAX_LENGTH - 3, "UTF-8").trim ()  :  nameOfEstimate;
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace ();
        }
        estimate.setName (nameOfEstimate);
        // The estimate is filed under the business unit that the caller is currently working in,
        // as reported by the authorization manager.
        estimate.setBusinessUnitId (authorizationManager.getWorkingBusinessUnitItem ().getBuId ());

        // Create a new estimate in the table.
        Key key = dao.create ("createEstimate", estimate);
        // The generated key arrives as a long and is narrowed to int before being boxed as the
        // estimate id.
        estimate.setId (new Integer (new Long (key.longValue ()).intValue ()));

        return (estimate);
    }


    /**
     * Write the generated SAS code to the appropriate file(s).
     */
    protected void putGeneratedCodeToFile ()
        throws ServiceException
    {
        // Locate the root directory under which all estimation results are maintained.
        String resultsDirRoot = rulesService.getResultDirectory ("estimate_results_dir_webapp", "Missing value for property estimate_results_dir_webapp");
        // The separator follows the style of the configured path, backslash if it contains one,
        // rather than the local JVM's setting.
        String webSep = resultsDirRoot.contains ("\\")  ?  "\\"  :  "/";
        // Each estimate gets its own deployment_<root>.sas file name, and the same name is reused
        // below for the SAS-side copy.
        deploymentFileName = "deployment_" + getRootName () + ".sas";
        fileToDelete = resultsDirRoot + webSep + deploymentFileName;

        // Write the generated code to a file at the application tier.
        try
        {
            if (log.isDebugEnabled ()) log.info ("fileToDelete: " + fileToDelete);
            File f = new File (fileToDelete);
            // A null encoding makes commons-io write with the platform default charset.
            FileUtils.writeStringToFile(f, generatedCode, (String) null);
        }
        catch (Exception e)
        {
            String msg = "Unable to create file " + fileToDelete;
            log.warn (msg, e);
            // A write failure is logged and rethrown, so deploymentSasStatement is not built when
            // the file could not be created.
            throw new ServiceException (msg, e);
        }

        // Create a reference to a deployment file within an estimation-specific directory.
        String resultsDir = rulesService.getResultDirectory ("estimate_results_dir_sasiom", "Missing value for property estimate_results_dir_sasiom");
        String sep = "/";
        String sasLineEnd = "\n";
        // A backslash in the SAS-side directory is taken to mean a Windows SAS host, so both the
        // path separator and the SAS line ending switch to the Windows forms.
        if (resultsDir.contains ("\\"))
        {
            sep = "\\";
            sasLineEnd = "\r\n";
        }
        fileToCopy = resultsDir + sep + deploymentFileName;
        // The include path points into the estimate's own subdirectory, for example
        // <dir>\<root>\deployment_<root>.sas on a Windows host, while fileToCopy sits directly
        // under the results directory.
        String fileToInclude = resultsDir + sep + getRootName (getEstimateId ()) + sep + deploymentFileName;
        // The generated SAS first aborts if the include file is missing, then includes it with
        // source2 so that the included lines are echoed to the log.
        deploymentSasStatement = "%UTL_Abort_If_Not_Found(" + fileToInclude + ");" + sasLineEnd +
                                 "%include \"" + fileToInclude + "\" / source2;" + sasLineEnd;

        if (log.isDebugEnabled ()) log.info ("fileToInclude: " + fileToInclude);
        if (log.isDebugEnabled ()) log.info ("fileToCopy: " + fileToCopy);
    }


    protected void setResultsPath ()
        throws ServiceException
    {
        // The SAS-side results directory and the root name are cached here. getRootName needs the
        // estimate to be set already.
        resultsDirectoryIomSas = rulesService.getResultDirectory ("estimate_results_dir_sasiom", "missingEstimationResultsFromSasProperty");
        resultsRootName = getRootName ();
    }


    // Get the purpose for this build.
    protected String getPurpose ()
    {
        return ("Generated code for estimation");
    }

    /*
     * Return the estimate table name.
     */
    public String getEstimateTableName ()
    {
        // A fixed schema-qualified table name for estimates.
        return "WDB2.FCM_ESTIMATE";
    }


    /**
     * Get the header used in the deployment for a job.
     */
    public String getJobHeaderCode ()
        throws ServiceException
    {
        StringBuffer sb = new StringBuffer ();
        // Emits a SAS macro call that passes the user id and estimate id as SAS macro variables,
        // which are resolved on the SAS side. The trailer below differs only in the macro name and
        // indentation.
        sb.append ("   %EST_HEADER(user_id = &rul_user_id").append (lineEnd);
        sb.append ("          ,estimate_id = &est_estimate_id);");
        return sb.toString ();
    }


    /**
     * Get the job trailer (epilog) used in the deployment for a job.
     */
    public String getJobTrailerCode ()
        throws ServiceException
    {
        StringBuffer sb = new StringBuffer ();
        sb.append ("   %EST_TRAILER(user_id = &rul_user_id").append (lineEnd);
        sb.append ("           ,estimate_id = &est_estimate_id);");
        return sb.toString ();
    }


    protected Integer getEstimateId ()
    {
        // This throws a NullPointerException if no estimate has been set yet.
        return estimate.getId ();
    }


    /**
     * Return the estimate id, or 0 if no estimate is set.
     * @see Estimator#getRootName()
     */
    public Integer OBSOLETE_getID ()
    {
        // Unlike getEstimateId, this tolerates a missing estimate and returns 0 instead.
        if (estimate != null)
        {
            return (estimate.getId ());
        }
        return (new Integer (0));
    }


    public String getRootName ()
    {
        if (log.isDebugEnabled ()) log.info ("Get root name: " + estimate);
        // Requires the estimate field to be set, as the id is read from it directly.
        return (getRootName (estimate.getId ()));
    }


    public static String getRootName (Integer id)
    {
        // Directory and file roots are the letter E followed by the id as formatted by
        // getFormatedId. This static form lets callers build paths for any estimate id without
        // setting the field.
        return ("E" + getFormatedId (id));
    }


    /*
     * Get the error count for an estimate by scanning the SAS log.
     */
    public int UNUSED_getErrorCount (Integer estimateId, String webAppResultsDir, String sasIomResultsDir, RulesService rulesService)
        throws ServiceException
    {
        SasLogRaptorImpl sasLog = new SasLogRaptorImpl ();
        // The log lines are loaded into a SAS log parser, which does the error counting.
        sasLog.setLogLines  ((String[]) getSasCodeOrLog (estimateId, webAppResultsDir, sasIomResultsDir, ".log", rulesService).toArray (new String[0]));
        return (sasLog.getErrorCount ());
    }


    /**
     * Identify individual error messages in the log
     * so the client can display them explicitly.
     */
    public List<String> getErrorMessages (Integer estimateId, String webAppResultsDir, String sasIomResultsDir, RulesService rulesService, Integer threadCount)
        throws ServiceException
    {
        List<String> errorMessages = new ArrayList<String> ();
        // A thread count of 0 means a single-threaded run, so only estimate.log is scanned and no
        // thread tag is added. threadCount is unboxed here, so it must not be null.
        if (threadCount == 0)
        {
            List<String> lines = getSasCodeOrLog (estimateId, webAppResultsDir, sasIomResultsDir, ".log", rulesService);
            // lookingAt matches only at the start of each line. A line is kept when it begins like
            // an error and does not also begin like a suppressed error.
            for (int ll=0;  ll < lines.size ();  ll++)
                if (   SasLog.ERROR_PATTERN            .matcher (lines.get (ll)).lookingAt ()
                    && !SasLog.ERROR_SUPPRESSION_PATTERN.matcher (lines.get (ll)).lookingAt ())
                {
                    errorMessages.add (lines.get (ll));
                }
        }

        // Example with threadCount 3: estimate.log, estimate2.log and estimate3.log are scanned,
        // and each hit is tagged with [Thread 1], [Thread 2] or [Thread 3].
        for (int tt=1;  tt <= threadCount;  tt++)
        {
            // The log of the first thread is named estimate.log as opposed to estimateN.log.
            String threadId = tt == 1  ?  ""  :  Integer.toString (tt);
            List<String> lines = getSasCodeOrLog (estimateId, webAppResultsDir, sasIomResultsDir, (threadId + ".log"), rulesService);
            for (int ll=0;  ll < lines.size ();  ll++)
                if (   SasLog.ERROR_PATTERN            .matcher (lines.get (ll)).lookingAt ()
                    && !SasLog.ERROR_SUPPRESSION_PATTERN.matcher (lines.get (ll)).lookingAt ())
                {
                    errorMessages.add (lines.get (ll) + " [Thread " + tt + "]");
                }
        }
        return (errorMessages);
    }


    /**
     * Return a string containing the contents of a SAS log.
     */
    public String getSasLog (Integer estimateId, String webAppResultsDir, String sasIomResultsDir, RulesService rulesService, String logNum)
        throws ServiceException
    {
        // Thread 1's log has no number in its file name, so the request for log 1 is mapped to an
        // empty suffix number.
        if ("1".equals (logNum))
        {
            logNum = "";
        }
        SasLogRaptorImpl sasLog = new SasLogRaptorImpl ();
        sasLog.setLogLines  ((String[]) getSasCodeOrLog (estimateId, webAppResultsDir, sasIomResultsDir, (logNum + ".log"), rulesService).toArray (new String[0]));
        // Returns the parser's decorated form of the log, not the raw lines.
        return (sasLog.getDecoratedLog ());
    }


    /**
     * Return a string containing the contents of the estimate's SAS deploy code.
     */
    public String getSasCode (Integer estimateId, String webAppResultsDir, String sasIomResultsDir, RulesService rulesService)
        throws ServiceException
    {
        // The lines are joined with Unix line ends whatever the host.
        return (StringUtils.toString (getSasCodeOrLog (estimateId, webAppResultsDir, sasIomResultsDir, ".sas", rulesService), UNX_LINE_END_CHAR));
    }


    private List<String> getSasCodeOrLog (Integer estimateId, String webAppResultsDir, String sasIomResultsDir, String suffix, RulesService rulesService)
        throws ServiceException
    {
        // The SAS host is judged Windows by a backslash in its results path, and the web
        // application by the JVM's os.name property.
        boolean sasOnWindows    = sasIomResultsDir.contains ("\\");
        boolean webappOnWindows = System.getProperty ("os.name").toLowerCase ().contains ("win");
        String windowsTailCommand = rulesService.getProperty ("estimation_view_log_command");
        // The Unix command is tail with the configured line limit, 60000 lines if the property is
        // not set.
        String unixTailCommand    = "tail -" + rulesService.getNumericProperty ("estimation_max_log_lines", 60000L);
        // With a Windows SAS host, or a Windows web application that has no view command
        // configured, only direct file reading is tried.
        if (sasOnWindows)
            return (getSasCodeOrLogViaFileIO  (estimateId, webAppResultsDir, suffix));

        else
        if (webappOnWindows && StringUtil.isEmptyIgnoreSpace (windowsTailCommand))
            return (getSasCodeOrLogViaFileIO  (estimateId, webAppResultsDir, suffix));

        else
        {
            List<String> lines = getSasCodeOrLogViaFileIO (estimateId, webAppResultsDir, suffix);
            // Only the IOException case in the direct reader begins with this message. A missing
            // file reports "does not exist" instead and is returned without retrying.
            if (lines.size () > 0  &&  lines.get (0).startsWith (LOG_FILE_NOT_AVAILABLE_MESSAGE))
            {
                if (log.isDebugEnabled ()) log.info ("Using 'tail' to access estimate" + suffix);
                // The file could not be read directly, so fall back to a tail command.
                if (webappOnWindows)
                    return (getSasCodeOrLogViaCommand (estimateId, sasIomResultsDir, suffix, windowsTailCommand));
                else
                    return (getSasCodeOrLogViaCommand (estimateId, webAppResultsDir, suffix, unixTailCommand));
            }
            else
            {
                return (lines);
            }
        }
    }


    private List<String> getSasCodeOrLogViaFileIO (Integer estimateId, String webAppResultsDir, String suffix)
        throws ServiceException
    {
        List<String> lines = new ArrayList<String> ();
        // Read failures are returned as ERROR lines rather than thrown, so callers can show them
        // as file contents. Only non-IO throwables become a ServiceException.
        if (!StringUtil.isEmptyIgnoreSpace (webAppResultsDir))
        {
            final String sep = System.getProperty ("file.separator");
            // Here the separator comes from the JVM, because the path is opened locally, for
            // example <webAppDir>/<root>/estimate.log.
            final String sasFileName = webAppResultsDir + sep + getRootName (estimateId) + sep + FILENAME_PREFIX + suffix;
            try
            {
                FileInputStream theFile   = new FileInputStream (sasFileName);
                BufferedReader  theReader = new BufferedReader  (new InputStreamReader (theFile));
                String          line      = null;
                while ((line = theReader.readLine ()) != null)
                {
                    lines.add (line);
                }
                theReader.close ();
            }
            catch (FileNotFoundException fnfx)
            {
                // A missing file gives a single line whose wording differs from
                // LOG_FILE_NOT_AVAILABLE_MESSAGE.
                lines.add ("ERROR: File does not exist for estimate number " + estimateId + ": " + sasFileName);
            }
            catch (IOException iox)
            {
                // Other IO errors produce two lines, and the first line's prefix is what
                // getSasCodeOrLog tests for to trigger the command fallback.
                lines.add (LOG_FILE_NOT_AVAILABLE_MESSAGE +  estimateId + ": " + sasFileName);
                lines.add ("ERROR: " + iox.getMessage ());
            }
            catch (Throwable th)
            {
                throw new ServiceException (th);
            }
        }
        else
        {
            lines.add ("ERROR: Property estimate_results_dir_webapp is not defined so the results for estimate " + estimateId + " cannot be accessed.");
        }
        return (lines);
    }


    private List<String> getSasCodeOrLogViaCommand (Integer estimateId, String resultsDir, String suffix, String command)
        throws ServiceException
    {
        List<String> lines = new ArrayList<String> ();
        if (!StringUtil.isEmptyIgnoreSpace (resultsDir))
        {
            // The separator is taken from the style of the target directory, because the command
            // may read a path on the SAS host.
            final String sep = resultsDir.contains ("\\")  ?  "\\"  :  "/";
            final String sasFileName = resultsDir + sep + getRootName (estimateId) + sep + FILENAME_PREFIX + suffix;
            final String completeCommand = command + " " + sasFileName;

            // The command line itself is always the first returned line, ahead of its output.
            lines.add (completeCommand);
            try
            {
                // The full command string is split into tokens by StringUtil.parse and run
                // directly by ProcessBuilder, without a shell.
                String[] cmds = StringUtil.parse (completeCommand);
                List<String> cmdList = new ArrayList<String> (Arrays.asList (cmds));
                ProcessBuilder     pb = new ProcessBuilder    (cmdList);
                Process             p = pb.start              ();
                BufferedReader inReader = new BufferedReader  (new InputStreamReader (p.getInputStream ()));
                BufferedReader errReader = 
                    new BufferedReader  (new InputStreamReader (p.getErrorStream ()));

                String line = null;
                // All standard output is read first, then standard error, with each error line
                // prefixed by ERROR: so the two can be told apart.
                while ((line = inReader.readLine ()) != null)
                {
                    lines.add (line);
                }
                while ((line = errReader.readLine ()) != null)
                {
                    lines.add ("ERROR: " + line);
                }

                inReader.close ();
                errReader.close ();
            }
            catch (IOException iox)
            {
                // On an IO failure these three lines are inserted at the front, ahead of any
                // output already collected.
                lines.add (0, completeCommand);
                lines.add (1, LOG_FILE_NOT_AVAILABLE_MESSAGE + estimateId + ": " + sasFileName);
                lines.add (2, "ERROR: " + iox.getMessage ());
            }
            catch (Throwable th)
            {
                throw new ServiceException (th);
            }
        }
        else
        {
            lines.add ("ERROR: Property estimate_results_dir_webapp is not defined so the results for estimate " + estimateId + " cannot be accessed.");
        }
        return (lines);
    }


    // Recursively delete a directory and its contents, since File.delete ()
    // only removes empty directories.
    private boolean deleteDirectory (File dir)
    {
        if (dir.exists ())
        {
            // Subdirectories are emptied recursively before their parent. The result of a nested
            // call is not checked, but any leftover content makes the final removal of dir fail.
            File [] files = dir.listFiles ();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory ())
                     deleteDirectory (files[i]);
                else if (!files[i].delete ())
                     log.warn ("Unable to delete estimation result file " + files[i].getAbsolutePath ());
            }
                // The return value reflects only whether dir itself was removed. A directory that
                // is already absent counts as success.
                return  (dir.delete ());
        }
        else
                return (true);
    }


    /*
     * Delete the specified estimate.
     */
    public void delete (RuleEstimate estimate, boolean ignoreResultDeletionFailure, String userName, String estResultsDir, String multiOrg)
        throws ServiceException, DeleteEstimateResultsFailedException
    {
        // The estimate is stored so that later calls such as getEstimate see the record being
        // deleted.
        this.estimate = (RuleEstimateImpl) estimate;

        // Delete the result files of this estimate ...
        final String sep = System.getProperty ("file.separator");
        // Results live under <estResultsDir>/<trimmed multiOrg>/<root>, using the local JVM
        // separator.
        final String estDir = estResultsDir + sep + multiOrg.trim () + sep + getRootName (estimate.getId ());
        final File estDirFile = new File (estDir);
        if (estDirFile.exists ())
        {
            final boolean deleteWorked = deleteDirectory (estDirFile);
            
            // The database row is removed when the files are gone, or when the caller chose to
            // ignore a failed file removal.
            if (ignoreResultDeletionFailure  ||  deleteWorked)
            {
                dao.delete ("deleteEstimate", estimate);
            }

            // If the files could not be removed and the caller did not accept that, the row is
            // kept and the exception is thrown after the error is logged.
            if (!deleteWorked)
            {
                final String msg = "Unable to delete estimation results directory " + estDir +
                                   " (the application container may not have permission to remove the directory and its files)";
                log.error (msg);
                if (!ignoreResultDeletionFailure)
                {
                    throw new DeleteEstimateResultsFailedException (msg);
                }
            }
        }
        else
        {
            // Catch the case where the record is in the database but its result
            // files are already removed (or never existed).
            dao.delete ("deleteEstimate", estimate);
        }
    }


    /**
     * Try to stop the submitted job by its job id on the SAS host.
     */
    public void cancel (RuleEstimate estimate, String userName)
        throws ServiceException
    {
        this.estimate = (RuleEstimateImpl) estimate;

        // Each cancel uses a fresh SAS server connection opened for the given user.
        RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl (userName);

        sasServer.cancelProcessById (estimate.getJobId ());
        // Any error reported by the SAS host turns into a ServiceException carrying its error
        // messages, while the full log goes to the warning log.
        if (!sasServer.getErrorCount ().equals (new Integer (0)))
        {
            String msg = "Cancellation of estimation " + estimate.getId () + " failed.\n" + sasServer.getErrorMessages ();
            log.warn (msg + "\n" + StringUtils.toString (sasServer.getLogLines (), UNX_LINE_END_CHAR));
            throw new ServiceException (msg);
        }
        else
            if (!sasServer.getWarningCount ().equals (new Integer (0)))
                if (log.isDebugEnabled ()) log.debug ("Cancellation of estimation " + estimate.getId () + " got warnings.\n" + sasServer.getDecoratedLog ());
    }


    /**
     * @return Returns the estimate.
     */
    public RuleEstimate getEstimate ()
    {
        return estimate;
    }


    protected String getResultsRootName ()
    {
        // A single space stands in for the root name until setResultsPath has run.
        return (resultsRootName == null  ?  " "  :  resultsRootName);
    }


    // Group the rules by rule type, in estimation execution order.
    protected void initDeployableRules (List rulesOfInterest)
        throws ServiceException
    {
        // The grouping is built only once. Later calls keep the existing map even if a different
        // rule list is passed.
        if (deployableRules == null)
        {
            deployableRules = new HashMap<> ();
            // When testing rules are excluded, only production rules are fetched. Both fetches
            // return the rules in estimation execution order.
            List rules = excludeTestingRules
                       ? ruleRepositoryService.getProdRulesInEstimationExecutionOrder (rulesOfInterest)
                       : ruleRepositoryService.getRulesInEstimationExecutionOrder     (rulesOfInterest);

            RuleItemImpl rule;
            for (Iterator it = rules.iterator ();  it.hasNext ();  )
            {
                rule = (RuleItemImpl) it.next ();

                if (log.isDebugEnabled ()) log.info (rule + " ruleType=" + rule.getRuleType () + " deployableRules=" + deployableRules);
                // Rules are grouped under their rule type id. Each list keeps the repository's
                // execution order, but the HashMap itself does not order the types.
                List typedRules = (List) deployableRules.get (rule.getRuleType ().getId ());
                if (typedRules == null)
                {
                    deployableRules.put (rule.getRuleType ().getId (), typedRules = new ArrayList ());
                }
                typedRules.add (rule);
            }
        }
    }
}
