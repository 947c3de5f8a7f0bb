/*
 * Writes a generalSetting.json into a temporary folder and points the configuration path at it
 * through the testing thread-local. It then checks that GeneralSettingManager exposes each JSON
 * field through its getters and lets debugMode be overridden from a string. It also checks that a
 * setting missing from the file is reported by name.
 */
package com.peldeza.cl.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

public class GeneralSettingManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testSettingsFromConfigurationFolder() throws Exception {
        Files.write(new File(folder.getRoot(), "generalSetting.json").toPath(),
                ("{\"debugMode\":true,\"ssoSharedSecret\":\"secret\",\"ssoEmailExtension\":\"@example.org\","
                        + "\"dbConnectionDeprecatedMode\":true}").getBytes(StandardCharsets.UTF_8));
        // Must be set before getInstance, so that the manager reads this folder.
        ThreadLocalHandler.<Map<String, String>>register(Map.class, GeneralConstants.LOCAL_THREAD_TESTING, true)
                .set(Collections.singletonMap(GeneralConstants.PATH_TO_CONFIGURATION_KEY, folder.getRoot().getPath()));

        GeneralSettingManager manager = GeneralSettingManager.getInstance();
        assertTrue(manager.isDebugMode());
        assertEquals("secret", manager.getSharedSecretKeyForSSO());
        assertEquals("@example.org", manager.getEmailExtensionForSSO());
        assertTrue(manager.isDbConnectionDeprecatedMode());

        // Takes a string that is read as a boolean, so "false" turns debug mode off.
        manager.setDebugMode("false");
        assertFalse(manager.isDebugMode());

        try {
            // orgCode is absent from the file, so the getter throws with the setting's name
            // instead of returning null.
            manager.getOrgCode();
            fail("missing orgCode not reported");
        } catch (RuntimeException e) {
            assertEquals("Not found or null: orgCode", e.getMessage());
        }
    }
}
