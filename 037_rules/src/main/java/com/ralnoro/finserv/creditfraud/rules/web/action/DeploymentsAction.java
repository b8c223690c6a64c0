package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.web.form.DeploymentForm;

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
 * Struts DispatchAction: the request's method parameter selects which public action method below
 * runs.
 */
public class DeploymentsAction extends DispatchAction
{
    /***
     * The method that fills the deployment overview page.
     *
     * @param mapping an ActionMapping instance
     * @param form an ActionForm instance
     * @param req the HttpServletRequest instance containing the request information
     * @param res the HttpServletResponse instance to be used for the response
     * @return An ActionForward to the overview page
     * @throws com.ralnoro.finserv.common.ApplicationException 
     * @see com.ralnoro.finserv.common.ApplicationException
     */
    public ActionForward listDeployments(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {
        // The privilege check runs before any page data is built, so a user without DEPLRULE gets
        // nothing back.
        RulesService rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
        rulesService.checkForPrivilege("DEPLRULE", "DeploymentsAction.listDeployments");

        int i = 0;
        // The tree has room for exactly one node. Each node is a nine-element string array, and
        // only the array stored through myTree[i++] reaches the page.
        String [][] myTree = new String[1][];
        String [] datagram = new String[9];
        datagram[0] = "root";
        datagram[1] = "   0";
        datagram[2] = "folder";
        datagram[3] = "All Deployments";
        datagram[4]= "All Deployments";
        datagram[5] = null;
        datagram[6] = "";
        datagram[7] = "";
        datagram[8] = "";
        // A fresh array is allocated here, so this node's values are separate from the previous
        // block's.
        datagram = new String[9];
        datagram[0] = "Current";
        datagram[1] = "   0";
        datagram[2] = "rule1";
        datagram[3] = "Current";
        datagram[4] = "Current";
        datagram[5] = null;
        datagram[6] = "";
        datagram[7] = "";
        datagram[8] = "";
        // Stores the "Current" node in slot 0. A second store would need myTree to be enlarged
        // first.
        myTree[i++] = datagram;
        req.setAttribute("nodes", myTree);
        // The default deployment name equals the id and label of the one node, "Current".
        req.setAttribute("deployment_name_dflt", "Current");
        ActionForward forward = mapping.findForward("overview");
        return forward;
    }

    /***
     * A Struts action that sets up the deployment details page.
     *
     * @param mapping an ActionMapping instance
     * @param form an ActionForm instance
     * @param req the HttpServletRequest instance containing the request information
     * @param res the HttpServletResponse instance to be used for the response
     * @return An ActionForward to the showDeployment page
     * @throws com.ralnoro.finserv.common.ApplicationException 
     * @see com.ralnoro.finserv.common.ApplicationException
     */
    public ActionForward showDeployment(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {
        RulesService rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
        RuleRepositoryService ruleRepositoryService = (RuleRepositoryService)AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        // This action requires UPDTRULE, while listing and performing deployments check DEPLRULE.
        rulesService.checkForPrivilege("UPDTRULE", "RulesAction.showDeployment");
        
        String deployableTarget = req.getParameter("deployableTarget");
        String multiOrgNodeKey = req.getParameter("multiOrgNodeKey");
        
        String deploymentDirectory = rulesService.getProperty("deployment_location_webapp");

        List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();
        List deactivatedRules = new ArrayList();
        // Boolean.valueOf gives true only for "true" in any letter case; an absent or other
        // property value gives false.
        Boolean deployTestingRules = Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind"));
        // testing rules are only collected when their deployment is enabled
        List<RuleItemListEntry> testingRules = null; 
        // When testing rules are disabled, testingRules stays null. The repository call below and
        // the "deployableTestingRules" attribute both receive null, not an empty list.
        if (deployTestingRules) testingRules = new ArrayList<RuleItemListEntry>();
        
        // Fills the two lists passed in rather than returning them. Production rules arrive in
        // execution order.
        ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules, multiOrgNodeKey, null);
        // Only rules in the DEACTIVATED workflow state are listed, limited to the same
        // multiOrgNodeKey.
        deactivatedRules = ruleRepositoryService.getItems(new Workflow[] {Workflow.DEACTIVATED}, null, null, false, multiOrgNodeKey);

        req.setAttribute("deployableProductionRules", productionRules);
        req.setAttribute("deployableTestingRules", testingRules);
        req.setAttribute("deactivatedRules", deactivatedRules);
        req.setAttribute("deployableTarget", deployableTarget);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules", deployTestingRules);
        req.setAttribute("showBU", true);
        req.setAttribute("showDescription", false);
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        
        ActionForward forward = (ActionForward)mapping.findForward("showDeployment");
        return forward;
    }

    /***
     * A Struts action that performs a deployment via the Rules Service.
     *
     * @param mapping an ActionMapping instance
     * @param form an ActionForm instance
     * @param req the HttpServletRequest instance containing the request information
     * @param res the HttpServletResponse instance to be used for the response
     * @return An ActionForward containing instructions as to where to go next.
     * @throws com.ralnoro.finserv.common.ApplicationException 
     * @see com.ralnoro.finserv.common.ApplicationException
     */
    @CSRFProtect
    public ActionForward performDeployment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ApplicationException
    {
        // The CSRF advice runs first, so if it throws, neither the privilege check nor the
        // deployment runs.
        CSRFProtectionAspect.aspectOf().adviseActionMethod(request);
        RulesService rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
        rulesService.checkForPrivilege("DEPLRULE", "DeploymentsAction.performDeployment");
        
        DeploymentForm myForm = (DeploymentForm)form;
        // The result is a redirect, so the messages below travel to the showDeployment page as
        // request parameters.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("showDeployment"));
        redirect.addParameter("type", myForm.getDeployableTarget());
        try
        {
            // Only ServiceException is turned into a message; any other ApplicationException from
            // deploy leaves this method.
            Collection buildPackages = rulesService.deploy(null);
            redirect.addParameter("confirmationMessage", "Rules were successfully deployed in Package(s) " + StringUtils.toString(buildPackages, ","));
        }
        catch (ServiceException e)
        {
            // On failure the redirect carries both a confirmationMessage and the service's own
            // message as errorMessage.
            redirect.addParameter("confirmationMessage", "'" + myForm.getDeployableTarget() + "'" + " rules could not be deployed");
            redirect.addParameter("errorMessage", e.getMessage());
        }
        return redirect;
    }

}
