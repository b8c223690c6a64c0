/*
 * Reads one message API through the reader and writes its version, segment definitions and field
 * definitions as an XML table in the output directory. It can then read the file back through the
 * legacy XML reader and compare segment counts before recording the file in filesCreated. Setters
 * must be called before run, which first makes sure the output directory exists and then calls
 * run0. Checked exceptions leave run wrapped in ConfigurationException, while runtime exceptions
 * pass through unchanged.
 */
package com.ralnoro.finance.fraud.engine.tools;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.transaction.MessageApiReader;
import com.ralnoro.finance.fraud.transaction.SorMessageApiReader;

/**
 * Writes the message API that a system of record defines (read by a SorMessageApiReader) as a
 * message-API XML file in the FCM table form that XmlMessageApiFactory loads: {@code <version>.xml},
 * or {@code <version>-addendum.xml} in addendum mode. Command line:
 * {@code MessageApiXmlGenerator <jdbcUrl> <schema> <user> <password> [outputDirectory]}.
 */
public class MessageApiXmlGenerator {

    /**
     * At least four arguments are needed, and a fifth, if present, sets the output directory; any
     * further arguments are ignored.
     */
    public static void main(String... args) {
        final Properties props = new Properties();
        props.put("user", args[2]);
        props.put("password", args[3]);
        final MessageApiXmlGenerator g = new MessageApiXmlGenerator(
                new SorMessageApiReader(args[0], args[1], props, false));
        if (args.length > 4)
            g.setOutputDirectory(new File(args[4]));
        g.run();
    }

    /**
     * Set by an overridable method while the object is constructed, so an override must not rely
     * on its own subclass's fields, which are not yet initialized.
     */
    protected final Logger logger = constructLogger();
    private final SorMessageApiReader reader;
    private final List<File> filesCreated;
    private File outputDirectory = new File(".");
    private boolean addendum;
    private boolean lite;
    private boolean fixup;
    private boolean apiMode;
    private boolean validationRequired = true;

    public MessageApiXmlGenerator(SorMessageApiReader reader) {
        this(reader, new ArrayList<File>());
    }

    /**
     * The list is kept as given, so the caller sees each file that a successful run appends.
     */
    public MessageApiXmlGenerator(SorMessageApiReader reader, List<File> filesCreated) {
        this.reader = reader;
        this.filesCreated = filesCreated;
    }

    protected Logger constructLogger() {
        return LogManager.getLogger(MessageApiXmlGenerator.class);
    }

    public void setOutputDirectory(File dir) { this.outputDirectory = dir; }
    public void setAddendum(boolean addendum) { this.addendum = addendum; }
    /** Lite output leaves out the segments that have no fields. */
    public void setLite(boolean lite) { this.lite = lite; }
    /** Fixup writes the fields of each segment in offset order. */
    public void setFixup(boolean fixup) { this.fixup = fixup; }
    /**
     * In this code apiMode only changes the final log message.
     */
    public void setApiMode(boolean apiMode) { this.apiMode = apiMode; }
    /** Validation reads the written file back before it counts as created. */
    public void setValidationRequired(boolean validationRequired) { this.validationRequired = validationRequired; }

    protected void parseArguments() {
        // An existing directory passes; otherwise mkdirs is tried, and a path that is an ordinary
        // file makes it fail and throw.
        if (!outputDirectory.isDirectory() && !outputDirectory.mkdirs())
            throw new ConfigurationException("cannot create output directory " + outputDirectory);
    }

    protected void run0() throws Exception {
        final MessageApiReader.Api api = reader.read();
        final String name = addendum ? api.version + "-addendum.xml" : api.fileName();
        final File file = new File(outputDirectory, name);
        // Try-with-resources closes and flushes the writer even when write throws, so the
        // read-back below sees the complete file; an existing file of the same name is truncated.
        try (Writer w = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            write(api, w);
        }
        // Addendum files are never read back, even when validation is required.
        if (validationRequired && !addendum) {
            final MessageApiReader.Api back = new MessageApiReader.LegacyXmlReader(file.toURI().toURL()).read();
            // Only the segment count is checked, against countWritten, which applies the same lite
            // filter as write, so lite output does not fail for skipped empty segments; field
            // contents are not compared.
            if (back == null || back.segments.size() != countWritten(api))
                throw new ConfigurationException(file + " does not read back as message API " + api.version);
        }
        // Reached only after validation passes, so a file that fails it stays on disk but is not
        // listed.
        filesCreated.add(file);
        logger.info(file + " written (message API " + api.version + (apiMode ? ", api mode" : "") + ")");
    }

    public void run() {
        try {
            parseArguments();
            run0();
        } catch (RuntimeException e) {
            // Rethrown as is so runtime exceptions, ConfigurationException among them, are not
            // wrapped twice.
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    private int countWritten(MessageApiReader.Api api) {
        int n = 0;
        for (MessageApiReader.Segment seg : api.segments)
            if (!(lite && seg.fields.isEmpty()))
                n++;
        return n;
    }

    private void write(MessageApiReader.Api api, Writer w) throws IOException {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TABLE>\n");
        w.write("  <FCM_API_VERSION><version>" + escape(api.version) + "</version></FCM_API_VERSION>\n");
        for (MessageApiReader.Segment seg : api.segments) {
            if (lite && seg.fields.isEmpty())
                continue;
            w.write("  <FCM_SEGMENT_DEFINITION><segment_acronym>" + escape(seg.name)
                    + "</segment_acronym><segment_id_version>" + escape(seg.id) + "</segment_id_version></FCM_SEGMENT_DEFINITION>\n");
        }
        for (MessageApiReader.Segment seg : api.segments) {
            final MessageApiReader.Field[] fields = seg.fields.toArray(new MessageApiReader.Field[0]);
            // Sorts the copied array, not seg.fields; fields with equal offsets keep their
            // original order because object sorting is stable.
            if (fixup)
                Arrays.sort(fields, (a, b) -> Integer.compare(a.offset, b.offset));
            for (MessageApiReader.Field f : fields) {
                w.write("  <FCM_FIELD_DEFINITION><field_name>" + escape(f.name) + "</field_name><field_starting_pos>" + f.offset
                        + "</field_starting_pos><sas_format>" + escape(f.format) + "</sas_format></FCM_FIELD_DEFINITION>\n");
            }
        }
        w.write("</TABLE>\n");
    }

    private static String escape(String s) {
        // Null becomes empty text, and & is replaced first so the entities added afterwards are
        // not escaped again: "a<b&c" gives "a&lt;b&amp;c".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
