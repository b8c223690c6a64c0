/*
 * Static JDBC helpers that read nullable or blank-padded column values, close statements and load
 * drivers, and render SQL type codes, quoted text, exception chains and warning chains as strings.
 * Nothing is stored between calls, so each method stands alone.
 */
package com.ralnoro.finance.fraud.engine.sql;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;

/**
 * Small JDBC helpers shared by the engine's SQL code.
 */
public final class SqlUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private SqlUtils() {
    }

    /** @return the column's string without trailing blanks (CHAR padding), or null */
    public static String trimTrailing(ResultSet rs, String column) throws SQLException {
        final String s = rs.getString(column);
        if (s == null) {
            return null;
        }
        // Only trailing blanks are cut and leading ones are kept, so "  ab  " gives "  ab" and an
        // all-blank value gives "".
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }

    public static Integer integerOrNull(ResultSet rs, String column) throws SQLException {
        // getInt yields 0 for SQL NULL, so wasNull must be asked right after this read and before
        // any other column is read, or a real 0 and a NULL look the same.
        final int v = rs.getInt(column);
        return rs.wasNull() ? null : Integer.valueOf(v);
    }

    public static Double doubleOrNull(ResultSet rs, String column) throws SQLException {
        final double v = rs.getDouble(column);
        return rs.wasNull() ? null : Double.valueOf(v);
    }

    public static void close(Statement stmt, Logger logger) {
        if (stmt != null) {
            try {
                // A failed close is only logged, so a caller closing several resources in a
                // finally block still reaches the rest.
                stmt.close();
            } catch (SQLException e) {
                logger.warn("could not close statement: " + toString(e), e);
            }
        }
    }

    public static void loadDriver(String driver, Logger logger) {
        // A null or empty driver name skips loading altogether.
        if (driver == null || driver.isEmpty()) {
            return;
        }
        try {
            // Loading the class runs its static initializer, which is how JDBC drivers register
            // themselves with DriverManager.
            Class.forName(driver);
            logger.debug("loaded JDBC driver " + driver);
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("JDBC driver not found: " + driver, e);
        }
    }

    /** @return the name of the java.sql.Types constant with this value */
    public static String getTypeName(int sqlType) {
        for (Field f : Types.class.getFields()) {
            try {
                // getInt(null) reads a static field; a value that matches no constant falls
                // through to its decimal digits, so an unknown code 99999 gives "99999".
                if (Modifier.isStatic(f.getModifiers()) && f.getInt(null) == sqlType) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
                // public constants; not reached
            }
        }
        return Integer.toString(sqlType);
    }

    /** Doubles each single quote in sb from index from on, for use inside an SQL string literal. */
    public static void escapeSql(StringBuilder sb, int from) {
        for (int i = from; i < sb.length(); i++) {
            if (sb.charAt(i) == '\'') {
                // The inserted quote shifts the original one to i+1, so the extra i++ steps past
                // it; without it the same quote would be doubled forever. sb.length() is re-read
                // each pass as the buffer grows, so "it's" becomes "it''s".
                sb.insert(i, '\'');
                i++;
            }
        }
    }

    public static String toString(SQLException e) {
        return toString(e, " ");
    }

    /** @return message, SQL state and error code of e and of every exception chained to it */
    public static String toString(SQLException e, String separator) {
        final StringBuilder sb = new StringBuilder();
        // Every entry, the first included, is preceded by the separator, so the result starts with
        // it; a null exception gives "".
        for (SQLException x = e; x != null; x = x.getNextException()) {
            sb.append(separator).append(x.getMessage())
              .append(" (SQLState=").append(x.getSQLState())
              .append(", errorCode=").append(x.getErrorCode()).append(')');
        }
        return sb.toString();
    }

    public static String toString(SQLWarning w) {
        final StringBuilder sb = new StringBuilder();
        // Walks the warning chain the same way with a fixed blank separator; a null warning gives
        // "".
        for (SQLWarning x = w; x != null; x = x.getNextWarning()) {
            sb.append(' ').append(x.getMessage())
              .append(" (SQLState=").append(x.getSQLState())
              .append(", errorCode=").append(x.getErrorCode()).append(')');
        }
        return sb.toString();
    }
}
