/*
 * Exercises the default message API from the outside: each test builds a Transaction on a
 * MessageApiEncoding, gives it a fresh TransactionContext, adds segments, writes fields by name
 * with encodeText and reads them back with decodeTrim after a trip through some wire form. The
 * forms are a bare encoding sniffed back into a MessageCodec, a length-prefixed EBCDIC stream, the
 * protobuf message built by ProtobufJavaSetter and read by ProtobufJavaGetter, and a copy of the
 * shipped XML loaded in a child JVM. One test changes the JVM's default time zone and puts it back
 * before returning.
 */
package com.ralnoro.finance.fraud.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TimeZone;

import org.junit.Test;

import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufJavaGetter;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufJavaSetter;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.TransactionProtos;
import com.ralnoro.finance.fraud.transaction.util.OutputStream;
import com.ralnoro.finance.fraud.transaction.util.PrependLengthTransactionCodec;

/** The message API 06.01.00 loads, and a transaction encodes and decodes through it. */
public class MessageApiTest {

    /**
     * Plain ASCII with no length prefix, so sniff has only the message bytes from which to find
     * both the message API and the codec.
     */
    @Test
    public void transactionRoundTripsThroughTheDefaultMessageApi() throws Exception {
        final MessageAPI api = MessageAPI.getDefault();
        assertEquals("06.01.00", api.getVersionString());
        final MessageApiEncoding apie = MessageApiEncodingFactory.getDefault().get(api, Encoding.ASCII);

        final Transaction txn = new Transaction(apie);
        txn.context = new TransactionContext();
        txn.addSegment(SegmentType.SMH);
        txn.addSegment(SegmentType.AQO);
        api.getField("aqo_acct_num").encodeText(txn, "4000123412341234");
        api.getField("smh_msg_version").encodeText(txn, api.getVersionString());
        api.getField("smh_tran_type").encodeText(txn, "RT");

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes big-endian into the byte array; ByteArrayOutputStream.write(int) keeps only the
        // low eight bits, so the shifts need no mask, and writeInt(0x0102) gives the bytes 00 00
        // 01 02.
        TransactionCodec.NAKED.encode(new OutputStream() {
            @Override public void writeInt(int val) { bytes.write(val >>> 24); bytes.write(val >>> 16); bytes.write(val >>> 8); bytes.write(val); }
            @Override public void write(byte[] source, int offset, int length) { bytes.write(source, offset, length); }
            @Override public void writeUnsignedShort(int val) { bytes.write(val >>> 8); bytes.write(val); }
        }, txn, MessageContent.ALL);

        final ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
        // The same stream goes first to sniff and then to decode.
        final MessageCodec codec = MessageCodec.sniff(in);
        assertEquals(api, codec.apie.api);
        // Built on the encoding that the sniff found, not on the one used to write.
        final Transaction decoded = new Transaction(codec.apie);
        decoded.context = new TransactionContext();
        assertTrue(codec.decode(in, decoded));
        assertEquals("4000123412341234", api.getField("aqo_acct_num").decodeTrim(decoded));
        assertEquals("RT", api.getField("smh_tran_type").decodeTrim(decoded));
        // the segment id written for a new segment is the one the message API defines
        assertEquals(api.getSegment(SegmentType.AQO).getIdentifier(), api.getField("aqo_seg_id_version").decodeTrim(decoded));
    }

    /** The encoding and the length prefix of a stream are sniffed by trying each encoding at each offset. */
    @Test
    public void lengthPrefixedEbcdicTransactionIsSniffed() throws Exception {
        final MessageAPI api = MessageAPI.getDefault();
        final MessageApiEncoding apie = MessageApiEncodingFactory.getDefault().get(api, Encoding.EBCDIC);
        final Transaction txn = new Transaction(apie);
        txn.context = new TransactionContext();
        txn.addSegment(SegmentType.SMH);
        txn.addSegment(SegmentType.AQO);
        api.getField("aqo_acct_num").encodeText(txn, "4000123412341234");
        api.getField("smh_msg_version").encodeText(txn, api.getVersionString());

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Same adapter as above, but PrependLengthTransactionCodec with LengthCodec.PREPEND4 puts
        // a length in front of the message bytes.
        new PrependLengthTransactionCodec(LengthCodec.PREPEND4, SegmentCodec.NAKED).encode(new OutputStream() {
            @Override public void writeInt(int val) { bytes.write(val >>> 24); bytes.write(val >>> 16); bytes.write(val >>> 8); bytes.write(val); }
            @Override public void write(byte[] source, int offset, int length) { bytes.write(source, offset, length); }
            @Override public void writeUnsignedShort(int val) { bytes.write(val >>> 8); bytes.write(val); }
        }, txn, MessageContent.ALL);

        final ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
        final MessageCodec codec = MessageCodec.sniff(in);
        // Sniff has to recover EBCDIC here, not only the message API.
        assertEquals(Encoding.EBCDIC, codec.apie.encoding);
        final Transaction decoded = new Transaction(codec.apie);
        decoded.context = new TransactionContext();
        assertTrue(codec.decode(in, decoded));
        assertEquals("4000123412341234", api.getField("aqo_acct_num").decodeTrim(decoded));
    }

    /** A date goes to the Python scorer as whole days from 1960-01-01 and comes back as the same date, in a zone with summer time. */
    @Test
    public void protobufDateRoundTripsInSummerTime() throws Exception {
        // The loop below moves the default zone; the finally block puts it back so later tests see
        // the zone the JVM started with.
        final TimeZone zone = TimeZone.getDefault();
        try {
            // In July one of these zones is ahead of UTC and the other behind it, so a conversion
            // through local midnight that slipped a day would show in one of them.
            for (String id : new String[] {"Europe/Berlin", "America/New_York"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                final MessageAPI api = MessageAPI.getDefault();
                final MessageApiEncoding apie = MessageApiEncodingFactory.getDefault().get(api, Encoding.ASCII);
                final Transaction txn = new Transaction(apie);
                txn.context = new TransactionContext();
                txn.addSegment(SegmentType.RRR);
                api.getField("rrr_dnd_date").encodeText(txn, "20260701");
                final byte[] message = new ProtobufJavaSetter().setProtobufVals(txn);
                // Worked number: 1960 to 2026 is 66 years with 17 leap days, 24107 days, and
                // January to June adds 181, giving 24288; the delta is 0.0 and the zone id is the
                // failure message.
                assertEquals(id, 24288.0, TransactionProtos.Transaction.parseFrom(message).getRrr().getRrrDndDate(), 0.0);
                final Transaction back = new Transaction(apie);
                back.context = new TransactionContext();
                // The receiving transaction gets its RRR segment before the protobuf values are
                // read into it.
                back.addSegment(SegmentType.RRR);
                new ProtobufJavaGetter().getProtobufVals(back, message);
                assertEquals(id, "20260701", api.getField("rrr_dnd_date").decodeTrim(back));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** -Dtransaction.apiURL takes an unchanged copy of the shipped 06.01.00.xml (its table form). */
    @Test
    public void apiUrlLoadsACopyOfTheShippedMessageApi() throws Exception {
        final File copy = File.createTempFile("06.01.00-", ".xml");
        try (InputStream in = MessageAPI.class.getResourceAsStream("/06.01.00.xml")) {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file, which Files.copy would otherwise refuse to overwrite.
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Runs XmlMessageApiFactory's main in a child JVM from the same java.home, on the Surefire
        // test class path when Maven sets it and on this JVM's class path otherwise; stderr is
        // merged into stdout.
        final Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dtransaction.apiURL=" + copy.toURI(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                XmlMessageApiFactory.class.getName()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe; the text
        // becomes the failure message when the exit code is not 0.
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
    }
}
