/*
 * Reason codes of at most four characters, each paired with a description meant for people reading
 * errors. NONE carries empty strings, while the others use either a four-letter mnemonic or four
 * digits.
 */
package com.ralnoro.finance.fraud.engine.client;

public enum SmhReasonCode
{
	// ===============================================================

	// codes are at most 4 characters

	NONE				("",		""),
	MISSING_MULTI_ORG	("NORG",	"The server configuration requires smh_multi_org_name to have a value."),
	INVALID_SMH_MULTI_ORG_NAME	("BORG",
	"Invalid smh_multi_org_name value."),
	/**
	 * For MSEG and BFLD the companion info code carries the segment or field name, so callers set
	 * both.
	 */
	MISSING_SEGMENT		("MSEG",	"A required segment is not present. smh_info_code holds the needed segment name."),
	BAD_FIELD_VALUE		("BFLD",	"A field has invalid value. smh_info_code holds the field name (trimmed to fit). See the server log for details."),
	NO_MODEL			("NMDL",	"The server configuration requires a model but the provided multiorg has none assigned."),
	INTERNAL			("ERRR",	"An internal server error occurred. See the server log for details."),
	SAS_ERROR			("5857",	"A SAS/OSE error occurred. See the server log for details."),
	DNX_ERROR			("5631",	"Unexpected DNX error."),
	DNX_INVALID_ENTITY_TYPE		("5632",	"dnx_entity_type requires a value."),
	DNX_INVALID_FROM_KEY		("5634",	"dnx_trf_from_entity_key requires a value."),
	DNX_INVALID_TO_KEY			("5635",	"dnx_trf_to_entity_key requires a value."),
	DNX_NO_EXISTING_ROW			("5637",	"dnx_action is PURGE and the record does not exist."),
	DNX_EXISTING_ROW			("5641",	"dnx_action is MOVE or COPY and the record already exists.")
	;

	// ===============================================================

	public final String code, description;

	// ===============================================================

	SmhReasonCode(final String code, final String desc){
		// The length check runs only with assertions enabled; otherwise a longer code would be
		// accepted silently.
		assert code.length() <= 4;

		this.code = code;
		description = desc;
	}

	// ===============================================================
}
