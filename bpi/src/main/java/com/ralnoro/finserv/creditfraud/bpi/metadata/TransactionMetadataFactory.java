/*
 * Chooses and builds the concrete metadata factory at runtime. newInstance reads the system
 * property named after this class's fully qualified name, falling back to the socket factory
 * class. It then loads that class by reflection, instantiates it and casts it. Callers then call
 * newTransactionMetadata on the returned factory. Each reflection failure is logged and rethrown
 * as ConfigurationException with the original exception attached as its cause.
 */
package com.ralnoro.finserv.creditfraud.bpi.metadata;

import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;
import com.ralnoro.finserv.creditfraud.bpi.metadata.socket.SocketTransactionMetadataFactory;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public abstract class TransactionMetadataFactory
{
  private static final Logger log = Logger.getLogger(TransactionMetadataFactory.class);
  /**
   * The property key is this class's own fully qualified name, so passing -D with that name and
   * another class name to the JVM selects a different factory without code changes.
   */
  public static final String FACTORY_CLASS_PROPERTY_NAME = TransactionMetadataFactory.class
    .getName();
  public static final String DEFAULT_FACTORY_CLASS = SocketTransactionMetadataFactory.class
    .getName();
  
  public static TransactionMetadataFactory newInstance()
    throws ConfigurationException
  {
    String factoryClassName = System.getProperty(FACTORY_CLASS_PROPERTY_NAME, 
      DEFAULT_FACTORY_CLASS);
    if (factoryClassName == null)
    {
      String errmsg = "No factory class name specified for factory";
      
      log.warn("No factory class name specified for factory");
      throw new ConfigurationException("No factory class name specified for factory");
    }
    if (log.isTraceEnabled())
    {
      String template = "Using factory class name {0} for factory";
      
      String message = MessageFormat.format("Using factory class name {0} for factory", new Object[] { factoryClassName });
      
      log.trace(message);
    }
    try
    {
      // The class needs an accessible no-argument constructor, or IllegalAccessException or
      // InstantiationException follows. A class that is not a subclass of this factory fails at
      // the cast with ClassCastException. Each case is handled below.
      TransactionMetadataFactory factory = (TransactionMetadataFactory)Class.forName(factoryClassName).newInstance();
      
      log.trace("Created instance of factory using " + factoryClassName);
      
      return factory;
    }
    catch (ClassCastException e)
    {
      String template = "{0} is not an instance of the factory class";
      
      String errmsg = MessageFormat.format("{0} is not an instance of the factory class", new Object[] { factoryClassName });
      
      log.error(errmsg);
      throw new ConfigurationException(errmsg, e);
    }
    catch (InstantiationException e)
    {
      String template = "Could not create instance of {0}";
      
      String errmsg = MessageFormat.format("Could not create instance of {0}", new Object[] { factoryClassName });
      
      log.error(errmsg);
      throw new ConfigurationException(errmsg, e);
    }
    catch (IllegalAccessException e)
    {
      String template = "Illegal access creating instance of {0}";
      
      String errmsg = MessageFormat.format("Illegal access creating instance of {0}", new Object[] { factoryClassName });
      
      log.error(errmsg, e);
      throw new ConfigurationException(errmsg, e);
    }
    catch (ClassNotFoundException e)
    {
      String template = "Could not find class {0}";
      
      String errmsg = MessageFormat.format("Could not find class {0}", new Object[] { factoryClassName });
      
      log.error(errmsg);
      throw new ConfigurationException(errmsg, e);
    }
  }
  
  /**
   * Each implementation returns the metadata for its own protocol version and may report setup
   * problems as ConfigurationException.
   */
  public abstract TransactionMetadata newTransactionMetadata()
    throws ConfigurationException;
}
