/*
 * Plain holder grouping an instance id, correlation bytes, reply queue names and ping message
 * bytes.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import java.util.Set;

class USCInstanceInfo {

	String uscInstId;
	byte[] correlationId;
	Set<String> replyQueues;
	byte[] pingMessage;
}
