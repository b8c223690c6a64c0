/*
 * Exercises MorgTransAction.updateMorgTrans through the show helper after initWeb and an admin
 * principal. The test creates a child node and takes its trimmed key to find its row in the
 * result. It then calls show three times: without updates to read the screen's timestamp, with
 * updates and that timestamp, and again with the now-old timestamp. The child node is deleted in a
 * finally block.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.web.action.MorgTransAction;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.util.Arrays;
import java.util.Map;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Multi-org transaction assignment: indicators of transaction type 1 saved on the global node
 * and on a child node show on the grid as asserted on the node or inherited from its parent; a save
 * based on a screen older than the latest save is refused.
 */
public class MorgTransAssignmentTest {

	@Test
	public void assignmentsAreSavedAndInherited() throws Exception {
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager"))
				.createPrincipal("admin");
		MultiOrgService multiOrgService = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");
		MultiOrgNode child = multiOrgService.createNode(1);
		// The trimmed key is what the child's row is looked up by in the cascade map.
		String childKey = multiOrgService.getMultiOrgNode(child.getId()).getKey().trim();
		try {
			// Without updates only the screen is built; its maxMorgTranTimeStamp attribute is the
			// timestamp later sent back with the saves.
			MockHttpServletRequest screen = show(null, null);
			String shownTimeStamp = (String) screen.getAttribute("maxMorgTranTimeStamp");

			// Each comma-separated entry reads node id : transaction type : indicator position :
			// state, e.g. "1:1:1:assertedDisabled" sets position 1 of type 1 on node 1, which is
			// row "A" below.
			MockHttpServletRequest saved = show("1:1:0:assertedEnabled,1:1:1:assertedDisabled," + child.getId()
					+ ":1:1:assertedEnabled", shownTimeStamp);
			// The cascade maps a node key to a map from transaction type to the list of states at
			// each position.
			Map cascade = (Map) saved.getAttribute("cascade");
			assertEquals(Arrays.asList("assertedEnabled", "assertedDisabled", "inheritedUnknown", "inheritedUnknown",
					"inheritedUnknown"), ((Map) cascade.get("A")).get("1"));
			// Position 0 is inherited from the global node's assertedEnabled, position 1 is the
			// child's own; unset positions show inheritedUnknown.
			assertEquals(Arrays.asList("inheritedEnabled", "assertedEnabled", "inheritedUnknown", "inheritedUnknown",
					"inheritedUnknown"), ((Map) cascade.get(childKey)).get("1"));

			try {
				// The same timestamp predates the save just made, so the action throws an
				// ApplicationException whose message contains "someone else updated".
				show(child.getId() + ":1:0:assertedDisabled", shownTimeStamp);
				fail("a save on a stale screen is refused");
			} catch (ApplicationException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("someone else updated"));
			}
		} finally {
			multiOrgService.deleteNode(multiOrgService.getMultiOrgNode(child.getId()));
		}
	}

	/**
	 * Posts to /morgTrans.do, setting both parameters only when updates are given, checks that the
	 * single detail forward is returned, and returns the request so its attributes can be read.
	 */
	private static MockHttpServletRequest show(String morgTranUpdates, String maxMorgTranTimeStamp) throws Exception {
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("morgTransDetail", "/rules/morgTrans/morgTransDetail.jsp", false));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/morgTrans.do");
		if (morgTranUpdates != null) {
			request.setParameter("morgTranUpdates", morgTranUpdates);
			request.setParameter("maxMorgTranTimeStamp", maxMorgTranTimeStamp);
		}
		ActionForward forward = new MorgTransAction().updateMorgTrans(mapping, null, request, new MockHttpServletResponse());
		assertEquals("/rules/morgTrans/morgTransDetail.jsp", forward.getPath());
		return request;
	}
}
