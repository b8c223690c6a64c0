/*
 * Turns an array of log lines into an HTML fragment, colouring each line by its kind and counting
 * errors and warnings into the inherited counters. getDecoratedLog() rebuilds the fragment only
 * when the inherited decoratedLog is null. Otherwise it returns that value and leaves the counters
 * as they are. Error and warning lines are chained by anchors so each links to the next, and a
 * summary header at the top links to the first.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;

public class SasLogOseImpl extends SasLog
{


	@Override
	protected String getDecoratedLog(String[] sasLog) throws ServiceException
	{
		if (log.isDebugEnabled()) {
			log.debug("Entering getDecoratedLog: " +  sasLog.length);
		}
		

		String decoratedLog = this.decoratedLog;
		if ( decoratedLog == null ) {
			resultsCount = new Integer(0);
			generatedCode = new StringBuffer();
			errorCount = new Integer(0);
			warningCount = new Integer(0);
			this.errorMessages = "";
			StringBuffer logBuffer = new StringBuffer();
			int totErrCnt = 0, totWarnCnt = 0, totMsgCnt = 0;
			int bodyErrCnt = 0, bodyWarnCnt = 0;
			StringBuffer errorMessages = new StringBuffer();
			boolean usingDebugColors = false;
			for (int i=0; i < sasLog.length; i++) {
				String text = sasLog[i].trim();

				if ( text.startsWith("__RESULTS_COUNT__") ) {
					// The count is the integer that follows the marker, after chomp. A non-numeric
					// remainder throws NumberFormatException.
					resultsCount = new Integer(StringUtils.chomp(text.substring("__RESULTS_COUNT__".length())));
				} else if ( MPRINT_PATTERN.matcher(text).lookingAt() ) {
					// can have LOTS of these, so display in some distinct color
					int colonPos = text.indexOf(":");
					String color = "gray";
					logBuffer.append("<font color='").append(color).append("'>");
					logBuffer.append("<i>");
					// For "MPRINT(M): x=1;" this writes "M:" in gray italics, dropping the closing
					// parenthesis through colonPos-1, then the encoded text after the colon and
					// space.
					logBuffer.append(text.substring("MPRINT(".length(),colonPos-1)).append(":");
					logBuffer.append("</i>");
					logBuffer.append("</font>");
					if ( (colonPos+2) < text.length()) {
						logBuffer.append(StringUtils.getXmlEncode(text.substring(colonPos+2)));
					}
					logBuffer.append("\r\n");
				} else {
					// get standard (ERROR, WARNING, etc) lines displayed with color
					String color = null;
					if ( ERROR_PATTERN.matcher(text).lookingAt() ) {
						color = "red";
						// getAnchor names this line warnerr<n> and opens a link to warnerr<n+1>.
						// The </a> appended at the end of the line closes it, so each message
						// links to the next one.
						logBuffer.append(getAnchor("warnerr", totMsgCnt++));
						errorMessages.append("\r\n").append(text);
						totErrCnt++;
					} else if ( WARNING_PATTERN.matcher(text).lookingAt() ||
							UNINIT_VARIABLE_PATTERN.matcher(text).matches() ) {
						logBuffer.append(getAnchor("warnerr", totMsgCnt++));
						if ( UNINIT_VARIABLE_PATTERN.matcher(text).matches() ) {
							// The first four characters are replaced with WARNING. Because
							// sasLog[i] is written back, the caller's array changes too.
							sasLog[i] = "WARNING" + text.substring(4);
						}
						color = "green";
						totWarnCnt++;
					} else if ( NOTE_PATTERN.matcher(text).lookingAt() ) {
						color = "blue";
					} else if ( DEBUG_PATTERN.matcher(text).lookingAt() ) {
						color = "magenta";
					} else if ( COLOR_PATTERN.matcher(text).lookingAt() ) {
						// For "red: text", color becomes red and text loses the name plus the
						// colon and following space.
						color = text.substring(0,text.indexOf(":"));
						text = text.substring(color.length()+2);
						sasLog[i] = text;
						usingDebugColors = true;
					}
					if ( color != null ) {
						logBuffer.append("<b><font color='"+color+"'>");
					}
					logBuffer.append(StringUtils.getXmlEncode(sasLog[i].trim()));
					if ( color != null ) {
						logBuffer.append("</font></b>");
					}
					logBuffer.append("</a>\r\n");
				} 

			} //for
			StringBuffer successFailureMessage = new StringBuffer();
			if (totErrCnt>0 && totWarnCnt>0) {
				// Index -1 makes the header link point to warnerr0, the first error or warning.
				successFailureMessage.append(getHrefAnchor("warnerr", -1) + "<font color='red'><b>ERROR: Errors and warnings encountered.  See messages");
			} else if (totErrCnt>0) {
				successFailureMessage.append(getHrefAnchor("warnerr", -1) + "<font color='red'><b>ERROR: Errors encountered.  See messages");
			} else if (totWarnCnt>0) {
				successFailureMessage.append(getHrefAnchor("warnerr", -1) + "<font color='green'><b>WARNING: Warnings encountered.  See messages");
			} else {
				successFailureMessage.append("<font color='blue'><b>NOTE: No errors or warnings encountered");
			}
			if (bodyErrCnt+bodyWarnCnt > 0) {
				successFailureMessage.append(" below");
			}
			successFailureMessage.append(".</b></font></a>\r\n\r\n");

			if ( usingDebugColors ) {
				logBuffer.append("<font color='blue'><b>" +
						"NOTE: Start messages with <i>color:</i> for debug (RED, GREEN, BLUE, NAVY, BROWN, PURPLE, ORANGE, MAGENTA)</font>");
			}

			// Totals go into the inherited fields only after the whole log has been scanned.
			errorCount = new Integer(totErrCnt);
			warningCount = new Integer(totWarnCnt);
			this.errorMessages = errorMessages.toString();
			decoratedLog = "<div>" + successFailureMessage + "</div>" + logBuffer.toString();

		}

		if (log.isDebugEnabled()) {
			log.info("Exiting getDecoratedLog: "  +
					" errors=" + errorCount + " warnings=" + warningCount + " resultsCount=" + resultsCount +
					" SASlog=" + decoratedLog + "\n\n");
		}
		return decoratedLog;
	}

	private String getAnchor( String messageType, int count) {
		return "<a name='" + messageType + count + "'></a>" + getHrefAnchor( messageType, count);
	}

	private String getHrefAnchor( String messageType, int count) {
		StringBuffer sb = new StringBuffer();
		sb.append("<a style='text-decoration:none;' ");
		sb.append("href='#" + messageType + (count+1) + "'>");
		return sb.toString();

	}
}
