/*
 * Keeps message fields in a map that is read and written by string key; a passed map is used as
 * is, while any other object is wrapped in a BeanMap so that keys address its bean properties.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;

/**
 * Basic message wrapper based on java maps.
 *
 */
public class BaseMapMessageWrapper implements MessageWrapper {

	protected Map _data;

	public BaseMapMessageWrapper() {
		_data = new HashMap();
	}
	
	public BaseMapMessageWrapper(Object data) {
		if (data instanceof Map) {
			_data = (Map) data;
		} else {
			_data = new BeanMap(data);
		}
	}
	
	/** (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.fcm.xml.util.MessageWrapper#getObject()
	 */
	@Override
	public Object getObject() {
		// Unwraps a BeanMap so that callers get the bean itself, not the map view over it.
		if (_data instanceof BeanMap) {
			return ((BeanMap)_data).getBean();
		}
		
		return _data;
	}
	
	protected void set(String key, Object value) {
		_data.put(key, value);
	}
	
	protected Object get(String key) {
		return _data.get(key);
	}

}
