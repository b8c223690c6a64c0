package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.util.Iterator;

/**
 * JiBX marshalling adapter to be imported by object mapping source classes.
 * These methods implement custom mappings, allowing output of the classes via
 * mapping other than that defined for the default marshaller.
 */
public abstract class JiBX_sendAlertToECMMungeAdapter
{

    //
    // Marshaller methods for custom mappings.
    //

    public static void JiBX_sendAlertToECM_marshal_1_0(java.util.Collection obj,
        org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // set up to marshal starting at given object
        ctx.pushObject(obj);
        // repeat overall marshalling content for each item in collection
        Iterator col = obj.iterator();
        // Each element must be a DetailProperty. Attributes are written before closeStartContent,
        // and the content after it. An empty collection writes no elements. obj must be non-null.
        while (col.hasNext()) {
            // get value for next repetition
            com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty value =
                (com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty)col.next();
            // start tag output
            ctx.startTagNamespaces(3, "item", new int[] { 3 }, new String[] { "" });
            // output attributes
            com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty.JiBX_getAlertsResponse_marshalAttr_1_0((com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty)value, ctx);
            // close start tag and process content
            ctx.closeStartContent();
            // process normal mappings
            com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty.JiBX_getAlertsResponse_marshal_1_0((com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty)value, ctx);
            // output end tag
            ctx.endTag(3, "item");
        }
        // done with marshalling at this level
        ctx.popObject();
    }

    /**
     * Only the map's values are written, in the map's iteration order. Keys are not output.
     */
    public static void JiBX_sendAlertToECM_marshal_1_1(java.util.Map obj,
        org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // set up to marshal starting at given object
        ctx.pushObject(obj);
        // process collection-based mappings defined above
        com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMMungeAdapter.JiBX_sendAlertToECM_marshal_1_0(
            (java.util.Collection)obj.values(), ctx);
        // done with marshalling at this level
        ctx.popObject();
    }

    /**
     * Each list element must be a Map. Each becomes one verification element wrapping one item
     * element per map value.
     */
    public static void JiBX_sendAlertToECM_marshal_1_2(java.util.List obj,
        org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // set up to marshal starting at given object
        ctx.pushObject(obj);
        // repeat overall marshalling content for each item in collection
        Iterator col = obj.iterator();
        while (col.hasNext()) {
            // get value for next repetition
            java.util.Map value = (java.util.Map)col.next();
            // start tag output
            ctx.startTagNamespaces(3, "verification", new int[] { 3 }, new String[] { "" });
            // close start tag and process content
            ctx.closeStartContent();
            // process collection-based mappings defined above
            com.ralnoro.finserv.creditfraud.fcm.domain.JiBX_sendAlertToECMMungeAdapter.JiBX_sendAlertToECM_marshal_1_1(
                (java.util.Map)value, ctx);
            // output end tag
            ctx.endTag(3, "verification");
        }
        // done with marshalling at this level
        ctx.popObject();
    }

    /**
     * Each element must be an ECMTransaction.Field. Its attributes go into the start tag before it
     * is closed.
     */
    public static void JiBX_sendAlertToECM_marshal_1_3(java.util.List obj,
        org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // set up to marshal starting at given object
        ctx.pushObject(obj);
        // repeat overall marshalling content for each item in collection
        Iterator col = obj.iterator();
        while (col.hasNext()) {
            // get value for next repetition
            com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction.Field value =
                (com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction.Field)col.next();
            // start tag output
            ctx.startTagNamespaces(3, "field", new int[] { 3 }, new String[] { "" });
            // output attributes
            com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction.Field.JiBX_sendAlertToECM_marshalAttr_1_0((com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction.Field)value, ctx);
            // close start tag and process content
            ctx.closeStartContent();
            // process normal mappings
            com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction.Field.JiBX_sendAlertToECM_marshal_1_0((com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction.Field)value, ctx);
            // output end tag
            ctx.endTag(3, "field");
        }
        // done with marshalling at this level
        ctx.popObject();
    }

    /**
     * Each element must be an ECMTransaction, written as a transaction element with no attributes.
     */
    public static void JiBX_sendAlertToECM_marshal_1_4(java.util.List obj,
        org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
        // set up to marshal starting at given object
        ctx.pushObject(obj);
        // repeat overall marshalling content for each item in collection
        Iterator col = obj.iterator();
        while (col.hasNext()) {
            // get value for next repetition
            com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction value =
                (com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction)col.next();
            // start tag output
            ctx.startTagNamespaces(3, "transaction", new int[] { 3 }, new String[] { "" });
            // close start tag and process content
            ctx.closeStartContent();
            // process normal mappings
            com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction.JiBX_sendAlertToECM_marshal_1_0((com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction)value, ctx);
            // output end tag
            ctx.endTag(3, "transaction");
        }
        // done with marshalling at this level
        ctx.popObject();
    }
}
