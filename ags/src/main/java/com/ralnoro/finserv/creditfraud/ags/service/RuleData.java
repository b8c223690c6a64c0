/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

public class RuleData
{
}
