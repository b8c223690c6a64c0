package com.ralnoro.finserv.common.util;

/**
 * Builds hash codes field by field: start from a seed and fold in each field.
 */
public final class HashCodeUtil {

	private static final int PRIME = 37;

	private HashCodeUtil() {
	}

	public static int hash(int seed, Object obj) {
		return PRIME * seed + (obj == null ? 0 : obj.hashCode());
	}
}
