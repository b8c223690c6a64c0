/*
 * Handles an analyst's search request, either by alert ID or by entity ID, and chooses between
 * showing one entity directly and returning to the main menu with a result list. The search method
 * copies the form into SearchParams, queries EntitySearchService, and for entity searches asks
 * retrieveEntity whether a single entity should be fetched in real time. The per-type minimum
 * lengths and the root multi-org name are loaded once in the constructor and shared read-only by
 * every request. Each search is written to the analyst audit log as either the one entity shown or
 * every result listed.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.fcm.service.EntitySearchService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.service.SearchParams;
import com.ralnoro.finserv.creditfraud.fcm.web.form.SearchForm;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;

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
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * Struts action for entity search functionality (searching by entity ID, alert ID).
 */

public class EntitySearchActions extends DispatchAction {
    private static final Logger audit = LogManager.getLogger("Audit.Analyst.EntitySearchActions"); // Analyst audit
    private static final Log log = LogFactory.getLog(EntitySearchActions.class); // Developer debug

    /**
     * Read once when the class loads, so a later change to the log level does not affect this
     * flag.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    // The first-n-digits-minimum search string lengths to use for real-time data fetches, one per entity type
    private final Map<EntityType, Integer> _realTimeFetchMinimumLengthByEntityType = new HashMap<EntityType, Integer>();

    private final AppRegistry _appRegistry;
    private final EntitySearchService _entitySearchService;
    private final EntityService _entityService;
    /**
     * Stays empty if the multi-org lookup in the constructor fails.
     */
    private String _rootMultiOrgName = "";

    public EntitySearchActions() {
        this._appRegistry = AppRegistryFactory.getAppRegistry();
        this._entitySearchService = (EntitySearchService) this._appRegistry.getBean("entitySearchService");
        this._entityService = (EntityService) this._appRegistry.getBean("entityService");
        for (EntityType et : EntityType.values()) {
            this._realTimeFetchMinimumLengthByEntityType.put(et, et.getRealTimeFetchMinLength());
        }
        // A ServiceException here is only printed, so the action still starts, and zero-result
        // real-time fetches then use the empty org name.
        try {
            MultiOrgService multiOrgService = (MultiOrgService) this._appRegistry.getBean("multiorgService");
            this._rootMultiOrgName = multiOrgService.getMultiOrgHierarchyRoot().getName();
        } catch (ServiceException e1) {
            e1.printStackTrace();
        }
    }

    @Audit(action="SEARCH")
    public ActionForward search(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        ActionForward forward;
        SearchForm searchForm = (SearchForm) form;
        SearchParams searchParams = new SearchParams();
        // Passing false means no new session is created for this request.
        HttpSession session = req.getSession(false);

        if (audit.isDebugEnabled()) {
            audit.debug("Searching alert/entity with {} ...", new Object[] { searchForm.getSearchCriteria() });
        }

        try {
            // SearchParams is filled from the form's matching properties, and any copy failure is
            // logged and turned into a NavigationException.
            BeanUtils.copyProperties(searchParams, searchForm);
        } catch (Exception e) {
            log.debug("Error fetching search params from form", e);
            throw new NavigationException();
        }

        List<DataTransferMap<String, Object>> results = null;

        Entity entity = null;

        if (searchParams.isSearchForAlert()) {
            // The search runs when the form's alert ID is blank or converted to a Long. Text that
            // did not convert, such as a number beyond the Long range, skips the query, leaving
            // results null and giving a "0 results" audit and an empty list.
            if (StringUtil.isEmpty(searchForm.getAlertId()) || searchParams.getAlertId() != null) {
                results = _entitySearchService.getAlertsByAlertId(searchParams);
            } else {
                if (DEBUG) {
                    log.debug("Alert id entered is outside the range of a java.lang.Long:  " + searchForm.getAlertId());
                }
            }
        } else {
            results = _entitySearchService.getEntities(searchParams);
            // Entity searches may end in a single entity view. Alert searches never do, because
            // entity stays null for them.
            entity = retrieveEntity(results, EntityType.valueOf(searchParams.getReturnType()), searchParams.getEntityNum());
        }

        if (entity != null) {
            if (audit.isInfoEnabled()) {
                audit.info("Search found entity {}.", new Object[] { AuditUtil.formatEntity(entity.getEntityType(), entity.getEntityID()) });
            }
            forward = displayEntity(req, mapping, entity);
        } else {
            // Audit how many entities were returned from the search
            if (audit.isInfoEnabled()) {
                if (results == null || results.size() == 0) {
                    audit.info("Search found 0 results.");
                } else {
                    StringBuilder entitiesSB = new StringBuilder();
                    // Each result map must carry an "entityType" EntityType and an "entityID"
                    // string. Entries are joined with ", " into one audit line.
                    for (DataTransferMap dtm : results) {
                        if (entitiesSB.length() > 0) {
                            entitiesSB.append(", ");
                        }
                        entitiesSB.append(AuditUtil.formatEntity((EntityType) dtm.get("entityType"), dtm.getString("entityID")));
                    }

                    audit.info("Search found {} result(s): {}.", new Object[] { results.size(), entitiesSB.toString() });
                }
            }
            forward = displaySearchResults(mapping, searchForm, searchParams, session, results);
        }
        return forward;
    }

    private EntityRequestParameters getEntityRequestParameters(
            List<DataTransferMap<String, Object>> results,
            EntityType entityType,
            String searchEntityID) {
        EntityRequestParameters params;
        // A real-time fetch is considered only when the search returned zero or one rows, an ID
        // was entered and the entity type is known. Otherwise null is returned.
        if (results.size() <= 1 && StringUtils.isNotEmpty(searchEntityID) && entityType != null) {
            Integer firstNMinimum = _realTimeFetchMinimumLengthByEntityType.get(entityType);

            // Example with a minimum of 6: a search for "12345" that found entity "12345678" gives
            // null, since 5 < 6 and the IDs differ. The same search finding entity "12345" gives
            // parameters, because the IDs match.
            if (results.size() == 1) {
                DataTransferMap<String, Object> result = results.get(0);

                Long alertID = result.getLong("alertId");
                // A row carrying an alert ID never leads to a real-time entity fetch.
                if (alertID == null) {

                    String entityID = result.getString("entityID");
                    String parentEntityID = result.getString("parentEntityID");
                    EntityType parentEntityType = (EntityType) result.get("parentEntityType");
                    String contactID = result.getString("contactID");
                    EntityType contactType = (EntityType) result.get("contactType");
                    String multiOrgName = result.getString("orgNodeName");
                    /* Real-time fetch only when the search ID meets the entity type's minimum length
                     * or matches the found entity exactly */
                    if ((searchEntityID.length() >= firstNMinimum.intValue()) || entityID.equals(searchEntityID)) {
                        // The parameters use the found row's own IDs, parent and contact details
                        // and org node, not the typed search string.
                        params = new EntityRequestParameters(entityType, entityID,
                                parentEntityID, parentEntityType, contactID, contactType);
                        params.setOrgNodeName(multiOrgName);
                        return params;
                    }
                }

                /* No results: real-time fetch only when the search ID meets the entity type's minimum length */
            } else if (searchEntityID.length() >= firstNMinimum.intValue()) {
                params = new EntityRequestParameters(entityType, searchEntityID);
                params.setOrgNodeName(this._rootMultiOrgName);
                return params;
            }
        }

        return null;
    }

    private Entity retrieveEntity(List<DataTransferMap<String, Object>> results, EntityType entityType, String entityID) {
        Entity entity = null;
        // params can be null here, and it is still handed to getEntity.
        EntityRequestParameters params = getEntityRequestParameters(results, entityType, entityID);
        try {
            entity = this._entityService.getEntity(params);
        } catch (ServiceException e) {
            // A ServiceException is printed and the entity stays null, so search falls back to
            // showing the result list.
            e.printStackTrace();
        }
        return entity;
    }

    private ActionForward displayEntity(HttpServletRequest req,
            ActionMapping mapping,
            Entity entity) throws ApplicationException {
        // A new ActionForward is built from the "viewEntity" forward, and the entity and its type
        // go into request scope for that view.
        ActionForward forward = new ActionForward(mapping.findForward("viewEntity"));
        req.setAttribute("entity", entity);
        req.setAttribute("entityType", entity.getEntityType());

        return forward;
    }

    private ActionForward displaySearchResults
    (ActionMapping mapping, SearchForm searchForm, SearchParams searchParams, HttpSession session,
            List<DataTransferMap<String, Object>> searchResults) throws ApplicationException {
        // The search criteria, the results (possibly null) and the search type are kept in the
        // session so they survive the redirect.
        session.setAttribute("searchParams", searchParams);
        session.setAttribute("searchResultsList", searchResults);
        session.setAttribute("searchType", searchForm.getSearchType());
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("analystMainMenu"));
        // The keepSearchResults=true parameter travels on the redirect to the "analystMainMenu"
        // forward.
        redirect.addParameter("keepSearchResults", new Boolean(true));
        return redirect;
    }

}
