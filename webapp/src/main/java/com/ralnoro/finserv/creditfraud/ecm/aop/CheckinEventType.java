/*
 * Decides whether a saved action should trigger a checkin event.
 */
package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.creditfraud.fcm.domain.Action;

public interface CheckinEventType {

    public boolean isFireEventFor(Action checkin);

}
