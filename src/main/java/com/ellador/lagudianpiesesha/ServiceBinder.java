package com.ellador.lagudianpiesesha;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return to clients in this process. It holds
 * the service weakly, so a client that outlives the service does not keep it in memory.
 */
class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
