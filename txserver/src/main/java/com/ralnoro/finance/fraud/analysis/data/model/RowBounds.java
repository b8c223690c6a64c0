package com.ralnoro.finance.fraud.analysis.data.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.MutableDateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.Years;

/**
 * Transport object that holds the most recent sync/update timestamps on a per row bound name basis
 */
public class RowBounds {
	
	/**
	 * Key under which the total count is read from and written to the flat property map, alongside
	 * the row bound entries.
	 */
	private static final String CONST_TOTAL = "total";

	/**
	 * Keyed by row bound name; a later add with the same name replaces the earlier entry.
	 */
	private final Map<String, RowBound> states;
	private boolean lookback;
	private long total = 0;
	
	/**
	 * Latest lastExecutionTime seen so far. It is fed only by the property-map constructor and by
	 * explicit setMaxLastExecutionTime calls, never by add.
	 */
	private DateTime maxLastExecutionTime = null;
	private DateTime endExecutionTime = null;
	/**
	 * Reference point for counting whole periods, so floors line up on fixed boundaries rather
	 * than on the input time.
	 */
	private final MutableDateTime epoch;
	
	/**
	 * Default constructor
	 */
	public RowBounds() {
		this.states = new ConcurrentHashMap<String, RowBound>();
		this.lookback = false;
		//epoch is the reference start date for period floors
		this.epoch = new MutableDateTime(0l);
		this.epoch.setDate(0l);
		this.epoch.setMillisOfDay(0);
	}
	
	/**
	 * Default java bean style constructor
	 * @param properties with name-map pairs
	 */
	@SuppressWarnings("unchecked")
	public RowBounds(Map<String,Object> properties){
		this();
		// Null keys are skipped. Every key other than total must map to a Map<String,String> of
		// row bound attributes.
		for (Map.Entry<String,Object> entry : properties.entrySet()) {
			String name = entry.getKey();
			if (name==null) {
				continue;
			}
			if(name.equalsIgnoreCase(CONST_TOTAL)) {
				this.total = Long.valueOf(properties.get(CONST_TOTAL).toString());
			}
			else {
				Map<String,String> attributes = (Map<String,String>) entry.getValue();
				RowBound rb = new RowBound(name,attributes);
				// The running maximum is updated before the row bound is stored, so the retention
				// low water mark reflects every loaded marker.
				setMaxLastExecutionTime(rb.getLastExecutionTime());
				this.add(rb);
			}
		}
	}
	
	/**
	 * Convenience constructor to accept an array of state names<br>
	 * Creates an empty row bound for each name
	 * 
	 * @param names to initialize the row bounds with
	 */
	public RowBounds(String... names)
	{
		this();
		for (String name: names) {
			states.put(name, new RowBound(name));
		}
	}
	
	/**
	 * Convenience method
	 * @param name to lookup state in HashMap
	 * @return current state associated with state name or null if none exists
	 */
	public RowBound get(String name) {
		return states.get(name);
	}
	
	/**
	 * Convenience method<br>
	 * Add or replace a row bound under its name
	 * @param rowBound to add
	 */
	public void add(RowBound rowBound) {
		states.put(rowBound.getName(), rowBound);
	}
	
	/**
	 * Convenience method
	 * @param keyDelimiter for row bound name
	 * @return Map of name-value formatted states tracked by pair
	 */
	public Map<String,String> toProperties(String keyDelimiter) {
		String debugDatePattern = "YYYY-MM-dd HH:mm:ss.SSSSSS";
		return toProperties(keyDelimiter,debugDatePattern);
	}
	
	/**
	 * Convenience method
	 * @param keyDelimiter for row bound name
	 * @param dateTimePattern for formatting date times
	 * @return Map of name-value formatted states tracked by pair
	 */
	public Map<String,String> toProperties(String keyDelimiter, String dateTimePattern) {
		// LinkedHashMap keeps row bound entries in map iteration order with total last. A later
		// row bound's key overwrites an earlier identical key.
		Map<String, String> ret = new LinkedHashMap<String,String>();
		for (RowBound state: states.values()) {
			ret.putAll(state.toProperties(keyDelimiter,dateTimePattern));
		}
		ret.put(CONST_TOTAL, String.valueOf(total));
		return ret;
	}
	
	/**
	 * Convenience method to get state names
	 * @return array of registered state names
	 */
	public String[] getNames()	{
		// A HashSet, so the returned names come in no particular order.
		Set<String> ret = new HashSet<String>();
		for (RowBound state: states.values()) {
			ret.add(state.getName());
		}
		return ret.toArray(new String[0]);
	}

	/**
	 * Get the floor date based on the desired period of the lastExecutionTime marker for the single row bound<br>
	 * This is a convenience method
	 * 
	 * @param rb for the lastExecutionTime marker
	 * @param p to set the period of the marker (DAILY, MONTHLY, etc)
	 * @return the floored lastExecutionTime marker
	 */
	public DateTime getLastExecutionDateTimeFloor(RowBound rb,Period p) {
		return getDateTimeFloor(rb.getLastExecutionTime(),p);
	}

	/**
	 * Null is ignored, and the maximum only ever moves forward in time.
	 */
	public void setMaxLastExecutionTime(DateTime lastExecutionTime) {
		if (lastExecutionTime!=null) {
			if(maxLastExecutionTime==null) {
				maxLastExecutionTime = lastExecutionTime;
			}
			else {
				if(lastExecutionTime.isAfter(maxLastExecutionTime)) {
					maxLastExecutionTime = lastExecutionTime;
				}
			}
		}
	}

	/**
	 * Convenience method
	 * Compute floor dates individually and collect the max of all lastExecutionTime floor date markers
	 * 
	 * @param idxPeriod time period for the lowWatermark to be floored on
	 * 
	 * @return the max floored date time over all row bounds
	 */
	public DateTime getMaxLastExecutionDateTimeFloor(Period idxPeriod) {
		// Empty states give null. A row bound with no marker is floored from instant 0, so it
		// never wins over a real marker.
		DateTime maxFdt = null;
		for(RowBound rb : states.values()) {
			DateTime fdt = getLastExecutionDateTimeFloor(rb,idxPeriod);
			if (maxFdt==null) {
				maxFdt = fdt;
			}
			else {
				if (fdt!=null) {
					if (fdt.isAfter(maxFdt)) {
						maxFdt = fdt;
					}
				}
			}
		}
		return maxFdt;
	}

	/**
	 * Return the floored max lastExecutionTime marker minus the retention period
	 * 
	 * @param retentionPeriod to subtract
	 * @param idxPeriod time period for the lowWatermark to be floored on
	 * 
	 * @return the low water mark date time for retention policy handling
	 *    could be null when there is no rowbound marker data
	 */
	public DateTime getRetentionLowWaterMark(Period retentionPeriod,Period idxPeriod) {
		DateTime ret = null;
		if(maxLastExecutionTime==null) {
			return ret;
		}
		// Example: with a one-day idxPeriod and a max at 14:30, the floor is midnight that day. A
		// seven-day retention then gives midnight seven days earlier.
		DateTime maxLastExecutionDateTimeFloor = getDateTimeFloor(maxLastExecutionTime,idxPeriod);
		ret = maxLastExecutionDateTimeFloor.minus(retentionPeriod);
		return ret;
	}
	
	/**
	 * Convenience method to floor any DateTime based on the Period input
	 * 
	 * @param dt to floor
	 * @param p to floor with
	 * @return the floored date time or the input DateTime
	 */
	public DateTime getDateTimeFloor(DateTime dt,Period p) {
		
		// A missing time is treated as instant 0, so this method never returns null.
		dt = (dt==null) ? new DateTime(0l) : dt;
		
		//short circuit
		if(p==null || p.equals(Period.ZERO)) {
			return dt;
		}

		// Only the largest non-zero unit of the period is used, checked from years down. Mixed
		// periods such as one month plus two days floor on months only.
		if (p.getYears()!=0) {
			Years years = Years.yearsBetween(epoch,dt);
			//find floor on years by computing the remainder of year difference from epoch and period delta
			return dt.yearOfEra().roundFloorCopy().minusYears(years.getYears()
				% p.getYears());
		}
	    else if (p.getMonths()!=0) {
			Months months = Months.monthsBetween(epoch,dt);
			return dt.monthOfYear().roundFloorCopy().minusMonths(months.getMonths()
	    		% p.getMonths());
	    }
	    else if (p.getWeeks()!=0) {
			// Weeks are aligned on week-of-weekyear counting from week 1, not on the epoch like
			// the other units.
			return dt.weekOfWeekyear().roundFloorCopy().minusWeeks((dt.getWeekOfWeekyear()-1) 
	    		% p.getWeeks());
	    }
	    else if (p.getDays()!=0) {
			Days days = Days.daysBetween(epoch,dt);
			// Example: with a two-day period and 19001 days since epoch, 19001 % 2 = 1, so the day
			// floor moves back one more day onto an even-day boundary.
			return dt.dayOfMonth().roundFloorCopy().minusDays(days.getDays()
				% p.getDays());
	    }
	    else if (p.getHours()!=0) {
			Hours hours = Hours.hoursBetween(epoch,dt);
			return dt.hourOfDay().roundFloorCopy().minusHours(hours.getHours()
		    	% p.getHours());
    	}
		else if (p.getMinutes()!=0) {
			Minutes mins = Minutes.minutesBetween(epoch,dt);
			return dt.minuteOfHour().roundFloorCopy().minusMinutes(mins.getMinutes()
			   % p.getMinutes());
		}
		else if (p.getSeconds()!=0) {
			Seconds secs = Seconds.secondsBetween(epoch,dt);
			return dt.secondOfMinute().roundFloorCopy().minusSeconds(secs.getSeconds()
			   % p.getSeconds());
		}
		else {
			return dt.millisOfSecond().roundCeilingCopy().minusMillis(dt.getMillisOfSecond()
			  % p.getMillis());
		}
	}
    
	/**
     * Convenience method to check if lookback mode is set
     * @return the lookback state
     */
    public boolean isLookback() {
    	return lookback;
    }

    /**
     * Convenience method<br>
     * Set the lookback state
     * @param uberLookbackValue to set
     */
    public void enableLookback(boolean uberLookbackValue) {
    	this.lookback = uberLookbackValue;
    }
    
    /**
     * Convenience method<br>
     * Turn the lookback state on
     */
    public void enableLookback() {
    	this.lookback = true;
    }
    
	/**
	 * Not synchronized; concurrent increments can be lost.
	 */
	public void incrementTotal() {
		total++;
	}

	public void resetTransientValues() {
		//all transient attributes require a reset
		for (RowBound rb: states.values()) {
			rb.resetTransientValues();
		}
	}
	
	public String getSummary() {
		return getSummary(false);
	}
	
	public String getSummary(boolean resetTransientValues) {
		StringBuilder ret = new StringBuilder();
		for (RowBound rb: states.values()) {
			ret.append(rb.getSummary(resetTransientValues));
		}
		return ret.toString();
	}

	/**
	 * Set the end execution time, defaulting to the current UTC time when null
	 * 
	 * @param endCmxCreateTimestamp to override or set
	 */
	public void setEndExecutionTime(DateTime endCmxCreateTimestamp) {
		if (endCmxCreateTimestamp==null) {
			endCmxCreateTimestamp = new DateTime(DateTimeZone.UTC);
		}
		endExecutionTime = endCmxCreateTimestamp;
	}
	
	public DateTime getEndExecutionTime() {
		return endExecutionTime;
	}

	/**
	 * Update the lastExecutionTime marker of each RowBound with the end execution time<br>
	 * The end execution time is set from the default first if it is not set already
	 * 
	 * @param defaultEndExecutionTime to set if current end execution time is not set
	 */
	@Deprecated
	public void updateMaxLastExecutionTimeMarker(DateTime defaultEndExecutionTime) {
		// The end time is resolved on the first pass only. A null default becomes the current UTC
		// time, and every row bound then gets the same marker. With no row bounds the end time
		// stays unset.
		for (RowBound rb: states.values()) {
			DateTime endExecutionTimeValue = getEndExecutionTime();
			if (endExecutionTimeValue==null) {
				setEndExecutionTime(defaultEndExecutionTime);
			}
			rb.setLastExecutionTime(getEndExecutionTime(),null);
		}
	}
}
