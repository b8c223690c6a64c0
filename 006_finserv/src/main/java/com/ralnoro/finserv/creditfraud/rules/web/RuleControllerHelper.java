/*
 * Reads the session's principal and builds lists of random-digit entries: each map from
 * RulesService gets a localized "label" resolved from its "i18NLabel" key, then the list is either
 * sorted by label or searched by "name" for one label. The locale field is kept apart from the
 * locale argument the list methods take.
 */
package com.ralnoro.finserv.creditfraud.rules.web;

import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RuleControllerHelper {

	/**
	 * Filled with the JVM default on first getLocale call when null; the list methods ignore it
	 * and use their own locale argument.
	 */
	private Locale locale = null;

	public RuleControllerHelper(Locale locale) {
		this.locale = locale;
	}

	public RuleControllerHelper() {
		this(null);
	}

	public AuthorizedPrincipal getAuthorizedPrincipal(HttpServletRequest request) {
		// getSession(false) creates no session, so the principal comes only from one already
		// holding "PRINCIPAL".
		return (AuthorizedPrincipal) request.getSession(false).getAttribute("PRINCIPAL");
	}

	public String getRandomDigitLabel(RulesService rulesService, ResourceBundleUtil resourceBundleUtil, Locale locale,
			String randomDigitName) throws ServiceException {

		String answer = null;
		List<Map<String, Object>> randomDigitList = doGetRandomDigitList(rulesService, resourceBundleUtil, locale);
		// The loop never stops early, so if several entries share the name the last one's label is
		// returned; null if none match.
		for (Map<String, Object> randomDigitMap : randomDigitList) {
			if (((String) randomDigitMap.get("name")).equals(randomDigitName)) {
				answer = (String) randomDigitMap.get("label");
			}
		}

		return answer;
	}

	public List<Map<String, Object>> getRandomDigitList(RulesService rulesService,
			ResourceBundleUtil resourceBundleUtil, Locale locale) throws ServiceException {
		List<Map<String, Object>> answer = doGetRandomDigitList(rulesService, resourceBundleUtil, locale);
		sortRandomDigitList(answer);
		return answer;
	}

	protected List<Map<String, Object>> doGetRandomDigitList(RulesService rulesService,
			ResourceBundleUtil resourceBundleUtil, Locale locale) throws ServiceException {
		List<Map<String, Object>> randomDigitList = rulesService.getRandomDigitList();
		// Writes the resolved text into the maps themselves; entries with no i18NLabel keep
		// whatever "label" they already had.
		for (Map<String, Object> randomDigitMap : randomDigitList) {
			String i18NLabel = (String) randomDigitMap.get("i18NLabel");
			if (i18NLabel != null) {
				randomDigitMap.put("label", resourceBundleUtil.getString(i18NLabel, locale));
			}
		}

		return randomDigitList;
	}

	protected Locale getLocale() {
		// Caches Locale.getDefault() on first use, so later calls return that value even if the
		// default changes.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	protected void setLocale(Locale locale) {
		this.locale = locale;
	}

	protected void sortRandomDigitList(List<Map<String, Object>> list) {
		Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {

			public int compare(Map<String, Object> map1, Map<String, Object> map2) {
				return ((String) map1.get("label")).compareTo((String) map2.get("label"));
			}
		};
		Collections.sort(list, comparator);
	}
}
