/*
 * Queues audio requests from any thread and plays them one at a time on a single background
 * thread, either as a sound file or as text turned into speech. The static file and voice methods
 * check the target and put an AudioItem on a bounded shared queue. run takes items off that queue
 * and dispatches on the target prefix. Targets are the local speaker, web or io clients (through
 * files in the temp directory and SystemState entries), RTP multicast through a helper Java
 * process, or an HTTP POST to a camera. Speech runs external tools through the exec helpers, and
 * several paths reuse the single tts.wav scratch file, which relies on run handling one item at a
 * time.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioServer extends Thread {

	/**
	 * Set to the current time at the top of each loop pass, at least once a minute because of the
	 * poll timeout. It also serves as "now" for the web file cleanup.
	 */
	public long heartbeat = 0;
	/**
	 * Path of the shared scratch file tts.wav in the temp directory, set when run starts; it is
	 * null until then.
	 */
	private String TtsWavFile = null;
	/**
	 * Shared between producer threads and run. Capacity is 32, so add throws IllegalStateException
	 * when full and the caller gets -1.
	 */
	private static ArrayBlockingQueue<AudioItem> queue = new ArrayBlockingQueue<AudioItem>(32);
	/**
	 * Entries are "time@id" or "time@id@name", where the id names a __webaudio_<id>.wav file in
	 * the temp directory. Vector's own locking covers single calls made from different threads.
	 */
	private static Vector<String> webQueue = new Vector<String>();
	/**
	 * Helper JVM that receives multicast requests; null until load first runs.
	 */
	private Process rtpProcess = null;
	
	
	/**
	 * Accepts "speaker", any target starting with "web", or any target containing '@'; other
	 * targets return -1 without logging. Returns the queue length after adding, so 1 means the
	 * item is next to play. The file must be readable now and is read again only when played.
	 */
	public static int file(String where, String filename) {
		if (where.equals("speaker") || where.startsWith("web") || where.indexOf('@') != -1) {
			File f = new File(filename);
			if (f.canRead()) {
				AudioItem item = new AudioItem(where, f);
				try {queue.add(item);}
				catch (IllegalStateException e) {raldabex.errorLog("Audio Server error: the playback queue is full - entry has been discarded");return -1;}
				return queue.size();
			}
			else {raldabex.errorLog("Audio Server error: file not found - entry has been discarded [" + filename + "]");return -1;}
		}
		else return -1;
	}
	
	/**
	 * A null voice means the default voice, but an empty voice string is rejected, as is null or
	 * empty text. Returns the queue length after adding, or -1.
	 */
	public static int voice(String where, String voice, String text) {
		if ((where.equals("speaker") || where.startsWith("web") || where.indexOf('@') != -1) &&
				(voice != null && voice.length() > 0 || voice == null) && (text != null && text.length() > 0)) {
			AudioItem item = new AudioItem(where, voice, text);
			try {queue.add(item);}
			catch (IllegalStateException e) {raldabex.errorLog("Audio Server error: the playback queue is full - entry has been discarded");return -1;}
			return queue.size();
		}
		else return -1;
	}
	
	
	/**
	 * A target that passed the checks in file or voice but has none of the prefixes below, such as
	 * "x@y", is taken off the queue and dropped without a log line. Any exception ends the loop
	 * and with it the thread.
	 */
	public void run() {
		AudioItem item;
		File f;
		
		raldabex.messageLog("Audio Server started");
		
		try {
			// The directory is made writable for all users, not only the owner.
			if (!raldabex.TMPDIR.isDirectory()) {raldabex.TMPDIR.mkdir(); raldabex.TMPDIR.setWritable(true, false);}
			TtsWavFile = new File(raldabex.TMPDIR, "tts.wav").getPath();
			// Leftover .wav files from an earlier run are deleted, including web files whose queue
			// entries were lost with the old process.
			File[] fa = raldabex.TMPDIR.listFiles();
			for (int i = 0; i < fa.length; i++) if (fa[i].isFile() && fa[i].getName().endsWith(".wav")) fa[i].delete();
			
			while (true) {
				heartbeat = System.currentTimeMillis();
				
				// Waits up to 60 seconds, so the heartbeat and the cleanup below still run while
				// idle.
				item = queue.poll(60, TimeUnit.SECONDS);
				if (item != null) {
					if (item.where.equals("speaker")) {
						// Mode 0 items carry a file and mode 1 items carry text, as the log lines
						// show; any other mode is ignored.
						switch (item.mode) {
						case 0: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing file [" + item.file.getName() +
								"] on " + item.where); playFile(item.file); break;
						case 1: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing text [" + item.text +
								"] on " + item.where + " using " + (item.voice == null ? "default voice" : item.voice)); playVoice(item.where, item.voice, item.text); break;
						}
					}
					else if (item.where.startsWith("web")) {
						switch (item.mode) {
						case 0: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing file [" + item.file.getName() +
								"] on " + item.where); playWebFile(item.where, item.file); break;
						case 1: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing text [" + item.text +
								"] on " + item.where + " using " + (item.voice == null ? "default voice" : item.voice)); playWebVoice(item.where, item.voice, item.text); break;
						}
					}
					else if (item.where.startsWith("io@")) {
						switch (item.mode) {
						case 0: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing file [" + item.file.getName() +
								"] on " + item.where); playIOFile(item.where, item.file); break;
						case 1: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing text [" + item.text +
								"] on " + item.where + " using " + (item.voice == null ? "default voice" : item.voice)); playIOVoice(item.where, item.voice, item.text); break;
						}
					}
					else if (item.where.startsWith("snom@")) {
						switch (item.mode) {
						case 0: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing file [" + item.file.getName() +
								"] on " + item.where); multicastFile(item.where, item.file);  break;
						case 1: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing text [" + item.text +
								"] on " + item.where + " using " + (item.voice == null ? "default voice" : item.voice)); multicastVoice(item.where, item.voice, item.text); break;
						}
					}
					else if (item.where.startsWith("axis@")) {
						switch (item.mode) {
						case 0: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing file [" + item.file.getName() +
							"] on " + item.where); axisfile(item.where, item.file); break;
						case 1: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing text [" + item.text +
							"] on " + item.where + " using " + (item.voice == null ? "default voice" : item.voice)); axisVoice(item.where, item.voice, item.text); break;
						}
					}
					else if (item.where.startsWith("rovio@")) {
						switch (item.mode) {
						case 0: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing file [" + item.file.getName() +
							"] on " + item.where); roviofile(item.where, item.file); break;
						case 1: if (Configuration.verboseLog) raldabex.messageLog("Audio Server: playing text [" + item.text +
							"] on " + item.where + " using " + (item.voice == null ? "default voice" : item.voice)); rovioVoice(item.where, item.voice, item.text); break;
						}
					}
					
				}			
								
				// drop web audio files older than ten minutes
				if (webQueue != null) {
					boolean deleted = false;
					// Walks from the end so remove(i) does not shift entries not yet visited.
					for (int i = webQueue.size() - 1; i >= 0; i--) {
						String element = webQueue.elementAt(i);
						// For "1000@42@kitchen", sa[1] is "42", the file id.
						String[] sa = element.split("@");
						
						f = new File(raldabex.TMPDIR, "__webaudio_" + sa[1] + ".wav");
						// 10 * 60000 ms is ten minutes. An entry is dropped only when its file
						// exists and is older than that, so entries whose file is missing stay in
						// the queue.
						if (f.exists() && f.lastModified() < heartbeat - (10 * 60000)) {
							f.delete();
							webQueue.remove(i);
							deleted = true;
						}
					}
					// Publishes the queue only when something changed.
					if (deleted) SystemState.AudioServerWebQueueSet(webQueue);
				}
			}
		}
		catch (Exception e) {
			raldabex.errorLog("Exception in Audio Server main loop [" + e + "]");
		}

	}

	
	private void playWebFile(String where, File f) {
		long fileid = random();
		long now = System.currentTimeMillis();
		
		try {
			if (f.canRead()) {
				fileCopy(f.getPath(), new File(raldabex.TMPDIR, "__webaudio_" + fileid + ".wav").getPath());
				webQueue.add(where.startsWith("web@") ? now + "@" + fileid + where.substring(3) : now + "@" + fileid);
				SystemState.AudioServerWebQueueSet(webQueue);
			}
			else raldabex.errorLog("Audio Server error: not found [" + f.getName() + "] on " + where);
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error playing file [" + f.getName() + "] on " + where);
		}
	}
	

	/**
	 * Works like playWebFile but synthesises the text straight into the web file with target 1.
	 * The entry is added only if the file is readable afterwards.
	 */
	private void playWebVoice(String where, String voice, String text) {
		long fileid = random();
		long now = System.currentTimeMillis();
		File tf = null;
		
		try {
			tf = new File(raldabex.TMPDIR, "__webaudio_" + fileid + ".wav");
			tts(voice, text, tf.getPath(), 1);
			if (tf.canRead()) {
				webQueue.add(where.startsWith("web@") ? now + "@" + fileid + where.substring(3) : now + "@" + fileid);
				SystemState.AudioServerWebQueueSet(webQueue);
			}
			else raldabex.errorLog("Audio Server error: error playing voice [" + text + "] on " + where + " using " + (voice == null ? "default voice" : voice));
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error playing voice [" + text + "] on " + where + " using " + (voice == null ? "default voice" : voice));
		}
	}
	

	/**
	 * Stores the copy under a random id and sets "<name>.play.pathname" to a URL path ending in
	 * that id; "io@door" gives the key "door.play.pathname". These files are not in webQueue, so
	 * the ten-minute cleanup does not remove them; only the startup sweep does.
	 */
	private void playIOFile(String where, File f) {
		long random = random();
		
		try {
			if (f.canRead()) {
				fileCopy(f.getPath(), new File(raldabex.TMPDIR, "__webaudio_" + random + ".wav").getPath());
				SystemState.ioSet(where.substring(3) + ".play.pathname", "/x/getaudioforio/" + random + "/file.wav");
			}
			else raldabex.errorLog("Audio Server error: not found [" + f.getName() + "] on " + where);
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error playing file [" + f.getName() + "] on " + where);
		}
	}
	

	/**
	 * Speech counterpart of playIOFile, using target 1 output.
	 */
	private void playIOVoice(String where, String voice, String text) {
		long random = random();
		File tf = null;
		
		try {
			tf = new File(raldabex.TMPDIR, "__webaudio_" + random + ".wav");
			tts(voice, text, tf.getPath(), 1);
			if (tf.canRead()) SystemState.ioSet(where.substring(3) + ".play.pathname", "/x/getaudioforio/" + random + "/file.wav");
			else raldabex.errorLog("Audio Server error: error playing voice [" + text + "] on " + where + " using " + (voice == null ? "default voice" : voice));
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error playing voice [" + text + "] on " + where + " using " + (voice == null ? "default voice" : voice));
		}
	}
	

	/**
	 * A null filename with target -1 makes tts play on the local speaker itself.
	 */
	private void playVoice(String where, String voice, String text) {
		
		try {
			tts(voice, text, null, -1);
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error playing voice [" + text + "] on " + where + " using " + (voice == null ? "default voice" : voice));
		}
	}
	

	/**
	 * raldabex.OS 1 uses the sox play command and 2 uses afplay. For any other value cmd stays
	 * empty, Runtime.exec throws IndexOutOfBoundsException, and the catch logs it. Zero settings
	 * leave the players' defaults.
	 */
	private void playFile(File f) {
		Vector<String> cmd = new Vector<String>();
		try {
			switch (raldabex.OS) {
			case 1: {
				cmd.add("play");
				cmd.add("-q");
				if (Configuration.AudioServerVolume != 0) {
					// sox takes a factor, so a volume setting of 150 becomes "1.5".
					cmd.add("-v"); cmd.add(Float.toString((float)Configuration.AudioServerVolume / 100));
				}
				cmd.add(f.getCanonicalPath());
				if (Configuration.AudioServerSpeed != 0) {
					cmd.add("speed"); cmd.add(Float.toString((float)Configuration.AudioServerSpeed / 100));
				}
				break;
			}
			case 2: {
				cmd.add("afplay");
				cmd.add(f.getCanonicalPath());
				if (Configuration.AudioServerVolume != 0) {
					// afplay gets the raw integer setting, not the divided factor used for play.
					cmd.add("-v"); cmd.add(Integer.toString(Configuration.AudioServerVolume));
				}
				if (Configuration.AudioServerSpeed != 0) {
					cmd.add("-r"); cmd.add(Integer.toString(Configuration.AudioServerSpeed));
				}
				break;
			}
			}
			
			String[] st = new String[cmd.size()];
			exec(cmd.toArray(st));

		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error playing file [" + f.getName() + "] on speaker");
		}
	}


	/**
	 * where is "snom@host:port", and substring(5, s) takes the text between "snom@" and the first
	 * ':'. So "snom@h:5004" gives host "h" and port 5004. Without a ':', s is -1 and parseInt
	 * fails on the whole string, which the catch logs.
	 */
	private void multicastFile(String where, File f) {
		int port, s;
		
		try {
			s = where.indexOf(':');
			port = Integer.parseInt(where.substring(s + 1));
			RTPExecutor(where.substring(5, s), port, f.getPath());
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error multicasting file [" + f.getName() + "] on " + where);
		}
	}


	private void multicastVoice(String where, String voice, String text) {
		int port, s;

		try {
			// Target 0 writes the engine's normal output into tts.wav, which is deleted after the
			// helper has been handed the path.
			tts(voice, text, TtsWavFile, 0);
			s = where.indexOf(':');
			port = Integer.parseInt(where.substring(s + 1));
			RTPExecutor(where.substring(5, s), port, TtsWavFile);
			new File(TtsWavFile).delete();
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error multicasting voice [" + text + "] on " + where + " using " + (voice == null ? "default voice" : voice));
		}
	}


	
	/**
	 * The name after "axis@" is resolved three ways: a configured camera whose URL path contains
	 * "axis" after its first character, an io server of type 27, or else "host:user:password" or a
	 * plain host on port 80. A camera whose path lacks "axis" returns silently. The whole file is
	 * read into memory and sent as a raw HTTP/1.0 POST in 512-byte writes; no response is read.
	 */
	private void axisfile(String where, File f) {
		int cam, io;
		String user = null, password = null, name, sa[];
		URL cu;
		InetSocketAddress addr = null;
		OutputStream out = null;
		RandomAccessFile rf;
		Socket s = null;
		
		try {
			name = where.substring(5);
			if ((cam = Configuration.getCameraIndex(name)) != -1) {
				cu = (URL)Configuration.CamerasURL.elementAt(cam);
				if (cu.getPath().indexOf("axis") > 0) {
					user = (String)Configuration.CamerasUser.elementAt(cam);
					password = (String)Configuration.CamerasPassword.elementAt(cam);
					addr = new InetSocketAddress(cu.getHost(), cu.getPort() == -1 ? 80 : cu.getPort());
				}
				else return;
			}
			else if ((io = Configuration.ioServers.indexOf(name)) != -1 && Configuration.ioServersType.elementAt(io) == 27) {
				user = (String)Configuration.ioServersUser.elementAt(io);
				password = (String)Configuration.ioServersPassword.elementAt(io);
				addr = (InetSocketAddress)Configuration.ioServersTCPAddress.elementAt(io);
			}
			else {
				// host:user:password
				sa = name.split(":");
				// Only an exact three-part split sets credentials; any other name is used whole as
				// the host.
				if (sa.length == 3) {
					name = sa[0];
					user = sa[1];
					password = sa[2];
				}
				addr = new InetSocketAddress(name, 80);
			}
			
			rf = new RandomAccessFile(f, "r");
			byte[] b = new byte[(int) f.length()];
			rf.readFully(b);
			rf.close();
			
			s = new Socket();
			// Connect timeout is 6000 ms.
			s.connect(addr, 6000);
			out = s.getOutputStream();
			out.write(("POST /axis-cgi/audio/transmit.cgi HTTP/1.0\r\n").getBytes());
			if (user != null && password != null)
				out.write(("Authorization: Basic " + util.encodeBase64String(user + ":" + password) + "\r\n").getBytes());
			out.write(("Content-Type: audio/basic\r\n").getBytes());
			out.write(("Content-Length: " + b.length + "\r\n").getBytes());
			out.write(("Connection: Keep-Alive\r\n").getBytes());
			out.write(("Cache-Control: no-cache\r\n\r\n").getBytes());
			out.flush();
			
			for (int i = 0, len; i < b.length; i += len) {
				// For a 1300-byte file, the writes are 512, 512 and 276 bytes.
				len = (i + 512) < b.length ? 512 : b.length - i; 
				out.write(b, i, len);
				out.flush();
			}
			
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error posting file [" + f.getName() + "] on " + where);
		}
		finally {
			if (out != null) try {out.close();} catch (Exception e) {}
			if (s != null) try {s.close();} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Target 3 puts 8 kHz mu-law in tts.wav, matching the audio/basic content type that axisfile
	 * sends. axisfile catches its own errors, so the scratch file is deleted either way.
	 */
	private void axisVoice(String where, String voice, String text) {
		File f = new File(TtsWavFile);
		
		try {
			tts(voice, text, TtsWavFile, 3);
			axisfile(where, f);
			f.delete();
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error posting voice [" + text + "] on " + where + " using " + (voice == null ? "default voice" : voice));
		}
	}
	

	/**
	 * Only a configured camera whose URL path contains "GetData" after its first character is
	 * accepted; anything else returns silently. The file goes out as a WAV POST in 64-byte writes,
	 * each flushed.
	 */
	private void roviofile(String where, File f) {
		int cam;
		String user = null, password = null, name;
		URL cu;
		InetSocketAddress addr = null;
		OutputStream out = null;
		RandomAccessFile rf;
		Socket s = null;
		
		try {
			name = where.substring(6);
			if ((cam = Configuration.getCameraIndex(name)) != -1) {
				cu = (URL)Configuration.CamerasURL.elementAt(cam);
				if (cu.getPath().indexOf("GetData") > 0) {
					user = (String)Configuration.CamerasUser.elementAt(cam);
					password = (String)Configuration.CamerasPassword.elementAt(cam);
					addr = new InetSocketAddress(cu.getHost(), cu.getPort() == -1 ? 80 : cu.getPort());
				}
				else return;
			}
			else return;
			
			rf = new RandomAccessFile(f, "r");
			byte[] b = new byte[(int) f.length()];
			rf.readFully(b);
			rf.close();
			
			s = new Socket();
			s.connect(addr, 6000);
			out = s.getOutputStream();
			out.write(("POST /GetAudio.cgi HTTP/1.0\r\n").getBytes());
			if (user != null && password != null)
				out.write(("Authorization: Basic " + util.encodeBase64String(user + ":" + password) + "\r\n").getBytes());
			out.write(("Content-Type: audio/x-wav\r\n").getBytes());
			out.write(("Content-Length: " + b.length + "\r\n\r\n").getBytes());
			
			for (int i = 0, len; i < b.length; i += len) {
				len = (i + 64) < b.length ? 64 : b.length - i; 
				out.write(b, i, len);
				out.flush();
			}
			
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error posting file [" + f.getName() + "] on " + where);
		}
		finally {
			if (out != null) try {out.close();} catch (Exception e) {}
			if (s != null) try {s.close();} catch (Exception e) {}
		}
	}
	
	
	private void rovioVoice(String where, String voice, String text) {
		File f = new File(TtsWavFile);
		
		try {
			// Target 2 converts the speech to 8 kHz 16-bit signed little-endian PCM before
			// posting.
			tts(voice, text, TtsWavFile, 2);
			roviofile(where, f);
			f.delete();
		}
		catch (Exception e) {
			raldabex.errorLog("Audio Server exception [ " + e +"]: error posting voice [" + text + "] on " + where + " using " + (voice == null ? "default voice" : voice));
		}
	}


	/**
	 * Synchronized on this server, so two calls on the same instance never overlap. A null
	 * filename plays on the speaker; otherwise target picks the format: 2 and 4 give 8 kHz 16-bit
	 * PCM, 3 gives 8 kHz mu-law (espeak and say only), and other values write the engine's normal
	 * output. On OS 1, AudioServerTTS 2 selects acapela and any other value espeak; OS 2 uses say.
	 * The text reaches the engine on standard input.
	 */
	synchronized void tts(String voice, String text, String filename, int target) throws Exception {
		Vector<String> cmd = new Vector<String>();
		
		switch (raldabex.OS) {
		case 1: {
			if (Configuration.AudioServerTTS == 2) {
				// ACAPELA
				
				cmd.add("acapela");
				if (voice != null) cmd.add(voice);
				
				if (filename != null) {
					switch (target) {

					// 8 kHz 16-bit signed PCM
					
					case 2:
					case 4: {
						// The engine writes "<filename>.wav", sox resamples it into filename, and
						// the intermediate file is then deleted.
						cmd.add(filename + ".wav");
						String[] st = new String[cmd.size()];
						exec(cmd.toArray(st), text);
						
						String[] sox = {"sox", filename + ".wav", "-r", "8k", "--endian", "little", "-b", "16", "-e", "signed-integer", filename};
						exec(sox);
						(new File(filename + ".wav")).delete(); 
						break;
					}
					
					// normal
					
					default:{
						cmd.add(filename);
						String[] st = new String[cmd.size()];
						exec(cmd.toArray(st), text);
					}}
				}
				else {
					// Acapela output is not piped to a player here: it writes tts.wav, which
					// playFile then plays.
					cmd.add(TtsWavFile);
					String[] st = new String[cmd.size()];
					exec(cmd.toArray(st), text);
					playFile(new File(TtsWavFile));
				}
			}
			else {
				// ESPEAK
				
				cmd.add("espeak");
				cmd.add("--stdin");
				
				if (voice != null) {cmd.add("-v"); cmd.add(voice);}
				// Scales espeak's base rate of 160 by the percentage, so a setting of 150 gives
				// "-s 240"; integer division truncates.
				if (Configuration.AudioServerSpeed != 0) {cmd.add("-s"); cmd.add(Integer.toString(160 * Configuration.AudioServerSpeed / 100));}
				if (Configuration.AudioServerVolume != 0) {cmd.add("-a"); cmd.add(Integer.toString(Configuration.AudioServerVolume));}
	
				if (filename != null) {
					switch (target) {

					// 8 kHz 16-bit signed PCM
					
					case 2:
					case 4: {
						cmd.add("-w"); cmd.add(filename + ".wav");
						String[] st = new String[cmd.size()];
						exec(cmd.toArray(st), text);
						
						String[] sox = {"sox", filename + ".wav", "-r", "8k", "--endian", "little", "-b", "16", "-e", "signed-integer", filename};
						exec(sox);
						(new File(filename + ".wav")).delete(); 
						break;
					}
					
					// 8 kHz mu-law, to AXIS CAMERA
					
					case 3: {
						cmd.add("-w"); cmd.add(filename + ".wav");
						String[] st = new String[cmd.size()];
						exec(cmd.toArray(st), text);
						
						String[] sox = {"sox", filename + ".wav", "-r", "8k", "--endian", "little", "-e", "mu-law", filename};
						exec(sox);
						(new File(filename + ".wav")).delete(); 
						break;
					}
					
					// normal
					
					default:{
						cmd.add("-w"); cmd.add(filename);
						String[] st = new String[cmd.size()];
						exec(cmd.toArray(st), text);
					}}

				}
				else {
					// Speech goes to stdout, and the three-argument exec pipes it into aplay.
					cmd.add("--stdout");
					String[] st = new String[cmd.size()];
					String[] aplay = {"aplay", "-q"};
					exec(cmd.toArray(st), aplay, text);
				}
			}
			break;
		}
		case 2: {
			
			// SAY
			
			if (voice != null) {
				 // "user:voice" runs say as that user
				 int i = voice.indexOf(":");
				 // A voice like "someuser:somevoice" runs say through sudo as that user. A leading
				 // ':' gives i == 0, and the whole string is used as the voice name.
				 if (i > 0) {
					 cmd.add("sudo"); cmd.add("-u"); cmd.add(voice.substring(0, i));
					 cmd.add("say");
					 cmd.add("-v"); cmd.add(voice.substring(i + 1));
				 }
				 else {
					 cmd.add("say");
					 cmd.add("-v"); cmd.add(voice);
				 }
			}
			else
				cmd.add("say");
			
			if (Configuration.AudioServerSpeed != 0) {cmd.add("-r"); cmd.add(Integer.toString(Configuration.AudioServerSpeed));}
			if (Configuration.AudioServerQuality != 0) cmd.add("--quality=" + Configuration.AudioServerQuality);

			if (filename != null) {
				// Without a filename, say speaks aloud and no data format is added.
				cmd.add("-o"); cmd.add(filename);
				switch (target) {

				// 8 kHz 16-bit PCM
				
				case 1:
				// Target 1 gets 16-bit PCM here, unlike the OS 1 engines, where it falls into the
				// default branch.
				case 2:
				case 4: {
					cmd.add("--data-format=LEI16@8000");
					break;
				}
				
				// 8 kHz mu-law, to AXIS CAMERA
				
				case 3: {
					cmd.add("--data-format=ulaw@8000");
					break;
				}
				
				// normal
				
				default:{
					cmd.add("--data-format=ulaw@8000");
				}}
			}

			String[] st = new String[cmd.size()];
			exec(cmd.toArray(st), text);
			break;
		}}
	}
	
	
	/**
	 * Sends "address port filename" to the helper JVM. On the first call rtpProcess is null,
	 * RTPExecute throws, and the catch starts the helper and retries. Either way a fresh helper is
	 * started afterwards, so the next request usually finds one already running. Failures are
	 * swallowed without logging.
	 */
	private void RTPExecutor(String address, int port, String filename) {
		String[] cmd = {
				"java", "-Djava.library.path=.",
				"-cp", (new File(".raldabex.jar")).exists() ? ".raldabex.jar:." : "raldabex.jar:.",
				"com.raldabex.raldabex", "exec", "rtp"
			};
		
		try {RTPExecute(address + " " + port + " " + filename);}
		catch (Exception e) {
			try {
				load(cmd);
				RTPExecute(address + " " + port + " " + filename);
			}
			catch (Exception e1) {}
		}
		
		try {load(cmd);}
		catch (Exception e) {}
	}

	
	/**
	 * Creates or overwrites dest with the bytes of source, copied from position 0 for the source's
	 * full size.
	 */
	private void fileCopy(String source, String dest) throws Exception {
		FileInputStream fin = new FileInputStream(source);
		FileOutputStream fout = new FileOutputStream(dest);
		FileChannel in = fin.getChannel();
		FileChannel out = fout.getChannel();
		in.transferTo(0, in.size(), out);
		fin.close();
		fout.close();
	}


	/**
	 * Runs the command and returns once both of its output streams reach end of file, reading
	 * stdout fully before stderr. The process is then destroyed and its output discarded.
	 */
	private void exec(String[] cmd) throws Exception {
		Runtime rt = Runtime.getRuntime();       		
        Process proc = rt.exec(cmd);
        BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
		BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		
		while (brout.readLine() != null);
		while (brerr.readLine() != null);
		
		proc.destroy();
		brerr.close();
		brout.close();
	}


	private void exec(String[] cmd, String input) throws Exception {
		Runtime rt = Runtime.getRuntime();       		
        Process proc = rt.exec(cmd);
		// Input is sent as UTF-8, and the stream is closed so tools reading stdin see end of input
		// before their output is drained.
		BufferedWriter brin = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream(), "UTF-8"));
		BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
		BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));

		brin.write(input);
		brin.flush();
		brin.close();
		
		while (brout.readLine() != null);
		while (brerr.readLine() != null);
		
		proc.destroy();
		brerr.close();
		brout.close();
	}

	
	/**
	 * Runs cmd1 with input on its stdin and copies its stdout byte by byte into cmd2's stdin, like
	 * a shell pipe. cmd2 starts before any data flows, so it can consume the stream as it arrives.
	 */
	private void exec(String[] cmd1, String[] cmd2, String input) throws Exception {
       int b = 0;
		Runtime rt = Runtime.getRuntime(); 
		
        Process proc1 = rt.exec(cmd1);
		BufferedWriter brin1 = new BufferedWriter(new OutputStreamWriter(proc1.getOutputStream(), "UTF-8"));
		BufferedReader brerr1 = new BufferedReader(new InputStreamReader(proc1.getErrorStream()));
		InputStream out1 = proc1.getInputStream();
		
		Process proc2 = rt.exec(cmd2);
		OutputStream in2 = proc2.getOutputStream();
		BufferedReader brerr2 = new BufferedReader(new InputStreamReader(proc2.getErrorStream()));
		BufferedReader brout2 = new BufferedReader(new InputStreamReader(proc2.getInputStream()));
		
		brin1.write(input);
		brin1.flush();
		brin1.close();
		
		// pipe the first process output into the second one
		while ((b = out1.read()) != -1) in2.write(b);
		
		while (brerr1.readLine() != null);
		proc1.destroy();
		brerr1.close();
		out1.close();
		
		// Closing cmd2's input marks end of stream, so the player can finish and close its
		// outputs.
		in2.flush();
		in2.close();
		
		while (brout2.readLine() != null);
		while (brerr2.readLine() != null);
		proc2.destroy();
		brerr2.close();
		brout2.close();
	}

	
	/**
	 * Destroys any previous helper before starting a new one. On the first call rtpProcess is
	 * null, and the resulting exception is ignored.
	 */
	private void load(String[] cmd) throws Exception {
		try {rtpProcess.destroy();}
		catch (Exception e) {}
		Runtime rt = Runtime.getRuntime();       		
		rtpProcess = rt.exec(cmd);
	}

	
	/**
	 * Writes one newline-terminated request and waits until the helper closes its stdout and
	 * stderr, then destroys it, so each helper serves a single request.
	 */
	private void RTPExecute(String input) throws Exception {
		BufferedWriter brin = new BufferedWriter(new OutputStreamWriter(rtpProcess.getOutputStream()));
		BufferedReader brerr = new BufferedReader(new InputStreamReader(rtpProcess.getErrorStream()));
		BufferedReader brout = new BufferedReader(new InputStreamReader(rtpProcess.getInputStream()));

		brin.write(input);
		brin.newLine();
		brin.flush();
		
		while (brout.readLine() != null);
		while (brerr.readLine() != null);

		rtpProcess.destroy();
		brerr.close();
		brout.close();
		brin.close();
	}


	/**
	 * Each id comes from a new SecureRandom value passed through Math.abs, and is used only to
	 * name temp files and URL paths.
	 */
	private long random() {
	    return (Math.abs(new SecureRandom().nextLong()));
	}
	
}
