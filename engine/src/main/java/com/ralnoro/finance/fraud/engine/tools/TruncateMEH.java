/*
 * Command-line tool that loads the configured engine bean and deletes every row from each table of
 * its SQL-backed MEH. It starts the MEH, takes one connection and runs a DELETE for each table on
 * a single statement, then commits once. In nested finally blocks it closes the statement,
 * releases the connection and shuts the MEH down, even when a step fails.
 */
package com.ralnoro.finance.fraud.engine.tools;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEHConnection;

import java.sql.Statement;

public class TruncateMEH extends ConfiguredTool {

    public static void main(String... args) {
        new TruncateMEH(args).run();
    }

    private TruncateMEH(String[] args) {
        super(args, "ose", "ose.xml");
    }

    @Override
    public void run0() throws Exception {
        final OSE ose = getBean(beanName, OSE.class);
        // Only an SQLMEH has database tables to clear; any other MEH type fails with a
        // configuration error before anything is started.
        if (!(ose.meh instanceof SQLMEH))
            throw new ConfigurationException("The configured MEH is not a " + SQLMEH.class.getName());
        final SQLMEH meh = (SQLMEH) ose.meh;
        try {
            meh.start(new ServerContext(ose));

            SQLMEHConnection cnxn = (SQLMEHConnection) meh.getConnection();
            try {
                Statement stmt = cnxn.getConnection().createStatement();
                try {
                    for (MEHTable table : meh.database.tables) {
                        final String sql = "DELETE FROM " + table.name;
                        // The log line joins the connection's string form directly to the SQL
                        // text.
                        logger.info(cnxn + sql);
                        stmt.execute(sql);
                    }
                } finally {
                    stmt.close();
                }
                // A single commit follows the loop over all tables.
                cnxn.commit();
            } finally {
                cnxn.release();
            }
        } finally {
            meh.shutdown();
        }
    }
}
