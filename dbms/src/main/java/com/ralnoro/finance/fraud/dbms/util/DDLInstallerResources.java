/*
 * Static lookups over one shared ResourceBundle of installer settings such as contexts, schema,
 * log options and url. setGenericBundleFile must run first; until then each lookup fails inside
 * its try and yields null, or an empty map from getValues.
 */
package com.ralnoro.finance.fraud.dbms.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;

public class DDLInstallerResources {

    private static ResourceBundle dbFiles;

    private static final String CONTEXT_KEY = "contexts";

    /**
     * Removes ".properties" so a name like "installer.properties" becomes the bundle base name
     * "installer", which getBundle resolves on the classpath.
     */
    public static void setGenericBundleFile(String defaultsFile)
    {
        String fileName = defaultsFile.replace(".properties", "");

        dbFiles = ResourceBundle.getBundle(fileName);
    }

    /**
     * Return contexts
     *
     * @return String
     */
    final public static String getContexts(String cmdLineContextValue)
    {
        String value = null;

        try
        {
            // If the contexts key is missing, value is null and contains throws, so null is
            // returned; if cmdLineContextValue is null, the bundle value is returned unchanged.
            value = getValue(CONTEXT_KEY);

            // A substring test: with contexts "dev,test", the argument "test" adds nothing, while
            // "prod" gives "dev,test,prod"; the appended text is not trimmed.
            if ( !value.contains(cmdLineContextValue.trim()) )
            {
                value = value + "," + cmdLineContextValue;
            }

        }
        catch (Exception e)
        {

        }

        return value;
    }


    /**
     * Get the value
     *
     * @param key
     * @return value
     */
    final private static String getValue(String key)
    {
        String value = null;

        // Any failure, including an unset bundle or a missing key, is swallowed and yields null.
        try
        {
            value = dbFiles.getString(key);
        }
        catch (Exception e)
        {

        }

        return value;
    }


    public static final HashMap<String, String> getValues()
    {
        String key = "";
        String value = null;
        HashMap<String, String> h = new HashMap<String, String>();
        try
        {

            // Copies every key except password (in any case) and prints each pair; if iteration
            // fails, the map holds whatever was copied before the failure.
            Enumeration<String> e = dbFiles.getKeys();
            while (e.hasMoreElements())
            {
                key = e.nextElement();
                if ( !key.equalsIgnoreCase("password") )
                {
                    value = dbFiles.getString(key);
                    System.out.println("Key = " + key + ", Value = " + value);
                    h.put(key, value);
                }
            }
        }
        catch (Exception e)
        {

        }
        return h;
    }

    public static final String getPassword()
    {
        try
        {
            return getValue("password");
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public static final String getDefaultSchema()
    {
        try
        {
            return getValue("defaultSchemaName");
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public static final String getLogFile()
    {
        try
        {
            return getValue("logFile");
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public static final String getLogLevel()
    {
        try
        {
            return getValue("logLevel");
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public static final String getUrl()
    {
        try
        {
            return getValue("url");
        }
        catch (Exception e)
        {
        }
        return "";
    }
}
