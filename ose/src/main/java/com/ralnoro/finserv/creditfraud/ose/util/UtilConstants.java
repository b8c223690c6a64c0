/*
 * Shared message text for the utility commands: error prefixes, progress notes, counter labels and
 * report titles, usable unqualified in any class that implements the interface, such as UtilArgs.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

public interface UtilConstants {

	/**
	 * These suffixes complete the report titles below: UtilConnectionServerContext.logCounts uses
	 * the _ALLTHREAD titles for totals across all threads, and UtilConnectionContext.logCounts
	 * uses the _BYTHREAD titles for one connection's counts.
	 */
	String _ALLTHREAD = "by all threads";
	String _BYTHREAD = "by one thread";

	/**
	 * Each ERR_ and NOTE_ string ends in a space, so a name or value can be appended directly.
	 */
	String ERR_BADARGS = "invalid args ";
	String ERR_BADCMD0 = "invalid command name ";
	String ERR_BADCMD1 = "invalid command operation ";
	String ERR_BADTASKTYPE = "invalid input type ";
	String ERR_EXCEPTION = "error ";
	String ERR_NOCMD0 = "missing command name ";
	String ERR_NUMROWSINVALID = " rows invalid for ";
	String ERR_THREADNOTSTARTED = "thread not started ";
	String NOTE_NOMOREMESSAGES = " . . . . . . no more messages ";
	String NOTE_NOMOREDATA = " . . . . . . no more data ";
	String NOTE_COUNTINGROWSFOR = "    counting rows for ";
	String NOTE_DRAININGTOFILE = "    draining to file ";
	String NOTE_LOGGINGPROPROWS = "     logging property rows ";
	String NOTE_LOGGINGROWSFOR = "     logging rows for ";
	String NOTE_PARSEDCMD = "      parsed command ";
	String NOTE_OBTAININGMETA = "   obtaining transaction metadata from ";
	String NOTE_READINGMETAFILE = "     reading transaction metadata file ";
	String NOTE_REQUESTINGMETA = "  requesting transaction metadata from socket ";
	String NOTE_VALIDATORGID = "  validating multiorg ids for ";
	String NOTE_VALIDATPARTIDX = "  validating partition indices for ";
	String NUM_HANDLED = "handled ";
	String NUM_PARSED = "parsed ";
	String NUM_READ = "read ";
	String NUM_SKIPPED = "skipped ";
	/**
	 * Report titles are passed as the header and footer text to LogHelper when counts are logged.
	 */
	String REPORT_TRANS_READ = "Transactions read from deck";
	String REPORT_TRANS_RECV = "Transactions received ";
	String REPORT_TRANS_RECV_ALLTHREAD = "Transactions received " + _ALLTHREAD;
	String REPORT_TRANS_RECV_BYTHREAD = "Transactions received " + _BYTHREAD;
	String REPORT_TRANS_SENT = "Transactions sent ";
	String REPORT_TRANS_SENT_ALLTHREAD = "Transactions sent " + _ALLTHREAD;
	String REPORT_TRANS_SENT_BYTHREAD = "Transactions sent " + _BYTHREAD;
	String REPORT_TRANS_SERV = "Transactions served from deck";
	String REPORT_TRANS_WRITTEN = "Transactions written";
}
