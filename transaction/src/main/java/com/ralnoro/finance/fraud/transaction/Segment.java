/*
 * Describes the byte layout of one segment type: its fixed-offset fields, an optional field
 * holding the length of trailing variable data, and for tenant-dependent types a split of the
 * fields into leading invariant ones and custom ones. A segment's full length is the end of its
 * last invariant field, plus the value in the variable-length field when there is one. A
 * transaction stores each segment's bytes in txn.segments by type ordinal. addSegment allocates
 * and fills that array, and visitors walk the invariant fields to initialise, validate or print
 * them.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.ByteArrayFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;

public class Segment
{

    /**
     * Used by addSegment once the new array is in the transaction, so each field can initialise
     * itself through txn.
     */
    static final Field.Visitor initializer = new Field.Visitor() {
        @Override
        public void visitField(final Field field, final Transaction txn)
        {
            field.initialize(txn);
        }
    };

    public interface Visitor {

        void visitSegment(final Segment segment, final Transaction txn);

    }

    /**
     * Checks that each field of the visited segments holds a valid value for its codec, counting
     * and reporting the invalid ones to writer. Absent segments are skipped.
     */
    public static class Validator implements Visitor, Field.Visitor {
        public final ValidationContext context = new ValidationContext();
        public Appendable writer;
        public int invalidFieldCount;

        /** @return true when seg is present in txn and all its fields are valid */
        public boolean validateSegment(final Segment seg, final Transaction txn, final Appendable writer) {
            this.writer = writer;
            this.invalidFieldCount = 0;
            try {
                // A null segment, or one the transaction lacks, is reported and returns false
                // without visiting any field.
                if (seg == null || txn.getSegment(seg.type) == null) {
                    report("segment " + (seg == null ? null : seg.type) + " absent");
                    return false;
                }
                visitSegment(seg, txn);
                return invalidFieldCount == 0;
            } finally {
                // Clearing the fields means the result is read only from the return value, and no
                // reference to the caller's writer is kept.
                this.writer = null;
                this.invalidFieldCount = 0;
            }
        }

        @Override
        public void visitSegment(final Segment segment, final Transaction txn) {
            // Skipping absent segments lets this visitor be run over every segment type directly.
            if (txn.getSegment(segment.type) != null) {
                segment.visitFields(this, txn);
            }
        }

        @Override
        public void visitField(final Field f, final Transaction txn) {
            if (!f.isValid(txn, context)) {
                invalidFieldCount++;
                // Reports, for example, "invalid value in field NAME: 0x" followed by the field's
                // bytes in hex.
                final StringBuilder sb = new StringBuilder("invalid value in field ").append(f.name).append(": 0x");
                f.decodeHex(txn, sb);
                report(sb.toString());
            }
        }

        private void report(final String msg) {
            // When visitField is called outside validateSegment, writer is null, so only the count
            // changes, and it keeps adding up across calls.
            if (writer != null) {
                try {
                    writer.append(msg).append('\n');
                } catch (IOException e) {
                    // the report is lost; the count still shows the result
                }
            }
        }
    }

    /**
     * End offset of the last invariant field, as set in the constructor.
     */
    protected final int invariantLength;
    public final String identifier;
    public final SegmentType type;
    protected final Field[] invariantFields;
    protected final Field[] customFields;

    /**
     * Set only for variable-length types; otherwise null.
     */
    @CheckForNull
    public final Field xxx_variable_data_length;

    /**
     * Matches whole names, ignoring case. Anything other than exactly one match throws
     * AssertionError directly, whether or not assertions are enabled.
     */
    private static Field find(final Field[] fields, final String regex)
    {
        final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Field rv = null;

        for (Field field : fields) {
            if (pattern.matcher(field.name).matches()) {
                if (rv != null) {
                    throw new AssertionError("multiple fields match: " + rv
                                             + " and " + field);
                }
                rv = field;
            }
        }

        if (rv == null) {
            throw new AssertionError("regex '" + regex + "' not found in: "
                                     + java.util.Arrays.toString(fields));
        }

        return rv;
    }

    /**
     * Looks only at invariant fields, compares exact names ignoring case, and returns null when
     * none matches.
     */
    public Field getField(final String fieldName)
    {
        Field rv = null;
        for (Field field : invariantFields) {
            if (fieldName.equalsIgnoreCase(field.name)) {
                rv = field;
                break;
            }
        }
        return rv;
    }

    public Segment(final String identifier, final SegmentType type, final Field[] fields)
    {
        // The identifier must be 8 characters, though this is checked only when assertions are
        // enabled.
        assert identifier.length() == 8 : identifier;
        this.identifier = identifier.intern();
        this.type = type;

        if (type.isTenantDependent) {
            // Types whose name starts with "V" keep 5 invariant fields; others keep 4. For
            // example, 12 fields of a "V" type give 5 invariant and 7 custom fields. The split
            // takes entries in the order passed in, since the sort below comes later.
            final int lastFieldIdx = type.name().startsWith("V") ? 5 : 4;
            this.invariantFields = new Field[lastFieldIdx];
            this.customFields = new Field[fields.length - lastFieldIdx];
            for (int i = 0; i < lastFieldIdx; ++i) {
                 invariantFields[i] = fields[i];
            }
            for (int i = lastFieldIdx; i < fields.length; ++i) {
                customFields[i-lastFieldIdx] = fields[i];
            }
        } else {
            this.invariantFields = fields;
            customFields = null;
        }

        // Sorts the caller's array in place. In the non-tenant case invariantFields is that same
        // array, so it ends up in offset order.
        Arrays.sort(fields, Field.byOffset);
        // After the sort, the first field must start at offset 0 and be 8 bytes long.
        assert fields[0].getOffset() == 0 : fields[0];
        assert fields[0].getLength() == 8 : fields[0];

        // find requires exactly one field named three characters followed by
        // "_variable_data_length".
        this.xxx_variable_data_length = (type.isVariableLength)
                ? find(fields, "^..._variable_data_length$")
                : null;

        // For tenant-dependent types, this counts positions in the offset-sorted array. If the 5th
        // field by offset is at 40 with length 8, invariantLength is 48.
        final int lastFieldIdx = type.isTenantDependent
                ? (type.name().startsWith("V") ? 5 : 4)
                : fields.length;
        final Field lastField = fields[lastFieldIdx-1];
        this.invariantLength = lastField.offset + lastField.length;
    }

    /** @return the invariant length, the length of a segment without variable data */
    public final int getLength() {
        return invariantLength;
    }

    /** @return the invariant fields, in offset order */
    public final Field[] getFields() {
        return invariantFields;
    }

    /** Writes the initial value of each invariant field into buf, which holds this segment. */
    public void initialize(final byte[] buf, final Encoding encoding) {
        for (Field f : invariantFields) {
            if (f.initialValue == null)
                f.codec.initialize(f.offset, buf, encoding);
            else
                f.codec.encodeText(f.initialValue, f.offset, buf, encoding);
        }
    }

    public final int getInvariantLength() {
        return invariantLength;
    }

    @CheckForNull
    public Field getVariableLengthField()
    {
        return xxx_variable_data_length;
    }

    public boolean isSMH()
    {
        return type == SegmentType.SMH;
    }

    /**
     * Reads the variable-data length from the stream at the field's offset. SegmentCodec.decode
     * calls this before the segment itself is read from the same stream. An invariant length of 48
     * and a stored value of 100 give 148.
     */
    public int getLength(InputStream input, final Encoding encoding) throws IOException
    {
        int rv = invariantLength;

        if (xxx_variable_data_length != null) {
            rv += xxx_variable_data_length.codec.peekInt(xxx_variable_data_length.offset, input, encoding);
        }

        return rv;
    }

    /**
     * Same sum, taken from bytes already in memory. SegmentCodec.assertSegmentLength uses this to
     * check written lengths.
     */
    public int getLength(byte[] bytes, final Encoding encoding)
    {
        int rv = invariantLength;

        if (xxx_variable_data_length != null) {
            rv += xxx_variable_data_length.codec.decodeInt(xxx_variable_data_length.offset, bytes, encoding);
        }

        return rv;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * Unlike initialize, this always uses the codec default and ignores initialValue.
     */
    public void initializeInvariantFields(byte [] buf, final Encoding encoding)
    {
        for (Field field : invariantFields) {
            field.codec.initialize(field.offset, buf, encoding);
        }
    }

    public byte[] addSegment(final Transaction txn)
    {
        final ByteArrayFactory factory = txn.messageApiEncoding.segmentFactory;
        int length = getInvariantLength();
        if (this.xxx_variable_data_length != null && this.xxx_variable_data_length.initialValue != null) {
            // The variable-length field's initialValue must parse as an int; otherwise
            // Integer.parseInt throws NumberFormatException.
            length += Integer.parseInt(this.xxx_variable_data_length.initialValue);
        }
        final byte[] rv = factory.getByteArray(length);
        // The array is stored before the fields are visited, so initialisers that reach the
        // segment through txn find it.
        txn.segments[type.ordinal()] = rv;

        // Initialize the segment fields:
        //
        this.visitFields(initializer, txn);

        return rv;
    }

    public void visitFields(final Field.Visitor fieldVisitor, final Transaction txn)
    {
        for (Field field : this.invariantFields) {
            fieldVisitor.visitField(field, txn);
        }
    }

    @Override
    public String toString()
    {
        return type + ":" + getIdentifier();
    }

    public void print(final StringBuilder sb, final Transaction txn) {

        final Field.Visitor printer = new Field.Visitor() {

            @Override
            public void visitField(final Field field, final Transaction txn)
            {
                // Pads the name with spaces out to 30 columns. A 12-character name gets 18 spaces,
                // and names of 30 or more get none, so the value follows directly.
                final int prev = sb.length();
                sb.append(field.name);
                int len = sb.length() - prev;
                while (len++ < 30) {
                    sb.append(" ");
                }
                field.printValue(sb, txn);
                sb.append("\n");
            }
        };

        for (final Field field : invariantFields) {
            printer.visitField(field, txn);
        }
    }

}
