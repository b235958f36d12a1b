package com.elvovia.ad.internal.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Has no synchronization of its own. add does not check for duplicates.
 */
public class WeakList<T> {
    public ArrayList<WeakReference<T>> references;

    public WeakList() {
        references = new ArrayList<>();
    }

    public void add(T item) {
        references.add(new WeakReference<>(item));
    }

    /**
     * Returns strong references, so entries cannot clear mid-iteration. Also prunes cleared
     * entries, changing references.
     */
    public ArrayList<T> snapshot() {
        ArrayList<T> copying = new ArrayList<>();
        copyAliveInto(copying);
        return copying;
    }

    // copies live items into the collection and drops cleared references
    public final void copyAliveInto(Collection<T> list) {
        WeakReference<T> weak;
        ArrayList<WeakReference<T>> copying;
        copying = new ArrayList<>();
        T f;
        for (WeakReference<T> p : references) {
            weak = p;
            f = weak.get();
            if (f != null) {
                copying.add(weak);
                list.add(f);
            }
        }
        references = copying;
    }
}
