/*
 * Converts between JMS text messages and Java objects for Spring JMS by passing XML through an
 * optional XSLT transform, optional schema validation and an optional serializer. Outbound,
 * toMessage marshals a non-String object, applies the request templates, validates, and wraps the
 * text in a TextMessage from the caller's session. Inbound, fromMessage reads the text, applies
 * the response templates, validates, and then unmarshals. Each stage passes the text through
 * unchanged when it is not configured: no templates means no transform, validation off means no
 * check, and no serializer means plain strings.
 */
package com.ralnoro.finserv.creditfraud.fcm.jms;

import com.ralnoro.finserv.creditfraud.fcm.xml.SchemaLocationResolver;
import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializer;
import com.ralnoro.finserv.creditfraud.fcm.xml.XmlSchemaValidator;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;
import org.xml.sax.EntityResolver;

public class DefaultMessageConverter implements MessageConverter {
	protected static final Logger log = LogManager.getLogger(DefaultMessageConverter.class);
	protected static final boolean DEBUG = log.isDebugEnabled();
    /**
     * False by default, so no validation happens until setValidate(true) is called.
     */
    protected boolean _validate;
    private EntityResolver _entityResolver;
	/**
	 * Stays null until setNamespaces runs, so validating before then passes a null location string
	 * to the validator.
	 */
	protected String _schemaLocations;
    private Templates _requestTemplates;
    private Templates _responseTemplates;
    private XMLSerializer _xs;
    
    public void setRequestTemplates(Templates requestTemplates) {
        this._requestTemplates = requestTemplates;
    }

    public void setResponseTemplates(Templates responseTemplates) {
        this._responseTemplates = responseTemplates;
    }
    
    public void setXMLSerializer(XMLSerializer xs) {
        this._xs = xs;
    }
    
    /**
     * With no serializer set, fromMessage returns the transformed XML text itself as its result.
     */
    protected Object unmarshal(String data) {
        if (this._xs != null) {
            return this._xs.unmarshall(data);
        } else {
            return data;
        }
    }
    
    /**
     * Without a serializer, non-String objects fall back to toString(); toMessage has already
     * rejected null, so the null branch is not reached from there.
     */
    protected String marshal(Object object) {
        if (this._xs != null) {
            return this._xs.marshall(object);
        } else if (object instanceof String) {
            return (String)object;
        } else if (object != null) {
            return object.toString();
        } else {
            return null;
        }
    }
    
    public void setValidate(boolean validate) {
        this._validate = validate;
    }

    /**
     * A null templates returns the xml unchanged. If the transform throws, a
     * MessageConversionException is thrown. A new Transformer is made per call because a JAXP Transformer may not be shared
     * across threads, while Templates may.
     */
    private String transform(Templates templates, String xml) {
        if (templates != null) {
            StringWriter output = new StringWriter();
            try {
                Transformer transformer = templates.newTransformer();
                transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(output));
                xml = output.toString();
            } catch (Exception e) {
                throw new MessageConversionException("Unable to transform the message", e);
            }
        }
        return xml;
    }

    protected String transformRequest(String xml) {
        return this.transform(this._requestTemplates, xml);
    }

    protected String transformResponse(String xml) {
        return this.transform(this._responseTemplates, xml);
    }

    /**
     * Joins the resolved location of each namespace with no separator added. A null or empty list
     * gives an empty string, not null.
     */
    public void setNamespaces(List<String> namespaces) {
        StringBuilder schemaLocations = new StringBuilder();
        if (namespaces != null) {
            for (String namespace: namespaces) {
                schemaLocations.append(SchemaLocationResolver.resolveSchemaLocation(namespace));
            }
        }
        this._schemaLocations = schemaLocations.toString();
    }

    /**
     * Validation runs after the transform in both directions, so the schema must describe the
     * transformed XML, not the raw payload.
     */
    protected void validate(String xmlMessage) {
        if (this._validate) {
            XmlSchemaValidator.validate(xmlMessage, this._entityResolver, this._schemaLocations);
        }
    }
    
    public void setEntityResolver(EntityResolver entityResolver) {
        this._entityResolver = entityResolver;
    }
    
	/**
	 * Declared final, so subclasses change the conversion only through the protected hooks. The
	 * order is transform, then validate, then unmarshal.
	 */
	public final Object fromMessage(Message message) throws JMSException, MessageConversionException {
        if (message instanceof TextMessage) {
        	String text = ((TextMessage) message).getText();
			if (log.isDebugEnabled()) log.debug("Receiving Message:\n" + text);
            long st = System.currentTimeMillis();
            text = transformResponse(text);
	        validate(text);
            Object result = unmarshal(text);
            long ed = System.currentTimeMillis();
            if (log.isDebugEnabled()) log.debug("Unmarshall duration:  " + (ed - st) + " ms");
            return result;
        } else {
            // Any message that is not a TextMessage is rejected here, before any transform or
            // validation is attempted.
            throw new JMSException(TextMessage.class.getName() + " is the only message type supported.  Received " + message.getClass().getName());
        }
    }
    
    public final Message toMessage(Object object, Session session) throws JMSException, MessageConversionException {
        if (object == null) {
            throw new MessageConversionException("Null objects cannot be converted");
        }
        long st = System.currentTimeMillis();
        String data = null;
        // A String is taken as ready-made XML and skips marshal even when a serializer is set. It
        // still goes through the request transform and validation.
        if (object instanceof java.lang.String) {
            data = (String)object;
        } else {
            data = marshal(object);
        }
        data = this.transformRequest(data);
        validate(data);
        // The measured time covers marshalling, transform and validation, but not creating the JMS
        // message.
        long ed = System.currentTimeMillis();
        if (log.isDebugEnabled()) {
            log.debug("Marshall duration:  " + (ed - st) + " ms");
            log.debug("Sending Message:\n" + data);
        }
        return session.createTextMessage(data);
    }
}
