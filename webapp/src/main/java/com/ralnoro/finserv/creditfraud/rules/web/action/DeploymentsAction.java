/*
 * Struts dispatch handlers for the rule deployment screens: each gets RulesService from the
 * application registry, runs a privilege check first, stores its results as request attributes and
 * forwards to a named view. listDeployments hands the view a fixed one-node tree whose only node
 * is "Current". showDeployment gathers the rules for one multi-org node, split into production,
 * optional testing and trashed lists.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class DeploymentsAction extends DispatchAction {

	/**
	 * Build the deployment node tree
	 */
	public ActionForward listDeployments(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		/* Security Check */
		RulesService rulesService = ((RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService"));
		rulesService.checkForPrivilege("DEPLRULE", "DeploymentsAction.listDeployments");

		// Rule deployment node tree
		String[][] myTree = new String[1][];

		/* Color code following as ROOT */
		String[] datagram = new String[9];
		// Row index into myTree; it is bumped once, so the "Current" row lands at index 0 of the
		// single-row array.
		int i = 0;
		datagram[0] = "root";
		datagram[1] = "   0";
		datagram[2] = "folder";
		datagram[3] = "All Deployments"; // Root node has no business unit
		datagram[4] = "All Deployments"; // TODO: needs to be resourcebundle key
		datagram[5] = null;
		datagram[6] = "";
		datagram[7] = "";
		datagram[8] = "";
		datagram = new String[9];
		// Each node is a nine-slot string row; this is the only row stored in the tree, and its
		// name matches the default set below.
		datagram[0] = "Current";
		datagram[1] = "   0";
		datagram[2] = "rule1";
		datagram[3] = "Current";
		datagram[4] = "Current"; // TODO: needs to be resourcebundle key
		datagram[5] = null;
		datagram[6] = "";
		datagram[7] = "";
		datagram[8] = "";
		myTree[i++] = datagram;
		// The view reads the String[][] from "nodes", with deployment_name_dflt preselecting
		// "Current".
		req.setAttribute("nodes", myTree);
		req.setAttribute("deployment_name_dflt", "Current");
		ActionForward forward = mapping.findForward("overview");
		return forward;
	}

	/**
	 * List a particular rule package
	 */
	public ActionForward showDeployment(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		/* Security Check */
		RulesService rulesService = ((RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService"));
		RuleRepositoryService ruleRepositoryService = ((RuleRepositoryService) AppRegistryFactory.getAppRegistry()
				.getBean("ruleRepositoryService"));
		rulesService.checkForPrivilege("VIEWRULE", "RulesAction.showDeployment");
		/* End Security Check */
		String deployableTarget = req.getParameter("deployableTarget");
		String multiOrgNodeKey = req.getParameter("multiOrgNodeKey");
		// Read from the rules properties and passed to the view unchanged.
		String deploymentDirectory = rulesService.getProperty("deployment_location_webapp");
		List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();
		List deactivatedRules = new ArrayList();
		// Boolean.valueOf gives true only for "true" in any letter case; a missing property gives
		// false.
		Boolean deployTestingRules = Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind"));
		List<RuleItemListEntry> testingRules = null;
		// With testing deployment off the list stays null, so the repository call receives null
		// for it and deployableTestingRules reaches the view as null.
		if (deployTestingRules) {
			testingRules = new ArrayList<RuleItemListEntry>();
		}
		// Both lists are passed in as outputs and then exposed as they stand, in the order the
		// repository filled them.
		ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, multiOrgNodeKey, null);
		// Only items in the TRASH workflow for the same node; this replaces the empty list created
		// above.
		deactivatedRules = ruleRepositoryService.getItems(new Workflow[] { Workflow.TRASH }, null, null, false,
				multiOrgNodeKey);

		req.setAttribute("deployableProductionRules", productionRules);
		req.setAttribute("deployableTestingRules", testingRules);
		req.setAttribute("deactivatedRules", deactivatedRules);
		req.setAttribute("deployableTarget", deployableTarget);
		req.setAttribute("deploymentDirectory", deploymentDirectory);
		req.setAttribute("deployTestingRules", deployTestingRules);
		// Constant flags for the view that do not depend on the request.
		req.setAttribute("showBU", true);
		req.setAttribute("showDescription", false);
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		ActionForward forward = mapping.findForward("showDeployment");
		return forward;
	}
}
