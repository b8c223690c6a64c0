package com.ralnoro.finserv.creditfraud.ivr.oxm.xpath.mapping;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.xml.xpath.XPathExpression;
import org.springframework.xml.xpath.XPathExpressionFactory;
import org.w3c.dom.Node;

/**
 * A single property of an XPathNodeMapping, which maps
 * the value selected by an xpath expression onto a named
 * property, either as a typed value or through a
 * sub-nodemapping.
 * 
 */
public class XPathNodeMappingProperty
{
    private String _name;

    private String _xpath;

    private String _ns;

    private String _type;

    /**
     * When set, getValue returns the sub-mapping's result evaluated against the same node. This
     * property's own xpath is then not used for the value.
     */
    private XPathNodeMapping _nodeMapping;

    private XPathExpression _expression;

    /**
     * Construct a node mapping property
     * 
     * @param name the name of the property
     * @param xpath the xpath expression for the property
     * @param ns the namespace qualifier for the expression
     * @param type the data type if param is not a nodemapping
     * @param nodeMapping the sub-nodemapping if there is one
     */
    protected XPathNodeMappingProperty(String name,
        String xpath,
        String ns,
        String type,
        XPathNodeMapping nodeMapping)
    {
        _name = name;
        _xpath = xpath;
        _ns = ns;
        _type = type;
        _nodeMapping = nodeMapping;

        // The expression is compiled even for sub-mapping properties, so xpath must be a valid
        // expression in both cases.
        createXPathExpression();
    }

    /**
     * @return the property name
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return the xpath expression
     */
    public String getXPath()
    {
        return _xpath;
    }

    /**
     * @return the namespace for the expression
     */
    public String getNamespace()
    {
        return _ns;
    }

    /**
     * @return the data type of the property
     */
    public String getType()
    {
        return _type;
    }

    /**
     * @return the subnodemapping for the property, if there is one
     */
    public XPathNodeMapping getXPathNodeMapping()
    {
        return _nodeMapping;
    }

    /**
     * Create xpath expression for this property.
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
            namespaces
                .put("ns1", _ns);

            // Same rewrite as in XPathNodeMapping. For example, "/a/b" becomes "/ns1:a/ns1:b",
            // while a first step without a slash stays unprefixed.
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
     * Retrieve the property value from the given node.
     * 
     * @param node from which to map the property
     * @return the value of the mapped node
     */
    public Object getValue(Node node)
    {
        if (_nodeMapping != null)
        {
            // Only type "list", in any case, yields a list. Any other type, including none, yields
            // a single object, or a map when the sub-mapping has a key property.
            if ("list".equalsIgnoreCase(
                _type))
            {
                return _nodeMapping
                    .evaluateNodeAsList(
                        node);
            }
            else
            {
                return _nodeMapping
                    .evaluateNodeAsObject(
                        node);
            }
        }

        // Under XPath string conversion, no matching node gives an empty string. That is returned
        // as null below, so callers skip the property.
        String value = _expression
            .evaluateAsString(node);

        if (StringUtil
            .isEmptyIgnoreSpace(
                value))
        {
            return null;
        }

        // Type names compare case-insensitively. A null or unrecognised type falls through to the
        // raw string at the end.
        if ("short"
            .equalsIgnoreCase(
                _type))
        {
            return DataTypeConverter
                .parseShort(
                    value);
        }
        else if ("int"
            .equalsIgnoreCase(
                _type))
        {
            return DataTypeConverter
                .parseInteger(
                    value);
        }
        else if ("long"
            .equalsIgnoreCase(
                _type))
        {
            return DataTypeConverter
                .parseLong(
                    value);
        }
        else if ("float"
            .equalsIgnoreCase(
                _type))
        {
            return DataTypeConverter
                .parseFloat(
                    value);
        }
        else if ("double"
            .equalsIgnoreCase(
                _type))
        {
            return DataTypeConverter
                .parseDouble(
                    value);
        }
        else if ("boolean"
            .equalsIgnoreCase(
                _type))
        {
            return DataTypeConverter
                .parseBoolean(
                    value);
        }
        else if ("date"
            .equalsIgnoreCase(
                _type))
        {
            Date date =
                DataTypeConverter
                    .parseDate(
                        value);

            // A date that can't be parsed fails the whole mapping with the offending text, rather
            // than leaving the property unset.
            if (date == null)
            {
                throw new IllegalArgumentException(
                    "Unable to parse date:  "
                        + value);
            }

            return date;
        }
        else if ("time"
            .equalsIgnoreCase(
                _type))
        {
            Date time =
                DataTypeConverter
                    .parseTime(
                        value);

            // Same rule as for dates: an unparseable time fails the mapping.
            if (time == null)
            {
                throw new IllegalArgumentException(
                    "Unable to parse time:  "
                        + value);
            }

            return time;
        }

        return value;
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

        // Drops the six-character "class " prefix of Class.toString(), leaving the qualified name.
        buffer
            .append("\n")
            .append(
                getClass()
                    .toString()
                    .substring(
                        6))
            .append(
                "{\n name:")
            .append(
                _name)
            .append(
                ",\n xpath:")
            .append(
                _xpath)
            .append(
                ",\n namespace:")
            .append(
                _ns)
            .append(
                ",\n type:")
            .append(
                _type)
            .append(
                ",\n nodeMapping:")
            .append(
                _nodeMapping)
            .append(
                "\n}\n");

        return buffer.toString();
    }
}
