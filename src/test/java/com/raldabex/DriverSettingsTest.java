/*
 * Checks the drivers' settings.json files twice. First, each file is parsed alone by the editor's
 * private IOServerType.parse through reflection. Then the whole editor runs in a child JVM whose
 * working directory is a scratch home holding those files in a raldabex.jar, the editor's
 * settings.json and a raldabex.ini. The child runs this class's main and prints TYPES= and SAVE=
 * lines into console.txt, and the parent checks them and the ini the save rewrote.
 */
package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The drivers' settings.json (src/main/resources/drivers/<name>/settings.json, in raldabex.jar at
 * drivers/<name>/settings.json) as the settings editor (plugins.manager_settings) reads them.
 */
public class DriverSettingsTest {

	/**
	 * Paths resolve from basedir when it is set, else from the working directory, which must then
	 * be the project root.
	 */
	private static final File BASE = new File(System.getProperty("basedir", "."));
	private static final File RESOURCES = new File(BASE, "src/main/resources/drivers");

	// the drivers: folders of src/main/java/drivers with a Driver.java
	private static String[] drivers() {
		// A driver is any folder holding a Driver.java; the sort gives both tests the same order.
		String[] names = new File(BASE, "src/main/java/drivers").list((dir, name) -> new File(dir, name + "/Driver.java").isFile());
		Arrays.sort(names);
		return names;
	}

	@Test
	public void everyDriverHasASettingsJsonThatTheEditorParses() throws Exception {
		Class<?> iot = Class.forName("plugins.manager_settings.IOServerType");
		Method parse = iot.getDeclaredMethod("parse", String.class, JSONObject.class);
		parse.setAccessible(true);
		for (String name : drivers()) {
			File f = new File(RESOURCES, name + "/settings.json");
			assertTrue(f + " missing", f.isFile());
			JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			// The file must hold only one top-level key, the folder name in upper case: a folder
			// foo needs exactly the key FOO.
			assertEquals(f.toString(), Arrays.asList(name.toUpperCase()), Arrays.asList(JSONObject.getNames(o)));
			// parse is static, hence the null target; a file it rejects comes back as an
			// InvocationTargetException and fails the test.
			parse.invoke(null, name.toUpperCase(), o.getJSONObject(name.toUpperCase()));
		}
	}

	@Test
	public void editorLoadsTheDriverTypesAndKeepsADriverIOServer() throws Exception {
		File home = Files.createTempDirectory("raldabex-home").toFile();
		try {
			new File(home, "plugins/manager_settings").mkdirs();
			Files.copy(new File(BASE, "home/plugins/manager_settings/settings.json").toPath(), new File(home, "plugins/manager_settings/settings.json").toPath());
			try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(home, "raldabex.jar")))) {
				for (String name : drivers()) {
					jar.putNextEntry(new JarEntry("drivers/" + name + "/settings.json"));
					jar.write(Files.readAllBytes(new File(RESOURCES, name + "/settings.json").toPath()));
					jar.closeEntry();
				}
			}
			// One MQTTCLIENT server with options and credentials, so the save can be seen to keep
			// each kind of key.
			Files.write(new File(home, "raldabex.ini").toPath(), ("ioServers = mqtt1\n"
					+ "ioServersType.mqtt1 = MQTTCLIENT\n"
					+ "ioServersIP.mqtt1 = 127.0.0.1\n"
					+ "ioServersPort.mqtt1 = 1883\n"
					+ "ioServersOptions.mqtt1 = startupevents=true, cleansession=false, keepalive=30, messageqos=1\n"
					+ "ioServersAuth.mqtt1.User = u1\n"
					+ "ioServersAuth.mqtt1.Password = p1\n").getBytes(StandardCharsets.UTF_8));

			// The child uses this JVM and classpath, runs with the scratch home as working
			// directory, and sends stdout and stderr to console.txt.
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), DriverSettingsTest.class.getName())
					.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "console.txt")).start();
			// A child still running after 60 s is killed; its console is read anyway, and a
			// missing TYPES= line then fails below.
			if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
			String console = new String(Files.readAllBytes(new File(home, "console.txt").toPath()), StandardCharsets.UTF_8);

			// every driver type is listed by the editor, no load error
			String types = null;
			for (String line : console.split("\n")) if (line.startsWith("TYPES=")) types = line.substring(6).trim();
			assertTrue(console, types != null);
			HashSet<String> listed = new HashSet<String>(Arrays.asList(types.split(",")));
			for (String name : drivers()) assertTrue(name + " not listed: " + types, listed.contains(name.toUpperCase()));
			assertFalse(console, console.contains("error loading"));
			assertTrue(console, console.contains("SAVE=!page:close"));

			// the saved raldabex.ini keeps the server, its address, options and credentials
			Properties ini = new Properties();
			try (FileInputStream in = new FileInputStream(new File(home, "raldabex.ini"))) {
				ini.load(in);
			}
			assertEquals("mqtt1", ini.getProperty("ioServers"));
			assertEquals("MQTTCLIENT", ini.getProperty("ioServersType.mqtt1"));
			assertEquals("127.0.0.1", ini.getProperty("ioServersIP.mqtt1"));
			assertEquals("1883", ini.getProperty("ioServersPort.mqtt1"));
			// Options are compared as sets split on commas and any following spaces, so the save
			// may reorder or respace them.
			assertEquals(new TreeSet<String>(Arrays.asList("startupevents=true", "cleansession=false", "keepalive=30", "messageqos=1")),
					new TreeSet<String>(Arrays.asList(ini.getProperty("ioServersOptions.mqtt1").split(",\\s*"))));
			assertEquals("u1", ini.getProperty("ioServersAuth.mqtt1.User"));
			assertEquals("p1", ini.getProperty("ioServersAuth.mqtt1.Password"));
		} finally {
			// Reverse path order deletes children before their folder, so each folder is empty
			// when its turn comes.
			try (Stream<Path> s = Files.walk(home.toPath())) {
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	// run by the test in the scratch home: the plug-in start as the program does it, then the editor's save
	public static void main(String[] args) throws Exception {
		// Plug-ins load before the startup event; System.exit ends the child even if threads
		// started by the plug-ins are still running.
		userCode.pluginsLoad();
		userCode.StartupEvent();
		System.out.println("TYPES=" + userBase.uiGet("__raldabex__stng.scope!", "__raldabex__stng.ios.type", "values"));
		System.out.println("SAVE=" + userCode.userCommand("s1", "admin", "__raldabex__stng.save", ""));
		System.exit(0);
	}
}
