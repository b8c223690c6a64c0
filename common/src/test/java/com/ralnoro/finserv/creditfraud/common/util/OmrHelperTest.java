/*
 * OmrHelper is pointed at local text files through the omr.stub.logins and omr.stub.components
 * system properties, and each test reads credentials, component settings or server lists through
 * it. The @After hook clears both properties so one test's files cannot affect the next. Every
 * OmrHelper sits in try-with-resources, so it is closed even when an assertion fails.
 */
package com.ralnoro.finserv.creditfraud.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fetches logins and application settings through OmrHelper from the metadata-server stand-in,
 * which answers from local files.
 */
public class OmrHelperTest {

    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        System.clearProperty("omr.stub.logins");
        System.clearProperty("omr.stub.components");
    }

    @Test
    public void getsLoginsOfAuthDomain() throws Exception {
        File logins = tmp.newFile("logins.txt");
        // The first line is a comment. Only the DBAuth line matches the requested domain, and the
        // identity name is everything after the third field, spaces included.
        Files.write(logins.toPath(), Arrays.asList("# domain login password identity",
                "DBAuth fraud_db s3cret Fraud DB Users", "OtherAuth x y"), StandardCharsets.UTF_8);
        System.setProperty("omr.stub.logins", logins.getPath());

        try (OmrHelper omr = new OmrHelper("127.0.0.1", 8561)) {
            List<OmrHelper.Credential> creds = omr.getCredentials("DBAuth", true);
            assertEquals(1, creds.size());
            assertEquals("fraud_db", creds.get(0)._username);
            assertEquals("s3cret", creds.get(0)._decodedPasswd);
            assertEquals("Fraud DB Users", creds.get(0)._identityName);
        }
    }

    @Test
    public void readsSoftwareComponentSettings() throws Exception {
        File comps = tmp.newFile("components.txt");
        // Fields are separated by "|": component name with version, group ("-" or a named group),
        // property name and value.
        Files.write(comps.toPath(), Arrays.asList("Fraud TAS 1.0|-|tas.user|tasuser",
                "Fraud TAS 1.0|Application Configuration|tas.port|9900",
                "Other|-|x|y"), StandardCharsets.UTF_8);
        System.setProperty("omr.stub.components", comps.getPath());
        System.setProperty("omr.stub.logins", comps.getPath());

        try (OmrHelper omr = new OmrHelper("127.0.0.1", 8561)) {
            Map<String, String> props = omr.getSoftwareComponentProperties("Fraud TAS", "1.0");
            assertEquals("tasuser", props.get("tas.user"));
            // A size of one shows that only the "-" group of the named component counts. The
            // "Application Configuration" line and the other component are left out.
            assertEquals(1, props.size());
            // Advanced properties take the name and version as one string and return the
            // "Application Configuration" group.
            Map<String, String> adv = omr.getSoftwareComponentAdvancedProperties("Fraud TAS 1.0");
            assertEquals("9900", adv.get("tas.port"));
        }
    }

    @Test
    public void readsServersFromConfigPathWithDoubledSeparator() throws Exception {
        File cfg = tmp.newFile("metadataConfig.xml");
        Files.write(cfg.toPath(), Arrays.asList("<Config>",
                "  <TCPIPConnection Name=\"Metadata Server\" HostName=\"127.0.0.1\" Port=\"8561\"/>",
                "</Config>"), StandardCharsets.UTF_8);

        try (OmrHelper omr = new OmrHelper()) {
            // The folder and file name are joined with "//", so the doubled separator must still
            // resolve to the file.
            Collection<MetaServerConfig> servers = omr.getClusteredMetadataServers(
                    tmp.getRoot().getPath() + "//" + cfg.getName());
            // Exactly one server is expected, built from the host and port of the TCPIPConnection
            // element and compared through MetaServerConfig equality.
            assertEquals(Collections.singletonList(new MetaServerConfig("127.0.0.1", 8561)), servers);
        }
    }

    @Test(expected = OmrException.class)
    public void failsWithoutServer() throws Exception {
        // No address is given and no omr.stub property is set, so the lookup must throw
        // OmrException.
        try (OmrHelper omr = new OmrHelper()) {
            omr.getCredentials("DBAuth", true);
        }
    }
}
