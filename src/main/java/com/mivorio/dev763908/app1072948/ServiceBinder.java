package com.mivorio.dev763908.app1072948;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands its clients; serviceRef leads back to the service.
 */
public class ServiceBinder<T extends Service> extends Binder {

    /**
     * The reference is weak, so a client holding the binder does not keep the service alive. get()
     * returns null once the service is collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
