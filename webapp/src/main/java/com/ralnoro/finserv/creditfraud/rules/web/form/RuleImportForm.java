/*
 * Carries the data for a rule import request: the uploaded file, which Struts binds through the
 * importFile property, plus the importing user's id and a file path. The three values are only
 * stored and returned, and toString joins them into one line for logging or debugging.
 */
package com.ralnoro.finserv.creditfraud.rules.web.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
* Form for selecting the file of a rule import.
*/
public class RuleImportForm extends ActionForm
{
	/**
	 * Backs the importFile property and stays null until Struts binds an uploaded file to it.
	 */
	private FormFile myRequestFile = null;
	private String userId;
	private String importFilePath;

	
	public FormFile getImportFile() {

		return (myRequestFile);

	}

	public void setImportFile(FormFile myRequestFile) {

		this.myRequestFile = myRequestFile;

	}
	
	public String getUserId() {
	  return userId;
	}
	
	public void setUserId(String value) {
	  this.userId=value;
	}

	public String getImportFilePath() {
		return importFilePath;
	}

	public void setImportFilePath(String path) {
		importFilePath = path;
	}

	@Override
	public String toString() {
	  // String concatenation calls the FormFile's own toString rather than reading the upload's
	  // content, and any unset field prints as "null".
	  return ("myRequestFile="+myRequestFile+" userId="+userId+ " importFilePath=" + importFilePath);
	}
}
