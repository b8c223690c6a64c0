/*
 * Replaces AlertServiceImpl's low-level create and update steps with a BlankShooter sleep based on
 * the alert average and deviation, so no database work is done. Each overload that takes a
 * Connection ignores it and delegates to the version without one.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.util.BlankShooter;

import java.sql.Connection;
import java.util.Map;

/**
 * Service methods for alert data - related methods. This class sleeps on a thread instead of performing a database action.
 */
public class InternalAlertServiceImpl extends AlertServiceImpl {
	public static final String BEAN_NAME = "agsAlertServiceInternal";
	public InternalAlertServiceImpl() throws ServiceException {
		super();
	}

	protected Long createNakedAlert(Map data) {
		// The Long from sleepInstead is handed back where the parent would return a created
		// record's value.
		return BlankShooter.sleepInstead(BlankShooter.alertSleepAvg, BlankShooter.alertSleepStd);
	}
	
	protected Long createNakedAlert(Map data, Connection con) {
		return createNakedAlert(data);
	}

	protected Long createNakedAlertAction(Map data) {
		return BlankShooter.sleepInstead(BlankShooter.alertSleepAvg, BlankShooter.alertSleepStd);
	}
	
	protected Long createNakedAlertAction(Map data, Connection con) {
		return createNakedAlertAction(data);
	}

	protected void updateNakedAlert(String command, Map data) {
		// The result of the sleep is discarded because update returns nothing.
		BlankShooter.sleepInstead(BlankShooter.alertSleepAvg, BlankShooter.alertSleepStd);
	}

	protected void updateNakedAlert(String command, Map data, Connection con) {
		updateNakedAlert(command, data);
	}
}
