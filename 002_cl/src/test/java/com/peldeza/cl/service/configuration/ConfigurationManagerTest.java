package com.peldeza.cl.service.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldeza.cl.TestContexts;
import com.peldeza.cl.exception.ConfigurationLoadingException;
import com.peldeza.cl.servlet.PeldezaInitServlet;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.axis2.extensions.spring.receivers.ApplicationContextHolder;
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
        TestContexts.write(folder.getRoot(), "datasources.json", "{\"datasources\":[{\"datasourceName\":\"h2\","
                + "\"connection\":{\"driverClassName\":\"org.h2.Driver\",\"url\":\"jdbc:h2:mem:cl\",\"username\":\"sa\"}}]}");

        try (AnnotationConfigApplicationContext context = TestContexts.create(folder.getRoot())) {
            ConfigurationManager manager = context.getBean(ConfigurationManager.class);

            assertEquals("ldap://localhost:1", manager.getConfiguration("loginConfiguration").get("authServerUrl"));
            assertEquals("108", manager.getGeneralConfguration("orgCode"));
            DataSource dataSource = manager.getDatasourceByName("h2");
            try (Connection connection = dataSource.getConnection()) {
                assertTrue(connection.isValid(1));
            }
            assertNull(manager.getDatasourceByName("unknown"));
            try {
                manager.getConfiguration("missing");
                fail("missing file not reported");
            } catch (ConfigurationLoadingException expected) {
            }

            TestContexts.write(folder.getRoot(), "generalSetting.json", "{\"orgCode\":\"109\"}");
            assertEquals("108", manager.getGeneralConfguration("orgCode"));
            manager.invalidateConfiguration();
            assertEquals("109", manager.getGeneralConfguration("orgCode"));
        }
    }

    @Test
    public void testPathFromInitServletWhenNoSpringProperty() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.scan("com.peldeza.cl");
            context.registerBean(ApplicationContextHolder.class);
            context.refresh();
            ConfigurationLoader loader = context.getBean(ConfigurationLoader.class);
            try {
                loader.getConfigurationPath();
                fail("no path set, none reported");
            } catch (ConfigurationLoadingException expected) {
            }

            MockServletContext servletContext = new MockServletContext();
            servletContext.addInitParameter("PATH_TO_CONFIGURATION", folder.getRoot().getPath());
            new PeldezaInitServlet().init(new MockServletConfig(servletContext));
            assertEquals(folder.getRoot().getPath(), loader.getConfigurationPath());
        } finally {
            PeldezaInitServlet.setServletContext(null);
        }
    }
}
