package com.peldeza.cl.auth.axis2;

import com.peldeza.cl.auth.CMTokenExtractor;
import com.peldeza.cl.util.ThreadLocalHandler;
import com.peldeza.cl.util.ThreadLocalWrapper;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.http.TransportHeaders;
import org.apache.log4j.Logger;

/**
 * Copies the raw token from the HTTP transport headers into a thread local. The security handler
 * reads it, so this handler must run before that one.
 */
public class Axis2CMTokenTransportHandler extends AbstractHandler implements Handler {
	private static final Logger logger = Logger.getLogger(Axis2CMTokenTransportHandler.class);
	
	public static final String CM_TOKEN_THREADLOCAL = "CM_TOKEN_THREAD_LOCAL";
	private static final ThreadLocalWrapper<String> cmTokenThreadLocal = ThreadLocalHandler.register(Axis2CMTokenTransportHandler.class, CM_TOKEN_THREADLOCAL, true);

	@Override
	public InvocationResponse invoke(MessageContext msgContext) {
		InvocationResponse result = Handler.InvocationResponse.CONTINUE;
		
		try {
			// retrieve the HTTP headers from the http transport properties
			TransportHeaders transportHeaders = (TransportHeaders) msgContext.getProperty("TRANSPORT_HEADERS");

			// extract the token from the headers
			String token = CMTokenExtractor.extract(transportHeaders);
			// The value is set even when it is null, which replaces any token left by an earlier
			// request on this thread.
			cmTokenThreadLocal.set(token);
		} catch(Throwable t) {
			logger.error(t, t);
			cmTokenThreadLocal.clear(); // playing safe, making sure the value doesn't remain from a previous request
		}
		
		return result;
	}
}
