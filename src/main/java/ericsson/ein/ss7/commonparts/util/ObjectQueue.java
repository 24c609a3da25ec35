/*
 * Blocking bounded FIFO kept in one LinkedList and guarded by the object's monitor. Producers wait
 * in enqueue while the size has reached capacity, and consumers wait in dequeue while the list is
 * empty. Each change calls notifyAll, so waiters of both kinds wake and recheck their condition.
 */
package ericsson.ein.ss7.commonparts.util;

import java.util.LinkedList;

/**
 * A bounded FIFO queue: enqueue waits while it is full and dequeue
 * while it is empty.
 */
public final class ObjectQueue
{
    private final LinkedList m_objects = new LinkedList();
    private final int m_capacity;

    public ObjectQueue(int capacity)
    {
        m_capacity = capacity;
    }

    public synchronized void enqueue(Object obj)
    {
        // A loop, not an if: a woken thread rechecks because another may have taken the free slot
        // first. A capacity of 0 or less blocks every enqueue.
        while (m_objects.size() >= m_capacity) {
            waitInterruptible();
        }
        m_objects.addLast(obj);
        notifyAll();
    }

    public synchronized Object dequeue()
    {
        while (m_objects.isEmpty()) {
            waitInterruptible();
        }
        // Waking the others before the removal is harmless, because they cannot run until this
        // method returns and releases the monitor.
        notifyAll();
        return m_objects.removeFirst();
    }

    public synchronized boolean isEmpty()
    {
        return m_objects.isEmpty();
    }

    public synchronized boolean isFull()
    {
        return m_objects.size() >= m_capacity;
    }

    public synchronized String toString()
    {
        return "[ObjectQueue " + m_objects.size() + "/" + m_capacity + "]";
    }

    private void waitInterruptible()
    {
        try {
            wait();
        } catch (InterruptedException e) {
            // Turns an interrupt into an unchecked exception, so callers need no
            // InterruptedException handling.
            throw new UnsupportedOperationException(
                "Usage error. Interrupt not supported: " + e);
        }
    }
}
