/*
 * Connects to one Hue bridge and exposes its lights as datapoints and devices. init starts an SDK,
 * registers with the shared BridgeListener, searches, and polls until the listener supplies a
 * connected bridge. It then enables heartbeat polling and publishes each light. Commands become
 * PHLightState updates sent to the bridge. With master set, the last commanded
 * on/hue/saturation/brightness per light is stored in a variable and pushed back whenever the
 * bridge reports something different. loop only sleeps and stops once the listener sets quit.
 */
package drivers.hue;

import com.raldabex.Configuration;
import com.raldabex.driverBase;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Driver extends driverBase
{
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;
	public static final String[] WEBOBJECTS =
		{
				"button",
				"buttonicon",
				"buttonimage",
				"dimmer",
				"rgb" 
		};

	private static final long SEARCH_TIMEOUT = 10000L;
	private static final long AUTHENTICATION_TIMEOUT = 30000L;

	private String name;
	private boolean genEvent;
	private boolean master;
	private PHHueSDK phHueSDK;
	private PHBridge bridge;
	boolean quit;

	/**
	 * Per instance, so each driver adds the listener to its own SDK once; the check runs under the
	 * listener's lock.
	 */
	private boolean registered = false;

	public boolean init(String name, HashMap<String, String> config)
	{
		super.init(name);
		this.name = name;
		try
		{
			phHueSDK = PHHueSDK.create();
			phHueSDK.setAppName("com.raldabex.drivers.hue");
			phHueSDK.setDeviceName("RALDABEX");
			
			synchronized (BridgeListener.INSTANCE)
			{
				if(!registered)
				{
					phHueSDK.getNotificationManager().registerSDKListener(BridgeListener.INSTANCE);
					registered = true;
				}
			}
			// A missing "mac" setting passes null, which makes this driver the wildcard for the
			// first unclaimed bridge found.
			BridgeListener.INSTANCE.register(this, config.get("mac"));

			// bridge search service
			PHBridgeSearchManager sm = (PHBridgeSearchManager) phHueSDK.getSDKService((byte) 1);
			sm.search(true, true);

			// Total wait is 10000 + 30000 + 5000 = 45000 ms, covering search plus time to press
			// the pushlink button; the listener sets bridge from its own thread.
			long end = System.currentTimeMillis() + SEARCH_TIMEOUT+ AUTHENTICATION_TIMEOUT + 5000L;
			// Wait for 1 bridge found and connected
			while(bridge == null && System.currentTimeMillis() < end)
				Thread.sleep(500l);

			// Written without an event and whatever the outcome, clearing the flag raised by
			// onAuthenticationRequired.
			ioWrite(true, "authentication", "0");

			if(bridge == null)
				throw new Exception("Bridge not found");
			
			messageLog("Connected to bridge");
			
			phHueSDK.setSelectedBridge(bridge);
	
			// pollinterval is in seconds: "5" gives 5000 ms, and a missing or unparsable value
			// gives 10000 ms.
			Integer interval = null;
			try
			{
				interval = Integer.parseInt(config.get("pollinterval"));
			} catch(Exception e)
			{
			}
			if(interval == null)
				interval = 10000;
			else
				interval *= 1000;
			phHueSDK.enableHeartbeat(bridge, interval);
			
			// Unless startupevents is true, the initial datapoint writes below go out without
			// events; events are switched on once startup is done.
			genEvent = Boolean.parseBoolean(config.get("startupevents"));
			master = Boolean.parseBoolean(config.get("master"));
	
			enableSystemtopoDiscovery();
			for (PHLight light : bridge.getResourceCache().getAllLights())
			{
				String lightId = light.getIdentifier();
				String lightName = light.getName();
				messageLog("Found light " + lightId + " " + light.getLightType().toString() + " " + lightName);
				String dimmerName = "Hue light " + lightId + " - " + light.getName() + " - Dimmer";
				String rgbName = "Hue light " + lightId + " - " + light.getName() + " - RGB";
	
				// Registers both devices with an empty value and a display name such as "Hue light
				// 1 - Desk - RGB"; writeDatapoints later fills in the values.
				deviceSet(11, "light." + lightId + ".rgb", "", rgbName);
				deviceSet(11, "light." + lightId + ".dimmer", "", dimmerName);
				
			}
			updateLigthsState();
			genEvent = true;
			ioWrite("connection", "online");
			return true;
		}
		catch (Exception e)
		{
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			// end() copes with a partly built state, such as a null bridge or SDK.
			end();
			return false;
		}
	}
	
	String getName()
	{
		return(name);
	}
	
	PHHueSDK getPhHueSDK()
	{
		return(phHueSDK);
	}
	
	void setBridge(PHBridge bridge)
	{
		// Only the first bridge is kept; a later onConnectionResumed with a bridge already set
		// changes nothing.
		if(this.bridge == null)
			this.bridge = bridge;
	}
	
	PHBridge getBridge()
	{
		return(bridge);
	}

	public boolean loop()
	{
		try
		{
			Thread.sleep(10000);
		} catch (InterruptedException e)
		{
		}
		return(!quit);
	}
	

	/**
	 * Publishes every light's state and, in master mode, first corrects it toward the stored
	 * "on;hue;sat;bri" value, e.g. "true;46920;254;200". forceState collects only the differing
	 * fields and state is patched to match, so the datapoints show the forced values. Hue and
	 * saturation are compared only when the light reports them. The update is sent only to
	 * reachable lights.
	 */
	void updateLigthsState()
	{
		for (PHLight light : bridge.getResourceCache().getAllLights())
		{
			PHLightState state = new PHLightState(light.getLastKnownLightState());
			String id = light.getIdentifier();
			
			if(master)
			{
				String lastOhsbVal = varGet("__raldabex__hue_" + name + "_light."+ id + "!");
				if(lastOhsbVal != null && !lastOhsbVal.isEmpty())
				{
					PHLightState forceState = new PHLightState();
					boolean force = false;
					
					// A stored value starting with "false" only turns the light off; the other
					// fields are ignored.
					if(lastOhsbVal.startsWith("false"))
					{
						if(state.isOn())
						{
							forceState.setOn(false);
							state.setOn(false);
							force = true;
						}
					}
					else
					{
						String[] hsb = lastOhsbVal.split(";");
						int hue = Integer.parseInt(hsb[1]);
						int saturation = Integer.parseInt(hsb[2]);
						int brightness = Integer.parseInt(hsb[3]);
						
						if(!state.isOn())
						{
							forceState.setOn(true);
							state.setOn(true);
							force = true;
						}
						if(state.getHue() != null && state.getHue() != hue)
						{
							forceState.setHue(hue);
							state.setHue(hue);
							force = true;
						}
						if(state.getSaturation() != null && state.getSaturation() != saturation)
						{
							forceState.setSaturation(saturation);
							state.setSaturation(saturation);
							force = true;
						}
						if(state.getBrightness() != brightness)
						{
							forceState.setBrightness(brightness);
							state.setBrightness(brightness);
							force = true;
						}
	
						
					}
					if(force)
					{
						if(state.isReachable())
							sendStateUpdate(id, forceState);
					}
				}
			}
			
			writeDatapoints(id, state);
		}
	}
	
	/**
	 * Raw fields are written first, then derived RGB and dimmer values. Hue 0..65535 and
	 * saturation and brightness 0..254 are scaled to 0..1 for HSBtoRGB: hue 0, sat 254, bri 254
	 * gives "255;0;0" for the datapoint and "255*0*0" for the device.
	 */
	private void writeDatapoints(String id, PHLightState state)
	{
		Integer brightness = state.getBrightness();
		Integer saturation = state.getSaturation();
		Integer hue = state.getHue();
		
		ioWrite("light." + id + ".reachable", state.isReachable()?"1":"0");
		ioWrite("light." + id + ".on", state.isOn()?"1":"0");
		if(brightness != null)
			ioWrite("light." + id + ".brightness", "" + brightness);
		if(saturation != null)
			ioWrite("light." + id + ".saturation", "" + saturation);
		if(hue != null)
			ioWrite("light." + id + ".hue", "" + hue);
		
		String rgbIoVal = null;
		String rgbDevVal = null;
		String dimIoVal = null;
		String dimDevVal = null;
		// A light that is on but reports no brightness gets no derived values; a light that is off
		// reads black and "off".
		if(state.isOn())
		{
			if(brightness != null)
			{
				if(hue != null && saturation != null)
				{
					float h = hue / 65535f;
					float s = saturation / 254f;
					float br = brightness / 254f;
					int rgb = java.awt.Color.HSBtoRGB(h, s, br);
					int r = (rgb >>> 16) & 0xff;
					int g = (rgb >>> 8) & 0xff;
					int b = rgb & 0xff;
					
					rgbIoVal = r + ";" + g + ";" + b;
					rgbDevVal = r + "*" + g + "*" + b;
				}
				dimIoVal = dimDevVal = toPercent(brightness);
			}
		}
		else
		{
			rgbIoVal = "0;0;0";
			rgbDevVal = "0*0*0";
			dimDevVal = "off";
			dimIoVal = "off";
		}
		
		// "*fault" marks only device values; the io datapoints stay unmarked.
		if(!state.isReachable())
		{
			if(rgbDevVal != null)
				rgbDevVal += "*fault";
			if(dimDevVal != null)
				dimDevVal += "*fault";
		}
		
		if(rgbIoVal != null)
			ioWrite("light." + id + ".rgb", rgbIoVal);
		if(dimIoVal != null)
			ioWrite("light." + id + ".dimmer", dimIoVal);
		
		if(rgbDevVal != null)
			deviceSet(11, "light." + id + ".rgb", rgbDevVal, null);
		if(dimDevVal != null)
			deviceSet(11, "light." + id + ".dimmer", dimDevVal, null);
	}

	/**
	 * Scales 0..254 to a truncated percent: 254 gives 100%, 127 gives 50%, and 1 would truncate to
	 * 0 but is clamped to 1% so only a true 0 reads 0%.
	 */
	private String toPercent(int val)
	{
		if(val == 0)
			return "0%";
		val = (val * 100) / 254;
		if(val < 1)
			val = 1;
		return val + "%";
	}
	
	/**
	 * Percent back to 0..254 after adding one below 100: "50%" becomes 51 * 254 / 100 = 129, which
	 * toPercent turns back into 50%; "100" gives 254.
	 */
	private int to254ths(String val)
	{
		val = val.replace("%", "");
		int v = Integer.parseInt(val);
		if(v < 100)
			v++;
		return v * 254 / 100;
	}

	/**
	 * Marks every light unreachable, unregisters the MAC, stops heartbeats and destroys the SDK.
	 * Any Throwable is only logged, and true is returned either way.
	 */
	public boolean end()
	{
		try
		{
			if(bridge != null)
			{
				for (PHLight light : bridge.getResourceCache().getAllLights())
				{
					ioWrite("light." + light.getIdentifier() + ".reachable", "0");
				}
				
				BridgeListener.INSTANCE.unregister(bridge);
			}
			if(phHueSDK != null)
			{
				phHueSDK.disableAllHeartbeat();
				phHueSDK.destroySDK();
			}
			ioWrite("connection", "offline");


		} catch (Throwable t)
		{
			errorLog("Error quitting: " + t.getLocalizedMessage());
		}
		return true;
	}

	/**
	 * The value travels in the id's last segment: "light.3.dimmer.on" becomes command
	 * "light.3.dimmer" with value "on".
	 */
	public String user(String session, String user, String id, HashMap<String, String> fields)
	{
		int sep = id.lastIndexOf('.');
		String cmd = id.substring(0, sep);
		String value = id.substring(sep + 1);
		command(cmd, value);
		return "";
	}

	/**
	 * Parses names like "light.3.rgb": the text between the first two dots is the light id "3" and
	 * the rest is the command "rgb". An unknown command or bad value throws, is logged, and
	 * nothing is sent.
	 */
	public void command(String name, String value)
	{
		try
		{
			if(Configuration.verboseLog)
				messageLog("Command: " + name + " = " + value);
			int startId = name.indexOf('.') + 1;
			int endId = name.indexOf('.', startId);
			String cmd = name.substring(endId + 1).toLowerCase();
			String id = name.substring(startId, endId);
			PHLightState newState = new PHLightState();
	
			if(cmd.equals("dimmer"))
			{
				// "0", "0%" and "off" all switch the light off, so to254ths never sees zero from
				// here.
				if(value.equals("on"))
					newState.setOn(true);
				else if(value.equals("off") || value.equals("0") || value.equals("0%"))
					newState.setOn(false);
				else
				{
					newState.setOn(true);
					newState.setBrightness(to254ths(value));
				}
			}
			else if(cmd.equals("rgb"))
			{
				if(value.equals("on"))
					newState.setOn(true);
				else if(value.equals("off"))
					newState.setOn(false);
				else
				{
					// Accepts "*" or ";" as separator. For example 255,0,0 gives HSB (0,1,1),
					// which is sent as hue 0, saturation 254, brightness 254.
					String[] rgb = value.split("[\\*;]");
					float[] hsb = java.awt.Color.RGBtoHSB(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]), null);
					if(hsb[2] == 0)
						newState.setOn(false); // off for black
					else
					{
						newState.setOn(true);
						newState.setHue(Math.round(hsb[0] * 65535));
						newState.setSaturation(Math.round(hsb[1] * 254));
						newState.setBrightness(Math.round(hsb[2] * 254));
					}
				}
			}
			else if(cmd.equals("on"))
				newState.setOn(value.equals("1"));
			else if(cmd.equals("brightness"))
				newState.setBrightness(Integer.parseInt(value));
			else if(cmd.equals("xy"))
			{
				String[] xy = value.split("[\\*;]");
				float x = Float.parseFloat(xy[0]);
				float y = Float.parseFloat(xy[1]);
				newState.setX(x);
				newState.setY(y);
			}
			else if(cmd.equals("saturation"))
				newState.setSaturation(Integer.parseInt(value));
			else if(cmd.equals("hue"))
				newState.setHue(Integer.parseInt(value));
			else if(cmd.equals("temperature"))
				newState.setCt(Integer.parseInt(value));
			else if(cmd.equals("colorloop"))
			{
				if(value.equals("1"))
					newState.setEffectMode(PHLight.PHLightEffectMode.EFFECT_COLORLOOP);
				else
					newState.setEffectMode(PHLight.PHLightEffectMode.EFFECT_NONE);
			 }
			else if(cmd.equals("blink"))
			{
				if(value.equals("single"))
					newState.setAlertMode(PHLight.PHLightAlertMode.ALERT_SELECT);
				else if(value.equals("long"))
					newState.setAlertMode(PHLight.PHLightAlertMode.ALERT_LSELECT);
				else
					newState.setAlertMode(PHLight.PHLightAlertMode.ALERT_NONE);
			}
			else 
				throw new Exception("unknown command");
			
			sendStateUpdate(id, newState);
			// Builds the full remembered state. Each field comes from the new command if set, else
			// the stored value, else the bridge's last known state. A null or short stored value
			// throws inside the try and falls to the last known state. For example, "dimmer=on"
			// over stored "false;100;200;50" saves "true;100;200;50".
			if(master)
			{
				String lastOhsbVal = varGet("__raldabex__hue_" + this.name + "_light."+ id + "!");
				String[] lastOhsb = null;
				if(lastOhsbVal != null)
					lastOhsb = lastOhsbVal.split(";");
				
				PHLight light = bridge.getResourceCache().getLights().get(id);
				PHLightState lastState = new PHLightState(light.getLastKnownLightState());
				
				Boolean on = newState.isOn();
				if(on == null)
				{
					try
					{
						on = Boolean.parseBoolean(lastOhsb[0]);
					} catch (Exception e)
					{
						on = lastState.isOn();
					}
				}
				
				Integer hue = newState.getHue();
				if(hue  == null)
				{
					try
					{
						hue = Integer.parseInt(lastOhsb[1]);
					} catch (Exception e)
					{
						hue = lastState.getHue();
					}
				}
				
				Integer saturation = newState.getSaturation();
				if(saturation  == null)
				{
					try
					{
						saturation = Integer.parseInt(lastOhsb[2]);
					} catch (Exception e)
					{
						saturation = lastState.getSaturation();
					}
				}

				Integer brightness = newState.getBrightness();
				if(brightness  == null)
				{
					try
					{
						brightness = Integer.parseInt(lastOhsb[3]);
					} catch (Exception e)
					{
						brightness = lastState.getBrightness();
					}
				}
				
				// Datapoints are refreshed at once rather than waiting for the next cache update.
				try
				{
					lastState.setOn(on);
					lastState.setBrightness(brightness);
					lastState.setHue(hue);
					lastState.setSaturation(saturation);
					writeDatapoints(id, lastState);
				} catch (Exception e)
				{
				}
				
				// Saving only complete values means updateLigthsState can always read all four
				// parts.
				if(on != null && hue != null && saturation != null && brightness != null)
				{
					String ohsb = on + ";" + hue + ";" + saturation + ";" + brightness;
					varSet("__raldabex__hue_" + this.name + "_light."+ id + "!", ohsb);
				}
			}

		} catch (Exception e)
		{
			errorLog("Error executing command: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Sending is asynchronous; only bridge errors are reported, through the driver's log.
	 */
	synchronized void sendStateUpdate(String lightId, PHLightState lightState)
	{
		bridge.updateLightState(lightId, lightState, new PHLightListener() {
			@Override
			public void onSuccess() { }
			@Override
			public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) { }
			@Override
			public void onError(int code, String message) 
			{
				errorLog("Error executing command: " + code + " - " + message);
			}
			@Override
			public void onSearchComplete() { }
			@Override
			public void onReceivingLights(List<PHBridgeResource> lights) { }
			@Override
			public void onReceivingLightDetails(PHLight light) { }
			});
	}

	@Override
	public void ioWrite(final String name, final String value)
	{
		// Events follow genEvent, which stays off during startup unless startupevents is set.
		ioWrite(genEvent, name, value);
	}

	public void ioWrite(final boolean event, final String name, final String value)
	{
		if(event)
			super.ioWrite(name, value);
		else
			super.ioWriteNoEvents(name, value);
	}

	@Override
	public void messageLog(String message)
	{
		// The driver name is appended so log lines from several bridges can be told apart.
		super.messageLog(message + " [" + name + "]");
	}

	@Override
	public void errorLog(String message)
	{
		super.errorLog(message + " [" + name + "]");
	}

}
