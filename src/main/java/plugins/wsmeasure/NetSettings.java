/*
 * Applies network settings submitted from a form and keeps the device's interfaces, resolver and
 * hostapd configuration in step with them. LAN and DNS values live in static fields, while Wi-Fi
 * and access-point values live in user variables. userSubmit validates in three groups and needs a
 * second submit answering "confirm" before it saves and schedules commitConfiguration on a pooled
 * thread. Each writer builds a "~" temp file and compares it byte by byte with the live file; only
 * a difference leads to a new systemd oneshot unit and shell script that restart the interfaces.
 * apEnabled is set as a side effect of writeInterfacesFile and read later in the same commit and
 * by the timer event.
 */
package plugins.wsmeasure;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NetSettings {

	/**
	 * Runs the delayed commit task from userSubmit; a cached pool creates a thread when none is
	 * idle.
	 */
	private static final Executor	exec = Executors.newCachedThreadPool();

	/**
	 * Seconds after boot during which "power" mode keeps the access point up; used both for the
	 * timer set in init and for the bootTime check in commitConfiguration.
	 */
	private static final int		AP_POWERON_TIME_SECONDS				= 600;
	/**
	 * Delay before the netsettings.errors.off timer that follows each validation error.
	 */
	private static final int		ERROR_MESSAGES_TIMEOUT_SECONDS		= 5;
	/**
	 * Mode seeded on first run when init reports Wi-Fi support; otherwise "off" is stored.
	 */
	private static final String		DEFAULT_AP_MODE						= "power";
	
	private static final String		RESOLV_FILE_NAME		= "/etc/resolv.conf";
	private static final String		INTERFACES_FILE_NAME	= "/etc/network/interfaces";
	private static final String		HOSTAPD_FILE_NAME		= "/etc/hostapd/hostapd.conf";

	/**
	 * The unit runs the script below through /bin/sh; both are rewritten on every commit that
	 * finds a change.
	 */
	private static final String 	WS_NETSERVICE_FILE_NAME = "/etc/systemd/system/raldabex.wsnet.service";
	private static final String 	WS_NETSERVICE_SCRIPT_FILE_NAME = "/tmp/raldabex.wsnet.sh";

	/**
	 * LAN and DNS values are held only here: filled from the interfaces file in init and replaced
	 * on a confirmed submit. An empty router or DNS value makes the writer omit that line.
	 */
	private static String			lanAddress			= "";
	private static String			lanMask				= "";
	private static String			lanRouter			= "";
	private static String			dns1				= "";
	private static String			dns2				= "";

	/**
	 * apEnabled is recomputed by each writeInterfacesFile call; apPowerModeActive is set in init
	 * for "power" mode and cleared by programTimerOffEvent.
	 */
	private static boolean			apEnabled			= false;
	private static boolean			apPowerModeActive	= false;


	/**
	 * Each failing group writes its own error code over the field text, so a pending "confirm" is
	 * lost and the next valid submit asks again.
	 */
	static void userSubmit (String session, String uid, HashMap<String, String> fields) {

		try {
			validateIPV4Address(fields.get("netsettings.lan.address"), false, false);
			validateIPV4Address(fields.get("netsettings.lan.mask"), false, true);
			validateIPV4Address(fields.get("netsettings.lan.router"), true, false);
			validateIPV4Address(fields.get("netsettings.dns1"), true, false);
			validateIPV4Address(fields.get("netsettings.dns2"), true, false);
		}
		catch (Exception e) {
			user.uiSet("xerr.netsettings", "text", "lan_error");
			user.programTimerSet("netsettings.errors.off", ERROR_MESSAGES_TIMEOUT_SECONDS);
			return;
		}

		try {
			// Static Wi-Fi fields are checked only when an address was typed; a missing field
			// gives a NullPointerException, which also ends in wifi_error.
			if (fields.get("netsettings.wifi.address").isEmpty() == false) {
				validateIPV4Address(fields.get("netsettings.wifi.address"), false, false);
				validateIPV4Address(fields.get("netsettings.wifi.mask"), false, true);
				validateIPV4Address(fields.get("netsettings.wifi.router"), true, false);
			}
			validateConfigValue(fields.get("netsettings.wifi.ssid"));
			validateConfigValue(fields.get("netsettings.wifi.key"));
			// Exactly one of SSID and key filled is an error; both empty means no Wi-Fi client.
			if(fields.get("netsettings.wifi.ssid").isEmpty() ^ fields.get("netsettings.wifi.key").isEmpty())
				throw new Exception();
			// A client with DHCP off must have a static address.
			if (fields.get("netsettings.wifi.ssid").isEmpty() == false &&
			    fields.get("netsettings.wifi.dhcp").equals("false") &&
			    fields.get("netsettings.wifi.address").isEmpty() == true)
				throw new Exception();
		}
		catch (Exception e) {
			user.uiSet("xerr.netsettings", "text", "wifi_error");
			user.programTimerSet("netsettings.errors.off", ERROR_MESSAGES_TIMEOUT_SECONDS);
			return;
		}

		try {
			validateConfigValue(fields.get("netsettings.ap.ssid"));
			validateConfigValue(fields.get("netsettings.ap.key"));
			// Any mode other than "off", such as "on" or "power", needs both AP SSID and key.
			if (fields.get("netsettings.ap.mode").equals("off") == false) {
				if (fields.get("netsettings.ap.ssid").isEmpty() || fields.get("netsettings.ap.key").isEmpty())
					throw new Exception();
			}
		}
		catch (Exception e) {
			user.uiSet("xerr.netsettings", "text", "ap_error");
			user.programTimerSet("netsettings.errors.off", ERROR_MESSAGES_TIMEOUT_SECONDS);
			return;
		}

		// The first valid submit only sets "confirm"; the second one, seeing it, applies the
		// settings.
		if ("confirm".equals(user.uiGet("xerr.netsettings", "text"))) {

			user.uiSet("xerr.netsettings", "text", "");

			// The LAN values go to the static fields read by writeInterfacesFile.
			lanAddress = fields.get("netsettings.lan.address");
			lanMask = fields.get("netsettings.lan.mask");
			lanRouter = fields.get("netsettings.lan.router");
			dns1 = fields.get("netsettings.dns1");
			dns2 = fields.get("netsettings.dns2");

			// With DHCP the static fields are blanked so the writer and the form show no stale
			// address.
			if (fields.get("netsettings.wifi.dhcp").equals("true")) {
				user.varSet("$netsettings.wifi.dhcp!", "true");
				user.varSet("$netsettings.wifi.address!", "");
				user.varSet("$netsettings.wifi.mask!", "");
				user.varSet("$netsettings.wifi.router!", "");
			}
			else {
				user.varSet("$netsettings.wifi.dhcp!", "false");
				user.varSet("$netsettings.wifi.address!", fields.get("netsettings.wifi.address"));
				user.varSet("$netsettings.wifi.mask!", fields.get("netsettings.wifi.mask"));
				user.varSet("$netsettings.wifi.router!", fields.get("netsettings.wifi.router"));
			}

			user.varSet("$netsettings.wifi.ssid!", fields.get("netsettings.wifi.ssid"));
			user.varSet("$netsettings.wifi.key!", fields.get("netsettings.wifi.key"));
			user.varSet("$netsettings.ap.mode!", fields.get("netsettings.ap.mode"));
			user.varSet("$netsettings.ap.ssid!", fields.get("netsettings.ap.ssid"));
			user.varSet("$netsettings.ap.key!", fields.get("netsettings.ap.key"));

			showConfiguration();

			// Disegna pagina (prima pendenti) e avvia thread di commit configurazione
			Runnable	task	=	new Runnable() {

										// Exceptions, including an interrupted sleep, are logged
										// here because the pool thread has no caller to report to.
										public void run () {
											try {
												Thread.sleep(5000);
												user.messageLog("NetSettings - commitConfiguration start");
												commitConfiguration();
												user.messageLog("NetSettings - commitConfiguration end");
											}
											catch (Exception e) {
												user.errorLog("NetSettings - Error in commitConfiguration thread: " + e);
											}
										}
									};
			exec.execute(task);
		}
		else
			user.uiSet("xerr.netsettings", "text", "confirm");
	}

	/**
	 * Clearing the flag makes the next commit compute ap as false, so the AP stanza is dropped and
	 * wlan0 falls back to a client stanza or none.
	 */
	static void programTimerOffEvent () {
		if(apEnabled && user.varGet("$netsettings.ap.mode!").equals("power")) {
			apPowerModeActive = false;
			commitConfiguration ();
		}
	}

	static void programTimerErrorTimeoutEvent () {
		// Clears whatever code the field shows, including a pending "confirm".
		user.uiSet("xerr.netsettings", "text", "");
	}


	/**
	 * The interfaces file is read first so the LAN fields hold the current values before
	 * commitConfiguration rewrites the file.
	 */
	static void init (boolean WiFiSupport) {

		readInterfacesFile ();

		String apmode = user.varGet("$netsettings.ap.mode!");
		// No stored mode means first run, so every Wi-Fi and AP variable gets a default.
		if (apmode == null) {
			apmode = WiFiSupport ? DEFAULT_AP_MODE : "off";
			user.varSet("$netsettings.ap.mode!", apmode);
			user.varSet("$netsettings.wifi.dhcp!", "false");
			user.varSet("$netsettings.wifi.address!", "");
			user.varSet("$netsettings.wifi.mask!", "");
			user.varSet("$netsettings.wifi.router!", "");
			user.varSet("$netsettings.wifi.ssid!", "");
			user.varSet("$netsettings.wifi.key!", "");
			user.varSet("$netsettings.ap.ssid!", "wsmeasure");
			user.varSet("$netsettings.ap.key!", "wsmeasure");
		}
		// In "power" mode the AP is allowed and a timer named netsettings.ap.off is started for
		// the boot window.
		if(apmode.equals("power")) {
			apPowerModeActive = true;
			user.programTimerSet("netsettings.ap.off", AP_POWERON_TIME_SECONDS);
		}

		showConfiguration ();
		commitConfiguration ();
	}

	/**
	 * Runs both writers, then, only if one reports a change, writes the unit and script and
	 * restarts the unit; when nothing changed no service is touched.
	 */
	static void commitConfiguration () {

		String[] SYSTEMCTL_START_WS_NETSERVICE = new String[] { "systemctl", "restart", "raldabex.wsnet.service" };
		String[] SYSTEMCTL_DAEMON_RELOAD = new String[] { "systemctl", "daemon-reload" };	

		// The AP counts only within the boot window: booted 120 s ago gives true, 700 s gives
		// false; bootTime returns -1 on failure, which is below 600 and so counts as early boot.
		boolean ap = apPowerModeActive && bootTime () < AP_POWERON_TIME_SECONDS;
		String wifiSsid = user.varGet("$netsettings.wifi.ssid!");

		// The two writers are called in separate statements so both run even when the first
		// reports a change.
		boolean interfacesChanged = NetSettings.writeInterfacesFile (ap, false);
		boolean hostapdChanged = NetSettings.writeHostapdFile (false);
		if (interfacesChanged || hostapdChanged) {
			try {	
				// A oneshot unit with RemainAfterExit, whose only job is running the script below.
				FileWriter writer = new FileWriter(WS_NETSERVICE_FILE_NAME);
				writer.write("[Unit]\n");
				writer.write("Description=WSMEASURE Network interfaces restart\n\n");
				writer.write("[Service]\n");
				writer.write("Type=oneshot\n");
				writer.write("ExecStart=/bin/sh " + WS_NETSERVICE_SCRIPT_FILE_NAME +"\n");
				writer.write("RemainAfterExit=yes\n");
				writer.close();
				writer = new FileWriter(WS_NETSERVICE_SCRIPT_FILE_NAME);
				writer.write("#!/bin/bash\n");
				// The script first tears down both interfaces and the AP services, then waits 5 s
				// before installing files and bringing links up.
				writer.write("ip address flush eth0\n");
				writer.write("ip address flush wlan0\n");
				writer.write("ifdown --force eth0\n");
				writer.write("ifdown --force wlan0\n");
				writer.write("systemctl stop dnsmasq\n");
				writer.write("systemctl stop hostapd\n");
				writer.write("killall hostapd\n");
				writer.write("killall dhclient\n");
				writer.write("sleep 5\n");
				// Moves each "~" temp over the live file for the files flagged as changed.
				if (hostapdChanged)
					writer.write("mv " + HOSTAPD_FILE_NAME + "~ " + HOSTAPD_FILE_NAME + "\n");
				if (interfacesChanged)
					writer.write("mv " + INTERFACES_FILE_NAME + "~ " + INTERFACES_FILE_NAME + "\n");
				writer.write("ifup --force eth0\n");
				// apEnabled reflects the writeInterfacesFile call made just above in this commit.
				if (apEnabled) {
					writer.write("ifup --force wlan0\n");
					writer.write("sleep 1\n");
					writer.write("systemctl enable dnsmasq\n");
					writer.write("systemctl enable hostapd\n");
					writer.write("systemctl start dnsmasq\n");
					writer.write("systemctl start hostapd\n");
				}
				else {
					writer.write("systemctl disable dnsmasq\n");
					writer.write("systemctl disable hostapd\n");
					// With a client SSID, wlan0 is brought up in the background and wpa_cli forces
					// a reassociation.
					if(wifiSsid.length() > 0) {
						writer.write("ifup --force wlan0 &\n");
						writer.write("sleep 1\n");
						writer.write("wpa_cli -i wlan0 reassociate\n");
					}
				}
				writer.close();
				// daemon-reload makes systemd load the rewritten unit before it is restarted.
				exec (SYSTEMCTL_DAEMON_RELOAD);
				exec (SYSTEMCTL_START_WS_NETSERVICE);
			}
			catch (IOException ioe) {
			}
		}
	}

	/**
	 * Copies the static LAN fields and the stored variables into the form fields of the same
	 * names.
	 */
	static void showConfiguration () {
		user.uiSet("netsettings.lan.address", "value", lanAddress);
		user.uiSet("netsettings.lan.mask", "value", lanMask);
		user.uiSet("netsettings.lan.router", "value", lanRouter);
		user.uiSet("netsettings.dns1", "value", dns1);
		user.uiSet("netsettings.dns2", "value", dns2);
		user.uiSet("netsettings.wifi.dhcp", "value", user.varGet("$netsettings.wifi.dhcp!"));
		user.uiSet("netsettings.wifi.address", "value", user.varGet("$netsettings.wifi.address!"));
		user.uiSet("netsettings.wifi.mask", "value", user.varGet("$netsettings.wifi.mask!"));
		user.uiSet("netsettings.wifi.router", "value", user.varGet("$netsettings.wifi.router!"));
		user.uiSet("netsettings.wifi.ssid", "value", user.varGet("$netsettings.wifi.ssid!"));
		user.uiSet("netsettings.wifi.key", "value", user.varGet("$netsettings.wifi.key!"));
		user.uiSet("netsettings.ap.mode", "value", user.varGet("$netsettings.ap.mode!"));		
		user.uiSet("netsettings.ap.ssid", "value", user.varGet("$netsettings.ap.ssid!"));
		user.uiSet("netsettings.ap.key", "value", user.varGet("$netsettings.ap.key!"));
	}


	/**
	 * Returns true when the file was readable and read to the end; only values inside the eth0
	 * stanza are kept.
	 */
	private static boolean readInterfacesFile () {

		File interfacesFile = new File(INTERFACES_FILE_NAME);
		// -1 before any stanza, 0 inside eth0, 1 inside wlan0; other iface lines leave it
		// unchanged.
		int ethid = -1;;
		if (interfacesFile.canRead()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(interfacesFile));
				String line;
				while ((line = reader.readLine()) != null) {
					// Gestisce case delle eccezioni parziale per evitare che un errore
					// di lettura interrompa l'intero processo lasciando in stato inconsistente
					try {
						// A line with too few words, such as a bare "address", throws inside this
						// try and only that line is skipped.
						String[] parts = line.trim().split("[ \t]+");
						if (parts[0].equals("iface") && parts[1].equals("eth0"))
							ethid = 0;
						else if (parts[0].equals("iface") && parts[1].equals("wlan0"))
							ethid = 1;
						else if (ethid == 0 && parts[0].equals("dns-nameservers")) {
							// getByName rejects bad values by throwing, leaving the field
							// unchanged; dns1 is set before dns2 is read, so a single nameserver
							// sets dns1 only.
							InetAddress.getByName(parts[1]);
							dns1 = new String(parts[1]);
							InetAddress.getByName(parts[2]);
							dns2 = new String(parts[2]);
						}
						if (ethid == 0) {
							if (parts[0].equals("address")) {
								InetAddress.getByName(parts[1]);
								lanAddress = new String(parts[1]);
							}
							else if (parts[0].equals("netmask")) {
								InetAddress.getByName(parts[1]);
								lanMask = new String(parts[1]);
							}
							else if (parts[0].equals("gateway")) {
								InetAddress.getByName(parts[1]);
								lanRouter = new String(parts[1]);
							}
						}
					}
					catch (Exception e) {
					}
				}
				reader.close();
				return true;
			}
			catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Returns true when the new content differs and was installed, or differs with noop set; false
	 * when identical, when the rename fails or on any exception.
	 */
	private static boolean writeInterfacesFile (boolean ap, boolean noop) {

		String wifiSsid = user.varGet("$netsettings.wifi.ssid!");
		String apSsid = user.varGet("$netsettings.ap.ssid!");
		String apMode = user.varGet("$netsettings.ap.mode!");

		try {
			// Written to a "~" temp so the live file stays intact until the comparison decides.
			FileWriter writer = new FileWriter(INTERFACES_FILE_NAME + "~");
			// Ethernet
			writer.write("auto lo eth0");
			writer.write("\niface lo inet loopback");
			writer.write("\n\niface eth0 inet static");
			writer.write("\naddress ");
			writer.write(lanAddress);
			writer.write("\nnetmask ");
			writer.write(lanMask);
			if (lanRouter.length() > 0) {
				writer.write("\ngateway ");
				writer.write(lanRouter);
			}
			if (dns1.length() > 0 || dns2.length() > 0) {
				writer.write("\ndns-nameservers");
				if (dns1.length() > 0) {
					writer.write(" ");
					writer.write(dns1);
				}
				if (dns2.length() > 0) {
					writer.write(" ");
					writer.write(dns2);
				}
			}
			// WiFi
			if (apSsid.length() > 0 && (apMode.equals("on") || (ap && apMode.equals("power")))) {
				apEnabled = true;
				writer.write("\n\nauto wlan0");
				writer.write("\niface wlan0 inet static");
				writer.write("\nhostapd /etc/hostapd/hostapd.conf");
				writer.write("\naddress 192.168.200.1");
				writer.write("\nnetmask 255.255.255.0");
			}
			else if (wifiSsid.length() > 0) {
				apEnabled = false;
				writer.write("\n\nauto wlan0");
				// DHCP writes only SSID and key; static also writes address, mask and an optional
				// gateway.
				if (user.varGet("$netsettings.wifi.dhcp!").equals("true")) {
					writer.write("\niface wlan0 inet dhcp");
					writer.write("\nwpa-essid ");
					writer.write(user.varGet("$netsettings.wifi.ssid!"));
					writer.write("\nwpa-psk ");
					writer.write(user.varGet("$netsettings.wifi.key!"));
				}
				else {
					writer.write("\niface wlan0 inet static");
					writer.write("\naddress ");
					writer.write(user.varGet("$netsettings.wifi.address!"));
					writer.write("\nnetmask ");
					writer.write(user.varGet("$netsettings.wifi.mask!"));
					if (user.varGet("$netsettings.wifi.router!").length() > 0) {
						writer.write("\ngateway ");
						writer.write(user.varGet("$netsettings.wifi.router!"));
					}
					writer.write("\nwpa-essid ");
					writer.write(user.varGet("$netsettings.wifi.ssid!"));
					writer.write("\nwpa-psk ");
					writer.write(user.varGet("$netsettings.wifi.key!"));
				}
			}
			else
				apEnabled = false;

			// Commit operation
			writer.write("\n");
			writer.close();
			// Identical content: temp removed, false returned, and resolv.conf is left as it is.
			if (NetSettings.compareFiles(INTERFACES_FILE_NAME + "~", INTERFACES_FILE_NAME)) {
				// Delete temporary file
				new File(INTERFACES_FILE_NAME + "~").delete();
				return false;
			}
			else if (noop == true)
				return true;
			else if (new File(INTERFACES_FILE_NAME + "~").renameTo(new File(INTERFACES_FILE_NAME)) == false)
				return false;
			// resolv.conf is rewritten only after the interfaces rename succeeds, without its own
			// comparison.
			writer = new FileWriter(RESOLV_FILE_NAME);
			writer.write("#Generated by ");
			writer.write(user.getUserVersion());
			writer.write("\n");
			if (dns1.length() > 0) {
				writer.write("\nnameserver ");
				writer.write(dns1);
			}
			if (dns2.length() > 0) {
				writer.write("\nnameserver ");
				writer.write(dns2);
			}
			writer.write("\n");
			writer.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes nothing and returns false unless both AP SSID and key are set, leaving the existing
	 * file in place.
	 */
	private static boolean writeHostapdFile (boolean noop) {

		String apSsid = user.varGet("$netsettings.ap.ssid!");
		String apKey = user.varGet("$netsettings.ap.key!");

		try {
			if (apSsid.length() > 0 && apKey.length() > 0) {
				FileWriter writer = new FileWriter(HOSTAPD_FILE_NAME + "~");
				writer.write("interface=wlan0\nlogger_syslog=-1\nlogger_syslog_level=2\nlogger_stdout=-1\nlogger_stdout_level=2\nctrl_interface=/var/run/hostapd\nctrl_interface_group=0");
				writer.write("\nssid=");
				writer.write(apSsid);
				writer.write("\nhw_mode=g\nchannel=1\nbeacon_int=100\ndtim_period=2\nmax_num_sta=255\nrts_threshold=2347\nfragm_threshold=2346\nmacaddr_acl=0\nauth_algs=3\nignore_broadcast_ssid=0");
				writer.write("\nwmm_enabled=1\nwmm_ac_bk_cwmin=4\nwmm_ac_bk_cwmax=10\nwmm_ac_bk_aifs=7\nwmm_ac_bk_txop_limit=0\nwmm_ac_bk_acm=0\nwmm_ac_be_aifs=3\nwmm_ac_be_cwmin=4\nwmm_ac_be_cwmax=10\nwmm_ac_be_txop_limit=0\nwmm_ac_be_acm=0");
				writer.write("\nwmm_ac_vi_aifs=2\nwmm_ac_vi_cwmin=3\nwmm_ac_vi_cwmax=4\nwmm_ac_vi_txop_limit=94\nwmm_ac_vi_acm=0\nwmm_ac_vo_aifs=2\nwmm_ac_vo_cwmin=2\nwmm_ac_vo_cwmax=3\nwmm_ac_vo_txop_limit=47\nwmm_ac_vo_acm=0");
				writer.write("\neapol_key_index_workaround=0\neap_server=0\nown_ip_addr=127.0.0.1\nwpa=2");
				writer.write("\nwpa_passphrase=");
				writer.write(apKey);
				writer.write("\n");
				writer.close();
				// Same comparison rule as the interfaces writer: unchanged content deletes the
				// temp and returns false.
				if (NetSettings.compareFiles(HOSTAPD_FILE_NAME + "~", HOSTAPD_FILE_NAME)) {
					// Delete temporary file
					new File(HOSTAPD_FILE_NAME + "~").delete();
					return false;
				}
				else if (noop == true)
					return true;
				else
					return new File(HOSTAPD_FILE_NAME + "~").renameTo(new File(HOSTAPD_FILE_NAME));
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * True only when both files end at the same byte with no mismatch; for "ab" against "abc" the
	 * loop stops at b1 = -1, b2 = 'c' and returns false. A missing file throws and yields false,
	 * so a first write counts as a change.
	 */
	private static boolean compareFiles (String file1, String file2) {
		try {
			BufferedInputStream	bin1 = new BufferedInputStream(new FileInputStream(file1));
			BufferedInputStream	bin2 = new BufferedInputStream(new FileInputStream(file2));

			int b1, b2;
			do {
				b1 = bin1.read();
				b2 = bin2.read();
			}
			while (b1 != -1 & b2 != -1 & b1 == b2);
			bin1.close();
			bin2.close();
			return (b1 == -1 && b2 == -1);
		}
		catch (Exception e) {
			return false;
		}
	}
	/**
	 * Runs a command and reads stderr, then stdout, to the end before waiting for the process;
	 * failures are ignored.
	 */
	private static void exec (String[] cmd)
	{
		try
		{
			Process proc = Runtime.getRuntime().exec(cmd);
			BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while (brerr.readLine() != null)
				;
			while (brout.readLine() != null)
				;
			proc.waitFor();
			brerr.close();
			brout.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Seconds since boot: /proc/stat's btime is the boot time in epoch seconds, so now 1,000,700
	 * and btime 1,000,000 give 700; -1 if the line is absent or unreadable.
	 */
	private static long bootTime () {

		BufferedReader stat = null;
		try {
			// Linux
			String[] sa;
			String line;
			stat = new BufferedReader(new FileReader(new File("/proc/stat")));
			while ((line = stat.readLine()) != null) {
				sa = line.trim().split("[ ]+");
				if (sa[0].equals("btime"))
					return System.currentTimeMillis() / 1000L - Long.parseLong(sa[1]);
			}
		}
		catch (Exception e) {
		}
		finally {
			// When the file failed to open, stat is null and the close throws, which is caught.
			try { stat.close(); } catch (Exception e) {}
		}
		return -1L;
	}

	private static void validateIPV4Address (String addr, boolean emptyAllowed, boolean mask) throws Exception {
		if (emptyAllowed == true && (addr == null || addr.isEmpty()))
			return;
		String[] parts = addr.split("[.]");
		if (parts.length != 4)
			throw new Exception ();
		int value;
		for (int i = 0; i < 4; i++) {
			value = Integer.parseInt(parts[i]);
			if ((value < 0) || (value > 255) || (mask == false && i == 0 && (value == 0 || value == 255)))
				throw new Exception ();
		}
	}

	/**
	 * Rejects newline, carriage return and NUL, since values are written into line-based config
	 * files; null passes.
	 */
	private static void validateConfigValue (String value) throws Exception {
		if (value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\0') >= 0))
			throw new Exception ();
	}
}
