/*
 * Lets a client bound in the same process cast the onBind result and call getService to reach the
 * service object, as AndroidHost does.
 */
package com.fenroren.discobarbarahousemusik2018;

import android.os.Binder;

/**
 * Binder that hands a bound client the service itself
 *
 * @param <T> The service's class
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public final T getService() {
		return service;
	}
}
