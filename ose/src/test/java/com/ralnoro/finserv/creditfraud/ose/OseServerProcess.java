/*
 * Launches the server as a child JVM for integration tests and talks to it over its line command
 * port. start creates the schema, builds the java command with the scoring-engine start command
 * and the caller's options, then polls once a second for up to 90 seconds until the batch port
 * accepts connections and getstatus reports the connector running. command opens a new socket per
 * call, skips the greeting up to the first prompt, sends one line and reads up to the next prompt.
 * stop asks the server to exit and kills it if it is still alive after 60 seconds.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the scoring front-end server (OseSystem) in its own JVM the way ose/bin/ose-server
 * does: database from ose_schema.sql, the scoring-host stand-in as scoring engine, ports of
 * ose_server.properties. Shared by the ose, bpi and scorematch tests (test-jar).
 */
public class OseServerProcess {

    public static final String HOST = "127.0.0.1";
    public static final int COMMAND_PORT = 17101;
    public static final int INPUT_BATCH_PORT = 17104;

    private Process process;
    private final File workDir;
    private final String[] options;

    /** options: more JVM options of the server, as ose-server takes them */
    public OseServerProcess(File workDir, String... options) {
        this.workDir = workDir;
        this.options = options;
    }

    public static String classPath() {
        // Under Maven Surefire the test class path comes from this property, otherwise from the
        // JVM's own class path, so child JVMs load the same classes as the tests.
        String cp = System.getProperty("surefire.test.class.path");
        return cp != null ? cp : System.getProperty("java.class.path");
    }

    /** Runs the server's schema script (idempotent) as the database administrator. */
    public static void createDatabase() throws Exception {
        String sql;
        try (InputStream in = OseServerProcess.class.getResourceAsStream("/ose_schema.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // No database is named in the URL, and allowMultiQueries lets the whole script run in one
        // execute call.
        try (Connection c = DriverManager.getConnection(
                "jdbc:mariadb://" + HOST + ":3306/?allowMultiQueries=true", "root", "");
             Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    public void start() throws Exception {
        createDatabase();
        workDir.mkdirs();
        String cp = classPath();
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // The scoring-engine start command is one system property whose value holds spaces, and
        // ProcessBuilder keeps it as a single argument.
        cmd.add("-Dsas.finserv.creditfraud.ose.sasStartCommand.Score="
                + new File(System.getProperty("java.home"), "bin/java").getPath()
                + " -cp " + cp + " com.ralnoro.sas.ScoringHost");
        // Caller options go before -cp, so the java launcher takes them as JVM options and not as
        // arguments of the main class.
        cmd.addAll(Arrays.asList(options));
        cmd.add("-cp");
        cmd.add(cp);
        cmd.add("com.ralnoro.finserv.creditfraud.ose.startup.OseSystem");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir)
                .redirectErrorStream(true).redirectOutput(new File(workDir, "server.log"));
        process = pb.start();
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            // A process that has already exited fails at once instead of using up the 90 seconds.
            if (!process.isAlive()) {
                throw new IllegalStateException("server ended, see " + new File(workDir, "server.log"));
            }
            // command returns an empty string on any I/O failure, so a server that is still
            // starting fails this check and the loop tries again.
            if (canConnect(INPUT_BATCH_PORT) && command("getstatus").contains("OseConnector RUNNING")) {
                return;
            }
            Thread.sleep(1000);
        }
        throw new IllegalStateException("server not running after 90s, see " + new File(workDir, "server.log"));
    }

    public static boolean canConnect(int port) {
        try (Socket s = new Socket(HOST, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends one line command to the command port and returns what came back until the next prompt. */
    public static String command(String line) {
        try (Socket s = new Socket(HOST, COMMAND_PORT)) {
            // A read timeout is an IOException, so a server that stays silent makes this method
            // return the empty string after 60 seconds.
            s.setSoTimeout(60000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
            // The greeting before the first prompt is thrown away, so the returned text is only
            // the reply to this line, prompt included.
            readToPrompt(in);
            out.write(line + "\n");
            out.flush();
            return readToPrompt(in);
        } catch (IOException e) {
            return "";
        }
    }

    private static String readToPrompt(BufferedReader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            sb.append((char) c);
            // Stops once the last seven characters are the prompt. If the stream ends first,
            // whatever was read so far is returned.
            if (sb.length() >= 7 && sb.substring(sb.length() - 7).equals("ready->")) {
                break;
            }
        }
        return sb.toString();
    }

    public void stop() throws InterruptedException {
        if (process == null) {
            return;
        }
        command("exitjvm");
        // gone, and its ports free, before the next server starts
        if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        process = null;
    }
}
