/*
 * Command-line check that opens a database connection through the inherited command setup and logs
 * the server and metadata details.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.dao.DbConnector;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;

import org.apache.log4j.Logger;

public class ValidateDbConnection extends AbstractDbCommand {
    private static final Logger log = Logger.getLogger(ValidateDbConnection.class);

	public static void main(String[] argv) {
		AbstractUtil.starting(ValidateDbConnection.class);

		ValidateDbConnection u = new ValidateDbConnection();
		try {
		    u.go();
		} catch (Exception e) {
		    e.printStackTrace();
		    AbstractUtil.exiting(ValidateDbConnection.class, "error ");
		} finally {
		    // close runs after go on both the success path and the error path.
		    u.close();
		}
		AbstractUtil.exiting(ValidateDbConnection.class);
	}
	public ValidateDbConnection() {
	    super();
	}
	public ValidateDbConnection(TransactionMetadataParams mtp) {super(mtp);}

	@Override
	public Logger getLog() {
	    return log;
	}

    public void go() throws Exception {
        DbConnector m = connectDbConnector();
        // The connection is opened first so that both logging calls run against a live connection;
        // any failure propagates to main.
        m.connect();
        m.logDbInfo();
        m.logDatabaseMetaData();
    }

}
