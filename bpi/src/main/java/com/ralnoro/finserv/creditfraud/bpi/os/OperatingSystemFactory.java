package com.ralnoro.finserv.creditfraud.bpi.os;

/**
 * This class is a factory for creating instances of {@link com.ralnoro.finserv.creditfraud.bpi.os.OperatingSystem} classes.
 * <blockquote>
 * 
 * <pre>
 * <code>OperatingSystemFactory factory      = OperatingSystemFactory.newInstance();
 * OperatingSystem        operatingSystem = factory.newOperatingSystem();</code>
 * </pre>
 * 
 * </blockquote>
 * 
 * @see com.ralnoro.finserv.creditfraud.bpi.os.OperatingSystem
 * 
 */

public abstract class OperatingSystemFactory {

	/**
	 * Returns a new instance of this factory class--a <code>WindowsFactory</code> for Windows or a
	 * <code>UnixFactory</code> for other operating systems.
	 * 
	 */
	public static OperatingSystemFactory newInstance() {

		OperatingSystemFactory factory = null;

		/*
		 * Determine whether or not this operating system is Windows.
		 */
		String osname = System.getProperty("os.name");
		// Any os.name that begins with "WIN", ignoring case (for example "Windows 10"), selects
		// the Windows factory. Every other name, including "Linux" and "Mac OS X", gets the Unix
		// factory.
		if (osname.toUpperCase().startsWith("WIN")) {
			factory = new WindowsFactory();
		} else {
			factory = new UnixFactory();
		}
		return factory;
	}

	/**
	 * Instances of classes that derive from this abstract class are constructed by the factory method
	 * <code>newInstance</code>.
	 */
	protected OperatingSystemFactory() {
	}

	/** Concrete implementations of type OperatingSystem are constructed by concrete implementations of OperatingSystemFactory */
	public abstract OperatingSystem newOperatingSystem();

}
