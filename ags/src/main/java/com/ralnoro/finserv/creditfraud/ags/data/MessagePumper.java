package com.ralnoro.finserv.creditfraud.ags.data;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Class that populates the MQ incoming queue with
 * bursts of messages taken from a preloaded message list
 */
class MessagePumper extends MessageGenerator implements Runnable, Constants
{

  private static final Logger log = LogManager.getLogger(MessagePumper.class,
      LogManager.LogComponent.UTIL);
  
  boolean _pumpMessages;
  int _burstSize;  
  int _threadIndex;
  byte[] _randomBytes;
  String _encoding;
  volatile boolean _stop = false;
  
  /**
   * burstSize caps how many messages one trigger sends. messages is the preloaded list that bursts
   * are taken from.
   */
  MessagePumper(int burstSize, int threadIndex, List<byte[]> messages) throws ServiceException, MQException, IOException
  {
    
    super(burstSize, false);
    _threadIndex  = threadIndex;
    _burstSize = burstSize;
    _messages = messages;
    // With an empty list, _encoding stays unset.
    if(_messages.size() >0)
    {
      //We need to set encoding for generation of random entity values
      //We will assume that encoding is uniform across all messages
      _encoding = TransactionData.getEncoding(messages.get(0));
    }
    _generateRandomEntityValues = true;
    _randomBytes = new byte[4];
    _random = new Random();
    
  }
  public void run()
  {
    BaseDataSource sords = ServiceFactory.getInstance().getDataSource("sor");
    RecoverableDbConnection sorconn = sords.getRecoverableDbConnection();
    if (sorconn == null)
    {
      System.out.println("Unable to get SOR connection - message generator shutting down.");
      // Without an SOR connection the thread returns before init() and before the pump loop.
      super.close();
      return;
    }
    // Binds the connection to this thread under "sor", so data-source calls made on this thread
    // use it.
    ServiceFactory.setThreadLocalConnection(sorconn.getConnection(), "sor");
    
    try
    {
      init();
    }
    catch (Throwable e)
    {
      System.out.println("Unexpected exception initializing pumper thread: " + e.getMessage());
      super.close();
    }

    
    
    // putMessages catches every Throwable itself, so this loop normally ends only when _stop is
    // set.
    while (!_stop)
    {
      try
      {
        if (shouldPump())
          putMessages();
      }
      catch (Throwable e)
      {
        log.error("Unknown error pumping messages in pumper thread " + _threadIndex);
        log.error("Pumper thread " + _threadIndex + " shutting down...");
        break;
      }
    }
    close();
  }
  
  
  private boolean shouldPump()
  {
    // Waits in 3-second slices until another thread sets _pumpMessages. The timed wait re-checks
    // the flag even without a notify. A stop request or an interrupt ends the wait.
    while (_pumpMessages == false && !_stop)
    {
      try
      {
        synchronized(this)
        {
          this.wait(3000);
        }
      }
      catch (InterruptedException e)
      {
        _stop = true;
      }
    }
    
    return _pumpMessages;
  }
  
  /**
   * Take a burst of messages from the message list, starting at a random
   * position, and write them to the incoming message queue
   * 
   * @throws Exception
   */
  public void putMessages()
    throws Exception
  {
    try    
      {
      // The flag is cleared first, so each time it is set produces exactly one burst.
      _pumpMessages = false;
      int randomValue = Math.abs(_random.nextInt());
      long messageThisIter = 0;
      int priority = 8;
      int count = _burstSize;
      // The start position does not wrap. With 10 messages and a random value of 37, the burst
      // starts at index 7, so a burst of 5 sends only 3 (indices 7 to 9).
      int messagePos = randomValue % _messages.size();
      int i = 0;
      for (i=0; i < count && messagePos < _messages.size(); i++, messagePos++)
      {
      
          
          byte[] message = _messages.get(messagePos);
          
          // Zero-length entries are neither put nor counted.
          if (message.length > 0)
          { 
            //control messages are put on the queue unchanged
            if (isControlMessage(message))
            {
            // do nothing
            }
            else
            {
              if (_generateRandomEntityValues)
                updateAlertableEntities(message, _metadataService.getTransactionType(message), i);
              
              // A message whose fields cannot be updated is skipped, not put.
              try
              {
                updateMessageFields(message);
              }
              catch (Throwable e)
              {
                //OK. Move to next message
                continue;
              }
              
            }

            MQMessage mqMessage = new MQMessage();
            mqMessage.write(message);
            
            mqMessage.priority = priority;
            _mqService.putMessage(_queue, mqMessage);
            messageThisIter++;
          }
        }
        
        // Only messages actually put on the queue are added to the total.
        _messageCount += messageThisIter;
        
      }
      catch (Throwable e)
      {
        //So the thread doesn't die
      }
    }
 
  
  /**
   * Generate a random entity value: a decimal number below 32768
   * encoded in the message encoding
   *
   * @throws UnsupportedEncodingException
   */
  @Override
  protected byte[] generateRandomEntityValue()
      throws UnsupportedEncodingException
  {
    // Values range from 0 to 32767. For example, 12345 is sent as the text "12345" in the message
    // encoding.
    String str = "" + _random.nextInt(32768);
    return str.getBytes(_encoding);
  }
  
  
  @Override
  protected  void close()
  {
    log.info("Message Pumper thread " + _threadIndex + " shutting down...");
    if (_mqService != null)
    {
      try
      {
        _mqService.close();
      }
      catch (Exception e)
      {
        ; 
      }
    }
    ;
  }

  /**
   * Left empty because messages come from the list given to the constructor.
   */
  @Override
  protected void readMessageFile()
    throws IOException, ServiceException
  {
    
  }
}
