package com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.xml.xpath.NodeMapper;
import org.springframework.xml.xpath.XPathExpression;
import org.springframework.xml.xpath.XPathExpressionFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * A class for mapping XML nodes into Java objects
 * For example, it can map a node such as:
 * 
 * <customer>
 *   <firstName>Joe</firstName>
 *   <lastName>Smith</lastName>
 *   <salary>50000.00</salary>
 * </customer>
 *
 * Into a customer object.
 * 
 */
public class XPathNodeMapping
{
    /**
     * Wrapper classes that a mapping may produce directly as a single value, keyed by class name.
     * For these, createObject returns the Class itself, and mapNode recognises that Class and
     * returns the first property's value instead of building a bean.
     */
    private static final Map PRIMITIVES =
        new HashMap();
    static
    {
        PRIMITIVES.put(
            java.lang.Long.class
                .getName(),
            java.lang.Long.class);
        PRIMITIVES.put(
            java.lang.Integer.class
                .getName(),
            java.lang.Integer.class);
        PRIMITIVES.put(
            java.lang.Double.class
                .getName(),
            java.lang.Double.class);
        PRIMITIVES.put(
            java.lang.String.class
                .getName(),
            java.lang.String.class);
        PRIMITIVES.put(
            java.lang.Boolean.class
                .getName(),
            java.lang.Boolean.class);
    }

    private String _id;

    private String _xpath;

    private String _ns;

    private String _clazz;

    private String _mapKeyProperty;

    private String _mapValueProperty;

    // If the return value is a Map, then
    // this is the property that will identify
    // the key for the map entries
    //
    private XPathNodeMappingProperty _keyProperty =
        null;
    /**
     * When set, each map entry's value is this property's value instead of the whole mapped
     * object.
     */
    private XPathNodeMappingProperty _valueProperty =
        null;

    // Whether this mapping evaluates to a list
    // rather than a single object
    private boolean _isCollection;

    /**
     * Kept in the order the properties were added. For wrapper-class mappings only the first one
     * is read.
     */
    private List _nodeMappingProperties;

    // The xpath expression that selects the mapped node(s)
    //
    private XPathExpression _expression;

    /**
     * Created only when no map value property is configured, since only then are values built by
     * mapping whole nodes.
     */
    private NodeMapper _nodeMapper;

    /**
     * Construct an XPathNodeMapping object
     * 
     * @param id the identifier for the node mapping
     * @param xpath the xpath expression that identifies the node(s)
     * @param ns the namespace qualifier for the expression
     * @param clazz the java class to map the xml onto, or null
     * @param isCollection is this mapping a collection or standalone object
     * @param mapKeyProperty if this is a map, then what property is the key
     * @param mapValueProperty if this is a map, then what property is the value
     */
    public XPathNodeMapping(String id,
        String xpath,
        String ns,
        String clazz,
        boolean isCollection,
        String mapKeyProperty,
        String mapValueProperty)
    {
        _id = id;
        _xpath = xpath;
        _ns = ns;
        _clazz = clazz;
        _isCollection = isCollection;
        _mapKeyProperty =
            mapKeyProperty;
        _mapValueProperty =
            mapValueProperty;

        _nodeMappingProperties =
            new ArrayList();

        // The expression is compiled once here and reused for every evaluation. When ns is set, a
        // null xpath fails here in replaceAll.
        createXPathExpression();

        if (_mapValueProperty
            == null)
        {
            createNodeMapper();
        }
    }

    /**
     * Add a node mapping property
     * 
     * @param name
     * @param xpath
     * @param type
     */
    public void addNodeMappingProperty(
        String name,
        String xpath,
        String type)
    {
        addNodeMappingProperty(
            name,
            xpath,
            _ns,
            type,
            null);
    }

    /**
     * Add a node mapping property
     * 
     * @param name
     * @param xpath
     * @param ns
     * @param type
     */
    public void addNodeMappingProperty(
        String name,
        String xpath,
        String ns,
        String type)
    {
        addNodeMappingProperty(
            name,
            xpath,
            ns,
            type,
            null);
    }

    /**
     * Add a node mapping property
     * 
     * @param name
     * @param xpath
     * @param type
     * @param nodeMapping the mapping for the sub element
     */
    public void addNodeMappingProperty(
        String name,
        String xpath,
        String type,
        XPathNodeMapping nodeMapping)
    {
        addNodeMappingProperty(
            name,
            xpath,
            _ns,
            type,
            nodeMapping);
    }

    /**
     * Add a node mapping property
     * 
     * @param name
     * @param xpath
     * @param ns
     * @param type
     * @param nodeMapping the mapping for the sub element
     */
    public void addNodeMappingProperty(
        String name,
        String xpath,
        String ns,
        String type,
        XPathNodeMapping nodeMapping)
    {
        XPathNodeMappingProperty
            property =
                new XPathNodeMappingProperty(
                    name,
                    xpath,
                    ns,
                    type,
                    nodeMapping);

        // name must not be null here. The key check comes first, so if the key and value property
        // names are the same, only the key is set. A repeated name replaces the earlier key or
        // value property. Every property still goes into the list and is therefore also set on the
        // mapped object.
        if (name
            .equals(
                _mapKeyProperty))
        {
            _keyProperty = property;
        }
        else if (name
            .equals(
                _mapValueProperty))
        {
            _valueProperty =
                property;
        }

        _nodeMappingProperties
            .add(
                property);
    }

    /**
     * @return the identifier for the node mapping
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @return the xpath expression for the node mapping
     */
    public String getXPath()
    {
        return _xpath;
    }

    /**
     * @return the namespace for the node mapping
     */
    public String getNamespace()
    {
        return _ns;
    }

    /**
     * @return the java class to map the xml onto, or null
     */
    public String getClazz()
    {
        return _clazz;
    }

    /**
     * @return if this node mapping will be a collection or standalone
     * object
     */
    public boolean isCollection()
    {
        return _isCollection;
    }

    /**
     * @return the key for the map if configured for a map
     */
    public String getMapKeyProperty()
    {
        return _mapKeyProperty;
    }

    /**
     * @return the value for the map if configured for a map
     */
    public String getMapValueProperty()
    {
        return _mapValueProperty;
    }

    /**
     * Evaluate the given node and return a single
     * object.
     */
    public Object evaluateNodeAsObject(
        Node node)
    {
        // If we've got a key property, then create
        // a map from key-value pairs instead of just
        // getting the value
        //
        if (_keyProperty != null)
        {
            // When several matching nodes yield the same key, the later node's value replaces the
            // earlier one. A blank key value becomes a null key, which HashMap accepts.
            Map map = new HashMap();

            List nodes =
                _expression
                    .evaluateAsNodeList(
                        node);

            for (int j = 0; j
                < nodes.size(); j++)
            {
                Node item =
                    (Node) nodes
                        .get(j);

                Object key =
                    _keyProperty
                        .getValue(
                            item);

                Object value =
                    null;

                if (_valueProperty
                    == null)
                {
                    // j is passed on as the node's position in the result list.
                    value =
                        _nodeMapper
                            .mapNode(
                                item,
                                j);
                }
                else
                {
                    value =
                        _valueProperty
                            .getValue(
                                item);
                }

                map
                    .put(
                        key,
                        value);
            }

            return map;
        }
        else
        {
            // Without a key property, the selected node is mapped through the node mapper as a
            // single object.
            return _expression
                .evaluateAsObject(
                    node,
                    _nodeMapper);
        }
    }

    /**
     * Evaluate the given node and return a list
     * of objects
     */
    public List evaluateNodeAsList(
        Node node)
    {
        // One mapped object for each node the expression selects.
        return _expression
            .evaluate(
                node,
                _nodeMapper);
    }

    /**
     * Given a node mapping class name, create the object
     * on which the node mapping properties can be
     * set.
     * 
     * @return a new instance of the class, the class itself for
     * primitive wrappers, or null if no class is configured
     */
    private Object createObject()
    {
        try
        {
            // isBlank covers null, empty and whitespace-only class names alike.
            if (StringUtils
                .isBlank(
                    _clazz))
            {
                // Don't create anything if there's nothing
                // to be created
                //
                return null;
            }
            else
            {
                // If the value is a primitive wrapper,
                // return its class instead of creating it
                //
                if (PRIMITIVES
                    .containsKey(
                        _clazz))
                {
                    // Returning the Class object rather than an instance is the marker that
                    // mapNode tests with containsValue.
                    return PRIMITIVES
                        .get(
                            _clazz);
                }

                // Create the object 
                //
                Class clazz = Class
                    .forName(
                        _clazz);

                return clazz
                    .newInstance();
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(
                "Unable to instantiate class:  "
                    + _clazz,
                ex);
        }
    }

    /**
     * Create xpath expression for this node mapping.
     * The expression can be passed to other executing classes
     * such as the Spring XPathTemplate class.
     */
    private void createXPathExpression()
    {
        // See if we need to create a namespace qualified expression
        //
        if (_ns != null)
        {
            Map namespaces = new HashMap();
            // The single prefix ns1 is bound to this mapping's one namespace, so every prefixed
            // step is matched in that namespace.
            namespaces
                .put("ns1", _ns);

            // Prefixes each step that directly follows a slash and starts with a word character.
            // For example, "/customer/firstName" becomes "/ns1:customer/ns1:firstName", and
            // "//order" becomes "//ns1:order". A first step with no slash, such as "firstName",
            // and attribute steps such as "/@id" stay unprefixed.
            String xpath =
                _xpath.replaceAll(
                    "\\/(\\w)",
                    "/ns1:$1");
            _expression =
                XPathExpressionFactory
                    .createXPathExpression(
                        xpath,
                        namespaces);
        }
        else
        {
            _expression =
                XPathExpressionFactory
                    .createXPathExpression(
                        _xpath);
        }

    }

    /**
     * Create node mapper for this node mapping
     */
    private void createNodeMapper()
    {
        _nodeMapper = new NodeMapper()
        {
            public Object mapNode(
                                  Node node,
                                  int nodeNum)
                                      throws DOMException
            {
                Object object =
                    createObject();

                // If the value is a primitive wrapper, don't
                // property map it, just return the value of
                // the first property
                //
                if (PRIMITIVES
                    .containsValue(
                        object))
                {
                    // A wrapper-class mapping needs at least one property, and only the first one
                    // is used.
                    XPathNodeMappingProperty
                        property =
                            (XPathNodeMappingProperty) _nodeMappingProperties
                                .get(
                                    0);

                    Object value =
                        property
                            .getValue(
                                node);

                    // A blank or missing value yields null. Otherwise the first property's value
                    // must be exactly the configured class. With no type attribute it is the raw
                    // String, which matches java.lang.String.
                    if (value == null
                        || value
                            .getClass()
                        == object)
                    {
                        return value;
                    }
                    else
                    {
                        throw new RuntimeException(
                            _id
                                + ":  Class mismatch between object and property");
                    }
                }

                for (int i = 0; i
                    < _nodeMappingProperties
                        .size(); i++)
                {
                    XPathNodeMappingProperty
                        property =
                            (XPathNodeMappingProperty) _nodeMappingProperties
                                .get(
                                    i);

                    String name =
                        property
                            .getName();

                    Object value =
                        property
                            .getValue(
                                node);

                    // Blank values are skipped, so a bean keeps its default and a Map gets no
                    // entry for that name.
                    if (value != null)
                    {
                        // Object can be a bean, or just a map
                        //
                        try
                        {
                            if (object instanceof Map)
                            {
                                ((Map) object)
                                    .put(
                                        name,
                                        value);
                            }
                            else
                            {
                                // BeanUtils converts the value to the property's declared type
                                // where it can.
                                BeanUtils
                                    .setProperty(
                                        object,
                                        name,
                                        value);
                            }
                        }
                        catch (Exception ex)
                        {
                            throw new RuntimeException(
                                _id
                                    + ":  Unable to set property, "
                                    + property
                                        .getName()
                                    + ", on class "
                                    + _clazz,
                                ex);
                        }
                    }
                }

                return object;
            }
        };
    }

    /**
     * Override of the standard toString method
     * 
     * @return a String representation of the object
     */
    public String toString()
    {
        StringBuffer buffer =
            new StringBuffer();

        // Class.toString() starts with "class ", which is six characters, so substring(6) leaves
        // just the qualified name.
        buffer
            .append(
                getClass()
                    .toString()
                    .substring(
                        6))
            .append(
                "{\n id:")
            .append(
                _id)
            .append(
                ",\n xpath:")
            .append(
                _xpath)
            .append(
                ",\n namespace:")
            .append(
                _ns)
            .append(
                ",\n mapKeyProperty:")
            .append(
                _mapKeyProperty)
            .append(
                ",\n mapValueProperty:")
            .append(
                _mapValueProperty)
            .append(
                ",\n class:")
            .append(
                _clazz)
            .append(
                ",\n collection:")
            .append(
                _isCollection)
            .append(
                ",\n properties:")
            .append(
                _nodeMappingProperties)
            .append(
                "}\n");

        return buffer.toString();
    }
}
