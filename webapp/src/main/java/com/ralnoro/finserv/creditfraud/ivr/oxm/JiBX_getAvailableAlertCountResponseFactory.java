/*
 * Describes the getAvailableAlertCountResponse binding to the JiBX runtime and keeps one shared
 * instance. The position-aligned lists given to the base constructor pair only
 * RootElementContainer with an access marshaller and a root element name,
 * getAvailableAlertCountResponse. java.util.Map is the only other entry with a marshaller class,
 * JibxHashMapper. The URI and prefix arrays form the namespace table that the container's
 * marshaller selects by pushing this class's name, after which it opens the root element at index
 * 3 with an empty prefix.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

public class JiBX_getAvailableAlertCountResponseFactory extends BindingFactoryBase
    implements IBindingFactory 
{

    private JiBX_getAvailableAlertCountResponseFactory() {
        // Every other mapped class, from IVRFulfillment to UpdateAlertResponse, has empty
        // marshaller and element-name slots in this binding.
        super("getAvailableAlertCountResponse", 0, 0, getClassList(), "com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment|.....oxm.util.RootElementContainer|.....domain.IVRAlert|.....oxm.util.AlertIssue|.....domain.IVRAlertAvailability|.....oxm.util.SaveAlertResponse|.......UpdateAlertResponse|java.util.Map-0", null, "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAvailableAlertCountResponseRootElementContainer_access||||||......jibx.JibxHashMapper", new String[] {
            "", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance", "urn:SASFraudManagement:IVR_1_4"
        }, new String[] {
            "", "xml", "xsi", null
        }, "|getAvailableAlertCountResponse|||||", "\001\005\001\001\001\001\001", null, "", "", "", "", "", new String[0]);
    }

    public int getCompilerVersion() {
        return 0x30000;
    }

    public String getCompilerDistribution() {
        return "jibx_1_2_5-SNAPSHOT";
    }

    /**
     * No type names are indexed here, so every call returns -1.
     */
    public int getTypeIndex(String type) {
        return -1;
    }

    /**
     * Because the constructor is private, callers get the factory only through this method, which
     * creates it on first use and reuses it afterwards.
     */
    public static IBindingFactory getInstance() {
        if(m_inst == null)
            m_inst = new JiBX_getAvailableAlertCountResponseFactory();
        return m_inst;
    }

    /**
     * Returns the same class list the other two response factories shown here use.
     */
    private static String getClassList() {
        return "com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty|....ivr.domain.IVRAlert|......IVRAlertAvailability|......IVRFulfillment|......IVRTransaction|......IVRTransaction$Field|.....oxm.JiBX_getAlertsResponseAlertIssue_access|......JiBX_getAlertsResponseFactory|......JiBX_getAlertsResponseIVRAlert_access|......JiBX_getAlertsResponseRootElementContainer_access|......JiBX_getAvailabilityOfAlertsResponseFactory|......JiBX_getAvailabilityOfAlertsResponseIVRAlertAvailability_access|......JiBX_getAvailabilityOfAlertsResponseRootElementContainer_access|......JiBX_getAvailableAlertCountResponseFactory|......JiBX_getAvailableAlertCountResponseRootElementContainer_access|......JiBX_getNewAlertsResponseFactory|......JiBX_getNewAlertsResponseIVRAlert_access|......JiBX_getNewAlertsResponseRootElementContainer_access|......JiBX_getVersionResponseFactory|......JiBX_getVersionResponseRootElementContainer_access|......JiBX_saveAlertsResponseFactory|......JiBX_saveAlertsResponseRootElementContainer_access|......JiBX_saveAlertsResponseSaveAlertResponse_access|......JiBX_sendAutoFulfillmentsResponseFactory|......JiBX_sendAutoFulfillmentsResponseIVRFulfillment_access|......JiBX_sendAutoFulfillmentsResponseMungeAdapter|......JiBX_sendAutoFulfillmentsResponseRootElementContainer_access|......JiBX_updateAlertsResponseFactory|......JiBX_updateAlertsResponseRootElementContainer_access|......JiBX_updateAlertsResponseUpdateAlertResponse_access|......util.AlertIssue|.......RootElementContainer|.......SaveAlertResponse|.......UpdateAlertResponse|.....util.IVRDetailGroupWrapper";
    }

    /**
     * Stored factory, null until the first getInstance call.
     */
    private static IBindingFactory m_inst;
}
