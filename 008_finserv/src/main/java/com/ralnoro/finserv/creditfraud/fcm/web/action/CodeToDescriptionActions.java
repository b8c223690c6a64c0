/*
 * Serves three Struts dispatch handlers that all go through a CodeToDescriptionConverter bean
 * fetched from the application registry when the action is constructed. One describes a single
 * code or a delimited list of codes, one lists the rules fired for a transaction, and one loads
 * fraud-alert details for comma-separated alert IDs. Each handler reads request parameters, calls
 * the converter, stores the results as request attributes and returns a named forward. Exceptions
 * caught in a handler become an errMsg attribute from a resource bundle, so the same forward is
 * returned on failure.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.util.CodeToDescriptionConverter;
import com.ralnoro.finserv.creditfraud.webapp.constants.AppConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class CodeToDescriptionActions extends DispatchAction{
	private static final Log log = LogFactory.getLog(CodeToDescriptionActions.class);

	private AppRegistry _appRegistry;
	/**
	 * Resolved once per action instance in the constructor and shared by all handlers.
	 */
	private CodeToDescriptionConverter _codeToDescriptionConverter;

	/**
	 * Holds the same letters that getRulesFired tests entityType against with a literal.
	 */
	private final String ENTITY_TYPES = "ABCHMOPRTWX";

	public CodeToDescriptionActions() {
		super();
		_appRegistry = AppRegistryFactory.getAppRegistry();
		// The cast throws ClassCastException during construction if the registry bean has another
		// type.
		_codeToDescriptionConverter = (CodeToDescriptionConverter) _appRegistry.getBean("codeToDescriptionConverter");
	}

	/**
	 * Queue-page callers get the q_success forward and may send several codes; other callers
	 * resolve a single code. The results go to the desc, valid and invalid attributes, and obj and
	 * notInBoth are passed back when present.
	 */
	public ActionForward getDescription(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)  throws ApplicationException{
		String success = "success";
		String caller = req.getParameter("callingPage");
		if(caller!=null && "queuePage".equals(caller))
			success = "q_success";

		String type = req.getParameter("type");
		String code = req.getParameter("code");
		String parentCode = req.getParameter("parentCode");
		String desc="";
		String valid="";
		String invalid="";

		try {
			if("queuePage".equals(caller)){
				// Commas and spaces both become semicolons, so "A1, b2" becomes "A1;;b2" and
				// splits into A1, an empty token and b2. The empty token is still passed to the
				// converter.
				code = code.replaceAll(",", ";");
				code = code.replaceAll(" ", ";");
				String[] manyCodes = code.split(";");
				for(int i=0;i<manyCodes.length;i++){
					// desc is overwritten on every pass, so after the loop it holds the result for
					// the last token only.
					desc= _codeToDescriptionConverter.getDescription(type, parentCode, manyCodes[i].trim(),AppConstants.DEFAULT_LOCALE);
					// A null description marks the code invalid; any non-null result counts as
					// valid.
					if(desc==null){
						if("".equals(invalid))
							invalid = manyCodes[i].trim();
						else{
							// The duplicate check is a case-insensitive match against whole listed
							// codes, and empty tokens are not appended. Pattern.quote keeps regex
							// characters in codes literal.
							if(!"".equals(manyCodes[i].trim()) && !invalid.matches("(?i)(.* ; )?"+Pattern.quote(manyCodes[i].trim())+"( ; .*)?"))
								invalid += " ; "+manyCodes[i].trim();
						}
					}else{
						// Accumulates the same way as the invalid list. For example, tokens AB, CD
						// and ab that all resolve give "AB ; CD", because the case-insensitive
						// match drops ab.
						if("".equals(valid))
							valid = manyCodes[i].trim();
						else{
							if(!"".equals(manyCodes[i].trim()) && !valid.matches("(?i)(.* ; )?"+Pattern.quote(manyCodes[i].trim())+"( ; .*)?"))
								valid += " ; "+manyCodes[i].trim();
						}
					}
				}
			}else{
				desc= _codeToDescriptionConverter.getDescription(type, parentCode, code,AppConstants.DEFAULT_LOCALE);
			}
		}catch (RuntimeException e) {
			// A runtime failure partway through leaves valid and invalid holding what was gathered
			// before it, and those partial values are still set below.
			req.setAttribute("errMsg",
			ResourceBundleUtil.getString("fcm.CodeToDescriptionActions.getDescription.errMsg.txt",
			Collections.list(req.getLocales())));
			e.printStackTrace();
		}

		req.setAttribute("desc",desc);
		req.setAttribute("invalid",invalid);
		req.setAttribute("valid",valid);

		if(req.getParameter("obj")!=null)
			req.setAttribute("obj",req.getParameter("obj"));
		if(req.getParameter("notInBoth")!=null){
			req.setAttribute("notInBoth",req.getParameter("notInBoth"));
		}
		return mapping.findForward(success);
	}


	/**
	 * Handle AJAX request for all rules fired.
	 * Uses the request parameters entityType, tranName and tranID.
	 */
	public ActionForward getRulesFired(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)  throws ApplicationException{
		try {

			String entityType = req.getParameter("entityType");
			// entityType only has to occur within the letter string, so a single letter such as H
			// passes.
			if(!"ABCHMOPRTWX".contains(entityType)) {
				throw new Exception("incorrect entity type: "+(entityType==null?"empty":entityType));
			}


			String tranName = req.getParameter("tranName");
			// The transaction name must be exactly four ASCII letters or digits. For example, A1b2
			// passes, while AB-1 and ABCDE are rejected.
			if(tranName == null || tranName.isEmpty() || !tranName.matches("^[a-zA-Z0-9]{4}$")) {
				throw new Exception("incorrect entity type: "+(tranName==null?"empty":tranName));
			}

			String strTranID = req.getParameter("tranID");
			// A non-numeric or missing tranID makes parseLong throw NumberFormatException, which
			// the catch below turns into errMsg.
			Long tranID = Long.parseLong(strTranID);

			if(tranID == null) {
				throw new Exception("Incorrect transaction ID.");
			}

			List<Map<String,String>> allRulesFired = _codeToDescriptionConverter.getRulesFired(tranID, tranName, entityType);

			req.setAttribute("rulesFired", allRulesFired);

		}catch (Exception e) {
			req.setAttribute("errMsg",
				ResourceBundleUtil.getString("fcm.CodeToDescriptionActions.getRules.errMsg.txt",
				Collections.list(req.getLocales())));
			e.printStackTrace();
		}
		return mapping.findForward("showRulesFired");
	}


	/**
	 * Handle AJAX request (Show Details link) for fraud alerts.
	 * A list of alert IDs are used to query database to retrieve the expected rule fired details.
	 */
	public ActionForward getTxnFraudAlerts(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)  throws ApplicationException{
		try {

			String alertIDs = req.getParameter("alertIDs");
			// A missing alertIDs parameter throws NavigationException, so the catch below reports
			// it like any other failure.
			if(alertIDs==null)
				throw new NavigationException();

			// For example, "12,34" splits into "12" and "34" before conversion to Long. Spaces
			// around the commas are not trimmed here.
			List<Long> alertIDList=ListUtil.convertItemsToNewType(Arrays.asList(
				alertIDs.split(",")), Long.class) ;

			List<Map<String,Object>> alerts= _codeToDescriptionConverter.getTxnFraudAlerts(alertIDList);

			req.setAttribute("alerts", alerts);

		}catch (Exception e) {
			req.setAttribute("errMsg",
				ResourceBundleUtil.getString("fcm.CodeToDescriptionActions.getTxnFraudAlerts.errMsg.txt",
				Collections.list(req.getLocales())));
			e.printStackTrace();
		}
		return mapping.findForward("showTxnFraudAlerts");
	}

	/**
	 * Returns null for null, empty or non-digit input such as "-5" or "1.0". A digit string beyond
	 * int range, such as 3000000000, passes isDigits and makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private Integer createInteger(String integer) {
		if (NumberUtils.isDigits(integer))
			return Integer.valueOf(integer);
		else
			return null;
	}
}
