/*
 * Holds configuration for the BBW checks. One field name is kept per BbwType, and flags set
 * whether case is ignored for some check kinds.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import static com.ralnoro.finance.fraud.engine.alert.meta.BbwType.*;
import static com.ralnoro.finance.fraud.engine.client.utils.Configurations.ensureNotNull;

public class BbwConfig {
    /**
     * Indexed by BbwType ordinal; several types share one field name, such as the score and
     * high-water-mark types for the same score number.
     */
    public final String[] bbwFieldNamesByBbwType = constructDefaultFieldNamesByBbwType();
    public boolean ignoreArdBbwCase;
    public boolean ignoreMerchantBbwCase;
    public boolean ignoreNotMerchantBbwCase;
    public boolean ignorePosBbwCase;
    public boolean ignoreSicBbwCase;
    public boolean ignoreNotSicBbwCase;

    /**
     * Fills one slot per enum constant. With assertions enabled, the loop fails if any constant
     * was given no default name.
     */
    private String[] constructDefaultFieldNamesByBbwType() {
        final BbwType[] bbwTypes = BbwType.values();
        final String[] rv = new String[bbwTypes.length];
        rv[BBW_AMT_GREATER_THAN.ordinal()] = "cmx_client_amt";
        rv[BBW_ARD.ordinal()] = "rrr_prelim_dec_code";
        rv[BBW_POS.ordinal()] = "ucm_pos";
        rv[BBW_HWM_1_INCREASE_BY.ordinal()] = "rrr_score_1";
        rv[BBW_HWM_2_INCREASE_BY.ordinal()] = "rrr_score_2";
        rv[BBW_HWM_3_INCREASE_BY.ordinal()] = "rrr_score_3";
        rv[BBW_HWM_4_INCREASE_BY.ordinal()] = "rrr_score_4";
        rv[BBW_SCORE_1_GREATER_THAN.ordinal()] = "rrr_score_1";
        rv[BBW_SCORE_2_GREATER_THAN.ordinal()] = "rrr_score_2";
        rv[BBW_SCORE_3_GREATER_THAN.ordinal()] = "rrr_score_3";
        rv[BBW_SCORE_4_GREATER_THAN.ordinal()] = "rrr_score_4";
        rv[BBW_MERCHANT.ordinal()] = "hct_term_cntry_code";
        rv[BBW_NOT_MERCHANT.ordinal()] = "hct_term_cntry_code";
        rv[BBW_SIC.ordinal()] = "hct_mer_mcc";
        rv[BBW_NOT_SIC.ordinal()] = "hct_mer_mcc";
        for (BbwType bbwType : bbwTypes)
            assert rv[bbwType.ordinal()] != null : bbwType;
        return rv;
    }

    /**
     * Rejects a null name, so every slot keeps a name; a later call for the same type replaces the
     * earlier one.
     */
    public void setBbwFieldName(BbwType bbwType, String fieldName) {
        ensureNotNull("fieldName", fieldName);
        bbwFieldNamesByBbwType[bbwType.ordinal()] = fieldName;
    }

    public void setIgnoreArdBbwCase(boolean ignoreArdBbwCase) {
        this.ignoreArdBbwCase = ignoreArdBbwCase;
    }

    public void setIgnoreMerchantBbwCase(boolean ignoreMerchantBbwCase) {
        this.ignoreMerchantBbwCase = ignoreMerchantBbwCase;
    }

    public void setIgnoreNotMerchantBbwCase(boolean ignoreNotMerchantBbwCase) {
        this.ignoreNotMerchantBbwCase = ignoreNotMerchantBbwCase;
    }

    public void setIgnorePosBbwCase(boolean ignorePosBbwCase) {
        this.ignorePosBbwCase = ignorePosBbwCase;
    }

    public void setIgnoreSicBbwCase(boolean ignoreSicBbwCase) {
        this.ignoreSicBbwCase = ignoreSicBbwCase;
    }

    public void setIgnoreNotSicBbwCase(boolean ignoreNotSicBbwCase) {
        this.ignoreNotSicBbwCase = ignoreNotSicBbwCase;
    }
}
