package com.ralnoro.finance.fraud.engine.util;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.BeanUtils;

public class Utils
{
	/**
	 * Returns {@code true} if throwable {@code e} contains one of
	 * the Exceptions in {@code t} in its causal hierarchy.
	 */
	public static boolean isCausedBy(Throwable e, Class<? extends Throwable>...t)
	{
		// A null e fails on getCause once t has any entry. With no classes given, the result is
		// false.
		for (Class<? extends Throwable> c : t)
		{
			Throwable ee = e;
			do
			{
				if (c.isInstance(ee))	return true;
				// The walk stops at the end of the chain, or when a cause leads back to e itself.
				ee = ee.getCause();
			}
			while (ee!=null && ee!=e);
		}

		return false;
	}

	public static boolean fitsInAByte(int val)
	{
		return val<=Byte.MAX_VALUE && val>=Byte.MIN_VALUE;
	}

	/**
	 * Unicode-only. Excludes supplementary: U+10FFFF.
	 */
	public static boolean fitsInAChar(int val)
	{
		// Accepts 0 through 0xFFFF. Lone surrogate values such as 0xD800 are included.
		return val<=Character.MAX_VALUE && val>=Character.MIN_CODE_POINT;
	}

	public static Set<InetAddress> getLocalInetAddresses()
	{
		HashSet<InetAddress> rv = new HashSet<InetAddress>();

		Enumeration<NetworkInterface> nics;
		try
		{
			nics = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException e)
		{
			throw new ConfigurationException(e);
		}
		// getNetworkInterfaces may return null rather than an empty enumeration.
		if (nics!=null)
		{
			while (nics.hasMoreElements())
			{
				NetworkInterface nic = nics.nextElement();
				Enumeration<InetAddress> addrs = nic.getInetAddresses();
				while (addrs.hasMoreElements())
				{
					rv.add(addrs.nextElement());
				}
			}
		}

		// Callers never get an empty set. Having no local address at all is treated as a
		// configuration error.
		if (rv.isEmpty())	throw new ConfigurationException("No NetworkInterfaces found.");

		return rv;
	}

	/**
	 * True if any address that host resolves to is a local one. An unresolvable host throws
	 * UnknownHostException, which is an IOException. The local set is rebuilt on every call.
	 */
	public static boolean isLocal(String host) throws IOException
	{
		Set<InetAddress> local = getLocalInetAddresses();
		for (InetAddress addr : InetAddress.getAllByName(host))
		{
			if (local.contains(addr))	return true;
		}
		return false;
	}


	/**
	 * Counts UTF-8 bytes without encoding: it starts at one byte per char and adds the extra bytes
	 * by range. E.g. "aé€" plus an emoji stored as a surrogate pair is 5 chars and 1+2+3+4 = 10
	 * bytes.
	 */
	private static int getUTF8ByteLength(StringBuilder sb)
	{
		int bufLen = sb.length();

		int numBytes = bufLen;
		for (int i=0; i<bufLen; i++)
		{
			char codeUnit = sb.charAt(i);
			if (codeUnit < 0x80)
			{
				// 1-byte
				// State:		numBytes currently includes a byte for the char
				//				and nothing else
				// Do nothing, since numBytes is correct as is.
			}
			else if (codeUnit < 0x800)
			{
				// 2-byte
				// State:		numBytes currently includes a byte for the char
				//				and nothing else
				numBytes ++;
			}
			else if (Character.isHighSurrogate(codeUnit))
			{
				// 4-byte. Surrogate pair
				// State:		numBytes currently includes a byte for the char
				//				and nothing else
				numBytes += 2;	// additional 2 bytes
				// Skip the low surrogate, because the pair's 4 bytes are already counted. A low
				// surrogate with no high one before it lands in the 3-byte branch.
				i++;
				assert i<bufLen;
				assert Character.isLowSurrogate(sb.charAt(i));
			}
			else
			{
				// 3-byte
				// State:		numBytes currently includes a byte for the char
				//				and nothing else
				numBytes += 2;
			}
		}
		return numBytes;
	}

	/**
	 * Pad {@code sb} with spaces such that UTF-8 length of {@code sb} is {@code len}.
	 */
	public static void padUTF8(StringBuilder sb, int len)
	{
		int utf8Len = getUTF8ByteLength(sb);
		// A space is one byte, so the byte shortfall equals the space count: "é" (2 bytes) padded
		// to 5 gets 3 spaces.
		StringBuilders.appendSpaces(sb, len-utf8Len);
	}

	private static String invokeAsString(Object obj, Method m)
	{
		try
		{
			Class<?> c = m.getReturnType();
			// True for ResultSet and its supertypes such as Object. Getters declared with those
			// types are reported by type name and never called.
			if (c.isAssignableFrom(ResultSet.class))
				return "<" + c.getName() + "> (not invoked)";
			else
			{
				// A null argument array invokes the getter with no arguments.
				Object val = m.invoke(obj, (Object[]) null);
				return val==null ? null : val.toString();
			}
		}
		catch (IllegalArgumentException e)
		{
			return "<" + e.getMessage() + ">";
		}
		catch (IllegalAccessException e)
		{
			return "<" + e.getMessage() + ">";
		}
		catch (InvocationTargetException e)
		{
			// Report the exception the getter itself threw, not the reflective wrapper.
			return "<" + e.getTargetException().getMessage() + ">";
		}
	}

	/**
	 * Returns a Properties object that contains the values of all bean
	 * read properties of {@code o}, keyed by property name, plus the
	 * results of all public no-arg methods returning boolean, keyed by
	 * method name. Null values appear as "&lt;NULL&gt;".
	 *
	 * The primary objective of this method is to provide a utility class
	 * that can be used in a toString() that dynamically generates a
	 * Properties object based on the calling instances method calls.
	 * This approach provides an instant "toString()" implementation
	 * for bean objects.
	 *
	 * If no values are found, returns an empty Properties(). Will not
	 * return null.
	 */
	@SuppressWarnings("serial")
	public static Properties getProperties(Object o)
	{
		// Properties rejects null values, so null results are stored as "<NULL>" instead.
		Properties rv = new Properties()
		{
			@Override
			public Object setProperty(String key, String val)
			{
				if (val==null)	val = "<NULL>";
				return super.setProperty(key, val);
			}
		};

		Class<?> clazz = o.getClass();
		PropertyDescriptor[] pds = BeanUtils.getPropertyDescriptors(clazz);
		for (PropertyDescriptor pd : pds)
		{
			Method m = pd.getReadMethod();
			if (m != null)
			{
				m.setAccessible(true);
				rv.setProperty(
					pd.getName(),
					invokeAsString(o, m) );
			}
		}

		// Second pass: public no-arg methods returning primitive boolean, inherited ones included,
		// keyed by method name. A getter like isActive therefore appears twice, as "active" and as
		// "isActive".
		for (Method m : clazz.getMethods())
		{
			m.setAccessible(true);
			if (m.getReturnType() == boolean.class)
			{
				if (m.getParameterTypes().length==0)
				{
					rv.setProperty(m.getName(), invokeAsString(o, m));
				}
			}
		}

		return rv;
	}

	private Utils()	{}

	public static String formatNanos(long nanos)
	{
		return formatNanos(nanos, new StringBuilder()).toString();
	}

	public static String format(long period, TimeUnit unit)
	{
		return formatNanos(unit.toNanos(period));
	}

	public static StringBuilder format(long period, TimeUnit unit, StringBuilder sb)
	{
		return formatNanos(unit.toNanos(period), sb);
	}

	/**
	 * Spans of a second or more print as [Nd:][H:]MM:SS plus any fraction; shorter spans print in
	 * ms or nanos. Examples: 1 d 1 h 1 min 1 s gives "1d:01:01:01", 3 min gives "3:00", 45 s gives
	 * "45", 1,234,567 ns gives "1.234567ms". Zero and negative values give "0ms".
	 */
	public static StringBuilder formatNanos(long nanos, StringBuilder sb)
	{
		boolean wrote = false;
		long x;

		x = TimeUnit.NANOSECONDS.toDays(nanos);
		if (x > 0)
		{
			nanos -= TimeUnit.DAYS.toNanos(x);
			sb.append(x).append("d:");
			wrote = true;
		}

		x = TimeUnit.NANOSECONDS.toHours(nanos);
		if (x > 0)
		{
			nanos -= TimeUnit.HOURS.toNanos(x);
			// Only the first field written is unpadded; every later one gets two digits.
			wrote = appendField(wrote, x, sb);
			sb.append(":");
		}
		else if (wrote)	sb.append("00:");

		x = TimeUnit.NANOSECONDS.toMinutes(nanos);
		if (x > 0)
		{
			nanos -= TimeUnit.MINUTES.toNanos(x);
			wrote = appendField(wrote, x, sb);
			sb.append(":");
		}
		else if (wrote)	sb.append("00:");

		x = TimeUnit.NANOSECONDS.toSeconds(nanos);
		if (x > 0)
		{
			nanos -= TimeUnit.SECONDS.toNanos(x);
			wrote = appendField(wrote, x, sb);
		}
		else if (wrote)	sb.append("00");

		if (nanos > 0)
		{
			if (wrote)
			{
				// >= 1s -- just print remaining nanos.
				sb.append(".");
				String frac = Long.toString(nanos);
				// Pad to 9 digits so the fraction keeps its place value: 5,000,000 ns becomes
				// .005000000, not .5000000.
				for (int i = frac.length(); i < 9; i++)	sb.append('0');
				sb.append(frac);
				StringBuilders.trimTrailingChar(sb, '0');
			}
			else
			{
				// <1s
				x = TimeUnit.NANOSECONDS.toMillis(nanos);
				if (x > 0)
				{
					nanos -= TimeUnit.MILLISECONDS.toNanos(x);
					sb.append(x);
					if (nanos > 0)
					{
						sb.append(".");
						String frac = Long.toString(nanos);
						// The remainder here is under 1,000,000 ns, hence 6 digits.
						for (int i = frac.length(); i < 6; i++)	sb.append('0');
						sb.append(frac);
						StringBuilders.trimTrailingChar(sb, '0');
					}
					sb.append("ms");
				}
				else
				{
					// <1ms
					sb.append(nanos);
					// Under 1 ms the raw count is printed, e.g. "250nanos".
					sb.append("nanos");
				}

			}
		}
		else if (!wrote)	sb.append("0ms");


		return sb;
	}

	/**
	 * Zero-pads to two digits: 5 gives "05", 42 stays "42".
	 */
	public static void format2(StringBuilder sb, long x)
	{
		if (x < 10)	sb.append("0");
		sb.append(x);
	}

	/**
	 * Always returns true, so the caller records that a field was written.
	 */
	private static boolean appendField(boolean wrote, long x, StringBuilder sb)
	{
		if (wrote)
			format2(sb, x);
		else
			sb.append(x);
		return true;
	}

	public static String trimTrailingWhite(String s)
	{
		int len;
		// Every char at or below ' ' counts as white, control characters included. An all-white
		// string yields "".
		for (len = s.length(); len > 0 && s.charAt(len - 1) <= ' '; len--) {
		}
		return s.substring(0, len);
	}

	public static String[] concat(String[] a, String[] b)
	{
		// The result holds a's entries, then b's. Elements are shared, not copied, and a null
		// array throws.
		int len = a.length + b.length;
		String[] rv = new String[len];
		for (int i = 0; i < a.length; i++)	rv[i] = a[i];
		for (int i = 0; i < b.length; i++)	rv[a.length + i] = b[i];
		return rv;
	}
}
