/*
 * Represents a saved backup as a list entry holding a timestamp, a path and a name. getRow renders
 * it as a two-row HTML table with the escaped name above the formatted time. compare orders newer
 * backups before older ones. select and toDBString return null, and onRemove does nothing.
 */
package plugins.wiringeditor;

import java.text.SimpleDateFormat;

public class Backup implements Listable {
	private static final long serialVersionUID = -7398773823941701453L;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	final long ts;
	final String path;
	final String name;

	public Backup(long ts, String path, String name) {
		super();
		this.ts = ts;
		this.path = path;
		this.name = name;
	}

	@Override
	public String getRow(String list, Object filter) {
		String row = "<table class=\"listtable\">";
		row += "<tr><td class=\"name\">" + escapeHtml(name) + "</td></tr>";
		// The long timestamp is treated as epoch milliseconds and printed as day/month/year and
		// 24-hour time.
		row += "<tr><td class=\"id\">" + dateFormat.format(ts) + "</td></tr>";
		row += "</table>";
		return row;
	}

	private static String escapeHtml(String s) {
		if (s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	@Override
	public String select(String list, boolean repeat, boolean up, String session) throws Exception {
		return null;
	}

	@Override
	public int compare(Listable anotherListable) {
		if (anotherListable instanceof Backup) {
			Backup b = (Backup)anotherListable;
			// newest first
			return Long.compare(b.ts, this.ts);
		}
		// Any entry that is not a Backup compares as equal, so mixed lists keep no defined order
		// against it.
		return 0;
	}

	@Override
	public void onRemove() throws Exception {
	}

	@Override
	public String toDBString() {
		return null;
	}
}
