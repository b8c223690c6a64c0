package com.ralnoro.finance.fraud.analysis.exceptions;

/**
 * Failure reading the SOR or TDR database. A component exception, so that component init
 * methods may pass it on.
 */
public class DbException extends ASComponentException {

	private static final long serialVersionUID = -2180938655238823125L;

	public DbException(String message) {
		super(message);
	}

	public DbException(String message, Throwable cause) {
		super(message, cause);
	}
}
