/*
 * Handles one request on an accepted socket. It reads a single serialized AgsCommandRequest, runs
 * the handler class its command names, writes the handler's result back, and closes the streams
 * and socket. Deserialization is limited to platform packages and this application's package, and
 * the request class from the web client's package is mapped onto the local one. Database
 * connections open only when the handler asks for them and are published as thread locals, then
 * cleared and closed before ABORT or SHUTDOWN stops the server.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.Constants;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 *  Processes one command request received on a client socket connection
 */
class AGSCommandProcessor implements Runnable, Constants
{
	private static final Logger log = LogManager.getLogger(AGSCommandProcessor.class, LogManager.LogComponent.CONTROLLER);
	
	Socket clientSocket;
	Server server; 

	/**
	 * Strips array markers first. "[[I" reduces to "I", a one-character primitive descriptor, and
	 * is allowed, while "[Ljava.lang.String;" reduces to java.lang.String and passes the prefix
	 * check.
	 */
	private static boolean isAllowedClass(String name)
	{
		String n = name;
		boolean array = false;
		while (n.startsWith("["))
		{
			n = n.substring(1);
			array = true;
		}
		if (array)
		{
			if (n.length() == 1)
				return true;
			if (n.startsWith("L") && n.endsWith(";"))
				n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("java.lang.") || n.startsWith("java.util.") || n.startsWith("java.math.")
			|| n.startsWith("java.sql.") || n.startsWith("com.ralnoro.finserv.creditfraud.ags.");
	}

	AGSCommandProcessor(final Socket in, final Server controller)
	{
		this.clientSocket = in;
		this.server = controller;
	}

	public void run()
	{
		log.debug("Connected to host " + clientSocket.getRemoteSocketAddress());

		ObjectInputStream din = null;
		ObjectOutputStream dos = null;
	    AgsCommandRequest command = null;
		try
		{
			din = new ObjectInputStream(clientSocket.getInputStream()) {
				// The web application's ControllerClient sends the same request class under its
				// own package (com.ralnoro.finserv.common.ags.startup).
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Matched before the allow check, because the package list does not cover this
					// client package.
					if ("com.ralnoro.finserv.common.ags.startup.AgsCommandRequest".equals(desc.getName()))
						return AgsCommandRequest.class;
					if (!isAllowedClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "class not allowed in command request");
					return super.resolveClass(desc);
				}
			};
			dos = new ObjectOutputStream(clientSocket.getOutputStream());
			command = (AgsCommandRequest)din.readObject();
			
			// Frequent polling commands log at debug so they do not fill the info log; all other
			// commands log at info.
			switch (command.getAgsCommand())
			{
			    case ACTIVE:
			    case LISTENING:
			    case GET_STATS:
			    case ECHO:
			    case PING:
			    	log.debug("Received command: " + command + " from host " + clientSocket.getRemoteSocketAddress());
			    	break;
			default:
				
				log.info("Received command: " + command + " from host " + clientSocket.getRemoteSocketAddress());
			}

			// dispatch command
			final AgsCommand agsCommand = command.getAgsCommand(); 
			if (agsCommand == null)
			{
				dos.writeObject("ERROR: unsupported command " + command);
				dos.flush();
			}
			
			final CommandHandler handler = (CommandHandler) agsCommand.getCommandHandlerClass().newInstance();
			Connection sorConn = null;
			Connection rhConn = null;

			try
			{
				if (handler.isSorNeeded())
				{
					sorConn = ServiceFactory.getInstance().getDataSource("sor").getConnection();
					// Published so that services used by the handler can fetch the connection by
					// name, as PropertyHelper.init does for sor.
					ServiceFactory.setThreadLocalConnection(sorConn, "sor");
				}
				if (handler.isRhNeeded())
				{
					rhConn = ServiceFactory.getInstance().getDataSource("rh").getConnection();
					ServiceFactory.setThreadLocalConnection(rhConn, "rh");
				}	
				
				final Object result = handler.processCommand(command.getArgs(), server);
				dos.writeObject(result);
				dos.flush();
			}
			finally
			{
				if (sorConn != null)
				{
					// The thread local is cleared before closing, so later work on this thread
					// cannot pick up a closed connection.
					ServiceFactory.setThreadLocalConnection(null, "sor");
					try
					{
						sorConn.close();
					}
					catch (final Exception ex)
					{
						ex.printStackTrace();
						System.out.println(ex);
					}
				}
				if (rhConn != null)
				{
					ServiceFactory.setThreadLocalConnection(null, "rh");
					try
					{
						rhConn.close();
					}
					catch (final Exception ex)
					{
						//ignore
					}
				}
			}

			// Runs after the reply is written and the connections are closed, so the client gets
			// its answer before the server exits.
			switch (agsCommand)
			{
			case ABORT:
			case SHUTDOWN:
				server.exit();
			}
		}
		catch (Exception e)
		{
			// Errors are only logged; no error reply is written back to the client.
			log.error("Unexpected exception processing request " + command + " from host " + clientSocket.getRemoteSocketAddress(), e);
		}
		finally
		{
			try
			{
				if (din !=null)
				{
					din.close();
				}
				if (dos !=null)
				{
					dos.close();
				}
				if (clientSocket !=null)
				{
					clientSocket.close();
				}
			}
			catch (IOException e)
			{
				log.error("Client Socket: close error ", e);
			}
		}
	}
}
