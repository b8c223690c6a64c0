/*
 * Holds an expression's template id, its argument list and an expression id that may be set later.
 * The key string is built once in the constructor and serves as both getCompareString and
 * toString.
 */
package com.ralnoro.finserv.creditfraud.ags.highlights;

import java.util.ArrayList;
import java.util.List;

public class ExpressionArgs {

	public volatile long expressionId;
	public final long templateId;
	public final List<String> arguments;
	
	private final String compareString;
	
	/**
	 * Id-only form: template 0 with null arguments, so its key is "tid=0||args=".
	 */
	public ExpressionArgs(long expressionId) {
		this(0, null);
		this.expressionId = expressionId;
	}
	
	public ExpressionArgs(long templateId, List<String> arguments) {
		
		this.templateId = templateId;
		this.arguments = arguments;
		
		// For template 7 with arguments ["a","b"] the key is "tid=7||args=a||b||".
		StringBuilder sb = new StringBuilder();
		sb.append("tid=" + templateId + "||");
		sb.append("args=");
		if (arguments != null) {
			for (String arg : arguments)
				sb.append(arg + "||");
		}
		this.compareString = sb.toString();
	}

	public String getCompareString() {
		return compareString;
	}

	public long getExpressionId() {
		return expressionId;
	}
	
	public void setExpressionId(long expressionId) {
		this.expressionId = expressionId;
	}
	
	public List<String> getArguments() {
		return (this.arguments != null ? this.arguments : new ArrayList<String>());
	}
	
	public long getTemplateId() {
		return templateId;
	}

	public String toString() {
		return compareString;
	}
}
