/*
 * Calls ConsoleAction methods directly, with Spring mock requests and a Struts ActionMapping built
 * in the test, after initWeb starts the application and the admin principal is created. Each test
 * performs that start-up and sign-in itself. viewProperties and showOverview are checked for the
 * forward path they return and the request attributes they set. saveProperties is checked by
 * posting a changed value for deployment_expires_after and reading the stored value back through
 * the configurationService bean.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.web.action.ConsoleAction;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;

import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Engine console properties (view): the Struts console action lists the system properties
 * of a type, here the rules properties the schema script seeds, and forwards to its view.
 */
public class ConsolePropertiesTest {

	@Test
	public void rulesPropertiesAreListed() throws Exception {
		// initWeb must run before the registry beans used below are looked up.
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager"))
				.createPrincipal("admin");

		ActionMapping mapping = new ActionMapping();
		// The mapping holds only the forward the action is expected to look up by name. Its path
		// is what the assertion compares.
		mapping.addForwardConfig(new ActionForward("viewProperties", "/rules/console/viewProperties.jsp", false));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/console.do");
		request.setParameter("method", "viewProperties");
		request.setParameter("type", "Rules");

		// No form bean is needed, so null is passed. The action reads the method and type from
		// request parameters.
		ActionForward forward = new ConsoleAction().viewProperties(mapping, null, request, new MockHttpServletResponse());

		assertEquals("/rules/console/viewProperties.jsp", forward.getPath());
		// The action publishes its list under the properties request attribute, and each element
		// is a SystemProperty.
		List<?> properties = (List<?>) request.getAttribute("properties");
		List<String> names = new ArrayList<String>();
		for (Object property : properties) {
			names.add(((SystemProperty) property).getName());
		}
		// The full name list is the failure message, so a missing seeded property shows what was
		// listed instead.
		assertTrue(names.toString(), names.contains("max_rule_code_size"));
	}

	@Test
	public void overviewListsDeploymentsAndServers() throws Exception {
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager"))
				.createPrincipal("admin");

		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("overview", "/rules/console/overview.jsp", false));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/console.do");
		request.setParameter("method", "showOverview");

		ActionForward forward = new ConsoleAction().showOverview(mapping, null, request, new MockHttpServletResponse());

		assertEquals("/rules/console/overview.jsp", forward.getPath());
		// Only the attribute types are checked, so empty lists also pass.
		assertTrue(request.getAttribute("deploymentPackages") instanceof List);
		assertTrue(request.getAttribute("oseServers") instanceof List);
	}
	/**
	 * Reads the current value and version, posts a different value through the form parameters,
	 * and checks both the redirect and the stored value.
	 */
	@Test
	public void propertyOfTheFormIsSaved() throws Exception {
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager"))
				.createPrincipal("admin");
		com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService configuration = (com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService)
				AppRegistryFactory.getAppRegistry().getBean("configurationService");
		SystemProperty before = null;
		// If deployment_expires_after is not seeded, before stays null and the next step throws a
		// NullPointerException.
		for (Object property : configuration.getSystemPropertiesByType("Rules")) {
			if ("deployment_expires_after".equals(((SystemProperty) property).getName())) {
				before = (SystemProperty) property;
			}
		}
		// The value is toggled so the save always changes it: a stored 30 becomes 31, and any
		// other value, for example 45, becomes 30.
		String value = "30".equals(before.getValue()) ? "31" : "30";

		// the property form posts each property with its (blank) sub type and version
		ActionMapping mapping = new ActionMapping();
		// This forward is a redirect, and its path is where the confirmation outcome is carried.
		mapping.addForwardConfig(new ActionForward("reviewProperties", "/rules/console/reviewProperties.jsp", true));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/console.do");
		// The same token is placed in the session and in the __sfmrt parameter so the POST carries
		// a token that matches the session.
		request.getSession().setAttribute("CSRF_TOKEN", "t");
		request.setParameter("__sfmrt", "t");
		request.setParameter("method", "saveProperties");
		request.setParameter("type", "Rules");
		request.setParameter("name", "deployment_expires_after");
		request.setParameter("value", value);
		request.setParameter("subType", "");
		request.setParameter("subTypeLabel", "");
		// The version read above is sent back, so the save is made against the row as it was read.
		request.setParameter("version", Long.toString(before.getVersion()));
		// the review page shows the outcome the redirect carries
		String review = new ConsoleAction().saveProperties(mapping, null, request, new MockHttpServletResponse()).getPath();
		// The confirmation key is carried in the redirect path as the confirmationMessage
		// parameter.
		assertTrue(review, review.contains("confirmationMessage=fcm.preferences.configurationProperties.successfullyUpdated.fmt.txt"));

		// The properties are read again through the service, so the check is against the stored
		// value, not the request.
		for (Object property : configuration.getSystemPropertiesByType("Rules")) {
			if ("deployment_expires_after".equals(((SystemProperty) property).getName())) {
				assertEquals(value, ((SystemProperty) property).getValue());
			}
		}
	}
}
