/*
 * Appends each message to one output file as a four-byte big-endian length followed by the message
 * bytes, flushing after every write. A single lazily created instance owns the stream, which is
 * opened on the first drainMessage call and closed by close, whose errors are dropped.
 */
package com.ralnoro.finserv.creditfraud.ags.data;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * Class that writes drained messages to a flat file, each message
 * preceded by its length.
 * 
 */

public class MessageDrainer
{   
  private MessageDrainer()
  {
    ;
  }
  
  private static MessageDrainer instance;
  
  public static synchronized MessageDrainer getInstance()
  {
    if (instance == null)
      instance = new MessageDrainer();
    
    return instance;
  }
  
  private DataOutputStream msgFile = null;
  boolean isClosed;
  
  public synchronized void drainMessage(byte[] message)
    throws Exception
  {
    // FileOutputStream without append truncates any existing file of that name in the JVM working
    // directory.
    if (msgFile == null)
      msgFile = new DataOutputStream(new FileOutputStream("UscData.age"));
    
    msgFile.writeInt(message.length);
    msgFile.write(message);
    msgFile.flush();
    
  }
  
   
  public void close()
  {
    if (!isClosed)
    {
      try
      {
        if (msgFile != null)
          msgFile.close();
        isClosed = true;
      }
      catch (Exception e)
      {
        
      }
    }
  }
}
