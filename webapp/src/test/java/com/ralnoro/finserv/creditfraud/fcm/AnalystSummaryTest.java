/*
 * Seeds an alert and an action on it, then reads them back through the alert service's serviced
 * list and through the entity search service. Both rows are inserted with a JdbcTemplate on the
 * same data source the services use, so the services see them without any setup through the
 * services.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.fcm.service.EntitySearchService;
import com.ralnoro.finserv.creditfraud.fcm.service.SearchParams;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * Analyst workstation summary and inbound-call search: an alert the analyst acted on today
 * is among the alerts serviced, the search types are the entity types, and a search by alert id
 * finds the alert.
 */
public class AnalystSummaryTest {

	@Test
	public void servicedAlertsSearchTypesAndAlertSearch() throws Exception {
		AlertService alerts = (AlertService) FcmTestSupport.context().getBean("alertService");
		EntitySearchService search = (EntitySearchService) FcmTestSupport.context().getBean("entitySearchService");
		JdbcTemplate jdbc = new JdbcTemplate((DataSource) FcmTestSupport.context().getBean("dataSource"));
		GeneratedKeyHolder key = new GeneratedKeyHolder();
		// create_timestamp is set to CURRENT_TIMESTAMP so that the alert belongs to the same day
		// as the action below.
		jdbc.update(c -> c.prepareStatement("INSERT INTO fcm_alert (alert_type, alert_value, alert_status, fraud_score, create_timestamp)"
				+ " VALUES ('A', '4000444455556666', 'OPEN', 700, CURRENT_TIMESTAMP)", java.sql.Statement.RETURN_GENERATED_KEYS), key);
		Long alertId = key.getKey().longValue();
		// The action row, by user admin and stamped now, is what makes the alert count as serviced
		// today. Without it, the serviced list has no reason to include the new alert.
		jdbc.update("INSERT INTO fcm_alert_action (alert_id, alert_type, alert_value, action_type, action_timestamp, create_user, create_timestamp)"
				+ " VALUES (?, 'A', '4000444455556666', 'UPDATE', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP)", alertId);

		// Serviced alerts come back as keyed records, and the id is read under the key alertId.
		// Other alerts may also be listed, so only the presence of this one is checked.
		assertTrue(alerts.getAlertsServiced().stream().anyMatch(a -> alertId.equals(a.getLong("alertId"))));
		assertFalse(search.getSearchTypes().isEmpty());

		SearchParams params = new SearchParams();
		params.setAlertId(alertId);
		// A search by alert id reports the alert value under entityID. Only the first row is read,
		// which assumes the id matches exactly one alert.
		assertEquals("4000444455556666", search.getAlertsByAlertId(params).get(0).getString("entityID"));
	}
}
