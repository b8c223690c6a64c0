package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * task measurements parameter
 * 
 * Properties taskTimeBudgetMs - limit of time in ms to use for task
 * taskTimeHiWaterMs - logging of processing time as "high water"
 * 
 */
public class TaskMeasParams extends BaseParams
	{
	public static final String PtaskTimeBudgetMs = "taskTimeBudgetMs";
	public static final String PtaskTimeHiWaterMs = "taskTimeHiWaterMs";

	
	/**
	 * The budget defaults to 0 unless the taskTimeBudgetMs property is set.
	 */
	public final AtomicLong timeBudgetMs = new AtomicLong( 0 );
    public final AtomicLong timeHiWaterMs;
    
    public final int type ;  // task id of the task to be measured
	

    /**
     * The hi-water counter may be shared with other holders. use() parses into it, so a property
     * value changes it for all of them.
     */
    public TaskMeasParams( int t , AtomicLong hiwater )
        {
        type = t ;
        timeHiWaterMs = hiwater ;
        }
    
	/**
	 * Without a shared counter, each instance gets its own counter starting at 0.
	 */
	public TaskMeasParams( int t )
		{
        this( t , new AtomicLong() ) ;
        }

	@Override
	public void use( Properties subset )
		{
		            super.use( subset ) ;
		 parseLong( subset , PtaskTimeBudgetMs, timeBudgetMs);
		 parseLong( subset , PtaskTimeHiWaterMs,timeHiWaterMs);

		put( PtaskTimeBudgetMs , timeBudgetMs);
		put( PtaskTimeHiWaterMs, timeHiWaterMs);
		}

	@Override
	public String getPropType()
		{
		return "Meas";
		}
	}
