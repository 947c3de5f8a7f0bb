/*
 * Keeps a static two-level registry of ThreadLocalWrapper objects, keyed first by a class's full
 * name, then by a caller-chosen name. Each register overload funnels into the wrapper-taking form,
 * which stores or replaces the entry; get reads the calling thread's value only for wrappers
 * marked exposed; the clear methods remove the calling thread's values but keep registrations.
 */
package com.peldeza.cl.util;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Utility class to help managing different ThreadLocals
 */
public class ThreadLocalHandler {

	private static final Logger logger = Logger.getLogger(ThreadLocalHandler.class);

	private static final Map<String, Map<String, ThreadLocalWrapper<?>>> map = new ConcurrentHashMap<String, Map<String, ThreadLocalWrapper<?>>>();

	
	/**
	 * Overloads without an exposed argument create unexposed wrappers, so the handler's get
	 * returns null for them; keep the returned wrapper to reach the value.
	 */
	public static <T> ThreadLocalWrapper<T> register(Class<?> clazz, String name) {
		return register(clazz, name, new ThreadLocalWrapper<T>(new ThreadLocal<T>()));
	}
	
	public static <T> ThreadLocalWrapper<T> register(Class<?> clazz, String name, Boolean exposed) {
		return register(clazz, name, new ThreadLocalWrapper<T>(new ThreadLocal<T>(), null, exposed));
	}
	
	public static <T> ThreadLocalWrapper<T> register(Class<?> clazz, String name, ThreadLocal<T> threadLocal) {
		return register(clazz, name, new ThreadLocalWrapper<T>(threadLocal));
	}
	
	public static <T> ThreadLocalWrapper<T> register(Class<?> clazz, String name, ThreadLocalInitCallback<T> callback) {
		return register(clazz, name, new ThreadLocalWrapper<T>(new ThreadLocal<T>(), callback));
	}
	
	public static <T> ThreadLocalWrapper<T> register(Class<?> clazz, String name, ThreadLocalInitCallback<T> callback, Boolean exposed) {
		return register(clazz, name, new ThreadLocalWrapper<T>(new ThreadLocal<T>(), callback, exposed));
	}
	
	public static <T> ThreadLocalWrapper<T> register(Class<?> clazz, String name, ThreadLocal<T> threadLocal, ThreadLocalInitCallback<T> callback) {
		return register(clazz, name, new ThreadLocalWrapper<T>(threadLocal, callback));
	}

	public static <T> ThreadLocalWrapper<T> register(Class<?> clazz, String name, ThreadLocalWrapper<T> threadLocalWrapper) {

		// All four values are required; any null gives an IllegalArgumentException with no
		// message.
		if (clazz == null
				|| name == null
				|| threadLocalWrapper == null
				|| threadLocalWrapper.getThreadLocal() == null) {
			throw new IllegalArgumentException();
		}

		Map<String, ThreadLocalWrapper<?>> innerMap = map.get(clazz.getName());
		if (innerMap == null) {
			innerMap = new ConcurrentHashMap<String, ThreadLocalWrapper<?>>();
			map.put(clazz.getName(), innerMap);
		}
		
		// Re-registering a name replaces the wrapper; the old one's value is removed only for the
		// calling thread, since ThreadLocal.remove acts on the current thread.
		if (innerMap.get(name) != null) {
			logger.warn("Existing ThreadLocal @ " + name + "/" + clazz.getName() + " will be overwritten!");
			
			innerMap.get(name).clear();
		}
		
		innerMap.put(name, threadLocalWrapper);
		
		logger.info("Registered new ThreadLocal @ " + name + "/" + clazz.getName());
		return threadLocalWrapper;
	}

	public static Object get(Class<?> clazz, String name) {
		return get(clazz, name, Object.class);
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Object> T get(Class<?> clazz, String name, Class<T> type) {
		Map<String, ThreadLocalWrapper<?>> m = map.get(clazz.getName());
		ThreadLocalWrapper<?> threadLocalWrapper = m != null ? m.get(name) : null;
		if (threadLocalWrapper != null && threadLocalWrapper.isExposed()) {
			return (T) threadLocalWrapper.get();
		}
		return null;
	}
	
	/**
	 * Removes the calling thread's value from every registered wrapper; registrations stay, so a
	 * later get can initialise again.
	 */
	public static void clear() {
		logger.debug("Clearing all registered ThreadLocals");
		for (Entry<String, Map<String, ThreadLocalWrapper<?>>> e : map.entrySet()) {
			for (Entry<String, ThreadLocalWrapper<?>> e2 : e.getValue().entrySet()) {
				e2.getValue().clear();
			}
		}
	}
	
	public static void clear(Class<?> clazz) {
		clear(clazz.getName());
	}
	
	public static void clear(Class<?> clazz, String name) {
		clear(clazz.getName(), name);
	}
	
	private static void clear(String className) {
		clear(className, null);
	}
	
	/**
	 * A null name clears every wrapper under the class; an unknown class or name is ignored.
	 */
	private static void clear(String className, String name) {
		if (className == null) {
			throw new IllegalArgumentException();
		}
		
		Map<String, ThreadLocalWrapper<?>> m = map.get(className);
		
		if (m != null) {
			if (name == null) {
				for (Entry<String, ThreadLocalWrapper<?>> e : m.entrySet()) {
					e.getValue().clear();
				}
			} else {
				if (m.get(name) != null) {
					m.get(name).clear();
				}
			}
		} 
	}
}
