package com.ralnoro.finserv.creditfraud.ags.startup;

import static com.ralnoro.finserv.creditfraud.ags.startup.AgsTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J1/J6: starting (also with trace), restarting, shutting down and aborting the server.
 */
public class ServerLifecycleTest {

	@BeforeClass
	public static void database() throws Exception {
		createDatabase();
	}

	private static void awaitListening(Process p) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && p.isAlive()) {
			try {
				if (Controller.isListening("127.0.0.1", 17571)) {
					return;
				}
			} catch (Exception notYet) {
			}
			Thread.sleep(300);
		}
		throw new IllegalStateException("server not listening");
	}

	@Test
	public void traceRestartAndAbort() throws Exception {
		Process first = controllerProcess("trace").redirectOutput(new File(LOG_DIR, "trace.out")).start();
		Process second = null;
		try {
			awaitListening(first);
			second = controllerProcess("restart").redirectOutput(new File(LOG_DIR, "restart.out")).start();
			assertTrue("the first server ends", first.waitFor(60, TimeUnit.SECONDS));
			awaitListening(second);
			assertTrue(controller("abort").length() > 0);
			assertTrue("abort ends the server", second.waitFor(30, TimeUnit.SECONDS));
		} finally {
			first.destroyForcibly();
			if (second != null) {
				second.destroyForcibly();
			}
		}
	}

	@Test
	public void shutdown() throws Exception {
		Process server = startServer();
		try {
			controller("shutdown");
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			assertFalse(Controller.isAlive("127.0.0.1", 17571));
		} catch (Exception e) {
			// isAlive reports an unreachable listener as an exception: the server is gone
			assertFalse(server.isAlive());
		} finally {
			server.destroyForcibly();
		}
	}
}
