/*
 * Static helpers that send a templated email. Each call looks up the "emailMessage" bean and the
 * configuration service from the application registry, picks an HTML or text template from a
 * system property, fills the message and sends it at once. The shorter overload reads the
 * recipients and sender from system properties and then delegates to the full one.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;

import java.util.Map;

public class EmailUtil {
    
	private EmailUtil() {
	}
	
    public static void sendEmail(final String to, final String from, final String subject, String templateLocation, final Map<String, Object> templateModel) {
        final EmailMessage emailMessage = createEmailMessage();
        final boolean useHTML = getConfigurationService().getSystemPropertyValueAsBoolean("fulfillment.email.useHTML");
        // The suffix is appended to the given base name. For example, "reports/alert" with useHTML
        // true becomes "reports/alert-htmlEmail-template.vm", otherwise
        // "reports/alert-textEmail-template.vm".
        templateLocation += useHTML ? "-htmlEmail-template.vm" : "-textEmail-template.vm";
		emailMessage.setTo(to);
		emailMessage.setFrom(from);
		emailMessage.setSubject(subject);
		emailMessage.setTemplateLocation(templateLocation);
		emailMessage.setTemplateModel(templateModel);
		emailMessage.setEncoding("UTF-8");
		emailMessage.setHTML(useHTML);
		emailMessage.send();
    }
    
    public static void sendEmail(final String subject, final String templateLocation, final Map<String, Object> templateModel) {
		// The value may list several recipients separated by ';', because EmailMessage splits the
		// To field on that character.
		final String toAddresses = getConfigurationService().getSystemPropertyValue("webapp.mail.defaultRecipients");
        final String fromAddress = getConfigurationService().getSystemPropertyValue("default_admin_email_id");
        sendEmail(toAddresses, fromAddress, subject, templateLocation, templateModel);
    }

    private static ConfigurationService getConfigurationService() {
        return (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
    }
    
    private static EmailMessage createEmailMessage() {
        return (EmailMessage) AppRegistryFactory.getAppRegistry().getBean("emailMessage");
    }
}
