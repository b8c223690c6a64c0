/*
 * Serves three Struts dispatch handlers: one looks up descriptions for codes, one lists the rules
 * fired for a transaction, and one loads fraud alerts by id. Each handler reads request parameters
 * and calls the shared converter or transaction service. It stores the results as request
 * attributes and forwards to a fixed view name. The collaborators are fetched by bean name once
 * per instance and reused across requests. Every handler catches any exception, sets a localized
 * errMsg attribute, logs the error and still forwards, so the view must cope with missing results.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.util.CodeToDescriptionConverter;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class CodeToDescriptionActions extends DispatchAction {
	private static final Log log = LogFactory.getLog(CodeToDescriptionActions.class);
	private AppRegistry _appRegistry;
	/**
	 * Resolved at field initialisation, which runs before the constructor body that sets
	 * _appRegistry.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	private CodeToDescriptionConverter _codeToDescriptionConverter;
	private TransactionService _transactionService;
	
	public CodeToDescriptionActions(){
		_appRegistry = AppRegistryFactory.getAppRegistry();
		// Bean lookups are by name and cast directly, so a wrong bean type fails when the action
		// is built, not on a request.
		_codeToDescriptionConverter = (CodeToDescriptionConverter) _appRegistry.getBean("codeToDescriptionConverter");
		_transactionService = (TransactionService)_appRegistry.getBean("transactionService");
	}
	
	public ActionForward getDescription(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)throws ApplicationException {
		// The queue page gets its own forward, q_success, and also takes the multi-code branch
		// below.
		String success = "success";
		String caller = req.getParameter("callingPage");
		if(caller !=null && "queuePage".equals(caller)){
			success = "q_success";
		}
		String type = req.getParameter("type");
		String code = req.getParameter("code");
		String parentCode = req.getParameter("parentCode");
		String desc = "";
		String valid="";
		String invalid="";
		
		try{
			if(StringUtil.isEmpty(code)) {
				throw new Exception("Missing code.");
			}
			if ("queuePage".equals(caller)) {
				// Commas and spaces both become separators, so "A1, B2" becomes "A1;;B2" and
				// splits into "A1", "" and "B2"; the empty token is kept out of the lists by the
				// checks below.
				code=code.replaceAll(",", ";");
				code = code.replaceAll(" ", ";");
				String[] manyCodes= code.split(";");
				for(int i=0; i<manyCodes.length; i++){
					desc = _codeToDescriptionConverter.getDescription(type, parentCode, manyCodes[i].trim(), AppConstants.DEFAULT_LOCALE);
					// A null description sorts the code into invalid, otherwise into valid; desc
					// is left holding the result of the last lookup.
					if(desc == null){
						if("".equals(invalid)){
							invalid = manyCodes[i].trim();
						}else if(!"".equals(manyCodes[i].trim()) && !invalid.matches("(?i)(.* ; )?" + Pattern.quote(manyCodes[i].trim()) + "( ; .*)?")){
							invalid = invalid+" ; "+manyCodes[i].trim();
						}
					}
					else{
						if("".equals(valid)){
							valid = manyCodes[i].trim();
						}else if(!"".equals(manyCodes[i].trim()) && !valid.matches("(?i)(.* ; )?" + Pattern.quote(manyCodes[i].trim()) + "( ; .*)?")){
							valid = valid+" ; "+ manyCodes[i].trim();
						}
					}				
				}
			}
			else{
				desc = _codeToDescriptionConverter.getDescription(type, parentCode, code, AppConstants.DEFAULT_LOCALE);
			}
		}catch (Exception e) {
			req.setAttribute("errMsg", resourceBundleUtil.getString("fcm.CodeToDescriptionActions.getDescription.errMsg.txt", Collections.list(req.getLocales())));
			log.error(e);
		}		
		req.setAttribute("desc", desc);
		req.setAttribute("invalid", invalid);
		req.setAttribute("valid", valid);
		// obj and notInBoth are passed through to the view unchanged, and only when present.
		if(req.getParameter("obj") !=null) {
			req.setAttribute("obj", req.getParameter("obj"));
		}
		if(req.getParameter("notInBoth") !=null){
			req.setAttribute("notInBoth", req.getParameter("notInBoth"));
		}
		return mapping.findForward(success);
	}

	public ActionForward getRulesFired(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{

		try {
			String entityType = req.getParameter("entityType");
			String tranName = req.getParameter("tranName");
			String strTranID = req.getParameter("tranID");

			// All three parameters are required before any service call is made.
			if (StringUtil.isEmpty(tranName) || StringUtil.isEmpty(entityType) || StringUtil.isEmpty(strTranID)){
				throw new Exception("Missing entity type, transaction name, or transaction id.");
			}

			// The transaction name must have supported alert types, and the entity type must be
			// one of them.
			List<String> alertTypes = _transactionService.getSupportedAlertTypes(tranName);
			if (alertTypes == null || alertTypes.isEmpty()){
				throw new Exception("Incorrect transaction name: " + tranName);
			}
			if (!alertTypes.contains(entityType)){
				throw new Exception("Unsupported entity type: " + entityType);
			}
			Long tranID = null;
			try{
				tranID = Long.parseLong(strTranID);
			}catch (Exception e) {
				throw new Exception("Incorrect transaction id: " + strTranID);
			}

			List<Map<String, String>> allRulesFired = _codeToDescriptionConverter.getRulesFired(tranID, tranName, entityType);

			req.setAttribute("rulesFired", allRulesFired);
		} catch (Exception e) {
			req.setAttribute("errMsg", resourceBundleUtil.getString("fcm.CodeToDescriptionActions.getRules.errMsg.txt", Collections.list(req.getLocales())));
			log.error(e);
		}
		return mapping.findForward("showRulesFired");
	}

	
	public ActionForward getTxnFraudAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		try {						
			String alertIDs = req.getParameter("alertIDs");
			// A missing alertIDs parameter is caught below like any other failure, so the error
			// view is shown rather than propagating.
			if (alertIDs == null) throw new NavigationException();
			
			// The comma-separated ids are converted to a list of Long before the converter is
			// called.
			List<Long> alertIDList = ListUtil.convertItemsToNewType(Arrays.asList(alertIDs.split(",")), Long.class);
			List<Map<String, Object>> alerts = _codeToDescriptionConverter.getTxnFraudAlerts(alertIDList);
			
			req.setAttribute("alerts", alerts);
		}catch (Exception e) {
			req.setAttribute("errMsg", resourceBundleUtil.getString("fcm.CodeToDescriptionActions.getTxnFraudAlerts.errMsg.txt", Collections.list(req.getLocales())));
			log.error(e);
		}
		return mapping.findForward("showTxnFraudAlerts");
	}
}
