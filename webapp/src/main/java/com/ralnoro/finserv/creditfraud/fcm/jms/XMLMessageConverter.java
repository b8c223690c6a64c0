/*
 * Converts between JMS text messages and objects through XML, using the injected XMLSerializer,
 * which must be set before either conversion runs. Incoming text is optionally validated and then
 * unmarshalled. Outgoing objects are marshalled, or used as-is if they are Strings, then
 * optionally validated before being wrapped in a TextMessage. Conversion times are logged at debug
 * level.
 */
package com.ralnoro.finserv.creditfraud.fcm.jms;

import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.support.converter.MessageConversionException;

public class XMLMessageConverter extends BaseMessageConverter
{
   private XMLSerializer _xs;

   public void setXMLSerializer(XMLSerializer xs)
   {
      this._xs = xs;
   }

   public Object fromMessage(Message message) throws JMSException, MessageConversionException
   {
      // Any other message type falls through to the JMSException at the end.
      if (message instanceof TextMessage)
      {
         String xml = ((TextMessage) message).getText();
         if (log.isDebugEnabled()) log.debug("Receiving XML Message:\n" + xml);
         if (_validate)
         {
            // Validation runs before unmarshalling, so schema errors surface before the serializer
            // sees the text.
            validate(xml);
         }
         long st = System.currentTimeMillis();
         Object result = _xs.unmarshall(xml);
         long ed = System.currentTimeMillis();
         if (log.isDebugEnabled()) log.debug("Unarshall duration:  " + (ed - st) + " ms");
         return result;
      }
      throw new JMSException(TextMessage.class.getName() + " is the only message type supported.  Received " + message.getClass().getName());
   }

   public Message toMessage(Object object, Session session) throws JMSException, MessageConversionException
   {
      if (object == null)
      {
         throw new MessageConversionException("Null objects cannot be converted");
      }
      // The timing spans only the marshalling step, so a String argument measures close to zero.
      long st = System.currentTimeMillis();
      String xmlMessage = null;
      if (object instanceof String)
      {
         // A String is taken as ready-made XML and is still validated below when validation is on.
         xmlMessage = ((String) object);
      }
      else
      {
         xmlMessage = _xs.marshall(object);
      }
      long ed = System.currentTimeMillis();
      if (log.isDebugEnabled()) 
      {
         log.debug("Marshall duration:  " + (ed - st) + " ms");
         log.debug("Sending XML Message:\n" + xmlMessage);
      }
      // Validation runs after the debug logging, so rejected text still appears in the log.
      if (_validate)
      {
         validate(xmlMessage);
      }
      return session.createTextMessage(xmlMessage);
   }
}
