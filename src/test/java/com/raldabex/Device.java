package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test helper: a device on a free TCP port of 127.0.0.1 that records what it receives and sends
 * what it is given; and the start of I/O servers from a raldabex.ini as the program starts them.
 * Also small stand-in helpers: daemon threads and an OpenWebNet gateway.
 */
class Device implements AutoCloseable {

	final ServerSocket server;
	final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile Socket socket;
	private final byte[] greeting;

	/** Listens; sends greeting to each connection. */
	Device(byte[] greeting) throws Exception {
		this.greeting = greeting;
		// Port 0 lets the system pick a free port; binding to loopback keeps the device off other
		// interfaces.
		server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept);
		t.setDaemon(true);
		t.start();
	}

	int port() {
		return server.getLocalPort();
	}

	/**
	 * Serves one connection at a time; a new connection replaces the one in socket. The loop ends
	 * only when close() makes accept throw.
	 */
	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				// Set before the greeting, because send() waits for socket to be non-null.
				socket = s;
				if (greeting != null) send(greeting);
				InputStream in = s.getInputStream();
				byte[] buf = new byte[4096];
				int n;
				// read returns -1 when the peer closes, and the loop goes back to accept the next
				// connection.
				while ((n = in.read(buf)) > 0) {
					synchronized (received) {
						received.write(buf, 0, n);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/** Sends to the connected client (waits for one). */
	void send(byte[] data) throws Exception {
		// Waits up to 20 s for a first connection. After that, socket stays at the latest
		// connection even once its peer has closed.
		await(() -> socket != null);
		OutputStream out = socket.getOutputStream();
		out.write(data);
		out.flush();
	}

	void send(String text) throws Exception {
		// ISO-8859-1 maps each char 0..255 to one byte, so control characters such as 0x1a go out
		// unchanged.
		send(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	String receivedText() {
		synchronized (received) {
			return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
		}
	}

	@Override
	public void close() throws Exception {
		// Closing the server ends the accept loop; closing the socket ends the read of the current
		// connection.
		server.close();
		if (socket != null) socket.close();
	}

	/** A free port below the ephemeral range (32768 and up), so that no later socket of the start draws it. */
	static int freePort() throws Exception {
		while (true) {
			// 20000 plus 0..11999 gives 20000..31999, below 32768.
			int port = 20000 + new java.util.Random().nextInt(12000);
			// A failed bind means the port is taken, and another is drawn.
			try (ServerSocket s = new ServerSocket(port)) {
				return port;
			} catch (java.io.IOException taken) { }
		}
	}

	/** Waits up to 20 s for the condition. */
	static void await(BooleanSupplier condition) throws Exception {
		// Polls every 20 ms against the wall clock.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 20 s");
			Thread.sleep(20);
		}
	}

	/** Waits until I/O point id has the value; returns it. */
	static String awaitIo(String id, String value) throws Exception {
		// Reads the point again, so the result may differ if the point changed after the wait.
		await(() -> value.equals(SystemState.ioGet(id)));
		return SystemState.ioGet(id);
	}

	/** Writes raldabex.ini, loads it and starts the monitor of each I/O server, and its dispatcher when it asks for one. */
	static void start(String ini) throws Exception {
		// Written to the working directory, replacing any raldabex.ini left by an earlier test.
		try (FileWriter w = new FileWriter("raldabex.ini")) {
			w.write(ini);
		}
		if (!Configuration.load()) throw new AssertionError("raldabex.ini not loaded");
		for (int i = 0; i < Configuration.ioServersName.size(); i++) {
			ioMonitor m = new ioMonitor(i);
			m.setDaemon(true);
			m.start();
			final int index = i;
			Thread d = new Thread(() -> {
				try {
					while (!m.dispatcher && m.isAlive()) Thread.sleep(20);
					// The dispatcher runs on this thread with the same server index as its
					// monitor.
					if (m.dispatcher) new ioCommandDispatcher(index).run();
				} catch (Exception e) {
				}
			});
			d.setDaemon(true);
			d.start();
		}
	}

	interface Body {
		void run() throws Exception;
	}

	/** Runs the body in a daemon thread; an exception ends it. */
	static void daemon(Body b) {
		// Exceptions are dropped. Daemon threads do not keep the JVM from exiting.
		Thread t = new Thread(() -> {
			try {
				b.run();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * An OpenWebNet gateway on server: greets and acks every frame (each kept in frames), answers the light status request
	 * with light 11 on; monitor gets each monitor session (*99*1##) as it opens, and null when it ends.
	 */
	static void openWebNet(ServerSocket server, StringBuffer frames, Consumer<OutputStream> monitor) {
		daemon(() -> {
			while (true) {
				// Runs until the server socket is closed, when accept throws and the thread ends.
				Socket s = server.accept();
				daemon(() -> {
					boolean session = false;
					try {
						InputStream in = s.getInputStream();
						OutputStream out = s.getOutputStream();
						// The ack greeting goes out before any frame is read.
						out.write("*#*1##".getBytes());
						StringBuilder f = new StringBuilder();
						int ch;
						while ((ch = in.read()) >= 0) {
							f.append((char) ch);
							// Chars are read one byte at a time; a frame ends at "##".
							if (f.length() < 2 || !f.toString().endsWith("##")) continue;
							String frame = f.toString();
							f.setLength(0);
							frames.append(frame);
							// The status reply comes before the frame's ack.
							if (frame.equals("*#1*0##")) out.write("*1*1*11##".getBytes());
							out.write("*#*1##".getBytes());
							if (frame.equals("*99*1##")) {
								session = true;
								// The callback gets the stream after the ack and runs on the
								// connection's thread.
								monitor.accept(out);
							}
						}
					} finally {
						// Runs also when the read fails, but only for connections that opened a
						// monitor session.
						if (session) monitor.accept(null);
					}
				});
			}
		});
	}
}
