/*
 * Maps each of four rule domain interfaces to a fresh instance of its implementation class, and
 * rejects any other class.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependencyImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariableImpl;

public class RulesBeanFactoryImpl implements RulesBeanFactory {
	public Object getBean(Class beanClass) throws IllegalArgumentException {
		// Compares Class objects with ==, so only the exact interface matches. For example,
		// getBean(RuleItemImpl.class) falls through to the exception.
		if (beanClass==RuleItem.class) {
			return new RuleItemImpl();
		} else if (beanClass==RuleType.class) {
			return new RuleTypeImpl();
		} else if (beanClass==RuleDependency.class) {
			return new RuleDependencyImpl();
		} else if (beanClass==RuleVariable.class) {
			return new RuleVariableImpl();
		}

		// A null beanClass also reaches this line, and the message then ends in "null".
		throw new IllegalArgumentException("Invalid rule bean type: "+beanClass);
	}
}
