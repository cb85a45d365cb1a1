/*
 * Runs on its own thread, reading one reply at a time from the driver's input stream and turning
 * each into named I/O points. run() checks header bytes 0, 1, 6 and 7 to choose a decoder and
 * hands it the payload from byte 9 onward. Status decoders write state strings through d.ioWrite
 * and, when d.gui is set, mirror them with d.uiSet. A numeric-log event carries no state itself:
 * readNumericLog sends a status request for the changed index, and the reply comes back through
 * this same loop. While d.endFirstLoop is set, the loop waits until the category picked by
 * d.whichCase has reported its last index, then marks the connection online once.
 */
package drivers.protege;

import java.util.ArrayList;
import java.util.List;

public class Listener extends Thread {
	/**
	 * Loop flag for run(). It is set to true when run() starts and checked once per pass, so
	 * clearing it from another thread ends the loop after the current read returns.
	 */
	public boolean run;
	/**
	 * The owning driver. It supplies the input stream, the sendCommand/ioWrite/uiSet/log calls,
	 * and the first-loop fields endFirstLoop, whichCase and the per-category last indexes.
	 */
	Driver d;
	/**
	 * Each pass of run() replaces this list with the latest reply, so the initial empty list is
	 * only a placeholder.
	 */
	private List<Byte> response = new ArrayList<Byte>();

	/**
	 * Each of these five flags is set when the matching decoder sees the driver's last index for
	 * its category. No code here clears them, so once set they stay set for the life of this
	 * Listener.
	 */
	private boolean areasLastIndexRead = false;
	private boolean inputsLastIndexRead = false;
	private boolean outputsLastIndexRead = false;
	private boolean doorsLastIndexRead = false;
	private boolean troubleInputsLastIndexRead = false;

    /**
     * Request templates are changed in place: readNumericLog overwrites bytes 8..11 with the index
     * of each event before sending, so the same array is reused for every request of that kind.
     */
    private byte[] REQAREASTATUS;
    private byte[] REQOUTPUTSTATUS;
    private byte[] REQINPUTSTATUS;
    private byte[] REQDOORSTATUS;
    private byte[] REQTROUBLEINPUTSTATUS;

	/**
	 * The five templates differ only at byte 6, which matches the byte-7 value that run() uses to
	 * route the reply of that category (area 0x02, output 0x03, input 0x04, door 0x01, trouble
	 * input 0x06). Bytes 8..11 start as 01 00 00 00 until a numeric-log event overwrites them.
	 */
	public Listener(Driver d) {
		this.REQAREASTATUS = new byte[]{0x49, 0x43, 0x0c, 0x00, 0x00, 0x00, 0x02, (byte) 0x80, 0x01, 0x00, 0x00, 0x00};
		this.REQOUTPUTSTATUS = new byte[]{0x49, 0x43, 0x0c, 0x00, 0x00, 0x00, 0x03, (byte) 0x80, 0x01, 0x00, 0x00, 0x00};
		this.REQINPUTSTATUS = new byte[]{0x49, 0x43, 0x0c, 0x00, 0x00, 0x00, 0x04, (byte) 0x80, 0x01, 0x00, 0x00, 0x00};
		this.REQDOORSTATUS = new byte[]{0x49, 0x43, 0x0c, 0x00, 0x00, 0x00, 0x01, (byte) 0x80, 0x01, 0x00, 0x00, 0x00};
		this.REQTROUBLEINPUTSTATUS = new byte[]{0x49, 0x43, 0x0c, 0x00, 0x00, 0x00, 0x06, (byte) 0x80, 0x01, 0x00, 0x00, 0x00};
		this.d = d;
	}

	@Override
	public void run (){
		// Set here, not in the constructor, so that starting the thread always enters the loop
		// even if run was cleared earlier.
		run = true;
		while(run) {
			try {
				// Blocks in the driver until a reply arrives. An empty list means nothing to
				// decode, and the pass goes straight back to reading.
				response = d.readSomething2(d.dIn);

                if (!response.isEmpty()) {
				    // A non-empty reply shorter than eight bytes throws here, and a matching reply
				    // shorter than nine throws in subList. Both land in the catch below. The
				    // decoders receive a view that starts at byte 9, so their index 0 is reply
				    // byte 9.
				    if (response.get(0) == 0x49 && response.get(1) == 0x43 && response.get(6) == 0x30 && response.get(7) == 0x01) {
					readSystemLog(response.subList(9, response.size()));
                    } else if (response.get(0) == 0x49 && response.get(1) == 0x43 && response.get(6) == 0x00 && response.get(7) == 0x02) {
                        // Each status decoder reads its index from the first four payload bytes,
                        // little-endian, and its state bytes at fixed offsets after that.
                        readAreaStatus(response.subList(9, response.size()));
                    } else if (response.get(0) == 0x49 && response.get(1) == 0x43 && response.get(6) == 0x00 && response.get(7) == 0x03) {
                        readOutputStatus(response.subList(9, response.size()));
                    } else if (response.get(0) == 0x49 && response.get(1) == 0x43 && response.get(6) == 0x00 && response.get(7) == 0x04) {
                        readInputStatus(response.subList(9, response.size()));
                    } else if (response.get(0) == 0x49 && response.get(1) == 0x43 && response.get(6) == 0x00 && response.get(7) == 0x01) {
                        readDoorStatus(response.subList(9, response.size()));
                    } else if (response.get(0) == 0x49 && response.get(1) == 0x43 && response.get(6) == 0x00 && response.get(7) == 0x05) {
                        // Variable status is decoded, but it sets no last-index flag, and none of
                        // the first-loop cases below waits on it.
                        readVariableStatus(response.subList(9, response.size()));
                    } else if (response.get(0) == 0x49 && response.get(1) == 0x43 && response.get(6) == 0x00 && response.get(7) == 0x06) {
                        readTroubleInputStatus(response.subList(9, response.size()));
                    }

                    // This check is a separate if rather than part of the chain above. Its byte
                    // 6/7 pair (0x30, 0x00) differs from every pair in the chain, so at most one
                    // decoder runs per reply.
                    if (response.get(0) == 0x49 && response.get(1) == 0x43 && response.get(6) == 0x30 && response.get(7) == 0x00) {
                        readNumericLog(response.subList(9, response.size()));
                    }

                    // endFirstLoop is cleared after the first match, so the online write, security
                    // log and genEvent happen once per first loop. Until the chosen category's
                    // flag is set, each reply just falls through and the loop reads again.
                    if (d.endFirstLoop) {
                        // whichCase picks the category that must be complete: 0 areas, 1 inputs, 2
                        // outputs, 3 doors, 4 trouble inputs. A value outside 0..4 never matches,
                        // and endFirstLoop stays set.
                        if (d.whichCase == 0 && areasLastIndexRead) {
                            d.genEvent = true;
                            d.ioWrite("connection", "online");
                            d.securityLog("RALDABEX ONLINE");
                            d.endFirstLoop = false;
                            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - first loop end case 0");
                            // Skips the remaining case checks for this reply; the last case needs
                            // no continue because it is already the end of the loop body.
                            continue;
                        }

                        if (d.whichCase == 1 && inputsLastIndexRead) {
                            d.genEvent = true;
                            d.ioWrite("connection", "online");
                            d.securityLog("RALDABEX ONLINE");
                            d.endFirstLoop = false;
                            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - first loop end case 1");
                            continue;
                        }

                        if (d.whichCase == 2 && outputsLastIndexRead) {
                            d.genEvent = true;
                            d.ioWrite("connection", "online");
                            d.securityLog("RALDABEX ONLINE");
                            d.endFirstLoop = false;
                            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - first loop end case 2");
                            continue;
                        }

                        if (d.whichCase == 3 && doorsLastIndexRead) {
                            d.genEvent = true;
                            d.ioWrite("connection", "online");
                            d.securityLog("RALDABEX ONLINE");
                            d.endFirstLoop = false;
                            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - first loop end case 3");
                            continue;
                        }

                        if (d.whichCase == 4 && troubleInputsLastIndexRead) {
                            d.genEvent = true;
                            d.ioWrite("connection", "online");
                            d.securityLog("RALDABEX ONLINE");
                            d.endFirstLoop = false;
                            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - first loop end case 4");
                        }
                    }
                }
			} catch (Exception e) {
			    // Any exception from the read, a short reply or a decoder (for example an index
			    // past the end of the payload) sets d.quit. It does not leave the loop; only
			    // clearing run does that.
			    if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - EXCEPTION - quit driver " + e.getMessage());
                d.quit = true;
			}
		}
	}

	/**
	 * Appends each payload byte as a char up to and including the first 0x00, so the string
	 * written to log0 and the security log ends with that NUL. With no 0x00 in the payload,
	 * nothing is written and only the verbose warning is logged.
	 */
	private void readSystemLog(List<Byte> r) {
		String newLogLine = "";
		boolean cleanQuit = false;
		for (byte b: r) {
			char c = (char)b;
			newLogLine += c;
			if (b == 0x00) {
			    d.ioWrite("log0", newLogLine);
                d.securityLog(newLogLine);
                cleanQuit = true;
				break;
			}
		}
        if (!cleanQuit && d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - log with missing terminator");
	}

    /**
     * The payload holds the event code at byte 1 and a four-byte little-endian index at bytes
     * 2..5, e.g. 07 00 00 00 is reversed to {0,0,0,7} and gives 7. For status events the raw bytes
     * are copied unreversed into request bytes 8..11, so the request carries the index in the same
     * order as the event.
     */
    private void readNumericLog(List<Byte> r) {
	    byte[] uid = new byte[4];
	    uid[0] = r.get(5);
	    uid[1] = r.get(4);
	    uid[2] = r.get(3);
	    uid[3] = r.get(2);
	    long uidLong = byteArrayToLong(uid);
        // Event codes not listed in this chain are ignored without logging.
        if (r.get(1) == 4) { // Input Status Changed
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - numeric log: event code: " + r.get(1) + " for input index: " + uidLong);
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - request - input status - index: " + uidLong);

            // The request is sent right away, and its reply arrives later through run(), which
            // routes it to readInputStatus like any other input status reply.
            this.REQINPUTSTATUS[8] = r.get(2);
            this.REQINPUTSTATUS[9] = r.get(3);
            this.REQINPUTSTATUS[10] = r.get(4);
            this.REQINPUTSTATUS[11] = r.get(5);

            d.sendCommand(this.REQINPUTSTATUS);
        } else if (r.get(1) == 5) { // Trouble Input Status Changed
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - numeric log: event code: " + r.get(1) + " for trouble input index: " + uidLong);
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - request - trouble input status - index: " + uidLong);

            this.REQTROUBLEINPUTSTATUS[8] = r.get(2);
            this.REQTROUBLEINPUTSTATUS[9] = r.get(3);
            this.REQTROUBLEINPUTSTATUS[10] = r.get(4);
            this.REQTROUBLEINPUTSTATUS[11] = r.get(5);

            d.sendCommand(this.REQTROUBLEINPUTSTATUS);
        } else if (r.get(1) == 6) { // Output Status Changed
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - numeric log: event code: " + r.get(1) + " for output index: " + uidLong);
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - request - output status - index: " + uidLong);

            this.REQOUTPUTSTATUS[8] = r.get(2);
            this.REQOUTPUTSTATUS[9] = r.get(3);
            this.REQOUTPUTSTATUS[10] = r.get(4);
            this.REQOUTPUTSTATUS[11] = r.get(5);

            d.sendCommand(this.REQOUTPUTSTATUS);
        } else if (r.get(1) == 8) { // Area Status Changed
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - numeric log: event code: " + r.get(1) + " for area index: " + uidLong);
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - request - area status - index: " + uidLong);

            this.REQAREASTATUS[8] = r.get(2);
            this.REQAREASTATUS[9] = r.get(3);
            this.REQAREASTATUS[10] = r.get(4);
            this.REQAREASTATUS[11] = r.get(5);

            d.sendCommand(this.REQAREASTATUS);
        } else if (r.get(1) == 10) { // Door Status Changed
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - numeric log: event code: " + r.get(1) + " for door index: " + uidLong);
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - request - door status - index: " + uidLong);

            this.REQDOORSTATUS[8] = r.get(2);
            this.REQDOORSTATUS[9] = r.get(3);
            this.REQDOORSTATUS[10] = r.get(4);
            this.REQDOORSTATUS[11] = r.get(5);

            d.sendCommand(this.REQDOORSTATUS);
        } else if (r.get(1) == 15) { // Analog Status Changed
            // Analog events use a wider payload: module index at bytes 6..9 and channel index at
            // bytes 10..13, both little-endian and reversed for byteArrayToLong, then a 16-bit
            // value at bytes 14..15.
            byte[] moduleBytes = new byte[4];
            moduleBytes[0] = r.get(9);
            moduleBytes[1] = r.get(8);
            moduleBytes[2] = r.get(7);
            moduleBytes[3] = r.get(6);
            long moduleIndex = byteArrayToLong(moduleBytes);

            byte[] channelBytes = new byte[4];
            channelBytes[0] = r.get(13);
            channelBytes[1] = r.get(12);
            channelBytes[2] = r.get(11);
            channelBytes[3] = r.get(10);
            long channelIndex = byteArrayToLong(channelBytes);

            // The value bytes are passed in wire order, because byteArrayToLong2 already treats
            // b[0] as the low byte: 0x10, 0x02 gives 0x0210 = 528.
            byte[] valueBytes = new byte[2];
            valueBytes[0] = r.get(14);
            valueBytes[1] = r.get(15);
            long value = byteArrayToLong2(valueBytes);

            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - numeric log: event code: " + r.get(1) + " analog status - module: " + moduleIndex + " - channel: " + channelIndex + " - value: " + value);

            // Analog values go straight to the I/O point, with no request and no GUI update, e.g.
            // module 2, channel 5 writes av.module.2.channel.5.
            d.ioWrite(("av.module." + moduleIndex + ".channel." + channelIndex), String.valueOf(value));
        }
    }

    /**
     * Payload layout: index at bytes 0..3 (little-endian), area state at byte 4, tamper state at
     * byte 5, state flags at byte 6. Every write is keyed by "a" plus the index.
     */
    private void readAreaStatus(List<Byte> r){
        // AREA STATES
	    byte[] uid = new byte[4];
	    // Reversing the wire order feeds byteArrayToLong the most significant byte first: payload
	    // 03 00 00 00 becomes {0,0,0,3} and index 3.
	    uid[0] = r.get(3);
	    uid[1] = r.get(2);
	    uid[2] = r.get(1);
	    uid[3] = r.get(0);
	    long index = byteArrayToLong(uid);

	    // byteArrayToLong returns 0..4294967295, so this test passes for every four-byte index.
	    if (index >= 0) {
            // toHexString drops leading zeros and uses lowercase, so 0x00 is "0", 0x05 is "5" and
            // 0x80 is "80". The string tests below rely on that form. A code with no branch (e.g.
            // 0x06 or 0x85) writes no state at all.
            String areaState = Integer.toHexString(r.get(4) & 0xFF);
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - area status - index: " + index);
            // Only the disarmed and armed states also write the numeric .armed point. The other
            // states leave .armed at whatever value it had before.
            if (areaState.equals("0")) {
                d.ioWrite("a" + index + ".state", "disarmed");
                d.ioWrite("a" + index + ".armed", "0");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "disarmed");
                }
            } else if (areaState.equals("80")) {
                d.ioWrite("a" + index + ".state", "armed");
                d.ioWrite("a" + index + ".armed", "1");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "armed");
                }
            } else if (areaState.equals("1")) {
                d.ioWrite("a" + index + ".state", "inputsopen");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "inputsopen");
                }
            } else if (areaState.equals("2")) {
                d.ioWrite("a" + index + ".state", "trouble");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "trouble");
                }
            } else if (areaState.equals("3")) {
                d.ioWrite("a" + index + ".state", "bypasserror");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "bypasserror");
                }
            } else if (areaState.equals("4")) {
                d.ioWrite("a" + index + ".state", "bypasswarning");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "bypasswarning");
                }
            } else if (areaState.equals("5")) {
                d.ioWrite("a" + index + ".state", "usercountnotzero");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "usercountnotzero");
                }
            } else if (areaState.equals("81")) {
                d.ioWrite("a" + index + ".state", "exitdelay");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "exitdelay");
                }
            } else if (areaState.equals("82")) {
                d.ioWrite("a" + index + ".state", "entrydelay");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "entrydelay");
                }
            } else if (areaState.equals("83")) {
                d.ioWrite("a" + index + ".state", "disarmdelay");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "disarmdelay");
                }
            } else if (areaState.equals("84")) {
                d.ioWrite("a" + index + ".state", "codedelay");
                if (d.gui) {
                    d.uiSet("a" + index + ".state", "value", "codedelay");
                }
            }

            // AREA TAMPER STATUS
            String areaTamperState = Integer.toHexString(r.get(5) & 0xFF);

            // A tamper code with no branch below writes nothing, and the previous tamper state
            // stays in place.
            if (areaTamperState.equals("0")) {
                d.ioWrite("a" + index + ".tamper.state", "disarmed");
                if (d.gui) {
                    d.uiSet("a" + index + ".tamper.state", "value", "disarmed");
                }
            } else if (areaTamperState.equals("1")) {
                d.ioWrite("a" + index + ".tamper.state", "busy");
                if (d.gui) {
                    d.uiSet("a" + index + ".tamper.state", "value", "busy");
                }
            } else if (areaTamperState.equals("80")) {
                d.ioWrite("a" + index + ".tamper.state", "armed");
                if (d.gui) {
                    d.uiSet("a" + index + ".tamper.state", "value", "armed");
                }
            }

            // AREA STATE FLAGS
            String areaStateFlags = String.format("%8s", Integer.toBinaryString(r.get(6) & 0xFF)).replace(' ', '0');
            // The flags byte is padded to eight binary digits, so substring(7, 8) is bit 0 (least
            // significant) and substring(1, 2) is bit 6. Example 0x05 gives "00000101":
            // alarm.activated 1, siren.activated 0, alarms.in.memory 1, all others 0. Bit 7 is not
            // written.
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - area status state flags: " + areaStateFlags);

            d.ioWrite("a" + index + ".state.flags.alarm.activated", areaStateFlags.substring(7, 8));
            d.ioWrite("a" + index + ".state.flags.siren.activated", areaStateFlags.substring(6, 7));
            d.ioWrite("a" + index + ".state.flags.alarms.in.memory", areaStateFlags.substring(5, 6));
            d.ioWrite("a" + index + ".state.flags.remote.armed", areaStateFlags.substring(4, 5));
            d.ioWrite("a" + index + ".state.flags.force.armed", areaStateFlags.substring(3, 4));
            d.ioWrite("a" + index + ".state.flags.instant.armed", areaStateFlags.substring(2, 3));
            d.ioWrite("a" + index + ".state.flags.partial.armed", areaStateFlags.substring(1, 2));

            // Marks area completion for the first loop in run() when whichCase is 0. This works
            // only if the driver requests areas so that the last index arrives after the others.
            if (index == d.areasLastIndex) {
                this.areasLastIndexRead = true;
            }
        } else {
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - area status - index error: " + index);
        }
    }

    /**
     * Payload layout: index at bytes 0..3 (little-endian), eight bytes of text at 4..11, state
     * code at byte 12. Every write is keyed by "o" plus the index.
     */
    private void readOutputStatus(List<Byte> r){
	    byte[] uid = new byte[4];
        uid[0] = r.get(3);
        uid[1] = r.get(2);
        uid[2] = r.get(1);
        uid[3] = r.get(0);
        long index = byteArrayToLong(uid);

        if (index >= 0) {
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - ouput status - index: " + index);
            // Each of the eight bytes is cast to a char as is, padding included, so the .ascii
            // point is always exactly eight chars long.
            String outputAscii = "";
            for (int i = 4; i <= 11; i++) {
                byte b = r.get(i);
                char c = (char) b;
                outputAscii += c;
            }
            d.ioWrite(("o" + index + ".ascii"), outputAscii);

            // Codes 0..4 map to the five state strings; any other code writes no .state. As in the
            // other decoders, the hex string form means 0x0A would be "a", not "10".
            String outputState = Integer.toHexString(r.get(12) & 0xFF);
            if (outputState.equals("0")) {
                d.ioWrite(("o" + index + ".state"), "off");
                if (d.gui) {
                    d.uiSet(("o" + index + ".state"), "value", "off");
                }
            } else if (outputState.equals("1")) {
                d.ioWrite(("o" + index + ".state"), "on");
                if (d.gui) {
                    d.uiSet(("o" + index + ".state"), "value", "on");
                }
            } else if (outputState.equals("2")) {
                d.ioWrite(("o" + index + ".state"), "onpulsed");
                if (d.gui) {
                    d.uiSet(("o" + index + ".state"), "value", "onpulsed");
                }
            } else if (outputState.equals("3")) {
                d.ioWrite(("o" + index + ".state"), "ontimed");
                if (d.gui) {
                    d.uiSet(("o" + index + ".state"), "value", "ontimed");
                }
            } else if (outputState.equals("4")) {
                d.ioWrite(("o" + index + ".state"), "onpulsedtimed");
                if (d.gui) {
                    d.uiSet(("o" + index + ".state"), "value", "onpulsedtimed");
                }
            }

            // Sets the output flag that run() checks for whichCase 2.
            if (index == d.outputsLastIndex) {
                this.outputsLastIndexRead = true;
            }
        } else {
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER - READ - ouput status - index error: " + index);
        }
    }

    /**
     * Same layout as output status, plus a bypass byte at 13. Every write is keyed by "i" plus the
     * index.
     */
    private void readInputStatus(List<Byte> r){
	    byte[] uid = new byte[4];
        uid[0] = r.get(3);
        uid[1] = r.get(2);
        uid[2] = r.get(1);
        uid[3] = r.get(0);
        long index = byteArrayToLong(uid);

        if (index >= 0) {
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - input status - index: " + index);
            String inputAscii = "";
            for (int i = 4; i <= 11; i++) {
                byte b = r.get(i);
                char c = (char) b;
                inputAscii += c;
            }
            d.ioWrite(("i" + index + ".ascii"), inputAscii);

            // Each of the four known states writes .closed, .short and .tamper together, so
            // exactly one of them is "1" afterwards. An unknown code leaves all three unchanged.
            String inputState = Integer.toHexString(r.get(12) & 0xFF);
            if (inputState.equals("0")) {
                d.ioWrite(("i" + index + ".state"), "closed");
                d.ioWrite(("i" + index + ".closed"), "1");
                d.ioWrite(("i" + index + ".short"), "0");
                d.ioWrite(("i" + index + ".tamper"), "0");
                if (d.gui) {
                    d.uiSet(("i" + index + ".state"), "value", "closed");
                }
            } else if (inputState.equals("1")) {
                d.ioWrite(("i" + index + ".state"), "open");
                d.ioWrite(("i" + index + ".closed"), "0");
                d.ioWrite(("i" + index + ".short"), "0");
                d.ioWrite(("i" + index + ".tamper"), "0");
                if (d.gui) {
                    d.uiSet(("i" + index + ".state"), "value", "open");
                }
            } else if (inputState.equals("2")) {
                d.ioWrite(("i" + index + ".state"), "short");
                d.ioWrite(("i" + index + ".short"), "1");
                d.ioWrite(("i" + index + ".tamper"), "0");
                d.ioWrite(("i" + index + ".closed"), "0");
                if (d.gui) {
                    d.uiSet(("i" + index + ".state"), "value", "short");
                }
            } else if (inputState.equals("3")) {
                d.ioWrite(("i" + index + ".state"), "tamper");
                d.ioWrite(("i" + index + ".short"), "0");
                d.ioWrite(("i" + index + ".tamper"), "1");
                d.ioWrite(("i" + index + ".closed"), "0");
                if (d.gui) {
                    d.uiSet(("i" + index + ".state"), "value", "tamper");
                }
            }

            // Padded to eight binary digits so that substring(7, 8) is bit 0. Example 0x06 gives
            // "00000110": bypassed 0, bypasslatched 1, sirenlockout 1. Bits 3..7 are not written.
            String inputBypassState = String.format("%8s", Integer.toBinaryString(r.get(13) & 0xFF)).replace(' ', '0');

            d.ioWrite(("i" + index + ".bypass.state.bypassed"), inputBypassState.substring(7, 8));
            d.ioWrite(("i" + index + ".bypass.state.bypasslatched"), inputBypassState.substring(6, 7));
            d.ioWrite(("i" + index + ".bypass.state.sirenlockout"), inputBypassState.substring(5, 6));

            // Sets the input flag that run() checks for whichCase 1.
            if (index == d.inputsLastIndex) {
                this.inputsLastIndexRead = true;
            }
        } else {
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - input status - index error: " + index);
        }
    }

    /**
     * Payload layout: index at bytes 0..3 (little-endian), lock state at byte 4, door position at
     * byte 5. Every write is keyed by "d" plus the index.
     */
    private void readDoorStatus(List<Byte> r){
	    byte[] uid = new byte[4];
        uid[0] = r.get(3);
        uid[1] = r.get(2);
        uid[2] = r.get(1);
        uid[3] = r.get(0);
        long index = byteArrayToLong(uid);

        if (index >= 0) {
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - door status - index: " + index);

            /*Locked: 0 [0x00]
            Unlocked by user access: 1 [0x01]
            Unlocked by schedule: 2 [0x02]
            Unlocked by user timed: 3 [0x03]
            Unlocked by user and latched: 4 [0x04]
            Unlocked by REX: 5 [0x05]
            Unlocked by REN: 6 [0x06]
            Unlocked by keypad menu: 7 [0x07]
            Unlocked by area: 8 [0x08]
            Unlocked by fire alarm: 9 [0x09]*/
            String doorLockState = Integer.toHexString(r.get(4) & 0xFF);
            // Only code 0 sets .locked to "1"; codes 1..9 all set it to "0". A code above 9 writes
            // neither .lock.state nor .locked.
            if (doorLockState.equals("0")) {
                d.ioWrite(("d" + index + ".lock.state"), "locked");
                d.ioWrite(("d" + index + ".locked"), "1");
                if (d.gui) {
                    d.uiSet(("d" + index + ".lock.state"), "value", "locked");
                }
            } else if (doorLockState.equals("1")) {
                d.ioWrite(("d" + index + ".lock.state"), "unlockedbyuseraccess");
                d.ioWrite(("d" + index + ".locked"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".lock.state"), "value", "unlockedbyuseraccess");
                }
            } else if (doorLockState.equals("2")) {
                d.ioWrite(("d" + index + ".lock.state"), "unlockedbyschedule");
                d.ioWrite(("d" + index + ".locked"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".lock.state"), "value", "unlockedbyschedule");
                }
            } else if (doorLockState.equals("3")) {
                d.ioWrite(("d" + index + ".lock.state"), "unlockedbyusertimed");
                d.ioWrite(("d" + index + ".locked"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".lock.state"), "value", "unlockedbyusertimed");
                }
            } else if (doorLockState.equals("4")) {
                d.ioWrite(("d" + index + ".lock.state"), "unlockedbyandlatched");
                d.ioWrite(("d" + index + ".locked"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".lock.state"), "value", "unlockedbyandlatched");
                }
            } else if (doorLockState.equals("5")) {
                d.ioWrite(("d" + index + ".lock.state"), "unlockedbyrex");
                d.ioWrite(("d" + index + ".locked"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".lock.state"), "value", "unlockedbyrex");
                }
            } else if (doorLockState.equals("6")) {
                d.ioWrite(("d" + index + ".lock.state"), "unlockedbyren");
                d.ioWrite(("d" + index + ".locked"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".lock.state"), "value", "unlockedbyren");
                }
            } else if (doorLockState.equals("7")) {
                d.ioWrite(("d" + index + ".lock.state"), "unlockedbykeypadmenu");
                d.ioWrite(("d" + index + ".locked"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".lock.state"), "value", "unlockedbykeypadmenu");
                }
            } else if (doorLockState.equals("8")) {
                d.ioWrite(("d" + index + ".lock.state"), "unlockedbyarea");
                d.ioWrite(("d" + index + ".locked"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".lock.state"), "value", "unlockedbyarea");
                }
            } else if (doorLockState.equals("9")) {
                d.ioWrite(("d" + index + ".lock.state"), "unlockedbyfirealarm");
                d.ioWrite(("d" + index + ".locked"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".lock.state"), "value", "unlockedbyfirealarm");
                }
            }

            /*Closed: 0 [0x00]
            Open: 1 [0x01]
            Openalert: 2 [0x02]
            Leftopen: 3 [0x03]
            Forcedopen: 4 [0x04]*/
            String doorState = Integer.toHexString(r.get(5) & 0xFF);
            // .closed is "1" only for code 0. Codes 1..4 all set it to "0", and any other code
            // leaves both points unchanged.
            if (doorState.equals("0")) {
                d.ioWrite(("d" + index + ".state"), "closed");
                d.ioWrite(("d" + index + ".closed"), "1");
                if (d.gui) {
                    d.uiSet(("d" + index + ".state"), "value", "closed");
                }
            } else if (doorState.equals("1")) {
                d.ioWrite(("d" + index + ".state"), "open");
                d.ioWrite(("d" + index + ".closed"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".state"), "value", "open");
                }
            } else if (doorState.equals("2")) {
                d.ioWrite(("d" + index + ".state"), "openalert");
                d.ioWrite(("d" + index + ".closed"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".state"), "value", "openalert");
                }
            } else if (doorState.equals("3")) {
                d.ioWrite(("d" + index + ".state"), "leftopen");
                d.ioWrite(("d" + index + ".closed"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".state"), "value", "leftopen");
                }
            } else if (doorState.equals("4")) {
                d.ioWrite(("d" + index + ".state"), "forcedopen");
                d.ioWrite(("d" + index + ".closed"), "0");
                if (d.gui) {
                    d.uiSet(("d" + index + ".state"), "value", "forcedopen");
                }
            }

            // Sets the door flag that run() checks for whichCase 3.
            if (index == d.doorsLastIndex) {
                this.doorsLastIndexRead = true;
            }
        } else {
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - door status - index error: " + index);
        }
    }

    /**
     * Same byte layout and bit handling as readInputStatus, but written under the "ti" prefix and
     * tied to the trouble-input last index.
     */
    private void readTroubleInputStatus(List<Byte> r) {
        byte[] uid = new byte[4];
        uid[0] = r.get(3);
        uid[1] = r.get(2);
        uid[2] = r.get(1);
        uid[3] = r.get(0);
        long index = byteArrayToLong(uid);

        if (index >= 0) {
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - trouble input status - index: " + index);
            String troubleInputAscii = "";
            for (int i = 4; i <= 11; i++) {
                byte b = r.get(i);
                char c = (char) b;
                troubleInputAscii += c;
            }
            d.ioWrite(("ti" + index + ".ascii"), troubleInputAscii);

            // Known states 0..3 write .closed, .short and .tamper together, so exactly one is "1".
            // Any other code leaves all three as they were.
            String troubleInputState = Integer.toHexString(r.get(12) & 0xFF);
            if (troubleInputState.equals("0")) {
                d.ioWrite(("ti" + index + ".state"), "closed");
                d.ioWrite(("ti" + index + ".closed"), "1");
                d.ioWrite(("ti" + index + ".short"), "0");
                d.ioWrite(("ti" + index + ".tamper"), "0");
                if (d.gui) {
                    d.uiSet(("ti" + index + ".state"), "value", "closed");
                }
            } else if (troubleInputState.equals("1")) {
                d.ioWrite(("ti" + index + ".state"), "open");
                d.ioWrite(("ti" + index + ".closed"), "0");
                d.ioWrite(("ti" + index + ".short"), "0");
                d.ioWrite(("ti" + index + ".tamper"), "0");
                if (d.gui) {
                    d.uiSet(("ti" + index + ".state"), "value", "open");
                }
            } else if (troubleInputState.equals("2")) {
                d.ioWrite(("ti" + index + ".state"), "short");
                d.ioWrite(("ti" + index + ".closed"), "0");
                d.ioWrite(("ti" + index + ".short"), "1");
                d.ioWrite(("ti" + index + ".tamper"), "0");
                if (d.gui) {
                    d.uiSet(("ti" + index + ".state"), "value", "short");
                }
            } else if (troubleInputState.equals("3")) {
                d.ioWrite(("ti" + index + ".state"), "tamper");
                d.ioWrite(("ti" + index + ".closed"), "0");
                d.ioWrite(("ti" + index + ".short"), "0");
                d.ioWrite(("ti" + index + ".tamper"), "1");
                if (d.gui) {
                    d.uiSet(("ti" + index + ".state"), "value", "tamper");
                }
            }

            // Bit 0 is bypassed, bit 1 bypasslatched, bit 2 sirenlockout, read from the
            // zero-padded eight-digit binary string.
            String troubleInputBypassState = String.format("%8s", Integer.toBinaryString(r.get(13) & 0xFF)).replace(' ', '0');

            d.ioWrite(("ti" + index + ".bypass.state.bypassed"), troubleInputBypassState.substring(7, 8));
            d.ioWrite(("ti" + index + ".bypass.state.bypasslatched"), troubleInputBypassState.substring(6, 7));
            d.ioWrite(("ti" + index + ".bypass.state.sirenlockout"), troubleInputBypassState.substring(5, 6));

            // Sets the trouble-input flag that run() checks for whichCase 4.
            if (index == d.troubleInputsLastIndex) {
                this.troubleInputsLastIndexRead = true;
            }
        } else {
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - trouble input status - index error: " + index);
        }
    }

    /**
     * Payload layout: index at bytes 0..3 (little-endian), 16-bit value at bytes 4..5. This
     * decoder sets no first-loop flag.
     */
    private void readVariableStatus(List<Byte> r){
        byte[] uid = new byte[4];
        uid[0] = r.get(3);
        uid[1] = r.get(2);
        uid[2] = r.get(1);
        uid[3] = r.get(0);
        long index = byteArrayToLong(uid);

        // The index test only guards the verbose log; the value below is written in every case.
        if (index >= 0) {
            if (d.isVerboseLog()) d.messageLog(d.name + " - LISTENER READ - variable status - index: " + index);
        }

        // Bytes 4 and 5 form an unsigned little-endian value in 0..65535: 0x34, 0x12 gives 0x1234
        // = 4660. The masks stop a byte of 0x80 or more from turning negative.
        int val = (r.get(5) & 0xFF) << 8 | r.get(4) & 0xFF;

        String valS = String.valueOf(val);

        // Written as a decimal string, e.g. v7.value = "4660".
        d.ioWrite(("v" + index + ".value"), valS);
    }

    // big-endian: b[0] is the most significant byte
    private long byteArrayToLong(byte[] b){
        // Each byte is masked to 0..255 before shifting, so the result is always 0..4294967295,
        // never negative. Example {0x00, 0x00, 0x01, 0x02} gives 258. Callers reverse the
        // little-endian wire bytes before calling.
        long currentLong = ((long)(b[0] & 0xff) << 24) |
                           ((long)(b[1] & 0xff) << 16) |
                           ((long)(b[2] & 0xff) << 8) |
                           ((long)(b[3] & 0xff) << 0);
        return currentLong;
    }

    // little-endian: b[0] is the least significant byte
    private long byteArrayToLong2(byte[] b){
        // Result is 0..65535. Example {0x10, 0x02} gives 0x0210 = 528. Callers pass the wire bytes
        // in their received order.
        long currentLong = ((long)(b[1] & 0xff) << 8) |
                           ((long)(b[0] & 0xff) << 0);
        return currentLong;
    }
}
