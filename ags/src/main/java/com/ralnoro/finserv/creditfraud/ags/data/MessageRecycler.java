/*
 * Command-line tool that moves rejected transactions from the reject queue back to the request
 * queue. setupProperties connects to the queue manager, opens both queues and reads the reject
 * queue depth to fix how many messages to handle. recycleMessages then takes each message, strips
 * its 1024-byte error prefix, and either puts the transaction back with a raised recycle count or
 * discards it. The count lives in the first two bytes of the hop-1 source field, and launch always
 * ends the JVM.
 */
package com.ralnoro.finserv.creditfraud.ags.data;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.IOException;

public class MessageRecycler implements Constants
{
  protected PropertyHelper _propHelper;
  protected MessageService _messageService;
  /**
   * 1-based bounds of the loop in recycleMessages; _firstMessage is always 1 and _lastMessage
   * defaults to the reject queue depth.
   */
  protected int _firstMessage;
  protected int _lastMessage;
  protected int _queueDepth;
  protected  String _rejectQueue;
  protected  String _requestQueue;

  /**
   * Offset of the 8-byte hop-1 source field within the transaction bytes, counted after the
   * 1024-byte error prefix is removed; its first byte holds 'R' once recycled and its second a
   * binary recycle count.
   */
  private int SRP_HOP1_SRC_OFFSET = 94;
  private int SRP_HOP1_SRC_LENGTH = 8;

  public static void main(String[] args)
  {
    MessageRecycler.launch(args);
  }

  /**
   * Any Throwable is printed and becomes exit code 1; the finally block always terminates the JVM,
   * calling System.exit(1) directly when construction itself failed.
   */
  public static void launch(String[] args)
  {
    MessageRecycler obj = null;
    int exitCode = 0;

    try
    {
      obj = new MessageRecycler();
      obj.recycleMessages(args);
    }
    catch (Throwable e)
    {
      System.out.println("Unexpected exception : " + e.getMessage());
      e.printStackTrace();
      exitCode = 1;
    }
    finally
    {
      if (obj != null)
      {
        obj.closeAndExit(exitCode);
      }
      else
      {
        System.exit(1);
      }
    }
  }

  private void recycleMessages(String[] args)
      throws MQException, ServiceException, IOException
  {
    setupProperties(args);
    System.out.println("Start processing messages from reject queue " + _rejectQueue);
    // closeAndExit ends the JVM, so an empty reject queue never reaches the loop.
    if (_queueDepth == 0)
    {
      System.out.println("No messages found in reject queue " + _rejectQueue);
      this.closeAndExit(0);
    }

    System.out.println("Attempt message recycle for messages " +
                       _firstMessage + " to " + _lastMessage);

    // i only numbers messages in the printed output; each pass takes the next message from the
    // reject queue.
    for (int i=_firstMessage; i <= _lastMessage; i++)
    {

      // get the message
      MQMessage mqMessage = null ;

      try
      {
        // A 2033 reason code stops the run with a normal return, so launch exits with 0; any other
        // MQ error propagates and gives exit code 1.
        mqMessage = _messageService.getMessage(_rejectQueue);
      }
      catch (MQException e)
      {
        // 2033: no message available
        if (e.reasonCode == 2033)
          return;
        else throw e;
      }

      byte[] message = new byte[mqMessage.getMessageLength()];
      mqMessage.readFully(message);

      // Each reject message starts with 1024 bytes of error text and the transaction follows; for
      // a 1324-byte message, tranMessage gets the last 300 bytes.
      int errorLength = 1024;
      byte[] errorString = new byte[errorLength];
      System.arraycopy(message, 0, errorString, 0, errorString.length);

      // copy the rest, the transaction itself, to a separate byte array
      byte[] tranMessage =  new byte[message.length - errorLength];
      // A message of exactly 1024 bytes carries only error text and is printed and dropped rather
      // than requeued.
      if (tranMessage.length > 0)
      {
         System.arraycopy(message, errorLength, tranMessage, 0, tranMessage.length);

        if (shouldRecycleMessage(tranMessage, i))
        {
          // The count is raised in tranMessage before it is written, so the requeued copy carries
          // the new count.
          setRecycleCount(tranMessage);
          MQMessage outputMessage = new MQMessage();
          outputMessage.write(tranMessage);
          _messageService.putMessage(_requestQueue, outputMessage);
          System.out.println("Successfully recycled  reject message " + i);
        }
        else
        {
          System.out.println("Reject message " + i + " has too many failed attempts and will be discarded");
        }
      }
      else
      {
        // Decodes all 1024 bytes with the platform default charset.
        String error = new String(errorString);
        System.out.println(" Reject message " + i + " has the following error: " + error);
        System.out.println(" Reject message " + i + " does not contain a transaction and will be discarded.");
      }
    }
  }

  
  /**
   * Returns false, discarding the message, when the field already shows 'R' with a count of 3 or
   * more, or when reading it throws; a transaction shorter than 102 bytes (94 + 8) fails the copy
   * and is reported as bad data.
   */
  private boolean shouldRecycleMessage(byte[] message, int index)
  {
    try
    {
      // examine the hop 1 source field
      byte[] srphop1src = new byte[SRP_HOP1_SRC_LENGTH];
      System.arraycopy(message, SRP_HOP1_SRC_OFFSET, srphop1src, 0, srphop1src.length);
      byte byte0 = srphop1src[0];
      byte byte1 = srphop1src[1];
      //If this field starts with R, it is a recycled transaction
      // Only 3 consecutive failed attempts before a message is discarded
      // Otherwise, put it on the request queue again
      return !(byte0 == 'R' && byte1 >= 3);
    }
    catch (Throwable e)
    {
      System.out.println("Error: Bad or invalid transaction data error  at index " + index + " - " + e.getMessage());
    }
    
    return false;
  }

  
  /**
   * Marks a first recycle by writing 'R' and count 1, and increments the count on later ones.
   * Traced with shouldRecycleMessage: counts go 1, 2, 3 across three recycles, and a fourth
   * rejection arriving with count 3 is discarded, so a transaction is requeued at most three
   * times.
   */
  private void setRecycleCount(byte[] message)
  {
    byte[] srphop1src = new byte[SRP_HOP1_SRC_LENGTH];
    System.arraycopy(message, SRP_HOP1_SRC_OFFSET, srphop1src, 0, srphop1src.length);
    if (srphop1src[0] == 'R')
    {
      srphop1src[1]++;
    }
    else
    {
      srphop1src[0] = 'R';
      srphop1src[1] = (byte)1;
    }

    // Only the first two bytes change; the other six bytes of the field are copied back unchanged.
    System.arraycopy(srphop1src, 0, message, SRP_HOP1_SRC_OFFSET, srphop1src.length);
  }

  /**
   * Establish MQ connection and open the reject and request queues
   * @param args
   * @throws MQException
   * @throws ServiceException
   * @throws IOException
   */
  private void setupProperties(String[] args)
      throws MQException, ServiceException, IOException
  {
    
    _messageService = new MessageService();
    // Configuration for recycleTran must be loaded before the property helper is read.
    Controller.loadConfigProperties("recycleTran");
    ServiceFactory.setAdminUseOnly();
    _propHelper = ServiceFactory.getInstance().getPropertyHelper();
    String mqHost = _propHelper.getProperty("ags_mq_host");
    long port = _propHelper.getNumericProperty("ags_mq_port", 1414);
    String mqChannel = _propHelper.getProperty("ags_mq_channel");
    String mqQueueMgr = _propHelper.getProperty("ags_mq_queue_manager");   
    _rejectQueue = _propHelper.getProperty("ags_mq_reject_queue");
    _requestQueue = _propHelper.getProperty("ags_mq_queue");

    String bindingsModeStr = _propHelper.getProperty("ags_mq_bindings_mode");
    // Bindings mode is used unless the property is "false" in any case, so a missing property also
    // selects it.
    boolean bindingsMode = !"false".equalsIgnoreCase(bindingsModeStr);

      if (bindingsMode)
      {
        _messageService.initQueueManager(mqQueueMgr);
      }
      else
      {
        // Client mode needs host, port (default 1414), channel and queue manager name.
        _messageService.initQueueManager(mqHost, new Long(port).intValue(),
                                         mqChannel, mqQueueMgr);
      }
      
    // open the reject queue for reading
    // waitInterval = 0 returns immediately (no waiting)
    int waitInterval = 0;
    // no match options
    int matchOptions = 0;

    _messageService.openForRead(_rejectQueue, waitInterval, matchOptions);
    
    _messageService.openForWrite(_requestQueue);
    
    // Depth is read once, so messages arriving later are outside this run's range.
    _queueDepth = _messageService.getQueueDepth(_rejectQueue);
    _firstMessage = 1;
    _lastMessage = _queueDepth;

    
    try
    {
      // if the user entered parameters, pluck 'em out
      if (args.length == 1)
      {
        // A single argument caps the last message: with depth 10, "25" becomes 10 and "0" becomes
        // 1. Any other number of arguments keeps the full depth.
        _lastMessage = Integer.parseInt(args[0]);
        // cannot read past the end of the queue
        _lastMessage = _lastMessage > _queueDepth ? _queueDepth : _lastMessage;
        // cannot end before we start
        _lastMessage = (_lastMessage > _firstMessage) ? _lastMessage : _firstMessage;
      }
      else if (_queueDepth > 0)
        System.out.println("Found " + _lastMessage + " messages in reject queue " + _rejectQueue);
    }
    catch (Exception e)
    {
      // A non-numeric argument ends the program here with exit code 1.
      System.out.println("Invalid start or end values specified");
      closeAndExit(1);
    }

  }

  /**
   * Close errors are ignored so the JVM always exits with the given code.
   */
  void closeAndExit(int exitCode)
  {
    try
    {
      if (_messageService != null)
      {
        _messageService.close();
      }
    }
    catch (Throwable th)
    {
    }
    System.out.println("Program exiting");
    System.exit(exitCode);
  }

}
