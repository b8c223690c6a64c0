package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.lang.reflect.Proxy;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Test wiring of the rules services: the signed-in user "admin" holds every privilege, settings
 * answer with the default the caller passes, and the multi-org hierarchy is the global root.
 */
public final class RulesTestSupport {

	private static ClassPathXmlApplicationContext context;

	private RulesTestSupport() {
	}

	/** The rules beans of finserv-rules.xml on the MariaDB database, loaded once per test run. */
	public static synchronized ClassPathXmlApplicationContext context() {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("rules-test-context.xml");
		}
		return context;
	}

	/** The global multi-org root (id 1, tenant 1, key A). */
	public static MultiOrgNode globalNode() {
		MultiOrgNode node = new MultiOrgNode();
		node.setId(1);
		node.setTenantMultiOrgId(1);
		node.setKey("A");
		return node;
	}

	/** The business unit the user works in: the default unit on the global multi-org root. */
	public static BusinessUnitItem workingBusinessUnit() {
		BusinessUnitItem bu = new BusinessUnitItem();
		bu.setBuId(0L);
		bu.setBuName("Default");
		bu.setRootMultiOrgId(1);
		bu.setRootMultiOrgNodeKey("A");
		return bu;
	}

	public static AuthorizationManager authorizationManager() {
		return (AuthorizationManager) Proxy.newProxyInstance(RulesTestSupport.class.getClassLoader(),
				new Class<?>[] { AuthorizationManager.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getUsername":
						return "admin";
					case "getWorkingBusinessUnitItem":
						return workingBusinessUnit();
					case "toString":
						return "user admin";
					default:
						return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
					}
				});
	}

	public static ConfigurationService configurationService() {
		return (ConfigurationService) Proxy.newProxyInstance(RulesTestSupport.class.getClassLoader(),
				new Class<?>[] { ConfigurationService.class }, (proxy, method, args) -> {
					Object last = args != null && args.length > 1 ? args[args.length - 1] : null;
					if (method.getName().startsWith("getSystemPropertyValue") && method.getReturnType().isInstance(last)) {
						return last;
					}
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
	}

	public static MultiOrgService multiOrgService() {
		return (MultiOrgService) Proxy.newProxyInstance(RulesTestSupport.class.getClassLoader(),
				new Class<?>[] { MultiOrgService.class }, (proxy, method, args) -> {
					if (method.getReturnType() == MultiOrgNode.class) {
						return globalNode();
					}
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
	}

	/** A service of another area that the rules tests do not reach: every call fails. */
	public static Object unused(Class<?> type) {
		return Proxy.newProxyInstance(RulesTestSupport.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					if (method.getName().equals("toString")) {
						return "unused " + type.getSimpleName();
					}
					throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
				});
	}
}
