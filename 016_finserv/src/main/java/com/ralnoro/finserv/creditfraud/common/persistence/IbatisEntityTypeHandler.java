package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This TypeHandler is intended to be used or extended to process EntityType enums. 
 * It is used by the ORM framework to convert an EntityType into its code and vise-versa.
 */
public class IbatisEntityTypeHandler implements TypeHandlerCallback {
    
	// map used for converting from string codes (loading From db))
	private static Map<String, EntityType> codeToEntityType = new HashMap<String, EntityType>();
	static {
	    // Builds the code lookup once, at class load. If two constants share a code, the later one
	    // wins.
	    for (EntityType e : EntityType.values()) {
	        codeToEntityType.put(e.getCode(), e);
	    }
	}
	
    @Override
    public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
        // The parameter goes through decode, so either a one-character code or a constant name is
        // accepted. An unknown one-character code yields null and fails at getCode.
        EntityType o = decode(parameter.toString());
        setter.setString(o.getCode());
    }

    @Override
    public Object getResult(ResultGetter getter) throws SQLException {
        String s = getter.getString();
        if (s == null) {
            return null;
        }
        return decode(s);
    }

    @Override
    public Object valueOf(String s) {
        return decode(s);
    }

    private EntityType decode(String s) {
        // One-character strings are treated as codes, and an unmatched code returns null. Anything
        // else goes to Enum.valueOf, which throws for unknown names and for null.
        if (s != null && s.length() == 1) {
    	    return codeToEntityType.get(s);
        } else {
        	return EntityType.valueOf(s);
        }
    }  
    
}
