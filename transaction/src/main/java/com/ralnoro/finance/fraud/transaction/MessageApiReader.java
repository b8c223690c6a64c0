/*
 * Turns MessageAPI definition XML into in-memory Api, Segment and Field descriptions, and from
 * those builds the transaction model's MessageAPI. Each concrete XmlReader parses the document
 * held in its url and returns an Api from read(). LegacyXmlReader reads a table layout and
 * attaches fields to segments by the first three letters of each field name. RichXmlReader reads
 * the ode-namespaced layout, including per-tenant addenda. The Api constructor makes itself the
 * owner of every segment, and toMessageAPI expands "##" template segments into numbered copies,
 * sorts them, and merges the tenant variants of tenant-dependent types before building the
 * MessageAPI.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.TenantField;
import com.ralnoro.finance.fraud.transaction.field.codec.Bits;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;
import com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

// *************************************************************************
// **************** Reads MessageAPI information from XML  *****************
// *************************************************************************
/**
 * Reads API as a series of XML files
 * 
 */
public abstract class MessageApiReader {

    public enum Consumer {
        AnalystTDR, AnalystGrid, Client, Consortium, Model, //
        ODE, OSE, Rules, TDR;
        /**
         * Maps a consumer name from the XML to a constant. It first strips all whitespace, so "USC
         * / ODE" becomes "USC/ODE" and maps to ODE, and "OSE Rules" becomes "OSERules" and maps to
         * OSE.
         */
        static Consumer valueFor(final String ss) {
            String s = ss.replaceAll("\\s+", "");
            if (s.equals("USC/J-OSE") || s.equals("USC/ODE")) s = "ODE";
            else if (s.equals("OSERules")) s = "OSE";
            else if (s.equals("TDR-Storage")) s = "AnalystTDR";
            else if (s.equals("OnDemandReturn")) s = "Client";

            // These two names are accepted but have no constant, so callers must handle a null
            // result.
            if (s.equals("AGS") || s.equals("OneBehindDataExit")) {
                // no Consumer constant for these
                return null;
            }
            // Any other name must match a constant exactly after whitespace removal; otherwise
            // valueOf throws IllegalArgumentException.
            return valueOf(s);
        }
    }

    public enum ConsumerType {
        r, R, s, S, u, U, W
    }

    public enum DbType {
        DB2, Oracle, Postgres, Teradata;
        /**
         * Cached once, so callers don't allocate a fresh copy on each values() call; its length
         * sizes every Field.dbtypes array.
         */
        static final DbType[] values = values();
    }

    public enum Producer {
        Alert, Analyst, Client, Model, ODE, OSE, Rules, USC
    }

    /**
     * The first letter of a template name ending in "##" selects a constant, and count is how many
     * numbered copies the template expands into. For example, "Z##" becomes the 16 segments Z00
     * through Z15.
     */
    static enum SegmentCount {
        I(34), L(8), O(34), V(34), Y(34), Z(16);
        public final int count;

        SegmentCount(final int cnt) {
            this.count = cnt;
        }
    }

    /**
     * Returns a new list in which each "##" template is replaced by its numbered copies, in input
     * order, and every other segment is kept as is.
     */
    static ArrayList<Segment> expand(final Collection<Segment> segs) {
        // The capacity is only an initial size guess; the list grows if more copies are added.
        final ArrayList<Segment> rv = new ArrayList<Segment>(//
                segs.size()
                        + SegmentCount.Z.count + SegmentCount.V.count + SegmentCount.L.count);
        for (final Segment seg : segs) {
            final String s = seg.name;
            if (s.endsWith("##")) {
                // A template whose first letter has no SegmentCount constant makes valueOf throw
                // IllegalArgumentException.
                final int cnt = SegmentCount.valueOf(s.substring(0, 1)).count;
                rv.addAll(seg.expand(cnt));
            } else rv.add(seg);
        }
        return rv;
    }

    /**
     * Passes null through, so optional text such as a missing label or initial value stays null in
     * copies. Every "##" is replaced, for example "i##_build_num" with "07" gives "i07_build_num".
     */
    static String replacePoundPound(final String s, final String replacement) {
        return s == null ? null : s.replaceAll("##", replacement);
    }

    /**
     * Uses getClass(), so log output is named after the concrete reader subclass rather than this
     * abstract class.
     */
    protected final Logger logger = Logger.getLogger(getClass());

    public Api api;

    /**
     * Captured once when the reader is created and passed as the timestamp of every Api it builds.
     */
    protected final Date dateTime = new Date();

    /**
     * One API version: its segment templates, the version string derived from the file's api id,
     * and the file name derived from that version.
     */
    public static class Api {
        private final String fileName;

        public List<Segment> segments;
        public String version;
        public final Date timestamp;
        /**
         * Only affects Segment.fileName, which prefixes tenant names when this is true.
         */
        public final boolean multiTenant;
        public boolean apiMode = false;

        /**
         * shorthand for {@code Api(api, timestamp, segs, false)}
         */
        Api(final String api, final Date timestamp, final List<Segment> segs) {
            this(api, timestamp, segs, false);
        }

        /**
         * Takes ownership of segs. The list is stored, not copied, and each segment's api
         * back-reference is set to this instance.
         */
        Api(final String api, final Date timestamp, //
                final List<Segment> segs, final boolean multiTenant) {
            // A six-digit id is split into dotted pairs, so "010203" becomes version "01.02.03"
            // and file name "01.02.03.xml". Any other string is used unchanged as the version.
            Matcher m = p.matcher(api);
            this.version = m.matches()
                    ? m.group(1) + "." + m.group(2) + "." + m.group(3) : api;
            this.fileName = this.version + ".xml";
            this.timestamp = timestamp;
            this.multiTenant = multiTenant;

            segments = segs;
            for (final Segment seg : segments) {
                // A segment may belong to only one Api. Passing one already owned by another Api
                // fails when assertions are enabled.
                assert seg.api == null : seg;
                seg.api = this;
            }
        }

        public String fileName() {
            return fileName;
        }

        /**
         * Return the Api as a MessageAPI object
         * 
         * @param apiMode If true, returns the Api as a MessageAPI object without segment-counter expansion
         *
         * @return the Api as a MessageAPI object
         */
        public final MessageAPI toMessageAPI(final boolean apiMode) {
            // Expand wildcard segments
            final ArrayList<Segment> rsegs = new ArrayList<Segment>(250);
            // The apiMode parameter, not the field of the same name, decides the expansion. In
            // normal mode "V##" gives V00 through V33; in api mode it gives only V00.
            for (final Segment seg : segments) {
                // In api mode, each "##" segment is kept as a single entry, its "00" instance.
                if (apiMode) {
                    if (seg.name.endsWith("##")) rsegs.addAll(seg.expand(1));
                    else rsegs.add(seg);
                    continue;
                }
                if (seg.name.endsWith("##")) {
                    final String s = seg.name.substring(0, 1);
                    // The count comes from the first letter of the name, exactly as in
                    // MessageApiReader.expand.
                    final int cnt = SegmentCount.valueOf(s).count;
                    rsegs.addAll(seg.expand(cnt));
                } else rsegs.add(seg);
            }

            // Convert to Segment objects. In case of multiOrg segments,
            // put all the variants in a TenantDependentSegment
            final int segCnt = rsegs.size();
            final ArrayList<com.ralnoro.finance.fraud.transaction.Segment> segs = new ArrayList<>(segCnt);
            // Sorting brings all tenant variants of a segment name next to each other, which the
            // grouping loop below depends on.
            Collections.sort(rsegs, Segment.byNameAndTenant);
            for (int s = 0; s < segCnt; s++) {
                final Segment rseg = rsegs.get(s);
                final SegmentType segType = SegmentType.valueOf(rseg.name);
                // For a tenant-dependent type the loop collects the run of entries sharing this
                // name. For the sorted names [A, A, B], s=0 finds ss=2, so entries 0 and 1 are
                // merged, and s is set to 1 so the loop's increment moves to B.
                if (segType.isTenantDependent) {
                    int ss = s + 1;
                    while (ss < segCnt && rsegs.get(ss).name.equals(rseg.name))
                        ss++;
                    segs.add(toSegment(rsegs, s, ss));
                    s = ss - 1;
                } else segs.add(rseg.toSegment());
            }
            // The MessageAPI keeps the sorted order, so segments appear by name rather than in
            // file order.
            return new MessageAPI(segs, version);
        }

        /**
         * Three two-digit groups: the version's major, minor and patch pairs.
         */
        static Pattern p = Pattern.compile("(\\d\\d)(\\d\\d)(\\d\\d)");

        /**
         * Builds one model segment from list entries b (inclusive) through e (exclusive), which
         * all share a name. A lone entry with no tenant is converted directly; otherwise every
         * entry must convert to a TenantSegment because of the cast.
         */
        private static com.ralnoro.finance.fraud.transaction.Segment toSegment(final ArrayList<Segment> list, //
                final int b, final int e) {
            // Single instance of tenant dependent segment
            if (b + 1 == e && list.get(b).tenant == null)
                return list.get(b).toSegment();

            // Keyed by tenant and by each multiOrg of that tenant, so a lookup by any org in the
            // tenant finds the same segment. The TreeMap keeps keys sorted.
            final TreeMap<String, TenantSegment> map = new TreeMap<>();
            for (int i = b; i < e; i++) {
                final Segment seg = list.get(i);
                final TenantSegment s = (TenantSegment) seg.toSegment();
                map.put(seg.tenant, s);
                // multiOrgs already includes the tenant itself, so that key is written twice with
                // the same value. If two tenants list the same org, the later entry in the list
                // wins.
                if (seg.multiOrgs != null)
                    for (final String mo : seg.multiOrgs)
                        map.put(mo, s);
            }
            final int len = map.size();
            // keySet and values of the same TreeMap iterate in the same key order, so index i of
            // multiOrgs pairs with index i of segs. For tenant "B" with members "A" and "C", all
            // three keys map to one segment.
            final String[] multiOrgs = map.keySet().toArray(new String[len]);
            final TenantSegment[] segs = map.values().toArray(new TenantSegment[len]);

            return new TenantDependentSegment(multiOrgs, segs);
        }
    }

    /**
     * One field definition as read from XML, before it becomes a model field in Segment.toSegment.
     * Copies made by replace share every collection with the original.
     */
    public static class Field implements Cloneable {
        /**
         * Captures the first run of digits in a format, ignoring any leading non-digits and
         * everything after.
         */
        private static final Pattern lengthPattern = Pattern//
                .compile("[^\\d]*(\\d+).*");

        public String alias;

        /**
         * String token arrays. Each row is a mutually exclusive set of restrictions on a tuple of segments. Each
         * element in the array consists of a [segment-name Sep field-name Sep field-value] token list. Example:[ "NX2 |
         * T_sig_make_all_ind | Y", "NX2 | T_bus_lded_ind | Y"]
         */
        public ArrayList<String[]> allowed = new ArrayList<String[]>();

        public boolean binary;
        public int buildId;
        public TreeSet<Consumer> consumers = new TreeSet<Consumer>();
        public String desc;
        public String name;

        public String label;
        public String type; // see SegmentRules
        public String format;
        public String informat;
        /** null if this field has no default initial value; the fixed string if it does */
        public String initialValue = null;
        public String exampleValue;
        public boolean nonNull;

        /** if non-empty, the database type name when its the only possibility */
        public String dbtype = "";
        /** per-database type names, indexed by {@code DbType.ordinal()}; null where not given */
        public String[] dbtypes = new String[DbType.values.length];

        public boolean locked;

        public TreeMap<String, String> enumeratedValues;

        public String toolTipKey;

        /** null if there's no value to be masked in this field; an empty string if it should not be masked; the fixed
         * string if it should be */
        public String printCloak;

        /** null if there's no value to be masked in this field; an empty string if it should not be masked; the fixed
         * string if it should be */
        public String fieldCloak;

        public TreeSet<Producer> producers = new TreeSet<Producer>();
        public Segment seg;
        public int offset;

        public boolean widenForUtf8;

        /**
         * LegacyXmlReader.read uses this to give such fields their segment's id as the initial
         * value.
         */
        public boolean isSegmentIdVersionField() {
            return name.endsWith("_seg_id_version");
        }

        /**
         * Keeps binary true only for the two field names below and clears it for all others; a
         * false flag is never changed.
         */
        void fixupBinaryFlag() {
            // only these fields keep the binary flag
            if (this.binary //
                    && !this.name.equals("rrf_rule_data")
                    && !this.name.equals("srp_rule_overtime"))
                this.binary = false;
        }

        /**
         * Must run on a field that is not yet locked. It only ever sets locked to true, and only
         * when the initial value is non-empty and the name matches one of the patterns below.
         */
        void deriveLockedFlag() {
            assert !locked : this;

            // The nested else-if chain belongs to the inner if. A name like "abc_seg_id_version"
            // with an initial value is locked, while the same name with an empty initial value is
            // not.
            if (initialValue != null && !initialValue.isEmpty()) if (name.matches("^..._seg_id_version$"))
                locked = true;
            else if (name.equals("smh_msg_version"))//
                locked = true;
            else if (name.matches("^[io](\\d\\d|##)_variable_data_length$"))//
                locked = true;
            else if (name.matches("^[io](\\d\\d|##)_build_num$"))//
                locked = true;
        }

        /** the xml provides "Character" but we refer to everything else as "Text" */
        void fixupType() {
            // A null type and any type other than "Character" are left unchanged.
            if (type != null && type.equals("Character")) type = "Text";
        }

        /**
         * Makes a copy for one numbered instance of a template segment. The copy points at the new
         * segment, and its five text fields have "##" replaced.
         */
        Field replace(final Segment segment, final String replacement) {
            try {
                // Object.clone is shallow, so allowed, consumers, producers, dbtypes and
                // enumeratedValues stay shared with the template.
                final Field rv = (Field) clone();
                rv.seg = segment;
                rv.name = replacePoundPound(name, replacement);
                rv.label = replacePoundPound(label, replacement);
                rv.desc = replacePoundPound(desc, replacement);
                rv.initialValue = replacePoundPound(initialValue, replacement);
                rv.exampleValue = replacePoundPound(exampleValue, replacement);
                return rv;
            } catch (final CloneNotSupportedException e) {
                throw new AssertionError(e.toString());
            }
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Returns the first number in the format. For example, "Bits4." gives 4 and "12.2" gives
         * 12. A format with no digit throws IllegalArgumentException.
         */
        public int length() {
            final Matcher m = lengthPattern.matcher(format);
            if (!m.matches()) throw new IllegalArgumentException(format);
            return Integer.parseInt(m.group(1));
        }
    }

    /**
     * Reads the table-form XML, where segments and fields are listed in flat
     * FCM_SEGMENT_DEFINITION and FCM_FIELD_DEFINITION elements.
     */
    public static class LegacyXmlReader extends XmlReader {

        public LegacyXmlReader(final URL url) {
            super(url);
        }

        @Override
        public Api read() throws SAXException, IOException,
                                ParserConfigurationException,
                                XPathExpressionException {
            Document doc = parse();

            // Ensure document root is key element type
            Element e = (Element) xpath.evaluate("/TABLE/FCM_API_VERSION", //
                    doc, XPathConstants.NODE);
            // A document without this root element is not this layout, so null tells the caller to
            // try another reader.
            if (e == null) return null;

            version = getTextByTag(e, "version");
            this.alias = getTextByTag(e, "alias");

            // An alias points to another classpath resource that holds the real definition. Only
            // the version is read again from it, so aliases are not followed further.
            if (alias != null) { // redirect
                final String a = alias.endsWith(".xml") ? alias : alias + ".xml";
                final String b = a.startsWith("/") ? a : "/" + a;
                // Reassigning url makes this reader read the alias target from now on, including
                // in later parse calls. "v1" becomes "/v1.xml", and "/v1.xml" is kept as is.
                this.url = LegacyXmlReader.class.getResource(b);
                doc = parse();
                e = (Element) xpath.evaluate("/TABLE/FCM_API_VERSION", //
                        doc, XPathConstants.NODE);
                version = getTextByTag(e, "version");
            }

            List<Segment> xs = readSegments(doc);
            List<Field> xf = readFields(doc);

            HashMap<String, Segment> segsByNm = new HashMap<>();
            for (final Segment seg : xs) {
                // Segment names are upper-cased so that they match the upper-cased field-name
                // prefixes used in the lookup below.
                seg.name = seg.name.toUpperCase();
                segsByNm.put(seg.name, seg);
            }
            for (final Field field : xf) {
                // The first three characters of a field name choose its segment, so "abc_amount"
                // goes to segment "ABC". A name shorter than three characters throws
                // StringIndexOutOfBoundsException.
                String nm = field.name.substring(0, 3).toUpperCase();
                Segment seg = segsByNm.get(nm);
                if (seg == null)
                    throw new ConfigurationException(
                            url + " has no segment for field " + field.name);
                // The segment id version field always gets the segment's id as its initial value,
                // even when the XML gave none.
                if (field.isSegmentIdVersionField())
                    field.initialValue = seg.id;
                seg.fields.add(field);
            }

            // The result is also stored in the inherited api field, unlike RichXmlReader.read.
            api = new Api(version, dateTime, xs);
            return api;
        }

        /**
         * Returns one Field per FCM_FIELD_DEFINITION element, in document order, with only name,
         * offset and format filled in.
         */
        List<Field> readFields(final Document doc) throws XPathExpressionException {
            List<Field> rv = new ArrayList<>();

            // Parse file to extract fields

            NodeList nodeList = (NodeList) xpath.evaluate("/TABLE/FCM_FIELD_DEFINITION", //
                    doc, XPathConstants.NODESET);
            int e = nodeList.getLength();
            for (int n = 0; n < e; n++) {
                Node node = nodeList.item(n);

                // These defaults are what the asserts below check, so a definition missing its
                // position or format fails there when assertions are enabled.
                String name = "";
                String format = null;
                int offset = -1;
                boolean bits = false;

                // Iterate the element children
                for (Node child = node.getFirstChild(); child != null; //
                child = child.getNextSibling()) {
                    if (child.getNodeType() != Node.ELEMENT_NODE) continue;

                    Element ce = (Element) child;
                    String s = ce.getTextContent();
                    switch (ce.getTagName()) {
                        case "field_name":
                            name = s;
                            break;
                        case "field_starting_pos":
                            offset = Integer.parseInt(s);
                            break;
                        case "sas_format":
                            format = s;
                            break;
                        case "for_bit_data":
                            bits = "1".equals(s);
                            break;
                        default:
                            // This reader is strict about field tags: an unknown child element
                            // stops the whole read, whereas unknown segment tags are only logged.
                            throw new ConfigurationException(ce.toString());
                    }
                }
                assert name != null;
                assert offset >= 0;
                assert format != null;

                if (bits) { // bit data uses the Bits format of the same width
                    final FieldCodec f = FieldCodecs.get(format);
                    format = Bits.class.getSimpleName() + f.w + ".";
                }

                final Field f = new Field();
                f.name = name;
                f.offset = offset;
                f.format = format;
                rv.add(f);
            }
            return rv;
        }

        /**
         * Returns one Segment per FCM_SEGMENT_DEFINITION, in document order, with name and id set
         * and no fields yet.
         */
        List<Segment> readSegments(final Document doc)
                throws XPathExpressionException {
            ArrayList<Segment> rv = new ArrayList<>();

            // Parse file to extract segments

            NodeList nodeList = (NodeList) xpath.evaluate("/TABLE/FCM_SEGMENT_DEFINITION", //
                    doc, XPathConstants.NODESET);
            int e = nodeList.getLength();
            for (int n = 0; n < e; n++) {
                Node node = nodeList.item(n);

                String name = "";
                String id = "";

                // Iterate the element children
                for (Node child = node.getFirstChild(); child != null; //
                child = child.getNextSibling()) {
                    if (child.getNodeType() != Node.ELEMENT_NODE) continue;

                    Element ce = (Element) child;
                    String s = ce.getTextContent();
                    switch (ce.getTagName()) {
                        case "segment_acronym":
                            name = s;
                            break;

                        case "segment_id_version":
                            id = s;
                            // Ids are normalised to eight characters by zero-padding the number,
                            // so "42" becomes "00000042". Segment.fileName depends on this length.
                            // A non-numeric id that isn't eight long throws NumberFormatException.
                            if (id.length() != 8)
                                id = String.format("%08d", Integer.parseInt(id));
                            break;

                        case "segment_sort_order":
                            break;

                        default:
                            logger.warn("Unsupported " + node.getNodeName() + " element: " + ce.getTagName());
                    }
                }

                Segment seg = new Segment(name);
                seg.id = id;
                rv.add(seg);
            }
            return rv;
        }
    }

    /**
     * Reads the ode-namespaced XML, either a full api document or an api-addendum with per-tenant
     * segments.
     */
    public static class RichXmlReader extends XmlReader {

        public RichXmlReader(final URL url) {
            super(url);
            // Every parse by this reader tries to validate against this classpath schema. If the
            // schema can't be loaded, parsing goes on without validation.
            setSchema(MessageApiReader.class.getResource("/ode.xsd"));
        }

        /**
         * Lists, in document order, the names of top-level segments that are neither in the skip
         * list below nor SegmentType constants. Each call parses the document again.
         */
        public List<String> getCustomSegmentsNames() {
            final List<String> names = new ArrayList<>();
            try {
                final Document doc = parse();

                final Element ctx = (Element) xpath.evaluate("/ode:api", //
                        doc, XPathConstants.NODE);
                // the legacy table form (read by LegacyXmlReader, as XmlMessageApiFactory does) has no custom segments
                if (ctx == null) return names;
                final NodeList nodeList = (NodeList) xpath.evaluate("ode:segment", ctx, XPathConstants.NODESET);
                final int e = nodeList.getLength();
                for (int n = 0; n < e; n++) {
                    final Node node = nodeList.item(n);
                    final String name = node.getAttributes().getNamedItem("name").getTextContent();
                    // Templates and a few fixed names are excluded outright, even if SegmentType
                    // has no constant for them.
                    if (name.equals("I##")
                        || name.equals("V##")
                        || name.equals("O##")
                        || name.equals("L##")
                        || name.equals("Z##")
                        || name.equals("CQF")
                        || name.equals("RHX")
                        || name.equals("WAX")
                        || name.equals("RUX")
                        || name.equals("ZZZ"))
                        continue;

                    // Names without a SegmentType constant are custom segments
                    try {
                        // The call is made only for its exception: a name that resolves is a known
                        // type and is skipped.
                        SegmentType.valueOf(name);
                    } catch (final IllegalArgumentException ex) {
                        names.add(name);
                    }
                }
            } catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException e) {
                // Checked parse and XPath failures become unchecked, so callers don't need to
                // declare them.
                throw new RuntimeException("An error occured opening " + url, e);
            }
            return names;
        }

        /**
         * may return null if there's no 'api' or 'api-addendum' element
         */
        @Override
        @CheckForNull
        public Api read() throws SAXException, IOException,
                                ParserConfigurationException,
                                XPathExpressionException {
            // Tries the two root forms in turn. The full api form takes precedence, and the
            // addendum form is read only when no api root exists.
            Document doc = parse();

            // Ensure document root is key element type
            Element ctx = (Element) xpath.evaluate("/ode:api", //
                    doc, XPathConstants.NODE);
            if (ctx != null) {
                version = getTextByTag(ctx, "version");
                List<Segment> segs = readSegments(ctx);
                return new Api(version, dateTime, segs);
            }
            // An addendum may group segments under tenant elements. When it has none, its direct
            // segment children are read as untenanted segments instead.
            ctx = (Element) xpath.evaluate("/ode:api-addendum", doc, XPathConstants.NODE);
            if (ctx != null) {
                version = getTextByTag(ctx, "version");
                List<Segment> segs = readTenants(ctx);
                if (segs.isEmpty()) segs = readSegments(ctx);
                return new Api(version, dateTime, segs);
            }
            return null;
        }

        /**
         * Returns the value of the multiOrg attribute, or null when there is none. Every other
         * attribute is logged and ignored.
         */
        private String readMultiOrg(final Node ctx) {
            final NamedNodeMap attrs = ctx.getAttributes();
            String rv = null;
            final int ae = attrs.getLength();
            for (int a = 0; a < ae; a++) {
                final Attr attr = (Attr) attrs.item(a);
                switch (attr.getNodeName()) {
                    case "multiOrg":
                        rv = attr.getValue();
                        break;

                    default:
                        logger.warn("Unsupported attribute: " + attr);
                }
            }
            return rv;
        }

        /**
         * Reads the segments of one tenant element and tags each with that tenant and the sorted
         * list of all its orgs.
         */
        private List<Segment> readTenantSegments(final Node ctx)
                throws XPathExpressionException {
            final ArrayList<String> mos = new ArrayList<String>();
            final String tenant = readMultiOrg(ctx);
            // The tenant's own org goes into the list so that TenantDependentSegment maps it as
            // well as the members.
            mos.add(tenant);

            NodeList nodeList = (NodeList) xpath.evaluate("ode:member", //
                    ctx, XPathConstants.NODESET);
            int e = nodeList.getLength();
            for (int n = 0; n < e; n++) {
                Node node = nodeList.item(n);
                mos.add(readMultiOrg(node));
            }
            // Sorted so the orgs are in a fixed order. For tenant "B" with members "C" and "A",
            // moa is ["A", "B", "C"].
            final String[] moa = mos.toArray(new String[mos.size()]);
            Arrays.sort(moa);

            List<Segment> segs = readSegments(ctx);
            for (final Segment seg : segs) {
                // All segments of the tenant share the same array instance.
                seg.tenant = tenant;
                seg.multiOrgs = moa;
            }
            return segs;
        }

        /**
         * Return a list of segments for all tenants
         */
        private List<Segment> readTenants(final Node ctx)
                throws XPathExpressionException {
            // Concatenates the segments of every tenant in document order. Sorting and grouping
            // happen later in Api.toMessageAPI.
            ArrayList<Segment> rv = new ArrayList<Segment>();

            NodeList nodeList = (NodeList) xpath.evaluate("ode:tenant", //
                    ctx, XPathConstants.NODESET);
            int e = nodeList.getLength();
            for (int n = 0; n < e; n++) {
                Node node = nodeList.item(n);
                rv.addAll(readTenantSegments(node));
            }
            return rv;
        }

        /**
         * Builds a segment from one ode:segment element: its attributes, its producers, its label
         * and, in document order, its fields.
         */
        private Segment newSegment(final Node node) {
            final NamedNodeMap attrs = node.getAttributes();

            // The name attribute is required; it is read before the loop so the Segment can be
            // constructed first.
            final String name = attrs.getNamedItem("name").getTextContent();
            final Segment rv = new Segment(name);
            // Extract segment attributes
            final int ae = attrs.getLength();
            for (int a = 0; a < ae; a++) {
                final Attr attr = (Attr) attrs.item(a);
                switch (attr.getNodeName()) {
                    case "name":
                    case "xml:base":
                    case "xmlns":
                    case "xmlns:xsi":
                    case "xsi:schemaLocation":
                        break;

                    case "id":
                        rv.id = attr.getValue();
                        break;

                    case "buildId":
                        rv.buildId = Integer.parseInt(attr.getValue());
                        break;
                    default:
                        logger.warn("Unsupported segment attribute: " + attr);
                        break;
                }
            }

            // Extract child elements
            for (Node child = node.getFirstChild(); child != null; //
            child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;

                switch (child.getNodeName()) {
                    // these are currently ignored:
                    case "deprecated":
                    case "help":
                    case "description": // definitional description
                    case "allowed":
                    case "required":
                        break;

                    case "producers":
                        final String s = child.getTextContent().trim();
                        // Producers are a whitespace-separated list, so "Client Model" adds two.
                        // An unknown name makes Producer.valueOf throw IllegalArgumentException.
                        for (final String ss : s.split("\\s+"))
                            rv.producers.add(Producer.valueOf(ss));
                        break;
                    case "label":
                        rv.label = child.getTextContent();
                        break;
                    case "field":
                        rv.fields.add(newField(child));
                        break;
                    default:
                        logger.warn("Unsupported segment element: " + child.getNodeName());
                }
            }
            return rv;
        }

        /**
         * Reads only the direct ode:segment children of ctx, in document order.
         */
        List<Segment> readSegments(final Node ctx) throws XPathExpressionException {
            ArrayList<Segment> rv = new ArrayList<Segment>();

            // Parse file to extract segments
            NodeList nodeList = (NodeList) xpath.evaluate("ode:segment", //
                    ctx, XPathConstants.NODESET);
            int e = nodeList.getLength();
            for (int n = 0; n < e; n++) {
                Node node = nodeList.item(n);
                rv.add(newSegment(node));
            }
            return rv;
        }

        /**
         * Copies a dbtype element's attributes onto the field. value sets the single dbtype, and
         * each database attribute fills that database's slot by DbType ordinal. Any other
         * attribute is ignored without a warning.
         */
        private static void dbtypes(final Field f, final Node child) {
            // <dbtype value="varchar" db2="varchar" oracle="varchar2" postgres="varchar"
            // teradata="varchar"/>
            final NamedNodeMap attrs = child.getAttributes();
            final int e = attrs.getLength();
            for (int a = 0; a < e; a++) {
                final Node node = attrs.item(a);
                final String val = node.getTextContent();
                switch (node.getNodeName()) {
                    case "value":
                        f.dbtype = val;
                        break;
                    case "db2":
                        f.dbtypes[DbType.DB2.ordinal()] = val;
                        break;
                    case "oracle":
                        f.dbtypes[DbType.Oracle.ordinal()] = val;
                        break;
                    case "postgres":
                        f.dbtypes[DbType.Postgres.ordinal()] = val;
                        break;
                    case "teradata":
                        f.dbtypes[DbType.Teradata.ordinal()] = val;
                        break;
                }
            }
        }

        /**
         * Adds one value/label pair to the field's enumerated values. The label is null when there
         * is no label child, and a repeated value replaces the earlier label.
         */
        private void enumeration(final Field f, final Node node) {
            // <enumeration value="A"/>
            final NamedNodeMap attrs = node.getAttributes();
            String value = null;
            final int e = attrs.getLength();
            for (int a = 0; a < e; a++) {
                final Node attr = attrs.item(a);
                final String nodeVal = attr.getTextContent();
                switch (attr.getNodeName()) {
                    case "value":
                        value = nodeVal;
                        break;
                    default:
                        logger.warn("Unsupported field attribute: " + attr);
                        break;
                }
            }

            // A missing value attribute is caught only when assertions are enabled; otherwise null
            // is used as the map key.
            assert value != null : node.getTextContent();

            String label = null;
            for (Node child = node.getFirstChild(); //
                    child != null; //
                    child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;

                switch (child.getNodeName()) {
                    case "label":
                        label = child.getTextContent();
                        break;
                    default:
                        logger.warn("Unsupported " + node.getNodeName() + " element: " + child.getNodeName());
                }
            }
            // The map is created on first use, so a field without enumerations keeps a null map,
            // and several enumeratedValue elements add to one map.
            if (f.enumeratedValues == null) f.enumeratedValues = new TreeMap<>();
            f.enumeratedValues.put(value, label);
        }

        /**
         * tag &lt;enumeratedValue&gt;
         */
        private void enumeratedValue(final Field f, final Node node) {
            // Only enumeration children are read; other elements are logged and skipped.
            for (Node child = node.getFirstChild(); //
                    child != null; //
                    child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;

                switch (child.getNodeName()) {
                    case "enumeration":
                        enumeration(f, child);
                        break;
                    default:
                        logger.warn("Unsupported " + node.getNodeName() + " element: " + child.getNodeName());
                }
            }
        }

        /**
         * Builds a Field from one ode:field element. Attributes are read first and child elements
         * second.
         */
        private Field newField(final Node e) {
            Field rv = new Field();

            // Extract field attributes
            final NamedNodeMap attrs = e.getAttributes();
            final int ae = attrs.getLength();
            for (int a = 0; a < ae; a++) {
                final Node attr = attrs.item(a);
                switch (attr.getNodeName()) {
                    case "name":
                        rv.name = attr.getTextContent();
                        break;
                    case "type":
                        rv.type = attr.getTextContent();
                        break;
                    case "offset":
                        rv.offset = Integer.parseInt(attr.getTextContent());
                        break;
                    case "nonNull":
                        rv.nonNull = Boolean.parseBoolean(attr.getTextContent());
                        break;
                    case "format":
                        rv.format = attr.getTextContent();
                        break;
                    case "informat":
                        rv.informat = attr.getTextContent();
                        break;
                    case "printCloak":
                        rv.printCloak = attr.getTextContent();
                        break;
                    case "fieldCloak":
                        rv.fieldCloak = attr.getTextContent();
                        break;
                    case "toolTipKey":
                        rv.toolTipKey = attr.getTextContent();
                        break;
                    case "binary":
                        rv.binary = Boolean.parseBoolean(attr.getTextContent());
                        break;
                    case "widenForUtf8":
                        rv.widenForUtf8 = Boolean.parseBoolean(attr.getTextContent());
                        break;
                    case "buildId":
                        rv.buildId = Integer.parseInt(attr.getTextContent());
                        break;
                    case "locked":
                        rv.locked = Boolean.parseBoolean(attr.getTextContent());
                        break;

                    // ignored attributes
                    case "lengthField":
                    case "minimumValue":
                    case "maximumValue":
                        break;

                    default:
                        logger.warn("Unsupported field attribute: " + attr);
                }
            }
            // This runs after all attributes are read, so it works whatever the order of the
            // binary and format attributes. The original format must still be known to
            // FieldCodecs.
            if (rv.binary) { // Adjust W->Bits
                final FieldCodec f = FieldCodecs.get(rv.format);
                rv.format = Bits.class.getSimpleName() + f.w + '.';
            }

            // Extract field elements
            for (Node child = e.getFirstChild(); child != null; //
            child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;
                switch (child.getNodeName()) {
                    // these are currently ignored:
                    case "allowed":
                    case "consumers":
                    case "deprecated":
                    case "help":
                    case "producers":
                    case "required":
                        break;

                    // data definition
                    case "description":
                        // Description and label are trimmed, while alias, initialValue and
                        // exampleValue keep their exact text, including whitespace.
                        rv.desc = child.getTextContent().trim();
                        break;
                    case "label":
                        rv.label = child.getTextContent().trim();
                        break;
                    case "alias":
                        rv.alias = child.getTextContent();
                        break;

                    // data specification
                    case "initialValue":
                        rv.initialValue = child.getTextContent();
                        break;
                    case "exampleValue":
                        rv.exampleValue = child.getTextContent();
                        break;
                    case "enumeratedValue":
                        enumeratedValue(rv, child);
                        break;
                    case "dbtype":
                        dbtypes(rv, child);
                        break;

                    default:
                        logger.warn("Unsupported field element: " + child.getNodeName());
                }
            }
            return rv;
        }
    }

    /**
     * A segment definition as read from XML. A name ending in "##" is a template that expand turns
     * into numbered copies.
     */
    public static class Segment implements Cloneable {
        /**
         * Orders by name, and orders distinct segments with the same name by tenant. Both tenants
         * must then be non-null. This is the order that Api.toMessageAPI's grouping relies on.
         */
        public static final Comparator<Segment> byNameAndTenant =
                                                                new Comparator<Segment>() {
                                                                    @Override
                                                                    public int compare(final Segment o1,
                                                                            final Segment o2) {
                                                                        int x = o1.name.compareTo(o2.name);
                                                                        if (x == 0 && o1 != o2)
                                                                            x = o1.tenant.compareTo(o2.tenant);
                                                                        return x;
                                                                    }
                                                                };

        /**
         * Orders by the position of the segment's type in SegmentType, then by name. A name like
         * "Z##" is typed as "Z00", so it ties with Z00 by ordinal and then sorts before it by
         * name, because '#' comes before '0'.
         */
        public static final Comparator<Segment> bySegmentTypeOrdinalAndName =
                                                                            new Comparator<Segment>() {
                                                                                private SegmentType segmentType(
                                                                                        final String nm) {
                                                                                    final String s =
                                                                                                   nm.endsWith("##")
                                                                                                           ? nm.charAt(
                                                                                                                   0)
                                                                                                                   + "00"
                                                                                                           : nm;
                                                                                    return SegmentType.valueOf(s);
                                                                                }

                                                                                @Override
                                                                                public int compare(final Segment s1,
                                                                                        final Segment s2) {
                                                                                    final SegmentType t1 =
                                                                                                         segmentType(
                                                                                                                 s1.name);
                                                                                    final SegmentType t2 =
                                                                                                         segmentType(
                                                                                                                 s2.name);
                                                                                    final int x = Integer.compare(
                                                                                            t1.ordinal(),
                                                                                            t2.ordinal());
                                                                                    if (x == 0) return s1.name
                                                                                            .compareTo(s2.name);
                                                                                    return x;
                                                                                }
                                                                            };

        /**
         * Owning Api, set by the Api constructor. fileName needs it.
         */
        public Api api;

        public int buildId;

        public String id;

        public String label;
        /**
         * null if this is multi-tenant or 'legacy' segment; else the tenant's main {@code multiOrg}
         */
        public String tenant;
        /**
         * null if there are no {@code multiOrg} elements; else the sorted list of the tenant's {@code multiOrg}
         * values, including the tenant itself.
         */
        public String[] multiOrgs;
        public String name;

        public TreeSet<Producer> producers = new TreeSet<Producer>();
        public ArrayList<String[]> restrictions = new ArrayList<String[]>();

        public ArrayList<Field> fields = new ArrayList<Field>();
        /**
         * Indexed by Consumer ordinal through setUsage; a null entry means no usage was recorded
         * for that consumer.
         */
        public ConsumerType[] consumers =
                                        new ConsumerType[Consumer.values().length];

        public String fieldAliasPrefix;

        Segment(final String name) {
            this.name = name;
        }

        /**
         * Equality and hashCode use only the name, so tenant variants of one segment are equal and
         * collapse to one entry in hash-based sets and maps.
         */
        @Override
        public boolean equals(final Object o) {
            return name.equals(((Segment) o).name);
        }

        /**
         * Makes cnt copies with "##" replaced by "00", "01" and so on. For example, cnt 3 gives
         * "L00", "L01" and "L02" from "L##".
         */
        public ArrayList<Segment> expand(final int cnt) {
            final ArrayList<Segment> rv = new ArrayList<Segment>(cnt);
            for (int i = 0; i < cnt; i++)
                rv.add(replace(String.format("%02d", i)));
            return rv;
        }

        /**
         * True only for tenant-dependent types, and only for the variable-data-length or
         * build-number fields in the patterns below. For example, "i03_build_num" matches, while
         * "v03_execution_build_num" does not, because that pattern allows only i and o.
         */
        private boolean isTenantField(final SegmentType type, final String fieldName) {
            if (!type.isTenantDependent) return false;

            if (fieldName.matches("^[ivo](\\d\\d|##)_variable_data_length$"))
                return true;
            if (fieldName.matches("^[ivo](\\d\\d|##)_build_num$"))
                return true;
            if (fieldName.matches("^[io](\\d\\d|##)_execution_build_num$"))
                return true;

            return false;
        }

        /**
         * Converts this definition into the model segment. The name must be a SegmentType
         * constant, so a "##" template must be expanded first.
         */
        public com.ralnoro.finance.fraud.transaction.Segment toSegment() {
            final int fieldCnt = fields.size();
            final com.ralnoro.finance.fraud.transaction.field.Field[] f =
                                                                    new com.ralnoro.finance.fraud.transaction.field.Field[fieldCnt];
            final SegmentType type = SegmentType.valueOf(name);
            for (int i = 0; i < fieldCnt; i++) {
                final Field field = fields.get(i);
                // The codec is chosen by the format text, so the "Bits" formats produced by the
                // readers select a Bits codec.
                final FieldCodec codec = FieldCodecs.get(field.format);
                // A field with its own buildId, or a tenant field of a tenant-dependent type,
                // becomes a TenantField carrying the segment's multiOrgs. Every other field
                // becomes a plain Field.
                if (field.buildId > 0 || isTenantField(type, field.name)) f[i] =
                                                                                new TenantField(type, field.offset, field.name, //
                                                                                        codec, //
                                                                                        field.initialValue, field.alias, field.locked, //
                                                                                        field.buildId, multiOrgs);

                else
                    f[i] =
                         new com.ralnoro.finance.fraud.transaction.field.Field(type, //
                                 field.offset, field.name, codec, field.initialValue, field.locked);
            }
            // A segment with a positive buildId becomes a TenantSegment. Api.toSegment relies on
            // this when it casts tenant variants.
            if (buildId > 0) return new TenantSegment(id, type, f, buildId);
            return new com.ralnoro.finance.fraud.transaction.Segment(id, type, f);
        }

        /**
         * Builds a file name from the name, the last two characters of the eight-character id and,
         * for multi-tenant APIs, the tenant. For example, name "Z##" with id "12345678" gives
         * "ZXX-78.xml", and tenant "North East" adds the prefix "North_East-".
         */
        public String fileName() {
            assert id != null && !id.isEmpty() : name;
            assert id.length() == 8 : name;
            final String v = "-" + id.substring(id.length() - 2);
            String m = "";
            if (api.multiTenant && tenant != null) m =
                                                      tenant.replaceAll("\\s", "_") + "-";
            final String s = name.replaceAll("#", "X");
            return m + s + v + ".xml";
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        private Segment replace(final String replacement) {
            Segment rv;
            try {
                // A shallow clone shares producers, restrictions, consumers and multiOrgs with the
                // template; only fields is rebuilt below.
                rv = (Segment) clone();
            } catch (final CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
            rv.name = replacePoundPound(name, replacement);
            rv.label = replacePoundPound(label, replacement);
            rv.id = replacePoundPound(id, replacement);
            // A new field list is needed so that each copy's fields carry that copy's "##"
            // replacement and point back to the copy, not to the template.
            rv.fields = new ArrayList<Field>(fields.size());
            for (final Field field : fields)
                rv.fields.add(field.replace(rv, replacement));
            return rv;
        }

        void setUsage(final Consumer u, final ConsumerType type) {
            consumers[u.ordinal()] = type;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A node in a tree of orgs, holding id, name and tenant id; the children list is mutable.
     */
    public static class MultiOrg {
        public final int id;
        public final String name;
        public final int tenantId;
        public final ArrayList<MultiOrg> children = new ArrayList<>();

        public MultiOrg(final int id, final String name, final int tenantId) {
            super();
            this.id = id;
            this.name = name;
            this.tenantId = tenantId;
        }
    }

    /**
     * Shared parsing support for the readers. Subclasses put version and alias into these fields
     * while reading, and url decides which document parse opens.
     */
    static abstract class XmlReader extends MessageApiReader {
        String version;
        String alias;

        /** Parsed document url */
        URL url;
        /** not-null if validation is to be performed */
        URL schemaURL;

        /**
         * Created once per reader and configured with the ode prefix, so the XPath expressions in
         * the subclasses can use "ode:" names.
         */
        final XPath xpath;

        XmlReader(final URL url) {
            this.url = url;

            xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(new NamespaceContext() {
                @Override
                public Iterator getPrefixes(final String namespaceURI) {
                    return null;
                }

                @Override
                public String getPrefix(final String namespaceURI) {
                    return null;
                }

                @Override
                public String getNamespaceURI(final String prefix) {
                    // Only the "ode" prefix is bound. Any other prefix resolves to null, so
                    // expressions must not use other prefixes.
                    if (prefix.equals("ode")) return "http://fraud.finance.ralnoro.com/ode";
                    return null;
                }
            });
        }

        /**
         * Searches all descendants of e, not just its children, and returns the text only when
         * exactly one element matches. Zero or several matches give null.
         */
        protected static String getTextByTag(final Element e, //
                final String tag) {
            final NodeList nl = e.getElementsByTagName(tag);
            return nl.getLength() == 1 ? nl.item(0).getTextContent() : null;
        }

        /**
         * Parses url into a namespace-aware DOM with XInclude enabled. A new factory is made on
         * each call, so a change to schemaURL takes effect on the next parse.
         */
        protected Document parse() throws SAXException, IOException, ParserConfigurationException {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // A schema that fails to load is logged at info level and skipped, so the document is
            // then parsed without validation.
            if (schemaURL != null) try {
                dbf.setSchema(new XMLSchemaFactory().newSchema(schemaURL));
            } catch (final Exception e) {
                logger.info("\"" + url + "\" cannot be validated against schema \"" + schemaURL + "\": " + e);
            }
            dbf.setXIncludeAware(true);
            dbf.setNamespaceAware(true);
            try (final InputStream is = url.openStream()) {
                final DocumentBuilder db = dbf.newDocumentBuilder();
                // Each entity is resolved by opening its system id directly, so relative or
                // classpath references must already be resolvable as URLs.
                db.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(final String publicId, //
                            final String systemId)
                            throws SAXException, IOException {
                        return new InputSource(systemId);
                    }
                });
                // The handlers log and return instead of throwing, so warnings and recoverable
                // errors, including schema validation errors, don't stop the parse.
                db.setErrorHandler(new ErrorHandler() {

                    @Override
                    public void warning(final SAXParseException exception) throws SAXException {
                        logger.warn(exception);
                    }

                    @Override
                    public void error(final SAXParseException exception) throws SAXException {
                        logger.error(exception);
                    }

                    @Override
                    public void fatalError(final SAXParseException exception) throws SAXException {
                        logger.fatal(exception);

                    }
                });
                // The try-with-resources block closes the input stream whether parsing succeeds or
                // throws.
                return db.parse(is);
            }
        }

        /**
         * Passing null turns validation off for later parses.
         */
        public void setSchema(final URL url) {
            schemaURL = url;
        }
    }

    /**
     * Returns the parsed Api, or null when the document is not in the layout the subclass reads.
     */
    public abstract Api read() throws Exception;
}
