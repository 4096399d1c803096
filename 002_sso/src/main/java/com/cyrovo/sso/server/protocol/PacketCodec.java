/*
 * Converts Packet objects to and from a fixed 24-byte big-endian header, followed by header and
 * body byte arrays whose sizes that header states. readPacket and writePacket mirror each other
 * field for field, while writeText sends raw text with no framing. privateKey is kept here for the
 * command-101 reply built in ClientHandler.
 */
package com.cyrovo.sso.server.protocol;

import com.cyrovo.sso.common.Packet;
import com.cyrovo.sso.server.util.ServerConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;

public final class PacketCodec {
    /**
     * Static and shared by every handler; ClientHandler reads it on each command-101 request, so
     * it has to be set before such requests arrive.
     */
    public static PrivateKey privateKey;

    // Fields are read in big-endian order, matching DataOutputStream in writePacket
    public static Packet readPacket(InputStream stream) throws IOException {
        // The 24 header bytes are read whole first, so a stream that ends early throws EOFException
        InputStream in = new ByteArrayInputStream(readBytes(stream, 24));
        // The 24 bytes are 1+1 for the two type bytes, 2+2+2 for command, code and subCode, and 4
        // each for the two reserved ints and the two lengths.
        Packet packet = new Packet();
        packet.type = (char) in.read();
        packet.subType = (char) in.read();

        // read() returns 0..255 here, so OR-ing in the low byte is enough; for example bytes FD 43
        // give (short) 0xFD00 = -768, and -768 | 0x43 = -701.
        packet.command = (short) (in.read() << 8);
        packet.command |= (short) in.read();

        packet.code = (short) (in.read() << 8);
        packet.code |= (short) in.read();

        packet.subCode = (short) (in.read() << 8);
        packet.subCode |= (short) in.read();

        packet.reserved1 = (in.read() << 24);
        packet.reserved1 |= (in.read() << 16);
        packet.reserved1 |= (in.read() << 8);
        packet.reserved1 |= in.read();

        packet.reserved2 = (in.read() << 24);
        packet.reserved2 |= (in.read() << 16);
        packet.reserved2 |= (in.read() << 8);
        packet.reserved2 |= in.read();

        packet.headerLength = (in.read() << 24);
        packet.headerLength |= (in.read() << 16);
        packet.headerLength |= (in.read() << 8);
        packet.headerLength |= in.read();

        // Bytes 00 00 01 00 give 256; a top byte of 0x80 or more gives a negative length, which
        // the > 0 test below treats like 0.
        packet.bodyLength = (in.read() << 24);
        packet.bodyLength |= (in.read() << 16);
        packet.bodyLength |= (in.read() << 8);
        packet.bodyLength |= in.read();

        // With a length of 0 or less the array is left null rather than empty.
        if (packet.headerLength > 0) {
            packet.header = readBytes(stream, packet.headerLength);
        }
        if (packet.bodyLength > 0) {
            packet.body = readBytes(stream, packet.bodyLength);
        }
        return packet;
    }

    // Reads until length bytes have arrived, growing the buffer with what comes and not with the length asked
    private static byte[] readBytes(InputStream in, int length) throws IOException {
        // Capped at 8192 so that a large declared length does not allocate its whole size up
        // front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            // -1 means the peer closed the stream before length bytes had arrived.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Builds the whole frame in memory and sends it with one write. headerLength and bodyLength
     * are written as given, not taken from the arrays, so they must equal header.length and
     * body.length or the reader will split the stream in the wrong places.
     */
    public static void writePacket(OutputStream out, Packet packet) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bo);

        byte[] rtnData = null;
        try {
            // writeByte keeps only the low 8 bits of each char.
            dos.writeByte(packet.type);
            dos.writeByte(packet.subType);
            dos.writeShort(packet.command);
            dos.writeShort(packet.code);
            dos.writeShort(packet.subCode);
            dos.writeInt(packet.reserved1);
            dos.writeInt(packet.reserved2);
            dos.writeInt(packet.headerLength);
            dos.writeInt(packet.bodyLength);
            if (packet.headerLength > 0) {
                dos.write(packet.header);
            }
            if (packet.bodyLength > 0) {
                dos.write(packet.body);
            }
            dos.flush();
            rtnData = bo.toByteArray();
        } finally {
            dos.close();
            bo.close();
        }
        out.write(rtnData);
    }

    /**
     * Sends text in ServerConfig.charset with no length prefix; ClientHandler sends it before
     * reading any packet.
     */
    public static void writeText(OutputStream out, String data) throws IOException {
        out.write(Packet.formatMessage(data).getBytes(ServerConfig.charset));
    }
}
