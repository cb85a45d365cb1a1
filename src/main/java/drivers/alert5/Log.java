/*
 * Holds one log entry, a timestamp plus a message, parsed from a pipe-separated text line.
 */
package drivers.alert5;

import com.raldabex.userBase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log
{
	Date	date;
	String	msg;
	
	public Log(Date date, String msg)
	{
		this.date = date;
		this.msg = msg;
	}
	
	/**
	 * Expects "dd-MM-yyyy HH:mm:ss | message"; text after a second pipe is dropped, and a bad date
	 * or a missing pipe logs an error and returns null.
	 */
	public static Log readMostRecentLog(String line)
	{
		try
		{
			String[] lineSplitted = line.split("\\|");
			String sDate = lineSplitted[0].trim();
			SimpleDateFormat sdtf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Date date = sdtf.parse(sDate);
			
			return new Log(date, lineSplitted[1].trim());
		}
		catch (Exception e)
		{
			userBase.errorLog("error while reading most recent log from raldabex db");
			return null;
		}
	}
	
	public Date getTime()
	{
		return date;
	}
}
