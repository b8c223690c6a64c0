package com.ralnoro.finserv.common.security.authentication.http;

/**
 * A request parameter (name and value) kept while the login page is shown, so that the original
 * request can be replayed after login.
 */
public class ParameterContent {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
