/*
 * Gives a bound client its service through a weak reference, so the binder alone does not keep the
 * service reachable.
 */
package com.obtano.straykids;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: the bound client reads the service itself through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    this.serviceRef = new WeakReference<T>(service);
  }
}
