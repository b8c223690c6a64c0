/*
 * Decides whether sensitive data is masked on this request, using two privileges and an optional
 * "mask" override. Both results are stored as "true"/"false" strings in request attributes, and
 * the method returns true when masking applies.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

import jakarta.servlet.http.HttpServletRequest;

public class MaskingWebUtil {
    public static boolean configureRequest(final HttpServletRequest req) throws ApplicationException {
        AuthorizationManager authorizationManager = getAuthorizationManager();
        boolean viewSensitiveData = authorizationManager.isAuthorizedForPrivilege("VWSENSDATA");
        boolean revealSensitiveData = authorizationManager.isAuthorizedForPrivilege("RVSENSDATA");

        String maskParam = req.getParameter("mask");
        String maskHeader = req.getHeader("mask");
        String userRequestedMasking = "true";
        // A "false" in either the parameter or the header turns masking off. Any other value, or
        // no value, keeps it on.
        if ("false".equals(maskParam) || "false".equals(maskHeader)) {
            userRequestedMasking = "false";
        }

        //Override the masking attribute if user has VWSENSDATA privilege
        String mask = "true";
        // A user with neither privilege stays masked with no reveal link, whatever the request
        // asks.
        String displayRevealLink = "false";

        // VWSENSDATA takes precedence: the data is shown unmasked and no reveal link is offered.
        if (viewSensitiveData) {
            mask = "false";
            displayRevealLink = "false";
            System.out.println("viewSensitiveData is " + viewSensitiveData + "mask is " + mask);
        } else if (revealSensitiveData) {
            // A reveal-only user gets masking as requested, with the link shown only while masked.
            // With no override, mask and link are both "true"; with mask=false, both are "false".
            mask = userRequestedMasking;
            displayRevealLink = userRequestedMasking;
            System.out.println("revealSensitiveData is " + revealSensitiveData + "mask is " + mask);
        }

        System.out.println("mask is " + mask);
        req.setAttribute("mask", mask);
        req.setAttribute("displayRevealLink", displayRevealLink);

        // Returns true exactly when the mask attribute is "true".
        return "true".equals(mask);
    }

    private static AuthorizationManager getAuthorizationManager() {
        return (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean
            ("authorizationManager");
    }

    private MaskingWebUtil() {
    }
}
