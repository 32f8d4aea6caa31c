package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.os.Binder;

/**
 * The binder a service returns from onBind. A client in the same process gets the service itself
 * from it and calls it directly.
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
