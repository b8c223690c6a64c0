/*
 * Supplies shared plumbing for the REST controllers that extend it: service getters that resolve
 * beans, business-unit lookup with authorization, a JSON error response for RestException,
 * media-type constants and Jackson field filters. Each service getter passes its own field and a
 * registry bean name to getServiceBean, which uses the field when set and otherwise asks the
 * application registry. Subclasses such as MultiOrgsController call getAuthorizedBusinessUnitItem
 * or the service getters inside a try block and wrap AuthorizationException or ServiceException in
 * a RestException. handleNotFoundException then turns that RestException into the HTTP response,
 * using the status code stored in its error.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.analysis.AnalysisSearchService;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.rest.utils.RestUtils;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Base abstract rest controller
 */
public abstract class RestController {
	
	/**
	 * Each reference is read only by its matching getter; while it is null, every getter call
	 * repeats the registry lookup, because getServiceBean does not store the bean it finds back
	 * into the field.
	 */
	private RuleRepositoryService ruleReposService;
	private AuthorizationManager authorizationManager;
	private RulesService rulesService;
	private MultiOrgService multiOrgService;
	private RuleWorkflowService ruleWorkflowService;
	private QueueService queueService;
	private GroupService groupService;
	private AlertService alertService;
	private AnalysisSearchService analysisSearchService;
	
	/**
	 * Spring fills this with the bean qualified as "jacksonObjectMapper"; getObjectMapper and
	 * getFilter both hand out this one instance.
	 */
	@Autowired	 
	@Qualifier("jacksonObjectMapper")
	private ObjectMapper objectMapper;

	protected RestController() {
	}

	/**
	 * Built lazily by getDataMapper and then reused for the life of this controller instance.
	 */
	private DataMapper mapper;

	protected DataMapper getDataMapper() {		
		if ( mapper == null) {
			mapper = new DataMapper();
		}
		return mapper;
	}

	protected ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	// Falls back to the application registry when no reference is set
	private Object getServiceBean(Object ref, String beanName ) {
		// A non-null reference is returned as is and the registry is never consulted; the cast to
		// the service type happens in the calling getter, so a registry bean of another type fails
		// there with ClassCastException.
		Object ret = ref;
		if ( ret == null) {
			final AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();		
			ret = appRegistry.getBean(beanName);  
		}
		return ret;
	}

	protected RuleRepositoryService getRuleRepositoryService() {
		return (RuleRepositoryService) getServiceBean(ruleReposService,  "ruleRepositoryService" );
	}

	protected AuthorizationManager getAuthorizationManager() {
		return (AuthorizationManager) getServiceBean(authorizationManager, "authorizationManager");
	}

	protected RulesService getRulesService() {
		return (RulesService) getServiceBean(rulesService, "rulesService");
	}

	protected MultiOrgService getMultiOrgService() {
		// The registry name here is "multiorgService", spelled differently from the getter, so a
		// lookup finds the bean only if it is registered under exactly that name.
		return (MultiOrgService) getServiceBean(multiOrgService, "multiorgService");
	}

	protected RuleWorkflowService getRuleWorkflowService() {
		return (RuleWorkflowService) getServiceBean(ruleWorkflowService, "ruleWorkflowService");
	}


	protected QueueService getQueueService()  {
		return (QueueService) getServiceBean(queueService, "queueService");		
	}


	protected GroupService getGroupService()  {
		return (GroupService) getServiceBean(groupService, "groupService");		
	}


	protected AlertService getAlertService(){
		return (AlertService) getServiceBean(alertService, "alertService");		
	}


	protected AnalysisSearchService getAnalysisSearchService() {
		return (AnalysisSearchService) getServiceBean(analysisSearchService, "analysisSearchService");		
	}	

	/**
	 * Returns the business unit given businessUnitId string and authorizes that business unit ID
	 * @param businessUnitId
	 * @param throwExceptionIfDNE
	 * @return
	 * @throws AuthorizationException
	 * @throws RestException
	 */
	protected BusinessUnitItem getAuthorizedBusinessUnitItem(String businessUnitId, final boolean throwExceptionIfDNE) throws AuthorizationException, RestException {
		// Converts the text id to a Long and then delegates, so validation happens here and
		// authorization happens only in the Long overload.
		Long businessUnitIdParam = RestUtils.getValidatedField("businessUnitId", businessUnitId, Long.class);
		return getAuthorizedBusinessUnitItem(businessUnitIdParam, throwExceptionIfDNE);
	}

	/**
	 * Returns the business unit given businessUnitId and authorizes that business unit ID
	 * @param businessUnitId
	 * @param throwExceptionIfDNE
	 * @return
	 * @throws AuthorizationException
	 */
	protected BusinessUnitItem getAuthorizedBusinessUnitItem(Long businessUnitId, final boolean throwExceptionIfDNE) throws AuthorizationException {
		// Stays null unless the group service returns a unit; a null result is what triggers the
		// denial below and a null return value.
		BusinessUnit businessUnit = null;
		try {
			businessUnit = getGroupService().getBusinessUnit(businessUnitId, false);
		} catch (ServiceException e) {
			// When the service throws, the assignment never completes, so businessUnit is still
			// null here and only the flag decides. With the flag set, id 42 yields
			// AuthorizationException carrying ["42"]; without it the exception is dropped and the
			// method goes on to return null.
			if (throwExceptionIfDNE && businessUnit == null) {
				throw new AuthorizationException(new ResourceEntry(
						"rules.authroizationDenied.fmt.txt", new String[] { String.valueOf(businessUnitId) }));
			}			
		}

		// Covers the case where the service returns null without throwing, so with the flag set
		// both failure paths produce the same denial.
		if (throwExceptionIfDNE && businessUnit == null) {
			throw new AuthorizationException(new ResourceEntry(
					"rules.authroizationDenied.fmt.txt", new String[] { String.valueOf(businessUnitId) }));
		}
		BusinessUnitItem businessUnitItem = null;
		if (businessUnit != null) {
			// The id comes from the caller's argument, while the name and root multi-org id come
			// from the loaded unit; MultiOrgsController passes this item on to
			// getMultiOrgNodeListByBU.
			businessUnitItem = new BusinessUnitItem();
			businessUnitItem.setBuId(businessUnitId);
			businessUnitItem.setBuName(businessUnit.getName());
			businessUnitItem.setRootMultiOrgId(businessUnit.getRootMultiOrgId());
		}
		return businessUnitItem;

	}




	/**
	 * Load the type Model
	 * @return
	 */
	protected TypeModel getTypeModel(){
		// Asks the application initializer's web setup for the type model on every call; nothing
		// is cached in this class.
		return ApplicationInitializer.instance().initWeb().getTypeModel();	
	}	


	/**
	 * Exception handler mapping for exceptions of type RestException.For the rest scenario our base response is a json error object.
	 * @param e
	 * @param request
	 * @return
	 */
	@ExceptionHandler({ RestException.class})
	@ResponseBody
	public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleNotFoundException(RestException e, HttpServletRequest request) {

		// The status comes from the error itself, so a FORBIDDEN error built in
		// MultiOrgsController becomes a 403 response; HttpStatus.valueOf throws
		// IllegalArgumentException for a code it does not know.
		final com.ralnoro.commons.rest.util.Error error = e.getError();
		// ErrorResponseFactory picks the error content-type header from the request, with null
		// passed as its second argument.
		final MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request,null );

		return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
	}

	/**
	 * Vendor media types; each JSON form is its base value plus the "+json" suffix, for example
	 * MULTIORGNODE_VALUE and MULTIORGNODE_JSON_VALUE.
	 */
	public static final String DOMAIN_VALUE = "application/vnd.sas.finance";

	public static final String RULE_VALUE = "application/vnd.sas.finance.decision.rule";
	public static final String RULE_JSON_VALUE = "application/vnd.sas.finance.decision.rule+json";
	public static final String RULE_XML_VALUE = "application/vnd.sas.finance.decision.rulexml";

	public static final String LOOKUPLIST_VALUE = "application/vnd.sas.finance.decision.lookup.list";
	public static final String LOOKUPLIST_JSON_VALUE = "application/vnd.sas.finance.decision.lookup.list+json";

	public static final String MULTIORGNODE_VALUE = "application/vnd.sas.finance.transaction.node";
	public static final String MULTIORGNODE_JSON_VALUE = "application/vnd.sas.finance.transaction.node+json";

	public static final String ACTION_VALUE = "application/vnd.sas.finance.decision.action";
	public static final String ACTION_JSON_VALUE = "application/vnd.sas.finance.decision.action+json";

	public static final String BUSINESSUNIT_VALUE = "application/vnd.sas.finance.tenant.business.unit";
	public static final String BUSINESSUNIT_JSON_VALUE = "application/vnd.sas.finance.tenant.business.unit+json";


	public static final String TRANSACTIONTYPE_VALUE = "application/vnd.sas.finance.transaction.type";
	public static final String TRANSACTIONTYPE_JSON_VALUE = "application/vnd.sas.finance.transaction.type+json";

	public static final String TRANSACTION_FIELDTYPE_VALUE = "application/vnd.sas.finance.transaction.field.type";
	public static final String TRANSACTION_FIELDTYPE_JSON_VALUE = "application/vnd.sas.finance.transaction.field.type+json";

	public static final String ALERTTYPE_VALUE = "application/vnd.sas.finance.alert.type";
	public static final String ALERTTYPE_JSON_VALUE = "application/vnd.sas.finance.alert.type+json";

	public static final String ALERT_VALUE = "application/vnd.sas.finance.alert";
	public static final String ALERT_JSON_VALUE = "application/vnd.sas.finance.alert+json";

	public static final String DEPLOYMENT_VALUE = "application/vnd.sas.finance.tenant.deployment";
	public static final String DEPLOYMENT_JSON_VALUE = "application/vnd.sas.finance.tenant.deployment+json";


	public static final String QUEUE_VALUE = "application/vnd.sas.finance.queue";
	public static final String QUEUE_JSON_VALUE = "application/vnd.sas.finance.queue+json";	

	public static final String TRANSACTION_STATS_VALUE = "application/vnd.sas.finance.transaction.statistics";
	public static final String TRANSACTION_STATS_JSON_VALUE = "application/vnd.sas.finance.transaction.statistics+json";

	/**
	 * Message key for a resource that does not exist, read by subclasses when building errors.
	 */
	public static final String RESOURCE_DOES_NOT_EXIST_TXT = "fcm.resource.does.not.exist.txt"; 

	/**
	 * Basic representation and filtering utilities
	 */
	protected <S> FieldFilter.JacksonFilter<S> getFilter(String[] includeFields) {
		// The filter uses the injected ObjectMapper, so it serializes with the same mapper
		// configuration as the rest of the controller; includeFields names the fields to keep.
		return new FieldFilter.JacksonFilter<S>(getObjectMapper(), includeFields);
	}



}
