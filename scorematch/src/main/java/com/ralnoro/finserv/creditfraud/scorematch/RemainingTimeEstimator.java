/*
 * Estimates the clock time at which a job will finish. Progress is given as a fraction from 0 to 1
 * with a timestamp, and only the two most recent snapshots are kept. The rate between those two
 * snapshots is extrapolated linearly from the latest one.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RemainingTimeEstimator{
	/**
	 * Formats only the local time of day, so an estimate that falls on a later day shows no date.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");
	
	static String toTimeString(long millis){
		Date date = new Date(millis);
		String result = DATE_FORMAT.format(date);
		return result;
	}
	
	private long thisTime = 0;
	private double thisOffset = 0;
	private long previousTime = 0;
	private double previousOffset = 0;

	public RemainingTimeEstimator(){
		thisTime = System.currentTimeMillis();
	}
	
	/**
	 * The first snapshot is compared with the construction time at progress 0.
	 */
	public void addSnapshot(long time, double offset){
		previousTime = thisTime;
		previousOffset = thisOffset;
		thisTime = time;
		thisOffset = offset;
	}
	public String getEstimatedTime(){
		// Example: progress goes from 0.2 to 0.3 over 10,000 ms, giving 0.00001 per ms; the
		// remaining 0.7 then takes 70,000 ms, so the estimate is 70 seconds after the latest
		// snapshot.
		long dTime = thisTime - previousTime; // msec
		if( dTime == 0 ){
			return "N/A";
		}
		double dOffset = thisOffset - previousOffset;
		double remainingOffset = 1 - thisOffset;
		
		// progress fraction per msec
		double bytesPerSecond = dOffset/dTime;
		// Returns "N/A" when the elapsed time is zero or progress has not moved, so there is never
		// a division by zero.
		if( bytesPerSecond == 0 ){
			return "N/A";
		}else{
			long remainingTime = (long)(remainingOffset / bytesPerSecond); // msec, assuming the rate continues
			long estimatedTime = thisTime + remainingTime;
			String timeString = toTimeString(estimatedTime); // HH:mm:ss
			return timeString;
		}
	}
}
