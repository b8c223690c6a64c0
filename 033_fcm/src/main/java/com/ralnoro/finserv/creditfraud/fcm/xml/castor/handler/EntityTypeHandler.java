/*
 * Maps EntityType enum constants to and from their string codes in XML, using a lookup table built
 * once from all enum values.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml.castor.handler;

import com.ralnoro.finserv.creditfraud.common.domain.EntityType;

import java.util.HashMap;
import java.util.Map;

import org.exolab.castor.mapping.GeneralizedFieldHandler;

public class EntityTypeHandler extends GeneralizedFieldHandler {

    private static final Map<String, EntityType> _codeToEntityType = new HashMap<String, EntityType>();

    static {

        for(EntityType type:EntityType.values()) {
            // If two constants share a code, the later one in declaration order overwrites the
            // earlier.
            _codeToEntityType.put(type.getCode(), type);
        }
    }

    public Object convertUponGet(Object value) {

        if (value == null) {
            return null;
        }

        EntityType type = (EntityType) value;

        return type.getCode();
    }

    public Object convertUponSet(Object value) {

        if (value == null) {
            return null;
        }

        // An unknown code, or a value that is not an equal String key, returns null rather than
        // failing.
        return _codeToEntityType.get(value);
    }

    public Class<EntityType> getFieldType() {
        return EntityType.class;
    }




}
