/*
 * Reads the engine's SAS metadata from a stream of UTF strings and links it into multi-orgs,
 * models and segment references. The stream holds a header line of metadata version and message
 * API name, an empty line, then four sections each ended by an empty string: model segments,
 * multi-orgs, segment references and fields, the last only logged. The constructor then routes
 * each variable-length segment reference either to the model segments it completes or to an MEH
 * segment of the multi-org whose key it names, builds the models, rebuilds every multi-org with
 * its models and segments, and lets multi-orgs with a blank champion inherit from their parent
 * key. The mixed-type comparators let a SegmentReference or a bare name serve as the search key
 * against stored objects.
 */
package com.ralnoro.finance.fraud.engine.sas.meta;

import com.google.common.collect.TreeMultimap;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageApiFactory;
import com.ralnoro.finance.fraud.transaction.Segment;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public final class SASMetadata {

    private static final Logger logger = Logger.getLogger(SASMetadata.class);

    /**
     * When the system property metadata.dumpFile is set, the constructor writes the raw stream to
     * that file and ends the process instead of loading.
     */
    private static final String dumpFile = System.getProperty("metadata.dumpFile");

    /**
     * Secondary order within each type and content-version group, so model segments sharing that
     * pair stay distinct when their model names differ ignoring case.
     */
    private static final Comparator<? super ModelSegment> modelNameComparator = new Comparator<ModelSegment>() {
        @Override
        public int compare(final ModelSegment ms1, final ModelSegment ms2) {
            return ms1.modelName.compareToIgnoreCase(ms2.modelName);
        }

    };

    /**
     * Accepts a SegmentReference or a ModelSegment on the left but always a ModelSegment on the
     * right, because TreeMap lookups pass the search key first and the stored key second; a
     * reference thus finds the model segments with the same type and, ignoring case, the same
     * content version.
     */
    private static final Comparator<? super Object> segmentTypeContentVersionComparator = new Comparator<Object>() {

        @Override
        public int compare(final Object o1, final Object o2) {
            ModelSegment ms2 = (ModelSegment)o2;
            if (o1 instanceof SegmentReference) {
                SegmentReference sr1 = (SegmentReference)o1;
                return compare(sr1.type, sr1.contentVersion, ms2);
            }
            ModelSegment ms1 = (ModelSegment)o1;
            return compare(ms1.type, ms1.contentVersion, ms2);
        }

        private int compare(final SegmentType type, final String version,
                final ModelSegment ms2) {
            int x = type.compareTo(ms2.type);
            if (x != 0)
                return x;
            return version.compareToIgnoreCase(ms2.contentVersion);
        }
    };

    /**
     * Arrays.binarySearch passes the array element first and the search key second, so o1 is a
     * stored MultiOrg and o2 the wanted name. Characters past the shorter length are compared with
     * a space, so trailing spaces do not matter: "Retail" matches "Retail  ", while "Retail"
     * against "RetailX" compares ' ' with 'X'.
     */
    public static final Comparator<Object> multiOrgComparator = new Comparator<Object>() {

        @Override
        public int compare(final Object o1, final Object o2) {
            final String s1 = ((MultiOrg)o1).name;
            final CharSequence s2 = (CharSequence)o2;
            final int len1 = s1.length();
            final int len2 = s2.length();
            final int len = Math.min(len1, len2);
            for (int i = 0; i < len; ++i) {
                final int x = Utils.compare(s1.charAt(i), s2.charAt(i));
                if (x != 0)
                    return x;
            }
            if (len1 > len) {
                for (int i = len; i < len1; ++i) {
                    final int x = Utils.compare(s1.charAt(i), ' ');
                    if (x != 0)
                        return x;
                }
            }
            else if (len2 > len) {
                for (int i = len; i < len2; ++i) {
                    final int x = Utils.compare(' ', s2.charAt(i));
                    if (x != 0)
                        return x;
                }
            }
            return 0;
        }

    };

    /**
     * Compares a reference's content version, or another multi-org's key, with the stored
     * multi-org's key, ignoring case; keys differing only in case therefore share one entry.
     */
    private static final Comparator<Object> multiOrgKeyComparator = new Comparator<Object>() {
        @Override
        public int compare(final Object o1, final Object o2) {
            final MultiOrg mo2 = (MultiOrg)o2;
            if (o1 instanceof SegmentReference) {
                final SegmentReference sr1 = (SegmentReference)o1;
                return sr1.contentVersion.compareToIgnoreCase(mo2.key);
            }
            final MultiOrg mo1 = (MultiOrg)o1;
            return mo1.key.compareToIgnoreCase(mo2.key);
        }
    };

    /**
     * Case-insensitive like the CASE_INSENSITIVE_ORDER map in constructModels, so binary search
     * agrees with the order of models.
     */
    private static final Comparator<Object> modelComparator = new Comparator<Object>() {
        @Override
        public int compare(final Object o1, final Object o2) {
            final String n1 = ((Model)o1).name;
            final String s2 = (String)o2;
            return n1.compareToIgnoreCase(s2);
        }
    };

    /**
     * Value order of the MEH segment multimap: a multi-org keeps at most one MEH segment per
     * segment type and MEH key field name (ignoring case), and TreeMultimap.put drops a later one
     * with the same pair.
     */
    private static final Comparator<Object> distinctMEHSegmentComparator = new Comparator<Object>() {
        @Override
        public int compare(final Object o1, final Object o2) {
            final MEHSegment seg2 = (MEHSegment)o2;
            if (o1 instanceof SegmentReference) {
                final SegmentReference sr1 = (SegmentReference)o1;
                return compare(sr1.type, sr1.mehKeyFieldName, seg2);
            }
            if (o1 instanceof ModelSegment) {
                final ModelSegment seg1 = (ModelSegment)o1;
                return compare(seg1.type, seg1.mehKeyFieldName, seg2);
            }
            final MEHSegment seg1 = (MEHSegment)o1;
            return compare(seg1.type, seg1.mehKeyFieldName, seg2);
        }

        private int compare(final SegmentType type, final String mehKeyFieldName, final MEHSegment seg2) {
            int x = type.compareTo(seg2.type);
            if (x == 0)
                return mehKeyFieldName.compareToIgnoreCase(seg2.mehKeyFieldName);
            return x;
        }
    };

    public final long metadataVersion;
    public final MessageAPIEncoding apie;

    public final int cqvLength;

    /**
     * Largest actualLen seen per segment type, indexed by SegmentType ordinal; a type with no
     * reference stays 0.
     */
    public final int[] segmentLengths;

    private final MultiOrg[] multiOrgs;
    /** The multi-orgs by key; Python scoring attaches its models to them. */
    public TreeMap<String, MultiOrg> multiOrgByKey;
    private final Map<Integer, MultiOrg> multiOrgIdMap = new HashMap<Integer, MultiOrg>();
    public final SegmentReference[] oseUsedSegments;
    final Model[] models;
    public final SegmentReference[] segmentRefs;
    final MEHDatabase database;
    /**
     * True when some managed segment is not covered by any model's MEH segments.
     */
    public final boolean extraWorkEnabled;

    private static final void dump(final DataInputStream is) throws IOException {
        final File f = new File(dumpFile);
        FileOutputStream os = new FileOutputStream(f);
        BufferedOutputStream bs = new BufferedOutputStream(os);
        OutputStreamWriter w = new OutputStreamWriter(bs, Encoding.ASCII.charset);
        // Counts empty strings, one per section end; five cover the header section and the four
        // list sections, after which the process exits with -1 without loading.
        for (int sections = 5; sections > 0; ) {
            final String s = is.readUTF();
            w.write(s);
            w.write("\n");
            if (s.isEmpty())
                --sections;
        }
        w.close();
        logger.info(f.getAbsolutePath() + " written");
        logger.fatal("metadata.dumpFile set, exiting");
        System.exit(-1);
    }

    public SASMetadata(final MEHDatabase db, final DataInputStream istream) throws IOException {
        database = db;
        // The dump check comes before any read, since dump consumes the stream.
        if (dumpFile != null)
            dump(istream);
        String csv = istream.readUTF();
        if (logger.isDebugEnabled())
            logger.debug(csv);
        String[] split = csv.split(",");
        // apie must be set here, before multi-orgs are parsed, because their split fields are
        // resolved through it.
        assert split.length == 2;
        metadataVersion = Long.parseLong(split[0]);
        apie = MessageApiEncodingFactory.getDefault().get(
                MessageApiFactory.getDefault().getMessageAPI(split[1]),
                Encoding.DEFAULT);

        csv = istream.readUTF();

        // The line after the header is expected to be empty, closing the header section.
        assert csv.isEmpty();
        // read the ModelSegments
        ModelSegment[] msegs = readModelSegments(istream);
        multiOrgs = constructMultiOrgs(istream);
        SegmentReference[] allSegmentRefs = readSegmentReferences(istream);
        // Field lines are read only to move past their section.
        slurpFields(istream);

        segmentLengths = constructSegmentLengths(allSegmentRefs);
        oseUsedSegments = getOseUsedSegmentReferences(allSegmentRefs);

        final TreeMultimap<Object, ModelSegment> modelSegmentsBySegmentTypeContentVersion =
            TreeMultimap.create(segmentTypeContentVersionComparator, modelNameComparator);
        for (final ModelSegment mseg : msegs)
            modelSegmentsBySegmentTypeContentVersion.put(mseg, mseg);
        final TreeMap<Object, MultiOrg> multiOrgsByMultiOrgKey =
            new TreeMap<Object, MultiOrg>(multiOrgKeyComparator);
        for (final MultiOrg multiOrg : multiOrgs)
            multiOrgsByMultiOrgKey.put(multiOrg, multiOrg);

        final TreeMultimap<MultiOrg, MEHSegment> mehSegmentsByMultiOrg =
            TreeMultimap.create(multiOrgKeyComparator, distinctMEHSegmentComparator);
        // segmentRefs must be assigned before getCQVLength and constructExtraWorkEnabledFlag,
        // which both read it.
        this.segmentRefs = filterUnmanaged(allSegmentRefs);
        cqvLength = getCQVLength();
        // Only variable-length references with a content version are routed. If the content
        // version names no multi-org key, every model segment with the same type and content
        // version takes this reference; otherwise, if the reference has an MEH key field, it
        // becomes an MEH segment of that multi-org built with the multi-org's rule package
        // version.
        for (final SegmentReference ref : allSegmentRefs)
            if (ref.type.hasVariableLength && !ref.contentVersion.isEmpty()) {
                final MultiOrg multiOrg = multiOrgsByMultiOrgKey.get(ref);
                if (multiOrg == null) {
                    boolean found = false;
                    for (final ModelSegment mseg :
                            modelSegmentsBySegmentTypeContentVersion.get((Object)ref)) {
                        mseg.reference = ref;
                        found = true;
                    }
                    assert found : ref;
                }
                else if (!ref.mehKeyFieldName.isEmpty()) {
                    // The table is picked by the first letter of the segment type's name, turned
                    // into an MEHTable.Type whose ordinal indexes db.tables; the assert allows
                    // only 'V'.
                    char tbl = ref.type.name().charAt(0);
                    assert tbl == 'V';
                    int t = MEHTable.Type.valueOf(tbl).ordinal();
                    final MEHTable mehTbl = db.tables[t];
                    final MEHSegment mehSeg =
                        new MEHSegment(apie.api, mehTbl, ref, multiOrg.rulePackageVersion);
                    mehSegmentsByMultiOrg.put(multiOrg, mehSeg);
                }
        }
        // Models must exist before the multi-orgs are rebuilt below, since the copying constructor
        // resolves model names through getModel.
        models = constructModels(db, msegs);

        final TreeMap<String, MultiOrg> multiOrgByKey = this.multiOrgByKey = new TreeMap<String, MultiOrg>();
        final int multiOrgCnt = multiOrgs.length;
        for (int i = 0; i < multiOrgCnt; ++i) {
            // Each parsed multi-org is replaced in place, keeping the name order of multiOrgs, and
            // the new object is indexed by id and by key; a repeated id or key keeps only the last
            // one.
            multiOrgs[i] = new MultiOrg(this, multiOrgs[i], mehSegmentsByMultiOrg);
            multiOrgIdMap.put(multiOrgs[i].id, multiOrgs[i]);
            multiOrgByKey.put(multiOrgs[i].key, multiOrgs[i]);
        }
        final MultiOrg[] multiOrgsHierarchy =
                multiOrgByKey.values().toArray(new MultiOrg[multiOrgByKey.size()]);
        // first is always the default
        for (int i = 1; i < multiOrgsHierarchy.length; ++i) {
            final MultiOrg curMulti = multiOrgsHierarchy[i];
            // Keys are visited in ascending string order, so a parent key, being a prefix, comes
            // before its children and has already inherited: "ABC" with a blank champion copies
            // from "AB", which may itself have copied from "A". Single-character keys are never
            // filled.
            if (curMulti.championModelName == null ||
                (curMulti.championModelName.length() == 0 && curMulti.key.length() > 1)) {
                // walks up the hierarchical tree looking for parents that
                // have values
                final String parentKey =
                        curMulti.key.substring(0, curMulti.key.length() - 1);
                final MultiOrg parent = multiOrgByKey.get(parentKey);
                if (parent != null) {
                    curMulti.championModelName    = parent.championModelName;
                    curMulti.championModel        = parent.championModel;
                    curMulti.challengerModelName  = parent.challengerModelName;
                    curMulti.challengerModel      = parent.challengerModel;
                    curMulti.challengePercentage  = parent.challengePercentage;
                    curMulti.splitFieldName       = parent.splitFieldName;
                    curMulti.splitField           = parent.splitField;
                }
                else
                    // without a parent this must be a tenant's root MultiOrg
                    assert curMulti.id == curMulti.tenantMultiOrgId;
            }
        }
        extraWorkEnabled = constructExtraWorkEnabledFlag();
    }

    /**
     * Keeps the largest actualLen per type across all references; for example, CQV references of
     * lengths 40 and 64 give 64.
     */
    private static int[] constructSegmentLengths(final SegmentReference[] refs) {
        final int[] rv = new int[SegmentType.SEGMENT_TYPE_COUNT];
        for (SegmentReference ref : refs)
            if (rv[ref.type.ordinal()] < ref.actualLen)
                rv[ref.type.ordinal()] = ref.actualLen;
        return rv;
    }

    /**
     * Throws AssertionError when no managed CQV reference exists, which aborts construction.
     */
    private int getCQVLength() {
        for (final SegmentReference ref : segmentRefs)
            if (ref.type == SegmentType.CQV)
                return ref.actualLen;
        throw new AssertionError("no CQV");
    }

    /**
     * Keeps one managed reference per segment type, the one with the largest actualLen; on equal
     * lengths the later one wins because the earlier is restored only when strictly longer. The
     * result is in SegmentType order.
     */
    private static SegmentReference[] filterUnmanaged(final SegmentReference[] refs) {
        final TreeMap<SegmentType, SegmentReference> map =
                new TreeMap<SegmentType, SegmentReference>();
        for (final SegmentReference ref : refs)
            if (ref.isManaged) {
                final SegmentReference prev = map.put(ref.type, ref);
                if (prev != null && prev.actualLen > ref.actualLen)
                    map.put(ref.type, prev);
            }
        return map.values().toArray(new SegmentReference[map.size()]);
    }

    /**
     * A managed segment counts as covered when some model has an MEH segment over the very same
     * Segment object, compared by identity. The first uncovered segment returns true; false means
     * all are covered, which includes having no managed references.
     */
    private boolean constructExtraWorkEnabledFlag() {
        SEGMENT_LOOP:
            for (final SegmentReference ref : segmentRefs) {
                final Segment s = ref.segment;
                for (final Model model : models)
                    for (final MEHSegment[] tsegs : model.segments)
                        for (final MEHSegment seg : tsegs)
                            if (seg.segment == s)
                                continue SEGMENT_LOOP;
                return true;
            }
        return false;
    }

    /**
     * Reads up to the empty string that ends the section, passing this metadata to each
     * SegmentReference.
     */
    private SegmentReference[] readSegmentReferences(final DataInputStream istream) throws IOException {
        final ArrayList<SegmentReference> list = new ArrayList<SegmentReference>();
        while (true) {
            final String csv = istream.readUTF();
            if (csv.isEmpty())
                break;
            list.add(new SegmentReference(this, csv));
        }
        return list.toArray(new SegmentReference[list.size()]);
    }

    private static SegmentReference[] getOseUsedSegmentReferences(final SegmentReference[] refs) {
        final ArrayList<SegmentReference> tmpRefs = new ArrayList<SegmentReference>(refs.length);
        for (final SegmentReference ref : refs)
            if (ref.oseUsage.required)
                tmpRefs.add(ref);
        return tmpRefs.toArray(new SegmentReference[tmpRefs.size()]);
    }

    private static void slurpFields(final DataInputStream istream) throws IOException {
        final boolean trace = logger.isTraceEnabled();
        while (true) {
            String csv = istream.readUTF();
            if (csv.isEmpty())
                break;
            if (trace)
                logger.trace(csv);
        }
    }

    /**
     * Parses lines up to the empty terminator and sorts the result by name, the array
     * getMultiOrgByName searches.
     */
    protected MultiOrg[] constructMultiOrgs(final DataInputStream istream) throws IOException {
        final ArrayList<MultiOrg> list = new ArrayList<MultiOrg>();
        while (true) {
            String csv = istream.readUTF();
            if (csv.isEmpty())
                break;
            list.add(new MultiOrg(this, csv));
        }
        final MultiOrg[] rv = list.toArray(new MultiOrg[list.size()]);
        Arrays.sort(rv);
        return rv;
    }

    /**
     * An empty section returns the shared empty array.
     */
    private ModelSegment[] readModelSegments(final DataInputStream istream) throws IOException {
        final ArrayList<ModelSegment> list = new ArrayList<ModelSegment>();
        while (true) {
            String csv = istream.readUTF();
            if (csv.isEmpty())
                break;
            list.add(new ModelSegment(csv));
        }
        final int cnt = list.size();
        return cnt == 0 ? ModelSegment.EMPTY_MODEL_SEGMENT_ARRAY :
                list.toArray(new ModelSegment[cnt]);
    }

    protected Model[] constructModels(final MEHDatabase db, final ModelSegment[] msegs) {
        // The overridden get creates and stores an empty list for an unknown name and returns null
        // for a null or blank name, so one call both registers a model name and fetches its list;
        // names differing only in case share one entry.
        final TreeMap<String, ArrayList<ModelSegment>> map =
                new TreeMap<String, ArrayList<ModelSegment>>(String.CASE_INSENSITIVE_ORDER) {
            @Override
            public ArrayList<ModelSegment> get(final Object key) {
                final String modelName = (String)key;
                if (modelName == null || modelName.isEmpty())
                    return null;
                ArrayList<ModelSegment> rv = super.get(modelName);
                if (rv == null) {
                    rv = new ArrayList<ModelSegment>();
                    put(modelName, rv);
                }
                return rv;
            }
        };
        for (final ModelSegment mseg : msegs) {
            if (mseg.modelName != null)
                map.get(mseg.modelName).add(mseg);
        }
        // Champion and challenger names are registered even without model segments, so getModel
        // can resolve them; such models are built from an empty list.
        for (final MultiOrg mo : multiOrgs) {
            map.get(mo.championModelName);
            map.get(mo.challengerModelName);
        }
        final int modelCnt = map.size();
        final Model[] rv = new Model[modelCnt];
        int i = 0;
        // Entries come out in case-insensitive name order, which getModel's binary search relies
        // on.
        for (final Map.Entry<String, ArrayList<ModelSegment>> e : map.entrySet())
            rv[i++] = new Model(db, apie.api, e.getKey(), e.getValue());
        return rv;
    }

    /**
     * Ignores trailing spaces in the name and returns null when no multi-org matches.
     */
    @CheckForNull public MultiOrg getMultiOrgByName(CharSequence name) {
        int idx = Arrays.binarySearch(multiOrgs, name, multiOrgComparator);
        return idx >= 0 ? multiOrgs[idx] : null;
    }

    public MultiOrg getMultiOrgById(final int id) {
        return multiOrgIdMap.get(id);
    }

    public MultiOrg[] getMultiOrgs() {
        return multiOrgs;
    }

    /**
     * A blank name gives null; a non-blank name that matches no model, ignoring case, throws
     * ConfigurationException.
     */
    @CheckForNull Model getModel(final String name) {
        if (name.isEmpty())
            return null;
        int x = Arrays.binarySearch(models, name, modelComparator);
        if (x >= 0)
            return models[x];
        throw new ConfigurationException(name + " not found");
    }
}
