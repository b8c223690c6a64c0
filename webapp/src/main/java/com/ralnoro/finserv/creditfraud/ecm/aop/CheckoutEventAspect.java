/*
 * Reports alert checkouts to ECM after AlertService returns an alert from getNextAlert,
 * checkoutAlert or createManualAlert. The advice chooses between the CHECKOUT.INITIAL and
 * CHECKOUT.ALL settings from the alert's service count and, when the chosen setting allows
 * sending, calls the ECM integration service directly with the alert. Errors are caught, so the
 * alert still reaches the caller, and they are reported by a warning message key on the alert, an
 * email and a log entry.
 */
package com.ralnoro.finserv.creditfraud.ecm.aop;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMEventSetting;
import com.ralnoro.finserv.creditfraud.ecm.service.ECMConfigService;
import com.ralnoro.finserv.creditfraud.ecm.service.ECMIntegrationService;
import com.ralnoro.finserv.creditfraud.ecm.util.ECMIntegrationUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Advice checkout event is sent to ECM when alert is checked out
 * 
 */
@Aspect
public class CheckoutEventAspect extends EventAspect {
    private static final Log log = LogFactory.getLog(CheckoutEventAspect.class);

    public static final String EVENT_TYPE_CHECKOUT = "CHECKOUT";

    public static final String CHECKOUT_EVENT_ALL = "CHECKOUT.ALL";
    public static final String CHECKOUT_EVENT_INITIAL = "CHECKOUT.INITIAL";

    /**
     * Named pointcut that joins the three checkout entry points; the empty body only carries the
     * annotation.
     */
    @Pointcut(
            "execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.getNextAlert(..)) "
                    + "||execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.checkoutAlert(..)) "
                    + "||execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.createManualAlert(..))")
    public void checkoutAlert() {
    }

    /**
     * The alert bound here is the advised method's return value.
     */
    @AfterReturning(pointcut = "checkoutAlert()", returning = "alert")
    public void sendEventMessage(Alert alert) throws Exception {
        if (log.isDebugEnabled()) 
            log.debug(String.format("Analyzing alert for checkout event: alert id %d", alert.getId()));
        ECMEventSetting setting = null;
        try {
            ECMConfigService ecmService = getECMConfigService();
            // A service count of 1 means a first checkout and prefers CHECKOUT.INITIAL. With count
            // 1 and INITIAL enabled, INITIAL is used; with count 1 and INITIAL missing or
            // disabled, CHECKOUT.ALL is used; with count 3, CHECKOUT.ALL is used directly.
            if (alert.getAlertServiceCount() == 1) {
                // check for CHECKOUT.INITIAL
                setting = ecmService.getECMEventSettingByName(EVENT_TYPE_CHECKOUT,
                                                              CHECKOUT_EVENT_INITIAL);
                if (setting == null) {
                    log.warn("Missing ECM setting for checkout event " + CHECKOUT_EVENT_INITIAL);
                }
                if (setting == null
                        || !setting.isSendECMEnabled()) {
                    // if not found or the setting does not allow sending settings
                    // need to get CHECKOUT.ALL setting and see if it allows sending for checkout
                    // events
                    setting = ecmService.getECMEventSettingByName(EVENT_TYPE_CHECKOUT,
                                                                  CHECKOUT_EVENT_ALL);
                }
            } else {
                setting = ecmService.getECMEventSettingByName(EVENT_TYPE_CHECKOUT,
                                                              CHECKOUT_EVENT_ALL);
            }
            // At this point a null setting can only come from the CHECKOUT.ALL lookup, so the
            // warning names that event.
            if (setting == null) {
                log.warn("Missing ECM setting for checkout event " + CHECKOUT_EVENT_ALL);
            }
            else if (setting.isSendECMEnabled()) {
                if (log.isDebugEnabled()) {
                    log.debug("Processing checkout event: " + setting.getName());
                }
                // The send runs in the calling thread, before the advised method's caller gets the
                // alert.
                getECMIntegrationService().sendAlertForCheckout(alert, setting);
            }
        } catch (Exception e) {
            String event = (setting != null ? setting.getName() : "UNKNOWN CHECKOUT");
            // The message key is set on the returned alert object itself, so the caller receives
            // it along with the alert.
            alert.setWarningMessage("ecm.eventBroadcastProblem.message.txt");
            ECMIntegrationUtil.sendEmailNotification(event, alert, e);
            log.error(String.format(
                    "Unexpected error when sending a checkout event %s for alert id %d, checkout #%d. ",
                    event, alert.getId(), alert.getAlertServiceCount()), e);
        }
    }

    /**
     * The service is fetched from the app registry on every call instead of being injected.
     */
    private ECMIntegrationService getECMIntegrationService() {
        return (ECMIntegrationService) AppRegistryFactory.getAppRegistry()
                                                         .getBean("ecmIntegrationService");
    }

}
