package com.Prileto.fullalbum.dnd;

import android.os.Binder;

/**
 * Handed to clients bound in the same process, so they can call the service directly.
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
