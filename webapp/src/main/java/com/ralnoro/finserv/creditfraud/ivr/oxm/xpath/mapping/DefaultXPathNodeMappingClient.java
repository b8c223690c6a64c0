/*
 * Loads an XML node-mapping resource, validates it against a schema and builds one
 * XPathNodeMapping per nodeMapping element, then uses those mappings to turn DOM documents into
 * Java objects or lists. The resource is read from the thread context class loader, parsed into
 * JDOM, and each mapping is stored under a key built from its id and namespace. A property may
 * refer to another mapping by key, and that mapping must already be stored, so declaration order
 * in the file matters. At evaluation time the root element's local name and namespace select the
 * mapping. setNodeMappings must run before any evaluate method.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.mapping;

import com.ralnoro.finserv.creditfraud.fcm.xml.SchemaLocationResolver;
import com.ralnoro.finserv.creditfraud.fcm.xml.XmlSchemaEntityResolver;
import com.ralnoro.finserv.creditfraud.fcm.xml.XmlSchemaValidator;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.transform.JDOMResult;
import org.w3c.dom.Node;

/**
 * Default implementation of the XPathNodeMappingClient interface.
 * XPath expressions and NodeMappers are built once during
 * setup, and reused for evaluation.
 * 
 */
public class DefaultXPathNodeMappingClient implements
    XPathNodeMappingClient
{
    private final static Log log = LogFactory
                                        .getLog(
                                            DefaultXPathNodeMappingClient.class);
    /**
     * Namespace of the mapping document's root element, set by setNodeMappings; the nodeMapping
     * and property children are looked up in it, so they must share the root's namespace.
     */
    private Namespace _namespace;

    /**
     * Filled only while setNodeMappings runs and read by the evaluate methods; a later mapping
     * with the same key replaces the earlier one.
     */
    private Map _nodeMappings = new HashMap();

    /**
     * Set the node mapping file.  The mappings must be declared
     * before they can be referenced from other code further down
     * in the mapping file.
     * 
     * @param resource
     */
    public void setNodeMappings(String resource)
    {
        try
        {
            StreamSource source =
                createStreamSource(resource);

            XmlSchemaEntityResolver resolver = new XmlSchemaEntityResolver(
                "com/ralnoro/finserv/creditfraud/ivr/oxm/ivr.schemas");

            String schemaLocation = SchemaLocationResolver
                .resolveSchemaLocation(
                    "urn:SASFraudManagement:XPathMapping_0_2");

            XmlSchemaValidator.validate(
                new InputStreamReader(
                    source.getInputStream()),
                resolver,
                schemaLocation);

            // The first stream was handed to the validator's reader, so a fresh stream is opened
            // for parsing.
            source =
                createStreamSource(resource);

            // Parse the document, and get the namespace
            //
            JDOMResult result = new JDOMResult();
            TransformerFactory tf = TransformerFactory
                .newInstance();
            // A transformer created without a stylesheet is the JAXP identity transform, so this
            // just copies the parsed source into the JDOM result.
            Transformer transformer = tf.newTransformer();

            transformer.transform(source, result);

            _namespace = result.getDocument()
                .getRootElement().getNamespace();

            processNodeMappingDocument(
                result);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Every failure, including a missing resource, a schema validation error or an
            // unresolved mapping reference, reaches the caller as this RuntimeException.
            throw new RuntimeException(
                "Unable to process node mapping resource",
                ex);
        }
    }

    /**
     * Builds the mappings in document order. Each property is attached to its mapping before that
     * mapping is stored, so a mapping can only reference mappings declared above it, never itself.
     */
    private void processNodeMappingDocument(JDOMResult result)
    {
        // Get the <nodeMapping> children of the root element
        //
        List nodeMaps =
            result.getDocument().getRootElement()
                .getChildren("nodeMapping",
                    _namespace);

        // Create a node mapping for each of the mappings
        //
        for (Iterator iter =
            nodeMaps.iterator(); iter.hasNext();)
        {
            Element nodeMap =
                (Element) iter.next();

            String name =
                nodeMap.getAttributeValue("id");

            String ns =
                nodeMap.getAttributeValue("ns");

            String xpath =
                nodeMap
                    .getAttributeValue("xpath");

            String clazz =
                nodeMap
                    .getAttributeValue(
                        "class");

            // A missing attribute gives Boolean.valueOf(null), which is false. Only "true", in any
            // case, gives true.
            boolean isCollection =
                Boolean
                    .valueOf(nodeMap
                        .getAttributeValue(
                            "collection"))
                    .booleanValue();

            String mapKeyProperty = nodeMap
                .getAttributeValue(
                    "mapKeyProperty");

            String mapValueProperty = nodeMap
                .getAttributeValue(
                    "mapValueProperty");

            // Create a new XPathNodeMapping object
            //
            XPathNodeMapping mapping =
                new XPathNodeMapping(name,
                    xpath,
                    ns,
                    clazz,
                    isCollection,
                    mapKeyProperty,
                    mapValueProperty);

            // Iterate over all the properties
            //
            for (Iterator childIter =
                nodeMap
                    .getChildren(
                        "property",
                        _namespace)
                    .iterator(); childIter
                .hasNext();)
            {
                Element property =
                    (Element) childIter
                        .next();

                String pName =
                    property
                        .getAttributeValue(
                            "name");

                String pXPath =
                    property
                        .getAttributeValue(
                            "xpath");

                String pNamespace =
                    property
                        .getAttributeValue(
                            "ns");

                String pType =
                    property
                        .getAttributeValue(
                            "type");

                String pMapping =
                    property
                        .getAttributeValue(
                            "mapping");

                XPathNodeMapping nodeMapping =
                    null;

                // A property without its own ns inherits the mapping's ns, both for its XPath
                // prefixing and for resolving the mapping reference below.
                if (pNamespace == null)
                {
                    pNamespace = ns;
                }

                if (pMapping != null)
                {
                    // If there's a mapping, first check to see if it's
                    // already been mapped
                    //
                    nodeMapping =
                        (XPathNodeMapping) _nodeMappings
                            .get(getNodeKey(
                                pMapping,
                                pNamespace));

                    if (nodeMapping == null)
                    {
                        throw new RuntimeException(
                            "Node mapping reference, "
                                + pMapping
                                + ", cannot be found.  Make sure it is defined before being referenced");
                    }
                }

                mapping
                    .addNodeMappingProperty(
                        pName,
                        pXPath,
                        pNamespace,
                        pType,
                        nodeMapping);
            }

            // For example, id "customer" with ns "urn:a" gives "{urn:a}customer"; with no ns the
            // key is just "customer".
            String nodeKey = getNodeKey(
                name,
                ns);

            if (log.isDebugEnabled())
            {
                log.debug(
                    "Loading mapping for "
                        + nodeKey);
            }

            _nodeMappings
                .put(nodeKey, mapping);
        }
    }

    /**
     * Produces the same key form both when mappings are stored and when a document's root element
     * is matched, so the two must stay in step.
     */
    private String getNodeKey(
        String nodeName,
        String ns)
    {
        if (ns != null)
        {
            return "{" + ns + "}"
                + nodeName;
        }
        return nodeName;
    }

    private StreamSource createStreamSource(
        String resource)
    {
        InputStream input =
            Thread.currentThread()
                .getContextClassLoader()
                .getResourceAsStream(
                    resource);
        // getResourceAsStream returns null when the resource is absent; failing here gives a
        // clearer message than a later NullPointerException.
        if (input == null)
        {
            throw new RuntimeException(
                "Unable to load resource:  "
                    + resource);
        }

        return new StreamSource(input);
    }

    private XPathNodeMapping findNodeMapping(
        org.w3c.dom.Node node)
    {
        // The node's first child must be the root element, as in a Document without a leading
        // comment. A text or comment first child makes this cast throw ClassCastException.
        org.w3c.dom.Element root =
            (org.w3c.dom.Element) node
                .getFirstChild();

        // Matches on the root's local name, not the mapping's XPath, so a mapping is found here
        // only when its id equals the root element name and its ns equals the root's namespace
        // URI.
        String nodeKey = getNodeKey(
            root.getLocalName(),
            root.getNamespaceURI());

        XPathNodeMapping mapping = (XPathNodeMapping) _nodeMappings
            .get(nodeKey);
        if (mapping == null)
        {
            throw new RuntimeException(
                "Unable to find node mapping for node:  "
                    + nodeKey);
        }
        return mapping;
    }

    /**
     * Evaluate the request node document and return either
     * a single object or a list (if isCollection is true)
     */
    public Object evaluateNode(Node node)
    {
        // The mapping is looked up once here to read the collection flag, and once more inside the
        // method it dispatches to.
        XPathNodeMapping mapping =
            findNodeMapping(node);

        if (mapping.isCollection())
        {
            // For a collection the mapping's expression result is returned as a list, one mapped
            // object per selected node; otherwise a single object, or a map when the mapping has a
            // key property.
            return evaluateNodeAsList(node);
        }
        else
        {
            return evaluateNodeAsObject(
                node);
        }
    }

    /**
     * Evaluate the given node and return a single
     * object.
     */
    public Object evaluateNodeAsObject(
        Node node)
    {
        XPathNodeMapping mapping =
            findNodeMapping(node);

        return mapping
            .evaluateNodeAsObject(node);
    }

    /**
     * Evaluate the given node and return a list
     * of objects
     */
    public List evaluateNodeAsList(Node node)
    {
        XPathNodeMapping mapping =
            findNodeMapping(node);

        return mapping
            .evaluateNodeAsList(node);
    }

    /**
     * Override the standard toString method
     * 
     * @return the object in string format
     */
    public String toString()
    {
        StringBuffer buffer =
            new StringBuffer();

        buffer
            .append(
                "Node mappings loaded:\n")
            .append(
                "=========================\n");

        // HashMap iteration order is unspecified, so the listed mappings may not appear in file
        // order.
        for (Iterator iter =
            _nodeMappings
                .entrySet()
                .iterator(); iter
            .hasNext();)
        {
            Map.Entry e =
                (Map.Entry) iter.next();

            buffer
                .append(e.getKey())
                .append("=")
                .append(
                    e.getValue()
                        .toString())
                .append("\n");
        }

        buffer
            .append(
                "=========================\n");

        return buffer.toString();
    }
}
