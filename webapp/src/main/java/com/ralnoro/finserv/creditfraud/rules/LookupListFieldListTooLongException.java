package com.ralnoro.finserv.creditfraud.rules;

/**
 * Signal exception to the UI to display an error message when the list of imported column
 * names is too large to fit in the field list
 * 
 *
 */
public class LookupListFieldListTooLongException extends Exception {

    private static final long serialVersionUID = -149420356848080436L;
    
    /**
     * The joined column names that did not fit, and the file they came from. Both stay null unless
     * a constructor or setter fills them.
     */
    private String fieldList;
    private String filename;
    
    public LookupListFieldListTooLongException() {
	// default
    }

    /**
     * The first argument is the file name and the second the field list. The message stays null.
     */
    public LookupListFieldListTooLongException(String name, String fieldList) {
	this.fieldList = fieldList;
	this.filename = name;
    }

    public LookupListFieldListTooLongException(Throwable cause) {
	super(cause);
    }
    
    public LookupListFieldListTooLongException(String message,
	    Throwable cause) {
	super(message, cause);
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @param name the filename to set
     */
    public void setFilename(String name) {
	this.filename = name;
    }

    /**
     * @return the fieldList
     */
    public String getFieldList() {
        return fieldList;
    }

    /**
     * @param fieldList the fieldList to set
     */
    public void setFieldList(String fieldList) {
        this.fieldList = fieldList;
    }
}
