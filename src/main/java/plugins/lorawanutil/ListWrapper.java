/*
 * Base for labelled entity lists. Subclasses supply labels, and sort returns a new list with
 * undiscovered entities first, each group ordered by id ignoring case.
 */
package plugins.lorawanutil;

import drivers.lorawan.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ListWrapper<T extends Entity> {
    private final static Comparator<Entity> COMPARATOR = new Comparator<Entity>() {
        @Override
        public int compare(Entity o1, Entity o2) {
            if (o1.discovered != o2.discovered) {
                return o1.discovered ? 1 : -1;
            } else {
                return o1.id.compareToIgnoreCase(o2.id);
            }
        }
    };

    abstract String getLabel(T entity, String prefix);

    List<T> sort(Collection<T> inputList) {
        // Sorts a copy, so the caller's collection keeps its order.
        List<T> sorted = new ArrayList<T>(inputList);
        Collections.sort(sorted, COMPARATOR);
        return sorted;
    }

}
