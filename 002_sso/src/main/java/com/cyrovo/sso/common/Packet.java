package com.cyrovo.sso.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;

/**
 * One message of the server's wire protocol, in wire order (see PacketCodec), and the queue the
 * server's threads share.
 */
public class Packet {

    public static BlockingQueue<Socket> socketQueue;

    public char type, subType;
    public short command, code, subCode;
    public int reserved1, reserved2, headerLength, bodyLength;
    public byte[] header, body;

    public Packet() {
    }

    public Packet(char type, short command, short code, int headerLength, int bodyLength, byte[] header, byte[] body) {
        this.type = type;
        this.command = command;
        this.code = code;
        this.headerLength = headerLength;
        this.bodyLength = bodyLength;
        this.header = header;
        this.body = body;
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

    public static String errorText(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * The hello, padded with spaces to the 64 bytes the client reads.
     */
    public static String formatMessage(String data) {
        return String.format("%-64.64s", data);
    }
}
