package com.ralnoro.finserv.creditfraud.webapp.web;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Builds, once per HTTP session, the list of tabs the current user may see and stores it under
 * "tabList". The tab definitions are read once at init from an XML file.
 */
public class TabFilter implements Filter {

	private final static String TAB_LIST = "tabList" ;
	/**
	 * Every tab from the configuration file, in document order. It is filled only by init and read
	 * by every request.
	 */
	private List<Tab> _tabsMatrix;
	private AuthorizationManager _authorizationManager;
	protected final static Log log = LogFactory.getLog(TabFilter.class);

	private static final String FIRST_TAB_URL = "firstTab";

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 * 
	 * Initialize the list of tabs. The access requirement to each one of the tabs is
	 * configured in an external XML file named by the "tabFile" init parameter.
	 * 
	 * Here, we need to load the XML configuration file and get access to it in order to do
	 * our simple validation.
	 */
	public void init(FilterConfig fc) throws ServletException {

		// Obtain Authorization Manager from the app registry
		_authorizationManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean(
				"authorizationManager");

		_tabsMatrix = new ArrayList<Tab>();

		// Obtain the configuration file name from the filter init parameter <tabFile>
		String filename = fc.getInitParameter("tabFile");
		if (filename == null || filename.length() == 0) {
			throw new UnavailableException("Tabs configuration file not found.");
		}

		// Relative file names are resolved against /WEB-INF/
		String fullFilePath;
		// A name starting with "/" is used as a context path as given. Any other name is resolved
		// under /WEB-INF, so "tabs.xml" becomes "/WEB-INF/tabs.xml".
		if (filename.startsWith("/"))
			fullFilePath = filename;
		else
			fullFilePath = "/WEB-INF/" + filename;

		// Obtain the resource as an InputStream
		InputStream inputFromFile = fc.getServletContext().getResourceAsStream(fullFilePath);

		try {
			// Now parse the XML document
			Document doc = parseXMLFile(inputFromFile);
			// Any parse or content error becomes an UnavailableException. That takes the filter
			// out of service rather than letting it run with the tabs read so far.
			parseXMLDocument(doc);

		} catch (TabXMLFileException e) {
			throw new UnavailableException(e.getMessage() + " in XML file:" + filename);

		} finally {
			if (inputFromFile != null) {
				try {
					inputFromFile.close();
				} catch (IOException e) {
					throw new UnavailableException(e.getMessage());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 * 
	 * Do Filter task: Check along the _tabsMatrix if the user stored in the session can
	 * access it. And so, add it to the list of tabs that will be used by the application
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
			ServletException {

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		// Requests without an existing session pass through untouched; this filter never creates a
		// session.
		HttpSession session = request.getSession(false);
		if (session != null) {
			TabList tabList = (TabList) session.getAttribute(TAB_LIST);
			// The list is built once per session, so privileges are not checked again on later
			// requests. A deserialized TabList reports itself uninitialized because its fields are
			// transient, so it is rebuilt here.
			if (tabList == null || !tabList.isInitialized()) {
				// the TabList is not created (or not initialized) for this user yet
				if (tabList != null) {
					session.removeAttribute(TAB_LIST);
				}
				tabList = new TabList();
				try {
					Iterator<Tab> it = _tabsMatrix.iterator();
					Tab aTab;
					while (it.hasNext()) {
						aTab = it.next();
						// Sub-access flags are written only for tabs the user may open. For other
						// tabs, any flags already in the session are left as they were.
						if (_authorizationManager.isAuthorizedForPrivilege(aTab.getPrivilege())) {
							tabList.add(aTab);

							// A tab has access levels defined...
							// those access levels will use a session flag to be stored
							// in the session itself.
							Iterator<AccessContent> subIt = aTab.getSubAccess().iterator();
							AccessContent ac;
							while (subIt.hasNext()) {
								ac = subIt.next();
								session.setAttribute(ac.sessionFlag, new Boolean(_authorizationManager
										.isAuthorizedForPrivilege(ac.privilege)));
							}
						}
					}
				} catch (AuthorizationException e) {
					throw new ServletException(e);
				}
				// Nothing is stored on this failure, so the next request in the same session tries
				// again.
				if (tabList.size() == 0) throw new ServletException(
						"User does not have access to any part of the application.");

				
				tabList.init();
				
				// Recorded before the single-tab case below empties the list.
				session.setAttribute(FIRST_TAB_URL, tabList.get(0).getUrl());
				
				//if there's only one tab accessible, don't save the tabs into the session. (THE TAB WIDGET WILL NOT BE VISIBLE)
				if (tabList.size() == 1) tabList.clear();
					
				// Stored even when emptied for a single tab. It is already marked initialized, so
				// the check above does not rebuild it on every request.
				session.setAttribute(TAB_LIST, tabList);
				

			}
		}
		chain.doFilter(request, response);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {

		_tabsMatrix.clear();
		_tabsMatrix = null;
		_authorizationManager = null;
		log.debug("Stopping Tab Filter.");

	}

	class AccessContent {
		String privilege;
		String sessionFlag;
	}

	// Parse the XML file and return a Document object which should be a valid one
	private Document parseXMLFile(InputStream is) throws TabXMLFileException {

		try {

			// A parser that does not support one of the features below throws
			// ParserConfigurationException, which fails init like an unreadable file.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			return doc;

		} catch (IOException e) {
			throw new TabXMLFileException("Unable to read file. Original Message is:" + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new TabXMLFileException("Unable to parse XML document. Original Message is:" + e.getMessage());
		} catch (SAXException e) {
			throw new TabXMLFileException("Unable to parse XML document. Original Message is:" + e.getMessage());
		}

	}

	// Parse the XML document and create in-memory representation of the collection
	// object.
	private void parseXMLDocument(Document doc) throws TabXMLFileException {

		NodeList theTabs;
		Tab tb;
		int i, k;

		// getElementsByTagName searches all descendants, so "tab" elements are found at any depth,
		// in document order.
		theTabs = doc.getDocumentElement().getElementsByTagName("tab");

		// check if Tabs exists
		if ((theTabs == null) || (theTabs.getLength() == 0)) throw new TabXMLFileException(
				"Tab Elements are not available");

		for (i = 0; i < theTabs.getLength(); i++) {

			tb = new Tab();

			Element tabElement = (Element) theTabs.item(i);
			tb.setName(getAttribute(tabElement, "name"));
			tb.setUrl(getChildText(tabElement, "url"));
			tb.setLabel(getChildText(tabElement, "label"));

			// Only the first "access" descendant is used. A tab without one fails the whole file.
			Element accessElement = getElementByName(tabElement, "access");
			// Any attribute on "access" selects the attribute form, which then requires
			// "privilege". An "access" element with no attributes must hold the privilege as its
			// text.
			if (accessElement.hasAttributes()) {

				tb.setPrivilege(getAttribute(accessElement, "privilege"));

				// the new style of access
				NodeList subs = accessElement.getElementsByTagName("sub-access");
				for (k = 0; k < subs.getLength(); k++) {
					Element subElement = (Element) subs.item(k);
					AccessContent ac = new AccessContent();
					ac.privilege = getAttribute(subElement, "privilege");
					ac.sessionFlag = getAttribute(subElement, "session-flag");
					tb.getSubAccess().add(ac);
				}
			} else {
				// the old style of access
				String text = getTextContent(accessElement);
				// Whitespace-only text passes getTextContent but is empty after trimming.
				if ("".equals(text)) throw new TabXMLFileException("Malformed XML \"access\" element");
				tb.setPrivilege(text);
			}

			_tabsMatrix.add(tb);
		}

	}

	// ==================================================================
	// XML Helper methods: getElementByName
	// getTextContent
	// getChildText
	// getAttribute
	// ===================================================================

	private Element getElementByName(Element parent, String tagName) throws TabXMLFileException {

		Element el;
		NodeList nl = parent.getElementsByTagName(tagName);
		if (nl != null && nl.getLength() > 0) {
			el = (Element) nl.item(0);
		} else
			throw new TabXMLFileException("Required Element \"" + tagName + "\" not found");

		return el;
	}

	/**
	 * Only the first child is read. If the content starts with a comment or a child element, it
	 * counts as empty even when text follows.
	 */
	private String getTextContent(Node nd) throws TabXMLFileException {
		Node chldNd = nd.getFirstChild();
		if (chldNd != null && chldNd instanceof Text) return nd.getFirstChild().getNodeValue().trim();
		else
			throw new TabXMLFileException("Required Element \"" + nd.getNodeName() + "\" is empty");

	}

	private String getChildText(Element parent, String tagName) throws TabXMLFileException {

		// First obtain the required child from the node list
		String text = getTextContent(getElementByName(parent, tagName));

		// Return the value of the node: <nn>value</nn>
		return text;
	}

	/**
	 * A present but blank attribute yields "" rather than an error; only a missing attribute
	 * fails.
	 */
	private String getAttribute(Element el, String attribName) throws TabXMLFileException {
		String val = "";

		if (el.hasAttribute(attribName)) {
			val = el.getAttribute(attribName).trim();
		} else
			throw new TabXMLFileException("Required Attribute \"" + attribName + "\" is not available");

		return val;
	}

	// Exception for errors in the tabs configuration file
	class TabXMLFileException extends Exception {
		private static final long serialVersionUID = -2610251941525518918L;

		public TabXMLFileException(String msg) {
			super(msg);
		}
	}

}
