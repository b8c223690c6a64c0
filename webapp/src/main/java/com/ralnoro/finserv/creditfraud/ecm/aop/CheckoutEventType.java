/*
 * Decides whether a returned alert should trigger a checkout event.
 */
package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;

public interface CheckoutEventType {

    public boolean isFireEventFor(Alert checkout);

}
