/*
 * Stand-in for the rule host program the alert generation server starts for builds with queue
 * rules (ags_start_sas_command). The real host runs the generated rule program; this one runs no
 * rules: it speaks the host's socket protocol and hands each transaction back decoded, with the
 * rule data (rrf_rule_data) as it came.
 *
 * Started as: <command> [options] -nodms -log <log> "-sysparm " <port> "-sysin " <program file>
 * It connects to 127.0.0.1:<port>, sends its credentials and the segment definitions of the
 * message layout, then for each transaction (int length + bytes) answers the transaction type
 * and every segment's values, ending with segment 99999999. The layout is read from the SOR
 * database named by the environment variable AGS_RULEHOST_JDBC_URL (tables
 * fcm_segment_definition and fcm_field_definition).
 */
package com.ralnoro.rulehost;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleHost {
    private static final String LAST_SEGMENT = "99999999";
    /** The texts the server's own TIME, YYMMDD (delimited, yyyymmdd or yymmdd), MMDDYY and YYMMN informats read. */
    private static final Pattern TIME = Pattern.compile("(\\d+)[:\\-.](\\d+)[:\\-.]?([\\d+\\.]+)?\\s*([AP]M)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE = Pattern.compile("(\\d+)[:.\\-/](\\d+)[:.\\-/](\\d+)|(\\d{4})(\\d{2})(\\d{2})|(\\d{2})(\\d{2})(\\d{2})");
    private static final Pattern MMDDYY = Pattern.compile("(\\d{2})(\\d{2})(\\d+)");
    private static final Pattern YYMMN = Pattern.compile("(\\d{2})(0[1-9]|1[0-2])");

    /** One field of a segment: definition type, name, length, informat (lower case). */
    static final class Field {
        final char type;
        final String name;
        final int length;
        final String informat;

        Field(char type, String name, int length, String informat) {
            this.type = type;
            this.name = name;
            this.length = length;
            this.informat = informat == null ? "" : informat.trim().toLowerCase();
        }

        String definition() {
            return type == 'B' ? String.format("B%05d%s", length, name) : type + name;
        }
    }

    /** Segments by their 6-character id, fields in message order (the first is the id). */
    private final Map<String, List<Field>> segments = new LinkedHashMap<String, List<Field>>();
    private String acctTypeField = "smh_acct_type";
    private String activityTypeField = "smh_activity_type";

    /** The definition type of a field, from its database type and informat. */
    static char typeOf(String dbType, String informat, String name) {
        String t = dbType == null ? "" : dbType.toUpperCase();
        String inf = informat == null ? "" : informat.toLowerCase();
        if (t.contains("BINARY") || name.equalsIgnoreCase("rrf_rule_data")) {
            return 'B';
        }
        if (inf.startsWith("$")) {
            return 'S';
        }
        if (t.contains("TIME")) {
            return '*';
        }
        if (t.contains("DATE")) {
            return '/';
        }
        // informats of 1 to 7 digits are single precision, as the server reads them itself
        if (inf.length() > 1 && inf.charAt(0) >= '0' && inf.charAt(0) <= '7' && inf.charAt(1) == '.') {
            return 'F';
        }
        return 'D';
    }

    void loadLayout(String url) throws Exception {
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("select s.seg_id_version, f.field_name, f.field_length, f.db_type, f.sas_informat"
                     + " from fcm_segment_definition s join fcm_field_definition f on f.segment_id = s.segment_id"
                     + " order by s.segment_id, f.sort_order")) {
            while (rs.next()) {
                String seg = rs.getString(1).trim();
                String name = rs.getString(2).trim();
                segments.computeIfAbsent(seg, k -> new ArrayList<Field>())
                        .add(new Field(typeOf(rs.getString(4), rs.getString(5), name), name, rs.getInt(3), rs.getString(5)));
            }
        }
    }

    void sendDefinitions(DataOutputStream out) throws IOException {
        for (Map.Entry<String, List<Field>> e : segments.entrySet()) {
            StringBuilder sb = new StringBuilder(e.getKey()).append('=');
            List<Field> fields = e.getValue();
            for (int i = 0; i < fields.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(i == 0 ? 'S' + fields.get(i).name : fields.get(i).definition());
            }
            out.writeUTF(sb.toString());
        }
        out.writeUTF(LAST_SEGMENT + "=Send_of_transaction");
    }

    /** Decodes one transaction and writes its type and segment values. */
    void answer(byte[] message, DataOutputStream out) throws IOException {
        String charset = message.length >= 4 && message[0] == '0' && message[1] == '0' && message[2] == '0'
                && message[3] == '0' ? "US-ASCII" : "Cp1047";
        Map<String, String> header = new LinkedHashMap<String, String>();
        ByteArrayAnswer answer = new ByteArrayAnswer();
        int pos = 0;
        while (pos + 6 <= message.length) {
            String seg = new String(message, pos, 6, charset);
            List<Field> fields = segments.get(seg);
            if (fields == null) {
                out.writeUTF("ERROR ");
                out.writeUTF("Unknown segment " + seg + " at offset " + pos);
                return;
            }
            answer.out.writeUTF(String.format("%08d", Integer.parseInt(seg)));
            int p = pos;
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                if (f.length == 0 && f.name.endsWith("_variable_data")) {
                    // variable data: as long as the segment's ..._variable_data_length says
                    String n = header.getOrDefault(f.name + "_length", "0").trim();
                    f = new Field(f.type, f.name, n.isEmpty() ? 0 : (int) Double.parseDouble(n), f.informat);
                }
                if (p + f.length > message.length) {
                    out.writeUTF("ERROR ");
                    out.writeUTF("Segment " + seg + " is cut short at field " + f.name);
                    return;
                }
                if (i > 0) {
                    write(answer.out, f, message, p, charset);
                }
                if (f.type != 'B') {
                    header.put(f.name, new String(message, p, f.length, charset));
                }
                p += f.length;
            }
            pos = p;
        }
        answer.out.writeUTF(LAST_SEGMENT);
        String type = header.getOrDefault(acctTypeField, "").trim() + header.getOrDefault(activityTypeField, "").trim();
        out.writeUTF(type);
        answer.out.flush();
        out.write(answer.bytes.toByteArray());
    }

    private static void write(DataOutputStream out, Field f, byte[] message, int p, String charset) throws IOException {
        if (f.type == 'B') {
            out.write(message, p, f.length);
            return;
        }
        String text = new String(message, p, f.length, charset);
        if (f.type == 'S') {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            out.writeShort(b.length);
            out.write(b);
            return;
        }
        double d;
        Matcher m;
        try {
            if (f.type == '/' && f.informat.startsWith("yymmdd") && (m = DATE.matcher(text.trim())).matches()) {
                // a date as the server's YYMMDD informat reads it (two-digit years from 1920; a day or
                // month out of range rolls on, as its lenient Calendar): days since 1 January 1960
                int g = m.group(1) != null ? 1 : m.group(4) != null ? 4 : 7;
                int y = Integer.parseInt(m.group(g));
                y += y >= 100 || g == 4 ? 0 : y >= 20 ? 1900 : 2000;
                d = LocalDate.of(y, 1, 1).plusMonths(Integer.parseInt(m.group(g + 1)) - 1).plusDays(Integer.parseInt(m.group(g + 2)) - 1).toEpochDay() + 3653;
            } else if (f.type == '/' && f.informat.startsWith("mmddyy") && (m = MMDDYY.matcher(text)).matches()) {
                // as the server's MMDDYY informat reads it: month, day, then the rest of the field as the
                // year (two digits from 1920), a day or month out of range rolling on
                int y = Integer.parseInt(m.group(3));
                y += m.group(3).length() != 2 ? 0 : y >= 20 ? 1900 : 2000;
                d = LocalDate.of(y, 1, 1).plusMonths(Integer.parseInt(m.group(1)) - 1).plusDays(Integer.parseInt(m.group(2)) - 1).toEpochDay() + 3653;
            } else if (f.type == '/' && f.informat.startsWith("yymmn") && (m = YYMMN.matcher(text.trim())).matches()) {
                // as the server's YYMMN informat reads it (trimmed yymm, years from 1920): the first of the month
                int y = Integer.parseInt(m.group(1));
                d = LocalDate.of(y + (y >= 20 ? 1900 : 2000), Integer.parseInt(m.group(2)), 1).toEpochDay() + 3653;
            } else if (f.type == '*' && f.informat.startsWith("time") && (m = TIME.matcher(text.trim())).matches()) {
                // a time as the server's TIME informat reads it (AM/PM up to 12; hours, minutes and
                // seconds added up, so 25:00:00 is 90000): seconds
                int h = Integer.parseInt(m.group(1));
                double s = m.group(3) == null ? 0 : Double.parseDouble(m.group(3));
                h = h > 12 ? h : h == 12 ? ("AM".equalsIgnoreCase(m.group(4)) ? 0 : 12) : "PM".equalsIgnoreCase(m.group(4)) ? h + 12 : h;
                d = h * 3600 + Integer.parseInt(m.group(2)) * 60 + s;
            } else {
                d = text.trim().isEmpty() || ".".equals(text.trim()) ? Double.NaN : Double.parseDouble(text.trim());
            }
        } catch (NumberFormatException | DateTimeException e) {
            d = Double.NaN;
        }
        if (f.type == 'F') {
            out.writeFloat((float) d);
        } else {
            out.writeDouble(d);
        }
    }

    private static final class ByteArrayAnswer {
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
    }

    public static void main(String[] args) throws Exception {
        String port = null;
        String log = null;
        for (int i = 0; i < args.length - 1; i++) {
            if ("-sysparm".equals(args[i].trim())) {
                port = args[i + 1].trim();
            } else if ("-log".equals(args[i].trim())) {
                log = args[i + 1].trim();
            }
        }
        if (port == null) {
            System.err.println("usage: RuleHost ... -sysparm <port> -sysin <program>");
            System.exit(2);
        }
        String url = System.getenv().getOrDefault("AGS_RULEHOST_JDBC_URL",
                "jdbc:mariadb://127.0.0.1:3306/fraud_ags?user=root");
        PrintWriter logOut = log != null ? new PrintWriter(new FileWriter(log, true), true) : new PrintWriter(System.out, true);
        RuleHost host = new RuleHost();
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            try {
                host.loadLayout(url);
            } catch (Exception e) {
                out.writeUTF("ERROR");
                out.writeUTF("rule host cannot read the message layout: " + e);
                out.flush();
                logOut.println("ERROR: " + e);
                System.exit(1);
            }
            out.writeUTF("rulehost stand-in " + ProcessHandle.current().pid());
            host.sendDefinitions(out);
            out.flush();
            logOut.println("NOTE: rule host stand-in connected on port " + port + " with " + host.segments.size() + " segments");
            long count = 0;
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                byte[] message = new byte[length];
                in.readFully(message);
                host.answer(message, out);
                out.flush();
                count++;
            }
            logOut.println("NOTE: rule host stand-in ends after " + count + " transactions");
        }
    }
}
