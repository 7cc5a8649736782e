/*
 * Wraps a Runnable behind an atomic flag that starts true. kill and activate toggle the flag, and
 * run forwards to the wrapped task only if the flag is set when run begins, so kill does not stop
 * a run already underway.
 */
package it.csystem.android.pess.pessVideoverifica;

import java.util.concurrent.atomic.AtomicBoolean;

public class KillableRunnable implements Runnable
{
    private AtomicBoolean m_isActive = new AtomicBoolean();
    private Runnable m_runnable;

    public KillableRunnable(final Runnable runnable)
    {
        m_runnable = runnable;
        m_isActive.set(true);
    }

    boolean isActive()
    {
        return m_isActive.get();
    }

    public void activate()
    {
        m_isActive.set(true);
    }

    public void kill()
    {
        m_isActive.set(false);
    }

    @Override
    public void run()
    {
        if (m_isActive.get())
            m_runnable.run();
    }
}
