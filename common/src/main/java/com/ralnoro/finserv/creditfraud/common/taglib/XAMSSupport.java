package com.ralnoro.finserv.creditfraud.common.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;

import java.io.StringReader;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Custom JSP tag to hide content intended to be hidden from screen readers by the XAMS tool
 */
public class XAMSSupport extends BodyTagSupport {

    private static final long serialVersionUID = 4022597017828290323L;

    /**
     * XML knows no HTML entities, so nbsp is declared here; any other HTML-only entity in the body
     * makes the parse fail.
     */
    private static final String DOCTYPE = "<!DOCTYPE xams [<!ENTITY nbsp \"&#160;\">]>";
	private static final String XAMS_START_TAG = "<xams>";
	private static final String XAMS_END_TAG = "</xams>";
	
	private boolean _xamsEnabled = false;
	
	/**
	 * Constructor
	 */
	public XAMSSupport() {
		
		// Retrieve a reference to the application registry
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		
		// retrieve the configuration service
		ConfigurationService cs = (ConfigurationService)appRegistry.getBean("configurationService");
	
		// Read once per tag instance; the second argument is passed as the default when the
		// property is unset.
		_xamsEnabled = cs.getSystemPropertyValueAsBoolean("webapp.enableXAMS", Boolean.valueOf(false));
	}
	
	
	@Override
	public int doEndTag() throws JspException {
		
		int result = Tag.EVAL_BODY_INCLUDE;
		
		if (_xamsEnabled) {
			
			result = super.doEndTag();
		}
		return result;
	}
	
		
	@Override
	public int doStartTag() throws JspException {
		
		// When XAMS is disabled the body is included unchanged
		int result = Tag.EVAL_BODY_INCLUDE;

		if (_xamsEnabled) {
			// BodyTagSupport.doStartTag returns EVAL_BODY_BUFFERED, so the body is captured in
			// bodyContent for doAfterBody instead of being written directly.
			result = super.doStartTag();
		}
		return result;
	}
	
	@Override
	public int doAfterBody() throws JspException {
		
		if (_xamsEnabled == false) {
			return Tag.EVAL_BODY_INCLUDE;
		}
		
		// Create the partial HTML content with DOCTYPE and root element
		// for JDOM support
		StringBuilder partialHTML = new StringBuilder();
		
		// A single root element lets a body with several top-level elements parse as one document.
		partialHTML.append(DOCTYPE)
				   .append(XAMS_START_TAG)
				   .append(bodyContent.getString())
				   .append(XAMS_END_TAG);

		// Parse the content, rejecting external entities
		SAXBuilder saxBuilder = new SAXBuilder();
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Document document = saxBuilder.build(new StringReader(partialHTML.toString()));
			// getChildren returns only direct element children, so text or comments outside an
			// element are not written out.
			List<Element> children = document.getRootElement().getChildren();
			
			XMLOutputter xmlWriter = new XMLOutputter();
			for (Element child : children) {
				// Script elements are neither hidden nor written; every other top-level element
				// gets its style replaced by display:none.
				if("script".equalsIgnoreCase(child.getName()) == false) {
					child.setAttribute("style", "display:none");
					bodyContent.getEnclosingWriter().print(xmlWriter.outputString(child));
				}
			}
				
		} catch (Exception e) {
			e.printStackTrace();
			// A body that is not well-formed XML fails the page rather than being written
			// unchanged.
			throw new JspException(e);
		}

		// Indicate that the parsing output was successfully transferred over to the enclosing
		// writer and the body contents may now be ignored
		return Tag.SKIP_BODY;
	}
	
}
