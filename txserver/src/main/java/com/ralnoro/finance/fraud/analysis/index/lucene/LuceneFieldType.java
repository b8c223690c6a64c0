/*
 * Maps JDBC column type codes to the way a column's values are indexed, queried, faceted and
 * compared in Lucene. A column described by a DbField or a VariableType first becomes a
 * SchemaField through a static valueOf. That SchemaField records the type code and the Java class
 * chosen by toNormalizedJavaClass. Later, valueOf(SchemaField) turns the recorded code back into a
 * constant, whose methods build stored or point fields when indexing, point range and exact
 * queries when searching, facet fields and range facet counts, and decode or compare point-encoded
 * bytes. NUMERIC and DECIMAL choose among INTEGER, BIGINT, DOUBLE and REAL from the recorded
 * class, so that class must be set before any of their other methods are called.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneFacetField.FacetType;
import com.ralnoro.finance.fraud.analysis.index.lucene.MultiFacetsCreator.MultiFacetsParams;
import com.ralnoro.finance.fraud.analysis.sql.DbField;
import com.ralnoro.finserv.common.analysis.data.model.range.NumericalRange;
import com.ralnoro.finserv.common.analysis.data.model.range.Range.MinMaxValue;
import com.ralnoro.finserv.common.model.domain.VariableType;
import com.ralnoro.finserv.creditfraud.common.util.Constants;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatDocValuesField;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.range.DoubleRange;
import org.apache.lucene.facet.range.DoubleRangeFacetCounts;
import org.apache.lucene.facet.range.LongRange;
import org.apache.lucene.facet.range.LongRangeFacetCounts;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.LongValuesSource;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * Each constant carries a java.sql.Types code, except BINARY_DOUBLE, which carries 101, and each
 * implements every abstract method below. SMALLINT, FLOAT, BINARY_DOUBLE, DECIMAL, BINARY and CHAR
 * forward most or all calls to a sibling constant. A change to INTEGER therefore also changes
 * SMALLINT, and through NUMERIC it changes integer-scaled NUMERIC and DECIMAL columns.
 */
public enum LuceneFieldType {
    /**
     * Longs are indexed as LongPoint, faceted as NumericDocValuesField and counted through
     * LongRangeFacetCounts, so the facet and range-count methods must stay on the same long path.
     */
    BIGINT(Types.BIGINT) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return Long.class;
        }

        // Only a field that is stored and not searchable becomes a StoredField, which keeps the
        // text unparsed. Every other combination becomes a LongPoint, which Lucene indexes for
        // point queries but does not store. Long.parseLong throws NumberFormatException for text
        // such as "1.5" or "".
        Field toField(String value, SchemaField lf) {
            Field field;
            if (lf.store() && !lf.isSearchable()) {
                field = new StoredField(lf.name(), value);
            } else {
                field = new LongPoint(lf.name(), Long.parseLong(value));
            }
            return field;
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            Field field;
            if (lf.store() && !lf.isSearchable()) {
                field = new StoredField(lf.name(), (Long) value);
            } else {
                field = new LongPoint(lf.name(), (Long) value);
            }
            return field;
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            // A null start means no lower bound. Any other text goes straight to Long.valueOf, so
            // non-numeric text throws NumberFormatException instead of being treated as open.
            Long min = start != null ? Long.valueOf(start) : null;
            // Lucene point range queries include both ends, so an exclusive bound is shifted one
            // step inward: start "10" exclusive becomes 11. Math.addExact throws
            // ArithmeticException for an exclusive Long.MAX_VALUE instead of wrapping.
            if (min != null && !minInclusive) {
                min = Math.addExact(min, 1L);
            }
            Long max = end != null ? Long.valueOf(end) : null;
            // End "20" exclusive becomes 19; an exclusive Long.MIN_VALUE end throws
            // ArithmeticException.
            if (max != null && !maxInclusive) {
                max = Math.addExact(max, -1L);
            }
            // Missing bounds widen to the full long range, so start "5" with a null end matches
            // every value from 5 up to Long.MAX_VALUE.
            return LongPoint.newRangeQuery(field, min == null ? Long.MIN_VALUE : min, max == null ? Long.MAX_VALUE : max);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            // The term text must be a decimal long, and the match is made on the point value, not
            // on indexed text.
            return LongPoint.newExactQuery(term.field(), Long.parseLong(term.text()));
        }

        @Override
        public Number getMin(byte[] bytes, SchemaField lf) throws IOException {
            // Decodes the 8-byte sortable encoding that LongPoint writes, starting at offset 0.
            // getMax decodes the same way, so the caller decides whether the bytes hold a minimum
            // or a maximum.
            return LongPoint.decodeDimension(bytes, 0);
        }

        @Override
        public Number getMax(byte[] bytes, SchemaField lf) throws IOException {
            return LongPoint.decodeDimension(bytes, 0);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Both refs must hold LongPoint-encoded bytes; see compareAsLong.
            return compareAsLong(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return LONG_DATATYPE_NAME;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // The cast requires a Long; the kind of field that results depends only on facetType.
            return toLongFacetField((Long) value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            // Range counts read the field through LongValuesSource.fromLongField, which needs the
            // NumericDocValuesField that toFacetField writes for the two doc-value facet types.
            return toLongFacetCounts(lf, param, ranges);
        }
    },
    /**
     * Date values are indexed as untokenized text, so only whole-string matches work; the point
     * query, min/max and range-facet methods all return null.
     */
    DATE(Types.DATE) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        // The stored-only case keeps the text as given. Otherwise it becomes a single-term
        // StringField, with its store setting taken from lf through LuceneStore.
        Field toField(String value, SchemaField lf) {
            Field ret = null;
            if (lf.store() && !lf.isSearchable()) {
                ret = new StoredField(lf.name(), value);
            } else {
                ret = new StringField(lf.name(), value, LuceneStore.valueOf(lf));
            }
            return ret;
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            Field ret = null;
            if (lf.store() && !lf.isSearchable()) {
                // String.valueOf turns a null value into the text "null", so a null column value
                // is indexed as that word.
                ret = new StoredField(lf.name(), String.valueOf(value));
            } else {
                ret = new StringField(lf.name(), String.valueOf(value), LuceneStore.valueOf(lf));
            }
            return ret;
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            // Returns null, so callers must handle the absence of a range query for DATE columns.
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            // No exact point query exists for text-indexed dates; callers get null.
            return null;
        }

        // Text-indexed dates have no numeric minimum or maximum.
        public Number getMin(byte[] bytes, SchemaField lf) {
            return null;
        }

        public Number getMax(byte[] bytes, SchemaField lf) {
            return null;
        }

        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Compares the decoded strings, so dates order chronologically only when their text
            // does, as with a fixed-width year-first format such as 2020-01-31.
            return compareAsString(primary, secondary);
        }

        public String toDataTypeName(SchemaField lf) {
            // DATE, TIME and TIMESTAMP all report the same "date" name.
            return DATE_DATATYPE_NAME;
        }

        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // Facets on the string form; see toStringFacetField for how each facetType maps.
            return toStringFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }
    },
    /**
     * Behaves exactly like DATE: text fields, string comparison, the "date" type name, and null
     * for every numeric operation.
     */
    TIME(Types.TIME) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        // Stored-only text or a StringField, split the same way as DATE.
        Field toField(String value, SchemaField lf) {
            Field ret = null;
            if (lf.store() && !lf.isSearchable()) {
                ret = new StoredField(lf.name(), value);
            } else {
                ret = new StringField(lf.name(), value, LuceneStore.valueOf(lf));
            }
            return ret;
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            Field ret = null;
            if (lf.store() && !lf.isSearchable()) {
                ret = new StoredField(lf.name(), String.valueOf(value));
            } else {
                // A null value is indexed as the text "null".
                ret = new StringField(lf.name(), String.valueOf(value), LuceneStore.valueOf(lf));
            }
            return ret;
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        public Number getMin(byte[] bytes, SchemaField lf) {
            return null;
        }

        public Number getMax(byte[] bytes, SchemaField lf) {
            return null;
        }

        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Orders by decoded text, so time strings must sort lexically, as zero-padded HH:mm:ss
            // does.
            return compareAsString(primary, secondary);
        }

        public String toDataTypeName(SchemaField lf) {
            return DATE_DATATYPE_NAME;
        }

        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return toStringFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }
    },
    /**
     * Behaves exactly like DATE and TIME: timestamps are indexed as text, compared as strings and
     * reported as "date".
     */
    TIMESTAMP(Types.TIMESTAMP) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        // Stored-only text or a StringField, split the same way as DATE.
        Field toField(String value, SchemaField lf) {
            Field ret = null;
            if (lf.store() && !lf.isSearchable()) {
                ret = new StoredField(lf.name(), value);
            } else {
                ret = new StringField(lf.name(), value, LuceneStore.valueOf(lf));
            }
            return ret;
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            Field ret = null;
            if (lf.store() && !lf.isSearchable()) {
                ret = new StoredField(lf.name(), String.valueOf(value));
            } else {
                ret = new StringField(lf.name(), String.valueOf(value), LuceneStore.valueOf(lf));
            }
            return ret;
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        public Number getMin(byte[] bytes, SchemaField lf) {
            return null;
        }

        public Number getMax(byte[] bytes, SchemaField lf) {
            return null;
        }

        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // String order matches time order only for text of fixed width and field order.
            return compareAsString(primary, secondary);
        }

        public String toDataTypeName(SchemaField lf) {
            return DATE_DATATYPE_NAME;
        }

        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return toStringFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }
    },
    /**
     * Ints are indexed as IntPoint, but they are faceted and range-counted on the long path shared
     * with BIGINT.
     */
    INTEGER(Types.INTEGER) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return Integer.class;
        }

        // Integer.parseInt throws NumberFormatException for text outside the int range, such as
        // "3000000000".
        Field toField(String value, SchemaField lf) {
            Field field;
            if (lf.store() && !lf.isSearchable()) {
                field = new StoredField(lf.name(), value);
            } else {
                field = new IntPoint(lf.name(), Integer.parseInt(value));
            }
            return field;
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            Field field;
            if (lf.store() && !lf.isSearchable()) {
                field = new StoredField(lf.name(), (Integer) value);
            } else {
                field = new IntPoint(lf.name(), (Integer) value);
            }
            return field;
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            // Unlike BIGINT, null or non-numeric text fails NumberUtils.isNumber and becomes an
            // open bound. Text that passes isNumber but is not an int, such as "1.5", still makes
            // Integer.valueOf throw NumberFormatException.
            Integer min = NumberUtils.isNumber(start) ? Integer.valueOf(start) : null;
            // Exclusive bounds shift inward by one: start "0" exclusive becomes 1. An exclusive
            // Integer.MAX_VALUE start throws ArithmeticException.
            if (min != null && !minInclusive) {
                min = Math.addExact(min, 1);
            }
            Integer max = NumberUtils.isNumber(end) ? Integer.valueOf(end) : null;
            if (max != null && !maxInclusive) {
                max = Math.addExact(max, -1);
            }
            // Open ends widen to Integer.MIN_VALUE and Integer.MAX_VALUE.
            return IntPoint.newRangeQuery(field, min == null ? Integer.MIN_VALUE : min, max == null ? Integer.MAX_VALUE : max);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return IntPoint.newExactQuery(term.field(), Integer.parseInt(term.text()));
        }

        @Override
        public Number getMin(byte[] bytes, SchemaField lf) throws IOException {
            // Decodes the 4-byte IntPoint encoding at offset 0. getMax is identical, so the caller
            // decides which bound the bytes hold.
            return IntPoint.decodeDimension(bytes, 0);
        }

        @Override
        public Number getMax(byte[] bytes, SchemaField lf) throws IOException {
            return IntPoint.decodeDimension(bytes, 0);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Both refs must hold at least 4 IntPoint-encoded bytes from their offsets.
            return compareAsInt(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return INTEGER_DATATYPE_NAME;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // Unboxes the Integer and widens it to long, so integer facets become
            // NumericDocValuesField values that LongRangeFacetCounts can read, just as for BIGINT.
            return toLongFacetField((Integer) value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            // Counts through the long value source; int doc values were written as longs by
            // toFacetField.
            return toLongFacetCounts(lf, param, ranges);
        }
    },
    /**
     * Forwards every method to INTEGER, so SMALLINT columns are normalized to Integer and indexed
     * as IntPoint.
     */
    SMALLINT(Types.SMALLINT) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return INTEGER.toNormalizedJavaClass(df);
        }

        Field toField(String value, SchemaField lf) {
            return INTEGER.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            // INTEGER casts to Integer, so a Short value fails with ClassCastException.
            return INTEGER.toField(value, lf);
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            return INTEGER.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return INTEGER.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(byte[] bytes, SchemaField lf) throws IOException {
            return INTEGER.getMin(bytes, lf);
        }

        @Override
        public Number getMax(byte[] bytes, SchemaField lf) throws IOException {
            return INTEGER.getMax(bytes, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Passes null for the schema field; INTEGER.compareTo does not read it.
            return INTEGER.compareTo(primary, secondary, null);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return INTEGER.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return INTEGER.toFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return INTEGER.toRangeFacetCounts(lf, param, ranges);
        }
    },
    /**
     * Doubles are indexed as DoublePoint, faceted as DoubleDocValuesField and counted with
     * DoubleRangeFacetCounts.
     */
    DOUBLE(Types.DOUBLE) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return Double.class;
        }

        // Double.parseDouble also accepts text such as "NaN" and "Infinity", and indexes those
        // values as points.
        Field toField(String value, SchemaField lf) {
            Field field;
            if (lf.store() && !lf.isSearchable()) {
                field = new StoredField(lf.name(), value);
            } else {
                field = new DoublePoint(lf.name(), Double.parseDouble(value));
            }
            return field;
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            Field field;
            if (lf.store() && !lf.isSearchable()) {
                field = new StoredField(lf.name(), (Double) value);
            } else {
                field = new DoublePoint(lf.name(), (Double) value);
            }
            return field;
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            // Null or non-numeric text fails NumberUtils.isNumber and leaves that end open.
            Double min = NumberUtils.isNumber(start) ? Double.valueOf(start) : null;
            if (min != null && !minInclusive) {
                // An exclusive lower bound moves to the next representable double: 1.0 exclusive
                // becomes 1.0000000000000002, so 1.0 itself does not match but anything above it
                // does.
                min = Math.nextUp(min);
            }
            Double max = NumberUtils.isNumber(end) ? Double.valueOf(end) : null;
            if (max != null && !maxInclusive) {
                // An exclusive upper bound moves to the previous representable double, just below
                // the given value.
                max = Math.nextDown(max);
            }
            // Open ends become -Double.MAX_VALUE and Double.MAX_VALUE, the most negative and the
            // largest finite doubles.
            return DoublePoint.newRangeQuery(field, min == null ? -Double.MAX_VALUE : min, max == null ? Double.MAX_VALUE : max);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return DoublePoint.newExactQuery(term.field(), Double.parseDouble(term.text()));
        }

        @Override
        public Number getMin(byte[] bytes, SchemaField lf) throws IOException {
            // Decodes the 8-byte DoublePoint encoding at offset 0.
            return DoublePoint.decodeDimension(bytes, 0);
        }

        @Override
        public Number getMax(byte[] bytes, SchemaField lf) throws IOException {
            return DoublePoint.decodeDimension(bytes, 0);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // DoublePoint stores a double as a sortable long. Decoding its bytes with LongPoint
            // and comparing the longs gives the same order as comparing the doubles.
            return compareAsLong(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return DOUBLE_DATATYPE_NAME;
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // The cast requires a Double; FLOAT and BINARY_DOUBLE columns reach here with Double
            // values because they normalize to Double.
            return toDoubleFacetField((Double) value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            // Counts through DoubleValuesSource.fromDoubleField, which reads the
            // DoubleDocValuesField written by toFacetField.
            return toDoubleFacetCounts(lf, param, ranges);
        }
    },
    /**
     * Forwards everything to DOUBLE, so FLOAT columns are normalized to Double and indexed as
     * DoublePoint, not as FloatPoint.
     */
    FLOAT(Types.FLOAT) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return DOUBLE.toNormalizedJavaClass(df);
        }

        Field toField(String value, SchemaField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            // DOUBLE casts the value to Double, so a Float value fails with ClassCastException.
            return DOUBLE.toField(value, lf);
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            return DOUBLE.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return DOUBLE.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(byte[] bytes, SchemaField lf) throws IOException {
            return DOUBLE.getMin(bytes, lf);
        }

        @Override
        public Number getMax(byte[] bytes, SchemaField lf) throws IOException {
            return DOUBLE.getMax(bytes, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return DOUBLE.compareTo(primary, secondary, null);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return DOUBLE.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return DOUBLE.toFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return DOUBLE.toRangeFacetCounts(lf, param, ranges);
        }
    },
    /**
     * Type code 101 gets the same Double handling as DOUBLE in every method.
     */
    BINARY_DOUBLE(101) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return DOUBLE.toNormalizedJavaClass(df);
        }

        Field toField(String value, SchemaField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            return DOUBLE.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return DOUBLE.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(byte[] bytes, SchemaField lf) throws IOException {
            return DOUBLE.getMin(bytes, lf);
        }

        @Override
        public Number getMax(byte[] bytes, SchemaField lf) throws IOException {
            return DOUBLE.getMax(bytes, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return DOUBLE.compareTo(primary, secondary, null);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return DOUBLE.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // Casts to Double and calls the double facet builder directly, which gives the same
            // result as DOUBLE.toFacetField.
            return DOUBLE.toDoubleFacetField((Double) value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return DOUBLE.toRangeFacetCounts(lf, param, ranges);
        }
    },
    /**
     * Floats are indexed as FloatPoint with Float values, yet they report the double type name and
     * use the double facet and range-count path.
     */
    REAL(Types.REAL) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return Float.class;
        }

        // Float.parseFloat rounds to float precision, so "0.1" is indexed as the nearest float
        // value.
        Field toField(String value, SchemaField lf) {
            Field field;
            if (lf.store() && !lf.isSearchable()) {
                field = new StoredField(lf.name(), value);
            } else {
                field = new FloatPoint(lf.name(), Float.parseFloat(value));
            }
            return field;
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            Field field;
            if (lf.store() && !lf.isSearchable()) {
                field = new StoredField(lf.name(), (Float) value);
            } else {
                // The value must already be a Float; NUMERIC converts a BigDecimal to Float before
                // calling here.
                field = new FloatPoint(lf.name(), (Float) value);
            }
            return field;
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            // Null or non-numeric text leaves that end open, as in DOUBLE.
            Float min = NumberUtils.isNumber(start) ? Float.valueOf(start) : null;
            if (min != null && !minInclusive) {
                // Math.nextUp on a float moves one float step: 1.0f exclusive becomes 1.0000001f.
                min = Math.nextUp(min);
            }
            Float max = NumberUtils.isNumber(end) ? Float.valueOf(end) : null;
            if (max != null && !maxInclusive) {
                max = Math.nextDown(max);
            }
            // Open ends become -Float.MAX_VALUE and Float.MAX_VALUE.
            return FloatPoint.newRangeQuery(field, min == null ? -Float.MAX_VALUE : min, max == null ? Float.MAX_VALUE : max);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return FloatPoint.newExactQuery(term.field(), Float.parseFloat(term.text()));
        }

        @Override
        public Number getMin(byte[] bytes, SchemaField lf) throws IOException {
            // Decodes the 4-byte FloatPoint encoding at offset 0.
            return FloatPoint.decodeDimension(bytes, 0);
        }

        @Override
        public Number getMax(byte[] bytes, SchemaField lf) throws IOException {
            return FloatPoint.decodeDimension(bytes, 0);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // FloatPoint encodes a float as a sortable int, which orders the same way as the
            // floats it encodes.
            return compareAsInt(primary, secondary);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            // Reports the double name, matching the double facet and range-count path below.
            return DOUBLE.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // Unboxes the Float and widens it to double, so REAL facets are DoubleDocValuesField
            // values that DOUBLE's range counting can read. In SORTED or TAXO labels the widened
            // value can show extra digits: 0.1f becomes "0.10000000149011612".
            return DOUBLE.toDoubleFacetField((Float) value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            // DOUBLE's counting reads double doc values, which matches the widened values written
            // by toFacetField.
            return DOUBLE.toRangeFacetCounts(lf, param, ranges);
        }
    },
    /**
     * NUMERIC has no fixed Lucene type. Every method other than toNormalizedJavaClass dispatches
     * on the Java class stored in the SchemaField, so that class must come from this constant's
     * toNormalizedJavaClass.
     */
    NUMERIC(Types.NUMERIC) {
        Class<?> toNormalizedJavaClass(DbField df) {
            // String is the result when none of the branches below matches.
            Class<?> ret = String.class;
            // Picks the Java class from the column's scale and precision. For example:
            // NUMERIC(9,0) gives Integer, NUMERIC(10,0) gives Long, NUMERIC(12,2) gives Double
            // and NUMERIC(8,2) gives Float. Any other combination, such as a negative scale, stays
            // String. Every NUMERIC method below then throws IllegalArgumentException for that
            // field.
            if (df.getScale() == 0 && df.getPrecision() < 10) {
                ret = Integer.class;
            } else if (df.getScale() == 0 && df.getPrecision() >= 10) {
                ret = Long.class;
            } else if (df.getScale() > 0 && df.getPrecision() > 10) {
                // The precision limit of 10 splits differently for the two scale cases:
                // NUMERIC(10,0) gives Long, but NUMERIC(10,2) gives Float.
                ret = Double.class;
            } else if (df.getScale() > 0 && df.getPrecision() <= 10) {
                ret = Float.class;
            }
            return ret;
        }

        Field toField(String value, SchemaField lf) {
            // Dispatches text on the recorded class. A String-class field reaches the throw, and
            // the message names the value's class.
            if (lf.getTypeClass() == Integer.class) {
                return INTEGER.toField(value, lf);
            } else if (lf.getTypeClass() == Long.class) {
                return BIGINT.toField(value, lf);
            } else if (lf.getTypeClass() == Double.class) {
                return DOUBLE.toField(value, lf);
            } else if (lf.getTypeClass() == Float.class) {
                return REAL.toField(value, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + value.getClass());
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            // A BigDecimal read from JDBC is first converted to the recorded class. Other values
            // pass through unchanged and must already match the delegate's cast, for example a
            // Long for a Long-class field.
            Object objValue = getObjectFromOtherTypes(value, lf.getTypeClass());
            if (lf.getTypeClass() == Integer.class) {
                return INTEGER.toField(objValue, lf);
            } else if (lf.getTypeClass() == Long.class) {
                return BIGINT.toField(objValue, lf);
            } else if (lf.getTypeClass() == Double.class) {
                return DOUBLE.toField(objValue, lf);
            } else if (lf.getTypeClass() == Float.class) {
                return REAL.toField(objValue, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + value.getClass());
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            // These four classes are the only non-String results of toNormalizedJavaClass, so only
            // a String-class field reaches the throw.
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
            } else if (typeClass == Float.class) {
                return REAL.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.newTermQuery(term, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.newTermQuery(term, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.newTermQuery(term, lf);
            } else if (typeClass == Float.class) {
                return REAL.newTermQuery(term, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        public Number getMin(byte[] bytes, SchemaField lf) throws IOException {
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.getMin(bytes, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.getMin(bytes, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.getMin(bytes, lf);
            } else if (typeClass == Float.class) {
                return REAL.getMin(bytes, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        public Number getMax(byte[] bytes, SchemaField lf) throws IOException {
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.getMax(bytes, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.getMax(bytes, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.getMax(bytes, lf);
            } else if (typeClass == Float.class) {
                return REAL.getMax(bytes, lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                // The delegates ignore their schema-field argument, so null is passed.
                return INTEGER.compareTo(primary, secondary, null);
            } else if (typeClass == Long.class) {
                return BIGINT.compareTo(primary, secondary, null);
            } else if (typeClass == Double.class) {
                return DOUBLE.compareTo(primary, secondary, null);
            } else if (typeClass == Float.class) {
                return REAL.compareTo(primary, secondary, null);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.toDataTypeName(lf);
            } else if (typeClass == Long.class) {
                return BIGINT.toDataTypeName(lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.toDataTypeName(lf);
            } else if (typeClass == Float.class) {
                return REAL.toDataTypeName(lf);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // Converts a BigDecimal before the delegate casts it: BigDecimal 12.75 on an
            // Integer-class field becomes 12 and is faceted as the long value 12.
            value = getObjectFromOtherTypes(value, lf.getTypeClass());
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.toFacetField(value, lf, facetType);
            } else if (typeClass == Long.class) {
                return BIGINT.toFacetField(value, lf, facetType);
            } else if (typeClass == Double.class) {
                return DOUBLE.toFacetField(value, lf, facetType);
            } else if (typeClass == Float.class) {
                return REAL.toFacetField(value, lf, facetType);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            // The Integer and Long classes use long range counts, and the Double and Float classes
            // use double range counts, matching the facet fields written above.
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.toRangeFacetCounts(lf, param, ranges);
            } else if (typeClass == Long.class) {
                return BIGINT.toRangeFacetCounts(lf, param, ranges);
            } else if (typeClass == Double.class) {
                return DOUBLE.toRangeFacetCounts(lf, param, ranges);
            } else if (typeClass == Float.class) {
                return REAL.toRangeFacetCounts(lf, param, ranges);
            }
            throw new IllegalArgumentException(NOT_SUPPORTED_TYPE + lf);
        }
    },
    /**
     * Forwards every method to NUMERIC, so DECIMAL columns use the same scale-and-precision class
     * rule and the same class dispatch.
     */
    DECIMAL(Types.DECIMAL) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return NUMERIC.toNormalizedJavaClass(df);
        }

        Field toField(String value, SchemaField lf) {
            return NUMERIC.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return NUMERIC.toField(value, lf);
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            return NUMERIC.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return NUMERIC.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(byte[] bytes, SchemaField lf) throws IOException {
            return NUMERIC.getMin(bytes, lf);
        }

        @Override
        public Number getMax(byte[] bytes, SchemaField lf) throws IOException {
            return NUMERIC.getMax(bytes, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return NUMERIC.compareTo(primary, secondary, lf);
        }

        @Override
        public String toDataTypeName(SchemaField lf) {
            return NUMERIC.toDataTypeName(lf);
        }

        @Override
        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return NUMERIC.toFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return NUMERIC.toRangeFacetCounts(lf, param, ranges);
        }
    },
    /**
     * Binary columns get no Lucene handling: the normalized class, fields, queries, min/max, type
     * name and facets are all null. Only compareTo returns a value.
     */
    VARBINARY(Types.VARBINARY) {
        Class<?> toNormalizedJavaClass(DbField df) {
            // A null class means a SchemaField built for a VARBINARY column records no Java type.
            return null;
        }

        Field toField(String value, SchemaField lf) {
            return null;
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return null;
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        public Number getMin(byte[] bytes, SchemaField lf) {
            return null;
        }

        public Number getMax(byte[] bytes, SchemaField lf) {
            return null;
        }

        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Decodes the bytes as UTF-8 text and compares the strings.
            return compareAsString(primary, secondary);
        }

        public String toDataTypeName(SchemaField lf) {
            return null;
        }

        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return null;
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }
    },
    /**
     * Forwards to VARBINARY where it delegates, and returns null directly elsewhere, so it behaves
     * the same as VARBINARY.
     */
    BINARY(Types.BINARY) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return VARBINARY.toNormalizedJavaClass(df);
        }

        Field toField(String value, SchemaField lf) {
            return VARBINARY.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return VARBINARY.toField(value, lf);
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        public Number getMin(byte[] bytes, SchemaField lf) {
            return null;
        }

        public Number getMax(byte[] bytes, SchemaField lf) {
            return null;
        }

        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return VARBINARY.compareTo(primary, secondary, lf);
        }

        public String toDataTypeName(SchemaField lf) {
            return VARBINARY.toDataTypeName(lf);
        }

        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return VARBINARY.toFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
            return VARBINARY.toRangeFacetCounts(lf, param, ranges);
        }
    },
    /**
     * Text is indexed as untokenized StringField terms. There are no point queries or range
     * facets, so callers get null from those methods.
     */
    VARCHAR(Types.VARCHAR) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        // The String overload keeps the text as given, while the Object overload trims it: " abc "
        // is indexed as " abc " here but as "abc" there. A StringField term matches only the exact
        // text.
        Field toField(String value, SchemaField lf) {
            Field field;
            if (lf.store() && !lf.isSearchable()) {
                field = new StoredField(lf.name(), value);
            } else {
                field = new StringField(lf.name(), value, LuceneStore.valueOf(lf));
            }
            return field;
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            // String.valueOf turns null into "null" before trimming, and trim removes leading and
            // trailing whitespace.
            String val = String.valueOf(value).trim();
            Field field;
            if (lf.store() && !lf.isSearchable()) {
                field = new StoredField(lf.name(), val);
            } else {
                field = new StringField(lf.name(), val, LuceneStore.valueOf(lf));
            }
            return field;
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return null;
        }

        public Number getMin(byte[] bytes, SchemaField lf) {
            return null;
        }

        public Number getMax(byte[] bytes, SchemaField lf) {
            return null;
        }

        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            // Orders by decoded text using String.compareTo.
            return compareAsString(primary, secondary);
        }

        public String toDataTypeName(SchemaField lf) {
            return STRING_DATATYPE_NAME;
        }

        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            // Empty text yields no facet field; see toStringFacetField.
            return toStringFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }
    },
    /**
     * Forwards to VARCHAR, so a padded CHAR value passed as an object is trimmed by VARCHAR's
     * Object overload before indexing.
     */
    CHAR(Types.CHAR) {
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        Field toField(String value, SchemaField lf) {
            return VARCHAR.toField(value, lf);
        }

        @Override
        Field toField(Object value, SchemaField lf) {
            return VARCHAR.toField(value, lf);
        }

        @Override
        Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
            SchemaField lf) {
            // VARCHAR returns null, so CHAR columns also have no range query.
            return VARCHAR.getNumericRangeQuery(field, start, end, minInclusive, maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, SchemaField lf) {
            return VARCHAR.newTermQuery(term, lf);
        }

        public Number getMin(byte[] bytes, SchemaField lf) {
            return null;
        }

        public Number getMax(byte[] bytes, SchemaField lf) {
            return null;
        }

        public int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf) {
            return VARCHAR.compareTo(primary, secondary, lf);
        }

        public String toDataTypeName(SchemaField lf) {
            return VARCHAR.toDataTypeName(lf);
        }

        Field toFacetField(Object value, SchemaField lf, FacetType facetType) {
            return VARCHAR.toFacetField(value, lf, facetType);
        }

        @Override
        Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) {
            return null;
        }
    };

    /**
     * Prefix for the IllegalArgumentException messages thrown by NUMERIC, followed by a value's
     * class or the schema field.
     */
    private static final String NOT_SUPPORTED_TYPE = "Not supported type:";

    /**
     * These are the names returned by toDataTypeName. The constants here return only the string,
     * long, integer, double and date names, or null for the binary types.
     */
    public static final String STRING_DATATYPE_NAME = "string";
    public static final String LONG_DATATYPE_NAME = "long";
    public static final String INTEGER_DATATYPE_NAME = "integer";
    public static final String SHORT_DATATYPE_NAME = "short";

    public final static String DOUBLE_DATATYPE_NAME = "double";

    public static final String BYTE_DATATYPE_NAME = "byte";

    public final static String FLOAT_DATATYPE_NAME = "float";
    public final static String DATE_DATATYPE_NAME = "date";
    public final static String BOOLEAN_DATATYPE_NAME = "boolean";
    public final static String BINARY_DATATYPE_NAME = "binary";

    /**
     * The java.sql.Types code of this constant; it is the key under which the constant is
     * registered in fieldTypeMaps.
     */
    private final int type;

    /**
     * Reverse lookup from a type code to its constant. It is filled once during class
     * initialization and only read afterwards.
     */
    private static final Map<Integer, LuceneFieldType> fieldTypeMaps = new HashMap<Integer, LuceneFieldType>();

    static {
        // Enum constants are created before this static block runs, so values() is complete here.
        // A repeated type code would keep only the later constant.
        for (LuceneFieldType ft : LuceneFieldType.values()) {
            LuceneFieldType.fieldTypeMaps.put(ft.type, ft);
        }
    }

    LuceneFieldType(int type) {
        this.type = type;
    }

    /**
     * Shared, frozen field types for longs that are not searchable. IndexOptions.NONE indexes no
     * terms, while setDimensions(1, 8) declares one 8-byte point dimension. The stored variant
     * also keeps the value.
     */
    private static final FieldType LONG_TYPE_NOT_SEARCHABLE_STORED = new FieldType();
    private static final FieldType LONG_TYPE_NOT_SEARCHABLE_NOT_STORED = new FieldType();
    static {
        // field is not searchable, but only stored
        LONG_TYPE_NOT_SEARCHABLE_STORED.setTokenized(true);
        LONG_TYPE_NOT_SEARCHABLE_STORED.setOmitNorms(true);
        LONG_TYPE_NOT_SEARCHABLE_STORED.setIndexOptions(IndexOptions.NONE);
        LONG_TYPE_NOT_SEARCHABLE_STORED.setDimensions(1, 8);
        LONG_TYPE_NOT_SEARCHABLE_STORED.setStored(true);
        // After freeze() any setter call throws IllegalStateException, so one instance can be
        // shared by every field that uses it.
        LONG_TYPE_NOT_SEARCHABLE_STORED.freeze();

        // field is not searchable, and not stored
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setTokenized(true);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setOmitNorms(true);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setIndexOptions(IndexOptions.NONE);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setDimensions(1, 8);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.freeze();
    }

    /**
     * Shared, frozen field types for text that is not searchable: no index options, untokenized
     * and no point dimensions. The stored variant keeps the value, and the other variant neither
     * stores nor indexes it.
     */
    private static final FieldType STRING_TYPE_NOT_SEARCHABLE_STORED = new FieldType();
    private static final FieldType STRING_TYPE_NOT_SEARCHABLE_NOT_STORED = new FieldType();
    static {
        STRING_TYPE_NOT_SEARCHABLE_STORED.setOmitNorms(true);
        STRING_TYPE_NOT_SEARCHABLE_STORED.setIndexOptions(IndexOptions.NONE);
        STRING_TYPE_NOT_SEARCHABLE_STORED.setTokenized(false);
        STRING_TYPE_NOT_SEARCHABLE_STORED.setStored(true);
        STRING_TYPE_NOT_SEARCHABLE_STORED.freeze();

        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.setOmitNorms(true);
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.setIndexOptions(IndexOptions.NONE);
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.setTokenized(false);
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.freeze();
    }

    /**
     * Returns a shared FieldType only when lf is not searchable and clazz is exactly Long or
     * String, choosing the stored variant when lf.store() is true. A searchable field, or any
     * other class such as Integer, gives null, so callers must check the result.
     */
    protected FieldType getFieldType(SchemaField lf, Class<?> clazz) {
        FieldType ft = null;
        if (!lf.isSearchable()) {
            if (clazz == Long.class) {
                if (lf.store()) {
                    ft = LONG_TYPE_NOT_SEARCHABLE_STORED;
                } else {
                    ft = LONG_TYPE_NOT_SEARCHABLE_NOT_STORED;
                }
            }
            if (clazz == String.class) {
                if (lf.store()) {
                    ft = STRING_TYPE_NOT_SEARCHABLE_STORED;
                } else {
                    ft = STRING_TYPE_NOT_SEARCHABLE_NOT_STORED;
                }
            }
        }
        return ft;
    }

    /**
     * Picks the field from facetType. Both doc-value kinds give a FloatDocValuesField, SORTED
     * gives a SortedSetDocValuesFacetField, and TAXO gives a taxonomy FacetField over the decimal
     * text. Any other facetType, including null, gives null.
     */
    Field toFloatFacetField(float value, SchemaField lf, FacetType facetType) {
        Field o = null;
        if (facetType == FacetType.DOCVALUE_FACET_FIELD || facetType == FacetType.TAXO_DOCVALUE_FACET_FIELD) {
            o = new FloatDocValuesField(lf.name(), value);
        } else if (facetType == FacetType.SORTED_FACET_FIELD) {
            o = new SortedSetDocValuesFacetField(lf.name(), String.valueOf(value));
        } else if (facetType == FacetType.TAXO_FACET_FIELD) {
            o = new FacetField(lf.name(), String.valueOf(value));
        }
        return o;
    }

    /**
     * Has the same facetType mapping as the float builder, but with DoubleDocValuesField, which
     * DoubleRangeFacetCounts reads by field name.
     */
    Field toDoubleFacetField(double value, SchemaField lf, FacetType facetType) {
        Field o = null;
        if (facetType == FacetType.DOCVALUE_FACET_FIELD || facetType == FacetType.TAXO_DOCVALUE_FACET_FIELD) {
            o = new DoubleDocValuesField(lf.name(), value);
        } else if (facetType == FacetType.SORTED_FACET_FIELD) {
            // Labels use Double.toString, so 3 becomes "3.0" here but "3" in the long builder; the
            // same number gets different labels on the two paths.
            o = new SortedSetDocValuesFacetField(lf.name(), String.valueOf(value));
        } else if (facetType == FacetType.TAXO_FACET_FIELD) {
            o = new FacetField(lf.name(), String.valueOf(value));
        }
        return o;
    }

    /**
     * With value 42, both doc-value kinds give a NumericDocValuesField holding 42, while SORTED
     * and TAXO give the label "42".
     */
    Field toLongFacetField(long value, SchemaField lf, FacetType facetType) {
        Field o = null;
        if (facetType == FacetType.DOCVALUE_FACET_FIELD || facetType == FacetType.TAXO_DOCVALUE_FACET_FIELD) {
            o = new NumericDocValuesField(lf.name(), value);
        } else if (facetType == FacetType.SORTED_FACET_FIELD) {
            o = new SortedSetDocValuesFacetField(lf.name(), String.valueOf(value));
        } else if (facetType == FacetType.TAXO_FACET_FIELD) {
            o = new FacetField(lf.name(), String.valueOf(value));
        }
        return o;
    }

    /**
     * Unlike the numeric builders, DOCVALUE_FACET_FIELD maps to a sorted-set facet and
     * TAXO_DOCVALUE_FACET_FIELD maps to a taxonomy FacetField. Empty text returns null, while a
     * null value becomes the label "null".
     */
    Field toStringFacetField(Object value, SchemaField lf, FacetType facetType) {
        String val = String.valueOf(value);
        Field o = null;
        if (!val.isEmpty()) {
            if (facetType == FacetType.DOCVALUE_FACET_FIELD || facetType == FacetType.SORTED_FACET_FIELD) {
                o = new SortedSetDocValuesFacetField(lf.name(), val);
            } else if (facetType == FacetType.TAXO_FACET_FIELD || facetType == FacetType.TAXO_DOCVALUE_FACET_FIELD) {
                o = new FacetField(lf.name(), val);
            }
        }
        return o;
    }

    /**
     * Builds one DoubleRange per NumericalRange in the set's iteration order, which fixes the
     * order of the results. It then counts the hits collected in param.fc whose double doc value
     * falls in each range, passing param.query to Lucene as the fast-match query.
     */
    Facets toDoubleFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
        List<DoubleRange> doubleRanges = new ArrayList<DoubleRange>();
        for (NumericalRange range : ranges) {
            DoubleRange doubleRange = getDoubleRange(range);
            doubleRanges.add(doubleRange);
        }
        DoubleValuesSource vs = null;
        if (vs == null) {
            vs = DoubleValuesSource.fromDoubleField(lf.name());
        }
        // Each count is labelled with the range's description, so ranges need distinct
        // descriptions to be told apart in the result.
        return new DoubleRangeFacetCounts(lf.name(), vs, param.fc, param.query, doubleRanges.toArray(new DoubleRange[0]));
    }

    /**
     * Works like the double version but over long doc values. It suits BIGINT and INTEGER columns,
     * whose facets were written as NumericDocValuesField.
     */
    Facets toLongFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException {
        List<LongRange> longRanges = new ArrayList<LongRange>();
        for (NumericalRange range : ranges) {
            LongRange longRange = getLongRange(range);
            longRanges.add(longRange);
        }
        LongValuesSource vs = null;
        if (vs == null) {
            vs = LongValuesSource.fromLongField(lf.name());
        }
        return new LongRangeFacetCounts(lf.name(), vs, param.fc, param.query, longRanges.toArray(new LongRange[0]));
    }

    /**
     * Each bound is converted with longValue(), which truncates a fractional value toward zero:
     * 2.9 becomes 2 and -2.9 becomes -2. The inclusive flags are copied unchanged.
     */
    private LongRange getLongRange(NumericalRange range) {
        MinMaxValue<Number> min = range.getMin();
        MinMaxValue<Number> max = range.getMax();
        return new LongRange(range.getDescription(), min.getValue(Constants.LONG_MIN_VALUE_AS_DOUBLE).longValue(), min.inclusive,
            max.getValue(Constants.LONG_MAX_VALUE_AS_DOUBLE).longValue(), max.inclusive);
    }

    /**
     * Bounds stay doubles. The two infinities are passed to getValue for the lower and upper ends.
     */
    private DoubleRange getDoubleRange(NumericalRange range) {
        MinMaxValue<Number> min = range.getMin();
        MinMaxValue<Number> max = range.getMax();
        return new DoubleRange(range.getDescription(), min.getValue(Double.NEGATIVE_INFINITY).doubleValue(), min.inclusive,
            max.getValue(Double.POSITIVE_INFINITY).doubleValue(), max.inclusive);
    }

    /**
     * Implementations parse the text into their numeric type, or keep it as text; they may return
     * null for types without indexing.
     */
    abstract Field toField(String value, SchemaField lf);

    /**
     * Implementations cast the value to their normalized Java class, so the value's runtime class
     * must match that class.
     */
    abstract Field toField(Object value, SchemaField lf);

    /**
     * May return null for an unmatched facetType, for empty text, or for binary types.
     */
    abstract Field toFacetField(Object value, SchemaField lf, FacetType facetType);

    /**
     * Returns null for text, date and binary types.
     */
    abstract Facets toRangeFacetCounts(SchemaField lf, MultiFacetsParams param, Set<NumericalRange> ranges) throws IOException;

    /**
     * Bounds arrive as text and may be null for an open end. Non-numeric types return null.
     */
    abstract Query getNumericRangeQuery(String field, String start, String end, boolean minInclusive, boolean maxInclusive,
        SchemaField lf);

    /**
     * Builds an exact point query from the term's field and text; text, date and binary types
     * return null.
     */
    abstract Query newTermQuery(Term term, SchemaField lf);

    /**
     * The class is stored in the SchemaField and later drives NUMERIC dispatch. df may be null
     * only for constants that do not read it.
     */
    abstract Class<?> toNormalizedJavaClass(DbField df);

    /**
     * Decodes a point-encoded value from offset 0; the caller decides which bound the bytes hold.
     */
    public abstract Number getMin(byte[] bytes, SchemaField lf) throws IOException;

    public abstract Number getMax(byte[] bytes, SchemaField lf) throws IOException;

    public abstract String toDataTypeName(SchemaField lf);

    /**
     * Compares encoded values as numbers or as decoded text, depending on the constant.
     */
    public abstract int compareTo(BytesRef primary, BytesRef secondary, SchemaField lf);

    /**
     * Only objects whose class is exactly BigDecimal are converted. intValue and longValue drop
     * the fraction and keep only the low-order bits when the value is too large, so 12.75 becomes
     * 12. Other values, or other target classes, are returned unchanged, and a null value throws
     * NullPointerException at getClass().
     */
    Object getObjectFromOtherTypes(Object value, Class<?> returnedType) {
        Object objValue = value;
        if (value.getClass() == BigDecimal.class) {
            BigDecimal param = (BigDecimal) value;
            if (returnedType == Integer.class) {
                objValue = param.intValue();
            } else if (returnedType == Long.class) {
                objValue = param.longValue();
            } else if (returnedType == Double.class) {
                objValue = param.doubleValue();
            } else if (returnedType == Float.class) {
                objValue = param.floatValue();
            }
        }
        return objValue;
    }

    /**
     * Resolves the constant from the type code recorded in the schema field. An unmapped code
     * throws IllegalArgumentException.
     */
    public static LuceneFieldType valueOf(SchemaField lf) {
        return valueOf(lf.getDataType());
    }

    private static LuceneFieldType valueOf(int type) {
        // A code with no constant, such as an unsupported JDBC type, leads to the exception below.
        LuceneFieldType ret = fieldTypeMaps.get(type);
        if (ret == null) {
            throw new IllegalArgumentException("Invalid int type:" + type);
        }
        return ret;
    }

    /**
     * DATE and DATETIME map to a DATE field of class String, NUMERIC and CURRENCY map to a DOUBLE
     * field of class Double, and every other variable type maps to a VARCHAR field of class
     * String. Null is passed as the DbField because those constants ignore it.
     */
    public static SchemaField valueOf(String name, VariableType varType) {
        SchemaField field = null;
        switch (varType) {
            case DATE:
            case DATETIME:
                LuceneFieldType fieldType = LuceneFieldType.valueOf(Types.DATE);
                field = new SchemaField(name, Types.DATE, fieldType.toNormalizedJavaClass(null));
                break;
            // TIME variables leave the field null, so this method returns null for them.
            case TIME:
                break;
            case NUMERIC:
            case CURRENCY:
                fieldType = LuceneFieldType.valueOf(Types.DOUBLE);
                field = new SchemaField(name, Types.DOUBLE, fieldType.toNormalizedJavaClass(null));
                break;
            default:
                fieldType = LuceneFieldType.valueOf(Types.VARCHAR);
                field = new SchemaField(name, Types.VARCHAR, fieldType.toNormalizedJavaClass(null));
                break;
        }
        return field;
    }

    /**
     * The column's type code selects the constant and is also stored in the SchemaField together
     * with the normalized class. NUMERIC and DECIMAL columns get that class from their scale and
     * precision here.
     */
    public static SchemaField valueOf(DbField df) {
        SchemaField field = null;
        LuceneFieldType fieldType = LuceneFieldType.valueOf(df.getDbType());
        field = new SchemaField(df.getName(), df.getDbType(), fieldType.toNormalizedJavaClass(df));
        return field;
    }

    /**
     * Each ref needs at least 8 bytes from its offset, read as a sortable long. Both LongPoint and
     * DoublePoint bytes order correctly this way.
     */
    public static int compareAsLong(BytesRef primary, BytesRef secondary) {
        long primaryLong = LongPoint.decodeDimension(primary.bytes, primary.offset);
        long secondaryLong = LongPoint.decodeDimension(secondary.bytes, secondary.offset);
        return Long.compare(primaryLong, secondaryLong);
    }

    /**
     * Each ref needs at least 4 bytes from its offset, read as a sortable int. Both IntPoint and
     * FloatPoint bytes order correctly this way.
     */
    public static int compareAsInt(BytesRef primary, BytesRef secondary) {
        int primaryInt = IntPoint.decodeDimension(primary.bytes, primary.offset);
        int secondaryInt = IntPoint.decodeDimension(secondary.bytes, secondary.offset);
        return Integer.compare(primaryInt, secondaryInt);
    }

    /**
     * Decodes both refs as UTF-8, and String.compareTo then orders them by UTF-16 code units.
     */
    public static int compareAsString(BytesRef primary, BytesRef secondary) {
        String primaryString = primary.utf8ToString();
        String secondaryString = secondary.utf8ToString();
        return primaryString.compareTo(secondaryString);
    }

    /**
     * Parses decimal text and writes its 8-byte LongPoint encoding into a new builder. setLength
     * comes before encoding so the returned ref spans all 8 bytes. The result works with
     * compareAsLong: "-1" sorts before "1" because the encoding flips the sign bit.
     */
    public static BytesRef longToPrefixCoded(String text) {
        BytesRefBuilder result = new BytesRefBuilder();
        result.grow(Long.BYTES);
        result.setLength(Long.BYTES);
        LongPoint.encodeDimension(Long.parseLong(text), result.bytes(), 0);
        return result.get();
    }

    /**
     * Writes the 8-byte DoublePoint encoding of the parsed text; the result is compared with
     * compareAsLong, as DOUBLE.compareTo does.
     */
    public static BytesRef doubleToPrefixCoded(String text) {
        BytesRefBuilder result = new BytesRefBuilder();
        result.grow(Double.BYTES);
        result.setLength(Double.BYTES);
        DoublePoint.encodeDimension(Double.parseDouble(text), result.bytes(), 0);
        return result.get();
    }

    /**
     * Writes the 4-byte IntPoint encoding of the parsed text; the result is compared with
     * compareAsInt. Text outside the int range throws NumberFormatException.
     */
    public static BytesRef intToPrefixCoded(String text) {
        BytesRefBuilder result = new BytesRefBuilder();
        result.grow(Integer.BYTES);
        result.setLength(Integer.BYTES);
        IntPoint.encodeDimension(Integer.parseInt(text), result.bytes(), 0);
        return result.get();
    }

    /**
     * Writes the 4-byte FloatPoint encoding of the parsed text; the result is compared with
     * compareAsInt, as REAL.compareTo does.
     */
    public static BytesRef floatToPrefixCoded(String text) {
        BytesRefBuilder result = new BytesRefBuilder();
        result.grow(Float.BYTES);
        result.setLength(Float.BYTES);
        FloatPoint.encodeDimension(Float.parseFloat(text), result.bytes(), 0);
        return result.get();
    }

}
