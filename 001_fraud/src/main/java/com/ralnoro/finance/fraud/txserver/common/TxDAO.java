/*
 * Reads transaction rows from the TDR database and hands them one at a time to callbacks instead
 * of returning them. getTransactionsForAllTypes runs a mapped statement repeatedly and passes each
 * row to an ESTransformCallback. getTransactions fills the placeholders of the getTransactions
 * statement by text substitution and runs that SQL over a plain JDBC statement in query. There
 * each row becomes an IndexableFieldMap for a BatchResultCallback, with getTypedObject and include
 * deciding each column's value and whether it is kept.
 */
package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableType;
import com.ralnoro.finance.fraud.analysis.elasticsearch.ESTransformCallback;
import com.ralnoro.finance.fraud.txserver.common.exceptions.DbException;
import com.ralnoro.finance.fraud.txserver.index.lucene.IndexableFieldMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class TxDAO
  extends DbDAO
{
  private final static Logger trace = Logger.getLogger(TxDAO.class);

  @Inject
  public TxDAO(@Named("tdrSqlSessionFactory") SqlSessionFactory sf)
  {
    setSessionFactory(sf);
  }

  public List<IndexableMap> getTransactionsForAllTypes(Collection<IndexableType> idxTypes,
                                                       String dateTimePattern,
                                                       Integer subLimit,
                                                       Integer totalLimit,
                                                       final ESTransformCallback cb,
                                                       boolean flushOnFinish)
  {
    final SqlSession openSession = getSessionFactory().openSession();
    Map<String, Object> param = new HashMap<String, Object>();
    param.put("idxTypes", idxTypes);
    if(subLimit != null)
    {
      param.put("subLimit", subLimit);
    }
    if(totalLimit != null)
    {
      param.put("totalLimit", totalLimit);
    }


    // The handler counts rows per run so the loop can tell when a run produced none. AtomicInteger
    // gives the anonymous class a mutable counter held in a final local.
    final AtomicInteger rowCount = new AtomicInteger(0);
    ResultHandler rsh = new ResultHandler()
    {
      @Override
      public void handleResult(ResultContext ctx)
      {
        rowCount.incrementAndGet();
        IndexableMap resultMap = (IndexableMap) ctx.getResultObject();
        cb.transform(resultMap);
      }
    };

    try
    {
      // repeat the query until it returns no more rows
      do
      {
        // Reset before each run. The same param map is reused, so the loop ends on the first run
        // that hands zero rows to the handler.
        rowCount.getAndSet(0);
        openSession.select("getIncrTransactionsOfAllTypes", param, rsh);
      } while (rowCount.get() > 0);
    }
    finally
    {
      // The session is closed before the flush. When flushOnFinish is set, the flush also happens
      // if a select throws.
      openSession.close();
      if(flushOnFinish)
      {
        cb.flush();
      }
    }
    // The rows have already gone to cb, so nothing is returned.
    return null;
  }

	public void getTransactions(BatchResultCallback cb,
	                            String transactionTypeTable,
	                            int tableRowSize,
	                            int lookbackDays,
	                            Set<String> inclusionFields)
	  throws DbException
	{
		if(inclusionFields == null)
		{
			inclusionFields = Collections.emptySet();
		}
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("transactionType", transactionTypeTable);
		params.put("rows", tableRowSize);
		params.put("lookbackDays", lookbackDays);
		org.apache.ibatis.session.Configuration conf = getSessionFactory().getConfiguration();
    MappedStatement mappedStatement = conf.getMappedStatement("getTransactions");
	  // The four "?" markers of the bound SQL are replaced in order by replaceFirst, so their
	  // order in the statement matters. With table T, 30 days and 500 rows, the first two become
	  // T, the third 30 and the fourth 500.
	  BoundSql boundSql = mappedStatement.getBoundSql(params);
	  // replace the first "?" with the table name
	  String sql = boundSql.getSql().replaceFirst("\\?", transactionTypeTable);
	  // replace the second "?" with the table name, again
	  sql = sql.replaceFirst("\\?", transactionTypeTable);
	  // replace the third "?" with the number of days
	  sql = sql.replaceFirst("\\?", String.valueOf(lookbackDays));
	  // replace the number of rows
	  sql = sql.replaceFirst("\\?", String.valueOf(tableRowSize));
	  try
    {
	    // Any exception, checked or not, is wrapped in DbException. The finally flush below runs
	    // either way, after the flush that query already made on success.
	    query(sql, cb, inclusionFields, transactionTypeTable);
    }
    catch(Exception e)
    {
    	throw new DbException(e.getLocalizedMessage(), e);
    }
    finally
    {
    	cb.flush();
    }
	}

	/**
	 * Query
	 * @param sql - the SQL to execute
	 * @param cb - the {@link BatchResultCallback} to use for data
	 * @param inclusionFields - Only include the fields indicated in this field name {@link Set}
	 * @param transactionTypeTable - the transaction type table name
	 * @throws Exception on error
	 */
  private void query(String sql, BatchResultCallback cb, Set<String> inclusionFields, String transactionTypeTable)
    throws Exception
  {
  	SqlSession sess = null;
    try
    {
	    sess = this.openSession();
	    try(Connection conn = sess.getConnection();
	    		Statement stmt = conn.createStatement())
	    {
		    // Fetch size follows the callback's batch size on both the statement and the result
		    // set.
		    stmt.setFetchSize(cb.getBatchSize());
		    ResultSet rs = stmt.executeQuery(sql);
		    try
		    {
			    rs.setFetchSize(cb.getBatchSize());
			    ResultSetMetaData rsmd = rs.getMetaData();
			    int columnCount = rsmd.getColumnCount();
			    while(rs.next()) {
			    	IndexableFieldMap resultMap = new IndexableFieldMap();
			    	// _TYPE is set before the columns, so an included column of that name would
			    	// overwrite it.
			    	resultMap.put("_TYPE", transactionTypeTable);
			      for(int i = 0; i < columnCount; ++i) {
			      	// JDBC columns are 1-based, hence i+1 here and in getTypedObject.
			      	String columnName = rsmd.getColumnName(i+1);
			      	if(include(columnName, inclusionFields)) {
			      		Object object = getTypedObject(rsmd.getColumnType(i+1), rs, i);
			      		// Null values are left out, so a row's map holds only columns with data.
			      		if (object != null) {
				            resultMap.put(columnName, object);
				          }
			      	}
			      }
			      cb.collect(resultMap);
			    }
		    } finally {
		    	if(rs != null) {
		    		rs.close();
		    	}
		    }
		    // Flushes after the last row, before the connection, statement and session close.
		    cb.flush();
		  }
  	}
  	finally {
  		if(sess != null) {
  			sess.close();
  		}
  	}
  }

	private Object getTypedObject(int type, ResultSet rs, int i)
	  throws SQLException
  {
	  Object ret = null;
	  if(type == Types.TIMESTAMP)
	  {
		  // Timestamps are read against a GMT calendar, so the stored value is interpreted as GMT
		  // rather than in the JVM's default zone.
		  ret = rs.getTimestamp(i+1, Calendar.getInstance(TimeZone.getTimeZone("GMT")));
	  }
	  else
	  {
		  Object object = rs.getObject(i+1);
		  // Strings are trimmed, so a padded CHAR value "AB  " becomes "AB"; other types pass
		  // through unchanged.
		  if (object instanceof String) {
		    String obj = (String) object;
		    ret = obj.trim();
		  }
		  else
		  {
			  ret = object;
		  }
	  }
	  return ret;
  }

	private boolean include(String columnName, Set<String> inclusionFields)
  {
		// Matching is exact through the set's contains. A null or empty set keeps every column,
		// which is why getTransactions turns null into an empty set.
		if(inclusionFields != null && !inclusionFields.isEmpty())
  	{
  		if(inclusionFields.contains(columnName))
  		{
  			return true;
  		}
  		else
  		{
  			return false;
  		}
  	}
  	else
  	{
  		return true;
  	}
  }
}
