/*
 * Extends the base builder so that each instance, once the base constructor has set up the item,
 * fetches nine service beans by name from the application registry and keeps them in private
 * fields. Subclasses reach those services through the protected getters, for example to load
 * related data while merging a source object. The lookup runs on every construction, so every
 * builder made through a factory method repeats it.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

/**
 * Builder with access to the application's services, looked up from the {@link AppRegistry}.
 *
 * @param <T> type of the built item
 */
public abstract class ModelBuilder<T> extends Builder<T> {

    /**
     * Service references set once in the constructor and exposed only to subclasses.
     */
    private RuleRepositoryService ruleReposService;
    private RulesService rulesService;
    private RuleWorkflowService ruleWorkflowService;
    private QueueService queueService;
    private UserAdminService userAdminService;
    private AuthorizationManager authorizationManager;
    private MultiOrgService multiOrgService;
    private ConfigurationService configurationService;
    private GroupService groupService;

    /**
     * The base constructor runs first, so item is already set (passed in or newly instantiated)
     * before the registry is consulted.
     */
    public ModelBuilder(T item, Class<T> type) {
        super(item, type);
        // Fetched each time a builder is constructed rather than cached statically.
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        // Each bean is fetched by its registered name and cast to the service type; a bean of
        // another type makes the cast throw ClassCastException and the builder is not created.
        ruleReposService = (RuleRepositoryService) appRegistry.getBean("ruleRepositoryService");
        rulesService = (RulesService) appRegistry.getBean("rulesService");
        ruleWorkflowService = (RuleWorkflowService) appRegistry.getBean("ruleWorkflowService");
        queueService = (QueueService) appRegistry.getBean("queueService");
        userAdminService = (UserAdminService) appRegistry.getBean("userAdminService");
        authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
        multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
        configurationService = (ConfigurationService) appRegistry.getBean("configurationService");
        groupService = (GroupService) appRegistry.getBean("groupService");

    }

    /**
     * @return the ruleReposService
     */
    protected RuleRepositoryService getRuleReposService() {
        return ruleReposService;
    }

    /**
     * @return the rulesService
     */
    protected RulesService getRulesService() {
        return rulesService;
    }

    /**
     * @return the ruleWorkflowService
     */
    protected RuleWorkflowService getRuleWorkflowService() {
        return ruleWorkflowService;
    }

    /**
     * @return the queueService
     */
    protected QueueService getQueueService() {
        return queueService;
    }

    /**
     * @return the userAdminService
     */
    protected UserAdminService getUserAdminService() {
        // RoleDTOBuilder uses this to load a role's privileges.
        return userAdminService;
    }

    /**
     * @return the authorizationManager
     */
    protected AuthorizationManager getAuthorizationManager() {
        return authorizationManager;
    }

    /**
     * @return the multiOrgService
     */
    protected MultiOrgService getMultiOrgService() {
        return multiOrgService;
    }
    
    /**
     * Like the other getters, returns the instance fetched in the constructor; no lookup happens
     * here.
     */
    protected ConfigurationService getConfigurationService() {
        return configurationService;
    }
    
    /**
     * @return the groupService
     */
    protected GroupService getGroupService() {
        return groupService;
    }

}
