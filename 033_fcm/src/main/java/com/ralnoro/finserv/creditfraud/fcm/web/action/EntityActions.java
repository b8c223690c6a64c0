/*
 * Struts dispatch action that shows one entity and its transaction lists. The entity's identity
 * comes either from an Entity already placed on the request or from a map held in
 * SensitiveDataRequestCache under the "dataKey" parameter. view loads the entity through
 * EntityService and hands it to viewEntity, which fills the request attributes for the entity page
 * and forwards to "success". The two transaction methods read the same cached map. They either
 * reuse the transactions of the session's "currentAlert" or query TransactionService, then put the
 * paging and sorting properties on the request. The services are looked up from the app registry
 * once per instance and shared by every request this instance handles.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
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
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * This Action is used to actually display the entity information requested.
 */
public class EntityActions extends DispatchAction {

    private static final Log log = LogFactory.getLog(EntityActions.class);
    private static final boolean WARN = log.isWarnEnabled();

    /**
     * Field initializers run in declaration order, so the registry must be declared above the bean
     * lookups that use it; moving it below them would leave it null during those lookups.
     */
    private final AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    private final QueueService _queueService = (QueueService)_appRegistry.getBean("queueService");
    private final ConfigurationService _configService = (ConfigurationService)_appRegistry.getBean("configurationService");
    private final EntityService _entityService = (EntityService)_appRegistry.getBean("entityService");
    private final TransactionService _transactionService = (TransactionService)_appRegistry.getBean("transactionService");    
    
    /*
     *  Displays Entity information
     */
    public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        // An earlier step may already have put a loaded Entity on the request; in that case the
        // cache lookup and the service call are skipped.
        Entity entity = (Entity) req.getAttribute("entity");
        if (entity == null) {
            // The cached map must hold valid EntityType names for entityType, parentEntityType and
            // contactType. EntityType.valueOf throws IllegalArgumentException for an unknown name
            // and NullPointerException for a missing one.
            Map<String,String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"),req.getSession(false));
            String entityID = entityData.get("entityID");
            EntityType entityType = EntityType.valueOf(entityData.get("entityType"));
            String parentEntityID = entityData.get("parentEntityID");
            EntityType parentEntityType = EntityType.valueOf(entityData.get("parentEntityType"));
            String contactID = entityData.get("contactID");
            EntityType contactType = EntityType.valueOf(entityData.get("contactType"));
            String multiOrgName = entityData.get("orgNodeName");
            
            EntityRequestParameters params = new EntityRequestParameters(entityType,entityID,parentEntityID, 
                        parentEntityType,contactID,contactType);
            params.setOrgNodeName(multiOrgName);
            // On AuthorizationException, entity stays null and the access-denied messages are put
            // on the request. The empty-entity fallback below still lets the page render.
            try {
                entity = _entityService.getEntity(params);
            } catch ( AuthorizationException e ) {
                req.setAttribute("confirmationMessage", "fcm.entity.accessDenied.txt");
                req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
            }
            // Covers both a null result from the service and a denied lookup, so viewEntity
            // receives an entity built from the cached identifiers.
            if ( entity == null ) {
                entity = EntityLoaderUtil.getEmptyEntity(entityType,entityID,parentEntityID,parentEntityType,
                                                              contactID,contactType,null);
            }
            // Keeps the org node name from the cache when the loaded entity has none.
            if ( entity.getOrgNodeName() == null )
                entity.setOrgNodeName(multiOrgName);
        }
        return viewEntity(entity, mapping, req);
    }
    
    /**
     * Determines if a checkout button can be exposed to end user
     * (so called alert checkout).
     * 
     * @param cAlertsNum number of alerts already checked out
     */
    private boolean isCheckoutAvailable(int cAlertsNum) throws ApplicationException {
        // Passes 3 as the default for the property. For example, with a maximum of 3, two
        // checked-out alerts give true and three give false, while a maximum of 0 gives true for
        // any count.
        Integer maxAlerts = _configService.getSystemPropertyValueAsInteger("analyst.maxNumberOfAlerts", Integer.valueOf("3"));
        // Show the button when there is no limit (0) or fewer alerts are checked out than the configured maximum
        return  maxAlerts  == 0 || maxAlerts  > cAlertsNum;
    }
    
    /**
     * With no "checkoutAlertIDSet" attribute in the session the button is hidden. An existing but
     * empty set is a count of 0 and goes through the limit check.
     */
    private boolean isCheckoutAvailable(HttpSession session) throws ApplicationException {
        Object obj = session.getAttribute("checkoutAlertIDSet");
        if (obj ==null) {
          return false;
        } else {
            // Only the size of the set is used, so its element type does not matter here.
            int cAlertsNum = ((Set)obj).size();
            return isCheckoutAvailable(cAlertsNum);
        }
    }
    
    
    /**
     * Fills the request for the entity page. Checkout availability, inbound queues, manual alert
     * setup, calendar and masking settings are all set before forwarding to "success".
     */
    private ActionForward viewEntity(Entity entity, ActionMapping mapping, HttpServletRequest req) throws ApplicationException {
        
        if (entity != null) {
            // getSession(false) does not create a session; the checkout check and both cache calls
            // below read this one.
            HttpSession session = req.getSession(false);
            
            req.setAttribute("displayType", "viewEntity");
            req.setAttribute("displayEntity",entity);
            req.setAttribute("realTimeDemographicsEnabled", RealTimeFetchUtil.isEnabled());

            // tell the page whether the checkout button can be shown
            if ( isCheckoutAvailable(session)) {
                req.setAttribute("checkoutAvailable", "true");
            } else {
                req.setAttribute("checkoutAvailable", "false");
            }

            // Get Queues are fetched at this time so they can be referenced later.
            List<Map<String,Object>> inboundQueueList = _queueService.getInboundQueues();
            /* request is prepared for the Generate Manual Alert functionality */
            ManualAlertUtil.configureRequest(req, entity, inboundQueueList);
            
            LocalizedCalendarUtil.configureRequest(req);

            // "relatedDataKey" names the cached data of the entity the user navigated from. It is
            // copied to the request only when its ID or type differs from the entity shown. For
            // example, cached ("123","A") while showing ("456","A") is copied, but showing
            // ("123","A") again is not.
            Map<String,String> sensitiveData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("relatedDataKey"),session);
            /* Let's screen out cases when newly requested entity matches original masked data. */
            if (sensitiveData!=null && 
                (!entity.getEntityID().equals(sensitiveData.get("entityID")) ||
                 !entity.getEntityType().toString().equals(sensitiveData.get("entityType")))){
                Map<String,String> relatedEntity = new HashMap<String,String>();
                relatedEntity.putAll(sensitiveData);  
                req.setAttribute("relatedEntityObj", relatedEntity);
            }
            // Runs after the copy above, so the related entity map on the request is a separate
            // HashMap holding the same entries and does not read the cache afterwards.
            SensitiveDataRequestCache.clearSensitiveData(session);
            /* data piggybacking for related entities */
            req.setAttribute("relatedToAlertID", req.getParameter("relatedToAlert"));
            
            MaskingWebUtil.configureRequest(req);

            return mapping.findForward("success");
        } else {
            throw new ApplicationException( new ResourceEntry("fcm.appException.entityActions.viewEntity.txt"));
        }
    }
    
    /**
     * Needs a non-blank entityID and entityType in the cached map and a non-blank gridID
     * parameter; otherwise it throws the "Params" error. Any exception inside the try is wrapped
     * in the "Params2" error, for example a non-numeric gridID such as "12a" or an unknown type
     * name.
     */
    public ActionForward viewEntityTransactions(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        Map<String,String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
        String entityID = entityData.get("entityID");
        String entityTypeValue = entityData.get("entityType");
        String gridIDValue = req.getParameter("gridID");
        String orgNodeName = entityData.get("orgNodeName");
        
        if ( !StringUtils.isBlank(entityID) && !StringUtils.isBlank(entityTypeValue) && 
                !StringUtils.isBlank(gridIDValue)) {
            try {
                Long gridID = Long.parseLong(gridIDValue);
                EntityType entityType = EntityType.valueOf(entityTypeValue);
                TransactionParams params = new TransactionParams();
                params.setEntityID(entityID);
                params.setEntityType(entityType);
                params.setGridTemplateID(gridID);
                params.setOrgNodeName(orgNodeName);

                // The alert's already-loaded transactions are reused only when it belongs to the
                // same entity: IDs are compared after trimming, so " 123" matches "123 ", and the
                // alert type must equal the entity type. Otherwise the service is queried, and
                // notAlertTransactions tells the page the list is not the alert's own.
                Alert alert = (Alert)req.getSession(false).getAttribute("currentAlert");
                List<TransactionData> transactionData;
                if ( alert != null 
                     && alert.getEntityID().trim().equals(entityID.trim()) 
                     && ((Object) alert.getAlertType()).equals(entityType)) {
                    transactionData = alert.getEntity().getTransactions();
                } else {
                    // When another entity's alert is current, its alertTransID still goes into the
                    // query parameters.
                    if ( alert != null )
                        params.setAlertTransID(alert.getAlertTransID());
                    transactionData = _transactionService.getTransactionData(params);
                    req.setAttribute("notAlertTransactions",Boolean.TRUE);
                }

                req.setAttribute("entityTransactions",transactionData);
                putEntityPropertiesOnRequestForTransactionScrolling(req, entityData);
                MaskingWebUtil.configureRequest(req);
                
                return mapping.findForward("transactions");
            } catch ( Exception e ) {
                e.printStackTrace();
                throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams2.txt"),e);
            }
        } else {
            throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams.txt"));           
        }
    }

    
    /**
     * Pages and sorts the activity of one entity for one acronym. In addition to the checks in
     * viewEntityTransactions, it requires a non-blank acronym parameter.
     */
    public ActionForward viewEntityTransactionActivity(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        Map<String,String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
        String entityID = entityData.get("entityID");
        String entityTypeValue = entityData.get("entityType");
        String orgNodeName = entityData.get("orgNodeName");
        String gridIDValue = req.getParameter("gridID");
        String acronym = req.getParameter("acronym");
        String sortColumns = req.getParameter("sortColumns");
        String startRow = req.getParameter("startRow");
        if ( !StringUtils.isBlank(entityID) && !StringUtils.isBlank(entityTypeValue) && 
                !StringUtils.isBlank(gridIDValue) && !StringUtils.isBlank(acronym)) {

            Alert alert = (Alert)req.getSession(false).getAttribute("currentAlert");
            // Set before the try and outside the service call. Unlike viewEntityTransactions, the
            // type is compared as the alert type's toString against the cached string.
            if ( alert == null 
                 || !alert.getEntityID().trim().equals(entityID.trim())
                 || !alert.getAlertType().toString().equals(entityTypeValue)) {
                req.setAttribute("notAlertTransactions",Boolean.TRUE);
            }
            try {
                Long gridID = Long.parseLong(gridIDValue);
                EntityType entityType = EntityType.valueOf(entityTypeValue);

                // Page size for NEXT and PREV, with 50 passed as the default.
                Integer maxTransactions = _configService.getSystemPropertyValueAsInteger("analyst.maxTransactions", Integer.valueOf(50));
                String direction = req.getParameter("direction");
                
                int startRowAsInt = 1;
                int dbSortColumn = 5;
                TransactionParams params = new TransactionParams();
                params.setEntityID(entityID);
                params.setEntityType(entityType);
                params.setOrgNodeName(orgNodeName);
                params.setGridTemplateID(gridID);
                params.setActivityAcronym(acronym);
                if ( alert != null )
                    params.setAlertTransID(alert.getAlertTransID());
                // A non-numeric startRow falls back to 1; a missing one also leaves 1.
                if (startRow !=null) {
                    try {
                        startRowAsInt = Integer.parseInt(startRow);                            
                    } catch (NumberFormatException e) {
                        // Just ignore it, use default startRow (i.e. 1)
                        e.printStackTrace();
                    }
                }
                // Shifts the start row by one page from the row the client sent. For example,
                // startRow 51 with page size 50 becomes 101 for NEXT and 1 for PREV.
                if ("NEXT".equals(direction)){
                    startRowAsInt += maxTransactions.intValue();
                } else if ("PREV".equals(direction)){
                    startRowAsInt -= maxTransactions.intValue();
                }  
                params.setStartRow(startRowAsInt);

                String[] columnsArray = new String[0];
                if (sortColumns!=null) {            
                    columnsArray = sortColumns.split(",");
                }
                // sortColumns is a comma-separated list of "index ORDER" entries, e.g. "2 DESC,0
                // ASC". Each index is shifted by 3 when the acronym is "ALL" and by 4 otherwise.
                // So "2 DESC" becomes column 5 for ALL and column 6 for any other acronym. An
                // entry without a space, a non-numeric index or an unknown order is a runtime
                // exception. Only ServiceException is caught below, so such exceptions leave the
                // method without the ApplicationException wrapper.
                for (int i=0; i<columnsArray.length; i++){
                    String column = columnsArray[i];
                    int colOrderSplit = column.indexOf(" ",0);
                    String col = column.substring(0,colOrderSplit);
                    String ord = column.substring(colOrderSplit + 1);
                    dbSortColumn = Integer.parseInt(col) + ("ALL".equals(acronym)?3:4);
                    TransactionParams.SortColumn.Order order = TransactionParams.SortColumn.Order.ASC;
                    // The order text must match a SortColumn.Order constant exactly, such as "ASC"
                    // or "DESC"; valueOf is case-sensitive.
                    if (ord != null)
                        order = TransactionParams.SortColumn.Order.valueOf(ord);
                    params.addSortColumn(dbSortColumn, order);
                }
                TransactionData transactionData = _transactionService.getTransactionActivityData(params);

                req.setAttribute("entityTransactionActivity",transactionData);
                // Returns the adjusted start row, so the next NEXT or PREV request sends it back
                // and moves one more page.
                req.setAttribute("startRow", startRowAsInt);
                putEntityPropertiesOnRequestForTransactionScrolling(req, entityData);
                MaskingWebUtil.configureRequest(req);
                
                return mapping.findForward("transactionActivity");
            } catch ( ServiceException e ) {
                e.printStackTrace();
                throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams2.txt"),e);
            }
        } else {
            throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams.txt"));            
        }        
    }

    /**
     * Gives the transaction pages what they need to build their next paging or sorting request. It
     * rebuilds the entity identity from the cached map and echoes gridID, sortColumns and
     * displayType from the current request parameters. contactType and entityType go through
     * EntityType.valueOf, so the cached map must hold valid names for both. Unlike viewEntity,
     * displayEntity here is a map and not an Entity.
     */
    private void putEntityPropertiesOnRequestForTransactionScrolling(HttpServletRequest req, Map<String, String> entityData) {
        Map<String,Object> entityProperties = new HashMap<String,Object>(4, 1.0f);
        entityProperties.put("contactID", entityData.get("contactID"));
        entityProperties.put("contactType", EntityType.valueOf(entityData.get("contactType")));
        entityProperties.put("entityID", entityData.get("entityID"));
        entityProperties.put("entityType", EntityType.valueOf(entityData.get("entityType")));
        entityProperties.put("orgNodeName", entityData.get("orgNodeName"));
        entityProperties.put("gridTemplateId", req.getParameter("gridID"));
        req.setAttribute("displayEntity",entityProperties);
        req.setAttribute("sortColumns",req.getParameter("sortColumns"));
        req.setAttribute("displayType",req.getParameter("displayType"));
    }

}
