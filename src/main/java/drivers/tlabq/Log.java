/*
 * Turns a raw integer event record into readable text. Entry 0 picks the event type, entry 1 the
 * device type, entries 2 and 3 an index and a user or flag, entries 4 to 7 per-area group bitmaps,
 * and entries 10 to 15 the timestamp. decodeLogMessage and bitmapGroups build the message, and
 * getTime builds the time. readMostRecentLog and writeMostRecentLog convert a record to and from a
 * line of comma-separated decimal numbers, so a record written by one can be read back by the
 * other.
 */
package drivers.tlabq;

public class Log {
		   
   /**
    * Raw record entries. Methods read fixed positions, so getTime needs at least sixteen entries
    * and bitmapGroups at least eight.
    */
   private int[] l;
   
   public Log(int[] log) {
	   // Keeps the given array itself, so later changes to that array show up in this Log.
	   l = log;
   }
   
   @Override
   public boolean equals(Object obj) {
	   Log o = (Log) obj;
	   // Walks only this log's own entries and returns false at the first position whose values
	   // differ.
	   for (int i = 0; i < l.length; i++) {
		   if (l[i] != o.l[i]) {
			   return false;
		   }
	   }
	   return true;
   }
   
   public String decodeLogMessage() {
   	String s = "";
	   // The event code is matched as lowercase hex text, so decimal 10 becomes "a" (flooding) and
	   // decimal 16 becomes "10" (low battery). A code with no branch leaves the text empty but
	   // still goes through the detail steps below.
	   String tmp = Integer.toHexString(l[0]);	   
	   if (tmp.equals("0")) {
	   	s += "armed";
	   } else if (tmp.equals("1")) {
	   	s += "disarmed";
      } else if (tmp.equals("2")) {
   		s += "alarm";
		} else if (tmp.equals("3")) {
		   s += "pre-alarm";
		} else if (tmp.equals("4")) {
		   s += "tamper";
		} else if (tmp.equals("5")) {
		   s += "theft";
		} else if (tmp.equals("6")) {
		   s += "technical event";
		} else if (tmp.equals("7")) {
		   s += "technical fault";
		} else if (tmp.equals("8")) {
		   s += "fire";
		} else if (tmp.equals("9")) {
		   s += "med emergency";
		} else if (tmp.equals("a")) {
			s += "flooding";
		} else if (tmp.equals("b")) {
		   s += "coertion";
		} else if (tmp.equals("c")) {
		   s += "radio interference";
		} else if (tmp.equals("d")) {
		   s += "radio-device supervision";
  	   } else if (tmp.equals("f")) {
		   s += "no power";
		} else if (tmp.equals("10")) {
		   s += "low battery";
		} else if (tmp.equals("11")) {
		   s += "service";
		} else if (tmp.equals("12")) {
		   s += "PSTN fault";
  		} else if (tmp.equals("13")) {
		   s += "GSM fault";
		} else if (tmp.equals("14")) {
		   s += "GSM no credit";
		} else if (tmp.equals("15")) {
		   s += "radio-freq med emergency";
  		} else if (tmp.equals("16")) {
		   s += "radio-freq theft";
		} else if (tmp.equals("17")) {
		   s += "radio hooter fault";
		} else if (tmp.equals("18")) {
		   s += "remote access";
 		} else if (tmp.equals("19")) {
		   s += "keyboard fault";
		} else if (tmp.equals("1a")) {
		   s += "device tamper";
		} else if (tmp.equals("1b")) {
		   s += "";
 		} else if (tmp.equals("1c")) {
		   s += "blinded zone";
  		} else if (tmp.equals("1d")) {
		   s += "cloud user login";
  		} else if (tmp.equals("e0")) {
		   s += "system restart";
  		} else if (tmp.equals("ff")) {
		   return s;
		}
	   
	   // Entry 1 names the device the same way, as hex text. An unknown device code leaves dev
	   // empty.
	   String devTmp = Integer.toHexString(l[1]);
	   String dev = "";
	   if (devTmp.equals("1")) {
		   dev = "keyboard";
	   } else if (devTmp.equals("2")) {
		   dev = "zone";
	   } else if (devTmp.equals("3")) {
		   dev = "expansion";
	   } else if (devTmp.equals("4")) {
		   dev = "inserter";
	   } else if (devTmp.equals("5")) {
		   dev = "key zone";
	   } else if (devTmp.equals("6")) {
		   dev = "timer";
	   } else if (devTmp.equals("7")) {
		   dev = "sms";
	   } else if (devTmp.equals("8")) {
		   dev = "remote user";
	   } else if (devTmp.equals("9")) {
		   dev = "radio command";
	   } else if (devTmp.equals("a")) {
		   dev = "radio hooter";
	   } else if (devTmp.equals("b")) {
		   dev = "battery charger";
	   } else if (devTmp.equals("c")) {
		   dev = "PSTN or GSM phone";
	   } else if (devTmp.equals("d")) {
		   dev = "radiobus";
	   } else if (devTmp.equals("fe")) {
		   dev = "system";
	   }
	   // Zone-type events append the zone from entry 2 shown one-based, so entry 2 = 0 prints
	   // "zone 1". Entry 3 = 1 adds the external-contact note.
	   if (tmp.equals("2") || tmp.equals("3") || tmp.equals("4")
			   || tmp.equals("5") || tmp.equals("6") || tmp.equals("7") || tmp.equals("8")
			   || tmp.equals("9") || tmp.equals("a") || tmp.equals("1c")) {
		   s += " - zone " + (l[2] + 1);
		   if (l[3] == 1) {
			   s += " - external contact";
		   }
	   } else if (tmp.equals("0") || tmp.equals("1")) {
		   // Arming and disarming name the device. For a keyboard or inserter, entry 3 = 255 means
		   // quick arming or disarming, and any other value is a one-based user. For example,
		   // {0,1,2,255,...} gives "armed - keyboard 3 - quick arming" followed by any area
		   // groups.
		   s += " - " + dev;
		   if (devTmp.equals("1") || devTmp.equals("4")) {
			   s += " " + (l[2] + 1);
			   if ((l[3] == 255) && tmp.equals("0")) {
				   s += " - quick arming";
			   } else if ((l[3] == 255) && tmp.equals("1")) {
				   s += " - quick disarming";
			   } else {
				   s += " - user " + (l[3] + 1);
			   }
			   s += bitmapGroups();
		   } else if ((devTmp.equals("6")) || (devTmp.equals("5")) || (devTmp.equals("9"))) {
			   s += " " + (l[2] + 1);
			   s += bitmapGroups();
		   } else if (devTmp.equals("8")) {
			   s += bitmapGroups();
		   } else if (devTmp.equals("c")) {
			   s += " - user " + (l[3] + 1);
			   s += bitmapGroups();
		   }
	   } else  if (tmp.equals("15") || tmp.equals("16")) {
		   s += " - " + (l[2] + 1);
	   } else if (tmp.equals("1a") || tmp.equals("10")) {
		   s += " - " + dev;
		   // A system device (code "fe") carries no index, so none is appended.
		   if (!devTmp.equals("fe")) {
			   s += " " + (l[2] + 1);
		   }
	   } else if (tmp.equals("17")) {
		   s += " " + (l[2] + 1);
		} else if (tmp.equals("f")) {
			s += " - " + dev;
			if (devTmp.equals("b")) {
			   s += " " + (l[2] + 1);
			}
		} else if (tmp.equals("b")) {
			s += " - user " + (l[3] + 1);
	   } else if (tmp.equals("11")) {
		   // For service events, entry 1 is read as a raw start/stop flag rather than as a device
		   // code. Entry 2 picks a local user (0) or a remote user (anything else).
		   if (l[1] == 0) {
			  s += " - stop maintenance";
		   } else {
			   s += " - start maintenance";
		   }
			if (l[2] == 0) {
				s += " - local user " + (l[3] + 1);
			} else {
				s += " - remote user";
			}
	   } else if (tmp.equals("d")) {
		   s += " - zone " + (l[2] + 1);
	   } else if (tmp.equals("19")) {
		   s += " - keyboard " + (l[2] + 1);
	   } else if (tmp.equals("18")) {
		   // Remote access prints entries 3 to 6 as four dot-separated decimal numbers.
		   s += " - " + l[3] + "." + l[4] + "." + l[5] + "." + l[6];
	   } else if (tmp.equals("1d")) {
		   s += " - user " + (l[3] + 1);
	   }
	   return s;
   }
   
   /**
    * Appends one part per area whose bitmap in entries 4 to 7 is non-zero. Areas with zero are
    * left out, so all-zero entries give an empty string.
    */
   public String bitmapGroups() {
   	String s = "";
   	if (l[4] != 0) {
   		s += " - area 1" + " - groups: " + decodeBitmapGroups(l[4]);
   	}
   	if (l[5] != 0) {
   		s += " - area 2" + " - groups: " + decodeBitmapGroups(l[5]);
   	}
   	if (l[6] != 0) {
   		s += " - area 3" + " - groups: " + decodeBitmapGroups(l[6]);
   	}
   	if (l[7] != 0) {
   		s += " - area 4" + " - groups: " + decodeBitmapGroups(l[7]);
   	}
   	return s;
   }

   public static String decodeBitmapGroups(int bitmap) {
   	String res = ""; 
   	// Pads the binary text to four digits so the checks below read four fixed positions. For a
   	// value up to 15, the lowest bit is A and the highest is D: 5 -> "101" -> "0101" -> "A,C", and
   	// 0 -> "0000" -> empty text.
   	String s = Integer.toBinaryString(bitmap);
       switch(Integer.toBinaryString(bitmap).length()) {
           case 1: s = "000" + s;
           	break;
           case 2: s = "00" + s;
        	   	break;
           case 3: s = "0" + s;
        	   	break;
       }
       if (s.charAt(3) == '1') res += ",A";
       if (s.charAt(2) == '1') res += ",B";
       if (s.charAt(1) == '1') res += ",C";
       if (s.charAt(0) == '1') res += ",D";
       // Each match is prefixed with a comma, so the first character is dropped to leave a plain
       // comma-separated list.
       if (res.length() != 0) {
       	res = res.substring(1);
       } else {
       	res = "";
       }
       return res;
   }
   
   public String getTime() {
	   int h = l[10];
       int min = l[11];
       int d = l[12];
       int mon = l[13];
       int yl = l[14];
       int yh = l[15];
       // The year is stored as a low and a high byte, e.g. yh = 1 and yl = 2 give 258.
       int y = yh*256 + yl;
       String s = "";
       // Day, month, hour and minute are zero-padded to two digits, giving day/month/year
       // hours:minutes, e.g. d = 5 and mon = 3 start the text with "05/03/".
       if (d < 10) s += "0";
       s += d + "/";
       if (mon < 10) s += "0";
       s += mon + "/" + y + " ";
       if (h < 10) s += "0";
       s += h + ":";
       if (min < 10) s += "0";
       s += min;       
       return s;
   }
   
   public static Log readMostRecentLog(String textFromFile) {
   	// Null or empty text yields null instead of a Log.
   	if (textFromFile == null || textFromFile.isEmpty()) {
   		return null;
   	}
   	try {
           // Each comma-separated piece must parse as a decimal int. Any failure, such as a blank
           // piece or surrounding spaces, is caught and returns null.
           String[] temp = textFromFile.split(",");
           int[] mrlog = new int[temp.length];
           for (int i = 0; i < temp.length; i++) {
               mrlog[i] = Integer.parseInt(temp[i]);
           }
           return new Log(mrlog);
       } catch (Exception e) {
           return null;
       }
   }
   
   //converting from int array to string
   public String writeMostRecentLog() {
   	// Writes ",v" for every entry and then drops the leading comma, e.g. {1,2,3} -> "1,2,3". An
   	// empty record gives empty text.
   	StringBuilder s = new StringBuilder();
   	for (int i = 0; i < l.length; i++) {
           s.append("," + l[i]);
       }
       if (s.length() > 0) {
           return s.substring(1);
       } else {
           return "";
       }
   }

}
