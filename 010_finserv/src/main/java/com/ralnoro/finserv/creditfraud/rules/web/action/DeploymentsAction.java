/*
 * Struts dispatch action behind the rule deployment screens, where the mapping's method parameter
 * picks one of three handlers. listDeployments builds the one-entry deployment tree for the
 * "overview" view. showDeployment gathers the production, testing and deactivated rules for a
 * multi-org node into request attributes for the "showDeployment" view. performDeployment runs the
 * deployment and redirects back to that view, carrying the outcome as redirect parameters. Listing
 * and deploying require the DEPLRULE privilege, and viewing requires UPDTRULE; each handler looks
 * up its services from the application registry on every call.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.web.form.DeploymentForm;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * Deployments related action to manage Deployments and list of deployed rules.
 * 
 * 
 */
public class DeploymentsAction extends DispatchAction {
	public ActionForward listDeployments(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		RulesService rulesService = (RulesService) AppRegistryFactory
				.getAppRegistry().getBean("rulesService");
		rulesService.checkForPrivilege("DEPLRULE",
				"DeploymentsAction.listDeployments");

		// TODO allows for multiple deployments, but for now there is only one
		String[][] myTree = new String[1][];
		int index = 0;
		// Each node is a nine-slot string row whose slot meanings are given by the trailing
		// comments on the "Current" row.
		String[] datagram = new String[9];
		datagram[0] = "root";
		datagram[1] = "   0";
		datagram[2] = "folder";
		datagram[3] = "All Deployments";
		datagram[4] = "All Deployments";
		datagram[5] = null;
		datagram[6] = "";
		datagram[7] = "";
		datagram[8] = "";
		datagram = new String[9];
		datagram[0] = "Current"; // id
		datagram[1] = "   0"; // parent id
		datagram[2] = "rule1"; // type
		datagram[3] = "Current"; // display name
		datagram[4] = "Current"; // tool tip
		datagram[5] = null; // not set
		datagram[6] = ""; // user name
		datagram[7] = ""; // password
		datagram[8] = ""; // the last modify date or the creation date
		myTree[index++] = datagram;

		// The view reads the node rows from "nodes" and preselects the "Current" deployment
		// through "deployment_name_dflt".
		req.setAttribute("nodes", myTree);
		req.setAttribute("deployment_name_dflt", "Current");
		ActionForward forward = mapping.findForward("overview");
		return forward;
	}

	public ActionForward showDeployment(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		RulesService rulesService = (RulesService) AppRegistryFactory
				.getAppRegistry().getBean("rulesService");
		RuleRepositoryService ruleRepositoryService = (RuleRepositoryService) AppRegistryFactory
				.getAppRegistry().getBean("ruleRepositoryService");
		rulesService.checkForPrivilege("UPDTRULE",
				"RulesAction.showDeployment");

		String deployableTarget = req.getParameter("deployableTarget");
		String multiOrgNodeKey = req.getParameter("multiOrgNodeKey");
		String deploymentDirectory = rulesService
				.getProperty("deployment_location_webapp");
		List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();
		List deactivatedRules = new ArrayList();
		// Boolean.valueOf yields true only for the text "true" in any letter case, so a missing or
		// other property value turns testing rules off.
		Boolean deployTestingRules = Boolean.valueOf(rulesService
				.getProperty("deploy_testing_rules_ind"));
		List<RuleItemListEntry> testingRules = null;

		// With testing rules off, testingRules stays null; that null goes to the repository and is
		// also exposed to the view as "deployableTestingRules".
		if (deployTestingRules) {
			testingRules = new ArrayList<RuleItemListEntry>();
		}

		// The repository fills the two lists passed in, in execution order, rather than returning
		// new ones.
		ruleRepositoryService.getRuleListEntriesInExecutionOrder(
				productionRules, testingRules, multiOrgNodeKey, null);
		// Deactivated rules come from a separate query filtered only on the DEACTIVATED workflow
		// and the same multi-org node key.
		deactivatedRules = ruleRepositoryService.getItems(
				new Workflow[] { Workflow.DEACTIVATED }, null, null, false,
				multiOrgNodeKey);
		req.setAttribute("deployableProductionRules", productionRules);
		req.setAttribute("deployableTestingRules", testingRules);
		req.setAttribute("deactivatedRules", deactivatedRules);
		req.setAttribute("deployableTarget", deployableTarget);
		req.setAttribute("deploymentDirectory", deploymentDirectory);
		req.setAttribute("deployTestingRules", deployTestingRules);
		req.setAttribute("showBU", true);
		req.setAttribute("showDescription", false);
		WebUtil.setParametersAsAttributes(req, new String[] { "method", });

		ActionForward forward = mapping.findForward("showDeployment");
		return forward;
	}

	@CSRFProtect
	public ActionForward performDeployment(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		RulesService rulesService = (RulesService) AppRegistryFactory
				.getAppRegistry().getBean("rulesService");
		rulesService.checkForPrivilege("DEPLRULE",
				"DeploymentsAction.performDeployment");

		DeploymentForm myForm = (DeploymentForm) form;
		// ActionRedirect sends the browser to the showDeployment forward, so the added parameters
		// travel in the redirect URL instead of as request attributes.
		ActionRedirect redirect = new ActionRedirect(mapping
				.findForward("showDeployment"));
		redirect.addParameter("type", myForm.getDeployableTarget());

		try {
			// On success the names of the returned build packages are joined with commas into the
			// confirmation, e.g. packages A and B give "...in Package(s) A,B".
			Collection buildPackages = rulesService.deploy(null);
			redirect.addParameter("confirmationMessage",
					"Rules were successfully deployed in Package(s) "
							+ StringUtils.toString(buildPackages, ","));
		} catch (ServiceException se) {
			// On a ServiceException the redirect still happens, carrying a failure confirmation
			// that names the target plus the exception text as errorMessage.
			redirect.addParameter("confirmationMessage", "'"
					+ myForm.getDeployableTarget() + "'"
					+ " rules could not be deployed");
			redirect.addParameter("errorMessage", se.getMessage());
		}

		return redirect;
	}

}
