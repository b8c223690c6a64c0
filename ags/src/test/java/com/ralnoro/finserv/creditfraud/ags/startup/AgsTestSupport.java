package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ibm.mq.MQMessage;
import com.ralnoro.finserv.creditfraud.ags.messaging.MessageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

/**
 * Runs the alert generation server and its commands as the README does: the database from the
 * module's schema script, the server and each command as a separate Controller process, queues
 * in target/mq (MQ stand-in).
 */
final class AgsTestSupport {

	static final File HOME = new File(System.getProperty("user.dir"));
	static final File MQ_DIR = new File(HOME, "target/mq");
	static final String LOG_DIR = new File(HOME, "target/agslog").getAbsolutePath() + "/";
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/fraud_ags";
	/** How long a test waits at most for what the server's threads write or send. */
	static final long WAIT = 60000;

	private AgsTestSupport() {
	}

	/** Creates database fraud_ags afresh from the module's schema and seed scripts. */
	static void createDatabase() throws Exception {
		deleteTree(MQ_DIR);
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement st = con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS fraud_ags");
			for (String script : new String[] { "ags_schema.sql", "ags_seed.sql" }) {
				for (String sql : statements(script)) {
					st.execute(sql);
				}
			}
		}
	}

	private static List<String> statements(String script) throws Exception {
		try (InputStream in = AgsTestSupport.class.getResourceAsStream("/com/ralnoro/finserv/creditfraud/ags/sql/" + script)) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			List<String> result = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			for (String line : text.split("\n")) {
				if (line.trim().startsWith("--")) {
					continue;
				}
				sb.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String sql = sb.toString().trim();
					result.add(sql.substring(0, sql.length() - 1));
					sb.setLength(0);
				}
			}
			return result;
		}
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection(URL, "root", "");
	}

	static long count(String sql) throws Exception {
		try (Connection con = db(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	static void update(String sql) throws Exception {
		try (Connection con = db(); Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/** Waits until the query's count reaches at least min; returns the last count. */
	static long awaitCount(String sql, long min, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		long n = count(sql);
		while (n < min && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			n = count(sql);
		}
		return n;
	}

	/** Waits until the queue's depth satisfies done; returns the last depth. */
	static int awaitDepth(String queue, IntPredicate done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		int n = depth(queue);
		while (!done.test(n) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			n = depth(queue);
		}
		return n;
	}

	static ProcessBuilder controllerProcess(String command, String... args) {
		return controllerProcessAs(null, command, args);
	}

	/** A Controller process of the given server instance (system property instance), or none. */
	static ProcessBuilder controllerProcessAs(String instance, String command, String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dinstance=" + (instance == null ? "" : instance),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Dcommand=" + command,
				"-DagsXmlConfigFile=" + new File(HOME, "etc/ags_parms.xml").getPath(),
				"-DlogDir=" + LOG_DIR,
				"-Dmq.stub.dir=" + MQ_DIR.getPath(),
				"-DpropFile=" + new File(HOME, "etc/ags_env").getPath(),
				"-Domr.stub.logins=" + new File(HOME, "etc/omr-logins.txt").getPath(),
				"-cp", System.getProperty("java.class.path"),
				Controller.class.getName()));
		cmd.addAll(Arrays.asList(args));
		new File(LOG_DIR).mkdirs();
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(HOME).redirectErrorStream(true);
		pb.environment().put("PATH", new File(HOME, "bin").getPath() + File.pathSeparator + System.getenv("PATH"));
		return pb;
	}

	/** Runs one Controller command to its end and returns what it printed. */
	static String controller(String command, String... args) throws Exception {
		return controllerAs(null, command, args);
	}

	static String controllerAs(String instance, String command, String... args) throws Exception {
		Process p = controllerProcessAs(instance, command, args).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return out.toString(StandardCharsets.UTF_8.name());
	}

	/** Starts the server (command start) and waits until its listener answers. */
	static Process startServer(String... args) throws Exception {
		return startServer(controllerProcess("start", args));
	}

	static Process startServer(ProcessBuilder pb) throws Exception {
		return startServer(pb, 17571);
	}

	static Process startServer(ProcessBuilder pb, int port) throws Exception {
		new File(LOG_DIR).mkdirs();
		File out = new File(LOG_DIR, "start" + port + ".out");
		Process p = pb.redirectOutput(out).start();
		try {
			awaitStarted(p, out, port);
		} catch (Exception e) {
			kill(p);
			throw e;
		}
		return p;
	}

	/**
	 * Waits until the server whose console output goes to out has started: its listener answers
	 * before its processors exist, and its resource monitor then refreshes the queue data once,
	 * quiescing and resuming the processors, so a command is sent only after that refresh (its log
	 * names it) and once the processors are active.
	 */
	static void awaitStarted(Process p, File out, int port) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			if (!p.isAlive()) {
				throw new IllegalStateException("server exited with " + p.exitValue());
			}
			try {
				if (refreshed(out) && Boolean.TRUE.equals(Controller.sendCommandToListener(AgsCommand.ACTIVE, "127.0.0.1", port))) {
					return;
				}
			} catch (Exception notYet) {
			}
			Thread.sleep(300);
		}
		throw new IllegalStateException("server did not start");
	}

	/** Whether the log the console output names has the first queue refresh since the start. */
	private static boolean refreshed(File out) throws Exception {
		String console = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		int at = console.lastIndexOf("See further messages at ");
		if (at < 0) {
			return false;
		}
		String log = new String(Files.readAllBytes(Paths.get(console.substring(at + 24).split("\n")[0].trim())), StandardCharsets.UTF_8);
		return log.indexOf("Resuming processors after refreshing queue data", log.lastIndexOf(" is starting")) >= 0;
	}

	static void stopServer(Process p) throws Exception {
		if (p == null) {
			return;
		}
		if (p.isAlive()) {
			controller("shutdown");
		}
		end(p);
	}

	/** Waits for the process to end, killing it if it has not, so its port is free for the next. */
	static void end(Process p) throws Exception {
		if (!p.waitFor(WAIT, TimeUnit.MILLISECONDS)) {
			kill(p);
		}
	}

	static void kill(Process p) throws Exception {
		p.destroyForcibly();
		p.waitFor(WAIT, TimeUnit.MILLISECONDS);
	}

	/** Puts messages on a queue of the MQ stand-in through the server's MessageService. */
	static void put(String queue, byte[]... messages) throws Exception {
		System.setProperty("mq.stub.dir", MQ_DIR.getPath());
		MessageService mq = new MessageService();
		mq.initQueueManager("AGSQM");
		mq.openForWrite(queue);
		for (byte[] message : messages) {
			MQMessage m = new MQMessage();
			m.write(message);
			mq.putMessage(queue, m);
		}
		mq.close();
	}

	/** Empties a queue of the MQ stand-in (its folder of message files). */
	static void clear(String queue) {
		File[] files = new File(MQ_DIR, "AGSQM/" + queue).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	static int depth(String queue) {
		String[] names = new File(MQ_DIR, "AGSQM/" + queue).list((d, n) -> n.endsWith(".msg"));
		return names == null ? 0 : names.length;
	}

	/**
	 * A CCPU transaction in the seeded layout (segments SMH, SRP, CMX, SMC, RQO, TCA, RRF) of 14
	 * December 2026 10:15:30 for 125.50, whose rule data marks the given slots as fired and queued.
	 */
	static byte[] transaction(long tranId, String acct, int... firedSlots) {
		String smh = "000010" + String.format("%8d%5d", 101, 1) + "CCPU" + "IP" + "5" + "CCPU" + "TRAN" + "NN"
				+ "TCS     " + "AGS     " + String.format("%-16s", "ROOT");
		String srp = "000020" + " ".repeat(24);
		String cmx = "000030" + String.format("%15d%-19s%4d", tranId, acct, 850) + "00";
		String smc = "000040" + String.format("%10d%-8s", 1, "USC1");
		String rqo = "000050" + "20261214" + "10:15:30" + String.format("%13.2f", 2081376000.0);
		String tca = "000100" + String.format("%22.2f%22.2f", 125.5, 125.5);
		String rrf = "000060" + String.format("%8d", 101);
		byte[] rule = new byte[1125];
		for (int slot : firedSlots) {
			int i = (slot - 1) / 8;
			int bit = 0x80 >> ((slot - 1) % 8);
			rule[i] |= bit;
			rule[i + 750] |= bit;
		}
		byte[] head = (smh + srp + cmx + smc + rqo + tca + rrf).getBytes(StandardCharsets.US_ASCII);
		byte[] message = Arrays.copyOf(head, head.length + rule.length);
		System.arraycopy(rule, 0, message, head.length, rule.length);
		return message;
	}

	/** The transaction followed by a CQV segment holding the rules' variable data. */
	static byte[] withVariableData(byte[] transaction, byte[] data) {
		byte[] head = ("000090" + String.format("%19d", data.length)).getBytes(StandardCharsets.US_ASCII);
		byte[] message = Arrays.copyOf(transaction, transaction.length + head.length + data.length);
		System.arraycopy(head, 0, message, transaction.length, head.length);
		System.arraycopy(data, 0, message, transaction.length + head.length, data.length);
		return message;
	}
}
