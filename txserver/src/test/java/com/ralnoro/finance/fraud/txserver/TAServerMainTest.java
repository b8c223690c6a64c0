/*
 * Starts the full server once in-process, then drives it from JUnit over HTTP, a raw socket, JDBC,
 * child JVMs and direct bean calls, and checks the guided-rule Lucene indexes, the Elasticsearch
 * indexes and the console. All tests share one server, one data folder and the seed rows of the
 * transaction table, and they run in name order rather than file order. Several tests depend on
 * earlier ones: t18 and t20 delete indexes that t21 and t31 then rebuild or replace, and t32, t35
 * and t37 read folders built by t08, t22 and t21. Renaming or reordering tests can therefore break
 * later ones.
 */
package com.ralnoro.finance.fraud.txserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.configuration.ClientConfiguration;
import com.ralnoro.finance.fraud.analysis.cron.ESIngestCron;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;
import com.ralnoro.finance.fraud.analysis.explore.ExploreServer;
import com.ralnoro.finance.fraud.analysis.grules.CliTAServer;
import com.ralnoro.finance.fraud.analysis.grules.TaxoIndexActionSpringCron;
import com.ralnoro.finance.fraud.analysis.index.IndexSession;
import com.ralnoro.finance.fraud.analysis.index.IndexSessionFactory;
import com.ralnoro.finance.fraud.analysis.index.lucene.GuidedRuleConfigAdapter;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneFacetField;
import com.ralnoro.finance.fraud.analysis.index.lucene.TaxoReadableIndexDAO;
import com.ralnoro.finance.fraud.analysis.system.OMRPropertyConfigurer;
import com.ralnoro.finance.fraud.analysis.system.app.Application;
import com.ralnoro.finance.fraud.analysis.system.app.ApplicationInitializer;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiEncoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finserv.common.model.domain.TransactionType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;

/**
 * Starts the whole server once ({@code TAServerMain -start 0}) on the seed transactions of the
 * TDR (MariaDB on 127.0.0.1:3306) and runs each of its jobs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TAServerMainTest {

	/**
	 * Data folder of the shared server, deleted before start; child processes add a suffix to it
	 * so they never touch the server's files.
	 */
	private static final String DATA = "target/test-tasdata";
	/**
	 * Fixed ports for the action HTTP server, the RTM socket, the REST web app and the embedded
	 * Elasticsearch HTTP endpoint; they must be free on the test machine.
	 */
	private static final int HTTP = 18090;
	private static final int RTM = 18095;
	private static final int WEB = 18091;
	private static final int ES = 19250;
	/**
	 * Query-string parameters that select the seed guided-rule index (schema TASDB_0, table
	 * TDR_CARD), appended to most action URLs.
	 */
	private static final String GR = "schema=TASDB_0&name=TDR_CARD";
	/**
	 * Body for the facet and search POSTs: match all documents and aggregate SMH_ACCT_TYPE into at
	 * most 10 term buckets.
	 */
	private static final String AGGS = "{\"queryString\":\"*:*\",\"aggs\":{\"t\":{\"terms\":{\"field\":\"SMH_ACCT_TYPE\",\"size\":10}}}}";

	@BeforeClass
	public static void startServer() throws Exception {
		// Removes indexes and state files left by an earlier run, so the counts below start from
		// the six seed rows only.
		FileUtils.deleteDirectory(new File(DATA));
		// The ports and paths are passed as system properties, so they must be set before main
		// starts and reads its configuration.
		System.setProperty("tas.data.path", DATA);
		System.setProperty("http.port", String.valueOf(HTTP));
		System.setProperty("rtm.port", String.valueOf(RTM));
		System.setProperty("web.port", String.valueOf(WEB));
		System.setProperty("fmcore.http.port", String.valueOf(ES));
		System.setProperty("fmcore.transport.port", "19350");
		System.setProperty("explore.elasticsearch.rest", "127.0.0.1:" + ES);
		// the index builds and ingests run at start and when a test runs them, not on the clock's schedule (a run
		// on the schedule makes a test's run one that is skipped, or builds again what a test cleaned)
		for (String cron : new String[] {"index", "explore.index", "fga.index"}) {
			System.setProperty(cron + ".cron.expression.txt", "-");
		}
		// Returns while the server keeps running on its own threads; readiness is checked below by
		// polling.
		TAServerMain.main(new String[] {"-start", "0"});
		// Blocks until the start-up index build reports all six seed documents, failing after
		// about a minute.
		waitFor("http://127.0.0.1:" + HTTP + "/counts?" + GR, "\"numDocuments\":6");
	}

	/**
	 * Sends one request and returns the body as UTF-8 text, for error statuses too, so assertions
	 * can print the server's error message.
	 */
	private static String http(String method, String url, String body, String contentType) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Accept", "application/json");
		// A null body sends no content; an empty string still sends a zero-length body with the
		// given content type.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Statuses of 400 and above are read from the error stream, which can be null, and that
		// case yields an empty string instead of an exception.
		InputStream is = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream();
		try (InputStream in = is) {
			return (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String get(String url) throws IOException {
		return http("GET", url, null, null);
	}

	/**
	 * Polls every 500 ms for up to 120 tries, about 60 s. A connection error counts as not ready
	 * yet, and the last body or error goes into the failure message.
	 */
	private static String waitFor(String url, String expected) throws Exception {
		String last = "";
		for (int i = 0; i < 120; i++) {
			try {
				last = get(url);
				if (last.contains(expected)) {
					return last;
				}
			} catch (IOException e) {
				last = e.toString();
			}
			Thread.sleep(500);
		}
		throw new AssertionError(url + " never answered " + expected + ", last: " + last);
	}

	/**
	 * Waits for the build or ingest that the server runs at start on a thread of its own: a run of the same job
	 * while it is in progress is skipped (SpringCron).
	 */
	private static void awaitStartRun(String thread) throws InterruptedException {
		// Joins each live thread with the given name for at most 60 s. If no such thread exists,
		// for example because the start run already finished, it returns at once.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(thread)) {
				t.join(60000);
			}
		}
	}

	@Test
	public void t01_startLoadsTheTypeModelFromTheSor() throws Exception {
		// Reads the type model that start loaded; exactly one transaction type, backed by
		// TDR_CARD, is expected.
		Application app = ApplicationInitializer.instance().getApplication();
		List<String> tables = new ArrayList<>();
		for (TransactionType t : app.getTypeModel().getTransactionTypeModel().getAll()) {
			tables.add(t.getDbTableName());
		}
		assertEquals(Arrays.asList("TDR_CARD"), tables);
		assertTrue(app.getDaoMetadata().contains("fraud_tas_tdr"));
		assertTrue(app.getDaoMetadata().contains("fraud_tas_sor"));
	}

	/**
	 * The start's property configurer without a database password, so that it asks the metadata server (stand-in:
	 * logins of -Domr.stub.logins) for the database logins; the context's placeholders resolve either way.
	 */
	private static GenericApplicationContext omrContext(String logins, Properties local) throws Exception {
		// Files go under target/omr-test; the metadata config names a TCP connection, and the
		// properties point the configurer at it with authdomain TasAuth.
		File dir = new File("target/omr-test").getAbsoluteFile();
		dir.mkdirs();
		File config = new File(dir, "metadataConfig.xml");
		Files.write(config.toPath(), "<Config><TCPIPConnection Name=\"Metadata Server\" HostName=\"127.0.0.1\" Port=\"8561\"/></Config>"
				.getBytes(StandardCharsets.UTF_8));
		File props = new File(dir, "omr.properties");
		Files.write(props.toPath(), ("omr.authdomain=TasAuth\nomr.config=" + config.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
		File loginsFile = new File(dir, "logins.txt");
		Files.write(loginsFile.toPath(), logins.getBytes(StandardCharsets.UTF_8));
		// The property is cleared in the finally block, after refresh has run the post-processor,
		// so the logins file is read only while this context is being built.
		System.setProperty("omr.stub.logins", loginsFile.getPath());
		try {
			OMRPropertyConfigurer configurer = new OMRPropertyConfigurer();
			configurer.setLocation(new FileSystemResource(props));
			configurer.setProperties(local);
			GenericApplicationContext ctx = new GenericApplicationContext();
			ctx.addBeanFactoryPostProcessor(configurer);
			// Two String beans whose constructor argument is a placeholder, so resolving them
			// shows what the configurer supplied for db.url and db.pass.
			ctx.registerBeanDefinition("url", BeanDefinitionBuilder.genericBeanDefinition(String.class).addConstructorArgValue("${db.url}").getBeanDefinition());
			ctx.registerBeanDefinition("pass", BeanDefinitionBuilder.genericBeanDefinition(String.class).addConstructorArgValue("${db.pass}").getBeanDefinition());
			ctx.refresh();
			return ctx;
		} finally {
			System.clearProperty("omr.stub.logins");
		}
	}

	@Test
	public void t02_placeholdersResolveWhenTheMetadataServerHasNoLogins() throws Exception {
		Properties local = new Properties();
		local.setProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/fraud_tas_sor");
		local.setProperty("db.pass", "");
		// The only login is under OtherAuth, not the configured TasAuth, so the locally set empty
		// password is kept.
		try (GenericApplicationContext ctx = omrContext("OtherAuth sor s3cret TAS SOR\n", local)) {
			assertEquals("jdbc:mariadb://127.0.0.1:3306/fraud_tas_sor", ctx.getBean("url"));
			assertEquals("", ctx.getBean("pass"));
		}
	}

	@Test
	public void t03_metadataServerLoginsKeepTheConfigurersOwnProperties() throws Exception {
		Properties local = new Properties();
		local.setProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/fraud_tas_sor");
		// The login's authdomain matches TasAuth, so the password comes from the logins file while
		// db.url still comes from the local properties.
		try (GenericApplicationContext ctx = omrContext("TasAuth sor s3cret TAS SOR\n", local)) {
			assertEquals("jdbc:mariadb://127.0.0.1:3306/fraud_tas_sor", ctx.getBean("url"));
			assertEquals("s3cret", ctx.getBean("pass"));
		}
	}

	@Test
	public void t04_guidedRuleIndexIsBuiltAndRebuiltFromTheTdr() throws Exception {
		// The start-up build has already created the live folder.
		assertTrue(new File(DATA, "TASDB_0/TDR_CARD").isDirectory());
		// the scheduled rebuild builds the standby schema and swaps it in
		awaitStartRun("lu-indexer");
		// Waiting first matters: a run started while the start-up build is still going would be
		// skipped, and the swap would not be tested.
		ApplicationInitializer.instance().getBean(TaxoIndexActionSpringCron.class).run();
		assertTrue(new File(DATA, "TASDB_0/TDR_CARD").isDirectory());
		// After the swap no hidden standby folder remains next to the live one.
		assertFalse(new File(DATA, ".TASDB_0").exists());
		waitFor("http://127.0.0.1:" + HTTP + "/counts?" + GR, "\"numDocuments\":6");
	}

	@Test
	public void t05_consoleCountsTheIndex() throws Exception {
		// The console writes each action's result to a text file in the working directory, named
		// after the action; old copies are deleted first so stale output cannot pass the test.
		File out = new File("CountAction.txt");
		out.delete();
		InputStream stdin = System.in;
		// and a search on an index the console builds itself
		String commands = "counts -d TASDB_0 -n TDR_CARD -dbts TDR_CARD -q \"*:*\" -o CMX_TRAN_ID\n"
				+ "tindex -d TASDB_7 -n TDR_CARD -dbts TDR_CARD -q \"*:*\" -o CMX_TRAN_ID\n"
				+ "search -d TASDB_7 -n TDR_CARD -dbts TDR_CARD -q \"*:*\" -o CMX_TRAN_ID\nexit\n";
		// The console reads its commands from System.in, which is swapped in and restored in the
		// finally block so later tests see the real stdin.
		System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
		try {
			// startUp returns once it reads exit.
			new CliTAServer(ApplicationInitializer.instance(), new CopyOnWriteArrayList<>()).startUp();
		} finally {
			System.setIn(stdin);
		}
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		out.delete();
		assertTrue(text, text.contains("\"numDocuments\":6"));
		File found = new File("FindAction.txt");
		text = new String(Files.readAllBytes(found.toPath()), StandardCharsets.UTF_8);
		found.delete();
		// The tindex command also leaves an output file, removed here so it does not pile up.
		new File("TaxoIndexAction.txt").delete();
		// All six rows match, and the first item is transaction 1001.
		assertTrue(text, text.contains("\"match\":6") && text.contains("{\"CMX_TRAN_ID\":\"1001\","));
	}

	@Test
	public void t06_consoleExitEndsTheProcess() throws Exception {
		// A child JVM with the same classpath and its own data folder (the data path plus "-cli");
		// it must end with status 0 after reading exit on stdin.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dtas.data.path=" + DATA + "-cli",
				"-cp", System.getProperty("java.class.path"), TAServerMain.class.getName());
		Process p = pb.redirectErrorStream(true).redirectOutput(new File("target/console-exit.log")).start();
		try {
			try (OutputStream os = p.getOutputStream()) {
				os.write("exit\n".getBytes(StandardCharsets.UTF_8));
			}
			assertTrue("console still running after exit", p.waitFor(90, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			// Kills the child if it is still alive after a failed wait, so it cannot hold ports or
			// files for later tests.
			p.destroyForcibly();
		}
	}

	@Test
	public void t07_consoleEndsAtTheEndOfItsInput() throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dtas.data.path=" + DATA + "-eof",
				"-cp", System.getProperty("java.class.path"), TAServerMain.class.getName());
		Process p = pb.redirectErrorStream(true).redirectOutput(new File("target/console-eof.log")).start();
		try {
			// Closing stdin without sending any command gives the console end of input; it must
			// then exit with status 0.
			p.getOutputStream().close();
			assertTrue("console still running at the end of its input", p.waitFor(90, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void t08_httpActionsAnswerFromTheIndex() throws Exception {
		String base = "http://127.0.0.1:" + HTTP;
		// Among the seed rows, two are DC, including transaction 1005.
		String search = get(base + "/search?" + GR + "&q=SMH_ACCT_TYPE:DC&fields=CMX_TRAN_ID,HCT_TERM_CITY");
		assertTrue(search, search.contains("\"match\":2") && search.contains("\"CMX_TRAN_ID\":\"1005\""));
		String facets = get(base + "/facets?" + GR + "&fields=SMH_ACCT_TYPE");
		assertTrue(facets, facets.contains("{\"name\":\"CC\",\"size\":4"));
		String stats = get(base + "/stats?" + GR + "&fields=HCT_TERM_CITY,CMX_TRAN_ID");
		// Stats report term counts, and min and max for numeric fields: four distinct cities, and
		// six transaction IDs from 1001 to 1006.
		assertTrue(stats, stats.contains("\"termName\":\"HCT_TERM_CITY\",\"termCount\":4"));
		assertTrue(stats, stats.contains("\"termName\":\"CMX_TRAN_ID\",\"termCount\":6,\"min\":1001,\"max\":1006"));
		get(base + "/tindex?schema=TASDB_9&name=TDR_CARD");
		assertTrue(new File(DATA, "TASDB_9/TDR_CARD/facet").isDirectory());
		// the plain index action has no taxonomy writer: it runs with a doc-values facet type
		ApplicationConfig.LuceneConfiguration lucene = ApplicationInitializer.instance().getBean(ApplicationConfig.GuidedRuleConfiguration.class).getLucene();
		// The plain index action is run here with the doc-values facet type. The finally block
		// restores the taxonomy type so t09 and later builds see the shipped setting.
		lucene.setFacetType(LuceneFacetField.FacetType.DOCVALUE_FACET_FIELD);
		try {
			get(base + "/index?schema=TASDB_8&name=TDR_CARD");
		} finally {
			lucene.setFacetType(LuceneFacetField.FacetType.TAXO_FACET_FIELD);
		}
		String indexed = get(base + "/search?schema=TASDB_8&name=TDR_CARD&q=SMH_ACCT_TYPE:DC&fields=CMX_TRAN_ID");
		assertTrue(indexed, indexed.contains("\"match\":2"));
	}

	@Test
	public void t09_indexActionThatWritesNothingAnswersAnError() throws Exception {
		// with the shipped taxonomy facet type the plain index action has no taxonomy writer: no batch is written
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP + "/index?schema=TASDB_5&name=TDR_CARD").openConnection();
		// With the taxonomy facet type restored, the plain index action writes no batch and
		// answers 500.
		assertEquals(500, c.getResponseCode());
	}

	@Test
	public void t10_embeddedElasticsearchNodeRuns() throws Exception {
		// Checks the cluster name of the node that start launched on the ES port.
		String health = get("http://127.0.0.1:" + ES + "/_cluster/health");
		assertTrue(health, health.contains("\"cluster_name\":\"fmcore\""));
	}

	@Test
	public void t12_tdrTransactionsAreIngestedIntoTheExploreIndex() throws Exception {
		// Waits for the start-up ingest to put the six seed rows into the explore indexes, then
		// checks facet and search through the web app.
		waitFor("http://127.0.0.1:" + ES + "/explore-*/_count", "\"count\":6");
		String facet = http("POST", "http://127.0.0.1:" + WEB + "/transactions/facet?schema=esdb&name=explore&fields=SMH_ACCT_TYPE",
				AGGS, "application/json");
		assertTrue(facet, facet.contains("{\"name\":\"DC\",\"size\":2"));
		String search = http("POST", "http://127.0.0.1:" + WEB + "/transactions/search?schema=esdb&name=explore&fields=HCT_TERM_CITY",
				"{\"queryString\":\"SMH_ACCT_TYPE:DC\"}", "application/json");
		assertTrue(search, search.contains("\"count\":2") && search.contains("{\"HCT_TERM_CITY\":\"LONDON\"}"));
	}

	@Test
	public void t13_nextExploreRunTakesOnlyNewRowsAfterTheCheckpoint() throws Exception {
		waitFor("http://127.0.0.1:" + ES + "/explore-*/_count", "\"count\":6");
		// Inserts one row straight into the transaction table. The finally block deletes it so
		// later tests still see six rows there, although the explore index keeps the seventh
		// document.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/fraud_tas_tdr", "root", "")) {
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO TDR_CARD (CMX_TRAN_ID, CMX_CREATE_TIMESTAMP, RQO_PROC_UTC_DATETIME, "
					+ "SMH_MULTI_ORG_NODE_KEY, SMH_ACCT_TYPE, SMH_ACTIVITY_TYPE, TCA_CLIENT_AMT, HCT_TERM_CITY, FRAUD_IND) "
					+ "VALUES (?, NOW(6), NOW(), ?, ?, ?, ?, ?, ?)")) {
				ps.setLong(1, 9001);
				ps.setString(2, "BANKA");
				ps.setString(3, "CC");
				ps.setString(4, "PU");
				ps.setBigDecimal(5, new java.math.BigDecimal("12.00"));
				ps.setString(6, "OSLO");
				ps.setString(7, "0");
				ps.executeUpdate();
			}
			try {
				// Waits for the start-up ingest so this run is not skipped, then runs the ingest
				// once by hand; only the new row should be added, giving 7.
				awaitStartRun("es-indexer");
				ApplicationInitializer.instance().getBean(ESIngestCron.class).run();
				waitFor("http://127.0.0.1:" + ES + "/explore-*/_count", "\"count\":7");
				String state = new String(Files.readAllBytes(new File(DATA, "ESDB/explore.state").toPath()), StandardCharsets.UTF_8);
				// The state file records the last ingested transaction ID as the checkpoint for
				// the next run.
				assertTrue(state, state.contains("\"lastExecutionId\" : \"9001\""));
			} finally {
				try (PreparedStatement ps = c.prepareStatement("DELETE FROM TDR_CARD WHERE CMX_TRAN_ID = ?")) {
					ps.setLong(1, 9001);
					ps.executeUpdate();
				}
			}
		}
	}

	@Test
	public void t14_exploreFieldsOfAPropertyWithoutARowAreTheFixedOnes() throws Exception {
		// A property with no row falls back to a fixed set of three fields, returned in this
		// order.
		Set<String> fields = ApplicationInitializer.instance().getApplication().getSorDAO().getExploreFields("no_such_explore_fields");
		assertEquals(Arrays.asList("SMH_ACCT_TYPE", "SMH_ACTIVITY_TYPE", "SMH_MULTI_ORG_NODE_KEY"), new ArrayList<>(fields));
	}

	/**
	 * Named t11, so it runs right after t10 even though it sits later in the file.
	 */
	@Test
	public void t11_modelScoresAreIngestedIntoTheFgaIndexAndFaceted() throws Exception {
		// The fga ingest is expected to hold one document per seed row; the facet result counts 4
		// of them as CC.
		waitFor("http://127.0.0.1:" + ES + "/fga-*/_count", "\"count\":6");
		String facets = http("POST", "http://127.0.0.1:" + HTTP + "/facets?schema=FGDB&name=fga", AGGS, "application/json");
		assertTrue(facets, facets.contains("\"total\":6") && facets.contains("{\"name\":\"CC\",\"size\":4"));
	}

	/** SMH, CMX and RRF of a transaction whose rules of slots 1 and 2 fired, created at the given time. */
	private static byte[] rtmTransaction(String tranId, String created) throws IOException {
		// Builds a message in the default encoding with three segments, sets the fields and
		// returns the raw segment bytes concatenated in the same order they were added.
		Transaction txn = new Transaction(MessageApiEncoding.getDefault());
		MessageAPI api = txn.getApi();
		SegmentType[] segments = {SegmentType.SMH, SegmentType.CMX, SegmentType.RRF};
		for (SegmentType t : segments) {
			txn.addSegment(t);
		}
		// The header carries the encoding's own version string, so the server decodes the message
		// with the matching layout.
		api.getField("smh_msg_version").setString(txn, api.getVersionString());
		api.getField("smh_acct_type").setString(txn, "CC");
		api.getField("smh_activity_type").setString(txn, "PU");
		api.getField("smh_multi_org_node_key").setString(txn, "BANKA");
		api.getField("cmx_tran_id").setString(txn, tranId);
		// a datetime of the message API: seconds since 1960
		api.getField("cmx_create_timestamp").encodeMilliTime(txn, java.time.Instant.parse(created).toEpochMilli());
		api.getField("rrf_rule_id").encodeLong(txn, 101);
		api.getField("rrf_build_num").encodeLong(txn, 1);
		// rules of slots 1 and 2 fired and alerted (first byte of the first two 375-byte blocks)
		byte[] fired = new byte[api.getField("rrf_rule_data").length];
		fired[0] = (byte) 0xC0;
		fired[375] = (byte) 0xC0;
		api.getField("rrf_rule_data").setByteArray(txn, fired, 0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (SegmentType t : segments) {
			bytes.write(txn.getSegment(t));
		}
		return bytes.toByteArray();
	}

	@Test
	public void t15_rtmSocketDecodesTransactionsAndRuleSearchAnswers() throws Exception {
		// days before today (the metrics look back and keep a period from now)
		String[] day = new String[3];
		for (int i = 0; i < 3; i++) {
			day[i] = java.time.LocalDate.now(java.time.ZoneOffset.UTC).minusDays(6 - i).toString();
		}
		byte[] first = rtmTransaction("2001", day[1] + "T10:00:00Z");
		byte[] second = rtmTransaction("2002", day[2] + "T10:00:00Z");
		// Length of the SMH segment; splitting the second message at SMH plus 20 bytes ends the
		// first write inside CMX.
		int smh = MessageApiEncoding.getDefault().api.getSegment(SegmentType.SMH).getLength();
		try (Socket s = new Socket("127.0.0.1", RTM)) {
			// the second transaction arrives in two reads, the first ending inside its CMX segment
			s.setTcpNoDelay(true);
			s.getOutputStream().write(first);
			// The flush and the 500 ms pause make the server see a partial message in one read,
			// which it must keep and complete with the rest.
			s.getOutputStream().write(second, 0, smh + 20);
			s.getOutputStream().flush();
			Thread.sleep(500);
			s.getOutputStream().write(second, smh + 20, second.length - smh - 20);
		}
		// both fired rules get metrics, in the index of each transaction's creation day
		waitFor("http://127.0.0.1:" + ES + "/rules-" + day[1].replace('-', '.') + "*/_count", "\"count\":2");
		waitFor("http://127.0.0.1:" + ES + "/rules-" + day[2].replace('-', '.') + "*/_count", "\"count\":2");
		// a transaction of an earlier day: it is counted in its day, and the other days keep their metrics (retention P90D)
		try (Socket s = new Socket("127.0.0.1", RTM)) {
			s.getOutputStream().write(rtmTransaction("2003", day[0] + "T10:00:00Z"));
		}
		// The older day's fired-transaction count for the rule is 1, and the three indexes are
		// listed below, so a late transaction does not remove the newer days' metrics.
		waitFor("http://127.0.0.1:" + ES + "/rules-" + day[0].replace('-', '.') + "*/_search", "\"RUL_ARD_FIRED_TXN_BKTCNT\":1");
		String days = get("http://127.0.0.1:" + ES + "/_cat/indices/rules-*?h=index&s=index");
		for (String d : day) {
			assertTrue(days, days.contains("rules-" + d.replace('-', '.')));
		}
		// The rule search over the action port answers with an ALL entry.
		String rules = http("POST", "http://127.0.0.1:" + HTTP + "/search?schema=FMCORE&name=rules", AGGS, "application/json");
		assertTrue(rules, rules.contains("\"name\":\"ALL\""));
	}

	@Test
	public void t16_restControllersAnswer() throws Exception {
		String base = "http://127.0.0.1:" + WEB;
		// Checks, through the REST web app, the ping, the config schema prefix, the count of six
		// and a search for the four CC rows.
		assertTrue(get(base + "/ping").contains("Pong!"));
		assertTrue(get(base + "/config").contains("\"schemaPrefix\":\"TASDB_\""));
		assertTrue(get(base + "/transactions/count?" + GR).contains("\"numDocuments\":6"));
		String search = get(base + "/transactions/search?" + GR + "&q=SMH_ACCT_TYPE:CC&fields=HCT_TERM_CITY");
		assertTrue(search, search.contains("\"count\":4") && search.contains("\"HCT_TERM_CITY\":\"PARIS\""));
		String facet = http("POST", base + "/transactions/facet?" + GR + "&fields=SMH_ACCT_TYPE", AGGS, "application/json");
		assertTrue(facet, facet.contains("{\"name\":\"DC\",\"size\":2"));
	}

	@Test
	public void t17_restSearchAnswersThePageAsked() throws Exception {
		// Paging: starting at offset 1 with limit 2 returns two items and echoes start and limit.
		String page = get("http://127.0.0.1:" + WEB + "/transactions/search?" + GR + "&q=*:*&fields=CMX_TRAN_ID&start=1&limit=2");
		assertTrue(page, page.contains("\"start\":1,\"limit\":2,\"count\":2"));
	}

	@Test
	public void t18_cleanDeletesTheGuidedRuleIndexes() throws Exception {
		// Deletes the guided-rule index folders in-process; the answer y confirms.
		Clean.main(new String[] {"clean", "grdb", "y"});
		assertFalse(new File(DATA, "TASDB_0").exists());
	}

	@Test
	public void t19_cleanRemovesTheFgaIndexWithTheServerStopped() throws Exception {
		// a copy of the server's node data, cleaned in a process of its own (no server running there)
		http("POST", "http://127.0.0.1:" + ES + "/_flush", "", "application/json");
		String fga = get("http://127.0.0.1:" + ES + "/_cat/indices/fga-*");
		assertTrue(fga, fga.contains("\"index\":\"fga-"));
		File copy = new File(DATA + "-clean");
		FileUtils.deleteDirectory(copy);
		// Only the FMCORE node folder is copied, so the cleaning process can start its own node on
		// it.
		FileUtils.copyDirectory(new File(DATA, "FMCORE"), new File(copy, "FMCORE"));
		File indices = new File(copy, "FMCORE/data/nodes/0/indices");
		int before = indices.list().length;
		// Uses port 19260 (transport 19360) so the child's node does not clash with the running
		// server's 19250 and 19350.
		assertEquals(0, clean(copy.getPath(), 19260));
		assertFalse(new File(copy, "FMCORE/fga.state").exists());
		// Splitting on the fga index marker yields one more piece than the number of fga indexes,
		// so the expected count is before minus that number. Example: 5 indexes with 2 fga give 3
		// pieces and 5 - 3 + 1 = 3.
		assertEquals(fga, before - fga.split("\"index\":\"fga-").length + 1, indices.list().length);
	}

	/** Clean fgdb y in a process of its own on the given data and node port; its exit value. */
	private static int clean(String data, int esPort) throws Exception {
		// The transport port is the HTTP port plus 100, and each port gets its own log file under
		// target.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dtas.data.path=" + data,
				"-Dfmcore.http.port=" + esPort, "-Dfmcore.transport.port=" + (esPort + 100), "-cp", System.getProperty("java.class.path"),
				Clean.class.getName(), "clean", "fgdb", "y");
		Process p = pb.redirectErrorStream(true).redirectOutput(new File("target/clean-" + esPort + ".log")).start();
		try {
			// Fails after 90 s; the finally block kills the child in every case.
			assertTrue("clean still running", p.waitFor(90, TimeUnit.SECONDS));
			return p.exitValue();
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void t20_cleanRemovesTheFgaIndexFromTheRunningServersNode() throws Exception {
		assertTrue(get("http://127.0.0.1:" + ES + "/_cat/indices/fga-*").contains("\"index\":\"fga-"));
		// Clean on the live server's data and port removes only the fga indexes; the rules indexes
		// are kept.
		assertEquals(0, clean(DATA, ES));
		assertEquals("[]", get("http://127.0.0.1:" + ES + "/_cat/indices/fga-*"));
		assertTrue(get("http://127.0.0.1:" + ES + "/_cat/indices/rules-*").contains("\"index\":\"rules-"));
	}

	@Test
	public void t21_scopeTotalCountsOnlyTheKeysItPrefixes() throws Exception {
		// the scopes are the start's (BANKA and BANKB, 3 transactions each); tindex builds again the index a clean removed
		get("http://127.0.0.1:" + HTTP + "/tindex?" + GR);
		String facets = get("http://127.0.0.1:" + HTTP + "/facets?" + GR + "&fields=SMH_ACCT_TYPE&scope=BANKA");
		// BANKA has three of the six seed rows, so both the total and the count are 3.
		assertTrue(facets, facets.contains("\"total\":3,\"count\":3"));
	}

	@Test
	public void t22_searchAnswersEveryQuery() throws Exception {
		get("http://127.0.0.1:" + HTTP + "/tindex?schema=TASDB_6&name=TDR_CARD");
		// Two q parameters give one result per query, keyed by the query text, in the order asked.
		String search = get("http://127.0.0.1:" + HTTP + "/search?schema=TASDB_6&name=TDR_CARD&q=SMH_ACCT_TYPE:CC&q=SMH_ACCT_TYPE:DC&fields=CMX_TRAN_ID");
		assertTrue(search, search.startsWith("{\"SMH_ACCT_TYPE:CC\":{\"items\"") && search.contains("\"match\":4,") && search.contains(",\"SMH_ACCT_TYPE:DC\":{\"items\""));
	}

	@Test
	public void t23_sessionGivesAFacetResourceAfterAPlainOne() throws Exception {
		// Opens a session on a default configuration and asks for a facet resource after a plain
		// one on the same index, in both read-write and read-only modes; the test passes if no
		// call throws.
		try (IndexSession sess = new IndexSessionFactory(new GuidedRuleConfigAdapter(null, new ApplicationConfig.GuidedRuleConfiguration())).openDefaultSession()) {
			sess.getReadWriteIndexResource("TASDB_0", "TDR_CARD", IndexableMap.class);
			sess.getReadWriteFacetIndexResource("TASDB_0", "TDR_CARD", IndexableMap.class);
			sess.getReadOnlyIndexResource("TASDB_0", "TDR_CARD", IndexableMap.class);
			sess.getReadOnlyFacetIndexResource("TASDB_0", "TDR_CARD", IndexableMap.class);
		}
	}

	@Test
	public void t24_clientBuiltWithSslUsesHttps() throws Exception {
		// Builds a client with an SSL trust store from the JDK; only the scheme of the first node
		// is checked.
		ClientConfiguration cfg = ClientConfiguration.builder().connectedTo("127.0.0.1:" + ES).withSsl(
				new File(System.getProperty("java.home"), "lib/security/cacerts").toPath(), "changeit".toCharArray(), null, null).build();
		try (RestClients.ElasticsearchRestClient client = RestClients.create(cfg)) {
			assertEquals("https", client.lowLevelRest().getNodes().get(0).getHost().getSchemeName());
		}
	}

	@Test
	public void t30_ruleSearchActionSearchesTheQuery() throws Exception {
		// A query on a build ID with no metrics returns zero hits rather than every document.
		String rules = get("http://127.0.0.1:" + HTTP + "/search?schema=FMCORE&name=rules&q=RUL_BUILD_ID:7");
		assertTrue(rules, rules.contains("\"count\":0"));
	}

	@Test
	public void t31_fgaFacetsCountTheQueriedTransactions() throws Exception {
		// an index of the fga pattern of its own (t20 cleaned the ingested ones)
		String index = "http://127.0.0.1:" + ES + "/fga-t31";
		// Creates an index whose name matches the fga pattern, with a keyword mapping for the
		// account type, and deletes it in the finally block.
		http("PUT", index, "{\"mappings\":{\"properties\":{\"SMH_ACCT_TYPE\":{\"type\":\"keyword\"}}}}", "application/json");
		try {
			// refresh=true makes each document searchable before the facet request.
			http("POST", index + "/_doc?refresh=true", "{\"SMH_ACCT_TYPE\":\"CC\"}", "application/json");
			http("POST", index + "/_doc?refresh=true", "{\"SMH_ACCT_TYPE\":\"DC\"}", "application/json");
			String facets = http("POST", "http://127.0.0.1:" + HTTP + "/facets?schema=FGDB&name=fga&q=SMH_ACCT_TYPE:DC", AGGS, "application/json");
			assertTrue(facets, facets.contains("{\"name\":\"DC\",\"size\":1") && !facets.contains("\"name\":\"CC\""));
		} finally {
			http("DELETE", index, null, null);
		}
	}

	@Test
	public void t32_docValueFacetsCountTheIndexedValues() throws Exception {
		// the doc-values index that t08 built, read in a context of its own (t18's Clean closed the server's)
		ApplicationInitializer init = ApplicationInitializer.instance().init();
		GuidedRuleConfigAdapter cfg = init.getBean(GuidedRuleConfigAdapter.class);
		// The adapter is initialised by hand before the session factory uses it.
		cfg.init();
		try (IndexSession s = new IndexSessionFactory(cfg).openDefaultSession()) {
			// the multi-orgs of the seed transactions, as the fraud analysis plugin asks for them to make its scopes
			assertEquals(2, s.getReadOnlyIndexResource("TASDB_8", "TDR_CARD", String.class).getFacetDAO()
					.getDistinctValuesAndCounts("SMH_MULTI_ORG_NODE_KEY", 10000).getChildren().get(0).getChildren().size());
		} finally {
			init.close();
		}
	}

	@Test
	public void t33_exploreSearchAnswersThePageAsked() throws Exception {
		String page = http("POST", "http://127.0.0.1:" + WEB + "/transactions/search?schema=esdb&name=explore&fields=CMX_TRAN_ID&start=1",
				"{\"queryString\":\"SMH_ACCT_TYPE:DC\"}", "application/json");
		// With two DC rows and start 1, exactly one item remains, so the split on the field name
		// gives two pieces.
		assertTrue(page, page.split("CMX_TRAN_ID").length == 2 && page.contains("\"start\":1"));
	}

	@Test
	public void t34_restSearchKeepsThePlusOfTheQuery() throws Exception {
		// %2B sends a literal plus; a raw plus in a URL query would be decoded as a space.
		String rules = get("http://127.0.0.1:" + WEB + "/transactions/search?schema=FMCORE&name=rules&q=%2BRUL_BUILD_ID:1%20%2BDBTABLE:NONE");
		assertTrue(rules, rules.contains("\"count\":0"));
	}

	@Test
	public void t35_taxoFacetsWithSearchCountTheQueriedTransactions() throws Exception {
		// the taxonomy index that t22 built, read in a context of its own (as t32)
		ApplicationInitializer init = ApplicationInitializer.instance().init();
		GuidedRuleConfigAdapter cfg = init.getBean(GuidedRuleConfigAdapter.class);
		cfg.init();
		try (IndexSession s = new IndexSessionFactory(cfg).openDefaultSession()) {
			// The cast reaches the taxonomy DAO method that facets only the documents matching the
			// search.
			String counts = ((TaxoReadableIndexDAO<String, ?>) s.getReadOnlyFacetIndexResource("TASDB_6", "TDR_CARD", String.class).getFacetDAO())
					.facetsWithSearch("SMH_ACCT_TYPE:DC", 10, "SMH_ACCT_TYPE").toString();
			assertTrue(counts, counts.contains("DC (2)") && !counts.contains("CC ("));
		} finally {
			init.close();
		}
	}

	@Test
	public void t36_exploreNodeCheckKeepsTheConfiguredCluster() throws Exception {
		ApplicationInitializer init = ApplicationInitializer.instance().init();
		try {
			ApplicationConfig.ElasticsearchConfig es = init.getApplication().getConfig().getExplore().getElasticsearch();
			// Starting the explore server runs its node check; afterwards the configured cluster
			// name and its single REST endpoint must be unchanged.
			new ExploreServer(init, new CopyOnWriteArrayList<>()).startUp();
			assertEquals("fmcore", es.getClusterName());
			assertEquals(1, es.getRest().getEndpoints().size());
		} finally {
			init.close();
		}
	}

	@Test
	public void t37_tindexBuildsASchemaWhoseFolderHoldsAnEarlierIndex() throws Exception {
		// a schema without the prefix is not loaded at start: its folder from an earlier build is made again
		FileUtils.copyDirectory(new File(DATA, "TASDB_0"), new File(DATA, "GR7"));
		get("http://127.0.0.1:" + HTTP + "/tindex?schema=GR7&name=TDR_CARD");
		String search = get("http://127.0.0.1:" + HTTP + "/search?schema=GR7&name=TDR_CARD&q=SMH_ACCT_TYPE:DC&fields=CMX_TRAN_ID");
		assertTrue(search, search.contains("\"match\":2"));
	}
}
