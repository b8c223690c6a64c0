/*
 * Turns one entity result row into a list of named detail groups for iBATIS, and it only reads. A
 * contact group is built from a fixed set of columns and a verification group from a second set.
 * Then groups unmarshalled from the XML in the ENTITY_DETAILS column are appended. An XML group
 * named verification1 is merged into the column-based verification group when that group exists.
 * Other groups whose names start with verification are renamed to plain verification. The two
 * column maps are static and only read.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityWrapper;
import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class IbatisEntityDemographicHandler implements TypeHandlerCallback {

	/**
	 * Maps each result-set column to a property name. Insertion order is kept, so properties come
	 * out in this order, and only columns with a non-null value produce a property.
	 */
	private static final Map<String, String> CONT_PROPERTIES = new LinkedHashMap<String, String>();
	static {
		CONT_PROPERTIES.put("ADDR_LINE_1", "addressLine1");
		CONT_PROPERTIES.put("ADDR_LINE_2", "addressLine2");
		CONT_PROPERTIES.put("ADDR_LINE_3", "addressLine3");
		CONT_PROPERTIES.put("ADDR_LINE_4", "addressLine4");
		CONT_PROPERTIES.put("ADDR_CITY_NAME", "city");
		CONT_PROPERTIES.put("ADDR_CNTRY_NAME", "country");
		CONT_PROPERTIES.put("ADDR_CNTRY_CODE", "countryCode");
		CONT_PROPERTIES.put("EMAIL", "email");
		CONT_PROPERTIES.put("NAME", "fullName");
		CONT_PROPERTIES.put("BUSINESS_NAME", "businessName");
		CONT_PROPERTIES.put("CONTACT_PHONE_1", "phone1");
		CONT_PROPERTIES.put("CONTACT_PHONE_TYPE_1", "phone1Type");
		CONT_PROPERTIES.put("CONTACT_PHONE_2", "phone2");
		CONT_PROPERTIES.put("CONTACT_PHONE_TYPE_2", "phone2Type");
		CONT_PROPERTIES.put("LANG_CODE", "languageCode");
		CONT_PROPERTIES.put("CONTACT_PHONE_3", "phone3");
		CONT_PROPERTIES.put("CONTACT_PHONE_TYPE_3", "phone3Type");
		CONT_PROPERTIES.put("CONTACT_PHONE_4", "phone4");
		CONT_PROPERTIES.put("CONTACT_PHONE_TYPE_4", "phone4Type");
		CONT_PROPERTIES.put("ADDR_POSTAL_CODE", "postalCode");
		CONT_PROPERTIES.put("ADDR_STATE_PROV_CODE", "stateProvinceName");
		CONT_PROPERTIES.put("CONTACT_PHONE_5", "phone5");
		CONT_PROPERTIES.put("CONTACT_PHONE_TYPE_5", "phone5Type");
		CONT_PROPERTIES.put("CONTACT_PHONE_6", "phone6");
		CONT_PROPERTIES.put("CONTACT_PHONE_TYPE_6", "phone6Type");
		CONT_PROPERTIES.put("GMT_OFFSET", "gmtOffset");
	}
	
	/**
	 * Columns for the verification group, read the same way as the contact columns.
	 */
	private static final Map<String, String> VER1_PROPERTIES = new LinkedHashMap<String, String>();
	
	static {
		VER1_PROPERTIES.put("NAME", "fullName");
		VER1_PROPERTIES.put("DATE_OF_BIRTH", "DOB");
		VER1_PROPERTIES.put("VERIFICATION_ID", "PIN");
		VER1_PROPERTIES.put("EMAIL", "email");
	}
	
	public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
		// Writing is not supported, because this handler only builds objects from rows.
		throw new UnsupportedOperationException();
	}

	public Object getResult(ResultGetter getter) throws SQLException {
		List<EntityWrapper.Details> detailsList = new ArrayList<EntityWrapper.Details>();
		ResultSet rs = getter.getResultSet();
		
		// The contact group is always added, even when every column is null and its property list
		// is empty.
		detailsList.add(getContact(rs, CONT_PROPERTIES));
		
		//first, verification results from the "verification" group
		EntityWrapper.Details verification1 = getVerification(rs, VER1_PROPERTIES);
		detailsList.add(verification1);
		
		//second, add everything from the xml
		List<EntityWrapper.Details> dynamicContent = getDynamicContent(rs);
		for (EntityWrapper.Details details : dynamicContent) {
			// For example, XML groups verification1, verification2 and address give this result:
			// verification1's properties join the column-based group, verification2 is renamed
			// verification and appended, and address is appended unchanged. If the columns gave no
			// verification group, verification1 is itself renamed and appended.
			if ("verification1".equals(details.getName()) && verification1 != null) {
				//skip this group, but add its properties to the verification
				verification1.getDetailProperties().addAll(details.getDetailProperties());
			} else {
				if (details.getName().startsWith("verification")) {
					//multiple verification groups into one
					details.setName("verification");
				}
				detailsList.add(details);
			}
		}
		
		return detailsList;
	}
	
	private List<EntityWrapper.Details> getDynamicContent(ResultSet rs) throws SQLException {
		// A null or blank column yields no dynamic groups. An unmarshalling error prints its stack
		// trace and also yields an empty list, so the column-based groups are still returned.
		String xml = rs.getString("ENTITY_DETAILS");
		
		if (StringUtils.isNotBlank(xml)) {
			try {
				XMLSerializer xmlSerializer = getXMLSerializer();
				// The serializer is handed an empty list as the target, and its result is cast to
				// a list of groups.
				return (List<EntityWrapper.Details>)(xmlSerializer.unmarshall(xml, new ArrayList<EntityWrapper.Details>()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return Collections.emptyList();
	}
	
	private EntityWrapper.Details getContact(ResultSet rs, Map<String, String> contact) throws SQLException {
		EntityWrapper.Details details = new EntityWrapper.Details();
		details.setName("contact");
		List<DetailProperty> data = new ArrayList<DetailProperty>();
		
		for (String columnName : contact.keySet()) {
			String name = contact.get(columnName);
			// Each mapped column must be present in the result set, or getString throws an
			// SQLException.
			String value = rs.getString(columnName);
			
			if (value != null) {
				DetailProperty dp = new DetailProperty();
				dp.setName(name);
				dp.setValue(value);
				data.add(dp);
			}
		
		}
		details.setDetailProperties(data);
		return details;
	}
	
	private EntityWrapper.Details getVerification(ResultSet rs, Map<String, String> verification) throws SQLException {
		EntityWrapper.Details details = new EntityWrapper.Details();
		details.setName("verification");
		List<DetailProperty> data = new ArrayList<DetailProperty>();
		
		for (String columnName : verification.keySet()) {
			String name = verification.get(columnName);
			String value = rs.getString(columnName);
			
			if (value != null) {
				DetailProperty dp = new DetailProperty();
				dp.setName(name);
				dp.setValue(value);
				data.add(dp);
			}
		
		}
		// When none of the columns has a value, the method returns null instead of an empty group,
		// and getResult then skips the merge.
		if (data.size() > 0) {
			details.setDetailProperties(data);
			return details;
		} else {
			return null;
		}
	}

	/**
	 * Text values are returned unchanged.
	 */
	public Object valueOf(String value) {
		return value;
	}

	
    /**
     * Get XmlSerializer bean from Application Registry
     * 
     * @return Return XmlSerializer bean
     */
    private static XMLSerializer getXMLSerializer() {
    	// The serializer is looked up in the registry on each unmarshalling call.
    	return (XMLSerializer)(AppRegistryFactory.getAppRegistry().getBean("xmlSerializer"));
    }
}
