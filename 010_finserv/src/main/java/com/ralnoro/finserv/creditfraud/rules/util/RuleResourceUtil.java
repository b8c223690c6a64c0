package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;

import java.util.Enumeration;
import java.util.Locale;

/**
 *  Rule utility class; for converting ResourceBundle local values to external values.
 */
public class RuleResourceUtil
{
    /**
     * Retrieve the locale-specific string of this rules' state.
     * @param locales The enumeration of locales to be used.
     * @param workflow The Workflow that we wish to the locale-specific text of.
     * @return The localize string value of the workflow state.
     */
    public static String getLocalizedState(Workflow workflow, Enumeration<Locale> locales)
    {
        // The state is trimmed into the key, so " Active " looks up rules.ruleState.Active.txt. A
        // null workflow or state throws NullPointerException.
        String state = workflow.getState();
        return  ResourceBundleUtil.getString("rules.ruleState." + state.trim() + ".txt",
                 locales);
    }


    /**
     * Return the localized descriptive name for the rule type.
     * @param rule the rule whose type is described.
     * @param locales the enumeration of locales in order of preference. Typically this is returned 
     *                  by request.getLocales().
     * @return the localized descriptive name for the rule type.
     */
    public static String getLocalizedRuleType(RuleItem rule, Enumeration<Locale> locales)
    {
        // Delegates to the RuleType overload, so the rule's type must be non-null.
        return getLocalizedRuleType(rule.getRuleType(), locales);
    }

    /**
     * Return the localized descriptive name for the rule type.
     * @param ruleType the rule type to describe.
     * @param locales the enumeration of locales in order of preference. Typically this is returned 
     *                  by request.getLocales().
     * @return the localized descriptive name for the rule type.
     */
    public static String getLocalizedRuleType(RuleType ruleType, Enumeration<Locale> locales)
    {
        // Uses the same key pattern as the state: rules.ruleType.<trimmed name>.txt. The rule type
        // and its name must be non-null.
        return  ResourceBundleUtil.getString("rules.ruleType." + ruleType.getName().trim() + ".txt",
                 locales);
    }



    /**
     * Return the localized descriptive name for the rule execution order type.
     * @param rule the rule whose execution order type is described.
     * @param locales the enumeration of locales in order of preference. Typically this is returned 
     *                  by request.getLocales().
     * @return the localized descriptive name for the rule execution order type.
     */
    public static String getLocalizedExecuationOrderType(RuleItem rule, Enumeration<Locale> locales)
    {
        String ret;
        // The order type is mapped through ORDER_TYPES to the key segment. A type not in the map
        // gets the unknown text rather than a key built from null.
        if (RuleItemImpl.ORDER_TYPES.containsKey(rule.getExecutionOrderType()))
        {
            ret = ResourceBundleUtil.getString("rules.ruleExecutionOrderType." 
                + RuleItemImpl.ORDER_TYPES.get(rule.getExecutionOrderType()) + ".txt", locales);
        }
        else
        {
          ret = ResourceBundleUtil.getString("rules.ruleExecutionOrderType.unknown.txt", locales);
        }
        return ret;
    }

}
