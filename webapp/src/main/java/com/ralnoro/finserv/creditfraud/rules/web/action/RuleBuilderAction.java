/*
 * Handles the upload of an exported rules file. It checks the update privilege, rejects an upload
 * that went over the configured size, parses the file through the rules service and imports it
 * into the user's working business unit. getMessages then turns the returned status into localized
 * rows, stored as the "importees" request attribute. A parse failure is only logged; a read
 * failure sets the confirmation and error message attributes instead, and both paths still go to
 * the "listImports" forward.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.ItemImportMessage;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportResult;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportStatus;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableImportResult;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.web.form.RuleImportForm;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
import org.dom4j.Document;
import org.xml.sax.SAXException;

@SuppressWarnings("unchecked")
public class RuleBuilderAction extends Action {
	private RuleRepositoryService _ruleReposService;

	private AuthorizationManager _authorizationManager;

	private RulesService _rulesService;

	protected final Log log = LogFactory.getLog(this.getClass().getName());

	protected boolean _isDebug;

	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/**
	 * Looks up the three services by bean name once per instance and caches the debug flag, so
	 * later debug checks use the logging level as it was at construction.
	 */
	public RuleBuilderAction() {
		_ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
		_rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
		_authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
		_isDebug = log.isDebugEnabled();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		/* Security Check */
		_rulesService.checkForPrivilege("UPDTRULE", "RuleBuilderAction.execute");
		/* End Security Check */

		if (_isDebug)
			log.info("Enter RuleBuilderAction: " + StringUtils.toString(req.getParameterMap()) + " " + form);

		RuleImportForm importForm = (RuleImportForm) form;
		FormFile importFile = importForm.getImportFile();
		String importFilePath = importForm.getImportFilePath(); // used in log and error messages only

		// importFile will be null even if user selects LARGER than max file size
		Boolean tooBig = (Boolean) req.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
		// The size check comes before the null check below, so an oversized upload gets the size
		// message rather than the generic upload failure.
		if (tooBig != null && tooBig) {
			String maxFileSize;			
			// Reads the limit from the module's controller configuration. Any exception there,
			// such as a missing module attribute, falls back to a localized "unknown" text, and
			// the size error is still thrown.
			try {
				ServletContext servletContext = this.servlet.getServletContext();
				ModuleConfig modConfig = (ModuleConfig) servletContext.getAttribute("org.apache.struts.action.MODULE");
				ControllerConfig controllerConfig = modConfig.getControllerConfig();
				maxFileSize = controllerConfig.getMaxFileSize();								
			} catch (Exception ex) {
				maxFileSize = resourceBundleUtil.getString("rules.ruleBuildAction.maxFileSizeUnknown.txt", req.getLocales());
			}
			throw new ApplicationException(
					new ResourceEntry("rules.ruleBuildAction.maxFileSizeExceeded.fmt.txt",
							new String[] { maxFileSize }));
		}

		ActionForward forward = new ActionForward(mapping.findForward("listImports"));

		Collection<ItemImportMessage> importees = new ArrayList<ItemImportMessage>();
		if (_isDebug) {
			log.info("Import rules: importFile=" + importFile + " importFilePath=" + importFilePath);
		}

		// A null file without the size flag ends the request with an ApplicationException instead
		// of the forward.
		if (importFile == null) {
			throw new ApplicationException(new ResourceEntry("rules.ruleBuildAction.failToUploadRulesFile.fmt.txt",
					new String[] { importFilePath }));
		}
		// Read file to parse XML
		BusinessUnitItem workingBusinessUnitItem = _authorizationManager.getWorkingBusinessUnitItem();

		try {
			InputStream in = importFile.getInputStream();
			Document doc = _rulesService.parseExportedData(in);
			in.close();
			RuleImportStatus result = _ruleReposService.importRules(doc, workingBusinessUnitItem, req.getLocale());

			importees = getMessages(result, req.getLocale());
			req.setAttribute("importees", importees);
		} catch (SAXException e) {
			log.error("RuleBuilderAction: Error reading the importFile file: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			// The exception text passes through getJavascriptSafeString before it goes on the
			// request for the page.
			req.setAttribute("confirmationMessage",
					resourceBundleUtil.getString("rules.ruleBuildAction.failToUploadRulesFile.fmt.txt",
							new String[] { importFilePath }, req.getLocale()));
			req.setAttribute("errorMessage", StringUtils.getJavascriptSafeString(e.getLocalizedMessage()));
		}
		return forward;
	}

	/**
	 * Builds the rows in a fixed order: the version message, then migrated nodes, then variables,
	 * then rules. It sorts the lists returned by the status in place.
	 */
	public List<ItemImportMessage> getMessages(RuleImportStatus result, Locale locale) {
		List<ItemImportMessage> importMessages = new ArrayList<ItemImportMessage>();

		// The sort key is the first argument of each ResourceEntry, cast to String. For example,
		// nodes "WEST" and "EAST" come out EAST, then WEST.
		Collections.sort(result.getMigratedMultiOrgNodes(), new Comparator() {
			public int compare(Object o1, Object o2) {
				Object[] args1 = ((ResourceEntry) o1).getArgs();
				Object[] args2 = ((ResourceEntry) o2).getArgs();
				String node1 = (String) args1[0];
				String node2 = (String) args2[0];
				return node1.compareTo(node2);
			}
		});

		// A non-null unsupported version adds one leading row whose arguments are the expected
		// version "3.0" and the version found in the file.
		if (result.getUnsupportedVersion() != null) {
			ItemImportMessage m = new ItemImportMessage();
			m.message = resourceBundleUtil.getString("rules.import.invalid.rule.version.fmt.txt", new String[] {
					"3.0", result.getUnsupportedVersion() }, locale);
			importMessages.add(m);
		}

		for (ResourceEntry r : result.getMigratedMultiOrgNodes()) {
			ItemImportMessage m = new ItemImportMessage();
			m.message = resourceBundleUtil.getString(r, locale);
			importMessages.add(m);
		}

		// Each variable yields one row per message, numbered from 1 and carrying the total as
		// messageCount. For example, two messages give rows 1 of 2 and 2 of 2, and no messages
		// give no row.
		Collections.sort(result.getVariableImportedResults());
		for (VariableImportResult v : result.getVariableImportedResults()) {
			Set<String> messages = v.getMessages();
			int ii = 0;
			for (String message : messages) {
				ItemImportMessage m = new ItemImportMessage();
				ii++;
				m.messageNumber = ii;
				// The exact "Character" type puts its length in the text. Any other type builds
				// its key from the trimmed, lower-cased name, so "Numeric " gives
				// variables.import.numeric.type.fmt.txt.
				if (v.getDataType().equals("Character")) {
					m.type = resourceBundleUtil.getString(new ResourceEntry("variables.import.character.type.fmt.txt",
							new String[] { Integer.toString(v.getDataTypeLength()) }), locale);
				} else {
					m.type = resourceBundleUtil.getString(
							new ResourceEntry("variables.import." + v.getDataType().trim().toLowerCase() + ".type.fmt.txt"),
							locale);
				}
				m.name = v.getName();
				m.messageCount = messages.size();
				m.message = message;
				importMessages.add(m);
			}
		}

		Map<String, ItemImportMessage> messageMap = new HashMap<String, ItemImportMessage>();

		Collections.sort(result.getRuleImportedResults());
		// Each rule message becomes its own row. Unlike the variable rows, rule rows carry no
		// message number or count.
		for (RuleImportResult ruleImportResult : result.getRuleImportedResults()) {
			Set<String> messages = ruleImportResult.getMessages();
			for (String message : messages) {
				ItemImportMessage m = new ItemImportMessage();
				m.type = ruleImportResult.getTypeName();
				// valueOf is String's static method, so only the base rule id's text reaches the
				// name pattern, and the toString result plays no part in it.
				m.name = this.resourceBundleUtil.getString("rules.importType.Name.fmt.txt",
						new String[] { this.toString().valueOf(ruleImportResult.getBaseRuleId()), ruleImportResult.getName() }, locale);
				m.message = message;
				importMessages.add(m);
			}
		}
		return importMessages;
	}
}
