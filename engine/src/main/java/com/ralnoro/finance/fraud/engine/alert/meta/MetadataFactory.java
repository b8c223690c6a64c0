/*
 * Base for loaders that turn the rows of a SQL query into a list of objects, timing each run with
 * an ElapsedTimeStats and exposing those stats to Stat visitors. Subclasses supply construct for a
 * single row. execute runs either a plain SQL string on a fresh Statement or a statement the
 * caller has prepared, then hands the ResultSet to load, which keeps the non-null results. A
 * successful run records its elapsed time; a RuntimeException, Error or SQLException is recorded
 * in the stats and rethrown unchanged. Static helpers bind possibly-null values, calling setNull
 * with a matching SQL type when the value is null.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class MetadataFactory<T> implements Stat.Visitable {
    protected final Logger logger;
    protected final ElapsedTimeStats stats;

    /**
     * Joins the default schema and the table name with a dot; for example, schema X and
     * FCM_POS_BBW give "X.FCM_POS_BBW".
     */
    protected static String statName(SqlDatabase db, String tableName) {
        return db.getDefaultSchema() + '.' + tableName;
    }

    public MetadataFactory(ElapsedTimeStats stats, Logger logger) {
        this.stats = stats;
        this.logger = logger;
    }

    /**
     * Execute a query, return a list of resultant query metadata results with
     * default statistics.
     */
    protected final ArrayList<T> execute(SqlConnection cnxn, String sql) throws SQLException {
        return this.execute(cnxn, sql, this.stats);
    }

    /**
     * Capacity hint for the next result list, shared by every call on this factory. load raises it
     * after a result outgrows it, so repeated loads of a similar size avoid regrowing the list.
     */
    protected volatile int loadListInitialSize = 100;

    protected final ArrayList<T> load(ResultSet rs) throws SQLException {
        ArrayList<T> results = new ArrayList<>(this.loadListInitialSize);

        // Checked once, so the per-row loop does not query the logger level on every row.
        final boolean trace = this.logger.isTraceEnabled();
        while (rs.next()) {
            T md = this.construct(rs);
            // A null returned by construct drops that row from the result.
            if (md != null) {
                if (trace)
                    this.logger.trace(md);
                results.add(md);
            }
        }

        // For example, a hint of 100 and 240 rows set the hint to 360. load never lowers it.
        if (this.loadListInitialSize < results.size()) {
            this.loadListInitialSize = (int) (results.size() * 1.5);
        }

        return results;
    }

    /**
     * Execute a query, return a list of resultant query metadata results with
     * specific statistics.
     */
    protected final ArrayList<T> execute(PreparedStatement statement, ElapsedTimeStats stats) throws SQLException {
        // The statement is executed here but not closed; the caller owns it. Elapsed time is added
        // only when the run succeeds.
        final long t0 = stats.nanoTime();
        try {
            statement.execute();

            final ResultSet rs = statement.getResultSet();
            ArrayList<T> results = this.load(rs);

            stats.addElapsedTime(t0);
            return results;

        } catch (RuntimeException re) {
            stats.error(re);
            throw re;
        } catch (Error err) {
            stats.error(err);
            throw err;
        } catch (SQLException sqle) {
            stats.error(sqle);
            throw sqle;
        }
    }

    /**
     * Execute a query, return a list of resultant query metadata results with
     * specific statistics.
     */
    protected final ArrayList<T> execute(SqlConnection cnxn, String sql, ElapsedTimeStats stats) throws SQLException {
        if (this.logger.isDebugEnabled())
            this.logger.debug(sql);

        // Timing starts before createStatement, which sits outside the try. A failure there
        // therefore propagates without stats.error and leaves no statement to close.
        final long t0 = stats.nanoTime();
        final Statement stmt = cnxn.connection.createStatement();
        try {
            final ResultSet rs = stmt.executeQuery(sql);
            ArrayList<T> results = this.load(rs);

            stats.addElapsedTime(t0);
            this.logger.info(results.size() + " rows retrieved");
            return results;
        } catch (RuntimeException re) {
            stats.error(re);
            throw re;
        } catch (Error err) {
            stats.error(err);
            throw err;
        } catch (SQLException sqle) {
            stats.error(sqle);
            throw sqle;
        } finally {
            // Runs on both success and failure, so the statement is released whatever happens to
            // the query.
            SqlUtils.close(stmt, this.logger);
        }
    }

    /**
     * Construct a metadata object from a result set, and return it.
     */
    protected abstract T construct(ResultSet rs) throws SQLException;

    @Override
    public void accept(Stat.Visitor visitor) {
        visitor.visit(this.stats);
    }

    public static void setNumeric(PreparedStatement statement, int parameterIndex, Number value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, java.sql.Types.NUMERIC);
        } else {
            statement.setInt(parameterIndex, value.intValue());
        }
    }

    public static void setInt(PreparedStatement statement, int parameterIndex, Number value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, java.sql.Types.INTEGER);
        } else {
            statement.setInt(parameterIndex, value.intValue());
        }
    }

    public static void setTimestamp(PreparedStatement statement, int parameterIndex, Timestamp value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, java.sql.Types.TIMESTAMP);
        } else {
            statement.setTimestamp(parameterIndex, value);
        }
    }

    public static void setDouble(PreparedStatement statement, int parameterIndex, Double value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, java.sql.Types.DECIMAL);
        } else {
            statement.setDouble(parameterIndex, value.doubleValue());
        }
    }

    public static void setLong(PreparedStatement statement, int parameterIndex, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, java.sql.Types.BIGINT);
        } else {
            statement.setLong(parameterIndex, value.longValue());
        }
    }
}
