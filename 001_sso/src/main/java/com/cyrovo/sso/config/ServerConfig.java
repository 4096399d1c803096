/*
 * Holds process-wide settings in mutable static fields that start with built-in defaults. Two
 * loaders overwrite them from properties files. Each loader reads its file, closes the reader, and
 * then assigns the fields one after another, so a failure partway through leaves the earlier
 * fields already updated.
 */
package com.cyrovo.sso.config;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public final class ServerConfig {
    
    /**
     * No loader here sets this field, so it stays at -1 unless other code assigns it.
     * LicenseVerifier runs its socket exchange only when this value is 0.
     */
    public static int mode = -1;
    public static int agentPort = 9000;
    /**
     * The token lifetime in minutes, added to a token's creation time.
     */
    public static int tokenExpiration = 60;
    public static int maxQueueSize = 1024;
    public static int maxThreadSize = 16;
    public static String charset = "UTF-8";
    public static int clientIp4Mask = 32;
    public static int clientIp6Mask = 32;
    
    public static void loadAgentProperties(String file_name) throws IOException {
        
        FileReader fr = new FileReader(file_name);
        Properties prop = new Properties();
        // Java 9 try-with-resources on an existing variable closes the reader even if load fails,
        // but the FileReader constructor itself is outside the try.
        try (fr) {
            prop.load(fr);
        }
        
        // A missing key makes getProperty return null, and Integer.parseInt(null) then throws
        // NumberFormatException to the caller.
        agentPort = Integer.parseInt(prop.getProperty("agent_port"));
        tokenExpiration = Integer.parseInt(prop.getProperty("token_expiration"));
    }
    
    public static void loadServerProperties(String file_name) throws IOException {
        
        FileReader fr = new FileReader(file_name);
        Properties prop = new Properties();
        try (fr) {
            prop.load(fr);
        }
        
        maxQueueSize = Integer.parseInt(prop.getProperty("max_queue_size"));
        maxThreadSize = Integer.parseInt(prop.getProperty("max_thread_size"));
        // This field becomes null if the charset key is absent, because it is not parsed.
        charset = prop.getProperty("charset");
        // These are CIDR prefix lengths for matching a client against the IP stored in its token.
        // 32 for IPv4 means an exact address.
        clientIp4Mask = Integer.parseInt(prop.getProperty("client_ip4_mask"));
        clientIp6Mask = Integer.parseInt(prop.getProperty("client_ip6_mask"));
    }
}
