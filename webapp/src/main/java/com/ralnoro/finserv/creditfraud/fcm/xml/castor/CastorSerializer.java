/*
 * Marshals objects to XML and unmarshals XML back into objects with Castor, driven by a mapping
 * file loaded from the classpath. The XMLContext is built lazily: both the marshall and unmarshall
 * paths call initialize when the initialized flag is false. The declaration and namespace flags
 * are read each time a marshaller is created, so changes apply to the next call. Indenting is set
 * on the context itself. Changing the mapping file clears the flag, and the next call reloads the
 * mapping.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml.castor;

import com.ralnoro.finserv.common.util.ClassUtil;
import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializationException;
import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;
import org.exolab.castor.xml.XMLException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CastorSerializer implements XMLSerializer {  

    private static final String ORG_EXOLAB_CASTOR_INDENT = "org.exolab.castor.indent";

    private static final Log log = LogFactory.getLog(CastorSerializer.class);

    private XMLContext _xmlContext;
    /**
     * Classpath resource path, which can be replaced through setCastorMappingFile.
     */
    private String _castorMappingFile = "com/ralnoro/finserv/creditfraud/fcm/xml/castor/castorMappings.xml";
    private boolean _suppressXMLDeclaration;    
    private boolean _suppressNamespaces;    
    private boolean _indenting;    

    /**
     * Volatile, so the unsynchronized checks in marshall and unmarshall see the value last written
     * inside the synchronized initialize.
     */
    private volatile boolean _isInitialized;

    /**
     * The flag is rechecked under the lock, so several threads arriving together load the mapping
     * only once.
     */
    protected synchronized void initialize(){

        if (_isInitialized == true) {
            return ;
        }

        try {                   

            InputStream mappingFileStream = ClassUtil.getResourceAsStream(_castorMappingFile);

            InputSource inputSource = new InputSource(mappingFileStream);

            // Built with this class's loader, so the classes named in the mapping resolve the same
            // way this class does.
            final Mapping mapping = new Mapping(getClass().getClassLoader());

            //defend against network access when an external entity definition 
            //is present.
            mapping.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException{
                    // The system identifier is treated as a classpath resource path.
                    return new InputSource(ClassUtil.getResourceAsStream(systemId));
                }
            });

            mapping.loadMapping(inputSource);

            _xmlContext = new XMLContext();
            _xmlContext.addMapping(mapping);
            // Applies the indent value current at load time, so setIndenting called earlier still
            // takes effect.
            _xmlContext.setProperty(ORG_EXOLAB_CASTOR_INDENT, _indenting);

            // Set only after the context is fully built. A MappingException leaves it false, and
            // the next call retries the load.
            _isInitialized = true;

        } catch (MappingException e) {   

            _isInitialized = false;
            throw new XMLSerializationException(e);      
        }
    }

    /**
     * Collects the XML in memory and returns it as one string.
     */
    public String marshall(Object object) throws XMLSerializationException {

        StringWriter out = new StringWriter();
        marshall(object,out);
        return out.toString();
    }

    public void marshall(Object object, Writer out) throws XMLSerializationException {

        if (_isInitialized == false) {
            initialize();
        }

        try {

            // A new marshaller per call picks up the current suppression flags; the writer stays
            // open for the caller to close.
            Marshaller m = _xmlContext.createMarshaller();
            m.setSupressXMLDeclaration(_suppressXMLDeclaration);
            m.setSuppressNamespaces(_suppressNamespaces);
            m.setWriter(out);
            m.marshal(object);

        } catch (Exception e) {  // Marshaller can throw several exceptions

            // Every exception type from marshalling is wrapped in XMLSerializationException.
            throw new XMLSerializationException(e);        
        }

    }

    public Object unmarshall(String xml) throws XMLSerializationException {

        // With a null container, Castor creates the root object itself.
        return unmarshall(xml, null);
    }

    public Object unmarshall(String xml, Object container) throws XMLSerializationException {

        StringReader  reader = new StringReader (xml);
        return unmarshall (reader, container);
    }

    public Object unmarshall(Reader reader) throws XMLSerializationException {

        return unmarshall(reader, null);
    }

    public Object unmarshall(Reader reader, Object container) throws XMLSerializationException { 

        if (_isInitialized == false) {
            initialize();
        }

        Unmarshaller m = _xmlContext.createUnmarshaller(); 

        if (container != null) {

            // Castor fills this existing instance instead of creating a new root object.
            m.setObject(container);
        }

        try {

            return m.unmarshal(reader);  

        } catch (XMLException e) {

            throw new XMLSerializationException(e);
        } 
    } 

    public boolean isSuppressXMLDeclaration() {
        return _suppressXMLDeclaration;
    }

    public void setSuppressXMLDeclaration(boolean suppressXMLDeclaration) {
        this._suppressXMLDeclaration = suppressXMLDeclaration;
    }

    public boolean isSuppressNamespaces() {
        return _suppressNamespaces;
    }

    public void setSuppressNamespaces(boolean suppressNamespaces) {
        this._suppressNamespaces = suppressNamespaces;
    }

    public boolean isIndenting() {
        return _indenting;
    }

    public void setIndenting(boolean indent) {
        this._indenting = indent;

        //see if the exolab Context has been instantiated yet.  if so, then 
        // apply the indent property.  Otherwise, we don't need to worry about
        // it, because the property will be applied when initialized.
        if (_xmlContext != null) {
            _xmlContext.setProperty(ORG_EXOLAB_CASTOR_INDENT, _indenting);
        }
    }

    public String getCastorMappingFile() {
        return _castorMappingFile;
    }

    /**
     * Synchronized with initialize, so a reload cannot run halfway through a path change. A blank
     * path throws and leaves the current state as it was.
     */
    public synchronized void setCastorMappingFile(String castorMappingFile) {
        if (StringUtils.isBlank(castorMappingFile)) {
            throw new IllegalArgumentException("Castor Mapping File is missing");
        }
        _isInitialized=false;
        this._castorMappingFile = castorMappingFile;
    }

}
