/*
 * Binds a schema-defined document type, whose single child is a note element of type NDT, to a
 * Java interface, and supplies static entry points for building and reading such documents. The
 * type constant is resolved once. Every Factory method hands it to the context type loader, so the
 * object returned is typed as this document whether it is created empty or parsed from a string,
 * file, URL, stream, reader, DOM node or pull parser. Callers then reach the note through the
 * three accessors declared here.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

import org.apache.xmlbeans.XmlBeans;
import org.w3c.dom.Node;

/**
 * A document containing one note element.
 */
public interface NoteDocument extends org.apache.xmlbeans.XmlObject
{
    /**
     * Resolved when the interface is first initialized. The schema type system is looked up
     * through this interface's own class loader by its resource name, and the handle picks this
     * document type out of it. Every factory method below passes this value, which is what ties
     * created or parsed objects to this document type, so the schema resources must be reachable
     * from the loader that loaded this interface.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
                XmlBeans.typeSystemForClassLoader(NoteDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("note427adoctype");

    /**
     * Gets the "note" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.NDT getNote();

    /**
     * Sets the "note" element
     */
    void setNote(com.ralnoro.finance.fraud.engine.util.xams.NDT note);

    /**
     * Appends and returns a new empty "note" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.NDT addNewNote();

    /**
     * Static-only holder for creating and parsing documents. Each method delegates to
     * XmlBeans.getContextTypeLoader(), which works through the current thread's context class
     * loader rather than the loader used for the type constant above. The overloads that take no
     * options pass null, so no extra settings apply.
     */
    public static final class Factory
    {
        /**
         * Creates an empty document of this type with no note yet. The loader returns a plain
         * XmlObject, so the result is cast to this interface.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument newInstance() {
          return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().newInstance( type, null );
        }

        /**
         * Same as the no-argument form, but the given options are forwarded to the loader and
         * shape how the new document is created.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().newInstance( type, options );
        }

        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            // The string holds the XML text itself, not a path or URL. Text that cannot be parsed
            // into this document type surfaces as XmlException.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            // Options are forwarded unchanged to the loader's parse call, so any parse setting
            // they carry applies to this document.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options );
        }

        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Reads the whole file. Besides XmlException for bad content, problems opening or
            // reading the file surface as IOException.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( file, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // File variant that forwards its options to the loader.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( file, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Fetches and parses the resource at the URL, so opening or reading it can fail with
            // IOException as well as XmlException.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( u, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // URL variant that forwards its options to the loader.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( u, type, options );
        }

        /** @param is the InputStream from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Parses XML read from the byte stream. Read failures appear as IOException, and
            // malformed content appears as XmlException.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( is, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Byte-stream variant that forwards its options to the loader.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( is, type, options );
        }

        /** @param r the Reader from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Reads characters rather than bytes, so decoding is left to the Reader the caller
            // supplies.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( r, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Reader variant that forwards its options to the loader.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( r, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
            // Pulls events from a StAX XMLStreamReader. Unlike the file, URL, stream and reader
            // forms, only XmlException is declared here.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( sr, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( sr, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(Node node) throws org.apache.xmlbeans.XmlException {
            // Builds the document from an existing DOM node, so no text is read from any source.
            // Only XmlException is declared.
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( node, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( node, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Reads from the XmlBeans XMLInputStream, so XMLStreamException is declared alongside
          // XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( xis, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.NoteDocument parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NoteDocument) XmlBeans.getContextTypeLoader().parse( xis, type, options );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Returns a stream that validates the events from xis against this document type as they
          // are read, instead of building a document object.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Validating-stream variant that forwards its options to the loader.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options );
        }

        private Factory() { } // No instance of this class allowed
    }
}
