/*
 * Describes why an uploaded lookup list does not line up with the existing one and builds a
 * localized message for it. The cause can be a differing column name, a differing column data
 * type, or a differing file name. The thrower sets the mismatch type and the fields that type
 * needs through the setters. getLocalizedMessage then picks a resource key by type and fills it
 * from those fields through the application registry's resource bundle helper.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;

import java.util.List;
import java.util.Locale;

/**
 * Signal exception to the UI to display an error message when a new lookup list has columns
 * whose names do not match those of the existing lookup list
 * 
 *
 */
public class LookupListMismatchException extends Exception {

    private static final long serialVersionUID = -149420354808046536L;
    private LookupListColumn expectedColumn;
    private List<LookupListColumn> foundColumns;
    private LookupListColumn foundColumn;
    private String foundFilename;
    private String expectedFilename;
    private LookupListMismatchType type;
    
    public enum LookupListMismatchType {
	MISMATCH_COLUMN_NAME,
	MISMATCH_COLUMN_DATATYPE,
	MISMATCH_FILENAME
    }
    
    
    /**
     * A column-name mismatch needs expectedColumn set, unless foundColumns is null, in which case
     * a no-columns message naming foundFilename is used instead. A data-type mismatch needs both
     * expectedColumn and foundColumn with data types. Any other type, including none set, gives
     * the filename mismatch message.
     */
    public String getLocalizedMessage(Locale locale) {
	ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
        String msg;

        if (type == LookupListMismatchType.MISMATCH_COLUMN_NAME) {
            if (foundColumns == null) {
                ResourceEntry firstEntry = new ResourceEntry("rules.lookupLists.no.cols.to.upload.fmt.txt", new String[] {foundFilename});
                msg = resourceBundleUtil.getString(firstEntry, locale);
            } else {
                ResourceEntry secondEntry = new ResourceEntry("rules.lookupLists.cols.name.mismatch.fmt.txt", new String[] {expectedColumn.getName(), getFoundColumns()});
		msg = resourceBundleUtil.getString(secondEntry, locale);
            }
        } else if (type == LookupListMismatchType.MISMATCH_COLUMN_DATATYPE) {
            // The placeholders are, in order, the column name, the found data type, then the
            // expected data type.
            ResourceEntry thirdEntry = new ResourceEntry("rules.lookupLists.cols.datatype.mismatch.fmt.txt", new String[] {expectedColumn.getName(), foundColumn.getDataType().toString(), expectedColumn.getDataType().toString()});
	    msg = resourceBundleUtil.getString(thirdEntry, locale);
        } else {
            // scenario with differing filenames but same column names
            ResourceEntry fourthEntry = new ResourceEntry("rules.lookupLists.filename.mismatch.fmt.txt", new String[] {expectedFilename, foundFilename});
            msg = resourceBundleUtil.getString(fourthEntry, locale);
        }
        
        return msg;
    }

    public LookupListMismatchException() {
        // default
    }

    public LookupListMismatchException(String message) {
        super(message);
    }

    public LookupListMismatchException(Throwable cause) {
        super(cause);
    }

    public LookupListMismatchException(String message, Throwable cause) {
        super(message);
    }

    public LookupListColumn getFoundColumn() {
        return foundColumn;
    }

    public void setFoundColumn(LookupListColumn newKey) {
        this.foundColumn = newKey;
    }

    /**
     * Joins the found column names, each followed by one space, so columns id and amount give "id
     * amount " with a trailing space. Returns an empty string when no list has been set.
     */
    public String getFoundColumns() {
        if (foundColumns == null) {
            return "";
        }

        StringBuffer columnNames = new StringBuffer();

        for (int ii = 0; ii < foundColumns.size(); ii++) {
            LookupListColumn column = foundColumns.get(ii);
            columnNames.append(column.getName() + " ");
        }

        return columnNames.toString();
    }

    /**
     * The list is kept as given and is read only when the names or the message are built.
     */
    public void setFoundColumns(List<LookupListColumn> newKeys) {
        this.foundColumns = newKeys;
    }

    public LookupListColumn getExpectedColumn() {
        return expectedColumn;
    }

    public void setExpectedColumn(LookupListColumn oldKey) {
        this.expectedColumn = oldKey;
    }

    public String getFoundFilename() {
        return this.foundFilename;
    }

    public void setFoundFilename(String filename) {
        this.foundFilename = filename;
    }

    public String getExpectedFilename() {
        return this.expectedFilename;
    }

    public void setExpectedFilename(String filename) {
        this.expectedFilename = filename;
    }
    
    public void setMismatchType(LookupListMismatchType type) {
	this.type = type;
    }
    
    public LookupListMismatchType getMismatchType() {
	return type;
    }
}
