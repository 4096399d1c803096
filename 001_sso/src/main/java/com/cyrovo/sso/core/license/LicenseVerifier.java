/*
 * Decides at startup whether a license is valid for this host and returns true or false. It builds
 * an RSA public key from a PEM file and uses it with RsaUtil.decryptRsa to recover the license
 * text from the LICENSE_KEY property. It parses that text into the static fields, then checks
 * product, edition, host IP and expiry, logging each failure as FATAL. When ServerConfig.mode is
 * 0, it first runs a token exchange over a socket, which checks token age and client IP and writes
 * a reply packet carrying an error code. Exceptions inside that exchange are only logged, while
 * anything else thrown is rethrown unchecked.
 */
package com.cyrovo.sso.core.license;

import com.cyrovo.sso.config.AppLog;
import com.cyrovo.sso.config.ServerConfig;
import com.cyrovo.sso.model.TokenClaims;
import com.cyrovo.sso.protocol.Packet;
import com.cyrovo.sso.crypto.RsaUtil;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

public final class LicenseVerifier {

    /**
     * These are filled from the decrypted license text. They are static, so each call overwrites
     * what the previous one stored.
     */
    private static String site = null;
    private static String product = null;
    private static String purchase = null;
    private static String version = null;
    private static String ip = null;
    private static String expiration = null;
    /**
     * Holds the still-encrypted license payload exactly as read from the license file.
     */
    private static String licenseKey = null;
    private static PublicKey publicKey;
    
    /**
     * Returns false only after logging every failed check, not just the first. licenseFilePath is
     * a properties file with LICENSE_KEY, and remoteFilePath is a PEM public key. A missing file,
     * a bad key, or a license lacking PRODUCT, VERSION or IP is rethrown as an exception instead
     * of returning false, because a switch on a null String and ip.trim() both throw
     * NullPointerException.
     */
    public static boolean verifyLicense(String licenseFilePath, String remoteFilePath) {

        try {

            FileReader fr = new FileReader(licenseFilePath);
            Properties prop = new Properties();
            prop.load(fr);

            licenseKey = prop.getProperty("LICENSE_KEY");

            {
                File licenseKeyFile = new File(remoteFilePath);
                String publicKeyContent = new String(Files.readAllBytes(licenseKeyFile.toPath()), "UTF-8");
                // Reduces the PEM text to bare Base64. The header and footer are removed, and the
                // character class drops CR, LF and any '|', so a key wrapped over many lines
                // decodes as one string.
                publicKeyContent = publicKeyContent.replace("-----BEGIN PUBLIC KEY-----", "");
                publicKeyContent = publicKeyContent.replaceAll("[\n|\r]", "");
                publicKeyContent = publicKeyContent.replace("-----END PUBLIC KEY-----", "");

                // The bytes are read as an X.509 SubjectPublicKeyInfo structure, and a key in
                // another encoding makes generatePublic throw.
                byte[] decoded = Base64.getDecoder().decode(publicKeyContent);

                X509EncodedKeySpec keySpecPublic = new X509EncodedKeySpec(decoded);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                publicKey = kf.generatePublic(keySpecPublic);
            }

            // These are declared outside the try so the finally block can close whatever was
            // opened.
            InputStream is = null;
            OutputStream os = null;
            Socket socket = null;

            String clientIp = "";
            // These defaults appear in the catch log if the failure comes before the request is
            // read. errorCode stays 32 when every token check passes.
            short packetVersion = 16;
            int errorCode = 32;

            try {

                // This exchange runs only in mode 0. Since ServerConfig.mode starts at -1 and the
                // loaders never set it, the block is skipped by default.
                if (ServerConfig.mode == 0) {
                    socket = new Socket();

                    is = socket.getInputStream();
                    os = socket.getOutputStream();

                    new RsaUtil();
                    Packet request = RsaUtil.readHeader(is);

                    Map tokenInfo = new HashMap();

                    packetVersion = request.command;

                    clientIp = (String)tokenInfo.get("T_CLIENT_IP");
                    String requestContent = new String(request.body
                            , ServerConfig.charset) + ", " + new String(request.extra , ServerConfig.charset);

                    AppLog.logWithPort(Level.DEBUG
                            , socket.getPort()
                            , clientIp
                            , String.format("%s, %d, %d, %s\n"
                                    , Packet.commandName(request.command)
                                    , request.status
                                    , request.flags
                                    , requestContent));

                    // This IP is echoed back to the client in the reply's extra field.
                    String req_client_ip = clientIp;

                    // TOKEN 체크
                    {
                        // Token age check: expiry is T_CREATE_TIME plus tokenExpiration minutes. A
                        // token created at 10:00:00 with the default 60 expires at 11:00:00, and
                        // because only compareTo > 0 fails, a request at exactly 11:00:00 still
                        // passes.
                        TokenClaims claims = new TokenClaims();

                        SimpleDateFormat format = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss");
                        Date tokenCreateTime = format.parse((String)claims.get("T_CREATE_TIME"));

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(tokenCreateTime);
                        cal.add(Calendar.MINUTE , ServerConfig.tokenExpiration);

                        Date expiration = new Date(cal.getTimeInMillis());
                        Date current = new Date();

                        if (current.compareTo(expiration) > 0) {
                            errorCode = -601;

                            String errorContent = String.format("%s, %s, %s"
                                    , "USERID : " + claims.getUserId()
                                    , "CREATE_TIME : " + claims.get("T_CREATE_TIME")
                                    , "ERROR_TOKEN_EXPIRED");

                            AppLog.logWithPort(Level.ERROR
                                    , socket.getPort()
                                    , clientIp
                                    , String.format("%s, %d, %d, %s\n"
                                            , Packet.commandName(packetVersion)
                                            , errorCode
                                            , 48
                                            , errorContent));
                        }
                        else {

                            // The IP checks run only for an unexpired token and in this nested
                            // order, so errorCode holds the first failure: -603 for a bad token
                            // IP, -604 for a bad request IP, -602 for a mismatch.
                            String token_client_ip = (String)claims.get("T_CLIENT_IP");
                            // Packet.ipVersion is treated as negative for an unparsable address
                            // and as 4 or 6 for its family.
                            if (Packet.ipVersion(token_client_ip) < 0) {
                                errorCode = -603;
                                String errorContent = String.format("%s, %s, %s"
                                        , "USERID : " + claims.getUserId()
                                        , "TOKEN_CLIENT_IP : " + token_client_ip
                                        , "ERROR_TOKEN_CLIENT_IP_INVALID");

                                AppLog.logWithPort(Level.ERROR
                                        , socket.getPort()
                                        , clientIp
                                        , String.format("%s, %d, %d, %s\n"
                                                , Packet.commandName(packetVersion)
                                                , errorCode
                                                , 48
                                                , errorContent));
                            }
                            else {
                                if (Packet.ipVersion(clientIp) < 0) {
                                    errorCode = -604;
                                    String errorContent = String.format("%s, %s, %s"
                                            , "USERID : " + claims.getUserId()
                                            , "REQ_CLIENT_IP : " + clientIp
                                            , "ERROR_REQ_CLIENT_IP_INVALID");

                                    AppLog.logWithPort(Level.ERROR
                                            , socket.getPort()
                                            , clientIp
                                            , String.format("%s, %d, %d, %s\n"
                                                    , Packet.commandName(packetVersion)
                                                    , errorCode
                                                    , 48
                                                    , errorContent));
                                }
                                else {
                                    // Turns the token IP into a CIDR block using the prefix length
                                    // for its family. A mask of 32 on IPv4 accepts only the same
                                    // address, while 24 would accept any address sharing the first
                                    // three octets.
                                    IpAddressMatcher ipAddressMatcher = null;
                                    if (Packet.ipVersion(token_client_ip) == 4) {
                                        ipAddressMatcher = new IpAddressMatcher(token_client_ip + "/" + Integer.toString(ServerConfig.clientIp4Mask));
                                    }
                                    else if (Packet.ipVersion(token_client_ip) == 6) {
                                        ipAddressMatcher = new IpAddressMatcher(token_client_ip + "/" + Integer.toString(ServerConfig.clientIp6Mask));
                                    }

                                    if (!ipAddressMatcher.matches(clientIp)) {
                                        errorCode = -602;
                                        String errorContent = String.format("%s, %s, %s, %s"
                                                , "USERID : " + claims.getUserId()
                                                , "TOKEN_CLIENT_IP : " + token_client_ip
                                                , "REQ_CLIENT_IP : " + clientIp
                                                , "ERROR_CLIENT_IP_NOT_MATCH");
                                        AppLog.logWithPort(Level.ERROR
                                                , socket.getPort()
                                                , clientIp
                                                , String.format("%s, %d, %d, %s\n"
                                                        , Packet.commandName(packetVersion)
                                                        , errorCode
                                                        , 48
                                                        , errorContent));
                                    }
                                }
                            }
                        }
                    }

                    Map outputJson = new HashMap();

                    // These lengths are byte counts in the configured charset, not character
                    // counts, so multi-byte text gives larger values.
                    int wLength = ((String)outputJson.get("TOKEN")).getBytes(ServerConfig.charset).length;

                    int rLength = req_client_ip.getBytes(ServerConfig.charset).length;

                    // errorCode is narrowed to short for the status field, and every code set
                    // above fits. Flags is always 48, the body carries the TOKEN value, and the
                    // extra field carries the client IP.
                    Packet reply = new Packet((short)errorCode
                            , (short)48
                            , wLength
                            , rLength
                            ,((String)outputJson.get("TOKEN")).getBytes(ServerConfig.charset)
                            , req_client_ip.getBytes(ServerConfig.charset));

                    RsaUtil.writeHeader(os, reply);

                    String content = String.format("%s, %s"
                            , new String(reply.body
                                    , ServerConfig.charset)
                            , new String(reply.extra
                                    , ServerConfig.charset));

                    AppLog.logWithPort(Level.DEBUG
                            , socket.getPort()
                            , clientIp
                            , String.format("%s, %d, %d, %s\n"
                                    , Packet.commandName(request.command)
                                    , reply.status
                                    , reply.flags
                                    , content));

                }
            } catch(Exception e) {

                // A failure in the exchange is logged with status -699 and the full stack trace,
                // then swallowed, so license checking goes on below.
                String content = String.format("%s"
                        , Packet.stackTraceOf(e));

                AppLog.logWithPort(Level.ERROR
                        , socket.getPort()
                        , clientIp
                        , String.format("%s, %d, %d, %s"
                                , packetVersion
                                , -699
                                , 48
                                , content));
            }

            finally {

                // The streams are closed before the socket. A failure here is only printed, so it
                // cannot stop the license checks that follow.
                try {
                    if (is != null) {
                        is.close();
                    }

                    if (os != null) {
                        os.close();
                    }

                    if (socket != null) {
                        socket.close();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The decrypted result is Base64 text. It is decoded to bytes and read in the
            // configured charset to get a properties document.
            String plainText = RsaUtil.decryptRsa(licenseKey, publicKey);

            String licenseContent = new String(Base64.getDecoder().decode(plainText), ServerConfig.charset);

            Properties licensePrpperties = new Properties();
            licensePrpperties.load(new StringReader(licenseContent));
            // A key missing from the license leaves its field null.
            site = (String)licensePrpperties.get("SITE");
            product =  (String)licensePrpperties.get("PRODUCT");
            purchase =  (String)licensePrpperties.get("PURCHASE");
            version =  (String)licensePrpperties.get("VERSION");
            ip =  (String)licensePrpperties.get("IP");
            expiration =  (String)licensePrpperties.get("EXPIRATION");


            // Echoes the license fields to stdout and the log as a banner before any check runs.
            AppLog.printAndLog(Level.INFO, "Main", "#######################################\n");
            AppLog.printAndLog(Level.INFO, "Main", "SITE : " + site + "\n");
            AppLog.printAndLog(Level.INFO, "Main", "PRODUCT : " + product + "\n");
            AppLog.printAndLog(Level.INFO, "Main", "PURCHASE : " + purchase + "\n");
            AppLog.printAndLog(Level.INFO, "Main", "VERSION : " + version + "\n");
            AppLog.printAndLog(Level.INFO, "Main", "IP : " + ip + "\n");
            AppLog.printAndLog(Level.INFO, "Main", "EXPIRATION : " + expiration + "\n");
            AppLog.printAndLog(Level.INFO, "Main", "#######################################\n");



            // Each check sets its own flag and logs FATAL without returning, so one run reports
            // every problem.
            boolean productVerified = false;
            // Only the exact, case-sensitive value SSO is accepted.
            switch (product) {
                case "SSO":
                    productVerified = true;
                    break;
            }

            if (!productVerified) {
                AppLog.printAndLog(Level.FATAL, "Main", "[PRODUCT] is invalid\n");
            }


            boolean versionVerified = false;
            // Only the exact value STANDARD is accepted.
            switch (version) {
                case "STANDARD":
                    versionVerified = true;
                    break;
            }

            if (!versionVerified) {
                AppLog.printAndLog(Level.FATAL, "Main", "[VERSION] is invalid\n");
            }


            boolean ipVerified = false;
            // Passes when the license IP, trimmed, equals any trimmed address returned by
            // Packet.getLocalIpAddresses.
            String[] ips = Packet.getLocalIpAddresses();
            for (int i = 0; i < ips.length; i++) {
                if (ips[i].trim().equals(ip.trim())) {
                    ipVerified = true;
                    break;
                }
            }

            if (!ipVerified) {
                AppLog.printAndLog(Level.FATAL, "Main", "[IP] is invalid\n");
            }




            SimpleDateFormat format = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss");
            // EXPIRATION is a yyyy-MM-dd date. Appending 23:59:59 keeps the license valid through
            // the last second of that day, in the JVM's default time zone.
            Date restrictValidationDate =  format.parse((expiration + " 23:59:59"));
            Date today = new Date();



            boolean expirationVerified = false;

            int compare = restrictValidationDate.compareTo(today);

            // compareTo is positive only while the deadline is still ahead, so from the deadline
            // instant onward the license counts as expired.
            if(compare > 0) {
                expirationVerified = true;
            } else {
                AppLog.printAndLog(Level.FATAL, "Main", "[EXPIRATION] is invalid\n");
            }

            // All four flags must be true to reach the final return true.
            if (!productVerified
                    || !versionVerified
                    || !ipVerified
                    || !expirationVerified) {
                return false;
            }

        }
        catch (Throwable e) {
            // Rethrows the original Throwable without wrapping, so callers see IOException or
            // ParseException as it was raised.
            throw sneakyThrow(e);
        }

        return true;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked at run time. The declared return type only
        // lets a caller write "throw sneakyThrow(e)" so the compiler knows that path ends.
        throw (T) thrown;
    }
}
