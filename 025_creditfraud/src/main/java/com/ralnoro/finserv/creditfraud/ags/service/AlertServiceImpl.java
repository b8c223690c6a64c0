/*
 * Caches the alert engine's reference data and writes alert records through the thread's "sor"
 * connection. init loads every multi-org record and then calls refreshQueueData. refreshQueueData
 * reads queues, call results, queue call results and four groups of BBW rows into lookup maps,
 * which the getters then read by queue and result ids. These maps are null until that first
 * refresh. Deployed rules are cached per build and tenant the first time they are asked for.
 * createAlert and updateAlert stamp timestamps and a validation number into the caller's map,
 * write the alert and then an alert action through the AlertDao set by setAlertDAO, and roll back
 * on failure.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ibm.icu.util.Calendar;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.codegen.AlertCodeGenerator;
import com.ralnoro.finserv.creditfraud.ags.core.BuildTenant;
import com.ralnoro.finserv.creditfraud.ags.dao.AlertDao;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.LogHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.metadata.MultiOrg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the cached lookups as plain fields that refreshQueueData replaces wholesale, so a map a
 * caller already got from a getter stays the older snapshot after a refresh.
 */
public class AlertServiceImpl extends BaseService implements AlertService, Constants
{

	/**
	 * Queue rows keyed by queue_id. This stays null until the first refresh, so getQueue and
	 * getQueues depend on init having run.
	 */
	private Map<Long, Map<String, Object>> queueMap;
	/**
	 * Time the last refresh published its maps; null until one completes.
	 */
	private Date queueUpdateTimestamp;
	/**
	 * Maps queue_id to result_id to the queue call result row; the two levels let
	 * getQueueCallResult look up a pair without building a string key.
	 */
	private Map<Long, Map<Integer, Map<String, Object>>> queueCallResultMap;
	/**
	 * The BBW maps below share one key form, the string queueId-resultId, such as 7-3 for queue 7
	 * and result 3. Each key leads to an inner map from the row's code column to the whole row;
	 * the In and NotIn variants are split on not_in_ind.
	 */
	private Map<String, Map<String, Object>> merchantBBWInMap;
	private Map<String, Map<String, Object>> merchantBBWNotInMap;
	private Map<String, Map<String, Object>> sicBBWInMap;
	private Map<String, Map<String, Object>> sicBBWNotInMap;
	private Map<String, Map<String, Object>> ardBBWMap;
	private Map<String, Map<String, Object>> posBBWMap;
	
	/**
	 * Call result rows keyed by result_id, not tied to any queue.
	 */
	private Map<Integer, Map<String, Object>> callResultMap;

	// Deployed rules cached per build and tenant
	private Map<BuildTenant, List<Map<String, Object>>> deployedRules = new HashMap<BuildTenant, List<Map<String, Object>>>(); 
	
	// Key is the multi org id and the value is the multi org record
	private Map<Integer, MultiOrg> multiOrgMap = new HashMap<Integer, MultiOrg>(); 
	
	protected boolean cardDataAvailable;
	
	private Date maxUpdateDate;   // Maximum date to set the next_service_timestamp
	
	// The alert DAO is a generated DAO of common methods 
	private AlertDao _alertDao;  

	/**
	 * Must be called before any create or update method, since those reach the database only
	 * through _alertDao; the lookup methods use _dao instead.
	 */
	public void setAlertDAO(AlertCodeGenerator codegen)
	{
		_alertDao = codegen.getAlertDao(); 
	}
	
	/* 
	 * The log manager will output messages from this class with a DBACCESS tag
	 */ 
	private static final Logger log = LogManager.getLogger(AlertServiceImpl.class, LogManager.LogComponent.DBACCESS);
	
	/**
	 * Debug aid that prints the column names and Java value types of the first row only, writing
	 * to standard output rather than the logger; it does nothing for a null or empty list.
	 */
	private void _printDataTypes(List<Map<String, Object>> objects)
	{
		if (log.isDebugEnabled())
			if ( objects != null && objects.size() > 0 ) {
				Map<String, Object> data = objects.get(0);
				for ( String key  : data.keySet() ) { 
					Object val = data.get(key);
					System.out.println("Col " +  key + " Type " + (val!=null ? val.getClass() : "NULL VALUE" ));
				}	
			}	
	}
	
	/**
	 * Must run before the service is used, since it sets maxUpdateDate, loads multiOrgMap and
	 * fills the queue caches. multiOrgMap is filled only here, so multi-org records added later
	 * are not seen until init runs again.
	 */
	public void init()
	{
		// Builds 31 December 9999, keeping the current time of day, as the far-future
		// next_service_timestamp that AUTO CLOSE updates use.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 9999);
		c.set(Calendar.DAY_OF_MONTH, 31);
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		maxUpdateDate = c.getTime();

		Connection con = ServiceFactory.getThreadLocalConnection( "sor" ); 
		// load the tenant data on startup.
		List<MultiOrg> multiOrgs = _dao.retrieveList("getMultiOrg", null, con);
		// A later record with the same id replaces an earlier one in the map.
		for (MultiOrg multiOrg : multiOrgs)
		{
			multiOrgMap.put(multiOrg.getId(), multiOrg);
		}
		
		this.refreshQueueData();
	}

	/**
	 * Returns the jobStatus column trimmed of surrounding spaces, or null when no row matches or
	 * the column is null.
	 */
	@Override
	public String getBatchJobStatus(Integer jobId)
	{
		Connection con = ServiceFactory.getThreadLocalConnection( "sor" ); 
		Map<String, Integer> params = new HashMap<String, Integer>(); 
		params.put("jobId", jobId);
		Map<String, Object> jobResults = (Map<String, Object>) _dao.retrieve("getFmxJobStatus", params, con);
		
		String jobStatus = null;
		if ( jobResults!=null ) {			
			jobStatus = (String) jobResults.get("jobStatus");
			jobStatus = (jobStatus!=null ? jobStatus.trim() : jobStatus); 
		}	
		return jobStatus;
	}

	/**
	 * True only for a positive count; a null count from the query is treated as no shadow records.
	 */
	@Override
	public boolean hasQueueShadowRecords()
	{
		Connection con = ServiceFactory.getThreadLocalConnection( "sor" ); 
		Integer fsxQueueCount = (Integer) _dao.retrieve("getFsxQueueCount", new HashMap<String, String>(), con);
		return (fsxQueueCount!=null && fsxQueueCount.intValue() > 0);
	}
	
	/**
	 * Same rule as hasQueueShadowRecords, counted against the rule shadow rows.
	 */
	@Override
	public boolean hasRuleShadowRecords()
	{
		Connection con = ServiceFactory.getThreadLocalConnection( "sor" ); 
		Integer fsxRuleCount = (Integer) _dao.retrieve("getFsxRuleCount", new HashMap<String, String>(), con);
		return (fsxRuleCount!=null && fsxRuleCount.intValue() > 0);
	}
	
	/**
	 * Rebuilds every queue cache in a fixed order: call results, queues, queue call results, then
	 * the four BBW groups. The BBW groups depend on the queue call result lookup built just before
	 * them. All maps are built as locals and assigned to the fields only after every query has
	 * succeeded, so an exception from any query leaves the previous caches and timestamp
	 * untouched.
	 */
	@Override
	public void refreshQueueData()
	{
		Connection sorConn = ServiceFactory.getThreadLocalConnection( "sor" );
		
		Map<Long, Map<String, Object>> newQueueMap = new HashMap<Long, Map<String, Object>>();
		Map<Long, Map<Integer, Map<String, Object>>> newQueueCallResultMap = new HashMap<Long, Map<Integer, Map<String, Object>>>();
		Map<Integer, Map<String, Object>> newCallResultMap = new HashMap<Integer, Map<String, Object>>();
		
		Map<String, Map<String, Object>> newMerchantBBWInMap = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> newMerchantBBWNotInMap = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> newSicBBWInMap = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> newSicBBWNotInMap = new HashMap<String, Map<String, Object>>();
		
		Map<String, Map<String, Object>> newArdBBWMap = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> newPosBBWMap = new HashMap<String, Map<String, Object>>();
		
		// One empty parameter map is passed to every query below, none of which is filtered by it.
		Map<String, Object> params = new HashMap<String, Object>();
	
		List<Map<String, Object>> callResults = _dao.retrieveList("getCallResult", params, sorConn);
		_printDataTypes(callResults);
		// A duplicate result_id keeps the last row returned.
		for (Map<String, Object> data : callResults)
		{
			Integer resultId = (Integer) data.get("result_id");
			newCallResultMap.put(resultId, data); 
		}
		 
		List<Map<String, Object>> queues = _dao.retrieveList("getQueue", params, sorConn);
		_printDataTypes(queues);
		for (Map<String, Object> data : queues)
		{
			Long queueId = (Long) data.get("queue_id");
			newQueueMap.put(queueId, data);
		}
		// An empty queue table only logs a warning; the refresh still completes and publishes
		// empty maps.
		if ( newQueueMap.size() == 0 )
		{
			log.warn("No queue data available - Alert Engine cannot generate alerts");
		}
		
		// Maps queue_call_result_id to the queueId-resultId string that the BBW maps and their
		// getters share; queue 7 with result 3 gives 7-3. A null id on either side is written as
		// the text null in that string.
		Map<Long,String> queueIdResultIdMap  = new HashMap<Long,String>();
		List<Map<String, Object>> queueCallResults = _dao.retrieveList("getQueueCallResult", params, sorConn);
		_printDataTypes(queueCallResults);
		for (Map<String, Object> data : queueCallResults)
		{
			Integer resultId = (Integer) data.get("result_id");
			Long queueId = (Long) data.get("queue_id");
			Long queueCallResultId = (Long) data.get("queue_call_result_id");		
			queueIdResultIdMap.put(queueCallResultId, queueId+"-"+resultId);
		
			// Groups rows by queue, creating the inner map on first use; within one queue a
			// repeated result_id keeps the last row.
			Map<Integer, Map<String, Object>> map = newQueueCallResultMap.get(queueId);
			if (map == null)
			{
				map = new HashMap<Integer, Map<String, Object>>();
				newQueueCallResultMap.put(queueId, map);
			}
			map.put(resultId, data);
		}
		if ( newQueueCallResultMap.size() == 0 )
		{
			log.warn("No queue call result data available - Alert Engine alert resurfacing may not work correctly");
		}

			List<Map<String, Object>> merchantBBW = _dao.retrieveList("getMerchantBBW", params, sorConn);
			_printDataTypes(merchantBBW);
			for (Map<String, Object> data : merchantBBW)
			{
				Long queueCallResultId = (Long) data.get("queue_call_result_id");
				String merchCode = (String) data.get("hct_term_cntry_code");
				String notInInd = (String) data.get("not_in_ind");
	
				// An id missing from the lookup yields a null key, which HashMap accepts. Such
				// rows are grouped under null, and the getters never query that key because they
				// return early on null arguments.
				String queueIdResultId = queueIdResultIdMap.get(queueCallResultId);
				
				// not_in_ind 0 files the row in the In map and 1 in the NotIn map; any other
				// value, including null, drops the row. Within one key rows are indexed by
				// hct_term_cntry_code, and a repeated code keeps the last row.
				if ("0".equals(notInInd))
				{
					Map<String, Object> map = newMerchantBBWInMap.get(queueIdResultId);
					if (map == null)
					{
						map = new HashMap<String, Object>();
						newMerchantBBWInMap.put(queueIdResultId, map);
					}
					map.put(merchCode, data);
				}
				else if ("1".equals(notInInd))
				{
					Map<String, Object> map = newMerchantBBWNotInMap.get(queueIdResultId);
					if (map == null)
					{
						map = new HashMap<String, Object>();
						newMerchantBBWNotInMap.put(queueIdResultId, map);
					}
					map.put(merchCode, data);
				}
			}

			List<Map<String, Object>> sicBBW = _dao.retrieveList("getSicBBW", params, sorConn);
			_printDataTypes(sicBBW);
			for (Map<String, Object> data : sicBBW)
			{
				Long queueCallResultId = (Long) data.get("queue_call_result_id");
				String sicValue = (String) data.get("hcta_mer_mcc");
				String notInInd = (String) data.get("not_in_ind");
				
				String queueIdResultId = queueIdResultIdMap.get(queueCallResultId);
				
				// Same In and NotIn split as the merchant rows, with the inner map indexed by
				// hcta_mer_mcc.
				if ("0".equals(notInInd))
				{
					Map<String, Object> map = newSicBBWInMap.get(queueIdResultId);
					if (map == null)
					{
						map = new HashMap<String, Object>();
						newSicBBWInMap.put(queueIdResultId, map);
					}
					map.put(sicValue, data);
				}
				else if ("1".equals(notInInd))
				{
					Map<String, Object> map = newSicBBWNotInMap.get(queueIdResultId);
					if (map == null)
					{
						map = new HashMap<String, Object>();
						newSicBBWNotInMap.put(queueIdResultId, map);
					}
					map.put(sicValue, data);
				}
			}

			// ARD rows have no In and NotIn split; they are indexed by rrr_action_code under the
			// queueId-resultId key.
			List<Map<String, Object>> ardBBW = _dao.retrieveList("getArdBBW", params, sorConn);
			_printDataTypes(ardBBW);
			for (Map<String, Object> data : ardBBW)
			{
				Long queueCallResultId = (Long) data.get("queue_call_result_id");
				String rrrActionCode = (String) data.get("rrr_action_code");
	
				String queueIdResultId = queueIdResultIdMap.get(queueCallResultId);
				
				Map<String, Object> map = newArdBBWMap.get(queueIdResultId);
				if (map == null)
				{
					map = new HashMap<String, Object>();
					newArdBBWMap.put(queueIdResultId, map);
				}
				map.put(rrrActionCode, data);
			}

			// POS rows are likewise unsplit and indexed by ucm_pos.
			List<Map<String, Object>> posBBW = _dao.retrieveList("getPosBBW", params, sorConn);
			_printDataTypes(posBBW);
			for (Map<String, Object> data : posBBW)
			{
				Long queueCallResultId = (Long) data.get("queue_call_result_id");
				String ucmPos = (String) data.get("ucm_pos");
	
				String queueIdResultId = queueIdResultIdMap.get(queueCallResultId);
				
				Map<String, Object> map = newPosBBWMap.get(queueIdResultId);
				if (map == null)
				{
					map = new HashMap<String, Object>();
					newPosBBWMap.put(queueIdResultId, map);
				}
				map.put(ucmPos, data);
			}

		// Publishes the new snapshot together with the time it was published, not the time the
		// queries began.
		queueUpdateTimestamp = new Date();
		queueMap = newQueueMap;
		queueCallResultMap = newQueueCallResultMap;
		callResultMap = newCallResultMap;
		
		merchantBBWInMap = newMerchantBBWInMap;
		merchantBBWNotInMap = newMerchantBBWNotInMap;
		sicBBWInMap = newSicBBWInMap;
		sicBBWNotInMap = newSicBBWNotInMap;
		ardBBWMap = newArdBBWMap;
		posBBWMap = newPosBBWMap;

		LogHelper.info(log, "Alert Engine queue cache is up to date");
	}
	
	@Override
	public Date getQueueUpdateTimestamp()
	{
		return queueUpdateTimestamp;
	}

	/**
	 * Obtain the deployed rules for the specified build id and tenant, loading them from the SOR when not yet cached.
	 */
	@Override
	public synchronized List<Map<String, Object>> getDeployedRules(Integer buildId, Integer tenantRootMultiOrg) throws ServiceException
	{
		BuildTenant bt = new BuildTenant(buildId, tenantRootMultiOrg);
		List<Map<String, Object>> rules = deployedRules.get(bt);

		// if we have no rules then reload them all again
		if (rules == null)
		{
			Server.getInstance().reloadQueueAndRules();
		
			Connection sorConn = ServiceFactory.getThreadLocalConnection( "sor" );
			Map<String, Object> parms = new HashMap<String, Object>();
			parms.put("buildId", buildId);
			parms.put("tenant_multi_org_id", tenantRootMultiOrg);
			rules = _dao.retrieveList("getDeployedRules", parms, sorConn);
			deployedRules.put(bt, rules);
		}

		log.info("Rule data for build "+buildId+" and tenant ID "+tenantRootMultiOrg+" has been loaded from the SOR.");

		return rules;
	}
	
	/**
	 * Get any MerchantBBW In Memory data that applies specifically to the queue and result that are provided as arguments
	 */
	@Override
	public Map<String, Object> getMerchantBBWIn(Long queueId, Integer resultId)
	{
		// Null arguments return null before any key is built. Otherwise the key is built exactly
		// as in refreshQueueData, so queue 7 and result 3 look up 7-3, and the result maps
		// merchant country code to the full BBW row.
		if (queueId == null || resultId == null) return null;
		String key = queueId+"-"+resultId;
		return merchantBBWInMap.get(key);
	}
	/**
	 * Same key rule as getMerchantBBWIn, read from the NotIn merchant rows.
	 */
	@Override
	public Map<String, Object> getMerchantBBWNotIn(Long queueId, Integer resultId)
	{
		if (queueId == null || resultId == null) return null;
		String key = queueId+"-"+resultId;
		return merchantBBWNotInMap.get(key);
	}
	/**
	 * Same key rule, read from the In SIC rows, whose inner map is keyed by merchant category
	 * code.
	 */
	@Override
	public Map<String, Object> getSicBBWIn(Long queueId, Integer resultId)
	{
		if (queueId == null || resultId == null) return null;
		String key = queueId+"-"+resultId;
		return sicBBWInMap.get(key);
	}
	/**
	 * Same key rule, read from the NotIn SIC rows.
	 */
	@Override
	public Map<String, Object> getSicBBWNotIn(Long queueId, Integer resultId)
	{
		if (queueId == null || resultId == null) return null;
		String key = queueId+"-"+resultId;
		return sicBBWNotInMap.get(key);
	}
	/**
	 * Same key rule; the inner map is keyed by rrr_action_code.
	 */
	@Override
	public Map<String, Object> getArdBBW(Long queueId, Integer resultId)
	{
		if (queueId == null || resultId == null) return null;
		String key = queueId+"-"+resultId;
		return ardBBWMap.get(key);
	}
	/**
	 * Same key rule; the inner map is keyed by ucm_pos.
	 */
	@Override
	public Map<String, Object> getPosBBW(Long queueId, Integer resultId)
	{
		if (queueId == null || resultId == null) return null;
		String key = queueId+"-"+resultId;
		return posBBWMap.get(key); 
	}

	/**
	 * queueMap is null before the first refresh, so a call made earlier throws
	 * NullPointerException.
	 */
	@Override
	public Map<String, Object> getQueue(Long queueId)
	{
		return queueMap.get(queueId);
	}
	
	/**
	 * Returns the cached map itself, so changes made by a caller alter the cache until the next
	 * refresh replaces it.
	 */
	@Override
	public Map<Long, Map<String, Object>> getQueues()
	{
		return queueMap;
	}

	/**
	 * Returns null when the queue has no call results or the result id is not among them.
	 */
	@Override
	public Map<String, Object> getQueueCallResult(Long queueId, Integer resultId)
	{
		Map<Integer, Map<String, Object>> callResults = queueCallResultMap.get(queueId);
		return callResults!=null ? callResults.get(resultId) : null;
	}
	@Override
	public Map<String, Object> getCallResult(Integer resultId)
	{
		return callResultMap.get(resultId);
	}

	/**
	 * Retrieve a list of potential alerts for the payment card or account specified for the tenant passed
	 */
	@Override 
	public List<Map<String, Object>> getAlertForContact(String contactValue, String contactType, int tenantMultiOrgId)
	{
		// Any failure, including a missing connection, is wrapped in DataAccessRuntimeException.
		// The finally block commits in every case, ending the transaction on the thread's
		// connection, and discards any SQLException from that commit.
		Connection con = null; 
		try 
		{
			con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null) 
				throw new IllegalStateException(" A valid connection object is required"); 
			
			List<Map<String, Object>> alert = _alertDao.getAlertByContact(tenantMultiOrgId, contactValue, contactType, con);
			return alert;

		} catch (Throwable t)
		{
			throw new DataAccessRuntimeException(t);
		} finally
		{
			if ( con!=null ) try { con.commit(); } catch (SQLException ex) {}
		}
	}

	/**
	 * Retrieve a list of potential alerts for the trigger value and alert type specified for the tenant passed
	 */
	@Override
	public List<Map<String, Object>> getAlertForType(String alertType, String alertValue, int tenantMultiOrgId)
	{
		// Same connection, wrapping and commit handling as getAlertForContact, querying by alert
		// type and value.
		Connection con = null; 
		try 
		{
			con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null) 
				throw new IllegalStateException(" A valid connection object is required"); 
			
			List<Map<String, Object>> alerts = _alertDao.getAlertByAlert(tenantMultiOrgId, alertType, alertValue, con);
			return alerts;
			
		} catch (Throwable t)
		{
			throw new DataAccessRuntimeException(t);
		} finally
		{
			if ( con!=null ) try { con.commit(); } catch (SQLException ex) {}
		}
	}
	
	
	/**
	 * Retrieve a list of alerts based on retrieval criteria as passed
	 */
	@Override
	public List<Map<String, Object>> getAlertForType(Map<String, String> params, int tenantMultiOrgId)
	{
		// The caller's criteria map is passed unchanged to the DAO with the tenant id; connection
		// and commit handling match getAlertForContact.
		Connection con = null; 
		try 
		{
			con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null) 
				throw new IllegalStateException(" A valid connection object is required"); 
			
			List<Map<String, Object>> alerts = _alertDao.getAlertByType(tenantMultiOrgId, params, con);
			return alerts;
			
		} catch (Throwable t)
		{
			throw new DataAccessRuntimeException(t);
		} finally
		{
			if ( con!=null ) try { con.commit(); } catch (SQLException ex) {}
		}
	}

	@Override
	public Double getGmtOffset(String contact, String contactType, Integer rootMultiOrg)
	{

		// Returns whatever Double the getGmtOffset query yields for the contact and tenant, with
		// no conversion or default.
		Connection con = ServiceFactory.getThreadLocalConnection( "sor" ); 
		Map<String, Object> params = new HashMap<String, Object>(); 
		params.put("contact_value", contact);
		params.put("contact_type", contactType);
		params.put("tenant_multi_org_id", rootMultiOrg);

		Double gmtOffset = (Double) _dao.retrieve("getGmtOffset", params, con); 
		return gmtOffset;
	}
	
	/**
	 * Fills the caller's map in place and returns it. All six timestamps share one Date, so they
	 * compare equal. The alert insert and the action insert do not commit on their own; the single
	 * commit at the end makes them durable together, and a failed commit is rolled back.
	 */
	@Override
	public Map<String, Object> createAlert(Map<String, Object> data)
	{
		Date date = new Date();
		data.put("create_timestamp", date);
		data.put("lstupdt_timestamp", date);
		
		// After inserting assume alert queue is due for service
		data.put("next_service_timestamp", date);
		data.put("queue_entry_timestamp", date);
		data.put("system_service_timestamp", date);
		data.put("user_service_timestamp", date);
		
		// Create the alert first
		Long value = createNakedAlert(data);
		if (log.isDebugEnabled())
			log.debug("Alert created with surrogate key: "+value);
		// The action insert receives this same map, so it sees the new alert_id.
		data.put("alert_id", value);
	
		// Then create a standard alert action 
		this._createAlertAction(data, false);

		Connection con = ServiceFactory.getThreadLocalConnection("sor");
		if (con == null) 
			throw new IllegalStateException(" A valid connection object is required"); 

		try
		{
			con.commit();
			return data;
		}
		catch (SQLException e)
		{
			try {con.rollback();} catch (Throwable th) {}
			throw new DataAccessRuntimeException("Error creating alert", e);
		}
	}
	
	/**
	 * Inserts the alert row without committing and returns the generated key. On any failure it
	 * rolls back the connection, logs the cause and rethrows it wrapped in
	 * DataAccessRuntimeException; a failed rollback is logged and does not replace that exception.
	 */
	protected  Long createNakedAlert(Map<String, Object> data)
	{
		Connection con = null;
		try
		{
			con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null) 
				throw new IllegalStateException( " A valid connection object is required"); 

			Long key = _alertDao.createAlert(data, con); 
			if ( log.isDebugEnabled() )
				log.debug("New Alert created with key "+key+" ,alert type:  "+data.get("alert_type") +" ,value "+LogHelper.hideValue((String)data.get("alert_value")));

			return key;
		} 
		catch (Throwable t)
		{
			if (con != null)
			{
				try
				{
					con.rollback();
					log.info("Transaction rollback performed due to error "+t.getMessage());
				} catch (Exception e1)
				{
					log.error("Error rolling back  alert creation. ", e1);
				}

			}
			throw new DataAccessRuntimeException(t);
		}
	}
	
	@Override
	public Map<String, Object> createAlertAction(Map<String, Object> data)
	{
		return _createAlertAction(data, true); 
	}
	
	/**
	 * Resets all seven sent and contact flags to 0, so a map reused from an earlier action does
	 * not carry them over. It also stamps action_timestamp and copies strategy_id from the cached
	 * queue. With commit true it commits itself; createAlert passes false and commits afterwards
	 * so the alert and action land in one transaction.
	 */
	public Map<String, Object> _createAlertAction(Map<String, Object> data, boolean commit)
	{
		// Set standard attributes to zero or not-set
		Date actionTimestamp = new Date(); 
		data.put("action_timestamp", actionTimestamp); 
		data.put("sent_sms_ind", "0"); 
		data.put("sent_email_ind", "0"); 
		data.put("sent_letter_ind", "0"); 
		data.put("contact_work_phone_ind", "0"); 
		data.put("contact_home_phone_ind", "0");
		data.put("contact_mobile_phone_ind", "0"); 
		data.put("failed_contact_ind", "0"); 

		// The queue may be null for some calls, so fetch the strategy code only where it exists
		Object queueId = data.get("queue_id"); 
		// If queue_id is set but the queue is not in the cache, strategy_id is left as the caller
		// supplied it.
		if ( queueId != null ) {
			Map<String, Object> queue = getQueue((Long) queueId);
			if ( queue!=null ) {
				data.put("strategy_id", queue.get("strategy_id"));
			}
		}

		Long value = createNakedAlertAction(data);
		if ( log.isDebugEnabled() ) {
			log.debug("Alert action created with surrogate key: " + value);
		}
		data.put("alert_action_id", value);

		if ( commit ) {
			Connection con = ServiceFactory.getThreadLocalConnection( "sor" ); 
			if ( con == null )
				throw new IllegalStateException(" A valid connection object is required"); 
	
			try {
				con.commit();
			} catch (SQLException e) {
				// The rollback's own errors are ignored so that the wrapped commit error is the
				// one thrown.
				try {con.rollback();} catch (Throwable th) {}
				throw new DataAccessRuntimeException("Error creating alert", e);
			}
		}
		return data;
	}
	
	/**
	 * Same insert-without-commit and rollback handling as createNakedAlert, applied to the alert
	 * action row.
	 */
	protected  Long createNakedAlertAction(Map<String, Object> data)
	{
		Connection con = null;
		try
		{
			
			con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null) throw new IllegalStateException( " A valid connection object is required"); 
		
			Long key = _alertDao.createAlertAction(data, con); 
			if ( log.isDebugEnabled() )
				log.debug("New alert action created with key "+key+" ,alert type:  "+data.get("alert_type") +" ,value "+LogHelper.hideValue((String)data.get("alert_value")));
				
			return key;
		}
		catch (Throwable t)
		{
			if (con != null)
			{
				try
				{
					con.rollback();
					log.info("Transaction rollback performed due to error "+t.getMessage());
				} catch (Exception e1)
				{
					log.error("Error rolling back  alert action creation. ", e1);
				}

			}
			throw new DataAccessRuntimeException(t);
		}
	}
		
	/**
	 * Dispatches on action_type: INITCLOSED, UPDTALERT Q-UP, UPDTALERT RESURFACE, the UPDTALERT
	 * HWM, SCORE and TRAN AMT group, and AUTO CLOSE. Any other value, including null, raises
	 * ServiceException before anything is written to the database.
	 */
	@Override		
	public Map<String, Object> updateAlert(Map<String, Object> data) throws ServiceException 
	{
		Date date = new Date();
		
		// Set the new validation number *before* the update. This allows a subsequent call to createAlertAction
		// without the need to change the validation number in the map again. 
		String actionType = (String) data.get("action_type");
		// INITCLOSED resets the validation number to 0, and AUTO CLOSE keeps it and sets no
		// new_lstupdt_nbr. Every other type increments it, wrapping at Short.MAX_VALUE: 5 becomes
		// 6, 32767 becomes 0, and a missing number becomes 1.
		Integer newLstupdtNbr = (Integer) data.get("lstupdt_nbr");
		if ( "INITCLOSED".equals(actionType) ) {
			newLstupdtNbr = new Integer(0);
			data.put("new_lstupdt_nbr",newLstupdtNbr);
		}
		else if ( "AUTO CLOSE".equals(actionType) ) {
			// No change
		}
		else {
			if ( newLstupdtNbr != null && newLstupdtNbr.intValue() == Short.MAX_VALUE )
				newLstupdtNbr = new Integer(0);
			else
				newLstupdtNbr = ( newLstupdtNbr != null ? new Integer(newLstupdtNbr.intValue()+1) : new Integer(1) );
			data.put("new_lstupdt_nbr",newLstupdtNbr);
		}
		
		// Each branch sets its own subset of timestamps, all from the single Date taken above;
		// INITCLOSED resets all six as createAlert does.
		if ( "INITCLOSED".equals(actionType) )
		{
			data.put("create_timestamp", date);
			data.put("lstupdt_timestamp", date);
			data.put("next_service_timestamp", date);
			data.put("queue_entry_timestamp", date);
			data.put("system_service_timestamp", date);
			data.put("user_service_timestamp", date);
			updateNakedAlert("updateAlertClosed", data);
		}
		else if ("UPDTALERT Q-UP".equals(actionType))
		{
			data.put("lstupdt_timestamp", date);
			data.put("next_service_timestamp", date);
			data.put("queue_entry_timestamp", date);
			updateNakedAlert("updateAlertQueue", data);
		}
		else if ("UPDTALERT RESURFACE".equals(actionType))
		{
			data.put("lstupdt_timestamp", date);
			data.put("next_service_timestamp", date);
			updateNakedAlert("updateAlertResurface", data);
		}
		else if ("UPDTALERT HWM".equals(actionType) || "UPDTALERT SCORE".equals(actionType) || "UPDTALERT TRAN AMT".equals(actionType))
		{
			data.put("lstupdt_timestamp", date);
			updateNakedAlert("updateAlertOther", data);
			if (log.isDebugEnabled())
				log.debug("Alert  "+data.get("alert_id")+" updated successfully");
		} 
		else if ("AUTO CLOSE".equals(actionType))
		{
			data.put("lstupdt_timestamp", date);
			// AUTO CLOSE clears strategy_id and pushes next_service_timestamp to the far-future
			// maxUpdateDate set in init.
			data.put("strategy_id", null);
			data.put("next_service_timestamp", maxUpdateDate);
			updateNakedAlert("updateAlertClose", data);
		} 
		else
			throw new ServiceException("Unsupported alert action type: " + actionType);

		// Ensure the validation number in the alert action matches the alert
		data.put("lstupdt_nbr", newLstupdtNbr);
		
		// TRAN AMT updates write no alert action and commit directly. Every other type commits
		// through createAlertAction, so the alert update and its action become durable in one
		// commit.
		if ( ! "UPDTALERT TRAN AMT".equals(actionType) ) 
			createAlertAction(data);
		else {
			Connection con = ServiceFactory.getThreadLocalConnection( "sor" ); 
			if ( con == null )
				throw new IllegalStateException(" A valid connection object is required"); 
	
			try {
				con.commit();
			} catch (SQLException e) {
				try {con.rollback();} catch (Throwable th) {}
				throw new DataAccessRuntimeException("Error creating alert", e);
			}
		}
		
		return data;
	}
	
	
	/**
	 * Runs the DAO update without committing, picking the DAO method from action_type in the map,
	 * so the HWM, SCORE and TRAN AMT types all reach updateAlertOther. NoRecordsUpdatedException
	 * must stay caught before Throwable, since the reverse order does not compile. It is rethrown
	 * unchanged after a rollback, while other failures are logged and wrapped in
	 * DataAccessRuntimeException.
	 */
	protected void updateNakedAlert(String command, Map<String, Object> data)
	{
		Connection con = null;
		try
		{
			con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null) 
				throw new IllegalStateException( " A valid connection object is required"); 
		
			String actionType = (String) data.get("action_type"); 
			if ( "INITCLOSED".equals(actionType) )
				_alertDao.updateAlertClosed(data, con);
			else if ("UPDTALERT Q-UP".equals(actionType))
				_alertDao.updateAlertQueue(data, con); 
			else if ("UPDTALERT RESURFACE".equals(actionType))
				_alertDao.updateAlertResurface(data, con); 
			else if ("AUTO CLOSE".equals(actionType))
				_alertDao.updateAlertAutoClose(data, con); 
			else
				_alertDao.updateAlertOther(data, con); 
	
		}	
		catch (NoRecordsUpdatedException e) 
		{
			// Don't log, just rollback
			if ( con != null )
			{
				try
				{
					con.rollback();
				} 
				catch (Exception e1)
				{
					log.error("Error rolling back  alert update ", e1);
				}

			}
			
			throw e; 
			
		} catch (Throwable t)
		{
			if (con != null)
			{
				try
				{
					con.rollback();
					log.info("Alert rollback performed due to error "+t.getMessage());
				} catch (Exception e1)
				{
					log.error("Error rolling back  alert update ", e1);
				}

			}
			throw new DataAccessRuntimeException(t);
		}
	}
	
	/**
	 * Obtain a Orig Multi Org record for the value specified, returns null if not found. No errors are raised or logged for unmatched values
	 */
	@Override
	public MultiOrg getMultiOrg(Integer multiOrgId) throws ServiceException
	{
		// Reads the map loaded in init; returns null for an unknown id or a null id.
		return multiOrgMap.get(multiOrgId);
	}
	

	
	// main method for testing
	public static void main(String[] args) throws Exception 
	{
		// Loads the UnitTest configuration, then fetches the rules for one fixed build and tenant
		// 50 and prints the first one.
		Controller.loadConfigProperties("UnitTest");
		AlertService alertService = ServiceFactory.getInstance().getAlertService();

		Integer buildId = 50332;
		
		List<Map<String, Object>> rules = alertService.getDeployedRules(buildId, 50);
		System.out.println(rules.get(0));
	}
	
	/**
	 * Translate from a Orig Multi Org id to the TENANT multi org id. If not found returns -1
	 */
	@Override
	public Integer getTenantRootMultiOrgId(Float multiOrgId) throws ServiceException
	{
		// The Float id is truncated by intValue, so 12.7 looks up record 12. The result stays -1
		// when the id is null, has no record, or its record has no tenant id.
		Integer tenantRootMultiOrgId = -1;
		
		if ( multiOrgId != null ) {
			MultiOrg mo = getMultiOrg(multiOrgId.intValue());  
			if ( mo != null && mo.getTenantId() != null )
				tenantRootMultiOrgId = mo.getTenantId(); 
		}
		return tenantRootMultiOrgId;
	}
	
	
}
