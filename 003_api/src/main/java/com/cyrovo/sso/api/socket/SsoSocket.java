/*
 * Frames SSO messages on socket streams as a 24-byte big-endian header (one byte each for sender
 * and receiver, three 2-byte shorts, four 4-byte ints), followed by data1 and data2 bodies sized
 * by the two length fields. send packs an SsoProtocol into one byte array; recv reads the header
 * field by field, then each body through readData. recvHello consumes the fixed 64-byte greeting
 * first, so SSO calls it before send and recv on each connection.
 */
package com.cyrovo.sso.api.socket;

import com.cyrovo.sso.api.dto.SsoProtocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Single SSO Socket
 */
public class SsoSocket {

	// IO Methods
	/**
	 * InputStream으로부터 받은 DATA를 SSO Protocol 형태로 변환 및 기타 처리
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public SsoProtocol recv(InputStream is) throws Exception {
		SsoProtocol ssoProtocol = new SsoProtocol();

		ssoProtocol.sender = (char) is.read();
		ssoProtocol.receiver = (char) is.read();
		// Each short is rebuilt from two bytes, high byte first; bytes 0x00, 0x65 give cmd 101.
		ssoProtocol.cmd = (short) (is.read() << 8);
		ssoProtocol.cmd |= ((short) is.read() << 0);
		ssoProtocol.error = (short) (is.read() << 8);
		ssoProtocol.error |= ((short) is.read() << 0);
		ssoProtocol.warn = (short) (is.read() << 8);
		ssoProtocol.warn |= ((short) is.read() << 0);
		ssoProtocol.reserved1 = is.read() << 24;
		ssoProtocol.reserved1 |= is.read() << 16;
		ssoProtocol.reserved1 |= is.read() << 8;
		ssoProtocol.reserved1 |= is.read() << 0;
		ssoProtocol.reserved2 = is.read() << 24;
		ssoProtocol.reserved2 |= is.read() << 16;
		ssoProtocol.reserved2 |= is.read() << 8;
		ssoProtocol.reserved2 |= is.read() << 0;
		// Lengths are four bytes, high first; bytes 00 00 01 00 give 256.
		ssoProtocol.data_length1 = is.read() << 24;
		ssoProtocol.data_length1 |= is.read() << 16;
		ssoProtocol.data_length1 |= is.read() << 8;
		ssoProtocol.data_length1 |= is.read() << 0;
		ssoProtocol.data_length2 = is.read() << 24;
		ssoProtocol.data_length2 |= is.read() << 16;
		ssoProtocol.data_length2 |= is.read() << 8;
		ssoProtocol.data_length2 |= is.read() << 0;

		// data1, data2
		if(ssoProtocol.data_length1 > 0) {
			ssoProtocol.data1 = readData(is, ssoProtocol.data_length1);
		}

		if(ssoProtocol.data_length2 > 0) {
			ssoProtocol.data2 = readData(is, ssoProtocol.data_length2);
		}

		return ssoProtocol;
	}

	/**
	 * 지정한 길이만큼 읽거나 스트림이 끝날 때까지 읽기
	 */
	private byte[] readData(InputStream is, int length) throws Exception {
		// At most 8192 bytes are read per call, so a 20000-byte body needs at least three reads;
		// the result is shorter than length if the stream ends early.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while(remaining > 0) {
			int count = is.read(chunk, 0, Math.min(chunk.length, remaining));
			if(count < 0) break;
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}

	/**
	 * HELLO 메시지 수신
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public String recvHello(InputStream is) throws Exception {
		byte[] hello = new byte[64];
		// Blocks until 64 bytes arrive or the stream ends; unfilled bytes stay zero in the
		// returned text.
		is.readNBytes(hello, 0, hello.length);
		return new String(hello, "UTF-8");
	}

	/**
	 * OutputStream을 통해 DATA 전송
	 * 
	 * @param os
	 * @param ssoProtocol
	 * @throws Exception
	 */
	public void send(OutputStream os, SsoProtocol ssoProtocol) throws Exception {
		// 바이트 배열 넣을 곳...
		byte[] encoded = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// writeByte keeps only the low 8 bits of each char, matching the single byte recv
			// reads.
			dos.writeByte(ssoProtocol.sender);
			dos.writeByte(ssoProtocol.receiver);
			dos.writeShort(ssoProtocol.cmd);
			dos.writeShort(ssoProtocol.error);
			dos.writeShort(ssoProtocol.warn);
			dos.writeInt(ssoProtocol.reserved1);
			dos.writeInt(ssoProtocol.reserved2);
			dos.writeInt(ssoProtocol.data_length1);
			dos.writeInt(ssoProtocol.data_length2);
			// Bodies are written only for positive lengths, so each length field must equal its
			// array's byte count or the peer misreads the frame.
			if(ssoProtocol.data_length1 > 0) dos.write(ssoProtocol.data1);
			if(ssoProtocol.data_length2 > 0) dos.write(ssoProtocol.data2);
			dos.flush();
			encoded = baos.toByteArray();
		} finally {
			dos.close();
			baos.close();
		}

		os.write(encoded);
	}

}
