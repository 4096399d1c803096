package com.cyrovo.sso.protocol;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * One message of the agent's wire protocol, in wire order (see RsaUtil), and the state the
 * agent's threads share.
 */
public class Packet {

    public static BlockingQueue<Socket> socketQueue;
    public static PublicKey publicKey;

    public char marker, kind;
    public short command, status, flags;
    public int sequence, sessionId, bodyLength, extraLength;
    public byte[] body, extra;

    public Packet() {
    }

    public Packet(short status, short flags, int bodyLength, int extraLength, byte[] body, byte[] extra) {
        this.status = status;
        this.flags = flags;
        this.bodyLength = bodyLength;
        this.extraLength = extraLength;
        this.body = body;
        this.extra = extra;
    }

    public static String commandName(short command) {
        switch (command) {
            case 100:
                return "HELLO";
            case 101:
                return "ISSUE_TOKEN";
            case 102:
                return "VERIFY_TOKEN";
            default:
                return Short.toString(command);
        }
    }

    /**
     * 4 for an IPv4 literal, 6 for an IPv6 literal, -1 for anything else; host names are never
     * looked up.
     */
    public static int ipVersion(String ip) {
        if (ip == null) {
            return -1;
        }
        if (ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")) {
            return 4;
        }
        try {
            // Text of hex digits, ':' and '.' that holds a ':' is parsed as an IPv6 literal only
            if (ip.contains(":") && ip.matches("[0-9a-fA-F:.]+")) {
                InetAddress.getByName(ip);
                return 6;
            }
        } catch (UnknownHostException e) {
        }
        return -1;
    }

    public static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * The hello, padded with spaces to the 64 bytes the client reads.
     */
    public static String toMessage(String msg) {
        return String.format("%-64.64s", msg);
    }

    public static String[] getLocalIpAddresses() throws Exception {
        List<String> addresses = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                addresses.add(address.getHostAddress());
            }
        }
        return addresses.toArray(new String[0]);
    }
}
