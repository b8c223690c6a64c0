/*
 * Writes alert-response XML through a JiBX MarshallingContext by walking DetailGroup details,
 * lists of detail maps and lists of IVRTransaction objects. Each method pushes its source object
 * onto the context's object stack, writes its part, then pops it, so nested calls must stay
 * balanced. Each collection walker opens one element per entry ("item", "verification", "field" or
 * "transaction") and passes the entry to that type's writers. Attributes are written before
 * closeStartContent and content after it.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Static helpers only; no state is kept here, and everything travels through the passed context.
 */
public abstract class JiBX_MungeAdapter
{
    /**
     * Adds the name attribute to the start tag that is still open, so it must run before
     * closeStartContent.
     */
    public static void JiBX_getAlertsResponse_marshalAttr_1_0(DetailProperty svalue, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(svalue);
        ctx.attribute(0, "name", svalue.getName());
        ctx.popObject();
    }
    
    /**
     * A null value leaves the element empty instead of writing content.
     */
    public static void JiBX_getAlertsResponse_marshal_1_0(DetailProperty svalue, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(svalue);
        if (svalue.getValue() != null) {
            ctx.writeContent(svalue.getValue());
        }
        ctx.popObject();
    }
    
    /**
     * Every element must be a DetailProperty or the cast throws ClassCastException; an empty
     * collection writes nothing.
     */
    public static void JiBX_getAlertsResponse_marshal_1_1(Collection svalue, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(svalue);
        Iterator iter = svalue.iterator();
        while (iter.hasNext()) {
            final DetailProperty mvalue = (DetailProperty) iter.next();
            ctx.startTagNamespaces(3, "item", new int[] { 3 },
                new String[] { "" });
            JiBX_getAlertsResponse_marshalAttr_1_0(mvalue, ctx);
            // Closes the start tag: anything written before this is an attribute, and anything
            // after it is element content.
            ctx.closeStartContent();
            JiBX_getAlertsResponse_marshal_1_0(mvalue, ctx);
            ctx.endTag(3, "item");
        }
        ctx.popObject();
    }
    
    /**
     * Null details are skipped, so no item elements are written.
     */
    public static void JiBX_getAlertsResponse_marshal_1_2(DetailGroup svalue, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(svalue);
        final Collection mvalue1 = svalue.getDetails();
        if (mvalue1 != null) {
            JiBX_getAlertsResponse_marshal_1_1(mvalue1, ctx);
        }
        ctx.popObject();
    }
    
    /**
     * Only the map's values are written, as item elements; the keys are dropped, and output order
     * follows the map's own iteration order.
     */
    public static void JiBX_getAlertsResponse_marshal_1_3(Map svalue, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(svalue);
        JiBX_getAlertsResponse_marshal_1_1(svalue.values(), ctx);
        ctx.popObject();
    }
    
    /**
     * Each list entry becomes one verification element that wraps the items of that map; every
     * entry must be a Map.
     */
    public static void JiBX_getAlertsResponse_marshal_1_4(List svalue, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(svalue);
        Iterator iter = svalue.iterator();
        while (iter.hasNext()) {
            final Map mvalue = (Map) iter.next();
            ctx.startTagNamespaces(3, "verification", new int[] { 3 },
                new String[] { "" });
            // Verification has no attributes, so its start tag is closed straight away.
            ctx.closeStartContent();
            JiBX_getAlertsResponse_marshal_1_3(mvalue, ctx);
            ctx.endTag(3, "verification");
        }
        ctx.popObject();
    }
    
    /**
     * Uses the same null guard as the details writer, but over the list of detail maps.
     */
    public static void JiBX_getAlertsResponse_marshal_1_5(DetailGroup svalue, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(svalue);
        final List mvalue1 = svalue.getDetailMapList();
        if (mvalue1 != null) {
            JiBX_getAlertsResponse_marshal_1_4(mvalue1, ctx);
        }
        ctx.popObject();
    }
    
    public static void JiBX_getAlertsResponse_marshal_1_6(List svalue, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(svalue);
        Iterator iter = svalue.iterator();
        while (iter.hasNext()) {
            final IVRTransaction.Field mvalue = (IVRTransaction.Field) iter.next();
            ctx.startTagNamespaces(3, "field", new int[] { 3 },
                new String[] { "" });
            // Each field writes its own attributes and content through its own marshal methods.
            mvalue.JiBX_getAlertsResponse_marshalAttr_1_0(ctx);
            ctx.closeStartContent();
            mvalue.JiBX_getAlertsResponse_marshal_1_0(ctx);
            ctx.endTag(3, "field");
        }
        ctx.popObject();
    }
    
    public static void JiBX_getAlertsResponse_marshal_1_7(List svalue, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(svalue);
        Iterator iter = svalue.iterator();
        while (iter.hasNext()) {
            final IVRTransaction mvalue = (IVRTransaction) iter.next();
            ctx.startTagNamespaces(3, "transaction", new int[] { 3 },
                new String[] { "" });
            // Transaction has no attributes; its whole body comes from the transaction's own
            // marshal method.
            ctx.closeStartContent();
            mvalue.JiBX_getAlertsResponse_marshal_1_0(ctx);
            ctx.endTag(3, "transaction");
        }
        ctx.popObject();
    }
    
}
