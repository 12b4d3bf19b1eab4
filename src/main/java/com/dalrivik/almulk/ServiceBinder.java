/*
 * A client in the same process casts the IBinder it was handed to ServiceBinder of the right type,
 * and getService then gives it the service object itself.
 */
package com.dalrivik.almulk;

import android.os.Binder;

/**
 * The binder that a service returns from onBind; it hands a client in this process the service.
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
