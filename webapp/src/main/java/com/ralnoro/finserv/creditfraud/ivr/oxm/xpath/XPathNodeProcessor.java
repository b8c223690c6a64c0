package com.ralnoro.finserv.creditfraud.ivr.oxm.xpath;

import org.w3c.dom.Node;

/**
 * Definition for processing an xpath node of the result of XPath query after 
 * a node mapping is done.
 *
 */
public interface XPathNodeProcessor {
	
	// process node and return an appropriate object
	public Object processNode(Node node);

}
