/*
 * Declares conversion of objects to XML, returned as text or written to a Writer, and back from a
 * String or Reader; every method reports failure through the unchecked XMLSerializationException.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml;

import java.io.Reader;
import java.io.Writer;

/**
 * Turns objects into XML and back (implemented with Castor by castor.CastorSerializer).
 */
public interface XMLSerializer {

	String marshall(Object object) throws XMLSerializationException;

	void marshall(Object object, Writer out) throws XMLSerializationException;

	Object unmarshall(String xml) throws XMLSerializationException;

	/**
	 * The container overloads take an extra object with the input; its use is left to the
	 * implementation.
	 */
	Object unmarshall(String xml, Object container) throws XMLSerializationException;

	Object unmarshall(Reader reader) throws XMLSerializationException;

	Object unmarshall(Reader reader, Object container) throws XMLSerializationException;
}
