/*
 * Fixed-capacity list of the most recent elements, guarded by the instance lock. insert evicts the
 * oldest element once over capacity, and copy returns a snapshot to iterate without the lock.
 */
package com.fenrelio.sdk.utils;

import java.util.ArrayList;
import java.util.List;

public class FifoBuffer<T> {

    private int      size;
    private final    List<T> data = new ArrayList<>();

    public FifoBuffer(int size) {
        this.size = size;
    }

    public synchronized List<T> copy() {
        List<T> newList = new ArrayList<>();
        newList.addAll(data);
        return newList;
    }

    public synchronized void insert(T element) {
        data.add(element);
        // With capacity 2 holding [a, b], inserting c leaves [b, c]; with capacity 0 the buffer
        // stays empty.
        if (data.size() > size) {
            data.remove(0);
        }
    }
}
