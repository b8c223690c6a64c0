package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.dbms.DdlInstaller;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.web.action.QueueActions;
import com.ralnoro.finserv.creditfraud.fcm.web.action.StrategyActions;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.web.action.ConsoleAction;
import com.ralnoro.finserv.creditfraud.rules.web.action.ConsoleActivityAction;
import com.ralnoro.finserv.creditfraud.rules.web.controller.ConsoleActivityActions;
import com.ralnoro.finserv.creditfraud.rules.web.form.DeploymentForm;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManagerCFCommonImpl;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;
import javax.sql.DataSource;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Engine console with a scoring engine reached over JMX (ping, restart and stop,
 * monitor): the engine (engine module, schema by its installer) runs on the application's database
 * and on free ports named in engine_JMX_serverList; the console actions find it active, read its
 * statistics (also the Spring monitor), deploy a build that it loads, have it reload its deployment and stop it.
 */
public class EngineConsoleTest {

	private static int jmxPort;
	private static Process engine;
	private static File log;
	private static SimpleNamingContextBuilder namingBuilder;

	/** The engine runs in its own JVM (it needs JVM options of its own), started like the README says. */
	@BeforeClass
	public static void startEngine() throws Exception {
		// the engine's schema goes into the application's database, after the application made its tables
		ApplicationInitializer.instance().initWeb();
		String db = new JdbcTemplate((DataSource) AppRegistryFactory.getAppRegistry().getBean("dataSource"))
				.queryForObject("SELECT DATABASE() FROM DUAL", String.class);
		// ApplicationInitializer (here or in an earlier test of this JVM) left its JNDI builder installed, which
		// would answer the JMX client's rmi: lookups; it is set aside while the engine runs
		namingBuilder = SimpleNamingContextBuilder.getCurrentContextBuilder();
		if (namingBuilder != null) {
			namingBuilder.deactivate();
		}
		if (NamingManager.hasInitialContextFactoryBuilder()) {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, RmiUrlContextFactory.class.getName());
		}
		// the installer (Liquibase) leaves a class loader of its own as the thread's context class loader: Spring contexts
		// made after it in this JVM would define proxy classes a second time (LinkageError), so the test's own is put back
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			DdlInstaller.main(new String[] { "-resource=ose", "--defaultsFile=ose.properties", "update",
					"--url=jdbc:mariadb://127.0.0.1:3306/" + db + "?sessionVariables=sql_mode=ORACLE" });
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
		jmxPort = freePort();
		log = File.createTempFile("engine", ".log");
		engine = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.lang.Integer.IntegerCache.high=1000", "-Duser.timezone=UTC",
				"--add-opens", "java.base/java.util.concurrent=ALL-UNNAMED",
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.jaxp.validation=ALL-UNNAMED",
				"-Dose.socket.port=" + freePort(), "-Dose.jmx.port=" + jmxPort, "-Dose.db.schema=" + db,
				"-cp", System.getProperty("java.class.path"), OSE.class.getName(), "-config", "classpath:ose.xml", "ose")
				.redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 240 && engine.isAlive(); i++) { // at least 2 minutes: a busy machine starts it slowly
			try (OSEJMXClient c = new OSEJMXClient("localhost", jmxPort, "ose", "ose", false)) {
				// started (its socket connector listens), and answering the statistics the console's ping reads
				if (c.getProxy().getStartTime() > 0 && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("listening at")
						&& c.getProxy().getStats() != null) {
					return;
				}
			} catch (Exception e) {
				// not up yet
			}
			Thread.sleep(500);
		}
		throw new AssertionError("engine did not start, see " + log);
	}

	@AfterClass
	public static void stopEngine() throws NamingException {
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		if (namingBuilder != null) {
			namingBuilder.activate();
		}
		if (engine != null) {
			engine.destroy();
		}
	}

	/** JNDI contexts for rmi: names, as the JDK gives them without an installed builder. */
	public static class RmiUrlContextFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
			return NamingManager.getURLContext("rmi", environment);
		}
	}

	@Test
	public void engineIsPingedMonitoredAndStopped() throws Exception {
		ApplicationInitializer.instance().initWeb();
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManagerCFCommonImpl) registry.getBean("authorizationManager")).createPrincipal("admin");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) registry.getBean("dataSource"));
		// no cluster description (cluster.xml) in the deployment folder: the console lists the servers of engine_JMX_serverList
		File folder = new File(Files.createTempDirectory("deployment").toFile(), "deployment");
		folder.mkdir();
		String location = property(jdbc, "deployment_location_webapp");
		String servers = property(jdbc, "engine_JMX_serverList");
		setProperty(jdbc, "deployment_location_webapp", folder.getPath());
		setProperty(jdbc, "engine_JMX_serverList", "127.0.0.1:" + jmxPort + ":Scoring engine:ose:ose");
		try {
			MockHttpServletRequest ping = request("pingServers");
			new ConsoleAction().pingServers(mapping("control"), null, ping, new MockHttpServletResponse());
			assertTrue(String.valueOf(ping.getAttribute("oseServers")), String.valueOf(ping.getAttribute("oseServers")).contains("status=Active"));

			// the console's deploy of two rules promoted on the rules screen has the engine load the build from this database;
			// it counts the rules with an alert type and a queue it knows: a queue made on the strategy and queue pages (the queue
			// action has the engine reload its queues) and the account alert type A
			String strategy = redirectParameter(new StrategyActions().create(mapping("list"), null, post("/strategy.do", "create", "businessUnitId", "-1"),
					new MockHttpServletResponse()), "sa_strategyId");
			String queue = redirectParameter(new QueueActions().create(mapping("treeView"), null, post("/queue.do", "create", "strategyId", strategy),
					new MockHttpServletResponse()), "qa_queueId");
			productionRule(registry, Integer.valueOf(queue));
			productionRule(registry, Integer.valueOf(queue));
			DeploymentForm deployment = new DeploymentForm();
			deployment.setDeployableTarget("OSE");
			deployment.setMultiOrgNodeKey("AA");
			new ConsoleAction().performDeployment(mapping("showDeployment"), deployment, request("performDeployment"), new MockHttpServletResponse());
			// the build holds every Production rule of AA: on a fresh database these two are its alertable rules, runs before
			// on the same database left theirs (with their own queues) in Production too
			int build = jdbc.queryForObject("SELECT MAX(BUILD_ID) FROM FCM_BUILD WHERE PACKAGE_NAME = 'AA'", Integer.class);
			int earlier = jdbc.queryForObject("SELECT COUNT(*) FROM fcm_build_package bp JOIN fcm_rule r ON r.rule_id = bp.rule_id"
					+ " JOIN fcm_queue q ON q.queue_id = r.queue_id AND q.logical_del_ind = '0' WHERE bp.build_id = ? AND bp.logical_del_ind = '0'"
					+ " AND r.alert_type IS NOT NULL AND r.queue_id <> ?", Integer.class, build, Integer.valueOf(queue));
			String loaded = "[" + build + "] defined with " + (2 + earlier) + " alertable rules";
			for (int i = 0; i < 240 && !new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(loaded); i++) { // up to 60 s
				Thread.sleep(250);
			}
			assertTrue("engine did not log " + loaded + ", see " + log, new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(loaded));

			// the statistics over JMX, recorded into the results folder and played back from it
			File results = Files.createTempDirectory("results").toFile();
			String resultsDir = property(jdbc, "console_results_dir_webapp");
			setProperty(jdbc, "console_results_dir_webapp", results.getPath());
			MockHttpServletRequest monitor = request("monPerf");
			monitor.setParameter("type", "JOSE");
			monitor.setParameter("serverHost", "127.0.0.1");
			monitor.setParameter("recordingGuid", "admin_1");
			try {
				new ConsoleActivityAction().monPerf(mapping("monitor"), null, monitor, new MockHttpServletResponse());
				assertTrue(String.valueOf(monitor.getAttribute("OSEstatus")), String.valueOf(monitor.getAttribute("OSEstatus")).contains("127.0.0.1"));
				assertFalse(((java.util.List<?>) monitor.getAttribute("statColumns")).isEmpty());
				assertEquals("the engine answers live values", null, monitor.getAttribute("oseNotConnected"));
				// the console's Spring monitor (monitorPerformance.action) reads the same engine
				MockHttpServletRequest spring = request("monPerf");
				spring.setParameter("type", "JOSE");
				spring.setParameter("serverHost", "127.0.0.1");
				assertEquals("consoleMonitorDetailLayout", new ConsoleActivityActions().monPerf(spring, new MockHttpServletResponse()));
				assertEquals("the engine answers the Spring monitor", null, spring.getAttribute("oseNotConnected"));
				assertFalse(((java.util.List<?>) spring.getAttribute("statColumns")).isEmpty());
				MockHttpServletRequest playback = request("playRecording");
				playback.setParameter("type", "serv_admin_1_JOSE_127.csv");
				new ConsoleActivityAction().playRecording(mapping("playback"), null, playback, new MockHttpServletResponse());
				assertFalse(String.valueOf(results.list().length), ((java.util.List<?>) playback.getAttribute("newJOSEStats")).isEmpty());
			} finally {
				setProperty(jdbc, "console_results_dir_webapp", resultsDir);
			}

			// the start's outcome is shown with the ping's (a JMX engine that is up restarts)
			MockHttpServletRequest start = request("startOse");
			start.setParameter("oseSelectedServer", "Server1");
			new ConsoleAction().startOse(mapping("control"), null, start, new MockHttpServletResponse());
			assertTrue(String.valueOf(start.getAttribute("oseResponse")), String.valueOf(start.getAttribute("oseResponse")).contains("is restarting"));

			MockHttpServletRequest restart = request("restartOse");
			restart.setParameter("oseSelectedServer", "Server1");
			new ConsoleAction().restartOse(mapping("control"), null, restart, new MockHttpServletResponse());
			assertTrue(String.valueOf(restart.getAttribute("oseResponse")), String.valueOf(restart.getAttribute("oseResponse")).contains("is restarting"));

			MockHttpServletRequest stop = request("stopOse");
			stop.setParameter("oseSelectedServer", "Server1");
			new ConsoleAction().stopOse(mapping("control"), null, stop, new MockHttpServletResponse());
			assertTrue(String.valueOf(stop.getAttribute("oseResponse")), String.valueOf(stop.getAttribute("oseResponse")).contains("stopped"));
			assertTrue("engine still running after the console stopped it", engine.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			setProperty(jdbc, "deployment_location_webapp", location);
			setProperty(jdbc, "engine_JMX_serverList", servers);
		}
	}

	/** An alertable rule (alert type A, the queue) of node AA moved Coding, Testing, Production on the rules screen by admin (PWARULE: no approval needed). */
	private static void productionRule(AppRegistry registry, Integer queue) throws Exception {
		RulesService rules = (RulesService) registry.getBean("rulesService");
		RuleRepositoryService repository = (RuleRepositoryService) registry.getBean("ruleRepositoryService");
		MultiOrgNode node = ((MultiOrgService) registry.getBean("multiorgService")).getMultiOrgNodeByKey(java.util.Arrays.asList("AA")).get(0);
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName("Engine " + System.nanoTime());
		rule.setCode("%Action_Decline;");
		rule.setRuleType(rules.getRuleTypeById(202));
		rule.setTransactionType(repository.getTransactionDefinition(1L));
		rule.setRuleMultiOrgNode(node);
		rule.setMultiOrgNodeId(node.getId());
		rule.setBusinessUnitId(-1L);
		rule.setAlertTypeCode("A");
		rule.setQueueId(queue);
		repository.createRule(rule);
		RulePromotionTest.transition(repository, rule, "Coding", "Testing", null);
		String redirect = RulePromotionTest.transition(repository, rule, "Testing", "Production", null);
		assertEquals(redirect, "Production", repository.getRepositoryRule(rule.getId()).getWorkflow().getState());
	}

	private static String property(JdbcTemplate jdbc, String name) {
		return jdbc.queryForObject("SELECT VALUE FROM FCM_SYSTEM_PROPERTY WHERE NAME = ?", String.class, name);
	}

	private static void setProperty(JdbcTemplate jdbc, String name, String value) {
		jdbc.update("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = ? WHERE NAME = ?", value, name);
	}

	private static MockHttpServletRequest request(String method) {
		return post("/console.do", method);
	}

	private static MockHttpServletRequest post(String uri, String method, String... parameters) {
		MockHttpServletRequest request = WebTestSupport.signedIn(new MockHttpServletRequest("POST", uri));
		request.setParameter("method", method);
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		return request;
	}

	private static String redirectParameter(ActionForward redirect, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[?&]" + name + "=(\\d+)").matcher(redirect.getPath());
		assertTrue(redirect.getPath(), m.find());
		return m.group(1);
	}

	private static ActionMapping mapping(String forward) {
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward(forward, "/rules/console/" + forward + ".jsp", false));
		return mapping;
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A recording whose processor rows end with an empty value is played back with its increments. */
	@Test
	public void recordingWithEmptyLastValueIsPlayedBack() throws Exception {
		ApplicationInitializer.instance().initWeb();
		File dir = Files.createTempDirectory("recording").toFile();
		Files.write(new File(dir, "serv_t.csv").toPath(), "tod,count\n2024/01/01 00:00:00,1\n2024/01/01 00:00:05,2\n".getBytes("UTF-8"));
		Files.write(new File(dir, "proc_t.csv").toPath(), ("tod,PROCESSOR_NAME,procCount,note\n"
				+ "2024/01/01 00:00:00,P1,1,\n2024/01/01 00:00:05,P1,3,\n").getBytes("UTF-8"));
		java.util.List<?> rows = ((RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService"))
				.getMonitorRecording(dir.getPath() + File.separator, "serv_t.csv", "proc_t.csv", "", "", "", 1, 32, false);
		assertEquals(Long.valueOf(2), ((java.util.Map<?, ?>) rows.get(1)).get("procCount"));
	}
}
