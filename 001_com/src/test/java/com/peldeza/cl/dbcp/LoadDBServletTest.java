/*
 * Starts LoadDBServlet the way a web container would, from configuration files written into a
 * temporary folder. It then checks that PeldezaDataSourceManager holds a pooled DataSource under
 * each configured name and builds a new one when the configuration is reloaded. Other tests reuse
 * the static startContext and start helpers, for example with deprecated mode on. The context must
 * be started before start is called and closed after each test.
 */
package com.peldeza.cl.dbcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.gw.peldeza.db.TransactionQueryRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.sql.DataSource;

import org.apache.axis2.extensions.spring.receivers.ApplicationContextHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class LoadDBServletTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AnnotationConfigApplicationContext context;

    private LoadDBServlet servlet;

    /** The Spring context as the program makes it: a component scan of com.peldeza.cl and Axis2's ApplicationContextHolder. */
    public static AnnotationConfigApplicationContext startContext() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.scan("com.peldeza.cl");
        // ApplicationContextHolder lies outside com.peldeza.cl, so the scan alone would not create
        // it.
        context.registerBean(ApplicationContextHolder.class);
        context.refresh();
        return context;
    }

    /** Writes the configuration folder, then starts the Spring context and LoadDBServlet as web.xml would. */
    public static LoadDBServlet start(File folder, boolean deprecatedMode) throws Exception {
        // Decides whether the servlet builds pools (false) or keeps only the configurations
        // (true), as the null DataSource lookup in TransactionQueryRunnerTest shows.
        Files.write(new File(folder, "generalSetting.json").toPath(),
                ("{\"dbConnectionDeprecatedMode\":" + deprecatedMode + "}").getBytes(StandardCharsets.UTF_8));
        // One datasource named h2, an in-memory H2 database kept open for the JVM's lifetime;
        // maxActive and maxWait fill the matching ConnectionConfiguration properties.
        Files.write(new File(folder, "datasources.json").toPath(), ("{\"datasources\":[{\"datasourceName\":\"h2\","
                + "\"connection\":{\"driverClassName\":\"org.h2.Driver\",\"url\":\"jdbc:h2:mem:peldeza;DB_CLOSE_DELAY=-1\","
                + "\"username\":\"sa\",\"password\":\"\",\"maxActive\":5,\"maxWait\":1000}}]}")
                .getBytes(StandardCharsets.UTF_8));
        MockServletContext servletContext = new MockServletContext();
        servletContext.addInitParameter("PATH_TO_CONFIGURATION", folder.getPath());
        // The folder that holds the files, and the name of the loader bean that reads them.
        servletContext.addInitParameter("CONFIGURATION_LOADER_TYPE", "jsonConfigurationLoader");
        LoadDBServlet servlet = new LoadDBServlet();
        // init loads the configuration at once; the servlet is returned so that a test can reload
        // it later.
        servlet.init(new MockServletConfig(servletContext));
        return servlet;
    }

    @Before
    public void setUp() throws Exception {
        context = startContext();
        servlet = start(folder.getRoot(), false);
    }

    @After
    public void tearDown() {
        context.close();
    }

    @Test
    public void testPooledDatasourceFoundByName() throws Exception {
        DataSource dataSource = PeldezaDataSourceManager.getInstance().getDatasourceByName("h2");
        TransactionQueryRunner runner = new TransactionQueryRunner(dataSource);
        try {
            // SELECT 1 yields one row, which shows that the pool hands out working connections.
            assertEquals(1, runner.queryCount("SELECT 1"));
        } finally {
            runner.closeConnection();
        }
        assertNull(PeldezaDataSourceManager.getInstance().getDatasourceByName("unknown"));

        // Reloading builds a new DataSource under the same name, so a reference taken before the
        // reload still points at the previous instance.
        servlet.clearAndLoadConf();
        assertNotNull(PeldezaDataSourceManager.getInstance().getDatasourceByName("h2"));
        assertNotSame(dataSource, PeldezaDataSourceManager.getInstance().getDatasourceByName("h2"));
    }
}
