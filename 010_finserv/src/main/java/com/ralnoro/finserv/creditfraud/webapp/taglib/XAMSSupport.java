/*
 * Hides a JSP region's markup when the webapp.enableXAMS system property is true, and passes the
 * body through otherwise. The flag is read once per instance in the constructor and defaults to
 * false. When the flag is on, the body is buffered, wrapped in a root element and parsed as XML.
 * Each top-level element other than script is then given an inline display:none style and printed
 * to the enclosing writer.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.io.StringReader;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/*
 * When XAMS is enabled, the body is parsed inside a xams root element and every non-script child
 * is written out hidden. When disabled, the body is included unchanged.
 */

public class XAMSSupport extends BodyTagSupport
{

	private static final long serialVersionUID = 4022597017828290323L;
	/**
	 * Declares nbsp as an entity so that HTML bodies using &nbsp; still parse as XML.
	 */
	private static final String DOCTYPE = "<!DOCTYPE xams [<!ENTITY nbsp \"&#160;\">]>";
  private static final String XAMS_START_TAG = "<xams>";
  private static final String XAMS_END_TAG = "</xams>";

  private boolean _xamsEnabled = false;
  
  public XAMSSupport()
  {
    ConfigurationService cs = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
    _xamsEnabled = cs.getSystemPropertyValueAsBoolean("webapp.enableXAMS", Boolean.FALSE);
  }
  
  @SuppressWarnings("unchecked")
public int doAfterBody()
      throws JspException
  {
    if (!_xamsEnabled) return EVAL_BODY_INCLUDE;
    
    StringBuilder partialHTML = new StringBuilder();
    partialHTML.append(DOCTYPE).append(XAMS_START_TAG).append(bodyContent.getString()).append(XAMS_END_TAG);
    SAXBuilder saxBuilder = new SAXBuilder();
    // External entities are switched off so that parsing the body never resolves entity references
    // to outside resources.
    saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    try
    {
      Document document = saxBuilder.build(new StringReader(partialHTML.toString()));
      // getChildren yields only element children, so top-level text between elements is dropped
      // from the output, along with any script elements.
      List<Element> children = document.getRootElement().getChildren();
      XMLOutputter xmlWriter = new XMLOutputter();
      for (Element child : children)
      {
        if (!("script".equalsIgnoreCase(child.getName())))
        {
          // setAttribute replaces any existing style attribute, so an inline style on a top-level
          // element, e.g. color:red, becomes just display:none.
          child.setAttribute("style","display:none");
          bodyContent.getEnclosingWriter().print(xmlWriter.outputString(child));
        }
      }
      
      return SKIP_BODY;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any parse failure, such as an unclosed tag, surfaces as a JspException, and none of the
      // body is written.
      throw new JspException(e);
    }
  }
  
  @Override
  public int doEndTag()
      throws JspException
  {
    if (_xamsEnabled)
    {
      return super.doEndTag();
    }
    else
    {
      return EVAL_BODY_INCLUDE;
    }
  }

  @Override
  public int doStartTag()
      throws JspException
  {
    // BodyTagSupport returns EVAL_BODY_BUFFERED here, so the body is captured for doAfterBody
    // instead of being written directly.
    if (_xamsEnabled)
    {
      return super.doStartTag();
    }
    else
    {
      return EVAL_BODY_INCLUDE;
    }
  }
}
