/*
 * Detects the database product behind a DataSource and stores a short key for it under both
 * "database" and "creditfraud.database". setDataSource opens one connection, reads the product
 * name from its metadata and maps it to "db2" or "oracle". Any exception along the way leaves both
 * keys set to "db2".
 */
package com.ralnoro.finserv.creditfraud.common.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class sets the database property according to the detected database.
 */
public class DatabaseProperties extends Properties {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(DatabaseProperties.class);

    public void setDataSource(DataSource dataSource) throws SQLException {
        try {
            // Get Database name
            Connection connection = dataSource.getConnection();
            DatabaseMetaData metadata = connection.getMetaData();
            // Lowercasing makes the substring checks case-insensitive, so a product name such as
            // "DB2/LINUX" becomes "db2/linux" and matches "db2".
            String databaseName = metadata.getDatabaseProductName().toLowerCase();
            log.info("Database detected:  " + databaseName);

            // This value is kept and stored when the name contains none of the three substrings.
            String value = "___UNKNOWN___";
            if (databaseName.indexOf("db2") > -1) {
                value = "db2";
            } else if (databaseName.indexOf("oracle")  > -1) {
                value = "oracle";
            // Teradata is treated as db2.
            } else if (databaseName.indexOf("teradata")  > -1) {
            	value = "db2";
            }

            put("database", value);
            put("creditfraud.database", value);
            log.info("Database value set:  " + value);
            connection.close();
        } catch (Exception e) {
            // This fallback also covers a null product name, because toLowerCase then throws.
            put("database", "db2");
            put("creditfraud.database", "db2");
        }
    }
}
