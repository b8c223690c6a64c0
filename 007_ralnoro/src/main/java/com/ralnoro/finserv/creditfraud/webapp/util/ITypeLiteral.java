/*
 * Holds shared TypeLiteral constants that name generic map types, so callers can pass a full
 * parameterized type, such as a String-keyed map of MultiOrgNode values, instead of a raw class.
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.util.TypeLiteral;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public interface ITypeLiteral {
    /**
     * Each constant is an anonymous subclass, so its type arguments survive erasure in that
     * class's generic superclass.
     */
    public static final TypeLiteral<HashMap<String, MultiOrgNode>> MAP_SMO =  new TypeLiteral<HashMap<String, MultiOrgNode>>(){};
    public static final TypeLiteral<Map<String, Object>> MAP_SO =  new TypeLiteral<Map<String, Object>>(){};
    public static final TypeLiteral<Map<String, String>> MAP_SS =  new TypeLiteral<Map<String, String>>(){};
    public static final TypeLiteral<Map<String, Date>> MAP_SD =  new TypeLiteral<Map<String, Date>>(){};
    public static final TypeLiteral<HashMap<String, Object>> HASHMAP_SO =  new TypeLiteral<HashMap<String, Object>>(){};
    public static final TypeLiteral<DataTransferMap<String, Object>> DTMSO =  new TypeLiteral<DataTransferMap<String, Object>>(){};
}
