package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MultiOrgTree;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.RuleSyntaxException;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowChangeResponse;
import com.ralnoro.finserv.creditfraud.rules.domain.WorkflowDetail;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.service.ModelScoreService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * Struts dispatch actions for model administration. A model with id -1 is a new, unsaved model
 * that is kept only in the session until saveModel creates it.
 */
public class ModelAdminActions extends DispatchAction {
    
	private static final Logger audit = LogManager.getLogger("Audit.Manager.MultiOrgActions");
	
	private static final Log log = LogFactory.getLog(ModelAdminActions.class);
   
	private AppRegistry _appRegistry;
    private AuthorizationManager _authorizationManager;
    private ModelScoreService _modelScoreService;
    private RuleRepositoryService _ruleReposService;
    private RulesService _rulesService;
    private RuleWorkflowService _ruleWorkflowService;
    
    private final static String TREE_VIEW = "treeView";
    private final static String LIST_NODES = "listNodes";
    private final static String VIEW_MODEL = "viewModel";
    private final static String DEFINE_MODEL = "defineModel";
    
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
    
    /**
     * Constructor
     */
    public ModelAdminActions() {
        // The services and the authorization manager are looked up once per action instance.
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _authorizationManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
        _modelScoreService = (ModelScoreService)_appRegistry.getBean("modelScoreService");
        _ruleReposService = (RuleRepositoryService)_appRegistry.getBean("ruleRepositoryService");
        _rulesService = (RulesService)_appRegistry.getBean("rulesService");
        _ruleWorkflowService = (RuleWorkflowService) _appRegistry.getBean("ruleWorkflowService");
    }
    
    public ActionForward listNodes(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        
        // Check for privilege
        checkForModelPrivilege("MultiOrgAction.listNodes");
        
        // Retrieve the list of models
        List<ModelScore> scoreModels = _modelScoreService.getAllModels(null);
        
        // Get the modelScore from session and add it to the list if it is a new one
        // The code differentiates between newly created ModelScore and existing ModelScore by the id
        // -1 indicates new ModelScore , anything else indicates an existing ModelScore
        HttpSession session = req.getSession();
        boolean isNewModel = false;
        ModelScore sa_modelScore = (ModelScore) session.getAttribute("sa_modelScore");
        if(sa_modelScore != null) {
            // Only an unsaved model (id -1) is added, because saved models already come back from
            // getAllModels.
            if(sa_modelScore.getId() == -1L) {
                isNewModel=true;
            }
        }
        if(isNewModel) {
            scoreModels.add(sa_modelScore);
        }
        req.setAttribute("modelScores", scoreModels);
        
        // Get the parameter sa_modelScoreId from the request and set as an attribute.
        String sa_modelScoreId = req.getParameter("sa_modelScoreId");
        // The selected id is taken from the request parameter first, then from a request attribute
        // set by another action, and then from the model held in the session.
        if (sa_modelScoreId == null) {
            sa_modelScoreId = (String) req.getAttribute("sa_modelScoreId");
        }
        
        // If there is no parameter sa_modelScoreId and we have a modelScore
        // in session, we want to stay on that model score, so we get the id of it.
        if (sa_modelScoreId == null) {
            ModelScore modelScore = (ModelScore) session.getAttribute("sa_modelScore");
            if (modelScore != null) {
                
                // An unsaved model has no database id, so "-1" selects it in the tree.
                if(isNewModel)
                    sa_modelScoreId = "-1";
                else
                    sa_modelScoreId = Long.toString(modelScore.getId());
            }
        }
        
        if (sa_modelScoreId != null) {
            req.setAttribute("sa_modelScoreId", sa_modelScoreId);
        }
        
        // If the package lookup fails, the tree is still shown, but with the locking error flag
        // set and canNewModel left unset.
        try {
            // Check if NEW button should be enabled or disabled
            // If all model packages are used, disable the button/link
            List <String> availModelPackages = _modelScoreService.getPackagesNotInUse(null);
            req.setAttribute("canNewModel", !availModelPackages.isEmpty());

            // Set parameters as request attributes
            WebUtil.setParametersAsAttributes(req, new String[]{"method"});
            ActionForward forward = mapping.findForward(TREE_VIEW);
            return forward;
            
        } catch (Exception e) {
            audit.error("Failed to get packages not in use");
            req.setAttribute("undefinedLocation", "fcm.models.undefinedLocation.txt");
            req.setAttribute("lockingError", Boolean.TRUE);
      
            return mapping.findForward(TREE_VIEW);
        }
    }
    
    @Audit(action="CREATE")
    @CSRFProtect
    public ActionForward createModel(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        
        // Check that user has privilege to modify models
        checkForModelPrivilege("MultiOrgAction.createModel");
        
        audit.debug("Creating a model ... ");
        
        // Create the action redirect
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_NODES));
        
        // Create a new ModelScore object with the location name and id -1
        // This acts as a way to differentiate between a newly created model and existing model
     
        ModelScore newModelScore = new ModelScore();
        StringBuffer label = new StringBuffer();
        String newLabel = resourceBundleUtil.getString("fcm.models.overview.model.txt", Collections.list(req.getLocales()));
        long time = DateUtil.currentTimeInMillisUTC();
        label.append(newLabel).append(" ").append("-").append(time);
        // For example, "Model" plus " -" plus a 13-digit UTC millisecond time is exactly 20
        // characters. A longer translated word loses trailing digits of the time, so labels made
        // close together can end up the same.
        if(label.length() >20){
            label.setLength(20); // truncate the name to fix in the field.
        }
        // The request locales are passed so that the name value of "Model" gets translated accordingly to the current locale
        
        newModelScore.setLabel(label.toString());
        // The id -1 marks an unsaved model. listNodes, modifyModel, deleteModel and saveModel all
        // test for it.
        newModelScore.setId(-1L);
        
        // Set the model score to the session
        // sa_modelScore is used to maintain values when user navigates away from the New Model page
        // to another page (e.g. Organization), so the when user revisits the New Model page, all data
        // user entered for the New Model is still loaded (this has a corresponding support in ModelAdminActions.listNodes method).
        // modelScore is used to maintain values when user adds or removes a Model Score result type.
        HttpSession session = req.getSession();
        // Both attributes hold the same object, so a change made through one is visible through
        // the other.
        session.setAttribute("sa_modelScore", newModelScore);
        session.setAttribute("modelScore", newModelScore);
        
        // Return the action redirect
        return redirect;
    }
    
    @Audit(action="DELETE")
    @CSRFProtect
    public ActionForward deleteModel(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        
        // Check that user has privilege to modify models
        checkForModelPrivilege("MultiOrgAction.deleteModel");
        
        // Get the parameter that specifies the node to be deleted    
        String id = req.getParameter("id");
        String label = req.getParameter("label");
        audit.debug("Deleting model {id:{}} ... ", id);

        // Check if a node id has been specified for deletion
        if (id == null) {
            throw new ApplicationException(new ResourceEntry("fcm.exp.model.idMissing.txt"));
        }
        
        // Create the action redirect
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_NODES));
        
        HttpSession session = req.getSession();
        
        // If the model id to be deleted is -1, then we make sure we don't
        // delete the corresponding database record; the model score
        // object is only removed from session
        if (!"-1".equals(id)) {
            // If the model id to be deleted is not -1, then we call the model score services
            // delete method.
            ModelScore modelScore = new ModelScore();
            modelScore.setId(Long.parseLong(id));
            if (modelScore != null) {
                try {
                    modelScore = _modelScoreService.getModelScore(Long.parseLong(id));
                    List scoreRules = modelScore.getScoreRules();
                    for(int i =0; i< scoreRules.size(); i++) {
                        Map rule = (Map) scoreRules.get(i);
                        // A model is not deleted while any of its score rules is in Production.
                        // This exit returns before the session attribute is removed.
                        if ("Production".equals(rule.get("RULE_STATE"))) {
                            redirect.addParameter
                                ("errorMessage",
                                 resourceBundleUtil.getString("fcm.models.js.doDeleteModelAction.alert1.txt", req.getLocales()));
                            return redirect;
                        }
                    }
                    _modelScoreService.deleteModelScore(modelScore);
                    redirect.addParameter("confirmationMessage", "fcm.models.deleteModel.success.fmt.txt");
                    redirect.addParameter("confirmationMsgParams", modelScore.getLabel());
                    audit.warn("Deleted modelScore {id:{}, label:{}}.", id, label);

                } catch (Exception e) {
                    audit.error("Failed to delete modelScore {id:{}, label:{}} unexpectedly.", modelScore.getId(), modelScore.getLabel());
                    redirect.addParameter("sa_modelScoreId", new Long(modelScore.getId()));
                    redirect.addParameter("confirmationMessage", "fcm.models.deleteModel.notDeleted.txt");
                    redirect.addParameter("errorMessage", e.getLocalizedMessage());
                    redirect.addParameter("lockingError", Boolean.TRUE);

                    return redirect;
                }
            }
        }

        // This runs after a successful delete or after discarding an unsaved model.
        session.removeAttribute("sa_modelScore");
        return redirect;
    }
    
    @Audit(action="VIEW")
    public ActionForward modifyModel(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException, IOException {
        
        // Check that user has privilege to modify models
        checkForModelPrivilege("MultiOrgAction.modifyModel");

        HttpSession session = req.getSession();
        
        // Retrieves the node id to be modified
        String nodeId = req.getParameter("id");
        audit.debug("Viewing model {id:{}} ... ", nodeId);
        
        // Checks if a model id has been specified, if not throw an exception
        if (nodeId == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.modelScoreActions.modelIdMissing.txt"));
        }
        
        // This flag is used for distinguishing between viewing a newly created model
        // and an existing model.
        // When a new model is created, the id=-1L. This -1 id will not exist in the database, so a new model
        // is taken from the session, while an existing model is retrieved from the database.
        boolean isNewModel = false;
        
        req.setAttribute("scoreFields", _modelScoreService.getScoreFields());
        
        // Precondition: for id -1, a "modelScore" attribute must already be in the session
        // (createModel puts it there), or the next line throws NullPointerException.
        if ("-1".equals(nodeId)) {
           
            isNewModel = true;
            // Reset the ModelScore in session if it does not belong to a newly created model
            ModelScore newModelScore = (ModelScore)session.getAttribute("modelScore");
            // A session model that still belongs to a saved model is blanked and given id -1, so
            // none of its values carry over into the new-model form.
            if(newModelScore.getId() != -1L) {
                newModelScore.setId(-1L);
                newModelScore.setModel(null);
                newModelScore.setMultiOrgNodes(null);
                newModelScore.setLabel(null);
                newModelScore.setModelScores(null);
                session.setAttribute("modelScore", newModelScore);
            }
        }
       
        // If it is attempting to view an existing model, we retrieve the ModelScore object
        // from the database and set it as a sesssion attribute.
        if (!isNewModel) {
          
            // An existing model is reloaded from the database on every view, which replaces any
            // values held in the session.
            ModelScore modelScore = _modelScoreService.getModelScore(new Long(nodeId));
            session.setAttribute("modelScore", modelScore);
            
            List <ModelScore> models = _modelScoreService.getAllModels(modelScore.getId());
            req.setAttribute("models", models);
            
            List<String> model = new ArrayList<String>();
            model.add(modelScore.getModel());
            Map<String, List<String>> sLabelsPerPackage = _modelScoreService.getScoreResultsPerPackage(model, req.getLocale());
            req.setAttribute("scoreLabelsPerPackage", sLabelsPerPackage);
            
        }
                
        try {
            // Retrieve the available model packages (component script names)
            List <String> modelsNotInUse = _modelScoreService.getPackagesNotInUse(nodeId);
            req.setAttribute("availableModelPackages", modelsNotInUse);
            
            // A new model has no package chosen yet, so score labels are loaded for every package
            // still available to it.
            if ("-1".equals(nodeId)) {
                Map<String, List<String>> sLabelsPerPackage = _modelScoreService.getScoreResultsPerPackage(modelsNotInUse, req.getLocale());
                req.setAttribute("scoreLabelsPerPackage", sLabelsPerPackage);
            }
            
            // Set parameters as request attributes
            WebUtil.setParametersAsAttributes(req, new String[]{"method", "id"});
            
            ActionForward forward = mapping.findForward(DEFINE_MODEL);
            return forward;
            
        } catch (Exception e) {
            audit.error("Failed to get packages not in use");
            req.setAttribute("confirmationMessage", "fcm.models.undefinedLocation.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage());
            req.setAttribute("lockingError", Boolean.TRUE);
        
            return mapping.findForward(DEFINE_MODEL);
        }
    }
    
    /**
     * Writes the tree straight to the response body. No forward is returned.
     */
    public void getMultiOrgNodes (ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ServiceException, IOException {
        MultiOrgTree moTree = new MultiOrgTree();
        res.getWriter().write(moTree.getMultiOrgNodes());
    }
    
    /**
     * This method is used for saving changes to a ModelScore
     */
    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward saveModel(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
       
        // Check for privilege
        checkForModelPrivilege("MultiOrgAction.saveModel");
        
        // Retrieve the ModelScore id from the view
        Long id = Long.parseLong(req.getParameter("id"));
        
        // Retrieve the corresponding ModelScore object if it exists from database
        ModelScore modelScore = _modelScoreService.getModelScore(id);
        
        // If ModelScore object does not exist (because it is a new ModelScore) create one
        if (modelScore == null) {
            modelScore = new ModelScore();
        }
        
        // Now check to see if it is a new model or existing model
        boolean isNewModel = false;
        // The raw parameter is compared with "-1" rather than the parsed Long.
        if ("-1".equals(req.getParameter("id"))) {
            isNewModel = true;
        }
        // If there is an existing model being edited, retrieve the version from the view
        // and set it in the ModelScore object
        if (!isNewModel) {
            // The lock version is sent only for existing models. It must parse as a short, or
            // NumberFormatException is thrown before the save.
            short lockVersion = Short.parseShort(req.getParameter("lockVersion"));
            modelScore.setLockVersion(lockVersion);
            audit.debug("Saving model {id:{}} ... ", id);

        }
        
        // Now we retrieve the parameters from the view and set them in the ModelScore object
        String label = req.getParameter("label");
        String model = req.getParameter("model");
        
        // Parameters scoreId_1 to scoreId_MAX map to result indexes 0 to MAX-1. For example,
        // scoreId_3=7 sets index 2 to field 7. A blank parameter leaves that index as it was.
        for(int ii = 1; ii<=ModelScore.MAX_SCORE_RESULTS; ii++){
            String scoreFieldId = req.getParameter("scoreId_"+ ii);
            if(!StringUtil.isEmpty(scoreFieldId)){
                Integer fieldId = Integer.parseInt(scoreFieldId);
                modelScore.setResultFieldId(ii-1, fieldId);
            }
        }
        
        modelScore.setLabel(label);
        modelScore.setModel(model);
        
        // Gets the multi orgs selected from the tree
        String[] multiOrgSels = req.getParameterValues("multiOrgSels");
        List multiOrgSelsInt = new ArrayList();
        
        // If no org is selected, an empty list is set. This clears any org nodes the model had.
        if ( multiOrgSels != null ) {
            for (int i=0; i<multiOrgSels.length; i++) {
                multiOrgSelsInt.add(Integer.parseInt(multiOrgSels[i]));
            }
        }
        
        modelScore.setMultiOrgNodeIds(multiOrgSelsInt);
        
        // Save the ModelScore infomration using modelScoreService
        try
        {
            if ( !isNewModel ) {
                _modelScoreService.saveModelScore(modelScore);
            } else {
                
                // The created model is read back by its label to get its database id for the
                // redirect and the session, so this step depends on labels being unique.
                _modelScoreService.createModelScore(modelScore);
                // Retrieve the modelScore object just saved from database and set it as a session attribute.
                modelScore = _modelScoreService.getModelScoreByName(modelScore.getLabel());
                
                HttpSession session = req.getSession();
                session.setAttribute("sa_modelScore", modelScore);
            } 
            
            // Create the action redirect
            ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_MODEL));
            redirect.addParameter("confirmationMessage", "fcm.models.saveModel.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams", label);
            redirect.addParameter("id", modelScore.getId());
            audit.warn("Saved model {id:{}, name:{}}.",  modelScore.getId(), modelScore.getLabel());

            return redirect;
            
        } catch (Exception e) {
            audit.error("Failed to save model {id:{}, name:{}} unexpectedly.",  modelScore.getId(), modelScore.getLabel());

            req.setAttribute("confirmationMessage", "fcm.models.saveModel.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", label);
            req.setAttribute("errorMessage", e.getLocalizedMessage());
            req.setAttribute("lockingError", Boolean.TRUE);
            req.setAttribute("modelScore", modelScore);
        
            return mapping.findForward(DEFINE_MODEL);
        }
    }
    
    /**
     * Checks for user privilege to modify models
     * @param noteLocation
     * @throws AuthorizationException
     */
    private void checkForModelPrivilege(String noteLocation) throws AuthorizationException {
        // The constructor and this method assign _authorizationManager. moveBackToCoding also reads
        // that field.
        _authorizationManager = (AuthorizationManager) AppRegistryFactory
                .getAppRegistry().getBean("authorizationManager");    
      
        // Every privileged action on models, including the list and view actions, requires
        // UPDTMOD. noteLocation is only placed in the error message.
        if (!_authorizationManager.isAuthorizedForPrivilege("UPDTMOD")) {
            throw new AuthorizationException(new ResourceEntry("rules.privilege.unauthorized.for.service.fmt.txt",
                    new String[] { noteLocation }));
        }
    }
    
    @CSRFProtect
    public ActionForward createVersion(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException, IOException {
       
        // Create the redirect first, so that it is available to any method that uses it.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_MODEL));
       
        // Check for privilege
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.createVersion");
        
        String ruleIdStr = req.getParameter("idList");
        String lockVersionStr = req.getParameter("lockVersionList");
        
        String oldModelIdStr = req.getParameter("oldModelId");
        Long oldModelId = Long.parseLong(oldModelIdStr);
        String newModelIdStr = req.getParameter("newModelId");
        Long newModelId = Long.parseLong(newModelIdStr);
        
        String oldField = _modelScoreService.getFieldName(oldModelId);
        ModelScore oldModel = _modelScoreService.getModelScore(oldModelId);
        // Only the first result field of each model is used to rewrite the guided-rule fieldId.
        Integer oldFieldId = oldModel.getResultFieldId(0);
        
        String newField = _modelScoreService.getFieldName(newModelId);
        ModelScore newModel = _modelScoreService.getModelScore(newModelId);
        Integer newFieldId = newModel.getResultFieldId(0);
        
        String replaceExisting = req.getParameter("replaceExisting"); 
        
        // Every exit returns to the old model's page, including the error exits.
        redirect.addParameter("id", oldModelId);
        
        // A blank id list becomes "", which gives no tokens, so no rule is touched and the
        // redirect carries only the id.
        if( StringUtil.isEmptyIgnoreSpace(ruleIdStr) ) { 
            ruleIdStr = "";
            lockVersionStr = "";        
        }      
       
        List<Integer> ruleIds =  new ArrayList<Integer>();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr,",");
       
        while( ruleIdtok.hasMoreTokens() ){
            ruleIds.add( new Integer( ruleIdtok.nextToken() ) );
        }      
        
        if ( ruleIds.size() > 0 ) {

            // Create a rule map for which all originally-selected rules are still in their original states.
            List <RuleItem> ruleItems = _ruleReposService.getRuleItems(ruleIds);

            for ( int i=0; i< ruleItems.size(); i++ ) {

                // Get the qualified rule
                RuleItem rule = ruleItems.get(i);
                
                // Check if the rule returned is null. If its null then it means there has been a change to the
                // rule version and we cant find the rule. The user should be directed to the rule page again with an
                // error message saying the rule has been changed since it was loaded into the page.
                if (rule == null) {
                    setOptimisticLockFailureMessagesForListView(redirect, null,
                            "", null,
                            resourceBundleUtil.getString("rules.ruleAction.ruleVersionChanged.txt", req.getLocales()));

                    return redirect;
                }
                
                // Any value of replaceExisting, even an empty one, sends blocking rules in Coding
                // or Testing to Trash before the new version is made.
                if (replaceExisting != null) {
                    // Find any blocking rules for the current rule being created. If there are any, they should also
                    // be moved to Trash
                    try {
                        List blockingRules = _ruleWorkflowService.getBlockingRules(rule,
                                new Workflow[] { Workflow.CODING, Workflow.TESTING });
                        for (int k = 0; k < blockingRules.size(); k++) {
                            RuleItemImpl blockingRule = (RuleItemImpl) blockingRules.get(k);
                            if ("Coding".equals(blockingRule.getWorkflowState())) {
                                _ruleWorkflowService.updateStateToTrash(blockingRule, blockingRule.getBusinessUnitId());
                            } else if ("Testing".equals(blockingRule.getWorkflowState())) {
                                _ruleWorkflowService.updateStateToTrash(blockingRule, blockingRule.getBusinessUnitId());
                            }
                        }
                    } catch (OptimisticLockException e) {
                        // The rule version goes through a short, so a version above 32767 throws
                        // NumberFormatException.
                        setOptimisticLockFailureMessagesForListView(redirect, rule.getId(), rule.getName(),
                                Short.parseShort(String.valueOf(rule.getVersion())),
                                e.getLocalizedMessage(req.getLocales()));
                        return redirect;

                    } catch (ServiceException e) {
                        setWorkflowChangeFailureMessages(redirect, e, req.getLocales());
                        return redirect;
                    }

                }
                
                // Production rules are not edited in place. A new version is created, and the
                // field names are rewritten in the rules returned by that call.
                if (rule.getWorkflow() == Workflow.PRODUCTION) {
                    try {
                        ModelScore newModelScore = _modelScoreService.getModelScore(newModelId);
                        String noteMessage = resourceBundleUtil.getString(
                                "fcm.models.createVersionNote.fmt.txt",
                                new String[] { Integer.toString(rule.getVersion()), newModelScore.getLabel() },
                                req.getLocales());
                        // A null response means no new rule was created. In that case the success
                        // message is still added.
                        WorkflowChangeResponse response = _ruleWorkflowService.createVersion(rule, req.getLocales(),
                                        rule.getBusinessUnitId(), noteMessage);

                        if (response != null) {
                            List rules = response.getRules();
                            for (int j = 0; j < rules.size(); j++) {
                                RuleItem newRule = (RuleItem) rules.get(j);
                                String oldCode = newRule.getCode();
                                // The old field name is quoted, so it is matched as literal text
                                // in any letter case, and every whole-word occurrence in the code
                                // is replaced. The new field name is a replacement string, so any '$'
                                // or '\' in it would be read as a group reference or an escape.
                                String newCode = oldCode.replaceAll( "(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField);
                                newRule.setCode(newCode);
                               
                                // Replace their Score value(s) in Guide Rule
                                // The fieldId is passed in the JSON request, one for the old model and one for the
                                // new model don't know if it will find the occurrence unless we pass in
                                // "fieldId":OLD_FIELDID for example "fieldId":5
                                if (newRule.isGuidedRule()) {
                                    try {
                                        //Get JSON
                                        String grJson = newRule.getExpressionJson(); 
                                        // replace the variable-name
                                        grJson = grJson.replaceAll( "(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField); 
                                        // replace the fieldId
                                        grJson = grJson.replaceAll( "(?i)" + Pattern.quote("\"fieldId\":"+oldFieldId.toString()) + "(?!\\d)","\"fieldId\":" + newFieldId.toString()); 
                                        //Save JSON
                                        newRule.setExpressionJson(grJson);
                                    } catch (ExpressionException e) {
                                        setWorkflowChangeFailureMessages(redirect, new ServiceException(e.getLocalizedMessage(), e), req.getLocales());
                    
                                        return redirect;
                                    }
                                }
                                
                                //Save the new rule with the modelscore associated 
                                _ruleReposService.saveNewRuleModelScore(newRule, oldModelId, newModelId);
                            }
                           
                        }
                        redirect.addParameter("confirmationMessage",
                                "fcm.models.createVersion.success.txt");
                        
                    } catch (OptimisticLockException e) {
                        setOptimisticLockFailureMessagesForListView(redirect, rule.getId(), rule.getName(),
                                Short.parseShort(String.valueOf(rule.getVersion())),
                                e.getLocalizedMessage(req.getLocales()));
                        return redirect;
                    } catch (ServiceException e) {
                        setWorkflowChangeFailureMessages(redirect, e, req.getLocales());
                        return redirect;
                    }
                }
                // Testing rules are moved back to Coding and then edited in place. A rule in any
                // other state is left unchanged.
                if (rule.getWorkflow() == Workflow.TESTING) {
                    try{
                    	// moveBackToCoding reports optimistic-lock, syntax and service failures as
                    	// redirect parameters and returns normally. After an optimistic-lock or
                    	// service failure the rule is left in Testing and not rewritten.
                    	redirect = moveBackToCoding(rule, req, redirect);
                    	String moveParams = redirect.getParameterString();
                    	if (moveParams.contains("rules.ruleAction.ruleNotUpdatedMsg2.txt") || moveParams.contains("rules.ruleAction.opNotCompleted.txt")) {
                    	    return redirect;
                    	}
                        String oldCode = rule.getCode();
                        String newCode = oldCode.replaceAll( "(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField);
                        rule.setCode(newCode);
                        // Replace their Score value(s) in Guide Rule
                        // The fieldId is passed in the JSON request, one for the old model and one for the 
                        // new model don't know if it will find the occurrence unless we pass in
                        // "fieldId":OLD_FIELDID for example "fieldId":5
                        if (rule.isGuidedRule()) {
                            try {
                                //Get JSON
                                String grJson = rule.getExpressionJson(); 
                                // replace the variable-name
                                grJson = grJson.replaceAll( "(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField); 
                                // replace the fieldId
                                grJson = grJson.replaceAll( "(?i)" + Pattern.quote("\"fieldId\":"+oldFieldId.toString()) + "(?!\\d)","\"fieldId\":" + newFieldId.toString()); 
                                //Save JSON
                                rule.setExpressionJson(grJson);
                            } catch (ExpressionException e) {
                                setWorkflowChangeFailureMessages(redirect, new ServiceException(e.getLocalizedMessage(), e), req.getLocales());
            
                                return redirect;
                            }
                        }
                        //Save the rule in the "Coding" state with different newCode and new modelScore associated
                        _ruleReposService.saveNewRuleModelScore(rule, oldModelId, newModelId);
                    } catch (ServiceException e) {
                        setWorkflowChangeFailureMessages(redirect, e, req.getLocales());
                        return redirect;
                    }
                    redirect.addParameter("confirmationMessage",
                            "fcm.models.createVersion.success.txt");
                } 
            }
        }
        return redirect;
    }
       

    /**
     * Moves a rule in Testing state back to Coding state.
     * 
     * @param rule
     * @param req
     * @param redirect
     * @return
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionRedirect moveBackToCoding(RuleItem rule, HttpServletRequest req,
            ActionRedirect redirect) throws ApplicationException {
        
        _rulesService.checkForPrivilege("UPDTRULE", "RulesAction.processStateTransition");
        
        Map ruleMap = null;
        // Builds a single-entry map from this rule's id and lock version. Any parse failure is
        // reported as a missing rule id.
        try {
            ruleMap = tokenize(rule.getId().toString(), rule.getLockVersion().toString());
        } catch (Exception e) {
            throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
        }
        
        WorkflowDetail details = new WorkflowDetail();
        
        // Only the Testing to Coding transition is requested. The service checks the lock version
        // in the map against the stored rule.
        details.setSource("Testing");
        details.setDestination("Coding");
        
        // For calling the updateState method, now we pass in the workfow transition information as well as the rules information
        try {
            Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
            String noteText = resourceBundleUtil.getString("fcm.models.moveToCoding.txt");
            _ruleWorkflowService.updateStateWithOptimisticCheck(ruleMap, details, req.getLocales(), businessUnitId, noteText);
            
        } catch (RuleSyntaxException e) {
            RuleItem ruleItem = e.getRule();
            setSyntaxErrorFailureMessagesForListView(redirect, ruleItem.getName(), ruleItem.getVersion() + "", e,
                    req.getLocales());
            
        }
        // Catch portion for optimistic locking exception
        catch (OptimisticLockException e) {

            setOptimisticLockFailureMessagesForMultiSelectList(redirect, e, req.getLocales());
            
            return redirect;
        }
        // Catch portion for a general service exception.
        catch (ServiceException e) {

            setWorkflowChangeFailureMessages(redirect, e, req.getLocales());
            
            return redirect;
        }
        
        
        return redirect;
    }
    
    private Map<Integer, Short> tokenize(String ruleIdStr, String lockVersionStr) {
        Map<Integer, Short> ruleMap = new HashMap<Integer, Short>();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");

        // Pairs ids and lock versions by position and stops at the end of the shorter list. For
        // example, "4,7" with "2" gives {4=2}. A repeated id keeps its last lock version, and a
        // non-numeric token throws NumberFormatException.
        while (ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens()) {
            Integer ruleId = new Integer(ruleIdtok.nextToken());
            Short lockVersion = new Short(lockVersiontok.nextToken());
            ruleMap.put(ruleId, lockVersion);
        }
        return ruleMap;
    }
    
    private void setSyntaxErrorFailureMessagesForListView(ActionRedirect redirect, String name, String version,
            RuleSyntaxException e, Enumeration<Locale> locales) {
        // The leading space separates this text from the preceding message when the two are shown
        // together.
        String errorMsg = " " + e.getLocalizedMessage(locales);

        redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg3.fmt.txt");
        // Both values go in one parameter joined by '|'. For example, name "R1" and version "3"
        // give "R1|3".
        redirect.addParameter("confirmationMsgParams", name + "|" + version);
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(errorMsg));
        String errorDetails = StringUtils.getJavascriptSafeString(e.getErrorMessages());
        // the errorDetails may get too long and will cause problem to the browser, so trim it to 512.
        if (errorDetails.length() > 512) {
            // Keeps 511 characters and adds "...", so a 600-character detail is sent as 514
            // characters.
            errorDetails = errorDetails.substring(0, 511) + "...";
        }

        redirect.addParameter("errorDetails", errorDetails);
    }
    
    private void setOptimisticLockFailureMessagesForMultiSelectList(ActionRedirect redirect,
            ApplicationException e, Enumeration<Locale> locales) {

        redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg2.txt");
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(locales)));
    }
    
    private void setWorkflowChangeFailureMessages(ActionRedirect redirect, ApplicationException e,
            Enumeration<Locale> locales) {
        redirect.addParameter("confirmationMessage", "rules.ruleAction.opNotCompleted.txt");
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(locales)));
    }
    
    private void setOptimisticLockFailureMessagesForListView(ActionRedirect redirect, Integer id, String name,
            Short version, String message) {

        redirect.addParameter("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg1.fmt.txt");
        redirect.addParameter("confirmationMsgParams", name + "|" + version);
        redirect.addParameter("errorMessage", StringUtils.getJavascriptSafeString(message));
    }
}
