/*
 * Checked exception that may carry a ResourceEntry. When an entry is set, each getLocalizedMessage
 * variant resolves it through a ResourceBundleUtil fetched lazily from the application registry;
 * otherwise it returns the plain message. The constructors taking a ResourceEntry pass no message
 * to Exception, so getMessage returns null for them.
 */
package com.ralnoro.finserv.common;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class I18nException extends Exception {
	
	/**
	 * Stays null until the first getResourceBundleUtil call, which caches it here.
	 */
	protected ResourceBundleUtil resourceBundleUtil = null;

	private static final long serialVersionUID = 3207882949313483438L;

	protected ResourceEntry _entry;

	public I18nException() {
		super();
	}
	
	public I18nException(String message) {
		super(message);
	}

	public I18nException(Throwable cause) {
		super(cause);
	}

	public I18nException(String message, Throwable cause) {
		super(message, cause);
	}

	public I18nException(ResourceEntry entry) {
		_entry = entry;
	}

	public I18nException(ResourceEntry entry, Throwable cause) {
		_entry = entry;
		// The implicit no-argument super call leaves the cause unset, which is the only state in
		// which initCause may be called, and it may be called just once.
		initCause(cause);
	}

	public ResourceEntry getEntry() {
		return _entry;
	}

	@Override
	public String getLocalizedMessage() {
		if (_entry != null) {
			return getResourceBundleUtil().getString(_entry);
		} else {
			return getMessage();
		}
	}

	public String getLocalizedMessage(Locale locale) {
		if (_entry != null) {
			return getResourceBundleUtil().getString(_entry, locale);
		} else {
			return getMessage();
		}
	}

	public String getLocalizedMessage(List<Locale> locales) {
		if (_entry != null) {
			return getResourceBundleUtil().getString(_entry, locales);
		} else {
			return getMessage();
		}
	}

	public String getLocalizedMessage(Enumeration<Locale> locales) {
		if (_entry != null) {
			return getResourceBundleUtil().getString(_entry, locales);
		} else {
			return getMessage();
		}
	}

	/**
	 * Asks the registry only on the first call and reuses the cached value after that. Subclasses
	 * can override this to supply another lookup.
	 */
	protected ResourceBundleUtil getResourceBundleUtil() {
		if (resourceBundleUtil == null) {
			resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
		}
		return resourceBundleUtil;
	}

}
