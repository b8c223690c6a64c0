/*
 * Manages expression highlights and links for alerts by keeping three static caches in step with
 * tables on the "rh" thread-local connection, with the "sor" connection used to read rule
 * templates. queryOrInsertExpressionArgs looks up or inserts an expression and caches its id, and
 * insertAlertBatch writes alert rows that point at those expression ids. queryAlertTranIds reloads
 * every alert row into a cache grouped by transaction id, which queryExpressionAlertDetails and
 * deleteAlertDetails(Long) then read and trim. populateExpressionResults builds one UNION query
 * from the deployed templates, runs it and fills the results cache read by queryExpressionResults,
 * so it must run before those reads for the current batch. Transactions are committed or rolled
 * back here, but the connections are never closed.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.highlights.ExpressionAlertDetail;
import com.ralnoro.finserv.creditfraud.ags.highlights.ExpressionArgs;
import com.ralnoro.finserv.creditfraud.ags.highlights.HighlightsSql;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Every instance shares the static caches, so two instances see and clear the same data.
 */
public class HighlightServiceImpl extends BaseService implements HighlightService, Constants {

	private static final Logger log = LogManager.getLogger(HighlightServiceImpl.class, LogManager.LogComponent.DBACCESS);
	
	/**
	 * Format whole numbers with no grouping or fraction digits, used to print the template and
	 * count columns of the results summary log.
	 */
	private static final NumberFormat F10 = new DecimalFormat("#########0");
	private static final NumberFormat F5 = new DecimalFormat("####0");

	// The default max number of highlights/links from expressions to load before issuing an error
	private static final int MAX_HIGHLIGHTS_FROM_EXPRESSIONS = 17;
	
	/**
	 * Expression arguments keyed by their compare string; the first ExpressionArgs stored for a
	 * key is the one every caller gets back.
	 */
	private static final ConcurrentHashMap<String, ExpressionArgs> argumentsCache = new ConcurrentHashMap<String, ExpressionArgs>();
	/**
	 * Result strings per expression id, rebuilt by populateExpressionResults.
	 */
	private static final ConcurrentHashMap<Long, List<String>> resultsCache = new ConcurrentHashMap<Long, List<String>>();
	/**
	 * Alert detail rows per transaction id, rebuilt by queryAlertTranIds.
	 */
	private static final ConcurrentHashMap<Long, List<ExpressionAlertDetail>> highlightDetailsCache = new ConcurrentHashMap<Long, List<ExpressionAlertDetail>>();
	
	/**
	 * Largest number of ids placed in one DELETE statement by deleteAlertDetails(List).
	 */
	private long maxDeletesFromExpressionAlerts;
	/**
	 * Suffix appended to SQL keys such as "insertExpression_" so the insert statements match the
	 * RH database engine.
	 */
	private String rhDbEngine;
	/**
	 * When true the arguments cache is bypassed, so every call goes to the database.
	 */
	private boolean disableExpressionCache;
	
	
	/**
	 * Reads the cache switch, the delete chunk size (default 1000) and the RH engine name once at
	 * construction.
	 */
	public HighlightServiceImpl() throws ServiceException {
		this.disableExpressionCache = ServiceFactory.getInstance().getPropertyHelper().getBooleanProperty("ags_disable_expression_cache");
		this.maxDeletesFromExpressionAlerts = ServiceFactory.getInstance().getPropertyHelper().getNumericProperty("ags_xams_max_delete_expression_alert", 1000);
		rhDbEngine = Controller.getProperties().getRhEngine();
	}
	
	
	/**
	 * Returns an ExpressionArgs whose expression id is set, taken from the cache, from an existing
	 * FRH_EXPRESSION row, or from a newly inserted row, in that order.
	 */
	public ExpressionArgs queryOrInsertExpressionArgs(long templateId, List<String> args) throws DataAccessRuntimeException {
		
		/* Check the cache to see if the record exists.  If it does, return it, if not insert it into the cache and database */
		ExpressionArgs expr = new ExpressionArgs(templateId, args);
		// Stays 0 unless a row is found or a key is generated; 0 is treated as "not found".
		long idValue = 0L;
		
		// To handle sync between threads, we need to see if the expr exists in the map and if not add it.
		// At that point the first thread will win, and the other thread(s) will sync on the winner
		// if its exprId is still 0, and then return the cached expr.
		synchronized (expr) {
			ExpressionArgs cachedExpr = null;
			if (!disableExpressionCache) {
				// The new expr is locked before being published, so a racing thread that gets it
				// back from putIfAbsent blocks on the inner synchronized until this thread leaves
				// its block with the id filled in.
				cachedExpr = argumentsCache.putIfAbsent(expr.getCompareString(), expr);
			}
			if (cachedExpr != null) {
				if (cachedExpr.getExpressionId() == 0L) {
					// synchronize on existing thread to wait for db update
					synchronized (cachedExpr) { 
						// nothing to do in here but wait for other thread to finish
					}
				}
				return cachedExpr;
			}
			
			PreparedStatement st = null;
			ResultSet rs = null;
			Connection con = null;
			try {
				con = ServiceFactory.getInstance().getThreadLocalConnection("rh");
				if (con == null) {
					throw new IllegalStateException("A valid connection object is required");
				}
				String[] agkNames = new String[] {"EXPRESSION_ID"};

				// first try to get the expression id assuming it already exists in the FRH_EXPRESSION table
				st = con.prepareStatement(HighlightsSql.getSql("getExpressionId"));
				// Query mode fills unused argument slots with a value meant to match nothing, so
				// an expression with fewer arguments cannot match a longer stored one.
				addParamsToExpressionSql(st, expr, true);
				st.execute();
				rs = st.getResultSet();
				if (rs.next()) {
					idValue = rs.getLong("EXPRESSION_ID");
				}
				// Commits and closes the lookup before st and rs are reused for the insert; the
				// finally block only cleans up whatever they hold last.
				cleanup(rs, st, con, true);
				if (idValue > 0L) {  // found, so return the expression id
					expr.expressionId = idValue;
					return expr;
				}
				
				// not found, so insert the expression and get the generated expression ID
				st = con.prepareStatement(HighlightsSql.getSql("insertExpression_" + rhDbEngine), agkNames);
				addParamsToExpressionSql(st, expr, false); // false==insert, missing arguments are set to null
				st.execute();
				
				/* Now get the generated value */
				rs = st.getGeneratedKeys();
				// The generated EXPRESSION_ID comes back as the first column because agkNames
				// named it when the statement was prepared.
				if (rs.next()) {
					idValue = rs.getLong(1);
					expr.expressionId = idValue;
				}
				// A missing key would leave an id of 0 in the cache, so the insert fails instead.
				if (idValue == 0L) {
					throw new DataAccessRuntimeException("Failure to retrieve generaget key on insert");
				}
				/* Commit the insert */
				con.commit();
			} catch (SQLException e) {
				log.warn("Unexpected exception processing Expression", e);
				// Make sure we aren't using the cached entry in the map
				argumentsCache.remove(expr.getCompareString());
				// The rollback undoes a partial insert, and the cache entry is removed first so
				// the next caller retries the database.
				if (con != null) {
					try {
						con.rollback();
					} catch (Exception ex) {
						log.warn("Unable to rollback after exception", ex);
					}
				}
				throw new DataAccessRuntimeException("Unexpected exception processing Expression", e);
			} catch (RuntimeException e) {
				// Make sure we aren't using the cached entry in the map
				argumentsCache.remove(expr.getCompareString());
				if (con != null) {
					try {
						con.rollback();
					} catch (Exception ex) {
						log.warn("Unable to rollback after exception", ex);
					}
				}
				throw e;
			} finally {
				// With doCommit false this only closes rs and st; the commit or rollback has
				// already happened above.
				cleanup(rs, st, con, false);
			}
		}
		
		/* Finally, return the expression */
		return expr;
	}

	
	/**
	 * Adds one batched insert per detail and commits them together; a null or empty list returns
	 * without touching the connection.
	 */
	public void insertAlertBatch(List<ExpressionAlertDetail> expressionAlertList) throws DataAccessRuntimeException {
		if (expressionAlertList == null || expressionAlertList.isEmpty()) {
			// nothing to insert
			return;
		}
		
		Connection con = ServiceFactory.getThreadLocalConnection("rh");
		if (con == null) {
			throw new IllegalStateException("A valid connection object is required");
		}
		
		PreparedStatement ps = null;
		try {
			
			/* Create the PreparedStatement */
			try {
				ps = con.prepareStatement(HighlightsSql.getSql("insertExpressionAlert_" + rhDbEngine));
			} catch (SQLException e) {
				log.warn("Error creating insertExpressionAlert statement", e);
				throw new DataAccessRuntimeException("Failure to prepare insert expression statement", e);
			}
			
			/* Add the records to the batch */
			for (ExpressionAlertDetail expAlert : expressionAlertList) {
				try {
					// Parameters go in the order tran id, entity value, rule id, rule version,
					// highlight tran id, highlight expression id, link tran id, link expression
					// id, and the SQL must list its columns in that order.
					int i = 1;
					ps.setLong(i++, expAlert.getTranId());
					if (expAlert.getEntityValue() != null) {
						ps.setString(i++, expAlert.getEntityValue());
					} else {
						ps.setNull(i++, Types.CHAR);
					}
					ps.setInt(i++, expAlert.getRuleId());
					ps.setInt(i++, expAlert.getRuleVersionId());
					// Tran ids of 0 or below are stored as SQL NULL; queryAlertTranIds reads NULL
					// back as 0 because getLong returns 0 for NULL.
					if (expAlert.getHighlightTranId() > 0L) {
						ps.setLong(i++, expAlert.getHighlightTranId());
					} else {
						ps.setNull(i++, Types.BIGINT);
					}
					if (expAlert.getHighlightExpressionId() != null) {
						ps.setLong(i++, expAlert.getHighlightExpressionId());
						// An id of 0 is logged as an error but still written.
						if (expAlert.getHighlightExpressionId() == 0L) {
							log.error("Invalid Highlight ExpressionId");
						}
					} else {
						ps.setNull(i++, Types.BIGINT);
					}
					if (expAlert.getLinkTranId() > 0L) {
						ps.setLong(i++, expAlert.getLinkTranId());
					} else {
						ps.setNull(i++, Types.BIGINT);
					}
					if (expAlert.getLinkExpressionId() != null) {
						if (expAlert.getLinkExpressionId() == 0L) {
							log.error("Invalid Link ExpressionId");
						}
						ps.setLong(i++, expAlert.getLinkExpressionId());
					} else {
						ps.setNull(i++, Types.BIGINT);
					}
				} catch (SQLException e) {
					log.warn("Failure setting parameters", e);
					throw new DataAccessRuntimeException("Failure setting parameters", e);
				}

				/* Add a batch on the statement */
				try {
					ps.addBatch();
				} catch (SQLException e) {
					log.warn("Failure adding statement to batch", e);
					throw new DataAccessRuntimeException("Failure adding statement to batch", e);
				}
				
			}
			
			/* Finally, perform the batch */
			try {
				ps.executeBatch();
				ps.clearBatch();
			} catch (SQLException e) {
				/*
				 * Rollback the batch if possible.
				 */
				log.error("Exception doing batch", e);
				// Batch failures often carry the real cause in the chained next exception, so its
				// message is logged as well.
				if (e.getNextException() != null) {
					log.error("Exception doing batch: " + e.getNextException().getMessage());
				}
				if (con != null) {
					try {
						con.rollback();
					} catch (Exception ex) {
						log.warn("Unable to rollback statement after failure", ex);
					}
				}
				throw new DataAccessRuntimeException("Exception doing batch", e);
			}
			
			/* Commit the new expression alert records */
			try {
				// If the commit fails the batch is rolled back and an exception is thrown, so no
				// partial batch stays pending.
				con.commit();
			} catch (SQLException e) {
				try {
					log.warn("Unable to commit Highlight Alert record(s)", e);
					con.rollback();
				} catch (SQLException e1) {
					; // don't care about rollback exception
				}
				throw new DataAccessRuntimeException("Unable to commit batch record(s)", e);
			}

		} finally {
			// Only the statement is closed; the thread-local connection stays open for later
			// callers.
			cleanup(null, ps, con, false);
		}
	}


	/**
	 * Clears and reloads the detail cache from every expression alert row and returns its key set,
	 * which is a live view, so later deleteAlertDetails(Long) removals show up in it.
	 */
	public Set<Long> queryAlertTranIds() throws DataAccessRuntimeException {
		
		// Cleared first so rows from an earlier load never mix with this one.
		highlightDetailsCache.clear();
		
		Connection con = ServiceFactory.getThreadLocalConnection("rh");
		if (con == null) {
			throw new IllegalStateException("A valid connection object is required");
		}
		Statement st = null;
		ResultSet rs = null;

		/* Get all the records from the table and place in the map */
		try {
			try {
				st = con.createStatement();
				st.execute(HighlightsSql.getSql("queryAlertTranIds"));
			} catch (SQLException e) {
				log.warn("Error executing query", e);
				throw new DataAccessRuntimeException("Failure to prepare insert expression statement", e);
			}
			rs = st.getResultSet();
			if (rs != null) {
				while (rs.next()) {
					// Rows for one transaction are grouped into a single list, so a tran with
					// three alert rows gives one key with three details.
					Long cmxTranId = rs.getLong("CMX_TRAN_ID");
					List<ExpressionAlertDetail> details = highlightDetailsCache.get(cmxTranId);
					if (details == null) {
						details = new LinkedList<ExpressionAlertDetail>();
						highlightDetailsCache.put(cmxTranId, details);
					}
					// NULL highlight or link columns arrive as 0 here, since getLong maps NULL to
					// 0.
					ExpressionAlertDetail detail = new ExpressionAlertDetail(
						rs.getLong("EXPRESSION_ALERT_ID"),
						cmxTranId,
						rs.getString("ENTITY_VALUE"),
						rs.getInt("RULE_ID"),
						rs.getInt("RULE_VERSION_NBR"),
						rs.getLong("HIGHLIGHT_TRAN_ID"),
						new ExpressionArgs(rs.getLong("HIGHLIGHT_EXPRESSION_ID")),
						rs.getLong("LINK_TRAN_ID"),
						new ExpressionArgs(rs.getLong("LINK_EXPRESSION_ID")));
					details.add(detail);
				}
			}
		} catch (Exception e) {
			log.warn("Exception fetching transaction ids", e);
			throw new DataAccessRuntimeException("Exception fetching Transaction IDs", e);
		} finally {
			cleanup(rs, st, con, true);
		}
		return highlightDetailsCache.keySet();
	}

	
	public List<ExpressionAlertDetail> queryExpressionAlertDetails(Long tranId) throws DataAccessRuntimeException {
		// Returns null when the last queryAlertTranIds load had no rows for this transaction or
		// the entry was already removed.
		return highlightDetailsCache.get(tranId);
	}


	/**
	 * Reads only the cache filled by populateExpressionResults; null means the expression produced
	 * no results in that run.
	 */
	public List<String> queryExpressionResults(Long expressionId) throws DataAccessRuntimeException {
		
		List<String> results = resultsCache.get(expressionId);
		return results;
	}


	/**
	 * Deletes rows in chunks of at most maxDeletesFromExpressionAlerts ids; the caller's list is
	 * sorted in place and emptied as ids are consumed.
	 */
	public void deleteAlertDetails(List<Long> expAlertIds) throws DataAccessRuntimeException {
		
		Connection con = ServiceFactory.getThreadLocalConnection("rh");
		if (con == null) {
			throw new IllegalStateException("A valid connection object is required");
		}
		
		Collections.sort(expAlertIds);
		StringBuilder inClause = new StringBuilder();
		while (expAlertIds.size() > 0) {
			// each delete only covers the ids of the current chunk
			inClause.setLength(0);
			// With a limit of 1000 and 2500 ids, the loop issues three deletes of 1000, 1000 and
			// 500 ids.
			long numToProcess = Math.min(maxDeletesFromExpressionAlerts, expAlertIds.size());
			for (int i = 0; i < numToProcess; i++) {
				inClause.append(expAlertIds.remove(0));
				inClause.append(",");
			}
			// The last character is the trailing comma added after the final id, so it is cut off
			// before closing the IN list.
			String sql = "DELETE FROM FRH_EXPRESSION_ALERT WHERE EXPRESSION_ALERT_ID IN (" + inClause.substring(0, inClause.length() - 1) + ")";
			Statement st = null;
			try {
				st = con.createStatement();
				st.execute(sql);
				// A commit failure is logged and rolled back, and the loop goes on to the next
				// chunk without throwing.
				try {
					con.commit();
				} catch (SQLException ex) {
					try {
						log.warn("Error committing bulk deletes  of expression alerts", ex);
						con.rollback();
					} catch (Exception e) {}
				}
			} catch (Exception e) {
				log.warn("Error executing delete expression alert details", e);
				throw new DataAccessRuntimeException("Error executing delete expression alert details", e);
			} finally {
				cleanup(null, st, con, false);
			}
		}
	}


	/**
	 * Removes the transaction from the cache only; database rows are deleted by the List overload.
	 */
	public void deleteAlertDetails(Long tranId) throws DataAccessRuntimeException {
		highlightDetailsCache.remove(tranId);
	}

	
	/**
	 * Rebuilds the results cache for this batch and returns true when more rows matched than the
	 * configured maximum.
	 */
	public boolean populateExpressionResults() throws DataAccessRuntimeException {
		
		Connection sorConn = ServiceFactory.getThreadLocalConnection("sor");
		if (sorConn == null) {
			throw new IllegalStateException("A valid SOR connection object is required");
		}
		Connection rhConn = ServiceFactory.getThreadLocalConnection("rh");
		if (rhConn == null) {
			throw new IllegalStateException("A valid RH connection object is required");
		}
		
		// The property overrides the default of 17 highlights and links per run.
		int maxHighlightsFromExpressions = (int) ServiceFactory.getInstance().getPropertyHelper().getNumericProperty("ags_max_highlights_from_expressions", MAX_HIGHLIGHTS_FROM_EXPRESSIONS);
		
		// Cleared before the load, so an exception part way through leaves only the rows read so
		// far.
		resultsCache.clear();
		return getEndOfBatchResultsMap(sorConn, rhConn, resultsCache, maxHighlightsFromExpressions);
	}


	/**
	 * Empties the results cache without touching the database.
	 */
	public void clearExpressionResults() throws DataAccessRuntimeException {
		resultsCache.clear();
	}

	
	/**
	 * The cache is cleared before the rows are deleted, so no cached entry can keep returning an
	 * expression id whose row is gone.
	 */
	public void cleanExpressions() throws DataAccessRuntimeException {
		
		argumentsCache.clear();
		
		Connection con = ServiceFactory.getThreadLocalConnection("rh");
		if (con == null) {
			throw new IllegalStateException("A valid connection object is required");
		}
		Statement st = null;
		try {
			st = con.createStatement();
			st.execute(HighlightsSql.getSql("deleteExpressions"));
		} catch (Exception e) {
			log.warn("Exception deleting expressions", e);
			throw new DataAccessRuntimeException("Exception deleting expressions", e);
		} finally {
			cleanup(null, st, con, true);
		}

	}

	
	/**
	 * Closes the result set and statement, ignoring close errors, and commits when asked, rolling
	 * back if that commit fails; the connection itself is never closed.
	 */
	private void cleanup(ResultSet rs, Statement st, Connection con, boolean doCommit) {
		if (rs != null) {
			try {rs.close();} catch (SQLException e) {}
		}
		if (st != null) {
			try {st.close();} catch (SQLException e) {}
		}
		if (doCommit && con != null) {
			try {
				con.commit();
			} catch (SQLException e) {
				try {
					log.warn("Unable to commit transaction", e);
					con.rollback();
				} catch (SQLException ex) {
					; /* Do nothing with the SQL exception on the rollback */
				}
			}
		}
	}
	
	
	/**
	 * Binds the template id and then exactly 32 argument parameters, 33 in all, so the SQL must
	 * have that many placeholders.
	 */
	private void addParamsToExpressionSql(PreparedStatement st, ExpressionArgs expr, boolean isQuery) throws SQLException {
		
		List<String> args = expr.getArguments();
		int argSize = args.size();
		int parmNumber = 1;	// jdbc params are 1 based
		st.setLong(parmNumber++, expr.getTemplateId());
		String arg = null;
		// With 3 arguments, parameters 2 to 4 hold them and 5 to 33 hold the dummy value for a
		// query or NULL for an insert; a null argument inside the list is always bound as NULL.
		for (int i = 0; i < 32; i++) {
			if (i < argSize) {
				arg = args.get(i);
			} else if (isQuery) {
				// try to create some kind of value that won't find a string of this value in the db
				arg = "@#$DUMMY#@$";
			} else {
				arg = null;
			}
			if (arg != null) {
				st.setString(parmNumber++, arg);
			} else {
				// this is not a query so we want to submit null
				st.setNull(parmNumber++, Types.VARCHAR);
			}
		}
	}
	
	
	/**
	 * Runs the generated UNION query on RH and adds one string per matching row to resultsMap
	 * under its expression id, stopping once the maximum is reached.
	 */
	private boolean getEndOfBatchResultsMap(Connection sorConn, Connection rhConn, Map<Long,List<String>> resultsMap, int maxHighlightsFromExpressions) throws DataAccessRuntimeException
	{
		boolean isOverflowCondition = false;
		List<String> resultsQuery = null;
		resultsQuery = getResultsQuery(sorConn, rhConn, maxHighlightsFromExpressions);
		
		log.info("EOB Results Query:" + StringUtils.toString(resultsQuery, "\n"));
		if (resultsQuery.isEmpty()) {
			log.info("No highlights/links resulted from expressions");
			return isOverflowCondition;
		}
		
		Statement st = null;
		ResultSet rs = null;

		try {
			st = rhConn.createStatement();
			rs = st.executeQuery(StringUtils.toString(resultsQuery));

			int totalResultCount = 0;
			
			if (rs != null) {
				log.info("Beginning to load highlights/links from expressions...");
				Map<Long,Integer> templates = new HashMap<Long,Integer>();
				totalResultCount = 0;
				while(rs.next()) {
					// Logs progress every 10000 rows, starting with row 0.
					if (totalResultCount%10000 == 0) {
						log.info("Loading highlight/link " + totalResultCount + " from expressions...");
					}
					// The query fetches one row more than the maximum, so with 17 the 18th row
					// lands here, flags overflow and leaves 17 loaded.
					if (totalResultCount >= maxHighlightsFromExpressions) {
						log.error("More than " + maxHighlightsFromExpressions + " highlights/links resulted " +
								"from expressions, so further highlights/links will be ignored");
						isOverflowCondition = true;
						break;
					}
					Long expressionId = rs.getLong("EXPRESSION_ID");
					Long longResult = rs.getLong("LONG_RESULT");
					
					List<String> results = resultsMap.get(expressionId);
					if (results == null) {
						results = new LinkedList<String>();
						resultsMap.put(expressionId, results);
					}
					results.add(longResult.toString());
					
					// Counts rows per rule template only for the summary log below.
					Long templateId = rs.getLong("RULE_TEMPLATE_ID");
					Integer templateResultCount = templates.get(templateId);
					if (templateResultCount != null) {
						templateResultCount++;
						templates.put(templateId, templateResultCount);
					} else {
						templateResultCount = 1;
						templates.put(templateId, templateResultCount);
					}
					totalResultCount++;
				}
				if (totalResultCount > 0) {
					log.info(totalResultCount + " highlights/links resulting from " +
						templates.size() + " expressions will be processed:");
					log.info("Expression  Count");
					log.info("----------  -----");
					for (Long templateId : templates.keySet()) {
						Integer templateResultCount = templates.get(templateId);
						log.info(F10.format(templateId) + "  " + F5.format(templateResultCount));							
					}
				} else {
					log.info("No highlights/links resulted from expressions");
				}
			}
		} catch (Exception ex) {
			String msg = "Exception attempting to get highlights and links from expressions: ";
			log.error(msg + ex.getMessage(), ex);
			throw new DataAccessRuntimeException(msg, ex);
		} finally {
			// Commits on RH after the read to end the transaction the query opened.
			cleanup(rs, st, rhConn, true);
		}
		
		return isOverflowCondition;
	}
	
	
	/**
	 * Builds the results query as a list of SQL pieces that the caller joins; an empty list means
	 * no template has stored expressions.
	 */
	private List<String> getResultsQuery(Connection sorConn, Connection rhConn, int maxHighlights) throws DataAccessRuntimeException {
		
		// The key column of the highlightable alert type becomes the long_result column of every
		// SELECT below.
		String key = getEntityKeyName(sorConn);

		List<String> resultsQuery = new ArrayList<String>();
		Statement st = null;
		ResultSet rs = null;
		
		Set<Long> templateIds = new HashSet<Long>();
		try {
			st = rhConn.createStatement();
			rs = st.executeQuery(HighlightsSql.getSql("queryExpressionTemplateIds"));
			while (rs.next()) {
				Long templateId = rs.getLong("RULE_TEMPLATE_ID");
				templateIds.add(templateId);
			}
		} catch (Exception ex) {
			String msg = "Failure retreiving list of rule_template_ids from RH: ";
			log.error(msg + ex.getMessage(), ex);
			throw new DataAccessRuntimeException(msg, ex);
		} finally {
			cleanup(rs, st, rhConn, true);
		}
		// No template ids means nothing to query on SOR, so the empty list goes back and the
		// caller stops early.
		if (templateIds.isEmpty()) {
			return resultsQuery;
		}
		// Ids 5 and 9 become "5,9"; order follows the HashSet and does not matter inside the IN
		// list.
		StringBuilder templateIdStr = new StringBuilder();
		String comma = "";
		for (Long id : templateIds) {
			templateIdStr.append(comma);
			templateIdStr.append(id.toString());
			comma = ",";
		}

		try {
			String sql = HighlightsSql.getSql("queryRuleTemplate1");
			// The template SQL has a placeholder that receives the comma-separated template id
			// list.
			sql = String.format(sql,templateIdStr.toString());
			
			st = sorConn.createStatement();
			rs = st.executeQuery(sql);
			
			String union = "";
			while(rs.next()) {
				long templateId = rs.getLong("EXPRESSION_TEMPLATE_ID");
				String transactionTableName = rs.getString("TRANSACTION_TABLE_NAME").trim();
				String templateText = rs.getString("TEMPLATE_TEXT");
				// The first piece is an empty string, and " UNION " comes before every later
				// SELECT, so each template contributes one SELECT joining its transaction table to
				// FRH_EXPRESSION_ARGUMENTS under its own condition text.
				resultsQuery.add(union);
				resultsQuery.add("select distinct A.rule_template_id, A.expression_id, T." + key + " as long_result ");
				resultsQuery.add("  from " + transactionTableName + " as T, FRH_EXPRESSION_ARGUMENTS as A ");
				resultsQuery.add(" where A.rule_template_id=" + templateId + " and ");
				resultsQuery.add("(" + templateText + ")");
				union = " UNION ";
			}
			if (!resultsQuery.isEmpty()) {
				resultsQuery.add(" order by expression_id");
				// Fetching maxHighlights + 1 rows lets getEndOfBatchResultsMap detect overflow
				// without reading every match.
				resultsQuery.add(" fetch first " + (maxHighlights + 1) + " rows only");
			}
		} catch (SQLException ex) {
			String msg = "Unable to generate SQL to get highlights and links from expressions: ";
			log.error(msg + ex.getMessage(), ex);
			throw new DataAccessRuntimeException(msg, ex);
		} finally {
			cleanup(rs, st, sorConn, true);
		}
		
		return resultsQuery;
	}
	
	
	/**
	 * Returns the FIELD_NAME of the last row the lookup yields, or null when it yields none.
	 */
	private String getEntityKeyName(Connection sorConn) throws DataAccessRuntimeException {
		
		String entityKeyName = null;
		Statement st = null;
		ResultSet rs = null;
		
		// The key field name of the highlightable alert type is looked up dynamically
		try {
			st = sorConn.createStatement();
			rs = st.executeQuery(HighlightsSql.getSql("queryEntityKeyName"));

			while(rs.next()) {
				entityKeyName = rs.getString("FIELD_NAME");
			}
		} catch (SQLException ex) {
			String msg = "Unable to get key field name of highlightable alert type: ";
			log.error(msg + ex.getMessage(), ex);
			throw new DataAccessRuntimeException(msg, ex);
		} finally {
			cleanup(rs, st, sorConn, true);
		}
		return entityKeyName;
	}
}
