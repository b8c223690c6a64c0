package com.ralnoro.finserv.creditfraud.fcm.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Maps schema system IDs to classpath resources named in a properties file, so schemas are read
 * from the classpath rather than from their declared location.
 */
public class XmlSchemaEntityResolver implements EntityResolver
{
	
	private static final String FMCP_FAM_SCHEMAS= "com/ralnoro/finserv/creditfraud/fcm/xml/fm.schemas";
		
	protected final Log log = LogFactory.getLog(XmlSchemaEntityResolver.class);

    private Properties _schemas;

    private boolean _requireAllElements;
    
    /** Used to adjust the URI to a relative path. */
    private String _defaultDir="";
    
    public XmlSchemaEntityResolver()
    {
    	this(FMCP_FAM_SCHEMAS);
    }

    /**
     * Initialize the schemas mapping with the given schemas properties resource
     * @param schemaLocationsFile
     */
    public XmlSchemaEntityResolver(String schemaLocationsFile)
    {
        _schemas = new Properties();
        loadSchemaLocations(schemaLocationsFile);
        // The working directory as a URI path with a trailing slash, e.g. "/opt/app/". It is
        // stripped from system IDs to form property keys.
        _defaultDir = new File("").toURI().getPath();
    }

    /**
     * Set this to true to require all elements in the XML found at resolveEntity
     * @param requireAllElements
     */
    public void setRequireAllElements(boolean requireAllElements)
    {
        this._requireAllElements = requireAllElements;
    }

    /**
     * Load the schema location properties file as a resource.
     * Looks for the resource in the classloader's resource mapping
     * @param resource The path to the resource that is being loaded
     */
    private void loadSchemaLocations(String resource)
    {
        // A missing mapping resource fails construction with the message key rather than leaving
        // an empty mapping.
        InputStream is = getClass().getClassLoader().getResourceAsStream(resource);
        if (is == null)
            throw new RuntimeException("fcm.runtimeException.schemaEntityResolver.schemaNotFound.txt");
        try
        {
            // Each load adds to _schemas, and a key already present takes the later file's value.
            _schemas.load(is);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Add the schema locations in the properties file mentioned by the argument.
     * This can be used to override the default (or include others)
     * @param properties
     */
    public void addSchemaLocations(String properties)
    {
        loadSchemaLocations(properties);
    }

    /* (non-Javadoc)
      * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
      */
    public InputSource resolveEntity(final String publicId, final String systemId)
            throws SAXException
    {
        if (systemId != null)
        {
        	//the systemId is a URL...make it relative
        	//then replace the local absolute path, leaving the relative path only
        	String schemaKey = StringUtils.replace(URI.create(systemId).getPath(),_defaultDir, "" );
        	
        	String file = _schemas.getProperty(schemaKey);
        	
            if (log.isDebugEnabled())
            {           	
            	log.debug("Searching for systemId:  " + URI.create(systemId).getPath());
            	log.debug("Default directory:  " + _defaultDir);
            	log.debug("Schema key:  " + schemaKey);
            	log.debug("File location for systemId:  " + file);
            }
            
            InputStream resource = null;
            if (file != null)
            	resource = getClass().getClassLoader().getResourceAsStream(file);
            
            if (log.isDebugEnabled())
            	log.debug("Loading resource file");
     
            if (resource != null)
            {
                InputSource is = null;
                // In strict mode the schema is rewritten in memory. Otherwise the classpath stream
                // is passed on as is.
                if (_requireAllElements)
                    is = createStrictVersion(resource);
                else
                    is = new InputSource(resource);
                is.setPublicId(publicId);
                is.setSystemId(systemId);
                return is;
            }
        }
        if (log.isWarnEnabled())
        {
            log.warn("Unable to find schema definition for systemId:  " + systemId);
            log.warn(_schemas.keySet());
        }
        // Null tells the SAX parser to resolve systemId in its own way.
        return null;
    }

    private InputSource createStrictVersion(final InputStream resource)
            throws SAXException
    {
        SAXReader saxReader = new SAXReader();
        // A schema containing a DOCTYPE fails to parse here and surfaces as a SAXException.
        saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Requiring all elements by setting minOccurs=1");
            }

            Document doc = saxReader.read(resource);
            // Every minOccurs, including minOccurs="0", becomes 1, so optional elements turn
            // mandatory. Elements without the attribute keep the schema default.
            List minOccursAttributes = doc.selectNodes("//@minOccurs");
            Iterator iter = minOccursAttributes.iterator();
            while (iter.hasNext())
            {
                Attribute attr = (Attribute) iter.next();
                attr.setValue("1");
            }
            return new InputSource(new StringReader(doc.asXML()));
        }
        catch (DocumentException e)
        {
            // Only the message is carried over, not the DocumentException itself.
            throw new SAXException(e.getMessage());
        }
    }

}
