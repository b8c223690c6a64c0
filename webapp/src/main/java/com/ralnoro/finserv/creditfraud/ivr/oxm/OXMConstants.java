/*
 * Holds namespace and schema location strings for two versions of the IVR schema, 1_1 and 1_4,
 * plus a classpath path to a schemas resource. The class has only static constants and cannot be
 * instantiated.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

public final class OXMConstants {
    
    public static final String SCHEMAS = "com/ralnoro/finserv/creditfraud/ivr/oxm/ivr.schemas";
    
    public static final String SFM_IVR_NAMESPACE_1_1 = 
                                    "urn:SASFraudManagement:IVR_1_1";
    public static final String SFM_IVR_LOCATION_1_1 = 
                                    "SASFraudManagementIVR_1_1.xsd"; 
    
    /**
     * Joins namespace and file with a single space, the pair format of xsi:schemaLocation, giving
     * "urn:SASFraudManagement:IVR_1_1 SASFraudManagementIVR_1_1.xsd".
     */
    public static final String SFM_IVR_SCHEMA_LOCATION_1_1 = 
        SFM_IVR_NAMESPACE_1_1 + " " + SFM_IVR_LOCATION_1_1;
    
    public static final String SFM_IVR_NAMESPACE = 
                                    "urn:SASFraudManagement:IVR_1_4";
    public static final String SFM_IVR_LOCATION = 
                                    "SASFraudManagementIVR_1_4.xsd"; 
    
    public static final String SFM_IVR_SCHEMA_LOCATION = 
        SFM_IVR_NAMESPACE + " " + SFM_IVR_LOCATION;
    
    
    private OXMConstants() {
        
    }
}
