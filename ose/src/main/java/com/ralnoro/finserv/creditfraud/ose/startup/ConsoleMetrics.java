/*
 * Merges the console data of every metric provider held by a ProcessorMeasContext into single
 * results. Each create method walks meas.getMetricProviders() in iteration order and concatenates
 * or merges what each provider returns, skipping null results, and resetMetrics passes a reset on
 * in the same way. toString renders the inherited getConsoleMetrics map as "key=value; " text, and
 * the static fromString parses that text back into a map. The context must be given at
 * construction because the create and reset methods read it.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.creditfraud.ose.ConsoleInterface;
import com.ralnoro.finserv.creditfraud.ose.ConsoleInterfaceBase;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorMeasContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the base interface for accessing all the
 * metrics per specific end point.
 */
public class ConsoleMetrics extends ConsoleInterfaceBase {

	/**
	 * Source of the provider list; set once by the constructor and read on every create or reset
	 * call.
	 */
	ProcessorMeasContext meas = null;

	public ConsoleMetrics( final ProcessorMeasContext m ) {
		super();
		meas = m;
	}

	public List<String> createConsoleBarNames() {
		List<String> names = new ArrayList<String>();
		ConsoleInterface ci;
		// A null provider is reported on standard error and skipped, and a null name list adds
		// nothing; names repeated across providers are all kept.
		for( Iterator<ConsoleInterface> it = meas.getMetricProviders().iterator(); it.hasNext(); ) {
			ci = it.next();
			if( ci == null ) {
				System.err.println("what createConsoleBarNames ????");
				continue;
			}
			List<String> n = ci.getConsoleBarNames();
			if( n != null ) {
				names.addAll( n );
			}
		}
		return names;
	}

	/**
	 * Same loop as createConsoleBarNames, but collects config names; the count, gauge and rate
	 * methods below repeat it.
	 */
	public List<String> createConsoleConfigNames() {
		List<String> names = new ArrayList<String>();
		ConsoleInterface ci;
		for( Iterator<ConsoleInterface> it = meas.getMetricProviders().iterator(); it.hasNext(); ) {
			ci = it.next();
			if( ci == null ) {
				System.err.println("what createConsoleConfigNames ????");
				continue;
			}
			List<String> n = ci.getConsoleConfigNames();
			if( n != null ) {
				names.addAll( n );
			}
		}
		return names;
	}

	public List<String> createConsoleCountNames() {
		List<String> names = new ArrayList<String>();
		ConsoleInterface ci;
		for( Iterator<ConsoleInterface> it = meas.getMetricProviders().iterator(); it.hasNext(); ) {
			ci = it.next();
			if( ci == null ) {
				System.err.println("what createConsoleCountNames ????");
				continue;
			}
			List<String> n = ci.getConsoleCountNames();
			if( n != null ) {
				names.addAll( n );
			}
		}
		return names;
	}

	public List<String> createConsoleGaugeNames() {
		List<String> names = new ArrayList<String>();
		ConsoleInterface ci;
		for( Iterator<ConsoleInterface> it = meas.getMetricProviders().iterator(); it.hasNext(); ) {
			ci = it.next();
			if( ci == null ) {
				System.err.println("what createConsoleGaugeNames ????");
				continue;
			}
			// The provider method is spelled getConsoleGuageNames and has to be called by that
			// name.
			List<String> n = ci.getConsoleGuageNames();
			if( n != null ) {
				names.addAll( n );
			}
		}
		return names;
	}

	public List<String> createConsoleRateNames() {
		List<String> names = new ArrayList<String>();
		ConsoleInterface ci;
		for( Iterator<ConsoleInterface> it = meas.getMetricProviders().iterator(); it.hasNext(); ) {
			ci = it.next();
			if( ci == null ) {
				System.err.println("what createConsoleRateNames ????");
				continue;
			}
			List<String> n = ci.getConsoleRateNames();
			if( n != null ) {
				names.addAll( n );
			}
		}
		return names;
	}

	/**
	 * TreeMap keeps the keys sorted. The five name lists go in first, then each provider's map is
	 * merged in; a later provider replaces an earlier one's value for the same key, including any
	 * of the five list keys.
	 */
	public Map<String, Object> createConsoleMetrics() {
		final Map<String, Object> m =  new TreeMap<String, Object>();

		m.put( "barNames", getConsoleBarNames() );
		m.put( "counterNames", getConsoleCountNames() );
		m.put( "rateNames", getConsoleRateNames() );
		m.put( "gaugeNames", getConsoleGuageNames() );
		m.put( "configNames", getConsoleConfigNames() );

		ConsoleInterface ci;
		for( Iterator<ConsoleInterface> it = meas.getMetricProviders().iterator(); it.hasNext(); ) {
			ci = it.next();
			Map<String, Object> s = ci.getConsoleMetrics();
			if( s != null ) {
				m.putAll( s );
			}
		}
		return m;
	}

	/**
	 * Merges the resource maps of all providers into one sorted map; when two providers use the
	 * same key, the one met last in iteration wins.
	 */
	public Map<String, String> getConsoleResourceEntries() {
		final Map<String, String> m =  new TreeMap<String, String>();
		ConsoleInterface ci;
		for( Iterator<ConsoleInterface> it = meas.getMetricProviders().iterator(); it.hasNext(); ) {
			ci = it.next();
			Map<String, String> s = ci.getConsoleResourceEntries();
			if( s != null ) {
				m.putAll( s );
			}
		}
		return m;
	}

	/**
	 * Dates under birthDateTime or tod become epoch milliseconds, so fromString reads them back as
	 * Long. For example, tod at 5000 ms and count 3 give "count=3; " and "tod=5000; ", and the
	 * text ends with a separator.
	 */
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		final Map<String, Object> vals = getConsoleMetrics();
		Object val;
		for( String s : vals.keySet() ) {
			val = vals.get( s );
			if( "birthDateTime".equals( s ) || "tod".equals( s ) ) {
				if( Date.class.isInstance( val ) ) {
					val = ((Date)val).getTime();
				}
			}
			sb.append( s + "=" + val.toString() + "; " );
		}
		return sb.toString();
	}

	/**
	 * Reads back the "key=value; " pairs written by toString(). Values stay text, except whole
	 * numbers, which become Long.
	 */
	public static Map<String, Object> fromString( final String s ) {
		final Map<String, Object> m = new java.util.LinkedHashMap<String, Object>();
		if( s == null ) {
			return m;
		}
		// Splitting on "; " drops the trailing empty piece, and a value that itself contains "; "
		// is cut into two pieces.
		for( String pair : s.split( "; " ) ) {
			final int eq = pair.indexOf( '=' );
			// Skips pieces with no '=' or with an empty key; the split is at the first '=', so a
			// value may hold more '=' signs.
			if( eq <= 0 ) {
				continue;
			}
			final String key = pair.substring( 0, eq ).trim();
			final String val = pair.substring( eq + 1 ).trim();
			try {
				// "5000" becomes Long 5000, while "1.5" or "true" stays text, so a tod Date comes
				// back as a Long and not a Date.
				m.put( key, Long.valueOf( val ) );
			} catch( NumberFormatException e ) {
				m.put( key, val );
			}
		}
		return m;
	}

	/**
	 * Resets providers one at a time in list order; an exception from one provider stops the
	 * resets of those after it.
	 */
	public void resetMetrics() {
		ConsoleInterface ci;
		for( Iterator<ConsoleInterface> it = meas.getMetricProviders().iterator(); it.hasNext(); ) {
			ci = it.next();
			ci.resetMetrics();
		}
	}
}
