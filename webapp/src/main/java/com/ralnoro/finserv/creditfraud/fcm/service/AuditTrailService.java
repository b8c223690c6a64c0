package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.fcm.domain.AuditEntry;

/**
 * Service for managing the audit trail data base.
 */
public interface AuditTrailService {
    /**
     * Lookup name for the audit trail service. saveEntry declares no checked exceptions, so
     * failures only surface as runtime exceptions.
     */
    public static final String BEAN_NAME = "auditTrailService";

    /**
     * saves a new audit trail entry
     * 
     * @param entry the entry to save. Note: The
     *        {@link AuditEntry#setAlertVersion(int) alert version}, the
     *        {@link AuditEntry#setActionVersion(int) action version}, and the
     *        {@link AuditEntry#setUserId(Long) user ID} properties are
     *        optional.
     */
    void saveEntry(AuditEntry entry);

}
