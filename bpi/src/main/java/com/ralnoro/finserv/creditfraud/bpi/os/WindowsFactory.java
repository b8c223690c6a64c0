package com.ralnoro.finserv.creditfraud.bpi.os;

/**
 * This class is a factory for {@link com.ralnoro.finserv.creditfraud.bpi.os.Windows} classes.
 * 
 * @see com.ralnoro.finserv.creditfraud.bpi.os.Windows
 * 
 */
public class WindowsFactory extends OperatingSystemFactory {

	/** Returns a {@link com.ralnoro.finserv.creditfraud.bpi.os.Windows} object */
	@Override
	public OperatingSystem newOperatingSystem() {
		// Each call creates a new instance; nothing is cached or shared between callers.
		return new Windows();
	}
}
