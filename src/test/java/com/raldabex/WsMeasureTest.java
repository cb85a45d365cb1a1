package com.raldabex;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The wsmeasure plug-in started from the program (plugins/wsmeasure in the home) with one gateway, a MODBUSTCPSERVER
 * of the same raldabex.ini, serving a meter (unit 1, GENERIC model: energy in holding registers 0-1), a green-up
 * charging station (unit 2, side 1 registers from 0x100) and a DX3, the gateway's power quality meter (unit 3).
 */
public class WsMeasureTest {

	private static String gateway;

	private static void sql(String... statements) throws Exception {
		try (Statement st = SystemState.getRaldabexDBConnection().createStatement()) {
			for (String s : statements) st.execute(s);
		}
	}

	private static void registers(int unit, String... values) throws Exception {
		for (int i = 0; i < values.length; i += 2) SystemState.ioSet("srv." + unit + "." + values[i] + ".hr", values[i + 1]);
		for (int i = 0; i < values.length; i += 2) {
			final String name = "srv." + unit + "." + values[i] + ".hr";
			Device.await(() -> SystemState.ioGet(name) != null);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		int port = Device.freePort();
		gateway = "127.0.0.1:" + port;
		Device.start("ioServers = srv\n"
				+ "ioServersType.srv = MODBUSTCPSERVER\nioServersIP.srv = 127.0.0.1\nioServersPort.srv = " + port + "\n"
				+ "wsmeasure.greenUpControl = true\nwsmeasure.greenUpCurrentMaxAvailable = 100\n");
		Device.awaitIo("srv.connection", "online");
		registers(1, "0", "uint:0");
		// station side 1: power on and green-up mode, rated 16 A, waiting with the EV plug
		registers(2, "256", "ushort:3", "257", "ushort:16000", "258", "ushort:2", "259", "ushort:2", "267", "ushort:2", "271", "ushort:0");

		// a fresh plug-in database: its tables come back with the plug-in's start
		new File("plugins/wsmeasure").mkdirs();
		sql("drop table if exists gateways", "drop table if exists sensors", "drop table if exists ensdata", "drop table if exists cscharges", "drop table if exists eqdata");
		userCode.pluginsLoad();
		assertTrue(userCode.plugins.contains(plugins.wsmeasure.user.class));
		userCode.StartupEvent();
		sql("insert into sensors (sensorid, gatewayid, name, address, subaddress, modelid) values (1, 1, 'meter', 1, '100:0:2:1', 43)",
				"insert into sensors (sensorid, gatewayid, name, address, interfaceaddress, modelid) values (2, 1, 'station', 2, 1, 100)",
				"insert into sensors (sensorid, gatewayid, name, address, modelid) values (3, 1, 'quality', 3, 42)");
		plugins.wsmeasure.user.newGateway(null, gateway + ",meters,1,on,-1,3");
		// the gateway's first polls (meter at 0: nothing counted) load its sensors
		Device.await(() -> "false".equals(SystemState.uiGet("xerr.s1", "flag")));
	}

	// two meter polls 1000 -> 1500: the 500 Wh go to the data logger, which energyView returns
	@Test
	public void meterReadingStoredAndViewed() throws Exception {
		registers(1, "0", "uint:1000");
		Device.awaitIo("srv.1.0.hr", "1000");
		userCode.SchedulerEvent("poll_gw_1", "meter");
		registers(1, "0", "uint:1500");
		Device.awaitIo("srv.1.0.hr", "1500");
		userCode.SchedulerEvent("poll_gw_1", "meter");

		Device.await(() -> "500".equals(plugins.wsmeasure.user.energyView(System.currentTimeMillis(), 1).get("day")));
		Hashtable<String, String> view = plugins.wsmeasure.user.energyView(System.currentTimeMillis(), 1);
		assertEquals("meter", view.get("name"));
		assertEquals("500", view.get("month"));
		assertTrue(SystemState.varGet("$energy.1"), SystemState.varGet("$energy.1").contains("\"delta\":\"500\""));
		assertTrue(plugins.wsmeasure.user.selectAllGateways().contains("\"address\":\"" + gateway + "\""));
	}

	// the power quality poll of a DX3 (unit 3): a voltage THD of 8.5 % (input register 0x5024) is over the limit
	@Test
	public void dx3ThdOverLimitFlagged() throws Exception {
		SystemState.ioSet("srv.3.20516.ir", "ushort:85");
		Device.awaitIo("srv.3.20516.ir", "85");
		userCode.SchedulerEvent("poll_gw_1", "eq");
		Device.await(() -> {
			try (Statement st = SystemState.getRaldabexDBConnection().createStatement();
					ResultSet rs = st.executeQuery("select count(*) from eqdata where sensorid = 3 and thderror")) {
				return rs.next() && rs.getInt(1) > 0;
			} catch (Exception e) {
				return false;
			}
		});
	}

	// no licence: the gateway's Modbus TCP server is refused its I/O server, raldabex.ini keeps its servers
	@Test
	public void modbusTcpGatewayRefusedWithoutLicence() throws Exception {
		HashMap<String, String> f = new HashMap<String, String>();
		f.put("modbussettings.tcpserver", "1");
		assertEquals("!", userCode.userSubmit("s", "admin", "modbussettings", f));
		assertEquals("confirm", SystemState.uiGet("xerr.modbussettings", "text"));
		userCode.userSubmit("s", "admin", "modbussettings", f);
		assertEquals("error", SystemState.uiGet("xerr.modbussettings", "text"));
		assertFalse(new String(Files.readAllBytes(Paths.get("raldabex.ini"))).contains("modbusgate"));
	}

	// a network settings error is shown until the plug-in's program timer clears it
	@Test
	public void netSettingsErrorClearedByItsTimer() throws Exception {
		new ProgramTimer().start();
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("netsettings.lan.address", "bad");
		assertEquals("!", userCode.userSubmit(null, null, "netsettings", fields));
		assertEquals("lan_error", SystemState.uiGet("xerr.netsettings", "text"));
		Device.await(() -> "".equals(SystemState.uiGet("xerr.netsettings", "text")));
	}

	// a waiting EV charge is granted (level 0, EV authorization), charges, and its history record is saved
	@Test
	public void chargeCycle() throws Exception {
		userCode.SchedulerEvent("charge_controller", "controller");
		Device.await(() -> {
			byte[] r = Modbus.readHoldingRegisters(gateway, 2, 0x100 + 15, 1);
			return r != null && r[3] == 1;
		});
		assertArrayEquals(new byte[] { 3, 2, 0, 0 }, Modbus.readHoldingRegisters(gateway, 2, 0x100 + 11, 1));

		registers(2, "258", "ushort:3");
		Device.awaitIo("srv.2.258.hr", "3");
		userCode.SchedulerEvent("charge_controller", "controller");
		Device.await(() -> "c".equals(SystemState.uiGet("xchg.s2", "text")));

		// the charge ends: history record 7 (EV, user ABCD, 3p), the side available again
		registers(2, "304", "uint:7", "306", "ushort:0", "307", "hex:4142434400000000", "311", "uint:1700000000", "313", "uint:1700003600",
				"315", "ushort:15000", "316", "ushort:16000", "317", "uint:3000", "319", "uint:600", "321", "ushort:1", "258", "ushort:1");
		Device.awaitIo("srv.2.258.hr", "1");
		userCode.SchedulerEvent("charge_controller", "controller");
		Device.await(() -> "a".equals(SystemState.uiGet("xchg.s2", "text")));
		Connection db = SystemState.getRaldabexDBConnection();
		try (Statement st = db.createStatement();
				ResultSet rs = st.executeQuery("select side, plug, userid, avgcurrent, chgtime, waittime, p3p, outtime from cscharges where sensorid = 2 and chargeid = 7")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals(0, rs.getInt(2));
			assertEquals("ABCD", rs.getString(3));
			assertEquals(15000, rs.getInt(4));
			assertEquals(3000, rs.getInt(5));
			assertEquals(600, rs.getInt(6));
			assertTrue(rs.getBoolean(7));
			assertEquals(1700003600000L, rs.getTimestamp(8).getTime());
		}
	}
}
