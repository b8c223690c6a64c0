package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;

import java.util.Enumeration;
import java.util.Locale;

/**
 * Builds resource keys of the form rules.<kind>.<name>.txt and resolves them for the given
 * locales.
 */
public class RuleResourceUtil {

    public static String getLocalizedState(Workflow workflow,
    		Enumeration<Locale> locales) {        
        // The state is trimmed so surrounding spaces do not change the key.
        return AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("rules.ruleState." + workflow.getState().trim() + ".txt",locales);
    }
    
    public static String getLocalizedRuleType(RuleItem rule, Enumeration<Locale> locales) {
        return getLocalizedRuleType(rule.getRuleType(), locales);
    }

    public static String getLocalizedRuleType(RuleType ruleType, Enumeration<Locale> locales) {
        // Uses the rule type name, trimmed the same way.
        return AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("rules.ruleType." + ruleType.getName().trim() + ".txt", locales);
    }	

    
    /**
     * Returns a localized version of the execution order type for the specified rule item.
     * @param rule The rule for which the localized execution order type should be returned.
     * @param locales The Locales that contain the language definition to use when returning the execution order type string.
     */
    public static String getLocalizedExecuationOrderType(RuleItem rule, Enumeration<Locale> locales) {
    	// Codes missing from the type map get the unknown text instead of being converted by
    	// valueOf.
    	if (RuleItemImpl.RuleExecutionOrderType.toMap().containsKey(rule.getExecutionOrderType())) {
    		return (AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("rules.ruleExecutionOrderType." + RuleItemImpl.RuleExecutionOrderType.valueOf(rule.getExecutionOrderType().intValue()).getName() + ".txt",locales));
    	}
    	else
    	{
    		return (AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("rules.ruleExecutionOrderType.unknown.txt",locales));
    	}
    }
    
}
