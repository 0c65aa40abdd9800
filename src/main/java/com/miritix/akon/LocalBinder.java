/*
 * Gives same-process clients the service object through a weak reference set once in the
 * constructor.
 */
package com.miritix.akon;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; serviceRef.get() is then null.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {

        // Checking get() for null is needed on every use.
        this.serviceRef = new WeakReference<T>(service);
    }
}
