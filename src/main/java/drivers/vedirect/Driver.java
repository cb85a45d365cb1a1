/*
 * Reads a device's text telemetry from a serial port and publishes each field as an I/O value and,
 * when the UI is on, as a formatted UI value. init must run first: it stores the port name and gui
 * flag and probes the port. Each loop call then reads one whole block byte by byte through a small
 * state machine, and publishes the fields only when the byte sum checks out. end marks the driver
 * offline and clears the UI, and the online flag carried across loop calls makes "online" get
 * written once after init.
 */
package drivers.vedirect;

import com.raldabex.driverBase;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class Driver extends driverBase
   {
   /**
    * Port name from the "comm" setting, used by every readCommBytes call in init and loop.
    */
   private String comm = null;
   /**
    * Defaults to true, so UI updates happen unless the "gui" setting turns them off.
    */
   private boolean gui = true;
   /**
    * Records whether "online" has been written, so loop writes it only on the first finished block
    * after init.
    */
   private boolean online = false;

   public boolean init(String name, HashMap<String,String> config)
      {
      super.init(name);

      // Get configuration values.

      comm = config.get("comm");
      // Without a port setting the driver cannot read anything, so init fails.
      if (comm == null)
         {
         return false;
         }
      
      String s = config.get("gui");
      if (s != null)
         {
         // Boolean.parseBoolean yields true only for "true" in any letter case, so any other text
         // turns the UI off.
         gui = Boolean.parseBoolean(s);
         }

      // Clear the UI.
      
      if (gui)
         {
         uiClear();
         }

      // Set status.

      ioWrite("status","offline");
      // Status starts offline and switches to online only once loop finishes a block.
      online = false;

      // See if we can read the port.

      if (readCommBytes(comm,0) == null)
         {
         // A zero-length read serves as a probe; a null result means the port cannot be read, and
         // init fails.
         return false;
         }

      return true;
      }

   public boolean loop()
      {
      // fsm states: 0 waits for \r, 1 waits for \n, 2 collects a field name up to a tab, and 3
      // collects its value up to \r.
      int fsm = 0;
      StringBuffer name_sb = new StringBuffer();
      StringBuffer value_sb = new StringBuffer();
      String name = null;
      boolean done = false;
      // Holds the fields of this one block. A new table is made per call, so a block that fails
      // part-way publishes nothing, and a repeated name keeps its last value.
      Hashtable<String,String> block = new Hashtable<String,String>();
      int checksum = 0;

      try
         {
         // Read from the port one byte at a time. We keep looping until a read fails
         // or until the end of the block is reached (the "Checksum" item).

         for(;;)
            {
            byte[] b = readCommBytes(comm,1);
            if (b == null || b.length != 1)
               {
               return false;
               }
            // Every byte read in this call goes into a running sum mod 256, including any bytes
            // before the first \r and the final checksum byte. The block is published only if this
            // sum comes out 0.
            checksum = (checksum+(b[0] & 0xff)) % 256;
            switch(fsm)
               {
            case 0: // wait for the \r\n pair that precedes a field
               if (b[0] == '\r')
                  {
                  fsm = 1;
                  }
               break;
            case 1:
               // Any byte other than \n keeps the machine waiting in this state.
               if (b[0] == '\n')
                  {
                  fsm = 2;
                  name_sb = new StringBuffer();
                  }
               break;
            case 2: // read the name portion until we reach a tab
               if (b[0] == '\t')
                  {
                  if (name_sb.length() > 0)
                     {
                     fsm = 3;
                     // Names are lowercased, so uiWrite and uiClear match keys such as "v" or
                     // "soc".
                     name = name_sb.toString().toLowerCase();
                     value_sb = new StringBuffer();
                     // The "checksum" field is the last one: the byte right after its tab is the
                     // checksum byte and ends the block.
                     done = name.equals("checksum");
                     }
                  else
                     {
                     // A tab with no name before it ends this call with false.
                     return false;
                     }
                  }
               else
                  {
                  name_sb.append((char)b[0]);
                  }
               break;
            case 3: // read the value until \r, or handle the checksum byte that ends the block
               if (done)
                  {
                  // The checksum byte was already added above, so a sum of 0 means the block
                  // matched. Otherwise the fields are dropped, but the call still marks the driver
                  // online and returns true.
                  if (checksum == 0)
                     {
                     // A Hashtable gives no set key order, so fields are published in no fixed
                     // order.
                     Enumeration<String> e = block.keys();
                     for(; e.hasMoreElements();)
                        {
                        String k = e.nextElement();
                        String v = block.get(k);
                        ioWrite(k,v);
                        if (gui)
                           {
                           uiWrite(k,v);
                           }
                        }
                     }
                  if (!online)
                     {
                     online = true;
                     ioWrite("status","online");
                     }
                  return true;
                  }
               else if (b[0] == '\r')
                  {
                  if (value_sb.length() > 0)
                     {
                     // A value ends at \r, after which state 1 expects \n before the next name. An
                     // empty value ends the call with false.
                     fsm = 1;
                     block.put(name,value_sb.toString());
                     }
                  else
                     {
                     return false;
                     }
                  }
               else
                  {
                  value_sb.append((char)b[0]);
                  }
               break;
               }
            }
         }
      catch(Exception e)
         {
         // Any exception while reading counts as a failed loop.
         return false;
         }
      }

   /**
    * Writes offline status and clears the UI when gui is on, and always returns true.
    */
   public boolean end()
      {
      // Set status.

      ioWrite("status","offline");
      
      // Clear the UI.

      if (gui)
         {
         uiClear();
         }
      
      return true;
      }

   /**
    * Formats a raw field for the UI by its name. Fields divided by 1000 get two decimals, e.g.
    * "12340" -> "12.34 V", and fields divided by 10 get one decimal, e.g. "125" -> "12.5 %". Names
    * without a branch are not shown.
    */
   private void uiWrite(String name, String value)
      {
      // Parse errors are swallowed, which leaves that UI field unchanged.
      try
         {
         if (name.equals("v"))
            {
            uiSet(name,"value",new DecimalFormat("0.00").format(Double.parseDouble(value)/1000.)+" V");
            }
         else if (name.equals("vs"))
            {
            uiSet(name,"value",new DecimalFormat("0.00").format(Double.parseDouble(value)/1000.)+" V");
            }
         else if (name.equals("vm"))
            {
            uiSet(name,"value",new DecimalFormat("0.00").format(Double.parseDouble(value)/1000.)+" V");
            }
         else if (name.equals("dm"))
            {
            uiSet(name,"value",new DecimalFormat("0.0").format(Double.parseDouble(value)/10.)+" %");
            }
         else if (name.equals("vpv"))
            {
            uiSet(name,"value",new DecimalFormat("0.00").format(Double.parseDouble(value)/1000.)+" V");
            }
         else if (name.equals("ppv"))
            {
            uiSet(name,"value",value+" W");
            }
         else if (name.equals("i"))
            {
            uiSet(name,"value",new DecimalFormat("0.00").format(Double.parseDouble(value)/1000.)+" A");
            }
         else if (name.equals("t"))
            {
            // "---" passes through unchanged here and in the ce, soc, ttg and h9 branches, which
            // check for it before parsing.
            uiSet(name,"value",value.equals("---")?value:(value+" C"));
            }
         else if (name.equals("p"))
            {
            uiSet(name,"value",value+" W");
            }
         else if (name.equals("ce"))
            {
            if (value.equals("---"))
               {
               uiSet(name,"value",value);
               }
            else
               {
               uiSet(name,"value",new DecimalFormat("0.00").format(Double.parseDouble(value)/1000.)+" Ah");
               }
            }
         else if (name.equals("soc"))
            {
            if (value.equals("---"))
               {
               uiSet(name,"value",value);
               }
            else
               {
               uiSet(name,"value",new DecimalFormat("0.0").format(Double.parseDouble(value)/10.)+" %");
               }
            }
         else if (name.equals("ttg"))
            {
            if (value.equals("---"))
               {
               uiSet(name,"value",value);
               }
            else
               {
               // The value is read as minutes: -1 shows "INF", and anything else shows hours and
               // two-digit minutes, e.g. 135 -> "2:15 h".
               int i = Integer.parseInt(value);
               if (i == -1)
                  {
                  uiSet(name,"value","INF");
                  }
               else
                  {
                  int h = i/60;
                  int m = i%60;
                  uiSet(name,"value",h+":"+new DecimalFormat("00").format(m)+" h");
                  }
               }
            }
         else if (name.equals("h1"))
            {
            // The int cast drops the fraction, e.g. "12345" -> "12 Ah".
            uiSet(name,"value",((int)(Double.parseDouble(value)/1000.))+" Ah");
            }
         else if (name.equals("h2"))
            {
            uiSet(name,"value",((int)(Double.parseDouble(value)/1000.))+" Ah");
            }
         else if (name.equals("h3"))
            {
            uiSet(name,"value",((int)(Double.parseDouble(value)/1000.))+" Ah");
            }
         else if (name.equals("h4"))
            {
            uiSet(name,"value",value);
            }
         else if (name.equals("h5"))
            {
            uiSet(name,"value",value);
            }
         else if (name.equals("h6"))
            {
            uiSet(name,"value",((int)(Double.parseDouble(value)/1000.))+" Ah");
            }
         else if (name.equals("h7"))
            {
            uiSet(name,"value",new DecimalFormat("0.00").format(Double.parseDouble(value)/1000.)+" V");
            }
         else if (name.equals("h8"))
            {
            uiSet(name,"value",new DecimalFormat("0.00").format(Double.parseDouble(value)/1000.)+" V");
            }
         else if (name.equals("h9"))
            {
            if (value.equals("---"))
               {
               uiSet(name,"value",value);
               }
            else
               {
               // Divides by 60 once before splitting into hours and minutes, e.g. 7500 -> 125 ->
               // "2:05 h".
               int i = Integer.parseInt(value)/60;
               int h = i/60;
               int m = i%60;
               uiSet(name,"value",h+":"+new DecimalFormat("00").format(m)+" h");
               }
            }
         }
      catch(Exception e)
         {

         }
      }

   private void uiClear()
      {
      // Uses the same names as the branches in uiWrite. A field added there must be added here
      // too, or it will not be blanked on init and end.
      String[] names =
         {
         "v",
         "vs",
         "vm",
         "dm",
         "vpv",
         "ppv",
         "i",
         "t",
         "p",
         "ce",
         "soc",
         "ttg",
         "h1",
         "h2",
         "h3",
         "h4",
         "h5",
         "h6",
         "h7",
         "h8",
         "h9"
         };
      for(int i = 0; i < names.length; i++)
         {
         uiSet(names[i],"value","");
         }
      }
   }
