package com.ralnoro.finance.fraud.transaction.field.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finance.fraud.transaction.Encoding;
import org.junit.Test;

/** Field values encoded into a message buffer and decoded back through the codecs by name. */
public class FieldCodecsTest {

    @Test
    public void numericAndTextFieldsRoundTripInAsciiAndEbcdic() {
        for (Encoding encoding : new Encoding[] {Encoding.ASCII, Encoding.EBCDIC}) {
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
        assertEquals(july2026, yearMonth.decodeMilliTime(6, buf, Encoding.ASCII));
    }

    @Test
    public void bitsFieldEncodesItsHexTextBackToItsBytes() {
        byte[] buf = new byte[10];
        FieldCodec bits = FieldCodecs.get("BITS8.");
        // the text the field decodes to: two digits a byte, a blank after every fourth byte
        bits.encodeText("0123abcd ef456789 ", 1, buf, Encoding.ASCII);
        assertEquals("0123abcd ef456789 ", bits.decodeTrim(1, buf, Encoding.ASCII));
        assertEquals(0, buf[9]);
    }

    @Test
    public void scientificFormatKeepsItsWidth() {
        byte[] buf = new byte[12];
        FieldCodec e = FieldCodecs.get("E12.");
        e.encodeDouble(-0.015625, 0, buf, Encoding.ASCII);
        assertEquals(-0.015625, e.decodeDouble(0, buf, Encoding.ASCII), 1e-9);
    }

    @Test
    public void fFormatPadsTheFractionWithZerosAndKeepsTheSign() {
        byte[] buf = new byte[15];
        FieldCodec f = FieldCodecs.get("F15.2");
        String[] expected = {"           0.07", "           1.05", "          -3.04", "          -0.50"};
        double[] values = {0.07, 1.05, -3.04, -0.5};
        for (int i = 0; i < values.length; i++) {
            f.encodeDouble(values[i], 0, buf, Encoding.ASCII);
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
}
