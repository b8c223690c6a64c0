/*
 * Central static access point for the utility tools' configuration. It holds a lazily built
 * PropertyHelper that loads settings from persisted storage, and a lazily read Properties resource
 * that each typed parameter getter applies to a fresh params object. Both caches live in static
 * fields, and the methods that read or reset them are synchronized on the class. After
 * clearUtilProps drops both caches, the next getter call reloads them. Connection getters take
 * their settings from the PropertyHelper, fill in a default host and optionally trace the result,
 * and prepareConnectionParams then adjusts those settings for threaded consumers.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.ResourceHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.PropertyTableParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.MqParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;
import com.ralnoro.finserv.creditfraud.ose.startup.PropertyHelper;

import java.util.Properties;

import org.apache.log4j.Logger;

public class UtilHelper {
	private static final Logger log = Logger.getLogger(UtilHelper.class);

	// default resource holding the utility properties, used when
	// no resource name is given through the system property
	public static final String JOSE_UTILPROPERTY_OVERRIDES    = "/util.properties";
	public static final String PjoseUtilProperties = "serverUtilProperties";	

	// one set of util properties is read once and all temporary hackers should reference the same one property set
	protected static Properties utilProps = null;
	

	/**
	 * Cached helper built by getPH; null means not yet loaded, or cleared by clearUtilProps.
	 */
	private static PropertyHelper _ph = null;

	/**
	 * Lazily creates the property helper and loads its properties from persisted storage.
	 */
	public static synchronized PropertyHelper getPH() throws OseCodedException {
		// The helper is built in a local and stored in _ph only after loadDbProps returns, so a
		// failed load leaves the cache null and the next call tries again.
		if (_ph == null) {
			TraceHelper.traceHeading(log, "LOADING PROPERTIES FROM PERSISTED STORAGE  . . . ");
			PropertyHelper temp = new PropertyHelper();
			temp.loadDbProps();
			
			TraceHelper.traceHeading(log, "PROPERTY LOAD COMPLETE ");
			_ph = temp;
		}
		return _ph;
	}


	/** Reset the util property values, forcing a reload.
	 * 
	 */
	public static synchronized void clearUtilProps () {
		// After this, the next getUtilProps call rereads the resource and the next getPH call
		// rebuilds the helper and reloads from storage.
		utilProps   = null;		
		PropertyHelper.forceReInitOfStaticValues();
		_ph = null;
	}

	public static synchronized DbParams getDbParams() throws OseCodedException {
		// getPH is called only so that the persisted properties are loaded first; a load failure
		// is logged and turned into a null return rather than thrown, so callers must check for
		// null.
		try{getPH();} catch (OseCodedException e) {log.error("",e);return null;}		
		return PropertyHelper.getMehParams();
	}

	public static synchronized PropertyTableParams getPropDef() throws OseCodedException {
		try{getPH();} catch (OseCodedException e) {log.error("",e);return null;}		
		return PropertyHelper.getPropertyTableDef();
	}


	//Batch messages have to be huge for larger test cases
	public static synchronized SocketParams getBatchInputParams() {
		// A null result passes through the cast, but a connection that is not a socket would throw
		// ClassCastException here.
		ConnectionParams p = getInputParams(400000000); 
		SocketParams sp = (SocketParams) p;
		return sp;
	}

	public static synchronized SocketParams getCmdParams() {
		PropertyHelper ph = null;
		try { ph = getPH();} catch (OseCodedException e) {log.error("",e);return null;};
		SocketParams p = ph.getCommandInputParams();
		
		// default to the local host when no host name is configured
		if (StringUtil.isEmpty(p.serverHostName))
			p.serverHostName = "localhost";
		
		if (getTraceParam()) LogHelper.logMessage(log, "Using command connection " + p.toString());
		return p;
	}
	public static synchronized ConnectionParams getInputParams(int t) {
		PropertyHelper ph = null;
		try { ph = getPH();} catch (OseCodedException e) {log.error("",e);return null;};
		// A null from the helper is returned at once, before any host defaulting or tracing.
		ConnectionParams p = ph.getInputParams(t);
		if (p == null)
			return null;
		if (SocketParams.isSocket(p)) {
			SocketParams sock = (SocketParams)p;
			// Unlike getCmdParams, only a null host is replaced with localhost here; an empty host
			// name is kept.
			if (sock.serverHostName == null)
				sock.serverHostName = "localhost";
		}
		if (getTraceParam()) LogHelper.logMessage(log, "Using input connection " + p.toString());
		return p;
	}

	// use the following pattern to prepare connect params for use in threaded consumers
	public static synchronized void prepareConnectionParams(ConnectionParams cp,
			MessagingParams mp,
			boolean isClient,
			boolean browse) {
		if (isClient)
			cp.setClient();
		else
			cp.setServer();

		// MQ connections get request/reply matching and a connection cap taken from the thread
		// count; every other type gets connectMax 0.
		if (MqParams.isMQ(cp)) {
			MqParams mcp = (MqParams) cp;
			mcp._matchRequestReply.set(true);
			if (mp != null) {
				// Browsing sets the caller's thread count to 1 before it is copied, so with
				// NumThreads 8 a browse gives connectMax 1 and a non-browse gives 8; when mp is
				// null, connectMax is left as it was.
				if (browse) {
					mcp._isBrowse.set(true);
					mp.NumThreads.set(1);	
				}
				cp.connectMax  = mp.NumThreads.get();
			}
		} else {
			cp.connectMax = 0;
		}
	}

	public static synchronized MessagingRequestorParams getMsgReqParams(int type) {
		// Each call builds a new object from the shared util properties and reads the
		// requestor-tagged entries.
		MessagingRequestorParams mrp = new MessagingRequestorParams();
		mrp.use(getUtilProps(), UtilParams.TAG_REQUESTOR);
		tracePropsLoaded(UtilParams.TAG_REQUESTOR, mrp); 
		return mrp;
	}
	public static synchronized MessagingProcessorParams getMsgProcParams(int type) {
		MessagingProcessorParams mpp = new MessagingProcessorParams();
		mpp.use(getUtilProps(), UtilParams.TAG_PROCESSOR);
		tracePropsLoaded(UtilParams.TAG_PROCESSOR, mpp);
		return mpp;
	}

	public static synchronized Properties getUtilProps() {
		// Read once and shared by every params getter; only clearUtilProps forces a reread.
		if (utilProps == null) {
			utilProps = readJoseUtilProps();
		}
		return utilProps;
	}
	public static synchronized TranFileWriterParams getTDWP() {
		TranFileWriterParams twparams = new TranFileWriterParams();
		// usePrefixed keeps only the entries under this params object's own prefix before applying
		// them, whereas getTUP applies the whole set through use.
		twparams.usePrefixed(getUtilProps());
		tracePropsLoaded(" ", twparams); 
		return twparams;
	}

	public static synchronized TranFileReaderParams getTRP() {
		TranFileReaderParams tparams = new TranFileReaderParams();
		tparams.usePrefixed(getUtilProps());
		tracePropsLoaded(" ", tparams); 
		return tparams;
	}

	public static synchronized TestDataFileParams getTDP() {
		TestDataFileParams tparams = new TestDataFileParams();
		tparams.usePrefixed(getUtilProps());
		tracePropsLoaded(" ", tparams); 
		return tparams;
	}
	public static synchronized TranFileUpgraderParams getTUP() {
		TranFileUpgraderParams tparams = new TranFileUpgraderParams();
		tparams.use(getUtilProps());
		tracePropsLoaded(" ", tparams); 
		return tparams;
	}


	private static Properties readJoseUtilProps() {
		String rname = System.getProperty("sas.finserv.creditfraud.ose.serverUtilProperties");
		// An unset or empty override falls back to the same resource name as
		// JOSE_UTILPROPERTY_OVERRIDES.
		if (StringUtil.isEmpty(rname)) {
			rname     = "/util.properties";
		}
		Properties p = ResourceHelper.readResource(rname);
		LogHelper.logMessage(log, "      loaded utility properties from resource " + rname);
		return p;
	}
	public static TransactionMetadataParams getTMP() {
		try {
			// Takes the database settings straight from PropertyHelper without calling getPH; a
			// lookup failure is logged as fatal and yields null.
			DbParams db = PropertyHelper.getMehParams();
			return getTMP(db);
		} catch (OseCodedException e) {
			log.fatal(e);
			e.printStackTrace();
			return null;
		}
	
	}
	public static synchronized TransactionMetadataParams getTMP(DbParams db) {
		TransactionMetadataParams metaParams = new TransactionMetadataParams(db);
		metaParams.use(getUtilProps());
		tracePropsLoaded(" ", metaParams); 
		return metaParams;
	}


	public static boolean getTraceParam() {
		return SystemContext.getTraceParam();
	}
	public static void tracePropsLoaded(String tag, BaseParams p) {
		// The line is built only when tracing is on, and the tag is appended with no separator, so
		// with tag "Requestor" it reads "      loaded Requestor" followed by p.toString().
		if (SystemContext.getTraceParam()) {
			StringBuilder sb = new StringBuilder();
			sb.append("      loaded ");
			if (!StringUtil.isEmpty(tag))
				sb.append(tag);
			sb.append(p.toString());
			LogHelper.logMessage(log, sb.toString());
		}
	}

}
