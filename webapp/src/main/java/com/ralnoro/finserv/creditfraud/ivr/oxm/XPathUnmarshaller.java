/*
 * Unmarshals XML by first copying any Source into a DOM with the inherited transformer, then
 * passing the resulting node to the XPathNodeProcessor given at construction. The processor's
 * return value is the unmarshalled object. A null source or a failed transform yields null instead
 * of an exception.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.XPathNodeProcessor;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.XmlMappingException;
import org.springframework.xml.transform.TransformerObjectSupport;

public class XPathUnmarshaller extends TransformerObjectSupport implements Unmarshaller {

    private static final Log log = LogFactory.getLog(XPathUnmarshaller.class);
    
    private final XPathNodeProcessor _nodeProcessor;
    
    public XPathUnmarshaller(XPathNodeProcessor nodeProcessor) {
        _nodeProcessor = nodeProcessor;
    }
    
    public Object unmarshal(Source request) throws XmlMappingException, IOException {
        if (request != null) {
            // An empty DOMResult lets the transformer build a new DOM node, read afterwards
            // through getNode.
            DOMResult domResult = new DOMResult();
            try {
                transform(request, domResult);
                return _nodeProcessor.processNode(domResult.getNode());
            } catch (TransformerException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Problems encountered transforming request");
                    log.debug(e);
                }
                // Callers must check for null, since the failure is only logged, and only at debug
                // level.
                return null;
            }
        }
        return null;
    }

    public boolean supports(@SuppressWarnings("rawtypes") Class clazz) {
        // Reports support for any class, so the type that comes back depends only on the node
        // processor.
        return true;
    }

}
