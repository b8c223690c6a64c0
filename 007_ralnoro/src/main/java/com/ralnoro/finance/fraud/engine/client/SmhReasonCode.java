package com.ralnoro.finance.fraud.engine.client;

/**
 * Reason codes the SMH can use to indicate errors in SmartServer submissions.
 */
public enum SmhReasonCode
{
    /**
     * No error.
     */
    NONE("", ""),

    /**
     * The configuration requires smh_multi_org_name to have a value.
     */
    MISSING_MULTI_ORG("NORG", "The server configuration requires smh_multi_org_name to have a value."),

    /**
     * The value of smh_multi_org_name is unknown to the server.
     */
    INVALID_SMH_MULTI_ORG_NAME("BORG", "Invalid smh_multi_org_name value."),

    /**
     * A required segment is not present in the transaction.
     */
    MISSING_SEGMENT("MSEG", "A required segment is not present. smh_info_code holds the needed segment name."),

    /**
     * At least one field has a bad value or invalid length.
     */
    BAD_FIELD_VALUE("BFLD",
        "A field has invalid value. smh_info_code holds the field name (trimmed to fit). See the server log for details."),

    /**
     * The multiorg has no model and the configuration does not allow
     * plain message passing.
     */
    NO_MODEL("NMDL", "The server configuration requires a model but the provided multiorg has none assigned."),

    /**
     * An internal server error.
     */
    INTERNAL("ERRR", "An internal server error occurred. See the server log for details."),

    /**
     * An error occurred in the SMH's SAS session.
     */
    SAS_ERROR("5857", "A SAS/OSE error occurred. See the server log for details."),

    /**
     * The MEH is disabled so the TXN_CALLRESULT segment cannot be populated.
     */
    NO_MEH("NMEH", "The MEH is disabled."),

    /**
     * An error occurred executing DNX.
     */
    DNX_ERROR("5631", "Unexpected DNX error."),

    /**
     * The value of dnx_entity_type is invalid.
     */
    DNX_INVALID_ENTITY_TYPE("5632", "dnx_entity_type requires a value."),

    /**
     * dnx_trf_from_entity_key requires a value.
     */
    DNX_INVALID_FROM_KEY("5634", "dnx_trf_from_entity_key requires a value."),

    /**
     * dnx_trf_to_entity_key requires a value.
     */
    DNX_INVALID_TO_KEY("5635", "dnx_trf_to_entity_key requires a value."),

    /**
     * dnx_action is PURGE and dnx_trf_from_entity_key points to a
     * non-existent row.
     */
    DNX_NO_EXISTING_ROW("5637", "dnx_action is PURGE and the record does not exist."),

    /**
     * dnx_action is MOVE or COPY and dnx_trf_to_entity_key points to an
     * existing row.
     */
    DNX_EXISTING_ROW("5641", "dnx_action is MOVE or COPY and the record already exists.");

    /**
     * Codes are either letter mnemonics or digit strings, and each must fit in 4 characters. NONE
     * uses empty strings.
     */
    private SmhReasonCode(String code, String desc)
    {
        // Checked only when assertions are enabled, so a longer code is otherwise accepted.
        assert code.length() <= 4;
        this.code = code;
        this.description = desc;
    }

    /**
     * The SMH's code for this type of error.
     */
    public final String code;

    /**
     * A textual description of this error.
     */
    public final String description;
}
