package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessagingService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.MessageDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;

import java.lang.reflect.InvocationTargetException;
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

/**
 * DispatchAction calls the public method whose name matches the request parameter configured on
 * the action mapping. The method names here are therefore part of the request contract, and
 * renaming one breaks every form or link that names it.
 */
public class MessagingActions extends DispatchAction {

    private Log log = LogFactory.getLog(this.getClass());

    // Resources
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    /**
     * Struts keeps one instance of an action class for all requests. These fields are assigned
     * only in the constructor, and all per-request state lives in locals and request attributes.
     */
    private MessagingService _messagingService;
    private GroupService _groupService;

    // Messaging Constants (Parameters)
    private static final String TREE_SELECTED_MESSAGE = "treeSelectedMessage";

    // Messaging Constants (FowardNames)
    private static final String TREE_VIEW = "treeView";
    /**
     * Each forward name must match a forward defined for this action's mapping. findForward
     * returns null for a name it does not know.
     */
    private static final String LIST_MESSAGES = "listMessages";
    private static final String VIEW_CALLSCRIPT = "viewCallScript";
    private static final String DEFINE_CALLSCRIPT = "defineCallScript";
    private static final String VIEW_MEMO = "viewMemo";
    private static final String DEFINE_MEMO = "defineMemo";
    private static final String DEFINE_EMAIL = "defineEmail";
    private static final String VIEW_EMAIL = "viewEmail";
    private static final String DEFINE_SMS = "defineSms";
    private static final String VIEW_SMS = "viewSms";
    private static final String DEFINE_LETTER = "defineLetter";
    private static final String VIEW_LETTER = "viewLetter";

    /**
     * Both services are looked up once, by bean name, when Struts creates the action. The results
     * are cast unchecked, so a bean of another type under either name fails here with
     * ClassCastException.
     */
    public MessagingActions() {
        super();

        _messagingService = (MessagingService) _appRegistry
                .getBean("messagingService");
        _groupService = (GroupService) _appRegistry.getBean("groupService");
    }

    /**
     * Puts every message list and the business units into request attributes for the tree view.
     * Each list must be non-null because size() is called on it. An empty list is still stored,
     * and the size checks only log.
     */
    public ActionForward listMessages(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        // Setup Memo List
        List memos = _messagingService.getMemos(null);

        if (memos.size() <= 0) {
            log.debug("No defined memos found.");
        }

        req.setAttribute("memos", memos);

        // Setup Call Script List
        List callScripts = _messagingService.getCallScripts(null);

        if (callScripts.size() <= 0) {
            log.debug("No defined call scripts found.");
        }

        req.setAttribute("callScripts", callScripts);

        // Setup Email List
        List emails = _messagingService.getEmails();

        if (emails.size() <= 0) {
            log.debug("No defined Emails found.");
        }

        req.setAttribute("emails", emails);

        // Setup Letter List
        List letters = _messagingService.getLetters();

        if (letters.size() <= 0) {
            log.debug("No defined Letters found.");
        }

        req.setAttribute("letters", letters);

        // Setup SMS List
        List sms = _messagingService.getSmss();

        if (sms.size() <= 0) {
            log.debug("No defined SMS found.");
        }

        req.setAttribute("smss", sms);

        // Setup Business Units
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());

        // Pass request parameters to the response for tree exclusivity
        WebUtil
                .setParametersAsAttributes(req, new String[] { "method" });

        // See what we need to view
        ActionForward forward = mapping.findForward(TREE_VIEW);

        return forward;
    }

    /**
     * Creates an empty call script in the requested business unit and returns to the tree with it
     * selected.
     */
    @CSRFProtect
    public ActionForward createCallScript(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        // Runs first, before any parameter is read or any service is called, so nothing is created
        // unless it returns normally. Every state-changing method here starts the same way.
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // businessUnit must be present and numeric. Long.parseLong throws NumberFormatException
        // for null or non-numeric text, before anything is created.
        String businessUnit = req.getParameter("businessUnit");

        // Call the messaging service to create a new call script
        Message cs = _messagingService.createCallScript(Long
                .parseLong(businessUnit));

        // Create redirect to TreeView
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));
        // The new message's id goes on the redirect so the tree reloads with it selected.
        // Redirecting after the POST keeps a browser refresh from creating another call script.
        redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(cs.getId()));

        return redirect;
    }

    /**
     * Same flow as createCallScript, using createMemo.
     */
    @CSRFProtect
    public ActionForward createMemo(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        String businessUnit = req.getParameter("businessUnit");

        // Call the messaging service to create a new memo
        Message memo = _messagingService.createMemo(Long
                .parseLong(businessUnit));

        // Create redirect to TreeView
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));
        redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(memo.getId()));

        return redirect;
    }

    /**
     * Same flow as createCallScript, using createSMS.
     */
    @CSRFProtect
    public ActionForward createSMS(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        String businessUnit = req.getParameter("businessUnit");

        // Call the messaging service to create a new SMS
        Message sms = _messagingService.createSMS(Long.parseLong(businessUnit));

        // Create redirect to TreeView
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));
        redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(sms.getId()));

        return redirect;
    }

    /**
     * Same flow as createCallScript, using createLetter.
     */
    @CSRFProtect
    public ActionForward createLetter(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        String businessUnit = req.getParameter("businessUnit");

        // Call the messaging service to create a new letter
        Message ltr = _messagingService.createLetter(Long
                .parseLong(businessUnit));

        // Create redirect to TreeView
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));
        redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(ltr.getId()));

        return redirect;
    }

    /**
     * Same flow as createCallScript, using createEmail.
     */
    @CSRFProtect
    public ActionForward createEmail(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        String businessUnit = req.getParameter("businessUnit");

        // Call the messaging service to create a new Email
        Message eml = _messagingService.createEmail(Long
                .parseLong(businessUnit));

        // Create redirect to TreeView
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));
        redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(eml.getId()));

        return redirect;
    }


    /**
     * Copies in three separate service calls: load the original, create a new call script in its
     * business unit, then save it with the copy name, text and both business unit values. The
     * redirect uses the id assigned by the create step.
     */
    @CSRFProtect
    public ActionForward copyCallScript(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // Get request parameters
        String messageIdStr = req.getParameter("messageId");

        // Check request parameters
        if (StringUtil.isEmpty(messageIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry(
                            "fcm.appException.messagingActions.cScriptIdMissing.txt"));
        }

        // StringUtil.isEmpty only rules out a missing or empty id. Text that is not a number still
        // throws NumberFormatException here.
        Long messageId = new Long(messageIdStr);

        // Get the original call script
        Message callScript = _messagingService.getCallScript(messageId);
        // Create new call script in the same business unit
        Message copiedCallScript = _messagingService
                .createCallScript(callScript.getBusinessUnit());

        // Copy the state from the original call script to the new one
        copiedCallScript.setName(getCopyName(callScript));
        copiedCallScript.setText(callScript.getText());
        copiedCallScript.setBusinessUnit(callScript.getBusinessUnit());
        copiedCallScript.setoldBusinessUnit(callScript.getoldBusinessUnit());

        // Save the new script
        _messagingService.saveCallScript(copiedCallScript);

        // Handoff the created ID to the listMessages action
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));
        // Selects the copy, not the original, when the tree reloads.
        redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedCallScript
                .getId()));

        return redirect;
    }

    /**
     * Same three-step copy as copyCallScript, using getMemo, createMemo and saveMemo.
     */
    @CSRFProtect
    public ActionForward copyMemo(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // Get request parameters
        String messageIdStr = req.getParameter("messageId");

        // Check request parameters
        if (StringUtil.isEmpty(messageIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry(
                            "fcm.appException.messagingActions.memoIdMissing.txt"));
        }

        Long messageId = new Long(messageIdStr);

        // Get the original memo
        Message memo = _messagingService.getMemo(messageId);
        // Create new memo in the same business unit
        Message copiedMemo = _messagingService.createMemo(memo
                .getBusinessUnit());

        // Copy the state from the original memo to the new one
        copiedMemo.setName(getCopyName(memo));
        copiedMemo.setText(memo.getText());
        copiedMemo.setBusinessUnit(memo.getBusinessUnit());
        copiedMemo.setoldBusinessUnit(memo.getoldBusinessUnit());

        // Save the new memo
        _messagingService.saveMemo(copiedMemo);

        // Handoff the created ID to the listMessages action
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));
        redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedMemo.getId()));

        return redirect;
    }

    /**
     * Same three-step copy as copyCallScript. The SMS save takes a second argument, passed as null
     * here, where saveSms passes the form's host key.
     */
    @CSRFProtect
    public ActionForward copySMS(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // Get request parameters
        String messageIdStr = req.getParameter("messageId");

        // Check request parameters
        if (StringUtil.isEmpty(messageIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry(
                            "fcm.appException.messagingActions.smsIdMissing.txt"));
        }

        Long messageId = new Long(messageIdStr);

        // Get the original SMS
        Message sms = _messagingService.getSms(messageId);
        // Create new SMS in the same business unit
        Message copiedSMS = _messagingService.createSMS(sms.getBusinessUnit());

        // Copy the state from the original SMS to the new one
        copiedSMS.setName(getCopyName(sms));
        copiedSMS.setText(sms.getText());
        copiedSMS.setBusinessUnit(sms.getBusinessUnit());
        copiedSMS.setoldBusinessUnit(sms.getoldBusinessUnit());

        // Save the new SMS
        _messagingService.saveSMS(copiedSMS, null);

        // Handoff the created ID to the listMessages action
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));
        redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedSMS.getId()));

        return redirect;
    }

    @CSRFProtect
    public ActionForward copyLetter(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // Get request parameters
        String messageIdStr = req.getParameter("messageId");

        // Check request parameters
        if (StringUtil.isEmpty(messageIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry(
                            "fcm.appException.messagingActions.ltrIdMissing.txt"));
        }

        Long messageId = new Long(messageIdStr);

        // Get the original letter
        Message ltr = _messagingService.getLetter(messageId);
        // Create new letter in the same business unit
        Message copiedLtr = _messagingService.createLetter(ltr.getBusinessUnit());

        // Copy the state from the original letter to the new one
        copiedLtr.setName(getCopyName(ltr));
        copiedLtr.setText(ltr.getText());
        copiedLtr.setBusinessUnit(ltr.getBusinessUnit());
        copiedLtr.setoldBusinessUnit(ltr.getoldBusinessUnit());

        // Save the new letter
        _messagingService.saveSMS(copiedLtr, null);

        // Handoff the created ID to the listMessages action
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));
        redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedLtr.getId()));

        return redirect;
    }


    @CSRFProtect
    public ActionForward copyEmail(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // Get request parameters
        String messageIdStr = req.getParameter("messageId");

        // Check request parameters
        if (StringUtil.isEmpty(messageIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry(
                            "fcm.appException.messagingActions.emailIdMissing.txt"));
        }

        Long messageId = new Long(messageIdStr);

        // Get the original email
        Message eml = _messagingService.getEmail(messageId);
        // Create new email in the same business unit
        Message copiedEmail = _messagingService.createEmail(eml.getBusinessUnit());

        // Copy the state from the original email to the new one
        copiedEmail.setName(getCopyName(eml));
        copiedEmail.setText(eml.getText());
        copiedEmail.setBusinessUnit(eml.getBusinessUnit());
        copiedEmail.setoldBusinessUnit(eml.getoldBusinessUnit());

        // Save the new email
        _messagingService.saveSMS(copiedEmail, null);

        // Handoff the created ID to the listMessages action
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));
        redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedEmail.getId()));

        return redirect;
    }


    /**
     * Deletes a call script by id, version and business unit, then redirects back to the message
     * tree whether or not the delete went through.
     */
    @CSRFProtect
    public ActionForward deleteCallScript(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // Get request parameters
        String messageId = req.getParameter("messageId");
        String messageVersion = req.getParameter("messageVersion");
        String messageName = req.getParameter("messageName");
        String messageType = "CLS";
        String businessUnit = req.getParameter("businessUnit");

        // Message object carrying id and version for the optimistic lock check
        Message message = new Message();
        // messageId, messageVersion and businessUnit must all be present and numeric.
        // Long.parseLong throws NumberFormatException on null or non-numeric text, before the
        // service is called.
        message.setId(Long.parseLong(messageId));
        message.setVersion(Long.parseLong(messageVersion));
        message.setBusinessUnit(Long.parseLong(businessUnit));

        // Create redirect to TreeView
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));

        // Only OptimisticLockException is caught. On it, the redirect keeps the message selected
        // and carries the error text and lockingError, so the tree page can say why nothing was
        // deleted. On success no selection parameter is added. Any other exception leaves the
        // method without a redirect.
        try {
            // Perform delete with incoming version if safe
            _messagingService.deleteCallScript(message);
        } catch (OptimisticLockException e) {
            // Pass selected message within tree back
            redirect.addParameter(TREE_SELECTED_MESSAGE, messageId);

            // Make delete fault known
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.templates.action.deleteCallScript.notDeleted.fmt.txt");
            // messageName is only echoed into the message and never parsed, so its absence does
            // not stop the delete.
            redirect.addParameter("confirmationMsgParams",
                    messageName);
            redirect.addParameter("errorMessage", e
                    .getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
    }

    /**
     * Same flow as deleteCallScript, using deleteMemo and the memo message key.
     */
    @CSRFProtect
    public ActionForward deleteMemo(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // Get request parameters
        String messageId = req.getParameter("messageId");
        String messageVersion = req.getParameter("messageVersion");
        String messageName = req.getParameter("messageName");
        String messageType = "TPM";
        String businessUnit = req.getParameter("businessUnit");

        // Message object carrying id and version for the optimistic lock check
        Message message = new Message();
        message.setId(Long.parseLong(messageId));
        message.setVersion(Long.parseLong(messageVersion));
        message.setBusinessUnit(Long.parseLong(businessUnit));

        // Create redirect to TreeView
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));

        try {
            // Perform delete with incoming version if safe
            _messagingService.deleteMemo(message);
        } catch (OptimisticLockException e) {
            // Pass selected message within tree back
            redirect.addParameter(TREE_SELECTED_MESSAGE, messageId);

            // Make delete fault known
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.templates.action.deleteMemo.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams",
                    messageName);
            redirect.addParameter("errorMessage", e
                    .getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
    }

    /**
     * Same flow as deleteCallScript, using deleteEmail and the email message key.
     */
    @CSRFProtect
    public ActionForward deleteEmail(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // Get request parameters
        String messageId = req.getParameter("messageId");
        String messageVersion = req.getParameter("messageVersion");
        String messageName = req.getParameter("messageName");
        String messageType = "EML";
        String businessUnit = req.getParameter("businessUnit");

        // Message object carrying id and version for the optimistic lock check
        Message message = new Message();
        message.setId(Long.parseLong(messageId));
        message.setVersion(Long.parseLong(messageVersion));
        message.setBusinessUnit(Long.parseLong(businessUnit));

        // Create redirect to TreeView
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));

        try {
            // Perform delete with incoming version if safe
            _messagingService.deleteEmail(message);
        } catch (OptimisticLockException e) {
            // Pass selected message within tree back
            redirect.addParameter(TREE_SELECTED_MESSAGE, messageId);

            // Make delete fault known
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.templates.action.deleteEmail.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams",
                    messageName);
            redirect.addParameter("errorMessage", e
                    .getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
    }

    /**
     * Same flow as deleteCallScript, using deleteSMS and the SMS message key.
     */
    @CSRFProtect
    public ActionForward deleteSMS(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // Get request parameters
        String messageId = req.getParameter("messageId");
        String messageVersion = req.getParameter("messageVersion");
        String messageName = req.getParameter("messageName");
        String messageType = "SMS";
        String businessUnit = req.getParameter("businessUnit");

        // Message object carrying id and version for the optimistic lock check
        Message message = new Message();
        message.setId(Long.parseLong(messageId));
        message.setVersion(Long.parseLong(messageVersion));
        message.setBusinessUnit(Long.parseLong(businessUnit));

        // Create redirect to TreeView
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));

        try {
            // Perform delete with incoming version if safe
            _messagingService.deleteSMS(message);
        } catch (OptimisticLockException e) {
            // Pass selected message within tree back
            redirect.addParameter(TREE_SELECTED_MESSAGE, messageId);

            // Make delete fault known
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.templates.action.deleteSMS.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams",
                    messageName);
            redirect.addParameter("errorMessage", e
                    .getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
    }

    /**
     * Same flow as deleteCallScript, using deleteLetter and the letter message key.
     */
    @CSRFProtect
    public ActionForward deleteLetter(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        // Get request parameters
        String messageId = req.getParameter("messageId");
        String messageVersion = req.getParameter("messageVersion");
        String messageName = req.getParameter("messageName");
        String messageType = "LTR";
        String businessUnit = req.getParameter("businessUnit");

        // Message object carrying id and version for the optimistic lock check
        Message message = new Message();
        message.setId(Long.parseLong(messageId));
        message.setVersion(Long.parseLong(messageVersion));
        message.setBusinessUnit(Long.parseLong(businessUnit));

        // Create redirect to TreeView
        ActionRedirect redirect = new ActionRedirect(mapping
                .findForward(LIST_MESSAGES));

        try {
            // Perform delete with incoming version if safe
            _messagingService.deleteLetter(message);
        } catch (OptimisticLockException e) {
            // Pass selected message within tree back
            redirect.addParameter(TREE_SELECTED_MESSAGE, messageId);

            // Make delete fault known
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.templates.action.deleteLtr.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams",
                    messageName);
            redirect.addParameter("errorMessage", e
                    .getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
    }


    /**
     * Prepares the define page for an existing call script. Unlike the other modify methods, it
     * also supplies the call script variables. saveCallScript supplies them again on failure so
     * the page is the same on retry.
     */
    public ActionForward modifyCallScript(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        // Get request parameters
        String messageIdStr = req.getParameter("messageId");

        // Check request parameters
        if (StringUtil.isEmpty(messageIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry(
                            "fcm.appException.messagingActions.cScriptIdMissing.txt"));
        }

        // Get the call script by message ID
        Long messageId = new Long(messageIdStr);
        // The attribute name "message" is shared with the save failure paths, which put the
        // unsaved message under the same name.
        Message callScript = _messagingService.getCallScript(messageId);

        // Create call script attribute to enable context aware behavior
        req.setAttribute("message", callScript);

        // Set business units
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());

        // Set Variables
        req.setAttribute("variables", _messagingService.getCallScriptVariables());

        // Pass request parameters to the response for tree exclusivity
        WebUtil.setParametersAsAttributes(req, new String[] {
                "method", "messageId" });

        // See what we need to view
        return mapping.findForward(DEFINE_CALLSCRIPT);
    }

    /**
     * Same flow as modifyCallScript for a memo, without variables.
     */
    public ActionForward modifyMemo(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        // Get request parameters
        String messageIdStr = req.getParameter("messageId");

        // Check request parameters
        if (StringUtil.isEmpty(messageIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry(
                            "fcm.appException.messagingActions.memoIdMissing.txt"));
        }

        // Get the memo by message ID
        Long messageId = new Long(messageIdStr);
        Message memo = _messagingService.getMemo(messageId);

        // Create memo attribute to enable context aware behavior
        req.setAttribute("message", memo);

        // Set business units
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());

        // Pass request parameters to the response for tree exclusivity
        WebUtil.setParametersAsAttributes(req, new String[] { "method",
                "messageId" });

        // See what we need to view
        ActionForward forward = mapping.findForward(DEFINE_MEMO);

        return forward;
    }

    /**
     * Same flow as modifyCallScript for an SMS, without variables.
     */
    public ActionForward modifySMS(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        // Get request parameters
        String messageIdStr = req.getParameter("messageId");

        // Check request parameters
        if (StringUtil.isEmpty(messageIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry(
                            "fcm.appException.messagingActions.smsIdMissing.txt"));
        }

        // Get the SMS by message ID
        Long messageId = new Long(messageIdStr);
        Message sms = _messagingService.getSms(messageId);

        // Create message attribute to enable context aware behavior
        req.setAttribute("message", sms);

        // Set business units
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());

        // Pass request parameters to the response for tree exclusivity
        WebUtil.setParametersAsAttributes(req, new String[] { "method",
                "messageId" });

        // See what we need to view
        ActionForward forward = mapping.findForward(DEFINE_SMS);

        return forward;
    }

    public ActionForward modifyLetter(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        // Get request parameters
        String messageIdStr = req.getParameter("messageId");

        // Check request parameters
        if (StringUtil.isEmpty(messageIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry(
                            "fcm.appException.messagingActions.ltrIdMissing.txt"));
        }

        // Get the letter by message ID
        Long messageId = new Long(messageIdStr);
        Message memo = _messagingService.getLetter(messageId);

        // Create memo attribute to enable context aware behavior
        req.setAttribute("message", memo);

        // Set business units
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());

        // Pass request parameters to the response for tree exclusivity
        WebUtil.setParametersAsAttributes(req, new String[] { "method",
                "messageId" });

        // See what we need to view
        ActionForward forward = mapping.findForward(DEFINE_LETTER);

        return forward;
    }

    public ActionForward modifyEmail(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        // Get request parameters
        String messageIdStr = req.getParameter("messageId");

        // Check request parameters
        if (StringUtil.isEmpty(messageIdStr)) {
            throw new ApplicationException(
                    new ResourceEntry(
                            "fcm.appException.messagingActions.emailIdMissing.txt"));
        }

        // Get the email by message ID
        Long messageId = new Long(messageIdStr);
        Message memo = _messagingService.getEmail(messageId);

        // Create memo attribute to enable context aware behavior
        req.setAttribute("message", memo);

        // Set business units
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());

        // Pass request parameters to the response for tree exclusivity
        WebUtil.setParametersAsAttributes(req, new String[] { "method",
                        "messageId" });

        // See what we need to view
        ActionForward forward = mapping.findForward(DEFINE_EMAIL);

        return forward;
    }


    /**
     * Saves a call script from the submitted form. On success it redirects to the view page with a
     * confirmation key and the name. On a service or lock failure it forwards back to the define
     * page with the error and the entered values.
     */
    @CSRFProtect
    public ActionForward saveCallScript(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        MessageDefinitionForm messageForm = (MessageDefinitionForm) form;

        // The message is built fresh from the form, so every property the two share comes from the
        // request. The type code is set after the copy, so any typeCode taken from the form is
        // overwritten with CLS.
        Message message = new Message();

        try {
            BeanUtils.copyProperties(message, messageForm);
        } catch (IllegalAccessException e) {
            log.debug("Error fetching callscript definition from form");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            log.debug("Error fetching callscript definition from form");
            e.printStackTrace();
        }

        // Set the Type Code for this Message
        message.setTypeCode("CLS");

        // Java rejects a catch clause for a subclass placed after its superclass, so
        // OptimisticLockException does not extend ServiceException. A lock conflict therefore
        // always takes the second branch, and only that branch sets lockingError.
        try {
            _messagingService.saveCallScript(message);

            ActionRedirect redirect = new ActionRedirect(mapping
                    .findForward(VIEW_CALLSCRIPT));
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.templates.action.saveCallScript.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams",
                    messageForm.getName());
            // The success redirect carries the id from the form, not one read back from the saved
            // message, so the view page opens the id that was submitted.
            redirect
                    .addParameter("messageId", new Long(messageForm.getId()));

            return redirect;
        } catch (ServiceException e) {
            // A blank name switches to the ID-based message key, with the form's id as its
            // parameter. getName() must not be null here, or equals is called on null and throws
            // NullPointerException.
            if (!messageForm.getName().equals("")) {
                // Make the problems known
                req.setAttribute("confirmationMessage",
                        "fcm.templates.action.saveCallScript.notsaved.fmt.txt");
                req.setAttribute("confirmationMsgParams",
                        messageForm.getName());
            } else {
                // Make the problems known
                req
                        .setAttribute("confirmationMessage",
                                "fcm.templates.action.saveCallScript.ID.notsaved.fmt.txt");
                req.setAttribute("confirmationMsgParams", messageForm
                        .getId());
            }
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            // Reassign message to aid in retry
            req.setAttribute("message", message);
            // Set business units to aid in retry
            req.setAttribute("businessUnits", _groupService.getBusinessUnits());
            // Set variables to aid in retry
            req.setAttribute("variables", _messagingService.getCallScriptVariables());

            // Failure paths forward rather than redirect, so the request attributes set above
            // reach the define page, including the unsaved message. A redirect would drop them.
            // They mirror what modifyCallScript sets, because the same page renders both cases.
            return mapping.findForward(DEFINE_CALLSCRIPT);
        } catch (OptimisticLockException e) {
            // Make the problem known
            req.setAttribute("confirmationMessage",
                    "fcm.templates.action.saveCallScript.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", messageForm
                    .getName());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            // Only a lock conflict sets this flag, so the page can tell a stale version apart from
            // other save failures.
            req.setAttribute("lockingError", Boolean.TRUE);

            // Reassign call script to aid in retry
            req.setAttribute("message", message);
            // Set business units to aid in retry
            req.setAttribute("businessUnits", _groupService.getBusinessUnits());
            // Set variables to aid in retry
            req.setAttribute("variables", _messagingService.getCallScriptVariables());

            return mapping.findForward(DEFINE_CALLSCRIPT);
        }
    }

    /**
     * Same flow as saveCallScript, with type code TPM and no variables on the retry page.
     */
    @CSRFProtect
    public ActionForward saveMemo(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        MessageDefinitionForm messageForm = (MessageDefinitionForm) form;

        Message message = new Message();

        try {
            BeanUtils.copyProperties(message, messageForm);
        } catch (IllegalAccessException e) {
            log.debug("Error fetching callscript definition from form");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            log.debug("Error fetching callscript definition from form");
            e.printStackTrace();
        }

        // Set the Type Code for this Message
        message.setTypeCode("TPM");

        try {
            _messagingService.saveMemo(message);

            ActionRedirect redirect = new ActionRedirect(mapping
                    .findForward(VIEW_MEMO));
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.templates.action.saveMemo.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams",
                    messageForm.getName());
            redirect
                    .addParameter("messageId", new Long(messageForm.getId()));

            return redirect;
        } catch (ServiceException e) {
            if (!messageForm.getName().equals("")) {
                // Make the problems known
                req.setAttribute("confirmationMessage",
                        "fcm.templates.action.saveMemo.notsaved.fmt.txt");
                req.setAttribute("confirmationMsgParams",
                        messageForm.getName());
            } else {
                // Make the problems known
                req.setAttribute("confirmationMessage",
                        "fcm.templates.action.saveMemo.ID.notsaved.fmt.txt");
                req.setAttribute("confirmationMsgParams", messageForm
                        .getId());
            }
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            // Reassign message to aid in retry
            req.setAttribute("message", message);
            // Set business units to aid in retry
            req.setAttribute("businessUnits", _groupService.getBusinessUnits());

            return mapping.findForward(DEFINE_MEMO);
        } catch (OptimisticLockException e) {
            // Make the problem known
            req.setAttribute("confirmationMessage",
                    "fcm.templates.action.saveMemo.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", messageForm
                    .getName());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);

            // Reassign message to aid in retry
            req.setAttribute("message", message);
            // Set business units to aid in retry
            req.setAttribute("businessUnits", _groupService.getBusinessUnits());

            return mapping.findForward(DEFINE_MEMO);
        }
    }

    /**
     * Same flow as saveCallScript, with type code SMS, and the form's host key passed to saveSMS
     * along with the message.
     */
    @CSRFProtect
    public ActionForward saveSms(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        MessageDefinitionForm messageForm = (MessageDefinitionForm) form;

        Message message = new Message();

        try {
            BeanUtils.copyProperties(message, messageForm);
        } catch (IllegalAccessException e) {
            log.debug("Error fetching callscript definition from form");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            log.debug("Error fetching callscript definition from form");
            e.printStackTrace();
        }

        // Set the Type Code for this Message
        message.setTypeCode("SMS");

        try {
            // The host key comes from the form as submitted. The message copy above does not
            // supply it to this call.
            _messagingService.saveSMS(message, messageForm.getHostKey());

            ActionRedirect redirect = new ActionRedirect(mapping
                    .findForward(VIEW_SMS));
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.templates.action.saveSMS.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams",
                    messageForm.getName());
            redirect
                    .addParameter("messageId", new Long(messageForm.getId()));

            return redirect;
        } catch (ServiceException e) {
            if (!messageForm.getName().equals("")) {
                // Make the problems known
                req.setAttribute("confirmationMessage",
                        "fcm.templates.action.saveSMS.notsaved.fmt.txt");
                req.setAttribute("confirmationMsgParams",
                        messageForm.getName());
            } else {
                // Make the problems known
                req.setAttribute("confirmationMessage",
                        "fcm.templates.action.saveSMS.ID.notsaved.fmt.txt");
                req.setAttribute("confirmationMsgParams", messageForm
                        .getId());
            }
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            // Reassign message to aid in retry
            req.setAttribute("message", message);
            // Set business units to aid in retry
            req.setAttribute("businessUnits", _groupService.getBusinessUnits());

            return mapping.findForward(DEFINE_SMS);
        } catch (OptimisticLockException e) {
            // Make the problem known
            req.setAttribute("confirmationMessage",
                    "fcm.templates.action.saveSMS.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", messageForm
                    .getName());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);

            // Reassign message to aid in retry
            req.setAttribute("message", message);
            // Set business units to aid in retry
            req.setAttribute("businessUnits", _groupService.getBusinessUnits());

            return mapping.findForward(DEFINE_SMS);
        }
    }

    @CSRFProtect
    public ActionForward saveLetter(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        MessageDefinitionForm messageForm = (MessageDefinitionForm) form;

        Message message = new Message();

        try {
            BeanUtils.copyProperties(message, messageForm);
        } catch (IllegalAccessException e) {
            log.debug("Error fetching callscript definition from form");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            log.debug("Error fetching callscript definition from form");
            e.printStackTrace();
        }

        // Set the Type Code for this Message
        message.setTypeCode("LTR");

        try {
            _messagingService.saveSMS(message, messageForm.getHostKey());

            ActionRedirect redirect = new ActionRedirect(mapping
                    .findForward(VIEW_LETTER));
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.templates.action.saveLetter.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams",
                    messageForm.getName());
            redirect
                    .addParameter("messageId", new Long(messageForm.getId()));

            return redirect;
        } catch (ServiceException e) {
            if (!messageForm.getName().equals("")) {
                // Make the problems known
                req.setAttribute("confirmationMessage",
                        "fcm.templates.action.saveLetter.notsaved.fmt.txt");
                req.setAttribute("confirmationMsgParams",
                        messageForm.getName());
            } else {
                // Make the problems known
                req.setAttribute("confirmationMessage",
                        "fcm.templates.action.saveLetter.ID.notsaved.fmt.txt");
                req.setAttribute("confirmationMsgParams", messageForm
                        .getId());
            }
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            // Reassign message to aid in retry
            req.setAttribute("message", message);
            // Set business units to aid in retry
            req.setAttribute("businessUnits", _groupService.getBusinessUnits());

            return mapping.findForward(DEFINE_LETTER);
        } catch (OptimisticLockException e) {
            // Make the problem known
            req.setAttribute("confirmationMessage",
                    "fcm.templates.action.saveMemo.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", messageForm
                    .getName());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);

            // Reassign message to aid in retry
            req.setAttribute("message", message);
            // Set business units to aid in retry
            req.setAttribute("businessUnits", _groupService.getBusinessUnits());

            return mapping.findForward(DEFINE_LETTER);
        }
    }

    @CSRFProtect
    public ActionForward saveEmail(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse response)
            throws ApplicationException {

        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        MessageDefinitionForm messageForm = (MessageDefinitionForm) form;

        Message message = new Message();

        try {
            BeanUtils.copyProperties(message, messageForm);
        } catch (IllegalAccessException e) {
            log.debug("Error fetching callscript definition from form");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            log.debug("Error fetching callscript definition from form");
            e.printStackTrace();
        }

        // Set the Type Code for this Message
        message.setTypeCode("EML");

        try {
            _messagingService.saveSMS(message, messageForm.getHostKey());

            ActionRedirect redirect = new ActionRedirect(mapping
                    .findForward(VIEW_EMAIL));
            redirect
                    .addParameter("confirmationMessage",
                            "fcm.templates.action.saveEmail.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams",
                    messageForm.getName());
            redirect
                    .addParameter("messageId", new Long(messageForm.getId()));

            return redirect;
        } catch (ServiceException e) {
            if (!messageForm.getName().equals("")) {
                // Make the problems known
                req.setAttribute("confirmationMessage",
                        "fcm.templates.action.saveEmail.notsaved.fmt.txt");
                req.setAttribute("confirmationMsgParams",
                        messageForm.getName());
            } else {
                // Make the problems known
                req.setAttribute("confirmationMessage",
                        "fcm.templates.action.saveEmail.ID.notsaved.fmt.txt");
                req.setAttribute("confirmationMsgParams", messageForm
                        .getId());
            }
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            // Reassign message to aid in retry
            req.setAttribute("message", message);
            // Set business units to aid in retry
            req.setAttribute("businessUnits", _groupService.getBusinessUnits());

            return mapping.findForward(DEFINE_EMAIL);
        } catch (OptimisticLockException e) {
            // Make the problem known
            req.setAttribute("confirmationMessage",
                    "fcm.templates.action.saveEmail.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", messageForm
                    .getName());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);

            // Reassign message to aid in retry
            req.setAttribute("message", message);
            // Set business units to aid in retry
            req.setAttribute("businessUnits", _groupService.getBusinessUnits());

            return mapping.findForward(DEFINE_EMAIL);
        }
    }

    /**
     * Display name for a copied message. Repeated copies of one message differ only in the
     * appended value, so their names are distinct only when DateUtil.currentTimeInMillisUTC
     * returns different values between calls.
     */
    private String getCopyName(Message msg) {
        // The source name must not be null, or name.length() below throws NullPointerException.
        // That exception is not an ApplicationException, so it leaves the copy method unhandled.
        String name = msg.getName();

        // Verify max length and shorten as needed
        int maxLen = name.length() < 225 ? name.length() : 225;

        // Builds "Copy of <name> (<value>)" from at most the first 225 characters of the name plus
        // the value of DateUtil.currentTimeInMillisUTC. A 300-character name with a 13-digit value
        // gives 8 + 225 + 2 + 13 + 1 = 249 characters. A 10-character name gives 8 + 10 + 2 + 13 +
        // 1 = 34. An empty name gives "Copy of  (" with two spaces before the parenthesis.
        return "Copy of "
                + name.substring(0, maxLen)
                + " "
                + "("
                + DateUtil.currentTimeInMillisUTC()
                + ")";
    }
}
