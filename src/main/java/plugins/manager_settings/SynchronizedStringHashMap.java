/*
 * Wraps a LinkedHashMap from string keys to Listable values. Every access except entrySet goes
 * through a method synchronized on the wrapper object. Iteration follows insertion order, unless
 * sortedValues is used.
 */
package plugins.manager_settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SynchronizedStringHashMap<V extends Listable>
{
	LinkedHashMap<String, V> map = new LinkedHashMap<String, V>(); // preserves insertion order
	
	synchronized boolean containsKeyIgnoreCase(String key)
	{
		// Linear scan that compares the key against every stored key.
		for (String k : this.map.keySet()) if (k.equalsIgnoreCase(key)) return true;
		
		return false;
	}

	//...........................................................................
	
	synchronized Collection<V> values()
	{
		// Returns the map's live view, not a copy, so later puts and removes show through.
		return this.map.values();
	}
	
	//...........................................................................
	
	synchronized Collection<V> sortedValues()
	{
		// Copies the values first, so sorting leaves the map's own order untouched. Ids compare
		// with String.compareTo, which is case-sensitive, so "B" sorts before "a".
		List<V> sortedValues = new ArrayList<V>(this.map.values());
		Collections.sort(sortedValues, new Comparator<V>()
		{
			@Override
			public int compare(V v1, V v2)
			{
				return v1.getId().compareTo(v2.getId());
			}
		});
		
		return sortedValues;
	}
	
	//...........................................................................
	
	synchronized V put(String key, V value)
	{
		// Returns the value previously stored under key, or null if there was none.
		return this.map.put(key, value);
	}
	
	//...........................................................................
	
	synchronized V get(String key)
	{
		return this.map.get(key);
	}
	
	//...........................................................................
	
	synchronized V remove(String key)
	{
		return this.map.remove(key);
	}
	
	//...........................................................................
	
	synchronized int size()
	{
		return this.map.size();
	}
	
	//...........................................................................

	synchronized Set<String> keySet()
	{
		return this.map.keySet();
	}
	
	//...........................................................................
	
	Set<Map.Entry<String, V>> entrySet()
	{
		return this.map.entrySet();
	}
}
