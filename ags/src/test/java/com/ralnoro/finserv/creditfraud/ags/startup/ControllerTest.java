package com.ralnoro.finserv.creditfraud.ags.startup;

import static com.ralnoro.finserv.creditfraud.ags.startup.AgsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's jobs, each run as a Controller command against a running server (command start).
 */
public class ControllerTest {

	private static Process server;

	@BeforeClass
	public static void start() throws Exception {
		createDatabase();
		server = startServer();
	}

	@AfterClass
	public static void shutdown() throws Exception {
		stopServer(server);
	}

	/** J1: a transaction whose rules fired and were queued gets an alert on the rule's queue. */
	@Test
	public void transactionWithQueuedRulesCreatesAlert() throws Exception {
		put("AGS.DATA", transaction(910000000000001L, "4000111122223333", 1, 2));
		assertEquals(1, awaitCount("select count(*) from fcm_alert where alert_value = '4000111122223333'", 1, 20000));
		// slot 1 (queue 10, priority 1) wins over slot 2 (queue 20, priority 5)
		assertEquals(1, count("select count(*) from fcm_alert where alert_value = '4000111122223333' and queue_id = 10"));
		assertEquals(1, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id = 910000000000001"
				+ " and cqf_alert_a_id is not null", 1, 20000));
	}

	/** J1: without fired rules the transaction is written and no alert is made. */
	@Test
	public void transactionWithoutFiredRulesIsOnlyWritten() throws Exception {
		put("AGS.DATA", transaction(910000000000002L, "4000444455556666"));
		assertEquals(1, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id = 910000000000002", 1, 20000));
		assertEquals(0, count("select count(*) from fcm_alert where alert_value = '4000444455556666'"));
	}

	/** J5: status commands. */
	@Test
	public void statusCommands() throws Exception {
		assertTrue(controller("ping").contains("command processors"));
		assertTrue(controller("active").trim().endsWith("true"));
		assertTrue(controller("listening").trim().endsWith("true"));
		assertTrue(controller("getStats").contains("counterNames"));
		assertTrue(controller("getMemoryUsage").contains("Maximum Memory"));
		assertTrue(controller("echo", "hello").trim().endsWith("hello"));
	}

	/**
	 * J6: once quiesced a processor takes at most the message it is already waiting for; the rest
	 * stay on the queue until resume.
	 */
	@Test
	public void quiesceHoldsTransactionsUntilResume() throws Exception {
		assertTrue(controller("quiesce").contains("quiesce mode"));
		put("AGS.DATA", transaction(910000000000003L, "4000777788889999"), transaction(910000000000013L, "4000777788889999"));
		Thread.sleep(3000);
		assertEquals(1, depth("AGS.DATA"));
		assertTrue(controller("resume").contains("now active"));
		assertEquals(2, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id in (910000000000003, 910000000000013)", 2, 20000));
	}

	/** J7: queue and rule settings are read again. */
	@Test
	public void reloadQueueRule() throws Exception {
		assertTrue(controller("reloadQueueRule", "localOnly").contains("have been refreshed"));
		assertTrue(controller("reloadQueue").contains("have been refreshed"));
	}

	/** J8: trace and periodic statistics. */
	@Test
	public void traceAndPeriodicStats() throws Exception {
		assertTrue(controller("traceOn", "ags").contains("AGS ALL Tracing Enabled"));
		assertTrue(controller("traceOn", "sas", "debug").contains("Level = debug"));
		assertTrue(controller("traceOff").contains("default log level"));
		assertTrue(controller("printPeriodicStats", "incremental=true", "frequency=1").contains("Periodic stats report started"));
		assertTrue(controller("stopPeriodicStats").contains("Periodic stats stopped"));
	}

	/** J9: ETL switch. */
	@Test
	public void etlSwitch() throws Exception {
		assertTrue(controller("enableEtl").contains("will be enabled"));
		assertTrue(controller("disableEtl").contains("will be disabled"));
	}

	/** J10: browse shows the messages of a queue without taking them. */
	@Test
	public void browseQueue() throws Exception {
		put("AGS.BROWSE", transaction(910000000000004L, "4000121212121212"));
		String out = controller("browseQueue", "AGS.BROWSE", "1", "10");
		assertTrue(out, out.contains("910000000000004"));
		assertEquals(1, depth("AGS.BROWSE"));
	}

	/**
	 * J11: a transaction the database refused (its id was taken) lands on the reject queue; once
	 * the row is gone, recycleTran puts it back on the input queue and it is written.
	 */
	@Test
	public void recycleTran() throws Exception {
		clear("AGS.REJECT");
		byte[] tran = transaction(910000000000005L, "4000343434343434");
		put("AGS.DATA", tran);
		assertEquals(1, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id = 910000000000005", 1, 20000));
		update("update fcm_ccpu_tran set aqo_acct_num = 'first' where cmx_tran_id = 910000000000005");
		put("AGS.DATA", tran);
		long end = System.currentTimeMillis() + 20000;
		while (depth("AGS.REJECT") == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(depth("AGS.REJECT") >= 1);
		update("delete from fcm_ccpu_tran where cmx_tran_id = 910000000000005");
		String out = controller("recycleTran", "100");
		assertTrue(out, out.contains("Successfully recycled"));
		assertEquals(1, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id = 910000000000005"
				+ " and aqo_acct_num = '4000343434343434'", 1, 20000));
	}

	/** J12: connectivity test. */
	@Test
	public void connectivityTest() throws Exception {
		String out = controller("test", "db", "mq", "omr");
		assertTrue(out, out.contains("Database connectivity test successful"));
		assertTrue(out, out.contains("MQ connectivity test successful"));
		assertTrue(out, out.contains("OMR connectivity test successful"));
	}

	/** J14: the messages of the message file are put on the input queue and processed. */
	@Test
	public void messagePut() throws Exception {
		controller("messagePut", "3");
		assertEquals(3, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id in"
				+ " (900000000000001, 900000000000002, 900000000000003)", 3, 20000));
	}

	/**
	 * J13: the load generator keeps putting the message file's transactions on the input queue
	 * until ags_internal_pumper_target_tps is set to 0, then ends by itself.
	 */
	@Test
	public void messageGen() throws Exception {
		String ids = "(900000000000001, 900000000000002, 900000000000003)";
		update("delete from fcm_ccpu_tran where cmx_tran_id in " + ids);
		Process gen = controllerProcess("messageGen").redirectOutput(new java.io.File(LOG_DIR, "messageGen.out")).start();
		try {
			assertTrue(awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id in " + ids, 1, 30000) >= 1);
			update("update fcm_property set property_value = '0' where property_name = 'ags_internal_pumper_target_tps'");
			assertTrue(gen.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			gen.destroyForcibly();
			update("update fcm_property set property_value = '10' where property_name = 'ags_internal_pumper_target_tps'");
		}
	}

	/**
	 * J15: the web application's ControllerClient sends the request class under the package
	 * com.ralnoro.finserv.common.ags.startup; the server understands it.
	 */
	@Test
	public void requestFromWebApplicationClient() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
			out.writeObject(new AgsCommandRequest(AgsCommand.ECHO, " from web"));
		}
		byte[] ours = AgsCommandRequest.class.getName().getBytes("UTF-8");
		byte[] theirs = "com.ralnoro.finserv.common.ags.startup.AgsCommandRequest".getBytes("UTF-8");
		byte[] stream = bytes.toByteArray();
		int at = indexOf(stream, ours);
		java.io.ByteArrayOutputStream web = new java.io.ByteArrayOutputStream();
		web.write(stream, 0, at - 2);
		web.write(theirs.length >> 8);
		web.write(theirs.length);
		web.write(theirs);
		web.write(stream, at + ours.length, stream.length - at - ours.length);
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 17571)) {
			socket.getOutputStream().write(web.toByteArray());
			socket.getOutputStream().flush();
			Object reply = new java.io.ObjectInputStream(socket.getInputStream()).readObject();
			assertEquals(" from web", reply);
		}
	}

	private static int indexOf(byte[] data, byte[] part) {
		outer: for (int i = 0; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
