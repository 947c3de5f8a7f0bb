/*
 * Tests the configuration manager through a real context and a temporary folder of JSON files. It
 * covers named configuration lookup, general settings, data sources built from JSON, the error for
 * a missing file, and caching until invalidation. A blocking loader shows that two threads asking
 * for the same data source share one load. A bare context shows the configuration path falling
 * back to the init servlet's context parameter.
 */
package com.peldeza.cl.service.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldeza.cl.TestContexts;
import com.peldeza.cl.exception.ConfigurationLoadingException;
import com.peldeza.cl.servlet.PeldezaInitServlet;

import java.sql.Connection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.axis2.extensions.spring.receivers.ApplicationContextHolder;
import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class ConfigurationManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testConfigurationsDatasourcesAndGeneralSettings() throws Exception {
        TestContexts.write(folder.getRoot(), "generalSetting.json", "{\"orgCode\":\"108\"}");
        TestContexts.write(folder.getRoot(), "loginConfiguration.json", "{\"authServerUrl\":\"ldap://localhost:1\"}");
        // Each entry under datasources names a pool and its JDBC connection settings; the
        // in-memory H2 URL needs no running server.
        TestContexts.write(folder.getRoot(), "datasources.json", "{\"datasources\":[{\"datasourceName\":\"h2\","
                + "\"connection\":{\"driverClassName\":\"org.h2.Driver\",\"url\":\"jdbc:h2:mem:cl\",\"username\":\"sa\"}}]}");

        try (AnnotationConfigApplicationContext context = TestContexts.create(folder.getRoot())) {
            ConfigurationManager manager = context.getBean(ConfigurationManager.class);

            // Configurations are looked up by file name without .json.
            assertEquals("ldap://localhost:1", manager.getConfiguration("loginConfiguration").get("authServerUrl"));
            assertEquals("108", manager.getGeneralConfguration("orgCode"));
            DataSource dataSource = manager.getDatasourceByName("h2");
            try (Connection connection = dataSource.getConnection()) {
                // isValid with a one-second timeout proves the pool hands out a working
                // connection.
                assertTrue(connection.isValid(1));
            }
            // An unknown data source name gives null, while an unknown configuration name throws
            // ConfigurationLoadingException.
            assertNull(manager.getDatasourceByName("unknown"));
            try {
                manager.getConfiguration("missing");
                fail("missing file not reported");
            } catch (ConfigurationLoadingException expected) {
            }

            TestContexts.write(folder.getRoot(), "generalSetting.json", "{\"orgCode\":\"109\"}");
            // The rewritten file is not seen until invalidateConfiguration runs, so general
            // settings are cached after their first read.
            assertEquals("108", manager.getGeneralConfguration("orgCode"));
            manager.invalidateConfiguration();
            assertEquals("109", manager.getGeneralConfguration("orgCode"));
        }
    }

    @Test
    public void testConcurrentFirstLookupsMakeOnePool() throws Exception {
        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger loads = new AtomicInteger();
        ConfigurationManager manager = new ConfigurationManager();
        // This loader counts its calls and blocks inside loadDatasource until released, which
        // holds the first caller in the middle of a load.
        manager.configurationLoader = new ConfigurationLoader() {
            @Override
            public DataSource loadDatasource(String name) {
                loads.incrementAndGet();
                loading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return new BasicDataSource();
            }
        };

        FutureTask<DataSource> first = new FutureTask<>(() -> manager.getDatasourceByName("h2"));
        new Thread(first).start();
        // Waiting here ensures the first thread is inside the loader before the second one starts.
        loading.await();
        FutureTask<DataSource> second = new FutureTask<>(() -> manager.getDatasourceByName("h2"));
        Thread waiting = new Thread(second);
        waiting.start();
        // Polls until the second thread is BLOCKED on a monitor behind the first; isAlive ends the
        // loop if the thread finishes without ever blocking.
        while (waiting.isAlive() && waiting.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        release.countDown();

        // Both callers get the same instance and the loader ran once, so the second caller reuses
        // the pool the first one built.
        assertSame(first.get(), second.get());
        assertEquals(1, loads.get());
    }

    @Test
    public void testPathFromInitServletWhenNoSpringProperty() throws Exception {
        // Unlike TestContexts.create, this context sets no configuration path property.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.scan("com.peldeza.cl");
            context.registerBean(ApplicationContextHolder.class);
            context.refresh();
            ConfigurationLoader loader = context.getBean(ConfigurationLoader.class);
            try {
                // With neither the property nor an initialised servlet, asking for the path
                // throws.
                loader.getConfigurationPath();
                fail("no path set, none reported");
            } catch (ConfigurationLoadingException expected) {
            }

            MockServletContext servletContext = new MockServletContext();
            servletContext.addInitParameter("PATH_TO_CONFIGURATION", folder.getRoot().getPath());
            // Initialising the servlet with a PATH_TO_CONFIGURATION context parameter makes the
            // loader return that folder.
            new PeldezaInitServlet().init(new MockServletConfig(servletContext));
            assertEquals(folder.getRoot().getPath(), loader.getConfigurationPath());
        } finally {
            // The servlet context is held in a static field, so it is reset even if the test
            // fails, keeping it out of later tests.
            PeldezaInitServlet.setServletContext(null);
        }
    }
}
