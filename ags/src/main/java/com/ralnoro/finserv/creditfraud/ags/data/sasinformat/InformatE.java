package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

/**
 * Parse a numeric value in E notation
 */
public class InformatE extends InformatF
{
}
