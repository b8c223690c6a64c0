/*
 * Chooses and instantiates the OSEClientFactory implementation named by a system property, falling
 * back to SocketOSEClientFactory. newInstance loads the class by name, calls its no-argument
 * constructor and casts the result, turning every failure into a ConfigurationException. The
 * returned factory then supplies OSEClient instances through newOSEClient.
 */
package com.ralnoro.finserv.creditfraud.bpi.oseclient;

import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Abstract OSE client factory.
 */
public abstract class OSEClientFactory {
    private static final Logger log =
     Logger.getLogger(OSEClientFactory.class);

    /**
     * The system property key is this class's own fully qualified name, so setting that property
     * to another class name selects a different factory.
     */
    public static final String FACTORY_CLASS_PROPERTY_NAME =
     OSEClientFactory.class.getCanonicalName();

    public static final String DEFAULT_FACTORY_CLASS =
     SocketOSEClientFactory.class.getName();

    public static OSEClientFactory newInstance()
     throws ConfigurationException {

        final String factoryClassName =
         System.getProperty(FACTORY_CLASS_PROPERTY_NAME, DEFAULT_FACTORY_CLASS);

        if (factoryClassName == null) {

            final String errmsg =
             "No factory class name specified for OSEClientFactory";

            log.warn(errmsg);
            throw new ConfigurationException(errmsg);
        }

        if (log.isTraceEnabled())
            log.trace("Factory class name is " + factoryClassName);

        try {

            // The class needs a public no-argument constructor. A class that loads but is not an
            // OSEClientFactory fails at the cast with ClassCastException.
            OSEClientFactory factory =
             (OSEClientFactory)Class.forName(factoryClassName).newInstance();

            if (log.isTraceEnabled())
                log.trace("Returning an instance of OSE client factory");

            return factory;

        } catch (ClassCastException e) {

            final String template =
             "{0} is not an instance of OSEClientFactory";
            final String errmsg =
             MessageFormat.format(template, factoryClassName);

            log.error(errmsg);
            throw new ConfigurationException(errmsg, e);


        } catch (InstantiationException e) {

            final String template = "Could not create instance of {0}";
            final String errmsg =
             MessageFormat.format(template, factoryClassName);

            log.error(errmsg);
            throw new ConfigurationException(errmsg, e);

        } catch (IllegalAccessException e) {

            final String template = "Illegal access creating instance of {0}";
            final String errmsg =
             MessageFormat.format(template, factoryClassName);

            log.error(errmsg, e);
            throw new ConfigurationException(errmsg, e);

        } catch (ClassNotFoundException e) {

            final String template = "Could not find class {0}";
            final String errmsg =
             MessageFormat.format(template, factoryClassName);

            log.error(errmsg);
            throw new ConfigurationException(errmsg, e);
        }
    }

    /**
     * Each concrete factory creates its own client type and may report setup problems as
     * ConfigurationException.
     */
    public abstract OSEClient newOSEClient() throws ConfigurationException;
}
