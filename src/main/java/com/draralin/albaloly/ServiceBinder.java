/*
 * A Binder that carries one reference fixed at construction; a bound client casts the IBinder it
 * gets back to ServiceBinder to reach it.
 */
package com.draralin.albaloly;

import android.os.Binder;

/**
 * Hands the service it was made with to a client in this package that binds to it.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
