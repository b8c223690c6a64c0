/*
 * Serves one client connection on the command port: it reads a command string, runs it against the
 * Server, writes back a serialized reply and closes the socket. Most commands reply with a String;
 * getStats replies with a Map of statistic names and values, ping with a ResourceStats, and active
 * and listening with a Boolean. Commands are matched without regard to case after trimming. Each
 * connection carries one command, except echo, which reads a second string from the same stream.
 * Errors are logged and not sent to the client, and the finally block closes both streams and the
 * socket whatever the outcome.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.core.MessageStats;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

class AGSCommandProcessor implements Runnable, Constants
{
	private static final Logger log = LogManager.getLogger(AGSCommandProcessor.class, LogManager.LogComponent.CONTROLLER);
	
	/**
	 * This socket belongs to the processor, and run closes it when done.
	 */
	Socket clientSocket;
	Server server;
	
	AGSCommandProcessor (Socket clientSocket, Server server)
	{
		this.clientSocket = clientSocket;
		this.server = server;
	}
	
	public void run ()
	{
		ObjectInputStream din = null;
		ObjectOutputStream dos = null;
		String command="";

		try
		{
			// The ObjectInputStream constructor blocks until the client's stream header arrives,
			// so the client must open its object output stream before this can continue.
			din = new ObjectInputStream(clientSocket.getInputStream());
			dos = new ObjectOutputStream(clientSocket.getOutputStream());

			// readUTF expects a length-prefixed modified UTF-8 string, as written by writeUTF on
			// the client.
			command = din.readUTF();
			if (!StringUtil.isEmpty(command))
			{
				command = command.trim();
			}
			// The error reply does not end the method; the command chain below still runs, and a
			// command that matches none of its branches gets no further reply.
			if (!Controller.isSupportedCommand(command))
			{
				dos.writeObject("ERROR: unsupported command " + command);
				dos.flush();
			}
			
			if ("getStats".equalsIgnoreCase(command))
    		{
		    	// LinkedHashMap keeps insertion order, so the client sees the name lists first,
		    	// then the processor entries, then server.
		    	Map statMap = new LinkedHashMap();
		    	
		    	statMap.put("barNames", Arrays.asList(MessageStats.barNames));
		    	statMap.put("counterNames", Arrays.asList(MessageStats.counterNames));
		    	statMap.put("rateNames", Arrays.asList(MessageStats.rateNames));
		    	statMap.put("gaugeNames", Arrays.asList(MessageStats.gaugeNames));
		    	statMap.put("configNames", Arrays.asList(MessageStats.configNames));
		    	
		    	List processorStats = MessageStats.getProcessorStats();
		    	for (int i=0; i < processorStats.size(); i++)
		    	{
		    		// Each processor's stats are stored under processor plus its list index, e.g.
		    		// three processors give the keys processor0, processor1 and processor2.
		    		statMap.put("processor" + i, processorStats.get(i));
		    	}
		    	
		    	Map serverStats = MessageStats.getServerStats();
		    	statMap.put("server", serverStats);
		    	
			    dos.writeObject(statMap); 
			    dos.flush();
    				
    		  }	
            else if ("shutdown".equalsIgnoreCase(command)) 
            {
        		log.info( "Received command: "+ command + " from host " 
						+ clientSocket.getRemoteSocketAddress() );
                // Checked first, so a repeated shutdown request only gets a message and does not
                // start a second shutdown.
                boolean shutdownInProgress = server.isShutdownInProgress();
                if ( shutdownInProgress ) 
                {
                	dos.writeObject("Shutdown has alredy been initiated"); 
				    dos.flush();
                } 
                else 
                {
                	boolean shutdown = server.shutdown();
                	// The reply is sent before exit so the client learns the command ran; exit is
                	// called whether or not shutdown succeeded, and the failed case only adds
                	// warnings.
                	dos.writeObject("Executed command "+ command); 
	        		dos.flush(); 
        			
            		if ( !shutdown ) {
	            		log.warn("Alert Engine shutdown did not complete succesfully ");
		                log.warn("Executing a forced Alert Engine  shutdown");
		                server.exit();
	            	} else {
	            		server.exit();
	            	}
                }

            }
            else if ("abort".equalsIgnoreCase(command)) 
            {
        		log.info( "Received command: "+ command + " from host " 
						+ clientSocket.getRemoteSocketAddress() );
                // abort prints the statistics and calls exit without first calling the shutdown
                // used by the shutdown command.
                MessageStats.printStats();
                dos.writeObject("Executed command "+ command); 
	        	dos.flush(); 
                
                server.exit();

            }
            else if ("echo".equalsIgnoreCase(command)) {
            
            	// echo needs a second UTF string after the command; that string is logged and is
            	// not sent back.
            	String echoStr = din.readUTF();
            	log.info( echoStr );
                dos.writeObject("Executed command "+ command); 
	        	dos.flush(); 

            }
            else if ("ping".equalsIgnoreCase(command)) 
            {
                 
                ResourceStats stats = new ResourceStats();
                stats.controllerActive = server.isListenerAlive();
                stats.saferActive = server.isSaferAlive();
                stats.etlActive = server.isEtlActive();
                
                stats.quiesced = server.isQuiescing();
                stats.activeUscProcCount=server.getActiveUscProcessors();
                List uscProcs =server.getUscProcessors();
                // A null processor list counts as zero processors.
                stats.uscProcCount = uscProcs != null ? uscProcs.size() : 0;
                
                stats.activeSafProcCount=server.getActiveSafProcessors();
                List safProcs = server.getSafProcessors();
                stats.safProcCount = safProcs != null ? safProcs.size() : 0;
                
                stats.activeTranWriterCount = ThreadPool.getInstance().getMessageWriterPool().getActiveCount();
                // The active count is the number of pool threads busy now, while the total is the
                // pool's configured maximum size.
                stats.tranWriterCount = ThreadPool.getInstance().getMessageWriterPool().getMaximumPoolSize();
              
                CommandListener listener = server.getListener();
                stats.listenerHost = listener.host;    
                stats.listenerPort = listener.port;
                
                PropertyHelper propHelper = ServiceFactory.getInstance().getPropertyHelper();
                
                // Queue names are read from properties, so ping reports the configured queues.
                stats.uscQueue = propHelper.getProperty("ags_mq_queue");
                stats.safQueue = propHelper.getProperty("ags_mq_saf_queue");
                stats.rejectQueue = propHelper.getProperty("ags_mq_reject_queue");

                dos.writeObject(stats);
                dos.flush();
           
            } 
            else if ("active".equalsIgnoreCase(command)) 
            {
                // Active means at least one Usc or Saf processor is running; e.g. counts of 0 and
                // 2 give true.
                boolean isActive = (server.getActiveUscProcessors() > 0 || server.getActiveSafProcessors() > 0);
            	dos.writeObject(isActive);
                dos.flush();
            } 
            else if ("listening".equalsIgnoreCase(command)) 
            {
                // Reaching this branch means the listener accepted and dispatched the connection,
                // so true is sent with no other check.
                dos.writeObject(Boolean.TRUE);
                dos.flush();
            } 
            else if ("quiesce".equalsIgnoreCase(command)) 
            {
        		log.info( "Received command: "+ command + " from host " 
						+ clientSocket.getRemoteSocketAddress() );

        		String response = server.quiesce();
        		
    			dos.writeObject(response);
    			dos.flush();
            	
            } 
            else if ("resume".equalsIgnoreCase(command)) 
            {
            			
        		log.info( "Received command: "+ command + " from host " 
						+ clientSocket.getRemoteSocketAddress() );

        		String response = server.resume();
        		
    			dos.writeObject(response);
    			dos.flush();
            	
            } 
            else if ("reloadQueue".equalsIgnoreCase(command)) 
            {
            	
            	
        		log.info( "Received command: "+ command + " from host " 
						+ clientSocket.getRemoteSocketAddress() );

        		String response = server.reloadQueueAndRules(true);
        		
    			dos.writeObject(response);
    			dos.flush();
            	
            } 
            else if ("reloadQueueRule".equalsIgnoreCase(command)) 
            {
            	
        		log.info( "Received command: "+ command + " from host " 
						+ clientSocket.getRemoteSocketAddress() );

        		// Passes true to reloadQueueAndRules just as reloadQueue does, so the two commands
        		// behave the same.
        		String response = server.reloadQueueAndRules(true);
        		
    			dos.writeObject(response);
    			dos.flush();
            	
            } 
            else if ("traceOn".equalsIgnoreCase(command)) 
            {
            	
        		log.info( "Received command: "+ command + " from host " 
						+ clientSocket.getRemoteSocketAddress() );

        		// The Server builds the reply text for the trace switch, and it is passed through
        		// unchanged.
        		String response = server.enableTraceLog();
        		
    			dos.writeObject(response);
    			dos.flush();
            	
            }
            else if ("traceOff".equalsIgnoreCase(command)) 
            {
            	
        		log.info( "Received command: "+ command + " from host " 
						+ clientSocket.getRemoteSocketAddress() );

        		String response = server.disableTraceLog();
        		
    			dos.writeObject(response);
    			dos.flush();
            	
            } 
            else if ("enableEtl".equalsIgnoreCase(command)) 
            {
            	
        		log.info( "Received command: "+ command + " from host " 
						+ clientSocket.getRemoteSocketAddress() );

        		// As with the trace commands, the ETL switch returns the Server's own response
        		// text.
        		String response = server.enableEtl();
        		
    			dos.writeObject(response);
    			dos.flush();
            	
            } 
            else if ("disableEtl".equalsIgnoreCase(command)) 
            {
            	
        		log.info( "Received command: "+ command + " from host " 
						+ clientSocket.getRemoteSocketAddress() );

        		String response = server.disableEtl();
        		
    			dos.writeObject(response);
    			dos.flush();
            	
            }
            
          
		}
		catch (Exception e)
		{
			// Failures, including those while writing a reply, are only logged, so the client may
			// receive no reply.
			log.error("Unexpected exception processing request "+ command, e);
		}
		finally
		{
			try
			{
				// Closes run in the order input, output, socket; an IOException from one close
				// skips the closes after it.
				if (din != null)
				{
					din.close();
				}
				if (dos != null)
				{
					dos.close();
				}
				if (clientSocket != null)
				{
					clientSocket.close();
				}
			} 
			catch (IOException e)
			{
				log.error("Client Socket: close error ",e);
			}
		}
	}


	
}
