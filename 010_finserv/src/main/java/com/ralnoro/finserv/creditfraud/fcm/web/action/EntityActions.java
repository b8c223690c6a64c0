package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionParams;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityLoaderUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.RealTimeFetchUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.util.LocalizedCalendarUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.ManualAlertUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Manages actions for Entities.
 */
public class EntityActions extends DispatchAction {

    private static final Logger audit = LogManager.getLogger("Audit.Analyst.EntityActions");
    private final static Log log = LogFactory.getLog(EntityActions.class);
    private final static boolean WARN = log.isWarnEnabled();

    private final AppRegistry _appRegistry;
    private final QueueService _queueService;
    private final ConfigurationService _configService;
    private final EntityService _entityService;
    private final TransactionService _transactionService;

    /**
     * Entity actions constructor.
     */
    public EntityActions() {
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _queueService = (QueueService)_appRegistry.getBean("queueService");
        _configService = (ConfigurationService)_appRegistry.getBean("configurationService");
        _entityService = (EntityService)_appRegistry.getBean("entityService");
        _transactionService = (TransactionService)_appRegistry.getBean("transactionService");
    }

    /**
     * View an entity form.
     *
     * @param mapping an ActionMapping.
     * @param form an ActionForm.
     * @param req an HttpServletRequest.
     * @param res an HttpServletResponse.
     * @return an ActionForward.
     * @throws ApplicationException if an internal error occurs.
     */
    @Audit (action="VIEW")
    public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
    	
        audit.debug("Viewing entity ...");

        // An entity may already have been placed on the request
        Entity entity = (Entity)req.getAttribute("entity");
        // Another action may have placed the entity on the request already. Only when it has not
        // is the entity rebuilt from the session's sensitive-data cache using "dataKey".
        if ( entity == null ) {
        	
                // Since no entity passed to view entity, at minimum the dataKey of sensitive data must be provided
                Map<String, String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));

                String entityID = entityData.get("entityID");
                EntityType entityType = EntityType.valueOf(entityData.get("entityType"));
                String parentEntityID = entityData.get("parentEntityID");
                EntityType parentEntityType = EntityType.valueOf(entityData.get("parentEntityType"));
                String contactID = entityData.get("contactID");
                EntityType contactType = EntityType.valueOf(entityData.get("contactType"));
                String multiOrgName = entityData.get("orgNodeName");

                // The org node name is not a constructor argument, so it is set on the params
                // separately.
                EntityRequestParameters params = new EntityRequestParameters(entityType, entityID, parentEntityID, 
                		parentEntityType, contactID, contactType);
                params.setOrgNodeName(multiOrgName);
                
                // Get an entity with all related information 
                try {
                	entity = _entityService.getEntity(params);
                }
                catch (AuthorizationException e) {
                	req.setAttribute("confirmationMessage", "fcm.entity.accessDenied.txt");
                    req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
				}
                
                // Because unable to retrieve the entity, reference data only
                if (entity == null) {
                    // An empty entity is built from the cached keys so the view always has
                    // something to display.
                    entity = EntityLoaderUtil.getEmptyEntity(entityType, entityID, parentEntityID, parentEntityType, 
                            contactID, contactType, null);
                }

                // use multi org name data if no org node name is set
                if (entity.getOrgNodeName() == null) {
                	entity.setOrgNodeName(multiOrgName);
                }
        }

        return viewEntity(entity, mapping, req);
    }

    /*
     * Determines if an alert can be added to a Manager's private queue.
     */
    private boolean isCheckoutAvailable(int cAlertsNum) 
            throws ApplicationException {
        
        // The default is 3, and 0 means no limit. For example, with a maximum of 3, two
        // checked-out alerts give true and three give false.
        Integer maxAlerts = _configService.getSystemPropertyValueAsInteger("analyst.maxNumberOfAlerts", Integer.valueOf("3"));
        return (maxAlerts == 0) ? true : (maxAlerts > cAlertsNum);
    }

    /*
     * Determines if an alert can be added to a Manager's private queue.
     */
    private boolean isCheckoutAvailable(HttpSession session) 
            throws ApplicationException {
        
        // If the session has no checkout set yet, checkout is never offered.
        Object obj = session.getAttribute("checkoutAlertIDSet");
        if (obj == null) {
            return false;
        }
        else {
            int cAlertsNum = ((Set<?>)obj).size();
            return isCheckoutAvailable(cAlertsNum);
        }
    }

    /*
     * Configures and forwards request to display entity.
     */
    private ActionForward viewEntity(Entity entity, ActionMapping mapping, 
            HttpServletRequest req) throws ApplicationException {

        // Without an entity there is nothing to display, so this is reported as an application
        // error.
        if (entity == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntity.txt"));
        }
        else {
            HttpSession session = req.getSession(false);

            req.setAttribute("displayType", "viewEntity");
            req.setAttribute("displayEntity", entity);

            // Put whether real time demographics are enabled onto the request
            req.setAttribute("realTimeDemographicsEnabled", RealTimeFetchUtil.isEnabled());

            // Check the maximum queue size before 
            // giving option to add alert to Manager's queue
            if (isCheckoutAvailable(session)) {
                req.setAttribute("checkoutAvailable", "true");
            }
            else {
                req.setAttribute("checkoutAvailable", "false");
            }
            
            // Put Queue's list defined for manual tagging of selectable alerts onto the request
            List<Map<String, Object>> inboundQueueList = _queueService.getInboundQueues();
            ManualAlertUtil.configureRequest(req, entity, inboundQueueList);
            
            // Add default locale to request
            LocalizedCalendarUtil.configureRequest(req);

            // If the relatedDataKey is available, determine if the related information should also be put on request
            Map<String, String> relatedEntityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("relatedDataKey"), session);
            // If related information exists and is different then the current entity display information.
            // Note, this will avoid having an entity linked or related to itself
            if (relatedEntityData != null && 
                    (!(entity.getEntityID().equals(relatedEntityData.get("entityID")) && 
                            entity.getEntityType().toString().equals(relatedEntityData.get("entityType"))))) {
                
                // A copy goes on the request so that the attribute does not share the cached map
                // that is cleared just below.
                Map<String, String> relatedEntity = new HashMap<String, String>();
                relatedEntity.putAll(relatedEntityData);                
                req.setAttribute("relatedEntityObj", relatedEntity);
            }
            // This clear must come after both "dataKey" and "relatedDataKey" have been read from
            // the cache.
            SensitiveDataRequestCache.clearSensitiveData(session);
            
            // Put related alert ID onto request
            req.setAttribute("relatedToAlertID", req.getParameter("relatedToAlert"));

            // Determine if display rendering should contain masked data for user access based
            boolean masked = MaskingWebUtil.configureRequest(req);
            
            // The guard skips formatting the audit arguments when info logging is off.
            if (audit.isInfoEnabled()) {
                audit.info("Viewed entity {} {}.", 
                        AuditUtil.formatEntity(entity.getEntityType(), entity.getEntityID()), AuditUtil.formatMasked(masked));
            }

            return mapping.findForward("success");
        }
    }

    /**
     * View transaction data for entity.
     * 
     * @param mapping an ActionMapping.
     * @param form an ActionForm.
     * @param req an HttpServletRequest.
     * @param res an HttpServletResponse.
     * @return an ActionForward.
     * @throws ApplicationException if an internal error occurs.
     */
    public ActionForward viewEntityTransactions(ActionMapping mapping, ActionForm form, 
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

    	Map<String, String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
        String entityID = entityData.get("entityID");
        String entityTypeValue = entityData.get("entityType");
        String gridIDValue = req.getParameter("gridID");
        String orgNodeName = entityData.get("orgNodeName");

        // Entity ID, entity type and grid ID are all required. If any is blank, the params error
        // is thrown.
        if (!StringUtils.isBlank(entityID) && !StringUtils.isBlank(entityTypeValue) &&
        		!StringUtils.isBlank(gridIDValue)) {

        	try {
                // A non-numeric grid ID or an unknown entity type is caught below and rethrown as
                // the second params error.
                Long gridID = Long.parseLong(gridIDValue);
    			EntityType entityType = EntityType.valueOf(entityTypeValue);

                TransactionParams params = new TransactionParams();
                params.setEntityID(entityID);
                params.setEntityType(entityType);
                params.setGridTemplateID(gridID);
                params.setOrgNodeName(orgNodeName);

                // See if the transactions are for an associated alert; this could cause the
                // transactions to be different than those retrieved by the transaction service call
                Alert alert = (Alert)req.getSession(false).getAttribute("currentAlert");

                List<TransactionData> transactionData;
                // The current alert's own transactions are reused only when the alert is for this
                // entity, with IDs compared ignoring surrounding whitespace and with the same
                // type. Otherwise the service is called, passing the alert's transaction ID when
                // an alert exists, and the result is flagged as not the alert's own transactions.
                if (alert != null 
                        && alert.getEntityID().trim().equals(entityID.trim())
                               && alert.getAlertType().equals(entityType)) {
                    
                    transactionData = alert.getEntity().getTransactions();
                }
                else {
                    if (alert != null) {
                        params.setAlertTransID(alert.getAlertTransID());
                    }

                    transactionData = _transactionService.getTransactionData(params);
                    req.setAttribute("notAlertTransactions",  Boolean.TRUE);
                }

                req.setAttribute("entityTransactions", transactionData);
                req.setAttribute("enableCreateAlertOnTrans", _configService.getSystemPropertyValueAsBoolean("analyst.alert.enableCreateAlertOnTrans", 
                		Boolean.valueOf(false)));

                // Put entity display properties needed for URL / URI to view transactions by page
                putEntityPropertiesOnRequestForTransactionScrolling(req, entityData);

                // Determine if masking is needed and set it up on request
                MaskingWebUtil.configureRequest(req);

                return mapping.findForward("transactions");
                
            } catch (Exception e) {
                // Every exception in this block, including parse errors, is wrapped in the same
                // application error.
                e.printStackTrace();
                throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams2.txt"), e);
            }
        }
        else {
            throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams.txt"));
        }
    }

    
    /**
     * View transaction activity for entity.
     * 
     * @param mapping an ActionMapping.
     * @param form an ActionForm.
     * @param req an HttpServletRequest.
     * @param res an HttpServletResponse.
     * @return an ActionForward.
     * @throws ApplicationException if an internal error occurs.
     */
    public ActionForward viewEntityTransactionActivity(ActionMapping mapping, ActionForm form, 
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {

    	Map<String, String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
        String entityID = entityData.get("entityID");
        String entityTypeValue = entityData.get("entityType");
        String orgNodeName = entityData.get("orgNodeName");

        String gridIDValue = req.getParameter("gridID");
        String acronym = req.getParameter("acronym");
        String sortColumns = req.getParameter("sortColumns");
        String startRow = req.getParameter("startRow");
        String timeWindow = req.getParameter("timeWindow");
        

        if (!StringUtils.isBlank(entityID) && !StringUtils.isBlank(entityTypeValue) &&
                !StringUtils.isBlank(gridIDValue) && !StringUtils.isBlank(acronym)) {

            // See if the transactions are for an associated alert; this could cause the
            // transactions to be different than those retrieved by the transaction service call
            Alert alert = (Alert)req.getSession(false).getAttribute("currentAlert");
            // The flag is set before any parsing. Here the type is compared by its string form
            // because the enum has not been parsed yet.
            if (alert == null 
                    || !alert.getEntityID().trim().equals(entityID.trim())
                            || !alert.getAlertType().toString().equals(entityTypeValue)) {

            	req.setAttribute("notAlertTransactions",  Boolean.TRUE);
            }            
            
            // Only ServiceException is caught here. Parse errors for gridID, entityType or a sort
            // column leave this method unwrapped.
            try {
                Long gridID = Long.parseLong(gridIDValue);
                EntityType entityType = EntityType.valueOf(entityTypeValue);

                // Get the maximum transaction rows per database call
                Integer maxTransactions = _configService.getSystemPropertyValueAsInteger("analyst.maxTransactions", 50);
                String direction = req.getParameter("direction");
                // Defaults are start row 1 and sort column 3.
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

                // An unparsable startRow keeps the default of 1.
                if (startRow != null) {
                    try {
                        startRowAsInt = Integer.parseInt(startRow);
                    } 
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                
                // Adjust next start row if "Next" or "Prev" is pressed
                if ("NEXT".equals(direction)) {
                    startRowAsInt += maxTransactions;
                }
                else if ("PREV".equals(direction)) {
                    startRowAsInt -= maxTransactions;
                }
                params.setStartRow(startRowAsInt);
                
                // Each sort request may have multiple columns to sort on combined like '1 ASC,2 DESC,3 ASC,4 DESC'
                String[] columnsArray = new String[0];
                if (sortColumns != null) {
                    columnsArray = sortColumns.split(",");
                }
                
                // Each entry must contain a space between column and order, as in "2 DESC".
                // Without a space, indexOf returns -1 and substring throws. For an acronym other
                // than "ALL", screen column 2 becomes database column 3.
                for (int i = 0; i < columnsArray.length; i++) {
                    
                    String column = columnsArray[i];
                    int colOrderSplit = column.indexOf(" ", 0);
                    String col = column.substring(0, colOrderSplit);
                    String ord = column.substring(colOrderSplit +1);

                    // Column position passed in for sorting is relative to the screen;
                    // for the "ALL" acronym it is used as is, otherwise it is advanced by one
                    dbSortColumn = Integer.parseInt(col) + (("ALL".equals(acronym)) ? 0 : 1);
                    
                    // By default make order for column ASC unless another order is specified
                    TransactionParams.SortColumn.Order order = TransactionParams.SortColumn.Order.ASC;
                    if (ord != null) {
                        order = TransactionParams.SortColumn.Order.valueOf(ord);
                    }
                    params.addSortColumn(dbSortColumn, order);
                }

                // Only add time window if provided on request, simply ignore it 
                // if it is not a valid enum type of values
                try {
                    // A missing or unrecognized timeWindow throws inside this call. The exception
                    // is swallowed, so no time window is set.
                    params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.valueOf(timeWindow));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TransactionData transactionData = _transactionService.getTransactionActivityData(params);

            	req.setAttribute("entityTransactionActivity", transactionData);
            	// The adjusted start row is returned so the next NEXT or PREV request continues
            	// from this page.
            	req.setAttribute("startRow", startRowAsInt);
                req.setAttribute("enableCreateAlertOnTrans", _configService.getSystemPropertyValueAsBoolean("analyst.alert.enableCreateAlertOnTrans", 
                		Boolean.valueOf(false)));
                
                // Put entity display properties needed for URL / URI to view transactions by page
                putEntityPropertiesOnRequestForTransactionScrolling(req, entityData);

                // Determine if masking is needed and set it up on request
                MaskingWebUtil.configureRequest(req);

                return mapping.findForward("transactionActivity");
                
            } catch (ServiceException e) {
                e.printStackTrace();
                throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams2.txt"), e);
            }
        }
        else {
            throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams.txt"));
        }
    }

    // Put entity display properties needed for URL / URI to view transactions by page
    private void putEntityPropertiesOnRequestForTransactionScrolling(HttpServletRequest req, Map<String, String> entityData) {
        Map<String, Object> entityProperties = new HashMap<String, Object>(4, 1);

        // Note, contact data is optional 
        entityProperties.put("contactID", entityData.get("contactID"));
        // EntityType.valueOf must accept the cached value, including when no contact is present.
        entityProperties.put("contactType", EntityType.valueOf(entityData.get("contactType")));

        entityProperties.put("entityID", entityData.get("entityID"));
        entityProperties.put("entityType", EntityType.valueOf(entityData.get("entityType")));
        entityProperties.put("orgNodeName", entityData.get("orgNodeName"));
        // The grid ID is passed on as the raw request string, so the paging links repeat exactly
        // what the client sent.
        entityProperties.put("gridTemplateId", req.getParameter("gridID"));

        // Place entity properties onto request
        req.setAttribute("displayEntity", entityProperties);
        // Sort columns and display type are echoed back so the paging requests keep the same sort
        // and display.
        req.setAttribute("sortColumns", req.getParameter("sortColumns"));
        req.setAttribute("displayType", req.getParameter("displayType"));
    }

}
