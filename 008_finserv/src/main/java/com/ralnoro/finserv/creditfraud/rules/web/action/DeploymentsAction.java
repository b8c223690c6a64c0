package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.web.form.DeploymentForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * Action for deployment rules.
 */
public class DeploymentsAction extends DispatchAction
{

    /**
     * Method to set up rule package deployment.
     * 
     * @param mapping ActionMapping 
     * @param form ActionForm
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return ActionForward
     * @exception ApplicationException Application may throw exception
     */
    public ActionForward listDeployments(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException
    {
        //Get a reference to some needed services 
        RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");

        //Check privilegess
        rulesService.checkForPrivilege("DEPLRULE", "DeploymentsAction.listDeployments");

        //Set up tree display for all deployments 
        String[][] myTree = new String[1][];
        // Each tree node is a nine-element row. Index 0 is the node id and index 3 the display
        // label, and i tracks the next free row in myTree.
        String[] datagram = new String[9];
        int i = 0; 
        datagram[0] = "root";
        datagram[1] = "   0";
        datagram[2] = "folder";
        datagram[3] = "All Deployments";
        datagram[4] = "All Deployments";
        datagram[5] = null;
        datagram[6] = "";
        datagram[7] = "";
        datagram[8] = "";
        datagram = new String[9]; // Fresh array for the next node
        datagram[0] = "Current";
        datagram[1] = "   0";
        datagram[2] = "rule1";
        datagram[3] = "Current";
        datagram[4] = "Current";
        datagram[5] = null;
        datagram[6] = "";
        datagram[7] = "";
        datagram[8] = "";
        // myTree has exactly one row, so only this node is stored. Any further store would throw
        // ArrayIndexOutOfBoundsException unless the array is enlarged.
        myTree[i++] = datagram;
        req.setAttribute("nodes", myTree);
        // The default deployment name matches the id of the single stored node.
        req.setAttribute("deployment_name_dflt", "Current");
        
        //Return detailed display forward
        ActionForward forward = mapping.findForward("overview");
        return forward;
    }

    /**
     * Show deployment rules details, and allow selection for deployment.
     * 
     * @param mapping ActionMapping 
     * @param form ActionForm
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return ActionForward
     * @exception ApplicationException Application may throw exception
     */
    public ActionForward showDeployment(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException
    {
        //Get a reference to some needed services 
        RuleRepositoryService ruleRepositoryService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");

        //Check privileges
        rulesService.checkForPrivilege("DEPLRULE", "DeploymentsAction.showDeployment_depl");
        // Both the deploy and the update privilege are checked, each with its own caller tag.
        rulesService.checkForPrivilege("UPDTRULE", "DeploymentsAction.showDeployment_updt");

        //Get type of deployment and deployment directory 
        String deployId = req.getParameter("type");        
        String deploymentDirectory = rulesService.getProperty("deployment_location_webapp");
        
        //Set-up to view all deployable rules in execution order
        List productionRules = new ArrayList();
        // Boolean.valueOf yields true only for "true" in any case, and false for null or anything
        // else. The unboxing below therefore cannot throw.
        Boolean deployTestingRules = Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind"));
        List testingRules = null; 
        if(deployTestingRules)
        {
            // When testing rules are disabled, null is passed and only production rules are
            // collected.
            testingRules = new ArrayList(); //only assemble testing rules into execution order when deploying testing rules is enabled
        }
        ruleRepositoryService.getRuleListEntriesInExecutionOrder(productionRules, testingRules); 
        
        //Establish display attributes, show destination directories, and set forward details  
        req.setAttribute("deployableProductionRules", productionRules);
        // With testing disabled, the value is null, and setting a null request attribute removes
        // it.
        req.setAttribute("deployableTestingRules", testingRules);
        // May be null when the request carries no type parameter.
        req.setAttribute("deployableTarget", deployId);
        req.setAttribute("deploymentDirectory", deploymentDirectory);
        req.setAttribute("deployTestingRules",deployTestingRules);
        
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        
        //Return detailed display forward
        ActionForward forward = mapping.findForward("detail");
        return forward;
    }    

    /**
     * Perform deployment by creating a new rule package 
     * populated with deployable rules. Deployment status is returned 
     * to calling web page.
     * 
     * @param mapping ActionMapping 
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @exception ApplicationException Application may throw exception
     */
    @CSRFProtect
    public ActionForward performDeployment(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ApplicationException
    {
        //Check the request for CSRF 
        CSRFProtectionAspect.aspectOf().adviseActionMethod(request);

        //Get a reference to some needed services 
        RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");

        //Check privilegess
        rulesService.checkForPrivilege("DEPLRULE", "DeploymentsAction.performDeployment");
        
        //Get deployment form casted information
        DeploymentForm myForm = (DeploymentForm) form;
        
        //Build redirection command for processing deploy result
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("showDeployment"));
        // Carries the target through the redirect, because showDeployment reads it back from the
        // "type" parameter.
        redirect.addParameter("type", myForm.getDeployableTarget());
        
        //Establishing deployment package, and redirecting to 
        //display result, or error message 
        try
        {
            Integer deploymentId = rulesService.deploy(null); // no package name supplied
            // The package number returned by the service is shown to the user.
            redirect.addParameter("confirmationMessage", "Rules were successfully deployed in Package #" + deploymentId);
        }
        catch (ServiceException e)
        {
            // Only ServiceException is turned into a page message. On failure, errorMessage is
            // added as well, while success sets confirmationMessage alone.
            redirect.addParameter("confirmationMessage", "'" + myForm.getDeployableTarget() + "'" + " rules could not be deployed");
            redirect.addParameter("errorMessage", e.getMessage());
        }    
        
        //Return redirection forward 
        return redirect;
    }
}
