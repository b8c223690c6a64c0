/*
 * An ArrayList of loader records that also carries an error code and a message key derived from
 * that code.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.ArrayList;

public class IncrementalLoaderList extends ArrayList
{
    private static final long serialVersionUID = 1L;
    /**
     * Both are null until set.
     */
    private String errorMsg = null;
    private String errorCode = null;

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Any other code sets the database error key unless the duplicate key is already held, so
     * "-803" then "-911" keeps the duplicate key; a null code throws on indexOf.
     */
    public void setErrorCode(String errorCodes) {
        this.errorCode = errorCodes;
        // error code -803 maps to the duplicate record message
        if (errorCode.indexOf("-803") != -1) {
            this.setErrorMsg("fcm.loaders.duplicateRecord.fmt.txt");
        } else if (!"fcm.loaders.duplicateRecord.fmt.txt".equalsIgnoreCase(this.getErrorMsg()))
            this.setErrorMsg("fcm.loaders.databaseerror.txt");
    }

    public String getErrorMsg() {   
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        if (StringUtil.isEmptyIgnoreSpace(errorMsg)) {
            errorMsg = "fcm.loaders.databaseerror.txt";
        }
        this.errorMsg = errorMsg;
    }
    
}
