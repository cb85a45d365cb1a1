/*
 * Persists editor values in userBase variables named with the prefix "__raldabex__wrng.", the
 * variable name and a trailing "!", or ".map!" for maps. A map is flattened into key, value class
 * name and value record triples joined by '&', with any '&' inside a key or record doubled. split
 * undoes that doubling, and loadStringHashMap rebuilds each value through its class's one-String
 * constructor. An empty or null stored string counts as absent, so every loader throws IOException
 * for it and delete writes an empty string.
 */
package plugins.wiringeditor;

import com.raldabex.userBase;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Database {
	static void save(String variableName, String string) throws Exception {
		if (string == null) throw new Exception("null string");
		if (string.equals("")) throw new Exception("empty string");
		userBase.varSet("__raldabex__wrng." + variableName + "!", string);
	}

	static void save(String variableName, int num) {
		userBase.varSet("__raldabex__wrng." + variableName + "!", Integer.toString(num));
	}

	static void save(String variableName, HashMap<String, ? extends Listable> map) throws IOException {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, ? extends Listable> entries : map.entrySet()) {
			// Doubling '&' lets split tell a literal from a separator: key "a&b", class X and
			// record "v" become "a&&b&X&v". The class name is not doubled.
			s.append('&').append(entries.getKey().replace("&", "&&"));
			s.append('&').append(entries.getValue().getClass().getName());
			s.append('&').append(entries.getValue().toDBString().replace("&", "&&"));
		}
		String value;
		// An empty map is stored as "", which loadStringHashMap later reports as "variable not
		// found".
		if (s.length() == 0) value = "";
		else value = s.substring(1);
		userBase.varSet("__raldabex__wrng." + variableName + ".map!", value);
	}

	static String loadString(String variableName) throws IOException {
		String s = userBase.varGet("__raldabex__wrng." + variableName + "!");
		if ((s == null) || (s.equals(""))) throw new IOException("variable not found: " + variableName);
		return s;
	}

	static int loadInt(String variableName) throws IOException, NumberFormatException {
		String s = userBase.varGet("__raldabex__wrng." + variableName + "!");
		if ((s == null) || (s.equals(""))) throw new IOException("variable not found: " + variableName);
		return Integer.parseInt(s);
	}

	@SuppressWarnings("unchecked")
	static <V extends Listable> HashMap<String, V> loadStringHashMap(String variableName) throws Exception {
		String s = userBase.varGet("__raldabex__wrng." + variableName + ".map!");
		if ((s == null) || (s.equals(""))) throw new IOException("variable not found: " + variableName);
		Vector<String> entries = split(s, '&');
		HashMap<String, V> map = new HashMap<String, V>();
		// Entries are read three at a time as key, class name and record, in the order save wrote
		// them.
		for (int i = 0; i < entries.size(); i+=3) {
			String key = entries.get(i);
			Class<V> valClass = (Class<V>) Class.forName(entries.get(i+1));
			// Each stored value class must declare a constructor taking one String, such as
			// InputGroup(String); setAccessible also admits non-public ones.
			Constructor<V> ctor = valClass.getDeclaredConstructor(String.class);
			ctor.setAccessible(true);
			V val = ctor.newInstance(entries.get(i+2));
			map.put(key, val);
		}
		return map;
	}

	// a doubled splitter character stands for a literal one
	static Vector<String> split(String s, char splitter) {
		Vector<String> entries = new Vector<String>();
		StringBuilder entry = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != splitter) {
				entry.append(c);
			} else {
				// A doubled splitter adds one literal character and skips the second, so
				// split("a&&b&c", '&') gives ["a&b", "c"].
				if ((i+1 < s.length()) && (s.charAt(i+1) == splitter)) {
					entry.append(c);
					i++;
				} else {
					entries.add(entry.toString());
					entry = new StringBuilder();
				}
			}
		}
		// The last field is always added, so an empty string yields one empty entry and a trailing
		// splitter yields an empty final entry.
		entries.add(entry.toString());
		return entries;
	}

	static void delete(String variableName) {
		// Only the plain "!" variable is cleared, and loadString and loadInt then treat it as not
		// found.
		userBase.varSet("__raldabex__wrng." + variableName + "!", "");
	}
}
