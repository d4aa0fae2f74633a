/*
 * A service returns it from onBind so that a same-process client can cast the binder and call
 * getService.
 */
package com.fenvavio.HazemAlSadir;

import android.os.Binder;

/**
 * Hands a bound service back to a caller in the same process.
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
