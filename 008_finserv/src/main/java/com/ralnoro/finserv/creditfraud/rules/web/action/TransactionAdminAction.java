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
 * Provides a struts-config action for working with transactions.
 */
public class TransactionAdminAction extends DispatchAction {

    /**
     * Logger
     */
    private Log log = LogFactory.getLog(getClass());

    /**
     * the application registry.
     */
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();

    /**
     * The rules service.
     */
    private RulesService _rulesService =
        (RulesService) AppRegistryFactory.getAppRegistry().getBean(
                "rulesService");

    /**
     * The authorization manager, used to get the working business unit and
     * the current user name.
     */
    private AuthorizationManager _authManager;

    /**
     * The rule repository service.
     */
    private RuleRepositoryService _ruleReposService = (RuleRepositoryService) 
            AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
    

    /* get beans from config */
    public TransactionAdminAction() {
        // Field initializers have already run when this body executes, so all service lookups
        // happen once per action instance.
        _authManager =
            (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean(
                    "authorizationManager");
    }


    public ActionForward listTransactions(ActionMapping mapping,
                ActionForm form,
                HttpServletRequest req,
                HttpServletResponse res) throws ApplicationException {
        // Get the list of transaction types
        List transactions = _ruleReposService.getTransactionList("0", _authManager.getWorkingBusinessUnitItem().getBuId());

        // An empty list is only logged; it is still set on the request and the list page is shown.
        if (transactions.size() <= 0) {
            log.debug("No defined custom transactions found.");
        }
        req.setAttribute("customTransactions", transactions);
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});

        return mapping.findForward("list");
    }


    /**
     * Forwards to the folder view without loading any transaction data.
     */
    public ActionForward returnBlank(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return mapping.findForward("customTransactionsFolder");        
    }
        

    /**
     * Create a new transaction type and return the browser to show the updated
     * tree.
     */
    @CSRFProtect
    public ActionForward createTransactionType(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest req,
        HttpServletResponse res)
            throws ApplicationException {
        // Generate the new transaction type label with a timestamp
        String newTransactionTypeDesc =
            ResourceBundleUtil
                    .getString("rules.transactionsOverviewContent.newTransactionType.txt", 
                               Collections.list(req.getLocales()))
                + "("
                + DateUtil.currentTimeInMillisUTC() + ")";

        // The millisecond suffix keeps new labels distinct, e.g. "<label>(12345)"; two types
        // created in the same millisecond get identical labels.
        TransactionDefinition newTransactionType =
            _ruleReposService.createTransactionType(newTransactionTypeDesc);

        // Redirect to the listTransactions action, and pass the ID of the new
        // transaction type as a parameter so that the page will refresh with
        // the folder expanded and the new transaction type selected.
        ActionRedirect redirect =
            new ActionRedirect(mapping.findForward("listTransactions"));
        // Passing the new id makes the redirected list select the created type; a definition
        // returned without an id throws NullPointerException here.
        redirect.addParameter(TREE_SELECTED_TRANSACTION, new Long(newTransactionType
                .getId().longValue()));

        return redirect;
    }


    /**
     * Delete a transaction type and return the browser to show the updated
     * tree.
     */
    @CSRFProtect
    public ActionForward deleteTransactionType(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest req,
        HttpServletResponse res)
            throws ApplicationException {
        // Get the request parameters for ID and desc - the ID identifies the
        // transaction type, the desc (name) is used in messages to the user.
        String id = req.getParameter("id");
        String desc = req.getParameter("desc");

        // Only a missing id is caught here; a non-numeric id fails in Integer.parseInt below with
        // NumberFormatException instead of ApplicationException.
        if (id == null) {
            throw new ApplicationException(new ResourceEntry(
                "rules.ruleReposService.transactionAdminActions.transactionIdMissing.txt"));
        }

        // Delete the transaction definition using the repository service.
        TransactionDefinition transaction = new TransactionDefinition();
        // Only the id is populated; the remaining fields keep their defaults for the delete call.
        transaction.setId(Integer.parseInt(id));

        // Redirect to the listTransactions action. If the transaction type
        // could not be deleted, pass its ID so that it stays selected, along
        // with a confirmation message and message parameters for display
        // to the user.
        ActionRedirect redirect =
            new ActionRedirect(mapping.findForward("listTransactions"));

        try {
            // A null result means the type was deleted; any non-null list, even an empty one, is
            // treated as blocked by associated rules and the type stays undeleted.
            List associatedRules = _ruleReposService.deleteTransactionType(transaction);

            //If a list of associated rules was returned, then send the details to the UI.
            if (associatedRules != null) {
                redirect.addParameter("confirmationMessage",
                    "rules.transactionDetailContent.notDeleted.txt");
                redirect.addParameter("errorMessage", ResourceBundleUtil
                        .getString("rules.transactionDetailContent.tranTypeAssociatedWithRule.txt",
                                   Collections.list(req.getLocales())));
                // On a blocked delete the id is sent back so the type stays selected; a successful
                // delete sends no selection.
                redirect.addParameter(TREE_SELECTED_TRANSACTION, id);
            }
        } catch (OptimisticLockException oe) {
            redirect.addParameter(TREE_SELECTED_TRANSACTION, id);
            redirect.addParameter("confirmationMessage",
                "rules.ruleReposService.delete.notDeleted.txt");
            // desc is only used in the message and may be null if the request omitted it.
            redirect.addParameter("confirmationMsgParams", desc);
            redirect.addParameter("errorMessage",
                oe.getLocalizedMessage(req.getLocale()));
            // Only the locking failure sets this flag, so the page can tell a concurrent-update
            // error from other failures.
            redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
    }


    /**
     * Take the ID passed in as a parameter, get the transaction definition from
     * the repository service, and forward to defineTransactionType to display
     * it as a transaction type definition panel to the user.
     */
    public ActionForward modifyTransactionType(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest req,
        HttpServletResponse res)
            throws ApplicationException {
        // Read the ID parameter
        String id = req.getParameter("id");

        // A non-numeric id fails in Long.parseLong with NumberFormatException; this path parses a
        // long, while deleteTransactionType parses an int.
        if (id == null) {
          throw new NavigationException();
        }

        TransactionDefinition transactionType =
          _ruleReposService.getTransactionDefinition(Long.parseLong(id));

        // Set the transactionType as an attribute
        req.setAttribute("transactionType", transactionType);
        // Needed before every forward to defineTransactionType, including the failed-save paths,
        // so the page has field values, types and label maps.
        getInfoForDisplay(req);
      
        WebUtil.setParametersAsAttributes(req, new String[] {"method", "id"});
        return mapping.findForward("defineTransactionType");
    }
  

    /**
     * Save a transaction type. Redirect to viewTransactionType on success,
     * otherwise forward to defineTransactionType.
     */
    @CSRFProtect
    public ActionForward saveTransactionType(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest req,
        HttpServletResponse res)
            throws ApplicationException {
        String fwd = null;
        TransactionDetailForm transactionForm = (TransactionDetailForm) form;

        // Build the transaction type from the form values
        TransactionDefinition transactionType = new TransactionDefinition();
        transactionType.setId(transactionForm.getId());
        transactionType.setLstupdtUser(_authManager.getUsername());
        transactionType.setDesc(transactionForm.getDesc());
        // Component ids are split on single spaces, so "3 7" gives ["3","7"]; doubled or leading
        // spaces yield empty entries, an empty string yields [""], and a null value throws
        // NullPointerException.
        transactionType.setComponents(_ruleReposService.getComponents(transactionForm.getComponentIds().split(" ")));

        // Save the transaction type. Redirect to the
        // viewTransactionType action and add the ID of the
        // saved transaction as a parameter.
        try {
            _ruleReposService.saveTransactionType(transactionType);
            ActionRedirect redirect =
                new ActionRedirect(mapping.findForward("viewTransactionType"));
            redirect.addParameter("confirmationMessage",
                "rules.transactionDetailContent.success.txt");
            redirect.addParameter("confirmationMsgParams",
                transactionForm.getDesc());
            // The redirect id comes from the form, not from the save result.
            redirect.addParameter("id", 
                new Long(transactionForm.getId()));
            return redirect;
        } catch (ServiceException rse) {
            req.setAttribute("confirmationMessage",
                "rules.ruleReposService.save.notSaved.txt");
            req.setAttribute("confirmationMsgParams", transactionForm.getDesc());
            req.setAttribute("errorMessage",
                rse.getLocalizedMessage(req.getLocale()));
            // The unsaved definition built from the form goes back to the page, so the user sees
            // the values just entered rather than the stored ones.
            req.setAttribute("transactionType", transactionType);
            getInfoForDisplay(req);
            fwd = "defineTransactionType";
        } catch (OptimisticLockException oe) {
            req.setAttribute("confirmationMessage",
                "rules.ruleReposService.save.notSaved.txt");
            req.setAttribute("confirmationMsgParams", transactionForm.getDesc());
            req.setAttribute("errorMessage",
                oe.getLocalizedMessage(req.getLocale()));
            // Set the attribute so JSTL knows to show the viewHeader
            req.setAttribute("lockingError", Boolean.TRUE);
            req.setAttribute("transactionType", transactionType);
            getInfoForDisplay(req);
            fwd = "defineTransactionType";
        }

        // The failure paths forward rather than redirect because the messages and the rebuilt
        // transactionType are request attributes, which a redirect would lose; fwd is only
        // assigned there, since success returns inside the try.
        return mapping.findForward(fwd);
    }


    /**
     * List the predefined transactions of the working business unit and the
     * stock transactions. Forward to transactionsDetail.
     */
    public ActionForward getPredefinedTransactions(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest req,
        HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("Entering listTransactions: "
                + StringUtils.toString((Map) req.getParameterMap()));
        }

        //Getting Business Unit and retrieving the corresponding transaction list
        BusinessUnitItem businessUnit =
          _authManager.getWorkingBusinessUnitItem();
        // The custom list uses "1" here, while listTransactions passes "0"; the stock list passes
        // null for both arguments.
        req.setAttribute("transactionList",
            _ruleReposService.getTransactionList("1", businessUnit.getBuId()));
        req.setAttribute("stockTransactionList",
            _ruleReposService.getTransactionList(null, null));

        // Set confirmation message.
        req.setAttribute("confirmationMessage",
            req.getParameter("confirmationMessage"));
        // Messages added to a redirect arrive as request parameters; copying them to attributes
        // lets the page read them the same way as forwarded messages.
        req.setAttribute("errorMessage",
            req.getParameter("errorMessage"));

        // After a redirect this is the string "true", not the Boolean set on the redirect.
        req.setAttribute("lockingError", req.getParameter("lockingError"));

        return mapping.findForward("transactionsDetail");
    }


    /**
     * Grabbing the transaction ID's and sending them to the RuleRepos Service.
     * Redirect to showPredefinedTransactionList.
     */
    @CSRFProtect
    public ActionForward saveStockTransactionsBusinessUnit(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest req,
        HttpServletResponse res)
            throws ApplicationException {
        List<String> transactionIds = null;
        if (log.isDebugEnabled()) {
            log.info("Entering saveTransactionBusinessUnit: "
                + StringUtils.toString((Map) req.getParameterMap()));
        }
        //Extracting the request as String array and converting it to
        // List<String>
        String[] idStrArr = (String[]) req.getParameterValues("id");

        // With no id parameter the list stays null and null is passed to the service; otherwise
        // the list is a fixed-size view over the parameter array.
        if (idStrArr != null) {
            transactionIds = Arrays.asList(idStrArr);
        }

        // Save the selected transactions to the business unit.
        ActionRedirect redirect =
            new ActionRedirect(mapping
                    .findForward("showPredefinedTransactionList"));
        try {
            _ruleReposService.saveStockTransactionBusinessUnit(transactionIds);

            // The success message is added only after the save returns without an exception.
            redirect.addParameter("confirmationMessage",
                "rules.transactionDetailContent.transactionBusinessUnitSuccess.txt");
        } catch (ServiceException rse) {
            redirect.addParameter("confirmationMessage",
                "rules.ruleReposService.predefinedTransaction.notSaved.txt");
            redirect.addParameter("errorMessage",
                rse.getLocalizedMessage(req.getLocale()));
        } catch (OptimisticLockException oe) {
            redirect.addParameter("confirmationMessage",
                "rules.ruleReposService.predefinedTransaction.notSaved.txt");
            redirect.addParameter("errorMessage",
                oe.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
    }

    /**
     * Field Value definitions, field value type definitions, and label mappings.
     * 
     * @param req Servlet Request
     * @throws ApplicationException
     */
    private void getInfoForDisplay(HttpServletRequest req)
        throws ApplicationException {
        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

        // Keys and values are escaped for JavaScript before being placed on the request.
        req.setAttribute("fieldValues", StringUtils.escapeKeysAndValuesForJavascript(
            _rulesService.getFieldValues(businessUnit.getBuId())));
        req.setAttribute("fieldValueTypes", StringUtils.escapeKeysAndValuesForJavascript(
            _rulesService.getFieldValueTypes()));
        Map sasEditorSelectorMaps = SasEditorServiceImpl.getSelectorMaps(null, _rulesService.getUsableTenantNodes());
        // The escaped copies are stored under new keys beside the original maps, so both forms
        // stay available to the page.
        sasEditorSelectorMaps.put("fieldLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript(
                (Map) sasEditorSelectorMaps.get("fieldLabelMap")));
        sasEditorSelectorMaps.put("segLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript(
                (Map) sasEditorSelectorMaps.get("segLabelMap")));
        req.setAttribute("sasEditorSelectorMaps", sasEditorSelectorMaps);
    }
    
    /**
     * Shared by create and delete so both redirects select the item under the same parameter name.
     */
    private static final String TREE_SELECTED_TRANSACTION = "treeSelectedTransaction";

    private static final String LIST_TRANSACTIONS = "listTransactions";
}
