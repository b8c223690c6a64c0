/*
 * Validates XML by running it through a validating, namespace-aware SAX parser that checks it
 * against the schemas named by the given schemaLocation pairs. The String overload wraps its text
 * in a reader and delegates. Nothing is returned: the method either finishes normally or throws.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validates XML text against the schemas named by schemaLocation pairs; schemas are read through
 * the given entity resolver. Any error or fatal error fails validation with an
 * XMLSerializationException.
 */
public final class XmlSchemaValidator {

	private XmlSchemaValidator() {
	}

	public static void validate(String xml, EntityResolver resolver, String schemaLocations) {
		validate(new StringReader(xml), resolver, schemaLocations);
	}

	public static void validate(Reader xml, EntityResolver resolver, String schemaLocations) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(true);
			// A document that declares any DOCTYPE fails to parse, so only schema validation
			// applies.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURES_VALIDATION_SCHEMA, true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// A null list is passed as empty text, and trimming drops the trailing space that
			// SchemaLocationResolver adds.
			reader.setProperty(XMLConstants.EXTERNAL_SCHEMA_LOCATION,
					schemaLocations == null ? "" : schemaLocations.trim());
			if (resolver != null) {
				reader.setEntityResolver(resolver);
			}
			// DefaultHandler ignores validation errors, so rethrowing makes the first one stop
			// parsing; fatal errors already throw, and warnings are still ignored.
			reader.setErrorHandler(new DefaultHandler() {
				@Override
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			reader.parse(new InputSource(xml));
		} catch (SAXException e) {
			// All three checked failures are wrapped alike, so callers only ever catch
			// XMLSerializationException.
			throw new XMLSerializationException(e);
		} catch (IOException e) {
			throw new XMLSerializationException(e);
		} catch (ParserConfigurationException e) {
			throw new XMLSerializationException(e);
		}
	}
}
