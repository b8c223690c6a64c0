/*
 * Serves the admin screens for transaction definitions in the rules repository as a Struts
 * DispatchAction, one public method per dispatched request. Each handler reads request parameters,
 * calls the repository service, and either sets request attributes and forwards to a named view,
 * or returns an ActionRedirect that carries message keys and, on failure, localized error text and
 * a lockingError flag. The list handlers copy confirmationMessage, errorMessage and lockingError
 * from request parameters into attributes, so a save that redirects to them shows its outcome.
 * Editing goes through modifyTransactionType and then saveTransactionType, and both use
 * getInfoForDisplay to fill the editor's field data.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.SasEditorServiceImpl;
import com.ralnoro.finserv.creditfraud.rules.web.form.TransactionDetailForm;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * Rules Repository Maintenance Actions
 */

public class TransactionAdminAction extends DispatchAction  {

	/**
	 * The logger is keyed by the runtime class, so a subclass logs under its own name.
	 */
	private Log log = LogFactory.getLog(getClass());
	
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	/**
	 * Looked up from the registry when each instance is created, and used only by
	 * getInfoForDisplay for field values, field types and tenant nodes.
	 */
	private RulesService _rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean(
			"rulesService");
	/**
	 * Set in the constructor; supplies the working business unit for scoped queries and the
	 * username stamped on saved definitions.
	 */
	private AuthorizationManager _authManager;
    /**
     * Backs every public handler except returnBlank.
     */
    private RuleRepositoryService  _ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
    
    /**
     * Redirect parameter telling the list view which tree node to select; deleteTransactionType
     * spells out the same name as a literal.
     */
    private static final String TREE_SELECTED_TRANSACTION = "treeSelectedTransaction";
    /**
     * Forward name that the create and delete redirects target.
     */
    private static final String LIST_TRANSACTIONS = "listTransactions";
    
    public TransactionAdminAction() {
       _authManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
    }
    
    /**
     * List custom transaction definitions in the repository.
     */
    public ActionForward listTransactions(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
                    throws ApplicationException {
            
        // "0" is the flag passed wherever custom transactions are listed; "1" is used for
        // predefined ones. Both are scoped to the user's working business unit.
        List transactions = _ruleReposService.getTransactionList("0", _authManager.getWorkingBusinessUnitItem().getBuId() );

        // An empty result is only logged; the view still receives the empty list.
        if (transactions.size() <= 0) {
            log.debug("No defined custom transactions found.");
        }
        req.setAttribute("customTransactions", transactions);        

        // Echoes the dispatch parameter "method" as an attribute so the view can tell which
        // handler produced it.
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        
        return mapping.findForward("list");
        
    }
    
    /**
     * Show the custom transactions folder.
     */
    public ActionForward returnBlank(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
                    throws ApplicationException {
        
        // Passed through only when present, so the attribute stays unset rather than null-valued.
        String transactionActions = req.getParameter("transactionActions");
        if(transactionActions != null){
          req.setAttribute("transactionActions", transactionActions);            
        }
        WebUtil.setParametersAsAttributes(req, new String[] { "method" }); 
        return mapping.findForward("customTransactionsFolder");
    }
    
    /**
     * Add a new user-defined transaction type.
     */
    @CSRFProtect
    public ActionForward createTransactionType(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res)
            			throws ApplicationException {
        
        // The default description is the localized label followed by the current UTC milliseconds
        // in parentheses, e.g. label X at 12345 ms gives "X(12345)", so two creations at different
        // milliseconds get different descriptions.
        String newTransactionTypeDesc = ResourceBundleUtil.getString("rules.transactionsOverviewContent.newTransactionType.txt",
                Collections.list(req.getLocales()))
                + "(" + DateUtil.currentTimeInMillisUTC() + ")";
        
        TransactionDefinition newTransactionType = _ruleReposService.createTransactionType(newTransactionTypeDesc);
        
        // Redirecting instead of forwarding means a browser refresh repeats only the list request,
        // not the create; the new id makes the tree select the new entry.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_TRANSACTIONS));
        redirect.addParameter(TREE_SELECTED_TRANSACTION, new Long(newTransactionType.getId().longValue()));
        
        return redirect;
    }
    

    /**
     * Delete a transaction type from the repository. 
     */
    @CSRFProtect
    public ActionForward deleteTransactionType(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException 
    {        

        // Only id is required; desc is used solely as the message parameter when a lock conflict
        // occurs.
        String id = req.getParameter("id");
        String desc = req.getParameter("desc");
        if(id == null){
            throw new ApplicationException(new ResourceEntry("rules.ruleReposService.transactionAdminActions.transactionIdMissing.txt"));            
        }
        TransactionDefinition transaction = new TransactionDefinition();
        // A non-numeric id makes Integer.parseInt throw NumberFormatException, which this method
        // does not catch.
        transaction.setId(Integer.parseInt(id));
        
        ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_TRANSACTIONS));
        try {
            // A non-null result is treated as rules still referencing the type: the redirect gets
            // the not-deleted key, a localized explanation and the selection kept on this type. A
            // null result adds nothing, so the list opens with no selection.
            List associatedRules = _ruleReposService.deleteTransactionType(transaction);
            
            if(associatedRules!=null){
                redirect.addParameter("confirmationMessage", "rules.transactionDetailContent.notDeleted.txt");
                redirect.addParameter("errorMessage", ResourceBundleUtil.getString("rules.transactionDetailContent.tranTypeAssociatedWithRule.txt",
                                Collections.list(req.getLocales())));
                
                redirect.addParameter("treeSelectedTransaction", id);
            }
        } catch(OptimisticLockException e){
            // On a lock conflict the user stays on the same node and sees the description in the
            // message; lockingError lets the view mark it as a concurrency failure.
            redirect.addParameter("treeSelectedTransaction", id);
            redirect.addParameter("confirmationMessage", "rules.ruleReposService.delete.notDeleted.txt");
            redirect.addParameter("confirmationMsgParams", desc);
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
    }
    

    /**
     * Opens the editor for one definition; a missing id raises NavigationException instead of an
     * application error. Unlike delete, the id is parsed as a long.
     */
    public ActionForward modifyTransactionType(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
    throws ApplicationException 
    {        

        String id = req.getParameter("id");
        if (id == null)
        {
            throw new NavigationException();
        }
        
        TransactionDefinition transactionType = _ruleReposService.getTransactionDefinition(Long.parseLong(id));
        req.setAttribute("transactionType", transactionType);        
        // Must run before forwarding, because the editor reads the field and selector data this
        // sets.
        getInfoForDisplay(req);
        WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });
        
        return mapping.findForward("defineTransactionType");
        
    }

    @CSRFProtect
    public ActionForward saveTransactionType(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
    throws ApplicationException 
    {        
        
		// The id comes from the form, so saving updates the definition with that id rather than
		// creating a new one.
		TransactionDetailForm transactionForm = (TransactionDetailForm) form;
		
        TransactionDefinition transactionType = new TransactionDefinition();
		transactionType.setId(transactionForm.getId());
		transactionType.setLstupdtUser(_authManager.getUsername());
        transactionType.setDesc(transactionForm.getDesc());
        // Component ids arrive as one space-separated string, e.g. "3 7" becomes ["3","7"]; two
        // adjacent spaces would yield an empty string in the array passed to the service.
        transactionType.setComponents(_ruleReposService.getComponents(transactionForm.getComponentIds().split(" ")));
        
        try {
        	_ruleReposService.saveTransactionType(transactionType);
        	
        	// Success redirects to the view page with the id, and the description as the message
        	// parameter.
        	ActionRedirect redirect = new ActionRedirect(mapping.findForward("viewTransactionType"));
        	redirect.addParameter("confirmationMessage", "rules.transactionDetailContent.success.txt");
        	redirect.addParameter("confirmationMsgParams", transactionForm.getDesc());
        	redirect.addParameter("id", new Long(transactionForm.getId()));
        	
        	return redirect;
        	
        } catch (ServiceException e) {
        	
        	// Failure forwards rather than redirects, so the unsaved definition built above is
        	// shown again with the user's edits, and messages travel as attributes within this
        	// request.
        	req.setAttribute("confirmationMessage", "rules.ruleReposService.save.notSaved.txt");
        	req.setAttribute("confirmationMsgParams", transactionForm.getDesc());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            req.setAttribute("transactionType", transactionType); 
            getInfoForDisplay(req);
            
            return mapping.findForward("defineTransactionType");
        
        } catch (OptimisticLockException e)  {
        	
        	req.setAttribute("confirmationMessage", "rules.ruleReposService.save.notSaved.txt");
        	req.setAttribute("confirmationMsgParams", transactionForm.getDesc());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            // The lock branch differs from the service-error branch only by this flag.
            req.setAttribute("lockingError", Boolean.TRUE);
            req.setAttribute("transactionType", transactionType);
            getInfoForDisplay(req);
        	
            return mapping.findForward("defineTransactionType");
        }
        
    }

	/**
     * Get the list of Predefined Transactions. 
     */
    public ActionForward getPredefinedTransactions(ActionMapping mapping , ActionForm form, HttpServletRequest req, HttpServletResponse resp) 
    throws ApplicationException
    {
        ActionForward forward = null;
        
        // The parameter map is logged only when debug logging is on.
        if (log.isDebugEnabled()) {
            log.info("Entering listTransactions: "+ StringUtils.toString(req.getParameterMap()));
        }
        
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        // Supplies two lists: predefined transactions for the working business unit, and the list
        // returned when both arguments are null.
        req.setAttribute("transactionList", _ruleReposService.getTransactionList( "1", businessUnit.getBuId() ) );
        req.setAttribute("stockTransactionList", _ruleReposService.getTransactionList( null, null ));
        // Copies the outcome parameters added by saveStockTransactionsBusinessUnit's redirect;
        // without them the attributes are set to null.
        req.setAttribute("confirmationMessage", req.getParameter("confirmationMessage"));
        req.setAttribute("errorMessage", req.getParameter("errorMessage"));
        req.setAttribute("lockingError", req.getParameter("lockingError"));
        
        forward = mapping.findForward("transactionsDetail");
        return forward;
    }       
    
    /**
     * Save the predefined transactions picked for the business unit and
     * redirect to the predefined transaction list.
     */
    @CSRFProtect
    public ActionForward saveStockTransactionsBusinessUnit(ActionMapping mapping , ActionForm form, HttpServletRequest req, HttpServletResponse resp) 
    throws ApplicationException
    {
        if (log.isDebugEnabled()) {
            log.info("Entering saveTransactionBusinessUnit: "+ StringUtils.toString(req.getParameterMap()));
        }

        // will hold the transactions picked 
        String[] idStrArr = (String[]) req.getParameterValues("id"); 
        // Stays null when no id checkbox was submitted, and is passed to the service as null, not
        // as an empty list.
        List<String> transactionIds = null;
        if ( idStrArr != null) {
        	transactionIds = Arrays.asList(idStrArr);

        }

        // Every outcome returns this redirect; only the message parameters differ.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("showPredefinedTransactionList"));  
        try {
        	// No business unit is passed here, unlike the listing calls above.
        	_ruleReposService.saveStockTransactionBusinessUnit ( transactionIds ) ;
        	redirect.addParameter("confirmationMessage", "rules.transactionDetailContent.transactionBusinessUnitSuccess.txt");
        } catch ( ServiceException sex ) {
            redirect.addParameter("confirmationMessage", "rules.ruleReposService.predefinedTransaction.notSaved.txt");
        	redirect.addParameter("errorMessage", sex.getLocalizedMessage(req.getLocale()));
        } catch ( OptimisticLockException opx ) {
        	redirect.addParameter("confirmationMessage", "rules.ruleReposService.predefinedTransaction.notSaved.txt");
        	redirect.addParameter("errorMessage", opx.getLocalizedMessage(req.getLocale()));
        	redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
        
    }
    
    /**
     * Fills the editor's lookup data: field values for the working business unit, field value
     * types, and the selector maps built from the usable tenant nodes.
     */
    private void getInfoForDisplay(HttpServletRequest req) 
    			throws ApplicationException {
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        req.setAttribute("fieldValues", StringUtils.escapeKeysAndValuesForJavascript(_rulesService.getFieldValues(businessUnit.getBuId())));
        req.setAttribute("fieldValueTypes", StringUtils.escapeKeysAndValuesForJavascript(_rulesService.getFieldValueTypes()));
        Map sasEditorSelectorMaps = SasEditorServiceImpl.getSelectorMaps(null, _rulesService.getUsableTenantNodes());
        // The escaped copies are added into the same map under new keys beside the raw
        // fieldLabelMap and segLabelMap, so the map returned by getSelectorMaps has to accept
        // puts.
        sasEditorSelectorMaps.put("fieldLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript((Map) sasEditorSelectorMaps.get("fieldLabelMap")));
        sasEditorSelectorMaps.put("segLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript((Map) sasEditorSelectorMaps.get("segLabelMap")));
        req.setAttribute("sasEditorSelectorMaps",sasEditorSelectorMaps );           	
    }   

	/**
	 * Combines the custom ("0") and predefined ("1") lists for the working business unit into one
	 * view.
	 */
	public ActionForward listAllTransactions(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		// The working business unit is looked up separately for each of the two queries.
		List customTransactions = _ruleReposService.getTransactionList("0", _authManager.getWorkingBusinessUnitItem().getBuId());
	    List predefinedTransactions = _ruleReposService.getTransactionList("1", _authManager.getWorkingBusinessUnitItem().getBuId());
		
		if (customTransactions.size() <= 0) {
			log.debug("No custom transactions found.");
		}

		req.setAttribute("predefinedTransactions", predefinedTransactions);
		req.setAttribute("customTransactions", customTransactions);
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		return mapping.findForward("listAll");
	}
		
	
    public ActionForward listActions(ActionMapping mapping , ActionForm form, HttpServletRequest req, HttpServletResponse resp) 
    		throws ApplicationException{
    	
        if (log.isDebugEnabled()) {
            log.info("Entering Transaction Actions: "+ StringUtils.toString(req.getParameterMap()));
        }
        
        // id and name come straight from the request; name is only echoed to the view, while id
        // selects the assigned actions.
        String id = req.getParameter("id");
        String name = req.getParameter("name");
        
        // The full list of available actions, not scoped to the transaction.
        req.setAttribute("actionList", _ruleReposService.getActionList()); 
        
        // Actions already assigned to the transaction.
        req.setAttribute("transactionActionList", _ruleReposService.getTransactionActionList(id)); 
        
        req.setAttribute("transactionId", id);
        req.setAttribute("transactionName", name );
        // Same outcome-echo pattern as getPredefinedTransactions, fed by saveTransactionActions'
        // redirect.
        req.setAttribute("confirmationMessage", req.getParameter("confirmationMessage"));
        req.setAttribute("errorMessage", req.getParameter("errorMessage"));
        req.setAttribute("lockingError", req.getParameter("lockingError"));
        
        return mapping.findForward("actionsDetail");
        
    }
    

    @CSRFProtect
    public ActionForward saveTransactionActions(ActionMapping mapping , ActionForm form, HttpServletRequest req, HttpServletResponse resp) 
    throws ApplicationException
    {
        if (log.isDebugEnabled()) {
            log.info("Entering saveTransactionBusinessUnit: "+ StringUtils.toString(req.getParameterMap()));
        }

        // will hold the actions picked 
        String[] idStrArr = (String[]) req.getParameterValues("id"); 
        // Null when no action was picked; passed to the service unchanged.
        List<String> actionIds = null;
        if ( idStrArr != null) {
        	actionIds = Arrays.asList(idStrArr);
        }

        String transactionId = req.getParameter("transactionId");
        String transactionName = req.getParameter("transactionName");

        // Only the success path adds id and name to this redirect, so after a failure the
        // redirected action list is requested without a transaction id.
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("showActionList"));  
        
        try {
        	// Saves the chosen action ids for the transaction given by the transactionId
        	// parameter.
        	_ruleReposService.saveTransactionActions ( actionIds, transactionId ) ;
        	redirect.addParameter("id", transactionId);
        	redirect.addParameter("name", transactionName);
        	redirect.addParameter("confirmationMessage", "rules.transactionDetailContent.transactionActionsSuccess.txt");
        } catch ( ServiceException sex ){
            redirect.addParameter("confirmationMessage", "rules.ruleReposService.transactionActions.notSaved.txt");
        	redirect.addParameter("errorMessage", sex.getLocalizedMessage(req.getLocale()));
        } catch ( OptimisticLockException opx ) {
        	redirect.addParameter("confirmationMessage", "rules.ruleReposService.transactionActionsn.notSaved.txt");
        	redirect.addParameter("errorMessage", opx.getLocalizedMessage(req.getLocale()));
        	redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
        
    }
    
}
