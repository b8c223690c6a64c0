package com.ralnoro.finserv.creditfraud.ags.startup;

import static com.ralnoro.finserv.creditfraud.ags.startup.AgsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	/** A transaction whose rules fired and were queued gets an alert on the rule's queue. */
	@Test
	public void transactionWithQueuedRulesCreatesAlert() throws Exception {
		put("AGS.DATA", transaction(910000000000001L, "4000111122223333", 1, 2));
		assertEquals(1, awaitCount("select count(*) from fcm_alert where alert_value = '4000111122223333'", 1, WAIT));
		// slot 1 (queue 10, priority 1) wins over slot 2 (queue 20, priority 5)
		assertEquals(1, count("select count(*) from fcm_alert where alert_value = '4000111122223333' and queue_id = 10"));
		// the alert carries the transaction's amount (TCA) and its date and time (RQO) as first and last
		assertEquals(1, count("select count(*) from fcm_alert where alert_value = '4000111122223333'"
				+ " and init_transaction_amt = 125.5 and lst_transaction_amt = 125.5"
				+ " and init_transaction_timestamp = '2026-12-14 10:15:30' and lst_transaction_timestamp = '2026-12-14 10:15:30'"));
		assertEquals(1, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id = 910000000000001"
				+ " and cqf_alert_a_id is not null", 1, WAIT));
	}

	/** A later transaction whose rule has a higher-priority queue moves the account's alert. */
	@Test
	public void secondTransactionMovesAlert() throws Exception {
		String alert = "select count(*) from fcm_alert where alert_value = '4000565656565656'";
		put("AGS.DATA", transaction(910000000000021L, "4000565656565656", 2));
		assertEquals(1, awaitCount(alert + " and queue_id = 20", 1, WAIT));
		put("AGS.DATA", transaction(910000000000022L, "4000565656565656", 1));
		assertEquals(1, awaitCount(alert + " and queue_id = 10", 1, WAIT));
		assertEquals(1, count("select count(*) from fcm_alert_action where alert_value = '4000565656565656'"
				+ " and action_type = 'UPDTALERT Q-UP' and queue_id = 10"));
	}

	/**
	 * The alert, its action and the transaction keep the time of day they were written at (the
	 * alert's columns DATETIME(6), as the web application's).
	 */
	@Test
	public void timestampsKeepTimeOfDay() throws Exception {
		put("AGS.DATA", transaction(910000000000031L, "4000676767676767", 1));
		String recent = " between now() - interval 1 minute and now() + interval 1 minute";
		assertEquals(1, awaitCount("select count(*) from fcm_alert where alert_value = '4000676767676767'"
				+ " and create_timestamp" + recent + " and next_service_timestamp" + recent, 1, WAIT));
		assertEquals(1, count("select count(*) from fcm_alert_action where alert_value = '4000676767676767'"
				+ " and action_timestamp" + recent));
		assertEquals(1, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id = 910000000000031"
				+ " and cmx_create_timestamp" + recent, 1, WAIT));
	}

	/** Without fired rules the transaction is written and no alert is made. */
	@Test
	public void transactionWithoutFiredRulesIsOnlyWritten() throws Exception {
		put("AGS.DATA", transaction(910000000000002L, "4000444455556666"));
		assertEquals(1, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id = 910000000000002", 1, WAIT));
		assertEquals(0, count("select count(*) from fcm_alert where alert_value = '4000444455556666'"));
	}

	/** The console names the server and its version as it starts. */
	@Test
	public void startPrintsVersion() throws Exception {
		String out = new String(java.nio.file.Files.readAllBytes(new java.io.File(LOG_DIR, "start17571.out").toPath()));
		assertTrue(out, out.contains("Alert generation server version 1.0-SNAPSHOT is starting"));
	}

	/** Status commands. */
	@Test
	public void statusCommands() throws Exception {
		assertTrue(controller("ping").contains("command processors"));
		assertTrue(controller("active").trim().endsWith("true"));
		assertTrue(controller("listening").trim().endsWith("true"));
		assertTrue(controller("getStats").contains("counterNames"));
		assertTrue(controller("getMemoryUsage").contains("Maximum Memory"));
		assertTrue(controller("echo", "hello").trim().endsWith("hello"));
	}

	/** isAlive answers true for the running server and false where no server listens. */
	@Test
	public void isAlive() throws Exception {
		assertTrue(Controller.isAlive("127.0.0.1", 17571));
		assertFalse(Controller.isAlive("127.0.0.1", 17579));
	}

	/**
	 * Once quiesced a processor takes at most the message it is already waiting for; the rest
	 * stay on the queue until resume.
	 */
	@Test
	public void quiesceHoldsTransactionsUntilResume() throws Exception {
		assertEquals(0, awaitDepth("AGS.DATA", n -> n == 0, WAIT));
		assertTrue(controller("quiesce").contains("quiesce mode"));
		try {
			put("AGS.DATA", transaction(910000000000003L, "4000777788889999"), transaction(910000000000013L, "4000777788889999"));
			Thread.sleep(3000);
			// one, or none if the processor was still busy with a message as quiesce began
			assertTrue(depth("AGS.DATA") >= 1);
		} finally {
			assertTrue(controller("resume").contains("now active"));
		}
		assertEquals(2, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id in (910000000000003, 910000000000013)", 2, WAIT));
	}

	/**
	 * Queue and rule settings are read again; after reloadQueueRule the rules (read by the
	 * first transaction) take the new queue priorities (queue 20 before queue 10).
	 */
	@Test
	public void reloadQueueRule() throws Exception {
		put("AGS.DATA", transaction(910000000000040L, "4000898989898980", 1, 2));
		assertEquals(1, awaitCount("select count(*) from fcm_alert where alert_value = '4000898989898980' and queue_id = 10", 1, WAIT));
		try {
			update("update fcm_queue set queue_priority = 0 where queue_id = 20");
			assertTrue(controller("reloadQueueRule", "localOnly").contains("have been refreshed"));
			put("AGS.DATA", transaction(910000000000041L, "4000898989898989", 1, 2));
			assertEquals(1, awaitCount("select count(*) from fcm_alert where alert_value = '4000898989898989' and queue_id = 20", 1, WAIT));
		} finally {
			update("update fcm_queue set queue_priority = 5 where queue_id = 20");
			assertTrue(controller("reloadQueueRule", "localOnly").contains("have been refreshed"));
		}
		assertTrue(controller("reloadQueue").contains("have been refreshed"));
	}

	/** Trace and periodic statistics. */
	@Test
	public void traceAndPeriodicStats() throws Exception {
		assertTrue(controller("traceOn", "ags").contains("AGS ALL Tracing Enabled"));
		assertTrue(controller("traceOn", "sas", "debug").contains("Level = debug"));
		assertTrue(controller("traceOff").contains("default log level"));
		assertTrue(controller("printPeriodicStats", "incremental=true", "frequency=1").contains("Periodic stats report started"));
		assertTrue(controller("stopPeriodicStats").contains("Periodic stats stopped"));
	}

	/** ETL switch. */
	@Test
	public void etlSwitch() throws Exception {
		assertTrue(controller("enableEtl").contains("will be enabled"));
		assertTrue(controller("disableEtl").contains("will be disabled"));
	}

	/** Browse shows the messages of a queue without taking them. */
	@Test
	public void browseQueue() throws Exception {
		put("AGS.BROWSE", transaction(910000000000004L, "4000121212121212"));
		String out = controller("browseQueue", "AGS.BROWSE", "1", "10");
		assertTrue(out, out.contains("910000000000004"));
		assertEquals(1, depth("AGS.BROWSE"));
	}

	/**
	 * A transaction the database refused (a check refuses its account) lands on the reject
	 * queue; once the check is gone, recycleTran puts it back on the input queue and it is written.
	 */
	@Test
	public void recycleTran() throws Exception {
		clear("AGS.REJECT");
		update("alter table fcm_ccpu_tran add constraint refuse_acct check (aqo_acct_num <> '4000343434343434')");
		try {
			put("AGS.DATA", transaction(910000000000005L, "4000343434343434"));
			assertTrue(awaitDepth("AGS.REJECT", n -> n >= 1, WAIT) >= 1);
		} finally {
			update("alter table fcm_ccpu_tran drop constraint refuse_acct");
		}
		String out = controller("recycleTran", "100");
		assertTrue(out, out.contains("Successfully recycled"));
		assertEquals(1, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id = 910000000000005"
				+ " and aqo_acct_num = '4000343434343434'", 1, WAIT));
	}

	/** A transaction whose vxx row the database refused keeps no base row either. */
	@Test
	public void refusedVxxRowLeavesNoBaseRow() throws Exception {
		clear("AGS.REJECT");
		update("alter table fcm_ccpu_tran_vxx add constraint refuse_vxx check (cmx_tran_id <> 910000000000006)");
		try {
			put("AGS.DATA", transaction(910000000000006L, "4000454545454545"));
			assertTrue(awaitDepth("AGS.REJECT", n -> n >= 1, WAIT) >= 1);
		} finally {
			update("alter table fcm_ccpu_tran_vxx drop constraint refuse_vxx");
		}
		assertEquals(0, count("select count(*) from fcm_ccpu_tran where cmx_tran_id = 910000000000006"));
	}

	/** Connectivity test. */
	@Test
	public void connectivityTest() throws Exception {
		String out = controller("test", "db", "mq", "omr");
		assertTrue(out, out.contains("Database connectivity test successful"));
		assertTrue(out, out.contains("MQ connectivity test successful"));
		assertTrue(out, out.contains("OMR connectivity test successful"));
	}

	/** The metadata-server check of OmrHelper names the logins it found, not their passwords. */
	@Test
	public void omrHelperHidesPasswords() throws Exception {
		java.io.File logins = new java.io.File(HOME, "target/omr-logins-check.txt");
		java.nio.file.Files.write(logins.toPath(), "Db32d1 agsuser Secret4711\n".getBytes());
		Process p = new ProcessBuilder(new java.io.File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Domr.stub.logins=" + logins.getPath(), "-cp", System.getProperty("java.class.path"),
				com.ralnoro.finserv.creditfraud.ags.omr.OmrHelper.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out, out.contains("Credential agsuser") && !out.contains("Secret4711"));
	}

	/** The messages of the message file are put on the input queue and processed. */
	@Test
	public void messagePut() throws Exception {
		String rows = "select count(*) from fcm_ccpu_tran where cmx_tran_id in (900000000000001, 900000000000002, 900000000000003)";
		long before = count(rows);
		controller("messagePut", "3");
		assertTrue(awaitCount(rows, before + 3, WAIT) >= before + 3);
	}

	/** messagePut that cannot read its message file ends with status 1. */
	@Test
	public void messagePutWithoutMessageFileFails() throws Exception {
		update("update fcm_property set property_value = 'etc/none.dat' where property_name = 'ags_internal_mq_message_location'");
		try {
			Process p = controllerProcess("messagePut", "1").redirectOutput(new java.io.File(LOG_DIR, "messagePut.out")).start();
			assertTrue(p.waitFor(WAIT, java.util.concurrent.TimeUnit.MILLISECONDS));
			assertEquals(1, p.exitValue());
		} finally {
			update("update fcm_property set property_value = 'etc/messages.dat' where property_name = 'ags_internal_mq_message_location'");
		}
	}

	/**
	 * The load generator keeps putting the message file's transactions on the input queue
	 * until ags_internal_pumper_target_tps is set to 0, then ends by itself; each round repeats the
	 * file's transaction ids, and every round is stored.
	 */
	@Test
	public void messageGen() throws Exception {
		String rows = "select count(*) from fcm_ccpu_tran where cmx_tran_id in (900000000000001, 900000000000002, 900000000000003)";
		long before = count(rows);
		Process gen = controllerProcess("messageGen").redirectOutput(new java.io.File(LOG_DIR, "messageGen.out")).start();
		try {
			assertTrue(awaitCount(rows, before + 4, WAIT) >= before + 4);
			update("update fcm_property set property_value = '0' where property_name = 'ags_internal_pumper_target_tps'");
			assertTrue(gen.waitFor(WAIT, java.util.concurrent.TimeUnit.MILLISECONDS));
			// the server takes every message the generator put, so none is counted by a later test
			assertEquals(0, awaitDepth("AGS.DATA", n -> n == 0, WAIT));
		} finally {
			kill(gen);
			update("update fcm_property set property_value = '10' where property_name = 'ags_internal_pumper_target_tps'");
		}
	}

	/**
	 * The web application's ControllerClient sends the request class under the package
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
