package com.ralnoro.finserv.creditfraud.ose.util;

import java.util.Properties;

/**
 * Parameters whose property names all start with getPrefix() and a dot.
 */
public abstract class UtilParamsPrefixed  extends UtilParams {
	public UtilParamsPrefixed() {super();}
	public UtilParamsPrefixed(UtilParamsPrefixed c) {super(c);}
	
	// prefix of tag
	public abstract String getPrefix();

	@Override
	protected String pName(String name) { return getPrefixedName(getPrefix(), name); }
	



	// strip out the prefix
	private Properties removePrefix(Properties prefixed) {
		Properties p  =  findPrefixedProperties(prefixed, getPrefix());
		// The trace shows the full set as passed in, before the prefix is stripped.
		if (getTraceParam(log))
			log.info(tagInfo() + prefixed.toString());
		return p;
	}
	// print the prefix if it exists when dumping to log
	@Override
	protected String tagInfo() {
		return getPrefix() + " ";
	}

	
	public void usePrefixed(Properties prefixed) {
		Properties p = removePrefix(prefixed);
		use(p);
	}

}
