/*
 * Serves one control-socket connection per run: it reads a single AgsCommandRequest object,
 * creates the handler class bound to its command, runs it and writes the handler's result back as
 * a serialized object. Deserialization is limited to the request class and string arrays, and
 * proxy classes are refused. SOR and RH connections are opened only when the handler asks for
 * them, published as thread-local connections while it runs, then cleared and closed. ABORT and
 * SHUTDOWN stop the server after the reply is sent, and the streams and socket are closed on every
 * exit path.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.Constants;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * This class reads the commands passed and executes them
 */
class AGSCommandProcessor implements Runnable, Constants {

	private static final Logger log = LogManager.getLogger(AGSCommandProcessor.class, LogManager.LogComponent.CONTROLLER);

	/**
	 * Owned by this processor; the outer finally block closes it.
	 */
	Socket clientSocket;
	Server server;

	AGSCommandProcessor(Socket clientSocket, Server server) {
		this.clientSocket = clientSocket;
		this.server = server;
	}

	public void run() {
		ObjectInputStream din = null;
		ObjectOutputStream dos = null;
		AgsCommandRequest command = null;
		try {
			// The anonymous subclass acts as an allow-list, so readObject fails with
			// InvalidClassException on any other class in the stream.
			din = new ObjectInputStream(clientSocket.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// String[] must pass because AgsCommandRequest.readExternal reads its
					// arguments as a String array.
					if (!AgsCommandRequest.class.getName().equals(name) && !String[].class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in command request");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Proxy classes are not accepted in command request");
				}
			};
			dos = new ObjectOutputStream(clientSocket.getOutputStream());

			command = (AgsCommandRequest) din.readObject();

			// Do not log commands that repeat on a regular basis such as the PING commands or other incoming SOCKET
			// requests.
			switch (command.getAgsCommand()) {
				case ACTIVE:
				case ECHO:
				case GET_STATS:
				case LISTENING:
				case PING:
					log.debug("Received command: " + command + " from host " + clientSocket.getRemoteSocketAddress());
					break;

				default:
					log.info("Received command: " + command + " from host " + clientSocket.getRemoteSocketAddress());
					break;
			}

			AgsCommand agsCommand = command.getAgsCommand();
			if (agsCommand == null) {
				dos.writeObject("ERROR: unsupported command " + command);
				dos.flush();
			}
			// A new handler is built through its no-arg constructor for every request, so handlers
			// carry no state between connections.
			CommandHandler handler = (CommandHandler) (agsCommand.getCommandHandlerClass().newInstance());
			Connection sorConn = null, rhConn = null;
			try {
				if (handler.isSorNeeded()) {
					// The thread-local copy lets handler code on this thread reach the connection
					// without it being passed as a parameter.
					sorConn = ServiceFactory.getInstance().getDataSource("sor").getConnection();
					ServiceFactory.setThreadLocalConnection(sorConn, "sor");
				}
				if (handler.isRhNeeded()) {
					rhConn = ServiceFactory.getInstance().getDataSource("rh").getConnection();
					ServiceFactory.setThreadLocalConnection(rhConn, "rh");
				}

				Object result = handler.processCommand(command.getArgs(), server);
				dos.writeObject(result);
				dos.flush();
			} finally {
				// The thread-local is cleared before closing so this thread keeps no reference to
				// a closed connection.
				if (sorConn != null) {
					ServiceFactory.setThreadLocalConnection(null, "sor");
					try {
						sorConn.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						System.out.println(ex);
					}
				}
				if (rhConn != null) {
					ServiceFactory.setThreadLocalConnection(null, "rh");
					try {
						rhConn.close();
					} catch (Exception ex) {
						// Ignore.
					}
				}
			}
			// Runs only after the reply has been flushed, so the client gets its confirmation
			// before the server exits.
			switch (agsCommand) {
				case ABORT:
				case SHUTDOWN:
					server.exit();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// Failures are only logged; the client receives no reply object in this case.
			log.error("Unexpected exception processing request " + command, e);
		} finally {
			try {
				if (din != null)
					din.close();
				if (dos != null)
					dos.close();
				if (clientSocket != null)
					clientSocket.close();
			} catch (IOException e) {
				log.error("Client Socket: close error ", e);
			}
		}
	}

}
