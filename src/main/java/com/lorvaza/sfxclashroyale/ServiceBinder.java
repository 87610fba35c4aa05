/*
 * A Binder subclass that carries its service as a weak reference typed by T.
 */
package com.lorvaza.sfxclashroyale;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client that
 * outlives the binding doesn't keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * serviceRef.get() returns null once the service has been collected, so callers check for null
     * before using it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
