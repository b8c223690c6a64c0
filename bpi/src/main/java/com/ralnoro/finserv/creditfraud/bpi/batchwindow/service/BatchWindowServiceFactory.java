package com.ralnoro.finserv.creditfraud.bpi.batchwindow.service;

import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Factory for BatchWindowService instances.
 * 
 * Subclasses decide what implementation of BatchWindowService they create.
 * 
 * Attributes are configuration-dependent settings:  for example, an 
 * implementation that periodically looks at the system time to decide
 * what to do might want an attribute with a long value representing how
 * often to look.
 */
public abstract class BatchWindowServiceFactory
{
    private static final Logger log = Logger.getLogger( BatchWindowServiceFactory.class );

    /**
     * The system property key is this class's fully qualified name.
     */
    public static final String FACTORY_CLASS_PROPERTY_NAME = BatchWindowServiceFactory.class.getName();
    public static final String DEFAULT_FACTORY_CLASS = SystemClockBatchWindowServiceFactory.class.getName();

    /**
     * Create the appropriate instance of BatchWindowServiceFactory.
     * 
     * @return An instance of the desired BatchWindowServiceFactory
     * @throws ConfigurationException If there was an error
     */
    public static BatchWindowServiceFactory newInstance() 
    throws ConfigurationException
    {
        // The property, when set, overrides the default system-clock factory.
        String factoryClassName = System.getProperty( FACTORY_CLASS_PROPERTY_NAME, DEFAULT_FACTORY_CLASS );
        if( factoryClassName == null )
        {
            String errmsg = "No factory class name specified";
            log.warn( errmsg );
            throw new ConfigurationException( errmsg );
        }
        if( log.isDebugEnabled())
        {
            String txt = "Using factory class name {0} for factory";
            String msg = MessageFormat.format( txt, factoryClassName );
            log.debug( msg );
        }
        try
        {
            // The named class must be loadable and have an accessible no-argument constructor for
            // newInstance.
            Class<?> factoryClass = Class.forName( factoryClassName );
            // A class that is not a BatchWindowServiceFactory fails this cast and is reported
            // below.
            BatchWindowServiceFactory factory = (BatchWindowServiceFactory)factoryClass.newInstance();
            
            log.debug( "Created instance of factory using " + factoryClassName );
            
            return factory;
        }
        catch( ClassCastException e )
        {
            String txt = "{0} is not an instance of BatchWindowServiceFactory";
            String errmsg = MessageFormat.format( txt, factoryClassName );
            log.error( errmsg );
            // Every reflection failure is rethrown as ConfigurationException with the original as
            // cause.
            throw new ConfigurationException( errmsg, e );
        }
        catch( InstantiationException e )
        {
            String txt = "Could not create instance of {0}";
            String errmsg = MessageFormat.format( txt, factoryClassName );
            log.error( errmsg );
            throw new ConfigurationException( errmsg, e );
        }
        catch( IllegalAccessException e )
        {
            String txt = "Illegal access creating instance of {0}";
            String errmsg = MessageFormat.format( txt, factoryClassName );
            log.error( errmsg, e );
            throw new ConfigurationException( errmsg, e );
        }
        catch( ClassNotFoundException e )
        {
            String txt = "Could not find class {0}";
            String errmsg = MessageFormat.format( txt, factoryClassName );
            log.error( errmsg );
            throw new ConfigurationException( errmsg, e );
        }
    }

    // An attribute is a key-value pair that is dependent somehow on either the 
    // way the batch window service is configured or the location in which it is
    // run.
    
    private Map<String,Object> attributes = new HashMap<String,Object>();
    
    public void setAttribute( String name, Object value )
    {
        // A later value replaces an earlier one under the same name. The map is not synchronized.
        attributes.put( name,  value );
    }
    
    public Object getAttribute( String name )
    {
        // Returns null for a name that was never set.
        return attributes.get( name );
    }
    
    /**
     * Create and return an implementation of the BatchWindowService.
     * 
     * Attributes in this factory can be used to configure the way in
     * which the service behaves.
     * 
     * @return The batch window service.
     */
    public abstract BatchWindowService newBatchWindowService();
}
