/*
 * Extends the base metadata service so that init also loads two lookup tables over the SOR
 * connection, keyed by transaction acronym: the ordered XAMS custom fields, and the rh database
 * table name. The base init runs first. The lookups return null until init has run, and for
 * acronyms that had no rows.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.metadata.MetadataService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Metadata service that also loads the XAMS custom fields and the transaction to table mappings.
 *
 */
public class XAMSMetadataService extends MetadataService {

    public final static String BEAN_NAME = "xamsMetadataService";

    private Map<String, TreeSet<XAMSCustomFieldData>> customFieldsMap;
    private Map<String, String> dbTableMap;

    @Override
    public void init() {
        super.init();
        initXamsCustomFieldsData();
        initDbTableMap();
    }

    private void initDbTableMap() {
        dbTableMap = new HashMap<String, String>();
        // Rows are skipped unless both the acronym and the table name pass the StringUtil checks.
        // Keys and values are trimmed, so getDbTable needs a trimmed acronym, and a later row with
        // the same acronym replaces an earlier one.
        List<Map<String, Object>> tableMappings = _dao.retrieveList("getTransacationTableMappings", new HashMap(), sorconn);
        for (Map<String, Object> tableMap : tableMappings) {
            String tranAcronym = (String) tableMap.get("transaction_acronym");
            if (!StringUtil.isEmptyIgnoreSpace(tranAcronym)) {
                String dbTable = (String) tableMap.get("rh_table_name");
                if (!StringUtil.isEmpty(dbTable)) {
                    dbTableMap.put(tranAcronym.trim(), dbTable.trim());
                }
            }
        }
    }

    private void initXamsCustomFieldsData() {

        customFieldsMap = new HashMap<String, TreeSet<XAMSCustomFieldData>>();

        List<Map<String, Object>> customFields = _dao.retrieveList("getXamsCustomFields", new HashMap(), sorconn);
        for (Map<String, Object> prop : customFields) {
            XAMSCustomFieldData data = new XAMSCustomFieldData(prop);

            // Rows that fail isValid are dropped without any log entry.
            if (data.isValid()) {
                TreeSet<XAMSCustomFieldData> fields = customFieldsMap.get(data.getTransactionAcronym());
                if (fields == null) {
                    //sort based on order column asc
                    fields = new TreeSet<XAMSCustomFieldData>(new Comparator<XAMSCustomFieldData>() {
                        public int compare(XAMSCustomFieldData o1, XAMSCustomFieldData o2) {
                            return (Integer.valueOf(o1.getOrder())).compareTo(Integer.valueOf(o2.getOrder()));
                        }
                    });
                    customFieldsMap.put(data.getTransactionAcronym(), fields);
                }
                fields.add(data);
            }
        }
    }

    /**
     * Returns the stored set itself, so changes made by a caller alter the cached metadata.
     */
    public SortedSet<XAMSCustomFieldData> getCustomFields(String eventAcronym) {
        return customFieldsMap.get(eventAcronym);
    }

    public String getDbTable(String transactionAcronym) {
        return dbTableMap.get(transactionAcronym);
    }

}
