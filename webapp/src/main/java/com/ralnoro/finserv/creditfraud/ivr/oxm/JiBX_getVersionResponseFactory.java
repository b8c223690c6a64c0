package com.ralnoro.finserv.creditfraud.ivr.oxm;

public class JiBX_getVersionResponseFactory extends org.jibx.runtime.impl.BindingFactoryBase implements org.jibx.runtime.IBindingFactory {
    
    private static org.jibx.runtime.IBindingFactory m_inst;
    
    private JiBX_getVersionResponseFactory() {
        super("getVersionResponse", 0, 0, 
            getClassList(), 
            "com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment|"+
            ".....oxm.util.RootElementContainer|"+
            ".....domain.IVRAlert|"+
            ".....oxm.util.AlertIssue|"+
            ".....domain.IVRAlertAvailability|"+
            ".....oxm.util.SaveAlertResponse|"+
            ".......UpdateAlertResponse|java.util.Map-0", null, 
            "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getVersionResponseRootElementContainer_access||||||......jibx.JibxHashMapper", 
            new String[] { "", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance", "urn:SASFraudManagement:IVR_1_4" }, 
            new String[] { "", "xml", "xsi", null }, 
            "|getVersionResponse|||||", 
            "\u0001\u0005\u0001\u0001\u0001\u0001\u0001", 
            null, "", "", "", "", "", new String[0]);
    }
    
    public int getCompilerVersion() {
        return 196608;
    }
    
    public String getCompilerDistribution() {
        return "jibx_1_2_5-SNAPSHOT";
    }
    
    public int getTypeIndex(String mapName) {
        return -1;
    }
    
    public static org.jibx.runtime.IBindingFactory getInstance() {
        if (m_inst == null) {
            m_inst = new JiBX_getVersionResponseFactory();
        }
        return m_inst;
    }
    
    private static String getClassList() {
        return "com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty|"+
            "....ivr.domain.IVRAlert|"+
            "......IVRAlertAvailability|"+
            "......IVRFulfillment|"+
            "......IVRTransaction|"+
            "......IVRTransaction$Field|"+
            ".....oxm.JiBX_getAlertsResponseAlertIssue_access|"+
            "......JiBX_getAlertsResponseFactory|"+
            "......JiBX_getAlertsResponseIVRAlert_access|"+
            "......JiBX_getAlertsResponseRootElementContainer_access|"+
            "......JiBX_getAvailabilityOfAlertsResponseFactory|"+
            "......JiBX_getAvailabilityOfAlertsResponseIVRAlertAvailability_access|"+
            "......JiBX_getAvailabilityOfAlertsResponseRootElementContainer_access|"+
            "......JiBX_getAvailableAlertCountResponseFactory|"+
            "......JiBX_getAvailableAlertCountResponseRootElementContainer_access|"+
            "......JiBX_getNewAlertsResponseFactory|"+
            "......JiBX_getNewAlertsResponseIVRAlert_access|"+
            "......JiBX_getNewAlertsResponseRootElementContainer_access|"+
            "......JiBX_getVersionResponseFactory|"+
            "......JiBX_getVersionResponseRootElementContainer_access|"+
            "......JiBX_saveAlertsResponseFactory|"+
            "......JiBX_saveAlertsResponseRootElementContainer_access|"+
            "......JiBX_saveAlertsResponseSaveAlertResponse_access|"+
            "......JiBX_sendAutoFulfillmentsResponseFactory|"+
            "......JiBX_sendAutoFulfillmentsResponseIVRFulfillment_access|"+
            "......JiBX_sendAutoFulfillmentsResponseMungeAdapter|"+
            "......JiBX_sendAutoFulfillmentsResponseRootElementContainer_access|"+
            "......JiBX_updateAlertsResponseFactory|"+
            "......JiBX_updateAlertsResponseRootElementContainer_access|"+
            "......JiBX_updateAlertsResponseUpdateAlertResponse_access|"+
            "......util.AlertIssue|"+
            ".......RootElementContainer|"+
            ".......SaveAlertResponse|"+
            ".......UpdateAlertResponse|"+
            ".....util.IVRDetailGroupWrapper";
    }
}
