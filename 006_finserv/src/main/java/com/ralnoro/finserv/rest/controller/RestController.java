/*
 * Serves as the shared base for the application's Spring REST controllers, giving subclasses
 * vendor media-type and message-key constants, access to service beans, business-unit
 * authorization, JSON field filtering and one error-response path. Service getters hand back the
 * matching field when it is set and otherwise fetch the bean by name from the application registry
 * at call time. The two getAuthorizedBusinessUnitItem overloads chain: the String form validates
 * and converts the id, then the Long form looks up the unit and switches the caller's
 * authorization context to it. Any RestException thrown by a subclass handler, including those
 * from validateNotNull, is turned into an error response by handleNotFoundException.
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
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.ivr.service.IVRService;
import com.ralnoro.finserv.creditfraud.mapper.DataMapper;
import com.ralnoro.finserv.creditfraud.mapper.FieldFilter;
import com.ralnoro.finserv.creditfraud.rules.service.LookupListService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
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
 * Abstract, so only concrete subclasses are instantiated; their request-mapping methods inherit
 * the helpers and the exception handler below.
 */
public abstract class RestController {

    /**
     * Common vendor prefix of the resource media types that follow; nothing in this class builds
     * on it by concatenation.
     */
    public static final String DOMAIN_VALUE = "application/vnd.sas.finance";
    public static final String CHARSET_UTF8 = ";charset=utf-8";
    /**
     * Suffixes joined to a base type, so for example USER_JSON_VALUE is USER_VALUE followed by
     * "+json;charset=utf-8" and USER_XML_VALUE is USER_VALUE followed by "+xml;charset=utf-8".
     */
    public static final String JSON_VALUE_CHARSET_UTF8 = "+json;charset=utf-8";
    public static final String XML_VALUE_CHARSET_UTF8 = "+xml;charset=utf-8";

    public static final String SFM_TEXT_XML_VALUE = "text/xml" + CHARSET_UTF8;
    public static final String SFM_APPLICATION_JSON_VALUE = "application/json" + CHARSET_UTF8;
    /**
     * The two collection types are written out in full rather than built from the suffix
     * constants, but they have the same shape as the composed values.
     */
    public static final String SFM_COLLECTION_JSON_VALUE = "application/vnd.sas.collection+json;charset=utf-8";
    public static final String SFM_APPLICATION_XML_VALUE = "application/xml" + CHARSET_UTF8;
    public static final String SFM_COLLECTION_XML_VALUE = "application/vnd.sas.collection+xml;charset=utf-8";
    public static final String RULE_VALUE = "application/vnd.sas.finance.decision.rule";
    public static final String RULE_JSON_VALUE = RULE_VALUE + JSON_VALUE_CHARSET_UTF8;
    public static final String RULE_XML_VALUE = RULE_VALUE + XML_VALUE_CHARSET_UTF8;
    public static final String ESTIMATION_VALUE = "application/vnd.sas.finance.decision.estimation";
    public static final String ESTIMATION_JSON_VALUE = ESTIMATION_VALUE + JSON_VALUE_CHARSET_UTF8;
    public static final String ESTIMATION_XML_VALUE = ESTIMATION_VALUE + XML_VALUE_CHARSET_UTF8;
    public static final String USER_VALUE = "application/vnd.sas.finance.user";
    public static final String USER_JSON_VALUE = USER_VALUE + JSON_VALUE_CHARSET_UTF8;
    public static final String USER_XML_VALUE = USER_VALUE + XML_VALUE_CHARSET_UTF8;
    public static final String LOOKUPLIST_VALUE = "application/vnd.sas.finance.decision.lookup.list";
    public static final String LOOKUPLIST_JSON_VALUE = LOOKUPLIST_VALUE + JSON_VALUE_CHARSET_UTF8;
    public static final String MULTIORGNODE_VALUE = "application/vnd.sas.finance.transaction.node";
    public static final String MULTIORGNODE_JSON_VALUE = MULTIORGNODE_VALUE + JSON_VALUE_CHARSET_UTF8;
    public static final String ACTION_VALUE = "application/vnd.sas.finance.decision.action";
    public static final String ACTION_JSON_VALUE = ACTION_VALUE + JSON_VALUE_CHARSET_UTF8;
    public static final String BUSINESSUNIT_VALUE = "application/vnd.sas.finance.tenant.business.unit";
    public static final String BUSINESSUNIT_JSON_VALUE = BUSINESSUNIT_VALUE + JSON_VALUE_CHARSET_UTF8;
    public static final String TRANSACTIONTYPE_VALUE = "application/vnd.sas.finance.transaction.type";
    public static final String TRANSACTIONTYPE_JSON_VALUE = TRANSACTIONTYPE_VALUE + JSON_VALUE_CHARSET_UTF8;

    public static final String FIELDTYPE_VALUE = "application/vnd.sas.finance.field.type";
    public static final String FIELDTYPE_JSON_VALUE = FIELDTYPE_VALUE + JSON_VALUE_CHARSET_UTF8;
    public static final String ALERTTYPE_VALUE = "application/vnd.sas.finance.alert.type";
    public static final String ALERTTYPE_JSON_VALUE = ALERTTYPE_VALUE + JSON_VALUE_CHARSET_UTF8;
    public static final String ALERT_VALUE = "application/vnd.sas.finance.alert";
    public static final String ALERT_JSON_VALUE = ALERT_VALUE + JSON_VALUE_CHARSET_UTF8;

    public static final String DEPLOYMENT_VALUE = "application/vnd.sas.finance.tenant.deployment";
    public static final String DEPLOYMENT_JSON_VALUE = DEPLOYMENT_VALUE + JSON_VALUE_CHARSET_UTF8;

    public static final String QUEUE_VALUE = "application/vnd.sas.finance.queue";
    public static final String QUEUE_JSON_VALUE = QUEUE_VALUE + JSON_VALUE_CHARSET_UTF8;

    public static final String TRANSACTION_STATS_VALUE = "application/vnd.sas.finance.transaction.statistics";
    public static final String TRANSACTION_STATS_JSON_VALUE = TRANSACTION_STATS_VALUE + JSON_VALUE_CHARSET_UTF8;

    public static final String TRANSACTION_ENTITY_STATUS_VALUE = "application/vnd.sas.finance.transaction.entityStatus";
    public static final String TRANSACTION_ENTITY_STATUS_JSON_VALUE = TRANSACTION_ENTITY_STATUS_VALUE + JSON_VALUE_CHARSET_UTF8;

    public static final String RULE_STATS_VALUE = "application/vnd.sas.finance.rule.statistics";
    public static final String RULE_STATS_JSON_VALUE = RULE_STATS_VALUE + JSON_VALUE_CHARSET_UTF8;

    /**
     * Message keys resolved through ResourceBundleUtil; of these, validateNotNull uses
     * RESOURCE_NAME_DOES_NOT_EXIST_TXT, formatting it with the caller's arguments.
     */
    public static final String RESOURCE_DOES_NOT_EXIST_TXT = "fcm.resource.does.not.exist.txt";
    public static final String RESOURCE_NAME_DOES_NOT_EXIST_TXT = "fcm.resource.name.does.not.exist.fmt.txt";
    public static final String RESOURCE_ID_DOES_NOT_EXIST_TXT = "fcm.resource.id.does.not.exist.fmt.txt";
    public static final String RESOURCE_NAME_ID_DOES_NOT_EXIST_TXT = "fcm.resource.name.id.does.not.exist.fmt.txt";

    /**
     * Filled on the first getResourceBundleUtil call and reused from then on.
     */
    private ResourceBundleUtil resourceBundleUtil = null;

    /**
     * Service references that each getter prefers when non-null; while a field is null its getter
     * goes to the application registry instead.
     */
    private RuleRepositoryService ruleReposService;
    private AuthorizationManager authorizationManager;
    private RulesService rulesService;
    private LookupListService lookupListService;
    private MultiOrgService multiOrgService;
    private RuleWorkflowService ruleWorkflowService;
    private QueueService queueService;
    private GroupService groupService;
    private AlertService alertService;
    private AnalysisSearchService analysisSearchService;
    private UserAdminService userAdminService;
    private TransactionService transactionService;
    private EntityService entityService;
    private ConfigurationService configurationService;
    private IVRService ivrService;

    /**
     * Same pattern as the other service getters: the field if set, else the registry bean named
     * "ivrService".
     */
    protected IVRService getIVRService(){
        return (IVRService) getServiceBean(ivrService,"ivrService");
    }

    /**
     * Injected by Spring using the bean qualified as "jacksonObjectMapper"; getFilter depends on
     * it, so it is only usable once the controller is a Spring-managed bean.
     */
    @Autowired
    @Qualifier("jacksonObjectMapper")
    private ObjectMapper objectMapper;

    protected RestController() {
        // protect from being directly instantiated
    }

    private DataMapper mapper;

    /**
     * Creates the DataMapper on the first call and returns the same instance afterwards, with no
     * synchronization around the check.
     */
    protected DataMapper getDataMapper() {
        if (mapper == null) {
            mapper = new DataMapper();
        }
        return mapper;
    }

    protected ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Returns ref when it is non-null; otherwise fetches the bean by name from the AppRegistry.
     * The fetched bean is not stored back into any field, so each later call repeats the registry
     * lookup while the field stays null.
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

    protected LookupListService getLookupListService() {
        return (LookupListService)getServiceBean(lookupListService, "lookupListService");
    }

    protected MultiOrgService getMultiOrgService() {
        // The registry bean name here is "multiorgService", in lower case after "multi", which
        // differs from the method name; lookups must use this exact spelling.
        return (MultiOrgService)getServiceBean(multiOrgService, "multiorgService");
    }

    protected RuleWorkflowService getRuleWorkflowService() {
        return (RuleWorkflowService)getServiceBean(ruleWorkflowService, "ruleWorkflowService");
    }

    protected QueueService getQueueService() {
        return (QueueService)getServiceBean(queueService, "queueService");
    }

    protected GroupService getGroupService() {
        return (GroupService)getServiceBean(groupService, "groupService");
    }

    protected AlertService getAlertService() {
        return (AlertService)getServiceBean(alertService, "alertService");
    }

    protected AnalysisSearchService getAnalysisSearchService() {
        return (AnalysisSearchService)getServiceBean(analysisSearchService, "analysisSearchService");
    }

    protected UserAdminService getUserAdminService() {
        return (UserAdminService)getServiceBean(userAdminService, "userAdminService");
    }

    protected TransactionService getTransactionService() {
        return (TransactionService)getServiceBean(transactionService, "transactionService");
    }

    protected EntityService getEntityService() {
        return (EntityService)getServiceBean(entityService, "entityService");
    }

    protected ConfigurationService getConfigurationService(){
        return(ConfigurationService)getServiceBean(configurationService,"configurationService");
    }

    /**
     * Ensure that the user is authorized for the current business unit. If the user is not authorized, an
     * AuthorizationException will be thrown. The parameter 'throwExceptionIfDNE'
     * can be used to determine what to do if the business unit does not exist. If set to false, then this method will return
     * a null BusinessUnitItem if the businessUnitId does not exist.
     *
     * @param businessUnitId
     * @param throwExceptionIfDNE
     * @return BusinessUnitItem (may be null)
     * @throws com.ralnoro.finserv.common.security.authorization.AuthorizationException
     * @throws com.ralnoro.commons.rest.util.RestException If businessUnitId is invalid, meaning it can't be converted to a long
     */
    protected BusinessUnitItem getAuthorizedBusinessUnitItem(String businessUnitId, boolean throwExceptionIfDNE) throws AuthorizationException, RestException {
        // Converts the path or query text to a Long under the field name "businessUnitId", so "42"
        // becomes 42L before the Long overload runs.
        Long businessUnitIdParam = RestUtils.getValidatedField("businessUnitId", businessUnitId, Long.class);
        return getAuthorizedBusinessUnitItem(businessUnitIdParam, throwExceptionIfDNE);
    }

    /**
     * Ensure that the user is authorized for the current business unit. If the user is not authorized, an
     * AuthorizationException will be thrown. The parameter 'throwExceptionIfDNE'
     * can be used to determine what to do if the business unit does not exist. If set to false, then this method will return
     * a null BusinessUnitItem if the businessUnitId does not exist.
     *
     * @param businessUnitId
     * @param throwExceptionIfDNE
     * @return BusinessUnitItem (may be null)
     * @throws com.ralnoro.finserv.common.security.authorization.AuthorizationException
     */
    protected BusinessUnitItem getAuthorizedBusinessUnitItem(Long businessUnitId, boolean throwExceptionIfDNE) throws AuthorizationException {
        // Stays null when the lookup throws and throwExceptionIfDNE is false, which leads to the
        // null return below.
        BusinessUnit businessUnit = null;

        try {
            businessUnit = getGroupService().getBusinessUnit(businessUnitId, false); // Look up the business unit for the given id
        } catch (ServiceException e) {
            // With throwExceptionIfDNE false, a ServiceException is swallowed, so a failed lookup
            // and a missing unit both end in a null result with no authorization switch.
            if(throwExceptionIfDNE) {
                throw new AuthorizationException(new ResourceEntry("rules.authroizationDenied.fmt.txt", new String[]{String.valueOf(businessUnitId)}));
            }
        }

        // The business unit does not exist
        if(throwExceptionIfDNE && businessUnit == null) {
            throw new AuthorizationException(new ResourceEntry("rules.authroizationDenied.fmt.txt", new String[]{String.valueOf(businessUnitId)}));
        }

        BusinessUnitItem businessUnitItem = null;

        // The item is built only for an existing unit, and only then is the caller's context
        // switched; for id 7 with a found unit, the result carries id 7, the unit's name and its
        // root multi-org id.
        if(businessUnit != null) {
            businessUnitItem = new BusinessUnitItem();
            businessUnitItem.setBuId(businessUnitId);
            businessUnitItem.setBuName(businessUnit.getName());
            businessUnitItem.setRootMultiOrgId(businessUnit.getRootMultiOrgId());
            // Runs after the item is filled in; any AuthorizationException it raises propagates
            // and the built item is not returned.
            getAuthorizationManager().switchBusinessUnit(businessUnitId);  // Ensure that the user is authorized for the given business unit
        }

        return businessUnitItem;
    }

    protected TypeModel getTypeModel() {
        // Goes through the ApplicationInitializer singleton's initWeb call on every invocation; no
        // result is cached here.
        return ApplicationInitializer.instance().initWeb().getTypeModel();
    }

    /**
     * Common exception handling for the controllers. Sends back standard responses.
     *
     * @param e
     * @param request
     */
    @ExceptionHandler(RestException.class)
    public @ResponseBody ResponseEntity<Error> handleNotFoundException(RestException e, HttpServletRequest request){
        Error error = e.getError();
        // Headers come from ErrorResponseFactory based on the request, with null for the second
        // argument.
        final MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        // The response status is taken from the error's own code, so an Error built with 400
        // yields HTTP 400; HttpStatus.valueOf throws IllegalArgumentException for a code it does
        // not define.
        return new ResponseEntity<Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
    }

    protected <S> FieldFilter.JacksonFilter<S> getFilter(String[] includeFields) {
        // Pairs the injected mapper with the field names to keep, so the serialized output is
        // limited to includeFields.
        return new FieldFilter.JacksonFilter<S>(getObjectMapper(), includeFields);
    }

    protected ResourceBundleUtil getResourceBundleUtil() {
        if(resourceBundleUtil == null) {
            // Unlike the service getters, this one keeps the registry result in the field, so the
            // registry is consulted once.
            resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
        }

        return resourceBundleUtil;
    }

    protected void validateNotNull(HttpServletRequest request, Object input, Object... args) throws RestException {
        // Only a null input fails; empty strings, empty collections and zero values pass
        // unchanged.
        if(input == null) {
            // Builds a 400 error with code 9 whose message is the RESOURCE_NAME_DOES_NOT_EXIST_TXT
            // text, formatted with args in the request's locale; handleNotFoundException then
            // turns it into the HTTP response.
            throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 9,
                    getResourceBundleUtil().getString(RESOURCE_NAME_DOES_NOT_EXIST_TXT, args, request.getLocale())));
        }
    }
}
