/*
 * Registers an Entity's identifying fields in the SensitiveDataRequestCache and writes only the
 * returned data key into the page. Fields are read through typed getters instead of reflection.
 * Parent and contact pairs are included only when their type is present.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * puts the identifying data of an entity into the SensitiveDataRequestCache
 * and writes the resulting data key into the page
 *
 */
public class SensitiveDataRequestCacheSupport extends TagSupport {
	private static final long serialVersionUID = 1L;
	
	private Entity entity;

	public SensitiveDataRequestCacheSupport() {
		super();
		init();
	}
	
	public int doStartTag() throws JspException {

		try {
			pageContext.getOut().write(getSensitiveDataKey());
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
	
	public void setEntity(Entity e){
		entity = e;
		
	}

	private void init() {
		entity = null;
	}
	
	private String getSensitiveDataKey() throws JspException {
		// findAttribute searches page, request, session and application scope in that order, so
		// the first cache found under SESSION_NAME is used.
		SensitiveDataRequestCache cache = (SensitiveDataRequestCache) pageContext.findAttribute(SensitiveDataRequestCache.SESSION_NAME);
		Map<String, String> sensitiveData = new HashMap<String, String>();
		sensitiveData.put("entityID", entity.getEntityID());
		sensitiveData.put("entityType", entity.getEntityType().toString());	
		// A parent's ID and type are stored together, and only when the parent type is non-null;
		// the contact pair follows the same rule.
		if (entity.getParentEntityType() != null) {
			sensitiveData.put("parentEntityID", entity.getParentEntityID());
			sensitiveData.put("parentEntityType", entity.getParentEntityType().toString());
		}
		if (entity.getContactType() != null) {
			sensitiveData.put("contactID", entity.getContactID());
			sensitiveData.put("contactType", entity.getContactType().toString());			
		}			
		// orgNodeName is always put into the map, even when it is null.
		sensitiveData.put("orgNodeName", entity.getOrgNodeName());
		String dataKey = cache.addSensitiveData( sensitiveData);
		return dataKey;	
	}
}
