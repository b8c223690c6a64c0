/*
 * Builds locale-labelled lists of random-digit entries for the rule web controllers, and reads the
 * signed-in principal from the session. Each entry is a map from RulesService.
 * doGetRandomDigitList puts a "label" resolved from the entry's "i18NLabel" bundle key, where one
 * is present. getRandomDigitList then sorts the entries by that label, while getRandomDigitLabel
 * scans them unsorted for a matching "name".
 */
package com.ralnoro.finserv.creditfraud.rules.web;

import com.gemstone.bp.edu.emory.mathcs.backport.java.util.Collections;
import com.ralnoro.finserv.common.security.authorization.AuthorizedPrincipal;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RuleControllerHelper {

	public AuthorizedPrincipal getAuthorizedPrincipal(HttpServletRequest request) {
		// getSession(false) does not create a session, so a session must already exist.
		return (AuthorizedPrincipal) request.getSession(false).getAttribute("PRINCIPAL");
	}

	public String getRandomDigitLabel(RulesService rulesService, Locale locale, String randomDigitName) throws ServiceException {
		String answer = null;
		// The loop never breaks early, so when names repeat the last match wins, and it returns
		// null when nothing matches.
		for(Map<String, Object> randomDigitMap : doGetRandomDigitList(rulesService, locale) ) {
			if ( ((String) randomDigitMap.get("name")).equals(randomDigitName) ) {
				answer = (String) randomDigitMap.get("label");
			}
		}
		return answer;
	}

	public List<Map<String, Object>> getRandomDigitList(RulesService rulesService, Locale locale) throws ServiceException {
		List<Map<String, Object>> answer = doGetRandomDigitList(rulesService, locale);
		sortRandomDigitList(answer);
		return answer;
	}

	protected List<Map<String, Object>> doGetRandomDigitList(RulesService rulesService, Locale locale) throws ServiceException{
		List<Map<String,Object>> randomDigitList = rulesService.getRandomDigitList();
		for (Map<String,Object> randomDigitMap : randomDigitList ) {
			String i18NLabel = (String) randomDigitMap.get("i18NLabel");
			// Entries without an i18NLabel keep any "label" the service already set.
			if (i18NLabel != null)
				randomDigitMap.put("label", ResourceBundleUtil.getString(i18NLabel, locale));
		}
		return randomDigitList;
	}

	protected void sortRandomDigitList(List<Map<String, Object>> list) {
		Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> map1, Map<String, Object> map2) {
				// Compares labels lexically, in ascending order, so every entry needs a non-null
				// String label.
				return ((String) map1.get("label")).compareTo((String) map2.get("label"));
			}
		};
		// Sorts in place, reordering the list returned by the service.
		Collections.sort(list, comparator);
	}
}
