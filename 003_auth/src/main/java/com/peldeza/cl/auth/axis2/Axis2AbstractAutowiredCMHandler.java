package com.peldeza.cl.auth.axis2;

import javax.servlet.ServletContext;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.http.HTTPConstants;
import org.springframework.web.context.support.WebApplicationContextUtils;

/** 
 * This class is the base class for all of our Axis2 Handlers. Since some of our Handlers have Spring Autowired components, we must
 * make sure that such components are initialized. This base Handler class handles that, delegating the actual invocation to the
 * doInvoke() method which is implemented in subclasses 
 * 
 */
abstract public class Axis2AbstractAutowiredCMHandler extends AbstractHandler implements Handler {
    /**
     * Becomes true only after Spring injects this handler. It stays false when a message carries
     * no servlet context, so injection is retried on the next message.
     */
    private boolean autowired = false;
    
    @Override
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
        // Not synchronized, so concurrent first messages may each run the autowiring.
        if (!autowired) {
        	autowire(msgContext);
        }
        
        // delegate processing to subclass, by invoking their doInvoke() method
        return doInvoke(msgContext);
    }
    
    private void autowire(MessageContext msgContext) {
		ServletContext servletContext = (ServletContext) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETCONTEXT);
			
		if (servletContext != null) {
			// Throws IllegalStateException if no Spring root web context is registered, which
			// fails this invocation.
			WebApplicationContextUtils
				.getRequiredWebApplicationContext(servletContext)
			    .getAutowireCapableBeanFactory()
			    .autowireBean(this);
			
			autowired = true;
		}
    }

    protected abstract InvocationResponse doInvoke(MessageContext msgContext) throws AxisFault;
}
