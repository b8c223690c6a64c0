/*
 * Checks store and forward with a low load limit: the class setup sets an in-flight count of 4, a
 * one-second SAF wait interval and a SAF batch size of 5 before it starts the single server. Each
 * test quiesces the server so that messages pile up on AGS.DATA, then resumes it and waits for all
 * twelve transactions to reach fcm_ccpu_tran. The second test restarts the server with AGS.DATA as
 * its own SAF queue, and in finally it restores AGS.SAF and starts the server again, leaving the
 * server as the class setup made it.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import static com.ralnoro.finserv.creditfraud.ags.startup.AgsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Store and forward: when the input queue holds more than the in-flight limit allows, the
 * server moves messages to the SAF queue and processes them from there once the load is down.
 */
public class SafTest {

	private static Process server;

	@BeforeClass
	public static void start() throws Exception {
		createDatabase();
		// These properties are written before startServer; the second test also restarts the
		// server to change such a setting.
		update("update fcm_property set property_value = '4' where property_name = 'ags_mq_inflight_count'");
		update("update fcm_property set property_value = '1' where property_name = 'ags_saf_wait_interval_in_sec'");
		update("update fcm_property set property_value = '5' where property_name = 'ags_saf_batch_size'");
		server = startServer();
	}

	@AfterClass
	public static void shutdown() throws Exception {
		stopServer(server);
	}

	@Test
	public void overloadGoesThroughSafQueue() throws Exception {
		assertTrue(controller("quiesce").contains("quiesce mode"));
		// Twelve messages are three times the in-flight limit of 4, so the held queue is over the
		// limit while the server is quiesced.
		byte[][] messages = new byte[12][];
		for (int i = 0; i < messages.length; i++) {
			// Ids run 950000000000001 to 950000000000012, matching the between-range of the final
			// count, and each message gets its own account, 4000100000000000 plus i.
			messages[i] = transaction(950000000000001L + i, "4000" + (100000000000L + i));
		}
		put("AGS.DATA", messages);
		// AGS.SAF must hold messages before the resume, which shows that the overload was moved
		// rather than only processed late.
		assertTrue(awaitDepth("AGS.SAF", n -> n > 0, WAIT) > 0);
		assertTrue(controller("resume").contains("now active"));
		assertEquals(12, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id between 950000000000001 and 950000000000012", 12, WAIT));
	}

	/** With the request queue as SAF queue, saffed messages are not counted as load, so saffing stops. */
	@Test
	public void sharedQueueStopsSaffing() throws Exception {
		stopServer(server);
		update("update fcm_property set property_value = 'AGS.DATA' where property_name = 'ags_mq_saf_queue'");
		try {
			server = startServer();
			assertTrue(controller("quiesce").contains("quiesce mode"));
			byte[][] messages = new byte[12][];
			for (int i = 0; i < messages.length; i++) {
				messages[i] = transaction(950000000000101L + i, "4001" + (100000000000L + i));
			}
			put("AGS.DATA", messages);
			// The fixed five-second wait gives the one-second SAF interval several rounds to move
			// messages before the stats are read.
			Thread.sleep(5000);
			String stats = controller("getStats");
			Matcher saffed = Pattern.compile("safQueueDepth=(\\d+)").matcher(stats);
			Matcher load = Pattern.compile("readQueueDepth=(-?\\d+)").matcher(stats);
			// At least one batch of 5 was saffed, yet the read depth stays at 2 or less, so saffed
			// messages back on AGS.DATA are not counted as load. The pattern also accepts a
			// negative read depth.
			assertTrue(stats, saffed.find() && Integer.parseInt(saffed.group(1)) >= 5);
			assertTrue(stats, load.find() && Integer.parseInt(load.group(1)) <= 2);
			assertTrue(controller("resume").contains("now active"));
			assertEquals(12, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id between 950000000000101 and 950000000000112", 12, WAIT));
			// The comma after the 0 ends the value, so only a depth of exactly zero matches.
			assertTrue(controller("getStats").contains("safQueueDepth=0,"));
		} finally {
			stopServer(server);
			update("update fcm_property set property_value = 'AGS.SAF' where property_name = 'ags_mq_saf_queue'");
			server = startServer();
		}
	}
}
