/*
 * Spring MVC controller for administering model scores (a model is a label, a model package, up to
 * ModelScore.MAX_SCORE_RESULTS result field ids and a set of org nodes) and for moving rules from
 * one model to another. The overview page, the definition page, save and delete share state
 * through two session attributes: "sa_modelScore" picks the entry selected in the overview tree,
 * and "modelScore" holds the model shown on the definition page. An unsaved model exists only in
 * the session and has id -1 until saveModel persists it. Most actions need the UPDTMOD privilege
 * and redirect back to the overview or definition page with message keys. moveModelRules instead
 * needs UPDTRULE and rewrites rule code from the old model's first score field to the new model's.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.controller;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * One instance serves all requests, so its service fields are shared. Per-user state lives only in
 * the HTTP session and request, never in fields, except for _authorizationManager, which every
 * privilege check assigns again.
 */
@Controller
public class ModelAdminActions
{
    /*============================================================================================================*/
    /*                                                        Fields                                              */
	/*============================================================================================================*/
	
	/**
	 * Logger for FCM administrative audit logging  
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Manager.ModelActions");
	/**
	 * Declared but not used by any method here; all logging goes through the audit logger.
	 */
	private final static Logger log = LogManager.getLogger(ModelAdminActions.class);
    private AppRegistry  _appRegistry;

    private AuthorizationManager _authorizationManager; 

    private ModelScoreService _modelScoreService;
	
    private RuleRepositoryService   _ruleReposService;
    private RulesService            _rulesService;
    private RuleWorkflowService     _ruleWorkflowService;
    
    /**
     * Resolved once when the controller is built and used to look up localized text for labels,
     * notes and error messages.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	
    /**
     * Method construction
     * Sets up the service layer for access later
     */
	public ModelAdminActions()
	{
		// Avoid multiple get calls to retrieve app registry
		_appRegistry            = AppRegistryFactory.getAppRegistry();
		// Services are fetched by bean name from the application registry, not injected, so the
		// bean names must match the registry's configuration.
		_modelScoreService      = (ModelScoreService) _appRegistry.getBean("modelScoreService");
		_ruleReposService       = (RuleRepositoryService) _appRegistry.getBean("ruleRepositoryService");
		_rulesService           = (RulesService) _appRegistry.getBean("rulesService");
		_ruleWorkflowService    = (RuleWorkflowService) _appRegistry.getBean("ruleWorkflowService");
		_authorizationManager   = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
	}

    /*============================================================================================================*/
    /*                                                      Public Methods                                        */
	/*============================================================================================================*/
	
	/**
	 * Lists the models in the system for display in the models
	 * overview page.
	 */
	@RequestMapping("/listModelTree.action")
	public String listModelTree(HttpServletRequest req,HttpServletResponse res)
	throws ApplicationException
	{
		//First check if user is an authorized modelScore manager
		checkForModelPrivilege("ModelAdminActions.listModelTree");
		
		//Get list of existing ModelScores.
		List<ModelScore> scoreModels = _modelScoreService.getAllModels(null);
		
		// Creates a session if none exists, because the selected model is read from it.
		HttpSession session = req.getSession();
		boolean isNewModel  = false;
		ModelScore sa_modelScore = (ModelScore)session.getAttribute("sa_modelScore");
		// An id of -1 marks the unsaved model that createModel put in the session. It is not
		// returned by getAllModels, so it is appended to the tree to keep it visible until it is
		// saved or deleted.
		if (sa_modelScore != null && sa_modelScore.getId() == -1)
		{isNewModel = true;}
		
		if (isNewModel) {
			scoreModels.add(sa_modelScore);
		}
		req.setAttribute("modelScores",scoreModels);
		
		// The selection is taken from the request parameter first, then a request attribute, then
		// the session model. For example, with no parameter or attribute and an unsaved session
		// model, the tree selects "-1".
		String sa_modelScoreId = req.getParameter("sa_modelScoreId");
		if (sa_modelScoreId == null)
		{
		    sa_modelScoreId = (String)req.getAttribute("sa_modelScoreId");
		}
		
		if (sa_modelScoreId == null)
		{
		    // This is done so that the startup page displays the last selected scoreModel
		    ModelScore modelScore = (ModelScore)session.getAttribute("sa_modelScore");
		    if (modelScore != null)
			{
		        if (isNewModel) {
		        	sa_modelScoreId = "-1";
		        }else {
		        	sa_modelScoreId = Long.toString(modelScore.getId());		        
		        }
			}
		}
		
		if (sa_modelScoreId != null)
		{
			req.setAttribute("sa_modelScoreId",sa_modelScoreId);			
		}
		
		try {
			// Get packages that has not been assigned to a model
			List<String> availModelPackages = _modelScoreService.getPackagesNotInUse(null);
			// New models can only be offered while at least one package is not yet assigned to a
			// model.
			req.setAttribute("canNewModel", !availModelPackages.isEmpty());
			WebUtil.setParametersAsAttributes(req, new String[]{"method"});
		}catch (Exception e) {
	        audit.error("Failed to get packages not in use") ;			
			req.setAttribute("undefinedLocation", "fcm.models.undefinedLocation.txt");
			req.setAttribute("lockingError", Boolean.TRUE);
		}
    	return "fcmModelOverview";       					        
	} // listModelTree
	
	/**
	 * Request to create a new modelScore
	 */
    @Audit(action="CREATE")    
    @RequestMapping("/createModel.action")
    @CSRFProtect
	public String createModel(HttpServletRequest req,HttpServletResponse res)
	throws ApplicationException
	{		
		// Nothing is written to storage here; the new model exists only in the session until
		// saveModel is called with id -1.
		checkForModelPrivilege("ModelAdminActions.createModel");

	    audit.debug("Creating a model ... ");
	    ModelScore newModelScore = new ModelScore();
	    StringBuffer label = new StringBuffer();
	    String newLabel = resourceBundleUtil.getString("fcm.models.overview.model.txt",
	            Collections.list(req.getLocales()));
	    
	    // The label is the localized word plus " -" plus the UTC time in milliseconds, cut to 20
	    // characters. For a five-character word and a 13-digit time, "xxxxx -" + 13 digits is
	    // exactly 20 and fits; a longer word loses trailing digits of the time.
	    long time       = DateUtil.currentTimeInMillisUTC();
	    label.append(newLabel + " -" + time);
	    if(label.length() > 20)
	    {
	        label.setLength(20);
	    }
		newModelScore.setLabel(label.toString());
	    newModelScore.setId(-1L);
		
	    HttpSession session = req.getSession();
	    // Both session keys are set: "sa_modelScore" makes listModelTree show and select the new
	    // entry, and "modelScore" is what modifyModel reads for id -1.
	    session.setAttribute("sa_modelScore", newModelScore);
	    session.setAttribute("modelScore", newModelScore);

		return "redirect:/listModelTree.action";
	}
	
	/**
	 * Deletes the modelScore specified by 'id'
	 */
    @Audit(action="DELETE")
    @RequestMapping("/deleteModel.action")
    @CSRFProtect
	public ModelAndView deleteModel(HttpServletRequest req,HttpServletResponse res)
	throws ApplicationException
	{
		//Check privileges
		checkForModelPrivilege("ModelAdminActions.deleteModel");

		// The label parameter is used only in the audit message. The name shown to the user comes
		// from the stored model.
		String id           = req.getParameter("id");
		String label        = req.getParameter("label");
        audit.debug("Deleting model {id:{}} ... ", id);

        
		if (id == null)
		{
			throw new ApplicationException(new ResourceEntry("fcm.exp.model.idMissing.txt"));
		}
        ModelAndView mav =  new ModelAndView("redirect:/listModelTree.action");
        
        HttpSession session = req.getSession();
        
        // An id of "-1" is the unsaved session model, so no service call is made; only the session
        // attribute is cleared below.
        if (!"-1".equals(id))
		{
        	ModelScore modelScore = new ModelScore();        	
        	modelScore.setId((Long.parseLong(id)));
	        if (modelScore != null)
			{
		    	try 
		    	{
		    		modelScore  = _modelScoreService.getModelScore(Long.parseLong(id));	        				    
		        	//Check if model is associated with any rules in production
					List scoreRules = (List)modelScore.getScoreRules();  
		            for(int i = 0; i < scoreRules.size(); i++) 
		            {
		                Map rule = (Map)scoreRules.get(i);  
		                if ("Production".equals(rule.get("RULE_STATE"))) 
		                {
		                	mav.addObject("errorMessage", resourceBundleUtil.getString(
		                			"fcm.models.js.doDeleteModelAction.alert1.txt", req.getLocales()));
							return mav; 		                    
		                }
		            }//for

	            	//Now delete the existing modelScore
		        	_modelScoreService.deleteModelScore(modelScore);	        
		        	// The confirmation carries a message key plus the label as its parameter,
		        	// which the redirected page formats.
		        	mav.addObject("confirmationMessage","fcm.models.deleteModel.success.fmt.txt");
		        	mav.addObject("confirmationMsgParams", modelScore.getLabel());

			        audit.warn("Deleted modelScore {id:{}, label:{}}.", id, label);   
		    	} catch (Exception e) {
			        audit.error("Failed to delete modelScore {id:{}, label:{}} unexpectedly.", modelScore.getId(), modelScore.getLabel());   
			        mav.addObject("sa_modelScoreId", new Long(modelScore.getId()));
					mav.addObject("confirmationMessage","fcm.models.deleteModel.notDeleted.txt");
					mav.addObject("errorMessage", e.getLocalizedMessage());
					mav.addObject("lockingError", Boolean.TRUE);
					return mav;
		    	}	        	
			}//if
		}//if
		//Remove any modelScore information that is cached in the session to avoid errors.
		session.removeAttribute("sa_modelScore");
		return mav;
	}	

	/**
	 * Displays the definition of the model specified by 'id'
	 */
    @Audit(action="VIEW")
    @RequestMapping("/modifyModel.action")
    public String modifyModel(HttpServletRequest req,HttpServletResponse res)
    		throws ApplicationException, IOException
    {

        // Although audited as VIEW, this still needs UPDTMOD, because the page it renders is the
        // edit form.
        checkForModelPrivilege("ModelAdminActions.modifyModel");

        HttpSession session = req.getSession();

        String nodeId = req.getParameter("id");

        audit.debug("Viewing model {id:{}} ... ", nodeId);
        
        if (nodeId == null)
        {
            throw new ApplicationException(new ResourceEntry("fcm.appException.modelScoreActions.modelIdMissing.txt"));
        }

        // The score field list is set for both new and existing models, since the form's field
        // selectors need it either way.
        boolean isNewModel = false;
        req.setAttribute("scoreFields", _modelScoreService.getScoreFields());
        if ("-1".equals(nodeId))
        {
            isNewModel = true;
            // The session "modelScore" may still hold a model viewed earlier, because the
            // existing-model branch below stores it there. In that case it is reset to an empty
            // model with id -1, so the form for a new model does not show another model's data.
            ModelScore newModelScore = (ModelScore)session.getAttribute("modelScore");
    	    if(newModelScore.getId() != -1)
    	    {
    	        newModelScore.setId(-1L);
                newModelScore.setModel(null);
                newModelScore.setMultiOrgNodes(null);
                newModelScore.setLabel(null);
                newModelScore.setModelScores(null);
                session.setAttribute("modelScore", newModelScore);
    	    }
        }// new Model

        if (!isNewModel)
        {
			// get the ModelScore data
			ModelScore modelScore = _modelScoreService.getModelScore(new Long(nodeId));
        	session.setAttribute("modelScore",modelScore);
        	
        	req.setAttribute("models", _modelScoreService.getAllModels(modelScore.getId()));
        	
        	//Retrieve the score field values for each package 
        	List model = new ArrayList();
        	model.add(modelScore.getModel());
        	req.setAttribute("scoreLabelsPerPackage", _modelScoreService.getScoreResultsPerPackage(model, req.getLocale()));

	        audit.info("Viewed model {id:{}, name:{}}.", modelScore.getId(), modelScore.getLabel());
        }//if

        try {
            // Get packages that has not been assigned to a model
            List modelsNotInUse = _modelScoreService.getPackagesNotInUse(nodeId);
            req.setAttribute("availableModelPackages", modelsNotInUse);
            
            //set the scoreLabelsPerPackage attribute data
            if ("-1".equals(nodeId))
            	req.setAttribute("scoreLabelsPerPackage", _modelScoreService.getScoreResultsPerPackage(modelsNotInUse, req.getLocale()));
            
            // Copies the "method" and "id" request parameters into request attributes for the
            // view.
            WebUtil.setParametersAsAttributes(req, new String[]{"method", "id"});

		}catch (Exception e) {
	        audit.error("Failed to get packages not in use") ;			
			req.setAttribute("confirmationMessage", "fcm.models.undefinedLocation.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage());
			req.setAttribute("lockingError", Boolean.TRUE);
		}    	
    	return "fcmModelDefinition";    	
    }// modifyModel()
    
	/**
	 * Saves or updates the ModelScore specified by 'id'.
	 */
    @Audit(action="UPDATE")    
    @RequestMapping(value="/saveModel.action", method=RequestMethod.POST )
    @CSRFProtect
	public ModelAndView saveModel(HttpServletRequest req,HttpServletResponse res)
	throws ApplicationException 
	{
		//Check privileges
		checkForModelPrivilege("ModelAdminActions.saveModel");

        // The id must be numeric; "-1" is sent for a model that has not been saved yet, and the
        // lookup then gives null, so a fresh ModelScore is filled instead.
        Long id          = Long.parseLong(req.getParameter("id"));
        ModelScore modelScore = _modelScoreService.getModelScore(id);
        if (modelScore == null) {
        	modelScore = new ModelScore();       	
        }
        
        boolean isNewModel = false;
        if ("-1".equals(req.getParameter("id")))
        {
            isNewModel = true;
        }
        if(!isNewModel)
        {
        	// Only an existing model carries a lock version from the form. The service compares it
        	// with the stored version on save, which is what can raise the locking error handled
        	// below.
        	short lockVersion           = Short.parseShort(req.getParameter("lockVersion"));                
	        modelScore.setLockVersion(lockVersion);
	        audit.debug("Saving model {id:{}} ... ", id);        
        }
        String label = req.getParameter("label");
        String model = req.getParameter("model");

    	// Form fields are numbered from 1 but result slots from 0. For example, scoreId_2=15 calls
    	// setResultFieldId(1, 15). A blank or missing field leaves that slot as it was on the
    	// loaded model.
    	for(int ii = 1; ii <= ModelScore.MAX_SCORE_RESULTS; ii++) {
        	String scoreFieldId = req.getParameter("scoreId_" + ii );
    		if (!StringUtil.isEmpty(scoreFieldId)) {
    			Integer fieldId = Integer.parseInt(scoreFieldId); 
    			modelScore.setResultFieldId(ii - 1, fieldId);
    		}// if
    	}// for
        modelScore.setLabel(label);
        modelScore.setModel(model);       	
	        
        //Get the selected org nodes in the table
        String[] multiOrgSels = req.getParameterValues("multiOrgSels");
        
        // Org node ids arrive as repeated "multiOrgSels" values and are converted to Integers.
        // When none are sent, an empty list is set.
        List multiOrgSelsInt = new ArrayList();                
        if (multiOrgSels != null) {
	        for (int i=0; i < multiOrgSels.length; i++) {
	        	multiOrgSelsInt.add(Integer.parseInt(multiOrgSels[i]));
	        }// for
        }// if
	    modelScore.setMultiOrgNodeIds(multiOrgSelsInt);
                
        try
        {
	        if (!isNewModel) {
	        	//Now update the existing modelScore
	        	_modelScoreService.saveModelScore(modelScore);	        	
	        }else {
	        	// createModelScore does not hand back the stored model here, so it is read again
	        	// by its label to get the id that the redirect and the session need.
	        	_modelScoreService.createModelScore(modelScore);
	        	modelScore = _modelScoreService.getModelScoreByName(modelScore.getLabel());
	        	// Replacing the session "sa_modelScore" with the stored model stops listModelTree
	        	// from showing the id -1 placeholder and makes it select the saved model.
	        	req.getSession().setAttribute("sa_modelScore", modelScore);
	        }
			// On success the browser is redirected to the definition page for the saved id, with
			// the confirmation key and the label as its parameter.
			ModelAndView mav =  new ModelAndView("redirect:/modifyModel.action");
		    mav.addObject("confirmationMessage","fcm.models.saveModel.success.fmt.txt");
	        mav.addObject("confirmationMsgParams", label);
			mav.addObject("id",modelScore.getId());

	        audit.warn("Saved model {id:{}, name:{}}.", modelScore.getId(), modelScore.getLabel());        
	        
	        return mav;
        }catch(Exception e) {
	        audit.error("Failed to save model {id:{}, name:{}} unexpectedly.", modelScore.getId(), modelScore.getLabel());
			req.setAttribute("confirmationMessage","fcm.models.saveModel.notSaved.fmt.txt");
	        req.setAttribute("confirmationMsgParams", label);
			req.setAttribute("errorMessage",e.getLocalizedMessage());
			req.setAttribute("lockingError", Boolean.TRUE);
			req.setAttribute("modelScore",modelScore);
			return new ModelAndView("fcmModelDefinition");
        }//catch
	}// saveModel

    /*============================================================================================================*/
    /*                                                 Private Methods                                            */
	/*============================================================================================================*/

    /**
     * Check for modelScore privileges
     * @param noteLocation the location reported when the user is not authorized
     */
    private void checkForModelPrivilege(String noteLocation) throws AuthorizationException
    {
    	// The manager is looked up again on every check (the constructor first assigns the field).
    	// moveBackToCoding reads that field.
    	_authorizationManager = (AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
        // UPDTMOD is the single privilege checked for every model action that calls this. The
        // caller's location string becomes the message parameter of the authorization error.
        if(!_authorizationManager.isAuthorizedForPrivilege("UPDTMOD"))
        {
            throw new AuthorizationException(new ResourceEntry("rules.privilege.unauthorized.for.service.fmt.txt", new String[]{noteLocation}));
        }

    } // checkForModelPrivilege
    
    /**
     * Accepts GET as well as POST, and in addition runs the CSRF aspect on the request itself
     * before any work is done.
     */
    @RequestMapping(value="/moveModelRules.action", method={RequestMethod.POST, RequestMethod.GET})
    @CSRFProtect
    public ModelAndView moveModelRules(HttpServletRequest req,HttpServletResponse res)
    throws ApplicationException, IOException
    {
        CSRFProtectionAspect.aspectOf().adviseSpringMVCActionMethod(req, res);
    	ModelAndView mav =  new ModelAndView("redirect:/modifyModel.action");

    	// Moving rules needs the rule update privilege UPDTRULE through the rules service, not the
    	// model privilege checked elsewhere.
    	_rulesService.checkForPrivilege("UPDTRULE", "ModelAdminActions.moveModelRules");

        // idList and lockVersionList are parallel comma-separated lists. For example, "12,40" with
        // "3,1" means rule 12 at lock version 3 and rule 40 at lock version 1.
        String ruleIdStr          = req.getParameter("idList");
        String lockVersionStr     = req.getParameter("lockVersionList");
        
        //Get ModelScore ID's from GUI.
        String oldModelIdStr		= req.getParameter("oldModelId");
        Long oldModelId			= Long.parseLong(oldModelIdStr);
        String newModelIdStr		= req.getParameter("newModelId");
        Long newModelId			= Long.parseLong(newModelIdStr);

		//Get only the first fields for each model
		String oldField 		= _modelScoreService.getFieldName(oldModelId);
        ModelScore oldModel		= _modelScoreService.getModelScore(oldModelId);	        				    
        Integer oldFieldId		= oldModel.getResultFieldId(0);
        
		String newField 		= _modelScoreService.getFieldName(newModelId);
        ModelScore newModel		= _modelScoreService.getModelScore(newModelId);	        				    
		Integer newFieldId		= newModel.getResultFieldId(0);
		
		//Was the replacement of "Coding", and "Testing" rules requested
		String replaceExisting	= req.getParameter("replaceExisting");

		// Whatever happens, the redirect goes back to the definition page of the model the rules
		// are moved from.
		mav.addObject("id",oldModelId);
        
        // A blank id list becomes empty strings, so the tokenizer yields no ids and the method
        // returns the redirect without changes.
        if(StringUtil.isEmptyIgnoreSpace(ruleIdStr))
        {
        	ruleIdStr           = "";
        	lockVersionStr      = "";
        }
        List ruleIds = new ArrayList();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        while(ruleIdtok.hasMoreTokens())
        {
        	ruleIds.add(Integer.valueOf(ruleIdtok.nextToken()));
        }
        
        
        if (ruleIds.size() > 0) 
        {
			RuleItem rule;
			// The returned list is read by position against ruleIds, so a null entry at index i
			// means the rule with the i-th requested id was not found. That id and its submitted
			// lock version are reported, and processing stops.
			List ruleItems = _ruleReposService.getRuleItems(ruleIds);
			for (int i = 0; i < ruleItems.size(); i++) 
			{
				rule = (RuleItem)ruleItems.get(i);
				if (rule == null) 
				{
					Integer missingId = (Integer)ruleIds.get(i);
					setOptimisticLockFailureMessagesForListView(mav, missingId, String.valueOf(missingId), tokenize(ruleIdStr, lockVersionStr).get(missingId), 
							resourceBundleUtil.getString("rules.ruleAction.ruleVersionChanged.txt", req.getLocales()));
					return mav;
				}
				// Only the presence of the parameter matters, not its value.
				if (replaceExisting != null) 
				{
					try 
					{
						// Trash any Coding or Testing versions that block this rule
						List blockingRules = _ruleWorkflowService.getBlockingRules(rule, new Workflow[]{Workflow.CODING, Workflow.TESTING});
						// Coding and Testing versions that block this rule are both moved to
						// trash, each under its own business unit.
						for (int k = 0; k < blockingRules.size(); k++) 
						{
							RuleItemImpl blockingRule = (RuleItemImpl)blockingRules.get(k);
							if ("Coding".equals(blockingRule.getWorkflowState())) 
							{
								_ruleWorkflowService.updateStateToTrash(blockingRule, blockingRule.getBusinessUnitId());									
						    }
							else if ("Testing".equals(blockingRule.getWorkflowState())) 
							{
								_ruleWorkflowService.updateStateToTrash(blockingRule, blockingRule.getBusinessUnitId());
						    }
						}//for loop
					}
					catch (OptimisticLockException e) 
					{
						setOptimisticLockFailureMessagesForListView(mav, rule.getId(), rule.getName(), Short.parseShort(String.valueOf(rule.getVersion())), e.getLocalizedMessage(req.getLocales()));
						return mav;
					}// catch
					catch (ServiceException e) 
					{
						setWorkflowChangeFailureMessages(mav, e, req.getLocales());
						return mav;
					}// catch
				}//end of replaceExisting

				//Following from rule list view for "production" & "Testing" rules
				if (rule.getWorkflow() == Workflow.PRODUCTION) 
				{
					try 
					{
						//Get the rule description to be tagged on to the 'Note' field in the version history table
						ModelScore newModelScore = _modelScoreService.getModelScore(newModelId);		
						String noteMessage = resourceBundleUtil.getString("fcm.models.createVersionNote.fmt.txt",
								new String[]{Integer.toString(rule.getVersion().intValue()), newModelScore.getLabel()}, req.getLocales());
						WorkflowChangeResponse response = _ruleWorkflowService.createVersion(rule, req.getLocales(), rule.getBusinessUnitId(), noteMessage);

						// New scoreModelId, so reset the code and update the rule			            							
						if (response != null) 
						{
							List rules = response.getRules();
							for(int j = 0; j < rules.size(); j++)
							{
								RuleItem newRule = (RuleItem)rules.get(j);
								String oldCode = newRule.getCode();
								// Matches the old field name as a whole word in any letter case.
								// newField is a replacement string, so a $ or \ in it is read as a
								// group reference or an escape.
								String newCode = oldCode.replaceAll("(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField);
								newRule.setCode(newCode);
									
								if (newRule.isGuidedRule()) 
								{
									try 
									{
										String grJson = newRule.getExpressionJson();
										grJson = grJson.replaceAll("(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField);
										// The field id is replaced only when no further digit
										// follows. For example, with ids 3 and 7, "fieldId":3
										// becomes "fieldId":7, but "fieldId":35 is left alone.
										grJson = grJson.replaceAll("(?i)" + Pattern.quote("\"fieldId\":" + oldFieldId.toString()) + "(?![0-9])", "\"fieldId\":" + newFieldId.toString());
										newRule.setExpressionJson(grJson);
									} 
									catch (ExpressionException e) 
									{
										setWorkflowChangeFailureMessages(mav, new ServiceException(e.getLocalizedMessage(), e), req.getLocales());
										return mav;
									} // catch
								} // if isGuidedRule												
								// Saves the rewritten rule and moves its model link from
								// oldModelId to newModelId.
								_ruleReposService.saveNewRuleModelScore(newRule, oldModelId, newModelId);
							}// for Loop	
						}// if (response != null)
						
						//setting the attributes for the "Rule Created" message
						mav.addObject("confirmationMessage","fcm.models.createVersion.success.txt");                    
					}
					catch (OptimisticLockException e) {
						setOptimisticLockFailureMessagesForListView(mav, rule.getId(), rule.getName(), Short.parseShort(String.valueOf(rule.getVersion())), e.getLocalizedMessage(req.getLocales()));
						return mav;
					}// catch
					catch (ServiceException e) {
						setWorkflowChangeFailureMessages(mav, e, req.getLocales());
						return mav;
					}// catch
				}
        	
				// A Testing rule is first moved back to Coding and then edited in place, without a
				// new version. Rules in any other workflow are changed only by the replaceExisting
				// step.
				if (rule.getWorkflow() == Workflow.TESTING) 
				{
					try
					{
						mav = moveBackToCoding(rule, req, mav);
						// moveBackToCoding reports lock and workflow failures through the model's
						// confirmation key, not by throwing. These two keys are checked so the
						// code rewrite is skipped when the move failed.
						Object moveMsg = mav.getModel().get("confirmationMessage");
						if ("rules.ruleAction.ruleNotUpdatedMsg2.txt".equals(moveMsg) || "rules.ruleAction.opNotCompleted.txt".equals(moveMsg))
						{
							return mav;
						}
                    
						String oldCode = rule.getCode();
						String newCode = oldCode.replaceAll("(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField);

						rule.setCode(newCode);
                	
						if (rule.isGuidedRule()) 
						{
							try 
							{
								String grJson = rule.getExpressionJson();
								grJson = grJson.replaceAll("(?i)(?<!\\w)" + Pattern.quote(oldField) + "(?!\\w)", newField);
								grJson = grJson.replaceAll("(?i)" + Pattern.quote("\"fieldId\":" + oldFieldId.toString()) + "(?![0-9])", "\"fieldId\":" + newFieldId.toString());
								rule.setExpressionJson(grJson);
							} 
							catch (ExpressionException e) 
							{
								setWorkflowChangeFailureMessages(mav, new ServiceException(e.getLocalizedMessage(), e), req.getLocales());
								return mav;
							}// catch
						}// if
						_ruleReposService.saveNewRuleModelScore(rule, oldModelId, newModelId);
					}// try
					catch (ServiceException e1)
					{
						setWorkflowChangeFailureMessages(mav, e1, req.getLocales());
						return mav;
					} 
					// The confirmation is set only after the rule has been moved and saved with
					// the new model.
					mav.addObject("confirmationMessage", "fcm.models.createVersion.success.txt");
				}
			}// for Loop
        }
		return mav;
	} // moveModelRules	
	
	  /**
     * Moves a single rule from Testing back to Coding
     *
     * @param rule the rule to move
     * @param req the http request
     */
    private ModelAndView moveBackToCoding(RuleItem rule, HttpServletRequest req, ModelAndView mav) 
    throws ApplicationException
    {
    	// The workflow service takes a map of rule id to lock version, so the single rule is
    	// wrapped in a one-entry map.
    	Map<Integer, Short> ruleMap  = null;
    	
		try
		{
			ruleMap = tokenize(rule.getId().toString(), rule.getLockVersion().toString());		
		}
		catch (Exception e) 
		{
			// A rule without an id or lock version cannot be put into the map, and this is
			// reported as a missing rule id.
			throw new ApplicationException(new ResourceEntry("rules.appException.ruleActions.ruleIDMissing.txt"));
		}
	    WorkflowDetail details = new WorkflowDetail();
	    // The transition is fixed from Testing to Coding; the service is asked to check the lock
	    // version before the change.
	    details.setSource("Testing");
	    details.setDestination("Coding");
		try
		{
            //Change the workflow State for this rule
			Long businessUnitId = _authorizationManager.getWorkingBusinessUnitItem().getBuId();
            String noteText = resourceBundleUtil.getString("fcm.models.moveToCoding.txt");
            _ruleWorkflowService.updateStateWithOptimisticCheck(ruleMap, details, req.getLocales(), businessUnitId,
			        noteText);
		} // catch
        catch (RuleSyntaxException e)
        {
        	RuleItem ruleItem = e.getRule();

        	// A syntax failure writes its messages into the model and falls through to return
        	// normally. The caller does not treat its message key as a failure.
        	setSyntaxErrorFailureMessagesForListView(mav, ruleItem.getName(), ruleItem.getVersion()+"", e,
                    req.getLocales());
        } // catch
		catch (OptimisticLockException e)
		{
		    setOptimisticLockFailureMessagesForMultiSelectList(mav, e, req.getLocales());
			return mav;
		} // catch
		catch (ServiceException e)
		{
			setWorkflowChangeFailureMessages(mav, e, req.getLocales());
			return mav;
		} // catch
        
        return mav;
    }// moveBackToCoding    
    
    /**
     * Takes two delimited strings and makes a Map
     *
     * @param ruleIdStr tokens of rule ids
     * @param lockVersionStr tokens of lock versions
     * @return a Map of the two strings mapped together
     */
    private Map<Integer, Short> tokenize(String ruleIdStr, String lockVersionStr)
    {
    	// Ids and lock versions are paired by position, and pairing stops at the end of the
    	// shorter list. For example, "4,9" with "2,5" gives {4=2, 9=5}. A repeated id keeps its
    	// last lock version, and a non-numeric token throws NumberFormatException.
    	Map<Integer, Short> ruleMap = new HashMap<Integer, Short>();
        StringTokenizer ruleIdtok = new StringTokenizer(ruleIdStr, ",");
        StringTokenizer lockVersiontok = new StringTokenizer(lockVersionStr, ",");
        while(ruleIdtok.hasMoreTokens() && lockVersiontok.hasMoreTokens())
        {
        	Integer ruleId = new Integer(ruleIdtok.nextToken());
        	Short lockVersion = new Short(lockVersiontok.nextToken());
        	ruleMap.put(ruleId, lockVersion);
        }
        return ruleMap;
    }// tokenize    

    /**
     * Sets required intermediate model attributes for display in response to rule conversion/save error.
     */
    private void setSyntaxErrorFailureMessagesForListView(ModelAndView mav, String name, String version,
            RuleSyntaxException exception, Enumeration<Locale> locales)
    {
        // The leading space separates the localized message from the text the page puts before it.
        String errorMsg = " " + exception.getLocalizedMessage(locales);
        mav.addObject("confirmationMessage",
                      "rules.ruleAction.ruleNotUpdatedMsg3.fmt.txt");
        // Name and version are joined with the control character U+001F, which the page uses to
        // split the message parameters.
        mav.addObject("confirmationMsgParams", name + (char)Integer.parseInt("1F", 16) + version);
        mav.addObject("errorMessage",StringUtils.getJavascriptSafeString(errorMsg));

        String errorDetails = exception.getErrorMessages();
        errorDetails = StringUtils.getJavascriptSafeString(errorDetails);
        // Long detail text is cut to its first 511 characters plus "...". For example, 600
        // characters become 514.
        if(errorDetails.length() > 512)
        {
            errorDetails = errorDetails.substring(0, 511) + "...";
        }
        mav.addObject("errorDetails",errorDetails);
    }

    /**
     * Sets required intermediate model attributes for display in response to optimistic lock failure.
     */
    private void setOptimisticLockFailureMessagesForMultiSelectList(ModelAndView mav, ApplicationException e,
            Enumeration<Locale> locales)
    {
        // Used for the multi-select move path; this key is one of the two that moveModelRules
        // checks to stop processing.
        mav.addObject("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg2.txt");
        mav.addObject("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(locales)));
    }

    /**
     * Sets required intermediate attributes for a model indicator the workflow change has failed.
     */
    private void setWorkflowChangeFailureMessages(ModelAndView mav, ApplicationException e,
            Enumeration<Locale> locales)
    {
        // This is the other key that moveModelRules checks after moveBackToCoding to stop
        // processing. It is also set directly for trash, version and JSON failures.
        mav.addObject("confirmationMessage", "rules.ruleAction.opNotCompleted.txt");
        mav.addObject("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage(locales)));
    }

    /**
     * Sets required intermediate model attributes for display in response to optimistic lock failure.
     */
    private void setOptimisticLockFailureMessagesForListView(ModelAndView mav, Integer id, String name,
            Short version, String message)
    {
        // The rule name and version go into the confirmation parameters with the same U+001F
        // separator as the syntax-error message, and the lock message is made safe for JavaScript.
        mav.addObject("confirmationMessage", "rules.ruleAction.ruleNotUpdatedMsg1.fmt.txt");
        mav.addObject("confirmationMsgParams", name + (char)Integer.parseInt("1F", 16) + version);
        mav.addObject("errorMessage", StringUtils.getJavascriptSafeString(message));
    }
    	
}// ModelAdminActions
