/*
 * Axis2 service lifecycle hook that, when the service starts, configures log4j from a
 * log4j.properties file found through the service's class loader. It then builds a Spring context
 * from applicationContext.xml using that same loader, and closes the context when the service
 * shuts down. The context is kept in a static field, so startUp must run before shutDown.
 */
package com.gw.peldeza.spring;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.ServiceLifeCycle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringInitializer implements ServiceLifeCycle {
    private static Log LOG = LogFactory.getLog(SpringInitializer.class);
    private static final String[] CONTEXTS = new String[]{"applicationContext.xml"};
    /**
     * Static, so every instance shares it, and each startUp call replaces the reference held here.
     */
    private static ClassPathXmlApplicationContext appCtx;

    public void startUp(ConfigurationContext ignore, AxisService service) {
        ClassLoader classLoader = service.getClassLoader();
        Properties props = new Properties();

        // A missing file is turned into an IOException so it is logged like a failed load, and
        // Spring startup still goes ahead.
        try (InputStream resourceStream = classLoader.getResourceAsStream("log4j.properties")) {
            if (resourceStream == null) {
                throw new IOException("log4j.properties not found");
            }
            props.load(resourceStream);
            PropertyConfigurator.configure(props);
        } catch (IOException e) {
            LOG.error("Failed loading log4j.properties", e);
        }

        LOG.info("in startup ------------------------------------");
        // Passing false defers the refresh, so the class loader can be set first; refresh then
        // loads the XML and bean classes through the service's loader.
        appCtx = new ClassPathXmlApplicationContext(CONTEXTS, false);
        appCtx.setClassLoader(classLoader);
        appCtx.refresh();
        if(LOG.isDebugEnabled()) {
            LOG.debug("\n\nstartUp() set spring classloader via axisService.getClassLoader() ... ");
        }

    }

    public void shutDown(ConfigurationContext ignore, AxisService service) {
        appCtx.close();
    }
}
