package com.ralnoro.finserv.creditfraud.rules.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import javax.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Looks up and sorts the random digit entries supplied by RulesService, resolving each entry's
 * display label from the resource bundle.
 */
public class RuleControllerHelper {

    /**
     * Current locale (user's browser language)
     */
    private Locale locale = null;

    public RuleControllerHelper(Locale locale) {
        this.locale = locale;
    }

    public RuleControllerHelper() {
        this(null);
    }

    /**
     *  Retrieves the AuthorizedPrincipal otherwise known as current User
     */
    public AuthorizedPrincipal getAuthorizedPrincipal(HttpServletRequest request) {
        if (request.getSession(false) == null) {
            // a REST request signed in with Basic authentication has no session: its user is the
            // principal the authentication put on this thread
            try {
                AuthorizationManager authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
                return authorizationManager.createPrincipal(authorizationManager.getUsername(), false);
            } catch (AuthorizationException e) {
                throw new IllegalStateException(e);
            }
        }
        return (AuthorizedPrincipal) request.getSession(false).getAttribute("PRINCIPAL");
    }

    /**
     * Get randomDigit label from a code.
     * @param rulesService of type RulesService
     * @param resourceBundleUtil of type ResourceBundleUtil
     * @param locale of type locale
     * @param randomDigitName of type String
     * @return String (containing label corresponding to code)
     * @throws ServiceException
     */
    public String getRandomDigitLabel(RulesService rulesService, ResourceBundleUtil resourceBundleUtil, Locale locale, String randomDigitName) throws ServiceException {
        String answer = null;
        // The unsorted list is enough here, because a lookup by name does not depend on order.
        List<Map<String, Object>> randomDigitList = doGetRandomDigitList(rulesService, resourceBundleUtil, locale);
        for (Map<String, Object> randomDigitMap : randomDigitList) {
            // There is no break, so if several entries share the name, the last one's label wins.
            // The result is null when no entry matches.
            if (((String) randomDigitMap.get("name")).equals(randomDigitName)) {
                answer = (String) randomDigitMap.get("label");
            }
        }
        return answer;
    }

    /**
     * Retrieves the list of randomDigits, along with the label corresponding to the code
     *
     * @param rulesService
     * @param resourceBundleUtil
     * @param locale
     * @return
     * @throws ServiceException
     */
    public List<Map<String, Object>> getRandomDigitList(RulesService rulesService, ResourceBundleUtil resourceBundleUtil, Locale locale) throws ServiceException {
        List<Map<String, Object>> answer = doGetRandomDigitList(rulesService, resourceBundleUtil, locale);

        // Must run after the labels are filled in, because the comparator reads "label".
        sortRandomDigitList(answer);

        return answer;
    }

    /**
     * Get a list of randomDigit codes, and the label corresponding to each code.
     * @param rulesService Of type RulesService
     * @param resourceBundleUtil of type ResourceBundleUtil
     * @param locale Of type locale
     * @return List
     * @throws ServiceException
     */
    protected List<Map<String, Object>> doGetRandomDigitList(RulesService rulesService, ResourceBundleUtil resourceBundleUtil, Locale locale) throws ServiceException {
        List<Map<String, Object>> randomDigitList = rulesService.getRandomDigitList();

        // For each element (type)...
        for (Map<String, Object> randomDigitMap : randomDigitList) {

            // Get the i18n label...
            String i18NLabel = (String) randomDigitMap.get("i18NLabel");
            if (i18NLabel != null) {
                // Set the label property
                randomDigitMap.put("label", resourceBundleUtil.getString(i18NLabel, locale));
            }
        }

        return randomDigitList;
    }

    /**
     * @return current locale (user's browser language)
     */
    protected Locale getLocale() {
        // A null locale, including the one set by the no-argument constructor, becomes the JVM
        // default on first use and is stored from then on.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * @param locale Locale
     */
    protected void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Sort the list of randomDigit codes, based on the label corresponding to
     * each code
     * @param randomDigitList of type List
     */
    protected void sortRandomDigitList(List<Map<String, Object>> randomDigitList) {

        Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> ruleItem1, Map<String, Object> ruleItem2) {
                // Every entry must carry a String "label". String.compareTo is case-sensitive, so
                // "Zeta" sorts before "alpha".
                return ((String) ruleItem1.get("label")).compareTo((String) ruleItem2.get("label"));
            }
        };

        // Sorts the caller's list in place. The sort is stable, so entries with equal labels keep
        // the service's order.
        Collections.sort(randomDigitList, comparator);

    }
}
