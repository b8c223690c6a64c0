/*
 * Base for commands that talk to the database through one of several connector kinds, all built
 * from the same lazily resolved DbParams. Each connect method calls getDbParams, builds its
 * connector, calls connect, and stores the result in _connector. close then closes that stored
 * connector. Only the most recent connector is held, so a later connect call replaces the
 * reference that close will act on. Subclasses pick the connector kind and can read the "nv"
 * option through namevalonly.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.dao.DbConnector;
import com.ralnoro.finserv.creditfraud.ose.dao.DbConnectorHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.DbMetadataHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.DbParams;
import com.ralnoro.finserv.creditfraud.ose.dao.DbPropertyHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.DbServerContext;
import com.ralnoro.finserv.creditfraud.ose.dao.MehAccess;
import com.ralnoro.finserv.creditfraud.ose.dao.MehAccessHelper;
import com.ralnoro.finserv.creditfraud.ose.dao.PropertyTableParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractDbCommand extends AbstractCommand {
	
	/**
	 * Default names for the property table, the property instance, and the data table and column.
	 */
	protected static final String defaultPropTableName = "FMH_PROPERTY";
	protected static final String defaultPropInstance = "Server1";
	protected static final String defaultMehTableName = "FMH_V_DATA";
	protected static final String defaultMehColumnName = "V_UVR_DATA";
	
	/**
	 * Set by the metadata constructor or filled by getDbParams on first use; null until one of
	 * those runs.
	 */
	protected DbParams _params=null;
	/**
	 * The connector from the latest connect call; close() closes it and sets it back to null.
	 */
	protected DbConnector	_connector = null;
	
	/**
	 * Bound to the "nv" command option in setOptions; false unless that option is given.
	 */
	protected AtomicBoolean namevalonly = new AtomicBoolean(false);

	protected TransactionMetadataParams tblparams;
	
	public AbstractDbCommand() {
		
	}
	/**
	 * Takes the db params from the metadata params, so getDbParams returns them without the
	 * UtilHelper lookup, and registers the metadata params as a parameter set.
	 */
	public AbstractDbCommand(TransactionMetadataParams mtp) {
	    _params=mtp.dbParams;
		tblparams = mtp;
		addParamSet(mtp);
	}

	/**
	 * A second call does nothing, because the first call clears _connector.
	 */
	@Override
	public void close(){
		if (_connector!=null){
			_connector.close();
			_connector=null;
		}
	}
	public DbConnector connectDbConnector() throws Exception{
		DbParams p = getDbParams();
		DbConnector d = new DbConnector(p);
		d.connect();
		_connector=d;
		return d;
	}
	
	
	public DbConnectorHelper connectDbConnectorHelper() throws Exception{
		DbParams p = getDbParams();
		DbConnectorHelper d = new DbConnectorHelper(p);
		d.connect();
		_connector=d;
		return d;
	}
	public DbMetadataHelper connectDbMetadataHelper() throws Exception{
		DbParams p = getDbParams();
		DbMetadataHelper d = new DbMetadataHelper(p);
		d.connect();
		_connector=d;
		return d;
	}
	public DbPropertyHelper connectDbPropertyAccess() throws Exception{
		DbParams p = getDbParams();
		// The property-table params come from loadPTD and are passed to the helper together with
		// the db params.
		PropertyTableParams ptd = loadPTD();
		DbPropertyHelper d = new DbPropertyHelper(p, ptd);
		d.connect();
		_connector=d;
		return d;
	}	
	public MehAccessHelper connectMehAccessHelper(TransactionMetadata meta) throws Exception{
		DbParams p = getDbParams();
		MehAccessHelper d = new MehAccessHelper(p, meta);
		d.connect();
		_connector=d;
		return d;
	}
	public MehAccess connectMehAccess(TransactionMetadata meta) throws Exception{
		DbParams p = getDbParams();
		// The server context is named after the concrete subclass's canonical class name.
		DbServerContext dbc = new DbServerContext(this.getClass().getCanonicalName());
		MehAccess d = new MehAccess(dbc,p,meta);
		d.connect();
		_connector=d;
		return d;
	}
	
	
	/**
	 * Asks UtilHelper for params only when none were supplied, caches the result, and throws if
	 * they are still null. The params are logged on every call, so each connect method logs them
	 * again.
	 */
	public DbParams getDbParams() throws Exception{
		if (_params==null){
			_params = UtilHelper.getDbParams();
		}
		if (_params==null){
			String msg = "Unable to obtain db params";
			throw new Exception(msg);
		}
		_params.logParamsAsList(getLog());
		return _params;
	}
	@Override
	public void setOptions(UtilArgs uag) {
		super.setOptions(uag);
		// Binds the "nv" option to namevalonly after the inherited options are applied.
		setOpt(uag, "nv", "", namevalonly);
	}

	/**
	 * Latin-1 here; subclasses can override it to change the charset.
	 */
	public Charset getEncoding() {
		return ByteUtils.LATIN1_CHARSET;
	}

}
