/*
 * Creates rule domain objects by interface: getBean returns a new instance of the matching
 * implementation class for each of four rule interfaces, so callers never name the implementation
 * classes.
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

/**
 * Creates rule domain objects for their interface types.
 */
public class RulesBeanFactoryImpl implements RulesBeanFactory {

	@Override
	public Object getBean( Class type ) throws IllegalArgumentException
	{
		// Checks use exact class identity, so asking for a subtype or an implementation class such
		// as RuleItemImpl.class falls through to the exception.
		if( type == RuleItem.class )		   { return new RuleItemImpl(); }
		if( type == RuleType.class ) 		   { return new RuleTypeImpl(); }
		if( type == RuleDependency.class ) 	   { return new RuleDependencyImpl(); }
		if( type == RuleVariable.class ) 	   { return new RuleVariableImpl(); }

		// A null type also reaches here, and the message shows it as "null".
		throw new IllegalArgumentException( "Invalid rule bean type: " + type );
	}
}
