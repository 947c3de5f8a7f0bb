/*
 * Pairs a ThreadLocal with an optional init callback and an exposed flag that ThreadLocalHandler
 * checks before handing out the value.
 */
package com.peldeza.cl.util;

/**
 * This class is just a wrapper for use with ThreadLocalHandler
 */
public class ThreadLocalWrapper<T> {
	
	private ThreadLocal<T> threadLocal;
	private ThreadLocalInitCallback<T> threadLocalInitCallback;
	private boolean exposed = false;

	@SuppressWarnings("unused")
	private ThreadLocalWrapper() {}
	
	public ThreadLocalWrapper(ThreadLocal<T> threadLocal) {
		this(threadLocal, null);
	}
	
	public ThreadLocalWrapper(ThreadLocal<T> threadLocal, ThreadLocalInitCallback<T> threadLocalInitCallback) {
		this(threadLocal, threadLocalInitCallback, false);
	}
	
	/**
	 * A null exposed counts as false; a null callback means get never initialises.
	 */
	public ThreadLocalWrapper(ThreadLocal<T> threadLocal, ThreadLocalInitCallback<T> threadLocalInitCallback, Boolean exposed) {
		if (threadLocal == null) {
			throw new IllegalArgumentException("threadLocal cannot be null");
		}
		this.threadLocal = threadLocal;
		this.threadLocalInitCallback = threadLocalInitCallback;
		this.exposed = exposed != null ? exposed : false;
	}
	
	public ThreadLocal<T> getThreadLocal() {
		return threadLocal;
	}

	public ThreadLocalInitCallback<T> getThreadLocalInitCallback() {
		return threadLocalInitCallback;
	}
	
	public boolean isExposed() {
		return exposed;
	}
	
	
	/**
	 * Lazy per-thread initialisation: when the thread has no value, the callback result is stored
	 * and returned; if the callback returns null, nothing sticks and it runs again on the next
	 * get.
	 */
	public T get() {
		T object = threadLocal.get();

		if (object == null && threadLocalInitCallback != null) {
			object = threadLocalInitCallback.get();
			threadLocal.set(object);
		}
		
		return object;
	}
	
	public void set(T object) {
		threadLocal.set(object);
	}
	
	/**
	 * Removes only the calling thread's value.
	 */
	public void clear() {
		if (threadLocal != null) {
			threadLocal.remove();
		}
	}
}
