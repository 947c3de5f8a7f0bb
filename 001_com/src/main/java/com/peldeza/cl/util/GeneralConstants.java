/*
 * Shared constants, including the configuration keys and the generalSetting.json entry names that
 * GeneralSettingManager uses to find the file and look up its values.
 */
package com.peldeza.cl.util;

public interface GeneralConstants {
    String PARAMETER_SUPPLIER = "PARAMETER_SUPPLIER";
    String AUTOMATION_USERNAME = "peldeza_automation_user";

    String BASE_WS_TYPE_PACKAGE = "com.gw.peldeza.peldeza";
    int NULL_CUSTOMER_ID = -1;

    // Config loader
    String CONFIGURATION_LOADER_TYPE_KEY = "CONFIGURATION_LOADER_TYPE";
    /**
     * Key of the web parameter that holds the directory containing generalSetting.json.
     */
    String PATH_TO_CONFIGURATION_KEY = "PATH_TO_CONFIGURATION";
    String REFRESH_CONFIGURATION_METHOD = "refreshConfiguration";

    String DATASOURCE_JSON_ENTRY = "datasourceName";

    // generalSetting.json
    String GENERAL_SETTING_CONF_FILE = "generalSetting.json";
    String GENERAL_SETTING_ORG_CODE = "orgCode";
    String GENERAL_SETTING_EMAIL_EXT = "ssoEmailExtension";
    String GENERAL_SETTING_SHARDED_SECRET = "ssoSharedSecret";
    String GENERAL_SETTING_DEBUG_MODE = "debugMode";
    String GENERAL_SETTING_DB_CONNECTION_DEPRECATED_MODE = "dbConnectionDeprecatedMode";

    String LOCAL_THREAD_TESTING = "localThreadTesting";
}
