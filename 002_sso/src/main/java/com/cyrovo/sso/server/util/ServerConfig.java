/*
 * Holds process-wide server settings as static fields with built-in defaults, which loadPort and
 * loadPoolSettings overwrite from a properties file.
 */
package com.cyrovo.sso.server.util;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public final class ServerConfig {
    public static int mode = -1;

    public static int port = 9000;
    public static int queueSize = 1024;
    public static int threadSize = 16;
    public static String charset = "UTF-8";

    public static void loadPort(String serverPropsPath) throws IOException {
        // The file is opened before the try, so a missing file throws FileNotFoundException;
        // try-with-resources on the existing reader only makes sure it is closed after load.
        FileReader reader = new FileReader(serverPropsPath);
        Properties prop = new Properties();
        try (reader) {
            prop.load(reader);
        }
        port = Integer.parseInt(prop.getProperty("server_port"));
    }

    public static void loadPoolSettings(String serverPropsPath) throws IOException {
        FileReader reader = new FileReader(serverPropsPath);
        Properties prop = new Properties();
        try (reader) {
            prop.load(reader);
        }
        // A missing key makes parseInt throw NumberFormatException on null, and a missing charset
        // key sets charset to null.
        queueSize = Integer.parseInt(prop.getProperty("max_queue_size"));
        threadSize = Integer.parseInt(prop.getProperty("max_thread_size"));
        charset = prop.getProperty("charset");
    }
}
