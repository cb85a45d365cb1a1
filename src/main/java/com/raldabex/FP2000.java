/*
 * Drives a panel over a serial comm port, framing each request with a start and end byte, a
 * rotating sequence number, a 16-bit checksum and byte escaping, and decoding the panel's replies
 * the same way. monitor() is the reading thread: it first steps Properties.initialization_status
 * through a chain of request/reply states that enumerate loops, sensors, zones, areas, inputs and
 * outputs and read their current state. It then hands watchdog, status, event, emulation-screen
 * and volatile-data frames to processResponse. commandDispatcher() runs a second thread that takes
 * its Properties from the instance registered as the monitor thread, sends the serial
 * initialization request, waits for initialization to end, then forwards queued commands and polls
 * status. Every decoded value is published through ioWrite under the server name, which also
 * drives the optional GUI: LEDs, labels, a 40x8 emulated display and a persisted, size-limited
 * log.
 */
package com.raldabex;

import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one configured io server, identified by the ioIndex passed to monitor() and
 * commandDispatcher(). The Properties object in prop is shared by both threads, so the sequence
 * counter, the echoed packet byte, the panel address and the initialization state seen by write()
 * are the same whichever thread sends.
 */
public class FP2000 {

	/**
	 * Routes a message to the logs of the raldabex class, always appending the server name in
	 * brackets except for SECURITY, which puts the server name first followed by " - ".
	 */
	private abstract static class Logger {

		private static enum Mode {LOG, EVENT, VERBOSE, ERROR, SECURITY};
		
		/**
		 * LOG and ERROR always print; EVENT prints when either the events or the verbose flag of
		 * Configuration is on; VERBOSE prints only under the verbose flag, so VERBOSE is the
		 * quietest level.
		 */
		static void log( Mode mode, String msg, String serverName) {

			switch (mode) {
			
			case LOG:
				raldabex.messageLog(msg + " [" + serverName + "]");
				break;

			case EVENT:
				if (Configuration.eventsLog || Configuration.verboseLog) {
					raldabex.messageLog(msg + " [" + serverName + "]");
				}
				break;

			case VERBOSE:
				if (Configuration.verboseLog) {
					raldabex.messageLog(msg + " [" + serverName + "]");				
				}
				break;

			case ERROR:
				raldabex.errorLog(msg + " [" + serverName + "]");
				break;
			
			// Security entries carry the whole event record built in processResponse, so the
			// server name leads the line for grepping.
			case SECURITY:
				raldabex.securityLog(serverName + " - " + msg);
				break;
			}

		}
	 
	}

	/**
	 * Builds the request templates used by write(). Each starts and ends with -2 (0xFE), the byte
	 * read() treats as a frame delimiter. write() overwrites bytes 2, 3 and 4 and the two bytes
	 * before the closing delimiter (the checksum) on every send, and for non-ACK/NAK frames also
	 * the low six bits of byte 1, so the initial values of those positions do not reach the wire.
	 */
	public FP2000()
	  {
	    // Byte 1 is -64 (0xC0), so both high bits stay set after write() ORs the sequence number
	    // into the low six bits; the ACK test in processInitResponse compares reply byte 1 with
	    // that same sequence number.
	    this.serial_initialization_req = new byte[] {-2, -64, 00, 00, 00, 00, 00, 00, -2};
	    // Sent unchanged apart from the fields write() stamps, as the answer to the request
	    // handled in state 2 of processInitResponse.
	    this.network_map_resp = new byte[] {-2,-64,00,00,00,0x06,0x02,
	                                        0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	                                        0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	                                        0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,-2};
	    // Bytes 6 and 7 receive the configured access code, high byte first, just before it is
	    // sent in state 3.
	    this.access_req = new byte[]{-2, 00, 00, 00, 00, 0x01, 00, 00, 00, 00, -2};
	    // Sent once access is granted; its reply (message 6) carries the counts of loops, areas,
	    // zones, inputs and outputs.
	    this.configuration_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x86, 00, 00, -2};
	    // Byte 6 holds the loop index being queried; processInitResponse counts it up from 1 to
	    // loops_num.
	    this.nv_loop_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x8a, 00, 00, 00, -2};
	    // Byte 6 is the loop index and byte 7 the sensor address; the address is incremented after
	    // every sensor reply until the panel answers with message 35 and payload 19.
	    this.nv_sensor_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x87, 00, 00, 00, 00, -2};
	    // Byte 6 holds the zone number, walked from start_zone to end_zone inclusive.
	    this.nv_zone_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x88, 00, 00, 00, -2};
	    // Byte 6 holds the area number, walked from 1 to areas_num.
	    this.nv_area_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x89, 00, 00, 00, -2};
	    // Bytes 6 and 7 hold a 16-bit input number, high byte first, walked from 1 to inputs_num.
	    this.nv_input_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x8b, 00, 00, 00, 00, -2};
	    // Same two-byte numbering as the input request, walked from 1 to outputs_num.
	    this.nv_output_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x8c, 00, 00, 00, 00, -2};
	    // Byte 1 is 0x40 here and 0x80 in NAK; write() leaves those two values untouched, so
	    // acknowledgements do not advance the sequence counter.
	    this.ACK = new byte[] {-2, 0x40, 00, 00, 00, 00, 00, -2};
	    this.NAK = new byte[] {-2, (byte)0x80, 00, 00, 00, 00, 00, -2};
	    // Sent back whenever a message 47 arrives, once the serial link is up.
	    this.network_watchdog = new byte[] {-2, 00, 00, 00, 00, 0x2f, 00, 00, -2};    
	    this.emulation_cmd_start = new byte[] {-2, 00, 00, 00, 00, 0x27, 00, 00, 00, -2};
	    // Differs from the start command only in byte 6; both produce an emulation reply (message
	    // 39) handled in processResponse.
	    this.emulation_cmd_stop = new byte[] {-2, 00, 00, 00, 00, 0x27, 0x01, 00, 00, -2};
	    // Byte 8 is set to the key code by commandExecutor before each send.
	    this.emulation_cmd_key = new byte[] {-2, 00, 00, 00, 00, 0x27, 0x03, 00, 00, 00, 00, -2};
	    // Its reply is a status frame (message 54 or 28); commandDispatcher sends it after every
	    // queue poll, so status is refreshed at least every ten seconds or so.
	    this.status_req = new byte[] {-2, 00, 00, 00, 00, (byte)0xb6, 00, 00, -2};    
	    // Bytes 6 and 7 are loop and sensor; nextLoopSensor fills byte 6 and the callers fill byte
	    // 7.
	    this.v_sensor_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x98, 00, 00, 00, 00, -2};
	    this.v_zone_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x99, 00, 00, 00, -2};
	    this.v_area_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x9a, 00, 00, 00, -2};
	    this.time_req = new byte[] {-2, 00, 00, 00, 00, (byte)0xac, 00, 00, -2};
	    // Bytes 6 to 11 carry year (two digits), month, day, hour, minute and second, filled by
	    // commandExecutor for a clock command.
	    this.set_time_req = new byte[] {-2, 00, 00, 00, 00, 0x2c, 00, 00, 00, 00, 00, 00, 00, 00, -2};
	    // Bytes 6 and 7 carry a 16-bit input number, high byte first, in both the init walk and
	    // the ".status=read" command.
	    this.v_input_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0x9f, 00, 00, 00, 00, -2};    
	    this.v_output_data_req = new byte[] {-2, 00, 00, 00, 00, (byte)0xa2, 00, 00, 00, 00, -2};
	    // The display is created per instance, so the displayhlcolor option parsed in monitor() is
	    // stored in the monitor instance's display.
	    this.display = new Display();
	    
	    // These counts are overwritten by the configuration reply in state 5; until then the init
	    // walk has no upper bounds.
	    this.loops_num = 0;
	    this.areas_num = 0;
	    this.start_zone = 0;
	    this.end_zone = 0;
	    this.inputs_num = 0;
	    this.outputs_num = 0;
	    
	    // Keyed by the panel's own numbers; entries are also created on the fly when an event
	    // names an item that the init walk never stored.
	    this.loops = new HashMap<Integer, FP2000.Loop>();
	    this.zones = new HashMap<Integer, FP2000.Zone>();
	    this.areas = new HashMap<Integer, FP2000.Area>();
	    this.outputs = new HashMap<Integer, FP2000.Output>();
	    this.inputs = new HashMap<Integer, FP2000.Input>();

	    // reset_list_temp collects copies of the volatile-data requests triggered by events; a
	    // reset action (code 101) moves them into reset_list, which processResponse drains one
	    // entry per handled frame in place of an ACK.
	    this.reset_list_temp = new Vector<byte[]>();
	    this.reset_list = new Vector<byte[]>();

	  }
	public static final String[] WebObjects = { "fp2000", "fp2000small" };
	private byte[] serial_initialization_req;
	private byte[] network_map_resp;
	private byte[] access_req;
	private byte[] configuration_req;
	private byte[] nv_loop_data_req;
	private byte[] nv_sensor_data_req;
	private byte[] nv_zone_data_req;
	private byte[] nv_area_data_req;
	private byte[] nv_input_data_req;
	private byte[] nv_output_data_req;
	private byte[] ACK;
	private byte[] NAK;
	private byte[] network_watchdog;
	private byte[] emulation_cmd_start;
	private byte[] emulation_cmd_stop;
	private byte[] emulation_cmd_key;
	private byte[] status_req;
	private byte[] v_sensor_data_req;
	private byte[] v_zone_data_req;
	private byte[] v_area_data_req;
	private byte[] time_req;
	private byte[] set_time_req;
	private byte[] v_input_data_req;
	private byte[] v_output_data_req;
	/**
	 * Replaced by a fresh Properties at each monitor() start; the dispatcher thread reads the
	 * monitor instance's field rather than creating its own.
	 */
	private Properties prop;
	private final Display display;
	private int loops_num;
	private int areas_num;
	/**
	 * Kept as a byte because it is copied straight into byte 6 of the zone request, so no
	 * conversion is needed for zone numbers above 127.
	 */
	private byte start_zone;
	/**
	 * Compared against the unsigned value of the request byte, so it holds the last zone number as
	 * 0..255.
	 */
	private int end_zone;
	private int inputs_num;
	private int outputs_num;
	private HashMap<Integer,Loop> loops;
	/**
	 * These iterators hold the position between calls: each reply in the init walk advances the
	 * matching iterator by one and requests the next item, so they must not be reset while a walk
	 * is in progress.
	 */
	private Iterator<Loop> loops_iterator;
	private Iterator<Sensor> sensors_iterator;
	private HashMap<Integer,Zone> zones;
	private Iterator<Zone> zones_iterator;
	private HashMap<Integer,Area> areas;
	private Iterator<Area> areas_iterator;
	private HashMap<Integer,Output> outputs;
	private Iterator<Output> outputs_iterator;
	private HashMap<Integer,Input> inputs;
	private Iterator<Input> inputs_iterator;
	/**
	 * Time of the last entry added to the GUI log; uiUpdate clears the single-line ".log0" widget
	 * once ten seconds have passed since it.
	 */
	private long logTime;
	private Vector<byte[]> reset_list_temp;
	private Vector<byte[]> reset_list;
	/**
	 * Formatted HTML entries, newest first, capped at prop.logSize and mirrored to a persistent
	 * variable by saveLogs.
	 */
	private Vector<String> logs;
	/**
	 * Column index into the string tables below: 0 English, 1 Italian, 2 French, chosen from
	 * Configuration.language in monitor().
	 */
	private int language;

	/**
	 * Per-connection settings parsed from the server options, protocol state used by write(), and
	 * the last published status counters, shared by the monitor and dispatcher threads.
	 */
	private class Properties
	  {
	    private String serverName;
	    private String commPort;
	    private boolean guiSupport;
	    private boolean genEvents;
	    private int accessCode;
	    private boolean keypadDisable;
	    private boolean controlsDisable;
	    private int logSize;
	    /**
	     * 1 waits for the serial initialization ACK, 2 for the network map request, 3 for the ACK
	     * of the map, 4 for the access reply, 5 for the configuration, 6 to 11 walk loops,
	     * sensors, areas, zones, inputs and outputs, 12 to 16 read their volatile state, 17 waits
	     * for a status frame, 18 for the emulation reply, and 0 means done.
	     */
	    private int initialization_status;
	    private DateFormat dateFormat;
	    /**
	     * Six-bit sequence counter; starting at -1 makes the first numbered frame carry 0, and
	     * write() wraps it from 63 back to 0.
	     */
	    private int typ;
	    /**
	     * Low six bits of byte 0 of the last good frame received, echoed in byte 2 of every frame
	     * sent.
	     */
	    private byte pkt;
	    /**
	     * Copied into byte 4 of every outgoing frame by write().
	     */
	    private byte sor;
	    /**
	     * Taken from byte 3 of the ACK to the serial initialization request and stamped into byte
	     * 3 of every later frame.
	     */
	    private byte panelIDAddr;
	    private boolean emulation;
	    
	    /**
	     * Starting at -1, which no two-byte value can equal, forces the first status frame to
	     * publish every counter.
	     */
	    private int status_event_count;
	    private int status_alarm_count;
	    private int status_fault_count;
	    private int status_condition_count;
	    private int status_coincidence_count;
	    private int status_isolated_count;
	    private int status_detector_count;
	    /**
	     * Last event counter reported; -1 guarantees the first event record after start is
	     * reported, and later ones only when the counter changes.
	     */
	    private int last_event_num;

	    public Properties() {
	      this.serverName = null;
	      this.commPort = null;
	      this.guiSupport = true;
	      this.genEvents = false;
	      this.accessCode = 0;
	      this.keypadDisable = false;
	      this.controlsDisable = false;
	      this.logSize = 20;
	      this.initialization_status = 1;
	      this.typ = -1;
	      this.pkt = 0;
	      this.sor = 7;
	      this.panelIDAddr = 0;
	      this.emulation = false;
	      this.status_event_count = -1;
		  this.status_alarm_count = -1;
		  this.status_fault_count = -1;
		  this.status_condition_count = -1;
		  this.status_coincidence_count = -1;
		  this.status_isolated_count = -1;
		  this.status_detector_count = -1;
		  this.last_event_num = -1;
	    }
	  }

	/**
	 * Each table holds one string per language column, indexed by the language field.
	 */
	private static final String ACTION[] = {"Action", "Azione", "Action"};
	private static final String FIRE[] = {"Fire", "Incendio", "Feu"};
	private static final String FAULT[] = {"Fault", "Guasto", "Faute"};
	private static final String CONDITION[] = {"Condition", "Condizione", "Circonstance"};
	private static final String UNKNOWN[] = {"Unknown", "Sconosciuto", "Inconnu"};
	private static final String SENSOR_SOAK[] = {"Sensor soak", "Soak sensore", "Soak capteur"};
	private static final String AREA[] = {"Area", "Area", "Aire"};
	private static final String ZONE[] = {"Zone", "Zona", "Zone"};
	private static final String SENSOR[] = {"Sensor", "Sensore", "Capteur"};
	private static final String SENSOR_TYPE[] = {"Sensor type", "Tipo sensore", "Type de capteur"};
	private static final String GENERAL[] = {"General", "Generale", "General"};
	private static final String OUTPUT[] = {"Output", "Uscita", "Sortie"};
	private static final String INPUT[] = {"Input", "Ingresso", "Contribution"};
	private static final String LOOP[] = {"Loop", "Loop", "Loop"};
	private static final String LON[] = {"LON", "LON", "LON"};
	private static final String NUMBER[] = {"Number","Numero", "Numero"};
	private static final String OUTPUT_NOT_SWITCHED[] = {"Output not switched","Uscita non commutata", "Sortie non commutee"};
	private static final String OUTPUT_SWITCHED[] = {"Output switched","Uscita commutata","Sortie commutee"};
	private static final String INPUT_NOT_SWITCHED[] = {"Input not switched","Ingresso non commutato", "Entree non commutee"};
	private static final String INPUT_SWITCHED[] = {"Input switched","Ingresso commutato","Entree commutee"};
	private static final String PASSIVE[] = {"Passive","Passivo","Passif"};
	private static final String ACTIVE[] = {"Active","Attivo","Actif"};
	private static final String ACCEPTED[] = {"Accepted","Accettato","Accepte"};
	private static final String LOGGED[] = {"Logged","Connesso","Connecte"};
	//GENERAL_ALARM[event][language]
	private static final String GENERAL_ALARM[][] = 
	{//start	
	/* 0*/  {"Common fire","Incendio comune","Feu commun"}, 
	/* 1*/  {"External fire","Incendio esterno","Feu exterieur"},
	/* 2*/  {"LA triggered","LA attivato","LA declenche"},
	/* 3*/	{"Zone allocation fault","Errore assegnazione zona","Defaut d'allocation de la zone"},
	/* 4*/	{"","",""},
	/* 5*/  {"Common condition","Condizione comune","Condition commun"}, 
	/* 6*/  {"Common coincidence","Coincidenza comune","Coincidence commun"},
	/* 7*/  {"Maintenance condition","Condizione manutenzione","Etat d'entretien"},
	/* 8*/	{"Pre Warning condition","Condizione pre allarme","Etat d'alerte pre"},
	/* 9*/	{"","",""},
	/*10*/  {"Common fault","Guasto comune","Faute commun"}, 
	/*11*/  {"Watchdog time-out","Watchdog time-out","Watchdog time-out"},
	/*12*/  {"Service mode on","Modalita servizio on","Mode de service on"},
	/*13*/  {"Memory unlocked","Memoria sbloccata","Memoire deverrouille"},
	/*14*/	{"","",""},
	/*15*/	{"","",""},
	/*16*/  {"Tamper switch on","Manomissione on","Interrupteur de securite sur"}, 
	/*17*/  {"Mains off","Rete off","Reseau off"},
	/*18*/	{"Battery disconnected","Batteria disconnessa","Batterie deconnecte"},
	/*19*/  {"Low battery","Batteria scarica","Batterie faible"},
	/*20*/	{"Charger fault","Caricabatterie guasto","defaut chargeur"},
	/*21*/	{"Earth fault","Terra guasta","defaut a la terre"},
	/*22*/	{"Incomplete NET1 set-up","Set-up NET1 incompleto","Incomplete NET1 set-up"},
	/*23*/  {"Printer disconnected","Stampante disconnessa","Imprimante deconnectee"},
	/*24*/	{"Wrong time/date","Ora/data errata","Mauvais heure/date"},
	/*25*/	{"Configuration fault","Errore configurazione","Defaut de configuration"},
	/*26*/	{"Sounder disabled","Sirena disabilitata","Sondeur desactive"},
	/*27*/	{"Fire brigade disabled","Vigili del fuoco disabilitato","Pompiers faute"},
	/*28*/	{"Sounder fault","Sirena guasta","faute Sondeur"},
	/*29*/	{"Fire brigade fault","Errore vigili del fuoco","Pompiers desactivee"},
	/*30*/  {"External fault","Guasto esterno","defaut externe"},
	/*31*/	{"External supply fault","Guasto alimentazione esterna","Defaut d'alimentation externe"},
	/*32*/	{"Sounder test","Test sirena","Test de sirene"},
	/*33*/	{"Fire brigade test","Test vigili del fuoco","Test pompiers"},
	/*34*/	{"Checksum fault for non-volatile memory","Errore checksum per memoria non-volatile","Checksum defaut pour une memoire non-volatile"},
	/*35*/	{"Local repeater fault","Ripetitore locale guasto","Faute repeteur local"},
	/*36*/	{"Acces fault","Errore accesso","faute d'acces"},
	/*37*/	{"Battery failed","Errore batteria","batterie echoue"},
	/*38*/	{"Emulation disconnected","Emulazione terminata","Emulation deconnecte"},
	/*39*/	{"Logic disabled","Logica disattivata","Logique desactive"},
	/*40*/	{"Logic error","Errore logica","Erreur logique"},
	/*41*/	{"Hardware test failed","Test Hardware fallito","Test materiel a echoue"},
	/*42*/	{"Checksum fault for protected memory","Errore checksum per memoria protetta","Checksum defaut pour la memoire protegee"},
	/*43*/	{"Fire panel fault","Pannello guasto","Faute panneau"},
	/*44*/	{"Global repeater fault","Ripetitore globale guasto","Faute repeteur mondial"},
	/*45*/  {"No checksums calculated","Nessun checksum calcolato","No checksum calculees"},
	/*46*/  {"Input fault","Ingresso guasto","faute d'entree"},
	/*47*/	{"Output fault","Uscita guasta","faute de sortie"},
	/*48*/	{"Fault routing fault","Guasto routing guasto","Defaut de routage faute"},
	/*49*/	{"Fire protection fault","Protezione incendio guasto","Faute de protection incendie"},
	/*50*/	{"No fire brigade feedback","No retroazione incendio","Pas de commentaires pompiers"},
	/*51*/	{"Fault routine disabled","Routine guasto disattivato","Programme de defaut desactive"},
	/*52*/	{"Soak test","Soak Test","Soak Test"},
	/*53*/	{"Zone test","Test zone","Test zone"},
	/*54*/	{"Fire protection disabled","Protezione incendio disattivato","Protection contre l'incendie desactive"},
	/*55*/	{"Fault routing test","Test guasto routing","Test defaut de routage"},
	/*56*/	{"Fire protection test","Test protezione incendio","Test de protection incendies"},
	/*57*/	{"Fault routing return fault","Guasto routing","Faute de retour de defaut de routage"},
	/*58*/	{"Fire protection return fault","Guasto protezione incendio","Faute de retour de protection incendie"},
	/*59*/	{"Fire brigade return fault","Guasto vigili del fuoco","Faute de retour Pompiers"},
	/*60*/	{"Modem fault","Guasto modem","faute Modem"},
	/*61*/	{"VDU disconnected","VDU disconnesso","VDU deconnecte"},
	/*62*/	{"Loop test","Test loop","Test loop"},
	/*63*/	{"Modem report fault","Errore modem report","Faute rapport modem"},
	/*64*/	{"Fire protection equipment fault","Guasto attrezzatura protezione incendio","Defaut equipement de protection incendie"},
	/*65*/	{"Fault routing equipment fault","Guasto attrezzatura routing","Anomalie de l'appareil de defaut de routage"},
	/*66*/	{"Port fault","Guasto porta","Port faute"},
	/*67*/	{"Incomplete NET2 set-up","set-up NET2 incompleo","Incomplete NET2 set-up"},
	/*68*/	{"Network Line faulty","Linea di rete difettosa","Ligne reseau defectueuse"},
	/*69*/	{"Duplicate Node ID","ID nodo duplicato","ID noeud duplique"},
	/*70*/	{"Auxiliary supply fault","Alimentazione ausiliaria guasta","Defaut d'alimentation auxiliaire"},
	/*71*/	{"Third source fault","Terza fonte guasta","Troisieme source de defaut"},
	/*72*/	{"","",""},
	
	/*73*/	{"FSK release","FSK rilasciato","FSK communique"},
	/*74*/	{"FSE input fault","FSE ingresso guasto","Faute d'entree FSE"},
	/*75*/	{"FSE input active","FSE ingresso attivo","FSE entree active"},
	/*76*/	{"EMZ FSK door release input fault","EMZ FSK rilascio porta ingresso guasto","EMZ FSK porte communique erreur d'entree"},
	/*77*/	{"EMZ FSK door release request","EMZ FSK rilascio porta richiesto","EMZ FSK demande d'ouverture de porte"},
	/*78*/	{"","",""},
	/*79*/	{"FSK door open","FSK porta aperta","Porte ouverte FSK"},
	/*80*/	{"FSK security fault","FSK guasto sicurezza","FSK de securite faute"},
	/*81*/	{"","",""},
	/*82*/	{"FSK heater fault","FSK riscaldatore guasto","Faute chauffe FSK"},
	
	/*83*/	{"BFS disabled","BFS disattivato","BFS desactive"},
	/*84*/	{"External alarm (Hauptmelder)","Allarme esterno (Hauptmelder)","Alarme externe (Hauptmelder)"},
	/*85*/	{"Fire brigade trigger from FBF","Incendio innescato da FBF","Declenchement Pompiers de la FBF"},
	
	/*86*/	{"No communication with CMSI (SDI A)","Nessuna comunicazione con CMSI (SDI A)","Pas de communication avec CMSI (SDI A)"},
	/*87*/	{"LON device communication  fault","LON dispositivo comunicazione guasto","Faute de communication LON dispositif"},
	/*88*/	{"LON controller fault","LON controller guasto","LON controleur de la faute"},
	/*89*/	{"LON device fault","LON dispositivo guasto","Defaut de l'appareil LON"},
	/*90*/	{"No communication with CMSI (SDI B)","Nessuna comunicazione con CMSI (SDI B)","Pas de communication avec CMSI (SDI B)"},
	/*91*/	{"LON device disabled","LON dispositivo disattivato","Appareil LON desactive"},
	/*92*/	{"2nd Sounder fault","Seconda sirena guasto","Faute sondeur secondes"},
	/*93*/  {"MCP FB fault (NEN)","MCP FB guasto (NEN)","MCP FB defaut (NEN)"},
	/*94*/	{"MCP FB disable (NEN)","MCP FB disattivato (NEN)","MCP FB desactiver (NEN)"},
	/*95*/	{"MCP FB Test (NEN)","MCP FB test (NEN)","MCP FB test (NEN)"},
	/*96*/	{"DIP Switch setting error","Errore DIP switch setting","DIP erreur de reglage interrupteur"},
	
	/*97*/	{"LA input return","LA ritorno ingresso","De retour d'entree LA"},
	/*98*/	{"LA fault","LA guasto","LA faute"},
	/*99*/	{"LA fault return","LA ritorno guasto","Retour faute LA"},
	/*100*/	{"Pager communication fault","Errore pager communication","Pager defaut de communication"},
	/*101*/	{"Unknown pager address","Indirizzo pager sconosciuto","Adresse inconnue pager"},
	/*102*/	{"No pager dongle","No pager dongle","Pas de dongle pager"},
	/*103*/	{"LON redundancy fault","LON ridondanza guasta","LON redondance faute"},
	/*104*/	{"Loop Card (Kilsen)","Loop card (Kilsen)","Carte loop (Kilsen)"},
	/*105*/	{"Memory size (Kilsen)","Dimensione memoria (Kilsen)","Taille de la memoire (Kilsen)"},
	/*106*/	{"House alarm","Allarme casa","Alarme de maison"},
	/*107*/	{"LA alarm","LA allarme","Alarme LA"},
	/*108*/	{"Sprinkler alarm","Allarme spruzzatore","Alarme de gicleurs"},
	/*109*/	{"BFS triggered","BFS attivato","BFS declenche"},
	/*110*/	{"FB triggered","FB attivato","FB declenche"},
	/*111*/	{"","",""},
	/*112*/	{"","",""},
	/*113*/	{"","",""},
	/*114*/	{"","",""},
	/*115*/	{"","",""},
	/*116*/	{"","",""},
	/*117*/	{"","",""},
	/*118*/	{"","",""},
	/*119*/	{"","",""},
	/*120*/	{"Flash memory modified","Memoria flash modificata","Memoire Flash modification"},
	/*121*/	{"Missing Equipment","Attrezzatura mancante","Manque d'equipement"},
	/*122*/	{"Invalid LON controller HW revision","Revisione HW LON controller invalida","Blancs LON controleur HW revision"},
	/*123*/	{"Invalid LON controller OEM","OEM LON controller invalido","Blancs LON controleur OEM"},
	/*124*/	{"Invalid LON controller PC","PC LON controller invalido","Blancs PC controleur LON"},
	/*125*/	{"Invalid LON controller CFG","CFG LON controller invalido","Blancs CFG controleur LON"},
	/*126*/	{"Invalid LON controller SW revision","Revisione SW LON controller invalida","Blancs LON controleur SW revision"},
	/*127*/	{"Missing Output Equipment","Attrezzatura uscita mancante","Manque d'equipement de sortie"},
	/*128*/	{"Missing Input Equipment","Attrezzatura ingresso mancante","Manque d'equipement d'entree"},
	/*129*/	{"","",""}
	};

	//ACTION_LIST[event][language]

	private static final String ACTION_LIST[][] =
	{

	/*  0*/ {"Restart","Restart","Restart"},
	/*  1*/ {"Reset","Reset","Reset"},
	/*  2*/ {"Silence buzzer","Buzzer silenziato","Silence buzzer"},
	/*  3*/ {"Sounder on","Sirena on","Sounder sur"},
	/*  4*/ {"Sounder silenced","Sirena silenziata","Sondeur silence"},
	/*  5*/ {"Sounder delay on","Ritardo sirena on","Retard sur le sondeur"},
	/*  6*/ {"Sounder delay off","Ritardo sirena off","Sondeur de retarder hors"},
	/*  7*/ {"Sounder enabled","Sirena attivata","Sondeur permis"},
	/*  8*/ {"Fire brigade delay on","Ritardo vigili del fuoco on","Retard pompiers on"},
	/*  9*/ {"Fire brigade delay off","Ritardo vigili del fuoco off","Retard pompiers off"},
	/* 10*/ {"Fire brigade enabled","Vigili del fuoco abilitato","Pompiers permis"},
	/* 11*/ {"Fire brigade stop","Vigili del fuoco stop","Pompiers arr\ufffdt"},
	/* 12*/ {"Event buffer cleared","Buffer eventi cancellato","Buffer des evenements effaces"},
	/* 13*/ {"Memory locked","Memoria bloccata","Memoire verrouillee"},
	/* 14*/ {"Service mode off","Modalita servizio on","Mode de service hors"},
	/* 15*/ {"Tamper switch off","Interruttore manumission off","Tamper eteignez"},
	/* 16*/ {"Key lock disabled","Key lock disattivata","Key lock desactive"},
	/* 17*/ {"Mains on","Rete on","Mains sur"},
	/* 18*/ {"Day mode","Modalita giorno","mode Jour"},
	/* 19*/ {"Night mode","Modalita notte","Le mode Nuit"},
	/* 20*/ {"School bells on","Campanella scuola on","Cloches ecole sur"},
	/* 21*/ {"School bells off","Campanella scull off","Cloches ecole hors"},
	/* 22*/ {"Sounder test off","Test sirena off","Sondeur de test hors"},
	/* 23*/ {"Fire brigade test off","Test pompieri off","Pompiers test hors"},
	/* 24*/ {"Soak test off","Soak test off","Soak Test hors"},
	/* 25*/ {"Zone test off","Test zona off","Test de la zone hors"},
	/* 26*/ {"Maintenance reminder","Promemoria manutenzione","Memoire d'entretien"},
	/* 27*/ {"Access enabled","Accesso attivato","Acces permis"},
	/* 28*/ {"Access disabled","Accesso disattivato","Acces desactive"},
	/* 29*/ {"Battery connected","Batteria connessa","Batterie connectee"},
	/* 30*/ {"Battery detected","Batteria rilevata","Batterie detectee"},
	/* 31*/ {"Local Repeater OK","Ripetitore locale OK","OK repeteur local"},
	/* 32*/ {"Logic enabled","Logica attiva","Logic permis"},
	/* 33*/ {"External fault OK","Guasto esterno OK","OK defaut externe"},
	/* 34*/ {"Modem OK","Modem OK","Modem OK"},
	/* 35*/ {"Time changed","Ora cambiata","Temps change"},
	/* 36*/ {"Synchronise time","Sincronizzazione ora","Synchronisez le temps"},
	/* 37*/ {"Fire Panel OK","Pannello OK","Panneau OK"},
	/* 38*/ {"Global Repeater OK","Ripetitore globale OK","OK repeteur mondial"},
	/* 39*/ {"Fire brigade signal","Segnale vigili del fuoco","Pompiers du signal"},
	/* 40*/ {"Low battery OK","Batteria scarica OK","OK batterie faible"},
	/* 41*/ {"Charger OK","Caricabatterie OK","Chargeur OK"},
	/* 42*/ {"Earth OK","Terra OK","Terre OK"},
	/* 43*/ {"Zones on","Zone on","Zones sur"},
	/* 44*/ {"Zones off","Zone off","Zones hors"},
	/* 45*/ {"Event buffer full","Buffer eventi pieno","Buffer evenements pleine"},
	/* 46*/ {"External supply OK","Alimentazione esterna OK","OK alimentation externe"},
	/* 47*/ {"Fault OK","Guasto OK","OK defaut"},
	/* 48*/ {"Condition OK","Condizione OK","OK Condition"},
	/* 49*/ {"Key lock enabled","Key lock attivo","Key lock enabled"},
	/* 50*/ {"Hardware test start","Test Hardware inizio","Debut de l'essai du materiel"},
	/* 51*/ {"Hardware test end","Test Hardware fine","Fin de l'essai du materiel"},
	/* 52*/ {"Fire Panel disconnected","Pannello disconnesso","Centrale Incendie deconnecte"},
	/* 53*/ {"Local Repeater disconnected","Ripetitore locale disconnesso","Repeteur local deconnecte"},
	/* 54*/ {"Global Repeater disconnected","Ripetitore globale disconnesso","Repeteur mondial deconnecte"},
	/* 55*/ {"Reserved","Riservato","Reserve"},
	/* 56*/ {"Fault routing on","Guasto routing on","Defaut de routage sur"},
	/* 57*/ {"Fault routing silenced","Guasto routing silenziato","Defaut de routage reduits au silence"},
	/* 58*/ {"Fault routing delay on","Ritardo guasto routing on","Defaut de routage retard sur"},
	/* 59*/ {"Fault routing delay off","Ritardo guasto routing off","Defaut de routage de retarder hors"},
	/* 60*/ {"Fault routing enabled","Guasto routing attivo","Defaut de routage active"},
	/* 61*/ {"Fire protection on","Protezione incendio on","Protection contre les incendies sur les"},
	/* 62*/ {"Fire protection silenced","Protezione incendio silenziata","Protection contre les incendies reduits au silence"},
	/* 63*/ {"Fire protection delay on","Ritardo protezione incendio on","Retard pour la protection incendie sur"},
	/* 64*/ {"Fire protection dealay off","Ritardo protezione incendio off","Protection contre l'incendie dealay hors"},
	/* 65*/ {"Fire protection enabled","Protezione incendio attiva","Protection contre l'incendie a permis"},
	/* 66*/ {"Fault routing test off","Test guasto routing off","Defaut de routage test hors"},
	/* 67*/ {"Fire protection test off","Test protezione incendio off","Test de protection contre les incendies hors"},
	/* 68*/ {"User log","User log","User log"},
	/* 69*/ {"Loop test off","Loop test off","Loop test off"},
	/* 70*/ {"Modem test","Modem test","Modem test"},
	/* 71*/ {"Printer on","Stampante on","Imprimante sur"},
	/* 72*/ {"Network Like OK","Rete OK","Reseau Comme OK"},
	/* 73*/ {"Auxiliary supply OK","Alimentatore ausiliare OK","OK d'alimentation auxiliaire"},
	/* 74*/ {"Third source ok","Terza fonte OK","OK Troisieme source"},
	/* 75*/ {"Fire brigade feedback","Retroazione vigili del fuoco","Pompiers commentaires"},
	/* 76*/ {"Clear all event buffers","Cancella tutti i buffer eventi","Effacer tous les memoires tampons d'evenements"},
	/* 77*/ {"Call on line 1","Chiamata su linea 1","Appelez la ligne 1"},
	/* 78*/ {"Call on line 2","Chiamata su linea 2","Appelez la ligne 2"},
	/* 79*/ {"Call on line 3","Chiamata su linea 3","Appelez la ligne 3"},
	/* 80*/ {"Call on line 4","Chiamata su linea 4","Appelez la ligne 4"},
	/* 81*/ {"End of call line 1","Chiamata terminata linea 1","Fin de la 1 ligne d'appel"},
	/* 82*/ {"End of call line 2","Chiamata terminata linea 2","Fin de la 2 ligne d'appel"},
	/* 83*/ {"End of call line 3","Chiamata terminata linea 3","Fin de la 3 ligne d'appel"},
	/* 84*/ {"End of call line 4","Chiamata terminata linea 4","Fin de la 4 ligne d'appel"},
	/* 85*/ {"BFS enabled","BFS attivo","BFS permis"},

	/* 86*/ {"FSK locked from EMZ","FSK bloccato da EMZ","FSK verrouillee de EMZ"},
	/* 87*/ {"FSK door closed","FSK chiusura porta","Porte fermee FSK"},
	/* 88*/ {"FSK locked","FSK bloccato","FSK verrouille"},

	/* 89*/ {"Communication with CMSI (SDI A) ok","Comunicazione con CMSI (SDI A) ok","Communication avec CMSI (SDI A) ok"},
	/* 90*/ {"LON device communication ok","LON comunicazione dispositivi ok","Ok LON dispositif de communication"},
	/* 91*/ {"LON device fault ok","LON guasto dispositivi ok","Ok LON defaut de l'appareil"},
	/* 92*/ {"LON controller fault ok","Controller LON guasto ok","LON controleur faute ok"},
	/* 93*/ {"Communication with CMSI (SDI B) ok","Comunicazione con COMSI (SDI B) ok","Communication avec CMSI (SDI B) ok"},
	/* 94*/ {"LON device enabled","Dispositivo LON attivi","Dispositif de Lon permis"},
	/* 95*/ {"LA reset","LA reset","LA reset"},
	/* 96*/ {"MCP FB test off (NEN)","MCP FB test off (NEN)","MCP FB test hors (NEN)"},
	/* 97*/ {"MCP FB on (NEN)","MCP FB on (NEN)","MCP FB (NEN)"},
	/* 98*/ {"MCP FB enable (NEN)","MCP FB attivo (NEN)","MCP FB de validation (NEN)"},
	/* 99*/ {"Fault O/P to FB (Finland)","Guasto O/P a FB (Finlandia)","Defaut O / P a FB (Finlande)"},
	/*100*/ {"Pager communication ok","Comunicazione pager ok","Pager communication ok"},
	/*101*/ {"Access enabled (ext)","Accesso attivato (ext)","Acces est active (ext)"},
	/*102*/ {"Access disabled (ext)","Accesso disattivato (ext)","Acces handicapes (ext)"},
	/*103*/ {"","",""},
	/*104*/ {"","",""},
	/*105*/ {"","",""},
	/*106*/ {"","",""},
	/*107*/ {"","",""},
	/*108*/ {"","",""},
	/*109*/ {"","",""},
	/*110*/ {"","",""},
	/*111*/ {"","",""},
	/*112*/ {"","",""},
	/*113*/ {"","",""},
	/*114*/ {"","",""},
	/*115*/ {"","",""},
	/*116*/ {"","",""},
	/*117*/ {"","",""},
	/*118*/ {"","",""},
	/*119*/ {"","",""},
	/*120*/ {"","",""},
	/*121*/ {"Automatic Evacuation","Evacuazione automatica","Evacuation automatique"},
	/*122*/ {"Manual Evacuation","Evacuazione manuale","Evacuation manuelle"},
	/*123*/ {"","",""},
	/*124*/ {"","",""},
	/*125*/ {"Evacuation Reset","Reset evacuazione","Reinitialiser evacuation"}

	};

	//LON_ALARM[event][language]

	private static final String LON_ALARM[][] =
	{
	/*  0*/ {"Sounder fault","Sirena guasta","faute Sondeur"},
	/*  1*/ {"Automatic Fire Brigade fault","Guasto vigili del fuoco","Automatique faute pompiers"},
	/*  2*/ {"Fire Protection fault","Protezione incendio guasto","Faute protection contre les incendies"},
	/*  3*/ {"Fault Routing fault","Routing guasto","Defaut de routage faute"},
	/*  4*/ {"Earth fault","Terra guasta","Defaut a la terre"},
	/*  5*/ {"Low Battery fault","Errore batteria scarica","Faute de batterie faible"},
	/*  6*/ {"Mains fault","Rete guasta","defaut reseau"},
	/*  7*/ {"Communication fault","Comunicazione guasta","Defaut de communication"},
	/*  8*/ {"Disabled","Disattivo","Desactive"},
	/*  9*/ {"Charger fault","Caricabatterie guasto","defaut chargeur"},
	/* 10*/ {"Supply fault","Alimentatore guasto","Fourniture de defaut"},
	/* 11*/ {"Fault","Guasto","Faute"},
	/* 12*/ {"MCP Fire Brigade fault","MCP incendio guasto","MCP Fire Brigade faute"},
	/* 13*/ {"Output fault","Uscita guasta","Faute de sortie"},
	/* 14*/ {"Input fault","Ingresso guasto","Faute d'entree"},
	/* 15*/ {"Auxiliary fault","Guasto ausiliare","Faute auxiliaire"},
	/* 16*/ {"3rd Source fault","Terza fonte guasta","Faute trois source"},
	/* 17*/ {"Battery Test fault","Errore test batteria","Faute de test de batterie"},
	/* 18*/ {"Local Evacuation","Evacuazione locale","evacuation locale"},
	/* 19*/ {"Open Network Ring A","Network Ring A aperto","Ouvrez reseau en anneau A"},
	/* 20*/ {"Open Netword Ring B","Network Ring B aperto","Ouvrez reseau en anneau B"},
	/* 21*/ {"Invalid Hardware Revision","Revisione Hardware invalida","Revision du materiel non valide"},
	/* 22*/ {"Invalid OEM Code","Codice OEM invalido","Blancs de codes OEM"},
	/* 23*/ {"Invalid Product Code","Codice prodotto invalido","Code de produit non valide"},
	/* 24*/ {"Invalid Configuration","Configurazione invalida","Configuration invalide"},
	/* 25*/ {"Invalid Software Revision","Revisione software invalida","Revision du logiciel non valide"},
	};

	/**
	 * Maps a byte position in a status frame to the LED variable published from it;
	 * processResponse reads every key on each status frame, in HashMap order, and values other
	 * than 0, 1 and 2 publish nothing.
	 */
	private static final HashMap<Integer,String> ledEvents = new HashMap<Integer, String>();
	static {
		//leds with value = 0(off), 1(on), 2(blinking)
		//(status response byte index - variable/led relation)
		ledEvents.put(19,"led.general.fire.1");
		ledEvents.put(20,"led.general.fire.2");
		ledEvents.put(21,"led.general.processor");
		ledEvents.put(22,"led.general.supply.fault");
		ledEvents.put(23,"led.general.disabled");
		ledEvents.put(24,"led.general.fault");
		ledEvents.put(25,"led.general.supply");
		ledEvents.put(44,"led.general.system.fault");
		ledEvents.put(29,"led.brigade.delay.off");
		ledEvents.put(30,"led.brigade.delay.on");
		ledEvents.put(31,"led.brigade.stop");
		ledEvents.put(32,"led.brigade.fault");
		ledEvents.put(34,"led.brigade.signal");
		ledEvents.put(35,"led.sounder.delay.on");
		ledEvents.put(39,"led.sounder.silence");
		ledEvents.put(40,"led.sounder.fault");
		ledEvents.put(42,"led.sounder.sound");
		ledEvents.put(43,"led.sounder.delay.off");
		ledEvents.put(47,"led.control.test");
		ledEvents.put(48,"led.control.disabled");
		ledEvents.put(50,"led.control.silence.buzzer");
		ledEvents.put(36,"led.all");
		ledEvents.put(37,"led.panel");
	}
	/**
	 * Body of the monitor thread. It parses the options, chooses the language, restores the log,
	 * optionally registers the GUI, loops over frames until initialization ends, announces the
	 * server online and fires startup events, then handles frames until quit. Any exception leaves
	 * both loops and falls through to the offline report at the end.
	 */
	void monitor(int ioIndex, ioMonitor ioMon) {
		
	    // A fresh Properties resets initialization to state 1 and the sequence counter to -1 on
	    // every restart of the thread.
	    prop = new Properties();
	    
	    // Marked uninitialized until the init loop finishes, so other parts of the system see the
	    // server as not ready during the walk.
	    SystemState.ioServersInitializedSet(ioIndex, false);
	    SystemState.ioServersSocket[ioIndex] = new Socket();
	    
	    prop.serverName = Configuration.ioServersName.elementAt(ioIndex);
	    prop.commPort = Configuration.ioServersComm.elementAt(ioIndex);
	    raldabex.messageLog("ioMonitor - started [" + prop.serverName + "]");
	    
	    // Options are comma-separated; a bare key counts as "true". For example
	    // "gui=false,logsize=50" turns the GUI off and keeps 50 log entries, while "accesscode"
	    // alone gets the value "true", fails parsing and is reported and ignored.
	    String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
	    for (int i = 0; i < options.length; i++) {

	      // Only the parts before the first and second '=' are used, so "gui=true=x" is read as
	      // gui=true; an empty option gives an empty key that matches nothing.
	      String[] keyValue = options[i].split("=");
	      if (keyValue.length >= 1) {

	        String param = keyValue[0].trim().toLowerCase();
	        // Key and value are trimmed and lower-cased, so "GUI = FALSE" is accepted.
	        String value = ((keyValue.length == 1) ? "true" : keyValue[1].trim().toLowerCase());

	        if (param.equalsIgnoreCase("gui")) {
	          if (value.equalsIgnoreCase("true")) {
	            prop.guiSupport = true;
	          } 
	          else if (value.equalsIgnoreCase("false")) {
	            prop.guiSupport = false;
	          } 
	          else {
	            raldabex.errorLog("ioMonitor - ioServersOption format error [" + prop.serverName + "] - gui ignored");
	          }
	        } 
	        else if (param.equalsIgnoreCase("startupevents")) {
	          if (value.equalsIgnoreCase("true")) {
	            prop.genEvents= true;
	          } 
	          else if (value.equalsIgnoreCase("false")) {
	            prop.genEvents= false;
	          } 
	          else {
	            raldabex.errorLog("ioMonitor - ioServersOption format error [" + prop.serverName + "] - startupevents ignored");
	          }
	        } 
	        else if (param.equalsIgnoreCase("accesscode")) {
	          // The code must be a decimal number from 0 to 9999; "12345" or "-1" throws, is
	          // caught and leaves the default 0.
	          try {
	        	int ac = Integer.parseInt(value);
	            if ((ac < 0) || (ac > 9999)) {
	              throw new Exception();
	            }
	            prop.accessCode = ac;
	          } catch (Exception e) {
	            raldabex.errorLog("ioMonitor - ioServersOption format error [" + prop.serverName + "] - accesscode ignored");
	          }
	        } 
	        else if (param.equalsIgnoreCase("keypaddisable")) {
	          if (value.equalsIgnoreCase("true")) {
	            prop.keypadDisable = true;
	          } 
	          else if (value.equalsIgnoreCase("false")) {
	            prop.keypadDisable = false;
	          } 
	          else {
	            raldabex.errorLog("ioMonitor - ioServersOption format error [" + prop.serverName + "] - keypaddisable ignored");
	          }
	        }
	        else if (param.equalsIgnoreCase("controlsdisable")) {
		          if (value.equalsIgnoreCase("true")) {
		            prop.controlsDisable = true;
		          } 
		          else if (value.equalsIgnoreCase("false")) {
		            prop.controlsDisable = false;
		          } 
		          else {
		            raldabex.errorLog("ioMonitor - ioServersOption format error [" + prop.serverName + "] - controlsdisable ignored");
		          }
	        } 
	        else if (param.equalsIgnoreCase("displayhlcolor")) {
		          try {
		        	// Parsed as hexadecimal and limited to 0..0xffffff, so "ff8800" passes and
		        	// "1000000" is rejected.
		        	int c = Integer.parseInt( value, 16 );
		            if ( ( c < 0 ) || ( c > 0xffffff ) ) {
		              throw new Exception();
		            }
			        this.display.dsplHLColor = "" + c;
		          } catch (Exception e) {
		            raldabex.errorLog("ioMonitor - ioServersOption format error [" + prop.serverName + "] - displayhlcolor ignored");
		          }
	        } 
	        else if (param.equalsIgnoreCase("logsize")) {
		          try {
		        	// Negative sizes are rejected; zero is accepted and still lets uiSet keep the
		        	// single newest entry.
		        	int l = Integer.parseInt(value);
		            if (l < 0) {
		              throw new Exception();
		            }
		            prop.logSize = l;
		          } catch (Exception e) {
		            raldabex.errorLog("ioMonitor - ioServersOption format error [" + prop.serverName + "] - logsize ignored");
		          }
	        }
	      }
	    }
	    // All three choices use the same "dd MMM HH:mm" pattern, so only the month abbreviation
	    // changes with the locale.
	    switch (Configuration.language) {
	  		case 1: 
	  	      prop.dateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.ITALIAN);
	  	      language=1;
	  	      break;
	  		case 2: 
	  	      prop.dateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.FRENCH);
	  	      language=2;
	  	      break;
	  		default: 
	  	      prop.dateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.ENGLISH);
	  	      language=0;
	  	      break;
	    }
	    // Must come after the options are parsed, because loadLogs limits the restored entries to
	    // prop.logSize.
	    loadLogs();

	    // Registration happens only with GUI support, and keypad() and uiSet() check the same flag
	    // before doing anything.
	    if (prop.guiSupport) {
	      PluginsWrapper.register(prop.serverName,32,this);
	    }

	    try {

	      // The heartbeat is set here and after each init step, so the long walk over loops and
	      // sensors keeps counting as activity.
	      ioMon.heartbeat = System.currentTimeMillis();
	      ioMon.dispatcher = true;
	      // Each frame read advances the state machine; the loop ends only when state 0 is reached
	      // after the emulation reply, or when quit is set.
	      while (!ioMon.quit && prop.initialization_status > 0) {
	    	processInitResponse(ioMon, read(ioMon));
	      }

	      // Skipped on quit during initialization, so online status and startup events are
	      // published only after a complete walk.
	      if (!ioMon.quit) {
	        SystemState.ioServersInitializedSet(ioIndex,true);     
	        // Written with events on, and uiSet hides the ".connection.label" widget for "online".
	        ioWrite(true, "connection", "online");
	        
	        Logger.log( Logger.Mode.SECURITY, "RALDABEX online", prop.serverName);
	        uiSet("log","RALDABEX online");

	        try {
	          // A failure in the user hook is logged and does not stop the monitor.
	          userCode.IOStartupEvent(ioIndex);
	        } catch (Exception e) {
	          raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
	        }

	        // Server 0 fires "IOSTART", any other index n fires "IOSTARTn"; both also fire
	        // "IOSTART" plus the server name, so index 2 named "fp1" fires "IOSTART2" and
	        // "IOSTARTfp1".
	        if (ioIndex > 0) {
	          events.eventsExec("IOSTART" + ioIndex,0,0,null);
	        }
	        else {
	          events.eventsExec("IOSTART",0,0,null);
	        }

	        events.eventsExec("IOSTART" + prop.serverName,0,0,null);

	        // From here on every published change raises events, whatever the startupevents option
	        // chose for the values published during initialization.
	        prop.genEvents= true;
	      }
	      
	      // Steady state: each complete frame goes to processResponse, which also sends the ACK or
	      // a queued reset request.
	      while (!ioMon.quit) {
	        Vector<Byte> resp = read(ioMon);
	        processResponse(resp,ioMon);
	      }
	      
	    } catch (Exception e) {
	      Logger.log( Logger.Mode.ERROR,"ioMonitor - Exception - " + e.getLocalizedMessage(), prop.serverName);
	    }

	    // Reached on quit and after any exception, so the server is always reported offline when
	    // the thread ends.
	    SystemState.ioServersInitializedSet(ioIndex,false);
	    raldabex.errorLog("ioMonitor - quit [" + prop.serverName + "]");
	    ioWrite(true, "connection", "offline");

	    
	  }

	/**
	 * Restores the log from a persistent variable in which entries are separated by a single ';'
	 * and a literal ';' is stored doubled. For example "a;;b;c" yields the two entries "a;b" and
	 * "c". Reading stops once logSize entries are collected, and a load error is logged and leaves
	 * whatever was read so far.
	 */
	private void loadLogs() {
	    try {
	      StringBuilder sb = new StringBuilder();
	      logs = new Vector<String>(prop.logSize);
	      String persistentlog = SystemState.varGet("__raldabex__fp2000." + prop.serverName + ".log!");
	      if (persistentlog != null) {

	        for (int i = 0; i < persistentlog.length(); i++) {

	          char c = persistentlog.charAt(i);
	          // Ordinary characters go into the current entry.
	          if (c != ';') {
	            
	        	sb.append(c);

	          }
	          else if ((i + 1 < persistentlog.length()) && (persistentlog.charAt(i + 1) == ';')) {

	            sb.append(c);
	            i++;

	          }
	          else {

	            // A single ';' closes the current entry.
	            logs.add(sb.toString());
	            if (logs.size() >= prop.logSize) {
	              break;
	            }

	            sb = new StringBuilder();
	          }

	        }

	        // The text after the last separator is still an entry, unless the limit is already
	        // reached or it is empty.
	        if ((logs.size() < prop.logSize) && (sb.length() > 0)) {
	          logs.add(sb.toString());
	        }

	      }
	    }
	    catch (Exception e) {
	      Logger.log( Logger.Mode.ERROR, "Error loading saved logs", prop.serverName);
	    }

	}

	/**
	 * Writes the log back in the format loadLogs reads: each ';' inside an entry doubled, entries
	 * joined by single ';', empty entries dropped. For example the entries "x;y" and "z" become
	 * "x;;y;z".
	 */
	private void saveLogs() {

		try {
		      StringBuilder persistentlog = new StringBuilder();
		      for (int i = 0; i < logs.size(); i++) {

		        String line = logs.get(i).replace(";", ";;");
		        if (line.length() > 0) {

		          if (persistentlog.length() > 0) {
		            persistentlog.append(';');
		          }
		          persistentlog.append(line);

		        }
		      }
		      SystemState.varSet("__raldabex__fp2000." + prop.serverName + ".log!", persistentlog.toString());
		    } catch (Exception e) {
		      Logger.log( Logger.Mode.ERROR, "Error saving logs", prop.serverName);
		    }
	}

	/**
	 * Collects one frame from the comm port, one byte per call. -2 (0xFE) is the delimiter and -3
	 * (0xFD) marks the next byte as escaped. The result holds the frame without delimiters,
	 * checksum included; after quit it may be empty or partial.
	 */
	private Vector<Byte> read(ioMonitor ioMon) {
	    
		Vector<Byte> resp = new Vector<Byte>();
	    boolean ntf = false;
	    byte[] bytes;
	    
	    while (!ioMon.quit) {

	      bytes = util.readCommBytes(prop.commPort,1);
	      // Nothing was read: poll again until quit is set.
	      if ((bytes == null) || (bytes.length != 1)) {
	        continue; 
	      }
	    	
	      if (bytes[0] != -2) {

	        // The escape byte itself is never stored; only the flag is set for the next byte.
	        if (bytes[0] == -3) {
	          
	          ntf = true;
	          continue;

	        }
	        else if (ntf) {

	          // Adding 128 restores the escaped byte, the inverse of NTFExpansion: 0x7D becomes
	          // 0xFD and 0x7E becomes 0xFE.
	          resp.add((byte)(bytes[0] + 128));
	          ntf = false;
	          continue;

	        }
	        else {
	          resp.add(bytes[0]);
	          continue;
	        }
	      }
	    	
	      // A delimiter with nothing collected is skipped, so the closing delimiter of one frame
	      // followed by the opening one of the next does not produce an empty frame.
	      if (resp.size() > 0) {
	        break;
	      }

	    }

	    return resp;

	}

	/**
	 * Advances the initialization state machine by one frame. Byte 0 classifies the frame (exactly
	 * 0x40 for an ACK, top two bits otherwise), byte 1 echoes the sequence number, byte 4 names
	 * the message, and the last two bytes are the checksum. Most branches answer with the next
	 * request rather than an ACK, and a frame that matches the current state is what moves
	 * prop.initialization_status on. Frames of five bytes or fewer are dropped unanswered.
	 */
	private void processInitResponse(ioMonitor ioMon, Vector<Byte> resp) throws IOException {
	    int idx;
	    byte b1;
	    byte b2;
	    int str1len;
	    int str2len;
	    int strlen;
	    int loopIdx;
	    int sensIdx;
	    int val;
	    StringBuilder text1;
	    StringBuilder text2;
	    Loop l;
	    Sensor s;
	    Zone z;
	    Area a;
	    Output o;
	    Input in;
	    
	    if (resp.size() > 5) {
	      
	    	// Saved before the checksum test so that even a NAK echoes the packet byte of the
	    	// frame it rejects.
	    	prop.pkt = (byte)(resp.get(0) & 0x3f);
	    	
	    	// A bad frame gets a NAK and leaves the state unchanged.
	    	if (!checksum(resp)) {
	    	      
	    		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - checksum error", prop.serverName);
	    		write(NAK);
	    		return;
	    		
	    	}
	    	
	    	// Only an ACK that carries the sequence number of the most recent write advances the
	    	// state; the dispatcher resends the serial request every three seconds in state 1, so
	    	// ACKs of older copies are ignored.
	    	if (resp.get(0) == 0x40) {
	    	      
	    		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - ACK received", prop.serverName);
	    		      	
    	      	if (prop.initialization_status == 1 && resp.get(1) == (byte)prop.typ) {
    	        
    	      		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Serial initialization acknowledged", prop.serverName);
    	      		
    	      		// From here on write() puts this address into byte 3 of every frame.
    	      		prop.panelIDAddr = resp.get(3);
    	      		Logger.log( Logger.Mode.EVENT,"ioMonitor - Connection established - Panel ID Addr: " + ((int)prop.panelIDAddr & 255), prop.serverName);
    	      		
    	      		ioMon.heartbeat = System.currentTimeMillis();
    	      		prop.initialization_status = 2;
    	      		
    	      	} 
    	      	else if ((prop.initialization_status == 3) && (resp.get(1) == (byte)prop.typ)) {
    	        
    	      		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Initialization sequence complete", prop.serverName);
    	      		
    	      		access_req[6] = (byte)(prop.accessCode >>> 8 & 0xff);
    	      		access_req[7] = (byte)(prop.accessCode & 0xff);
    	      		write(access_req);
    	      		
    	      		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Access request sent", prop.serverName);
    	      		
    	      		ioMon.heartbeat = System.currentTimeMillis();
    	      		prop.initialization_status = 4;
    	      		
    	      	}
	    	}
	    	else if ( (prop.initialization_status == 2) 
	    		&& ( (resp.get(0) & 0xc0 ) == 0xc0) && (resp.get(4) == 10) ) {
	    	       
	    		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Network Map Request received", prop.serverName);
	    		write(network_map_resp);
	    		
	    		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Network Map sent", prop.serverName);
	    	    ioMon.heartbeat = System.currentTimeMillis();
	      		
	    	    prop.initialization_status = 3;
	    	    
	    	} 
	    	else if ( ( (resp.get(0) & 0xc0) == 0) && (resp.get(4) == 35)) {

	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Set up reply received", prop.serverName);
	          
	          if (prop.initialization_status == 4) {
	        
	        	  // Payload 0 grants access and the configuration is requested.
	        	  if (resp.get(5) == 0) {
	        		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Access granted", prop.serverName);
	        		
	        		write(configuration_req);
	        		
	        		ioMon.heartbeat = System.currentTimeMillis();
	        		prop.initialization_status = 5;
	        		
	        	  }
	        	  else {

	        		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Access denied", prop.serverName);
	        		
	        		// On refusal the code is cleared and the whole walk over loops, zones, areas,
	        		// inputs and outputs is skipped: the next state is 17, waiting for a status
	        		// frame.
	        		prop.accessCode = 0;
	        		
	        		ioMon.heartbeat = System.currentTimeMillis();
	        		write(status_req);
	        		
	        		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Status request sent", prop.serverName);
	        		prop.initialization_status = 17;
	        	  }	      	
	          } 
	          else if ( (prop.initialization_status == 7) && (resp.get(5) == 19)) {

	        	  Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Sensor max addr reached on loop " + ((int)nv_sensor_data_req[6] & 255), prop.serverName);
	        	  
	        	  if ( loops_iterator.hasNext() ) {
	        		  
	        		  nv_sensor_data_req[6] = (byte) ( (Loop) loops_iterator.next() ).idx;
	        		  nv_sensor_data_req[7] = 1;
	        	      write(nv_sensor_data_req);
	        	      
	        	      Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Sensor data request sent [" + ((int)nv_sensor_data_req[6] & 255) + "," + ((int)nv_sensor_data_req[7] & 255) + "]", prop.serverName);
	        	      
	        	  } 
	        	  else {
	        	    
	            	Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Loop max addr reached", prop.serverName);
	            	
	            	nv_area_data_req[6] = 1;
	                write(nv_area_data_req);
	                
	                Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Area data request sent [" + ((int)nv_area_data_req[6] & 255) + "]", prop.serverName);
	                ioMon.heartbeat = System.currentTimeMillis();
	                this.prop.initialization_status = 8;
	            }

	          }

	    	}
	    	else if ( (prop.initialization_status == 5) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 6)) {
	    	      
	    		Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Configuration received", prop.serverName);
	    	      
	    		loops_num = (resp.get(47) & 0xff);
	    	    areas_num = (resp.get(50) & 0xff);
	    	    start_zone = resp.get(48);
	    	    end_zone = (resp.get(49) & 0xff);
	    	    
	    	    b1 = resp.get(15);
	    	    b2 = resp.get(16);
	    	    inputs_num = (b1 & 0xff) << 8;
	    	    inputs_num += (b2 & 0xff);
	    	    
	    	    b1 = resp.get(17);
	   	        b2 = resp.get(18);
	   	        outputs_num = (b1 & 0xff) << 8;
	   	        outputs_num += (b2 & 0xff);
	   	      
	   	        // The loop walk always starts at loop 1.
	   	        nv_loop_data_req[6] = (byte)1;
	   	        write(nv_loop_data_req);
	   	        
	   	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Loop data request sent [1]", prop.serverName);
	   	        ioMon.heartbeat = System.currentTimeMillis();
	   	        prop.initialization_status = 6;

	    	} 
	    	else if ( (prop.initialization_status == 6) &&
	    			  ((resp.get(0) & 0xc0) == 0) &&
	    			   (resp.get(4) == 10) ) {
	    		
	    		idx = (resp.get(5) & 0xff);
		        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Loop data received [" + idx + "]", prop.serverName);
		 
		        if ((resp.get(6) & 0x1) == 1)
		        {
		          loops.put(idx,new Loop(idx));
		        }
		 
		        // The request byte is read unsigned. With loops_num 4, loops 1 to 4 are asked for
		        // and the reply to loop 4 ends the walk.
		        if ((nv_loop_data_req[6] & 0xff) < loops_num)
		        {
		          nv_loop_data_req[6] = (byte)(nv_loop_data_req[6] + 1);
		          write(nv_loop_data_req);
		          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Loop data request sent [" + (nv_loop_data_req[6] & 0xff) + "]", prop.serverName);
		        }
		        else if (loops.size() > 0)
		        {
		          // Sensors are walked loop by loop in the iteration order of the HashMap, not in
		          // numeric order, starting each loop at address 1.
		          loops_iterator = loops.values().iterator();
		          nv_sensor_data_req[6] = (byte)(loops_iterator.next()).idx;
		          nv_sensor_data_req[7] = (byte)1;
		          write(nv_sensor_data_req);
		          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Sensor data request sent [" + (nv_sensor_data_req[6] & 0xff) + "," + (nv_sensor_data_req[7] & 0xff) + "]", prop.serverName);
		          ioMon.heartbeat = System.currentTimeMillis();
		          prop.initialization_status = 7;
		        }
		        else
		        {
		          // With no loop present the sensor walk is skipped and areas are requested
		          // directly.
		          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - no loops enabled", prop.serverName);
		          nv_area_data_req[6] = 1;
		          write(nv_area_data_req);
		          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Area data request sent [" + (nv_area_data_req[6] & 0xff) + "]", prop.serverName);
		          ioMon.heartbeat = System.currentTimeMillis();
		          prop.initialization_status = 8;
		        }
	    	} 
	    	else if ( (prop.initialization_status == 7) &&
	    		((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 7) ) {

	        // A sensor reply describes the address in bytes 5 and 6. Bit 0 of byte 7 marks a
	        // fitted sensor, whose zone is byte 9 and which carries two length-prefixed texts.
	        // With a first length of 5 at byte 11, text 1 fills bytes 12 to 16, the second length
	        // sits at byte 17 and text 2 starts at byte 18.
	        loopIdx = (resp.get(5) & 0xff);
	        sensIdx = (resp.get(6) & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Sensor data received [" + loopIdx + "," + sensIdx + "]", prop.serverName);
	        if ((resp.get(7) & 0x1) == 1){

	          str1len = (resp.get(11) & 0xff);
	          str2len = (resp.get(12 + str1len) & 0xff);
	          text1 = new StringBuilder();
	          if (str1len > 0){
	            for (int i = 12; i < 12 + str1len; i++) {
	              text1.append((char)resp.get(i).byteValue());
	            }
	          }
	          text2 = new StringBuilder();
	          if (str2len > 0){
	            for (int i = 13 + str1len; i < 13 + str1len + str2len; i++) {
	              text2.append((char)resp.get(i).byteValue());
	            }
	          }
	          // The sensor is stored under the loop named in the reply, and the Sensor constructor
	          // publishes its name.
	          loops.get( loopIdx ).addSensor(sensIdx,(resp.get(9) & 0xff),text1.toString(),text2.toString());
	        }

	        // The next address is requested whether or not this one was fitted; only message 35
	        // with payload 19 ends the loop.
	        nv_sensor_data_req[7] = (byte)(nv_sensor_data_req[7] + 1);
	        write(nv_sensor_data_req);

	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Sensor data request sent [" + (nv_sensor_data_req[6] & 0xff) + "," + (nv_sensor_data_req[7] & 0xff) + "]", prop.serverName);
	        ioMon.heartbeat = System.currentTimeMillis();

	    	}
	    	else if ( (prop.initialization_status == 8) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 9) ) {

	        // An area reply: bit 0 of byte 6 marks an area in use, its name length is byte 12 and
	        // the text starts at byte 13.
	        idx = (resp.get(5) & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Area data received [" + idx + "]", prop.serverName);

	        if ((resp.get(6) & 0x1) == 1){

	          strlen = (resp.get(12) & 0xff);
	          text1 = new StringBuilder();
	          if (strlen > 0){
	            for (int i = 13; i < 13 + strlen; i++) {
	              text1.append((char)resp.get(i).byteValue());
	            }
	          }

	          areas.put(idx,new Area(idx,text1.toString()));

	        }

	        // Areas 1 to areas_num are queried; after the last one the zone walk starts at
	        // start_zone.
	        if ((nv_area_data_req[6] & 0xff) < areas_num){

	          nv_area_data_req[6] = (byte)(nv_area_data_req[6] + 1);

	          write(nv_area_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Area data request sent [" + (nv_area_data_req[6] & 0xff) + "]", prop.serverName);

	        }
	        else{

	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Area max addr reached", prop.serverName);

	          nv_zone_data_req[6] = start_zone;
	          write(nv_zone_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Zone data request sent [" + (nv_zone_data_req[6] & 0xff) + "]", prop.serverName);
	          this.prop.initialization_status = 9;

	        }

	        ioMon.heartbeat = System.currentTimeMillis();

	    	}
	    	else if ( (prop.initialization_status == 9) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 8) ) {

	        // A zone reply: bit 0 of byte 6 marks a zone in use, byte 7 is its area, byte 8 the
	        // name length and the text starts at byte 9.
	        idx = (resp.get(5) & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Zone data received [" + idx + "]", prop.serverName);

	        if ((resp.get(6) & 0x1) == 1){

	          strlen = (resp.get(8) & 0xff);
	          text1 = new StringBuilder();
	          if (strlen > 0){
	            for (int i = 9; i < 9 + strlen; i++) {
	              text1.append((char)resp.get(i).byteValue());
	            }
	          }

	          val = (resp.get(7) & 0xff);
	          zones.put(idx,new Zone(idx,val,text1.toString()));

	        }

	        // Zones are queried up to end_zone inclusive; then inputs start at number 1.
	        if ((nv_zone_data_req[6] & 0xff) < end_zone){

	          nv_zone_data_req[6] = (byte)(nv_zone_data_req[6] + 1);

	          write(nv_zone_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Zone data request sent [" + (nv_zone_data_req[6] & 0xff) + "]", prop.serverName);

	        }
	        else{

	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Zone max addr reached", prop.serverName);

	          nv_input_data_req[6] = 0;
	          nv_input_data_req[7] = 1;

	          write(nv_input_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Input data request sent [1]", prop.serverName);

	          this.prop.initialization_status = 10;

	        }

	        ioMon.heartbeat = System.currentTimeMillis();

	    	}
	    	else if ( (prop.initialization_status == 10) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 11) ) {

	        // An input reply: the number is bytes 5-6 big-endian and the name length is byte 12.
	        // There is no presence bit, so every reply is stored.
	        b1 = resp.get(5);
	        b2 = resp.get(6);
	        idx = (b1 & 0xff) << 8;
	        idx += (b2 & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Input data received [" + idx + "]", prop.serverName);

	        strlen = (resp.get(12) & 0xff);
	        text1 = new StringBuilder();
	        if (strlen > 0){
	          for (int i = 13; i < 13 + strlen; i++) {
	            text1.append((char)resp.get(i).byteValue());
	          }
	        }

	        inputs.put(idx,new Input(idx,text1.toString()));

	        // The next number is derived from the reply, not from the request. Input 255 leads to
	        // 256, sent as bytes 0x01, 0x00.
	        if (idx < inputs_num){

	          idx++;
	          nv_input_data_req[6] = (byte)((idx) >>> 8);
	          nv_input_data_req[7] = (byte)(idx);

	          write(nv_input_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Input data request sent [" + idx + "]", prop.serverName);

	        }
	        else{

	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Input max addr reached", prop.serverName);

	          nv_output_data_req[6] = 0;
	          nv_output_data_req[7] = 1;

	          write(nv_output_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Output data request sent [1]", prop.serverName);

	          this.prop.initialization_status = 11;

	        }

	    	}
	    	else if ( (prop.initialization_status == 11) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 12) ) {

	        // An output reply uses the same numbering as inputs, but its name length is at byte 13
	        // and the text starts at byte 14.
	        b1 = resp.get(5);
	        b2 = resp.get(6);
	        idx = (b1 & 0xff) << 8;
	        idx += (b2 & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Output data received [" + idx + "]", prop.serverName);

	        strlen = (resp.get(13) & 0xff);
	        text1 = new StringBuilder();
	        if (strlen > 0){
	          for (int i = 14; i < 14 + strlen; i++) {
	            text1.append((char)resp.get(i).byteValue());
	          }
	        }

	        outputs.put(idx,new Output(idx,text1.toString()));

	        if (idx < outputs_num){

	          idx++;
	          nv_output_data_req[6] = (byte)((idx) >>> 8);
	          nv_output_data_req[7] = (byte)(idx);

	          write(nv_output_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Output data request sent [" + idx + "]", prop.serverName);

	        }
	        else{

	          // The volatile phase follows: sensors (12), zones (13), areas (14), inputs (15) and
	          // outputs (16), each skipped when its map is empty, ending with a status request
	          // (17). The same cascade is repeated at the end of every volatile state below.
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Output max addr reached", prop.serverName);

	          loops_iterator = loops.values().iterator();
	          // nextLoopSensor also sets byte 6 of the sensor request to the loop of the returned
	          // sensor and leaves sensors_iterator on that loop.
	          s = nextLoopSensor();
	          if( s != null ){

	            v_sensor_data_req[7] = (byte)s.idx;
	            write(v_sensor_data_req);

	            Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Sensor Data request sent [" + (v_sensor_data_req[6] & 0xff) + "," + s.idx + "]", prop.serverName);
	            this.prop.initialization_status = 12;

	          }
	          else{

	            zones_iterator = zones.values().iterator();
	            if( zones_iterator.hasNext() ){

	              z = (Zone) zones_iterator.next();
	              v_zone_data_req[6] = (byte)z.idx;
	              write(v_zone_data_req);
	              Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Zone Data request sent [" + z.idx + "]", prop.serverName);
	              this.prop.initialization_status = 13;

	            }
	            else{

	              areas_iterator = areas.values().iterator();
	              if( areas_iterator.hasNext() ){

	                a = (Area) areas_iterator.next();
	                v_area_data_req[6] = (byte)a.idx;
	                write(v_area_data_req);
	                Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Area Data request sent [" + a.idx + "]", prop.serverName);
	                this.prop.initialization_status = 14;

	              }
	              else{

	                inputs_iterator = inputs.values().iterator();
	                if( inputs_iterator.hasNext() ){

	                  in = (Input) inputs_iterator.next();
	                  v_input_data_req[6] = (byte)(in.idx >>> 8);
	                  v_input_data_req[7] = (byte)(in.idx);
	                  write(v_input_data_req);
	                  Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Input Data request sent [" + in.idx + "]", prop.serverName);
	                  this.prop.initialization_status = 15;

	                }
	                else{

	                  outputs_iterator = outputs.values().iterator();
	                  if( outputs_iterator.hasNext() ){

	                    o = (Output) outputs_iterator.next();
	                    v_output_data_req[6] = (byte)(o.idx >>> 8);
	                    v_output_data_req[7] = (byte)o.idx;
	                    write(v_output_data_req);
	                    Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Output Data request sent [" + o.idx + "]", prop.serverName);
	                    this.prop.initialization_status = 16;

	                  }
	                  else{

	                    write(status_req);
	                    Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Status request sent", prop.serverName);
	                    this.prop.initialization_status = 17;

	                  }

	                }

	              }

	            }

	          }

	        }

	    	}
	    	else if ( (prop.initialization_status == 12) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 24) ) {

	        // Updates the sensor named in the reply, then asks for the next sensor of the same
	        // loop, moving to the next loop through nextLoopSensor when this one is exhausted.
	        loopIdx = (resp.get(5) & 0xff);
	        sensIdx = (resp.get(6) & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Sensor Data received [" + loopIdx + "," + sensIdx + "]", prop.serverName);

	        s = ((Loop)loops.get( loopIdx )).sensors.get( sensIdx );
	        s.setStatus(resp);

	        if( sensors_iterator.hasNext() ){

	          s = (Sensor)sensors_iterator.next();
	          v_sensor_data_req[7] = (byte)s.idx;
	          write(v_sensor_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Sensor Data request sent [" + (v_sensor_data_req[6] & 0xff) + "," + s.idx + "]", prop.serverName);

	        }
	        else{

	          s = nextLoopSensor();
	          if( s != null ){

	            v_sensor_data_req[7] = (byte)s.idx;
	            write(v_sensor_data_req);
	            Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Sensor Data request sent [" + (v_sensor_data_req[6] & 0xff) + "," + s.idx + "]", prop.serverName);

	          }
	          else{

	            // All sensors are read; the same cascade as above begins with zones.
	            zones_iterator = zones.values().iterator();
	            if( zones_iterator.hasNext() ){

	              z = (Zone) zones_iterator.next();
	              v_zone_data_req[6] = (byte)z.idx;
	              write(v_zone_data_req);
	              Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Zone Data request sent [" + z.idx + "]", prop.serverName);
	              this.prop.initialization_status = 13;

	            }
	            else{

	              areas_iterator = areas.values().iterator();
	              if( areas_iterator.hasNext() ){

	                a = (Area) areas_iterator.next();
	                v_area_data_req[6] = (byte)a.idx;
	                write(v_area_data_req);
	                Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Area Data request sent [" + a.idx + "]", prop.serverName);
	                this.prop.initialization_status = 14;

	              }
	              else{

	                inputs_iterator = inputs.values().iterator();
	                if( inputs_iterator.hasNext() ){

	                  in = (Input) inputs_iterator.next();
	                  v_input_data_req[6] = (byte)(in.idx >>> 8);
	                  v_input_data_req[7] = (byte)(in.idx);
	                  write(v_input_data_req);
	                  Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Input Data request sent [" + in.idx + "]", prop.serverName);
	                  this.prop.initialization_status = 15;

	                }
	                else{

	                  outputs_iterator = outputs.values().iterator();
	                  if( outputs_iterator.hasNext() ){

	                    o = (Output) outputs_iterator.next();
	                    v_output_data_req[6] = (byte)(o.idx >>> 8);
	                    v_output_data_req[7] = (byte)o.idx;
	                    write(v_output_data_req);
	                    Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Output Data request sent [" + o.idx + "]", prop.serverName);
	                    this.prop.initialization_status = 16;

	                  }
	                  else{

	                    write( status_req );
	                    Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Status request sent", prop.serverName);
	                    this.prop.initialization_status = 17;

	                  }

	                }

	              }

	            }

	          }

	        }
	        ioMon.heartbeat = System.currentTimeMillis();

	    	}
	    	else if ( (prop.initialization_status == 13) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 25) ) {

	        // Updates the zone named in the reply and walks zones_iterator; once it is exhausted,
	        // areas, inputs, outputs or the status request follow.
	        idx = (resp.get(5) & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Zone Data received [" + idx + "]", prop.serverName);

	        z = (Zone) zones.get(idx);
	        z.setStatus(resp);

	        if( zones_iterator.hasNext() ){

	          z = (Zone) zones_iterator.next();
	          v_zone_data_req[6] = (byte)z.idx;
	          write(v_zone_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Zone Data request sent [" + z.idx + "]", prop.serverName);

	        }
	        else{

	          areas_iterator = areas.values().iterator();
	          if( areas_iterator.hasNext() ){

	            a = (Area) areas_iterator.next();
	            v_area_data_req[6] = (byte)a.idx;
	            write(v_area_data_req);
	            Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Area Data request sent [" + a.idx + "]", prop.serverName);
	            this.prop.initialization_status = 14;

	          }
	          else{

	            inputs_iterator = inputs.values().iterator();
	            if( inputs_iterator.hasNext() ){

	              in = (Input) inputs_iterator.next();
	              v_input_data_req[6] = (byte)(in.idx >>> 8);
	              v_input_data_req[7] = (byte)(in.idx);
	              write(v_input_data_req);
	              Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Input Data request sent [" + in.idx + "]", prop.serverName);
	              this.prop.initialization_status = 15;

	            }
	            else{

	              outputs_iterator = outputs.values().iterator();
	              if( outputs_iterator.hasNext() ){

	                o = (Output) outputs_iterator.next();
	                v_output_data_req[6] = (byte)(o.idx >>> 8);
	                v_output_data_req[7] = (byte)o.idx;
	                write(v_output_data_req);
	                Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Output Data request sent [" + o.idx + "]", prop.serverName);
	                this.prop.initialization_status = 16;

	              }
	              else{

	                write( status_req );
	                Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Status request sent", prop.serverName);
	                this.prop.initialization_status = 17;

	              }

	            }

	          }

	        }

	        ioMon.heartbeat = System.currentTimeMillis();

	    	}
	    	else if ( (prop.initialization_status == 14) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 26) ) {

	        // Updates the area named in the reply, then continues with inputs, outputs or the
	        // status request.
	        idx = (resp.get(5) & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Area Data received [" + idx + "]", prop.serverName);

	        a = (Area) areas.get(idx);
	        a.setStatus(resp);

	        if( areas_iterator.hasNext() ){

	          a = (Area) areas_iterator.next();
	          v_area_data_req[6] = (byte)a.idx;
	          write(v_area_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Area Data request sent [" + a.idx + "]", prop.serverName);

	        }
	        else{

	          inputs_iterator = inputs.values().iterator();
	          if( inputs_iterator.hasNext() ){

	            in = (Input) inputs_iterator.next();
	            v_input_data_req[6] = (byte)(in.idx >>> 8);
	            v_input_data_req[7] = (byte)(in.idx);
	            write(v_input_data_req);
	            Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Input Data request sent [" + in.idx + "]", prop.serverName);
	            this.prop.initialization_status = 15;

	          }
	          else{

	            outputs_iterator = outputs.values().iterator();
	            if( outputs_iterator.hasNext() ){

	              o = (Output) outputs_iterator.next();
	              v_output_data_req[6] = (byte)(o.idx >>> 8);
	              v_output_data_req[7] = (byte)o.idx;
	              write(v_output_data_req);
	              Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Output Data request sent [" + o.idx + "]", prop.serverName);
	              this.prop.initialization_status = 16;

	            }
	            else{

	              write( status_req );
	              Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Status request sent", prop.serverName);
	              this.prop.initialization_status = 17;

	            }

	          }

	        }

	        ioMon.heartbeat = System.currentTimeMillis();

	    	}
	    	else if ( (prop.initialization_status == 15) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 31) ) {

	        // Only byte 7 of a volatile input reply is used, and only its bit 0 is kept by
	        // Input.setStatus.
	        b1 = resp.get(5);
	        b2 = resp.get(6);
	        idx = (b1 & 0xff) << 8;
	        idx += (b2 & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Input Data received [" + idx + "]", prop.serverName);

	        in = (Input) inputs.get(idx);
	        in.setStatus( resp.get(7) );

	        if( inputs_iterator.hasNext() ){

	          in = (Input) inputs_iterator.next();
	          v_input_data_req[6] = (byte)(in.idx >>> 8);
	          v_input_data_req[7] = (byte)(in.idx);
	          write(v_input_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Input Data request sent [" + in.idx + "]", prop.serverName);
	          this.prop.initialization_status = 15;

	        }
	        else{

	          outputs_iterator = outputs.values().iterator();
	          if( outputs_iterator.hasNext() ){

	            o = (Output) outputs_iterator.next();
	            v_output_data_req[6] = (byte)(o.idx >>> 8);
	            v_output_data_req[7] = (byte)o.idx;
	            write(v_output_data_req);
	            Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Output Data request sent [" + o.idx + "]", prop.serverName);
	            this.prop.initialization_status = 16;

	          }
	          else{

	            write( status_req );
	            Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Status request sent", prop.serverName);
	            this.prop.initialization_status = 17;

	          }

	        }

	        ioMon.heartbeat = System.currentTimeMillis();

	    	}
	    	else if ( (prop.initialization_status == 16) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 34) ) {

	        // Last volatile state: each output's byte 7 is applied, and the final one triggers the
	        // status request of state 17.
	        b1 = resp.get(5);
	        b2 = resp.get(6);
	        idx = (b1 & 0xff) << 8;
	        idx += (b2 & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Output Data received [" + idx + "]", prop.serverName);

	        o = (Output) outputs.get(idx);
	        o.setStatus( resp.get(7) );

	        if( outputs_iterator.hasNext() ){

	          o = (Output) outputs_iterator.next();
	          v_output_data_req[6] = (byte)(o.idx >>> 8);
	          v_output_data_req[7] = (byte)o.idx;
	          write(v_output_data_req);
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Output Data request sent [" + o.idx + "]", prop.serverName);

	        }
	        else{

	          write( status_req );
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Status request sent", prop.serverName);
	          this.prop.initialization_status = 17;

	        }

	    	}
	    	else if ( ((resp.get(0) & 0xc0) == 0) && ((resp.get(4) == 54) || (resp.get(4) == 28)) ) {

	        processResponse(resp,ioMon);

	        if (this.prop.initialization_status == 17) {

	          write( emulation_cmd_start );
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Emulation command (Start) sent", prop.serverName);

	          this.prop.initialization_status = 18;
	        }

	    	}
	    	else if ((this.prop.initialization_status == 18) && ((resp.get(0) & 0xc0) == 0) && (resp.get(4) == 39) ) {

	        Logger.log( Logger.Mode.VERBOSE, "processResponse - Emulation Command received", prop.serverName);

	        if (resp.get(5) == 2) {

	          ioWrite(prop.genEvents,"emulation", "1");
	          prop.emulation = true;
	        }
	        else{

	          ioWrite(prop.genEvents,"emulation", "0");
	          prop.emulation = false;

	        }
	         this.prop.initialization_status = 0;
	    	}
	    	else if ( (resp.get(0) & 0xc0 ) == 0 && resp.get(4) == 47 ) {

	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Watchdog received", prop.serverName);

	        if (this.prop.initialization_status != 1) {

	        	try {
	          			write( network_watchdog );
	          			Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Watchdog sent", prop.serverName);
	        	} catch(IOException ex){ }

	        }

	    	}
	    	else{

	        Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Unknown message: " + (resp.get(4) & 0xff) + ", " + (resp.get(5) & 0xff), prop.serverName);
	        
	        if (this.prop.initialization_status != 1) {
	        	  
	        	  write( ACK ); 
	        	  
	        }

	    	}

	    }

	}

	/**
	 * Moves loops_iterator to the next loop that has sensors, sets byte 6 of the volatile sensor
	 * request to that loop, and returns its first sensor with sensors_iterator left just after it.
	 * Loops without sensors are skipped, and null means every loop has been visited.
	 */
	private Sensor nextLoopSensor() {
		while (loops_iterator.hasNext()) {
			Loop nl = loops_iterator.next();
			sensors_iterator = nl.sensors.values().iterator();
			if (sensors_iterator.hasNext()) {
				v_sensor_data_req[6] = (byte)nl.idx;
				return sensors_iterator.next();
			}
		}
		return null;
	}

	/**
	 * Handles one frame in steady state and returns false on a bad checksum, a NAK received or a
	 * failed write. Sensor and zone volatile replies answer with a request for the zone and then
	 * for the area, so one sensor reply leads to three frames before the ACK. Watchdog, emulation
	 * code 5 and those two replies return early; every other frame ends with either an ACK or one
	 * queued reset request.
	 */
	private boolean processResponse(Vector<Byte> resp, ioMonitor ioMon) {
	    int i;
	    int val;
	    int evCount;
	    int evPar1;
	    int evPar2;
	    int evPar3;
	    int evPar4;
	    int evPar5;
	    int evPar6;
	    int evClass;
	    int evType;
	    int evStatus;
	    int evYear;
	    int evMonth;
	    int evDay;
	    int evHour;
	    int evMin;
	    int evSec;
	    int str1len;
	    int str2len;
	    int gen_al_num;
	    int loopIdx;
	    int sensIdx;
	    int year;
	    int month;
	    int day;
	    int hr;
	    int min;
	    int sec;
	    int loop_overload;
	    int	output;
	    int	input;
	    int	action_num;
	    String eventClass;
	    StringBuilder evText1;
	    StringBuilder evText2;
	    String evText;
	    int idx;
	    byte b;
	    byte b1;
	    byte b2;
	    byte c;
	    byte r;
	    Loop l;
	    Sensor s;
	    Zone z;
	    Area a;
	    Output o;
	    Input in;
	    StringBuilder ev;
	    StringBuilder evUI;

	    // A bad frame is answered with NAK and nothing else is done, not even updating pkt.
	    if (!checksum(resp)) {
	      
	      Logger.log( Logger.Mode.VERBOSE, "processResponse - checksum error", prop.serverName);

	      try {
	        write( this.NAK );
	        Logger.log( Logger.Mode.VERBOSE, "processResponse - NAK sent", prop.serverName);
	      }
	      catch(IOException ex){ }

	      return false;
	    }

	    // Unlike processInitResponse, pkt is updated only after the checksum passes.
	    prop.pkt = (byte)(resp.get(0) & 0x3f);

	    // A NAK from the panel is only logged; the rejected frame is not resent.
	    if (resp.get(0) == (byte)0x80) {

	      Logger.log( Logger.Mode.VERBOSE, "processResponse - NAK received", prop.serverName);
	      return false;
	    }

	    if (resp.get(0) == 0x40){
	      Logger.log( Logger.Mode.VERBOSE, "processResponse - ACK received", prop.serverName);
	      return true;
	    }

	    // The watchdog echo refreshes the heartbeat and replaces the ACK for this frame.
	    if ( (resp.get(0) & 0xc0) == 0 && resp.get(4) == 47 ) {

	      Logger.log( Logger.Mode.VERBOSE, "processResponse - Watchdog received", prop.serverName);

	      ioMon.heartbeat = System.currentTimeMillis();

	      try {
	        write( this.network_watchdog );
	        Logger.log( Logger.Mode.VERBOSE, "processResponse - Watchdog sent", prop.serverName);
	        return true;
	      }
	      catch(IOException ex){
	        return false;
	      }

	    }
	    else if ( (resp.get(0) & 0xc0) == 0 && resp.get(4) == 39 ) {

	      Logger.log( Logger.Mode.VERBOSE, "processResponse - Emulation Command received", prop.serverName);

	      // Payload 2 reports emulation on, 4 carries screen data, 5 is handled below; other
	      // payloads only get the ACK at the end.
	      if (resp.get(5) == 2) {

	        ioWrite(prop.genEvents,"emulation", "1");
	        prop.emulation = true;

	      }
	      else if (resp.get(5) == 4) {

	        // Screen data starts at byte 6 and stops before the two checksum bytes. 0x1b
	        // introduces a command whose next byte selects it, and any other byte is a character.
	        // For example 0x1b, 0x59, 0x21, 0x25 places the cursor at row 1, column 5.
	        for ( i = 6; i <  resp.size() - 2; i++ ) {

	          if (resp.get(i) == 0x1b){
	            
	        	  i++;

	            // Row then column, each offset by 32 as Display.setCursor expects.
	            if (resp.get(i) == 0x59) {

	              i++;
	              r = resp.get(i);

	              i++;
	              c = resp.get(i);

	              this.display.setCursor(r,c);
	            }
	            else if (resp.get(i) == 0x4b) {

	              this.display.clearToEndOfLine();            
	            }
	            else if (resp.get(i) == 0x2b) {

	              this.display.clearScreen();
	            }
	            else if (resp.get(i) == (byte)0x80 || resp.get(i) == 0x7c || resp.get(i) == 0x3f) {

	              /* Ignore */
	            }
	            else if (resp.get(i) == 0x7e) {

	              // Each branch below skips the parameter bytes of its command, so they are not
	              // drawn as characters: one byte here, four or seven for the next ones.
	              i++;
	             }
	            else if (resp.get(i) == 0x5e) {

	              i += 4;
	             }
	            else if (resp.get(i) == 0x25) {

	              i += 7;
	             }
	            else if (resp.get(i) == 0x26) {

	              i += 7;
	             }
	            else if (resp.get(i) == 0x47) {

	              // One attribute byte follows, stored for every character drawn after it.
	              i++;
	              b = resp.get(i);

	              this.display.setAttribute(b);
	             }
	            else if (resp.get(i) == 0x60) {

	              i++;
	             }
	            else if (resp.get(i) == 0x40) {

	              i ++;
	             }
	            else{

	              // Any other command byte is assumed to carry eight parameter bytes.
	              i += 8;

	            }

	          }
	          else{

	            // Drawn at the cursor, which then advances and wraps.
	            this.display.setChar((byte)resp.get(i));

	          }

	        }

	        // The whole screen is rendered once per frame, after all commands in it are applied.
	        this.display.print();

	      }
	      else if (resp.get(5) == 5) {

	        // Payload 5 restarts emulation while it is on; if the start command cannot be sent,
	        // emulation is reported off and false is returned. The frame is never acknowledged.
	        if (prop.emulation) {

	          try {
	            write( emulation_cmd_start );
	          }
	          catch(IOException ex){ 

	            ioWrite(prop.genEvents,"emulation", "0");
	            prop.emulation = false;
	            return false;
	            
	          }
	        }
	        else{

	          ioWrite(prop.genEvents,"emulation", "0");
	        }

	        return true;
	      }

	    }
	    else if ( (resp.get(0) & 0xc0) == 0 && (resp.get(4) == 54 || resp.get(4) == 28) ) {

	      // Message 54 carries only status; message 28 also carries an event record from byte 51.
	      // Seven big-endian counters fill bytes 5 to 18, each published only when it changes; for
	      // example bytes 0x00, 0x03 give an alarm count of 3.
	      Logger.log( Logger.Mode.VERBOSE, "processResponse - Status received [" + (resp.get(4) & 0xff) + "]", prop.serverName);

	      b1 = resp.get(5);
	      b2 = resp.get(6);
	      val = (b1 & 0xff) << 8;
	      val += (b2 & 0xff);
	      if (prop.status_event_count != val) {
	        prop.status_event_count = val;
	        ioWrite(prop.genEvents,"status.event.count",""+val);
	      }

	      b1 = resp.get(7);
	      b2 = resp.get(8);
	      val = (b1 & 0xff) << 8;
	      val += (b2 & 0xff);
	      if (prop.status_alarm_count != val) {
	        prop.status_alarm_count = val;
	        ioWrite(prop.genEvents,"status.alarm.count",""+val);
	      }

	      b1 = resp.get(9);
	      b2 = resp.get(10);
	      val = (b1 & 0xff) << 8;
	      val += (b2 & 0xff);
	      if (prop.status_fault_count != val) {
	        prop.status_fault_count = val;
	        ioWrite(prop.genEvents,"status.fault.count",""+val);
	      }

	      b1 = resp.get(11);
	      b2 = resp.get(12);
	      val = (b1 & 0xff) << 8;
	      val += (b2 & 0xff);
	      if (prop.status_condition_count != val) {
	        prop.status_condition_count = val;
	        ioWrite(prop.genEvents,"status.condition.count",""+val);
	      }

	      b1 = resp.get(13);
	      b2 = resp.get(14);
	      val = (b1 & 0xff) << 8;
	      val += (b2 & 0xff);
	      if (prop.status_coincidence_count != val) {
	        prop.status_coincidence_count = val;
	        ioWrite(prop.genEvents,"status.coincidence.count",""+val);
	      }

	      b1 = resp.get(15);
	      b2 = resp.get(16);
	      val = (b1 & 0xff) << 8;
	      val += (b2 & 0xff);
	      if (prop.status_isolated_count != val) {
	        prop.status_isolated_count = val;
	        ioWrite(prop.genEvents,"status.isolated.count",""+val);
	      }

	      b1 = resp.get(17);
	      b2 = resp.get(18);
	      val = (b1 & 0xff) << 8;
	      val += (b2 & 0xff);
	      if (prop.status_detector_count != val) {
	        prop.status_detector_count = val;
	        ioWrite(prop.genEvents,"status.detector.count",""+val);
	      }  
	      
	      // Every LED byte is published on every status frame, so LED values are rewritten even
	      // when unchanged, unlike the counters above.
	      for (int led : ledEvents.keySet()) {
	    	  b = resp.get( led );
	    	  
	    	  if (b == 0) {
	    		  ioWrite(prop.genEvents,ledEvents.get(led),"off");
	    	  } else if (b == 1) {
	    		  ioWrite(prop.genEvents,ledEvents.get(led),"on");
	    	  } else if (b == 2) {
	    		  ioWrite(prop.genEvents,ledEvents.get(led),"blink");
	    	  } 

	      }
	      // Event record: class at 53, type at 54, state at 55, date and time at 56 to 61, event
	      // counter at 62-63, evPar1 at 66-67, evPar2 to evPar6 at 68 to 72, texts from 74.
	      if (resp.get(4) == 28) {

	        b1 = resp.get(51);
	        b2 = resp.get(52);

	        evClass = (resp.get(53) & 0xff);
	        evType = (resp.get(54) & 0xff);
	        evStatus = (resp.get(55) & 0xff);

	        evYear = (resp.get(56) & 0xff);
	        // Two-digit years up to 93 are counted from 2000, larger ones from 1900.
	        if (evYear <= 93) {
	          evYear += 2000;
	        }
	        else{
	          evYear += 1900;
	        }

	        evMonth = (resp.get(57) & 0xff);
	        evDay = (resp.get(58) & 0xff);
	        evHour = (resp.get(59) & 0xff);
	        evMin = (resp.get(60) & 0xff);
	        evSec = (resp.get(61) & 0xff);

	        b1 = resp.get(62);
	        b2 = resp.get(63);
	        evCount = (b1 & 0xff) << 8;
	        evCount += (b2 & 0xff);

	        b1 = resp.get(64);
	        b2 = resp.get(65);

	        b1 = resp.get(66);
	        b2 = resp.get(67);
	        evPar1 = (b1 & 0xff) << 8;
	        evPar1 += (b2 & 0xff);

	        evPar2 = (resp.get(68) & 0xff);
	        evPar3 = (resp.get(69) & 0xff);
	        evPar4 = (resp.get(70) & 0xff);
	        evPar5 = (resp.get(71) & 0xff);
	        evPar6 = (resp.get(72) & 0xff);

	        // Same layout as the sensor texts: length 1 at byte 74, text 1 from 75, length 2 at 75
	        // plus length 1, text 2 right after it.
	        str1len = (resp.get(74) & 0xff);
	        str2len = (resp.get(75 + str1len) & 0xff);

	        evText1 = new StringBuilder();
	        if (str1len > 0){
	          for (i = 75; i < 75 + str1len; i++) {
	            evText1.append((char)resp.get(i).byteValue());
	          }
	        }

	        evText2 = new StringBuilder();
	        if (str2len > 0){
	          for (i = 76 + str1len; i < 76 + str1len + str2len; i++) {
	            evText2.append((char)resp.get(i).byteValue());
	          }
	        }

	        // Status frames repeat the latest event, so it is reported only when its counter
	        // differs from the one last seen.
	        if (evCount != prop.last_event_num) {
	          prop.last_event_num = evCount;

	          ev = new StringBuilder();
	          evUI = new StringBuilder();

	          // ev is the comma-separated record for the security log, with fields marked "# n" in
	          // the comments; evUI is the short text for the GUI log and for event.<class>.text.
	          ev.append(evCount).append(","); // # 0 start
	          ev.append(evYear).append("/").append(evMonth).append("/").append(evDay);
	          ev.append(",");
	          ev.append(evHour).append(":").append(evMin).append(":").append(evSec);
	          ev.append(",");
	          
	          eventClass = null;
	          // Classes 0 to 3 also give the name used in event.<class>.text; any other class is
	          // labelled unknown and publishes no event text.
	          if (evClass == 0) {
	            ev.append(ACTION[language]);
	            evUI.append(ACTION[language]);
	            eventClass = "action";
	          }
	          else if (evClass == 1) {
	            ev.append(FIRE[language]);
	            evUI.append(FIRE[language]);
	            eventClass = "fire";
	          }
	          else if (evClass == 2) {
	            ev.append(FAULT[language]);
	            evUI.append(FAULT[language]);
	            eventClass = "fault";
	          }
	          else if (evClass == 3) {
	            ev.append(CONDITION[language]);
	            evUI.append(CONDITION[language]);
	            eventClass = "condition";
	          }
	          else{
	            ev.append(UNKNOWN[language]);
	            evUI.append(UNKNOWN[language]);
	          }
	          ev.append(","); // # 0 end
	          evUI.append(" - "); // # 0 end

	          // Type 1 is an area event: each set bit of evPar1 appends a flag ending in ';'. For
	          // example evPar1 0x0003 gives "Fire;Fault;", and the deletion below trims it to
	          // "Fire;Fault".
	          if (evType == 1) {

	            if ((evPar1 & 0x0001) == 1) {
	              ev.append("Fire;");
	              evUI.append("Fire;");
	            }

	            if (((evPar1 >>> 1) & 0x0001) == 1) {
	              ev.append("Fault;");
	              evUI.append("Fault;");
	            }

	            if (((evPar1 >>> 2) & 0x0001) == 1) {
	              ev.append("Coincidence;");
	              evUI.append("Coincidence;");
	            }

	            if (((evPar1 >>> 3) & 0x0001) == 1) {
	              ev.append("Isolated;");
	              evUI.append("Isolated;");
	            }

	            if (((evPar1 >>> 4) & 0x0001) == 1) {
	              ev.append("Condition;");
	              evUI.append("Condition;");
	            }

	            if (((evPar1 >>> 5) & 0x0001) == 1) {
	              ev.append("Enabled;");
	              evUI.append("Enabled;");
	            }

	            if (((evPar1 >>> 6) & 0x0001) == 1) {
	              ev.append("Area Action;");
	              evUI.append("Area Action;");
	            }

	            if (((evPar1 >>> 7) & 0x0001) == 1) {
	              ev.append("Test;");
	              evUI.append("Test;");
	            }

	            if (((evPar1 >>> 8) & 0x0001) == 1) {
	              ev.append("Pre warning");
	              evUI.append("Pre warning");
	            }

	            if (((evPar1 >>> 9) & 0x0001) == 1) {
	              ev.append("Sounder Test;");
	              evUI.append("Sounder Test;");
	            }

	            if (((evPar1 >>> 10) & 0x0001) == 1) {
	              ev.append("Sounder Evacuation;");
	              evUI.append("Sounder Evacuation;");
	            }

	            if (((evPar1 >>> 11) & 0x0001) == 1) {
	              ev.append("Security alarm;");
	              evUI.append("Security alarm;");
	            }

	            if (((evPar1 >>> 12) & 0x0001) == 1) {
	              ev.append("Sounder disable;");
	              evUI.append("Sounder disable;");
	            }

	            // Removes the last character appended, normally the ';' of the last flag.
	            ev.deleteCharAt(ev.length()-1);
	            evUI.deleteCharAt(evUI.length()-1);
	            ev.append(","); // # 1 start

	            // The two texts are joined with one space and trimmed, so an empty second text
	            // leaves no trailing blank.
	            evText = (evText1 + " " + evText2).trim();
	            ev.append(evText); // # 1 end
	            ev.append(","); // # 2 start
	            if (evText.length() > 0) {
	              evUI.append(" - ");
	              evUI.append(evText);
	            }
	            ev.append(AREA[language]).append(" = ").append(evPar2);
	            ev.append(","); // # 2 end
	            
	            // When the area-action bit is set, evPar3 selects the action text; values outside
	            // 0 to 19 leave the field empty.
	            if (((evPar1 >>> 6) & 0x0001) == 1) {
	              ev.append(ACTION[language]).append(" = "); // # 3 start
	              if (evPar3 == 0) {
	                ev.append("Sounder off");
	              }
	              else if (evPar3 == 1) {
	                ev.append("Sounder on");
	              }
	              else if (evPar3 == 2) {
	                ev.append("Sounder Test on");
	              }
	              else if (evPar3 == 3) {
	                ev.append("Sounder silenced");
	              }
	              else if (evPar3 == 4) {
	                ev.append("Sounder Test off");
	              }
	              else if (evPar3 == 5) {
	                ev.append("Fire brigade off");
	              }
	              else if (evPar3 == 6) {
	                ev.append("Fire brigade on");
	              }
	              else if (evPar3 == 7) {
	                ev.append("Fire brigade Test on");
	              }
	              else if (evPar3 == 8) {
	                ev.append("Fire brigade stopped");
	              }
	              else if (evPar3 == 9) {
	                ev.append("Fire brigade Test off");
	              }
	              else if (evPar3 == 10) {
	                ev.append("Fault Routing off");
	              }
	              else if (evPar3 == 11) {
	                ev.append("Fault Routing on");
	              }
	              else if (evPar3 == 12) {
	                ev.append("Fault Routing Test on");
	              }
	              else if (evPar3 == 13) {
	                ev.append("Fault Routing stopped");
	              }
	              else if (evPar3 == 14) {
	                ev.append("Fault Routing Test off");
	              }
	              else if (evPar3 == 15) {
	                ev.append("Fire Protection off");
	              }
	              else if (evPar3 == 16) {
	                ev.append("Fire Protection on");
	              }
	              else if (evPar3 == 17) {
	                ev.append("Fire Protection Test on");
	              }
	              else if (evPar3 == 18) {
	                ev.append("Fire Protection stopped");
	              }
	              else if (evPar3 == 19) {
	                ev.append("Fire Protection Test off");
	              }
	            }

	            ev.append(","); // # 3 end
	            ev.append(","); // #4
	            ev.append(",");
	            ev.append(","); // # 5 start
	            ev.append(AREA[language]); // # 5 end
	            ev.append(","); // # 6 start

	            // An area the init walk never stored is created with no name, then its flags are
	            // applied.
	            if( areas.containsKey(evPar2)){
	              areas.get(evPar2).setAlarm(evPar1);
	            }
	            else{
	              a = new Area(evPar2,null);
	              areas.put(evPar2,a);
	              a.setAlarm(evPar1);
	            }

	            
	            try {
	              
	            	// The area's volatile data is requested at once, and a copy of the request is
	            	// queued for re-reading after a reset.
	            	v_area_data_req[6] = (byte)(evPar2);
	              write( this.v_area_data_req );
	              Logger.log( Logger.Mode.VERBOSE, "processResponse - Volatile Area Data request sent [" + evPar2 + "]", prop.serverName);

	              // A clone is needed because the template is rewritten for the next request.
	              reset_list_temp.add(this.v_area_data_req.clone());
	            }
	            catch(IOException ex){ }

	 
	          }
	          else if (evType == 2) {

	            if ((evPar1 & 0x0001) == 1) {
	              ev.append("MCP Fire;");
	              evUI.append("MCP Fire;");
	            }

	            if (((evPar1 >>> 1) & 0x0001) == 1) {
	              ev.append("Fault;");
	              evUI.append("Fault;");
	            }

	            if (((evPar1 >>> 2) & 0x0001) == 1) {
	              ev.append("Coincidence;");
	              evUI.append("Coincidence;");
	            }

	            if (((evPar1 >>> 3) & 0x0001) == 1) {
	              ev.append("Isolated;");
	              evUI.append("Isolated;");
	            }

	            if (((evPar1 >>> 4) & 0x0001) == 1) {
	              ev.append("Test;");
	              evUI.append("Test;");
	            }

	            if (((evPar1 >>> 5) & 0x0001) == 1) {
	              ev.append("Condition;");
	              evUI.append("Condition;");
	            }

	            if (((evPar1 >>> 6) & 0x0001) == 1) {
	              ev.append("Enabled;");
	              evUI.append("Enabled;");
	            }

	            if (((evPar1 >>> 7) & 0x0001) == 1) {
	              ev.append("Auto fire;");
	              evUI.append("Auto fire;");
	            }
	            if (((evPar1 >>> 8) & 0x0001) == 1) {
	              ev.append("Zone Action;");
	              evUI.append("Zone Action;");
	            }

	            if (((evPar1 >>> 9) & 0x0001) == 1) {
	              ev.append("Maintenance");
	              evUI.append("Maintenance");
	            }

	            if (((evPar1 >>> 10) & 0x0001) == 1) {
	              ev.append("Fire test;");
	              evUI.append("Fire test;");
	            }

	            if (((evPar1 >>> 11) & 0x0001) == 1) {
	              ev.append("Sounder test;");
	              evUI.append("Sounder test;");
	            }

	            if (((evPar1 >>> 12) & 0x0001) == 1) {
	              ev.append("Sounder disabled;");
	              evUI.append("Sounder disabled;");
	            }

	            if (((evPar1 >>> 13) & 0x0001) == 1) {
	              ev.append("Pre warning;");
	              evUI.append("Pre warning;");
	            }

	            ev.deleteCharAt(ev.length()-1);
	            evUI.deleteCharAt(evUI.length()-1);
	            ev.append(","); // # 1 start

	            evText = (evText1 + " " + evText2).trim();
	            ev.append(evText); // # 1 end
	            ev.append(","); // # 2 start
	            if (evText.length() > 0) {
	              evUI.append(" - ");
	              evUI.append(evText);
	            }
	            ev.append(ZONE[language]).append(" = ").append(evPar2);
	            ev.append(","); // # 2 end

	            if (((evPar1 >>> 8) & 0x0001) == 1) {

	              ev.append(ACTION[language]).append(" = "); // # 3 start
	              if (evPar3 == 0) {
	                ev.append("Sounder off");
	              }
	              else if (evPar3 == 1) {
	                ev.append("Sounder on");
	              }
	              else if (evPar3 == 2) {
	                ev.append("Sounder Test on");
	              }
	              else if (evPar3 == 3) {
	                ev.append("Sounder silenced");
	              }
	              else if (evPar3 == 4) {
	                ev.append("Sounder Test off");
	              }
	              else if (evPar3 == 5) {
	                ev.append("Fire brigade off");
	              }
	              else if (evPar3 == 6) {
	                ev.append("Fire brigade on");
	              }
	              else if (evPar3 == 7) {
	                ev.append("Fire brigade Test on");
	              }
	              else if (evPar3 == 8) {
	                ev.append("Fire brigade stopped");
	              }
	              else if (evPar3 == 9) {
	                ev.append("Fire brigade Test off");
	              }
	              else if (evPar3 == 10) {
	                ev.append("Fault Routing off");
	              }
	              else if (evPar3 == 11) {
	                ev.append("Fault Routing on");
	              }
	              else if (evPar3 == 12) {
	                ev.append("Fault Routing Test on");
	              }
	              else if (evPar3 == 13) {
	                ev.append("Fault Routing stopped");
	              }
	              else if (evPar3 == 14) {
	                ev.append("Fault Routing Test off");
	              }
	              else if (evPar3 == 15) {
	                ev.append("Fire Protection off");
	              }
	              else if (evPar3 == 16) {
	                ev.append("Fire Protection on");
	              }
	              else if (evPar3 == 17) {
	                ev.append("Fire Protection Test on");
	              }
	              else if (evPar3 == 18) {
	                ev.append("Fire Protection stopped");
	              }
	              else if (evPar3 == 19) {
	                ev.append("Fire Protection Test off");
	              }
	              else if (evPar3 == 20) {
	                ev.append("Two fire on");
	              }
	              else if (evPar3 == 21) {
	                ev.append("Two fire off");
	              }
	            }
	            ev.append(","); // # 3 end
	            ev.append(","); // #4
	            ev.append(","); // # 5 start
	            ev.append(AREA[language]).append(" = ").append(evPar6); // # 5 end
	            ev.append(","); // # 6 start
	            ev.append(ZONE[language]); // # 6 end
	            ev.append(",");

	            if( zones.containsKey(evPar2)){
	              zones.get(evPar2).setAlarm(evPar1);
	            }
	            else{
	              // A zone first seen in an event is created with its area from evPar6 and no
	              // name.
	              z = new Zone(evPar2,evPar6,null);
	              zones.put(evPar2,z);
	              z.setAlarm(evPar1);
	            }

	            
	            try {
	              
	            	// As for areas, the zone is re-read at once and its request is kept for the
	            	// next reset.
	            	v_zone_data_req[6] = (byte)(evPar2);
	              write( this.v_zone_data_req );
	              Logger.log( Logger.Mode.VERBOSE, "processResponse - Volatile Zone Data request sent [" + evPar2 + "]", prop.serverName);

	              reset_list_temp.add( (byte[]) this.v_zone_data_req.clone() );
	              
	            } catch(IOException ex) { }

	          }
	          else if ((evType == 0) || (evType == 3)) {

	            if ((evPar1 & 0x0001) == 1) {
	              ev.append("Fire;");
	              evUI.append("Fire;");
	            }
	            if (((evPar1 >>> 1) & 0x0001) == 1) {
	              ev.append("No communication;");
	              evUI.append("No communication;");
	            }
	            if (((evPar1 >>> 2) & 0x0001) == 1) {
	              ev.append("Fault;");
	              evUI.append("Fault;");
	            }

	            if (((evPar1 >>> 3) & 0x0001) == 1) {
	              ev.append("Disabled;");
	              evUI.append("Disabled;");
	            }
	            if (((evPar1 >>> 4) & 0x0001) == 1) {
	              ev.append("Wrong type;");
	              evUI.append("Wrong type;");
	            }

	            if (((evPar1 >>> 5) & 0x0001) == 1) {
	              ev.append("Double address;");
	              evUI.append("Double address;");
	            }
	            if (((evPar1 >>> 6) & 0x0001) == 1) {
	              ev.append("Pre condition;");
	              evUI.append("Pre condition;");
	            }
	            if (((evPar1 >>> 7) & 0x0001) == 1) {
	              ev.append("Maintenance;");
	              evUI.append("Maintenance;");
	            }
	            if (((evPar1 >>> 8) & 0x0001) == 1) {
	              ev.append("No type");
	              evUI.append("No type");
	            }
	            if (((evPar1 >>> 9) & 0x0001) == 1) {
	              ev.append("Enabled;");
	              evUI.append("Enabled;");
	            }
	            if (((evPar1 >>> 10) & 0x0001) == 1) {
	              ev.append("Two set;");
	              evUI.append("Two set;");
	            }
	            if (((evPar1 >>> 11) & 0x0001) == 1) {
	              ev.append("7 Segment;");
	              evUI.append("7 Segment;");
	            }
	            if (((evPar1 >>> 12) & 0x0001) == 1) {
	              ev.append("LED;");
	              evUI.append("LED;");
	            }
	            if (((evPar1 >>> 13) & 0x0001) == 1) {
	              ev.append("7 Segment continuous;");
	              evUI.append("7 Segment continuous;");
	            }
	            if (((evPar1 >>> 14) & 0x0001) == 1) {
	              ev.append("Flag;");
	              evUI.append("Flag;");
	            }
	            if (((evPar1 >>> 15) & 0x0001) == 1) {
	              ev.append("Alarm pending;");
	              evUI.append("Alarm pending;");
	            }
	            ev.deleteCharAt(ev.length()-1);
	            evUI.deleteCharAt(evUI.length()-1);
	            ev.append(","); // # 1 start

	            evText = (evText1 + " " + evText2).trim();
	            ev.append(evText);
	            ev.append(","); // # 2 start
	            if (evText.length() > 0) {
	              evUI.append(" - ");
	              evUI.append(evText);
	            }
	            ev.append(LOOP[language]).append(" = ").append(evPar2); // # 2 end
	            ev.append(","); // # 3 start
	            ev.append(SENSOR[language]).append(" = ").append(evPar3); // # 3 end
	            ev.append(","); // # 4 start
	            ev.append(SENSOR_TYPE[language]).append(" = ").append(evPar4); // # 4 end
	            ev.append(","); // # 5 start
	            ev.append(ZONE[language]).append(" = ").append(evPar5); // # 5 end
	            ev.append(","); // # 6 start
	            ev.append(AREA[language]).append(" = ").append(evPar6); // # 6 end
	            
	            if (evType == 0) {
	              ev.append(","); // # 7 start
	              ev.append(SENSOR_SOAK[language]); // # 7 end
	            }
	            else{
	              ev.append(","); // # 7 start
	              ev.append(SENSOR[language]); // # 7 end
	            }
	            ev.append(",");

	            // Loops and sensors unknown to the init walk are created here, so later volatile
	            // replies for them find an entry.
	            if( loops.containsKey(evPar2) ){
	              l = (Loop) loops.get(evPar2);
	            }
	            else{
	              l = new Loop(evPar2);
	              loops.put(evPar2,l);
	            }

	            if( l.sensors.containsKey(evPar3) ){
	              ((Sensor) l.sensors.get(evPar3)).setAlarm(evPar1);
	            }
	            else{
	              s = new Sensor(evPar3,evPar2,evPar5,null,null);
	              l.sensors.put(evPar3,s);
	              s.setAlarm(evPar1);
	            }

	            
	            try {
	              
	            	// Loop and sensor go in bytes 6 and 7; the sensor reply then chains to zone
	            	// and area requests in processResponse.
	            	v_sensor_data_req[6] = (byte)(evPar2);
	            	v_sensor_data_req[7] = (byte)(evPar3);
	              write( this.v_sensor_data_req );
	              Logger.log( Logger.Mode.VERBOSE, "processResponse - Volatile Sensor Data request sent [" + evPar2 + "," + evPar3 + "]", prop.serverName);

	              reset_list_temp.add( (byte[]) this.v_sensor_data_req.clone() );
	              
	            }
	            catch(IOException ex){ }

	          }
	          else if (evType == 4) {

	            // Type 4 picks its text from GENERAL_ALARM by evPar1.
	            ev.append(GENERAL_ALARM[evPar1][language]);
	            evUI.append(GENERAL_ALARM[evPar1][language]);
	            ev.append(","); // # 1 start

	            evText = (evText1 + " " + evText2).trim();
	            ev.append(evText);
	            ev.append(","); // # 2 start
	            if (evText.length() > 0) {
	              evUI.append(" - ");
	              evUI.append(evText);
	            }
	            // evPar2 and evPar3 form a 16-bit number; 0x01 and 0x02 give 258.
	            gen_al_num = ((evPar2 &  0xFF) <<  8) + (evPar3 &  0xFF);
	            ev.append(NUMBER[language]).append(" = ").append(gen_al_num); // # 2 end
	            ev.append(","); // # 3 start
	            ev.append(""); // # 3 end
	            ev.append(","); // # 4 start
	            ev.append(""); // # 4 end
	            ev.append(","); // # 5 start
	            ev.append(""); // # 5 end
	            ev.append(",");
	            ev.append(","); // # 6 start
	          	ev.append(GENERAL[language]);
	          	ev.append(",");
	          	
	          }
	          else if (evType == 5) {

	            if ((evPar1 & 0x01) == 0) {
	              ev.append(OUTPUT_NOT_SWITCHED[language]);
	              evUI.append(OUTPUT_NOT_SWITCHED[language]);
	            }
	            else{
	              ev.append(OUTPUT_SWITCHED[language]);
	              evUI.append(OUTPUT_SWITCHED[language]);
	            }
	            ev.append(","); // # 1 start

	            evText = (evText1 + " " + evText2).trim();
	            ev.append(evText);
	            ev.append(","); // # 2 start
	            if (evText.length() > 0) {
	              evUI.append(" - ");
	              evUI.append(evText);
	            }

	            output = (((evPar2 &  0xFF) << 8) +
	            		(evPar3 &  0xFF)) ;
	            ev.append(OUTPUT[language]).append(" = ").append(output); // # 2 end
	            ev.append(","); // # 3 start
	            ev.append(""); // # 3 end
	            ev.append(","); // # 4 start
	            ev.append(""); // # 4 end
	            ev.append(","); // # 5 start
	            ev.append(""); // # 5 end
	            ev.append(",");
	            ev.append(","); // # 6 start
	            ev.append(OUTPUT[language]);
	            ev.append(",");

	            if( outputs.containsKey(output) ){
	              outputs.get(output).setStatus(evPar1);
	            }
	            else{
	              o = new Output(output,null);
	              outputs.put(output,o);
	              o.setStatus(evPar1);
	            }

	            // The output request is only queued for the next reset, not sent now.
	            v_output_data_req[6] = (byte)(evPar2);
	            v_output_data_req[7] = (byte)(evPar3);
	            reset_list_temp.add( (byte[]) this.v_output_data_req.clone() );

	          }
	          else if (evType == 6) {

	            if ((evPar1 & 0x01) == 0) {
	              ev.append(INPUT_NOT_SWITCHED[language]);
	              evUI.append(INPUT_NOT_SWITCHED[language]);
	            }
	            else{
	              ev.append(INPUT_SWITCHED[language]);
	              evUI.append(INPUT_SWITCHED[language]);
	            }
	            ev.append(","); // # 1 start

	            evText = (evText1 + " " + evText2).trim();
	            ev.append(evText);
	            ev.append(","); // # 2 start

	            if (evText.length() > 0) {
	              evUI.append(" - ");
	              evUI.append(evText);
	            }

	            input = (((evPar2 &  0xFF) << 8) +
	            		(evPar3 &  0xFF)) ;
	            ev.append(INPUT[language]).append(" = ").append(input); // # 2 end
	            ev.append(","); // # 3 start
	            ev.append(""); // # 3 end
	            ev.append(","); // # 4 start
	            ev.append(""); // # 4 end
	            ev.append(","); // # 5 start
	            ev.append(""); // # 5 end
	            ev.append(",");
	            ev.append(","); // # 6 start
	            ev.append(INPUT[language]);
	            ev.append(",");

	            if( inputs.containsKey(input) ){
	              inputs.get(input).setStatus(evPar1);
	            }
	            else{
	              in = new Input(input,null);
	              inputs.put(input,in);
	              in.setStatus(evPar1);
	            }

	            v_input_data_req[6] = (byte)(evPar2);
	            v_input_data_req[7] = (byte)(evPar3);
	            reset_list_temp.add( (byte[]) this.v_input_data_req.clone() );

	          }
	          else if (evType == 7) {

		            // Action codes start at 100, so code 101 selects row 1 of ACTION_LIST.
		            ev.append(ACTION_LIST[evPar1 - 100][language]);
		            evUI.append(ACTION_LIST[evPar1 - 100][language]);
		            ev.append(","); // # 1 start

		            evText = (evText1 + " " + evText2).trim();
		            ev.append(evText);
		            ev.append(","); // # 2 start
		            if (evText.length() > 0) {
		              evUI.append(" - ");
		              evUI.append(evText);
		            }
		            action_num = (((evPar2 &  0xFF) << 8) +
		            		(evPar3 &  0xFF)) ;
		            ev.append(NUMBER[language]).append(" = ").append(action_num); // # 2 end
		            ev.append(","); // # 3 start
		            ev.append(""); // # 3 end
		            ev.append(","); // # 4 start
		            ev.append(""); // # 4 end
		            ev.append(","); // # 5 start
		            ev.append(""); // # 5 end
		            ev.append(",");
		            ev.append(","); // # 6 start
		            ev.append(ACTION[language]);
		            ev.append(",");

		            // Code 101 moves every request queued since the last reset into reset_list,
		            // where processResponse sends them one per frame instead of an ACK, and sets
		            // every input and output to 0 locally.
		            if (evPar1 == 101) {
		              reset_list.addAll(reset_list_temp);
		              reset_list_temp = new Vector<byte[]>();
		              for( Iterator<Input> k = inputs.values().iterator(); k.hasNext(); ){
		            	  (((Input) k.next())).setStatus(0);
		              }
		              for( Iterator<Output> k = outputs.values().iterator(); k.hasNext(); ){
		            	  (((Output) k.next())).setStatus(0);
		            	  
		              }
		            }

		          }
	          else if (evType == 8) {

	            ev.append(",");// # 1
	            evText = (evText1 + " " + evText2).trim();
	            ev.append(evText);
	            ev.append(",");// # 2
	            ev.append(LOOP[language]).append(" = ").append(evPar2); 
	            ev.append(","); // # 3 start

	            loop_overload = evPar3;
	            if ((loop_overload & 0x0001) == 1) {
	              ev.append("Overload A;");
	              evUI.append("Overload A;");
	            }
	            if (((loop_overload >>> 1) & 0x0001) == 1) {
	              ev.append("Overload B;");
	              evUI.append("Overload B;");
	            }
	            if (((loop_overload >>> 2) & 0x0001) == 1) {
	              ev.append("Open loop;");
	              evUI.append("Open loop;");
	            }
	            if (((loop_overload >>> 3) & 0x0001) == 1) {
	              ev.append("Loop partially isolated;");
	              evUI.append("Loop partially isolated;");
	            }
	            if (((loop_overload >>> 4) & 0x0001) == 1) {
	              ev.append("Isolated;");
	              evUI.append("Isolated;");
	            }
	            ev.deleteCharAt(ev.length()-1);
	            evUI.deleteCharAt(evUI.length()-1);
	            ev.append(",");

	            if (evText.length() > 0) {
	              evUI.append(" - ");
	              evUI.append(evText);
	            }
	            ev.append(""); // # 3
	            ev.append(","); // # 4
	            ev.append(""); // # 5
	            ev.append(",");
	            ev.append(","); // # 6
	            ev.append(LOOP[language]);
	            ev.append(",");

	          }
	          else if (evType == 10) {

	             ev.append(LON_ALARM[evPar1][language]);
	            evUI.append(LON_ALARM[evPar1][language]);
	            ev.append(","); // # 1 start

		         evUI.append(" - ");
	            evText = (evText1 + " " + evText2).trim();
	            ev.append(evText);
	            ev.append(","); // # 2 start
	            if (evText.length() > 0) {
	              evUI.append(" - ");
	              evUI.append(evText);
	            }
	            ev.append(LON[language]).append(" = ").append(evPar2); // # 2 end
	            ev.append(","); // # 3 start
	            ev.append(NUMBER[language]).append(" = ").append(evPar3); // # 3 end
	            ev.append(","); // # 4 start
	            ev.append(""); // # 4 end
	            ev.append(","); // # 5 start
	            ev.append(""); // # 5 end
	            ev.append(",");
	            ev.append(","); // # 6 start
	            ev.append(LON[language]);
	            ev.append(",");

	          }
	          else {

	            ev.append(evPar1).append(",");
	            ev.append((evText1 + " " + evText2).trim()).append(",");
	            ev.append(evPar2).append(",");
	            ev.append(evPar3).append(",");
	            ev.append(evPar4).append(",");
	            ev.append(evPar5).append(",");
	            ev.append(evPar6).append(",");

	            ev.append(UNKNOWN[language]).append(" [").append(evType).append("]");
	            evUI.append(UNKNOWN[language]).append(" [").append(evType).append("]");
	            ev.append(","); // # 7

	          }


	          // Event states 0 to 3 add a label at the end of the record; any other state adds
	          // nothing.
	          if( evStatus == 0 ){
	            ev.append(PASSIVE[language]);
	          }
	          else if( evStatus == 1 ){
	            ev.append(ACTIVE[language]);
	          }
	          else if( evStatus == 2 ){
	            ev.append(ACCEPTED[language]);
	          }
	          else if( evStatus == 3 ){
	            ev.append(LOGGED[language]);
	          }

	          // The full record goes to the security log and the short text to the GUI log.
	          Logger.log( Logger.Mode.SECURITY, ev.toString(), prop.serverName);
	          uiSet("log",evUI.toString());

	          if (eventClass != null) {

	            // Published with the forced write variant, and only for the four known classes.
	            ioWriteForced(prop.genEvents,"event." + eventClass + ".text", evUI.toString());

	          }

	        }
	      }
	    }
	    else{

	      // Volatile replies outside initialization come from event handling or from the reset
	      // list; a sensor reply triggers a request for its zone.
	      if ( (resp.get(0) & 0xc0) == 0 && resp.get(4) == 24 ) {

	        loopIdx = (resp.get(5) & 0xff);
	        sensIdx = (resp.get(6) & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processResponse - Volatile Sensor Data received [" + loopIdx + "," + sensIdx + "]", prop.serverName);

	        s = ((Loop)loops.get( loopIdx )).sensors.get( sensIdx );
	        s.setStatus(resp);

	        try {
	        	// The zone comes from the Sensor, set when it was created during the walk or from
	        	// an event.
	        	v_zone_data_req[6] = (byte)(s.zone);
	          write( this.v_zone_data_req );
	          Logger.log( Logger.Mode.VERBOSE, "processResponse - Volatile Zone Data request sent [" + s.zone + "]", prop.serverName);
	          return true;
	        }
	        catch(IOException ex){ 
	          return false;
	        }

	      }
	      else if ( (resp.get(0) & 0xc0) == 0 && resp.get(4) == 25 ) {

	        idx = (resp.get(5) & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processResponse - Volatile Zone Data received [" + idx + "]", prop.serverName);

	        z = (Zone) zones.get(idx);
	        z.setStatus(resp);

	        try {
	        	// The zone reply likewise triggers a request for its area, completing the chain
	        	// sensor, zone, area.
	        	v_area_data_req[6] = (byte)(z.area);
	          write( this.v_area_data_req );
	          Logger.log( Logger.Mode.VERBOSE, "processResponse - Volatile Area Data request sent [" + z.area + "]", prop.serverName);
	          return true;
	        }
	        catch(IOException ex){ 
	          return false;
	        }

	      }
	      else if ( (resp.get(0) & 0xc0) == 0 && resp.get(4) == 26 ) {

	        idx = (resp.get(5) & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processResponse - Volatile Area Data received [" + idx + "]", prop.serverName);

	        // The area reply ends the chain and falls through to the ACK at the end.
	        a = (Area) areas.get(idx);
	        a.setStatus(resp);

	      }
	      else if ( (resp.get(0) & 0xc0) == 0 && resp.get(4) == 31 ) {

	        b1 = resp.get(5);
	        b2 = resp.get(6);
	        idx = (b1 & 0xff) << 8;
	        idx += (b2 & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processResponse - Volatile Input Data received [" + idx + "]", prop.serverName);

	        in = (Input) inputs.get(idx);
	        // Inputs and outputs are read only on explicit requests, from commands or the reset
	        // list.
	        in.setStatus(resp.get(7));

	      }
	      else if ( (resp.get(0) & 0xc0) == 0 && resp.get(4) == 34 ){

	        b1 = resp.get(5);
	        b2 = resp.get(6);
	        idx = (b1 & 0xff) << 8;
	        idx += (b2 & 0xff);
	        Logger.log( Logger.Mode.VERBOSE, "processResponse - Volatile Output Data received [" + idx + "]", prop.serverName);

	        o = (Output) outputs.get(idx);
	        o.setStatus(resp.get(7));

	      } 
	      else if ( (resp.get(0) & 0xc0) == 0 && resp.get(4) == 44 ) {
	        // Clock reply: the same two-digit year rule as event records, then month, day, hour,
	        // minute and second.
	        year = (resp.get(5) & 0xff);
	        if (year <= 93) {
	          year += 2000;
	        }
	        else{
	          year += 1900;
	        }
	        month = (resp.get(6) & 0xff);
	        day = (resp.get(7) & 0xff);
	        hr = (resp.get(8) & 0xff);
	        min = (resp.get(9) & 0xff);
	        sec = (resp.get(10) & 0xff);
	        // Published without zero padding, so hour 9, minute 5, second 3 read as "9:5:3".
	        String dateTime = year + "/" + month + "/" + day + "-" + hr + ":" + min + ":" + sec;
	        ioWrite(prop.genEvents,"clock", dateTime);
	      }
	      else{

	        Logger.log( Logger.Mode.VERBOSE, "processResponse - Unkwown message: " + (resp.get(4) & 0xff) + ", " + (resp.get(5) & 0xff), prop.serverName);
	        
	      }

	    }

	    // One frame answered means one reset request sent, so N queued requests need N more
	    // incoming frames before ACKs resume.
	    try {
	      if ( reset_list.isEmpty() ) {
	        write( this.ACK );
	        Logger.log( Logger.Mode.VERBOSE, "processResponse - ACK sent", prop.serverName);
	      }
	      else{
	        byte[] req = reset_list.remove(0);
	        
	        write( req );
	        Logger.log( Logger.Mode.VERBOSE, "processResponse - Status request from reset list sent", prop.serverName);
	      }

	    }
	    catch(IOException ex){ 
	      return false;
	    }

	    return true;

	  }

	/**
	 * Body of the dispatcher thread. It runs only while the monitor thread object it saw at start
	 * is still registered. It waits for initialization, then alternates between draining the
	 * command queue and requesting status.
	 */
	void commandDispatcher(int ioIndex, ioCommandDispatcher ioDisp) {

	    Object monitor = SystemState.ioServersMonitorThreadGet(ioIndex);
	    
	    // Shares the monitor's Properties so that the sequence number, packet byte, panel address
	    // and initialization state are consistent between the threads; the request arrays used
	    // here belong to this instance.
	    prop = ((FP2000)SystemState.ioServersMonitorThreadGet(ioIndex)).prop;

	    ArrayBlockingQueue<String> txQueue = Configuration.ioQueueTx.elementAt(ioIndex);
	    raldabex.messageLog("ioCommandDispatcher - started [" + prop.serverName + "]");
	    
	    try {

	      String cmd = null;
	      ioDisp.heartbeat = System.currentTimeMillis();

	      // Blocks until initialization has finished, sending the serial request while in state 1.
	      init(ioDisp,monitor,ioIndex);

	      while (!ioDisp.quit && monitor == SystemState.ioServersMonitorThreadGet(ioIndex)) {

	        // Waits up to ten seconds for a command, then runs every queued one with 200 ms
	        // between sends.
	        if ((cmd = txQueue.poll(10, TimeUnit.SECONDS)) != null) {

	          do {      		
	            processCommand(cmd);
	            ioDisp.heartbeat = System.currentTimeMillis();
	            Thread.sleep(200);
	          } while ((cmd = txQueue.poll()) != null);

	        }

	        // A status request follows each wait, whether or not commands ran, and its reply is
	        // handled by the monitor thread.
	        write( status_req );
	        Logger.log( Logger.Mode.VERBOSE, "commandDispatcher - Status request sent", prop.serverName);
	        Thread.sleep(200);
	        // Clears the one-line log widget once its entry is ten seconds old.
	        uiUpdate();
	        
	        ioDisp.heartbeat = System.currentTimeMillis();
	      }

	    }
	    catch (Exception e) {
	      Logger.log( Logger.Mode.ERROR, "commandDispatcher - Exception - " + e.getLocalizedMessage(), prop.serverName);
	    }

	    raldabex.errorLog("ioCommandDispatcher - quit [" + prop.serverName + "]");

	}

	/**
	 * Sends the serial initialization request every three seconds while in state 1; once the
	 * monitor sees the ACK, it waits in 100 ms steps for state 0, refreshing the heartbeat so the
	 * wait counts as activity.
	 */
	private void init(ioCommandDispatcher ioDisp, Object monitor, int ioIndex) throws IOException {

	    while (!ioDisp.quit && prop.initialization_status == 1 && monitor == SystemState.ioServersMonitorThreadGet(ioIndex)) {

	      write( serial_initialization_req );
	      Logger.log( Logger.Mode.VERBOSE, "commandDispatcher - Serial initialization request sent", prop.serverName);
	      try { Thread.sleep(3000); } catch(InterruptedException ex){ }

	    }

	    while (!ioDisp.quit && monitor == SystemState.ioServersMonitorThreadGet(ioIndex) && prop.initialization_status != 0) {
	      
	    	ioDisp.heartbeat = System.currentTimeMillis();
	    	try { Thread.sleep(100); } catch(InterruptedException ex){ }

	    }

	  }

	/**
	 * Stamps the header into the given array in place, numbers it, adds the checksum and escapes
	 * it before sending. Both threads call this with the shared Properties. For example with typ 5
	 * and byte 1 at 0, typ becomes 6 and byte 1 becomes 0x06.
	 */
	private void write(byte[] data) throws IOException {
		data[2] = prop.pkt;
		data[3] = prop.panelIDAddr;
		data[4] = prop.sor;
		    
		// ACK and NAK keep their byte 1 and do not consume a sequence number.
		if (data[1] != 0x40 && data[1] != (byte)0x80) {
			
			prop.typ += 1;
			if (prop.typ > 63) {
				prop.typ = 0;
			}
		    
			// The top two bits of byte 1 are kept, so the 0xC0 marker of the serial request
			// survives.
			data[1] = (byte)((data[1] & 0xc0) | (prop.typ & 0x3f));
		}
		    
		// The checksum is computed over the unescaped bytes, which is what the receiver sees after
		// undoing the escapes.
		addChecksum(data);
		data = NTFExpansion(data);
		    
		Logger.log( Logger.Mode.VERBOSE, "sending data", prop.serverName);
		    
		// A short write is reported as an IOException, which callers either swallow or turn into a
		// false result.
		if ( util.writeCommBytes(prop.commPort, data) != data.length ) {
		      
			throw new IOException("write comm error");
			
		}

	}

	/**
	 * Escapes every byte between the first and the last: 0xFD becomes 0xFD 0x7D and 0xFE becomes
	 * 0xFD 0x7E, so the delimiter value appears only at the frame ends. read() reverses this by
	 * adding 128 to the byte after 0xFD.
	 */
	private static byte[] NTFExpansion(byte[] data) {
	    Vector<Byte> v = new Vector<Byte>();
	    v.add(data[0]);
	    for (int i = 1; i < data.length - 1 ; i++) {
	    	if (data[i] == (byte)0xfd) {
	    		v.add((byte)0xfd);v.add((byte)0x7d);
	    	}
	    	else if (data[i] == (byte)0xfe) {
	    		v.add((byte)0xfd);v.add((byte)0x7e);
	    	}
	    	else {
	    		v.add(data[i]);
	    	}
	    }
	    
	    v.add(data[data.length - 1]);

	    byte[] ret = new byte[v.size()];
	    for (int i = 0; i < ret.length; i++) {
	    	
	    	ret[i] = v.get(i);
	    	
	    }
	    
	    return ret;
	    
	}

	/**
	 * Sums bytes 1 up to the one before the checksum, excluding the start delimiter, and stores
	 * the low 16 bits big-endian in the two bytes before the closing delimiter. For a 9-byte
	 * request bytes 1 to 5 are summed; a sum of 300 is stored as 0x01, 0x2C.
	 */
	private static void addChecksum(byte[] data) {
	    int ck = 0;
	    for (int i = 1; i < data.length - 3; i++) {
	    	ck += (data[i] & 0xff);
	    }
	    
	    data[data.length - 3] = (byte)(ck >>> 8);
	    data[data.length - 2] = (byte)(ck);
	  	    
	  }

	/**
	 * The received vector has no delimiters, so the sum runs from index 0 to the byte before the
	 * two checksum bytes and is compared with them big-endian, matching addChecksum.
	 */
	private static boolean checksum(Vector<Byte> data) {
	    int ck = 0;
	    for (int i = 0; i < data.size() - 2; i++) {
	    	ck += data.get(i) & 0xff;
	    }
	    
	    if (data.get(data.size()-2) == (byte)(ck >>> 8) && 
	        data.get(data.size()-1) == (byte)(ck)){
	      return true;
	    }
	    else{
	      return false;
	    }
	            
	  }
	
	/**
	 * GUI callback: the id is split at its last dot into a variable name and value, and the pair
	 * is written under the server name. "key.12" writes "12" to "<server>.key". Returns "" on
	 * success or with GUI support off, and null if the id cannot be split.
	 */
	public String keypad(String id) {
	    int val_idx;
	    String name;
	    String value;
	    
	    if (prop.guiSupport) {

	      Logger.log( Logger.Mode.VERBOSE, "keypad - processing command: " + id, prop.serverName);
	      
	      try {
	    	  
	        val_idx = id.lastIndexOf('.');
	        name = id.substring(0,val_idx);
	        value = id.substring(val_idx+1);
	        SystemState.ioSet(prop.serverName + "." + name ,value);
	        
	      } catch (Exception e) {
	    	  
	        Logger.log( Logger.Mode.ERROR, "keypad - error processing command '" + id + "': " + e.getLocalizedMessage(), prop.serverName);
	        
	        return null;
	      }

	    }
	    
	    return "";
	  }
	
	/**
	 * Lower-cases the command and splits it at '=' into function and value; "KEY=12" becomes key
	 * and 12. A missing '=' or any error from commandExecutor is logged and the command dropped.
	 */
	private void processCommand(String cmd) {
	    String id;
	    String val;

	    Logger.log( Logger.Mode.VERBOSE, "commandExecutor - processing command: " + cmd, prop.serverName);

	    cmd = cmd.toLowerCase();

	    try {
	      String[] id_val = cmd.split("=");
	      id = id_val[0];
	      val = id_val[1];

	      commandExecutor(id,val);

	    } catch (Exception e) {
	      Logger.log( Logger.Mode.ERROR, "commandExecutor - error processing command '" + cmd + "': " + e.getLocalizedMessage(), prop.serverName);
	    }
	}
	
	/**
	 * Runs one command: "key" sends a keypad code, "emulation" starts or stops emulation, "clock"
	 * reads or sets the clock, and "i<n>.status" or "o<n>.status" with the value "read" request
	 * one input or output. Anything else throws IllegalArgumentException.
	 */
	private void commandExecutor(String function, String value) throws IOException  {
	    
		int v;
		String[] dt;
		String date;
		String time;
		String[] ymd;
		byte year;
		byte month;
		byte day;
		String[] hms;
		byte hour;
		byte min;
		byte sec;
		int idx;
		String idxStr;
	    
	    if (function.equals("key")){
	      v = Integer.parseInt(value);
	      
	      // Accepted key codes are 1 to 31, 48 to 57 and 211 to 239; 40 or 100 are rejected.
	      if ((v<1 || v>31) && (v<48 || v>57) && (v<211 || v>239)) {
	        throw new IllegalArgumentException("invalid value");
	      }

	      // With controls disabled, codes 9, 11, 12, 14 to 20, 22 and 29 to 31 are refused
	      // silently, apart from a verbose log.
	      if (this.prop.controlsDisable && (v==9 || v==11 || v==12 || ((v>=14)&&(v<=20)) || v==22 || (v>=29&&v<=31) )) {
	        Logger.log( Logger.Mode.VERBOSE, "commandExecutor - command denied: control commands disabled", prop.serverName);
	        return;
	      }

	      // With the keypad disabled, codes 1, 2, 4 to 6, 8, 10, 13, 26, 27 and 48 to 57 are
	      // refused; for example 50 is denied.
	      if (this.prop.keypadDisable && (v==1 || v==2 || ((v>=4)&&(v<=6)) || v==8 || v==10 || v==13 || v==26 || v==27 || (v>=48&&v<=57) )) {
	        Logger.log( Logger.Mode.VERBOSE, "commandExecutor - command denied: keypad commands disabled", prop.serverName);
	        return;
	      }

	      // The code is cast to a byte, so 211 to 239 go out as their unsigned byte values.
	      emulation_cmd_key[8] = (byte)v;
	      write(emulation_cmd_key);
	      Logger.log( Logger.Mode.VERBOSE, "commandExecutor - Emulation Command (Key) sent", prop.serverName);

	    } 
	    else if (function.equals("emulation")) {
	    	
	      if( value.equals("1")){
	        write( emulation_cmd_start );
	        Logger.log( Logger.Mode.VERBOSE, "commandExecutor - Emulation Command (Start) sent", prop.serverName);
	      }
	      else if( value.equals("0") ){
	        // Stopping also publishes emulation off at once, which blanks the display through
	        // uiSet, without waiting for the panel's reply.
	        write( emulation_cmd_stop );
	        Logger.log( Logger.Mode.VERBOSE, "commandExecutor - Emulation Command (Stop) sent", prop.serverName);

	        ioWrite(prop.genEvents,"emulation", "0");
	        prop.emulation = false;
	        
	      }
	      else{
	        throw new IllegalArgumentException("invalid value"); 
	      }
	    
	    } 
	    else if (function.equals("clock")) {

	      // The reply, message 44, is published as "clock" by processResponse.
	      if (value.equals("read")) {
	        write( time_req );
	    	    	
	      }
	      else {

	        // yyyy/MM/dd-HH:mm:ss
	        dt = value.split("-");
	        // Input such as "yyyy/mm/dd-hh:mm:ss"; the first two characters of the year are
	        // dropped and each field must fit a signed byte, or parsing throws and the command is
	        // logged and dropped.
	        date = dt[0];
	        time = dt[1];

	        ymd = date.split("/");
	        year = Byte.parseByte(ymd[0].substring(2));
	        month = Byte.parseByte(ymd[1]);
	        day = Byte.parseByte(ymd[2]);

	        hms = time.split(":");
	        hour = Byte.parseByte(hms[0]);
	        min = Byte.parseByte(hms[1]);
	        sec = Byte.parseByte(hms[2]);

	        set_time_req[6] = year;
	        set_time_req[7] = month;
	        set_time_req[8] = day;
	        set_time_req[9] = hour;
	        set_time_req[10] = min;
	        set_time_req[11] = sec;
	        write(set_time_req);
	        
	        Logger.log( Logger.Mode.VERBOSE, "commandExecutor - Set Time request sent", prop.serverName);

	      }
	    } 
	    else if (function.endsWith(".status")) {

	      if (value.equals("read")) {

	        // Drops the leading letter and the suffix, so "i12.status" gives "12".
	        idxStr = function.substring(1).replace(".status","");

	        if (function.startsWith("i")) {

	          idx = Integer.parseInt(idxStr);
	          v_input_data_req[6] = (byte)((idx) >>> 8);
	          v_input_data_req[7] = (byte)idx;

	          write( this.v_input_data_req );
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Input Data request sent [" + idx + "]", prop.serverName);
	        }
	        else if (function.startsWith("o")) {

	          idx = Integer.parseInt(idxStr);
	          v_output_data_req[6] = (byte)((idx) >>> 8);
	          v_output_data_req[7] = (byte)idx;

	          write( this.v_output_data_req );
	          Logger.log( Logger.Mode.VERBOSE, "processInitResponse - Volatile Output Data request sent [" + idx + "]", prop.serverName);

	        }
	        else {

	          throw new IllegalArgumentException("invalid function");

	        }

	      }
	      else {

	        throw new IllegalArgumentException("invalid function");

	      }

	    }
	    else {

	      throw new IllegalArgumentException("invalid function");

	    }
	  }

	/**
	 * Publishes a value under "<serverName>.<name>", raising events only when asked, and then
	 * updates the GUI element linked to that name.
	 */
	private void ioWrite(boolean event, String name, String value) {

	    if (event) {
	      SystemState.ioWrite(this.prop.serverName + "." + name, value);
	    }
	    else {
	      SystemState.ioWriteNoEvents(this.prop.serverName + "." + name, value);
	    }
	    uiSet(name, value);
	  }

	/**
	 * Same naming as ioWrite but through the forced variant, and without any GUI update.
	 */
	private void ioWriteForced(boolean event, String name, String value) {

	    if (event) {
	      SystemState.ioWriteForced(this.prop.serverName + "." + name, value);
	    }
	    else {
	      SystemState.ioWriteNoEvents(this.prop.serverName + "." + name, value);
	    }

	  }

	/**
	 * Maps a published name onto GUI widgets: LEDs toggle on/off labels, "log" appends to the log,
	 * "connection" shows or hides a label, "emulation" blanks the display, ".name" fills a text
	 * and ".alarm" or ".status" toggles 1/0 labels.
	 */
	private void uiSet(String name, String value) {

	    if (!prop.guiSupport) {
	      return;
	    }

	    if (name.startsWith("led.")) {

	    	
	      // "on" and "blink" both show the on label and differ only in its blink attribute; the
	      // off label is hidden in either case.
	      if (value.equals("on")) {

	        userBase.uiSet(prop.serverName + "." + name + ".label.on", "visible", "true");
	        userBase.uiSet(prop.serverName + "." + name + ".label.on", "blink", "false");
	        userBase.uiSet(prop.serverName + "." + name + ".label.off", "visible", "false");

	      } 
	      else if (value.equals("off")) {

	        userBase.uiSet(prop.serverName + "." + name + ".label.off", "visible", "true");
	        userBase.uiSet(prop.serverName + "." + name + ".label.on", "visible", "false");

	      } 
	      else if (value.equals("blink")) {

	        userBase.uiSet(prop.serverName + "." + name + ".label.on", "visible", "true");
	        userBase.uiSet(prop.serverName + "." + name + ".label.on", "blink", "true");
	        userBase.uiSet(prop.serverName + "." + name + ".label.off", "visible", "false");

	      }
	      
	    } 
	    else if (name.equals("log")) {

	      StringBuilder text;
	      // The entry is stamped with the current time, which uiUpdate uses to clear the one-line
	      // widget ten seconds later.
	      logTime = System.currentTimeMillis();
	      
	      value = value.toUpperCase();
	      String logEntry = "<div style=\"padding:3px\">" + prop.dateFormat.format(logTime).toUpperCase() + " " + value + "</div>";

	      // Oldest entries are dropped first, so adding to a full log of logSize 20 removes one
	      // and keeps 20.
	      while (!logs.isEmpty() && logs.size() >= prop.logSize) {
	        logs.remove(logs.size() - 1);
	      }

	      // Newest entries go first.
	      logs.add(0,logEntry);

	      text = new StringBuilder();
	      for (int i = 0; i < logs.size(); i++) {
	        text.append(logs.get(i));
	      }

	      // ".log" gets all entries as HTML, ".log0" only the latest text without time, and
	      // ".log1" to ".log20" one entry each.
	      userBase.uiSet(prop.serverName + ".log", "value", text.toString());
	      userBase.uiSet(prop.serverName + ".log0", "value", value);

	      for (int i = 0; i < logs.size() && i < 20; i++) {
	        userBase.uiSet(prop.serverName + ".log" + (i+1), "value", logs.get(i));
	      }
	      
	      // Every log entry rewrites the persistent copy.
	      saveLogs();

	    } 
	    else if (name.equals("connection")) {

	      if (value.equals("online")) {

	        userBase.uiSet(prop.serverName + "." + name + ".label", "visible", "false");

	      } 
	      else {

	        userBase.uiSet(prop.serverName + "." + name + ".label", "visible", "true");

	      }

	    } 
	    else if (name.equals("emulation")) {

	      // Emulation off blanks the display; emulation on needs no action here because the next
	      // screen frame redraws it.
	      if (value.equals("0")) {

	        display.off();

	      }

	    } 
	    else if (name.endsWith(".name")) {

	      userBase.uiSet(prop.serverName + "." + name, "value", value);

	    } 
	    else if (name.endsWith(".alarm") || name.endsWith(".status")) {

	      if (value.equals("1")) {

	        userBase.uiSet(prop.serverName + "." + name + ".label.1", "visible", "true");
	        userBase.uiSet(prop.serverName + "." + name + ".label.0", "visible", "false");

	      } 
	      else {

	        userBase.uiSet(prop.serverName + "." + name + ".label.1", "visible", "false");
	        userBase.uiSet(prop.serverName + "." + name + ".label.0", "visible", "true");

	      }
	    }
	  }

	/**
	 * Called from the dispatcher loop; clears ".log0" once more than ten seconds have passed since
	 * the last log entry.
	 */
	private void uiUpdate() {
	    if (!prop.guiSupport) {
	      return;
	    }

	    if (System.currentTimeMillis() > logTime + 10000) {
	      userBase.uiSet(prop.serverName + ".log0", "value", "");
	    }
	}
	
	/**
	 * A 40x8 character grid that mirrors the emulated screen from the emulation frames and renders
	 * it as HTML.
	 */
	private class Display {

	    private static final int COLUMNS_NUM = 40;
	    private static final int ROWS_NUM = 8;
	    
	    private class Char {
	    	  /**
	    	   * A blank cell holds the non-breaking space 0xA0, so rendered blank columns keep
	    	   * their width in HTML.
	    	   */
	    	  char c = 0xa0;
		      char attr = '0';
	    }

	    private Vector<Char[]> rows;
	    private int cursorRow;
	    private int cursorColumn;
	    private char attribute;
		/**
		 * Background colour for highlighted cells, written after a '#' in the rendered HTML.
		 */
		private String dsplHLColor;

	    public Display() {
	      this.rows = new Vector<Char[]>(ROWS_NUM);
	      this.attribute = '0';
	      this.dsplHLColor = "339933";
	      for (int i = 0; i < ROWS_NUM; i++) {
	        rows.add(new Char[COLUMNS_NUM]);
	      }
	      // Fills every row with fresh cells, since the arrays created above start empty.
	      this.clearScreen();
	    }

	    private void setCursor(byte row, byte column) {
	      // Both coordinates arrive offset by 32, so 0x20 maps to row or column 0.
	      this.cursorRow = (row & 0xff) - 32;
	      this.cursorColumn = (column & 0xff) - 32;
	    }

	    private void setAttribute(byte attr) {
	      this.attribute = (char)(attr & 0xff);
	    }

	    /**
	     * Renders nothing unless the GUI is on and emulation is active. Attribute '4' adds the
	     * highlight colour, '2' wraps the character in blink, '6' does both, and any other
	     * attribute leaves it plain.
	     */
	    private void print() {
	      StringBuilder sb;

	      if (!prop.guiSupport || !prop.emulation) {
	        return;
	      }

	      sb = new StringBuilder();
	      for (int r = 0; r < ROWS_NUM; r++) {
	        for (int c = 0; c < COLUMNS_NUM; c++) {

		        if (rows.get(r)[c].attr == '4'){
		        	sb.append("<span style='background-color:#").append(dsplHLColor).append("'>");
		        } else if (rows.get(r)[c].attr == '2'){
		        	sb.append("<blink>");
		        } else if (rows.get(r)[c].attr == '6'){
		        	sb.append("<span style='background-color:#").append(dsplHLColor).append("'><blink>");
		        } 
	           	sb.append(rows.get(r)[c].c);

		        if (rows.get(r)[c].attr == '4'){
		        	sb.append("</span>");
		        } else if (rows.get(r)[c].attr == '2') {
		        	sb.append("</blink>");
		        }else if (rows.get(r)[c].attr == '6'){
		        	sb.append("</blink></span>");
		        } 
		     

	        }
	        sb.append("<br />");
	      }

	      userBase.uiSet(prop.serverName + ".display", "value", sb.toString());
	    }

	    public void off() {
	      userBase.uiSet(prop.serverName + ".display", "value", "");
	    }

	    /**
	     * Spaces are stored as 0xA0 for the same reason as blank cells; the cursor then moves
	     * right, wraps to the next row after column 39 and to row 0 after row 7.
	     */
	    private void setChar(byte c) {
	      if (c == 0x20){
	        c = (byte)0xA0;
	      }
	      rows.get(cursorRow)[cursorColumn].c = (char)(c &  0xff);
	      rows.get(cursorRow)[cursorColumn].attr = attribute;
	      cursorColumn ++;
	      if( cursorColumn >= COLUMNS_NUM ){
	        cursorColumn = 0;
	        cursorRow ++;
	      }
	      if( cursorRow >= ROWS_NUM ){
	        cursorRow = 0;
	      }
	    }

	    /**
	     * Replaces the cells from the cursor to column 39 with blanks that carry the plain
	     * attribute.
	     */
	    private void clearToEndOfLine() {
	      for (int i = cursorColumn; i < COLUMNS_NUM; i++) {
	        rows.get(cursorRow)[i] = new Char();
	    	  
	      }
	    }

	    private void clearScreen() {
	      for (int r = 0; r < ROWS_NUM; r++) {
	          for (int c = 0; c < COLUMNS_NUM; c++) {
	        	  rows.get(r)[c] = new Char();
	          	}
	      } 
	    }
	  }
	
	/**
	 * A loop and its sensors keyed by sensor address.
	 */
	private class Loop {

		private int idx;
		private HashMap<Integer,Sensor> sensors;
		public Loop(int idx) {
		      this.idx = idx;
		      this.sensors = new HashMap<Integer,Sensor>();
		  }

		  public void addSensor(int sensorIdx, int zone, String text1, String text2) {
		      sensors.put(sensorIdx,new Sensor(sensorIdx,this.idx,zone,text1,text2));
		  }

	}
	
	/**
	 * Sensor state published under "l<loop>.s<address>.": sixteen flag bits, their combined alarm
	 * value and an alarm count.
	 */
	private class Sensor {

		private final int idx;
		private final int zone;
		private final String prefix;
		private int alarm_count;
		private int[] alarms;
		private final String[] alarms_text;

		/**
		 * Only the first text is published, as the sensor name; every value starts at -1, so the
		 * first update publishes them all.
		 */
		public Sensor(int idx, int loop, int zone, String text1, String text2) {
		      this.idx = idx;
		      this.zone = zone;
		      this.alarm_count = -1;
		      this.alarms = new int[16];
		      this.alarms_text = new String[] {"alarm.fire","alarm.communication","alarm.fault","alarm.disabled","alarm.type","alarm.address","alarm.condition","alarm.maintenance",
		                                       "alarm.notype","alarm.enabled","alarm.twoset","alarm.segment","alarm.led","alarm.segment.cont","alarm.flag","alarm.pending"};

		      StringBuilder sb = new StringBuilder();
		      sb.append("l").append(loop).append(".s").append(idx).append(".");
		      this.prefix = sb.toString();

		      for (int i = 0; i < this.alarms.length; i++) {
		        this.alarms[i] = -1;
		      }

		      ioWrite(prop.genEvents,this.prefix + "name", text1);
		}

		/**
		 * A volatile sensor reply holds the alarm count in byte 7 and the flags in bytes 23-24,
		 * big-endian.
		 */
		public void setStatus(Vector<Byte> resp) {

			int val = (resp.get(7) & 0xff);
		    this.setAlarmCount(val);

		 
		    byte b1 = resp.get(23);
		    byte b2 = resp.get(24);
		    val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setAlarm(val);
		 
		}

		/**
		 * Bit i of the value is published to alarms_text[i] only when it changes, while the
		 * combined "alarm" value is rewritten every call: 0 when no bit is set, else 1. For
		 * example 0x0005 sets "alarm.fire" and "alarm.fault".
		 */
		private void setAlarm(int val) {
		    int b;
		    for (int i = 0; i < this.alarms.length; i++) {

		      b = (val >>> i) & 1;
		      if (this.alarms[i] != b) {

		        this.alarms[i] = b;
		        ioWrite(prop.genEvents,prefix + alarms_text[i], "" + b);

		      }

		    }
		 
		 
		    if (val == 0) {
		      ioWrite(prop.genEvents,prefix + "alarm", "0");
		    }
		    else {
		      ioWrite(prop.genEvents,prefix + "alarm", "1");
		    }
		 
		}

		/**
		 * Publishes the count only when it changes.
		 */
		private void setAlarmCount(int val) {
		 
		    if (this.alarm_count != val) {
		      this.alarm_count = val;
		      ioWrite(prop.genEvents,prefix + "alarm.count", "" + val);
		    }
		 
		}
	}
	
	/**
	 * Zone state published under "z<number>.": ten flags, five counters and a combined zone.alarm.
	 */
	private class Zone {

		private final int idx;
		private final int area;
		private final String prefix;
		private int alarm_count;
		private int fault_count;
		private int coinc_count;
		private int cond_count;
		private int isol_count;
		private int[] alarms;
		private final String[] alarms_text;

		public Zone(int idx, int area, String text) {
		      this.idx = idx;
		      this.area = area;
		      this.alarm_count = -1;
		      this.fault_count = -1;
		      this.coinc_count = -1;
		      this.cond_count = -1;
		      this.isol_count = -1;
		      this.alarms = new int[10];
		      this.alarms_text = new String[] {"alarm.fire","alarm.fault","alarm.coincidence","alarm.isolated","alarm.test",
		                                       "alarm.condition","alarm.enabled","alarm.autofire","alarm.action","alarm.warning"};

		      StringBuilder sb = new StringBuilder();
		      sb.append("z").append(idx).append(".");
		      this.prefix = sb.toString();

		      for (int i = 0; i < this.alarms.length; i++) {
		        this.alarms[i] = -1;
		      }

		      ioWrite(prop.genEvents,this.prefix + "name", text);
		}
		
		/**
		 * A volatile zone reply holds five big-endian counters at bytes 8 to 17 (alarm, fault,
		 * condition, coincidence, isolated) and the flags at bytes 6-7.
		 */
		public void setStatus(Vector<Byte> resp) {
			
			byte b1 = resp.get(8);
		    byte b2 = resp.get(9);
		    int val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setAlarmCount(val);

		    b1 = resp.get(10);
		    b2 = resp.get(11);
		    val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setFaultCount(val);
		 
		    b1 = resp.get(12);
		    b2 = resp.get(13);
		    val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setConditionCount(val);
		 
		    b1 = resp.get(14);
		    b2 = resp.get(15);
		    val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setCoincidenceCount(val);
		 
		    b1 = resp.get(16);
		    b2 = resp.get(17);
		    val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setIsolateCount(val);
		 
		    b1 = resp.get(6);
		    b2 = resp.get(7);
		    val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setAlarm(val);
		}

		/**
		 * Bits 0 to 8 map to the first nine flag names and bit 13 to "alarm.warning"; bits 9 to
		 * 12, 14 and 15 are not published. zone.alarm uses the same bits through the mask 0x21ff,
		 * so 0x2000 gives 1 and 0x0400 gives 0.
		 */
		private void setAlarm(int val) {
		    int b;
		    for (int i = 0; i < 9; i++) {

		      b = (val >>> i) & 1;
		      if (this.alarms[i] != b) {

		        this.alarms[i] = b;
		        ioWrite(prop.genEvents,prefix + this.alarms_text[i], "" + b);

		      }

		    }

		    b = (val >>> 13) & 1;
		    if (this.alarms[9] != b) {

		      this.alarms[9] = b;
		      ioWrite(prop.genEvents,prefix + this.alarms_text[9], "" + b);

		    }

		    if ( (val & 0x21ff) == 0) {
		      ioWrite(prop.genEvents,prefix + "zone.alarm", "0");
		    }
		    else {
		      ioWrite(prop.genEvents,prefix + "zone.alarm", "1");
		    }

		}

		private void setIsolateCount(int val) {
		    if (this.isol_count != val) {
		      this.isol_count = val;
		      ioWrite(prop.genEvents,prefix + "isolate.count", "" + val);
		    }
		}

		private void setCoincidenceCount(int val) {
		    if (this.coinc_count != val) {
		      this.coinc_count = val;
		      ioWrite(prop.genEvents,prefix + "coincidence.count", "" + val);
		    }
		}

		private void setConditionCount(int val) {
		    if (this.cond_count != val) {
		      this.cond_count = val;
		      ioWrite(prop.genEvents,prefix + "condition.count", "" + val);
		    }

		}

		private void setFaultCount(int val) {
		    if (this.fault_count != val) {
		      this.fault_count = val;
		      ioWrite(prop.genEvents,prefix + "fault.count", "" + val);
		    }
		}

		private void setAlarmCount(int val) {
		    if (this.alarm_count != val) {
		      this.alarm_count = val;
		      ioWrite(prop.genEvents,prefix + "alarm.count", "" + val);
		    }
		}
	}
	
	/**
	 * Area state published under "a<number>.": seven flags from one byte, five counters and a
	 * combined area.alarm.
	 */
	private class Area {

		private final int idx;
		private final String prefix;
		private int alarm_count;
		private int fault_count;
		private int coinc_count;
		private int cond_count;
		private int isol_count;
		private int[] alarms;
		private final String[] alarms_text;

		public Area(int idx, String text) {
		      this.idx = idx;
		      this.alarm_count = -1;
		      this.fault_count = -1;
		      this.coinc_count = -1;
		      this.cond_count = -1;
		      this.isol_count = -1;
		      this.alarms = new int[7];
		      this.alarms_text = new String[] {"alarm.fire","alarm.fault","alarm.coincidence","alarm.isolated",
		                                       "alarm.condition","alarm.enabled","alarm.action"};

		      StringBuilder sb = new StringBuilder();
		      sb.append("a").append(idx).append(".");
		      this.prefix = sb.toString();

		      for (int i = 0; i < this.alarms.length; i++) {
		        this.alarms[i] = -1;
		      }

		      ioWrite(prop.genEvents,this.prefix + "name", text);
		}

		/**
		 * Same counter layout as a zone reply shifted one byte down (bytes 7 to 16), with the
		 * flags in the single byte 6.
		 */
		public void setStatus(Vector<Byte> resp) {
			
			byte b1 = resp.get(7);
		    byte b2 = resp.get(8);
		    int val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setAlarmCount(val);

		    b1 = resp.get(9);
		    b2 = resp.get(10);
		    val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setFaultCount(val);
		 
		    b1 = resp.get(11);
		    b2 = resp.get(12);
		    val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setConditionCount(val);
		 
		    b1 = resp.get(13);
		    b2 = resp.get(14);
		    val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setCoincidenceCount(val);
		 
		    b1 = resp.get(15);
		    b2 = resp.get(16);
		    val = (b1 & 0xff) << 8;
		    val += (b2 & 0xff);
		    this.setIsolateCount(val);
		 
		    val = (resp.get(6) & 0xff);
		    this.setAlarm(val);
		}

		private void setAlarm(int val) {
		    int b;
		    for (int i = 0; i < this.alarms.length; i++) {

		      b = (val >>> i) & 1;
		      if (this.alarms[i] != b) {

		        this.alarms[i] = b;
		        ioWrite(prop.genEvents,prefix + this.alarms_text[i], "" + b);

		      }

		    }

		    // The mask 0x7f covers exactly the seven published flags, so area.alarm is 1 whenever
		    // any of them is set.
		    if ( (val & 0x7f) == 0) {
		      ioWrite(prop.genEvents,prefix + "area.alarm", "0");
		    }
		    else {
		      ioWrite(prop.genEvents,prefix + "area.alarm", "1");
		    }

		}

		private void setIsolateCount(int val) {
		    if (this.isol_count != val) {
		      this.isol_count = val;
		      ioWrite(prop.genEvents,prefix + "isolate.count", "" + val);
		    }
		}

		private void setCoincidenceCount(int val) {
		    if (this.coinc_count != val) {
		      this.coinc_count = val;
		      ioWrite(prop.genEvents,prefix + "coincidence.count", "" + val);
		    }
		}

		private void setConditionCount(int val) {
		    if (this.cond_count != val) {
		      this.cond_count = val;
		      ioWrite(prop.genEvents,prefix + "condition.count", "" + val);
		    }

		}

		private void setFaultCount(int val) {
		    if (this.fault_count != val) {
		      this.fault_count = val;
		      ioWrite(prop.genEvents,prefix + "fault.count", "" + val);
		    }
		}

		private void setAlarmCount(int val) {
		    if (this.alarm_count != val) {
		      this.alarm_count = val;
		      ioWrite(prop.genEvents,prefix + "alarm.count", "" + val);
		    }
		}
	}
	
	/**
	 * An output whose status is bit 0 of the value given, published as "o<number>.status" only
	 * when it changes.
	 */
	private class Output {

		private final int idx;
		private final String prefix;
		private int status;

		public Output(int idx, String text) {
			this.idx = idx;
			this.status = -1;

			StringBuilder sb = new StringBuilder();
			sb.append("o").append(idx).append(".");
			this.prefix = sb.toString();

			ioWrite(prop.genEvents,this.prefix + "name", text);
		}

		public void setStatus(int val) {
			val = (val & 1);
			if (this.status != val) {
				this.status = val;
				ioWrite(prop.genEvents,this.prefix + "status", "" + val);
			}
		}
	}
	
	/**
	 * The input counterpart of Output, published as "i<number>.status", with the same rule of
	 * publishing bit 0 only on change.
	 */
	private class Input {

		private final int idx;
		private final String prefix;
		private int status;

		public Input(int idx, String text) {

		  this.idx = idx;
		  this.status = -1;

		  StringBuilder sb = new StringBuilder();
		  sb.append("i").append(idx).append(".");
		  this.prefix = sb.toString();

		  ioWrite(prop.genEvents,this.prefix + "name", text);
		}

		public void setStatus(int val) {
			
			val = (val & 1);
		    if (this.status != val) {
		      this.status = val;
		      ioWrite(prop.genEvents,this.prefix + "status", "" + val);
		    }
		}
	}
}
