/*
 * Wraps the service object itself, so getService gives clients in the same process a direct
 * reference to it.
 */
package com.fennorex.Craig.David.music;

import android.os.Binder;

/**
 * Handed out by onBind; a bound client reaches the service through getService.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
