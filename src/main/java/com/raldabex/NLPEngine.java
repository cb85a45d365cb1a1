/*
 * Finds dictionary files in the working directory whose names start with "nlpdictionary", then a
 * '_' or '-', and end in ".txt", and keeps one NLP instance per language suffix. Text is handed to
 * the instance that scores it highest. Calling load() again reloads known languages and adds new
 * ones.
 */
package com.raldabex;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NLPEngine
{
	private static HashMap<String,NLP> instances = new HashMap<String,NLP>();
	
	public static void load()
	{
		File[] rootFiles = new File(".").listFiles();
		
		for (int i = 0; i < rootFiles.length; i++)
		{
			String name = rootFiles[i].getName();
			
			if (name.startsWith("nlpdictionary") && (name.charAt(13)=='_' || name.charAt(13)=='-') && name.endsWith(".txt"))
			{
				// Strips the 14-character prefix and the ".txt" suffix, e.g.
				// "nlpdictionary_en.txt" gives "en".
				String language = name.substring(14,name.length()-4);
				
				if (instances.containsKey(language)) {
					NLP instance = instances.get(language);
					instance.dictionaryFileCheckLoad();
				}
				else
				{
					NLP instance = new NLP(name);
					instance.init();
					instances.put(language,instance);
					
				}
			}
		}
	}
	
	public static String languageProcessor(String session, String userid, String text)
	{
		NLP languageInstance = null;
		int languageScore = 0;
		
		// With zero instances the loop does nothing, languageInstance stays null and "error" is
		// returned.
		if (instances.size() != 1)
		{
			Iterator<Map.Entry<String, NLP>> entries = instances.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry<String, NLP> entry = entries.next();
				NLP instance = entry.getValue();
				
				int score = instance.languageMatch(text);
				
				// The comparison is strict, so a score of 0 never selects an instance, and on a
				// tie the first entry in HashMap iteration order wins.
				if (score > languageScore)
				{
					languageScore = score;
					languageInstance = instance;
				}
			}
		}
		else
		{
			languageInstance = instances.values().iterator().next();
		}
		
		if (languageInstance != null)
		{
			return languageInstance.process(session,userid,text,null,null);
		}
		
		if (Configuration.verboseLog)
		{
			raldabex.errorLog("NLP ERROR: no match: "+text);
		}
		
		return "error";
	}
}
