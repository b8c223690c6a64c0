/*
 * Serves two Spring MVC pages for viewing rule deployments. Each handler first registers an audit
 * context for the request, then checks a privilege through the rules service, puts the data the
 * view needs on the request and returns a view name. A finally block clears the audit context
 * after every call. Each handler's @Audit annotation is found by reflection on first use and kept
 * in a static field. Anything thrown, checked or not, goes out unchanged through sneakyThrow
 * instead of being wrapped.
 */
package com.ralnoro.finserv.creditfraud.rules.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class DeploymentActions {

    /**
     * Audit Logger
     */
    private static final Logger audit = LogManager.getLogger("Audit.Admin.ConsoleActions");

    // Cached audit annotations of the controller methods
    private static Audit listDeploymentsAuditAnnotation;
    /**
     * Both cached annotations are filled on first use without locking; two concurrent first calls
     * may both do the lookup, and each stores the same method's annotation.
     */
    private static Audit showDeploymentAuditAnnotation;

    /**
     * Provides the the method used to list the deployments for
     * a user
     *
     * @return the consoleOverviewLayout view
     */
    @RequestMapping(value = "/listDeployments.action")
    @Audit(action = "VIEW")
    public String listDeployments(HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        // The outer catch sends every throwable through sneakyThrow, including the reflection
        // exceptions of getDeclaredMethod, although the method declares only ApplicationException.
        try {
            try {
                // The ternary assigns the cached field on the first call and reuses it afterwards;
                // the context is set before the logging and the privilege check so that they run
                // inside it.
                AuditContextAspect.aspectOf().addAuditContextSpringMVC(req, res,
                        listDeploymentsAuditAnnotation == null ? (listDeploymentsAuditAnnotation = DeploymentActions.class
                                .getDeclaredMethod("listDeployments", new Class<?>[]{
                                        HttpServletRequest.class, HttpServletResponse.class
                                }).getAnnotation(Audit.class))
                                : listDeploymentsAuditAnnotation);

                audit.debug("Openning deployment list ...");

                RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
                // The DEPLRULE privilege is checked before any attribute is put on the request.
                rulesService.checkForPrivilege("DEPLRULE", "DeploymentsAction.listDeployments");

                // The tree has exactly one row; the datagram finally stored in it is the "Current"
                // node, whose name matches the default deployment name set below.
                String[][] myTree = new String[1][];
                String[] datagram = {"root", "   0", "folder", "All Deployments", "All Deployments", null, "", "", ""};
                datagram = new String[]{"Current", "   0", "rule1", "Current", "Current", null, "", "", ""};
                myTree[0] = datagram;
                req.setAttribute("nodes", myTree);

                req.setAttribute("deployment_name_dflt", "Current");

                audit.info("Opened deployment list.");
                return "consoleOverviewLayout";
            } finally {
                // Clearing runs whether the handler returns or throws, so the audit context added
                // above is removed on every path.
                AuditContextAspect.aspectOf().clearAuditContextSpringMVC(req, res);
            }
        } catch (Throwable t) {
            // sneakyThrow always throws itself; its RuntimeException return type only lets this be
            // written as a throw statement.
            throw sneakyThrow(t);
        }
    }

    /**
     * Provides the the method used to list a specific deployment for a given name
     *
     * @return the consoleDeploymentDetailLayout view
     */
    @RequestMapping(value = "/showDeployment.action")
    @Audit(action = "VIEW")
    public String showDeployment(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        try {
            try {
                AuditContextAspect.aspectOf().addAuditContextSpringMVC(req, res,
                        showDeploymentAuditAnnotation == null ? (showDeploymentAuditAnnotation = DeploymentActions.class
                                .getDeclaredMethod("showDeployment", new Class<?>[]{
                                        HttpServletRequest.class, HttpServletResponse.class
                                }).getAnnotation(Audit.class))
                                : showDeploymentAuditAnnotation);

                RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
                RuleRepositoryService ruleRepositoryService =(RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
                // This page checks VIEWRULE, not the DEPLRULE privilege needed for the list page.
                rulesService.checkForPrivilege("VIEWRULE", "RulesAction.showDeployment");

                String deployableTarget = req.getParameter("deployableTarget");
                String multiOrgNodeKey = req.getParameter("multiOrgNodeKey");
                audit.debug("Viewing deployment of {} ...", deployableTarget);

                // The deployment directory is a configuration property and is passed to the view
                // for display.
                String deploymentDirectory = rulesService.getProperty("deployment_location_webapp");

                List deployableProductionRules = new ArrayList<>();
                List deactivatedRules = new ArrayList<>();

                // Boolean.valueOf gives true only for "true" in any case, so a missing or other
                // value turns testing rules off, leaves the testing list null, and the view
                // receives null rather than an empty list.
                Boolean deployTestingRules = Boolean.valueOf(rulesService.getProperty("deploy_testing_rules_ind"));
                List deployableTestingRules = null;
                if (deployTestingRules) {
                    deployableTestingRules = new ArrayList<>();
                }

                // Both lists go to the repository service and are then stored unchanged, so
                // whatever it adds to them is what the view shows.
                ruleRepositoryService.getRuleListEntriesInExecutionOrder(deployableProductionRules,
                        deployableTestingRules, multiOrgNodeKey, null);

                // Deactivated rules are the items in the TRASH workflow for the given org node;
                // this replaces the empty list created above.
                deactivatedRules = ruleRepositoryService.getItems(
                        new Workflow[] {Workflow.TRASH}, null, null, false,
                        multiOrgNodeKey);

                req.setAttribute("deployableProductionRules", deployableProductionRules);
                req.setAttribute("deployableTestingRules", deployableTestingRules);
                req.setAttribute("deactivatedRules", deactivatedRules);
                req.setAttribute("deployableTarget", deployableTarget);
                req.setAttribute("deploymentDirectory", deploymentDirectory);
                req.setAttribute("deployTestingRules", deployTestingRules);
                req.setAttribute("showBU", true);
                req.setAttribute("showDescription", false);

                // Copies the "method" request parameter into a request attribute of the same name
                // for the view.
                WebUtil.setParametersAsAttributes(req, new String[]{"method"});

                audit.info("Opened deployment of {}.", deployableTarget);
                return "consoleDeploymentDetailLayout";
            } finally {
                AuditContextAspect.aspectOf().clearAuditContextSpringMVC(req, res);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is not checked at run time and the original throwable is
        // rethrown as is.
        throw (T) thrown;
    }
}
