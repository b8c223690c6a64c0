package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

/**
 * Helper class to format an {@link EntityType} (typesafe enum) as a String
 */
public class EntityTypeConverter {

    /** Prevent instantiation */
    private EntityTypeConverter() {
    }

    /**
     * Format an {@link EntityType} as a String
     * 
     * @param entityType
     * @return
     */
    public static String formatEntityType(EntityType entityType) {
        // A null entity type yields null, not an empty string, so callers must handle null.
        return null == entityType ? null : entityType.getType();
    }
}
