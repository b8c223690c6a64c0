/*
 * Looks up a fixed set of identifying properties on an arbitrary bean and registers the non-null
 * ones in the session's SensitiveDataRequestCache. It then writes a one-member JSON object
 * carrying the key the cache returns, so the page holds a key rather than the values themselves.
 * The member is named "relatedDataKey" or "dataKey", and single quotes are used unless double
 * quotes are requested. When every property is null, nothing is cached and "{}" is written.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.webapp.util.JSONEncoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Stores the identifying properties of an entity in the session's SensitiveDataRequestCache
 * and writes the resulting data key as a JSON object.
 */
public class EntityToJSON extends TagSupport {

	private static final long serialVersionUID = 7343918324728523946L;
	
	/**
	 * These names serve both as bean property names and as the keys of the map stored in the
	 * cache.
	 */
	private static final String PROPERTIES[] = { "entityID", "entityType", "parentEntityID", "parentEntityType", "contactID",
			"contactType", "orgNodeName" };
	private Object _entity;
	private boolean _relatedOut;
	private boolean _useDoubleQuotes;


	public EntityToJSON() {
		super();

		init();
	}


	public int doStartTag() throws JspException {
		try {
			String json = expressAsJSON();
			pageContext.getOut().write(json);
		} catch (IOException e) {
			e.toString();
		}
		return 0;
	}


	@Override
	public void release() {
		super.release();
		init();
	}


	private void init() {
		_entity = null;
	}

	
	private String expressAsJSON() throws JspTagException {

		StringBuilder buf = new StringBuilder("{");
		// The cache is taken from session scope only, under
		// SensitiveDataRequestCache.SESSION_NAME.
		SensitiveDataRequestCache cache = (SensitiveDataRequestCache) pageContext.getSession().getAttribute(SensitiveDataRequestCache.SESSION_NAME);
		Map<String, String> sensitiveData = new HashMap<String, String>();
		
		for (int i = 0; i < PROPERTIES.length; i++) {
			String propertyName = PROPERTIES[i];
			String value = getProperty(_entity, propertyName);
			
			if (value != null) {
				sensitiveData.put(PROPERTIES[i], value);
			}
		}
		
		// For example, with one non-null property, default flags and a returned key K, the output
		// is {'dataKey':'K'}. With relatedOut set it becomes {'relatedDataKey':'K'}.
		if (sensitiveData.size() > 0) {
			String quote = (_useDoubleQuotes ? "\"" : "'");
			String dataKey = cache.addSensitiveData(sensitiveData);
			String jsonProperty;
			
			jsonProperty = _relatedOut ? quote + "relatedDataKey" + quote : quote + "dataKey" + quote;
			// The key is JSON-encoded before it is placed between the chosen quotes.
			buf.append(jsonProperty).append(":").append(quote).append(JSONEncoder.encode(dataKey)).append(quote);
		}
			
		buf.append("}");
		return buf.toString();
	}


	private String getProperty(Object o, String name) throws JspTagException {
		try {
			return BeanUtils.getProperty(o, name);
		} catch (Exception e) {
			throw new JspTagException("Object does not support required properties", e);
		}
	}


	public void setEntity(Object entity) {
		_entity = entity;
	}


	public void setRelatedOut(boolean b) {
		_relatedOut = b;
	}


	public void setUseDoubleQuotes(boolean b) {
		_useDoubleQuotes = b;
	}
}
