/*
 * Exercises whole-server lifecycles on listener port 17571 against a fresh database: a traced
 * start followed by restart and abort, a start from a copy of the settings file whose password
 * element is empty, and a controller shutdown. Each test kills the processes it started in
 * finally, so a failed assertion does not leave a server holding the port.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import static com.ralnoro.finserv.creditfraud.ags.startup.AgsTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starting (also with trace), restarting, shutting down and aborting the server.
 */
public class ServerLifecycleTest {

	@BeforeClass
	public static void database() throws Exception {
		createDatabase();
	}

	@Test
	public void traceRestartAndAbort() throws Exception {
		File trace = new File(LOG_DIR, "trace.out");
		File restart = new File(LOG_DIR, "restart.out");
		// The controller's output goes to a file in LOG_DIR, which awaitStarted is given along
		// with the port.
		Process first = controllerProcess("trace").redirectOutput(trace).start();
		Process second = null;
		try {
			awaitStarted(first, trace, 17571);
			second = controllerProcess("restart").redirectOutput(restart).start();
			// The restart has to end the first server within WAIT before the second can be awaited
			// on the same port 17571.
			assertTrue("the first server ends", first.waitFor(WAIT, TimeUnit.MILLISECONDS));
			awaitStarted(second, restart, 17571);
			assertTrue(controller("abort").length() > 0);
			assertTrue("abort ends the server", second.waitFor(WAIT, TimeUnit.MILLISECONDS));
		} finally {
			kill(first);
			if (second != null) {
				kill(second);
			}
		}
	}

	/** A setting given as an empty element (the database password) is read as empty. */
	@Test
	public void serverStartsWithAnEmptyPasswordSetting() throws Exception {
		File parms = new File(HOME, "target/ags_parms_empty_pw.xml");
		// Only the single-space password value is replaced, turning <value> </value> into an empty
		// element in a copy under target.
		Files.write(parms.toPath(), new String(Files.readAllBytes(new File(HOME, "etc/ags_parms.xml").toPath()), StandardCharsets.UTF_8)
				.replace("<value> </value>", "<value></value>").getBytes(StandardCharsets.UTF_8));
		ProcessBuilder pb = controllerProcess("start");
		// Swaps just the config-file system property, keeping every other argument of the normal
		// start.
		pb.command().replaceAll(arg -> arg.startsWith("-DagsXmlConfigFile=") ? "-DagsXmlConfigFile=" + parms.getPath() : arg);
		stopServer(startServer(pb));
	}

	@Test
	public void shutdown() throws Exception {
		Process server = startServer();
		try {
			controller("shutdown");
			assertTrue(server.waitFor(WAIT, TimeUnit.MILLISECONDS));
			assertFalse(Controller.isAlive("127.0.0.1", 17571));
		} catch (Exception e) {
			// isAlive reports an unreachable listener as an exception: the server is gone
			assertFalse(server.isAlive());
		} finally {
			kill(server);
		}
	}
}
