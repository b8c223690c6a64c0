/*
 * Describes one fixed-position value inside a byte segment of a Transaction and converts it
 * between those bytes and text, numbers, times or raw bytes. Each accessor first resolves the
 * segment array through getSegment or getRequiredSegment, then passes the offset, the buffer and
 * the transaction's encoding to the FieldCodec. Codec failures are rethrown as DecodeException
 * with a hex dump or as EncodeException with the rejected text. Every writer calls ensureNotLocked
 * first, and encodeText, encodeDouble and encodeMilliTime re-initialize the field before throwing.
 * printValue renders values for display, formatting date-time fields and falling back to hex when
 * decoding fails; subclasses such as DynamicField replace the codec-based methods.
 */
package com.ralnoro.finance.fraud.transaction.field;

import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.SystemProperty;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.ValidationContext;
import com.ralnoro.finance.fraud.transaction.field.codec.CHAR;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.StringBuilders;
import com.ralnoro.finance.fraud.transaction.util.ThreadLocalStringBuilder;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public class Field {
    private final static Logger logger = Logger.getLogger(Field.class);
    public final static Field[] EMPTY_FIELD_ARRAY = new Field[0];

    private final static long millisPerYear = 31536000000L; // = millis in 365 days

    /**
     * Locking is active only when the FIELD_LOCKS_ENABLED system property parses as true;
     * otherwise every field is built unlocked, whatever its constructor is told.
     */
    private static final boolean LOCKS_ENABLED = Boolean.parseBoolean(SystemProperty.FIELD_LOCKS_ENABLED.value);
    private static final byte ZERO = 0;

    /**
     * Orders fields by ascending start offset; the segment type is not compared.
     */
    public static final Comparator<Field> byOffset = new Comparator<Field>() {
        @Override
        public int compare(Field f1, Field f2) {
            return Integer.compare(f1.offset, f2.offset);
        }
    };

    /**
     * Matches names such as i01_abc_12345_678: one of i, v or z, two digits, an underscore, three
     * word characters, an underscore, five digits, an underscore and three digits.
     */
    public final static Pattern payloadFieldNamePattern = Pattern.compile("[ivz]\\d\\d_\\w{3}_\\d{5}_\\d{3}");

    public interface Visitor {
        void visitField(Field f, Transaction txn);
    }

    /**
     * Per-thread scratch builder used by encodeValue and hasValue, so neither allocates a builder
     * per call.
     */
    private final static ThreadLocalStringBuilder stringBuilder = new ThreadLocalStringBuilder();

    /**
     * Bundles a SimpleDateFormat, a DecimalFormat and a reusable Date, none of which may be shared
     * between threads; the formatter ThreadLocal below gives each thread its own instance.
     */
    public static class DateTimeFormatter {
        private final DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmm.ss,SSSXX");
        private final DecimalFormat nf = new DecimalFormat("#,##0");
        private final Date date = new Date(0);

        /**
         * Reuses the single Date by resetting its time, then formats it as date, T, hours and
         * minutes, seconds, milliseconds and zone offset.
         */
        String formatMilliTime(long milliTime) {
            date.setTime(milliTime);
            return df.format(date);
        }

        /**
         * Formats with thousands grouping, so 86400000 becomes 86,400,000 in an English locale.
         */
        String formatInterval(long t) {
            return nf.format(t);
        }
    }

    private static final ThreadLocal<DateTimeFormatter> formatter = new ThreadLocal<DateTimeFormatter>() {
        @Override
        protected DateTimeFormatter initialValue() {
            return new DateTimeFormatter();
        }
    };

    /**
     * Fixed at construction from the name and codec; decides whether printValue0 renders the value
     * as a time.
     */
    private final boolean isDateTime;

    public final String name;
    public final int offset;
    public final int length;
    public final boolean locked;

    @CheckForNull
    public final SegmentType segmentType;
    @CheckForNull
    public final FieldCodec codec;
    /** The codec under the names the engine reads it: the output and input format are one codec. */
    @CheckForNull
    public final FieldCodec format, informat;
    @CheckForNull
    public final String initialValue;

    /**
     * Takes the field length from the codec's w, so this constructor needs a non-null codec.
     */
    public Field(SegmentType type, int offset, String name, FieldCodec codec, String initialValue, boolean locked) {
        this(type, offset, codec.w, name, codec, initialValue, locked);
    }

    /**
     * A field counts as date-time when its codec is not CHAR and its lowercased name contains
     * timestamp or ends with datetime; settleTimestamp qualifies, but a CHAR field with the same
     * name does not.
     */
    private boolean constructDateTime() {
        String s = name.toLowerCase();
        return !(codec instanceof CHAR) && (s.contains("timestamp") || s.endsWith("datetime"));
    }

    private Field(SegmentType type, int offset, int length, String name, FieldCodec codec, String initialValue, boolean locked) {
        this.segmentType = type;
        // Interned so that equal names across many field definitions share one instance.
        this.name = name.intern();
        this.codec = codec;
        this.format = this.informat = codec;
        this.offset = offset;
        this.length = length;
        this.initialValue = Utils.intern(initialValue);
        this.locked = LOCKS_ENABLED && locked;
        // Encodes the initial value into a throwaway buffer; the bytes are discarded, so the only
        // effect is to run the codec on that value when the field is built.
        if (initialValue != null && codec != null) {
            byte[] buf = new byte[length];
            codec.encodeText(initialValue, 0, buf, Encoding.ASCII);
        }
        this.isDateTime = constructDateTime();
    }

    /**
     * Builds a field with no segment and an offset of -1, locked whenever locking is enabled.
     */
    protected Field(String name, int length) {
        this(null, -1, length, name, null, null, true);
    }

    /**
     * For subclasses that lay out their own bytes: no codec, zero length and never locked.
     */
    protected Field(SegmentType type, int offset, String name) {
        this(type, offset, 0, name, null, null, false);
    }

    @CheckForNull
    protected byte[] getSegment(Transaction txn) {
        return txn.getSegment(segmentType);
    }

    /**
     * Readers and writers use this so they fail with a message naming the segment instead of
     * working on a null array.
     */
    protected byte[] getRequiredSegment(Transaction txn) {
        byte[] rv = getSegment(txn);
        if (rv != null) {
            return rv;
        }
        throw new RuntimeException(segmentType + " is not in the transaction");
    }

    /**
     * Like decodeTrim, but pads the value with spaces up to the full length of the field.
     */
    public void decodeWide(Transaction txn, StringBuilder sb) {
        final int prevLen = sb.length();
        decodeTrim(txn, sb);
        // Adds as many spaces as the field length minus the characters decodeTrim appended; a
        // length-8 field decoding to 5 characters gets 3 spaces.
        StringBuilders.appendSpaces(sb, prevLen + length - sb.length());
    }

    /**
     * Dumps exactly length bytes from offset, independent of how many bytes the codec would read.
     */
    public void decodeHex(Transaction txn, StringBuilder sb) {
        byte[] seg = getSegment(txn);
        FieldCodec.decodeHex(sb, offset, seg, length);
    }

    /**
     * An absent segment yields an empty string rather than an exception.
     */
    public String decodeTrim(Transaction txn) {
        byte[] seg = getSegment(txn);
        if (seg == null) {
            return "";
        }
        try {
            return codec.decodeTrim(offset, seg, txn.messageApiEncoding.encoding);
        }
        catch (RuntimeException e) {
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    public void decodeTrim(Transaction txn, StringBuilder sb) {
        byte[] seg = getSegment(txn);
        if (seg == null) {
            return;
        }
        // Remembers the builder length so that a failed decode can remove its partial text before
        // the exception is rethrown.
        int prevLen = sb.length();
        try {
            codec.decodeTrim(sb, offset, seg, txn.messageApiEncoding.encoding);
        }
        catch (RuntimeException e) {
            sb.setLength(prevLen);
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    /**
     * Writes initialValue through the codec when one was configured; otherwise the codec writes
     * its own default bytes. The encoders use this to restore the field after a failed write.
     */
    public void initialize(Transaction txn) {
        byte[] seg = getRequiredSegment(txn);
        Encoding encoding = txn.getEncoding();
        if (initialValue == null) {
            codec.initialize(offset, seg, encoding);
        }
        else {
            codec.encodeText(initialValue, offset, seg, encoding);
        }
    }

    /**
     * An absent segment counts as missing; otherwise the codec decides from the bytes.
     */
    public boolean isMissing(Transaction txn) {
        byte[] seg = getSegment(txn);
        if (seg == null) {
            return true;
        }
        try {
            return codec.isMissing(offset, seg, txn.getEncoding());
        }
        catch (RuntimeException e) {
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    public void print(Transaction txn, StringBuilder sb) {
        sb.append(name);
        sb.append("=");
        printValue(sb, txn);
    }

    public String print(Transaction txn) {
        StringBuilder sb = new StringBuilder(length + 10 + name.length());
        print(txn, sb);
        return sb.toString();
    }

    /**
     * For date-time fields, a missing value prints nothing. A value below one year of milliseconds
     * whose double form is whole prints as a grouped interval, so 90000 prints as 90,000. A
     * fractional value such as 1.5, or any value of a year or more, prints as a formatted
     * timestamp. Values from text codecs are wrapped in double quotes.
     */
    private void printValue0(StringBuilder sb, Transaction txn) {
        if (isDateTime) {
            if (isMissing(txn)) {
                return;
            }
            long mt = decodeMilliTime(txn);

            if (mt < millisPerYear) {
                double d = decodeDouble(txn);
                if ((long) d == d) {
                    // value is probably a time interval
                    sb.append(formatter.get().formatInterval((long) d));
                    return;
                }
            }

            sb.append(formatter.get().formatMilliTime(mt));
        }
        else {
            if (codec.type == FieldCodec.Type.Text) {
                sb.append('"');
            }
            decodeTrim(txn, sb);
            if (codec.type == FieldCodec.Type.Text) {
                sb.append('"');
            }

        }
    }

    /**
     * Prints nothing for an absent segment. Any Throwable while decoding switches to a 0x-prefixed
     * hex dump of the field bytes, which is logged at debug level together with the field name.
     */
    public void printValue(StringBuilder sb, Transaction txn) {
        byte[] buf = getSegment(txn);
        if (buf != null) {
            try {
                printValue0(sb, txn);
            }
            catch (Throwable t) {
                // fall back to hex if the value can't be decoded
                int prev = sb.length();
                sb.append("0x ");
                decodeHex(txn, sb);
                if (logger.isDebugEnabled()) {
                    logger.debug("unprintable value found in " + name + ": " + sb.substring(prev));
                }
            }
        }
    }

    /**
     * Delegates to decodeBytes, so an absent segment gives zero bytes rather than an error.
     */
    public void getByteArray(Transaction txn, byte[] target, int offsetInTarget) {
        decodeBytes(txn, target, offsetInTarget);
    }

    private void ensureNotLocked() {
        if (locked) {
            throw new FieldException(this.name + " is locked");
        }
    }

    /**
     * The source must hold at least length bytes from offsetInSource; exactly length bytes are
     * copied into the segment at this field's offset.
     */
    public void setByteArray(Transaction txn, byte[] source, int offsetInSource) {
        ensureNotLocked();
        assert source.length - offsetInSource >= length;
        byte[] segment = getRequiredSegment(txn);
        System.arraycopy(source, offsetInSource, segment, offset, length);
    }

    /**
     * For one-byte fields only; returns the raw byte without going through the codec.
     */
    public byte getByte(Transaction txn) {
        assert length == 1 : this;
        byte[] bytes = getRequiredSegment(txn);
        return bytes[offset];
    }

    public void setByte(Transaction txn, byte value) {
        ensureNotLocked();
        assert length == 1 : this;
        byte[] bytes = getRequiredSegment(txn);
        bytes[offset] = value;
    }

    @Override
    public String toString() {
        return name;
    }

    @Deprecated
    public void setString(Transaction txn, CharSequence text) {
        encodeText(txn, text);
    }

    /**
     * On a codec failure the field is re-initialized before the EncodeException is thrown, so it
     * holds its initial or default bytes instead of whatever the failed write left.
     */
    public void encodeText(Transaction txn, CharSequence text) {
        ensureNotLocked();
        byte[] buf = getRequiredSegment(txn);
        try {
            codec.encodeText(text, offset, buf, txn.messageApiEncoding.encoding);
        }
        catch (RuntimeException e) {
            initialize(txn);
            throw new EncodeException(getEncodeExceptionText(text), e);
        }
    }

    public long decodeLong(Transaction txn) {
        byte[] seg = getRequiredSegment(txn);
        try {
            return codec.decodeLong(offset, seg, txn.messageApiEncoding.encoding);
        }
        catch (RuntimeException e) {
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    @Deprecated
    public long getLong(Transaction txn) {
        return decodeLong(txn);
    }

    /**
     * Narrows decodeLong to int; with assertions on, the assert catches values outside the int
     * range.
     */
    public int decodeInt(Transaction txn) {
        long rv = decodeLong(txn);
        assert (int) rv == rv : this + " " + rv;
        return (int) rv;
    }

    /**
     * Unlike encodeText, encodeDouble and encodeMilliTime, a codec failure here is neither wrapped
     * nor followed by re-initialization.
     */
    public void encodeLong(Transaction txn, long value) {
        ensureNotLocked();
        byte[] buf = getRequiredSegment(txn);
        codec.encodeLong(value, offset, buf, txn.getEncoding());
    }

    @Deprecated
    public void setLong(Transaction txn, long value) {
        encodeLong(txn, value);
    }

    @Deprecated
    public double getDouble(Transaction txn) {
        return decodeDouble(txn);
    }

    public double decodeDouble(Transaction txn) {
        byte[] seg = getRequiredSegment(txn);
        try {
            return codec.decodeDouble(offset, seg, txn.messageApiEncoding.encoding);
        }
        catch (RuntimeException e) {
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    @Deprecated
    public void setDouble(Transaction txn, double value) {
        encodeDouble(txn, value);
    }

    public void encodeDouble(Transaction txn, double value) {
        ensureNotLocked();
        byte[] buf = getRequiredSegment(txn);
        try {
            codec.encodeDouble(value, offset, buf, txn.getEncoding());
        }
        catch (RuntimeException e) {
            initialize(txn);
            throw new EncodeException(getEncodeExceptionText(Double.toString(value)), e);
        }
    }

    public void encodeMilliTime(Transaction txn, long milliTime) {
        ensureNotLocked();
        byte[] buf = getRequiredSegment(txn);
        try {
            codec.encodeMilliTime(milliTime, offset, buf, txn.getEncoding());
        }
        catch (RuntimeException e) {
            initialize(txn);
            throw new EncodeException(getEncodeExceptionText(Long.toString(milliTime)), e);
        }
    }

    public long decodeMilliTime(Transaction txn) {
        byte[] seg = getRequiredSegment(txn);
        try {
            return codec.decodeMilliTime(offset, seg, txn.messageApiEncoding.encoding);
        }
        catch (RuntimeException e) {
            throw new DecodeException(getDecodeExceptionText(txn), e);
        }
    }

    /**
     * Reads the bytes at offset with Bytes.getLong, bypassing the codec.
     */
    public long getRawBytesAsLong(Transaction txn) {
        byte[] buf = getRequiredSegment(txn);
        return Bytes.getLong(buf, offset);
    }

    public void setRawBytesAsLong(Transaction txn, long value) {
        ensureNotLocked();
        byte[] bytes = getRequiredSegment(txn);
        Bytes.putLong(bytes, offset, value, length);
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Requires the segment to be present; the codec judges the bytes against ctx.
     */
    public boolean isValid(Transaction txn, ValidationContext ctx) {
        byte[] buf = getRequiredSegment(txn);
        return codec.isValid(offset, buf, txn.messageApiEncoding.encoding, ctx);
    }

    /**
     * Copy the value of another field into this field.
     */
    public void encodeValue(Field sourceField, Transaction txn) {
        // When both fields are plain Field instances with equal codecs, the raw bytes are copied
        // directly, and an absent source segment becomes empty text. Any subclass or codec
        // mismatch goes through decoded text and encodeText instead.
        if (sourceField.codec.equals(codec) && sourceField.getClass() == Field.class && getClass() == Field.class) {
            byte[] src = txn.getSegment(sourceField.segmentType);
            if (src == null) {
                encodeText(txn, "");
            }
            else {
                setByteArray(txn, src, sourceField.offset);
            }
        }
        else {
            StringBuilder sb = stringBuilder.get();
            sourceField.decodeTrim(txn, sb);
            encodeText(txn, sb);
        }
    }

    /** @return true when the segment is present and the field's trimmed text equals val */
    public boolean hasValue(Transaction txn, String val) {
        if (txn.getSegment(segmentType) == null) {
            return false;
        }
        StringBuilder sb = stringBuilder.get();
        // Cleared first so that text left in the shared builder does not join the comparison.
        sb.setLength(0);
        decodeTrim(txn, sb);
        return val.contentEquals(sb);
    }

    /**
     * Compares the length raw bytes at this field's offset with val byte by byte; an absent
     * segment never matches.
     */
    public boolean hasValue(Transaction txn, byte[] val) {
        assert val.length == length;
        byte[] buf = txn.getSegment(segmentType);
        if (buf == null) {
            return false;
        }
        int i = 0;
        for (int b = offset; i < length; i++, b++) {
            if (buf[b] != val[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copy field value to buf. If the field value is missing, fill bytes in the array with 0.
     */
    public void decodeBytes(Transaction txn, byte[] buf, int offset) {
        byte[] seg = getSegment(txn);
        if (seg == null) {
            for (int t = offset, te = t + length; t < te;) {
                buf[t++] = ZERO;
            }
        }
        else {
            // The parameter offset shadows the field: this.offset indexes the segment, while
            // offset indexes buf.
            for (int t = offset, te = t + length, s = this.offset; t < te;) {
                buf[t++] = seg[s++];
            }
        }
    }

    /**
     * Base of the field exceptions; ensureNotLocked throws it directly for a write to a locked
     * field.
     */
    public static class FieldException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        FieldException(String msg, Throwable t) {
            super(msg, t);
        }

        public FieldException(String msg) {
            super(msg);
        }
    }

    public static class DecodeException extends FieldException {
        private static final long serialVersionUID = 1L;

        DecodeException(String msg, Throwable t) {
            super(msg, t);
        }
    }

    public static class EncodeException extends FieldException {
        private static final long serialVersionUID = 1L;

        EncodeException(String msg, Throwable t) {
            super(msg, t);
        }
    }

    /**
     * Builds the message from the codec, the field name and a hex dump of the field bytes; the
     * capacity of 2 * length + 50 leaves room for two hex digits per byte plus the fixed text.
     */
    private String getDecodeExceptionText(Transaction txn) {
        byte[] seg = getSegment(txn);
        StringBuilder sb = new StringBuilder(2 * length + 50);
        sb.append("Invalid ");
        if (codec != null) {
            sb.append(codec);
        }
        sb.append(" value found in field ");
        sb.append(name);
        if (seg == null) {
            sb.append(": [segment absent]");
        }
        else {
            sb.append(": 0x ");
            decodeHex(txn, sb);
        }
        return sb.toString();
    }

    /**
     * Quotes the rejected text; a null text is appended unquoted as the word null.
     */
    private String getEncodeExceptionText(CharSequence txt) {
        int x = txt == null ? 0 : txt.length();
        StringBuilder sb = new StringBuilder(x + 50);
        sb.append("Invalid ");
        if (codec != null) {
            sb.append(codec.name);
        }
        sb.append(" value for field ");
        sb.append(name);
        sb.append(": ");
        if (txt != null) {
            sb.append('\'');
        }
        sb.append(txt);
        if (txt != null) {
            sb.append('\'');
        }
        return sb.toString();
    }
}
