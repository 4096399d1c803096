package com.cyrovo.sso;

import com.cyrovo.sso.common.AesUtil;
import com.cyrovo.sso.common.Packet;
import com.cyrovo.sso.server.net.ClientHandler;
import com.cyrovo.sso.server.net.ListenerThread;
import com.cyrovo.sso.server.protocol.PacketCodec;
import com.cyrovo.sso.server.util.LogUtil;
import com.cyrovo.sso.server.util.ServerConfig;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

public class Main {

    private static final String log4jConfigPath = System.getProperty("user.dir") + "/conf/log4j2.xml";
    private static final String serverConfigPath = System.getProperty("user.dir") + "/conf/server.conf";

    private static final String privateKeyPath = System.getProperty("user.dir") + "/cert/private_key.pem";

    public static LoggerContext loggerContext = null;

    public static void main(String[] args) {
        try {
            System.out.print("Loading log4j2 configuration file : ");

            loggerContext = Configurator.initialize("log4j2", log4jConfigPath);
            if (loggerContext == null || loggerContext.getRootLogger() == null || loggerContext.getRootLogger().toString().contains(Level.ERROR.toString())) {
                return;
            }
            System.out.println("OK");

            LogUtil.printAndLogMessage(Level.INFO, "\n");
            LogUtil.printAndLog(Level.INFO, "Main", "Loading configuration file : ");
            ServerConfig.loadPort(serverConfigPath);
            ServerConfig.loadPoolSettings(serverConfigPath);
            LogUtil.printAndLogMessage(Level.INFO, "OK\n");

            LogUtil.printAndLog(Level.INFO, "Main", "Loading PKI private key file : ");
            String privateKeyContent = new String(Files.readAllBytes(new File(privateKeyPath).toPath()), "UTF-8")
                    .replace("-----BEGIN PRIVATE KEY-----", "")
                    .replaceAll("[\n|\r]", "")
                    .replace("-----END PRIVATE KEY-----", "");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyContent));
            PacketCodec.privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            LogUtil.printAndLogMessage(Level.INFO, "OK\n");

            LogUtil.printAndLog(Level.INFO, "Main", "Initiating AES module : ");
            AesUtil.selfTest();
            LogUtil.printAndLogMessage(Level.INFO, "OK\n");

            LogUtil.printAndLogMessage(Level.INFO, "\n");
            LogUtil.printAndLog(Level.INFO, "Main", "Creating queue : ");
            Packet.socketQueue = new ArrayBlockingQueue<>(ServerConfig.queueSize);
            LogUtil.printAndLogMessage(Level.INFO, "OK\n");

            LogUtil.printAndLog(Level.INFO, "Main", "Creating listener : ");
            ListenerThread listenerThread = new ListenerThread();
            listenerThread.start();
            while (ListenerThread.startCount == 0) {
                Thread.sleep(1000);
            }
            LogUtil.printAndLogMessage(Level.INFO, "OK\n");

            LogUtil.printAndLog(Level.INFO, "Main", "Creating thread : ");
            for (int i = 0; i < ServerConfig.threadSize; i++) {
                new ClientHandler().start();
            }
            while (ClientHandler.activeCount != ServerConfig.threadSize) {
                Thread.sleep(1000);
            }
            LogUtil.printAndLogMessage(Level.INFO, "OK\n");

            LogUtil.printAndLogMessage(Level.INFO, "\n");
            LogUtil.printAndLog(Level.INFO, "Main", "Started SSO Server Ver 1.0.0" + "\n");
            LogUtil.printAndLogMessage(Level.INFO, "\n");

            listenerThread.join();
        } catch (Exception e) {
            LogUtil.printAndLog(Level.FATAL, "Main", Packet.errorText(e));
        }
    }
}
