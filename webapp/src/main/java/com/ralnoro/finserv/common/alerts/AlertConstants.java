/*
 * Groups names used for alert tables and their fields as enums under a non-instantiable holder
 * class.
 */
package com.ralnoro.finserv.common.alerts;

public final class AlertConstants {

	public enum TableType {
		ALERTS
	}

	public enum TableNames {
		FCM_ALERT, FCM_QUEUE
	}

	public enum TableFields {
		TRANSACTION_COUNT,
		MULTI_ORG_NODE,
		TENANT_MULTI_ORG_NODE		
	}

	private AlertConstants() {
	}
}
