package com.ralnoro.finance.fraud.engine.client.tools;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ralnoro.finance.fraud.engine.client.io.mq.MessageQueueConfig;
import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Read transactions from JMS queue and write them to a file.
 * 
 * 
 */
public class JMSTransactionConsumer extends ConfiguredTool {
  /**
   * Main
   * 
   * @param args
   */
  public static void main(String... args) {
    new JMSTransactionConsumer(args).run();
  }

  private JMSTransactionConsumer(String... args) {
    super(args, "QueueConfig", "../etc/jms.xml");
  }

  /**
   * Reads all messages from the queue, then when the queue is empty, closes the output file.
   * 
   * @param config
   *          queue configuration.
   * @param outputFileName
   *          name of file to which transactions should be written.
   * @throws IOException
   *           when the output file cannot be opened or written.
   * @throws MQException
   *           when there is a problem with the queue connection.
   */
  public void readFromQueue(MessageQueueConfig config, String outputFileName) throws IOException, MQException {
    MQQueueManager queueManager = config.newQueueManager();

    // Messages are written back to back with no separator.
    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(outputFileName)));
    // Grows to the largest message seen and is reused; only the first msgLength bytes are valid.
    byte[] buffer = new byte[0];

    int requestOptions = CMQC.MQOO_FAIL_IF_QUIESCING | CMQC.MQOO_INPUT_AS_Q_DEF;

    MQQueue requestQueue = queueManager.accessQueue(config.queueName, requestOptions);

    int count = 0;
    try {
      while (true) {

        MQMessage message = new MQMessage();

        MQGetMessageOptions mqOptions = new MQGetMessageOptions();
        // Waits up to waitInterval ms (system property "waitInterval", default 3000) for a
        // message. A queue that stays empty that long throws MQRC_NO_MSG_AVAILABLE, which is the
        // normal way out of the loop.
        mqOptions.options = CMQC.MQGMO_FAIL_IF_QUIESCING | CMQC.MQGMO_WAIT;
        mqOptions.waitInterval = Integer.getInteger("waitInterval", 3000);
        requestQueue.get(message, mqOptions);

        int msgLength = message.getMessageLength();
        if (msgLength > buffer.length) {
          buffer = new byte[msgLength];
        }
        message.readFully(buffer, 0, msgLength);
        outputStream.write(buffer, 0, msgLength);
        // Flushed per message, so the file holds everything received before a later failure.
        outputStream.flush();
        count++;
        if ((count % 100) == 0) {
          logger.info("Received " + count + " messages.");
        }
      }
    }
    catch (MQException e) {
      // Closed before deciding whether the MQ error is the expected end of the queue or must be
      // rethrown.
      outputStream.close();
      if (e.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE) {
        logger.info("No more messages available, stopping.");
      }
      else {
        throw e;
      }
    }

  }

  @Override
  public void run0() throws IOException, MQException {
    MessageQueueConfig cfg = getBean(beanName, MessageQueueConfig.class);
    String outputFileNm = getBean("OutputFileName", String.class);
    readFromQueue(cfg, outputFileNm);

  }
}
