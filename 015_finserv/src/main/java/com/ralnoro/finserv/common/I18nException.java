/*
 * Carries an optional ResourceEntry alongside the normal exception message, so the text can be
 * looked up per locale later. Every getLocalizedMessage variant hands off to the entry and falls
 * back to getMessage when there is no entry.
 */
package com.ralnoro.finserv.common;

import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class I18nException extends Exception {
	
	private static final long serialVersionUID = 3207882949313483438L;
	
	protected ResourceEntry	_entry;
	
	public I18nException() {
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
		// The entry must not be null, because its value is read before it is stored. Its default
		// value also becomes the plain message.
		super(entry.getValue());
		_entry = entry;
	}

	public I18nException(ResourceEntry entry, Throwable cause) {
		super(entry.getValue(), cause);
		_entry = entry;
	}

	
	/**
	 * Returns the ResourceEntry associated with the exception
	 */
	protected ResourceEntry getEntry() {
		return _entry;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Throwable#getLocalizedMessage()
	 */
	@Override
	public String getLocalizedMessage() {
		if (_entry != null) {
			return _entry.getValue();
		} else {
			return getMessage();
		}
	}

	/**
	 * When there is no entry, as with the message-only constructors, the plain message is returned
	 * and the locale is ignored.
	 */
	public String getLocalizedMessage(Locale locale) {
		if (_entry != null) {
			return _entry.getValue(locale);
		} else {
			return getMessage();
		}
	}

	public String getLocalizedMessage(List<Locale> locales) {
		if (_entry != null) {
			return _entry.getValue(locales);
		} else {
			return getMessage();
		}
	}

	public String getLocalizedMessage(Enumeration<Locale> locales) {
		if (_entry != null) {
			return _entry.getValue(locales);
		} else {
			return getMessage();
		}
	}

}
