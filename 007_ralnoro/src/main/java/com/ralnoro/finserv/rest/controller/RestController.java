/*
 * Base class for the REST controllers, supplying media type constants, access to services and
 * mappers, business-unit authorization, and one handler that turns RestException into an HTTP
 * error response. Service getters all go through one lookup, which returns the field when it is
 * set and otherwise fetches the named bean from the application registry. Subclass handlers call
 * these getters, wrap failures in RestException, and rely on the handler here to set the response
 * status from the error's HTTP code. Spring injects the Jackson ObjectMapper, while the DataMapper
 * is created on first use.
 */
package com.ralnoro.finserv.rest.controller;

import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.Error;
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
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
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
 * Abstract REST controller.
 */
public abstract class RestController {
	/**
	 * Base vendor media type; most constants below extend it with a resource suffix, and the
	 * _JSON_ forms add "+json", so QUEUE_JSON_VALUE is DOMAIN_VALUE followed by ".queue+json".
	 */
	public final static String DOMAIN_VALUE    = "application/vnd.sas.finance";
	public final static String RULE_VALUE      = DOMAIN_VALUE + ".decision.rule";
	public final static String RULE_JSON_VALUE = RULE_VALUE + "+json";
	public final static String RULE_XML_VALUE  = "application/vnd.sas.finance.decision.rulexml";
	public final static String USER_VALUE      = "application/vnd.sas.finance.user.rule";
	public final static String USER_JSON_VALUE = RULE_VALUE + "+json";
	public final static String USER_XML_VALUE  = "application/vnd.sas.finance.decision.rulexml";
	public final static String LOOKUPLIST_VALUE = DOMAIN_VALUE + ".decision.lookup.list";
	public final static String LOOKUPLIST_JSON_VALUE = LOOKUPLIST_VALUE + "+json";
	public final static String MULTIORGNODE_VALUE = DOMAIN_VALUE + ".transaction.node";
	public final static String MULTIORGNODE_JSON_VALUE = MULTIORGNODE_VALUE + "+json"; 
	public final static String ACTION_VALUE = DOMAIN_VALUE + ".decision.action";
	public final static String ACTION_JSON_VALUE = ACTION_VALUE + "+json";
	public final static String BUSINESSUNIT_VALUE = DOMAIN_VALUE + ".tenant.business.unit";
	public final static String BUSINESSUNIT_JSON_VALUE = BUSINESSUNIT_VALUE + "+json";
	public final static String TRANSACTIONTYPE_VALUE = DOMAIN_VALUE + ".transaction.type";
	public final static String TRANSACTIONTYPE_JSON_VALUE = TRANSACTIONTYPE_VALUE + "+json";
	public final static String TRANSACTION_FIELDTYPE_VALUE = DOMAIN_VALUE + ".transaction.field.type";
	public final static String TRANSACTION_FIELDTYPE_JSON_VALUE = TRANSACTION_FIELDTYPE_VALUE + "+json";
	public final static String ALERTTYPE_VALUE = DOMAIN_VALUE + ".alert.type";
	public final static String ALERTTYPE_JSON_VALUE = ALERTTYPE_VALUE + "+json";
	
	public final static String ALERT_VALUE = DOMAIN_VALUE + ".alert";
	public final static String ALERT_JSON_VALUE = ALERT_VALUE + "+json";
	
	public final static String DEPLOYMENT_VALUE = RestController.DOMAIN_VALUE + ".tenant.deployment";
	public final static String DEPLOYMENT_JSON_VALUE = RestController.DEPLOYMENT_VALUE + "+json";
	
	public final static String QUEUE_VALUE = RestController.DOMAIN_VALUE + ".queue";
	public final static String QUEUE_JSON_VALUE = RestController.QUEUE_VALUE + "+json";

	public final static String TRANSACTION_STATS_VALUE = RestController.DOMAIN_VALUE + ".transaction.statistics";
	public final static String TRANSACTION_STATS_JSON_VALUE = RestController.TRANSACTION_STATS_VALUE + "+json";
	
	/**
	 * Message key for a missing resource, kept here for use by the controllers.
	 */
	public final static String RESOURCE_DOES_NOT_EXIST_TXT = "fcm.resource.does.not.exist.txt";
	
	protected RestController() { }

	/**
	 * Lazily initialized DataMapper, created on first use.
	 */
	private DataMapper mapper;
	/**
	 * Creates the DataMapper on the first call and returns that same instance on every later call.
	 */
	protected DataMapper getDataMapper() {
		if (mapper == null) {
			mapper = new DataMapper();
		}
		return mapper;
	}

	/**
	 * Spring injects the bean named jacksonObjectMapper; QueueController changes filter settings
	 * on this same instance, so the change is seen by every user of the mapper.
	 */
	@Autowired
	@Qualifier("jacksonObjectMapper")
	private ObjectMapper objectMapper;

	protected ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	/**
	 * Each service field pairs with a getter below that returns it when non-null and otherwise
	 * looks the bean up by name.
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
	private UserAdminService userAdminService;

	/**
	 * Returns ref when non-null; otherwise it asks the AppRegistry from AppRegistryFactory for the
	 * bean by name and returns it without storing it, so each such call performs a new lookup.
	 */
	private Object getServiceBean(Object ref, String beanName) {
		Object ret = ref;
		if (ret == null) {
			AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
			ret = appRegistry.getBean(beanName);
		}
		return ret;
	}

	protected RuleRepositoryService getRuleRepositoryService() {
		return (RuleRepositoryService)getServiceBean(ruleReposService, "ruleRepositoryService");
	}
	
	protected AuthorizationManager getAuthorizationManager() {
		return (AuthorizationManager)getServiceBean(authorizationManager, "authorizationManager");
	}
	
	protected RulesService getRulesService() {
		return (RulesService)getServiceBean(rulesService, "rulesService");
	}
	
	protected MultiOrgService getMultiOrgService() {
		// The registry name is spelled multiorgService, with a lower-case o, and must match the
		// registered bean exactly.
		return (MultiOrgService)getServiceBean(multiOrgService, "multiorgService");
	}

	protected RuleWorkflowService getRuleWorkflowService() {
		return (RuleWorkflowService)getServiceBean(ruleWorkflowService, "ruleWorkflowService");
	}

	
	
	protected QueueService getQueueService() {
		return (QueueService) getServiceBean(queueService, "queueService");
	}
	
	protected GroupService getGroupService() {
		return (GroupService) getServiceBean(groupService, "groupService");
	}
	
	protected AlertService getAlertService() {
		return (AlertService) getServiceBean(alertService, "alertService");
	}

	protected AnalysisSearchService getAnalysisSearchService() {
		return (AnalysisSearchService) getServiceBean(analysisSearchService, "analysisSearchService");
	}

	protected UserAdminService getUserAdminService() {
		return (UserAdminService) getServiceBean(userAdminService, "userAdminService");
	}
	/**
	 * Get the authorized business unit item from the given business unit id.
	 * 
	 * @param businessUnitId A business unit id
	 * @param throwExceptionIfDNE throw an exception if the business unit id does not exist
	 * @return <code>BusinessUnitItem</code> - the authorized business unit item 
	 * @throws AuthorizationException authorization exception
	 * @throws RestException if the business unit id is not valid
	 */
	protected BusinessUnitItem getAuthorizedBusinessUnitItem(String businessUnitId, boolean throwExceptionIfDNE) 
			throws AuthorizationException, RestException {
		// Validation happens before any lookup, so a non-numeric id never reaches GroupService.
		Long businessUnitIdParam = RestUtils.getValidatedField("businessUnitId", 
				businessUnitId, Long.class);
		return getAuthorizedBusinessUnitItem(businessUnitIdParam, throwExceptionIfDNE);
	}

	/**
	 * Get the authorized business unit item from the given business unit id.  Returns NULL if there is no item.
	 * 
	 * @param businessUnitId A business unit id
	 * @param throwExceptionIfDNE throw an exception if the business unit id does not exist
	 * @return <code>BusinessUnitItem</code> - the authorized business unit item 
	 * @throws AuthorizationException authorization exception
	 */
	protected BusinessUnitItem getAuthorizedBusinessUnitItem(Long businessUnitId, boolean throwExceptionIfDNE) 
			throws AuthorizationException {
		GroupService groupService = getGroupService();
		BusinessUnit businessUnit = null;
		try {
			// The false argument is passed through to GroupService unchanged.
			businessUnit = groupService.getBusinessUnit(businessUnitId, false);
		} catch (ServiceException e) {
			// With the flag set, a failed lookup is reported as an authorization denial naming the
			// id; without it, the failure is dropped and the method continues with a null unit.
			if (throwExceptionIfDNE && (businessUnit == null)) {
				throw new AuthorizationException(
						new ResourceEntry("rules.authroizationDenied.fmt.txt", 
								new String[] {String.valueOf(businessUnitId)}));
			}						
		}
		// Also covers a lookup that succeeded but found nothing: id 42 with the flag set and no
		// unit gives an AuthorizationException whose message argument is "42", which callers
		// answer with 403.
		if (throwExceptionIfDNE && (businessUnit == null)) {
			throw new AuthorizationException(
					new ResourceEntry("rules.authroizationDenied.fmt.txt", 
							new String[] {String.valueOf(businessUnitId)}));
		}
		BusinessUnitItem businessUnitItem = null;
		// With the flag set this point is reached only with a non-null unit, so callers passing
		// true get a non-null item; with false, a missing unit yields null.
		if (businessUnit != null) {
			businessUnitItem = new BusinessUnitItem();
			// The item carries the requested id rather than one read back from the unit, plus the
			// unit's name and root multi-org id.
			businessUnitItem.setBuId(businessUnitId);
			businessUnitItem.setBuName(businessUnit.getName());
			businessUnitItem.setRootMultiOrgId(businessUnit.getRootMultiOrgId());
		}
		return businessUnitItem;
	}

	protected TypeModel getTypeModel() {
		// Obtains the type model through the application initializer's singleton after its web
		// initialization.
		return ApplicationInitializer.instance().initWeb().getTypeModel();
	}

	/**
	 * Handles every RestException thrown by a handler method in a subclass controller.
	 */
	@ExceptionHandler(RestException.class)
    @ResponseBody
    public ResponseEntity<Error> handleNotFoundException(RestException e, HttpServletRequest request) {
		// The Error carried by the exception becomes the response body unchanged.
		Error error = e.getError();
		
		// Set the correct content type for the error. 
		MultiValueMap<String, String> headers = com.ralnoro.commons.rest.spring.ErrorResponseFactory.errorContentTypeHeader(request, null);
		// Get the actual request http body status code; set the status of the response to match.
		HttpStatus status = HttpStatus.valueOf(error.getHttpStatusCode());
		// An error code of 403 becomes FORBIDDEN; HttpStatus.valueOf throws
		// IllegalArgumentException for a code it does not know.
		return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error, headers, status);				
    }
	
	/**
	 * Builds a FieldFilter.JacksonFilter around the injected ObjectMapper and the given field
	 * names; subclasses may fix the type parameter, as QueueController does.
	 */
	protected <S> FieldFilter.JacksonFilter<S> getFilter(String[] includeFields) {
		return new FieldFilter.JacksonFilter<S>(getObjectMapper(), includeFields);
	}	
}
