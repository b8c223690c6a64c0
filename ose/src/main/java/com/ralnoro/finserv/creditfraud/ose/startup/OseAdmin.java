/*
 * Sends line-based text commands over a socket to a running engine process and turns the replies
 * into strings, lists, maps, booleans or ping results. Each static helper builds a fresh instance,
 * runs one instance method and then closes it, so each such call opens and drops its own
 * connection. Every command method routes through sendCommandWithListResponse, which connects on
 * demand, writes one command line, gathers reply lines and then drains the stream up to a line
 * containing "ready". The socket service, reader and writer are shared fields set together by
 * connect and cleared together by close, and synchronized methods keep one command exchange at a
 * time per instance.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketMessageService;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class provides methods for making runtime requests of a running instance
 * of the OSE. This includes shutting down.
 */
public class OseAdmin implements CommandConstants
{
  private static Logger log = Logger.getLogger(OseAdmin.class);

  /**
   * The static helpers below share one pattern: new instance, one command, close. If the command
   * throws, the close here is skipped, but sendCommandWithListResponse has already closed the
   * connection on its own failure path.
   */
  public static String exit(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.exit();
    ose.close();
    return r;
  }

 
  /**
   * Only the first reply line reaches ConsoleMetrics.fromString, by way of sendCommand.
   */
  public static Map<String, Object> getActivityMetrics(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    Map<String, Object> r = ose.getActivityMetrics();
    ose.close();
    return r;
  }
  
  public static List<String> getMeas(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    List<String> r = ose.sendCommandWithListResponse("getmeas");
    ose.close();
    return r;
  }
  
  public static List<String> getMeasTPS(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    List<String> r = ose.sendCommandWithListResponse("gettps");
    ose.close();
    return r;
  }
  
  public static List<String> getMeasAccum(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    List<String> r = ose.sendCommandWithListResponse("getmeasaccum");
    ose.close();
    return r;
  }
    
  public static List<String> getMeasHist(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    List<String> r = ose.sendCommandWithListResponse("getmeashist");
    ose.close();
    return r;
  }
  
  /**
   * Only stores host and port; no socket is opened until the first command is sent.
   */
  public static OseAdmin getInstance(String host, int port)
  {
    return new OseAdmin(host, port);
  }
  
 /**
  * A refused connection or end of stream becomes the text "false" in sendCommandWithListResponse,
  * so this returns false rather than throwing in those cases.
  */
 public static boolean isListening(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    boolean r = ose.isListening();
    ose.close();
    return r;
  }
  
  
  public static String logErrorCounts(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.logErrorCounts();
    ose.close();
    return r;
  }

  public static String logJVMInfo(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.logJVMInfo();
    ose.close();
    return r;
  }

  public static String logJVMThreadDetails(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.logJVMThreadDetails();
    ose.close();
    return r;
  }

  public static String logJVMThreadInfo(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.logJVMThreadInfo();
    ose.close();
    return r;
  }
  
  public static String logMeas(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.logMeas();
    ose.close();
    return r;
  }
  
  /**
   * On a refused connection or end of stream the reply is the text "not responding", which is then
   * handed to PingCommandReply.fromCSV.
   */
  public static PingCommandReply ping(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    PingCommandReply r = ose.ping();
    ose.close();
    return r;
  }
  
  public static String start(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.start();
    ose.close();
    return r;
  }
  
  public static String restart(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.restart();
    ose.close();
    return r;
  }
  
  public static String stop(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.stop();
    ose.close();
    return r;
  }
  
  public static String restartOse(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.restartOse();
    ose.close();
    return r;
  }
  
  public static String startOse(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.startOse();
    ose.close();
    return r;
  }
  
  public static String stopOse(String host, int port) throws ServiceException
  {
    OseAdmin ose = getInstance(host, port);
    String r = ose.stopOse();
    ose.close();
    return r;
  }
  
  /**
   * Returns every reply line up to the first one StringUtil.isEmpty treats as empty. For example,
   * replies "a", "b", "" and then "ready" give the list [a, b], and the "ready" line is consumed
   * by findready.
   */
  public synchronized List<String> sendCommandWithListResponse(String cmd) throws ServiceException
  {
    List<String> response = new ArrayList<String>();
    boolean mustclose = false;
    LogHelper.logDebugMessage(log, "Attempting to send command : " + cmd + " to server");
    try 
    {
      // The connection is opened on demand. After any failure, close nulls sms, so the next call
      // on the same instance reconnects.
      if(sms == null)
    	  connect();
      
      // newLine marks the end of the command, and flush is needed because the BufferedWriter would
      // otherwise hold the text back while readLine blocks.
      dos.write(cmd);
      dos.newLine();
      dos.flush();
      LogHelper.logDebugMessage(log, "Issued command : " + cmd + " to server");
      String s = din.readLine();
      LogHelper.logDebugMessage(log, "r " + s);
      while (!StringUtil.isEmpty(s)) 
      {
        response.add(s);
        s = din.readLine();
        LogHelper.logDebugMessage(log, "rr " + s);
      }
      
      // Reads on past the blank terminator through the prompt line, so the next command's first
      // readLine gets its own reply and not leftovers from this one.
      findready();
      
      LogHelper.logDebugMessage(log, "Got response : " + response + " from server");
    }
    catch (ConnectException e) 
    {
      mustclose = true;
      // Only "ping" and "listening", matched ignoring case, get a placeholder reply instead of an
      // exception; any other command falls through to the throw.
      if ("ping".equalsIgnoreCase(cmd))
      {
        response.add("not responding");
        return response;
      }
      if ("listening".equalsIgnoreCase(cmd))
      {
        response.add(Boolean.FALSE.toString());
        return response;
      }
      log.error("not responding", e);        
      throw new ServiceException("not responding", e);
    }
    catch (EOFException e) 
    {
      mustclose = true;
      if ("ping".equalsIgnoreCase(cmd)) 
      {
        response.add("not responding");
        return response;
      }
      if ("listening".equalsIgnoreCase(cmd))
      {
        response.add(Boolean.FALSE.toString());
        return response;
      }
      // Unlike the connect failure above, this path throws without logging the error.
      throw new ServiceException("not responding");
    }
    catch (Exception e) 
    {
      // Catches everything else, including IOExceptions from write, flush or a readLine that runs
      // past the receive timeout, and puts the command and the full stack trace into the logged
      // message.
      mustclose = true;
      String stackTrace = StringUtil.toString(e.getStackTrace(), "\n\t");
      String msg = "Unexpected error executing command: " + cmd + " " + e + "\n" + stackTrace;
      LogHelper.logMessage(log, msg);
      throw new ServiceException(msg, e);
    }
    finally
    {
      // The connection is closed only when an exception was caught. A successful exchange leaves
      // it open for reuse by later commands on this instance.
      if (mustclose)
      {
    	close();
      }
    }
    return response;
  }
  
  /**
   * Defaults hold until the constructor runs. din, dos and sms are set together in connect and
   * cleared together in close.
   */
  String host = "none";
  int port = 0;
  BufferedReader din = null;
  BufferedWriter dos = null;
  SocketMessageService sms = null;
	    
  /**
   * @param serverHost
   * @param serverPort
   */
  public OseAdmin(String serverHost, int serverPort)
  {
    host = serverHost;
    port = serverPort;
  }

  /**
   * Created on first use and kept across reconnects, so each connect gets the same context object.
   */
  OseErrorContextInterface _errCtx = null;
  public OseErrorContextInterface getErrorContext()
  {
    if(_errCtx == null)
      _errCtx = new OseErrorContext();
    return _errCtx;
  }
  
  public synchronized void connect() throws IOException 
  {
    if(sms == null)
    {
      SocketParams sock = new SocketParams("Command", host, port);
      // 15 * 60 * 1000 = 900000 ms, a 15-minute wait for reply data before a read gives up.
      sock.receiveTimeOutMs = 15 * 60 * 1000;
      sms = SocketMessageService.connect(getErrorContext(),sock);
      SocketMessageService.toString(sms.getClientSocket());
      din = new BufferedReader(new InputStreamReader(sms.getInputStream()));
      dos = new BufferedWriter(new OutputStreamWriter(sms.getOutputStream())); 
      // The first two lines the server sends after connecting are read and only logged. Reading
      // them here keeps them from being taken as the reply to the first command.
      String s1 = din.readLine();
      LogHelper.logDebugMessage(log, "c " + s1);
      s1 = din.readLine();
      LogHelper.logDebugMessage(log, "cc " + s1);
    }
    return;
  }
  
  public synchronized void findready() throws IOException 
  {
	// A null first line means the stream has ended, so the connection is closed. Otherwise lines
	// are skipped until one contains "ready" or the stream ends.
	String s = din.readLine();
    if(s==null)
    {
    	close();
    	return;
    }
    
    LogHelper.logDebugMessage(log, "0 " + s);
    
	while(s!=null && !s.contains("ready"))
	{
      s = din.readLine();
      LogHelper.logDebugMessage(log, "00 " + s);
	}
    return;
  }
  
  /**
   * Safe to call more than once: after the first call sms is null and the call does nothing.
   */
  public synchronized void close()
  {
    if(sms != null)
    {
      sms.close();
      sms = null;
      din=null;
      dos=null;
    }
    return;
  }
  
  public synchronized String exit() throws ServiceException
  {
    return sendCommand("exitjvm");
  }


  public synchronized String getJVMInfo() throws ServiceException
  {
    return sendCommand("getjvm");
  }

  public synchronized String getJVMThreadDetails() throws ServiceException
  {
    return sendCommand("getthreadstate");
  }

  public synchronized String getJVMThreadInfo() throws ServiceException
  {
    return sendCommand("getthreads");
  }

  public synchronized Map<String, Object> getActivityMetrics() throws ServiceException
  {
    String r = sendCommand("getmetrics");
    Map<String, Object> m = ConsoleMetrics.fromString(r);
    return m;
  }
  
  public synchronized List<String> getMeas() throws ServiceException
  {
    return sendCommandWithListResponse("getmeas");
  }
  
  public synchronized List<String> getMeasTPS() throws ServiceException
  {
    return sendCommandWithListResponse("gettps");
  }
  
  public synchronized List<String> getMeasAccum() throws ServiceException
  {
    return sendCommandWithListResponse("getmeasaccum");
  }
  
  public synchronized List<String> getConnTPSCSV() throws ServiceException
  {
    return sendCommandWithListResponse("getconntps");
  }
  
  public synchronized List<String> getMeasHist() throws ServiceException
  {
    return sendCommandWithListResponse("getmeashist");
  }

  /**
   * Boolean.parseBoolean returns true only for "true", ignoring case, so "no results returned" or
   * any other text gives false.
   */
  public synchronized boolean isListening() throws ServiceException
  {
    String response = sendCommand("listening");
    return Boolean.parseBoolean(response);
  }
  
  public synchronized String logErrorCounts() throws ServiceException
  {
    return sendCommand("logerrcounts");
  }

  public synchronized String logJVMInfo() throws ServiceException
  {
    return sendCommand("logjvm");
  }

  public synchronized String logJVMThreadDetails() throws ServiceException
  {
    return sendCommand("logthreadstate");
  }

  public synchronized String logJVMThreadInfo() throws ServiceException
  {
    return sendCommand("logthreads");
  }
  
  public synchronized String logMeas() throws ServiceException
  {
    return sendCommand("logmeas");
  }

  
  /**
   * An empty first reply line produces a default PingCommandReply rather than a parse attempt.
   */
  public synchronized PingCommandReply ping() throws ServiceException
  {
    String r = sendCommand("ping");
    if (r != null && r.length() > 0)
      return PingCommandReply.fromCSV(log, r);
    else
      return new PingCommandReply();
  }

  /**
   * Keeps only the first reply line and drops the rest. An empty reply list gives the literal text
   * "no results returned", which callers receive as an ordinary result.
   */
  public synchronized String sendCommand(String command) throws ServiceException
  {
    List<String> s = sendCommandWithListResponse(command);
    if (s.size() == 0)
      return "no results returned";
    return s.get(0);
  }

  /**
   * Sends the same "start" command text as start below.
   */
  public synchronized String restart() throws ServiceException
  {
    return sendCommand("start");
  }
  
  public synchronized String start() throws ServiceException
  {
    return sendCommand("start");
  }
  public synchronized String stop() throws ServiceException
  {
    return sendCommand("stop");
  }
  
  /**
   * restartOse and startOse both send "restartscore", and stopOse sends the same "stop" text as
   * stop.
   */
  public synchronized String restartOse() throws ServiceException
  {
    return sendCommand("restartscore");
  }
  
  public synchronized String startOse() throws ServiceException
  {
    return sendCommand("restartscore");
  }
  
  public synchronized String stopOse() throws ServiceException
  {
    return sendCommand("stop");
  }


}
