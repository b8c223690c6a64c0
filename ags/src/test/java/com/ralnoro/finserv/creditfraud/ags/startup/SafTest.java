package com.ralnoro.finserv.creditfraud.ags.startup;

import static com.ralnoro.finserv.creditfraud.ags.startup.AgsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		byte[][] messages = new byte[12][];
		for (int i = 0; i < messages.length; i++) {
			messages[i] = transaction(950000000000001L + i, "4000" + (100000000000L + i));
		}
		put("AGS.DATA", messages);
		assertTrue(awaitDepth("AGS.SAF", n -> n > 0, WAIT) > 0);
		assertTrue(controller("resume").contains("now active"));
		assertEquals(12, awaitCount("select count(*) from fcm_ccpu_tran where cmx_tran_id between 950000000000001 and 950000000000012", 12, WAIT));
	}
}
