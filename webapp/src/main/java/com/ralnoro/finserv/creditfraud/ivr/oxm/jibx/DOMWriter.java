/*
 * Builds a DOM tree from JiBX's writer calls instead of emitting text. A start tag creates an
 * element, appends it under the current element (or to the document when there is none) and makes
 * it current. Attributes and content go onto the current element, and ending a tag moves back to
 * the nearest element ancestor. Namespace declarations become xmlns attributes, and the
 * formatting, declaration, doctype and flush calls do nothing because a tree has no text layout.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.jibx;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.IOException;

import org.jibx.runtime.impl.XMLWriterNamespaceBase;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * XML writer implementation for DOM output.
 */
public class DOMWriter extends XMLWriterNamespaceBase {
	
   /** Owner document. */
   private Document _document;
   
   /** Element currently being processed. */
   private Element _currentElement;
   
   /**
    * Constructor.
    * 
    * @param namespaces array of namespace URIs being configured
    * @param node document or root element node for output
    */
   public DOMWriter(String[] namespaces, Node node) {
      super(namespaces);
      // A Document target leaves _currentElement null, so the first element becomes the document's
      // root. An Element target becomes the starting parent, so output is appended under it and
      // its owner document creates the nodes.
      if (node.getNodeType() == Node.DOCUMENT_NODE) {
         _document = (Document)node;
      } else if (node.getNodeType() == Node.ELEMENT_NODE) {
         _document = node.getOwnerDocument();
         _currentElement = (Element)node;
      } else {
         throw new IllegalArgumentException("Node must be a Document or Element Node");
      }
   }
   
   /**
    * Left empty because startTagNamespaces writes the declarations itself as attributes on the new
    * element.
    */
   protected void defineNamespace(int index, String prefix) throws IOException {
   }
   
   protected void undefineNamespace(int index) {
   }
   
   public void addAttribute(int index, String name, String value) throws IOException {
      // The attribute goes on the element that startTagOpen just made current, so a start tag must
      // be open.
      _currentElement.setAttributeNS(getNamespaceUri(index), name, value);
   }
   
   public void close() throws IOException {
   }
   
   public void closeEmptyTag() throws IOException {
      // Raising then lowering the depth leaves the base class's nesting count unchanged for an
      // element that opens and closes at once.
      incrementNesting();
      decrementNesting();
      _currentElement = getParentElement(_currentElement);
   }
   
   public void closeStartTag() throws IOException {
      incrementNesting();
   }
   
   public void endTag(int index, String name) throws IOException {
      decrementNesting();
      // The index and name are not checked; the tree is unwound only by moving to the parent, so
      // calls must nest properly.
      _currentElement = getParentElement(_currentElement);
   }
   
   private Element getParentElement(Element element) {
	   // Climbs past non-element ancestors and stops at the document. When the parent is the
	   // document, null is returned and _currentElement goes back to null, as it was before the
	   // root was opened. Under a supplied Element target, the parent is that target, so output
	   // continues there.
	   Node parent = element.getParentNode();
	   while ((parent != null) &&
	         (parent.getNodeType() != Node.ELEMENT_NODE) &&
	         (parent != _document)) {
	       parent = parent.getParentNode();      
	   }
	   return (parent instanceof Element) ? (Element)parent : null;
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
      // The element is created before the xmlns attributes are set, so they land on it rather than
      // on its parent. A blank prefix gives a default declaration: an empty prefix with URI u
      // becomes xmlns="u", and prefix p becomes xmlns:p="u".
      int[] nset = openNamespaces(ids, prefs);
      startTagOpen(index, name);
      for (int i=0; i<nset.length; i++) {
         int nidx = nset[i];
         String prefix = getNamespacePrefix(nidx);
         String uri = getNamespaceUri(nidx);
         if (StringUtil.isEmptyIgnoreSpace(prefix)) {
             _currentElement.setAttribute("xmlns", uri);
         } else {
             _currentElement.setAttribute("xmlns:" + prefix, uri);
         }         
      }
   }
   
   public void startTagOpen(int index, String name) throws IOException {
       // The element is created namespace-aware with the URI for the index, but the name is used
       // as given, with no prefix added.
       Element e = _document.createElementNS(getNamespaceUri(index), name);
       if (_currentElement == null) {
           _document.appendChild(e);
       } else {
           _currentElement.appendChild(e);
       }
       _currentElement = e;
   }
   
   public void writeCData(String text) throws IOException {
      CDATASection cdata = _document.createCDATASection(text);
      // This and the other content writes append to the current element, so they must come after a
      // start tag has made an element current.
      _currentElement.appendChild(cdata);
   }
   
   public void writeComment(String text) throws IOException {
       Comment comment = _document.createComment(text);
       _currentElement.appendChild(comment);
   }
   
   public void writeDocType(String text, String dtdloc, String intret, String subset)
         throws IOException {
   }
   
   public void writeEntityRef(String ent) throws IOException {
       EntityReference er = _document.createEntityReference(ent);
       _currentElement.appendChild(er);
   }
   
   public void writePI(String id, String text) throws IOException {
       ProcessingInstruction pi = _document.createProcessingInstruction(id, text);
       _currentElement.appendChild(pi);
   }
   
   public void writeTextContent(String text) throws IOException {
       Text txt = _document.createTextNode(text);
       _currentElement.appendChild(txt);
   }
   
   public void writeXMLDecl(String vers, String enc, String alone) throws IOException {
   }
   
   public void init() throws IOException {
   }
   
}
