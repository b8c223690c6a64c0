/*
 * Answers a ping with a ResourceStats snapshot of the server. It records whether the listener,
 * safer and ETL are alive and whether the server is quiescing. It also records active versus total
 * USC and SAF processors, message-writer pool usage, the listener's host and port, and the three
 * configured queue names.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.core.SafMessageProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.UscMessageProcessor;
import com.ralnoro.finserv.creditfraud.ags.service.PropertyHelper;

import java.util.List;

/**
 * Ping handler to return basic stats
 */
public class PingHandler extends BaseCommandHandler implements CommandHandler, Constants {

   @Override
   public Object processCommand(String[] args, Server server) throws Exception {
      ResourceStats stats = new ResourceStats();
      stats.controllerActive = server.isListenerAlive();
      stats.saferActive = server.isSaferAlive();
      stats.etlActive = server.isEtlActive();
      stats.quiesced = server.isQuiescing();
      stats.activeUscProcCount = server.getActiveUscProcessors();
      List<UscMessageProcessor> uscProcs = server.getUscProcessors();
      // A null processor list is counted as zero processors.
      stats.uscProcCount = uscProcs != null ? uscProcs.size() : 0;
      stats.activeSafProcCount = server.getActiveSafProcessors();
      List<SafMessageProcessor> safProcs = server.getSafProcessors();
      stats.safProcCount = safProcs != null ? safProcs.size() : 0;
      // Active writers are paired with the pool's maximum size below, for example 3 of 10.
      stats.activeTranWriterCount = ThreadPool.getInstance().getMessageWriterPool().getActiveCount();
      stats.tranWriterCount = ThreadPool.getInstance().getMessageWriterPool().getMaximumPoolSize();
      CommandListener listener = server.getListener();
      stats.listenerHost = listener.host;
      stats.listenerPort = listener.port;
      PropertyHelper propHelper = ServiceFactory.getInstance().getPropertyHelper();
      stats.uscQueue = propHelper.getProperty("ags_mq_queue");
      stats.safQueue = propHelper.getProperty("ags_mq_saf_queue");
      stats.rejectQueue = propHelper.getProperty("ags_mq_reject_queue");

      return stats;
   }

}
