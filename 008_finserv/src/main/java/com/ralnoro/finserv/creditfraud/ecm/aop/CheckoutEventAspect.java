/*
 * Sends an ECM checkout event whenever AlertService hands out an alert through getNextAlert,
 * checkoutAlert or createManualAlert. The returned alert's service count picks the setting. A
 * first checkout prefers CHECKOUT.INITIAL and falls back to CHECKOUT.ALL when INITIAL is missing
 * or disabled, while later checkouts go straight to CHECKOUT.ALL. The event is sent synchronously
 * through the integration service, and an error becomes a warning on the alert, an email and a log
 * entry instead of reaching the caller.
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

@Aspect
public class CheckoutEventAspect extends EventAspect {

    private static final Log log = LogFactory.getLog(CheckoutEventAspect.class);
    
    public static final String CHECKOUT_EVENT_ALL = "CHECKOUT.ALL";
    
    public static final String CHECKOUT_EVENT_INITIAL = "CHECKOUT.INITIAL";

    @Pointcut(
        "execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.getNextAlert(..)) " +
        "||execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.checkoutAlert(..)) " +
        "||execution(* com.ralnoro.finserv.creditfraud.fcm.service.AlertService.createManualAlert(..))"
    )
    public void checkoutAlert() {
    }
    
    /**
     * Fires only when a matched method returns normally, and only when its return value is an
     * Alert, which is then bound to the parameter.
     */
    @AfterReturning(pointcut  = "checkoutAlert()", returning = "alert")
    public void sendEventMessage(Alert alert) throws Exception {
    	if (log.isDebugEnabled()) {
    		log.debug(String.format("Analyzing alert for checkout event: alert id %d", alert.getId()));
    	}
    	
    	ECMEventSetting setting = null;
        try {
            ECMConfigService ecmService = getECMConfigService();

            // Example: count 1 with INITIAL disabled and ALL enabled sends ALL; count 3 never
            // consults INITIAL.
            if (alert.getAlertServiceCount() == 1) {
            	setting = ecmService.getECMCheckoutEventSettingByName(CHECKOUT_EVENT_INITIAL);
            	if (setting == null) {
            		log.warn("Missing ECM setting for checkout event " + CHECKOUT_EVENT_INITIAL);
            	}
            	
            	if (setting == null || !setting.isSendECMEnabled()) {
            		setting = ecmService.getECMCheckoutEventSettingByName(CHECKOUT_EVENT_ALL);
            	}
            } else {
            	setting = ecmService.getECMCheckoutEventSettingByName(CHECKOUT_EVENT_ALL);
            }
            
            // After a fallback from INITIAL, this branch checks ALL, so the warning names ALL.
            if (setting == null) {
            	log.warn("Missing ECM setting for checkout event " + CHECKOUT_EVENT_ALL);
            } else if (setting.isSendECMEnabled()) {
            	if (log.isDebugEnabled()) {
            		log.debug("Processing checkout event: " + setting.getName());
            	}
            	getECMIntegrationService().sendAlertForCheckout(alert, setting);
            }
            
        } catch (Exception e) {
            String event = setting != null ? setting.getName() : "UNKNOWN CHECKOUT";
            // Marks the returned alert itself, so the caller can see the problem even though the
            // exception is swallowed here.
            alert.setWarningMessage("ecm.eventBroadcastProblem.message.txt");
            ECMIntegrationUtil.sendEmailNotification(event, alert, e);
        	log.error(
        		String.format(
        			"Unexpected error when sending a checkout event %s for alert id %d, checkout #%d. ", 
        			event, alert.getId(), alert.getAlertServiceCount()), 
        		e
            );
        }
    }
    
    /**
     * Looked up from the registry on every call rather than injected.
     */
    private ECMIntegrationService getECMIntegrationService() {
        return (ECMIntegrationService) AppRegistryFactory.getAppRegistry().getBean(
            "ecmIntegrationService");
    }
}
