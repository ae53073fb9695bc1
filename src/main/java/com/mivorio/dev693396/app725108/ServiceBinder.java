package com.mivorio.dev693396.app725108;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The service is held weakly, so a client that keeps the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so every client must check it.
     */
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
