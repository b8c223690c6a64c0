package com.ralnoro.finserv.creditfraud.ivr.oxm;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

public class JiBX_saveAlertsResponseFactory extends BindingFactoryBase implements
        IBindingFactory {
    
    private static IBindingFactory instance;
    
    private JiBX_saveAlertsResponseFactory() {
        super("saveAlertsResponse", 0, 0,
            getClassList(),
            "com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment|.....oxm.util.RootElementContainer|.....domain.IVRAlert|.....oxm.util.AlertIssue|.....domain.IVRAlertAvailability|.....oxm.util.SaveAlertResponse|.......UpdateAlertResponse|java.util.Map-0",
            null,
            "|com.ralnoro.finserv.creditfraud.ivr.oxm.util.JiBX_saveAlertsResponseRootElementContainer_access||||.......JiBX_saveAlertsResponseSaveAlertResponse_access||......jibx.JibxHashMapper",
            new String[] {"", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance", "urn:SASFraudManagement:IVR_1_4" },
            new String[] {"", "xml", "xsi", null },
            "|saveAlertsResponse||||alert|", "\u0001\u0005\u0001\u0001\u0001\u0005\u0001", null,
            "", "", "", "", "", new String[] {  }
        );
    }
    
    public int getCompilerVersion() {
        return 196608;
    }
    
    @SuppressWarnings("unused")
    public String getCompilerDistribution() {
        return "jibx_1_2_2";
    }
    
    public int getTypeIndex(@SuppressWarnings("hiding") String value) {
        return -1;
    }
    
    public static IBindingFactory getInstance() {
        if (instance == null)
            instance = new JiBX_saveAlertsResponseFactory();
        return instance;
    }
    
    @SuppressWarnings("unused")
    private static String getClassList() {
        return "com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty|....ivr.domain.IVRAlert" +
            "|......IVRAlertAvailability|......IVRFulfillment|......IVRTransaction|......IVRTransaction" +
            "$Field|......JiBX_getAlertsResponseIVRAlert_access|......JiBX_getAvailabilityOfAlertsResponseIVRAlertAvailability_access" +
            "|......JiBX_getNewAlertsResponseIVRAlert_access|......JiBX_sendAutoFulfillmentsResponseIVRFulfillment_access" +
            "|.....oxm.JiBX_getAlertsResponseFactory|......JiBX_getAlertsResponseMungeAdapter|......JiBX_getAvailabilityOfAlertsResponseFactory" +
            "|......JiBX_getAvailableAlertCountResponseFactory|......JiBX_getNewAlertsResponseFactory" +
            "|......JiBX_getVersionResponseFactory|......JiBX_saveAlertsResponseFactory|......JiBX_sendAutoFulfillmentsResponseFactory" +
            "|......JiBX_updateAlertsResponseFactory|......util.AlertIssue|.......JiBX_getAlertsResponseAlertIssue_access" +
            "|.......JiBX_getAlertsResponseRootElementContainer_access|.......JiBX_getAvailabilityOfAlertsResponseRootElementContainer_access" +
            "|.......JiBX_getAvailableAlertCountResponseRootElementContainer_access|.......JiBX_getNewAlertsResponseRootElementContainer_access" +
            "|.......JiBX_getVersionResponseRootElementContainer_access|.......JiBX_saveAlertsResponseRootElementContainer_access" +
            "|.......JiBX_saveAlertsResponseSaveAlertResponse_access|.......JiBX_sendAutoFulfillmentsResponseRootElementContainer_access" +
            "|.......JiBX_updateAlertsResponseRootElementContainer_access|.......JiBX_updateAlertsResponseUpdateAlertResponse_access" +
            "|.......RootElementContainer|.......SaveAlertResponse|.......UpdateAlertResponse|.....util.IVRDetailGroupWrapper";
    }
}
