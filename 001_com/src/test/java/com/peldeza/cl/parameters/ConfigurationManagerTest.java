/*
 * Gives ConfigurationManager and PeldezaDataSourceManager a datasources.json produced by
 * Pojo.main, then checks the loaded beans and the pooled DataSource against it. The configuration
 * folder and loader type reach the managers through a test thread-local registered under
 * LOCAL_THREAD_TESTING rather than through servlet init parameters. The parameters must therefore
 * be in place before the Spring context starts, and a test can still change them. The tests also
 * cover invalidating loaded configuration, the loader's file-name pattern search and the error for
 * a missing folder.
 */
package com.peldeza.cl.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldeza.cl.dbcp.Datasources;
import com.peldeza.cl.dbcp.LoadDBServletTest;
import com.peldeza.cl.dbcp.PeldezaDataSourceManager;
import com.peldeza.cl.dbcp.Pojo;
import com.peldeza.cl.util.GeneralConstants;
import com.peldeza.cl.util.ThreadLocalHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ConfigurationManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AnnotationConfigApplicationContext context;

    /**
     * The same map object is held by the thread-local, so a put made inside a test changes what
     * the loader sees.
     */
    private final Map<String, String> parameters = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // the datasources.json that Pojo.main prints
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // UTF-8 so that the bytes written to the file are the JSON text exactly as printed.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        // System.out is restored in finally, so an exception from main does not leave output
        // captured.
        try {
            Pojo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        Files.write(new File(folder.getRoot(), "datasources.json").toPath(), printed.toByteArray());

        parameters.put(GeneralConstants.PATH_TO_CONFIGURATION_KEY, folder.getRoot().getPath());
        parameters.put(GeneralConstants.CONFIGURATION_LOADER_TYPE_KEY, "jsonConfigurationLoader");
        // Registered before the context starts, so the managers find these parameters on first
        // use.
        ThreadLocalHandler.<Map<String, String>>register(Map.class, GeneralConstants.LOCAL_THREAD_TESTING, true)
                .set(parameters);

        context = LoadDBServletTest.startContext();
    }

    @After
    public void tearDown() {
        context.close();
    }

    @Test
    public void testPojoJsonLoadsThroughDataSourceManager() throws Exception {
        PeldezaDataSourceManager manager = PeldezaDataSourceManager.getInstance();
        manager.loadDataSourceConfiguration();

        // The cast relies on the manager pooling through a DBCP BasicDataSource.
        BasicDataSource dataSource = (BasicDataSource) manager.getDatasourceByName("courseTimetableDatasource");
        // These values come from the sample that Pojo prints, so changing Pojo changes these
        // expectations.
        assertEquals("jdbc:oracle:thin:@db-host.example:1521:urm", dataSource.getUrl());
        assertEquals("DB_USERNAME", dataSource.getUsername());
        assertEquals(100, dataSource.getMaxActive());
        assertTrue(dataSource.getRemoveAbandoned());
        assertEquals(60, dataSource.getRemoveAbandonedTimeout());
        assertEquals("oracle.jdbc.driver.OracleDriver",
                manager.getDatasourceConfigurationByName("courseTimetableDatasource").getConnection().getDriverClassName());
    }

    @Test
    public void testLoadAndInvalidateConfiguration() {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        assertTrue(manager.getConfigurationLoader() instanceof JsonConfigurationLoader);

        // Loads the file named datasources and stores it under that key; getConfiguration then
        // returns it, cast here to Datasources.
        manager.loadConfiguration("datasources", null);
        Datasources datasources = (Datasources) manager.getConfiguration("datasources");
        assertEquals("courseTimetableDatasource", datasources.getDatasources().get(0).getDatasourceName());

        manager.invalidateConfiguration();
        // After invalidation, the key that was loaded above returns null.
        assertNull(manager.getConfiguration("datasources"));

        // The pattern matches part of a file name in the folder: sources.json finds
        // datasources.json, and no file in the folder matches .xml.
        assertEquals(1, JsonConfigurationLoader.getFilesByPattern("sources.json").size());
        assertEquals(0, JsonConfigurationLoader.getFilesByPattern(".xml").size());
    }

    @Test
    public void testMissingConfigurationFolderIsAnError() {
        // Points the thread-local at a folder that does not exist; the loader must report it when
        // it loads.
        parameters.put(GeneralConstants.PATH_TO_CONFIGURATION_KEY, new File(folder.getRoot(), "missing").getPath());
        try {
            new JsonConfigurationLoader().loadConfiguration(Datasources.class, "datasources", -1);
            fail("missing folder not reported");
        } catch (RuntimeException e) {
            // The exception message is checked, so rewording it breaks this test.
            assertTrue(e.getMessage().contains("Does not exists"));
        }
    }
}
