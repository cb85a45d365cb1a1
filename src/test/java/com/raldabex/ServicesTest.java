package com.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.AWTUtil;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the program with cameras, audio, a DMX bus, a music server, data loggers, NLP and digital signage
 * configured, the devices being small stand-ins on 127.0.0.1, and checks each service's work.
 */
public class ServicesTest {

	/**
	 * Written into raldabex.ini as URLKey and passed to program.login, which yields the cookie
	 * every request carries.
	 */
	private static final String URLKEY = "svcurlkey1";
	/**
	 * Appended as the last '*'-separated field of each rio request (rioset, rioget, riodlget).
	 */
	private static final String RIOPASSWORD = "riopass123";
	private static final String PLAYER = "00:04:20:aa:bb:cc";
	/**
	 * Written in order as motion/yard/1.jpg to 4.jpg; the video test expects the decoded frames in
	 * this same order.
	 */
	private static final Color[] VIDEO_COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };

	/**
	 * One program instance and one login cookie are shared by every test, so state left by one
	 * test is visible to the others.
	 */
	private static Program program;
	private static String cookie;

	private static HttpServer camera;
	/**
	 * Orange JPEG served for /image.jpg; the camera test compares what the program serves against
	 * it byte for byte.
	 */
	private static byte[] frame;
	/**
	 * Full request URI, query included, of each camera request; a Vector because the HTTP server's
	 * threads add while tests read.
	 */
	private static final Vector<String> cameraRequests = new Vector<String>();
	private static DatagramSocket dmxUdp;
	private static ServerSocket dmxTcp;
	private static final Vector<byte[]> dmxFrames = new Vector<byte[]>();
	private static ServerSocket slim;
	private static final Vector<String> slimLines = new Vector<String>();

	@BeforeClass
	public static void start() throws Exception {
		program = new Program();
		frame = jpeg(160, 120, Color.ORANGE);
		cameraStart();
		dmxStart();
		slimStart();
		String cam = "http://127.0.0.1:" + camera.getAddress().getPort();

		program.write("raldabex.ini", "HTTPServerPort = " + program.port() + "\nHTTPServerThreads = 8\nSysLogServerPort = 0\n"
				+ "trustedNet = 127.0.0.1\nURLKey = " + URLKEY + "\nRemoteServerPassword = " + RIOPASSWORD + "\nuserCommandMode = 4\n"
				+ "ioServers = tst\nioServersType.tst = DUMMY\n"
				+ "Cameras = door, yard, gate\nCamera.gate.URL = " + cam + "/image.jpg?gate\nCamera.gate.PTZ = mobotix\nCamera.door.URL = " + cam + "/image.jpg\nCamera.door.PTZ = axis\n"
				+ "Camera.yard.URL = " + cam + "/image.jpg?yard\nCamera.yard.PTZ = SNP-3120\nCamerasRefreshMillis = 500\n"
				+ "dmxServers = bus\ndmxServersIP.bus = 127.0.0.1\ndmxServersPort.bus = " + dmxUdp.getLocalPort() + "\n"
				+ "slimServerName = 127.0.0.1\nslimServerPort = " + slim.getLocalPort() + "\nslimPlayers = kitchen\nslimPlayerId.kitchen = " + PLAYER + "\n"
				+ "DataLoggers = tst.meter\nDataLoggers.tst.meter.Type = counter\nDataLoggers.tst.meter.Resolution = minute\n");
		program.write("access.ini", "user1 = 12345\n");
		// SlimPowerEvent stores "index:pow" in tst.slimpower, which the music test expects as
		// "0:1". For "say", userCommand returns AudioServer.voice's result as a string.
		program.write("events.txt", "function DmxStartupEvent(dmx) {\n"
				+ "  Java.type('com.raldabex.SystemState').dmxSet(1, 200);\n"
				+ "  Java.type('com.raldabex.SystemState').dmxSet(2, 100);\n"
				+ "}\n"
				+ "function DmxFilter(c, l, merged) {\n"
				+ "  if (c == 2) return l / 2;\n"
				+ "  return null;\n"
				+ "}\n"
				+ "function SlimPowerEvent(index, pow) {\n"
				+ "  Java.type('com.raldabex.SystemState').ioWrite('tst.slimpower', index + ':' + pow);\n"
				+ "}\n"
				+ "function userCommand(session, userid, name, param) {\n"
				+ "  if (name == 'say') return '' + Java.type('com.raldabex.AudioServer').voice('io@tst', null, param);\n"
				+ "  return null;\n"
				+ "}\n");
		// Maps "turn on", "kitchen" and "light" to the command on tst.kitchen.lamp, which the
		// language test drives.
		program.write("nlpdictionary_en.txt", "(verbs)\non : turn on; switch on\noff : turn off; switch off\n(areas)\nkitchen : kitchen\n"
				+ "(keywords)\nlight : light; lamp\n(commands)\ntst.kitchen.lamp : kitchen; light; ; on off\n");
		program.write("www/test/index.html", "<html>test page</html>");
		// The signage test expects the lobby display's image value to end with this path.
		program.write("www/signs/img/DSImg/displays/lobby/a.png", png(Color.RED));
		// A video request with from=1&to=4 takes these frames, numbered 1 to 4.
		for (int i = 0; i < VIDEO_COLORS.length; i++) program.write("motion/yard/" + (i + 1) + ".jpg", jpeg(160, 120, VIDEO_COLORS[i]));

		program.start();
		cookie = program.login(URLKEY);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each resource is null-checked because start may have failed before creating it.
		if (program != null) program.stop();
		if (camera != null) camera.stop(0);
		if (dmxUdp != null) dmxUdp.close();
		if (dmxTcp != null) dmxTcp.close();
		if (slim != null) slim.close();
	}


	@Test
	public void cameraFramesAreFetchedAndServedAndPtzCommandsSent() throws Exception {
		// the client fetches while the camera is viewed: the frame served is the camera's
		Device.await(() -> {
			try {
				// Any exception, such as the program not yet serving, makes the lambda return
				// false so the wait continues.
				Object[] r = http("/x/camera/door");
				return r[0].equals(200) && Arrays.equals(frame, (byte[]) r[1]);
			} catch (Exception e) {
				return false;
			}
		});
		// The Axis "left" move must reach the camera as a continuous pan-tilt of -10,0 with zoom
		// 0.
		assertEquals(200, http("/x/camera/door/ptz?cmd=move&value=left")[0]);
		Device.await(() -> cameraRequests.contains("/axis-cgi/com/ptz.cgi?continuouszoommove=0&continuouspantiltmove=-10,0"));
		// the settings editor's Samsung model moves the camera (while viewed) as samsung23
		assertEquals(200, http("/x/camera/yard/ptz?cmd=move&value=left")[0]);
		Device.await(() -> {
			try {
				// The camera is requested on every poll, as the PTZ move reaches it only while it
				// is viewed.
				http("/x/camera/yard");
			} catch (Exception e) {
			}
			return cameraRequests.contains("/cgi-bin/ptz.cgi?mode=ptz&speed=3&move=left");
		});
		// a move of the Mobotix PTZ is repeated (while viewed) in the direction asked
		for (String[] move : new String[][] { { "left", "x=-200" }, { "up", "y=200" } }) {
			assertEquals(200, http("/x/camera/gate/ptz?cmd=move&value=" + move[0])[0]);
			Device.await(() -> {
				try {
					http("/x/camera/gate");
				} catch (Exception e) {
				}
				return cameraRequests.contains("/control/click.cgi?move&" + move[1]);
			});
		}
	}

	@Test
	public void recordedFramesBecomeAPlayableVideo() throws Exception {
		assertEquals(200, http("/x/camera/yard/video?from=1&to=4")[0]);
		// Waits until the video status text equals exactly "0 1.1.4" before fetching the
		// recording.
		Device.await(() -> {
			try {
				return new String((byte[]) http("/x/video")[1], StandardCharsets.UTF_8).equals("0 1.1.4");
			} catch (Exception e) {
				return false;
			}
		});
		Object[] r = http("/x/video/rec.mp4");
		assertEquals(200, r[0]);
		File video = new File(program.home, "check.mp4");
		// Saved to a file because MP4Demuxer reads from a file channel.
		Files.write(video.toPath(), (byte[]) r[1]);

		// demux and decode as a player does: 4 frames at 2 frames/s (CamerasRefreshMillis 500), the colours in order
		MP4Demuxer demuxer = new MP4Demuxer(NIOUtils.readableFileChannel(video));
		AbstractMP4DemuxerTrack track = demuxer.getVideoTrack();
		assertEquals(4, track.getFrameCount());
		assertEquals(2, track.getTimescale());
		// The SPS and PPS from the avcC box must be added to the decoder before any frame can be
		// decoded.
		AvcCBox avcC = H264Utils.parseAVCC((VideoSampleEntry) track.getSampleEntries()[0]);
		H264Decoder decoder = new H264Decoder();
		decoder.addSps(avcC.getSpsList());
		decoder.addPps(avcC.getPpsList());
		for (Color c : VIDEO_COLORS) {
			// A 1 MiB buffer is ample for one 160x120 frame.
			MP4Packet p = track.nextFrame(ByteBuffer.allocate(1 << 20));
			// (the decoder writes whole macroblocks: 120 lines are decoded as 128)
			Picture pic = decoder.decodeFrame(H264Utils.splitMOVPacket(p.getData(), avcC), Picture.create(160, 128, ColorSpace.YUV420).getData());
			BufferedImage bi = AWTUtil.toBufferedImage(pic.cropped());
			assertEquals(160, bi.getWidth());
			assertEquals(120, bi.getHeight());
			// The sample point (80, 40) lies inside the cropped picture; the tolerance of 40 per
			// channel allows for JPEG and H.264 losses.
			Color got = new Color(bi.getRGB(80, 40));
			assertTrue(c + " decoded as " + got, Math.abs(got.getRed() - c.getRed()) < 40 && Math.abs(got.getGreen() - c.getGreen()) < 40
					&& Math.abs(got.getBlue() - c.getBlue()) < 40);
		}
	}

	@Test
	public void spokenTextIsServedToTheAudioIOPoint() throws Exception {
		// AudioServer.voice answers the queue length (the server may have taken the text already), -1 when refused
		String reply = new String((byte[]) http("/x/user?cmd=say&param=hello")[1], StandardCharsets.UTF_8);
		// For example "ack:0" or "ack:1"; a refusal gives "ack:-1", which this pattern rejects.
		assertTrue(reply, reply.matches("ack:[0-9]+"));
		// The program sets tst.play.pathname to a URL under /x/getaudioforio/, which is then
		// fetched with the same cookie.
		Device.await(() -> ioValue("tst.play.pathname").startsWith("/x/getaudioforio/"));
		Object[] r = http(ioValue("tst.play.pathname"));
		assertEquals(200, r[0]);
		byte[] wav = (byte[]) r[1];
		assertTrue(wav.length > 1000);
		// A WAV file has "RIFF" at bytes 0-3 and "WAVE" at bytes 8-11, with the chunk size between
		// them.
		assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.ISO_8859_1));
		assertEquals("WAVE", new String(wav, 8, 4, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void dmxLevelsReachTheBusThroughTheFilter() throws Exception {
		// DmxStartupEvent sets channel 1 to 200 and 2 to 100, DmxFilter halves channel 2: a KISS write of channels 1..512
		Device.await(() -> {
			// Iterates a snapshot because the receiver thread may append during the check.
			for (byte[] b : dmxFrames.toArray(new byte[0][])) {
				// 517 bytes are a 5-byte header plus 512 channels; b[5] and b[6] are channels 1
				// and 2: 200, and 100 halved to 50.
				if (b.length == 517 && (b[0] & 0xFF) == 0xAB && b[1] == 0 && b[2] == 1 && b[3] == 2 && b[4] == 0
						&& (b[5] & 0xFF) == 200 && b[6] == 50) return true;
			}
			return false;
		});
	}

	@Test
	public void musicPlayerEventsAndStatusReachTheProgram() throws Exception {
		Device.await(() -> slimLines.contains("listen 1"));
		Device.await(() -> "0:1".equals(ioValue("tst.slimpower")) && "Blue Train".equals(ioValue("slim.kitchen.title")));
	}

	@Test
	public void dataLoggerRecordsIOChanges() throws Exception {
		// The rioset form is io*name*value*password.
		assertEquals(200, http("/x/rioset?io*tst.meter*100*" + RIOPASSWORD)[0]);
		Device.await(() -> "100".equals(ioValue("tst.meter")));
		assertEquals(200, http("/x/rioset?io*tst.meter*112.5*" + RIOPASSWORD)[0]);
		Device.await(() -> {
			try {
				// Passes once lastvalue is 112.5 and there is exactly one logged entry whose
				// second element is 112.5 - 100 = 12.5.
				Object[] r = http("/x/riodlget?tst.meter*0*" + RIOPASSWORD);
				JSONObject o = new JSONObject(new String((byte[]) r[1], StandardCharsets.UTF_8));
				return o.getDouble("lastvalue") == 112.5 && o.getJSONArray("values").length() == 1
						&& o.getJSONArray("values").getJSONArray(0).getDouble(1) == 12.5;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void languageCommandSetsTheIOPoint() throws Exception {
		// The NLP command is acknowledged at once; the lamp's I/O point changes later.
		assertEquals("ack", new String((byte[]) http("/x/user?cmd=nlp&param=please+turn+on+the+kitchen+light")[1], StandardCharsets.UTF_8));
		Device.await(() -> "1".equals(ioValue("tst.kitchen.lamp")));	// the DUMMY server's "on"
	}

	@Test
	public void digitalSignageShowsTheDisplayImages() throws Exception {
		Device.await(() -> {
			try {
				JSONObject ui = new JSONObject(new String((byte[]) http("/x/ui")[1], StandardCharsets.UTF_8));
				return ui.optString("ds.display.lobby.image.img").endsWith("/signs/img/DSImg/displays/lobby/a.png");
			} catch (Exception e) {
				return false;
			}
		});
		// Selecting display 0 answers with a page switch to the signage list.
		assertEquals("ack:page:digitsign.list", new String((byte[]) http("/x/user?cmd=ds.select.display&param=0")[1], StandardCharsets.UTF_8));
		// a camera image with colons in its source and caption is saved, and read back the same after a reload
		http("/x/user?cmd=ds.add.cam&param=");
		http("/x/user?cmd=ds.image.edit&param=1");
		// Fields are passed as name@value@name@value; the values contain colons, which must
		// survive the save and the reload.
		http("/x/user?cmd=ds.edit.save&param=" + java.net.URLEncoder.encode("ds.edit.image.text@Gate: north@ds.edit.image.time@5@ds.edit.cam.source@rtsp://127.0.0.1:554/live", "UTF-8"));
		http("/x/user?cmd=ds.reload&param=");
		assertEquals("ack:page:digitsign.list", new String((byte[]) http("/x/user?cmd=ds.select.display&param=0")[1], StandardCharsets.UTF_8));
		http("/x/user?cmd=ds.image.edit&param=1");
		JSONObject ui = new JSONObject(new String((byte[]) http("/x/ui")[1], StandardCharsets.UTF_8));
		assertEquals("rtsp://127.0.0.1:554/live", ui.optString("ds.edit.cam.source.value"));
		assertEquals("Gate: north", ui.optString("ds.edit.image.text.value"));
	}


	// device stand-ins

	private static void cameraStart() throws Exception {
		// Port 0 gives an ephemeral port on loopback; 10 is the backlog.
		camera = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		camera.createContext("/", x -> {
			cameraRequests.add(x.getRequestURI().toString());
			// Only the path decides the reply, so every /image.jpg request gets the frame whatever
			// its query; any other path gets "OK".
			byte[] b = x.getRequestURI().getPath().equals("/image.jpg") ? frame : "OK".getBytes();
			x.getResponseHeaders().add("Content-Type", b == frame ? "image/jpeg" : "text/plain");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		camera.start();
	}

	/** A KISS DMX device: commands over UDP, the monitor over TCP, on the same port number. */
	private static void dmxStart() throws Exception {
		// The TCP monitor needs the same port number as the UDP socket; if that TCP port is taken,
		// the UDP socket is closed and the loop tries a new ephemeral port.
		while (dmxTcp == null) {
			dmxUdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			try {
				dmxTcp = new ServerSocket(dmxUdp.getLocalPort(), 5, InetAddress.getLoopbackAddress());
			} catch (Exception e) {
				dmxUdp.close();
			}
		}
		Device.daemon(() -> {
			// The buffer is reused, so each datagram is copied before the next receive overwrites
			// it.
			byte[] buf = new byte[2048];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				dmxUdp.receive(p);
				dmxFrames.add(Arrays.copyOf(p.getData(), p.getLength()));
			}
		});
		Device.daemon(() -> {
			while (true) {
				Socket s = dmxTcp.accept();
				// Each monitor connection gets its own thread, which reads and discards bytes
				// until end of stream.
				Device.daemon(() -> {
					InputStream in = s.getInputStream();
					while (in.read() >= 0);
				});
			}
		});
	}

	/** A slim server CLI: power and volume notifications to the listener, a status line to each status request. */
	private static void slimStart() throws Exception {
		slim = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Device.daemon(() -> {
			while (true) {
				Socket s = slim.accept();
				Device.daemon(() -> {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					// The player id as it appears on the CLI, with each ':' encoded as %3A.
					String id = PLAYER.replace(":", "%3A");
					String l;
					while ((l = in.readLine()) != null) {
						slimLines.add(l);
						// A status request is echoed with fields appended; its encoded title
						// decodes as "Blue Train", which the music test expects.
						if (l.equals("listen 1")) out.println(id + " power 1");
						else if (l.contains(" status ")) out.println(l + " player_name:Kitchen mode:play title:Blue%20Train");
					}
				});
			}
		});
	}


	// helpers

	private static byte[] jpeg(int w, int h, Color c) throws Exception {
		// Encodes a w x h image filled with one colour as JPEG bytes.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(bi, "jpg", b);
		return b.toByteArray();
	}

	/**
	 * Encodes a 4x4 image filled with one colour as PNG bytes.
	 */
	private static byte[] png(Color c) throws Exception {
		BufferedImage bi = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 4, 4);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", b);
		return b.toByteArray();
	}

	/** The value of an I/O point as remote servers read it, "" when unknown. */
	private static String ioValue(String name) {
		try {
			// Any failure (request, JSON or missing object) also gives "", so await lambdas can
			// call this without catching.
			return io().optString(name);
		} catch (Exception e) {
			return "";
		}
	}

	private static JSONObject io() throws Exception {
		// Reads all I/O points; the values are under hsycostate.io in the reply.
		Object[] r = http("/x/rioget?1*0*" + RIOPASSWORD);
		return new JSONObject(new String((byte[]) r[1], StandardCharsets.UTF_8)).getJSONObject("hsycostate").getJSONObject("io");
	}

	private static Object[] http(String path) throws Exception {
		// Every request is a GET with the shared cookie and no body; the result holds the status
		// at index 0 and the body bytes at index 1.
		return program.http("GET", path, cookie, null);
	}
}
