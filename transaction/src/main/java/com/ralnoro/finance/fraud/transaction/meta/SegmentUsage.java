package com.ralnoro.finance.fraud.transaction.meta;

/**
 * The rule engines that read segments of a message API: the online scoring engine's rules and
 * the alert generation engine's rules.
 */
public enum SegmentUsage {
    OSE_RULES, AGE_RULES
}
