/*
 * Turns an XML template into generated output by streaming it through SAX. Character data between
 * tags is buffered by characters and written out unchanged by echoText, while each recognised
 * element name acts as a placeholder that asks the CodeGenerator, or the Builder's variable lists,
 * to write code at that point. The handler and the generator share the OutputStreamWriter that
 * parse gives both before parsing, so literal text and generated code interleave in document
 * order. The code generator, builder and rule types must be set before parse, because the
 * callbacks dereference them without null checks.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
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

/*
 * This class is a SAX handler to parse the xml template and generate code
 */

public class TemplateHandler extends DefaultHandler

{

	// Buffer for collecting data from
	// the "characters" SAX event.
	private StringBuffer buffer;

	/**
	 * Receives every placeholder call from startElement, and parse points it at the same writer as
	 * this handler.
	 */
	private CodeGenerator codeGenerator;
	/**
	 * Supplies the just-testing flag, the tenant root node and the variable lists that several
	 * placeholders write.
	 */
	private Builder builder;

	/**
	 * Set by parse; echoText, nl, endDocument and the variable-list placeholders write here
	 * directly.
	 */
	OutputStreamWriter out = null;

	/**
	 * Platform line separator that nl writes at the start and end of the document.
	 */
	String lineEnd = System.getProperty("line.separator");

	/**
	 * Searched in array order by the four type lookups below, which throw NullPointerException if
	 * this was never set.
	 */
	RuleType[] ruleTypes;

	public final void setRuleTypes(RuleType[] ruleTypes)
	{
		this.ruleTypes = ruleTypes;
	}

	public final void setOutputStream(OutputStreamWriter out)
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
		return codeGenerator;
	}

	public final void setCodeGenerator(CodeGenerator codeGenerator)
	{
		this.codeGenerator = codeGenerator;
	}

	/**
	 * The parser calls back into this handler, so output depends on setCodeGenerator, setBuilder
	 * and setRuleTypes having been called first; parser configuration, SAX and I/O failures
	 * propagate to the caller.
	 */
	public final void parse(InputStream in, OutputStreamWriter out)
			throws ParserConfigurationException, SAXException, IOException
	{
		setOutputStream(out);
		codeGenerator.setOutputStream(out);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities in templates
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(in, this);
	}

	/**
	 * Returns the first type flagged auth but not queue, or null when none matches; with
	 * getAuthQueueType and getQueueType this splits types on the two flags, so a type with both
	 * flags is found only through AUTH_QUEUE.
	 */
	public RuleType getAuthType()
	{
		for (int i = 0; i < ruleTypes.length; i++) {
			if (ruleTypes[i].isAuthType() && !ruleTypes[i].isQueueType()) {
				return ruleTypes[i];
			}
		}
		return null;
	}

	public RuleType getAuthQueueType()
	{
		for (int i = 0; i < ruleTypes.length; i++) {
			if (ruleTypes[i].isAuthType() && ruleTypes[i].isQueueType()) {
				return ruleTypes[i];
			}
		}
		return null;
	}

	public RuleType getQueueType()
	{
		for (int i = 0; i < ruleTypes.length; i++) {
			if (ruleTypes[i].isQueueType() && !ruleTypes[i].isAuthType()) {
				return ruleTypes[i];
			}
		}
		return null;
	}

	/**
	 * Unlike the other lookups this ignores the auth and queue flags, so the first
	 * variable-flagged type wins even if it also carries one of them.
	 */
	public RuleType getVariableType()
	{
		for (int i = 0; i < ruleTypes.length; i++) {
			if (ruleTypes[i].isVariableType()) {
				return ruleTypes[i];
			}
		}
		return null;
	}

	List includeTransactionTypes = null;

	List excludeSegmentTypes = null;

	List includeSegments = null;

	/**
	 * Starts the output with a line separator before any template text.
	 */
	public void startDocument() throws SAXException
	{
		nl();
	}

	/**
	 * nl never flushes, so this final flush pushes out whatever the writer still holds; a write
	 * failure surfaces from parse as a SAXException.
	 */
	public void endDocument() throws SAXException
	{
		try {
			nl();
			out.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new SAXException("I/O error", e);
		}
	}

	/**
	 * Every branch calls echoText first, so template text preceding the tag is written before the
	 * code the tag produces; reversing that order would put generated code ahead of its
	 * surrounding text. Tags are matched on qName, ignoring case.
	 */
	public void startElement(
		String namespaceURI,
		String sName, // simple name
		String qName, // qualified name
		Attributes attrs)
			throws SAXException
	{
		try {
			String eName = sName; // element name
			if ("".equals(eName)) {
				eName = qName; // namespaceAware = false
			}

			if (qName.compareToIgnoreCase("CODE") == 0) {
				echoText();
			}

			else if (qName.compareToIgnoreCase("CHECK_MULTI_ORG_VERSION") == 0) {
				echoText();
				codeGenerator.generateMultiOrgVersionCheck();
			}

			// the model list is generated only for real builds, not when just testing
			else if (qName.compareToIgnoreCase("ADD_MODELS_TO_HASH") == 0) {
				echoText();
				if (!builder.justTesting()) {
					codeGenerator.generateModelList(builder.getTenantRootMultiOrgNode());
				}
			}
			else if (qName.compareToIgnoreCase("BUILD_NUMBER") == 0) {
				echoText();
				codeGenerator.generateBuildNumber();
			}
			else if (qName.compareToIgnoreCase("VNN_MAX_DATA_LENGTH") == 0) {
				echoText();
				codeGenerator.generateVnnMaxDataLength();
			}
			else if (qName.toUpperCase().startsWith("ALERT_TYPE_")) {
				echoText();
				codeGenerator.generateAlertTypes(qName);
			}
			else if (qName.equalsIgnoreCase("HighlightAlertTypeCode")) {
				echoText();
				codeGenerator.generateHighlightAlertTypeCode();
			}
			else if (qName.compareToIgnoreCase("BUILD_DATE") == 0) {
				echoText();
				codeGenerator.generateBuildDate();
			}
			else if (qName.compareToIgnoreCase("WEBAPP_MACRO_VERSION") == 0) {
				echoText();
				codeGenerator.generateWebAppMacroVersion();
			}
			else if (qName.compareToIgnoreCase("CVS_BUILD_VERSION") == 0) {
				echoText();
				codeGenerator.generateCvsBuildVersion();
			}
			else if (qName.compareToIgnoreCase("BUILTBYI18NSAFE") == 0) {
				echoText();
				codeGenerator.generateBuiltByName("I18N", false);
			}
			else if (qName.compareToIgnoreCase("BUILTBYINHEX") == 0) {
				echoText();
				codeGenerator.generateBuiltByName("DIR", true);
			}
			else if (qName.compareToIgnoreCase("JobHeaderCode") == 0) {
				echoText();
				codeGenerator.generateJobHeaderCode();
			}
			else if (qName.compareToIgnoreCase("JobTrailerCode") == 0) {
				echoText();
				codeGenerator.generateJobTrailerCode();
			}
			else if (qName.toUpperCase().equalsIgnoreCase("RULE_EXECUTION")) {
				echoText();
				RuleType ruleType = null;
				// A later TYPE attribute overrides an earlier one, while an unrecognised value
				// keeps the earlier choice; if ruleType ends up null, for example because no type
				// matches, nothing is generated.
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("TYPE") == 0) {
						if (value.compareToIgnoreCase("AUTH") == 0) {
							ruleType = getAuthType();
						}
						else if (value.compareToIgnoreCase("AUTH_QUEUE") == 0) {
							ruleType = getAuthQueueType();
						}
						else if (value.compareToIgnoreCase("USER") == 0) {
							ruleType = getVariableType();
						}
						else if (value.compareToIgnoreCase("QUEUE") == 0) {
							ruleType = getQueueType();
						}
					}
				}
				if (ruleType != null) {
					// The second argument is true only for real builds, the same just-testing
					// check that guards the model list.
					codeGenerator.generateRuleExecutionCode(ruleType, !builder.justTesting());
				}
			}
			else if (qName.compareToIgnoreCase("ADDITIONALVARSTOPASS") == 0) {
				echoText();
				// Writes the builder's names straight to out, indented eight spaces and wrapped at
				// 72 columns by StringUtils, without going through the generator.
				out.write(StringUtils.getWrappedNames("        ", builder.getAdditionalVarsToPass(), 72));
			}
			else if (qName.compareToIgnoreCase("ADDITIONALVARSTOARCHIVE") == 0) {
				echoText();
				out.write(StringUtils.getWrappedNames("        ", builder.getAdditionalVarsToArchive(), 72));
			}
			else if (qName.compareToIgnoreCase("USED_VARIABLES") == 0) {
				echoText();
				RuleType ruleType = null;
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("TYPE") == 0) {
						if (value.compareToIgnoreCase("AUTH") == 0) {
							ruleType = getAuthType();
						}
						else if (value.compareToIgnoreCase("AUTH_QUEUE") == 0) {
							ruleType = getAuthQueueType();
						}
						else if (value.compareToIgnoreCase("USER") == 0) {
							ruleType = getVariableType();
						}
						else if (value.compareToIgnoreCase("QUEUE") == 0) {
							ruleType = getQueueType();
						}
					}
				}
				if (ruleType != null) {
					codeGenerator.generateUsedVariableList(ruleType);
				}
			}
			else if (qName.compareToIgnoreCase("RULE_RULEFIREDVAR") == 0) {
				echoText();
				// Unlike RULE_EXECUTION, each TYPE attribute produces its own statement, and
				// AUTH_QUEUE is not recognised here, so it generates nothing.
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("TYPE") == 0) {
						RuleType ruleType = null;
						if (value.compareToIgnoreCase("AUTH") == 0) {
							ruleType = getAuthType();
						}
						else if (value.compareToIgnoreCase("USER") == 0) {
							ruleType = getVariableType();
						}
						else if (value.compareToIgnoreCase("QUEUE") == 0) {
							ruleType = getQueueType();
						}
						if (ruleType != null) {
							codeGenerator.generateRuleFiredVarStmt(ruleType);
						}
					}
				}
			}
			else if (qName.equalsIgnoreCase("DATAMASKINGFORMATSTMTS")) {
				echoText();
				codeGenerator.generateDataMaskingFormatStmts();
			}
			else if (qName.equalsIgnoreCase("RULE_IDLIST")) {
				echoText();
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("TYPE") == 0) {
						RuleType ruleListType = null;
						if (value.equalsIgnoreCase("AUTH")) {
							ruleListType = getAuthType();
						}
						else if (value.equalsIgnoreCase("USER")) {
							ruleListType = getVariableType();
						}
						else if (value.equalsIgnoreCase("QUEUE")) {
							ruleListType = getQueueType();
						}
						if (ruleListType != null) {
							codeGenerator.generateRuleIdList(ruleListType);
						}
						else {
							// A value no lookup recognises, or whose lookup returns null, goes to
							// the generator's string overload as written.
							codeGenerator.generateRuleIdList(value);
						}
					}
				}
			}
			else if (qName.equalsIgnoreCase("RULE_IDCOUNT")) {
				echoText();
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("TYPE") == 0) {
						RuleType ruleListType = null;
						if (value.equalsIgnoreCase("AUTH")) {
							ruleListType = getAuthType();
						}
						else if (value.equalsIgnoreCase("USER")) {
							ruleListType = getVariableType();
						}
						else if (value.equalsIgnoreCase("QUEUE")) {
							ruleListType = getQueueType();
						}
						// Called even when ruleListType is null, for an unrecognised value or an
						// absent type, so the generator receives null in that case.
						codeGenerator.generateRuleIdCount(ruleListType);
					}
				}
			}
			else if (qName.compareToIgnoreCase("RULE_INFO") == 0) {
				echoText();
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("TYPE") == 0) {
						RuleType ruleType = null;
						if (value.compareToIgnoreCase("AUTH") == 0) {
							ruleType = getAuthType();
						}
						else if (value.compareToIgnoreCase("USER") == 0) {
							ruleType = getVariableType();
						}
						else if (value.compareToIgnoreCase("QUEUE") == 0) {
							ruleType = getQueueType();
						}
						if (ruleType != null) {
							codeGenerator.generateRuleInfoStmt(ruleType);
						}
					}
				}

			}

			else if (qName.equalsIgnoreCase("PARMVALUES")) {
				echoText();
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("TYPE") == 0) {
						// Passes the attribute value verbatim, one call per TYPE attribute.
						codeGenerator.generateParmValues(value);
					}
				}
			}
			else if (qName.equalsIgnoreCase("DICTIONARY")) {
				echoText();
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("TYPE") == 0) {
						codeGenerator.generateDictionary(value);
					}
				}
			}
			else if (qName.equalsIgnoreCase("BOOLEANPROPERTYVALUE")) {
				echoText();
				// Stays empty when the tag has no NAME attribute, and the generator is still
				// called.
				String name = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("NAME") == 0) {
						name = value;
					}
				}
				codeGenerator.getBooleanPropertyValue(name);
			}
			else if (qName.equalsIgnoreCase("PROPERTYVALUE")) {
				echoText();
				String name = "";
				// DEFAULT is optional; attribute names match ignoring case, and a repeated
				// attribute keeps its last value.
				String deflt = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("NAME") == 0) {
						name = value;
					}
					if (attrName.compareToIgnoreCase("DEFAULT") == 0) {
						deflt = value;
					}
				}
				codeGenerator.getPropertyValue(name, deflt);
			}
			else if (qName.equalsIgnoreCase("LONGPROPERTYVALUE")) {
				echoText();
				String name = "";
				String deflt = "";
				for (int i = 0; i < attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("NAME") == 0) {
						name = value;
					}
					if (attrName.compareToIgnoreCase("DEFAULT") == 0) {
						deflt = value;
					}
				}
				codeGenerator.getLongPropertyValue(name, deflt);
			}

			else if (qName.compareToIgnoreCase("MSG_API_Version") == 0) {
				echoText();
				codeGenerator.msg_api_version();
			}
			else if (qName.compareToIgnoreCase("PackageRootMultiOrgNodeKey") == 0) {
				echoText();
				codeGenerator.generateTenantRootMultiOrgNodeKey();
			}
			else if (qName.compareToIgnoreCase("PackageRootMultiOrgId") == 0) {
				echoText();
				codeGenerator.generateTenantRootMultiOrgId();
			}
			else if (qName.compareToIgnoreCase("SystemOfRecordRootMultiOrgNodeKey") == 0) {
				echoText();
				codeGenerator.generateSystemOfRecordID();
			}

			else if (qName.compareToIgnoreCase("VARSTOREADFROMINPUT") == 0) {
				echoText();
				// Same wrapping as the other variable lists: eight-space indent, 72 columns.
				out.write(StringUtils.getWrappedNames("        ", builder.getVarsToReadFromInput(), 72));
			}
			else if (qName.compareToIgnoreCase("COMBINEDCOMPONENTFIELDVALUES") == 0) {
				echoText();
				// Writes a %global that declares one numbered variable per field, a %let listing
				// the field names, and one %let per field holding its values; with two fields the
				// globals are rul_combined_component_1 and rul_combined_component_2, and the nth
				// field in key order fills the nth variable.
				Map<String, Set<String>> fieldValues = builder.getCombinedComponentFieldValues();
				List<String> globals = new ArrayList<String>();
				for (int i = 1; i <= fieldValues.size(); i++) {
					globals.add("rul_combined_component_" + i);
				}
				out.write("%global rul_combined_component_fields " + StringUtils.getWrappedNames("        ", globals, 72) + ";" + lineEnd);
				out.write("%let    rul_combined_component_fields = "
						+ StringUtils.getWrappedNames("        ", new ArrayList<String>(fieldValues.keySet()), 72) + ";" + lineEnd);
				// The counter pairs each field with its number by walking keySet a second time,
				// and this matches the earlier name list because the same unmodified map is
				// iterated both times.
				int c = 1;
				for (Iterator<String> i = fieldValues.keySet().iterator(); i.hasNext(); c++) {
					String fieldName = i.next();
					Set<String> values = fieldValues.get(fieldName);
					out.write("%let    rul_combined_component_" + c + " = "
							+ StringUtils.getWrappedNames("        ", new ArrayList<String>(values), 72) + ";" + lineEnd);
				}
			}
			else {
				echoText();
			}
		}
		catch (Exception e) {
			// Any failure inside a placeholder, including I/O on out, becomes a SAXException whose
			// message is the resource text for the upper-cased tag name followed by the cause's
			// message, and parsing stops.
			ResourceEntry r = new ResourceEntry("rules.ruleAction.buildService.errorGeneratingCode.fmt.txt",
					new String[] { qName.toUpperCase() });
			String msg = r.getValue() + e.getMessage();
			throw new SAXException(msg, e);
		}

	}

	public void endElement(String namespaceURI, String sName, // simple
																// name
		String qName // qualified name
	)

			throws SAXException
	{
		// Closing tags generate nothing; they only flush the text collected since the last tag, so
		// text inside or after a placeholder is written before whatever the next element produces.
		echoText();

	}

	/**
	 * The parser may split one run of text across several calls, so chunks accumulate until the
	 * next start or end tag empties the buffer; the buffer is created lazily and is null after
	 * each flush.
	 */
	public void characters(char buf[], int offset, int len) throws SAXException
	{
		if (buffer == null) {
			buffer = new StringBuffer();
		}
		buffer.append(buf, offset, len);

	}

	/**
	 * Flushes after every chunk, so echoed text reaches the stream even if a later placeholder
	 * fails.
	 */
	private void emit(String s) throws SAXException
	{
		try {
			out.write(s);
			out.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new SAXException("I/O Error", e);
		}
	}

	/**
	 * Does not flush; endDocument flushes the final separator.
	 */
	private void nl() throws SAXException
	{
		try {
			out.write(lineEnd);
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new SAXException("I/O error", e);
		}
	}

	private void echoText() throws SAXException
	{
		// Nothing was collected since the last flush, so there is nothing to write.
		if (buffer == null) {
			return;
		}
		String lineEnd = System.getProperty("line.separator");
		// XML parsers normalise line ends to a single newline, so on platforms with a
		// two-character separator each newline is widened to it; with a one-character separator
		// the text is written as collected.
		if (lineEnd.length() == 2) {
			{
				boolean done = false;
				int start = 0;
				while (!done) {
					start = buffer.indexOf("\n", start);
					if (start != -1) {
						buffer.replace(start, start + 1, lineEnd);
						// Skipping past the inserted separator stops the search from finding the
						// newline it just wrote: for a, newline, b with a carriage-return-newline
						// separator, the match is at 1, the text becomes a, CR, LF, b, and the
						// search resumes at 3.
						start = start + lineEnd.length();
					}
					else {
						done = true;
					}
				}
			}

		}
		String s = "" + buffer;
		emit(s);
		// Cleared so the same text is not echoed again at the next tag.
		buffer = null;
	}
}
