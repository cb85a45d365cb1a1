package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Test helper: the program started as a child process in a temporary home folder, reached over HTTP.
 * Create it (home and a free HTTP port), write the home's files, start(), talk to it, stop().
 */
class Program {

	final File home;
	private final int port;
	private Process process;

	Program() throws Exception {
		// Each instance has its own home, and stop() deletes it.
		home = Files.createTempDirectory("raldabex-home").toFile();
		// Chosen here so the caller can put it in raldabex.ini before start().
		port = Device.freePort();
	}

	/** The HTTP port, for HTTPServerPort of raldabex.ini. */
	int port() {
		return port;
	}

	void write(String name, String text) throws Exception {
		write(name, text.getBytes(StandardCharsets.UTF_8));
	}

	void write(String name, byte[] data) throws Exception {
		File f = new File(home, name);
		// Creates parent folders, so names such as "plugins/x/file" work.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** Starts com.raldabex.raldabex in the home (output to console.txt) and waits until it answers on the HTTP port. */
	void start() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Same JVM and class path as the tests. The home is the working folder, so the program's
		// relative files land there.
		process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.raldabex.raldabex")
				.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "console.txt")).start();
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				// Fails at once if the process has died, or after 30 s, showing its console
				// output.
				assertTrue("the program does not answer on port " + port + "\n" + console(), process.isAlive() && System.currentTimeMillis() < deadline);
				Thread.sleep(200);
			}
		}
	}

	/** Stops the program and deletes the home. */
	void stop() throws Exception {
		end();
		try (Stream<Path> s = Files.walk(home.toPath())) {
			// Reverse order deletes files before the folders that hold them.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** Stops the program, keeping the home for another start(). */
	void end() throws Exception {
		if (process != null) {
			process.destroy();
			// Forced after 10 s if the process ignores the normal termination request.
			if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** A request with the cookie and form body when not null: { code, body (byte[]), Set-Cookie }. */
	Object[] http(String method, String path, String cookie, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		// Redirects are returned as they are, so a caller sees the 3xx code and its Set-Cookie.
		c.setInstanceFollowRedirects(false);
		c.setReadTimeout(20000);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		// Codes of 400 or more have their body on the error stream, which may be null.
		InputStream in = (code < 400) ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) in.transferTo(b);
		return new Object[] { code, b.toByteArray(), c.getHeaderField("Set-Cookie") };
	}

	/** The body of an http() answer as text. */
	static String text(Object[] r) {
		return new String((byte[]) r[1], StandardCharsets.UTF_8);
	}

	/** Logs in with PIN 12345 (and the PUK of a first login) through the page /test/?urlKey; returns the session cookie. */
	String login(String urlKey) throws Exception {
		Object[] r = http("GET", "/test/?" + urlKey, null, null);
		Matcher m = Pattern.compile("name=\"auth\" value=\"(U[0-9a-f]+)\"").matcher(text(r));
		assertTrue(text(r), m.find());
		r = http("POST", "/x/login", null, "auth=" + m.group(1) + "&pin=12345&puk=12345678901234");
		assertEquals("ack", text(r));
		// Keeps only "name=value" and drops attributes such as Path.
		return ((String) r[2]).split(";")[0];
	}

	String console() {
		try {
			return new String(Files.readAllBytes(new File(home, "console.txt").toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** sh -c script in new namespaces (unshare flags: -rn, -rmn); $JAVA and $CP name this JVM and its class path. */
	static ProcessBuilder unshare(String flags, String script) {
		// -r maps the user to root inside the namespace, so ip can configure the links without
		// privileges.
		ProcessBuilder pb = new ProcessBuilder("unshare", flags, "sh", "-c", script);
		pb.environment().put("JAVA", System.getProperty("java.home") + "/bin/java");
		pb.environment().put("CP", System.getProperty("java.class.path"));
		return pb;
	}

	/**
	 * Two private network namespaces joined by a veth pair: inner runs in the second (10.77.0.2/24 on vb), then outer in the
	 * first (10.77.0.1/24 on va, broadcast 10.77.0.255; $! is inner's shell). The fifo "ready" is there for inner to signal on.
	 */
	static ProcessBuilder twoNamespaces(String inner, String outer) {
		// The fifos order the steps. inner reports its namespace on ns, outer moves vb into it
		// ($!), and inner configures vb only after go. set -e stops at the first failing command.
		return unshare("-rn", "set -e; mkfifo ns go ready; ip link set lo up\n"
				+ "unshare -n sh -c 'echo > ns; read x < go; ip link set lo up; ip addr add 10.77.0.2/24 dev vb; ip link set vb up; " + inner + "' &\n"
				+ "read x < ns; ip link add va type veth peer name vb netns $!; ip addr add 10.77.0.1/24 brd 10.77.0.255 dev va; ip link set va up\n"
				+ "echo > go; " + outer + "\n");
	}

	/** Whether twoNamespaces can be made here. */
	static boolean canMakeNamespaces() {
		try {
			// Tries the veth pair in a throwaway namespace, and exit code 0 means unshare and ip
			// are both allowed here.
			return new ProcessBuilder("unshare", "-rn", "ip", "link", "add", "va", "type", "veth", "peer", "name", "vb")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
