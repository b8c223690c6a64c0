/*
 * Marshals an Action as an alertAction element: it opens the tag, declares namespace 3 as the
 * default, closes the start tag at once since no attributes follow, and lets the shared adapter
 * write every child before closing.
 */
package com.ralnoro.finserv.creditfraud.ecm.domain;

import com.ralnoro.finserv.creditfraud.fcm.domain.Action;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class JiBX_sendAlertToECMAction_access implements IMarshaller {

    
public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException {
    Action action = (Action)obj;
    ((MarshallingContext)mctx).startTagNamespaces(3, "alertAction", new int[] { 3 }, new String[] { "" }).closeStartContent();
    JiBX_MungeAdapter.JiBX_sendAlertToECM_marshal_1_13(action, (MarshallingContext)mctx);
    ((MarshallingContext)mctx).endTag(3, "alertAction");
}

    
/**
 * Only type 1 counts: isExtension(1) is true, any other value false.
 */
public final boolean isExtension(int type) {
    boolean ret = false;
    switch (type-1) {
    case 0:
        ret = true;
        break;
    }
    return ret;
}

}
