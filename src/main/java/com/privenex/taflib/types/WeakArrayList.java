package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list that holds its elements weakly: collected elements drop out. Elements are compared by
 * identity. Iteration runs over a snapshot of the live elements, so an element may remove itself
 * (or others) while the list is being iterated.
 */
public class WeakArrayList<T> implements Iterable<T> {

    private final List<WeakReference<T>> mItems = new ArrayList<>();

    public synchronized void add(T item) {
        // Duplicates are allowed here; addUnique prevents them.
        mItems.add(new WeakReference<>(item));
    }

    /**
     * Adds the element unless it is already in the list.
     */
    public synchronized void addUnique(T item) {
        if (indexOf(item) < 0) {
            add(item);
        }
    }

    public synchronized void remove(T item) {
        int index = indexOf(item);
        if (index >= 0) {
            // Only the first match is removed.
            mItems.remove(index);
        }
    }

    /**
     * The number of elements not yet collected.
     */
    public synchronized int size() {
        // Purged first, so collected elements are not counted.
        purge();
        return mItems.size();
    }

    public synchronized void clear() {
        mItems.clear();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        // The snapshot holds strong references until the iterator is dropped.
        List<T> live = new ArrayList<>();
        for (WeakReference<T> ref : mItems) {
            T item = ref.get();
            if (item != null) {
                live.add(item);
            }
        }
        return live.iterator();
    }

    private int indexOf(T item) {
        purge();
        for (int i = 0; i < mItems.size(); i++) {
            // Identity, not equals(); after purge a null item matches nothing.
            if (mItems.get(i).get() == item) {
                return i;
            }
        }
        return -1;
    }

    private void purge() {
        for (Iterator<WeakReference<T>> it = mItems.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }
}
