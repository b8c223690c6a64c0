/*
 * Streams an XML template to an output writer, copying its character data and putting generated
 * code in place of recognised elements. As a SAX handler, characters() gathers text into buffer,
 * and every start or end tag first writes that text through echoText(), so template text and
 * generated output appear in document order. Tag names and attributes themselves are never
 * written. parse() hands the same writer to the CodeGenerator, so setCodeGenerator must be called
 * first, and builder and ruleTypes must be set before the elements that read them are reached. Any
 * write or generation failure becomes a SAXException, which ends the parse.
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

public class TemplateHandler extends DefaultHandler {
	
	/**
	 * Text received since the last tag; null when nothing is pending, and set back to null by
	 * echoText() once written.
	 */
	private StringBuffer buffer;
	private CodeGenerator codeGenerator;
	private Builder builder;        // non-codegen-specific config information
	/**
	 * Target for echoed text and for the name lists written directly in startElement; set by
	 * parse().
	 */
	OutputStreamWriter out = null;
	String lineEnd = System.getProperty("line.separator");
	/**
	 * Searched by the four rule type lookups; must be set before a RULE_EXECUTION, USED_VARIABLES
	 * or other RULE_* element is parsed, or the lookup throws.
	 */
	RuleType [] ruleTypes;
	List includeTransactionTypes = null;
	List excludeSegmentTypes = null;
	List includeSegments = null;
	
	public final void setRuleTypes(RuleType [] ruleTypes) {
		this.ruleTypes = ruleTypes;
	}

	public final void setOutputStream(OutputStreamWriter out) {
		this.out = out;
	}
	
	public void setBuilder(Builder builder) {
		this.builder = builder;
	}
	public Builder getBuilder() {
		return this.builder;
	}
	public final CodeGenerator getCodeGenerator() {
		return codeGenerator;
	}
	public final void setCodeGenerator(CodeGenerator codeGenerator) {
		this.codeGenerator = codeGenerator;
	}
	

	/**
	 * Giving the writer to both this handler and the code generator before parsing makes them
	 * share one stream. The factory is not namespace aware by default, so element names arrive in
	 * qName.
	 */
	public final void parse(InputStream in, OutputStreamWriter out) throws ParserConfigurationException, SAXException, IOException   {
		setOutputStream( out );
		codeGenerator.setOutputStream( out );
		

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(in, this);
	}
	
	/**
	 * Returns the first rule type flagged auth but not queue, or null when none matches. The auth
	 * and queue flags split the types so AUTH, AUTH_QUEUE and QUEUE each resolve to a distinct
	 * entry.
	 */
	public RuleType getAuthType( ) {
		for (int i = 0; i < ruleTypes.length; i++) {
			if (  ruleTypes[i].isAuthType() && !ruleTypes[i].isQueueType() ) { return ruleTypes[i]; }
		}
		return null;
	}

	public RuleType getAuthQueueType( ) {
		for (int i = 0; i < ruleTypes.length; i++) {
			if ( ruleTypes[i].isAuthType() && ruleTypes[i].isQueueType() ) { return ruleTypes[i]; }
		}
		return null;
	}

	public RuleType getQueueType( ) {
		for (int i = 0; i < ruleTypes.length; i++) {
			if ( ruleTypes[i].isQueueType() && !ruleTypes[i].isAuthType() ) { return ruleTypes[i]; }
		}
		return null;
	}
	
	/**
	 * Unlike the other lookups, ignores the auth and queue flags and returns the first variable
	 * type.
	 */
	public RuleType getVariableType( ) {
		for (int i = 0; i < ruleTypes.length; i++) {
			if ( ruleTypes[i].isVariableType() ) { return ruleTypes[i]; }
		}
		return null;
	}
	

	//===========================================================
	// SAX DocumentHandler methods
	//===========================================================
	@Override
	public void startDocument() throws SAXException {
		// Output begins with a line separator before any template text.
		nl();
	}

	@Override
	public void endDocument() throws SAXException {
		// Writes a closing line separator and flushes, so everything in the writer reaches the
		// stream before parse() returns.
		try {
			nl();
			out.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new SAXException("I/O error", e);
		}
	}

	@Override
	public void startElement(String namespaceURI,
			String sName, // simple name
			String qName, // qualified name
			Attributes attrs) throws SAXException {
			String eName = sName; // element name
			if ("".equals(eName)) eName = qName; // namespaceAware = false

			// Every branch first calls echoText() so text preceding this tag is written before any
			// generated code, keeping output in template order. Names are compared ignoring case,
			// so <code> and <CODE> both match.
			if ( qName.compareToIgnoreCase("CODE") == 0)
			{
				echoText();
			} else if ( qName.compareToIgnoreCase("CHECK_MULTI_ORG_VERSION") == 0)
			{
				echoText();
				codeGenerator.generateMultiOrgVersionCheck();
			} else if ( qName.compareToIgnoreCase("ADD_MODELS_TO_HASH") == 0)
			{
				echoText();
				// In test builds the model list is left out entirely.
				if ( !builder.justTesting() ) {
					codeGenerator.generateModelList(builder.getTenantRootMultiOrgNode() );
				}
			} else if ( qName.compareToIgnoreCase("BUILD_NUMBER") == 0)
			{
				echoText();
				codeGenerator.generateBuildNumber();
			} else if ( qName.compareToIgnoreCase("VNN_MAX_DATA_LENGTH") == 0)
			{
				echoText();
				codeGenerator.generateVnnMaxDataLength();
			} else if ( qName.equalsIgnoreCase("DATE_RANGE_TABLE") )
			{
				echoText();
				codeGenerator.generateDateRangeTableName();
			} else if ( qName.toUpperCase().startsWith("ALERT_TYPE_")) {
				echoText();
				codeGenerator.generateAlertTypes(qName);
			} else if ( qName.equalsIgnoreCase("HighlightAlertTypeCode") ) 
			{
				echoText();
				codeGenerator.generateHighlightAlertTypeCode();
			} else if ( qName.compareToIgnoreCase("BUILD_DATE") == 0)
			{
				echoText();
				codeGenerator.generateBuildDate( );
			} else if ( qName.compareToIgnoreCase("WEBAPP_MACRO_VERSION") == 0)
			{
				echoText();
				codeGenerator.generateWebAppMacroVersion( );
			} else if ( qName.compareToIgnoreCase("CVS_BUILD_VERSION") == 0) 
			{
				echoText();
				codeGenerator.generateCvsBuildVersion();
			} else if ( qName.compareToIgnoreCase("BUILTBYI18NSAFE") == 0)
			{
				echoText();
				codeGenerator.generateBuiltByName("I18N",false);
			} else if ( qName.compareToIgnoreCase("BUILTBYINHEX") == 0)
			{
				echoText();
				codeGenerator.generateBuiltByName("DIR",true);
			} else if ( qName.compareToIgnoreCase("JobHeaderCode") == 0)
			{
				echoText();
				codeGenerator.generateJobHeaderCode();
			} else if ( qName.compareToIgnoreCase("JobTrailerCode") == 0)
			{
				echoText();
				codeGenerator.generateJobTrailerCode();
			} else if ( qName.toUpperCase().equalsIgnoreCase("RULE_EXECUTION"))
			{
				echoText();
				// An unrecognised TYPE value, a missing TYPE, or a rule type absent from ruleTypes
				// leaves ruleType null, so the element generates nothing.
				RuleType ruleType = null;
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("TYPE") == 0)
					{
						if ( value.compareToIgnoreCase("AUTH") == 0) {
							ruleType = getAuthType();
						} else 
						if ( value.compareToIgnoreCase("AUTH_QUEUE") == 0) {
							ruleType = getAuthQueueType();
						} else 
						if ( value.compareToIgnoreCase("USER") == 0) {
							ruleType = getVariableType();
						} else
						if ( value.compareToIgnoreCase("QUEUE") == 0) {
							ruleType = getQueueType();
						}
					}
				}
				if ( ruleType != null ) {
					// The second argument is true except in test builds.
					codeGenerator.generateRuleExecutionCode(ruleType,!builder.justTesting()  );
				}
			} else if ( qName.compareToIgnoreCase("ADDITIONALVARSTOPASS") == 0)
			{
				echoText();
				try
				{
					// Writes the builder's names through StringUtils.getWrappedNames with an
					// eight-space prefix and a limit of 72. Any exception, not only I/O, is
					// rethrown as SAXException and stops the parse.
					out.write(  StringUtils.getWrappedNames("        ",  builder.getAdditionalVarsToPass(),72)  );
				} catch ( Exception e )
				{
					System.out.println( StringUtils.getPartialStackTrace(e, 999) );
					throw new SAXException("unable to write generated code for RULEVARIABLES: " + e.getMessage() );  
				}
			} else if ( qName.compareToIgnoreCase("ADDITIONALVARSTOARCHIVE") == 0)
			{
				echoText();
				try
				{
					out.write(  StringUtils.getWrappedNames("        ",  builder.getAdditionalVarsToArchive(),72)  );
				} catch ( Exception e )
				{
					e.printStackTrace();
					throw new SAXException("unable to write generated code for AdditionalVarsToArchive: " + e.getMessage() );  
				}
			} else if ( qName.compareToIgnoreCase("USED_VARIABLES") == 0)
			{
				echoText();
				// Same TYPE resolution as RULE_EXECUTION, including AUTH_QUEUE.
				RuleType ruleType = null;
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("TYPE") == 0)
					{
						if ( value.compareToIgnoreCase("AUTH") == 0) {
							ruleType = getAuthType();
						} else 
						if ( value.compareToIgnoreCase("AUTH_QUEUE") == 0) {
							ruleType = getAuthQueueType();
						} else
						if ( value.compareToIgnoreCase("USER") == 0) {
							ruleType = getVariableType();
						} else
						if ( value.compareToIgnoreCase("QUEUE") == 0) {
							ruleType = getQueueType();
						}
					}
				}
				if ( ruleType != null ) {
					codeGenerator.generateUsedVariableList(ruleType  );
				}
			} else if ( qName.compareToIgnoreCase("RULE_RULEFIREDVAR") == 0) 
			{
				echoText();
				// Generates one statement per TYPE attribute. AUTH_QUEUE is not recognised here,
				// so it and any unknown value produce nothing.
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("TYPE") == 0)
					{
						RuleType ruleType = null;
						if ( value.compareToIgnoreCase("AUTH") == 0) {
							ruleType = getAuthType();
						}  else
						if ( value.compareToIgnoreCase("USER") == 0) {
							ruleType = getVariableType();
						}  else
						if ( value.compareToIgnoreCase("QUEUE") == 0) {
							ruleType = getQueueType();
						} 
						if ( ruleType != null ) {
							codeGenerator.generateRuleFiredVarStmt(ruleType );
						}
					}
				}				
			} else if ( qName.equalsIgnoreCase("DATAMASKINGFORMATSTMTS") )
			{
				echoText();
				codeGenerator.generateDataMaskingFormatStmts();
			} else if ( qName.equalsIgnoreCase("RULE_IDLIST")) 
			{
				echoText();
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("TYPE") == 0  )
					{
						// An unknown TYPE, AUTH_QUEUE included, still produces output: the raw
						// attribute value goes to the String overload of generateRuleIdList
						// instead.
						RuleType ruleListType = null;
						if ( value.equalsIgnoreCase("AUTH") ) {
							ruleListType = getAuthType();
						} else
						if ( value.equalsIgnoreCase("USER") ) {
							ruleListType = getVariableType();
						} else
						if ( value.equalsIgnoreCase("QUEUE") ) {
							ruleListType = getQueueType();
						}
						if ( ruleListType != null ) {
							codeGenerator.generateRuleIdList( ruleListType  );
						} else {
							codeGenerator.generateRuleIdList(value);
						}
					}
				}				
			} else if ( qName.equalsIgnoreCase("RULE_IDCOUNT")) 
			{
				echoText();
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("TYPE") == 0  )
					{
						RuleType ruleListType = null;
						if ( value.equalsIgnoreCase("AUTH")) {
							ruleListType = getAuthType();
						} else
						if ( value.equalsIgnoreCase("USER") ) {
							ruleListType = getVariableType();
						} else
						if ( value.equalsIgnoreCase("QUEUE") ) {
							ruleListType = getQueueType();
						} 
						// Called even when no type matched, so the generator receives null for
						// AUTH_QUEUE or unknown values.
						codeGenerator.generateRuleIdCount(ruleListType );	
					}
				}				
			} else if ( qName.compareToIgnoreCase("RULE_INFO") == 0) 
			{
				echoText();
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("TYPE") == 0  )
					{
						RuleType ruleType = null;
						if ( value.compareToIgnoreCase("AUTH") == 0) {
							ruleType = getAuthType();
						} else
						if ( value.compareToIgnoreCase("USER") == 0) {
							ruleType = getVariableType();
						} else
						if ( value.compareToIgnoreCase("QUEUE") == 0) {
							ruleType = getQueueType();
						} 
						if ( ruleType != null ) {
							codeGenerator.generateRuleInfoStmt(ruleType );
						}
					}
				}				
			} else if ( qName.equalsIgnoreCase("PARMVALUES")) 
			{
				echoText();
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("TYPE") == 0  )
					{
						// The TYPE value is passed through unchanged, with no rule type lookup.
						codeGenerator.generateParmValues( value );
					}
				}				
			} else if ( qName.equalsIgnoreCase("DICTIONARY")) 
			{
				echoText();
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("TYPE") == 0  )
					{
						codeGenerator.generateDictionary( value );
					}
				}				
			} else if ( qName.equalsIgnoreCase("BOOLEANPROPERTYVALUE")) 
			{
				echoText();
				// A missing NAME attribute leaves an empty name, which is still passed to the
				// generator.
				String name = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("NAME") == 0  )
					{
						name = value;
					} 
				}				
				codeGenerator.getBooleanPropertyValue(name);
			} else if ( qName.equalsIgnoreCase("PROPERTYVALUE")) 
			{
				echoText();
				String name = "";
				// NAME and DEFAULT both fall back to empty strings when absent, and attribute
				// order does not matter.
				String deflt = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("NAME") == 0  ) {
						name = value;
					} 
					if ( attrName.compareToIgnoreCase("DEFAULT") == 0  ) {
						deflt = value;
					} 
				}				
				codeGenerator.getPropertyValue(name, deflt);
			} else if ( qName.equalsIgnoreCase("LONGPROPERTYVALUE")) 
			{
				echoText();
				String name = "";
				String deflt = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if ( attrName.compareToIgnoreCase("NAME") == 0  ) {
						name = value;
					} 
					if ( attrName.compareToIgnoreCase("DEFAULT") == 0  ) {
						deflt = value;
					} 
				}	
				codeGenerator.getLongPropertyValue(name, deflt);
			} else if ( qName.compareToIgnoreCase("MSG_API_Version") == 0) 
			{
				echoText();
				codeGenerator.msg_api_version();
			} else if ( qName.compareToIgnoreCase("UserSegmentHeaderSize") == 0) 
			{
				echoText();
				codeGenerator.generateUserSegmentHeaderSize();
			} else if ( qName.compareToIgnoreCase("PackageRootMultiOrgNodeKey") == 0) 
			{
				echoText();
				try {
					// The generator's ServiceException is wrapped with a context message and kept
					// as the cause, so the parse stops with it attached.
					codeGenerator.generateTenantRootMultiOrgNodeKey();
				} catch (ServiceException e) {
					String msg = (e.getMessage() + " attempting to generate Tenant root multiorg node key");
					e.printStackTrace();
					throw new SAXException(msg,e);

				}
			} else if ( qName.compareToIgnoreCase("PackageRootMultiOrgId") == 0) 
			{
				echoText();
				try {
					codeGenerator.generateTenantRootMultiOrgId();
				} catch (ServiceException e) {
					String msg = (e.getMessage() + " attempting to generate alert root multiorg node ID");
					e.printStackTrace();
					throw new SAXException(msg,e);

				}
				
			} else if ( qName.compareToIgnoreCase("SystemOfRecordRootMultiOrgNodeKey") == 0) 
			{
				echoText();
				try {
					codeGenerator.generateSystemOfRecordID();
				} catch (ServiceException e) {
					String msg = (e.getMessage() + " attempting to generate Tenant root multiorg node key");
					e.printStackTrace();
					throw new SAXException(msg,e);

				}
			} else if ( qName.compareToIgnoreCase("VARSTOREADFROMINPUT") == 0) 
			{
				echoText();
				try
				{
					out.write(  StringUtils.getWrappedNames("        ", builder.getVarsToReadFromInput(), 72)  );
				} catch ( Exception e )
				{
					e.printStackTrace();
					throw new SAXException("unable to write generated code for RULEVARIABLES: " + e.getMessage() );  
				}
			} else if ( qName.compareToIgnoreCase("COMBINEDCOMPONENTFIELDVALUES") == 0) 
			{
				echoText();
				try
				{
					// Emits three kinds of macro statement: a %global naming
					// rul_combined_component_1..N for N fields, a %let listing the field names,
					// and one %let per field with its values. The per-field numbering follows the
					// same keySet iteration as the names list. For fields A then B,
					// rul_combined_component_1 holds A's values and rul_combined_component_2 holds
					// B's.
					Map<String,Set<String>> fieldValues = builder.getCombinedComponentFieldValues();
					List<String> globals = new ArrayList<String>();
					// Starts at 1 so these names line up with the counter c used below.
					for (int i = 1; i <= fieldValues.size(); i++)
						globals.add("rul_combined_component_"+i);
					out.write("%global rul_combined_component_fields "+ StringUtils.getWrappedNames("        ", globals, 72)   + ";" + lineEnd);
					out.write("%let    rul_combined_component_fields = "+ StringUtils.getWrappedNames("        ", new ArrayList<String>(fieldValues.keySet()), 72)   + ";" + lineEnd);
					int c = 1;
					Iterator<String> it = fieldValues.keySet().iterator();
					while( it.hasNext() ) {
						String fieldName = it.next();
    			        Set<String> values = fieldValues.get(fieldName);
            			out.write("%let    rul_combined_component_"+c+ " = "+StringUtils.getWrappedNames("        ", new ArrayList<String>(values), 72)   + ";" + lineEnd);
            			c++;
					}
				} catch ( Exception e )
				{
					e.printStackTrace();
					throw new SAXException("unable to write generated code for RULEVARIABLES: " + e.getMessage() );  
				}
			} else 
			{
				echoText();
			}

	}
	

	@Override
	public void endElement(String namespaceURI,
			String sName, // simple name
			String qName  // qualified name
	) throws SAXException {
		// Closing tags also write pending text, so an element's content is written before whatever
		// the next tag generates.
		echoText();
	}
	
	@Override
	public void characters(char buf [], int offset, int len) throws SAXException {
		// The parser may deliver one text run in several calls, so chunks are appended until the
		// next tag writes them out.
		if ( buffer == null )
			buffer = new StringBuffer();
		buffer.append(buf, offset, len);
	}

	//===========================================================
	// Utility Methods ...
	//===========================================================

	// Wrap I/O exceptions in SAX exceptions, to
	// suit handler signature requirements
	private void emit(String s) throws SAXException {
		try {
			out.write(s);
			// Flushing after every write pushes each piece to the stream at once rather than
			// leaving it in the writer's buffer.
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new SAXException("I/O Error", e);
		}
	}

	// Start a new line
	private void nl() throws SAXException {
		try {
			out.write(lineEnd);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SAXException("I/O error", e);
		}
	}


	// Print out a character string that has 
	// been accumulated in buffer
	// (Since we don't know that the element has
	// ended until the next tag is found.)
	private void echoText() throws SAXException {
		// With nothing pending there is nothing to write, for example between two adjacent tags.
		if (buffer == null) {
			return;
		}
		// NOTE: Replace line feeds with the platform line separator...
		String lineEnd =  System.getProperty("line.separator");
		// Only a two-character separator such as \r\n triggers the rewrite; a one-character
		// separator leaves the text unchanged.
		if ( lineEnd.length() == 2 ) {
			boolean done = false;
			int start = 0;
			while ( !done ) {
				start = buffer.indexOf("\n",start);
				if ( start != -1 ) {
					buffer.replace(start,start+1,lineEnd);
					// Skipping past the inserted separator keeps the search from finding its own
					// \n again. With \r\n, "a\nb" becomes "a\r\nb" and the next search starts
					// after the inserted pair.
					start = start + lineEnd.length();
				} else {
					done = true;
				}
			} 
		}
		String s = "" + buffer;
		emit(s);
		// Clearing the buffer makes each run of text get written exactly once.
		buffer = null;
	}

}
