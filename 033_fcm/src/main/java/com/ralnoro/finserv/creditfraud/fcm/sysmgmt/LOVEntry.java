package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* ClassName: LOVEntry.java<br>
* 
* <p>
* <b>Purpose: <br>
* The LOVEntry.java class is Value Object to store LOVEntry Details of Entity <br>
* </b>
* </p>
* 
*/
public class LOVEntry extends IncrementalLoader{
    /**
     * The class adds only fields and their accessors to IncrementalLoader. All String fields start
     * as "", so a getter returns "" rather than null until a setter passes null.
     */
    private static final Log log = LogFactory.getLog(LOVEntry.class);
  
    private long lovId;
    
    private String lovCode = "";
    
    private String lovType = "";
    
    private String lovLocale = "";
    
    private String lovDesc = "";
    
    private String prevLovDesc = "";
    
    private String twoByteType = "";
    
    private String threeByteType = "";
    
    private String numericType = "";
    
    private String twoByteCode = "";
    
    private String threeByteCode = "";
    
    private String numericCode = "";
    
    private String prevLovLocale = "";
    
    //DAOInfo for loader classes
    public static String LOV_TABLE_NAME = "FCM_LOV";
    /**
     * The five COUNTRY_LOV arrays are parallel, and index i in each describes the same column. All
     * hold ten entries, so adding, removing or moving a column means changing every array at the
     * same position.
     */
    public static int[] COUNTRY_LOV_WIDTH = {10,20,20,20,20,10,20,20,0,0};
    /**
     * "1" shows a column and "0" hides it. Only the first five entries are visible, and the two
     * PREV entries are the ones with width 0.
     */
    public static String[] COUNTRY_LOV_VISIBLE = {"1","1","1","1","1","0","0","0","0","0"};
    public static String[] COUNTRY_LOV_COLUMN_DISPLAY_TYPES = {"input","input","input","input","select","input","input","input","input","input"};
    public static String[] COUNTRY_LOV_COLUMN_DISPLAY_NAMES = {"NUMERIC_CODE","2BYTE_CODE","3BYTE_CODE","LOV_DESC","LOV_LOCALE","NUMERIC_TYPE","2BYTE_TYPE","3BYTE_TYPE","PREV_LOV_DESC","PREV_LOV_LOCALE"};
    /**
     * Several display names share one table column: the three code entries all map to LOV_CODE,
     * the three type entries to LOV_TYPE, and the PREV entries back to LOV_DESC and LOV_LOCALE.
     */
    public static String[] COUNTRY_LOV_COLUMN_COL_NAMES = {"LOV_CODE","LOV_CODE","LOV_CODE","LOV_DESC","LOV_LOCALE","LOV_TYPE","LOV_TYPE","LOV_TYPE","LOV_DESC","LOV_LOCALE"};
         
    

    /**
     * Get method for LOV type."
     * @return lovType
     */
    public String getLovType() {
        // The setters store values untouched, and the getters trim on the way out. A stored " US "
        // therefore reads back as "US", and a stored null is returned as null.
        return lovType != null ? lovType.trim() : null;
    }

    /**
     * Set method for lov type
     * @param lovType
     */
    public void setLovType(String lovType) {
        this.lovType = lovType;
    }
    
    /**
     * Get method for LOV ID."
     * @return lovId
     */
    public long getLovId() {
        return lovId;
    }

    /**
     * Set method for lovId
     * @param lovId
     */
    public void setLovId(long lovId) {
        this.lovId = lovId;
    }

    /**
     * Get method for lovCode ."
     * @return lovCode
     */
    public String getLovCode() {
        return lovCode != null ? lovCode.trim() : null;
    }

    /**
     * Set method for lov code
     * @param lov code
     */
    public void setLovCode(String lovCode) {
        this.lovCode = lovCode;
    }

    /**
     * Get method for lov Locale ."
     * @return lov Locale
     */
    public String getLovLocale() {
        return lovLocale != null ? lovLocale.trim() : null;
    }

    /**
     * Set method for lov Locale
     * @param lov Locale
     */
    public void setLovLocale(String lovLocale) {
        this.lovLocale = lovLocale;
    }

    /**
     * Get method for lov Desc ."
     * @return lov Desc
     */
    public String getLovDesc() {
        return lovDesc != null ? lovDesc.trim() : null;
    }

    /**
     * Set method for lov Desc
     * @param lov Desc
     */
    public void setLovDesc(String lovDesc) {
        this.lovDesc = lovDesc;
    }

    /**
     * Get method for numeric code ."
     * @return numeric code
     */
    public String getNumericCode() {
        return numericCode != null ? numericCode.trim() : null;
    }

    /**
     * Set method for numeric code
     * @param numeric code
     */
    public void setNumericCode(String numericCode) {
        this.numericCode = numericCode;
    }

    /**
     * Get method for numeric type ."
     * @return numeric type 
     */
    public String getNumericType() {
        return numericType != null ? numericType.trim() : null;
    }

    /**
     * Set method for numeric type
     * @param numeric type
     */
    public void setNumericType(String numericType) {
        this.numericType = numericType;
    }

    /**
     * Get method for 3 byte code ."
     * @return 3 byte code" 
     */
    public String getThreeByteCode() {
        return threeByteCode != null ? threeByteCode.trim() : null;
    }

    /**
     * Set method for 3 byte code
     * @param "3 byte code
     */
    public void setThreeByteCode(String threeByteCode) {
        this.threeByteCode = threeByteCode;
    }

    /**
     * Get method for 3 byte Type ."
     * @return 3 byte Type" 
     */
    public String getThreeByteType() {
        return threeByteType != null ? threeByteType.trim() : null;
    }

    /**
     * Set method for 3 byte Type
     * @param "3 byte Type
     */
    public void setThreeByteType(String threeByteTYpe) {
        this.threeByteType = threeByteTYpe;
    }

    /**
     * Get method for 2 byte code ."
     * @return 2 byte code" 
     */
    public String getTwoByteCode() {
        return twoByteCode != null ? twoByteCode.trim() : null;
    }

    /**
     * Set method for 2 byte code
     * @param "2 byte code
     */
    public void setTwoByteCode(String twoByteCode) {
        this.twoByteCode = twoByteCode;
    }

    /**
     * Get method for 2 byte type ."
     * @return 2 byte type" 
     */
    public String getTwoByteType() {
        return twoByteType != null ? twoByteType.trim() : null;
    }

    /**
     * Set method for 2 byte type
     * @param "2 byte type
     */
    public void setTwoByteType(String twoByteType) {
        this.twoByteType = twoByteType;
    }
    
    /**
     * Get method for previous LOV description."
     * @return prevLovDesc
     */
    public String getPrevLovDesc() {
        return prevLovDesc != null ? prevLovDesc.trim() : null;
    }

    /**
     * Set method for prevLovDesc
     * @param prevLovDesc
     */
    public void setPrevLovDesc(String prevLovDesc) {
        this.prevLovDesc = prevLovDesc;
    }

    /**
     * Get method for previous LOV locale."
     * @return prevLovLocale
     */
    public String getPrevLovLocale() {
        // Unlike the other getters, this one returns the stored value as is, without trimming.
        return prevLovLocale;
    }

    /**
     * Set method for prevLovLocale
     * @param prevLovLocale
     */
    public void setPrevLovLocale(String prevLovLocale) {
        this.prevLovLocale = prevLovLocale;
    }    
}
