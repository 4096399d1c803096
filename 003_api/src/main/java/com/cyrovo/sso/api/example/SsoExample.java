package com.cyrovo.sso.api.example;

import com.cyrovo.sso.api.SSO;

/**
 * Issues a token at the SSO Server for a user id and a client IP, then verifies it at the SSO Agent.
 * Usage: SsoExample userId clientIp
 */
public class SsoExample {

	public static void main(String[] args) throws Exception {
		SSO issue = new SSO();
		issue.setUserId(args[0]);
		issue.setClientIp(args[1]);
		issue.issueToken();
		System.out.println("issueToken error : " + issue.getError());
		System.out.println("token : " + issue.getToken());

		SSO verify = new SSO();
		verify.setClientIp(args[1]);
		verify.setToken(issue.getToken());
		verify.verifyToken();
		System.out.println("verifyToken error : " + verify.getError());
		System.out.println("claims : " + verify);
	}
}
