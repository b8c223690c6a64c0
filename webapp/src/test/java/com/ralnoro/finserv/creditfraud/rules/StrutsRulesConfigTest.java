/*
 * Parses the rules area's Struts configuration under src/main/webapp/WEB-INF and checks what it
 * refers to. Each form-bean type must be an ActionForm subclass and each action type an Action
 * subclass. Each forward path must either name a mapped action path (when it contains ".do?") or
 * an existing file under the webapp. Problems are collected instead of failing at the first one,
 * so a single assertion reports them all. The paths are relative, so they resolve against the
 * working directory the test runs in.
 */
package com.ralnoro.finserv.creditfraud.rules;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Struts configuration of the rules area is servable: every mapped action and form class is
 * built, and every forward names a JSP of the web application.
 */
public class StrutsRulesConfigTest {

	@Test
	public void actionsFormsAndViewsExist() throws Exception {
		File webapp = new File("src/main/webapp");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// External DTD loading is switched off and validation is off, so the file parses even when
		// its DOCTYPE points to a DTD that cannot be fetched.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document config = builder.parse(new File(webapp, "WEB-INF/struts-config-rules.xml"));

		List<String> problems = new ArrayList<String>();
		NodeList forms = config.getElementsByTagName("form-bean");
		for (int i = 0; i < forms.getLength(); i++) {
			String type = ((Element) forms.item(i)).getAttribute("type");
			// Class.forName throws for a class that does not exist, which fails the test at once;
			// only an existing class of the wrong type is recorded as a problem.
			if (!ActionForm.class.isAssignableFrom(Class.forName(type))) {
				problems.add("form " + type);
			}
		}
		NodeList actions = config.getElementsByTagName("action");
		for (int i = 0; i < actions.getLength(); i++) {
			String type = ((Element) actions.item(i)).getAttribute("type");
			if (!Action.class.isAssignableFrom(Class.forName(type))) {
				problems.add("action " + type);
			}
		}
		NodeList forwards = config.getElementsByTagName("forward");
		for (int i = 0; i < forwards.getLength(); i++) {
			String path = ((Element) forwards.item(i)).getAttribute("path");
			// Example: "/rules.do?method=list" is cut at ".do?" to "/rules", which must equal the
			// path attribute of some action element.
			if (path.contains(".do?")) {
				// a forward to another method of an action: its action must be mapped
				if (!actionPaths(actions).contains(path.substring(0, path.indexOf(".do?")))) {
					problems.add("action path " + path);
				}
			} else if (!new File(webapp, path).isFile()) {
				problems.add("view " + path);
			}
		}
		// Requiring at least one action stops a configuration that parses but maps nothing from
		// passing vacuously; the problem list becomes the failure message.
		assertTrue(problems.toString(), actions.getLength() > 0 && problems.isEmpty());
	}

	/**
	 * Collects each action element's path attribute in document order; an action without the
	 * attribute contributes an empty string.
	 */
	private static List<String> actionPaths(NodeList actions) {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < actions.getLength(); i++) {
			paths.add(((Element) actions.item(i)).getAttribute("path"));
		}
		return paths;
	}
}
