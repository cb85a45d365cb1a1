/*
 * Keeps a panel reached over a serial port in step with SystemState and the GUI. monitor() reads
 * the options and then calls init(), which reads the names of zones, areas, groups, expanders,
 * users and CPU outputs from the panel's EEPROM and builds one object per configured item. It then
 * loops: it drains the command queue through processCommand() and calls polling(), which decodes a
 * status frame and reads any new event-log entries. The Zone, Area, Group and Expander objects
 * keep the last value they published and call ioWrite() only when it changes, so each transition
 * produces one write. Every exchange goes through send(). The request byte arrays are shared and
 * rewritten in place, and addCRC() must run on each one after its last change.
 */
package com.raldabex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * All state belongs to one monitor() run. panel_version selects the column of every two-element
 * layout table below, and it is fixed at 1, so the *_WEB144 values apply throughout.
 */
public class Tlab {
	private static final int NUM_ZF_WEB80 = 40;
	private static final int NUM_ZF_WEB144 = 104;
	/**
	 * Besides counting the wired zones, NUM_ZF is where radio zones start, both in the status
	 * frame and in log zone indexes, so radio zone n is index NUM_ZF + n.
	 */
	private static final int[] NUM_ZF = { NUM_ZF_WEB80, NUM_ZF_WEB144 };
	private static final int NUM_ZR = 40;
	private static final int NUM_KEYB = 8;
	private static final int NUM_USR_WEB80 = 16;
	private static final int NUM_USR_WEB144 = 64;
	private static final int[] NUM_USR = { NUM_USR_WEB80, NUM_USR_WEB144 };
	private static final int NUM_EXP_WEB80 = 4;
	private static final int NUM_EXP_WEB144 = 12;
	private static final int[] NUM_EXP = { NUM_EXP_WEB80, NUM_EXP_WEB144 };
	private static final int NUM_LOG = 200;
	private static final int OUTLNGHT_WEB80 = 42;
	private static final int OUTLNGHT_WEB144 = 56;
	private static final int[] OUTLNGHT = { OUTLNGHT_WEB80, OUTLNGHT_WEB144 };
	private static final int NOME_LNGHT = 16;
	/**
	 * Bytes per zone record in EEPROM. Wired zone n starts at ZF01EEADDR + (n-1)*46, so zone 3
	 * starts at 16 + 92 = 108.
	 */
	private static final int ZN_STRCT_LNGHT = 46;
	private static final int SYS_STRCT_LNGHT = 16;
	private static final int EXP_LNGHT_WEB80 = 128;
	private static final int EXP_LNGHT_WEB144 = 170;
	private static final int[] EXP_LNGHT = { EXP_LNGHT_WEB80, EXP_LNGHT_WEB144 };
	private static final int AREE_GRU_LNGHT = 4;
	private static final int KEYB_LNGHT = 24;
	private static final int USR_LNGHT = 32;
	private static final int INS_ALL_LNGHT = 6;
	private static final int RFTX_LNGHT_WEB80 = 32;
	private static final int RFTX_LNGHT_WEB144 = 44;
	private static final int CPU_LNGHT_WEB80 = 126;
	private static final int CPU_LNGHT_WEB144 = 168;
	private static final int EM_MED_LNGHT = 18;
	private static final int TMR_LNGHT_WEB80 = 32;
	private static final int TMR_LNGHT_WEB144 = 36;
	/**
	 * Bytes per event-log entry. lastLogEntry moves in steps of this size, and the area from
	 * LogAddr to IdxLogAddr (0x3C3A - 0x2FBA = 3200 bytes for the selected layout) holds 200 of
	 * them.
	 */
	private static final int LOG_LNGHT = 16;
	private static final int ZF01EEADDR = 16;
	private static final int ZR01EEADDR_WEB80 = 0x740;
	private static final int ZR01EEADDR_WEB144 = 0x12C0;
	private static final int[] ZR01EEADDR = { ZR01EEADDR_WEB80, ZR01EEADDR_WEB144 };
	private static final int SystemAddr_WEB80 = 0xE70;
	private static final int SystemAddr_WEB144 = 0x19F0;
	private static final int AREA1ADDR_WEB80 = 0xe80;
	private static final int AREA1ADDR_WEB144 = 0x1A00;
	private static final int[] AREA1ADDR = { AREA1ADDR_WEB80, AREA1ADDR_WEB144 };
	private static final int A4GruppoDAddr_WEB80 = 0xfb0;
	private static final int A4GruppoDAddr_WEB144 = 0x1B30;
	private static final int ExpAddr_WEB80 = 0xFC0;
	private static final int ExpAddr_WEB144 = 0x1B40;
	private static final int[] ExpAddr = { ExpAddr_WEB80, ExpAddr_WEB144 };
	private static final int AreeGruppiAddr_WEB80 = 0x11C0;
	private static final int AreeGruppiAddr_WEB144 = 0x2338;
	private static final int[] AreeGruppiAddr = { AreeGruppiAddr_WEB80, AreeGruppiAddr_WEB144 };
	private static final int Tast1_8Addr_WEB80 = 0x11C4;
	private static final int Tast1_8Addr_WEB144 = 0x233C;
	private static final int UserAddr_WEB80 = 0x1284;
	private static final int UserAddr_WEB144 = 0x23FC;
	private static final int[] UserAddr = { UserAddr_WEB80, UserAddr_WEB144 };
	private static final int InsAllAddr_WEB80 = 0x1484;
	private static final int InsAllAddr_WEB144 = 0x2BFC;
	private static final int[] InsAllAddr = { InsAllAddr_WEB80, InsAllAddr_WEB144 };
	private static final int RFTX_Addr_WEB80 = 0x148A;
	private static final int RFTX_Addr_WEB144 = 0x2C02;
	private static final int CPUAddr_WEB80 = 0x158A;
	private static final int CPUAddr_WEB144 = 0x2D62;
	private static final int[] CPUAddr = { CPUAddr_WEB80, CPUAddr_WEB144 };
	private static final int EmMedicaAddr_WEB80 = 0x1608;
	private static final int EmMedicaAddr_WEB144 = 0x2E0A;
	private static final int TmrAddr_WEB80 = 0x1698;
	private static final int TmrAddr_WEB144 = 0x2E9A;
	private static final int LogAddr_WEB80 = 0x1798;
	private static final int LogAddr_WEB144 = 0x2FBA;
	private static final int[] LogAddr = { LogAddr_WEB80, LogAddr_WEB144 };
	/**
	 * polling() reads two bytes here, low byte first, and takes them as the address of the newest
	 * log entry.
	 */
	private static final int IdxLogAddr_WEB80 = 0x2418;
	private static final int IdxLogAddr_WEB144 = 0x3C3A;
	private static final int[] IdxLogAddr = { IdxLogAddr_WEB80, IdxLogAddr_WEB144 };
	/**
	 * Indexed by group number 0-4 to build keys such as "a1.b.". The same letters select groups in
	 * commands, and 't' stands for the group named after the area itself.
	 */
	private static final char[] PREFIX_LETTERS = { 't', 'a', 'b', 'c', 'd' };

	/**
	 * Kind of target for a queued command. processCommand() picks it from the text before the
	 * first dot.
	 */
	private enum Cmd {
		GLOBAL, AREA, WIRED_ZONE, RADIO_ZONE, EXPANDER
	};

	/**
	 * Each message table holds English, Italian and French text at indexes 0, 1 and 2, and the
	 * language field picks the entry.
	 */
	private static final String[] ARMED = { "Armed - ", "Inserimento - ", "Insertion - " };
	private static final String[] DISARMED = { "Disarmed - ", "Disinserimento - ", "D\ufffdsarmant - " };
	private static final String[] KEYPAD = { "Keypad ", "Tastiera ", "Clavier " };
	private static final String[] CONCENTRATOR = { "Concentrator ", "Concentratore ", "Concentrateur " };
	private static final String[] QUICK_ARM = { "Quick arm", "Inserimento rapido", "Insertion rapide" };

	private static final String[] KEY_POINT = { "Key point ", "Punto chiave ", "Point cl\ufffd " };
	private static final String[] TIMER = { "Timer ", "Timer ", "Timer " };
	private static final String[] READER = { "Reader ", "Lettore ", "Lecteur " };
	private static final String[] SMS = { "SMS", "SMS", "SMS" };
	private static final String[] SOFTWARE = { "Software", "Software", "Software" };

	private static final String[] ALARM = { "Alarm - ", "Allarme - ", "Alarme - " };
	private static final String[] TAMPER = { "Tamper - ", "Manomissione - ", "Falsification - " };
	private static final String[] ROBBERY = { "Robbery - ", "Rapina - ", "Brigantage - " };

	private static final String[] TECHNICIAN = { "Technician - ", "Tecnico - ", "Technique - " };
	private static final String[] TECH_FAULT = { "Technical fault - ", "Guasto tecnico - ", "D\ufffdfectueux Technique - " };
	private static final String[] FIRE = { "Fire - ", "Incendio - ", "Feu - " };

	private static final String[] MEDICAL_EM = { "Medical emergency - ", "Emergenza medica - ", "M\ufffddicaux Urgence - " };
	private static final String[] FLOODING = { "Flooding - ", "Allagamento - ", "Inondation - " };
	private static final String[] COERCION = { "Coercion - ", "Coercizione - ", "Coercition - " };
	private static final String[] INTERFERENCE = { "RF interference", "Interferenza RF", "Ing\ufffdrence RF" };
	private static final String[] SUPERV = { "Radio zone supervision - ", "Supervisione zona radio - ", "Surveillance Zone Radio - " };
	private static final String[] NO_LINE = { "No line", "No rete", "No R\ufffdseau" };

	private static final String[] LOW_BATT = { "Low battery - ", "Batteria scarica - ", "Batterie D\ufffdcharger - " };
	private static final String[] MAINTENANCE = { "Maintenance", "Manutenzione", "Entretien" };
	private static final String[] SYSTEM = { "System", "Sistema", "Syst\ufffdme" };
	private static final String[] PSTN_FAULT = { "PSTN fault", "Anomalia PSTN", "Anomalie PSTN" };
	private static final String[] GSM_FAULT = { "GSM fault", "Anomalia GSM", "Anomalie GSM" };
	private static final String[] GSM_CREDIT = { "GSM credit", "Credito GSM", "Cr\ufffddit GSM" };

	private static final String[] RESET_CPU = { "CPU reset", "Reset CPU", "Reset CPU" };
	private static final String[] ADDR_ERROR = { "Address error", "Errore indirizzo", "Erreur Adresse" };
	private String serverName;
	private String commPort;
	/**
	 * Queue of command strings of the form id=value. The monitor loop blocks on it for up to
	 * pollinterval between polls.
	 */
	private ArrayBlockingQueue<String> ioqtx;
	private int language;
	private boolean guiSupport = true;
	/**
	 * Chooses between event-firing and silent writes in ioWrite(). It stays false during the
	 * startup load unless startupevents=true, and monitor() sets it to true once the first poll is
	 * done.
	 */
	private boolean genEvents = false;
	/**
	 * Milliseconds to wait for a command before the next status poll.
	 */
	private long pollinterval = 1000;
	private int panel_version = 1;
	private HashMap<Integer, WiredZone> wiredZones = new HashMap<Integer, WiredZone>();
	private HashMap<Integer, RadioZone> radioZones = new HashMap<Integer, RadioZone>();
	private HashMap<Integer, Area> areas = new HashMap<Integer, Area>(4);
	private HashMap<Integer, User> users = new HashMap<Integer, User>();
	private HashMap<Integer, Expander> expanders = new HashMap<Integer, Expander>();
	private String[] cpuOutNames = new String[3];
	/**
	 * Used as-is with no addCRC(): its last byte already equals the sum of bytes 1 and 2 (0x53 +
	 * 0x00 = 0x53).
	 */
	private final static byte[] STATUS_REQ = { (byte) 0x40, (byte) 0x53, 0x00, (byte) 0x53 };
	/**
	 * Shared by every EEPROM read. Byte 2 holds the address low byte, byte 3 the high byte, byte 4
	 * the length and byte 5 the checksum. A reply is length + 6 bytes long, and its data starts at
	 * index 5.
	 */
	private final byte[] EEPROM_READ_REQ = { (byte) 0x40, (byte) 0x52, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Byte 4 holds the group mask and byte 6 holds 0xFF to arm or 0 to disarm. The address goes in
	 * bytes 2-3, as for reads.
	 */
	private final byte[] GROUP_SET_ARMED = { (byte) 0x40, (byte) 0x4D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Byte 5 is preset to 0x80 and byte 7 carries 0xFF or 0. Byte 4 stays 0, so the expected reply
	 * is 6 bytes.
	 */
	private final byte[] ZONE_SET_BYPASSED = { (byte) 0x40, (byte) 0x4D, 0x00, 0x00, 0x00, (byte) 0x80, 0x00, 0x00, 0x00 };
	/**
	 * Byte 7 carries the output number and byte 8 the value 1 or 0. All other bytes before the
	 * checksum stay fixed.
	 */
	private final byte[] OUTPUT_SET = { (byte) 0x40, (byte) 0x57, 0x06, 0x00, 0x04, 0x05, 0x09, 0x00, 0x00, 0x00 };
	/**
	 * -2 never equals a decoded value, so the first poll publishes every item. For battery, tamper
	 * and supervision, -1 later means "no fault" so that it differs from any source byte.
	 */
	private int exitDelay = -2;
	private int gsmFault = -2, pstnFault = -2, lineFault = -2, rfi = -2, batteryFault = -2, tamper = -2;
	private int coercion = -2;
	private int supervision = -2;
	private int lowCredit = -2;
	private int output1 = -2, output2 = -2, output3 = -2;
	private int sys_alarm = -2, sys_alarm_mem = -2, sys_armed = -2;
	/**
	 * EEPROM address of the last log entry handled. It is saved as the userBase variable
	 * _tlab.<server>.lastlogentry!, so a restart resumes after it.
	 */
	private int lastLogEntry;
	private long logTime;

	/**
	 * Serves one server for the whole of its life and returns only after publishing the offline
	 * state. The heartbeat advances only when all commands and the poll in one pass succeed, so it
	 * ages while the panel stops answering even though the loop keeps running.
	 */
	void monitor(int server, ioMonitor m) {
		SystemState.ioServersInitializedSet(server, false);
		// server parameters
		serverName = Configuration.ioServersName.elementAt(server);
		commPort = Configuration.ioServersComm.elementAt(server);
		ioqtx = Configuration.ioQueueTx.elementAt(server);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		// Options are comma-separated. A bare name such as "gui" counts as gui=true, and unknown
		// names are ignored without a message.
		String[] options = Configuration.ioServersOptions.elementAt(server).split(",");
		for (int i = 0; i < options.length; i++) {
			String[] pair = options[i].split("=");
			// An item made only of '=' splits into an empty array and is skipped.
			if (pair.length < 1)
				continue;
			String param = pair[0].trim().toLowerCase();
			String value = (pair.length == 1) ? "true" : pair[1].trim().toLowerCase();
			if (param.equalsIgnoreCase("gui")) {
				if (value.equalsIgnoreCase("true")) {
					guiSupport = true;
				} else if (value.equalsIgnoreCase("false")) {
					guiSupport = false;
				} else {
					raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
				}
			} else if (param.equalsIgnoreCase("startupevents")) {
				if (value.equalsIgnoreCase("true")) {
					genEvents = true;
				} else if (value.equalsIgnoreCase("false")) {
					genEvents = false;
				} else {
					raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - startupevents ignored");
				}
			} else if (param.equalsIgnoreCase("pollinterval")) {
				try {
					int itvl = Integer.parseInt(value);
					if (itvl < 1) {
						throw new Exception();
					}
					// The option is given in seconds, so pollinterval=5 becomes 5000 ms. Zero,
					// negative or non-numeric values throw, and the previous interval stays.
					pollinterval = itvl * 1000;
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
				}
			}
		}
		// Any value other than 1 or 2 falls back to index 0, the English texts.
		switch (Configuration.language) {
		case 1:
			language = 1;
			break;// IT
		case 2:
			language = 2;
			break;// FR
		default:
			language = 0;
			break;
		}

		// user event
		try {
			// A failing user hook is only logged, so startup continues.
			userCode.IOStartupEvent(server);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + server + ") - " + e);
		}

		// run event
		if (server > 0)
			events.eventsExec("IOSTART" + server, 0, 0, null);
		else
			events.eventsExec("IOSTART", 0, 0, null);
		// An event named after the server is fired as well as the numbered one (or the plain one
		// for server 0).
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		// register plugin
		if (guiSupport)
			PluginsWrapper.register(serverName, 29, this);
		// Any exception, including a failed init() or an interrupted queue wait, leaves the loop
		// and falls through to the offline section.
		try {
			m.heartbeat = System.currentTimeMillis();
			init();
			// The first poll publishes the initial state with genEvents as the options set it. Its
			// result seeds ok for the first heartbeat decision.
			boolean ok = polling();
			SystemState.ioServersInitializedSet(server, true);
			ioWrite(true, "connection", "online");
			uiSet("log", "RALDABEX ONLINE");
			Logger.log(Logger.Mode.SECURITY, "RALDABEX ONLINE", serverName);
			// From here on every change fires events, whatever startupevents said.
			genEvents = true;
			String cmd = null;
			while (!m.quit) {
				// After the first command arrives, everything already queued is sent back-to-back
				// before the next status poll.
				if ((cmd = ioqtx.poll(pollinterval, TimeUnit.MILLISECONDS)) != null) {
					do {
						if (!processCommand(cmd))
							ok = false;
					} while ((cmd = ioqtx.poll()) != null);
				}
				if (!polling())
					ok = false;
				uiUpdate();
				if (ok)
					m.heartbeat = System.currentTimeMillis();
				// ok starts each pass as true, so one failure affects only that pass's heartbeat.
				ok = true;
			}
		} catch (Exception e) {
			Logger.log(Logger.Mode.ERROR, "ioMonitor - Exception - " + e.getLocalizedMessage(), serverName);
		}

		/* exit section */
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioServersInitializedSet(server, false);
		ioWrite(true, "connection", "offline");
		uiSet("log", "RALDABEX OFFLINE");
		Logger.log(Logger.Mode.SECURITY, "RALDABEX OFFLINE", serverName);
	}

	/**
	 * Reads the configuration in a fixed order. Any failed read aborts with one wrapped exception,
	 * which makes monitor() skip its loop. Each section sets byte 4 of the shared request itself,
	 * so moving a loop would change the length it reads.
	 */
	private void init() throws Exception {
		try {
			// Set once for both zone loops, because wired and radio records share the 46-byte
			// layout.
			EEPROM_READ_REQ[4] = ZN_STRCT_LNGHT;
			for (int i = 0; i < NUM_ZF[panel_version]; i++) {
				int addr = (ZF01EEADDR + (i * ZN_STRCT_LNGHT));
				// The address is split low byte first. For example, 0x12C0 gives byte 2 = 0xC0 and
				// byte 3 = 0x12.
				EEPROM_READ_REQ[3] = (byte) ((addr >>> 8) & 0xFF);
				EEPROM_READ_REQ[2] = (byte) (addr & 0xFF);
				addCRC(EEPROM_READ_REQ);
				// Expects 46 + 6 = 52 bytes. A missing or bad reply aborts the whole init.
				byte[] resp = send(EEPROM_READ_REQ, EEPROM_READ_REQ[4] + 6);
				if (resp == null)
					throw new Exception("wired zone " + i + " status request fail");
				processWiredZone(i + 1, resp);
			}
			for (int i = 0; i < NUM_ZR; i++) {
				int addr = (ZR01EEADDR[panel_version] + (i * ZN_STRCT_LNGHT));
				EEPROM_READ_REQ[3] = (byte) ((addr >>> 8) & 0xFF);
				EEPROM_READ_REQ[2] = (byte) (addr & 0xFF);
				addCRC(EEPROM_READ_REQ);
				byte[] resp = send(EEPROM_READ_REQ, EEPROM_READ_REQ[4] + 6);
				if (resp == null)
					throw new Exception("radio zone " + i + " status request fail");
				processRadioZone(i + 1, resp);
			}
			// Each of the four areas has one status byte. Its low five bits (mask 31) say which
			// groups exist, and an area with none gets no Area object.
			for (int i = 0; i < 4; i++) {
				EEPROM_READ_REQ[4] = 1;
				int addr = AreeGruppiAddr[panel_version] + i;
				EEPROM_READ_REQ[3] = (byte) ((addr >>> 8) & 0xFF);
				EEPROM_READ_REQ[2] = (byte) (addr & 0xFF);
				addCRC(EEPROM_READ_REQ);
				byte[] resp = send(EEPROM_READ_REQ, EEPROM_READ_REQ[4] + 6);
				if (resp == null)
					throw new Exception("Area " + i + " status request fail");
				if ((resp[5] & 31) > 0) {
					// Five 16-byte names per area make an 80-byte read, so area 2 starts 80 bytes
					// after area 1.
					EEPROM_READ_REQ[4] = NOME_LNGHT * 5;
					int nameAddr = (AREA1ADDR[panel_version] + (i * NOME_LNGHT * 5));
					EEPROM_READ_REQ[3] = (byte) ((nameAddr >>> 8) & 0xFF);
					EEPROM_READ_REQ[2] = (byte) (nameAddr & 0xFF);
					addCRC(EEPROM_READ_REQ);
					byte[] nameResp = send(EEPROM_READ_REQ, EEPROM_READ_REQ[4] + 6);
					if (nameResp == null)
						throw new Exception("Area " + i + " name request fail");
					processArea(i + 1, resp[5], nameResp);
				}
			}
			// The byte one past the start of each expander record decides presence: zero means the
			// expander is absent.
			for (int i = 0; i < NUM_EXP[panel_version]; i++) {
				EEPROM_READ_REQ[4] = 1;
				int addr = ExpAddr[panel_version] + (i * EXP_LNGHT[panel_version]) + 1;
				EEPROM_READ_REQ[3] = (byte) ((addr >>> 8) & 0xFF);
				EEPROM_READ_REQ[2] = (byte) (addr & 0xFF);
				addCRC(EEPROM_READ_REQ);
				byte[] resp = send(EEPROM_READ_REQ, EEPROM_READ_REQ[4] + 6);
				if (resp == null)
					throw new Exception("expander " + i + " status request fail");
				if (resp[5] != 0) {
					EEPROM_READ_REQ[4] = NOME_LNGHT;
					byte[][] namesResp = new byte[3][];
					for (int o = 0; o < 3; o++) {
						// Output names follow that byte at OUTLNGHT steps. With the selected
						// layout, output 2 starts at addr + 1 + 56.
						int nameAddr = addr + 1 + (o * OUTLNGHT[panel_version]);
						EEPROM_READ_REQ[3] = (byte) ((nameAddr >>> 8) & 0xFF);
						EEPROM_READ_REQ[2] = (byte) (nameAddr & 0xFF);
						addCRC(EEPROM_READ_REQ);
						namesResp[o] = send(EEPROM_READ_REQ, EEPROM_READ_REQ[4] + 6);
					}
					processExpander(i + 1, namesResp);
				}
			}
			EEPROM_READ_REQ[4] = USR_LNGHT;
			for (int i = 0; i < NUM_USR[panel_version]; i++) {
				// User records are 32 bytes apart, so user 3 starts 64 bytes after UserAddr.
				int addr = (UserAddr[panel_version] + (i * EEPROM_READ_REQ[4]));
				EEPROM_READ_REQ[3] = (byte) ((addr >>> 8) & 0xFF);
				EEPROM_READ_REQ[2] = (byte) (addr & 0xFF);
				addCRC(EEPROM_READ_REQ);
				byte[] resp = send(EEPROM_READ_REQ, EEPROM_READ_REQ[4] + 6);
				if (resp == null)
					throw new Exception("user " + i + " status request fail");
				processUser(i + 1, resp);
			}
			// A whole 56-byte output record is read, but processCPUOut() uses only its first 16
			// bytes as the name.
			EEPROM_READ_REQ[4] = (byte) OUTLNGHT[panel_version];
			for (int i = 0; i < 3; i++) {
				int addr = CPUAddr[panel_version] + (i * OUTLNGHT[panel_version]);
				EEPROM_READ_REQ[3] = (byte) ((addr >>> 8) & 0xFF);
				EEPROM_READ_REQ[2] = (byte) (addr & 0xFF);
				addCRC(EEPROM_READ_REQ);
				byte[] resp = send(EEPROM_READ_REQ, EEPROM_READ_REQ[4] + 6);
				if (resp == null)
					throw new Exception("CPU out " + i + " status request fail");
				processCPUOut(i, resp);
			}
			// A missing, unparsable or too-small saved address restarts one entry before LogAddr,
			// so the first readLogEntry() reads the entry at LogAddr itself.
			String savedIndex = userBase.varGet("_tlab." + serverName + ".lastlogentry!");
			try {
				lastLogEntry = Integer.parseInt(savedIndex);
				if (lastLogEntry < (LogAddr[panel_version] - LOG_LNGHT)) {
					lastLogEntry = LogAddr[panel_version] - LOG_LNGHT;
				}
			} catch (Exception e) {
				lastLogEntry = LogAddr[panel_version] - LOG_LNGHT;
			}
		} catch (Exception e) {
			throw new Exception("Initialization error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Each of the three replies gives a 16-character name from bytes 5-20, one char per byte,
	 * published as outputs 1-3.
	 */
	private void processExpander(int index, byte[][] data) {
		Expander e = new Expander(index);
		for (int i = 0; i < 3; i++) {
			StringBuffer name = new StringBuffer();
			for (int c = 5; c < 21; c++)
				name.append((char) data[i][c]);
			e.setOutputName(i + 1, name.toString());
		}
		expanders.put(index, e);
	}

	/**
	 * index runs from 0 to 2 and is published as out1.name to out3.name.
	 */
	private void processCPUOut(int index, byte[] data) {
		StringBuffer name = new StringBuffer();
		for (int c = 5; c < 21; c++)
			name.append((char) data[c]);
		cpuOutNames[index] = name.toString();
		ioWrite(genEvents, "out" + (index + 1) + ".name", name.toString());
	}

	/**
	 * Bit 7 of response byte 31 (record byte 26) marks a defined user. Undefined users get no map
	 * entry, so userName() returns null for them.
	 */
	private void processUser(int index, byte[] data) {
		if ((data[31] & 0x80) == 0x80) {
			StringBuffer name = new StringBuffer();
			for (int i = 5; i < 21; i++)
				name.append((char) data[i]);
			users.put(index, new User(index, name.toString()));
		}
	}

	/**
	 * Group 0 reuses the area name. Groups 1-4 take the following 16-byte slices, so the five
	 * names sit at response offsets 5, 21, 37, 53 and 69. Bits 0-4 of groupsData decide which
	 * groups are created.
	 */
	private void processArea(int index, byte groupsData, byte[] nameData) {
		StringBuffer areaName = new StringBuffer();
		for (int i = 5; i < 21; i++)
			areaName.append((char) nameData[i]);
		Area a = new Area(index, areaName.toString());
		areas.put(index, a);
		if ((groupsData & 1) == 1) {
			a.addGroup(0, areaName.toString());
		}
		if (((groupsData >>> 1) & 1) == 1) {
			StringBuffer name = new StringBuffer();
			for (int i = 21; i < 37; i++)
				name.append((char) nameData[i]);
			a.addGroup(1, name.toString());
		}
		if (((groupsData >>> 2) & 1) == 1) {
			StringBuffer name = new StringBuffer();
			for (int i = 37; i < 53; i++)
				name.append((char) nameData[i]);
			a.addGroup(2, name.toString());
		}
		if (((groupsData >>> 3) & 1) == 1) {
			StringBuffer name = new StringBuffer();
			for (int i = 53; i < 69; i++)
				name.append((char) nameData[i]);
			a.addGroup(3, name.toString());
		}
		if (((groupsData >>> 4) & 1) == 1) {
			StringBuffer name = new StringBuffer();
			for (int i = 69; i < 85; i++)
				name.append((char) nameData[i]);
			a.addGroup(4, name.toString());
		}
	}

	/**
	 * Bit 7 of response byte 27 (record byte 22) marks an enabled zone. A disabled zone gets no
	 * object, so polling() skips it.
	 */
	private void processWiredZone(int index, byte[] data) {
		if ((data[27] & 0x80) == 0x80) {
			StringBuffer name = new StringBuffer();
			for (int i = 5; i < 21; i++)
				name.append((char) data[i]);
			wiredZones.put(index, new WiredZone(index, name.toString()));
		}
	}

	/**
	 * A radio zone has a second 16-byte name at response bytes 31-46, which log entries use when
	 * their byte 19 is 16.
	 */
	private void processRadioZone(int index, byte[] data) {
		if ((data[27] & 0x80) == 0x80) {
			StringBuffer name = new StringBuffer();
			for (int i = 5; i < 21; i++)
				name.append((char) data[i]);
			StringBuffer extName = new StringBuffer();
			for (int i = 31; i < 47; i++)
				extName.append((char) data[i]);
			radioZones.put(index, new RadioZone(index, name.toString(), extName.toString()));
		}
	}

	/**
	 * Everything before the last dot becomes an I/O name under this server and the rest its value.
	 * For example, "a1.t.armed.1" sets <server>.a1.t.armed to "1". It returns "" on success or
	 * when GUI support is off, and null when the id has no dot or the write throws.
	 */
	public String keypad(String id) {
		if (!guiSupport)
			return "";
		Logger.log(Logger.Mode.VERBOSE, "keypad - processing command: " + id, serverName);
		try {
			int val_idx = id.lastIndexOf('.');
			// get full name
			String name = id.substring(0, val_idx);
			// get value
			String value = id.substring(val_idx + 1);
			SystemState.ioSet(serverName + "." + name, value);
		} catch (Exception e) {
			Logger.log(Logger.Mode.ERROR, "keypad - error processing command '" + id + "': " + e.getLocalizedMessage(), serverName);
			return null;
		}
		return "";
	}

	/**
	 * Publishes the 170-byte status frame value by value, then catches up on the event log. The
	 * log is read even when the status read failed, and the result is false if either read failed.
	 */
	private boolean polling() {
		boolean ok = true;
		byte[] resp = send(STATUS_REQ, 170);
		if (resp != null) {
			for (WiredZone z : wiredZones.values())
				z.setStatus(resp[z.index + 2]);
			for (RadioZone z : radioZones.values())
				z.setStatus(resp[z.index + NUM_ZF[panel_version] + 2]);
			for (Area a : areas.values())
				a.setStatus(resp[a.index + 146]);
			int del = (int) resp[152] & 0xff;
			if (exitDelay != del) {
				exitDelay = del;
				ioWrite(genEvents, "exit.delay", "" + exitDelay);
			}
			// The bits of byte 153 are, from bit 0 up: GSM, PSTN, line, battery, tamper, coercion,
			// RF interference and supervision.
			int gsm = resp[153] & 1;
			if (gsmFault != gsm) {
				gsmFault = gsm;
				ioWrite(genEvents, "gsm.fault", "" + gsmFault);
			}
			int pstn = (resp[153] >>> 1) & 1;
			if (pstnFault != pstn) {
				pstnFault = pstn;
				ioWrite(genEvents, "pstn.fault", "" + pstnFault);
			}
			int line = (resp[153] >>> 2) & 1;
			if (lineFault != line) {
				lineFault = line;
				ioWrite(genEvents, "line.fault", "" + lineFault);
			}
			// When bit 3 is set, byte 155 names the source. Values 104-143 map to radio zones 1-40
			// (110 gives "rz7") and 255 gives "p". Other values are stored but not published.
			int batt = (resp[153] >>> 3) & 1;
			if (batt == 0) {
				if (batteryFault != -1) {
					batteryFault = -1;
					ioWrite(genEvents, "battery.fault", "0");
				}
			} else {
				batt = (int) resp[155] & 0xff;
				if (batteryFault != batt) {
					batteryFault = batt;
					if (batteryFault >= 104 && batteryFault <= 143)
						ioWrite(genEvents, "battery.fault", "rz" + (batteryFault - 103));
					else if (batteryFault == 255)
						ioWrite(genEvents, "battery.fault", "p");
				}
			}
			// Byte 156 names the tamper source. 144-151 give k1-k8, 152-163 give e1-e12, 164-171
			// give r1-r8 and 255 gives p, so 155 is published as "e4".
			int tamp = (resp[153] >>> 4) & 1;
			if (tamp == 0) {
				if (tamper != -1) {
					tamper = -1;
					ioWrite(genEvents, "tamper", "0");
				}
			} else {
				tamp = (int) resp[156] & 0xff;
				if (tamper != tamp) {
					tamper = tamp;
					if (tamper >= 144 && tamper <= 151)
						ioWrite(genEvents, "tamper", "k" + (tamper - 143));
					else if (tamper >= 152 && tamper <= 163)
						ioWrite(genEvents, "tamper", "e" + (tamper - 151));
					else if (tamper >= 164 && tamper <= 171)
						ioWrite(genEvents, "tamper", "r" + (tamper - 163));
					else if (tamper == 255)
						ioWrite(genEvents, "tamper", "p");
				}
			}
			// The published value is 0 when clear, otherwise byte 154 plus 1, so a raw 0 is
			// published as 1.
			int coer = (resp[153] >>> 5) & 1;
			if (coer == 1)
				coer = ((int) resp[154] & 0xFF) + 1;
			if (coercion != coer) {
				coercion = coer;
				ioWrite(genEvents, "coercion", "" + coercion);
			}
			int rf = (resp[153] >>> 6) & 1;
			if (rfi != rf) {
				rfi = rf;
				ioWrite(genEvents, "rfi", "" + rfi);
			}
			// Only sources 104-143 are published, as rz1-rz40. Other source values are stored
			// silently.
			int sup = (resp[153] >>> 7) & 1;
			if (sup == 0) {
				if (supervision != -1) {
					supervision = -1;
					ioWrite(genEvents, "supervision", "0");
				}
			} else {
				sup = (int) resp[157] & 0xff;
				if (supervision != sup) {
					supervision = sup;
					if (supervision >= 104 && supervision <= 143)
						ioWrite(genEvents, "supervision", "rz" + (supervision - 103));
				}
			}
			int cred = (resp[158] & 1);
			if (lowCredit != cred) {
				lowCredit = cred;
				ioWrite(genEvents, "credit.low", "" + lowCredit);
			}
			// Bits 0-2 of byte 159 are the three CPU outputs.
			int out1 = (resp[159] & 1);
			if (output1 != out1) {
				output1 = out1;
				ioWrite(genEvents, "out1", "" + output1);
			}
			int out2 = ((resp[159] >>> 1) & 1);
			if (output2 != out2) {
				output2 = out2;
				ioWrite(genEvents, "out2", "" + output2);
			}
			int out3 = ((resp[159] >>> 2) & 1);
			if (output3 != out3) {
				output3 = out3;
				ioWrite(genEvents, "out3", "" + output3);
			}
			// Bytes 161-166 each hold two expanders, low nibble first, for expander b*2 + n + 1.
			// The high nibble of byte 163 is expander 6, and nibble bits 0-2 are its outputs 1-3.
			for (int b = 0; b < 6; b++) {
				for (int n = 0; n < 2; n++) {
					int st = (resp[161 + b] >>> (n * 4)) & 0xF;
					Expander e = expanders.get((b * 2) + n + 1);
					if (e != null)
						e.setOutputsStatus((st & 1), (st >>> 1 & 1), (st >>> 2 & 1));
				}
			}
		} else {
			ok = false;
		}
		// Reuses the shared read request for the two-byte log index, overwriting whatever length
		// and address were last set.
		EEPROM_READ_REQ[4] = 2;
		EEPROM_READ_REQ[3] = (byte) ((IdxLogAddr[panel_version] >>> 8) & 0xFF);
		EEPROM_READ_REQ[2] = (byte) (IdxLogAddr[panel_version] & 0xFF);
		addCRC(EEPROM_READ_REQ);
		resp = send(EEPROM_READ_REQ, EEPROM_READ_REQ[4] + 6);
		if (resp != null) {
			// Low byte first. For example, bytes 0x3A, 0x2C give 0x2C3A.
			int le = (((int) resp[6] & 0xFF) << 8) + ((int) resp[5] & 0xFF);
			// A newest address below the one last handled means the log wrapped. The code reads on
			// up to the entry at IdxLogAddr - 16, restarts just before LogAddr, saves that
			// address, and then reads forward to the new index.
			if (le < lastLogEntry) {
				while (lastLogEntry < IdxLogAddr[panel_version] - LOG_LNGHT) {
					// A failed entry leaves ok false but does not stop the loop, because
					// readLogEntry() has already advanced lastLogEntry.
					if (!readLogEntry())
						ok = false;
				}
				lastLogEntry = LogAddr[panel_version] - LOG_LNGHT;
				userBase.varSet("_tlab." + serverName + ".lastlogentry!", "" + lastLogEntry);
			}
			while (lastLogEntry < le) {
				if (!readLogEntry())
					ok = false;
			}
		} else {
			ok = false;
		}
		return ok;
	}

	/**
	 * Advances and saves the address before reading, so an entry that fails all four tries is
	 * skipped and never read again.
	 */
	private boolean readLogEntry() {
		boolean ok = true;
		// For example, 0x2FAA becomes 0x2FBA, the first entry of the selected log area.
		lastLogEntry += LOG_LNGHT;
		userBase.varSet("_tlab." + serverName + ".lastlogentry!", "" + lastLogEntry);
		EEPROM_READ_REQ[4] = LOG_LNGHT;
		EEPROM_READ_REQ[3] = (byte) ((lastLogEntry >>> 8) & 0xFF);
		EEPROM_READ_REQ[2] = (byte) (lastLogEntry & 0xFF);
		addCRC(EEPROM_READ_REQ);
		int att = 0;
		do {
			byte[] resp = send(EEPROM_READ_REQ, EEPROM_READ_REQ[4] + 6);
			if (resp != null) {
				processLogEntry(resp);
				ok = true;
			} else {
				ok = false;
				att++;
			}
		} while (!ok && att < 4);
		return ok;
	}

	/**
	 * Decodes one 16-byte entry held at response bytes 5-20. Byte 5 is the event type, the bytes
	 * after it are details, and the position of the timestamp depends on the type.
	 */
	private void processLogEntry(byte[] log) {
		StringBuffer date = new StringBuffer();
		StringBuffer e = new StringBuffer();
		int hour, min, day, month, year;
		// Types 0 and 1 keep the time at bytes 15-20, types 32 and 33 at 11-16, and all others at
		// 7-12. The two year bytes are low byte first.
		if (log[5] == 0 || log[5] == 1) {
			hour = (int) log[15] & 0xff;
			min = (int) log[16] & 0xff;
			day = (int) log[17] & 0xff;
			month = (int) log[18] & 0xff;
			year = (((int) log[20] & 0xff) << 8) + ((int) log[19] & 0xff);
		} else if (log[5] == 32 || log[5] == 33) {
			hour = (int) log[11] & 0xff;
			min = (int) log[12] & 0xff;
			day = (int) log[13] & 0xff;
			month = (int) log[14] & 0xff;
			year = (((int) log[16] & 0xff) << 8) + ((int) log[15] & 0xff);
		} else {
			hour = (int) log[7] & 0xff;
			min = (int) log[8] & 0xff;
			day = (int) log[9] & 0xff;
			month = (int) log[10] & 0xff;
			year = (((int) log[12] & 0xff) << 8) + ((int) log[11] & 0xff);
		}
		date.append(year).append("/").append(month).append("/").append(day).append(" ").append(hour).append(":").append(min).append(" ");
		if (log[5] == 0 || log[5] == 1) {
			if (log[5] == 0) {
				e.append(ARMED[language]);
			} else {
				e.append(DISARMED[language]);
			}
			// Byte 7 names the source: 0 keypad, 1 key point, 2 timer, 4 reader, 8 SMS, 16
			// software. Keypad and reader numbers come from byte 8 plus 1.
			if (log[7] == 0) {
				e.append(KEYPAD[language]).append(((int) log[8] & 0xff) + 1).append(", ");
				// 0xFF (read as -1) means quick arm, and 0-63 is a 0-based user index. Other
				// negative values add no text.
				if (log[6] == -1)
					e.append(QUICK_ARM[language]);
				else if (log[6] < 64)
					e.append(userName(((int) log[6] & 0xff) + 1));
			} else if (log[7] == 1) {
				e.append(KEY_POINT[language]).append(((int) log[6] & 0xff) + 1);
			} else if (log[7] == 2) {
				e.append(TIMER[language]).append(((int) log[6] & 0xff) + 1);
			} else if (log[7] == 4) {
				e.append(READER[language]).append(((int) log[8] & 0xff) + 1).append(", ");
				e.append(userName(((int) log[6] & 0xff) + 1));
			} else if (log[7] == 8) {
				e.append(SMS[language]).append(", ");
				e.append(userName(((int) log[6] & 0xff) + 1));
			} else if (log[7] == 16) {
				e.append(SOFTWARE[language]);
			}
			e.append(",");
			// Area n's group bits come from log[8 + n]: bits 0-4 print T, A, B, C and D, so 0x03
			// prints "[TA]". Areas appear in HashMap order.
			for (Area a : areas.values()) {
				e.append(" ").append(a.name).append("[");
				byte as = log[8 + a.index];
				if ((as & 1) == 1)
					e.append("T");
				if (((as >>> 1) & 1) == 1)
					e.append("A");
				if (((as >>> 2) & 1) == 1)
					e.append("B");
				if (((as >>> 3) & 1) == 1)
					e.append("C");
				if (((as >>> 4) & 1) == 1)
					e.append("D");
				e.append("]");
			}
		} else if (log[5] >= 2 && log[5] <= 9) {
			if (log[5] == 2) {
				e.append(ALARM[language]);
			} else if (log[5] == 3) {
				e.append(TAMPER[language]);
			} else if (log[5] == 4) {
				e.append(ROBBERY[language]);
			} else if (log[5] == 5) {
				e.append(TECHNICIAN[language]);
			} else if (log[5] == 6) {
				e.append(TECH_FAULT[language]);
			} else if (log[5] == 7) {
				e.append(FIRE[language]);
			} else if (log[5] == 8) {
				e.append(MEDICAL_EM[language]);
			} else if (log[5] == 9) {
				e.append(FLOODING[language]);
			}
			// The index is 1-based. Values above NUM_ZF are radio zones: log[6] = 110 gives 111,
			// which is radio zone 7. In that case byte 19 equal to 16 picks the zone's second
			// name.
			int idx = ((int) log[6] & 0xff) + 1;
			String zName;
			if (idx <= NUM_ZF[panel_version]) {
				WiredZone z = wiredZones.get(idx);
				zName = z != null ? z.name : null;
			} else {
				RadioZone z = radioZones.get(idx - NUM_ZF[panel_version]);
				if (z == null)
					zName = null;
				else if (log[19] == 16)
					zName = z.extName;
				else
					zName = z.name;
			}
			e.append(zName);
		} else if (log[5] == 10) {
			e.append(COERCION[language]);
			e.append(userName(((int) log[6] & 0xff) + 1));
		} else if (log[5] == 11) {
			e.append(INTERFERENCE[language]);
		} else if (log[5] == 12) {
			e.append(SUPERV[language]);
			int idx = ((int) log[6] & 0xff) + 1;
			String zName;
			if (idx <= NUM_ZF[panel_version]) {
				WiredZone z = wiredZones.get(idx);
				zName = z != null ? z.name : null;
			} else {
				RadioZone z = radioZones.get(idx - NUM_ZF[panel_version]);
				if (z == null)
					zName = null;
				else if (log[19] == 16)
					zName = z.extName;
				else
					zName = z.name;
			}
			e.append(zName);
		} else if (log[5] == 13) {
			e.append(NO_LINE[language]);
		} else if (log[5] == 14) {
			e.append(LOW_BATT[language]);
			// 0xFF means the system itself. Otherwise the same offset as above gives a radio zone.
			if (log[6] == -1)
				e.append(SYSTEM[language]);
			else {
				RadioZone z = radioZones.get(((int) log[6] & 0xff) + 1 - NUM_ZF[panel_version]);
				e.append(z != null ? z.name : null);
			}
		} else if (log[5] == 15) {
			e.append(MAINTENANCE[language]);
		} else if (log[5] == 16) {
			e.append(TAMPER[language]);
			// 0xFF means the system, 0-7 keypads and 8-19 concentrators. The printed number is the
			// raw value plus 1, so concentrator value 8 prints as 9.
			if (log[6] == -1)
				e.append(SYSTEM[language]);
			else if (log[6] < 8)
				e.append(KEYPAD[language]).append(((int) log[6] & 0xff) + 1);
			else if (log[6] >= 8 && log[6] < 20)
				e.append(CONCENTRATOR[language]).append(((int) log[6] & 0xff) + 1);
			else
				e.append(READER[language]).append(((int) log[6] & 0xff) + 1);
		} else if (log[5] == 17) {
			e.append(PSTN_FAULT[language]);
		} else if (log[5] == 18) {
			e.append(GSM_FAULT[language]);
		} else if (log[5] == 19) {
			e.append(GSM_CREDIT[language]);
		} else if (log[5] == 32) {
			e.append(RESET_CPU[language]);
		} else if (log[5] == 33) {
			e.append(ADDR_ERROR[language]);
		}
		// The GUI gets only the event text. The timestamp from the entry is prepended just for the
		// security log.
		uiSet("log", e.toString());
		Logger.log(Logger.Mode.SECURITY, date.append(e).toString(), serverName);
	}

	/**
	 * Returns null for an index with no defined user, and the caller's append then prints "null".
	 */
	private String userName(int index) {
		User u = users.get(index);
		return u != null ? u.name : null;
	}

	/**
	 * Returns null on a short write, a reply of any length other than respLen, or a checksum
	 * mismatch, and callers treat null as a failed exchange.
	 */
	private byte[] send(byte[] data, int respLen) {
		util.readComm(commPort, 0);
		if (util.writeCommBytes(commPort, data) != data.length) {
			return null;
		}
		byte[] resp = util.readCommBytes(commPort, respLen);
		if (resp == null || resp.length != respLen || !checkCRC(resp)) {
			return null;
		}
		return resp;
	}

	/**
	 * Examples: "out2=1" is a global output, "a1.t.armed=1" an area group, "wz5.bypassed=0" and
	 * "rz3.bypassed=1" zones, and "e2.out3=1" an expander output. A missing '=' or a bad number is
	 * logged and returns false, which withholds that pass's heartbeat.
	 */
	private boolean processCommand(String cmd) {
		Logger.log(Logger.Mode.VERBOSE, "commandExecutor - processing command: " + cmd, serverName);
		cmd = cmd.toLowerCase();
		try {
			String[] id_val = cmd.split("=");
			String id = id_val[0], val = id_val[1];
			int dot = id.indexOf('.');
			if (dot == -1) { // global output command
				return commandExecutor(cmd, Cmd.GLOBAL, 0, '\0', id, val);
			} else {
				String prefix = id.substring(0, dot), func = id.substring(dot + 1);
				if (prefix.startsWith("a")) {
					// Every 'a' is removed, so "a12" parses as area 12.
					int a = Integer.parseInt(prefix.replace("a", ""));
					char g = func.charAt(0);
					// Drops the group letter and its dot, so "t.armed" leaves "armed".
					func = func.substring(2);
					return commandExecutor(cmd, Cmd.AREA, a, g, func, val);
				} else if (prefix.startsWith("wz")) {
					int z = Integer.parseInt(prefix.replace("wz", ""));
					return commandExecutor(cmd, Cmd.WIRED_ZONE, z, '\0', func, val);
				} else if (prefix.startsWith("rz")) {
					int z = Integer.parseInt(prefix.replace("rz", ""));
					return commandExecutor(cmd, Cmd.RADIO_ZONE, z, '\0', func, val);
				} else if (prefix.startsWith("e")) {
					int e = Integer.parseInt(prefix.replace("e", ""));
					return commandExecutor(cmd, Cmd.EXPANDER, e, '\0', func, val);
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			Logger.log(Logger.Mode.ERROR, "commandExecutor - error processing command '" + cmd + "': " + e.getLocalizedMessage(), serverName);
			return false;
		}
	}

	/**
	 * Builds and sends one write frame. A reply whose byte 4 is non-zero is only logged as failed
	 * and still returns true. Bad input and transport failures throw instead, and processCommand()
	 * turns that into false.
	 */
	private boolean commandExecutor(String cmd, Cmd type, int index, char group, String function, String value) throws Exception {
		if (type == Cmd.AREA) {
			if (!function.equals("armed"))
				throw new Exception("invalid command");
			// One byte per area, so area 2 writes to 0x2BFC + 1 = 0x2BFD.
			int addr = InsAllAddr[panel_version] + (index - 1);
			GROUP_SET_ARMED[3] = (byte) ((addr >>> 8) & 0xFF);
			GROUP_SET_ARMED[2] = (byte) (addr & 0xFF);
			byte mask = 0;
			// Masks follow the group bits in the status byte: 't' sets all five bits (31), and 'a'
			// to 'd' set bits 1 to 4.
			if (group == 't')
				mask = 31;
			else if (group == 'a')
				mask = 2;
			else if (group == 'b')
				mask = 4;
			else if (group == 'c')
				mask = 8;
			else if (group == 'd')
				mask = 16;
			else
				throw new Exception("invalid group");
			GROUP_SET_ARMED[4] = mask;
			if (value.equals("1")) {
				GROUP_SET_ARMED[6] = (byte) 0xFF;
			} else if (value.equals("0")) {
				GROUP_SET_ARMED[6] = 0;
			} else {
				throw new Exception("invalid value");
			}
			addCRC(GROUP_SET_ARMED);
			byte[] resp = send(GROUP_SET_ARMED, 6);
			if (resp == null)
				throw new Exception("null response");
			if (resp[4] != 0) {
				Logger.log(Logger.Mode.EVENT, "commandExecutor - command '" + cmd + "' failed", serverName);
			}
		} else if (type == Cmd.WIRED_ZONE || type == Cmd.RADIO_ZONE) {
			if (!function.equals("bypassed"))
				throw new Exception("invalid command");
			int addr;
			if (type == Cmd.WIRED_ZONE)
				addr = (ZF01EEADDR + ((index - 1) * ZN_STRCT_LNGHT)) + 24;
			else
				addr = (ZR01EEADDR[panel_version] + ((index - 1) * ZN_STRCT_LNGHT)) + 24;
			ZONE_SET_BYPASSED[3] = (byte) ((addr >>> 8) & 0xFF);
			ZONE_SET_BYPASSED[2] = (byte) (addr & 0xFF);
			if (value.equals("1")) {
				ZONE_SET_BYPASSED[7] = (byte) 0xFF;
			} else if (value.equals("0")) {
				ZONE_SET_BYPASSED[7] = 0;
			} else {
				throw new Exception("invalid value");
			}
			addCRC(ZONE_SET_BYPASSED);
			byte[] resp = send(ZONE_SET_BYPASSED, ZONE_SET_BYPASSED[4] + 6);
			if (resp == null)
				throw new Exception("null response");
			if (resp[4] != 0) {
				Logger.log(Logger.Mode.EVENT, "commandExecutor - command '" + cmd + "' failed", serverName);
			}
		} else if (type == Cmd.EXPANDER) {
			if (!function.startsWith("out"))
				throw new Exception("invalid command");
			// Only the fourth character is parsed, so the output number must be a single digit.
			int o = Integer.parseInt((new StringBuilder()).append(function.charAt(3)).toString());
			if (o < 1 || o > 3)
				throw new Exception("invalid output number");
			// Expander outputs are numbered index*4 + o - 1, so e2.out3 becomes 10. The global
			// outputs use 0-2.
			OUTPUT_SET[7] = (byte) ((index * 4) + o - 1);
			if (value.equals("1")) {
				OUTPUT_SET[8] = 1;
			} else if (value.equals("0")) {
				OUTPUT_SET[8] = 0;
			} else {
				throw new Exception("invalid value");
			}
			addCRC(OUTPUT_SET);
			byte[] resp = send(OUTPUT_SET, 6);
			if (resp == null)
				throw new Exception("null response");
			if (resp[4] != 0) {
				Logger.log(Logger.Mode.EVENT, "commandExecutor - command '" + cmd + "' failed", serverName);
			}
		} else if (type == Cmd.GLOBAL) {
			if (!function.startsWith("out"))
				throw new Exception("invalid command");
			int o = Integer.parseInt((new StringBuilder()).append(function.charAt(3)).toString());
			if (o < 1 || o > 3)
				throw new Exception("invalid output number");
			OUTPUT_SET[7] = (byte) (o - 1);
			if (value.equals("1")) {
				OUTPUT_SET[8] = 1;
			} else if (value.equals("0")) {
				OUTPUT_SET[8] = 0;
			} else {
				throw new Exception("invalid value");
			}
			addCRC(OUTPUT_SET);
			byte[] resp = send(OUTPUT_SET, 6);
			if (resp == null)
				throw new Exception("null response");
			if (resp[4] != 0) {
				Logger.log(Logger.Mode.EVENT, "commandExecutor - command '" + cmd + "' failed", serverName);
			}
		}
		return true;
	}

	/**
	 * Any zone going into alarm sets the global flag at once. The flag clears only when no wired
	 * or radio zone still has alarm != 0.
	 */
	private void setSysAlarm(int val) {
		if (sys_alarm == val)
			return;
		if (val == 1) {
			sys_alarm = 1;
			ioWrite(genEvents, "alarm", "1");
			return;
		}
		for (WiredZone z : wiredZones.values()) {
			if (z.alarm != 0)
				return;
		}
		for (RadioZone z : radioZones.values()) {
			if (z.alarm != 0)
				return;
		}
		sys_alarm = 0;
		ioWrite(genEvents, "alarm", "0");
	}

	/**
	 * Same rule as setSysAlarm(), applied to alarm memory.
	 */
	private void setSysAlarmMem(int val) {
		if (sys_alarm_mem == val)
			return;
		if (val == 1) {
			sys_alarm_mem = 1;
			ioWrite(genEvents, "alarm.mem", "1");
			return;
		}
		for (WiredZone z : wiredZones.values()) {
			if (z.alarmMem != 0)
				return;
		}
		for (RadioZone z : radioZones.values()) {
			if (z.alarmMem != 0)
				return;
		}
		sys_alarm_mem = 0;
		ioWrite(genEvents, "alarm.mem", "0");
	}

	/**
	 * Set as soon as one area arms. It clears only when every area reports armed == 0.
	 */
	private void setSysArmed(int val) {
		if (sys_armed == val)
			return;
		if (val == 1) {
			sys_armed = 1;
			ioWrite(genEvents, "armed", "1");
			return;
		}
		for (Area a : areas.values()) {
			if (a.armed != 0)
				return;
		}
		sys_armed = 0;
		ioWrite(genEvents, "armed", "0");
	}

	/**
	 * Writes <server>.<name> to SystemState, firing events only when event is true, and always
	 * mirrors the value to the GUI.
	 */
	private void ioWrite(boolean event, String name, String value) {
		if (event)
			SystemState.ioWrite(serverName + "." + name, value);
		else
			SystemState.ioWriteNoEvents(serverName + "." + name, value);
		uiSet(name, value);
	}

	private void uiSet(String name, String value) {
		if (!guiSupport)
			return;
		// Shifts the stored history down one line (log19 to log20 and so on to log1 to log2), then
		// stores the new timestamped text as log1. The bare text goes to log0, which uiUpdate()
		// clears later.
		if (name.equals("log")) {
			value = value.toUpperCase();
			logTime = System.currentTimeMillis();
			DateFormat displayDateFormat = new SimpleDateFormat("dd MMM HH:mm:ss");
			String logEntry = displayDateFormat.format(logTime).toUpperCase() + " " + value;
			// A line whose variable cannot be read is skipped, so the remaining lines still shift.
			for (int i = 20; i >= 2; i--) {
				try {
					String le = userBase.varGet("_tlab." + serverName + ".log" + (i - 1) + "!");
					userBase.uiSet(serverName + ".log" + i, "value", le);
					userBase.varSet("_tlab." + serverName + ".log" + i + "!", le);
				} catch (Exception e) {
				}
			}
			userBase.uiSet(serverName + ".log1", "value", logEntry);
			userBase.varSet("_tlab." + serverName + ".log1!", logEntry);
			userBase.uiSet(serverName + ".log0", "value", value);
		} else if (name.equals("connection")) {
			// The connection label is shown only while offline.
			if (value.equals("online"))
				userBase.uiSet(serverName + ".connection.label", "visible", "false");
			else
				userBase.uiSet(serverName + ".connection.label", "visible", "true");
		} else if (name.endsWith(".name")) {
			// The ".name" test comes first, so keys like "out1.name" never reach the on/off branch
			// below.
			userBase.uiSet(serverName + "." + name, "value", value);
		} else if (name.endsWith("armed") || name.endsWith("alarm") || name.endsWith("alarm.mem") || name.endsWith("tamper")
				|| name.endsWith("fault") || name.startsWith("out")) {
			// Any value other than "0" shows label.1. A tamper source such as "k3" therefore
			// counts as on.
			if (value.equals("0")) {
				user.uiSet(serverName + "." + name + ".label.0", "visible", "true");
				user.uiSet(serverName + "." + name + ".label.1", "visible", "false");
			} else {
				user.uiSet(serverName + "." + name + ".label.1", "visible", "true");
				user.uiSet(serverName + "." + name + ".label.0", "visible", "false");
			}
		}
	}

	private void uiUpdate() {
		if (!guiSupport)
			return;
		if (System.currentTimeMillis() > logTime + 10000)
			userBase.uiSet(serverName + ".log0", "value", "");
	}

	/**
	 * Sums bytes 1 to length-2 in a byte, which is modulo 256 and skips the leading byte, then
	 * compares the sum with the last byte.
	 */
	private boolean checkCRC(byte[] data) {
		byte crc = 0;
		for (int i = 1; i < data.length - 1; i++) {
			crc += data[i];
		}
		if (data[data.length - 1] == crc)
			return true;
		return false;
	}

	/**
	 * Must run after the last change to a request and before send(), or the panel reply is built
	 * against a stale checksum.
	 */
	private void addCRC(byte[] data) {
		byte crc = 0;
		for (int i = 1; i < data.length - 1; i++) {
			crc += data[i];
		}
		data[data.length - 1] = crc;
	}

	private abstract static class Logger {
		private enum Mode {
			LOG, EVENT, VERBOSE, ERROR, SECURITY
		};

		/**
		 * LOG and ERROR always write. EVENT writes when events or verbose logging is on, and
		 * VERBOSE only when verbose logging is on. SECURITY goes to the security log with the
		 * server name first.
		 */
		static void log(Mode mode, String msg, String serverName) {
			switch (mode) {
			case LOG:
				raldabex.messageLog(msg + " [" + serverName + "]");
				break;
			case EVENT:
				if (Configuration.eventsLog || Configuration.verboseLog)
					raldabex.messageLog(msg + " [" + serverName + "]");
				break;
			case VERBOSE:
				if (Configuration.verboseLog)
					raldabex.messageLog(msg + " [" + serverName + "]");
				break;
			case ERROR:
				raldabex.errorLog(msg + " [" + serverName + "]");
				break;
			case SECURITY:
				raldabex.securityLog(serverName + " - " + msg);
				break;
			}
		}
	}

	/**
	 * The constructor publishes the zone name at once, so creating a zone in init() is what
	 * announces it. prefix ends with a dot, for example "wz5.".
	 */
	private abstract class Zone {
		protected final String prefix;
		protected final int index;
		final String name;
		/**
		 * Holds only the low nibble once set. 0x10 lies outside 0-15, so the first setStatus()
		 * always publishes a status.
		 */
		private byte status = 0x10;
		int alarm = -1, bypassed = -1, alarmMem = -1;

		public Zone(String prefix, int index, String name) {
			this.prefix = prefix + index + ".";
			this.index = index;
			this.name = name;
			ioWrite(genEvents, this.prefix + "name", name);
		}

		/**
		 * Low nibble 15 means normal, 0 open, and 1-7 named states. Values 8-14 update the stored
		 * nibble without publishing. Bits 7, 6 and 5 drive alarm, bypassed and alarm memory, so
		 * 0x4F publishes "normal" plus bypassed=1.
		 */
		public void setStatus(byte status) {
			byte nb = (byte) (status & 0xF);
			if (this.status != nb) {
				this.status = nb;
				if (nb == 0xF)
					ioWrite(genEvents, prefix + "status", "normal");
				else if (nb == 0)
					ioWrite(genEvents, prefix + "status", "open");
				else if (nb == 1)
					ioWrite(genEvents, prefix + "status", "tamper");
				else if (nb == 2)
					ioWrite(genEvents, prefix + "status", "robbery");
				else if (nb == 3)
					ioWrite(genEvents, prefix + "status", "tech");
				else if (nb == 4)
					ioWrite(genEvents, prefix + "status", "failure");
				else if (nb == 5)
					ioWrite(genEvents, prefix + "status", "fire");
				else if (nb == 6)
					ioWrite(genEvents, prefix + "status", "emergency");
				else if (nb == 7)
					ioWrite(genEvents, prefix + "status", "flood");
			}
			// Alarm and alarm-memory changes also feed the global flags, so zone and system values
			// move together.
			if (((status >>> 7) & 1) == 1) {
				if (alarm != 1) {
					alarm = 1;
					ioWrite(genEvents, prefix + "alarm", "1");
					setSysAlarm(1);
				}
			} else if (alarm != 0) {
				alarm = 0;
				ioWrite(genEvents, prefix + "alarm", "0");
				setSysAlarm(0);
			}
			if (((status >>> 6) & 1) == 1) {
				if (bypassed != 1) {
					bypassed = 1;
					ioWrite(genEvents, prefix + "bypassed", "1");
				}
			} else if (bypassed != 0) {
				bypassed = 0;
				ioWrite(genEvents, prefix + "bypassed", "0");
			}
			if (((status >>> 5) & 1) == 1) {
				if (alarmMem != 1) {
					alarmMem = 1;
					ioWrite(genEvents, prefix + "alarm.mem", "1");
					setSysAlarmMem(1);
				}
			} else if (alarmMem != 0) {
				alarmMem = 0;
				ioWrite(genEvents, prefix + "alarm.mem", "0");
				setSysAlarmMem(0);
			}
		}
	}

	private class WiredZone extends Zone {

		public WiredZone(int index, String name) {
			super("wz", index, name);
		}
	}

	private class RadioZone extends Zone {
		private final String extName;
		private int openExt = -1;

		public RadioZone(int index, String name, String extName) {
			super("rz", index, name);
			this.extName = extName;
			ioWrite(genEvents, prefix + "name.ext", extName);
		}

		/**
		 * Bit 4, unused by wired zones, is published as open.ext.
		 */
		@Override
		public void setStatus(byte status) {
			super.setStatus(status);
			if (((status >>> 4) & 1) == 1) {
				if (openExt != 1) {
					openExt = 1;
					ioWrite(genEvents, prefix + "open.ext", "1");
				}
			} else if (openExt != 0) {
				openExt = 0;
				ioWrite(genEvents, prefix + "open.ext", "0");
			}
		}

	}

	/**
	 * Creating a user publishes usr<index>.name, and the object keeps only the name for log text.
	 */
	private class User {
		private final String name;

		public User(int index, String name) {
			this.name = name;
			ioWrite(genEvents, "usr" + index + ".name", name);
		}
	}

	private class Area {
		private final int index;
		private final String name;
		private final String prefix;
		private Vector<Group> groups = new Vector<Group>(5);
		private int armed = -2;

		public Area(int index, String name) {
			this.index = index;
			this.name = name;
			this.prefix = "a" + index + ".";
			ioWrite(genEvents, prefix + "name", name);
		}

		public void addGroup(int grIdx, String name) {
			groups.add(new Group(index, grIdx, name));
		}

		/**
		 * Every group is updated before the area is judged. Bit g.idx drives each group, so 0x05
		 * arms groups 0 and 2. The area counts as armed when any group is, and it returns early,
		 * so the disarm branch runs only when none are.
		 */
		public void setStatus(byte status) {
			for (Group g : groups) {
				g.setArmed(((status >>> g.idx) & 1) == 1);
			}
			for (Group g : groups) {
				if (g.armed == 1) {
					if (armed != 1) {
						armed = 1;
						ioWrite(genEvents, prefix + "armed", "1");
						setSysArmed(1);
					}
					return;
				}
			}
			if (armed != 0) {
				armed = 0;
				ioWrite(genEvents, prefix + "armed", "0");
				setSysArmed(0);
			}
		}
	}

	private class Group {

		private final int idx;
		private final String prefix;
		private int armed = -2;

		public Group(int area, int idx, String name) {
			this.idx = idx;
			// For example, area 2, group 3 gives "a2.c.".
			this.prefix = "a" + area + "." + PREFIX_LETTERS[idx] + ".";
			ioWrite(genEvents, prefix + "name", name);
		}

		public void setArmed(boolean armed) {
			if (armed) {
				if (this.armed != 1) {
					this.armed = 1;
					ioWrite(genEvents, prefix + "armed", "1");
				}
			} else {
				if (this.armed != 0) {
					this.armed = 0;
					ioWrite(genEvents, prefix + "armed", "0");
				}
			}
		}
	}

	/**
	 * The outputs start at -2, so the first poll publishes all three.
	 */
	private class Expander {

		private final String prefix;
		private int[] outputs = new int[3];

		public Expander(int index) {
			outputs[0] = -2;
			outputs[1] = -2;
			outputs[2] = -2;
			this.prefix = "e" + index + ".";
		}

		public void setOutputName(int outIndex, String name) {
			ioWrite(genEvents, prefix + "out" + outIndex + ".name", name);
		}

		/**
		 * Expects exactly three values, for outputs 1-3, and publishes only the ones that differ
		 * from the stored state.
		 */
		public void setOutputsStatus(int... outputs) {
			for (int i = 0; i < 3; i++) {
				if (this.outputs[i] != outputs[i]) {
					this.outputs[i] = outputs[i];
					ioWrite(genEvents, prefix + "out" + (i + 1), "" + this.outputs[i]);
				}
			}
		}
	}
}
