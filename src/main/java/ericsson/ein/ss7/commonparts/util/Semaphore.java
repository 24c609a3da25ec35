package ericsson.ein.ss7.commonparts.util;

/**
 * A counting semaphore whose count lies between 0 and a maximum.
 */
public final class Semaphore
{
    private int m_count;
    private final int m_max;

    public Semaphore(int initial, int max)
    {
        m_count = initial;
        m_max = max;
    }

    /** Waits until the count is above zero, then takes one. */
    public synchronized void waitIfNeeded()
    {
        while (m_count <= 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new UnsupportedOperationException(
                    "Usage error. Interrupt not supported: " + e);
            }
        }
        m_count--;
    }

    /** Gives one back, waking a waiting thread. */
    public synchronized void signal()
    {
        // Signals beyond the maximum are dropped, so the count never exceeds it; a waiter is woken
        // anyway.
        if (m_count < m_max) {
            m_count++;
        }
        // One notify is enough, because every waiter waits for the same condition and each signal
        // frees one.
        notify();
    }
}
