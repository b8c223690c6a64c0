/*
 * Serves as the base for Spring JMS message converters that can check XML text against schemas.
 * Setters supply a validate flag, an entity resolver and a list of namespaces, which is turned
 * into one schema-location string. Subclasses test _validate and call validate, which passes the
 * text, resolver and locations to XmlSchemaValidator.
 */
package com.ralnoro.finserv.creditfraud.fcm.jms;

import com.ralnoro.finserv.creditfraud.fcm.xml.SchemaLocationResolver;
import com.ralnoro.finserv.creditfraud.fcm.xml.XmlSchemaValidator;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.support.converter.MessageConverter;
import org.xml.sax.EntityResolver;

public abstract class BaseMessageConverter implements MessageConverter
{
   protected static final Log log = LogFactory.getLog(BaseMessageConverter.class);
   /**
    * Read once when the class loads, so it does not follow later changes to the log level.
    */
   protected static final boolean DEBUG = log.isDebugEnabled();

   protected boolean _validate;
   private EntityResolver _entityResolver;
   protected String _schemaLocations;

   public void setValidate(boolean validate)
   {
      this._validate = validate;
   }

   /**
    * A null list leaves the locations as an empty string.
    */
   public void setNamespaces(List<String> namespaces)
   {
      // Concatenate the schema locations resolved for each namespace
      StringBuilder schemaLocations = new StringBuilder();
      if (namespaces != null)
      {
         for (String namespace : namespaces)
         {
            // Each resolved location is appended directly, with no separator added between
            // entries.
            schemaLocations.append(SchemaLocationResolver.resolveSchemaLocation(namespace));
         }
      }
      this._schemaLocations = schemaLocations.toString();
   }

   protected void validate(String xmlMessage)
   {
      XmlSchemaValidator.validate(xmlMessage, _entityResolver, _schemaLocations);
   }

   public void setEntityResolver(EntityResolver entityResolver)
   {
      this._entityResolver = entityResolver;
   }
}
