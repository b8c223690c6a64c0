/*
 * Tests score models. The first test builds a ModelScoreServiceImpl by hand with the DAO and
 * authorization manager from the FCM context and checks that a model keeps its first result field
 * and that a stale save is refused. The second test uses the registry's services after initWeb: it
 * creates a model and a rule that reads the model's score, moves the rule to Testing, and then
 * calls ModelAdminActions.createVersion. The test expects the rule to be back in Coding after that
 * first request.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.fcm.web.action.ModelAdminActions;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeRequest;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;
import com.ralnoro.finserv.creditfraud.webapp.service.ModelScoreService;
import com.ralnoro.finserv.creditfraud.webapp.service.ModelScoreServiceImpl;

import java.util.Collections;
import java.util.Locale;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Score models: a new model keeps the message field of its first result; a save on an old lock
 * version is refused.
 */
public class ModelScoreServiceTest {

	@Test
	public void modelKeepsResultFieldAndRefusesStaleSave() throws Exception {
		// The service is built by hand and given only the DAO and the authorization manager, which
		// is enough for create, lookup and save.
		ModelScoreServiceImpl service = new ModelScoreServiceImpl();
		service.setDAO((DAO) FcmTestSupport.context().getBean("webappDAO"));
		service.setAuthorizationManager((AuthorizationManager) FcmTestSupport.context().getBean("authorizationManager"));

		ModelScore model = new ModelScore();
		model.setLabel("model-" + System.nanoTime());
		model.setModel("pkg" + (System.nanoTime() % 100000));
		// Result field index 0 is the first result, and the model must keep 9001 there after it is
		// stored.
		model.setResultFieldId(0, Integer.valueOf(9001));
		service.createModelScore(model);

		ModelScore saved = service.getModelScoreByName(model.getLabel());
		assertEquals(Integer.valueOf(9001), saved.getResultFieldId(0));
		saved.setLabel(saved.getLabel() + "b");
		// This save moves the stored lock version past the one the model was read with.
		service.saveModelScore(saved);

		// Setting the lock version to 0 gives the object an older version than the stored one, so
		// the next save must fail with OptimisticLockException.
		saved.setLockVersion(Short.valueOf((short) 0));
		try {
			service.saveModelScore(saved);
			fail("a save on an old lock version must be refused");
		} catch (OptimisticLockException expected) {
			// fcm.exp.multiOrgServiceImpl.modelNotSaved.txt
		}
	}

	/**
	 * A rule in Testing moved to another model (modelAdmin.do?method=createVersion) by the first request of the
	 * action goes back to Coding.
	 */
	@Test
	public void testingRuleOfModelGoesBackToCodingOnFirstRequest() throws Exception {
		// The rule services are wired only through the web initialisation, so initWeb runs before
		// the registry is used.
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		ModelScoreService models = (ModelScoreService) registry.getBean("modelScoreService");
		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		RuleWorkflowService workflow = (RuleWorkflowService) registry.getBean("ruleWorkflowService");
		ModelScore model = new ModelScore();
		model.setLabel("moved-" + System.nanoTime());
		model.setModel("pkg" + (System.nanoTime() % 100000));
		model.setResultFieldId(0, Integer.valueOf(19)); // rrr_score_1
		models.createModelScore(model);
		// The model's id is read back by label, because the action's parameters below take the id
		// as a string.
		String modelId = String.valueOf(models.getModelScoreByName(model.getLabel()).getId());

		RuleItemImpl rule = new RuleItemImpl();
		rule.setName("Model rule " + System.nanoTime());
		// The rule's code reads rrr_score_1, which is the result field given to the model above,
		// so the rule belongs to this model.
		rule.setCode("if rrr_score_1 > 500 then %Action_Decline;");
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		// The multi-org node is filled in by hand with id 2, tenant 2 and key "AA", and the rule
		// is tied to node 2 and business unit -1.
		MultiOrgNode node = new MultiOrgNode();
		node.setId(2);
		node.setTenantMultiOrgId(2);
		node.setKey("AA");
		rule.setRuleMultiOrgNode(node);
		rule.setMultiOrgNodeId(2);
		rule.setBusinessUnitId(-1L);
		repository.createRule(rule);
		WorkflowChangeRequest toTesting = workflow.getChangeRequest(Workflow.CODING, Workflow.TESTING, Collections.enumeration(Collections.singletonList(Locale.US)));
		toTesting.addRule(rule);
		// The change request moves the rule from Coding to Testing first, so that createVersion
		// has a Testing rule to send back.
		workflow.processRequest(toTesting, true, Collections.enumeration(Collections.singletonList(Locale.US)), null, "to testing");

		MockHttpServletRequest request = com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport.signedIn(new MockHttpServletRequest("POST", "/modelAdmin.do"));
		request.setParameter("idList", String.valueOf(rule.getId()));
		// The lock version is read fresh from the repository after the workflow change, so the
		// action receives the current version of the rule.
		request.setParameter("lockVersionList", String.valueOf(repository.getRepositoryRule(rule.getId()).getLockVersion()));
		request.setParameter("oldModelId", modelId);
		// The old and new model ids are the same, so this tests the rule going back to Coding, not
		// the move to a different model.
		request.setParameter("newModelId", modelId);
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("viewModel", "/modelAdmin.do?method=modifyModel", true));
		String redirect = new ModelAdminActions().createVersion(mapping, null, request, new MockHttpServletResponse()).getPath();
		// The redirect path is the assertion message, so a failure shows where the action sent the
		// request.
		assertEquals(redirect, "Coding", repository.getRepositoryRule(rule.getId()).getWorkflow().getState());
	}
}
