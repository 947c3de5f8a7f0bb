/*
 * Lazily loads a JSON settings file from a configured directory and serves values from it through
 * one process-wide instance. getInstance creates that instance with double-checked locking.
 * getJSONObject parses the file on first use through the synchronized initJSONObject. If reading
 * or parsing fails, the error is logged and obj stays null, so the next access tries the load
 * again. The getters treat a missing value differently: some throw, some return null and some
 * return false.
 */
package com.peldeza.cl.setting;

import com.peldeza.cl.parameters.WebParamterSupplier;
import com.peldeza.cl.util.GeneralConstants;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.json.internal.json_simple.parser.JSONParser;
import org.jose4j.json.internal.json_simple.parser.ParseException;

public class GeneralSettingManager {

    private static Logger logger = Logger.getLogger(GeneralSettingManager.class);

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile GeneralSettingManager manager = null;

    public static GeneralSettingManager getInstance() {
        if (manager == null) {
            // The static logger serves as the lock object; the second null check stops two threads
            // that both passed the first check from each creating an instance.
            synchronized (logger) {
                if (manager == null) {
                    manager = new GeneralSettingManager();
                }
            }
        }
        return manager;
    }

    /**
     * Parsed settings: null until the first successful load, and still null after a failed one, so
     * later calls try the load again.
     */
    private JSONObject obj;

    private JSONObject getJSONObject() {
        if (obj == null) {
            initJSONObject();
        }
        return obj;
    }

    /**
     * Synchronized and rechecking obj so that threads arriving together on first use parse the
     * file only once.
     */
    private synchronized void initJSONObject() {
        if (obj == null) {
            JSONParser parser = new JSONParser();
            // The directory comes from the PATH_TO_CONFIGURATION web parameter; for example
            // "/etc/app" on Unix gives the file "/etc/app/generalSetting.json".
            String path = WebParamterSupplier.getParametrValueByKey(GeneralConstants.PATH_TO_CONFIGURATION_KEY);

            try (FileReader reader = new FileReader(path + File.separator
                        + GeneralConstants.GENERAL_SETTING_CONF_FILE)) {
                obj = (JSONObject) parser.parse(reader);
            } catch (IOException | ParseException e) {
                logger.error("Failed to init general setting", e);
            }

        }
    }

    /**
     * For settings a caller cannot do without: a key that is absent or holds JSON null ends in a
     * RuntimeException naming the key.
     */
    private Object getValueOrException(String key) {
        Object value = getJSONObject().get(key);

        if (value == null) {
            throw new RuntimeException("Not found or null: " + key);
        }
        return value;
    }

    /**
     * Returns null both when the file could not be loaded and when the key is absent, so callers
     * cannot tell the two apart.
     */
    private Object getValueNoException(String key) {
        if (getJSONObject() != null) {
            return getJSONObject().get(key);
        } else {
            return null;
        }
    }

    /**
     * Changes only the in-memory settings and never writes the file; "true" in any letter case
     * stores true, and any other string stores false.
     */
    public void setDebugMode(String value) {
        getJSONObject().put(GeneralConstants.GENERAL_SETTING_DEBUG_MODE, Boolean.parseBoolean(value));
    }

    public String getOrgCode() {
        return (String) getValueOrException(GeneralConstants.GENERAL_SETTING_ORG_CODE);
    }

    /**
     * True only when the stored value is Boolean true; a missing key or the JSON string "true"
     * gives false.
     */
    public Boolean isDebugMode() {
        return Boolean.TRUE.equals(getJSONObject().get(GeneralConstants.GENERAL_SETTING_DEBUG_MODE));
    }

    public String getSharedSecretKeyForSSO() {
        return (String) getValueNoException(GeneralConstants.GENERAL_SETTING_SHARDED_SECRET);
    }

    public String getEmailExtensionForSSO() {
        return (String) getValueOrException(GeneralConstants.GENERAL_SETTING_EMAIL_EXT);
    }

    /**
     * Like isDebugMode, but it also returns false when the settings could not be loaded.
     */
    public Boolean isDbConnectionDeprecatedMode() {
        if (getJSONObject() != null) {
            return Boolean.TRUE.equals(getJSONObject().get(
                    GeneralConstants.GENERAL_SETTING_DB_CONNECTION_DEPRECATED_MODE));
        } else {
            return false;
        }
    }
}
