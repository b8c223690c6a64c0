/*
 * Spring MVC controller for administering the transaction types of the working business unit:
 * custom types (list, create, edit, save, delete), the selection of stock transactions, and the
 * actions linked to a transaction. Read handlers fetch lists from the rule repository service,
 * store them as request attributes and return a view name. Each write handler marked CSRFProtect
 * calls the service, then redirects to a read handler with message keys, ids and a lockingError
 * flag as model attributes, which Spring appends to the redirect URL as query parameters. Those
 * read handlers copy the parameters back into request attributes. getInfoForDisplay loads the
 * editor data for the transaction detail view, both on edit and when a save fails.
 */
package com.ralnoro.finserv.creditfraud.rules.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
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
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class TransactionAdminActions
{
	/**
	 * Instance logger; the handlers use it for debug output such as empty lists and request
	 * parameter dumps.
	 */
	private Logger                      log                              = LogManager.getLogger(getClass());
	private RulesService                _rulesService;
  private AuthorizationManager        _authManager;
    private RuleRepositoryService       _ruleReposService;
    /**
     * Holds the same string as the "treeSelectedTransaction" literal used elsewhere in this class,
     * so changing only one of them would send the selected id under two different parameter names.
     */
    private static final String TREE_SELECTED_TRANSACTION   = "treeSelectedTransaction";
	/**
	 * Resolves localized texts against the locales the client sends, for generated descriptions
	 * and error messages.
	 */
	private ResourceBundleUtil          resourceBundleUtil               = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    public TransactionAdminActions()
    {
		// The three services are looked up by bean name from the application registry, not
		// injected, so the registry must be initialized before this controller is constructed (the
		// resourceBundleUtil field initializer relies on it as well).
		_rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
    	_ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
    	_authManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
    }

    // ********
    // transactions
    // ********
    // --------------------------------------------------------- Public Methods

    /**
     * Put the custom transaction definitions of the working business unit into the request
     */
	@RequestMapping("/listTransactions.action")
    public String listTransactions(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {
        // "0" is the first argument used for custom lists; listAllTransactions passes "1" for
        // predefined ones, both scoped to the working business unit's id.
        List transactions = _ruleReposService
	        .getTransactionList("0", _authManager.getWorkingBusinessUnitItem().getBuId());
        // An empty result is only logged; the list is still stored, so the view always receives
        // the attribute.
        if (transactions.size() <= 0)
        {
            log.debug("No defined custom transactions found.");
        }
        req.setAttribute("customTransactions", transactions);
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});
        return "transactionsOverviewLayout";
    }

	@RequestMapping("/viewTransactionFolder.action")
    public String viewTransactionFolder(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {
        String transactionActions = req.getParameter("transactionActions");
        // The attribute is only set when the parameter exists, so the view can tell an absent
        // value from an empty one.
        if (transactionActions != null)
        {
            req.setAttribute("transactionActions", transactionActions);
        }
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});
        return "transactionFolderLayout";
    }

	@CSRFProtect
	@RequestMapping(value = "/createTransactionType.action", method = RequestMethod.POST)
    public ModelAndView createTransactionType(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {
    	// The default description is the localized label followed by the current UTC time in
    	// milliseconds in parentheses, e.g. label "Label" and time 12345 give "Label(12345)". The
    	// description therefore differs between creations made in different milliseconds.
    	String newTransactionTypeDesc = resourceBundleUtil.getString("rules.transactionsOverviewContent.newTransactionType.txt", Collections.list(req.getLocales()))
    	+ "(" + DateUtil.currentTimeInMillisUTC() + ")";

	    TransactionDefinition newTransactionType =
            _ruleReposService.createTransactionType(_authManager.getWorkingBusinessUnitItem(), newTransactionTypeDesc);

		// Redirecting after the POST sends the new type's id as treeSelectedTransaction, converted
		// from getId() to a Long, to the list action.
		ModelAndView mav = new ModelAndView("redirect:/listTransactions.action");
        mav.addObject("treeSelectedTransaction", Long.valueOf(newTransactionType.getId().longValue()));
        return mav;
    }

	@CSRFProtect
	@RequestMapping(value = "/deleteTransactionType.action", method = {RequestMethod.GET, RequestMethod.POST})
    public ModelAndView deleteTransactionType(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {
		// desc is used only as the message parameter when an optimistic lock conflict occurs.
		String id = req.getParameter("id");
		String desc = req.getParameter("desc");
		// A missing id raises an ApplicationException keyed to a resource entry instead of
		// reaching the parse below.
		if (id == null) {
			throw new ApplicationException (new ResourceEntry
				("rules.ruleReposService.transactionAdminActions.transactionIdMissing.txt"));
		}
		// The definition passed to the service carries only the id; Integer.parseInt throws
		// NumberFormatException for a non-numeric id.
		TransactionDefinition transaction = new TransactionDefinition();
		transaction.setId(Integer.parseInt(id));
		ModelAndView mav = new ModelAndView("redirect:/listTransactions.action");
		try {
			// Any non-null return, even an empty list, is treated as a refused delete and reported
			// with the "associated with rule" text. Only null counts as success, and a successful
			// delete redirects without a selected id.
			List associatedRules = _ruleReposService.deleteTransactionType(transaction);
			if (associatedRules != null) {
			    mav.addObject("confirmationMessage", "rules.transactionDetailContent.notDeleted.txt");
				mav.addObject("errorMessage", resourceBundleUtil.getString(
						"rules.transactionDetailContent.tranTypeAssociatedWithRule.txt", Collections.list(req.getLocales())));
				// Re-sending the id keeps the undeleted transaction selected after the redirect.
				mav.addObject(TREE_SELECTED_TRANSACTION, id);
			}
		} catch (OptimisticLockException e) {
			mav.addObject("treeSelectedTransaction", id);
		    mav.addObject("confirmationMessage", "rules.ruleReposService.delete.notDeleted.txt");
            mav.addObject("confirmationMsgParams", desc);
			mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
			mav.addObject("lockingError", Boolean.TRUE);
		}

		return mav;
    }

	@RequestMapping("/modifyTransactionType.action")
    public String modifyTransactionType(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {
		String id = req.getParameter("id");
        if (id == null)
        {
            throw new NavigationException();
        }
	    // The id parameter is parsed as a long here, whereas deleteTransactionType parses it as an
	    // int.
	    TransactionDefinition transactionType = _ruleReposService.getTransactionDefinition(Long.parseLong(id));

        req.setAttribute("transactionType", transactionType);

        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
        // canDelete is true only when the service returns an empty list of rules of the working
        // business unit that use this type; the view receives it as a Boolean.
        List usedByRules = _ruleReposService.getTxnTypesUsedByRules(businessUnit.getBuId(), transactionType.getId());
        boolean canDelete = false;
        if (usedByRules.size() == 0) {
            canDelete = true;
        }
        req.setAttribute("canDelete", Boolean.valueOf(canDelete));

        // Loads the field, type and selector maps the detail layout's editor needs.
        getInfoForDisplay(req);
        WebUtil.setParametersAsAttributes(req, new String[]{"method", "id"});
        return "transactionDetailLayout";
    }

	@CSRFProtect
	@RequestMapping(value = "/saveTransactionType.action", method = RequestMethod.POST)
	public ModelAndView saveTransactionType(@ModelAttribute TransactionDefinition transactionType,
		HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
    {
        try {
	        // componentIds is a single space-separated string, e.g. "3 7 12" splits into
	        // ["3","7","12"], which the service resolves to components. A missing or empty value
	        // leaves the components bound from the form unchanged.
	        String componentIds = req.getParameter("componentIds");
	        if (componentIds != null && !componentIds.isEmpty())
	        {
	            List components = _ruleReposService.getComponents(componentIds.split(" "));
	            transactionType.setComponents(components);
	        }
	        // The current user is recorded as last updater before every save.
	        transactionType.setLstupdtUser(_authManager.getUsername());
	        _ruleReposService.saveTransactionType(transactionType);

			// On success the handler redirects to the edit page with the id and the description as
			// the success message parameter.
			ModelAndView mav = new ModelAndView("redirect:/modifyTransactionType.action");
            mav.addObject("confirmationMessage", "rules.transactionDetailContent.success.txt");
            mav.addObject("confirmationMsgParams", transactionType.getDesc());
            mav.addObject("id", transactionType.getId());
			return mav;
		} catch (ServiceException e) {
			req.setAttribute("confirmationMessage", "rules.ruleReposService.save.notSaved.txt");
			req.setAttribute("confirmationMsgParams", transactionType.getDesc());
		    req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            req.setAttribute("transactionType", transactionType);
            getInfoForDisplay( req );
			return new ModelAndView("transactionDetailLayout");
		} catch (OptimisticLockException e) {
			req.setAttribute("confirmationMessage", "rules.ruleReposService.save.notSaved.txt");
			req.setAttribute("confirmationMsgParams", transactionType.getDesc());
		    req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
            req.setAttribute("transactionType", transactionType);
            getInfoForDisplay( req );
			return new ModelAndView("transactionDetailLayout");
		}
    }

    // ********
    // predefined transactions
    // ********

    /**
     * Put the predefined and stock transaction lists into the request
     */
    @RequestMapping(value = "/viewPredefinedTransactions.action", method = {
            RequestMethod.POST, RequestMethod.GET })
    public String viewPredefinedTransactions(HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        // The parameter map is only turned into a string when debug logging is enabled.
        if (log.isDebugEnabled()) {
            log.info("Entering listTransactions: " +
                    StringUtils.toString(req.getParameterMap()));
        }

        BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

        // Passing null instead of one type id, as modifyTransactionType does, yields the list the
        // view receives as disabledTxnTypes.
        List txnTypesUsedByRules = _ruleReposService.getTxnTypesUsedByRules(businessUnit.getBuId(), null);

        req.setAttribute("disabledTxnTypes",
                txnTypesUsedByRules);

        // "1" selects the predefined list for the working business unit; the stock list below
        // passes null for both arguments.
        req.setAttribute("transactionList",
                _ruleReposService.getTransactionList("1",
                        businessUnit.getBuId()));
        req.setAttribute("stockTransactionList",
                _ruleReposService.getTransactionList(null,
                        null));
        // These three values arrive as query parameters from the
        // savePredefinedTransactionsSelection redirect; without them the attributes are set to
        // null.
        req.setAttribute("confirmationMessage",
                req.getParameter("confirmationMessage"));
        req.setAttribute("errorMessage",
                req.getParameter("errorMessage"));
        req.setAttribute("lockingError",
                req.getParameter("lockingError"));
        return "transactionsDetailLayout";
    }

    @CSRFProtect
    @RequestMapping(value = "/savePredefinedTransactionsSelection.action", method = RequestMethod.POST)
    public ModelAndView savePredefinedTransactionsSelection(HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("Entering saveTransactionBusinessUnit: " +
                    StringUtils.toString(req.getParameterMap()));
        }

        String[] idStrArr = req.getParameterValues("id");

        // With no checked boxes, an empty list is passed, so the service receives an empty
        // selection rather than null.
        List transactionIds = new ArrayList();
        if (idStrArr != null) {
            transactionIds = Arrays.asList(idStrArr);
        }
        ModelAndView mav =
            new ModelAndView("redirect:/viewPredefinedTransactions.action");

        try {
            // Only the checked ids are passed; no business unit is given to this call.
            _ruleReposService.saveStockTransactionBusinessUnit(transactionIds);
            mav.addObject("confirmationMessage",
                    "rules.transactionDetailContent.transactionBusinessUnitSuccess.txt");
        } catch (ServiceException e) {
            mav.addObject("confirmationMessage",
                    "rules.ruleReposService.predefinedTransaction.notSaved.txt");
            mav.addObject("errorMessage",
                    e.getLocalizedMessage(req.getLocale()));
        } catch (OptimisticLockException e) {
            mav.addObject("confirmationMessage",
                    "rules.ruleReposService.predefinedTransaction.notSaved.txt");
            mav.addObject("errorMessage",
                    e.getLocalizedMessage(req.getLocale()));
            mav.addObject("lockingError",
                    Boolean.TRUE);
        }

        return mav;

    }

    private void getInfoForDisplay(final HttpServletRequest req)
        throws ApplicationException
    {
    	BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
    	// The selector maps are built for the working business unit and the usable tenant nodes,
    	// with null as the third argument.
    	Map sasEditorSelectorMaps =
    			SasEditorServiceImpl.getSelectorMaps(businessUnit, _rulesService.getUsableTenantNodes(), null);
    	// Field values and their types are escaped for JavaScript before storage, so the view can
    	// embed them in scripts.
    	req.setAttribute("fieldValues", StringUtils.escapeKeysAndValuesForJavascript
    			(_rulesService.getFieldValues(businessUnit.getBuId(), sasEditorSelectorMaps)));
    	req.setAttribute("fieldValueTypes", StringUtils.escapeKeysAndValuesForJavascript
    			(_rulesService.getFieldValueTypes()));
    	// Escaped copies of fieldLabelMap and segLabelMap are added under new keys while the
    	// originals stay, so the returned map must be mutable and must contain both source keys
    	// for the escaping to receive a map.
    	sasEditorSelectorMaps.put("fieldLabelMapEscaped", StringUtils.escapeKeysAndValuesForJavascript
    			((Map)sasEditorSelectorMaps.get("fieldLabelMap")));
    	sasEditorSelectorMaps.put("segLabelMapEscaped",	StringUtils.escapeKeysAndValuesForJavascript
    			((Map)sasEditorSelectorMaps.get("segLabelMap")));
    	req.setAttribute("sasEditorSelectorMaps", sasEditorSelectorMaps);
    }

    // ********
    // custom actions
    // ********
    /**
     * Put the custom and predefined transaction lists into the request
     */
	@RequestMapping("/listAllTransactions.action")
    public String listAllTransactions(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {
        // The working business unit is fetched separately for each of the two lists.
        List customTransactions = _ruleReposService
	        .getTransactionList("0", _authManager.getWorkingBusinessUnitItem().getBuId());

        List predefinedTransactions = _ruleReposService
            .getTransactionList("1", _authManager.getWorkingBusinessUnitItem().getBuId());

        if (customTransactions.size() <= 0)
        {
            log.debug("No custom transactions found.");
        }
        req.setAttribute("predefinedTransactions", predefinedTransactions);
        req.setAttribute("customTransactions", customTransactions);
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});
        return "actionsOverviewLayout";
    }

    /**
     * Put the available actions and those of the given transaction into the request
     */
    @RequestMapping(value = "/listTransactionActions.action", method = RequestMethod.GET)
    public String listTransactionActions(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("Entering Transaction Actions: " +
                    StringUtils.toString(req.getParameterMap()));
        }

        // The id parameter is required; Long.parseLong throws NumberFormatException if it is
        // missing or non-numeric.
        Long id = Long.parseLong(req.getParameter("id"));
        String name = req.getParameter("name");

        // Actions already used by rules of this transaction become disabledActions for the view.
        List actionsUsedByRules = _ruleReposService.getActionsUsedByRules(id);

        req.setAttribute("disabledActions",
                actionsUsedByRules);
        req.setAttribute("actionList", _ruleReposService.getActionList());
        req.setAttribute("transactionActionList", _ruleReposService
                .getTransactionActionList(id));
        req.setAttribute("transactionId", id);
        req.setAttribute("transactionName", name);
        // The message values come back as query parameters from the
        // saveTransactionActionsSelection redirect and are null when absent.
        req.setAttribute("confirmationMessage",
                req.getParameter("confirmationMessage"));
        req.setAttribute("errorMessage",
                req.getParameter("errorMessage"));
        req.setAttribute("lockingError",
                req.getParameter("lockingError"));
        return "actionsDetailLayout";
    }

    @CSRFProtect
    @RequestMapping(value = "/saveTransactionActionsSelection.action", method = RequestMethod.POST)
    public ModelAndView saveTransactionActionsSelection(HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        if (log.isDebugEnabled()) {
            log.info("Entering saveTransactionBusinessUnit: " +
                    StringUtils.toString(req.getParameterMap()));
        }

        String[] idStrArr = req.getParameterValues("id");

        // Unlike savePredefinedTransactionsSelection, no checked ids leaves actionIds null rather
        // than empty.
        List actionIds = null;
        if (idStrArr != null) {
            actionIds = Arrays.asList(idStrArr);
        }

        // Long.valueOf throws NumberFormatException when transactionId is missing or non-numeric,
        // before any save happens.
        Long transactionId = Long.valueOf(req.getParameter("transactionId"));
        String transactionName = req.getParameter("transactionName");

        // id and name are added under the parameter names listTransactionActions reads, so the
        // redirect reopens the same transaction's actions.
        ModelAndView mav = new ModelAndView("redirect:/listTransactionActions.action");
        mav.addObject("id",
                transactionId);
        mav.addObject("name",
                transactionName);

        try {
            _ruleReposService.saveTransactionActions(
                    actionIds,
                    transactionId);

            // The success key is added only when saveTransactionActions returns without an
            // exception.
            mav.addObject("confirmationMessage",
                    "rules.transactionDetailContent.transactionActionsSuccess.txt");
        } catch (ServiceException e) {
            mav.addObject("confirmationMessage",
                    "rules.ruleReposService.transactionActions.notSaved.txt");
            mav.addObject("errorMessage",
                    e.getLocalizedMessage(req.getLocale()));
        } catch (OptimisticLockException e) {
            mav.addObject("confirmationMessage",
                    "rules.ruleReposService.transactionActionsn.notSaved.txt");
            mav.addObject("errorMessage",
                    e.getLocalizedMessage(req.getLocale()));
            mav.addObject("lockingError",
                    Boolean.TRUE);
        }

        return mav;

    }

}
