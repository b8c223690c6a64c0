/*
 * Imports variables and rules from an uploaded export file and turns each import message into a
 * row for the "listImports" view. execute checks the privilege and upload limits, then calls the
 * static importRules, which parses the document, imports variables and then rules, and flattens
 * every message into a map with name, type, message, messageNumber and messageCount. The rows are
 * sorted by name, and any failure comes back as a localized error string rather than an exception.
 * Services are looked up once, when the action is constructed, and reused for every request.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.web.form.RuleImportForm;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.ControllerConfig;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;
import org.dom4j.Document;

/**
 * This action imports variables and rules from an uploaded export file and
 * lists the messages produced by the import.
 * 
 */
public class RuleBuilderAction extends Action {
	private RuleRepositoryService _ruleReposService;
	private AuthorizationManager _authorizationManager;
	private RulesService _rulesService;
	protected final Log log = LogFactory.getLog(getClass().getName());
	protected boolean _isDebug; 

	public RuleBuilderAction() {
		_ruleReposService = (RuleRepositoryService) AppRegistryFactory
				.getAppRegistry().getBean("ruleRepositoryService");
		_rulesService = (RulesService) AppRegistryFactory.getAppRegistry()
				.getBean("rulesService");
		_authorizationManager = (AuthorizationManager) AppRegistryFactory
				.getAppRegistry().getBean("authorizationManager");
		// The debug flag is read once at construction, so changing the log level later does not
		// affect this instance.
		_isDebug = log.isDebugEnabled();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		_rulesService.checkForPrivilege("UPDTRULE",
				"RuleBuilderAction.execute");

		if (_isDebug) {
			log.info("Enter RuleBuilderAction: "
					+ StringUtils.toString((Map) req.getParameterMap()) + " " + form);
		}
		RuleImportForm importForm = (RuleImportForm) form;
		FormFile importFile = importForm.getImportFile();
		String importFilePath = importForm.getImportFilePath();

		// Struts sets this request attribute when a multipart upload is larger than the configured
		// limit; the request is then rejected before any form data is used.
		Boolean tooBig = (Boolean) req
				.getAttribute(MultipartRequestHandler.ATTRIBUTE_MAX_LENGTH_EXCEEDED);
		if (tooBig != null && tooBig.booleanValue()) {
			String maxFileSize;
			try {
				// The limit shown in the error comes from the module's controller config; any
				// failure reading it falls back to a localized "unknown size" text.
				ServletContext servletContext = servlet.getServletContext();
				ModuleConfig modConfig = (ModuleConfig) servletContext
						.getAttribute(org.apache.struts.Globals.MODULE_KEY);
				ControllerConfig controllerConfig = modConfig
						.getControllerConfig();
				maxFileSize = controllerConfig.getMaxFileSize();
			} catch (Exception ex) {
				maxFileSize = ResourceBundleUtil.getString(
						"rules.ruleBuildAction.maxFileSizeUnknown.txt",
						req.getLocales());
			}
			throw new ApplicationException(
					new ResourceEntry(
							"rules.ruleBuildAction.maxFileSizeExceeded.fmt.txt",
							new String[] { maxFileSize }));
		}
		ActionForward forward = new ActionForward(mapping.findForward(
				"listImports"));

		List<Map<String, Object>> importees = new ArrayList<Map<String, Object>>();
		Map<String, Set<String>> origVariableMessageMap = new HashMap<String, Set<String>>();
		Collection<RuleItem> importedRules = new ArrayList<RuleItem>();
		if (_isDebug) {
			log.info("Import rules: importFile=" + importFile
					+ " importFilePath=" + importFilePath);
		}
		// A missing uploaded file is rejected, with the file path the form reported placed in the
		// message.
		if (importFile == null) {
			throw new ApplicationException(
					new ResourceEntry(
							"rules.ruleBuildAction.failToUploadRulesFile.fmt.txt",
							new String[] { importFilePath }));
		}

		BusinessUnitItem workingBusinessUnitItem = _authorizationManager
				.getWorkingBusinessUnitItem();

		String errorMessage = importRules(_rulesService, _ruleReposService,
				_authorizationManager, importFile, null, importees,
				origVariableMessageMap, importedRules, req.getLocales(),
				workingBusinessUnitItem);
		// An import error is shown and logged, but the handler still forwards to the list view.
		if (errorMessage != null) {
			req.setAttribute("errorMessage", errorMessage);
			log.error(errorMessage);

		}
		// When no rows were produced, the "nothing imported" text is written to errorMessage after
		// the step above, so it replaces any import error; the blank confirmation is kept as a
		// single space.
		if (importees.size() == 0) {
			req.setAttribute("confirmationMessage", " ");
			req.setAttribute(
					"errorMessage",
					ResourceBundleUtil.getString(
							"rules.ruleBuildAction.nothingImported.txt",
							req.getLocales()));
		} else {
			req.setAttribute("importees", importees);

		}
		return forward;
	}

	public static String importRules(RulesService _rulesService,
			RuleRepositoryService _ruleReposService,
			AuthorizationManager _authorizationManager, FormFile importFile,
			String importFilePath, List<Map<String, Object>> importees,
			Map<String, Set<String>> origVariableMessageMap,
			Collection<RuleItem> rules, Enumeration<Locale> locales,
			BusinessUnitItem workingBusinessUnitItem) throws ServiceException {

		// The privilege is checked again here because this static method can be called without
		// going through execute.
		_rulesService.checkForPrivilege("UPDTRULE",
				"RuleBuilderAction.importRules");
		String errorMessage = null;
		// When the working business unit is the wildcard id, nothing is parsed or imported and
		// only the "no business unit" message is returned.
		if (_authorizationManager.getWorkingBusinessUnitItem().getBuId()
				.equals(AuthorizationFilter.WILD_BU_ID)) {
			errorMessage = ResourceBundleUtil.getString(
					"rules.ruleBuildAction.noBusinessUnit.txt", locales);
		} else {
			try {
				// A non-null importFilePath reads from that file on disk; otherwise the uploaded
				// file's stream is used.
				InputStream in = importFilePath == null ? importFile
						.getInputStream() : new FileInputStream(importFilePath);
				Document doc = _rulesService.parseExportedData(in);
				in.close();

				// Assigning here replaces the parameter reference, so from this point on the loop
				// reads the map returned by importVariables.
				origVariableMessageMap = _rulesService.importVariables(doc);

				Iterator<String> oit = origVariableMessageMap.keySet()
						.iterator();
				while (oit.hasNext()) {
					String varName = oit.next();
					// Each key is split on "/", with part 0 as the name and part 1 as the variable
					// kind; for example "limit/Numeric" gives name "limit" and type "Variable
					// Numeric".
					String[] varParts = varName.split("/");
					int msgNum = 0;
					Set<String> messages = origVariableMessageMap.get(varName);
					Iterator<String> it = messages.iterator();
					while (it.hasNext()) {
						Map<String, Object> importee = new HashMap<String, Object>();
						importee.put("name", varParts[0]);
						importee.put("type", "Variable " + varParts[1]);
						importee.put("message", it.next());
						msgNum++;
						// Messages are numbered from 1 within each variable, and every row also
						// carries the total, so three messages give rows 1 of 3, 2 of 3 and 3 of
						// 3.
						importee.put("messageNumber", msgNum);
						importee.put("messageCount", messages.size());
						importees.add(importee);
					}
				}

				// Imported rules are appended to the caller's collection, and the loop below
				// builds rows from everything in that collection.
				rules.addAll(_ruleReposService.importRules(doc,
						workingBusinessUnitItem));

				Iterator<RuleItem> iter = rules.iterator();
				while (iter.hasNext()) {
					RuleItem rule = iter.next();
					String name = "Rule " + rule.getBaseRuleId() + ": "
							+ rule.getName();

					String ruleType = rule.getRuleType().getName();
					// Queue rules carry their alert type code in the type label, for example "Rule
					// Queue (X)".
					if ("Queue".equals(ruleType)) {
						ruleType = ruleType + " (" + rule.getAlertTypeCode()
								+ ")";
					}

					int msgNum = 0;
					Set<String> messages = rule.getImportMessages();
					Iterator<String> it = messages.iterator();
					while (it.hasNext()) {
						Map<String, Object> importee = new HashMap<String, Object>();
						importee.put("name", name);
						importee.put("type", "Rule " + ruleType);
						importee.put("message", it.next());
						msgNum++;
						importee.put("messageNumber", msgNum);
						importee.put("messageCount", messages.size());
						importees.add(importee);
					}
				}

				// Collections.sort is stable, so rows with the same name keep their insertion
				// order and their message numbering stays in sequence.
				Collections.sort(importees, new Comparator() {
					public int compare(Object o1, Object o2) {
						String name1 = (String) ((Map) o1).get("name");
						String name2 = (String) ((Map) o2).get("name");
						return name1.compareTo(name2);
					}
				});

			} catch (IOException e) {
				// The error text is formatted with the file path, the exception message and
				// whatever variables, rules and rows had been collected before the failure.
				String[] params = { importFilePath, e.getMessage(),
						origVariableMessageMap.toString(), rules.toString(),
						importees.toString() };
				errorMessage = ResourceBundleUtil.getString(
						"rules.ruleBuildAction.failedToimportFromXML.fmt.txt",
						params, locales);
			}
		}
		// null means the import finished without an error message.
		return errorMessage;
	}

}
