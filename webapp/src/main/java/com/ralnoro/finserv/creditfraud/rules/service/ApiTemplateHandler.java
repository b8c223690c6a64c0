package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class to interpret a product users API template and generate the custom
 * user API code.  Depending upon the product user, this may or may not generate any 
 * API code (i.e. templates don't necessarily always generate code).
 * ApiTemplateHandler uses the SAX XML parser to parse the product users API
 * template, and generates output based on processing instructions that are
 * embedded in the template.
 * @see org.xml.sax.helpers.DefaultHandler
 */
public class ApiTemplateHandler extends DefaultHandler {
	private ResourceBundleUtil resourceBundleUtil =
		AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	private StringBuffer buffer;
	private CodeGenerator codeGenerator;
	private Builder builder;
	OutputStreamWriter out = null;
	/**
	 * nl() uses this field, while echoText() reads the property again into a local variable.
	 */
	String lineEnd = System.getProperty("line.separator");
	List includeTransactionTypes = null;
	List excludeSegmentTypes = null;
	List includeSegments = null;

	/**
	 * Sets the OutputStreamWriter to receive the API code output.
	 * @param out OutputStreamWriter
	 */
	public final void setOutputStream(OutputStreamWriter out) {
		this.out = out;
	}

	/**
	 * Gets the CodeGenerator used by this ApiTemplateHandler.
	 * @see com.ralnoro.finserv.creditfraud.rules.service.CodeGenerator
	 * @return CodeGenerator
	 */
	public final CodeGenerator getCodeGenerator() {
		return codeGenerator;
	}

	/**
	 * Sets the CodeGenerator used by this ApiTemplateHandler.
	 * @see com.ralnoro.finserv.creditfraud.rules.service.CodeGenerator
	 * @param codeGenerator CodeGenerator implementation
	 */
	public final void setCodeGenerator(CodeGenerator codeGenerator) {
		this.codeGenerator = codeGenerator;
	}

	/**
	 * Sets the Builder used by this ApiTemplateHandler.
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.Builder
	 * @param builder Builder
	 */
	public void setBuilder(Builder builder) {
		this.builder = builder;
	}

	/**
	 * Gets the Builder used by this ApiTemplateHandler.
	 * @see com.ralnoro.finserv.creditfraud.rules.domain.Builder
	 * @return Builder
	 */
	public Builder getBuilder() {
		return this.builder;
	}

	/**
	 * Parses the product users API template using the SAX XML parser.
	 * <p>ApiTemplateHandler uses the SAX XML parser to parse the product users API
	 * template, and generates output based on processing instructions that are
	 * embedded in the template.
	 * @see org.xml.sax.helpers.DefaultHandler
	 * @param in InputStream
	 * @param out The <code>OutputStreamWriter</code> to receive the
	 * product users custom API output.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public final void parse(InputStream in, OutputStreamWriter out)
		throws ParserConfigurationException, SAXException, IOException {

		// set this handler's output
		setOutputStream(out);
		// set the CodeGenerator's output too
		codeGenerator.setOutputStream(out);

		// Both setOutputStream calls above must run before parsing, because startDocument() writes
		// to out immediately. A CodeGenerator must already be set, or parse() fails before reading
		// any input.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		// The SAX parser calls back into this handler, so one instance should not parse two
		// templates at the same time.
		saxParser.parse(in, this);

	}

	/**
	 * Called at the start of the parsing. Used internally 
	 * by the SAX XML Parser
	 */
	public void startDocument() throws SAXException {
		// The output always begins with a line separator, even for a template with no text.
		nl();
	}

	/**
	 * Called at the end of the parsing. Used internally 
	 * by the SAX XML Parser
	 */
	public void endDocument() throws SAXException {
		try {
			nl();
			// The final flush pushes out the trailing separator. Text passed through emit() has
			// already been flushed.
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// I/O failures are rethrown as SAXException with the IOException as the cause, so
			// callers see them through parse().
			throw new SAXException("I/O error", e);
		}
	}

	/**
	 * Called to handle a start element in the XML template.
	 * Used internally by the SAX XML Parser.
	 * <p>Depending on the element name, different actions are applied.
	 * If the element is a special processing instruction like "MSG_API_Version", the
	 * CodeGenerator generates output for that particular section of the
	 * product user API.  Any other element only echoes the accumulated text.</p>
	 * <p>For the SEGMENTMAPPING and TRXMAPPING elements the TYPE attribute selects
	 * what is generated (for example TYPE="FORMATS").  Element names, attribute
	 * names and values are compared without regard to case.</p>
	 * @param namespaceURI String
	 * @param sName String
	 * @param qName String
	 * @param attrs Attributes
	 * @throws SAXException
	 */
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)
		throws SAXException {

		String eName;
		try {
			eName = sName; // element name
			if ("".equals(eName))
				eName = qName; // namespaceAware = false

			if (qName.compareToIgnoreCase("CODE") == 0) {
				// Each branch echoes the pending template text first. This way, text that comes
				// before an element is written ahead of any generated code on the shared writer.
				echoText();
			} else if (qName.compareToIgnoreCase("MSG_API_Version") == 0) {
				echoText();
				codeGenerator.msg_api_version();
			} else if (qName.compareToIgnoreCase("MSG_API_Vers") == 0) {
				echoText();
				codeGenerator.msg_api_version_short();
			} else if (qName.compareToIgnoreCase("PackageRootMultiOrgNodeKey") == 0) {
				echoText();
				codeGenerator.generateTenantRootMultiOrgNodeKey();
			} else if (qName.compareToIgnoreCase("BUILD_DATE") == 0) {
				echoText();
				codeGenerator.generateBuildDate();
			} else if (qName.compareToIgnoreCase("BUILD_NUMBER") == 0) {
				echoText();
				codeGenerator.generateBuildNumber();
			} else if (qName.compareToIgnoreCase("TRXLENGTH") == 0) {
				echoText();
				codeGenerator.generateTrxLength();
			} else if (qName.compareToIgnoreCase("SEGMENTMAPPING") == 0) {
				echoText();
				// Only a TYPE attribute has an effect, and other attributes are ignored. If TYPE
				// is missing or has an unlisted value, nothing is generated beyond the echoed
				// text.
				for (int i=0; i<attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("TYPE") == 0) {
						if (value.compareToIgnoreCase("FORMATS") == 0) {
							codeGenerator.generateSegmentVarFormat();
						} else
						if (value.compareToIgnoreCase("MISSING") == 0) {
							codeGenerator.generateMissingFields();
						} else
						if (value.compareToIgnoreCase("FROMASCII") == 0) {
							codeGenerator.generateSegmentMap("ascii", "from");
						} else
						if (value.compareToIgnoreCase("TOASCII") == 0) {
							codeGenerator.generateSegmentMap("ascii", "to");
						} else
						if (value.compareToIgnoreCase("FROMEBCDIC") == 0) {
							codeGenerator.generateSegmentMap("ebcdic", "from");
						} else
						if (value.compareToIgnoreCase("TOEBCDIC") == 0) {
							codeGenerator.generateSegmentMap("ebcdic", "to");
						} else
						if (value.compareToIgnoreCase("SEGMENTLENGTHS") == 0) {
							codeGenerator.generateSegmentLengths();
						}
					}
				}
			} else if (qName.compareToIgnoreCase("TRXMAPPING") == 0) {
				echoText();
				for (int i=0; i<attrs.getLength(); i++) {
					String attrName = attrs.getQName(i);
					String value = attrs.getValue(i);
					if (attrName.compareToIgnoreCase("TYPE") == 0) {
						if (value.compareToIgnoreCase("REQSEGMENTSINPUT") == 0) {
							codeGenerator.generateReqSegments("from");
						} else
						if (value.compareToIgnoreCase("REQSEGMENTSPUT") == 0) {
							codeGenerator.generateReqSegments("to");
						} else
						if (value.compareToIgnoreCase("REQISEGMENTSPUT") == 0) {
							codeGenerator.generateReqISegments();
						} 
					}
				}
			} else if(qName.equalsIgnoreCase("COBOLCOPYBOOK")){
				echoText();
				codeGenerator.generateCobolCopybook();
			} else if(qName.equalsIgnoreCase("UserAPIPython")){
				echoText();
				codeGenerator.generateUserAPIPython();
			} else if(qName.equalsIgnoreCase("APISegmentsCopybook")){
				echoText();
				codeGenerator.generateAPICobolCopybook();
			} else {
				echoText();
			}
		} catch (Exception e) {
			// Any failure, including one from the CodeGenerator, is wrapped with the upper-cased
			// element name. The parse therefore stops at the first element that fails.
			ResourceEntry r =
				new ResourceEntry(
					"rules.ruleAction.buildService.errorGeneratingCode.fmt.txt",
					new String[] { qName.toUpperCase()});
			// If the cause has no message, the text "null" is appended.
			String msg = resourceBundleUtil.getString(r) + e.getMessage();
			throw new SAXException(msg, e);
		}
	} // startElement


	/**
	 * Called to handle an end element in the XML template.
	 * Used internally by the SAX XML Parser
	 * <p>Most of the processing has already been performed in startElement()
	 * @param namespaceURI String
	 * @param sName String
	 * @param qName String
	 * @throws SAXException
	 */
	public void endElement(String namespaceURI, String sName, String qName)
		throws SAXException {

		// Text inside a special element is written here, after the code that startElement()
		// generated for it. For example, <BUILD_DATE>x</BUILD_DATE> yields the generated output
		// followed by "x".
		echoText();

	}

	/*
	 * In the application we will use a private class attribute
	 * buffer to accumulate characters into one long buffer
	 * until we get to some other XML event.
	 */
	public void characters(char buf[], int offset, int len) throws SAXException {
		// A null buffer means no text has arrived since the last emit. echoText() relies on this
		// to write nothing.
		if (buffer == null) {
			buffer = new StringBuffer();
		}
		buffer.append(buf, offset, len);
	}

	/*
	 * This method writes a string to the output stream
	 * and flushes it
	 */
	private void emit(String s) throws SAXException {
		try {
			out.write(s);
			// Flushing after every write keeps this handler's text on the stream before the next
			// generator output.
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new SAXException("I/O Error", e);
		}
	}

	/*
	 * This method adds a new line to the output stream
	 */
	private void nl() throws SAXException {
		try {
			out.write(lineEnd);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SAXException("I/O error", e);
		}
	}

	/*
	 * This method takes all accumulated "character" data,
	 * and puts it out using the write() method named emit()
	 */
	private void echoText() throws SAXException {
		if (buffer == null)
			return;
		String lineEnd = System.getProperty("line.separator");
		// Rewriting happens only when the platform separator is two characters long. With a
		// one-character separator the text is emitted exactly as the parser delivered it.
		if (lineEnd.length() == 2) {
			boolean done = false;
			int start = 0;
			while (done == false) {
				// The search restarts just past the inserted separator, so the "\n" at the end of
				// a two-character separator is not matched again and the loop ends. For "a\nb" and
				// "\r\n", the buffer becomes "a\r\nb" and start moves from 1 to 3.
				start = this.buffer.indexOf("\n", start);
				if (start != -1) {
					this.buffer.replace(start, start + 1, lineEnd);
					start = start + lineEnd.length();
				} else {
					done = true;
				}
			}
		}
		String s = "" + buffer;
		emit(s);
		// Clearing the buffer makes sure each run of text is written only once. The next
		// characters() call starts a fresh buffer.
		buffer = null;
	}
}
