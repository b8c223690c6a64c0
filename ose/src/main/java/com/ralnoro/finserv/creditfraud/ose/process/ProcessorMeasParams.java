package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/*
 * Information specific to the measurement section of the processor
 * . for summary related measurement (summarizations of transaction level measurements)
 * . time periods for clearing and reseting summary measurement value
 * . calibration of operation of measurements
 * 
 * Properties 
 *      measLogPerClear    - if true, summary measurements are to be written in msg log on clear
 *      measLogPerReset    - if true, summary measurements are to be written in msg log
 * 
 *      measHistoryLength	- number of historical entries to keep
 *
 *      measClearPeriodMs  - time period in ms between clearing out summary meas struct
 *      measResetPeriodMs  - time period in ms between measurement resets and volume summarization
 * 
 *      measJvmMetricsPeriodMs - time period in ms between triggering snapshot of JVM interval output messages 
 */
public class ProcessorMeasParams extends BaseParams
	{		
    private static final String PmeasHistoryLength = "measHistoryLength";
    private static final String PmeasClearPeriodMs = "measClearPeriodMs";
    private static final String PmeasResetPeriodMs = "measResetPeriodMs";
    private static final String PmeasJVMPeriodMs = "measJvmMetricsPeriodMs";
    private static final String PmeasLogPerClear = "measLogPerClear";
    private static final String PmeasLogPerReset = "measLogPerReset";
	
	// write once variables
	public AtomicBoolean measLogPerClear = new AtomicBoolean(false);
    public AtomicBoolean measLogPerReset = new AtomicBoolean(false);    
    
    // changeable during run-time
    public AtomicLong measClearPeriodMs = new AtomicLong(1000*60*60*24);
    /**
     * Defaults: the clear period above is 1000*60*60*24 = 86,400,000 ms (one day) and the reset
     * period here is 1000*60*60 = 3,600,000 ms (one hour). Both products fit in an int.
     */
    public AtomicLong measResetPeriodMs = new AtomicLong(1000*60*60);
    public AtomicLong measJVMMetricsPeriodMs = new AtomicLong(0);
    public AtomicInteger measHistoryLength = new AtomicInteger(5);
    /**
     * use() below never reads snapIntervalLength from the properties, so it keeps 10 unless
     * something else sets it.
     */
    public AtomicInteger snapIntervalLength = new AtomicInteger(10);
    
	@Override
		public void use( Properties p )
		{
        // The base properties are applied first. Each field is parsed before its put, so put
        // receives the field as it stands once parsing is done.
        super.use( p );
        
        // one time use
        parseBoolean( p , PmeasLogPerClear , measLogPerClear);
        parseBoolean( p , PmeasLogPerReset , measLogPerReset);
        put( PmeasLogPerClear , measLogPerClear );
        put( PmeasLogPerReset , measLogPerReset );
        
        // The periods and history length are held in atomics so they can be changed while the
        // processor runs.
        parseLong( p , PmeasClearPeriodMs , measClearPeriodMs );
        parseLong( p , PmeasResetPeriodMs , measResetPeriodMs );
        parseLong( p , PmeasJVMPeriodMs , measJVMMetricsPeriodMs );
        parseInt( p , PmeasHistoryLength , measHistoryLength );
        put( PmeasClearPeriodMs , measClearPeriodMs );
        put( PmeasResetPeriodMs , measResetPeriodMs );
        put( PmeasJVMPeriodMs , measJVMMetricsPeriodMs );
        put( PmeasHistoryLength , measHistoryLength );
		}
	@Override
	public String getPropType()
		{
		return "Meas";
		}
	}
