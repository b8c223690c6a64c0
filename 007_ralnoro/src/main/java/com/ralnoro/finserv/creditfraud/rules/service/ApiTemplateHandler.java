/*
 * Turns an XML template into generated source text as a SAX handler. Character data between tags
 * is buffered and echoed verbatim to the writer, and recognised element names trigger calls into
 * the CodeGenerator, which writes its sections into the same writer. Call setCodeGenerator before
 * parse, because parse hands the one writer to both the handler and the generator. Pending text is
 * flushed before each generator call, so template text and generated output appear in document
 * order. The builder is only stored and returned here.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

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

public class ApiTemplateHandler extends DefaultHandler
{
  /**
   * Character data collected since the last element boundary; null means nothing is pending, and
   * echoText resets it to null after writing.
   */
  private StringBuffer buffer;
  private CodeGenerator codeGenerator;
  private Builder builder;

  /**
   * Destination for all output; set by parse and shared with the CodeGenerator so both write into
   * one stream.
   */
  OutputStreamWriter out = null;
  String lineEnd = System.getProperty("line.separator");

  List includeTransactionTypes = null;
  List excludeSegmentTypes = null;
  List includeSegments = null;

  public final void setOutputStream(OutputStreamWriter out)
  {
    this.out = out;
  }

  public final CodeGenerator getCodeGenerator()
  {
    return codeGenerator;
  }

  public final void setCodeGenerator(CodeGenerator codeGenerator)
  {
    this.codeGenerator = codeGenerator;
  }

  public void setBuilder(Builder builder)
  {
    this.builder = builder;
  }

  public Builder getBuilder()
  {
    return builder;
  }

  /**
   * The code generator must already be set, or the call on it throws NullPointerException before
   * parsing starts. The default factory is not namespace-aware, which is why element matching
   * below relies on qName.
   */
  public final void parse(InputStream in, OutputStreamWriter out) throws ParserConfigurationException, SAXException, IOException
  {
    setOutputStream(out);
    codeGenerator.setOutputStream(out);
    SAXParserFactory factory = SAXParserFactory.newInstance();
    SAXParser saxParser = factory.newSAXParser();
    saxParser.parse(in, this);
  }

  //
  // ContentHandler methods
  //
  public void startDocument() throws SAXException
  {
    // Writes a leading line separator before any template content.
    nl();
  }

  public void endDocument() throws SAXException
  {
    try
    {
      nl();
      out.flush();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw new SAXException("I/O error", e);
    }
  }

  /**
   * Element names are compared case-insensitively against qName. Every branch first echoes the
   * pending text, so template text that precedes a tag is written before the content that tag
   * generates.
   */
  public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException
  {
    try
    {
      String eName = sName; // element name
      if ("".equals(eName))
        eName = qName; // namespaceAware = false

      if (qName.compareToIgnoreCase("CODE") == 0)
      {
        echoText();
      }
      else if (qName.compareToIgnoreCase("MSG_API_Version") == 0)
      {
        echoText();
        codeGenerator.msg_api_version();
      }
      else if (qName.compareToIgnoreCase("MSG_API_Vers") == 0)
      {
        echoText();
        codeGenerator.msg_api_version_short();
      }
      else if (qName.compareToIgnoreCase("PackageRootMultiOrgNodeKey") == 0)
      {
        echoText();
        codeGenerator.generateTenantRootMultiOrgNodeKey();
      }
      else if (qName.compareToIgnoreCase("BUILD_DATE") == 0)
      {
        echoText();
        codeGenerator.generateBuildDate();
      }
      else if (qName.compareToIgnoreCase("BUILD_NUMBER") == 0)
      {
        echoText();
        codeGenerator.generateBuildNumber();
      }
      else if (qName.compareToIgnoreCase("TRXLENGTH") == 0)
      {
        echoText();
        codeGenerator.generateTrxLength();
      }

      else if (qName.compareToIgnoreCase("SEGMENTMAPPING") == 0)
      {
        echoText();
        // Only the TYPE attribute is examined, and unrecognised values generate nothing; for
        // example TYPE="toEbcdic" leads to generateSegmentMap("ebcdic", "to").
        for (int i = 0; i < attrs.getLength(); i++)
        {
          String attrName = attrs.getQName(i);
          String value = attrs.getValue(i);
          if (attrName.compareToIgnoreCase("TYPE") == 0)
          {
            if (value.compareToIgnoreCase("FORMATS") == 0)
              codeGenerator.generateSegmentVarFormat();
            else if (value.compareToIgnoreCase("MISSING") == 0)
              codeGenerator.generateMissingFields();
            else if (value.compareToIgnoreCase("FROMASCII") == 0)
              codeGenerator.generateSegmentMap("ascii", "from");
            else if (value.compareToIgnoreCase("TOASCII") == 0)
              codeGenerator.generateSegmentMap("ascii", "to");
            else if (value.compareToIgnoreCase("FROMEBCDIC") == 0)
              codeGenerator.generateSegmentMap("ebcdic", "from");
            else if (value.compareToIgnoreCase("TOEBCDIC") == 0)
              codeGenerator.generateSegmentMap("ebcdic", "to");
            else if (value.compareToIgnoreCase("SEGMENTLENGTHS") == 0)
              codeGenerator.generateSegmentLengths();
          }
        }
      }

      else if (qName.compareToIgnoreCase("TRXMAPPING") == 0)
      {
        echoText();
        for (int i = 0; i < attrs.getLength(); i++)
        {
          String attrName = attrs.getQName(i);
          String value = attrs.getValue(i);
          if (attrName.compareToIgnoreCase("TYPE") == 0)
          {
            if (value.compareToIgnoreCase("REQSEGMENTSINPUT") == 0)
              codeGenerator.generateReqSegments("from");
            else if (value.compareToIgnoreCase("REQSEGMENTSPUT") == 0)
              codeGenerator.generateReqSegments("to");
            else if (value.compareToIgnoreCase("REQISEGMENTSPUT") == 0)
              codeGenerator.generateReqISegments();
          }
        }
      }

      else if (qName.equalsIgnoreCase("COBOLCOPYBOOK"))
      {
        echoText();
        codeGenerator.generateCobolCopybook();
      }

      else
      {
        // It wasn't one we recognize, so echo it.
        echoText();
      }
    } // end try
    catch (Exception e)
    {
      // Any failure inside a branch becomes a SAXException whose message is the resource text,
      // formatted with the upper-cased element name, followed by the cause's message; it
      // propagates out of parse.
      ResourceEntry r = new ResourceEntry("rules.ruleAction.buildService.errorGeneratingCode.fmt.txt", new String[] { qName.toUpperCase() });
      String msg = r.getValue() + e.getMessage();
      throw new SAXException(msg, e);
    }
  } // end startElement

  /**
   * Writes the text inside the element; for <CODE>x</CODE>, the x is written when the end tag
   * arrives.
   */
  public void endElement(String namespaceURI, String sName, String qName) throws SAXException
  {
    // Just output text content, that's all.
    echoText();
  }

  /**
   * Accumulate all of the text between event elements.
   */
  public void characters(char[] buf, int offset, int len) throws SAXException
  {
    // A parser may deliver one text run in several characters calls, so the buffer is created
    // lazily and appended to.
    if (this.buffer == null)
      this.buffer = new StringBuffer();

    this.buffer.append(buf, offset, len);
  }

  /**
   * Write a string to the output stream
   */
  private void emit(String s) throws SAXException
  {
    // Flushes after every write, so output already produced reaches the stream even if a later
    // step fails.
    try
    {
      out.write(s);
      out.flush();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw new SAXException("I/O Error", e);
    }
  }

  /**
   * Write a new line to the output stream
   */
  private void nl() throws SAXException
  {
    try
    {
      // Does not flush; endDocument flushes after the final separator.
      out.write(lineEnd);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw new SAXException("I/O error", e);
    }
  }

  /**
   * Output the accumulated buffered content to the output stream.
   */
  private void echoText() throws SAXException
  {
    if (this.buffer == null)
      return;

    String lineEnd = System.getProperty("line.separator");
    // Only two-character separators are converted; with "\r\n", the buffer "a\nb" becomes
    // "a\r\nb".
    if (lineEnd.length() == 2)
    {
      // Two-character line separator (e.g. Win32); convert any '\n' chars to
      // the appropriate newline character(s)
      int start = 0;
      boolean done = false;
      while (!done)
      {
        start = this.buffer.indexOf("\n", start);
        if (start != -1)
        {
          this.buffer.replace(start, start + 1, lineEnd);
          // Skipping past the inserted separator keeps the next search from matching the '\n'
          // inside it again, which would otherwise loop forever.
          start += lineEnd.length();
        }
        else
        {
          done = true;
        }
      }
    }

    String s = "" + this.buffer;
    emit(s);
    // Clearing the buffer keeps the same text from being emitted twice by the next boundary event.
    this.buffer = null;
  }
}
