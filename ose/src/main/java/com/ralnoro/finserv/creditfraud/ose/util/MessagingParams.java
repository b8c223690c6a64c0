/*
 * Settings shared by the messaging tools, held in final atomic holders that other code reads and
 * sets. The copy constructor copies each setting from another instance after the base copy.
 * use(Properties) applies the base properties first, then parses each setting from the property of
 * the same name and registers its holder under that name.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MessagingParams extends UtilParams {

	public final AtomicInteger ReportFreq = new AtomicInteger(60);
	public final AtomicInteger RecordFreq = new AtomicInteger(60);

	public final AtomicInteger ReportSleepIntervalMs = new AtomicInteger(1000);
	/**
	 * Starts at -1 unless the "AllowIdleSleepIntervalCount" property sets it.
	 */
	public final AtomicInteger	AllowIdleSleepIntervalCount = new AtomicInteger(-1);

	public final AtomicInteger	NumThreads = new AtomicInteger(1);
	/**
	 * Package-private, unlike the other settings, yet read from properties and copied like them.
	 */
	final AtomicInteger	ThreadReportFreq = new AtomicInteger(1000);

	/**
	 * Not read from properties or copied by the copy constructor, so it changes only through
	 * direct set calls.
	 */
	public final AtomicBoolean	ThreadCounts = new AtomicBoolean(false);
	public final AtomicBoolean	RequestMetadata = new AtomicBoolean(true);

	public MessagingParams() {
		
	}

	/**
	 * Copies values into this instance's own holders, so later changes to the source do not affect
	 * the copy.
	 */
	public MessagingParams(MessagingParams c) {
		super(c);
		this.ReportFreq.set(c.ReportFreq.get());
		this.RecordFreq.set(c.RecordFreq.get());
		this.ReportSleepIntervalMs.set(c.ReportSleepIntervalMs.get());
		
		this.AllowIdleSleepIntervalCount.set(c.AllowIdleSleepIntervalCount.get());
		
		this.NumThreads.set(c.NumThreads.get());
		this.ThreadReportFreq.set(c.ThreadReportFreq.get());
		
		this.RequestMetadata.set(c.RequestMetadata.get());
		
	}
	@Override
	public void use(Properties p) {
		super.use(p);
		
		// For example, a "ReportFreq" property is parsed into ReportFreq, and that holder is then
		// registered under the key "ReportFreq".
		parseInt(p,"ReportFreq",ReportFreq);
		parseInt(p,"RecordFreq",RecordFreq);
		parseInt(p,"ReportSleepIntervalMs",ReportSleepIntervalMs);
		parseInt(p,"AllowIdleSleepIntervalCount",AllowIdleSleepIntervalCount);
		
		put("ReportFreq",ReportFreq);
		put("RecordFreq",RecordFreq);
		put("ReportSleepIntervalMs",ReportSleepIntervalMs);
		put("AllowIdleSleepIntervalCount",AllowIdleSleepIntervalCount);
		
		parseInt(p,"NumThreads",NumThreads);
		parseInt(p,"ThreadReportFreq",ThreadReportFreq);
		put("NumThreads",NumThreads);
		put("ThreadReportFreq",ThreadReportFreq);
		
		parseBoolean(p,"RequestMetadata",RequestMetadata);
		put("RequestMetadata",RequestMetadata);
		
		
	}

}
