/*
 * Accepts TCP connections on a fixed port and passes each socket to a shared command pool, where
 * an AGSCommandProcessor handles it with the server. The constructor binds the socket, start runs
 * the accept loop on a daemon thread, and close closes the socket and clears isActive.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

class CommandListener implements Runnable {
    private static final Logger log = LogManager
            .getLogger(CommandListener.class, LogManager.LogComponent.CONTROLLER);
    private ServerSocket serverSocket;
    int port;
    String host;
    private Server server;
    boolean isActive;
    ThreadPoolExecutor _commandPool;

    CommandListener(Server server, int listenerPort) throws Exception {

		try{
			this.serverSocket = new ServerSocket(listenerPort);
			this.host = InetAddress.getLocalHost().getHostName();
			this.port = listenerPort;
			this.server = server;   
			this._commandPool = ThreadPool.getInstance().getCommandProcessorPool();
		}
		catch(Exception e){
			log.error("Error starting listener thread, shutting down the ags", e);
			// Fields after the failing step stay unset, and the whole server is asked to exit
			// instead of the error being rethrown.
			server.exit();
	}		
	}

	void start() {

    	Thread t =  new Thread(this);
    	// As a daemon, this thread alone does not keep the JVM running.
    	t.setDaemon(true);
    	t.start();
    }

    int getPort() {
        return this.port;
    }

    public void run() {
    	this.isActive = true;
    	log.info("Alert Engine listener thread has been started on " + this.host + " at port " + this.port);
    	while (isActive) {
            try {
            	Socket clientSocket = serverSocket.accept();
				_commandPool.execute(new AGSCommandProcessor(clientSocket, server));

            } catch (IOException e) {
                log.error("Unexpected exception in client socket", e);
            }
        }
    }

    public void close() {
        try {
        	if (serverSocket != null) {
        		serverSocket.close();
        	}
        	this.isActive = false;
            log.info("Alert Engine listener thread has been closed");
        } catch (IOException e) {
            log.error("Socket: close error ", e);
        }
    }
}
