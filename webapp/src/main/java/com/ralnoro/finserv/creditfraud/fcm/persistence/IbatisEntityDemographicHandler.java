/*
 * Turns one result-set row into a list of Details groups: first a "contact" group built from fixed
 * columns, then a "verification" group built from fixed columns, then any groups unmarshalled from
 * the XML in ENTITY_DETAILS. Both result-set getResult variants ignore their column argument and
 * read the same named columns from the current row. Only reading is supported: the
 * callable-statement variant returns null and setParameter throws.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityWrapper.Details;
import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializer;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

public class IbatisEntityDemographicHandler implements TypeHandler
{
	/* Logger for this class and subclasses */
	private final Log log = LogFactory.getLog( getClass() );

	/**
	 * Keys are result-set column names and values are the property names given to each
	 * DetailProperty; LinkedHashMap keeps insertion order, so properties come out in the order
	 * they are put here.
	 */
	private static final Map<String, String> CONT_PROPERTIES = new LinkedHashMap<String, String>();
	private static final Map<String, String> VER1_PROPERTIES = new LinkedHashMap<String, String>();

	static {
		// NAME and EMAIL also appear in CONT_PROPERTIES, so a row's name and email end up in both
		// the contact and the verification group.
		VER1_PROPERTIES.put("NAME", "fullName");
		VER1_PROPERTIES.put("DATE_OF_BIRTH", "DOB");
		VER1_PROPERTIES.put("VERIFICATION_ID", "PIN");
		VER1_PROPERTIES.put("EMAIL", "email");
		VER1_PROPERTIES.put("DATE_OF_BIRTH_LSTUPDT", "DOBLastUpdateDate");

		CONT_PROPERTIES.put("ADDR_LINE_1","addressLine1");
		CONT_PROPERTIES.put("ADDR_LINE_2","addressLine2");
		CONT_PROPERTIES.put("ADDR_LINE_3","addressLine3");
		CONT_PROPERTIES.put("ADDR_LINE_4","addressLine4");
		CONT_PROPERTIES.put("ADDR_CITY_NAME","city");
		CONT_PROPERTIES.put("ADDR_CNTRY_NAME","country");
		CONT_PROPERTIES.put("ADDR_CNTRY_CODE","countryCode");
		CONT_PROPERTIES.put("EMAIL","email");
		CONT_PROPERTIES.put("NAME","fullName");
		CONT_PROPERTIES.put("BUSINESS_NAME","businessName");
		CONT_PROPERTIES.put("CONTACT_PHONE_1","homePhone1");
		CONT_PROPERTIES.put("CONTACT_PHONE_2","homePhone2");
		CONT_PROPERTIES.put("LANG_CODE","languageCode");
		CONT_PROPERTIES.put("CONTACT_PHONE_3","workPhone1");
		CONT_PROPERTIES.put("CONTACT_PHONE_4","workPhone2");
		CONT_PROPERTIES.put("ADDR_POSTAL_CODE","postalCode");
		CONT_PROPERTIES.put("ADDR_STATE_PROV_CODE","stateProvinceName");
		CONT_PROPERTIES.put("CONTACT_PHONE_5","mobilePhone1");
		CONT_PROPERTIES.put("CONTACT_PHONE_6","mobilePhone2");
		CONT_PROPERTIES.put("GMT_OFFSET","gmtOffset");

		// If the driver returns these last-update columns as Timestamp, getStringValue cuts them
		// down to a yyyy-mm-dd date string.
		CONT_PROPERTIES.put("ADDR_LSTUPDT","addressLastUpdateDate");
		CONT_PROPERTIES.put("CONTACT_PHONE_1_LSTUPDT","homePhone1LastUpdateDate");
		CONT_PROPERTIES.put("CONTACT_PHONE_2_LSTUPDT","homePhone2LastUpdateDate");
		CONT_PROPERTIES.put("CONTACT_PHONE_3_LSTUPDT","workPhone1LastUpdateDate");
		CONT_PROPERTIES.put("CONTACT_PHONE_4_LSTUPDT","workPhone2LastUpdateDate");
		CONT_PROPERTIES.put("CONTACT_PHONE_5_LSTUPDT","mobilePhone1LastUpdateDate");
		CONT_PROPERTIES.put("CONTACT_PHONE_6_LSTUPDT","mobilePhone2LastUpdateDate");
		CONT_PROPERTIES.put("EMAIL_LSTUPDT","emailLastUpdateDate");
	}

	private List<Details> getDynamicContent(ResultSet rs) throws SQLException{

		// A blank or null ENTITY_DETAILS value yields an empty list; an unmarshalling failure is
		// printed and also yields an empty list. A missing column still throws SQLException from
		// getString.
		String xml = rs.getString("ENTITY_DETAILS");
		if(StringUtils.isNotBlank(xml)){
			try {
				XMLSerializer xmlSerializer = getXMLSerializer();
				// The fresh ArrayList is passed as the target the serializer fills; the cast to
				// List<Details> is unchecked.
				return (List<Details>) xmlSerializer.unmarshall(xml, new ArrayList<Details>());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return Collections.<Details>emptyList();
	}

	private Details getContact(ResultSet rs, Map<String, String> contact) throws SQLException
	{
		Details details = new Details();
		details.setName("contact");
		List<DetailProperty> data = new ArrayList<DetailProperty>();
		DetailProperty dp;
		// Columns whose value is null, or whose read failed, are skipped, but the contact group is
		// returned even when it holds no properties.
		for(String columnName : contact.keySet())
		{
			String name = contact.get(columnName);
			String value = getStringValue(rs, columnName);
			if(value != null)
			{
				dp = new DetailProperty();
				dp.setName(name);
				dp.setValue(value);
				data.add(dp);
			}
		}

		details.setDetailProperties( data );
		return details;
	}

	private Details getVerification(ResultSet rs, Map<String, String> verification) throws SQLException
	{
		Details details = new Details();
		details.setName("verification");
		List<DetailProperty> data = new ArrayList<DetailProperty>();
		DetailProperty dp;
		for(String columnName : verification.keySet())
		{
			String name = verification.get(columnName);
			String value = getStringValue(rs, columnName);
			if(value != null)
			{
				dp = new DetailProperty();
				dp.setName(name);
				dp.setValue(value);
				data.add(dp);
			}
		}

		// Unlike getContact, this returns null when no verification column had a value, so
		// getResult's merge step needs the null check.
		if(data.size() > 0){
			details.setDetailProperties( data );
			return details;
		}
		return null;
	}

	public Object valueOf(String value) {
		return value;
	}

	private static XMLSerializer getXMLSerializer() {
		// The serializer bean is looked up from the application registry on every call rather than
		// held in a field.
		return (XMLSerializer)AppRegistryFactory.getAppRegistry().getBean("xmlSerializer");
	}

	private String getStringValue(ResultSet rs, String columnName){
		try {
			Object obj = rs.getObject(columnName);
			// A Timestamp is converted to java.sql.Date, whose toString gives yyyy-mm-dd and drops
			// the time of day; any other type is read as a plain string.
			if(Timestamp.class.isInstance(obj)){
				java.sql.Date date = new java.sql.Date( ( (Timestamp)obj ).getTime() );
				return date.toString();
			}else{
				return rs.getString(columnName);
			}
		} catch (SQLException e) {
			// The error is logged and null is returned, so the caller treats a failed column the
			// same as an empty one.
			log.error("Failed to extract value of column " + columnName,e );
		}

		return null;
	}

	@Override
	public Object getResult(ResultSet rs, String columnLabel) throws SQLException
	{
		Details contact;
		Details verification1;

		List<Details> detailsList = new ArrayList<Details>();

		contact = getContact(rs, CONT_PROPERTIES);
		detailsList.add(contact);

		verification1 = getVerification(rs, VER1_PROPERTIES);
		detailsList.add(verification1);

		List<Details> dynamicContent = getDynamicContent( rs );
		for(Details details : dynamicContent){
			// A dynamic group named exactly "verification1" is merged into the fixed verification
			// group. Otherwise, any name starting with "verification" is renamed to "verification"
			// and appended, so "verification2" becomes a separate "verification" entry.
			// "verification1" is handled the same way when the fixed group is null.
			if("verification1".equals(details.getName()) && verification1 != null){
				verification1.getDetailProperties().addAll( details.getDetailProperties() );
			}else{
				if(details.getName().startsWith("verification")){
					details.setName("verification");
				}
				detailsList.add( details );
			}
		}

		return detailsList;

	}
	/**
	 * Same steps as the label-based variant; columnIndex is not used.
	 */
	@Override
	public Object getResult(ResultSet rs, int columnIndex) throws SQLException
	{
		Details contact;
		Details verification1;

		List<Details> detailsList = new ArrayList<Details>();

		contact = getContact(rs, CONT_PROPERTIES);
		detailsList.add(contact);

		verification1 = getVerification(rs, VER1_PROPERTIES);
		detailsList.add(verification1);

		List<Details> dynamicContent = getDynamicContent( rs );
		for(Details details : dynamicContent){
			if("verification1".equals(details.getName()) && verification1 != null){
				verification1.getDetailProperties().addAll( details.getDetailProperties() );
			}else{
				if(details.getName().startsWith("verification")){
					details.setName("verification");
				}
				detailsList.add( details );
			}
		}

		return detailsList;
	}

	/**
	 * Callable statements yield no demographic data.
	 */
	@Override
	public Object getResult(CallableStatement cs, int columnIndex)
			throws SQLException
		{
			return null;
		}

	/**
	 * Writing this type as a statement parameter is not supported.
	 */
	@Override
	public void setParameter(PreparedStatement ps, int i, Object parameter,
			JdbcType jdbcType) throws SQLException
		{
			throw new UnsupportedOperationException();
		}

}
