package com.cyrovo.sso.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.cyrovo.sso.api.common.SsoConf;
import com.cyrovo.sso.config.ServerConfig;
import com.cyrovo.sso.crypto.RsaUtil;
import com.cyrovo.sso.net.ConnectionAcceptor;
import com.cyrovo.sso.net.RequestHandler;
import com.cyrovo.sso.server.net.ClientHandler;
import com.cyrovo.sso.server.net.ListenerThread;
import com.cyrovo.sso.server.protocol.PacketCodec;

/**
 * The server and the agent run in this JVM through their own classes; the agent is begun as its
 * Main goes on after the licence check.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TokenRoundTripTest {

	static final int AGENT_WORKERS = 2;

	@BeforeAll
	static void startServerAndAgent() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();

		SsoConf.SERVER_PORT = freePort();
		com.cyrovo.sso.server.util.ServerConfig.port = SsoConf.SERVER_PORT;
		PacketCodec.privateKey = keyPair.getPrivate();
		com.cyrovo.sso.common.Packet.socketQueue = new ArrayBlockingQueue<>(16);
		start(new ListenerThread());
		start(new ClientHandler());

		SsoConf.AGENT_PORT = freePort();
		ServerConfig.agentPort = SsoConf.AGENT_PORT;
		com.cyrovo.sso.protocol.Packet.publicKey = keyPair.getPublic();
		com.cyrovo.sso.protocol.Packet.socketQueue = new ArrayBlockingQueue<>(16);
		start(new ConnectionAcceptor());
		for (int i = 0; i < AGENT_WORKERS; i++) {
			start(new RequestHandler());
		}
		while (ListenerThread.startCount == 0 || ConnectionAcceptor.started == 0) {
			Thread.sleep(50);
		}
	}

	@Test
	void issuedTokenVerifiesWithItsClaims() throws Exception {
		SSO verified = verify(issue("alice", "10.0.0.5"), "10.0.0.5");

		assertEquals(0, verified.getError());
		assertEquals("alice", verified.getUserId());
		assertEquals("sales", verified.getProfile("DEPT"));
	}

	@Test
	void agentRejectsBadTokensAndKeepsAnswering() throws Exception {
		assertEquals(-602, verify(issue("alice", "10.0.0.5"), "10.0.0.6").getError());
		assertEquals(-603, verify(issue("alice", "no-address"), "10.0.0.5").getError());
		assertEquals(-604, verify(issue("alice", "10.0.0.5"), "no-address").getError());
		ServerConfig.tokenExpiration = -1;
		try {
			assertEquals(-601, verify(issue("alice", "10.0.0.5"), "10.0.0.5").getError());
		} finally {
			ServerConfig.tokenExpiration = 60;
		}
		SSO notAToken = verify("not a token", "10.0.0.5");
		assertEquals(-605, notAToken.getError());
		assertNull(notAToken.getUserId());

		// More rejections than the agent has workers, and a good token still verifies
		assertEquals(0, verify(issue("alice", "10.0.0.5"), "10.0.0.5").getError());
	}

	@Test
	void bothServicesServeClientsThatArriveWhileTheyAreBusy() throws Exception {
		servesEveryWaitingClient(SsoConf.SERVER_PORT, com.cyrovo.sso.common.Packet.socketQueue);
		servesEveryWaitingClient(SsoConf.AGENT_PORT, com.cyrovo.sso.protocol.Packet.socketQueue);
	}

	@Test
	void aHeaderCutShortIsAnEndOfStream() {
		assertThrows(EOFException.class, () -> RsaUtil.readHeader(new ByteArrayInputStream(new byte[10])));
		assertThrows(EOFException.class, () -> PacketCodec.readPacket(new ByteArrayInputStream(new byte[10])));
	}

	/**
	 * Holds every worker and fills the queue, so that the listener waits with one client in hand and
	 * another behind it; then every client must get its hello.
	 */
	static void servesEveryWaitingClient(int port, BlockingQueue<Socket> queue) throws Exception {
		List<Socket> clients = new ArrayList<>();
		try {
			while (queue.remainingCapacity() > 0) {
				clients.add(new Socket("localhost", port));
				Thread.sleep(10);
			}
			clients.add(new Socket("localhost", port));
			clients.add(new Socket("localhost", port));
			for (Socket client : clients) {
				assertEquals(64, client.getInputStream().readNBytes(64).length);
				client.close();
			}
		} finally {
			for (Socket client : clients) {
				client.close();
			}
		}
	}

	static String issue(String userId, String clientIp) throws Exception {
		SSO sso = new SSO();
		sso.setUserId(userId);
		sso.setClientIp(clientIp);
		sso.setProfile("DEPT", "sales");
		sso.issueToken();
		assertEquals(0, sso.getError());
		return sso.getToken();
	}

	static SSO verify(String token, String clientIp) throws Exception {
		SSO sso = new SSO();
		sso.setClientIp(clientIp);
		sso.setToken(token);
		sso.verifyToken();
		return sso;
	}

	static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	static void start(Thread thread) {
		thread.setDaemon(true);
		thread.start();
	}
}
