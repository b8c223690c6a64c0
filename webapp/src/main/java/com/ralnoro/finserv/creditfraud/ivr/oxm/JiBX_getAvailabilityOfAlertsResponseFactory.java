/*
 * Describes the getAvailabilityOfAlertsResponse binding to the JiBX runtime and keeps a single
 * shared instance. In the position-aligned lists passed to the base constructor,
 * RootElementContainer pairs with its access marshaller and the root name
 * getAvailabilityOfAlertsResponse. IVRAlertAvailability pairs with its own marshaller and the name
 * alert, and java.util.Map uses JibxHashMapper. The access marshallers push this class's name to
 * switch to the URI and prefix table given here. They then open their elements at index 3 with an
 * empty prefix.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

public class JiBX_getAvailabilityOfAlertsResponseFactory extends BindingFactoryBase
    implements IBindingFactory 
{

    private JiBX_getAvailabilityOfAlertsResponseFactory() {
        // IVRAlert and AlertIssue appear as mapped classes, but their marshaller and element slots
        // are empty here, unlike in the getAlertsResponse factory. In this binding the name alert
        // belongs to IVRAlertAvailability instead.
        super("getAvailabilityOfAlertsResponse", 0, 0, getClassList(), "com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment|.....oxm.util.RootElementContainer|.....domain.IVRAlert|.....oxm.util.AlertIssue|.....domain.IVRAlertAvailability|.....oxm.util.SaveAlertResponse|.......UpdateAlertResponse|java.util.Map-0", null, "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailabilityOfAlertsResponseRootElementContainer_access|||......JiBX_getAvailabilityOfAlertsResponseIVRAlertAvailability_access|||......jibx.JibxHashMapper", new String[] {
            "", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance", "urn:SASFraudManagement:IVR_1_4"
        }, new String[] {
            "", "xml", "xsi", null
        }, "|getAvailabilityOfAlertsResponse|||alert||", "\001\005\001\001\005\001\001", null, "", "", "", "", "", new String[0]);
    }

    public int getCompilerVersion() {
        return 0x30000;
    }

    public String getCompilerDistribution() {
        return "jibx_1_2_5-SNAPSHOT";
    }

    /**
     * This factory indexes no type names, so any argument gives -1.
     */
    public int getTypeIndex(String type) {
        return -1;
    }

    /**
     * The private constructor makes this the only entry point. The first call creates the factory
     * and later calls return the stored one.
     */
    public static IBindingFactory getInstance() {
        if(m_inst == null)
            m_inst = new JiBX_getAvailabilityOfAlertsResponseFactory();
        return m_inst;
    }

    /**
     * Returns the same class-name string that the getAlertsResponse and
     * getAvailableAlertCountResponse factories pass.
     */
    private static String getClassList() {
        return "com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty|....ivr.domain.IVRAlert|......IVRAlertAvailability|......IVRFulfillment|......IVRTransaction|......IVRTransaction$Field|.....oxm.JiBX_getAlertsResponseAlertIssue_access|......JiBX_getAlertsResponseFactory|......JiBX_getAlertsResponseIVRAlert_access|......JiBX_getAlertsResponseRootElementContainer_access|......JiBX_getAvailabilityOfAlertsResponseFactory|......JiBX_getAvailabilityOfAlertsResponseIVRAlertAvailability_access|......JiBX_getAvailabilityOfAlertsResponseRootElementContainer_access|......JiBX_getAvailableAlertCountResponseFactory|......JiBX_getAvailableAlertCountResponseRootElementContainer_access|......JiBX_getNewAlertsResponseFactory|......JiBX_getNewAlertsResponseIVRAlert_access|......JiBX_getNewAlertsResponseRootElementContainer_access|......JiBX_getVersionResponseFactory|......JiBX_getVersionResponseRootElementContainer_access|......JiBX_saveAlertsResponseFactory|......JiBX_saveAlertsResponseRootElementContainer_access|......JiBX_saveAlertsResponseSaveAlertResponse_access|......JiBX_sendAutoFulfillmentsResponseFactory|......JiBX_sendAutoFulfillmentsResponseIVRFulfillment_access|......JiBX_sendAutoFulfillmentsResponseMungeAdapter|......JiBX_sendAutoFulfillmentsResponseRootElementContainer_access|......JiBX_updateAlertsResponseFactory|......JiBX_updateAlertsResponseRootElementContainer_access|......JiBX_updateAlertsResponseUpdateAlertResponse_access|......util.AlertIssue|.......RootElementContainer|.......SaveAlertResponse|.......UpdateAlertResponse|.....util.IVRDetailGroupWrapper";
    }

    /**
     * Holds the factory once getInstance has built it; null before that.
     */
    private static IBindingFactory m_inst;
}
