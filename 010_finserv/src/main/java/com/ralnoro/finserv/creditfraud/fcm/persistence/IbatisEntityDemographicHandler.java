package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityWrapper.Details;
import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializer;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

/**
 *  This class is a TypeHandler for the different pieces in
 *  and entity/demographics object
 *  
 */
public class IbatisEntityDemographicHandler implements TypeHandler {

	/**
	 * Both maps go from result set column name to detail property name. LinkedHashMap keeps
	 * insertion order, so properties come out in the order listed below.
	 */
	private static final Map<String, String> CONT_PROPERTIES;
	private static final Map<String, String> VER1_PROPERTIES;
	
	static {
		VER1_PROPERTIES = new LinkedHashMap<String, String>();
		
		// NAME and EMAIL also appear in CONT_PROPERTIES, so those columns fill both the contact
		// and the verification details.
		VER1_PROPERTIES.put("NAME", "fullName");
        VER1_PROPERTIES.put("DATE_OF_BIRTH", "DOB");
        VER1_PROPERTIES.put("VERIFICATION_ID", "PIN");
        VER1_PROPERTIES.put("EMAIL", "email");
        
        CONT_PROPERTIES = new LinkedHashMap<String, String>();
    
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
	 *  Get the dynamic content associated with an entity/demographic data element
	 *  
	 *  @param rs The result set to translate
	 *  @return the List of {@link Details} related
	 *   to the dynamic content
	 *   @throws SQLException if there is a problem extracting the data from
	 *    the sql database
	 */
	@SuppressWarnings("unchecked")
    private List<Details> getDynamicContent(ResultSet rs) throws SQLException {
		// A null or blank value means no dynamic content. An unmarshalling failure also yields the
		// empty list rather than an exception.
		String xml = rs.getString("ENTITY_DETAILS");
		if (StringUtils.isNotBlank(xml)) {
			try {
				XMLSerializer xmlSerializer = getXMLSerializer();
                return (List<Details>) xmlSerializer.unmarshall(xml, new ArrayList<Details>());
          } catch (Exception e) {
            e.printStackTrace();
          }
		}
		return Collections.emptyList();
	}


	/**
	 *  Get the properties related to the contact details from an SQL result set
	 *  
	 *  @param rs The source sql result set
	 *  @param contact a Map to direct the process 
	 *  @return a {@link Details} object which tells the properties
	 *    defined in the map in the result set
	 *  @throws SQLException if there is a problem extracting the data from the
	 *    sql result set
	 */
    private Details getContact(ResultSet rs, Map<String, String> contact) throws SQLException {
		Details details = new Details();
		details.setName("contact");
		List<DetailProperty> data = new ArrayList<DetailProperty>();
		
		// Columns whose value is null are skipped. The contact Details is returned even when every
		// column is null, with an empty property list.
		for (String columnName : contact.keySet()) {
			String name = contact.get(columnName);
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
	
	/**
	 *  Get the properties related to the verification details from an SQL result set
	 *  
	 *  @param rs The source sql result set
	 *  @param verification a Map to direct the process 
	 *  @return a {@link Details} object which tells the properties
	 *    defined in the map in the result set
	 *  @throws SQLException if there is a problem extracting the data from the
	 *    sql result set
	 */
    private Details getVerification(ResultSet rs, Map<String, String> verification) throws SQLException {
    	Details details = new Details();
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
		// Unlike contact, a verification with no non-null column becomes null rather than an empty
		// entry.
		if (data.size() > 0) {
			details.setDetailProperties(data);
		} else {
			details = null;
		}
		return details;
	}
	
	/**
     * {@inheritDoc}
     */
    public Object valueOf(String s) {
        // The string is returned unchanged.
        return s;
    }

    /**
     *  Return the xml serializer that will serialize the data
     *  
     *  @return the xml serializer used for the serialization
     */
    private static XMLSerializer getXMLSerializer() {
        // The serializer is looked up from the application registry on every call, not kept.
        return (XMLSerializer) AppRegistryFactory.getAppRegistry().getBean("xmlSerializer");
    }

    /**
     * {@inheritDoc}
     */
    public Object getResult(ResultSet rs, String columnLabel) throws SQLException {
        // The column label is not used. The whole row is read through fixed column names, so the
        // result set must contain every column in both maps plus ENTITY_DETAILS, or getString
        // throws SQLException.
        List<Details> detailsList = new ArrayList<Details>();
        
        // contact
        detailsList.add(getContact(rs, CONT_PROPERTIES));
        
        // verification
        Details verification1 = getVerification(rs, VER1_PROPERTIES);
        detailsList.add(verification1);
        
        // dynamic content
        List<Details> dynamicContent = getDynamicContent(rs);
        for (Details details : dynamicContent) {
        	// Only an entry named exactly verification1 is merged, and only when a column-based
        	// verification exists. Its property list is the ArrayList built in getVerification, so
        	// it accepts additions.
        	if ("verification1".equals(details.getName()) && verification1 != null) {
        		// add details to the verification1
        		verification1.getDetailProperties().addAll(details.getDetailProperties());
        	} else {
        		// Any other name starting with verification is renamed to plain verification and
        		// added as its own entry. This includes verification1 when no column-based
        		// verification exists.
        		if (details.getName().startsWith("verification")) {
        			// needs to be verification
        			details.setName("verification");
        		}
        		detailsList.add(details);
        	}
        }
        return detailsList;
    }

    /**
     * {@inheritDoc}
     */
    public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
        // Same assembly as the label-based overload; the column index is ignored as well.
        List<Details> detailsList = new ArrayList<Details>();
        
        // contact
        detailsList.add(getContact(rs, CONT_PROPERTIES));
        
        // verification
        Details verification1 = getVerification(rs, VER1_PROPERTIES);
        detailsList.add(verification1);
        
        // dynamic content
        List<Details> dynamicContent = getDynamicContent(rs);
        for (Details details : dynamicContent) {
        	if ("verification1".equals(details.getName()) && verification1 != null) {
        		// add details to the verification1
        		verification1.getDetailProperties().addAll(details.getDetailProperties());
        	} else {
        		if (details.getName().startsWith("verification")) {
        			// needs to be verification
        			details.setName("verification");
        		}
        		detailsList.add(details);
        	}
        }
        return detailsList;
    }

    /**
     * {@inheritDoc}
     */
    public Object getResult(CallableStatement cs, int columnIndex) throws SQLException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType) throws SQLException {
        // This handler only reads, so any attempt to bind it as a statement parameter fails.
        throw new UnsupportedOperationException();
    }

}
