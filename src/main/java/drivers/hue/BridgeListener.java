/*
 * Routes Hue SDK callbacks to the Driver that owns each bridge, using one static map keyed by
 * lower-cased MAC address and shared by every driver. A driver registered with a null MAC acts as
 * a wildcard: an access point with no exact entry is bound to it under its own MAC. Discovery
 * leads to connect, then either pushlink authentication or onBridgeConnected, which hands the
 * bridge to the driver. After that, cache updates refresh light datapoints, and lost or resumed
 * connections toggle the driver's quit flag.
 */
package drivers.hue;

import com.raldabex.Configuration;
import com.raldabex.user;
import com.raldabex.userBase;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.HashMap;
import java.util.List;

public class BridgeListener implements PHSDKListener
{
	final static BridgeListener INSTANCE = new BridgeListener();

	/**
	 * Keys are lower-cased MACs so lookups ignore case; the null key holds the wildcard driver,
	 * which HashMap allows.
	 */
	private static final HashMap<String, Driver> registered = new HashMap<String, Driver>();
	
	public synchronized void register(Driver driver, String macAddress)
	{
		if(macAddress != null)
			registered.put(macAddress.toLowerCase(), driver);
		else
			registered.put(null, driver);
	}
	
	public synchronized void unregister(PHBridge bridge)
	{
		registered.remove(bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toLowerCase());
	}
	
	@Override
	public synchronized void onAccessPointsFound(List<PHAccessPoint> accessPoints) 
	{
		for (PHAccessPoint accessPoint : accessPoints)
		{
			String mac = accessPoint.getMacAddress().toLowerCase();
			Driver driver = registered.get(mac);
			// Binding the wildcard driver under this MAC lets the later callbacks, which look up
			// only by MAC, find it; the null entry itself stays in the map.
			if(driver == null)
			{
				driver = registered.get(null);
				if(driver != null)
					registered.put(mac, driver);
			}
			// A driver that already holds a bridge is skipped, so repeated search results do not
			// reconnect it.
			if(driver != null && driver.getBridge() == null)
			{
 				// The username saved per driver name by onBridgeConnected is reused here so a
 				// known bridge does not ask for pushlink again.
 				String username = userBase.varGet("__RALDABEX__HUE_username_" + driver.getName() + "!");
				if(username != null && !username.isEmpty())
					accessPoint.setUsername(username);
				
				PHHueSDK phHueSDK = driver.getPhHueSDK();
				
				if(!phHueSDK.isAccessPointConnected(accessPoint))
				{
					driver.messageLog("Connecting to AP '" + accessPoint.getMacAddress() + "'...");
					// Failures are only logged; the driver's init wait loop then runs out and
					// reports the bridge as not found.
					try
					{
						phHueSDK.connect(accessPoint);
					} catch(Exception e)
					{
						driver.errorLog("Connection error: " + e.getLocalizedMessage());
					}
				}
			}
		}
	}

	@Override
	public void onAuthenticationRequired(PHAccessPoint accessPoint) 
	{
		Driver driver = registered.get(accessPoint.getMacAddress().toLowerCase());
		if(driver != null)
		{
			if(Configuration.verboseLog)
				driver.messageLog("Authentication Required on AP - MAC: " + accessPoint.getMacAddress()+", IP: "+accessPoint.getIpAddress()+", User: "+accessPoint.getUsername());
			PHHueSDK phHueSDK = driver.getPhHueSDK();
			// Pushlink needs the bridge button pressed; the datapoint is raised with an event so
			// the user is told, and init later resets it to 0.
			phHueSDK.startPushlinkAuthentication(accessPoint);
			driver.ioWrite(true, "authentication", "1");
		}
	}

	@Override
	public void onBridgeConnected(PHBridge b, String username) 
	{
		Driver driver = registered.get(b.getResourceCache().getBridgeConfiguration().getMacAddress().toLowerCase());
		if(driver != null)
		{
			// Setting the bridge is what ends the polling wait in Driver.init.
			driver.setBridge(b);
			userBase.varSet("__RALDABEX__HUE_username_" + driver.getName() + "!", username);
		}
	}

	@Override
	public void onCacheUpdated(List<Integer> cacheNotificationsList, PHBridge bridge) 
	{
		Driver driver = registered.get(bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toLowerCase());
		if(driver != null)
		{
			if(Configuration.verboseLog)
				driver.messageLog("Cache Update");
			// Only light cache changes refresh datapoints; other notification types are ignored.
			if (cacheNotificationsList.contains(PHMessageType.LIGHTS_CACHE_UPDATED)) 
				driver.updateLigthsState();
		}
	}

	@Override
	public void onConnectionResumed(PHBridge bridge) 
	{
		Driver driver = registered.get(bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toLowerCase());
		if(driver != null)
		{
			driver.setBridge(bridge);
			// The quit flag is read by Driver.loop, which stops once it is true.
			driver.quit = false;
		}
	}

	@Override
	public void onConnectionLost(PHAccessPoint accessPoint) 
	{
		Driver driver = registered.get(accessPoint.getMacAddress().toLowerCase());
		if(driver != null)
		{
			driver.errorLog("Connection lost");
			driver.quit = true;
		}
	}

	@Override
	public void onError(int code, final String message)
	{
		if (Configuration.verboseLog)
			user.errorLog("Hue driver Warning - Listner error: " + code + " - " + message);
	}

	@Override
	public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) 
	{
		if (Configuration.verboseLog)
			user.messageLog("Hue driver Warning - Parsing Errors");
	}
}
