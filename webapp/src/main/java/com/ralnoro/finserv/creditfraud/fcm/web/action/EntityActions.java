/*
 * Serves the analyst screens for one customer entity: viewing the entity, listing its transaction
 * grids, paging and sorting a single activity, and reading or changing which analyst lookup lists
 * hold the entity. Every handler reads the entity's identifiers from SensitiveDataRequestCache,
 * using the request's dataKey parameter, instead of taking them from plain request parameters. The
 * audited handlers push an audit context built from their own @Audit annotation and clear it in a
 * finally block. Both transaction handlers load detail rows through
 * loadTransactionsWithAnalystLists. That method marks the transactions already on analyst lists,
 * but only when the grid belongs to the strategy of the alert currently checked out in the
 * session. The checkout manager that supplies that alert is created on first use and kept in the
 * session.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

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
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * DispatchAction picks the handler method by name from a request parameter set in the Struts
 * mapping, so every public handler keeps the standard four-argument signature.
 */
public class EntityActions extends DispatchAction {


    /**
     * Analyst audit records such as viewed entities and completed list updates go to this named
     * logger, while diagnostics and stack traces go to the class log below.
     */
    private final static Logger audit = LogManager.getLogger("Audit.Analyst.EntityActions");
    private final static Log log = LogFactory.getLog(EntityActions.class);

    /**
     * Keys each per-transaction field map by its cmx_tran_id string so ListUtil.listToMap can
     * index the rows; a map without that key throws NullPointerException at toString.
     */
    private class MapKey implements
            ListUtil.ListItemKey<String, Map>{

        public String getKey(Map item) {
            return item.get("cmx_tran_id").toString();
        }
    }

    /**
     * Service references are resolved once in the constructor and only read afterwards, so
     * handlers keep all per-request data in locals and request attributes, not in fields.
     */
    private final AppRegistry _appRegistry;
    private final QueueService _queueService;
    private final ConfigurationService _configService;
    private final EntityService _entityService;
    private final TransactionService _transactionService;
    private final AuthorizationManager _authorizationManager;
    private RulesService _rulesService;
    private LookupListService _lookupListService;
    /**
     * Used only to turn the analyst-list system error key into a message in the request's locales
     * when an analyst list handler fails.
     */
    private ResourceBundleUtil resourceBundleUtil =
        AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * Each lookup is cast to the expected service type, so a bean registered under one of these
     * names with another type fails with ClassCastException when the action is built, not on a
     * later request.
     */
    public EntityActions() {
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _queueService = (QueueService) _appRegistry.getBean("queueService");
        _configService = (ConfigurationService) _appRegistry.getBean("configurationService");
        _entityService = (EntityService) _appRegistry.getBean("entityService");
        _transactionService = (TransactionService) _appRegistry.getBean("transactionService");
        _authorizationManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
        _rulesService = (RulesService) _appRegistry.getBean("rulesService");
        _lookupListService = (LookupListService) _appRegistry.getBean("lookupListService");
    }

    /**
     * An earlier step may already have put an Entity on the request as attribute entity; only when
     * it has not is the entity rebuilt from the cached identifiers.
     */
    @Audit(action="VIEW")
    public ActionForward view(ActionMapping mapping,
                              ActionForm aForm,
                              HttpServletRequest req,
                              HttpServletResponse res) throws ApplicationException {

        try {
                // The audit context is attached by hand from this handler's own annotation, and
                // the finally block removes it even when loading or rendering throws.
                AuditContextAspect.aspectOf().addAuditContext(req, getAuditAnnotation("view"));
                 audit.debug("Viewing entity ...");
                Entity entity = (Entity)req.getAttribute("entity");
                if (entity == null)  {
                    /* entity was not set on request previously */
                    Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));

                    String entityID = (String)entityData.get("entityID");
                    // Enum.valueOf throws NullPointerException for a null name and
                    // IllegalArgumentException for an unknown one, so the cached map must carry
                    // all three type strings even when the parent or contact IDs are empty.
                    EntityType entityType = EntityType.valueOf((String)entityData.get("entityType"));
                    String parentEntityID = (String)entityData.get("parentEntityID");
                    EntityType parentEntityType = EntityType.valueOf((String)entityData.get("parentEntityType"));
                    String contactID = (String)entityData.get("contactID");
                    EntityType contactType = EntityType.valueOf((String)entityData.get("contactType"));
                    String multiOrgName = (String)entityData.get("orgNodeName");
                    EntityRequestParameters params = new EntityRequestParameters(
                            entityType, entityID, parentEntityID, parentEntityType, contactID, contactType);
                    params.setOrgNodeName(multiOrgName);
                    // A denied lookup does not abort the request: the message keys go on the
                    // request, entity stays null, and the placeholder branch below still lets the
                    // page render.
                    try {
                        entity = _entityService.getEntity(params);
                    } catch (AuthorizationException e) {
                            req.setAttribute("confirmationMessage", "fcm.entity.accessDenied.txt");
                            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
                    }
                    // When the service returned nothing or access was refused, a placeholder
                    // entity is built from the same identifiers. getMultiOrgItem then resolves it
                    // for the caller's org node name.
                    if (entity == null) {
                        entity = EntityLoaderUtil.getEmptyEntity(
                            entityType, entityID, parentEntityID, parentEntityType, contactID, contactType, null);
                        entity = _entityService.getMultiOrgItem(entity, multiOrgName);
                    }

                    if (entity.getOrgNodeName() == null) {
                        // if entity type is retrieved from database, org_node_name would not be null
                        // but if entity is artificial instead, and org_node_name is not set either, set
                        // it as the caller specified
                        entity.setOrgNodeName(multiOrgName);
                    }
                }
                // delegate to main entity view method
                return viewEntity(entity, mapping, req);
        } finally {
            // Runs on both success and exception, so the audit context never outlives this
            // request.
            AuditContextAspect.aspectOf().clearAuditContext(req);
        }
    }



    /**
     * Fills the request attributes that the success view reads, namely displayEntity,
     * realTimeDemographicsEnabled and alertInfoPanelDisplay, then lets the manual alert, calendar
     * and masking helpers add their own. A null entity is rejected with an ApplicationException
     * before anything is set.
     */
    private ActionForward viewEntity(Entity entity,
                                     ActionMapping mapping,
                                     HttpServletRequest req) throws ApplicationException {
        if (entity == null) {
                throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntity.txt"));
        }
        req.getSession(false);
        req.setAttribute("displayEntity", entity);
        req.setAttribute("realTimeDemographicsEnabled", RealTimeFetchUtil.isEnabled());
        // The raw system property is normalized through AlertInfoPanelDisplayEnum.fromString and
        // stored back as the enum's string form, so the view only ever compares against known
        // values.
        req.setAttribute("alertInfoPanelDisplay",AlertInfoPanelDisplayEnum.fromString(_configService
        		.getSystemPropertyValue(
        				"analyst.alert.alertInfoPanelDisplay")).toString());

        // Inbound queues are fetched, and the manual alert controls set up, only for users holding
        // the MANALERT privilege; other users skip the queue query entirely.
        if (_authorizationManager.isAuthorizedForPrivilege("MANALERT")) {
            List<Map<String, Object>> inboundQueueList = _queueService.getInboundQueues();
            ManualAlertUtil.configureRequest(req, entity, inboundQueueList);
        }
        LocalizedCalendarUtil.configureRequest(req);
        // The returned masking flag is kept so the audit line below records whether the analyst
        // saw masked data.
        boolean masked = MaskingWebUtil.configureRequest(req);

        // Either list privilege, ADDDATLIST or RMDATLIST, is enough; existEntityAnalystLists
        // becomes true when at least one live list exists for this entity type and tenant org
        // node.
        if (_authorizationManager.isAuthorizedForPrivilege("ADDDATLIST")
            || _authorizationManager.isAuthorizedForPrivilege("RMDATLIST")) {
            List<AnalystList> analystLists = _transactionService.getLiveAnalystLists(
                entity.getEntityType(), entity.getTenantOrgNodeName());
            req.setAttribute("existEntityAnalystLists", !analystLists.isEmpty());
            if (log.isDebugEnabled())
                log.debug(String.format("Found %d live analyst lists on alert type %s",
                    (analystLists == null ? 0 : analystLists.size()), entity.getEntityType()));
        }
        // The level check avoids formatting the entity and masking text when audit info records
        // are switched off.
        if (audit.isInfoEnabled()) {
            audit.info("Viewed entity {} {}.", AuditUtil.formatEntity(entity.getEntityType(), entity.getEntityID()), AuditUtil.formatMasked(masked));
        }
        return mapping.findForward("success");
    }

    /**
     * Loads the summary of every activity on one transaction grid and the full rows of the first
     * activity that has any. Blank entityID, entityType or gridID gives the first parameter error;
     * any exception after that, including an unparseable gridID or unknown type, is rewrapped as
     * the second.
     */
    public ActionForward viewEntityTransactions(ActionMapping mapping,
                                                     ActionForm aForm,
                                                     HttpServletRequest req,
                                                     HttpServletResponse res) throws ApplicationException {
        Map<String,String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));

        String entityID = entityData.get("entityID");
        String entityTypeValue = entityData.get("entityType");
        String gridIDValue =  req.getParameter("gridID");
        String orgNodeName = entityData.get("orgNodeName");

        if ((!StringUtils.isBlank(entityID) && !StringUtils.isBlank(entityTypeValue)) && !StringUtils.isBlank(gridIDValue)) {
            try {
                Long gridID = Long.parseLong(gridIDValue);
                EntityType entityType = EntityType.valueOf(entityTypeValue);
                TransactionParams params = new TransactionParams();
                params.setEntityID(entityID);
                params.setEntityType(entityType);
                params.setGridTemplateID(gridID);
                params.setOrgNodeName(orgNodeName);

                // If an alert is checked out in this session, its alert transaction ID travels in
                // params to the transaction service.
                Alert alert = fetchCurrentAlert(req.getSession(false));
                if (alert != null)
                    params.setAlertTransID(alert.getAlertTransID());
                List<TransactionData> transactionDataList = _transactionService.getTransactionData(params, true);
                if (log.isDebugEnabled())
                    log.debug(String.format("Found %d activitie(s) appeared on grid (ID=%d).", transactionDataList.size(), gridID));
                // firstWithData counts the leading activities whose total row count is zero or
                // below. For totals 0, 0, 12, 5 it stops at 2 and sets the third activity's
                // acronym on params; if every total is zero it ends equal to the list size.
                int firstWithData = 0;
                for (TransactionData txnData : transactionDataList) {
                    if (txnData.getTotalRowCount() <= 0) {
                        firstWithData++;
                        continue;
                    }
                    if (log.isDebugEnabled())
                        log.debug(String.format("Found first activity %s with transactions.", txnData.getAcronym()));
                    params.setActivityAcronym(txnData.getAcronym());
                    break;
                }
                // load the first activity that contains transactions
                // along with on-list information
                if (firstWithData < transactionDataList.size()) {
                    // The summary entry at that index is replaced by the fully loaded activity,
                    // which carries rows and on-list marks; the other activities keep summary data
                    // only.
                    TransactionData transactionData = loadTransactionsWithAnalystLists(params, alert, gridID);
                    transactionDataList.set(firstWithData, transactionData);
                }
                // notAlertTransactions is set when no alert is checked out or when its trimmed
                // entity ID or its type differs from the displayed entity. Here the type is
                // compared as an EntityType value.
                if (alert == null || !alert.getEntityID().trim().equals(entityID.trim()) ||
                     !alert.getAlertType().equals(entityType)) {
                    req.setAttribute("notAlertTransactions", Boolean.TRUE);
                }
                req.setAttribute("entityTransactions", transactionDataList);
                // The create-alert-on-transaction option defaults to false when the system
                // property is not set.
                req.setAttribute("enableCreateAlertOnTrans", _configService.getSystemPropertyValueAsBoolean("analyst.alert.enableCreateAlertOnTrans", Boolean.FALSE));
                // This replaces the displayEntity attribute with a plain map of identifiers, along
                // with the sort and display parameters, for the transactions view.
                putEntityPropertiesOnRequestForTransactionScrolling(req, entityData);
                MaskingWebUtil.configureRequest(req);
                return mapping.findForward("transactions");
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams2.txt"), e);
            }
        }
        else {
            throw new ApplicationException(
                    new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams.txt"));
        }
    }


    /**
     * Returns one page of one activity on a grid, honoring paging direction, sort columns and time
     * window. Besides the identifiers and gridID it requires a non-blank acronym; otherwise the
     * first parameter error is thrown.
     */
    public ActionForward viewEntityTransactionActivity(ActionMapping mapping,
                                                       ActionForm aForm,
                                                       HttpServletRequest req,
                                                       HttpServletResponse res) throws ApplicationException {


        Map<String,String> entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));

        String entityID = entityData.get("entityID");
        String entityTypeValue = entityData.get("entityType");
        String orgNodeName = entityData.get("orgNodeName");
        String gridIDValue =  req.getParameter("gridID");
        String		acronym					= req.getParameter("acronym");
        String		sortColumns			= req.getParameter("sortColumns");
        String		startRow			= req.getParameter("startRow");
        String		timeWindow			= req.getParameter("timeWindow");

        // Ensure transaction is associated with the alert
        if ((!StringUtils.isBlank(entityID) && !StringUtils.isBlank(entityTypeValue)) && !StringUtils.isBlank(gridIDValue) && !StringUtils.isBlank(acronym)) {
			// The alert check runs before the try block, so the notAlertTransactions flag is
			// already on the request even if loading fails later.
			Alert alert = fetchCurrentAlert(req.getSession(false));
			if(alert==null){
				req.setAttribute("notAlertTransactions", Boolean.TRUE);
			}
			else if(!alert.getEntityID().trim().equals(entityID.trim()) ||  !alert.getAlertType().toString().equals(entityTypeValue)){
				 req.setAttribute("notAlertTransactions", Boolean.TRUE);
			}
            // Only ServiceException is rewrapped here. Parsing failures on gridID, the entity type
            // or the sort columns leave the method as the original runtime exceptions.
            try {
                Long gridID = Long.parseLong(gridIDValue);
                EntityType entityType = EntityType.valueOf(entityTypeValue);
                // Page size comes from analyst.maxTransactions and defaults to 50 when unset.
                Integer maxTransactions = _configService.getSystemPropertyValueAsInteger("analyst.maxTransactions", 50);

                String direction = req.getParameter("direction");
                // Paging starts at row 1 unless the request supplies a start row; dbSortColumn is
                // overwritten by each parsed sort column.
                int startRowAsInt = 1;
                int dbSortColumn = 3;
                TransactionParams params = new TransactionParams();
                params.setEntityID(entityID);
                params.setEntityType(entityType);
                params.setOrgNodeName(orgNodeName);
                params.setGridTemplateID(gridID);
                params.setActivityAcronym(acronym);

                if(alert!=null){
                	params.setAlertTransID(alert.getAlertTransID());
                }

                // If no start row was provided, default is 1.
                if (startRow!=null) {
                    // An unparseable startRow is printed and ignored, leaving the default of 1 in
                    // place.
                    try {
                        startRowAsInt = Integer.parseInt(startRow);
                    }
                    catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // The direction shifts the start by one page: with startRow 51 and page size 50,
                // NEXT gives 101 and PREV gives 1. Any other direction value keeps the row as
                // sent.
                if ("NEXT".equals(direction)) {
                    startRowAsInt+=maxTransactions;
                }
                else if ("PREV".equals(direction)) {
                    startRowAsInt-=maxTransactions;
                }

                // Update start row pager to pass back.
                params.setStartRow(startRowAsInt);

                // sortColumns is a comma-separated list of "column order" pairs; "4 ASC" becomes
                // addSortColumn(4, ASC), and pairs are added in request order. A pair without a
                // space makes indexOf return -1, and substring then throws.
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
                    TransactionParams.SortColumn.Order order = TransactionParams.SortColumn.Order.ASC;
                    if (ord != null) {
                    	// Order.valueOf needs the exact constant name, so a lower-case or unknown
                    	// order word throws IllegalArgumentException.
                    	order = TransactionParams.SortColumn.Order.valueOf(ord);
                    }
                    params.addSortColumn(dbSortColumn, order);
                }
                try
                {
                    // A missing or unknown timeWindow makes valueOf throw; the exception is
                    // printed and setTransactionTimeWindow is simply not called.
                    params.setTransactionTimeWindow(TransactionData.TransactionTimeWindow.valueOf(timeWindow));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // The same loader as the grid view, so on-list marks appear on paged results too
                // when the grid belongs to the current alert's strategy.
                TransactionData transactionData =
                    loadTransactionsWithAnalystLists(params, alert, gridID);
                req.setAttribute("entityTransactionActivity", transactionData);
                // The computed start row is sent back so the next NEXT or PREV request counts from
                // the page now shown.
                req.setAttribute("startRow", startRowAsInt);
                req.setAttribute("enableCreateAlertOnTrans", _configService.getSystemPropertyValueAsBoolean("analyst.alert.enableCreateAlertOnTrans", Boolean.FALSE));
                putEntityPropertiesOnRequestForTransactionScrolling(req, entityData);
                MaskingWebUtil.configureRequest(req);
                return mapping.findForward("transactionActivity");
            }
            catch (ServiceException e) {
                e.printStackTrace();
                throw new ApplicationException(new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams2.txt"), e);
            }
        }
        else {
            throw new ApplicationException(
                    new ResourceEntry("fcm.appException.entityActions.viewEntityTransactionsParams.txt"));
        }
    }


    /**
     * Reports as JSON in results_JSON which live analyst lists for the entity's type and org node
     * already contain the entity; "{}" is set when there are no such lists. Any failure becomes a
     * localized errorMessage, and the handler still forwards to analystListUpdateStatus.
     */
    @Audit(action="VIEW")
    public ActionForward getEntityAnalystLists(ActionMapping mapping,
                                               ActionForm aForm,
                                               HttpServletRequest req,
                                               HttpServletResponse res) throws ApplicationException {

        try {
                AuditContextAspect.aspectOf().addAuditContext(req, getAuditAnnotation("getEntityAnalystLists"));
                audit.debug("Retrieving analyst lists for displayed entity ...");
                Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
                String entityID = (String)entityData.get("entityID");
                EntityType entityType = EntityType.valueOf((String)entityData.get("entityType"));
                String multiOrgName = (String)entityData.get("orgNodeName");
                String formatEntity = AuditUtil.formatEntity(entityType, entityID);
                try {
                    List analystLists = _transactionService.getLiveAnalystLists(entityType, multiOrgName);
                    if (log.isDebugEnabled())
                        log.debug(String.format("Found %d live analyst lists on alert type %s",
                            (analystLists == null ? 0 : analystLists.size()), entityType));
                    if (analystLists == null || analystLists.isEmpty()) {
                        req.setAttribute("results_JSON", "{}");
                    } else {
                        // Each list ID is narrowed to int with a cast before the content check;
                        // IDs above Integer.MAX_VALUE would wrap.
                        List lookupListIds = new ArrayList();
                        for(Iterator itor=analystLists.iterator(); itor.hasNext(); ) {
                            AnalystList al = (AnalystList)itor.next();
                            lookupListIds.add((int)al.getId());
                        }
                        Map entry = new HashMap();
                        // The match entry has a single column, the entity type's field name in
                        // upper case, mapped to the entity ID, and it is checked against every
                        // collected list in one call.
                        entry.put(entityType.getFieldName().toUpperCase(), entityID);
                        List entries = _lookupListService.existsInLookupListContent(lookupListIds, entry);
                        try {
                            // With FAIL_ON_EMPTY_BEANS off, beans that have no serializable
                            // properties are written as {} instead of making Jackson throw.
                            ObjectMapper mapper = new ObjectMapper();
                            mapper.configure(
                               SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
                            ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
                            req.setAttribute("results_JSON", writer.writeValueAsString(entries));
                        } catch (Exception e) {
                            log.error(e);
                            // This exception is raised inside the outer try, so the catch below
                            // turns it into the localized errorMessage instead of letting it leave
                            // the handler.
                            throw new ApplicationException(new ResourceEntry("fcm.alert.tran.updateAnalystList.systemError.txt"));
                        }
                    }
                    if (audit.isInfoEnabled()) {
                        audit.info("Retrieved entity {} on analyst lists.", formatEntity);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(
                            String.format("Retrieved entity %s on analyst lists.", formatEntity));
                    }
                }
                catch (Exception e) {
                    audit.error("Retrieving entity {} on analyst lists failed unexpectedly.", formatEntity);
                    log.error(String.format("Retrieving entity %s on analyst lists failed unexpectedly.", formatEntity), e);
                    req.setAttribute("errorMessage",
                        resourceBundleUtil.getString("fcm.alert.tran.updateAnalystList.systemError.txt", req.getLocales()));
                }
                return mapping.findForward("analystListUpdateStatus");
        } finally {
            AuditContextAspect.aspectOf().clearAuditContext(req);
        }
    }


    /**
     * Adds the entity to, or removes it from, each list in the comma-separated listIDs parameter
     * according to updateType, ADD or REMOVE. One status per list is collected and returned as
     * JSON, so one list failing does not stop the others.
     */
    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward updateEntityAnalystLists(ActionMapping mapping,
                                                  ActionForm aForm,
                                                  HttpServletRequest req,
                                                  HttpServletResponse res) throws ApplicationException {

        try {
                AuditContextAspect.aspectOf().addAuditContext(req, getAuditAnnotation("updateEntityAnalystLists"));
                // The CSRF check is run by hand, right after the audit context is set and before
                // the cache is read or any list is changed.
                CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
                audit.debug("Updating analyst lists for displayed entity ...");
                Map entityData = SensitiveDataRequestCache.getSensitiveData(req.getParameter("dataKey"), req.getSession(false));
                String entityID = (String)entityData.get("entityID");
                EntityType entityType = EntityType.valueOf((String)entityData.get("entityType"));
                String multiOrgName = (String)entityData.get("orgNodeName");
                String listIDStr = req.getParameter("listIDs");
                String updateType = req.getParameter("updateType");
                String formatEntity = AuditUtil.formatEntity(entityType, entityID);
                try {
                    ArrayList results = new ArrayList();
                    // A null listIDs throws at split, and a non-numeric ID throws at new Integer
                    // outside the per-list try. Both end in the outer catch, and lists processed
                    // before a bad ID stay updated.
                    List listIds = Arrays.asList(listIDStr.split(","));
                    Integer listID;
                    for(Iterator itor=listIds.iterator(); itor.hasNext(); ) {
                        listID = new Integer((String)itor.next());
                        try {
                            LookupList list = _lookupListService.getLookupList(listID);
                            Map entry = new HashMap();
                            entry.put(entityType.getFieldName().toUpperCase(), entityID);

                            // Status 0 means success. An updateType other than ADD or REMOVE
                            // changes nothing and adds no status for that list.
                            if ("ADD".equals(updateType)) {
                                _lookupListService.addLookupListContent(list, entry);
                                Date updateDate = new Date();
                                // Only additions record the update time and the acting user's name
                                // in their status.
                                results.add(new AnalystListUpdateStatus((int)listID, 0, updateDate, _authorizationManager.getUsername()));
                            } else if ("REMOVE".equals(updateType)) {
                                _lookupListService.deleteLookupListContent(list, entry);
                                results.add(new AnalystListUpdateStatus((int)listID, 0));
                            }
                        } catch(LookupListUpdateContentException e) {
                            // Retryable failures are logged without a stack trace, while permanent
                            // ones include it; both record the raw error code and the message in
                            // the default locale.
                            if (e.isRetryable())
                                log.error(new StringBuilder()
                                    .append("Updating analyst list failed. Action=").append(updateType).append(", listID=").append(listID).append(", entity=").append(formatEntity).append("\n")
                                    .append("Cause [").append(e.getRawErrorCode()).append("]: ").append(e.getLocalizedMessage(ResourceBundleUtil.DEFAULT_LOCALE))
                                    .toString());
                            else
                                log.error(new StringBuilder()
                                    .append("Updating analyst list failed. Action=").append(updateType).append(", listID=").append(listID).append(", entity=").append(formatEntity).append("\n")
                                    .append("Cause [").append(e.getRawErrorCode()).append("]: ").append(e.getLocalizedMessage(ResourceBundleUtil.DEFAULT_LOCALE))
                                    .toString(), e);
                            // status 2 marks a retryable failure, 1 a permanent one
                            results.add(new AnalystListUpdateStatus((int)listID, e.isRetryable() ? 2 : 1));
                        } catch(Exception e) {
                            // Any other per-list exception is reported as a permanent failure,
                            // status 1, and the loop moves on to the next list.
                            log.error("Updating analyst list failed unexpectedly. Action=" + updateType + ", listID=" + listID + ", entity=" + formatEntity, e);
                            results.add(new AnalystListUpdateStatus((int)listID, 1));
                        }
                    }

                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(
                           SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
                        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
                        req.setAttribute("results_JSON", writer.writeValueAsString(results));
                    } catch (Exception e) {
                        log.error(e);
                        throw new ApplicationException(new ResourceEntry("fcm.alert.tran.updateAnalystList.systemError.txt"));
                    }
                    // The status summary text is built only when at least one of the two loggers
                    // will actually write it.
                    if (audit.isWarnEnabled() || log.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        for (Iterator itor2 = results.iterator(); itor2.hasNext(); ) {
                            sb.append(((AnalystListUpdateStatus)itor2.next()).toString());
                        }
                        if (audit.isWarnEnabled()) {
                            audit.warn("Completed analyst list {} {}: \n{}", updateType, formatEntity, sb.toString());
                        }
                        if (log.isDebugEnabled()) {
                            log.debug(
                                String.format("Completed analyst list %s %s: \n%s", updateType, formatEntity, sb.toString()));
                        }
                    }
                }
                catch (Exception e) {
                    audit.error("Updating analyst lists failed unexpectedly. Action={}, list IDs={}, entity={}.", updateType, listIDStr, formatEntity);
                    log.error(String.format("Updating analyst list failed unexpectedly. Action=%s, list IDs=%s, entity=%s", updateType, listIDStr, formatEntity));
                    req.setAttribute("errorMessage",
                        resourceBundleUtil.getString("fcm.alert.tran.updateAnalystList.systemError.txt", req.getLocales()));
                }
                return mapping.findForward("analystListUpdateStatus");
        } finally {
            AuditContextAspect.aspectOf().clearAuditContext(req);
        }
    }

    /* helper/utility methods */

    private static Audit getAuditAnnotation(String methodName) {
        // Finds the handler with the four standard Struts parameters and returns its @Audit
        // annotation, or null when the method has none. A name with no such method raises
        // IllegalStateException.
        try {
            return EntityActions.class.getDeclaredMethod(methodName, ActionMapping.class, ActionForm.class,
                    HttpServletRequest.class, HttpServletResponse.class).getAnnotation(Audit.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the alert checked out in this session, or null when there is no checkout manager or
     * no current alert. An alert carrying the marker version is also dropped, and null is
     * returned.
     */
    private Alert fetchCurrentAlert(HttpSession session) {
            AlertCheckoutManager checkouts = getAlertCheckoutManager(session);
            if (checkouts == null) {
                return null;
            }
            Alert alert = checkouts.getCurrentAlert();
            // version -16616 marks an alert left in an invalid state in the session
            if (alert != null && alert.getVersion() == -16616){
	            	log.error( "Session alert:" + alert.getId()
	            			+ " is in invalid state. " +
	            			"Most Likely it is optimistic lock during session marshalling.");
	            	// The invalid alert is removed from the manager, so later requests in the
	            	// session no longer see it.
	            	checkouts.removeCurrentAlert();
            		alert = null;
            }
            return alert;
    }


    /**
     * Finds the checkout manager in the session or creates one and stores it under
     * checkoutManager. If creation fails, the error is logged and null is returned. The session
     * must not be null; without one, getAttribute throws NullPointerException.
     */
    private AlertCheckoutManager getAlertCheckoutManager(HttpSession session) {
    	AlertCheckoutManager checkouts = null;
        checkouts = (AlertCheckoutManager) session.getAttribute("checkoutManager");
        if (checkouts == null) {
            try {
                // The manager is sized from analyst.maxNumberOfCheckouts and bound to the current
                // user's name.
                checkouts = new AlertCheckoutManager(
                    _configService.getSystemPropertyValueAsInteger("analyst.maxNumberOfCheckouts"), _authorizationManager.getUsername());
                session.setAttribute("checkoutManager", checkouts);
            } catch(Exception e) {
                log.error("Unable to instantiate AlertCheckoutManager due to missing analyst.maxNumberOfCheckouts or unauthorized user.", e);
            }
        }
        return checkouts;
    }


    /**
     * Replaces displayEntity with a map of the contact and entity identifiers, the org node name
     * and the gridID, and echoes sortColumns and displayType, for the transaction views. Both the
     * contactType and entityType values must be valid names, or valueOf throws.
     */
    private void putEntityPropertiesOnRequestForTransactionScrolling(HttpServletRequest req,
                                                                     Map<String,String> entityData ) {
        Map<String, Object> entityProperties = new HashMap <String, Object>(4, 1.0f);
        entityProperties.put("contactID", entityData.get("contactID") );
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
     * Builds one map per transaction row holding cmx_tran_id and every field of the list,
     * upper-cased and converted to strings, with nulls kept. For list fields a and b a row becomes
     * cmx_tran_id, A, B. As a side effect, the same maps, keyed by transaction ID, are stored on
     * the list through setTranDataMap.
     */
    private List<Map> getValuesOfAnalystListFields(TransactionData transactionData, AnalystList analystList) {
        List<Map> list = new ArrayList<Map>(transactionData.getDataValues().size());
        for (Map row : transactionData.getDataValues()) {
            Map map = new HashMap();
            // Every row must contain TRANSACTION_ID; a row without it throws NullPointerException
            // here.
            map.put("cmx_tran_id", row.get("TRANSACTION_ID").toString());
            for (AnalystListField field : analystList.getFields()) {
                String fieldName = field.getFieldDef().getName().toUpperCase();
                map.put(fieldName
                    , row.get(fieldName) == null ? null : row.get(fieldName).toString());
            }
            list.add(map);
        }
        Map<String, Map> mapFromList = ListUtil.listToMap(list, new MapKey());
        analystList.setTranDataMap(mapFromList);
        return list;
    }



    /**
     * Live lists are fetched only when an alert is checked out, the grid is its strategy's grid
     * template, and the user holds ADDDATLIST or RMDATLIST; otherwise null lists go to the
     * service. Then each list the service reports on the activity gets its on-list transaction IDs
     * from the lookup list service.
     */
    private TransactionData loadTransactionsWithAnalystLists(TransactionParams params,
                                                             Alert alert,
                                                             Long gridID) throws ServiceException {
        // Retrieve live analyst lists applicable to transaction activities
        List<AnalystList> analystLists = null;
        if (alert != null && gridID.equals(alert.getStrategyGridTemplateId()) &&
          (_authorizationManager.isAuthorizedForPrivilege("ADDDATLIST")
            || _authorizationManager.isAuthorizedForPrivilege("RMDATLIST"))) {
            analystLists = _transactionService.getLiveAnalystLists(Long.valueOf(alert.getStrategyId()), alert.getTenantOrgNodeId());
            if (log.isDebugEnabled())
                log.debug(String.format("Found %d live analyst lists on strategy %d",
                    (analystLists == null ? 0 : analystLists.size()), Long.valueOf(alert.getStrategyId())));
        }
       //populate transaction data
       TransactionData transactionData = _transactionService.getTransactionActivityData(params, analystLists);
       if (log.isDebugEnabled())
           log.debug(String.format("Loaded %d transaction(s) for activity %s.",
               (transactionData.getDataValues() == null ? 0 : transactionData.getDataValues().size()), params.getActivityAcronym()));
       // Only the lists returned with the activity data are checked. A null map means no list
       // appears on this activity, and no lookup is made.
       Map<Long, AnalystList> analystListsOnGrid = transactionData.getAnalystLists();
       if (analystListsOnGrid != null) {
           if (log.isDebugEnabled())
               log.debug(String.format("Found %d live analyst lists appeared on activity %s",
                   analystListsOnGrid.size(), params.getActivityAcronym()));
           for (AnalystList al : analystListsOnGrid.values()) {
               List<Map> tranDataMap = getValuesOfAnalystListFields(transactionData, al);
               // An activity with no rows skips the lookup, so setOnListTranIds is never called
               // for that list.
               if (tranDataMap.size() > 0) {
                   // All row maps for one list are checked in a single lookup call, and the IDs it
                   // returns are stored on the list for the view.
                   List<String> onListTranIds =
                       _lookupListService.existsInLookupListContent(Integer.valueOf((int) al.getId()), tranDataMap);
                   al.setOnListTranIds(onListTranIds);
                   if (log.isDebugEnabled())
                       log.debug(String.format("Found %d of %d trasnactions on live analyst list %s.",
                           (onListTranIds == null ? 0 : onListTranIds.size()), tranDataMap.size(), al.getName()));
               }
           }
       }
       return transactionData;
    }

}
