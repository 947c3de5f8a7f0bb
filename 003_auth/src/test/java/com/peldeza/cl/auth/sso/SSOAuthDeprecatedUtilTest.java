/*
 * Checks the shared-secret login and the e-mail extension, both read from a generalSetting.json
 * written into a per-test temporary folder. The thread-local configuration path is pointed at that
 * folder before any call.
 */
package com.peldeza.cl.auth.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldeza.cl.util.EncryptionUtil;
import com.peldeza.cl.util.GeneralConstants;
import com.peldeza.cl.util.ThreadLocalHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSOAuthDeprecatedUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testSharedSecretCheck() throws Exception {
        Files.write(new File(folder.getRoot(), "generalSetting.json").toPath(),
                "{\"ssoSharedSecret\":\"s3cret\",\"ssoEmailExtension\":\"@example.org\"}".getBytes(StandardCharsets.UTF_8));
        ThreadLocalHandler.<Map<String, String>>register(Map.class, GeneralConstants.LOCAL_THREAD_TESTING, true)
                .set(Collections.singletonMap(GeneralConstants.PATH_TO_CONFIGURATION_KEY, folder.getRoot().getPath()));

        // The expected hash is the MD5 of the username, an underscore and the configured secret;
        // any other suffix must fail.
        assertTrue(SSOAuthDeprecatedUtil.isSharedSecretAuthenticatedDeprecated("bob", EncryptionUtil.md5("bob_s3cret")));
        assertFalse(SSOAuthDeprecatedUtil.isSharedSecretAuthenticatedDeprecated("bob", EncryptionUtil.md5("bob_other")));
        // The extension comes back exactly as it is written in the settings file.
        assertEquals("@example.org", SSOAuthDeprecatedUtil.getEmailExtension());
    }
}
