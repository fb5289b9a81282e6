package org.apache.a.a.c;

import java.io.Serializable;
import java.util.EventListener;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List of {@link EventListener} items.
 */
public final class a implements Serializable, Iterable<EventListener> {
	
	/**
	 * List of {@link EventListener}s.
	 */
	public final CopyOnWriteArrayList<EventListener> a =
			new CopyOnWriteArrayList<EventListener>();

	/**
	 * Get {@link Iterator} over listeners, implementing {@link Iterable} interface.
	 * 
	 * @return Iterator over listeners.
	 */
	@Override
	public final Iterator<EventListener> iterator() {
		// The copy-on-write list yields a snapshot iterator, so listeners added or removed while
		// iterating are not seen and no ConcurrentModificationException is thrown.
		return a.iterator();
	}
}
