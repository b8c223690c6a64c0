package com.ralnoro.finance.fraud.engine.client.tools;

import com.ralnoro.finance.fraud.engine.client.utils.ConfiguredTool;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.springframework.jms.listener.AbstractMessageListenerContainer;

/**
 * This is like a 'tail' command for a JMS Queue; it simply dumps each JMS Message that is placed on the queue to
 * standard output.
 * 
 */
public class JmsQueueDrain extends ConfiguredTool {
  public static void main(String... args) {
    new JmsQueueDrain(args).run();
  }

  private JmsQueueDrain(String... args) {
    super(args, "xamsDrain", "ose.xml");
  }

  @Override
  public void run0() {
    Drain drain = getBean(beanName, Drain.class);
    // The listener is attached before the container starts, so no message arrives without it.
    drain.listenerContainer.setMessageListener(drain);
    drain.listenerContainer.start();
  }

  /**
   * Leaves the context, and with it the listening container, open: like 'tail', the drain runs
   * until the process ends.
   */
  @Override
  public void shutdown() {
  }

  public static class Drain implements MessageListener {
    protected AbstractMessageListenerContainer listenerContainer;

    public void onMessage(Message message) {
      // Only text bodies are printed; any other message type gets a placeholder line.
      if (message instanceof TextMessage) {
        try {
          System.out.println(((TextMessage) message).getText());
        }
        catch (JMSException e) {
          // A failed read is printed to standard error, and listening continues.
          e.printStackTrace();
        }
      }
      else {
        System.out.println("non-text message");
      }
    }

    /**
     * @return the listenerContainer
     */
    public AbstractMessageListenerContainer getListenerContainer() {
      return listenerContainer;
    }

    /**
     * @param listenerContainer
     *          the listenerContainer to set
     */
    public void setListenerContainer(AbstractMessageListenerContainer listenerContainer) {
      this.listenerContainer = listenerContainer;
    }
  }
}
