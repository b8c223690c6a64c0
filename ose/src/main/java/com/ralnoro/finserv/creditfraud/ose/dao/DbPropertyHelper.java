/*
 * Writes, deletes and logs rows of a property table through the inherited connection.
 * insertProperty builds the insert SQL from the PropertyTableParams definition, binds one
 * PropColValues into its nine parameters, runs it and then commits. deleteProperty and
 * logProperties filter on the PROPERTY_NAME and PROPERTY_SUB_TYPE columns using
 * DbParams.buildWhere.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DbPropertyHelper extends DbConnectorHelper {

    /**
     * Supplies the insert SQL, whose parameter order prepareInsert must follow.
     */
    public final PropertyTableParams def;

    public DbPropertyHelper(DbParams params, PropertyTableParams def) {
        super(params);
        this.def = def;
    }

    public int deleteProperty(String t, String subTypeName, String propName) {

        // A pair with an empty value is left out, so an empty propName deletes every row of the
        // subtype. When both are empty the where clause is empty.
        String where = params.buildWhere("PROPERTY_NAME", propName, "PROPERTY_SUB_TYPE", subTypeName, null, null);

        int count = deleteRows(t, where);
        return count;

    }

    public void insertProperty(String t, PropColValues info) throws SQLException {

        String stmt = def.buildStmtInsert(t);

        dbInfoStmt(" insert rows ", stmt);

        PreparedStatement s = con.prepareStatement(stmt);
        try {

            // Binds the values on the same statement that is returned, so the reassignment does
            // not change which statement the finally block closes.
            s = prepareInsert(s, info);

            s.executeUpdate();
        } finally {
            s.close();
        }

        // Runs only after a successful execute and close; an exception skips the commit.
        commit();

    }


    /**
     * The description and label columns get PropColValues defaults, and the row is marked
     * editable.
     */
    public void insertProperty(String t, String subTypeName, String propType, String propName, Object propValue) throws SQLException {

        insertProperty(t, new PropColValues(subTypeName, propType, propName, propValue));
    }

    public int logProperties(String t, String subTypeName, String propName, boolean namevalueonly) throws SQLException {
        String where = params.buildWhere("PROPERTY_SUB_TYPE", subTypeName, "PROPERTY_NAME", propName, null, null);

        return logRows(log, t, where, 0, true, false, false, namevalueonly);

    }

    /**
     * Standard prop column mapping.
     */
    public PreparedStatement prepareInsert(PreparedStatement s, PropColValues v) throws SQLException {

        // The positions must match the column order in def.buildStmtInsert. A null value is stored
        // as an empty string, and position 9 records the configured database user.
        s.setString(1, v.vName);
        if (v.vValue != null)
            s.setString(2, v.vValue.toString());
        else
            s.setString(2, "");

        s.setString(5, v.vType);
        s.setString(3, v.vDesc);
        s.setString(4, v.vLabel);
        s.setString(6, v.vSubType);
        s.setString(7, v.vSubTypeLabel);
        s.setString(8, v.vIsEditable);
        s.setString(9, params.dbUser);

        return s;
    }

    /**
     * Description, labels and the editable flag have fixed defaults; only name, value, type and
     * subtype are set per row.
     */
    class PropColValues {
        final String vName;
        final Object vValue;
        final String vType;
        final String vSubType;
        String vDesc = "";
        String vLabel = "";
        String vSubTypeLabel = "";
        String vIsEditable = "1";

        PropColValues(String subTypeName, String propType, String propName, Object propValue) {
            vName = propName;
            vValue = propValue;
            vType = propType;
            vSubType = subTypeName;
        }
    }


}
