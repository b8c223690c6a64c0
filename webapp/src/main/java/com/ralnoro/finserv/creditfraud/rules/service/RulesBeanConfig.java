/*
 * Keeps one lazily created RulesBeanFactory, loaded by reflection from a class name. If loading
 * fails, the failure is only logged and getRulesBeanFactory returns null.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import java.util.logging.Logger;

/**
 * Holds the rules bean factory, an instance of
 * com.ralnoro.finserv.creditfraud.rules.service.RulesBeanFactoryImpl.
 */
public class RulesBeanConfig {
	private static final String RULES_BEAN_FACTORY_CLASS = "com.ralnoro.finserv.creditfraud.rules.service.RulesBeanFactoryImpl";

	private static RulesBeanConfig instance;

	private RulesBeanFactory rulesBeanFactory;

	private RulesBeanConfig() {
		try {
			Class cls = Class.forName(RULES_BEAN_FACTORY_CLASS);
			// newInstance needs a public no-argument constructor, which RulesBeanFactoryImpl has
			// implicitly.
			rulesBeanFactory = (RulesBeanFactory) cls.newInstance();
		} catch (ClassNotFoundException e) {
			// Each of these catches only logs, so rulesBeanFactory stays null and the failure is
			// not retried, because the instance is kept anyway.
			Logger.global.severe("RulesBeanFactory class not found: " + e.getMessage());
		} catch (InstantiationException e) {
			Logger.global.severe("RulesBeanFactory could not instantiate: " + e.getMessage());
		} catch (IllegalAccessException e) {
			Logger.global.severe("RulesBeanFactory illegal access: " + e.getMessage());
		}
	}

	private static RulesBeanConfig getInstance() {
		// The instance is built on the first call and reused afterwards.
		if (instance==null) {
			instance = new RulesBeanConfig();
		}

		return instance;
	}

	public static RulesBeanFactory getRulesBeanFactory() {
		return getInstance().rulesBeanFactory;
	}
}
