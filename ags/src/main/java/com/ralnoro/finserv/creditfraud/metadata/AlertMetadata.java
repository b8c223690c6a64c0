package com.ralnoro.finserv.creditfraud.metadata;

import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the alert column definitions and the alert data size.
 *
 */
public class AlertMetadata {
    int dataSize;
    List<AlertColDefinition> alertDefs;

    /**
     * Starts with an empty definition list and a dataSize of 0.
     */
    AlertMetadata(BaseDao dao) {
        ServiceFactory.getThreadLocalConnection("sor");

        this.alertDefs = new ArrayList<AlertColDefinition>();
    }

    /**
     * This method will return a list of objects that represent the columns that make up an alert.
     * 
     * @return a list of AlertColDefinition objects.
     */
    public List<AlertColDefinition> getAlertDefinitions() {
        // Returns the stored list itself, so callers' changes show here.
        return this.alertDefs;
    }

    /**
     * This method will return the total calculated binary byte count that is required for the alert
     * 
     * @return the byte count of the alert
     */
    public int getDataSize() {
        return this.dataSize;
    }

}
