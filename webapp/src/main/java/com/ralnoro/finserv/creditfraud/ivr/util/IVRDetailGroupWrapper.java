package com.ralnoro.finserv.creditfraud.ivr.util;

import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class wraps the detail group of an entity and provides access to a detail list
 * as it should appear in an IVR controller data element.
 */
public class IVRDetailGroupWrapper {

    private DetailGroup _entityDetailGroup;

    /**
     * The group is not checked, so a null group makes both getters throw NullPointerException.
     */
    public IVRDetailGroupWrapper(DetailGroup dg) {
        this._entityDetailGroup = dg;
    }

    public Collection<DetailProperty> getDetails() {
        return _entityDetailGroup.getDetails();
    }

    /**
     * Delegates to the wrapped group, and nothing is copied here.
     */
    public List<Map<String, DetailProperty>> getDetailMapList() {
        return _entityDetailGroup.getDetailMapList();
    }
}
