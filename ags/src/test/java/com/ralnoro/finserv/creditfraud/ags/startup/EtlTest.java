package com.ralnoro.finserv.creditfraud.ags.startup;

import static com.ralnoro.finserv.creditfraud.ags.startup.AgsTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With ETL on (RH_ENGINE set, start option enableEtl) transactions and the rules they fired
 * are copied to the RH tables; each rule-fire fact names the build and slot of its rule.
 */
public class EtlTest {

	private static Process server;

	@BeforeClass
	public static void start() throws Exception {
		createDatabase();
		ProcessBuilder pb = controllerProcess("start", "enableEtl");
		pb.environment().put("RH_ENGINE", "oracle");
		server = startServer(pb);
	}

	@AfterClass
	public static void shutdown() throws Exception {
		stopServer(server);
	}

	@Test
	public void transactionAndFiredRulesReachRh() throws Exception {
		put("AGS.DATA", transaction(920000000000001L, "4000232323232323", 1));
		assertEquals(1, awaitCount("select count(*) from frh_ccpu where cmx_tran_id = 920000000000001", 1, WAIT));
		assertEquals(1, awaitCount("select count(*) from frh_rule_fire_fact where cmx_tran_id = 920000000000001", 1, WAIT));
		// the fact names its build and slot, so it is tied to its rule (slot 1 of build 101: rule 1001, queue 10)
		assertEquals(1, count("select count(*) from frh_rule_fire_fact f join fcm_deployed_rule d on d.build_id = f.build_id"
				+ " and d.slot_id = f.slot_id join fcm_rule r on r.rule_id = d.rule_id where f.cmx_tran_id = 920000000000001"
				+ " and r.rule_id = 1001 and r.queue_id = 10 and f.rule_state = 'Production' and f.cqf_entity_value_a = '4000232323232323'"));
		assertEquals(1, count("select count(*) from fcm_ccpu_tran where cmx_tran_id = 920000000000001"));
	}
}
