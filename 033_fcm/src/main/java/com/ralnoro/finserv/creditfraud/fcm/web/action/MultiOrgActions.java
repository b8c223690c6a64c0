package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.service.Model;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.web.form.MultiOrgDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

public class MultiOrgActions extends DispatchAction {
    
    private static final Log log = LogFactory.getLog(MultiOrgActions.class);
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    private AuthorizationManager _authorizationManager;
    private MultiOrgService _multiOrgService = (MultiOrgService)
            _appRegistry.getBean("multiorgService");

	private static final String TREE_SELECTED_NODE = "treeSelectedNode";
	private static final String TREE_SELECTED_MULTIORG = "treeSelectedMultiorg";
    private static final String TREE_SELECTED_MODEL = "treeSelectedModel";
	private static final String TREE_VIEW = "treeView";
	private static final String LIST_NODES = "listNodes";
	private static final String VIEW_NODE = "viewNode";
	private static final String VIEW_MODEL = "viewModel";
	private static final String DEFINE_NODE = "defineNode";
	private static final String DEFINE_MODEL = "defineModel";
    
    /**
     * Returns a list of all mult-org nodes that have been defined.
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */
    public ActionForward listNodes(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        checkForModelPrivilege("MultiOrgAction.listNodes");
        
        ActionForward forward;
        
        // collect a list of all multi-org nodes in the system
        MultiOrgNode root = _multiOrgService.getHierarchy();
        
        if (root == null) {
            // no multi-org nodes defined
            log.debug("No multi org nodes found.");
            
        } else {
            List nodes = _getNodeList(root);
            req.setAttribute("multiorgNodes", nodes);
        }
        
        // collect a list of all models in the system
        List models = _multiOrgService.getModels();
        req.setAttribute("models", models);
        
        // copy request parameters into attributes
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        
        // forward to the tree view
        forward = mapping.findForward(MultiOrgActions.TREE_VIEW);
		return forward;
    }

    /**
     * Adds a new node to the mult-org hierachy. The ID of the parent node
     * should be received as a request parameter. The listNodes() action is
     * called on exit.
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward createNode(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
      CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		checkForModelPrivilege("MultiOrgAction.createNode");

        String parentId = req.getParameter("parentId");
        
        if (StringUtil.isEmpty(parentId)) {
            throw new ApplicationException(
                new ResourceEntry("fcm.appException.multiOrgActions.nodeIdMissing.txt"));
        }

        MultiOrgNode newNode = _multiOrgService.createNode(new Integer(parentId));
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_NODES));
        redirect.addParameter(MultiOrgActions.TREE_SELECTED_MULTIORG, newNode.getId());    
        
        return redirect;
    }

    /**
     * Creates a new Model 
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param request
     *            HTTP request
     * @param response
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward createModel(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ApplicationException {
      CSRFProtectionAspect.aspectOf().adviseActionMethod(request);
		checkForModelPrivilege("MultiOrgAction.createModel");

        Model newModel = _multiOrgService.createModel();
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_NODES));
        redirect.addParameter(MultiOrgActions.TREE_SELECTED_MODEL, new Long(newModel.getId()));
        
        return redirect;
    }

    /**
     * Deletes existing node from the mult-org hierachy. The ID of the node to
     * be deleted should be passed as a request parameter. The listNodes()
     * action is called on exit.
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */ 
    @CSRFProtect
    public ActionForward deleteNode(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        checkForModelPrivilege("MultiOrgAction.deleteNode");
        
        String nodeId = req.getParameter("id");
        String nodeVersion = req.getParameter("version");
        String nodeName = req.getParameter("name");
        
        if (nodeId == null) {
            throw new ApplicationException(
                    new ResourceEntry("fcm.appException.multiOrgActions.orgIdMissing.txt"));
        }
        MultiOrgNode node = new MultiOrgNode(true);
        node.setId(Integer.parseInt(nodeId));
        node.setVersion(Integer.parseInt(nodeVersion));
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_NODES));
                 
        try {
            _multiOrgService.deleteNode(node);
        } catch(OptimisticLockException e) {
            redirect.addParameter(MultiOrgActions.TREE_SELECTED_NODE, nodeId);
            redirect.addParameter("confirmationMessage", "fcm.multiorg.deleteNode.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams", nodeName);
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);            
        }        
        
        return redirect;
    }

    /**
     * Deletes a model
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */ 
    @CSRFProtect
    public ActionForward deleteModel(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        checkForModelPrivilege("MultiOrgAction.deleteModel");
        
        String id = req.getParameter("id");
        String name = req.getParameter("name");
        
        if (id == null) {
            throw new ApplicationException(
                    new ResourceEntry("fcm.exp.model.idMissing.txt"));
        }
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_NODES));
                 
        Model model = _multiOrgService.getModel(new Long(id));
        
        if (model != null) {
        		List multiOrgs = model.getMultiOrgs();
        		if (multiOrgs != null && multiOrgs.size() > 0) {
                    redirect.addParameter(MultiOrgActions.TREE_SELECTED_MODEL, id);
                    redirect.addParameter("confirmationMessage", "fcm.multiorg.deleteModel.notDeleted.fmt.txt");
                    redirect.addParameter("confirmationMsgParams", name);
                    redirect.addParameter("errorMessage",
                        ResourceBundleUtil.getString("fcm.multiorg.deleteModel.unassignModels.fmt.txt",
                            Collections.list(req.getLocales())));
        			return redirect;
        		}
        		
        		try {
        			_multiOrgService.deleteModel(model);
        		} catch(OptimisticLockException e) {
                    redirect.addParameter(MultiOrgActions.TREE_SELECTED_MODEL, id);
                    redirect.addParameter("confirmationMessage", "fcm.multiorg.deleteModel.notDeleted.fmt.txt");
                    redirect.addParameter("confirmationMsgParams", name);
                    redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
                    redirect.addParameter("lockingError", Boolean.TRUE); 

        		}
        }
        
        return redirect;
    }

    
    /**
     * Modifies the attributes of an existing mult-org node.
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */
    public ActionForward modifyNode(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
            
         checkForModelPrivilege("MultiOrgAction.modifyNode");
         String nodeId = req.getParameter("id");
         
         if (nodeId == null) {
             throw new ApplicationException(
                 new ResourceEntry("fcm.appException.multiOrgActions.orgIdMissing.txt"));
         }
         
         MultiOrgNode node = _multiOrgService.getNode(new Integer(nodeId));

         List models = _multiOrgService.getModels();
         List<HashMap> splitFields = _multiOrgService.getChallengerSplitFields();
         List matchedFields = new ArrayList();
         List otherFields = new ArrayList();
         String businessName = "";
         for (int i=0; i<splitFields.size(); i++) {
        	 HashMap field = splitFields.get(i);
        	 businessName = field.get("businessname").toString();
        	 
        	 if (field.get("name").equals("xqo_cust_rand_dig")) {
        		 field.put("name", "Customer");
        		 matchedFields.add(field);
        	 }
        	 else if (field.get("name").equals("aqo_acct_rand_dig")) {
        		 field.put("name", "Account");
        		 matchedFields.add(field);
        	 }
        	 else if (field.get("name").equals("hqo_card_rand_dig")) {
        		 field.put("name", "Card");
        		 matchedFields.add(field);
        	 }
        	 else if (field.get("name").equals("hqo_ob_userid_rand_dig")) {
        		 field.put("name", "On Line Banking Users");
        		 matchedFields.add(field);
        	 }
        	 else if (field.get("name").equals("dee_entity_1_rand_dig")) {
        		 field.put("name", "Custom 1");
        		 matchedFields.add(field);
        	 }
        	 else if (field.get("name").equals("dee_entity_2_rand_dig")) {
        		 field.put("name", "Custom 2");
        		 matchedFields.add(field);
        	 }
        	 else if (field.get("name").equals("dee_entity_3_rand_dig")) {
        		 field.put("name", "Custom 3");
        		 matchedFields.add(field);
        	 }
        	 else if (field.get("name").equals("dee_entity_4_rand_dig")) {
        		 field.put("name", "Custom 4");
        		 matchedFields.add(field);
        	 }
        	 else if (field.get("name").equals("dee_entity_5_rand_dig")) {
        		 field.put("name", "Custom 5");
        		 matchedFields.add(field);
        	 }
        	 else if (field.get("name").equals("dee_entity_6_rand_dig")) {
        		 field.put("name", "Custom 6");
        		 matchedFields.add(field);
        	 }
        	 else {
        		 field.put("name", businessName);
        		 otherFields.add(field);
        	 }
         }
         
         matchedFields.addAll(otherFields);
         splitFields = matchedFields;
         
         req.setAttribute("models", models);         
         req.setAttribute("multiorgNode", node);
         req.setAttribute("challengerSplitFields", splitFields);
         
         // collect a list of all multi-org nodes in the system
         MultiOrgNode root = _multiOrgService.getHierarchy();
         List nodes = _getNodeList(root);
         req.setAttribute("multiorgNodes", nodes);
         
         // copy request parameters into attributes
         WebUtil.setParametersAsAttributes(req, new String[] {"method", "id"});

         return mapping.findForward(DEFINE_NODE);
    }
    
    /**
     * Modifies the attributes of an existing model
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */
    public ActionForward modifyModel(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
            
         checkForModelPrivilege("MultiOrgAction.modifyModel");
         String nodeId = req.getParameter("id");
         
         if (nodeId == null) {
             throw new ApplicationException(
                 new ResourceEntry("fcm.appException.multiOrgActions.orgIdMissing.txt"));
         }
         
         Model model = _multiOrgService.getModel(new Long(nodeId));
         req.setAttribute("model", model);
         
         WebUtil.setParametersAsAttributes(req, new String[] {"method", "id"});

         return mapping.findForward(DEFINE_MODEL);
    }
    
    
    
    /**
     * Saves the modified attributes of an existing mult-org node into the
     * database.
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward saveNode(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse response) throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        checkForModelPrivilege("MultiOrgAction.saveNode");
        
        MultiOrgDefinitionForm multiOrgForm = (MultiOrgDefinitionForm)form;
        MultiOrgNode node = new MultiOrgNode(true);
        
        try {
            BeanUtils.copyProperties(node, multiOrgForm);
            
        } catch (IllegalAccessException e) {
            log.debug("Error fetching multi org definition from form");
            e.printStackTrace();
            
        } catch (InvocationTargetException e) {
            log.debug("Error fetching multi org definition from form");
            e.printStackTrace();
        }
        
        try {
            _multiOrgService.saveNode(node);
            ActionRedirect redirect = 
                new ActionRedirect(mapping.findForward(VIEW_NODE));
            redirect.addParameter("confirmationMessage", "fcm.multiorg.saveNode.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams", multiOrgForm.getName());
            redirect.addParameter("id", new Long(multiOrgForm.getId()));
            
            return redirect;

        } catch (ServiceException e) {
            req.setAttribute("confirmationMessage", "fcm.multiorg.saveNode.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", multiOrgForm.getName());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            req.setAttribute("multiorgNode", node);
            List models = _multiOrgService.getModels();
            req.setAttribute("models", models);
            List splitFields = _multiOrgService.getChallengerSplitFields();
            req.setAttribute("challengerSplitFields", splitFields);
            
            // collect a list of all multi-org nodes in the system
            MultiOrgNode root = _multiOrgService.getHierarchy();
            List nodes = _getNodeList(root);
            req.setAttribute("multiorgNodes", nodes);
            
            return mapping.findForward(DEFINE_NODE);
    
        } catch (OptimisticLockException e) {
            req.setAttribute("confirmationMessage", "fcm.multiorg.saveNode.notSaved.txt");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            req.setAttribute("multiorgNode", node);
            List models = _multiOrgService.getModels();
            req.setAttribute("models", models);
            List splitFields = _multiOrgService.getChallengerSplitFields();
            req.setAttribute("challengerSplitFields", splitFields);
            
            // collect a list of all multi-org nodes in the system
            MultiOrgNode root = _multiOrgService.getHierarchy();
            List nodes = _getNodeList(root);
            req.setAttribute("multiorgNodes", nodes);
            
            return mapping.findForward(DEFINE_NODE);
        }
    }
    
    
    /**
     * Saves the modified attributes of an existing model into the database,
     * rejecting a name already used by another model.
     * 
     * @param mapping
     *            the action mapping usually provided by the front controller
     * @param form
     *            the action form associated with the form presented by the jsp
     * @param req
     *            HTTP request
     * @param res
     *            HTTP response
     * @return an ActionForward specifying the .jsp to forward to
     * @throws ApplicationException
     */
	@CSRFProtect
	public ActionForward saveModel(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse response) throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		checkForModelPrivilege("MultiOrgAction.saveModel");

        String id = req.getParameter("id");
        String name = req.getParameter("name");
        String packageName = req.getParameter("packageName");
        
        Model model = new Model();
        Long idval = Long.parseLong(id);
        model.setId(idval);
        model.setName(name);
        model.setPackageName(packageName.toUpperCase());
        
        try {
        	Model existing = _multiOrgService.getModelByName(name);
        	if (existing != null && existing.getId() != idval.longValue()) {
                req.setAttribute("confirmationMessage", "fcm.multiorg.saveModel.notSaved.fmt.txt");
                req.setAttribute("confirmationMsgParams", name);
                req.setAttribute("errorMessage",
                    ResourceBundleUtil.getString("fcm.multiorg.saveModel.duplicateModel.fmt.txt",
                            req.getLocale()));
                req.setAttribute("lockingError", Boolean.TRUE);                
                req.setAttribute("model", model);
                return mapping.findForward(DEFINE_MODEL);
        		
        	}
        	
            _multiOrgService.saveModel(model);
            ActionRedirect redirect = 
                new ActionRedirect(mapping.findForward(VIEW_MODEL));
            redirect.addParameter("confirmationMessage", "fcm.multiorg.saveModel.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams", name);
            redirect.addParameter("id", id);
            
            return redirect;
    
        } catch (OptimisticLockException e) {
            req.setAttribute("confirmationMessage", "fcm.multiorg.saveModel.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", name);
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            req.setAttribute("model", model);
            
            return mapping.findForward(DEFINE_MODEL);
        }
	}

    /**
     * Recursively collects a flattened list of the supplied node and all the
     * nodes below it.
     * 
     * @param node
     *            the node to start from
     * @return the supplied node followed by all of its descendants
     */
    private List _getNodeList(MultiOrgNode node) {
        List nodes = new ArrayList();
        nodes.add(node);
        
        Iterator iter = node.getChildren().iterator();
        
        while (iter.hasNext()) {
            MultiOrgNode childNode = (MultiOrgNode)iter.next();
            nodes.addAll(_getNodeList(childNode));
        }
        
        return nodes;
    }
    
	
    private void checkForModelPrivilege(String noteLocation) throws AuthorizationException {
        _authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
        if(_authorizationManager.isAuthorizedForPrivilege("UPDTMOD") == false){  
            throw new AuthorizationException(
                new ResourceEntry("rules.privilege.unauthorized.for.service.fmt.txt", new String[] {noteLocation}));
        }
    }
    
}
