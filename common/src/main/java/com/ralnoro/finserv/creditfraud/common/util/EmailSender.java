/*
 * Fills and sends a templated email, choosing an HTML or plain-text template from a boolean system
 * property. Subclasses supply the message object through createEmailMessage. setConfigService must
 * be called before either sendEmail overload, because both read configuration from it. The
 * three-argument overload takes the recipients and sender from configuration and delegates to the
 * five-argument one.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;

import java.util.Map;

public abstract class EmailSender {
	private ConfigurationService _configService;

	public void sendEmail(String to, String from, String subject, String templateLocation, Map<String, Object> templateModel) {
		EmailMessage emailMessage = createEmailMessage();
		boolean useHTML = _configService.getSystemPropertyValueAsBoolean("fulfillment.email.useHTML");

		// The caller passes a base path without a suffix, so a base "x" becomes
		// "x-htmlEmail-template.vm" when useHTML is true.
		templateLocation += (useHTML ? "-htmlEmail-template.vm" : "-textEmail-template.vm");
		emailMessage.setTo(to);
		emailMessage.setFrom(from);
		emailMessage.setSubject(subject);
		emailMessage.setTemplateLocation(templateLocation);
		emailMessage.setTemplateModel(templateModel);
		emailMessage.setEncoding("UTF-8");
		emailMessage.setHTML(useHTML);
		emailMessage.send();
	}

	public void sendEmail(String subject, String templateLocation, Map<String, Object> templateModel) {
		// Get default recipient(s) and from
		String toAddresses = _configService.getSystemPropertyValue("webapp.mail.defaultRecipients");
		String fromAddress = _configService.getSystemPropertyValue("default_admin_email_id");

		// Send the email
		sendEmail(toAddresses, fromAddress, subject, templateLocation, templateModel);
	}

	public void setConfigService(ConfigurationService configService) {
		_configService = configService;
	}

	/**
	 * Called once on each sendEmail call to get the message that is then filled and sent.
	 */
	protected abstract EmailMessage createEmailMessage();
}
