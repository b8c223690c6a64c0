/*
 * Turns JiBX's writer calls into SAX events on a ContentHandler, and sends CDATA, comments and
 * entity references to a LexicalHandler. JiBX opens a tag, adds attributes, then closes the start
 * tag, so startTagOpen only records the element's names, attributes collect in _currentAtts, and
 * startElement fires when the start tag closes. startDocument is sent before the first element,
 * and endDocument is sent on close only if a document was started. SAXException is rethrown as
 * RuntimeException, since these methods may throw only IOException.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.jibx;

import java.io.IOException;

import org.jibx.runtime.impl.XMLWriterNamespaceBase;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XML writer implementation for ContentHandler output.
 */
public class SAXWriter extends XMLWriterNamespaceBase {
	
   /** Content handler for output. */
   private ContentHandler _contentHandler;
   
   /** Lexical handler for output. */
   private LexicalHandler _lexicalHandler;
   
   /** Current element attributes. */
   private AttributesImpl _currentAtts;
   
   /** Document output flag. */
   private boolean _startDocument;
   
   /** Namespace URI of the element whose start tag is open. */
   private String _elementUri;
   
   /** Local name of the element whose start tag is open. */
   private String _elementName;
   
   /** Qualified name of the element whose start tag is open. */
   private String _elementQName;
   
   /**
    * Constructor.
    * 
    * @param namespaces array of namespace URIs being configured
    * @param ch content handler for output
    * @param lh lexical handler for output
    */
   public SAXWriter(String[] namespaces, ContentHandler ch, LexicalHandler lh) {
      super(namespaces);
      _contentHandler = ch;
      _lexicalHandler = lh;
      _currentAtts = new AttributesImpl();
      // Stays true until the first start tag, which sends startDocument and clears it.
      _startDocument = true;
   }
   
   protected void defineNamespace(int index, String prefix) throws IOException {        

   }
   
   protected void undefineNamespace(int index) {
   }
   
   public void addAttribute(int index, String name, String value) throws IOException {
      String qname = name;
      // The qualified name gets the prefix when the namespace has one: prefix p and name id give
      // p:id, while an empty prefix leaves id.
      if (getNamespacePrefix(index).length() > 0) {
          qname = getNamespacePrefix(index) + ":" + name;
      }
      
      _currentAtts.addAttribute(getNamespaceUri(index), name, qname, "string", value);
   }
   
   public void close() throws IOException {
      // A writer that never opened an element sends no endDocument, matching the startDocument
      // that was never sent.
      if (!_startDocument) {
          try {
              _contentHandler.endDocument();
          } catch (SAXException ex) {
              throw new RuntimeException(ex);
          }
      }
   }
   
   private void reportStartElement() {
      try {
          // Uses the names saved by startTagOpen and every attribute added since, so it must
          // follow startTagOpen.
          _contentHandler.startElement(_elementUri, _elementName, _elementQName, _currentAtts);
      } catch (SAXException ex) {
          throw new RuntimeException(ex);
      }
   }
   
   public void closeEmptyTag() throws IOException {
      reportStartElement();
      try {
          _contentHandler.endElement(_elementUri, _elementName, _elementQName);
      } catch (SAXException ex) {
          throw new RuntimeException(ex);
      }
      // A fresh attribute set keeps this element's attributes out of the next element's start
      // event.
      _currentAtts = new AttributesImpl();
      incrementNesting();
      decrementNesting();
   }
   
   public void closeStartTag() throws IOException {
      reportStartElement();
      _currentAtts = new AttributesImpl();
      incrementNesting();
   }
   
   public void endTag(int index, String name) throws IOException {
      // The end event's names are rebuilt from the arguments, not from the saved start-tag fields,
      // which may by now hold a child element's names.
      decrementNesting();
      try {
          String qname = name;
          if (getNamespacePrefix(index).length() > 0) {
              qname = getNamespacePrefix(index) + ":" + name;
          }
          _contentHandler.endElement(getNamespaceUri(index), name, qname);
      } catch (SAXException ex) {
          throw new RuntimeException(ex);
      }
   }
   
   public void flush() throws IOException {
   }
   
   public void indent() throws IOException {
   }
   
   public void setIndentSpaces(int num, String lend, char fill) {
   }
   
   public void startTagClosed(int index, String name) throws IOException {
      startTagOpen(index, name);
      closeStartTag();
   }
   
   public void startTagNamespaces(int index, String name, int[] ids, String[] prefs) 
         throws IOException {
      // Prefix mappings for the newly declared namespaces are reported before the element's
      // startElement, as SAX expects; startTagOpen then records the element itself.
      int[] nset = openNamespaces(ids, prefs);
      for (int i=0; i<nset.length; i++) {
         int nidx = nset[i];
         String prefix = getNamespacePrefix(nidx);
         String uri = getNamespaceUri(nidx);
         try {
             _contentHandler.startPrefixMapping(prefix, uri);
         } catch (SAXException ex) {
             throw new RuntimeException(ex);
         }
      }
      startTagOpen(index, name);
   }
   
   public void startTagOpen(int index, String name) throws IOException {
       try {
           // The catch below is for this startDocument call, the only step here that can raise
           // SAXException.
           if (_startDocument) {
               _contentHandler.startDocument();
               _startDocument = false;
           }
           String qname = name;
           if (getNamespacePrefix(index).length() > 0) {
               qname = getNamespacePrefix(index) + ":" + name;
           }
           _elementUri = getNamespaceUri(index);
           _elementName = name;
           _elementQName = qname;
       } catch (SAXException ex) {
           throw new RuntimeException(ex);
       }
   }
   
   public void writeCData(String text) throws IOException {
       try {
           // The text goes out as ordinary characters between the CDATA markers, so a lexical
           // handler must be supplied here, and for comments and entity references too.
           _lexicalHandler.startCDATA();
           _contentHandler.characters(text.toCharArray(), 0, text.length());
           _lexicalHandler.endCDATA();
       } catch (SAXException ex) {
           throw new RuntimeException(ex);
       }
   }
   
   public void writeComment(String text) throws IOException {
       try {
           _lexicalHandler.comment(text.toCharArray(), 0, text.length());
       } catch (SAXException ex) {
           throw new RuntimeException(ex);
       }
   }
   
   public void writeDocType(String text, String dtdloc, String intret, String subset)
         throws IOException {
   }
   
   public void writeEntityRef(String ent) throws IOException {
       try {
           // Only the entity's start and end are reported, with no characters between them.
           _lexicalHandler.startEntity(ent);
           _lexicalHandler.endEntity(ent);
       } catch (SAXException ex) {
           throw new RuntimeException(ex);
       }
   }
   
   public void writePI(String id, String text) throws IOException {
       try {
           _contentHandler.processingInstruction(id, text);
       } catch (SAXException ex) {
           throw new RuntimeException(ex);
       }
   }
   
   public void writeTextContent(String text) throws IOException {
       try {
           _contentHandler.characters(text.toCharArray(), 0, text.length());
       } catch (SAXException ex) {
           throw new RuntimeException(ex);
       }   
   }
   
   public void writeXMLDecl(String vers, String enc, String alone) throws IOException {
   }
   
   public void init() throws IOException {
   }
   
}
