/*
 * Mutable base settings for a client: the length and segment codecs used to frame messages, the
 * thread name, and the submit timeout held in nanoseconds. Fields are public and also have setters
 * for bean-style wiring, and the constructor is protected, so instances come from subclasses or
 * same-package code.
 */
package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.transaction.LengthCodec;
import com.ralnoro.finance.fraud.transaction.SegmentCodec;

import java.util.concurrent.TimeUnit;

public class OSEClientConfig implements Cloneable
{
	// ===============================================================

	public LengthCodec lengthCodec = LengthCodec.PREPEND2;

	public SegmentCodec segmentCodec = SegmentCodec.NAKED;

	// The name of eventual threads.
	public String name = "ODE Client";

	public long submitTimeoutNanos = TimeUnit.SECONDS.toNanos(60);

	// ===============================================================

	protected OSEClientConfig(){
	}

	// ===============================================================

	public void setSubmitTimeoutMillis(final int millis){
		// The timeout is stored in nanoseconds; for example, 1500 ms becomes 1,500,000,000 ns.
		submitTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(millis);
	}

	public void setLengthCodec(final LengthCodec codec){
		lengthCodec = codec;
	}

	public void setName(final String name){
		this.name = name;
	}

	public void setSegmentCodec(final SegmentCodec codec){
		segmentCodec = codec;
	}

	// ===============================================================
}
