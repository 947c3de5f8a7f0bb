/*
 * Clears both per-thread values, the token and the authenticated user info, so neither carries
 * over to the next request served by the same thread. Any failure while clearing is only logged.
 * The handler returns CONTINUE in every case, so it never stops message processing.
 */
package com.peldeza.cl.auth.axis2;

import com.peldeza.cl.util.ThreadLocalHandler;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.log4j.Logger;

public class Axis2CMTokenCleanupHandler extends AbstractHandler implements Handler {
    private static final Logger logger = Logger.getLogger(Axis2CMTokenCleanupHandler.class);

    @Override
    public InvocationResponse invoke(MessageContext impactedRequestMessageContext) {
        try {
        	ThreadLocalHandler.clear(Axis2CMTokenTransportHandler.class, Axis2CMTokenTransportHandler.CM_TOKEN_THREADLOCAL);
        	ThreadLocalHandler.clear(Axis2CMTokenSecurityHandler.class, Axis2CMTokenSecurityHandler.CM_AUTH_USER_INFO_THREADLOCAL);
        } catch (Throwable t) {
        	logger.error(t, t);
        }
        
        return InvocationResponse.CONTINUE;
    }
}
