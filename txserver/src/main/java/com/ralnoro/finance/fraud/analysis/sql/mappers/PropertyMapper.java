/*
 * MyBatis mapper that returns one fcm_property row, selected by name, where logical_del_ind is
 * '0'.
 */
package com.ralnoro.finance.fraud.analysis.sql.mappers;

import java.util.Map;

import org.apache.ibatis.annotations.Select;

public interface PropertyMapper {

	@Select("SELECT property_id, property_name, property_value from fcm_property where property_name = #{propertyName} and logical_del_ind = '0'")
	public Map<String, String> getPropertyValue(String propertyName);
	
}
