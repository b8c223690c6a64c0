/*
 * Tests manual alerts against the FCM context and, in the second test, through the Struts servlet.
 * The first test raises an alert on a queue inserted by SQL and checks the stored origin and
 * queue. It then inserts a row directly with the same alert id and expects a larger generated key
 * in place of a duplicate-key failure. The second test creates a strategy and a queue through
 * their actions, then raises, releases and closes an alert before viewing it through alert.do.
 * redirectParameter links these steps by reading new ids out of redirect URLs.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.web.AppInitContextListener;
import com.ralnoro.finserv.creditfraud.webapp.web.WebTestSupport;

import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

import org.apache.struts.action.ActionServlet;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * Manual alert: an analyst raises an alert on an entity in a queue, with a reason, and holds it. An alert the
 * alert server then inserts on the same database with the id its own sequence gave (here that of the manual alert)
 * takes the next free id of the one source instead of failing on a duplicate key.
 */
public class ManualAlertTest {

	@Test
	public void manualAlertIsCreatedInTheQueueAndCheckedOut() throws Exception {
		AlertService service = (AlertService) FcmTestSupport.context().getBean("alertService");
		GroupService groups = (GroupService) FcmTestSupport.context().getBean("groupService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		// The queue id is taken from nanoTime modulo 10^9, so each run inserts its own queue row
		// without clashing with earlier ones.
		long queueId = System.nanoTime() % 1000000000L;
		jdbc.update("INSERT INTO fcm_queue (queue_id, queue_name, queue_status) VALUES (?, ?, 'ACTIVE')", queueId, "q" + queueId);
		// The prefix "40005" plus up to eleven digits gives an entity value unique to this run,
		// which is later compared with the alert's entity id.
		String value = "40005" + (System.nanoTime() % 100000000000L);

		// Most optional arguments are null here; the call that matters for this test passes the
		// user group code, the queue id and the reason text.
		Alert alert = service.createManualAlert(EntityType.valueOf("A"), value, null, null, null, null, "GLOBAL",
				groups.getUserGroupCode(), queueId, "Customer called");

		assertEquals(value, alert.getEntityID());
		// The creating user is "admin", and the new alert is checked out to that user at once.
		assertEquals("admin", alert.getCheckoutUser());
		assertEquals("MANUAL", jdbc.queryForObject("SELECT alert_origin FROM fcm_alert WHERE alert_id = ?", String.class, alert.getId()));
		assertEquals(Long.valueOf(queueId), jdbc.queryForObject("SELECT queue_id FROM fcm_alert WHERE alert_id = ?", Long.class, alert.getId()));
		assertEquals("Customer called", alert.getAlertReason());
		// The key holder asks the driver to return the generated "alert_id", so the test can see
		// which id the database actually used for the conflicting insert.
		GeneratedKeyHolder key = new GeneratedKeyHolder();
		jdbc.update(c -> {
			java.sql.PreparedStatement ps = c.prepareStatement("insert into fcm_alert(alert_id, alert_type, alert_value) values (?, 'A', ?)", new String[] { "alert_id" });
			ps.setLong(1, alert.getId());
			ps.setString(2, value);
			return ps;
		}, key);
		// A key larger than the manual alert's id shows the insert was moved to the next free id
		// rather than rejected.
		assertTrue(key.getKey().longValue() > alert.getId());
		// The checkout is released so that other tests are not left with an alert held by admin.
		service.uncheckoutAlert(alert.getId());
	}

	/**
	 * A closed manual alert, checked out to nobody, viewed on alert.do by an analyst with the analyst-list
	 * privileges (admin): the view finds the live analyst lists of the alert's tenant.
	 */
	@Test
	public void closedAlertIsViewed() throws Exception {
		MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		// Running the context listener against src/main/webapp starts the application as a servlet
		// container would, before the registry is read.
		new AppInitContextListener().contextInitialized(new ServletContextEvent(servletContext));
		AppRegistry registry = AppRegistryFactory.getAppRegistry();
		((AuthorizationManager) registry.getBean("authorizationManager")).createPrincipal("admin");
		ActionServlet struts = WebTestSupport.struts(servletContext);
		MockHttpSession session = new MockHttpSession(servletContext);
		// The strategy and the queue are created through their actions, and their new ids come
		// back only inside the redirect URL.
		String strategy = redirectParameter(struts, WebTestSupport.signedIn(session, "/strategy.do", "method", "create", "businessUnitId", "-1"), "sa_strategyId");
		String queue = redirectParameter(struts, WebTestSupport.signedIn(session, "/queue.do", "method", "create", "strategyId", strategy), "qa_queueId");
		AlertService service = (AlertService) registry.getBean("alertService");
		Alert alert = service.createManualAlert(EntityType.valueOf("A"), "40006" + (System.nanoTime() % 100000000000L), null, null, null, null, "GLOBAL",
				((GroupService) registry.getBean("groupService")).getUserGroupCode(), Long.valueOf(queue), "Customer called");
		// Releasing the checkout before closing leaves the alert closed and held by nobody, which
		// is the state the view is tested in.
		service.uncheckoutAlert(alert.getId());
		service.closeAlert(service.getAlert(alert.getId()), null, null);

		// A new session is used, so the view does not reuse any state from the creating requests.
		MockHttpServletRequest view = WebTestSupport.signedIn(new MockHttpSession(servletContext), "/alert.do", "method", "view", "alert", String.valueOf(alert.getId()));
		struts.service(view, new MockHttpServletResponse());
		// The attribute is set only when the view has looked up the analyst lists, so its presence
		// is the test's evidence.
		assertNotNull("the tenant's analyst lists were looked up", view.getAttribute("existEntityAnalystLists"));
	}

	/** The value of a parameter of the page the action redirects to. */
	private static String redirectParameter(ActionServlet struts, MockHttpServletRequest request, String name) throws Exception {
		// Runs the request through the servlet and pulls the digits of the named parameter from
		// the redirect URL. For example, "/x.do?method=edit&sa_strategyId=17" gives "17" for
		// sa_strategyId.
		MockHttpServletResponse response = new MockHttpServletResponse();
		struts.service(request, response);
		// String.valueOf turns a missing redirect into "null", so the find below fails with the
		// message instead of throwing on null.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[?&]" + name + "=(\\d+)").matcher(String.valueOf(response.getRedirectedUrl()));
		assertTrue(name + " in " + response.getRedirectedUrl(), m.find());
		return m.group(1);
	}
}
