/*
 * Builds one JSON document from SAX-parsed XML files by reading "Resource" elements and copying
 * their attributes into a fixed tree under config.contexts. The constructor creates that tree, and
 * startElement hands each Resource to a database mapper and a context mapper. Either mapper picks
 * a node by the resource name and passes it to a shared routine that converts and copies every
 * attribute. All files parsed by one instance write into the same root, so a later Resource with
 * the same name overwrites matching keys and keeps the rest.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML configuration files for "Resource" elements and collects their attributes into a JSON configuration.
 * <p>
 * It has hardcoded logic to look for the core databases SORDB, RHDB, MEH DB and the context parts: taskmgr,
 * workmgr, mail, jms factory, jms queues as well as ess and tas.
 */
public class WebAppContext extends DefaultHandler {
    private static final Logger trace = Logger.getLogger(WebAppContext.class);

    private static final String QUEUES = "queues";
    private static final String CONTEXTS = "contexts";
    private static final String CONFIG = "config";
    private static final String JNDINAME = "jndiname";

    /**
     * Each parse call makes a new parser from this factory, so the features set in the constructor
     * apply to every file.
     */
    private final SAXParserFactory factory = SAXParserFactory.newInstance();

    /**
     * Holds results from every parse call made on this instance; nothing here clears it.
     */
    private final ObjectNode root;

    public WebAppContext() throws ParserConfigurationException, SAXException, IOException {
        // External general and parameter entities and external DTD loading are turned off before
        // any parser is created from the factory.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // Empty objects are created up front so these keys appear in the output as {} even when no
        // matching Resource is found.
        root = JsonNodeFactory.instance.objectNode();

        ObjectNode config = root.putObject(CONFIG);

        ObjectNode contexts = config.putObject(CONTEXTS);

        ObjectNode dbType = contexts.putObject("?dbtype?");

        dbType.putObject("sordb");

        dbType.putObject("rhdb");

        dbType.putObject("mehdb");

        ObjectNode rtApp = contexts.putObject("ivr");
        rtApp.putObject("taskmgr");
        rtApp.putObject("workmgr");

        contexts.putObject("mail");

        contexts.putObject("tas");
        contexts.putObject("ess");

        ObjectNode jms = contexts.putObject("jms");
        jms.putObject("factory");

        ObjectNode queues = jms.putObject(QUEUES);
        queues.putObject("rtSendQueue");
        queues.putObject("rtRecvQueue");
        queues.putObject("ecmSendQueue");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Resource elements describe databases as well as the other JNDI contexts
        if (qName.equals("Resource")) {
            // The names in the two switches do not overlap, so at most one of these calls writes
            // anything for a given element.
            generateDatabasesJsonConfiguration(attributes);
            generateContextJsonConfiguration(attributes);
        }
    }

    private void generateContextJsonConfiguration(Attributes attributes) {
        String value = attributes.getValue("name");

        // with returns the named child object or creates it if absent, so a path like ffSendQueue,
        // which the constructor does not create, is added on its first match.
        ObjectNode node = root.with(CONFIG).with(CONTEXTS);
        switch (value) {
            case "sascf_mail":
                node = node.with("mail");
                node.put(JNDINAME, "java:comp/env/sascf_mail");
                break;

            case "sascf_tas":
                node = node.with("tas");
                node.put(JNDINAME, "java:comp/env/sascf_tas");
                break;

            case "sascf_ess":
                node = node.with("ess");
                node.put(JNDINAME, "java:comp/env/sascf_ess");
                break;

            case "sascf_tmmgr":
                node = node.with("ivr").with("taskmgr");
                // The task and work manager names are stored without the java:comp/env/ prefix
                // that the other entries get.
                node.put(JNDINAME, "sascf_tmmgr");
                break;

            case "sascf_wkmgr":
                node = node.with("ivr").with("workmgr");
                node.put(JNDINAME, "sascf_wkmgr");
                break;

            case "sascf_jmsfactory":
                node = node.with("jms").with("factory");
                node.put(JNDINAME, "java:comp/env/sascf_jmsfactory");
                break;

            case "sascf_rtdsend":
                node = node.with("jms").with(QUEUES).with("rtSendQueue");
                node.put(JNDINAME, "java:comp/env/sascf_rtdsend");
                break;

            case "sascf_rtdrecv":
                node = node.with("jms").with(QUEUES).with("rtRecvQueue");
                node.put(JNDINAME, "java:comp/env/sascf_rtdrecv");
                break;

            case "sascf_ffsend":
                node = node.with("jms").with(QUEUES).with("ffSendQueue");
                node.put(JNDINAME, "java:comp/env/sascf_ffsend");
                break;

            case "sascf_ecmisend":
                node = node.with("jms").with(QUEUES).with("ecmSendQueue");
                node.put(JNDINAME, "java:comp/env/sascf_ecmisend");
                break;

            default:
                // Unlisted names leave the tree untouched.
                return;
        }
        // This runs after jndiname is set, so a Resource attribute named jndiname replaces the
        // value written above.
        generateJsonConfiguration(attributes, node);
    }

    private void generateDatabasesJsonConfiguration(Attributes attributes) {
        // A Resource without a name attribute yields null here, and switching on null throws
        // NullPointerException, which stops parsing of the current file.
        String value = attributes.getValue("name");

        ObjectNode node = root.with(CONFIG).with(CONTEXTS).with("?dbtype?");

        switch (value) {
            case "sascfds":
                node = node.with("sordb");
                node.put(JNDINAME, "java:comp/env/sascfds");
                break;

            case "sastdrds":
                node = node.with("rhdb");
                node.put(JNDINAME, "java:comp/env/sastdrds");
                break;

            case "sasmehds":
                node = node.with("mehdb");
                node.put(JNDINAME, "java:comp/env/sasmehds");
                break;

            default:
                return;
        }
        generateJsonConfiguration(attributes, node);
    }

    /**
     * Copies every attribute onto node under its qualified name, replacing any key already present
     * there.
     */
    private void generateJsonConfiguration(Attributes attributes, ObjectNode node) {
        for (int i = 0; i < attributes.getLength(); i++) {
            String fieldName = attributes.getQName(i);
            String fieldValue = attributes.getValue(i);
            // Numeric text is stored as a long, so "20" becomes 20; text Long.valueOf rejects,
            // such as 1.5, stays a string.
            if (NumberUtils.isNumber(fieldValue)) {
                try {
                    node.put(fieldName, Long.valueOf(fieldValue));
                } catch (NumberFormatException e) {
                    // Text that NumberUtils accepts but that does not fit a long, such as
                    // 99999999999999999999, also lands here and stays a string.
                    node.put(fieldName, fieldValue);
                }
            } else if (fieldValue.equalsIgnoreCase(Boolean.TRUE.toString()) || fieldValue.equalsIgnoreCase(Boolean
                .FALSE.toString())) {
                // Matching is case-insensitive, so "TRUE" and "False" become JSON booleans, while
                // "yes" stays text.
                node.put(fieldName, Boolean.parseBoolean(fieldValue));
            } else {
                node.put(fieldName, fieldValue);
            }
        }
    }

    public String parse(File... files) throws ParserConfigurationException, SAXException, IOException {

        for (File file : files) {
            // The stream is closed after each file; an exception from any file ends the loop,
            // leaving whatever earlier files already wrote in root.
            try (InputStream input = new FileInputStream(file)) {
                SAXParser parser = factory.newSAXParser();
                // This instance is the handler for every file, which is why results from all files
                // collect in one root.
                parser.parse(input, this);
            }
        }

        // With no files the result is the constructor's skeleton alone.
        return getResult();
    }

    private String getResult() {
        // Serializes the whole tree as compact JSON text.
        return root.toString();
    }

    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {

        // Treats each argument as a file path and parses them in the given order into one tree.
        WebAppContext ctx = new WebAppContext();
        List<File> files = new ArrayList<>();
        for (String arg : args) {
            files.add(new File(arg));
        }
        ctx.parse(files.toArray(new File[0]));
    }

}
