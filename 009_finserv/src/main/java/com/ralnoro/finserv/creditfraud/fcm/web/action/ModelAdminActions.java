/*
 * Administers score models in a Struts dispatch action: it lists them, drafts a new one, deletes,
 * views, saves, and moves selected rules from one model's score field to another's. The session
 * attribute "sa_modelScore" ties the steps together. createModel puts an unsaved draft with id -1
 * there, listNodes adds that draft to the list and selects it, modifyModel swaps it for a loaded
 * model, saveModel persists the draft when the id is "-1", and deleteModel clears it. Most model
 * actions first require the UPDTMOD privilege. Failures come back to the page as
 * confirmationMessage, errorMessage and lockingError values, sent as request attributes or
 * redirect parameters.
 */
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
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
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
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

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

public class ModelAdminActions extends DispatchAction implements SystemNoteCodes
{
    /**
     * Audit trail of user actions: debug when an action starts, warn when it succeeds, error when
     * it fails.
     */
    private static final Logger audit = LogManager.getLogger( "Audit.Manager.MultiOrgActions" );
    private static final Log log = LogFactory.getLog(ModelAdminActions.class);
    /**
     * The registry is read once per action instance, and the services below are looked up from it
     * at construction.
     */
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	/**
	 * Filled lazily: checkForModelPrivilege looks it up again on every call, while
	 * moveBackToCoding looks it up only when it is still null.
	 */
	private AuthorizationManager _authorizationManager;
	private ModelScoreService _modelScoreService = (ModelScoreService) _appRegistry.getBean( "modelScoreService" );
    private RuleRepositoryService _ruleReposService = (RuleRepositoryService) _appRegistry.getBean( "ruleRepositoryService" );
    private RulesService _rulesService = (RulesService) _appRegistry.getBean( "rulesService" );
    private RuleWorkflowService _ruleWorkflowService = (RuleWorkflowService) _appRegistry.getBean( "ruleWorkflowService" );

    /**
     * Forward names passed to mapping.findForward, so each one must exist in this action's Struts
     * mapping.
     */
    private static final String TREE_VIEW = "treeView";
    private static final String LIST_NODES = "listNodes";
    private static final String VIEW_MODEL = "viewModel";
    private static final String DEFINE_MODEL = "defineModel";
    
    /**
     * Builds the model tree page: it loads all stored models, adds the session draft if there is
     * one, decides which model is selected, and sets whether a new model may be created.
     */
    public ActionForward listNodes( ActionMapping mapping, ActionForm form, 
    								HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {
    	checkForModelPrivilege("MultiOrgAction.listNodes");
    	List<ModelScore> scoreModels = _modelScoreService.getAllModels(null);
		HttpSession session = req.getSession();
        boolean isNewModel = false;
    	ModelScore sa_modelScore = (ModelScore) session.getAttribute( "sa_modelScore" ); 
    	if (sa_modelScore != null) {
    		// An id of -1 marks the unsaved draft that createModel put in the session.
    		if (sa_modelScore.getId() == -1) {
    			isNewModel = true;
    		}
    	}
    	if (isNewModel) {
    		scoreModels.add(sa_modelScore);
    	}
		req.setAttribute("modelScores", scoreModels);
		// The selection is chosen in this order: request parameter, then request attribute, then
		// the session model. A saved model 42 in the session gives "42", and a draft gives "-1".
		String sa_modelScoreId = req.getParameter( "sa_modelScoreId" );
		if(sa_modelScoreId==null){
			sa_modelScoreId=(String)req.getAttribute("sa_modelScoreId");
    	}
		if(sa_modelScoreId==null){
			ModelScore sa_modelScore1=(ModelScore)session.getAttribute( "sa_modelScore" );
			if(sa_modelScore1!=null){
	    		if(isNewModel){
	    			sa_modelScoreId="-1";
	    		} else {
	    			sa_modelScoreId=Long.toString(sa_modelScore1.getId());
	    		}
			}
		}
		if(sa_modelScoreId!=null){
        	// Set only when a selection was found, so a first visit with nothing in the session
        	// renders with no selected model.
        	req.setAttribute( "sa_modelScoreId", sa_modelScoreId ); 
        }
    	try
    	{
    		List<String> availModelPackages =  _modelScoreService.getPackagesNotInUse(null);
    		// New-model creation is offered only while at least one package is still unused by any
    		// model.
    		req.setAttribute( "canNewModel", !availModelPackages.isEmpty() );
    		WebUtil.setParametersAsAttributes(req, new String[]{"method"});
    		return mapping.findForward(TREE_VIEW);
    	}
    	catch(Exception e)
    	{
    		 audit.error( "Failed to get packages not in use" );
    		 req.setAttribute( "confirmationMessage", "fcm.models.undefinedLocation.txt" );
    		 req.setAttribute( "lockingError", Boolean.TRUE );
    		 return mapping.findForward(TREE_VIEW);
    	}
    }

    /**
     * Persists nothing: it builds a draft model in the session and redirects to listNodes, which
     * shows the draft as a selectable node.
     */
    @Audit(action="CREATE")
    @CSRFProtect
    public ActionForward createModel( ActionMapping mapping, ActionForm form, 
			HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
    	checkForModelPrivilege("MultiOrgAction.createModel");
    	audit.debug("Creating a model ... ");
    	ActionRedirect redirect = new ActionRedirect( mapping.findForward(LIST_NODES));
    	ModelScore newModelScore = new ModelScore();
    	StringBuffer label = new StringBuffer();
    	// The default label word is looked up for the request's preferred locales.
    	String newLabel = ResourceBundleUtil.getString("fcm.models.overview.model.txt", Collections.list(req.getLocales()));
    	long time = DateUtil.currentTimeInMillisUTC();
    	// The label is the localized word, " -", then UTC milliseconds, capped at 20 characters.
    	// With the word "Model" the text is "Model -" plus 13 digits, exactly 20; a longer word
    	// drops trailing digits.
    	label.append(newLabel + " " + "-" + time);
    	if (label.length() > 20) {
    		label.setLength(20);
    	}
    	newModelScore.setLabel(label.toString());
    	// Every model action tests for -1 to tell this draft apart from a stored model.
    	newModelScore.setId(-1);
    	HttpSession session = req.getSession();
    	// The draft is stored under both session keys; "sa_modelScore" is the one listNodes,
    	// deleteModel and saveModel's callers rely on for selection.
    	session.setAttribute("sa_modelScore", newModelScore);
    	session.setAttribute("modelScore", newModelScore);
    	
		return redirect;
	}
    
    /**
     * Deletes the stored model named by the "id" parameter. For the draft id "-1" it only drops
     * the draft from the session.
     */
    @Audit(action="DELETE")
    @CSRFProtect
    public ActionForward deleteModel( ActionMapping mapping, ActionForm form, 
			HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
    	checkForModelPrivilege("MultiOrgAction.deleteModel");
    	String id = req.getParameter( "id" );
    	String label = req.getParameter( "label" );
    	audit.debug("Deleting model {id:{}} ... ", id);
    	// With no id this throws; a non-numeric id makes Long.parseLong below throw
    	// NumberFormatException.
    	if (id == null)    	
    		throw new ApplicationException( new ResourceEntry( "fcm.exp.model.idMissing.txt" ) );
    	
    	ActionRedirect redirect = new ActionRedirect( mapping.findForward(LIST_NODES) );
    	ModelScore modelScore = new ModelScore();
    	modelScore.setId(Long.parseLong(id));
    	HttpSession session = req.getSession();
    	// The session model takes precedence. It is reloaded from the service only when it names a
    	// different id and the request is not for the draft. If the session holds nothing,
    	// modelScore stays null and nothing is deleted.
    	modelScore = (ModelScore) session.getAttribute( "sa_modelScore" ); 
    	if ( (modelScore != null) && (modelScore.getId() != Long.parseLong(id)) && ( !"-1".equals(id) ) )
    	{
    		modelScore = _modelScoreService.getModelScore(Long.parseLong(id));
    	}
    	// The draft (-1) never reaches the service; the session removal below is all that happens
    	// to it.
    	if ( (modelScore != null) && ( !"-1".equals(id) ) ) 
        {   			
    		try
    		{
    			_modelScoreService.deleteModelScore(modelScore);
    			redirect.addParameter("confirmationMessage", "fcm.models.deleteModel.success.fmt.txt");
    			redirect.addParameter("confirmationMsgParams", modelScore.getLabel() );  
    			audit.warn("Deleted modelScore {id:{}, label:{}}.", id, label);
    		}
    		catch(Exception e)
    		{
    			audit.error( "Failed to delete modelScore {id:{}, label:{}} unexpectedly.", modelScore.getId(), modelScore.getLabel() );
    			redirect.addParameter( "sa_modelScoreId", new Long( modelScore.getId() ) );
            	redirect.addParameter( "confirmationMessage", "fcm.models.deleteModel.notDeleted.txt" );
            	redirect.addParameter( "errorMessage", e.getLocalizedMessage() );
            	redirect.addParameter( "lockingError", Boolean.TRUE );
    			return redirect;
    		}
        }
    	// Runs after a successful delete and also when nothing was deleted, so the tree no longer
    	// selects this model.
    	session.removeAttribute("sa_modelScore");  
		return redirect;
	}
    
    
    /**
     * Prepares the define-model form. A stored id loads that model into both session keys, while
     * "-1" keeps the session draft as it is.
     */
    @Audit(action="VIEW")
    public ActionForward modifyModel( ActionMapping mapping, ActionForm form, 
			HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
    	checkForModelPrivilege("MultiOrgAction.modifyModel");
    	ActionForward forward = null;
    	HttpSession session = req.getSession();
    	String nodeId = req.getParameter("id");
    	audit.debug("Viewing model {id:{}} ... ", nodeId);
    	if (nodeId == null)    	
    		throw new ApplicationException( new ResourceEntry("fcm.appException.modelScoreActions.modelIdMissing.txt" ));
    	boolean isNewModel = false;    	
    	// The score fields are needed by the form for drafts and stored models alike.
    	req.setAttribute( "scoreFields", _modelScoreService.getScoreFields());
    	if ( "-1".equals(nodeId) )
    	{
    		isNewModel = true;
    	}
    	if (!isNewModel) {
	        // new Long throws NumberFormatException for a non-numeric id.
	        ModelScore modelScore = _modelScoreService.getModelScore(new Long(nodeId));
	    	session.setAttribute( "sa_modelScore", modelScore );		
			session.setAttribute( "modelScore", modelScore );	
			// Passes the model's own id, where listNodes passes null.
			req.setAttribute("models", _modelScoreService.getAllModels(modelScore.getId()));
    	}
    	
    	try
    	{
    		 // The raw id string, "-1" for a draft, goes straight to the package lookup.
    		 req.setAttribute("availableModelPackages", _modelScoreService.getPackagesNotInUse(nodeId));
    		 WebUtil.setParametersAsAttributes(req, new String[]{"method","id"});
    		 forward = mapping.findForward(DEFINE_MODEL);
    	}
    	catch(Exception e)
    	{
    		audit.error( "Failed to get packages not in use" );
    		req.setAttribute( "confirmationMessage", "fcm.models.undefinedLocation.txt" );
    		req.setAttribute( "errorMessage", e.getLocalizedMessage() );
    		req.setAttribute( "lockingError", Boolean.TRUE );
    		forward = mapping.findForward(DEFINE_MODEL);
    	}
    	return forward;
	}
    
    /**
     * Writes the multi-org tree text straight to the response and returns nothing, so Struts gets
     * no forward and the written text is the whole reply.
     */
    public void getMultiOrgNodes(ActionMapping mapping, ActionForm form, 
			HttpServletRequest req, HttpServletResponse res) throws ServiceException, IOException
	{
    	MultiOrgTree moTree = new MultiOrgTree();
		res.getWriter().write(moTree.getMultiOrgNodes());
	}
    
    /**
     * Creates or updates a model from the form fields, then redirects to the model view on success
     * or re-shows the form on failure.
     */
    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward saveModel( ActionMapping mapping, ActionForm form, 
			HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
    	checkForModelPrivilege("MultiOrgAction.saveModel");
    	ActionForward forward = null;
    	// "-1" parses to -1, so drafts go through the lookup too; when nothing is found a fresh
    	// ModelScore is used. A missing id makes parseLong throw.
    	Long id = Long.parseLong(req.getParameter("id"));
    	ModelScore modelScore = _modelScoreService.getModelScore(id);  
    	if ( modelScore == null )
        {
    		modelScore = new ModelScore();
        }
    	boolean isNewModel = false;
    	if (  "-1".equals( req.getParameter( "id" ) ) )
        {
    		isNewModel = true;
        } 
    	if (!isNewModel) {
    		// An existing model carries the lock version from the form so the service can refuse a
    		// stale update; drafts skip it.
    		short lockVersion = Short.parseShort(req.getParameter("lockVersion"));
    		modelScore.setLockVersion(lockVersion);
    		audit.debug("Saving model {id:{}} ... ", id);
    	}
    	
    	String label = req.getParameter("label");
    	String model = req.getParameter("model");
    	String scoreId = req.getParameter("scoreId");
    	
    	modelScore.setLabel(label);
    	modelScore.setModel(model);
    	modelScore.setScoreId(Long.parseLong(scoreId));
    	
    	// Each selected multi-org node id is parsed to an Integer. No selection sets an empty
    	// list, and a non-numeric value throws NumberFormatException.
    	String[] multiOrgSels = req.getParameterValues("multiOrgSels");
    	
    	List multiOrgSelsInt = new ArrayList<Integer> (); 
    	if(multiOrgSels!=null){
    		for(int i=0; i<multiOrgSels.length; i++){
        		multiOrgSelsInt.add(Integer.parseInt(multiOrgSels[i]));
        	}
    	}
    	modelScore.setMultiOrgNodeIds(multiOrgSelsInt);
    	
		
		try
		{
			if (!isNewModel) {
				_modelScoreService.saveModelScore(modelScore);
			} else {
				// The model is re-read by label after creation to get its stored id for the
				// redirect, so this relies on the label finding the new model.
				_modelScoreService.createModelScore(modelScore);
				modelScore = _modelScoreService.getModelScoreByName(modelScore.getLabel());
			}
			// Success redirects to the model view with id and selection so that a browser reload
			// does not repeat the save.
			ActionRedirect redirect = new ActionRedirect( mapping.findForward(VIEW_MODEL) );
			redirect.addParameter("confirmationMessage", "fcm.models.saveModel.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", label );
			redirect.addParameter("id", modelScore.getId() );
			redirect.addParameter( "sa_modelScoreId", new Long( modelScore.getId() ) );
			audit.warn("Saved model {id:{}, name:{}}.", modelScore.getId(), modelScore.getLabel());
			forward = redirect;
		}	
		catch(Exception e)
		{
			audit.error( "Failed to save model {id:{}, name:{}} unexpectedly.", modelScore.getId(), modelScore.getLabel());
			req.setAttribute( "confirmationMessage", "fcm.models.saveModel.notSaved.fmt.txt" );
			req.setAttribute( "confirmationMsgParams", label );
			req.setAttribute( "errorMessage", e.getLocalizedMessage() );
			req.setAttribute( "lockingError", Boolean.TRUE );
			req.setAttribute( "modelScore", modelScore );
			forward = mapping.findForward(DEFINE_MODEL);
		}

    	
    	return forward;
	}
    
    /**
     * Throws AuthorizationException unless the current user holds UPDTMOD. noteLocation only names
     * the caller in the error message.
     */
    private void checkForModelPrivilege(String noteLocation) throws AuthorizationException 
    {
    	_authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean( "authorizationManager" );
    	if ( !_authorizationManager.isAuthorizedForPrivilege("UPDTMOD") )
    	{
    		throw new AuthorizationException( new ResourceEntry( "rules.privilege.unauthorized.for.service.fmt.txt", 
    						new String[] { noteLocation } ) );
    	}

    }
   
    /**
     * Moves each listed rule from the old model's score field to the new model's: production rules
     * get a new version that is rewritten, testing rules go back to coding and are rewritten in
     * place. Each rewritten rule is saved against both model ids.
     */
    @CSRFProtect
    public ActionForward createVersion(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException, IOException
	{
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		ActionRedirect redirect = new ActionRedirect( mapping.findForward(VIEW_MODEL));
		// Besides the CSRF check, this needs the rule update privilege rather than UPDTMOD.
		_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.createVersion");
        String ruleIdStr = req.getParameter( "idList" );
        String lockVersionStr = req.getParameter( "lockVersionList" );
        String oldModelIdStr = req.getParameter("oldModelId");
        // Both model ids are required; a missing or non-numeric value throws
        // NumberFormatException.
        Long oldModelId = Long.parseLong(oldModelIdStr);
        String newModelIdStr = req.getParameter("newModelId");
        Long newModelId = Long.parseLong(newModelIdStr);
        // Each field is read both as a name, which appears in rule code and guided JSON, and as a
        // score id, which appears as "fieldId" in guided JSON.
        String oldField = _modelScoreService.getFieldName(oldModelId);
        ModelScore oldModel = _modelScoreService.getModelScore(oldModelId);
        Long oldFieldId = oldModel.getScoreId();
        String newField = _modelScoreService.getFieldName(newModelId);
        ModelScore newModel = _modelScoreService.getModelScore(newModelId);
        Long newFieldId = newModel.getScoreId();
        String replaceExisting = req.getParameter( "replaceExisting" );
        // The id is added first so every return path lands back on the old model's view.
        redirect.addParameter( "id", oldModelId);
        // A blank id list becomes empty, the loop is skipped, and the redirect carries no message.
        if ( StringUtil.isEmptyIgnoreSpace(ruleIdStr) )
        {
            ruleIdStr = "";
            lockVersionStr = "";
        }

        // idList is a comma-separated list of integer rule ids; a non-numeric entry throws
        // NumberFormatException.
        List ruleIds = new ArrayList();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        while ( ruleIdtok.hasMoreTokens() )
        {
            ruleIds.add( new Integer( ruleIdtok.nextToken() ) );
        }
        if ( ruleIds.size() > 0 )
        {
        	 List /* RuleItem */ruleItems = _ruleReposService.getRuleItems(ruleIds);
             for(int i=0; i<ruleItems.size(); i++)
             {
                 RuleItem rule = (RuleItem)ruleItems.get(i);
                 // A null entry means the rule changed since the page loaded, so processing stops
                 // at that rule and the failure is reported.
                 if(rule == null)
                 {
                	 setOptimisticLockFailureMessagesForListView( redirect, null, null, null, 
                    		 ResourceBundleUtil.getString("rules.ruleAction.ruleVersionChanged.txt", req.getLocales()));
                	 return redirect;
                 }
                 
                 // When replaceExisting is present with any value, the rule's blocking copies in
                 // Coding or Testing are moved to trash before the version change.
                 if(replaceExisting != null)
                 {
                	 try
                	 {
                		 List blockingRules =_ruleWorkflowService.getBlockingRules(rule, new Workflow[]{Workflow.CODING,Workflow.TESTING});
                		 for (int k = 0; k < blockingRules.size(); k++)
                		 {
                			 RuleItemImpl blockingRule = (RuleItemImpl)blockingRules.get(k);
                			 if("Coding".equals(blockingRule.getWorkflowState()))
                			 {
                				 _ruleWorkflowService.updateStateToTrash(blockingRule, blockingRule.getBusinessUnitId());
                			 }
                			 else if ("Testing".equals(blockingRule.getWorkflowState()))
                			 {
                				 _ruleWorkflowService.updateStateToTrash(blockingRule, blockingRule.getBusinessUnitId());
                			 }
                		 }
                	 }
                	 catch(OptimisticLockException e)
                    {
                    	 setOptimisticLockFailureMessagesForListView(redirect, rule.getId(), rule.getName(), Short.parseShort(String.valueOf(rule.getVersion())), e.getLocalizedMessage(req.getLocales()));
                         return redirect;
                    }
                	catch(ServiceException e){
                         setWorkflowChangeFailureMessages( redirect, e, req.getLocales() );
                         return redirect;
                   }
                 }
                 
                 // A production rule is not edited directly: the workflow service creates a new
                 // version, and the rules it returns are rewritten.
                 if(rule.getWorkflow() == Workflow.PRODUCTION)
                 {
                	 try 
                	 {
                		 ModelScore newModelScore = _modelScoreService.getModelScore(newModelId);
                		 String noteMessage = ResourceBundleUtil.getString( "fcm.models.createVersionNote.fmt.txt", 
                				 					new String[] { Integer.toString( rule.getVersion().intValue() ), newModelScore.getLabel() } , req.getLocales() );
		    	    			WorkflowChangeResponse response = _ruleWorkflowService.createVersion(rule, req.getLocales(), rule.getBusinessUnitId(), noteMessage);
		    	    			
		    	    			/*Replace all occurrences of the old field name with the new field name in the rules returned for the new version*/
		    	    			if (response != null) {
		    	    				List rules = response.getRules();
		    	    				
		    	    				for (int j=0 ; j< rules.size() ; j++) {
		    	    					
		    	    					RuleItem newRule=(RuleItem)rules.get(j);
		    	    					String oldCode = newRule.getCode();
		    	    					// Case-insensitive whole-word match of the literal old
		    	    					// name. With old "score1" and new "score2", "SCORE1 > 500"
		    	    					// becomes "score2 > 500", while "score10" and "myscore1"
		    	    					// stay unchanged.
		    	    					String newCode = oldCode.replaceAll("(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField);
		    	    					newRule.setCode(newCode);
		    	    					
		    	    					if (newRule.isGuidedRule()) {
		    	    						try {
			    	    						String grJson = newRule.getExpressionJson();
			    	    						grJson = grJson.replaceAll("(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField);
			    	    						// Only the exact text "fieldId":N with no space is
			    	    						// swapped, and (?!\d) blocks partial ids. With old
			    	    						// id 7 and new id 9, "fieldId":7 becomes
			    	    						// "fieldId":9, while "fieldId":77 is untouched.
			    	    						grJson = grJson.replaceAll("(?i)" + Pattern.quote("\"fieldId\":" + oldFieldId.toString()) + "(?!\\d)", "\"fieldId\":" + newFieldId.toString());
			    	    						newRule.setExpressionJson(grJson);
		    	    						} catch (ExpressionException e) {
		    	    							setWorkflowChangeFailureMessages( redirect, new ServiceException(e.getLocalizedMessage(), e), req.getLocales() );
		    	    							return redirect;
		    	    						}
		    	    					}
		    	    				
		    	    					// Each rewritten rule is saved together with both model
		    	    					// ids.
		    	    					_modelScoreService.saveNewRuleModelScore(newRule, oldModelId, newModelId);    	    					
		    	    				}
                 				
		    	    				
		    	    			}
		    	    		
		    	    			redirect.addParameter( "confirmationMessage", "fcm.models.createVersion.success.txt" );
                 }	
            catch(OptimisticLockException e)
         {
            	 setOptimisticLockFailureMessagesForListView(redirect, rule.getId(), rule.getName(), Short.parseShort(String.valueOf(rule.getVersion())), e.getLocalizedMessage(req.getLocales()));
             return redirect;
         }
         catch(ServiceException e)
         {
             setWorkflowChangeFailureMessages( redirect, e, req.getLocales() );
             return redirect;
         }
		    
                 }
                 
                 
                 // A rule that is neither in production nor in testing falls through both branches
                 // and is left unchanged.
                 if( rule.getWorkflow() == Workflow.TESTING)
                 {
                	 try
                     {
                         // moveBackToCoding reports failure only through redirect parameters, so
                         // the check below reads the message keys it adds.
                         redirect =  moveBackToCoding(rule, req, redirect);
                         String moveParams = redirect.getParameterString();
                         // Only the lock and workflow failure keys stop processing. A syntax-error
                         // result (ruleNotUpdatedMsg3) lets the rewrite continue.
                         if (moveParams.contains("rules.ruleAction.ruleNotUpdatedMsg2.txt") || moveParams.contains("rules.ruleAction.opNotCompleted.txt")) {
                             return redirect;
                         }
                         String oldCode = rule.getCode();
 	    				 String newCode = oldCode.replaceAll("(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField);
 	    				 rule.setCode(newCode);
	    				 if (rule.isGuidedRule()) {
		    					try {
		    						String grJson = rule.getExpressionJson();
		    						grJson = grJson.replaceAll("(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField);
		    						grJson = grJson.replaceAll("(?i)" + Pattern.quote("\"fieldId\":" + oldFieldId.toString()) + "(?!\\d)", "\"fieldId\":" + newFieldId.toString());
		    						rule.setExpressionJson(grJson);
		    					} catch (ExpressionException e) {
		    						setWorkflowChangeFailureMessages( redirect, new ServiceException(e.getLocalizedMessage(), e), req.getLocales() );
		    						return redirect;
		    					}
		    				}
		    	    					
		    			// Unlike the production branch, the rule read from the repository is
		    			// itself rewritten and saved.
		    			_modelScoreService.saveNewRuleModelScore(rule, oldModelId, newModelId); 
                     }
                     
                     catch (ServiceException e) {
                    	 setWorkflowChangeFailureMessages( redirect, e, req.getLocales() );
                    	 return redirect;
                    	 }
                     redirect.addParameter( "confirmationMessage", "fcm.models.createVersion.success.txt" );
                 } 
             
             }
        }

        return (redirect);
	}    

    
    /**
     * Moves one rule from Testing to Coding under an optimistic check against its current lock
     * version. Failures are recorded on the redirect, which is returned in every case.
     */
    @CSRFProtect
	public ActionRedirect moveBackToCoding(RuleItem rule, HttpServletRequest req, ActionRedirect redirect) throws ApplicationException
	{
    	_rulesService.checkForPrivilege("UPDTRULE", "RulesAction.processStateTransition");
		Map ruleMap = null;
        try
        {
            // Builds a one-entry map of rule id to lock version. Any failure, such as a null id or
            // lock version, becomes a missing-rule-id error.
            ruleMap = tokenize( rule.getId().toString(), rule.getLockVersion().toString());
        } 
        catch (Exception e)
        {
            throw new ApplicationException( new ResourceEntry( "rules.appException.ruleActions.ruleIDMissing.txt" ) );
        }
        WorkflowDetail details = new WorkflowDetail();

        details.setSource("Testing");
        details.setDestination("Coding");
        if ( _authorizationManager == null )
        {
            _authorizationManager = (AuthorizationManager) _appRegistry.getBean( "authorizationManager" );
        }
        try
        {
            // The transition uses the user's working business unit, while createVersion uses each
            // rule's own business unit.
            Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
            String noteText = ResourceBundleUtil.getString( "fcm.models.moveToCoding.txt" );
            _ruleWorkflowService.updateStateWithOptimisticCheck(ruleMap, details, req.getLocales(), businessUnitId, noteText );
        } 
        catch(RuleSyntaxException e)
        {
            RuleItem ruleItem = e.getRule();
            setSyntaxErrorFailureMessagesForListView( redirect, ruleItem.getName(), "" + ruleItem.getVersion(), e, req.getLocales() );
        }
        catch(OptimisticLockException e)
        {
            setOptimisticLockFailureMessagesForMultiSelectList( redirect, e, req.getLocales() );
            return redirect;
        }
        catch(ServiceException e)
        {
            setWorkflowChangeFailureMessages( redirect, e, req.getLocales() );
            return redirect;
        }
    
		return redirect;
	}
    

    /**
     * Pairs comma-separated rule ids with lock versions by position and stops at the shorter list.
     * "5,8" with "2,3" gives {5=2, 8=3}, "5,8" with "2" gives {5=2}, and a repeated id keeps its
     * last version.
     */
    private Map<Integer, Short> tokenize(String ruleIdStr, String lockVersionStr)
    {
        Map<Integer, Short> ruleMap = new HashMap<>();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");
        Integer ruleId = null;
        Short  lockVersion= null;

        while(ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens())
        {
            ruleId = new Integer(ruleIdtok.nextToken());
            lockVersion = new Short (lockVersiontok.nextToken());
            ruleMap.put(ruleId, lockVersion);
        }

        return ruleMap;
    }
    
    private void setSyntaxErrorFailureMessagesForListView( ActionRedirect redirect, String name, String version, RuleSyntaxException e, Enumeration<Locale> locales ) 
	{
		// The leading space separates this text from whatever the page prints before it.
		String errorMsg = " " + e.getLocalizedMessage( locales );
		
		redirect.addParameter( "confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg3.fmt.txt" );
		// Name and version are joined with "|" to fill the format message.
		redirect.addParameter( "confirmationMsgParams", name + "|" + version );
		redirect.addParameter( "errorMessage", StringUtils.getJavascriptSafeString( errorMsg ) );
		String errorDetails = StringUtils.getJavascriptSafeString(e.getErrorMessages());
		// Longer details are cut to 511 characters plus "...", 514 in all.
		if (errorDetails.length() > 512)
			errorDetails = errorDetails.substring(0, 511) + "...";
		redirect.addParameter( "errorDetails",  errorDetails);
	}

    private void setOptimisticLockFailureMessagesForMultiSelectList( ActionRedirect redirect,  ApplicationException e, Enumeration<Locale> locales)
    {
       	// createVersion treats this key as a stop signal after moveBackToCoding.
       	redirect.addParameter( "confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg2.txt" );
        redirect.addParameter( "errorMessage", StringUtils.getJavascriptSafeString( e.getLocalizedMessage( locales ) ) );
    }
    
    private void setWorkflowChangeFailureMessages( ActionRedirect redirect, ApplicationException e, Enumeration<Locale> locales )
    {
        // createVersion also stops when it finds this key after moveBackToCoding.
        redirect.addParameter( "confirmationMessage", "rules.ruleAction.opNotCompleted.txt" );
        redirect.addParameter( "errorMessage", StringUtils.getJavascriptSafeString( e.getLocalizedMessage( locales ) ) );
    }
    
    private void setOptimisticLockFailureMessagesForListView( ActionRedirect redirect, Integer id, String name, Short version, String message )
	{
		redirect.addParameter( "confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg1.fmt.txt" );
		// Name and version are joined with "|" for the format message; the message text is made
		// safe for JavaScript before it is added.
		redirect.addParameter( "confirmationMsgParams", name + "|" + version );
        redirect.addParameter( "errorMessage", StringUtils.getJavascriptSafeString( message ));
	}
}
