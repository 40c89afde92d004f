/*
 * Binder that carries a direct reference to a service, so a client in the same process can call
 * its methods without IPC.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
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
