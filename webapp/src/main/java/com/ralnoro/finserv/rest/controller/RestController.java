/*
 * Base class for the REST controllers. It defines the media-type strings they declare and looks up
 * service beans from the application registry on demand. It also resolves a business unit and, on
 * success, switches the authorization manager to that unit. A shared exception handler turns any
 * RestException into a response whose status comes from the Error it carries. Nothing in this
 * class assigns the private service fields, so each service getter resolves its bean through the
 * registry on every call.
 */
package com.ralnoro.finserv.rest.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.ralnoro.finserv.creditfraud.fcm.service.ReportingService;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

public abstract class RestController {

    /**
     * Vendor prefix for the resource media types below; the JSON variant of a resource type is
     * this prefix plus a dotted suffix plus "+json;charset=utf-8".
     */
    public final static String DOMAIN_VALUE = "application/vnd.sas.finance";
    public final static String CHARSET_UTF8 = ";charset=utf-8";
    /**
     * Appended after a resource suffix; for example, RULE_JSON_VALUE is DOMAIN_VALUE followed by
     * ".decision.rule+json;charset=utf-8".
     */
    public final static String JSON_VALUE_CHARSET_UTF8 = "+json;charset=utf-8";
    public final static String XML_VALUE_CHARSET_UTF8 = "+xml;charset=utf-8";

    /**
     * Generic types with the UTF-8 charset parameter added; the report and property handlers list
     * the collection and application JSON forms in their produces attributes.
     */
    public final static String SFM_TEXT_XML_VALUE = "text/xml" + CHARSET_UTF8;
    public final static String SFM_APPLICATION_JSON_VALUE = "application/json" + CHARSET_UTF8;
    public final static String SFM_COLLECTION_JSON_VALUE = "application/vnd.sas.collection+json" + CHARSET_UTF8;
    public final static String SFM_APPLICATION_XML_VALUE = "application/xml" + CHARSET_UTF8;
    public final static String SFM_COLLECTION_XML_VALUE = "application/vnd.sas.collection+xml" + CHARSET_UTF8;

    public final static String RULE_VALUE = DOMAIN_VALUE + ".decision.rule";
    public final static String RULE_JSON_VALUE = RULE_VALUE + JSON_VALUE_CHARSET_UTF8;
    public final static String RULE_XML_VALUE = RULE_VALUE + XML_VALUE_CHARSET_UTF8;

    public final static String ESTIMATION_VALUE = DOMAIN_VALUE + ".decision.estimation";
    public final static String ESTIMATION_JSON_VALUE = ESTIMATION_VALUE + JSON_VALUE_CHARSET_UTF8;
    public final static String ESTIMATION_XML_VALUE = ESTIMATION_VALUE + XML_VALUE_CHARSET_UTF8;

    public final static String USER_VALUE = DOMAIN_VALUE + ".user";
    public final static String USER_JSON_VALUE = USER_VALUE + JSON_VALUE_CHARSET_UTF8;
    public final static String USER_XML_VALUE = USER_VALUE + XML_VALUE_CHARSET_UTF8;

    public final static String LOOKUPLIST_VALUE = DOMAIN_VALUE + ".decision.lookup.list";
    public final static String LOOKUPLIST_JSON_VALUE = LOOKUPLIST_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String MULTIORGNODE_VALUE = DOMAIN_VALUE + ".transaction.node";
    public final static String MULTIORGNODE_JSON_VALUE = MULTIORGNODE_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String SYSTEM_PROPERTY_VALUE = DOMAIN_VALUE + ".system.property";
    public final static String SYSTEM_PROPERTY_JSON_VALUE = SYSTEM_PROPERTY_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String ACTION_VALUE = DOMAIN_VALUE + ".decision.action";
    public final static String ACTION_JSON_VALUE = ACTION_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String BUSINESSUNIT_VALUE = DOMAIN_VALUE + ".tenant.business.unit";
    public final static String BUSINESSUNIT_JSON_VALUE = BUSINESSUNIT_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String TRANSACTIONTYPE_VALUE = DOMAIN_VALUE + ".transaction.type";
    public final static String TRANSACTIONTYPE_JSON_VALUE = TRANSACTIONTYPE_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String FIELDTYPE_VALUE = DOMAIN_VALUE + ".field.type";
    public final static String FIELDTYPE_JSON_VALUE = FIELDTYPE_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String ALERTTYPE_VALUE = DOMAIN_VALUE + ".alert.type";
    public final static String ALERTTYPE_JSON_VALUE = ALERTTYPE_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String ALERT_VALUE = DOMAIN_VALUE + ".alert";
    public final static String ALERT_JSON_VALUE = ALERT_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String DEPLOYMENT_VALUE = DOMAIN_VALUE + ".tenant.deployment";
    public final static String DEPLOYMENT_JSON_VALUE = DEPLOYMENT_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String QUEUE_VALUE = DOMAIN_VALUE + ".queue";
    public final static String QUEUE_JSON_VALUE = QUEUE_VALUE + JSON_VALUE_CHARSET_UTF8;

    /**
     * ReportsController puts REPORT_JSON_VALUE inside each ResourceCollection it returns.
     */
    public final static String REPORT_VALUE = DOMAIN_VALUE + ".report";
    public final static String REPORT_JSON_VALUE = REPORT_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String TRANSACTION_STATS_VALUE = DOMAIN_VALUE + ".transaction.statistics";
    public final static String TRANSACTION_STATS_JSON_VALUE = TRANSACTION_STATS_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String TRANSACTION_ENTITY_STATUS_VALUE = DOMAIN_VALUE + ".transaction.entityStatus";
    public final static String TRANSACTION_ENTITY_STATUS_JSON_VALUE = TRANSACTION_ENTITY_STATUS_VALUE + JSON_VALUE_CHARSET_UTF8;

    public final static String RULE_STATS_VALUE = DOMAIN_VALUE + ".rule.statistics";
    public final static String RULE_STATS_JSON_VALUE = RULE_STATS_VALUE + JSON_VALUE_CHARSET_UTF8;

    /**
     * Message keys for getResourceBundleUtil. validateNotNull uses the name key with caller
     * arguments, and SystemPropertyController uses the plain key with none.
     */
    public static final String RESOURCE_DOES_NOT_EXIST_TXT = "fcm.resource.does.not.exist.txt";
    public static final String RESOURCE_NAME_DOES_NOT_EXIST_TXT = "fcm.resource.name.does.not.exist.fmt.txt";
    public static final String RESOURCE_ID_DOES_NOT_EXIST_TXT = "fcm.resource.id.does.not.exist.fmt.txt";
    public static final String RESOURCE_NAME_ID_DOES_NOT_EXIST_TXT = "fcm.resource.name.id.does.not.exist.fmt.txt";

    /**
     * Filled on first use by getResourceBundleUtil and kept for the life of the controller
     * instance.
     */
    private ResourceBundleUtil resourceBundleUtil = null;

    /**
     * Resolves the same way as the other service getters below, by the bean name "ivrService".
     */
    protected IVRService getIVRService() {
        return (IVRService) getServiceBean(ivrService, "ivrService");
    }

    /**
     * Each service field is handed to getServiceBean as the preferred value; while it is null, the
     * registry is asked for the bean by name.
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
    private ReportingService reportingService;
    private IVRService ivrService;

    /**
     * Injected by Spring using the "jacksonObjectMapper" qualifier; the getters and getFilter hand
     * out this same instance.
     */
    @Autowired
    @Qualifier("jacksonObjectMapper")
    private ObjectMapper objectMapper;

    /**
     * Created lazily by getDataMapper and then reused.
     */
    private DataMapper mapper;

    protected RestController() {

    }

    /**
     * Builds a new filter on each call, backed by the shared ObjectMapper and limited to the given
     * field names.
     */
    protected <S> FieldFilter.JacksonFilter<S> getFilter(String[] includeFields) {
        return new FieldFilter.JacksonFilter<S>(getObjectMapper(), includeFields);
    }

    protected ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    protected DataMapper getDataMapper() {
        // The mapper is built on first use and the same instance is returned afterwards.
        if (mapper == null) {
            mapper = new DataMapper();
        }
        return mapper;
    }

    /**
     * Returns ref when it is non-null; otherwise it asks the registry for beanName on each call
     * and does not cache the result. The caller's cast throws ClassCastException if the bean has
     * another type.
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
        return (RuleRepositoryService) getServiceBean(ruleReposService, "ruleRepositoryService");
    }

    protected AuthorizationManager getAuthorizationManager() {
        return (AuthorizationManager) getServiceBean(authorizationManager, "authorizationManager");
    }

    protected RulesService getRulesService() {
        return (RulesService) getServiceBean(rulesService, "rulesService");
    }

    protected LookupListService getLookupListService() {
        return (LookupListService) getServiceBean(lookupListService, "lookupListService");
    }

    protected MultiOrgService getMultiOrgService() {
        // The bean name here is "multiorgService", which differs in case from the field name; it
        // must match the registry name exactly.
        return (MultiOrgService) getServiceBean(multiOrgService, "multiorgService");
    }

    protected RuleWorkflowService getRuleWorkflowService() {
        return (RuleWorkflowService) getServiceBean(ruleWorkflowService, "ruleWorkflowService");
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

    protected TransactionService getTransactionService() {
        return (TransactionService) getServiceBean(transactionService, "transactionService");
    }

    protected EntityService getEntityService() {
        return (EntityService) getServiceBean(entityService, "entityService");
    }

    protected ConfigurationService getConfigurationService() {
        return (ConfigurationService) getServiceBean(configurationService, "configurationService");
    }

    protected ReportingService getReportingService() {
        return (ReportingService) getServiceBean(reportingService, "reportingService");
    }

    /**
     * Gets Business Unit Item (business unit name and id) for a given Business
     * Unit Id. Also switches the current business unit to the given Id.
     * @param businessUnitId business unit Id, validated as a Long
     * @param throwExceptionIfDNE whether to throw if the business unit cannot be found
     * @return BusinessUnitItem for a given business unit Id, or null if not found
     * @throws AuthorizationException if the business unit cannot be obtained and
     * throwExceptionIfDNE is set
     * @throws RestException if the business unit Id is not valid
     */
    protected BusinessUnitItem getAuthorizedBusinessUnitItem(String businessUnitId, boolean throwExceptionIfDNE)
            throws AuthorizationException, RestException {
        // Converts the text id to a Long before the lookup, so a value such as "12" reaches the
        // Long overload as 12.
        Long businessUnitIdParam = RestUtils.getValidatedField("businessUnitId", businessUnitId, Long.class);
        return getAuthorizedBusinessUnitItem(businessUnitIdParam, throwExceptionIfDNE);
    }

    /**
     * Gets Business Unit Item (business unit name and id) for a given Business
     * Unit Id. Also switches the current business unit to the given Id.
     * @param businessUnitId business unit Id
     * @param throwExceptionIfDNE whether to throw if the business unit cannot be found
     * @return BusinessUnitItem for a given business unit Id, or null if not found
     * @throws AuthorizationException if the business unit cannot be obtained and
     * throwExceptionIfDNE is set
     */
    protected BusinessUnitItem getAuthorizedBusinessUnitItem(Long businessUnitId, boolean throwExceptionIfDNE)
            throws AuthorizationException {
        BusinessUnit businessUnit = null;

        try {
            // A ServiceException from the lookup is caught below, and what happens next depends on
            // throwExceptionIfDNE.
            businessUnit = getGroupService().getBusinessUnit(businessUnitId, false);

        }
        catch (ServiceException e) {
            // When throwExceptionIfDNE is false, the exception is swallowed and businessUnit stays
            // null, so the method returns null.
            if (throwExceptionIfDNE) {
                throw new AuthorizationException(new ResourceEntry("rules.authroizationDenied.fmt.txt", new String[]{String.valueOf(businessUnitId)}));
            }
        }

        // Also covers the service returning null without throwing; both cases use the same message
        // key with the id as its argument.
        if (throwExceptionIfDNE && businessUnit == null) {
            throw new AuthorizationException(new ResourceEntry("rules.authroizationDenied.fmt.txt", new String[]{String.valueOf(businessUnitId)}));
        }

        BusinessUnitItem businessUnitItem = null;
        if (businessUnit != null) {
            // Copies the id the caller passed in, not an id read from the business unit, together
            // with its name and root multi-org id.
            businessUnitItem = new BusinessUnitItem();
            businessUnitItem.setBuId(businessUnitId);
            businessUnitItem.setBuName(businessUnit.getName());
            businessUnitItem.setRootMultiOrgId(businessUnit.getRootMultiOrgId());
            // The switch is a side effect on the authorization manager and happens only when the
            // unit was found; a null result leaves the current business unit unchanged.
            getAuthorizationManager().switchBusinessUnit(businessUnitId);
        }
        return businessUnitItem;
    }

    protected TypeModel getTypeModel() {
        // Goes through the application initializer on every call; nothing is cached in the
        // controller.
        return ApplicationInitializer.instance().initWeb().getTypeModel();
    }


    /**
     * Applies to RestExceptions thrown by handler methods of this class and its subclasses, such
     * as the 403 and 500 errors ReportsController builds.
     */
    @ExceptionHandler(RestException.class)
    @ResponseBody
    public ResponseEntity<Error> handleNotFoundException(RestException e, HttpServletRequest request) {
        Error error = e.getError();

        // The content-type header for the error body is chosen from the incoming request.
        MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        // The status comes from the Error's numeric code; HttpStatus.valueOf throws
        // IllegalArgumentException for a code it does not know.
        return new ResponseEntity<Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
    }

    protected ResourceBundleUtil getResourceBundleUtil() {
        // Cached after the first registry lookup, so later calls reuse the same utility.
        if (resourceBundleUtil == null) {
            resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
        }
        return resourceBundleUtil;
    }

    protected void validateNotNull(HttpServletRequest request, Object input, Object... args) throws RestException {
        // A null input gives 400 with application code 9. The message uses the name key, filled
        // with args and localized to the request's locale, so request is only read when this check
        // fails.
        if (input == null) {
            throw new RestException(
                    new Error(HttpStatus.BAD_REQUEST.value(), 9, getResourceBundleUtil().getString(RESOURCE_NAME_DOES_NOT_EXIST_TXT, args, request.getLocale())));
        }
    }

}
