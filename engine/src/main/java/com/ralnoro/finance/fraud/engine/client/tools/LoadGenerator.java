/*
 * Runs one load-generation pass: logs implementation info for the client, transaction and netty
 * libraries, checks the netty version, then loads the configured Pumper's data, runs it, reports
 * throughput and stats, and shuts it down.
 */
package com.ralnoro.finance.fraud.engine.client.tools;

import com.ralnoro.finance.fraud.engine.client.ClientTransaction;
import com.ralnoro.finance.fraud.engine.client.utils.Configurations;
import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Packages;
import com.ralnoro.finance.fraud.transaction.Transaction;

import io.netty.bootstrap.Bootstrap;

import java.util.concurrent.TimeUnit;

/**
 * Run Load Generator. Stand-alone entry point.
 * 
 */
public class LoadGenerator extends ConfiguredTool {
  public static void main(String... args) {
    new LoadGenerator(args).run();
  }

  public LoadGenerator(String... args) {
    super(args, "send", "txn.xml");
  }

  @Override
  public void run0() throws Exception {

    // Say hello.
    logger.info(Packages.implementationInfo(ClientTransaction.class));
    logger.info(Packages.implementationInfo(Transaction.class));
    logger.info(Packages.implementationInfo(Bootstrap.class));
    Configurations.checkNettyVersion();

    final Thread mainThread = Thread.currentThread();
    // On process exit, stops the Pumper and gives the main thread up to one second to finish
    // reporting and shutdown.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        Pumper.terminate();
        try {
          mainThread.join(1000L);
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    });

    Pumper pumper = getBean(beanName, Pumper.class);
    // Data is loaded before timing starts, so load time is not counted in throughput.
    pumper.loadBytes();
    ElapsedTimeStats stats;
    try {
      long startTime = System.currentTimeMillis();
      stats = pumper.call();
      // Whole seconds by integer division: 2,500 ms gives 2, so 10,000 transactions report 5,000
      // TPS; runs under one second skip the TPS line, avoiding division by zero.
      long endTime = (System.currentTimeMillis() - startTime) / TimeUnit.SECONDS.toMillis(1L);
      if (endTime > 0L) {
        logger.info(String.format("%,6d transactions, %,5d TPS", stats.count(), stats.count() / endTime));
      }
      logger.info(stats.toJMX());
    }
    finally {
      // Runs also when call throws, so the pumper is shut down on failure too.
      pumper.shutdown();
    }
  }
}
