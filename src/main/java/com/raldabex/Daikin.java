/*
 * Talks to an air-conditioning controller over TCP by posting fixed binary frames as HTTP
 * requests, keeps the last reported state of every indoor unit, and publishes each change as a
 * named IO value under the server's name. monitor() is the entry point: it reads the server
 * options, fires startup events, and lets detectConfiguration() discover unit addresses and types.
 * It then loops, running one queued text command through processCommand() and commandExecutor(),
 * followed by one polling() pass that feeds each AC object. The AC setters compare new values with
 * cached ones and update shared system-wide and per-group aggregate fields, which relative
 * commands such as up, down and switch later read. keypad() serves the GUI plugin and defers its
 * writes through short-lived IOCommandSet threads.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one IO server; its fields hold the connection, the detected units and their
 * cached state, and all of them are filled by monitor and the methods it calls.
 */
public class Daikin {

	/**
	 * Connection settings for one IO server, copied from the Configuration vectors at the
	 * monitor's ioIndex; ioqtx is the queue the monitor loop takes text commands from.
	 */
	private String serverName;
	private InetSocketAddress serverSocket;
	private ArrayBlockingQueue<String> ioqtx;

	// ==============================================================================
	// LOCAL LOGGER - START

	private static class Logger {

		/**
		 * LOG and ERROR always reach the log; EVENT needs eventsLog or verboseLog, and VERBOSE
		 * needs verboseLog. ERROR goes to errorLog, the others to messageLog.
		 */
		private enum Mode {
			LOG, EVENT, VERBOSE, ERROR
		}

		static void log(Mode mode, String msg) {
			switch (mode) {
			case LOG:
				raldabex.messageLog(msg);
				break;
			case EVENT:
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
			}
		}
	}

	// LOCAL LOGGER - STOP
	// ==============================================================================
	// COMMON STATIC COMMANDS - START

	private static final long DEFAULT_POLL_INTERVALL = 20000; // 20 sec

	/**
	 * Command scopes passed to commandExecutor. They only decide which cached value a relative
	 * command (switch, up, down, or a level or freshup change that keeps the other half) starts
	 * from: the AC's own field, the sys* fields, or the d3di, d3dio, vrv or hrv group fields.
	 */
	private static final int INDIVIDUAL_CMD = 0;
	private static final int GLOBAL_CMD     = 1;
	private static final int DI_CMD         = 2;
	private static final int DIO_CMD        = 3;
	private static final int VRV_CMD        = 4;
	private static final int HRV_CMD        = 5;

	/**
	 * Request frame sent first by detectConfiguration. Its response carries a bitmap of present
	 * addresses starting at byte 20, one bit per address, and the response length decides which
	 * status frame is used.
	 */
	private static final byte[] connectionStatusReq = {		// 32 bytes
		(byte) 0x20, (byte) 0x00, (byte) 0x00, (byte) 0x00, //             : length of the entire packet
		(byte) 0x70,                                        //        0x70 : connection status
		(byte) 0x11,                                        //        0x11 : 
		(byte) 0x01,                                        //        0x01 : 
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00  // not used     :
	};																		
	
	/**
	 * Request frame for unit descriptions. detectConfiguration reads its response as a 32-byte
	 * header followed by one 84-byte record per address index: 16 bytes of short name, 64 bytes of
	 * long name, then two 2-byte type fields.
	 */
	private static final byte[] getProperties = {					// 32 bytes
		(byte) 0x20, (byte) 0x00, (byte) 0x00, (byte) 0x00, //				: length of the entire packet
		(byte) 0x72,	    								//		  0x72 : properties
		(byte) 0x11,	    								//		  0x11 : 
		(byte) 0x01,	    								//		  0x01 : 
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00  // not used     :
	};															
																			
	/**
	 * Points at one of the two frames below, chosen by detectConfiguration from the length of the
	 * connection status response. Its bitmap bits are then set for each detected address, so the
	 * status reply holds one record per unit.
	 */
	private byte[] getCurrentStatus;
	/**
	 * Covers addresses 0 to 127 through 16 bitmap bytes at offsets 16 to 31.
	 */
	private byte[] getCurrentStatus_iTC = {							// 32 bytes
		(byte) 0x20, (byte) 0x00, (byte) 0x00, (byte) 0x00, //				: length of the entire packet
		(byte) 0x74,                                        //		  0x74 : current status
		(byte) 0x11,                                        //		  0x11 :
		(byte) 0x01,                                        //		  0x01 :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 0-31     : one bit per detected address
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 32-63    :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 64-95    :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00  // adr 96-127   :
	};
	/**
	 * Covers addresses 0 to 511 through 64 bitmap bytes at offsets 16 to 79. This matches an
	 * 84-byte connection status response, whose 64 bitmap bytes after offset 20 describe 512
	 * addresses.
	 */
	private byte[] getCurrentStatus_iTM = {							// 80 bytes
		(byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x00, //				: length of the entire packet
		(byte) 0x74,                                        //		  0x74 : current status
		(byte) 0x11,                                        //		  0x11 :
		(byte) 0x01,                                        //		  0x01 :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // not used     :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 0-31     : one bit per detected address
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 32-63    :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 64-95    :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 96-127   :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 128-159  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 160-191  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 192-223  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 224-255  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 256-287  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 288-319  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 320-351  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 352-383  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 384-415  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 416-447  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // adr 448-479  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00  // adr 480-511  :
	};

	// Set status records: the first four bytes hold the address and are filled in by formatCommand

	private final byte[] setStatus_power_off = {					// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x01,                                        // flag         : power
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :   00 = off
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_power_on = {						// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x01,                                        // flag         : power
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x01,                                        // power        :   01 = on
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};

	/**
	 * Op mode values here are two bytes, low byte first. setOpMode decodes the reported op mode
	 * the same way, so 02 00 is read back as 0x0002.
	 */
	private final byte[] setStatus_mode_fan = {						// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x02,                                        // flag         : mode
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x01, (byte) 0x00,                           // op mode      :   01 00 = fan
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_mode_heat = {					// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x02,                                        // flag         : mode
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x02, (byte) 0x00,                           // op mode      :   02 00 = heat
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_mode_cool = {					// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x02,                                        // flag         : mode
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x04, (byte) 0x00,                           // op mode      :   04 00 = cool
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_mode_dependent = {				// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x02,                                        // flag         : mode
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x10, (byte) 0x00,                           // op mode      :   10 00 = dependent
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_mode_dry = {						// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x02,                                        // flag         : mode
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x40, (byte) 0x00,                           // op mode      :   40 00 = dry
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_mode_auto = {					// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x02,                                        // flag         : mode
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x02,                           // op mode      :   00 02 = auto
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};

	private final byte[] setStatus_vent_mode_auto = {				// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x04,                                        // flag         : vent mode
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x01, (byte) 0x00,                           // vent mode    :   01 00 = auto
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_vent_mode_exchange = {			// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x04,                                        // flag         : vent mode
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x02, (byte) 0x00,                           // vent mode    :   02 00 = exchange
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_vent_mode_bypass = {				// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x04,                                        // flag         : vent mode
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x04, (byte) 0x00,                           // vent mode    :   04 00 = bypass
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};

	/**
	 * The six vent amount templates encode level and freshup together, one bit each: auto, low and
	 * high use 01, 02 and 04 without freshup, and 08, 10 and 20 with it. commandExecutor picks
	 * among them from the requested level and the cached freshup flag, and setVentAmount decodes
	 * the same bits.
	 */
	private final byte[] setStatus_vent_amount_auto_normal = {		// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x08,                                        // flag         : vent amount
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x01, (byte) 0x00,                           // vent amount  :   01 00 = auto
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_vent_amount_low_normal = {		// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x08,                                        // flag         : vent amount
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x02, (byte) 0x00,                           // vent amount  :   02 00 = low
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_vent_amount_high_normal = {		// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x08,                                        // flag         : vent amount
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x04, (byte) 0x00,                           // vent amount  :   04 00 = high
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_vent_amount_auto_freshup = {		// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x08,                                        // flag         : vent amount
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x08, (byte) 0x00,                           // vent amount  :   08 00 = auto freshup
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_vent_amount_low_freshup = {		// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x08,                                        // flag         : vent amount
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x10, (byte) 0x00,                           // vent amount  :   10 00 = low freshup
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_vent_amount_high_freshup = {		// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x08,                                        // flag         : vent amount
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x20, (byte) 0x00,                           // vent amount  :   20 00 = high freshup
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};

	/**
	 * The only template whose payload changes at run time. commandExecutor writes the new
	 * setpoint's float bytes into offsets 16 to 19 just before each send, so the array keeps the
	 * last value sent.
	 */
	private final byte[] setStatus_setPoint = {						// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x10,                                        // flag         : setpoint temp
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :   xx xx xx xx = setpoint temperature as float
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};

	private final byte[] setStatus_fanSpeed_low = {					// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x20,                                        // flag         : fanSpeed
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :   00 = low speed
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_fanSpeed_mid = {					// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x20,                                        // flag         : fanSpeed
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x01,                                        // fan speed    :   01 = mid speed
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_fanSpeed_high = {				// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x20,                                        // flag         : fanSpeed
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x02,                                        // fan speed    :   02 = high speed
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	/**
	 * 0x64 is 100, the value setFanSpeed maps to "auto" when a unit reports it.
	 */
	private final byte[] setStatus_fanSpeed_auto = {				// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x20,                                        // flag         : fanSpeed
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x64,                                        // fan speed    :   64 = auto speed
		(byte) 0x00,                                        // fan direction:
		(byte) 0x00, (byte) 0x00                            // not used     :
	};

	private static final byte[] setStatus_fanDirection_0 = {		// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x40,                                        // flag         : fanDirection
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x00,                                        // fan direction:   00 = direction 0
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_fanDirection_1 = {				// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x40,                                        // flag         : fanDirection
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x01,                                        // fan direction:   01 = direction 1
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_fanDirection_2 = {				// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x40,                                        // flag         : fanDirection
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x02,                                        // fan direction:   02 = direction 2
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_fanDirection_3 = {				// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x40,                                        // flag         : fanDirection
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x03,                                        // fan direction:   03 = direction 3
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	private final byte[] setStatus_fanDirection_4 = {				// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x40,                                        // flag         : fanDirection
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x04,                                        // fan direction:   04 = direction 4
		(byte) 0x00, (byte) 0x00                            // not used     :
	};
	/**
	 * 07 is also the value setFanDirection publishes as "swing", and the one the switch cycle in
	 * commandExecutor turns back into direction 0.
	 */
	private final byte[] setStatus_fanDirection_swing = {			// 24 bytes
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // address      :
		(byte) 0x40,                                        // flag         : fanDirection
		(byte) 0x00, (byte) 0x00, (byte) 0x00,              // not used     :
		(byte) 0x00,                                        // power        :
		(byte) 0x00,                                        // not used     :
		(byte) 0x00, (byte) 0x00,                           // op mode      :
		(byte) 0x00, (byte) 0x00,                           // vent mode    :
		(byte) 0x00, (byte) 0x00,                           // vent amount  :
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // set temp     :
		(byte) 0x00,                                        // fan speed    :
		(byte) 0x07,                                        // fan direction:   07 = swing
		(byte) 0x00, (byte) 0x00                            // not used     :
	};

	// COMMON STATIC COMMANDS - STOP

	// ==============================================================================
	// SYSTEM STATUS - START

	private int online;
	/**
	 * Aggregate state across all units (sys*) and per group (vrv, hrv, d3dio, d3di), written by
	 * the AC setters when a unit reports a change. The setpoint, fan and vent aggregates hold the
	 * value of whichever unit last changed it, not a combination. Power and error are recomputed
	 * across units by checkSystemOff and checkSystemError.
	 */
	private int sysPower;
	private int sysError;
	private int sysSetpoint;
	private byte sysFanSpeed;
	private byte sysFanDir;
	private int sysVentLvl;
	private int sysVentFU;
	
	private int vrvPower;
	private int vrvSetpoint;
	private byte vrvFanSpeed;
	private byte vrvFanDir;
	private int vrvVentLvl;
	private int vrvVentFU;
	
	private int hrvPower;
	private int hrvSetpoint;
	private byte hrvFanSpeed;
	private byte hrvFanDir;
	private int hrvVentLvl;
	private int hrvVentFU;
	
	private int dioPower;
	private int dioSetpoint;
	private byte dioFanSpeed;
	private byte dioFanDir;
	private int dioVentLvl;
	private int dioVentFU;
	
	private int diPower;
	private int diSetpoint;
	private byte diFanSpeed;
	private byte diFanDir;
	private int diVentLvl;
	private int diVentFU;
	
	// SYSTEM STATUS - STOP
	// ==============================================================================
	// AC - START

	public Daikin() {

		// -1 for online, power and error means not yet known, so the first reported 0 or 1 differs
		// and gets published; the other aggregates start at 0.
		online = -1;
		sysPower = -1;
		sysError = -1;
		sysSetpoint = 0;
		sysFanSpeed = 0;
		sysFanDir = 0;
		sysVentLvl = 0;
		sysVentFU = 0;
		
		vrvPower = -1;
		vrvSetpoint = 0;
		vrvFanSpeed = 0;
		vrvFanDir = 0;
		vrvVentLvl = 0;
		vrvVentFU = 0;
		
		hrvPower = -1;
		hrvSetpoint = 0;
		hrvFanSpeed = 0;
		hrvFanDir = 0;
		hrvVentLvl = 0;
		hrvVentFU = 0;
		
		dioPower = -1;
		dioSetpoint = 0;
		dioFanSpeed = 0;
		dioFanDir = 0;
		dioVentLvl = 0;
		dioVentFU = 0;
		
		diPower = -1;
		diSetpoint = 0;
		diFanSpeed = 0;
		diFanDir = 0;
		diVentLvl = 0;
		diVentFU = 0;
		
		// Filled once by detectConfiguration, keyed by unit address.
		ACs = new HashMap<Integer, AC>();
		// Pending keypad writes keyed by UI name. There is at most one per name, because keypad
		// interrupts the old entry before putting a new one.
		keypadCmds = new HashMap<String, IOCommandSet>();
	}

	/**
	 * Defaults until monitor parses the server options: GUI updates on, a 20-second wait between
	 * polls, and the first poll published without events.
	 */
	private boolean guiSupport = true;
	private long pollInterval = DEFAULT_POLL_INTERVALL;
	/**
	 * Passed to every ioWrite from the AC setters. It stays false through the first loop pass
	 * unless the startupevents option sets it, so initial values are stored without raising
	 * events; the loop forces it to true afterwards.
	 */
	private boolean genEvents = false;

	/**
	 * Runs the whole life of one IO server on the calling thread and returns when monitorInfo.quit
	 * becomes true; the code here sets it on a detection failure or on a loop exception. heartbeat
	 * is refreshed only on loop passes where both the command and the poll succeeded.
	 */
	void monitor(int ioIndex, ioMonitor monitorInfo) {

		// Marks the server as uninitialized until detection succeeds.
		SystemState.ioServersInitializedSet(ioIndex, false);

		serverName = Configuration.ioServersName.elementAt(ioIndex);
		serverSocket = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);

		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		// Options are a comma list of name=value pairs, case-insensitive, and a bare name means
		// true. Example: "gui=false,pollinterval=30,startupevents" turns off GUI support, waits up
		// to 30000 ms between polls and raises events on the first poll. Unknown names are ignored
		// without a log entry.
		String options[] = Configuration.ioServersOptions.elementAt(ioIndex)
				.split(",");
		for (int i = 0; i < options.length; i++) {
			String pair[] = options[i].split("=");
			if (pair.length < 1)
				continue;
			String param = pair[0].trim().toLowerCase();
			String value = pair.length == 1 ? "true" : pair[1].trim()
					.toLowerCase();
			if (param.equalsIgnoreCase("gui")) {
				if (value.equalsIgnoreCase("true")) {
					guiSupport = true;
				} else if (value.equalsIgnoreCase("false")) {
					guiSupport = false;
				} else {
					raldabex.errorLog("ioMonitor - ioServersOption format error ["
							+ serverName + "] - gui ignored");
				}
			} else if (param.equalsIgnoreCase("pollinterval")) {
				// A non-number fails in parseInt before the assignment and keeps the previous
				// interval. Zero or a negative number resets to the default and reaches the same
				// error log through the thrown Exception.
				try {
					pollInterval = Integer.parseInt(value) * 1000;
					if(pollInterval < 1) {
						pollInterval = DEFAULT_POLL_INTERVALL;
						throw new Exception();
					}
				} catch (Exception e) {
					raldabex.errorLog("ioMonitor - ioServersOption format error ["
							+ serverName + "] - pollinterval ignored");
				}
			} else if (param.equalsIgnoreCase("startupevents")) {
				if (value.equalsIgnoreCase("true")) {
					genEvents = true;
				} else if (value.equalsIgnoreCase("false")) {
					genEvents = false;
				} else {
					raldabex.errorLog("ioMonitor - ioServersOption format error ["
							+ serverName + "] - startupevents ignored");
				}
			}
		}

		// user's IOStartupEvent
		try {
			// Any exception from the user hook is logged, so the startup sequence continues.
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("
					+ ioIndex + ") - " + e);
		}

		// system's IOSTARTx
		if (ioIndex > 0)
			events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else
			events.eventsExec("IOSTART", 0, 0, null);

		// system's IOSTARTn
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		// Registers this object with the plugin layer only when GUI support is on; keypad checks
		// the same flag.
		if (guiSupport)
			PluginsWrapper.register(serverName, 25, this);

		// On detection failure quit is set, so the loop below never runs and control goes straight
		// to the shutdown code, which still publishes offline.
		if (detectConfiguration()) {
			SystemState.ioServersInitializedSet(ioIndex, true);
			// Published with events forced on, unlike the unit values during the first pass.
			ioWrite(true, "connection", "online");
		} else {
			Logger.log(Logger.Mode.ERROR, "ioMonitor - AC detection error ["
					+ serverName + "]");
			monitorInfo.quit = true;
		}

		// Seeds the heartbeat before the first pass, which can block for up to pollInterval.
		monitorInfo.heartbeat = System.currentTimeMillis();

		// ok collects the outcome of one pass. cmd holds the command taken from the queue at the
		// end of the previous pass, so each command runs at the top of the next pass, before that
		// pass's poll. cmdTS starts at -1, so the first wait is the long one.
		boolean ok = true;
		String cmd = null;
		long cmdTS = -1;
		while (!monitorInfo.quit) {

			try {

				if (cmd != null) {
					// Time of the last command, used below to choose the wait.
					cmdTS = System.currentTimeMillis();
					if(!processCommand(cmd))
						ok = false;
				}
				
				// Polled after every command, so the state the command caused is read back in the
				// same pass.
				if (!polling())
					ok = false;

				// A failed command or poll leaves the heartbeat unchanged for this pass; the loop
				// itself keeps running.
				if (ok)
					monitorInfo.heartbeat = System.currentTimeMillis();
				ok = true;
				// From the second pass on, every change raises events.
				genEvents = true;

				// For 3 seconds after a command the queue is polled with a 50 ms timeout, so
				// further queued commands and follow-up polls run quickly; otherwise the wait is
				// up to pollInterval. Example with the default: while idle the device is polled
				// about every 20 s, or as soon as a command arrives.
				if (System.currentTimeMillis() > cmdTS + 3000)
					cmd = ioqtx.poll(pollInterval, TimeUnit.MILLISECONDS);
				else
					cmd = ioqtx.poll(50, TimeUnit.MILLISECONDS);

			} catch (Exception e) {
				// Any exception, including an interrupt while waiting on the queue, ends the loop.
				Logger.log(
						Logger.Mode.ERROR,
						"ioMonitor - Exception in thread loop ["
								+ serverName + "] - " + e);
				monitorInfo.quit = true;
			}

		}

		// Logged through errorLog on every exit, including a requested quit.
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");

		// online is only compared with 0 here, so offline is published once on shutdown and the
		// server is marked uninitialized again.
		if (online != 0) {
			online = 0;
			SystemState.ioServersInitializedSet(ioIndex, false);
			ioWrite(true, "connection", "offline");
		}
	}

	private HashMap<Integer, AC> ACs;

	/**
	 * Address lists per scope, built by detectConfiguration. The group arrays are sized exactly
	 * from a first counting pass, and processCommand passes them as the target list for group and
	 * global commands.
	 */
	private int[] allAddresses;
	private int[] diAddresses;
	private int[] dioAddresses;
	private int[] vrvAddresses;
	private int[] hrvAddresses;

	/**
	 * Last reported state of one unit, plus the setters polling() calls with fields of its 32-byte
	 * status record. Each setter publishes only when the value changed, under the address name,
	 * and some also push the value into the shared sys* and group fields.
	 */
	private class AC {

		int address;

		String shortName = null;
		String longName = null;
		byte type = 0;
		byte innerType = 0;

		/**
		 * Group prefix set by detectConfiguration ("d3di", "d3dio", "vrv" or "hrv"). It stays null
		 * for other types, and the setters that put it into a name only run for type 9 with inner
		 * type 0x00 or 0x03.
		 */
		String typeString;

		/**
		 * Initial -2, or 0xffff for the char fields, so the first value a poll reports counts as a
		 * change and is published.
		 */
		private byte error = -2;
		private String malfunctionCode = "";
		private byte power = -2;
		private char opMode = 0xffff;
		private char ventMode = 0xffff;
		private char ventAmount = 0xffff;
		private byte setTempEn = -2;
		private byte roomTempEn = -2;
		private int temp = -2;
		private int setPoint = -2;
		private byte fanSpeed = -2;
		private byte fanDir = -2;
		private byte filterSign = -2;
		private int ventLvl = -1; // 0=auto 1=low 2=high
		private int ventFU = -1; // 0=no freshup, 1=freshup


		public AC(int address) {
			this.address = address;
		}

		/**
		 * Byte 1 means no error; any other value counts as an error. Raising the error sets the
		 * system error flag directly, while clearing it calls checkSystemError, which clears the
		 * flag only when no unit is left in error.
		 */
		public void setStatus(byte state) {

			if (state == 1) {
				if (error != 0) {
					error = 0;
					ioWrite(genEvents, address + ".error", "0");
					checkSystemError();
				}
			} else {
				if (error != 1) {
					error = 1;
					ioWrite(genEvents, address + ".error", "1");
					if (sysError != 1) {
						sysError = 1;
						ioWrite(genEvents, "error", "1");
					}
				}
			}
		}

		/**
		 * The two bytes are taken as single characters. The code is published only while the unit
		 * is in error, which is why polling() calls setStatus first. A code reported with no error
		 * is not stored, so it is published later if the error appears with the same code.
		 */
		public void setMalfunctionCode(byte first, byte second) {
			String code = new StringBuffer().append((char) first)
					.append((char) second).toString();
			if (error == 1 && !malfunctionCode.equals(code)) {
				malfunctionCode = code;
				ioWrite(genEvents, address + ".error.code", code);
			}
		}

		/**
		 * Power 0 publishes and lets checkSystemOff decide whether the system and group flags fall
		 * to 0; power 1 raises both flags at once; 2 is published as unknown. Any other value is
		 * cached without being published. Example: a vrv unit turning on sets "power" and
		 * "vrv.power" to 1 if they were not already.
		 */
		public void setPower(byte state) {
			if (power != state) {
				power = state;
				if (state == 0) {
					ioWrite(genEvents, address + ".power", "0");
					checkSystemOff(type, innerType);
				} else if (state == 1) {
					ioWrite(genEvents, address + ".power", "1");
					if (sysPower != 1) {
						sysPower = 1;
						ioWrite(genEvents, "power", "1");
					}
					if (type == 0x06 && diPower != 1) {
						diPower = 1;
						ioWrite(genEvents, "d3di.power", "1");
					} else if (type == 0x07 && dioPower != 1) {
						dioPower = 1;
						ioWrite(genEvents, "d3dio.power", "1");
					} else if (type == 0x09 && innerType == 0x00 && vrvPower != 1) {
						vrvPower = 1;
						ioWrite(genEvents, "vrv.power", "1");
					} else if (type == 0x09 && innerType == 0x03 && hrvPower != 1) {
						hrvPower = 1;
						ioWrite(genEvents, "hrv.power", "1");
					}
				} else if (state == 2) {
					ioWrite(genEvents, address + ".power", "unknown");
				}
			}
		}

		/**
		 * Only units of type 9 with inner type 0x00 report an op mode here. The two bytes form a
		 * little-endian value, e.g. 0x00, 0x02 gives 0x200, published as "auto-cool"; values not
		 * in the list publish "unknown".
		 */
		public void setOpMode(byte first, byte second) {
			if (type != 9 || innerType != 0x00)
				return;
			char mode = (char) (first | second << 8);
			if (opMode != mode) {
				opMode = mode;
				String modeStr = "unknown";
				if (mode == 0x01)
					modeStr = "fan";
				else if (mode == 0x02)
					modeStr = "heat";
				else if (mode == 0x04)
					modeStr = "cool";
				else if (mode == 0x10)
					modeStr = "dependent";
				else if (mode == 0x20)
					modeStr = "ventilation";
				else if (mode == 0x40)
					modeStr = "dry";
				else if (mode == 0x100)
					modeStr = "auto-heat";
				else if (mode == 0x200)
					modeStr = "auto-cool";
				// The same string goes to the unit name, the system-wide name and the group name.
				// There is no cached system or group op mode, so the last unit that changes wins.
				ioWrite(genEvents, address + ".opmode", modeStr);
				ioWrite(genEvents, "opmode", modeStr);
				ioWrite(genEvents, typeString + ".opmode", modeStr);
			}
		}

		/**
		 * Vent mode is read only from type 9 units with inner type 0x03, decoded like the op mode
		 * from two little-endian bytes.
		 */
		public void setVentMode(byte first, byte second) {
			if (type != 9 || innerType != 0x03)
				return;
			char mode = (char) (first | second << 8);
			if (ventMode != mode) {
				ventMode = mode;
				String modeStr = "unknown";
				if (mode == 0x01)
					modeStr = "auto";
				else if (mode == 0x02)
					modeStr = "exchange";
				else if (mode == 0x04)
					modeStr = "bypass";
				ioWrite(genEvents, address + ".vent.mode", modeStr);
				ioWrite(genEvents, "vent.mode", modeStr);
				ioWrite(genEvents, typeString + ".vent.mode", modeStr);
			}
		}

		/**
		 * Decodes the one-bit vent amount codes into a level (0 auto, 1 low, 2 high) and a freshup
		 * flag; commandExecutor reads these cached values when it changes one half while keeping
		 * the other. Example: 0x0010 gives level 1, "low", and freshup 1. An unlisted code
		 * publishes "unknown" for both but leaves ventLvl and ventFU as they were.
		 */
		public void setVentAmount(byte first, byte second) {
			if (type != 9 || innerType != 0x03)
				return;
			char amount = (char) (first | second << 8);
			if (ventAmount != amount) {
				ventAmount = amount;
				String lvlStr = "unknown";
				String fuStr = "unknown";
				if (amount == 0x0001) {
					lvlStr = "auto";
					fuStr = "0";
					ventLvl = 0;
					ventFU = 0;
				} else if (amount == 0x0002) {
					lvlStr = "low";
					fuStr = "0";
					ventLvl = 1;
					ventFU = 0;
				} else if (amount == 0x0004) {
					lvlStr = "high";
					fuStr = "0";
					ventLvl = 2;
					ventFU = 0;
				} else if (amount == 0x0008) {
					lvlStr = "auto";
					fuStr = "1";
					ventLvl = 0;
					ventFU = 1;
				} else if (amount == 0x0010) {
					lvlStr = "low";
					fuStr = "1";
					ventLvl = 1;
					ventFU = 1;
				} else if (amount == 0x0020) {
					lvlStr = "high";
					fuStr = "1";
					ventLvl = 2;
					ventFU = 1;
				}
				ioWrite(genEvents, address + ".vent.level", lvlStr);
				ioWrite(genEvents, address + ".vent.freshup", fuStr);
				// System and group fields are compared with the decoded level, not the raw code,
				// so a change of freshup alone does not republish the system or group level.
				if (sysVentLvl != ventLvl) {
					sysVentLvl = ventLvl;
					ioWrite(genEvents, "vent.level", lvlStr);
				}
				if (type == 0x06 && diVentLvl != ventLvl) {
					diVentLvl = ventLvl;
					ioWrite(genEvents, typeString + ".vent.level", lvlStr);
				} else if (type == 0x07 && dioVentLvl != ventLvl) {
					dioVentLvl = ventLvl;
					ioWrite(genEvents, typeString + ".vent.level", lvlStr);
				} else if (type == 0x09 && innerType == 0x00 && vrvVentLvl != ventLvl) {
					vrvVentLvl = ventLvl;
					ioWrite(genEvents, typeString + ".vent.level", lvlStr);
				} else if (type == 0x09 && innerType == 0x03 && hrvVentLvl != ventLvl) {
					hrvVentLvl = ventLvl;
					ioWrite(genEvents, typeString + ".vent.level", lvlStr);
				}
				if (sysVentFU != ventFU) {
					sysVentFU = ventFU;
					ioWrite(genEvents, "vent.freshup", fuStr);
				}
				if (type == 0x06 && diVentFU != ventFU) {
					diVentFU = ventFU;
					ioWrite(genEvents, typeString + ".vent.freshup", fuStr);
				} else if (type == 0x07 && dioVentFU != ventFU) {
					dioVentFU = ventFU;
					ioWrite(genEvents, typeString + ".vent.freshup", fuStr);
				} else if (type == 0x09 && innerType == 0x00 && vrvVentFU != ventFU) {
					vrvVentFU = ventFU;
					ioWrite(genEvents, typeString + ".vent.freshup", fuStr);
				} else if (type == 0x09 && innerType == 0x03 && hrvVentFU != ventFU) {
					hrvVentFU = ventFU;
					ioWrite(genEvents, typeString + ".vent.freshup", fuStr);
				}
			}
		}

		/**
		 * Bit 0 of the flags byte is the setpoint-enabled flag and bit 1 the
		 * room-temperature-enabled flag; each is published on its own change. Example: 0x02
		 * publishes setpoint.enabled 0 and temp.enabled 1. This setter runs for every unit type.
		 */
		public void setEnableTemp(byte flags) {
			byte enable = (byte) (flags & 0x01);
			if (setTempEn != enable) {
				setTempEn = enable;
				ioWrite(genEvents, address + ".setpoint.enabled", enable + "");
			}
			enable = (byte) ((flags >>> 1) & 0x01);
			if (roomTempEn != enable) {
				roomTempEn = enable;
				ioWrite(genEvents, address + ".temp.enabled", enable + "");
			}
		}

		/**
		 * Converts the little-endian float to tenths of a degree, truncated toward zero, so 21.37
		 * becomes 213. Applies only to units of type 9 with inner type 0x00.
		 */
		public void setRoomTemp(byte b0, byte b1, byte b2, byte b3) {
			if (type != 9 || innerType != 0x00)
				return;
			int tenths = (int) (10 * bytesToFloat(b0, b1, b2, b3));
			if (temp != tenths) {
				temp = tenths;
				ioWrite(genEvents, address + ".temp", "" + tenths);
			}
		}

		/**
		 * Same conversion as setRoomTemp, applied to the setpoint. It also updates the system and
		 * group setpoints that relative up and down commands start from.
		 */
		public void setTemp(byte b0, byte b1, byte b2, byte b3) {
			if (type != 9 || innerType != 0x00)
				return;
			int tenths = (int) (10 * bytesToFloat(b0, b1, b2, b3));
			if (setPoint != tenths) {
				setPoint = tenths;
				ioWrite(genEvents, address + ".setpoint", "" + tenths);
				if(sysSetpoint != tenths) {
					sysSetpoint = tenths;
					ioWrite(genEvents, "setpoint", "" + tenths);
				}
				if (type == 0x06 && diSetpoint != tenths) {
					diSetpoint = tenths;
					ioWrite(genEvents, typeString + ".setpoint", "" + tenths);
				} else if (type == 0x07 && dioSetpoint != tenths) {
					dioSetpoint = tenths;
					ioWrite(genEvents, typeString + ".setpoint", "" + tenths);
				} else if (type == 0x09 && innerType == 0x00 && vrvSetpoint != tenths) {
					vrvSetpoint = tenths;
					ioWrite(genEvents, typeString + ".setpoint", "" + tenths);
				} else if (type == 0x09 && innerType == 0x03 && hrvSetpoint != tenths) {
					hrvSetpoint = tenths;
					ioWrite(genEvents, typeString + ".setpoint", "" + tenths);
				}
			}
		}

		/**
		 * Speed bytes 0, 1, 2 and 100 map to low, mid, high and auto, the same values the fanSpeed
		 * templates send. The cached byte is what the switch commands read.
		 */
		public void setFanSpeed(byte speed) {
			if (type != 9 || innerType != 0x00)
				return;
			if (fanSpeed != speed) {
				fanSpeed = speed;
				String modeStr = "unknown";
				if (speed == 0x00)
					modeStr = "low";
				else if (speed == 0x01)
					modeStr = "mid";
				else if (speed == 0x02)
					modeStr = "high";
				else if (speed == 100)
					modeStr = "auto";
				ioWrite(genEvents, address + ".fan.speed", modeStr);
				if(sysFanSpeed != speed) {
					sysFanSpeed = speed;
					ioWrite(genEvents, "fan.speed", modeStr);
				}
				if (type == 0x06 && diFanSpeed != speed) {
					diFanSpeed = speed;
					ioWrite(genEvents, typeString + ".fan.speed", modeStr);
				} else if (type == 0x07 && dioFanSpeed != speed) {
					dioFanSpeed = speed;
					ioWrite(genEvents, typeString + ".fan.speed", modeStr);
				} else if (type == 0x09 && innerType == 0x00 && vrvFanSpeed != speed) {
					vrvFanSpeed = speed;
					ioWrite(genEvents, typeString + ".fan.speed", modeStr);
				} else if (type == 0x09 && innerType == 0x03 && hrvFanSpeed != speed) {
					hrvFanSpeed = speed;
					ioWrite(genEvents, typeString + ".fan.speed", modeStr);
				}
			}
		}

		/**
		 * Direction bytes 0 to 4 publish as their digit and 7 as "swing"; anything else publishes
		 * "unknown" but is still cached.
		 */
		public void setFanDirection(byte direction) {
			if (type != 9 || innerType != 0x00)
				return;
			if (fanDir != direction) {
				fanDir = direction;
				String modeStr = "unknown";
				if (direction == 0x00)
					modeStr = "0";
				else if (direction == 0x01)
					modeStr = "1";
				else if (direction == 0x02)
					modeStr = "2";
				else if (direction == 0x03)
					modeStr = "3";
				else if (direction == 0x04)
					modeStr = "4";
				else if (direction == 0x07)
					modeStr = "swing";
				ioWrite(genEvents, address + ".fan.direction", modeStr);
				if(sysFanDir != direction) {
					sysFanDir = direction;
					ioWrite(genEvents, "fan.direction", modeStr);
				}
				if (type == 0x06 && diFanDir != direction) {
					diFanDir = direction;
					ioWrite(genEvents, typeString + ".fan.direction", modeStr);
				} else if (type == 0x07 && dioFanDir != direction) {
					dioFanDir = direction;
					ioWrite(genEvents, typeString + ".fan.direction", modeStr);
				} else if (type == 0x09 && innerType == 0x00 && vrvFanDir != direction) {
					vrvFanDir = direction;
					ioWrite(genEvents, typeString + ".fan.direction", modeStr);
				} else if (type == 0x09 && innerType == 0x03 && hrvFanDir != direction) {
					hrvFanDir = direction;
					ioWrite(genEvents, typeString + ".fan.direction", modeStr);
				}
			}
		}

		/**
		 * Any nonzero sign byte counts as 1.
		 */
		public void setFilterSign(byte sign) {
			if (type != 9 || innerType != 0x00)
				return;
			if (sign == 0x00) {
				if (filterSign != 0) {
					filterSign = 0;
					ioWrite(genEvents, address + ".filter.sign", "0");
				}
			} else if (filterSign != 1) {
				filterSign = 1;
				ioWrite(genEvents, address + ".filter.sign", "1");
			}
		}

	}

	// AC - STOP
	// ==============================================================================
	// KEYPAD SUPPORT - START

	private HashMap<String, IOCommandSet> keypadCmds;

	/**
	 * Delayed keypad write. The thread starts in its constructor, sleeps 2 s, then removes its own
	 * entry from keypadCmds and sets serverName.name to value through SystemState.ioSet. keypad
	 * interrupts a pending instance when the same control is pressed again; if it is still
	 * sleeping this ends it without writing, so a burst of presses becomes one write of the last
	 * value.
	 */
	private class IOCommandSet extends Thread {

		final String value;
		final String name;

		public IOCommandSet(String name, String value) {
			this.name = name;
			this.value = value;
			start();
		}

		public void run() {
			try {
				sleep(2000);
				// Removed before the write, so a later press no longer finds this entry and starts
				// again from the current state.
				keypadCmds.remove(name);
				SystemState.ioSet(serverName + "." + name, value);
			} catch (InterruptedException e) {
			}
		}
	}

	// KEYPAD SUPPORT - STOP
	// ==============================================================================
	// USER PLUGIN INTERFACE (keypad support) - START

	public String keypad(String id) {

		// Without GUI support, keypad does nothing and returns an empty string.
		if (!guiSupport)
			return "";

		Logger.log(Logger.Mode.VERBOSE, "keypad - processing command: " + id
				+ " [" + serverName + "]");

		try {

			// The id is split at its last dot: "vrv.setpoint.up" gives name "vrv.setpoint" and
			// value "up". An id without a dot makes substring throw, and the catch returns null;
			// every other path returns an empty string.
			int val_idx = id.lastIndexOf('.');
			String name = id.substring(0, val_idx);
			String value = id.substring(val_idx + 1);

			if (name.endsWith("setpoint") && (value.equals("up") || value.equals("down"))) {

				IOCommandSet cs = keypadCmds.get(name);
				int v;

				// Without a pending press, the start value comes from the text shown in the UI,
				// e.g. "21.5 &deg;C" becomes 215 tenths. With a press pending, its unsent value is
				// used, so repeated presses add up.
				if (cs == null) {
					String vStr = user.uiGet(serverName + "." + name, "value")
							.replace("&deg;C", "").trim();
					v = (int) (Float.parseFloat(vStr) * 10);
				} else
					v = Integer.parseInt(cs.value);

				if (value.equals("up"))
					v += 5;
				else
					v -= 5;

				// Outside 160 to 320 tenths (16.0 to 32.0 degrees) the press is dropped, and any
				// pending value stays scheduled.
				if (v < 160 || v > 320)
					return "";
				
				// The pending write is cancelled only once the new value is accepted, and the new
				// one replaces it in keypadCmds.
				if (cs != null)
					cs.interrupt();

				// The UI shows the new value at once, while the device write waits out the
				// 2-second delay. Example: 215 and "up" show "22.0 &deg;C" and schedule "220".
				user.uiSet(serverName + "." + name, "value", v / 10.0f
						+ " &deg;C");

				keypadCmds.put(name, new IOCommandSet(name, "" + v));
			
			} else if (name.endsWith("fan.direction") && value.equals("switch")) {

				IOCommandSet cs = keypadCmds.get(name);
				String v;

				// The cached direction byte becomes its decimal string. The swing value 7 becomes
				// "7", which the else branch below maps to "0", the same step that follows
				// "swing".
				if (cs == null)
					v = "" + getCurrentFanDir(name);
				else {
					v = cs.value;
					cs.interrupt();
				}

				// Cycle: 0, 1, 2, 3, 4, swing, back to 0.
				if (v.equals("0"))
					v = "1";
				else if (v.equals("1"))
					v = "2";
				else if (v.equals("2"))
					v = "3";
				else if (v.equals("3"))
					v = "4";
				else if (v.equals("4"))
					v = "swing";
				else
					v = "0";

				// All direction labels are hidden before the chosen one is shown, the same pattern
				// uiSet uses for reported values.
				user.uiSet(serverName + "." + name + ".label.0", "visible",
						"false");
				user.uiSet(serverName + "." + name + ".label.1", "visible",
						"false");
				user.uiSet(serverName + "." + name + ".label.2", "visible",
						"false");
				user.uiSet(serverName + "." + name + ".label.3", "visible",
						"false");
				user.uiSet(serverName + "." + name + ".label.4", "visible",
						"false");
				user.uiSet(serverName + "." + name + ".label.swing", "visible",
						"false");

				user.uiSet(serverName + "." + name + ".label." + v, "visible",
						"true");

				keypadCmds.put(name, new IOCommandSet(name, "" + v));
			
			} else if (name.endsWith("fan.speed") && value.equals("switch")) {

				IOCommandSet cs = keypadCmds.get(name);
				String v;

				// Cached speeds other than 0 and 1, including auto (100) and a not-yet-reported
				// value, count as high, so the next press selects low.
				if (cs == null) {
					byte fs = getCurrentFanSpeed(name);
					if (fs == 0x00)
						v = "low";
					else if (fs == 0x01)
						v = "mid";
					else
						v = "high";
				} else {
					v = cs.value;
					cs.interrupt();
				}

				// Cycle: low, mid, high, low.
				if (v.equals("low"))
					v = "mid";
				else if (v.equals("mid"))
					v = "high";
				else
					v = "low";

				user.uiSet(serverName + "." + name + ".label.low", "visible",
						"false");
				user.uiSet(serverName + "." + name + ".label.mid", "visible",
						"false");
				user.uiSet(serverName + "." + name + ".label.high", "visible",
						"false");

				user.uiSet(serverName + "." + name + ".label." + v, "visible",
						"true");

				keypadCmds.put(name, new IOCommandSet(name, "" + v));
			
			} else if (name.endsWith("vent.level") && value.equals("switch")) {

				IOCommandSet cs = keypadCmds.get(name);
				String v;

				// Level 0 is auto and 1 is low. Anything else, including -1 before any vent amount
				// arrived, counts as high, so the next step is auto.
				if (cs == null) {
					int vl = getCurrentVentLevel(name);
					if (vl == 0)
						v = "auto";
					else if (vl == 1)
						v = "low";
					else
						v = "high";
				} else {
					v = cs.value;
					cs.interrupt();
				}

				if (v.equals("auto"))
					v = "low";
				else if (v.equals("low"))
					v = "high";
				else
					v = "auto";

				user.uiSet(serverName + "." + name + ".label.auto", "visible",
						"false");
				user.uiSet(serverName + "." + name + ".label.low", "visible",
						"false");
				user.uiSet(serverName + "." + name + ".label.high", "visible",
						"false");

				user.uiSet(serverName + "." + name + ".label." + v, "visible",
						"true");

				keypadCmds.put(name, new IOCommandSet(name, "" + v));
				
			} else {
				// Any other control is passed straight to SystemState.ioSet, without delay.
				SystemState.ioSet(serverName + "." + name, value);
			}

		} catch (Exception e) {
			return null;
		}

		return "";
	}

	// USER PLUGIN INTERFACE (keypad support) - STOP
	// ==============================================================================
	// KEYPAD SUPPORT - START

	private byte getCurrentFanDir(String ev) {

		// The part of the name before the first dot selects the source: a group prefix or a
		// numeric unit address. A global name such as "fan.direction" has the prefix "fan", which
		// fails parseInt and falls back to sysFanDir; an address with no AC also falls back
		// through the exception.
		int dot = ev.indexOf('.');
		if (dot == -1)
			return sysFanDir;
		
		String prefix = ev.substring(0, dot);
		if (prefix.equals("d3di"))
			return diFanDir;
		if (prefix.equals("d3dio"))
			return dioFanDir;
		if (prefix.equals("vrv"))
			return vrvFanDir;
		if (prefix.equals("hrv"))
			return hrvFanDir;
		
		try {
			return ACs.get(Integer.parseInt(prefix)).fanDir;
		} catch (Exception e) {
			return sysFanDir;
		}
	}

	private byte getCurrentFanSpeed(String ev) {

		// Same prefix lookup as getCurrentFanDir, for the cached fan speed.
		int dot = ev.indexOf('.');
		if (dot == -1)
			return sysFanSpeed;
		
		String prefix = ev.substring(0, dot);
		if (prefix.equals("d3di"))
			return diFanSpeed;
		if (prefix.equals("d3dio"))
			return dioFanSpeed;
		if (prefix.equals("vrv"))
			return vrvFanSpeed;
		if (prefix.equals("hrv"))
			return hrvFanSpeed;

		try {
			return ACs.get(Integer.parseInt(prefix)).fanSpeed;
		} catch (Exception e) {
			return sysFanSpeed;
		}
	}

	private int getCurrentVentLevel(String ev) {

		// Same prefix lookup. For the global name "vent.level" the prefix "vent" fails parseInt,
		// and sysVentLvl is returned.
		int dot = ev.indexOf('.');
		if (dot == -1)
			return sysVentLvl;

		String prefix = ev.substring(0, dot);
		if (prefix.equals("d3di"))
			return diVentLvl;
		if (prefix.equals("d3dio"))
			return dioVentLvl;
		if (prefix.equals("vrv"))
			return vrvVentLvl;
		if (prefix.equals("hrv"))
			return hrvVentLvl;

		try {
			return ACs.get(Integer.parseInt(prefix)).ventLvl;
		} catch (Exception e) {
			return sysVentLvl;
		}
	}

	// ==============================================================================
	// INITIALIZATION - START

	private boolean detectConfiguration() {

		// Builds the unit table in two requests and returns false if either fails or no unit is
		// found. The first step takes the presence bitmap, creates one AC per set bit and copies
		// the bits into the status request frame. The second step assigns names and types and
		// sizes the group address arrays.
		byte[] resp;

		if ((resp = httpPostRead(connectionStatusReq)) == null)
			return false;

		// An 84-byte reply has 64 bitmap bytes after offset 20, enough for 512 addresses, so the
		// larger status frame is used; any other length uses the 128-address frame.
		if (resp.length == 84)
			getCurrentStatus = getCurrentStatus_iTM;
		else
			getCurrentStatus = getCurrentStatus_iTC;

		for (int idx = 20; idx < resp.length; idx++) {
			for (int i = 0; i < 8; i++) {
				if (((resp[idx] >>> i) & 0x01) == 1) {
					// The address is the bitmap byte index times 8 plus the bit. Example: bit 3 of
					// resp[21] is address (21 - 20) * 8 + 3 = 11.
					AC ac = new AC((idx - 20) * 8 + i);
					ACs.put(ac.address, ac);
					// The request bitmap starts at offset 16, four bytes before the response
					// bitmap, hence idx - 4; address 11 sets bit 3 of getCurrentStatus[17].
					getCurrentStatus[idx - 4] |= (1 << i);
				}
			}
		}

		// ---------------------

		if ((resp = httpPostRead(getProperties)) == null)
			return false;

		int pos = 0;
		int dis = 0;
		int dios = 0;
		int vrvs = 0;
		int hrvs = 0;
		
		// Records are 84 bytes long after a 32-byte header, and record i belongs to address i;
		// records for addresses not in the bitmap are skipped. Example: a 368-byte reply has (368
		// - 32) / 84 = 4 records, for addresses 0 to 3.
		int count = (resp.length - 32) / 84;
		for (int i = 0; i < count; i++) {
			
			AC ac;
			if ((ac = ACs.get(i)) == null)
				continue;
			
			pos = 0x20 + i * 84;

			byte[] sName = new byte[16];
			for (int c = 0; c < 16; c++)
				sName[c] = resp[pos + c];
			
			byte[] lName = new byte[64];
			for (int c = 0; c < 64; c++)
				lName[c] = resp[pos + 16 + c];
			
			byte[] typeBytes = new byte[2];
			typeBytes[0] = resp[pos + 80];
			typeBytes[1] = resp[pos + 81];
			
			byte[] innerBytes = new byte[2];
			innerBytes[0] = resp[pos + 82];
			innerBytes[1] = resp[pos + 83];

			// Names are decoded with the platform default charset and keep whatever padding bytes
			// the fixed-width fields hold.
			String shortName = new String(sName);
			String longName = new String(lName);
			// Only the first byte of each 2-byte type field is used.
			byte type = typeBytes[0];
			byte innerType = innerBytes[0];
			
			ac.shortName = shortName;
			ac.longName = longName;
			ac.type = type;
			ac.innerType = innerType;
			
			// The first pass only counts units per group, so the arrays below can be sized
			// exactly. Inner types 0x04 to 0x06 are counted with the hrv group but get no
			// typeString.
			switch (type) {
			case 0x06:
				dis++;
				ac.typeString = "d3di";
				break;
			case 0x07:
				dios++;
				ac.typeString = "d3dio";
				break;
			case 0x09:
				switch (innerType) {
				case 0x00:
					vrvs++;
					ac.typeString = "vrv";
					break;
				case 0x03:
					hrvs++;
					ac.typeString = "hrv";
					break;
				case 0x04:
				case 0x05:
				case 0x06:
					hrvs++;
					break;
				}
				break;
			}
		}

		// With no unit found, detectConfiguration returns false and the monitor gives up.
		if (ACs.size() == 0) {
			Logger.log(Logger.Mode.EVENT,
					"ioMonitor - no AC detected [" + serverName + "]");
			return false;
		}
		
		// The second pass fills the arrays with the same case split as the counting pass, so every
		// index lands inside its array. Units never covered by a properties record keep type 0 and
		// reach the default branch.
		allAddresses = new int[ACs.size()];
		diAddresses = new int[dis];
		dioAddresses = new int[dios];
		vrvAddresses = new int[vrvs];
		hrvAddresses = new int[hrvs];
		
		int allIdx = 0;
		dis = 0;
		dios = 0;
		vrvs = 0;
		hrvs = 0;
		
		Iterator<AC> i = ACs.values().iterator();
		
		while(i.hasNext()) {
			
			AC ac = i.next();

			allAddresses[allIdx++] = ac.address;

			switch (ac.type) {

			case 0x06:
				diAddresses[dis++] = ac.address;
				Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3Di: "
						+ serverName + "." + ac.address + " - " + ac.longName
						+ " [" + serverName + "]");
				break;

			case 0x07:
				dioAddresses[dios++] = ac.address;
				Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3Dio: "
						+ serverName + "." + ac.address + " - " + ac.longName
						+ " [" + serverName + "]");
				break;

			case 0x09:
				switch (ac.innerType) {
				case 0x00:
					vrvAddresses[vrvs++] = ac.address;
					Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3 Inner (VRV): "
							+ serverName + "." + ac.address + " - " + ac.longName
							+ " [" + serverName + "]");
					break;
				case 0x03:
					hrvAddresses[hrvs++] = ac.address;
					Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3 Inner (HRV): "
							+ serverName + "." + ac.address + " - " + ac.longName
							+ " [" + serverName + "]");
					break;
				case 0x04:
					hrvAddresses[hrvs++] = ac.address;
					Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3 Inner (D3 Chiller): "
							+ serverName + "." + ac.address + " - " + ac.longName
							+ " [" + serverName + "]");
					break;
				case 0x05:
					hrvAddresses[hrvs++] = ac.address;
					Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3 Inner (Altherma): "
							+ serverName + "." + ac.address + " - " + ac.longName
							+ " [" + serverName + "]");
					break;
				case 0x06:
					hrvAddresses[hrvs++] = ac.address;
					Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3 Inner (Inv.Chiller): "
							+ serverName + "." + ac.address + " - " + ac.longName
							+ " [" + serverName + "]");
					break;
				default:
					Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3 Inner: "
							+ serverName + "." + ac.address + " - " + ac.longName
							+ " [" + serverName + "]");
					break;
				}
				break;

			default:
				Logger.log(Logger.Mode.EVENT,
						"ioMonitor - detected unknown AC: "
								+ serverName + "." + ac.address + " - "
								+ ac.longName + " [" + serverName + "]");
				break;

			}
		}
		
		return true;
	}

	// INITIALIZATION - STOP
	// ==============================================================================
	// POLLING - START

	private boolean polling() {
		
		// Fetches one status reply and feeds every 32-byte record to its AC. Returns false on a
		// failed request or when the reply size does not match the detected unit count; e.g. with
		// 3 units exactly 32 + 3 * 32 = 128 bytes are expected.
		byte[] resp;
		
		if( (resp = httpPostRead(getCurrentStatus)) == null)
			return false;
		
		if(resp.length != 32 + 32 * ACs.size())
			return false;
		
		for(int pos = 32; pos < resp.length; pos += 32) {
			
			// Little-endian address from the record's first four bytes.
			int addr = (resp[pos] & 0xff) + ((resp[pos+1] & 0xff) << 8) + ((resp[pos+2] & 0xff) << 16) + ((resp[pos+3] & 0xff) << 24);
			AC ac = ACs.get(addr);
			
			// Field offsets within the record: status 4, malfunction code 6 and 7, power 8, op
			// mode 10 and 11, vent mode 12 and 13, vent amount 14 and 15, enable flags 16, room
			// temperature 20 to 23, setpoint 24 to 27, fan speed 28, fan direction 29, filter sign
			// 30. setStatus must run before setMalfunctionCode, because the code is only stored
			// while error is 1.
			ac.setStatus(resp[pos+4]);
			ac.setMalfunctionCode(resp[pos+6], resp[pos+7]);
			ac.setPower(resp[pos+8]);
			ac.setOpMode(resp[pos+10], resp[pos+11]);
			ac.setVentMode(resp[pos+12], resp[pos+13]);
			ac.setVentAmount(resp[pos+14], resp[pos+15]);
			ac.setEnableTemp(resp[pos+16]);
			ac.setRoomTemp(resp[pos+20], resp[pos+21], resp[pos+22], resp[pos+23]);
			ac.setTemp(resp[pos+24], resp[pos+25], resp[pos+26], resp[pos+27]);
			ac.setFanSpeed(resp[pos+28]);
			ac.setFanDirection(resp[pos+29]);
			ac.setFilterSign(resp[pos+30]);
		}		

		return true;
	}

	/**
	 * Called after a unit switched to power 0 and already cached it. If another unit of the same
	 * type and inner type is still on, nothing changes. If only units of other groups are on, the
	 * system flag stays on and just the group flag drops. Example: a vrv unit turning off while an
	 * hrv unit runs publishes vrv.power 0 but keeps power at 1.
	 */
	private void checkSystemOff(byte type, byte innerType) {

		boolean sys = true;
		Iterator<AC> i = ACs.values().iterator();
		
		while(i.hasNext()) {
			AC ac = i.next();
			if(ac.power == 1)
				if(ac.type == type && ac.innerType == innerType)
					return;
				else
					sys = false;
		}
		
		if(sys && sysPower != 0) {
			sysPower = 0;
			ioWrite(genEvents, "power", "0");
		}
			
		// Group flags exist only for the four named groups; other types affect just the system
		// flag.
		if(type == 0x06 && diPower != 0) {
			diPower = 0;
			ioWrite(genEvents, "d3di.power", "0");
		} else if (type == 0x07 && dioPower != 0) {
			dioPower = 0;
			ioWrite(genEvents, "d3dio.power", "0");
		} else if(type == 0x09 && innerType == 0x00 && vrvPower != 0) {
			vrvPower = 0;
			ioWrite(genEvents, "vrv.power", "0");
		} else if(type == 0x09 && innerType == 0x03 && hrvPower != 0) {
			hrvPower = 0;
			ioWrite(genEvents, "hrv.power", "0");
		}
	}

	/**
	 * Clears the system error flag only when no unit has error 1.
	 */
	private void checkSystemError() {
		
		Iterator<AC> i = ACs.values().iterator();
		
		while(i.hasNext()) {
			AC ac = i.next();
			if(ac.error == 1)
				return;
		}
		
		if(sysError != 0) {
			sysError = 0;
			ioWrite(genEvents, "error", "0");
		}
	}

	// POLLING - STOP
	// ==============================================================================
	// DAIKIN ENGINE - START

	// ==============================================================================
	// COMMAND EXECUTOR - START

	private boolean processCommand(String cmd)  {
		// Parses a queued text command of the form target.function=value and routes it to
		// commandExecutor with a scope and an address list. Returns false and logs when the
		// command cannot be parsed or names an unknown address.
		Logger.log(Logger.Mode.VERBOSE,
				"commandExecutor - processing command: " + cmd + " ["
						+ serverName + "]");

		// Lower-casing makes names and values case-insensitive. on and off become 1 and 0, so
		// power and freshup accept either form.
		cmd = cmd.toLowerCase();
		try {
			// A command without "=" makes ev_val[1] throw, which the outer catch logs as a command
			// error.
			String ev_val[] = cmd.split("=");
			String ev = ev_val[0];
			String val = ev_val[1];
			if(val.equals("on"))		val = "1";
			else if(val.equals("off"))	val = "0";

			int dot = ev.indexOf('.');
			// No dot means a global function on all addresses, e.g. "power=on".
			if (dot == -1)
				return commandExecutor(cmd, GLOBAL_CMD, ev, val, allAddresses);

			String prefix = ev.substring(0, dot);
			String func = ev.substring(dot + 1);
			
			if(prefix.equals("d3di"))
				return commandExecutor(cmd, DI_CMD, func, val, diAddresses);
			
			if(prefix.equals("d3dio"))
				return commandExecutor(cmd, DIO_CMD, func, val, dioAddresses);
			
			if(prefix.equals("vrv"))
				return commandExecutor(cmd, VRV_CMD, func, val, vrvAddresses);
			
			if(prefix.equals("hrv"))
				return commandExecutor(cmd, HRV_CMD, func, val, hrvAddresses);
			
			// A numeric prefix addresses one unit: "12.power=off" runs on address 12 only. A
			// non-numeric prefix that is not a group name makes the whole name the function, e.g.
			// "fan.speed=high" is sent to all units.
			try {
				int a = Integer.parseInt(prefix);
				if (ACs.get(a) == null) {
					Logger.log(Logger.Mode.ERROR,
							"commandExecutor - address error: " + a + " ["
									+ serverName + "]");
					return false;
				}
				// The single address is passed as a one-element varargs array.
				return commandExecutor(cmd, INDIVIDUAL_CMD, func, val, a);
			} catch (Exception e) {
				return commandExecutor(cmd, GLOBAL_CMD, ev, val, allAddresses);
			}
		} catch (Exception e) {
			Logger.log(Logger.Mode.ERROR, "commandExecutor - command error: "
					+ cmd + " [" + serverName + "]");
			return false;
		}
	}

	/**
	 * Builds one set-status frame from the template for function and value, sends it for all given
	 * addresses, and returns true only if the reply marks every address as accepted. An unknown
	 * function sends nothing, so resp stays null and the command is logged as a response error;
	 * any exception is logged and returns false.
	 */
	private boolean commandExecutor(String cmd, int cmdType, String function, String value, int ...addresses) {
		
		byte[] resp = null;
		
		try {
			
			if (function.equals("power")) {
				
				if (value.equals("0")) {
					resp = httpPostRead(formatCommand(setStatus_power_off, addresses));
				} else if (value.equals("1")) {
					resp = httpPostRead(formatCommand(setStatus_power_on, addresses));
				} else {
					Logger.log(Logger.Mode.ERROR,
							"commandExecutor - invalid command: " + cmd + " ["
									+ serverName + "]");
					return false;
				}
				
			} else if (function.equals("opmode")) {
				
				if (value.equals("fan")) {
					resp = httpPostRead(formatCommand(setStatus_mode_fan, addresses));
				} else if (value.equals("heat")) {
					resp = httpPostRead(formatCommand(setStatus_mode_heat, addresses));
				} else if (value.equals("cool")) {
					resp = httpPostRead(formatCommand(setStatus_mode_cool, addresses));
				} else if (value.equals("dependent")) {
					resp = httpPostRead(formatCommand(setStatus_mode_dependent, addresses));
				} else if (value.equals("dry")) {
					resp = httpPostRead(formatCommand(setStatus_mode_dry, addresses));
				} else if (value.equals("auto")) {
					resp = httpPostRead(formatCommand(setStatus_mode_auto, addresses));
				} else {
					Logger.log(Logger.Mode.ERROR,
							"commandExecutor - invalid command: " + cmd + " ["
									+ serverName + "]");
					return false;
				}
				
			} else if (function.equals("vent.mode")) {
				
				if (value.equals("auto")) {
					resp = httpPostRead(formatCommand(setStatus_vent_mode_auto, addresses));
				} else if (value.equals("exchange")) {
					resp = httpPostRead(formatCommand(setStatus_vent_mode_exchange, addresses));
				} else if (value.equals("bypass")) {
					resp = httpPostRead(formatCommand(setStatus_vent_mode_bypass, addresses));
				} else {
					Logger.log(Logger.Mode.ERROR,
							"commandExecutor - invalid command: " + cmd + " ["
									+ serverName + "]");
					return false;
				}
				
			} else if (function.equals("vent.level")) {
				
				// switch steps the level auto, low, high, auto, and keeps the freshup flag read
				// from the cached state of the scope. If the cached level is not 0, 1 or 2, no
				// frame is sent and resp stays null.
				if(value.equals("switch")) {
					int fu = 0;
					if(cmdType == GLOBAL_CMD)
						fu = sysVentFU;
					else if(cmdType == INDIVIDUAL_CMD)
						fu = ACs.get(addresses[0]).ventFU;
					else if(cmdType == DI_CMD)
						fu = diVentFU;
					else if(cmdType == DIO_CMD)
						fu = dioVentFU;
					else if(cmdType == VRV_CMD)
						fu = vrvVentFU;
					else if(cmdType == HRV_CMD)
						fu = hrvVentFU;
					int lv = 0;
					if(cmdType == GLOBAL_CMD)
						lv = sysVentLvl;
					else if(cmdType == INDIVIDUAL_CMD)
						lv = ACs.get(addresses[0]).ventLvl;
					else if(cmdType == DI_CMD)
						lv = diVentLvl;
					else if(cmdType == DIO_CMD)
						lv = dioVentLvl;
					else if(cmdType == VRV_CMD)
						lv = vrvVentLvl;
					else if(cmdType == HRV_CMD)
						lv = hrvVentLvl;
					if(fu == 0) {
						if(lv == 0)
							resp = httpPostRead(formatCommand(setStatus_vent_amount_low_normal, addresses));
						else if(lv == 1)
							resp = httpPostRead(formatCommand(setStatus_vent_amount_high_normal, addresses));
						else if(lv == 2)
							resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_normal, addresses));
					} else {
						if(lv == 0)
							resp = httpPostRead(formatCommand(setStatus_vent_amount_low_freshup, addresses));
						else if(lv == 1)
							resp = httpPostRead(formatCommand(setStatus_vent_amount_high_freshup, addresses));
						else if(lv == 2)
							resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_freshup, addresses));
					}
					
				} else if (value.equals("auto")) {
					// A level request keeps the current freshup flag and chooses between the
					// normal and the freshup template.
					int fu = 0;
					if(cmdType == GLOBAL_CMD)
						fu = sysVentFU;
					else if(cmdType == INDIVIDUAL_CMD)
						fu = ACs.get(addresses[0]).ventFU;
					else if(cmdType == DI_CMD)
						fu = diVentFU;
					else if(cmdType == DIO_CMD)
						fu = dioVentFU;
					else if(cmdType == VRV_CMD)
						fu = vrvVentFU;
					else if(cmdType == HRV_CMD)
						fu = hrvVentFU;
					
					if(fu == 1)
						resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_freshup, addresses));
					else
						resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_normal, addresses));
					
				} else if (value.equals("low")) {
					int fu = 0;
					if(cmdType == GLOBAL_CMD)
						fu = sysVentFU;
					else if(cmdType == INDIVIDUAL_CMD)
						fu = ACs.get(addresses[0]).ventFU;
					else if(cmdType == DI_CMD)
						fu = diVentFU;
					else if(cmdType == DIO_CMD)
						fu = dioVentFU;
					else if(cmdType == VRV_CMD)
						fu = vrvVentFU;
					else if(cmdType == HRV_CMD)
						fu = hrvVentFU;
					
					if(fu == 1)
						resp = httpPostRead(formatCommand(setStatus_vent_amount_low_freshup, addresses));
					else
						resp = httpPostRead(formatCommand(setStatus_vent_amount_low_normal, addresses));
					
				} else if (value.equals("high")) {
					int fu = 0;
					if(cmdType == GLOBAL_CMD)
						fu = sysVentFU;
					else if(cmdType == INDIVIDUAL_CMD)
						fu = ACs.get(addresses[0]).ventFU;
					else if(cmdType == DI_CMD)
						fu = diVentFU;
					else if(cmdType == DIO_CMD)
						fu = dioVentFU;
					else if(cmdType == VRV_CMD)
						fu = vrvVentFU;
					else if(cmdType == HRV_CMD)
						fu = hrvVentFU;
					
					if(fu == 1)
						resp = httpPostRead(formatCommand(setStatus_vent_amount_high_freshup, addresses));
					else
						resp = httpPostRead(formatCommand(setStatus_vent_amount_high_normal, addresses));
					
				} else {
					Logger.log(Logger.Mode.ERROR,
							"commandExecutor - invalid command: " + cmd + " ["
									+ serverName + "]");
					return false;
				}
				
			} else if (function.equals("vent.freshup")) {
				
				// Freshup changes keep the current level. Example: cached level 1 (low) and value
				// 1 send the low freshup template.
				if(value.equals("0")) {
					int lv = 0;
					if(cmdType == GLOBAL_CMD)
						lv = sysVentLvl;
					else if(cmdType == INDIVIDUAL_CMD)
						lv = ACs.get(addresses[0]).ventLvl;
					else if(cmdType == DI_CMD)
						lv = diVentLvl;
					else if(cmdType == DIO_CMD)
						lv = dioVentLvl;
					else if(cmdType == VRV_CMD)
						lv = vrvVentLvl;
					else if(cmdType == HRV_CMD)
						lv = hrvVentLvl;
					if(lv == 0)
						resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_normal, addresses));
					else if(lv == 1)
						resp = httpPostRead(formatCommand(setStatus_vent_amount_low_normal, addresses));
					else if(lv == 2)
						resp = httpPostRead(formatCommand(setStatus_vent_amount_high_normal, addresses));
				} else if (value.equals("1")) {
					int lv = 0;
					if(cmdType == GLOBAL_CMD)
						lv = sysVentLvl;
					else if(cmdType == INDIVIDUAL_CMD)
						lv = ACs.get(addresses[0]).ventLvl;
					else if(cmdType == DI_CMD)
						lv = diVentLvl;
					else if(cmdType == DIO_CMD)
						lv = dioVentLvl;
					else if(cmdType == VRV_CMD)
						lv = vrvVentLvl;
					else if(cmdType == HRV_CMD)
						lv = hrvVentLvl;
					if(lv == 0)
						resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_freshup, addresses));
					else if(lv == 1)
						resp = httpPostRead(formatCommand(setStatus_vent_amount_low_freshup, addresses));
					else if(lv == 2)
						resp = httpPostRead(formatCommand(setStatus_vent_amount_high_freshup, addresses));
				} else {
					Logger.log(Logger.Mode.ERROR,
							"commandExecutor - invalid command: " + cmd + " ["
									+ serverName + "]");
					return false;
				}
				
			} else if (function.equals("setpoint")) {
				
				// The value is in tenths of a degree. up and down add or subtract 5 from the
				// cached setpoint of the scope; any other value must be an integer. Example:
				// "vrv.setpoint=225" becomes 22.5 and is written as a float into the template.
				float v = 0;
				
				if (value.equals("up")) {
					if(cmdType == GLOBAL_CMD)
						v = sysSetpoint + 5;
					else if(cmdType == INDIVIDUAL_CMD)
						v = ACs.get(addresses[0]).setPoint + 5;
					else if(cmdType == DI_CMD)
						v = diSetpoint + 5;
					else if(cmdType == DIO_CMD)
						v = dioSetpoint + 5;
					else if(cmdType == VRV_CMD)
						v = vrvSetpoint + 5;
					else if(cmdType == HRV_CMD)
						v = hrvSetpoint + 5;
				} else if (value.equals("down")) {
					if(cmdType == GLOBAL_CMD)
						v = sysSetpoint - 5;
					else if(cmdType == INDIVIDUAL_CMD)
						v = ACs.get(addresses[0]).setPoint - 5;
					else if(cmdType == DI_CMD)
						v = diSetpoint - 5;
					else if(cmdType == DIO_CMD)
						v = dioSetpoint - 5;
					else if(cmdType == VRV_CMD)
						v = vrvSetpoint - 5;
					else if(cmdType == HRV_CMD)
						v = hrvSetpoint - 5;
				} else {
					try {
						v = Integer.parseInt(value);
					} catch (Exception e) {
						Logger.log(Logger.Mode.ERROR,
								"commandExecutor - invalid command: " + cmd + " ["
										+ serverName + "]");
						return false;
					}
				}
				// Float division, so 225 tenths becomes 22.5, not 22.
				v /= 10;
				byte[] bytes = floatToBytes(v);
				setStatus_setPoint[16] = bytes[0];
				setStatus_setPoint[17] = bytes[1];
				setStatus_setPoint[18] = bytes[2];
				setStatus_setPoint[19] = bytes[3];
				
				resp = httpPostRead(formatCommand(setStatus_setPoint, addresses));
				
			} else if (function.equals("fan.speed")) {
				
				// switch steps low, mid, high, low; a cached auto speed (100) matches no branch
				// and sends nothing.
				if(value.equals("switch")) {
					byte fs = 0;
					if(cmdType == GLOBAL_CMD)
						fs = sysFanSpeed;
					else if(cmdType == INDIVIDUAL_CMD)
						fs = ACs.get(addresses[0]).fanSpeed;
					else if(cmdType == DI_CMD)
						fs = diFanSpeed;
					else if(cmdType == DIO_CMD)
						fs = dioFanSpeed;
					else if(cmdType == VRV_CMD)
						fs = vrvFanSpeed;
					else if(cmdType == HRV_CMD)
						fs = hrvFanSpeed;
					if(fs == 0x00)
						resp = httpPostRead(formatCommand(setStatus_fanSpeed_mid, addresses));
					else if(fs == 0x01)
						resp = httpPostRead(formatCommand(setStatus_fanSpeed_high, addresses));
					else if(fs == 0x02)
						resp = httpPostRead(formatCommand(setStatus_fanSpeed_low, addresses));
				} else if (value.equals("low")) {
					resp = httpPostRead(formatCommand(setStatus_fanSpeed_low, addresses));
				} else if (value.equals("mid")) {
					resp = httpPostRead(formatCommand(setStatus_fanSpeed_mid, addresses));
				} else if (value.equals("high")) {
					resp = httpPostRead(formatCommand(setStatus_fanSpeed_high, addresses));
				} else if (value.equals("auto")) {
					resp = httpPostRead(formatCommand(setStatus_fanSpeed_auto, addresses));
				} else {
					Logger.log(Logger.Mode.ERROR,
							"commandExecutor - invalid command: " + cmd + " ["
									+ serverName + "]");
					return false;
				}
				
			} else if (function.equals("fan.direction")) {
				
				// switch steps 0, 1, 2, 3, 4, swing, and back to 0.
				if(value.equals("switch")) {
					byte fd = 0;
					if(cmdType == GLOBAL_CMD)
						fd = sysFanDir;
					else if(cmdType == INDIVIDUAL_CMD)
						fd = ACs.get(addresses[0]).fanDir;
					else if(cmdType == DI_CMD)
						fd = diFanDir;
					else if(cmdType == DIO_CMD)
						fd = dioFanDir;
					else if(cmdType == VRV_CMD)
						fd = vrvFanDir;
					else if(cmdType == HRV_CMD)
						fd = hrvFanDir;
					if(fd == 0x00)
						resp = httpPostRead(formatCommand(setStatus_fanDirection_1, addresses));
					else if(fd == 0x01)
						resp = httpPostRead(formatCommand(setStatus_fanDirection_2, addresses));
					else if(fd == 0x02)
						resp = httpPostRead(formatCommand(setStatus_fanDirection_3, addresses));
					else if(fd == 0x03)
						resp = httpPostRead(formatCommand(setStatus_fanDirection_4, addresses));
					else if(fd == 0x04)
						resp = httpPostRead(formatCommand(setStatus_fanDirection_swing, addresses));
					else if(fd == 0x07)
						resp = httpPostRead(formatCommand(setStatus_fanDirection_0, addresses));
				} else if (value.equals("0")) {
					resp = httpPostRead(formatCommand(setStatus_fanDirection_0, addresses));
				} else if (value.equals("1")) {
					resp = httpPostRead(formatCommand(setStatus_fanDirection_1, addresses));
				} else if (value.equals("2")) {
					resp = httpPostRead(formatCommand(setStatus_fanDirection_2, addresses));
				} else if (value.equals("3")) {
					resp = httpPostRead(formatCommand(setStatus_fanDirection_3, addresses));
				} else if (value.equals("4")) {
					resp = httpPostRead(formatCommand(setStatus_fanDirection_4, addresses));
				} else if (value.equals("swing")) {
					resp = httpPostRead(formatCommand(setStatus_fanDirection_swing, addresses));
				} else {
					Logger.log(Logger.Mode.ERROR,
							"commandExecutor - invalid command: " + cmd + " ["
									+ serverName + "]");
					return false;
				}
			}
			
			// checkSetResponse also rejects a null resp, which covers failed requests and branches
			// that sent nothing.
			if (checkSetResponse(resp, addresses)) {
				Logger.log(Logger.Mode.LOG,
						"commandExecutor - command OK: " + cmd + " ["
								+ serverName + "]");
				return true;
			}
			
			Logger.log(Logger.Mode.ERROR,
					"commandExecutor - command response error: " + cmd + " ["
							+ serverName + "]");
			return false;
			
		} catch(Exception e) {
			Logger.log(Logger.Mode.ERROR,
					"commandExecutor - Exception in thread ["
							+ serverName + "] - " + e);
			return false;
		}
	}

	// COMMAND EXECUTOR - STOP

	
	private boolean checkSetResponse(byte[] resp, int[] addresses) {
		
		// The reply carries an acceptance bitmap from byte 20 on, one bit per address, like the
		// connection status reply. Every target address must have its bit set: address 11 is
		// checked as bit 3 of resp[21]. An empty address list passes as long as a reply arrived.
		if(resp == null)
			return false;

		for(int addr : addresses) {
			int a = addr / 8 + 20;
			int b = addr % 8;
			int x = ((resp[a] >>> b) & 0x01);
			if(x == 0)
				return false;
		}
		return true;
	}

	private byte[] formatCommand(byte[] cmd, int[] addresses) {
		
		// The frame is a 32-byte header plus one copy of the 24-byte template per address.
		// Example: three addresses give 32 + 3 * 24 = 104 bytes.
		byte[] ret = new byte[32 + cmd.length * addresses.length];

		// Total length, little-endian, in bytes 0 to 3, as in the request tables above.
		ret[0] = (byte) ret.length;
		ret[1] = (byte) (ret.length >>> 8);
		ret[2] = (byte) (ret.length >>> 16);
		ret[3] = (byte) (ret.length >>> 24);
		
		// Bytes 4 to 6 follow the same three-byte pattern as the other request frames, with 0x76
		// in the first byte; bytes 12 to 31 stay zero.
		ret[4] = (byte) 0x76;
		ret[5] = (byte) 0x11;
		ret[6] = (byte) 0x01;
		
		ret[7] = (byte) 0x00;
		
		// Record count, little-endian, in bytes 8 to 11.
		ret[8] = (byte) addresses.length;
		ret[9] = (byte) (addresses.length >>> 8);
		ret[10] = (byte) (addresses.length >>> 16);
		ret[11] = (byte) (addresses.length >>> 24);
		
		for(int i = 0; i < addresses.length; i++) {
			// Each address is written into the template's own first four bytes before copying, so
			// the template array ends up holding the last address.
			cmd[0] = (byte) addresses[i];
			cmd[1] = (byte) (addresses[i] >>> 8);
			cmd[2] = (byte) (addresses[i] >>> 16);
			cmd[3] = (byte) (addresses[i] >>> 24);
			for(int j = 0; j < cmd.length; j++)
				ret[32 + i * cmd.length + j] = cmd[j];
		}
		
		return ret;
	}

	// DAIKIN ENGINE - STOP
	// ==============================================================================
	// IO SUPPORT - START

	private void ioWrite(boolean event, String name, String value) {
		
		// Every published name is prefixed with the server name, so address 12's power becomes
		// serverName.12.power.
		name = serverName + "." + name;

		// event chooses between the event-raising write and the silent one; genEvents is the usual
		// argument.
		if (event)
			SystemState.ioWrite(name, value);
		else
			SystemState.ioWriteNoEvents(name, value);

		// The GUI mirror is updated whatever the event flag is.
		if (guiSupport)
			uiSet(name, value);
	}

	private void uiSet(String name, String value) {

		// Dispatch is by name suffix, and the first match wins. Temperatures arrive in tenths:
		// "215" is shown as "21.5 &deg;C". Names such as ".setpoint.enabled" or ".error.code"
		// match no branch and change nothing in the UI.
		if (name.endsWith(".temp") || name.endsWith(".setpoint")) {

			value = Float.toString(Float.parseFloat(value) / 10) + " &deg;C";
			user.uiSet(name, "value", value);
			
		} else if (name.endsWith(".connection")) {
			
			String vis = "true";
			if (value.equals("online"))
				vis = "false";
			// The connection label is visible while the server is not online.
			user.uiSet(name + ".label", "visible", vis);
			
		} else if (name.endsWith(".error")) {
			
			String vis = "false";
			if (value.equals("1"))
				vis = "true";
			user.uiSet(name + ".label", "visible", vis);
			
		} else if (name.endsWith(".filter.sign")) {
			
			String vis = "false";
			if (value.equals("1"))
				vis = "true";
			user.uiSet(name + ".label", "visible", vis);
			
		} else if (name.endsWith(".power")) {
			if (value.equals("1")) {
				user.uiSet(name + ".label.on", "visible", "true");
				user.uiSet(name + ".label.off", "visible", "false");
				user.uiSet(name, "value", "ON");
				// Also shows or hides the setpoint control of the same scope, found by replacing
				// "power" in the name with "setpoint".
				user.uiSet(name.replace("power", "setpoint"), "visible", "true");
			} else if (value.equals("0")) {
				user.uiSet(name + ".label.on", "visible", "false");
				user.uiSet(name + ".label.off", "visible", "true");
				user.uiSet(name, "value", "OFF");
				user.uiSet(name.replace("power", "setpoint"), "visible", "false");
			}
			
		} else if (name.endsWith(".opmode")) {
			
			// Each multi-state value hides all its labels first, then shows the label whose name
			// ends with the value.
			user.uiSet(name + ".label.fan", "visible", "false");
			user.uiSet(name + ".label.heat", "visible", "false");
			user.uiSet(name + ".label.cool", "visible", "false");
			user.uiSet(name + ".label.dependent", "visible", "false");
			user.uiSet(name + ".label.dry", "visible", "false");
			user.uiSet(name + ".label.auto-heat", "visible", "false");
			user.uiSet(name + ".label.auto-cool", "visible", "false");
			user.uiSet(name + ".label." + value, "visible", "true");
			
		} else if (name.endsWith(".vent.mode")) {
			
			user.uiSet(name + ".label.auto", "visible", "false");
			user.uiSet(name + ".label.exchange", "visible", "false");
			user.uiSet(name + ".label.bypass", "visible", "false");
			user.uiSet(name + ".label." + value, "visible", "true");
			
		} else if (name.endsWith(".vent.level")) {
			
			user.uiSet(name + ".label.auto", "visible", "false");
			user.uiSet(name + ".label.low", "visible", "false");
			user.uiSet(name + ".label.high", "visible", "false");
			user.uiSet(name + ".label." + value, "visible", "true");
			
		} else if (name.endsWith(".vent.freshup")) {
			
			if (value.equals("1")) {
				user.uiSet(name + ".label.on", "visible", "true");
				user.uiSet(name + ".label.off", "visible", "false");
			} else if (value.equals("0")) {
				user.uiSet(name + ".label.on", "visible", "false");
				user.uiSet(name + ".label.off", "visible", "true");
			}
			
		} else if (name.endsWith(".fan.speed")) {
			
			user.uiSet(name + ".label.low", "visible", "false");
			user.uiSet(name + ".label.mid", "visible", "false");
			user.uiSet(name + ".label.high", "visible", "false");
			user.uiSet(name + ".label.auto", "visible", "false");
			user.uiSet(name + ".label." + value, "visible", "true");
			
		} else if (name.endsWith(".fan.direction")) {
			
			user.uiSet(name + ".label.0", "visible", "false");
			user.uiSet(name + ".label.1", "visible", "false");
			user.uiSet(name + ".label.2", "visible", "false");
			user.uiSet(name + ".label.3", "visible", "false");
			user.uiSet(name + ".label.4", "visible", "false");
			user.uiSet(name + ".label.swing", "visible", "false");
			user.uiSet(name + ".label." + value, "visible", "true");
		}
		
	}

	// IO SUPPORT - STOP
	// ==============================================================================
	// COMMUNICATION - START

	private byte[] httpPostRead(byte[] data) {
		
		// Sends one frame as an HTTP/1.1 POST to /cmd/ on a fresh connection and returns the
		// response body. It returns null on a non-OK status, a malformed length, a short body or
		// any I/O error, timeouts included.
		if(data == null)
			return null;

		Socket sock = null;
		BufferedInputStream in = null;
		OutputStream out = null;
		
		try {
			
			sock = new Socket();
			// A 3-second connect timeout and an 11-second read timeout bound each exchange.
			sock.connect(serverSocket, 3000);
			sock.setSoTimeout(11000);
			in = new BufferedInputStream(sock.getInputStream());
			out = sock.getOutputStream();
			String header = "POST /cmd/ HTTP/1.1\r\n" + "Content-Length: "
					+ data.length + "\r\n"
					+ "Content-type: application/octet-stream\r\n" + "\r\n";
			out.write(header.getBytes());
			out.write(data);
			out.flush();
			
			char c;
			StringBuffer res = new StringBuffer();
			while ((c = readChar(in)) != '\n')
				res.append("" + c);
			// The status line must end in OK once trimming has removed the carriage return.
			if (!res.toString().trim().endsWith("OK"))
				return null;
			
			while ((c = readChar(in)) != '\n');
			while ((c = readChar(in)) != '\n');
			while ((c = readChar(in)) != '\n');
			while ((c = readChar(in)) != '\n');

			// After the status line, four header lines are skipped and the sixth line is taken as
			// the content length header. Its value after the colon is trimmed, which removes the
			// trailing carriage return before parsing.
			res = new StringBuffer();
			while ((c = readChar(in)) != '\n')
				res.append("" + c);
			
			String cl = res.toString().substring(res.indexOf(":") + 1).trim();
			int clen = -1;
			try {
				clen = Integer.parseInt(cl);
			} catch (Exception e) {
				return null;
			}
			
			while ((c = readChar(in)) != '\n');
			
			// The line skipped just before this check ends the header block; a negative length is
			// rejected.
			if (clen < 0)
				return null;
			
			// Initial capacity is capped at 8192, so a large announced length is not allocated up
			// front. The loop reads exactly clen bytes, and a stream end before that returns null.
			ByteArrayOutputStream ret = new ByteArrayOutputStream(Math.min(clen, 8192));
			byte[] buf = new byte[4096];
			int remaining = clen;
			while (remaining > 0) {
				int n = in.read(buf, 0, Math.min(buf.length, remaining));
				if (n == -1)
					return null;
				ret.write(buf, 0, n);
				remaining -= n;
			}
			
			return ret.toByteArray();
			
		} catch (Exception e) {
			Logger.log(Logger.Mode.ERROR, "ioMonitor - communication error ["
					+ serverName + "] - " + e.getLocalizedMessage());
		} finally {
			// Each close has its own try, so a failure or a null stream does not skip the others.
			try {
				in.close();
			} catch (Exception e) {}
			try {
				out.close();
			} catch (Exception e) {}
			try {
				sock.close();
			} catch (Exception e) {}
		}

		return null;
	}

	// COMMUNICATION - STOP
	// ==============================================================================
	// UTILITY - START

	private char readChar(BufferedInputStream in) throws IOException {

		// Turns end of stream into EOFException. (char) -1 never equals '\n', so without this the
		// header loops would never end.
		int b = in.read();
		if (b == -1)
			throw new EOFException();
		return (char) b;
	}

	private float bytesToFloat(byte b0, byte b1, byte b2, byte b3) {
		
		// Reads a little-endian IEEE 754 single: bytes 00 00 AC 41 form 0x41AC0000, which is 21.5.
		return Float.intBitsToFloat((b0 & 0xff) + ((b1 & 0xff) << 8)
				+ ((b2 & 0xff) << 16) + ((b3 & 0xff) << 24));
	}

	private byte[] floatToBytes(float f) {

		// Inverse of bytesToFloat, lowest byte first: 22.5 gives 0x41B40000, so the bytes are 00
		// 00 B4 41.
		int bits = Float.floatToRawIntBits(f);
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (bits & 0xff);
		bytes[1] = (byte) ((bits >>> 8) & 0xff);
		bytes[2] = (byte) ((bits >>> 16) & 0xff);
		bytes[3] = (byte) ((bits >>> 24) & 0xff);
		
		return bytes;
	}
	// UTILITY - STOP
}
