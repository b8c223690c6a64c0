package com.ralnoro.finserv.common.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that manages the locating of properties bundles and the strings
 * found in these property files.                              
 */
public final class ResourceFactory
{
   /** Cache of loaded bundles, key = full name of bundle, value = bundle instance. */
   private static HashMap BUNDLES = new HashMap();

   /** The name of the resource file that will be appended to <code>.</code>for properties. */
   private static String RESOURCE_FILE_NAME = "Resources";

   //The default base file name of the application-resources property file.
   // Update this with your specific properties file name
   private static String RESOURCE_FILE_BASENAME = "com.ralnoro.finserv." + 
   "application-resources-creditfraud";

   /**
    * The constructor is private so you can't construct one of these
    */
   private ResourceFactory()
   {
      super();
   }

   /**
    * This is a utility method for retrieving values from a resource
    * bundle when the name of the desired property is unknown until
    * runtime. For example, you can use this method
    * to look up a property named <code>Margin.VALUE_ALIEN</code> by passing in a String
    * with the value <code>com.example.ui.Margin.VALUE_ALIEN</code>. The fully qualified class name
    * of the class is first broken down into the Class object and property name.
    * Next, a resource bundle is found with the name <code>com.example.ui.Resources</code> which is then
    * used to retrieve the <code>Margin.VALUE_ALIEN</code> property.
    *
    * @param resourcePath The full path to a string in a property file,
    * e.g., <code>com.example.ui.Margin.VALUE_ALIEN</code>
    * @return The property value if found, <code>null</code> otherwise.
    */
   public static String getString(final String resourcePath)
   {
      String string = null;
      // An empty path according to StringUtil.isEmpty yields null.
      if (!StringUtil.isEmpty(resourcePath)) {
         // The split is at the last dot. "com.example.ui.Margin.VALUE_ALIEN" gives class
         // "com.example.ui.Margin" and key "VALUE_ALIEN". A key that itself contains dots cannot
         // be reached this way.
         final int index = resourcePath.lastIndexOf(".");
         if (index != -1) {
            final String clsName = resourcePath.substring(0, index);
            Class cls = null;
            try {
               // Class.forName(String) also initializes the named class if it has not been
               // initialized yet.
               cls = Class.forName(clsName);
            }
            catch (final ClassNotFoundException cnfe) {
               // An unknown class is logged at SEVERE and the method returns null.
               java.util.logging.Logger.global.log(
                  java.util.logging.Level.SEVERE,
                  cnfe.getMessage(),
                  cnfe);
            }
            if (cls != null) {
               final String key = resourcePath.substring(index + 1);
               string = getString(cls, key);
            }

         }
      }

      return string;
   }
   
   /**
    * Retrieve a property out of the appropriate resource bundle.
    *
    * @param  object  an object of the class whose property you need
    * @param  key     the name of the property you want to retrieve
    * @return the value of the property if found, <code>null</code> otherwise
    */
   public static String getString(final Object object, final String key)
   {
      // object must not be null. Its runtime class picks the bundle and key prefix, so a subclass
      // in another package reads that package's bundle.
      return getString(object.getClass(), key);
   }

   /**
    * Retrieve a property out of the appropriate resource bundle.
    *
    * @param object	 is used to calculate the name of the resource bundle to use.
    * @param key     is used to find a property within the resource bundle.
    * @param useClassName if <code>true</code>, the class name is used when
    *                     retrieving properties from the Resource bundle.
    * @return the value of the property if found, <code>null</code> otherwise
    */
   public static String getString(final Object object,
                                  final String key,
                                  final boolean useClassName)
   {
      return getString(object.getClass(), key, useClassName);
   }

   /**
    * Retrieve a property out of the resource bundle for a given class.
    *
    * @param  cls  the <code>class</code> whose properties you need
    * @param  key  the name of the property you want to retrieve
    * @return the value of the property if found, <code>null</code> otherwise
    */
   public static String getString(final Class cls, final String key)
   {
      return getString(cls, key, true);
   }

   /**
    * Retrieve a property out of the appropriate resource bundle.
    *
    * @param  cls     a <code>class</code> whose properties you need
    * @param  key     the name of the property you want to retrieve
    * @param  useClassName if <code>true</code>, the class name is used when
    *                     retrieving properties from the Resource bundle.
    * @return the value of the property if found, <code>null</code> otherwise
    */
   public static String getString(final Class cls,
                                  final String key,
                                  final boolean useClassName)
   {
      String resource = null;
      // Only a missing key is caught below. If no bundle exists for the package, the
      // MissingResourceException from getBundle propagates to the caller.
      final ResourceBundle bundle = getResourceBundle(cls);
      // For com.example.ui.Margin and key "VALUE_ALIEN" the lookup key is "Margin.VALUE_ALIEN";
      // with useClassName false it is just "VALUE_ALIEN".
      final String resourceKey =  (useClassName ? getClassName(cls) + "." : "") + key;
      try {
         resource = bundle.getString(resourceKey);
      }
      catch (final MissingResourceException mre) {
         // A missing key is logged with both the short key and the full lookup key, and null is
         // returned.
         java.util.logging.Logger.global.log(
            java.util.logging.Level.SEVERE,
            "Missing resource \"" + key + "\" for " + resourceKey);
      }
      return resource;
   }

   /**
    * Get a resource bundle for a given class using the
    * package name of the class as the bundle key.
    * @param cls The <code>class</code> whose bundle you need.
    * @return The resource bundle.
    */
   private static ResourceBundle getResourceBundle(final Class cls)
   {
      ResourceBundle bundle = null;

      final String className = cls.getName();
      final int dot = className.lastIndexOf('.');

      // com.example.ui.Margin gives "com.example.ui.Resources". A class in the default package
      // gives "Resources.Resources".
      final String bundleName =
         (dot == -1 ?
          RESOURCE_FILE_NAME :
          className.substring(0, dot)) +
         "." +
         RESOURCE_FILE_NAME;

      // The cache is keyed by bundle name only. The bundle loaded first, under the default locale
      // at that moment, is reused afterwards even if Locale.getDefault() changes.
      synchronized (BUNDLES) {
         bundle = (ResourceBundle) BUNDLES.get(bundleName);

         if (bundle == null) {
            bundle = ResourceBundle.getBundle(bundleName);

            if (bundle == null) {
               throw new IllegalArgumentException(
                  getLocalizedString("fcm.exp.resourceFactory.getResourceBundle.msg1.txt"));
            }
            BUNDLES.put(bundleName, bundle);
         }
      }
      return bundle;
   }

   /**
    * Retrieve a property out of the appropriate resource bundle.
    *
    * @param  cls the <code>class</code> whose property you need
    * @param  key the name of the property you want to retrieve
    * @param  args An array of args to pass to the <code>MessageFormat</code> method.
    * @return the formatted value of the property
    */
   public static String getFormattedString(
      final Class cls, final String key, final Object[] args)
   {
      // A missing key makes getString return null, and MessageFormat cannot format a null pattern.
      return MessageFormat.format(getString(cls, key), args);
   }

   /**
    * Retrieve a property from the appropriate resource bundle.
    *
    * @param  cls the <code>class</code> whose property you need
    * @param  key the name of the property you want to retrieve
    * @param  arg The value of the properties must be placed into
    *             the <code>MessageFormat</code> method parameter.
    * @return the formatted value of the property
    */
   public static String getFormattedString(
      final Class cls, final String key, final Object arg)
   {
      // The single arg becomes a one-element argument array, so only {0} is filled.
      return MessageFormat.format(getString(cls, key), arg);
   }

   /**
    * Retrieve an array of property from the appropriate resource bundle.
    *
    * @param  cls the <code>class</code> whose property you need
    * @param  key the name of the property you want to retrieve
    * @param  delimiter the character that is used to delimit each
    *         vaule of the String retrieved from the resource file
    *         into the String[] that is returned.
    * @return the values of the property if found, an empty array otherwise
    */
   public static String[] getStrings(Class cls, String key, char delimiter)
   {
      final String str = getString(cls, key);
      if (str != null) {
         // A missing key returns StringUtil.EMPTY_STRING_ARRAY instead of null.
         return StringUtil.splitAndTrim(str, delimiter);
      }
      else {
         return StringUtil.EMPTY_STRING_ARRAY;
      }
   }

   /**
    * Get the name of a class.
    *
    * @param  cls a <code>class</code>
    * @return the short name of the class
    */
   private static String getClassName(final Class cls)
   {
      // Drops the package: "com.example.ui.Margin" gives "Margin". A nested class keeps its "$",
      // e.g. "Outer$Inner".
      String className = cls.getName();

      final int index = className.lastIndexOf(".");
      if (index != -1) {
         className = className.substring(index + 1);
      }
      return className;
   }

   /**
    * Get a localized string based on a key and a set of parameters.
    * @param key The key to the string
    * @param messageArg A set of parameters which may be part of the
    *                   localized string.
    * @return The localized message.
    */
   public static String getFormatedString(final String key, final Object [] messageArg)
   {
      // Unlike getString, a missing key here throws MissingResourceException rather than returning
      // null.
      final String messageTextSource = getLocalizedString(key);
      return MessageFormat.format(messageTextSource, messageArg);
   }

   /**
    * Get a string that is localized.
    * @param key The key used to find the string in the message properties
    *            file
    * @return The localized message
    */
   public static String getLocalizedString(final String key)
   {
      // Uses the JVM default locale, not ResourceBundleUtil.DEFAULT_LOCALE. This bundle is not
      // cached in BUNDLES.
      final ResourceBundle myResources =
         ResourceBundle.getBundle(RESOURCE_FILE_BASENAME, Locale.getDefault() );
      return myResources.getString(key);
   }
}
