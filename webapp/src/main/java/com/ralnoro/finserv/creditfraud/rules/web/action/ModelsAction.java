package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.web.form.MultiOrgModelForm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * Class for handling logic associated with assigning Champion and Challenger Models to individual
 * nodes within the multi organization hierarchy. 
 * 
 */
public class ModelsAction extends DispatchAction {

	/**
	 * Struts shares one Action instance across requests, so these fields are looked up once and
	 * only read afterward.
	 */
	private RuleRepositoryService _ruleReposService = (RuleRepositoryService) 
		AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
	private RulesService _rulesService = (RulesService) 
		AppRegistryFactory.getAppRegistry().getBean("rulesService");

	/**
	 * Method for retrieving the list of all multi organization nodes when entering the Models view.
	 * 
	 * <P>When complete, the Action forwards the request to the <b>overview</b> destination.</P> 
	 */
	public ActionForward listModels(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest req,
		HttpServletResponse res)
		throws ApplicationException {
		
		//check the logged in user has the given privilege
		_rulesService.checkForPrivilege("UPDTMOD", "ModelsAction.listModels");
		//obtain the root of the multiorg hierarchy
		MultiOrgNode root = _rulesService.getMultiOrgHierarchyRoot();
		//group all the multiorg nodes in a single list for easier display
		List multiorgNodes =  _getNodeList(root);
		req.setAttribute("multiorgNodes",multiorgNodes);
		
		ActionForward forward = mapping.findForward("overview");
		return forward;
	}

	/**
	 * Method for retrieving a specific multi-organization node when entering the 
	 * assignModels detail view.
	 * 
	 * When complete, the Action forwards the request to the <b>detail</b> destination.  
	 * 	 
	 */
	public ActionForward assignModels(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest req,
		HttpServletResponse res)
		throws ApplicationException {
		
		//check the logged in user has the given privilege
		_rulesService.checkForPrivilege("UPDTMOD", "ModelsAction.assignModels");
		//get the multiorg node id from the request
		String multiorgId = req.getParameter("id");
		// A blank or whitespace-only id is rejected here, while a non-numeric id fails in the
		// Integer constructor below.
		if (StringUtil.isEmptyIgnoreSpace(multiorgId)){
			throw new ServiceException(" Modify Model - Required id field missing from request");
		}
		//find the node for a given nodeId
		MultiOrgNode node = _rulesService.getMultiOrgNode(new Integer(multiorgId));
		if(node == null){
			throw new ServiceException (" Could not find multiorg node with id: "+multiorgId);
		}
		req.setAttribute("multiorgNode",node);

		// "CHP" selects the champion and "CHL" the challenger; an unassigned role gives a null id,
		// so the page shows no selection.
		Model championModel = node.getModel("CHP");
		Integer championModelId = championModel != null ? championModel.getId() : null;
		req.setAttribute("championModelId", championModelId);
		Model challengerModel = node.getModel("CHL");
		Integer challengerModelId = challengerModel != null ? challengerModel.getId() : null;
		req.setAttribute("challengerModelId", challengerModelId);

		Collection models = _rulesService.getAllModels();
		req.setAttribute("models",models);
		ActionForward forward = mapping.findForward("detail");
		return forward;
	}

	/**
	 * Method for handling the saving of the selected models for champions and challengers found in
	 * the detailed models page.  Once the assigned models information is updated, the user will
	 * be brought back into the assignModels method defined above.
	 */
	public ActionForward saveModelAssignment(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest req,
		HttpServletResponse res)
		throws ApplicationException {
		
		//check the logged in user has the given privilege
		_rulesService.checkForPrivilege("UPDTMOD", "ModelsAction.saveModelAssignment");
		//cast the submitted form object
		MultiOrgModelForm modelForm = (MultiOrgModelForm) form;
		//get the node using its unique id
		MultiOrgNode node = _rulesService.getMultiOrgNode(new Integer(modelForm.getMultiorgNodeId()));
		// An unknown id stops the save before any field of the node is changed.
		if(node == null){
			throw new ServiceException (" Could not find multiorg node with id: "+modelForm.getMultiorgNodeId());
		}
		//set the newVersion
		node.setLockVersion(new Short(modelForm.getLockVersion()));
		// match the challengerModel id from the request form to the node being updated
		String challengerIdStr = modelForm.getChallengerModelId();
		// A blank challenger id clears the challenger, because null is passed to setModel.
		Integer challengerModelId  = !StringUtil.isEmptyIgnoreSpace(challengerIdStr) ? new Integer(challengerIdStr) : null;
		Model challenger = null;
		if(challengerModelId != null) {
			challenger = _rulesService.getModel(challengerModelId);
		}
		node.setModel(challenger, "CHL");

		// match the championModel id from the request form to the node being updated
		String championIdStr = modelForm.getChampionModelId();
		Integer championModelId  = !StringUtil.isEmptyIgnoreSpace(championIdStr) ? new Integer(championIdStr) : null;
		Model champion = null;
			champion = _rulesService.getModel(championModelId);
		node.setModel(champion, "CHP");

		// match the challengerPercentage from the request form to the node being updated
		String challengerPercentStr = modelForm.getChallengerPercentage();
		// A blank percentage is stored as null; a non-numeric value or one outside the short range
		// throws NumberFormatException.
		Short challengerPercent  = !StringUtil.isEmptyIgnoreSpace(challengerPercentStr) ? new Short(challengerPercentStr) : null;
		node.setChallengerPercentage(challengerPercent);

		// make sure the version number for this multi org node is set so we don't step 
		// on another session's changes while the node is being updated
		node.setLockVersion(new Short(modelForm.getLockVersion()));

		//after updating, do a redirect back to assignModels method defined above
		ActionRedirect redirect =
			new ActionRedirect(
					
					mapping.findForward("assignModels"));
		// The page shown after the save, and after a lock failure, is the node's own.
		redirect.addParameter("id",node.getId());
		try {
			//tell the service to save the multiorg node as posted from the form
			_rulesService.assignMultiOrgModels(node);
		} catch (OptimisticLockException e) {
			// Returning here keeps the "Saved at" confirmation from being added after a lock
			// failure.
			setOptimisticLockFailureMessages(redirect, node.getKey());
			return redirect;
		}
	
		// A new SimpleDateFormat is created per call because the class is not thread-safe and this
		// action is shared. The output looks like "3:05 PM" in server time.
		SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
		redirect.addParameter("confirmationMessage","Saved at "+formatter.format(new Date()));
		return redirect;

	}

	/**
	 * Utility method used to recursively add all the child nodes to the 
	 * multi org list.
	 */
	private List _getNodeList(MultiOrgNode node) {
		// This builds a depth-first pre-order list: a root with children A (which has child A1)
		// and B gives [root, A, A1, B]. Every node must be a MultiOrgNode.
		List nodes = new ArrayList();
		//put the node in the list of all the multiOrgnodes
		nodes.add(node);
		//iterate over the children of the node
		Iterator iter = node.getChildren().iterator();
		//go through each child and add
		while (iter.hasNext()) {
			MultiOrgNode childNode = (MultiOrgNode) iter.next();
			//using recursion, add all the children to parent node till done
			nodes.addAll(_getNodeList(childNode));
		}
		return nodes;
	}
	
	/**
	 * Utility method used to set the failure messages resulting from an optimistic lock exception.  
	 * These are detected when an update is performed on a multi organization node 
	 * that has been deleted or modified by another user.
	 * 
	 */
	private void setOptimisticLockFailureMessages(ActionRedirect redirect, String key) {
			// lockingError lets the target page tell a concurrent change apart from other errors.
			redirect.addParameter("confirmationMessage", "The multiorg node '"+key+"'"+" was not updated:");
			redirect.addParameter("errorMessage", "This multiorg node has been deleted or modified by another user");
			redirect.addParameter("lockingError", Boolean.TRUE);
	}

}
