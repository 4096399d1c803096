/*
 * Starts a single sign-on agent and, in mode 0, answers one token check. It sets up log4j2 from a
 * file under the working directory, loads two property files and reads an RSA public key from a
 * PEM file. It then tests RSA and AES, checks a license, and creates a bounded socket queue that
 * is shared through Packet. Next it starts an acceptor thread and a configured number of handler
 * threads, polling static counters until they report running, and joins the acceptor. Once that
 * join returns and mode is 0, it takes one queued socket, checks a command-102 token's age and
 * client network, replies or logs a negative status, and closes the socket.
 */
package com.cyrovo.sso;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cyrovo.sso.protocol.Packet;
import com.cyrovo.sso.config.AppLog;
import com.cyrovo.sso.config.ServerConfig;
import com.cyrovo.sso.core.license.LicenseVerifier;
import com.cyrovo.sso.model.TokenClaims;
import com.cyrovo.sso.net.ConnectionAcceptor;
import com.cyrovo.sso.net.RequestHandler;
import com.cyrovo.sso.crypto.AesUtil;
import com.cyrovo.sso.crypto.RsaUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

public class Main {

    /**
     * Each path is resolved against the user.dir property when the class loads, so the process
     * must start in the directory holding conf, license and cert; with user.dir /srv/agent, the
     * log4j2 file is /srv/agent/conf/log4j2.xml.
     */
    private static final String log4jConfigPath = System.getProperty("user.dir") + "/conf/log4j2.xml";
    private static final String agentConfigPath = System.getProperty("user.dir") + "/conf/agent.conf";
    private static final String extraConfigPath = System.getProperty("user.dir") + "/conf/extra.conf";
    private static final String licenseFilePath = System.getProperty("user.dir") + "/license/license.lic";
    private static final String licenseKeyPath  = System.getProperty("user.dir") + "/cert/public_key_license.pem";

    /**
     * The key read from this PEM file becomes Packet.publicKey, which is used for the startup RSA
     * test and to unwrap the AES key inside each command-102 token.
     */
    private static final String publicKeyPath = System.getProperty("user.dir") + "/cert/public_key.pem";

    /**
     * Set once in main and read again when a reply succeeds, to decide whether the extra INFO line
     * naming the user is written.
     */
    public static LoggerContext loggerContext = null;

    public static void main(String[] args) {
        try {
            System.out.print("Loading log4j2 configuration file : ");

            loggerContext = Configurator.initialize("log4j2", log4jConfigPath);
            // Startup ends silently when no context was built or the root logger's text contains
            // ERROR; in that case the loading prompt is left without its OK.
            if (loggerContext == null || loggerContext.getRootLogger() == null || loggerContext.getRootLogger().toString().contains(Level.ERROR.toString()))
            {
                return;
            }
            else
            {
                System.out.println("OK");
            }

            AppLog.print(Level.INFO, "\n");
            AppLog.printAndLog(Level.INFO, "Main", "Loading configuration file : ");


            // Agent properties load before the extra properties, and ServerConfig values such as
            // queue size, thread count, mode, charset, token lifetime and mask widths are read
            // from the ServerConfig fields afterwards.
            ServerConfig.loadAgentProperties(agentConfigPath);
            ServerConfig.loadServerProperties(extraConfigPath);
            AppLog.print(Level.INFO, "OK\n");

            AppLog.printAndLog(Level.INFO, "Main", "Loading PKI public key file : ");
            File file = new File(publicKeyPath);
            // Removes the PEM header, footer and line breaks so that only the Base64 body remains;
            // the class [\n|\r] also strips any '|' character. Bad Base64 throws
            // IllegalArgumentException, which the outer catch logs as FATAL.
            String publicKeyContent = new String(Files.readAllBytes(file.toPath()), "UTF-8")
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replaceAll("[\n|\r]", "")
                    .replace("-----END PUBLIC KEY-----", "");

            byte[] publicKeyByte = Base64.getDecoder().decode(publicKeyContent);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyByte);
            KeyFactory keyFactory      = KeyFactory.getInstance("RSA");

            // Stored statically so handler threads and the token check below share one key
            // instance.
            Packet.publicKey = keyFactory.generatePublic(keySpec);
            AppLog.print(Level.INFO, "OK\n");

            // Encrypt a sample value once to make sure the RSA cipher works with the loaded key
            AppLog.printAndLog(Level.INFO, "Main", "Initiating RSA module : ");
            // "RSA" with no mode or padding takes the provider's default transformation, and the
            // token decryption must work with that same key.
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, Packet.publicKey);

            // The ciphertext is thrown away; only an exception matters, and it ends startup
            // through the outer catch.
            cipher.doFinal("RSA init".getBytes());
            AppLog.print(Level.INFO, "OK\n");

            AppLog.printAndLog(Level.INFO, "Main", "Initiating AES module : ");
            AesUtil.runAesSelfTest();
            AppLog.print(Level.INFO, "OK\n");

            AppLog.print(Level.INFO, "\n");
            AppLog.printAndLog(Level.INFO, "Main", "Verifing license\n");

            // The license is checked after the crypto tests pass, and a failed check returns
            // before any queue or network thread exists.
            if (LicenseVerifier.verifyLicense(licenseFilePath, licenseKeyPath))
            {
                AppLog.printAndLog(Level.INFO, "Main", "Your license is valid\n");
            }
            else
            {
                AppLog.printAndLog(Level.FATAL, "Main", "Your license is invalid\n");

                AppLog.print(Level.FATAL, "\n");
                return;
            }

            AppLog.print(Level.INFO, "\n");


            AppLog.printAndLog(Level.INFO, "Main", "Creating queue : ");
            // The capacity comes from maxQueueSize, and ArrayBlockingQueue rejects a capacity
            // below 1 with IllegalArgumentException, which is logged as FATAL. The queue must
            // exist before the acceptor starts, because the acceptor and the handlers reach it
            // through Packet.
            Packet.socketQueue = new ArrayBlockingQueue<>(ServerConfig.maxQueueSize);
            AppLog.print(Level.INFO, "OK\n");


            AppLog.printAndLog(Level.INFO, "Main", "Creating listener : ");
            ConnectionAcceptor connectionAcceptor = new ConnectionAcceptor();
            connectionAcceptor.start();
            // Polls ConnectionAcceptor.started once a second with no timeout, so startup waits
            // here until that flag reads exactly 1.
            while (true) {
                if (ConnectionAcceptor.started == 1) {
                    break;
                } else {
                    Thread.sleep(1000);
                }
            }
            AppLog.print(Level.INFO, "OK\n");

            AppLog.printAndLog(Level.INFO, "Main", "Creating thread : ");

            // Handlers are started without keeping references; they are counted only through
            // RequestHandler.runCount.
            for (int i = 0; i < ServerConfig.maxThreadSize; i++) {
                RequestHandler requestHandler = new RequestHandler();
                requestHandler.start();
            }

            while (true) {
                // Requires an exact match, so with maxThreadSize 4 the loop ends only once
                // runCount reads 4; any other value keeps it sleeping.
                if (RequestHandler.runCount == ServerConfig.maxThreadSize) {
                    break;
                }
                Thread.sleep(1000);
            }
            AppLog.print(Level.INFO, "OK\n");

            AppLog.print(Level.INFO, "\n");
            AppLog.printAndLog(Level.INFO, "Main", "Started SSO Agent Ver 1.0.0" + "\n");
            AppLog.print(Level.INFO, "\n");

            // main blocks here while the acceptor runs, and the single-request code below is
            // reached only after that thread ends and no exception was raised.
            connectionAcceptor.join();

        } catch (Exception e) {
            // Any startup failure, including key parsing, the cipher tests, the license check or
            // the join, is logged as FATAL with its stack trace, and main returns.
            AppLog.printAndLog(Level.FATAL, "Main", Packet.stackTraceOf(e));
            return;
        }

        // Declared outside the try block so that the finally block can close whichever of them was
        // opened.
        Socket socket = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        if (ServerConfig.mode == 0) {

            Gson gson = new Gson();

            // Given defaults so the catch blocks can log them even when the failure happens before
            // the request is read; they are then 0 and empty.
            short opCode = 0x0000;
            String clientIp = "";

            try {
                // take blocks until the acceptor has queued a connection.
                socket = Packet.socketQueue.take();

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                // The greeting is written before anything is read, and the client is expected to
                // send its request header after it.
                RsaUtil.writeString(outputStream, "Acme SSO Agent Version 1.0");

                // The greeting is logged as command 100 with zero status and flags, against the
                // local address because the client IP is not known yet.
                AppLog.logWithPort(Level.DEBUG, socket.getPort(), socket.getLocalAddress().getHostAddress(), String.format("%s, %d, %d, %s\n", Packet.commandName((short) 100), 0, 0, "Acme SSO Agent Version 1.0"));
                Packet
                        requestClient = RsaUtil.readHeader(inputStream);
                // The body must be a JSON object; text that is not JSON throws JsonParseException,
                // which leads to status -605.
                Map<String, Object> requestBodyMap = gson.fromJson(new String(requestClient.body, ServerConfig.charset), Map.class);

                opCode = requestClient.command;
                // T_CLIENT_IP from the request body is the address later checked against the
                // token; a non-string value fails the cast and falls to -699.
                clientIp = (String) requestBodyMap.get("T_CLIENT_IP");

                String logData = (new String(requestClient.body, ServerConfig.charset) + ", " + new String(requestClient.extra, ServerConfig.charset));
                AppLog.logWithPort(Level.DEBUG, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n", Packet.commandName(opCode), requestClient.status, requestClient.flags, logData));

                // Only command 102 is handled; any other command gets no reply, and the finally
                // block closes the connection.
                switch (requestClient.command) {
                    case 102:
                        String token = (String) requestBodyMap.get("T_TOKEN");
                        // The token is opened as RequestHandler opens it: its AES key with the public key, then its claims with that key
                        Map<String, Object> tokenMap = gson.fromJson(new String(Base64.getDecoder().decode(token), ServerConfig.charset), Map.class);
                        // The key goes through three steps: RSA decryption of T_AES_KEY, then
                        // Base64 decoding, then use as raw AES key bytes. Bad Base64 gives -605,
                        // and key, block or padding errors give -606.
                        byte[] aesKeyData = Base64.getDecoder().decode(RsaUtil.decryptRsa((String) tokenMap.get("T_AES_KEY"), Packet.publicKey));
                        token = new String(Base64.getDecoder().decode(AesUtil.decryptAes((String) tokenMap.get("T_DATA"), new SecretKeySpec(aesKeyData, "AES"))), ServerConfig.charset);
                        TokenClaims claimsSet = gson.fromJson(token, TokenClaims.class);

                        // T_CREATE_TIME is parsed in the JVM's default time zone; text that does
                        // not fit the pattern throws ParseException, which is logged as -699.
                        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        java.util.Date tokenTime = dt.parse(((String)claimsSet.get("T_CREATE_TIME")));

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(tokenTime);
                        // The expiry is the creation time plus tokenExpiration minutes, so a token
                        // created at 10:00:00 with a value of 30 expires at 10:30:00.
                        cal.add(Calendar.MINUTE, ServerConfig.tokenExpiration);

                        java.util.Date timeTokenExpire = new java.util.Date(cal.getTimeInMillis());

                        java.util.Date timeNow = new java.util.Date();

                        // Only a time strictly after the expiry fails, so at exactly 10:30:00 the
                        // token still passes. A failure logs -601 and gives no reply.
                        if (timeNow.compareTo(timeTokenExpire) > 0)
                        {
                            logData = String.format("%s, %s, %s",
                                    "USERID : " + claimsSet.getUserId(),
                                    "CREATE_TIME : " + claimsSet.get("T_CREATE_TIME"),
                                    "ERROR_TOKEN_EXPIRED");

                            AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n", Packet.commandName(opCode), (short) -601, (short) 0, logData));
                            break;
                        }

                        String tokenClientIp = (String) claimsSet.get("T_CLIENT_IP");

                        // A negative version marks an address that cannot be used. The token's IP
                        // is checked first (-603), then the request's IP (-604), and each failure
                        // sends no reply.
                        int ipVersion = Packet.ipVersion(tokenClientIp);
                        if (ipVersion < 0)
                        {
                            logData = String.format("%s, %s, %s",
                                    "USERID : " + claimsSet.getUserId(),
                                    "TOKEN_CLIENT_IP : " + tokenClientIp,
                                    "ERROR_TOKEN_CLIENT_IP_INVALID");

                            AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n", Packet.commandName(opCode), (short) -603, (short) 0, logData));
                            break;
                        }

                        ipVersion = Packet.ipVersion(clientIp);
                        if (ipVersion < 0)
                        {
                            logData = String.format("%s, %s, %s",
                                    "USERID : " + claimsSet.getUserId(),
                                    "REQ_CLIENT_IP : " + clientIp,
                                    "ERROR_REQ_CLIENT_IP_INVALID");

                            AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n", Packet.commandName(opCode), (short) -604, (short) 0, logData));
                            break;
                        }

                        // The request must come from the network of the client the token was issued to
                        IpAddressMatcher ipAddressMatcher = null;
                        if (Packet.ipVersion(tokenClientIp) == 4) {
                            ipAddressMatcher = new IpAddressMatcher(tokenClientIp + "/" + Integer.toString(ServerConfig.clientIp4Mask));
                        } else if (Packet.ipVersion(tokenClientIp) == 6) {
                            ipAddressMatcher = new IpAddressMatcher(tokenClientIp + "/" + Integer.toString(ServerConfig.clientIp6Mask));
                        }

                        if (ipAddressMatcher.matches(clientIp)) {
                            String content = gson.toJson(new HashMap<>());
                            // A successful reply carries status 0, flags 0, an empty JSON object
                            // as body and the decrypted claim JSON as extra; both lengths are byte
                            // counts in the configured charset.
                            Packet responseServer = new Packet((short) 0, (short) 0, content.getBytes(ServerConfig.charset).length, token.getBytes(ServerConfig.charset).length, content.getBytes(ServerConfig.charset), token.getBytes(ServerConfig.charset));

                            RsaUtil.writeHeader(outputStream, responseServer);

                            logData = (new String(responseServer.body, ServerConfig.charset) + ", " + new String(responseServer.extra, ServerConfig.charset));
                            AppLog.logWithPort(Level.DEBUG, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n", Packet.commandName(opCode), responseServer.status, responseServer.flags, logData));

                            if (loggerContext != null)
                            {
                                // The root logger's text is tested for INFO or DEBUG; if either
                                // appears, the claims are parsed again from the reply's extra
                                // bytes so the user ID can be logged at INFO.
                                if (loggerContext.getRootLogger().toString().contains(Level.INFO.toString())
                                        || loggerContext.getRootLogger().toString().contains(Level.DEBUG.toString()))
                                {
                                    TokenClaims tokenClaimsSet = gson.fromJson(new String(responseServer.extra, ServerConfig.charset), TokenClaims.class);

                                    logData = String.format("USERID : %s",
                                            tokenClaimsSet.getUserId());

                                    AppLog.logWithPort(Level.INFO, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n", Packet.commandName(opCode), responseServer.status, responseServer.flags, logData));
                                }
                            }
                        }
                        else
                        {
                            // A request address outside the token's network is logged with both
                            // addresses as -602, and the client gets no reply.
                            logData = String.format("%s, %s, %s, %s",
                                    "USERID : " + claimsSet.getUserId(),
                                    "TOKEN_CLIENT_IP : " + tokenClientIp,
                                    "REQ_CLIENT_IP : " + clientIp,
                                    "ERROR_CLIENT_IP_NOT_MATCH");

                            AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n", Packet.commandName(opCode), (short) -602, (short) 0, logData));
                            break;
                        }
                        break;
                }
            } catch (IllegalArgumentException | JsonParseException e) {
                String tokenData = String.format("%s", Packet.stackTraceOf(e));
                AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, String.format("%s, %d, %d, %s", opCode, (short) -605, (short) 0, tokenData));
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                String tokenData = String.format("%s", Packet.stackTraceOf(e));
                AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n", opCode, (short) -606, (short) 0, tokenData));
            } catch (Exception e) {
                String tokenData = String.format("%s", Packet.stackTraceOf(e));
                AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, String.format("%s, %d, %d, %s", opCode, (short) -699, (short) 0, tokenData));
            } finally {
                // Input, output and socket are closed in that order, each only if it was opened; a
                // failure while closing is printed to standard error and is not logged.
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (outputStream != null)
                        outputStream.close();
                    if (socket != null)
                        socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
