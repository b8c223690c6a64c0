/*
 * Kinds of BBW checks; each constant's ordinal indexes the field-name array in BbwConfig, so each
 * constant needs a default there.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

public enum BbwType {

    BBW_HWM_1_INCREASE_BY,
    BBW_HWM_2_INCREASE_BY,
    BBW_HWM_3_INCREASE_BY,
    BBW_HWM_4_INCREASE_BY,
    BBW_SCORE_1_GREATER_THAN,
    BBW_SCORE_2_GREATER_THAN,
    BBW_SCORE_3_GREATER_THAN,
    BBW_SCORE_4_GREATER_THAN,
    BBW_AMT_GREATER_THAN,
    BBW_MERCHANT,
    BBW_NOT_MERCHANT,
    BBW_SIC,
    BBW_NOT_SIC,
    BBW_ARD,
    BBW_POS,

}
