/*
 * Talks to the score engine over a socket pipe, writing framed messages, reading replies and
 * caching transaction metadata. Subclasses supply the log and pingOSE, which is expected to fill
 * _meta. getMetadata calls pingOSE only when no metadata is cached, then asks for the API version
 * through processMessage and stores it on that metadata. destroy clears the pipe, after which the
 * stream getters return null and toString reports the stopped state. The encoding flag picks the
 * charset used for ping commands and hex traces.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.AtomicState;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.InitTracer;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.dao.MehTableParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionCommand;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public abstract class OseWrapperBase extends InitTracer implements OseWrapperInterface
{
   protected final String _ident;
   /**
    * Metadata cache shared with subclasses; getMetadata and getAPIVersion read it, and only
    * pingOSE in a subclass sets it.
    */
   protected final AtomicReference<TransactionMetadata > _meta = new AtomicReference<TransactionMetadata>();
   /**
    * A null pipe means the wrapper is stopped; destroy sets it to null.
    */
   private final AtomicReference<OseSocketPipe > _pipe = new AtomicReference<OseSocketPipe>();
   /**
    * Starts true, so ASCII is used until a caller switches it off.
    */
   private boolean isSASUsingAsciiEncoding = true;

   OseWrapperBase(String id,OseSocketPipe p)
   {
      _ident = id;
      _pipe.set(p);
   }

   public void setSASUsingAsciiEncoding(boolean val)
   {
      isSASUsingAsciiEncoding = val;
   }
   /**
    * Charset name handed to ping command creation and hex logging: "ascii" while the flag is true,
    * otherwise "Cp1047".
    */
   public String getJavaEncodingString()
   {
      if (isSASUsingAsciiEncoding)
      {
         return "ascii";
      }
      else
      {
         return "Cp1047";
      }
   }
   
   abstract public Logger getLog(); 
   
   abstract public TransactionMetadata pingOSE(Map<Constants.OseSegInstance, MehTableParams> tblparams) throws IOException;

   public void close()
   {
   }

   /**
    * After the first call the reference is null, so later calls find nothing to close.
    */
   public void destroy()
   {
      OseSocketPipe p = _pipe.get();
      if (p != null)
      {
         p.close();
         _pipe.set(null);
      }
   }

   /**
    * Returns "???" when no reply arrives and null when no metadata is cached yet, so callers must
    * handle both.
    */
   public String getAPIVersion() throws IOException, OseCodedException
   {
      String msg = " pingapivers " + getIdentifier();
      boolean traceSAS = getTraceScoreIO(getLog()); 
      if (traceSAS)
         getLog().info(msg);
      OseMessage command = new OseMessage(TransactionCommand.createPing(getErrorContext(), getJavaEncodingString()));
      OseMessage response = processMessage(command);
      if (response == null)
      {
         return "???";
      }
      else
      {
         if (traceSAS)
            getLog().info(msg + "   returning " + response.toString());
         // The version is parsed from the reply using the cached metadata, so without metadata
         // there is nothing to parse with.
         TransactionMetadata meta = _meta.get();
         if (meta != null)
            return TransactionCommand.getApiVersion(getErrorContext(), response, meta);
         else
            return null;
      }
   }

   public OseErrorContextInterface getErrorContext()
   {
      return _pipe.get().getErrorContext();
   }

   public String getIdentifier()
   {
      return _ident;
   }

   /**
    * Returns null once destroy has cleared the pipe.
    */
   public DataInputStream getInputStream()
   {
      OseSocketPipe p = _pipe.get();
      if (p!=null)
         return p._sms.getInputStream();
      else
         return null;
   }

   /**
    * Returns null once destroy has cleared the pipe.
    */
   public DataOutputStream getOutputStream()
   {
      OseSocketPipe p = _pipe.get();
      if (p!=null)
         return p._sms.getOutputStream();
      else
         return null;
   }

   /**
    * Synchronized on the wrapper, so two callers of this method cannot both find empty metadata
    * and both ping.
    */
   public synchronized TransactionMetadata getMetadata(Map<Constants.OseSegInstance, MehTableParams> tblparams) throws IOException
   {
      if (_meta.get() == null)
         pingOSE(tblparams);
      TransactionMetadata m = _meta.get();
      try
      {
         // attempt to find the api version - if that fails, don't even do the check
         String version = getAPIVersion();
         // An empty version leaves the stored version as it was; "???" from a missing reply is not
         // empty and is stored.
         if (!StringUtil.isEmpty(version))
            m.setMessageApiVersion(version);
      }
      catch (OseCodedException e)
      {
         // Only OseCodedException is caught here; an IOException from the ping goes to the caller.
         this.getErrorContext().throttleWarn(getLog(), e, "    pingmeta ");
      }

      return m;
   }

   /**
    * Writes the message, then blocks until one reply is read. Read timeouts are logged through the
    * throttled warner and retried, so the call returns only after a message arrives, after another
    * IOException, or after the thread is interrupted.
    */
   public OseMessage processMessage(OseMessage messageSent) throws IOException
   {
      boolean traceSAS = getTraceScoreIO(getLog());
      if (traceSAS) messageSent.logHex(getLog(), "     sending ", getJavaEncodingString());
      OseMessage.write(messageSent,getOutputStream());
      OseMessage messageRead = null;
      // An interrupt set before any reply arrives ends the wait and leaves the result null.
      while (!Thread.currentThread().isInterrupted())
      {
      try
      {
            messageRead = OseMessage.read(getInputStream());
      }
      catch (SocketTimeoutException e)
      {
         getErrorContext().throttleExceptionWarn(getLog(), e, "5856", "0000", "");
            continue;
         }
         // Any read that does not time out ends the loop.
         break;
      }
      if (traceSAS && messageRead != null)
      {
         messageRead.logHex(getLog(), "    received ", getJavaEncodingString());
      }
      return messageRead;
   }

   /**
    * Gives the stopped-state name when there is no pipe, otherwise " build " plus the build
    * numbers, or " no metadata available " before metadata is loaded.
    */
   @Override
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      OseSocketPipe o = _pipe.get();
      if (o == null)
      {
         sb.append(AtomicState.getStoppedStateName());
         return sb.toString();
      }

      TransactionMetadata curMeta = _meta.get();
      sb.append(" ");
      if (curMeta == null)
      {
         sb.append("no metadata available ");
      }
      else
      {
         sb.append("build ");
         sb.append(curMeta.getBuildNums());
      }
      return sb.toString();
   }

}
