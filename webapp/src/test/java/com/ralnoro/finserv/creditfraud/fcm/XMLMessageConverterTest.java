/*
 * Checks two message converters. The fcmXmlMessageConverter bean writes an EntityWrapper.Details
 * with one property into a JMS text message whose XML carries the property name, then reads it
 * back with the same name and value. A bare DefaultMessageConverter with a response stylesheet
 * must reject text that is not well-formed XML with MessageConversionException rather than return
 * it unchanged.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.jms.DefaultMessageConverter;
import com.ralnoro.finserv.creditfraud.fcm.jms.XMLMessageConverter;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityWrapper;

import java.io.StringReader;
import java.lang.reflect.Proxy;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;
import org.springframework.jms.support.converter.MessageConversionException;

/** Message conversion: entity details travel as XML text messages and come back as objects. */
public class XMLMessageConverterTest {

	@Test
	public void detailsRoundTripThroughTextMessage() throws Exception {
		XMLMessageConverter converter = (XMLMessageConverter) FcmTestSupport.context().getBean("fcmXmlMessageConverter");
		// The Session is implemented by a JDK dynamic proxy. It answers only createTextMessage,
		// returning an ActiveMQTextMessage with the given text, and any other Session call throws
		// UnsupportedOperationException, so toMessage must need nothing else from the session.
		Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
				(proxy, method, args) -> {
					if ("createTextMessage".equals(method.getName())) {
						ActiveMQTextMessage message = new ActiveMQTextMessage();
						message.setText((String) args[0]);
						return message;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		EntityWrapper.Details details = new EntityWrapper.Details();
		details.setName("address");
		DetailProperty line = new DetailProperty();
		line.setName("ADDR_LINE_1");
		line.setValue("1 Main Street");
		// The property list is a modifiable ArrayList holding one element, not the immutable list
		// from singletonList.
		details.setDetailProperties(new java.util.ArrayList<DetailProperty>(java.util.Collections.singletonList(line)));

		Message message = converter.toMessage(details, session);
		// The check is a substring test on the raw XML, so it only proves the property name was
		// written.
		assertTrue(((TextMessage) message).getText().contains("ADDR_LINE_1"));

		// fromMessage is given the exact message toMessage produced, so this is a full round trip.
		EntityWrapper.Details back = (EntityWrapper.Details) converter.fromMessage(message);
		assertEquals("address", back.getName());
		assertEquals("1 Main Street", back.getDetailProperties().get(0).getValue());
	}

	/** A response that the stylesheet cannot transform (its XML is not well-formed) is refused, not passed on untransformed. */
	@Test(expected = MessageConversionException.class)
	public void untransformableResponseIsRefused() throws Exception {
		DefaultMessageConverter converter = new DefaultMessageConverter();
		// The stylesheet matches the document root and outputs only an empty done element, so any
		// well-formed input would transform.
		converter.setResponseTemplates(TransformerFactory.newInstance().newTemplates(new StreamSource(new StringReader(
				"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\"><done/></xsl:template></xsl:stylesheet>"))));
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		// The closing alert tag is missing, so parsing fails before the transform can run.
		message.setText("<alert><id>1</id>");
		converter.fromMessage(message);
	}
}
