/*
 * Collects the parts of one email through setters and sends it with the injected JavaMailSender.
 * Recipients are kept as semicolon-joined strings, whether set as one string or as a list, and are
 * split back into arrays only when the message is built. send hands a MimeMessagePreparator to the
 * sender, which calls prepare to fill a multipart message from the current getter values. Those
 * values are the addresses, subject, body text or merged Velocity template, inline resources and
 * attachments. Resource and attachment paths are classpath locations that are wrapped when added
 * and checked for existence only at send time.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.ui.velocity.VelocityEngineUtils;

public class EmailMessage
{
  public static final String BEAN_NAME = "emailMessage";
  private String _to;
  private String _from;
  /**
   * Empty rather than null, so getCcArray and getBccArray yield empty arrays when no copies are
   * set.
   */
  private String _cc = "";
  private String _bcc = "";
  private String _subject;
  private String _text;
  private String _templateLocation;
  private Map _templateModel;
  /**
   * Keyed by attachment name. Adding the same name again replaces the earlier resource, and
   * HashMap iteration means parts are added in no guaranteed order.
   */
  private Map _attachments = new HashMap();
  private Map _resources = new HashMap();
  private boolean _isHTML = false;

  private String _encoding = "UTF-8";

  private JavaMailSender _mailSender;
  private VelocityEngine _velocityEngine;

  public EmailMessage(JavaMailSender javaMailSender, VelocityEngine velocityEngine)
  {
    _mailSender = javaMailSender;
    _velocityEngine = velocityEngine;
  }

  public String getEncoding()
  {
    return _encoding;
  }

  public void setEncoding(String encoding)
  {
    _encoding = encoding;
  }

  public boolean isHTML()
  {
    return _isHTML;
  }

  public void setHTML(boolean isHTML)
  {
    _isHTML = isHTML;
  }

  public String getTo()
  {
    return _to;
  }

  protected String[] getToArray()
  {
    return StringUtils.split(_to, ';');
  }

  public void setTo(String to)
  {
    _to = to;
  }

  public void setTo(List tos)
  {
    // Stores the list through ListUtil with ";" as the separator argument, the same separator
    // getToArray splits on.
    _to = ListUtil.convertToString(tos, ";");
  }

  public String getFrom()
  {
    return _from;
  }

  public void setFrom(String from)
  {
    _from = from;
  }

  public String getCc()
  {
    return _cc;
  }

  protected String[] getCcArray()
  {
    return StringUtils.split(_cc, ';');
  }

  public void setCc(String cc)
  {
    _cc = cc;
  }

  public void setCc(List ccs)
  {
    _cc = ListUtil.convertToString(ccs, ";");
  }

  public String getBcc()
  {
    return _bcc;
  }

  protected String[] getBccArray()
  {
    return StringUtils.split(_bcc, ';');
  }

  public void setBcc(String bcc)
  {
    _bcc = bcc;
  }

  public void setBcc(List bccs)
  {
    _bcc = ListUtil.convertToString(bccs, ";");
  }

  public String getSubject()
  {
    return _subject;
  }

  public void setSubject(String subject)
  {
    _subject = subject;
  }

  public String getText()
  {
    return _text;
  }

  public void setText(String text)
  {
    _text = text;
  }

  public String getTemplateLocation()
  {
    return _templateLocation;
  }

  public void setTemplateLocation(String templateLocation)
  {
    _templateLocation = templateLocation;
  }

  public Map getTemplateModel()
  {
    return _templateModel;
  }

  public void setTemplateModel(Map templateModel)
  {
    _templateModel = templateModel;
  }

  public Map getAttachments()
  {
    return _attachments;
  }

  @SuppressWarnings("unchecked")
public void addAttachment(String attachmentName, String attachmentPath)
  {
    ClassPathResource res = new ClassPathResource(attachmentPath);
    _attachments.put(attachmentName, res);
  }

  public Map getResources()
  {
    return _resources;
  }

  @SuppressWarnings("unchecked")
public void addResource(String resourceName, String resourcePath)
  {
    ClassPathResource res = new ClassPathResource(resourcePath);
    _resources.put(resourceName, res);
  }

  public void send()
  {
    MimeMessagePreparator mimeMessagePreparator = new MimeMessagePreparator()
    {
      public void prepare(MimeMessage mimeMessage)
          throws Exception
      {
        String text = getText();
        // The true argument makes the message multipart, which the addInline and addAttachment
        // calls below require.
        MimeMessageHelper message = new MimeMessageHelper(mimeMessage, true, getEncoding());
        message.setTo(getToArray());
        message.setFrom(getFrom());
        message.setCc(getCcArray());
        message.setBcc(getBccArray());
        message.setSubject(getSubject());
        // A configured template wins: its merged output, filled from the template model, replaces
        // any text set directly.
        if (!StringUtil.isEmptyIgnoreSpace(getTemplateLocation()))
        {
          text = VelocityEngineUtils.mergeTemplateIntoString(_velocityEngine, getTemplateLocation(), getTemplateModel());
        }
        // Plain text is used when no template is configured
        if (text != null)
        {
          // With neither text nor template set, the message gets no body. isHTML decides whether
          // the text is marked as HTML or plain.
          message.setText(text, isHTML());
        }

        for (Iterator iterator = getResources().keySet().iterator(); iterator.hasNext();)
        {
          String resourceName = (String)iterator.next();
          Resource resource = (Resource)getResources().get(resourceName);
          // Inline parts use the map key as content ID, so an HTML body refers to them by that
          // name. A classpath path that does not exist is skipped without error.
          if (resource != null && resource.exists()) message.addInline(resourceName, resource);
        }

        for (Iterator iterator1 = getAttachments().keySet().iterator(); iterator1.hasNext();)
        {
          String attachmentName = (String)iterator1.next();
          Resource resource = (Resource)getAttachments().get(attachmentName);
          if (resource != null && resource.exists()) message.addAttachment(attachmentName, resource);
        }
      }
    };

    // prepare runs inside this call, so the getters return the values at send time, and any
    // exception from the sender reaches the caller.
    _mailSender.send(mimeMessagePreparator);
  }
}
