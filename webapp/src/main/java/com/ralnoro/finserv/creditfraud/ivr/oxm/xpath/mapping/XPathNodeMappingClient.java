package com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.mapping;

import java.util.List;

import org.w3c.dom.Node;

/**
 * The interface for a client of the
 * XPath Field Mapping infrastructure.
 * 
 */
public interface XPathNodeMappingClient
{
    /**
     * Evaluate the request node document and return either
     * a single object or a list (if isCollection is true)
     */
    public Object evaluateNode(Node node);

    /**
     * Evaluate the given node and return a single
     * object.
     */
    public Object evaluateNodeAsObject(
        Node node);

    /**
     * Evaluate the given node and return a list
     * of objects
     */
    public List evaluateNodeAsList(Node node);
}
