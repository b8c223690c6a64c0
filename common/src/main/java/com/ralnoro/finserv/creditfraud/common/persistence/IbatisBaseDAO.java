/*
 * Runs named MyBatis mapped statements for the DAO operations and turns Spring DataAccessException
 * into DataAccessRuntimeException. Each operation calls debugBefore to log the statement name and
 * parameters and get a start time, then debugAfter to log the elapsed time and a short form of the
 * result. Both do nothing unless debug logging is enabled. Compound operations build statement
 * names from a base name plus the suffixes "_update", "_retrieve", "_delete" and "_insert". Column
 * metadata is read by running a query over the named tables that returns no rows.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ralnoro.finserv.common.util.Nonnull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.dao.DataAccessException;

public class IbatisBaseDAO extends SqlSessionDaoSupport implements DAO {

    private static final String UPDATEMULTIPLE = "updatemultiple";
    private static final Logger log = LogManager.getLogger(IbatisBaseDAO.class);

    /**
     * Cap on how many result items are written to the log.
     */
    private static final int RESULTS_LIMIT = 6;

    private static final boolean DEBUG = false;
    
    /**
     * Builds text only when trace logging is on, and also logs it at trace level; otherwise it
     * returns an empty string. With debug on and trace off, the result logs show counts but no
     * contents. Runs of whitespace collapse to one space.
     */
    private String dump(final Object value) {
        StringBuilder ret = null;
        if ( log.isTraceEnabled() ) {
            ret = new StringBuilder();
            ret.append(value.toString().replaceAll("\\s+", " "));
            log.trace(ret);
        }
        return ( ret!=null ? ret.toString() : "" ); 
    }
    
    /**
     * Returns the start time for debugAfter, or 0 when debug is off. debugAfter then returns at
     * once, so that 0 is never turned into an elapsed time. The messages are written at info level
     * once debug is enabled.
     */
    private long debugBefore(String operation, final String queryName, final Object parameterObject) {
        if ( ! log.isDebugEnabled() ) {
            return 0L;
        }
        operation = operation.toUpperCase();
        StringBuilder sb = new StringBuilder(operation);
        sb.append(" ");
        sb.append(queryName);
        sb.append(": ");
        if ( parameterObject == null ) {
            log.info(sb + "null");
        } else if ( parameterObject instanceof Iterable ) {
            handleIterableParameter((Iterable<?>)parameterObject, sb);
        } else if ( parameterObject instanceof Object[] ) {
            handleArrayParameter((Object[])parameterObject, sb);
        } else {
            log.info(operation+" "+queryName+": "+parameterObject.toString().replaceAll("\\s+", " "));
        }
        return System.currentTimeMillis();
    }

    private void handleArrayParameter(final Object[] parameterObject, final StringBuilder sb) {
        String sep = "";
        for ( int ii=0; ii < parameterObject.length; ii++ ) {
            Object parmObj = parameterObject[ii];
            if ( parmObj == null ) {
                sb.append(sep+"null");                                    
            } else {
                    sb.append(sep).append(parmObj.toString().replaceAll("\\s+", " "));
                }
                sep = ", ";
            }
        log.info(sb);
    }

    private void handleIterableParameter(final Iterable<?> parameterObject, final StringBuilder sb) {
        String sep = "";
        for ( Object parmObj : parameterObject ) {
            if ( parmObj == null ) {
                sb.append(sep+"null");                                    
            } else {
                sb.append(sep).append(parmObj.toString().replaceAll("\\s+", " "));
            }
            sep = ", ";
        }
        log.info(sb);
    }

    private void debugAfter(String operation, final String queryName, final Object resultsObject, final long startTime) {
        if ( ! log.isDebugEnabled() ) {
            return;
        }
        long elapsedTime = ( System.currentTimeMillis() - startTime );
        operation = operation.toLowerCase();
        StringBuilder sb = new StringBuilder(operation);
        sb.append(" ");
        sb.append(queryName);
        sb.append("[");
        sb.append(elapsedTime);
        sb.append("ms]");
        if ( resultsObject == null ) {
            log.info(sb+": null");
        } else if ( resultsObject instanceof Collection ) {
            handleCollectionResult( (Collection<?>)resultsObject, sb);
        } else if ( resultsObject instanceof Object[] ) {
            handleArrayResult( (Object[])resultsObject, sb);
        } else {
            log.info(sb+": "+dump(resultsObject));
        }
    }

    /**
     * Writes index 0 through RESULTS_LIMIT and then stops. For 10 elements it writes seven items
     * and appends "4 more results suppressed".
     */
    private void handleArrayResult(final Object[] resultsObject, final StringBuilder sb) {
        int resultsSize = resultsObject.length;
        sb.append("("+resultsSize+"):"+( resultsSize > 1 ? "\n" : " " ));
        String sep = "\t";
        for ( int ii=0; ii < resultsObject.length; ii++ ) {
            Object resObj = resultsObject[ii];
            if ( resObj == null ) {
                sb.append(sep+"null");                                    
            } else {
                sb.append(sep).append(dump(resObj));
            }
            sep = "\n\t";
            if ( ii >= RESULTS_LIMIT ) {
                sb.append(sep).append(resultsSize-ii+" more results suppressed");
                break;
            }
        }
        log.info(sb);
    }

    private void handleCollectionResult(final Collection<?> resultsObject, final StringBuilder sb) {
        int resultsSize = resultsObject.size();
        sb.append("(");
        sb.append(resultsSize);
        sb.append("):");
        String sep = "";
        // Puts each item on its own line when the first item's text, times the number of items
        // shown, is over 100 characters. For example, a first item of 20 characters with 8 results
        // gives 20 × 6 = 120, so items are split onto lines. Because dump returns "" without trace
        // logging, the line stays inline in that case.
        if ( resultsSize >= 1 && (dump(resultsObject.toArray()[0])).length()*(Math.min(resultsSize, RESULTS_LIMIT)) > 100 ) {
            sep = "\n\t";
        }
        int ii = 0;
        for ( Object resObj : resultsObject ) {
            if ( resObj == null ) {
                sb.append(sep+"null");                                    
            } else {
                sb.append(sep).append(dump(resObj));
            }
            // An empty separator is kept only before the first item, so later items are joined
            // with "; ".
            if ( sep.equals("") ) {
                sep="; ";
            }
            ii++;
            // After six items the rest are counted instead of shown. With 8 results this appends
            // "2 more results suppressed"; with exactly 6 nothing is added.
            if ( ii >= RESULTS_LIMIT ) {
                if ( resultsSize-ii != 0) {
                    sb.append(sep).append(resultsSize-ii+" more results suppressed");
                }
                break;
            }
        }
        log.info(sb);
    }

    @Override
    public void delete(final String queryName, final Object parameterObject) {
        long sts = debugBefore("delete", queryName, parameterObject);
        int count = -1;
        try {
            // Zero deleted rows counts as a failure here, unlike deleteMultiple, which returns 0.
            if ((count = this.getSqlSession().delete(queryName, parameterObject)) == 0) {
                throw new NoRecordsUpdatedException();
            }
        }
        catch (DataAccessException dae) {
            throw new DataAccessRuntimeException(dae);
        }
        debugAfter("delete", queryName, count+" deletes", sts);
    }

    @Override
    public int deleteMultiple(final String queryName, final Object parameterObject) {
        long sts = debugBefore("deletemultiple", queryName, parameterObject);
        try {
            int count = this.getSqlSession().delete(queryName, parameterObject);
            debugAfter("deletemultiple", queryName, count+" deletes", sts);
            return count;
        }
        catch (DataAccessException dae) {
            throw new DataAccessRuntimeException(dae);
        }
    }

    @Override
    public <T> T get(final String queryName, final Object parameterObject, final Class<T> returnType) {
        long sts = debugBefore("get", queryName, parameterObject);
        try {
            T result = this.getSqlSession().selectOne(queryName, parameterObject);
            debugAfter("get", queryName, result, sts);
            return result;
        }
        catch (DataAccessException dae) {
            throw new DataAccessRuntimeException(dae);
        }
    }

    @Override
    public <T> List<T> getAll(final String queryName, final Object parameterObject, final Class<T> returnType) {
        long sts = debugBefore("getAll", queryName, parameterObject);
        try {
            List<T> result = this.getSqlSession().selectList(queryName, parameterObject);
            this.debugAfter("getAll", queryName, result, sts);
            return result;
        }
        catch (DataAccessException dae) {
            throw new DataAccessRuntimeException(dae);
        }
    }

    @Override
    public List<ColumnMeta> getColumnMeta(@Nonnull final String ... tableNames) {
        // The query has a "where 1=0" clause, so it returns no rows but still carries the metadata
        // for every column of the listed tables.
        final String emptyQuery = getNoopQuery(tableNames);
        final List<ColumnMeta> result = new ArrayList<ColumnMeta>();

        final long sts = debugBefore("getColumnMeta", emptyQuery, null);

        // Opens a separate session from the template's factory. The session and its connection are
        // closed by try-with-resources when the method ends.
        SqlSessionTemplate sst = (SqlSessionTemplate)getSqlSession();
        SqlSessionFactory sqlSessionFactory = sst.getSqlSessionFactory();  
        
        try (SqlSession sess = sqlSessionFactory.openSession();
            Connection conn = sess.getConnection();){
            
            try ( PreparedStatement stmt = conn.prepareStatement(emptyQuery);
                    ResultSet rs = stmt.executeQuery(); ) {
                final ResultSetMetaData rsmd = rs.getMetaData();
    
                final int columnCount = rsmd.getColumnCount();
                
                // JDBC column indexes start at 1, so column i of the loop is read at i + 1.
                for (int i = 0; i < columnCount; i++) {
                    final ColumnMeta meta = new ColumnMeta(rsmd.getTableName(i + 1).intern(), rsmd, (i + 1));
                    result.add(meta);
                }
            }
            debugAfter("getColumnMeta", emptyQuery, result, sts);
            return result;
            
        }catch (SQLException e) {
            throw new DataAccessRuntimeException(e);
        }
    }
    
    /**
     * Only names that are non-null and start with "fcm_", ignoring case, are added, joined by
     * commas. For ("FCM_A", "x", "fcm_b") the result is "select * from FCM_A,fcm_b where 1=0".
     */
    private String getNoopQuery(@Nonnull final String ... tableNames) {
        StringBuilder tableNamesBuffer = new StringBuilder("select * from ");
        if (tableNames.length==0) {
            throw new IllegalArgumentException("tableNames cannot be null");
        }
        int i = 0;
        for (String tableName : tableNames) {
            if (tableName != null && tableName.toLowerCase().startsWith("fcm_")) {
                if (i++ != 0){
                    tableNamesBuffer.append(',');
                }
                tableNamesBuffer.append(tableName);
            }
        }
        tableNamesBuffer.append(" where 1=0");
        return tableNamesBuffer.toString();
    }
    
    @Override
    public void update(final String queryName, final Object parameterObject) {
        long sts = debugBefore("update", queryName, parameterObject);
        try {
            int count = -1;
            // An update that matches no rows throws NoRecordsUpdatedException.
            if ((count = this.getSqlSession().update(queryName, parameterObject)) == 0) {
                throw new NoRecordsUpdatedException();
            }
            debugAfter("update", queryName, count+" updates", sts);
        }
        catch (DataAccessException dae) {
            throw new DataAccessRuntimeException(dae);
        }
    }

    /**
     * Runs queryName + "_update" through update(), so an update of zero rows throws before
     * anything is read. Then it reads one row with queryName + "_retrieve" using the same
     * parameter. For "acct" these are "acct_update" and "acct_retrieve".
     */
    @Override
    public Object updateAndRetrieve(final String queryName, final Object parameterObject) {
        long sts = debugBefore("updateandretrieve", queryName, parameterObject);
        this.update(queryName+ "_update", parameterObject);
        Object result = this.get(queryName + "_retrieve", parameterObject, Object.class);
        debugAfter("updateandretrieve", queryName, result, sts);
        return result;
    }

    @Override
    public int updateMultiple(final String queryName, final Object parameterObject) {
        long sts = debugBefore(UPDATEMULTIPLE, queryName, parameterObject);
        try {
            int count = this.getSqlSession().update(queryName, parameterObject);
            debugAfter(UPDATEMULTIPLE, queryName, count+" updates", sts);
            return count;
        }
        catch (Exception e) {
            // on failure, fall back to replacing the rows via the _delete and _insert statements
            int deletes = this.getSqlSession().update(queryName + "_delete", parameterObject);
            int inserts = this.getSqlSession().update(queryName + "_insert", parameterObject);
            debugAfter(UPDATEMULTIPLE, queryName, deletes+" deletes "+inserts+" inserts", sts);
            return (deletes + inserts);
        }
    }
        
    @Override
    public int create(final String queryName, final Object parameterObject) {
        long sts = debugBefore("create", queryName, parameterObject);
        try {
            int rows = this.getSqlSession().insert(queryName, parameterObject);
            debugAfter("create", queryName, "rows created="+rows, sts);
            return rows;
        }
        catch (DataAccessException dae) {
            throw new DataAccessRuntimeException(dae);
        }
    }
    
    @Override
    public int updateMultiple(final String daoCommand, final List<?> parameterObjects) {
        // A null or empty list returns 0 without calling the database.
        if((parameterObjects == null) || parameterObjects.isEmpty()) return 0;
        debugBefore("updatemultiples", daoCommand, parameterObjects);
        final List<?> parmObjects = parameterObjects;
        Object parameterObject = null;
        Integer numRowsAffected = Integer.valueOf(0);
        SQLException sqle;
        try {
            for (Iterator<?> iter = parmObjects.iterator(); iter.hasNext();) {
                parameterObject = iter.next();
                this.getSqlSession().update(daoCommand, parameterObject);
                // Counts statements run, one per list element, not rows changed. Three elements
                // give 3 whatever each update touched.
                numRowsAffected++;
            }
            if (log.isDebugEnabled()) {
                log.debug("IbatisDAO.updateMultiple - rowsAffected: " + numRowsAffected);
            }
            return (numRowsAffected).intValue();
        }
        catch (DataAccessException dae) {
            final Throwable rootEx = dae.getRootCause();
            
            if (rootEx instanceof SQLException && log.isDebugEnabled()) {
                int i = 0;
                // SQLExceptions can be chained; this walks getNextException so each linked error
                // is logged with its position.
                for (sqle = (SQLException)rootEx; sqle != null; i++) {
                    log.debug("Sql exception[" + i + "]:" + sqle);
                    sqle = sqle.getNextException();
                }
            }
            throw new DataAccessRuntimeException(dae);
        }
    }

    @Override
    public int updateAssociations(final String queryName, final Object parameterObject) {
        try {
            final long sts = debugBefore(UPDATEMULTIPLE, queryName, parameterObject);
            // Runs the delete statement before the insert statement for the same parameter. The
            // sum of both counts is returned, and any failure is wrapped.
            int deletes = this.getSqlSession().update(queryName + "_delete", parameterObject);
            int inserts = this.getSqlSession().update(queryName + "_insert", parameterObject);
            debugAfter(UPDATEMULTIPLE, queryName, deletes + " deletes " + inserts + " inserts", sts);
            return (deletes + inserts);
        } catch (Throwable e) {
            throw new DataAccessRuntimeException(e);
        }
    }

    @Override
    public String getProductName() {
        try {
            // Returns "Unknown" instead of failing when the metadata cannot be read.
            return this.getSqlSession().getConnection().getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            return "Unknown";
        }
    }

    @Override
    public void setAutoCommit(final boolean commitFlag) {
        try {
            this.getSqlSession().getConnection().setAutoCommit(commitFlag);
        } catch (SQLException e) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Integer getTransactionTypeIdByAcronym(final String queryName, final Object parameterObject, final Class<Integer> returnType ) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Long> resultMap = (Map<String, Long>) this.getSqlSession().selectOne(queryName, parameterObject);
            
            // The single row is read as a map and its "id" value is narrowed from Long to Integer.
            // No row gives null.
            return resultMap == null ? null : resultMap.get("id").intValue(); 
        }
        catch (DataAccessException dae) {
            throw new DataAccessRuntimeException(dae);
        }
    }
}
