/*
 * Spring MVC handlers that read request parameters and look up code descriptions, fired rules or
 * fraud alerts. The converter and the transaction service they use are taken from the app
 * registry. Results or a localized error message go into request attributes, and each handler
 * returns a view name. Every handler catches any exception, logs it and still returns its view, so
 * a failure shows up as an errMsg attribute on the page rather than an error response.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.controller;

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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller for "/getCodeDescription.action", "/getRulesFired.action" and "/getTxnFraudAlerts.action".
 *
 */
@Controller
public class AlertTransactionInfoActions {

	private static final Logger log = LogManager.getLogger(AlertTransactionInfoActions.class);

	private AppRegistry _appRegistry;
	private CodeToDescriptionConverter _codeToDescriptionConverter;
	private TransactionService _transactionService;
	/**
	 * Resolves the errMsg texts below, using the locales the request lists.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/**
	 * Beans are looked up by name, so these names must match the registry configuration.
	 */
	public AlertTransactionInfoActions() {
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_codeToDescriptionConverter = (CodeToDescriptionConverter) _appRegistry.getBean("codeToDescriptionConverter");
		_transactionService = (TransactionService) _appRegistry.getBean("transactionService");
	}

	@RequestMapping(value = "/getCodeDescription.action", method = {RequestMethod.GET, RequestMethod.POST})
	public String getCodeDescription(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		String view = "fcmCodeDescription";

		String caller = req.getParameter("callingPage");

		// Only the "queuePage" caller switches the view, and the same check below turns on parsing
		// of several codes.
		if (caller != null && "queuePage".equals(caller)) {
			view = "fcmQueueCodeDescription";
		}

		String type = req.getParameter("type");
		String code = req.getParameter("code");
		String parentCode = req.getParameter("parentCode");
		// These start empty so that all three attributes are still set when an exception skips the
		// lookups.
		String desc = "";
		String valid = "";
		String invalid = "";
		try {
			// An empty code is caught below like any other failure: errMsg is set and desc stays
			// "".
			if (StringUtil.isEmpty(code)) {
				throw new Exception("Missing code.");
			}
			if ("queuePage".equals(caller)) {
				//check whether the user input has many codes
				code = code.replaceAll(",", ";");
				code = code.replaceAll(" ", ";");
				String[] manyCodes = code.split(";");
				// Keys are lower-cased, so "AB;ab" keeps one entry holding the later spelling;
				// HashMap order decides the order of the joined text.
				Map<String, String> validCodes = new HashMap<>();
				Map<String, String> invalidCodes = new HashMap<>();
				for (int i = 0; i < manyCodes.length; i++) {
					String aCode = manyCodes[i].trim();
					// A null description marks a code as invalid; after the loop, desc holds the
					// result for the last code only.
					desc = _codeToDescriptionConverter.getDescription(type, parentCode, aCode,
							AppConstants.DEFAULT_LOCALE);
					if (desc == null) {
						invalidCodes.put(aCode.toLowerCase(), aCode);
					} else {
						validCodes.put(aCode.toLowerCase(), aCode);
					}
				}
				// For example, invalid codes x and y give "x ; y" in either order.
				invalid = String.join(" ; ", invalidCodes.values());
				valid = String.join(" ; ", validCodes.values());
			} else {
				desc = _codeToDescriptionConverter.getDescription(type, parentCode, code, AppConstants.DEFAULT_LOCALE);
			}
		} catch (Exception e) {
			req.setAttribute("errMsg", resourceBundleUtil.getString("fcm.CodeToDescriptionActions.getDescription.errMsg.txt",
					Collections.list(req.getLocales())));
			log.error(e);
		}
		req.setAttribute("desc", desc);
		req.setAttribute("invalid", invalid);
		req.setAttribute("valid", valid);
		// obj and notInBoth are passed back to the view only when the request carries them.
		if (req.getParameter("obj") != null) {
			req.setAttribute("obj", req.getParameter("obj"));
		}
		if (req.getParameter("notInBoth") != null) {
			req.setAttribute("notInBoth", req.getParameter("notInBoth"));
		}
		return view;
	}

	@RequestMapping(value = "/getRulesFired.action", method = {RequestMethod.GET, RequestMethod.POST})
	public String getRulesFired(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		try {
			String entityType = req.getParameter("entityType");
			String tranName = req.getParameter("tranName");
			String strTranID = req.getParameter("tranID");

			// All three parameters are required before any service call is made.
			if (StringUtil.isEmpty(tranName) || StringUtil.isEmpty(entityType) || StringUtil.isEmpty(strTranID)) {
				throw new Exception("Missing entity type, transaction name, or transaction id.");
			}

			// The transaction name picks the supported alert types, and entityType must be one of
			// them.
			List<String> alertTypes = _transactionService.getSupportedAlertTypes(tranName);
			if (alertTypes == null || alertTypes.isEmpty()) {
				throw new Exception("Incorrect transaction name: " + tranName);
			}

			if (!alertTypes.contains(entityType)) {
				throw new Exception("Unsupported entity type: " + entityType);
			}

			Long tranID = null;
			try {
				// A non-numeric id such as "12a" is rethrown with a readable message, which the
				// outer catch logs.
				tranID = Long.parseLong(strTranID);
			} catch (Exception e) {
				throw new Exception("Incorrect transaction id: " + strTranID);
			}

			List<Map<String, String>> allRulesFired = _codeToDescriptionConverter.getRulesFired(tranID, tranName,
					entityType);
			// rulesFired is set only on success, but the same view is returned either way.
			req.setAttribute("rulesFired", allRulesFired);
		} catch (Exception e) {
			req.setAttribute("errMsg", resourceBundleUtil.getString("fcm.CodeToDescriptionActions.getRules.errMsg.txt",
					Collections.list(req.getLocales())));
			log.error(e);
		}
		return "fcmRulesFired";
	}

	@RequestMapping(value = "/getTxnFraudAlerts.action", method = {RequestMethod.GET, RequestMethod.POST})
	public String getTxnFraudAlerts(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		try {
			String alertIDs = req.getParameter("alertIDs");
			if (alertIDs != null) {
				// "5,7" becomes the ids 5 and 7; any failure in the conversion or the lookup falls
				// through to the catch below.
				List<Long> alertIDList = ListUtil.convertItemsToNewType(Arrays.asList(alertIDs.split(",")), Long.class);
				List<Map<String, Object>> alerts = _codeToDescriptionConverter.getTxnFraudAlerts(alertIDList);
				req.setAttribute("alerts", alerts);
			} else {
				// A missing alertIDs parameter takes the same error path as a failed lookup.
				throw new NavigationException();
			}

		} catch (Exception e) {
			req.setAttribute("errMsg",
					resourceBundleUtil.getString("fcm.CodeToDescriptionActions.getTxnFraudAlerts.errMsg.txt",
							Collections.list(req.getLocales())));
			log.error(e);
		}
		return "fcmTxnFraudAlerts";
	}
}
