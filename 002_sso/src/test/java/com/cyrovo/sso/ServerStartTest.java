package com.cyrovo.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.cyrovo.sso.common.Packet;
import com.cyrovo.sso.server.protocol.PacketCodec;

class ServerStartTest {

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void startsAndAnswersABadRequestWithAnErrorAndNoToken(@TempDir Path dir) throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Files.createDirectories(dir.resolve("cert"));
        Files.createDirectories(dir.resolve("conf"));
        Files.copy(Paths.get("conf/log4j2.xml"), dir.resolve("conf/log4j2.xml"));
        Files.writeString(dir.resolve("conf/server.conf"),
                "server_port=" + port + "\nmax_queue_size=16\nmax_thread_size=2\ncharset=UTF-8\n");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Files.writeString(dir.resolve("cert/private_key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        System.setProperty("user.dir", dir.toString());

        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        Thread server = new Thread(() -> Main.main(new String[0]));
        server.setDaemon(true);
        server.start();
        try {
            while (!out.toString().contains("Started SSO Server Ver 1.0.0")) {
                assertTrue(server.isAlive(), out.toString());
                Thread.sleep(100);
            }
        } finally {
            System.setOut(console);
        }

        try (Socket socket = new Socket("127.0.0.1", port)) {
            InputStream in = socket.getInputStream();
            assertEquals(64, in.readNBytes(64).length);
            byte[] notJson = "not json".getBytes();
            PacketCodec.writePacket(socket.getOutputStream(),
                    new Packet('C', (short) 101, (short) 0, notJson.length, notJson.length, notJson, notJson));
            Packet answer = PacketCodec.readPacket(in);
            assertEquals(-799, answer.code);
            assertEquals("{}", new String(answer.body));
        }

        // A request whose first part arrives in two pieces still gets its token
        try (Socket socket = new Socket("127.0.0.1", port)) {
            InputStream in = socket.getInputStream();
            assertEquals(64, in.readNBytes(64).length);
            byte[] first = "{\"T_CLIENT_IP\":\"10.0.0.5\"}".getBytes();
            byte[] second = "{\"T_USER_ID\":\"alice\",\"T_CLIENT_IP\":\"10.0.0.5\"}".getBytes();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            PacketCodec.writePacket(request, new Packet('C', (short) 101, (short) 0, first.length, second.length, first, second));
            socket.getOutputStream().write(request.toByteArray(), 0, 27);
            Thread.sleep(300);
            socket.getOutputStream().write(request.toByteArray(), 27, request.size() - 27);
            Packet answer = PacketCodec.readPacket(in);
            assertEquals(0, answer.code);
            assertTrue(new String(answer.body).contains("T_TOKEN"));
        }
    }
}
