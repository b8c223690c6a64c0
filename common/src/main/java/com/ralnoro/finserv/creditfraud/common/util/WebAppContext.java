/*
 * Builds a JSON configuration from XML files by acting as a SAX handler: each Resource element
 * whose name attribute matches a known resource writes a JNDI name and copies all its attributes
 * into a fixed tree under config.contexts. The constructor builds that tree with empty slots.
 * startElement sends each Resource through the database switch and then the context switch, and
 * parse runs every file through this same handler before turning the tree into a string. The tree
 * is shared across files and across parse calls, so later files add to or overwrite earlier ones
 * and the returned string is cumulative.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extending DefaultHandler makes every SAX callback except startElement do nothing, so text, end
 * tags and elements other than Resource leave the tree unchanged.
 */
public class WebAppContext extends DefaultHandler {

    private static final Logger trace = LogManager.getLogger(WebAppContext.class);
    /* Constants do not start with TAG or ATTR */
    private static final String QUEUES = "queues";
    private static final String CONTEXTS = "contexts";
    private static final String CONFIG = "config";
    private static final String JNDINAME = "jndiname";

    /**
     * The factory is configured once and reused, while parse takes a fresh parser from it for each
     * file.
     */
    private final SAXParserFactory factory;
    /**
     * root is the only state the callbacks change and it is never reset, so one instance keeps
     * adding to the same result.
     */
    private final ObjectNode root;

    public WebAppContext() throws ParserConfigurationException, SAXException, IOException {
        factory = SAXParserFactory.newInstance();
        // These features turn off external general entities, external parameter entities and
        // loading of an external DTD. setFeature throws if the factory implementation does not
        // recognize a feature, which makes the constructor fail.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Each slot is created up front, so the output always holds these keys, as empty objects
        // when no matching Resource is seen, in this order, since ObjectNode keeps insertion
        // order. The key ?dbtype? is literal text.
        root = JsonNodeFactory.instance.objectNode();
        ObjectNode config = root.putObject(CONFIG);
        ObjectNode contexts = config.putObject(CONTEXTS);
        ObjectNode dbType = contexts.putObject("?dbtype?");
        dbType.putObject("sordb");
        dbType.putObject("rhdb");
        dbType.putObject("mehdb");
        ObjectNode ivr = contexts.putObject("ivr");
        ivr.putObject("taskmgr");
        ivr.putObject("workmgr");
        contexts.putObject("mail");
        contexts.putObject("tas");
        contexts.putObject("ess");
        ObjectNode jms = contexts.putObject("jms");
        jms.putObject("factory");
        ObjectNode queues = jms.putObject(QUEUES);
        queues.putObject("rtSendQueue");
        queues.putObject("rtRecvQueue");
        // No ffSendQueue slot is made here; with creates it on the first sascf_ffsend, so it
        // appears after ecmSendQueue and only when such a Resource is parsed.
        queues.putObject("ecmSendQueue");
    }

   
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The test uses the qualified name with exact case, so resource or a prefixed ns:Resource
        // is ignored. Both generators run for each Resource, and their name sets do not overlap,
        // so at most one of them writes.
        if (qName.equals("Resource")) {
            generateDatabasesJsonConfiguration(attributes);
            generateContextJsonConfiguration(attributes);
        }
    }

    private void generateContextJsonConfiguration(Attributes attributes) {
        // A Resource without a name attribute gives null here, and a switch on a null String
        // throws NullPointerException, which ends parse.
        String value = attributes.getValue("name");
        // with returns the existing child object or creates it, so this walks to the slots made in
        // the constructor.
        ObjectNode node = root.with(CONFIG).with(CONTEXTS);
        switch (value) {
            case "sascf_mail":
                node = node.with("mail");
                // The jndiname is written before the attributes are copied, so a Resource with its
                // own jndiname attribute overwrites it. The name attribute is copied too, so
                // sascf_mail also ends up as name in the mail slot.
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
                // The task and work manager entries store the bare resource name, without the
                // java:comp/env/ prefix the other entries use.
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
                // Unknown names leave the tree untouched.
                return;
        }
        generateJsonConfiguration(attributes, node);
    }

    private void generateDatabasesJsonConfiguration(Attributes attributes) {
        String value = attributes.getValue("name");
        // Database resources go under the literal ?dbtype? object: sascfds into sordb, sastdrds
        // into rhdb and sasmehds into mehdb.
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
        // A repeated Resource name merges into the same slot: attributes with the same name are
        // overwritten, and others from the earlier element stay.
        generateJsonConfiguration(attributes, node);
    }

    /**
     * Each value is typed: numeric text becomes a long, true or false in any case becomes a
     * boolean, and the rest stays a string. "20" gives 20, "FALSE" gives false, and "" stays an
     * empty string. isNumber also accepts text such as 1.5, 0x10 or numbers beyond the long range,
     * which Long.valueOf rejects, so such text stays a string.
     */
    private void generateJsonConfiguration(Attributes attributes, ObjectNode node) {
        // Attributes are copied in document order, and each put replaces any earlier value under
        // that field name.
        for (int i = 0; i < attributes.getLength(); i++) {
            String fieldName = attributes.getQName(i);
            String fieldValue = attributes.getValue(i);
            if (NumberUtils.isNumber(fieldValue)) {
                try {
                    node.put(fieldName, Long.valueOf(fieldValue));
                } catch (NumberFormatException e) {
                    node.put(fieldName, fieldValue);
                }
            } else {
                if (fieldValue.equalsIgnoreCase(Boolean.TRUE.toString())
                        || fieldValue.equalsIgnoreCase(Boolean.FALSE.toString())) {
                    node.put(fieldName, Boolean.parseBoolean(fieldValue));
                } else {
                    node.put(fieldName, fieldValue);
                }
            }
        }
    }

    public String parse(File... files) throws ParserConfigurationException, SAXException, IOException {
        for (File file : files) {
            // try-with-resources closes each stream even when parsing throws. An exception on one
            // file stops the loop, so later files are not read, while results from earlier files
            // stay in root.
            try (InputStream input = new FileInputStream(file)) {
                SAXParser parser = factory.newSAXParser();
                parser.parse(input, this);
            }
        }
        // With no files, this returns the skeleton built by the constructor.
        return getResult();
    }

    private String getResult() {
        // toString gives compact JSON without indentation.
        return root.toString();
    }

    /**
     * Each argument is taken as a file path, and all the files are parsed into one tree.
     */
    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
        WebAppContext ctx = new WebAppContext();
        List<File> files = new ArrayList<>();
        for (String arg : args) {
            files.add(new File(arg));
        }
        ctx.parse(files.toArray(new File[files.size()]));
    }
}
