/*
 * Tests the life of a call script template through MessagingService: two scripts are created for
 * business unit -1, one is renamed and saved, and the other is refused that same name. Both are
 * deleted at the end.
 */
package com.ralnoro.finserv.creditfraud.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Message;
import com.ralnoro.finserv.creditfraud.fcm.service.MessagingService;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Message templates: create, edit and delete a call script; names stay unique. */
public class MessagingServiceTest {

	@Test
	public void callScriptLifecycle() throws Exception {
		MessagingService service = (MessagingService) FcmTestSupport.context().getBean("messagingService");
		// Two scripts are created so that the second one can later be given the first one's name.
		Message script = service.createCallScript(-1L, new MockHttpServletRequest());
		Message other = service.createCallScript(-1L, new MockHttpServletRequest());

		Message loaded = service.getCallScript(script.getId());
		loaded.setName("script-" + System.nanoTime());
		loaded.setText("Ask for the card holder.");
		service.saveCallScript(loaded);
		// The saved text is read back by name, which shows the new name was stored as well as the
		// text.
		assertEquals("Ask for the card holder.", service.getCallScript(loaded.getName()).getText());
		assertTrue(service.getCallScripts(-1L).stream().anyMatch(m -> ((Message) m).getId() == script.getId()));

		Message clash = service.getCallScript(other.getId());
		clash.setName(loaded.getName());
		try {
			// Saving another template under a name already in use throws ServiceException.
			service.saveCallScript(clash);
			fail("a second template of the same name must be refused");
		} catch (ServiceException expected) {
			// name exists
		}

		service.deleteCallScript(service.getCallScript(script.getId()));
		service.deleteCallScript(service.getCallScript(other.getId()));
		// After deletion, the lookup by id returns null.
		assertNull(service.getCallScript(script.getId()));
	}
}
