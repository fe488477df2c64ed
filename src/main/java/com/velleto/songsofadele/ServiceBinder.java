package com.velleto.songsofadele;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services: clients get the service itself through reference.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> reference;

    public ServiceBinder(T service)
    {
        reference = new WeakReference<T>(service);
    }
}
