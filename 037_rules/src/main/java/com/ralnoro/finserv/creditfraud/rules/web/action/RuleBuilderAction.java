/*
 * Imports an uploaded rules-export file. execute checks the UPDTRULE privilege and rejects uploads
 * that Struts flagged as over the size limit, then passes the file to the static importRules
 * helper. importRules parses the document through the rules service and imports variables before
 * rules. It turns each import message into a map (name, type, message, messageNumber,
 * messageCount), adds it to the caller's importees list, and sorts that list by name. execute then
 * puts the list, or an error message, on the request for the listImports forward. Both services
 * are looked up once in the constructor and kept on the action instance.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.web.form.RuleImportForm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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

public class RuleBuilderAction extends Action
{
    protected final Log log = LogFactory.getLog(getClass().getName());
    /**
     * Read once in the constructor, so a log level change after the action is built is not seen.
     * When true, execute logs its parameters and form at info level.
     */
    protected boolean _isDebug;
    
    private RuleRepositoryService _ruleReposService;
    private RulesService _rulesService;
    
    public RuleBuilderAction ()
    {
        // The beans are fetched by registry name once per instance. execute passes them to
        // importRules as arguments because that static helper has no instance fields to read.
        _ruleReposService = (RuleRepositoryService)AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        _rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
        _isDebug = log.isDebugEnabled();
    }
    
    /**
     * The Struts Action which imports an XML file containing rules and variables into the system. <p>
     *
     * This Action expects the following parameters to be set:
     *
     * importFile: an XML file containing rules and variables <br>
     *
     * If reading the file fails, this is reported as an error message.
     *
     * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#importVariables(org.dom4j.Document)
     * @see com.ralnoro.finserv.creditfraud.rules.web.form.RuleImportForm
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {
        // The check runs before the upload is even inspected. importRules repeats it because it is
        // public and static, so callers other than execute also go through it.
        _rulesService.checkForPrivilege("UPDTRULE", "RuleBuilderAction.execute");
        
        if (_isDebug) log.info("Enter RuleBuilderAction: " + StringUtils.toString((Map)req.getParameterMap()) + " " + form);
        RuleImportForm importForm = (RuleImportForm)form;
        FormFile importFile = importForm.getImportFile();
        String importFilePath = importForm.getImportFilePath();
        // Struts sets this attribute when the request exceeded the configured upload length. When
        // the upload was within the limit the attribute is absent and the value is null.
        Boolean tooBig = (Boolean)req.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
        if (tooBig != null && tooBig.booleanValue() == true)
        {
            String maxFileSize;
            // Any failure while reading the limit, such as a missing module attribute causing a
            // NullPointerException, falls back to "unknown" so the error message can still be
            // built.
            try
            {
                ServletContext servletContext = servlet.getServletContext();
                ModuleConfig modConfig = (ModuleConfig)servletContext.getAttribute("org.apache.struts.action.MODULE");
                ControllerConfig controllerConfig = modConfig.getControllerConfig();
                maxFileSize = controllerConfig.getMaxFileSize();
            }
            catch (Exception ex)
            {
                maxFileSize = "unknown";
            }
            throw new ApplicationException("Unable to import rules because the exported rule file "
                + " is larger than the maximum allowable file size of " + maxFileSize + "."
                + "  Export fewer rules at a time or split the exported rules file into multiple smaller files"
                + " using a text editor, being sure to include the header and footer tags in each file.");
        }

        // A copy of the configured listImports forward. Both the success and the error outcome
        // return it.
        ActionForward forward = new ActionForward(mapping.findForward("listImports"));
        List<Map<String, Object>> importees = new ArrayList<Map<String, Object>>();
        Map<String, Set<String>> origVariableMessageMap = new HashMap<String, Set<String>>();
        Collection<RuleItem> importedRules = new ArrayList<RuleItem>();
        if (_isDebug)
            log.info("Import rules: importFile=" + importFile + " importFilePath=" + importFilePath);
        // importFilePath is only echoed in the message here. The import below always reads the
        // uploaded FormFile.
        if (importFile == null)
        {
            throw new ApplicationException("Unable to upload imported rules file " + importFilePath);
        }
        else
        {
            // Passing null as the path makes importRules read the stream of importFile. A non-null
            // return means an IOException occurred, and importees may still hold entries gathered
            // before it.
            String errorMessage = importRules(_rulesService, _ruleReposService, importFile, null, importees, origVariableMessageMap, importedRules);
            if (errorMessage != null)
            {
                req.setAttribute("errorMessage", errorMessage);
                log.error(errorMessage);
            }
            // importees gets one entry per import message, not per imported item. This branch
            // therefore runs whenever no variable or rule produced a message, and it replaces any
            // errorMessage set just above.
            if (importees.size() == 0)
            {
                req.setAttribute("confirmationMessage", " ");
                String msg = "No rules or variables were imported.  Verify that the version of your rules file is compatible with this version of the software. ";
                req.setAttribute("errorMessage", msg);
            }
            else
            {
                req.setAttribute("importees", importees);
            }
        }
        return forward;
    }



    /***
     * A utility method that parses an XML file and imports the contents as Rules and Variables into the system via the importVariables method of the Rules Service and the importRules method of the Rule Repository Service.
     *
     * @param _rulesService
     * @param _ruleReposService
     * @param importFile a FormFile instance (a wrapper for obtaining the file temporarily stored by the web application), used if importFilePath is null
     * @param importFilePath the name and absolute path of a file, or null if the importFile is to be used
     * @param importees
     * @param origVariableMessageMap
     * @param rules
     * @return null if the file could be read, or an error message with some detail of what went wrong
     * @throws com.ralnoro.finserv.common.service.ServiceException 
     * @see com.ralnoro.finserv.common.service.ServiceException
     */
    public static String importRules(RulesService _rulesService, RuleRepositoryService _ruleReposService, FormFile importFile, String importFilePath, List<Map<String, Object>> importees,
                                     Map<String, Set<String>> origVariableMessageMap, Collection<RuleItem> rules) throws ServiceException
    {
        // Everything from here down needs the UPDTRULE privilege, whichever caller reaches it.
        _rulesService.checkForPrivilege("UPDTRULE", "RuleBuilderAction.importRules");
        
        String errorMessage = null;
        try
        {
            // A null path selects the uploaded stream; otherwise the named file on disk is opened.
            InputStream in = (importFilePath == null) ? importFile.getInputStream() : (InputStream)new FileInputStream(importFilePath);
            Document doc = _rulesService.parseExportedData(in);
            // The stream is closed once parsing is done. Both imports below work only from the
            // parsed doc.
            in.close();
            // Variables go in before rules. The returned keys are split on "/" into a name and a
            // type, so key "x/y" yields name "x" and type "Variable y". A key without "/" makes
            // varParts[1] throw, and that exception leaves the method uncaught.
            origVariableMessageMap = _rulesService.importVariables(doc);
            Iterator<String> oit = origVariableMessageMap.keySet().iterator();
            while (oit.hasNext())
            {

                String varName = oit.next();
                String[] varParts = varName.split("/");

                // The counter restarts for each variable. Three messages give entries numbered 1,
                // 2 and 3, each with messageCount 3, in the set's iteration order. A variable with
                // no messages adds no entry.
                int msgNum = 0;
                Set<String> messages = origVariableMessageMap.get(varName);
                Iterator<String> it = messages.iterator();
                while (it.hasNext())
                {
                    Map<String, Object> importee = new HashMap<String, Object>();
                    importee.put("name", varParts[0]);
                    importee.put("type", "Variable " + varParts[1]);
                    importee.put("message", it.next());
                    msgNum++;
                    importee.put("messageNumber", msgNum);
                    importee.put("messageCount", messages.size());
                    importees.add(importee);
                }

            }
            // The caller's collection is appended to and then iterated whole. Any rules it already
            // held also get message entries.
            rules.addAll(_ruleReposService.importRules(doc));
            Iterator<RuleItem> iter = rules.iterator();
            while (iter.hasNext())
            {
                RuleItem rule = iter.next();
                // A base id of 12 and the name "Foo" give "Rule 12: Foo".
                String name = "Rule " + rule.getBaseRuleId() + ": " + rule.getName();
                String ruleType = rule.getRuleType().getName();
                // Queue rules are told apart by alert type code. Code "X" gives the type "Rule
                // Queue (X)".
                if ("Queue".equals(ruleType))
                    ruleType += " (" + rule.getAlertTypeCode() + ")";

                int msgNum = 0;
                Set<String> messages = rule.getImportMessages();
                Iterator<String> it = messages.iterator();
                while (it.hasNext())
                {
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

            // Collections.sort is stable, so entries with the same name keep their message order.
            // String compareTo is case-sensitive, so uppercase names sort before lowercase ones,
            // and "Rule ..." entries fall among the variable names by plain character order.
            Collections.sort(importees, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    String name1 = (String)((Map)o1).get("name");
                    String name2 = (String)((Map)o2).get("name");
                    return name1.compareTo(name2);
                };
            });
        }
        catch (IOException e)
        {
            String msg = "Unable to import rules and variables from XML file " + importFilePath + " " + e.getMessage() + " variables=" + origVariableMessageMap + " rules=" + rules + " importees=" + importees;
            errorMessage = msg;
        }
        return errorMessage;
    }
}
