/*
 * Collects log events in the order they are added, together with five counts that callers set
 * themselves. Nothing here computes the counts from the list, so adding events leaves every count
 * unchanged. Each count starts at 0 until its setter is called.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The log of a rule test or estimation: its events and the counts taken from it.
 */
public class LogEventDTOs implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the reference is final; the list still grows through addLogEvent or through the list
	 * handed out by getLogEvents.
	 */
	private final List<LogEventDTO> logEvents = new ArrayList<LogEventDTO>();
	private int errorCount;
	private int warningCount;
	private int matchCount;
	private int resultCount;
	private int totalCount;

	public void addLogEvent(LogEventDTO event) { logEvents.add(event); }
	/**
	 * Returns the live list, so a caller's changes show up here.
	 */
	public List<LogEventDTO> getLogEvents() { return logEvents; }
	public int getErrorCount() { return errorCount; }
	public void setErrorCount(int errorCount) { this.errorCount = errorCount; }
	public int getWarningCount() { return warningCount; }
	public void setWarningCount(int warningCount) { this.warningCount = warningCount; }
	public int getMatchCount() { return matchCount; }
	public void setMatchCount(int matchCount) { this.matchCount = matchCount; }
	public int getResultCount() { return resultCount; }
	public void setResultCount(int resultCount) { this.resultCount = resultCount; }
	public int getTotalCount() { return totalCount; }
	public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
}
