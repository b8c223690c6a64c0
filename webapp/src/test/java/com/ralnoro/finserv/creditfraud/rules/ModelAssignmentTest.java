/*
 * Drives ModelsAction with mock requests after setUp has initialised the web layer, created the
 * admin principal and built a mapping of three forwards. The test creates a node and two models
 * through the service, then lists nodes, saves an assignment, and reads it back. The list and
 * detail results are checked on request attributes; save outcomes are read from the forward path.
 * The node is deleted at the end through the service.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.web.action.ModelsAction;
import com.ralnoro.finserv.creditfraud.rules.web.form.MultiOrgModelForm;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;
import com.ralnoro.finserv.creditfraud.webapp.service.Model;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.util.List;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Model assignment: the Struts models action lists the multi-org nodes, saves a champion
 * and challenger model with the challenger share on a node and shows them again; a save on a node
 * changed since it was read is refused as a locking error.
 */
public class ModelAssignmentTest {

	/**
	 * Rebuilt before each test and passed to every action call.
	 */
	private ActionMapping mapping;
	private MultiOrgService multiOrgService;

	@Before
	public void setUp() throws Exception {
		ApplicationInitializer.instance().initWeb();
		((AuthorizationManagerCFCommonImpl) AppRegistryFactory.getAppRegistry().getBean("authorizationManager"))
				.createPrincipal("admin");
		// The service bean is registered as "multiorgService".
		multiOrgService = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");
		mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("overview", "/rules/models/overview.jsp", false));
		mapping.addForwardConfig(new ActionForward("detail", "/rules/models/detail.jsp", false));
		// assignModels is a redirect, so saveModelAssignment reports its outcome as parameters on
		// this path (confirmationMessage, lockingError, id).
		mapping.addForwardConfig(new ActionForward("assignModels", "/models.do?method=assignModels", true));
	}

	@Test
	public void modelsAreAssignedToANode() throws Exception {
		MultiOrgNode node = multiOrgService.createNode(1);
		Model champion = multiOrgService.createModel("CHP");
		Model challenger = multiOrgService.createModel("CHL");

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/models.do");
		new ModelsAction().listModels(mapping, null, request, new MockHttpServletResponse());
		boolean listed = false;
		// The node counts as listed when any entry of the multiorgNodes attribute has its id.
		for (Object listedNode : (List<?>) request.getAttribute("multiorgNodes")) {
			listed |= node.getId().equals(((MultiOrgNode) listedNode).getId());
		}
		assertTrue("new node listed", listed);

		// The first save uses lock version 0 and gives the challenger a 25 share.
		ActionForward saved = save(node.getId(), "0", champion.getId(), challenger.getId(), "25");
		assertTrue(saved.getPath(), saved.getPath().contains("confirmationMessage=Saved"));

		request = new MockHttpServletRequest("GET", "/models.do");
		request.setParameter("id", node.getId().toString());
		// assignModels reads the id parameter and puts the saved assignment on the request.
		ActionForward detail = new ModelsAction().assignModels(mapping, null, request, new MockHttpServletResponse());
		assertEquals("/rules/models/detail.jsp", detail.getPath());
		// Model ids are long, while the request attributes are Integer, so they are cast before
		// comparing.
		assertEquals(Integer.valueOf((int) champion.getId()), request.getAttribute("championModelId"));
		assertEquals(Integer.valueOf((int) challenger.getId()), request.getAttribute("challengerModelId"));
		// The challenger share comes back as a Short on the node attribute.
		assertEquals(Short.valueOf((short) 25), ((MultiOrgNode) request.getAttribute("multiorgNode")).getChallengerPercentage());

		// the node was saved at version 0: a second save of version 0 is refused
		ActionForward stale = save(node.getId(), "0", challenger.getId(), null, "");
		assertTrue(stale.getPath(), stale.getPath().contains("lockingError=true"));
		assertTrue("the refusal is shown on the node's page", stale.getPath().contains("id=" + node.getId()));

		// The node is re-read by id before deletion so the delete sees its current state after the
		// save.
		multiOrgService.deleteNode(multiOrgService.getMultiOrgNode(node.getId()));
	}

	/**
	 * Fills the form's string fields; a null challenger id becomes an empty string. Each call uses
	 * a new action, request and response.
	 */
	private ActionForward save(Integer nodeId, String lockVersion, long championId, Long challengerId, String percentage)
			throws Exception {
		MultiOrgModelForm form = new MultiOrgModelForm();
		form.setMultiorgNodeId(nodeId.toString());
		form.setLockVersion(lockVersion);
		form.setChampionModelId(String.valueOf(championId));
		form.setChallengerModelId(challengerId == null ? "" : challengerId.toString());
		form.setChallengerPercentage(percentage);
		return new ModelsAction().saveModelAssignment(mapping, form, new MockHttpServletRequest("POST", "/models.do"),
				new MockHttpServletResponse());
	}
}
