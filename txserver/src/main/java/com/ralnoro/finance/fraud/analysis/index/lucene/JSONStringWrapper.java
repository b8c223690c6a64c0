/*
 * Holds a string that JSONStringWrapperSerializer writes out raw, so the string must already be
 * valid JSON.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonAutoDetect
@JsonSerialize(using = JSONStringWrapperSerializer.class)
public class JSONStringWrapper {
	private String str;
	

	public JSONStringWrapper(String str) {
		this.str = str;
	}
	
	public String toString() {
		return str;
	}
	

}
