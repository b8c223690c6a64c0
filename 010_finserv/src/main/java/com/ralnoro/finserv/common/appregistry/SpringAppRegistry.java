/*
 * Backs the registry with a Spring XML application context. init() turns the configured file names
 * into classpath locations that exist, builds a ClassPathXmlApplicationContext over them and
 * refreshes it. getBean and containsBean then delegate straight to that context, so they can only
 * be used after init() has run.
 */
package com.ralnoro.finserv.common.appregistry;

import com.ralnoro.finserv.common.util.ClassUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * SpringAppRegistry - uses a Spring to configure.
 */
public class SpringAppRegistry extends BaseAppRegistry 
{
	private static final String FILE_SEPARATOR = "/";
	
    private static final Log log = LogFactory.getLog(SpringAppRegistry.class);	
		
    private ClassPathXmlApplicationContext springContext;
    
	/**
	 * Default constructor.
	 */
	public SpringAppRegistry() 
	{
		super();
	}

    /**
     * Overridable list of bean definition file names; each is tried first at the classpath root
     * and then under each search path.
     */
    protected String[] getConfigFiles() 
    {
        final String[] rv = new String[] 
        {
            "finserv.xml"
        };
        return rv;
    }

    /**
     * Overridable prefixes, tried in order for a file not found at the classpath root; whitespace
     * around each one is trimmed.
     */
    protected String[] getSearchPaths() 
    {
        final String[] rv = new String[] 
        { 
                "com/ralnoro/finserv"
        };
        return rv;
    }

    protected void init() 
    {
        super.init();
        
        String[] configFiles = getConfigFiles();
        String[] searchPaths = getSearchPaths();
        
        log.debug("Request Spring loading with config files: " + 
        		Arrays.asList(configFiles));
        log.debug("...............Searching paths:<<classpath>>," + 
        		Arrays.asList(searchPaths));
               
        String[] files = getExistingFiles(configFiles, searchPaths);
        
        log.debug("Config files found:");
        
        for (int i = 0; i < files.length; i++)
        {
        	log.debug(files[i]);
        }
                
        // Passing false defers loading so the class loader can be set first; refresh() then reads
        // the definitions and creates the beans, and any definition error is thrown from there.
        springContext = new ClassPathXmlApplicationContext(files, false);
        
        // load bean classes through this class's loader
        springContext.setClassLoader(this.getClass().getClassLoader());
        
        
        springContext.refresh();
    }
    
    /**
     * A file at the classpath root wins. Otherwise the first search path holding it is used,
     * giving com/ralnoro/finserv/finserv.xml. Files found nowhere are dropped without error, so Spring
     * may start with fewer definitions than listed.
     */
    private String[] getExistingFiles(String[] files, String[] paths)
	{
        // Holds one location per file found, in the order of the files argument.
        ArrayList existFiles = new ArrayList();
        for (int i = 0; i < files.length; i++)
        {
        	URL u = ClassUtil.getResource(files[i]);
        	if (u==null)
        	{
        		for (int j = 0; j < paths.length; j++) 
    			{
    				log.debug("Searching for " + 
    						paths[j].trim() + FILE_SEPARATOR + files[i]);
    				URL u2 = ClassUtil.getResource(
    						paths[j].trim() + FILE_SEPARATOR + files[i]);
    				if (u2!=null)
    				{
    					existFiles.add(
    							paths[j].trim() + 
    							FILE_SEPARATOR + files[i]);
    					break;
    				}
    				else 
    				{
    					log.debug(paths[j].trim() + 
    							FILE_SEPARATOR + files[i] + " not found.");
    				}
    	        }
    		} 
        	else 
        	{
        		existFiles.add(files[i]);
			}            
        }
        String[] theFiles = new String[existFiles.size()];
        theFiles = (String[])existFiles.toArray(new String[existFiles.size()]);
        
		return theFiles;
	}

    /**
     * {@inheritDoc}
     */
    public Object getBean(String name) 
    {
        // Spring throws if no bean has this name.
        return springContext.getBean(name);
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean containsBean(String name) 
    {
        return springContext.containsBean(name);
    }


	/** 
	 * {@inheritDoc}
	 */
	public <T> T getBean(String beanName, Class<T> requiredType) 
	{
		// Spring throws if the bean is missing or cannot be assigned to requiredType.
		return springContext.getBean(beanName, requiredType);
	}

    
}
