/*
 * Command-line browser that prints messages from a named queue between a start and end position
 * without removing them, and returns them as TransactionData. setupProperties reads connection
 * settings, checks the arguments (queue, start, end) and connects. browseMessages then opens the
 * queue for browsing, skips ahead to the start, and classifies each message by its correlation-id
 * prefix as internal control, reject or USC before formatting and printing it. A 2033 reason code
 * while skipping is reported as an out-of-range start, while in the main loop it just ends the
 * listing.
 */
package com.ralnoro.finserv.creditfraud.ags.data;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;
import com.ralnoro.finserv.creditfraud.ags.service.TranDataService;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Class that connects to the MQ server, and browses
 * the queue displaying each message.  This way the queue can be read 
 * without consuming any messages
 * 
 */
public class MessageViewer implements Constants
{

  protected PropertyHelper _propHelper;
  protected MessageService _messageService;
  protected TranDataService _tranDataService;
  /**
   * Kind of the message last classified in browseMessages; it is set only there.
   */
  protected TransactionData.DataFormat _messageType;
  protected int _firstMessage;
  protected int _lastMessage;

  /**
   * Position of the message being browsed, updated at the start of each loop pass.
   */
  protected int _index;

  /**
   * close swallows its own errors, so this always reaches System.exit.
   */
  void closeAndExit(int returncode)
  {
    close();
    System.out.println("Program exiting");
    System.exit(returncode);

  }

  /**
   * Housecleaning
   */
  void close()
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

  }

  /**
   * Establish MQ connection and initialize data service
   * @param args
   * @throws MQException
   * @throws ServiceException
   * @throws IOException
   */
  private void setupProperties(String[] args)
      throws MQException, ServiceException, IOException
  {
    
    _messageService = new MessageService();
    Controller.disableAlertCodegen();
    Controller.disableTransactionCodegen();
    Controller.loadConfigProperties("browseQueue");
    _propHelper = ServiceFactory.getInstance().getPropertyHelper();
    _tranDataService = ServiceFactory.getInstance().getTranDataService();
    String mqHost = _propHelper.getProperty("ags_mq_host");
    long port = _propHelper.getNumericProperty("ags_mq_port", 1414);
    String mqChannel = _propHelper.getProperty("ags_mq_channel");
    String mqQueueMgr = _propHelper.getProperty("ags_mq_queue_manager");

    // closeAndExit ends the JVM, so browseMessages can read args[0] afterwards without another
    // check.
    if (args.length == 0 || StringUtil.isEmptyIgnoreSpace(args[0] ))
    {
      System.out.println("A queue name is required");
      System.out.println("browseQueue <queue> <start> <end>");
      closeAndExit(1);
    }

    String bindingsModeStr = _propHelper.getProperty("ags_mq_bindings_mode");
    // Bindings mode is used unless the property reads "false" in any case; a missing property also
    // selects it.
    boolean bindingsMode = !"false".equalsIgnoreCase(bindingsModeStr);

    if (bindingsMode)
    {
      _messageService.initQueueManager(mqQueueMgr);
    }
    else
    {
      _messageService.initQueueManager(mqHost, new Long(port).intValue(),
                                       mqChannel, mqQueueMgr);
    }
    
    
    // These defaults cover the whole queue: the browse loop ends when a browse returns null or
    // raises reason 2033, not at Integer.MAX_VALUE.
    _firstMessage = 1;
    _lastMessage = Integer.MAX_VALUE;

    try
    {
      // if the user entered parameters, pluck 'em out
      if (args.length >= 2)
      {
        // The second argument is the 1-based start; "0" or "-4" become 1.
        _firstMessage = Integer.parseInt(args[1]);
        // cannot start before the beginning of the queue
        _firstMessage = _firstMessage > 0 ? _firstMessage : 1;
      }
      if (args.length >= 3)
      {
        // The third argument is the end, raised to the start if smaller: start 5 and end 3 show
        // only message 5.
        _lastMessage = Integer.parseInt(args[2]);
        // cannot end before we start
        _lastMessage = _lastMessage > _firstMessage ? _lastMessage : _firstMessage;
      }
    }
    catch (Exception e)
    {
      // A non-numeric start or end exits with code 1.
      System.out.println("Invalid start or end values specified");
      closeAndExit(1);
    }

  }

  /*
   * Browse the messages on the given queue
   */
  public List<TransactionData> browseMessages(String[] args, boolean showSorEtlDiff)
      throws MQException, ServiceException, IOException
  {
    // Connection and argument checks come first; a missing queue name or a bad range exits inside
    // setupProperties.
    setupProperties(args);

    String queue = args[0];
    // Browsing leaves the messages on the queue.
    _messageService.openForBrowse(queue);

    List<TransactionData> tranDataList = new ArrayList<TransactionData>();
    try
    {
      // browse the correct queue
      int count = 1;
      // Skips positions 1 to _firstMessage - 1 with one browse each; a start of 5 browses 4
      // messages before the main loop.
      try
      {
        // advance the queue, skimming over the first <firstmsg> - 1 messages
        for (count=1; count < _firstMessage; count++)
          _messageService.browseMessage(queue);
      }
      catch (MQException e)
      {
        // 2033: no message available
        if (e.reasonCode != 2033)
        {
          System.out.println("Unexpected exception : " + e.getMessage());
          e.printStackTrace();
          this.closeAndExit(1);
        }
        else
        {
          // count - 1 is the number of messages browsed before the queue ran out: start 10 on a
          // queue of 3 fails when count is 4 and reports depth 3.
          System.out.println("Start index  out of range: " + queue +
                             " queue depth is " + (count-1));
          closeAndExit(1);
        }
      }
      // Headings are printed only when showSorEtlDiff is false.
      if (!showSorEtlDiff)
        System.out.println("\n MQ message output for " + queue + "\n");
      for (int i=_firstMessage; i <= _lastMessage; i++)
      {
        _index = i;
        // get the message
        MQMessage mqMessage = _messageService.browseMessage(queue);

        // A null browse also ends the listing, returning what was collected so far.
        if (mqMessage == null)
        {
          System.out.println("No message found at index " + i);
          return tranDataList;
        }
        
        byte[] correlationId = mqMessage.correlationId;
        byte[] message = new byte[mqMessage.getMessageLength()];
        mqMessage.readFully(message);

        if (!showSorEtlDiff)
          System.out.println("Output for MQ message: " + i);

        // Only the correlation id decides the kind. Internal control is tested before reject, and
        // a message matching neither prefix is shown as USC only when it has a body; an empty one
        // is skipped and not added to the list.
        byte[] tranMessage = null;
        // If this is an internal control message
        if (isInternalControlMessage(correlationId))
        {
          _messageType = TransactionData.DataFormat.INTERNAL;
          TransactionData tranData = showInternalMessage(message);
          tranDataList.add(tranData);
        }


        // If the message is a reject message
        else if (isRejectedTransaction(correlationId))
        {
          _messageType = TransactionData.DataFormat.REJECT;
          TransactionData tranData = showRejectedTransactions(mqMessage, message);
          tranDataList.add(tranData);
        }
        // Else this is a USC message
        else if (mqMessage.getMessageLength() > 0)
        {
          _messageType = TransactionData.DataFormat.USC;
          TransactionData tranData = showUScTransaction(mqMessage, message);
          tranDataList.add(tranData);
        }
        
      }
    }
    catch (MQException e)
    {
      // Reason 2033 here ends the listing quietly and the collected list is returned; any other MQ
      // error exits with 1, while other errors are printed and the partial list is still returned.
      if (e.reasonCode != 2033)
      {
        System.out.println("Unexpected exception : " + e.getMessage());
        e.printStackTrace();
        this.closeAndExit(1);
      }
    } catch (Throwable e) {
      System.out.println("Invalid transaction data : " + e.getMessage());
      e.printStackTrace();
    }
    
    return tranDataList;

  }
  

  /**
   * Prints the internal-use part of the message after a fixed label and returns the parsed data.
   */
  private TransactionData showInternalMessage(byte[] message)
      throws Exception
  {
    StringBuffer buf = new StringBuffer();
    TransactionData tranData = new TransactionData(TransactionData.DataFormat.INTERNAL, message, _tranDataService);
    buf.append("Internal Alert Engine control message").
    append(new String(tranData.getInternalUseMessage())).append("\n");
    System.out.println(buf.toString());
    
    return tranData;
    
  }
  
  /**
   * Prints the MQ headers, the error text and each field as name=value in segment order, separated
   * by ", ".
   */
  private TransactionData showRejectedTransactions(MQMessage mqMessage, byte[] message)
      throws Exception
  {
    StringBuffer buf = new StringBuffer();
    buf.append(getMQHeaders(mqMessage));
    TransactionData tranData = new TransactionData(TransactionData.DataFormat.REJECT, message, _tranDataService);
    buf.append(" Error message: " + tranData.getErrorMessage()).append("\n");
    buf.append("\nTransaction Data:").append("\n");
    Map<String, String> fieldData = tranData.getFieldData();
    List<String> fieldNames = tranData.getFieldNamesInSegOrder();
    for (String field : fieldNames)
    {
      buf.append(field + "=" + fieldData.get(field)).append(", ");
    }

    // Removes the trailing ", " left after the last field; buf is never empty here because the
    // headers were appended first.
    if (buf.length() > 0)
      buf.setLength(buf.length() - 2);
    
    System.out.println(buf.toString());
    System.out.println(buf.toString());
    
    return tranData;
    
  }
  
  /**
   * Reads the put application, put time, reply-to queue manager and reply-to queue from the
   * descriptor fields of mqMessage.
   */
  private String getMQHeaders(MQMessage mqMessage)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("\nMQ Message Header: ").append("\n");
    buf.append(" put application and  date time : " + mqMessage.putApplicationName + "  " +
               mqMessage.putDateTime.getTime()).append("\n");
    buf.append(" reply queue manager: " + mqMessage.replyToQueueManagerName);
    buf.append("\n");
    buf.append(" reply queue: " + mqMessage.replyToQueueName).append("\n");
    return buf.toString();
    
  }
  
  /**
   * Same layout as showRejectedTransactions without the error line, parsing the bytes in USC
   * format.
   */
  private TransactionData showUScTransaction(MQMessage mqMessage, byte[] message)
      throws Exception
  {
    StringBuffer buf = new StringBuffer();
    buf.append(getMQHeaders(mqMessage));
    
    TransactionData tranData = new TransactionData(TransactionData.DataFormat.USC, message, _tranDataService);

    buf.append("\nTransaction Data:").append("\n");
    Map<String, String> fieldData = tranData.getFieldData();
    List<String> fieldNames = tranData.getFieldNamesInSegOrder();
    for (String field : fieldNames)
    {
      buf.append(field + "=" + fieldData.get(field)).append(", ");
    }

    if (buf.length() > 0)
      buf.setLength(buf.length() - 2);
    
    System.out.println(buf.toString());
    System.out.println(buf.toString());
    
    return tranData;
    
  }
  
  /**
   * Matches when the correlation id begins with AGS_REJECT_CORREL_ID; only that many leading bytes
   * are compared, and a null or shorter id never matches.
   */
  boolean isRejectedTransaction(byte[] cid)
    throws Exception
  {
    boolean rval = false;
    if (cid != null && cid.length >= AGS_REJECT_CORREL_ID.length)
    {
      byte[] cidTrun = new byte[AGS_REJECT_CORREL_ID.length];
      System.arraycopy(cid, 0, cidTrun, 0, cidTrun.length);
      rval = Arrays.equals(AGS_REJECT_CORREL_ID, cidTrun);
    }
    return rval;
  }
  
  
  /**
   * Same prefix test against AGS_INTERNAL_CORREL_ID.
   */
  boolean isInternalControlMessage(byte[] cid)
  {
    boolean rval = false;
    if (cid != null && cid.length >= AGS_INTERNAL_CORREL_ID.length)
    {
      byte[] cidTrun = new byte[AGS_INTERNAL_CORREL_ID.length];
      System.arraycopy(cid, 0, cidTrun, 0, cidTrun.length);
      rval = Arrays.equals(AGS_INTERNAL_CORREL_ID, cidTrun);
    }
    return rval;
  }
  
  /**
   * Same prefix test against AGS_ETL_CORREL_ID.
   */
  boolean isEtlMessage(byte[] cid)
  {
    boolean rval = false;
    if (cid != null && cid.length >= AGS_ETL_CORREL_ID.length)
    {
      byte[] cidTrun = new byte[AGS_ETL_CORREL_ID.length];
      System.arraycopy(cid, 0, cidTrun, 0, cidTrun.length);
      rval = Arrays.equals(AGS_ETL_CORREL_ID, cidTrun);
    }
    return rval;
  }
  
      
  public static void main(String[] args)
  {
    MessageViewer.launch(args);
  }
  
  /**
   * Admin-only mode is set before browsing. The finally block always ends the JVM: with -1 when
   * the viewer could not be constructed, and otherwise with 0 or 1 through closeAndExit.
   */
  public static void launch(String[] args)
  {
    MessageViewer viewer = null;
    int returncode = 0;

    try
    {
      viewer = new MessageViewer();
      ServiceFactory.setAdminUseOnly();
      viewer.browseMessages(args, false);
    }
    catch (Throwable e)
    {
      System.out.println("Unexpected exception : " + e.getMessage());
      e.printStackTrace();
      returncode = 1;
    }
    finally
    {
      if (viewer != null)
      {
        viewer.closeAndExit(returncode);
      }
      else
      {
        System.exit(-1);
      }
    }
  }

}
