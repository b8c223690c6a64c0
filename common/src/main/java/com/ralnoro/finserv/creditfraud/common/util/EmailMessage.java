/*
 * Collects the addresses, subject, body text or Velocity template with its model, inline resources
 * and attachments for one email, then sends it through the injected JavaMailSender. Setters only
 * store values. send() wraps the reading of those fields in a MimeMessagePreparator, so fields are
 * read when the sender calls prepare, not when send() is entered. When a template location is set,
 * the merged template replaces any plain text. Address fields are kept as semicolon-separated
 * strings and split into arrays only while the message is prepared.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;

/**
 * Represent an email message that can be sent form the application.
 */
public class EmailMessage {
    /*
     * Static Fields
     */

    public static final String BEAN_NAME = "emailMessage";

    /*
     * Fields
     */
    private String _to; // To addresses
    
    private String _from; // From address
    
    /**
     * Starts empty so getCcArray splits it into an empty array instead of null when no CC address
     * is set.
     */
    private String _cc = ""; // CC addresses

    /**
     * Starts empty for the same reason as _cc, so getBccArray yields an empty array when unset.
     */
    private String _bcc = ""; // BCC addresses
    
    private String _subject; // Message subject
    
    private String _text; // Message text
    
    private String _templateLocation; // Location of the message template
    
    /**
     * Wrapped in a VelocityContext during send, so its keys become the variable names the template
     * can reference.
     */
    private Map _templateModel; // Mappings from key to values to display in Velocity template
    
    /**
     * Keys are the file names shown to the recipient; values are ClassPathResource objects built
     * by addAttachment. Adding the same name again replaces the earlier resource.
     */
    private Map _attachments = new HashMap(); // Mapping of file names which will be attached to classpath resources
    
    /**
     * Keys are the content IDs passed to addInline, which an HTML body refers to for embedded
     * images.
     */
    private Map _resources = new HashMap(); // Mapping of resource ids to classpath resources for inline resources
    
    /**
     * Passed as the html flag to MimeMessageHelper.setText, choosing an HTML or plain text body.
     */
    private boolean _isHTML = false;
    
    /**
     * Used both for the MIME message and for reading the Velocity template, so both must agree on
     * one charset.
     */
    private String _encoding = "UTF-8"; // Encoding of the text in the email
    
	private JavaMailSender _mailSender;
	
	private VelocityEngine _velocityEngine;
	/*
	 * Constructor
	 */
	public EmailMessage(final JavaMailSender javaMailSender, final VelocityEngine velocityEngine) {
		_mailSender = javaMailSender;
		_velocityEngine = velocityEngine;
	}

	/*
	 * Public Methods
	 */
	public String getEncoding() {
        return _encoding;
    }

    public void setEncoding(final String encoding) {
        _encoding = encoding;
    }

    public boolean isHTML() {
        return _isHTML;
    }

    public void setHTML(final boolean isHTML) {
        this._isHTML = isHTML;
    }

    public String getTo() {
        return _to;
    }
    
    /**
     * StringUtils.split treats adjacent separators as one and drops empty tokens, so "x;;y" gives
     * [x, y]. A null _to gives null.
     */
    protected String[] getToArray() {
        return StringUtils.split(_to, ';');
    }

    public void setTo(final String to) {
        this._to = to;
    }
    
    public void setTo(final List tos) {
    	// Passes ';' so the stored string matches the separator getToArray splits on.
    	_to = ListUtil.convertToString(tos, ";");
    }

    public String getFrom() {
        return _from;
    }

    public void setFrom(final String from) {
        this._from = from;
    }

    public String getCc() {
        return _cc;
    }
    
    protected String[] getCcArray() {
        return StringUtils.split(_cc, ';');
    }

    public void setCc(final String cc) {
        this._cc = cc;
    }
    
    public void setCc(final List ccs) {
    	_cc = ListUtil.convertToString(ccs, ";");
    }
    
    public String getBcc() {
        return _bcc;
    }
    
    protected String[] getBccArray() {
        return StringUtils.split(_bcc, ';');
    }

    public void setBcc(final String bcc) {
        this._bcc = bcc;
    }
    
    public void setBcc(final List bccs) {
    	_bcc = ListUtil.convertToString(bccs, ";");
    }
    
    public String getSubject() {
        return _subject;
    }

    public void setSubject(final String subject) {
        this._subject = subject;
    }

    public String getText() {
        return _text;
    }

    public void setText(final String text) {
        this._text = text;
    }

    public String getTemplateLocation() {
        return _templateLocation;
    }

    public void setTemplateLocation(final String templateLocation) {
        this._templateLocation = templateLocation;
    }

    public Map getTemplateModel() {
        return _templateModel;
    }

    public void setTemplateModel(final Map templateModel) {
        this._templateModel = templateModel;
    }

    public Map getAttachments() {
        return _attachments;
    }

    public void addAttachment(final String attachmentName, final String attachmentPath) {
        // Existence of the classpath file is not checked here; prepare skips it silently if it is
        // missing.
        final ClassPathResource res = new ClassPathResource(attachmentPath);
        this._attachments.put(attachmentName, res);
    }

    public Map getResources() {
        return _resources;
    }

    public void addResource(final String resourceName, final String resourcePath) {
        final ClassPathResource res = new ClassPathResource(resourcePath);
        this._resources.put(resourceName, res);
    }
    
    public void send() {
        final MimeMessagePreparator mimeMessagePreparator = new MimeMessagePreparator() {

            public void prepare(final MimeMessage mimeMessage) throws Exception{
                // Plain text is the default body and may be replaced by the merged template below.
                // The helper is built in multipart mode, which addInline and addAttachment need.
                String text = EmailMessage.this.getText();
                //Use MimeMessageHelper to simplify MimeMessage usage
                final MimeMessageHelper message = new MimeMessageHelper(mimeMessage, true, EmailMessage.this.getEncoding());
                message.setTo(EmailMessage.this.getToArray());
                message.setFrom(EmailMessage.this.getFrom());
                message.setCc(EmailMessage.this.getCcArray());
                message.setBcc(EmailMessage.this.getBccArray());
                message.setSubject(EmailMessage.this.getSubject());
                //Is template defined, merge the model into the body of the email message
                if (!StringUtil.isEmptyIgnoreSpace(EmailMessage.this.getTemplateLocation())) {
                    final StringWriter merged = new StringWriter();
                    // The template location is resolved by the injected VelocityEngine's resource
                    // loader, and the output collects in the StringWriter.
                    _velocityEngine.mergeTemplate(EmailMessage.this.getTemplateLocation(), EmailMessage.this.getEncoding(), new VelocityContext(EmailMessage.this.getTemplateModel()), merged);
                    text = merged.toString();
                }
                // With no template and no text set, the message goes out with no body text.
                if (text != null) {
                    message.setText(text, EmailMessage.this.isHTML());
                }
                                
                //Add mime-embedded resources (images) to the content
                final Iterator iterator = getResources().keySet().iterator();
                // Iteration follows HashMap order, not the order resources were added.
                while (iterator.hasNext()) {
                    final String resourceName = (String) iterator.next();
                    final Resource resource = (Resource) getResources().get(resourceName);
                    // A missing classpath resource is skipped without an error, so a wrong path
                    // just drops the image.
                    if (resource != null && resource.exists()) {
                        message.addInline(resourceName, resource);
                    }
                }
                
                //Add attachments
                final Iterator iterator1 = getAttachments().keySet().iterator();
                while (iterator1.hasNext()) {
                    final String attachmentName = (String) iterator1.next();
                    final Resource resource = (Resource) getAttachments().get(attachmentName);
                    // Same silent skip as for inline resources: an attachment whose file does not
                    // exist is left out.
                    if (resource != null && resource.exists()) {
                        message.addAttachment(attachmentName, resource);
                    }
                }

            }//prepare

        };//mimeMessagePreparator
        //Send email
        _mailSender.send(mimeMessagePreparator);
    
    }
    
}
