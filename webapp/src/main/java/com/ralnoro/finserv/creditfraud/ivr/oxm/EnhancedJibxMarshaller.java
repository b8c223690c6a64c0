/*
 * Replaces the DOM and SAX output paths of Spring's JibxMarshaller so that JiBX writes through the
 * project's DOMWriter and SAXWriter. Each method creates a fresh marshalling context and builds a
 * writer from that context's namespace table and the output target. It installs that writer,
 * marshals the whole object graph as a document, and turns any JiBXException into Spring's
 * unchecked XmlMappingException.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.jibx.DOMWriter;
import com.ralnoro.finserv.creditfraud.ivr.oxm.jibx.SAXWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jibx.runtime.IXMLWriter;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.springframework.oxm.XmlMappingException;
import org.springframework.oxm.jibx.JibxMarshaller;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

public class EnhancedJibxMarshaller extends JibxMarshaller
{
    protected static final Log logger = LogFactory.getLog(EnhancedJibxMarshaller.class);
    
    public EnhancedJibxMarshaller()
    {
        super();
    }
    
    /* (non-Javadoc)
     * @see org.springframework.oxm.jibx.JibxMarshaller#marshalDomNode(java.lang.Object, org.w3c.dom.Node)
     */
    protected void marshalDomNode(Object graph, Node node)
            throws XmlMappingException {
        try {
            // The cast assumes createMarshallingContext returns JiBX's MarshallingContext; any
            // other implementation throws ClassCastException.
            MarshallingContext marshallingContext = (MarshallingContext) createMarshallingContext();
            // The writer gets the context's namespace URIs so that the namespace indexes in tag
            // calls resolve to real URIs. Its output is placed under the given node.
            IXMLWriter domWriter = new DOMWriter(marshallingContext.getNamespaces(),node);
            // The writer must be installed before marshalDocument runs, because marshalling sends
            // all of its output to it.
            marshallingContext.setXmlWriter(domWriter);
            marshallingContext.marshalDocument(graph);
        }
        catch (JiBXException ex) {
            throw convertJibxException(ex, false);
        }
    }
    
    /* (non-Javadoc)
     * @see org.springframework.oxm.jibx.JibxMarshaller#marshalSaxHandlers(java.lang.Object, org.xml.sax.ContentHandler, org.xml.sax.ext.LexicalHandler)
     */
    protected void marshalSaxHandlers(Object object,
            ContentHandler contentHandler, LexicalHandler lexicalHandler)
            throws XmlMappingException {

        try {
            MarshallingContext marshallingContext = (MarshallingContext) createMarshallingContext();
            // Builds the writer from the same namespace table, sending the events to both
            // handlers.
            IXMLWriter saxWriter = new SAXWriter(marshallingContext.getNamespaces(), contentHandler, lexicalHandler);
            marshallingContext.setXmlWriter(saxWriter);
            marshallingContext.marshalDocument(object);
        }
        catch (JiBXException ex) {
            throw convertJibxException(ex, false);
        }
    }
    
}
