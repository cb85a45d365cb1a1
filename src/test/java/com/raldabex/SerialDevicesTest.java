package com.raldabex;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * A serial-framed protocol through a comm port of type "server": the CSX75 I/O server (Caddx NX-584 frames
 * 7E len type data.. sum1 sum2, 7E/7D escaped) started from raldabex.ini against a stand-in panel on 127.0.0.1.
 */
public class SerialDevicesTest {

	static final List<String> commands = new CopyOnWriteArrayList<String>();
	static volatile int partitionFlags = 0; // partition 1 condition flags 1: bit 6 armed

	/** 7E, the bytes (length, type, data), then the Fletcher sums mod 255 of those bytes. */
	static byte[] frame(int... b) {
		// Output bytes are not 7E/7D escaped. Example: frame(1, 0x1d) gives 7E 01 1D 1E 1F, where
		// s1 goes 1 then 30 and s2 goes 1 then 31.
		byte[] f = new byte[b.length + 3];
		f[0] = 0x7e;
		int s1 = 0, s2 = 0;
		for (int i = 0; i < b.length; i++) {
			f[i + 1] = (byte) b[i];
			s1 = (s1 + (b[i] & 0xff)) % 255;
			s2 = (s2 + s1) % 255;
		}
		f[b.length + 1] = (byte) s1;
		f[b.length + 2] = (byte) s2;
		return f;
	}

	static int read(DataInputStream in) throws Exception {
		int b = in.readUnsignedByte();
		// 7D marks an escaped byte, restored by XOR 0x20; for example 7D 5E reads as 7E.
		return b == 0x7d ? in.readUnsignedByte() ^ 0x20 : b;
	}

	/** The panel: answers each request frame, keeps the commands it receives. */
	static void panel(DataInputStream in, OutputStream out) throws Exception {
		while (true) {
			// Bytes before a 7E start flag are skipped, so the reader picks up again at the next
			// frame.
			if (in.readUnsignedByte() != 0x7e) continue;
			// q holds the length byte and then that many bytes, type first; it is reframed to
			// recompute the sums the sender must have sent.
			int[] q = new int[read(in) + 1];
			q[0] = q.length - 1;
			for (int i = 1; i < q.length; i++) q[i] = read(in);
			byte[] f = frame(q);
			// A checksum mismatch throws, which closes this connection; the accept loop then waits
			// for the next one.
			if (read(in) != (f[f.length - 2] & 0xff) || read(in) != (f[f.length - 1] & 0xff)) throw new Exception("bad checksum");
			// n is the first data byte, or 0 when the request has none; it is 0-based, so n = 1
			// answers for zone 2.
			int n = q.length > 2 ? q[2] : 0;
			byte[] r;
			switch (q[1]) {
				case 0x21: r = frame(5, 0x01, '1', '.', '0', '0'); break; // interface configuration
				case 0x28: r = frame(11, 0x08, 0, 0, 0x40, 0, 0, 0x02, 0, 0, 0, 0x01); break; // low battery, AC on, partition 1
				case 0x24: r = frame(8, 0x04, n, 0x01, 0, 0, 0, n == 1 ? 0x01 : 0, 0); break; // zones 1-2 in partition 1, zone 2 open
				// '1' + n names zone n + 1, padded with spaces to 16 characters, as in "Zone 2
				// ".
				case 0x23: r = frame(18, 0x03, n, 'Z', 'o', 'n', 'e', ' ', '1' + n, ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '); break;
				case 0x26: r = frame(9, 0x06, n, partitionFlags, 0, 0, 0, 7, 0x40, 0); break; // last user 7, error beep
				case 0x3c:
					// Stored as the hex of the reframed request, so it compares equal with frame()
					// of the expected command.
					commands.add(util.decodeHex(f).toUpperCase());
					// q[5] is the fourth data byte; 2 (away) makes later partition status frames
					// report bit 0x40.
					if (q[5] == 2) partitionFlags = 0x40; // arm away
					r = frame(1, 0x1d); // positive acknowledge
					break;
				default: r = frame(1, 0x1f);
			}
			out.write(r);
		}
	}

	@Test
	public void csx75ThroughServerCommPort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				while (true) {
					try (Socket s = ss.accept()) {
						panel(new DataInputStream(s.getInputStream()), s.getOutputStream());
					} catch (Exception e) {
						// An error drops only the current connection; the loop ends once
						// try-with-resources has closed the server socket.
						if (ss.isClosed()) return;
					}
				}
			});
			t.setDaemon(true);
			t.start();
			Device.start("ioServers = cs\nioServersType.cs = CSX75\nioServersComm.cs = panel\n"
					+ "ioServersOptions.cs = pollinterval=1, maxzone=2\n"
					+ "CommPorts = panel\nCommPort.panel.Type = server\nCommPort.panel.IP = 127.0.0.1\nCommPort.panel.Port = " + ss.getLocalPort() + "\n");

			// points computed from the panel's status frames
			Device.awaitIo("cs.connection", "online"); // written after the first polling
			assertEquals("1", SystemState.ioGet("cs.z2.open"));
			assertEquals("0", SystemState.ioGet("cs.z1.open"));
			assertEquals("Zone 2          ", SystemState.ioGet("cs.z2.name"));
			assertEquals("1", SystemState.ioGet("cs.battery.low"));
			assertEquals("1", SystemState.ioGet("cs.ac.power"));
			assertEquals("7", SystemState.ioGet("cs.p1.last.user"));
			assertEquals("1", SystemState.ioGet("cs.p1.error.beep"));
			assertEquals("0", SystemState.ioGet("cs.p1.tone"));
			assertEquals("0", SystemState.ioGet("cs.p1.armed"));

			// a user arms partition 1 from the virtual keypad: PIN 1234, then "away"
			for (String d : new String[] { "1", "2", "3", "4" }) PluginsWrapper.interceptUserKeys("s", "user", "cs", "digit." + d, null);
			assertEquals("", PluginsWrapper.interceptUserKeys("s", "user", "cs", "p1.armed.away", null));
			String arm = util.decodeHex(frame(6, 0x3c, 0x21, 0x43, 0x00, 0x02, 0x01)).toUpperCase(); // primary keypad function: PIN, arm away, partition 1
			Device.await(() -> commands.contains(arm));
			Device.awaitIo("cs.p1.armed", "away");
			Device.awaitIo("cs.armed", "1");
		}
	}
}
