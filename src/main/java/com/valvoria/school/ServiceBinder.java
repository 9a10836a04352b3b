/*
 * Generic Binder whose only state is a weak reference to the service; clients read it through
 * serviceRef.get(), which returns null once the service is collected.
 */
package com.valvoria.school;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
