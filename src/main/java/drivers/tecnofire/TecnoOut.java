package drivers.tecnofire;

import com.raldabex.Configuration;
import com.raldabex.TecnoalarmDriver;
import com.raldabex.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * TecnoOut link to a Tecnofire (TFA/TSA) fire panel over TCP.<p>
 * Transport as the intrusion panels' TecnoOut: the client sends a random 16 byte IV, then both directions run
 * AES-128 in CFB mode (16 byte feedback) keyed by the pass phrase.<p>
 * Frame, both ways: STX, user code (3 bytes, 2 BCD digits each, low digit first), command (request) or status
 * (reply: 6 ACK, 21 NAK), command, panel address (0 based), payload length (2 bytes, low first), payload,
 * CRC-16 (reflected polynomial 0xA001, from 0xffff, low byte first) of all the bytes before it.
 * The reply payloads are the ones Driver reads from byte 9 on: two flag bytes per element for the status lists,
 * 18 status bytes for the system, seconds..year for the clock, the text of a log entry, the index of the log.
 * The request command codes are the following constants.
 */
class TecnoOut {
	static final int STX = 0x02;
	static final int ACK = 6;
	static final int NAK = 21;

	static final int CMD_SYSTEM_STATUS = 0x01;
	static final int CMD_LOG = 0x07;
	static final int CMD_LOG_INDEX = 0x1c;
	static final int CMD_CLOCK_STATUS = 0x40;
	static final int CMD_ZONES_STATUS = 0x41;
	static final int CMD_SENSORS_STATUS = 0x42;
	static final int CMD_MODULES_STATUS = 0x43;
	static final int CMD_REPEATERS_STATUS = 0x44;
	static final int CMD_SLAVES_STATUS = 0x45;
	static final int CMD_SENSOR_EXCLUDE = 0x50;
	static final int CMD_MODULE_EXCLUDE = 0x51;
	static final int CMD_LINE_EXCLUDE = 0x52;
	static final int CMD_SLAVE_EXCLUDE = 0x53;
	static final int CMD_REPEATER_EXCLUDE = 0x54;
	static final int CMD_ZONE_EXCLUDE = 0x55;
	static final int CMD_CLOCK_SET = 0x56;
	static final int CMD_SILENCE = 0x57;
	static final int CMD_EVACUATION = 0x58;
	static final int CMD_RESET = 0x59;
	static final int CMD_SIRENS_SILENCED = 0x5a;
	static final int CMD_ATTENDED = 0x5b;

	private String serverName;
	private InetSocketAddress address;
	/**
	 * AES-128 needs a 16-byte key. A passPhrase of a length AES rejects makes cipher.init throw,
	 * so connect returns false.
	 */
	private byte[] passPhrase = new byte[16];
	private String userCode;
	private Cipher cipher = null;
	/**
	 * There is one CFB feedback register per direction. Each starts from the same IV and then
	 * evolves with its own stream.
	 */
	private byte[] ive;
	private byte[] ivd;
	/**
	 * bye and byd count the keystream bytes left in the current block of each direction (0 means
	 * encrypt the register again).
	 */
	private int bye = 0;
	private int byd = 0;
	private Socket sock = null;
	private BufferedInputStream bin = null;
	private BufferedOutputStream bout = null;

	TecnoOut(String serverName, InetSocketAddress address, byte[] passPhrase, String userCode) {
		this.serverName = serverName;
		this.address = address;
		if (passPhrase != null) this.passPhrase = passPhrase;
		this.userCode = userCode;
	}

	boolean connect() {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			// Both registers copy the IV, and the counters reset, so every connection starts a
			// fresh stream in step with the panel.
			ive = iv.clone();
			ivd = iv.clone();
			bye = byd = 0;
			// CFB only uses the forward block cipher, so one ECB encryptor serves both encrypt and
			// decrypt.
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passPhrase, "AES"));
			sock = new Socket();
			sock.connect(address, 6000);
			// A reply slower than 6 s throws in read(). transaction turns that into null.
			sock.setSoTimeout(6000);
			bin = new BufferedInputStream(sock.getInputStream());
			bout = new BufferedOutputStream(sock.getOutputStream());
			// The IV goes out in the clear and must precede the first encrypted frame.
			bout.write(iv);
			bout.flush();
			return true;
		} catch (Exception e) {
			raldabex.errorLog("TECNOFIRE [" + serverName + "] - connection exception: " + e.getLocalizedMessage());
			return false;
		}
	}

	void disconnect() {
		try {
			sock.close();
		} catch (Exception e) {}
	}

	/**
	 * Requests are synchronized because one request and its reply share the cipher stream.
	 * Interleaving two would desynchronize both directions.
	 */
	synchronized byte[] requestSystemStatus(int panel) {
		return transaction(CMD_SYSTEM_STATUS, panel, null, userCode);
	}

	synchronized byte[] requestClockStatus(int panel) {
		return transaction(CMD_CLOCK_STATUS, panel, null, userCode);
	}

	synchronized byte[] requestZonesStatus(int panel, int from, int to) {
		// 16-bit values go low byte first. For example, from = 300 is sent as 0x2C, 0x01.
		return transaction(CMD_ZONES_STATUS, panel, new int[] {from & 0xff, from >>> 8, to & 0xff, to >>> 8}, userCode);
	}

	synchronized byte[] requestSensorsStatus(int panel, int line, int from, int to) {
		return transaction(CMD_SENSORS_STATUS, panel, new int[] {line, from & 0xff, from >>> 8, to & 0xff, to >>> 8}, userCode);
	}

	synchronized byte[] requestModulesStatus(int panel, int line, int from, int to) {
		return transaction(CMD_MODULES_STATUS, panel, new int[] {line, from & 0xff, from >>> 8, to & 0xff, to >>> 8}, userCode);
	}

	synchronized byte[] requestRepeatersStatus(int panel, int from, int to) {
		// Repeater and slave numbers take one byte each.
		return transaction(CMD_REPEATERS_STATUS, panel, new int[] {from, to}, userCode);
	}

	synchronized byte[] requestSlavesStatus(int panel, int from, int to) {
		return transaction(CMD_SLAVES_STATUS, panel, new int[] {from, to}, userCode);
	}

	/** Index of the newest entry of the log, -1 on error. */
	synchronized int requestLogIndex() {
		// The log is read from panel 1, which is address byte 0 on the wire.
		byte[] ret = transaction(CMD_LOG_INDEX, 1, null, userCode);
		// A reply frame is at least 11 bytes, so ret[4] always exists. Length 13 is the smallest
		// frame with a 2-byte index.
		if (ret == null || ret[4] != ACK || ret.length < 13) return -1;
		// For example, bytes 0x2C, 0x01 give 300.
		return (ret[9] & 0xff) + 256 * (ret[10] & 0xff);
	}

	/** The entry i places back from the newest one (1 = newest). */
	synchronized byte[] requestLog(int i) {
		return transaction(CMD_LOG, 1, new int[] {i & 0xff, i >>> 8}, userCode);
	}

	synchronized void commandSensorExcluded(int panel, int line, int sensor, boolean excluded) {
		transaction(CMD_SENSOR_EXCLUDE, panel, new int[] {line, sensor & 0xff, sensor >>> 8, excluded ? 1 : 0}, userCode);
	}

	synchronized void commandModuleExcluded(int panel, int line, int module, boolean excluded) {
		transaction(CMD_MODULE_EXCLUDE, panel, new int[] {line, module & 0xff, module >>> 8, excluded ? 1 : 0}, userCode);
	}

	synchronized void commandLineExcluded(int panel, int line, boolean excluded) {
		transaction(CMD_LINE_EXCLUDE, panel, new int[] {line, excluded ? 1 : 0}, userCode);
	}

	synchronized void commandSlaveExcluded(int panel, int slave, boolean excluded) {
		transaction(CMD_SLAVE_EXCLUDE, panel, new int[] {slave, excluded ? 1 : 0}, userCode);
	}

	synchronized void commandRepeaterExcluded(int panel, int repeater, boolean excluded) {
		transaction(CMD_REPEATER_EXCLUDE, panel, new int[] {repeater, excluded ? 1 : 0}, userCode);
	}

	synchronized void commandZoneExcluded(int panel, int zone, boolean excluded) {
		transaction(CMD_ZONE_EXCLUDE, panel, new int[] {zone & 0xff, zone >>> 8, excluded ? 1 : 0}, userCode);
	}

	synchronized void commandClock(int panel, int year, int month, int day, int hour, int minute, int second) {
		transaction(CMD_CLOCK_SET, panel, new int[] {second, minute, hour, day, month, year}, userCode);
	}

	/** Silences the panel; returns what it silenced (1 fire alarm, 2 fire prealarm, 3 tech alarm, 4 fault, 5 test alarm), 0 without reply, 21 when refused. */
	synchronized int commandSilence(int panel, String code) {
		byte[] ret = transaction(CMD_SILENCE, panel, null, code);
		if (ret == null) return 0;
		if (ret[4] != ACK) return ret[4] & 0xff;
		// The silenced kind needs at least one payload byte, i.e. a frame longer than 11.
		return ret.length > 11 ? ret[9] & 0xff : 0;
	}

	synchronized int commandEvacuation(int panel, String code) {
		return status(transaction(CMD_EVACUATION, panel, null, code));
	}

	synchronized int commandSystemReset(int panel, String code) {
		return status(transaction(CMD_RESET, panel, null, code));
	}

	synchronized int commandSirensSilenced(int panel, String code, boolean silenced) {
		return status(transaction(CMD_SIRENS_SILENCED, panel, new int[] {silenced ? 1 : 0}, code));
	}

	synchronized int commandAttended(int panel, String code, boolean attended) {
		return status(transaction(CMD_ATTENDED, panel, new int[] {attended ? 1 : 0}, code));
	}

	/** 6 ACK, 21 NAK, 0 without a valid reply. */
	private int status(byte[] ret) {
		return ret == null ? 0 : ret[4] & 0xff;
	}

	/** Sends a request and returns the reply frame whose CRC is right, null on error. */
	private byte[] transaction(int command, int panel, int[] payload, String code) {
		try {
			int len = payload == null ? 0 : payload.length;
			// The frame is 9 header bytes, the payload, and 2 CRC bytes.
			byte[] frame = new byte[len + 11];
			frame[0] = STX;
			System.arraycopy(usercode(code), 0, frame, 1, 3);
			frame[4] = (byte) command;
			// A request has no status, so the command fills both byte 4 and byte 5.
			frame[5] = (byte) command;
			// Callers number panels from 1, but the wire numbers them from 0.
			frame[6] = (byte) (panel - 1);
			frame[7] = (byte) (len & 0xff);
			frame[8] = (byte) (len >>> 8);
			// Each payload value keeps only its low 8 bits.
			for (int i = 0; i < len; i++) frame[9 + i] = (byte) payload[i];
			int crc = crc(frame, len + 9);
			frame[len + 9] = (byte) (crc & 0xff);
			frame[len + 10] = (byte) (crc >>> 8);
			if (Configuration.verboseLog) raldabex.messageLog("TECNOFIRE [" + serverName + "] - send " + hex(frame, 4));
			// Encrypting advances ive, so frames must be encrypted in the order they are written.
			bout.write(encrypt(frame));
			bout.flush();

			// The 9-byte header is read first to learn the payload length. Header and body are
			// decrypted in wire order to keep ivd in step.
			byte[] header = read(9);
			if (header == null || header[0] != STX) return null;
			int rlen = (header[7] & 0xff) + 256 * (header[8] & 0xff);
			byte[] body = read(rlen + 2);
			if (body == null) return null;
			byte[] ret = new byte[rlen + 11];
			System.arraycopy(header, 0, ret, 0, 9);
			System.arraycopy(body, 0, ret, 9, rlen + 2);
			if (Configuration.verboseLog) raldabex.messageLog("TECNOFIRE [" + serverName + "] - receive " + hex(ret, 0));
			crc = crc(ret, rlen + 9);
			// A reply with a wrong CRC gives null, like a missing one. The stream state has still
			// advanced past it.
			if ((ret[rlen + 9] & 0xff) != (crc & 0xff) || (ret[rlen + 10] & 0xff) != (crc >>> 8)) return null;
			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] read(int len) throws Exception {
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			int b = bin.read();
			if (b == -1) return null;
			bytes[i] = (byte) b;
		}
		return decrypt(bytes);
	}

	private static int crc(byte[] data, int len) {
		int crc = 0xffff;
		for (int i = 0; i < len; i++)
			crc = (crc >>> 8) ^ TecnoalarmDriver.crctable[(crc ^ data[i]) & 0xff];
		return crc;
	}

	private static byte[] usercode(String code) {
		StringBuffer sb = new StringBuffer();
		if (code != null) sb.append(code);
		// Short codes are padded with '0' on the right to 6 digits. Digits past the sixth are
		// ignored.
		for (int i = sb.length(); i < 6; i++) sb.append('0');
		byte[] bytes = new byte[3];
		for (int i = 0; i < 3; i++)
			bytes[i] = (byte) ((((sb.charAt(2 * i + 1) - '0') << 4) + (sb.charAt(2 * i) - '0')) & 0xff);
		return bytes;
	}

	/** Hex dump, bytes 1-3 (the user code) hidden from skip on. */
	private static String hex(byte[] data, int skip) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			if (skip > 0 && i >= 1 && i <= 3) sb.append("**");
			else sb.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1).toUpperCase());
			sb.append(' ');
		}
		return sb.toString().trim();
	}

	private byte[] encrypt(byte[] data) throws Exception {
		byte[] ret = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			if (bye == 0) {
				// Once 16 bytes are used, the register (now the last 16 ciphertext bytes) is
				// encrypted to make the next keystream block.
				ive = cipher.doFinal(ive);
				bye = 16;
			}
			// XOR-ing into the register in place leaves the ciphertext there, which is the CFB
			// feedback.
			ive[16 - bye] ^= data[i];
			ret[i] = ive[16 - bye];
			bye--;
		}
		return ret;
	}

	private byte[] decrypt(byte[] data) throws Exception {
		byte[] ret = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			if (byd == 0) {
				ivd = cipher.doFinal(ivd);
				byd = 16;
			}
			// Output is computed before the register is overwritten. The register must take the
			// ciphertext byte, not the plaintext.
			ret[i] = (byte) (ivd[16 - byd] ^ data[i]);
			ivd[16 - byd] = data[i];
			byd--;
		}
		return ret;
	}
}
