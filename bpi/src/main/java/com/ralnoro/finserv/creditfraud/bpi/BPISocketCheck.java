package com.ralnoro.finserv.creditfraud.bpi;

import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationFactory;

import java.io.IOException;
import java.net.Socket;

/**
 * Verify that the BPI telnet port is in use.
 */
public class BPISocketCheck {

	/**
	 * Program mainline.  Exits with status 0 if a socket can be opened to the telnet
	 * port on localhost, signalling that a BPI server is already running; otherwise
	 * exits with status -1.
	 * @throws ConfigurationException if the configuration cannot be created
	 */
	public static void main(String[] args) throws ConfigurationException {
		// A ConfigurationException escapes main, so the JVM exits non-zero with a stack trace.
		Configuration config = ConfigurationFactory.newInstance().newConfiguration();
		int portNumber = config.getTelnetPort();
		try {
		    // Any listener that accepts a connection counts as a running server. The -1 exit
		    // status appears as 255 to a Unix shell.
		    Socket socket = new Socket("localhost", portNumber);
		    socket.close();
		    System.exit(0);
		} catch (IOException ioe) {
			System.exit(-1);
		}
	}

}
