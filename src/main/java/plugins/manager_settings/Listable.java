package plugins.manager_settings;

// an element of the settings lists: its id, and its label in a UI list (null: not listed there)

public abstract class Listable {

	/**
	 * The id is package-private and mutable. Grid passes null and derives its id instead.
	 */
	String id;

	Listable(String id) {
		this.id = id;
	}

	String getId() {
		return id;
	}

	abstract String getListLabel(String listId);
}
