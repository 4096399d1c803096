package com.cyrovo.sso.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.cyrovo.sso.api.common.SsoCode;
import com.cyrovo.sso.api.common.SsoConf;
import com.cyrovo.sso.api.dto.SsoProtocol;
import com.cyrovo.sso.api.socket.SsoSocket;

class SSOTest {

	@Test
	void missingInputLeavesOnlyItsErrorAndAsksNoOne() throws Exception {
		SSO noUserId = new SSO();
		noUserId.setClientIp("10.0.0.5");
		noUserId.issueToken();
		assertEquals(Map.of(SsoCode.KEY_ERROR, SsoCode.ERR_USERID_NOT_SET), noUserId);

		SSO noClientIp = new SSO();
		noClientIp.setUserId("alice");
		noClientIp.issueToken();
		assertEquals(Map.of(SsoCode.KEY_ERROR, SsoCode.ERR_CLIENT_IP_NOT_SET), noClientIp);

		SSO noToken = new SSO();
		noToken.setClientIp("10.0.0.5");
		noToken.verifyToken();
		assertEquals(Map.of(SsoCode.KEY_ERROR, SsoCode.ERR_TOKEN_NOT_SET), noToken);
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void keepsTheServersErrorAfterAHelloInTwoPiecesAndAnAnswerWithNoSecondPart() throws Exception {
		try (ServerSocket peer = new ServerSocket(0)) {
			SsoConf.SERVER_PORT = peer.getLocalPort();
			Thread server = new Thread(() -> {
				try (Socket socket = peer.accept()) {
					OutputStream out = socket.getOutputStream();
					out.write(String.format("%-64s", "hello").getBytes(), 0, 32);
					Thread.sleep(300);
					out.write(String.format("%-64s", "hello").getBytes(), 32, 32);
					SsoSocket ssoSocket = new SsoSocket();
					ssoSocket.recv(socket.getInputStream());
					ssoSocket.send(out, new SsoProtocol(SsoCode.SSO_SERVER, SsoCode.SSO_API, SsoCode.CMD_ISSUE_TOKEN,
							(short) -701, (short) 0, 2, 0, "{}".getBytes(), null));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			server.start();

			SSO sso = new SSO();
			sso.setUserId("alice");
			sso.setClientIp("10.0.0.5");
			sso.issueToken();
			assertEquals(-701, sso.getError());
			server.join();
		}
	}
}
