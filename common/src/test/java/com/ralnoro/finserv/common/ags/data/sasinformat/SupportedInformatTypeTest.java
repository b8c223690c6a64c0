/*
 * Decodes SAS-informatted field bytes through SupportedInformatType.parseField, using a
 * FieldDefinition built by the field helper and an Encoding on each call. Each call reads from the
 * buffer's current position. In the record test the calls must therefore follow the order the
 * bytes were put, and each definition's length must equal the bytes written for it. Date and Time
 * results are compared as text through ymd, missing values come back as null, and malformed text
 * must raise SASParsingException.
 */
package com.ralnoro.finserv.common.ags.data.sasinformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;

/**
 * Decodes one hand-made record holding a field of every supported informat, the way a segment
 * is read field after field from the record buffer.
 */
public class SupportedInformatTypeTest {

    /**
     * Sets only the four properties the tests vary. In the record test it is the length, not the
     * informat width, that keeps later fields aligned: amt has informat 8.2 but length 7.
     */
    private static FieldDefinition field(String name, String informat, int length, String variableType) {
        FieldDefinition def = new FieldDefinition();
        def.setName(name);
        def.setSasInFormat(informat);
        def.setLength(length);
        def.setVariableType(variableType);
        return def;
    }

    /**
     * Formats in the JVM default zone, so expected strings such as 2021-03-04 00:00:00 hold only
     * when parseField builds Dates at midnight of that same zone.
     */
    private static String ymd(Object date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getDefault());
        return f.format((Date) date);
    }

    @Test
    public void decodesRecordWithEveryInformat() throws Exception {
        // Thirteen fields take 93 bytes, well under the 200 allocated; after flip the final
        // remaining() check counts against those 93.
        ByteBuffer buf = ByteBuffer.allocate(200);
        buf.put("CARD1234  ".getBytes(StandardCharsets.US_ASCII));       // $char10
        buf.put("Zürich".getBytes(StandardCharsets.UTF_8));              // $utf8 7
        buf.put("  1.5E2".getBytes(StandardCharsets.US_ASCII));          // e7.
        buf.put("  42.25".getBytes(StandardCharsets.US_ASCII));          // 8.2 (number)
        // ByteBuffer writes doubles big-endian by default, so parseField has to read them in that
        // order for the exact comparisons below.
        buf.putDouble(-3.75);                                            // ieee8.
        // 1960 is a leap year, so 366 days after 1960-01-01 lands on 1961-01-01, as asserted
        // below.
        buf.putDouble(366.0);                                            // rb8. as Date (days from 1960)
        buf.put(new byte[] { 0, 0, 0, 7 });                              // s370fib4. (skipped)
        buf.put(new byte[] { 0, 0, 0, 9 });                              // s370fibu4. (skipped)
        buf.put(new byte[] { 0x42, 0x64, 0, 0, 0, 0, 0, 0 });           // s370frb8. = 100.0
        buf.put("13:45:30".getBytes(StandardCharsets.US_ASCII));         // time8.
        buf.put("2021-03-04".getBytes(StandardCharsets.US_ASCII));       // yymmdd10.
        buf.put("1907".getBytes(StandardCharsets.US_ASCII));             // yymmn4.
        buf.put("12252020".getBytes(StandardCharsets.US_ASCII));         // mmddyy8.
        buf.flip();

        Encoding enc = Encoding.ASCII;
        assertEquals("CARD1234  ", SupportedInformatType.parseField(buf, field("card", "$char10.", 10, "Char"), enc));
        assertEquals("Zürich", SupportedInformatType.parseField(buf, field("city", "$utf8x7.", 7, "Char"), Encoding.UTF8));
        assertEquals(150.0, (Double) SupportedInformatType.parseField(buf, field("e", "e7.", 7, "Num"), enc), 0.0);
        assertEquals(42.25, (Double) SupportedInformatType.parseField(buf, field("amt", "8.2", 7, "Num"), enc), 0.0);
        assertEquals(-3.75, (Double) SupportedInformatType.parseField(buf, field("ieee", "ieee8.", 8, "Num"), enc), 0.0);
        assertEquals("1961-01-01 00:00:00", ymd(SupportedInformatType.parseField(buf, field("rb", "rb8.", 8, "Date"), enc)));
        // Both s370fib fields yield null but must still consume four bytes each, or the s370frb8
        // value after them would be read from the wrong offset.
        assertNull(SupportedInformatType.parseField(buf, field("fib", "s370fib4.", 4, "Num"), enc));
        assertNull(SupportedInformatType.parseField(buf, field("fibu", "s370fibu4.", 4, "Num"), enc));
        assertEquals(100.0, (Double) SupportedInformatType.parseField(buf, field("frb", "s370frb8.", 8, "Num"), enc), 0.0);
        // The Time result is shifted by the 1960-to-1970 gap in milliseconds before formatting. It
        // is therefore expected to sit that gap before 13:45:30 of 1970-01-01 as ymd formats it.
        assertEquals("1970-01-01 13:45:30",
                ymd(new Date(((Date) SupportedInformatType.parseField(buf, field("t", "time8.", 8, "Time"), enc)).getTime()
                        + SASInformat.MSEC_1960_TO_1970)));
        assertEquals("2021-03-04 00:00:00", ymd(SupportedInformatType.parseField(buf, field("d", "yymmdd10.", 10, "Date"), enc)));
        // The text 1907 reads as year 19 and month 07, giving 2019-07-01, the first day of that
        // month.
        assertEquals("2019-07-01 00:00:00", ymd(SupportedInformatType.parseField(buf, field("m", "yymmn4.", 4, "Date"), enc)));
        assertEquals("2020-12-25 00:00:00", ymd(SupportedInformatType.parseField(buf, field("x", "mmddyy8.", 8, "Date"), enc)));
        // Zero bytes left shows that every definition consumed exactly its length, the two null
        // fields included.
        assertEquals(0, buf.remaining());
    }

    @Test
    public void decodesEbcdicCharacters() throws Exception {
        // Cp1047 is an EBCDIC code page, so these bytes differ from their ASCII forms, and the
        // assertion shows parseField translates them under Encoding.EBCDIC.
        byte[] ebcdic = "ABC 123".getBytes("Cp1047");
        ByteBuffer buf = ByteBuffer.wrap(ebcdic);
        assertEquals("ABC 123", SupportedInformatType.parseField(buf, field("c", "$char7.", 7, "Char"), Encoding.EBCDIC));
    }

    @Test
    public void keepsRuleDataAsBytes() throws Exception {
        byte[] data = { 1, 2, 3 };
        // The field name rrf_rule_data makes parseField return the raw bytes as an array, even
        // though the informat and type are character ones.
        Object v = SupportedInformatType.parseField(ByteBuffer.wrap(data), field("rrf_rule_data", "$char3.", 3, "Char"), Encoding.ASCII);
        assertArrayEquals(data, (byte[]) v);
    }

    @Test
    public void missingRbDateIsNull() throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(8);
        // A NaN double marks a missing rb8 date and must come back as null rather than a Date.
        buf.putDouble(Double.NaN);
        buf.flip();
        assertNull(SupportedInformatType.parseField(buf, field("rb", "rb8.", 8, "Date"), Encoding.ASCII));
    }

    @Test
    public void blankYymmnFieldIsMissing() throws Exception {
        // An all-blank yymmn field counts as missing and yields null, not an exception.
        ByteBuffer buf = ByteBuffer.wrap("    ".getBytes(StandardCharsets.US_ASCII));
        assertNull(SupportedInformatType.parseField(buf, field("m", "yymmn4.", 4, "Date"), Encoding.ASCII));
    }

    @Test
    public void mmddyyTwoDigitYear() throws Exception {
        ByteBuffer buf = ByteBuffer.wrap("122510".getBytes(StandardCharsets.US_ASCII));
        assertEquals("2010-12-25 00:00:00", ymd(SupportedInformatType.parseField(buf, field("x", "mmddyy6.", 6, "Date"), Encoding.ASCII)));
    }

    @Test
    public void paddedYymmnField() throws Exception {
        // The field is six bytes wide but only four hold digits; the trailing blanks must be
        // ignored to give 2019-07-01.
        ByteBuffer buf = ByteBuffer.wrap("1907  ".getBytes(StandardCharsets.US_ASCII));
        assertEquals("2019-07-01 00:00:00", ymd(SupportedInformatType.parseField(buf, field("m", "yymmn6.", 6, "Date"), Encoding.ASCII)));
    }

    @Test(expected = SASParsingException.class)
    public void rejectsYymmnMonth13() throws Exception {
        // Month 13 lies outside 1 to 12, so the parse must fail with SASParsingException.
        SupportedInformatType.parseField(ByteBuffer.wrap("1913".getBytes(StandardCharsets.US_ASCII)), field("m", "yymmn4.", 4, "Date"), Encoding.ASCII);
    }

    @Test(expected = SASParsingException.class)
    public void rejectsBadTime() throws Exception {
        // Non-digit text in a time field must also raise SASParsingException rather than yield
        // null.
        SupportedInformatType.parseField(ByteBuffer.wrap("xx".getBytes()), field("t", "time2.", 2, "Time"), Encoding.ASCII);
    }
}
