/*
 * Lets the user reach the rules view only when the current session holds a non-empty "buList" of
 * business units. Otherwise it throws an ApplicationException carrying the localized alert key.
 * execute is overridden directly, so the dispatch-by-parameter behaviour of the parent class is
 * not used here.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Rules View Action that shows the rules view only when the session holds
 * business units
 * 
 */
public class RulesViewAction extends DispatchAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Passing false means no new session is created; the existing session supplies the
		// business unit list.
		HttpSession session = req.getSession(false);
		List<BusinessUnitItem> tenantBuList = (ArrayList<BusinessUnitItem>) session
				.getAttribute("buList");

		if (tenantBuList == null || tenantBuList.isEmpty()) {
			throw new ApplicationException(new ResourceEntry(
					"rules.businessUnits.alert1.txt"));
		}
		ActionForward forward = mapping.findForward("view");
		return forward;
	}

}
