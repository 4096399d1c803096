/*
 * Worker threads take sockets from Packet.socketQueue, send a greeting, read one packet and, for
 * command 102, validate a token before closing the connection. Validation base64-decodes the token
 * JSON, RSA-decrypts its AES key with Packet.publicKey, AES-decrypts the claims, checks their age
 * against ServerConfig.tokenExpiration, and checks that the request IP lies in the token IP's
 * subnet. Success replies with command 0, an empty JSON body and the claims JSON as extra. Each
 * failure replies through sendStatus with one negative status code, chosen either by a check or by
 * the exception type caught.
 */
package com.cyrovo.sso.net;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.cyrovo.sso.Main;
import com.cyrovo.sso.config.AppLog;
import com.cyrovo.sso.config.ServerConfig;
import com.cyrovo.sso.crypto.AesUtil;
import com.cyrovo.sso.crypto.RsaUtil;
import com.cyrovo.sso.model.TokenClaims;
import com.cyrovo.sso.protocol.Packet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.Level;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

public class RequestHandler extends Thread {
    /**
     * Counts handler threads that have started run; the increment is locked on the class because
     * several handlers may start at once.
     */
    public static int runCount = 0;
    private Gson gson = new Gson();

    /**
     * The codes below other than 102 are reply statuses that sendStatus writes into the command
     * field; ERROR_NONE also serves as the starting command value.
     */
    private static final short ERROR_NONE = 0;
    private static final short COMMAND_VALIDATE = 102;
    private static final short ERROR_TOKEN_EXPIRED = -601;
    private static final short ERROR_CLIENT_IP_NOT_MATCH = -602;
    private static final short ERROR_TOKEN_CLIENT_IP_INVALID = -603;
    private static final short ERROR_REQ_CLIENT_IP_INVALID = -604;
    private static final short ERROR_JSON_FORMAT = -605;
    private static final short ERROR_TOKEN_DECRYPT = -606;
    private static final short ERROR_SYSTEM = -699;

    @Override
    public void run() {
        synchronized (RequestHandler.class) {
            runCount++;
        }

        while (true) {
            Socket socket = null;
            InputStream inStream = null;
            OutputStream outStream = null;

            // Declared outside the try so the catch blocks can log them; a failure before the
            // header is read logs command 0 and an empty client IP.
            short command = ERROR_NONE;
            String clientIp = "";

            try {
                // Blocks until ConnectionAcceptor queues a socket; each pass of the loop serves
                // exactly one connection.
                socket = Packet.socketQueue.take();
                inStream = socket.getInputStream();
                outStream = socket.getOutputStream();

                // The greeting is written before any request is read, and the debug line logs it
                // under command 100 with zero lengths.
                RsaUtil.writeString(outStream, "Example SSO Agent Version 1.0");
                String strHelloDebug = String.format("%s, %d, %d, %s\n",
                        Packet.commandName((short) 100), 0, 0, "Example SSO Agent Version 1.0");
                AppLog.logWithPort(Level.DEBUG, socket.getPort(), socket.getLocalAddress().getHostAddress(), strHelloDebug);

                Packet packet = RsaUtil.readHeader(inStream);
                // The body is JSON whose T_CLIENT_IP holds the address the request is being
                // checked for; the extra part carries the token and is only parsed for command
                // 102.
                Map<String, Object> requestBodyMap = gson.fromJson(new String(packet.body, ServerConfig.charset), Map.class);

                command = packet.command;
                clientIp = (String) requestBodyMap.get("T_CLIENT_IP");
                String strInData = new String(packet.body, ServerConfig.charset) + ", " + new String(packet.extra, ServerConfig.charset);
                String strInDebug = String.format("%s, %d, %d, %s\n",
                        Packet.commandName(command),
                        packet.bodyLength, packet.extraLength, strInData);
                AppLog.logWithPort(Level.DEBUG, socket.getPort(), clientIp, strInDebug);

                // Only command 102 is handled; any other command gets no reply beyond the greeting
                // and the connection is closed in finally.
                switch (command) {
                    case COMMAND_VALIDATE:
                        String strRequestExtra = new String(packet.extra, ServerConfig.charset);
                        Map<String, Object> requestExtraMap = gson.fromJson(strRequestExtra, Map.class);   // json to map

                        // T_TOKEN is base64 of a JSON object holding T_AES_KEY (the RSA-encrypted
                        // key) and T_DATA (the AES-encrypted claims).
                        String strTokenBase64 = (String) requestExtraMap.get("T_TOKEN");
                        String strToken = new String(Base64.getDecoder().decode(strTokenBase64), ServerConfig.charset);

                        Map<String, Object> tokenMap = gson.fromJson(strToken, Map.class);   // json to map
                       
                        String strEncAESKey = (String) tokenMap.get("T_AES_KEY");
                        // The RSA step yields base64 text of the raw AES key bytes, decoded on the
                        // next line.
                        String strDecAESKey = RsaUtil.decryptRsa(strEncAESKey, Packet.publicKey);

                        byte[] aesKeyData = Base64.getDecoder().decode(strDecAESKey);
                        SecretKeySpec sk = new SecretKeySpec(aesKeyData, 0, aesKeyData.length, "AES");

                        String strEncClaims = (String) tokenMap.get("T_DATA");
                        String strDecClaims = AesUtil.decryptAes(strEncClaims, sk);

                        // The AES output is itself base64; its decoded JSON is both parsed into
                        // claims and sent back unchanged as the success reply's extra.
                        String strClaimsJson = new String(Base64.getDecoder().decode(strDecClaims), ServerConfig.charset);
                        TokenClaims tokenClaims = gson.fromJson(strClaimsJson, TokenClaims.class);
                        
                        // Check token expiration
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Parsed in the JVM default time zone; a malformed time throws
                        // ParseException, which is not caught below until the general catch and so
                        // replies ERROR_SYSTEM.
                        Date createDate = formatter.parse((String) tokenClaims.get("T_CREATE_TIME"));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(createDate);
                        cal.add(Calendar.MINUTE, ServerConfig.tokenExpiration);
                        Date expireDate = new Date(cal.getTimeInMillis());
                        Date currDate = new Date();
                        // Example: created 10:00:00 with tokenExpiration 30 gives expiry 10:30:00;
                        // a request at exactly 10:30:00 passes (compareTo is 0) and one at
                        // 10:30:01 is rejected.
                        if(currDate.compareTo(expireDate) > 0) {
                        	String strErrData = String.format("%s, %s, %s",
                        			"USERID : " + tokenClaims.getUserId(),
                        			"CREATE_TIME : " + tokenClaims.get("T_CREATE_TIME"),
                        			"ERROR_TOKEN_EXPIRED");
                            sendStatus(outStream, ERROR_TOKEN_EXPIRED);
                            AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n",
                            		Packet.commandName(command), ERROR_TOKEN_EXPIRED, 0, strErrData));
                            break;
                        }

                        // Check token client source ip 
                        String tokenClientIp = (String) tokenClaims.get("T_CLIENT_IP");
                        // A negative version is treated as an unusable address; 4 and 6 select the
                        // subnet mask further down.
                        int tknIpVer = Packet.ipVersion(tokenClientIp);
                        if (tknIpVer < 0) {
                                String errData = String.format("%s, %s, %s",
                                "USERID : " + tokenClaims.getUserId(), 
                                "TOKEN_CLIENT_IP : " + tokenClientIp,
                                "ERROR_TOKEN_CLIENT_IP_INVALID");
                            sendStatus(outStream, ERROR_TOKEN_CLIENT_IP_INVALID);
                            AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n",
                            		Packet.commandName(command), ERROR_TOKEN_CLIENT_IP_INVALID, 0, errData));
                            break;
                        }

                        // Check request client source ip 
                        int reqIpVer = Packet.ipVersion(clientIp);
                        if (reqIpVer < 0) {
                                String errData = String.format("%s, %s, %s",
                                "USERID : " + tokenClaims.getUserId(), 
                                "REQ_CLIENT_IP : " + clientIp,
                                "ERROR_REQ_CLIENT_IP_INVALID");
                            sendStatus(outStream, ERROR_REQ_CLIENT_IP_INVALID);
                            AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, String.format("%s, %d, %d, %s\n",
                            		Packet.commandName(command), ERROR_REQ_CLIENT_IP_INVALID, 0, errData));
                            break;
                        }

                        // Check client source ip match with token client source ip
                        IpAddressMatcher matcher = null;
                    	if(Packet.ipVersion(tokenClientIp) == 4) {
                    		matcher = new IpAddressMatcher(tokenClientIp + "/" + Integer.toString(ServerConfig.clientIp4Mask) );
                    	}
                    	else if(Packet.ipVersion(tokenClientIp) == 6) {
                    		matcher = new IpAddressMatcher(tokenClientIp + "/" + Integer.toString(ServerConfig.clientIp6Mask) );
                    	}
                    	
                        // IpAddressMatcher does not match an address of the other family, so an
                        // IPv4 request against an IPv6 token IP ends in ERROR_CLIENT_IP_NOT_MATCH.
                        if(matcher.matches(clientIp)) {
                            HashMap<String, String> outMap = new HashMap<String, String>();
                        	String strOutData = gson.toJson(outMap);
                            int lengthOut = strOutData.getBytes(ServerConfig.charset).length;
                            int lengthJson = strClaimsJson.getBytes(ServerConfig.charset).length;
		                    // Success reply: status 0, body the 2-byte "{}" from the empty map,
		                    // extra the decrypted claims JSON with lengths taken in
		                    // ServerConfig.charset bytes.
		                    Packet outPacket = new Packet(
		                            (short) 0, (short) 0, lengthOut, lengthJson,
		                            strOutData.getBytes(ServerConfig.charset),
		                            strClaimsJson.getBytes(ServerConfig.charset));
		                    RsaUtil.writeHeader(outStream, outPacket);
		                    strOutData = new String(outPacket.body, ServerConfig.charset) + ", " + new String(outPacket.extra, ServerConfig.charset);
		                    String strOutDebug = String.format("%s, %d, %d, %s\n",
		                            Packet.commandName(command),
		                            outPacket.bodyLength, outPacket.extraLength,
		                            strOutData);
		                    AppLog.logWithPort(Level.DEBUG, socket.getPort(), clientIp, strOutDebug);
		                    // The INFO line with the user id is written only when the root
		                    // logger's text mentions INFO or DEBUG; it re-parses the sent extra
		                    // rather than reusing tokenClaims.
		                    if (Main.loggerContext != null
		                            && (Main.loggerContext.getRootLogger().toString().contains("INFO")
		                                    || Main.loggerContext.getRootLogger().toString().contains("DEBUG"))) {
		                        TokenClaims sendMap = gson.fromJson(new String(outPacket.extra, ServerConfig.charset),TokenClaims.class);
	                            String strOutInfo = String.format("USERID : %s", sendMap.getUserId());
		                        String strOutInfoLog = String.format("%s, %d, %d, %s\n",
		                                Packet.commandName(command),
		                                outPacket.bodyLength,
		                                outPacket.extraLength,
		                                strOutInfo);
		                        AppLog.logWithPort(Level.INFO, socket.getPort(), clientIp, strOutInfoLog);
		                    }
                        } else {
                            String strClientIpErrInfo = String.format("%s, %s, %s, %s",
                                    "USERID : " + tokenClaims.getUserId(), 
                                    "TOKEN_CLIENT_IP : " + tokenClientIp,
                                    "REQ_CLIENT_IP : " + clientIp,
                                    "ERROR_CLIENT_IP_NOT_MATCH"
                                    );
                            sendStatus(outStream, ERROR_CLIENT_IP_NOT_MATCH);
                            String strErrInfoLog = String.format("%s, %d, %d, %s\n",
                            		Packet.commandName(command), ERROR_CLIENT_IP_NOT_MATCH, 0, strClientIpErrInfo);
                            AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp, strErrInfoLog);
                            break;
                        }
                        break;
                }
            } catch (IllegalArgumentException | JsonParseException ex) {
            	String errData = String.format("%s", Packet.stackTraceOf(ex));
                sendStatus(outStream, ERROR_JSON_FORMAT);
                AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp,
                        String.format("%s, %d, %d, %s", command, ERROR_JSON_FORMAT, 0, errData));
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            	String errData = String.format("%s", Packet.stackTraceOf(ex));
                sendStatus(outStream, ERROR_TOKEN_DECRYPT);
                AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp,
                        String.format("%s, %d, %d, %s\n", command, ERROR_TOKEN_DECRYPT, 0, errData));
            } catch (Exception ex) {
            	String errData = String.format("%s", Packet.stackTraceOf(ex));
                sendStatus(outStream, ERROR_SYSTEM);
                AppLog.logWithPort(Level.ERROR, socket.getPort(), clientIp,
                        String.format("%s, %d, %d, %s", command, ERROR_SYSTEM, 0, errData));
            } finally {
                // Streams close before the socket; a close failure is only printed so the loop can
                // take the next socket.
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (socket != null) {
                    	socket.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Builds an error reply with the status in the command field and "{}" (2 bytes) as both body
     * and extra; write failures are printed and not rethrown, so the caller's own logging still
     * runs.
     */
    private void sendStatus(OutputStream outStream, short status) {
        try {
            HashMap<String, String> outMap = new HashMap<String, String>();
            String strOutData = gson.toJson(outMap);
            int length = strOutData.getBytes(ServerConfig.charset).length;
            RsaUtil.writeHeader(outStream, new Packet(status, (short)0, length, length,
                            strOutData.getBytes(ServerConfig.charset), strOutData.getBytes(ServerConfig.charset)));
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
