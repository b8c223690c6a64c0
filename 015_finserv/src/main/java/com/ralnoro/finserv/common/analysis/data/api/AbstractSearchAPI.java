/*
 * Gives search API subclasses a helper that writes "?" before the first query attribute and "&"
 * before each later one.
 */
package com.ralnoro.finserv.common.analysis.data.api;

public abstract class AbstractSearchAPI implements SearchAPI {

	protected boolean appendAttributeDelim(boolean firstAttribute,
			StringBuilder builder) {
		boolean isFirstAttribute = firstAttribute;
        if (firstAttribute) {
            builder.append("?");
        } else {
            builder.append("&");
        }
        // The result is always false, so a caller that feeds it back in gets "?" once, then "&"
        // for every later attribute.
        isFirstAttribute = false;
		return isFirstAttribute;
	}

}
