/*
 * Writes each processed transaction's parser to data files, counting posts on the input queue and
 * reporting drops to the error handler. The writer is created on the first message that has a
 * parser, from the directory, file name, suffix, per-file message limit and record-format settings
 * in the queue params. If opening output fails, the writer is closed and dropped, so the next
 * message tries again.
 */
package com.ralnoro.finserv.creditfraud.ose.process;

import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class PostProcessFileService extends PostProcessor
{
   private final static Logger                         log             = Logger.getLogger(PostProcessFileService.class);
   /**
    * Null until the first message with a parser, and again after close.
    */
   TransactionFileWriter _writer = null;
   
   public PostProcessFileService(String name, PostProcessQueue inQ, ArrayBlockingQueue<TransactionMeas> postProcMeas, ErrorHandler eh)
   {
      super(name, inQ, postProcMeas, eh);
   }

   @Override
   public void close()
   {
      if (_writer != null)
      {
         _writer.close();
         _writer = null;
      }
   }
   // logging
   // //////////////////////////////////////////////////////////////////////////////////
   @Override
   public Logger getLog()
   {
      return log;
   }

   public void handleDropped(boolean isPrimary)
   {
      _errH.indicateDropped(getTaskId(isPrimary));
   }
   
   public void handlePosted()
   {
      _inQueue.incOutputPosted(true);
   }

   @Override
   public boolean hasSecondary()
   {
      // This service has no secondary path.
      return false;
   }

   /**
    * Snapshots the transaction to a file.
    * @param m
    */
   @Override
   public void postProcessMessage(ProcessorMessage m)
   {
      TransactionParser tp = m.getParser();
     
      final PostProcessQueueParams qp = _inQueue.getParams();
      
      // A message without a parser is neither written nor counted as posted.
      if (tp == null)
      {
         return;
      }
      if (_writer == null)
      {
         _writer = new TransactionFileWriter(this.getErrorContext(), qp.ppDataDirectory, qp.ppDataFile, qp.ppDataFileSuffix, qp.ppWriteMaxMsgPerFile, qp.ppWriteAddingIntLengthPrefix,qp.ppWriteFixedRecordLength);
         try
         {
            // The output name gets "." plus the primary task name.
            _writer.initOutput("." + this.getPrimaryTaskName());
         }
         catch (IOException e)
         {
            // On failure the error is logged through the throttled handler and the message is
            // reported dropped for the primary task, without counting a post.
            _errH._errCtx.throttleException(log, e, "8050", "0000", "");
            close();
            handleDropped(true);
            return; 
         }
      }
      if (_writer != null)
      {
         _writer.write(tp);
      }
      // Reached only after a write, so each written message is counted once.
      handlePosted();
   }
}
