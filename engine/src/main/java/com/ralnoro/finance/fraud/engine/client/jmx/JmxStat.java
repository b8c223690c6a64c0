/*
 * Abstract statistic whose final toString formats via Printer; subclasses implement remove, which
 * takes and returns a JmxStat.
 */
package com.ralnoro.finance.fraud.engine.client.jmx;

public abstract class JmxStat extends Stat
{
	protected JmxStat(String name, boolean enabled, boolean cumulative) 
	{
		super(name, enabled, cumulative);
	}
	
	@Override
	public final String toString()
	{
		return new Printer(this).toString();
	}	
	
	public abstract JmxStat remove(JmxStat prev);
}
