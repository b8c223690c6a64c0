/*
 * Opens a remote JMX connection and exposes a typed MXBean proxy to the object named
 * OSEJMX_OBJECT_NAME. The host/port constructor builds an RMI registry service URL ending in
 * /jmxrmi and delegates to the general constructor. That constructor puts the credentials, plus
 * SSL socket factories when requested, into the environment map before connecting. The connection
 * is made in the constructor, so a failure throws IOException and no instance is returned. Every
 * call on the proxy goes through the connector that close releases.
 */
package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * Allows remote JMX access.
 */
@UsedByFsm42M1WebApp
public class OSEJMXClient implements Closeable
{
	// ===============================================================

	public static final String OSEJMX_OBJECT_NAME =
	"com.ralnoro.finance.fraud.jmx:type=OSEMXBeanImpl";

	/**
	 * Appended to host:port to form the registry lookup path in getJMXServiceURL.
	 */
	public static final String jmxPath = "/jmxrmi";

	// ===============================================================

	private final JMXConnector jmxc;
	/**
	 * Calls on this proxy become remote operations over jmxc, so they stop working once close has
	 * run.
	 */
	private final OSEMXBean proxy;

	// ===============================================================

	@UsedByFsm42M1WebApp
	public OSEJMXClient(final String host, final int port, final String userId,
	final String password, final boolean useSSL)
	throws IOException, MalformedObjectNameException
	{
		this(getJMXServiceURL(host, port),
		new ObjectName(OSEJMX_OBJECT_NAME),
		userId, password, useSSL);
	}

	public OSEJMXClient(final JMXServiceURL url, final ObjectName name,
	final String userId, final String password, final boolean useSSL)
	throws IOException
	{
		final HashMap<String,Object> env = new HashMap<String,Object>();
		// Credentials are sent as a two-element String array in the order userId, password.
		env.put(JMXConnector.CREDENTIALS, new String[] {userId, password});

		if(useSSL){
			// RMI sockets and the registry lookup use SSL too
			final SslRMIClientSocketFactory clientSocketFactory = new SslRMIClientSocketFactory();
			env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientSocketFactory);
			env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
			new SslRMIServerSocketFactory());

			env.put("com.sun.jndi.rmi.factory.socket", clientSocketFactory);
		}

		// connect makes the remote connection here; failures surface as IOException from the
		// constructor.
		jmxc = JMXConnectorFactory.connect(url, env);

		final MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
		
		// Creating the proxy does not check that the named MBean exists, so a wrong name shows up
		// only on the first call through the proxy.
		proxy = JMX.newMXBeanProxy(mbsc, name, OSEMXBean.class);
	}

	// ===============================================================

	@Override
	public void close(){
		// An IOException while closing is ignored, so close never throws.
		try { jmxc.close(); } catch(IOException e) { /* noop */ }
	}

	// ===============================================================

	public OSEMXBean getProxy(){
		return proxy;
	}

	// ===============================================================

	public static JMXServiceURL getJMXServiceURL(final String host, final int port)
	throws MalformedURLException{
		return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + jmxPath);
	}

	// ===============================================================
}
