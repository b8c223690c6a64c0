package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;

/**
 * Interface for a checkout and checkin event AOP aspect
 * 
 */
public interface EventAspect {
    /**
     * Called once for each enabled setting whose type maps to this aspect, during startup and
     * before the target bean is proxied.
     */
    public void addEventType(ECMEventSetting setting);
}
