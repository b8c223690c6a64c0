package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityRequestParameters;
import com.ralnoro.finserv.creditfraud.fcm.service.EntitySearchService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.service.SearchParams;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.ListBaseValidator;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class EntitySearchActions {
	private static final Logger audit = LogManager.getLogger("Audit.Analyst.EntitySearchActions");
	private static final Logger log = LogManager.getLogger(EntitySearchActions.class);
	/**
	 * This is captured once when the class loads, so later changes to the log level do not alter
	 * it.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	
	/**
	 * Filled once in the constructor for every EntityType, so every type has a key. Configuration
	 * changes need a restart.
	 */
	private final Map<EntityType, Integer> _realTimeFetchMinimumLengthByEntityType = new HashMap<EntityType, Integer>();

	private final AppRegistry _appRegistry;
	private final EntitySearchService _entitySearchService;
	private final EntityService _entityService;
	private String _rootMultiOrgName = "";

	public EntitySearchActions() {
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_entitySearchService = (EntitySearchService) _appRegistry.getBean("entitySearchService");
		_entityService = (EntityService) _appRegistry.getBean("entityService");

		// Instantiate minimum lengths metadata only once per instance of this
		// class. That is - be content with knowing
		// which entity types are configured for real-time search to occur. So
		// we'll have to bounce the server if
		// config metadata changes.
		for (EntityType et : EntityType.values()) {
			_realTimeFetchMinimumLengthByEntityType.put(et, et.getRealTimeFetchMinLength());
		}
		// If the hierarchy root cannot be read, the root org name stays empty, and partial-ID
		// fetches below receive that empty name.
		try {
			MultiOrgService multiOrgService = (MultiOrgService) _appRegistry.getBean("multiorgService");
			_rootMultiOrgName = multiOrgService.getMultiOrgHierarchyRoot().getName();
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
	
	@Audit(action = "SEARCH")
	@RequestMapping(value = "/inboundSearch.action", method = {RequestMethod.POST})
	public ModelAndView search(@ModelAttribute SearchParams searchParams, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        ModelAndView view;
		
		HttpSession session = req.getSession(false);
		
		if (audit.isDebugEnabled()) {
			audit.debug("Searching alert/entity with {} ...", searchParams.getSearchParams());
		}
		
		List<DataTransferMap<String, Object>> results = null;
		Entity entity = null;
		// An alert search never resolves a single entity, so its results always go to the result
		// list.
		if (searchParams.isSearchForAlert()) {
			results = _entitySearchService.getAlertsByAlertId(searchParams);
		} else {
			results = _entitySearchService.getEntities(searchParams);
			// valueOf throws if the return type is not the name of an EntityType constant.
			entity = retrieveEntity(results, EntityType.valueOf(searchParams.getReturnType()), searchParams.getEntityNum());
		}
		
		if (entity != null) {
			if (audit.isInfoEnabled()) {
				audit.info("Search found entity {}.", AuditUtil.formatEntity(entity.getEntityType(), entity.getEntityID()));
			}
			// A forward keeps request attributes, so the entity travels in the request. The
			// result-list path redirects and uses the session instead.
			view = displayEntity(req, entity);
		} else {
			if (audit.isInfoEnabled()) {
				if (results.size() == 0) {
					audit.info("Search found 0 results.");
				} else {
					StringBuilder entitiesSB = new StringBuilder();
					for (DataTransferMap<String, Object> map : results) {
						if (entitiesSB.length() > 0) {
							entitiesSB.append(", ");
						}
						entitiesSB.append(AuditUtil.formatEntity((EntityType) map.get("entityType"), map.getString("entityID")));
					}
					audit.info("Search found {} result(s): {}.", results.size(), entitiesSB.toString());
				}
			}
			view = displaySearchResults(searchParams, session, results);
		}
		
		return view;
	}

	private EntityRequestParameters getEntityRequestParameters(List<DataTransferMap<String, Object>> results,
			EntityType entityType, String searchEntityID) {
		EntityRequestParameters params;
		// A real-time fetch is considered only for zero or one result, a non-empty search ID and a
		// known type.
		if (results.size() <= 1 && StringUtils.isNotEmpty(searchEntityID) && entityType != null) {
			Integer firstNMinimum = _realTimeFetchMinimumLengthByEntityType.get(entityType);

			if (results.size() == 1) {
				// Only a single entity was returned - assume it's what we want.
				DataTransferMap<String, Object> result = results.get(0);

				// Reuse the search result if applicable.
				Long alertID = result.getLong("alertId");
				// A result carrying an alert id is never reused and leads to a null return.
				if (alertID == null) {
					String entityID = result.getString("entityID");
					String parentEntityID = result.getString("parentEntityID");
					EntityType parentEntityType = (EntityType) result.get("parentEntityType");
					String contactID = result.getString("contactID");
					EntityType contactType = (EntityType) result.get("contactType");
					String multiOrgName = result.getString("orgNodeName");
					// The single hit is reused if the typed ID meets the type's minimum length or
					// matches exactly. With a minimum of 6, "12345" fails unless it equals the
					// entity ID.
					if ((searchEntityID.length() >= firstNMinimum.intValue()) || entityID.equals(searchEntityID)) {
						params = new EntityRequestParameters(entityType, entityID, parentEntityID, parentEntityType,
								contactID, contactType);
						params.setOrgNodeName(multiOrgName);
						return params;
					}
				}
			} else {
				// Allow real time entity tab retrieval if searchEntityID
				// length is greater than the configuration.
				if (searchEntityID.length() >= firstNMinimum.intValue()) {
					// Use the partial ID to retrieve the Entity (not a partial
					// entity - an Entity).
					params = new EntityRequestParameters(entityType, searchEntityID);
					// With no results, the typed ID itself is fetched under the hierarchy root
					// org.
					params.setOrgNodeName(_rootMultiOrgName);
					return params;
				}
			}
		}
		// Null means no single entity was chosen from the results.
		return null;
	}

	/**
	 * Conditionally retrieves an entity tab based on the passed in search
	 * results list.
	 */
	private Entity retrieveEntity(List<DataTransferMap<String, Object>> results, EntityType entityType,
			String searchEntityID) {
		EntityRequestParameters params = getEntityRequestParameters(results, entityType, searchEntityID);
		// Recall the requested entity (i.e. retrieve it this time in real-time.
		try {
			return _entityService.getEntity(params);
		} catch (ServiceException e) {
			// A service failure yields null, so the search falls back to showing the result list.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stores the searched entity to request attributes and forwards to the
	 * entity view.
	 * 
	 * @param req
	 *            Request
	 * @param entity
	 *            Tab
	 */
	private ModelAndView displayEntity(HttpServletRequest req, Entity entity) throws ApplicationException {
		req.setAttribute("entity", entity);
		req.setAttribute("entityType", entity.getEntityType());
		return new ModelAndView("forward:/viewEntity.action");
	}

	/**
	 * Stores searched entities/alerts results to session attributes and
	 * redirects to the analyst main view.
	 * 
	 * @param searchParams
	 *            Search parameters
	 * @param session
	 *            Session
	 * @param searchResults
	 *            <code>list
	 * &lt;
	 * DataTransferMap
	 * &lt;
	 * String, Object
	 * &gt;
	 * &gt;
	 * </code>
	 *            of search results
	 */
	private ModelAndView displaySearchResults(SearchParams searchParams, HttpSession session, List<DataTransferMap<String, Object>> searchResults)
			throws ApplicationException {
		
		// Only these three search types are stored. Any other value leaves the session's previous
		// searchType in place.
		ListBaseValidator listBaseValidator = new ListBaseValidator("");
		listBaseValidator.addWhitePattern("searchByEntity");
		listBaseValidator.addWhitePattern("searchByAlert");
		listBaseValidator.addWhitePattern("searchByDemo");
		
		// The redirect drops request attributes, so the parameters and results are kept in the
		// session for the main view.
		session.setAttribute("searchParams", searchParams);
		session.setAttribute("searchResultsList", searchResults);
		if (listBaseValidator.isInWhiteList(searchParams.getSearchType())) {
			session.setAttribute("searchType", searchParams.getSearchType());
		}
		
		ModelAndView mav = new ModelAndView("redirect:/viewAnalystMain.action");
		mav.addObject("keepSearchResults", true);
		return mav;
	}
}
