package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.AnalystAuditTrailService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.fcm.service.EntitySearchService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.service.SearchParams;
import com.ralnoro.finserv.creditfraud.fcm.web.form.SearchForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * This class is a Controller Action Step for our Struts Application to do the following:
 * <pre>
 *      1. Call the EntitySearchService to retrieve entries matching the given search criteria
 *      2. If a single has been retrieved from the EntitySearchService, call the EntityService to retrieve
 *         the requested Entity.
 *      3. If an Entity is retrieved, display the Entity
 *      4. Otherwise, display the result for user to choose the desired entity
 * </pre>
 */
public class EntitySearchActions extends DispatchAction {

    private static final Log log = LogFactory.getLog(EntitySearchActions.class);
    /**
     * Captured once at class load, so later changes to the log level do not affect debug messages
     * guarded by this flag.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    private final Map<EntityType, Integer> _realTimeFetchMinimumLengthByEntityType;

    private final AppRegistry _appRegistry;
    private final EntitySearchService _entitySearchService;
    private final EntityService _entityService;
    private final AnalystAuditTrailService _auditService;
    private String _rootMultiOrgName = "";

    /**
     * Lookups happen once per action instance, and the minimum lengths are cached from the enum so
     * searches do not recompute them.
     */
    public EntitySearchActions() {
        _realTimeFetchMinimumLengthByEntityType = new HashMap<EntityType, Integer>();
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _entitySearchService = (EntitySearchService) _appRegistry.getBean("entitySearchService");
        _entityService = (EntityService) _appRegistry.getBean("entityService");
        _auditService = (AnalystAuditTrailService) _appRegistry.getBean("analystAuditTrailService");

        for (EntityType et : EntityType.values()) {
            _realTimeFetchMinimumLengthByEntityType.put(et, et.getRealTimeFetchMinLength());
        }

        // If the hierarchy cannot be read, the root name keeps its initial value and is still used
        // for zero-result fetches.
        try {
            MultiOrgService multiOrgService = (MultiOrgService) _appRegistry.getBean("multiorgService");
            _rootMultiOrgName = multiOrgService.getMultiOrgHierarchyRoot().getName();
        } catch(ServiceException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets up the parameters specified in the given form via a form object
     * and then calls the EntitySearchService to process the search.
     *
     * If the returned results represent a single entity and the appropriate
     * threshold for entity retrieval is met, then the EntityService is called to
     * retrieve the given entity.
     *
     * If the retrieved entity is not null, forward to the viewEntity page to view
     * that entity.
     *
     * @param mapping   master struts configuration for this Action
     * @param form      form object representing the search criteria being used
     * @param req       http servlet request representing this user request
     * @param res       http servlet response we are preparing for the user
     * @return ActionForward    supplying a forward to a page to view the the search results
     * @throws ApplicationException   if an application exception is generated from one of the Action patterns
     */
    public ActionForward search (ActionMapping mapping, ActionForm form, HttpServletRequest req,
                                 HttpServletResponse res)
            throws ApplicationException {

        final SearchForm searchForm = (SearchForm) form;
        final SearchParams searchParams = new SearchParams();
        final HttpSession session = req.getSession(false);

        try {
            // Copying into SearchParams converts the form's text values; the alert branch below
            // relies on a non-empty alert ID that came out null.
            BeanUtils.copyProperties(searchParams, searchForm);
        }
        catch (Exception e) {
            log.debug("Error fetching search params from form", e);
            throw new NavigationException();
        }

        try {
            // A failed audit write is logged but does not stop the search.
            _auditService.saveSearch(searchParams);
        } catch(Exception e) {
            log.error("Unable to record search audit. ", e);
        }

        List<DataTransferMap<String, Object>> results = null;
        Entity entity = null;

        if (searchParams.isSearchForAlert()) {
            // An alert ID was typed but could not be held in a Long, so no search runs. Results
            // stay null and a null list is shown.
            if(!StringUtil.isEmpty(searchForm.getAlertId()) && (searchParams.getAlertId() == null)){
                if (DEBUG) {
                    log.debug("Alert id entered is outside the range of a java.lang.Long:  "+searchForm.getAlertId());
                }
            }
            else {
                results = _entitySearchService.getAlertsByAlertId(searchParams);
            }
        }
        else {
            results = _entitySearchService.getEntities(searchParams);
            // Only entity searches can lead straight to an entity. valueOf requires the return
            // type to equal an EntityType constant name exactly.
            entity = retrieveEntity(results, EntityType.valueOf(searchParams.getReturnType()), searchParams.getEntityNum());
        }

        // A non-null entity only comes from the entity branch, since alert searches never set it.
        if (entity != null) {
            return displayEntity(req, mapping, entity);
        }
        else {
            return displaySearchResults(mapping, searchForm, searchParams, session, results);
        }

    }


    /**
     * Get the EntityRequestParameters for the first result entry retrieved from the search.
     *
     * @param results   list of generic result entries where each entry represents a
     *                  retrieved entity that can be fetched by the params set up here
     *                  and retrieved from the first entry
     * @return EntityRequestParameters  for use in lookup up Entity via EntityService
     */
    private EntityRequestParameters getEntityRequestParameters(List<DataTransferMap<String, Object>> results, EntityType entityType, String searchEntityID) {

        // Two or more results always yield null here, so the analyst chooses from the list. A
        // blank search ID or missing type also yields null.
        if ((results.size() <= 1) && StringUtils.isNotEmpty(searchEntityID) && (entityType != null)) {

            Integer firstNMinimum = _realTimeFetchMinimumLengthByEntityType.get(entityType);

            if (results.size() == 1) {

                DataTransferMap<String, Object> result = results.get(0);
                Long alertID = result.getLong("alertId");

                // Rows that carry an alertId are never fetched as entities; only plain entity rows
                // lead to a fetch.
                if (alertID == null) {

                    String entityID = result.getString("entityID");
                    String parentEntityID = result.getString("parentEntityID");
                    EntityType parentEntityType = (EntityType) result.get("parentEntityType");
                    String contactID = result.getString("contactID");
                    EntityType contactType = (EntityType) result.get("contactType");
                    String multiOrgName = result.getString("orgNodeName");

                    // A single hit is fetched when the typed ID meets the type's minimum length or
                    // matches the hit's entityID exactly. With a minimum of 6, typing "12345"
                    // fetches a hit whose entityID is "12345" but not one whose entityID is
                    // "123456".
                    if ((searchEntityID.length() >= firstNMinimum) || (entityID.equals(searchEntityID))) {

                        EntityRequestParameters params = new EntityRequestParameters(entityType, entityID, parentEntityID,
                                parentEntityType, contactID, contactType);
                        params.setOrgNodeName(multiOrgName);
                        return params;
                    }

                }
            }
            else {
                // no search results, determine if the entity id input
                //  is long enough to meet our criteria for performing a real-time
                //  fetch

                if (searchEntityID.length() >= firstNMinimum) {
                    EntityRequestParameters params = new EntityRequestParameters(entityType, searchEntityID);
                    params.setOrgNodeName(_rootMultiOrgName);
                    return params;
                }
            }
        }

        return null;
    }



    /**
     * Retrieve the first entry from the search results and call EntityService with the
     * appropriate request parameters derived from that first entry in the search results.
     *
     * @param results   list of generic result entries where each entry represents a
     *                  retrieved entity that can be fetched by the params set up here
     *                  and retrieved from the first entry
     * @return Entity retrieved from the EntityService
     */
    private Entity retrieveEntity(List<DataTransferMap<String, Object>> results, EntityType entityType, String searchEntityID) {

        EntityRequestParameters params = getEntityRequestParameters(results, entityType, searchEntityID);

        try {
            return _entityService.getEntity(params);
        }
        catch (ServiceException e) {
            // A failed fetch returns null, which makes search fall back to showing the result
            // list.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes an Entity object and references the entity jsp for rendering
     * @param req   http servlet request representing the user request
     * @param mapping   master Struts mapping
     * @param entity    the entity to display
     * @return ActionForward    displaying the specified Entity
     * @throws ApplicationException if an application exception is generated from one of the Action patterns
     */
    private ActionForward displayEntity(HttpServletRequest req, ActionMapping mapping, Entity entity)
            throws ApplicationException {

        // Builds a new forward from the configured one, and the entity and its type go in request
        // scope for the view page.
        ActionForward forward = new ActionForward(mapping.findForward("viewEntity"));
        req.setAttribute("entity", entity);
        req.setAttribute("entityType", entity.getEntityType());
        return forward;
    }

    /**
     * Displays the search results for user to choose the entity to view.
     * @param mapping   master struts mapping
     * @param searchForm    form object representing the search criteria to use for this search
     * @param searchParams  params specified on this search
     * @param session       http session associated with this user request
     * @param searchResults list of generic result entries where each entry represents a
     *                      retrieved entity that can be fetched by the params set up here
     *                      and retrieved from the first entry
     * @return ActionForward supplying the forward for the search result to display
     * @throws ApplicationException if an application exception is generated from one of the Action patterns
     */
    private ActionForward displaySearchResults(
            ActionMapping mapping, SearchForm searchForm,
            SearchParams searchParams, HttpSession session,
            List<DataTransferMap<String, Object>> searchResults) throws ApplicationException {

        // Results go into the session because the response is a redirect, and request attributes
        // do not survive to the next request.
        session.setAttribute("searchParams", searchParams);
        session.setAttribute("searchResultsList", searchResults);
        session.setAttribute("searchType", searchForm.getSearchType());

        // Sends the analyst back to the main menu with a flag asking it to keep the stored search
        // results.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("analystMainMenu"));
        redirect.addParameter("keepSearchResults", new Boolean(true));
        return redirect;
    }

}
