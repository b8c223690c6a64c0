/*
 * Keeps an in-memory cache of queue, call result, merchant, SIC, action and POS data read through
 * the "sor" connection, and writes alerts and alert actions through the alert DAO. init builds the
 * multi-org lookup and then runs refreshQueueData; the queue and BBW getters depend on that first
 * refresh, because their maps are null until it runs. refreshQueueData fills fresh maps and then
 * points the fields at them, while getDeployedRules caches rule lists per build and tenant under
 * the object lock. All database work uses the thread-local "sor" connection. The naked create and
 * update helpers make one DAO call and roll back on failure without committing, and createAlert,
 * createAlertAction and updateAlert decide when to commit.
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

public class AlertServiceImpl extends BaseService implements AlertService, Constants {

	// cached queue data map key-queueId, value - queue data
	private Map<Long, Map<String, Object>> queueMap;
    /**
     * Set to the current time at the end of each refreshQueueData, after all the new maps are
     * built but before the fields are swapped.
     */
    private Date queueUpdateTimestamp;
	
	// queueCallResultMap key-queueId, value - map. Map key - resultId, value - call_result data
	private Map<Long, Map<Integer, Map<String, Object>>> queueCallResultMap;
	
	// map of queueId-resultId key to merchant bbw data. One for 'in' and one for 'not in'
	private Map<String, Map<String, Object>> merchantBBWInMap;
	/**
	 * Filled only from merchant rows whose not_in_ind is "1"; rows with "0" go to the In map, and
	 * any other indicator value is dropped.
	 */
	private Map<String, Map<String, Object>> merchantBBWNotInMap;
	
	// map of queueId-resultId key to sic bbw data. One for 'in' and one for 'not in'
	private Map<String, Map<String, Object>> sicBBWInMap;
	/**
	 * Filled only from SIC rows whose not_in_ind is "1"; rows with "0" go to the In map, and any
	 * other value is dropped.
	 */
	private Map<String, Map<String, Object>> sicBBWNotInMap;
	
	// map of queueId-resultId key to queue call result action data
	private Map<String, Map<String, Object>> ardBBWMap;
	
	// map of queueId-resultId key to POS bbw data
	private Map<String, Map<String, Object>> posBBWMap;

	// map of call result id to call result data
	private Map<Integer, Map<String, Object>> callResultMap;
	
	// keyed as buildId-tenant root
	private Map<BuildTenant, List<Map<String, Object>>> deployedRules;
	
	/**
	 * Filled once in init from the "getMultiOrg" query and never refreshed afterwards, so
	 * getMultiOrg and getTenantRootMultiOrgId only see org rows present at startup.
	 */
	private Map<Integer, MultiOrg> multiOrgMap;
	
	protected boolean cardDataAvailable;
	
	/**
	 * Far-future date built in init and written as next_service_timestamp when an alert is
	 * auto-closed.
	 */
	private Date maxUpdateDate;

	/**
	 * Set only by setAlertDAO; every alert read and write below goes through it, so that setter
	 * must run before any of them.
	 */
	private AlertDao _alertDao;
	
    /**
     * Takes the DAO from the code generator rather than creating one.
     */
    public void setAlertDAO(AlertCodeGenerator codegen) {
       _alertDao = codegen.getAlertDao();
    }

	private static final Logger log = LogManager.getLogger(AlertServiceImpl.class, LogManager.LogComponent.DBACCESS);

	/**
	 * Debug aid: when debug logging is on, prints each column name and the Java class of its value
	 * in the first row only, to standard output. Nothing is printed for a null or empty list.
	 */
	private void _printDataTypes(List<Map<String, Object>> objects) { 
		if (log.isDebugEnabled() && objects != null && objects.size() > 0) {
			Map<String, Object> data = objects.get(0);
			for (String key : data.keySet()) {
				Object val = data.get(key);
				System.out.println("Col " + key + " Type " + (val != null ? val.getClass() : "NULL VALUE"));
			}
		}
		
	}
	
	/**
	 * Only the rule cache and multi-org map exist after construction; the queue-related maps stay
	 * null until init or refreshQueueData runs.
	 */
	public AlertServiceImpl() {
		deployedRules = new HashMap<BuildTenant, List<Map<String,Object>>>();
		multiOrgMap = new HashMap<Integer, MultiOrg>();
	}

	/**
	 * Builds a far-future date from year 9999, December and day 31, keeping the current time of
	 * day from the Calendar instance.
	 */
	public void init() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 9999);
		c.set(Calendar.DAY_OF_MONTH, 31);
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		maxUpdateDate = c.getTime();

		// build up multiOrg map
		Connection con = ServiceFactory.getThreadLocalConnection("sor");
		// The multi-org map must be filled before refreshQueueData, which is why the refresh is
		// the last step of init.
		List<MultiOrg> multiOrgs = (List<MultiOrg>)_dao.retrieveList("getMultiOrg",  null, con);
		for (MultiOrg multiOrg : multiOrgs) {
			multiOrgMap.put(multiOrg.getId(), multiOrg);
		}
		
		// run refresh on startup
		refreshQueueData();
	}

	/**
	 * Returns the trimmed jobStatus column of the "getFmxJobStatus" row, or null when there is no
	 * row or the column is null.
	 */
	public String getBatchJobStatus(Integer jobId) {
		Connection con = ServiceFactory.getThreadLocalConnection("sor");
		Map<String, Integer> params = new HashMap<String, Integer>();
		params.put("jobId", jobId);
		Map<String, Object> jobResults = (Map<String, Object>) _dao.retrieve("getFmxJobStatus", params, con);

		String jobStatus = null;
		if (jobResults != null) {
			jobStatus = (String)jobResults.get("jobStatus");
			jobStatus = (jobStatus != null) ? jobStatus.trim() : jobStatus;
		}
		
		return jobStatus;
	}

	//=================== queue and rule shadow record checks
	
	public boolean hasQueueShadowRecords() {
		// True only for a positive count; a null count from the DAO counts as no shadow records.
		Connection con = ServiceFactory.getThreadLocalConnection("sor");
		Integer fsxQueueCount = (Integer)_dao.retrieve("getFsxQueueCount", new HashMap<String, Object>(), con);
		return (fsxQueueCount != null && fsxQueueCount > 0);
	}

	/**
	 * Same rule as the queue check: only a non-null count above zero returns true.
	 */
	public boolean hasRuleShadowRecords() {
		Connection con = ServiceFactory.getThreadLocalConnection("sor");
		Integer fsxRuleCount = (Integer)_dao.retrieve("getFsxRuleCount", new HashMap<String, Object>(), con);
		return (fsxRuleCount != null && fsxRuleCount > 0);
	}

	/**
	 * Loads the call result rows first, then the queue rows, then the queue call results, and then
	 * the four rule tables. The queue call result step must come before the rule tables, because
	 * every rule row is keyed through the queueId-resultId string built in that step. Each list is
	 * read from the DAO and iterated directly.
	 */
	public void refreshQueueData() {
		Connection sorConn = ServiceFactory.getThreadLocalConnection("sor");
        
		// create new maps - the current maps may still be being used to generate alerts
		Map<Long, Map<String, Object>> newQueueMap = new HashMap<Long, Map<String, Object>>();
		// Two-level map: queueId, then resultId, then the queue call result row.
		Map<Long, Map<Integer, Map<String, Object>>> newQueueCallResultMap = new HashMap<Long, Map<Integer, Map<String, Object>>>();
		Map<Integer, Map<String, Object>> newCallResultMap = new HashMap<Integer, Map<String, Object>>();
		Map<String, Map<String, Object>> newMerchantBBWInMap = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> newMerchantBBWNotInMap = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> newSicBBWInMap = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> newSicBBWNotInMap = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> newArdBBWMap = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> newPosBBWMap = new HashMap<String, Map<String, Object>>();
		Map<String, Object> params = new HashMap<String, Object>();
		
		// refresh the call result map
		List<Map<String, Object>> callResults = (List<Map<String, Object>>)_dao.retrieveList("getCallResult", params, sorConn);
		// A later row with the same result_id replaces an earlier one in the call result map.
		_printDataTypes(callResults);
		for(Map<String, Object> data : callResults) {
			Integer resultId = (Integer)data.get("result_id");
			newCallResultMap.put(resultId, data);
		}
		
		// refresh the queue maps
		List<Map<String, Object>> queues = (List<Map<String, Object>>)_dao.retrieveList("getQueue", params, sorConn);
		_printDataTypes(queues);
		for(Map<String, Object> data : queues) {
			// Empty queue data is only logged as a warning below; the refresh still completes and
			// replaces the old cache with the empty map.
			Long queueId = (Long)data.get("queue_id");
			newQueueMap.put(queueId, data);
		}
		if (newQueueMap.size() == 0) {
			log.warn("No queue data available - Alert Engine cannot generate alerts");
		}
		
		// refresh the queue call result maps and a hash map of queue call result Id to queueId-resultId key
		Map<Long, String> queueIdResultIdMap = new HashMap<Long, String>();
		// queueIdResultIdMap translates a queue_call_result_id into the string key used by every
		// rule map, so it must be complete before the rule tables are read.
		List<Map<String, Object>> queueCallResults = (List<Map<String, Object>>)_dao.retrieveList("getQueueCallResult", params, sorConn);
		_printDataTypes(queueCallResults);
		for(Map<String, Object> data : queueCallResults) {
			Integer resultId = (Integer)data.get("result_id");
			Long queueId = (Long)data.get("queue_id");
			Long queueCallResultId = (Long)data.get("queue_call_result_id");
			// Key format is the queue id, a dash, then the result id; for example queue 7 and
			// result 3 give "7-3", the same string the getters build.
			queueIdResultIdMap.put(queueCallResultId, queueId+"-"+resultId);
			
			// Creates the inner map on first sight of a queue id, so each queue gets one map
			// holding all of its results.
			Map<Integer, Map<String, Object>> map = newQueueCallResultMap.get(queueId);
			if (map == null) {
				map = new HashMap<Integer, Map<String, Object>>();
				newQueueCallResultMap.put(queueId, map);
			} 
			map.put(resultId, data);  
		}
		if (newQueueCallResultMap.size() == 0) {
			log.warn("No queue call result data available - Alert Engine alert resurfacing may not work correctly");
		}
		
		// refresh the merchant bbw maps for merchant codes based on not in_ind
		List<Map<String, Object>> merchantBBW = (List<Map<String, Object>>)_dao.retrieveList("getMerchantBBW", params, sorConn);
		_printDataTypes(merchantBBW);
		// Each rule row is grouped under its queueId-resultId key and then keyed by
		// hct_term_cntry_code. A row whose queue_call_result_id is not in the translation map gets
		// a null key; the getters never look that key up, because they return null first when
		// either argument is null.
		for (Map<String, Object> data : merchantBBW) {
			Long queueCallResultId = (Long)data.get("queue_call_result_id");
			String merchCode = (String)data.get("hct_term_cntry_code");
			String notInInd = (String)data.get("not_in_ind");
			String queueIdResultId = queueIdResultIdMap.get(queueCallResultId);
			
			// "0" means the code belongs to the 'in' list and "1" to the 'not in' list; a row with
			// any other value, including null, is ignored.
			if ("0".equals(notInInd)) {
				Map<String, Object> map = newMerchantBBWInMap.get(queueIdResultId);
				if (map == null) {
					map = new HashMap<String, Object>();
					newMerchantBBWInMap.put(queueIdResultId, map);
				}
				// A repeated code under the same key keeps only the last row read.
				map.put(merchCode, data);
			} else if ("1".equals(notInInd)) {
				Map<String, Object> map = newMerchantBBWNotInMap.get(queueIdResultId);
				if (map == null) {
					map = new HashMap<String, Object>();
					newMerchantBBWNotInMap.put(queueIdResultId, map);
				}
				map.put(merchCode, data);
			}
		}
		
		
		// refresh the sic bbw maps
		List<Map<String, Object>> sicBBW = (List<Map<String, Object>>)_dao.retrieveList("getSicBBW", params, sorConn);
		_printDataTypes(sicBBW);
		// Same grouping as the merchant rows, but the inner key is the hcta_mer_mcc value.
		for (Map<String, Object> data : sicBBW) {
			Long queueCallResultId = (Long)data.get("queue_call_result_id");
			String sicValue = (String)data.get("hcta_mer_mcc");
			String notInInd = (String)data.get("not_in_ind");
			String queueIdResultId = queueIdResultIdMap.get(queueCallResultId);
			
			if ("0".equals(notInInd)) {
				Map<String, Object> map = newSicBBWInMap.get(queueIdResultId);
				if (map == null) {
					map = new HashMap<String, Object>();
					newSicBBWInMap.put(queueIdResultId, map);
				}
				map.put(sicValue, data);
			} else if ("1".equals(notInInd)) {
				Map<String, Object> map = newSicBBWNotInMap.get(queueIdResultId);
				if (map == null) {
					map = new HashMap<String, Object>();
					newSicBBWNotInMap.put(queueIdResultId, map);
				}
				map.put(sicValue, data);
			}
		}
		
		// Action rows have no in/not-in split: each is grouped by queueId-resultId and keyed by
		// rrr_action_code.
		List<Map<String, Object>> ardBBW = (List<Map<String, Object>>)_dao.retrieveList("getArdBBW", params, sorConn);
		_printDataTypes(ardBBW);
		for (Map<String, Object> data : ardBBW) {
			Long queueCallResultId = (Long)data.get("queue_call_result_id");
			String rrrActionCode = (String)data.get("rrr_action_code");
			String queueIdResultId = queueIdResultIdMap.get(queueCallResultId);
			
			Map<String, Object> map = newArdBBWMap.get(queueIdResultId);
			if (map == null) {
				map = new HashMap<String, Object>();
				newArdBBWMap.put(queueIdResultId, map);
			}
			map.put(rrrActionCode, data);
		}
		
		// refresh the POS bbw maps
		List<Map<String, Object>> posBBW = (List<Map<String, Object>>)_dao.retrieveList("getPosBBW", params, sorConn);
		_printDataTypes(posBBW);
		// POS rows are grouped by queueId-resultId and keyed by ucm_pos, with later duplicates
		// replacing earlier ones.
		for (Map<String, Object> data : posBBW) {
			Long queueCallResultId = (Long)data.get("queue_call_result_id");
			String ucmPos = (String)data.get("ucm_pos");
			String queueIdResultId = queueIdResultIdMap.get(queueCallResultId);
			
			Map<String, Object> map = newPosBBWMap.get(queueIdResultId);
			if (map == null) {
				map = new HashMap<String, Object>();
				newPosBBWMap.put(queueIdResultId, map);
			}
			map.put(ucmPos, data);
		}

		// time to update the current maps with the new structures
		queueUpdateTimestamp = new Date();		
		// The old maps are never changed, only replaced by these assignments, so a caller already
		// holding an old map keeps a consistent view of it.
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
	
	/**
	 * Returns null until the first refreshQueueData has finished.
	 */
	public Date getQueueUpdateTimestamp() {
		return queueUpdateTimestamp;
	}

	// Get deployed rules for buildId and tenant root, cached per build and tenant
	public synchronized List<Map<String, Object>> getDeployedRules(Integer buildId, Integer tenantRootMultiOrg) throws ServiceException {

		// BuildTenant is the cache key, so a cache hit depends on its equals and hashCode treating
		// the same build and tenant ids as equal.
		BuildTenant bt = new BuildTenant(buildId, tenantRootMultiOrg);
		
		List<Map<String, Object>> rules = deployedRules.get(bt);
		// On a cache miss it first asks the server to reload queues and rules, then queries the
		// rules and stores them. Because the method is synchronized, two threads asking for the
		// same new build and tenant run the reload and query once, and the second thread reads the
		// cached list.
		if (rules == null) {
			// reload queues and rules before loading the rules of a new build and tenant
			Server.getInstance().reloadQueueAndRules();
		
			Connection sorConn = ServiceFactory.getThreadLocalConnection("sor");
			Map<String, Object> parms = new HashMap<String, Object>();
			parms.put("buildId", buildId);
			parms.put("tenant_multi_org_id", tenantRootMultiOrg);
			rules = (List<Map<String, Object>>)_dao.retrieveList("getDeployedRules", parms, sorConn);
			deployedRules.put(bt, rules);
		}
		
		// Logged on every call, whether the rules came from the cache or from the query just run.
		log.info("Rule data for build " + buildId + " and tenant ID " + tenantRootMultiOrg + " has been loaded from the SOR.");
		
		return rules;
	}

	/**
	 * Builds the same "queueId-resultId" key as refreshQueueData, so queue 7 and result 3 look up
	 * "7-3". Returns a map from merchant code to its row, or null when no row matched or either
	 * argument is null.
	 */
	public Map<String, Object> getMerchantBBWIn(Long queueId, Integer resultId) {
		if (queueId != null && resultId != null) {
			String key = queueId+"-"+resultId;
			return merchantBBWInMap.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Same key rule as getMerchantBBWIn, reading the 'not in' merchant map.
	 */
	public Map<String, Object> getMerchantBBWNotIn(Long queueId, Integer resultId) {
		if (queueId != null && resultId != null) {
			String key = queueId+"-"+resultId;
			return merchantBBWNotInMap.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Returns the SIC values in the 'in' list for that queue and result, keyed by SIC value, or
	 * null.
	 */
	public Map<String, Object> getSicBBWIn(Long queueId, Integer resultId) {
		if (queueId != null && resultId != null) {
			String key = queueId+"-"+resultId;
			return sicBBWInMap.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Same key rule, reading the 'not in' SIC map.
	 */
	public Map<String, Object> getSicBBWNotIn(Long queueId, Integer resultId) {
		if (queueId != null && resultId != null) {
			String key = queueId+"-"+resultId;
			return sicBBWNotInMap.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Returns the action rows for that queue and result keyed by action code, or null.
	 */
	public Map<String, Object> getArdBBW(Long queueId, Integer resultId) {
		if (queueId != null && resultId != null) {
			String key = queueId+"-"+resultId;
			return ardBBWMap.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Returns the POS rows for that queue and result keyed by ucm_pos, or null.
	 */
	public Map<String, Object> getPosBBW(Long queueId, Integer resultId) {
		if (queueId != null && resultId != null) {
			String key = queueId+"-"+resultId;
			return posBBWMap.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Reads whichever queue map the last refresh installed.
	 */
	public Map<String, Object> getQueue(Long queueId) {
		return queueMap.get(queueId);
	}
	
	/**
	 * Returns the live cached map itself; a later refresh replaces the field but leaves this
	 * returned map unchanged.
	 */
	public Map<Long, Map<String, Object>> getQueues() {
		return queueMap;
	}

	/**
	 * Null when the queue has no call results or the queue has no row for that result id.
	 */
	public Map<String, Object> getQueueCallResult(Long queueId, Integer resultId) {
		Map<Integer, Map<String, Object>> callResults = queueCallResultMap.get(queueId); 
		return (callResults != null) ? callResults.get(resultId) : null;
	}

	/**
	 * Looks up the call result row by result_id in the cached map.
	 */
	public Map<String, Object> getCallResult(Integer resultId) {
		return callResultMap.get(resultId);
	}

	/**
	 * Every failure, including a missing connection, is rethrown as DataAccessRuntimeException.
	 */
	public List<Map<String, Object>> getAlertForContact(String contactValue, String contactType, int tenantMultiOrgId) {
		Connection con = null;
		try {
			
			con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null)
		       throw new IllegalStateException(" A valid connection object is required");
			
			List<Map<String, Object>> alert = _alertDao.getAlertByContact(tenantMultiOrgId, contactValue, contactType, con);
			return alert;
	    }
	    catch ( Throwable t) {
		   throw new DataAccessRuntimeException(t);
	    }
		finally {
			// The commit runs whether the query succeeded or failed, and a failed commit is
			// ignored, so the caller still gets the result or the original wrapped error.
			if (con != null) {
				try {
					con.commit();
				}
				catch (SQLException ex) {
					// trap exception
				}	
			}
		}
	}
	
	/**
	 * Works like getAlertForContact, but looks alerts up by alert type and value through
	 * getAlertByAlert.
	 */
	public List<Map<String, Object>> getAlertForType(String alertType, String alertValue, int tenantMultiOrgId) {
		Connection con = null;
		try {
			
			con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null) 
		       throw new IllegalStateException(" A valid connection object is required");
			
			List<Map<String, Object>> alerts = _alertDao.getAlertByAlert(tenantMultiOrgId, alertType, alertValue, con);
			return alerts;
	    }
	    catch ( Throwable t) {
		   throw new DataAccessRuntimeException(t);
	    }
		finally {
			if (con != null) {
				try {
					con.commit();
				}
				catch (SQLException ex) {
					// trap exception
				}	
			}
		}
	}
	
	/**
	 * This overload passes the whole criteria map to getAlertByType. It has the same wrapping and
	 * commit-in-finally rules as the other lookups.
	 */
	public List<Map<String, Object>> getAlertForType(Map<String, String> params, int tenantMultiOrgId) {
		Connection con = null;
		try {
			
			con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null)
		       throw new IllegalStateException(" A valid connection object is required");
			
			List<Map<String, Object>> alerts = _alertDao.getAlertByType(tenantMultiOrgId,params, con);
			return alerts;
	    }
	    catch ( Throwable t) {
		   throw new DataAccessRuntimeException(t);
	    }
		finally {
			if (con != null) {
				try {
					con.commit();
				}
				catch (SQLException ex) {
					// trap exception
				}	
			}
		}
	}

	/**
	 * Returns whatever the "getGmtOffset" query yields for that contact and tenant, cast to
	 * Double, so it can be null.
	 */
	public Double getGmtOffset(String contact, String contactType, Integer rootMultiOrg) {
		Connection con = ServiceFactory.getThreadLocalConnection("sor");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contact_value", contact);
		params.put("contact_type", contactType);
		params.put("tenant_multi_org_id", rootMultiOrg);
		return (Double)_dao.retrieve("getGmtOffset", params, con);
	}

	// Create a new alert and associated alert action. The data map is updated with keys: alert_id and alert_action_id.
	public Map<String, Object> createAlert(Map<String, Object> data) {
		// One timestamp is shared by all six date columns, so a new alert starts with them all
		// equal.
		Date date = new Date();
		data.put("create_timestamp", date);
		data.put("lstupdt_timestamp", date);
		data.put("next_service_timestamp", date);
		data.put("queue_entry_timestamp", date);
		data.put("system_service_timestamp", date);
		data.put("user_service_timestamp", date);
		// Inserts the alert row and then the action row on the same connection without committing
		// between them. If either insert fails, its helper rolls back, so neither row is kept.
		Long value = createNakedAlert(data);
		
		if (log.isDebugEnabled())
			log.debug("Alert created with surrogate key: "+value);
		
		data.put("alert_id", value);
		// Runs with commit false, so the commit below covers both the alert and its action in one
		// transaction.
		_createAlertAction(data, false);
		
		Connection con = ServiceFactory.getThreadLocalConnection("sor");
		if (con == null)
		   throw new IllegalStateException(" A valid connection object is required");
		
		try {
			// On success the returned map also holds alert_id, alert_action_id, strategy_id when
			// the queue is known, and the action defaults.
			con.commit();
			return data;
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (Throwable t) {
			}
			throw new DataAccessRuntimeException("Error creating alert", e);
            }		
	}
	
	/**
	 * Inserts only the alert row and returns the generated key; it never commits, so the caller
	 * must. Any failure rolls back the whole connection before being wrapped.
	 */
	protected Long createNakedAlert(Map<String, Object> data) {
		Connection con = null;
		try {
			
			con = ServiceFactory.getThreadLocalConnection("sor");			
			if (con == null) {
	           throw new IllegalStateException(" A valid connection object is required"); 
			}
			
			Long key = _alertDao.createAlert(data, con);
			if (log.isDebugEnabled())
				log.debug("New Alert created with key "+key+" ,alert type:  "+data.get("alert_type")+" ,value "+data.get("alert_value"));
	      
			return key;
		} catch ( Throwable t) {
			if (con != null) {
				try {
				  con.rollback();
				  log.info("Transaction rollback performed due to error "+t.getMessage());
			    } catch (Exception e1) {
				   log.error("Error rolling back  alert creation. ", e1);
			    }	
			}
			 
			throw  new DataAccessRuntimeException(t);
		
		}
		
	}
	
	/**
	 * Public entry point that creates an action and commits it at once.
	 */
	public Map<String, Object> createAlertAction(Map<String, Object> data) {
		return _createAlertAction(data,true);
	}
	
	// Updates data Map with alert_action_id
	public Map<String, Object> _createAlertAction(Map<String, Object> data, boolean commit) {
		// Every sent and contacted indicator starts as "0" for a new action.
		Date actionTimestamp = new Date();
		data.put("action_timestamp", actionTimestamp);
		data.put("sent_sms_ind", "0");
		data.put("sent_email_ind", "0");
		data.put("sent_letter_ind", "0");
		data.put("contact_work_phone_ind", "0");
		data.put("contact_home_phone_ind", "0");
		data.put("contact_mobile_phone_ind", "0");
		data.put("failed_contact_ind", "0");
		// strategy_id is copied from the cached queue row when queue_id is set and that queue is
		// cached; otherwise any strategy_id already in data is kept.
		Object queueId = data.get("queue_id");
		if (queueId != null) {
			Map<String, Object> queue = getQueue((Long)queueId);
			if (queue != null)
				data.put("strategy_id", queue.get("strategy_id"));
		}
		// Must run after alert_id is in the map when called from createAlert, because the action
		// row uses the same data map.
		Long value = createNakedAlertAction(data);
		if (log.isDebugEnabled())
				log.debug("Alert action created with surrogate key: "+value);

		data.put("alert_action_id", value);
		// Only createAlertAction and updateAlert commit here; createAlert passes false and commits
		// once itself.
		if (commit) {		
			Connection con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null)
			   throw new IllegalStateException(" A valid connection object is required");
			  
			try {
				con.commit();
			} catch (SQLException e) {
				try {
					con.rollback();
				} catch (Throwable t) {
				}
				throw new DataAccessRuntimeException("Error creating alert", e);
            }
		}

		return data;
	}

	
	/**
	 * Inserts one action row and returns its key without committing; on any failure it rolls back
	 * and rethrows as DataAccessRuntimeException.
	 */
	protected Long createNakedAlertAction(Map<String, Object> data) {
		Connection con = null;
		try {
			
			con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null)
		       throw new IllegalStateException(" A valid connection object is required");
			
			Long key = _alertDao.createAlertAction(data,con);
			if (log.isDebugEnabled())
				log.debug("New alert action created with key "+key+" ,alert type:  "+data.get("alert_type")+" ,value "+data.get("alert_value"));
	       
			return key;
	    }
	    catch ( Throwable t) {
		  if (con != null) {
			  try {
				  con.rollback();
				  log.info("Transaction rollback performed due to error "+t.getMessage());
			  }
			  catch (Exception e1) {
				 log.error("Error rolling back  alert action creation. ", e1);
			  }
		   }			 
		   throw  new DataAccessRuntimeException(t);
		} 		
	}


	// Update an alert and, except for tran amt updates, create an alert action. Updates data Map with alert_action_id.
	public Map<String, Object> updateAlert(Map<String, Object> data) throws ServiceException
     {
		// Applies the lstupdt_nbr rule for the action type, runs the matching DAO update, and then
		// either adds an alert action with a commit or, for TRAN AMT updates, only commits.
		Date date = new Date();
		String actionType = (String)data.get("action_type");
		
		Integer newLstupdtNbr = (Integer) data.get("lstupdt_nbr");
		
		// Counter rules: INITCLOSED sets new_lstupdt_nbr to 0, and AUTO CLOSE leaves it unset. Any
		// other type adds one, so 5 becomes 6, null becomes 1, and 32767 (Short.MAX_VALUE) wraps
		// to 0.
		if ("INITCLOSED".equals(actionType)) {
			//LSTUPDT_NBR for the newly created alert starts from zero
			newLstupdtNbr = new Integer(0);
			data.put("new_lstupdt_nbr", newLstupdtNbr);			
		}else if ("AUTO CLOSE".equals(actionType)) {
			//LSTUPDT_NBR for the AUTO-CLOSED ALERT IS NOT INCREMENTED
		}else {
			if (newLstupdtNbr != null && newLstupdtNbr.intValue() == Short.MAX_VALUE) {
				newLstupdtNbr = new Integer(0);			
			} else {
				newLstupdtNbr = newLstupdtNbr!= null ? new Integer(newLstupdtNbr.intValue() + 1) : new Integer(1);		
			}
			data.put("new_lstupdt_nbr", newLstupdtNbr);
		}
		
		// Each action type stamps its own set of timestamps before the update. An unknown type
		// throws ServiceException before anything is written.
		if ("INITCLOSED".equals(actionType)) {
			data.put("create_timestamp", date);
			data.put("lstupdt_timestamp", date);
			data.put("next_service_timestamp", date);
			data.put("queue_entry_timestamp", date);
			data.put("system_service_timestamp", date);
			data.put("user_service_timestamp", date);
			updateNakedAlert("updateAlertClosed", data);
		} else if ("UPDTALERT Q-UP".equals(actionType)) {
			data.put("lstupdt_timestamp", date);
			data.put("next_service_timestamp", date);
			data.put("queue_entry_timestamp", date);
			updateNakedAlert("updateAlertQueue", data);
		} else if ("UPDTALERT RESURFACE".equals(actionType)) {
			data.put("lstupdt_timestamp", date);
			data.put("next_service_timestamp", date);
			updateNakedAlert("updateAlertResurface", data);
		}else if ("UPDTALERT HWM".equals(actionType) || "UPDTALERT SCORE".equals(actionType) || "UPDTALERT TRAN AMT".equals(actionType)) {
			data.put("lstupdt_timestamp", date);
			updateNakedAlert("updateAlertOther", data);
			if (log.isDebugEnabled()) {
			   log.debug("Alert  "+data.get("alert_id")+" updated successfully");
			}
		}else if ("AUTO CLOSE".equals(actionType)) {
			// Auto close clears the strategy and pushes the next service time to the far-future
			// date from init.
			data.put("lstupdt_timestamp", date);
			data.put("strategy_id", null);
			data.put("next_service_timestamp", maxUpdateDate);
			updateNakedAlert("updateAlertClose", data);
		}else {
			throw new ServiceException("Unsupported alert action type: "+actionType);
		}
						
		// lstupdt_nbr is overwritten with the computed value, so for AUTO CLOSE it keeps the
		// incoming value unchanged.
		data.put("lstupdt_nbr", newLstupdtNbr);
		// createAlertAction commits the update and the new action together; TRAN AMT has no
		// action, so it is committed directly.
		if (!"UPDTALERT TRAN AMT".equals(actionType)) {
			createAlertAction(data);
		}else {
			// no alert action for this type - just commit the transaction
			Connection con = ServiceFactory.getThreadLocalConnection("sor");
			if (con == null)
			   throw new IllegalStateException(" A valid connection object is required");
			  
			try {
				con.commit();
			} catch (SQLException e) {
				try {
					con.rollback();
				} catch (Throwable t) {
				}
				throw new DataAccessRuntimeException("Error creating alert", e);
            }
		}
		
		return data;
	}
	
	/**
	 * The DAO update is chosen from the action_type in data. HWM, SCORE, TRAN AMT and any other
	 * type go to updateAlertOther.
	 */
	protected void updateNakedAlert(String command, Map<String, Object> data) {	
		Connection con = null;
	    try {
	    	
	    	con = ServiceFactory.getThreadLocalConnection("sor");
	    	if (con == null) {
              throw new IllegalStateException(" A valid connection object is required");	    		
	    	}
	    	
	    	String actionType = (String)data.get("action_type");
	    	if ("INITCLOSED".equals(actionType)) {
	    	  _alertDao.updateAlertClosed(data,con);	  
	    	  
	    	}else if ("UPDTALERT Q-UP".equals(actionType)) {
	    	  _alertDao.updateAlertQueue(data, con);	
	    	  
	    	}else if ("UPDTALERT RESURFACE".equals(actionType)) {
	    	  _alertDao.updateAlertResurface(data, con);	  
	      	  
	    	}else if ("AUTO CLOSE".equals(actionType)) {
	    	  _alertDao.updateAlertAutoClose(data, con);
	    	  
	    	}else {
		      _alertDao.updateAlertOther(data, con);    
	    	}	    	
	    }
		catch ( NoRecordsUpdatedException e) {
		  // NoRecordsUpdatedException is rethrown as it is after rollback, so callers can tell a
		  // missed update from other failures.
		  if (con != null) {
             try {
      		     con.rollback();
			 } catch (Exception e1) {
		         log.error("Error rolling back  alert update ",e1);	     
			 } 
		  }
		  throw e;
	    }
		catch ( Throwable t) {
           // Any other failure is rolled back and then wrapped in DataAccessRuntimeException.
           if (con != null) {
             try {
      		     con.rollback();
		         log.info("Alert rollback performed due to error "+t.getMessage());
			 } catch (Exception e1) {
		         log.error("Error rolling back  alert update ",e1);	     
			 } 
	       }
           throw new  DataAccessRuntimeException(t);
	   } 		
	}
	
	// exercises the getDeployedRules service
	public static void main(String[] args) throws Exception {
		// Loads the "UnitTest" configuration before the service factory is used.
		Controller.loadConfigProperties("UnitTest");
		AlertService alertService = ServiceFactory.getInstance().getAlertService();
		// Prints only the first rule, so an empty rule list ends in an IndexOutOfBoundsException.
		List<Map<String,Object>> rules = alertService.getDeployedRules(50332, 50);
		System.out.println(rules.get(0));
	}

	/**
	 * Reads only the map built in init.
	 */
	public MultiOrg getMultiOrg(Integer multiOrgId) throws ServiceException {
		return multiOrgMap.get(multiOrgId);
	}

	/**
	 * Returns -1 when the id is null, the org is not in the map, or the org has no tenant id. The
	 * Float is cut to an int, so 12.9 looks up org 12.
	 */
	public Integer getTenantRootMultiOrgId(Float multiOrgId) throws ServiceException {
		Integer tenantRootMultiOrgId = -1;
		if (multiOrgId != null) {
			MultiOrg mo = this.getMultiOrg(multiOrgId.intValue());
			if (mo != null && mo.getTenantId() != null) {
				tenantRootMultiOrgId = mo.getTenantId();
			}
		}

		return tenantRootMultiOrgId;
	}
	
}
