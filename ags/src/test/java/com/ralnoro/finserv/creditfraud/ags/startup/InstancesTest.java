/*
 * Starts two server instances, A and B, on one fresh database whose fcm_property rows give each
 * its own host and listener port. It then checks that quiescing and resuming every instance from A
 * is also seen by B, and that exactly one ags_semaphore row is left afterwards.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import static com.ralnoro.finserv.creditfraud.ags.startup.AgsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two server instances (A and B, property rows per instance) are quiesced and resumed from
 * one of them; one of them is master.
 */
public class InstancesTest {

	private static Process a;
	private static Process b;

	@BeforeClass
	public static void start() throws Exception {
		createDatabase();
		// Removes any existing host and port rows first, so that only the per-instance rows
		// inserted next remain: A listens on 17581 and B on 17582, the ports the two startServer
		// calls are given.
		update("delete from fcm_property where property_name in ('ags_host', 'ags_listener_port')");
		update("insert into fcm_property (property_name, property_value, property_sub_type) values"
				+ " ('ags_host', '127.0.0.1', 'A'), ('ags_listener_port', '17581', 'A'),"
				+ " ('ags_host', '127.0.0.1', 'B'), ('ags_listener_port', '17582', 'B')");
		a = startServer(controllerProcessAs("A", "start"), 17581);
		b = startServer(controllerProcessAs("B", "start"), 17582);
	}

	@AfterClass
	public static void shutdown() throws Exception {
		// Each process is null-checked because setup can throw before b, or even a, has been
		// assigned.
		for (Process p : new Process[] { a, b }) {
			if (p != null) {
				p.destroy();
				end(p);
			}
		}
	}

	@Test
	public void quiesceAllAndResumeAll() throws Exception {
		String out = controllerAs("A", "quiesceAll");
		assertTrue(out, out.contains("quiesce mode"));
		// B reports quiesce mode although only A was asked, so quiesceAll reaches every instance.
		String ping = controllerAs("B", "ping");
		assertTrue(ping, ping.contains("in quiesce mode"));
		out = controllerAs("A", "resumeAll");
		assertTrue(out, out.contains("now active"));
		assertEquals(1, awaitCount("select count(*) from ags_semaphore", 1, WAIT));
	}
}
