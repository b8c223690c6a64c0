/*
 * JSP tag that stores an Entity's identifying fields in the SensitiveDataRequestCache and writes
 * the key it receives as plain text. setEntity must be called before doStartTag, which builds the
 * map and hands it to the cache.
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
 * This tag stores the identifying data of an entity in the
 * sensitive data request cache and writes out the key it was stored under.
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
		return (SKIP_BODY);
	}

	@Override
	public void release() {
		super.release();
		init();
	}

    public void setEntity(Entity e) {
        this.entity = e;
    }

	private void init() {
        entity = null;
	}
	
    private String getSensitiveDataKey() throws JspException {
        // findAttribute searches the page, request, session and application scopes in turn.
        SensitiveDataRequestCache cache = (SensitiveDataRequestCache) pageContext.findAttribute(SensitiveDataRequestCache.SESSION_NAME);
        Map<String, String> sensitiveData = new HashMap<String, String>();
        // The entity and its entity and contact types must be non-null, because toString is called
        // on those types.
        sensitiveData.put("entityID", entity.getEntityID());
        sensitiveData.put("entityType", entity.getEntityType().toString());
        // The parent ID and parent type are stored only when the parent type is non-null, so an
        // entity with no parent gives a map of five entries instead of seven.
        if (entity.getParentEntityType() != null) {
            sensitiveData.put("parentEntityID", entity.getParentEntityID());
            sensitiveData.put("parentEntityType", entity.getParentEntityType().toString());
        }
        sensitiveData.put("contactID", entity.getContactID());
        sensitiveData.put("contactType", entity.getContactType().toString());
        sensitiveData.put("orgNodeName", entity.getOrgNodeName());
        return cache.addSensitiveData(sensitiveData);
    }
	
}
