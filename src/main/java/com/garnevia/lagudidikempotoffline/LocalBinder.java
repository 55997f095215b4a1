package com.garnevia.lagudidikempotoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service in this process. The client reads the service from serviceReference; the
 * reference is weak so that a binder held by a client does not keep a destroyed service alive.
 */
public class LocalBinder extends Binder {
    public final WeakReference<Service> serviceReference;

    public LocalBinder(Service service) {
        serviceReference = new WeakReference<>(service);
    }
}
