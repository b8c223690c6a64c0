package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;

public abstract class UtilParams  extends BaseParams implements UtilParamConstants {
	// patterns for tags
	
	// file reader/writer tags are prepended to the property name
	// messaging tags are appended to the property name
	// any other tag leaves the property name as is
	public static String getFullName(String tag, String propname) {
		// Tags are matched exactly and case-sensitively. A null tag throws NullPointerException.
		if (tag.equals(TAG_TRANREADER) || tag.equals(TAG_TRANWRITER))
			return getPrefixedName(tag, propname);
		else if (tag.equals(TAG_MSGREADER) || tag.equals(TAG_REQUESTOR) || tag.equals(TAG_PROCESSOR))
			return getSuffixedName(tag, propname);
		else
			return propname;
	}
	

	// prepend tag to name
	protected static String getPrefixedName(String pre, String name) {
		return pre + "."  + name;	
	}
	private static String getSuffixedName(String suf, String name) {
		return name + "."  + suf;	
	}

	public UtilParams() {super();}
	public UtilParams(UtilParams c) {super(c);}

	

}
