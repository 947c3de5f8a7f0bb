package com.peldeza.example;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The directory that the webapp's loginConfiguration.json names: the UnboundID in-memory directory server on
 * 127.0.0.1:10389, filled from src/main/ldap/directory.ldif. Its main serves it until the process is stopped.
 */
public class Directory {

    /**
     * Entries in the LDIF must fall under dc=example,dc=com. The fixed port lets only one instance
     * listen per host at a time.
     */
    public static InMemoryDirectoryServer start(String ldif) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 10389, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // true clears existing entries before the import.
        server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // The default path is relative to the working directory.
        start(args.length > 0 ? args[0] : "src/main/ldap/directory.ldif");
        System.out.println("Directory listening on ldap://127.0.0.1:10389");
    }
}
