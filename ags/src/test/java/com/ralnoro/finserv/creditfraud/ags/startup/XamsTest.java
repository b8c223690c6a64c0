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
 * J4: in XAMS mode alerts go out as XML to a JMS queue (ActiveMQ broker of the receiving side),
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
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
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
			TextMessage message = (TextMessage) consumer.receive(30000);
			assertNotNull(message);
			String xml = message.getText();
			assertTrue(xml, xml.contains("4000565656565656") && xml.contains("1001") && xml.contains("Large purchase"));
		} finally {
			con.close();
		}
		String out = controller("resolveHighlightCriteria", "localOnly");
		assertTrue(out, out.length() > 0);
	}
}
