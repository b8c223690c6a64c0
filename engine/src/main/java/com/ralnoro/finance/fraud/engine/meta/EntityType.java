package com.ralnoro.finance.fraud.engine.meta;

/**
 * An Entity Type is used to differentiate multiple sets of identity fields present in a transaction.
 * Each value is a single letter, used as is for SQL, XAMS and the alerted entity.
 */
public enum EntityType {
	/** Account */
	A,
	/** Beneficiary */
	B,
	/** Customer */
	C,
	/** Device */
	D,
	/** Household */
	H,
	/** Merchant */
	M,
	/** Branch/ATM/Store location */
	O,
	/** Plastic/Card */
	P,
	R,
	/** Terminal */
	T,
	X,
	/** Wire */
	W;

	/**
	 * Cached count of constants, for tables indexed by ordinal.
	 */
	public static final int valueCount = values().length;

	public final String sqlValue;
	public final String xamsValue;
	public final String alertedEntityValue;

	/**
	 * SQL, XAMS and alerted-entity values are all the constant name; the assertion (only with -ea)
	 * keeps it one letter.
	 */
	private EntityType() {
		sqlValue = name();
		xamsValue = name();
		alertedEntityValue = name();
		assert sqlValue.length()==1;
	}
}
