package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* ClassName: PinCodeException.java<br>
* 
* <p>
* <b>Purpose: <br>
* The PinCodeException.java class implements Value Object to insert/delete 
* and update PinCodeException Details to database <br>
* </b>
* </p>
* 
*/
public class PinCodeException extends IncrementalLoader{
    /**
     * The verification id and its type each come as a current and original pair. All four start as
     * "".
     */
    private static final Log log = LogFactory.getLog(PinCodeException.class);
    
    private String mexVerificationId = "";
    private String origMexVerificationId = "";
    private String mexVerificationIdType = "";
    private String origMexVerificationIdType = "";
    
    //DAOInfo for the Loader Classes
    
    public static String PIN_TABLE_NAME = "FMX_ME_VID";
    
 
    

    /**
     * Get method for pin Code type."
     * @return mexVerificationIdType
     */
    public String getMexVerificationIdType() {
        // These getters return the stored value unchanged: no trimming, and null stays null.
        return mexVerificationIdType;
    }

    /**
     * Set method for pin Code type
     * @param mexVerificationIdType
     */
    public void setMexVerificationIdType(String mexVerificationIdType) {
        this.mexVerificationIdType = mexVerificationIdType;
    }
    
    /**
     * Get method for  PIN Code"
     * @return mexVerificationId
     */
    public String getMexVerificationId() {
        return mexVerificationId;
    }

    /**
     * Set method for Pin Code
     * @param mexVerificationId
     */
    public void setMexVerificationId(String mexVerificationId) {
        this.mexVerificationId = mexVerificationId;
    }

    /**
     * Get method for Original PIN Code."
     * @return origMexVerificationId
     */
    public String getOrigMexVerificationId() {
        return origMexVerificationId;
    }

    /**
     * Set method for Orig PIN Code
     * @param origmexVerificationId
     */
    public void setOrigMexVerificationId(String origmexVerificationId) {
        this.origMexVerificationId = origmexVerificationId;
    }

    /**
     * Get method for Original PIN Code type."
     * @return origMexVerificationIdType
     */
    public String getOrigMexVerificationIdType() {
        return origMexVerificationIdType;
    }

    /**
     * Set method for Orig PIN Code type
     * @param origMexVerificationIdType
     */
    public void setOrigMexVerificationIdType(String origMexVerificationIdType) {
        this.origMexVerificationIdType = origMexVerificationIdType;
    }
}
