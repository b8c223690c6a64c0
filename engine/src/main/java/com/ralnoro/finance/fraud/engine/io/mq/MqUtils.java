package com.ralnoro.finance.fraud.engine.io.mq;

import com.ibm.mq.MQException;

public final class MqUtils {
	private static void doDisable() {
		//
		// Will just abort all log operations in MQException.
		//
		MQException.log = null;
	}

	public static void disableStderr() {
		try {
			// Probes for the MQ classes first, so when they are absent doDisable is never called
			// and nothing fails.
			final Class<?> cls = Class.forName("com.ibm.mq.MQException");
            if (cls != null) {
                doDisable();
            }
		} catch (final ClassNotFoundException e) {
			/* don't care */
		}
	}
}
