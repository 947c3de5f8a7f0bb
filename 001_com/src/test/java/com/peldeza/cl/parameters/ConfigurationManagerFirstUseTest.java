/*
 * Registers a lazy loader bean whose factory blocks on a latch, so the first
 * ConfigurationManager.getInstance call is held in the middle of initialisation while a second
 * thread calls getInstance. The factory is released only after the second thread is BLOCKED. Both
 * threads must then end up with the same loader, which shows the second caller neither gets null
 * nor builds a loader of its own.
 */
package com.peldeza.cl.parameters;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.peldeza.cl.dbcp.LoadDBServletTest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockServletContext;

/** The first getInstance, in a JVM of its own: a second caller waits until the loader is set. */
public class ConfigurationManagerFirstUseTest {

    @Test
    public void testSecondCallerWaitsForTheLoader() throws Exception {
        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        MockServletContext servletContext = new MockServletContext();
        servletContext.addInitParameter("CONFIGURATION_LOADER_TYPE", "slowLoader");
        // The loader bean name reaches ConfigurationManager through this static servlet context,
        // which the finally block clears so that the setting does not outlast the test.
        WebParamterSupplier.setServletContext(servletContext);
        try (AnnotationConfigApplicationContext context = LoadDBServletTest.startContext()) {
            context.registerBean("slowLoader", ConfigurationLoader.class, () -> {
                loading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return new JsonConfigurationLoader();
            }, definition -> definition.setLazyInit(true));

            FutureTask<ConfigurationManager> first = new FutureTask<>(ConfigurationManager::getInstance);
            new Thread(first).start();
            assertTrue(loading.await(10, TimeUnit.SECONDS));
            FutureTask<ConfigurationLoader> second = new FutureTask<>(() -> ConfigurationManager.getInstance().getConfigurationLoader());
            Thread waiting = new Thread(second);
            waiting.start();
            // Polls until the second thread is BLOCKED on a monitor, which means it is waiting on
            // getInstance's lock; the isAlive check ends the loop if the thread finished first.
            while (waiting.isAlive() && waiting.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            release.countDown();

            assertNotNull(second.get());
            assertSame(first.get().getConfigurationLoader(), second.get());
        } finally {
            WebParamterSupplier.setServletContext(null);
        }
    }
}
