package com.ralnoro.finserv.creditfraud.fcm.jms;

import com.ralnoro.finserv.creditfraud.fcm.xml.SchemaLocationResolver;
import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializer;
import com.ralnoro.finserv.creditfraud.fcm.xml.XmlSchemaValidator;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Transforms the incoming Message objects into String objects and outgoing Objects into String messages.
 * 
 * The incoming Message objects are expected to be XML String objects and can be transformed using XSLT
 * transformations.  The outgoing Objects can be transformed into XML Strings.  The outgoing String
 * objects can be transformed using XSLT transformations too.
 */
public class DefaultMessageConverter implements MessageConverter {
	protected final static Log log = LogFactory.getLog(DefaultMessageConverter.class);
	
	/**
	 * Evaluated once when the class loads, so later log level changes are not reflected; the
	 * methods below call isDebugEnabled directly.
	 */
	protected final static boolean DEBUG = log.isDebugEnabled();
	
	protected boolean _validate;
	private EntityResolver 	_entityResolver;
	protected String 		_schemaLocations;
	
	private Templates _requestTemplates;
	private Templates _responseTemplates;
	
	private XMLSerializer _xs;
	
	
	/**
	 * Sets the transformations for the message when sending requests
	 * 
	 * @param requestTemplates the request templates
	 */
	public void setRequestTemplates(Templates requestTemplates) {
		_requestTemplates = requestTemplates;
	} /* end setRequestTemplates */
	
	/**
	 * Sets the transformations for the message when receiving responses
	 * 
	 * @param responseTemplates the response templates
	 */
	public void setResponseTemplates(Templates responseTemplates) {
		_responseTemplates = responseTemplates;
	} /* end setResponseTemplates */
	
	
	/**
	 * Sets the the XML serializer
	 * 
	 * @param xs the serializer
	 */
	public void setXMLSerializer(XMLSerializer xs) {
		_xs = xs;
	}
	
	/**
	 * Unmarshalls the object from the XML.
	 */
	protected Object unmarshal(String data) {
		// Without a serializer the XML text itself is the result.
		if (_xs != null) {
			return _xs.unmarshall(data);
		}
		else {
			return data;
		}
	} /* end unmarshal */
	
	/**
	 * Marshalls the object into a XML String.
	 */
	protected String marshal(Object object) {
		if (_xs != null) {
			return _xs.marshall(object);
		}
		else if (object instanceof String) {
			return (String) object;
		}
		else if (object != null) {
			return object.toString();
		}
		// Returns null only for a null object when no serializer is set.
		return null;
	} /* end marshal */
	
	
	/**
	 * Sets the flag for turning validation on or off
	 * 
	 * @param validate
	 */
	public void setValidate(boolean validate) {
		_validate = validate;	
	} // end setValidate

	
	
	/**
	 * Transforms the specified XML based on the set of templates
	 * 
	 * @param templates
	 * @param xml
	 */
	private String transform(Templates templates, String xml) {
		// Null templates return the input XML unchanged; a transformation failure is thrown as a
		// MessageConversionException.
		if (templates != null) {
			StringWriter output = new StringWriter();
			try {
				// A new Transformer per call, since a Transformer is not thread-safe while
				// Templates may be shared.
				Transformer transformer = templates.newTransformer();
				transformer.transform(new SAXSource(createXMLReader(), new InputSource(new StringReader(xml))), new StreamResult(output));
				return output.toString();
			} catch (Exception e) {
				throw new MessageConversionException("Unable to transform the message", e);
			}
		}
		return xml;
	} /* end transform() */

	/**
	 * A new reader per call, with external general and parameter entities and external DTD loading
	 * turned off, so parsing a message never fetches outside resources.
	 */
	private static XMLReader createXMLReader() throws ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness is needed for stylesheets to match namespaced elements.
		spf.setNamespaceAware(true);
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return spf.newSAXParser().getXMLReader();
	}
	
	
	/**
	 * Transforms the specified XML if request transformations are present.
	 * 
	 * @param xml
	 */
	protected String transformRequest(String xml) {
		return transform(_requestTemplates, xml);
	}

	/**
	 * Transforms the specified XML if response transformations are present.
	 * 
	 * @param xml
	 */
	protected String transformResponse(String xml) {
		return transform(_responseTemplates, xml);
	}
	
	
	/**
	 * Iterates through all the declared namespaces and resolves the schema to be used
	 * 
	 * @param namespaces
	 */
	public void setNamespaces(List<String> namespaces) {
		// Resolved locations are appended back to back, so any separator must come from the
		// resolver. A null list gives an empty string.
		StringBuilder schemaLocations = new StringBuilder();
		if (namespaces != null) {
			for (String namespace : namespaces) {
				schemaLocations.append(SchemaLocationResolver.resolveSchemaLocation(namespace));
			}
		}
		_schemaLocations = schemaLocations.toString();
	} /* end setNamespaces */
	
	
	protected void validate(String xmlMessage) {
		if (_validate) {
			// Runs only when validation is switched on, and always after transformation, so the
			// schema applies to the transformed XML.
			XmlSchemaValidator.validate(xmlMessage, _entityResolver, _schemaLocations);
		}
	} // end validate

	public void setEntityResolver(EntityResolver entityResolver) {
		_entityResolver = entityResolver;
	} /* end setEntityResolver() */

	
	/**
	 * Incoming order: response transform, then validate, then unmarshal. Any message that is not a
	 * TextMessage is rejected with a JMSException.
	 */
	public final Object fromMessage(Message message) throws JMSException,
			MessageConversionException {
		
		if (message instanceof TextMessage) {
			// get the XML String.
			String text = ((TextMessage) message).getText();
			
			if (log.isDebugEnabled()) {
				log.debug("Receiving Message:\n" + text);
			}

			long st = System.currentTimeMillis();

			text = transformResponse(text);
			
			validate(text);
			
			Object result = unmarshal(text);
			
			long ed = System.currentTimeMillis();
			if (log.isDebugEnabled()) {
				log.debug("Unmarshall duration:  " + (ed - st) + " ms");
			}
			
			return result;
		}
		else {
			throw new JMSException(TextMessage.class.getName() + " is the only message type supported.  Received " + message.getClass().getName());
		}
	} /* end fromMessage */

	public final Message toMessage(Object object, Session session)
			throws JMSException, MessageConversionException {
		
		// Null is rejected up front; marshal would otherwise return null without a serializer.
		if (object == null) {
			throw new MessageConversionException("Null objects cannot be converted");
		}
	
		long st = System.currentTimeMillis();
		
		// Convert to XML String
		String data = null;	
		// Strings skip marshalling even when a serializer is set.
		if (object instanceof String) {
			data = (String) object;
		}
		else {
			data = marshal(object);
		}
	
		// Transform if necessary
		data = transformRequest(data);
		
		// Validation runs on the transformed text, which is exactly what gets sent.
		validate(data);
		
		long ed = System.currentTimeMillis();
		if (log.isDebugEnabled()) {
			log.debug("Marshall duration:  " + (ed - st) + " ms");			
			log.debug("Sending Message:\n" + data);
		}
		
		TextMessage tmessage = session.createTextMessage(data);
		return tmessage;
	} /* end toMessage */

	
} /* end DefaultMessageConverter */
