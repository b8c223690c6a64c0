package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import java.io.StringReader;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Body tag that, when enabled by the "webapp_enable_xams" system property,
 * parses its body content as XML and writes each top level element back out
 * with a "display:none" style attribute. Top level script elements are not
 * written.
 */
public class XAMSSupport extends BodyTagSupport
{
	private static final long serialVersionUID = 4022597017828290323L;

	private static final String DOCTYPE = "<!DOCTYPE xams [<!ENTITY nbsp \"&#160;\">]>";
	private static final String XAMS_START_TAG = "<xams>";
	private static final String XAMS_END_TAG = "</xams>";
	
	private boolean _xamsEnabled = false;
	
	/**
	 * The property is read once per tag instance. When it is absent the feature stays off.
	 */
	public XAMSSupport()
	{
		ConfigurationService cs = (ConfigurationService) AppRegistryFactory
				.getAppRegistry().getBean("configurationService");
		_xamsEnabled = cs.getSystemPropertyValueAsBoolean(
				"webapp_enable_xams", false);		
	}
	
	@Override
	public int doEndTag() throws JspException {
		return _xamsEnabled ? super.doEndTag() : EVAL_BODY_INCLUDE;
	}	

	@Override
	public int doStartTag() throws JspException 
	{
		return _xamsEnabled ? super.doStartTag() : EVAL_BODY_INCLUDE;
	} 	
	
	
    @Override
    public int doAfterBody() throws JspException 
    {
    	if (!_xamsEnabled) return EVAL_BODY_INCLUDE;
    	
        StringBuilder partialHTML = new StringBuilder();
        // The DOCTYPE declares nbsp so that HTML "&nbsp;" parses as XML. The xams root lets a body
        // with several top-level elements form a single document.
        partialHTML.append(DOCTYPE).append(XAMS_START_TAG).append(bodyContent.getString()).append(XAMS_END_TAG);
        SAXBuilder saxBuilder = new SAXBuilder();
        try 
        {
        	// parse the document
            Document document = saxBuilder.build(new StringReader(partialHTML.toString()));
            // get one level below root, in order to ignore root
            List<Element> children = document.getRootElement().getChildren();
            // Only element children are written. Text and comments between them are dropped.
            XMLOutputter xmlWriter = new XMLOutputter();
            
            // add a style to the child elements
            for (Element child: children) 
            {
            	// skip script tags
            	if ("script".equalsIgnoreCase(child.getName())) continue;
            	
            	// This replaces any style attribute the element already has.
            	child.setAttribute("style", "display:none");
            	bodyContent.getEnclosingWriter().print(xmlWriter.outputString(child));
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            // A body that is not well-formed XML ends up here as a JspException.
            throw new JspException(e);
        }
        // The body is processed only once.
        return SKIP_BODY;
    }	
}
