/*
 * Defines what ListManager requires of its entries: a row for a given list and filter (null hides
 * it), selection handling, ordering, a record string for Database, and cleanup on removal.
 */
package plugins.wiringeditor;

import java.io.Serializable;

public interface Listable extends Serializable {
	String getRow(String list, Object filter);
	String select(String list, boolean repeat, boolean up, String session) throws Exception;
	int compare(Listable anotherListable);
	String toDBString();
	void onRemove() throws Exception;
}
