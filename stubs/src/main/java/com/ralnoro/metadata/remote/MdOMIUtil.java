/*
 * Stand-in for the platform's com.ralnoro.metadata.remote.MdOMIUtil: queries of the metadata
 * repository. The stand-in's repository is a local file named by system property
 * omr.stub.components (default ./omr-components.txt), one property a line:
 *   component name|property set name or -|property name|value
 * ("-" puts the property on the component itself). Blank lines and lines starting with # are
 * skipped. Queries understand searches on the name: SoftwareComponent[@Name='X'],
 * SoftwareComponent[@Name contains 'X'] and such conditions joined by "and".
 */
package com.ralnoro.metadata.remote;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MdOMIUtil {
    static final String FOUNDATION_REPOS_ID = "A0000001.A5000001";

    private static final Pattern NAME_SEARCH =
            Pattern.compile("@Name\\s*(=|contains)\\s*'([^']*)'");

    public String getFoundationReposID() {
        return FOUNDATION_REPOS_ID;
    }

    public CMetadata getFoundationRepository() {
        return new CMetadata(FOUNDATION_REPOS_ID);
    }

    /**
     * The software components of the repository whose name matches the search of xmlSelect; they
     * are also put into the store.
     */
    public List<SoftwareComponent> getMetadataObjectsSubset(MdObjectStore store, String reposId, String type,
            int flags, String xmlSelect) throws IOException {
        List<SoftwareComponent> result = new ArrayList<SoftwareComponent>();
        if (!"SoftwareComponent".equals(type) || !FOUNDATION_REPOS_ID.equals(reposId)) {
            return result;
        }
        for (SoftwareComponent c : readComponents().values()) {
            boolean match = true;
            Matcher m = NAME_SEARCH.matcher(xmlSelect == null ? "" : xmlSelect);
            while (match && m.find()) {
                match = "=".equals(m.group(1)) ? c.getName().equals(m.group(2)) : c.getName().contains(m.group(2));
            }
            if (match) {
                store.add(c);
                result.add(c);
            }
        }
        return result;
    }

    private Map<String, SoftwareComponent> readComponents() throws IOException {
        String file = System.getProperty("omr.stub.components", "omr-components.txt");
        Map<String, SoftwareComponent> components = new LinkedHashMap<String, SoftwareComponent>();
        if (!Files.exists(Paths.get(file))) {
            return components;
        }
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", 4);
            if (f.length < 4) {
                continue;
            }
            String name = f[0].trim();
            SoftwareComponent c = components.get(name);
            if (c == null) {
                c = new SoftwareComponent("A5000001.SC" + (components.size() + 1), name);
                components.put(name, c);
            }
            if ("-".equals(f[1].trim())) {
                c.getProperties().put(f[2].trim(), f[3].trim());
            } else {
                c.propertySet(f[1].trim()).getSetProperties().add(new Property(f[2].trim(), f[3].trim()));
            }
        }
        return components;
    }
}
