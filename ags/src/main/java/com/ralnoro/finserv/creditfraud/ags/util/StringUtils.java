package com.ralnoro.finserv.creditfraud.ags.util;

/**
 * String helpers of the alert generation server. The methods are those of the shared copy
 * com.ralnoro.finserv.common.ags.util.StringUtils; callers here and in the rules console name
 * this package.
 */
public class StringUtils extends com.ralnoro.finserv.common.ags.util.StringUtils {
}
