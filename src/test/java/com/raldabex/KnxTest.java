package com.raldabex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;

import org.junit.Test;

/** The KNX I/O server against a KNXnet/IP tunnelling stand-in on UDP. */
public class KnxTest {

	/** cEMI frames of the TUNNELLING_REQUESTs the stand-in received, as hex lines. */
	private final StringBuffer tunnelled = new StringBuffer();

	@Test
	public void groupTelegramsBothWays() throws Exception {
		DatagramSocket knx = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> standIn(knx));
		t.setDaemon(true);
		t.start();

		java.nio.file.Files.write(java.nio.file.Paths.get("knx_knx.ini"), "dp.1/2/3.dpt = 9.001\n".getBytes()); // the datapoint configuration
		Device.start("ioServers = knx\nioServersType.knx = KNX\nioServersIP.knx = 127.0.0.1\nioServersPort.knx = " + knx.getLocalPort() + "\n");

		// the stand-in's GroupValue_Write 0C33 to 1/2/3 is 21.5 as DPT 9
		Device.awaitIo("knx.1/2/3", "21.5");
		assertEquals("online", SystemState.ioGet("knx.connection"));

		// 22.5 as DPT 9 is 0C65: L_Data.req, from the tunnel's address 1.1.255 to 1/2/3 (0A03), GroupValue_Write
		SystemState.ioSet("knx.1/2/3", "22.5");
		Device.await(() -> tunnelled.indexOf("1100BCE011FF0A030300800C65") >= 0);
		knx.close();
	}

	private void standIn(DatagramSocket knx) {
		try {
			byte[] buf = new byte[512];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				knx.receive(p);
				// Bytes 2-3 of the KNXnet/IP header are the service type; bytes 0-1 are the header
				// length and protocol version.
				int service = (buf[2] & 0xff) << 8 | buf[3] & 0xff;
				SocketAddress from = p.getSocketAddress();
				if (service == 0x0205) { // CONNECT_REQUEST: channel 0x15, data endpoint 127.0.0.1:port, address 1.1.255
					int port = knx.getLocalPort();
					// CONNECT_RESPONSE body: channel, status 0, the data endpoint (length 8, UDP,
					// address, port), then the connection data (length 4, tunnel) with 0x11FF as
					// the tunnel's address.
					send(knx, from, 0x0206, 0x15, 0, 8, 1, 127, 0, 0, 1, port >> 8, port & 0xff, 4, 4, 0x11, 0xFF);
					// L_Data.ind from 1.1.1 to 1/2/3, GroupValue_Write 0C33
					send(knx, from, 0x0420, 4, 0x15, 0, 0, 0x29, 0, 0xBC, 0xE0, 0x11, 0x01, 0x0A, 0x03, 3, 0, 0x80, 0x0C, 0x33);
				} else if (service == 0x0420) { // TUNNELLING_REQUEST: record the cEMI frame, ACK
					StringBuilder sb = new StringBuilder();
					// The cEMI frame starts at byte 10, after the 6-byte header and the 4-byte
					// connection header.
					for (byte b : Arrays.copyOfRange(buf, 10, p.getLength())) sb.append(String.format("%02X", b & 0xff));
					tunnelled.append(sb).append('\n');
					// The ACK echoes the sequence number from byte 8 of the request.
					send(knx, from, 0x0421, 4, 0x15, buf[8] & 0xff, 0);
				} else if (service == 0x0207) { // CONNECTIONSTATE_REQUEST
					send(knx, from, 0x0208, 0x15, 0);
				}
			}
		} catch (Exception e) {
		}
	}

	private static void send(DatagramSocket s, SocketAddress to, int service, int... body) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The total length counts the 6-byte header too, so a CONNECTIONSTATE_RESPONSE with its 2
		// body bytes is 8.
		int len = 6 + body.length;
		for (int x : new int[] { 6, 0x10, service >> 8, service & 0xff, len >> 8, len & 0xff }) b.write(x);
		for (int x : body) b.write(x);
		s.send(new DatagramPacket(b.toByteArray(), b.size(), to));
	}
}
