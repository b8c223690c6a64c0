/*
 * Saves an audit entry by passing it unchanged to the DAO "saveEntry" create statement. The key
 * returned by the DAO is not used.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.fcm.domain.AuditEntry;

/**
 * Implements {@link AuditTrailService}
 */
public class AuditTrailServiceImpl extends BaseService implements AuditTrailService {

	/**
	 * @see com.ralnoro.finserv.creditfraud.fcm.service.AuditTrailService#saveEntry
	 */
	@Override
	public void saveEntry(AuditEntry entry) {		
		this._dao.create("saveEntry", entry);
	}
}
