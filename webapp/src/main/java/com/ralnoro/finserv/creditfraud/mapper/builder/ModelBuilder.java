/*
 * Base for builders that need application services while they build a model object. Each service
 * is looked up by bean name from the application registry the first time its getter is called. It
 * is then kept in a field of this builder, so later calls on the same builder reuse it. The
 * setters are private, so subclasses reach a service only through its getter, as RoleDTOBuilder
 * does with getUserAdminService when fetching privileges.
 */
package com.ralnoro.finserv.creditfraud.mapper.builder;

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

public abstract class ModelBuilder<T> extends Builder<T>{

	/**
	 * Each field starts null and is filled by its getter. Nothing synchronizes the null check and
	 * the assignment, so concurrent first calls on one builder could each perform the lookup.
	 */
	private RuleRepositoryService				ruleReposService;
	private RulesService 						rulesService;
	private RuleWorkflowService					ruleWorkflowService;
	private QueueService 						queueService;
	private UserAdminService 					userAdminService;
	private AuthorizationManager 				authorizationManager;
	private MultiOrgService 					multiOrgService;
	private ConfigurationService 				configurationService;
	private GroupService 						groupService;
	
	/**
	 * Passes item and type straight to Builder. No service is fetched until a getter runs, so
	 * constructing a builder does not touch the registry.
	 */
	public ModelBuilder(T item, Class<T> type) {
		super(item, type);
	}

	protected RuleRepositoryService getRuleReposService() {
		// The cast throws ClassCastException if the bean under that name has another type. If the
		// registry yields null, the field stays null and the lookup repeats on the next call.
		if (ruleReposService == null) {
			setRuleReposService(((RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService")));
		}
		return ruleReposService;
	}
	
	protected RulesService getRulesService() {
		if (rulesService == null) {
			setRulesService(((RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService")));
		}
		return rulesService;
	}
	
	protected RuleWorkflowService getRuleWorkflowService() {
		if (ruleWorkflowService == null) {
			setRuleWorkflowService(((RuleWorkflowService) AppRegistryFactory.getAppRegistry().getBean("ruleWorkflowService")));
		}
		return ruleWorkflowService;
	}
	
	protected QueueService getQueueService() {
		if (queueService == null) {
			setQueueService(((QueueService) AppRegistryFactory.getAppRegistry().getBean("queueService")));
		}
		return queueService;
	}
	
	protected UserAdminService getUserAdminService() {
		if (userAdminService == null) {
			setUserAdminService(((UserAdminService) AppRegistryFactory.getAppRegistry().getBean("userAdminService")));
		}
		return userAdminService;
	}
	
	protected AuthorizationManager getAuthorizationManager() {
		if (authorizationManager == null) {
			setAuthorizationManager(((AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager")));
		}
		return authorizationManager;
	}
	
	protected MultiOrgService getMultiOrgService() {
		if (multiOrgService == null) {
			// Looked up under "multiorgService", with a lowercase o unlike the field name, so this
			// getter depends on that exact registered name.
			setMultiOrgService(((MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService")));
		}
		return multiOrgService;
	}

	protected ConfigurationService getConfigurationService() {
		if (configurationService == null) {
			setConfigurationService(((ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService")));
		}
		return configurationService;
	}

	protected GroupService getGroupService() {
		if (groupService == null) {
			setGroupService(((GroupService) AppRegistryFactory.getAppRegistry().getBean("groupService")));
		}
		return groupService;
	}	
	
	/**
	 * These private setters are the only writers of the cached fields, and only the getters above
	 * call them, so a subclass cannot inject its own service instance.
	 */
	private void setRuleReposService(RuleRepositoryService ruleReposService) {
		this.ruleReposService = ruleReposService;
	}

	private void setRulesService(RulesService rulesService) {
		this.rulesService = rulesService;
	}
	
	private void setRuleWorkflowService(RuleWorkflowService ruleWorkflowService) {
		this.ruleWorkflowService = ruleWorkflowService;
	}
	
	private void setQueueService(QueueService queueService) {
		this.queueService = queueService;
	}

	private void setUserAdminService(UserAdminService userAdminService) {
		this.userAdminService = userAdminService;
	}

	private void setAuthorizationManager(AuthorizationManager authorizationManager) {
		this.authorizationManager = authorizationManager;
	}
	
	private void setMultiOrgService(MultiOrgService multiOrgService) {
		this.multiOrgService = multiOrgService;
	}
	
	private void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}
	
	private void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}
		
}
