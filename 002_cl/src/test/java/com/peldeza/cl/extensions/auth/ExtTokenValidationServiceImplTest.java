/*
 * Checks the bean named ExtTokenValidationService inside the full context. A DummyTokenGenerator
 * token for organisation 108 validates while the configuration says orgCode 108 with debug mode
 * on. After the configuration is rewritten with a non-numeric orgCode and the cached copy
 * invalidated, the same kind of token is refused.
 */
package com.peldeza.cl.extensions.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.peldeza.cl.TestContexts;
import com.peldeza.cl.auth.DummyTokenGenerator;
import com.peldeza.cl.auth.TokenValidationException;
import com.peldeza.cl.auth.TokenValidationService;
import com.peldeza.cl.service.configuration.ConfigurationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ExtTokenValidationServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AnnotationConfigApplicationContext context;

    private TokenValidationService service;

    @Before
    public void setUp() throws Exception {
        // Written before the context is created, so the first configuration read finds it.
        TestContexts.write(folder.getRoot(), "generalSetting.json", "{\"orgCode\":\"108\",\"debugMode\":true}");
        context = TestContexts.create(folder.getRoot());
        service = context.getBean("ExtTokenValidationService", TokenValidationService.class);
    }

    @After
    public void tearDown() {
        context.close();
    }

    @Test
    public void testDummyTokenValidates() throws Exception {
        String token = DummyTokenGenerator.generateToken(108, "testuser");
        assertEquals("testuser", service.validateTokenGetAuthUserInfo(token).getUsername());
    }

    @Test
    public void testNonNumericOrgCodeInConfigurationIsRefused() throws Exception {
        TestContexts.write(folder.getRoot(), "generalSetting.json", "{\"orgCode\":\"abc\",\"debugMode\":true}");
        // The manager caches configuration, so without invalidation the old orgCode 108 would
        // still apply. The non-numeric value must surface as a TokenValidationException, not as
        // some other error.
        context.getBean(ConfigurationManager.class).invalidateConfiguration();
        try {
            service.validateToken(DummyTokenGenerator.generateToken(108, "testuser"));
            fail("token accepted");
        } catch (TokenValidationException expected) {
        }
    }
}
