/*
 * A parser error strategy that keeps DefaultErrorStrategy's recovery behaviour unchanged.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import org.antlr.v4.runtime.DefaultErrorStrategy;

public class RuleCodeErrorStrategy  extends DefaultErrorStrategy {
}
