/*
 * Cancellation contract: cancel raises the flag and isCancelled lets a worker poll it.
 */
package com.valvoria.school;

/**
 * A load or save of a cache map that another thread may cancel.
 */
public interface CacheTask
{
    void cancel();

    boolean isCancelled();
}
