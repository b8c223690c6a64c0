package com.ralnoro.finserv.creditfraud.bpi.os;

/**
 * This class is a factory for {@link com.ralnoro.finserv.creditfraud.bpi.os.Unix} classes.
 * 
 * @see com.ralnoro.finserv.creditfraud.bpi.os.Unix
 * 
 */
public class UnixFactory extends OperatingSystemFactory {

	/** Returns a {@link com.ralnoro.finserv.creditfraud.bpi.os.Unix} object */
	@Override
	public OperatingSystem newOperatingSystem() {
		// Each call returns a new, separate instance.
		return new Unix();
	}

}
