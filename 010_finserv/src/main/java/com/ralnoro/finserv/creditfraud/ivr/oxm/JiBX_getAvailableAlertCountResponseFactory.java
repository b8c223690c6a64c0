package com.ralnoro.finserv.creditfraud.ivr.oxm;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

public class JiBX_getAvailableAlertCountResponseFactory extends BindingFactoryBase implements IBindingFactory
{
    
    //  Static singleton instance.
    
    private static IBindingFactory m_inst;

    /**
     * Get singleton instance.
     */
    public static IBindingFactory getInstance() {
        if (m_inst == null) {
            m_inst  = new JiBX_getAvailableAlertCountResponseFactory();
        }
        return m_inst;
    }

    private static String getClassList() {
        return "com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty|...."
            + "ivr.domain.IVRAlert|......IVRAlertAvailability|......IVRFulf"
            + "illment|......IVRTransaction|......IVRTransaction$Field|......"
            + "JiBX_getAlertsResponseIVRAlert_access|......JiBX_getAvailability"
            + "OfAlertsResponseIVRAlertAvailability_access|......JiBX_getNewAler"
            + "tsResponseIVRAlert_access|......JiBX_sendAutoFulfillmentsRespons"
            + "eIVRFulfillment_access|.....oxm.JiBX_getAlertsResponseFactory|..."
            + "...JiBX_getAlertsResponseMungeAdapter|......JiBX_getAvailability"
            + "OfAlertsResponseFactory|......JiBX_getAvailableAlertCountRespons"
            + "eFactory|......JiBX_getNewAlertsResponseFactory|......JiBX_getVe"
            + "rsionResponseFactory|......JiBX_saveAlertsResponseFactory|......J"
            + "iBX_sendAutoFulfillmentsResponseFactory|......JiBX_updateAlertsRe"
            + "sponseFactory|......util.AlertIssue|.......JiBX_getAlertsRespons"
            + "eAlertIssue_access|.......JiBX_getAlertsResponseRootElementConta"
            + "iner_access|.......JiBX_getAvailabilityOfAlertsResponseRootEleme"
            + "ntContainer_access|.......JiBX_getAvailableAlertCountResponseRoo"
            + "tElementContainer_access|.......JiBX_getNewAlertsResponseRootEle"
            + "mentContainer_access|.......JiBX_getVersionResponseRootElementCo"
            + "ntainer_access|.......JiBX_saveAlertsResponseRootElementContaine"
            + "r_access|.......JiBX_saveAlertsResponseSaveAlertResponse_access|"
            + ".......JiBX_sendAutoFulfillmentsResponseRootElementContainer_acc"
            + "ess|.......JiBX_updateAlertsResponseRootElementContainer_access|"
            + ".......JiBX_updateAlertsResponseUpdateAlertResponse_access|......"
            + ".RootElementContainer|.......SaveAlertResponse|.......UpdateAlert"
            + "Response|.....util.IVRDetailGroupWrapper";
    }

    //  Private constructor for singleton pattern.
    
    private JiBX_getAvailableAlertCountResponseFactory() {
        super ("getAvailableAlertCountResponse",
               0,
               0,
               getClassList(),
               "com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment|....."
               + "oxm.util.RootElementContainer|".concat(".....domain.IVRAlert|.....o"
               + "xm.util.AlertIssue|.....domain.IVRAlertAvailability|....."
               + "oxm.util.SaveAlertResponse|.......UpdateAlertResponse|java.u"
               + "til.Map-0"),
               null,
               "|com.ralnoro.finserv.creditfraud.ivr.oxm.util.JiBX_getAvailableAl"
               + "ertCountResponseRootElementContainer_access||||||......jibx."
               + "JibxHashMapper",
               new String[] {
                    "",
                    "http://www.w3.org/XML/1998/namespace",
                    "http://www.w3.org/2001/XMLSchema-instance",
                    "urn:SASFraudManagement:IVR_1_4"
               },
               new String[] {
                    "",
                    "xml",
                    "xsi",
                    null
               },
               "|getAvailableAlertCountResponse|||||",
               "\u0001\u0005\u0001\u0001\u0001\u0001\u0001",
               null,
               "",
               "",
               "",
               "",
               "",
               new String[] {});
    }
    
    //  Compiler version query.
    
    public int getCompilerVersion() {
        return 196608;
    }

    //  Compiler distribution query.
    
    public String getCompilerDistribution() {
        return "jibx_1_2_2";
    }

    //  Object type mapping lookup.
    
    public int getTypeIndex(String name) {
        return -1;
    }
}
