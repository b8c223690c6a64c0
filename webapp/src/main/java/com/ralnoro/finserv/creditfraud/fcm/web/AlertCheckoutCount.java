/*
 * Tracks checked-out alerts and the distinct contacts they belong to, so the number of contacts
 * worked at once can be capped. Both add methods end in addCount, which builds a key with
 * makeContactKey and records it in checkouts and contacts. subtractCheckoutCount undoes this, but
 * keeps a contact while another checked-out alert still maps to it. A separate queue, checkins,
 * collects alerts to release; uncheckoutAlerts releases each one through AlertService and then
 * empties the queue.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertService;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;
import com.ralnoro.finserv.creditfraud.webapp.taglib.Functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertCheckoutCount implements java.io.Serializable {

    private static final Log log = LogFactory.getLog(AlertCheckoutCount.class);

    /**
     * Maps alert id to contact key; several alerts can share one key, and this map decides when a
     * contact is released.
     */
    private Map<Long, String> checkouts = new HashMap<Long, String>();
    //To track alerts waiting to be uncheckouted.
    private Set<Long> checkins = new HashSet<Long>();

    // Contact keys of the checked-out alerts. The key is built from the contact
    // when one is given, otherwise from the entity, plus the tenant org node.
    private Set<String> contacts = new HashSet<String>();
    /**
     * Caps the number of distinct contacts, not alerts; 0 turns the cap off.
     */
    private int limit;

    private static final long serialVersionUID = 1L;


    public AlertCheckoutCount(int maxNum) {
        limit = maxNum;
    }

    public void addCheckoutCount(Alert alert) {
        addCount(alert.getContactID(),
                 alert.getContactType(),
                 alert.getEntityID(),
                 alert.getAlertType(),
                 alert.getTenantOrgNodeId(),
                 alert.getId());
    }

    /**
     * Casting "contactType" and "type" to EntityType throws ClassCastException if those entries
     * hold another type.
     */
    public void addCheckoutCounts(List<DataTransferMap<String, Object>> cAlerts) {
        for (DataTransferMap<String, Object> alert : cAlerts) {
            addCount(alert.getString("contactID"),
                     (EntityType) alert.get("contactType"),
                     alert.getString("entityID"),
                     (EntityType) alert.get("type"),
                     alert.getInt("tenantOrgNodeID"),
                     alert.getLong("alertID"));
        }
    }

    /**
     * Builds the key with the same entries that addCheckoutCounts uses, so this is true only when
     * the same contact, or the same entity, with the same tenant is already checked out.
     */
    public boolean isOnExistingContact(DataTransferMap<String, Object> alert) {
        if (contacts.isEmpty() || alert == null) {
            return false;
        } else {
            String contactKey = makeContactKey(alert.getString("contactID"),
                                               (EntityType) alert.get("contactType"),
                                               alert.getString("entityID"),
                                               (EntityType) alert.get("type"),
                                               alert.getInt("tenantOrgNodeID"));
            return contacts.contains(contactKey);
        }
    }

    private void addCount(String contactID,
                          EntityType contactType,
                          String entityID,
                          EntityType alertType,
                          Integer tenantOrgNodeId,
                          Long alertId) {

        String contactKey = makeContactKey(contactID, contactType, entityID, alertType, tenantOrgNodeId);
        // Adding the same alert id again replaces its key in checkouts; contacts is a set, so a
        // second alert on the same contact leaves its size unchanged.
        checkouts.put(alertId, contactKey);
        contacts.add(contactKey);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Added alert %s with contactKey %s, and current contact size is %s.", alertId, contactKey, contacts.size()));
        }
    }

    private String makeContactKey(String contactID,
                                  EntityType contactType,
                                  String entityID,
                                  EntityType entityType,
                                  Integer tenantOrgNodeId) {

        String contactKey;
        // Uses the contact when its type is set and its id is non-empty; otherwise it falls back
        // to the entity, whose type and id must then be non-null because of the trim() call. With
        // contact id " 42 " and tenant 7, the key is the contact type's getType() value, "42" and
        // "7" joined by colons; a null tenant is printed as "null".
        if (contactType != null && contactID != null && !contactID.isEmpty()) {
            contactKey = String.format("%s:%s:%s", contactType.getType(), contactID.trim(), tenantOrgNodeId);
        } else {
            contactKey = String.format("%s:%s:%s", entityType.getType(), entityID.trim(), tenantOrgNodeId);
        }
        return contactKey;
    }

    public void subtractCheckoutCount(Alert alert) {
        subtractCheckoutCount(alert.getId());
    }

    public void subtractCheckoutCount(Long alertId) {
        String contactKey = checkouts.get(alertId);

        if (contactKey != null) {
            checkouts.remove(alertId);
            // containsValue scans every checkout: with alerts 1 and 2 both on key K, removing 1
            // keeps K, and removing 2 then drops it.
            if (!checkouts.containsValue(contactKey)) {
                contacts.remove(contactKey);
            }
        } 

        // Runs even for an alert that isn't in checkouts, so a subtracted alert never stays
        // queued.
        checkins.remove(alertId);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Removed alert %s of contactKey %s, and current contactKey size is %s.", alertId, contactKey, contacts.size()));
        }
    }

    public Long nextCheckoutAlert() {
        if (checkouts.isEmpty()) {
            return null;
        } else {
            // HashMap iteration order is unspecified, so this returns whichever checked-out id
            // comes first, not the oldest.
            return checkouts.keySet().iterator().next();
        }
    }

    public boolean checkoutContains(Long alertId) {
        return checkouts.containsKey(alertId);
    }

    public boolean isCheckoutEmpty() {
        return checkouts.size() == 0;
    }

    /**
     * Counts contacts, not alerts: with limit 2 and contacts K1 and K2 this returns false, even if
     * the next alert belongs to K1.
     */
    public boolean isCheckoutAvailable() {
        // A limit of 0 means no limit on the number of contacts.
        if (limit == 0)
            return true;
        else
            return contacts.size() < limit;
    }

    /*
        An alert with a future next service time and a last call result is queued
        for uncheckout, unless it is already queued.
     */
    public void addUncheckout(Alert alert) {
        if (Functions.isFutureTime(alert.getNextServiceTimestamp()) && alert.getLastCallResultId() != null && !checkins.contains(alert.getId())) {
            checkins.add(alert.getId());
            if (log.isDebugEnabled())
                log.debug(String.format("Added uncheckout alert %s and current size is %s.", alert.getId(), checkins.size()));
        }
    }

    public void removeUncheckout(Alert alert) {
        if (checkins.contains(alert.getId())) {
            checkins.remove(alert.getId());
            if (log.isDebugEnabled())
                log.debug(String.format("Removed uncheckout alert %s and current size is %s.", alert.getId(), checkins.size()));
        }
    }

    public void uncheckoutAlerts(AlertService alertService) {
        if (!checkins.isEmpty()) {
            // Iterate over a copy, since subtractCheckoutCount removes from checkins.
            Iterator<Long> itor = new ArrayList<Long>(checkins).iterator();
            while (itor.hasNext()) {
                Long alertID = itor.next();
                try {
                    // If the service throws, the exception is logged and the loop goes on; the
                    // clear at the end still removes that id, so a later call won't retry it.
                    alertService.uncheckoutAlert(alertID);
                    if (checkoutContains(alertID)) {
                        subtractCheckoutCount(alertID);
                    }
                } catch (Exception e) {
                    log.error("Failed to uncheckout alert: " + alertID, e);
                }
            }
            // By now checkins holds only the ids that weren't subtracted, either because their
            // service call failed or because they weren't checked out, so that is the count logged
            // here.
            if (log.isDebugEnabled())
                log.debug(String.format("Uncheckout %s alerts, and current checkout size is %s and contactKey size is %s.", checkins.size(), checkouts.size(), contacts.size()));
            checkins.clear();
        }
    }
}
