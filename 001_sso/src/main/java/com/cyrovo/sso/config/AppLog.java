/*
 * Formats log lines and sends them to one Log4j logger, some of them also echoed to stdout.
 * logWithPort and log put the value from Packet.getCurrentTime() first, then the level name, then
 * the caller's fields, all joined by ", ".
 */
package com.cyrovo.sso.config;

import com.cyrovo.sso.protocol.Packet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AppLog {
    
    private final static Logger logger = LogManager.getLogger();
    
    public static void logWithPort(
            Level level
            , int port
            , String ip
            , String msg) {
        
        // %5s right-aligns the level name in five characters, so a shorter name such as INFO gets
        // a leading space and the columns line up.
        logger.log(level, String.format("%s, %5s, %d, %s, %s"
                , Packet.getCurrentTime()
                , level.toString()
                , port
                , ip
                , msg));
    }
    
    public static void log(Level level, String name, String msg) {
        
        logger.log(level, String.format("%s, %5s, %s, %s"
                , Packet.getCurrentTime()
                , level.toString()
                , name
                , msg));
    }
    
    public static void printAndLog(Level level, String name, String msg) {
        // The message goes to stdout exactly as given, with no newline added, so callers must end
        // it with "\n" themselves.
        System.out.print(String.format("%s", msg));
        log(level, name, msg);
    }
    
    public static void print(Level level, String msg) {
        System.out.print(String.format("%s", msg));
        // Unlike the other helpers, this logs the bare message with no timestamp or level column.
        logger.log(level, String.format("%s", msg));
    }
}
