/*
 * Shared type tokens: each constant is an anonymous TypeLiteral subclass, so its full generic map
 * type is kept in the class signature despite erasure. DAO calls can then be given parameterized
 * result types, as MultiOrgServiceImpl does with MAP_SS.refClass() and MAP_SO.refClass().
 */
package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.util.TypeLiteral;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public interface ITypeLiteral
{
    /**
     * Interface fields are implicitly public static final. The trailing {} on each creates the
     * subclass that records the type argument.
     */
    public static final TypeLiteral<HashMap<String,MultiOrgNode>> MAP_SMO = new TypeLiteral<HashMap<String,MultiOrgNode>>(){};
    public static final TypeLiteral<Map<String,Object>> MAP_SO = new TypeLiteral<Map<String,Object>>(){};
    public static final TypeLiteral<Map<String,String>> MAP_SS = new TypeLiteral<Map<String,String>>(){};
    public static final TypeLiteral<Map<String,Integer>> MAP_SI = new TypeLiteral<Map<String,Integer>>(){};
    public static final TypeLiteral<Map<String,Date>> MAP_SD = new TypeLiteral<Map<String,Date>>(){};
    public static final TypeLiteral<HashMap<String,Object>> HASHMAP_SO = new TypeLiteral<HashMap<String,Object>>(){};
    public static final TypeLiteral<DataTransferMap<Object,Object>> DTMOO = new TypeLiteral<DataTransferMap<Object,Object>>(){};
    public static final TypeLiteral<DataTransferMap<String,Object>> DTMSO = new TypeLiteral<DataTransferMap<String,Object>>(){};
    public static final TypeLiteral<DataTransferMap<String,Boolean>> DTMSB = new TypeLiteral<DataTransferMap<String,Boolean>>(){};
    public static final TypeLiteral<DataTransferMap<String,Number>> DTMSN = new TypeLiteral<DataTransferMap<String,Number>>(){};
}
