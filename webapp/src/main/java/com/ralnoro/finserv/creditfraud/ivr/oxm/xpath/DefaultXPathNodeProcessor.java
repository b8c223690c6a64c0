package com.ralnoro.finserv.creditfraud.ivr.oxm.xpath;

import com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.mapping.XPathNodeMappingClient;

import org.w3c.dom.Node;

/**
 * Simple implementation that delegates evaluating XPath to client.
 */
public class DefaultXPathNodeProcessor implements XPathNodeProcessor {
	
	/* the client which handles the evaluation of nodes */
	private XPathNodeMappingClient _client;
	
    /**
     * Set the client object that handles the node evaluation.
     * @param client
     */
	public void setClient(XPathNodeMappingClient client) {
		_client = client;
	}

	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.XPathNodeProcessor#processNode(org.w3c.dom.Node)
	 */
	public Object processNode(Node node) {
		// Returns whatever the client produces. Calling this before setClient throws
		// NullPointerException.
		return _client.evaluateNode(node);
	}

}
