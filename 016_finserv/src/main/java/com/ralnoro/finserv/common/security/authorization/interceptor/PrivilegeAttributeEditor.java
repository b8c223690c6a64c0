package com.ralnoro.finserv.common.security.authorization.interceptor;

import com.ralnoro.finserv.common.util.StringUtil;

import java.beans.PropertyEditorSupport;

import org.springframework.util.StringUtils;

/**
 * Converts a string representation of the privileges as text into a {@link PrivilegeAttribute}.
 * 
 */
public class PrivilegeAttributeEditor extends PropertyEditorSupport {
    private static final String ERROR_MESSAGE_PREFIX  = "\"";
    private static final String ERROR_MESSAGE_SUFFIX = "\"";

    /**
     * Currently accepted values are:
     * <ol>
     * <li>Priv1, Priv2, Priv3 - all privileges must match
     * <li>All(Priv1, Priv2, Priv3) - same as 1
     * <li>Any(Priv1, Priv2, Priv3) - any of the privileges must be present
     * </ol>
     * In addition these forms can be combined with an optional
     * <pre>"Error Message"</pre> clause to assign this custom error message
     * to any failure of the authorization check.
     */
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // Null or empty text yields a null value rather than an empty attribute.
        if (StringUtil.isEmpty(text)) {
            setValue(null);
        } else if ("*".equals(text)) {
            PrivilegeAttribute attr = new PrivilegeAttribute();
            attr.getPrivilegeNames().add(text);
            setValue(attr);
        } else {
            PrivilegeAttribute attr = new PrivilegeAttribute();
            String tokenString = text;
            if (StringUtils.startsWithIgnoreCase(text, "ANY(")) {
                // Only the ANY form clears require-all. ALL and bare lists keep the attribute's
                // default.
                attr.setRequireAllPrivileges(false);
                // Drops the 4-character prefix and the last character, e.g. "Any(A, B)" gives "A,
                // B".
                tokenString = text.substring(4, text.length() - 1);
            } else if (StringUtils.startsWithIgnoreCase(text, "ALL(")) {
                tokenString = text.substring(4, text.length() - 1);
            }
            String[] tokens = StringUtil.split(tokenString, ",");
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].trim();
                if (StringUtil.isEmpty(token)) {
                    throw new IllegalArgumentException("Illegal privilege attribute: Empty token.");
                }
                if ("*".equals(token)) {
                    throw new IllegalArgumentException("Illegal privilege attribute:" + text + ": * cannot be combined with other privileges.");
                }
                // A quoted token sets the error message instead of adding a privilege, e.g.
                // "Denied" in quotes gives Denied. A later quoted token replaces an earlier one.
                if (token.startsWith(ERROR_MESSAGE_PREFIX)) {
                    if (!token.endsWith(ERROR_MESSAGE_SUFFIX)) {
                        throw new IllegalArgumentException("Illegal privilege attribute token: [" + token +"]");
                    }
                    attr.setErrorMessage(
                        token.substring(ERROR_MESSAGE_PREFIX.length(), 
                                token.length() - ERROR_MESSAGE_SUFFIX.length()));
                } else {
                    attr.getPrivilegeNames().add(token);
                }
            }
            setValue(attr);
        }
    }
}
