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
    public static int runCount = 0;
    private Gson gson = new Gson();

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
            Socket socks = null;
            InputStream inStream = null;
            OutputStream outStream = null;

            short command = ERROR_NONE;
            String remIp = "";

            try {
                socks = Packet.socketQueue.take();
                inStream = socks.getInputStream();
                outStream = socks.getOutputStream();

                new RsaUtil();
                RsaUtil.writeString(outStream, "Example SSO Agent Version 1.0");
                String final_info = String.format("%s, %d, %d, %s\n",
                        Packet.commandName((short) 100), 0, 0, "Example SSO Agent Version 1.0");
                AppLog.logWithPort(Level.DEBUG, socks.getPort(), socks.getLocalAddress().getHostAddress(), final_info);

                Packet packet = RsaUtil.readHeader(inStream);
                Map<String, Object> map_requ = gson.fromJson(new String(packet.body, ServerConfig.charset), Map.class);

                command = packet.command;
                remIp = (String) map_requ.get("T_CLIENT_IP");
                String strInData = new String(packet.body, ServerConfig.charset) + ", " + new String(packet.extra, ServerConfig.charset);
                String final_info2 = String.format("%s, %d, %d, %s\n",
                        Packet.commandName(command),
                        packet.bodyLength, packet.extraLength, strInData);
                AppLog.logWithPort(Level.DEBUG, socks.getPort(), remIp, final_info2);

                switch (command) {
                    case COMMAND_VALIDATE:
                        String strDecryptData = new String(packet.extra, ServerConfig.charset);
                        Map<String, Object> map_request = gson.fromJson(strDecryptData, Map.class);   // json to map

                        String strBase64_2 = (String) map_request.get("T_TOKEN");
                        String strToken = new String(Base64.getDecoder().decode(strBase64_2), ServerConfig.charset);

                        Map<String, Object> map_request2 = gson.fromJson(strToken, Map.class);   // json to map
                       
                        String strEncAESKey = (String) map_request2.get("T_AES_KEY");
                        String strDecAESKey = RsaUtil.decryptRsa(strEncAESKey, Packet.publicKey);

                        byte[] aesKeyData = Base64.getDecoder().decode(strDecAESKey);
                        SecretKeySpec sk = new SecretKeySpec(aesKeyData, 0, aesKeyData.length, "AES");

                        String strEncData_3 = (String) map_request2.get("T_DATA");
                        String strDecData_3 = AesUtil.decryptAes(strEncData_3, sk);

                        String strJsonData3 = new String(Base64.getDecoder().decode(strDecData_3), ServerConfig.charset);
                        TokenClaims tokenClaims = gson.fromJson(strJsonData3, TokenClaims.class);
                        
                        // Check token expiration
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date createDate = formatter.parse((String) tokenClaims.get("T_CREATE_TIME"));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(createDate);
                        cal.add(Calendar.MINUTE, ServerConfig.tokenExpiration);
                        Date expireDate = new Date(cal.getTimeInMillis());
                        Date currDate = new Date();
                        if(currDate.compareTo(expireDate) > 0) {
                        	String strErrData = String.format("%s, %s, %s",
                        			"USERID : " + tokenClaims.getUserId(),
                        			"CREATE_TIME : " + tokenClaims.get("T_CREATE_TIME"),
                        			"ERROR_TOKEN_EXPIRED");
                            sendStatus(outStream, ERROR_TOKEN_EXPIRED);
                            AppLog.logWithPort(Level.ERROR, socks.getPort(), remIp, String.format("%s, %d, %d, %s\n",
                            		Packet.commandName(command), ERROR_TOKEN_EXPIRED, 0, strErrData));
                            break;
                        }

                        // Check token client source ip 
                        String tosIp = (String) tokenClaims.get("T_CLIENT_IP");
                        int tknIpVer = Packet.ipVersion(tosIp);
                        if (tknIpVer < 0) {
                                String errData = String.format("%s, %s, %s",
                                "USERID : " + tokenClaims.getUserId(), 
                                "TOKEN_CLIENT_IP : " + tosIp,
                                "ERROR_TOKEN_CLIENT_IP_INVALID");
                            sendStatus(outStream, ERROR_TOKEN_CLIENT_IP_INVALID);
                            AppLog.logWithPort(Level.ERROR, socks.getPort(), remIp, String.format("%s, %d, %d, %s\n",
                            		Packet.commandName(command), ERROR_TOKEN_CLIENT_IP_INVALID, 0, errData));
                            break;
                        }

                        // Check request client source ip 
                        int reqIpVer = Packet.ipVersion(remIp);
                        if (reqIpVer < 0) {
                                String errData = String.format("%s, %s, %s",
                                "USERID : " + tokenClaims.getUserId(), 
                                "REQ_CLIENT_IP : " + remIp,
                                "ERROR_REQ_CLIENT_IP_INVALID");
                            sendStatus(outStream, ERROR_REQ_CLIENT_IP_INVALID);
                            AppLog.logWithPort(Level.ERROR, socks.getPort(), remIp, String.format("%s, %d, %d, %s\n",
                            		Packet.commandName(command), ERROR_REQ_CLIENT_IP_INVALID, 0, errData));
                            break;
                        }

                        // Check client source ip match with token client source ip
                        IpAddressMatcher matcher = null;
                    	if(Packet.ipVersion(tosIp) == 4) {
                    		matcher = new IpAddressMatcher(tosIp + "/" + Integer.toString(ServerConfig.clientIp4Mask) );
                    	}
                    	else if(Packet.ipVersion(tosIp) == 6) {
                    		matcher = new IpAddressMatcher(tosIp + "/" + Integer.toString(ServerConfig.clientIp6Mask) );
                    	}
                    	
                        if(matcher.matches(remIp)) {
                            HashMap<String, String> outMap = new HashMap<String, String>();
                        	String strOutData = gson.toJson(outMap);
                            int lengthOut = strOutData.getBytes(ServerConfig.charset).length;
                            int lengthJson = strJsonData3.getBytes(ServerConfig.charset).length;
		                    Packet outPacket = new Packet(
		                            (short) 0, (short) 0, lengthOut, lengthJson,
		                            strOutData.getBytes(ServerConfig.charset),
		                            strJsonData3.getBytes(ServerConfig.charset));
		                    RsaUtil.writeHeader(outStream, outPacket);
		                    strOutData = new String(outPacket.body, ServerConfig.charset) + ", " + new String(outPacket.extra, ServerConfig.charset);
		                    String strOutDebug = String.format("%s, %d, %d, %s\n",
		                            Packet.commandName(command),
		                            outPacket.bodyLength, outPacket.extraLength,
		                            strOutData);
		                    AppLog.logWithPort(Level.DEBUG, socks.getPort(), remIp, strOutDebug);
		                    if (Main.loggerContext != null
		                            && (Main.loggerContext.getRootLogger().toString().contains("INFO")
		                                    || Main.loggerContext.getRootLogger().toString().contains("DEBUG"))) {
		                        TokenClaims sendMap = gson.fromJson(new String(outPacket.extra, ServerConfig.charset),TokenClaims.class);
	                            String strOutInfo = String.format("USERID : %s", sendMap.getUserId());
		                        String strOutDebug2 = String.format("%s, %d, %d, %s\n",
		                                Packet.commandName(command),
		                                outPacket.bodyLength,
		                                outPacket.extraLength,
		                                strOutInfo);
		                        AppLog.logWithPort(Level.INFO, socks.getPort(), remIp, strOutDebug2);
		                    }
                        } else {
                            String strClientIpErrInfo = String.format("%s, %s, %s, %s",
                                    "USERID : " + tokenClaims.getUserId(), 
                                    "TOKEN_CLIENT_IP : " + tosIp,
                                    "REQ_CLIENT_IP : " + remIp,
                                    "ERROR_CLIENT_IP_NOT_MATCH"
                                    );
                            sendStatus(outStream, ERROR_CLIENT_IP_NOT_MATCH);
                            String strErrInfoLog = String.format("%s, %d, %d, %s\n",
                            		Packet.commandName(command), ERROR_CLIENT_IP_NOT_MATCH, 0, strClientIpErrInfo);
                            AppLog.logWithPort(Level.ERROR, socks.getPort(), remIp, strErrInfoLog);
                            break;
                        }
                        break;
                }
            } catch (IllegalArgumentException | JsonParseException ex) {
            	String errData = String.format("%s", Packet.stackTraceOf(ex));
                sendStatus(outStream, ERROR_JSON_FORMAT);
                AppLog.logWithPort(Level.ERROR, socks.getPort(), remIp,
                        String.format("%s, %d, %d, %s", command, ERROR_JSON_FORMAT, 0, errData));
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            	String errData = String.format("%s", Packet.stackTraceOf(ex));
                sendStatus(outStream, ERROR_TOKEN_DECRYPT);
                AppLog.logWithPort(Level.ERROR, socks.getPort(), remIp,
                        String.format("%s, %d, %d, %s\n", command, ERROR_TOKEN_DECRYPT, 0, errData));
            } catch (Exception ex) {
            	String errData = String.format("%s", Packet.stackTraceOf(ex));
                sendStatus(outStream, ERROR_SYSTEM);
                AppLog.logWithPort(Level.ERROR, socks.getPort(), remIp,
                        String.format("%s, %d, %d, %s", command, ERROR_SYSTEM, 0, errData));
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (socks != null) {
                    	socks.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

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
