/*
 * Formats log lines as comma-separated fields: a timestamp from Packet.timestamp, the level
 * right-aligned in five characters, then a port, IP or source tag, then the message. Each line
 * goes to one Log4j logger, and the print variants also echo the message to standard output.
 */
package com.cyrovo.sso.server.util;

import com.cyrovo.sso.common.Packet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LogUtil {
    /**
     * LogManager.getLogger() with no argument names the logger after the calling class, LogUtil.
     */
    private static final Logger logger = LogManager.getLogger();

    public static void logWithPort(Level level, int port, String ip, String data) {
        logger.log(level, String.format("%s, %5s, %d, %s, %s", Packet.timestamp(), level.toString(), port, ip, data));
    }

    public static void logWithSource(Level level, String source, String data) {
        logger.log(level, String.format("%s, %5s, %s, %s", Packet.timestamp(), level.toString(), source, data));
    }

    public static void logWithPortOnly(Level level, int port, String data) {
        logger.log(level, String.format("%s, %5s, %d, %s", Packet.timestamp(), level.toString(), port, data));
    }

    public static void printAndLog(Level level, String source, String message) {
        System.out.print(String.format("%s", message));
        logWithSource(level, source, message);
    }
    
    public static void printAndLogMessage(Level level, String message) {
        System.out.print(String.format("%s", message));
        logger.log(level, String.format("%s", message));
    }

}
