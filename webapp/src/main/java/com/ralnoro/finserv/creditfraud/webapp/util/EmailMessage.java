package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import javax.mail.internet.MimeMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.spring.VelocityEngineUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;

/**
 * A mail message filled in through setters and sent with send(). Recipient lists are held as one
 * ';'-separated string; the List setters join with ListUtil, and the array getters split on ';'.
 */
public class EmailMessage {

	/** The bean name to fetch */
	public static final String BEAN_NAME = "emailMessage";
	
	private String _to;
	private String _from;
	/**
	 * cc and bcc start as "", so their arrays are empty rather than null when never set. _to and
	 * _from have no default.
	 */
	private String _cc = "";
	private String _bcc = "";
	private String _subject;
	private String _text;
	private String _templateLocation;
	private Map _templateModel;
	private Map _attachments = new HashMap();
	private Map _resources = new HashMap();
	private boolean _isHTML = false;
	private String _encoding = "UTF-8";
	private JavaMailSender _mailSender;
	private VelocityEngine _velocityEngine;

	// Ctor
	public EmailMessage(JavaMailSender javaMailSender, VelocityEngine velocityEngine) {
		_mailSender = javaMailSender;
		_velocityEngine = velocityEngine;
	}

	/**
	 * @return  Returns the encoding.
	 */
	public String getEncoding() {
		return _encoding;
	}

	/**
	 * @param encoding  The encoding to set.
	 */
	public void setEncoding(String encoding) {
		_encoding = encoding;
	}

	/**
	 * @return  Returns the isHTML.
	 */
	public boolean isHTML() {
		return _isHTML;
	}

	/**
	 * @param isHTML  The isHTML to set.
	 */
	public void setHTML(boolean isHTML) {
		_isHTML = isHTML;
	}

	/**
	 * @return  Returns the to.
	 */
	public String getTo() {
		return _to;
	}
	
	/**
	 * @return Returns the array of "To" email addresses
	 */
	protected String[] getToArray() {
		// StringUtils.split returns null for a null string and an empty array for "". Adjacent
		// separators produce no empty entries, so "a@x;;b@x" gives two addresses.
		return StringUtils.split(_to, ';');
	}

	/**
	 * Set a single or multiple recipients here
	 * @param to  The to to set.
	 */
	public void setTo(String to) {
		_to = to;
	}
	
	/**
	 * Set a single or multiple recipients here
	 * @param tos  The to recipients to set.
	 */
	public void setTo(List tos) {
		_to = ListUtil.convertToString(tos, ";");
	}

	/**
	 * @return  Returns the from.
	 */
	public String getFrom() {
		return _from;
	}

	/**
	 * @param from  The from to set.
	 */
	public void setFrom(String from) {
		_from = from;
	}

	/**
	 * @return  Returns the cc.
	 */
	public String getCc() {
		return _cc;
	}
	
	/**
	 * @return Returns the array of "CC" email addresses
	 */
	protected String[] getCcArray() {
		return StringUtils.split(_cc, ';');
	}

	/**
	 * Set a single or multiple recipients here
	 * @param cc  The cc to set.
	 */
	public void setCc(String cc) {
		_cc = cc;
	}
	
	/**
	 * Set a single or multiple recipients here
	 * @param ccs  The cc recipients to set.
	 */
	public void setCc(List ccs) {
		_cc = ListUtil.convertToString(ccs, ";");
	}

	/**
	 * @return  Returns the bcc.
	 */
	public String getBcc() {
		return _bcc;
	}
	
	/**
	 * @return Returns the array of "BCC" email addresses
	 */
	protected String[] getBccArray() {
		return StringUtils.split(_bcc, ';');
	}

	/**
	 * Set a single or multiple recipients here
	 * @param bcc  The bcc to set.
	 */
	public void setBcc(String bcc) {
		_bcc = bcc;
	}
	
	/**
	 * Set a single or multiple recipients here
	 * @param bccs  The bcc recipients to set.
	 */
	public void setBcc(List bccs) {
		_bcc = ListUtil.convertToString(bccs, ";");
	}

	/**
	 * @return  Returns the subject.
	 */
	public String getSubject() {
		return _subject;
	}

	/**
	 * @param subject  The subject to set.
	 */
	public void setSubject(String subject) {
		_subject = subject;
	}

	/**
	 * @return  Returns the text.
	 */
	public String getText() {
		return _text;
	}

	/**
	 * @param text  The text to set.
	 */
	public void setText(String text) {
		_text = text;
	}

	/**
	 * @return  Returns the templateLocation.
	 */
	public String getTemplateLocation() {
		return _templateLocation;
	}

	/**
	 * @param templateLocation  The templateLocation to set.
	 */
	public void setTemplateLocation(String templateLocation) {
		_templateLocation = templateLocation;
	}

	/**
	 * @return  Returns the templateModel.
	 */
	public Map getTemplateModel() {
		return _templateModel;
	}

	/**
	 * @param templateModel  The templateModel to set.
	 */
	public void setTemplateModel(Map templateModel) {
		_templateModel = templateModel;
	}

	/**
	 * @return  Returns the attachments.
	 */
	public Map getAttachments() {
		return _attachments;
	}


	/**
	 * add the attachment: name-> name to appear in msg, path-> classpath location of the resource
	 * @param attachmentName  The name of the attachment.
	 * @param attachmentPath  The classpath location of the attachment.
	 */
	public void addAttachment(String attachmentName, String attachmentPath) {
		// The classpath resource is only checked at send time, and a path that does not exist is
		// then skipped without error. Adding the same name twice replaces the earlier entry.
		ClassPathResource res = new ClassPathResource(attachmentPath);
		_attachments.put(attachmentName, res);
	}

	/**
	 * @return  Returns the resources.
	 */
	public Map getResources() {
		return _resources;
	}

	/**
	 * add the inline resource: name-> name to appear in msg, path-> classpath location of the resource
	 * @param resourceName  The name of the resource.
	 * @param resourcePath  The classpath location of the resource.
	 */
	public void addResource(String resourceName, String resourcePath) {
		// As with attachments, a missing resource is skipped at send time and a repeated name
		// replaces the earlier one. The name becomes the content ID of the inline part.
		ClassPathResource res = new ClassPathResource(resourcePath);
		_resources.put(resourceName, res);
	}

	/**
	 * Send out the message constructed by this object
 	 */
	public void send() {

		// Fields are read when the sender invokes this preparator, and any exception thrown here
		// is passed on through the sender's send call.
		MimeMessagePreparator mimeMessagePreparator = new MimeMessagePreparator() {
			public void prepare(MimeMessage mimeMessage) throws Exception {

		        String text = getText();

		        // use the true flag to indicate you need a multipart message
		        MimeMessageHelper message = new MimeMessageHelper(mimeMessage, true, getEncoding());
		        message.setTo(getToArray());
		        message.setFrom(getFrom());
		        message.setCc(getCcArray());
		        message.setBcc(getBccArray());
		        message.setSubject(getSubject());

		        // A non-blank template location takes precedence over setText, and the merged
		        // template replaces the text. The template is always read as UTF-8; getEncoding()
		        // only sets the encoding of the outgoing message.
		        if (!StringUtil.isEmptyIgnoreSpace(getTemplateLocation())) {
			        // Use the Velocity engine to compile the template and substitute the symbols.
		        	text = VelocityEngineUtils.mergeTemplateIntoString(_velocityEngine, getTemplateLocation(), "UTF-8", getTemplateModel());
		        }
		        // With neither text nor template, no body is set, and the message carries only the
		        // inline parts and attachments that exist.
		        if (text != null) {
				    message.setText(text, isHTML());
		        }

		        // Adds resources to replace necessary entries in the HTML
				Iterator iterator = getResources().keySet().iterator();
				// Inline parts are added after the body text so that the HTML set above can
				// reference them by content ID. This relies on the multipart helper created with
				// the true flag.
				while(iterator.hasNext()){
				    String resourceName = (String) iterator.next();
				    Resource resource = (Resource) getResources().get(resourceName); 
					if ( (resource != null) && (resource.exists()) )  {
				        message.addInline(resourceName,resource);
					}
				}
				
				// Adds any required attachments
				iterator = getAttachments().keySet().iterator();
				while(iterator.hasNext()){
				    String attachmentName = (String) iterator.next();
				    Resource resource = (Resource) getAttachments().get(attachmentName); 
					if ( (resource != null) && (resource.exists()) )  {
					    message.addAttachment(attachmentName,resource);
					}
				}
		    }
		};

		this._mailSender.send(mimeMessagePreparator);
	}
}
