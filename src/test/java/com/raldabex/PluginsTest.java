/*
 * Prepares the working directory: one raldabex.ini with eight I/O servers and one plugins/ folder
 * per entry of DIRS. It then loads the plug-ins, checks that the expected classes are among them,
 * runs their StartupEvent and starts the I/O servers, once for the whole class. Each test acts as
 * a session and user through userCode.userCommand and userCode.userSubmit, then reads back widget
 * attributes, variables and points through SystemState. Results written on commit are checked in
 * the files. Device.await and Device.awaitIo poll for results that arrive asynchronously, and all
 * tests share the started servers and files.
 */
package com.raldabex;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-ins heosutil, lorawanutil, modbusutil, mqttbrokerutil, sigfoxutil, wiringeditor and wolf8accessutil,
 * loaded by userCode from the plugins/&lt;dir&gt;/ folders of the home and started as the program starts them (settings,
 * plug-ins and StartupEvent, then the I/O servers of one raldabex.ini); each is driven through userCode's user command and
 * submit calls (what /x/user and /x/submit call), against its I/O server and a stand-in of the device where there is one.
 */
public class PluginsTest {

	/**
	 * pluginsLoad finds plug-ins through these folders; bacnetutil is loaded and checked but no
	 * test here drives it.
	 */
	static final String[] DIRS = { "bacnetutil", "heosutil", "lorawanutil", "modbusutil", "mqttbrokerutil", "sigfoxutil", "wiringeditor", "wolf8accessutil" };
	/**
	 * Chosen before the ini is written, since the servers' ports and options are taken from it.
	 */
	static int mqttPort, sigfoxPort, modbusPort;


	/**
	 * The socket is closed on return, so the port is only known to be free at that moment, not
	 * reserved.
	 */
	static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Files left by an earlier run are deleted, so commits and the exact-content assertions
		// start from nothing.
		for (String f : new String[] { "lorawan.ini", "mqttbroker.ini", "modbus-scheduler.ini", "sigfox-devices_sfx.ini", "wolf8access-config_w8.ini" })
			new File(f).delete();
		// Dropping the variables table removes state, such as a saved wiring map, that an earlier
		// run left in the database.
		SystemState.getRaldabexDBConnection().createStatement().execute("drop table variables if exists");
		for (String d : DIRS) new File("plugins/" + d).mkdirs();
		mqttPort = Device.freePort();
		sigfoxPort = Device.freePort();
		modbusPort = Device.freePort();
		// srv listens on modbusPort and mb connects to the same port, so the Modbus master reads
		// the registers of the server in the same process.
		String ini = "ioServers = dmy, heos, lora, srv, mb, mqb, sfx, w8\n"
				+ "ioServersType.dmy = DUMMY\nioServersOptions.dmy = lights=1, dimmers=1\n"
				+ "ioServersType.heos = HEOS\nioServersIP.heos = 127.0.0.1\nioServersPort.heos = " + NewDriversTest.heosStandIn() + "\n"
				+ "ioServersType.lora = LORAWAN\nioServersIP.lora = 127.0.0.1\nioServersPort.lora = " + freeUdpPort() + "\n"
				+ "ioServersType.srv = MODBUSTCPSERVER\nioServersIP.srv = 127.0.0.1\nioServersPort.srv = " + modbusPort + "\n"
				+ "ioServersType.mb = MODBUSRTU\nioServersIP.mb = 127.0.0.1\nioServersPort.mb = " + modbusPort + "\n"
				+ "ioServersType.mqb = MQTTBROKER\nioServersOptions.mqb = localport=" + mqttPort + "\n"
				+ "ioServersType.sfx = SIGFOX\nioServersOptions.sfx = callbackport=" + sigfoxPort + ", callbackkey=k1, acceptunknown=true\n"
				+ "ioServersType.w8 = WOLF8ACCESS\n";
		// as the program starts: settings, plug-ins and their StartupEvent, then the I/O servers
		try (FileWriter w = new FileWriter("raldabex.ini")) {
			w.write(ini);
		}
		assertTrue(Configuration.load());
		userCode.pluginsLoad();
		TreeSet<String> loaded = new TreeSet<String>();
		for (Class<?> c : userCode.plugins) loaded.add(c.getName());
		// containsAll allows more plug-ins than these to be loaded.
		assertTrue(loaded.toString(), loaded.containsAll(List.of("plugins.bacnetutil.BACnetUtil", "plugins.heosutil.HeosUtil", "plugins.lorawanutil.LoRaWanUtil",
				"plugins.modbusutil.ModbusUtil", "plugins.mqttbrokerutil.MQTTBrokerUtil", "plugins.sigfoxutil.SigfoxUtility", "plugins.wiringeditor.WiringEditor",
				"plugins.wolf8accessutil.Utility")));
		userCode.StartupEvent();
		// The I/O servers start only after the plug-ins' StartupEvent, in the order the program
		// uses.
		Device.start(ini);
	}

	@AfterClass
	public static void stop() {
		// File.delete removes only empty directories.
		for (String d : DIRS) new File("plugins/" + d).delete();
	}

	/**
	 * Prefixes each key, e.g. fields("p.", "a", "1") gives {p.a=1}; an odd count of arguments
	 * throws.
	 */
	static HashMap<String, String> fields(String prefix, String... kv) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) m.put(prefix + kv[i], kv[i + 1]);
		return m;
	}

	static String file(String name) throws Exception {
		// Trimmed, so a trailing newline does not break equality checks.
		return new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void wiringEditorWiresAUserInputToAnOutput() throws Exception {
		String p = "__raldabex__wrng.", scope = p + "scope!";
		// the DUMMY server's light is an output, found at its IOStartupEvent
		Device.await(() -> String.valueOf(SystemState.uiGet(scope, p + "output.list", "values")).contains("dmy.light.1"));
		assertEquals("!page:close", userCode.userSubmit("session.w", "admin", p + "input.new",
				fields(p, "input.type", "user", "input.id", "btn", "input.name", "Button", "input.valtype", "01", "input.group.members.list", "")));
		assertEquals("!page:close", userCode.userSubmit("session.w", "admin", p + "wiring.new", fields(p, "wiring.name", "Hall", "wiring.type.out", "onoff",
				"wiring.function", "3", "wiring.output.list", "dmy.light.1", "wiring.input.0.list", "btn", "wiring.option.value", "1")));
		// The new wiring is saved as a line of the wiring.map! variable.
		assertTrue(SystemState.varGet(p + "wiring.map!"), SystemState.varGet(p + "wiring.map!").contains("Hall,3,dmy.light.1,1,0,0,btn"));
		assertTrue(SystemState.uiGet(scope, p + "wiring.list", "labels").contains("Hall"));
		// the user input drives the wired output
		assertEquals("!", userCode.userCommand("session.w", "admin", "btn", "1"));
		Device.awaitIo("dmy.light.1", "1");
		// a dimmer's level function passes the "on" of a switch point to the dimmer
		SystemState.ioWrite("dmy.switch", "off");
		assertEquals("!page:close", userCode.userSubmit("session.w", "admin", p + "input.new",
				fields(p, "input.type", "io", "input.id", "dmy.switch", "input.name", "Switch", "input.valtype", "01", "input.group.members.list", "")));
		assertEquals("!page:close", userCode.userSubmit("session.w", "admin", p + "wiring.new", fields(p, "wiring.name", "Lamp", "wiring.type.out", "dimmer",
				"wiring.function", "3", "wiring.output.list", "dmy.dimmer.1", "wiring.input.0.list", "dmy.switch", "wiring.option.ratio", "1")));
		SystemState.ioWrite("dmy.switch", "on");
		// With ratio 1, the switch's "on" gives the dimmer 100%.
		Device.awaitIo("dmy.dimmer.1", "100%");
		// a field's info text, shipped with the plug-in
		assertEquals("!page:info.popup", userCode.userCommand("session.w", "admin", p + "info", "delay"));
		assertTrue(SystemState.uiGet(scope, p + "info.text", "text").startsWith("Push-button function: how long"));
	}

	@Test
	public void modbusUtilReadsRegistersOfTheModbusServer() throws Exception {
		String p = "__raldabex__modbusutil.";
		// The master must be online before requests are saved, or nothing would be polled.
		Device.awaitIo("mb.connection", "online");
		// The format prefix ushort: sets the register's type; its point reads back as the plain
		// number 1234.
		SystemState.ioSet("srv.1.100.hr", "ushort:1234");
		Device.awaitIo("srv.1.100.hr", "1234");
		assertEquals("!", userCode.userCommand("session.m", "admin", "__raldabex__modbusutil", "add"));
		// add opens the request_edit page of the session; a save returns it to menu.
		assertEquals("request_edit", SystemState.uiGet("session.m", "modbusutil", "page"));
		assertEquals("!", userCode.userSubmit("session.m", "admin", p + "save", fields(p, "rowid", "-1", "name", "mb.1.100", "value.function", "readholdingregisters",
				"value.format", "ushort", "value.number", "", "description", "boiler", "interval", "0.2", "variable", "", "tolerance", "", "skipinterval", "")));
		assertEquals("menu", SystemState.uiGet("session.m", "modbusutil", "page"));
		// The save writes the request to modbus-scheduler.ini, with the interval 0.2 and the
		// description after '#'.
		assertEquals("mb.1.100=readholdingregisters:ushort 0.2 0 0.0 #boiler", file("modbus-scheduler.ini"));
		// the scheduler polls the request: the server's register on the master's point, again when it changes
		Device.awaitIo("mb.1.100.hr", "1234");
		SystemState.ioSet("srv.1.100.hr", "ushort:4321");
		// A changed server register reaching mb.1.100.hr shows that the request is polled
		// repeatedly, not only once.
		Device.awaitIo("mb.1.100.hr", "4321");
		assertTrue(SystemState.uiGet("__raldabex__modbusutil.scope", p + "list", "labels").contains("|mb.1.100|readholdingregisters:ushort|"));
	}

	@Test
	public void heosUtilSelectsAPlayerAndSetsItsVolume() throws Exception {
		String p = "__raldabex__heosbrowser";
		Device.await(() -> "true".equals(SystemState.uiGet(p + ".container", "enabled")));
		assertEquals("101,102", SystemState.uiGet(p + ".players", "values"));
		assertEquals("!", userCode.userCommand("session.h", "admin", p + ".players", "102"));
		Device.await(() -> "20%".equals(SystemState.uiGet(p + ".volume", "value")));
		assertEquals("!", userCode.userCommand("session.h", "admin", p + ".volume", "35"));
		Device.await(() -> NewDriversTest.heosRx.contains("heos://player/set_volume?pid=102&level=35"));
	}

	@Test
	public void loraWanUtilAddsADeviceAndCommitsIt() throws Exception {
		String p = "__raldabex__lorawanutil.", scope = p + "scope!";
		// An empty lock means the plug-in is not busy with its I/O server.
		Device.await(() -> "".equals(SystemState.uiGet(scope, "lorawanutil", "lock")));
		assertEquals("menu", SystemState.uiGet(scope, "lorawanutil", "page"));
		// no licence: a new gateway is refused
		assertEquals("!page:warning", userCode.userCommand("session.l", "admin", p + "gw.add", ""));
		assertEquals("I/O license limit reached", SystemState.uiGet(scope, p + "warning.message", "value"));
		assertEquals("!page:dev.edit", userCode.userCommand("session.l", "admin", p + "dev.add", ""));
		assertEquals("!page:close", userCode.userSubmit("session.l", "admin", p + "dev.save", fields(p, "dev.id", "node2", "dev.addr", "26011BDA",
				"dev.nwkSKey", "44024241ed4ce9a68c6a8bc055233fd3", "dev.appSKey", "ec925802ae430ca77fd3dd73cb2cc588", "dev.deviceClass", "",
				"dev.maxFCntGap", "100", "dev.downlinkPort", "2", "dev.downlinkAttempts", "1", "dev.fCntCheck", "true", "dev.fCntAutoReset", "false", "dev.cayenne", "false")));
		assertTrue(SystemState.uiGet(scope, p + "dev.list", "labels").contains("|node2|"));
		assertEquals("!page:close", userCode.userCommand("session.l", "admin", p + "commit", ""));
		// The commit stores the address in lower case and fills the empty deviceClass with A.
		assertTrue(file("lorawan.ini").startsWith("lora.dev.node2: addr=26011bda, deviceClass=A, nwkSKey=44024241ed4ce9a68c6a8bc055233fd3"));
		// The written file must not be writable by others.
		assertFalse(Files.getPosixFilePermissions(new File("lorawan.ini").toPath()).contains(java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE));
		// the driver reloads lorawan.ini, goes online again and the plug-in lists its devices
		Device.awaitIo("lora.dev.node2.queue.size", "0");
		Device.await(() -> "".equals(SystemState.uiGet(scope, "lorawanutil", "lock")));
		assertEquals("node2", SystemState.uiGet(scope, p + "dev.list", "values"));
	}

	@Test
	public void mqttBrokerUtilAddsAClientThatConnects() throws Exception {
		String p = "__raldabex__mqttbrokerutil.", scope = p + "scope!";
		Device.await(() -> "".equals(SystemState.uiGet(scope, "mqttbrokerutil", "lock")));
		assertEquals("!page:client.edit", userCode.userCommand("session.q", "admin", p + "client.add", ""));
		assertEquals("!page:close", userCode.userSubmit("session.q", "admin", p + "client.save", fields(p, "client.id", "panel", "client.user", "u1", "client.pass", "p1")));
		MqttClient c = new MqttClient("tcp://127.0.0.1:" + mqttPort, "panel", new MemoryPersistence());
		MqttConnectOptions o = new MqttConnectOptions();
		o.setUserName("u1");
		o.setPassword("p1".toCharArray());
		c.connect(o);
		// The label's second field turns to yes once the client with these credentials is
		// connected to the broker.
		Device.await(() -> String.valueOf(SystemState.uiGet(scope, p + "client.list", "labels")).startsWith("panel|yes|"));
		c.disconnect();
		c.close();
		assertEquals("!page:close", userCode.userCommand("session.q", "admin", p + "commit", ""));
		// The commit writes the client's user name and password to mqttbroker.ini.
		assertEquals("panel:username=u1,password=p1", file("mqttbroker.ini"));
	}

	@Test
	public void sigfoxUtilNamesADeviceOfTheCallbacks() throws Exception {
		String p = "__sgfx__.";
		Device.await(() -> "".equals(SystemState.uiGet("sigfoxutility", "lock")));
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), sigfoxPort)) {
			// A raw HTTP callback to the Sigfox server's callback port with key k1;
			// acceptunknown=true lets the unknown device AB12 in.
			s.getOutputStream().write("GET /raldabex/sigfox/sfx?id=AB12&data=0102&seqNumber=5&key=k1 HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			assertEquals("HTTP/1.1 200 OK", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
		Device.await(() -> "AB12".equals(SystemState.uiGet(p + "devicelist", "values")));
		assertEquals("!page:edit", userCode.userCommand("session.s", "admin", p + "devicelist", "AB12"));
		assertEquals("!page:close", userCode.userSubmit("session.s", "admin", p + "device.edit.save",
				fields(p, "device.edit.id", "AB12", "device.edit.name", "Door", "device.edit.model", "eccoswitch")));
		// The I/O point name uses the device id in lower case.
		assertEquals("Door", SystemState.ioGet("sfx.device.ab12.name"));
		assertTrue(SystemState.uiGet(p + "devicelist", "labels").startsWith("AB12|Door|eccoswitch|"));
		assertEquals("AB12:name=Door,model=eccoswitch", file("sigfox-devices_sfx.ini"));
		// The commit asks for a restart of the sfx server, found by its index in ioServersName.
		assertTrue(userBase.ioServersRestartRequest(Configuration.ioServersName.indexOf("sfx")));
	}

	@Test
	public void wolf8AccessUtilNamesAKeyAndLogsItsAccess() throws Exception {
		assertEquals("!page:wolf8.edit", userCode.userCommand("session.a", "admin", "wolf8.addkey", ""));
		assertEquals("!page:close", userCode.userSubmit("session.a", "admin", "wolf8.key.edit.save", fields("wolf8.", "device.edit.serial", "A1B2", "device.edit.name", "Anna")));
		// The key list shows serial and name, separated by '|'.
		assertEquals("A1B2|Anna", SystemState.uiGet("session.a", "wolf8.keylist", "labels"));
		assertEquals("!page:close", userCode.userCommand("session.a", "admin", "wolf8.commit.yes", ""));
		// The commit writes the key to the config file with peripheral 0.
		assertEquals("peripheral=0;serial=A1B2;name=Anna", file("wolf8access-config_w8.ini"));
		assertTrue(userBase.ioServersRestartRequest(Configuration.ioServersName.indexOf("w8")));
		// the points the driver writes on an access (its device protocol is not in the code): key 3 of peripheral 0
		SystemState.ioWrite("w8.p0.k3.sn", "A1B2");
		SystemState.ioWrite("w8.p0.key", "3");
		// The log line ends with the peripheral, the key's serial and the name given to it.
		assertTrue(SystemState.uiGet("w8.log0", "value"), String.valueOf(SystemState.uiGet("w8.log0", "value")).endsWith(" - access from Peripheral:0 Key:A1B2 - Anna\n"));
	}
}
