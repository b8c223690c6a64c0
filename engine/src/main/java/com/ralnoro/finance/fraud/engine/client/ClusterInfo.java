/*
 * Loads cluster membership and a user identity from a file named cluster.xml in a given directory.
 * The public constructor turns the directory into a file URL, and the private constructor parses
 * it with external entities and XInclude disabled. XPath then collects every member element at any
 * depth under the root, senior ones included, in document order, and reads id and domain from the
 * ose-user element. A missing required attribute or a missing ose-user element raises
 * ConfigurationException. All state is in final fields set during construction, and the member
 * list is unmodifiable.
 */
package com.ralnoro.finance.fraud.engine.client;

import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads information about members of a cluster from XML file named "cluster.xml".<p>
 * 
 * The expected XML file format is as follows:
 * <pre><code>
 * &lt;cluster&gt;
 *   &lt;member host="..." jmxPort="..."/&gt;
 *   &lt;member host="..." jmxPort="..."/&gt;
 *   &lt;senior&gt;
 *     &lt;member host="..." jmxPort="..."/&gt;
 *   &lt;/senior&gt;
 *   &lt;ose-user id="..." domain="..."/&gt;
 * &lt;/cluster&gt;
 * </code></pre>
 */
@UsedByFsm42M1WebApp
public final class ClusterInfo
{
	// ===============================================================

	private static final Logger logger = Logger.getLogger(ClusterInfo.class);

	// ===============================================================

	// unmodifiable, in document order
	public final List<Member> members;

	/**
	 * Both values are required attributes of ose-user; toString prints them as userId@userDomain.
	 */
	public final String userDomain, userId;

	// ===============================================================

	private static List<Member> constructMembers(final Document doc, final XPath xpath)
	throws XPathExpressionException, MalformedURLException, DOMException{
		// The double slash matches member elements nested inside senior as well as direct
		// children, so a senior member also appears in the list, with nothing marking it as
		// senior.
		final NodeList nodeList = (NodeList)evaluate(xpath, "/cluster//member", doc, XPathConstants.NODESET);

		final int cnt = nodeList.getLength();
		// The array is sized from the node count; no member elements gives an empty list rather
		// than an error, because evaluate only rejects a null result.
		final Member rv[] = new Member[cnt];

		for(int i=0; i<cnt; ++i){
			final Node n = nodeList.item(i);
			// Each Member reads its own attributes, so a member without host aborts the whole load
			// with ConfigurationException.
			rv[i] = new Member(n.getAttributes());
		}

		return Collections.unmodifiableList(Arrays.asList(rv));
	}

	private static Object evaluate(final XPath xpath, final String expr, final Object item, final QName type)
	throws XPathExpressionException
	{
		// For a NODE lookup with no match the result is null, which is turned into
		// ConfigurationException naming the expression, for example "/cluster/ose-user not found".
		final Object rv = xpath.evaluate(expr, item, type);
		if(rv == null)
			throw new ConfigurationException(expr + " not found");
		return rv;
	}

	private static String getText(final String name, final NamedNodeMap attrs){
		// Passing a null default makes the attribute required.
		return getText(name, attrs, null);
	}

	private static String getText(final String name, final NamedNodeMap attrs,
	final String defaultValue){
		// With a default, an absent attribute returns it: getText("jmxPort", attrs, "1099") gives
		// "1099" when jmxPort is missing, while a null default throws ConfigurationException
		// "jmxPort not found".
		final Node rv = attrs.getNamedItem(name);
		if(rv == null){
			if(defaultValue == null)
				throw new ConfigurationException(name + " not found");
			return defaultValue;
		}
		return rv.getTextContent();
	}

	public static void main(final String[] args)
	throws Exception{
		// Loads bin/cluster.xml relative to the working directory and logs the result through
		// toString.
		logger.info(new ClusterInfo("bin"));
	}

	private static Document parse(final URL url)
	throws IOException, ParserConfigurationException, SAXException{
		final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// uses JAXP
			// run-time triggered by what's on the class path

		// do not resolve external entities
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);

		final DocumentBuilder db = f.newDocumentBuilder();
		// The stream is closed in the finally block whether parsing succeeds or throws.
		final InputStream is = url.openStream();
		try {
			return db.parse(is);
		} finally { is.close(); }
	}

	// ===============================================================

	@ConstructorProperties({ "directory" })
	public ClusterInfo(final String directory)
	throws XPathExpressionException, MalformedURLException, IOException,
	ParserConfigurationException, SAXException{
		// For directory "bin" this reads the file bin/cluster.xml through a file: URL.
		this(new File(directory, "cluster.xml").toURI().toURL());
	}

	private ClusterInfo(final URL url)
	throws XPathExpressionException, IOException, ParserConfigurationException, SAXException{
		final Document doc = parse(url);

		final XPath xpath = XPathFactory.newInstance().newXPath();

		// Members are read before the user, so a bad member attribute fails the load before
		// ose-user is checked.
		members = constructMembers(doc, xpath);

		final Node node = (Node)evaluate(xpath, "/cluster/ose-user", doc, XPathConstants.NODE);
		final NamedNodeMap attrs = node.getAttributes();
		userId = getText("id", attrs);
		userDomain = getText("domain", attrs);

		logger.info("[" + url + "] loaded");
	}

	// ===============================================================

	@Override
	public String toString(){
		final StringBuilder sb = new StringBuilder();
		// Output looks like "u@d [h1:1099 useSSL=false, h2:2000 useSSL=true]", using the List's
		// own toString for the members.
		sb.append(userId).append("@").append(userDomain);

		sb.append(" ").append(members);

		return sb.toString();
	}

	// ===============================================================

	public static final class Member
	{
		public final String host;

		public final int jmxPort;
		public final boolean useSSL;

		Member(final NamedNodeMap attrs)
		throws DOMException{
			// host has no default; jmxPort and useSSL are optional.
			host = getText("host", attrs);

			// A missing jmxPort falls back to 1099; a non-numeric value makes Integer.parseInt
			// throw NumberFormatException.
			jmxPort = Integer.parseInt(getText("jmxPort", attrs, Integer.toString(1099)));
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other
			// value, or an absent attribute, gives false.
			useSSL = Boolean.parseBoolean(getText("useSSL", attrs, "false"));
		}

		@Override
		public String toString(){
			return host + ":" + jmxPort + " useSSL=" + useSSL;
		}
	}

	// ===============================================================
}
