package com.raldabex;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Online weather: the current weather of the OpenWeatherMap API (GET /data/2.5/weather, JSON) polled into I/O points.
class WXOnline {

	private String serverName;
	private URL url;

	void monitor(int ioIndex, ioMonitor me) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		ArrayBlockingQueue<String> ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");

		// options: appid (API key), city [+ country] | lat + lon | id, units (metric), lang, pollinterval (s)
		String appid = null, city = null, country = null, lat = null, lon = null, id = null, units = "metric", lang = null;
		long pollInterval = 600000;
		for (String o : Configuration.ioServersOptions.elementAt(ioIndex).split(",")) {
			int p = o.indexOf('=');
			if (p < 1) continue;
			String param = o.substring(0, p).trim().toLowerCase(), value = o.substring(p + 1).trim();
			if (param.equals("appid") || param.equals("apikey")) appid = value;
			else if (param.equals("city")) city = value;
			else if (param.equals("country")) country = value;
			else if (param.equals("lat")) lat = value;
			else if (param.equals("lon")) lon = value;
			else if (param.equals("id")) id = value;
			else if (param.equals("units")) units = value;
			else if (param.equals("lang")) lang = value;
			else if (param.equals("pollinterval")) {
				try { pollInterval = Math.max(10, Long.parseLong(value)) * 1000; }
				catch (Exception e) { raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored"); }
			}
		}

		try { userCode.IOStartupEvent(ioIndex); }
		catch (Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);

		try {
			// the service: ioServersIP[:ioServersPort] (https on port 443), else api.openweathermap.org
			InetSocketAddress addr = Configuration.ioServersTCPAddress.elementAt(ioIndex);
			String base = "https://api.openweathermap.org";
			if (addr != null) base = (addr.getPort() == 443 ? "https://" : "http://") + addr.getHostString() + (addr.getPort() > 0 ? ":" + addr.getPort() : "");
			StringBuilder q = new StringBuilder("units=" + enc(units));
			if (id != null) q.append("&id=").append(enc(id));
			else if (lat != null && lon != null) q.append("&lat=").append(enc(lat)).append("&lon=").append(enc(lon));
			else if (city != null) q.append("&q=").append(enc(country == null ? city : city + "," + country));
			if (lang != null) q.append("&lang=").append(enc(lang));
			if (appid != null) q.append("&appid=").append(enc(appid));
			url = new URL(base + "/data/2.5/weather?" + q);

			read();
			SystemState.ioServersInitializedSet(ioIndex, true);
			SystemState.ioWrite(serverName + ".connection", "online");
			long nextPoll = System.currentTimeMillis() + pollInterval;
			while (!me.quit) {
				me.heartbeat = System.currentTimeMillis();
				String cmd = ioqtx.poll(1, TimeUnit.SECONDS);
				if ((cmd != null && cmd.toLowerCase().startsWith("refresh=")) || System.currentTimeMillis() >= nextPoll) {
					read();
					nextPoll = System.currentTimeMillis() + pollInterval;
				}
			}
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception [" + serverName + "] - " + e);
		}
		me.quit = true;
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioWrite(serverName + ".connection", "offline");
	}

	private void read() throws Exception {
		HttpResponse r = util.httpGet(url, null, null);
		if (r.code != 200) throw new Exception("HTTP " + r.code + " " + (r.content == null ? "" : r.content.trim()));
		if (Configuration.verboseLog) raldabex.messageLog("ioMonitor - weather [" + serverName + "] " + r.content);
		JSONObject j = new JSONObject(r.content);
		JSONObject main = j.getJSONObject("main");
		write("temperature", main.opt("temp"));
		write("temperature.feelslike", main.opt("feels_like"));
		write("temperature.min", main.opt("temp_min"));
		write("temperature.max", main.opt("temp_max"));
		write("humidity", main.opt("humidity"));
		write("pressure", main.opt("pressure"));
		JSONObject wind = j.optJSONObject("wind");
		if (wind != null) {
			write("wind.speed", wind.opt("speed"));
			write("wind.direction", wind.opt("deg"));
			write("wind.gust", wind.opt("gust"));
		}
		JSONObject clouds = j.optJSONObject("clouds");
		if (clouds != null) write("clouds", clouds.opt("all"));
		JSONObject rain = j.optJSONObject("rain"), snow = j.optJSONObject("snow");
		write("rain", rain == null ? 0 : rain.opt("1h"));
		write("snow", snow == null ? 0 : snow.opt("1h"));
		JSONArray weather = j.optJSONArray("weather");
		if (weather != null && weather.length() > 0) {
			write("condition", weather.getJSONObject(0).optString("main").toLowerCase());
			write("description", weather.getJSONObject(0).opt("description"));
			write("icon", weather.getJSONObject(0).opt("icon"));
		}
		write("visibility", j.opt("visibility"));
		write("location", j.opt("name"));
	}

	private void write(String point, Object value) {
		if (value != null && value != JSONObject.NULL) SystemState.ioWrite(serverName + "." + point, value.toString());
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
