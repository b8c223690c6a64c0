package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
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
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.AnalystListUpdateStatus;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.RealTimeFetchUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.AlertCheckoutManager;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.util.AlertInfoPanelDisplayEnum;
import com.ralnoro.finserv.creditfraud.fcm.web.util.LocalizedCalendarUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.ManualAlertUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.service.LookupListService;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Spring web controller which provides actions for manipulating data relating
 * to an entity.
 */
@Controller
public class EntityActions {
	private static final Logger audit = LogManager.getLogger("Audit.Analyst.EntityActions");
	private static final Logger log = LogManager.getLogger(EntityActions.class);
	
	private final AppRegistry _appRegistry;
    private final QueueService _queueService;
	private final ConfigurationService _configService;
	private final EntityService _entityService;
	private final TransactionService _transactionService;
	private final AuthorizationManager _authorizationManager;
	private LookupListService _lookupListService;
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/**
	 * Constructor which initializes final variables.
	 */
	public EntityActions() {
		_appRegistry = AppRegistryFactory.getAppRegistry();
        _queueService = (QueueService) _appRegistry.getBean("queueService");
		_configService = (ConfigurationService) _appRegistry.getBean("configurationService");
		_entityService = (EntityService) _appRegistry.getBean("entityService");
		_transactionService = (TransactionService) _appRegistry.getBean("transactionService");
		_authorizationManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
		_lookupListService = (LookupListService) _appRegistry.getBean("lookupListService");
	}

	/**
	 * View an entity.
	 * 
	 * @param req  The HTTP servlet request.
	 * @param res  The HTTP servlet response.
	 * @return  JSP page to forward too.
	 * @throws ApplicationException
	 */
	@Audit(action="VIEW")
	@RequestMapping(
		value="/viewEntity.action",
		method={RequestMethod.GET, RequestMethod.POST}
	)
	public String view(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing entity ...");
		Entity entity = (Entity)req.getAttribute("entity");
		
		if (entity == null) {
			Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
			
			String entityID = (String)entityData.get("entityID");
			EntityType entityType = EntityType.valueOf((String)entityData.get("entityType"));
			String parentEntityID = (String)entityData.get("parentEntityID");
			EntityType parentEntityType = EntityType.valueOf((String)entityData.get("parentEntityType"));
			String contactID = (String)entityData.get("contactID");
			EntityType contactType = EntityType.valueOf((String)entityData.get("contactType"));
	        String multiOrgName = (String)entityData.get("orgNodeName");
	        
			EntityRequestParameters params = new EntityRequestParameters(
				entityType, entityID, parentEntityID, parentEntityType, contactID, contactType
			);
            params.setOrgNodeName(multiOrgName);
		
			try {
				entity = _entityService.getEntity(params);
			} catch (AuthorizationException ae) {
				req.setAttribute("confirmationMessage", "fcm.entity.accessDenied.txt");
				req.setAttribute("errorMessage", ae.getLocalizedMessage(req.getLocales()));
			}
			
			if (entity == null) {
				// No entity details are available; fall back to an empty entity
				// so the user can still work through their alert queue.
	            entity = EntityLoaderUtil.getEmptyEntity(entityType, entityID, parentEntityID, parentEntityType, contactID, contactType, null);
	            entity =  _entityService.getMultiOrgItem(entity, multiOrgName);
			}
            
            if (entity.getOrgNodeName() == null) {
                entity.setOrgNodeName(multiOrgName);
            }
		}
		
		return viewEntity(entity, req);
	}

	/**
	 * Convenience method for viewing an entity.
	 */
	private String viewEntity(Entity entity, HttpServletRequest req) throws ApplicationException {
		if (entity == null) {
			ResourceEntry msg = new ResourceEntry(
				"fcm.appException.entityActions.viewEntity.txt"
			);
			throw new ApplicationException(msg);
		}

		final HttpSession session = req.getSession(false);
		req.setAttribute("displayEntity", entity);
		req.setAttribute("realTimeDemographicsEnabled", RealTimeFetchUtil.isEnabled());
		req.setAttribute(
			"alertInfoPanelDisplay",
			AlertInfoPanelDisplayEnum.fromString(_configService.getSystemPropertyValue("analyst_alert_alert_info_panel_display")).toString()
		);

		// Get the manual alert listing.
		if (_authorizationManager.isAuthorizedForPrivilege("MANALERT")) {
			final List<Map<String, Object>> inboundQueueList = _queueService.getInboundQueues();

			ManualAlertUtil.configureRequest(req, entity, inboundQueueList);
		}
		
		// Set the localized entity calendar details into the request.
		LocalizedCalendarUtil.configureRequest(req);
		
		// configure the masking stuff in the request
		boolean masked = MaskingWebUtil.configureRequest(req);
		
		// Check whether any live analyst lists exist for this entity type
        if (_authorizationManager.isAuthorizedForPrivilege("ADDDATLIST") || _authorizationManager.isAuthorizedForPrivilege("RMDATLIST")) {
    		List<AnalystList> analystLists = _transactionService.getLiveAnalystLists(entity.getEntityType(), entity.getTenantOrgNodeName());
    		req.setAttribute("existEntityAnalystLists", Boolean.valueOf(!analystLists.isEmpty()));
    		if (log.isDebugEnabled()) {
    			log.debug(String.format("Found %d live analyst lists on alert type %s", analystLists == null ? 0 : analystLists.size(), entity.getEntityType()));
    		}
		}
        
		// Audit that we viewed the entity.
		if (audit.isInfoEnabled()) audit.info("Viewed entity {} {}.", AuditUtil.formatEntity(entity.getEntityType(), entity.getEntityID()), AuditUtil.formatMasked(masked));

		return "fcmEntity";
	}

	@RequestMapping(
		value="/viewEntityTransactions.action",
		method={RequestMethod.GET, RequestMethod.POST}
	)
	public String viewEntityTransactions(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		Map<String, String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
		
		String entityID = entityData.get("entityID");
		String entityTypeValue = entityData.get("entityType");
		String gridIDValue = req.getParameter("gridID");
        String orgNodeName = entityData.get("orgNodeName");
		
		if (StringUtils.isBlank(entityID) || StringUtils.isBlank(entityTypeValue) || StringUtils.isBlank(gridIDValue)) {
			ResourceEntry msg = new ResourceEntry(
				"fcm.appException.entityActions.viewEntityTransactionsParams.txt"
			);
			throw new ApplicationException(msg);
		}
		
		try {
			Long gridID = Long.parseLong(gridIDValue);
			EntityType entityType = EntityType.valueOf(entityTypeValue);
			TransactionParams params = new TransactionParams();
			params.setEntityID(entityID);
			params.setEntityType(entityType);
			params.setGridTemplateID(gridID);
	        params.setOrgNodeName(orgNodeName);
			
			Alert alert = fetchCurrentAlert(req.getSession(false));
			if (null != alert) {
				params.setAlertTransID(alert.getAlertTransID());
			}
			List<TransactionData> transactionDataList = _transactionService.getTransactionData(params, true);
			
			if (log.isDebugEnabled()) {
				log.debug(String.format("Found %d activitie(s) appeared on grid (ID=%d).", transactionDataList.size(), gridID));
			}
			
			// merge live analyst lists with the first activity with transactions
			int firstWithData = 0;
			for (TransactionData txnData : transactionDataList) {
				if (txnData.getTotalRowCount() > 0) {
					if (log.isDebugEnabled()) {
						log.debug(String.format("Found first activity %s with transactions.", txnData.getAcronym()));
					}
					// set the first activity with transactions to params then load the live analyst lists on it
					params.setActivityAcronym(txnData.getAcronym());
					break;
				}
				firstWithData++;
			}
			if (firstWithData < transactionDataList.size()) {
				TransactionData transactionData = loadTransactionsWithAnalystLists(params, alert, gridID);
				transactionDataList.set(firstWithData, transactionData);
			}
			
			
			// If the retrieved transactions did not match the entity on the current
			// alert, set an attribute to display the appropriate warning message.
			if (alert == null ||
			(!alert.getEntityID().trim().equals(entityID.trim()) || !alert.getAlertType().equals(entityType))) {
				req.setAttribute(
					"notAlertTransactions", Boolean.TRUE
				);
			}
			
			req.setAttribute("entityTransactions", transactionDataList);
	        req.setAttribute(
	        	"enableCreateAlertOnTrans",
	        	_configService.getSystemPropertyValueAsBoolean("analyst_alert_enable_createalert_on_trans", Boolean.valueOf(false))
	        );
	        putEntityPropertiesOnRequestForTransactionScrolling(req, entityData);
	        
	     // configure the masking stuff in the request
			MaskingWebUtil.configureRequest(req);
		} catch (Exception e) {
		    e.printStackTrace();
			ResourceEntry msg = new ResourceEntry(
				"fcm.appException.entityActions.viewEntityTransactionsParams2.txt"
			);
			throw new ApplicationException(msg, e);
		}
		
		return "fcmEntityTransactions";
	}

	@RequestMapping(
		value="/viewEntityTransactionActivity.action",
		method={RequestMethod.GET, RequestMethod.POST}
	)
	public String viewEntityTransactionActivity(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		Map<String, String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
		
		String entityID = entityData.get("entityID");
		String entityTypeValue = entityData.get("entityType");
		String orgNodeName = entityData.get("orgNodeName");
		
		String gridIDValue = req.getParameter("gridID");
		String acronym = req.getParameter("acronym");
		String sortColumns = req.getParameter("sortColumns");
		String startRow = req.getParameter("startRow");
		String timeWindow = req.getParameter("timeWindow");
		
		if (StringUtils.isBlank(entityID) || StringUtils.isBlank(entityTypeValue) || StringUtils.isBlank(gridIDValue) || StringUtils.isBlank(acronym)) {
			ResourceEntry msg = new ResourceEntry(
				"fcm.appException.entityActions.viewEntityTransactionsParams.txt"
			);
			throw new ApplicationException(msg);
		}

		// If the retrieved transactions did not match the entity on the current
		// alert, set an attribute to display the appropriate warning message.
		Alert alert = fetchCurrentAlert(req.getSession(false));

		if (alert == null || !alert.getEntityID().trim().equals(entityID.trim()) || !alert.getAlertType().toString().equals(entityTypeValue)) {
			req.setAttribute("notAlertTransactions", Boolean.TRUE);
		}
		
		try {
			Long gridID = Long.parseLong(gridIDValue);
			EntityType entityType = EntityType.valueOf(entityTypeValue);
			Integer maxTransactions = _configService.getSystemPropertyValueAsInteger("analyst_max_transactions", Integer.valueOf(DEFAULT_MAX_TRANSACTIONS));
			String direction = req.getParameter("direction");
			int startRowAsInt = 1;
			int dbSortColumn = 3;
			TransactionParams params = new TransactionParams();
			
			params.setEntityID(entityID);
			params.setEntityType(entityType);
            params.setOrgNodeName(orgNodeName);
			params.setGridTemplateID(gridID);
			params.setActivityAcronym(acronym);
			if (alert != null) {
				params.setAlertTransID(alert.getAlertTransID());
			}
			
			if (startRow != null) {
				try {
					startRowAsInt = Integer.parseInt(startRow);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			if ("NEXT".equals(direction)) {
				startRowAsInt += maxTransactions.intValue();
			}
			else if ("PREV".equals(direction)) {
				startRowAsInt -= maxTransactions.intValue();
			}
			
			params.setStartRow(startRowAsInt);
			
			String[] columnsArray = new String[0];
			if (sortColumns != null) {
				columnsArray = sortColumns.split(",");
			}
			
			// each sort column is "<column> <order>"
			for (int i = 0; i < columnsArray.length; i++) {
				String column = columnsArray[i];
				int colOrderSplit = column.indexOf(" ", 0);
				String col = column.substring(0, colOrderSplit);
				String ord = column.substring(colOrderSplit + 1);
				dbSortColumn = Integer.parseInt(col);
				TransactionParams.SortColumn.Order order = TransactionParams.SortColumn.Order.ASC;
				if (ord != null) {
					order = TransactionParams.SortColumn.Order.valueOf(ord);
				}
				
				params.addSortColumn(dbSortColumn, order);
			}
			
			try {
				params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.valueOf(timeWindow));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			TransactionData transactionData = loadTransactionsWithAnalystLists(params, alert, gridID);
			
			req.setAttribute("entityTransactionActivity", transactionData);
			req.setAttribute("startRow", startRowAsInt);
			req.setAttribute(
				"enableCreateAlertOnTrans",
				_configService.getSystemPropertyValueAsBoolean("analyst_alert_enable_createalert_on_trans", Boolean.valueOf(false))
		    );
	        putEntityPropertiesOnRequestForTransactionScrolling(req, entityData);
	     // configure the masking stuff in the request
	        MaskingWebUtil.configureRequest(req);
		} catch (ServiceException e) {
	        e.printStackTrace();
			ResourceEntry msg = new ResourceEntry(
				"fcm.appException.entityActions.viewEntityTransactionsParams2.txt"
			);
			throw new ApplicationException(msg, e);
		}
		
		return "fcmEntityTransactionActivity";
	}
	
	/**
	 * Retrieve the live analyst lists of the entity's type that the displayed entity is on.
	 *
	 * @param req		The HTTP servlet request.
	 * @param res		The HTTP servlet response.
	 * @return	 		the view name; the result JSON is set as request attribute "results_JSON"
	 * @throws ApplicationException
	 */
    @Audit(action="VIEW")
	@RequestMapping(
		value="/getEntityAnalystLists.action",
		method={RequestMethod.GET, RequestMethod.POST}
	)
	public String getEntityAnalystLists(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
	    audit.debug("Retrieving analyst lists for displayed entity ...");
	    Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
		String entityID = (String)entityData.get("entityID");
		EntityType entityType = EntityType.valueOf((String)entityData.get("entityType"));
		String multiOrgName = (String)entityData.get("orgNodeName");
		String formatEntity = AuditUtil.formatEntity(entityType, entityID);
		
		try {
			List<AnalystList> analystLists = _transactionService.getLiveAnalystLists(entityType, multiOrgName);
			if (log.isDebugEnabled()) {
				log.debug(String.format("Found %d live analyst lists on alert type %s", analystLists == null ? 0 : analystLists.size(), entityType));
			}
			if (analystLists != null && !analystLists.isEmpty()) {
				List<Integer> lookupListIds = new ArrayList<Integer>();
				for (AnalystList al : analystLists) {
					lookupListIds.add((int)al.getId());
				}
				// The entry maps the entity type's field name to the entity ID.
				Map entry = new HashMap();
				entry.put(entityType.getFieldName().toUpperCase(), entityID);
				List results = _lookupListService.existsInLookupListContent(lookupListIds, entry);
				// the list of analyst lists that the entity is on
				try {
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
					ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
					String results_JSON = writer.writeValueAsString(results);
					req.setAttribute("results_JSON", results_JSON);
				} catch (Exception e) {
					log.error(e);
					throw new ApplicationException(new ResourceEntry("fcm.alert.tran.updateAnalystList.systemError.txt"));
				}
			}
			else {
				// no analyst list is found currently on this alert type
				req.setAttribute("results_JSON", "{}");
			}
			if (audit.isInfoEnabled()) {
				audit.info("Retrieved entity {} on analyst lists.", formatEntity);
			}
			if (log.isDebugEnabled()) {
				log.debug(String.format("Retrieved entity %s on analyst lists.", formatEntity));
			}
		} catch (Exception e) {
			audit.error("Retrieving entity {} on analyst lists failed unexpectedly.", formatEntity);
            log.error(String.format("Retrieving entity %s on analyst lists failed unexpectedly.", formatEntity), e);
            req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.tran.updateAnalystList.systemError.txt", req.getLocales()));
		}
		
		return "fcmAnalystListUpdateStatus";
	}

	/**
	 * Add the displayed entity to, or remove it from, the given analyst lists.
	 * @param req The HTTP servlet request.
	 * @param res The HTTP servlet response.
	 * @return the view name; the result JSON is set as request attribute "results_JSON"
	 * @throws ApplicationException
	 */
    @Audit(action="UPDATE")
	@RequestMapping(
		value="/updateEntityAnalystLists.action",
		method=RequestMethod.POST
	)    
    @CSRFProtect
	public String updateEntityAnalystLists(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        audit.debug("Updating analyst lists for displayed entity ...");
	    Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
		String entityID = (String)entityData.get("entityID");
		EntityType entityType = EntityType.valueOf((String)entityData.get("entityType"));
		String multiOrgName = (String)entityData.get("orgNodeName");
		String listIDStr = req.getParameter("listIDs");
		String updateType = req.getParameter("updateType");
		String formatEntity = AuditUtil.formatEntity(entityType, entityID);
		
		try {
			ArrayList<AnalystListUpdateStatus> results = new ArrayList<AnalystListUpdateStatus>();
			List<String> listIds = Arrays.asList(listIDStr.split(","));

			for (Iterator itor = listIds.iterator(); itor.hasNext(); ) {
				Integer listID = new Integer((String)itor.next());
				try {
					LookupList list = _lookupListService.getLookupList(listID);
					// The entry maps the entity type's field name to the entity ID.
					Map entry = new HashMap();
					entry.put(entityType.getFieldName().toUpperCase(), entityID);
					if ("ADD".equals(updateType)) {
						_lookupListService.addLookupListContent(list, entry);
						Date updateDate = new Date();
						results.add(new AnalystListUpdateStatus(listID.intValue(), 0, updateDate, _authorizationManager.getUsername()));
					} else if ("REMOVE".equals(updateType)) {
						_lookupListService.deleteLookupListContent(list, entry);
						// no update datetime for entity removal from analyst list
						results.add(new AnalystListUpdateStatus(listID.intValue(), 0));
					}
				} catch (LookupListUpdateContentException e) {
					if (e.isRetryable()) {
						log.error("Updating analyst list failed. Action=" + updateType + ", listID="
								+ listID + ", entity=" + formatEntity + "\nCause [" + e.getRawErrorCode() + "]: "
								+ e.getLocalizedMessage(ResourceBundleUtil.DEFAULT_LOCALE));
					} else {
						log.error("Updating analyst list failed. Action=" + updateType + ", listID="
								+ listID + ", entity=" + formatEntity + "\nCause [" + e.getRawErrorCode() + "]: "
								+ e.getLocalizedMessage(ResourceBundleUtil.DEFAULT_LOCALE), e);
					}
					results.add(new AnalystListUpdateStatus(listID.intValue(),
							(e.isRetryable() ? 2 : 1)));
				} catch (Exception e) {
					log.error("Updating analyst list failed unexpectedly. Action=" + updateType + ", listID="
							+ listID + ", entity=" + formatEntity, e);
					results.add(new AnalystListUpdateStatus(listID.intValue(), 1));
				}
			}

			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
				ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
				String results_JSON = writer.writeValueAsString(results);
				req.setAttribute("results_JSON", results_JSON);
			} catch (Exception e) {
				log.error(e);
				throw new ApplicationException(new ResourceEntry("fcm.alert.tran.updateAnalystList.systemError.txt"));
			}

			if (audit.isWarnEnabled() || log.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				for (Iterator itor = results.iterator(); itor.hasNext(); ) {
					AnalystListUpdateStatus updateStatus = (AnalystListUpdateStatus)itor.next();
					sb.append(updateStatus.toString());
				}
				
				if (audit.isWarnEnabled()) {
					audit.warn("Completed analyst list {} {}: \n{}", updateType, formatEntity, sb.toString());
				}
				if (log.isDebugEnabled()) {
					log.debug(String.format("Completed analyst list %s %s: \n%s", updateType, formatEntity, sb.toString()));
				}
			}
		} catch (Exception e) {
		    audit.error("Updating analyst lists failed unexpectedly. Action={}, list IDs={}, entity={}.", updateType, listIDStr, formatEntity);
            log.error(String.format("Updating analyst list failed unexpectedly. Action=%s, list IDs=%s, entity=%s", updateType, listIDStr, formatEntity));
            req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.alert.tran.updateAnalystList.systemError.txt", req.getLocales()));
		}
		return "fcmAnalystListUpdateStatus";
	}

	/**
	 * The default number of transactions per page.
	 */
	private static final int DEFAULT_MAX_TRANSACTIONS = 50;

	/**
	 * Convenience method for retrieving the current alert from the checkout
	 * manager.
	 */
	private Alert fetchCurrentAlert(HttpSession session) {
		final AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
		final Alert alert = checkouts.getCurrentAlert();

		// An alert version of -16616 marks an alert in an invalid state;
		// drop it from the checkouts instead of using it.
		if (alert != null && alert.getVersion() == -16616) {
			log.error("Session alert:" + alert.getId() + " is in invalid state. Most Likely it is optimistic lock during session marshalling.");
			checkouts.removeCurrentAlert();
			return null;
		}

		return alert;
	}

	/**
	 * Convenience method for retrieving the alert checkout manager from the
	 * session. If the manager does not yet exist, it will be initialized and
	 * stored in the session.
	 */
	private AlertCheckoutManager getAlertCheckoutManager(HttpSession session) {
		AlertCheckoutManager checkouts = 
			(AlertCheckoutManager)session.getAttribute("checkoutManager");
		
		if (checkouts == null) {
			try {
				checkouts = new AlertCheckoutManager(
					_configService.getSystemPropertyValueAsInteger("analyst_max_number_of_checkouts"),
					_authorizationManager.getUsername()
				);
				session.setAttribute("checkoutManager", checkouts);
			} catch (Exception e) {
				log.error("Unable to instantiate AlertCheckoutManager due to missing analyst.maxNumberOfCheckouts or unauthorized user.", e);
			}
		}
		return checkouts;
	}
	
	/**
	 * Convenience method for preparing entity properties that are required 
	 * to retrieve transactions, preparing them for display in template and
	 * storing them on the request. Entity properties are required for the transaction
	 * sort/scrolling features.
	 * @param req
	 * @param entityData
	 */
	private void putEntityPropertiesOnRequestForTransactionScrolling(HttpServletRequest req, Map<String, String> entityData) {		
		Map<String, Object> entityProperties = new HashMap<String, Object>(4, 1);
				
		entityProperties.put("contactID", entityData.get("contactID"));
		entityProperties.put("contactType", EntityType.valueOf(entityData.get("contactType")));
		entityProperties.put("entityID", entityData.get("entityID"));
		entityProperties.put("entityType", EntityType.valueOf(entityData.get("entityType")));
        entityProperties.put("orgNodeName", entityData.get("orgNodeName"));
		entityProperties.put("gridTemplateId", req.getParameter("gridID"));
		
		req.setAttribute("displayEntity", entityProperties);
		req.setAttribute("sortColumns", req.getParameter("sortColumns"));
		req.setAttribute("displayType", req.getParameter("displayType"));
	}
	
	/**
	 * Key provider for ListUtil that uses the transaction ID of a map as its key. 
	 */
	private class MapKey implements ListUtil.ListItemKey<String, Map> {
		@Override
		public String getKey(Map item) {
			return item.get("cmx_tran_id").toString();
		}
	}
	
	/**
	 * Retrieve transaction data for the values of those mapped fields of an analyst list 
	 * @param transactionData
	 * @param analystList
	 * @return a list of maps with mapped fields(field name mapped to field value)
	 */
	private List<Map> getValuesOfAnalystListFields(TransactionData transactionData, AnalystList analystList) {
		//build the request body for looking up ids of those transactions on analyst list
		List<Map> list = new ArrayList<Map>(transactionData.getDataValues().size());
		for (Map row : transactionData.getDataValues()) {
			Map map = new HashMap();
			
			map.put("cmx_tran_id", row.get("TRANSACTION_ID").toString());
			for (AnalystListField field : analystList.getFields()) {
				String fieldName = field.getFieldDef().getName().toUpperCase();
				map.put(fieldName, row.get(fieldName) == null ? null : row.get(fieldName).toString());
			}
			list.add(map);
		}
		Map<String, Map> mapFromList = ListUtil.listToMap(list, new MapKey());
		analystList.setTranDataMap(mapFromList);

		return list;
	}
	
	/**
	 * Load transaction data and populate live analyst lists with on-list transaction IDs
	 * 
	 * @param params the transaction parameters
	 * @param alert the current alert, or null
	 * @param gridID the grid template ID
	 * @return the loaded transaction data
	 */
	private TransactionData loadTransactionsWithAnalystLists(TransactionParams params, Alert alert, Long gridID) throws ServiceException {
		// Get all live analyst lists on the grid if reviewing transactions on 
		// the current alert. An alert's grid ID matches the strategy/grid template ID. 
		List<AnalystList> analystLists = null;
		if (alert != null && gridID.equals(alert.getStrategyGridTemplateId()) && 
			(_authorizationManager.isAuthorizedForPrivilege("ADDDATLIST") || _authorizationManager.isAuthorizedForPrivilege("RMDATLIST"))) {
			analystLists = _transactionService.getLiveAnalystLists(Long.valueOf(alert.getStrategyId()), alert.getTenantOrgNodeId());
			if (log.isDebugEnabled()) {
				log.debug(String.format("Found %d live analyst lists on strategy %d", analystLists == null ? 0 : analystLists.size(), alert.getStrategyId()));
			}
		}
		
		TransactionData transactionData = _transactionService.getTransactionActivityData(params, analystLists);
		
		if (log.isDebugEnabled()) {
			log.debug(String.format(
				"Loaded %d transaction(s) for activity %s.",
				transactionData.getDataValues() == null ? 0 : transactionData.getDataValues().size(),
				params.getActivityAcronym()
			));
		}
		
		Map<Long, AnalystList> analystListsOnGrid = transactionData.getAnalystLists();
		if (analystListsOnGrid != null) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Found %d live analyst lists appeared on activity %s", analystListsOnGrid.size(), params.getActivityAcronym()));
			}
			for (AnalystList al: analystListsOnGrid.values()) {
				// get the on-list tran IDs for this analyst list and set them back to the given analyst list in transactionData
				List<Map> tranDataMap = getValuesOfAnalystListFields(transactionData, al);
				if (tranDataMap.size() > 0) {
					List<String> onListTranIds = _lookupListService.existsInLookupListContent(Integer.valueOf((int)al.getId()), tranDataMap);
					al.setOnListTranIds(onListTranIds);
					if (log.isDebugEnabled()) {
						log.debug(String.format("Found %d of %d trasnactions on live analyst list %s.", onListTranIds == null ? 0 : onListTranIds.size(), tranDataMap.size(), al.getName()));
					}
				}
			}
		}
		return transactionData;
	}
}
