/*
 * Set whose elements are keys of a WeakHashMap with null values, so size and iteration cover only
 * elements not yet collected.
 */
package pdf.reader.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Set backed by a WeakHashMap: elements are held weakly.
 */
public final class WeakSet<E> extends AbstractSet<E> implements Set<E> {

	public final WeakHashMap<E, Void> items = new WeakHashMap<E, Void>();

	@Override
	public boolean add(E e) {
		// A duplicate returns false and the stored key stays as it was.
		if (items.containsKey(e))
			return false;
		items.put(e, null);
		return true;
	}

	@Override
	public Iterator<E> iterator() {
		return items.keySet().iterator();
	}

	@Override
	public int size() {
		return items.size();
	}

}
