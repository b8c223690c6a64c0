/*
 * Stand-in for the scoring host program that the scoring front-end server (036 ose,
 * OseSocketPipe.PipeThread) starts as "<sasStartCommand> <generated program file> <sasOptions>".
 * The real host runs the generated program and the fraud models; this stand-in reads the server
 * address from the program's "%let SERVERHOSTNAME = ...;" and "%let SERVERPORTNUM = ...;"
 * statements, connects back, answers the metadata request ("??") with the transaction metadata
 * named by the first option (text form: a version line, then "Model", "Multi", "Segment" and
 * "Field" sections), answers SCC commands 0010 (build numbers) and 0011 (program file) and
 * returns every transaction as it came (no models run here), but for the persist indicator of
 * the V and Z segments with data, which it sets to "Y" (and their version: V build number, new Z
 * record's model content version) so that the server keeps those records.
 * Frames are a 2-byte big-endian length followed by the message bytes.
 */
package com.ralnoro.sas;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoringHost {

    private static final Pattern LET = Pattern.compile("%let\\s+(\\w+)\\s*=\\s*([^;]*);", Pattern.CASE_INSENSITIVE);
    private static final Charset EBCDIC = Charset.forName("IBM037");

    private final String programFile;
    private final String version;
    /** sections 0..3: model segments, orgs, segments, fields (CSV rows) */
    private final List<List<String>> sections = new ArrayList<>();
    private int smhLength;
    private String sccIdVersion;
    private int sccCodeOffset = 8;
    private int sccInfoOffset = 12;
    private int sccInfoLength = 125;
    private final Set<String> buildNums = new LinkedHashSet<>();
    /** id-version -> length of each segment; for the V/Z/L segments the length of their stub */
    private final Map<String, Integer> segLengths = new HashMap<>();
    /** acronym -> id-version */
    private final Map<String, String> segIds = new HashMap<>();
    /**
     * id-version of a segment of variable length -> {offset of its variable data length, of its
     * persist indicator, of its version (V: build number, Z: content version), length of the
     * version}; only V and Z segments have the last three
     */
    private final Map<String, int[]> variableSegs = new HashMap<>();
    private int smhBuildNumOffset = -1;
    /** "package/acronym" -> content version of the model segments */
    private final Map<String, String> contentVersions = new HashMap<>();
    private String zmdIdVersion;
    private int zmdPackageOffset = -1;

    ScoringHost(String programFile, List<String> metadataLines) {
        this.programFile = programFile;
        for (int i = 0; i < 4; i++) {
            sections.add(new ArrayList<>());
        }
        int section = -1;
        String header = "";
        for (int i = 0; i < metadataLines.size(); i++) {
            String s = metadataLines.get(i);
            if (s.startsWith("Model") || s.startsWith("Multi") || s.startsWith("Segment") || s.startsWith("Field")) {
                section++;
            } else if (section < 0) {
                if (i == 0) {
                    header = s.trim();
                }
            } else if (section < 4 && !s.trim().isEmpty()) {
                sections.get(section).add(s.trim());
            }
        }
        version = header;
        for (String mdl : sections.get(0)) {
            String[] p = mdl.split(",");
            if (p.length > 2) {
                contentVersions.put(p[0].trim() + "/" + p[2].trim(), p[1].trim());
            }
        }
        for (String org : sections.get(1)) {
            String[] p = org.split(",");
            if (p.length > 3) {
                buildNums.add(p[3].trim());
            }
        }
        for (String seg : sections.get(2)) {
            String[] p = seg.split(",");
            segIds.put(p[1].trim(), p[2].trim());
            segLengths.put(p[2].trim(), Integer.parseInt(p[p.length > 6 ? 6 : 3].trim()));
            if ("SMH".equals(p[1].trim())) {
                smhLength = Integer.parseInt(p[3].trim());
            } else if ("SCC".equals(p[1].trim())) {
                sccIdVersion = p[2].trim();
            }
        }
        for (String fld : sections.get(3)) {
            String[] p = fld.split(",");
            if (p.length > 3 && "scc_cmd_code".equalsIgnoreCase(p[1].trim())) {
                sccCodeOffset = Integer.parseInt(p[2].trim());
            } else if (p.length > 3 && "scc_cmd_info".equalsIgnoreCase(p[1].trim())) {
                sccInfoOffset = Integer.parseInt(p[2].trim());
                sccInfoLength = Integer.parseInt(p[3].trim());
            } else if (p.length > 3 && "smh_build_num".equalsIgnoreCase(p[1].trim())) {
                smhBuildNumOffset = Integer.parseInt(p[2].trim());
            } else if (p.length > 3 && "zmd_selected_pckg_1".equalsIgnoreCase(p[1].trim())) {
                zmdIdVersion = segIds.get("ZMD");
                zmdPackageOffset = Integer.parseInt(p[2].trim());
            } else if (p.length > 3) {
                String id = segIds.get(p[0].trim());
                String name = p[1].trim();
                int i = name.endsWith("_variable_data_length") ? 0 : name.endsWith("_persist_ind") ? 1
                        : name.endsWith("_build_num") || name.endsWith("_content_id_version") ? 2 : -1;
                if (id != null && i >= 0 && (i == 0 || id.startsWith("10070") || id.startsWith("11010"))) {
                    int[] v = variableSegs.computeIfAbsent(id, k -> new int[] {-1, -1, -1, 0});
                    v[i] = Integer.parseInt(p[2].trim());
                    if (i == 2) {
                        v[3] = Integer.parseInt(p[3].trim());
                    }
                }
            }
        }
    }

    /** The metadata answer: version, then each section's rows, each section ended by "". */
    void writeMetadata(DataOutputStream out) throws IOException {
        out.writeUTF(version);
        for (List<String> rows : sections) {
            out.writeUTF("");
            for (String row : rows) {
                out.writeUTF(row);
            }
        }
        out.writeUTF("");
        out.flush();
    }

    /** The reply to one message: command answers filled in, anything else returned as it came. */
    byte[] reply(byte[] msg) {
        if (sccIdVersion == null || msg.length < smhLength + sccInfoOffset + sccInfoLength) {
            return msg;
        }
        Charset cs = msg[0] == '0' ? StandardCharsets.ISO_8859_1 : EBCDIC;
        String tranType = new String(msg, 16, 3, cs);
        String segId = new String(msg, smhLength, 8, cs);
        if (!"CMD".equals(tranType) || !sccIdVersion.equals(segId)) {
            return keepEntityRecords(msg, cs);
        }
        String code = new String(msg, smhLength + sccCodeOffset, 4, cs);
        String info = null;
        if ("0010".equals(code)) {
            info = String.join(",", buildNums);
        } else if ("0011".equals(code)) {
            info = programFile;
        }
        if (info == null) {
            return msg;
        }
        byte[] r = msg.clone();
        byte[] b = String.format("%-" + sccInfoLength + "." + sccInfoLength + "s", info).getBytes(cs);
        System.arraycopy(b, 0, r, smhLength + sccInfoOffset, sccInfoLength);
        return r;
    }

    /**
     * Marks every V and Z segment that carries data (the entity records the server read from its
     * keyed history for this transaction) with persist indicator "Y", so that the server writes
     * the records back, as models do with the records they keep; a V record gets the build number
     * of the transaction's SMH (its signature version; blank on a record new to the history), a
     * new Z record the content version of the model package named in the ZMD segment. Segments are walked by their
     * id-version and length; the walk stops at an id the metadata does not know.
     */
    byte[] keepEntityRecords(byte[] msg, Charset cs) {
        byte[] r = null;
        String pkg = null;
        int pos = 0;
        while (pos + 8 <= msg.length) {
            String id = new String(msg, pos, 8, cs);
            Integer len = segLengths.get(id);
            if (len == null) {
                break;
            }
            if (id.equals(zmdIdVersion) && pos + zmdPackageOffset + 12 <= msg.length) {
                pkg = new String(msg, pos + zmdPackageOffset, 12, cs).trim();
            }
            int[] v = variableSegs.get(id);
            if (v != null && v[0] >= 0 && pos + len <= msg.length) {
                int dataLen = Integer.parseInt(new String(msg, pos + v[0], 8, cs).trim().isEmpty() ? "0"
                        : new String(msg, pos + v[0], 8, cs).trim());
                if (dataLen > 0 && v[1] >= 0) {
                    if (r == null) {
                        r = msg.clone();
                    }
                    r[pos + v[1]] = "Y".getBytes(cs)[0];
                    if (v[2] >= 0 && id.startsWith("10070") && smhBuildNumOffset >= 0) {
                        System.arraycopy(msg, smhBuildNumOffset, r, pos + v[2], v[3]);
                    } else if (v[2] >= 0 && new String(msg, pos + v[2], v[3], cs).trim().isEmpty()) {
                        String cver = contentVersions.get(pkg + "/" + acronymOf(id));
                        if (cver != null) {
                            System.arraycopy(String.format("%-" + v[3] + "." + v[3] + "s", cver).getBytes(cs), 0, r,
                                    pos + v[2], v[3]);
                        }
                    }
                }
                len += dataLen;
            }
            pos += len;
        }
        return r == null ? msg : r;
    }

    private String acronymOf(String id) {
        for (Map.Entry<String, String> e : segIds.entrySet()) {
            if (e.getValue().equals(id)) {
                return e.getKey();
            }
        }
        return null;
    }

    void serve(String host, int port) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            System.out.println("scoring host connected to " + host + ":" + port);
            while (true) {
                int len;
                try {
                    len = in.readUnsignedShort();
                } catch (EOFException e) {
                    System.out.println("server closed the connection");
                    return;
                }
                byte[] msg = new byte[len];
                in.readFully(msg);
                if (len == 2 && msg[0] == '?' && msg[1] == '?') {
                    writeMetadata(out);
                    continue;
                }
                byte[] r = reply(msg);
                out.writeShort(r.length);
                out.write(r);
                out.flush();
            }
        }
    }

    static List<String> readLines(String name) throws IOException {
        InputStream in;
        File f = new File(name);
        if (f.isFile()) {
            in = new FileInputStream(f);
        } else {
            in = ScoringHost.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            if (in == null) {
                throw new IOException("no metadata file or resource " + name);
            }
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String s;
            while ((s = r.readLine()) != null) {
                lines.add(s);
            }
        }
        return lines;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ScoringHost <program file> <transaction metadata file or resource>");
            System.exit(2);
        }
        String program = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.ISO_8859_1);
        String host = null;
        String port = null;
        Matcher m = LET.matcher(program);
        while (m.find()) {
            if ("SERVERHOSTNAME".equalsIgnoreCase(m.group(1))) {
                host = m.group(2).trim();
            } else if ("SERVERPORTNUM".equalsIgnoreCase(m.group(1))) {
                port = m.group(2).trim();
            }
        }
        if (host == null || port == null) {
            System.err.println("no SERVERHOSTNAME/SERVERPORTNUM in " + args[0]);
            System.exit(2);
        }
        new ScoringHost(args[0], readLines(args[1])).serve(host, Integer.parseInt(port));
    }
}
