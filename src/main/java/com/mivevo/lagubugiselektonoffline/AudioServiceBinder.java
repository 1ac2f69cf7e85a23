/*
 * Gives bound clients a typed, weakly held reference to the service; the type parameter lets one
 * binder class serve either service.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. A bound client reads the
 * service itself through serviceRef; the weak reference lets a destroyed service go.
 */
public class AudioServiceBinder<S extends Service> extends Binder
{
	public final WeakReference<S> serviceRef;

	public AudioServiceBinder(S service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
