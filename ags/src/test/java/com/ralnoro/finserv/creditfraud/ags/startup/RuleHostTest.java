package com.ralnoro.finserv.creditfraud.ags.startup;

import static com.ralnoro.finserv.creditfraud.ags.startup.AgsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A build with queue rules runs each transaction through the rule host the server starts
 * (ags_start_sas_command), then alerts as usual. The rule host's log goes to the seeded results
 * folder, relative to the folder the server runs in (bin/ags: AGS_HOME, here the module).
 */
public class RuleHostTest {

	private static Process server;
	private static File results = new File(HOME, "results");

	@BeforeClass
	public static void start() throws Exception {
		createDatabase();
		results.mkdirs();
		for (File f : results.listFiles()) {
			f.delete();
		}
		update("update fcm_rule set rule_type_name = 'Queue' where rule_id = 1002");
		server = startServer(ruleHostServer());
	}

	/** A start whose rule host runs on the test's class path. */
	private static ProcessBuilder ruleHostServer() {
		ProcessBuilder pb = controllerProcess("start");
		pb.environment().put("AGS_CLASSPATH", System.getProperty("java.class.path"));
		return pb;
	}

	@AfterClass
	public static void shutdown() throws Exception {
		stopServer(server);
	}

	@Test
	public void transactionGoesThroughRuleHost() throws Exception {
		put("AGS.DATA", transaction(940000000000001L, "4000787878787878", 1));
		// with the transaction's amount and time as the rule host hands them back
		assertEquals(1, awaitCount("select count(*) from fcm_alert where alert_value = '4000787878787878'"
				+ " and lst_transaction_amt = 125.5 and lst_transaction_timestamp = '2026-12-14 10:15:30'", 1, WAIT));
		boolean connected = false;
		for (File f : results.listFiles()) {
			if (f.getName().endsWith(".log") && new String(Files.readAllBytes(f.toPath())).contains("rule host stand-in connected")) {
				connected = true;
			}
		}
		assertTrue(connected);
		// dates and times as the server's own decoder reads them, and the rule host goes on: an
		// impossible date and hour roll on, TIME8. hour before ten, YYMMDD8. with dashes (years from 1920)
		put("AGS.DATA", at(transaction(940000000000002L, "4000787878787879", 1), "20260229", "25:00:00"),
				at(transaction(940000000000003L, "4000787878787880", 1), "26-12-14", " 9:05:00"));
		assertEquals(1, awaitCount("select count(*) from fcm_alert where alert_value = '4000787878787880'"
				+ " and lst_transaction_timestamp = '1926-12-14 09:05:00'", 1, WAIT));
		assertEquals(1, awaitCount("select count(*) from fcm_alert where alert_value = '4000787878787879'"
				+ " and lst_transaction_timestamp = '2026-03-01 01:00:00'", 1, WAIT));
	}

	/**
	 * On a layout whose transaction date is MMDDYY8. or YYMMN (read by the server at its start), the
	 * rule host hands back the dates the server's own decoder reads.
	 */
	@Test
	public void datesOfEachDateInformat() throws Exception {
		try {
			restartWithDate("mmddyy8.");
			put("AGS.DATA", at(transaction(940000000000004L, "4000787878787881", 1), "01022003", "10:15:30"));
			assertEquals(1, awaitCount("select count(*) from fcm_alert where alert_value = '4000787878787881'"
					+ " and lst_transaction_timestamp = '2003-01-02 10:15:30'", 1, WAIT));
			restartWithDate("yymmn6.");
			put("AGS.DATA", at(transaction(940000000000005L, "4000787878787882", 1), "  2612  ", "10:15:30"));
			assertEquals(1, awaitCount("select count(*) from fcm_alert where alert_value = '4000787878787882'"
					+ " and lst_transaction_timestamp = '1926-12-01 10:15:30'", 1, WAIT));
		} finally {
			restartWithDate("yymmdd8.");
		}
	}

	private static void restartWithDate(String informat) throws Exception {
		stopServer(server);
		update("update fcm_field_definition set sas_informat = '" + informat + "' where field_name = 'rqo_tran_date'");
		server = startServer(ruleHostServer());
	}

	private static byte[] at(byte[] transaction, String date, String time) {
		String text = new String(transaction, StandardCharsets.ISO_8859_1).replace("2026121410:15:30", date + time);
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}
}
