package com.raldabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Modbus TCP: RAYCONTROL I/O servers polling a MODBUSTCPSERVER of the same raldabex.ini.
 * HWGIO: the HWg binary stream (inputs, outputs, the "io" comm port carried in it).
 */
public class ModbusDevicesTest {

	private static int modbusPort;
	private static Device hwg;

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte)v[i];
		return b;
	}

	/**
	 * Everything the HWg device has received, as lower-case hex.
	 */
	private static String sent() {
		return util.decodeHex(hwg.received.toByteArray());
	}

	@BeforeClass
	public static void start() throws Exception {
		modbusPort = Device.freePort();
		// on connection the HWg device sends its outputs (151) and its inputs (150, active low)
		hwg = new Device(bytes(0xff, 0xfa, 0x2c, 151, 0x01, 0xff, 0xf0, 0xff, 0xfa, 0x2c, 150, 0xfd, 0xff, 0xf0));
		// The list order sets the server indexes (mbsrv 0, ray 1, hwg 2, ray0 3);
		// ioServersInitializedGet(2) below refers to hwg.
		Device.start("ioServers = mbsrv, ray, hwg, ray0\n"
				+ "ioServersType.mbsrv = MODBUSTCPSERVER\nioServersIP.mbsrv = 127.0.0.1\nioServersPort.mbsrv = " + modbusPort + "\n"
				+ "ioServersType.ray = RAYCONTROL\nioServersComm.ray = 127.0.0.1:" + modbusPort + "\n"
				+ "ioServersOptions.ray = zones=1, pollinterval=1, readinterval=5, startupevents=true\n"
				+ "ioServersType.hwg = HWGIO\nioServersIP.hwg = 127.0.0.1\nioServersPort.hwg = " + hwg.port() + "\n"
				+ "ioServersType.ray0 = RAYCONTROL\nioServersComm.ray0 = 127.0.0.1:" + modbusPort + "\n"
				+ "ioServersOptions.ray0 = zones=1, pollinterval=1, readinterval=5, address=2\n"
				+ "CommPorts = ser\nCommPort.ser.Type = io\nCommPort.ser.Id = hwg\nCommPort.ser.Params = 9600,8,1,0,0\n");
	}

	@Test
	public void rayControlOverModbusTcp() throws Exception {
		Device.awaitIo("mbsrv.connection", "online");
		// s1 status on (low bits 2, other bits kept by commands), winter, setpoint limits 30.0/15.0; zone 1 pgm, 21.5, setpoint 20.0
		String[][] registers = { { "554", "hex:1202" }, { "581", "ushort:0" }, { "556", "ushort:300" }, { "557", "ushort:150" },
				{ "4139", "ushort:3" }, { "4096", "ushort:215" }, { "4138", "ushort:200" } };
		// Register 554 is 0x022A, 4138 is 0x102A and 4139 is 0x102B, the addresses read back
		// below.
		for (String[] r : registers) SystemState.ioSet("mbsrv.1." + r[0] + ".hr", r[1]);
		Device.awaitIo("ray.s1.status", "on");
		Device.awaitIo("ray.s1.mode", "winter");
		Device.awaitIo("ray.z1.mode", "pgm");
		Device.awaitIo("ray.z1.temp", "215");
		Device.awaitIo("ray.z1.setpoint.temp", "200");
		assertEquals("online", SystemState.ioGet("ray.connection"));
		// a temperature below zero: signed tenths
		SystemState.ioSet("mbsrv.1.4096.hr", "short:-35");
		Device.awaitIo("ray.z1.temp", "-35");

		String device = "127.0.0.1:" + modbusPort;
		// off: read-modify-write of 0x022A, the upper bits kept
		SystemState.ioSet("ray.s1.status", "off");
		Device.awaitIo("ray.s1.status", "off");
		// Reply PDU: function 3, 2 bytes, then 0x1201. The low bits went from 2 to 1, and the 0x12
		// above them stayed.
		assertArrayEquals(bytes(3, 2, 0x12, 0x01), Modbus.readHoldingRegisters(device, 1, 0x022A, 1));
		// setpoint up: 20.0 + 0.5 written to 0x102A
		SystemState.ioSet("ray.z1.setpoint.temp", "up");
		Device.awaitIo("ray.z1.setpoint.temp", "205");
		// 200 + 5 tenths = 205 = 0x00CD.
		assertArrayEquals(bytes(3, 2, 0, 205), Modbus.readHoldingRegisters(device, 1, 0x102A, 1));
		// keypad of the web UI: zone mode pgm -> man (4) in 0x102B
		assertEquals("", PluginsWrapper.interceptUserKeys(null, "user", "ray", "z1.mode", null));
		Device.awaitIo("ray.z1.mode", "man");
		assertArrayEquals(bytes(3, 2, 0, 4), Modbus.readHoldingRegisters(device, 1, 0x102B, 1));
	}

	@Test
	public void rayControlStartValues() throws Exception {
		// without startupevents the values read before the server is online are shown too (unit 2: registers all 0)
		Device.awaitIo("ray0.connection", "online");
		assertEquals("maint", SystemState.ioGet("ray0.s1.status"));
		assertEquals("winter", SystemState.ioGet("ray0.s1.mode"));
	}

	@Test
	public void hwgioStream() throws Exception {
		Device.awaitIo("hwg.i2", "1");
		assertEquals("0", SystemState.ioGet("hwg.i1"));
		assertEquals("1", SystemState.ioGet("hwg.o1"));
		assertEquals("0", SystemState.ioGet("hwg.o3"));

		// the comm writer (started by main with the dispatcher of type 1) sets the port up: 9600 8 N 1, no flow control
		new ioCommWriter(2).start();
		// These are the setup messages. 0x00002580 is 9600 baud and 08 is 8 data bits; parity,
		// stop bits and control each get 1.
		Device.await(() -> sent().contains("fffa2c0100002580fff0fffa2c0208fff0fffa2c0301fff0fffa2c0401fff0fffa2c0501fff0"));
		// comm port bytes in the stream, 0xff doubled, both ways
		hwg.send(bytes(0x58, 0xff, 0xff, 0x59));
		// The doubled 0xff in the stream arrives as a single data byte.
		assertEquals("58ff59", util.decodeHex(util.readCommBytes("ser", 3)));
		assertEquals(3, util.writeComm("ser", "41FF42"));
		// A 0xff written to the port is doubled in the stream.
		Device.await(() -> sent().contains("41ffff42"));

		// an output command writes all the outputs (one that comes before the dispatcher has the outputs waits for the next)
		Device.await(() -> {
			// This is set again on every poll because a command sent before the outputs are known
			// waits. In 0x05, o1 (kept from the device) and o3 are on.
			SystemState.ioSet("hwg.o3", "1");
			return sent().contains("fffa2c3305fff0");
		});

		// the device closes: the monitor ends (main restarts it)
		hwg.close();
		Device.await(() -> !SystemState.ioServersInitializedGet(2));
	}
}
