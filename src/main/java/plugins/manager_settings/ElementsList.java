/*
 * A Vector of Listable elements with a case-insensitive ID lookup: "Com1" matches an element with
 * ID "com1".
 */
package plugins.manager_settings;

import java.util.Vector;

public class ElementsList<T extends Listable> extends Vector<T> {

    private static final long serialVersionUID = -7839524839355755172L;

    boolean containsIdIgnoreCase(String id) {
        for (T e : this) {
            if (e.getId().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

}
