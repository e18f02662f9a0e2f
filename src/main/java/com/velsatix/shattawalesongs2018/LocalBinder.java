/*
 * Returned from onBind so that a client in the same process can cast it and call the service
 * object directly.
 */
package com.velsatix.shattawalesongs2018;

import android.os.Binder;

/**
 * The binder a bound client gets: it hands over the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
