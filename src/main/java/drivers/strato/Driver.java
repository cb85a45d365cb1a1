/*
 * Runs a board driver that monitors and controls watchdog, shutdown, buzzer or LED, battery,
 * button, relay, backlight and temperature signals through Linux sysfs. init picks one of two back
 * ends. When the kernel module's sysfs directory exists, it registers the readable attribute files
 * that scanDirectory finds; otherwise it exports and configures fixed GPIO lines chosen by the
 * hardware version. loop then runs about every 200 ms, reading inputs, passing changed values to
 * ioWrite, enforcing the configured watchdog mode and timing the battery alarm and the
 * power-failure shutdown. command applies requests from outside, while readFile and sysFsWrite
 * keep the cached fields in step with the kernel attributes.
 */
package drivers.strato;

import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps mutable per-instance state shared by loop, command, hearbeat and dualSdSyncWriteStatus.
 * watchdogControlSemaphore guards the watchdog section of loop against the shutdown sequence in
 * command.
 */
public class Driver extends driverBase
{

   public static final int DEFAULTSOCKETPORT = 0;
   
   public static final int COMMANDSQUEUESIZE = 256;
   
   public static final boolean SHUTDOWNWHENSLAVE = false;


   private static final long LOOP_INTERVAL_MILLIS = 200;   // 5 Hz

   private static final long BATTERY_ALARM_INTERVAL_MILLIS = 10000;   // 10 s
   private static final long TEMPERATURE_INTERVAL_MILLIS = 4000;   // 4 s

   private static final int WATCHDOG_TIMEOUT_SHORT_SECONDS = 60;   // 60 s default
   private static final int WATCHDOG_TIMEOUT_LONG_SECONDS = 3600;   // 3600 s kernel module mode

   /**
    * The presence of this directory at init switches the driver to kernel-module mode. Every
    * attribute path is relative to it, and readFile strips its absolute path to build dotted
    * names.
    */
   private static final File sysfs = new File("/sys/devices/virtual/stratopi");
   /**
    * When present, loop reads fan temperatures, and the fan threshold commands read and write
    * files below it.
    */
   private static final File sysfsFan = new File("/sys/devices/virtual/stratopifan");


   /**
    * Copy of the name given to init, used to tag log messages.
    */
   private String driverid = null;

   /**
    * Decided once in init from the sysfs directories and never changed afterwards.
    */
   private boolean kernelModuleMode = false;
   private boolean kernelModuleFanMode = false;
   
   /**
    * Set in init before any readFile call. readFile cuts this many characters plus the separator
    * off each file path, so a wrong value would produce wrong dotted names.
    */
   private int sysfsPathnameLength = 0;

   /**
    * Defaults to 2 in kernel-module mode, and the watchdog config key read later overrides it. The
    * value 2 can only be reached when the kernel module is present.
    */
   private int watchdogEnableOption = 0;   // -1 - ignore, 0 - off, 1 - on, 2 - always
   /**
    * The value -1 disables the power-failure timer. loop resets it to -1 once the shutdown fires,
    * so the shutdown fires only once.
    */
   private int shutdownMinutesOption = -1;   // min
   /**
    * Values 1 and 2 can only be set in kernel-module mode, so in GPIO mode this stays 0.
    */
   private int dualSdSyncOption = 0;   // 0 - no, 1 - auto, 2 - manual
   private boolean quietOption = false;
   /**
    * 0 covers both base and ups, 1 is mini, 2 is cm, 3 is can and 4 is cmduo. Versions 2 and 4
    * drive an LED where the others drive a buzzer.
    */
   private int version = 0;   // HW version
   
   /**
    * Attribute files registered by scanDirectory. loop rereads each of them every cycle in
    * kernel-module mode.
    */
   private ArrayList<File> files = new ArrayList<File>();
   
   /**
    * Set true by the shutdown command so loop stops rewriting watchdog settings. It is reset to
    * false only if the shutdown write sequence fails.
    */
   private Boolean watchdogControlSemaphore = new Boolean(false);
   
   /**
    * GPIO numbers used in GPIO mode. 0 means the current version has no such line, and loop skips
    * it.
    */
   private int watchdogHeartbeatPin;
   private int watchdogEnablePin;
   private int watchdogTimeoutPin;
   private int shutdownEnablePin;
   private int buzzerLedPin;
   private int batteryPowerPin;
   private int buttonPin;
   private int relayPin;

   /**
    * Last known values, where -1 means not read yet, so the first real reading always differs and
    * gets reported. readFile fills them in kernel-module mode and loop fills the GPIO ones.
    * watchdogEnableModeValue holds the character code of the mode's first character, e.g. 68 for
    * D.
    */
   private int watchdogEnabledValue = -1;
   private int watchdogEnableModeValue = -1;
   private int watchdogExpiredValue = -1;
   private int watchdogHeartbeatValue = -1;
   private int watchdogTimeoutValue = -1;
   private int sd1EnabledValue = -1;
   private int sdSwitchValue = -1;
   private int shutdownValue = -1;
   private int buzzerLedValue = -1;
   private int batteryValue = -1;
   private int buttonValue = -1;
   private int relayValue = -1;
   
   private int backlightBrightnessValue = -1;
   private int temperatureValue = -1;
   private int temperatureFanValue = -1;
   private int temperatureFanOnValue = -1;
   private int temperatureFanOffValue = -1;
   
   /**
    * Millisecond values derived from System.nanoTime. loopTimestamp is the scheduled start of the
    * current cycle, and the other timestamps are compared against it. shutdownTimestamp and
    * watchdogExpiredTimestamp use 0 to mean not started.
    */
   private long loopTimestamp = 0;
   private long shutdownTimestamp = 0;
   private long batteryTimestamp = 0;
   private long watchdogExpiredTimestamp = 0;
   private long temperatureTimestamp = 0;


   
   
   /**
    * Reads options, picks the back end and prepares the hardware, returning false when an option
    * is malformed or setup fails. A non-numeric or negative shutdown_minutes, or an unknown
    * version string, aborts init through the outer catch. Bad watchdog or dualsdsync values are
    * only logged and keep the earlier setting.
    */
   public boolean init(String name, HashMap<String, String> config)
   {
      super.init(name);

      driverid = new String(name);
            
      // Kernel-module mode defaults the watchdog option to always; the watchdog key below may
      // still override it.
      if (sysfs.isDirectory())
      {
         kernelModuleMode = true;
         watchdogEnableOption = 2;
      }

      if (sysfsFan.isDirectory())
      {
         kernelModuleFanMode = true;
      }
      
      try
      {
         // A missing quiet key, or any value other than true, yields false under
         // Boolean.parseBoolean.
         quietOption = Boolean.parseBoolean(config.get("quiet"));

         String s = config.get("shutdown_minutes");
         if ((s != null) && (s.length() > 0))
         {
            int i = Integer.parseInt(s);
            if (i < 0) throw new Exception();
            shutdownMinutesOption = i;
         }

         // An explicit version wins over detection, and base and ups share the value 0.
         s = config.get("version");
         if ((s != null) && (s.length() > 0))
         {
            if (s.equalsIgnoreCase("base") || s.equalsIgnoreCase("ups"))
            {
               version = 0;
            }
            else if (s.equalsIgnoreCase("mini"))
            {
               version = 1;
            }
            else if (s.equalsIgnoreCase("cm"))
            {
               version = 2;
            }
            else if (s.equalsIgnoreCase("can"))
            {
               version = 3;
            }
            else if (s.equalsIgnoreCase("cmduo"))
            {
               version = 4;
            }
            else
            {
               throw new Exception();
            }
         }
         else if (kernelModuleMode)
         {
            // Without a configured version, the model is parsed from the text after the first
            // slash in the firmware attribute's first line, or from the whole line when there is
            // no slash. Unknown models or read errors are logged and leave version at 0, and init
            // carries on.
            BufferedReader in = null;

            try
            {
               in = new BufferedReader(new FileReader(new File(sysfs, "mcu/fw_version")));
               String value = in.readLine();
               if (value != null)
               {
                  int model = Integer.parseInt(value.substring(value.indexOf('/') + 1));
                  switch (model)
                  {
                  case 1:
                  case 5:
                     version = 0;
                     messageLog("Strato Driver - version detected [" + driverid + "] - base");
                     break;
                  case 2:
                  case 6:
                     version = 0;
                     messageLog("Strato Driver - version detected [" + driverid + "] - ups");
                     break;
                  case 3:
                  case 8:
                     version = 3;
                     messageLog("Strato Driver - version detected [" + driverid + "] - can");
                     break;
                  case 4:
                     version = 2;
                     messageLog("Strato Driver - version detected [" + driverid + "] - cm");
                     break;
                  case 7:
                     version = 4;
                     messageLog("Strato Driver - version detected [" + driverid + "] - cmduo");
                     break;
                  default:
                     errorLog("Strato Driver - kernel module [" + driverid + "] - error reading firmware version and model");
                     break;
                  }
               }
               else
               {
                  errorLog("Strato Driver - kernel module [" + driverid + "] - error reading firmware version and model");
               }
            }
            catch (Exception e)
            {
               errorLog("Strato Driver - kernel module [" + driverid + "] - error reading firmware version and model");
            }
            finally
            {
               try { in.close(); } catch (Exception e) { }
            }
         }

         // Unrecognised non-null values keep the previous setting, which is 2 in kernel-module
         // mode and 0 otherwise, and are only logged.
         s = config.get("watchdog");
         if ("false".equalsIgnoreCase(s))
         {
            watchdogEnableOption = 0;
         }
         else if ("true".equalsIgnoreCase(s))
         {
            watchdogEnableOption = 1;
         }
         else if ("always".equalsIgnoreCase(s))
         {
            // always needs the kernel module; without it the option keeps its prior value of 0.
            if (kernelModuleMode)
            {
               watchdogEnableOption = 2;
            }
            else
            {
               errorLog("Strato Driver - options error [" + name + "] - watchdog=always requires Strato Pi kernel module");
            }
         }
         else if ("ignore".equalsIgnoreCase(s))
         {
            watchdogEnableOption = -1;
         }
         else if (s != null)
         {
            errorLog("Strato Driver - option error [" + name + "] - watchdog ignored");
         }

         // true selects automatic sync (option 1), which is registered below right away. manual
         // selects option 2, which registers only when a dualsdsync command arrives. Both need the
         // kernel module.
         s = config.get("dualsdsync");
         if ("false".equalsIgnoreCase(s))
         {
            dualSdSyncOption = 0;
         }
         else if ("true".equalsIgnoreCase(s))
         {
            if (kernelModuleMode)
            {
               dualSdSyncOption = 1;
            }
            else
            {
               errorLog("Strato Driver - options error [" + name + "] - dualsdsync requires Strato Pi kernel module");
            }
         }
         else if ("manual".equalsIgnoreCase(s))
         {
            if (kernelModuleMode)
            {
               dualSdSyncOption = 2;
            }
            else
            {
               errorLog("Strato Driver - options error [" + name + "] - dualsdsync requires Strato Pi kernel module");
            }
         }
         else if (s != null)
         {
            errorLog("Strato Driver - options error [" + name + "] - dualsdsync ignored");
         }
      }
      catch (Exception e)
      {
         errorLog("Strato Driver - options error [" + name + "] - quit");
         return false;
      }

      // registerMainLoopHeartbeat is called only when the watchdog option is on or always.
      if (watchdogEnableOption > 0)
      {
         registerMainLoopHeartbeat(true);
      }

      if (kernelModuleMode)
      {
         try
         {
            // In always mode this writes 3600 to the .~watchdog.timeout control file; in every
            // other mode it deletes that file, so no earlier content remains.
            controlFileWrite("watchdog.timeout", (watchdogEnableOption == 2) ? Integer.toString(WATCHDOG_TIMEOUT_LONG_SECONDS) : null);
         }
         catch (Exception e)
         {
            errorLog("Iono Pi Max Driver - option error [" + name + "] - failed to set watchdog timeout");
         }
      }

      if (dualSdSyncOption == 1)
      {
         registerDualSdSync(true);
      }

      // The length is set here for readFile, which loop calls on each registered file. init
      // succeeds in this mode only if scanDirectory registers at least one readable file.
      if (kernelModuleMode)
      {
         sysfsPathnameLength = sysfs.getAbsolutePath().length();
         return scanDirectory(sysfs, 1);
      }
      else
      {
         try
         {
            // Each case assigns the GPIO numbers for one board version and exports them. Control
            // lines become outputs, while watchdog timeout, battery and button become inputs;
            // unused lines stay 0. Any export or direction failure aborts init.
            switch (version)
            {
            case 0: // base

               watchdogHeartbeatPin = 5;
               watchdogEnablePin = 6;
               watchdogTimeoutPin = 12;
               shutdownEnablePin = 16;
               buzzerLedPin = 20;
               batteryPowerPin = 26;
               buttonPin = 0;
               relayPin = 0;
   
               export(watchdogHeartbeatPin);
               direction(watchdogHeartbeatPin, true);
   
               export(watchdogEnablePin);
               direction(watchdogEnablePin, true);
   
               export(watchdogTimeoutPin);
               direction(watchdogTimeoutPin, false);
   
               export(shutdownEnablePin);
               direction(shutdownEnablePin, true);
   
               export(buzzerLedPin);
               direction(buzzerLedPin, true);
   
               export(batteryPowerPin);
               direction(batteryPowerPin, false);
   
               break;

            // The mini version has only the buzzer line, so loop skips every other GPIO.
            case 1: // mini

               watchdogHeartbeatPin = 0;
               watchdogEnablePin = 0;
               watchdogTimeoutPin = 0;
               shutdownEnablePin = 0;
               buzzerLedPin = 17;
               batteryPowerPin = 0;
               buttonPin = 0;
               relayPin = 0;
   
               export(buzzerLedPin);
               direction(buzzerLedPin, true);
   
               break;

            case 2: // cm
            
               watchdogHeartbeatPin = 27;
               watchdogEnablePin = 22;
               watchdogTimeoutPin = 17;
               shutdownEnablePin = 18;
               buzzerLedPin = 16;
               batteryPowerPin = 0;
               buttonPin = 25;
               relayPin = 0;
   
               export(watchdogHeartbeatPin);
               direction(watchdogHeartbeatPin, true);
   
               export(watchdogEnablePin);
               direction(watchdogEnablePin, true);
   
               export(watchdogTimeoutPin);
               direction(watchdogTimeoutPin, false);
   
               export(shutdownEnablePin);
               direction(shutdownEnablePin, true);
   
               export(buzzerLedPin);
               direction(buzzerLedPin, true);
   
               export(buttonPin);
               direction(buttonPin, false);
   
               break;

            case 3: // can

               watchdogHeartbeatPin = 5;
               watchdogEnablePin = 6;
               watchdogTimeoutPin = 12;
               shutdownEnablePin = 16;
               buzzerLedPin = 20;
               batteryPowerPin = 0;
               buttonPin = 0;
               relayPin = 26;

               export(watchdogHeartbeatPin);
               direction(watchdogHeartbeatPin, true);

               export(watchdogEnablePin);
               direction(watchdogEnablePin, true);

               export(watchdogTimeoutPin);
               direction(watchdogTimeoutPin, false);

               export(shutdownEnablePin);
               direction(shutdownEnablePin, true);

               export(buzzerLedPin);
               direction(buzzerLedPin, true);

               export(relayPin);
               direction(relayPin, true);

               break;

            case 4: // cmduo

               watchdogHeartbeatPin = 32;
               watchdogEnablePin = 39;
               watchdogTimeoutPin = 17;
               shutdownEnablePin = 18;
               buzzerLedPin = 16;
               batteryPowerPin = 0;
               buttonPin = 38;
               relayPin = 0;
   
               export(watchdogHeartbeatPin);
               direction(watchdogHeartbeatPin, true);
   
               export(watchdogEnablePin);
               direction(watchdogEnablePin, true);
   
               export(watchdogTimeoutPin);
               direction(watchdogTimeoutPin, false);
   
               export(shutdownEnablePin);
               direction(shutdownEnablePin, true);
   
               export(buzzerLedPin);
               direction(buzzerLedPin, true);
   
               export(buttonPin);
               direction(buttonPin, false);
   
               break;
            }

            return true;
         }
         catch (Exception e)
         {
            errorLog("Strato Driver - GPIO initialization error [" + name + "] - quit. " + e);
            return false;
         }
      }
   }

   /**
    * Runs one cycle and returns false on any exception or when a watchdog setting cannot be
    * written. In kernel-module mode it returns true only if at least one registered file was read;
    * the GPIO path returns true whenever no exception occurs.
    */
   public boolean loop()
   {
      boolean r = false;
      
      // Keeps a fixed 200 ms cadence. For example, with loopTimestamp 1000 and now 1050, it sleeps
      // 150 ms and sets loopTimestamp to 1200. If the cycle ran late, it resynchronises to now
      // instead of trying to catch up.
      long ts = System.nanoTime() / 1000000;
      if (ts - loopTimestamp < LOOP_INTERVAL_MILLIS)
      {
         sleep(LOOP_INTERVAL_MILLIS - ts + loopTimestamp);
         loopTimestamp += LOOP_INTERVAL_MILLIS;
      }
      else
      {
         loopTimestamp = ts;
      }

      try
      {
         if (kernelModuleMode)
         {
            // read all registered sysfs files
            
            for (int i = 0; i < files.size(); i ++)
            {
               // Each read also updates the cached fields and calls ioWrite. The 10 ms pause adds
               // about 10 ms per registered file to every cycle.
               r |= readFile(files.get(i), true);
               
               sleep(10);
            }
         }
         else
         {
            // Each present pin is read, and its value goes to ioWrite only when it differs from
            // the cached one. A read failure throws to the outer catch, so the cycle returns
            // false.
            r = true;

            // GPIO input monitoring
   
            int v = -1;
   
            if (watchdogHeartbeatPin != 0)
            {
               v = value(watchdogHeartbeatPin);
               if (v != watchdogHeartbeatValue)
               {
                  watchdogHeartbeatValue = v;
                  ioWrite("heartbeat", Integer.toString(v));
               }
            }
               
            if (watchdogEnablePin != 0)
            {
               v = value(watchdogEnablePin);
               if (v != watchdogEnabledValue)
               {
                  watchdogEnabledValue = v;
                  ioWrite("watchdog", Integer.toString(v));
               }
            }
   
            if (watchdogTimeoutPin != 0)
            {
               v = value(watchdogTimeoutPin);
               if (v != watchdogExpiredValue)
               {
                  watchdogExpiredValue = v;
                  ioWrite("timeout", Integer.toString(v));
               }
            }
   
            if (shutdownEnablePin != 0)
            {
               v = value(shutdownEnablePin);
               if (v != shutdownValue)
               {
                  shutdownValue = v;
                  ioWrite("shutdown", Integer.toString(v));
               }
            }
   
            if (buzzerLedPin != 0)
            {
               v = value(buzzerLedPin);
               if (v != buzzerLedValue)
               {
                  buzzerLedValue = v;
                  // cm and cmduo (versions 2 and 4) report this line as led and the rest as beep,
                  // matching the command names.
                  ioWrite((((version == 2) || (version == 4)) ? "led" : "beep"), Integer.toString(v));
               }
            }
   
            if (batteryPowerPin != 0)
            {
               v = value(batteryPowerPin);
               if (v != batteryValue)
               {
                  batteryValue = v;
                  ioWrite("battery", Integer.toString(v));
               }
            }
   
            if (buttonPin != 0)
            {
               v = value(buttonPin);
               if (buttonPin != 0)
               {
                  if (v != buttonValue)
                  {
                     buttonValue = v;
                     ioWrite("button", Integer.toString(v));
                  }
               }
            }
               
            if (relayPin != 0)
            {
               v = value(relayPin);
               if (v != relayValue)
               {
                  relayValue = v;
                  ioWrite("relay", Integer.toString(v));
               }
            }
         }

         // other inputs
         
         try
         {
            // Backlight and temperature reads are optional. Their failures, e.g. when the
            // attribute file is absent, are swallowed so the rest of the cycle still runs.
            int v = brightness();
            if (v != backlightBrightnessValue)
            {
               backlightBrightnessValue = v;
               ioWrite("backlight.brightness", Integer.toString(v));
            }
         }
         catch (Exception e)
         {
         }
         
         try
         {
            // Temperatures are sampled only after more than 4000 ms of loop time have passed since
            // the last sample.
            if ((loopTimestamp - temperatureTimestamp) > TEMPERATURE_INTERVAL_MILLIS)
            {
               temperatureTimestamp = loopTimestamp;
         
               int v = temperature();
               if (v != temperatureValue)
               {
                  temperatureValue = v;
                  ioWrite("cpu.temperature", Integer.toString(v));
               }
               if (kernelModuleFanMode)
               {
                  v = temperatureFan(0);
                  if (v != temperatureFanValue)
                  {
                     temperatureFanValue = v;
                     ioWrite("fan.temperature", Integer.toString(v));
                  }
                  v = temperatureFan(1);
                  if (v != temperatureFanOnValue)
                  {
                     temperatureFanOnValue = v;
                     ioWrite("fan.temperature.on", Integer.toString(v));
                  }
                  v = temperatureFan(2);
                  if (v != temperatureFanOffValue)
                  {
                     temperatureFanOffValue = v;
                     ioWrite("fan.temperature.off", Integer.toString(v));
                  }
               }
            }
         }
         catch (Exception e)
         {
         }

         // watchdog management

         if (dualSdSyncOption != 0)
         {
            // With dual SD sync on, the sd1_enabled attribute is kept at 2. The write repeats
            // every cycle until readFile has cached 2.
            if (sd1EnabledValue != 2)
            {
               sysFsWrite("sd.sd1_enabled", "2");
            }
         }
         
         // Expiry is acted on once per run: the timestamp is set the first time and never cleared,
         // so the shutdown command is issued only once.
         if (watchdogExpiredValue == 1)
         {
            if (watchdogExpiredTimestamp == 0)
            {
               watchdogExpiredTimestamp = loopTimestamp;
               messageLog("Strato Driver - watchdog timeout detected [" + driverid + "]");
               command("shutdown", "1");
            }
         }

         // Enforces the watchdog settings every cycle against the cached values, except after the
         // shutdown command has taken over. A failed write makes loop return false. Option -1
         // matches no case, so nothing is changed.
         synchronized (watchdogControlSemaphore)
         {
            if (watchdogControlSemaphore == false)
            {
               if (kernelModuleMode)
               {
                  switch (watchdogEnableOption)
                  {
                  case 0:
                     // When the cached mode differs, the mode, the 60 s timeout and the mcu.config
                     // write go out in that order, stopping at the first failure. Each successful
                     // sysFsWrite rereads its attribute, so the cache matches on the next cycle.
                     if (watchdogEnableModeValue != 68)   // 'D'
                     {
                        if (!sysFsWrite("watchdog.enable_mode", "D") || !sysFsWrite("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)) || !sysFsWrite("mcu.config", "s"))
                        {
                           return false;
                        }
                     }

                     // Off mode then forces the enabled attribute to 0 whenever the cache shows
                     // anything else.
                     if (watchdogEnabledValue != 0)
                     {
                        if (!sysFsWrite("watchdog.enabled", "0"))
                        {
                           return false;
                        }
                     }

                     break;
                     
                  case 1:
                     if (watchdogEnableModeValue != 68)  // 'D'
                     {
                        if (!sysFsWrite("watchdog.enable_mode", "D") || !sysFsWrite("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)) || !sysFsWrite("mcu.config", "s"))
                        {
                           return false;
                        }
                     }
                     
                     if (watchdogEnabledValue != 1)
                     {
                        if (!sysFsWrite("watchdog.enabled", "1"))
                        {
                           return false;
                        }
                     }

                     // With dual SD sync, on mode keeps sd_switch at 1 and writes mcu.config after
                     // changing it; always mode does the same with 2.
                     if (dualSdSyncOption > 0)
                     {
                        if (sdSwitchValue != 1)
                        {
                           if (!sysFsWrite("watchdog.sd_switch", "1") || !sysFsWrite("mcu.config", "s"))
                           {
                              return false;
                           }
                        }
                     }
                     
                     // The timeout is checked on its own because readFile caches it from the
                     // timeout attribute, and any value other than 60 is rewritten.
                     if (watchdogTimeoutValue != WATCHDOG_TIMEOUT_SHORT_SECONDS)
                     {
                        if (!sysFsWrite("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)))
                        {
                           return false;
                        }
                     }
                     break;

                  case 2:
                     // Always mode sets enable_mode to A but never writes the enabled attribute
                     // itself.
                     if (watchdogEnableModeValue != 65)  // 'A' = always
                     {
                        if (!sysFsWrite("watchdog.enable_mode", "A") || !sysFsWrite("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)) || !sysFsWrite("mcu.config", "s"))
                        {
                           return false;
                        }
                     }
                     
                     if (dualSdSyncOption > 0)
                     {
                        if (sdSwitchValue != 2)
                        {
                           if (!sysFsWrite("watchdog.sd_switch", "2") || !sysFsWrite("mcu.config", "s"))
                           {
                              return false;
                           }
                        }
                     }
                     
                     if (watchdogTimeoutValue != WATCHDOG_TIMEOUT_SHORT_SECONDS)
                     {
                        if (!sysFsWrite("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)))
                        {
                           return false;
                        }
                     }
                     break;
                  }
               }
               else if (watchdogEnablePin != 0)
               {
                  // GPIO mode can only hold options -1, 0 or 1, so only off and on drive the
                  // enable line, and that line is rewritten every cycle.
                  switch (watchdogEnableOption)
                  {
                  case 0:
                     value(watchdogEnablePin, 0);
                     break;
                     
                  case 1:
                     value(watchdogEnablePin, 1);
                     break;
                  }
               }
            }
         }

         if (quietOption == false)
         {
            // On battery (cached value 1) and when not quiet, this plays a burst of six 20 ms
            // tones with 20 ms pauses. A new burst starts only after more than 10000 ms have
            // passed.
            if (batteryValue == 1)
            {
               if ((loopTimestamp - batteryTimestamp) > BATTERY_ALARM_INTERVAL_MILLIS)
               {
                  batteryTimestamp = loopTimestamp;
                  beep(20, 20, 6);
               }
            }
         }

         // control

         if (shutdownMinutesOption != -1)
         {
            // With shutdown_minutes 5 the limit is 300000 ms. The first cycle on battery records
            // the start; once the limit has been exceeded while still on battery, the option
            // becomes -1, shutdown is commanded and exit is called. With 0 minutes it fires on the
            // next battery cycle. Returning to mains power first cancels the timer.
            if (batteryValue == 1)
            {
               if (shutdownTimestamp == 0)
               {
                  shutdownTimestamp = loopTimestamp;
                  messageLog("Strato Driver - power failure detected [" + driverid + "] - shutdown in " + shutdownMinutesOption + " minutes");
               }
               else
               {
                  if ((loopTimestamp - shutdownTimestamp) > (shutdownMinutesOption * 60000))
                  {
                     shutdownMinutesOption = -1;
                     messageLog("Strato Driver - power failure detected [" + driverid  +"] - shutdown now");
                     command("shutdown", "1");
                     exit();
                  }
               }
            }
            else
            {
               if (shutdownTimestamp != 0)
               {
                  messageLog("Strato Driver - power restored [" + driverid + "] - shutdown cancelled");
                  shutdownTimestamp = 0;
               }
            }
         }

         return r;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Undoes the dual SD sync registration for both automatic and manual modes; in manual mode
    * dualSdSyncWriteStatus may already have undone it.
    */
   public boolean end()
   {
      if (dualSdSyncOption > 0)
      {
         registerDualSdSync(false);
      }

      return true;
   }

   
   /**
    * Applies one named request, catching and logging every failure, including a malformed number
    * or an out-of-range value. Requests not handled by an earlier branch are written straight to
    * the matching sysfs attribute in kernel-module mode and are ignored in GPIO mode.
    */
   public void command(String name, String value)
   {
      try
      {
         if
         (             
            (name.equals("beep") && ((version == 0) || (version == 1) || (version == 3))) ||
            (name.equals("led") && ((version == 2) || (version == 4)))
         )
         {
            // on and off switch the buzzer or LED steadily. A single number is a duration in
            // seconds, e.g. 1.5 gives one 1500 ms beep. a;b gives one beep of a seconds followed
            // by a pause of b seconds, e.g. 0.2;0.5 gives 200 and 500 ms. Each time must be above
            // 0 and at most 10.
            if (value.equalsIgnoreCase("on"))
            {
               beep(true);
            }
            else if (value.equalsIgnoreCase("off"))
            {
               beep(false);
            }
            else
            {
               int i = value.indexOf(';');
               if (i == -1)
               {
                  float t1 = Float.parseFloat(value);
                  if ((t1 > 0) && (t1 <= 10))
                  {
                     beep(Math.round(t1 * 1000));
                  }
                  else
                  {
                     throw new Exception();
                  }
               }
               else
               {
                  float t1 = Float.parseFloat(value.substring(0, i));
                  float t2 = Float.parseFloat(value.substring(i + 1));
                  if ((t1 > 0) && (t1 <= 10) && (t2 > 0) && (t2 <= 10))
                  {
                     beep(Math.round(t1 * 1000), Math.round(t2 * 1000), 1);
                  }
                  else
                  {
                     throw new Exception();
                  }
               }
            }
         }
         else if
         (
            name.equals("relay") && version == 3
         )
         {
            // Relay values other than on, off, 1 or 0 are ignored without logging.
            if (value.equalsIgnoreCase("on") || value.equals("1"))
            {
               relay(true);
            }
            else if (value.equalsIgnoreCase("off") || value.equals("0"))
            {
               relay(false);
            }
         }

         else if (name.equals("watchdog"))
         {
            // Kernel-module mode passes the raw value to the enabled attribute, while GPIO mode
            // accepts only 0 or 1.
            if (kernelModuleMode)
            {
               sysFsWrite("watchdog.enabled", value);
            }
            else
            {
               if (value.equals("0"))
               {
                  value(watchdogEnablePin, 0);
               }
               else if (value.equals("1"))
               {
                  value(watchdogEnablePin, 1);
               }
               else
               {
                  throw new Exception();
               }
            }
         }

         else if (name.equals("heartbeat"))
         {
            // Follows the same rule as watchdog, but for the heartbeat attribute or line.
            if (kernelModuleMode)
            {
               sysFsWrite("watchdog.heartbeat", value);
            }
            else
            {
               if (value.equals("0"))
               {
                  value(watchdogHeartbeatPin, 0);
               }
               else if (value.equals("1"))
               {
                  value(watchdogHeartbeatPin, 1);
               }
               else
               {
                  throw new Exception();
               }
            }
         }

         else if (name.equals("shutdown"))
         {
            // Only the value 1 is accepted. In GPIO mode the 3000 ms beep blocks for that long
            // before the watchdog section is locked out.
            if (value.equals("1"))
            {
               beep(3000);
               
               synchronized (watchdogControlSemaphore)
               {
                  watchdogControlSemaphore = true;

                  if (kernelModuleMode)
                  {
                     // The writes run in order and stop at the first failure. On failure the
                     // semaphore is cleared, so loop resumes watchdog control and the driver keeps
                     // running. On success the .~shutdown control file is written and exit is
                     // called.
                     if
                     (
                        !sysFsWrite("power.down_enable_mode", "A") ||   // always
                        !sysFsWrite("power.down_delay", "2") ||
                        !sysFsWrite("power.down_enabled", "1") ||
                        !sysFsWrite("watchdog.timeout", "60") ||
                        !sysFsWrite("watchdog.down_delay", "60") ||
                        !sysFsWrite("watchdog.enabled", "1")
                     )
                     {
                        watchdogControlSemaphore = false;
                        errorLog("Strato Driver - shutdown command [" + driverid + "] - failed. Exit aborted");
                     }
                     else
                     {
                        messageLog("Strato Driver - shutdown command [" + driverid + "] - shutdown now");
                        controlFileWrite("shutdown", "shutdown");
                        exit();
                     }
                  }
                  else
                  {
                     // GPIO mode raises the shutdown-enable line and writes the control file, but
                     // does not call exit.
                     value(shutdownEnablePin, 1);
                     controlFileWrite("shutdown", "shutdown");
                  }
               }
            }
            else
            {
               throw new Exception();
            }
         }
         else if (name.equals("backlight.brightness"))
         {
            // Values outside 0 to 255 write nothing, and the value read back is reported either
            // way.
            ioWrite("backlight.brightness", Integer.toString(brightness(Integer.parseInt(value))));
         }
         else if (name.equals("dualsdsync"))
         {
            // Only manual mode reacts, and only to 1. dualSdSyncWriteStatus undoes the
            // registration once the sync reports.
            if (dualSdSyncOption == 2)
            {
               if (value.equals("1"))
               {
                  registerDualSdSync(true);
                  ioWrite("dualsdsync", "1");
               }
            }
         }
         else if (name.equals("fan.temperature.on"))
         {
            // The value is rounded to whole degrees, e.g. 45.6 becomes 46 and is stored as 4600.
            // The threshold read back, divided by 100, is what gets reported.
            ioWrite("fan.temperature.on", Integer.toString(temperatureFanOn(Math.round(Float.parseFloat(value)))));
         }
         else if (name.equals("fan.temperature.off"))
         {
            ioWrite("fan.temperature.off", Integer.toString(temperatureFanOff(Math.round(Float.parseFloat(value)))));
         }
         else   // try on sysfs
         {
            if (kernelModuleMode)
            {
               sysFsWrite(name, value);
            }
         }
      }
      catch (Exception e)
      {
         errorLog("Strato Driver - command error [" + name + "] - " + name + " = " + value);
      }
   }

   /**
    * Reports a dual SD sync result. In manual mode it undoes the registration made by the
    * dualsdsync command and reports 0, so each manual request syncs once. The time and status go
    * through ioWriteForced in every mode.
    */
   public void dualSdSyncWriteStatus(long time, int status)
   {
      if (dualSdSyncOption == 2)
      {
         registerDualSdSync(false);
         ioWrite("dualsdsync", "0");
      }
      ioWriteForced("dualsdsync.time", Long.toString(time));
      ioWriteForced("dualsdsync.status", Integer.toString(status));
   }

   
   /**
    * Kernel-module mode writes F to the heartbeat attribute. GPIO mode inverts the line relative
    * to the value loop last read, e.g. a cached 0 drives 1; any other cache value, including the
    * unread -1, drives 0.
    */
   public void hearbeat()   // user defined heartbeat routine
   {
      if (kernelModuleMode)
      {
         sysFsWrite("watchdog.heartbeat", "F");
      }
      else
      {
         try
         {
            value(watchdogHeartbeatPin, (watchdogHeartbeatValue == 0) ? 1 : 0);   // switch on and off
         }
         catch (Exception e) { }
      }
   }

   
   /**
    * Walks d and, while depth is above 0, its subdirectories, adding to files each entry whose
    * first line can be read. Called with depth 1 from init, it covers the sysfs root and one level
    * below. Returns true when anything was registered in this subtree, and false when nothing was
    * or when the listing throws.
    */
   private boolean scanDirectory(File d, int depth)
   {
      String fn = null;
      boolean success = false;

      try
      {
         File[] fa = d.listFiles();
         for (int i = 0; i < fa.length; i ++)
         {
            fn = fa[i].getName();
   
            // Symbolic links hit this empty branch, so they are neither followed nor registered.
            if (Files.isSymbolicLink(fa[i].toPath()))
            {
            }
            else if (fn.startsWith(".") || fn.equals("uevent"))   // special/unwanted files
            {
               continue;
            }
            else if (fa[i].isDirectory() && (depth > 0))
            {
               success |= scanDirectory(fa[i], depth - 1);           
            }
            else
            {
               if (fa[i].canRead())
               {
                  BufferedReader in = null;
                  try
                  {
                     in = new BufferedReader(new FileReader(fa[i]));                  
                     String value = in.readLine();
                     if (value != null)
                     {
                        files.add(fa[i]);
                        success = true;
                     }
                  }
                  catch (Exception e) {}
                  finally
                  {
                     try { in.close(); } catch (Exception e) { }
                  }
               }
            }
         }
      }
      catch (Exception e)
      {         
         return false;
      }

      return success;
   }

   /**
    * Control files sit in the working directory, named .~ followed by the name, e.g. .~shutdown. A
    * null value deletes the file; otherwise the ASCII content replaces any earlier content.
    */
   private void controlFileWrite(String name, String value) throws Exception
   {
      if (value == null)
      {
         new File(".~" + name).delete();
      }
      else
      {
         FileOutputStream controlFileOutputStream = new FileOutputStream(".~" + name, false);
         OutputStreamWriter controlFileWriter = new OutputStreamWriter(controlFileOutputStream, "ASCII");

         controlFileWriter.write(value);
         controlFileWriter.close();
         controlFileOutputStream.close();
      }
   }

   /**
    * Maps a dotted name to a path below the sysfs root by lowercasing it and turning dots into
    * slashes, e.g. watchdog.enable_mode becomes watchdog/enable_mode. After writing, it rereads
    * the file through readFile so the cached fields and reported values follow the kernel's view.
    * Returns false and logs when the file is not writable or the write throws.
    */
   private boolean sysFsWrite(String name, String value)
   {      
      try
      {
         File f = new File(sysfs, name.toLowerCase().replace('.', '/'));
   
         if (f.canWrite())
         {
            BufferedWriter out = new BufferedWriter(new FileWriter(f));
            out.write(value);
            out.close();
   
            readFile(f, true);
            
            return true;
         }
      }
      catch (Exception e)
      {
         errorLog("Strato Driver - SysFS command [" + driverid + "] - exception [" + name + " = " + value + "]: " + e.getLocalizedMessage());
         return false;
      }

      errorLog("Strato Driver - SysFS command [" + driverid + "] - error [" + name + " = " + value + "]");
      return false;
   }

   /**
    * Reads the first line of an attribute, updates the matching cached field and reports the value
    * under a dotted name. Returns false for unreadable, empty or failing files. The name is the
    * path below the sysfs root with slashes as dots, e.g. watchdog/expired gives watchdog.expired,
    * which is then reported as timeout.
    */
   private boolean readFile(File f, boolean events)
   {
      try
      {
         if (!f.canRead()) return false;

         BufferedReader in = null;
         try
         {
            in = new BufferedReader(new FileReader(f));
            
            String value = in.readLine();
            if (value != null)
            {
               String dp = f.getAbsolutePath().substring(sysfsPathnameLength + 1).replace('/', '.');
               
               if (dp.startsWith("watchdog."))
               {
                  // The suffix tests run in this order. enabled, expired and heartbeat are renamed
                  // to the names the GPIO path uses, and timeout becomes timeout.time.
                  // enable_mode, sd_switch and any other watchdog attributes keep their dotted
                  // names.
                  if (dp.endsWith("enabled"))
                  {
                     watchdogEnabledValue = Integer.parseInt(value);
                     dp = "watchdog";
                  }
                  else if (dp.endsWith("enable_mode"))
                  {
                     // Stores the character code, e.g. A gives 65, which loop compares against 65
                     // and 68.
                     watchdogEnableModeValue = value.charAt(0);
                  }
                  else if (dp.endsWith("expired"))
                  {
                     watchdogExpiredValue = Integer.parseInt(value);
                     dp = "timeout";
                  }
                  else if (dp.endsWith("heartbeat"))
                  {
                     watchdogHeartbeatValue = Integer.parseInt(value);
                     dp = "heartbeat";
                  }
                  else if (dp.endsWith("sd_switch"))
                  {
                     sdSwitchValue = Integer.parseInt(value);
                  }
                  else if (dp.endsWith("timeout"))
                  {
                     watchdogTimeoutValue = Integer.parseInt(value);
                     dp = "timeout.time";
                  }
               }
               else if (dp.equals("ups.battery"))
               {
                  batteryValue = Integer.parseInt(value);
                  dp = "battery";
               }
               else if (dp.equals("sd.sd1_enabled"))
               {
                  sd1EnabledValue = Integer.parseInt(value);
               }
               
               if (events)
               {
                  ioWrite(dp, value);
               }
               else
               {
                  ioWriteNoEvents(dp, value);
               }
   
               return true; 
            }
            else
            {
               errorLog("Strato Driver - kernel module [" + driverid + "] - error reading " + f.getAbsolutePath());
               return false;
            }
         }
         catch (Exception e) { return false; }
         finally
         {
            try { in.close(); } catch (Exception e) { }
         }
      }
      catch (Exception e)
      {         
         return false;
      }
   }
   
   /**
    * Exports the line only when its gpioN directory is missing, so an already exported line is
    * reused.
    */
   private void export(int gpio) throws Exception
   {
      if (!(new File("/sys/class/gpio/gpio" + gpio)).isDirectory())
      {
         FileOutputStream exportFileOutputStream = new FileOutputStream("/sys/class/gpio/export", false);
         OutputStreamWriter exportFileWriter = new OutputStreamWriter(exportFileOutputStream, "ASCII");
   
         exportFileWriter.write(Integer.toString(gpio));
         exportFileWriter.close();
         exportFileOutputStream.close();
      }
   }

   /**
    * Writes out or in to the line's direction file; the line must already be exported.
    */
   private void direction(int gpio, boolean out) throws Exception
   {
      FileOutputStream gpioFileOutputStream = new FileOutputStream("/sys/class/gpio/gpio" + gpio + "/direction", false);
      OutputStreamWriter gpioFileWriter = new OutputStreamWriter(gpioFileOutputStream, "ASCII");

      gpioFileWriter.write(out ? "out" : "in");
      gpioFileWriter.close();
      gpioFileOutputStream.close();
   }

   private void value(int gpio, int value) throws Exception
   {
      FileOutputStream gpioFileOutputStream = new FileOutputStream("/sys/class/gpio/gpio" + gpio + "/value", false);
      OutputStreamWriter gpioFileWriter = new OutputStreamWriter(gpioFileOutputStream, "ASCII");

      gpioFileWriter.write(Integer.toString(value));
      gpioFileWriter.close();
      gpioFileOutputStream.close();
   }

   /**
    * Reads only the first character of the value file. Anything other than 0 or 1 throws, which in
    * loop ends the cycle with false.
    */
   private int value(int gpio) throws Exception
   {
      FileInputStream gpioFileinputStream = new FileInputStream("/sys/class/gpio/gpio" + gpio + "/value");
      InputStreamReader gpioFileReader = new InputStreamReader(gpioFileinputStream, "ASCII");
      
      int v = gpioFileReader.read();

      gpioFileReader.close();
      gpioFileinputStream.close();

      switch (v)
      {
      case '0':
         return 0;
      case '1':
         return 1;
      default:
         throw new Exception();
      }
   }

   /**
    * The thermal zone reports thousandths of a degree, and integer division drops the fraction,
    * e.g. 48750 gives 48.
    */
   private int temperature() throws Exception
   {
      FileReader tempfr = new FileReader(new File("/sys/class/thermal/thermal_zone0/temp"));
      BufferedReader tempbr = new BufferedReader(tempfr);
      
      int v = Integer.parseInt(tempbr.readLine());

      tempbr.close();
      tempfr.close();

      return Math.round(v / 1000);
   }

   /**
    * Mode 0 reads sys_temp/temp, 1 the on threshold and 2 the off threshold, all in hundredths,
    * e.g. 4550 gives 45 after integer division. Any other mode throws.
    */
   private int temperatureFan(int mode) throws Exception
   {
      FileReader tempfr;
      
      switch (mode)
      {
      case 0:
         tempfr = new FileReader(new File(sysfsFan, "sys_temp/temp"));
         break;
         
      case 1:
         tempfr = new FileReader(new File(sysfsFan, "fan/temp_on"));
         break;

      case 2:
         tempfr = new FileReader(new File(sysfsFan, "fan/temp_off"));
         break;

      default:
         throw new UnsupportedOperationException();
      }
      
      BufferedReader tempbr = new BufferedReader(tempfr);
      
      int v = Integer.parseInt(tempbr.readLine());

      tempbr.close();
      tempfr.close();

      return Math.round(v / 100);
   }

   
   /**
    * Kernel-module mode writes relay/status; GPIO mode drives relayPin, which only the can version
    * sets.
    */
   private void relay(boolean on) throws Exception
   {
      if (kernelModuleMode)
      {
         sysFsWrite("relay.status", (on ? "1" : "0"));
      }
      else
      {
         value(relayPin, on ? 1 : 0);
      }
   }
   
   /**
    * Versions 2 and 4 use the led/blink attribute and the others use buzzer/beep; in GPIO mode the
    * same pin serves both.
    */
   private void beep(boolean on) throws Exception
   {
      if (kernelModuleMode)
      {
         sysFsWrite(((version == 2) || (version == 4)) ? "led.blink" : "buzzer.beep", (on ? "1" : "0"));
      }
      else
      {
         value(buzzerLedPin, on ? 1 : 0);
      }
   }

   /**
    * GPIO mode holds the line high for the whole duration, blocking the caller, e.g. for 3000 ms
    * during the shutdown command.
    */
   private void beep(int durationmillis) throws Exception
   {
      if (kernelModuleMode)
      {
         sysFsWrite(((version == 2) || (version == 4)) ? "led.blink" : "buzzer.beep", Integer.toString(durationmillis));
      }
      else
      {
         value(buzzerLedPin, 1);
         sleep(Math.round(durationmillis));
         value(buzzerLedPin, 0);
      }
   }

   /**
    * Kernel-module mode sends all three numbers, space-separated, in one write. GPIO mode repeats
    * blocking beeps with pauses, so beep(20, 20, 6) takes about 240 ms.
    */
   private void beep(int durationmillis, int pausemillis, int repeats) throws Exception
   {
      if (kernelModuleMode)
      {
         sysFsWrite(((version == 2) || (version == 4)) ? "led.blink" : "buzzer.beep", Integer.toString(durationmillis) + " " + Integer.toString(pausemillis) + " " + Integer.toString(repeats));
      }
      else
      {
         for(int i = 0; i < repeats; i ++)
         {
            beep(durationmillis);
            sleep(pausemillis);
         }
      }
   }

   /**
    * Writes only values from 0 to 255 and always returns the current reading, so callers report
    * the real level even when the request was out of range.
    */
   private int brightness(int brightness) throws Exception
   {
      if ((brightness >= 0) && (brightness <= 255))
      {
         BufferedWriter out = new BufferedWriter(new FileWriter("/sys/class/backlight/rpi_backlight/brightness"));
         out.write(Integer.toString(brightness));
         out.close();
      }
      
      return brightness();
   }

   private int brightness() throws Exception
   {
      BufferedReader in = new BufferedReader(new FileReader("/sys/class/backlight/rpi_backlight/brightness"));                  
      int v = Integer.parseInt(in.readLine());
      in.close();
      return v;
   }

   /**
    * Accepts whole degrees from -128 to 127 and stores them in hundredths. Out-of-range requests
    * leave the threshold unchanged, and the stored threshold is returned either way.
    */
   private int temperatureFanOn(int temperature) throws Exception
   {
      if ((temperature >= -128) && (temperature <= 127))
      {
         BufferedWriter out = new BufferedWriter(new FileWriter(new File(sysfsFan, "fan/temp_on")));
         out.write(Integer.toString(temperature * 100));
         out.close();
      }
      
      return temperatureFan(1);
   }

   /**
    * Uses the same range, scaling and read-back as temperatureFanOn, but for the off threshold.
    */
   private int temperatureFanOff(int temperature) throws Exception
   {
      if ((temperature >= -128) && (temperature <= 127))
      {
         BufferedWriter out = new BufferedWriter(new FileWriter(new File(sysfsFan, "fan/temp_off")));
         out.write(Integer.toString(temperature * 100));
         out.close();
      }
      
      return temperatureFan(2);
   }

}
