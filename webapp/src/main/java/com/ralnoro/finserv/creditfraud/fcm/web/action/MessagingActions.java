/*
 * Struts DispatchAction behind the message-template screens for five kinds of message: call
 * scripts, memos, SMS, letters and emails. Struts calls the public method named by the mapping's
 * dispatch parameter. All data goes through the MessagingService and GroupService beans, which are
 * taken from the application registry when the action is built. Listing and modify handlers put
 * lists, or one Message plus the business units, on the request and forward to a page. Create,
 * copy and delete handlers redirect to the listing. Save handlers redirect to the kind's view
 * forward on success, or forward back to its define page with error attributes on failure.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessagingService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.MessageDefinitionForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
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
 * Action for listing, creating, copying, deleting, viewing and saving messaging templates.
 */
public class MessagingActions extends DispatchAction {

  /**
   * Log4j 2 logger under a fixed audit category, separate from the commons-logging log below, so
   * audit output can be configured by that name. In the handlers, debug lines mark the start of an
   * operation, warn lines a completed change, info lines a view, and error lines a caught failure.
   */
  private static final Logger audit = LogManager.getLogger("Audit.Manager.MessagingActions");

  /**
   * Diagnostic log named after the runtime class. It is used only for debug lines about empty
   * lists and failed form copies, never for audit entries.
   */
  private Log log = LogFactory.getLog(getClass());

  /**
   * The registry and both services are looked up once, when the action instance is constructed.
   * Struts 1 shares one action instance across requests and threads, so these fields must hold
   * only shared services and never per-request data.
   */
  private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
  /**
   * The casts run at construction time. If the registry maps these bean names to another type,
   * they throw ClassCastException and the action cannot be created at all.
   */
  private MessagingService _messagingService = (MessagingService) _appRegistry.getBean("messagingService");
  private GroupService _groupService =  (GroupService) _appRegistry.getBean("groupService");

  /**
   * Redirect parameter that carries the message id the listing should select. Create and copy set
   * it to the new message's id; delete sets it only when the delete fails.
   */
  private static final String TREE_SELECTED_MESSAGE = "treeSelectedMessage";

  // Forwards to the tree view of all messages...
  private static final String TREE_VIEW             = "treeView";
  /**
   * Target of the redirect after every create, copy and delete. Because the response is a
   * redirect, reloading the resulting page re-requests the listing instead of repeating the
   * change.
   */
  private static final String LIST_MESSAGES         = "listMessages";

  /**
   * View forwards are redirect targets after a successful save and receive messageId as a
   * parameter. Define forwards are rendered directly with request attributes, both when a message
   * is opened for editing and when a save fails.
   */
  private static final String VIEW_CALLSCRIPT       = "viewCallScript";
  private static final String DEFINE_CALLSCRIPT     = "defineCallScript";

  private static final String VIEW_MEMO             = "viewMemo";
  private static final String DEFINE_MEMO           = "defineMemo";

  private static final String DEFINE_EMAIL         = "defineEmail";
  private static final String VIEW_EMAIL           = "viewEmail";

  private static final String DEFINE_SMS           = "defineSms";
  private static final String VIEW_SMS             = "viewSms";

  private static final String DEFINE_LETTER        = "defineLetter";
  private static final String VIEW_LETTER          = "viewLetter";

  /**
   * Handles request to 'edit' or 'configure' messaging templates
   */
  public ActionForward listMessages(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {
    
    // Memos and call scripts are fetched with a null argument, while emails, letters and SMS use
    // no-argument getters; what null selects is decided inside the service.
    List memos = _messagingService.getMemos(null);
    // An empty list is not treated as an error. It is only noted at debug level and still stored,
    // so the view receives the attribute even when it holds nothing.
    if (memos.size() <= 0) {
      log.debug("No defined memos found.");
    }
    request.setAttribute("memos", memos);

    // Same pattern as the memos: fetch, note emptiness at debug level, then store under its own
    // attribute name.
    List callScripts = _messagingService.getCallScripts(null);  
    if (callScripts.size() <= 0) {
      log.debug("No defined call scripts found.");
    }
    request.setAttribute("callScripts", callScripts);  
 
   
    // Emails, letters and SMS follow the same fetch, log and store sequence.
    List emails = _messagingService.getEmails();  
    if (emails.size() <= 0) {
      log.debug("No defined Emails found.");
    }
    request.setAttribute("emails", emails);  

    List letters = _messagingService.getLetters();  
    if (letters.size() <= 0) {
      log.debug("No defined Letters found.");
    }
    request.setAttribute("letters", letters);  

    // The attribute name is "smss", not "sms"; a view reading this list must use that exact key.
    List sms = _messagingService.getSmss();  
    if (sms.size() <= 0) {
      log.debug("No defined SMS found.");
    }
    request.setAttribute("smss", sms);  


    // The business-unit list is supplied here as well as on the modify and failed-save paths, so
    // each page built by this action has it available.
    request.setAttribute("businessUnits", _groupService.getBusinessUnits());

    // Only the method parameter is named here; the modify handlers also name messageId.
    WebUtil.setParametersAsAttributes(request, new String[] { "method" });
    
    // A forward rather than a redirect, because the request attributes set above exist only for
    // this request and would be lost on a redirect.
    ActionForward forward = mapping.findForward(TREE_VIEW);
    return forward;
  }

  /**
   * Handles request to create a call script
   */
  @Audit(action = "CREATE")
  @CSRFProtect
  public ActionForward createCallScript(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {
    // businessUnit must parse as a decimal long. Long.parseLong throws an unchecked
    // NumberFormatException for null or non-numeric text, which escapes the declared
    // ApplicationException.
    String bu = request.getParameter("businessUnit");
    audit.debug("Creating a call script under business unit {id:{}} ... ",bu);
    // The service receives the whole request along with the unit and returns the created Message.
    // Its id is read right away, so the id must already be assigned when createCallScript returns.
    Message message = _messagingService.createCallScript(Long.parseLong(bu), request);
    // Redirect after the change, with the new id as the selection: a created id of 42 puts
    // treeSelectedMessage=42 on the redirect.
    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    forward.addParameter(TREE_SELECTED_MESSAGE, new Long(message.getId()));
    // Logged only after the service has returned, so a creation that throws leaves just the debug
    // line above.
    audit.warn("Created call script {id:{}, name:{}}.", message.getId(), message.getName());
    return forward;
  }

  /**
   * Handles request to create a Memo
   */
  @Audit(action = "CREATE")
  @CSRFProtect
  public ActionForward createMemo(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {
    // Same parsing rule as createCallScript: a missing or non-numeric businessUnit fails with
    // NumberFormatException before the service is called.
    String bu = request.getParameter("businessUnit");
    audit.debug("Creating a memo under business unit {id:{}} ... ",bu);
    // The id of the returned memo drives the tree selection on the redirect below.
    Message message = _messagingService.createMemo(Long.parseLong(bu), request);
    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    forward.addParameter(TREE_SELECTED_MESSAGE, new Long(message.getId()));
    audit.warn("Created memo {id{}, name:{}}.", message.getId(), message.getName());
    return forward;
  }

  /**
   * Handles the request to create an SMS
   */
  @Audit(action = "CREATE")
  @CSRFProtect
  public ActionForward createSMS(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {
    // businessUnit must parse as a long; the service then creates the SMS and returns it with its
    // id.
    String bu = request.getParameter("businessUnit");
    audit.debug("Creating a SMS under business unit {id:{}} ... ",bu);
    Message message = _messagingService.createSMS(Long.parseLong(bu), request);
    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    // The new SMS is selected in the listing through the redirect parameter.
    forward.addParameter(TREE_SELECTED_MESSAGE, new Long(message.getId()));
    audit.warn("Created SMS {id:{}, name:{}}.", message.getId(), message.getName());
    return forward;
  }

  /**
   * Handles the request to create a Letter
   */
  @Audit(action = "CREATE")
  @CSRFProtect
  public ActionForward createLetter(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {
    // Parsed and created the same way as the other kinds; only the service method and the log
    // wording differ.
    String bu = request.getParameter("businessUnit");
    audit.debug("Creating a letter under business unit {id:{}} ... ",bu);
    Message message = _messagingService.createLetter(Long.parseLong(bu), request);
    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    forward.addParameter(TREE_SELECTED_MESSAGE, new Long(message.getId()));
    audit.warn("Created letter {id:{}, name:{}}.", message.getId(), message.getName());
    return forward;
  }

  /**
   * Handles the request to create a Email
   */
  @Audit(action = "CREATE")
  @CSRFProtect
  public ActionForward createEmail(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {
    // businessUnit must parse as a long, otherwise NumberFormatException is thrown before anything
    // is created.
    String bu = request.getParameter("businessUnit");
    audit.debug("Creating an email under business unit {id:{}} ... ",bu);
    Message message = _messagingService.createEmail(Long.parseLong(bu), request);
    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    // The redirect selects the created email in the listing.
    forward.addParameter(TREE_SELECTED_MESSAGE, new Long(message.getId()));
    audit.warn("Created email {id:{}, name:{}}.", message.getId(), message.getName());
    return forward;
  }

  /**
   * Handles request to copy an existing call script as a new call script
   */
  @Audit(action = "CREATE")
  @CSRFProtect
  public ActionForward copyCallScript(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // Unlike the create handlers, a missing or empty messageId is reported as an
    // ApplicationException with a localized resource key. A value that is not numeric still fails
    // in new Long with NumberFormatException.
    String messageIdStr = request.getParameter("messageId");
    audit.debug("Copying call script {id:{}} ... ", messageIdStr);
    if (StringUtil.isEmpty(messageIdStr)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.messagingActions.cScriptIdMissing.txt"));
    }
    Long messageId = new Long(messageIdStr);

    // Loads the source so that its business unit, name and text can be reused for the copy.
    Message callScript = _messagingService.getCallScript(messageId);

    // A new call script is created first, in the source's business unit, to obtain its own id. The
    // source's fields are then written onto that new record.
    Message copiedCallScript = _messagingService.createCallScript(callScript.getBusinessUnit(), request);

    // The name comes from getCopyName: the localized copy-of text for the source name, capped at
    // 50 characters, plus a millisecond timestamp. Copies made in different milliseconds therefore
    // get different names.
    copiedCallScript.setName(getCopyName(callScript, request));
    copiedCallScript.setText(callScript.getText());
    copiedCallScript.setBusinessUnit(callScript.getBusinessUnit());
    // The old business unit is copied as well, so the copy matches the source on both unit fields.
    copiedCallScript.setoldBusinessUnit(callScript.getoldBusinessUnit());
    // This save is what stores the name, text and unit values set above; without it the copy keeps
    // only what createCallScript gave it.
    _messagingService.saveCallScript(copiedCallScript);
    audit.warn("Copied from {id:{}}, created call script {id:{}, name:{}}.", messageIdStr, copiedCallScript.getId(), copiedCallScript.getName());

    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    // The redirect selects the copy, not the source.
    forward.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedCallScript.getId()));
    return forward;
  }

  /**
   * Handles request to copy an existing memo as a new memo.
   */
  @Audit(action = "CREATE")
  @CSRFProtect
  public ActionForward copyMemo(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // A missing or empty messageId is rejected with the memo-specific resource key. A non-numeric
    // value fails in new Long instead.
    String messageIdStr = request.getParameter("messageId");
    audit.debug("Copying memo {id:{}} ... ", messageIdStr);
    if (StringUtil.isEmpty(messageIdStr)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.messagingActions.memoIdMissing.txt"));
    }
    Long messageId = new Long(messageIdStr);
    
    Message memo = _messagingService.getMemo(messageId);
    // Create first to obtain a fresh memo id, then overwrite its name, text and units from the
    // source before saving.
    Message copiedMemo = _messagingService.createMemo(memo.getBusinessUnit(), request);
    copiedMemo.setName(getCopyName(memo, request));
    copiedMemo.setText(memo.getText());
    copiedMemo.setBusinessUnit(memo.getBusinessUnit());
    copiedMemo.setoldBusinessUnit(memo.getoldBusinessUnit());
    // Persists the overwritten fields. The later audit line reads the id and name from the copy,
    // not the source.
    _messagingService.saveMemo(copiedMemo);
    audit.warn("Copied from {id:{}}, created memo {id:{}, name:{}}.", messageIdStr, copiedMemo.getId(), copiedMemo.getName());

    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    forward.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedMemo.getId()));
    return forward;
  }
  

  /**
   * Handles request to copy an existing SMS as a new SMS.
   */
  @Audit(action = "CREATE")
  @CSRFProtect
  public ActionForward copySMS(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // Same validation as the other copy handlers, using the SMS resource key.
    String messageIdStr = request.getParameter("messageId");
    audit.debug("Copying SMS {id:{}} ... ", messageIdStr);
    if (StringUtil.isEmpty(messageIdStr)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.messagingActions.smsIdMissing.txt"));
    }
    Long messageId = new Long(messageIdStr);
    
    Message sms = _messagingService.getSms(messageId);
    Message copiedSMS = _messagingService.createSMS(sms.getBusinessUnit(), request);
    copiedSMS.setName(getCopyName(sms, request));
    // SMS copies carry over the host key, where the call-script and memo copies take the text.
    copiedSMS.setHostKey(sms.getHostKey());
    copiedSMS.setBusinessUnit(sms.getBusinessUnit());
    copiedSMS.setoldBusinessUnit(sms.getoldBusinessUnit());
    // Stored through saveSMS with null as the second argument. saveSms passes the form's host key
    // in that position; here the host key has already been set on the message itself.
    _messagingService.saveSMS(copiedSMS, null);
    audit.warn("Copied from {id:{}}, created SMS {id:{}, name:{}}.", messageIdStr, copiedSMS.getId(), copiedSMS.getName());
    
    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    forward.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedSMS.getId()));
    return forward;
  }

  /**
   * Handles request to copy an existing Letter as a new Letter.
   */
  @Audit(action = "CREATE")
  @CSRFProtect
  public ActionForward copyLetter(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // messageId is checked for emptiness and then parsed, with the letter resource key on failure.
    String messageIdStr = request.getParameter("messageId");
    audit.debug("Copying letter {id:{}} ... ", messageIdStr);
    if (StringUtil.isEmpty(messageIdStr)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.messagingActions.ltrIdMissing.txt"));
    }
    Long messageId = new Long(messageIdStr);
    
    Message ltr = _messagingService.getLetter(messageId);
    Message copiedLtr = _messagingService.createLetter(ltr.getBusinessUnit(), request);
    copiedLtr.setName(getCopyName(ltr, request));
    // As with SMS, a letter copy takes the source's host key rather than its text.
    copiedLtr.setHostKey(ltr.getHostKey());
    copiedLtr.setBusinessUnit(ltr.getBusinessUnit());
    copiedLtr.setoldBusinessUnit(ltr.getoldBusinessUnit());
    // Persisted through saveSMS with null as the second argument, the same call copySMS uses.
    _messagingService.saveSMS(copiedLtr, null);
    audit.warn("Copied from {id:{}}, created letter {id:{}, name:{}}.", messageIdStr, copiedLtr.getId(), copiedLtr.getName());
    
    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    forward.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedLtr.getId()));
    return forward;
  }

  /**
   * Handles request to copy an existing Email as a new Email.
   */
  @Audit(action = "CREATE")
  @CSRFProtect
  public ActionForward copyEmail(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // Validated like the other copy handlers, with the email resource key.
    String messageIdStr = request.getParameter("messageId");
    audit.debug("Copying email {id:{}} ... ", messageIdStr);
    if (StringUtil.isEmpty(messageIdStr)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.messagingActions.emailIdMissing.txt"));
    }
    Long messageId = new Long(messageIdStr);
    
    Message eml = _messagingService.getEmail(messageId);
    Message copiedEmail = _messagingService.createEmail(eml.getBusinessUnit(), request);
    copiedEmail.setName(getCopyName(eml, request));
    // The host key is copied, as for SMS and letters.
    copiedEmail.setHostKey(eml.getHostKey());
    copiedEmail.setBusinessUnit(eml.getBusinessUnit());
    copiedEmail.setoldBusinessUnit(eml.getoldBusinessUnit());
    // Stored with saveSMS and a null second argument, as in copySMS and copyLetter.
    _messagingService.saveSMS(copiedEmail, null);
    audit.warn("Copied from {id:{}}, created email {id:{}, name:{}}.", messageIdStr, copiedEmail.getId(), copiedEmail.getName());
    
    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    forward.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedEmail.getId()));
    return forward;
  }

  /**
   * Handle request to delete a call script (specified in request)
   */
  @Audit(action = "DELETE")
  @CSRFProtect
  public ActionForward deleteCallScript(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // The parameters are read as they arrive. messageId, messageVersion and businessUnit must each
    // parse as a long, or Long.parseLong throws NumberFormatException before any service call.
    String messageId = request.getParameter("messageId");
    String messageVersion = request.getParameter("messageVersion");
    String messageName = request.getParameter("messageName");
    String messageType = "CLS";
    String bu = request.getParameter("businessUnit");
    audit.debug("Deleting call script {id:{}} ... ", messageId);
    // The Message is built from request values alone, without loading the stored record. Only the
    // id, the version the page submitted and the business unit are set.
    Message message = new Message();
    message.setId(Long.parseLong(messageId));
    message.setVersion(Long.parseLong(messageVersion));
    message.setBusinessUnit(Long.parseLong(bu));

   
    // The redirect is built before the delete so that the failure branch can add parameters to it.
    // On success it carries none, so nothing is selected in the listing after a delete.
    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    try
    {
    // Only OptimisticLockException is handled here; any other exception from the service
    // propagates to Struts.
    _messagingService.deleteCallScript(message);
    audit.warn("Deleted call script {id:{}, version:{}}.", message.getId(), message.getVersion());
    }
    catch (OptimisticLockException ole)
    {
      audit.error("Failed to delete call script {id:{}, version:{}}.", message.getId(), message.getVersion());
      // On failure the message stays selected, using the raw messageId string. The resource key,
      // the name from the request, the localized error and lockingError=true are sent as redirect
      // parameters, because request attributes do not survive a redirect.
      forward.addParameter(TREE_SELECTED_MESSAGE, messageId);
      forward.addParameter("confirmationMessage", "fcm.templates.action.deleteCallScript.notDeleted.fmt.txt");
      forward.addParameter("confirmationMsgParams", messageName);
      forward.addParameter("errorMessage", ole.getLocalizedMessage(request.getLocale()));
      forward.addParameter("lockingError", Boolean.TRUE);
    }
    return forward;
  }

  /**
   * Handle request to delete a Memo (specified in request)
   */
  @Audit(action = "DELETE")
  @CSRFProtect
  public ActionForward deleteMemo(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // Same parameter contract as deleteCallScript: id, version and unit must parse as longs, and
    // the name is used only in the failure message.
    String messageId = request.getParameter("messageId"); 
    String messageVersion = request.getParameter("messageVersion"); 
    String messageName = request.getParameter("messageName");
    String messageType = "TPM";
    String bu = request.getParameter("businessUnit");
    audit.debug("Deleting memo {id:{}} ... ", messageId);
    // A bare Message with id, version and unit is all the service receives for the delete.
    Message message = new Message();
    message.setId(Long.parseLong(messageId));
    message.setVersion(Long.parseLong(messageVersion));
    message.setBusinessUnit(Long.parseLong(bu));

    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    try
    {
    // A lock failure is caught below; any other failure propagates.
    _messagingService.deleteMemo(message);	
    audit.warn("Deleted memo {id:{}, version:{}}.", message.getId(), message.getVersion());
    }
    catch (OptimisticLockException ole)
    {
      audit.error("Failed to delete memo {id:{}, version:{}}.", message.getId(), message.getVersion());
      // The failed memo stays selected, and the error details travel as redirect parameters.
      forward.addParameter(TREE_SELECTED_MESSAGE, messageId);
      forward.addParameter("confirmationMessage", "fcm.templates.action.deleteMemo.notDeleted.fmt.txt");
      forward.addParameter("confirmationMsgParams", messageName);
      forward.addParameter("errorMessage", ole.getLocalizedMessage(request.getLocale()));
      forward.addParameter("lockingError", Boolean.TRUE);
    }
        return forward;
  }

  /**
   * Handle request to delete a Email (specified in request)
   */
  @Audit(action = "DELETE")
  @CSRFProtect
  public ActionForward deleteEmail(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // The id, version and unit parameters must parse as longs; messageName is only echoed back if
    // the delete fails.
    String messageId = request.getParameter("messageId");
    String messageVersion = request.getParameter("messageVersion");
    String messageName = request.getParameter("messageName");
    String messageType = "EML";
    String bu = request.getParameter("businessUnit");
    audit.debug("Deleting email {id:{}} ... ", messageId);
    // Builds the minimal Message the delete needs from request values alone.
    Message message = new Message();
    message.setId(Long.parseLong(messageId));
    message.setVersion(Long.parseLong(messageVersion));
    message.setBusinessUnit(Long.parseLong(bu));
    

    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    try
    {
    // Only an optimistic-lock failure is turned into redirect parameters; other exceptions escape.
    _messagingService.deleteEmail(message);
    audit.warn("Deleted email {id:{}, version:{}}.", message.getId(), message.getVersion());
    }
    catch (OptimisticLockException ole)
    {
      audit.error("Failed to delete email {id:{}, version:{}}.", message.getId(), message.getVersion());
      // On a lock failure the email stays selected and the localized error is sent with
      // lockingError=true.
      forward.addParameter(TREE_SELECTED_MESSAGE, messageId);
      forward.addParameter("confirmationMessage", "fcm.templates.action.deleteEmail.notDeleted.fmt.txt");
      forward.addParameter("confirmationMsgParams", messageName);
      forward.addParameter("errorMessage", ole.getLocalizedMessage(request.getLocale()));
      forward.addParameter("lockingError", Boolean.TRUE);
    }
    return forward;
  }

  /**
   * Handle request to delete a SMS (specified in request)
   */
  @Audit(action = "DELETE")
  @CSRFProtect
  public ActionForward deleteSMS(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // Parameters are parsed as in the other delete handlers; a missing one fails before the
    // service is reached.
    String messageId = request.getParameter("messageId");
    String messageVersion = request.getParameter("messageVersion");
    String messageName = request.getParameter("messageName");
    String messageType = "SMS";
    String bu = request.getParameter("businessUnit");
    audit.debug("Deleting SMS {id:{}} ... ", messageId);
    // The id, version and unit taken from the request identify the SMS for the service.
    Message message = new Message();
    message.setId(Long.parseLong(messageId));
    message.setVersion(Long.parseLong(messageVersion));
    message.setBusinessUnit(Long.parseLong(bu));
    

    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    try
    {
      // The warn line runs only if deleteSMS returns normally.
      _messagingService.deleteSMS(message);
      audit.warn("Deleted SMS {id:{}, version:{}}.", message.getId(), message.getVersion());
    }
    catch (OptimisticLockException ole)
    {
      audit.error("Failed to delete SMS {id:{}, version:{}}.", message.getId(), message.getVersion());
      // Failure parameters mirror the other delete handlers, with the SMS resource key.
      forward.addParameter(TREE_SELECTED_MESSAGE, messageId);
      forward.addParameter("confirmationMessage", "fcm.templates.action.deleteSMS.notDeleted.fmt.txt");
      forward.addParameter("confirmationMsgParams", messageName);
      forward.addParameter("errorMessage", ole.getLocalizedMessage(request.getLocale()));
      forward.addParameter("lockingError", Boolean.TRUE);
    }
    return forward;
  }

  /**
   * Handle request to delete a Letter (specified in request)
   */
  @Audit(action = "DELETE")
  @CSRFProtect
  public ActionForward deleteLetter(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // Same parsing contract as the other delete handlers, here for letters.
    String messageId = request.getParameter("messageId");
    String messageVersion = request.getParameter("messageVersion");
    String messageName = request.getParameter("messageName");
    String messageType = "LTR";
    String bu = request.getParameter("businessUnit");
    audit.debug("Deleting letter {id:{}} ... ", messageId);
    // The Message holds only id, version and unit; no stored letter is loaded.
    Message message = new Message();
    message.setId(Long.parseLong(messageId));
    message.setVersion(Long.parseLong(messageVersion));
    message.setBusinessUnit(Long.parseLong(bu));
    
    ActionRedirect forward = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
    try
    {
    // Only an optimistic-lock failure is caught here.
    _messagingService.deleteLetter(message);
    audit.warn("Deleted letter {id:{}, version:{}}.", message.getId(), message.getVersion());
    }
    catch (OptimisticLockException ole)
    {
      audit.error("Failed to delete letter {id:{}, version:{}}.", message.getId(), message.getVersion());
      forward.addParameter(TREE_SELECTED_MESSAGE, messageId);
      // The letter key uses the deleteLtr segment, so the resource bundle must define it under
      // that name.
      forward.addParameter("confirmationMessage", "fcm.templates.action.deleteLtr.notDeleted.fmt.txt");
      forward.addParameter("confirmationMsgParams", messageName);
      forward.addParameter("errorMessage", ole.getLocalizedMessage(request.getLocale()));
      forward.addParameter("lockingError", Boolean.TRUE);
    }
    return forward;
  }

  
  /**
   * Opens a call script for editing: it validates the id, loads the script, puts it on the request
   * as "message" with business units and variables, and forwards to the define page. It changes
   * nothing and, unlike the mutating handlers, has no CSRF annotation.
   */
  @Audit(action = "VIEW")
  public ActionForward modifyCallScript(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException{
    String messageIdStr = request.getParameter("messageId");
    audit.debug("Viewing call script {id:{}} ... ", messageIdStr);
    // An empty id is rejected with the same resource key that copyCallScript uses.
    if (StringUtil.isEmpty(messageIdStr)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.messagingActions.cScriptIdMissing.txt"));
    }
    Long messageId = new Long(messageIdStr);
    
    Message callScript = _messagingService.getCallScript(messageId);
    request.setAttribute("message", callScript);

    request.setAttribute("businessUnits", _groupService.getBusinessUnits());
    // Only call-script pages get the variables list; saveCallScript's failure paths add it again
    // so the same page can be redisplayed.
    request.setAttribute("variables", _messagingService.getCallScriptVariables());
    // Unlike the listing, messageId is named here as well as method.
    WebUtil.setParametersAsAttributes(request, new String[] { "method", "messageId" });
    
    // Logged at info only after a successful lookup; a lookup that throws leaves just the debug
    // line.
    audit.info("Viewed call script {id:{}, name:{}}.",callScript.getId(), callScript.getName());
    
    // A forward keeps the request attributes set above for the define page.
    return mapping.findForward(DEFINE_CALLSCRIPT);
  }

  /**
   * Opens a memo for editing the same way modifyCallScript does, but without a variables list.
   */
  @Audit(action = "VIEW")
  public ActionForward modifyMemo(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException{
    String messageIdStr = request.getParameter("messageId");
    audit.debug("Viewing memo {id:{}} ... ", messageIdStr);
    // A missing id gives the memo resource key; a non-numeric one fails in new Long.
    if (StringUtil.isEmpty(messageIdStr)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.messagingActions.memoIdMissing.txt"));
    }
    Long messageId = new Long(messageIdStr);
    
    Message memo = _messagingService.getMemo(messageId);
    request.setAttribute("message", memo);

    request.setAttribute("businessUnits", _groupService.getBusinessUnits());
    WebUtil.setParametersAsAttributes(request, new String[] { "method", "messageId" });
    
    // The forward is resolved before the audit line, and both depend on getMemo having returned.
    ActionForward forward = mapping.findForward(DEFINE_MEMO);
    audit.info("Viewed memo {id:{}, name:{}}.", memo.getId(), memo.getName());
    return forward;
  }

  /**
   * Opens an SMS for editing: validate the id, load the SMS, set message and business units, then
   * forward to the define page.
   */
  @Audit(action = "VIEW")
  public ActionForward modifySMS(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException{
    String messageIdStr = request.getParameter("messageId");
    audit.debug("Viewing SMS {id:{}} ... ", messageIdStr);
    // An empty id is rejected with the SMS resource key.
    if (StringUtil.isEmpty(messageIdStr)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.messagingActions.smsIdMissing.txt"));
    }
    Long messageId = new Long(messageIdStr);
    
    Message sms = _messagingService.getSms(messageId);
    request.setAttribute("message", sms);

    request.setAttribute("businessUnits", _groupService.getBusinessUnits());
    WebUtil.setParametersAsAttributes(request, new String[] { "method", "messageId" });
    
    ActionForward forward = mapping.findForward(DEFINE_SMS);
    audit.info("Viewed SMS {id:{}, name:{}}.", sms.getId(), sms.getName());
    return forward;
  }

  /**
   * Opens a letter for editing in the same way, ending at the letter define page.
   */
  @Audit(action = "VIEW")
  public ActionForward modifyLetter(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException{
    String messageIdStr = request.getParameter("messageId");
    audit.debug("Viewing letter {id:{}} ... ", messageIdStr);
    // An empty id is rejected with the letter resource key.
    if (StringUtil.isEmpty(messageIdStr)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.messagingActions.ltrIdMissing.txt"));
    }
    Long messageId = new Long(messageIdStr);
    
    Message letter = _messagingService.getLetter(messageId);
    request.setAttribute("message", letter);

    request.setAttribute("businessUnits", _groupService.getBusinessUnits());
    WebUtil.setParametersAsAttributes(request, new String[] { "method", "messageId" });
    
    ActionForward forward = mapping.findForward(DEFINE_LETTER);
    audit.info("Viewed letter {id:{}, name:{}}.", letter.getId(), letter.getName());
    return forward;
  }

  /**
   * Opens an email for editing, with the same steps as the other modify handlers.
   */
  @Audit(action = "VIEW")
  public ActionForward modifyEmail(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException{
    String messageIdStr = request.getParameter("messageId");
    audit.debug("Viewing email {id:{}} ... ", messageIdStr);
    // An empty id is rejected with the email resource key.
    if (StringUtil.isEmpty(messageIdStr)) {
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.messagingActions.emailIdMissing.txt"));
    }
    Long messageId = new Long(messageIdStr);
    
    Message email = _messagingService.getEmail(messageId);
    request.setAttribute("message", email);

    request.setAttribute("businessUnits", _groupService.getBusinessUnits());
    WebUtil.setParametersAsAttributes(request, new String[] { "method", "messageId" });
    
    ActionForward forward = mapping.findForward(DEFINE_EMAIL);
    audit.info("Viewed email {id:{}, name:{}}.", email.getId(), email.getName());
    return forward;
  }
  
  /**
   * Handle request to save an existing call script (specified in request)
   */
  @Audit(action = "UPDATE")
  @CSRFProtect
  public ActionForward saveCallScript(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // The cast assumes the mapping binds a MessageDefinitionForm to this action; any other form
    // type throws ClassCastException.
    MessageDefinitionForm messageForm = (MessageDefinitionForm)form;
    audit.debug("Saving call script {id:{}} ... ", messageForm.getId());

    // A fresh Message is filled from the form instead of loading the stored one, so its id and
    // version come from what the page submitted.
    Message message = new Message();
    
    // copy all properties from form into new message instance
    try
    {
      BeanUtils.copyProperties(message, messageForm);
    } catch (IllegalAccessException e) {
      log.debug("Error fetching callscript definition from form");;
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      log.debug("Error fetching callscript definition from form");;
      e.printStackTrace();
    }
    
    // The type code is set after the copy, so any type value carried by the form cannot change it.
    message.setTypeCode("CLS"); // Make sure that message type is "CLS"

    ActionForward forward;
    try 
    {
      // The ServiceException clause comes first, and Java rejects a catch for a subclass after its
      // superclass. OptimisticLockException is therefore not a subclass of ServiceException, and
      // each branch handles only its own case.
      _messagingService.saveCallScript(message);
      // On success the browser is redirected to the view forward with the confirmation key, the
      // form name and the form's id as parameters.
      ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_CALLSCRIPT));
      redirect.addParameter("confirmationMessage", "fcm.templates.action.saveCallScript.success.fmt.txt");
      redirect.addParameter("confirmationMsgParams", messageForm.getName());
      redirect.addParameter("messageId", new Long(messageForm.getId()));
      audit.warn("Saved call script {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(), message.getName());
      forward = redirect;
    } 
    catch (ServiceException se) 
    {
      // Failures forward back to the define page in the same request, so the values travel as
      // request attributes, and the unsaved message is shown again with the user's input.
      audit.error("Failed to save call script {id:{}, name:{}}.", message.getId(), message.getName());
      // With an empty name the ID variant of the key is used with the id as its parameter: a name
      // of "" and an id of 7 choose the ID.notsaved key with parameter 7.
      if(!messageForm.getName().equals(""))
      {
        request.setAttribute("confirmationMessage", "fcm.templates.action.saveCallScript.notsaved.fmt.txt");
        request.setAttribute("confirmationMsgParams", messageForm.getName());
      }
      else
      {
        request.setAttribute("confirmationMessage", "fcm.templates.action.saveCallScript.ID.notsaved.fmt.txt");
        request.setAttribute("confirmationMsgParams", messageForm.getId());
      }
      request.setAttribute("errorMessage", se.getLocalizedMessage(request.getLocale()));
      request.setAttribute("message", message);
 
      request.setAttribute("businessUnits", _groupService.getBusinessUnits());
      // The variables are restored for the define page, matching what modifyCallScript supplies.
      request.setAttribute("variables", _messagingService.getCallScriptVariables());
      forward = mapping.findForward(DEFINE_CALLSCRIPT);
    }
    catch (OptimisticLockException ole) 
    {
      audit.error("Failed to save call script {id:{}, name:{}}.", message.getId(), message.getName());
      request.setAttribute("confirmationMessage", "fcm.templates.action.saveCallScript.notsaved.fmt.txt");
      request.setAttribute("confirmationMsgParams", messageForm.getName());
      request.setAttribute("errorMessage", ole.getLocalizedMessage(request.getLocale()));
      // Only the lock branch sets lockingError, and it always uses the name-based key, even when
      // the name is empty.
      request.setAttribute("lockingError", Boolean.TRUE);
      request.setAttribute("message", message);
      request.setAttribute("businessUnits", _groupService.getBusinessUnits());
      request.setAttribute("variables", _messagingService.getCallScriptVariables());
      forward = mapping.findForward(DEFINE_CALLSCRIPT);
    }
    return forward;
  }

  /**
   * Handle request to save a Memo (specified in request)
   */
  @Audit(action = "UPDATE")
  @CSRFProtect
  public ActionForward saveMemo(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // Same flow as saveCallScript: cast the form, copy it into a new Message, fix the type code,
    // then save.
    MessageDefinitionForm messageForm = (MessageDefinitionForm)form;
    audit.debug("Saving memo {id:{}} ... ", messageForm.getId());

    Message message = new Message();
    
    // copy all properties from form into new message instance
    try
    {
      BeanUtils.copyProperties(message, messageForm);
    } catch (IllegalAccessException e) {
      log.debug("Error fetching callscript definition from form");;
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      log.debug("Error fetching callscript definition from form");;
      e.printStackTrace();
    }
    
    // The type code is set after the copy so the form cannot override it.
    message.setTypeCode("TPM"); // Make sure that message type is "TPM"

    ActionForward forward;
    try 
    {
      // Success redirects to the memo view; the two catch blocks forward back to the memo define
      // page.
      _messagingService.saveMemo(message);
      ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_MEMO));
      redirect.addParameter("confirmationMessage", "fcm.templates.action.saveMemo.success.fmt.txt");
      redirect.addParameter("confirmationMsgParams", messageForm.getName());
      redirect.addParameter("messageId", new Long(messageForm.getId()));
      audit.warn("Saved memo {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(), message.getName());
      forward = redirect;
    } 
    catch (ServiceException se) 
    {
      audit.error("Failed to save memo {id:{}, name:{}}.", message.getId(), message.getName());
      // An empty name switches to the ID variant of the memo key, with the form id as its
      // parameter.
      if(!messageForm.getName().equals(""))
      {
        request.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.notsaved.fmt.txt");
        request.setAttribute("confirmationMsgParams", messageForm.getName());
      }
      else
      {
        request.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.ID.notsaved.fmt.txt");
        request.setAttribute("confirmationMsgParams", messageForm.getId());
      }
      request.setAttribute("errorMessage", se.getLocalizedMessage(request.getLocale()));
      request.setAttribute("message", message);
      request.setAttribute("businessUnits", _groupService.getBusinessUnits());
      forward = mapping.findForward(DEFINE_MEMO);
    }
    catch (OptimisticLockException ole) 
    {
      audit.error("Failed to save memo {id:{}, name:{}}.", message.getId(), message.getName());
      request.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.notsaved.fmt.txt");
      request.setAttribute("confirmationMsgParams", messageForm.getName());
      request.setAttribute("errorMessage", ole.getLocalizedMessage(request.getLocale()));
      // lockingError is set only when the service reports a lock conflict.
      request.setAttribute("lockingError", Boolean.TRUE);
      request.setAttribute("message", message);
      request.setAttribute("businessUnits", _groupService.getBusinessUnits());
      forward = mapping.findForward(DEFINE_MEMO);
    }
    return forward;
  }

  /**
   * Handle request to save a SMS (specified in request)
   */
  @Audit(action = "UPDATE")
  @CSRFProtect
  public ActionForward saveSms(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // Same flow as the other save handlers, for SMS.
    MessageDefinitionForm messageForm = (MessageDefinitionForm)form;
    audit.debug("Saving SMS {id:{}} ... ", messageForm.getId());

    Message message = new Message();
    
    // copy all properties from form into new message instance
    try
    {
      BeanUtils.copyProperties(message, messageForm);
    } catch (IllegalAccessException e) {
      log.debug("Error fetching callscript definition from form");;
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      log.debug("Error fetching callscript definition from form");;
      e.printStackTrace();
    }

    message.setTypeCode("SMS"); // Make sure that message type is "SMS"

    ActionForward forward;
    try 
    {
      // The host key from the form is passed to the service separately from the copied message.
      _messagingService.saveSMS(message, messageForm.getHostKey());
      ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_SMS));
      redirect.addParameter("confirmationMessage", "fcm.templates.action.saveSMS.success.fmt.txt");
      redirect.addParameter("confirmationMsgParams", messageForm.getName());
      redirect.addParameter("messageId", new Long(messageForm.getId()));
      audit.warn("Saved SMS {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(), message.getName());
      forward = redirect;
    } 
    catch (ServiceException se) 
    {
      audit.error("Failed to save SMS {id:{}, name:{}}.", message.getId(), message.getName());
      // An empty name chooses the ID variant of the SMS key with the id as its parameter.
      if(!messageForm.getName().equals(""))
      {
        request.setAttribute("confirmationMessage", "fcm.templates.action.saveSMS.notsaved.fmt.txt");
        request.setAttribute("confirmationMsgParams", messageForm.getName());
      }
      else
      {
        request.setAttribute("confirmationMessage", "fcm.templates.action.saveSMS.ID.notsaved.fmt.txt");
        request.setAttribute("confirmationMsgParams", messageForm.getId());
      }
      request.setAttribute("errorMessage", se.getLocalizedMessage(request.getLocale()));
      request.setAttribute("message", message);
      request.setAttribute("businessUnits", _groupService.getBusinessUnits());
      forward = mapping.findForward(DEFINE_SMS);
    }
    catch (OptimisticLockException ole) 
    {
      audit.error("Failed to save SMS {id:{}, name:{}}.", message.getId(), message.getName());
      request.setAttribute("confirmationMessage", "fcm.templates.action.saveSMS.notsaved.fmt.txt");
      request.setAttribute("confirmationMsgParams", messageForm.getName());
      request.setAttribute("errorMessage", ole.getLocalizedMessage(request.getLocale()));
      // Only the lock branch sets lockingError.
      request.setAttribute("lockingError", Boolean.TRUE);
      request.setAttribute("message", message);
      request.setAttribute("businessUnits", _groupService.getBusinessUnits());
      forward = mapping.findForward(DEFINE_SMS);
    }
    return forward;
  }

  /**
   * Handle request to save a Letter (specified in request)
   */
  @Audit(action = "UPDATE")
  @CSRFProtect
  public ActionForward saveLetter(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // Same flow as saveSms, ending at the letter view or define forwards.
    MessageDefinitionForm messageForm = (MessageDefinitionForm)form;
    audit.debug("Saving letter {id:{}} ... ", messageForm.getId());

    Message message = new Message();
    
    // copy all properties from form into new message instance
    try
    {
      BeanUtils.copyProperties(message, messageForm);
    } catch (IllegalAccessException e) {
      log.debug("Error fetching callscript definition from form");;
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      log.debug("Error fetching callscript definition from form");;
      e.printStackTrace();
    }

    message.setTypeCode("LTR"); // Make sure that message type is "LTR"

    ActionForward forward;
    try 
    {
      // Letters are stored through saveSMS, with the form's host key as the second argument.
      _messagingService.saveSMS(message, messageForm.getHostKey());
      ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_LETTER));
      redirect.addParameter("confirmationMessage", "fcm.templates.action.saveLetter.success.fmt.txt");
      redirect.addParameter("confirmationMsgParams", messageForm.getName());
      redirect.addParameter("messageId", new Long(messageForm.getId()));
      audit.warn("Saved letter {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(), message.getName());
      forward = redirect;
    } 
    catch (ServiceException se) 
    {
      audit.error("Failed to save letter {id:{}, name:{}}.", message.getId(), message.getName());
      // An empty name chooses the ID variant of the letter key with the id as its parameter.
      if(!messageForm.getName().equals(""))
      {
        request.setAttribute("confirmationMessage", "fcm.templates.action.saveLetter.notsaved.fmt.txt");
        request.setAttribute("confirmationMsgParams", messageForm.getName());
      }
      else
      {
        request.setAttribute("confirmationMessage", "fcm.templates.action.saveLetter.ID.notsaved.fmt.txt");
        request.setAttribute("confirmationMsgParams", messageForm.getId());
      }
      request.setAttribute("errorMessage", se.getLocalizedMessage(request.getLocale()));
      request.setAttribute("message", message);
      request.setAttribute("businessUnits", _groupService.getBusinessUnits());
      forward = mapping.findForward(DEFINE_LETTER);
    }
    catch (OptimisticLockException ole) 
    {
      audit.error("Failed to save letter {id:{}, name:{}}.", message.getId(), message.getName());
      request.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.notsaved.fmt.txt");
      request.setAttribute("confirmationMsgParams", messageForm.getName());
      request.setAttribute("errorMessage", ole.getLocalizedMessage(request.getLocale()));
      // The lock branch sets lockingError and returns to the letter define page.
      request.setAttribute("lockingError", Boolean.TRUE);
      request.setAttribute("message", message);
      request.setAttribute("businessUnits", _groupService.getBusinessUnits());
      forward = mapping.findForward(DEFINE_LETTER);
    }
    return forward;
  }

  /**
   * Handle request to save a Email (specified in request)
   */
  @Audit(action = "UPDATE")
  @CSRFProtect
  public ActionForward saveEmail(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ApplicationException {

    // Same flow as saveSms, ending at the email view or define forwards.
    MessageDefinitionForm messageForm = (MessageDefinitionForm)form;
    audit.debug("Saving email {id:{}} ... ", messageForm.getId());

    Message message = new Message();
    
    // copy all properties from form into new message instance
    try
    {
      BeanUtils.copyProperties(message, messageForm);
    } catch (IllegalAccessException e) {
      log.debug("Error fetching callscript definition from form");;
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      log.debug("Error fetching callscript definition from form");;
      e.printStackTrace();
    }

    message.setTypeCode("EML"); // Make sure that message type is "EML"

    ActionForward forward;
    try 
    {
      // Emails are stored through saveSMS, with the form's host key as the second argument.
      _messagingService.saveSMS(message, messageForm.getHostKey());
      ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_EMAIL));
      redirect.addParameter("confirmationMessage", "fcm.templates.action.saveEmail.success.fmt.txt");
      redirect.addParameter("confirmationMsgParams", messageForm.getName());
      redirect.addParameter("messageId", new Long(messageForm.getId()));
      audit.warn("Saved email {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(), message.getName());
      forward = redirect;
    } 
    catch (ServiceException se) 
    {
      audit.error("Failed to save email {id:{}, name:{}}.", message.getId(), message.getName());
      // An empty name chooses the ID variant of the email key with the id as its parameter.
      if(!messageForm.getName().equals(""))
      {
        request.setAttribute("confirmationMessage", "fcm.templates.action.saveEmail.notsaved.fmt.txt");
        request.setAttribute("confirmationMsgParams", messageForm.getName());
      }
      else
      {
        request.setAttribute("confirmationMessage", "fcm.templates.action.saveEmail.ID.notsaved.fmt.txt");
        request.setAttribute("confirmationMsgParams", messageForm.getId());
      }
      request.setAttribute("errorMessage", se.getLocalizedMessage(request.getLocale()));
      request.setAttribute("message", message);
      request.setAttribute("businessUnits", _groupService.getBusinessUnits());
      forward = mapping.findForward(DEFINE_EMAIL);
    }
    catch (OptimisticLockException ole) 
    {
      audit.error("Failed to save email {id:{}, name:{}}.", message.getId(), message.getName());
      request.setAttribute("confirmationMessage", "fcm.templates.action.saveEmail.notsaved.fmt.txt");
      request.setAttribute("confirmationMsgParams", messageForm.getName());
      request.setAttribute("errorMessage", ole.getLocalizedMessage(request.getLocale()));
      // Only the lock branch sets lockingError before returning to the email define page.
      request.setAttribute("lockingError", Boolean.TRUE);
      request.setAttribute("message", message);
      request.setAttribute("businessUnits", _groupService.getBusinessUnits());
      forward = mapping.findForward(DEFINE_EMAIL);
    }
    return forward;
  }

  /**
   * Builds a copy's name by formatting the copy-of resource with the source name, passing the
   * request's accepted locales, most preferred first, to the resource bundle util.
   */
  private String getCopyName(Message msg, HttpServletRequest req) {
    // Truncate the localized "copy of" name to 50 characters, then append
    // ' (' + current UTC time in millis + ')'.
    String copiedOf = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.sq.copy.copyOf.fmt.txt",
        new String[] {msg.getName()}, Collections.list(req.getLocales()));
    // For example, a 62-character formatted text keeps its first 50 characters. Text of 50 or
    // fewer characters is left unchanged.
    if (copiedOf.length() > 50) {
      copiedOf = copiedOf.substring(0, 50);
    }
    // A 13-digit millisecond count adds 16 characters, so the name is at most 66 long. Two copies
    // of one source made within the same millisecond get identical names.
    copiedOf += " (" + DateUtil.currentTimeInMillisUTC() + ")";
    return copiedOf;
  }
  
}
