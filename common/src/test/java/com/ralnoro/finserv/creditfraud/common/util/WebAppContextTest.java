/*
 * Each test writes a context file into a temporary folder, parses it with WebAppContext and reads
 * the resulting JSON with Jackson. The "sordb" object is found wherever it sits in the tree. The
 * assertions pin how attribute values are typed in that JSON.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Turns the resources of a web container context file into the application's JSON configuration. */
public class WebAppContextTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsDataSourceResource() throws Exception {
        File ctx = tmp.newFile("context.xml");
        Files.write(ctx.toPath(), ("<Context>\n"
                + "  <Resource name=\"sascfds\" auth=\"Container\" type=\"javax.sql.DataSource\" maxTotal=\"20\""
                + " url=\"jdbc:mariadb://127.0.0.1:3306/fraud\" defaultAutoCommit=\"FALSE\"/>\n"
                + "  <Resource name=\"unrelated\" url=\"x\"/>\n"
                + "</Context>\n").getBytes(StandardCharsets.UTF_8));

        // findValue searches the whole tree and returns the first field named "sordb".
        JsonNode json = new ObjectMapper().readTree(new WebAppContext().parse(ctx));

        JsonNode sordb = json.findValue("sordb");
        // The resource name is prefixed with java:comp/env/ to form the JNDI name.
        assertEquals("java:comp/env/sascfds", sordb.get("jndiname").asText());
        assertEquals("jdbc:mariadb://127.0.0.1:3306/fraud", sordb.get("url").asText());
        assertEquals(20L, sordb.get("maxTotal").asLong());
        // The attribute is the upper-case text "FALSE". A default of true in asBoolean means a
        // missing or non-boolean value fails this check.
        assertEquals(false, sordb.get("defaultAutoCommit").asBoolean(true));
    }

    @Test
    public void keepsDecimalAttributeAsText() throws Exception {
        File ctx = tmp.newFile("context.xml");
        Files.write(ctx.toPath(), ("<Context>\n"
                + "  <Resource name=\"sascfds\" type=\"javax.sql.DataSource\" maxTotal=\"20\" loadFactor=\"0.75\"/>\n"
                + "</Context>\n").getBytes(StandardCharsets.UTF_8));

        JsonNode sordb = new ObjectMapper().readTree(new WebAppContext().parse(ctx)).findValue("sordb");
        assertEquals(20L, sordb.get("maxTotal").asLong());
        // Compared as text, for a value that has a decimal point.
        assertEquals("0.75", sordb.get("loadFactor").asText());
    }
}
