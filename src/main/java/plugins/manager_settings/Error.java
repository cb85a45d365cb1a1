/*
 * A listable validation message whose text is its ID. The constructor adds it to Settings.errors
 * keyed by the message, so constructing one is enough to report it.
 */
package plugins.manager_settings;

public class Error extends Listable {

    final Listable element;

    Error(String message, Listable element) {
        super(message);
        this.element = element;
        Settings.errors.put(message, this);
    }

    @Override
    String getListLabel(String list) {
        return id;
    }

    String getMessage() {
        return getId();
    }
}
