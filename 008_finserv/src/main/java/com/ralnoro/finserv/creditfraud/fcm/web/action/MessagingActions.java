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
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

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
 *<p>
 * A set of actions related to messaging in FCM.
 *</p>
 */
public class MessagingActions extends DispatchAction {

	/**
	 * Audit trail for every action in this class. Starts are logged at debug, successful changes
	 * at warn, failures at error and views at info, so the audit log level decides which of these
	 * are kept.
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Manager.MessagingActions");
	/**
	 * Diagnostic log, kept separate from the audit category above.
	 */
	private Log log = LogFactory.getLog(this.getClass());
	// app registry
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();  

	/**
	 * Struts keeps a single instance of each Action and shares it across concurrent requests.
	 * These services are looked up once when the instance is built, and no field may hold
	 * per-request state.
	 */
	private MessagingService _messagingService = (MessagingService) _appRegistry.getBean("messagingService");     
	private GroupService _groupService = (GroupService) _appRegistry.getBean("groupService");

	// forward destinations
	private static final String TREE_SELECTED_MESSAGE="treeSelectedMessage";
	/**
	 * Each forward name must match a forward defined for this action in the Struts mapping.
	 */
	private static final String TREE_VIEW = "treeView";
	private static final String LIST_MESSAGES = "listMessages";
	private static final String VIEW_CALLSCRIPT = "viewCallScript";
	private static final String DEFINE_CALLSCRIPT = "defineCallScript";
	private static final String VIEW_MEMO ="viewMemo";
	private static final String DEFINE_MEMO = "defineMemo";
	private static final String DEFINE_EMAIL = "defineEmail";
	private static final String VIEW_EMAIL = "viewEmail";
	private static final String DEFINE_SMS="defineSms";
	private static final String VIEW_SMS = "viewSms";
	private static final String DEFINE_LETTER = "defineLetter";
	private static final String VIEW_LETTER = "viewLetter";

	/**
	 * List all messages in the system.
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */    
	public ActionForward listMessages(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// set up the tree
		// memos
		List<Message> memos = _messagingService.getMemos(null);
		// An empty list is still stored as a request attribute, so the tree view always finds the
		// attribute. Emptiness is only logged at debug.
		if (memos.size()<=0){
			log.debug("No defined memos found." );
		}
		// The attribute names memos, callScripts, emails, letters, smss and businessUnits are the
		// names the tree view reads.
		req.setAttribute("memos", memos);

		// call scripts
		List<Message> callScripts = _messagingService.getCallScripts(null);
		if (callScripts.size()<=0){
			log.debug("No defined call scripts found." );
		}
		req.setAttribute("callScripts", callScripts);

		//Emails
		List<Message> emails = _messagingService.getEmails();
		if (emails.size()<=0){
			log.debug("No defined Emails found." );
		}
		req.setAttribute("emails", emails);

		List<Message> letters = _messagingService.getLetters();
		if (letters.size()<=0){
			log.debug("No defined Letters found." );
		}
		req.setAttribute("letters", letters);
//		SMS
		List<Message> sms = _messagingService.getSmss();
		if (sms.size()<=0){
			log.debug("No defined SMS found." );
		}
		req.setAttribute("smss", sms);
		// business units
		req.setAttribute("businessUnits", _groupService.getBusinessUnits());

		// put form parameters as attributes
		WebUtil.setParametersAsAttributes(req, new String[]{"method"});

		// This is a forward, not a redirect, because the lists above live only as request
		// attributes and would be lost on a new request.
		ActionForward forward;
		forward = mapping.findForward(TREE_VIEW);

		return forward;
	}

	/**
	 * Create a new call script. 
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */ 
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward createCallScript(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// The businessUnit parameter is required. Long.parseLong throws an unchecked
		// NumberFormatException on a null or non-numeric value, and that exception is not an
		// ApplicationException.
		String businessUnit = req.getParameter("businessUnit");
		audit.debug("Creating a call script under business unit {id:{}} ... ", businessUnit);
		Message cs = _messagingService.createCallScript(Long.parseLong(businessUnit), req);

		// redirect to list
		ActionForward forward;
		// Redirecting rather than forwarding means a browser refresh reloads the list instead of
		// repeating the create.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		// The new message's id goes on the redirect so the list selects the message just created.
		redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(cs.getId()));
		forward = redirect;
		// Success is audited only after the service call returns. A failure in the service call
		// throws before this line, so no success entry is written.
		audit.warn("Created call script {id:{}, name:{}}.", cs.getId(), cs.getName());

		return forward;
	}

	/**
	 * Create a new Memo.
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */ 
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward createMemo(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// The same parsing rule applies: a missing or non-numeric businessUnit fails in parseLong.
		String businessUnit = req.getParameter("businessUnit");
		audit.debug("Creating a memo under business unit {id:{}} ... ", businessUnit);
		Message cs = _messagingService.createMemo(Long.parseLong(businessUnit), req);

		// redirect to list
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(cs.getId()));
		forward = redirect;
		audit.warn("Created memo {id{}, name:{}}.", cs.getId(), cs.getName());

		return forward;
	}

	/**
	 * Create a new SMS.
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */ 
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward createSMS(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// The same parsing rule applies: a missing or non-numeric businessUnit fails in parseLong.
		String businessUnit = req.getParameter("businessUnit");
		audit.debug("Creating a SMS under business unit {id:{}} ... ", businessUnit);
		Message sms = _messagingService.createSMS(Long.parseLong(businessUnit), req);

		// redirect to list
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(sms.getId()));
		forward = redirect;
		audit.warn("Created SMS {id:{}, name:{}}.", sms.getId(), sms.getName());

		return forward;
	}
	
	/**
	 * Create a new letter.
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */ 
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward createLetter(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// The same parsing rule applies: a missing or non-numeric businessUnit fails in parseLong.
		String businessUnit = req.getParameter("businessUnit");
		audit.debug("Creating a letter under business unit {id:{}} ... ", businessUnit);
		Message ltr = _messagingService.createLetter(Long.parseLong(businessUnit), req);

		// redirect to list
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(ltr.getId()));
		forward = redirect;
		audit.warn("Created letter {id:{}, name:{}}.", ltr.getId(), ltr.getName());

		return forward;
	}
	
	/**
	 * Create a new Email.
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */ 
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward createEmail(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// The same parsing rule applies: a missing or non-numeric businessUnit fails in parseLong.
		String businessUnit = req.getParameter("businessUnit");
		audit.debug("Creating an email under business unit {id:{}} ... ", businessUnit);
		Message eml = _messagingService.createEmail(Long.parseLong(businessUnit), req);

		// redirect to list
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(eml.getId()));
		forward = redirect;
		audit.warn("Created email {id:{}, name:{}}.", eml.getId(), eml.getName());

		return forward;
	}

	/**
	 * Copy the specified call script.
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */    
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward copyCallScript(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		String messageIdStr = req.getParameter("messageId");
		audit.debug("Copying call script {id:{}} ... ", messageIdStr);
		// A missing or empty id is reported through a localized ApplicationException. A non-empty
		// but non-numeric id still fails in the Long constructor below with NumberFormatException.
		if(StringUtil.isEmpty(messageIdStr)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.cScriptIdMissing.txt"));
		}
		Long messageId = new Long(messageIdStr);
		Message callScript = _messagingService.getCallScript(messageId);
		// The copy is first created in the source's business unit, which gives it its own id. Its
		// fields are then overwritten from the source, and only the save below stores them.
		// Setting the fields after the save would leave them unsaved.
		Message copiedCallScript = _messagingService.createCallScript(callScript.getBusinessUnit(), req);
		// The copy gets a derived name rather than the source name. See getCopyName for its length
		// and suffix.
		copiedCallScript.setName(getCopyName(callScript, req));
		copiedCallScript.setText(callScript.getText());
		copiedCallScript.setBusinessUnit(callScript.getBusinessUnit());
		// The old business unit is carried over along with the current one, so the copy matches
		// the source in both.
		copiedCallScript.setoldBusinessUnit(callScript.getoldBusinessUnit());
		// save
		_messagingService.saveCallScript(copiedCallScript); 

		// Logged after the save, so the entry holds the copy's id and its final name.
		audit.warn("Copied from {id:{}}, created call script {id:{}, name:{}}.", messageIdStr, copiedCallScript.getId(), copiedCallScript.getName());
		// redirect to list
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedCallScript.getId()));
		forward = redirect;

		return forward;
	}

	/**
	 * Copy the specified memo.
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */           
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward copyMemo(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		String messageIdStr = req.getParameter("messageId");
		audit.debug("Copying memo {id:{}} ... ", messageIdStr);

		if(StringUtil.isEmpty(messageIdStr)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.memoIdMissing.txt"));
		}
		// A non-numeric id fails here with NumberFormatException, after the empty check above.
		Long messageId = new Long(messageIdStr);
		Message memo = _messagingService.getMemo(messageId);
		// Same order as for call scripts: create in the source's unit, overwrite the fields, then
		// save.
		Message copiedMemo = _messagingService.createMemo(memo.getBusinessUnit(), req);
		copiedMemo.setName(getCopyName(memo, req));
		copiedMemo.setText(memo.getText());
		copiedMemo.setBusinessUnit(memo.getBusinessUnit());
		copiedMemo.setoldBusinessUnit(memo.getoldBusinessUnit());
		// save
		_messagingService.saveMemo(copiedMemo); 

		audit.warn("Copied from {id:{}}, created memo {id:{}, name:{}}.", messageIdStr, copiedMemo.getId(), copiedMemo.getName());
		// redirect to list
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedMemo.getId()));
		forward = redirect;

		return forward;
	}
	
	/**
	 * Copy the specified SMS.
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */           
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward copySMS(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		String messageIdStr = req.getParameter("messageId");
		audit.debug("Copying SMS {id:{}} ... ", messageIdStr);

		if(StringUtil.isEmpty(messageIdStr)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.smsIdMissing.txt"));
		}
		Long messageId = new Long(messageIdStr);
		Message sms = _messagingService.getSms(messageId);
		// Same create, overwrite, save order as the other copies.
		Message copiedSMS = _messagingService.createSMS(sms.getBusinessUnit(), req);
		copiedSMS.setName(getCopyName(sms, req));
		// SMS copies carry the host key from the source, not the text.
		copiedSMS.setHostKey(sms.getHostKey());
		copiedSMS.setBusinessUnit(sms.getBusinessUnit());
		copiedSMS.setoldBusinessUnit(sms.getoldBusinessUnit());
		// save
		_messagingService.saveSMS(copiedSMS,null); 

		audit.warn("Copied from {id:{}}, created SMS {id:{}, name:{}}.", messageIdStr, copiedSMS.getId(), copiedSMS.getName());
		// redirect to list
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedSMS.getId()));
		forward = redirect;

		return forward;
	}
	
	/**
	 * Copy the specified letter.
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */           
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward copyLetter(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		String messageIdStr = req.getParameter("messageId");
		audit.debug("Copying letter {id:{}} ... ", messageIdStr);

		if(StringUtil.isEmpty(messageIdStr)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.ltrIdMissing.txt"));
		}
		Long messageId = new Long(messageIdStr);
		Message ltr = _messagingService.getLetter(messageId);
		Message copiedLtr = _messagingService.createLetter(ltr.getBusinessUnit(), req);
		copiedLtr.setName(getCopyName(ltr, req));
		copiedLtr.setHostKey(ltr.getHostKey());
		copiedLtr.setBusinessUnit(ltr.getBusinessUnit());
		copiedLtr.setoldBusinessUnit(ltr.getoldBusinessUnit());
		// save
		_messagingService.saveSMS(copiedLtr,null); 

		audit.warn("Copied from {id:{}}, created letter {id:{}, name:{}}.", messageIdStr, copiedLtr.getId(), copiedLtr.getName());
		// redirect to list
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedLtr.getId()));
		forward = redirect;

		return forward;
	} 
	
	/**
	 * Copy the specified Email.
	 * @param mapping action mapping
	 * @param form action form
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */           
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward copyEmail(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		String messageIdStr = req.getParameter("messageId");
		audit.debug("Copying email {id:{}} ... ", messageIdStr);

		if(StringUtil.isEmpty(messageIdStr)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.emailIdMissing.txt"));
		}
		Long messageId = new Long(messageIdStr);
		Message eml = _messagingService.getEmail(messageId);
		Message copiedEmail = _messagingService.createEmail(eml.getBusinessUnit(), req);
		copiedEmail.setName(getCopyName(eml, req));
		copiedEmail.setHostKey(eml.getHostKey());
		copiedEmail.setBusinessUnit(eml.getBusinessUnit());
		copiedEmail.setoldBusinessUnit(eml.getoldBusinessUnit());
		// save
		_messagingService.saveSMS(copiedEmail,null); 

		audit.warn("Copied from {id:{}}, created email {id:{}, name:{}}.", messageIdStr, copiedEmail.getId(), copiedEmail.getName());
		// redirect to list
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		redirect.addParameter(TREE_SELECTED_MESSAGE, new Long(copiedEmail.getId()));
		forward = redirect;

		return forward;
	}

	/**
	 * Delete the specified call script.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */           
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward deleteCallScript(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// All of id, version and businessUnit must be present and numeric. parseLong throws on
		// null or bad input before the service is called.
		String messageId = req.getParameter("messageId");
		String messageVersion = req.getParameter("messageVersion");
		String messageName = req.getParameter("messageName");
		String messageType = "CLS";
		String businessUnit = req.getParameter("businessUnit");

		audit.debug("Deleting call script {id:{}} ... ", messageId);
		// The message is not loaded from storage. It is built only from the id, version and
		// business unit the page sent. The version is the one the page was rendered with, so a
		// change made in the meantime surfaces as the OptimisticLockException below.
		Message message = new Message();
		message.setId(Long.parseLong(messageId));
		message.setVersion(Long.parseLong(messageVersion));
		message.setBusinessUnit(Long.parseLong(businessUnit));

		// load list so the tree displays
		ActionForward forward;
		// The redirect is built before the try so both outcomes return to the list. On success no
		// message is selected, since it no longer exists. On a lock failure the original message
		// is reselected and the error details are attached.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		try {
			_messagingService.deleteCallScript(message); 
			audit.warn("Deleted call script {id:{}, version:{}}.", message.getId(), message.getVersion());
		} catch (OptimisticLockException oex) {
			audit.error("Failed to delete call script {id:{}, version:{}}.", message.getId(), message.getVersion());
			// The id goes on as the raw request string here, unlike the Long used after create and
			// copy.
			redirect.addParameter(TREE_SELECTED_MESSAGE, messageId);
			redirect.addParameter("confirmationMessage", "fcm.templates.action.deleteCallScript.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", messageName);
			// The lock error text is localized for the request locale and travels as a redirect
			// query parameter, because request attributes do not survive a redirect.
			redirect.addParameter("errorMessage", oex.getLocalizedMessage(req.getLocale()));
			// Tells the list view that the failure was a version conflict rather than some other
			// error.
			redirect.addParameter("lockingError", Boolean.TRUE);
		}
		forward = redirect;

		return forward;
	}

	/**
	 * Delete the specified Memo.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */           
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward deleteMemo(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// The same rule as for call scripts applies: id, version and businessUnit must all parse
		// as longs.
		String messageId = req.getParameter("messageId");
		String messageVersion = req.getParameter("messageVersion");
		String messageName = req.getParameter("messageName");
		String messageType = "TPM";
		String businessUnit = req.getParameter("businessUnit");

		audit.debug("Deleting memo {id:{}} ... ", messageId);
		Message message = new Message();
		message.setId(Long.parseLong(messageId));
		message.setVersion(Long.parseLong(messageVersion));
		message.setBusinessUnit(Long.parseLong(businessUnit));

		// load list so tree displays
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		try {
			_messagingService.deleteMemo(message); 
			audit.warn("Deleted memo {id:{}, version:{}}.", message.getId(), message.getVersion());
		} catch (OptimisticLockException oex) {
			audit.error("Failed to delete memo {id:{}, version:{}}.", message.getId(), message.getVersion());
			redirect.addParameter(TREE_SELECTED_MESSAGE, messageId);
			redirect.addParameter("confirmationMessage", "fcm.templates.action.deleteMemo.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", messageName);
			redirect.addParameter("errorMessage", oex.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		forward = redirect;

		return forward;
	}
	
	/**
	 * Delete the specified Email.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */           
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward deleteEmail(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// The same rule as for call scripts applies: id, version and businessUnit must all parse
		// as longs.
		String messageId = req.getParameter("messageId");
		String messageVersion = req.getParameter("messageVersion");
		String messageName = req.getParameter("messageName");
		String messageType = "EML";
		String businessUnit = req.getParameter("businessUnit");

		audit.debug("Deleting email {id:{}} ... ", messageId);
		Message message = new Message();
		message.setId(Long.parseLong(messageId));
		message.setVersion(Long.parseLong(messageVersion));
		message.setBusinessUnit(Long.parseLong(businessUnit));

		// load list so tree displays
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		try {
			_messagingService.deleteEmail(message); 
			audit.warn("Deleted email {id:{}, version:{}}.", message.getId(), message.getVersion());
		} catch (OptimisticLockException oex) {
			audit.error("Failed to delete email {id:{}, version:{}}.", message.getId(), message.getVersion());
			redirect.addParameter(TREE_SELECTED_MESSAGE, messageId);
			redirect.addParameter("confirmationMessage", "fcm.templates.action.deleteEmail.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", messageName);
			redirect.addParameter("errorMessage", oex.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		forward = redirect;

		return forward;
	}
	
	/**
	 * Delete the specified SMS.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */           
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward deleteSMS(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// The same rule as for call scripts applies: id, version and businessUnit must all parse
		// as longs.
		String messageId = req.getParameter("messageId");
		String messageVersion = req.getParameter("messageVersion");
		String messageName = req.getParameter("messageName");
		String messageType = "SMS";
		String businessUnit = req.getParameter("businessUnit");

		audit.debug("Deleting SMS {id:{}} ... ", messageId);
		Message message = new Message();
		message.setId(Long.parseLong(messageId));
		message.setVersion(Long.parseLong(messageVersion));
		message.setBusinessUnit(Long.parseLong(businessUnit));

		// load list so tree displays
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		try {
			_messagingService.deleteSMS(message); 
			audit.warn("Deleted SMS {id:{}, version:{}}.", message.getId(), message.getVersion());
		} catch (OptimisticLockException oex) {
			audit.error("Failed to delete SMS {id:{}, version:{}}.", message.getId(), message.getVersion());
			redirect.addParameter(TREE_SELECTED_MESSAGE, messageId);
			redirect.addParameter("confirmationMessage", "fcm.templates.action.deleteSMS.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", messageName);
			redirect.addParameter("errorMessage", oex.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		forward = redirect;

		return forward;
	}
	
	/**
	 * Delete the specified letter.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */           
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward deleteLetter(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// The same rule as for call scripts applies: id, version and businessUnit must all parse
		// as longs.
		String messageId = req.getParameter("messageId");
		String messageVersion = req.getParameter("messageVersion");
		String messageName = req.getParameter("messageName");
		String messageType = "LTR";
		String businessUnit = req.getParameter("businessUnit");

		audit.debug("Deleting letter {id:{}} ... ", messageId);
		Message message = new Message();
		message.setId(Long.parseLong(messageId));
		message.setVersion(Long.parseLong(messageVersion));
		message.setBusinessUnit(Long.parseLong(businessUnit));

		// load list so tree displays
		ActionForward forward;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward(LIST_MESSAGES));
		try {
			_messagingService.deleteLetter(message); 
			audit.warn("Deleted letter {id:{}, version:{}}.", message.getId(), message.getVersion());
		} catch (OptimisticLockException oex) {
			audit.error("Failed to delete letter {id:{}, version:{}}.", message.getId(), message.getVersion());
			redirect.addParameter(TREE_SELECTED_MESSAGE, messageId);
			redirect.addParameter("confirmationMessage", "fcm.templates.action.deleteLtr.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", messageName);
			redirect.addParameter("errorMessage", oex.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		forward = redirect;

		return forward;
	}
	
	/**
	 * Load the specified call script for editing.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */               
	@Audit(action = "VIEW")
	public ActionForward modifyCallScript(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// load the message
		String messageIdStr = req.getParameter("messageId");
		// Viewing only reads data, and this method carries no @CSRFProtect, unlike the create,
		// copy, delete and save actions.
		audit.debug("Viewing call script {id:{}} ... ", messageIdStr);
		if(StringUtil.isEmpty(messageIdStr)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.cScriptIdMissing.txt"));
		}

		// A non-empty but non-numeric id fails here with NumberFormatException.
		Long messageId = new Long(messageIdStr);
		Message callScript = _messagingService.getCallScript(messageId);
		// The define page reads the loaded message from the "message" attribute.
		req.setAttribute("message", callScript);

		// set up busines units
		req.setAttribute("businessUnits", _groupService.getBusinessUnits());

		// get the variables
		req.setAttribute("variables", _messagingService.getCallScriptVariables());

		// put form parameters into request
		WebUtil.setParametersAsAttributes(req, new String[]{"method", "messageId"});
		// Logged only after the load succeeds, so the entry holds the stored name.
		audit.info("Viewed call script {id:{}, name:{}}.", callScript.getId(), callScript.getName());

		return mapping.findForward(DEFINE_CALLSCRIPT);
	}

	/**
	 * Load the specified memo for editing.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */               
	@Audit(action = "VIEW")
	public ActionForward modifyMemo(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// load the message
		String messageIdStr = req.getParameter("messageId");
		audit.debug("Viewing memo {id:{}} ... ", messageIdStr);
		if(StringUtil.isEmpty(messageIdStr)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.memoIdMissing.txt"));
		}

		Long messageId = new Long(messageIdStr);
		Message memo = _messagingService.getMemo(messageId);
		req.setAttribute("message", memo);

		// set up busines units
		req.setAttribute("businessUnits", _groupService.getBusinessUnits());

		// put form parameters into request
		WebUtil.setParametersAsAttributes(req, new String[]{"method", "messageId"});

		// forward to memo view
		ActionForward forward;
		forward = mapping.findForward(DEFINE_MEMO);

		audit.info("Viewed memo {id:{}, name:{}}.", memo.getId(), memo.getName());
		return forward;
	}


	
	/**
	 * Load the specified SMS for editing.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */               
	@Audit(action = "VIEW")
	public ActionForward modifySMS(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// load the message
		String messageIdStr = req.getParameter("messageId");
		audit.debug("Viewing SMS {id:{}} ... ", messageIdStr);
		if(StringUtil.isEmpty(messageIdStr)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.smsIdMissing.txt"));
		}

		Long messageId = new Long(messageIdStr);
		Message sms = _messagingService.getSms(messageId);
		req.setAttribute("message", sms);

		// set up business units
		req.setAttribute("businessUnits", _groupService.getBusinessUnits());

		// put form parameters into request
		WebUtil.setParametersAsAttributes(req, new String[]{"method", "messageId"});

		// forward to SMS view
		ActionForward forward;
		forward = mapping.findForward(DEFINE_SMS);

		audit.info("Viewed SMS {id:{}, name:{}}.", sms.getId(), sms.getName());
		return forward;
	}
	
	/**
	 * Load the specified letter for editing.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */               
	@Audit(action = "VIEW")
	public ActionForward modifyLetter(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// load the message
		String messageIdStr = req.getParameter("messageId");
		audit.debug("Viewing letter {id:{}} ... ", messageIdStr);
		if(StringUtil.isEmpty(messageIdStr)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.ltrIdMissing.txt"));
		}

		Long messageId = new Long(messageIdStr);
		Message letter = _messagingService.getLetter(messageId);
		req.setAttribute("message", letter);

		// set up busines units
		req.setAttribute("businessUnits", _groupService.getBusinessUnits());

		// put form parameters into request
		WebUtil.setParametersAsAttributes(req, new String[]{"method", "messageId"});

		// forward to letter view
		ActionForward forward;
		forward = mapping.findForward(DEFINE_LETTER);

		audit.info("Viewed letter {id:{}, name:{}}.", letter.getId(), letter.getName());
		return forward;
	}
	
	/**
	 * Load the specified email for editing.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */               
	@Audit(action = "VIEW")
	public ActionForward modifyEmail(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// load the message
		String messageIdStr = req.getParameter("messageId");
		audit.debug("Viewing email {id:{}} ... ", messageIdStr);
		if(StringUtil.isEmpty(messageIdStr)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.messagingActions.emailIdMissing.txt"));
		}

		Long messageId = new Long(messageIdStr);
		Message email = _messagingService.getEmail(messageId);
		req.setAttribute("message", email);

		// set up busines units
		req.setAttribute("businessUnits", _groupService.getBusinessUnits());

		// put form parameters into request
		WebUtil.setParametersAsAttributes(req, new String[]{"method", "messageId"});

		// forward to email view
		ActionForward forward;
		forward = mapping.findForward(DEFINE_EMAIL);

		audit.info("Viewed email {id:{}, name:{}}.", email.getId(), email.getName());
		return forward;
	}

	/**
	 * Save the current call script.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */               
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveCallScript(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// get the form
		MessageDefinitionForm messageForm = (MessageDefinitionForm)form;
		// The mapping for this action must bind a MessageDefinitionForm. Any other form type fails
		// this cast with ClassCastException.
		audit.debug("Saving call script {id:{}} ... ", messageForm.getId());

		// create a call script
		Message message = new Message();
		// copy the form properties
		try {
			// A fresh Message is filled from the form's matching properties. If the copy throws,
			// the error is only logged and the save still goes ahead with whatever was copied.
			BeanUtils.copyProperties( message, messageForm);
		} catch (IllegalAccessException e) {
			log.debug("Error fetching callscript definition from form");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			log.debug("Error fetching callscript definition from form");
			e.printStackTrace();
		}

		// set the type code for this message
		message.setTypeCode("CLS");

		ActionForward forward;
		try {
			_messagingService.saveCallScript(message);

			// redirect to the call script view
			ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_CALLSCRIPT));

			// confirm that we saved the Call Script
			redirect.addParameter("confirmationMessage", "fcm.templates.action.saveCallScript.success.fmt.txt");
			// The name and id ride on the redirect, because the view page is a separate request.
			redirect.addParameter("confirmationMsgParams", messageForm.getName());
			redirect.addParameter("messageId", new Long(messageForm.getId()));
			forward = redirect;
			audit.warn("Saved call script {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(), message.getName());
		} catch(ServiceException sex) {
			// On failure the method forwards back to the define page instead of redirecting, so
			// the request attributes set below reach that page.
			audit.error("Failed to save call script {id:{}, name:{}}.", message.getId(), message.getName());
			// couldn't save - return to input view
			// ID
			if(!messageForm.getName().equals("")) {
				req.setAttribute("confirmationMessage", "fcm.templates.action.saveCallScript.notsaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", messageForm.getName());
			}
			else {
				req.setAttribute("confirmationMessage", "fcm.templates.action.saveCallScript.ID.notsaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", messageForm.getId());
			}
			req.setAttribute("errorMessage", sex.getLocalizedMessage(req.getLocale()));

			// put original message in to request
			req.setAttribute("message", message);

			// set up business units
			req.setAttribute("businessUnits", _groupService.getBusinessUnits());

			// get the variables
			req.setAttribute("variables", _messagingService.getCallScriptVariables());

			forward = mapping.findForward(DEFINE_CALLSCRIPT);
		} catch(OptimisticLockException oex) {
			// A lock failure always uses the name-based message key and also sets lockingError, so
			// the page can tell a version conflict apart from other service errors.
			audit.error("Failed to save call script {id:{}, name:{}}.", message.getId(), message.getName());
			// couldn't save - return to input view
			req.setAttribute("confirmationMessage", "fcm.templates.action.saveCallScript.notsaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", messageForm.getName());
			req.setAttribute("errorMessage", oex.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			// put original message in to request
			req.setAttribute("message", message);

			// set up business units
			req.setAttribute("businessUnits", _groupService.getBusinessUnits());

			// get the variables
			req.setAttribute("variables", _messagingService.getCallScriptVariables());

			forward = mapping.findForward(DEFINE_CALLSCRIPT);
		}

		return forward;
	}

	/**
	 * Save the specified Memo.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */               
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveMemo(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// get the form
		MessageDefinitionForm messageForm = (MessageDefinitionForm)form;
		audit.debug("Saving memo {id:{}} ... ", messageForm.getId());

		// create a memo
		Message message = new Message();
		// copy the form properties
		try {
			// If the copy throws, only a log entry is written and the save continues with a partly
			// filled message.
			BeanUtils.copyProperties( message, messageForm);
		} catch (IllegalAccessException e) {
			log.debug("Error fetching callscript definition from form");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			log.debug("Error fetching callscript definition from form");
			e.printStackTrace();
		}

		// set the type code for this message
		message.setTypeCode("TPM");

		ActionForward forward;
		try {
			_messagingService.saveMemo(message);

			// redirect to the memo view
			ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_MEMO));

			// confirm that we saved the memo
			redirect.addParameter("confirmationMessage", "fcm.templates.action.saveMemo.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", messageForm.getName());
			// The view page is a new request, so the id must be passed as a parameter.
			redirect.addParameter("messageId", new Long(messageForm.getId()));

			forward = redirect;
			audit.warn("Saved memo {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(), message.getName());            
		} catch(ServiceException sex) {
			audit.error("Failed to save memo {id:{}, name:{}}.", message.getId(), message.getName());
			// couldn't save - return to input view

			// ID
			if(!messageForm.getName().equals("")) {
				req.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.notsaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", messageForm.getName());
			}
			else {
				req.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.ID.notsaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", messageForm.getId());
			}
			req.setAttribute("errorMessage", sex.getLocalizedMessage(req.getLocale()));

			// put original message in to request
			req.setAttribute("message", message);

			// set up business units
			req.setAttribute("businessUnits", _groupService.getBusinessUnits());

			forward = mapping.findForward(DEFINE_MEMO);

		} catch(OptimisticLockException oex) {
			audit.error("Failed to save memo {id:{}, name:{}}.", message.getId(), message.getName());
			// couldn't save - return to input view
			req.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.notsaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", messageForm.getName());
			req.setAttribute("errorMessage", oex.getLocalizedMessage(req.getLocale()));
			// Marks the failure as a version conflict for the define page.
			req.setAttribute("lockingError", Boolean.TRUE);
			// put original message in to request
			req.setAttribute("message", message);

			// set up business units
			req.setAttribute("businessUnits", _groupService.getBusinessUnits());

			forward = mapping.findForward(DEFINE_MEMO);
		}

		return forward;
	}
	
	/**
	 * Save the specified SMS.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */               
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveSms(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// get the form
		MessageDefinitionForm messageForm = (MessageDefinitionForm)form;
		audit.debug("Saving SMS {id:{}} ... ", messageForm.getId());

		// create an SMS
		Message message = new Message();
		// copy the form properties
		try {
			// Copy failures are only logged, and the save proceeds with what was copied.
			BeanUtils.copyProperties( message, messageForm);
		} catch (IllegalAccessException e) {
			log.debug("Error fetching callscript definition from form");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			log.debug("Error fetching callscript definition from form");
			e.printStackTrace();
		}

		// set the type code for this message
		message.setTypeCode("SMS");

		ActionForward forward;
		try {
			// For SMS the host key from the form is passed to the service as a separate argument,
			// in addition to the copied message.
			_messagingService.saveSMS(message,messageForm.getHostKey());

			// redirect to the SMS view
			ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_SMS));

			// confirm that we saved the SMS
			redirect.addParameter("confirmationMessage", "fcm.templates.action.saveSMS.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", messageForm.getName());
			redirect.addParameter("messageId", new Long(messageForm.getId()));

			forward = redirect;
			audit.warn("Saved SMS {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(), message.getName());            
		} catch(ServiceException sex) {
			audit.error("Failed to save SMS {id:{}, name:{}}.", message.getId(), message.getName());
			// couldn't save - return to input view

			// ID
			if(!messageForm.getName().equals("")) {
				req.setAttribute("confirmationMessage", "fcm.templates.action.saveSMS.notsaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", messageForm.getName());
			}
			else {
				req.setAttribute("confirmationMessage", "fcm.templates.action.saveSMS.ID.notsaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", messageForm.getId());
			}
			req.setAttribute("errorMessage", sex.getLocalizedMessage(req.getLocale()));

			// put original message in to request
			req.setAttribute("message", message);

			// set up business units
			req.setAttribute("businessUnits", _groupService.getBusinessUnits());

			forward = mapping.findForward(DEFINE_SMS);

		} catch(OptimisticLockException oex) {
			audit.error("Failed to save SMS {id:{}, name:{}}.", message.getId(), message.getName());
			// couldn't save - return to input view
			req.setAttribute("confirmationMessage", "fcm.templates.action.saveSMS.notsaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", messageForm.getName());
			req.setAttribute("errorMessage", oex.getLocalizedMessage(req.getLocale()));
			// Marks the failure as a version conflict for the define page.
			req.setAttribute("lockingError", Boolean.TRUE);
			// put original message in to request
			req.setAttribute("message", message);

			// set up business units
			req.setAttribute("businessUnits", _groupService.getBusinessUnits());

			forward = mapping.findForward(DEFINE_SMS);
		}

		return forward;
	}
	
	/**
	 * Save the specified Letter.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */               
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveLetter(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// get the form
		MessageDefinitionForm messageForm = (MessageDefinitionForm)form;
		audit.debug("Saving letter {id:{}} ... ", messageForm.getId());

		// create a letter
		Message message = new Message();
		// copy the form properties
		try {
			BeanUtils.copyProperties( message, messageForm);
		} catch (IllegalAccessException e) {
			log.debug("Error fetching callscript definition from form");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			log.debug("Error fetching callscript definition from form");
			e.printStackTrace();
		}

		// set the type code for this message
		message.setTypeCode("LTR");

		ActionForward forward;
		try {
			_messagingService.saveSMS(message,messageForm.getHostKey());

			// redirect to the letter view
			ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_LETTER));

			// confirm that we saved the letter
			redirect.addParameter("confirmationMessage", "fcm.templates.action.saveLetter.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", messageForm.getName());
			redirect.addParameter("messageId", new Long(messageForm.getId()));

			forward = redirect;
			audit.warn("Saved letter {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(), message.getName());            
		} catch(ServiceException sex) {
			audit.error("Failed to save letter {id:{}, name:{}}.", message.getId(), message.getName());
			// couldn't save - return to input view

			// ID
			if(!messageForm.getName().equals("")) {
				req.setAttribute("confirmationMessage", "fcm.templates.action.saveLetter.notsaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", messageForm.getName());
			}
			else {
				req.setAttribute("confirmationMessage", "fcm.templates.action.saveLetter.ID.notsaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", messageForm.getId());
			}
			req.setAttribute("errorMessage", sex.getLocalizedMessage(req.getLocale()));

			// put original message in to request
			req.setAttribute("message", message);

			// set up business units
			req.setAttribute("businessUnits", _groupService.getBusinessUnits());

			forward = mapping.findForward(DEFINE_LETTER);

		} catch(OptimisticLockException oex) {
			audit.error("Failed to save letter {id:{}, name:{}}.", message.getId(), message.getName());
			// couldn't save - return to input view
			req.setAttribute("confirmationMessage", "fcm.templates.action.saveMemo.notsaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", messageForm.getName());
			req.setAttribute("errorMessage", oex.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			// put original message in to request
			req.setAttribute("message", message);

			// set up business units
			req.setAttribute("businessUnits", _groupService.getBusinessUnits());

			forward = mapping.findForward(DEFINE_LETTER);
		}

		return forward;
	}
	
	/**
	 * Save the specified Email.
	 * @param mapping
	 * @param req request object
	 * @param res response object
	 * @return forward 
	 */               
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveEmail(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// get the form
		MessageDefinitionForm messageForm = (MessageDefinitionForm)form;
		audit.debug("Saving email {id:{}} ... ", messageForm.getId());

		// create an email
		Message message = new Message();
		// copy the form properties
		try {
			BeanUtils.copyProperties( message, messageForm);
		} catch (IllegalAccessException e) {
			log.debug("Error fetching callscript definition from form");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			log.debug("Error fetching callscript definition from form");
			e.printStackTrace();
		}

		// set the type code for this message
		message.setTypeCode("EML");

		ActionForward forward;
		try {
			_messagingService.saveSMS(message,messageForm.getHostKey());

			// redirect to the email view
			ActionRedirect redirect = new ActionRedirect(mapping.findForward(VIEW_EMAIL));

			// confirm that we saved the email
			redirect.addParameter("confirmationMessage", "fcm.templates.action.saveEmail.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", messageForm.getName());
			redirect.addParameter("messageId", new Long(messageForm.getId()));

			forward = redirect;
			audit.warn("Saved email {id:{}, version:{}, name:{}}.", message.getId(), message.getVersion(), message.getName());            
		} catch(ServiceException sex) {
			audit.error("Failed to save email {id:{}, name:{}}.", message.getId(), message.getName());
			// couldn't save - return to input view

			// ID
			if(!messageForm.getName().equals("")) {
				req.setAttribute("confirmationMessage", "fcm.templates.action.saveEmail.notsaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", messageForm.getName());
			}
			else {
				req.setAttribute("confirmationMessage", "fcm.templates.action.saveEmail.ID.notsaved.fmt.txt");
				req.setAttribute("confirmationMsgParams", messageForm.getId());
			}
			req.setAttribute("errorMessage", sex.getLocalizedMessage(req.getLocale()));

			// put original message in to request
			req.setAttribute("message", message);

			// set up business units
			req.setAttribute("businessUnits", _groupService.getBusinessUnits());

			forward = mapping.findForward(DEFINE_EMAIL);

		} catch(OptimisticLockException oex) {
			audit.error("Failed to save email {id:{}, name:{}}.", message.getId(), message.getName());
			// couldn't save - return to input view
			req.setAttribute("confirmationMessage", "fcm.templates.action.saveEmail.notsaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", messageForm.getName());
			req.setAttribute("errorMessage", oex.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);
			// put original message in to request
			req.setAttribute("message", message);

			// set up business units
			req.setAttribute("businessUnits", _groupService.getBusinessUnits());

			forward = mapping.findForward(DEFINE_EMAIL);
		}

		return forward;
	}
	
	/**
	 * Builds the name for a copied message from a localized "copy of" text holding the source
	 * name. The lookup is given all the locales the request accepts, in their preference order.
	 */
	private String getCopyName(Message msg, HttpServletRequest req) {
		// need to make sure name is short enough
		String defaultName = ResourceBundleUtil.getString("fcm.sq.copy.copyOf.fmt.txt", new String[]{msg.getName()}, Collections.list(req.getLocales()));
		// Only the localized part is capped at 50 characters. The time suffix added after it makes
		// the final name longer. For example, a 70-character formatted text is cut to 50, then "
		// (" plus a 13-digit time plus ")" is added, giving 66 characters.
		defaultName = defaultName.length() <= 50 ? defaultName : defaultName.substring(0, 50);
		// The time suffix tells repeated copies of the same source apart, except for copies made
		// within the same millisecond.
		return defaultName + " (" + DateUtil.currentTimeInMillisUTC() + ")";
	}
}
