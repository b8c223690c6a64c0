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
import java.util.Map;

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
 * MultiOrgActions is a dispatch action class that handles all of the actions
 * related to managing multiple organization nodes.
 */
public class MultiOrgActions extends DispatchAction {

	/**
	 * The audit logger is named "Audit.Manager.MultiOrgActions". Attempts are logged at debug,
	 * successes at warn, failures at error, and views at info, all with {} placeholders.
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Manager."
			+ MultiOrgActions.class.getSimpleName());
	/**
	 * This logger is for diagnostics only and uses commons-logging, separate from the log4j audit
	 * logger above.
	 */
	private static final Log log = LogFactory.getLog(MultiOrgActions.class);
	/**
	 * Struts shares one action instance across concurrent requests. These fields must therefore
	 * never hold per-request data.
	 */
	private AppRegistry _appRegistry;
	private AuthorizationManager _authorizationManager;

	private MultiOrgService _multiOrgService;

	/**
	 * The name of the parameter that gets passed to fetch a multi-org to populate
	 * into the tree view.
	 */
	private static final String TREE_SELECTED_NODE = "treeSelectedNode";

	/**
	 * The name of the parameter used in action redirect to select a newly
	 * created multi org node
	 */
	private static final String TREE_SELECTED_MULTIORG  = "treeSelectedMultiorg";

	/**
	 * The name of the parameter used in action redirect to select a model
	 */

	private static final String TREE_SELECTED_MODEL = "treeSelectedModel";

	/**
	 * The names of the forwards that this dispatch action can route to.
	 */
	private static final String TREE_VIEW = "treeView", LIST_NODES = "listNodes",
			VIEW_NODE = "viewNode", VIEW_MODEL = "viewModel",
			DEFINE_NODE = "defineNode", DEFINE_MODEL = "defineModel";

	/**
	 * Instantiates the DispatchAction.
	 */
	public MultiOrgActions() {

		// The service is looked up once, by the bean name "multiorgService", when Struts creates
		// the action. Every handler depends on that lookup having succeeded.
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_multiOrgService = (MultiOrgService) _appRegistry
				.getBean("multiorgService");
	}

	/**
	 * Generates a list of multi-org nodes to populate the tree view.
	 *
	 * @param ActionMapping
	 *          mapping
	 * @param ActionForm
	 *          form
	 * @param HttpServletRequest
	 *          req
	 * @param HttpServletResponse
	 *          res
	 * @return ActionForward forward
	 * @throws ApplicationException
	 */
	public ActionForward listNodes(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Every handler, including read-only listing and viewing, requires the same "UPDTMOD"
		// privilege, and checks it before touching the service or the request.
		this.checkForModelPrivilege("MultiOrgAction.listNodes");
		/* This will generate a tree of lists. */
		MultiOrgNode rootNode = _multiOrgService.getHierarchy();

		/*
		 * In most cases it will be unlikely that a multi-org hierarchy is not
		 * already defined, but the code should be able to handle this
		 * possibility.
		 */
		if (rootNode == null) {
			// With no hierarchy, "multiorgNodes" is left unset rather than set to an empty list.
			// The tree page must cope with the attribute being absent.
			log.debug("No multi org nodes found.");

		} else {
			/* Flatten the list of multi-org nodes into a single dimensional list. */
			List<MultiOrgNode> list = _getNodeList(rootNode);
			// The flattened list is depth-first pre-order: each parent is followed by its whole
			// subtree, children in getChildren() order. For example, root R with children A (child
			// A1) and B gives [R, A, A1, B].
			req.setAttribute("multiorgNodes", list);
		}

		/* List all available models that can be selected. */
		List<Model> models =  _multiOrgService.getAvailableModelSelectionList();
		// Models are listed even when no hierarchy exists, so a model can be created and shown
		// before any node.
		req.setAttribute("models", models);

		/* Pass along the request parameters as attributes. */
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		/* Forward to the tree view jsp. */
		return mapping.findForward(TREE_VIEW);
	}

	/**
	 * This method creates a new multi-org node under the indicated parent.
	 *
	 * @param ActionMapping
	 *          mapping
	 * @param ActionForm
	 *          form
	 * @param HttpServletRequest
	 *          req
	 * @param HttpServletResponse
	 *          res
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward createNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		this.checkForModelPrivilege("MultiOrgAction.createNode");

		/* Get the parameters from the request. */
		String parentId = req.getParameter("parentId");

		// The parent id is logged before it is validated, so this line may show null or an empty
		// value.
		audit.debug("Creating a multi-org node under parent node {id:{}} ... ",
				parentId);

		/* A parentId is required. */
		if (StringUtil.isEmpty(parentId)) {
			// Only this handler rejects an empty parentId as well as null; the others check only
			// for null. A non-numeric parentId fails in the Integer conversion below, not here.
			throw new ApplicationException(new ResourceEntry(
					"fcm.appException.multiOrgActions.nodeIdMissing.txt"));
		}

		/* Get a new child node of the parent node. */
		MultiOrgNode node = _multiOrgService.createNode(new Integer(parentId));

		/**
		 * Redirect to the tree view page, which will load the required data.
		 */
		ActionRedirect redirect = new ActionRedirect(mapping
				.findForward(LIST_NODES));

		/* Pass the id of the node so that it displays. */
		redirect.addParameter(TREE_SELECTED_MULTIORG, node.getId());

		// A new node is selected through TREE_SELECTED_MULTIORG. The delete failure path uses
		// TREE_SELECTED_NODE instead; the tree page reads both names.
		audit.warn("Created multi-org node {id:{}, name:{}}.", node.getId(), node
				.getName());

		return redirect;
	}

	/**
	 * This method creates a new model with a default name.
	 *
	 * @param ActionMapping
	 *          mapping
	 * @param ActionForm
	 *          form
	 * @param HttpServletRequest
	 *          req
	 * @param HttpServletResponse
	 *          res
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward createModel(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		this.checkForModelPrivilege("MultiOrgAction.createModel");

		// Every new model gets the same localized default name, taken from the request's preferred
		// locales in order. No duplicate-name check runs here; that check exists only in
		// saveModel.
		audit.debug("Creating a model ... ");

		/* Get the default name from the properties. */
		String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
				"fcm.multiorg.overview.model.txt",
				Collections.list(req.getLocales()));
		/* Create a new model with the default name. */
		Model model = _multiOrgService.createModel(name);

		/**
		 * Redirect to the tree view page, which will load the required data.
		 */
		ActionRedirect redirect = new ActionRedirect(mapping
				.findForward(LIST_NODES));

		/* Pass the id of the model so that it displays. */
		redirect.addParameter(TREE_SELECTED_MODEL, new Long(model.getId()));

		// The model id is a primitive long and is boxed for logging and for the redirect
		// parameter.
		audit.warn("Created model {id:{}, name:{}}.", new Long(model.getId()),
				model.getName());

		return redirect;
	}

	/**
	 * This method deletes the multi org node indicated
	 *
	 * @param ActionMapping
	 *          mapping
	 * @param ActionForm
	 *          form
	 * @param HttpServletRequest
	 *          req
	 * @param HttpServletResponse
	 *          res
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward deleteNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		this.checkForModelPrivilege("MultiOrgAction.deleteNode");

		/* Get the parameters from the request. */
		String id = req.getParameter("id");
		// Both id and version must be numeric. Only id is checked for null; a missing version
		// fails in Integer.parseInt with NumberFormatException.
		String version = req.getParameter("version");
		String name = req.getParameter("name");

		audit.debug("Deleting multi-org node {id:{}} ... ", id);

		/* An id is required. */
		if (id == null) {
			throw new ApplicationException(new ResourceEntry(
					"fcm.appException.multiOrgActions.orgIdMissing.txt"));
		}

		/* Capture the id of the multi-org node. */
		MultiOrgNode node = new MultiOrgNode(true);

		/*
		 * From the page, the only bits of data set are the id and the version.
		 */
		node.setId(Integer.parseInt(id));
		// The page's version travels with the node, and the catch below handles the
		// OptimisticLockException the delete can raise.
		node.setVersion(Integer.parseInt(version));

		/**
		 * Redirect to the tree view page, which will load the required data.
		 */
		ActionRedirect redirect = new ActionRedirect(mapping
				.findForward(LIST_NODES));

		// A locking failure is caught and turned into redirect parameters. Any other exception
		// from the service propagates to Struts.
		try {
			/* Attempt to delete the multi org node. */
			_multiOrgService.deleteNode(node);
			// The node was built from id and version only. The request's name parameter is used
			// only for the failure message.
			audit.warn(
					"Deleted multi-org node {id:{}, version:{}, name:{}}.", node
							.getId(), node.getVersion(), node.getName());
		} catch (OptimisticLockException ole) {
			audit
					.error(
							"Failed to delete multi-org node {id:{}, version:{}, name:{}}.", node
									.getId(), node.getVersion(), node.getName());

			/* Pass the id of the node so that it displays. But this time we know
			   the node has not been deleted because of a locking exception. */
			redirect.addParameter(TREE_SELECTED_NODE, id);
			// The message key, its parameter and the localized error text are all sent as redirect
			// parameters, because request attributes do not survive a redirect.
			redirect
					.addParameter("confirmationMessage",
							"fcm.multiorg.deleteNode.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", name);
			redirect.addParameter("errorMessage", ole.getLocalizedMessage(req
					.getLocale()));
			// The lockingError flag reaches the tree page as the parameter value "true".
			redirect.addParameter("lockingError", Boolean.TRUE);

			/*
			 * Do not rethrow the error, just display a nice message to the user.
			 */
		}
		// Success and failure both return the same LIST_NODES redirect; only the added parameters
		// differ.
		return redirect;
	}

	/**
	 * This method deletes the model indicated
	 *
	 * @param ActionMapping
	 *          mapping
	 * @param ActionForm
	 *          form
	 * @param HttpServletRequest
	 *          req
	 * @param HttpServletResponse
	 *          res
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward deleteModel(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		this.checkForModelPrivilege("MultiOrgAction.deleteModel");

		/* Get the parameters from the request. */
		String id = req.getParameter("id");
		String name = req.getParameter("name");

		audit.debug("Deleting model {id:{}} ... ", id);

		/* An id is required. */
		if (id == null) {
			// Deleting a model uses its own missing-id message key, unlike the node handlers.
			throw new ApplicationException(new ResourceEntry(
					"fcm.exp.model.idMissing.txt"));
		}

		/**
		 * Redirect to the tree view page, which will load the required data.
		 */
		ActionRedirect redirect = new ActionRedirect(mapping
				.findForward(LIST_NODES));

		/* Fetch the requested model. */
		Model model = _multiOrgService.getModel(new Long(id));
		// An unknown model id redirects to the tree silently, with no message.
		if (model != null) {
			/*
			 * If the model is currently associated with any multi-orgs, then do not
			 * allow the delete.
			 */
			List<MultiOrgNode> multiOrgs = model.getMultiOrgs();
			// A model linked to one or more multi-orgs is never deleted. The user is sent back
			// with the unassign message, and lockingError is not set on this path.
			if (multiOrgs != null && multiOrgs.size() > 0) {

				audit
						.error(
								"Failed to delete model {id:{}, name:{}}, associated to more than one multi-orgs.", new Long(
										model.getId()), model.getName());

				/* Pass the id of the model so that it displays. */
				redirect.addParameter(TREE_SELECTED_MODEL, id);
				redirect.addParameter("confirmationMessage",
						"fcm.multiorg.deleteModel.notDeleted.txt");
				redirect
						.addParameter(
								"errorMessage",
								AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
										"fcm.multiorg.deleteModel.unassignModels.txt",
										Collections.list(req.getLocales())));

			} else {
				/*
				 * Otherwise allow the model to be deleted.
				 */
				try {
					/* Attempt to delete the model. */
					_multiOrgService.deleteModel(model);
					audit.warn("Deleted model {id:{}, name:{}}.", new Long(model
							.getId()), model.getName());
				} catch (OptimisticLockException ole) {
					audit.error("Failed to delete model {id:{}, name:{}} unexpectedly.",
							new Long(model.getId()), model.getName());

					/* Pass the id of the model so that it displays. */
					redirect.addParameter(TREE_SELECTED_MODEL, id);
					redirect.addParameter("confirmationMessage",
							"fcm.multiorg.deleteModel.notDeleted.txt");
					redirect.addParameter("errorMessage", ole.getLocalizedMessage(req
							.getLocale()));
					redirect.addParameter("lockingError", Boolean.TRUE);

					/*
					 * Do not rethrow the error, just display a nice message to the user.
					 */
				}
			}
		}
		return redirect;
	}

	/**
	 * This method retrieves a multi-org and the associated data and forwards to
	 * the page. If this fetch fails for any reason then the error is displayed.
	 *
	 * @param ActionMapping
	 *          mapping
	 * @param ActionForm
	 *          form
	 * @param HttpServletRequest
	 *          req
	 * @param HttpServletResponse
	 *          res
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "VIEW")
	public ActionForward modifyNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		this.checkForModelPrivilege("MultiOrgAction.modifyNode");

		/* Get the parameters from the request. */
		String id = req.getParameter("id");

		audit.debug("Viewing multi-org node {id:{}} ... ", id);

		/* An id is required. */
		if (id == null) {
			throw new ApplicationException(new ResourceEntry(
					"fcm.appException.multiOrgActions.orgIdMissing.txt"));
		}

		/* Fetch the requested multi-org node. */
		MultiOrgNode node = _multiOrgService.getNode(new Integer(id));

		// Both lists stay null for nodes above tenant level. The define page then receives null
		// "models" and "challengerSplitFields" attributes.
		List<Model> models = null;
		List<Map<String, Object>> splitFields = null;

		/*
		 * The following call could be expensive, so try to avoid it for high level
		 * nodes.
		 */
		if (!node.isAboveTenantMOLevel()) {

			/* List all the available models to choose from. */
			models = _multiOrgService.getAvailableModelSelectionList();

			/* Get a list of the random digit fields. */
			splitFields = _multiOrgService.getChallengerSplitFields();

			/*
			 * The next bit of code will re-arrange the digit list and translate the
			 * names.
			 */
			List<Map<String, Object>> namedAndSortedSplitFields = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> otherSplitFields = new ArrayList<Map<String, Object>>();

			/* Put the known split value fields first, each with a translated name. */
			String businessName = "";
			// This loop splits the fields in two. The twelve known random-digit columns get
			// translated labels and go first, keeping query order. All others take their business
			// name and follow. For example, query order [a, dee_entity_1_rand_dig, b,
			// xqo_cust_rand_dig] gives [entity1 label, customer label, a's business name, b's
			// business name].
			for (int i = 0; i < splitFields.size(); i++) {
				/*
				 * The columnDTO is incomplete and not properly typed a map is returned
				 * by query to support flexible table layouts.
				 */
				HashMap<String, Object> columnDTO = (HashMap<String, Object>) splitFields
						.get(i);

				/* Retrieve the business name of the field. */
				businessName = columnDTO.get("businessname").toString();

				// Matching is on the raw column name, which the put() then overwrites with the
				// display label. The raw name is no longer available from these maps afterwards.
				// Every row must carry non-null "name" and "businessname" values and be a HashMap,
				// or the cast and the calls above fail.
				if (columnDTO.get("name").equals(
						"xqo_cust_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.customer.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"aqo_acct_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.account.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"hqo_card_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.card.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"hqo_ob_userid_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.onlineBanking.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"hqo_sas_pbuserid_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.phoneBanking.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"hqo_sas_deviceid_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.sasDevice.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"dee_entity_1_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.entity1.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"dee_entity_2_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.entity2.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"dee_entity_3_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.entity3.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"dee_entity_4_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.entity4.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"dee_entity_5_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.entity5.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else if (columnDTO.get("name").equals(
						"dee_entity_6_rand_dig")) {
					/* Retrieve the translated display name of the field. */
					String name = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
							"fcm.multiorg.splitValue.entity6.txt", req.getLocales());

					/* Set the new name within the DTO. */
					columnDTO.put("name", name);

					/* Capture the fields that should always be at the top. */
					namedAndSortedSplitFields.add(columnDTO);
				} else {
					/* Default to the business name. */
					columnDTO.put("name", businessName);

					/* Capture the remaining fields. */
					otherSplitFields.add(columnDTO);
				}
			}

			/*
			 * Now add in the other fields, keeping the most common fields at the top
			 * of the response list.
			 */
			namedAndSortedSplitFields.addAll(otherSplitFields);

			/*
			 * This is the final list of split value fields containing the
			 * user-friendly display names.
			 */
			splitFields = namedAndSortedSplitFields;
		}
		// All three attributes are always set, even when the lists are null.
		req.setAttribute("models", models);
		req.setAttribute("multiorgNode", node);
		req.setAttribute("challengerSplitFields", splitFields);
		/* Default the method type to be a modify existing method. */
		WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });

		// The name logged is the stored name read back from the service, not a request parameter.
		audit.info("Viewed multi-org node {id:{}, name:{}}.", new Object[] {
				node.getId(), node.getName() });

		/* Forward to the define node jsp. */
		return mapping.findForward(DEFINE_NODE);
	}

	/**
	 * This method retrieves a model and forwards to the page. If this fetch
	 * fails for any reason then the error is displayed.
	 *
	 * @param ActionMapping
	 *          mapping
	 * @param ActionForm
	 *          form
	 * @param HttpServletRequest
	 *          req
	 * @param HttpServletResponse
	 *          res
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "VIEW")
	public ActionForward modifyModel(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		this.checkForModelPrivilege("MultiOrgAction.modifyModel");

		/* Get the parameters from the request. */
		String id = req.getParameter("id");

		audit.debug("Viewing model {id:{}} ... ", id);

		/* An id is required. */
		if (id == null) {
			// Viewing a model reuses the multi-org missing-id message key.
			throw new ApplicationException(new ResourceEntry(
					"fcm.appException.multiOrgActions.orgIdMissing.txt"));
		}

		/* Fetch the requested model. */
		Model model = _multiOrgService.getModel(new Long(id));
		if (model == null) {
			throw new ApplicationException(new ResourceEntry(
					"fcm.resource.does.not.exist.txt"));
		}

		// The model is exposed under "model", the same attribute saveModel fills when it stays on
		// the define page.
		req.setAttribute("model", model);
		/* Default the method type to be a modify existing method. */
		WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });

		audit.info("Viewed model {id:{}, name:{}}.", new Object[] {
				new Long(model.getId()), model.getName() });

		/* Forward to the define model jsp. */
		return mapping.findForward(DEFINE_MODEL);
	}

	/**
	 * This method saves a multi-org node and forwards to the page. If the save
	 * fails then the error is displayed.
	 *
	 * @param ActionMapping
	 *          mapping
	 * @param ActionForm
	 *          form
	 * @param HttpServletRequest
	 *          req
	 * @param HttpServletResponse
	 *          res
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		// The privilege check runs before the form is cast, so an unauthorized request never
		// reaches the form data.
		this.checkForModelPrivilege("MultiOrgAction.saveNode");

		/* Unwrap the action form . */
		MultiOrgDefinitionForm multiOrgForm = (MultiOrgDefinitionForm) form;

		audit.debug("Saving multi-org node {id:{}} ... ", multiOrgForm.getId());

		/* Create a new multi-org node. */
		MultiOrgNode node = new MultiOrgNode(true);

		/* Copy the data from the form into the multi-org definition. */
		try {
			BeanUtils.copyProperties(node, multiOrgForm);
		} catch (IllegalAccessException e) {
			log.debug("Error fetching multi org definition from form");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			log.debug("Error fetching multi org definition from form");
			e.printStackTrace();
		}

		/* Save the multi-org node. */
		ActionForward forward;
		try {
			// On success the handler redirects, so the confirmation is passed as URL parameters.
			// Both failure paths forward instead, keeping the request attributes and the unsaved
			// node for redisplay.
			_multiOrgService.saveNode(node);

			/*
			 * If the save is successful, let the user know with a confirmation
			 * message at the top of the page.
			 */
			ActionRedirect redirect = new ActionRedirect(mapping
					.findForward(VIEW_NODE));

			redirect.addParameter("confirmationMessage",
					"fcm.multiorg.saveNode.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", multiOrgForm.getName());
			// The id is taken from the form, not the saved node, and sent as a Long.
			redirect.addParameter("id", new Long(multiOrgForm.getId()));

			audit.warn("Saved multi-org node {id:{}, version:{}, name:{}}.",
					new Object[] { node.getId(), node.getVersion(), node.getName() });

			/* Forward to view the newly saved node. */
			forward = redirect;

		} catch (ServiceException se) {

			// On this path the split fields are passed as the service returns them, without the
			// translated names and ordering that modifyNode applies.
			audit.error("Failed to save multi-org node {id:{}, version:{}, name:{}}.",
					new Object[] { node.getId(), node.getVersion(), node.getName() });

			/* Stay on this page but let the user know the save failed. */
			req.setAttribute("confirmationMessage",
					"fcm.multiorg.saveNode.notSaved.fmt.txt");
			req
					.setAttribute("confirmationMsgParams", multiOrgForm
							.getName());
			req.setAttribute("errorMessage", se
					.getLocalizedMessage(req.getLocale()));

			/* Hydrate the Definition form. */
			req.setAttribute("multiorgNode", node);

			List<Model> models = null;
			List<Map<String, Object>> splitFields = null;

			/*
			 * The following call could be expensive, so try to avoid it for high
			 * level nodes.
			 */
			if (!node.isAboveTenantMOLevel()) {
				/* List all the available models to choose from. */
				models = _multiOrgService.getAvailableModelSelectionList();

				// The same above-tenant-level rule as modifyNode decides whether the lists stay
				// null.
				splitFields = _multiOrgService.getChallengerSplitFields();
			}

			req.setAttribute("models", models);
			req.setAttribute("challengerSplitFields", splitFields);

			/* Forward to the define node jsp. */
			forward = mapping.findForward(DEFINE_NODE);

		} catch (OptimisticLockException ole) {
			// OptimisticLockException cannot be a subclass of ServiceException, or this later
			// catch would not compile.
			audit.error("Failed to save multi-org node {id:{}, version:{}, name:{}}.",
					new Object[] { node.getId(), node.getVersion(), node.getName() });

			req.setAttribute("confirmationMessage",
					"fcm.multiorg.saveNode.notSaved.txt");
			req.setAttribute("errorMessage", ole.getLocalizedMessage(req
					.getLocale()));

			// Only the locking path sets lockingError. The ServiceException path above leaves it
			// unset.
			req.setAttribute("lockingError", Boolean.TRUE);

			/* Hydrate the Definition form. */
			req.setAttribute("multiorgNode", node);

			List<Model> models = null;
			List<Map<String, Object>> splitFields = null;

			/*
			 * The following call could be expensive, so try to avoid it for high
			 * level nodes.
			 */
			if (!node.isAboveTenantMOLevel()) {
				/* List all the available models to choose from. */
				models = _multiOrgService.getAvailableModelSelectionList();

				// As in the ServiceException path, the split fields are passed untranslated and
				// unsorted.
				splitFields = _multiOrgService.getChallengerSplitFields();
			}
			req.setAttribute("models", models);
			req.setAttribute("challengerSplitFields", splitFields);

			/* Forward to the define node jsp. */
			forward = mapping.findForward(DEFINE_NODE);

		}

		return forward;
	}

	/**
	 * This method saves a model. If the save fails for any reason then the
	 * error is displayed.
	 *
	 * @param ActionMapping
	 *          mapping
	 * @param ActionForm
	 *          form
	 * @param HttpServletRequest
	 *          req
	 * @param HttpServletResponse
	 *          res
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveModel(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		this.checkForModelPrivilege("MultiOrgAction.saveModel");

		/* Get the parameters from the request. */
		String id = req.getParameter("id");
		String name = req.getParameter("name");
		String packageName = req.getParameter("packageName");

		audit.debug("Saving model {id:{}} ... ", id);

		/* Hydrate a new model using request parameters. */
		Model model = new Model();
		// The id is required and must be numeric. A missing or malformed id fails here with
		// NumberFormatException, before any service call.
		Long idval = Long.parseLong(id);
		model.setId(idval);
		model.setName(name);
		// packageName is required and is always stored upper-cased using the default locale. A
		// missing parameter fails here.
		model.setPackageName(packageName.toUpperCase());

		/* Save the model. */
		ActionForward forward;
		// A name held by a different model id is rejected, while saving a model under its own
		// current name passes. For example, saving id 5 as "X" when id 5 is already "X" succeeds,
		// but if id 7 holds "X" it is refused.
		try {
			/* Get a model with the same name to check for duplicates. */
			Model previousModelWithName = _multiOrgService.getModelByName(name);

			/*
			 * Checking for this test here is not transactional with the save, but
			 * it allows the user to get a friendly message that the model name has
			 * been previously used.
			 */
			if (previousModelWithName != null
					&& previousModelWithName.getId() != idval.longValue()) {
				// The model is not saved on this path. The page redisplays it with the submitted
				// values.
				audit.error("Failed to save model {id:{}, name:{}}, duplicate names.",
						new Object[] { new Long(model.getId()), model.getName() });

				/* Stay on this page but let the user know the name is a duplicate. */
				req.setAttribute("confirmationMessage",
						"fcm.multiorg.saveModel.notSaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", name);
				req.setAttribute("errorMessage", AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString(
						"fcm.multiorg.saveModel.duplicateModel.txt", req.getLocale()));

				// The duplicate-name path also sets lockingError, so the page shows it the same
				// way as a locking failure.
				req.setAttribute("lockingError", Boolean.TRUE);

				/* Hydrate the Model definition form. */
				req.setAttribute("model", model);

				/* Forward to the define model jsp. */
				forward = mapping.findForward(DEFINE_MODEL);
			} else {
				// Only OptimisticLockException is handled. Any other failure from the lookup or
				// the save propagates to Struts.
				_multiOrgService.saveModel(model);

				/*
				 * If the save is successful, let the user know with a confirmation
				 * message at the top of the page.
				 */
				ActionRedirect redirect = new ActionRedirect(mapping
						.findForward(VIEW_MODEL));

				redirect.addParameter("confirmationMessage",
						"fcm.multiorg.saveModel.success.fmt.txt");
				redirect.addParameter("confirmationMsgParams", name);
				// The id is returned exactly as submitted, as the original string.
				redirect.addParameter("id", id);

				audit.warn("Saved model {id:{}, name:{}}.", new Object[] {
						new Long(model.getId()), model.getName() });

				/* Forward to view the newly saved model. */
				forward = redirect;
			}

		} catch (OptimisticLockException ole) {
			audit.error("Failed to save model {id:{}, name:{}} unexpectedly.",
					new Object[] { new Long(model.getId()), model.getName() });

			req.setAttribute("confirmationMessage",
					"fcm.multiorg.saveModel.notSaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", name);
			req.setAttribute("errorMessage", ole.getLocalizedMessage(req
					.getLocale()));

			req.setAttribute("lockingError", Boolean.TRUE);

			/* Hydrate the Model definition form. */
			req.setAttribute("model", model);

			/* Forward to the define model jsp. */
			forward = mapping.findForward(DEFINE_MODEL);

		}

		return forward;
	}

	/**
	 * This method retrieves the list of nodes by doing a recursive descent
	 * through the tree.
	 *
	 * @param node
	 *          The root node of the hierarchy.
	 * @return List of node objects.
	 */
	private List _getNodeList(MultiOrgNode node) {
		// Each recursive call builds its own list, and recursion depth equals tree depth.
		// getChildren() is dereferenced directly, so a leaf must return an empty collection, not
		// null.
		List<MultiOrgNode> list = new ArrayList<MultiOrgNode>();
		list.add(node);
		Iterator<MultiOrgNode> iter = node.getChildren().iterator();
		while (iter.hasNext()) {
			MultiOrgNode childNode = iter.next();
			list.addAll(_getNodeList(childNode));
		}

		return list;
	}

	private void checkForModelPrivilege(String noteLocation)
			throws AuthorizationException {
		// The authorization manager is fetched from the registry on every check and stored in the
		// shared field. The noteLocation label becomes the parameter of the unauthorized message.
		_authorizationManager = (AuthorizationManager) AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager");
		if (!_authorizationManager
				.isAuthorizedForPrivilege("UPDTMOD")) {
			throw new AuthorizationException(new ResourceEntry(
					"rules.privilege.unauthorized.for.service.fmt.txt",
					new String[] { noteLocation }));
		}

	}
}
