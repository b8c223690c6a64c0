package com.ralnoro.finserv.creditfraud.webapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;

/**
 * The auto-fulfilment failure mail as IVRServiceImpl sends it (emailFrequencyController, the
 * autofulfillment-failure template, recipients and sender from the system properties) reaches the
 * SMTP server named by webapp.mail.host / webapp.mail.port: here GreenMail on the free port the
 * build reserved.
 */
public class FailureMailTest {

    @Test
    public void autoFulfillmentFailureMailIsDelivered() throws Exception {
        ServerSetup setup = new ServerSetup(Integer.getInteger("webapp.mail.port"), System.getProperty("webapp.mail.host"), ServerSetup.PROTOCOL_SMTP);
        setup.setServerStartupTimeout(30000); // a busy machine may start it later than the 2 s GreenMail waits by default
        GreenMail smtp = new GreenMail(setup);
        smtp.start();
        try {
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("errorMessage", "fulfilment server unreachable");
            model.put("timestamp", "12/15/2026 02:00:00");
            EmailFrequencyController controller = (EmailFrequencyController) AppRegistryFactory.getAppRegistry().getBean("emailFrequencyController");
            // at most one mail an hour: a failure mail of another test or background task may have taken it
            controller.setMaxEmailNotifications(Integer.MAX_VALUE);
            controller.sendEmail("Autofulfillment Errors Detected", "com/ralnoro/finserv/creditfraud/ivr/autofulfillment-failure", model);

            assertTrue(smtp.waitForIncomingEmail(30000, 1));
            // the mail of a background task (ECM, auto-fulfilment timer) may have come in too
            MimeMessage mail = null;
            for (MimeMessage m : smtp.getReceivedMessages()) {
                mail = GreenMailUtil.getBody(m).contains("fulfilment server unreachable") ? m : mail;
            }
            assertNotNull("the mail of this failure", mail);
            assertEquals("Autofulfillment Errors Detected", mail.getSubject());
            assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
        } finally {
            smtp.stop();
        }
    }
}
