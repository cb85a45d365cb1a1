package com.raldabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;


import org.junit.Test;

/** A MODBUSRTU master over Modbus TCP against a MODBUSTCPSERVER of the same raldabex.ini; RTU framing on a comm port. */
public class ModbusTest {


	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte)v[i];
		return b;
	}

	@Test
	public void masterAgainstModbusServer() throws Exception {
		// The Modbus TCP server's port and the master's gateway port.
		int port = Device.freePort(), gateway = Device.freePort();
		try (Device rtu = new Device(null)) {
			Device.start("ioServers = srv, mb\n"
					+ "ioServersType.srv = MODBUSTCPSERVER\nioServersIP.srv = 127.0.0.1\nioServersPort.srv = " + port + "\n"
					+ "ioServersType.mb = MODBUSRTU\nioServersIP.mb = 127.0.0.1\nioServersPort.mb = " + port + "\n"
					+ "ioServersOptions.mb = frameinterval=5, tcpgatewayport=" + gateway + ", tcpgatewaywhitelist=127.0.0.1\n"
					+ "CommPorts = rtu\nCommPort.rtu.Type = server\nCommPort.rtu.IP = 127.0.0.1\nCommPort.rtu.Port = " + rtu.port() + "\nCommPort.rtu.Params = 3000\n");
			Device.awaitIo("srv.connection", "online");
			Device.awaitIo("mb.connection", "online");

			// values written into the server's registers show on the master's points when read
			SystemState.ioSet("srv.1.100.hr", "ushort:1234");
			SystemState.ioSet("srv.1.200.hr", "float:-2.5");
			Device.awaitIo("srv.1.200.hr", "-2.5");
			SystemState.ioSet("mb.1.100", "readholdingregisters:ushort");
			SystemState.ioSet("mb.1.200", "readholdingregisters:float:1");
			Device.awaitIo("mb.1.100.hr", "1234");
			Device.awaitIo("mb.1.200.hr", "-2.5");

			// a server point that names a variable ($sp) takes the value an events action gave it
			try (FileWriter w = new FileWriter("events.txt")) {
				w.write("USERsp : $sp = 21.5, srv.1.400.hr = \"float:$sp\"\n");
			}
			events.eventsFileCheckLoad();
			new File("events.txt").delete();
			events.eventsExec("USERsp", 0, 0, null);
			Device.awaitIo("srv.1.400.hr", "21.5");
			// 21.5 as an IEEE 754 float is 0x41AC0000, taking two registers, high word first.
			assertArrayEquals(bytes(3, 4, 0x41, 0xac, 0, 0), Modbus.readHoldingRegisters("127.0.0.1:" + port, 1, 400, 2));

			// a command on a master point reaches the server's registers (static request: reply PDU)
			SystemState.ioSet("mb.1.300.hr", "int:-7");
			Device.awaitIo("mb.1.300.hr", "-7");
			// -7 as a 32-bit int is 0xFFFFFFF9.
			assertArrayEquals(bytes(3, 4, 0xff, 0xff, 0xff, 0xf9), Modbus.readHoldingRegisters("127.0.0.1:" + port, 1, 300, 2));
			// a server subscription to two uints: the master's write of the second shows on the second's point
			SystemState.ioSet("srv.1.500.hr", "subscribe:uint:2");
			SystemState.ioSet("mb.1.502.hr", "uint:70000");
			// 70000 needs more than one register, so the uint spans 502 and 503, inside the two
			// uints subscribed from 500.
			Device.awaitIo("srv.1.502.hr", "70000");
			// the same through the master's Modbus TCP gateway
			assertArrayEquals(bytes(3, 2, 0x04, 0xd2), Modbus.readHoldingRegisters("127.0.0.1:" + gateway, 1, 100, 1));
			// an exception reply (illegal data address) gives null
			assertNull(Modbus.readHoldingRegisters("mb", 1, 65535, 2));

			// RTU on a comm port: CRC16 framing; a reply with a bad CRC gives null, a good one its PDU
			byte[][] reply = new byte[2][];
			Thread t = new Thread(() -> reply[0] = Modbus.readHoldingRegisters("rtu", 1, 0, 1));
			t.start();
			Device.await(() -> rtu.received.size() >= 8);
			// Unit 1, function 3, address 0, count 1, then the CRC16 low byte first.
			assertEquals("010300000001840a", util.decodeHex(rtu.received.toByteArray()));
			// 0x00 0x00 stands where the CRC belongs, so the frame is rejected.
			rtu.send(bytes(0x01, 0x03, 0x02, 0x00, 0x05, 0x00, 0x00));
			// The wait is bounded, so a read that never returns cannot block the test.
			t.join(20000);
			assertNull(reply[0]);
			t = new Thread(() -> reply[1] = Modbus.readHoldingRegisters("rtu", 1, 0, 1));
			t.start();
			// 16 bytes: the second request follows the first 8.
			Device.await(() -> rtu.received.size() >= 16);
			// The same payload (register value 5), now with its proper CRC.
			rtu.send(bytes(0x01, 0x03, 0x02, 0x00, 0x05, 0x78, 0x47));
			t.join(20000);
			assertArrayEquals(bytes(3, 2, 0, 5), reply[1]);
		}
	}
}
