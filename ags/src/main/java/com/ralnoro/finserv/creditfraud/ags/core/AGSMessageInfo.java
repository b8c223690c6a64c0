package com.ralnoro.finserv.creditfraud.ags.core;

/**
 * Bundle of information about a smc message
 * that is received by the alert engine.
 */


class AGSMessageInfo {
	   /**
	    * Package-private fields with no accessors; code in this package sets and reads them
	    * directly.
	    */
	   String uscInstId;
	   byte[] smcMsgCountByteVal;
	   long smcMsgCount;
}
