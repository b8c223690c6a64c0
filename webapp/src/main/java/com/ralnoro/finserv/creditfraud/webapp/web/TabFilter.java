/*
 * At init, this filter loads the XML file named by the tabFile init parameter into an ordered list
 * of tabs. Each tab has a name, url, label and privilege, plus optional sub-access pairs of
 * privilege and session flag. For each request with a session that lacks an initialized TabList,
 * it builds one from the tabs whose privilege the user holds. For each sub-access pair of an
 * allowed tab it sets a Boolean session flag, then stores the list and the first tab's URL in the
 * session. A missing or malformed file makes the filter unavailable; a user allowed no tab gets a
 * ServletException.
 */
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
 * TabFilter for enabling only configurable tabs and applicable tabs based on
 * user's authorization.
 *
 * @see javax.servlet.Filter
 */
public class TabFilter implements Filter {
	private static final String TAB_LIST = "tabList";
	/**
	 * Filled only in init and only read per request; document order decides the tab order and so
	 * which tab is first.
	 */
	private List<Tab> _tabsMatrix;
	private AuthorizationManager _authorizationManager;
	protected static final Log log = LogFactory.getLog(TabFilter.class);
	/**
	 * Session key for the URL of the first tab the user may see.
	 */
	private static final String FIRST_TAB_URL = "firstTab";

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig fc) throws ServletException {
		_authorizationManager = (AuthorizationManager) AppRegistryFactory
		        .getAppRegistry().getBean("authorizationManager");
		_tabsMatrix = new ArrayList<Tab>();

		// Get configuration file containing all tab information
		String filename = fc.getInitParameter("tabFile");
		// Without a tabFile init parameter the filter refuses to start.
		if ((filename == null) || (filename.length() == 0)) {
			throw new UnavailableException("Tabs configuration file not found.");
		} else {
			// Relative names resolve under /WEB-INF/: "tabs.xml" becomes "/WEB-INF/tabs.xml",
			// while "/conf/tabs.xml" is used as given.
			String fullFilePath = filename.startsWith("/") ? filename : "/WEB-INF/" + filename;
			InputStream inputFromFile = fc.getServletContext().getResourceAsStream(fullFilePath);
			Document doc;
	    	try {
				doc = parseXMLFile(inputFromFile);
				parseXMLDocument(doc);
			} catch (TabXMLFileException e) {
				// Parse and content errors are rethrown with the configured file name appended, so
				// the container reports which file failed.
				throw new UnavailableException(e.getMessage() + " in XML file:" + filename);
			} finally {
				// The stream is closed whether or not parsing succeeded; a failure to close also
				// makes the filter unavailable.
				if (inputFromFile != null) {
					try {
						inputFromFile.close();
					} catch (IOException e) {
						throw new UnavailableException(e.getMessage());
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res,
	        FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		HttpSession session = request.getSession(false);
		if (session != null) {
			TabList tabList = (TabList) session.getAttribute(TAB_LIST);
			// The list is rebuilt when it is missing or not yet initialized; a stale,
			// uninitialized list is removed first.
			if ((tabList == null) ||
			    !tabList.isInitialized()) {
				// Need to create tab list
				if (tabList != null) session.removeAttribute(TAB_LIST);	
				
				tabList = new TabList();
				try {
					for (Iterator<Tab> it = _tabsMatrix.iterator();it.hasNext();) {
						Tab aTab = it.next();
						// Sub-access flags are set only for tabs the user may see; flags for
						// sub-access entries of denied tabs are left as they were in the session.
						if (_authorizationManager.isAuthorizedForPrivilege(aTab
						        .getPrivilege())) {
							tabList.add(aTab);
							for (Iterator<AccessContent> subIt = aTab.getSubAccess()
							        .iterator(); subIt.hasNext();) {
								AccessContent ac = subIt.next();
								// Each flag holds whether the user has that sub-access privilege,
								// so pages can test it without calling the manager.
								session.setAttribute(ac.sessionFlag, new Boolean(
								        _authorizationManager
								                .isAuthorizedForPrivilege(ac.privilege)));
							}
						}
					}
				} catch (AuthorizationException e) {
					throw new ServletException(e);
				}
				// The list is marked initialized and stored only when it has at least one tab; an
				// empty list is never stored, so the next request tries again.
				if (tabList.size() == 0) {
					throw new ServletException(
					        "User does not have access to any part of the application.");
				} else {
					tabList.init();
					session
					        .setAttribute(FIRST_TAB_URL, tabList.get(0).getUrl());
					session.setAttribute(TAB_LIST, tabList);
				}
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
		// After destroy the tab list and manager are gone, so no request may be filtered
		// afterwards.
		_tabsMatrix.clear();
		_tabsMatrix = null;
		_authorizationManager = null;
		log.debug("Stopping Tab Filter.");
	}

	private Document parseXMLFile(InputStream is) throws TabXMLFileException {
		java.io.InputStream in = is;
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document doc = null;
		
		try {
			factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			doc = builder.parse(in);
		} catch (IOException e) {
			throw new TabXMLFileException("Unable to read file. Original Message is:"
			        + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new TabXMLFileException(
			        "Unable to parse XML document. Original Message is:"
			                + e.getMessage());
		} catch (SAXException e) {
			throw new TabXMLFileException(
			        "Unable to parse XML document. Original Message is:"
			                + e.getMessage());
		}
		return doc;
	}

	private void parseXMLDocument(Document doc) throws TabXMLFileException {
		// getElementsByTagName searches all descendants, so tab elements count at any depth, in
		// document order.
		NodeList theTabs = doc.getDocumentElement().getElementsByTagName("tab");
		if ((theTabs != null) && (theTabs.getLength() != 0)) {
			for (int i = 0; i < theTabs.getLength(); ++i) {
				Tab tb = new Tab();

				Element tabElement = (Element) theTabs.item(i);
				tb.setName(getAttribute(tabElement, "name"));
				tb.setUrl(getChildText(tabElement, "url"));
				tb.setLabel(getChildText(tabElement, "label"));
				Element accessElement = getElementByName(tabElement, "access");
				// An access element with attributes uses the privilege attribute and sub-access
				// children. Without attributes, its trimmed text is the privilege.
				if (accessElement.hasAttributes()) { // new XML scheme
					tb.setPrivilege(getAttribute(accessElement, "privilege"));
					NodeList subs = accessElement.getElementsByTagName("sub-access");
					for (int k = 0; k < subs.getLength(); ++k) {
						Element subElement = (Element) subs.item(k);
						AccessContent ac = new AccessContent();
						ac.privilege = getAttribute(subElement, "privilege");
						ac.sessionFlag = getAttribute(subElement, "session-flag");
						tb.getSubAccess().add(ac);
					}
				} else { // Old XML scheme
					String text = getTextContent(accessElement);
					// Whitespace-only text trims to "" and is rejected; an access element with no
					// text child fails earlier, in getTextContent.
					if ("".equals(text)) {
						throw new TabXMLFileException("Malformed XML \"access\" element");
					} else {
						tb.setPrivilege(text);
					}
				}
				_tabsMatrix.add(tb);
			}
		} else {
			throw new TabXMLFileException("Tab Elements are not available");
		}
	}

	/**
	 * Returns the first matching descendant, at any depth, and fails when none exists, so required
	 * child elements are enforced here.
	 */
	private Element getElementByName(Element parent, String tagName)
	        throws TabXMLFileException {

		NodeList nl = parent.getElementsByTagName(tagName);
		if ((nl != null) && nl.getLength() > 0) {
			return (Element) nl.item(0);
		} else {
			throw new TabXMLFileException("Required Element \"" + tagName
			        + "\" not found");
		}
	}

	/**
	 * Only the first child is read, and it must be a text node; a value like "  X  " is returned
	 * as "X".
	 */
	private String getTextContent(Node nd) throws TabXMLFileException {
		Node chldNd = nd.getFirstChild();
		if (chldNd != null && chldNd instanceof Text) {
			return nd.getFirstChild().getNodeValue().trim();
		} else {
			throw new TabXMLFileException("Required Element \"" + nd.getNodeName()
			        + "\" is empty");
		}
	}

	private String getChildText(Element parent, String tagName)
	        throws TabXMLFileException {
		return getTextContent(getElementByName(parent, tagName));
	}

	private String getAttribute(Element el, String attribName)
	        throws TabXMLFileException {
		// A missing attribute fails, but a present empty one returns "".
		if (el.hasAttribute(attribName)) {
			return el.getAttribute(attribName).trim();
		} else {
			throw new TabXMLFileException("Required Attribute \"" + attribName
			        + "\" is not available");
		}
	}

	/**
	 * One sub-access entry: the privilege to check and the session attribute name that receives
	 * the result.
	 */
	class AccessContent {
		String privilege;
		String sessionFlag;
	}

	class TabXMLFileException extends Exception {
		private static final long serialVersionUID = -2610251941525518918L;
		public TabXMLFileException(String msg) {
			super(msg);
		}
	}
}
