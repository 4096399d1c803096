/*
 * Reads and writes a fixed 24-byte big-endian packet header, followed by optional body and extra
 * sections, and decrypts Base64 RSA data with a public key. readHeader uses the header's two
 * length fields to take exactly that many further bytes from the same stream. writeHeader emits
 * the same layout, so what one writes the other reads back.
 */
package com.cyrovo.sso.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.cyrovo.sso.protocol.Packet;
import com.cyrovo.sso.config.ServerConfig;

public final class RsaUtil {
	
	/**
	 * As with the AES helper, the decrypted bytes are returned Base64-encoded, not as text.
	 */
	public static String decryptRsa(String data, PublicKey pk) throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, pk);
		byte[] decryptedData = cipher.doFinal(Base64.getDecoder().decode(data));
		return Base64.getEncoder().encodeToString(decryptedData);
	}
	
	public static Packet readHeader(InputStream stream) throws IOException{		
		// The 24 header bytes are read whole first, so a stream that ends early throws EOFException
		InputStream input = new ByteArrayInputStream(readBytes(stream, 24));
		Packet packet = new Packet();
		
		packet.marker = (char) input.read();
		packet.kind = (char) input.read();
		// read() on the in-memory array gives 0–255, so bytes 0x12 0x34 combine to 0x1234.
		packet.command = (short) (input.read() << 8);
		packet.command |= (short)(input.read());
		packet.status = (short) (input.read() << 8);
		packet.status |= (short)(input.read());
		packet.flags = (short) (input.read() << 8);
		packet.flags |= (short)(input.read());
		// Four bytes form a big-endian int, and a first byte of 0x80 or more makes the value
		// negative.
		packet.sequence = input.read() << 24;
		packet.sequence |= input.read() << 16;
		packet.sequence |= input.read() << 8;
		packet.sequence |= input.read();
		packet.sessionId = input.read() << 24;
		packet.sessionId |= input.read() << 16;
		packet.sessionId |= input.read() << 8;
		packet.sessionId |= input.read();
		packet.bodyLength = input.read() << 24;
		packet.bodyLength |= input.read() << 16;
		packet.bodyLength |= input.read() << 8;
		packet.bodyLength |= input.read();
		packet.extraLength = input.read() << 24;
		packet.extraLength |= input.read() << 16;
		packet.extraLength |= input.read() << 8;
		packet.extraLength |= input.read();
		
		// Zero or negative lengths read nothing further, so body and extra keep whatever new
		// Packet() gave them.
		if(packet.bodyLength > 0){
			packet.body = readBytes(stream, packet.bodyLength);
		}
		
		if(packet.extraLength > 0){
			packet.extra = readBytes(stream, packet.extraLength);
		}
		
		return packet;		
	}
	
	/**
	 * Loops because read may return fewer bytes than asked for. The starting capacity is capped at
	 * 8192, but the full length still builds up in memory.
	 */
	private static byte[] readBytes(InputStream input, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	
	public static void writeHeader(OutputStream output, Packet packet) throws IOException{
		
		ByteArrayOutputStream baos= new ByteArrayOutputStream();
		DataOutputStream writer =new DataOutputStream(baos);
		byte[] buffer;
		
		try {
			writer.writeByte(packet.marker);
			writer.writeByte(packet.kind);
			writer.writeShort(packet.command);
			writer.writeShort(packet.status);
			writer.writeShort(packet.flags);
			writer.writeInt(packet.sequence);
			writer.writeInt(packet.sessionId);
			writer.writeInt(packet.bodyLength);
			writer.writeInt(packet.extraLength);
		
			// The whole body and extra arrays are written, so their sizes must match bodyLength
			// and extraLength.
			if(packet.bodyLength > 0){
				writer.write(packet.body);
			}
			if(packet.extraLength > 0){
				writer.write(packet.extra);
			}
			
			writer.flush();
			buffer = baos.toByteArray();
		}
		finally{
			writer.close();
			baos.close();
		}
		// buffer is a copy taken before the streams were closed, so it is still valid here.
		output.write(buffer);	
	}
	
	public static void writeString(OutputStream output, String msg) throws IOException {
		output.write(Packet.toMessage(msg).getBytes(ServerConfig.charset));
	}
}
