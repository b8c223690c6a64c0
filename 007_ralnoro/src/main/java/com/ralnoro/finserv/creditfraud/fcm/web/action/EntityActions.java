package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.AnalystList;
import com.ralnoro.finserv.creditfraud.fcm.domain.AnalystListField;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.RealTimeFetchUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.AlertCheckoutCount;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.util.LocalizedCalendarUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.ManualAlertUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.RulesServiceCommon;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Used to perform actions on a entities.
 */
public class EntityActions extends DispatchAction {
	/**
	 * The entity audit Logger
	 */
	private final static Logger audit = LogManager
			.getLogger("Audit.Analyst.EntityActions");
	/**
	 * Logger for general logging events in this class.
	 */
	private final static Log log = LogFactory.getLog(EntityActions.class);

	/**
	 * Keys each analyst-list row map by its "cmx_tran_id" value, which
	 * getValuesOfAnalystListFields always puts into every map.
	 */
	private class MapKey implements ListUtil.ListItemKey<String, Map> {

		public String getKey(final Map item) {
			return item.get("cmx_tran_id").toString();
		}
	}

	private final AppRegistry _appRegistry;
	private final QueueService _queueService;
	private final ConfigurationService _configService;
	private final EntityService _entityService;
	private final TransactionService _transactionService;
	private final AuthorizationManager _authorizationManager;
	private final StrategyService _strategyService;
	private RulesServiceCommon _rulesService;
	
	/**
	 * Services are looked up by bean name once per instance. A bean of another type fails here
	 * with a ClassCastException.
	 */
	public EntityActions() {
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_queueService = (QueueService) _appRegistry.getBean("queueService");
		_configService = (ConfigurationService) _appRegistry
				.getBean("configurationService");
		_entityService = (EntityService) _appRegistry.getBean("entityService");
		_transactionService = (TransactionService) _appRegistry
				.getBean("transactionService");
		_authorizationManager = (AuthorizationManager) _appRegistry
				.getBean("authorizationManager");
		_strategyService = (StrategyService) _appRegistry.getBean("strategyService");
		_rulesService = (RulesServiceCommon) _appRegistry.getBean("rulesService");
	}
	/**
	 * Views an entity.
	 * 
	 * @param mapping
	 *            the ActionMapping used to select this instance
	 * @param form
	 *            the ActionForm (optional) bean for this request
	 * @param req
	 *            the HTTP Request we are processing
	 * @param res
	 *            the HTTP Response we are processing
	 * @return the destination forward
	 * @exception ApplicationException
	 *                if an application exception occurs
	 */
	@Audit(action = "VIEW")
	public ActionForward view(final ActionMapping mapping,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse res) throws ApplicationException {

		// The finally block clears the audit context even when loading or rendering throws.
		try {
			// The @Audit annotation of view is passed explicitly, so this context carries the same
			// VIEW action the method is annotated with.
			AuditContextAspect.aspectOf().addAuditContext(req,
					(Audit) getAuditAnnotation(EntityActions.class));
			audit.debug("Viewing entity ...");
			// An entity already placed on the request by an earlier step is shown as is, and the
			// cached request data is not read.
			Entity entity = (Entity) req.getAttribute("entity");

			if (entity == null) {
				/* Get information for the entity to view */
				Map entityData = SensitiveDataRequestCache.getSensitiveData(req
						.getParameter("dataKey"), req.getSession(false));

				String entityID = (String) entityData.get("entityID");
				// Each type string from the cache must name an EntityType constant. A null or
				// unknown value makes valueOf throw before any service call.
				EntityType entityType = EntityType.valueOf((String) entityData
						.get("entityType"));
				String parentEntityID = (String) entityData
						.get("parentEntityID");
				EntityType parentEntityType = EntityType
						.valueOf((String) entityData.get("parentEntityType"));
				String contactID = (String) entityData.get("contactID");
				EntityType contactType = EntityType.valueOf((String) entityData
						.get("contactType"));
				String multiOrgName = (String) entityData.get("orgNodeName");
				EntityRequestParameters params = new EntityRequestParameters(
						entityType, entityID, parentEntityID, parentEntityType,
						contactID, contactType);
				params.setOrgNodeName(multiOrgName);
				/* Perform view action */
				try {
					entity = _entityService.getEntity(params);
				}
				catch (AuthorizationException e) {
					req.setAttribute("confirmationMessage",
							"fcm.entity.accessDenied.txt");
					req.setAttribute("errorMessage", e.getLocalizedMessage(req
							.getLocales()));
				}

				/* Make sure we have an entity, no error condition. */
				if (entity == null) {
					// The placeholder keeps the requested identifiers, so the page can still name
					// the entity the analyst asked for.
					entity = EntityLoaderUtil.getEmptyEntity(entityType,
							entityID, parentEntityID, parentEntityType,
							contactID, contactType, null);
				}
				// The cached org node only fills a gap and never overrides one set by the service.
				if (entity.getOrgNodeName() == null) {
					entity.setOrgNodeName(multiOrgName);
				}
			}

			return viewEntity(entity, mapping, req);

		}
		finally {
			AuditContextAspect.aspectOf().clearAuditContext(req);
		}
	}

	/**
	 * Check if more alerts can be checked out
	 * 
	 * @param session
	 *            HTTP session
	 * @return <code>true</code> if more alerts can be checked out, else
	 *         <code>false</code>
	 * @throws ApplicationException
	 *             if reading the maxNumberOfCheckouts system property fails.
	 */
	private boolean isCheckoutAvailable(final HttpSession session)
			throws ApplicationException {
		// The request must already have a session, because the caller obtains it with
		// getSession(false), which does not create one.
		AlertCheckoutCount checkouts = (AlertCheckoutCount) session
				.getAttribute("checkoutAlertIDSet");

		// The limit is read once per session. A later change to analyst.maxNumberOfCheckouts does
		// not affect an existing session's counter.
		if (checkouts == null) {
			final Integer maxNumberOfCheckouts = _configService
					.getSystemPropertyValueAsInteger("analyst.maxNumberOfCheckouts");
			checkouts = new AlertCheckoutCount(maxNumberOfCheckouts);
			session.setAttribute("checkoutAlertIDSet", checkouts);
		}

		return checkouts.isCheckoutAvailable();
	}

	/**
	 * Presents the analyst with the most recent updated data regarding the
	 * entity in question.
	 * 
	 * @param entity
	 *            the entity to render
	 * @param mapping
	 *            the ActionMapping used to select this instance
	 * @param req
	 *            the HTTP request
	 * @return the destination forward
	 * @exception ApplicationException
	 *                if an application exception occurs
	 */
	private ActionForward viewEntity(final Entity entity,
			final ActionMapping mapping, final HttpServletRequest req)
			throws ApplicationException {
		if (entity == null) {
			throw new ApplicationException(new ResourceEntry(
					"fcm.appException.entityActions.viewEntity.txt"));
		}

		HttpSession session = req.getSession(false);
		req.setAttribute("displayEntity", entity);
		req.setAttribute("realTimeDemographicsEnabled", RealTimeFetchUtil
				.isEnabled());
		req.setAttribute("checkoutAvailable", isCheckoutAvailable(session));
		
		/*
		 * Used in manual alert creation drop down list - populate the list of creation options
		 */
		if (_authorizationManager.isAuthorizedForPrivilege("MANALERT")) {
			final List<Map<String, Object>> inboundQueueList = _queueService
					.getInboundQueues();
			ManualAlertUtil.configureRequest(req, entity, inboundQueueList);
		}
		
		LocalizedCalendarUtil.configureRequest(req);

		// We are possibly viewing this entity because the analyst clicked on
		// a related to link from another entity.
		final Map<String, String> relatedEntityData = SensitiveDataRequestCache
				.getSensitiveData(req.getParameter("relatedDataKey"), session);

		// The related entity is only published when its ID or type differs from the displayed
		// entity. A link that leads back to the same entity shows no "related" data.
		if (relatedEntityData != null) {
			if (!entity.getEntityID().equals(
					relatedEntityData.get("entityID"))
					|| !(entity.getEntityType().toString()
							.equals(relatedEntityData.get("entityType")))) {
				// The copy is made before the session's sensitive data is cleared below.
				final Map<String, String> relatedEntity = new HashMap<String, String>();
				relatedEntity.putAll(relatedEntityData);
				req.setAttribute("relatedEntityObj", relatedEntity);
			}
		}
		// Any lookup in SensitiveDataRequestCache for this request must happen before this call.
		SensitiveDataRequestCache.clearSensitiveData(session);
		req.setAttribute("relatedToAlertID", req.getParameter("relatedToAlert"));

		// The masked flag returned here is what the audit entry below records.
		final boolean masked = MaskingWebUtil.configureRequest(req);
		String serviceMode = getServiceMode(session);
		req.setAttribute("serviceMode", serviceMode);
		
		// The guard skips formatting the audit arguments when info logging is off.
		if (audit.isInfoEnabled()) {
			audit.info("Viewed entity {} {}.", AuditUtil.formatEntity(entity
					.getEntityType(), entity.getEntityID()),
					AuditUtil.formatMasked(masked));
		}

		return mapping.findForward("success");
	}

	/**
	 * Views all activities for a grid template and loads the first activity
	 * that has transactions.
	 * 
	 * @param mapping
	 *            the ActionMapping used to select this instance
	 * @param form
	 *            the ActionForm (optional) bean for this request
	 * @param req
	 *            the HTTP Request we are processing
	 * @param res
	 *            the HTTP Response we are processing
	 * @return the destination forward
	 * @exception ApplicationException
	 *                if an application exception occurs
	 */
	public ActionForward viewEntityTransactions(final ActionMapping mapping,
			final ActionForm form, final HttpServletRequest req,
			final HttpServletResponse res) throws ApplicationException {

		/* Get information for the entity to view */
		Map entityData = SensitiveDataRequestCache.getSensitiveData(req
				.getParameter("dataKey"), req.getSession(false));

		String entityID = (String) entityData.get("entityID");
		String entityTypeValue = (String) entityData.get("entityType");
		String gridIDValue = req.getParameter("gridID");
		String orgNodeName = (String)entityData.get("orgNodeName");
		
		// All three values are required before parsing. A blank one fails with the parameter
		// message rather than a parse error.
		if (StringUtils.isBlank(entityID) || StringUtils.isBlank(entityTypeValue)
				|| StringUtils.isBlank(gridIDValue)) {
			throw new ApplicationException(new ResourceEntry(
					"fcm.appException.entityActions.viewEntityTransactionsParams.txt"));
		}

		try {
			Long gridID = Long.parseLong(gridIDValue);
			EntityType entityType = EntityType.valueOf(entityTypeValue);
			TransactionParams params = new TransactionParams();
			params.setEntityID(entityID);
			params.setEntityType(entityType);
			params.setGridTemplateID(gridID);
			params.setOrgNodeName(orgNodeName);
            Alert alert = (Alert) req.getSession(false).getAttribute("currentAlert");
            if (alert!= null){
                params.setAlertTransID(alert.getAlertTransID());
            }
			List<TransactionData> transactionDataList = _transactionService
					.getTransactionData(params, true);

			if (log.isDebugEnabled()) {
				log.debug(String
						.format("Found %d activitie(s) appeared on grid (ID=%d).",
								transactionDataList.size(), gridID));
			}

			/* find first activity that contains transactions */
			int firstWithData = 0;
			for (TransactionData txnData : transactionDataList) {
				if (txnData.getTotalRowCount() <= 0) {
					firstWithData++;
					continue;
				}

				/* load this activity */
				if (log.isDebugEnabled()) {
					log.debug(String.format(
							"Found first activity %s with transactions.",
							txnData.getAcronym()));
				}

				params.setActivityAcronym(txnData.getAcronym());
				break;
			}

			/* if there was at least 1 txn activity with data */
			if (firstWithData < transactionDataList.size()) {
				TransactionData transactionData = loadTransactionsWithAnalystLists(params, alert, gridID);
				// Only that one activity is reloaded with its analyst lists and replaces its
				// summary entry. The other activities keep the data from the first call.
				transactionDataList.set(firstWithData, transactionData);
			}

			// The flag marks transactions as not belonging to the current alert when there is no
			// alert, or when it is for another entity ID or type. IDs are compared after trimming.
			if (alert == null || !alert.getEntityID().trim().equals(entityID.trim()) || !alert.getAlertType().equals(entityType)) {
				req.setAttribute("notAlertTransactions", Boolean.TRUE);
			}
			
			req.setAttribute("entityTransactions", transactionDataList);
			req.setAttribute("enableCreateAlertOnTrans",
					_configService
							.getSystemPropertyValueAsBoolean(
									"analyst.alert.enableCreateAlertOnTrans",
									Boolean.valueOf(false)));
			putEntityPropertiesOnRequestForTransactionScrolling(req,
					entityData);
			MaskingWebUtil.configureRequest(req);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ApplicationException(
					new ResourceEntry(
							"fcm.appException.entityActions.viewEntityTransactionsParams2.txt"),
					e);
		}

		return mapping.findForward("transactions");
	}

	/**
	 * Views transaction activity for a given entity
	 * 
	 * @param mapping
	 *            the ActionMapping used to select this instance
	 * @param form
	 *            the ActionForm (optional) bean for this request
	 * @param req
	 *            the HTTP Request we are processing
	 * @param res
	 *            the HTTP Response we are processing
	 * @return the destination forward
	 * @exception ApplicationException
	 *                if an application exception occurs
	 */
	public ActionForward viewEntityTransactionActivity(
			final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest req, final HttpServletResponse res)
			throws ApplicationException {

		/* Get information for the entity to view */
		Map entityData = SensitiveDataRequestCache.getSensitiveData(req
				.getParameter("dataKey"), req.getSession(false));

		String entityID = (String) entityData.get("entityID");
		String entityTypeValue = (String) entityData.get("entityType");
		String orgNodeName = (String) entityData.get("orgNodeName");

		/* Get activity data related values */
		String gridIDValue = req.getParameter("gridID");
		String acronym = req.getParameter("acronym");
		String sortColumns = req.getParameter("sortColumns");
		String startRow = req.getParameter("startRow");
		String timeWindow = req.getParameter("timeWindow");

		if (StringUtils.isBlank(entityID) || StringUtils.isBlank(entityTypeValue)
				|| StringUtils.isBlank(gridIDValue) || StringUtils.isBlank(acronym)) {
			throw new ApplicationException(
					new ResourceEntry(
							"fcm.appException.entityActions.viewEntityTransactionsParams.txt"));
		}

        Alert alert = (Alert) req.getSession(false).getAttribute("currentAlert");
		// The flag is set before parsing, so it applies even if the request later fails.
		if (alert == null || !alert.getEntityID().trim().equals(entityID.trim()) || !alert.getAlertType().toString().equals(entityTypeValue)) {
			req.setAttribute("notAlertTransactions", Boolean.TRUE);
		}
		
		try {
			Long gridID = Long.parseLong(gridIDValue);
			EntityType entityType = EntityType.valueOf(entityTypeValue);
			// The configured page size defaults to 50 rows.
			Integer maxTransactions = _configService
					.getSystemPropertyValueAsInteger("analyst.maxTransactions",
							Integer.valueOf(50));
			String direction = req.getParameter("direction");
			int startRowAsInt = 1;
			int dbSortColumn = 3;
			TransactionParams params = new TransactionParams();
			params.setEntityID(entityID);
			params.setEntityType(entityType);
			params.setOrgNodeName(orgNodeName);
			params.setGridTemplateID(gridID);
            params.setActivityAcronym(acronym);
            if (alert!= null){
                params.setAlertTransID(alert.getAlertTransID());
            }
			// A missing or non-numeric startRow leaves the start at row 1.
			if (startRow != null) {
				try {
					startRowAsInt = Integer.parseInt(startRow);
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// Paging moves the start row by one page. With startRow 51 and the default page size
			// of 50, NEXT gives 101 and PREV gives 1.
			if ("NEXT".equals(direction)) {
				startRowAsInt = startRowAsInt + maxTransactions.intValue();
			}
			else if ("PREV".equals(direction)) {
				startRowAsInt = startRowAsInt - maxTransactions.intValue();
			}
			params.setStartRow(startRowAsInt);

			// sortColumns is a comma-separated list of "column order" pairs. For example, "3
			// DESC,5 ASC" adds column 3 descending, then column 5 ascending. Each pair needs a
			// space, and the order must name a constant of TransactionParams.SortColumn.Order.
			String[] columnsArray = new String[0];
			if (sortColumns != null) {
				columnsArray = sortColumns.split(",");
			}

			for (int i = 0; i < columnsArray.length; i++) {
				String column = columnsArray[i];
				int colOrderSplit = column.indexOf(" ", 0);

				String col = column.substring(0, colOrderSplit);
				String ord = column.substring(colOrderSplit + 1);

				dbSortColumn = Integer.parseInt(col);
                TransactionParams.SortColumn.Order order =TransactionParams.SortColumn.Order.ASC;
                if (ord != null) order = TransactionParams.SortColumn.Order.valueOf(ord);
				
				params.addSortColumn(dbSortColumn, order);
			}

			// A missing or unknown timeWindow makes valueOf throw. That exception is caught, so no
			// time window is set on the parameters.
			try {
				params
						.setTransactionTimeWindow(TransactionData.TransactionTimeWindow
								.valueOf(timeWindow));
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			TransactionData transactionData = loadTransactionsWithAnalystLists(params, alert, gridID);
			req.setAttribute("entityTransactionActivity", transactionData);
			req.setAttribute("startRow", startRowAsInt);
			req.setAttribute("enableCreateAlertOnTrans",
					_configService
							.getSystemPropertyValueAsBoolean(
									"analyst.alert.enableCreateAlertOnTrans",
									Boolean.valueOf(false)));
			putEntityPropertiesOnRequestForTransactionScrolling(req,
					entityData);
			MaskingWebUtil.configureRequest(req);
		}
		catch (ServiceException e) {
			e.printStackTrace();
			throw new ApplicationException(
					new ResourceEntry(
							"fcm.appException.entityActions.viewEntityTransactionsParams2.txt"),
					e);
		}

		return mapping.findForward("transactionActivity");
	}

	/**
	 * Puts the entity properties on the request so that paging through the
	 * transactions keeps the entity data available.
	 */
	private void putEntityPropertiesOnRequestForTransactionScrolling(
			final HttpServletRequest req, final Map entityData) {
		// This map replaces the Entity normally found under "displayEntity", so paging pages read
		// identifiers from it. contactType and entityType must name EntityType constants.
		final Map<String, Object> entityProperties = new HashMap<String, Object>(
				4, 1);
		entityProperties.put("contactID", entityData.get("contactID"));
		entityProperties.put("contactType", EntityType.valueOf((String) entityData.
				get("contactType")));
		entityProperties.put("entityID", entityData.get("entityID"));
		entityProperties.put("entityType", EntityType.valueOf((String)
				entityData.get("entityType")));
		entityProperties.put("orgNodeName", entityData.get("orgNodeName"));
		// The raw gridID parameter is kept as a string for the next page request.
		entityProperties.put("gridTemplateId", req.getParameter("gridID"));
		req.setAttribute("displayEntity", entityProperties);
		req.setAttribute("sortColumns", req.getParameter("sortColumns"));
		req.setAttribute("displayType", req.getParameter("displayType"));
	}

	/**
	 * Derives the service mode
	 * 
	 * @param session
	 *            the session that may contain the service mode
	 * @return the service mode from the session, or "preInboundMode" if none
	 *         is set
	 */
	private String getServiceMode(final HttpSession session) {
		final String currServiceMode = (String) session
				.getAttribute("serviceMode");
		// Sessions without a stored mode are treated as "preInboundMode".
		return (currServiceMode != null) ? currServiceMode : "preInboundMode";
	}

	/**
	 * Builds one map per transaction row, holding the transaction ID under "cmx_tran_id" and each
	 * list field's value as a string or null. Field names are upper-cased to match the row keys.
	 * As a side effect, the list's tranDataMap is set to these maps, keyed by transaction ID.
	 * Every row needs a non-null TRANSACTION_ID.
	 */
	private List<Map> getValuesOfAnalystListFields(
			final TransactionData transactionData,
			final AnalystList analystList) {
		final List<Map> list = new ArrayList<Map>(transactionData
				.getDataValues().size());
		for (Map row : transactionData.getDataValues()) {
			Map map = new HashMap();
			map.put("cmx_tran_id", row.get("TRANSACTION_ID").toString());
			for (AnalystListField field : analystList.getFields()) {
				String fieldName = field.getFieldDef().getName().toUpperCase();
				map.put(fieldName,
						row.get(fieldName) == null ? null : row.get(fieldName)
								.toString());
			}
			list.add(map);
		}
		final Map<String, Map> mapFromList = ListUtil.listToMap(list,
				new MapKey());
		analystList.setTranDataMap(mapFromList);
		return list;
	}

	/**
	 * Load transaction activity data and associated live analyst lists that
	 * appear on activity.
	 * 
	 * @param params
	 *            The transaction parameters
	 * @param alert
	 *            The current alert associated with this view.
	 * @param gridID
	 *            The grid id associated with current alert.
	 * @return Transaction activity data with list of associated live analyst
	 *         lists.
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	private TransactionData loadTransactionsWithAnalystLists(
			final TransactionParams params, final Alert alert, final Long gridID)
			throws ServiceException {

		// Live analyst lists are only fetched when the grid is the current alert's strategy grid
		// and the user may add to or remove from data lists. Otherwise null is passed and no list
		// membership is computed.
		List<AnalystList> analystLists = null;

		/* If querying activity on current alert grid template */
		if (alert != null
				&& gridID.equals(alert.getStrategyGridTemplateId())
				&& (_authorizationManager.isAuthorizedForPrivilege("ADDDATLIST") ||
				    _authorizationManager.isAuthorizedForPrivilege("RMDATLIST"))) {
			/* Load live analyst lists on alert related strategy */
			analystLists = _transactionService.getLiveAnalystLists(alert
					.getStrategyId(), alert.getTenantOrgNodeId());

			if (log.isDebugEnabled()) {
				log.debug(String
						.format("Found %d live analyst lists on strategy %d",
								(analystLists == null) ? 0 : analystLists
										.size(), alert.getStrategyId()));
			}
		}

		final TransactionData transactionData = _transactionService
				.getTransactionActivityData(params, analystLists);

		if (log.isDebugEnabled()) {
			log.debug(String
					.format("Loaded %d transaction(s) for activity %s.",
							(transactionData.getDataValues() == null) ? 0
									: transactionData.getDataValues().size(),
							params.getActivityAcronym()));
		}

		// The grid may carry no analyst lists, in which case this is null and membership is not
		// computed.
		Map<Long, AnalystList> analystListsOnGrid = transactionData
				.getAnalystLists();
		if (analystListsOnGrid != null) {
			if (log.isDebugEnabled()) {
				log.debug(String
						.format(
								"Found %d live analyst lists appeared on activity %s",
								analystListsOnGrid.size(), params
										.getActivityAcronym()));
			}

			// calculate which transactions exist on an analyst list added to a
			// grid template
			for (AnalystList al : analystListsOnGrid.values()) {

				List<Map> tranDataMap = this.getValuesOfAnalystListFields(
						transactionData, al);
				// The lookup-list check is skipped when the activity has no rows, so onListTranIds
				// stays unset for that list.
				if (tranDataMap.size() > 0) {
					List<String> onListTranIds = _rulesService.
							existsInLookupListContent((int) al.getId(), tranDataMap);
					
					al.setOnListTranIds(onListTranIds);

					if (log.isDebugEnabled()) {
						log
								.debug(String
										.format(
												"Found %d of %d trasnactions on live analyst list %s.",
												(onListTranIds == null) ? 0
														: onListTranIds.size(),
												tranDataMap.size(), al
														.getName()));
					}
				}
			}
		}

		return transactionData;
	}

	// The audit annotation of view() is looked up once and then cached.
	private static Annotation auditAnnotation;
	
	/**
	 * On any lookup failure null is returned and nothing is cached, so the lookup is retried on
	 * the next call.
	 */
	private static Annotation getAuditAnnotation(Class<? extends EntityActions> clazz) {
		if (auditAnnotation == null) {
			try {
				final Method method = clazz.getDeclaredMethod("view", ActionMapping.class,
						ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
				auditAnnotation = method.getAnnotation(Audit.class);
			} 
			catch (Exception e) {
				// Ignore all exceptions
			}
		}
		
		return auditAnnotation;
	}
}
