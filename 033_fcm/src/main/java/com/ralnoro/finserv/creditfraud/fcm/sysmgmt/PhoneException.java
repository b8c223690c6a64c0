package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* ClassName: PhoneException.java<br>
* 
* <p>
* <b>Purpose: <br>
* The PhoneException.java class implements Value Object to insert/delete and update PhoneException
*  Details to database <br>
* </b>
* </p>
* 
*/
public class PhoneException extends IncrementalLoader{
    /**
     * Both fields start as "". Their getters return exactly what was set, untrimmed, and null is
     * returned as null.
     */
    private static final Log log = LogFactory.getLog(PhoneException.class);
    
    private String mexContactPhone1 = "";
    
    
    /**
     * The original value is kept apart from the current one, so both can be held on the same
     * object at once.
     */
    private String origMexContactPhone1 = "";
    
    //DAOInfo for loader classes
    public static String PHONE_TABLE_NAME = "FMX_ME_PHONE";
    

    /**
     * Get method for Original contact phone."
     * @return origMexContactPhone1
     */
    public String getOrigMexContactPhone1() {
        return origMexContactPhone1;
    }

    /**
     * Set method for Orig contact phone
     * @param origMexContactPhone1
     */
    public void setOrigMexContactPhone1(String origMexContactPhone1) {
        this.origMexContactPhone1 = origMexContactPhone1;
    }

    /**
     * Get method for contact phone"
     * @return mexContactPhone1
     */
    public String getMexContactPhone1() {
        return mexContactPhone1;
    }

    /**
     * Set method for contact phone
     * @param mexContactPhone1
     */
    public void setMexContactPhone1(String mexContactPhone1) {
        this.mexContactPhone1 = mexContactPhone1;
    }


}
