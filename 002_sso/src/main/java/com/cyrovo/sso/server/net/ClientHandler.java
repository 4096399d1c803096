/*
 * Worker thread that serves queued client connections one at a time, forever: it takes a socket
 * from Packet.socketQueue, sends a text banner, reads one framed request and closes the
 * connection. The request header is JSON whose T_CLIENT_IP goes into each later log line. For
 * command 101 the body is AES-encrypted under a fresh key, that key is RSA-encrypted with
 * PacketCodec.privateKey, and both go back Base64-encoded inside a T_TOKEN field. Failures map to
 * codes -701, -702 or -799 and are answered through sendError.
 */
package com.cyrovo.sso.server.net;

import com.google.gson.Gson;
import com.cyrovo.sso.Main;
import com.cyrovo.sso.common.AesUtil;
import com.cyrovo.sso.common.Packet;
import com.cyrovo.sso.server.protocol.PacketCodec;
import com.cyrovo.sso.server.util.LogUtil;
import com.cyrovo.sso.server.util.ServerConfig;
import com.cyrovo.sso.server.model.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.logging.log4j.Level;

public class ClientHandler extends Thread {
    /**
     * Incremented under the class lock once per started handler and not decremented here, so it
     * counts threads started, not connections.
     */
    public static int activeCount = 0;

    @Override
    public void run() {
        // Handlers may start at the same time, and ++ on a static int is not atomic, so the
        // increment runs under the ClientHandler.class monitor.
        synchronized (ClientHandler.class) {
            activeCount++;
        }

        // Each pass handles exactly one connection; the locals are reset so that an error log line
        // cannot show the previous client's command or IP.
        while (true) {
            Socket socket = null;
            InputStream in = null;
            OutputStream out = null;
            String result = "";
            short command = 0;
            String srcIp = "";

            try {
                // Waits for the next socket that ListenerThread accepted and queued.
                socket = Packet.socketQueue.take();

                in = socket.getInputStream();
                out = socket.getOutputStream();

                // The banner goes out as raw text through writeText, before any framed packet is
                // read.
                PacketCodec.writeText(out, "Example SSO SERVER Version 1.0");
                LogUtil.logWithPort(
                        Level.DEBUG,
                        socket.getPort(),
                        socket.getLocalAddress().getHostAddress(),
                        String.format("%s, %d, %d, %s\n", Packet.commandName((short) 100),
                                0, 0, "Example SSO SERVER Version 1.0"));

                Packet request = PacketCodec.readPacket(in);

                // The header must hold a JSON object; with headerLength 0 the header array stays
                // null, the String constructor throws, and the request ends in the -799 branch.
                Map mapData = gson.fromJson(new String(request.header, ServerConfig.charset), Map.class);

                command = request.command;
                // The IP comes from the client's own JSON rather than from the socket, and the
                // cast means a non-string value raises ClassCastException, answered with -799.
                srcIp = (String) mapData.get("T_CLIENT_IP");

                result = new String(request.header, ServerConfig.charset) + ", " + new String(request.body, ServerConfig.charset);
                LogUtil.logWithPort(
                        Level.DEBUG,
                        socket.getPort(),
                        srcIp,
                        String.format("%s, %d, %d, %s\n", Packet.commandName(command),
                                request.code, request.subCode, result)
                );

                // Only command 101 gets a data reply; for any other command the request is just
                // logged and the connection is closed after the banner.
                if (command == (short) 101) {
                    // Encrypt the body with a fresh AES key and wrap that key with the RSA private key
                    byte[] inData = request.body;
                    Key aesKey = AesUtil.generateAesKey();
                    String encryptData = AesUtil.encryptAes(inData, aesKey);
                    // A 128-bit key encodes to 16 raw bytes, and these are what the RSA cipher
                    // encrypts.
                    byte[] aesKeyData = aesKey.getEncoded();
                    PrivateKey privateKey = PacketCodec.privateKey;
                    // Plain "RSA" leaves the mode and padding to the provider's defaults.
                    Cipher cipher = Cipher.getInstance("RSA");
                    cipher.init(Cipher.ENCRYPT_MODE, privateKey);
                    byte[] encryptedAesKey = cipher.doFinal(aesKeyData);
                    String encoded = Base64.getEncoder().encodeToString(encryptedAesKey);

                    Map hm = new HashMap();
                    hm.put("T_DATA", encryptData);
                    hm.put("T_AES_KEY", encoded);
                    String dataStr = gson.toJson(hm);
                    // The token carries two layers of Base64: the T_DATA and T_AES_KEY values are
                    // Base64 already, and the JSON holding them is encoded again as a whole.
                    String dataStr64 = Base64.getEncoder().encodeToString(dataStr.getBytes());
                    // The reply header is the empty object "{}", so hlen is 2.
                    String headerStr = gson.toJson(new HashMap());
                    int hlen = headerStr.getBytes(ServerConfig.charset).length;
                    Map dm = new HashMap();
                    dm.put("T_TOKEN", dataStr64);
                    String bodyStr = gson.toJson(dm);
                    int dlen = bodyStr.getBytes(ServerConfig.charset).length;
                    // The lengths are byte counts in ServerConfig.charset, matching the arrays
                    // passed, because writePacket frames the packet by these fields and not by the
                    // arrays.
                    Packet p = new Packet('S', command, (short) 0, hlen, dlen, headerStr.getBytes(ServerConfig.charset), bodyStr.getBytes(ServerConfig.charset));
                    PacketCodec.writePacket(out, p);

                    // The token is a credential, so only its size is logged
                    result = new String(p.header, ServerConfig.charset) + ", T_TOKEN(" + p.bodyLength + " bytes)";
                    LogUtil.logWithPort(
                            Level.DEBUG,
                            socket.getPort(),
                            srcIp,
                            String.format("%s, %d, %d, %s\n", Packet.commandName(command),
                                    p.code, p.subCode, result)
                    );

                    // Only when the root logger's string form mentions INFO or DEBUG is the body
                    // parsed again as a Session to log the user id; this happens after the reply
                    // is already written.
                    if (Main.loggerContext != null && (Main.loggerContext.getRootLogger().toString().contains("INFO") || Main.loggerContext.getRootLogger().toString().contains("DEBUG"))) {
                        Session sessionMap = gson.fromJson(new String(request.body, ServerConfig.charset), Session.class);
                        result = String.format("USERID : %s", sessionMap.getUserId());
                        LogUtil.logWithPort(
                                Level.INFO,
                                socket.getPort(),
                                srcIp,
                                String.format("%s, %d, %d, %s\n", Packet.commandName(command),
                                        p.code, p.subCode, result)
                        );
                    }
                }
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException is answered with -701; like the crypto group below, it
                // must be caught before the general Exception clause or the code will not compile.
                result = String.format("%s", Packet.errorText(e));
                sendError(out, (short) -701);
                LogUtil.logWithPort(
                        Level.ERROR,
                        socket.getPort(),
                        srcIp,
                        String.format("%s, %d, %d, %s\n", command, (short) -701, (short) 0, result)
                );
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
                // Key, IV, block-size and padding failures from the cipher calls are answered with
                // -702.
                result = String.format("%s", Packet.errorText(e));
                sendError(out, (short) -702);
                LogUtil.logWithPort(
                        Level.ERROR,
                        socket.getPort(),
                        srcIp,
                        String.format("%s, %d, %d, %s\n", command, (short) -702, (short) 0, result)
                );
            } catch (Exception e) {
                // Anything else, including I/O, JSON parse, cast and interruption failures, is
                // answered with -799.
                result = String.format("%s", Packet.errorText(e));
                sendError(out, (short) -799);
                LogUtil.logWithPort(
                        Level.ERROR,
                        socket.getPort(),
                        srcIp,
                        String.format("%s, %d, %d, %s\n", command, (short) -799, (short) 0, result)
                );
            } finally {
                // Closing the socket after a single request makes each connection one-shot; the
                // next pass takes a new socket from the queue.
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                    if (socket != null)
                        socket.close();
                } catch (Exception ex) {
                    LogUtil.logWithPortOnly(Level.FATAL, socket.getPort(), Packet.errorText(ex));
                }
            }
        }
    }

    /**
     * An instance field, so each handler thread has its own Gson; it is set at construction,
     * before run uses it.
     */
    private Gson gson = new Gson();

    /**
     * Sends "{}" as both header and body, so hlen and dlen are both 2, passing 'A', 102 and
     * errorCode where a success reply passes 'S', the command and 0. Write failures are only
     * printed, so the caller's own error log line still runs.
     */
    private void sendError(OutputStream out, short errorCode) {
        try {
            Map hm = new HashMap();
            String headerStr = gson.toJson(hm);
            int hlen = headerStr.getBytes(ServerConfig.charset).length;
            int dlen = headerStr.getBytes(ServerConfig.charset).length;
            Packet errorPacket = new Packet('A', (short) 102, errorCode, hlen, dlen, headerStr.getBytes(ServerConfig.charset), headerStr.getBytes(ServerConfig.charset));
            PacketCodec.writePacket(out, errorPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
