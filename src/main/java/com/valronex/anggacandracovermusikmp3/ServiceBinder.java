/*
 * Clients must check serviceRef.get() for null before each use, because holding the binder does
 * not keep the service alive.
 */
package com.valronex.anggacandracovermusikmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the local services return from onBind. Clients in this process get the service
 * through serviceRef; the reference is weak, so it can yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
