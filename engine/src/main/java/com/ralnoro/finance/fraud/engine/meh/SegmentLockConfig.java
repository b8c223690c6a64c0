/*
 * Lock settings for one segment type: a wait timeout held in nanoseconds, 60 seconds by default,
 * and a contentious-key sample size that starts at 0; the copy constructor gives Config a separate
 * snapshot per enabled type.
 */
package com.ralnoro.finance.fraud.engine.meh;

import java.util.concurrent.TimeUnit;

public class SegmentLockConfig  {
	int contentiousKeySampleSize;
	long waitTimeoutNanos = TimeUnit.SECONDS.toNanos(60);

	SegmentLockConfig() {
	}

	SegmentLockConfig(SegmentLockConfig c) {
		this.contentiousKeySampleSize = c.contentiousKeySampleSize;
		this.waitTimeoutNanos = c.waitTimeoutNanos;
	}

	public void setWaitTimeoutMillis(int x) {
		waitTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(x);
	}

	public void setContentiousKeySampleSize(int size) {
		contentiousKeySampleSize = size;
	}

	@Override
	public String toString() {
		// The timeout is shown in whole seconds, truncated, so 1,500 ms prints as 1.
		return String.format("waitTimeoutSeconds=%,d contentiousKeySampleSize=%,d", TimeUnit.NANOSECONDS.toSeconds(waitTimeoutNanos), contentiousKeySampleSize);
	}
}
