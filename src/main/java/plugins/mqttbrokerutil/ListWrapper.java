/*
 * Sorts entities for display, and subclasses supply each item's label for a time zone.
 */
package plugins.mqttbrokerutil;

import drivers.lorawan.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ListWrapper<T extends Entity> {

	private static final Comparator<Entity> COMPARATOR = new Comparator<Entity>() {
		@Override
		public int compare(Entity o1, Entity o2) {
			// Entities not yet discovered sort before discovered ones, and each group is ordered
			// by id ignoring case.
			if (o1.discovered != o2.discovered) {
				return o1.discovered ? 1 : -1;
			} else {
				return o1.id.compareToIgnoreCase(o2.id);
			}
		}
	};
	
	abstract String getLabel(T item, String timezone);
	
	List<T> sort(Collection<T> values) {
		List<T> list = new ArrayList<T>(values);
		Collections.sort(list, COMPARATOR);
		return list;
	}
}
