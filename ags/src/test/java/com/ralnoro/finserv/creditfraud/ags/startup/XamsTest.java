/*
 * Runs the server in XAMS mode against an in-memory ActiveMQ broker started by the class setup.
 * The broker's connect URL and the ags_enable_xams flag are written to fcm_property before the
 * server starts. Each test opens its own JMS connection, consumes AGS.XAMS.ALERTS, puts a
 * transaction on AGS.DATA and checks the XML that arrives. Both tests then call
 * resolveHighlightCriteria with localOnly; the second one adds variable data carrying a highlight
 * and expects an amendment that names its transaction.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import static com.ralnoro.finserv.creditfraud.ags.startup.AgsTestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In XAMS mode alerts go out as XML to a JMS queue (ActiveMQ broker of the receiving side),
 * and the highlight criteria can be resolved on command.
 */
public class XamsTest {

	private static BrokerService broker;
	private static String url;
	private static Process server;

	@BeforeClass
	public static void start() throws Exception {
		createDatabase();
		broker = new BrokerService();
		// A non-persistent broker without JMX keeps no state between runs, and port 0 lets the
		// system pick any free port.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		// The publishable connect string carries the port that was actually bound, which the fixed
		// URL above cannot know.
		url = broker.getTransportConnectors().get(0).getPublishableConnectString();
		update("update fcm_property set property_value = 'true' where property_name = 'ags_enable_xams'");
		update("update fcm_property set property_value = '" + url + "' where property_name = 'ags_xams_jms_provider_url'");
		ProcessBuilder pb = controllerProcess("start");
		pb.environment().put("RH_ENGINE", "oracle");
		server = startServer(pb);
	}

	@AfterClass
	public static void stop() throws Exception {
		stopServer(server);
		// The broker is null when setup failed before creating it.
		if (broker != null) {
			broker.stop();
		}
	}

	@Test
	public void alertIsSentAsXml() throws Exception {
		Connection con = new ActiveMQConnectionFactory(url).createConnection();
		try {
			con.start();
			Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("AGS.XAMS.ALERTS"));
			put("AGS.DATA", transaction(930000000000001L, "4000565656565656", 1));
			// receive returns null once WAIT passes without a message, so assertNotNull then fails
			// the test.
			TextMessage message = (TextMessage) consumer.receive(WAIT);
			assertNotNull(message);
			String xml = message.getText();
			// The alert must carry the account, the rule id 1001 and the rule's text, Large
			// purchase.
			assertTrue(xml, xml.contains("4000565656565656") && xml.contains("1001") && xml.contains("Large purchase"));
		} finally {
			con.close();
		}
		String out = controller("resolveHighlightCriteria", "localOnly");
		assertTrue(out, out.length() > 0);
	}

	/**
	 * A rule's highlight on an expression (template 7: same account) is stored with the alert;
	 * resolving the highlight criteria sends an amendment naming the matching transactions.
	 */
	@Test
	public void highlightCriteriaAreResolvedIntoAmendment() throws Exception {
		long tranId = 930000000000002L;
		String acct = "4000676767676767";
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// DataOutputStream writes shorts and longs big-endian, and writeBytes writes the low byte
		// of each char, which holds for the ASCII digits of the account.
		java.io.DataOutputStream d = new java.io.DataOutputStream(bytes);
		d.writeShort(1); // slot 1
		d.writeByte('F');
		d.writeByte(0); // no values
		d.writeShort(1); // one highlight: template 7 with the account as argument
		d.writeLong(0);
		d.writeLong(7);
		d.writeByte(1);
		// The account's length goes out as a short right before its bytes.
		d.writeShort(acct.length());
		d.writeBytes(acct);
		d.writeLong(0);
		d.writeLong(0);
		d.writeByte(0);
		d.writeShort(0); // no notes
		d.flush();
		Connection con = new ActiveMQConnectionFactory(url).createConnection();
		try {
			con.start();
			Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("AGS.XAMS.ALERTS"));
			put("AGS.DATA", withVariableData(transaction(tranId, acct, 1), bytes.toByteArray()));
			TextMessage alert = (TextMessage) consumer.receive(WAIT);
			assertNotNull(alert);
			// The highlight must be stored with the alert before the resolve is asked for, or
			// there would be nothing to resolve.
			assertTrue(awaitCount("select count(*) from FRH_EXPRESSION_ALERT where cmx_tran_id = " + tranId, 1, WAIT) == 1);
			String out = controller("resolveHighlightCriteria", "localOnly");
			assertTrue(out, out.contains("XAMS batch processing started"));
			String amendment = null;
			// Up to ten receives of 10 seconds each skip other messages on the queue until one
			// holding alertAmendment arrives.
			for (int i = 0; i < 10 && amendment == null; i++) {
				TextMessage m = (TextMessage) consumer.receive(10000);
				if (m != null && m.getText().contains("alertAmendment")) {
					amendment = m.getText();
				}
			}
			assertNotNull(amendment);
			assertTrue(amendment, amendment.contains(Long.toString(tranId)));
		} finally {
			con.close();
		}
	}
}
