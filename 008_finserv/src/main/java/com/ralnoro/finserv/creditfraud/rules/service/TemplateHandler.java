/*
 * Copies an XML template's text to an output writer and, at recognised element tags, inserts
 * generated code from a CodeGenerator or lists read from a Builder. parse hands one writer to both
 * this handler and the generator, then SAX callbacks drive the work. characters collects text in a
 * buffer, and every element start and end calls echoText first, so pending template text is
 * written before any generated output and the result keeps document order. Tag and attribute names
 * are matched ignoring case. setCodeGenerator must be called before parse, and setBuilder and
 * setRuleTypes before any tag that reads them; otherwise a NullPointerException results.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TemplateHandler extends DefaultHandler
{

   /**
    * Template text gathered since the last element boundary; null means nothing is pending, and
    * echoText writes it and resets it to null.
    */
   private StringBuffer buffer;

   private CodeGenerator codeGenerator;
   
   private Builder builder;

   /**
    * The same writer is given to the code generator in parse, so echoed template text and
    * generated code interleave on one stream.
    */
   OutputStreamWriter out = null;

   /**
    * Platform line separator, used by nl and to end each line of the combined component
    * statements.
    */
   String lineEnd = System.getProperty("line.separator");

   RuleType[] ruleTypes;

   List includeTransactionTypes = null;

   List excludeSegmentTypes = null;

   List includeSegments = null;

   /**
    * Sets the rule types that TYPE attributes in the template are resolved against.
    */
   public final void setRuleTypes( RuleType[] ruleTypes )
   {
	  // Four lookups scan this array, which must be set before any tag with a TYPE attribute is
	  // parsed or they fail with a NullPointerException.
	  this.ruleTypes = ruleTypes;
   }

   public final void setOutputStream( OutputStreamWriter out )
   {
      this.out = out;
   }

   public void setBuilder(Builder builder)
   {
      this.builder = builder;
   }

   public Builder getBuilder()
   {
      return builder;
   }

   public final CodeGenerator getCodeGenerator()
   {
      return this.codeGenerator;
   }

   public final void setCodeGenerator( CodeGenerator cg )
   {
      this.codeGenerator = cg;
   }

   /**
    * Sets the writer on the generator as well as on this handler, so whatever either writes lands
    * in template order.
    */
   public final void parse( InputStream in, OutputStreamWriter out ) throws ParserConfigurationException, SAXException, IOException
   {
      setOutputStream( out );
      codeGenerator.setOutputStream( out );

      SAXParserFactory factory = SAXParserFactory.newInstance();
      // do not resolve external entities or DTDs from the template
      factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      // A factory that doesn't recognise one of these feature names throws from setFeature, and
      // that exception leaves parse as a SAXException before any output is produced.
      factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      SAXParser saxParser = factory.newSAXParser();
      // Runs the whole template through this handler's callbacks; by the time it returns,
      // endDocument has flushed the writer.
      saxParser.parse( in, this );
   }

   /**
    * Returns the first type flagged auth but not queue, or null if there is none; the four lookups
    * together tell apart the flag combinations that TYPE values name.
    */
   public RuleType getAuthType()
   {
     for ( int i = 0; i < ruleTypes.length; i++ )
 	      if ( ruleTypes[i].isAuthType() && !ruleTypes[i].isQueueType() )
 	    	return ruleTypes[i];
     return null;
   }

   /**
    * First type flagged both auth and queue, used only for the AUTH_QUEUE value.
    */
   public RuleType getAuthQueueType()
   {
     for ( int i = 0; i < ruleTypes.length; i++ )
 	      if ( ruleTypes[i].isAuthType() && ruleTypes[i].isQueueType() )
 	    	return ruleTypes[i];
     return null;
   }

   /**
    * First type flagged queue but not auth, so an auth queue type is never returned here.
    */
   public RuleType getQueueType()
   {
     for ( int i = 0; i < ruleTypes.length; i++ )
 	      if ( ruleTypes[i].isQueueType() && !ruleTypes[i].isAuthType() )
 	    	return ruleTypes[i];
     return null;
   }

   /**
    * First type flagged as a variable type, whatever its auth and queue flags; the USER value maps
    * here.
    */
   public RuleType getVariableType()
   {
     for ( int i = 0; i < ruleTypes.length; i++ )
 	      if ( ruleTypes[i].isVariableType() )
 	    	return ruleTypes[i];
     return null;
   }

   /** {@inheritDoc}. */
   public void startDocument() throws SAXException
   {
      // Output begins with one line separator before any template text.
      nl();
   }

   /** {@inheritDoc}. */
   public void endDocument() throws SAXException
   {
      try {
         // Writes the closing separator, then flushes because nl itself never flushes.
         nl();
         out.flush();
      }
      catch( IOException e ) {
         e.printStackTrace();
         throw new SAXException( "I/O error", e );
      }
   }

   /**
    * Each branch calls echoText first so text preceding the tag is emitted before its generated
    * code. The tags themselves are never written, and an unrecognised tag only flushes text, so
    * its surrounding text survives but the markup is dropped.
    */
   public void startElement( String namespaceURI, String sName, String qName, Attributes attrs ) throws SAXException
   {
      String eName = sName;
      if ( "".equals( eName ) )
         eName = qName;

      // CODE generates nothing; it only marks a boundary where pending text is written.
      if ( qName.compareToIgnoreCase( "CODE" ) == 0 )
      {
         echoText();
      }
      else if ( qName.compareToIgnoreCase( "CHECK_MULTI_ORG_VERSION" ) == 0 )
      {
         echoText();
         codeGenerator.generateMultiOrgVersionCheck();
      }
      else if ( qName.compareToIgnoreCase( "ADD_MODELS_TO_HASH" ) == 0 )
      {
         echoText();
         // In testing mode the model list is left out entirely.
         if (!builder.justTesting()) {
            codeGenerator.generateModelList( builder.getTenantRootMultiOrgNode() );
         }
      }
      else if ( qName.compareToIgnoreCase( "BUILD_NUMBER" ) == 0 )
      {
         echoText();
         codeGenerator.generateBuildNumber();
      }
      else if ( qName.compareToIgnoreCase( "VNN_MAX_DATA_LENGTH" ) == 0 )
      {
        echoText();
        codeGenerator.generateVnnMaxDataLength();
      }
      else if (qName.toUpperCase().startsWith("ALERT_TYPE_"))
      {
         echoText();
         codeGenerator.generateAlertTypes(qName);
      }
      else if (qName.equalsIgnoreCase("HighlightAlertTypeCode"))
      {
        echoText();
        codeGenerator.generateHighlightAlertTypeCode();
      }
      else if ( qName.compareToIgnoreCase( "BUILD_DATE" ) == 0 )
      {
         echoText();
         codeGenerator.generateBuildDate();
      }
      else if ( qName.compareToIgnoreCase( "WEBAPP_MACRO_VERSION" ) == 0 )
      {
         echoText();
         codeGenerator.generateWebAppMacroVersion();
      }
      else if ( qName.compareToIgnoreCase( "CVS_BUILD_VERSION" ) == 0 )
      {
         echoText();
         codeGenerator.generateCvsBuildVersion();
      }
      else if ( qName.compareToIgnoreCase( "BUILTBYI18NSAFE" ) == 0 )
      {
         echoText();
         codeGenerator.generateBuiltByName( "I18N", false );
      }
      else if ( qName.compareToIgnoreCase( "BUILTBYINHEX" ) == 0 )
      {
         echoText();
         codeGenerator.generateBuiltByName( "DIR", true );
      }
      else if ( qName.compareToIgnoreCase( "JobHeaderCode" ) == 0 )
      {
         echoText();
         codeGenerator.generateJobHeaderCode();
      }
      else if ( qName.compareToIgnoreCase( "JobTrailerCode" ) == 0 )
      {
         echoText();
         codeGenerator.generateJobTrailerCode();
      }
  	  else if ( qName.toUpperCase().equalsIgnoreCase( "RULE_EXECUTION" ) )
  	  {
  	     // Maps the TYPE attribute AUTH, AUTH_QUEUE, USER or QUEUE to a rule type. If TYPE appears
  	     // more than once, the last recognised value wins; an unrecognised value keeps the
  	     // previous result.
  	     echoText();
   	     RuleType ruleType = null;
  	     for ( int i = 0; i < attrs.getLength(); i++ )
  	     {
  	        String attrName = attrs.getQName( i );
  	        String value = attrs.getValue( i );

  	        if ( attrName.compareToIgnoreCase( "TYPE" ) == 0 )
			{
  	    	    if ( value.compareToIgnoreCase( "AUTH" ) == 0 )
  	    	  	   ruleType = getAuthType();
  	    	    else
  	    		if ( value.compareToIgnoreCase( "AUTH_QUEUE" ) == 0 )
  	    		   ruleType = getAuthQueueType();
  	    	    else
  	            if ( value.compareToIgnoreCase( "USER" ) == 0 )
  	        	   ruleType = getVariableType();
  	    	    else
  	    		if ( value.compareToIgnoreCase( "QUEUE" ) == 0 )
  	        	   ruleType = getQueueType();
			}
  	     }
  	     // With no TYPE, or no matching rule type, nothing is generated; the flag passed is true
  	     // unless the builder is only testing.
  	     if ( ruleType != null )
  	        codeGenerator.generateRuleExecutionCode( ruleType, (!builder.justTesting()) );
  	  }
      else if ( qName.compareToIgnoreCase( "ADDITIONALVARSTOPASS" ) == 0 )
      {
         echoText();
         try{
            // Every builder list tag here formats its names with an eight-space indent and 72 as
            // the width argument, and writes them straight to the writer with no trailing newline.
            out.write(StringUtils.getWrappedNames("        ", builder.getAdditionalVarsToPass(), 72));
         } catch (Exception e) {
           System.out.println(StringUtils.getPartialStackTrace(e, 999));
           // Any failure is rethrown as SAXException, which stops the parse; only the message text
           // is carried over, not the cause.
           throw new SAXException( "unable to write generated code for RULEVARIABLES: " + e.getMessage());
         }
      }
      else if ( qName.compareToIgnoreCase( "ADDITIONALVARSTOARCHIVE" ) == 0 )
      {
         echoText();
         try{
            out.write(StringUtils.getWrappedNames("        ", builder.getAdditionalVarsToArchive(), 72));
         } catch (Exception e) {
           e.printStackTrace();
           throw new SAXException( "unable to write generated code for AdditionalVarsToArchive: " + e.getMessage());
         }
      }
  	  else if ( qName.compareToIgnoreCase( "USED_VARIABLES" ) == 0 )
  	  {
  	     echoText();
   	     // The TYPE mapping here matches RULE_EXECUTION, including AUTH_QUEUE, but produces a
   	     // variable list instead.
   	     RuleType ruleType = null;
  	     for ( int i = 0; i < attrs.getLength(); i++ )
  	     {
  	        String attrName = attrs.getQName( i );
  	        String value = attrs.getValue( i );

  	        if ( attrName.compareToIgnoreCase( "TYPE" ) == 0 )
			{
  	    	    if ( value.compareToIgnoreCase( "AUTH" ) == 0 )
  	    	  	   ruleType = getAuthType();
  	    	    else
  	    		if ( value.compareToIgnoreCase( "AUTH_QUEUE" ) == 0 )
  	    		   ruleType = getAuthQueueType();
  	    	    else
  	            if ( value.compareToIgnoreCase( "USER" ) == 0 )
  	        	   ruleType = getVariableType();
  	    	    else
  	    		if ( value.compareToIgnoreCase( "QUEUE" ) == 0 )
  	        	   ruleType = getQueueType();
			}
  	     }
  	     if ( ruleType != null )
  	        codeGenerator.generateUsedVariableList( ruleType );
  	  }
      else if ( qName.compareToIgnoreCase( "RULE_RULEFIREDVAR" ) == 0 )
      {
         echoText();
         for ( int i = 0; i < attrs.getLength(); i++ )
         {
            String attrName = attrs.getQName( i );
            String value = attrs.getValue( i );

            // Unlike RULE_EXECUTION, each TYPE attribute is handled as it is met, and AUTH_QUEUE
            // is not recognised, so it produces nothing.
            if ( attrName.compareToIgnoreCase( "TYPE" ) == 0 )
  	        {
               RuleType ruleType = null;
               if ( value.compareToIgnoreCase( "AUTH" ) == 0 )
                  ruleType = getAuthType();
               else
               if ( value.compareToIgnoreCase( "USER" ) == 0 )
                  ruleType = getVariableType();
               else
               if ( value.compareToIgnoreCase( "QUEUE" ) == 0 )
                  ruleType = getQueueType();

  	           if ( ruleType != null )
                  codeGenerator.generateRuleFiredVarStmt(ruleType);
  	        }
         }
      }
      else if ( qName.equalsIgnoreCase( "DATAMASKINGFORMATSTMTS" ) )
      {
        echoText();
        codeGenerator.generateDataMaskingFormatStmts();
      }
      else if ( qName.equalsIgnoreCase( "RULE_IDLIST" ) )
      {
        echoText();
        for ( int i = 0; i < attrs.getLength(); i++ )
        {
           String attrName = attrs.getQName( i );
           String value = attrs.getValue( i );

           if ( attrName.compareToIgnoreCase( "TYPE" ) == 0 )
           {
              RuleType ruleListType = null;
              if ( value.equalsIgnoreCase( "AUTH" ) )
                 ruleListType = getAuthType();
              else
              if ( value.equalsIgnoreCase( "USER" ) )
                 ruleListType = getVariableType();
              else
              if ( value.equalsIgnoreCase( "QUEUE" ) )
                 ruleListType = getQueueType();

              // A TYPE value that names none of the three types is passed through as the raw
              // string, so RULE_IDLIST accepts other list names.
              if ( ruleListType != null )
                   codeGenerator.generateRuleIdList( ruleListType );
              else
                 codeGenerator.generateRuleIdList( value );
           }
        }
      }
      else if ( qName.equalsIgnoreCase( "RULE_IDCOUNT" ) )
      {
        echoText();
        for ( int i = 0; i < attrs.getLength(); i++ )
        {
           String attrName = attrs.getQName( i );
           String value = attrs.getValue( i );

           if ( attrName.compareToIgnoreCase( "TYPE" ) == 0 )
           {
              RuleType ruleListType = null;
              if ( value.equalsIgnoreCase( "AUTH" ) )
                 ruleListType = getAuthType();
              else
              if ( value.equalsIgnoreCase( "USER" ) )
                 ruleListType = getVariableType();
              else
              if ( value.equalsIgnoreCase( "QUEUE" ) )
                 ruleListType = getQueueType();

              // Called even when the value is unrecognised, in which case the generator receives
              // null.
              codeGenerator.generateRuleIdCount( ruleListType );
           }
        }
      }
      else if ( qName.compareToIgnoreCase( "RULE_INFO" ) == 0 )
      {
         echoText();
         for ( int i = 0; i < attrs.getLength(); i++ )
         {
            String attrName = attrs.getQName( i );
            String value = attrs.getValue( i );

            if ( attrName.compareToIgnoreCase( "TYPE" ) == 0 )
  	        {
               RuleType ruleType = null;
               if ( value.compareToIgnoreCase( "AUTH" ) == 0 )
              	  ruleType = getAuthType();
               else
               if ( value.compareToIgnoreCase( "USER" ) == 0 )
              	  ruleType = getVariableType();
               else
               if ( value.compareToIgnoreCase( "QUEUE" ) == 0 )
          	      ruleType = getQueueType();

  	           if ( ruleType != null )
                  codeGenerator.generateRuleInfoStmt(ruleType);
  	        }
         }
      }
      else if ( qName.equalsIgnoreCase( "PARMVALUES" ) )
      {
         echoText();
         for ( int i = 0; i < attrs.getLength(); i++ )
         {
            String attrName = attrs.getQName( i );
            String value = attrs.getValue( i );

            if ( attrName.compareToIgnoreCase( "TYPE" ) == 0 )
  	        {
               // The TYPE value is passed as written, once for each TYPE attribute present.
               codeGenerator.generateParmValues(value);
  	        }
         }
      }
      else if ( qName.equalsIgnoreCase( "DICTIONARY" ) )
      {
         echoText();
         for ( int i = 0; i < attrs.getLength(); i++ )
         {
            String attrName = attrs.getQName( i );
            String value = attrs.getValue( i );

            if ( attrName.compareToIgnoreCase( "TYPE" ) == 0 )
            {
               codeGenerator.generateDictionary(value);
            }
         }
      }
      else if ( qName.equalsIgnoreCase( "BOOLEANPROPERTYVALUE" ) )
      {
         echoText();
         // NAME defaults to the empty string when absent, and that empty name is still passed to
         // the generator.
         String name = "";
         for ( int i = 0; i < attrs.getLength(); i++ )
         {
            String attrName = attrs.getQName( i );
            String value = attrs.getValue( i );

            if ( attrName.compareToIgnoreCase( "NAME" ) == 0 )
            {
               name = value;
            }
         }
         codeGenerator.getBooleanPropertyValue(name);
      }
      else if ( qName.equalsIgnoreCase( "PROPERTYVALUE" ) )
      {
         echoText();
         String name = "";
         // DEFAULT also falls back to the empty string, so a missing default and an explicitly
         // empty one look the same to the generator.
         String deflt = "";
         for ( int i = 0; i < attrs.getLength(); i++ )
         {
            String attrName = attrs.getQName( i );
            String value = attrs.getValue( i );

            if ( attrName.compareToIgnoreCase( "NAME" ) == 0 )
            {
               name = value;
            }
            if ( attrName.compareToIgnoreCase( "DEFAULT" ) == 0 )
            {
               deflt = value;
            }
         }
         codeGenerator.getPropertyValue(name,deflt);
      }
      else if ( qName.equalsIgnoreCase( "LONGPROPERTYVALUE" ) )
      {
         echoText();
         String name = "";
         String deflt = "";
         for ( int i = 0; i < attrs.getLength(); i++ )
         {
            String attrName = attrs.getQName( i );
            String value = attrs.getValue( i );

            if ( attrName.compareToIgnoreCase( "NAME" ) == 0 )
            {
               name = value;
            }
            if ( attrName.compareToIgnoreCase( "DEFAULT" ) == 0 )
            {
               deflt = value;
            }
         }
         codeGenerator.getLongPropertyValue(name,deflt);
      }      
      else if ( qName.compareToIgnoreCase( "MSG_API_Version" ) == 0 )
      {
    	 echoText();
    	 codeGenerator.msg_api_version();
      }
      else if ( qName.compareToIgnoreCase( "UserSegmentHeaderSize" ) == 0 )
      {
    	 echoText();
    	 codeGenerator.generateUserSegmentHeaderSize();
      }
      else if ( qName.compareToIgnoreCase( "PackageRootMultiOrgNodeKey" ) == 0 )
      {
    	 echoText();
    	 try
		{
          // ServiceException is wrapped in SAXException, the only checked exception this callback
          // may throw, so it surfaces from parse with the cause kept.
          codeGenerator.generateTenantRootMultiOrgNodeKey();
		}
    	  catch ( ServiceException e )
		{
		  String msg = e.getMessage() + " attempting to generate Tenant root multiorg node key";
		  e.printStackTrace();
		  throw new SAXException( msg, e );
		}
      }
      else if ( qName.compareToIgnoreCase( "PackageRootMultiOrgId" ) == 0 )
      {
        echoText();
        try
        {
          codeGenerator.generateTenantRootMultiOrgId();
        }
         catch ( ServiceException e )
        {
          // Same wrapping as the tag above; only the message text differs.
          String msg = e.getMessage() + " attempting to generate alert root multiorg node ID";
          e.printStackTrace();
          throw new SAXException( msg, e );
        }
      }
      else if ( qName.compareToIgnoreCase( "SystemOfRecordRootMultiOrgNodeKey" ) == 0 )
      {
    	 echoText();
    	 try
		{
          // This tag calls a different generator method from the node key tag but wraps failures
          // the same way.
          codeGenerator.generateSystemOfRecordID();
		}
    	  catch ( ServiceException e )
		{
		  String msg = e.getMessage() + " attempting to generate Tenant root multiorg node key";
		  e.printStackTrace();
		  throw new SAXException( msg, e );
		}
      }
      else if ( qName.compareToIgnoreCase( "VARSTOREADFROMINPUT" ) == 0 )
      {
         echoText();
         try{
            out.write(StringUtils.getWrappedNames("        ", builder.getVarsToReadFromInput(), 72));
         } catch (Exception e) {
           e.printStackTrace();
           throw new SAXException( "unable to write generated code for RULEVARIABLES: " + e.getMessage());
         }
      }
      else if ( qName.compareToIgnoreCase( "COMBINEDCOMPONENTFIELDVALUES" ) == 0 )
      {
         echoText();
         try{
            // Writes one %global declaring a numbered macro per field, a %let listing the field
            // names, then a %let per field holding its values. For fields A with values {x, y} and
            // B with {z}: globals rul_combined_component_1 and _2, fields "A B" in key order, _1
            // gets x and y, _2 gets z.
            Map<String, Set<String>> fieldValues = builder.getCombinedComponentFieldValues();
            List<String> globals = new ArrayList<String>();
            // Numbering runs from 1 to the map size, so an empty map yields empty lists and no
            // per-field %let lines.
            for (int i = 1; i <= fieldValues.size(); i++){
               globals.add("rul_combined_component_"+i);
            }
            out.write("%global rul_combined_component_fields "+StringUtils.getWrappedNames("        ", globals, 72)+";"+lineEnd);
            out.write("%let    rul_combined_component_fields = "+StringUtils.getWrappedNames("        ", new ArrayList<String>(fieldValues.keySet()), 72)+";"+lineEnd);
            int c = 1;
            // The counter follows the same keySet iteration as the field name list above; since
            // the map isn't changed in between, number c always belongs to the c-th listed field.
            for (Iterator<String> it = fieldValues.keySet().iterator(); it.hasNext();) {
              String fieldName = it.next();
              Set<String> values = fieldValues.get(fieldName);
              out.write("%let    rul_combined_component_"+c+" = "+StringUtils.getWrappedNames("        ", new ArrayList<String>(values), 72)+";"+lineEnd);
              c++;
            }
         } catch (Exception e) {
           e.printStackTrace();
           throw new SAXException( "unable to write generated code for RULEVARIABLES: " + e.getMessage());
         }
      }
      else
      {
        echoText();
      }
   }

   /** {@inheritDoc}. */
   public void endElement( String namespaceURI, String sName, String qName )
         throws SAXException
   {
      // Writes the text inside the element before it closes; the closing tag itself is never
      // emitted.
      echoText();
   }

   /** {@inheritDoc}. */
   public void characters( char buf[], int offset, int len )
         throws SAXException
   {
      // SAX may deliver one run of text across several calls, so pieces are appended here until
      // the next element boundary.
      if ( buffer == null )
         buffer = new StringBuffer();

      buffer.append( buf, offset, len );
   }

   /**
    * Flushes after every write, so echoed text reaches the stream before the generator writes to
    * it.
    */
   private void emit( String s ) throws SAXException
   {
      try {
         out.write( s );
         out.flush();
      }
      catch( java.io.IOException e ) {
         e.printStackTrace();
         throw new SAXException( "I/O Error", e );
      }
   }

   private void nl() throws SAXException
   {
      try {
         // Writes without flushing; endDocument supplies the final flush.
         out.write( lineEnd );
      }
      catch( java.io.IOException e ) {
         e.printStackTrace();
         throw new SAXException( "I/O error", e );
      }
   }

   private void echoText() throws SAXException
   {
      if ( buffer == null )
         return;

      // Only two-character separators need work: each bare newline in the buffer is widened to the
      // platform separator, and one-character separators leave the text unchanged.
      String lineEnd = System.getProperty("line.separator");
      if (lineEnd.length() == 2) {
        boolean done = false;
        int start = 0;
        while (done == false) {
          start = buffer.indexOf( "\n", start );
          if (start != -1) {
            buffer.replace( start, start+1, lineEnd );
            // Skipping past the inserted separator stops the newline just written from being found
            // again; for "a\nb", the match at 1 becomes "a\r\nb" and the search resumes at 3.
            start += lineEnd.length();
          } else {
            done = true;
          }
        }
      }

      String s = "" + buffer;
      emit( s );
      // Clearing the buffer stops the same text from being echoed again at the next boundary.
      buffer = null;
   }
}
