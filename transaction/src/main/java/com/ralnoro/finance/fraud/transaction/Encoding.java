/*
 * Wraps a Charset so text can be written into fixed-length byte fields padded with the charset's
 * space byte, and read back trimmed, compared, validated or hex-dumped. The constructor probes
 * every code point with Fit. When no code point needs more than one byte, it picks table-driven
 * SingleByteCharsetEncoder and SingleByteCharsetDecoder. Otherwise it picks the general Encoder
 * and Decoder, which work through a per-thread TLS holding a CharsetEncoder, a CharsetDecoder and
 * a reusable char buffer. Three shared instances are listed in values for valueOf, and DEFAULT is
 * chosen among them from a system property. Construction also caches single bytes for common
 * characters and rejects charsets whose digits are not consecutive.
 */
package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.codec.BinaryFieldCodec;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;
import com.ralnoro.finance.fraud.transaction.util.Bytes;
import com.ralnoro.finance.fraud.transaction.util.InputStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The character encoding used to represent text in the transaction.
 */
public class Encoding {
    /**
     * Shared counter that hands each new Encoding its ordinal in construction order. It is
     * declared before the constants, so ASCII, EBCDIC and UTF8 get 0, 1 and 2; any later instance,
     * such as those built by main, takes the next numbers.
     */
    private static final AtomicInteger ordinals = new AtomicInteger();

    static final Logger logger = Logger.getLogger(Encoding.class);

    public static final Encoding ASCII = new Encoding("ASCII",
        SystemProperty.ASCII_ENCODING_CHARSET.value, "A", DoubleEncoding.valueOf(
            SystemProperty.DOUBLE_ENCODING.value));

    public static final Encoding EBCDIC = new Encoding("EBCDIC",
        SystemProperty.EBCDIC_ENCODING_CHARSET.value,
        SystemProperty.EBCDIC_SQL_VALUE.value, DoubleEncoding.valueOf(
            SystemProperty.DOUBLE_ENCODING.value));

    public static final Encoding UTF8 = new Encoding("UTF8", "UTF8", "U",
        DoubleEncoding.IEEE);

    private static final Encoding[] values = {ASCII, EBCDIC, UTF8};

    public static final int VALUE_COUNT = values.length;

    /**
     * Must stay below values, because static initialisers run in textual order and valueOf loops
     * over values. If the property matches none of the three constants, the
     * IllegalArgumentException from valueOf surfaces during class initialisation.
     */
    public static final Encoding DEFAULT = valueOf(SystemProperty.ENCODING.value.toUpperCase());

    public static class UnsupportedCharsetException
        extends ConfigurationException {
        private static final long serialVersionUID = 1L;

        UnsupportedCharsetException(String msg, Throwable t) {
            super(msg, t);
        }
    }

    /**
     * Tries to build an Encoding for every charset the JVM offers, printing each charset and the
     * stack trace of any failure. Those failures include charsets whose digits are not
     * consecutive, or that encode a needed character to more or fewer than one byte.
     */
    public static void main(String... args) {
        for (Charset cs : Charset.availableCharsets().values()) {
            try {
                System.err.println(cs);
                new Encoding(cs.name(), cs.name(), "R", DoubleEncoding.IEEE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static final Encoding[] values() {
        return values;
    }

    /**
     * @throws IllegalArgumentException
     *             If name does not match any known encoding.
     */
    public static final Encoding valueOf(String s) {
        for (Encoding e : values) {
            if (e.name.equalsIgnoreCase(s)) {
                return e;
            }
        }

        for (Encoding e : values) {
            if (e.charsetName.equalsIgnoreCase(s)) {
                return e;
            }
        }

        for (Encoding e : values) {
            if (e.charset.name().equalsIgnoreCase(s)) {
                return e;
            }
        }

        for (Encoding e : values) {
            for (String alias : e.charset.aliases()) {
                if (alias.equalsIgnoreCase(s)) {
                    return e;
                }
            }
        }

        throw new IllegalArgumentException(s);
    }

    public static class OverflowException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        OverflowException(String msg) {
            super(msg);
        }
    }

    public enum DoubleEncoding {
        IEEE,
        S370FRB
    }

    /**
     * Scans every code point up to Character.MAX_CODE_POINT, encoding each alone with unmappable
     * and malformed input dropped. hasMultiByteCodepoint becomes true, and the scan stops, at the
     * first code point that yields two or more bytes. For UTF-8 that happens at U+0080.
     * hasMultiCharCodepoint records a supplementary code point, held as a two-char surrogate pair,
     * that still encodes to exactly one byte.
     */
    private static class Fit {
        boolean hasMultiByteCodepoint = false;
        boolean hasMultiCharCodepoint = false;

        Fit(Charset charset) {

            CharsetEncoder e = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.IGNORE)
                .onUnmappableCharacter(CodingErrorAction.IGNORE);
            ByteBuffer bb = ByteBuffer.allocate(16);

            for (int u = 0; u <= Character.MAX_CODE_POINT; u++) {
                String s = new String(new int[] {u}, 0, 1);
                bb.clear();
                e.encode(CharBuffer.wrap(s), bb, true);
                bb.flip();

                if (bb.remaining() > 1) {
                    hasMultiByteCodepoint = true;
                    break;
                } else if (bb.remaining() > 0 && s.length() > 1) {
                    hasMultiCharCodepoint = true;
                }
            }
        }

    }

    /**
     * Taken from the shared counter when the instance is created; it is not tied to the position
     * in values.
     */
    private final int ordinal = ordinals.getAndIncrement();

    public final byte space;
    private final String name;
    public final String charsetName;
    public final Charset charset;
    public final byte zero;
    public final byte dot;
    public final byte colon;

    public final byte dash;
    public final byte N;
    public final byte Y;
    /**
     * The long that Bytes.getLong yields for eight space bytes, so eight bytes read the same way
     * can be tested for all-spaces with one comparison.
     */
    public final long spacesAsLong;
    public final String sqlValue;
    public final BinaryFieldCodec binaryFieldCodec;
    public final Encoder encoder;
    public final Decoder decoder;

    /**
     * CharsetEncoder and CharsetDecoder instances hold state and may not be shared across threads,
     * so each thread gets its own TLS on first use.
     */
    final ThreadLocal<TLS> tls;

    public Encoding(String name, String charsetName, String sqlValue,
        DoubleEncoding doubleEncoding) {
        this.name = name;
        this.sqlValue = sqlValue;

        this.charsetName = charsetName.trim();
        // Any DoubleEncoding other than IEEE gets the S370FRB codec.
        binaryFieldCodec = doubleEncoding == DoubleEncoding.IEEE
            ? (BinaryFieldCodec) FieldCodecs.get("IEEE8.")
            : (BinaryFieldCodec) FieldCodecs.get("S370FRB.");
        charset = Charset.forName(this.charsetName);
        Fit fit = new Fit(charset);
        // Only a multi-byte code point forces the general decoder, whereas the encoder also falls
        // back when a surrogate pair maps to one byte, because the single-byte encoder's table is
        // indexed by one char.
        decoder = fit.hasMultiByteCodepoint
            ? new Decoder()
            : new SingleByteCharsetDecoder();
        encoder =
            fit.hasMultiByteCodepoint || fit.hasMultiCharCodepoint
                ? new Encoder()
                : new SingleByteCharsetEncoder();

        // Each of these must encode to exactly one byte, or encode1 throws and construction fails.
        space = encode1(' ');
        zero = encode1('0');
        dot = encode1('.');
        N = encode1('N');
        Y = encode1('Y');
        colon = encode1(':');
        dash = encode1('-');

        // The digits must be encoded as consecutive byte values.
        for (char ch = '0'; ch <= '9'; ch++) {
            // Masking with 0xFF compares the bytes as unsigned values. In ASCII, '0'..'9' are
            // 0x30..0x39 and pass; a charset where '5' is not one above '4' is rejected.
            int b = encode1(ch) & 0xFF;
            if (ch != '0' && b != 1 + (encode1((char) (ch - 1)) & 0xFF)) {
                throw new UnsupportedCharsetException(charsetName, null);
            }
        }

        byte[] spaces = new byte[8];
        Arrays.fill(spaces, space);
        spacesAsLong = Bytes.getLong(spaces, 0);

        tls = new ThreadLocal<TLS>() {
            @Override
            protected TLS initialValue() {
                return new TLS();
            }
        };
    }

    public int ordinal() {
        return ordinal;
    }

    public String toString() {
        return name;
    }

    public void encode(CharSequence s, int len, byte[] buf, int offset) {
        encoder.encode(s, buf, offset, len);
    }

    /**
     * Appends the text to a trimmed version of the field. No exception is
     * thrown if the field is empty text.
     */
    public void decodeTrim(StringBuilder sb, byte[] buf, int offset, int len) {
        int i = offset;
        int end = i + len;
        while (i < end) {
            if (buf[i] == space) {
                i++;
                continue;
            }

            decodeTrimTrailing(sb, buf, i, end - i);
            return;
        }
    }

    public void decodeTrimTrailing(StringBuilder sb, byte[] buf, int offset,
        int len) {
        decoder.decodeTrimTrailing(sb, buf, offset, len);
    }

    /**
     * Uses a fresh encoder with the default REPORT actions, so an unmappable character throws
     * CharacterCodingException, which is wrapped here. Any result other than exactly one byte is
     * rejected as well.
     */
    public byte encode1(char ch) throws UnsupportedCharsetException {
        CharBuffer cb = CharBuffer.wrap(new char[] {ch});
        try {
            ByteBuffer bb = charset.newEncoder().encode(cb);
            if (bb.remaining() != 1) {
                throw new UnsupportedCharsetException(charset
                    + " encodes the character '" + ch + "' to "
                    + bb.remaining() + " bytes.", null);
            }
            return bb.get();
        } catch (CharacterCodingException e) {
            String m = charset + " cannot encode the character '" + ch + "'";
            throw new UnsupportedCharsetException(m, e);
        }
    }

    /**
     * BYTE2HEX[i] is a space plus two lowercase hex digits, e.g. 10 gives " 0a". HEXPADDING[i]
     * holds 3*(16-i) spaces and BYTEPADDING[i] holds 16-i spaces. BYTE2CHAR keeps printable ASCII
     * 32..126 and maps every other byte to '.'.
     */
    static class Hex {
        static final String[] BYTE2HEX = new String[256];
        private static final String[] HEXPADDING = new String[16];
        private static final String[] BYTEPADDING = new String[16];
        private static final char[] BYTE2CHAR = new char[256];

        static {
            int i;
            for (i = 0; i < BYTE2HEX.length; i++) {
                BYTE2HEX[i] = String.format(" %02x", i);
            }

            for (i = 0; i < HEXPADDING.length; i++) {
                int padding = HEXPADDING.length - i;
                StringBuilder buf = new StringBuilder(padding * 3);
                for (int j = 0; j < padding; j++) {
                    buf.append("   ");
                }
                HEXPADDING[i] = buf.toString();
            }

            for (i = 0; i < BYTEPADDING.length; i++) {
                int padding = BYTEPADDING.length - i;
                StringBuilder buf = new StringBuilder(padding);
                for (int j = 0; j < padding; j++) {
                    buf.append(' ');
                }
                BYTEPADDING[i] = buf.toString();
            }

            for (i = 0; i < BYTE2CHAR.length; i++) {
                if (i > 31 && i < 127) {
                    BYTE2CHAR[i] = (char) i;
                } else {
                    BYTE2CHAR[i] = '.';
                }
            }
        }
    }

    public class Encoder {
        /**
         * Writes txt into buf[offset, offset+len) through this thread's CharsetEncoder and pads
         * the remainder with the space byte.
         */
        public void encode(CharSequence txt, byte[] buf, int offset, int len) {
            tls.get().encode(txt, buf, offset, len);
        }
    }

    class TLS {
        private final CharsetDecoder charsetDecoder;
        private char[] cbuf;
        private CharBuffer charBuf;
        private final CharsetEncoder charsetEncoder;

        {
            charsetDecoder = charset.newDecoder();
            // Starts at 200 chars; decode replaces it with a larger array when a field overflows,
            // and the larger array is kept for later calls on the same thread.
            cbuf = new char[200];
            charBuf = CharBuffer.wrap(cbuf);
            charsetEncoder = charset.newEncoder();
        }

        public void encode(CharSequence txt, byte[] buf, int offset, int len) {
            CharBuffer cb = CharBuffer.wrap(txt);
            ByteBuffer bb = ByteBuffer.wrap(buf, offset, len);
            // Resetting first clears any state left by an earlier call that threw midway.
            charsetEncoder.reset();
            // The encoder keeps the default REPORT actions, so unmappable text yields an error
            // result instead of being dropped.
            CoderResult cr = charsetEncoder.encode(cb, bb, true);
            if (cr.isError()) { throw new IllegalArgumentException("Charset "
                + charset + " cannot encode the text \"" + txt + "\": " + cr); }
            if (cr.isOverflow()) { throw new OverflowException("Charset "
                + charset + " encodes the text \"" + txt + "\" to more than "
                + len + " bytes."); }

            // The unused tail of the field is padded. For example, len 10 with text encoding to 6
            // bytes leaves fillLen 4, so buf[offset+6..offset+9] become the space byte.
            int fillLen = bb.remaining();
            if (fillLen > 0) {
                int e = offset + len;
                Arrays.fill(buf, e - fillLen, offset + len, space);
                bb.position(e);
            }
        }

        /**
         * Returns this thread's shared CharBuffer, flipped to the decoded chars, so a caller must
         * consume it before the next decode on the same thread. Malformed or unmappable bytes
         * raise IllegalArgumentException, because the decoder keeps the default REPORT actions.
         */
        CharBuffer decode(byte[] buf, int offset, int len) {
            ByteBuffer bb = ByteBuffer.wrap(buf, offset, len);
            while (true) {
                charBuf.clear();
                charsetDecoder.reset();
                CoderResult cr = charsetDecoder.decode(bb, charBuf, true);
                if (cr.isError()) {
                    throw new IllegalArgumentException("Charset " + charset
                        + " cannot decode the field: " + cr);
                }
                if (!cr.isOverflow()) {
                    break;
                }

                // Restart from the beginning of the field with a larger buffer.
                bb.position(offset);
                // Sized for the worst case so the retry cannot overflow; for example, a 300-byte
                // field with maxCharsPerByte 1.0 gets 300 chars after the 200-char buffer
                // overflowed.
                int x = (int) (len * charsetDecoder.maxCharsPerByte());
                cbuf = new char[x];
                charBuf = CharBuffer.wrap(cbuf);
            }

            charBuf.flip();
            return charBuf;
        }
    }

    public class Decoder {
        public void decodeTrimTrailing(StringBuilder sb, byte[] buf,
            int offset, int len) {
            CharBuffer cb = tls.get().decode(buf, offset, len);
            trimTrailing(cb, sb);
        }

        /**
         * Walks back from the last decoded char to the last one above ' ', then appends the chars
         * from the buffer's position up to and including it. Control characters and spaces both
         * count as trailing white, and nothing is appended when none is found.
         */
        private void trimTrailing(CharBuffer cb, StringBuilder sb) {
            for (int c = cb.length() - 1 + cb.position(); c >= 0; c--) {
                char ch = cb.get(c);

                if (ch > ' ') {
                    cb.limit(c + 1);
                    sb.append(cb);
                    return;
                }
            }
        }

        /**
         * Decodes the field prior to trimming so the appended text is
         * trimmed. The stream is reset to its marked position afterwards,
         * even if an exception occurs.
         */
        public void peekTrim(StringBuilder sb, InputStream is, int offset,
            int len) throws IOException {
            is.mark(offset + len);
            try {
                InputStreamUtils.skip(is, offset);
                byte[] peek = new byte[len];
                int readLen = 0;
                while (readLen < len) {
                    int n = is.read(peek, readLen, len - readLen);
                    if (n < 0) {
                        break;
                    }
                    readLen += n;
                }
                decodeTrim(sb, peek, 0, readLen);
            } catch (IllegalArgumentException e) {
                // Bytes this charset cannot decode peek as no text: MessageCodec.sniff tries every
                // encoding at every offset, and another one matches them.
            } finally {
                is.reset();
            }
        }

        /**
         * @param txt
         *            The value to compare the text field against which is not
         *            trimmed.
         * @param buf
         *            The document buffer.
         * @param offset
         *            The location of the field in the document buffer.
         * @param len
         *            The length of the field
         * 
         * @return True if the characters are identical and the rest of the
         *         field is white space. False otherwise.
         */
        boolean equals(CharSequence txt, byte[] buf, int offset, int len) {
            // The field is decoded whole and compared without trimming leading white. For example,
            // txt "AB" equals a field decoding to "AB  ", but not " AB " or "ABC ".
            CharBuffer charBuf = tls.get().decode(buf, offset, len);
            int txtLen = txt.length();
            int bufLen = charBuf.length();

            if (txtLen > bufLen) { return false; }

            for (int i = 0; i < txtLen; i++) {
                if (charBuf.charAt(i) != txt.charAt(i)) { return false; }
            }

            for (int i = txtLen; i < bufLen; i++) {
                char ch = charBuf.charAt(i);
                if (!Character.isWhitespace(ch)) { return false; }
            }

            return true;
        }

        /**
         * Checks if the buffer is valid according to the charset decoder.
         * Field is not trimmed. No exception if buffer is empty.
         */
        public boolean isValidText(byte[] buf, int offset, int len) {
            try {
                // Only the exception matters here; the decoded chars are discarded.
                tls.get().decode(buf, offset, len);
            } catch (RuntimeException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e, e);
                }

                return false;
            }

            return true;
        }

        public boolean isWhite(byte[] buf, int offset, int len) {
            // String.trim strips every char at or below ' ', so a field of spaces, control
            // characters or no bytes counts as white.
            CharBuffer charBuf = tls.get().decode(buf, offset, len);
            return charBuf.toString().trim().isEmpty();
        }

        /**
         * @return True if buf contains only white space and at most one dot.
         */
        public boolean isWhiteOrDot(byte[] buf, int offset, int len) {
            // Chars at or below ' ' are skipped wherever they are, and one '.' is allowed. For
            // example, " . " and "" return true, while ".." and " 1" return false.
            CharBuffer cb = tls.get().decode(buf, offset, len);
            boolean hasDot = false;
            int ce = cb.length();

            for (int c = 0; c < ce; c++) {
                char ch = cb.charAt(c);

                if (ch > ' ') {
                    if (ch == '.' && !hasDot) {
                        hasDot = true;
                    } else {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Appends the text to a trimmed version of the field.
         */
        public void decodeTrim(StringBuilder sb, byte[] buf, int offset,
            int len) {
            // An all-white field appends nothing. Otherwise the position moves to the first char
            // above ' ' so that trimTrailing appends from there.
            CharBuffer cb = tls.get().decode(buf, offset, len);
            int ce = cb.length();

            for (int c = 0; c < ce; c++) {
                char ch = cb.charAt(c);

                if (ch > ' ') {
                    cb.position(c);
                    trimTrailing(cb, sb);
                    return;
                }
            }
        }

        /**
         * Appends the text to sb.
         */
        protected void decode(StringBuilder sb, byte[] buf, int offset, int len) {
            CharBuffer cb = tls.get().decode(buf, offset, len);
            sb.append(cb);
        }

        /**
         * Writes the buffer as a pretty hex dump.
         * 
         * @param buf
         *            A buffer to get the data from.
         * @param offset
         *            The offset into the buffer to get the data
         * @param length
         *            The number of bytes to get
         * @param sb
         *            A string builder to write to.
         */
        public void print(byte[] buf, int offset, int length, StringBuilder sb) {
            final int rows = length / 16 + (length % 15 == 0 ? 0 : 1) + 4;
            sb.ensureCapacity(sb.length() + rows * 96);

            sb.append('(').append(length).append('B').append(')');
            sb
                .append("\n       +-----------------------------------------------------------------+\n")
                .append("       |  0  1  2  3   4  5  6  7   8  9  0  1   2  3  4  5   6  7  8  9 |\n")
                .append("+------+-----------------------------------------------------------------+----------------+");

            final int startIndex = offset;
            final int endIndex = offset + length;
            for (int i = startIndex; i < endIndex; i++) {
                final int relIdx = i - startIndex;
                int mod20 = relIdx % 20;

                if (relIdx % 4 == 0) {
                    if (mod20 == 0) {
                        sb.append(String.format("\n|%06d|", relIdx));
                    } else {
                        sb.append(' ');
                    }
                }

                sb.append(Hex.BYTE2HEX[0xFF & buf[i]]);
                if (mod20 == 19) {
                    sb.append(" |");
                    if (decoder == null) {
                        for (int j = i - 15; j <= i; j++) {
                            if ((j - startIndex) % 4 == 0) {
                                sb.append(' ');
                            }

                            decode(sb, buf, j, 1);
                        }
                    } else {
                        decoder.decode(sb, buf, i - 15, 16);
                    }
                    sb.append('|');
                }
            }

            sb.append("\n+--------+-------------------------------------------------+----------------+");
        }
    }

    /**
     * Encodes with a 65,536-entry table indexed by char, so every call is a lookup per char with
     * no CharsetEncoder.
     */
    public final class SingleByteCharsetEncoder extends Encoder {
        private final byte[] encodedChars;

        SingleByteCharsetEncoder() {
            encodedChars = new byte[Character.MAX_VALUE + 1];
            logger.info(charset + " is using single byte encoding");
            // With unmappable and malformed input ignored, a char the charset cannot encode yields
            // no byte and is stored as 0 in the table.
            CharsetEncoder ce = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.IGNORE)
                .onUnmappableCharacter(CodingErrorAction.IGNORE);
            assert ce.maxBytesPerChar() == 1.0f;
            assert ce.averageBytesPerChar() == 1.0f;

            CharBuffer cb = CharBuffer.allocate(1);
            ByteBuffer bb = ByteBuffer.allocate(1);

            for (int x = encodedChars.length, c = 0; c < x; c++) {
                cb.clear();
                bb.clear();
                assert c == (char) c;
                cb.put((char) c);
                cb.flip();
                CoderResult cr = ce.encode(cb, bb, true);
                // A one-byte output buffer overflows only when a char needs more than one byte,
                // which Fit should already have ruled out for this class.
                if (cr.isOverflow()) { throw new UnsupportedCharsetException(
                    charset + " encodes the character '" + c
                        + "' requires more than one byte.", null); }

                bb.flip();
                encodedChars[c] = bb.remaining() == 0
                    ? 0
                    : bb.get();
            }
        }

        @Override
        public void encode(CharSequence txt, byte[] buf, int offset, int len) {
            int txtLen = txt.length();
            // The check compares chars with bytes, which holds here because each char becomes
            // exactly one byte.
            if (txtLen > len) { throw new OverflowException("The text \""
                + txt + "\" requires " + txtLen + " bytes but only " + len
                + " are available"); }
            int b = offset;
            for (int t = 0; t < txtLen; t++) {
                buf[b++] = encodedChars[txt.charAt(t)];
            }
            // Pads from the end of the text to the end of the field. For example, "AB" into a
            // 5-byte field gives the bytes for A and B followed by three space bytes.
            Arrays.fill(buf, b, offset + len, space);
        }
    }

    /**
     * Decodes with 256-entry tables indexed by the unsigned byte: decodedBytes gives its char, and
     * isWhiteByte marks bytes that decode to a space or to no char at all. White here means only
     * those bytes, not every char at or below ' ' as in the general Decoder.
     */
    public class SingleByteCharsetDecoder extends Decoder {
        private final char[] decodedBytes = new char[256];
        private final boolean[] isWhiteByte = new boolean[256];

        SingleByteCharsetDecoder() {
            logger.info(charset + " is using single byte decoding");

            byte[] buf = new byte[1];
            ByteBuffer bb = ByteBuffer.wrap(buf);
            // The mark sits at position 0, so the reset in the loop rewinds the one-byte buffer
            // after each decode consumes it.
            bb.mark();
            CharsetDecoder d = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.IGNORE)
                .onUnmappableCharacter(CodingErrorAction.IGNORE);

            assert d.maxCharsPerByte() == 1.0f;
            assert d.averageCharsPerByte() == 1.0f;

            for (int b = 0; b < decodedBytes.length; b++) {
                bb.reset();
                buf[0] = (byte) b;
                try {
                    CharBuffer cb = d.decode(bb);
                    if (cb.length() == 1) {
                        decodedBytes[b] = cb.get();
                        if (decodedBytes[b] == ' ') {
                            isWhiteByte[b] = true;
                        }
                    } else {
                        // A byte that decodes to no char is treated as white and keeps char 0 in
                        // decodedBytes, which isValidText later rejects.
                        isWhiteByte[b] = true;
                    }
                } catch (CharacterCodingException e) {
                    logger.info("0x" + Integer.toHexString(b), e);
                }
            }
        }

        @Override
        public void decodeTrimTrailing(StringBuilder sb, byte[] buf,
            int offset, int len) {
            // Leading white bytes are kept; only a white run with no non-white byte after it is
            // dropped. For example, bytes for "A  B " give "A  B".
            int i = offset;
            int end = i + len;
            int bb;

            while (i < end) {
                bb = buf[i] & 0xFF;

                if (isWhiteByte[bb]) {
                    // Look ahead: white space is only kept when more text follows.
                    int j = i + 1;
                    // On reaching a non-white byte, the white run is appended, i ends equal to j,
                    // and bb already holds that byte, so the append below the loop writes it.
                    while (true) {
                        if (j >= end) {
                            return;
                        }

                        bb = buf[j] & 0xFF;

                        if (!isWhiteByte[bb]) {
                            for (; i < j; i++) {
                                sb.append(decodedBytes[buf[i] & 0xFF]);
                            }

                            break;
                        }

                        j++;
                    }
                }

                sb.append(decodedBytes[bb]);
                i++;
            }
        }

        @Override
        public void peekTrim(StringBuilder sb, InputStream is, int offset,
            int len) throws IOException {

            is.mark(offset + len);
            try {
                InputStreamUtils.skip(is, offset);
                int b;
                // Reads at most len bytes one at a time and stops early at end of stream. White
                // bytes are dropped wherever they occur, interior ones too, and the stream is
                // reset in every case.
                for (int i = len; i > 0; i--) {
                    b = is.read();

                    if (b < 0) {
                        return;
                    } else if (!isWhiteByte[b]) {
                        sb.append(decodedBytes[b & 0xFF]);
                    }
                }
            } finally {
                is.reset();
            }
        }

        @Override
        boolean equals(CharSequence txt, byte[] buf, int offset, int len) {
            int txtLen = txt.length();
            // Every byte decodes to one char, so text longer than the field can never match.
            if (txtLen > len) return false;

            int b = offset;
            for (int c = 0; c < txtLen; c++) {
                if (decodedBytes[buf[b++] & 0xFF] != txt.charAt(c)) {
                    return false;
                }
            }

            // The rest of the field must be white bytes; a field exactly as long as txt skips this
            // loop.
            for (int e = offset + len; b < e; b++) {
                if (!isWhiteByte[buf[b] & 0xFF]) { return false; }
            }

            return true;
        }

        @Override
        public boolean isValidText(byte[] buf, int offset, int len) {
            for (int i = offset, e = offset + len; i < e; i++) {
                // Bytes that failed to decode are left as char 0, so they fail here, as would a
                // byte that truly decodes to U+0000. An empty field returns true.
                if ((decodedBytes[buf[i] & 0xFF]) == 0) { return false; }
            }

            return true;
        }

        @Override
        public boolean isWhite(byte[] bytes, int offset, int len) {
            // An empty field counts as white.
            for (int b = offset, e = offset + len; b < e; b++) {
                if (!isWhiteByte[bytes[b] & 0xFF]) { return false; }
            }

            return true;
        }

        @Override
        public void decodeTrim(StringBuilder sb, byte[] buf, int offset,
            int len) {
            // Skips leading white bytes; an all-white field appends nothing.
            for (int b = offset, be = b + len; b < be; b++) {
                if (!isWhiteByte[buf[b] & 0xFF]) {
                    decodeTrimTrailing(sb, buf, b, be - b);
                    return;
                }
            }
        }

        @Override
        protected void decode(StringBuilder sb, byte[] buf, int offset, int len) {
            // No trimming: every byte in the field is appended, white ones included.
            for (int b = offset, be = b + len; b < be; b++) {
                int bb = buf[b] & 0xFF;
                sb.append(decodedBytes[bb]);
            }
        }
    }
}
