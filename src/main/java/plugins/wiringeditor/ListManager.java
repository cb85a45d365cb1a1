/*
 * Keeps a keyed map of Listable entries and mirrors it in one or more UI select lists. When named,
 * the map is loaded from and saved to Database at construction and on every put, remove and save.
 * Each save redraws every attached list by sorting the entries with Listable.compare and asking
 * each for its row under the list's id and a filter. All public methods lock the manager, so
 * changes and redraws are serialized.
 */
package plugins.wiringeditor;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ListManager<V extends Listable> implements Serializable {
	private static final long serialVersionUID = -1596924002459778135L;
	private final String name;
	private HashMap<String, V> map = new HashMap<String, V>();
	private Vector<SelectList> lists = new Vector<SelectList>();

	public ListManager(String name) throws Exception {
		this.name = name;
		// Loading runs before any list is attached, so the first addList already sees the stored
		// entries.
		load();
	}

	void load() throws Exception {
		// A null name keeps the map in memory only; save then just redraws.
		if (name != null) {
			try {
				map = Database.loadStringHashMap(name);
			} catch (IOException e) {
				WiringEditor.log(WiringEditor.LOG_VERBOSE, "List not found: " + name);
				map = new HashMap<String, V>();
			}
		}
	}

	public ListManager() throws Exception {
		this(null);
	}

	public void addList(String id, String firstRow) throws Exception {
		lists.add(new SelectList(id, firstRow));
		// A new list is drawn at once for all sessions.
		update(null);
	}

	public synchronized void put(String key, V value) throws Exception {
		map.put(key, value);
		save(null);
	}

	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}

	public synchronized V get(String key) {
		if (key == null) return null;
		return map.get(key);
	}

	public synchronized V remove(String key) throws Exception {
		return remove(key, null);
	}

	public synchronized V remove(String key, String session) throws Exception {
		if (key == null) return null;
		V e = map.remove(key);
		// Saves before calling onRemove, and calls onRemove only if the key was present.
		save(session);
		if (e != null)
			e.onRemove();
		return e;
	}

	public synchronized void clearMap() {
		// Clears without saving or redrawing.
		map.clear();
	}

	public synchronized void save(String session) throws Exception {
		if (name != null)
			Database.save(name, map);
		update(session);
	}

	public synchronized String select(String list, String key, boolean repeat, boolean up, String session) throws Exception {
		return map.get(key).select(list, repeat, up, session);
	}

	public synchronized boolean containsKey(String key) {
		if (key == null) return false;
		return map.containsKey(key);
	}

	public synchronized void update(String session) throws Exception {
		update(null, session);
	}

	public synchronized void update(Object filter, String session) throws Exception {
		for (SelectList l : lists)
				l.update(filter, session);
	}

	public synchronized Collection<V> values() {
		// These return the map's live views, so changes through them bypass saving and redrawing.
		return map.values();
	}

	public synchronized Set<String> keySet() {
		return map.keySet();
	}

	public synchronized Set<Map.Entry<String, V>> entrySet() {
		return map.entrySet();
	}

	private synchronized ArrayList<Map.Entry<String, V>> sortedEntrySet() {
		ArrayList<Map.Entry<String, V>> set = new ArrayList<Map.Entry<String, V>>(map.entrySet());
		Collections.sort(set, new Comparator<Map.Entry<String, V>>() {
			@Override
			public int compare(Map.Entry<String, V> e1, Map.Entry<String, V> e2) {
				// Order comes from each value's compare, so entries of different types may compare
				// as equal.
				return e1.getValue().compare(e2.getValue());
			}
		});
		return set;
	}

	private class SelectList implements Serializable {
		private static final long serialVersionUID = -1512631800229450570L;
		private final String id;
		private final String firstRow;

		private SelectList(String id, String firstRow) {
			// The id gets ".list" appended, so "input" becomes "input.list", and getRow receives
			// it as the list name.
			this.id = id + ".list";
			this.firstRow = firstRow;
		}

		private void update(Object filter, String session) throws Exception {
			StringBuilder values = new StringBuilder();
			StringBuilder labels = new StringBuilder();
			// The first row uses the same text as its value and its label.
			if (firstRow != null) {
				values.append(firstRow).append(",");
				labels.append(firstRow).append(",");
			}
			ArrayList<Map.Entry<String, V>> set = sortedEntrySet();
			for (Map.Entry<String, V> entry : set) {
				String row = entry.getValue().getRow(id, filter);
				// A null row hides the entry; otherwise its key becomes the value and its row the
				// label at the same position.
				if (row != null) {
					values.append(entry.getKey()).append(",");
					labels.append(row).append(",");
				}
			}
			// Drops the trailing comma; an empty list sends empty strings.
			if (values.length() > 0) values.deleteCharAt(values.length() - 1);
			if (labels.length() > 0) labels.deleteCharAt(labels.length() - 1);
			// With no session the lists are set without a session argument; otherwise only that
			// session's copy is set.
			if (session == null) {
				WiringEditor.uiSet(id, "values", values.toString());
				WiringEditor.uiSet(id, "labels", labels.toString());
			} else {
				WiringEditor.uiSet(id, "values", values.toString(), session);
				WiringEditor.uiSet(id, "labels", labels.toString(), session);
			}
		}
	}
}
