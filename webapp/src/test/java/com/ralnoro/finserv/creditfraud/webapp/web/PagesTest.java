package com.ralnoro.finserv.creditfraud.webapp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ralnoro.finance.fraud.dbms.DdlInstaller;
import com.ralnoro.finserv.creditfraud.rules.RulesTestSupport;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RuleWorkflowService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages of the web application as a user sees them: the application runs in Jetty with its JSP
 * engine on the MariaDB database, the user signs in through login.action, creates data through the
 * forms and finds it on the pages that list it, never as a class name with a hash.
 */
public class PagesTest {

	private static final Pattern CLASS_HASH = Pattern.compile("[A-Za-z\\[;]@[0-9a-f]{4,}");
	private static final Pattern TOKEN = Pattern.compile("name=\"__sfmrt\" value=\"([^\"]*)\"");

	private static Server server;
	private static String base;
	private static HttpClient client;
	private static String token;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.security.auth.login.config", "src/main/resources/jaas.config");
		System.setProperty("signin.logins.file", "src/main/resources/logins.properties");
		System.setProperty("platform.local.user", "admin");
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/fraud");
		// the application's classes and the product's modules (jars, or the modules of a reactor build) in the web
		// application's own class loader (as in its WEB-INF), apart from the copies other tests of this run have loaded, registered and proxied
		StringBuilder classes = new StringBuilder("target/classes");
		String modules = new java.io.File("..").getCanonicalPath() + "/";
		for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
			if (entry.contains("/com/ralnoro/finance/fraud/") || entry.startsWith(modules) && !entry.endsWith("test-classes")) {
				classes.append(';').append(entry);
			}
		}
		webapp.setExtraClasspath(classes.toString());
		// the data sources of WEB-INF/jetty-env.xml, bound under the resource-refs of web.xml, as jetty:run binds them
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(), new EnvConfiguration(), new PlusConfiguration() });
		webapp.setAttribute(AnnotationConfiguration.CONTAINER_INITIALIZERS,
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/(taglibs-standard|jstl|struts)[^/]*\\.jar$");
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/fraud";
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		signIn();
	}

	/** Signs in through the login page (a new session). */
	static void signIn() throws Exception {
		get("/login.action");
		post("/commonAuthentication.action", "username", "admin", "password", "PASSWORD_PLACEHOLDER");
	}

	interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps signed in on a new session of their own, then goes back to the main session. */
	static void inNewSession(Steps steps) throws Exception {
		HttpClient first = client;
		String firstToken = token;
		try {
			client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			signIn();
			steps.run();
		} finally {
			client = first;
			token = firstToken;
		}
	}

	/** Wraps an alert up as its page posts it, with the call result, memo and after-save choice given. */
	static String wrapup(Object alert, String callResult, String memo, String afterSave) throws Exception {
		return post("/alert.do", "method", "wrapup", "alertID", String.valueOf(alert), "alertVersion", "0", "dirty", "true", "callResult", callResult,
				"fraudType", "", "memoText", memo, "rerouteToQueue", "", "resurfaceStr", "", "analystTimeZone", "UTC", "afterSaveOption", afterSave);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** GETs a page and checks that it shows no object as class@hash. */
	static String get(String path) throws Exception {
		return page(HttpRequest.newBuilder(URI.create(base + path)).GET());
	}

	/** POSTs a form (name, value pairs) with the session token the pages carry. */
	static String post(String path, String... params) throws Exception {
		StringBuilder body = new StringBuilder(token == null ? "" : "__sfmrt=" + token);
		for (int i = 0; i < params.length; i += 2) {
			body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return page(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	private static String page(HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		for (int i = 0; i < 5 && response.statusCode() / 100 == 3; i++) {
			String location = response.headers().firstValue("Location").get();
			response = client.send(HttpRequest.newBuilder(URI.create(base).resolve(location)).GET().build(), HttpResponse.BodyHandlers.ofString());
		}
		String body = response.body();
		Matcher m = TOKEN.matcher(body);
		if (m.find()) {
			token = m.group(1);
		}
		Matcher hash = CLASS_HASH.matcher(body);
		assertFalse(request.build().uri() + " shows " + (hash.find() ? hash.group() : ""), CLASS_HASH.matcher(body).find());
		return body;
	}

	/** The first number the page shows after the text before it. */
	static long number(String page, String before) {
		Matcher m = Pattern.compile(Pattern.quote(before) + "(\\d+)").matcher(page);
		assertTrue(before + " in " + page, m.find());
		return Long.parseLong(m.group(1));
	}

	/** A strategy and one of its queues, created through their pages; returns the queue's id. */
	static long createQueue() throws Exception {
		String strategies = post("/strategy.do", "method", "create", "businessUnitId", "-1");
		long strategy = 0;
		for (Matcher m = Pattern.compile("method=modify&amp;id=(\\d+)\">New strategy").matcher(strategies); m.find();) {
			strategy = Math.max(strategy, Long.parseLong(m.group(1)));
		}
		String queues = post("/queue.do", "method", "create", "strategyId", String.valueOf(strategy));
		return number(queues, "queue.do?method=modify&amp;id=");
	}

	/** Saves the queue as its page posts it, offering call result 1 ("No answer") with "Wake up" left at "-" (and the fields given). */
	static String saveQueue(long queue, String name, String... more) throws Exception {
		String[] fields = { "method", "save", "id", String.valueOf(queue), "version", "0", "name", name, "status", "ACTIVE",
				"sortField", "FRAUD_SCORE", "sortOrder", "DESC", "callLowerBound", "8", "callUpperBound", "20", "autoCloseNewAlert", "0",
				"stickyQueue", "false", "callSuperseded", "false", "routeAlertsInboundAllowed", "false", "disableForceCheckout", "false",
				"inbound", "false", "productionRulesAccepted", "true",
				"callResultId(qcr1)", "1", "callResultName(qcr1)", "No answer", "callResultSortOrder(qcr1)", "1", "autoClose(qcr1)", "0",
				"time(qcr1)", "-1", "minutesUnit(qcr1)", "min" };
		return post("/queue.do", java.util.stream.Stream.concat(java.util.Arrays.stream(fields), java.util.Arrays.stream(more)).toArray(String[]::new));
	}

	@Test
	public void analystWorkstation() throws Exception {
		String page = get("/main.do?method=viewAnalystMain");
		assertTrue(page, page.contains("Alerts serviced today") && page.contains("name=\"alertId\""));
		page = post("/entitySearch.do", "method", "search", "searchType", "searchByAlert", "alertId", "987654321098");
		assertTrue("an unknown alert id is told: " + page, page.contains("No alert or entity found."));
	}

	@Test
	public void queueSavedWithWakeUpLeftAtDash() throws Exception {
		long queue = createQueue();
		String form = get("/queue.do?method=modify&id=" + queue);
		assertTrue(form, form.contains("<option value=\"-1\">-</option>"));
		String name = "Queue " + System.nanoTime();
		String page = saveQueue(queue, name);
		assertTrue(page, page.contains(name + " was saved"));
		assertTrue(page, page.contains("name=\"callUpperBound\" value=\"20\""));
		// the REST list names the call results each queue offers
		String queues = page(HttpRequest.newBuilder(URI.create(base + "/rest/queues")).header("Accept", "application/json").GET());
		assertTrue(queues, Pattern.compile(Pattern.quote("\"name\":\"" + name + "\"") + "[^}]*\"callResultNames\":\\[\"No answer\"\\]").matcher(queues).find());
	}

	@Test
	public void alertWrappedUpWithMemo() throws Exception {
		long queue = createQueue();
		saveQueue(queue, "Wrap-up " + queue);
		long alert = alertServerAlert(queue, "4000121212120001");
		String page = post("/entitySearch.do", "method", "search", "searchType", "searchByAlert", "alertId", String.valueOf(alert));
		assertTrue("the search result is listed: " + page, page.contains("alert.do?method=view&amp;alert=" + alert + "\""));
		page = post("/alert.do", "method", "checkout", "alert", String.valueOf(alert));
		assertTrue(page, page.contains("4000121212120001") && page.contains("name=\"analystTimeZone\"") && page.contains("name=\"method\" value=\"pause\""));
		assertTrue("the checked-out alert names the server's rule: " + page, page.contains("<th>Rule</th><td>Large purchase "));
		wrapup(alert, "No answer", "left a message", "STAY");
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/fraud_webapp", "root", "");
				ResultSet memo = db.createStatement().executeQuery("SELECT memo_text FROM fcm_alert_action WHERE alert_id = " + alert)) {
			assertTrue("the wrap-up is recorded", memo.next());
			assertEquals("left a message", memo.getString(1));
			// written without version and update numbers (as the scoring engine writes its alerts), it has them from the
			// table: the wrap-up raised the version, and the alert server finds it at the update number (0) it reads
			ResultSet numbers = db.createStatement().executeQuery("SELECT alert_version_nbr, lstupdt_nbr FROM fcm_alert WHERE alert_id = " + alert);
			assertTrue(numbers.next());
			assertEquals("1 0", numbers.getString(1) + " " + numbers.getString(2));
		}
		// the serviced alerts name the call result and queue of the action
		String serviced = get("/main.do?method=viewAnalystMain");
		serviced = serviced.substring(serviced.indexOf("id=\"alertsServiced\""));
		assertTrue(serviced, serviced.contains("<td>No answer</td><td>Wrap-up " + queue + "</td>"));
		// the alert's page lists its actions
		String view = get("/alert.do?method=view&alert=" + alert);
		assertTrue(view, view.contains("<td>No answer</td>") && view.contains("<td>left a message</td>") && view.contains("<th>Rule</th><td>Large purchase "));
	}

	/**
	 * With the scoring engine's installer run on the application's database (README; it gives fcm_alert a checkout_user of its
	 * own), an alert the analyst holds (a manual alert made over REST) opens with its wrap-up form, and once closed by a
	 * wrap-up that stays on it, it is checked out again to its page.
	 */
	@Test
	public void heldAlertOpensWithItsWrapUp() throws Exception {
		DdlInstaller.main(new String[] { "-resource=ose", "--defaultsFile=ose.properties", "update",
				"--url=jdbc:mariadb://127.0.0.1:3306/fraud_webapp?sessionVariables=sql_mode=ORACLE" });
		inNewSession(() -> {
			get("/main.do?method=viewAnalystMain");
			long queue = createQueue();
			saveQueue(queue, "Held " + queue, "callResultId(qcr3)", "3", "callResultName(qcr3)", "Not fraud", "callResultSortOrder(qcr3)", "3",
					"autoClose(qcr3)", "0", "time(qcr3)", "-1", "minutesUnit(qcr3)", "min");
			String alert = String.valueOf(number(rest("POST", "/alerts", "{\"queueId\":" + queue + ",\"type\":\"A\",\"entityID\":\"41"
					+ System.nanoTime() % 100000000000000L + "\",\"multiOrgName\":\"GLOBAL\"}").body(), "\"id\":"));
			String page = get("/alert.do?method=view&alert=" + alert);
			assertTrue(page, page.contains("<th>Checked out by</th><td>admin</td>") && page.contains("id=\"wrapup\""));
			post("/alert.do", "method", "checkout", "alert", alert);
			wrapup(alert, "Not fraud", "", "STAY");
			page = post("/alert.do", "method", "checkout", "alert", alert);
			assertTrue(page, page.contains("<h1>Alert " + alert + "</h1>") && page.contains("id=\"wrapup\""));
		});
	}

	/** A wrap-up with CONTINUE opens the next alert the analyst holds (one of the same account, checked out before). */
	@Test
	public void continueOpensTheNextAlertHeld() throws Exception {
		inNewSession(() -> {
			get("/strategy.do?method=list");
			long queue = createQueue();
			saveQueue(queue, "Continue " + queue);
			String held = String.valueOf(alertServerAlert(queue, "4000121212120005")), worked = String.valueOf(alertServerAlert(queue, "4000121212120005"));
			post("/alert.do", "method", "checkout", "alert", held);
			post("/alert.do", "method", "checkout", "alert", worked);
			String page = wrapup(worked, "No answer", "", "CONTINUE");
			assertTrue(page, page.contains("<h1>Alert " + held + "</h1>") && page.contains("id=\"wrapup\""));
			wrapup(held, "No answer", "", "FINISH");
		});
	}

	/** The workstation's "Priority alerts" takes an alert of the priority strategies (a new strategy's, linked to no user). */
	@Test
	public void priorityAlertsTakesAnAlertOfANewStrategy() throws Exception {
		inNewSession(() -> {
			get("/strategy.do?method=list");
			long queue = createQueue();
			saveQueue(queue, "Priority " + queue);
			alertServerAlert(queue, "4000121212120006");
			String page = post("/alert.do", "method", "outbound", "sasfcmServiceType", "priorityService");
			assertTrue(page, page.contains("<h1>Alert ") && page.contains("id=\"wrapup\""));
			wrapup(number(page, "<h1>Alert "), "No answer", "", "FINISH");
		});
	}

	/**
	 * With at most one contact allowed (set on the analyst workstation's properties page), an analyst signed in on a new session
	 * who holds an alert still checks out another alert of that contact; an alert of any other is refused with the page's text.
	 */
	@Test
	public void checkoutAtTheLimitTakesOnlyTheContactHeld() throws Exception {
		inNewSession(() -> {
			String limit = saveMaxCheckouts("1");
			try {
				long queue = createQueue();
				long held = alertServerAlert(queue, "4000121212120003"), same = alertServerAlert(queue, "4000121212120003"), other = alertServerAlert(queue, "4000121212120004");
				String page = post("/alert.do", "method", "checkout", "alert", String.valueOf(held));
				assertTrue(page, page.contains("<h1>Alert " + held + "</h1>") && page.contains("name=\"method\" value=\"pause\""));
				page = post("/alert.do", "method", "checkout", "alert", String.valueOf(same));
				assertTrue(page, page.contains("<h1>Alert " + same + "</h1>") && page.contains("name=\"method\" value=\"pause\""));
				page = post("/alert.do", "method", "checkout", "alert", String.valueOf(other));
				assertTrue(page, page.contains("You have checked out the most alerts allowed.") && page.contains("<th>Checked out by</th><td></td>"));
			} finally {
				saveMaxCheckouts(limit);
			}
		});
	}

	/** Saves analyst.maxNumberOfCheckouts on its properties page; returns the value it had. */
	private static String saveMaxCheckouts(String value) throws Exception {
		String page = get("/preference.do?method=viewProperties&propertyType=AnalystWorkstation&propertySubType=");
		page = page.substring(page.indexOf("value=\"analyst.maxNumberOfCheckouts\""));
		String old = String.valueOf(number(page, "name=\"value\" value=\""));
		post("/preferenceProperty.do", "method", "saveProperties", "propertyType", "AnalystWorkstation", "propertySubType", "", "propertySubTypeLabel", "",
				"isSubTypeNode", "false", "name", "analyst.maxNumberOfCheckouts", "editable", "true", "type", "AnalystWorkstation", "subtype", "",
				"version", String.valueOf(number(page, "name=\"version\" value=\"")), "value", value);
		return old;
	}

	@Test
	public void messageTemplateDeleted() throws Exception {
		String page = post("/messaging.do", "method", "createEmail", "businessUnit", "-1");
		long id = number(page.substring(page.indexOf("id=\"emails\"")), "method=modifyEmail&amp;messageId=");
		String form = get("/messaging.do?method=modifyEmail&messageId=" + id);
		assertTrue(form, form.contains("name=\"businessUnit\" value=\"-1\""));
		page = post("/messaging.do", "method", "deleteEmail", "messageId", String.valueOf(id), "messageName", "e-mail",
				"messageVersion", "0", "businessUnit", "-1");
		assertFalse(page, page.contains("messageId=" + id + "\""));
	}

	/** A letter whose save meets a newer version is shown again on the letter's page, whose Save saves it as a letter. */
	@Test
	public void letterRefusedOnItsOwnPage() throws Exception {
		get("/messaging.do?method=listMessages");
		String page = post("/messaging.do", "method", "createLetter", "businessUnit", "-1");
		long id = number(page.substring(page.indexOf("id=\"letters\"")), "method=modifyLetter&amp;messageId=");
		String form = get("/messaging.do?method=modifyLetter&messageId=" + id);
		page = post("/messaging.do", "method", "saveLetter", "id", String.valueOf(id), "version", String.valueOf(number(form, "name=\"version\" value=\"") + 1),
				"typeCode", "LTR", "locale", "en_US", "name", "Letter " + id, "businessUnit", "-1", "hostKey", "", "text", "Dear customer");
		assertTrue(page, page.contains("id=\"errorMessage\"") && page.contains("<h1>Letter</h1>") && page.contains("value=\"saveLetter\""));
	}

	@Test
	public void consoleAndDeployments() throws Exception {
		String page = get("/console.do?method=viewProperties&type=Rules");
		assertTrue(page, page.contains("<td>iom_host</td>") && page.contains("value=\"127.0.0.1\""));
		page = get("/deployments.do?method=listDeployments");
		assertTrue(page, page.contains("<td>Current</td>"));
		get("/consoleActivity.do?method=monPerf&type=JOSE&serverHost=127.0.0.1");
		// a deployment from the console is listed on the rule folders page, whose link lists the build's rules
		Matcher build = Pattern.compile("Build #(\\d+) was deployed").matcher(post("/console.do", "method", "performDeployment",
				"deployableTarget", "OSE", "multiOrgNodeKey", "AA"));
		assertTrue(build.find());
		Matcher link = Pattern.compile("href=\"(rules.do[^\"]*buildID=" + build.group(1) + ")\"").matcher(get("/rules.do?method=listRuleFolders"));
		assertTrue(link.find());
		assertTrue(get("/" + link.group(1).replace("&amp;", "&")).contains("<h1>Rules: build " + build.group(1)));
	}

	@Test
	public void loaderRowAdded() throws Exception {
		String code = "Z" + System.nanoTime() % 1000;
		assertTrue(get("/incrementalLoader.do?method=viewLoaderTree").contains("FCM_BLOCK_CODE"));
		assertTrue(get("/incrementalLoader.do?method=viewTableContents&id=1&label=FCM_BLOCK_CODE").contains("name=\"BLOCK_CODE\""));
		String page = post("/incrementalLoader.do", "method", "saveContents", "id", "1", "label", "FCM_BLOCK_CODE", "Mode", "Add",
				"BLOCK_CODE", code, "BLOCK_LABEL", "Views test", "BLOCK_TYPE_SELECT", "S");
		assertTrue(page, page.contains("was saved"));
		page = get("/incrementalLoader.do?method=viewTableContents&id=1&label=FCM_BLOCK_CODE");
		assertTrue(page, page.contains("value=\"" + code + "\""));
	}

	/** With its last postal code deleted the postal-code table still opens, to add one. */
	@Test
	public void postalCodesOpenWhenEmpty() throws Exception {
		String table = "/incrementalLoader.do?method=viewTableContents&id=2&label=postal_code";
		Pattern row = Pattern.compile("name=\"LOV_ID\" value=\"(\\d+)\"/></td>\\s*<td><input type=\"text\" name=\"LOV_CODE\" value=\"([^\"]*)\"/></td>"
				+ "\\s*<td><input type=\"text\" name=\"LOV_DESC\" value=\"([^\"]*)\"");
		java.util.List<String[]> deleted = new java.util.ArrayList<>();
		get("/incrementalLoader.do?method=viewLoaderTree");
		String page = get(table);
		try {
			for (Matcher m = row.matcher(page); m.find() && deleted.size() < 20; m = row.matcher(page = get(table))) {
				deleted.add(new String[] { m.group(2), m.group(3) });
				post("/incrementalLoader.do", "method", "saveContents", "id", "2", "label", "postal_code", "Mode", "Delete", "LOV_ID", m.group(1),
						"LOV_CODE", m.group(2), "LOV_DESC", m.group(3), "LOV_LOCALE_SELECT", "en_US");
			}
			assertTrue(page, page.contains("<h1>Postal codes</h1>") && page.contains("<option>Add</option>"));
		} finally {
			for (String[] code : deleted) {
				post("/incrementalLoader.do", "method", "saveContents", "id", "2", "label", "postal_code", "Mode", "Add", "LOV_ID", "",
						"LOV_CODE", code[0], "LOV_DESC", code[1], "LOV_LOCALE_SELECT", "en_US");
			}
		}
	}

	@Test
	public void springLoaderAndQueuePages() throws Exception {
		assertTrue(get("/listTableTree.action").contains("viewTableContents.action?id=1&amp;label=FCM_BLOCK_CODE"));
		String code = "Y" + System.nanoTime() % 1000;
		String page = post("/saveTableContents.action", "id", "1", "label", "FCM_BLOCK_CODE", "Mode", "Add",
				"BLOCK_CODE", code, "BLOCK_LABEL", "Spring views", "BLOCK_TYPE_SELECT", "S");
		assertTrue(page, page.contains("value=\"" + code + "\"") && page.contains("action=\"saveTableContents.action\""));
		page = get("/viewTableContents.action?id=3&label=FCM_ENUM");
		assertTrue(page, page.contains("<select name=\"code\">"));
		page = get("/modifyQueue.action?id=" + createQueue());
		assertTrue(page, page.contains("<select name=\"sortField\">") && page.contains("Fraud score") && page.contains("5411 (Grocery stores)"));
	}

	/** The queue page's code lookup lists each code, also one that is part of a code listed before it. */
	@Test
	public void queueCodeLookupListsEachCode() throws Exception {
		String page = get("/codeToDescription.do?method=getDescription&callingPage=queuePage&type=iso3166_numeric&code=840,999,99");
		assertTrue(page, page.contains("<th>Valid</th><td>840</td>") && page.contains("<th>Not valid</th><td>999 ; 99</td>"));
	}

	@Test
	public void errorPageAndRefusalsAreTold() throws Exception {
		String page = get("/strategy.do?method=modify&id=987654321");
		assertTrue(page, page.contains("The strategy does not exist."));
		// where the rules actions redirect a refusal
		page = get("/rules/rules/listRules.jsp?workflow=Testing&confirmationMessage=rules.ruleAction.opNotCompleted.txt&errorMessage=rule+1+is+checked+out");
		assertTrue(page, page.contains("rule 1 is checked out") && !page.contains("rules.ruleAction.opNotCompleted.txt")
				&& page.contains("workflow=Testing"));
		// the lookup-list actions join a confirmation's parameters with the unit separator
		page = get("/rules/rules/listRules.jsp?confirmationMessage=rules.lookupLists.defined.rule.fmt.txt&confirmationMsgParams=L1%1Fl1.csv");
		assertTrue(page, page.contains("Rule list L1 was defined on l1.csv."));
	}

	@Test
	public void adminAndRulesListsShowTheirData() throws Exception {
		String[][] pages = { { "/userAdmin.do?method=listUsers", "System Administrator" }, { "/group.do?method=listBusinessUnits", "Default business unit" },
				{ "/preference.do?method=viewDataMasking", "ACCOUNT_NUMBER" }, { "/variables.do?method=listSegments&definer=V&segmorgid=1", ">UV1</a>" },
				{ "/transactionAdmin.do?method=getPredefinedTransactions", "Card authorization" }, { "/console.do?method=showOverview", "<td>A</td>" },
				{ "/multiOrg.do?method=listNodes", "GLOBAL" }, { "/listUserTree.action", "System Administrator" } };
		assertTrue(post("/transactionAdmin.do", "method", "createTransactionType").contains("modifyTransactionType&amp;id="));
		for (String[] p : pages) {
			String page = get(p[0]);
			assertTrue(p[0] + ": " + page, page.contains(p[1]));
		}
	}
	@Test
	public void rulesPagesRunTheirActions() throws Exception {
		assertTrue(get("/lookupLists.do?method=newLookupList&listType=ANALYST").contains("name=\"analystKeyColumn\""));
		assertTrue(get("/showConsoleDeployment.action?multiOrgNodeKey=A").contains("(A)</h1>"));
		// a rule found by its name is deleted as its search result posts it, with the state chosen: refused in Coding, deleted from the trash
		RuleRepositoryService repository = (RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService");
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName("Delete me " + System.nanoTime());
		rule.setCode("if amount > 1000 then %Action_Decline;");
		rule.setRuleType(((RulesService) RulesTestSupport.context().getBean("rulesService")).getRuleTypeById(202));
		rule.setRuleMultiOrgNode(RulesTestSupport.globalNode());
		repository.createRule(rule);
		String page = post("/rules.do", "method", "searchRules", "searchType", "name", "searchText", rule.getName(), "searchFolder", "");
		assertTrue(page, page.contains("<select name=\"workflow\">"));
		String id = String.valueOf(rule.getId()), lock = String.valueOf(number(page, "id " + id + ", lock version "));
		// found by its code with the search's Code choice of the folders page
		Matcher code = Pattern.compile("<option value=\"(\\w+)\">Code</option>").matcher(get("/rules.do?method=listRuleFolders"));
		assertTrue(code.find());
		assertTrue(post("/rules.do", "method", "searchRules", "searchType", code.group(1), "searchText", "amount > 1000", "searchFolder", "Coding").contains("id " + id + ","));
		page = post("/rules.do", "method", "deleteRules", "workflow", "Coding", "idList", id, "lockVersionList", lock);
		assertTrue(page, page.contains("Cannot delete rule " + rule.getName() + ": it is in Coding"));
		((RuleWorkflowService) RulesTestSupport.context().getBean("ruleWorkflowService")).updateStateToTrash(rule, null);
		lock = String.valueOf(number(post("/rules.do", "method", "searchRules", "searchType", "name", "searchText", rule.getName(), "searchFolder", ""),
				"id " + id + ", lock version "));
		assertTrue(post("/rules.do", "method", "deleteRules", "workflow", "Trash", "idList", id, "lockVersionList", lock).contains("Rules deleted"));
	}

	/** The fields of the page's form that holds the marker as the page fills them (inputs; of a select the selected or first option), with the given ones replaced or added. */
	static String[] form(String page, String marker, String... values) {
		String form = "";
		for (Matcher m = Pattern.compile("<form.*?</form>", Pattern.DOTALL).matcher(page); m.find() && !form.contains(marker);) {
			form = m.group();
		}
		assertTrue(marker + " in " + page, form.contains(marker));
		java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
		for (Matcher m = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(form); m.find();) {
			fields.putIfAbsent(m.group(1), m.group(2).replace("&#034;", "\"").replace("&#039;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		}
		for (Matcher m = Pattern.compile("<select name=\"([^\"]+)\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(form); m.find();) {
			Matcher option = Pattern.compile("<option([^>]*)>([^<]*)</option>").matcher(m.group(2));
			for (boolean first = true; option.find(); first = false) {
				Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(option.group(1));
				if (first || option.group(1).contains("selected")) {
					fields.put(m.group(1), value.find() ? value.group(1) : option.group(2));
				}
			}
		}
		fields.remove("__sfmrt");
		for (int i = 0; i < values.length; i += 2) {
			fields.put(values[i], values[i + 1]);
		}
		return fields.entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
	}

	/**
	 * A segment saved from the template on its page lands on its own variables page, whose "New variable" makes the variable
	 * in that segment; the initial value saved on the variable's form is listed, shown again on its edit form (which saves as
	 * shown), saved with another type and length and exported. The variables folder page names the kinds of segments.
	 */
	@Test
	public void savedSegmentsVariableKeepsItsInitialValue() throws Exception {
		String overview = get("/variables.do?method=listVariableFolders");
		assertTrue(overview, overview.contains("<td>User variables</td>") && !overview.contains("userVarSegmentList") && !overview.contains("VariableCount"));
		String page = get("/variables.do?method=newSegment&definer=V&segmorgid=1");
		Matcher key = Pattern.compile("(\\d+): AQO_ACCT_NUM:").matcher(page);
		assertTrue(page, key.find());
		page = post("/variables.do", form(page, "saveSegment", "segmentDesc", "Cards " + System.nanoTime(), "segmentKeyFieldIds", key.group(1)));
		Matcher saved = Pattern.compile("Variables of (V\\d+)").matcher(page);
		assertTrue(page, saved.find());
		String segment = saved.group(1);
		page = post("/variables.do", form(page, "addVariable", "method", "addVariable"));
		assertTrue(page, page.contains("name=\"segmentAcronym\" value=\"" + segment + "\""));
		page = post("/variables.do", form(page, "saveVariable", "variableInitial", "5"));
		long id = number(page, "method=viewVariable&amp;variableId=");
		assertTrue(page, page.contains("<td>5</td><td>" + segment + "</td>"));
		page = get("/variables.do?method=editVariable&definer=V&segmorgid=1&depth=segment&segment=" + segment + "&variableId=" + id);
		assertTrue(page, page.contains("name=\"variableInitial\" value=\"5\""));
		java.util.List<String> shown = java.util.Arrays.asList(form(page, "saveVariable"));
		page = post("/variables.do", shown.toArray(new String[0]));
		assertTrue(page, page.contains("was saved in segment " + segment));
		// its type and length changed on the form are listed and exported as changed
		page = get("/variables.do?method=editVariable&definer=V&segmorgid=1&depth=segment&segment=" + segment + "&variableId=" + id);
		page = post("/variables.do", form(page, "saveVariable", "variableType", "Character", "fieldLength", "4"));
		assertTrue(page, page.contains("<td>Character</td><td>4</td>"));
		String[] ticked = { "idList", String.valueOf(id), "nbrList", String.valueOf(number(page, "<td>" + id + " (")), "nameList",
				shown.get(shown.indexOf("fieldName") + 1), "method", "exportVariables" };
		String export = post("/variables.do", form(page, "exportVariables", ticked));
		assertTrue(export, export.contains("InitialValue=\"5\"") && export.contains("FieldLength=\"4\""));
		ticked[7] = "deleteVariables";
		post("/variables.do", form(page, "deleteVariables", ticked));
		page = get("/variables.do?method=editSegment&definer=V&segmorgid=1&segmentName=" + segment);
		String refused = post("/variables.do", form(page, "deleteSegment", "segmentUpNbr", "-1"));
		assertTrue(refused, refused.contains("segment Cards ") && refused.contains(" (" + segment + ") cannot be deleted"));
		assertTrue(post("/variables.do", form(page, "deleteSegment")).contains("Deleted segment"));
	}

	/**
	 * An analyst list made on its page keeps its 20-character timestamp column: an entry added over REST is stored with the
	 * time it was added and listed over REST and on the contents page that the list's page links.
	 */
	@Test
	public void analystListEntryAddedOverRestIsListed() throws Exception {
		Matcher key = Pattern.compile("<option value=\"(\\d+)\">aqo_acct_num</option>").matcher(get("/lookupLists.do?method=newLookupList&listType=ANALYST"));
		assertTrue(key.find());
		String name = "acct" + (System.nanoTime() % 100000000L);
		String page = post("/lookupLists.do", "method", "createLookupList", "listType", "ANALYST", "contentOrList", "list", "name", name,
				"desc", "accounts", "analystKeyColumn", key.group(1), "analystExpireDays", "0");
		Matcher id = Pattern.compile("lookupListId=(\\d+)&amp;contentOrList=[^\"]*\">" + name + "</a>").matcher(page);
		assertTrue(page, id.find());
		assertTrue(page, page.substring(id.end()).split("</tr>")[0].contains("<td>Default</td>"));
		String contents = "/businessunits/-1/lookuplists/" + id.group(1) + "/contents";
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/fraud_webapp", "root", "")) {
			// no scoring engine runs here: none is listed to be told of the change (engine_JMX_serverList)
			ResultSet engines = db.createStatement().executeQuery("SELECT VALUE FROM FCM_SYSTEM_PROPERTY WHERE NAME = 'engine_JMX_serverList'");
			engines.next();
			PreparedStatement list = db.prepareStatement("UPDATE FCM_SYSTEM_PROPERTY SET VALUE = ? WHERE NAME = 'engine_JMX_serverList'");
			String listed = engines.getString(1);
			list.setString(1, null);
			list.executeUpdate();
			try {
				HttpResponse<String> added = rest("POST", contents, "{\"aqo_acct_num\":\"4000111122223333\"}");
				assertEquals(added.body(), 204, added.statusCode());
			} finally {
				list.setString(1, listed);
				list.executeUpdate();
			}
		}
		String entries = rest("GET", contents, null).body();
		assertTrue(entries, entries.contains("\"AQO_ACCT_NUM\":\"4000111122223333\"") && entries.matches(".*\"TIMESTAMP\":\"\\d{4}-\\d\\d-\\d\\dT[0-9:]{8}Z\".*"));
		page = get("/lookupLists.do?method=viewLookupList&lookupListId=" + id.group(1));
		Matcher link = Pattern.compile("href=\"(lookupLists.do\\?method=showLookupListContents[^\"]*)\"").matcher(page);
		assertTrue(page, link.find());
		page = get("/" + link.group(1).replace("&amp;", "&"));
		assertTrue(page, page.contains("<td>4000111122223333</td>"));
	}

	/**
	 * An alert as the alert server raises it (no strategy), on the account in the queue, by its rule 1001 (in its table
	 * fcm_rule, as its scripts make and seed it on this database).
	 */
	private static long alertServerAlert(long queue, String account) throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/fraud_webapp", "root", "")) {
			for (String script : new String[] { "ags_schema.sql", "ags_seed.sql" }) {
				String text = new String(PagesTest.class.getResourceAsStream("/com/ralnoro/finserv/creditfraud/ags/sql/" + script).readAllBytes(), StandardCharsets.UTF_8);
				for (Matcher m = Pattern.compile("(?ms)^(CREATE TABLE IF NOT EXISTS|REPLACE INTO) fcm_rule .*?;$").matcher(text); m.find();) {
					db.createStatement().execute(m.group().substring(0, m.group().length() - 1));
				}
			}
			PreparedStatement insert = db.prepareStatement("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, queue_id, fraud_score, create_timestamp,"
					+ " base_rule_id, rule_version_nbr) VALUES ('A', ?, 'OPEN', ?, 640, CURRENT_TIMESTAMP, 1001, 1)", Statement.RETURN_GENERATED_KEYS);
			insert.setString(1, account);
			insert.setLong(2, queue);
			insert.executeUpdate();
			ResultSet keys = insert.getGeneratedKeys();
			keys.next();
			return keys.getLong(1);
		}
	}

	/** A REST call signed in with Basic authentication and no session (as curl -u admin:admin makes it). */
	static HttpResponse<String> rest(String method, String path, String json) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/rest" + path))
				.header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
				.header("Accept", "application/json").header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A rule made over REST with a queue: its list shows the queue, its author's own Trash shows it once moved there from
	 * its list, its versions name the events; its test over REST gets the platform user up to the workspace logon.
	 */
	@Test
	public void restRuleInItsListsTrashAndVersions() throws Exception {
		long queue = createQueue();
		String queueName = "Rules queue " + queue;
		saveQueue(queue, queueName);
		String name = "Listed " + System.nanoTime();
		HttpResponse<String> made = rest("POST", "/businessunits/-1/rules/", "{\"name\":\"" + name + "\",\"ruleCode\":\"%Action_Decline;\","
				+ "\"ruleTypeName\":\"Authorization\",\"transactionTypeId\":1,\"multiOrgNodeId\":2,\"alertTypeId\":\"A\",\"queueId\":" + queue + "}");
		assertEquals(made.body(), 201, made.statusCode());
		long id = number(made.body(), "\"id\":");
		// its transaction type's actions page keeps the action the rule uses (shown, not to be unticked)
		String actions = get("/transactionAdmin.do?method=listActions&id=1&name=CA");
		assertTrue(actions, Pattern.compile("value=\"(\\d+)\" [^/]*disabled/><input type=\"hidden\" name=\"id\" value=\"\\1\"/></td><td>Decline<").matcher(actions).find());
		String page = get("/rules.do?method=listRules&workflow=Coding&workingBuId=-1");
		String row = page.substring(page.lastIndexOf("<tr>", page.indexOf(name)));
		assertTrue(page, row.substring(0, row.indexOf("</tr>")).contains(queueName));
		String test = rest("PUT", "/businessunits/-1/rules/" + id + "/ruleTest", null).body();
		assertTrue(test, test.contains("workspace server failed: admin"));
		post("/rules.do", "method", "processStateTransition", "idList", String.valueOf(id),
				"lockVersionList", String.valueOf(number(row, "id " + id + ", lock version ")), "workflow", "Coding", "destWorkflow", "Trash");
		assertTrue(get("/rules.do?method=listRules&workflow=Trash").contains(name));
		page = get("/rules.do?method=getRuleVersions&baseRuleId=" + number(row, "baseRuleId="));
		assertTrue(page, page.contains("<td>Moved to the trash</td>") && page.contains("<td>Created</td>"));
	}

	/**
	 * An estimate of two rules (of the stock types Card authorization and Payment, whose transaction tables it reads) from
	 * its page, posted as the page asks for them (id,lock version pairs), with dates as the
	 * page shows them: without transactions of the period the page offers to run it all the same, and the run goes up to
	 * the workspace logon; over REST the estimation is refused for the same reason and then listed.
	 */
	@Test
	public void estimateFromItsPageAndOverRest() throws Exception {
		String made = rest("POST", "/businessunits/-1/rules/", "{\"name\":\"Estimated " + System.nanoTime() + "\",\"ruleCode\":\"%Action_Decline;\","
				+ "\"ruleTypeName\":\"Authorization\",\"transactionTypeId\":1,\"multiOrgNodeId\":2}").body();
		long id = number(made, "\"id\":");
		String other = rest("POST", "/businessunits/-1/rules/", "{\"name\":\"Estimated too " + System.nanoTime() + "\",\"ruleCode\":\"%Action_Decline;\","
				+ "\"ruleTypeName\":\"Authorization\",\"transactionTypeId\":2,\"multiOrgNodeId\":2}").body();
		String page = get("/ruleEstimates.do?method=listRuleEstimates");
		assertTrue(page, page.contains("(MM/dd/yyyy HH:mm:ss z") && page.contains("id,lock version,id,lock version") && !page.contains("lockVersionList"));
		page = post("/ruleEstimates.do", "method", "createEstimate", "estimateName", "Page estimate",
				"idList", id + "," + number(made, "\"lastUpdateNumber\":") + "," + number(other, "\"id\":") + "," + number(other, "\"lastUpdateNumber\":"),
				"estimationStartDate", "01/01/2001 00:00:00 GMT", "estimationEndDate", "12/31/2001 23:59:59 GMT");
		assertTrue(page, page.contains("Transactions not found") && page.contains("name=\"confirmedSlowPath\""));
		assertTrue(page, page.contains("(rules [" + id + ", " + number(other, "\"id\":") + "])"));
		page = post("/ruleEstimates.do", "method", "createEstimate", "confirmedSlowPath", "true", "showAll", "");
		assertTrue(page, page.contains("workspace server failed: admin"));
		String estimation = "REST estimate " + System.nanoTime();
		HttpResponse<String> refused = rest("POST", "/businessunits/-1/estimations/", "{\"estimationName\":\"" + estimation + "\",\"rules\":[{\"id\":" + id + "}],"
				+ "\"startGmtDateString\":\"2001-01-01T00:00:00Z\",\"endGmtDateString\":\"2001-12-31T00:00:00Z\"}");
		assertTrue(refused.body(), refused.body().contains("There are no transactions within the date range of the estimation."));
		assertTrue(rest("GET", "/businessunits/-1/estimations", null).body().contains(estimation));
	}

	/**
	 * A variable made and exported on its segment's page imports again once deleted: the import finds its segment by the
	 * prefix of its business name on the tenant, and the list shows it with the field name and position it had.
	 */
	@Test
	public void exportedVariableImportsAgain() throws Exception {
		String list = "/variables.do?method=listVariables&definer=V&segmorgid=1&depth=segment&segment=UV1";
		get(list);
		String page = post("/variables.do", "method", "addVariable", "definer", "V", "segmorgid", "1", "depth", "segment", "segment", "UV1");
		String id = String.valueOf(number(page, "name=\"variableId\" value=\"")), nbr = String.valueOf(number(page, "name=\"variableUpNbr\" value=\""));
		Matcher name = Pattern.compile("name=\"businessName\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(page, name.find());
		Matcher row = Pattern.compile("\">([^<]+</a></td>\\s*<td>" + name.group(1) + "</td>(<td>[^<]*</td>){4})").matcher(get(list));
		assertTrue(row.find());
		String xml = post("/variables.do", "method", "exportVariables", "definer", "V", "idList", id, "nbrList", nbr, "nameList", name.group(1));
		assertTrue(post("/variables.do", "method", "deleteVariables", "definer", "V", "segmorgid", "1", "depth", "segment", "segment", "UV1",
				"idList", id, "nbrList", nbr, "nameList", name.group(1)).contains("were deleted"));
		String imported = rest("POST", "/businessunits/-1/importRules", xml).body();
		assertTrue(imported, imported.contains("\"name\":\"" + name.group(1) + "\"") && imported.contains("\"messages\":[\"Imported\"]"));
		assertTrue(row.group(1), get(list).contains(row.group(1)));
	}

	/**
	 * A rule with an alert type, exported from its list, imports with the components TRX and NAP (seeded in FCM_COMPONENT;
	 * a transaction type of these two is found or made): the syntax check finds them in the type model and reports what the
	 * rule lacks (no queue; they have the header segment, not the account segment of alert type A) as on the rule's page.
	 */
	@Test
	public void ruleOfComponentsTrxAndNapImports() throws Exception {
		String name = "Any " + System.nanoTime();
		String made = rest("POST", "/businessunits/-1/rules/", "{\"name\":\"" + name + "\",\"ruleCode\":\"%Action_Decline;\","
				+ "\"ruleTypeName\":\"Authorization\",\"transactionTypeId\":1,\"multiOrgNodeId\":2,\"alertTypeId\":\"A\"}").body();
		get("/rules.do?method=listRules&workflow=Coding");
		String xml = post("/rules.do", "method", "exportRules", "workflow", "Coding", "idList", String.valueOf(number(made, "\"id\":")),
				"lockVersionList", String.valueOf(number(made, "\"lastUpdateNumber\":")));
		assertTrue(xml, xml.contains("componentValue=\"AUTH\""));
		HttpResponse<String> imported = rest("POST", "/businessunits/-1/importRules", xml.replace("componentValue=\"AUTH\"/>",
				"componentValue=\"TRX\"/><component componentField=\"smh_acct_type\" componentValue=\"NAP\"/>"));
		assertEquals(imported.body(), 200, imported.statusCode());
		assertTrue(imported.body(), imported.body().contains("\"name\":\"" + name + "\"") && imported.body().contains("\"2 syntax errors\""));
	}

	/** The transactions a rule fired on: the page reads them through the transaction data source (java:comp/env/sastdrds). */
	@Test
	public void transactionsARuleFiredOn() throws Exception {
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName("Fired " + System.nanoTime());
		rule.setCode("%Action_Decline;");
		rule.setRuleType(((RulesService) RulesTestSupport.context().getBean("rulesService")).getRuleTypeById(202));
		rule.setRuleMultiOrgNode(RulesTestSupport.globalNode());
		((RuleRepositoryService) RulesTestSupport.context().getBean("ruleRepositoryService")).createRule(rule);
		String page = get("/rules.do?method=showTxnsFired&id=" + rule.getId() + "&buildId=1&days=7&name=" + URLEncoder.encode(rule.getName(), StandardCharsets.UTF_8));
		assertTrue(page, page.contains("Transactions that fired rule " + rule.getName() + " (build 1)") && page.contains("<th>CMX_TRAN_ID</th>"));
	}

	/** The strategy list's Delete form posts the version the list shows, so the strategy is deleted. */
	@Test
	public void strategyDeletedFromItsList() throws Exception {
		String page = post("/strategy.do", "method", "create", "businessUnitId", "-1");
		long strategy = 0;
		for (Matcher m = Pattern.compile("method=modify&amp;id=(\\d+)\">New strategy").matcher(page); m.find();) {
			strategy = Math.max(strategy, Long.parseLong(m.group(1)));
		}
		long version = number(page, "name=\"id\" value=\"" + strategy + "\"/><input type=\"hidden\" name=\"version\" value=\"");
		page = post("/strategy.do", "method", "delete", "id", String.valueOf(strategy), "version", String.valueOf(version));
		assertFalse(page, page.contains("method=modify&amp;id=" + strategy + "\"") || page.contains("id=\"errorMessage\""));
	}

	/** Deleting a strategy that another session deleted first is told, as opening it is. */
	@Test
	public void strategyDeletedTwiceIsTold() throws Exception {
		String[] deleted = new String[2];
		inNewSession(() -> {
			get("/strategy.do?method=list");
			String page = post("/strategy.do", "method", "create", "businessUnitId", "-1");
			long strategy = 0;
			for (Matcher m = Pattern.compile("method=modify&amp;id=(\\d+)\">New strategy").matcher(page); m.find();) {
				strategy = Math.max(strategy, Long.parseLong(m.group(1)));
			}
			deleted[0] = String.valueOf(strategy);
			deleted[1] = String.valueOf(number(page, "name=\"id\" value=\"" + strategy + "\"/><input type=\"hidden\" name=\"version\" value=\""));
			post("/strategy.do", "method", "delete", "id", deleted[0], "version", deleted[1]);
		});
		get("/strategy.do?method=list");
		String page = post("/strategy.do", "method", "delete", "id", deleted[0], "version", deleted[1]);
		assertTrue(page, page.contains("The strategy does not exist."));
	}

	/** A business unit's and a team's pages tick the users they hold (a save keeps whom it posts); the user page names the team's group; a user is copied. */
	@Test
	public void unitAndTeamPagesTickTheirUsers() throws Exception {
		get("/group.do?method=listBusinessUnits");
		String page = post("/group.do", "method", "createBusinessUnit");
		long bu = 0;
		for (Matcher m = Pattern.compile("method=modifyBusinessUnit&amp;id=(\\d+)\"").matcher(page); m.find();) {
			bu = Math.max(bu, Long.parseLong(m.group(1)));
		}
		page = get("/group.do?method=modifyBusinessUnit&id=" + bu);
		post("/groupBusinessUnit.do", "method", "saveBusinessUnit", "id", String.valueOf(bu), "version", String.valueOf(number(page, "name=\"version\" value=\"")),
				"name", "Unit " + bu, "desc", "", "rootMultiOrgId", "1", "assignedUsers", "1");
		page = get("/group.do?method=modifyBusinessUnit&id=" + bu);
		assertTrue(page, page.contains("name=\"assignedUsers\" value=\"1\" checked") && !page.contains("<p>YES</p>"));
		page = get("/userAdmin.do?method=modifyUser&userId=1");
		Matcher team = Pattern.compile("<option value=\"(\\d+):\\d+\" selected>[^<]* \\(Fraud analysts\\)</option>").matcher(page);
		assertTrue(page, team.find());
		page = get("/group.do?method=modifyTeam&id=" + team.group(1));
		assertTrue(page, page.contains("name=\"assignedUsers\" value=\"1\" checked"));
		page = post("/userAdmin.do", "method", "createUser");
		long user = 0;
		for (Matcher m = Pattern.compile("method=modifyUser&amp;userId=(\\d+)\">New user").matcher(page); m.find();) {
			user = Math.max(user, Long.parseLong(m.group(1)));
		}
		page = post("/userAdmin.do", "method", "copyUser", "userId", String.valueOf(user), "version", "0");
		assertTrue(page, page.contains("\">Copy of New user") && !page.contains("id=\"error"));
	}

	/** Copy is offered on the strategy's page (whose opening reads the analyst lists the copy resolves), not on the list; the copy is listed. */
	@Test
	public void strategyCopiedFromItsPage() throws Exception {
		get("/strategy.do?method=list");
		String page = post("/strategy.do", "method", "create", "businessUnitId", "-1");
		assertFalse(page, page.contains("value=\"copy\""));
		long strategy = 0;
		for (Matcher m = Pattern.compile("method=modify&amp;id=(\\d+)\">New strategy").matcher(page); m.find();) {
			strategy = Math.max(strategy, Long.parseLong(m.group(1)));
		}
		page = get("/strategy.do?method=modify&id=" + strategy);
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"method\" value=\"copy\"/>"));
		page = post("/strategy.do", "method", "copy", "id", String.valueOf(strategy), "version", String.valueOf(number(page, "name=\"version\" value=\"")));
		assertTrue(page, page.contains("\">Copy of New strategy") && !page.contains("id=\"error\""));
	}

	/** A queue without a strategy (as the alert server's seed gives it) opens on its page in a session that opened a strategy's queue. */
	@Test
	public void queueWithoutStrategyOpensAfterAStrategy() throws Exception {
		long queue;
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/fraud_webapp", "root", "")) {
			db.createStatement().executeUpdate("INSERT INTO fcm_queue (queue_id, queue_name, queue_status, queue_priority, business_unit_id, queue_sticky_ind)"
					+ " SELECT COALESCE(MAX(queue_id), 0) + 1, 'Server queue', 'ACTIVE', 1, -1, '0' FROM fcm_queue");
			ResultSet id = db.createStatement().executeQuery("SELECT MAX(queue_id) FROM fcm_queue WHERE queue_name = 'Server queue' AND strategy_id IS NULL");
			id.next();
			queue = id.getLong(1);
		}
		get("/strategy.do?method=list");
		get("/queue.do?method=modify&id=" + createQueue());
		String page = get("/queue.do?method=modify&id=" + queue);
		assertTrue(page, page.contains("name=\"callUpperBound\"") && !page.contains("id=\"error\""));
	}

	/** Two new models in a row, then a node's champion and challenger chosen on the node's page and saved. */
	@Test
	public void modelsOfANodeSavedFromItsPage() throws Exception {
		get("/multiOrg.do?method=listNodes");
		post("/multiOrg.do", "method", "createModel");
		String page = post("/multiOrg.do", "method", "createModel");
		assertFalse(page, page.contains("id=\"error\""));
		page = post("/multiOrg.do", "method", "createNode", "parentId", "1");
		long node = 0;
		for (Matcher m = Pattern.compile("method=modifyNode&amp;id=(\\d+)\"").matcher(page); m.find();) {
			node = Math.max(node, Long.parseLong(m.group(1)));
		}
		page = get("/multiOrg.do?method=modifyNode&id=" + node);
		String models = page.substring(page.indexOf("name=\"championModelId\""));
		long champion = number(models, "<option value=\""), challenger = number(models.substring(models.indexOf("<option value=\"" + champion) + 5), "<option value=\"");
		page = post("/models.do", "method", "saveModelAssignment", "multiorgNodeId", String.valueOf(node),
				"lockVersion", String.valueOf(number(page, "name=\"lockVersion\" value=\"")), "championModelId", String.valueOf(champion),
				"challengerModelId", String.valueOf(challenger), "challengerPercentage", "20");
		assertTrue(page, page.contains("<option value=\"" + champion + "\" selected>") && page.contains("<option value=\"" + challenger + "\" selected>"));
		// the node's page and the list show what is stored, so "Save models" as shown keeps it
		page = get("/multiOrg.do?method=modifyNode&id=" + node);
		models = page.substring(page.indexOf("name=\"championModelId\""));
		assertTrue(page, models.contains("<option value=\"" + champion + "\" selected>") && models.contains("name=\"challengerPercentage\" value=\"20\"")
				&& models.substring(models.indexOf("name=\"challengerModelId\"")).contains("<option value=\"" + challenger + "\" selected>"));
		page = get("/multiOrg.do?method=listNodes");
		assertTrue(page, page.contains("method=modifyNode&amp;id=" + node + "\">"));
		String row = page.substring(page.indexOf("method=modifyNode&amp;id=" + node + "\">"));
		assertTrue(row, row.substring(0, row.indexOf("</tr>")).contains("<td>20</td>"));
		post("/multiOrg.do", "method", "deleteNode", "id", String.valueOf(node), "version", String.valueOf(number(page.substring(page.indexOf("name=\"id\" value=\"" + node + "\"")), "name=\"version\" value=\"")), "name", "");
		// a node made later may take its id: its assignment went with it
		try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/fraud_webapp", "root", "");
				ResultSet left = db.createStatement().executeQuery("SELECT COUNT(*) FROM FCM_MULTI_ORG_MODEL WHERE MULTI_ORG_ID = " + node)) {
			assertTrue(left.next() && left.getInt(1) == 0);
		}
	}

	/** The criteria page lists what its action sets, and a rules-fired report runs on the choices as posted. */
	@Test
	public void reportCriteriaListTheirChoices() throws Exception {
		long queue = createQueue();
		saveQueue(queue, "Report queue " + queue);
		String code = "R" + System.nanoTime() % 1000;
		get("/incrementalLoader.do?method=viewLoaderTree");
		get("/incrementalLoader.do?method=viewTableContents&id=1&label=FCM_BLOCK_CODE");
		post("/incrementalLoader.do", "method", "saveContents", "id", "1", "label", "FCM_BLOCK_CODE", "Mode", "Add", "BLOCK_CODE", code,
				"BLOCK_LABEL", "Report block", "BLOCK_TYPE_SELECT", "S");
		String page = get("/reporting.do?method=getReportFrm&reportType=viewFraudSummary&params=date,group,blockCode,queue,strategy,bu,multiOrg,callResult");
		for (String shown : new String[] { "<option value=\"" + queue + "\">Report queue " + queue, "<option value=\"" + code + "\">", ">Fraud analysts<",
				"<option value=\"1\">No answer", "<option value=\"-1\">Default", "<option value=\"1\">GLOBAL", "name=\"strategy\"" }) {
			assertTrue(shown + " in " + page, page.contains(shown));
		}
		page = get("/reporting.do?method=getReportFrm&reportType=viewRulesFired&params=date,bu_rh,multiOrg_rh,strategy_rh,queue_rh,alertType_rh");
		assertTrue(page, page.contains("<option value=\"-1\">Default") && page.contains("<option value=\"Report queue " + queue + "\">"));
		page = post("/reporting.do", "method", "getReport", "reportType", "viewRulesFired", "params", "date,bu_rh,multiOrg_rh,strategy_rh,queue_rh,alertType_rh",
				"startDate", "12/01/2026 00:00:00", "endDate", "12/31/2026 00:00:00", "businessUnit", "-1", "multiOrg", "1", "queue", "Report queue " + queue, "alertType", "A");
		assertFalse(page, page.contains("id=\"error\""));
	}

	/** An alert's entity shows its blocks by code; marking a transaction of the checked-out alert is confirmed. */
	@Test
	public void entityBlocksAndMarkingConfirmed() throws Exception {
		long queue = createQueue();
		saveQueue(queue, "Blocks " + queue);
		long alert = alertServerAlert(queue, "4000121212120002");
		post("/alert.do", "method", "checkout", "alert", String.valueOf(alert));
		String page = get("/entitySearch.do?method=search&entityNum=4000121212120002&returnType=A&entityType=A");
		assertTrue(page, page.contains("<th>System block 1</th>") && !page.contains("proxy object"));
		page = post("/alert.do", "method", "saveAnalystMarkings", "tranIDs", "CARD_" + alert, "fraudMarking", "true");
		assertTrue(page, page.contains("Transaction marking saved: CARD_" + alert + " marked as fraud."));
		wrapup(alert, "No answer", "", "FINISH");
	}

	/** The alert-server page shows the status the server answers on its controller port (a listener answering as the server does). */
	@Test
	public void alertServerStatusShown() throws Exception {
		String properties = get("/console.do?method=viewProperties&type=Rules");
		String port = properties.substring(properties.indexOf("name=\"name\" value=\"ags_listener_port\""));
		long version = number(port, "name=\"version\" value=\"");
		String oldPort = String.valueOf(number(port, "name=\"value\" value=\""));
		try (java.net.ServerSocket listener = new java.net.ServerSocket(0)) {
			Thread server = new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (java.net.Socket socket = listener.accept();
							java.io.ObjectInputStream in = new java.io.ObjectInputStream(socket.getInputStream());
							java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(socket.getOutputStream())) {
						com.ralnoro.finserv.common.ags.startup.AgsCommandRequest command = (com.ralnoro.finserv.common.ags.startup.AgsCommandRequest) in.readObject();
						com.ralnoro.finserv.common.ags.startup.ResourceStats stats = new com.ralnoro.finserv.common.ags.startup.ResourceStats();
						stats.setTranWriterCount(3);
						out.writeObject(command.getAgsCommand() == com.ralnoro.finserv.common.ags.startup.AgsCommand.LISTENING ? Boolean.TRUE : stats);
					} catch (Exception e) {
						return;
					}
				}
			});
			server.start();
			post("/console.do", "method", "saveProperties", "type", "Rules", "dataSource", "", "name", "ags_listener_port", "subType", "",
					"subTypeLabel", "", "version", String.valueOf(version), "value", String.valueOf(listener.getLocalPort()));
			String page = get("/console.do?method=pingAgs");
			assertTrue(page, page.contains("Alert generation server is Active<br>") && page.contains("<th>Transaction writers</th><td>3, 0 active</td>"));
		} finally {
			post("/console.do", "method", "saveProperties", "type", "Rules", "dataSource", "", "name", "ags_listener_port", "subType", "",
					"subTypeLabel", "", "version", String.valueOf(version + 1), "value", oldPort);
		}
	}

	/**
	 * A new alert type: while it has no key field the analyst workstation opens and users are saved; it is completed on its
	 * page (its key field); the user page offers only the types read at start (a user saved with another fails); then it is deleted.
	 */
	@Test
	public void newAlertTypeCompletedFromItsPage() throws Exception {
		get("/preference.do?method=viewPreferencesTree");
		String page = post("/preference.do", "method", "createAlertType");
		Matcher created = Pattern.compile("id=\"newAlertType\">New alert type <a href=\"([^\"]*)\">([A-Z])</a>").matcher(page);
		assertTrue(page, created.find());
		String type = created.group(2);
		try {
			page = get("/main.do?method=viewAnalystMain");
			assertTrue(page, page.contains("Alerts serviced today"));
			page = post("/userAdmin.do", "method", "createUser");
			long user = 0;
			for (Matcher m = Pattern.compile("method=modifyUser&amp;userId=(\\d+)\">New user").matcher(page); m.find();) {
				user = Math.max(user, Long.parseLong(m.group(1)));
			}
			page = get("/userAdmin.do?method=modifyUser&userId=" + user);
			assertTrue(page, page.contains("name=\"alertTypeSels\" value=\"A\"") && !page.contains("name=\"alertTypeSels\" value=\"" + type + "\""));
			String name = "typed" + System.nanoTime() % 100000;
			page = post("/userAdminUser.do", "method", "saveUser", "id", String.valueOf(user), "version", String.valueOf(number(page, "name=\"version\" value=\"")),
					"username", name, "status", "ACTIVE", "alertTypeSels", "A");
			assertTrue(page, page.contains("<h1>User " + name + "</h1>") && !page.contains("id=\"error\""));
			completeAlertType(type, created.group(1).replace("&amp;", "&"));
			page = get("/userAdmin.do?method=modifyUser&userId=" + user);
			assertTrue(page, page.contains("name=\"alertTypeSels\" value=\"A\" checked") && !page.contains("name=\"alertTypeSels\" value=\"" + type + "\""));
		} finally {
			post("/preference.do", "method", "deleteAlertType", "alertType", type);
		}
	}

	private static void completeAlertType(String type, String link) throws Exception {
		String page = get("/" + link);
		Matcher field = Pattern.compile("<option value=\"(\\d+)\" >aqo_acct_num</option>").matcher(page);
		assertTrue(page, field.find());
		post("/preferenceAlertType.do", "method", "saveAlertTypeCfg", "previousAlertType", type, "isAssignedAlertType", "false", "version", "0",
				"contactType", type, "tranViewAlertType", type, "parentAlertType", "", "alertTypeName", type, "alertType", type,
				"alertTypeLabel", "Card " + type, "keyfieldId", field.group(1), "localSearchMinLen", "4", "realTimeFetchMinLen", "13");
		page = get("/preference.do?method=viewAlertType&alertType=" + type);
		assertTrue(page, page.contains("<option value=\"" + field.group(1) + "\" selected>aqo_acct_num"));
		page = get("/main.do?method=viewAnalystMain");
		assertTrue(page, page.contains("Alerts serviced today"));
	}
}
