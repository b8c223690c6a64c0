package com.ralnoro.finserv.creditfraud.mapper.validators;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Represents a single validation error.
 *
 * 
 */
public class ValidationError implements Serializable {

	/** Unique application error code defined by the implementing application. */
	private final int code;

	/** The localized messages resource entry. */
	private final transient ResourceEntry i18nResourceEntry;

	/** The resource bundle util object. */
	protected transient ResourceBundleUtil resourceBundleUtil = null;

	/** The localizable parameter of a validation error. Defaults to true */
	private boolean localizable = false;

	/** The serialVersionUID. */
	private static final long serialVersionUID = -3947579848713880114L;

	/**
	 * Creates an instance of the object for the supplied error code and
	 * message key located in the resource bundle of the catalog that should be
	 * used to resolve the localized message for this error.
	 *
	 * @param errorCode
	 *            the error code must be unique within the context of the catalog
	 *            that should return the messages.
	 * @param messageKey
	 *            the unique key id of the message resource in the catalog that
	 *            should resolve the localized message for the error.
	 */
	public ValidationError( final int errorCode, final @Nonnull String messageKey ) {
		// The cast passes a null array instead of an array holding one null element, so copyOf
		// gives an empty argument list and not the single string "null".
		this( errorCode, messageKey, ( Object[] ) null );
	}

	/**
	 * Creates an instance of the object for the supplied error code and message
	 * key located in the resource bundle of the catalog that should be used to
	 * resolve the localized message for this error.
	 *
	 * @param errorCode
	 *            the error code must be unique within the context of the catalog
	 *            that should return the messages.
	 * @param messageKey
	 *            the unique key id of the message resource in the catalog that
	 *            should resolve the localized message for the error.
	 * @param params
	 *            the parameters to resolve placeholders in the message.
	 */
	public ValidationError( final int errorCode, final @Nonnull String messageKey, final Object... params ) {
		// This constructor always sets localizable to true, replacing the field default of false.
		// Only the four-argument constructor can turn it off afterwards.
		this.code = errorCode;
		// Arguments are stored as strings, and a null argument becomes the text "null".
		String [] strArgs = copyOf( params );
		this.i18nResourceEntry = new ResourceEntry( messageKey, strArgs );
		this.localizable = true;
	}

	/**
	 * Creates an instance of the object for the supplied error code and message
	 * key located in the resource bundle of the catalog that should be used to
	 * resolve the localized message for this error.
	 *
	 * @param errorCode
	 *            the error code must be unique within the context of the catalog
	 *            that should return the messages.
	 * @param localizable true if the ValidationError is localizable. 
	 * @param messageKey
	 *            the unique key id of the message resource in the catalog that
	 *            should resolve the localized message for the error.
	 * @param params
	 *            the parameters to resolve placeholders in the message.
	 */
	public ValidationError( final int errorCode, final boolean localizable, final @Nonnull String messageKey, final Object[] params ) {
		// The chained constructor sets localizable to true first, so this assignment is what makes
		// a false value take effect.
		this( errorCode, messageKey, params );
		this.localizable = localizable;	 	
	}
	/**
	 * Return an array of String arguments into a dynamic string list
	 * used to format the string message.
	 *
	 * @param args the arguments used to format the message
	 * @return the list of string arguments.
	 * 
	 */
	private String[] copyOf( Object... args ) {
		// Null or empty input gives an empty array, never null.
		List<String> ret = new ArrayList<>();
		if ( args != null && args.length > 0 ) {
			for ( Object arg : args ) {
				ret.add( String.valueOf( arg ) );
			}
		}

		return ret.toArray( new String [] {} );

	}

	/**
	 * The numeric error code that can uniquely identify the error.
	 *
	 * @return the numeric error code.
	 */
	public int getCode() {
		return this.code;
	}

	/**
	 * The message key. This message key is only useful when it is
	 * supplied in complement with a an appropriate resource bundle
	 * that can internalize the message.
	 *
	 * @return the message key.
	 */
	public String getMessage() {
		// The resource entry is transient, so after Java deserialization it is null. This getter
		// and every getLocalizedMessage overload then throw IllegalArgumentException; only the
		// code survives.
		if ( this.i18nResourceEntry != null ) {
			return this.i18nResourceEntry.getKey();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Gets the localized message for the message key of the ResourceEntry. Client
	 * applications can take advantage of the application registry's ResourceBundleUtil
	 * to get a localized String using the message key as the key for localization and
	 * the arguments as the placeholdering values for any resulting placeholders.
	 *
	 * @return an localized String using the message key with its corresponding
	 * locale built in argument placeholders.
	 */
	public String getLocalizedMessage() {
		if ( this.i18nResourceEntry != null ) {
			// A non-localizable error returns the raw key and never looks up the application
			// registry or the resource bundle.
			if ( !this.localizable ) {
				return getMessage(); 
			}
			return getResourceBundleUtil().getString( this.i18nResourceEntry );
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Gets the localized message for the message key of the ResourceEntry and the specified locale.
	 * Client applications can take advantage of the application registry's ResourceBundleUtil
	 * to get a localized String using the message key as the key for localization, the
	 * arguments as the placeholdering values for any resulting placeholders and the Locale
	 * as the source of the localized Strings.
	 *
	 * @param locale the Locale to get a localized string for the message.
	 * @return an localized String using the message key with the specified Locale.
	 */
	public String getLocalizedMessage( final Locale locale ) {
		if ( this.i18nResourceEntry != null ) {
			if ( !this.localizable ) {
				return getMessage(); 
			}
			return getResourceBundleUtil().getString( this.i18nResourceEntry, locale );
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Gets the localized message using the first locale it finds available
	 * in the list. Client applications can take advantage of the application
	 * registry's ResourceBundleUtil to get a localized String using the message
	 * key as the key for localization, the arguments as the placeholdering
	 * values for any resulting placeholders and the Locale as the source of
	 * the localized Strings. In this case, a list of locales can be provided
	 * as a list representing the client's locale preferences. The system will
	 * find the best localized String for these locale preferences.
	 *
	 * @param locales a list of Locales to get the localized String from.
	 * @return the localized String from a list of Locales if available
	 */
	public String getLocalizedMessage( final List<Locale> locales ) {
		if ( this.i18nResourceEntry != null ) {
			if ( !this.localizable ) {
				return getMessage(); 
			}
			// ResourceBundleUtil decides which locale in the preference list is used; nothing here
			// picks one.
			return getResourceBundleUtil().getString( this.i18nResourceEntry, locales );
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Gets the localized message using the first locale it finds available
	 * in the list. Client applications can take advantage of the application
	 * registry's ResourceBundleUtil to get a localized String using the message
	 * key as the key for localization, the arguments as the placeholdering
	 * values for any resulting placeholders and the Locale as the source of
	 * the localized Strings. In this case, a list of locales can be provided
	 * as an Enumeration of locales representing the client's locale preferences.
	 * The system will find the best localized String for these locale preferences.
	 *
	 * @param locales an Enumeration of Locales to get the localized String from.
	 * @return the localized String from a list of Locales if available
	 */
	public String getLocalizedMessage( final Enumeration<Locale> locales ) {
		if ( this.i18nResourceEntry != null ) {
			if ( !this.localizable ) {
				return getMessage(); 
			}
			return getResourceBundleUtil().getString( this.i18nResourceEntry, locales );
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Gets the ResourceBundleUtil for a ValidationError. It will call the
	 * application registry only if a new internal resourceBundleUtil is needed.
	 *
	 * @return the resource bundle util object.
	 */
	protected ResourceBundleUtil getResourceBundleUtil() {

		// The registry is looked up on first use only. Because the field is transient, a
		// deserialized instance looks it up again. Subclasses can set the field beforehand to
		// supply their own util.
		if ( this.resourceBundleUtil == null ) {
			this.resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
		}

		return this.resourceBundleUtil;
	}
}
