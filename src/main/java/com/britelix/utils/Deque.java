/*
 * A LinkedList guarded by the instance's lock holds the items; they can be added and removed at
 * either end, so it serves as a queue or a stack, and nothing bounds its size.
 */
package com.britelix.utils;

import java.util.LinkedList;

/**
 * A small double-ended work queue; every method is synchronized, so it can also be polled outside
 * a synchronized block. The capacity is a hint only: callers trim the queue themselves.
 */
public class Deque<T> {

    private final LinkedList<T> mList = new LinkedList<T>();

    public Deque(int capacity) {
    }

    public synchronized void addFirst(T item) {
        mList.addFirst(item);
    }

    public synchronized void addLast(T item) {
        mList.addLast(item);
    }

    /** The first item, removed; null when empty. */
    public synchronized T pollFirst() {
        return mList.pollFirst();
    }

    /** The last item, removed; null when empty. */
    public synchronized T pollLast() {
        return mList.pollLast();
    }
}
