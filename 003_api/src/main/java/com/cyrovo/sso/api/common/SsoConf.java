package com.cyrovo.sso.api.common;

/**
 * SSO 설정값
 */
public class SsoConf {
	// SERVER
	/**
	 * SSO SERVER: IP
	 */
	public static String SERVER_IP = "localhost";

	/**
	 * SSO SERVER: PORT
	 */
	public static int SERVER_PORT = 9000;

	// AGENT
	/**
	 * SSO AGENT: IP
	 */
	public static final String AGENT_IP = "localhost";

	/**
	 * SSO AGENT: PORT
	 */
	public static int AGENT_PORT = 9001;

	// ETC
	/**
	 * 기본인코딩
	 */
	public static String CHARSET = "UTF-8";
}
