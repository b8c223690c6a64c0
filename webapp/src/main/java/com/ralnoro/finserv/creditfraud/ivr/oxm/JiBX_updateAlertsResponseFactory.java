/*
 * Provides the JiBX binding factory for the updateAlertsResponse binding, built once and shared
 * through getInstance. The private constructor passes several tables to BindingFactoryBase: the
 * binding name, the covered class list, the mapped class and marshaller name lists, and the
 * namespace URI and prefix tables. Marshallers such as the UpdateAlertResponse one push this
 * factory's namespaces by its class name before writing. Element calls elsewhere then refer to
 * entries in that table by index.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

/**
 * Binding factory for the updateAlertsResponse binding.
 */
public class JiBX_updateAlertsResponseFactory extends BindingFactoryBase implements IBindingFactory
{
    /**
     * Holds the single instance, which is created on the first getInstance call and returned on
     * every later call.
     */
    private static IBindingFactory m_inst;
    public int getCompilerVersion() { return 196608; }
    public String getCompilerDistribution() { return "jibx_1_2_5-SNAPSHOT"; }
    /**
     * No type names are indexed, so every lookup returns -1.
     */
    public int getTypeIndex(String typeName) { return -1; }
    public static IBindingFactory getInstance() {
        if (m_inst == null) m_inst = new JiBX_updateAlertsResponseFactory();
        return m_inst;
    }
    /**
     * The constructor is private, so instances are obtained only through getInstance.
     */
    private JiBX_updateAlertsResponseFactory() {
        // The namespace URI and prefix arrays are parallel. Index 0 is the empty namespace, and
        // indices 1 and 2 are the standard xml and xsi namespaces. Index 3 has a null prefix and
        // is the namespace every element in these marshallers is written in, declared as the
        // default where startTagNamespaces lists it.
        super("updateAlertsResponse", 0, 0, getClassList(),
          "com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment|.....oxm.util.RootElementContainer|.....domain.IVRAlert|.....oxm.util.AlertIssue|.....domain.IVRAlertAvailability|.....oxm.util.SaveAlertResponse|.......UpdateAlertResponse|java.util.Map-0",
          null,
          "|com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_updateAlertsResponseRootElementContainer_access|||||......JiBX_updateAlertsResponseUpdateAlertResponse_access|......jibx.JibxHashMapper",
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
          "|updateAlertsResponse|||||alert", "\001\005\001\001\001\001\005", null,
          "",
          "",
          "",
          "",
          "",
          new String[] { }
        );
    }
    private static String getClassList() {
        // Returns the pipe-separated list of classes that the binding covers, which the
        // constructor hands to the base class.
        return "com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty|....ivr.domain.IVRAlert|......IVRAlertAvailability|......IVRFulfillment|......IVRItemIdentity|......IVRTransaction|......IVRTransaction$Field|.....oxm.JiBX_getAlertsResponseAlertIssue_access|......JiBX_getAlertsResponseFactory|......JiBX_getAlertsResponseIVRAlert_access|......JiBX_getAlertsResponseRootElementContainer_access|......JiBX_getAvailabilityOfAlertsResponseFactory|......JiBX_getAvailabilityOfAlertsResponseIVRAlertAvailability_access|......JiBX_getAvailabilityOfAlertsResponseRootElementContainer_access|......JiBX_getAvailableAlertCountResponseFactory|......JiBX_getAvailableAlertCountResponseRootElementContainer_access|......JiBX_getNewAlertsResponseFactory|......JiBX_getNewAlertsResponseIVRAlert_access|......JiBX_getNewAlertsResponseRootElementContainer_access|......JiBX_getVersionResponseFactory|......JiBX_getVersionResponseRootElementContainer_access|......JiBX_saveAlertsResponseFactory|......JiBX_saveAlertsResponseRootElementContainer_access|......JiBX_saveAlertsResponseSaveAlertResponse_access|......JiBX_sendAutoFulfillmentsResponseFactory|......JiBX_sendAutoFulfillmentsResponseIVRFulfillment_access|......JiBX_sendAutoFulfillmentsResponseMungeAdapter|......JiBX_sendAutoFulfillmentsResponseRootElementContainer_access|......JiBX_updateAlertsResponseFactory|......JiBX_updateAlertsResponseRootElementContainer_access|......JiBX_updateAlertsResponseUpdateAlertResponse_access|......util.AlertIssue|.......RootElementContainer|.......SaveAlertResponse|.......UpdateAlertResponse|.....service.IVRAlertUpdateWarning|.....util.IVRDetailGroupWrapper";
    }
}
