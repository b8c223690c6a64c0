package com.ralnoro.finance.fraud.dbms;

import com.ralnoro.finance.fraud.dbms.util.DDLInstallerResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.exception.MigrationFailedException;
import liquibase.ext.sasdbms.preconditions.SASCheckConstraintExistsPrecondition;
import liquibase.ext.sasdbms.preconditions.SASColumnExistsPrecondition;
import liquibase.ext.sasdbms.preconditions.SASForeignKeyExistsPrecondition;
import liquibase.ext.sasdbms.preconditions.SASFunctionExistsPrecondition;
import liquibase.ext.sasdbms.preconditions.SASIndexExistsPrecondition;
import liquibase.ext.sasdbms.preconditions.SASPrimaryKeyExistsPrecondition;
import liquibase.ext.sasdbms.preconditions.SASProcedureExistsPrecondition;
import liquibase.ext.sasdbms.preconditions.SASSequenceExistsPrecondition;
import liquibase.ext.sasdbms.preconditions.SASTableExistsPrecondition;
import liquibase.ext.sasdbms.preconditions.SASUniqueConstraintExistsPrecondition;
import liquibase.ext.sasdbms.preconditions.SASViewExistsPrecondition;
import liquibase.integration.commandline.LiquibaseCommandLine;
import liquibase.precondition.PreconditionFactory;

/**
 * This class will invoke the appropriate ddl handling based on the arguments
 * provided
 * <p>
 * Command line arguments to consider:
 * <ul>
 * <li>-resource= - value that represents the resource file to use
 * <li>updateSQL or preview or offline - value to generate ddl to use with
 * change_log_* table, defined
 * <li>update - value to commit ddl to use with change_log_* table, defined
 * <li>checkprerequisites - runs the prerequisites change log as an update
 * </ul>
 * <p>
 * Arguments not defined from the command line will be taken from property file
 * based on {@link DDLInstallerResources}.
 *
 */
public class DdlInstaller extends LiquibaseCommandLine {

    /**
     * Compared with the text before the first '='. Its value goes into cmdLineResource and is
     * never passed on to Liquibase as an argument.
     */
    private static final String RESOURCE_KEY = "-resource";

    private static final String CONTEXTS_KEY = "--contexts";

    /**
     * Matched case-insensitively. Liquibase receives this run as an update command, with its own
     * change log and context.
     */
    private static final String PRE_REQ_CHECK = "checkprerequisites";

    /**
     * These are the only types allowed after "offline:" in the URL. They are compared
     * case-sensitively, so only these lowercase spellings pass.
     */
    private static final String[] DBMS_LIST = { "oracle", "db2", "postgresql" };

    /**
     * Stays null unless a -resource= argument is given. createArgumentList calls toUpperCase on
     * it, so a run without one fails there.
     */
    private String cmdLineResource = null;

    /**
     * Holds the last bare argument, in the case it was typed. The prerequisites run is detected
     * from this field, not from the map.
     */
    private String command = "";

    /**
     * Created only when the password has to be typed in.
     */
    private BufferedReader buffReader;

    //
    // ========================================= Primary Entry point
    //
    /**
     * Primary entry point. Filters the Liquibase error output, builds the
     * argument list from the command line and the resource property file,
     * registers the custom preconditions and runs Liquibase.
     *
     * @param args
     */
    public static void main( final String[] args ) {
        DdlInstaller liqui = new DdlInstaller();
        // Everything written to stderr is rerouted to stdout one line at a time, so lines can be
        // dropped or reworded. Bytes are buffered until '\n' and '\r' is discarded. Text after the
        // last newline is never printed.
        System.setErr( new PrintStream( new OutputStream() {
            private StringBuilder line = new StringBuilder();

            @Override
            public void write( final int b ) throws IOException {
                if ( b == '\n' ) {
                    String s = line.toString();
                    line.setLength( 0 );

                    // Get rid of header message
                    if ( s.startsWith( "WARNING: License service not loaded" ) ) return;

                    if ( s.contains( "successfully" ) ) {
                        // A line containing both "Liquibase" and "successfully" gets the installer
                        // name in place of "Liquibase", with the log file path appended.
                        s = s.replace( "Liquibase", "SAS Fraud Management DBMS Installer" ) + " (Check Log for warnings and errors: " + DDLInstallerResources.getLogFile() + ")";
                    }

                    // Don't show for every Changeset
                    if ( s.contains( "Running Changeset" ) ) {
                        s = null;
                    }

                    if ( s != null ) System.out.println( s );
                } else if ( b != '\r' ) line.append( (char) b );
            }
        } ) );
        try {
            // checkArgs must run first because it captures the resource that selects the bundle
            // file. Every DDLInstallerResources getter used later depends on that bundle.
            Map<String, String> argsMap = liqui.checkArgs( args );

            // Set resource key values based on resource attr
            DDLInstallerResources.setGenericBundleFile( liqui.getCmdLineResource() );

            // ======= Setup command line arguments =========
            argsMap = liqui.createArgumentList( argsMap );
            String[] argList = liqui.toArgumentList( argsMap );

            // For debugging only
            if ( DDLInstallerResources.getLogLevel().equalsIgnoreCase( "debug" ) ) {
                for ( final String argL : argList ) {
                    System.out.println( "Command Line Argument : " + argL );
                }
                System.out.println( "Property file " + argsMap.get( "--defaultsFile" ) + " contents" );
                DDLInstallerResources.getValues();
            }

            // =========== Register custom Preconditions ==============
            PreconditionFactory.getInstance().register( new SASCheckConstraintExistsPrecondition() );
            // These are registered before execute so that change logs naming these preconditions
            // can resolve them.
            PreconditionFactory.getInstance().register( new SASColumnExistsPrecondition() );
            PreconditionFactory.getInstance().register( new SASForeignKeyExistsPrecondition() );
            PreconditionFactory.getInstance().register( new SASFunctionExistsPrecondition() );
            PreconditionFactory.getInstance().register( new SASIndexExistsPrecondition() );
            PreconditionFactory.getInstance().register( new SASPrimaryKeyExistsPrecondition() );
            PreconditionFactory.getInstance().register( new SASProcedureExistsPrecondition() );
            PreconditionFactory.getInstance().register( new SASSequenceExistsPrecondition() );
            PreconditionFactory.getInstance().register( new SASTableExistsPrecondition() );
            PreconditionFactory.getInstance().register( new SASUniqueConstraintExistsPrecondition() );
            PreconditionFactory.getInstance().register( new SASViewExistsPrecondition() );

            // ========== Invoke change log handler ==================
            // Liquibase reports a failed migration by its return code, not by an exception
            if ( liqui.execute( argList ) != 0 ) {
                System.exit( 1 );
            }
        } catch ( MigrationFailedException mfe ) {
            // A failed migration prints only its message. Any other exception also prints its
            // cause's message, one level deep.
            System.out.println( mfe.getMessage() );
            System.exit( 1 );
        } catch ( Exception e ) {
            System.out.println( e.getMessage() );
            if ( e.getCause() != null ) {
                System.out.println( e.getCause().getMessage() );
            }
            System.exit( 1 );
        }
    }

    //
    // ========================================= Command line I/O
    //
    /**
     * This will obtain the Map key values for method {@link Map#keySet()} and
     * then format each as key=value, with the command (the key without a value)
     * placed last in the argument set
     *
     * @param argsMap
     * @return {@link String []} of updated argument list
     */
    private String[] toArgumentList( final Map<String, String> argsMap ) throws Exception {
        // Stays true unless the command has a second part, in which case the full array is used
        boolean resize = true;
        // The map must hold exactly one key with a null value, which is the command. With none,
        // targetCommand stays null and trim() throws.
        String targetCommand = null;
        // Slot 1 stays null unless the command contains a space. split can return more than two
        // parts, and only the first two are used.
        String[] targetCommands = new String[2];

        // Process each MAP String value and preparing for String array
        String[] newArgs = new String[argsMap.size() + 1];
        // newArgs has one spare slot. For n map entries, the n-1 key=value pairs fill the front,
        // the first command part goes at index n-1 and an optional second part at index n.
        int counter = 0;
        for ( final String key : argsMap.keySet() ) {
            if ( argsMap.get( key ) != null ) {
                // Keys come out in HashMap order, so the options have no fixed order. Only the
                // command's place at the end is fixed.
                newArgs[counter++] = key + "=" + argsMap.get( key );
            } else {
                targetCommand = key;
            }
        }

        // Split the command first, then switch preview/offline to updateSQL
        if ( targetCommand.trim().contains( " " ) ) {
            targetCommands = targetCommand.split( " " );
        } else {
            targetCommands[0] = targetCommand;
        }
        // Renaming happens after the split, so "preview x" is sent as "updateSQL x".
        if ( targetCommands[0].equalsIgnoreCase( "preview" ) || targetCommands[0].equalsIgnoreCase( "offline" ) ) {
            targetCommands[0] = "updateSQL";
        }

        if ( targetCommands[1] != null ) {
            newArgs[newArgs.length - 1] = targetCommands[1];
            resize = false;
        }

        // The first command part goes just before the last element
        newArgs[newArgs.length - 2] = targetCommands[0];

        // Counter is starting zero, so set for now to zero
        counter = 0;
        String[] resizeArray = null;
        if ( resize ) {
            // Only one command part: drop the unused element and keep every non-null argument
            resizeArray = new String[argsMap.size()];
            // For example, {--url=u, --contexts=c, update=null} fills [--url=u, --contexts=c,
            // update, null]. The copy drops the trailing null and leaves three elements.
            for ( final String key : newArgs ) {
                if ( key == null ) {
                    continue;
                }
                resizeArray[counter++] = key;
            }

            return resizeArray;
        }
        return newArgs;
    }

    /**
     * Parse the arguments and generate a Map object for processing and enable
     * setting other attributes not explicitly set from command line arguments
     * <p>
     * Now {@code resource} and any command like "update" are part of
     * recognizable patterns.
     *
     * @param args
     * @return
     */
    private Map<String, String> checkArgs( final String[] args ) throws Exception {
        // Keys with a value are options and keys with a null value are commands. toArgumentList
        // relies on this to tell them apart.
        final Map<String, String> m = new HashMap<String, String>();
        for ( final String s : args ) {
            // Ensure proper argument is used
            if ( s.contains( "=" ) ) {
                // The split is at the first '=', so a value may itself contain '='. A repeated key
                // keeps its last value.
                if ( !s.substring( 0, s.indexOf( "=" ) ).equals( RESOURCE_KEY ) ) {
                    m.put( s.substring( 0, s.indexOf( "=" ) ), s.substring( s.indexOf( "=" ) + 1 ) );
                } else if ( s.substring( 0, s.indexOf( "=" ) ).equals( RESOURCE_KEY ) ) {
                    setCmdLineResource( s.substring( s.indexOf( "=" ) + 1 ) );
                }
            } else {
                // Every bare argument is also stored in the map. Two commands leave two
                // null-valued keys, while command holds only the last one.
                setCommand( s );

                if ( s.equalsIgnoreCase( PRE_REQ_CHECK ) ) {
                    // The prerequisites check runs as an update
                    m.put( "update", null );
                } else {
                    m.put( s, null );
                }
            }
        }

        return m;
    }

    /**
     * Encapsulates adding items to the argument map, based on the current
     * resource and setting values for variables, like contexts, change log
     * file, tablenames, etc. Returns the updated map.
     *
     * @param argsMap
     * @return
     */
    private Map<String, String> createArgumentList( final Map<String, String> argsMap ) throws Exception {

        // =============== Setup variables for use in processing ================
        // Contexts = <resource>+checkprerequisites
        String context = DDLInstallerResources.getContexts( getCmdLineResource() );
        // Table name extension is based on resource name
        // The tableloader resource is different: 'TABLELOAD' versus 'TABLELOADER'
        // Hard coding the suffix to catch this issue
        final String table_extension = getCmdLineResource().toUpperCase().equalsIgnoreCase( "TABLELOADER" ) ? "TABLELOAD" : getCmdLineResource().toUpperCase();
        // For example, resource "tableloader" gives FMX_CHANGE_LOG_TABLELOAD and
        // FMX_CHANGE_LOG_LOCK_TABLELOAD. Any other resource is only upper-cased.
        final String changeLogTableName = "FMX_CHANGE_LOG_" + table_extension;
        final String changeLogLockTableName = "FMX_CHANGE_LOG_LOCK_" + table_extension;

        // =========== Setup command line arguments ====================

        // If the command is checkPrerequisites, then the context is "checkprerequisites,<resource>" and
        // the prerequisites change log file is used
        if ( getCommand().equalsIgnoreCase( PRE_REQ_CHECK ) ) {
            // This context starts with checkprerequisites and has no leading comma, so the offline
            // replace further down leaves it in place.
            context = getCommand() + "," + getCmdLineResource().toLowerCase();
            // Invoke specific changelog job for prerequisites
            argsMap.put( "--changeLogFile", "com/ralnoro/finance/fraud/dbms/sasfm." + PRE_REQ_CHECK.toLowerCase() + ".changelog.xml" );
        } else {
            context += ",checkprerequisites";
            // Invoke the changelog job for the resource
            argsMap.put( "--changeLogFile", "com/ralnoro/finance/fraud/dbms/sasfm." + getCmdLineResource().toLowerCase() + ".changelog.xml" );
        }

        // Obtain URL for matching looking for 'offline'
        final String url = DDLInstallerResources.getUrl();
        if ( url.startsWith( "offline" ) ) {
            // Only "offline:" followed by an entry of DBMS_LIST passes: "offline:oracle" is
            // accepted, "offline:Oracle" is rejected. For resource tableloader, the --url set
            // below then reads
            // offline:oracle?changeLogFile=FMX_CHANGE_LOG_TABLELOAD.csv&outputLiquibaseSql=true&catalog=<default
            // schema>.
            if ( !offLineURLMatcher( url ) ) {
                throw new Exception( "A URL must be defined correctly. For an offline URL, the URL must be in the format \"offline:<dbmstype>\" where dbmstype is a supported SAS FM DBMS.\nThe current URL definition is: " + url );
            }

            // Remove the "checkprerequisites" context for offline processing
            context = context.replace( ",checkprerequisites", "" );
            // Offline change log is kept in a CSV file named after the change log table
            argsMap.put( "--url", url + "?changeLogFile=" + changeLogTableName + ".csv&outputLiquibaseSql=true&catalog=" + DDLInstallerResources.getDefaultSchema() );

        }

        // =============== Update Map with contexts ================
        argsMap.put( CONTEXTS_KEY, context );

        // =============== Update Map with additional values ================
        argsMap.put( "--databaseChangeLogTableName", changeLogTableName );
        // The puts in this method replace any value given for the same key on the command line.
        argsMap.put( "--databaseChangeLogLockTableName", changeLogLockTableName );

        // Turn off the banner
        argsMap.put( "--showBanner", "false" );

        // Prompt the user for the password if it is missing or set to "prompt"
        final String password = DDLInstallerResources.getPassword();
        // A missing password, or the word "prompt" in any case, makes the installer read one line
        // from standard input and use it as typed.
        if ( password == null
                || password.equalsIgnoreCase( "prompt" ) ) {
            buffReader = new BufferedReader( new InputStreamReader( System.in ) );
            System.out.println( "Password: " );
            String userChoice = buffReader.readLine();
            argsMap.put( "--password", userChoice );
        }

        // The caller's map is changed in place, and the returned reference is that same object.
        return argsMap;
    }

    //
    // ========================================= Accessor Methods
    //
    public String getCommand() {
        return command;
    }

    public void setCommand( final String command ) {
        this.command = command;
    }

    public String getCmdLineResource() {
        return cmdLineResource;
    }

    public void setCmdLineResource( final String cmdLineResource ) {
        this.cmdLineResource = cmdLineResource;
    }

    //
    // ========================================= Misc convenience methods
    //
    private boolean offLineURLMatcher( final String content ) {
        // Returns true only when the whole URL is "offline:" plus lowercase letters or digits, and
        // that part equals an entry of DBMS_LIST.
        final Pattern anchor = Pattern.compile( "^offline:([a-z0-9]+)$" );
        final Matcher matcher = anchor.matcher( content );
        // Invoking Matcher.matches() checks whether the entire input sequence matches the
        // pattern represented by this matcher
        if ( matcher.matches() ) {
            for ( final String dbmstype : DBMS_LIST ) {
                if ( dbmstype.equals( matcher.group( 1 ) ) ) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

}
