/*
 * Wraps a DetailGroup so that JiBX marshalling can write its details in two shapes: a flat
 * collection for 1.0 messages and a list of maps for later messages. Each static marshal method
 * pushes the wrapper onto the marshalling context, passes the data to the adapter only if it is
 * non-null, and then pops the wrapper. The push and pop must stay paired.
 */
package com.ralnoro.finserv.creditfraud.ivr.util;

import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.ivr.oxm.JiBX_getAlertsResponseMungeAdapter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;

public class IVRDetailGroupWrapper {

    /**
     * The constructor does not check this for null, and both getters dereference it.
     */
    private DetailGroup _entityDetailGroup;

    public IVRDetailGroupWrapper(final DetailGroup dg) {
        this._entityDetailGroup = dg;
    }

    /**
     * For 1.0 messages
     */
    public Collection<DetailProperty> getDetails() {
        return this._entityDetailGroup.getDetails();
    }

    /**
     * For later messages
     */
    public List<Map<String, DetailProperty>> getDetailMapList() {
        return this._entityDetailGroup.getDetailMapList();
    }

    public static void JiBX_getAlertsResponse_marshal_1_0(final IVRDetailGroupWrapper detailGroupWrapper,
            final MarshallingContext mctx) throws JiBXException {
        mctx.pushObject(detailGroupWrapper);
        final Collection details = detailGroupWrapper.getDetails();
        // A null collection writes nothing between the push and the pop.
        if (details != null) {
            JiBX_getAlertsResponseMungeAdapter.JiBX_getAlertsResponse_marshal_1_0(details, mctx);
        }
        mctx.popObject();
    }

    public static void JiBX_getAlertsResponse_marshal_1_1(final IVRDetailGroupWrapper detailGroupWrapper,
            final MarshallingContext mctx) throws JiBXException {
        mctx.pushObject(detailGroupWrapper);
        final List<Map<String, DetailProperty>> detailMapList = detailGroupWrapper.getDetailMapList();
        // As in the 1.0 path, a null list adds no detail content.
        if (detailMapList != null) {
            JiBX_getAlertsResponseMungeAdapter.JiBX_getAlertsResponse_marshal_1_2(detailMapList, mctx);
        }
        mctx.popObject();
    }
}
