/*
 * Holds the engine's shared names and texts in one interface: an enum of segment types, a small
 * immutable class that splits a segment acronym into type, id and index, an iteration enum, date
 * and number patterns, default table names, names for components, queues and threads, property
 * section names, and fixed-width log labels and command replies. Nothing here holds mutable state;
 * the one runtime lookup is FILESEP, taken from a system property when Constants is initialised.
 * Many texts are built to be concatenated, so their leading and trailing spaces and their widths
 * are part of the contract.
 */
package com.ralnoro.finserv.creditfraud.ose;

/**
 * Fields declared here without public are still public, static and final, and so are the nested
 * enums and class.
 */
public interface Constants {

	/**
	 * OseSegInstance fills its type from StringHelper.getSegType, so the set of constants here
	 * must cover every value that method returns; reordering them changes ordinal() and compareTo
	 * results.
	 */
	enum OseSegType
	{
		Vnn,
		Znn,
		Lnn,
		/**
		 * The catch-all type, for acronyms that are none of the three lettered kinds.
		 */
		Other
	}

	/**
	 * Splits a segment acronym into its type, two-character id and numeric index. All fields are
	 * final, so an instance never changes after construction.
	 */
	class OseSegInstance
	{
		/**
		 * Kept exactly as given, including any characters past the third that id ignores, so
		 * "V05X" keeps acro "V05X" while id is "05".
		 */
		final String acro;
		/**
		 * Taken from the whole acronym, independently of whether the id part parses as a number.
		 */
		final OseSegType type;
		/**
		 * Always exactly two characters once construction succeeds, digits or not.
		 */
		final String id;
		/**
		 * Either the numeric value of id or -1; it can never exceed 99 because id has two
		 * characters.
		 */
		final int idx;

		/**
		 * Expects an acronym of at least three characters. A shorter one throws
		 * StringIndexOutOfBoundsException and null throws NullPointerException. Characters two and
		 * three become the id, so "V05" gives id "05" and idx 5.
		 */
		public OseSegInstance(String acronym)
		{
			acro = acronym;
			type = StringHelper.getSegType(acronym);
			// substring(1, 3) takes the characters at indexes 1 and 2 and skips the leading
			// letter, so "Z12abc" gives "12".
			String idText = acronym.substring(1, 3);
			if (StringUtil.isDigit(idText))
			{
				// parseInt drops leading zeros, so "V07" gets idx 7 while id stays "07"; compare
				// on id where the zero matters.
				idx = Integer.parseInt(idText);
			}
			else
			{
				// An id that is not all digits gets idx -1. Callers must read -1 as "no index",
				// not as a position.
				idx = -1;
			}
			// Both final fields are set on every path through the constructor, as the language
			// requires before it returns.
			id = idText;
		}

		/**
		 * The getters hand out the final fields directly; the Strings are immutable, so callers
		 * cannot alter an instance through them.
		 */
		public String getAcro() { return this.acro; }
		public OseSegType getType() { return this.type; }
		public String getId() { return this.id; }
		public int getIdx() { return this.idx; }
	}

	/**
	 * ITERATION0 is declared first, so its ordinal is 0 and RESOLVEKEYS is 1; the semicolon after
	 * the closing brace is an empty declaration the language allows in an interface.
	 */
	enum OseIteration
	{
		ITERATION0,
		RESOLVEKEYS;
	};

	//
	// Time and date formats
	//

	public static final String strTIME11_2     = new String("HH:mm:ss.SS");
	/**
	 * Built with new String, these pattern fields are not compile-time constants, so unlike the
	 * plain literals below they are read from Constants at run time and are not inlined into
	 * callers.
	 */
	public static final String strTIME8       = new String("HH:mm:ss");
	/**
	 * Month first with no separators, so values of this pattern do not sort chronologically as
	 * text; the yyyyMMdd pattern on the next line does, because the year leads.
	 */
	public static final String strMMDDYY8     = new String("MMddyyyy");
	public static final String strYYMMDD8     = new String("yyyyMMdd");
	/**
	 * Thirteen characters with two decimals. As a DecimalFormat pattern, 12.5 renders as
	 * 0000000012.50.
	 */
	public static final String strFORMAT_Z13_2 = new String("0000000000.00");

	/**
	 * The ten years hold three leap years: 3653 days × 86,400,000 ms = 315,619,200,000. This
	 * shifts millisecond counts between the 1960 and 1970 epochs.
	 */
	public static final long MILLISECONDS_BETWEEN_01JAN1960_AND_01JAN1970 = 315619200000L;

	/**
	 * MMM gives a locale-dependent month abbreviation and z a time-zone name, so the output varies
	 * with the default locale and zone.
	 */
	public static final String dateformatstr = new String("ddMMMyyyy HH:mm:ss z");
	/**
	 * Two-digit year and no seconds, so a value parsed back through this pattern has lost its
	 * seconds.
	 */
	public static final String excelformatstr = new String("MM/dd/yy HH:mm");

	/**
	 * The same word opens NOTOK and every CONNECTOR error message, so a search for it in output
	 * matches those too.
	 */
	public static final String OSE_ERRORSTRING = "ERROR";

	/**
	 * Read once when Constants is initialised; setting file.separator later does not change it.
	 */
	public static final String FILESEP = System.getProperty("file.separator");

	public static final String DEFAULT_VTABLE_NAME = "FMH_V_DATA";
	public static final String DEFAULT_ZTABLE_NAME = "FMH_Z_DATA";
	public static final String STUBSIG = "STUB";

	static final String MEH_TABLES = "MEH tables";
	static final String MEH_TABLE_RECORDS = "MEH records";

	/**
	 * Ends with a dot so a property key can be appended directly.
	 */
	static final String SYSTEM_PROPERTY_PREFIX = "sas.finserv.creditfraud.ose.";

	public static final String OSE_PPCONTROLLER_NAME = "PostProcessController";
	public static final String OSE_CONTROLLER_NAME = "OseController";
	public static final String OSE_CONTROLLERCTX_NAME = "OseControllerContext";

	/**
	 * These names are plain strings, so a mistyped literal at a use site still compiles; refer to
	 * the constant instead of repeating its text.
	 */
	public static final String OSE_NAME = "ScoreEngine";
	public static final String OSE_PIPE_NAME = "SasSocketPipe";
	public static final String OSE_PIPE_ERROR = "SasErrorReader";
	public static final String OSE_PIPE_OUTPUT = "SasOutputReader";

	public static final String OSE_NAME_CTX = "ScoreContext";
	public static final String OSE_NAME_PARENT = "Parent";
	public static final String OSE_NAME_CTX_STAGED = "StagedScoreContext";
	public static final String OSE_NAME_OFFLINE = "Offline";
	public static final String OSE_NAME_HEARTBEAT = "HeartBeat";
	public static final String OSE_NAME_SETMON = "Monitor";
	public static final String OSE_NAME_DBMON = "DbMonitor";

	public static final String OSE_CONNECTOR_NAME = "OseConnector";
	public static final String OSE_CONNECTORCTX_NAME = "ProcessorContext";
	public static final String OSE_THREADMONITOR_NAME = "ThreadMonitor";
	public static final String OSE_ADMIN_NAME = "OseAdmin";
	public static final String OSE_MEHINTERFACE_NAME = "MehInterface";

	public static final String SYS_NAME = "OseSystem";

	public static final String OSE_PROCESSOR_NAME = "OseProcessor";
	public static final String OSE_ERRORHANDLER_NAME = "ErrorHandler";
	public static final String OSE_TRANPROCESSING = "TransactionProcessing";
	public static final String OSE_POSTPROCESSING = "PostProcessing";

	public static final String QUEUE_ALERT_NAME = "AlertQ";
	public static final String QUEUE_DATALOG_NAME = "LogQ";
	public static final String QUEUE_DATALOGT_NAME = "LogQt";
	public static final String QUEUE_OBDE_NAME = "ObdeQ";
	public static final String QUEUE_SUM_NAME = "SumQ";

	public static final String SAS_MODEL_NAME = "Mod";
	public static final String SAS_RULE_NAME = "Rul";
	public static final String ONDEMANDRET_NAME = "Odr";

	public static final String CLIENTREQ_NAME = "Cli";

	/**
	 * The suffixes are bare words with no separator, so joining OSE_CONNECTOR_NAME and
	 * OSE_LISTENERTHREAD_SUFFIX gives "OseConnectorListener".
	 */
	public static final String OSE_LISTENERTHREAD_SUFFIX = "Listener";
	public static final String OSE_CONNECTIONTHREAD_SUFFIX = "Connection";
	public static final String OSE_WORKUNIT_SUFFIX = "Transaction";
	public static final String OSE_PINGTHREAD_SUFFIX = "Ping";
	public static final String OSE_SHUTDOWNTHREAD_SUFFIX = "Shutdown";
	public static final String OSE_STARTTHREAD_SUFFIX = "Start";
	public static final String OSE_SAFTHREAD_SUFFIX = "Saf";

	/**
	 * Same value as OSE_NAME_CTX.
	 */
	public static final String SCORECTX_NAME = "ScoreContext";
	/**
	 * Equal to SCORECTX_NAME followed by OSE_LISTENERTHREAD_SUFFIX.
	 */
	public static final String SCORECTX_LISTENER = "ScoreContextListener";

	public static final String SCORE_BUILDNUM = "buildnum";

	/**
	 * Each phrase starts and ends with a space so it can sit between two words without extra
	 * padding.
	 */
	public static final String AFTER_STARTUP = " after startup ";
	public static final String AFTER_SHUTDOWN = " after shutdown ";
	public static final String BEFORE_STARTUP = " before startup ";
	public static final String BEFORE_SHUTDOWN = " before shutdown ";
	public static final String FINAL_RESULTS = " final result ";
	public static final String DURING_STARTUP = " during starup ";
	public static final String DURING_SHUTDOWN = " during shutdown ";

	public static final String PRIMARY = "PRIMARY";
	public static final String SECONDARY = "SECONDARY";

	public static final String PROPS_STARTUP = "Startup";
	public static final String PROPS_PROCESSOR = "Processor";
	public static final String PROPS_INPUT = "Input";
	public static final String PROPS_OUTPUT = "Output";
	/**
	 * Equal to PRIMARY + PROPS_OUTPUT and SECONDARY + PROPS_OUTPUT. Keep them in step if either
	 * part changes.
	 */
	public static final String PROPS_PRIOUTPUT = "PRIMARYOutput";
	public static final String PROPS_SECOUTPUT = "SECONDARYOutput";
	/**
	 * Equal to OSE_MEHINTERFACE_NAME plus " Connection", so unlike the other section names it
	 * contains a space.
	 */
	public static final String PROPS_MEHCONN = "MehInterface Connection";

	/**
	 * Log labels here and below are padded to thirteen characters so the text after them lines up
	 * in one column. Keep new labels the same width.
	 */
	public static final String SADEYECATCHER = "   FAILED    ";
	/**
	 * SUCCESS has three spaces on each side, 3 + 7 + 3 = 13; FAILED has three before and four
	 * after, 3 + 6 + 4 = 13.
	 */
	public static final String HAPPYEYECATCHER = "   SUCCESS   ";
	/**
	 * The three status labels show three, two and one "~~" groups at the same width, so they
	 * differ only in how much of the column is marked.
	 */
	public static final String STATUSEYECATCHER = "  ~~  ~~  ~~ ";
	public static final String STATUSEYECATCHER0 = "  ~~  ~~     ";
	public static final String STATUSEYECATCHER1 = "  ~~         ";

	public static final String ELIPSES = " . . . ";
	public static final String OK = "OK, ";
	public static final String OKDONE = "OK, done ";
	public static final String DONE = "done ";
	public static final String OKDONEBUTNOTRUNNING = "OK, done  note OseConnector is not currently running ";
	public static final String JVMEXITINGERROR = "JVM is exiting  :(";
	public static final String NOTOK = "ERROR, ";
	public static final String TIMEOUT = "TIMEDOUT, ";
	public static final String INTERRUPTED = "INTERRUPED, ";
	public static final String ALREADYDOWN = "already down, ";
	public static final String ALREADYUP = "already running, ";
	public static final String ALREADYENABLED = "already enabled, ";
	public static final String ALREADYDISABLED = "already disabled, ";
	/**
	 * Every CONNECTOR failure message below begins with this text, so a startsWith check on
	 * CONNECTORNOTOK matches each of them.
	 */
	public static final String CONNECTORNOTOK = "ERROR, OseConnector";
	public static final String CONNECTOR_STARTED_NOTOK_STARTED_MSG = "ERROR, OseConnector is already started" ;
	public static final String CONNECTOR_STARTED_NOTOK_STOPPING_MSG = "ERROR, OseConnector is currently stopping " ;
	public static final String CONNECTOR_STARTED_NOTOK_MSG = "ERROR, OseConnector was not started " ;
	public static final String CONNECTOR_STOPPED_NOTOK_MSG = "ERROR, OseConnector was not stopped " ;
	/**
	 * Messages joined with + from other constants are compile-time constants and are inlined into
	 * callers. Changing JVMEXITINGERROR therefore needs the users recompiled too.
	 */
	public static final String CONNECTOR_STARTED_NOTOK_EXITING = "ERROR, OseConnector was not started, " + JVMEXITINGERROR;
	public static final String CONNECTORNOTSTARTED = "ERROR, OseConnector not started";
	/**
	 * The exiting variants all end with JVMEXITINGERROR, joined at compile time.
	 */
	public static final String CONNECTOR_STARTED_NOTOK_CMDSTILLNOTSTARTED_EXITING = "ERROR, OseConnector not started, unable to start command listener, " + JVMEXITINGERROR;
	public static final String CONNECTOR_STARTED_NOTOK_CMDDEAD_EXITING = "ERROR, OseConnector not started, command listener dead, " + JVMEXITINGERROR;
	public static final String CONNECTOR_STARTED_NOTOK_CMDDEADAFTERSTARTUP_EXITING = "ERROR, OseConnector not started, command listener died after initial start, " + JVMEXITINGERROR;
	public static final String CONNECTOR_STARTED_NOTOK_DBLOAD_EXITING = "ERROR, OseConnector not started, unable to load properties, " + JVMEXITINGERROR;
	/**
	 * Both success messages begin with the text of OK, so startsWith(OK) tells them apart from
	 * messages beginning with NOTOK.
	 */
	public static final String CONNECTOR_STARTED_OK_MSG = "OK, OseConnector was started. ";
	public static final String CONNECTOR_STOPPED_OK_MSG = "OK, OseConnector was stopped. ";
	/**
	 * Ends with a space so the state word can be appended.
	 */
	public static final String CONNECTORSTATEIS = "OseConnector is ";
	public static final String CONNECTORNOTRUNNING = "OseConnector is not running ";
	public static final String NOCONTEXTAVAILABLE = "ProcessorContext is not available ";
	public static final String UNABLETOLOCRUNSTATE = "unable to obtain run state lock ";
	/**
	 * Same text as UNABLETOLOCRUNSTATE.
	 */
	public static final String UNABLETOLOCKAPPOBJ = "unable to obtain run state lock ";
	public static final String UNABLETOSTART = "unable to start";
	public static final String UNABLETOWRITE = "unable to write ";
	/**
	 * Five spaces, seven characters and one trailing space make thirteen, the label width.
	 */
	public static final String ATTEMPTSET = "     try set ";
	public static final String ADDING = "      adding ";
	public static final String BROWSING = "    browsing ";
	public static final String BUILDNUM = "    buildnum ";
	public static final String GOINGONLINE = "   flash cut ";
	public static final String CANCELLING = "  cancelling ";
	public static final String CHECKING = "    checking ";
	/**
	 * Same text as CHECKING and BP_CHECKING, so the log cannot tell them apart. NOTFOUND and
	 * FOUNDNOT, OVERRIDING and OVERRIDESYS, and EXITING and SYSEXITING are likewise identical.
	 */
	public static final String CHECKINGBP = "    checking ";
	public static final String CLOSING = "     closing ";
	public static final String CLEARING = "    clearing ";
	public static final String CLEARED = "     cleared ";
	public static final String COUNTING = "    counting ";
	public static final String CREATING = "    creating ";
	public static final String CLONING = "     cloning ";
	public static final String DELETING = "    deleting ";
	public static final String DEFAULT = "     default ";
	public static final String DISABLING = "   disabling ";
	public static final String DRAINING = "    draining ";
	public static final String ENABLEING = "    enabling ";
	public static final String EXITING = "     exiting ";
	public static final String FOUND = "       found ";
	public static final String FIND = "   searching ";
	public static final String FOUNDNOT = "   not found ";
	public static final String GETTING = "     getting ";
	public static final String INITING = "     initing ";
	public static final String INITTED = " initialized ";
	public static final String LOADED = "      loaded ";
	public static final String LOADEDNOT = "  not loaded ";
	public static final String LOADING = "     loading ";
	public static final String LOGGING = "     logging ";
	public static final String LOGGED = "      logged ";
	public static final String NOTE = "        note ";
	public static final String NOTFOUND = "   not found ";
	public static final String OBTAINING = "   obtaining ";
	/**
	 * The padded counterparts of OK and OKDONE for the label column, both thirteen characters.
	 */
	public static final String OKALIGN = "          ok ";
	public static final String OKDONEALIGN= "    ok, done ";
	public static final String OKDONENOTALIGN = "      not ok ";
	public static final String OVERRIDING = "  overriding ";
	/**
	 * Twelve letters and one trailing space already fill the width, so there is no leading
	 * padding; SHUTTINGDOWN below is built the same way.
	 */
	public static final String OVERRIDEFIL = "fileoverride ";
	public static final String OVERRIDESYS = "  overriding ";
	public static final String PARSED = "      parsed ";
	public static final String PINGING = "     pinging ";
	public static final String PROPFOUND = "   val found ";
	public static final String PROPFOUNDNOT = "val notfound ";
	public static final String PROPVALNOTSET = " val not set ";
	public static final String PROPVALUE = "  prop value ";
	public static final String QUIESCING = "   quiescing ";
	public static final String READ = "        read ";
	public static final String READING = "     reading ";
	public static final String READNOT = "    not read ";
	public static final String REQUESTING = "  requesting ";
	public static final String RESTARTING = "  restarting ";
	public static final String SETTING = "     setting ";
	public static final String SETTINGOPT = " setting opt ";
	public static final String SETTINGVAL = " setting val ";
	public static final String SHUTTINGDOWN = "shuttingdown ";
	public static final String STARTING = "    starting ";
	/**
	 * The sign characters keep both labels at 1 + 11 + 1 = 13, so down and up lines align.
	 */
	public static final String SETLEVEL_DOWN = " setlevel-dn ";
	public static final String SETLEVEL_UP = " setlevel+up ";
	public static final String EXECING = "     execing ";
	public static final String FORKING = "     forking ";
	public static final String STOPPING = "    stopping ";
	public static final String USING = "       using ";
	public static final String VALIDATING = "  validating ";
	public static final String VERIFYING = "   verifying ";
	/**
	 * The awaited thing follows directly after the trailing space.
	 */
	public static final String WAITING = " waiting for ";
	public static final String WRITING = "     writing ";

	/**
	 * BP_CHECKING, BP_OVERRIDESYS, BP_PROPFOUND and BP_PROPFOUNDNOT have the same text as their
	 * plain counterparts, so only the three interp labels are distinct in the log.
	 */
	public static final String BP_USEBASE = "      interp ";
	public static final String BP_USETAG = "  tag interp ";
	public static final String BP_USEIMPL = "  imp interp ";
	public static final String BP_CHECKING = "    checking ";
	public static final String BP_OVERRIDESYS = "  overriding ";
	public static final String BP_PROPFOUND = "   val found ";
	public static final String BP_PROPFOUNDNOT = "val notfound ";

	/**
	 * These carry a " ph" marker and are sixteen characters wide, three wider than the plain
	 * labels.
	 */
	public static final String PH_OVERRIDESYS = "  overriding ph ";
	/**
	 * Each PH label is the plain label followed by "ph ", 13 + 3 = 16; OVERRIDEFIL plus "ph "
	 * gives this one.
	 */
	public static final String PH_OVERRIDEFILE = "fileoverride ph ";
	public static final String PH_PROPFOUND = "   val found ph ";
	public static final String PH_PROPFOUNDNOT = "val notfound ph ";
	public static final String PH_VALNOTSET = " val not set ph ";

	/**
	 * Not padded to a column; the name follows the trailing space.
	 */
	public static final String USINGSYSNAME = "using system name ";
	public static final String USINGBASENAME = "using base name ";
	/**
	 * Both are padded to ten characters, and the "currently" pair below to twenty, so enabled and
	 * disabled lines align.
	 */
	public static final String ACTION_DISABLED = " disabled ";
	/**
	 * One space, seven letters and two spaces give ten, matching one, eight and one for disabled.
	 */
	public static final String ACTION_ENABLED = " enabled  ";
	public static final String REQUESTCLAUSE = " as requested by: ";
	public static final String TASK_CURRENTLY = " currently";

	/**
	 * "  disabled  " and "  enabled   " are both twelve characters, so the rest, which equals
	 * OKDONEBUTNOTRUNNING, starts in the same column in both lines.
	 */
	public static final String OKDONE_DISABLEDNOTRUNNING = "  disabled  OK, done  note OseConnector is not currently running ";
	public static final String OKDONE_ENABLEDNNOTRUNNING = "  enabled   OK, done  note OseConnector is not currently running ";
	/**
	 * Begins with TASK_CURRENTLY; 1 + 9 + 1 + 8 + 1 and 1 + 9 + 1 + 7 + 2 both give twenty.
	 */
	public static final String TASK_CURRENTLY_DISABLED = " currently disabled ";
	public static final String TASK_CURRENTLY_ENABLED = " currently enabled  ";

	public static final String SYSEXITING = "     exiting ";
	/**
	 * Wider than the thirteen-character labels and ending in "for " or a space, so these do not
	 * line up with the label column.
	 */
	public static final String VALIDATINGPROPSFOR = "  validating properties for ";
	public static final String VALIDATINGPROPS = "  validating properties ";
	public static final String VALIDATINGCONNFOR = "  validating connection for ";
	public static final String VALIDATINGCONN = "  validating connection ";

	public static final String CREATINGPPQ = "    creating queue for ";
	public static final String CREATINGTHREADPOOL = "    creating thread pool for ";
	public static final String STARTINGTHREAD = "    starting PostProcessing thread ";
	public static final String STARTINGSAFTHREAD = "    starting Saf thread  ";

	public static final String TRANAPI = "api ";
	public static final String NOMETADATA = "no metadata available ";

	public static final String CANCELLINGTASK = "  cancelling ";
	/**
	 * Begins with the text of SHUTTINGDOWN, so both match a search for that label.
	 */
	public static final String SHUTTINGDOWNFATAL = "shuttingdown due to fatal error ";
	public static final String STOPPINGTASKEXECUTOR = "    stopping task executor for ";
	public static final String STOPPINGTHREADPOOL = "    stopping thread pool for ";
	public static final String STOPPINGTRANPROCPOOL = "    stopping transaction thread pool for ";
	public static final String SHUTTINGDOWNJVM = "Shutting down system, exiting JVM";

	// system note messages

	static final String NOTE_EH_TOOMANYTO = " excessive transaction time ";
	/**
	 * The leading space lets these follow a name directly; this one has no trailing space, so any
	 * text appended after it needs its own.
	 */
	static final String NOTE_EH_TOOMANYERRORS = " excessive errors";
	static final String NOTE_EH_TOOMANYERRORSSHUTTINGDOWN = " encountered excessive errors, shutting system down";

	/**
	 * Leading spaces only, for appending after a component name.
	 */
	static final String NOTE_SU_USING_STATIC_METADATA = " using static metadata ";
	static final String NOTE_SU_NO_STARTUP_NO_METADATA_AVAILABLE = " no metadata available";

	/**
	 * The results and errors below end in a space or colon so the offending name or value can be
	 * appended.
	 */
	static final String CMDRESULT_UNKNOWNPROP = "unrecognized task or property name ";
	/**
	 * These two and CMDRESULT_NOTRESPONDING have no trailing space and stand as whole replies
	 * rather than prefixes.
	 */
	static final String CMDRESULT_NOTLISTENING = "not listening";
	static final String CMDRESULT_NOTRESPONDING = "not responding";
	static final String CMDRESULT_UNKNOWNCMD = "unrecognized command: ";
	static final String CMDRESULT_REQUIRESOPTEQ = "command requires value: ";
	static final String CMDRESULT_REQUIRESARG = "command requires one argument: ";
	static final String CMDRESULT_REQUIRESARG2 = "command requires two arguments: ";

	static final String CMDRESULT_NOMETA = "no metadata is available ";
	static final String CMDRESULT_NOMETRICS = "no metrics available ";
	static final String CMDRESULT_NOPROCONTEXT = "no processor context is available ";

	/**
	 * The text that failed to parse follows the trailing space.
	 */
	static final String CMDERR_PARSEINT = "unable to parse int value ";
	static final String CMDERR_PARSELONG = "unable to parse long value ";
	static final String CMDERR_PARSEBOOL = "unable to parse boolean value ";
	static final String CMDERR_NOPROPNAME = "no property name ";
	static final String CMDERR_NOPROPVALUE = "no property value ";
	static final String CMDERR_UNKNOWNPROPTYPE = "unrecognized property type ";
	static final String CMDERR_UNABLETOOBTAINMEH = "unable to obtain database connection ";
	/**
	 * Ends with a space like the other CMDERR texts.
	 */
	static final String CMDERR_NOMODOFLTALBES = "no permission to modify L tables ";

    /**
     * Spaced on both sides so each can sit between a count or command and the next word.
     */
    static final String CMDINFO_RUNNINGCMD = " running command ";
    static final String CMDINFO_LINESLOGGED = " lines logged ";
    static final String CMDINFO_LINESWRITTEN = " lines written ";

}
