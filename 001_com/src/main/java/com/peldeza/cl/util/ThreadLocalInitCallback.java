package com.peldeza.cl.util;

/**
 * This interface is just a callback that helps with initializing ThreadLocals
 */
public interface ThreadLocalInitCallback<T> {
	/**
	 * callback method that gets called by ThreadLocalWrapper.get() when the ThreadLocal holds no value
	 * @return object to put into ThreadLocal
	 */
	public T get();
}
