package com.ralnoro.finserv.creditfraud.fcm.domain;

/**
 * JiBX marshalling/unmarshalling factory implementation.
 */
public class JiBX_sendAlertToECMFactory extends org.jibx.runtime.impl.BindingFactoryBase
    implements org.jibx.runtime.IBindingFactory
{

    /** Static factory instance. */
    private static org.jibx.runtime.IBindingFactory m_inst;

    /**
     * Constructor for the factory instance. This fills in the factory information, then notifies 
     * the base class with all the information required to fill out the binding configuration.
     */
    private JiBX_sendAlertToECMFactory() {
        super("sendAlertToECM", 0, 0, getClassList(),
            "com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert|....fcm.domain.Action",
            null,
            // ECMAlert, Action
            "com.ralnoro.finserv.creditfraud.ecm.domain.JiBX_sendAlertToECMECMAlert_access|....fcm.domain.JiBX_sendAlertToECMAction_access",
            // ECMAlert, Action
            new String[] {
            	"", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance",
            	"urn:SASFraudManagement:ECMI_1_3"
            }, new String[] { "", "xml", "xsi", null },
            "ecmi|alertAction",
            "\u0005\u0005", null, "", "", "", "", "",
            new String[] {}
        );
    }

    /** @return compiler version value */
    public int getCompilerVersion() {
        return 196608;
    }

    /** @return library version value */
    public String getCompilerDistribution() {
        return "jibx_1_2_2";
    }

    /** @see org.jibx.runtime.IBindingFactory#getTypeIndex(java.lang.String) */
    public int getTypeIndex(String uri) {
        return -1;
    }

    /** @return static factory instance */
    public static org.jibx.runtime.IBindingFactory getInstance() {
    	
    	if( m_inst == null ){
    	     m_inst = new JiBX_sendAlertToECMFactory();
    	}
        return m_inst;
        
    }

    /** @return list of factory classes */
    private static String getClassList()  {
        return "com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert|......ECMTransaction|......ECMTransaction$Field|......JiBX_sendAlertToECMECMAlert_access|....fcm.domain.Action|......Alert|......BaseEntityImpl|......JiBX_sendAlertToECMAction_access|......JiBX_sendAlertToECMFactory|......JiBX_sendAlertToECMMungeAdapter|......Queue|......SystemBlock|......TransactionBlock|.....util.DetailGroup|......DetailProperty";
    }
}
