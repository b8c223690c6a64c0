package com.ralnoro.finserv.creditfraud.fcm.domain;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

/**
 * JiBX binding factory implementation class. (This class is automatically
 * created by the JiBX compiler, and should not be edited or used directly.)
 */
public class JiBX_sendAlertToECMFactory extends BindingFactoryBase implements IBindingFactory {
    /** JiBX factory reference. */
    private static IBindingFactory instance;
    
    /**
     * Constructor.
     */
    private JiBX_sendAlertToECMFactory() {
        // invoke superclass constructor
        super(
            "sendAlertToECM",
            0,
            0,
            getClassList(),
            "com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert|....fcm.domain.Action",
            null,
            "com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMECMAlert_access|......JiBX_sendAlertToECMAction_access",
            new String[] {
                 "",
                 "http://www.w3.org/XML/1998/namespace",
                 "http://www.w3.org/2001/XMLSchema-instance",
                 "urn:SASFraudManagement:ECMI_1_3",
            },
            new String[] {
                 "",
                 "xml",
                 "xsi",
                 null,
            },
            "ecmi|alertAction",
            "\u0005\u0005",
            null,
            "",
            "",
            "",
            "",
            "",
            new String[0]
        );
    }

    /* (non-Javadoc)
     * @see org.jibx.runtime.IBindingFactory#getCompilerVersion()
     */
    @Override
    public int getCompilerVersion() {
        return 196608;
    }

    /* (non-Javadoc)
     * @see org.jibx.runtime.IBindingFactory#getCompilerDistribution()
     */
    @Override
    public String getCompilerDistribution() {
        return "jibx_1_2_5-SNAPSHOT";
    }

    /* (non-Javadoc)
     * @see org.jibx.runtime.IBindingFactory#getTypeIndex(java.lang.String)
     */
    @Override
    public int getTypeIndex(String name) {
        return -1;
    }
    
    /**
     * Get singleton instance of <code>IBindingFactory</code> class.
     * @return implementation instance
     */
    public static IBindingFactory getInstance() {
        if (instance == null) instance = new JiBX_sendAlertToECMFactory();
        return instance;
    }

    /**
     * Get full list of recognized class names.
     * @return names
     */
    private static String getClassList() {
        return 
            "com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert|......ECMTransaction|......ECMTransaction$Field|....fcm.domain.Action|......Alert|......BaseEntityImpl|......JiBX_sendAlertToECMAction_access|......JiBX_sendAlertToECMECMAlert_access|......JiBX_sendAlertToECMFactory|......JiBX_sendAlertToECMMungeAdapter|......Queue|......SystemBlock|......TransactionBlock|.....util.DetailGroup|......DetailProperty";
    }
}
