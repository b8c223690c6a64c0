/*
 * Struts dispatch actions that manage a tree of multi-org nodes and a flat set of models: they
 * list, create, view, save and delete both kinds of record through the multi-org service. Every
 * public action first calls checkForModelPrivilege, so a caller without the UPDTMOD privilege gets
 * an AuthorizationException before any service call runs. Create and delete actions end in a
 * redirect to the listNodes forward, and add selection parameters so that the tree view highlights
 * the record just touched. Save actions redirect to a view page on success. On failure they
 * forward straight to the define page with request attributes, so the submitted values and error
 * text are shown again.
 */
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
import com.ralnoro.finserv.creditfraud.fcm.web.form.MultiOrgDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.Model;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * DispatchAction calls the public method whose name arrives in the request parameter configured on
 * the action mapping. Each of those methods follows the (mapping, form, request, response)
 * signature.
 */
public class MultiOrgActions extends DispatchAction {

  /**
   * Separate named audit channel. Actions write debug before the work, warn on a successful
   * change, error on a refused or failed change, and info when a record is viewed.
   */
  private static final Logger audit = LogManager.getLogger("Audit.Manager.MultiOrgActions");
  private static final Log log = LogFactory.getLog(MultiOrgActions.class);
  /**
   * Registry and service bean are looked up once, when the action instance is constructed, and
   * every dispatch method on that instance shares them.
   */
  private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
  /**
   * Not set at construction; checkForModelPrivilege reassigns it on every call.
   */
  private AuthorizationManager _authorizationManager;
  private MultiOrgService _multiOrgService = (MultiOrgService) _appRegistry.getBean("multiorgService");

  /**
   * Redirect parameter names the tree view reads to pre-select an entry. createNode uses
   * TREE_SELECTED_MULTIORG while deleteNode re-selects with TREE_SELECTED_NODE.
   */
  private static final String TREE_SELECTED_NODE = "treeSelectedNode";
  private static final String TREE_SELECTED_MULTIORG = "treeSelectedMultiorg";
  private static final String TREE_SELECTED_MODEL = "treeSelectedModel";
  /**
   * Forward names looked up in the action mapping. LIST_NODES is the target of redirects back to
   * the tree, and TREE_VIEW is the page listNodes renders.
   */
  private static final String TREE_VIEW = "treeView";
  private static final String LIST_NODES = "listNodes";
  private static final String VIEW_NODE = "viewNode";
  private static final String VIEW_MODEL = "viewModel";
  private static final String DEFINE_NODE = "defineNode";
  private static final String DEFINE_MODEL = "defineModel";

  /**
   * List the nodes.
   */
  public ActionForward listNodes(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
    // The privilege check comes first, so an unauthorized caller never reaches the service.
    checkForModelPrivilege("MultiOrgAction.listNodes");
    // fetch root node
    MultiOrgNode root = _multiOrgService.getHierarchy();
    // With no hierarchy, the multiorgNodes attribute is simply not set, but the models list is
    // still loaded and the tree view is still returned.
    if (root == null) {
      // can't do anything since no multi-org nodes found
      log.debug("No multi org nodes found.");
    } else {
      // flatten tree so that struts tag can easily display
      List nodes = _getNodeList(root);
      req.setAttribute("multiorgNodes", nodes);
    }
    // get all models

    List models = _multiOrgService.getAvailableModelSelectionList();
    req.setAttribute("models", models);

    // copy parameters to request
    WebUtil.setParametersAsAttributes(req, new String[] {"method"});

    // Forwards rather than redirects, so the request attributes set above reach the page.
    ActionForward forward = mapping.findForward(TREE_VIEW);
    return forward;
  }

  /**
   * Method to create a node under a given parent node.
   */
  @Audit(action="CREATE")
  @CSRFProtect
  public ActionForward createNode(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
    checkForModelPrivilege("MultiOrgAction.createNode");
    // grab parameters
    String parentId = req.getParameter("parentId");
    // The parent id is logged before validation, so a missing id still leaves a debug entry.
    audit.debug("Creating a multi-org node under parent node {id:{}} ... ",
        new Object[] {parentId});
    // new Integer below still throws NumberFormatException for a value that is present but not
    // numeric.
    if (StringUtil.isEmpty(parentId)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.multiOrgActions.nodeIdMissing.txt"));
    }
    // create node
    MultiOrgNode newNode = _multiOrgService.createNode(new Integer(parentId));
    // redirect back to tree view where new node will be selected
    ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_NODES));
    // The new node's id goes on the redirect so the refreshed tree selects it.
    redirect.addParameter(TREE_SELECTED_MULTIORG, newNode.getId());
    audit.warn("Created multi-org node {id:{}, name:{}}.",
        new Object[] {newNode.getId(), newNode.getName()});
    return redirect;
  }

  /**
   * Method to create a model.
   */
  @Audit(action="CREATE")
  @CSRFProtect
  public ActionForward createModel(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
    checkForModelPrivilege("MultiOrgAction.createModel");
    audit.debug("Creating a model ... ");
    // Default model name comes from the resource bundle, resolved against the client's accepted
    // locales in their preference order.
    String newName = ResourceBundleUtil.getString("fcm.multiorg.overview.model.txt",
        Collections.list(req.getLocales()));
    // create model
    Model newModel = _multiOrgService.createModel(newName);
    // redirect back to tree view where new model will be selected
    ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_NODES));
    // The model id is passed as a Long object in the redirect parameter.
    redirect.addParameter(TREE_SELECTED_MODEL, new Long(newModel.getId()));
    audit.warn("Created model {id:{}, name:{}}.",
        new Object[] {newModel.getId(), newModel.getName()});
    return redirect;
  }

  /**
   * Delete a given node.
   */
  @Audit(action="DELETE")
  @CSRFProtect
  public ActionForward deleteNode(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
    checkForModelPrivilege("MultiOrgAction.deleteNode");
    // grab the node detail
    String nodeId = req.getParameter("id");
    String nodeVersion = req.getParameter("version");
    String nodeName = req.getParameter("name");
    audit.debug("Deleting multi-org node {id:{}} ... ", new Object[] {nodeId});
    // Only a null id is rejected here. An empty or non-numeric id, or a missing version, makes
    // Integer.parseInt throw NumberFormatException.
    if (nodeId == null) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.multiOrgActions.orgIdMissing.txt"));
    }
    // Only id and version are filled in. The version lets the service detect a concurrent change
    // and throw OptimisticLockException. The name logged below is whatever this object holds, not
    // the request's name parameter.
    MultiOrgNode node = new MultiOrgNode(true);
    node.setId(Integer.parseInt(nodeId));
    node.setVersion(Integer.parseInt(nodeVersion));

    ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_NODES));
    // On success the redirect carries no selection, so the tree reloads without highlighting.
    try {
      // try to delete node
      _multiOrgService.deleteNode(node);
      audit.warn("Deleted multi-org node {id:{}, version:{}, name:{}}.",
          new Object[] {node.getId(), node.getVersion(), node.getName()});
    } catch (OptimisticLockException ols) {
      // someone else was hitting the same data, send
      // feedback back to presentation
      audit.error("Failed to delete multi-org node {id:{}, version:{}, name:{}}.",
          new Object[] {node.getId(), node.getVersion(), node.getName()});
      // re-select
      redirect.addParameter(TREE_SELECTED_NODE, nodeId);
      redirect.addParameter("confirmationMessage", "fcm.multiorg.deleteNode.notDeleted.fmt.txt");
      redirect.addParameter("confirmationMsgParams", nodeName);
      redirect.addParameter("errorMessage", ols.getLocalizedMessage(req.getLocale()));
      redirect.addParameter("lockingError", Boolean.TRUE);
    }
    return redirect;
  } // end deleteNode

  /**
   * Delete a given model.
   */
  @Audit(action="DELETE")
  @CSRFProtect
  public ActionForward deleteModel(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
    checkForModelPrivilege("MultiOrgAction.deleteModel");
    // grab the node detail
    String id = req.getParameter("id");
    String name = req.getParameter("name");
    audit.debug("Deleting model {id:{}} ... ", new Object[] {id});
    // Only a null id is checked; new Long below throws NumberFormatException for non-numeric text.
    if (id == null) {
      throw new ApplicationException(
          new ResourceEntry("fcm.exp.model.idMissing.txt"));
    }

    ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_NODES));
    // get the model details for selected model id
    Model model = (Model) _multiOrgService.getModel(new Long(id));

    if (model != null) {
      List multiOrgs = model.getMultiOrgs();
      // Deletion is refused whenever at least one multi-org is assigned to the model. The error
      // text is resolved here, while confirmationMessage passes only a key.
      if (multiOrgs != null && multiOrgs.size() > 0) {
        // Delete is not allowed
        audit.error("Failed to delete model {id:{}, name:{}}, associated to more than one multi-orgs.",
            new Object[] {model.getId(), model.getName()});
        // re-select
        redirect.addParameter(TREE_SELECTED_MODEL, id);
        redirect.addParameter("confirmationMessage", "fcm.multiorg.deleteModel.notDeleted.txt");
        redirect.addParameter("errorMessage", ResourceBundleUtil.getString("fcm.multiorg.deleteModel.unassignModels.txt",
            Collections.list(req.getLocales())));
      } else {
        // Model is not associated to any multi orgs, so delete is allowed. Try to delete the model.
        try {
          // try to delete model
          _multiOrgService.deleteModel(model);
          audit.warn("Deleted model {id:{}, name:{}}.",
              new Object[] {model.getId(), model.getName()});
        } catch (OptimisticLockException ols) {
          // someone else was hitting the same data, send
          // feedback back to presentation
          audit.error("Failed to delete model {id:{}, name:{}} unexpectedly.",
              new Object[] {model.getId(), model.getName()});
          // re-select
          redirect.addParameter(TREE_SELECTED_MODEL, id);
          redirect.addParameter("confirmationMessage", "fcm.multiorg.deleteModel.notDeleted.txt");
          redirect.addParameter("errorMessage", ols.getLocalizedMessage(req.getLocale()));
          redirect.addParameter("lockingError", Boolean.TRUE);
        }
      }
    }
    return redirect;
  } // end deleteModel

  /**
   * Method to call the modify node.
   */
  @Audit(action="VIEW")
  public ActionForward modifyNode(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
    checkForModelPrivilege("MultiOrgAction.modifyNode");
    // grab the node detail
    String nodeId = req.getParameter("id");
    audit.debug("Viewing multi-org node {id:{}} ... ", new Object[] {nodeId});
    if (nodeId == null) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.multiOrgActions.orgIdMissing.txt"));
    }
    // fetch the node detail
    MultiOrgNode node = _multiOrgService.getNode(new Integer(nodeId));
    List models = null;
    List splitFields = null;
    // Models and challenger split fields are loaded only for nodes that are not above the tenant
    // multi-org level. Above that level the models and split-field attributes stay null.
    if (!node.isAboveTenantMOLevel()) {
      // also fetch models and challenger split fields for the view
      models = _multiOrgService.getAvailableModelSelectionList();
      splitFields = _multiOrgService.getChallengerSplitFields();
      
      
      // Need the correct name for the input tags based on the business name.
      // So, move these entries to the beginning of the list
      List renamedFields = new ArrayList();
      List otherFields = new ArrayList();
      String businessName = "";
      for (int i=0; i < splitFields.size(); i++) {
        HashMap field = (HashMap)splitFields.get(i);
        // businessname is read for every field before the name test, so a field without that key
        // throws NullPointerException even if it would be renamed.
        businessName = field.get("businessname").toString();
        if (field.get("name").equals("xqo_cust_rand_dig")) {
          field.put("name", "Customer");
          renamedFields.add(field);
        } else if (field.get("name").equals("aqo_acct_rand_dig")) {
          field.put("name", "Account");
          renamedFields.add(field);
        } else if (field.get("name").equals("hqo_card_rand_dig")) {
          field.put("name", "Card");
          renamedFields.add(field);
        } else if (field.get("name").equals("hqo_ob_userid_rand_dig")) {
          field.put("name", "On Line Banking Users");
          renamedFields.add(field);
        } else if (field.get("name").equals("hqo_sas_pbuserid_rand_dig")) {
          field.put("name", "Phone Banking Users");
          renamedFields.add(field);
        } else if (field.get("name").equals("hqo_sas_deviceid_rand_dig")) {
          field.put("name", "SAS Device");
          renamedFields.add(field);
        } else if (field.get("name").equals("dee_entity_1_rand_dig")) {
          field.put("name", "Entity ID 1");
          renamedFields.add(field);
        } else if (field.get("name").equals("dee_entity_2_rand_dig")) {
          field.put("name", "Entity ID 2");
          renamedFields.add(field);
        } else if (field.get("name").equals("dee_entity_3_rand_dig")) {
          field.put("name", "Entity ID 3");
          renamedFields.add(field);
        } else if (field.get("name").equals("dee_entity_4_rand_dig")) {
          field.put("name", "Entity ID 4");
          renamedFields.add(field);
        } else if (field.get("name").equals("dee_entity_5_rand_dig")) {
          field.put("name", "Entity ID 5");
          renamedFields.add(field); 
        } else if (field.get("name").equals("dee_entity_6_rand_dig")) {
          field.put("name", "Entity ID 6");
          renamedFields.add(field);         
        } else {
          field.put("name", businessName);
          otherFields.add(field);
        }
      }
      // add all the fields to the newly ordered list
      renamedFields.addAll(otherFields);
      splitFields = renamedFields;
    }
    
    // models and challengerSplitFields may be null here; the define page receives them as set.
    req.setAttribute("models", models);
    req.setAttribute("multiorgNode", node);
    req.setAttribute("challengerSplitFields", splitFields);
    // copy the method parameter to request attribute so default form tags can work
    WebUtil.setParametersAsAttributes(req, new String[] {"method", "id"});
    audit.info("Viewed multi-org node {id:{}, name:{}}.",
        new Object[] {node.getId(), node.getName()});

    return mapping.findForward(DEFINE_NODE);
  }

  /**
   * Method to call the modify model.
   */
  @Audit(action="VIEW")
  public ActionForward modifyModel(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
    checkForModelPrivilege("MultiOrgAction.modifyModel");
    // grab the node detail
    String nodeId = req.getParameter("id");
    audit.debug("Viewing model {id:{}} ... ", new Object[] {nodeId});
    if (nodeId == null) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.multiOrgActions.orgIdMissing.txt"));
    }
    // fetch the model detail
    Model model = _multiOrgService.getModel(new Long(nodeId));
    req.setAttribute("model", model);

    // copy the method parameter to request attribute so default form tags can work
    WebUtil.setParametersAsAttributes(req, new String[] {"method", "id"});
    audit.info("Viewed model {id:{}, name:{}}.",
        new Object[] {model.getId(), model.getName()});

    return mapping.findForward(DEFINE_MODEL);
  }

  /**
   * Method to call the save node.
   */
  @Audit(action="UPDATE")
  @CSRFProtect
  public ActionForward saveNode(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
    checkForModelPrivilege("MultiOrgAction.saveNode");
    // The mapping must bind a MultiOrgDefinitionForm, or this cast throws ClassCastException.
    MultiOrgDefinitionForm multiOrgForm = (MultiOrgDefinitionForm) form;
    audit.debug("Saving multi-org node {id:{}} ... ",
        new Object[] {multiOrgForm.getId()});
    // extract node attributes again
    MultiOrgNode node = new MultiOrgNode(true);
    try {
      // Copies like-named properties from the submitted form onto a fresh node, including its
      // version for the optimistic lock check in saveNode.
      BeanUtils.copyProperties(node, multiOrgForm);
    } catch (IllegalAccessException iae) {
      log.debug("Error fetching multi org definition from form");
      iae.printStackTrace();
    } catch (InvocationTargetException ite) {
      log.debug("Error fetching multi org definition from form");
      ite.printStackTrace();
    }
    
    List models = null;
    List splitFields = null;
    try {
      // save all node definitions
      _multiOrgService.saveNode(node);
      // save has been successful, propagate feedback back
      ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_NODE));
      redirect.addParameter("confirmationMessage", "fcm.multiorg.saveNode.success.fmt.txt");
      redirect.addParameter("confirmationMsgParams", multiOrgForm.getName());
      redirect.addParameter("id", new Long(multiOrgForm.getId()));
      audit.warn("Saved multi-org node {id:{}, version:{}, name:{}}.",
          new Object[] {node.getId(), node.getVersion(), node.getName()});
      return redirect;
    } catch (ServiceException se) {
      // something else wrong, send back to edit page with details
      audit.error("Failed to save multi-org node {id:{}, version:{}, name:{}}.",
          new Object[] {node.getId(), node.getVersion(), node.getName()});
      // General service failure: forwards with the notSaved format message and the node name as
      // its parameter, and re-displays the submitted node. The split fields reloaded here go to
      // the page as the service returns them, without the renaming and reordering done in
      // modifyNode.
      req.setAttribute("confirmationMessage", "fcm.multiorg.saveNode.notSaved.fmt.txt");
      req.setAttribute("confirmationMsgParams", multiOrgForm.getName());
      req.setAttribute("errorMessage", se.getLocalizedMessage(req.getLocale()));
      req.setAttribute("multiorgNode", node);
      if (!node.isAboveTenantMOLevel()) {
        // also fetch models and challenger split fields for the view
        models = _multiOrgService.getAvailableModelSelectionList();
        splitFields = _multiOrgService.getChallengerSplitFields();
      }
      req.setAttribute("models", models);
      req.setAttribute("challengerSplitFields", splitFields);
      return mapping.findForward(DEFINE_NODE);
    } catch (OptimisticLockException ole) {
      // someone else was hitting the same data, send
      // feedback back to presentation
      audit.error("Failed to save multi-org node {id:{}, version:{}, name:{}}.",
          new Object[] {node.getId(), node.getVersion(), node.getName()});
      // Lock conflict: uses the non-format notSaved message without parameters and sets
      // lockingError, unlike the general failure path above.
      req.setAttribute("confirmationMessage", "fcm.multiorg.saveNode.notSaved.txt");
      req.setAttribute("errorMessage", ole.getLocalizedMessage(req.getLocale()));
      req.setAttribute("lockingError", Boolean.TRUE);
      req.setAttribute("multiorgNode", node);
      if (!node.isAboveTenantMOLevel()) {
        // also fetch models and challenger split fields for the view
        models = _multiOrgService.getAvailableModelSelectionList();
        splitFields = _multiOrgService.getChallengerSplitFields();
      }
      req.setAttribute("models", models);
      req.setAttribute("challengerSplitFields", splitFields);
      return mapping.findForward(DEFINE_NODE);
    }
  }

  /**
   * Method to call the save model.
   */
  @Audit(action="UPDATE")
  @CSRFProtect
  public ActionForward saveModel(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
    checkForModelPrivilege("MultiOrgAction.saveModel");
    // grab the model detail
    String id = req.getParameter("id");
    String name = req.getParameter("name");
    String packageName = req.getParameter("packageName");
    audit.debug("Saving model {id:{}} ... ", new Object[] {id});
    Model model = new Model();
    // A missing or non-numeric id makes Long.parseLong throw NumberFormatException. A missing
    // packageName throws NullPointerException at toUpperCase on the next lines.
    Long idval = Long.parseLong(id);
    model.setId(idval);
    model.setName(name);
    // Package names are always stored upper-cased.
    model.setPackageName(packageName.toUpperCase());

    ActionForward forward = null;
    try {
      // Name uniqueness is checked before saving. Saving id 5 as "A" while model 7 is named "A" is
      // rejected. If the match is model 5 itself, the save goes ahead, so a model can keep its own
      // name.
      Model existing = _multiOrgService.getModelByName(name);
      if (existing != null && existing.getId() != idval.longValue()) {
        // Can't have two models with the same name
        audit.error("Failed to save model {id:{}, name:{}}, duplicate names.",
            new Object[] {model.getId(), model.getName()});
        req.setAttribute("confirmationMessage", "fcm.multiorg.saveModel.notSaved.fmt.txt");
        req.setAttribute("confirmationMsgParams", name);
        // Resolves the message with the single preferred request locale, not the locale list that
        // deleteModel and createModel use.
        req.setAttribute("errorMessage", ResourceBundleUtil.getString("fcm.multiorg.saveModel.duplicateModel.txt",
            req.getLocale()));
        // The duplicate-name case also sets lockingError, so the page shows it the same way as a
        // concurrency failure.
        req.setAttribute("lockingError", Boolean.TRUE);
        req.setAttribute("model", model);
        forward = mapping.findForward(DEFINE_MODEL);
      } else {
        // save the model
        _multiOrgService.saveModel(model);
        // save has been successful, propagate feedback back
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_MODEL));
        // Success redirects to the view page with the id as the original request string.
        redirect.addParameter("confirmationMessage", "fcm.multiorg.saveModel.success.fmt.txt");
        redirect.addParameter("confirmationMsgParams", name);
        redirect.addParameter("id", id);
        forward = redirect;
        audit.warn("Saved model {id:{}, name:{}}.",
            new Object[] {model.getId(), model.getName()});
      }
    } catch (OptimisticLockException ole) {
      // someone else was hitting the same data, send
      // feedback back to presentation
      audit.error("Failed to save model {id:{}, name:{}} unexpectedly.",
          new Object[] {model.getId(), model.getName()});
      // On a lock conflict the page shows the submitted model again with the format message and
      // the name as its parameter.
      req.setAttribute("confirmationMessage", "fcm.multiorg.saveModel.notSaved.fmt.txt");
      req.setAttribute("confirmationMsgParams", name);
      req.setAttribute("errorMessage", ole.getLocalizedMessage(req.getLocale()));
      req.setAttribute("lockingError", Boolean.TRUE);
      req.setAttribute("model", model);
      forward = mapping.findForward(DEFINE_MODEL);
    }
    return forward;
  }

  /**
   * Flatten the collection of children nodes for the given node into a
   * single list.
   */
  private List _getNodeList(MultiOrgNode node) {
    // The node itself is added before its descendants. The recursion depth equals the tree depth,
    // and each node's children collection must be non-null for iterator() to succeed.
    List nodes = new ArrayList();
    nodes.add(node);

    Iterator iter = node.getChildren().iterator();
    while (iter.hasNext()) {
      MultiOrgNode childNode = (MultiOrgNode) iter.next();
      nodes.addAll(_getNodeList(childNode));
    }
    return nodes;
  }

  /**
   * Method to check authorization
   * @param  noteLocation
   * @throws AuthorizationException
   */
  private void checkForModelPrivilege(String noteLocation) throws AuthorizationException {
    // check for privilege
    _authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().
      getBean("authorizationManager");
    // One privilege, UPDTMOD, gates every action, views included. noteLocation only feeds the
    // message of the thrown exception.
    if (!_authorizationManager.isAuthorizedForPrivilege("UPDTMOD")) {
      // raise exception
      throw new AuthorizationException(new ResourceEntry(
        "rules.privilege.unauthorized.for.service.fmt.txt", new String[] {noteLocation}));
    }
  }

}
