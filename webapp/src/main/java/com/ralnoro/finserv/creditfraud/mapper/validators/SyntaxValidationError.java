package com.ralnoro.finserv.creditfraud.mapper.validators;

/**
 * A validation error in rule code, located by row and position.
 *
 */
public class SyntaxValidationError extends ValidationError {

	/*
	 * The row, or line number associated with the validation error
	 */
	private final int row;

	/**
	 * The position in Row, or relative position in line of code, where this error occurred
	 */
	private final int position;

	/** The serialVersionUID. */
	private static final long serialVersionUID = 6668410917251434287L;

	/**
	 * @param row
	 * @param position
	 * @param error
	 * @param args
	 */
	public SyntaxValidationError( int row, int position, SyntaxCode error, Object ... args ) {
	    // Each argument becomes a string through String.valueOf, and the error is marked
	    // localizable.
	    super(error.errorCode, error.messageKey, args );
	    this.row = row;
	    this.position = position;
	}

	/**
	 * @param row
	 * @param position
	 * @param error
	 */
	public SyntaxValidationError( int row, int position, SyntaxCode error ) {
	    // With no arguments the message has no placeholder values; the error is still marked
	    // localizable.
	    super(error.errorCode, error.messageKey );
	    this.row = row;
	    this.position = position;
	}

	/**
	 * @param row
	 * @param position
	 * @param localizable
	 * @param error
	 * @param args
	 */
	public SyntaxValidationError( int row, int position, boolean localizable, SyntaxCode error, Object [] args ) {
		// The base constructor sets localizable to true and then applies this flag. When it is
		// false, getLocalizedMessage returns the raw message key.
		super(error.errorCode, localizable, error.messageKey, args );
	    this.row = row;
	    this.position = position;
	}

	/**
	 * @return the row of the error
	 */
	public int getRow() {
		return row;
	}

	/**
	 * @return the position within a row of the error
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * An enumeration to collect the various syntax validation errors and
	 * how they are represented to the UI
	 */
	public static enum SyntaxCode {
		/**
		 * Error codes repeat across groups; 1 is used for code length, encoding, multi-org and
		 * uninitialized variables. Only the message key tells the constants apart.
		 */
		LENGTH_MAX_CODE_LENGTH( 1, "rules.ruleSyntaxService.exceededMaxRuleCodeSize.fmt.txt" ),
		LENGTH_MAX_LINE_LENGTH( 2, "rules.ruleSyntaxService.exceededMaxRuleLineSize.fmt.txt" ),
		LENGTH_MAX_LINE_CODE_TRANSFORM_LENGTH( 3, "rules.ruleSyntaxService.exceededMaxRuleLineSizeAfterCodeTransformations.fmt.txt" ),
		CHARACTER_UNSUPPORTED_ENCODING( 1, "rules.ruleSyntaxService.unsupportedEncoding.fmt.txt" ),
		RULECONFIG_INVALID_MULTIORG( 1, "rules.ruleSyntaxService.ruleConfig.invalidMultiOrg.fmt.txt" ),
		RULECONFIG_INVALID_QUEUE( 2, "rules.ruleSyntaxService.ruleConfig.invalidQueue.fmt.txt" ),
		RULECONFIG_INVALID_ALERTTYPE( 3, "rules.ruleSyntaxService.ruleConfig.invalidAlertType.fmt.txt" ),
		RULECONFIG_INVALID_SEGMENT_COMPONENT( 4, "rules.ruleSyntaxService.ruleConfig.invalidSegmentComponents.fmt.txt" ),
		RULECODE_NOTINIT_LOCALVARIABLE( 1, "rules.ruleSyntaxService.notInitializedLocalVariable.fmt.txt" ),
		RULECODE_MULTIPLEUPDATES_VARIABLE( 2, "rules.ruleSyntaxService.variableWithMultipleUpdatesByRules.fmt.txt" );

		/**
		 * The message key that can be resolved to a localized message
		 */
		private final String messageKey;

		/**
		 * The error code raised from the rules syntax validation service.
		 */
		private final int errorCode;

		/**
		 * @param code the error code related to the constant
		 * @param key the resource bundle key to return a localized description
		 */
		SyntaxCode( int code, String key ) {
			this.errorCode = code;
			this.messageKey = key;
		}
	}
}
