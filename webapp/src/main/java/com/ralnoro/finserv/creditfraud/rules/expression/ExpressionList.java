/*
 * Holds the top-level expressions in order, plus free string properties, and carries the JSON type
 * tag ExpressionList. toSasCode concatenates each child's SAS code in list order. getJsonString
 * and getExpressionListFromJson convert to and from JSON with a Jackson ObjectMapper and wrap any
 * failure in ExpressionException.
 */
package com.ralnoro.finserv.creditfraud.rules.expression;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.ObjectMapper;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type")
@JsonTypeName(value="ExpressionList")
public class ExpressionList {
	private Map<String,String> properties = new HashMap<>();

	private List<Expression> expressions = new LinkedList<>();

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
	
	/**
	 * Returns a new array each time, so changing the returned array leaves the list untouched.
	 */
	public Expression[] getExpressions() {
		return expressions.toArray(new Expression[0]);
	}

	public void setExpressions(Expression[] expressions) {
		// Clears and refills the existing list instead of replacing it, so the field keeps its
		// LinkedList.
		this.expressions.clear();
		this.expressions.addAll(Arrays.asList(expressions));
	}
	
	public void addExpression(Expression expression) {
		expressions.add(expression);
	}
	
	@JsonIgnore
	public String toFormattedString() throws ServiceException {

        return toSasCode();

	}

	@JsonIgnore
	public String toSasCode() throws ServiceException {
		StringBuilder sb = new StringBuilder();
		
		// No separator is added between children, so each child's code has to end its own
		// statement, as IfExpression does with end; and a newline.
		for(Expression exp : expressions) {
			sb.append(exp.toSasCode());
		}
		return sb.toString();
	}	
	
    @JsonIgnore
	public String getJsonString() throws ExpressionException {
		ObjectMapper om = new ObjectMapper();
        String result = null;
        try {
			result = om.writeValueAsString(this);
		} catch (Exception e) {
			throw new ExpressionException("Error converting Expression to Json",e);
		}	
        return result;
	}

	@JsonIgnore
	public static ExpressionList getExpressionListFromJson(String jsonString) throws ExpressionException {
		ObjectMapper om = new ObjectMapper();
		ExpressionList exp = null;
		// corrections for action elements
		//    actionId becomes id
		//    queueAction becomes alertAction
		if(jsonString.indexOf("\"actionId\"") >= 0) {
			jsonString = jsonString.replace("\"actionId\"", "\"id\"");
		}
		if(jsonString.indexOf("queueAction") >= 0) {
			jsonString = jsonString.replace("queueAction", "alertAction");
		}
		try {
        	exp = (ExpressionList) om.reader().withType(new ExpressionList().getClass()).readValue(jsonString);

		} catch (Exception e) {
			throw new ExpressionException("Invalid Json Expression",e);
		}	
        return exp;
	}


}
