package com.ralnoro.finserv.creditfraud.rules.service;

/**
 * The engine service used when ose_os_type is "zos" (scoring engine on the mainframe). The
 * mainframe engine is reached the same way as the Java engine (JMX servers listed in
 * engine_JMX_serverList); no mainframe-specific channel is available here.
 */
public class OseMainframeServiceImpl extends OseJavaServiceImpl {
}
