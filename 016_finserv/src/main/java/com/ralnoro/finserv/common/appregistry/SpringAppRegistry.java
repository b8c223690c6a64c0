/*
 * Loads a Spring XML application context and answers bean lookups from it. init splits the
 * comma-separated config file names and search paths. It finds each file at the classpath root or
 * under a search path and builds the context from the names it found. getBean and containsBean
 * pass straight to that context, so both need init to have run first.
 */
package com.ralnoro.finserv.common.appregistry;

import com.ralnoro.finserv.common.util.ClassUtil;
import com.ralnoro.finserv.common.util.StringUtil;

import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * AppRegistry backed by a Spring application context.
 */
public class SpringAppRegistry extends BaseAppRegistry {

    private static final Log log = LogFactory.getLog( SpringAppRegistry.class );
    private static final String FILE_SEPARATOR = "/";
    
    protected String configFiles = "finserv.xml";
    protected String searchPaths = "com/ralnoro/finserv";
    
	private ClassPathXmlApplicationContext springContext;
	
	/**
	 * Loads the Spring context from the config files found on the classpath or the search paths.
	 */
	@Override
	protected void init() {
		log.debug("Request Spring loading with config files: "+configFiles );
		log.debug("...............Searching paths:<<classpath>>,"+searchPaths );
		String[] files = getExistingFiles( StringUtil.split(configFiles, ","), StringUtil.split(searchPaths, ","));
		log.debug("Config files found:" );
		for( int i=0; i<files.length; i++ ) {
			log.debug( files[i] );
		}
		
		// Passing false stops the constructor from loading bean definitions, so this class's class
		// loader can be set before the explicit refresh below reads them.
		springContext = new ClassPathXmlApplicationContext( files, false );
		springContext.setClassLoader( this.getClass().getClassLoader() );
		springContext.refresh();
	}
	
	/**
	 * @param files
	 * @param paths
	 * @return the files that exist on the classpath, either directly or under one of the paths
	 */
	private String[] getExistingFiles( String[] files, String[] paths) {
		ArrayList existFiles = new ArrayList();
		
		// Each name is tried at the classpath root first, and the search paths are tried in order
		// only when it is absent there; the first hit wins. With the defaults, if finserv.xml is
		// not at the root, com/ralnoro/finserv/finserv.xml is used if that resource exists. A name
		// found nowhere is dropped without error.
		for( int i=0; i<files.length; i++ ) {
		    URL u = ClassUtil.getResource( files[i] );
		    if( u == null ){
		        for( int j=0; j<paths.length; j++ ) {
		            // Only the path entries are trimmed here; file names are used as split.
		            log.debug("Searching for "+paths[j].trim()+FILE_SEPARATOR+files[i]);
		            URL u2 = ClassUtil.getResource( paths[j].trim()+FILE_SEPARATOR+files[i] );
		            if( u2 != null ) {
		                existFiles.add( paths[j].trim()+FILE_SEPARATOR+ files[i]);
		                break;
		            }
		            log.debug(paths[j].trim()+FILE_SEPARATOR+files[i]+" not found.");
		        }
		    } else {
		        existFiles.add( files[i] );
		    }
		}
		String[] theFiles = new String[ existFiles.size() ];
		theFiles = (String[])(String[])existFiles.toArray(new String[existFiles.size()]);
		return theFiles;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.common.appregistry.AppRegistry#getBean(java.lang.String)
	 */
	public Object getBean(String beanName) {
		return springContext.getBean( beanName );
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.common.appregistry.AppRegistry#containsBean(java.lang.String)
	 */
	public boolean containsBean(String beanName) {
		return springContext.containsBean( beanName );
	}

}
