package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.common.constants.AppConstants;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.util.CodeToDescriptionConverter;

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
 * Provides actions that translate codes into descriptions and look up
 * rules fired and fraud alerts for transactions.
 */
public class CodeToDescriptionActions extends DispatchAction {

    private static final Log log = LogFactory.getLog(CodeToDescriptionActions.class);

    private CodeToDescriptionConverter _codeToDescriptionConverter;

    private AppRegistry _appRegistry;

    /**
     * Letters accepted as entity types by getRulesFired.
     */
    private final String ENTITY_TYPES = "ABCHMOPRTWX";

    /**
     * Both beans are looked up once per action instance, not once per request.
     */
    public CodeToDescriptionActions() {
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _codeToDescriptionConverter = (CodeToDescriptionConverter) _appRegistry.getBean("codeToDescriptionConverter");
    }

    /**
     * Takes a code and returns its description.
     */
    public ActionForward getDescription(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        // Forward name; requests from the queue page go to "q_success" instead.
        String success = "success";
        String caller = req.getParameter("callingPage");
        if (caller != null && "queuePage".equals(caller))
            success = "q_success";

        String type = req.getParameter("type");
        String code = req.getParameter("code");
        String parentCode = req.getParameter("parentCode");
        // These start empty so the page always gets all three attributes, even when the lookup
        // fails.
        String desc = "";
        String valid = "";
        String invalid = "";

        // On the queue page a missing "code" parameter throws NullPointerException here; it is
        // caught below and only errMsg is added.
        try {
            // Get the description for one code OR for many using ; or space as delimiter
            if ("queuePage".equals(caller)) {
                // replace , or space in codes w/ semicolon (;)
                code = code.replaceAll(",", ";");
                // After both replacements ";" is the only delimiter, so "A1, B2" becomes "A1;;B2"
                // and splits into "A1", "" and "B2". Trailing empty tokens are dropped by split.
                code = code.replaceAll(" ", ";");
                String[] manyCodes;
                manyCodes = code.split(";");
                // For many codes, desc ends up holding only the last code's description.
                for (int i = 0; i < manyCodes.length; i++) {
                    desc = _codeToDescriptionConverter.getDescription(type, parentCode, manyCodes[i].trim(), AppConstants.DEFAULT_LOCALE);
                    // Codes without a description go to invalid and the rest to valid, joined with
                    // " ; ". A code already in the list, ignoring case, is not added again.
                    // Pattern.quote makes regex characters in a code match literally. The match is
                    // on whole entries, so "AB" is still added once "ABC" is listed; empty codes are skipped.
                    if (desc == null)
                        if ("".equals(invalid))
                            invalid = manyCodes[i].trim();
                        else if (!invalid.matches("(?i)(.* ; )?" + Pattern.quote(manyCodes[i].trim()) + "( ; .*)?") && manyCodes[i].trim().length() > 0)
                            invalid += " ; " + manyCodes[i].trim();
                        else {
                            // do nothing
                        }
                    else if ("".equals(valid))
                        valid = manyCodes[i].trim();
                    else if (!valid.matches("(?i)(.* ; )?" + Pattern.quote(manyCodes[i].trim()) + "( ; .*)?") && manyCodes[i].trim().length() > 0)
                        valid += " ; " + manyCodes[i].trim();
                    else {
                        /* do nothing */
                    }
                }
            } else
                desc = _codeToDescriptionConverter.getDescription(type, parentCode, code, AppConstants.DEFAULT_LOCALE);

        } catch (RuntimeException e) {
            // display the error message
            req.setAttribute("errMsg", ResourceBundleUtil.getString("fcm.CodeToDescriptionActions.getDescription.errMsg.txt", Collections.list(req.getLocales())));
            e.printStackTrace();
        }

        // Set after any failure too, holding whatever was gathered before it.
        req.setAttribute("desc", desc);
        req.setAttribute("invalid", invalid);
        req.setAttribute("valid", valid);
        // obj and notInBoth are echoed back only when the request carries them.
        if (req.getParameter("obj") != null)
            req.setAttribute("obj", req.getParameter("obj"));
        if (req.getParameter("notInBoth") != null)
            req.setAttribute("notInBoth", req.getParameter("notInBoth"));
        return (mapping.findForward(success));
    }

    /**
     * Get the rules fired for a transaction
     */
    public ActionForward getRulesFired(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        // Any failure, including the two checks below, is shown through errMsg on the same
        // forward.
        try {
            // must be A,B,C,H,M,O,P,R,T,W,X
            String entityType = req.getParameter("entityType");
            // A null entityType makes contains throw, and that exception lands in the catch below.
            if (! ENTITY_TYPES.contains(entityType)) 
                throw new Exception("incorrect entity type: " + (entityType==null ? "empty" : entityType));
            
            // must be four letters or digits
            String tranName = req.getParameter("tranName");
            // Requires exactly four ASCII letters or digits. The null test runs first so matches
            // is never called on null.
            if (tranName == null || (tranName.length() == 0) || ! tranName.matches("^[a-zA-Z0-9]{4}$"))
                throw new Exception("incorrect entity type: " + (tranName==null ? "empty" : tranName));
            
            String tranID = req.getParameter("tranID");
            
            List<Map<String, String>> allRulesFired = _codeToDescriptionConverter.getRulesFired(entityType, tranName, tranID);
            req.setAttribute("rulesFired", allRulesFired);
        } catch (Exception e) {
            // display the error message
            req.setAttribute("errMsg", ResourceBundleUtil.getString("fcm.CodeToDescriptionActions.getRules.errMsg.txt", Collections.list(req.getLocales())));
            e.printStackTrace();
        }

        return (mapping.findForward("showRulesFired"));
    }

    /**
     * Get fraud alert details for a transaction
     * 
     * @return forward name
     */
    public ActionForward getTxnFraudAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        try {

            // alertIDs is a comma-separated list such as "12,15", which becomes ["12","15"] before
            // conversion to Long.
            String alertIDs = req.getParameter("alertIDs");
            // A missing parameter is reported through errMsg like any other failure.
            if (alertIDs == null)
                throw new NavigationException();

            List<Long> alertIDList = ListUtil.convertItemsToNewType(Arrays.asList(alertIDs.split(",")), Long.class);
            List<Map<String, Object>> alerts = _codeToDescriptionConverter.getTxnFraudAlerts(alertIDList);
            req.setAttribute("alerts", alerts);
        } catch (Exception e) {
            // display the error message
            req.setAttribute("errMsg", ResourceBundleUtil.getString("fcm.CodeToDescriptionActions.getTxnFraudAlerts.errMsg.txt", Collections.list(req.getLocales())));
            e.printStackTrace();
        }

        return (mapping.findForward("showTxnFraudAlerts"));
    }

    /**
     * isDigits accepts only non-empty, unsigned digit strings, so null, "" and "-5" give null. A
     * digit string above Integer.MAX_VALUE, such as "9999999999", still makes valueOf throw.
     */
    private Integer createInteger(String integer) {
        if (NumberUtils.isDigits(integer)) {
            return Integer.valueOf(integer);
        }
        return null;
    }
}
