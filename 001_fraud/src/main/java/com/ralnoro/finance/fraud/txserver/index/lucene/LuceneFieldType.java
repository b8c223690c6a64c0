/*
 * Maps JDBC column type codes to Lucene indexing behaviour. Each constant knows the Java class a
 * column normalizes to, how to turn a value into a Lucene Field, how to build numeric range and
 * exact-term queries, how to read the smallest and largest indexed value, how to compare two raw
 * terms, and which data type name to report. Callers first build a LuceneField through one of the
 * static valueOf factories, which fixes the type code and normalized class, and then look the
 * constant up again with valueOf(LuceneField) to index or query that field. Several constants only
 * forward to a sibling, while NUMERIC picks a sibling on every call from the field's normalized
 * class. A lookup table keyed by type code and four frozen FieldType templates for non-searchable
 * fields are shared by all constants.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import com.ralnoro.finance.fraud.txserver.common.DbField;
import com.ralnoro.finserv.common.model.domain.VariableType;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.NumericUtils;

/**
 * Each constant carries the integer type code it is registered under in the lookup table; that
 * code is what LuceneField.getDataType and DbField.getDbType are matched against.
 */
public enum LuceneFieldType {

    /**
     * Signed 64-bit columns: values are indexed as LongField and queried through long prefix-coded
     * terms, so the index-time and query-time encodings must stay identical for term matches to
     * occur.
     */
    BIGINT(Types.BIGINT) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return Long.class;
        }

        // Parses the text with Long.valueOf, so non-numeric or out-of-range text raises
        // NumberFormatException; a non-searchable field gets one of the frozen long templates,
        // otherwise the field's own Store setting yields a normal indexed LongField.
        @Override
        Field toField(String value, LuceneField lf) {
            FieldType ft = getFieldType(lf, Long.class);
            if (ft != null) {
                return new LongField(lf.name(), Long.valueOf(value), ft);
            } else {
                return new LongField(lf.name(), Long.valueOf(value),
                        lf.getStore());
            }
        }

        // Expects an already boxed Long; any other runtime class, including Integer or BigDecimal,
        // fails the cast with ClassCastException, which is why NUMERIC converts BigDecimal values
        // before delegating here.
        @Override
        Field toField(Object value, LuceneField lf) {
            FieldType ft = getFieldType(lf, Long.class);
            if (ft != null) {
                return new LongField(lf.name(), (Long) value, ft);
            } else {
                return new LongField(lf.name(), (Long) value, lf.getStore());
            }
        }

        // Unlike the INTEGER, DOUBLE and REAL variants, the bounds are not screened with
        // NumberUtils, so a non-numeric bound throws NumberFormatException; a null bound leaves
        // that end of the range open.
        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            Long min = start != null ? Long.valueOf(start) : null;
            Long max = end != null ? Long.valueOf(end) : null;
            return NumericRangeQuery.newLongRange(field, min, max, minInclusive,
                    maxInclusive);
        }

        // Rewrites the term's plain decimal text into the full-precision (shift 0) prefix-coded
        // bytes that LongField writes, so the text "42" matches only documents whose long value is
        // exactly 42; text that isn't a long literal throws NumberFormatException.
        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return new TermQuery(new Term(term.field(),
                    longToPrefixCoded(term.text())));
        }

        // Reads the lowest full-precision long among the field's indexed terms; lf is not
        // consulted.
        @Override
        public Number getMin(Terms terms, LuceneField lf) throws IOException {
            return NumericUtils.getMinLong(terms);
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) throws IOException {
            return NumericUtils.getMaxLong(terms);
        }

        // Decodes both terms as prefix-coded longs and compares the numbers, so 9 sorts before 10
        // whatever the length of their encodings.
        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            return compareAsLong(primary, secondary);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return LONG_DATATYPE_NAME;
        }

    },

    /**
     * Dates are kept as plain strings: StringField indexes the whole value as one untokenized
     * term, the numeric query and min/max methods return null, and ordering is lexicographic.
     */
    DATE(Types.DATE) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        // Always builds an indexed StringField; unlike VARCHAR and TIMESTAMP, isSearchable is not
        // consulted for this type.
        @Override
        Field toField(String value, LuceneField lf) {
            return new StringField(lf.name(), value, lf.getStore());
        }

        // String.valueOf turns a null value into the text "null" instead of failing, and the
        // result is not trimmed.
        @Override
        Field toField(Object value, LuceneField lf) {
            return new StringField(lf.name(), String.valueOf(value),
                    lf.getStore());
        }

        // Date strings have no numeric encoding, so callers receive null here and have to handle
        // it.
        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            // Compares the UTF-8 decoded text, so values sort chronologically only when they are
            // written in a fixed-width form with the most significant part first.
            return compareAsString(primary, secondary);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return DATE_DATATYPE_NAME;
        }

    },

    /**
     * Handled exactly like DATE, including the date data type name it reports.
     */
    TIME(Types.TIME) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        @Override
        Field toField(String value, LuceneField lf) {
            return new StringField(lf.name(), value, lf.getStore());
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            return new StringField(lf.name(), String.valueOf(value),
                    lf.getStore());
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            return compareAsString(primary, secondary);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return DATE_DATATYPE_NAME;
        }
    },

    /**
     * Indexes like VARCHAR, honouring non-searchable fields and trimming object values, but
     * reports the date data type name and, like DATE, offers no numeric queries or min/max.
     */
    TIMESTAMP(Types.TIMESTAMP) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        @Override
        Field toField(String value, LuceneField lf) {
            // getFieldType returns a frozen string template only when the field is not searchable;
            // the value then stays out of the inverted index and is stored or dropped according to
            // lf.store().
            FieldType ft = getFieldType(lf, String.class);
            if (ft != null) {
                return new Field(lf.name(), value, ft);
            } else {
                return new StringField(lf.name(), value, lf.getStore());
            }
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            // Trims surrounding whitespace so padded database text indexes as the bare value; the
            // String overload does not trim.
            String val = String.valueOf(value).trim();
            FieldType ft = getFieldType(lf, String.class);
            if (ft != null) {
                return new Field(lf.name(), val, ft);
            } else {
                return new StringField(lf.name(), val, lf.getStore());
            }
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            return compareAsString(primary, secondary);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return DATE_DATATYPE_NAME;
        }

    },
    /**
     * 32-bit integers indexed as IntField and queried through int prefix-coded terms;
     * searchability is not consulted, so every field of this type is indexed.
     */
    INTEGER(Types.INTEGER) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return Integer.class;
        }

        @Override
        Field toField(String value, LuceneField lf) {
            // Integer.valueOf rejects text beyond the int range, such as "3000000000", with
            // NumberFormatException.
            return new IntField(lf.name(), Integer.valueOf(value),
                    lf.getStore());
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            // Requires a boxed Integer; NUMERIC narrows BigDecimal values to Integer before
            // calling.
            return new IntField(lf.name(), (Integer) value, lf.getStore());
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            // A bound failing NumberUtils.isNumber becomes null, leaving that end of the range
            // open instead of throwing; text that passes isNumber without being an int literal,
            // such as "1.5", still makes Integer.valueOf throw NumberFormatException.
            Integer min = (start != null && NumberUtils.isNumber(start)) ? Integer
                    .valueOf(start) : null;
            Integer max = (end != null && NumberUtils.isNumber(end)) ? Integer
                    .valueOf(end) : null;
            return NumericRangeQuery.newIntRange(field, min, max, minInclusive,
                    maxInclusive);
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            // Converts the term text "7" into the shift-0 int prefix-coded form IntField indexes,
            // so the TermQuery matches exactly the value 7.
            return new TermQuery(new Term(term.field(),
                    intToPrefixCoded(term.text())));
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) throws IOException {
            return NumericUtils.getMinInt(terms);
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) throws IOException {
            return NumericUtils.getMaxInt(terms);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            // Both terms must carry the int prefix coding that IntField and intToPrefixCoded
            // write; lf is not read.
            return compareAsInt(primary, secondary);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return INTEGER_DATATYPE_NAME;
        }

    },

    /**
     * Widened to INTEGER for every operation, so short columns are indexed, queried and reported
     * as 32-bit ints.
     */
    SMALLINT(Types.SMALLINT) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return INTEGER.toNormalizedJavaClass(df);
        }

        @Override
        Field toField(String value, LuceneField lf) {
            return INTEGER.toField(value, lf);
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            return INTEGER.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            return INTEGER.getNumericRangeQuery(field, start, end, minInclusive,
                    maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return INTEGER.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) throws IOException {
            return INTEGER.getMin(terms, lf);
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) throws IOException {
            return INTEGER.getMax(terms, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            // Passes null for the field because INTEGER.compareTo never reads it.
            return INTEGER.compareTo(primary, secondary, null);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return INTEGER.toDataTypeName(lf);
        }
    },

    /**
     * Double columns are indexed as DoubleField, whose terms hold the value mapped to a sortable
     * long, so the term, min, max and comparison code all work through long encodings and convert
     * back.
     */
    DOUBLE(Types.DOUBLE) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return Double.class;
        }

        @Override
        Field toField(String value, LuceneField lf) {
            return new DoubleField(lf.name(), Double.valueOf(value),
                    lf.getStore());
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            // Requires a boxed Double; a Float or BigDecimal value fails the cast unless NUMERIC
            // has converted it first.
            return new DoubleField(lf.name(), (Double) value, lf.getStore());
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            // Same screening as INTEGER: a bound rejected by NumberUtils.isNumber becomes an open
            // end of the range, while a null bound is open from the start.
            Double min = (start != null && NumberUtils.isNumber(start)) ? Double
                    .valueOf(start) : null;
            Double max = (end != null && NumberUtils.isNumber(end)) ? Double
                    .valueOf(end) : null;
            return NumericRangeQuery.newDoubleRange(field, min, max,
                    minInclusive, maxInclusive);
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            // Parses the text as a double, maps it with doubleToSortableLong and prefix-codes the
            // resulting long at shift 0, mirroring how DoubleField writes its full-precision term.
            return new TermQuery(new Term(term.field(),
                    doubleToPrefixCoded(term.text())));
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) throws IOException {
            // getMinLong returns the smallest sortable long among the terms, which
            // sortableLongToDouble turns back into the double, so the term written for -2.5
            // decodes to -2.5.
            return NumericUtils.sortableLongToDouble(NumericUtils
                    .getMinLong(terms));
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) throws IOException {
            return NumericUtils.sortableLongToDouble(NumericUtils
                    .getMaxLong(terms));
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            // Doubles are indexed as sortable longs whose integer order matches the doubles'
            // numeric order, so a long comparison orders them correctly.
            return compareAsLong(primary, secondary);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return DOUBLE_DATATYPE_NAME;
        }

    },

    /**
     * Forwarded wholesale to DOUBLE, so FLOAT columns are indexed as DoubleField; only REAL uses
     * single precision.
     */
    FLOAT(Types.FLOAT) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return DOUBLE.toNormalizedJavaClass(df);
        }

        @Override
        Field toField(String value, LuceneField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            return DOUBLE.getNumericRangeQuery(field, start, end, minInclusive,
                    maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return DOUBLE.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) throws IOException {
            return DOUBLE.getMin(terms, lf);
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) throws IOException {
            return DOUBLE.getMax(terms, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            // null is enough because DOUBLE.compareTo never reads the field.
            return DOUBLE.compareTo(primary, secondary, null);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return DOUBLE.toDataTypeName(lf);
        }

    },

    /**
     * Registered under the literal code 101 rather than a java.sql.Types constant, and forwards
     * every call to DOUBLE.
     */
    BINARY_DOUBLE(101) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return DOUBLE.toNormalizedJavaClass(df);
        }

        @Override
        Field toField(String value, LuceneField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            return DOUBLE.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            return DOUBLE.getNumericRangeQuery(field, start, end, minInclusive,
                    maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return DOUBLE.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) throws IOException {
            return DOUBLE.getMin(terms, lf);
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) throws IOException {
            return DOUBLE.getMax(terms, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            return DOUBLE.compareTo(primary, secondary, null);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return DOUBLE.toDataTypeName(lf);
        }
    },

    /**
     * Single-precision columns are indexed as FloatField, whose terms hold a sortable int, so min,
     * max and comparisons go through int encodings.
     */
    REAL(Types.REAL) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return Float.class;
        }

        @Override
        Field toField(String value, LuceneField lf) {
            // Float.valueOf yields Infinity rather than failing for text beyond float range, such
            // as "1e40".
            return new FloatField(lf.name(), Float.valueOf(value),
                    lf.getStore());
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            // TODO parse single precision value as Double as float value
            return new FloatField(lf.name(), (Float) value, lf.getStore());
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            // Same isNumber screening as INTEGER and DOUBLE; an unparsable bound becomes an open
            // end.
            Float min = (start != null && NumberUtils.isNumber(start)) ? Float
                    .valueOf(start) : null;
            Float max = (end != null && NumberUtils.isNumber(end)) ? Float
                    .valueOf(end) : null;
            return NumericRangeQuery.newFloatRange(field, min, max,
                    minInclusive, maxInclusive);
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            // floatToSortableInt keeps float order in int order, and the int is prefix-coded at
            // shift 0 to match FloatField's exact-value term.
            return new TermQuery(new Term(term.field(),
                    floatToPrefixCoded(term.text())));
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) throws IOException {
            // Decodes the smallest sortable int back to a float, the int counterpart of DOUBLE's
            // long-based path.
            return NumericUtils.sortableIntToFloat(NumericUtils
                    .getMinInt(terms));
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) throws IOException {
            return NumericUtils.sortableIntToFloat(NumericUtils
                    .getMaxInt(terms));
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            // Float terms are indexed as sortable ints
            return compareAsInt(primary, secondary);
        }

        // REAL fields share the double data type name with DOUBLE.
        @Override
        public String toDataTypeName(LuceneField lf) {
            return DOUBLE.toDataTypeName(lf);
        }

    },

    /**
     * Arbitrary-precision columns: the concrete Java class is chosen once from precision and scale
     * when the LuceneField is created, and every later call dispatches on lf.getTypeClass() to
     * INTEGER, BIGINT, DOUBLE or REAL; any other class raises IllegalArgumentException.
     */
    NUMERIC(Types.NUMERIC) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            // Scale 0 with precision 9 gives Integer, scale 0 with precision 12 gives Long, scale
            // 2 with precision 15 gives Double, and scale 2 with precision 8 gives Float; a
            // negative scale matches no branch and stays String, which the other NUMERIC methods
            // then reject. df must not be null here.
            Class<?> ret = String.class;
            if (df.getScale() == 0 && df.getPrecision() < 10) {
                ret = Integer.class;
            } else if (df.getScale() == 0 && df.getPrecision() >= 10) {
                ret = Long.class;
            } else if (df.getScale() > 0 && df.getPrecision() > 10) {
                ret = Double.class;
            } else if (df.getScale() > 0 && df.getPrecision() <= 10) {
                ret = Float.class;
            }
            return ret;
        }

        @Override
        Field toField(String value, LuceneField lf) {
            // The String path dispatches on the normalized class without any conversion, so the
            // text must parse as that type; "12.5" for an Integer field throws
            // NumberFormatException from INTEGER.
            if (lf.getTypeClass() == Integer.class) {
                return INTEGER.toField(value, lf);
            } else if (lf.getTypeClass() == Long.class) {
                return BIGINT.toField(value, lf);
            } else if (lf.getTypeClass() == Double.class) {
                return DOUBLE.toField(value, lf);
            } else if (lf.getTypeClass() == Float.class) {
                return REAL.toField(value, lf);
            } else {
                throw new IllegalArgumentException("Not supported type:"
                        + value.getClass());
            }
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            // BigDecimal input is first narrowed to the field's class, so 12.75 for an Integer
            // field becomes 12; values of any other class pass through unchanged and must already
            // match, or the sibling's cast fails.
            Object objValue = getObjectFromOtherTypes(value, lf.getTypeClass());
            if (lf.getTypeClass() == Integer.class) {
                return INTEGER.toField(objValue, lf);
            } else if (lf.getTypeClass() == Long.class) {
                return BIGINT.toField(objValue, lf);
            } else if (lf.getTypeClass() == Double.class) {
                return DOUBLE.toField(objValue, lf);
            } else if (lf.getTypeClass() == Float.class) {
                return REAL.toField(objValue, lf);
            } else {
                throw new IllegalArgumentException("Not supported type:"
                        + value.getClass());
            }
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            // Same four-way dispatch as toField; a field whose class stayed String reaches the
            // final throw.
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.getNumericRangeQuery(field, start, end,
                        minInclusive, maxInclusive, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.getNumericRangeQuery(field, start, end,
                        minInclusive, maxInclusive, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.getNumericRangeQuery(field, start, end,
                        minInclusive, maxInclusive, lf);
            } else if (typeClass == Float.class) {
                return REAL.getNumericRangeQuery(field, start, end,
                        minInclusive, maxInclusive, lf);
            }
            throw new IllegalArgumentException("Not supported type:" + lf);
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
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
            throw new IllegalArgumentException("Not supported type:" + lf);
        }

        // The minimum is decoded with the encoding the field was indexed under, so a field's
        // normalized class must not change between indexing and reading.
        @Override
        public Number getMin(Terms terms, LuceneField lf) throws IOException {
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.getMin(terms, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.getMin(terms, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.getMin(terms, lf);
            } else if (typeClass == Float.class) {
                return REAL.getMin(terms, lf);
            }
            throw new IllegalArgumentException("Not supported type:" + lf);
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) throws IOException {
            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.getMax(terms, lf);
            } else if (typeClass == Long.class) {
                return BIGINT.getMax(terms, lf);
            } else if (typeClass == Double.class) {
                return DOUBLE.getMax(terms, lf);
            } else if (typeClass == Float.class) {
                return REAL.getMax(terms, lf);
            }
            throw new IllegalArgumentException("Not supported type:" + lf);
        }

        // Unlike the delegating constants, lf is required here because the encoding depends on its
        // type class; passing null causes a NullPointerException.
        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {

            Class<?> typeClass = lf.getTypeClass();
            if (typeClass == Integer.class) {
                return INTEGER.compareTo(primary, secondary, null);
            } else if (typeClass == Long.class) {
                return BIGINT.compareTo(primary, secondary, null);
            } else if (typeClass == Double.class) {
                return DOUBLE.compareTo(primary, secondary, null);
            } else if (typeClass == Float.class) {
                return REAL.compareTo(primary, secondary, null);
            }
            throw new IllegalArgumentException("Not supported type:" + lf);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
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
            throw new IllegalArgumentException("Not supported type:" + lf);
        }

    },

    /**
     * Treated exactly like NUMERIC, including passing lf through to compareTo, which NUMERIC needs
     * to pick an encoding.
     */
    DECIMAL(Types.DECIMAL) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return NUMERIC.toNormalizedJavaClass(df);
        }

        @Override
        Field toField(String value, LuceneField lf) {
            return NUMERIC.toField(value, lf);
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            return NUMERIC.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            return NUMERIC.getNumericRangeQuery(field, start, end, minInclusive,
                    maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return NUMERIC.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) throws IOException {
            return NUMERIC.getMin(terms, lf);
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) throws IOException {
            return NUMERIC.getMax(terms, lf);
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            return NUMERIC.compareTo(primary, secondary, lf);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return NUMERIC.toDataTypeName(lf);
        }

    },

    /**
     * Binary columns aren't indexed: the normalized class, fields, queries, min, max and data type
     * name are all null, so callers get a LuceneField with a null class and no Field to add, while
     * compareTo still decodes the bytes as UTF-8 text.
     */
    VARBINARY(Types.VARBINARY) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return null;
        }

        @Override
        Field toField(String value, LuceneField lf) {
            // TODO Not supported. Binary to string needed?
            return null;
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            // TODO Not supported. Binary to string needed?
            return null;
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            return compareAsString(primary, secondary);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return null;
        }
    },

    /**
     * Forwards to VARBINARY, and its own query and min/max methods also return null.
     */
    BINARY(Types.BINARY) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return VARBINARY.toNormalizedJavaClass(df);
        }

        @Override
        Field toField(String value, LuceneField lf) {
            return VARBINARY.toField(value, lf);
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            return VARBINARY.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            // TODO Not supported so far. conver binary to long (ordinal)?
            return null;
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            return VARBINARY.compareTo(primary, secondary, lf);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return VARBINARY.toDataTypeName(lf);
        }
    },

    /**
     * Text columns: a value becomes one untokenized term, or a non-indexed stored or unstored
     * field when the field isn't searchable; there is no numeric encoding, so the numeric methods
     * return null.
     */
    VARCHAR(Types.VARCHAR) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        // The String overload keeps the value exactly as given, surrounding whitespace included.
        @Override
        Field toField(String value, LuceneField lf) {
            FieldType ft = getFieldType(lf, String.class);
            if (ft != null) {
                return new Field(lf.name(), value, ft);
            } else {
                return new StringField(lf.name(), value, lf.getStore());
            }
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            // String.valueOf then trim: a null value becomes "null" and "  ab " becomes "ab".
            String val = String.valueOf(value).trim();
            FieldType ft = getFieldType(lf, String.class);
            if (ft != null) {
                return new Field(lf.name(), val, ft);
            } else {
                return new StringField(lf.name(), val, lf.getStore());
            }
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            return null;
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            return compareAsString(primary, secondary);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return STRING_DATATYPE_NAME;
        }
    },

    /**
     * Delegates to VARCHAR, whose trimming keeps fixed-width padding out of the index; min and max
     * return null directly instead of forwarding.
     */
    CHAR(Types.CHAR) {

        @Override
        Class<?> toNormalizedJavaClass(DbField df) {
            return String.class;
        }

        @Override
        Field toField(String value, LuceneField lf) {
            return VARCHAR.toField(value, lf);
        }

        @Override
        Field toField(Object value, LuceneField lf) {
            return VARCHAR.toField(value, lf);
        }

        @Override
        NumericRangeQuery<?> getNumericRangeQuery(String field, String start,
                String end, boolean minInclusive, boolean maxInclusive,
                LuceneField lf) {
            return VARCHAR.getNumericRangeQuery(field, start, end, minInclusive,
                    maxInclusive, lf);
        }

        @Override
        Query newTermQuery(Term term, LuceneField lf) {
            return VARCHAR.newTermQuery(term, lf);
        }

        @Override
        public Number getMin(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public Number getMax(Terms terms, LuceneField lf) {
            return null;
        }

        @Override
        public int compareTo(BytesRef primary, BytesRef secondary,
                LuceneField lf) {
            return VARCHAR.compareTo(primary, secondary, lf);
        }

        @Override
        public String toDataTypeName(LuceneField lf) {
            return VARCHAR.toDataTypeName(lf);
        }

    };

    /**
     * JDBC type code, or 101 for BINARY_DOUBLE, that keys fieldTypeMaps.
     */
    private final int type;

    private LuceneFieldType(int type) {
        this.type = type;
    }

    // Cache fieldtype objects
    private final static Map<Integer, LuceneFieldType> fieldTypeMaps = new HashMap<Integer, LuceneFieldType>();
    /**
     * Frozen FieldType templates for fields that are not searchable: IndexOptions.NONE keeps them
     * out of the inverted index, and each pair differs only in whether the value is stored.
     */
    private final static FieldType LONG_TYPE_NOT_SEARCHABLE_STORED = new FieldType();
    private final static FieldType LONG_TYPE_NOT_SEARCHABLE_NOT_STORED = new FieldType();
    private final static FieldType STRING_TYPE_NOT_SEARCHABLE_STORED = new FieldType();
    private final static FieldType STRING_TYPE_NOT_SEARCHABLE_NOT_STORED = new FieldType();

    static {
        // Enum constants are created before this static block runs, so values() is complete here;
        // a repeated type code would replace the earlier constant in the map.
        for (LuceneFieldType ft : LuceneFieldType.values()) {
            fieldTypeMaps.put(ft.type, ft);
        }

        LONG_TYPE_NOT_SEARCHABLE_STORED.setTokenized(true);
        LONG_TYPE_NOT_SEARCHABLE_STORED.setOmitNorms(true);
        LONG_TYPE_NOT_SEARCHABLE_STORED
                .setIndexOptions(IndexOptions.NONE);
        // LongField requires a LONG numeric type on any FieldType it is given, so the long
        // templates set it even though nothing is indexed.
        LONG_TYPE_NOT_SEARCHABLE_STORED.setNumericType(FieldType.NumericType.LONG);
        LONG_TYPE_NOT_SEARCHABLE_STORED.setStored(true);
        // freeze() makes the shared template immutable, so any later attempt to change it throws
        // instead of silently affecting every field built from it.
        LONG_TYPE_NOT_SEARCHABLE_STORED.freeze();

        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setTokenized(true);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setOmitNorms(true);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED
                .setIndexOptions(IndexOptions.NONE);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.setNumericType(FieldType.NumericType.LONG);
        LONG_TYPE_NOT_SEARCHABLE_NOT_STORED.freeze();

        STRING_TYPE_NOT_SEARCHABLE_STORED.setOmitNorms(true);
        STRING_TYPE_NOT_SEARCHABLE_STORED
                .setIndexOptions(IndexOptions.NONE);
        // String templates keep the value whole, untokenized, as StringField does.
        STRING_TYPE_NOT_SEARCHABLE_STORED.setTokenized(false);
        STRING_TYPE_NOT_SEARCHABLE_STORED.setStored(true);
        STRING_TYPE_NOT_SEARCHABLE_STORED.freeze();

        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.setOmitNorms(true);
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED
                .setIndexOptions(IndexOptions.NONE);
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.setTokenized(false);
        STRING_TYPE_NOT_SEARCHABLE_NOT_STORED.freeze();

    }

    /**
     * Returns a template only when the field is not searchable and clazz is Long or String,
     * choosing the stored or unstored variant from lf.store(); in every other case it returns null
     * and the caller falls back to its default indexed field class with lf.getStore().
     */
    protected FieldType getFieldType(LuceneField lf, Class<?> clazz) {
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
     * The String overload parses text into the constant's type; the Object overload expects a
     * value already of the normalized class, or a BigDecimal for NUMERIC and DECIMAL.
     */
    abstract Field toField(String value, LuceneField lf);

    abstract Field toField(Object value, LuceneField lf);

    /**
     * start or end may be null for an open bound; constants without a numeric encoding return null
     * instead of a query.
     */
    abstract NumericRangeQuery<?> getNumericRangeQuery(String field,
            String start, String end, boolean minInclusive, boolean maxInclusive,
            LuceneField lf);

    /**
     * term.text() holds the plain decimal value, which numeric constants re-encode to the indexed
     * byte form; the others return null.
     */
    abstract Query newTermQuery(Term term, LuceneField lf);

    /**
     * df may be null only for constants whose implementation ignores it; NUMERIC and DECIMAL read
     * its scale and precision.
     */
    abstract Class<?> toNormalizedJavaClass(DbField df);

    /**
     * Returns null for constants without a numeric encoding.
     */
    abstract public Number getMin(Terms terms, LuceneField lf)
            throws IOException;

    abstract public Number getMax(Terms terms, LuceneField lf)
            throws IOException;

    abstract public String toDataTypeName(LuceneField lf);

    /**
     * Compares two raw index terms by decoding them with this type's encoding; a negative result
     * means primary sorts first.
     */
    abstract public int compareTo(BytesRef primary, BytesRef secondary,
            LuceneField lf);

    /**
     * Narrowing uses BigDecimal's intValue, longValue and similar methods: fractions are truncated
     * for Integer and Long, and out-of-range values keep only their low-order bits, so 3000000000
     * becomes a negative int. A null value throws NullPointerException at getClass.
     */
    Object getObjectFromOtherTypes(Object value, Class<?> returnedType) {
        Object objValue = value;
        // Converts a BigDecimal value to the requested numeric wrapper type.
        if (value.getClass() == BigDecimal.class) {
            BigDecimal param = (BigDecimal) value;
            if (returnedType == Integer.class) {
                objValue = Integer.valueOf(param.intValue());
            } else if (returnedType == Long.class) {
                objValue = Long.valueOf(param.longValue());
            } else if (returnedType == Double.class) {
                objValue = Double.valueOf(param.doubleValue());
            } else if (returnedType == Float.class) {
                objValue = Float.valueOf(param.floatValue());
            }
        }
        return objValue;
    }

    /**
     * Looks up by the field's data type code, the same code the factories stored when building the
     * LuceneField.
     */
    public final static LuceneFieldType valueOf(LuceneField lf) {
        return valueOf(lf.getDataType());
    }

    private final static LuceneFieldType valueOf(int type) {
        // Unknown codes raise IllegalArgumentException instead of returning null.
        LuceneFieldType ret = fieldTypeMaps.get(type);
        if (ret == null) {
            throw new IllegalArgumentException("Invalid int type:" + type);
        }
        return ret;
    }

    /**
     * DATE and DATETIME become DATE, CURRENCY and NUMERIC become DOUBLE, and TIME, CHARACTER and
     * every other kind become VARCHAR. Passing null to toNormalizedJavaClass works only because
     * these three constants ignore their argument.
     */
    public final static LuceneField valueOf(String name, VariableType varType) {
        LuceneField field = null;
        LuceneFieldType fieldType = null;
        switch (varType) {
        case DATE:
        case DATETIME:
            fieldType = LuceneFieldType.valueOf(Types.DATE);
            field = new LuceneField(name, Types.DATE, fieldType.toNormalizedJavaClass(null));
            break;
        case TIME:
        case CHARACTER:
            fieldType = LuceneFieldType.valueOf(Types.VARCHAR);
            field = new LuceneField(name, Types.VARCHAR, fieldType.toNormalizedJavaClass(null));
            break;
        case CURRENCY:
        case NUMERIC:
            fieldType = LuceneFieldType.valueOf(Types.DOUBLE);
            field = new LuceneField(name, Types.DOUBLE, fieldType.toNormalizedJavaClass(null));
            break;
        default:
            fieldType = LuceneFieldType.valueOf(Types.VARCHAR);
            field = new LuceneField(name, Types.VARCHAR, fieldType.toNormalizedJavaClass(null));
            break;
        }
        return field;
    }

    /**
     * Uses the column's own type code and lets the constant derive the class, which for NUMERIC
     * and DECIMAL depends on the column's precision and scale; an unknown type code throws from
     * valueOf(int).
     */
    public final static LuceneField valueOf(DbField df) {
        LuceneField field = null;
        LuceneFieldType fieldType = LuceneFieldType.valueOf(df.getDbType());
        if (fieldType != null) {
            field = new LuceneField(df.getName(), df.getDbType(),
                    fieldType.toNormalizedJavaClass(df));
        }
        return field;
    }

    /**
     * Used for BIGINT and, through sortable longs, for DOUBLE; Long.compare avoids the overflow
     * that subtracting the two values could produce.
     */
    public final static int compareAsLong(BytesRef primary, BytesRef secondary) {
        long primaryLong = NumericUtils.prefixCodedToLong(primary);
        long secondaryLong = NumericUtils.prefixCodedToLong(secondary);
        return Long.compare(primaryLong, secondaryLong);
    }

    /**
     * Same scheme for 32-bit terms: INTEGER values directly and REAL values as sortable ints.
     */
    public final static int compareAsInt(BytesRef primary, BytesRef secondary) {
        int primaryInt = NumericUtils.prefixCodedToInt(primary);
        int secondaryInt = NumericUtils.prefixCodedToInt(secondary);
        return Integer.compare(primaryInt, secondaryInt);
    }

    /**
     * Decodes both byte sequences as UTF-8 and compares in UTF-16 code-unit order, so "B" sorts
     * before "a" and "10" before "9".
     */
    public final static int compareAsString(BytesRef primary,
            BytesRef secondary) {
        String primaryString = primary.utf8ToString();
        String secondaryString = secondary.utf8ToString();
        return primaryString.compareTo(secondaryString);
    }

    /**
     * Shift 0 gives the full-precision term that exact-value queries must hit; the lower-precision
     * terms numeric fields also index are not produced here. Non-numeric text throws
     * NumberFormatException.
     */
    public final static BytesRef longToPrefixCoded(String text) {
        final long val = Long.parseLong(text);
        final BytesRefBuilder result = new BytesRefBuilder();
        NumericUtils.longToPrefixCodedBytes(val, 0, result);
        return result.get();
    }
    
    /**
     * Parses the double, maps it to the order-preserving sortable long and prefix-codes that long,
     * matching DoubleField's encoding.
     */
    public final static BytesRef doubleToPrefixCoded(String text) {
        final BytesRefBuilder result = new BytesRefBuilder();
        NumericUtils.longToPrefixCodedBytes(NumericUtils.doubleToSortableLong(Double.parseDouble(text)), 0, result);
        return result.get();
    }
    
    /**
     * Int counterpart of longToPrefixCoded, used for INTEGER and SMALLINT terms.
     */
    public final static BytesRef intToPrefixCoded(String text) {
        final BytesRefBuilder result = new BytesRefBuilder();
        NumericUtils.intToPrefixCodedBytes(Integer.parseInt(text), 0, result);
        return result.get();
    }
    
    /**
     * Float counterpart of doubleToPrefixCoded, used for REAL terms.
     */
    public final static BytesRef floatToPrefixCoded(String text) {
        final BytesRefBuilder result = new BytesRefBuilder();
        NumericUtils.intToPrefixCodedBytes(NumericUtils.floatToSortableInt(Float.parseFloat(text)), 0, result);
        return result.get();
    }

    /**
     * Names handed out by toDataTypeName to describe a field's data type.
     */
    public static final String STRING_DATATYPE_NAME = "string";
    public static final String LONG_DATATYPE_NAME = "long";
    public static final String INTEGER_DATATYPE_NAME = "integer";
    public static final String SHORT_DATATYPE_NAME = "short";
    public static final String DOUBLE_DATATYPE_NAME = "double";
    public static final String BYTE_DATATYPE_NAME = "byte";
    public static final String FLOAT_DATATYPE_NAME = "float";
    public static final String DATE_DATATYPE_NAME = "date";
    public static final String BOOLEAN_DATATYPE_NAME = "boolean";
    public static final String BINARY_DATATYPE_NAME = "binary";

}
