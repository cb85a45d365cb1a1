/*
 * Device stand-in for runs on this machine (not part of the program): a plain TCP or UDP endpoint on
 * 127.0.0.1 that prints what it receives (hex and text) and sends what it is given. It stands in for the
 * devices that the I/O servers talk to; it knows no device protocol.
 *
 *   java stubs/DeviceStandIn.java tcp|udp PORT [FILE [connect|each]]
 *
 * FILE holds what to send, one message a line: "hex: 01 02 ff" is bytes, any other line is text with the
 * escapes \r \n \t \\ and \xHH (no line end is added). "connect" (the default) sends every line to each new
 * TCP connection; "each" answers each message received with the next line, from the first again after the last.
 * Lines typed on the standard input are sent the same way to the last peer.
 */
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class DeviceStandIn {

	static List<byte[]> lines = new ArrayList<>();
	static int next = 0;
	static volatile OutputStream tcpPeer;
	static volatile DatagramSocket udp;
	static volatile SocketAddress udpPeer;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stubs/DeviceStandIn.java tcp|udp PORT [FILE [connect|each]]");
			System.exit(2);
		}
		boolean each = args.length > 3 && args[3].equals("each");
		if (args.length > 2) for (String l : Files.readAllLines(Paths.get(args[2]))) lines.add(parse(l));
		int port = Integer.parseInt(args[1]);
		Thread console = new Thread(DeviceStandIn::console);
		console.setDaemon(true);
		console.start();
		if (args[0].equals("udp")) {
			udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
			System.out.println("listening on udp 127.0.0.1:" + udp.getLocalPort());
			byte[] buf = new byte[65536];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				udpPeer = p.getSocketAddress();
				print("<- " + udpPeer, Arrays.copyOf(p.getData(), p.getLength()));
				if (each && !lines.isEmpty()) send(nextLine());
			}
		}
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			System.out.println("listening on tcp 127.0.0.1:" + server.getLocalPort());
			while (true) {
				Socket s = server.accept();
				System.out.println("connected " + s.getRemoteSocketAddress());
				tcpPeer = s.getOutputStream();
				if (!each) for (byte[] l : lines) send(l);
				new Thread(() -> {
					try (InputStream in = s.getInputStream()) {
						byte[] buf = new byte[65536];
						int n;
						while ((n = in.read(buf)) > 0) {
							print("<- " + s.getRemoteSocketAddress(), Arrays.copyOf(buf, n));
							if (each && !lines.isEmpty()) send(nextLine());
						}
					} catch (IOException e) {
					}
					System.out.println("closed " + s.getRemoteSocketAddress());
				}).start();
			}
		}
	}

	static synchronized byte[] nextLine() {
		byte[] l = lines.get(next);
		next = (next + 1) % lines.size();
		return l;
	}

	static void console() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String l;
			while ((l = in.readLine()) != null) send(parse(l));
		} catch (IOException e) {
		}
	}

	static synchronized void send(byte[] data) {
		try {
			if (udp != null && udpPeer != null) udp.send(new DatagramPacket(data, data.length, udpPeer));
			else if (tcpPeer != null) {
				tcpPeer.write(data);
				tcpPeer.flush();
			} else return;
			print("->", data);
		} catch (IOException e) {
			System.out.println("send error: " + e);
		}
	}

	static byte[] parse(String line) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (line.startsWith("hex:")) {
			for (String h : line.substring(4).trim().split("\\s+")) if (!h.isEmpty()) out.write(Integer.parseInt(h, 16));
			return out.toByteArray();
		}
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length()) {
				char e = line.charAt(++i);
				if (e == 'r') c = '\r';
				else if (e == 'n') c = '\n';
				else if (e == 't') c = '\t';
				else if (e == 'x' && i + 2 < line.length()) {
					c = (char) Integer.parseInt(line.substring(i + 1, i + 3), 16);
					i += 2;
				} else c = e;
			}
			out.write(c);
		}
		return out.toByteArray();
	}

	static void print(String what, byte[] data) {
		StringBuilder hex = new StringBuilder(), text = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x ", b & 0xff));
			text.append(b >= 32 && b < 127 ? (char) b : '.');
		}
		System.out.println(what + " " + data.length + " bytes: " + hex + "| " + text);
	}
}
