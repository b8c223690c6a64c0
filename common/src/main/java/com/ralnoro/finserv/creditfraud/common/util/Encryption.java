package com.ralnoro.finserv.creditfraud.common.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * One-way hashing of values that must not be shown or stored in clear (SHA-256, hex).
 */
public final class Encryption {

	private Encryption() {
	}

	public static String encrypt(String value) {
		return value == null ? null : encrypt(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String encrypt(byte[] value) {
		return value == null ? null : DigestUtils.sha256Hex(value);
	}
}
