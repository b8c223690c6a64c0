/*
 * Writes collections for the getAlertsResponse binding as repeated elements in namespace index 3.
 * A list of transactions becomes transaction elements, and a list of fields becomes field
 * elements. A list of maps becomes verification elements, each holding its map's DetailProperty
 * values as item elements. For these, marshal_1_2 calls marshal_1_1, which passes the map's values
 * to marshal_1_0. Each method pushes its collection on the context's object stack before it
 * iterates and pops it afterwards, keeping the stack balanced for its caller.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public abstract class JiBX_getAlertsResponseMungeAdapter
{
    /**
     * Every element must be a DetailProperty, or the cast throws ClassCastException. An empty
     * collection writes nothing, not even a wrapper element.
     */
    public static void JiBX_getAlertsResponse_marshal_1_0(Collection item, MarshallingContext ctx) throws JiBXException {
        
        ctx.pushObject(item);
        
        //  content from value item
        
        for (Iterator iter1 = item.iterator(); iter1.hasNext();) {
            DetailProperty value0 = (DetailProperty) iter1.next();
            // The start tag is left open on purpose so that DetailProperty can write its
            // attributes into it.
            ctx.startTagNamespaces(3, "item", new int[] { 3 }, new String[] { "" });
            DetailProperty.JiBX_getAlertsResponse_marshalAttr_1_0(value0, ctx);
            // This must follow the attribute call and come before any child content. Once the tag
            // is closed, no more attributes can be added.
            ctx.closeStartContent();
            
            //  content from class com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty
            
            DetailProperty.JiBX_getAlertsResponse_marshal_1_0(value0, ctx);
            ctx.endTag(3, "item");
        }
        ctx.popObject();
    }

    /**
     * Writes only the map's values, in the map's own iteration order, and never its keys. For
     * example, a map holding two DetailProperty values gives two item elements.
     */
    public static void JiBX_getAlertsResponse_marshal_1_1(Map item, MarshallingContext ctx) throws JiBXException {
        
        ctx.pushObject(item);
        
        //  content from value item
        
        JiBX_getAlertsResponse_marshal_1_0(item.values(), ctx);
        ctx.popObject();
    }

    public static void JiBX_getAlertsResponse_marshal_1_2(List item, MarshallingContext ctx) throws JiBXException {
        
        ctx.pushObject(item);
        
        //  content from value item
        
        for (Iterator iter1 = item.iterator(); iter1.hasNext();) {
            Map value0 = (Map) iter1.next();
            // A verification element carries no attributes, so its start tag is closed right away,
            // unlike item and field.
            ctx.startTagNamespaces(3, "verification", new int[] { 3 }, new String[] { "" }).closeStartContent();
            
            //  content from class java.util.Map
            
            JiBX_getAlertsResponse_marshal_1_1(value0, ctx);
            ctx.endTag(3, "verification");
        }
        ctx.popObject();
    }

    public static void JiBX_getAlertsResponse_marshal_1_3(List item, MarshallingContext ctx) throws JiBXException {
        
        ctx.pushObject(item);
        
        //  content from value item
        
        for (Iterator iter1 = item.iterator(); iter1.hasNext();) {
            // Each element must be an IVRTransaction.Field. As with item, its attributes go in
            // between opening the tag and closeStartContent.
            IVRTransaction.Field value0 = (IVRTransaction.Field) iter1.next();
            ctx.startTagNamespaces(3, "field", new int[] { 3 }, new String[] { "" });
            IVRTransaction.Field.JiBX_getAlertsResponse_marshalAttr_1_0(value0, ctx);
            ctx.closeStartContent();
            
            //  content from class com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction$Field
            
            IVRTransaction.Field.JiBX_getAlertsResponse_marshal_1_0(value0, ctx);
            ctx.endTag(3, "field");
        }
        ctx.popObject();
    }

    public static void JiBX_getAlertsResponse_marshal_1_4(List item, MarshallingContext ctx) throws JiBXException {
        
        ctx.pushObject(item);
        
        //  content from value item
        
        for (Iterator iter1 = item.iterator(); iter1.hasNext();) {
            // A transaction has no attributes, so its whole body comes from IVRTransaction's own
            // content writer.
            IVRTransaction value0 = (IVRTransaction) iter1.next();
            ctx.startTagNamespaces(3, "transaction", new int[] { 3 }, new String[] { "" }).closeStartContent();
            
            //  content from class com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction
            
            IVRTransaction.JiBX_getAlertsResponse_marshal_1_0(value0, ctx);
            ctx.endTag(3, "transaction");
        }
        ctx.popObject();
    }
}
