/*
 * Serves the web pages that list, create, copy, view, save and delete message templates of five
 * kinds: call scripts, memos, SMS, letters and emails. Each handler reads request parameters or a
 * form-bound Message, calls the messaging service, and then either returns a view name or
 * redirects. Create, copy and delete redirect back to the template tree. A successful save
 * redirects to the matching modify handler, and a failed save forwards back to the definition
 * form. The three services are fetched once from the application registry in the constructor and
 * shared by all handlers. Private helpers fill the request attributes a definition page needs, so
 * the modify handlers and the failed-save paths render the same form.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessagingService;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Actions for managing message templates (call scripts, memos, SMS, letters
 * and emails).
 */
@Controller
public class MessagingActions
{
   /** Used for auditing. */
   private static final Logger  audit             = LogManager.getLogger("Audit.Manager.MessagingActions");

   /**
    * Per-instance logger named after the runtime class. It is used only for the empty-list debug
    * notes in listTemplateTree; every audit event goes to the static audit logger instead.
    */
   private Logger               log               = LogManager.getLogger(this.getClass());

   /**
    * Registry handle set in the constructor. After the three bean lookups there, no shown handler
    * reads it again.
    */
   private AppRegistry          _appRegistry;
   /**
    * Services are resolved by bean name in the constructor rather than injected. All request
    * handlers share them, and nothing below reassigns them after construction.
    */
   private MessagingService     _messagingService;
   private GroupService         _groupService;
   private ConfigurationService _configService;

   /**
    * Model key under which the create, copy and delete redirects carry the id of the template the
    * tree page should show as selected.
    */
   private static final String TREE_SELECTED_MESSAGE = "treeSelectedMessage";

   /**
    * Field initializers run before the constructor body, so this one asks AppRegistryFactory for
    * the registry itself; _appRegistry is still null at that point.
    */
   private ResourceBundleUtil          resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

   public MessagingActions()
   {
      // Each cast throws ClassCastException if the registry returns a bean of another type under
      // that name. A misconfigured registry therefore fails when the controller is created, not on
      // the first request that uses the service.
      _appRegistry    = AppRegistryFactory.getAppRegistry();
      _messagingService = (MessagingService)  _appRegistry.getBean("messagingService");
      _groupService   = (GroupService)   _appRegistry.getBean("groupService");
      _configService = (ConfigurationService)  _appRegistry.getBean("configurationService");
   }

   /**
    * Used to view all the message templates in tree form.
    */
   @RequestMapping(value = "/listTemplateTree.action")
   public String listTemplateTree(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Each of the five lists is fetched, noted at debug level when empty, and exposed under its
      // own attribute name. Empty lists are still set, so the overview page receives all five
      // attributes. Memos and call scripts are fetched with a null argument; the other three
      // getters take none.
      List memos = _messagingService.getMemos(null);
      if (memos.size() <= 0)
         log.debug("No defined memos found.");
      req.setAttribute("memos", memos);

      // Same fetch, log and expose pattern as the memos, for call scripts.
      List callScripts = _messagingService.getCallScripts(null);
      if (callScripts.size() <= 0)
         log.debug("No defined call scripts found.");
      req.setAttribute("callScripts", callScripts);

      // Emails, letters and SMS follow the same pattern through their argument-less service
      // getters.
      List emails = _messagingService.getEmails();
      if (emails.size() <= 0)
         log.debug("No defined Emails found.");
      req.setAttribute("emails", emails);

      List letters = _messagingService.getLetters();
      if (letters.size() <= 0)
         log.debug("No defined Letters found.");
      req.setAttribute("letters", letters);
      
      List smss = _messagingService.getSmss();
      if (smss.size() <= 0)
         log.debug("No defined SMS found.");
      req.setAttribute("smss", smss);

      
      // Business units are set alongside the templates. The create handlers below expect a numeric
      // businessUnit parameter that identifies one of these units.
      req.setAttribute("businessUnits", _groupService.getBusinessUnits());
      // Hands the method parameter name to WebUtil so that this request parameter is exposed to
      // the overview view as well.
      WebUtil.setParametersAsAttributes(req, new String[] { "method" });
      // Returns a logical view name for the view resolver, not a redirect, so the request
      // attributes set above reach the page.
      return "fcmTemplateOverview";
   }

   /**
    * Will create a new call script under the given business unit and redirect
    * the user to the template tree with it selected.
    */
   @RequestMapping(value = "/createCallScript.action")
   @Audit(action = "CREATE")
@CSRFProtect
   public ModelAndView createCallScript(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Long.parseLong below throws NumberFormatException when this parameter is missing or not
      // numeric, before any service call. Unlike the copy and view handlers, there is no empty
      // check with a resource message.
      String businessUnit = req.getParameter("businessUnit");
      audit.debug("Creating a call script under business unit {id:{}} ... ", businessUnit);

      // The service receives the whole request along with the unit id. The returned Message
      // already carries the new id that the redirect needs.
      Message cs = _messagingService.createCallScript(Long.parseLong(businessUnit), req);
      // Redirecting instead of forwarding means a browser refresh reloads the tree rather than
      // creating another template. Spring appends the simple model value as a query parameter, for
      // example ?treeSelectedMessage=42.
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");
      mav.addObject(TREE_SELECTED_MESSAGE, cs.getId());
      // The warn-level audit entry is written only after the service returned. A failing create
      // leaves only the debug entry above and propagates its exception.
      audit.warn("Created call script {id:{}, name:{}}.", cs.getId(), cs.getName());
      return mav;
   }

   /**
    * Will create a new memo under the given business unit and redirect the
    * user to the template tree with it selected.
    */
   @RequestMapping(value = "/createMemo.action")
   @Audit(action = "CREATE")
@CSRFProtect
   public ModelAndView createMemo(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Same parsing rule as the call script create: a missing or non-numeric unit throws
      // NumberFormatException.
      String businessUnit = req.getParameter("businessUnit");
      audit.debug("Creating a memo under business unit {id:{}} ... ", businessUnit);

      // createMemo assigns the new id that the tree selection below depends on.
      Message memo = _messagingService.createMemo(Long.parseLong(businessUnit), req);
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");
      mav.addObject(TREE_SELECTED_MESSAGE, memo.getId());
      audit.warn("Created memo {id{}, name:{}}.", memo.getId(), memo.getName());
      return mav;
   }
   
   /**
    * Will create a new SMS under the given business unit and redirect the
    * user to the template tree with it selected.
    */
   @RequestMapping(value = "/createSMS.action")
   @Audit(action = "CREATE")
@CSRFProtect
   public ModelAndView createSMS(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Unit id parsed the same way; nothing else is read from the request here, though the whole
      // request is passed to the service.
      String businessUnit = req.getParameter("businessUnit");
      audit.debug("Creating a SMS under business unit {id:{}} ... ", businessUnit);

      // The created SMS is only logged and selected; no further fields are set in this handler.
      Message sms = _messagingService.createSMS(Long.parseLong(businessUnit), req);
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");
      mav.addObject(TREE_SELECTED_MESSAGE, sms.getId());
      audit.warn("Created SMS {id:{}, name:{}}.", sms.getId(), sms.getName());
      return mav;
   }

   /**
    * Will create a new letter under the given business unit and redirect the
    * user to the template tree with it selected.
    */
   @RequestMapping(value = "/createLetter.action")
   @Audit(action = "CREATE")
@CSRFProtect
   public ModelAndView createLetter(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Same unit parsing as the other create handlers.
      String businessUnit = req.getParameter("businessUnit");
      audit.debug("Creating a letter under business unit {id:{}} ... ", businessUnit);

      // createLetter returns the persisted letter whose id becomes the selected tree node after
      // the redirect.
      Message ltr = _messagingService.createLetter(Long.parseLong(businessUnit), req);
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");
      mav.addObject(TREE_SELECTED_MESSAGE, ltr.getId());
      audit.warn("Created letter {id:{}, name:{}}.", ltr.getId(), ltr.getName());
      return mav;
   }

   /**
    * Will create a new email under the given business unit and redirect the
    * user to the template tree with it selected.
    */
   @RequestMapping(value = "/createEmail.action")
   @Audit(action = "CREATE")
@CSRFProtect
   public ModelAndView createEmail(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Same unit parsing as the other create handlers; the service call below receives both the
      // parsed unit and the request.
      String businessUnit = req.getParameter("businessUnit");
      audit.debug("Creating an email under business unit {id:{}} ... ", businessUnit);

      // The new email's id is what selects it in the tree after the redirect.
      Message eml = _messagingService.createEmail(Long.parseLong(businessUnit), req);
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");
      mav.addObject(TREE_SELECTED_MESSAGE, eml.getId());
      audit.warn("Created email {id:{}, name:{}}.", eml.getId(), eml.getName());
      return mav;
   }

   /**
    * Copies a call script.
    */
   @RequestMapping(value = "/copyCallScript.action")
   @Audit(action = "CREATE")
@CSRFProtect
   public ModelAndView copyCallScript(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // A missing or empty id is rejected with a localized ApplicationException. A non-empty but
      // non-numeric id still reaches Long.valueOf and throws NumberFormatException.
      String messageIdStr = req.getParameter("messageId");
      audit.debug("Copying call script {id:{}} ... ", messageIdStr);

      if (StringUtil.isEmpty(messageIdStr))
         throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.cScriptIdMissing.txt"));
      Long messageId = Long.valueOf(messageIdStr);

      // The copy is made in two steps. First the service creates a fresh call script in the
      // source's business unit, which gives it its own id. Then its fields are overwritten from
      // the source and the result is saved again.
      Message callScript = _messagingService.getCallScript(messageId);
      Message copiedCallScript = _messagingService.createCallScript(callScript.getBusinessUnit(), req);
      // The name is built by getCopyName from the bundle pattern filled with the source name,
      // capped at 50 characters and given a millisecond suffix. Repeated copies of one template
      // therefore get different names unless they fall in the same millisecond.
      copiedCallScript.setName(getCopyName(callScript, req));
      // For call scripts and memos the text is what gets carried over. The SMS, letter and email
      // copies carry the host key instead.
      copiedCallScript.setText(callScript.getText());
      copiedCallScript.setBusinessUnit(callScript.getBusinessUnit());
      // Both business unit fields are taken from the source, so the copy sits in the same place as
      // its original.
      copiedCallScript.setoldBusinessUnit(callScript.getoldBusinessUnit());
      // The save must follow all the setters. Until this call, the object returned by
      // createCallScript has only been changed in memory.
      _messagingService.saveCallScript(copiedCallScript);

      // Logs the source id exactly as it arrived next to the new id, linking the two records in
      // the audit trail.
      audit.warn("Copied from {id:{}}, created call script {id:{}, name:{}}.", messageIdStr, copiedCallScript.getId(),
            copiedCallScript.getName());
      
      // The redirect selects the copy, not the source, in the tree.
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");
      mav.addObject(TREE_SELECTED_MESSAGE, copiedCallScript.getId());
      return mav;
   }

   /**
    * Copies a memo.
    */
   @RequestMapping(value = "/copyMemo.action")
   @Audit(action = "CREATE")
@CSRFProtect
   public ModelAndView copyMemo(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {

      // Same guard as the call script copy, with a memo-specific resource key for the missing id.
      String messageIdStr = req.getParameter("messageId");
      audit.debug("Copying memo {id:{}} ... ", messageIdStr);

      if (StringUtil.isEmpty(messageIdStr))
         throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.memoIdMissing.txt"));
      Long messageId = Long.valueOf(messageIdStr);
      // The source memo is loaded first because its business unit, name and text all feed the
      // copy.
      Message memo = _messagingService.getMemo(messageId);

      // The new memo is created in the source's unit, then renamed, filled with the source text
      // and persisted through saveMemo.
      Message copiedMemo = _messagingService.createMemo(memo.getBusinessUnit(), req);
      copiedMemo.setName(getCopyName(memo, req));
      copiedMemo.setText(memo.getText());
      copiedMemo.setBusinessUnit(memo.getBusinessUnit());
      copiedMemo.setoldBusinessUnit(memo.getoldBusinessUnit());
      _messagingService.saveMemo(copiedMemo);

      audit.warn("Copied from {id:{}}, created memo {id:{}, name:{}}.", messageIdStr, copiedMemo.getId(),
            copiedMemo.getName());
      
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");
      mav.addObject(TREE_SELECTED_MESSAGE, copiedMemo.getId());
      return mav;
   }

   /**
    * Copies a SMS.
    */
   @RequestMapping(value = "/copySMS.action")
   @Audit(action = "CREATE")
@CSRFProtect
   public ModelAndView copySMS(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Empty ids are rejected before parsing; non-numeric ids throw NumberFormatException from
      // Long.valueOf.
      String messageIdStr = req.getParameter("messageId");
      audit.debug("Copying SMS {id:{}} ... ", messageIdStr);

      if (StringUtil.isEmpty(messageIdStr))
         throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.smsIdMissing.txt"));
      Long messageId = Long.valueOf(messageIdStr);
      Message sms = _messagingService.getSms(messageId);

      // createSMS supplies the new id; the fields set next replace what creation put in place.
      Message copiedSMS = _messagingService.createSMS(sms.getBusinessUnit(), req);
      copiedSMS.setName(getCopyName(sms, req));
      // Only the host key, name and unit fields are taken from the source SMS; no text is copied
      // for this kind.
      copiedSMS.setHostKey(sms.getHostKey());
      copiedSMS.setBusinessUnit(sms.getBusinessUnit());
      copiedSMS.setoldBusinessUnit(sms.getoldBusinessUnit());
      // The second argument is null here, whereas saveSMS below passes the host key from the
      // submitted form.
      _messagingService.saveSMS(copiedSMS, null);

      audit.warn("Copied from {id:{}}, created SMS {id:{}, name:{}}.", messageIdStr, copiedSMS.getId(),
            copiedSMS.getName());
      
      // As with the other copies, the tree opens with the new SMS selected.
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");
      mav.addObject(TREE_SELECTED_MESSAGE, copiedSMS.getId());
      return mav;
   }


   /**
    * Copies a letter.
    */
   @RequestMapping(value = "/copyLetter.action")
   @Audit(action = "CREATE")
@CSRFProtect
   public ModelAndView copyLetter(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Letter-specific resource key for a missing id; parsing follows the same rules as the other
      // copy handlers.
      String messageIdStr = req.getParameter("messageId");
      audit.debug("Copying letter {id:{}} ... ", messageIdStr);

      if (StringUtil.isEmpty(messageIdStr))
         throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.ltrIdMissing.txt"));
      Long messageId = Long.valueOf(messageIdStr);
      Message ltr = _messagingService.getLetter(messageId);

      // Same create-then-overwrite sequence as the SMS copy, with createLetter assigning the new
      // id.
      Message copiedLtr = _messagingService.createLetter(ltr.getBusinessUnit(), req);
      copiedLtr.setName(getCopyName(ltr, req));
      // The host key is carried over from the source letter together with both unit fields.
      copiedLtr.setHostKey(ltr.getHostKey());
      copiedLtr.setBusinessUnit(ltr.getBusinessUnit());
      copiedLtr.setoldBusinessUnit(ltr.getoldBusinessUnit());
      _messagingService.saveSMS(copiedLtr, null);

      audit.warn("Copied from {id:{}}, created letter {id:{}, name:{}}.", messageIdStr, copiedLtr.getId(),
            copiedLtr.getName());
      
      // The redirect target and selection key are the same as in every other create and copy
      // handler.
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");
      mav.addObject(TREE_SELECTED_MESSAGE, copiedLtr.getId());
      return mav;
   }


   /**
    * Copies an email.
    */
   @RequestMapping(value = "/copyEmail.action")
   @Audit(action = "CREATE")
@CSRFProtect
   public ModelAndView copyEmail(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Email-specific resource key for a missing id; otherwise the same guard as the other copy
      // handlers.
      String messageIdStr = req.getParameter("messageId");
      audit.debug("Copying email {id:{}} ... ", messageIdStr);

      if (StringUtil.isEmpty(messageIdStr))
         throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.emailIdMissing.txt"));
      Long messageId = Long.valueOf(messageIdStr);
      Message eml = _messagingService.getEmail(messageId);

      // createEmail gives the copy its own id in the source's business unit before the fields
      // below are overwritten.
      Message copiedEmail = _messagingService.createEmail( eml.getBusinessUnit(), req);
      copiedEmail.setName(getCopyName(eml, req));
      // As for SMS and letters, the email copy takes over the host key rather than any text.
      copiedEmail.setHostKey(eml.getHostKey());
      copiedEmail.setBusinessUnit(eml.getBusinessUnit());
      copiedEmail.setoldBusinessUnit(eml.getoldBusinessUnit());
      _messagingService.saveSMS(copiedEmail, null);

      audit.warn("Copied from {id:{}}, created email {id:{}, name:{}}.", messageIdStr, copiedEmail.getId(),
            copiedEmail.getName());
      
      // After copying, the tree is shown with the new email selected.
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");
      mav.addObject(TREE_SELECTED_MESSAGE, copiedEmail.getId());
      return mav;
   }


   /**
    * Will delete the selected message. If deletion is not completed due to
    * message locking, the tree view will be shown with an error.
    * 
    */
   @RequestMapping(value = "/deleteCallScript.action")
   @Audit(action = "DELETE")
@CSRFProtect
   public ModelAndView deleteCallScript(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // All four values come as request parameters. The name is used only in the failure message.
      // Id, version and unit are parsed with Long.parseLong, so a missing one throws
      // NumberFormatException before any deletion is attempted.
      String messageId = req.getParameter("messageId");
      String messageVersion = req.getParameter("messageVersion");
      String messageName = req.getParameter("messageName");
      String businessUnit = req.getParameter("businessUnit");
      audit.debug("Deleting call script {id:{}} ... ", messageId);

      // A bare Message holding only id, version and business unit is what the service receives.
      // The version is the one the page was rendered with.
      Message message = new Message();
      message.setId(Long.parseLong(messageId));
      message.setVersion(Long.parseLong(messageVersion));
      message.setBusinessUnit(Long.parseLong(businessUnit));

      // The same redirect serves success and failure; only the model values added in the catch
      // block differ.
      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");

      try
      {
         // Only OptimisticLockException is handled here; any other ApplicationException from the
         // service propagates out of the handler.
         _messagingService.deleteCallScript(message);
         audit.warn("Deleted call script {id:{}, version:{}}.", message.getId(), message.getVersion());
      }
      catch (OptimisticLockException e)
      {
         // The user needs to be notified that the message could not be deleted.
         audit.error("Failed to delete call script {id:{}, version:{}}.", message.getId(), message.getVersion());
         // On failure the raw id string is put back as the selected node. The values below travel
         // as query parameters of the redirect, because nothing survives the redirect as a request
         // attribute.
         mav.addObject(TREE_SELECTED_MESSAGE, messageId);
         mav.addObject("confirmationMessage", "fcm.templates.action.deleteCallScript.notDeleted.fmt.txt");
         mav.addObject("confirmationMsgParams", messageName);
         // The lock message is localized here with the request locale, since the redirected
         // request cannot see this exception.
         mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
         // lockingError is set only in this branch, letting the page recognize a version conflict.
         mav.addObject("lockingError", Boolean.TRUE);
      }

      return mav;
   }

   /**
    * Will delete the selected message. If deletion is not completed due to
    * message locking, the tree view will be shown with an error.
    * 
    */
   @RequestMapping(value = "/deleteMemo.action")
   @Audit(action = "DELETE")
@CSRFProtect
   public ModelAndView deleteMemo(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {

      // Same parameter set as the call script delete; a missing id, version or unit throws
      // NumberFormatException from parsing.
      String messageId = req.getParameter("messageId");
      String messageVersion = req.getParameter("messageVersion");
      String messageName = req.getParameter("messageName");
      String businessUnit = req.getParameter("businessUnit");
      audit.debug("Deleting memo {id:{}} ... ", messageId);

      // Minimal Message carrying just the identifying fields and the version the page showed.
      Message message = new Message();
      message.setId(Long.parseLong(messageId));
      message.setVersion(Long.parseLong(messageVersion));
      message.setBusinessUnit(Long.parseLong(businessUnit));

      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");

      try
      {
         // deleteMemo may throw OptimisticLockException, which turns the redirect into an error
         // display instead of a plain reload.
         _messagingService.deleteMemo(message);
         audit.warn("Deleted memo {id:{}, version:{}}.", message.getId(), message.getVersion());
      }
      catch (OptimisticLockException e)
      {
         // The user needs to be notified that the message could not be deleted.
         audit.error("Failed to delete memo {id:{}, version:{}}.", message.getId(), message.getVersion());
         // Keeps the memo selected and passes the not-deleted resource key with the memo name as
         // its parameter.
         mav.addObject(TREE_SELECTED_MESSAGE, messageId);
         mav.addObject("confirmationMessage", "fcm.templates.action.deleteMemo.notDeleted.fmt.txt");
         mav.addObject("confirmationMsgParams", messageName);
         mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
         mav.addObject("lockingError", Boolean.TRUE);
      }

      return mav;
   }

   /**
    * Will delete the selected message. If deletion is not completed due to
    * message locking, the tree view will be shown with an error.
    * 
    */
   @RequestMapping(value = "/deleteEmail.action")
   @Audit(action = "DELETE")
@CSRFProtect
   public ModelAndView deleteEmail(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Parameters are parsed exactly as in the other delete handlers, with the same
      // NumberFormatException on missing values.
      String messageId = req.getParameter("messageId");
      String messageVersion = req.getParameter("messageVersion");
      String messageName = req.getParameter("messageName");
      String businessUnit = req.getParameter("businessUnit");
      audit.debug("Deleting email {id:{}} ... ", messageId);

      // Id, version and unit are all the email delete needs from the page.
      Message message = new Message();
      message.setId(Long.parseLong(messageId));
      message.setVersion(Long.parseLong(messageVersion));
      message.setBusinessUnit(Long.parseLong(businessUnit));

      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");

      try
      {
         // A lock conflict from deleteEmail is turned into the error display below; other failures
         // propagate.
         _messagingService.deleteEmail(message);
         audit.warn("Deleted email {id:{}, version:{}}.", message.getId(), message.getVersion());
      }
      catch (OptimisticLockException e)
      {
         // The user needs to be notified that the message could not be deleted.
         audit.error("Failed to delete email {id:{}, version:{}}.", message.getId(), message.getVersion());
         // The failure model mirrors the other deletes, differing only in the email resource key.
         mav.addObject(TREE_SELECTED_MESSAGE, messageId);
         mav.addObject("confirmationMessage", "fcm.templates.action.deleteEmail.notDeleted.fmt.txt");
         mav.addObject("confirmationMsgParams", messageName);
         mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
         mav.addObject("lockingError", Boolean.TRUE);
      }

      return mav;
   }

   /**
    * Will delete the selected message. If deletion is not completed due to
    * message locking, the tree view will be shown with an error.
    * 
    */
   @RequestMapping(value = "/deleteSMS.action")
   @Audit(action = "DELETE")
@CSRFProtect
   public ModelAndView deleteSMS(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // SMS delete reads the same four parameters; only name is optional in practice, since it is
      // never parsed.
      String messageId = req.getParameter("messageId");
      String messageVersion = req.getParameter("messageVersion");
      String messageName = req.getParameter("messageName");
      String businessUnit = req.getParameter("businessUnit");
      audit.debug("Deleting SMS {id:{}} ... ", messageId);

      // The version here is the one the tree page was rendered with.
      Message message = new Message();
      message.setId(Long.parseLong(messageId));
      message.setVersion(Long.parseLong(messageVersion));
      message.setBusinessUnit(Long.parseLong(businessUnit));

      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");

      try
      {
         // deleteSMS lock failures are caught below; any other exception leaves the handler.
         _messagingService.deleteSMS(message);
         audit.warn("Deleted SMS {id:{}, version:{}}.", message.getId(), message.getVersion());
      }
      catch (OptimisticLockException e)
      {
         // The user needs to be notified that the message could not be deleted.
         audit.error("Failed to delete SMS {id:{}, version:{}}.", message.getId(), message.getVersion());
         // On a lock conflict the SMS stays selected and the page receives the not-deleted key,
         // the name and the localized error.
         mav.addObject(TREE_SELECTED_MESSAGE, messageId);
         mav.addObject("confirmationMessage", "fcm.templates.action.deleteSMS.notDeleted.fmt.txt");
         mav.addObject("confirmationMsgParams", messageName);
         mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
         mav.addObject("lockingError", Boolean.TRUE);
      }

      return mav;
   }

   /**
    * Will delete the selected message. If deletion is not completed due to
    * message locking, the tree view will be shown with an error.
    * 
    */
   @RequestMapping(value = "/deleteLetter.action")
   @Audit(action = "DELETE")
@CSRFProtect
   public ModelAndView deleteLetter(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Letter delete follows the same parsing rules as the other delete handlers.
      String messageId = req.getParameter("messageId");
      String messageVersion = req.getParameter("messageVersion");
      String messageName = req.getParameter("messageName");
      String businessUnit = req.getParameter("businessUnit");
      audit.debug("Deleting letter {id:{}} ... ", messageId);

      // Only id, version and unit are set on the Message passed to the service.
      Message message = new Message();
      message.setId(Long.parseLong(messageId));
      message.setVersion(Long.parseLong(messageVersion));
      message.setBusinessUnit(Long.parseLong(businessUnit));

      ModelAndView mav = new ModelAndView("redirect:/listTemplateTree.action");

      try
      {
         // A lock conflict from deleteLetter leads to the error model below instead of a plain
         // redirect.
         _messagingService.deleteLetter(message);
         audit.warn("Deleted letter {id:{}, version:{}}.", message.getId(), message.getVersion());
      }
      catch (OptimisticLockException e)
      {
         // The user needs to be notified that the message could not be deleted.
         audit.error("Failed to delete letter {id:{}, version:{}}.", message.getId(), message.getVersion());
         // The resource key uses the short Ltr spelling; the other failure values are the same as
         // in the other deletes.
         mav.addObject(TREE_SELECTED_MESSAGE, messageId);
         mav.addObject("confirmationMessage", "fcm.templates.action.deleteLtr.notDeleted.fmt.txt");
         mav.addObject("confirmationMsgParams", messageName);
         mav.addObject("errorMessage", e.getLocalizedMessage(req.getLocale()));
         mav.addObject("lockingError", Boolean.TRUE);
      }

      return mav;
   }

   /**
    * Will view the selected call script.
    */
   @RequestMapping(value = "/modifyCallScript.action")
   @Audit(action = "VIEW")
   public String modifyCallScript(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Read-only view handler: there is no CSRF annotation, and no data is changed.
      String messageIdStr = req.getParameter("messageId");
      audit.debug("Viewing call script {id:{}} ... ", messageIdStr);

      // Same empty-id guard and resource key as copyCallScript; non-numeric ids throw
      // NumberFormatException.
      if (StringUtil.isEmpty(messageIdStr))
         throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.cScriptIdMissing.txt"));
      Long messageId = Long.valueOf(messageIdStr);

      // Loads the stored script; the helper then adds the form data, business units, call script
      // variables and the size limit.
      Message callScript = _messagingService.getCallScript(messageId);
      setCallScriptRequest(req, callScript);

      // Views are audited at info level, while creates, copies, saves and deletes use warn.
      audit.info("Viewed call script {id:{}, name:{}}.", callScript.getId(), callScript.getName());

      // Also the redirect target of a successful saveCallScript, which passes messageId so this
      // handler reloads the saved script.
      return "fcmCallScriptDefinition";
   }

   /**
    * Will view the selected memo.
    */
   @RequestMapping(value = "/modifyMemo.action")
   @Audit(action = "VIEW")
   public String modifyMemo(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Memo view guard; the same resource key is used by copyMemo.
      String messageIdStr = req.getParameter("messageId");
      audit.debug("Viewing memo {id:{}} ... ", messageIdStr);

      if (StringUtil.isEmpty(messageIdStr))
         throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.memoIdMissing.txt"));
      Long messageId = Long.valueOf(messageIdStr);

      // setMemoRequest adds the HTML flag and the memo size limit on top of the base attributes.
      Message memo = _messagingService.getMemo(messageId);
      setMemoRequest(req, memo);

      audit.info("Viewed memo {id:{}, name:{}}.", memo.getId(), memo.getName());
      
      // Same view that saveMemo forwards to on failure, so both paths depend on the same
      // attributes.
      return "fcmMemoDefinition";
   }

   

   /**
    * Will view the selected SMS.
    */
   @RequestMapping(value = "/modifySMS.action")
   @Audit(action = "VIEW")
   public String modifySMS(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // The SMS, letter and email views share one definition page, filled only with the base
      // attributes.
      String messageIdStr = req.getParameter("messageId");
      audit.debug("Viewing SMS {id:{}} ... ", messageIdStr);

      if (StringUtil.isEmpty(messageIdStr))
         throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.smsIdMissing.txt"));
      Long messageId = Long.valueOf(messageIdStr);

      // getSms result goes straight into setAllRequest; no kind-specific attributes are added.
      Message sms = _messagingService.getSms(messageId);
      setAllRequest(req, sms);

      audit.info("Viewed SMS {id:{}, name:{}}.", sms.getId(), sms.getName());

      // Same view name as modifyLetter and modifyEmail.
      return "fcmExtTemplateDefinition";
   }
   /**
    * Will view the selected letter.
    */
   @RequestMapping(value = "/modifyLetter.action")
   @Audit(action = "VIEW")
   public String modifyLetter(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Same guard pattern, with the letter resource key.
      String messageIdStr = req.getParameter("messageId");
      audit.debug("Viewing letter {id:{}} ... ", messageIdStr);

      if (StringUtil.isEmpty(messageIdStr))
         throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.ltrIdMissing.txt"));
      Long messageId = Long.valueOf(messageIdStr);

      // Letters get only the base attributes from setAllRequest, like SMS.
      Message letter = _messagingService.getLetter(messageId);
      setAllRequest(req, letter);

      audit.info("Viewed letter {id:{}, name:{}}.", letter.getId(), letter.getName());

      // Shared template definition view; it is also the redirect target chain's end after
      // saveLetter succeeds.
      return "fcmExtTemplateDefinition";
   }

   /**
    * Will view the selected email.
    */
   @RequestMapping(value = "/modifyEmail.action")
   @Audit(action = "VIEW")
   public String modifyEmail(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Email view guard, using the key shared with copyEmail.
      String messageIdStr = req.getParameter("messageId");
      audit.debug("Viewing email {id:{}} ... ", messageIdStr);

      if (StringUtil.isEmpty(messageIdStr))
         throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.emailIdMissing.txt"));
      Long messageId = Long.valueOf(messageIdStr);

      // Loads the stored email; setAllRequest then supplies the message and the business units.
      Message email = _messagingService.getEmail(messageId);
      setAllRequest(req, email);

      audit.info("Viewed email {id:{}, name:{}}.", email.getId(), email.getName());

      // Shared view with the SMS and letter definition pages.
      return "fcmExtTemplateDefinition";
   }

   /**
    * Will save the modification made on the call script. If saving fails, the
    * call script definition view is shown again with an error.
    */
   @RequestMapping(value = "/saveCallScript.action", method = RequestMethod.POST)
   @Audit(action = "UPDATE")
@CSRFProtect
   public ModelAndView saveCallScript(@ModelAttribute Message message, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // @ModelAttribute binds the submitted form fields onto a new Message, so id, version, name
      // and text all come from the client.
      audit.debug("Saving call script {id:{}} ... ", message.getId());

      ModelAndView view;
      // Setting the type before the try means the failure branches also re-render with the forced
      // type.
      message.setTypeCode("CLS"); // re-enforce it as a call script type

      try
      {
         // Only ServiceException and OptimisticLockException are handled below; any other
         // ApplicationException propagates.
         _messagingService.saveCallScript(message);
         // Post-redirect-get: on success the browser is sent to modifyCallScript with messageId,
         // for example ?messageId=42, and that handler reloads the script from the service, so the
         // page shows the stored state.
         ModelAndView mav = new ModelAndView("redirect:/modifyCallScript.action");
         mav.addObject("confirmationMessage", "fcm.templates.action.saveCallScript.success.fmt.txt");
         mav.addObject("confirmationMsgParams", message.getName());
         mav.addObject("messageId", message.getId());
         view = mav;
         audit.warn("Saved call script {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(),
               message.getName());
      }
      catch (ServiceException e)
      {
         audit.error("Failed to save call script {id:{}, name:{}}.", message.getId(), message.getName());
         // Chooses the failure message by name: a named script is reported by its name, and an
         // empty name falls back to the id-based key with the id as the parameter.
         if (!message.getName().equals(""))
         {
            req.setAttribute("confirmationMessage", "fcm.templates.action.saveCallScript.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", message.getName());
         }
         else
         {
            req.setAttribute("confirmationMessage", "fcm.templates.action.saveCallScript.ID.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", message.getId());
         }
         req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

         // This is a forward, not a redirect, so the bound message with the user's edits is set
         // back as the message attribute and the form is refilled with what was typed.
         setCallScriptRequest(req, message);
         // save failure for non-locking related error must be displayed to the
         // user with the form to be entered again.
         view = new ModelAndView("fcmCallScriptDefinition");
      }
      catch (OptimisticLockException e)
      {
         // this locking event (save error) may happen when someone saves the
         // message before this user could do so.
         audit.error("Failed to save call script {id:{}, name:{}}.", message.getId(), 
               message.getName());
         // The lock branch always reports by name, unlike the service-error branch above.
         req.setAttribute("confirmationMessage", "fcm.templates.action.saveCallScript.notsaved.fmt.txt");
         req.setAttribute("confirmationMsgParams", message.getName());
         req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
         // Set only for lock conflicts, so the page can tell a stale version apart from other save
         // failures.
         req.setAttribute("lockingError", Boolean.TRUE);

         setCallScriptRequest(req, message);

         view = new ModelAndView("fcmCallScriptDefinition");
      }

      return view;
   }

   /**
    * Will save the modification made on the memo. If saving fails, the memo
    * definition view is shown again with an error.
    */
   @RequestMapping(value = "/saveMemo.action", method = RequestMethod.POST)
   @Audit(action = "UPDATE")
@CSRFProtect
   public ModelAndView saveMemo(@ModelAttribute Message message, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Memo fields, including text, are bound from the form; the script-tag check below reads
      // getText().
      audit.debug("Saving memo {id:{}} ... ", message.getId());

      ModelAndView view;
      // Forced before the text check, so a rejected memo is also redisplayed with this type.
      message.setTypeCode("TPM"); // re-enforce it as a memo type
      try
      {
          // Reject memo text containing script tags.
          if (message.getText().matches("[\\w\\W]*(&lt;|<)/?script[\\w\\W]*(>|&gt;)[\\w\\W]*"))
          throw new ServiceException(new ResourceEntry("fcm.templates.action.data.validation.hasScript.txt"));
          
         // Reached only when the text check passed. That check throws ServiceException, so a
         // script-tag rejection is handled by the same catch block as a service failure and
         // re-renders the form.
         _messagingService.saveMemo(message);
         // On success, the redirect carries messageId so modifyMemo reloads the memo just saved.
         ModelAndView mav = new ModelAndView("redirect:/modifyMemo.action");
         mav.addObject("confirmationMessage", "fcm.templates.action.saveMemo.success.fmt.txt");
         mav.addObject("confirmationMsgParams", message.getName());
         mav.addObject("messageId", message.getId());
         view = mav;
         audit.warn("Saved memo {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(),
               message.getName());
      }
      catch (ServiceException e)
      {
         audit.error("Failed to save memo {id:{}, name:{}}.", message.getId(), message.getName());

         // An empty name selects the id-based message key; otherwise the memo name is the
         // parameter.
         if (!message.getName().equals(""))
         {
            req.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", message.getName());
         }
         else
         {
            req.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.ID.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", message.getId());
         }
         req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
         // setMemoRequest also refreshes enableHTML and memoMaxSize, so the redisplayed editor
         // keeps its settings.
         setMemoRequest(req, message);
         // save failure for non-locking related error must be displayed to the
         // user with the form to be entered again.
         view = new ModelAndView("fcmMemoDefinition");
      }
      catch (OptimisticLockException e)
      {
         // this locking event (save error) may happen when someone saves the
         // message before this user could do so.
         audit.error("Failed to save memo {id:{}, name:{}}.", message.getId(), 
               message.getName());
         req.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.notsaved.fmt.txt");
         req.setAttribute("confirmationMsgParams", message.getName());
         req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
         // Flags the failure as a version conflict, as opposed to the validation or service errors
         // handled above.
         req.setAttribute("lockingError", Boolean.TRUE);

         setMemoRequest(req, message);
         view = new ModelAndView("fcmMemoDefinition");
      }

      return view;
   }

   

   /**
    * Will save the modification made on the SMS. If saving fails, the
    * template definition view is shown again with an error.
    */
   @RequestMapping(value = "/saveSMS.action", method = RequestMethod.POST)
   @Audit(action = "UPDATE")
@CSRFProtect
   public ModelAndView saveSMS(@ModelAttribute Message message, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // The host key, like the other fields, arrives through form binding.
      audit.debug("Saving SMS {id:{}} ... ", message.getId());

      ModelAndView view;
      // Forced before the try, so both failure branches redisplay the message with this type.
      message.setTypeCode("SMS"); // re-enforce it as a SMS type

      try
      {
         // The host key from the bound form is passed as the second argument of the save.
         _messagingService.saveSMS(message, message.getHostKey());
         // Success redirects to modifySMS, which reloads the SMS by the messageId added below.
         ModelAndView mav = new ModelAndView("redirect:/modifySMS.action");
         mav.addObject("confirmationMessage", "fcm.templates.action.saveSMS.success.fmt.txt");
         mav.addObject("confirmationMsgParams", message.getName());
         mav.addObject("messageId", message.getId());
         view = mav;
         audit.warn("Saved SMS {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(),
               message.getName());
      }
      catch (ServiceException e)
      {
         audit.error("Failed to save SMS {id:{}, name:{}}.", message.getId(), message.getName());

         // Empty name: the message is reported by id; otherwise by name.
         if (!message.getName().equals(""))
         {
            req.setAttribute("confirmationMessage", "fcm.templates.action.saveSMS.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", message.getName());
         }
         else
         {
            req.setAttribute("confirmationMessage", "fcm.templates.action.saveSMS.ID.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", message.getId());
         }
         req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
         // Only the base attributes are needed to redisplay the shared template form.
         setAllRequest(req, message);
         // save failure for non-locking related error must be displayed to the
         // user with the form to be entered again.
         view = new ModelAndView("fcmExtTemplateDefinition");
      }
      catch (OptimisticLockException e)
      {
         // this locking event (save error) may happen when someone saves the
         // message before this user could do so.
         audit.error("Failed to save SMS {id:{}, name:{}}.", message.getId(),
            message.getName());
         req.setAttribute("confirmationMessage", "fcm.templates.action.saveSMS.notsaved.fmt.txt");
         req.setAttribute("confirmationMsgParams", message.getName());
         req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
         // lockingError marks the stale-version case for the shared definition page.
         req.setAttribute("lockingError", Boolean.TRUE);

         setAllRequest(req, message);
         view = new ModelAndView("fcmExtTemplateDefinition");
      }

      return view;
   }
   /**
    * Will save the modification made on the letter. If saving fails, the
    * template definition view is shown again with an error.
    */
   @RequestMapping(value = "/saveLetter.action", method = RequestMethod.POST)
   @Audit(action = "UPDATE")
@CSRFProtect
   public ModelAndView saveLetter(@ModelAttribute Message message, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Letter fields are bound from the submitted form.
      audit.debug("Saving letter {id:{}} ... ", message.getId());

      ModelAndView view;
      // Forced before the try, so the type holds on every path.
      message.setTypeCode("LTR"); // re-enforce it as a letter type

      try
      {
         _messagingService.saveSMS(message, message.getHostKey());
         // On success the browser goes to modifyLetter, which reads the messageId added below.
         ModelAndView mav = new ModelAndView("redirect:/modifyLetter.action");
         mav.addObject("confirmationMessage", "fcm.templates.action.saveLetter.success.fmt.txt");
         mav.addObject("confirmationMsgParams", message.getName());
         mav.addObject("messageId", message.getId());
         view = mav;
         audit.warn("Saved letter {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(),
               message.getName());
      }
      catch (ServiceException e)
      {
         audit.error("Failed to save letter {id:{}, name:{}}.", message.getId(), message.getName());

         // Same name-or-id choice of message key as the other save handlers.
         if (!message.getName().equals(""))
         {
            req.setAttribute("confirmationMessage", "fcm.templates.action.saveLetter.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", message.getName());
         }
         else
         {
            req.setAttribute("confirmationMessage", "fcm.templates.action.saveLetter.ID.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", message.getId());
         }
         req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
         // Forward back to the shared form with the user's edits and the business units.
         setAllRequest(req, message);
         // save failure for non-locking related error must be displayed to the
         // user with the form to be entered again.
         view = new ModelAndView("fcmExtTemplateDefinition");
      }
      catch (OptimisticLockException e)
      {
         // this locking event (save error) may happen when someone saves the
         // message before this user could do so.
         audit.error("Failed to save letter {id:{}, name:{}}.", message.getId(), 
            message.getName());
         req.setAttribute("confirmationMessage", "fcm.templates.action.saveLetter.notsaved.fmt.txt");
         req.setAttribute("confirmationMsgParams", message.getName());
         req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
         // Set only when the save failed on a version conflict.
         req.setAttribute("lockingError", Boolean.TRUE);

         setAllRequest(req, message);
         view = new ModelAndView("fcmExtTemplateDefinition");
      }

      return view;
   }

   /**
    * Will save the modification made on the email. If saving fails, the
    * template definition view is shown again with an error.
    */
   @RequestMapping(value = "/saveEmail.action", method = RequestMethod.POST)
   @Audit(action = "UPDATE")
@CSRFProtect
   public ModelAndView saveEmail(@ModelAttribute Message message, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
   {
      // Email fields, including the host key, are bound from the form.
      audit.debug("Saving email {id:{}} ... ", message.getId());

      ModelAndView view;
      // Forced before the try, so the type holds on every path.
      message.setTypeCode("EML"); // re-enforce it as an email type

      try
      {
         _messagingService.saveSMS(message, message.getHostKey());
         // On success the browser goes to modifyEmail, which reloads by the messageId added below.
         ModelAndView mav = new ModelAndView("redirect:/modifyEmail.action");
         mav.addObject("confirmationMessage", "fcm.templates.action.saveEmail.success.fmt.txt");
         mav.addObject("confirmationMsgParams", message.getName());
         mav.addObject("messageId", message.getId());
         view = mav;
         audit.warn("Saved email {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(),
               message.getName());
      }
      catch (ServiceException e)
      {
         audit.error("Failed to save email {id:{}, name:{}}.", message.getId(), message.getName());

         // Same name-or-id choice of message key as the other save handlers.
         if (!message.getName().equals(""))
         {
            req.setAttribute("confirmationMessage", "fcm.templates.action.saveEmail.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", message.getName());
         }
         else
         {
            req.setAttribute("confirmationMessage", "fcm.templates.action.saveEmail.ID.notsaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", message.getId());
         }
         req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
         // The edited email is redisplayed through the shared template form.
         setAllRequest(req, message);
         // save failure for non-locking related error must be displayed to the
         // user with the form to be entered again.
         view = new ModelAndView("fcmExtTemplateDefinition");
      }
      catch (OptimisticLockException e)
      {
         // this locking event (save error) may happen when someone saves the
         // message before this user could do so.
         audit.error("Failed to save email {id:{}, name:{}}.", message.getId(), 
            message.getName());
         req.setAttribute("confirmationMessage", "fcm.templates.action.saveEmail.notsaved.fmt.txt");
         req.setAttribute("confirmationMsgParams", message.getName());
         req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
         // Distinguishes a version conflict from the service error branch above.
         req.setAttribute("lockingError", Boolean.TRUE);

         setAllRequest(req, message);
         view = new ModelAndView("fcmExtTemplateDefinition");
      }

      return view;
   }

   // Builds the "copy of" name, truncated to 50 characters, with a timestamp suffix
   private String getCopyName(Message msg, HttpServletRequest req)
   {
      // Fills the bundle pattern with the source name and resolves it against the request's
      // accepted locales, in the browser's preference order. Collections.list turns the locale
      // Enumeration into the List the utility takes.
      String defaultName = resourceBundleUtil.getString("fcm.sq.copy.copyOf.fmt.txt", new String[]{msg.getName()}, Collections.list(req.getLocales()));
      // Only the localized part is capped. For example, a 60-character result keeps its first 50
      // characters and then gets a space and the current UTC milliseconds in parentheses. A
      // 20-character result is kept whole, with the same suffix.
      return (defaultName.length() <= 50 ? defaultName : defaultName.substring(0,
            50))
            + " (" + DateUtil.currentTimeInMillisUTC() + ")";
   }

   // Set request for base message definition attributes
   private void setAllRequest(HttpServletRequest req, Message message) throws ApplicationException
   {
      // Base attributes that every definition page needs. The call script and memo helpers call
      // this first and then add their own attributes.
      req.setAttribute("message", message);
      req.setAttribute("businessUnits", _groupService.getBusinessUnits());
      // Exposes the method and messageId request parameters to the view through WebUtil, alongside
      // the message object.
      WebUtil.setParametersAsAttributes(req, new String[] { "method", "messageId" });
      
   }

   // set request for a call script definition attributes
   private void setCallScriptRequest(HttpServletRequest req, Message message) throws ApplicationException
   {
      // Base attributes first, then the call script extras, so the page gets everything
      // setAllRequest provides as well.
      setAllRequest(req, message);
      // The call script variables are loaded from the service on every render of the form.
      req.setAttribute("variables", _messagingService.getCallScriptVariables());
      // The maximum script size comes from the system property template_call_script_max_size, with
      // 1500 handed to the lookup as its second argument.
      req.setAttribute("callScriptMaxSize", _configService.getSystemPropertyValueAsInteger("template_call_script_max_size", Integer.valueOf(1500)));
   }

   // set request for a memo definition attributes
   private void setMemoRequest(HttpServletRequest req, Message message) throws ApplicationException
   {
      // Memo pages also start from the base attributes.
      setAllRequest(req, message);
      // enableHTML and memoMaxSize are read from the system properties on each render. False and
      // 1500 are handed to the lookups as their second arguments.
      req.setAttribute("enableHTML", _configService.getSystemPropertyValueAsBoolean("analyst_memo_enable_html", Boolean.valueOf(false)));
      req.setAttribute("memoMaxSize", _configService.getSystemPropertyValueAsInteger("analyst_memo_max_size", Integer.valueOf(1500)));
   }

  
}
