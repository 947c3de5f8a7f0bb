/*
 * Logs a request line on creation and a matching response line later, both tagged with one random
 * UUID so the two lines can be paired; the response line adds the milliseconds elapsed since
 * creation.
 */
package com.gw.peldeza;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Uniform interface to monitor request and response traffic
 */
public final class TrafficLogger {
	
	private static Logger logger = Logger.getLogger(TrafficLogger.class);

	private long startTime = System.currentTimeMillis();
	
	private UUID uuid = UUID.randomUUID();
	
	private TrafficLogger() {
	}
	
	/**
	 * Example: created at 1000 ms and called at 1250 ms, this returns 250.
	 */
	public long getResponseTime() {
		return System.currentTimeMillis() - startTime;
	}
	
	private void logRequest(String logMessage) {
		logger.info(">> " + uuid + " " + logMessage);
	}
	
	public <T> void logResponse(String logMessage) {
		logger.info("<< " + uuid + " [" + getResponseTime() + "] " + logMessage );
	}
	
	public static <T> TrafficLogger getInstance(String logMessage) {
		
		TrafficLogger trafficLogger = new TrafficLogger();
		trafficLogger.logRequest(logMessage);
		return trafficLogger;
	}
}
