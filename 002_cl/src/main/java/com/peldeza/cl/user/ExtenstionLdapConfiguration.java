/*
 * Supplies LDAP settings by mapping each LdapProperty to a key in the cached loginConfiguration
 * JSON.
 */
package com.peldeza.cl.user;

import com.peldeza.cl.service.configuration.ConfigurationManager;
import com.gw.peldeza.ldap.LdapConfig;
import com.gw.peldeza.ldap.LdapProperty;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExtenstionLdapConfiguration extends LdapConfig {

    @Autowired
    private ConfigurationManager configurationManager;

    public String getConfigValue(LdapProperty ldapKey) {

        JSONObject configuration = configurationManager.getConfiguration("loginConfiguration");

        if (configuration == null) {
            return null;
        }

        String parameterName = ldapKey.getJsonProperty();
        // A missing configuration or a property with no JSON name yields null. A value that is not
        // a string makes the cast throw ClassCastException.
        if (StringUtils.isNotEmpty(parameterName)) {
            return (String) configuration.get(parameterName);
        }
        else {
            return null;
        }

    }

}
