/*
 * The flag form of CacheTask: cancel sets it once and nothing resets it, so a cancelled signal
 * stays cancelled.
 */
package com.valvoria.school;

public class CancelSignal implements CacheTask
{
    // set on the main thread, read on the worker thread
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
