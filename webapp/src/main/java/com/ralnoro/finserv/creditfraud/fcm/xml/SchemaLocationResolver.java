package com.ralnoro.finserv.creditfraud.fcm.xml;

/**
 * Builds the schemaLocation pairs ("namespace location ") used to validate messages. The location
 * of a namespace is its last ':'-separated segment with ".xsd" appended (for example
 * "urn:x:FF_2_1" is at "FF_2_1.xsd"); an XmlSchemaEntityResolver maps that name to the schema on
 * the classpath.
 */
public final class SchemaLocationResolver {

	private SchemaLocationResolver() {
	}

	public static String resolveSchemaLocation(String namespace) {
		if (namespace == null || namespace.trim().length() == 0) {
			return "";
		}
		String ns = namespace.trim();
		String name = ns.substring(ns.lastIndexOf(':') + 1);
		return ns + " " + name + ".xsd ";
	}
}
