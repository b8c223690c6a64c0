/*
 * Provides the rules service's data access for rule estimates, their SAS code and logs, multi-org
 * nodes and their models, configuration properties, queues, rule types, actions and dictionaries.
 * Most methods build a parameter map and pass it with a named query to the inherited _dao.
 * Properties resolve through a 60-second cache held in this instance, then a DebugOverRider
 * override, then the database, and the boolean and numeric readers sit on top of that. SAS code
 * and logs are read from RESULTS tables through getTableRows and reduced to a list of LINE values,
 * which getEstimateSasCode joins and getEstimateSasLog wraps in a SasLogRaptorImpl.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.Model;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.rules.Property;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service methods for estimates, SAS code and logs, multi-org nodes, properties, queues, rule types, actions and
 * dictionaries.
 */
public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

	/**
	 * Filled by getRuleTypes on its first call and then returned as is.
	 */
	private List ruleTypes;
	/**
	 * Rule type id to action list, read by getActions.
	 */
	private HashMap actionsMap = new HashMap();
	/**
	 * Cached property values, keyed by the bare name for getProperty(name, default) and by "type
	 * subtype name" for the typed variant; blank results are stored as "".
	 */
	private Map<String, String> propertyCache = new HashMap<String, String>();
	/**
	 * Time in milliseconds when each propertyCache entry was stored, under the same key; an entry
	 * is reused for up to 60000 ms.
	 */
	private Map<String, Long> propertyCacheCreateTS = new HashMap<String, Long>();
	private final Log log = LogFactory.getLog(((Object) this).getClass().getName());

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getEstimates(java.util.List, com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem)
	 */
	@Override
	public List getEstimates(List estimateIds, BusinessUnitItem businessUnit) throws ServiceException {
		Map params = new HashMap();
		params.put("estimateIds", estimateIds);
		// businessUnit must be non-null here, unlike in the userId variant, because getBuId is
		// called on it.
		params.put("businessUnitId", businessUnit.getBuId());
		List estimates = _dao.retrieveList("getEstimateForIds", params);
		return estimates;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getEstimates(java.lang.String,
	 *      com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem)
	 */
	@Override
	public List getEstimates(String userId, BusinessUnitItem businessUnit) throws ServiceException {
		Map params = new HashMap();
		params.put("userId", userId);
		// With no business unit, the query gets only userId and no businessUnitId key.
		if (businessUnit != null)
			params.put("businessUnitId", businessUnit.getBuId());
		List estimates = _dao.retrieveList("getEstimates", params);
		return estimates;
	}

	/**
	 * Scans the estimate's SAS log messages and updates the estimate's status from them.
	 * 
	 * @param estimate
	 *            the estimate. If null, the routine returns immediately
	 * @param rescanFailures
	 *            if true rescan estimates whose status is Failed as well as estimates whose status is Stopped
	 */
	private void setEstimateStatusFromLogIfNotDoneSoYet(final RuleEstimate estimate, boolean rescanFailures)
			throws ServiceException {
		if (estimate != null) {

			// A null status becomes "", so it matches neither Stopped nor Failed and nothing is
			// rescanned.
			String status = estimate.getStatus();
			status = status == null ? "" : status.trim();
			// Only Stopped estimates are rescanned, plus Failed ones when rescanFailures is true;
			// all other statuses are left untouched.
			if (status.trim().equals("Stopped") || (rescanFailures && status.trim().equals("Failed"))) {
				try {
					Integer firedCount = estimate.getTransactionFiredCount();
					Integer tranCount = estimate.getTransactionCount();
					// A fired count of -1 with a transaction count of 0 is normalised to 0; any
					// other pair, including nulls, is written back unchanged.
					if (firedCount != null && tranCount != null && tranCount.intValue() == 0
							&& firedCount.intValue() == -1) {
						// No transactions were read, so a fired count of -1 becomes 0.
						estimate.setTransactionFiredCount(0);
					} else {
						estimate.setTransactionFiredCount(firedCount);
					}

					Estimator est = new Estimator();
					// Collects the error messages for this estimate from the webapp and SAS IOM
					// result directories, using the estimate's thread count.
					final List<String> errorMessages = est.getErrorMessages(new Integer(estimate.getId().intValue()),
							getResultDirectory("estimate_results_dir_webapp"),
							getResultDirectory("estimate_results_dir_sasiom"), this, estimate.getThreadCount());
					final int errorCount2 = errorMessages.size();

					// possibly fix the status depending on the error messages:
					// status goes from stopped to completed or failed,
					// but if a "File is not available" message pops up, it stays stopped
					if (errorCount2 == 0) {
						estimate.setStatus("Completed");
					} else {
						// indexOf uses equals, so this matches only a message that is exactly this
						// text, not one that has an estimate number after it.
						final int notAvailIndex = errorMessages
								.indexOf("ERROR: File is not available for estimate number ");
						if (0 <= notAvailIndex) {
							// Leave estimate as Stopped, and only log a
							// message.
							if (log.isDebugEnabled())
								log.info("Estimate " + estimate.getId() + ": " + errorMessages.get(notAvailIndex));
						} else {
							if (log.isDebugEnabled())
								log.info("Estimate " + estimate.getId() + " stopped: errorCount=" + errorCount2
										+ "\r\n" + StringUtils.join(errorMessages, "\r\n"));
							// Any other error list marks the estimate Failed.
							estimate.setStatus("Failed");
						}
					}
				} catch (Throwable th) {
					// The error is logged and the status keeps whatever value it had before the
					// failure, which the finally block then persists unless it is Stopped.
					log.error("Unable to scan SAS log of estimate " + estimate.getId() + ": " + th.getMessage());
				} finally {
					// Do not update the status Stopped on the database
					if (!StringUtil.equalsIgnoreTrailingSpaces("Stopped", estimate.getStatus()))
						_dao.update("updateEstimate", estimate);
				}
			}
		}
	}

	@Override
	public String getEstimateSasCode(Integer estimateId, String userName) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering getEstimateSasCode " + estimateId);
		// The "codeview" table holds the estimate's SAS code, one line per row.
		Collection codeLines = getEstimateSasFile(estimateId, "codeview", userName);
		StringBuffer sb = new StringBuffer();
		for (Iterator lineIter = codeLines.iterator(); lineIter.hasNext();) {
			// Every line, the last included, ends with CRLF, so ["a", "b"] gives "a\r\nb\r\n" and
			// an empty result gives "\r\n".
			sb.append(lineIter.next() + "\r\n");
		}
		if (log.isDebugEnabled())
			log.info("Exiting getEstimateSasCode " + sb.length());
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection getEstimateSasFile(Integer estimateId, String fileType, String userName) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering getEstimateSasFile " + estimateId + " " + fileType);
		Collection rows = null;
		try {
			// Reads the RESULTS table for fileType from row 1 with no row limit or filter,
			// initialised as an "estimation" for this estimate number.
			rows = getTableRows("RESULTS." + fileType, new Integer(1)/* firstRow */, null/* rowCount */,
					null/* filter */, "estimation"/* initType */, estimateId/* initNumber */, userName, null);
		} catch (Throwable th) {
			// Any failure becomes a single row whose LINE is an error text naming the table, so
			// callers get a readable line instead of an exception.
			Map line = new HashMap();
			line.put("LINE", "ERROR: Unable to access RESULTS." + fileType.toUpperCase());
			rows = new ArrayList();
			rows.add(line);
		}
		ArrayList lines = new ArrayList();
		if (rows == null || rows.size() == 0) {
			// An empty or null result still yields one empty line, so callers never get an empty
			// collection.
			lines.add("");
		} else {
			for (Iterator rowIter = rows.iterator(); rowIter.hasNext();) {
				// Each row must be a HashMap; its LINE value is taken as is, even when it is null.
				lines.add(((HashMap) rowIter.next()).get("LINE"));
			}
			if (log.isDebugEnabled())
				log.info("Log lines: " + lines.size() + lines);
		}
		if (log.isDebugEnabled())
			log.info("Exiting getEstimateSasFile " + lines.size());
		return lines;
	}

	@Override
	public String getDecoratedEstimateSasLog(Integer estimateId, String userName)
			throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering getDecoratedEstimateSasLog " + estimateId);
		// Builds the log through getEstimateSasLog and returns its decorated rendering.
		return getEstimateSasLog(estimateId, userName).getDecoratedLog();
	}

	@Override
	public SasLogRaptorImpl getEstimateSasLog(Integer estimateId, String userName) throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering getEstimateSasLog " + estimateId);
		// The "logview" table holds the estimate's SAS log lines.
		Collection logLines = getEstimateSasFile(estimateId, "logview", userName);
		SasLogRaptorImpl sasLog = new SasLogRaptorImpl();
		// The array store needs every LINE value to be a String or null; the error and empty
		// placeholder lines are Strings.
		sasLog.setLogLines((String[]) logLines.toArray(new String[0]));
		if (log.isDebugEnabled())
			log.info("Exiting getEstimateSasLog " + logLines.size());
		return sasLog;
	}

	/**
	 * Parses obj's text as an int and returns standby on any failure: null gives standby through
	 * the caught NullPointerException, "42" gives 42, and " 42" or "4.2" give standby because
	 * parseInt does not trim or accept decimals.
	 */
	public int getIntegerSafely(Object obj, int standby) {
		int value = standby;
		try {
			value = Integer.parseInt(obj.toString());
		} catch (Throwable th) {
			value = standby;
		}
		return value;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getLocalVariables()
	 */
	@Override
	public Collection getLocalVariables() throws ServiceException {
		return null;
	}

	@Override
	public Model getModel(Integer id) throws ServiceException {
		Model model = (Model) _dao.retrieve("getModel", id);
		return model;
	}

	@Override
	public Model getModel(MultiOrgNode node, String type) throws ServiceException {
		// Delegates to the node, which holds its models by type code such as CHP or CHL.
		return node.getModel(type);
	}

	@Override
	public Model getModel(String lcid) throws ServiceException {
		return null;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getMultiOrgTranTypes()
	 */
	@Override
	public List getMultiOrgTranTypes() {
		return _dao.retrieveList("getMultiOrgTranTypes", null); // no parameters required
	}

	/**
	 * Walks the tree depth-first, putting each node before its children. A null id list keeps
	 * every node. Otherwise only listed nodes are kept, but the children of an excluded node are
	 * still visited, so with root 1 and child 2 and ids [2] the result is [node 2].
	 */
	private List _getNodeList(MultiOrgNode node, List<Integer> legalUserMorgIds) {
		List nodes = new ArrayList();
		if (legalUserMorgIds == null || legalUserMorgIds.contains(node.getId())) {
			nodes.add(node);
		}
		Iterator iter = node.getChildren().iterator();
		while (iter.hasNext()) {
			MultiOrgNode childNode = (MultiOrgNode) iter.next();
			nodes.addAll(_getNodeList(childNode, legalUserMorgIds));
		}
		return nodes;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getNode(java.lang.String)
	 */
	@Override
	public MultiOrgNode getNode(String name) throws ServiceException {
		MultiOrgNode node = (MultiOrgNode) _dao.retrieve("getMultiOrgNodeByName", name);
		return node;
	}

	@Override
	public MultiOrgNode getNodeByKey(String key) throws ServiceException {
		MultiOrgNode node = (MultiOrgNode) _dao.retrieve("getMultiOrgNodeByKey", key);
		return node;
	}

	@Override
	public void assignMultiOrgModels(MultiOrgNode node) throws ServiceException, OptimisticLockException {
		try {
			// Saves the challenger percentage first, then deletes all model assignments of the
			// node so the inserts below leave only the models the node now holds.
			_dao.update("updateMultiOrgChallengerPercentage", node);
			_dao.deleteMultiple("unassignMultiOrgNodeModel", node.getId());

			// One map is reused for both assignments; model_id and model_type_code are overwritten
			// for the challenger after the champion has been written.
			HashMap params = new HashMap();
			params.put("multi_org_id", node.getId());
			params.put("lastUpdateUser", getUser());

			// Each of the champion (CHP) and challenger (CHL) models is assigned only when the
			// node has one.
			Model champion = node.getModel("CHP");
			if (champion != null) {
				params.put("model_id", champion.getId());
				String model_type = "CHP";
				params.put("model_type_code", model_type);
				_dao.update("assignMultiOrgNodeModel", params);
				log.debug("............MultiOrgNode/champion model Updated.");
			}
			Model challenger = node.getModel("CHL");
			if (challenger != null) {
				params.put("model_id", challenger.getId());
				String model_type = "CHL";
				params.put("model_type_code", model_type);
				_dao.updateMultiple("assignMultiOrgNodeModel", params);
				log.debug("............MultiOrgNode/challenger model Updated.");
			}
		} catch (NoRecordsUpdatedException e) {
			// A NoRecordsUpdatedException from any of these calls is reported as an optimistic
			// lock conflict; earlier statements in the method are not undone here.
			throw new OptimisticLockException(
					"The multi org node could not be saved at this time.  Most likely it has been modified or deleted by someone else.");
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getTransactionDefinitionForAcronym(String acronym) throws ServiceException {
		Map params = new HashMap();
		params.put("acronym", acronym);
		return (Map<String, Object>) _dao.retrieve("getTransactionDefinition", params);
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getDistinctPropertySubTypes(java.lang.String)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<String> getDistinctPropertySubTypes(String propertyType) throws ServiceException {
		List<String> subTypes = (List<String>) _dao.retrieveList("getDistinctPropertySubTypes", propertyType);
		return subTypes;
	}

	@Override
	public synchronized String getProperty(String propertyName, String propertyType, String propertySubType)
			throws ServiceException {
		// A null default means a missing property resolves to "".
		return getProperty(propertyName, propertyType, propertySubType, null);
	}

	@Override
	public synchronized String getProperty(String propertyName, String propertyType, String propertySubType,
			String defaultValue) throws ServiceException {
		if (StringUtil.isEmptyIgnoreSpace(propertyName)) {
			throw new java.lang.IllegalArgumentException("Invalid property requested: " + propertyName);
		}
		// The cache key joins type, subtype and name with spaces, so null parts appear as "null",
		// for example "null null timeout".
		String propertySpec = propertyType + " " + propertySubType + " " + propertyName;

		// use the cached value unless it is missing or older than 60 seconds
		String propValue = (String) propertyCache.get(propertySpec);
		long cacheAge = -1;
		// An absent entry reloads at once and leaves cacheAge at -1. Otherwise the age decides:
		// stored at 0 ms and read at 59000 ms is reused, while a read at 60001 ms reloads.
		if ((propValue == null)
				|| ((cacheAge = System.currentTimeMillis() - ((Long) propertyCacheCreateTS.get(propertySpec))
						.longValue()) > 60000)) {

			// look up the override property
			propValue = DebugOverRider.getProperty(propertySpec);
			Property prop = null;
			if (StringUtil.isEmptyIgnoreSpace(propValue)) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("propertyName", propertyName);
				params.put("propertyType", propertyType);
				params.put("propertySubType", propertySubType);
				try {
					prop = (Property) _dao.retrieve("getPropertyByType", params);
				} catch (Throwable th) {
					log.error("Exception looking up property: " + params + "\n" + th.getMessage());
					th.printStackTrace();
					// A failed lookup is retried once; a second failure propagates to the caller.
					prop = (Property) _dao.retrieve("getPropertyByType", params);
				}
				// No matching row falls back to defaultValue.
				propValue = (prop == null) ? defaultValue : prop.getValue();
			}
			if (StringUtil.isEmptyIgnoreSpace(propValue)) {
				// Blank values are normalised to "" and cached like any other, so a missing
				// property is not looked up again for 60 seconds.
				propValue = "";
			}
			// store it to cache for 60 seconds
			propertyCache.put(propertySpec, propValue);
			propertyCacheCreateTS.put(propertySpec, System.currentTimeMillis());
		} else {
			if (log.isDebugEnabled()) {
				// Names containing "password" in any case have their value masked in the debug
				// output.
				if (propertyName.toLowerCase().contains("password")) {
					log.info("Use cached property " + propertyName + "=XXXXXXXX cacheAge=" + cacheAge
							+ " propertyType=" + propertyType + " propertySubType=" + propertySubType);
				} else {
					log.info("Use cached property " + propertyName + "=" + propValue + " cacheAge=" + cacheAge
							+ " propertyType=" + propertyType + " propertySubType=" + propertySubType);
				}
			}
		}

		if (log.isDebugEnabled()) {
			if (propertyName.toLowerCase().contains("password")) {
				log.info("Property " + propertyName + "=XXXXXXXXX" + " propertyType=" + propertyType
						+ " propertySubType=" + propertySubType);
			} else {
				log.info("Property " + propertyName + "=" + propValue + " propertyType=" + propertyType
						+ " propertySubType=" + propertySubType);
			}
		}
		return propValue;
	}

	@Override
	public boolean getBooleanProperty(String propertyName) throws ServiceException {
		// Uses the untyped lookup with "" as the default.
		String prop = getProperty(propertyName);
		if (StringUtil.isEmptyIgnoreSpace(prop)) {
			return false;
		}
		// Only "true" in any case or "1", after trimming, count as true; "yes", "0" or a blank
		// value give false.
		boolean value = (prop.trim().equalsIgnoreCase("true") || prop.trim().equals("1"));
		if (log.isDebugEnabled()) {
			log.info("boolean property " + propertyName + "=" + prop + " " + value);
		}
		return value;
	}

	@Override
	public String getProperty(String propertyName) throws ServiceException {
		// Empty default, so a missing property comes back as "".
		return getProperty(propertyName, "");
	}

	@Override
	public synchronized String getProperty(String propertyName, String defaultValue) throws ServiceException {
		if (StringUtil.isEmptyIgnoreSpace(propertyName)) {
			throw new java.lang.IllegalArgumentException("Invalid property requested: " + propertyName);
		}
		// use the cached value unless it is missing or older than 60 seconds
		String propValue = (String) propertyCache.get(propertyName);
		long cacheAge = -1;
		if ((propValue == null)
				|| ((cacheAge = System.currentTimeMillis() - ((Long) propertyCacheCreateTS.get(propertyName))
						.longValue()) > 60000)) {

			// look up the override property
			propValue = DebugOverRider.getProperty(propertyName);
			if (StringUtil.isEmptyIgnoreSpace(propValue)) {
				Property prop = null;
				try {
					prop = (Property) _dao.retrieve("getProperty", propertyName);
				} catch (Throwable th) {
					log.error("Exception looking up property " + propertyName + "\n" + th.getMessage());
					// The partial stack trace is built from the first 12 frames, and the lookup is
					// then retried once; a second failure propagates.
					StringUtils.getPartialStackTrace(th, 12);
					prop = (Property) _dao.retrieve("getProperty", propertyName);
				}

				propValue = (prop == null) ? defaultValue : prop.getValue();
			}
			if (StringUtil.isEmptyIgnoreSpace(propValue)) {
				propValue = "";
			}
			// store it to cache for 60 seconds
			propertyCache.put(propertyName, propValue);
			propertyCacheCreateTS.put(propertyName, System.currentTimeMillis());
		} else {
			if (log.isDebugEnabled()) {
				if (propertyName.toLowerCase().contains("password")) {
					log.info("Use cached property " + propertyName + "=XXXXXXXX cacheAge=" + cacheAge);
				} else {
					log.info("Use cached property " + propertyName + "=" + propValue + " cacheAge=" + cacheAge);
				}
			}
		}

		if (log.isDebugEnabled()) {
			if (propertyName.toLowerCase().contains("password")) {
				log.info("Property " + propertyName + "=XXXXXXXXX");
			} else {
				log.info("Property " + propertyName + "=" + propValue);
			}
		}
		return propValue;
	}

	/**
	 * Gets a numeric property. In case of an invalid value, returns the default value and logs an error message.
	 * 
	 * @param propertyName
	 *            the property name
	 * @param defaultValue
	 *            the default value
	 */
	public long getNumericProperty(String propertyName, long defaultValue) throws ServiceException {
		String propStr = "";
		long prop = defaultValue;
		try {
			propStr = getProperty(propertyName);
			// The value is trimmed and parsed as a long, so "15 " gives 15, while "1.5" or "abc"
			// fail and the default is kept and logged.
			prop = (StringUtil.isEmptyIgnoreSpace(propStr)) ? defaultValue
					: (new java.lang.Long(propStr.trim())).longValue();
		} catch (Throwable ex) {
			// prop still holds defaultValue when parsing fails, so the message shows the value
			// actually returned.
			log.error("Error reading property " + propertyName + "=" + propStr + ", so using default value " + prop
					+ " " + ex);
		}
		return prop;
	}

	/**
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getQueueByName(java.lang.String)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map getQueueByName(String name) throws ServiceException {
		Map params = new HashMap();
		// The name is trimmed before lookup, so a null name throws a NullPointerException.
		params.put("queueName", name.trim());
		return (Map) _dao.retrieve("getQueueByName", params);
	}

	public boolean getListForeignBusinessUnits() throws AuthorizationException, ServiceException {
		// The privilege is checked only when the property is true, because && short-circuits.
		boolean listForeignBusinessUnits = getBooleanProperty("list_foreign_business_units_ind")
				&& _authorizationManager.isAuthorizedForPrivilege("UPDTCON");
		return listForeignBusinessUnits;
	}

	@SuppressWarnings("unchecked")
	public List getQueues() throws ServiceException {
		// Runs the same query as getQueueByName with no queueName parameter.
		return _dao.retrieveList("getQueueByName", new HashMap());
	}

	public String getWorkingRootMultiOrgNodeKey() {

		String nodeKey = null;
		try {
			// Looks up the multi-org node of the working business unit's root id and trims its
			// key.
			nodeKey = _multiOrgService
					.getMultiOrgNode(
							_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgId()).getKey()
					.trim();
		} catch (Exception e) {
			// Any failure is logged and null is returned, so callers must handle a null key.
			log.error(e.getMessage() + " exception attempting to access working business unit multiorg key");
			e.printStackTrace();
		}
		return nodeKey;
	}

	private String getCommaSeparatedValues(Collection list, boolean useQuotedSasName) {
		// A null or empty collection yields "*".
		if (list == null || list.size() <= 0)
			return "*";
		else {
			// when requested, each value is written as a quoted SAS name literal ("..."n)
			String sep = (useQuotedSasName) ? "\"" : "";
			StringBuffer buf = new StringBuffer();
			for (Iterator it = list.iterator(); it.hasNext();) {
				Object obj = it.next();
				buf.append(sep);
				buf.append(obj.toString());
				// The separator changes after the first item. Quoted, [A, B] gives "A"n, "B"n;
				// unquoted, it gives A,B.
				sep = (useQuotedSasName) ? "\"n, \"" : ",";
			}
			buf.append((useQuotedSasName) ? "\"n" : "");
			return buf.toString();
		}
	}

	public Map getRuleCountsByUserForBU(Workflow[] workflows, BusinessUnitItem businessUnitItem) throws ServiceException {
		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("businessUnitId", businessUnitItem.getBuId());
		List results = _dao.retrieveList("getRuleCountsByUser", params);
		int total = 0;
		Map ruleCountMap = new HashMap();
		Iterator iter = results.iterator();
		while (iter.hasNext()) {
			Map result = (Map) iter.next();
			Integer count = (Integer) result.get("COUNT");
			// Maps each USERID to its COUNT and sums all counts into total; rows u1=3 and u2=4
			// give {u1=3, u2=4, all=7}.
			ruleCountMap.put(result.get("USERID"), count);
			total += count.intValue();
		}
		// The "all" entry is put after the loop, so it holds the sum over every returned row.
		ruleCountMap.put("all", new Integer(total));
		return ruleCountMap;
	}

	/*
	 * Gets the tenant multiorg node key for the root multiorg node of the working business unit.
	 */
	public String getTenantMultiOrgNodeKey() throws ServiceException {
		// Resolves the working business unit's root multi-org id and delegates to the overload
		// that takes an id.
		return getTenantMultiOrgNodeKey(_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgId());
	}

	@SuppressWarnings("unchecked")
	public Collection getRulesForQueueId(Integer id) throws ServiceException {

		Map params = new HashMap();
		// Rules in any of these four workflows are returned for the queue.
		Workflow[] workflows = { Workflow.PRODUCTION, Workflow.TESTING, Workflow.CODING, Workflow.DEACTIVATED };
		params.put("workflows", Arrays.asList(workflows));
		params.put("queueId", id);
		List rules = _dao.retrieveList("getRulesForQueue", params);
		return rules;
	}

	@SuppressWarnings("unchecked")
	public Collection getRuleTypes() throws ServiceException {

		// The first call loads the rule types and later calls return the same list without
		// querying; this method is not synchronized.
		if (ruleTypes == null) {
			ruleTypes = _dao.retrieveList("getRuleTypes", new HashMap());
		}
		return ruleTypes;
	}

	@SuppressWarnings("unchecked")
	public synchronized Collection getActions(Integer ruleTypeId) throws ServiceException {
		// Uses the list held in actionsMap for the rule type when there is one; otherwise it
		// queries the actions for that rule type id.
		Collection actions = (Collection) actionsMap.get(ruleTypeId);
		if (actions == null) {
			HashMap params = new HashMap();
			params.put("rule_type_id", ruleTypeId);
			actions = _dao.retrieveList("getRuleTypeActions", params);
		}
		return actions;
	}

	@SuppressWarnings("unchecked")
	public Collection<Map> getDictionary(Long businessUnitId, List<MultiOrgNode> tenantMultiOrgNodes)
			throws ServiceException {
		Map params = new HashMap();
		Collection dictionary;
		// The volatile dictionary needs both arguments; tenantMultiOrgNodes must then be
		// non-empty, because its first node supplies the segment multi-org id.
		if (businessUnitId != null && tenantMultiOrgNodes != null) {
			params.put("businessUnitId", businessUnitId);
			params.put("segmentMultiOrgId", tenantMultiOrgNodes.get(0).getId());
			params.put("fieldIds", getMatchingUserVarFieldIdsForTenants(tenantMultiOrgNodes));
			params.put("segmentIds", getMatchingUserVarSegmentIdsForTenants(tenantMultiOrgNodes));
			dictionary = _dao.retrieveList("getVolatileDictionary", params);
		} else {
			// Without a business unit or tenant nodes the static dictionary is returned.
			dictionary = _dao.retrieveList("getStaticDictionary", new HashMap());
		}
		return dictionary;
	}

	@SuppressWarnings("unchecked")
	public List getGridTabNames() throws ServiceException {
		// Runs the grid tab name query with an empty parameter map.
		List names = _dao.retrieveList("getGridTabNames", new HashMap());
		return names;
	}

}
