package com.ralnoro.finserv.common.model.domain;

/**
 * An action that a transaction type allows (as listed by the type model).
 */
public class TransactionAction {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
