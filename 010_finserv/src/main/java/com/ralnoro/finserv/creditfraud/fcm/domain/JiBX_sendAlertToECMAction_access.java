package com.ralnoro.finserv.creditfraud.fcm.domain;

/**
 * JiBX marshalling object access helpers for class type
 * com.ralnoro.finserv.creditfraud.fcm.domain.Action.
 */
public class JiBX_sendAlertToECMAction_access implements org.jibx.runtime.IMarshaller
{

    public JiBX_sendAlertToECMAction_access() {}

    /** @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object, org.jibx.runtime.IMarshallingContext) */
    public final void marshal(Object obj, org.jibx.runtime.IMarshallingContext ictx)
        throws org.jibx.runtime.JiBXException
    {
        // set up namespace prefixes
        ictx.pushNamespaces("com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMFactory");
        // obj must be an Action, or the cast throws ClassCastException.
        com.ralnoro.finserv.creditfraud.fcm.domain.Action value = (com.ralnoro.finserv.creditfraud.fcm.domain.Action)obj;
        org.jibx.runtime.impl.MarshallingContext ctx = (org.jibx.runtime.impl.MarshallingContext)ictx;
        // start tag output
        ctx.startTagNamespaces(3, "alertAction", new int[] { 3 }, new String[] { "" });
        // The start tag is closed at once because this element has no attributes.
        ctx.closeStartContent();
        // process superclass in concrete binding
        com.ralnoro.finserv.creditfraud.fcm.domain.Action.JiBX_sendAlertToECM_marshal_2_0((com.ralnoro.finserv.creditfraud.fcm.domain.Action)value, ctx);
        // end tag output
        ctx.endTag(3, "alertAction");
        
        // Pairs with the pushNamespaces above. Both must run for the context to stay balanced.
        ictx.popNamespaces();
    }

    /**
     * Check if the named mapping is the one handled by this marshaller.
     * 
     * @param cls
     * @return <code>true</code> if the name is the Action mapping
     */
    public final boolean isExtension(String cls) {
        // Only the exact class name of Action matches.
        if (!cls.equals("com.ralnoro.finserv.creditfraud.fcm.domain.Action")) {
            return false;
        }
        return true;
    }
}
