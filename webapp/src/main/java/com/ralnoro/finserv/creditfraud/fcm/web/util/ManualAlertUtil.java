package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Entity;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

/**
 * Utility to configure the request with data required for creating a manual alert.
 */
public class ManualAlertUtil {
    /**
     * Populates the request with required manual alert inbound queue list, and checks if entity has any other open
     * alerts in inbound queues, in which case manual alert creation is not permitted, and populates request with
     * boolean flag and reason description.
     *
     * @param req the servlet request
     * @param entity the entity
     * @param inboundQueueList the inbound queue list of manual alert queues
     */
    public static void configureRequest(
        final HttpServletRequest req,
        final Entity entity,
        final List<Map<String, Object>> inboundQueueList) {
        boolean manualAlertPermitted = true;
        String reason = null;
        try {
            entity.validateManualAlertCreation();
        } catch (ServiceException e) {
            manualAlertPermitted = false;
            reason = e.getLocalizedMessage(req.getLocales());
        }
        req.setAttribute("inboundQueueList", inboundQueueList);
        req.setAttribute("manualAlertPermitted", manualAlertPermitted);
        req.setAttribute("manualAlertNotPermittedReason", reason);
    }

    private ManualAlertUtil() {
    }
}
