/*
 * Keeps the registry of indexed fields and the map of schema snapshots, each backed by a directory
 * under the configured index location. The constructor first ensures that location exists and then
 * scans it, so snapshots already on disk are loaded at startup. Field lookups fall back to a "*"
 * entry, and valueOf turns a name and value into a Lucene Field through the matching
 * LuceneFieldType. replaceSnapshot promotes a standby snapshot to the primary name while holding
 * the map's lock.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Field;

public class LuceneIndexType {
    private static final Logger trace = Logger.getLogger(LuceneIndexType.class);
    /**
     * Insertion order is kept, so names, counts and the export follow registration order;
     * registering a name again replaces its entry in place.
     */
    private final Map<String, LuceneField> registeredFieldTypes = new LinkedHashMap<>(1709);
    private final LuceneConfiguration config;
    private final Map<String, LuceneSnapshot> snapshots;

    @Inject
    public LuceneIndexType(LuceneConfiguration config) {
        this.config = config;
        // Its result is ignored; it returns true only when it actually created the directories.
        createIndexLocation();
        snapshots = getSnapshots(config);
    }

    private boolean createIndexLocation() {
        boolean ret = false;
        File indexLocationFile = new File(config.getIndexLocation());
        if (!indexLocationFile.exists()) {
            ret = indexLocationFile.mkdirs();
        }
        return ret;
    }

    public Map<String, LuceneSnapshot> getSnapshots() {
        return snapshots;
    }

    public boolean isRegisteredField(String name) {
        return registeredFieldTypes.containsKey(name);
    }

    public void registerFieldType(LuceneField field) {
        registeredFieldTypes.put(field.name(), field);
    }

    public LuceneField getRegisteredField(String name) {
        LuceneField ret = registeredFieldTypes.get(name);
        if (ret == null) {
            // Logs what a lowercased lookup would have found, for diagnosis only; that result is
            // not used.
            trace.trace("Hmmm... " + name + registeredFieldTypes.get(name.toLowerCase()));
            // Unknown names fall back to the wildcard "*" field, and the result is null only when
            // no "*" field is registered.
            ret = registeredFieldTypes.get("*");
        }
        return ret;
    }

    public Field valueOf(String name, String value, LuceneField registeredField) {
        Field ret = null;
        // A caller may pass a field it already resolved to skip the lookup; otherwise the name is
        // resolved, including the "*" fallback.
        if (registeredField == null) {
            registeredField = getRegisteredField(name);
        }
        if (registeredField != null) {
            LuceneFieldType type = LuceneFieldType.valueOf(registeredField);
            if (type != null) {
                ret = type.toField(value, registeredField);
            }
        } else {
            // Reached only when neither the name nor "*" is registered; a null from
            // LuceneFieldType.valueOf instead yields a null Field with no error.
            throw new IllegalArgumentException(value.getClass() + " not supported for name " + name + " with value=" + value);
        }
        return ret;
    }

    public Field valueOf(String name, Object value, LuceneField registeredField) {
        Field ret = null;
        if (registeredField == null) {
            registeredField = getRegisteredField(name);
        }
        if (registeredField != null) {
            LuceneFieldType type = LuceneFieldType.valueOf(registeredField);
            if (type != null) {
                ret = type.toField(value, registeredField);
            }
        } else {
            throw new IllegalArgumentException(value.getClass() + " not supported for name " + name + " with value=" + value);
        }
        return ret;
    }

    public LuceneSnapshot createSnapshot(String schemaName) {
        File schemaFile = config.getSchemaFile(schemaName);
        // Existing content is wiped, so the new snapshot starts from an empty directory and
        // replaces any map entry under the same name.
        if (schemaFile.exists()) {
            deleteRecursively(schemaFile);
        }
        schemaFile.mkdirs();
        LuceneSnapshot snapshot = new LuceneSnapshot(schemaFile);
        snapshots.put(schemaName, snapshot);
        return snapshot;
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Each directory is deleted after its children, because File.delete removes only empty
        // directories.
        file.delete();
    }

    public LuceneSnapshot getSnapshot(String schemaName) {
        if (schemaName == null) {
            // A null name selects the configured default schema; an unknown name yields null.
            schemaName = config.getDefaultSchemaName();
        }
        return snapshots.get(schemaName);
    }

    public Map<String, LuceneSnapshot> getSnapshots(LuceneConfiguration config) {
        final String schemaPrefix = config.getSchemaPrefix();
        String indexLocation = config.getIndexLocation();
        File idxDirs = new File(indexLocation);
        TreeMap<String, LuceneSnapshot> map = new TreeMap<>();
        // Only entries whose name starts with the schema prefix are taken, keyed by directory name
        // and kept sorted by the TreeMap.
        File[] listFiles = idxDirs.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(schemaPrefix);
            }
        });
        // listFiles returns null when the location is missing or unreadable, which leaves the map
        // empty.
        if (listFiles != null && listFiles.length != 0) {
            // first create existing snapshot.
            for (File file : listFiles) {
                LuceneSnapshot snapshot = new LuceneSnapshot(file);
                map.put(file.getName(), snapshot);
            }
        }
        // The synchronized wrapper locks on itself, which is the lock replaceSnapshot takes to
        // make its remove and put one step.
        return Collections.synchronizedSortedMap(map);
    }

    public int registeredFieldCounts() {
        return registeredFieldTypes.size();
    }

    /**
     * Writes the registered fields as a array of JSON elements to out.
     * <p>
     * Writes [{},{}...,{}]
     * 
     * @param out The output Writer, which is not closed by this method.
     */
    public void exportRegisteredFieldTypes(Writer out) throws IOException {
        // The output is the collection's toString, so each element's text comes from
        // LuceneField.toString, joined by ", " inside square brackets.
        out.write(registeredFieldTypes.values().toString());
    }

    public void replaceSnapshot(String standbyDefaultSchemaName, String primaryDefaultSchemaName) {
        // A snapshot must exist under the standby name; it is re-pointed to the default schema
        // file and stored under the primary name, replacing whatever was there.
        synchronized (snapshots) {
            LuceneSnapshot standby = snapshots.remove(standbyDefaultSchemaName);
            standby.setPrimary(config);
            snapshots.put(primaryDefaultSchemaName, standby);
        }
    }

    public Set<String> getRegisteredFieldNames(boolean uppercase) {
        Set<String> ret = Collections.emptySet();
        if (registeredFieldTypes == null) {
            return ret;
        }
        ret = registeredFieldTypes.keySet();
        // true returns the registered keys as they are; false builds a new set of lowercased
        // names, where names differing only in case collapse into one.
        if (!uppercase) {
            Set<String> lcSet = new HashSet<>(ret.size());
            for (String key : ret) {
                lcSet.add(key.toLowerCase());
            }
            ret = lcSet;
        }
        return ret;
    }

}
