/*
 * Read-only MyBatis type handler that turns one result row into a list of EntityWrapper.Details
 * sections. It builds a "contact" section from fixed address, phone and name columns and a
 * "verification" section from a smaller column set. It then adds sections unmarshalled from XML in
 * the ENTITY_DETAILS column, merging a "verification1" section into the column-based verification
 * section when one exists. The two static maps decide which columns are read and the property name
 * each gets. Parameter writing throws and callable-statement reads give null.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.fcm.util.EntityWrapper;
import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializer;

import java.sql.CallableStatement;
import java.sql.Date;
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

/**
 *
 * TypeHandler implementation to process contact and verification columns
 * and nested types from the ENTITY_DETAILS column
 *
 */
public class IbatisEntityDemographicHandler implements TypeHandler {

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Both maps go from column name to property name; LinkedHashMap keeps insertion order, which
     * becomes the order of the resulting properties. NAME and EMAIL appear in both maps, so those
     * column values land in both sections.
     */
    private static final Map<String, String> CONT_PROPERTIES = new LinkedHashMap<String, String>();
    private static final Map<String, String> VER1_PROPERTIES = new LinkedHashMap<String, String>();

    static {
        // Verification columns are read through getStringValue, so DATE_OF_BIRTH gets date
        // formatting and a failed read drops only that column.
        VER1_PROPERTIES.put("NAME", "fullName");
        VER1_PROPERTIES.put("DATE_OF_BIRTH", "DOB");
        VER1_PROPERTIES.put("VERIFICATION_ID", "PIN");
        VER1_PROPERTIES.put("EMAIL", "email");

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
        CONT_PROPERTIES.put("CONTACT_PHONE_1", "homePhone1");
        CONT_PROPERTIES.put("CONTACT_PHONE_2", "homePhone2");
        CONT_PROPERTIES.put("LANG_CODE", "languageCode");
        CONT_PROPERTIES.put("CONTACT_PHONE_3", "workPhone1");
        CONT_PROPERTIES.put("CONTACT_PHONE_4", "workPhone2");
        CONT_PROPERTIES.put("ADDR_POSTAL_CODE", "postalCode");
        CONT_PROPERTIES.put("ADDR_STATE_PROV_CODE", "stateProvinceName");
        CONT_PROPERTIES.put("CONTACT_PHONE_5", "mobilePhone1");
        CONT_PROPERTIES.put("CONTACT_PHONE_6", "mobilePhone2");
        CONT_PROPERTIES.put("GMT_OFFSET", "gmtOffset");
    }

    private List<EntityWrapper.Details> getDynamicContent(ResultSet rs) throws SQLException {
        // Blank or missing XML yields an empty list; an unmarshalling error prints its stack trace
        // and also yields an empty list, so the column-based sections are still returned.
        String xml = rs.getString("ENTITY_DETAILS");
        if (StringUtils.isNotBlank(xml)) {
            try {
                XMLSerializer xmlSerializer = getXMLSerializer();
                return (List<EntityWrapper.Details>) xmlSerializer.unmarshall(xml, new ArrayList<EntityWrapper.Details>());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return Collections.emptyList();
    }

    /**
     * Always returns a section named "contact", even with no properties; a column missing from the
     * result set makes getString throw, and that SQLException reaches the caller.
     */
    private EntityWrapper.Details getContact(ResultSet rs, Map<String, String> contact) throws SQLException {
        EntityWrapper.Details details = new EntityWrapper.Details();
        details.setName("contact");
        List<DetailProperty> data = new ArrayList<DetailProperty>();
        for (String columnName:contact.keySet()) {
            String name = contact.get(columnName);
            String value = rs.getString(columnName);
            // Null columns are skipped, e.g. a row with only ADDR_CITY_NAME set yields a single
            // "city" property.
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
     * Unlike getContact, this returns null when no verification column has a value.
     */
    private EntityWrapper.Details getVerification(ResultSet rs, Map<String, String> verification) throws SQLException {
        EntityWrapper.Details details = new EntityWrapper.Details();
        details.setName("verification");
        List<DetailProperty> data = new ArrayList<DetailProperty>();
        for (String columnName:verification.keySet()) {
            String name = verification.get(columnName);
            String value = getStringValue(rs, columnName);
            if (value != null) {
                DetailProperty dp = new DetailProperty();
                dp.setName(name);
                dp.setValue(value);
                data.add(dp);
            }
        }
        if (data.size() > 0) {
            details.setDetailProperties(data);
            return details;
        } else {
            return null;
        }
    }

    /**
     * Returns the given string unchanged.
     */
    public Object valueOf(String value) {
        return value;
    }

    /**
     * Looked up from the application registry on each call.
     */
    private static XMLSerializer getXMLSerializer() {
        return (XMLSerializer) AppRegistryFactory.getAppRegistry().getBean(
                "xmlSerializer");
    }

    private String getStringValue(ResultSet rs, String columnName) {
        try {
            // A DATE_OF_BIRTH that arrives as a Timestamp loses its time of day and is rendered by
            // java.sql.Date.toString as yyyy-mm-dd in the JVM default time zone; any other type
            // falls through to getString.
            if("DATE_OF_BIRTH".equals(columnName)){
                Object obj = rs.getObject(columnName);

                if (Timestamp.class.isInstance(obj)) {
                    Date date = new Date(((Timestamp)obj).getTime());
                    return date.toString();
                }
            }

            return rs.getString(columnName);

        } catch (SQLException e) {
            // Logged and mapped to null, which getVerification treats as an absent value.
            log.error("Failed to extract value of column " + columnName, e);

            return null;
        }
    }

    /**
     * The label is not used; the row is read by fixed column names. The verification section is
     * added even when it is null, so the second list element can be null.
     */
    public Object getResult(ResultSet rs, String columnLabel) throws SQLException {
        final List<EntityWrapper.Details> detailsList = new ArrayList<EntityWrapper.Details>();
        detailsList.add(getContact(rs, CONT_PROPERTIES));
        EntityWrapper.Details verification1 = getVerification(rs, VER1_PROPERTIES);
        detailsList.add(verification1);
        List<EntityWrapper.Details> dynamicContent = getDynamicContent(rs);
        for (EntityWrapper.Details details : dynamicContent) {
            // A dynamic "verification1" section is merged into the column-based one when that
            // exists. Otherwise it, like any section whose name starts with "verification", is
            // renamed to plain "verification" and appended, e.g. "verification2" becomes a second
            // "verification" entry.
            if ("verification1".equals(details.getName()) && verification1 != null) {
                // Add extra properties from the dynamic verification1 to verification1
                verification1.getDetailProperties().addAll(details.getDetailProperties());
            } else {
                if (details.getName().startsWith("verification")) {
                    details.setName("verification");
                }
                detailsList.add(details);
            }
        }
        return detailsList;
    }

    /**
     * Same steps as the label overload; the column index is not used.
     */
    public Object getResult(ResultSet rs, int columnIndex) throws SQLException {
        final List<EntityWrapper.Details> detailsList = new ArrayList<EntityWrapper.Details>();
        detailsList.add(getContact(rs, CONT_PROPERTIES));
        EntityWrapper.Details verification1 = getVerification(rs, VER1_PROPERTIES);
        detailsList.add(verification1);
        List<EntityWrapper.Details> dynamicContent = getDynamicContent(rs);
        for (EntityWrapper.Details details : dynamicContent) {
            if ("verification1".equals(details.getName()) && verification1 != null) {
                // Add extra properties from the dynamic verification1 to verification1
                verification1.getDetailProperties().addAll(details.getDetailProperties());
            } else {
                if (details.getName().startsWith("verification")) {
                    details.setName("verification");
                }
                detailsList.add(details);
            }
        }
        return detailsList;
    }

    public Object getResult(CallableStatement cs, int columnIndex) throws SQLException {
        // Stored-procedure outputs are not mapped by this handler, so the result is always null.
        return null;
    }

    public void setParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType) throws SQLException {
        // Writing parameters is not supported, so this handler can only read.
        throw new UnsupportedOperationException();
    }

}
