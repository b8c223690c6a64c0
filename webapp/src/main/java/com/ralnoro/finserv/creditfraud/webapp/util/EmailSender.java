package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.util.Map;

/**
 * Abstract class that is used to send email to recipients.
 */
abstract public class EmailSender { 

    /**
     * Must be injected through setConfigService before either sendEmail overload is called; both
     * dereference it.
     */
    private ConfigurationService _configService;

    /**
     * Sends an email rendered from the template at templateLocation, as HTML or plain text depending on the
     * fulfillment.email.useHTML system property.
     */
    public void sendEmail(String to, String from, String subject, String templateLocation, Map<String, Object> templateModel) {    	
        EmailMessage emailMessage = createEmailMessage();
        // The property is read on every call, not cached here. It decides both the template suffix
        // and the HTML flag below.
        boolean useHTML = _configService.getSystemPropertyValueAsBoolean("fulfillment.email.useHTML");
        // The suffix is appended to the caller's base path, so callers pass the location without
        // it. For example, "alerts/notice" becomes "alerts/notice-htmlEmail-template.vm" when
        // useHTML is true.
        templateLocation = templateLocation + (useHTML ? "-htmlEmail-template.vm" : "-textEmail-template.vm");
        emailMessage.setTo(to);
        emailMessage.setFrom(from);
        emailMessage.setSubject(subject);
        emailMessage.setTemplateLocation(templateLocation);
        emailMessage.setTemplateModel(templateModel);
        emailMessage.setEncoding("UTF-8");
        // This must agree with the template chosen above, or HTML markup would be sent as plain
        // text or the reverse.
        emailMessage.setHTML(useHTML);//Flag indicating whether we're sending html email
        emailMessage.send();
    }    

    /**
     * 
     * @param subject
     * @param templateLocation Location of the template to use for the email. Html content should be at <location>-htmlEmail-template.vm, while 
     * Plain text content is at <location>-textEmail-template.vm.
     * @param templateModel
     */
    public void sendEmail(String subject, String templateLocation, Map<String, Object> templateModel) {    	
    	 // Get the default recipients and sender from the system properties and 
        // send the message, based on subject and data to the recipients.
        String toAddresses = _configService.getSystemPropertyValue("webapp.mail.defaultRecipients");
        // Recipients and sender come only from system properties; callers of this overload cannot
        // override them.
        String fromAddress = _configService.getSystemPropertyValue("default_admin_email_id");
        sendEmail(toAddresses, fromAddress, subject, templateLocation, templateModel);
    }    
    
    /**
     * Spring friendly setter injection of the Spring Property Configuration service.
     */
    public void setConfigService(ConfigurationService configService) {
        _configService = configService;
    }

    /**
     * Sub-classes should implement this method and return a specific implementation of an EmailMessage.
     */
    protected abstract EmailMessage createEmailMessage();

}
