package com.rennelin.djmalaysiafullbass;

import android.os.Binder;

/**
 * This is the binder a bound service returns, so that a client in the same process gets the
 * service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
