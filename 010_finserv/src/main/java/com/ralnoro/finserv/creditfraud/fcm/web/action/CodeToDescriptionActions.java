/*
 * Struts dispatch actions that resolve codes to descriptions, list the rules fired for a
 * transaction, and load fraud alerts by ID, all through a converter bean looked up from the
 * application registry in the constructor. Each method reads request parameters, calls the
 * converter, stores the results or a localized errMsg on the request, and forwards to a named
 * mapping. Exceptions caught in a method are logged and turned into errMsg, so the forward still
 * happens.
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

/**
 * Actions for calls to get a description of a code.
 */
public class CodeToDescriptionActions extends DispatchAction {

    private static final Log log = LogFactory.getLog(CodeToDescriptionActions.class);

    private AppRegistry _appRegistry;

    private CodeToDescriptionConverter _codeToDescriptionConverter;
    
    /**
     * Allowed entity type letters; getRulesFired checks input with String.contains, so any
     * substring of these letters, such as "A" or "HM", passes.
     */
    private final String ENTITY_TYPES = "ABCHMOPRTWX";

    /**
     * The registry and converter are resolved once per instance, so the converter bean must be
     * registered before this action is created.
     */
    public CodeToDescriptionActions() {
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _codeToDescriptionConverter = (CodeToDescriptionConverter)_appRegistry.getBean("codeToDescriptionConverter");
    }

    /**
     * Get the description for the specified code.
     *
     * @param mapping an ActionMapping.
     * @param form an ActionForm.
     * @param req an HttpServletRequest.
     * @param res an HttpServletResponse.
     * @return an ActionForward.
     * @throws ApplicationException
     */
    public ActionForward getDescription(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

        // The queue page gets its own forward, "q_success"; every other caller, or none, gets
        // "success".
        String success = "success";

        String caller = req.getParameter("callingPage");
        if (caller != null) {
            if ("queuePage".equals(caller)) {
                success = "q_success";
            }
        }

        String type = req.getParameter("type");
        String code = req.getParameter("code");
        String parentCode = req.getParameter("parentCode");

        // Empty defaults are what the page receives when lookup fails or, for a single-code call,
        // when the code matches nothing.
        String desc = "";
        String valid = "";
        String invalid = "";

        try {
            // The queue page may send several codes, separated by commas, spaces or semicolons,
            // and each code is sorted into the valid or invalid list.
            if ("queuePage".equals(caller)) {
                // Separators are normalized before splitting, e.g. "A1, B2" becomes "A1;;B2" and
                // splits into "A1", "" and "B2", so an empty element is also looked up.
                code = code.replaceAll(",", ";");
                code = code.replaceAll(" ", ";");
                final String[] manyCodes = code.split(";");

                for (int i = 0; i < manyCodes.length; i++) {
                    // desc is overwritten on each pass, so only the last code's description is
                    // kept.
                    desc = _codeToDescriptionConverter.getDescription(type, parentCode, manyCodes[i].trim(), AppConstants.DEFAULT_LOCALE);
                    if (desc == null) {
                        // A code is appended only if it does not already occur,
                        // case-insensitively, anywhere in the accumulated text; e.g. "b1" is
                        // skipped when invalid already holds "AB12".
                        if ("".equals(invalid))
                            invalid = manyCodes[i].trim();
                        else if (!invalid.matches("(?i).*" + Pattern.quote(manyCodes[i].trim()) + ".*"))
                            invalid = invalid + " ; " + manyCodes[i].trim();
                    } else {
                        if ("".equals(valid))
                            valid = manyCodes[i].trim();
                        else if (!valid.matches("(?i).*" + Pattern.quote(manyCodes[i].trim()) + ".*"))
                            valid = valid + " ; " + manyCodes[i].trim();
                    }
                }
            }
            else
                desc = _codeToDescriptionConverter.getDescription(type, parentCode, code, AppConstants.DEFAULT_LOCALE);
        }
        catch (RuntimeException e) {
            // A RuntimeException, including one from a null code on the queue path, becomes a
            // localized message chosen from the client's preferred locales.
            req.setAttribute("errMsg", ResourceBundleUtil.getString
                    ("fcm.CodeToDescriptionActions.getDescription.errMsg.txt", Collections.list(req.getLocales())));
            e.printStackTrace();
        }

        // These are set even after a failure, so the view always finds the three attributes,
        // possibly empty.
        req.setAttribute("desc", desc);
        req.setAttribute("invalid", invalid);
        req.setAttribute("valid", valid);

        // obj and notInBoth are passed through to the view unchanged when present.
        if (req.getParameter("obj") != null)
            req.setAttribute("obj", req.getParameter("obj"));

        if (req.getParameter("notInBoth") != null)
            req.setAttribute("notInBoth", req.getParameter("notInBoth"));

        return mapping.findForward(success);
    }

    public ActionForward getRulesFired(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

        final String entityType = req.getParameter("entityType");
        final String tranName = req.getParameter("tranName");
        final String tranID = req.getParameter("tranID");

        // Validation failures throw plain Exceptions that the catch below turns into errMsg, so
        // the rules view is shown without rulesFired.
        try {
            /*** Validate input parameters ***/
            if (!ENTITY_TYPES.contains(entityType))
                throw new Exception("incorrect entity type: " + (entityType == null ? "empty" : entityType));

            // Transaction names must be exactly four ASCII letters or digits, e.g. "AB12" passes
            // and "AB1" fails.
            if (tranName == null || tranName.isEmpty() || !tranName.matches("^[a-zA-Z0-9]{4}$"))
                throw new Exception("incorrect entity type: " + (tranName == null ? "empty" : tranName));

            /*** Locate and get the rules fired ***/
            final List<Map<String, String>> allRulesFired = _codeToDescriptionConverter.getRulesFired(entityType, tranName, tranID);
            req.setAttribute("rulesFired", allRulesFired);

        } catch (Exception e) {
            req.setAttribute("errMsg", ResourceBundleUtil.getString
                    ("fcm.CodeToDescriptionActions.getRules.errMsg.txt", Collections.list(req.getLocales())));
            e.printStackTrace();
        }

        return mapping.findForward("showRulesFired");
    }

    public ActionForward getTxnFraudAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {

        try {
            final String alertIDs = req.getParameter("alertIDs");

            // A missing alertIDs parameter ends in the catch block, which sets errMsg instead of
            // alerts.
            if (alertIDs == null)
                throw new NavigationException();
            // The comma-separated IDs, e.g. "5,9", are split and converted to a list of Long
            // before the converter fetches the matching alerts.
            final List<Long> alertIDList = ListUtil.convertItemsToNewType(Arrays.asList(alertIDs.split(",")), Long.class);

            final List<Map<String, Object>> alerts = _codeToDescriptionConverter.getTxnFraudAlerts(alertIDList);
            req.setAttribute("alerts", alerts); 
        }
        catch (Exception e) {
            req.setAttribute("errMsg", ResourceBundleUtil.getString
                    ("fcm.CodeToDescriptionActions.getTxnFraudAlerts.errMsg.txt", Collections.list(req.getLocales())));
        	e.printStackTrace();
        }

        return mapping.findForward("showTxnFraudAlerts");
    }

    /**
     * Creats an integer if input parameter is valid. Returns null otherwise.
     * 
     * @param integer the string to convert to a number
     * @return newly created Integer or null
     */
    private Integer createInteger(String integer) {

        // isDigits accepts only digit characters, so signs, blanks and null yield null rather than
        // a parse error.
        if (NumberUtils.isDigits(integer)) {
            return Integer.valueOf(integer);
        }
        else {
            return null;
        }
    }
}
