/*
 * A raw ArrayList of loader records that also carries one error code and a message key derived
 * from it.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.ArrayList;

/**
 * Contains a list of incremental updates.
 */
public class IncrementalLoaderList extends ArrayList {
    private static final long serialVersionUID = 1L;
    private String errorMsg, errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        // A code containing -803 anywhere selects the duplicate-record key. Any other code sets
        // the database-error key unless the duplicate key is already held, so codes -803 then -911
        // leave the duplicate key. A null code throws NullPointerException at indexOf.
        if (this.errorCode.indexOf("-803") != -1)
            setErrorMsg("fcm.loaders.duplicateRecord.txt");
        else if(!"fcm.loaders.duplicateRecord.txt".equalsIgnoreCase(getErrorMsg())) 
            setErrorMsg("fcm.loaders.databaseerror.txt");
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        // A message that StringUtil.isEmptyIgnoreSpace reports as empty is replaced by the
        // database-error key.
        if(StringUtil.isEmptyIgnoreSpace(errorMsg)) errorMsg = "fcm.loaders.databaseerror.txt";      
        this.errorMsg = errorMsg;
    }
}
