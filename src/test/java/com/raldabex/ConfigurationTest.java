/*
 * Writes a manager-style raldabex.ini and a driver marker into the working directory, loads them
 * through Configuration.load and checks the static fields it fills: plain settings, the per-server
 * vectors, the comm port lookup and the cameras.
 */
package com.raldabex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;

import org.junit.Test;

public class ConfigurationTest {

	// a raldabex.ini as plugins/manager_settings writes it, plus mixed-case keys
	private static final String INI =
		"HTTPServerPort = 8080\n" +
		"VERBOSELOG = true\n" +
		"language = it\n" +
		"trustedUsers = admin, #guest\n" +
		"\n# I/O Servers\n\n" +
		"ioServers = #off, dummy1, hwg, ghost, mydrv\n\n" +
		"ioServersType.off = DUMMY\n" +
		"ioServersType.dummy1 = DUMMY\n" +
		"ioServersOptions.dummy1 = httpcall=secret, debug\n" +
		"ioServersAuth.dummy1.User = bob\n" +
		"ioserversauth.DUMMY1.password = pw\n" +
		"ioServersShutdownInactive.dummy1 = true\n\n" +
		"ioServersType.hwg = hwgio\n" +
		"ioServersIP.hwg = 127.0.0.1\n" +
		"ioServersPort.hwg = 99\n\n" +
		"ioServersType.ghost = NOSUCHTYPE\n\n" +
		"ioServersType.mydrv = MYDRV\n" +
		"\n# Comm Ports\n\n" +
		"CommPorts = rs1\n\n" +
		"CommPort.rs1.Type = io\n" +
		"CommPort.rs1.Id = hwg\n" +
		"CommPort.rs1.Params = 9600,8,1.5,2,0\n" +
		"\n# Cameras\n\n" +
		"Cameras = Door, Yard\n\n" +
		"Camera.Door.URL = http://127.0.0.1:81/video.cgi\n" +
				"Camera.Door.User = cam\n" +
		"Camera.Door.Password = pass\n" +
		"Camera.Door.MotionBuffer = 5\n" +
		"Camera.Door.Rotate = 180\n" +
		"Camera.Yard.URL = $YardUrl\n";

	@Test
	public void loadsManagerSettingsIni() throws Exception {
		try (FileWriter w = new FileWriter("raldabex.ini")) {
			w.write(INI);
		}
		// a drivers/<type>/Driver.class makes an unknown type name a driver (code 100)
		new File("drivers/mydrv").mkdirs();
		// An empty file is enough, because only its presence is checked.
		new File("drivers/mydrv/Driver.class").createNewFile();

		assertTrue(Configuration.load());

		// plain fields, case-insensitive keys
		assertEquals(8080, Configuration.HTTPServerPort);
		// The ini has no thread count, so 32 is the default.
		assertEquals(32, Configuration.HTTPServerThreads);
		assertTrue(Configuration.verboseLog);
		assertEquals(1, Configuration.language);
		// A '#' prefix disables an entry, so guest is dropped.
		assertEquals("[admin]", Configuration.trustedUsers.toString());

		// I/O servers: '#off' disabled, 'ghost' of unknown type skipped
		assertEquals("[dummy1, hwg, mydrv]", Configuration.ioServersName.toString());
		assertEquals(Configuration.ioServersName, Configuration.ioServers);
		assertEquals("[23, 1, 100]", Configuration.ioServersType.toString());
		assertEquals("HWGIO", Configuration.ioServersGetTypeByName("hwg"));
		assertNull(Configuration.ioServersGetTypeByName("ghost"));
		assertEquals("mydrv", Configuration.ioServersGetName(2));
		assertEquals("httpcall=secret, debug", Configuration.ioServersOptions.elementAt(0));
		// A server without options gets an empty string, not null.
		assertEquals("", Configuration.ioServersOptions.elementAt(1));
		assertEquals("bob", Configuration.ioServersUser.elementAt(0));
		// The key is written in another case and the server name in upper case, yet the value
		// still lands on dummy1.
		assertEquals("pw", Configuration.ioServersPassword.elementAt(0));
		assertTrue(Configuration.ioServersShutdownWhenInactive.elementAt(0));
		// A server with no IP gets a null address.
		assertNull(Configuration.ioServersTCPAddress.elementAt(0));
		assertEquals(new InetSocketAddress("127.0.0.1", 99), Configuration.ioServersTCPAddress.elementAt(1));
		assertEquals(3, Configuration.ioQueueTx.size());
		assertEquals(3, SystemState.ioServersSocket.length);

		// comm port of an I/O server, as ioMonitor/ioCommWriter look it up
		int c = Configuration.CommPortsId.indexOf("hwgio_hwg");
		assertEquals(0, c);
		assertEquals("io", Configuration.CommPortsType.elementAt(c));
		Integer[] p = Configuration.CommPortsParams.elementAt(c);
		// A stop-bit value of 1.5 is stored as 3; only the first five entries are compared.
		assertArrayEquals(new Integer[] { 9600, 8, 3, 2, 0 }, java.util.Arrays.copyOf(p, 5));

		// camera
		int cam = Configuration.getCameraIndex("door");
		assertEquals(0, cam);
		assertEquals("http://127.0.0.1:81/video.cgi", Configuration.CamerasURL.elementAt(cam).toString());
		assertEquals(5, Configuration.CamerasMotionBuffer.elementAt(cam));
		// 180 degrees becomes PI radians.
		assertEquals(Math.PI, Configuration.CamerasRotateRadians.elementAt(cam), 1e-9);
		assertEquals("Basic Y2FtOnBhc3M=", Configuration.CamerasAuth.elementAt(cam));
		assertEquals(-1, Configuration.getCameraIndex("garden"));
		// URL taken from a variable
		assertNull(Configuration.CamerasURL.elementAt(1));
		// A URL starting with '$' becomes a lower-case variable name and leaves the URL null.
		assertEquals("yardurl", Configuration.CamerasURLVariable.elementAt(1));
	}
}
