/*
 * JSP tag that hides an entity's identifying fields behind a cache key. doStartTag calls
 * expressAsJSON, which reads seven named bean properties through getProperty, stores the non-null
 * ones in the session's SensitiveDataRequestCache and writes a one-property object holding only
 * the returned key. setEntity must be called before the tag runs; setRelatedOut and
 * setUseDoubleQuotes pick the property name and the quote character.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.creditfraud.common.util.JSONEncoder;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.beanutils.BeanUtils;

/**
 * This tag implements a way to express a given entity in JSON.
 *  
 */
public class EntityToJSON extends TagSupport {
    private static final long serialVersionUID = 7343918324728523946L;

    /**
     * Property names read from the entity; each also serves as the key in the map given to the
     * cache.
     */
    private static final String[] PROPERTIES = {
        "entityID",
        "entityType",
        "parentEntityID",
        "parentEntityType",
        "contactID",
        "contactType",
        "orgNodeName"};
    
    private Object _entity;
    private boolean _relatedOut;
    private boolean _useDoubleQuotes;
    
    public EntityToJSON() {
        init();
    }

    public int doStartTag() throws JspException {
        try {
            String json = expressAsJSON();
            pageContext.getOut().write(json);
        }
        catch (IOException e) {
            e.toString();
        }
        
        return (SKIP_BODY);
    }

    @Override
    public void release() {
        super.release();
        init();
    }

    /**
     * Only the entity is cleared, so the relatedOut and useDoubleQuotes flags keep their last
     * values on a reused tag instance.
     */
    private void init() {
        _entity = null;
    }
    
    private String expressAsJSON() throws JspTagException {
        StringBuilder buf = new StringBuilder("{");
        SensitiveDataRequestCache cache = (SensitiveDataRequestCache) pageContext.getSession().getAttribute(SensitiveDataRequestCache.SESSION_NAME);
        Map<String,String> sensitiveData = new HashMap<String,String>();
        // A property whose value is null is left out of the map; a property the bean lacks makes
        // getProperty throw a JspTagException.
        for (int i = 0; i < PROPERTIES.length; i++) {
            String propertyName = PROPERTIES[i];
            String value = getProperty(_entity, propertyName);
            if (value != null)
            	sensitiveData.put(PROPERTIES[i], value);
        }
        // When every property is null the cache is never touched and the output is just {}.
        if (sensitiveData.size() > 0) {
        	String quote = (_useDoubleQuotes) ? "\"" : "'";
        	String dataKey = cache.addSensitiveData(sensitiveData);
        	// With relatedOut false and single quotes the output is {'dataKey':'k'}, where k is
        	// the key returned by the cache; with relatedOut true and double quotes it is
        	// {"relatedDataKey":"k"}.
        	String jsonProperty = (_relatedOut) ? quote+"relatedDataKey"+quote : quote+"dataKey"+quote;
        	buf.append(jsonProperty).append(":").append(quote).append(JSONEncoder.encode(dataKey)).append(quote);
        }
        buf.append("}");
        
        return buf.toString();
    }

    private String getProperty(Object o, String name) throws JspTagException {
        try {
            return BeanUtils.getProperty(o, name);
        }
        catch (Exception e) {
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
