/*
 * Keeps statistics for one named index inside a snapshot: document, field and term counts and disk
 * size, each -1 until a setter fills it in. It also holds per-field term counts and named scopes
 * in concurrent maps. The parent snapshot supplies the schema and the root directory, and both the
 * parent and the scopes are left out of JSON output.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import com.ralnoro.finance.fraud.txserver.index.stream.Scope;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class LuceneIndex {

    private static final long NA = -1;
    private String name;
    private int numDocuments;
    private int numFields;
    private int numTerms;
    private long diskSize;


    //parent snapshot
    @JsonIgnore
    private final LuceneSnapshot parent;

    // field terms
    private final ConcurrentHashMap<String, FieldTermCount> termCounts;

    @JsonIgnore
    private final ConcurrentHashMap<String, Scope> windows;


    public LuceneIndex(String name, LuceneSnapshot parent) {
        this.name = name;
        this.numTerms = (int) NA;
        this.numFields = (int) NA;
        this.numDocuments = (int) NA;
        this.diskSize = NA;
        this.parent = parent;
        this.termCounts = new ConcurrentHashMap<String, FieldTermCount>();
        this.windows = new ConcurrentHashMap<String, Scope>();
    }

    @JsonIgnore
    public LuceneSnapshot getParent() {
        return parent;
    }

    /**
     * Resolves to a child named after this index under the value of the parent snapshot's
     * getSchema(). The index and facet directories are built under it.
     */
    @JsonIgnore
    public File getIndexRootDir() {
        return new File(getParent().getSchema(), this.name);
    }


    public int getNumTerms() {
        return numTerms;
    }

    public void setNumTerms(int numTerms) {
        this.numTerms = numTerms;
    }


    public String getSchema() {
        return parent.getSchemaName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(long diskSize) {
        this.diskSize = diskSize;
    }


    /**
     * Sizes below 1024 bytes print in B, sizes below 51,200,000 bytes in whole kB, and larger
     * sizes in whole MB, using integer division. For example, 2048 gives "2kB", 60,000,000 gives
     * "57MB", and an unset size gives "-1B".
     */
    public String getDiskSizeDisplayName() {
        return normalizeSize(getDiskSize()) + normalizeUnit(getDiskSize());
    }


    public int getNumFields() {
        return numFields;
    }

    public void setNumFields(int numFields) {
        this.numFields = numFields;
    }

    public int getNumDocuments() {
        return numDocuments;
    }

    /**
     * When a scope named windowName is registered, its size replaces the whole-index count.
     * Otherwise, including when the name is null, the index total is returned.
     */
    public int getNumDocuments(String windowName) {
        int ret = getNumDocuments();
        if (windowName != null && windows.get(windowName) != null) {
            ret = windows.get(windowName).size();
        }

        return ret;
    }


    public void setNumDocuments(int numDocuments) {
        this.numDocuments = numDocuments;
    }


    private String normalizeUnit(long len) {
        if (len == 1) return "B";
        if (len < 1024) return "B";
        if (len < (1024 * 50000)) return "kB";
        return "MB";
    }


    private static String normalizeSize(long len) {
        if (len < 1024) return String.valueOf(len);
        if (len < (1024 * 50000)) return String.valueOf(len / 1024);
        return String.valueOf(len / (1024 * 1024));
    }


    /**
     * A later call for the same field replaces the earlier count.
     */
    public void add(String fld, FieldTermCount ftc) {
        this.termCounts.put(fld, ftc);
    }


    public FieldTermCount getTermCounts(String fld) {
        return this.termCounts.get(fld);
    }

    /**
     * Returns the live map, so callers see entries added later and can change its contents.
     */
    public Map<String, FieldTermCount> getTermCounts() {
        return this.termCounts;
    }


    /**
     * Scopes are keyed by name, so adding one with an existing name replaces it.
     */
    public void add(Scope scope) {
        this.windows.put(scope.getName(), scope);
    }


    public Scope getScope(String scopeName) {
        return this.windows.get(scopeName);
    }

    /**
     * Returns -1 when no scope has that name, the same value the other counts hold while unset.
     */
    public int getScopeSize(String scopeName) {
        int ret = -1;
        Scope scope = getScope(scopeName);
        if (scope != null)
            ret = scope.size();
        return ret;
    }
}
