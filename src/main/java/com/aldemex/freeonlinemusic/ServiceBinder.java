/*
 * Keeps the service behind a WeakReference taken at construction, so a client holding this binder
 * does not keep the service reachable.
 */
package com.aldemex.freeonlinemusic;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** A local binder that hands the bound service to its client; the reference may come back null. */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
