package com.ralnoro.finance.fraud.engine.meta;

/**
 * The Process Indicator column stores how a sender wants XAMS to handle a message.
 */
public enum ProcessIndicator {
	/** Request on this line is an online, detection request, responses to be persisted asynchronously */
	RQ_OD_PR_ASYNC("A"),
	/** Request on this line is for BPI */
	PR_BPI("B"),
	/** Request on this line is from a controller */
	RQ_CNTL_PR_SYNC("C"),
	/** Request on this line is an online, detection request */
	RQ_OD_PR_EX_ODSC("E"),
	/** Request on this line is for SAF */
	PR_SAF("F"),
	/** Request on this line is not an online, detection request, responses to be persisted asynchronously */
	RQ_NOD_PR_ASYNC("N"),
	/** Request on this line is an online, detection request, responses to be persisted synchronously */
	RQ_OD_PR_SYNC("S"),
	/** Request on this line is an online, detection request (timeout) */
	RQ_OD_PR_TO("T"),
	/** Request on this line is not an online, detection request, responses to be persisted in batch */
	RQ_BAT_PR_ASYNC("Y");

	/**
	 * Both forms hold the same letter, the string for text fields and the char for single-byte
	 * compares.
	 */
	public final String	stringValue;
	public final char charValue;

	/**
	 * The assertion runs only with -ea; with a longer value, charValue silently keeps just the
	 * first character.
	 */
	private ProcessIndicator(String value) {
		assert value.length()==1;
		stringValue = value;
		charValue = value.charAt(0);
	}
}
