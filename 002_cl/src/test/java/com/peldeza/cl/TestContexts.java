/*
 * Builds the test application context and writes configuration files into a temporary folder. The
 * folder path goes into a property source added first, so it outranks any other value of the same
 * property.
 */
package com.peldeza.cl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.axis2.extensions.spring.receivers.ApplicationContextHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Builds the Spring context as the program does: a component scan of com.peldeza.cl and Axis2's
 * ApplicationContextHolder, with the configuration folder in peldeza.configuration.path.
 */
public class TestContexts {

    public static AnnotationConfigApplicationContext create(File configurationFolder) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // This has to happen before refresh so that beans created during refresh can see the path.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Collections.singletonMap("peldeza.configuration.path", configurationFolder.getPath())));
        context.scan("com.peldeza.cl");
        // Registered by hand because its package lies outside the scanned one.
        context.registerBean(ApplicationContextHolder.class);
        context.refresh();
        return context;
    }

    public static void write(File folder, String name, String content) throws IOException {
        // Files.write creates the file or truncates an existing one, so a test can overwrite a
        // configuration file in place.
        Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
