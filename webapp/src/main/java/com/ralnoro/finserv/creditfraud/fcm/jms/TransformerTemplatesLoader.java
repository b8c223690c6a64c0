package com.ralnoro.finserv.creditfraud.fcm.jms;

import com.ralnoro.finserv.common.util.ClassUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads and supplies the XSLT transformations
 */
public class TransformerTemplatesLoader {

	private static final Log log = LogFactory.getLog(TransformerTemplatesLoader.class);
	
	/* XSL template properties */
	private Properties _transformations = new Properties();
	/**
	 * Start empty so setTemplatesKey and the prefix setters can build the keys in either order.
	 */
	private String _requestTemplatesKey = "";
	private String _responseTemplatesKey = "";

	
	/**
	 * Sets the transformations for the message when sending requests and receiving responses
	 * 
	 * @param transformations the transformations
	 */
	public void setTransformations(Properties transformations) {
		if (transformations != null) {
			// Merged into the existing set; a later call replaces entries with the same key.
			_transformations.putAll(transformations);
		}
		
	} /* end setTransformations() */

	
	/**
	 * Sets the base template key used to derive the request and response template keys.  It
	 * will get appended to both the request and response templates keys.
	 * 
	 * @param templatesKey
	 */
	public void setTemplatesKey(String templatesKey) {
		// Appends rather than replaces, so a second call concatenates. Example: prefix "request"
		// and key "auth" give "request.auth" in either call order. setRequestTemplatesKey or
		// setResponseTemplatesKey afterwards discards the built key.
		_requestTemplatesKey += templatesKey;
		_responseTemplatesKey += templatesKey;
		
	} /* end setTemplatesKey() */

	
	/**
	 * Sets the prefix of the request template key.  It will get prepended to the request
	 * templates key (i.e. "requestTemplatesKeyPrefix.requestTemplatesKey").
	 * 
	 * @param templatesKeyPrefix
	 */
	public void setRequestTemplatesKeyPrefix(String templatesKeyPrefix) {
		_requestTemplatesKey = templatesKeyPrefix + "." + _requestTemplatesKey;
		
	} /* end setRequestTemplatesKeyPrefix() */

	
	/**
	 * Sets the prefix of the response template key.  It will get prepended to the response
	 * templates key (i.e. "responseTemplatesKeyPrefix.responseTemplatesKey").
	 * 
	 * @param templatesKeyPrefix
	 */
	public void setResponseTemplatesKeyPrefix(String templatesKeyPrefix) {
		_responseTemplatesKey = templatesKeyPrefix + "." + _responseTemplatesKey;
		
	} /* end setResponseTemplatesKeyPrefix() */

	
	/**
	 * Sets the transformation key for the request message.
	 * 
	 * @param requestTemplatesKey the templates key
	 */
	public void setRequestTemplatesKey(String requestTemplatesKey) {
		_requestTemplatesKey = requestTemplatesKey;	
	} /* end setRequestTemplatesKey */
	
	/**
	 * Sets the transformation key for the response message.
	 * 
	 * @param responseTemplatesKey the templates key
	 */
	public void setResponseTemplatesKey(String responseTemplatesKey) {
		_responseTemplatesKey = responseTemplatesKey;	
	} /* end setResponseTemplatesKey */
	
	
	/**
	 * Compiles new Templates on every call. A missing key or a stylesheet that fails to compile
	 * returns null, which means no transformation is applied.
	 */
	private Templates getTemplates(String key) {
		/*
		 * Pull out the location of the xslt associated with a key value.
		 */
		String xslt = _transformations.getProperty(key);
		if (xslt != null) {			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			InputStream is = ClassUtil.getResourceAsStream(xslt);
			try {
				Templates tpl = transformerFactory.newTemplates(new StreamSource(is));
				return tpl;
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("No transformations found for '" + key + "'");
		}
		
		return null;
		
	} /* end getTemplates() */
	

	/**
	 * Derives and returns the request templates
	 */
	public Templates getRequestTemplates() {
		return getTemplates(_requestTemplatesKey);
	} /* end getRequestTemplates() */

	
	/**
	 * Derives and returns the response templates
	 */
	public Templates getResponseTemplates() {
		return getTemplates(_responseTemplatesKey);
	} /* end getResponseTemplates() */

	
	
} /* end TransformerTemplatesLoader */
