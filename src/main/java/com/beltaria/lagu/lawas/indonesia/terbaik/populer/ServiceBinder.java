package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import android.os.Binder;

// SKELETON
public class ServiceBinder<T> extends Binder {
    public ServiceBinder(T service) { }
}
