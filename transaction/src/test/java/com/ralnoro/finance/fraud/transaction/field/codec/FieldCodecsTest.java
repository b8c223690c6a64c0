/*
 * Looks codecs up with FieldCodecs.get by format name and checks each against a raw byte buffer: a
 * value is written at an offset and read back, in both ASCII and EBCDIC where a test loops over
 * them. Other tests pin the exact text written, signed against unsigned binary, the refusal of an
 * unknown name, and the loading of a codec listed through the classList system property in a class
 * loader of its own.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.transaction.Encoding;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.Test;

/** Field values encoded into a message buffer and decoded back through the codecs by name. */
public class FieldCodecsTest {

    @Test
    public void numericAndTextFieldsRoundTripInAsciiAndEbcdic() {
        for (Encoding encoding : new Encoding[] {Encoding.ASCII, Encoding.EBCDIC}) {
            // A fresh buffer for each encoding, with the amount and the name written at their own
            // offsets, 2 and 10.
            byte[] buf = new byte[32];
            FieldCodec amount = FieldCodecs.get("Z8.2");
            FieldCodec name = FieldCodecs.get("$CHAR10.");
            amount.encodeDouble(1234.5, 2, buf, encoding);
            name.encodeText("ACME", 10, buf, encoding);
            assertEquals(1234.5, amount.decodeDouble(2, buf, encoding), 0.0);
            assertEquals("ACME", name.decodeTrim(10, buf, encoding));
        }
    }

    @Test
    public void yearMonthFieldDecodesAtItsOffsetInTheRecord() {
        byte[] buf = new byte[12];
        FieldCodec yearMonth = FieldCodecs.get("YYMMN6.");
        long july2026 = 1782864000000L; // 2026-07-01T00:00Z
        yearMonth.encodeMilliTime(july2026, 6, buf, Encoding.ASCII);
        assertEquals("202607", yearMonth.decodeTrim(6, buf, Encoding.ASCII));
        // The value is midnight on the first of a month, so a year-and-month field loses nothing
        // and decodes to the same milliseconds.
        assertEquals(july2026, yearMonth.decodeMilliTime(6, buf, Encoding.ASCII));
    }

    @Test
    public void bitsFieldEncodesItsHexTextBackToItsBytes() {
        byte[] buf = new byte[10];
        FieldCodec bits = FieldCodecs.get("BITS8.");
        // the text the field decodes to: two digits a byte, a blank after every fourth byte
        bits.encodeText("0123abcd ef456789 ", 1, buf, Encoding.ASCII);
        assertEquals("0123abcd ef456789 ", bits.decodeTrim(1, buf, Encoding.ASCII));
        // At offset 1 the eight bytes fill positions 1 to 8; position 9 staying 0 shows the hex
        // text wrote nothing past the field.
        assertEquals(0, buf[9]);
    }

    @Test
    public void scientificFormatKeepsItsWidth() {
        byte[] buf = new byte[12];
        FieldCodec e = FieldCodecs.get("E12.");
        // -0.015625 is -1/64, exact in binary; the 1e-9 tolerance leaves room for the digits a
        // width of 12 can print.
        e.encodeDouble(-0.015625, 0, buf, Encoding.ASCII);
        assertEquals(-0.015625, e.decodeDouble(0, buf, Encoding.ASCII), 1e-9);
    }

    @Test
    public void fFormatPadsTheFractionWithZerosAndKeepsTheSign() {
        byte[] buf = new byte[15];
        FieldCodec f = FieldCodecs.get("F15.2");
        // Right-aligned in all 15 columns with two fraction digits: -0.5 is written as -0.50 and
        // 0.07 keeps its leading 0.
        String[] expected = {"           0.07", "           1.05", "          -3.04", "          -0.50"};
        double[] values = {0.07, 1.05, -3.04, -0.5};
        for (int i = 0; i < values.length; i++) {
            f.encodeDouble(values[i], 0, buf, Encoding.ASCII);
            // The field fills the whole buffer, so the buffer read as a string is exactly the
            // field's text.
            assertEquals(expected[i], new String(buf, java.nio.charset.StandardCharsets.US_ASCII));
            assertEquals(values[i], f.decodeDouble(0, buf, Encoding.ASCII), 0.0);
        }
    }

    @Test(expected = FieldCodecException.class)
    public void unknownFormatIsRefused() {
        FieldCodecs.get("NOSUCH8.");
    }

    @Test
    public void aBareWidthIsAnFFormat() {
        assertTrue(FieldCodecs.get("5.2") instanceof F);
    }

    @Test
    public void unsignedBinaryKeepsTheTopBitAsValue() {
        // Bytes FF FE read unsigned are 65534, read as signed two's complement they are -2.
        byte[] buf = {(byte) 0xFF, (byte) 0xFE};
        assertEquals(65534L, FieldCodecs.get("S370FIBU2.").decodeLong(0, buf, Encoding.ASCII));
        assertEquals(-2L, FieldCodecs.get("S370FIB2.").decodeLong(0, buf, Encoding.ASCII));
    }

    /** A codec whose ALIASES field the codec list cannot read. */
    static class Hidden extends CHAR {
        /**
         * Private, so the codec list cannot read it; the codec is still found under the name
         * HIDDEN4. below.
         */
        private static final String[] ALIASES = {"HID"};
        Hidden(int width) { super(width); }
    }

    @Test
    public void aListedCodecWithAnUnreadableAliasFieldStillLoads() throws Exception {
        String key = FieldCodecs.class.getName() + ".classList";
        // Space-separated class names; the loader below makes FieldCodecs initialise again so that
        // it reads this list.
        System.setProperty(key, CHAR.class.getName() + " " + Hidden.class.getName());
        try {
            URL[] urls = {FieldCodecs.class.getProtectionDomain().getCodeSource().getLocation(),
                    getClass().getProtectionDomain().getCodeSource().getLocation()};
            // a loader of its own for this package, so that FieldCodecs starts again with the list above
            ClassLoader own = new URLClassLoader(urls, getClass().getClassLoader()) {
                // Classes of the codec package are defined by this loader first; everything else,
                // JUnit included, comes from the parent.
                @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (!name.startsWith(FieldCodecs.class.getPackage().getName() + "."))
                        return super.loadClass(name, resolve);
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        return c != null ? c : findClass(name);
                    }
                }
            };
            // Called by reflection because this FieldCodecs is a different class from the one the
            // test was compiled against.
            Object codec = Class.forName(FieldCodecs.class.getName(), true, own).getMethod("get", String.class).invoke(null, "HIDDEN4.");
            assertEquals("Hidden", codec.getClass().getSimpleName());
        } finally {
            // Cleared so the list does not reach other tests.
            System.clearProperty(key);
        }
    }
}
