package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.ArrayList;

// contains the List-implementation, plus two additional fields:
// - errorCode: db error code 
// - errorMsg: resource bundle key of a localized status message

@SuppressWarnings({"unchecked"})
public class IncrementalLoaderList extends ArrayList {

	private static final long serialVersionUID = 1L;

	private String errorMsg;
	private String errorCode;
	
	public IncrementalLoaderList() {
		super();
	}
	
	public String getErrorCode() {
		return errorCode;
	}

	// errorCode must not be null. Any code containing "-803" selects the duplicate-record message.
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		
		if (this.errorCode.indexOf("-803") != -1) {
			setErrorMsg("fcm.loaders.duplicateRecord.fmt.txt");
		} else if (!"fcm.loaders.duplicateRecord.fmt.txt".equalsIgnoreCase(getErrorMsg())) { 
			// a duplicate-record message, once set, is not replaced
			setErrorMsg("fcm.loaders.databaseerror.txt");
		}
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	// A null or blank key falls back to the database-error key. So errorMsg is null only if no
	// setter has run yet.
	public void setErrorMsg(String errorMsg) {
		if (StringUtil.isEmptyIgnoreSpace(errorMsg)) {
			errorMsg = "fcm.loaders.databaseerror.txt";
		}
		this.errorMsg = errorMsg;
	}
}
