/*
 * Loads named SQL statements from a classpath properties file once, during class initialization,
 * and looks them up by name.
 */
package com.ralnoro.finserv.creditfraud.ags.highlights;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HighlightsSql
{  
    private static final Properties props = getProps();
    
    /**
     * An IOException while reading only prints a message and leaves whatever was already loaded.
     * The finally block closes the stream whether or not loading succeeded.
     */
    static Properties getProps() {
    	
    	InputStream inputStream = null;
    	
    	Properties props = new Properties();
    	
    	try {
    		
    		inputStream = HighlightsSql.class.getClassLoader().getResourceAsStream("com/ralnoro/finserv/creditfraud/ags/sqlMaps/ags-highlights-sql.properties");
    		
    		if (inputStream == null)
    			System.out.println("oops");
    		
    		try
    		  {
    		     props.load(inputStream);
    		  }
    		  catch (IOException e)
    		  {

    			  System.out.println("oops");
    		  }
    	}
    	finally {
    		
    		if (inputStream != null) {
	    		try {
					inputStream.close();
				} catch (IOException e) {/* nop */}
    		}
    	}
    	
    	return props;
    }
    
    /**
     * Returns null when the loaded file has no entry for sqlName.
     */
    public static String getSql(String sqlName)
    {
      String answer = null;
      if (props != null)
      {
         answer = props.getProperty(sqlName);
      }
      
      return answer;
    }
 }
