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
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.util.ArrayList;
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
 * DispatchAction class containing methods for transaction administration.
 */

public class TransactionAdminAction extends DispatchAction {

    private Log _log = LogFactory.getLog(getClass());

    private AppRegistry _appRegistry;

    private RulesService _rulesService;

    private AuthorizationManager _authManager;

    private RuleRepositoryService _ruleReposService;

    private static final String TREE_SELECTED_TRANSACTION = "treeSelectedTransaction";

    private static final String LIST_TRANSACTIONS = "listTransactions";
    
    private ResourceBundleUtil _resourceBundleUtil;
    
    public TransactionAdminAction()
    {
    	_resourceBundleUtil =
                    AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _rulesService = (RulesService)
                AppRegistryFactory.getAppRegistry().getBean("rulesService");
        _ruleReposService = (RuleRepositoryService)
                AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        _authManager = (AuthorizationManager)
                AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
    }

    /**
     * This method returns a list of all of the custom transactions which have the
     * business unit id returned by the AuthorizationManager.
     *
     * @param mapping  ActionMapping
     * @param form     ActionForm
     * @param req      HttpServletRequest
     * @param res      HttpServletResponse
     * @return ActionForward
     * @throws ApplicationException unhandled application exception occurred
     */
    public ActionForward listTransactions(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {

        List transactions = _ruleReposService.getTransactionList(
                "0",
                _authManager.getWorkingBusinessUnitItem().getBuId());

        if (transactions.size() <= 0) {
            _log.debug("No defined custom transactions found.");
        }
     
        req.setAttribute("customTransactions", transactions);

        WebUtil.setParametersAsAttributes(
            req,
            new String[] {
                "method"
            });

        return mapping.findForward("list");
    }
    
    /**
     * This method is called when the Custom Transactions folder is selected.
     * Only the optional transactionActions parameter is passed on.
     * 
     * @param mapping  ActionMapping
     * @param form     ActionForm
     * @param req      HttpServletRequest
     * @param res      HttpServletResponse
     * @return ActionForward
     * @throws ApplicationException unhandled application exception occurred
     */
    public ActionForward returnBlank(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {

        String transactionActions = req.getParameter("transactionActions");
        
        if(transactionActions != null)
        {
        	req.setAttribute("transactionActions", transactionActions);
        }
        WebUtil.setParametersAsAttributes(
                req,
                new String[] {
                    "method"
                });
        
        return mapping.findForward("customTransactionsFolder");
    }
    
    /**
     * This method creates a new custom transaction object using the rule repository service and then 
     * returns the generic list transaction page.
     *  
     * @param mapping  ActionMapping
     * @param form     ActionForm
     * @param req      HttpServletRequest
     * @param res      HttpServletResponse
     * @return ActionForward
     * @throws ApplicationException unhandled application exception occurred
     */
    @CSRFProtect
    public ActionForward createTransactionType(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
        throws ApplicationException {
        
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	
        // Default description made unique by the current time
        String newTransactionTypeDesc = _resourceBundleUtil.getString(
                "rules.transactionsOverviewContent.newTransactionType.txt",
                Collections.list(req.getLocales()))
                + "(" + DateUtil.currentTimeInMillisUTC() + ")";

        TransactionDefinition newTransactionType = _ruleReposService.createTransactionType(
            _authManager.getWorkingBusinessUnitItem(),
            newTransactionTypeDesc);

        ActionRedirect redirect = new ActionRedirect (mapping.findForward(LIST_TRANSACTIONS));
        redirect.addParameter(TREE_SELECTED_TRANSACTION, new Long(newTransactionType.getId().longValue()));
        
        return redirect; 
    }
    
    /**
     * This method deletes a custom transaction using the rule repository service and then 
     * returns the generic list transaction page. If the transaction is used by one or more rules
     * it is not deleted and an error message is passed on.
     * 
     * @param mapping  ActionMapping
     * @param form     ActionForm
     * @param req      HttpServletRequest
     * @param res      HttpServletResponse
     * @return ActionForward
     * @throws ApplicationException unhandled application exception occurred
     */
    @CSRFProtect
    public ActionForward deleteTransactionType(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {

    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	
        String id = req.getParameter("id");
        String desc = req.getParameter("desc");
        
        if(id == null)
        {
            throw new ApplicationException(new ResourceEntry("rules.ruleReposService.transactionAdminActions.transactionIdMissing.txt"));
        }
        
        TransactionDefinition transaction = new TransactionDefinition();
        transaction.setId(Integer.parseInt(id));
        
        ActionRedirect redirect = new ActionRedirect (mapping.findForward(LIST_TRANSACTIONS));
        try
        {
            List associatedRules = _ruleReposService.deleteTransactionType(transaction);           
            if(associatedRules != null)
            {  
                redirect.addParameter("confirmationMessage", "rules.transactionDetailContent.notDeleted.txt");
                redirect.addParameter("errorMessage", _resourceBundleUtil.getString("rules.transactionDetailContent.tranTypeAssociatedWithRule.txt",Collections.list(req.getLocales())));
                redirect.addParameter(TREE_SELECTED_TRANSACTION, id);
            }
        } catch (OptimisticLockException e) {
            redirect.addParameter(TREE_SELECTED_TRANSACTION, id);
            redirect.addParameter("confirmationMessage", "rules.ruleReposService.delete.notDeleted.txt");
            redirect.addParameter("confirmationMsgParams", desc);
            redirect.addParameter("errorMessage", 
                    e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }
        return redirect;
    }
    
    /**
     * This method takes a transaction id from the request and then returns a transaction definition in the request
     * that can be acted upon to make changes.
     * 
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    public ActionForward modifyTransactionType(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest req,
        HttpServletResponse res)
        throws ApplicationException {


        String id = req.getParameter("id");
        if (id == null) {
            throw new NavigationException();
        }

        TransactionDefinition transactionType = _ruleReposService.getTransactionDefinition(Long.parseLong(id));
        req.setAttribute("transactionType", transactionType);
        
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        List usedByRules =  _ruleReposService.getTxnTypesUsedByRules(businessUnit.getBuId(), transactionType.getId());
        
        boolean canDelete = false;
        if (usedByRules.size() == 0)
        {
            canDelete = true;
        }
        req.setAttribute("canDelete", canDelete);
 
        getInfoForDisplay(req);

        WebUtil.setParametersAsAttributes(
                req,
                new String[] {
                    "method",
                    "id"
                });
        
        return
            mapping.findForward(
                "defineTransactionType");
        
    }
    
    /**
     * Collects information from the JSP that is necessary in order to save a transaction definition (i.e. description)
     * in addition to info on the components of the transaction. It then saves the transaction and redirects
     * to the view transaction type page, or returns to the define transaction type page on failure.
     * 
     * @param mapping
     * @param form
     * @param req
     * @param res
     * @return
     * @throws ApplicationException
     */
    @CSRFProtect
    public ActionForward saveTransactionType(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest req,
        HttpServletResponse res)
        throws ApplicationException {

    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	
        TransactionDetailForm transactionForm = (TransactionDetailForm) form;
 
        TransactionDefinition transactionType = new com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition();
        transactionType.setId(transactionForm.getId());
        transactionType.setLstupdtUser(_authManager.getUsername());
        transactionType.setDesc(transactionForm.getDesc());

        transactionType.setComponents(
            _ruleReposService.getComponents(transactionForm.getComponentIds().split(" ")));

        ActionRedirect redirect;
        try
        {
            _ruleReposService.saveTransactionType(transactionType);
            redirect = new ActionRedirect (mapping.findForward("viewTransactionType"));
            redirect.addParameter("confirmationMessage", "rules.transactionDetailContent.success.txt");
            redirect.addParameter("confirmationMsgParams", transactionForm.getDesc());
            redirect.addParameter("id", new Long(transactionForm.getId()));

            return redirect;
        }
        catch (ServiceException e)
        {
            req.setAttribute("confirmationMessage", "rules.ruleReposService.save.notSaved.txt");
            req.setAttribute("confirmationMsgParams", transactionForm.getDesc());
            req.setAttribute("errorMessage", 
                    e.getLocalizedMessage(req.getLocale()));
            req.setAttribute("transactionType", transactionType);
            getInfoForDisplay(req);

            return mapping.findForward(
                    "defineTransactionType");
        }
        catch (OptimisticLockException e)
        {
            req.setAttribute("confirmationMessage", "rules.ruleReposService.save.notSaved.txt");
            req.setAttribute("confirmationMsgParams", transactionForm.getDesc());
            req.setAttribute("errorMessage", 
                    e.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);
            req.setAttribute("transactionType", transactionType);
            getInfoForDisplay(req);

            return mapping.findForward(
                    "defineTransactionType");
        }
        
        
    }

    /**
     * This method returns a list of all pre-defined transaction types associated with the Business Unit of the
     * user.
     *
     * @param mapping  ActionMapping
     * @param form     ActionForm
     * @param req      HttpServletRequest
     * @param res      HttpServletResponse
     * @return ActionForward
     * @throws ApplicationException unhandled application exception occurred
     */
    public ActionForward getPredefinedTransactions(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {

        if (_log.isDebugEnabled()) {
            _log.info("Entering listTransactions: " +
                    StringUtils.toString(req.getParameterMap()));
        }

        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

        // Get pre-defined, stock transactions used by business unit rules so they can be shown as disabled
        List txnTypesUsedByRules =  _ruleReposService.getTxnTypesUsedByRules(businessUnit.getBuId(), null);
        req.setAttribute("disabledTxnTypes", txnTypesUsedByRules);

        req.setAttribute("transactionList",
             _ruleReposService.getTransactionList("1", businessUnit.getBuId()) );
        req.setAttribute("stockTransactionList",
             _ruleReposService.getTransactionList(null, null) );
        req.setAttribute("confirmationMessage", req.getParameter("confirmationMessage"));
        req.setAttribute("errorMessage", req.getParameter("errorMessage"));  
        req.setAttribute("lockingError", req.getParameter("lockingError")); 
        
        
        return mapping.findForward("transactionsDetail");

    }

    /**
     * This method saves the selected pre-defined (stock) transactions for the logged-in user's business unit.
     *
     * @param mapping  ActionMapping
     * @param form     ActionForm
     * @param req      HttpServletRequest
     * @param res      HttpServletResponse
     * @return ActionForward
     * @throws ApplicationException unhandled application exception occurred
     */
    @CSRFProtect
    public ActionForward saveStockTransactionsBusinessUnit(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {

    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        if (_log.isDebugEnabled()) {
            _log.info("Entering saveTransactionBusinessUnit: " +
                    StringUtils.toString(req.getParameterMap()));
        }

        // Get the ids of the selected stock transactions
        String[] idStrArr = req.getParameterValues("id");
        List<String> transactionIds = new ArrayList<String>();
        if (idStrArr != null) {
            transactionIds = Arrays.asList( idStrArr );
        }
       
        ActionRedirect redirect = new ActionRedirect (mapping.findForward("showPredefinedTransactionList"));
        try
        {
            _ruleReposService.saveStockTransactionBusinessUnit(transactionIds);
            redirect.addParameter("confirmationMessage", "rules.transactionDetailContent.transactionBusinessUnitSuccess.txt");

            return redirect;
        }
        catch (ServiceException e)
        {
            redirect.addParameter("confirmationMessage", "rules.ruleReposService.predefinedTransaction.notSaved.txt");
            redirect.addParameter("errorMessage", 
                    e.getLocalizedMessage(req.getLocale()));

            return redirect;
        }
        catch (OptimisticLockException e)
        {
            redirect.addParameter("confirmationMessage", "rules.ruleReposService.predefinedTransaction.notSaved.txt");
            redirect.addParameter("errorMessage", 
                    e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
            
            return redirect;
        }
    }
    
    /**
     * This method retrieves map information from the SAS Tenant repository and sets up the request with various attributes
     * necessary to depict available information for building rules.
     * 
     * @param req
     * @throws ApplicationException
     */
    private void getInfoForDisplay(HttpServletRequest req)        
        throws ApplicationException{
        
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        
        Map sasEditorSelectorMaps =
            SasEditorServiceImpl.getSelectorMaps(
                businessUnit,
                _rulesService.getUsableTenantNodes(),
                null);
        req.setAttribute(
            "fieldValues",
            StringUtils.escapeKeysAndValuesForJavascript(
                _rulesService.getFieldValues(businessUnit.getBuId(), sasEditorSelectorMaps)));

        req.setAttribute(
            "fieldValueTypes",
            StringUtils.escapeKeysAndValuesForJavascript(_rulesService.getFieldValueTypes()));
        
        sasEditorSelectorMaps.put(
                "fieldLabelMapEscaped",
                StringUtils.escapeKeysAndValuesForJavascript(
                        (Map)sasEditorSelectorMaps.get("fieldLabelMap")));
        sasEditorSelectorMaps.put(
                "segLabelMapEscaped",
                StringUtils.escapeKeysAndValuesForJavascript(
                        (Map)sasEditorSelectorMaps.get("segLabelMap")));


        req.setAttribute("sasEditorSelectorMaps", sasEditorSelectorMaps);
    }
    
    /**
     * This method returns a list of all of the predefined and non-predefined transactions.
     *
     * @param mapping  ActionMapping
     * @param form     ActionForm
     * @param req      HttpServletRequest
     * @param res      HttpServletResponse
     * @return ActionForward
     * @throws ApplicationException unhandled application exception occurred
     */
    public ActionForward listAllTransactions(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {

        List customTransactions = _ruleReposService.getTransactionList(
                "0",
                _authManager.getWorkingBusinessUnitItem().getBuId());
        
        List predefinedTransactions = _ruleReposService.getTransactionList(
                "1",
                _authManager.getWorkingBusinessUnitItem().getBuId());

        if (customTransactions.size() <= 0) {
            _log.debug("No custom transactions found.");
        }

        req.setAttribute("predefinedTransactions", predefinedTransactions);
        req.setAttribute("customTransactions", customTransactions);

        WebUtil.setParametersAsAttributes(
            req,
            new String[] {
                "method"
            });

        return mapping.findForward("listAll");
    }
    
    /**
     * This method returns a list of all actions and selected actions for a transaction 
     *
     * @param mapping  ActionMapping
     * @param form     ActionForm
     * @param req      HttpServletRequest
     * @param res      HttpServletResponse
     * @return ActionForward
     * @throws ApplicationException unhandled application exception occurred
     */
    public ActionForward listActions(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {

        if (_log.isDebugEnabled()) {
            _log.info("Entering Transaction Actions: " +
                    StringUtils.toString(req.getParameterMap()));
        }
        Long id = Long.parseLong(req.getParameter("id"));
        String name = req.getParameter("name");
        
       // Get actions of this transaction used by rules so they can be shown as disabled
       List actionsUsedByRules =  _ruleReposService.getActionsUsedByRules(id);
       req.setAttribute("disabledActions", actionsUsedByRules);

       req.setAttribute("actionList",
            _ruleReposService.getActionList() );
       
       req.setAttribute("transactionActionList",
               _ruleReposService.getTransactionActionList(id) );

       req.setAttribute("transactionId", id);
       req.setAttribute("transactionName", name);

       req.setAttribute("confirmationMessage", req.getParameter("confirmationMessage"));
       req.setAttribute("errorMessage", req.getParameter("errorMessage"));  
       req.setAttribute("lockingError", req.getParameter("lockingError")); 
       

       return mapping.findForward("actionsDetail");
    }
    
    /**
     * This method updates the transaction action list for a transaction
     *
     * @param mapping  ActionMapping
     * @param form     ActionForm
     * @param req      HttpServletRequest
     * @param res      HttpServletResponse
     * @return ActionForward
     * @throws ApplicationException unhandled application exception occurred
     */
    @CSRFProtect
    public ActionForward saveTransactionActions(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {

    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        if (_log.isDebugEnabled()) {
            _log.info("Entering saveTransactionBusinessUnit: " +
                    StringUtils.toString(req.getParameterMap()));
        }

        // Get the ids of the actions selected for the transaction
        String[] idStrArr = req.getParameterValues("id");
        List<String> actionIds = null;
        if (idStrArr != null) {

            actionIds = Arrays.asList( idStrArr );
        }
        Long transactionId = Long.valueOf(req.getParameter("transactionId"));;
        String transactionName = req.getParameter("transactionName");

        ActionRedirect redirect = new ActionRedirect (mapping.findForward("showActionList"));
        try
        {
            _ruleReposService.saveTransactionActions(actionIds, transactionId);
            redirect.addParameter("id", transactionId);
            redirect.addParameter("name", transactionName);
            redirect.addParameter("confirmationMessage", "rules.transactionDetailContent.transactionActionsSuccess.txt");

            return redirect;
        }
        catch (ServiceException e)
        {
            redirect.addParameter("id", transactionId);
            redirect.addParameter("name", transactionName);
            redirect.addParameter("confirmationMessage", "rules.ruleReposService.transactionActions.notSaved.txt");
            redirect.addParameter("errorMessage", 
                    e.getLocalizedMessage(req.getLocale()));

            return redirect;
        }
        catch (OptimisticLockException e)
        {
            redirect.addParameter("id", transactionId);
            redirect.addParameter("name", transactionName);
            redirect.addParameter("confirmationMessage", "rules.ruleReposService.transactionActionsn.notSaved.txt");
            redirect.addParameter("errorMessage", 
                    e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);

            return redirect;
        }
    }

}
