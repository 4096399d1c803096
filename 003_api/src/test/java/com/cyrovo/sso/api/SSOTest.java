package com.cyrovo.sso.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.cyrovo.sso.api.common.SsoCode;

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
}
