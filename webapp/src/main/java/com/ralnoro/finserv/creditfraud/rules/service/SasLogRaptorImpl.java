package com.ralnoro.finserv.creditfraud.rules.service;

/**
 * SAS log of a program run on the workspace server (estimates and rule tests): the log
 * analysis and HTML rendering of SasLog, with its prolog and epilog sections.
 */
public class SasLogRaptorImpl extends SasLog {
}
