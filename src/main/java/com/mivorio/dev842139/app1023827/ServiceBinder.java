package com.mivorio.dev842139.app1023827;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the reference is weak, so the service may already be gone. */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
