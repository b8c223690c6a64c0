/*
 * Decides, after each alert checkout, whether to broadcast a checkout event to ECM. addEventType
 * turns each setting into a matcher: CHECKOUT.INITIAL matches alerts whose service count is 1,
 * CHECKOUT.ALL matches every alert, and other names add nothing. The advice runs after
 * getNextAlert, checkoutAlert or createManualAlert returns. It picks the first matching setting
 * and sends the alert through the integration service on the calling thread.
 */
package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;
import com.ralnoro.finserv.creditfraud.ecm.service.ECMIntegrationService;
import com.ralnoro.finserv.creditfraud.ecm.util.ECMIntegrationUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Aspect for checking if a checkout event to ECM should fire.
 * 
 */
@Aspect
public class CheckoutEventAspect implements EventAspect {

    private static final Log log = LogFactory.getLog(CheckoutEventAspect.class);

    private static final boolean DEBUG = log.isDebugEnabled();

    public static final String CHECKOUT_EVENT_ALL = "CHECKOUT.ALL";
    public static final String CHECKOUT_EVENT_INITIAL = "CHECKOUT.INITIAL";

    private Map<CheckoutEventType, ECMEventSetting>  _checkoutEventTypes = new HashMap<CheckoutEventType, ECMEventSetting>();


    /**
     * The empty method exists only to carry the pointcut expression, which sendEventMessage refers
     * to by name.
     */
    @Pointcut(
        "execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.getNextAlert(..)) ||" +
        "execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.checkoutAlert(..)) ||" +
        "execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.createManualAlert(..))"
    )
    public void checkoutAlert() {
        // Pointcut definition only; shared by the checkout advice.
    }

    /**
     * The value returned by the advised method is bound to alert.
     */
    @AfterReturning(pointcut="checkoutAlert()", returning="alert")
    public void sendEventMessage(Alert alert) throws Exception{
        String event = "";
        if (DEBUG) {
           log.debug("Analyzing alert for Checkout Event");
        }
        CheckoutEventType firedEventType = getFiredEventFor(alert);
        if (firedEventType != null) {
            if (DEBUG) {
                log.debug("Checkout alert detected");
            }
            ECMEventSetting setting = _checkoutEventTypes.get(firedEventType);
            event = setting.getName();
            try{
                // The service is looked up from the application registry on each call rather than
                // injected.
                this.getECMIntegrationService().sendAlertForCheckout(alert, setting);
            }catch(Exception e){
                // A send failure does not reach the caller: the alert gets a message key for
                // display, an email is sent and the error is logged.
                alert.setWarningMessage("ecm.eventBroadcastProblem.message.txt");
                ECMIntegrationUtil.sendEmailNotification(event, alert, e);
                log.error("Unexpected error when sending a checkout event: "+event, e);
            }
        }
    }

    private ECMIntegrationService getECMIntegrationService(){
        return (ECMIntegrationService)AppRegistryFactory.getAppRegistry().getBean("ecmIntegrationService");
    }

    private CheckoutEventType getFiredEventFor(Alert alert){

        // Returns the first match in HashMap order, which is unspecified. With both INITIAL and
        // ALL registered, an alert whose service count is 1 may get either setting.
        for ( CheckoutEventType checkoutEventType : _checkoutEventTypes.keySet()){
            if(checkoutEventType.isFireEventFor(alert)){
               return checkoutEventType;
            }
        }
        return null;
    }


    @Override
    public void addEventType(ECMEventSetting setting) {

        try {
            String eventName = setting.getName();
            // Add settings to the map
            if(eventName.equals(CHECKOUT_EVENT_INITIAL) ) {
                _checkoutEventTypes.put(
                    new CheckoutEventType() {
                        @Override
                        public boolean isFireEventFor(Alert alert) {
                                // For example, an alert with service count 1 fires and one with
                                // count 2 does not.
                                return alert.getAlertServiceCount() == 1;
                        }
                    }, setting);
            } else if(eventName.equals(CHECKOUT_EVENT_ALL)) {
                _checkoutEventTypes.put(
                    new CheckoutEventType() {
                        @Override
                        public boolean isFireEventFor(Alert alert) {
                                return true;
                        }
                    }, setting);
            }

        } catch (Exception e) {
            throw new RuntimeException("A problem was encountered when processing event name:  "+setting.getName(),e);
        }
    }

}
