package com.ralnoro.finserv.common.model.domain.rules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One bucket of rule statistics: counter name to counter.
 */
public class Bucket extends ConcurrentHashMap<String, AtomicLong> {

	private static final long serialVersionUID = 1L;

	public Bucket() {
		super();
	}

	/** A copy holding new counters with the same values. */
	public Bucket(Map<String, AtomicLong> other) {
		super();
		for (Map.Entry<String, AtomicLong> e : other.entrySet()) {
			put(e.getKey(), new AtomicLong(e.getValue().get()));
		}
	}
}
