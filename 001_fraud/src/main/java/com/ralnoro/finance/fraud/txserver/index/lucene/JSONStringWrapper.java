/*
 * Carries text that is already JSON so that Jackson emits it unchanged through its serializer
 * instead of as a quoted string.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect
@JsonSerialize(using = JSONStringWrapperSerializer.class)
public class JSONStringWrapper {
	private String str;

	public JSONStringWrapper(String str) {
		this.str = str;
	}

	@Override
	public String toString() {
		return this.str;
	}

}
