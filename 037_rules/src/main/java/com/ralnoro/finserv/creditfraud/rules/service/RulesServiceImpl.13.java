/*
 * Manages lookup lists for a rules engine. It validates and updates their definitions, reads
 * column names from their contents files, and deletes definitions and contents files once no rule
 * or deployed rules file refers to them. Contents files live in a per-engine, per-organisation web
 * directory. That path, like the loader and dataset locations, is built from configuration
 * properties and stored in a static map. Deletion runs in two phases: every selected list is
 * checked first, then definitions are removed through the DAO and their files are deleted locally
 * and, through an external loader script, on the remote side. The loader script may be a bundled
 * resource that is copied into the web directory before it is used.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The DAO, authorization manager, property lookup, table row query and operating system command
 * runner used below are all inherited, since none is declared here.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
    
    /**
     * Passed to ResourceFactory so that message keys such as property_not_found are looked up for
     * this class.
     */
    private static final Class RF_CLASS = RulesServiceImpl.class;
    
    private final Log log = LogFactory.getLog(this.getClass().getName());
    /**
     * Per-instance flag set once the bundled loader script has been copied. Until it is set, every
     * call copies the script again; afterwards it is recopied only if the copied file no longer
     * exists.
     */
    private boolean lookupListLoaderScriptLoaded = false;
    
    /**
     * Accepts 1 to 60 letters, digits, dots, underscores, hyphens or spaces followed by ".csv",
     * e.g. "branch codes.csv". The extension is case-sensitive, so "codes.CSV" is rejected.
     */
    public static final Pattern CSV_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile( "^[\\.a-zA-Z0-9_\\- ]{1,60}\\.csv$" );
    /**
     * Accepts a lower-case letter or underscore plus up to 31 more word characters before
     * ".sas7bdat". So "codes_2.sas7bdat" matches but "Codes.sas7bdat" does not, while upper case
     * is allowed after the first character.
     */
    public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile( "^[a-z_]\\w{0,31}\\.sas7bdat$" );
    
    /**
     * Platform separator, used both to build local paths and to choose between the .sh and .bat
     * loader scripts.
     */
    private static final String FILESEP = System.getProperty( "file.separator" );
    /**
     * Static, so shared by every instance; keys start with sas_, web_ or loader_ followed by the
     * values that select the path.
     */
    private static Map lookupListLocationCache = new HashMap();


    /**
     * Runs the configured loader script for one operation on one contents file and returns the
     * command's output. When no script is configured nothing runs and an empty string is returned.
     */
    private String runLookupListScript( String engine, String operation, String fileName, boolean isBinary ) throws ServiceException, LookupListUploadFailedException {
        if ( log.isDebugEnabled() ) {
            log.info( getMethodName() + ": engine=" + engine + " operation=" + operation + " isBinary=" + isBinary );
        }
        String commandLog = "";
        String loaderScript = getLookupListLoaderScript( engine );
        if ( !StringUtil.isEmptyIgnoreSpace( loaderScript ) ) {
            String remoteDir = getLookupListLocationLoader( engine );
            String localDir = getLookupListLocationWeb( engine );
            // Both location methods return paths that end in a separator, so this drops exactly
            // that character, e.g. "/data/lists/CARD/42/" becomes "/data/lists/CARD/42".
            remoteDir = remoteDir.substring( 0, remoteDir.length() - 1 ); // strip / from dir name
            localDir = localDir.substring( 0, localDir.length() - 1 ); // strip / from dir name
            // build command and run it
            StringBuffer command = new StringBuffer( loaderScript );
            // Example result: sh /data/lists/CARD/42/ftp_lookup_list.sh -o delete -l
            // /data/lists/CARD/42 -r /remote/lists/42 -f "codes.sas7bdat" -b, where -b is added
            // only for binary files.
            command.append( " -o " ).append( operation );
            command.append( " -l " ).append( localDir );
            command.append( " -r " ).append( remoteDir );
            command.append( " -f \"" ).append( fileName ).append( '"' ); // quoted: the command is split into arguments at spaces outside quotes
            if ( isBinary ) {
                command.append( " -b" );
            }
            try {
                if ( log.isDebugEnabled() ) {
                    log.info( getMethodName() + ": " + operation + " " + fileName + ": " + command );
                }
                commandLog = runOperatingSystemCommand( command.toString(), 0 );
            } catch ( OperatingSystemCommandFailedException osx ) {
                // A failed command is rethrown as an upload failure carrying its return code, its
                // log messages and the file name, so callers can report which dataset failed.
                LookupListUploadFailedException upx = new LookupListUploadFailedException( osx.getMessage() );
                upx.setReturnCode( osx.getReturnCode() );
                upx.setLogMessages( osx.getLogMessages() );
                upx.setInds( fileName );
                throw upx;
            }
            if ( log.isDebugEnabled() ) {
                log.info( getMethodName() + ": " + operation + " " + fileName + ": " + command + "\r\n" + commandLog );
            }
        }
        return commandLog;
    }


    /**
     * Reads the per-engine script property. A value starting with &internal selects the bundled
     * script for this platform (.sh where the separator is "/", .bat otherwise), which is copied
     * into the engine's web lookup list directory and run from there; any text after &internal is
     * kept as arguments. E.g. "&internal -v" on a "/" platform gives "sh <web
     * dir>ftp_lookup_list.sh -v", while any other value is returned unchanged.
     */
    private String getLookupListLoaderScript( String engine ) throws ServiceException {
        String loaderScript = getProperty( "webapp_lookup_list_loader_script_" + getNormalizedEngine( engine ) );
        if ( !StringUtil.isEmptyIgnoreSpace( loaderScript ) ) {
            if ( loaderScript.startsWith( "&internal" ) ) {
                // use copy of internal script
                String scriptName = "ftp_lookup_list" + ( FILESEP.equals( "/" ) ? ".sh" : ".bat" );
                String scriptCopy = getLookupListLocationWeb( engine ) + scriptName;
                String scriptSuffix = loaderScript.substring( "&internal".length() );
                File scriptCopyFile = new File( scriptCopy );
                if ( !scriptCopyFile.exists() || !lookupListLoaderScriptLoaded ) {
                    // The copy is written under the instance lock so concurrent callers do not
                    // write the same file at once.
                    synchronized ( this ) {
                        // copy script to the lookup list web directory
                        String scriptPath = "/com/ralnoro/finserv/creditfraud/rules/service/scripts/" + scriptName;
                        BufferedInputStream inStream = null;
                        BufferedOutputStream outStream = null;
                        try {
                            // Reads the script from the classpath in 1 KB chunks and writes it
                            // over any existing copy.
                            inStream = new BufferedInputStream( this.getClass().getResourceAsStream( scriptPath ) );
                            outStream = new BufferedOutputStream( new FileOutputStream( scriptCopy ) );
                            byte[] bytes = new byte[1024];
                            int count;
                            while ( ( count = inStream.read( bytes ) ) != -1 ) {
                                outStream.write( bytes, 0, count );
                            }
                        } catch ( Exception e ) {
                            // Any failure while copying is logged with a partial stack trace and
                            // rethrown as a ServiceException, so no script path is returned.
                            String msg = "Unable to copy internal lookup list loader script " + scriptPath + " to " + scriptCopy + ": " + e.getMessage();
                            log.error( msg + "\r\n" + StringUtils.getPartialStackTrace( e, 999 ) );
                            throw new ServiceException( msg, e );
                        } finally {
                            // Each stream is closed in its own try, so a failure closing one still
                            // lets the other close; close errors are only logged.
                            if ( outStream != null ) {
                                try {
                                    outStream.close();
                                } catch ( Throwable th ) {
                                    log.error( "Error closing input stream for lookup loader script " + scriptPath + " " + th.getMessage() + "\r\n" + StringUtils.getPartialStackTrace( th, 999 ) );
                                }
                            }
                            if ( inStream != null ) {
                                try {
                                    inStream.close();
                                } catch ( Throwable th ) {
                                    log.error( "Error closing output stream for lookup loader script " + scriptCopy + " " + th.getMessage() + "\r\n" + StringUtils.getPartialStackTrace( th, 999 ) );
                                }
                            }
                        }
                        // Reached only after a successful copy, because a failed copy throws out
                        // of the block above.
                        lookupListLoaderScriptLoaded = true;
                        log.info( "Internal loader script copied to file " + scriptCopy + scriptSuffix );
                    }
                }
                // Points the command at the copy; on "/" platforms it is run through sh, so the
                // file only needs to be readable.
                loaderScript = ( FILESEP.equals( "/" ) ? "sh " : "" ) + scriptCopy + scriptSuffix;
            }
        }
        if ( log.isDebugEnabled() ) {
            log.info( "Lookup list loader script is: " + loaderScript );
        }
        return loaderScript;
    }


    /**
     * Updates the description of an existing lookup list after validating its description and input dataset.
     *
     * @param listInfo
     * @throws ServiceException
     * @throws LookupListDescTooLongException if a description longer than 100 characters is passed.
     * @throws OptimisticLockException
     * @throws BadLookupListContentsFileNameException
     * @throws DuplicateLookupListInputDatasetException
     */
    public void updateLookupListDefinition( LookupList listInfo ) throws ServiceException, LookupListDescTooLongException, OptimisticLockException, BadLookupListContentsFileNameException, DuplicateLookupListInputDatasetException {
        if ( log.isDebugEnabled() ) {
            log.info( "Entering updateLookupListDefinition: " + listInfo );
        }
        Integer lookupListId = listInfo.getId();
        Integer lstupdatNbr = listInfo.getLstupdtNbr();
        String desc = listInfo.getDesc();
        String name = listInfo.getName();
        String engine = listInfo.getEngine();
        String inds = listInfo.getInds();

        // A null dataset name becomes "", which fails both name patterns below and raises
        // BadLookupListContentsFileNameException.
        inds = inds == null ? "" : inds.trim();

        // validate the user inputs
        if ( desc == null || desc.length() > 100 ) {
            // The exception message is the description's length, e.g. "101" for a 101-character
            // description.
            throw new LookupListDescTooLongException( Integer.toString( desc.length() ) );
        } else if ( inds == null || ( !CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( inds ).matches() && !SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( inds ).matches() ) ) {
            // The dataset name must match either the csv or the sas7bdat pattern.
            throw new BadLookupListContentsFileNameException( inds );
        } else {
            // look for another lookup list using the same dataset
            List listsInfo = getLookupLists( engine, null, inds, true, false, null, null );
            // Only the first list found for this dataset is compared. A different trimmed name
            // means another list already owns the dataset, reported as "<other name>=<this name>";
            // if that list is this one, the update goes ahead.
            if ( listsInfo != null && listsInfo.size() > 0 && !((LookupList)listsInfo.get(0)).getName().trim().equals( name.trim() ) ) {
                throw new DuplicateLookupListInputDatasetException( ((LookupList)listsInfo.get(0)).getName() + "=" + name );
            } else {
                // Only the description changes; id and lstupdtNbr select the row, so a stale
                // last-update number matches no row.
                Map params = new HashMap();
                params.put( "id", lookupListId );
                params.put( "lstupdtNbr", lstupdatNbr );
                params.put( "userName", _authorizationManager.getUsername() );
                params.put( "desc", desc );
                try {
                    _dao.update( "updateLookupListDefinition", params );
                } catch ( NoRecordsUpdatedException nux ) {
                    // No updated row means the list changed or was removed since it was read,
                    // which is reported as an optimistic lock failure naming the list.
                    throw new OptimisticLockException( name );
                }
            }
        }
    }


    /**
     * Check the list of datasets to see if they're deployed in any rules
     *
     * @param indsNames
     * @param engine
     * @throws ServiceException
     * @throws LookupListIndsDeployedException
     */
    private void checkDeployedRulesForInds( List indsNames, String engine ) throws ServiceException, LookupListIndsDeployedException {
        if ( log.isDebugEnabled() ) {
            log.info( "Entering checkDeployedRulesForInds: indsNames=" + StringUtils.toString( indsNames ) );
        }
        // An empty list returns at once without touching the deployment directory.
        if ( indsNames.size() > 0 ) {
            String sorRootKey = getSystemOfRecordID();
            // deployed rules files reference datasets as
            // INDS=L<engine initial><system of record id>.<dataset name>
            // or INDS=<csv file name>
            String[] indsMetaDataLines = new String[indsNames.size()];
            // Builds, for each dataset, the exact line a deployed file would contain. With engine
            // "card" and system of record id "42", "codes.sas7bdat" becomes "INDS=Lc42.codes" and
            // "rates.csv" stays "INDS=rates.csv"; the engine initial keeps the case it was passed
            // in.
            for ( int i = 0; i < indsNames.size(); i++ ) {
                String inds = (String)indsNames.get( i );
                if ( SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( inds ).matches() ) {
                    indsMetaDataLines[i] = "INDS=L" + engine.substring( 0, 1 ) + sorRootKey + "." + inds.split( "\\." )[0];
                } else {
                    indsMetaDataLines[i] = "INDS=" + inds;
                }
                if ( log.isDebugEnabled() ) {
                    log.info( "Check deletion of names[" + i + "]=" + indsMetaDataLines[i] );
                }
            }
            String dirName = getProperty( "deployment_location_webapp" );
            String fileName = null;
            BufferedReader in = null;
            File dir = new File( dirName );
            // Only names ending in .sas are listed; the system of record prefix is checked for
            // each file further down.
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept( File dir, String name ) {
                    return name.endsWith( ".sas" );
                }
            };
            // File.list returns null when the directory is missing or cannot be read, and that
            // case is treated as nothing deployed.
            String[] fileNames = dir.list( filter );
            if ( fileNames == null ) {
                if ( log.isDebugEnabled() ) {
                    log.info( "No files in lookup list content file directory " + dirName + " match " + sorRootKey + "_*.sas" );
                }
            } else {
                if ( log.isDebugEnabled() ) {
                    log.info( "Files in lookup list content file directory " + dirName + ":\n" + StringUtils.join( fileNames, "\n" ) );
                }
                // scan the filtered file names
                for ( int f = 0; f < fileNames.length; f++ ) {
                    try {
                        fileName = dirName + FILESEP + fileNames[f];
                        // only scan files with correct prefix
                        if ( fileNames[f] != null && fileNames[f].startsWith( sorRootKey + "_" ) ) {
                            if ( log.isDebugEnabled() ) {
                                log.info( "Check content file " + fileName );
                            }
                            in = new BufferedReader( new FileReader( fileName ) );
                            String line = null;
                            int lineCount = 0;
                            // Each trimmed line is compared with every expected line. The first
                            // match stops the whole check, reporting the file, the dataset's
                            // original name, the line and its 1-based number.
                            for ( lineCount = 0; ( line = in.readLine() ) != null; lineCount++ ) {
                                for ( int i = 0; i < indsMetaDataLines.length; i++ ) {
                                    if ( line.trim().equalsIgnoreCase( indsMetaDataLines[i] ) ) { // SAS won't worry about case
                                        LookupListIndsDeployedException ex = new LookupListIndsDeployedException();
                                        ex.setFileName( fileName );
                                        ex.setInds( (String)indsNames.get( i ) );
                                        ex.setLine( line );
                                        ex.setLineNumber( lineCount + 1 );
                                        if ( log.isDebugEnabled() ) {
                                            log.info( "Lookup list contents file " + indsMetaDataLines[i] + " appears in line " + ( lineCount + 1 ) + " of deployed file " + fileName + ": " + line );
                                        }
                                        throw ex;
                                    }
                                }
                            }
                            if ( log.isDebugEnabled() ) {
                                log.info( "Read " + lineCount + " lines from deployed file " + fileName );
                            }
                        }
                    } catch ( FileNotFoundException e ) {
                        // A file that vanished between listing and opening is logged and skipped,
                        // as is a read error below, so neither blocks the caller.
                        log.warn( "Deployment file " + fileName + " in FCM_DEPLOYMENT does not exist. " + "\r\n" + StringUtils.getPartialStackTrace( e, 999 ) );
                    } catch ( IOException e ) {
                        log.error( "Unable to read deployed rules file " + fileName + ": " + StringUtils.getPartialStackTrace( e, 999 ) );
                    } finally {
                        // Closes the reader of the file just scanned and ignores any close error.
                        if ( in != null ) {
                            try {
                                in.close();
                            } catch ( Throwable th ) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the definitions and files of lookup lists that aren't in use.
     *
     * @param engine the value of the engine field of lookup lists to be deleted. Required.
     * @param ids the values of the id fields of lookup lists to be deleted. If there are no lookup lists to delete the array is empty. Required.
     * @param nbrs the values of the nbr fields of lookup lists to be deleted. If there are no lookup lists to delete the array is empty. Required.
     * @param names the values of the name fields of lookup lists to be deleted. If there are no lookup lists to delete the array is empty. Required.
     * @param files the values of the contents_filename field of lookup lists to be deleted. If there are no lookup lists to delete the array is empty. Required.
     * @param deleteContentFiles whether the contents files of the lookup lists are deleted as well.
     * @throws ServiceException if there is a problem accessing the database.
     * @throws LookupListInUseException  if it is in use by a rule.
     * @throws OptimisticLockException
     * @throws LookupListIndsDeployedException
     * @throws LookupListUploadFailedException
     */
    public void deleteLookupLists( String engine, String[] ids, String[] nbrs, String[] names, String[] files, boolean deleteContentFiles ) throws ServiceException, LookupListInUseException, OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException {
        if ( log.isDebugEnabled() ) {
            log.info( "Entering deleteLookupLists: engine=" + engine + " ids=" + StringUtils.toString( ids ) + " nbrs=" + StringUtils.toString( nbrs ) + " names=" + StringUtils.toString( names ) + " files=" + StringUtils.toString( files ) + " deleteContentFiles=" + deleteContentFiles );
        }
        Map params = null;
        // Parameter maps for the lists that pass the checks; none is acted on until every selected
        // list has passed.
        List selections = new ArrayList();
        // Names of datasets whose contents files exist and are writable; they are checked against
        // deployed rules and later deleted.
        List filesToCheckForDeployed = new ArrayList();
        // nbrs and files are read at the same index as ids, so they must be at least as long as
        // ids.
        for ( int i = 0; i < ids.length; i++ ) {
            LookupList listInfo = getLookupList( engine, ids[i], nbrs[i], files[i] );
            Integer ruleCount = listInfo.getRuleCount();
            Integer id = listInfo.getId();
            String name = listInfo.getName();
            String inds = listInfo.getInds();
            // The first list used by any rule aborts the call before anything is deleted.
            if ( ruleCount != null && ruleCount.intValue() > 0 ) {
                throw new LookupListInUseException( name ); // uses the first lookup list in use in the error msg
            } else {
                params = new HashMap();
                params.put( "id", id );
                params.put( "lstupdtNbr", listInfo.getLstupdtNbr() );
                params.put( "name", name );
                params.put( "inds", inds );
                // A negative id always has its contents file considered, a positive id only when
                // deleteContentFiles is set, and id 0 never. A missing file is skipped, but a
                // read-only one aborts the call.
                if ( id < 0 || ( id > 0 && deleteContentFiles ) ) {
                    String fileName = getLookupListLocationWeb( engine ) + inds;
                    File f = new File( fileName );
                    if ( f != null && f.exists() ) {
                        if ( !f.canWrite() ) {
                            throw new ServiceException( "Contents file " + fileName + " is not writable, so it cannot be deleted." );
                        } else {
                            filesToCheckForDeployed.add( inds );
                        }
                    }
                }
                selections.add( params );
            }
        }
        // check deployed rules files for all the inds in the selections
        checkDeployedRulesForInds( filesToCheckForDeployed, engine );
        // deletes are OK
        for ( int i = 0; i < selections.size(); i++ ) {
            // In the second phase each definition is deleted before its file, because deleting the
            // file refuses while any definition still uses the dataset.
            params = (Map)selections.get( i );
            params.put( "userName", _authorizationManager.getUsername() );
            int id = ((Integer)params.get( "id" )).intValue();
            // Only positive ids have a definition row. A concurrent change raises
            // OptimisticLockException for that list, after any earlier lists in this loop have
            // already been deleted.
            if ( id > 0 ) {
                try {
                    _dao.update( "deleteLookupListDefinition", params );
                } catch ( NoRecordsUpdatedException nux ) {
                    throw new OptimisticLockException( (String)params.get( "name" ) );
                }
            }
            // The file is deleted only if the first phase recorded it, and deployed rules are
            // checked again for that single dataset.
            if ( ( id < 0 || deleteContentFiles ) && filesToCheckForDeployed.contains( params.get( "inds" ) ) ) {
                deleteLookupListContentsFile( engine, (String)params.get( "inds" ), true );
            }
        }
    }

    public void deleteLookupListContentsFile( String engine, String inds, boolean checkDeployedRules ) throws ServiceException, OptimisticLockException, LookupListIndsDeployedException, LookupListUploadFailedException {
        if ( log.isDebugEnabled() ) {
            log.info( "Entering deleteLookupListContentsFile: engine=" + engine + " inds=" + inds );
        }
        // The web directory already ends in a separator, so the dataset name is appended directly.
        String fileName = getLookupListLocationWeb( engine ) + inds;
        boolean success = false;
        File f = null;
        List lookupLists = getLookupLists( engine, null, inds, true, false, null, null );
        // Any definition still using the dataset blocks deletion; this exception carries no list
        // name.
        if ( lookupLists != null && lookupLists.size() > 0 ) {
            throw new OptimisticLockException(); // the contents file is still used by a lookup list definition
        }
        // check whether deployed rules reference the dataset
        if ( checkDeployedRules ) {
            checkDeployedRulesForInds( Arrays.asList( new String[]{ inds } ), engine );
        }
        f = new File( fileName );
        try {
            // Rejects names that resolve outside the engine's lookup list directory, such as
            // "../other.csv".
            if ( !isInsideDirectory( getLookupListLocationWeb( engine ), f ) ) {
                String msg = "Lookup list contents file " + inds + " is not in the lookup list directory " + getLookupListLocationWeb( engine );
                log.warn( msg );
                throw new ServiceException( msg );
            }
        } catch ( IOException e ) {
            String msg = "Unable to resolve lookup list contents file " + fileName + ": " + e.getMessage();
            log.warn( msg );
            throw new ServiceException( msg, e );
        }
        if ( log.isDebugEnabled() ) {
            log.info( "File to delete: " + fileName + " " + f );
        }
        // The local file is deleted first. The loader script removes the remote copy only after
        // that succeeds, with the binary flag set for sas7bdat names.
        success = (f != null) ? f.delete() : false;
        if ( success ) {
            runLookupListScript( engine, "delete", inds, SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( inds ).matches() );
        }
        // A failed local delete leaves the remote copy untouched and reports whether the file
        // exists and is writable.
        if ( !success ) {
            String msg = "File deletion of lookup list contents file " + inds + " failed: fileName=" + fileName + ( f != null ? " exists=" + f.exists() + " canWrite=" + f.canWrite() + " File=" + f : "" );
            log.warn( msg );
            throw new ServiceException( msg );
        }
    }


    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator so
     * "/data/lists/CARD/42" cannot match "/data/lists/CARD/420/x.csv". E.g. base
     * "/data/lists/CARD/42/" and file "/data/lists/CARD/42/../x.csv" resolve to
     * "/data/lists/CARD/x.csv", which is outside.
     */
    private boolean isInsideDirectory( String dir, File f ) throws IOException {
        String basePath = new File( dir ).getCanonicalPath();
        if ( !basePath.endsWith( File.separator ) ) {
            basePath = basePath + File.separator;
        }
        return f.getCanonicalPath().startsWith( basePath );
    }


    /**
     * File.delete returns false for a missing file too, so that counts as a failure. Failures are
     * logged and throw ServiceException unless carryOnRegardless is true.
     */
    public void deleteFile( String dir, String fileName, boolean carryOnRegardless ) throws ServiceException {
        if ( log.isDebugEnabled() ) {
            log.info( "Entering deleteFile: dir=" + dir + " fileName=" + fileName );
        }
        File f = new File( dir + FILESEP + fileName );
        boolean success = (f != null) ? f.delete() : false;
        if ( !success ) {
            String msg = "Deletion of file failed: " + dir + FILESEP + fileName + ( f != null ? " exists=" + f.exists() + " canWrite=" + f.canWrite() + " File=" + f : "" );
            log.warn( msg );
            if ( carryOnRegardless == false ) {
                throw new ServiceException( msg );
            }
        }
        if ( log.isDebugEnabled() ) {
            log.info( "deleteFile: success=" + success );
        }
    }

    /*
     *  --------------------------------------------------
     *  Lookup List Business Service Methods
     *  --------------------------------------------------
     */


    /**
     * @param listInfo
     * @return the rules that use the lookup list; empty if the list has no name
     */
    public List getLookupListRules( LookupList listInfo ) throws ServiceException {
        if ( log.isDebugEnabled() ) {
            log.info( "Entering getLookupListRules: listInfo=" + listInfo );
        }
        Map params = new HashMap();
        List rules = null;
        String name = listInfo.getName();
        // A blank or null name returns a new empty list without querying.
        if ( StringUtil.isEmptyIgnoreSpace( name ) ) {
            rules = new ArrayList();
        } else {
            // The name is trimmed and upper-cased before the query, e.g. " codes " is looked up as
            // "CODES".
            name = name.trim().toUpperCase();
            params.put( "listName", name );
            rules = _dao.retrieveList( "getLookupListRules", params );
        }
        if ( log.isDebugEnabled() ) {
            log.info( "Exiting getLookupListRules: rules=" + StringUtils.toString( rules ) );
        }
        return rules;
    }

    /**
     *
     * @param listInfo
     * @return a list of the columns from the input dataset, space separated.
     * @throws ServiceException
     */
    public String getLookupListColumns( LookupList listInfo ) throws ServiceException, BadLookupListContentsFileNameException, LookupListFieldListTooLongException {
        if ( log.isDebugEnabled() ) {
            log.info( "Entering getLookupListColumns: listInfo=" + listInfo );
        }
        String name = listInfo.getName();
        String engine = listInfo.getEngine();
        String inds = listInfo.getInds();
        inds = inds == null ? "" : inds.trim();
        Set<String> columns = null; // retain order
        if ( CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( inds ).matches() ) {
            BufferedReader reader = null;
            // read the header line of the csv file
            String fileName = getLookupListLocationWeb( engine ) + inds;
            try {
                reader = new BufferedReader( new FileReader( fileName ) );
                String line = reader.readLine();
                if ( line == null ) {
                    line = "";
                }
                // Splits the header line on commas; duplicates keep their first position, e.g.
                // "A,B,A" gives A, B, and an empty file gives a single empty column name.
                columns = new LinkedHashSet( Arrays.asList( line.split( "," ) ) ); // retain order to match csv file
            } catch ( Throwable th ) {
                // Any failure, including a missing file, is logged and wrapped in a
                // ServiceException.
                String msg = "Exception attempting to access csv file " + fileName + ": " + th;
                log.error( msg + StringUtils.getPartialStackTrace( th, 999 ) );
                throw new ServiceException( msg, th );
            } finally {
                // Close errors are ignored, including the case where the reader never opened.
                try {
                    reader.close();
                } catch ( Throwable th ) {}
            }
        } else if ( SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( inds ).matches() ) { // get the dataset's columns from the SAS dictionary
            // Asks the dictionary table for the NAME of each column of the LOOKLIB member named by
            // the upper-cased result of removeSasExtension.
            String whereClause = "where libname='LOOKLIB'" + " and memname='" + removeSasExtension( inds ).toUpperCase() + "'";
            List dictionaryColumns = Arrays.asList( new String[]{ "NAME" } );
            List columnNames = getTableRows( "DICTIONARY.COLUMNS", new Integer( 1 ), null, whereClause, "lookupList!" + engine.toLowerCase() + "!" + name + "!" + inds,
                    null, null, dictionaryColumns );
            columns = new LinkedHashSet();
            Iterator it = columnNames.iterator();
            while ( it.hasNext() ) {
                Map row = (Map)it.next();
                columns.add( (String)row.get( "NAME" ) );
            }
        } else {
            // Names matching neither pattern, including a null or blank name, are rejected.
            throw new BadLookupListContentsFileNameException( inds );
        }
        // replace whitespace in column names
        List<String> goodColumns = new ArrayList();
        for ( String column : columns ) {
            // Each name is trimmed and every remaining whitespace character becomes a dot, e.g. "
            // First Name " gives "First.Name".
            goodColumns.add( column.trim().replaceAll( "\\s", "." ) );
        }
        String columnsStr = StringUtils.join( goodColumns, " " );
        // The 1024 limit counts a space after every column: "A B C" is 5 characters plus 3, giving
        // 8.
        if ( columnsStr.length() + goodColumns.size() > 1024 ) { // +goodColumns.size for trailing space after each column
            throw new LookupListFieldListTooLongException( columnsStr );
        }
        if ( log.isDebugEnabled() ) {
            log.info( "Exiting getLookupListColumns: columns=" + StringUtils.toString( columns ) );
        }
        return columnsStr;
    }


    /**
     * Returns the path of the directory on the SAS server in which lookup list inds datasets will be found for the specified engine and org.
     *
     * @param engine
     * @return
     * @throws ServiceException
     */
    public synchronized String getLookupListLocationSas( String engine ) throws ServiceException {
        // Delegates with excludeMultiOrg false, so the path includes the system of record id.
        return getLookupListLocationSas( engine, false ); // org engine by default
    }
    

    /**
     * @param engine
     * @param excludeMultiOrg -- if true, the path leaves out the org directory
     * @return
     * @throws ServiceException
     */
    public synchronized String getLookupListLocationSas( String engine, boolean excludeMultiOrg ) throws ServiceException {
        // The path is the property, plus "/" if it lacks a trailing separator, then the
        // upper-cased engine and, unless excludeMultiOrg is set, the system of record id, each
        // followed by "/". E.g. "/lists" with engine "card" and id "42" gives "/lists/CARD/42/".
        engine = getNormalizedEngine( engine );
        String lookupListLocation = (String)lookupListLocationCache.get( "sas_" + excludeMultiOrg + engine );
        if ( lookupListLocation == null ) {
            lookupListLocation = getProperty( "estest_lookup_list_location" );
            String lastChar = lookupListLocation.substring( lookupListLocation.length() - 1 );
            if ( "/\\".indexOf( lastChar ) < 0 ) { // add file separator
                lookupListLocation = lookupListLocation + "/";
            }
            lookupListLocation = lookupListLocation + engine.toUpperCase() + "/"; // engine name in path is uc
            if ( !excludeMultiOrg ) {
                lookupListLocation = lookupListLocation + getSystemOfRecordID() + "/"; // org id in path
            }
            lookupListLocationCache.put( "sas_" + engine, lookupListLocation );
        }
        return lookupListLocation;
    }



    /**
     * Returns the path of the directory on the webapp server in which lookup list inds contents files will be found for the specified engine and org.
     *
     * @param engine
     * @return
     * @throws ServiceException
     */
    public synchronized String getLookupListLocationWeb( String engine ) throws ServiceException {
        // Builds the property, a separator, the upper-cased engine and the organisation id, then
        // rewrites every separator to the platform's. E.g. "/data/lists" with engine "card" and
        // org "42" on a "/" platform gives "/data/lists/CARD/42/", stored per organisation and
        // engine.
        engine = getNormalizedEngine( engine );
        String morg = getSystemOfRecordID();
        String lookupListLocation = (String)lookupListLocationCache.get( "web_" + morg + engine );
        if ( lookupListLocation == null ) {
            lookupListLocation = getProperty( "webapp_lookup_list_location" );
            // A missing property, or one of two characters or fewer, raises a ServiceException
            // with this class's property_not_found message.
            if ( lookupListLocation == null || lookupListLocation.length() <= 2 ) {
                throw new ServiceException( ResourceFactory.getFormattedString( RF_CLASS, "property_not_found",
                        "webapp_lookup_list_location" ) );
            } else {
                String lastChar = lookupListLocation.substring( lookupListLocation.length() - 1 );
                if ( "/\\".indexOf( lastChar ) < 0 ) {
                    lookupListLocation = lookupListLocation + FILESEP;
                }
                lookupListLocation = lookupListLocation + engine.toUpperCase() + FILESEP + morg + FILESEP;
                // replaceAll takes a regex, so one backslash is written as "\\\\" in the source.
                if ( FILESEP.equals( "\\" ) ) {
                    lookupListLocation = lookupListLocation.replaceAll( "/", "\\\\" ); // use the platform's separator
                } else {
                    lookupListLocation = lookupListLocation.replaceAll( "\\\\", "/" );
                }
                lookupListLocationCache.put( "web_" + morg + engine, lookupListLocation );
            }
        }
        return lookupListLocation;
    }


    /**
     * Returns the path of the directory on the loader server in which lookup list inds contents files will be uploaded for the specified engine.
     *
     * @param engine
     * @return
     * @throws ServiceException
     */
    public synchronized String getLookupListLocationLoader( String engine ) throws ServiceException {
        // Joins the per-engine loader property, "/" and the organisation id, adding a trailing "/"
        // when missing, e.g. "/remote/lists" and "42" give "/remote/lists/42/". Unlike the web
        // path, separators are not rewritten.
        engine = getNormalizedEngine( engine );
        String morg = getSystemOfRecordID();
        String lookupListLocation = (String)lookupListLocationCache.get( "loader_" + morg + engine );
        if ( lookupListLocation == null ) {
            lookupListLocation = getProperty( "loader_lookup_list_location_" + getNormalizedEngine( engine ) ) + "/" + morg;
            String lastChar = lookupListLocation.substring( lookupListLocation.length() - 1 );
            if ( "/\\".indexOf( lastChar ) < 0 ) {
                lookupListLocation = lookupListLocation + "/";
            }
            // an existing trailing / or \ is kept as it is
            lookupListLocationCache.put( "loader_" + morg + engine, lookupListLocation );
        }

        return lookupListLocation;
    }



}
