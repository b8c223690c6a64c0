/*
 * Builds the database settings for the system of record from the engine's credentials store and
 * metadata database, then exports them as environment variables. The constructor derives a
 * database connection string, with its form chosen by the database type, and the credentials,
 * schema and type are read once into final fields. addSORParmsToEnv writes those fields into an
 * environment map, and maskPasswordFromEnv gives a copy of such a map that is safe to log.
 * requiresForkSubmitAll separately decides, from a transaction's command code, whether a fork is
 * needed.
 */
package com.ralnoro.finance.fraud.engine.sas.meta;

import com.ralnoro.finance.fraud.engine.MetadataService;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.util.UserType;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SORMetadata {

	public static final String OSE_RAPT_SOR_PW = "OSE_RAPT_SOR_PW";

	public static final String OSE_RAPT_SOR_UID = "OSE_RAPT_SOR_UID";

	public static final String OSE_RAPT_SOR_SCHEMA = "OSE_RAPT_SOR_SCHEMA";

	public static final String OSE_RAPT_SOR_DSN = "OSE_RAPT_SOR_DSN";

	public static final String OSE_RAPT_SOR_DB_TYPE = "OSE_RAPT_SOR_DB_TYPE";
	
	private static final int RELOAD_LOOKUP_LIST_CODE = Integer.parseInt("12");

	public final String databaseConnection;

	public final String encodedPassword;

	public final String userId;

	public final String schema;
	
	public final String dbtype;
	
	/**
	 * Each switch branch assigns databaseConnection exactly once, as its final modifier requires.
	 * Unknown types leave it empty. SQLException from the DB2 lookup propagates.
	 */
	public SORMetadata(OSE ose) throws SQLException {
		MetadataService meta = ose.metadataService;
		SqlDatabase sdb = meta.database;
		userId = ose.getCredentialsStore().getCredentials(UserType.SOR)._username;
		encodedPassword = ose.getCredentialsStore().getCredentials(UserType.SOR)._asisPasswd;
		schema = sdb.getDefaultSchema();
		dbtype = sdb.type.toString();
				
		switch (sdb.type) {
		case DB2:
			Connection con = null;
			// DB2 asks the server for its own name using the decoded password. The connection is
			// closed in finally even when the query fails.
			try {
				Properties props = new Properties();
				props.put("user", userId);
				props.put("password", ose.getCredentialsStore().getCredentials(UserType.SOR)._decodedPasswd);
				con = DriverManager.getConnection(sdb.connectionUrl, props);
				ResultSet rs = con.prepareStatement("select trim(current server) as database from sysibm.sysdummy1")
						.executeQuery();
				rs.next();
				databaseConnection = "DSN=\"" + rs.getString(1) + "\"";
				rs.close();
			} finally {
				if (con != null) {
					con.close();
				}
			}
			break;
		case ORACLE:
			// For example "jdbc:oracle:thin:@//host:1521/svc" becomes path="host:1521/svc".
			String databaseConn = sdb.connectionUrl.substring(sdb.connectionUrl.indexOf("@") + 1);
			if (databaseConn.startsWith("//")) {
				databaseConn = databaseConn.substring(2);
			}
			databaseConnection = "path=\"" + databaseConn + "\"";
			break;
		case POSTGRESQL:
			final String[] tokens = sdb.connectionUrl.split(":");
			final boolean hasPort = tokens.length > 3;
			final String[] dbtoken = (hasPort ? tokens[3] : tokens[2].replaceFirst("^//", "")).split("/");
			String dbname = dbtoken[1];
			// Drops any query string after the database name.
			if(dbtoken[1].contains("?")) {
				dbname = dbtoken[1].substring(0,dbtoken[1].indexOf("?"));
			}
			databaseConnection = "server=\"" + (hasPort ? tokens[2].replace("/", "") : dbtoken[0]) + "\""
					+ (hasPort ? " port=\"" + dbtoken[0] + "\"" : "") + " database=\"" + dbname + "\"" ; 
			System.out.println("*******************databaseConnection: " + databaseConnection); 
			break;
		default:
			databaseConnection = "";
			break;
		}
	}

	public void addSORParmsToEnv(Map<String, String> environment) {
		environment.put(OSE_RAPT_SOR_PW, encodedPassword);
		environment.put(OSE_RAPT_SOR_UID, userId);
		environment.put(OSE_RAPT_SOR_SCHEMA, schema);
		environment.put(OSE_RAPT_SOR_DSN, databaseConnection);
		environment.put(OSE_RAPT_SOR_DB_TYPE, dbtype);

	}

	/**
	 * Leaves the caller's map unchanged. The password key is set in the copy even if the input
	 * lacked it.
	 */
	public Map<String, String> maskPasswordFromEnv(Map<String, String> environment) {
		final Map<String, String> result = new HashMap<String, String>(environment);
		result.put(OSE_RAPT_SOR_PW, "******");
		return result;
	}

	public boolean requiresForkSubmitAll(ServerTransaction txn) {
		if (txn.isCommand()) {
			// Only the reload lookup list command needs the fork
			Field sccCmd = txn.getApi().getField("scc_cmd_code");
			StringBuilder sb = new StringBuilder();
			sccCmd.decodeTrim(txn, sb);
			try {
				// A missing or non-numeric code counts as not needing the fork.
				int cmdCode = Integer.parseInt(sb.toString());
				if (RELOAD_LOOKUP_LIST_CODE != cmdCode) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
}
