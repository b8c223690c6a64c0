package com.ralnoro.finance.fraud.engine.alert.meta;

/**
 * Each rule can be in a possible set of rule_state(s).
 */
public enum RuleState {
    /**
     * Names must match fcm_build_package.state text exactly, since RuleInfo parses it with
     * valueOf.
     */
    Archive,
    Testing,
    Trash,
    Deactivated,
    Coding,
    Production
}
