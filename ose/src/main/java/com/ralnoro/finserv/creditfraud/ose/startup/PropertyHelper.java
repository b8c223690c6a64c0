/*
 * Gathers the engine's configuration from JVM system properties, a class-path properties file and
 * a database property table, configures log4j, and exposes the result as typed parameter sets. The
 * static initializer runs first. It reads trace and feature flags from JVM arguments and sets up
 * console or rolling-file logging, and only then raises isLogInitialized, so logMsg writes to
 * standard output until the logger exists. Static methods cache the file overrides, the log4j
 * properties and the metadata database params. An instance builds its merged raw properties
 * through loadDbProps, then derives input, output, command, queue and startup parameter sets from
 * them lazily on first request. getSystemProperty(name, overrides) tries the prefixed JVM property
 * before the file, and loadPropertyOverrides lays file values over table values.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.common.util.OmrException;
import com.ralnoro.finserv.creditfraud.common.util.OmrHelper;
import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseBaseClass;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.ResourceHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.DbPropertyReader;
import com.ralnoro.finserv.creditfraud.ose.dao.MehAccessInit;
import com.ralnoro.finserv.creditfraud.ose.dao.PropertyTableParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MemoryQueueConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.MaskParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.process.CsvMetrics;
import com.ralnoro.finserv.creditfraud.ose.process.OseWrapperParams;
import com.ralnoro.finserv.creditfraud.ose.process.PostProcessQueueParams;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorMeasLogger;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorMeasPerTranLogger;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorParams;
import com.ralnoro.finserv.creditfraud.ose.process.RequestorResponseLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Instances hold their parameter sets behind synchronized lazy getters. Most getters load on first
 * call and then return the cached object, so every caller shares and may change the same objects.
 */
@SuppressWarnings("deprecation")
public class PropertyHelper extends OseBaseClass implements
		PropertyHelperConstants {
	/**
	 * Assigned once in the static block after log4j is configured. Any use before isLogInitialized
	 * is true would find it null, which is why logMsg checks that flag.
	 */
	private static final Logger log;
	/**
	 * Gates every trace method and logTraceMsg. The static block sets it from TraceInit and the
	 * log4j trace level, and loadFileProps recomputes it once file overrides are known.
	 */
	private static AtomicBoolean tracePH = new AtomicBoolean(false);
	/**
	 * Public so other startup code can tell whether log4j output is available; it also selects
	 * which ResourceHelper reader readResource uses.
	 */
	public static final AtomicBoolean isLogInitialized = new AtomicBoolean(
			false);
	/**
	 * Set only after the performance CSV log is configured successfully, so a failed attempt is
	 * retried on the next initPerfLogIfNecessary call.
	 */
	private static final AtomicBoolean isPerfLogInitialized = new AtomicBoolean(
			false);
	/**
	 * Same success-only rule for the requestor response CSV log.
	 */
	private static final AtomicBoolean isRespLogInitialized = new AtomicBoolean(
			false);
	/**
	 * Per-transaction counterpart of isPerfLogInitialized, set independently of it.
	 */
	private final static AtomicBoolean isPerflogPerTranInitialized = new AtomicBoolean(
			false);
	/**
	 * Timestamp pattern appended to log file names, so each start writes a new file named prefix,
	 * then yyyyMMdd_HHmmss, then .log.
	 */
	private static final DateFormat df = new SimpleDateFormat(
			"yyyyMMdd_HHmmss");

	/**
	 * The info methods write regardless of tracing; the padded verbs keep the startup messages
	 * aligned in the log.
	 */
	public static void infoLoading(String msg) {
		logMsg("     loading " + msg);
	}

	public static void infoLoaded(String msg) {
		logMsg("      loaded " + msg);
	}

	public static void infoLoadedNot(String msg) {
		logMsg("  not loaded " + msg);
	}

	/**
	 * Prints the parameter set's own toString when one is given, and the bare name for null.
	 */
	public static void infoUsing(String name, BaseParams bp) {
		if (bp != null) {
			logMsg("       using params " + bp.toString());
		} else {
			logMsg("       using params " + name);
		}
	}

	/**
	 * Drops the message unless init tracing is on; used for per-property lookup chatter.
	 */
	public static void logTraceMsg(String msg) {
		if (!tracePH.get())
			return;
		logMsg(msg);
	}

	/**
	 * Until the static block has configured log4j and assigned log, messages go to standard output
	 * instead.
	 */
	public static void logMsg(String msg) {
		if (isLogInitialized.get()) {
			log.info(msg);
		} else {
			System.out.println(msg);
		}
	}

	public static void logMsgNote(String msg) {
		logMsg("        note " + msg);
	}

	/**
	 * A null param set prints a placeholder rather than failing.
	 */
	public static void traceLoadedParams(BaseParams bp) {
		if (!tracePH.get())
			return;
		if (bp != null) {
			logMsg("      loaded " + bp.toString());
		} else {
			logMsg("      loaded  ?????");
		}
	}

	public static void traceLoaded(String name) {
		if (!tracePH.get())
			return;
		logMsg("      loaded " + name);
	}

	public static void traceLoadedNot(String name) {
		if (!tracePH.get())
			return;
		logMsg("  not loaded " + name);
	}

	public static void traceLoading(String name) {
		if (!tracePH.get())
			return;
		logMsg("     loading " + name);
	}

	public static void traceLoadingParams(String name) {
		if (!tracePH.get())
			return;
		logMsg("     loading " + name);
	}

	/**
	 * Boolean flags use their own key, e.g. "TraceInit" becomes "propIsEnabled.TraceInit"; the JVM
	 * prefix is added on top of this only for the JVM lookup.
	 */
	public static String getBooleanPropertyName(String name) {
		return "propIsEnabled." + name;
	}

	/**
	 * JVM arguments use this prefixed form, while the properties file is keyed by the bare name.
	 */
	public static String getSystemPropertyName(String name) {
		return "sas.finserv.creditfraud.ose." + name;
	}

	/**
	 * Reads only the JVM system property and returns null when it is absent; the file is never
	 * consulted here.
	 */
	public static String getSystemProperty(String name) {
		String sname = getSystemPropertyName(name);
		String sval = System.getProperty(sname);
		if (sval == null) {
			logTraceMsg("val notfound ph " + sname);
		} else {
			logTraceMsg("  overriding ph " + toStringNameVal(sname, sval));
		}
		return sval;
	}

	/**
	 * A prefixed JVM property wins. Otherwise the bare name is looked up in overrides, and with
	 * null overrides the null JVM result is returned.
	 */
	public static String getSystemProperty(String name, Properties overrides) {
		String sval = getSystemProperty(name); // check JVM arguments
		if (sval != null) {
			return sval;
		}
		if (overrides == null) {
			return sval;
		}
		// The file is keyed by the unprefixed name, e.g. "logMaxFileSizeMbperf" rather than its
		// JVM form.
		sval = overrides.getProperty(name);
		if (StringUtil.isEmpty(sval)) {
			logTraceMsg("val notfound ph " + name);
		} else {
			logTraceMsg("   val found ph " + toStringNameVal(name, sval));
		}
		return sval;
	}

	/**
	 * Only the exact lowercase string "true" yields true, so "TRUE" or "yes" give false.
	 * getBooleanSystemProperty differs because it uses Boolean.parseBoolean.
	 */
	public static boolean getSystemPropertyAsBoolean(String name,
			Properties overrides) {
		String bp = getSystemProperty(name, overrides);
		if (StringUtil.isEmpty(bp) || !"true".equals(bp)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the parsed value, or 0 when the property is missing or unparsable. In both of those
	 * cases the container keeps its default; only a valid number overwrites it. E.g. a container
	 * holding 20 and a value "50" returns 50 and sets the container to 50, while no value returns
	 * 0 and leaves 20.
	 */
	public static int getSystemPropertyAsInt(String name,
			AtomicInteger container, Properties overrides) {
		int val = 0;
		String sval = getSystemProperty(name, overrides);
		if (!StringUtil.isEmpty(sval)) {
			try {
				val = Integer.parseInt(sval);
			} catch (NumberFormatException e) {
				// A bad number is printed and 0 returned without touching the container, so the
				// caller's default stays in force.
				e.printStackTrace();
				return val;
			}
			if (container != null) {
				logTraceMsg("  prop value "
						+ toStringValFromTo(name, container.toString(), val));
				container.set(val);
			}
		}
		return val;
	}

	/**
	 * With no property set, returns the container's current value, so field initializers act as
	 * defaults; a null container defaults to false. Any non-empty value is parsed
	 * case-insensitively, and anything other than "true" becomes false.
	 */
	public static boolean getBooleanSystemProperty(String name,
			AtomicBoolean container, Properties overrides) {
		boolean val = false;
		if (container != null)
			val = container.get(); // default is by field initialization
		String sval = getSystemProperty(getBooleanPropertyName(name), overrides);
		if (!StringUtil.isEmpty(sval)) {
			val = Boolean.parseBoolean(sval);
			if (container != null) {
				logTraceMsg("  prop value "
						+ toStringValFromTo(name, container.toString(), val));
				container.set(val);
			}
			return val;
		}
		return val;
	}

	/**
	 * Touching the class is what matters: the static block configures log4j and reads the trace
	 * flags, so calling this early settles logging before other code logs.
	 */
	public static void forceStaticInitializer() {
	}; // used to do static initialization without doing anything else. The

	// call to this function starts static initialization if it hasn't already
	// been done.

	public static void forceReInitOfStaticValues() {
		// Drops the cached database, property-table, log4j and file-override lookups so the next
		// getters reread their sources. The log-initialized flags and tracePH are left as they
		// are.
		_dbParams = null;
		_dbPropTableDef = null;
		_rawFileLogProps = null;
		_rawFileOverrides = null;
	}

	/**
	 * Changes the cached log4j properties in place. The root logger is forced to INFO on stdout,
	 * while appender settings are filled in only where the log4j file left them empty.
	 */
	public static void initLogToConsole() {
		java.util.Properties logProps = PropertyHelper.readLog4jProps();
		String rootAppenderProp = "log4j.rootLogger";
		logProps.put(rootAppenderProp, "INFO, stdout");
		checkProperty(logProps, "log4j.appender.stdout",
				"org.apache.log4j.ConsoleAppender");
		checkProperty(logProps, "log4j.appender.stdout.layout",
				"org.apache.log4j.PatternLayout");
		checkProperty(logProps, "log4j.appender.stdout.Threshold", "INFO");
		checkProperty(logProps,
				"log4j.appender.stdout.layout.ConversionPattern",
				"%d{MM/dd HH:mm:ss} %-p [%t] %x: %m%n");
		org.apache.log4j.PropertyConfigurator.configure(logProps);
	}

	/**
	 * The root logger and the file name are always forced here. Size limits and layout come from
	 * the log4j file when present, e.g. with maxfilemb 20 and maxfiles 10 the appender rolls at
	 * 20MB and keeps 10 backups.
	 */
	public static void initLogToFile(String logFile, int maxfilemb, int maxfiles) {
		java.util.Properties logProps = PropertyHelper.readLog4jProps();
		String rootAppenderProp = "log4j.rootLogger";
		logProps.put(rootAppenderProp, "INFO, rolling");
		String rollingFileProp = "log4j.appender.rolling.File";
		logProps.put(rollingFileProp, logFile);
		checkProperty(logProps, "log4j.appender.rolling",
				"org.apache.log4j.RollingFileAppender");
		checkProperty(logProps, "log4j.appender.rolling.layout",
				"org.apache.log4j.PatternLayout");
		checkProperty(logProps, "log4j.appender.rolling.Threshold", "INFO");
		checkProperty(logProps,
				"log4j.appender.rolling.layout.ConversionPattern",
				"%d{MM/dd HH:mm:ss} %-p [%t] %x: %m%n");
		checkProperty(logProps, "log4j.appender.rolling.MaxFileSize",
				new Integer(maxfilemb).toString() + "MB");
		checkProperty(logProps, "log4j.appender.rolling.MaxBackupIndex",
				new Integer(maxfiles).toString());
		org.apache.log4j.PropertyConfigurator.configure(logProps);
	}

	/**
	 * Adds a dedicated raw-line logger named after the class's canonical name plus "." and the
	 * tag. Its additivity is off, so its lines stay out of the root log. Returns false without
	 * configuring anything when the log directory was not set or does not exist.
	 */
	public static boolean initLoggingAsCSV(Class c, String tag,
			Properties overrides) {
		String fileSep = System.getProperty("file.separator");
		// The static block sets this only when the logDir JVM property named an existing
		// directory.
		String logDir = SystemContext.LogDir.get(); // don't look for the prop
		// in the database

		if (StringUtil.isEmpty(logDir)) {
			logMsg(" val not set logDir no property value ");
			return false;
		}
		// make sure the directory exists
		File file = new File(logDir);
		if (!file.exists()) {
			logMsg("   not found logDir does not exist");
			return false;
		}
		String msg = "     initing  perflog " + logDir;
		logMsg(msg);

		// Keys are tag-specific: tag "perf" reads logPrefixperf, logMaxFileSizeMbperf and
		// logMaxBackupIndexperf, and falls back to prefix jvm_ose_perf_, 20MB and 10 files.
		String prefix = getSystemProperty("logPrefix" + tag, overrides);
		if (StringUtil.isEmpty(prefix)) {
			prefix = "jvm_ose_" + tag + "_";
		}
		String logFile = logDir + fileSep + prefix + df.format(new Date())
				+ ".log";

		AtomicInteger maxfilemb = new AtomicInteger(20);
		AtomicInteger maxfiles = new AtomicInteger(10);
		getSystemPropertyAsInt("logMaxFileSizeMb" + tag, maxfilemb, overrides);
		getSystemPropertyAsInt("logMaxBackupIndex" + tag, maxfiles, overrides);

		String loggername = c.getCanonicalName() + "." + tag;

		// This is the same cached Properties object used for the root setup, so every reconfigure
		// also carries the root appender and any earlier CSV loggers.
		java.util.Properties logProps = PropertyHelper.readLog4jProps();

		logProps.put("log4j.logger." + loggername, "INFO, " + tag);
		checkProperty(logProps, "log4j.additivity." + loggername, "false");
		String apf = "log4j.appender." + tag;
		logProps.put(apf + ".File", logFile);
		checkProperty(logProps, apf, "org.apache.log4j.RollingFileAppender");
		checkProperty(logProps, apf + ".layout",
				"org.apache.log4j.PatternLayout");
		checkProperty(logProps, apf + ".Threshold", "INFO");
		checkProperty(logProps, apf + ".layout.ConversionPattern", "%m%n");
		checkProperty(logProps, apf + ".MaxFileSize", maxfilemb.toString()
				+ "MB");
		checkProperty(logProps, apf + ".MaxBackupIndex", maxfiles.toString());
		org.apache.log4j.PropertyConfigurator.configure(logProps);
		logMsg("OK, done " + msg);
		return true;
	}

	/**
	 * Fills only missing or empty keys, so values from the log4j resource win over these defaults.
	 */
	private static void checkProperty(java.util.Properties p, String name,
			String defaultval) {
		String def = p.getProperty(name);

		if (StringUtil.isEmpty(def)) {
			logMsg(" val not set ph " + name + ", using " + defaultval);
			p.put(name, defaultval);
		}
	}

	/**
	 * Cached after the first build and cleared by forceReInitOfStaticValues. Besides returning the
	 * file properties, it publishes the server name and instance id to SystemContext and rereads
	 * the trace flags with file values available.
	 */
	public static Properties loadFileProps() {
		if (_rawFileOverrides != null) {
			return _rawFileOverrides;
		}

		// The resource path can only be redirected through the serverProperties JVM property,
		// since the file cannot name itself.
		String rname = getSystemProperty("serverProperties");
		if (StringUtil.isEmpty(rname)) {
			rname = "/ose_server.properties";
		}
		rname = rname.trim();

		String msg = PROPS_OVERRIDES + rname;
		infoLoading(msg);
		Properties overrides = readResource(rname);
		// A missing resource is not fatal: an empty set is used, so later lookups fall back to JVM
		// properties and built-in defaults.
		if (overrides == null) {
			infoLoadedNot(msg + ", unable to load resource defined by "
					+ "serverProperties");
			overrides = new Properties();
		} else {
			infoLoaded(msg);
		}
		String server = getSystemProperty("serverName", overrides);
		if (server != null) {
			server = server.trim();
			SystemContext.setServerName(server);
		}
		// A missing serverId stays 0, and so does a non-numeric one, whose parse error is logged.
		String pSid = getSystemProperty("serverId", overrides);
		Integer iSid = new Integer(0);
		try {
			if (!StringUtil.isEmpty(pSid)) {
				iSid = Integer.parseInt(pSid);
			}
		} catch (NumberFormatException e) {
			log.warn(e);
		}

		if (iSid == null) {
			iSid = new Integer(0);
		}
		try {
			// Zero-padded to ten digits, e.g. serverId 42 becomes "0000000042".
			String serverId = String.format("%010d", iSid);
			SystemContext.setServerInstId(serverId);
		} catch (IllegalFormatException e) {
			log.warn(e);
		}

		// Reread because the file may now enable these flags. A JVM argument for a flag still
		// takes precedence, since the JVM lookup is tried first.
		getBooleanSystemProperty("TraceThreadLife",
				SystemContext.TraceLifecycle, overrides);
		getBooleanSystemProperty("TraceParam", SystemContext.TraceParam,
				overrides);
		getBooleanSystemProperty("TraceInit", SystemContext.TraceInit,
				overrides);

		// From here on, trace output also follows a TraceInit setting that came from the file.
		tracePH.set(log.isTraceEnabled() || SystemContext.getTraceInit());
		_rawFileOverrides = overrides;
		return overrides;
	}

	/**
	 * Picks the transport from keys in the task-tagged subset. A socket port or one of the listed
	 * task ids forces a socket; otherwise an MQ queue name selects MQ, and otherwise a
	 * memory-queue flag selects the memory queue. With none of these the task has no input and
	 * null is returned.
	 */
	public static ConnectionParams loadInputParams(Properties raw, int task) {
		boolean useQueue = false;
		boolean useSocket = false;
		boolean useMemQ = false;
		String taskname = ProcessorContext.getTaskName(task);
		Properties subset = BaseParams.findTaggedProperties(raw, taskname);
		if (subset.containsKey("socketServerPort")
				|| task == 60000002
				|| task == 400000000
				|| task == 500000000) {
			useSocket = true;
		} else if (subset.containsKey("mqQueueName")) {
			useQueue = true;
		} else if (subset.containsKey("connectUsingMemoryQueue")) {
			useMemQ = true;
		}

		if (useQueue) {
			MqParams mq = new MqParams(ProcessorParams.getPropType(task));
			mq.setServer();
			mq.use(raw, taskname);

			return mq;
		}
		if (useMemQ) {
			MemoryQueueConnectionParams memq = new MemoryQueueConnectionParams(
					ProcessorParams.getPropType(task));
			memq.use(raw, taskname);

			return memq;
		}
		if (useSocket) {
			SocketParams sock = new SocketParams(
					ProcessorParams.getPropType(task));
			// Per-task timeout values are assigned before use reads the tagged properties. Task
			// 500000000 gets a 900000 ms receive timeout; the other listed tasks get 60000 ms.
			if (task == 500000000) {
				sock.socketAcceptTimeOutMs.set(60000);
				sock.receiveTimeOutMs = 900000;
			} else if (task == 200000000) {
				sock.socketAcceptTimeOutMs.set(60000);
				sock.receiveTimeOutMs = 60000;
			} else if (task == 300000000) {
				sock.socketAcceptTimeOutMs.set(60000);
				sock.receiveTimeOutMs = 60000;
			} else if (task == 400000000) {
				sock.socketAcceptTimeOutMs.set(60000);
				sock.receiveTimeOutMs = 60000;
			}
			sock.use(raw, taskname); // side effect, sets properties for the socket read based on the task based
			// property prefix

			if (task == 500000000) {

				// For task 500000000, the one loadCmdParams loads, a JVM property replaces the
				// port after use has run. A non-numeric value throws NumberFormatException.
				String propName = "socketServerPort.Command";
				String port = getSystemProperty(propName);
				if (!StringUtil.isEmpty(port)) {
					int p = Integer.parseInt(port);
					sock.serverPort.set(p);
				}

				// Published as host:port; when the local name cannot be resolved the host part is
				// "?host?".
				String sslh = "?host?";
				try {
					sslh = InetAddress.getLocalHost().getCanonicalHostName();
				} catch (UnknownHostException e) {
					log.warn("cannot determine local host name ", e);
				}
				StringBuilder sb = new StringBuilder();
				sb.append(sslh);
				sb.append(":");
				sb.append(sock.serverPort);
				SystemContext.setServerAppInfo(sb.toString());
			}
			return sock;
		}
		return null;
	}

	/**
	 * Queue versus socket is decided for the whole base task. Any mqQueueName.<base> tag selects
	 * MQ for every key; otherwise socket tags are tried, and with neither null is returned.
	 */
	public static ConnectionParams loadOutputParams(Properties raw,
			String basetaskname, String key, int instance,
			boolean defaultPersistence) {
		ConnectionParams p = null;
		boolean useQueue = true;

		List<String> orgkeys = BaseParams.getTags(raw, "mqQueueName."
				+ basetaskname);
		if (orgkeys == null || orgkeys.size() == 0) {
			useQueue = false;
			orgkeys = BaseParams.getTags(raw, "socketServerPort."
					+ basetaskname);
		}
		if (orgkeys == null || orgkeys.size() == 0) {
			return null;
		}

		if (useQueue) {
			MqParams mq = new MqParams("Output");
			// persistRequest is set to 1 before use reads the per-key properties.
			if (defaultPersistence) {
				mq.persistRequest.set(1);
			}
			mq.setClient();
			mq.setFireAndForget();
			mq.use(raw, basetaskname, key, instance);
			p = mq;
		} else {
			SocketParams sock = new SocketParams("Output");
			sock.use(raw, basetaskname, key, instance);
			// A negative port after use means this key has no socket output, so null is returned.
			int serverPort = sock.serverPort.get();
			if (serverPort < 0) {
				p = null;
			} else {
				p = sock;
			}
		}

		return p;
	}

	/**
	 * Builds the metadata-table settings bound to the given database params.
	 */
	public static TransactionMetadataParams loadMehTableParams(Properties raw,
			DbParams db) {
		TransactionMetadataParams p = new TransactionMetadataParams(db);
		p.use(raw);

		return p;
	}

	public static PostProcessQueueParams loadQueueParams(Properties raw,
			String basetaskname, String key, int instance) {
		PostProcessQueueParams p = new PostProcessQueueParams(key);
		p.use(raw, basetaskname, key, instance);

		return p;
	}

	/**
	 * Opens a metadata-server helper on host and port and returns the user name it reports.
	 */
	public static synchronized String getAppUser(String host, int port,
			String authDomain) throws OseCodedException {
		OmrHelper omr = new OmrHelper(host, port);
		String appUser = omr.getUsername();
		return appUser;
	}

	/**
	 * Exactly one credential is accepted for the auth domain. A metadata-server error is logged,
	 * turns on thread-life tracing and returns null, while zero or several credentials raise code
	 * 9004.
	 */
	public static synchronized String getDecodedPassword(String host, int port,
			String authDomain) throws OseCodedException {
		String msg = "getting database credentials using " + host + ":" + port
				+ " domain " + authDomain;
		log.info(msg);
		OmrHelper omr = new OmrHelper(host, port);
		String pw = null;
		List<OmrHelper.Credential> mehCredential = null;
		try {
			mehCredential = omr.getCredentials(authDomain, true);
			omr.close();
		} catch (OmrException e1) {
			PropertyHelper.startTracingThreadLife();
			log.error(msg, e1);
			e1.printStackTrace();
			return pw;
		}
		if (mehCredential.size() == 1) {
			pw = mehCredential.get(0)._decodedPasswd;
		} else {
			PropertyHelper.startTracingThreadLife();
			throw new OseCodedException("9004", "0000",
					": mehCredential for password size ne 1", null);
		}
		return pw;
	}

	/**
	 * Cached metadata database params shared by all instances; public, and reset only by
	 * forceReInitOfStaticValues.
	 */
	public static DbParams _dbParams = null;
	/**
	 * Built from the same properties as _dbParams and cached alongside it.
	 */
	private static PropertyTableParams _dbPropTableDef = null;

	/**
	 * Uses the file overrides only: the database table cannot supply these params, since they are
	 * needed to connect to it.
	 */
	public static synchronized DbParams getMehParams() throws OseCodedException {
		if (_dbParams != null)
			return _dbParams;
		traceLoadingParams("MehInterface Connection");
		Properties props = loadFileProps();
		_dbParams = getMehParams(props);
		_dbPropTableDef = new PropertyTableParams(_dbParams);
		_dbPropTableDef.use(props);
		return _dbParams;
	}

	/**
	 * Calls getMehParams when needed, the only place the definition is built.
	 */
	public static synchronized PropertyTableParams getPropertyTableDef()
			throws OseCodedException {
		if (_dbPropTableDef == null) {
			getMehParams();
		}
		return _dbPropTableDef;
	}

	/**
	 * Credentials found directly in the MehInterface-tagged properties are used as they are.
	 * Otherwise, unless bypassDataBaseForParams is exactly "true", the user and password are
	 * fetched from the metadata server named by host, port and authdomain.MetadataServer. A
	 * missing host raises 9002 and a missing port raises 9003.
	 */
	public static synchronized DbParams getMehParams(Properties props)
			throws OseCodedException {
		DbParams p = new DbParams();
		p.use(props, "MehInterface");
		if (!StringUtil.isEmpty(p.dbPswd) && !StringUtil.isEmpty(p.dbUser)) {
			return p;
		}
		boolean bypass = getSystemPropertyAsBoolean("bypassDataBaseForParams",
				props);
		if (!StringUtil.isEmpty(p.dbUser) && !StringUtil.isEmpty(p.dbPswd)) {
			bypass = true;
		}
		if (!bypass) {
			String oHost = getSystemProperty("host.MetadataServer", props);
			if (StringUtil.isEmpty(oHost)) {
				throw new OseCodedException("9002");
			}
			String oPort = getSystemProperty("port.MetadataServer", props);
			if (StringUtil.isEmpty(oPort)) {
				throw new OseCodedException("9003");
			}
			// A non-numeric port throws NumberFormatException rather than a coded exception.
			int port = Integer.parseInt(oPort);
			String domain = getSystemProperty("authdomain.MetadataServer", props);
			p.dbUser = getAppUser(oHost, port, domain);
			p.dbPswd = getDecodedPassword(oHost, port, domain);
		}
		PropertyHelper.traceLoadedParams(p);
		return p;
	}

	/**
	 * Builds fresh DbParams from p instead of using the cache and verifies them. It then connects,
	 * logs the database metadata and reads the properties for table tname and server sname.
	 */
	static synchronized Properties readDbProps(Properties p, String tname,
			String sname) throws OseCodedException {
		DbParams db = getMehParams(p);
		PropertyTableParams pdef = getPropertyTableDef();
		if (db == null) {
			throw new OseCodedException("9006", "0000", "");
		}

		StartupHelper.verifyDbProperties(log, db, true);

		// Rows are read per server, so an empty server name is rejected with 9001 before any
		// connection is made.
		if (StringUtil.isEmpty(sname)) {
			throw new OseCodedException("9001");
		}

		String msg = "properties using table: " + tname + ", server name: "
				+ sname + " in database: " + db.toString();
		traceLoading(msg);
		printJVMDebugInfo(msg);

		DbPropertyReader dpa = new DbPropertyReader(db, pdef);
		try {
			dpa.connect();
		} catch (SQLException e1) {
			// On connect failure the reader is closed before the error is rethrown as 9005.
			PropertyHelper.startTracingThreadLife();
			dpa.close();
			throw new OseCodedException("9005", "0000", msg, e1);
		}
		dpa.logDatabaseMetaData();

		Properties bp = null;
		try {
			bp = dpa.readProperties(tname, sname);
		} catch (SQLException e1) {
			PropertyHelper.startTracingThreadLife();
			throw new OseCodedException("9005", "0000", msg, e1);
		} finally {
			// Runs after a successful read and after a read failure alike.
			dpa.close();
		}
		printJVMDebugInfo("done " + msg);

		return bp;
	}

	/**
	 * Declared above the static block, so their null initializers run before it and do not
	 * overwrite values cached while the static block configures logging.
	 */
	private static Properties _rawFileOverrides = null;
	private static Properties _rawFileLogProps = null;

	/**
	 * Cached. The resource comes from the logProperties JVM property or /ose_log4j.properties, and
	 * a missing resource yields an empty set so every checkProperty default applies.
	 */
	public static Properties readLog4jProps() {
		if (_rawFileLogProps != null)
			return _rawFileLogProps;
		String rname = getSystemProperty("logProperties");
		if (StringUtil.isEmpty(rname)) {
			rname = "/ose_log4j.properties";
		}
		_rawFileLogProps = readResource(rname);
		if (_rawFileLogProps == null) {
			_rawFileLogProps = new Properties();
		}
		return _rawFileLogProps;
	}

	/**
	 * Chooses the reader according to whether log4j has been configured yet.
	 */
	private static Properties readResource(String rname) {
		if (isLogInitialized.get()) {
			return ResourceHelper.readResource(rname);
		}
		return ResourceHelper.readResourceBeforeLogInit(rname);
	}

	/**
	 * Output params keyed by org key. For each family, loadOutputParams(basetask, secondary) fills
	 * the primary, secondary and queue maps together.
	 */
	private Map<String, ConnectionParams> _alertPrimaryOutputParams = null;
	private Map<String, ConnectionParams> _alertSecondaryOutputParams = null;
	private Map<String, PostProcessQueueParams> _alertQueueParams = null;

	private Map<String, ConnectionParams> _datalogPrimaryOutputParams = null;
	private Map<String, ConnectionParams> _datalogSecondaryOutputParams = null;
	private Map<String, PostProcessQueueParams> _datalogQueueParams = null;

	private Map<String, ConnectionParams> _obdePrimaryOutputParams = null;
	private Map<String, ConnectionParams> _obdeSecondaryOutputParams = null;
	private Map<String, PostProcessQueueParams> _obdeQueueParams = null;

	private Map<String, ConnectionParams> _datasumPrimaryOutputParams = null;
	private Map<String, ConnectionParams> _datasumSecondaryOutputParams = null;
	private Map<String, PostProcessQueueParams> _datasumQueueParams = null;

	/**
	 * Filled by loadParamsForAutoSaf and getAsyncInputParamsForOutputSaffing respectively.
	 */
	private PostProcessQueueParams _autoSafQueueParams = null;
	private MqParams _autoSafOutputParams = null;

	/**
	 * Input params keyed by task id; task 500000000 is kept separately in _cmd.
	 */
	private Map<Integer, ConnectionParams> _inputParams = null;
	private OseWrapperParams _oseParams = null;

	private ProcessorParams _pp = null;
	private StartupParams _startParams = null;

	/**
	 * Command socket, listener and thread-pool params, all filled together by loadCmdParams.
	 */
	private SocketParams _cmd = null;

	private ListenerParam _cmdLp = null;
	private ThreadPoolParam _cmdTp = null;

	/**
	 * Merged configuration that every lazy getter reads; null until loadDbProps runs.
	 */
	protected Properties _rawProps;
	/**
	 * Default table name, replaced by the serverPropertyTableName value in loadDbProps.
	 */
	protected String _tableName = "FMH_PROPERTY";

	private TransactionMetadataParams _mehTableParams = null;

	/**
	 * Message fragments used in startup logging.
	 */
	static final String PROPS_FROM_STO_DB = "db table ";
	static final String PROPS_FROM_STO_CP = "class path resource ";

	static final String PROPS_FROM_STO = "properties from persisted storage";
	static final String PROPS_OVERRIDES = "property overrides ";

	static {

		// Only JVM arguments are available at this point, so these flags are read with null
		// overrides; loadFileProps rereads the trace flags once the file is loaded.
		startStaticInit(PropertyHelper.class.getSimpleName());
		// these properties can be entered via jvm args or via the properties
		// file

		getBooleanSystemProperty("TraceParam", SystemContext.TraceParam, null);
		tracePH.set(getBooleanSystemProperty("TraceInit",
				SystemContext.TraceInit, null));
		getBooleanSystemProperty("TraceThreadLife",
				SystemContext.TraceLifecycle, null);

		getBooleanSystemProperty("SegsOneTableZ", SystemContext.SetRqoTranTime,
				null);
		getBooleanSystemProperty("SegsOneTableV",
				SystemContext.EnableSegsInOneTableV, null);
		getBooleanSystemProperty("SegsOneTableZ",
				SystemContext.EnableSegsInOneTableZ, null);
		getBooleanSystemProperty("StartReaders", SystemContext.StartReaders,
				null);
		getBooleanSystemProperty("StartCommand", SystemContext.StartCommand,
				null);

		getBooleanSystemProperty("MergeAccumForMetrics",
				SystemContext.MergeAccumForMetrics, null);

		// Any non-empty logToConsole value sends logging to the console, whatever logDir says.
		String ltc = getSystemProperty("logToConsole");
		if (!StringUtil.isEmpty(ltc)) {
			System.out.println("logging to console");
			initLogToConsole();
		} else {
			// log to a rolling file in logDir when it exists, otherwise to
			// the console

			String fileSep = System.getProperty("file.separator");
			// The directory is stored in SystemContext.LogDir only when it exists;
			// initLoggingAsCSV later relies on that value.
			String logDir = getSystemProperty("logDir");
			if (logDir != null) {
				File file = new File(logDir);
				if (file.exists()) {
					SystemContext.LogDir.set(logDir);
					String prefix = getSystemProperty("logPrefix");
					if (StringUtil.isEmpty(prefix)) {
						prefix = "jvm_ose_";
					}
					// E.g. logDir "logs" with no prefix gives logs, the separator, jvm_ose_, the
					// yyyyMMdd_HHmmss timestamp and .log.
					String logFileName = logDir + fileSep + prefix
							+ df.format(new Date()) + ".log";
					AtomicInteger maxfilemb = new AtomicInteger(20);
					AtomicInteger maxfiles = new AtomicInteger(10);
					getSystemPropertyAsInt("logMaxFileSizeMb", maxfilemb, null);
					getSystemPropertyAsInt("logMaxBackupIndex", maxfiles, null);
					initLogToFile(logFileName, maxfilemb.get(),
							maxfiles.get());

				} else {
					logMsg("val notfound ph "
							+ logDir
							+ " does not exist. Log output will be redirected to the console.");
					initLogToConsole();
				}
			} else {
				logMsg(" val not set ph "
						+ getSystemPropertyName("logDir")
						+ ", logging to console");
				initLogToConsole();
			}
		}

		// The logger is obtained only after log4j is configured, and the flag is raised right
		// after, so logMsg switches from stdout to log4j here.
		log = Logger.getLogger(PropertyHelper.class);

		isLogInitialized.set(true);

		// we don't have an overrides file, but the global JVM properties have
		// already been set
		tracePH.set(log.isTraceEnabled() || SystemContext.getTraceInit());

		StringBuilder sb = new StringBuilder();
		// Title and version come from the manifest of OseSystem's package. When they are absent,
		// the app name is empty and the start line prints null.
		String title = OseSystem.class.getPackage().getImplementationTitle();
		if (!StringUtil.isEmpty(title)) {
			sb.append(title);
		}
		String buildInfo = OseSystem.class.getPackage()
				.getImplementationVersion();
		if (!StringUtil.isEmpty(buildInfo)) {
			sb.append(" version ");
			sb.append(buildInfo);
		}
		SystemContext.setServerAppName(sb.toString());

		log.info("    starting " + title + " version " + buildInfo);

		finishStaticInit(PropertyHelper.class.getSimpleName());
	}

	public PropertyHelper() {
	}

	/**
	 * Reads only the file overrides, not the merged database properties. The thread-pool capacity
	 * of 5 is a default set before use. The cast holds because loadInputParams always takes the
	 * socket branch for task 500000000.
	 */
	public void loadCmdParams() {
		Properties fProps = PropertyHelper.loadFileProps();

		_cmdTp = new ThreadPoolParam(500000000);
		_cmdTp.ThreadPoolMaxCapacity.set(5);
		_cmdTp.use(fProps, "Command");
		ThreadPoolParam.resolveParams(_cmdTp);

		_cmdLp = new ListenerParam(500000000);
		_cmdLp.use(fProps, "Command");

		PropertyHelper.infoUsing("Command", _cmdLp);
		PropertyHelper.infoUsing("Command", _cmdTp);

		_cmd = (SocketParams) loadInputParams(fProps, 500000000);

		PropertyHelper.infoUsing("Command", _cmd);
	}

	/**
	 * Reads both flags with the merged properties, loading them on first use. The CSV loggers are
	 * set up only when at least one flag is on.
	 */
	public void initPerfLog() {
		if (isPerfLogInitialized.get() && isPerflogPerTranInitialized.get()) {
			return;
		}
		boolean doperflog = getBooleanSystemProperty("LogPerfData",
				SystemContext.LogPerfData, getRawProperties());
		boolean doperflogpt = getBooleanSystemProperty("LogPerfDataPerTran",
				SystemContext.LogPerfDataPerTran, getRawProperties());
		if (doperflog || doperflogpt) {
			initPerfLogIfNecessary();
		}
	}

	/**
	 * Each log is configured independently and marked done only on success. A missing log
	 * directory therefore leaves the flag false, and the next call tries again.
	 */
	public synchronized void initPerfLogIfNecessary() {
		if (isPerfLogInitialized.get() && isPerflogPerTranInitialized.get()) {
			return;
		}
		boolean doperflog = SystemContext.LogPerfData.get();
		if (doperflog && !isPerfLogInitialized.get()) {
			boolean success = initLoggingAsCSV(ProcessorMeasLogger.class,
					"perf", getRawProperties());
			if (success) {
				isPerfLogInitialized.set(true);
			}
		}

		doperflog = SystemContext.LogPerfDataPerTran.get();
		if (doperflog && !isPerflogPerTranInitialized.get()) {
			boolean success = initLoggingAsCSV(
					ProcessorMeasPerTranLogger.class, "tranperf",
					getRawProperties());
			if (success) {
				isPerflogPerTranInitialized.set(true);
			}
		}
	}

	/**
	 * Same success-only marking for the response CSV log under tag cli.
	 */
	public void initResponseLogIfNecessary() {
		if (isRespLogInitialized.get())
			return;
		boolean success = initLoggingAsCSV(RequestorResponseLogger.class,
				"cli", getRawProperties());
		if (success) {
			isRespLogInitialized.set(true);
		}
	}

	/**
	 * Builds the merged properties once. It uses the file overrides alone when
	 * bypassDataBaseForParams is "true" or the table read returns null; otherwise it uses the
	 * table rows with file values laid over them. After merging it sets the transaction id
	 * increment and builds ProcessorParams and the metadata-table params.
	 */
	public Properties loadDbProps() throws OseCodedException {
		if (_rawProps != null) {
			traceLoadedNot(PROPS_FROM_STO + ", props already loaded");
			return _rawProps;
		}
		DbParams mehparams = getMehParams();
		mehparams.logParamsAsList(log);
		infoLoading(PROPS_FROM_STO);
		printJVMDebugInfo(PROPS_FROM_STO);

		Properties overrides = loadFileProps();

		String table = getSystemProperty("serverPropertyTableName", overrides);
		if (table == null) {
			table = "FMH_PROPERTY";
		}
		table = table.trim();
		_tableName = table;

		String dbInfo = PROPS_FROM_STO_DB + _tableName + ", server "
				+ SystemContext.getServerName();

		infoLoading(dbInfo);

		boolean bypass = getSystemPropertyAsBoolean("bypassDataBaseForParams",
				overrides);
		if (bypass) {
			infoLoadedNot(dbInfo + ", bypassing database for properties");
			_rawProps = overrides;
		} else {
			Properties db = readDbProps(overrides, table,
					SystemContext.getServerName());
			// This early return skips the increment, ProcessorParams and metadata-table steps
			// below, so getProcessorParams stays null in this case.
			if (db == null) {
				infoLoadedNot(dbInfo);
				_rawProps = overrides;
				return overrides;
			}
			infoLoaded(dbInfo);
			// File values replace table values that have the same key.
			loadPropertyOverrides(db, overrides);
			_rawProps = db;
		}

		// This step runs on the bypass path too and needs the database; a SQL error becomes code
		// 9013.
		try {
			setTranIdSeqIncrement();
		} catch (SQLException e) {
			throw new OseCodedException("9013", "0000", "", e);
		}

		traceLoadingParams(ProcessorParams.class.getSimpleName());
		_pp = new ProcessorParams();
		_pp.use(_rawProps);
		traceLoadedParams(_pp);

		_mehTableParams = PropertyHelper.loadMehTableParams(getRawProperties(),
				mehparams);

		printJVMDebugInfo("done " + PROPS_FROM_STO);

		return _rawProps;
	}

	public String getPropertyTableName() {
		return _tableName;
	}

	/**
	 * Collects names from every param set and sorts them; duplicates across sets are kept.
	 */
	public Object[] getParamNames(boolean doWritable, boolean doHidden) {
		ArrayList<String> names = new ArrayList<String>();
		List<BaseParams> psets = getAllParamSets();
		for (BaseParams b : psets) {
			names.addAll(b.getParamNames(doWritable, doHidden));
		}
		Object[] snames = names.toArray();
		Arrays.sort(snames);
		return snames;
	}

	/**
	 * One entry per parameter from every set, sorted lexicographically by the text each set
	 * produces.
	 */
	public Object[] getParamsAsList(boolean doWritable, boolean doHidden,
			boolean showDelim) {
		ArrayList<String> nv = new ArrayList<String>();
		List<BaseParams> psets = getAllParamSets();
		for (BaseParams b : psets) {
			nv.addAll(b.getParamsAsList(doWritable, doHidden, showDelim));
		}
		Object[] snv = nv.toArray();
		Arrays.sort(snv);
		return snv;
	}

	/**
	 * The first set in getAllParamSets order that returns a non-null value wins.
	 */
	public Object getPropUsingFullName(boolean doWritable, boolean doHidden,
			String name) {
		Object val = null;
		List<BaseParams> psets = getAllParamSets();
		for (BaseParams b : psets) {
			val = b.getPropUsingFullName(doWritable, doHidden, name);
			if (val != null)
				return val;
		}
		return val;
	}

	/**
	 * Only writable, non-hidden parameters are matched. The first matching set is updated and the
	 * previous value returned as a string; no match raises 8301 carrying the name and value.
	 */
	public String setPropValue(String name, String val)
			throws OseCodedException {
		Object prev = null;
		List<BaseParams> psets = getAllParamSets();
		for (BaseParams b : psets) {
			prev = b.getPropUsingFullName(true, false, name);
			if (prev != null) {
				String prevVal = prev.toString();
				b.setPropValue(name, val);
				return prevVal;
			}
		}
		throw new OseCodedException("8301", "0000", BaseParams.nameValueString(
				name, val));
	}

	/**
	 * Derived from the task 300000000 input: a client, fire-and-forget copy with tag index 0. When
	 * that input is not MQ nothing is cached, and null is returned on each call.
	 */
	public synchronized MqParams getAsyncInputParamsForOutputSaffing() {
		if (_autoSafOutputParams == null) {
			ConnectionParams asynccp = getInputParams(300000000);
			if (MqParams.class.isInstance(asynccp)) {
				MqParams cp = new MqParams((MqParams) asynccp);
				cp.setClient();
				cp.setFireAndForget();
				cp.taskTagIndex = 0;
				_autoSafOutputParams = cp;
			}
		}
		return _autoSafOutputParams;
	}

	public synchronized ConnectionParams getBatchInputParams() {
		return getInputParams(400000000);
	}

	public synchronized SocketParams getCommandInputParams() {
		if (_cmd == null) {
			loadCmdParams();
		}
		return _cmd;
	}

	public synchronized ListenerParam getCommandListenerParam() {
		if (_cmdLp == null) {
			loadCmdParams();
		}
		return _cmdLp;
	}

	public synchronized ThreadPoolParam getCommandThreadPoolParam() {
		if (_cmdTp == null) {
			loadCmdParams();
		}
		return _cmdTp;
	}

	/**
	 * Task 500000000 is answered from _cmd without loading, so it is null until loadCmdParams has
	 * run. Any other task loads all three input tasks on first use, and an unknown id gives null.
	 */
	public synchronized ConnectionParams getInputParams(int task) {
		if (task == 500000000) {
			return _cmd;
		}
		if (_inputParams == null) {
			loadInputParams();
		}
		ConnectionParams p = _inputParams.get(task);
		return p;
	}

	public synchronized TransactionMetadataParams getMehTableParams()
			throws OseCodedException {
		if (_mehTableParams == null) {
			DbParams db = getMehParams();
			_mehTableParams = PropertyHelper.loadMehTableParams(
					getRawProperties(), db);
		}
		return _mehTableParams;
	}

	/**
	 * The 300000 ms values are defaults set before use reads the Score-tagged properties.
	 */
	public synchronized OseWrapperParams getOseParams() {
		if (_oseParams == null) {
			OseWrapperParams p = new OseWrapperParams("Score");
			p.socketAcceptTimeOutMs.set(300000); // 5 minute to engage
			p.receiveTimeOutMs = 300000; // 5 minute
			p.use(getRawProperties(), "Score");

			_oseParams = p;
			traceLoadedParams(p);
		}
		return _oseParams;
	}

	/**
	 * The alert primary map serves as the loaded marker for all output families. Only the four
	 * base task ids are recognized; any other id returns null.
	 */
	public synchronized Map<String, ConnectionParams> getPrimaryOutputParams(
			int task) {
		if (_alertPrimaryOutputParams == null) {
			loadOutputParams();
		}
		if (task == 611000000) {
			return _alertPrimaryOutputParams;
		}
		if (task == 621000000) {
			return _datalogPrimaryOutputParams;
		}
		if (task == 631000000) {
			return _obdePrimaryOutputParams;
		}
		if (task == 641000000) {
			return _datasumPrimaryOutputParams;
		}
		return null;
	}

	public synchronized ProcessorParams getProcessorParams() {
		return _pp;
	}

	/**
	 * Same loading and task mapping as getPrimaryOutputParams, returning the per-key queue params
	 * instead.
	 */
	public synchronized Map<String, PostProcessQueueParams> getQueueParams(
			int task) {
		if (_alertPrimaryOutputParams == null) {
			loadOutputParams();
		}
		if (task == 611000000) {
			return _alertQueueParams;
		}
		if (task == 621000000) {
			return _datalogQueueParams;
		}
		if (task == 631000000) {
			return _obdeQueueParams;
		}
		if (task == 641000000) {
			return _datasumQueueParams;
		}
		return null;
	}

	/**
	 * Not synchronized. It loads on first call, and if that fails the error is printed and null
	 * returned.
	 */
	public Properties getRawProperties() {
		if (_rawProps == null) {
			try {
				loadDbProps();
			} catch (OseCodedException e) {
				e.printStackTrace();
			}
		}
		return _rawProps;
	}

	/**
	 * Accepts either a family's base or secondary task id, e.g. 611000000 and 612000000 give the
	 * same map.
	 */
	public synchronized Map<String, ConnectionParams> getSecondaryOutputParams(
			int task) {
		if (_alertSecondaryOutputParams == null) {
			loadOutputParams();
		}
		if (task == 611000000
				|| task == 612000000) {
			return _alertSecondaryOutputParams;
		}
		if (task == 621000000
				|| task == 622000000) {
			return _datalogSecondaryOutputParams;
		}
		if (task == 631000000
				|| task == 632000000) {
			return _obdeSecondaryOutputParams;
		}
		if (task == 641000000
				|| task == 642000000) {
			return _datasumSecondaryOutputParams;
		}
		return null;
	}

	/**
	 * Copies the database sequence increment into SystemContext.TranIdIncrement, logging the old
	 * and new values.
	 */
	public static synchronized void setTranIdSeqIncrement()
			throws SQLException, OseCodedException {
		DbParams db = getMehParams();
		MehAccessInit mehinit = new MehAccessInit(db);
		mehinit.connect();
		Integer metaincrval = mehinit.getSequenceIncrement(false);
		Integer curval = SystemContext.TranIdIncrement.get();
		log.info("setting tranid increment to " + metaincrval + " from "
				+ curval);
		SystemContext.TranIdIncrement.set(metaincrval);
	}

	public synchronized StartupParams getStartupParams() {
		if (_startParams == null) {
			loadStartupParams();
		}
		return _startParams;
	}

	public synchronized ConnectionParams getSyncInputParams() {
		return getInputParams(200000000);
	}

	public synchronized boolean isAutoStartOseConnector() {
		return SystemContext.EnableAutoStart.get();
	}

	public synchronized boolean isAutoStopOseConnector() {
		return SystemContext.EnableAutoStop.get();
	}

	/**
	 * Replaces the whole map, so entries added earlier through setInputParams are dropped. Then
	 * loads the three input tasks other than task 500000000.
	 */
	public synchronized void loadInputParams() {
		traceLoadingParams("Input");
		_inputParams = new HashMap<Integer, ConnectionParams>();

		loadInputParams(200000000);
		loadInputParams(300000000);
		loadInputParams(400000000);
	}

	/**
	 * Reads from the merged properties; a task without input is only traced. For MQ input, its
	 * trace and verify flags are registered with ProcessorParams under the fixed ids 10000035 to
	 * 10000037.
	 */
	public synchronized void loadInputParams(int task) {
		ProcessorParams params = getProcessorParams();
		String name = ProcessorContext.getTaskName(task);
		ConnectionParams p = loadInputParams(getRawProperties(), task);
		if (p != null) {
			_inputParams.put(task, p);
			traceLoadedParams(p);
			if (MqParams.isMQ(p)) { // some MQ params are registered with the
				// processor params
				MqParams mqp = (MqParams) p;
				params.addBoolProp(task, 10000035,
						"mqRequestTrace", mqp.traceRequest);
				params.addBoolProp(task, 10000036,
						"mqResponseTrace", mqp.traceResponse);
				params.addBoolProp(task, 10000037,
						"mqVerifyRequest", mqp.verifyRequest);
			}
		} else {
			traceLoadedNot(name);
		}
	}

	/**
	 * Resolves the base task's name and applies the same key lookup.
	 */
	public List<String> getOrgKeys(int basetask) {
		return getOrgKeys(ProcessorContext.getTaskName(basetask));
	}

	/**
	 * Mirrors the rule in the static loadOutputParams: MQ tags first, and socket tags only when
	 * there are none, so both pick the same keys.
	 */
	public List<String> getOrgKeys(String basetaskname) {
		List<String> o = BaseParams.getTags(getRawProperties(), "mqQueueName."
				+ basetaskname);
		if (o == null || o.size() == 0) {
			o = BaseParams.getTags(getRawProperties(), "socketServerPort."
					+ basetaskname);
		}
		return o;
	}

	/**
	 * Reads queue settings under the AutoSafQ tag with an empty key.
	 */
	public synchronized void loadParamsForAutoSaf() {
		PostProcessQueueParams p = new PostProcessQueueParams("");
		p.use(getRawProperties(), "AutoSafQ");
		_autoSafQueueParams = p;
	}

	public synchronized PostProcessQueueParams getQparamsForAutoSaf() {
		if (_autoSafQueueParams == null) {
			loadParamsForAutoSaf();
		}
		return _autoSafQueueParams;
	}

	/**
	 * Loads the auto-SAF queue params first, then each family's outputs by base and secondary task
	 * id.
	 */
	public synchronized void loadOutputParams() {
		traceLoadingParams("Output");
		// load the autosaf queue parameters in with the others.
		loadParamsForAutoSaf();
		loadOutputParams(611000000,
				612000000);
		loadOutputParams(621000000,
				622000000);
		loadOutputParams(631000000,
				632000000);
		loadOutputParams(641000000,
				642000000);
	}

	/**
	 * Walks the org keys with a 1-based instance number, e.g. keys [A, B] get instances 1 and 2.
	 * For each key it loads the secondary output, then the primary, registers the processor tasks
	 * and loads queue params. The finished maps replace the family's fields only at the end; an
	 * unrecognized base task leaves the fields unassigned.
	 */
	public synchronized void loadOutputParams(int basetask,
			int baseSecondaryTask) {
		boolean traceIt = tracePH.get();
		ProcessorParams params = getProcessorParams();
		String primarybasetaskname = ProcessorContext.getTaskName(basetask);
		String secondarybasetaskname = ProcessorContext
				.getTaskName(baseSecondaryTask);
		traceLoading(primarybasetaskname + " " + secondarybasetaskname);
		Map<String, ConnectionParams> pmap = new HashMap<String, ConnectionParams>();
		Map<String, ConnectionParams> smap = new HashMap<String, ConnectionParams>();
		Map<String, PostProcessQueueParams> qmap = new HashMap<String, PostProcessQueueParams>();

		List<String> orgkeys = getOrgKeys(primarybasetaskname);
		// With no key list the family's fields keep whatever they held before.
		if (orgkeys == null) {
			return;
		}
		if (traceIt) {
			LogHelper.logMessage(log, "        orgs " + primarybasetaskname
					+ " " + orgkeys.toString());
		}
		int count = 1;
		for (String k : orgkeys) {
			boolean hasSecondary = false;
			boolean defaultMsgPersist = true; // the primary output persists
			// by default only when there is no secondary output
			ConnectionParams s = loadOutputParams(getRawProperties(),
					secondarybasetaskname, k, count, defaultMsgPersist);
			if (s != null) {
				smap.put(k, s);
				hasSecondary = true;
				if (traceIt) {
					traceLoaded("SECONDARYOutput"
							+ secondarybasetaskname + " " + k + "  "
							+ s.toString());
				}
			}
			// The primary's default persistence depends on the secondary: persistent when there is
			// none, not persistent when a secondary exists.
			if (hasSecondary) {
				defaultMsgPersist = false;
			}
			ConnectionParams p = loadOutputParams(getRawProperties(),
					primarybasetaskname, k, count, defaultMsgPersist);
			if (p != null) {
				pmap.put(k, p);
				if (traceIt) {
					traceLoaded("PRIMARYOutput"
							+ primarybasetaskname + " " + k + "  "
							+ p.toString());
				}
			}
			// Registers processor tasks for this instance, telling whether a secondary output
			// exists.
			ProcessorContext.addPpTasks(params, basetask, count, k,
					hasSecondary, 2, getClass().getSimpleName());

			PostProcessQueueParams q = loadQueueParams(getRawProperties(),
					primarybasetaskname, k, count);
			if (q != null) {
				qmap.put(k, q);
			}
			if (traceIt) {
				traceLoaded("PRIMARYOutput"
						+ ProcessorContext.getPrimaryTaskName(basetask, count));
			}
			if (hasSecondary) {
				if (traceIt) {
					traceLoaded("SECONDARYOutput"
							+ ProcessorContext.getSecondaryTaskName(basetask,
									count));
				}
			}
			++count;
		}
		if (basetask == 611000000) {
			_alertPrimaryOutputParams = pmap;
			_alertSecondaryOutputParams = smap;
			_alertQueueParams = qmap;
		} else if (basetask == 621000000) {
			_datalogPrimaryOutputParams = pmap;
			_datalogSecondaryOutputParams = smap;
			_datalogQueueParams = qmap;
		} else if (basetask == 631000000) {
			_obdePrimaryOutputParams = pmap;
			_obdeSecondaryOutputParams = smap;
			_obdeQueueParams = qmap;
		} else if (basetask == 641000000) {
			_datasumPrimaryOutputParams = pmap;
			_datasumSecondaryOutputParams = smap;
			_datasumQueueParams = qmap;
		}
	}

	/**
	 * Copies every non-empty override, trimmed, into prop and logs the old and new value. Equal
	 * values are skipped, and an empty override never clears an existing value.
	 */
	public static synchronized void loadPropertyOverrides(Properties prop,
			Properties overrides) {
		Properties p = prop;
		if (p == null) {
			p = new Properties();
		}
		Iterator<Object> keyIter = overrides.keySet().iterator();

		while (keyIter.hasNext()) {
			String key = (String) keyIter.next();
			String value = overrides.getProperty(key);
			String curvalue = p.getProperty(key);
			if (!StringUtil.isEmpty(value)) {
				value = value.trim();
				if (curvalue != null && value.equals(curvalue)) {
					continue;
				}
				LogHelper.logMessage(log, "fileoverride ph "
						+ toStringValFromTo(key, p.get(key), value));
				p.put(key, value);
			}
		}
	}

	/**
	 * Built from the merged properties, which are loaded if needed.
	 */
	public synchronized void loadStartupParams() {
		traceLoadingParams(StartupParams.class.getSimpleName());
		_startParams = new StartupParams();
		_startParams.use(getRawProperties());

		traceLoadedParams(_startParams);
	}

	/**
	 * Logs every parameter set; logParamsAsList writes one sorted line per parameter instead.
	 */
	public synchronized void logParams() {
		logParams("", false, false, false, PropertyHelper.class.getSimpleName());
	}

	public synchronized void logParamsAsList() {
		logParams("", false, false, true, PropertyHelper.class.getSimpleName());
	}

	private static void addWhenNotNull(List<BaseParams> l, BaseParams p) {
		if (p != null) {
			l.add(p);
		}
	}

	/**
	 * Order matters, because getPropUsingFullName and setPropValue stop at the first set that
	 * knows a name. Calling this triggers lazy loading of startup, input, Score, metadata-table
	 * and output params.
	 */
	public List<BaseParams> getAllParamSets() {
		List<BaseParams> pl = new ArrayList<BaseParams>();

		if (this.getStartupParams() != null) {
			pl.addAll(this.getStartupParams().getAllParamSets());
		}
		if (this.getProcessorParams() != null) {
			pl.addAll(this.getProcessorParams().getAllParamSets());
		}
		addWhenNotNull(pl,
				this.getInputParams(200000000));
		addWhenNotNull(pl,
				this.getInputParams(300000000));
		addWhenNotNull(pl,
				this.getInputParams(400000000));
		addWhenNotNull(pl, this.getOseParams());

		TransactionMetadataParams mehp = null;
		try {
			mehp = this.getMehTableParams();
		} catch (OseCodedException e1) {
			log.error(e1);
		}
		if (mehp != null) {
			pl.add(mehp);
		}

		// Read before the getQueueParams calls below, which load it along with the outputs, so on
		// a very first call it can still be missing.
		PostProcessQueueParams autosaf = this._autoSafQueueParams; // may have
		// been
		// loaded,
		// may not
		// have been
		if (autosaf != null) {
			pl.add(autosaf);
		}

		Map<String, PostProcessQueueParams> qp = null;
		qp = this.getQueueParams(611000000);
		if (qp != null) {
			pl.addAll(qp.values());
		}
		qp = this.getQueueParams(621000000);
		if (qp != null) {
			pl.addAll(qp.values());
		}
		qp = this.getQueueParams(631000000);
		if (qp != null) {
			pl.addAll(qp.values());
		}
		qp = this.getQueueParams(641000000);
		if (qp != null) {
			pl.addAll(qp.values());
		}

		Map<String, ConnectionParams> mp = null;
		mp = this.getPrimaryOutputParams(641000000);
		if (mp != null) {
			pl.addAll(mp.values());
		}
		mp = this.getPrimaryOutputParams(631000000);
		if (mp != null) {
			pl.addAll(mp.values());
		}
		mp = this.getPrimaryOutputParams(621000000);
		if (mp != null) {
			pl.addAll(mp.values());
		}
		mp = this.getPrimaryOutputParams(611000000);
		if (mp != null) {
			pl.addAll(mp.values());
		}
		mp = this.getSecondaryOutputParams(611000000);
		if (mp != null) {
			pl.addAll(mp.values());
		}
		mp = this.getSecondaryOutputParams(621000000);
		if (mp != null) {
			pl.addAll(mp.values());
		}
		mp = this.getSecondaryOutputParams(631000000);
		if (mp != null) {
			pl.addAll(mp.values());
		}
		mp = this.getSecondaryOutputParams(641000000);
		if (mp != null) {
			pl.addAll(mp.values());
		}
		// Included only if loadCmdParams has already run.
		addWhenNotNull(pl, this.getInputParams(500000000));
		try {
			BaseParams s = getMehParams();
			addWhenNotNull(pl, s);
		} catch (OseCodedException e) {
			log.error("getAllParamSets", e);
		}
		// Mask params come from their singleton and are appended last.
		pl.addAll(MaskParams.getInstance().getAllParamSets());

		return pl;
	}

	/**
	 * In list mode the sorted lines are filtered by substr, which has no effect in set mode. Set
	 * mode shows the sets holding props of the chosen kind, and with TraceParam on, the default
	 * mode shows every set.
	 */
	public synchronized void logParams(String substr, boolean doWritable,
			boolean doHidden, boolean asList, String who) {
		String title = " Property State        ";
		if (doWritable) {
			title = " Writable Property State";
		} else if (doHidden) {
			title = " Hidden Property State ";
		}
		LogHelper.logheader(log, title, who);
		if (asList) {
			Object[] sorted = getParamsAsList(doWritable, doHidden, true);
			for (Object s : sorted) {
				String param = s.toString();
				if (StringUtil.isEmpty(substr) || param.contains(substr)) {
					LogHelper.logMessage(log, param);
				}
			}
		} else {
			List<BaseParams> psets = getAllParamSets();
			for (BaseParams b : psets) {
				boolean showit = false;
				if (doWritable) {
					showit = b.hasAnyWritableProps();
				} else if (doHidden) {
					showit = b.hasAnyHiddenProps();
				} else {
					showit = b.hasAnyProps();
					if (SystemContext.getTraceParam()) {
						showit = true;
					}
				}
				if (showit) {
					b.logParams(log);
				}
			}
		}
		LogHelper.logfooter(log, title, who);
	}

	/**
	 * True only when the map exists and has at least one key.
	 */
	protected synchronized boolean isAnySecondaryOutputDefined(int basetask) {
		Map<String, ConnectionParams> params = getSecondaryOutputParams(basetask);
		if (params != null && params.keySet().size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Same rule applied to the primary outputs.
	 */
	protected synchronized boolean isAnyPrimaryOutputDefined(int basetask) {
		Map<String, ConnectionParams> params = getPrimaryOutputParams(basetask);
		if (params != null && params.keySet().size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Rows for every param set come first, followed by four system rows: server name, build
	 * version, transaction id increment and processing limit.
	 */
	public synchronized List<CsvMetrics.CsvRow> toCSVRows() {
		List<CsvMetrics.CsvRow> arr = new ArrayList<CsvMetrics.CsvRow>();
		List<BaseParams> bpl = getAllParamSets();
		for (BaseParams bp : bpl) {
			arr.addAll(CsvMetrics.createParams(bp));
		}

		CsvMetrics.CsvRow c = CsvMetrics.createConfig();
		c.setCat1(CsvMetrics.OseMetricCat1.sys, "serverName");
		c.setCat2(CsvMetrics.OseMetricCat2.opval, SystemContext.getServerName());
		arr.add(c);

		String buildInfo = OseSystem.class.getPackage()
				.getImplementationVersion();
		c = CsvMetrics.createConfig();
		c.setCat1(CsvMetrics.OseMetricCat1.sys, "version");
		c.setCat2(CsvMetrics.OseMetricCat2.opval, buildInfo);
		arr.add(c);

		c = CsvMetrics.createConfig();
		c.setCat1(CsvMetrics.OseMetricCat1.sys, "CmxTranIdIncrement");
		c.setCat2(CsvMetrics.OseMetricCat2.opval,
				Integer.toString(SystemContext.TranIdIncrement.get()));
		arr.add(c);

		c = CsvMetrics.createConfig();
		c.setCat1(CsvMetrics.OseMetricCat1.sys, "TranProcMaxLimit");
		c.setCat2(CsvMetrics.OseMetricCat2.opval,
				Integer.toString(SystemContext.TranProcMaxLimitMs.get()));
		arr.add(c);

		return arr;
	}

	/**
	 * Loads the default input tasks first, so that a later full load cannot drop the task stored
	 * here.
	 */
	public synchronized void setInputParams(int task, ConnectionParams cp) {
		if (_inputParams == null) {
			loadInputParams();
		}
		_inputParams.put(task, cp);
	}
}
