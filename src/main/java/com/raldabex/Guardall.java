/*
 * Drives the serial link to one Guardall alarm panel for an ioMonitor thread and mirrors the
 * panel's state into SystemState variables and web UI widgets. monitor() reads the server options
 * and runs a six-step handshake. It then loops: run the command taken from the queue on the
 * previous pass, poll the panel, and wait up to IDLE_TIMEOUT for the next command, until the
 * thread's quit flag is set. Every exchange goes through sendPacketAndProcessResponse, which
 * stamps NACK and sequence bits and a CRC into a mutable packet template, reads, checks and
 * retries the reply, and passes it to processResponse, whose parsing depends on
 * initializationStatus. Parsed state lives in outer fields and in Circuit, Keypad and Group
 * objects, which publish changes through ioWrite while uiSet keeps the log and list widgets in
 * step.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

/**
 * The Guardall class - interface to guardall alarm systems from GuardAll.
 */
public class Guardall {

  /**
   * Chooses the branch taken in commandExecutor. processCommand derives it from the part before
   * the first dot, so "armed=1" is GLOBAL, "input.circuit=5" is INPUT, "g3.armed=0" is GROUP 3 and
   * "c12.bypassed=1" is CIRCUIT 12.
   */
  private enum Cmd {
    INPUT, GLOBAL, GROUP, CIRCUIT
  };

  /**
   * Routes plugin messages to the raldabex logs by mode. LOG, ERROR and SECURITY go
   * unconditionally to the message, error and security logs. EVENT is written only when events or
   * verbose logging is enabled, and VERBOSE only when verbose logging is enabled.
   */
  private static class Logger {
    private enum Mode {
      LOG, EVENT, VERBOSE, ERROR, SECURITY
    };

    static void log(Mode m, String msg) {
      switch (m) {
      case LOG:
        raldabex.messageLog(msg);
        break;
      case EVENT:
        // Verbose logging also enables EVENT messages, so turning on verbose alone shows both
        // levels.
        if (Configuration.eventsLog || Configuration.verboseLog) {
          raldabex.messageLog(msg);
        }
        break;
      case VERBOSE:
        if (Configuration.verboseLog) {
          raldabex.messageLog(msg);
        }
        break;
      case ERROR:
        raldabex.errorLog(msg);
        break;
      case SECURITY:
        raldabex.securityLog(msg);
        break;
      }
    }
  }

  /** the web objects handled by the plugin */
  public static final String[] WebObjects = new String[] { "guardall" };
  /**
   * A relative path, so it is resolved against the process working directory. loadIniFile reads it
   * after the first successful poll to give groups their display names.
   */
  private static final String GUARDALL_INI_FILE = "guardall.ini";

  /**
   * Milliseconds monitor() waits on the command queue on each pass. When no command arrives, this
   * is also the pause between polling cycles.
   */
  private static final long IDLE_TIMEOUT = 500L;
  /**
   * sendPacket throws once a request's attempt counter reaches this value. That ends the chain of
   * recursive retries and, inside monitor(), the whole thread loop.
   */
  private static final int MAX_SEND_ATTEMPTS = 20;
  /**
   * Replies of exactly four bytes carry no payload. After this many for one request,
   * sendPacketAndProcessResponse resends the original request as a new attempt with the NACK bit
   * set.
   */
  private static final int MAX_EMPTY_RESPONSES = 10;

  /**
   * Lookup table for the one-byte packet CRC: addCRC and checkCRC replace the running value with
   * the entry at index (crc XOR next byte). Index 0 is never assigned below, so it keeps the array
   * default of zero.
   */
  private static final byte[] CRC_TABLE = new byte[256];
  static {
    // Initialize CRC table
    CRC_TABLE[0x01] = 0x5e;
    CRC_TABLE[0x02] = (byte) 0xbc;
    CRC_TABLE[0x03] = (byte) 0xe2;
    CRC_TABLE[0x04] = 0x61;
    CRC_TABLE[0x05] = 0x3f;
    CRC_TABLE[0x06] = (byte) 0xdd;
    CRC_TABLE[0x07] = (byte) 0x83;
    CRC_TABLE[0x08] = (byte) 0xc2;
    CRC_TABLE[0x09] = (byte) 0x9c;
    CRC_TABLE[0x0a] = 0x7e;
    CRC_TABLE[0x0b] = 0x20;
    CRC_TABLE[0x0c] = (byte) 0xa3;
    CRC_TABLE[0x0d] = (byte) 0xfd;
    CRC_TABLE[0x0e] = 0x1f;
    CRC_TABLE[0x0f] = 0x41;
    CRC_TABLE[0x10] = (byte) 0x9d;
    CRC_TABLE[0x11] = (byte) 0xc3;
    CRC_TABLE[0x12] = 0x21;
    CRC_TABLE[0x13] = 0x7f;
    CRC_TABLE[0x14] = (byte) 0xfc;
    CRC_TABLE[0x15] = (byte) 0xa2;
    CRC_TABLE[0x16] = 0x40;
    CRC_TABLE[0x17] = 0x1e;
    CRC_TABLE[0x18] = 0x5f; // _
    CRC_TABLE[0x19] = 0x01;
    CRC_TABLE[0x1a] = (byte) 0xe3;
    CRC_TABLE[0x1b] = (byte) 0xbd;
    CRC_TABLE[0x1c] = 0x3e; // >
    CRC_TABLE[0x1d] = 0x60; // `
    CRC_TABLE[0x1e] = (byte) 0x82;
    CRC_TABLE[0x1f] = (byte) 0xdc;
    CRC_TABLE[0x20] = 0x23; // #
    CRC_TABLE[0x21] = 0x7d; // }
    CRC_TABLE[0x22] = (byte) 0x9f;
    CRC_TABLE[0x23] = (byte) 0xc1;
    CRC_TABLE[0x24] = 0x42;
    CRC_TABLE[0x25] = 0x1c;
    CRC_TABLE[0x26] = (byte) 0xfe;
    CRC_TABLE[0x27] = (byte) 0xa0;
    CRC_TABLE[0x28] = (byte) 0xe1;
    CRC_TABLE[0x29] = (byte) 0xbf;
    CRC_TABLE[0x2a] = 0x5d;
    CRC_TABLE[0x2b] = 0x03;
    CRC_TABLE[0x2c] = (byte) 0x80;
    CRC_TABLE[0x2d] = (byte) 0xde;
    CRC_TABLE[0x2e] = 0x3c; // <
    CRC_TABLE[0x2f] = 0x62;
    CRC_TABLE[0x30] = (byte) 0xbe;
    CRC_TABLE[0x31] = (byte) 0xe0;
    CRC_TABLE[0x32] = 0x02;
    CRC_TABLE[0x33] = 0x5c;
    CRC_TABLE[0x34] = (byte) 0xdf;
    CRC_TABLE[0x35] = (byte) 0x81;
    CRC_TABLE[0x36] = 0x63;
    CRC_TABLE[0x37] = 0x3d;
    CRC_TABLE[0x38] = 0x7c; // |
    CRC_TABLE[0x39] = 0x22; // "
    CRC_TABLE[0x3a] = (byte) 0xc0;
    CRC_TABLE[0x3b] = (byte) 0x9e;
    CRC_TABLE[0x3c] = 0x1d;
    CRC_TABLE[0x3d] = 0x43;
    CRC_TABLE[0x3e] = (byte) 0xa1;
    CRC_TABLE[0x3f] = (byte) 0xff;
    CRC_TABLE[0x40] = 0x46; // F
    CRC_TABLE[0x41] = 0x18;
    CRC_TABLE[0x42] = (byte) 0xfa;
    CRC_TABLE[0x43] = (byte) 0xa4;
    CRC_TABLE[0x44] = 0x27;
    CRC_TABLE[0x45] = 0x79; // y
    CRC_TABLE[0x46] = (byte) 0x9b;
    CRC_TABLE[0x47] = (byte) 0xc5;
    CRC_TABLE[0x48] = (byte) 0x84;
    CRC_TABLE[0x49] = (byte) 0xda;
    CRC_TABLE[0x4a] = 0x38; // 8
    CRC_TABLE[0x4b] = 0x66; // f
    CRC_TABLE[0x4c] = (byte) 0xe5;
    CRC_TABLE[0x4d] = (byte) 0xbb;
    CRC_TABLE[0x4e] = 0x59; // Y
    CRC_TABLE[0x4f] = 0x07;
    CRC_TABLE[0x50] = (byte) 0xdb;
    CRC_TABLE[0x51] = (byte) 0x85;
    CRC_TABLE[0x52] = 0x67;
    CRC_TABLE[0x53] = 0x39; // 9
    CRC_TABLE[0x54] = (byte) 0xba;
    CRC_TABLE[0x55] = (byte) 0xe4;
    CRC_TABLE[0x56] = 0x06;
    CRC_TABLE[0x57] = 0x58;
    CRC_TABLE[0x58] = 0x19;
    CRC_TABLE[0x59] = 0x47;
    CRC_TABLE[0x5a] = (byte) 0xa5;
    CRC_TABLE[0x5b] = (byte) 0xfb;
    CRC_TABLE[0x5c] = 0x78; // x
    CRC_TABLE[0x5d] = 0x26; // &
    CRC_TABLE[0x5e] = (byte) 0xc4;
    CRC_TABLE[0x5f] = (byte) 0x9a;
    CRC_TABLE[0x60] = 0x65;
    CRC_TABLE[0x61] = 0x3b; // ;
    CRC_TABLE[0x62] = (byte) 0xd9;
    CRC_TABLE[0x63] = (byte) 0x87;
    CRC_TABLE[0x64] = 0x04;
    CRC_TABLE[0x65] = 0x5a; // Z
    CRC_TABLE[0x66] = (byte) 0xb8;
    CRC_TABLE[0x67] = (byte) 0xe6;
    CRC_TABLE[0x68] = (byte) 0xa7;
    CRC_TABLE[0x69] = (byte) 0xf9;
    CRC_TABLE[0x6a] = 0x1b;
    CRC_TABLE[0x6b] = 0x45;
    CRC_TABLE[0x6c] = (byte) 0xc6;
    CRC_TABLE[0x6d] = (byte) 0x98;
    CRC_TABLE[0x6e] = 0x7a; // z
    CRC_TABLE[0x6f] = 0x24; // $
    CRC_TABLE[0x70] = (byte) 0xf8;
    CRC_TABLE[0x71] = (byte) 0xa6;
    CRC_TABLE[0x72] = 0x44;
    CRC_TABLE[0x73] = 0x1a;
    CRC_TABLE[0x74] = (byte) 0x99;
    CRC_TABLE[0x75] = (byte) 0xc7;
    CRC_TABLE[0x76] = 0x25;
    CRC_TABLE[0x77] = 0x7b; // {
    CRC_TABLE[0x78] = 0x3a; // :
    CRC_TABLE[0x79] = 0x64; // d
    CRC_TABLE[0x7a] = (byte) 0x86;
    CRC_TABLE[0x7b] = (byte) 0xd8;
    CRC_TABLE[0x7c] = 0x5b; // [
    CRC_TABLE[0x7d] = 0x05;
    CRC_TABLE[0x7e] = (byte) 0xe7;
    CRC_TABLE[0x7f] = (byte) 0xb9;
    CRC_TABLE[0x80] = (byte) 0x8c;
    CRC_TABLE[0x81] = (byte) 0xd2;
    CRC_TABLE[0x82] = 0x30; // 0
    CRC_TABLE[0x83] = 0x6e; // n
    CRC_TABLE[0x84] = (byte) 0xed;
    CRC_TABLE[0x85] = (byte) 0xb3;
    CRC_TABLE[0x86] = 0x51; // Q
    CRC_TABLE[0x87] = 0x0f;
    CRC_TABLE[0x88] = 0x4e; // N
    CRC_TABLE[0x89] = 0x10;
    CRC_TABLE[0x8a] = (byte) 0xf2;
    CRC_TABLE[0x8b] = (byte) 0xac;
    CRC_TABLE[0x8c] = 0x2f; // /
    CRC_TABLE[0x8d] = 0x71; // q
    CRC_TABLE[0x8e] = (byte) 0x93;
    CRC_TABLE[0x8f] = (byte) 0xcd;
    CRC_TABLE[0x90] = 0x11;
    CRC_TABLE[0x91] = 0x4f; // O
    CRC_TABLE[0x92] = (byte) 0xad;
    CRC_TABLE[0x93] = (byte) 0xf3;
    CRC_TABLE[0x94] = 0x70; // p
    CRC_TABLE[0x95] = 0x2e; // .
    CRC_TABLE[0x96] = (byte) 0xcc;
    CRC_TABLE[0x97] = (byte) 0x92;
    CRC_TABLE[0x98] = (byte) 0xd3;
    CRC_TABLE[0x99] = (byte) 0x8d;
    CRC_TABLE[0x9a] = 0x6f;
    CRC_TABLE[0x9b] = 0x31; // 1
    CRC_TABLE[0x9c] = (byte) 0xb2;
    CRC_TABLE[0x9d] = (byte) 0xec;
    CRC_TABLE[0x9e] = 0x0e;
    CRC_TABLE[0x9f] = 0x50; // P
    CRC_TABLE[0xa0] = (byte) 0xaf;
    CRC_TABLE[0xa1] = (byte) 0xf1;
    CRC_TABLE[0xa2] = 0x13;
    CRC_TABLE[0xa3] = 0x4d;
    CRC_TABLE[0xa4] = (byte) 0xce;
    CRC_TABLE[0xa5] = (byte) 0x90;
    CRC_TABLE[0xa6] = 0x72;
    CRC_TABLE[0xa7] = 0x2c; // ,
    CRC_TABLE[0xa8] = 0x6d; // m
    CRC_TABLE[0xa9] = 0x33; // 3
    CRC_TABLE[0xaa] = (byte) 0xd1;
    CRC_TABLE[0xab] = (byte) 0x8f;
    CRC_TABLE[0xac] = 0x0c;
    CRC_TABLE[0xad] = 0x52; // R
    CRC_TABLE[0xae] = (byte) 0xb0;
    CRC_TABLE[0xaf] = (byte) 0xee;
    CRC_TABLE[0xb0] = 0x32; // 2
    CRC_TABLE[0xb1] = 0x6c; // l
    CRC_TABLE[0xb2] = (byte) 0x8e;
    CRC_TABLE[0xb3] = (byte) 0xd0;
    CRC_TABLE[0xb4] = 0x53; // S
    CRC_TABLE[0xb5] = 0x0d;
    CRC_TABLE[0xb6] = (byte) 0xef;
    CRC_TABLE[0xb7] = (byte) 0xb1;
    CRC_TABLE[0xb8] = (byte) 0xf0;
    CRC_TABLE[0xb9] = (byte) 0xae;
    CRC_TABLE[0xba] = 0x4c;
    CRC_TABLE[0xbb] = 0x12;
    CRC_TABLE[0xbc] = (byte) 0x91;
    CRC_TABLE[0xbd] = (byte) 0xcf;
    CRC_TABLE[0xbe] = 0x2d;
    CRC_TABLE[0xbf] = 0x73; // s
    CRC_TABLE[0xc0] = (byte) 0xca;
    CRC_TABLE[0xc1] = (byte) 0x94;
    CRC_TABLE[0xc2] = 0x76; // v
    CRC_TABLE[0xc3] = 0x28; // (
    CRC_TABLE[0xc4] = (byte) 0xab;
    CRC_TABLE[0xc5] = (byte) 0xf5;
    CRC_TABLE[0xc6] = 0x17;
    CRC_TABLE[0xc7] = 0x49;
    CRC_TABLE[0xc8] = 0x08;
    CRC_TABLE[0xc9] = 0x56; // V
    CRC_TABLE[0xca] = (byte) 0xb4;
    CRC_TABLE[0xcb] = (byte) 0xea;
    CRC_TABLE[0xcc] = 0x69; // i
    CRC_TABLE[0xcd] = 0x37; // 7
    CRC_TABLE[0xce] = (byte) 0xd5;
    CRC_TABLE[0xcf] = (byte) 0x8b;
    CRC_TABLE[0xd0] = 0x57; // W
    CRC_TABLE[0xd1] = 0x09;
    CRC_TABLE[0xd2] = (byte) 0xeb;
    CRC_TABLE[0xd3] = (byte) 0xb5;
    CRC_TABLE[0xd4] = 0x36; // 6
    CRC_TABLE[0xd5] = 0x68; // h
    CRC_TABLE[0xd6] = (byte) 0x8a;
    CRC_TABLE[0xd7] = (byte) 0xd4;
    CRC_TABLE[0xd8] = (byte) 0x95;
    CRC_TABLE[0xd9] = (byte) 0xcb;
    CRC_TABLE[0xda] = 0x29; // )
    CRC_TABLE[0xdb] = 0x77; // w
    CRC_TABLE[0xdc] = (byte) 0xf4;
    CRC_TABLE[0xdd] = (byte) 0xaa;
    CRC_TABLE[0xde] = 0x48;
    CRC_TABLE[0xdf] = 0x16;
    CRC_TABLE[0xe0] = (byte) 0xe9;
    CRC_TABLE[0xe1] = (byte) 0xb7;
    CRC_TABLE[0xe2] = 0x55; // U
    CRC_TABLE[0xe3] = 0x0b;
    CRC_TABLE[0xe4] = (byte) 0x88;
    CRC_TABLE[0xe5] = (byte) 0xd6;
    CRC_TABLE[0xe6] = 0x34; // 4
    CRC_TABLE[0xe7] = 0x6a; // j
    CRC_TABLE[0xe8] = 0x2b; // +
    CRC_TABLE[0xe9] = 0x75; // u
    CRC_TABLE[0xea] = (byte) 0x97;
    CRC_TABLE[0xeb] = (byte) 0xc9;
    CRC_TABLE[0xec] = 0x4a; // J
    CRC_TABLE[0xed] = 0x14;
    CRC_TABLE[0xee] = (byte) 0xf6;
    CRC_TABLE[0xef] = (byte) 0xa8;
    CRC_TABLE[0xf0] = 0x74; // t
    CRC_TABLE[0xf1] = 0x2a; // *
    CRC_TABLE[0xf2] = (byte) 0xc8;
    CRC_TABLE[0xf3] = (byte) 0x96;
    CRC_TABLE[0xf4] = 0x15;
    CRC_TABLE[0xf5] = 0x4b; // K
    CRC_TABLE[0xf6] = (byte) 0xa9;
    CRC_TABLE[0xf7] = (byte) 0xf7;
    CRC_TABLE[0xf8] = (byte) 0xb6;
    CRC_TABLE[0xf9] = (byte) 0xe8;
    CRC_TABLE[0xfa] = 0x0a;
    CRC_TABLE[0xfb] = 0x54; // T
    CRC_TABLE[0xfc] = (byte) 0xd7;
    CRC_TABLE[0xfd] = (byte) 0x89;
    CRC_TABLE[0xfe] = 0x6b; // k
    CRC_TABLE[0xff] = 0x35; // 5
  }
  
  /**
   * Event texts for codes from the panel's log, with English, Italian and French at indexes 0, 1
   * and 2 to match the language field. processEvent replaces %P1 and %P2 with the event's two
   * parameters and %C with the name of the circuit numbered by parameter two. A code with no entry
   * is logged as an unknown event.
   */
  private static final HashMap<Integer, String[]> EVENTS_STRING = new HashMap<Integer, String[]>();
  static {
    EVENTS_STRING.put(1, new String[] { "Battery restore - Number: %P2", "Ripristino batteria - Numero: %P2", "Restauration batterie - Numero: %P2" });
    EVENTS_STRING.put(14, new String[] { "Remote disconnect - User: %P2", "Disconnessione remota - Utente: %P2", "deconnexion a distance - Utilisateur: %P2" });
    EVENTS_STRING.put(20, new String[] { "Headcount - Number: %P2", "Headcount - Numero: %P2", "Headcount - Numero: %P2" });
    EVENTS_STRING.put(22, new String[] { "Auto check fail - %C", "Auto check fallito - %C", "Auto check echec - %C" });
    EVENTS_STRING.put(23, new String[] { "Conc. XiB fail - Conc.: %P2", "Conc. XiB guasto - Conc.: %P2", "Conc. XiB echec - Conc.: %P2" });
    EVENTS_STRING.put(24, new String[] { "OPM XiB fail - OPM: %P2", "OPM XiB guasto - OPM: %P2", "OPM XiB echec - OPM: %P2" });
    EVENTS_STRING.put(25, new String[] { "Configuration changed - Config: %P1, Item: %P2", "Configurazione modificata - Config: %P1, Elem.: %P2", "Configuration modifiee - Config: %P1, Item: %P2" });
    EVENTS_STRING.put(28, new String[] { "SM XiB fail - SM: %P2", "SM XiB guasto - SM: %P2", "SM XiB echec - SM: %P2" });
    EVENTS_STRING.put(30, new String[] { "Date changed", "Data modificata", "Changement de date" });
    EVENTS_STRING.put(31, new String[] { "Bypass on - User: %P1, %C", "Esclusione attivata - Utente: %P1, %C", "Exclusion active - Utilisateur: %P1, %C" });
    EVENTS_STRING.put(32, new String[] { "Bypass off - User: %P1, %C", "Esclusione disattivata - Utente: %P1, %C", "Exclusion desactive - Utilisateur: %P1, %C" });
    EVENTS_STRING.put(33, new String[] { "Restored default PINs - User: %P1, Keypad: %P2", "PIN di default ripristinati - Utente: %P1, Tastiera: %P2", "PIN par defaut restaure - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(34, new String[] { "Beam active - User: %P1, %C", "Beam attivo - Utente: %P1, %C", "Beam actif - Utilisateur: %P1, %C" });
    EVENTS_STRING.put(35, new String[] { "Clock edit - User: %P1, Keypad: %P2", "Orologio modificato - Utente: %P1, Tastiera: %P2", "Horloge modifie - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(36, new String[] { "DCM XiB fail - Door: %P1", "DCM XiB guasto - Porta: %P1", "DCM XiB echec - Porte: %P1" });
    EVENTS_STRING.put(37, new String[] { "Duress - User: %P1, Keypad: %P2", "Costrizione - Utente: %P1, Tastiera: %P2", "Contrainte - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(38, new String[] { "Cannot set - User: %P1, Area: %P2", "Impossibile inserire - Utente: %P1, Area: %P2", "Impossible armer - Utilisateur: %P1, Zone: %P2" });
    EVENTS_STRING.put(39, new String[] { "Log on - User: %P1, Keypad: %P2", "Accesso - Utente: %P1, Tastiera: %P2", "Log on - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(40, new String[] { "Late working off - User: %P1, Day: %P2", "Tardo lavoro disattivato - Utente: %P1, Giorno: %P2", "Tard de travail desactive - Utilisateur: %P1, Jour: %P2" });
    EVENTS_STRING.put(43, new String[] { "Set area - User: %P1, Area: %P2", "Area inserita - Utente: %P1, Area: %P2", "Zone arme - Utilisateur: %P1, Zone: %P2" });
    EVENTS_STRING.put(44, new String[] { "Battery test fail - Number: %P2", "Test batteria fallito - Numero: %P2", "Test de batterie echoue - Numero: %P2" });
    EVENTS_STRING.put(45, new String[] { "Unset area - User: %P1, Area: %P2", "Area disinserita - Utente: %P1, Area: %P2", "Zone desarmee - Utilisateur: %P1, Zone: %P2" });
    EVENTS_STRING.put(46, new String[] { "Active circuit test - %C", "Test punto - %C", "Test circuit - %C" });
    EVENTS_STRING.put(49, new String[] { "Pre-warning - %C", "Pre-allarme - %C", "Pre-avertissement - %C" });
    EVENTS_STRING.put(50, new String[] { "Sig. proc. initiated - %C", "Sig. proc. avviata - %C", "Sig. proc. initie - %C" });
    EVENTS_STRING.put(51, new String[] { "Sig. proc. alarm confirm - %C", "Sig. proc. conferma allarme - %C", "Sig. proc. confirm alarme - %C" });
    EVENTS_STRING.put(52, new String[] { "Key Set - %C", "Key Set - %C", "Key Set - %C" });
    EVENTS_STRING.put(53, new String[] { "Key Unset - %C", "Key Unset - %C", "Key Unset - %C" });
    EVENTS_STRING.put(54, new String[] { "Engineer reset - %C", "Reset tecnico - %C", "Reset technicien - %C" });
    EVENTS_STRING.put(55, new String[] { "AC loss - Number: %P2", "Perdita AC - Numero: %P2", "Perte AC - Numero: %P2" });
    EVENTS_STRING.put(56, new String[] { "AC restore - Number: %P2", "Ripristino AC - Numero: %P2", "Restauration AC - Numero: %P2" });
    EVENTS_STRING.put(57, new String[] { "Power Fail - Number: %P2", "Guasto alimentazione - Numero: %P2", "Panne de courant - Numero: %P2" });
    EVENTS_STRING.put(58, new String[] { "Alarm abort - User: %P1, Keypad: %P2", "Interruzione allarme - Utente: %P1, Tastiera: %P2", "Interruption alarme - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(59, new String[] { "Auto Check OK", "Autoverifica OK", "Auto-verification OK" });
    EVENTS_STRING.put(60, new String[] { "Exit circuit opened - %C", "Punto uscita aperto - %C", "Zone de sortie ouverte - %C" });
    EVENTS_STRING.put(61, new String[] { "Comms. got kiss-off tone (success) - Number: %P2", "Comms. got kiss-off tone (successo) - Numero: %P2", "Comms. got kiss-off tone (succes) - Numero: %P2" });
    EVENTS_STRING.put(62, new String[] { "Changed configuration - User: %P1, Keypad: %P2", "Configurazione modificata - Utente: %P1, Tastiera: %P2", "Configuration modifiee - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(63, new String[] { "Comms. got kiss-off tone (failure) - Number: %P2", "Comms. got kiss-off tone (fallito) - Number: %P2", "Comms. got kiss-off tone (echec) - Numero: %P2" });
    EVENTS_STRING.put(64, new String[] { "Auto reset/area reset - User: %P1, Area: %P2", "Auto reset/area reset - Utente: %P1, Area: %P2", "Auto reset/area reset - Utilisateur: %P1, Area: %P2" });
    EVENTS_STRING.put(65, new String[] { "Changed PIN code - User: %P1, Keypad: %P2", "Codice PIN modificato - Utente: %P1, Tastiera: %P2", "Changement de code PIN - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(66, new String[] { "PIN code error - User: %P1, User: %P2", "Codice PIN errato - Utente: %P1, Utente: %P2", "Code PIN incorrect - Utilisateur: %P1, Utilisateur: %P2" });
    EVENTS_STRING.put(67, new String[] { "Changed PIN - User: %P1, User: %P2", "PIN modificato - Utente: %P1, Utente: %P2", "PIN modifie - Utilisateur: %P1, Utilisateur: %P2" });
    EVENTS_STRING.put(68, new String[] { "Temporary bypass - User: %P1, %C", "Esclusione temporanea - Utente: %P1, %C", "Exclusion temporaire - Utilisateur: %P1, %C" });
    EVENTS_STRING.put(69, new String[] { "AV60 mute", "AV60 silenziato", "AV60 silencieux" });
    EVENTS_STRING.put(71, new String[] { "Auto set fail - User: %P1, Area: %P2", "Auto-inserimento fallito - Utente: %P1, Area: %P2", "Auto-insertion echec - Utilisateur: %P1, Zone: %P2" });
    EVENTS_STRING.put(72, new String[] { "Bell not tested - User: %P1, Area: %P2", "Sirena non testata - Utente: %P1, Area: %P2", "Cloche pas teste - Utilisateur: %P1, Zone: %P2" });
    EVENTS_STRING.put(73, new String[] { "Audio not tested - User: %P1, Area: %P2", "Audio non testato - Utente: %P1, Area: %P2", "Audio non teste - Utilisateur: %P1, Zone: %P2" });
    EVENTS_STRING.put(74, new String[] { "Eng on", "Eng on", "Eng on" });
    EVENTS_STRING.put(75, new String[] { "Eng off", "Eng off", "Eng off" });
    EVENTS_STRING.put(76, new String[] { "Conc Rx error", "Errore Conc Rx", "Erreur Conc Rx" });
    EVENTS_STRING.put(77, new String[] { "Circuits all tested - User: %P1, Number: %P2", "Punti testati - Utente: %P1, Numero: %P2", "Circuits testes - Utilisateur: %P1, Numero: %P2" });
    EVENTS_STRING.put(78, new String[] { "Keypad lockout - Keypad: %P2", "Blocco tastiera - Tastiera: %P2", "Verrouillage clavier - Clavier: %P2" });
    EVENTS_STRING.put(79, new String[] { "KP XiB fail - Keypad: %P2", "KP XiB guasto - Tastiera: %P2", "KP XiB echec - Clavier: %P2" });
    EVENTS_STRING.put(80, new String[] { "Isolate sounder off", "Isolamento sirena disattivato", "Isolement sondeur desactive" });
    EVENTS_STRING.put(81, new String[] { "Auto set area - User: %P1, Area: %P2", "Auto-inserimento area - Utente: %P1, Area: %P2", "Auto-insertion zone - Utilisateur: %P1, Zone: %P2" });
    EVENTS_STRING.put(82, new String[] { "Auto unset area - User: %P1, Area: %P2", "Auto-disinserimento area - Utente: %P1, Area: %P2", "Auto-desarmant - Utilisateur: %P1, Zone: %P2" });
    EVENTS_STRING.put(83, new String[] { "Line Fault - Number: %P2", "Guasto linea - Numero: %P2", "Defaut ligne - Numero: %P2" });
    EVENTS_STRING.put(84, new String[] { "TX output on - Number: %P2", "Uscita TX on - Numero: %P2", "Sortie TX on - Numero: %P2" });
    EVENTS_STRING.put(85, new String[] { "TX output off - Number: %P2", "Uscita TX off - Numero: %P2", "Sortie TX off - Numero: %P2" });
    EVENTS_STRING.put(86, new String[] { "Send CS log - Number: %P2", "Invio CS log - Numero: %P2", "Envoi CS log - Numero: %P2" });
    EVENTS_STRING.put(87, new String[] { "Shunt Limit - Number: %P2", "Limite shunt - Numero: %P2", "Limite shunt - Numero: %P2" });
    EVENTS_STRING.put(88, new String[] { "Not Unset - Area: %P2", "Non disinserito - Area: %P2", "Non desarme - Zone: %P2" });
    EVENTS_STRING.put(89, new String[] { "Managed reset - Keypad: %P2", "Reset gestito - Tastiera: %P2", "Reset gere - Clavier: %P2" });
    EVENTS_STRING.put(92, new String[] { "Auto set fault - User: %P1, Area: %P2", "Auto-inserimento guasto - Utente: %P1, Area: %P2", "Auto-insertion echec - Utilisateur: %P1, Zone: %P2" });
    EVENTS_STRING.put(93, new String[] { "Detector test failed - User: %P1", "Detector test fallito - Utente: %P1", "Detector test echec - Utilisateur: %P1" });
    EVENTS_STRING.put(94, new String[] { "Detector test OK - User: %P1", "Detector test OK - Utente: %P1", "Detector test OK - Utilisateur: %P1" });
    EVENTS_STRING.put(95, new String[] { "Late work - User: %P1, Area: %P2", "Tardo lavoro - Utente: %P1, Area: %P2", "Tard de travail - Utilisateur: %P1, Zone: %P2" });
    EVENTS_STRING.put(96, new String[] { "Soak circuit is alarmed - %C", "Punto in soak in allarme - %C", "Circuit dans soak en alarme - %C" });
    EVENTS_STRING.put(97, new String[] { "Soak circuit failed - %C", "Punto in soak fallito - %C", "Circuit dans soak echec - %C" });
    EVENTS_STRING.put(98, new String[] { "Shunt on - %C", "Shunt attivato - %C", "Shunt on - %C" });
    EVENTS_STRING.put(99, new String[] { "Shunt off - %C", "Shunt disattivato - %C", "Shunt off - %C" });
    EVENTS_STRING.put(100, new String[] { "Multiple alarm - %C", "Allarme multiplo - %C", "Alarme multiple - %C" });
    EVENTS_STRING.put(101, new String[] { "Isolate on - User: %P1, %C", "Isolamento attivato - Utente: %P1, %C", "Isolement active - Utilisateur: %P1, %C" });
    EVENTS_STRING.put(102, new String[] { "Isolate on - User: %P1, %C", "Isolamento disattivato - Utente: %P1, %C", "Isolement desactive - Utilisateur: %P1, %C" });
    EVENTS_STRING.put(103, new String[] { "Soak on - %C", "Soak attivato - %C", "Soak active - %C" });
    EVENTS_STRING.put(104, new String[] { "Soak off - %C", "Soak disattivato - %C", "Soak desactive - %C" });
    EVENTS_STRING.put(105, new String[] { "New access - User: %P1, Keypad: %P2", "Nuovo accesso - Utente: %P1, Tastiera: %P2", "Login nouvel - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(106, new String[] { "Key list error - User: %P1, Keypad: %P2", "Errore key list - Utente: %P1, Tastiera: %P2", "Erreur key list - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(107, new String[] { "Keypad off - User: %P1, Keypad: %P2", "Tastiera off - Utente: %P1, Tastiera: %P2", "Clavier off - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(108, new String[] { "Keypad on - User: %P1, Keypad: %P2", "Tastiera on - Utente: %P1, Tastiera: %P2", "Clavier on - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(109, new String[] { "Concentrator isolate on - User: %P1, Concentrator: %P2", "Isolamento concentratore attivato - Utente: %P1, Concentratore: %P2", "Isolement concentrateur active - Utilisateur: %P1, Concentrateur: %P2" });
    EVENTS_STRING.put(110, new String[] { "Concentrator isolate off - User: %P1, Concentrator: %P2", "Isolamento concentratore disattivato - Utente: %P1, Concentratore: %P2", "Isolement concentrateur desactive - Utilisateur: %P1, Concentrateur: %P2" });
    EVENTS_STRING.put(111, new String[] { "User set request - User: %P1, Keypad: %P2", "Richiesta inserimento - Utente: %P1, Tastiera: %P2", "Demande insertion - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(112, new String[] { "User unset request - User: %P1, Keypad: %P2", "Richiesta disinserimento - Utente: %P1, Tastiera: %P2", "Demande desarmant - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(113, new String[] { "Master shunt alarm - %C", "Allarme master shunt - %C", "Alarme master shunt - %C" });
    EVENTS_STRING.put(114, new String[] { "Isolate limit - User: %P1", "Limite isolamento - Utente: %P1", "Limite isolement - Utilisateur: %P1" });
    EVENTS_STRING.put(115, new String[] { "ATM Exit Time - User: %P1, Keypad: %P2", "Tempo uscita ATM - Utente: %P1, Tastiera: %P2", "Temps sortie ATM - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(116, new String[] { "Master shunt clear - %C", "Master shunt clear - %C", "Master shunt clear - %C" });
    EVENTS_STRING.put(117, new String[] { "Shunt fault - %C", "Shunt guasto - %C", "Shunt echec - %C" });
    EVENTS_STRING.put(118, new String[] { "Test call - User: %P1, Keypad: %P2", "Test chiamata - Utente: %P1, Tastiera: %P2", "Test appel - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(119, new String[] { "General software error - Number: %P2", "Errore general software - Numero: %P2", "Defaillance generale software - Numero: %P2" });
    EVENTS_STRING.put(120, new String[] { "First of two for dual PIN entry - User: %P1, Keypad: %P2", "Primo dei due PIN inserito - Utente: %P1, Tastiera: %P2", "Premier PIN entre - User: %P1, Keypad: %P2" });
    EVENTS_STRING.put(121, new String[] { "Area reset - %C", "Reset area - %C", "Reset zone - %C" });
    EVENTS_STRING.put(122, new String[] { "Verified alarm - Area: %P2", "Allarme verificato - Area: %P2", "Alarme verifiee - Area: %P2" });
    EVENTS_STRING.put(123, new String[] { "Circuit Restore - %C", "Punto ripristinato - %C", "Circuit rastaure - %C" });
    EVENTS_STRING.put(124, new String[] { "Engineer logged on - User: %P1, Keypad: %P2", "Log on tecnico - Utente: %P1, Tastiera: %P2", "Log on technicien - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(125, new String[] { "Engineer logged off - User: %P1, Keypad: %P2", "Log off tecnico - Utente: %P1, Tastiera: %P2", "Log off technicien - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(126, new String[] { "Remote access - User: %P2", "Accesso remoto - Utente: %P2", "Acces a distance - Utilisateur: %P2" });
    EVENTS_STRING.put(127, new String[] { "Conc. fuse - Concentrator: %P2", "Fusibile conc. - Concentratore: %P2", "Fusible conc. - Concentrateur: %P2" });
    EVENTS_STRING.put(128, new String[] { "OPM fuse - OPM: %P2", "Fusibile OPM - OPM: %P2", "Fusible OPM - OPM: %P2" });
    EVENTS_STRING.put(129, new String[] { "Serial module fuse - Module: %P2", "Fusibile modulo seriale - Modulo: %P2", "Fusible module serie - Module: %P2" });
    EVENTS_STRING.put(130, new String[] { "Circuit marginal - %C", "Punto marginale - %C", "Circuit marginale - %C" });
    EVENTS_STRING.put(131, new String[] { "Panel fuse - Number: %P2", "Fusibile panello - Numero: %P2", "Fusible panel - Numero: %P2" });
    EVENTS_STRING.put(132, new String[] { "Knock activation - %C", "Knock activation - %C", "Knock activation - %C" });
    EVENTS_STRING.put(133, new String[] { "Remote service request - User: %P1, Keypad: %P2", "Richiesta servizio remoto - Utente: %P1, Tastiera: %P2", "Demande service a distance - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(134, new String[] { "Access module fuse - Module: %P2", "Fusibile modulo accesso - Modulo: %P2", "Fusible module d'acces - Module: %P2" });
    EVENTS_STRING.put(135, new String[] { "Watchdog fail", "Watchdog guasto", "Watchdog echec" });
    EVENTS_STRING.put(136, new String[] { "Log access user - Door: %P1, User: %P2", "Log accesso utente - Porta: %P1, Utente: %P2", "Log acces utilisateur - Porte: %P1, Utilisateur: %P2" });
    EVENTS_STRING.put(137, new String[] { "Access user denied - Door: %P1, User: %P2", "Accesso utente negato - Porta: %P1, Utente: %P2", "Acces utilisateur refuse - Porte: %P1, Utilisateur: %P2" });
    EVENTS_STRING.put(138, new String[] { "Door held open - Door: %P1", "Porta mantenuta aperta - Porta: %P1", "Porte maintenue ouverte - Porte: %P1" });
    EVENTS_STRING.put(139, new String[] { "Door forced - Door: %P1", "Porta forzata - Porta: %P1", "Porte forcee - Porte: %P1" });
    EVENTS_STRING.put(140, new String[] { "Door unlocked - Door: %P1", "Porta sbloccata - Porta: %P1", "Porte deverrouillee - Porte: %P1" });
    EVENTS_STRING.put(141, new String[] { "Door locked - Door: %P1", "Porta serrata - Porta: %P1", "Porte verrouillee - Porte: %P1" });
    EVENTS_STRING.put(142, new String[] { "Door lock pending - Door: %P1", "Chiusura porta in sospeso - Porta: %P1", "Verrouillage porte en attente - Porte: %P1" });
    EVENTS_STRING.put(143, new String[] { "Door RTE - Door: %P1", "Porta RTE - Porta: %P1", "Porte RTE - Porte: %P1" });
    EVENTS_STRING.put(144, new String[] { "Door set request - Door: %P1, User: %P2", "Richiesta inserimento porta - Porta: %P1, Utente: %P2", "Demande insertion porte - Porte: %P1, Utilisateur: %P2" });
    EVENTS_STRING.put(145, new String[] { "Door unset request - Door: %P1, User: %P2", "Richiesta disinserimento porta - Porta: %P1, Utente: %P2", "Demande desarmant porte - Porte: %P1, Utilisateur: %P2" });
    EVENTS_STRING.put(146, new String[] { "Door exit - Door: %P1, User: %P2", "Uscita utente - Porta: %P1, Utente: %P2", "Sortie utilisateur - Porte: %P1, Utilisateur: %P2" });
    EVENTS_STRING.put(147, new String[] { "Log CESA alarm - Number: %P2", "Log CESA allarme - Numero: %P2", "Log CESA alarme - Numero: %P2" });
    EVENTS_STRING.put(148, new String[] { "Log CESA restore - Number: %P2", "Log CESA ripristino - Numero: %P2", "Log CESA restauration - Numero: %P2" });
    EVENTS_STRING.put(149, new String[] { "XiB conflict - Number: %P2", "Conflitto XiB - Numero: %P2", "Conflit XiB - Numero: %P2" });
    EVENTS_STRING.put(150, new String[] { "XiB bytes - Number: %P2", "XiB bytes - Numero: %P2", "XiB bytes - Numero: %P2" });
    EVENTS_STRING.put(151, new String[] { "Unset group - User: %P1, Group: %P2", "Grouppo disinserito - Utente: %P1, Gruppo: %P2", "Groupe desactivee - Utilisateur: %P1, Groupe: %P2" });
    EVENTS_STRING.put(152, new String[] { "Set group - User: %P1, Group: %P2", "Gruppo inserito - Utente: %P1, Gruppo: %P2", "Groupe activee - Utilisateur: %P1, Groupe: %P2" });
    EVENTS_STRING.put(153, new String[] { "Detector test Failed - User: %P1, %C", "Detector test fallito - Utente: %P1, %C", "Detector test echec - Utilisateur: %P1, %C" });
    EVENTS_STRING.put(154, new String[] { "User view log - User: %P1, Keypad: %P2", "Log visualizzazione utente - Utente: %P1, Tastiera: %P2", "User view log - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(155, new String[] { "Stop Dialler - User: %P1, Keypad: %P2", "Stop Dialler - Utente: %P1, Tastiera: %P2", "Stop Dialler - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(157, new String[] { "Set faults - User: %P1, Group: %P2", "Set faults - Utente: %P1, Gruppo: %P2", "Set faults - Utilisateur: %P1, Groupe: %P2" });
    EVENTS_STRING.put(158, new String[] { "Bad PIN - Keypad: %P2", "PIN errato - Tastiera: %P2", "PIN errone - Clavier: %P2" });
    EVENTS_STRING.put(159, new String[] { "Conc. restore - Concentrator: %P2", "Ripristino conc. - Concentratore: %P2", "Restauration conc. - Concentrateur: %P2" });
    EVENTS_STRING.put(160, new String[] { "Keypad restore - Keypad: %P2", "Ripristino tastiera - Tastiera: %P2", "Restauration clavier - Clavier: %P2" });
    EVENTS_STRING.put(161, new String[] { "OPM restore - OPM: %P2", "Ripristino OPM - OPM: %P2", "Restauration OPM - OPM: %P2" });
    EVENTS_STRING.put(162, new String[] { "Serial module restore - Module: %P2", "Ripristino modulo seriale - Modulo: %P2", "Restauration module serie - Module: %P2" });
    EVENTS_STRING.put(163, new String[] { "Access module restore - Module: %P2", "Ripristino modulo accesso - Modulo: %P2", "Restauration module d'acces - Module: %P2" });
    EVENTS_STRING.put(164, new String[] { "Radio module restore - Module: %P2", "Ripristino modulo radio - Modulo: %P2", "Restauration module radio - Module: %P2" });
    EVENTS_STRING.put(165, new String[] { "Panel tamper restore", "Ripristino manomissione pannello", "Restauration sabotage panneau" });
    EVENTS_STRING.put(166, new String[] { "Bell tamper restore", "Ripristino manomissione sirena", "Restauration sabotage cloche" });
    EVENTS_STRING.put(167, new String[] { "Line fault restore - Line: %P2", "Ripristino guasto linea - Linea: %P2", "Restauration defaut ligne - Ligne: %P2" });
    EVENTS_STRING.put(168, new String[] { "Audio module restore - Module: %P2", "Ripristino modulo audio - Modulo: %P2", "Restauration module audio - Module: %P2" });
    EVENTS_STRING.put(169, new String[] { "Smartdial restore", "Ripristino smartdial", "Restauration smartdial" });
    EVENTS_STRING.put(170, new String[] { "Audio tamper restore", "Ripristino manomissione audio", "Restauration sabotage audio" });
    EVENTS_STRING.put(171, new String[] { "Strobe tamper restore", "Ripristino manomissione lampeggiante", "Restauration sabotage clignotant" });
    EVENTS_STRING.put(172, new String[] { "Low GSM signal", "Segnale GSM basso", "Signal GSM faible" });
    EVENTS_STRING.put(173, new String[] { "GSM signal ok", "Segnale GSM ok", "Signal GSM ok" });
    EVENTS_STRING.put(174, new String[] { "GSM SIM fail", "SIM GSM guasta", "SIM GSM echec" });
    EVENTS_STRING.put(175, new String[] { "GSM SIM ok", "SIM GSM ok", "SIM GSM ok" });
    EVENTS_STRING.put(176, new String[] { "GSM line lault", "Linea GSM guasta", "Ligne GSM echec" });
    EVENTS_STRING.put(177, new String[] { "GSM line ok", "Linea GSM ok", "Ligne GSM ok" });
    EVENTS_STRING.put(178, new String[] { "GSM SMS message avail", "GSM messaggio SMS disponibile", "GSM message SMS disponible" });
    EVENTS_STRING.put(179, new String[] { "GSM is restarting", "Riavvio GSM", "Redemarrez GSM" });
    EVENTS_STRING.put(180, new String[] { "User Card Entry - User: %P1, Door: %P2", "Inserimento badge - Utente: %P1, Porta: %P2", "Saisie insigne - Utilisateur: %P1, Porte: %P2" });
    EVENTS_STRING.put(181, new String[] { "Circuit tamper restore - %C", "Ripristino manomissione punto - %C", "Restauration sabotage circuit - %C" });
    EVENTS_STRING.put(182, new String[] { "GSM data call failed", "Chiamata dati GSM fallita", "Appel donnees GSM echoue" });
    EVENTS_STRING.put(183, new String[] { "GSM data call success", "Chiamata dati GSM riuscita", "Appel donnees GSM succes" });
    EVENTS_STRING.put(184, new String[] { "GSM analogue call failed", "Chiamata analogica GSM fallita", "Appel analogique GSM echoue" });
    EVENTS_STRING.put(185, new String[] { "GSM analogue call success", "Chiamata analogica GSM riuscita", "Appel analogique GSM succes" });
    EVENTS_STRING.put(186, new String[] { "PSTN analogue call failed", "Chiamata analogica PSTN fallita", "Appel analogique PSTN echoue" });
    EVENTS_STRING.put(187, new String[] { "PSTN analogue call success", "Chiamata analogica PSTN riuscita", "Appel analogique PSTN succes" });
    EVENTS_STRING.put(188, new String[] { "Unauthorised remote access - GSR: %P1", "Accesso remoto non autorizzato - GSR: %P1", "Acces a distance non autorisee - GSR: %P1" });
    EVENTS_STRING.put(189, new String[] { "Authentication failed - GSR: %P1", "Autenticazione fallita - GSR: %P1", "Authentification echoue - GSR: %P1" });
    EVENTS_STRING.put(190, new String[] { "Authentication seq failed - GSR: %P1", "Sequenza autenticazione fallita - GSR: %P1", "Sequence authentification echoue - GSR: %P1" });
    EVENTS_STRING.put(191, new String[] { "Key failed - GSR: %P1", "Chiave fallita - GSR: %P1", "Cle echoue - GSR: %P1" });
    EVENTS_STRING.put(192, new String[] { "Commissioning error - GSR: %P1", "Errore commissioning - GSR: %P1", "Erreur commissioning - GSR: %P1" });
    EVENTS_STRING.put(193, new String[] { "Commissioning ok - GSR: %P1", "Commissioning ok - GSR: %P1", "Commissioning ok - GSR: %P1" });
    EVENTS_STRING.put(194, new String[] { "Session ended - GSR: %P1", "Sessione conclusa - GSR: %P1", "Session terminee - GSR: %P1" });
    EVENTS_STRING.put(195, new String[] { "Config download fail - User: %P1, Keypad: %P2", "Download config fallita - Utente: %P1, Tastiera: %P2", "Download config echoue - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(196, new String[] { "Config download ok - User: %P1, Keypad: %P2", "Download config ok - Utente: %P1, Tastiera: %P2", "Download config ok - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(197, new String[] { "Config upload fail - User: %P1, Keypad: %P2", "Upload config fallita - Utente: %P1, Tastiera: %P2", "Upload config echoue - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(198, new String[] { "Config upload ok - User: %P1, Keypad: %P2", "Upload config ok - Utente: %P1, Tastiera: %P2", "Upload config ok - Utilisateur: %P1, Clavier: %P2" });
    EVENTS_STRING.put(199, new String[] { "Isolate sounder on", "Isolamento sirena attivato", "Isolement sondeur active" });
    EVENTS_STRING.put(200, new String[] { "Keypad tamper - Keypad: %P2", "Manomissione tastiera - Tastiera: %P2", "Sabotage clavier - Clavier: %P2" });
    EVENTS_STRING.put(201, new String[] { "Alarm - %C", "Allarme - %C", "Alarme - %C" });
    EVENTS_STRING.put(202, new String[] { "PA - %C", "PA - %C", "PA - %C" });
    EVENTS_STRING.put(203, new String[] { "Fire alarm - %C", "Allarme incendio - %C", "Alarme incendie - %C" });
    EVENTS_STRING.put(204, new String[] { "Tamper - %C", "Manomissione - %C", "Sabotage - %C" });
    EVENTS_STRING.put(205, new String[] { "Concentrator tamper - Concentrator: %P2", "Manomissione concentratore - Concentratore: %P2", "Sabotage concentrateur - Concentrateur: %P2" });
    EVENTS_STRING.put(206, new String[] { "Control tamper", "Manomissione controllo", "Sabotage controler" });
    EVENTS_STRING.put(208, new String[] { "Bell tamper", "Manomissione sirena", "Sabotage cloche" });
    EVENTS_STRING.put(209, new String[] { "Fire door open - %C", "Porta tagliafuoco aperta - %C", "Porte coupe-feu ouvert - %C" });
    EVENTS_STRING.put(210, new String[] { "Low battery - Number: %P2", "Batteria scarica - Numero: %P2", "Batterie faible - Numero: %P2" });
    EVENTS_STRING.put(211, new String[] { "Entry alarm - %C", "Allarme ingresso - %C", "Alarme entree - %C" });
    EVENTS_STRING.put(212, new String[] { "Access module XiB fail - Module: %P2", "Modulo accesso XiB guasto - Modulo: %P2", "Module acces XiB echec - Module: %P2" });
    EVENTS_STRING.put(213, new String[] { "KP XiB fail - KP: %P2", "KP XiB guasto - KP: %P2", "KP XiB echec - KP: %P2" });
    EVENTS_STRING.put(214, new String[] { "Audio module XiB fail - Module: %P2", "Modulo audio XiB guasto - Modulo: %P2", "Module audio XiB echec - Module: %P2" });
    EVENTS_STRING.put(215, new String[] { "Serial module XiB fail - Module: %P2", "Modulo seriale XiB guasto - Modulo: %P2", "Module serie XiB echec - Module: %P2" });
    EVENTS_STRING.put(216, new String[] { "Battery test fail - Number: %P2", "Test batteria fallito - Numero: %P2", "Test batterie echoue - Numero: %P2" });
    EVENTS_STRING.put(217, new String[] { "Authority fail", "Autorita fallita", "Autorite echec" });
    EVENTS_STRING.put(218, new String[] { "Smartdial XiB fail - %C", "Smartdial XiB guasto - %C", "Smartdial XiB echec - %C" });
    EVENTS_STRING.put(219, new String[] { "AV60 tamper", "Manomissione AV60", "Sabotage AV60" });
    EVENTS_STRING.put(220, new String[] { "Output module tamper - OPM: %P2", "Manomissione modulo uscita - OPM: %P2", "Sabotage module sortie - OPM: %P2" });
    EVENTS_STRING.put(221, new String[] { "Serial module tamper - SM: %P2", "Manomissione modulo seriale - SM: %P2", "Sabotage module serie - SM: %P2" });
    EVENTS_STRING.put(222, new String[] { "Comm fail", "Comm guatso", "Comm echec" });
    EVENTS_STRING.put(223, new String[] { "Fault - %C", "Guasto - %C", "Echec - %C" });
    EVENTS_STRING.put(224, new String[] { "Access module tamper - Module: %P2", "Manomissione modulo accesso - Modulo: %P2", "Sabotage module acces - Module: %P2" });
    EVENTS_STRING.put(225, new String[] { "Technical alarm - %C", "Allarme tecnico - %C", "Alarme technique - %C" });
    EVENTS_STRING.put(227, new String[] { "Anti-mask - %C", "Anti-mask - %C", "Anti-mask - %C" });
    EVENTS_STRING.put(228, new String[] { "Conc XiB Fail - Conc: %P2", "Conc XiB guasto - Conc: %P2", "Conc XiB echec - Conc: %P2" });
    EVENTS_STRING.put(229, new String[] { "Radio module XiB fail - Module: %P2", "Modulo radio XiB guasto - Modulo: %P2", "Module radio XiB echec - Module: %P2" });
    EVENTS_STRING.put(230, new String[] { "Radio module jammed - Module: %P2", "Modulo radio bloccato - Modulo: %P2", "Module radio coince - Module: %P2" });
    EVENTS_STRING.put(231, new String[] { "Radio module receiver fail - Module: %P2", "Ricevitore modulo radio guasto - Modulo: %P2", "Recepteur module radio defectueux - Module: %P2" });
    EVENTS_STRING.put(232, new String[] { "Radio TX restore - Module: %P2", "Ripristino radio TX - Modulo: %P2", "Restauration radio TX - Module: %P2" });
    EVENTS_STRING.put(233, new String[] { "Radio TX poll fail - %C", "Radio TX poll fallito - %C", "Radio TX poll echec - %C" });
    EVENTS_STRING.put(234, new String[] { "Radio TX battery low - Module: %P2", "Batteria radio TX scarica - Modulo: %P2", "Batterie radio TX faible - Module: %P2" });
    EVENTS_STRING.put(235, new String[] { "Radio module tamper - Module: %P2", "Manomissione modulo radio - Modulo: %P2", "Sabotage module radio - Module: %P2" });
    EVENTS_STRING.put(236, new String[] { "Radio module unjammed - Module: %P2", "Modulo radio sbloccato - Modulo: %P2", "Module radio debloque - Module: %P2" });
    EVENTS_STRING.put(237, new String[] { "Audio module tamper - Module: %P2", "Manomissione modulo audio - Modulo: %P2", "Sabotage module audio - Module: %P2" });
    EVENTS_STRING.put(238, new String[] { "Line fault - Line: %P2", "Guasto linea - Linea: %P2", "Defaut ligne - Ligne: %P2" });
    EVENTS_STRING.put(239, new String[] { "Mains fail - Device: %P2", "Guasto rete - Dispositivo: %P2", "Secteur ne - Dispositif: %P2" });
    EVENTS_STRING.put(240, new String[] { "Battery test fail - Device: %P2", "Test batteria fallito - Dispositivo: %P2", "Test de batterie echoue - Dispositif: %P2" });
    EVENTS_STRING.put(241, new String[] { "Smartdial Tamper", "Manomissione smartdial", "Sabotage smartdial" });
    EVENTS_STRING.put(242, new String[] { "GSR poll fail - GSR: %P1", "GSR poll fallito - GSR: %P1", "GSR poll echec - GSR: %P1" });
    EVENTS_STRING.put(243, new String[] { "GSR poll fail restore - GSR: %P1", "GSR poll ripristinato - GSR: %P1", "GSR poll restaure - GSR: %P1" });
    EVENTS_STRING.put(244, new String[] { "OPM XiB fail - OPM: %P2", "OPM XiB guasto - OPM: %P2", "OPM XiB echec - OPM: %P2" });
    EVENTS_STRING.put(245, new String[] { "Audio tamper", "Manomissione audio", "Sabotage audio" });
    EVENTS_STRING.put(246, new String[] { "Strobe Tamper", "Manomissione lampeggiante", "Sabotage clignotant" });
    EVENTS_STRING.put(247, new String[] { "XiB detector tamper - %C", "Manomissione XiB detector - %C", "Sabotage XiB detector - %C" });
    EVENTS_STRING.put(248, new String[] { "XiB detector fail - %C", "XiB detector guasto - %C", "XiB detector echec - %C" });
    EVENTS_STRING.put(249, new String[] { "XiB detector restore - %C", "XiB detector ripristinato - %C", "XiB detector restaure - %C" });
  }

  /**
   * Shown in the security log and the UI when an acknowledgement of a set, unset, reset or
   * isolation command reports a failure. Each row is indexed by language.
   */
  private static final String[] CANNOT_SET = { "Cannot set", "Impossibile inserire", "Impossible armer" };
  private static final String[] CANNOT_UNSET = { "Cannot unset", "Impossibile disinserire", "Impossible desarmer" };
  private static final String[] CANNOT_RESET = { "Cannot reset", "Reset impossibile", "Reset impossible" };
  private static final String[] CANNOT_ISOLATE = { "Cannot isolate", "Isolamento impossibile", "Isolement impossible" };
  /**
   * Logged when the panel answers with the permission-denied reply type, whatever request caused
   * it.
   */
  private static final String[] PERMISSION_DENIED = { "Permission denied", "Permesso negato", "Permission denied" };

  /**
   * Label prefix processEvent uses when an event's second parameter matches no known circuit,
   * giving texts such as "Circuit: 300".
   */
  private static final String[] CIRCUIT = { "Circuit", "Punto", "Circuit" };

  /**
   * Time of the latest "log" message in uiSet. uiUpdate blanks the single-line log0 widget once
   * five seconds have passed since then.
   */
  private long logTime;
  /**
   * UI log rows as HTML, newest first. uiSet caps them at logSize and persists them under logVar
   * after each addition.
   */
  private Vector<String> logs;
  /**
   * Name of the userBase variable that holds the Base64 serialized log rows. It is built from the
   * server name, so each server keeps its own rows.
   */
  private String logVar;
  private DateFormat dateFormat;
  /**
   * Index into every three-language string array: 0 English, 1 Italian, 2 French, chosen from
   * Configuration.language in monitor().
   */
  private int language;
  
  // From ioMonitor.
  private String serverName;
  private String commPort;
  /**
   * Commands for this server, polled by the monitor loop. Each entry is a "name=value" string
   * parsed by processCommand.
   */
  private ArrayBlockingQueue<String> ioqtx;
  
  // Server options.
  private boolean guiSupport = true;
  /**
   * When false, any command to arm all groups or a single group is refused with a "command denied"
   * error. disarmOption does the same for disarming.
   */
  private boolean armOption = true;
  private boolean disarmOption = true;
  /**
   * When true, values read during the first poll and the forced startup values are written with
   * events; when false they are written silently.
   */
  private boolean startupEvents = false;
  /**
   * Maximum number of UI log rows. Zero is accepted; uiSet then empties the list before each
   * insertion, so exactly one row is kept.
   */
  private int logSize = 20;
  /**
   * When true, the polling loop replaces one status request per circuit with six bitmap requests.
   * Circuit names then come only from the initial full poll, and raw status, attributes and
   * resistance are not published.
   */
  private boolean fastPolling = false;
  
  // Each packet ends with a slot for the CRC byte.
  private byte[] INITIALIZATION_PACKET = new byte[] { 0x01, 0x04, 0x68, 0x04, 0x01, 0x00 };
  /**
   * Second handshake request. monitor() overwrites bytes 6 to 13 with the eight characters of the
   * "key" option before initConnection runs.
   */
  private byte[] QUS_PACKET = new byte[] { 0x01, 0x11, 0x29, 0x25, 0x51, 0x49, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x00 };
  /**
   * Third handshake request. processResponse accepts its reply only if byte 5 is 0x30 or 0x36.
   */
  private byte[] LOG_PACKET = new byte[] { 0x01, 0x0c, 0x69, 0x4b, 0x45, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x00, 0x4d, 0x00 };
  /**
   * Fourth handshake request; only the length and type of its reply are checked.
   */
  private byte[] AOR_PACKET = new byte[] { 0x01, 0x04, 0x29, 0x3e, 0x41, 0x00 };
  /**
   * Fifth handshake request. Its reply gives the circuit, keypad and concentrator counts from
   * which the circuit and keypad lists are built.
   */
  private byte[] SYR_D_PACKET = new byte[] { 0x01, 0x05, 0x29, 0x3f, 0x5a, 0x44, 0x00 };
  /**
   * Last handshake request. Its reply holds the bitmap of configured groups that fills the groups
   * map.
   */
  private byte[] SYR_U_PACKET = new byte[] { 0x01, 0x05, 0x29, 0x3f, 0x5a, 0x55, 0x00 };
  /**
   * Sent at the start of every poll; its reply carries the armed bitmap of the groups.
   */
  private byte[] SYR_G_PACKET = new byte[] { 0x01, 0x05, 0x29, 0x3f, 0x5a, 0x47, 0x00 };
  /**
   * Sent second in every poll; its reply carries the panel flag bytes for line, tamper, power,
   * sounder and fuse states.
   */
  private byte[] SYR_P_PACKET = new byte[] { 0x01, 0x05, 0x29, 0x3f, 0x5a, 0x50, 0x00 };
  /**
   * Status request for one circuit or keypad. polling patches byte 5 to choose which kind, and
   * bytes 6 and 7 with the 1-based number, high byte first.
   */
  private byte[] PSR_PACKET = new byte[] { 0x01, 0x07, 0x29, 0x3f, 0x53, 0x5a, 0x00, 0x00, 0x00 };
  /**
   * Bulk circuit bitmap request. polling patches byte 5 to choose which of the six per-circuit
   * flags the reply covers.
   */
  private byte[] BBR_PACKET = new byte[] { 0x01, 0x05, 0x29, 0x3f, 0x42, 0x00, 0x00 };
  /**
   * Sent once per poll before SLR_1_PACKET, which is then repeated until the panel returns a log
   * reply with no entries.
   */
  private byte[] SLR_0_PACKET = new byte[] { 0x01, 0x05, 0x29, 0x48, 0x53, 0x30, 0x00 };
  private byte[] SLR_1_PACKET = new byte[] { 0x01, 0x05, 0x29, 0x48, 0x53, 0x31, 0x00 };
  /**
   * Payload-less frame sent in place of the request after an empty reply, and once after a
   * permission-denied reply, so the panel can send its next frame.
   */
  private byte[] EMPTY_PACKET = new byte[] { 0x01, 0x02, 0x29, 0x00 };
  /**
   * Written once by terminateCommunication without reading a reply; END_PACKET follows it.
   */
  private byte[] END_DATA_PACKET = new byte[] { 0x01, 0x04, 0x29, 0x2e, 0x45, 0x00 };
  private byte[] END_PACKET = new byte[] { 0x01, 0x02, 0x6a, 0x00 };
  /**
   * Set command for one group. commandExecutor writes the group number into byte 7; USP_PACKET
   * below is the matching unset command.
   */
  private byte[] STP_PACKET = new byte[] { 0x01, 0x07, 0x29, 0x53, 0x50, 0x03, 0x47, 0x00, 0x00 };
  private byte[] USP_PACKET = new byte[] { 0x01, 0x07, 0x29, 0x55, 0x50, 0x03, 0x47, 0x00, 0x00 };
  /**
   * Sent for the "system=reset" command. The reply's byte 5 must be 0x30, or a failure is logged.
   */
  private byte[] CRS_PACKET = new byte[] { 0x01, 0x04, 0x29, 0x43, 0x52, 0x00 };
  /**
   * The circuit commands share one layout: bytes 5 and 6 hold the circuit number high byte first,
   * and byte 7 holds the action. commandExecutor sends CIS_B for bypassed=1, CIS_U for bypassed=0,
   * CIS_I for isolated=1, CIS_D for isolated=0, CIS_S for soaked=1 and CIS_K for soaked=0.
   */
  private byte[] CIS_B_PACKET = new byte[] { 0x01, 0x07, 0x29, 0x43, 0x49, 0x00, 0x00, 0x42, 0x00 };
  private byte[] CIS_U_PACKET = new byte[] { 0x01, 0x07, 0x29, 0x43, 0x49, 0x00, 0x00, 0x55, 0x00 };
  private byte[] CIS_S_PACKET = new byte[] { 0x01, 0x07, 0x29, 0x43, 0x49, 0x00, 0x00, 0x53, 0x00 };
  private byte[] CIS_K_PACKET = new byte[] { 0x01, 0x07, 0x29, 0x43, 0x49, 0x00, 0x00, 0x4b, 0x00 };
  private byte[] CIS_I_PACKET = new byte[] { 0x01, 0x07, 0x29, 0x43, 0x49, 0x00, 0x00, 0x49, 0x00 };
  private byte[] CIS_D_PACKET = new byte[] { 0x01, 0x07, 0x29, 0x43, 0x49, 0x00, 0x00, 0x44, 0x00 };

  /**
   * Alternates between 0x40 and 0x00 and is copied into bit 6 of byte 2 of each outgoing frame. It
   * flips after an acknowledged reply, after an empty reply without NACK, and after the closing
   * data frame.
   */
  private byte sendSequenceBit = 0x40;
  /**
   * False during the handshake and the first poll, so initial values go through ioWriteNoEvents
   * unless startupEvents is set. monitor() sets it once the first poll succeeds.
   */
  private boolean genEvents = false;

  /**
   * Element i describes circuit i + 1. The list is created once, with the count from the fifth
   * handshake reply.
   */
  private Vector<Circuit> circuits;
  /**
   * Keypads, with element i for keypad i + 1, created from the same reply as the circuits.
   */
  private Vector<Keypad> keypads;
  /**
   * Holds only the groups whose bit is set in the last handshake reply, keyed by group number. A
   * number missing from the map is skipped by every group update.
   */
  private HashMap<Integer, Group> groups;

  /**
   * Tells processResponse whether a status reply belongs to a circuit (0x5a) or a keypad (0x4b).
   * polling sets it together with byte 5 of PSR_PACKET and clears it to 0 afterwards.
   */
  private byte psr_req;
  /**
   * Zero-based list index of the circuit or keypad whose status request is in flight, read back
   * when the reply is parsed.
   */
  private int psr_circ_idx;
  private int psr_kp_idx;
  /**
   * Drives the log-reading loop in polling; processResponse clears it when a log reply reports
   * zero entries.
   */
  private boolean moreLogs;

  /**
   * Circuit chosen through "input.circuit", 1-based. -1 means none; it is reset after each input
   * action command.
   */
  private int inputCirc = -1;
  /**
   * The handshake step whose reply processResponse must validate: 0 to 5 during initConnection, 6
   * once normal replies are parsed, and -1 during terminateCommunication so any reply is accepted.
   */
  private int initializationStatus = 0;

  /**
   * Panel state flags use -1 for "not yet read", then 0 or 1. Since -1 differs from both, the
   * first reading is always published.
   */
  private int online = -1;
  private int lineFault = -1;
  private int panelTamper = -1;
  private int bellTamper = -1;
  private int sysLowVolts = -1;
  private int mainsFail = -1;
  private int powerFail = -1;
  private int sounder = -1;
  private int audio = -1;
  private int strobe = -1;
  private int fuse1Fault = -1;
  private int fuse2Fault = -1;
  private int fuse3Fault = -1;
  private int batteryFail = -1;
  
  /**
   * 1 while any group reports armed, 0 once every configured group reports disarmed, and -1 until
   * the first group bitmap arrives.
   */
  public int sysArmed = -1;
  
  /**
   * Combined alarm and tamper flags, kept by sysAlarm, sysRestoreAlarm, sysTamper and
   * sysRestoreTamper from log events.
   */
  private int sysAlarm = -1;
  private int sysTamper = -1;
  /**
   * Ids of active alarms such as "circ.alarm5", "circ.tamp5" or "pan.tamp". The alarm flag stays 1
   * while any id remains, and the tamper flag while any id contains "tamp".
   */
  private Vector<String> alarms = new Vector<String>();

  /**
   * Maps a circuit number to the web sessions whose zone detail panel shows that circuit. Circuit
   * setters push label changes to each listed session.
   */
  private HashMap<Integer, Vector<String>> zoneSessions = new HashMap<Integer, Vector<String>>();
  
  /**
   * The owning thread. Its heartbeat is refreshed after successful steps, and its quit flag ends
   * the loops.
   */
  private ioMonitor me;

  /**
   * ioMonitor thread run method.
   * @param ioServerIndex the i/o server index
   * @param me reference to the ioMonitor thread
   */
  void monitor(int ioServerIndex, ioMonitor me) {
    // Marks the server as not initialized before anything else; setOnLine flips it only after the
    // handshake and first poll succeed.
    SystemState.ioServersInitializedSet(ioServerIndex, false);
    serverName = Configuration.ioServersName.elementAt(ioServerIndex);
    commPort = Configuration.ioServersComm.elementAt(ioServerIndex);
    ioqtx = Configuration.ioQueueTx.elementAt(ioServerIndex);
    raldabex.messageLog("ioMonitor - started [" + serverName + "]");
    this.me = me;

    // Parse options.
    String[] sa = Configuration.ioServersOptions.elementAt(ioServerIndex).split(",");
    // Options are comma-separated "name" or "name=value" items, and a bare name means true. For
    // example, "gui=false,logsize=50,fastpolling" turns off the GUI, keeps 50 log rows and enables
    // fast polling. Unknown names are ignored silently; a bad value is logged and the default
    // kept.
    for (int i = 0; i < sa.length; i++) {
      String[] sb = sa[i].split("=");
      if (sb.length >= 1) {
        String param = sb[0].trim().toLowerCase();
        String value = sb.length == 1 ? "true" : sb[1].trim().toLowerCase();
        if (param.equalsIgnoreCase("gui")) {
          if (value.equalsIgnoreCase("true")) guiSupport = true;
          else if (value.equalsIgnoreCase("false")) guiSupport = false;
          else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui option ignored");
        } else if (param.equalsIgnoreCase("arm")) {
          if (value.equalsIgnoreCase("true")) armOption = true;
          else if (value.equalsIgnoreCase("false")) armOption = false;
          else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - arm option ignored");
        } else if (param.equalsIgnoreCase("disarm")) {
          if (value.equalsIgnoreCase("true")) disarmOption = true;
          else if (value.equalsIgnoreCase("false")) disarmOption = false;
          else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - disarm option ignored");
        } else if (param.equalsIgnoreCase("startupevents")) {
          if (value.equalsIgnoreCase("true")) startupEvents = true;
          else if (value.equalsIgnoreCase("false")) startupEvents = false;
          else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - startupevents option ignored");
        } else if (param.equalsIgnoreCase("logsize")) {
          try {
            int l = Integer.parseInt(value);
            // Negative sizes go to the same catch as non-numbers, so they are logged and ignored;
            // zero is accepted.
            if (l < 0)  throw new Exception();
            logSize = l;
          } catch (Exception e) {
            raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - logsize option ignored");
          }
        } else if (param.equalsIgnoreCase("fastpolling")) {
          if (value.equalsIgnoreCase("true")) fastPolling = true;
          else if (value.equalsIgnoreCase("false")) fastPolling = false;
          else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - fastpolling option ignored");
        } else if (param.equalsIgnoreCase("key")) {
          try {
            // The value was lower-cased above, so the eight key characters are sent in lower case,
            // each char cast to its low byte. Any other length leaves the template bytes
            // unchanged.
            if (value.length() != 8) throw new Exception();
            for (int c = 0; c < 8; c++) {
              QUS_PACKET[6 + c] = (byte)value.charAt(c);
            }
          } catch (Exception e) {
            raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - key option ignored");
          }
        }
      }
    }
    
    // The language setting chooses both the date locale for log timestamps and the index into the
    // string tables. Any value other than 1 or 2 falls back to English.
    switch (Configuration.language) {
    case 1:
      dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ITALIAN);
      language = 1;
      break;
    case 2:
      dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.FRENCH);
      language = 2;
      break;
    default:
      dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ENGLISH);
      language = 0;
    }
    logVar = "_GUARDALL_" + serverName + ".log!";
    
    // Must run before the first uiSet("log") call, which adds to the restored list.
    loadLogs();
    
    // Registers this instance with PluginsWrapper under the server name, and sets the panel
    // attribute of both list widgets to "false".
    if (guiSupport) {
      PluginsWrapper.register(serverName, 28, this);
      userBase.uiSet(serverName + ".zones.list", "panel", "false");
      userBase.uiSet(serverName + ".groups.list", "panel", "false");
    }
    
    try {
      // Refreshing the heartbeat here gives the handshake a fresh starting time.
      me.heartbeat = System.currentTimeMillis();
      // The startup order matters. The handshake builds the circuit, keypad and group lists, and
      // the first full poll fills them while genEvents is false. Only then are events enabled,
      // startup values forced and the server declared online.
      if (initConnection()) {
        if (polling(false)) {
          genEvents = true;
          generateStartupEvents();
          setOnLine(ioServerIndex);
          Logger.log(Logger.Mode.SECURITY, serverName + " - RALDABEX ONLINE");
          uiSet("log", "RALDABEX ONLINE");
          if (guiSupport) {
            updateZonesList();
            updateGroupsList();
          }
        } else {
          Logger.log(Logger.Mode.ERROR, "ioMonitor - First polling failed [" + serverName + "]");
          // On failure the quit flag skips the loop below, so execution goes straight to
          // terminateCommunication and the offline report.
          me.quit = true;
        }
      } else {
        Logger.log(Logger.Mode.ERROR, "ioMonitor - Initialization error [" + serverName + "]");
        me.quit = true;
      }
      
      // Comms check loop.
      me.heartbeat = System.currentTimeMillis();
      // ok records whether this pass succeeded, and the heartbeat advances only on success. ok is
      // reset to true so that a failure affects only the pass it happened in.
      boolean ok = true;
      String cmd = null;
      while (!me.quit) {
        // The command taken from the queue at the end of one pass runs at the start of the next,
        // before that pass's polling.
        if (cmd != null) {
          if (!processCommand(cmd)) {
            Logger.log(Logger.Mode.ERROR, "ioMonitor - error processing command: " + cmd + " [" + serverName + "]");          
            ok = false;
          }
        }
        // The initial poll above used full status requests; later polls follow the fastpolling
        // option.
        if (!polling(fastPolling)) ok = false;
        if (ok) me.heartbeat = System.currentTimeMillis();
        else ok = true;
        uiUpdate();
        // Returns null when no command arrives within IDLE_TIMEOUT, so the next pass only polls.
        cmd = ioqtx.poll(IDLE_TIMEOUT, TimeUnit.MILLISECONDS);
      }
    } catch (Exception e) {
      // Any exception, including the one sendPacket throws after MAX_SEND_ATTEMPTS, ends the loop
      // here and falls through to shutdown.
      Logger.log(Logger.Mode.ERROR, "ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
    }
    
    // Runs on every exit path: after a clean quit, a failed startup or an exception.
    terminateCommunication();
    raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
    
    // The offline transition is reported only if the connection variable does not already say
    // "offline", which avoids a duplicate security log entry.
    if (online != 0) {
      online = 0;
      SystemState.ioServersInitializedSet(ioServerIndex, false);
      String conn = SystemState.ioGet(serverName + ".connection");
      if (conn == null || !conn.equals("offline")) {
        ioWrite(true, "connection", "offline");
        Logger.log(Logger.Mode.SECURITY, serverName + " - RALDABEX OFFLINE");
        uiSet("log", "RALDABEX OFFLINE");
      }
    }
  }
  
  /**
   * Publishes the online state. It marks the server initialized, calls the user startup hook
   * (logging its errors rather than propagating them), fires the IOSTART events, and writes
   * connection=online with an event.
   */
  private void setOnLine(int ioServerIndex) {
    SystemState.ioServersInitializedSet(ioServerIndex, true);
    try {
      userCode.IOStartupEvent(ioServerIndex);
    } catch (Exception e) {
      raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioServerIndex +
                                                        ") - " + e);
    }
    // Server 0 fires plain "IOSTART" and the others "IOSTART<n>"; "IOSTART<serverName>" is fired
    // for every server.
    if (ioServerIndex > 0) {
      events.eventsExec("IOSTART" + ioServerIndex, 0, 0, null);
    } else {
      events.eventsExec("IOSTART", 0, 0, null);
    }
    events.eventsExec("IOSTART" + serverName, 0, 0, null);
    ioWrite(true, "connection", "online");
  }
  
  /**
   * Rebuilds the zones list widget from all circuits, sorted by name. values holds the circuit
   * numbers and labels the HTML rows, both comma-separated in the same order. Circuits not yet
   * named show "_" and sort together; with no circuits the widget is left unchanged.
   */
  public void updateZonesList() {
    StringBuilder values = new StringBuilder();
    StringBuilder labels = new StringBuilder();
    // Sorts a copy, so the circuits vector keeps list index i for circuit i + 1, which the rest of
    // the class relies on.
    ArrayList<Circuit> set = new ArrayList<Circuit>(circuits);
    Collections.sort(set, new Comparator<Circuit>() {
      public int compare(Circuit c1, Circuit c2) {
        return c1.getName().compareTo(c2.getName());
      }
    });
    for (Circuit c : set) {
      values.append(",").append(c.index);
      labels.append(",").append(c.getListLabel());
    }
    // Each entry starts with a comma, so substring(1) drops only the leading one.
    if (values.length() > 1) {
      userBase.uiSet(serverName + ".zones.list", "values", values.substring(1));
      userBase.uiSet(serverName + ".zones.list", "labels", labels.substring(1));    
    }
  }

  /**
   * Works like updateZonesList for groups. Unnamed groups sort by their number as text, so group
   * "10" comes before group "2".
   */
  public void updateGroupsList() {
    StringBuilder values = new StringBuilder();
    StringBuilder labels = new StringBuilder();
    ArrayList<Group> set = new ArrayList<Group>(groups.values());
    Collections.sort(set, new Comparator<Group>() {
      public int compare(Group g1, Group g2) {
        return g1.getName().compareTo(g2.getName());
      }
    });
    for (Group g : set) {
      values.append(",").append(g.index);
      labels.append(",").append(g.getListLabel());
    }
    if (values.length() > 1) {
      userBase.uiSet(serverName + ".groups.list", "values", values.substring(1));
      userBase.uiSet(serverName + ".groups.list", "labels", labels.substring(1));    
    }
  }

  /**
   * Generate startup events.
   */
  private void generateStartupEvents() {
    // Forced writes publish every value even when it is unchanged. A 1 is written only when
    // startupEvents is set and the item is active; otherwise "0" is written, with an event only if
    // startupEvents is set. With the option off, every item listed here starts at "0" without
    // events.
    if (sysAlarm == 1 && startupEvents) ioWriteForced(true, "alarm", "1");
    else ioWriteForced(startupEvents, "alarm", "0");
    if (sysTamper == 1 && startupEvents) ioWriteForced(true, "tamper", "1");
    else ioWriteForced(startupEvents, "tamper", "0");
    if (batteryFail == 1 && startupEvents) ioWriteForced(true, "battery.fail", "1");
    else ioWriteForced(startupEvents, "battery.fail", "0");
    for (Circuit c : circuits) {
      if (c.alarm == 1 && startupEvents) ioWriteForced(true, "c" + c.index +".alarm", "1");
      else ioWriteForced(startupEvents, "c" + c.index + ".alarm", "0");
      if (c.tamperAlarm == 1 && startupEvents) ioWriteForced(true, "c" + c.index +".tamper.alarm", "1");
      else ioWriteForced(startupEvents, "c" + c.index + ".tamper.alarm", "0");
    }
    for (Keypad k : keypads) {
      if (k.tamperAlarm == 1 && startupEvents) ioWriteForced(true, "k" + k.index +".tamper.alarm", "1");
      else ioWriteForced(startupEvents, "k" + k.index + ".tamper.alarm", "0");
    }
    // Group names are applied here, after the first poll created the groups. genEvents is already
    // true, so each setName writes with an event.
    loadIniFile();
  }

  /**
   * Reads lines of the form "<serverName>.group.<n> = <name>"; for server "panel1", the line
   * "panel1.group.3 = Ground floor" names group 3. Lines for other servers or unconfigured groups
   * are ignored. A bad line is logged with its number and skipped, and a missing file is logged at
   * event level only.
   */
  private void loadIniFile() {
    Logger.log(Logger.Mode.EVENT, "ioMonitor - loading '" + GUARDALL_INI_FILE + "' [" + serverName + "]");
    BufferedReader br = null;
    try {
      File f = new File(GUARDALL_INI_FILE);
      try {
        br = new BufferedReader(new FileReader(f));
      } catch (FileNotFoundException e) {
        Logger.log(Logger.Mode.EVENT, "ioMonitor - file '" + GUARDALL_INI_FILE + "' not found [" + serverName + "]");
        return;
      }
      // Counts every line read, matching or not, so reported numbers match positions in the file.
      int lineNo = 1;
      String line;
      while ((line = br.readLine()) != null) {
        try {
          line = line.trim();
          if (line.startsWith(serverName + ".group.")) {
            String[] id_name = line.split("=");
            // Only the text between the first and second "=" becomes the name.
            int idx = Integer.parseInt(id_name[0].trim().replace(serverName + ".group.", ""));
            String name = id_name[1].trim();
            Group g = groups.get(idx);
            if (g != null) g.setName(name);
          }
        } catch (Exception e) {
            Logger.log(Logger.Mode.EVENT, "ioMonitor - error in '" + GUARDALL_INI_FILE + "', line " + lineNo + ": " + e.getMessage() + " [" + serverName + "]");
        }
        lineNo++;
      }
    } catch (Exception e) {
      Logger.log(Logger.Mode.ERROR, "ioMonitor - error loading '" + GUARDALL_INI_FILE + "' [" + serverName + "]");
    } finally {
      if (br != null) {
          try {br.close();} catch (Exception e){}
      }
    }
  }
  
  /**
   * Web objects callback - called for each web object instance.
   *
   * @param session the web session
   * @param userId the user id
   * @param id the web element id
   * @return the command output
   */
  public String keypad(String session, String userId, String id) {
    // The id has the form "<name>.<value>", split at its last dot: "zone.sel.close" gives name
    // "zone.sel" and value "close", and "groups.list.3/repeat/1" gives "groups.list" and
    // "3/repeat/1". Returns "" when the id is handled and null when processing throws. When GUI
    // support is off it returns "" without acting.
    if (guiSupport) {
      Logger.log(Logger.Mode.VERBOSE, "keypad - processing command: " + id + " [" + serverName + "]");
      try {
        int val_idx = id.lastIndexOf('.');
        String name = id.substring(0, val_idx);
        String value = id.substring(val_idx + 1);
        
        // List values are "<number>/..." and only those ending in "/repeat/1" act. A group click
        // writes the opposite of the group's armed state to "g<n>.armed"; a group still at -1 gets
        // "1".
        if (name.equals("groups.list")) {
          if (value.endsWith("/repeat/1")) {
            int slash = value.indexOf('/');
            String grIdx = value.substring(0, slash);
            Group g = groups.get(Integer.parseInt(grIdx));            
            SystemState.ioSet(serverName + ".g" + grIdx + ".armed", g.armed == 1 ? "0" : "1");
          }
          return "";
          
        } else if (name.equals("zones.list")) {
          // A zone click fills this session's detail panel and adds the session to zoneSessions,
          // so later circuit changes are pushed to it.
          if (value.endsWith("/repeat/1")) {
            int slash = value.indexOf('/');
            String idx = value.substring(0, slash);
            // List values are circuit numbers, hence the minus one to reach the vector index.
            Circuit c = circuits.get(Integer.parseInt(idx) - 1);
            if (c != null) {
              userBase.uiSet(session, serverName + ".zone.sel.cont", "visible", "true");
              userBase.uiSet(session, serverName + ".zone.sel.id", "value", Integer.toString(c.index));
              userBase.uiSet(session, serverName + ".zone.sel.name", "value", c.getName());
              userBase.uiSet(session, serverName + ".zone.sel.open.label", "visible", Boolean.toString(c.open == 1));
              userBase.uiSet(session, serverName + ".zone.sel.alarm.label", "visible", Boolean.toString(c.alarm == 1));
              userBase.uiSet(session, serverName + ".zone.sel.bypassed.label", "visible", Boolean.toString(c.bypassed == 1));
              userBase.uiSet(session, serverName + ".zone.sel.tamper.label", "visible", Boolean.toString(c.tamper == 1));
              userBase.uiSet(session, serverName + ".zone.sel.warning.label", "visible", Boolean.toString(c.fault == 1));
              Vector<String> s = zoneSessions.get(c.index);
              if (s == null) s = new Vector<String>();
              s.add(session);
              zoneSessions.put(c.index, s);
            }
          }
          return "";
          
        } else if (name.equals("zone.sel")) {
          // Closing clears the panel and removes the session from the circuit's entry, dropping
          // the map entry once no session is left.
          if (value.equals("close")) {
            String currId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");
            userBase.uiSet(session, serverName + ".zone.sel.id", "value", "");
            userBase.uiSet(session, serverName + ".zone.sel.cont", "visible", "false");
            userBase.uiSet(session, serverName + ".zone.sel.name", "value", "--");
            if (currId != null) {
              int idx = Integer.parseInt(currId);
              Vector<String> s = zoneSessions.get(idx);
              if (s != null) {
                s.remove(session);
                if (s.isEmpty()) zoneSessions.remove(idx);
              }
            }
          } else if (value.equals("bypass")) {
            // Bypass requests are not sent here; they are written to the circuit's bypassed
            // variable through SystemState.ioSet. "c<n>.bypassed=1" is the form processCommand
            // turns into a circuit command.
            String zoneId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");
            if (zoneId != null && !zoneId.equals("")) {
              String cmd = "c" + zoneId + ".bypassed";
              SystemState.ioSet(serverName + "." + cmd, "1");
            }
          } else if (value.equals("unbypass")) {
            String zoneId = userBase.uiGet(session, serverName + ".zone.sel.id", "value");
            if (zoneId != null && !zoneId.equals("")) {
              String cmd = "c" + zoneId + ".bypassed";
              SystemState.ioSet(serverName + "." + cmd, "0");
            }
          }
          return "";
          
        } else {
          // Any other id is forwarded as "<serverName>.<name>" with the value; for example,
          // "armed.1" writes "1" to the server's armed variable.
          SystemState.ioSet(serverName + "." + name, value);
          return "";
        }
      } catch (Exception e) {
        Logger.log(Logger.Mode.ERROR, "keypad - error processing command: " + id + " [" + serverName + "] - " + e.getLocalizedMessage());
      }
      return null;
    } else {
      return "";
    }
  }
  
  
  
  
  /**
   * Runs the six-step handshake. Before each request, initializationStatus is set to the step
   * whose reply processResponse must check: 0 and 1 validate the link and panel identity, 2 the
   * logon, 3 a fixed-size reply, 4 builds the circuit and keypad lists and 5 the group map. A
   * wrong reply throws from processResponse instead of returning false; status 6 then enables
   * normal reply parsing.
   */
  private boolean initConnection() throws Exception {
    
    if (!sendPacketAndProcessResponse(INITIALIZATION_PACKET)) return false;
    
    // Each status is set only after the previous request succeeded, so the check always matches
    // the reply to the request just sent.
    initializationStatus = 1;
    if (!sendPacketAndProcessResponse(QUS_PACKET)) return false;

    initializationStatus = 2;
    if (!sendPacketAndProcessResponse(LOG_PACKET)) return false;

    initializationStatus = 3;
    if (!sendPacketAndProcessResponse(AOR_PACKET)) return false;

    initializationStatus = 4;
    if (!sendPacketAndProcessResponse(SYR_D_PACKET)) return false;

    initializationStatus = 5;
    if (!sendPacketAndProcessResponse(SYR_U_PACKET)) return false;
    
    initializationStatus = 6;
    return true;
  }
  
  /**
   * One polling cycle: group armed bitmap, panel flags, circuit status (one request per circuit,
   * or six bitmaps when fastCircuitsPolling), one request per keypad, then the log read until
   * empty. ok only accumulates failures, so one failed request does not stop the rest, and the
   * result is false if any failed.
   */
  private boolean polling(boolean fastCircuitsPolling) throws Exception {
    
    boolean ok = true;
    
    if (!sendPacketAndProcessResponse(SYR_G_PACKET)) ok = false;

    if (!sendPacketAndProcessResponse(SYR_P_PACKET)) ok = false;

    if (!fastCircuitsPolling) {
      // psr_req is set together with byte 5 so that processResponse can route each status reply to
      // the right list.
      PSR_PACKET[5] = (byte)0x5a; // "Z"
      psr_req = (byte)0x5a;
      for (int i = 1; i <= circuits.size(); i++) {
        psr_circ_idx = i - 1;
        // The 1-based number goes high byte first: circuit 300 gives bytes 0x01 and 0x2c.
        PSR_PACKET[6] = (byte)((i >>> 8) & 0xff);
        PSR_PACKET[7] = (byte)(i & 0xff);
        if (!sendPacketAndProcessResponse(PSR_PACKET)) ok = false;
        // Refreshing the heartbeat for each item keeps a long cycle over many circuits from
        // looking stalled. After the first failure it stops advancing for the rest of the cycle.
        if (ok) me.heartbeat = System.currentTimeMillis();
      }
    } else {
      // Each byte-5 value requests one bitmap, and processResponse picks the setter from the same
      // byte of the reply: 0x43 open, 0x74 tamper, 0x58 fault, 0x42 bypassed, 0x49 isolated, 0x53
      // soaked.
      BBR_PACKET[5] = (byte)0x43; // 'C'
      if (!sendPacketAndProcessResponse(BBR_PACKET)) ok = false;
      BBR_PACKET[5] = (byte)0x74; // 't'
      if (!sendPacketAndProcessResponse(BBR_PACKET)) ok = false;
      BBR_PACKET[5] = (byte)0x58; // 'X'
      if (!sendPacketAndProcessResponse(BBR_PACKET)) ok = false;
      BBR_PACKET[5] = (byte)0x42; // 'B'
      if (!sendPacketAndProcessResponse(BBR_PACKET)) ok = false;
      BBR_PACKET[5] = (byte)0x49; // 'I'
      if (!sendPacketAndProcessResponse(BBR_PACKET)) ok = false;
      BBR_PACKET[5] = (byte)0x53; // 'S'
      if (!sendPacketAndProcessResponse(BBR_PACKET)) ok = false;
    }
    
    // Keypads are polled one by one in both modes.
    PSR_PACKET[5] = (byte)0x4b; // "K"
    psr_req = (byte)0x4b;
    for (int i = 1; i <= keypads.size(); i++) {
      psr_kp_idx = i - 1;
      PSR_PACKET[6] = (byte)((i >>> 8) & 0xff);
      PSR_PACKET[7] = (byte)(i & 0xff);
      if (!sendPacketAndProcessResponse(PSR_PACKET)) ok = false;
      if (ok) me.heartbeat = System.currentTimeMillis();
    }
    
    // Cleared so that a status reply arriving later is not applied to a circuit or keypad.
    psr_req = 0;
    if (!sendPacketAndProcessResponse(SLR_0_PACKET)) ok = false;

    // Set before the loop because the SLR_0 reply may already have cleared it. Only a log reply
    // with zero entries, the quit flag or an exception ends the loop; a failed request does not.
    moreLogs = true;
    while (moreLogs) {
      // Checked on each pass so a long log backlog does not delay shutdown.
      if (me.quit) break;
      if (!sendPacketAndProcessResponse(SLR_1_PACKET)) ok = false;
      if (ok) me.heartbeat = System.currentTimeMillis();
    }
    
    return ok;
  }
  
  private void terminateCommunication() {
    // Status -1 makes processResponse accept any reply during shutdown.
    initializationStatus = -1;
    // Terminate data.
    byte[] data = END_DATA_PACKET;
    // This frame bypasses sendPacket, so the sequence bit and then the CRC are stamped here by
    // hand.
    data[2] = (byte)((data[2] & 0xbf) | sendSequenceBit);
    addCRC(data);
    // Discards unread input; the frame is written without waiting for a reply.
    util.readComm(commPort, 0); // flush pending input
    util.writeCommBytes(commPort, data);
    // Flipped by hand because no acknowledgement is read for this frame.
    sendSequenceBit = (byte)(sendSequenceBit == 0 ? 0x40 : 0x00);
        
    // Starting at attempt MAX_SEND_ATTEMPTS - 1 allows a single try. Any retry reaches the limit,
    // sendPacket throws, and the exception is swallowed here.
    try {sendPacketAndProcessResponse(END_PACKET, MAX_SEND_ATTEMPTS - 1, false);} catch (Exception e) {}    
  }
  
  /**
   * First attempt of a request, without the NACK bit.
   */
  private boolean sendPacketAndProcessResponse(byte[] data) throws Exception {
    return sendPacketAndProcessResponse(data, 0, false);
  }
  
  
  /**
   * Sends data and loops on the replies. A reply must start with 0x01, be as long as its byte 1
   * says and pass the CRC; a read or CRC failure resends the same bytes as a new attempt with NACK
   * set. Four-byte replies are empty: without NACK the sequence bit flips and EMPTY_PACKET is sent
   * next. Example: request, empty reply, EMPTY_PACKET, 12-byte reply; the bit flips twice and the
   * 12-byte reply is parsed against the request.
   */
  private boolean sendPacketAndProcessResponse(byte[] data, int attempt, boolean nack) throws Exception {
    // Kept because data may be swapped for EMPTY_PACKET. processResponse checks reply types
    // against this, and the empty-reply retry resends it.
    byte[] originalData = data;
    byte[] resp = null;
    // Counts empty replies only within this call; every recursive retry starts again at zero.
    int emptyResps = 0;
    
    while(true) {
      if (emptyResps >= MAX_EMPTY_RESPONSES) break;
      
      sendPacket(data, attempt, nack);
      
      // Read response.
      byte[] respHead = util.readCommBytes(commPort, 2);
      // Byte 1 is the count of bytes that follow it, so the whole reply is read in two steps.
      if (respHead != null && respHead.length >= 2 && respHead[0] == 0x01) {
        // Masked so that counts above 127 read as positive, up to 255.
        int respLength = respHead[1] & 0xff;
        byte[] respTrailer = util.readCommBytes(commPort, respLength);
        // A short read counts as a failure, just like a missing one.
        if (respTrailer != null && respTrailer.length >= respLength) {
         
          // Compose response.
          resp = new byte[respHead.length + respTrailer.length];
          int i;
          for (i = 0; i < respHead.length; i++) resp[i] = respHead[i];
          for (;i < resp.length; i++) resp[i] = respTrailer[i - respHead.length];
          
          // Dump response in verbose mode.
          if (Configuration.verboseLog) {
            StringBuffer sb = new StringBuffer("<");
            for (byte b : resp) {
              String c = "";
              // Printable ASCII bytes also show as text: 0x41 is written " 41[A]" and 0x01 " 1[]";
              // the hex is unpadded.
              if (b >= 0x20 && b <= 0x7e) c = "" + (char)b;
              sb.append(" ").append(Integer.toHexString(b & 0xff)).append("[").append(c).append("]");
            }
            Logger.log(Logger.Mode.VERBOSE, "[" + serverName + "] COMM: " + sb.toString());
          }
          
          // Check CRC.
          if (!checkCRC(resp)) {
            Logger.log(Logger.Mode.ERROR, "sendPacket - CRC error - attempt " + attempt + " [" + serverName + "]");
            // Retries the same frame as a new attempt with NACK set; the retry's return value
            // becomes this call's result.
            return sendPacketAndProcessResponse(data, attempt + 1, true);
          }
          
          // Response packet with length 4 is empty: count it and send again.
          if (resp.length == 4) {
            // A 4-byte reply holds only start, length, control and CRC bytes, so there is nothing
            // to process.
            emptyResps++;
            // If the empty reply carries NACK, data and nack stay unchanged and the same frame is
            // resent. Otherwise the panel is treated as having acknowledged.
            if ((resp[2] & 0x80) != 0x80) { // No NACK required.
              sendSequenceBit = (byte)(sendSequenceBit == 0 ? 0x40 : 0x00);
              data = EMPTY_PACKET;
              nack = false;
            }
          } else {
            // A reply with a payload ends the loop and is processed below.
            break;
          }
          
        } else { // Read trailer error.
          Logger.log(Logger.Mode.ERROR, "sendPacket - read 2 error - attempt " + attempt + " [" + serverName + "]");
          return sendPacketAndProcessResponse(data, attempt + 1, true); // RETRY
        }
      } else { // Read head error.
        Logger.log(Logger.Mode.ERROR, "sendPacket - read 1 error - attempt " + attempt + " [" + serverName + "]");
        return sendPacketAndProcessResponse(data, attempt + 1, true); // RETRY
      }
    }
    
    // Resends the original request, not EMPTY_PACKET, as a new attempt with NACK set.
    if (emptyResps >= MAX_EMPTY_RESPONSES) {
      Logger.log(Logger.Mode.ERROR, "sendPacket - too many empty resps - attempt " + attempt + " [" + serverName + "]");
      return sendPacketAndProcessResponse(originalData, attempt + 1, true); // RETRY      
    }

    // The reply is parsed before the NACK check, so data in a NACK reply is still applied.
    boolean ok = processResponse(resp, originalData);
    if ((resp[2] & 0x80) == 0x80) { // NACK response.
      Logger.log(Logger.Mode.ERROR, "sendPacket - NACK response - attempt " + attempt + " [" + serverName + "]");
      // A NACK after a real request resends that request as a new attempt and returns its result.
      // After EMPTY_PACKET, the empty frame is sent once more without reading a reply, and ok from
      // this reply is returned.
      if (data != EMPTY_PACKET) return sendPacketAndProcessResponse(data, attempt + 1, false);
      else sendPacket(data, attempt + 1, false);
    } else { // Acknowledged: toggle sequence bit.
      // An acknowledged reply flips the sequence bit, so the next request can be told apart from
      // this one.
      sendSequenceBit = (byte)(sendSequenceBit == 0 ? 0x40 : 0x00);
    }
    
    return ok;
  }

  /**
   * Stamps the control byte of data in place, adds the CRC and writes the frame. It first discards
   * unread input so stale bytes are not read as the reply. Because the template array itself
   * changes, its byte 2 keeps the last stamped bits. Example: a byte 2 of 0x29 with sequence 0x40
   * and no NACK becomes 0x69; with sequence 0x00 and NACK it becomes 0xa9.
   */
  private void sendPacket(byte[] data, int attempt, boolean nack) throws Exception {
 
   // The only place the retry limit is enforced; every retry path reaches it with attempt + 1.
   if (attempt >= MAX_SEND_ATTEMPTS) {
      throw new Exception("sendPacket - max num of attempts exceeded");
    }
    
    // Prepare header.
    data[2] = (byte)((data[2] & 0x7f) | (nack ? 0x80 : 0x00));
    // Bit 7 was set to the NACK flag on the line above; this line sets bit 6 to the sequence bit.
    data[2] = (byte)((data[2] & 0xbf) | sendSequenceBit);
    
    // Calculate and add CRC.
    addCRC(data);

    // Dump request in verbose mode.
    if (Configuration.verboseLog) {
      // Same dump format as for replies, with ">" marking outgoing bytes.
      StringBuffer sb = new StringBuffer(">");
      for (byte b : data) {
        String c = "";
        if (b >= 0x20 && b <= 0x7e) c = "" + (char)b;
        sb.append(" ").append(Integer.toHexString(b & 0xff)).append("[").append(c).append("]");
      }
      Logger.log(Logger.Mode.VERBOSE, "[" + serverName + "] COMM: " + sb.toString());
    }
    
    // Send request.
    util.readComm(commPort, 0); // flush pending input
    // A partial write is retried as a new attempt. The header bits and CRC are stamped again with
    // the same values.
    if (util.writeCommBytes(commPort, data) != data.length) {
      Logger.log(Logger.Mode.ERROR, "sendPacket - write error - attempt " + attempt + " [" + serverName + "]");
      sendPacket(data, attempt + 1, false); // RETRY
    }
  }
  
  /**
   * Interprets one reply according to initializationStatus. In normal operation, a reply with a
   * payload and control nibble 0x09 is routed by its bytes 3 and 4. Each branch checks that the
   * request had the matching type and returns false if not, but still applies the data. Handshake
   * steps 0 to 5 check the exact reply shape and throw on a mismatch. Status -1 accepts anything,
   * and any other normal-mode reply throws "Communication error".
   */
  private boolean processResponse(byte[] resp, byte[] request) throws Exception {

    boolean ok = true;
    
    if (initializationStatus > 5 && resp.length > 4 && (resp[2] & 0x0f) == 0x09) {
      if (resp[3] == (byte)0x3f && resp[4] == (byte)0x62) {
        
        // Bulk circuit state update.
        if (request[3] != (byte)0x3f || request[4] != (byte)0x42) ok = false;
        // Circuit n is bit (n - 1) % 8 of byte 8 + (n - 1) / 8, lowest bit first; circuit 11 is
        // bit 2 of byte 9. Byte 5 selects the setter, and an unlisted value updates nothing.
        for (Circuit c : circuits) {
          int byteIdx = ((c.index - 1) / 8) + 8;
          int bitShift = (c.index -1) % 8;
          int val = (resp[byteIdx] >>> bitShift) & 1;
          if (resp[5] == 0x43) c.setOpen(val);
          else if (resp[5] == 0x74) c.setTamper(val);
          else if (resp[5] == 0x58) c.setFault(val);
          else if (resp[5] == 0x42) c.setBypassed(val);
          else if (resp[5] == 0x49) c.setIsolated(val);
          else if (resp[5] == 0x53) c.setSoaked(val);
        }

      } else if (resp[3] == (byte)0x3f && resp[4] == (byte)0x7a) {
        
        // System state update.
        if (request[3] != (byte)0x3f || request[4] != (byte)0x5a) ok = false;
        // Group bitmap: byte 7 is the group count, and group n is bit (n - 1) % 8 of byte 8 + (n -
        // 1) / 8. Groups absent from the map are skipped.
        if (resp[6] == 0x47) { // "G"
          int gn = resp[7] & 0xff;
          int bn = gn / 8;
          // Rounds up to whole bytes: 12 groups need 2 bytes, 16 need 2, and 17 need 3.
          if (bn * 8 < gn) bn++;
          for (int bni = 0; bni < bn; bni++) {
            for (int i = 0; i < 8; i++) {
              Group g = groups.get(1 + i + bni * 8);
              if (g != null) {
                if (((resp[8 + bni] >>> i) & 1) == 1) g.setArmed();
                else g.setDisarmed();
              }
            }
          }
        } else if (resp[6] == 0x50) { // "P"
          // Panel flags: byte 7 bits 0 to 5 are line fault, panel tamper, bell tamper, low volts,
          // mains fail and power fail. Byte 8 bits 0 to 2 are sounder, audio and strobe, and byte
          // 9 bits 0 to 2 are fuse faults 1 to 3. Each is published only when it changes.
          if ((resp[7] & 1) == 1) { if (lineFault != 1) {lineFault = 1; ioWrite(startupEvents || genEvents, "line.fault", "1");}}
          else { if  (lineFault != 0) {lineFault = 0; ioWrite(startupEvents || genEvents, "line.fault", "0");}}
          if (((resp[7] >>> 1) & 1) == 1) { if (panelTamper != 1) {panelTamper = 1; ioWrite(startupEvents || genEvents, "panel.tamper", "1");}}
          else {if (panelTamper != 0) {panelTamper = 0; ioWrite(startupEvents || genEvents, "panel.tamper", "0");}}
          if (((resp[7] >>> 2) & 1) == 1) { if (bellTamper != 1) {bellTamper = 1; ioWrite(startupEvents || genEvents, "bell.tamper", "1");}}
          else {if (bellTamper != 0) {bellTamper = 0; ioWrite(startupEvents || genEvents, "bell.tamper", "0");}}
          if (((resp[7] >>> 3) & 1) == 1) { if (sysLowVolts != 1) {sysLowVolts = 1; ioWrite(startupEvents || genEvents, "low.volts", "1");}}
          else {if (sysLowVolts != 0) {sysLowVolts = 0; ioWrite(startupEvents || genEvents, "low.volts", "0");}}
          if (((resp[7] >>> 4) & 1) == 1) { if (mainsFail != 1) {mainsFail = 1; ioWrite(startupEvents || genEvents, "mains.fail", "1");}}
          else {if (mainsFail != 0) {mainsFail = 0; ioWrite(startupEvents || genEvents, "mains.fail", "0");}}
          if (((resp[7] >>> 5) & 1) == 1) { if (powerFail != 1) {powerFail = 1; ioWrite(startupEvents || genEvents, "power.fail", "1");}}
          else {if (powerFail != 0) {powerFail = 0; ioWrite(startupEvents || genEvents, "power.fail", "0");}}
          if ((resp[8] & 1) == 1) { if (sounder != 1) {sounder = 1; ioWrite(startupEvents || genEvents, "sounder", "1");}}
          else {if (sounder != 0) {sounder = 0; ioWrite(startupEvents || genEvents, "sounder", "0");}}
          if (((resp[8] >>> 1) & 1) == 1) { if (audio != 1) {audio = 1; ioWrite(startupEvents || genEvents, "audio", "1");}}
          else {if (audio != 0) {audio = 0; ioWrite(startupEvents || genEvents, "audio", "0");}}
          if (((resp[8] >>> 2) & 1) == 1) { if (strobe != 1) {strobe = 1; ioWrite(startupEvents || genEvents, "strobe", "1");}}
          else {if (strobe != 0) {strobe = 0; ioWrite(startupEvents || genEvents, "strobe", "0");}}
          if ((resp[9] & 1) == 1) { if (fuse1Fault != 1) {fuse1Fault = 1; ioWrite(startupEvents || genEvents, "fuse.1.falut", "1");}}
          else {if (fuse1Fault != 0) {fuse1Fault = 0; ioWrite(startupEvents || genEvents, "fuse.1.falut", "0");}}
          if (((resp[9] >>> 1) & 1) == 1) { if (fuse2Fault != 1) {fuse2Fault = 1; ioWrite(startupEvents || genEvents, "fuse.2.falut", "1");}}
          else {if (fuse2Fault != 0) {fuse2Fault = 0; ioWrite(startupEvents || genEvents, "fuse.2.falut", "0");}}
          if (((resp[9] >>> 2) & 1) == 1) { if (fuse3Fault != 1) {fuse3Fault = 1; ioWrite(startupEvents || genEvents, "fuse.3.falut", "1");}}
          else {if (fuse3Fault != 0) {fuse3Fault = 0; ioWrite(startupEvents || genEvents, "fuse.3.falut", "0");}}
        }
        
      } else if (resp[3] == (byte)0x3f && resp[4] == (byte)0x73) {
        
        // Circuit/keypad status response.
        if (request[3] != (byte)0x3f || request[4] != (byte)0x53) ok = false;
        // The payload is ASCII text from byte 5 up to the first zero byte, with fields separated
        // by ";".
        StringBuffer info = new StringBuffer();
        byte b;
        for (int i = 0; (b = resp[5 + i]) != 0; i++) info.append((char)b);
        // Circuit replies supply name, status, attributes, resistance and location in that order;
        // keypad replies use only the first field.
        if (psr_req == (byte)0x5a) {
          String[] fields = info.toString().split(";");
          Circuit c = circuits.get(psr_circ_idx);
          c.setStatus(fields[0], fields[1], fields[2], fields[3], fields[4]);
        } else if (psr_req == (byte)0x4b) {
          String[] fields = info.toString().split(";");
          Keypad k = keypads.get(psr_kp_idx);
          k.setStatus(fields[0]);
        }

      } else if (resp[3] == (byte)0x48 && resp[4] == (byte)0x73) {
        
        // Logs response.
        if (request[3] != (byte)0x48 || request[4] != (byte)0x53) ok = false;
        // The low five bits give up to 31 entries, each 13 bytes long starting at byte 6: event
        // number (2 bytes), code (1), two parameters (2 each), hour, minute, second, year minus
        // 1900, month and day. Entry 2 therefore starts at byte 32.
        int entries = resp[5] & 0x1f;
        if (entries > 0) {
          for (int i = 0; i < entries; i++) {
            int e = (i * 13) + 6;
            // Two-byte fields are big-endian: bytes 0x01 0x2c give 300.
            int evNum = ((resp[e] & 0xff) << 8) + (resp[e + 1] & 0xff);
            int evCode = resp[e + 2] & 0xff;
            int par1 = ((resp[e + 3] & 0xff) << 8) + (resp[e + 4] & 0xff);
            int par2 = ((resp[e + 5] & 0xff) << 8) + (resp[e + 6] & 0xff);
            int hr = resp[e + 7] & 0xff;
            int min = resp[e + 8] & 0xff;
            int sec = resp[e + 9] & 0xff;
            int year = (resp[e + 10] & 0xff) + 1900;
            int month = resp[e + 11] & 0xff;
            int day = resp[e + 12] & 0xff;
            processEvent(evNum, evCode, par1, par2, year, month, day, hr, min, sec);
          }
        } else {
          // An empty log reply is what ends polling's log loop.
          moreLogs = false;
        }
        
      } else if (resp[3] == 0x53 && resp[4] == 0x78) {
        
        // Acknowledgement of set directive.
        if (request[3] != 0x53 || request[4] != 0x50) ok = false;
        // A set acknowledgement accepts 0x30 or 0x31 in byte 5, while unset, reset and isolation
        // below accept only 0x30. Other values are logged as failures but do not affect ok.
        if (resp[5] != 0x30 && resp[5] != 0x31) {
          String event = CANNOT_SET[language];
          Logger.log(Logger.Mode.SECURITY, serverName + " - [SYS] " + event);
          uiSet("log", event);
        }
        
      } else if (resp[3] == 0x55 && resp[4] == 0x78) {
        
        // Acknowledgement of unset directive.
        if (request[3] != 0x55 || request[4] != 0x50) ok = false;
        if (resp[5] != 0x30) {
          String event = CANNOT_UNSET[language];
          Logger.log(Logger.Mode.SECURITY, serverName + " - [SYS] " + event);
          uiSet("log", event);
        }

      } else if (resp[3] == 0x43 && resp[4] == 0x72) {
        
        // Acknowledgement of reset directive.
        if (request[3] != 0x43 || request[4] != 0x52) ok = false;
        if (resp[5] != 0x30) {
          String event = CANNOT_RESET[language];
          Logger.log(Logger.Mode.SECURITY, serverName + " - [SYS] " + event);
          uiSet("log", event);
        }

      } else if (resp[3] == 0x43 && resp[4] == 0x69) {
        
        // Acknowledgement of isolation directive.
        if (request[3] != 0x43 || request[4] != 0x49) ok = false;
        if (resp[5] != 0x30) {
          String event = CANNOT_ISOLATE[language];
          Logger.log(Logger.Mode.SECURITY, serverName + " - [SYS] " + event);
          uiSet("log", event);
        }

      } else if (resp[3] == 0x40 && resp[4] == 0x64) {
        
        // Permission denied.
        String event = PERMISSION_DENIED[language];
        // After logging, an empty frame is sent without reading its reply and the thread pauses
        // for 200 ms; ok stays true.
        Logger.log(Logger.Mode.SECURITY, serverName + " - [SYS] " + event);
        uiSet("log", event);
        
        sendPacket(EMPTY_PACKET, 0, false);
        Thread.sleep(200);

      } else {
        // Unknown reply types are logged with bytes 3 and 4 shown as characters, and do not fail
        // the call.
        Logger.log(Logger.Mode.ERROR, "Unknown response: " + (char)resp[3] + " " + (char)resp[4] + " [" + serverName + "]");
      }
      
    } else if (initializationStatus == 0) {
      // The step 0 reply must be exactly 6 bytes, with control nibble 0x08 and 0x01 in byte 4.
      if (resp.length != 6 || (resp[2] & 0x0f) != 0x08 || resp[4] != 0x01) {
        throw new Exception("Initialization packet error");
      }
      
    } else if (initializationStatus == 1) {
      // Step 1: byte 6 must be one of three values. Bytes 7 up to the one before the CRC are
      // logged as the panel description.
      if (resp.length >= 4 && (resp[2] & 0x0f) == 0x09 && resp[3] == 0x25 && resp[4] == 0x61) {
        if (resp[6] != 0x57 && resp[6] != 0x53 && resp[6] != 0x42) {
            throw new Exception("ANS packet error - unexpected value");
        }
        StringBuffer descr = new StringBuffer();
        for (int i = 7; i < resp.length - 1; i++) descr.append((char)resp[i]);
        Logger.log(Logger.Mode.EVENT, "ioMonitor - Connecting to panel: " + descr + " [" + serverName + "]");
      } else {
        throw new Exception("ANS packet error");
      }
      
    } else if (initializationStatus == 2) {
      // The step 2 reply must be exactly 7 bytes. A byte 5 of 0x30 or 0x36 means the logon
      // succeeded; any other value throws, with that byte shown as a character.
      if (resp.length != 7 || (resp[2] & 0x0f) != 0x09 || resp[3] != 0x4b || resp[4] != 0x70) {
        throw new Exception("LGR packet error");
      }
      if (resp[5] == 0x30 || resp[5] == 0x36) {
        Logger.log(Logger.Mode.EVENT, "ioMonitor - Log on success [" + serverName + "]");
      } else {
        throw new Exception("Log on failure - error: " + (char)resp[5]);
      }
      
    } else if (initializationStatus == 3) {
      // The step 3 reply is checked only for its length and type; its contents are not used.
      if (resp.length != 17 || (resp[2] & 0x0f) != 0x09 || resp[3] != 0x3c || resp[4] != 0x61) {
        throw new Exception("AOU packet error");
      }

    } else if (initializationStatus == 4) {
      // The step 4 reply is 25 bytes. The circuit count is big-endian in bytes 17 and 18, the
      // keypad count is in byte 14, and the concentrator count, used only in the log, is in byte
      // 13.
      if (resp.length != 25 || (resp[2] & 0x0f) != 0x09 || resp[3] != 0x3f || resp[4] != 0x7a || resp[6] != 0x44) {
        throw new Exception("SYU_D packet error");
      }
      int circNum = ((resp[17] & 0xff) << 8) + (resp[18] & 0xff);
      Logger.log(Logger.Mode.EVENT, "ioMonitor - Detected " + circNum + " circuits [" + serverName + "]");
      int keypadNum = resp[14] & 0xff;
      Logger.log(Logger.Mode.EVENT, "ioMonitor - Detected " + keypadNum + " keypads [" + serverName + "]");
      int concNum = resp[13] & 0xff;
      Logger.log(Logger.Mode.EVENT, "ioMonitor - Detected " + concNum + " concentrators [" + serverName + "]");
      // Lists are numbered from 1, so element i is circuit or keypad i + 1.
      circuits = new Vector<Circuit>(circNum);
      for (int i = 0; i < circNum; i++) circuits.add(new Circuit(i + 1));
      keypads = new Vector<Keypad>(keypadNum);
      for (int i = 0; i < keypadNum; i++) keypads.add(new Keypad(i + 1));

    } else if (initializationStatus == 5) {
      // The step 5 reply uses the same group bitmap layout as the polling branch, and only set
      // bits create groups. Example: a count of 10 with bytes 0x05 and 0x02 gives groups 1, 3 and
      // 10.
      if (resp.length < 8 || (resp[2] & 0x0f) != 0x09 || resp[3] != 0x3f || resp[4] != 0x7a || resp[6] != 0x55) {
        throw new Exception("SYU_U packet error");
      }
      StringBuffer sb = new StringBuffer();
      groups = new HashMap<Integer, Group>();
      int gn = resp[7] & 0xff;
      int bn = gn / 8;
      if (bn * 8 < gn) bn++;
      for (int bni = 0; bni < bn; bni++) {
        for (int i = 0; i < 8; i++) {
          if (((resp[8 + bni] >>> i) & 1) == 1) {
            int idx = 1 + i + bni * 8;
            sb.append(",").append(idx);
            groups.put(idx, new Group(idx));
          }
        }
      }
      Logger.log(Logger.Mode.EVENT, "ioMonitor - Configured Groups: " + sb.substring(1) + " [" + serverName + "]");
      
    } else if (initializationStatus != -1) {
      // Replies during shutdown, at status -1, skip every check.
      throw new Exception("Communication error");
    }
    
    return ok;
  }
  
  /**
   * Formats one panel log entry and writes it to the security log and the UI log. It then updates
   * state for the codes handled in the switch; other codes are only logged. The circuit name is
   * looked up from par2 for every event, because %C always means the circuit numbered by par2.
   */
  private void processEvent(int evNum, int evCode, int par1, int par2, int year, int month, int day,
                                                                                              int hr, int min, int sec) {
    String event = null;
    String circName;
    // A par2 outside the circuit list falls back to "Circuit: <n>" in the chosen language.
    try {
      circName = circuits.get(par2 -1).name;
    } catch (Exception e) {
      circName = CIRCUIT[language] + ": " + par2;
    }
    // A code with no table entry makes get return null and the chained call throw, which selects
    // the "Unknown event" text.
    try {
      event = EVENTS_STRING.get(evCode)[language].replace("%P1", Integer.toString(par1))
                                                 .replace("%P2", Integer.toString(par2))
                                                 .replace("%C", circName);
    } catch (Exception e) {
      event = "Unknown event " + evCode + " - params: " + par1 + ", " + par2;
    }
    // Time parts are zero-padded to two digits, date parts are not: 7, 5 and 9 give "07:05:09".
    String hrS = ""+hr;
    String minS = ""+min;
    String secS = ""+sec;
    if (hrS.length() < 2) hrS = "0" + hrS;
    if (minS.length() < 2) minS = "0" + minS;
    if (secS.length() < 2) secS = "0" + secS;
    // Example: event 512 with code 201 for circuit 5 named "Hall" at 7:05:09 logs "512 <date>
    // 07:05:09 [201] Alarm - Hall", where the date is year/month/day without padding.
    String log = evNum + " " + year + "/" + month + "/" + day + " " + hrS + ":" + 
                                                        minS + ":" + secS + " [" + evCode + "] " + event;
    Logger.log(Logger.Mode.SECURITY, serverName + " - " + log);
    uiSet("log", event);
    
    switch (evCode) {
      case 1: // Battery restore
        if (batteryFail != 0) {batteryFail = 0; ioWrite(genEvents, "battery.fail", "0");}
        break;
      case 39: // Log on
        // Writes "logon.<par2>" with par1 through the forced write; code 158 writes "error" to the
        // same variable.
        ioWriteForced(genEvents, "logon." + par2, "" + par1);
        break;
      case 44: // Battery test fail
        if (batteryFail != 1) {batteryFail = 1; ioWrite(genEvents, "battery.fail", "1");}
        break;
      case 123: // Circuit Restore
        // Circuit events use par2 as the 1-based circuit number.
        circuits.get(par2 - 1).restoreAlarm();
        sysRestoreAlarm("circ.alarm" + par2);
        break;
      case 158: // Bad PIN code
        ioWriteForced(genEvents, "logon." + par2, "error");
        break;
      case 165: // Panel tamper restore
        sysRestoreTamper("pan.tamp");
        break;
      case 181: // Circuit tamper restore
        circuits.get(par2 - 1).restoreTamperAlarm();
        sysRestoreTamper("circ.tamp" + par2);
        break;
      case 201: // Alarm
        // An alarm sets the circuit flag and adds "circ.alarm<n>" to the active list; code 123
        // removes the same id.
        circuits.get(par2 - 1).alarm();
        sysAlarm("circ.alarm" + par2);
        break;
      case 204: // Tamper
        // A tamper counts as both an alarm and a tamper; code 181 removes "circ.tamp<n>".
        circuits.get(par2 - 1).tamperAlarm();
        sysTamper("circ.tamp" + par2);
        break;
      case 206: // Panel tamper
        sysTamper("pan.tamp");
        break;
    }
  }
  
  /**
   * Adds the id once, and raises the system alarm on the first active id.
   */
  private void sysAlarm(String id) {
    if (!alarms.contains(id)) alarms.add(id);
    if (sysAlarm != 1) {
      sysAlarm = 1;
      ioWrite(genEvents, "alarm", "1");
    }
  }
  
  /**
   * The system alarm clears only when the last id is removed. With "circ.alarm3" and "pan.tamp"
   * active, restoring circuit 3 keeps it at 1.
   */
  private void sysRestoreAlarm(String id) {
    alarms.remove(id);
    if (alarms.isEmpty() && sysAlarm != 0) {
      sysAlarm = 0;
      ioWrite(genEvents, "alarm", "0");
    }
  }
  
  /**
   * Tamper ids also count as alarms, so the alarm flag rises along with the tamper flag.
   */
  private void sysTamper(String id) {
    sysAlarm(id);
    if (sysTamper != 1) {
      sysTamper = 1;
      ioWrite(genEvents, "tamper", "1");
    }
  }
  
  /**
   * Clears the tamper flag only when no remaining id contains "tamp", even if other alarms stay
   * active.
   */
  private void sysRestoreTamper(String id) {
    sysRestoreAlarm(id);
    for (String a : alarms) if (a.contains("tamp")) return;
    if (sysTamper != 0) {
      sysTamper = 0;
      ioWrite(genEvents, "tamper", "0");
    }
  }
  
  /**
   * Group state. It is an inner class so it can publish through the outer ioWrite and read the
   * outer groups map; armed is -1 until the first bitmap.
   */
  private class Group {
    private final int index;
    private int armed = -1;
    private String name;
    
    public Group(int index) {
      this.index = index;
    }
    
    public void setName(String name) {
      this.name = name;
      ioWrite(startupEvents || genEvents, "g" + index +".name", name);
    }
    
    /**
     * Falls back to the group number as text when no name was set.
     */
    public String getName() {
      if (name != null) return name;
      return Integer.toString(index);
    }
    
    /**
     * Label row with a locked image when armed is 1, and an unlocked image otherwise, including
     * the unknown -1 state.
     */
    public String getListLabel() {
      String img;
      if (armed == 1) {
        img = "<img src=\"/$skin$/pic/guardall/guard-lock.png\" alt=\"\" width=\"25\" height=\"25\" style=\"vertical-align:-4px;\">";
      } else {
        img = "<img src=\"/$skin$/pic/guardall/guard-unlock-tr.png\" alt=\"\" width=\"25\" height=\"25\" style=\"vertical-align:-4px;\">";
      }
      String row = "<table cellpadding=\"0\" cellspacing=\"0\" style=\"table-layout:fixed; width:100%\"><tr>";
      row += "<td><div style=\"max-width:100%; text-overflow:ellipsis; overflow:hidden; white-space:nowrap; padding-right:10px\">" + getName() + "</div></td>";
      row += "<td style=\"text-align:right; width:100px; padding-right:5px\">" + img + "</td>";      
      row += "</tr></table>";
      return row;
    }
    
    /**
     * A group change refreshes the groups list, and any armed group sets the system armed flag.
     */
    public void setArmed() {
      if (armed != 1) {
        armed = 1;
        ioWrite(startupEvents || genEvents, "g" + index + ".armed", "1");
        if (guiSupport) updateGroupsList();
      }
      if (sysArmed != 1) {
        sysArmed = 1;
        ioWrite(startupEvents || genEvents, "armed", "1");
      }
    }
    
    /**
     * The system armed flag drops to 0 only when every configured group reports 0; a group still
     * at -1 leaves it unchanged.
     */
    public void setDisarmed() {
      if (armed != 0) {
        armed = 0;
        ioWrite(startupEvents || genEvents, "g" + index + ".armed", "0");
        if (guiSupport) updateGroupsList();
      }
      for (Group g : groups.values()) {
        if (g.armed != 0) return;
      }
      if (sysArmed != 0) {
        sysArmed = 0;
        ioWrite(startupEvents || genEvents, "armed", "0");
      }
    }
  }
  
  /**
   * Keypad state derived from its status text; tamperAlarm is read by generateStartupEvents.
   */
  private class Keypad {
    private final int index;
    private String status = "_";

    private int tamper = -1;
    private int fault = -1;
    
    private int tamperAlarm = -1;
    
    public Keypad(int index) {
      this.index = index;
    }
    
    /**
     * Flags are recomputed only when the text changes: B, E or T means tamper, and F means fault.
     * The initial "_" makes any first real status count as a change.
     */
    public void setStatus(String status) {
      if (!this.status.equals(status)) {
        this.status = status;
        ioWrite(startupEvents || genEvents, "k" + index + ".status", status);
        if (status.contains("B") || status.contains("E") || status.contains("T")) {
          if (tamper != 1) {
            tamper = 1;
            ioWrite(startupEvents || genEvents, "k" + index + ".tamper", "1");
          }
        } else {
          if (tamper != 0) {
            tamper = 0;
            ioWrite(startupEvents || genEvents, "k" + index + ".tamper", "0");
          }
        }
        if (status.contains("F")) {
          if (fault != 1) {
            fault = 1;
            ioWrite(startupEvents || genEvents, "k" + index + ".fault", "1");
          }
        } else {
          if (fault != 0) {
            fault = 0;
            ioWrite(startupEvents || genEvents, "k" + index + ".fault", "0");
          }
        }
      }
    }
    
  }
    
  /**
   * Circuit state. Raw texts start as "_" and numbers as -1, so the first reading always differs
   * and is published. name stays "_" until a full status reply arrives.
   */
  private class Circuit {
    private final int index;
    
    private String name = "_";
    private String status = "_";
    private String attributes = "_";
    private int resistance = -1;
    
    private int open = -1;
    private int tamper = -1;
    private int fault = -1;
    private int bypassed = -1;
    private int isolated = -1;
    private int soaked = -1;
    
    private int alarm = -1;
    private int tamperAlarm = -1;
    
    public Circuit(int index) {
      this.index = index;
    }
    
    /**
     * One image per active flag (open, alarm, bypassed, tamper, fault) beside the name; isolation
     * and soak have no image.
     */
    public String getListLabel() {
      StringBuilder imgs = new StringBuilder();
      if (open == 1) imgs.append("<img src=\"/$skin$/pic/guardall/guard-dooropen.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
      if (alarm == 1) imgs.append("<img src=\"/$skin$/pic/guardall/guard-alarm.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
      if (bypassed == 1) imgs.append("<img src=\"/$skin$/pic/guardall/guard-block.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
      if (tamper == 1) imgs.append("<img src=\"/$skin$/pic/guardall/guard-scissors.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
      if (fault == 1) imgs.append("<img src=\"/$skin$/pic/guardall/guard-alert.png\" alt=\"\" width=\"20\" height=\"20\" style=\"vertical-align:-4px;\">");
      String row = "<table cellpadding=\"0\" cellspacing=\"0\" style=\"table-layout:fixed; width:100%\"><tr>";
      row += "<td><div style=\"max-width:100%; text-overflow:ellipsis; overflow:hidden; white-space:nowrap; padding-right:10px\">" + getName() + "</div></td>";
      row += "<td style=\"text-align:right; width:100px; padding-right:5px\">" + imgs.toString() + "</td>";
      row += "</tr></table>";
      return row;
    }

    public String getName() {
      return name;
    }

    /**
     * Alarm state comes only from log events and is written with events only once genEvents is on;
     * unlike the status setters, startupEvents has no effect here.
     */
    public void alarm() {
      if (alarm != 1) {
        alarm = 1;
        ioWrite(genEvents, "c" + index + ".alarm", "1");
        if (guiSupport) {
          Vector<String> s = zoneSessions.get(index);
          if (s != null) {
            for (String session : s) {
              userBase.uiSet(session, serverName + ".zone.sel.alarm.label", "visible", "true");
            }
          }
          updateZonesList();
        }
      }
    }

    /**
     * A tamper alarm only writes the variable; no GUI update follows.
     */
    public void tamperAlarm() {
      if (tamperAlarm != 1) {
        tamperAlarm = 1;
        ioWrite(genEvents, "c" + index + ".tamper.alarm", "1");
      }
    }
    
    /**
     * Mirrors alarm(): clears the flag, hides the alarm label in open detail panels and refreshes
     * the zones list.
     */
    public void restoreAlarm() {
      if (alarm != 0) {
        alarm = 0;
        ioWrite(genEvents, "c" + index + ".alarm", "0");
        if (guiSupport) {
          Vector<String> s = zoneSessions.get(index);
          if (s != null) {
            for (String session : s) {
              userBase.uiSet(session, serverName + ".zone.sel.alarm.label", "visible", "false");
            }
          }
          updateZonesList();
        }
      }
    }
    
    public void restoreTamperAlarm() {
      if (tamperAlarm != 0) {
        tamperAlarm = 0;
        ioWrite(genEvents, "c" + index + ".tamper.alarm", "0");
      }
    }
    
    public void setStatus(String name, String status, String attributes, String resistance, String location) {
      if (!this.name.equals(name)) {
        this.name = name;
        ioWrite(startupEvents || genEvents, "c" + index +".name", name);
      }
      
      if (!this.status.equals(status)) {
        this.status = status;
        if (!fastPolling) ioWrite(startupEvents || genEvents, "c" + index +".status", status);
        if (status.contains("A") || status.contains("B")) {
          setOpen(1);
        } else {
          setOpen(0);
        }
        if (status.contains("B") || status.contains("E") || status.contains("T")) {
          setTamper(1);
        } else {
          setTamper(0);
        }
        if (status.contains("F")) {
          setFault(1);
        } else {
          setFault(0);
        }
      }
      
      if (!this.attributes.equals(attributes)) {
        this.attributes = attributes;
        if (!fastPolling) ioWrite(startupEvents || genEvents, "c" + index +".attributes", attributes);
        if (attributes.contains("B") || attributes.contains("Y")) {
          setBypassed(1);
        } else {
          setBypassed(0);
        }
        if (attributes.contains("I") || attributes.contains("Q")) {
          setIsolated(1);
        } else {
          setIsolated(0);
        }
        if (attributes.contains("T")) {
          setSoaked(1);
        } else {
          setSoaked(0);
        }
      }
      
      // The resistance text is upper-cased, dots and "K" are removed, and the digits are parsed:
      // "4.7k" gives 47 and "12K" gives 12. Text containing ">" that fails to parse becomes -2 and
      // is published as received; other unparsable text becomes -1.
      if (!fastPolling) {
        int res = -1;
        try {
          res = Integer.parseInt(resistance.toUpperCase().replace(".", "").replace("K", ""));
        } catch (Exception e) {
          if (resistance.contains(">")) {
            res = -2;
          }
        }
        if (this.resistance != res) {
          this.resistance = res;
          if (res == -2) {
            ioWrite(startupEvents || genEvents, "c" + index +".resistance", resistance);
          } else {
            ioWrite(startupEvents || genEvents, "c" + index +".resistance", "" + res);
          }
        }
      }
    }
    
    /**
     * The soak and isolation setters publish only the variable. The bypass, fault, tamper and open
     * setters below also refresh any open detail panels and the zones list.
     */
    private void setSoaked(int val) {
      if (this.soaked != val) {
        this.soaked = val;
        ioWrite(startupEvents || genEvents, "c" + index +".soaked", "" + val);
      }
    }
    
    private void setIsolated(int val) {
      if (this.isolated != val) {
        this.isolated = val;
        ioWrite(startupEvents || genEvents, "c" + index +".isolated", "" + val);
      }
    }
    
    /**
     * Pushes the bypassed label to every session viewing this circuit, then rebuilds the zones
     * list so its icons match.
     */
    private void setBypassed(int val) {
      if (this.bypassed != val) {
        this.bypassed = val;
        ioWrite(startupEvents || genEvents, "c" + index +".bypassed", "" + val);
        if (guiSupport) {
          Vector<String> s = zoneSessions.get(index);
          if (s != null) {
            String uiVal = val == 1 ? "true" : "false";
            for (String session : s) {
              userBase.uiSet(session, serverName + ".zone.sel.bypassed.label", "visible", uiVal);
            }
          }
          updateZonesList();
        }
      }
    }
    
    private void setFault(int val) {
      if (this.fault != val) {
        this.fault = val;
        ioWrite(startupEvents || genEvents, "c" + index +".fault", "" + val);
        if (guiSupport) {
          Vector<String> s = zoneSessions.get(index);
          if (s != null) {
            String uiVal = val == 1 ? "true" : "false";
            for (String session : s) {
              userBase.uiSet(session, serverName + ".zone.sel.warning.label", "visible", uiVal);
            }
          }
          updateZonesList();
        }
      }
    }
    
    private void setTamper(int val) {
      if (this.tamper != val) {
        this.tamper = val;
        ioWrite(startupEvents || genEvents, "c" + index +".tamper", "" + val);
        if (guiSupport) {
          Vector<String> s = zoneSessions.get(index);
          if (s != null) {
            String uiVal = val == 1 ? "true" : "false";
            for (String session : s) {
              userBase.uiSet(session, serverName + ".zone.sel.tamper.label", "visible", uiVal);
            }
          }
          updateZonesList();
        }
      }
    }
    
    private void setOpen(int val) {
      if (this.open != val) {
        this.open = val;
        ioWrite(startupEvents || genEvents, "c" + index +".open", "" + val);
        if (guiSupport) {
          Vector<String> s = zoneSessions.get(index);
          if (s != null) {
            String uiVal = val == 1 ? "true" : "false";
            for (String session : s) {
              userBase.uiSet(session, serverName + ".zone.sel.open.label", "visible", uiVal);
            }
          }
          updateZonesList();
        }
      }
    }
    
 }

  /**
   * Computes the frame CRC over bytes 1 to length - 2, which excludes the start marker and the CRC
   * slot itself, and stores it in the last byte. For a 6-byte frame, bytes 1 to 4 are folded in
   * and the result lands in byte 5.
   */
  private static void addCRC(byte[] data) {

    byte crc = 0;
    for (int i = 1; i < data.length - 1; i++) {
      crc = CRC_TABLE[(crc ^ data[i]) & 0xff];
    }
    data[data.length - 1] = crc;
  }

  /**
   * Recomputes the CRC over bytes 1 up to the value of byte 1. For a reply assembled by
   * sendPacketAndProcessResponse that value is length - 2, the same range addCRC covers, and the
   * result must equal the last byte.
   */
  private static boolean checkCRC(byte[] data) {

    byte crc = 0;
    for (int i = 1; i <= (data[1] & 0xff); i++) {
      crc = CRC_TABLE[(crc ^ data[i]) & 0xff];
    }
    if (data[data.length - 1] == crc) return true;
    return false;
  }
  
  /**
   * Parses a queued "name=value" command and hands it to commandExecutor. Any parse or execution
   * error is logged and returns false, which monitor() logs as a failed command.
   */
  private boolean processCommand(String cmd) {

    Logger.log(Logger.Mode.VERBOSE, "commandExecutor - processing command: " + cmd + " [" + serverName + "]");
    // Lower-casing lets "ARMED=1" match "armed=1"; the checks below compare lower-case literals.
    cmd = cmd.toLowerCase();
    try {
      // A command without "=" throws on ev_val[1] and is reported through the catch.
      String[] ev_val = cmd.split("=");
      String ev = ev_val[0];
      String val = ev_val[1];
      int dot = ev.indexOf('.');
      // No dot means a system-wide command, such as "armed=1" or "system=reset".
      if (dot == -1) {
        return commandExecutor(cmd, Cmd.GLOBAL, 0, ev, val);
      }
      String prefix = ev.substring(0, dot);
      String func = ev.substring(dot + 1);
      if (prefix.equals("input")) {
        return commandExecutor(cmd, Cmd.INPUT, 0, func, val);
      } else if (prefix.startsWith("g")) {
        // Every "g" is removed, so "g12" gives 12; any leftover non-digits throw.
        int g = Integer.parseInt(prefix.replace("g", ""));
        return commandExecutor(cmd, Cmd.GROUP, g, func, val);
      } else if (prefix.startsWith("c")) {
        int c = Integer.parseInt(prefix.replace("c", ""));
        return commandExecutor(cmd, Cmd.CIRCUIT, c, func, val);
      } else {
        throw new Exception("command error: " + cmd);
      }
    } catch (Exception e) {
      Logger.log(Logger.Mode.ERROR, "commandExecutor - " + e.getLocalizedMessage() + " [" + serverName + "]");
      return false;
    }
  }
  
  /**
   * Runs one parsed command. Input commands select a circuit and then act on it. Global armed
   * commands loop over every configured group, while group and circuit commands patch the number
   * into a template and send it. Disabled arm or disarm options and unrecognised forms throw,
   * which processCommand turns into false.
   */
  private boolean commandExecutor(String cmd, Cmd type, int index, String function, String value) throws Exception {
    
    if (type == Cmd.INPUT) {
      if (function.equals("circuit")) {
        // uiSet("circuit") returns false when the number is below 1, so "input.circuit=0" clears
        // the selection and reports failure.
        inputCirc = Integer.parseInt(value);
        return uiSet(function, null);
      } else if (function.equals("bypassed") || function.equals("isolated") || function.equals("soaked")) {
        // get throws for -1 or an out-of-range number, which turns the command into an error
        // instead of a send.
        try {
          // Fails if no valid circuit is selected.
          circuits.get(inputCirc - 1);
        } catch (Exception e) {
          throw new Exception("command error: " + cmd);
        }
        // Reuses the circuit branch, then clears the selection, so each selection covers one
        // action.
        boolean ok = commandExecutor(cmd, Cmd.CIRCUIT, inputCirc, function, value);
        inputCirc = -1;
        uiSet("circuit", null);
        return ok;
      } else {
        throw new Exception("command error: " + cmd);
      }
    } else if (type == Cmd.GLOBAL) {
      if (function.equals("armed")) {
        if (value.equals("1")) {
          if (armOption) {
            boolean ok = true;
            // Sends one set request per configured group. Failures are collected, so every group
            // is still tried.
            for (Group g : groups.values()) {
              // The group number is cast to a single byte in byte 7 of the template.
              STP_PACKET[7] = (byte)g.index;
              if (!sendPacketAndProcessResponse(STP_PACKET)) ok = false;
            }
            return ok;
          } else {
            throw new Exception("command denied: " + cmd);
          }
        } else if (value.equals("0")) {
          if (disarmOption) {
            boolean ok = true;
            for (Group g : groups.values()) {
              USP_PACKET[7] = (byte)g.index;
              if (!sendPacketAndProcessResponse(USP_PACKET)) ok = false;
            }
            return ok;
          } else {
            throw new Exception("command denied: " + cmd);
          }
        } else {
          throw new Exception("command error: " + cmd);
        }
      } else if (function.equals("system")) {
        // Only "system=reset" is accepted; any other value throws.
        if (value.equals("reset")) {
          return sendPacketAndProcessResponse(CRS_PACKET);
        } else {
          throw new Exception("command error: " + cmd);
        }
      } else {
        throw new Exception("command error: " + cmd);
      }
    } else if (type == Cmd.GROUP) {
      if (function.equals("armed")) {
        if (value.equals("1")) {
          if (armOption) {
            STP_PACKET[7] = (byte)index;
            return sendPacketAndProcessResponse(STP_PACKET);
          } else {
            throw new Exception("command denied: " + cmd);
          }
        } else if (value.equals("0")) {
          if (disarmOption) {
            USP_PACKET[7] = (byte)index;
            return sendPacketAndProcessResponse(USP_PACKET);
          } else {
            throw new Exception("command denied: " + cmd);
          }
        } else {
          throw new Exception("command error: " + cmd);
        }
      } else {
        throw new Exception("command error: " + cmd);
      }
    } else if (type == Cmd.CIRCUIT) {
      if (function.equals("bypassed")) {
        if (value.equals("1")) {
          // Circuit numbers go high byte first: circuit 300 gives 0x01 and 0x2c.
          CIS_B_PACKET[5] = (byte)(index >>> 8);
          CIS_B_PACKET[6] = (byte)index;
          return sendPacketAndProcessResponse(CIS_B_PACKET);
        } else if (value.equals("0")) {
          CIS_U_PACKET[5] = (byte)(index >>> 8);
          CIS_U_PACKET[6] = (byte)index;
          return sendPacketAndProcessResponse(CIS_U_PACKET);
        } else {
          throw new Exception("command error: " + cmd);
        }
      } else if (function.equals("isolated")) {
        if (value.equals("1")) {
          CIS_I_PACKET[5] = (byte)(index >>> 8);
          CIS_I_PACKET[6] = (byte)index;
          return sendPacketAndProcessResponse(CIS_I_PACKET);
        } else if (value.equals("0")) {
          CIS_D_PACKET[5] = (byte)(index >>> 8);
          CIS_D_PACKET[6] = (byte)index;
          return sendPacketAndProcessResponse(CIS_D_PACKET);
        } else {
          throw new Exception("command error: " + cmd);
        }
      } else if (function.equals("soaked")) {
        if (value.equals("1")) {
          CIS_S_PACKET[5] = (byte)(index >>> 8);
          CIS_S_PACKET[6] = (byte)index;
          return sendPacketAndProcessResponse(CIS_S_PACKET);
        } else if (value.equals("0")) {
          CIS_K_PACKET[5] = (byte)(index >>> 8);
          CIS_K_PACKET[6] = (byte)index;
          return sendPacketAndProcessResponse(CIS_K_PACKET);
        } else {
          throw new Exception("command error: " + cmd);
        }
      } else {
        throw new Exception("command error: " + cmd);
      }
    } else {
      throw new Exception("command error: " + cmd);
    }
  }

  
  /**
   * Prefixes the server name, writes through SystemState with or without events, then mirrors the
   * value into the UI. uiSet receives the prefixed name.
   */
  private void ioWrite(boolean event, String name, String value) {
    name = serverName + "." + name;
    if (event) SystemState.ioWrite(name, value);
    else SystemState.ioWriteNoEvents(name, value);
    uiSet(name, value);
  }
  
  /**
   * Like ioWrite, but uses SystemState.ioWriteForced when events are wanted; without events both
   * methods write the same way.
   */
  private void ioWriteForced(boolean event, String name, String value) {
    name = serverName + "." + name;
    if (event) SystemState.ioWriteForced(name, value);
    else SystemState.ioWriteNoEvents(name, value);
    uiSet(name, value);
  }

  /**
   * Called on every loop pass. Once five seconds have passed since the last log message it blanks
   * log0, and it keeps writing the blank on later passes.
   */
  private void uiUpdate() {
    if (!guiSupport) return;
    if (System.currentTimeMillis() > logTime + 5000) {
      userBase.uiSet(serverName + ".log0", "value", "");
    }
  }

  /**
   * Restores the log rows from the Base64 text of a serialized Vector held in logVar. A missing or
   * unreadable value leaves an empty list sized for logSize. Errors from closing are ignored,
   * including for a stream that was never opened.
   */
  @SuppressWarnings("unchecked")
  private void loadLogs() {
    ObjectInputStream ois = null;
    try {
      String s = userBase.varGet(logVar);
      if (s == null ) logs = new Vector<String>(logSize);
      byte[] data = Base64.decodeBase64(s);
      ois = new ObjectInputStream(new ByteArrayInputStream(data));
      logs = (Vector<String>)ois.readObject();
    } catch (Exception e) {
      logs = new Vector<String>(logSize);
    } finally {
      try {ois.close();} catch (Exception e) {} 
    }
  }
  
  /**
   * Serializes the log rows, stores them Base64-encoded under logVar, and ignores any failure.
   */
  private void saveLogs() {
    ByteArrayOutputStream out = null;
    ObjectOutputStream oos = null;
    try {
        out = new ByteArrayOutputStream();
        oos = new ObjectOutputStream(out);
        oos.writeObject(logs);
        userBase.varSet(logVar, new String(Base64.encodeBase64(out.toByteArray())));
    } catch(Exception e) {
    } finally {
        try {out.close();} catch (Exception e) {}
        try {oos.close();} catch (Exception e) {}
    }
  }
  
  /**
   * Routes a UI update by name. "log" prepends a timestamped row, "circuit" shows the selected
   * circuit's buttons, and names ending in "connection", "name" or "resistance" get their own
   * handling. Anything else is treated as a 0/1 flag. Returns true when GUI support is off, and
   * false only when no valid circuit is selected.
   */
  private boolean uiSet(String name, String value) {
    if (!guiSupport) return true;
    
    if (name.equals("log")) {
      logTime = System.currentTimeMillis();
      value = value.toUpperCase();
      String time = dateFormat.format(logTime).toUpperCase();
      // Trims before inserting, so the list holds at most logSize rows afterwards. With logSize 20
      // and 20 rows, one is dropped and the new row makes 20 again.
      while (!logs.isEmpty() && logs.size() >= logSize) {
        logs.remove(logs.size() - 1);
      }
      // The newest row goes first, so the full log shows it on top.
      logs.add(0, "<div style=\"padding:3px\">" + time + "<br /><div style=\"font-size:17px\">" + value + "</div></div>");
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < logs.size(); i++) {
        text.append(logs.get(i));
      }
      userBase.uiSet(serverName + ".log", "value", text.toString());
      userBase.uiSet(serverName + ".log0", "value", value);
      // Saved after each message, so loadLogs finds the latest rows.
      saveLogs();
    } else if (name.equals("circuit")) {
      if (inputCirc < 1) {
        userBase.uiSet(serverName + ".input.circuit", "value", "");
        return false;
      }
      Circuit c = circuits.get(inputCirc - 1);
      if (c == null) return false;
      userBase.uiSet(serverName + ".input.circuit", "value", "" + inputCirc);
      // For each flag, the button that would set the current value is hidden. A bypassed circuit
      // shows only the ".0" button, and an unbypassed one only the ".1" button.
      if (c.bypassed == 1) {
        userBase.uiSet(serverName + ".input.bypassed.1", "visible", "false");
        userBase.uiSet(serverName + ".input.bypassed.0", "visible", "true");
      } else {
        userBase.uiSet(serverName + ".input.bypassed.1", "visible", "true");
        userBase.uiSet(serverName + ".input.bypassed.0", "visible", "false");
      }
      if (c.isolated == 1) {
        userBase.uiSet(serverName + ".input.isolated.1", "visible", "false");
        userBase.uiSet(serverName + ".input.isolated.0", "visible", "true");
      } else {
        userBase.uiSet(serverName + ".input.isolated.1", "visible", "true");
        userBase.uiSet(serverName + ".input.isolated.0", "visible", "false");
      }
      if (c.soaked == 1) {
        userBase.uiSet(serverName + ".input.soaked.1", "visible", "false");
        userBase.uiSet(serverName + ".input.soaked.0", "visible", "true");
      } else {
        userBase.uiSet(serverName + ".input.soaked.1", "visible", "true");
        userBase.uiSet(serverName + ".input.soaked.0", "visible", "false");
      }
    } else if (name.endsWith("connection")) {
      // The "<name>.label" widget is shown whenever the connection value is anything other than
      // "online".
      if (value.equals("online")) {
        userBase.uiSet(name + ".label", "visible", "false");
      } else {
        userBase.uiSet(name + ".label", "visible", "true");
      }
    } else if (name.endsWith("name") || name.endsWith("resistance")) {
      // Names and resistances are shown as text values rather than as flag labels.
      userBase.uiSet(name, "value", value);
    } else {
      // Values other than "1" and "0", such as raw status or attribute strings, change nothing in
      // the UI.
      if (value.equals("1")) {
        userBase.uiSet(name + ".1.label", "visible", "true");
        userBase.uiSet(name + ".0.label", "visible", "false");
      } else if (value.equals("0")) {
        userBase.uiSet(name + ".1.label", "visible", "false");
        userBase.uiSet(name + ".0.label", "visible", "true");
      }
    }
    return true;
   }
}
