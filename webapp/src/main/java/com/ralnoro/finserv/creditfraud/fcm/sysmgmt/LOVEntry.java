/*
 * Holds one list of values entry: type, code, locale and description, an id, a previous
 * description and locale, and two-byte, three-byte and numeric variants of both type and code, on
 * top of IncrementalLoader state. Static arrays describe a ten-column country grid built from
 * these fields. Every getter except getPrevLovLocale returns its field trimmed, or null when the
 * field is null, while setters store values untrimmed.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * com/ralnoro/finserv/creditfraud/fcm/sysmgmt/LOVEntry bean
 *
 */
public class LOVEntry extends IncrementalLoader  
{
	private static final Logger log = LogManager.getLogger(LOVEntry.class);

    private String lovCode="";
    private String lovType="";
    private String lovLocale="";
    private String lovDesc="";
    private String prevLovDesc = "";
    /**
     * Has no initializer, so it reads 0 until set.
     */
    private long lovId;
    private String twoByteType = "";
    private String threeByteType = "";
    private String numericType = "";
    private String twoByteCode = "";
    private String threeByteCode = "";
    private String numericCode = "";
    private String prevLovLocale = "";
    
    public static String LOV_TABLE_NAME = "FCM_LOV";

    /**
     * The five COUNTRY_LOV arrays are parallel, with ten entries each; index i gives one column's
     * width, visible flag, display type, display name and table column. For example, index 0 is
     * NUMERIC_CODE, shown as an input of width 10 with flag "1" and stored in LOV_CODE. A new
     * column needs an entry at the same index in all five arrays.
     */
    public static int[] COUNTRY_LOV_WIDTH = new int[]{10,20,20,20,20,10,20,20,0,0};
    /**
     * Entries 0 to 4 hold "1" and entries 5 to 9 hold "0"; the last two widths are 0.
     */
    public static String[] COUNTRY_LOV_VISIBLE = new String[]{"1","1","1","1","1","0","0","0","0","0"};
    /**
     * Only index 4, the locale column, uses "select"; every other column is "input".
     */
    public static String[] COUNTRY_LOV_COLUMN_DISPLAY_TYPES = new String[]{"input","input","input","input","select","input","input","input","input","input"};    
    public static String[] COUNTRY_LOV_COLUMN_DISPLAY_NAMES = new String[]{"NUMERIC_CODE","2BYTE_CODE","3BYTE_CODE","LOV_DESC","LOV_LOCALE","NUMERIC_TYPE","2BYTE_TYPE","3BYTE_TYPE","PREV_LOV_DESC","PREV_LOV_LOCALE"};
    /**
     * Several display names share one table column: the three code variants map to LOV_CODE, the
     * three type variants to LOV_TYPE, and PREV_LOV_DESC and PREV_LOV_LOCALE to LOV_DESC and
     * LOV_LOCALE.
     */
    public static String[] COUNTRY_LOV_COLUMN_COL_NAMES = new String[]{"LOV_CODE","LOV_CODE","LOV_CODE","LOV_DESC","LOV_LOCALE","LOV_TYPE","LOV_TYPE","LOV_TYPE","LOV_DESC","LOV_LOCALE"};
   

    public String getLovType() {
        // Trimming happens on read, so a stored " AB " returns "AB" while the field keeps the
        // spaces.
        return lovType!=null?lovType.trim():null;
    }

    public void setLovType(String lovType) {
        this.lovType = lovType;
    }

    public long getLovId() {
        return lovId;
    }

    public void setLovId(long lovId) {
        this.lovId = lovId;
    }

    public String getLovCode() {
        return lovCode!=null?lovCode.trim():null;
    }

    public void setLovCode(String lovCode) {
        this.lovCode = lovCode;
    }

    public String getLovLocale() {
        return lovLocale!=null?lovLocale.trim():null;
    }

    public void setLovLocale(String lovLocale) {
        this.lovLocale = lovLocale;
    }

    public String getLovDesc() {
        return lovDesc!=null?lovDesc.trim():null;
    }

    public void setLovDesc(String lovDesc) {
        this.lovDesc = lovDesc;
    }

    public String getNumericCode() {
        return numericCode!=null?numericCode.trim():null;
    }

    public void setNumericCode(String numericCode) {
        this.numericCode = numericCode;
    }

    public String getNumericType() {
        return numericType!=null?numericType.trim():null;
    }

    public void setNumericType(String numericType) {
        this.numericType = numericType;
    }

    public String getThreeByteCode() {
        return threeByteCode!=null?threeByteCode.trim():null;
    }

    public void setThreeByteCode(String threeByteCode) {
        this.threeByteCode = threeByteCode;
    }

    public String getThreeByteType() {
        return threeByteType!=null?threeByteType.trim():null;
    }

    public void setThreeByteType(String threeByteTYpe) {
        this.threeByteType = threeByteTYpe;
    }

    public String getTwoByteCode() {
        return twoByteCode!=null?twoByteCode.trim():null;
    }

    public void setTwoByteCode(String twoByteCode) {
        this.twoByteCode = twoByteCode;
    }

    public String getTwoByteType() {
        return twoByteType!=null?twoByteType.trim():null;
    }

    public void setTwoByteType(String twoByteType) {
        this.twoByteType = twoByteType;
    }

    public String getPrevLovDesc() {
        return prevLovDesc!=null?prevLovDesc.trim():null;
    }

    public void setPrevLovDesc(String prevLovDesc) {
        this.prevLovDesc = prevLovDesc;
    }

    public String getPrevLovLocale() {
        // Unlike the other getters, this one returns the stored value without trimming.
        return prevLovLocale;
    }

    public void setPrevLovLocale(String prevLovLocale) {
        this.prevLovLocale = prevLovLocale;
    }
 
}
