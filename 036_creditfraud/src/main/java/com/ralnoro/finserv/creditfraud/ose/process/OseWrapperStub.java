/*
 * Stands in for a live score engine. create connects a socket pipe and wraps it, while pingOSE
 * does not use the socket and instead loads metadata from the transaction and org metadata files
 * named in the processor params. The metadata is loaded on the first ping and reused after that.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContextInterface;
import com.ralnoro.finserv.creditfraud.ose.dao.MehTableParams;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.StaticMetadataFactory;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class OseWrapperStub extends OseWrapperBase
{
   private static final Logger log = Logger.getLogger(OseWrapperStub.class);
   private final ProcessorParams pp;

   public static OseWrapperStub create(OseErrorContextInterface errorContext,SocketParams socketParams,String id,ProcessorParams pp) throws IOException
   {
      OseSocketPipe pipe = new OseSocketPipe(errorContext,id);
      try
      {
         pipe.connect(socketParams, id);
      }
      catch (IOException e)
      {
         // The pipe is closed before the exception is rethrown, so a failed connect does not leave
         // it open.
         pipe.close();
         throw e;
      }
      // The wrapper gets an empty identifier, so getIdentifier returns "" whatever id was passed.
      OseWrapperStub w = new OseWrapperStub("",pipe,pp);
      return w;
   }

   OseWrapperStub(String id,OseSocketPipe pipe, ProcessorParams params)
   {
      super(id,pipe);
      this.pp = params;
   }

   @Override
   public Logger getLog()
   {
      return log;
   }
   
   @Override
   public TransactionMetadata pingOSE(Map<Constants.OseSegInstance, MehTableParams> tblparams) throws IOException
   {
      // Only the first call loads; later calls return the cached object.
      if (_meta.get() == null)
      {
         log.warn("  ~~  ~~  ~~ ScoreEngine currently disabled   ~~  ~~  ~~ ");
         log.warn("  ~~  ~~  ~~  using static metadata   ~~  ~~  ~~ ");
         TransactionMetadata m = StaticMetadataFactory.getMetadata(pp.tranMetadataFileName, pp.orgMetadataFileName,tblparams);
         _meta.set(m);
      }
      return _meta.get();
   }
}
