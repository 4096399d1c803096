package com.cyrovo.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyrovo.sso.net.ConnectionAcceptor;

class AgentStartTest {

    @Test
    void loadsItsFilesThenRefusesToRunWithoutALicence(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("cert"));
        Files.createDirectories(dir.resolve("conf"));
        for (String name : new String[] {"log4j2.xml", "agent.conf", "extra.conf"}) {
            Files.copy(Paths.get("conf", name), dir.resolve("conf").resolve(name));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Files.writeString(dir.resolve("cert/public_key.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n");
        System.setProperty("user.dir", dir.toString());

        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(console);
        }

        String printed = out.toString();
        assertTrue(printed.contains("Initiating RSA module : OK"), printed);
        assertTrue(printed.contains("Initiating AES module : OK"), printed);
        assertTrue(printed.contains("license.lic"), printed);
        assertFalse(printed.contains("Started SSO Agent"), printed);
        assertEquals(0, ConnectionAcceptor.started);
    }
}
