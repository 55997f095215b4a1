package com.garnevia.lagudidikempotoffline;

import android.app.Service;

/**
 * A LocalBinder typed by the service it binds.
 */
public class ServiceBinder<T extends Service> extends LocalBinder {
    public ServiceBinder(T service) {
        super(service);
    }
}
