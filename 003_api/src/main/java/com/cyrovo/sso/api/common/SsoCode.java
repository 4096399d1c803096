package com.cyrovo.sso.api.common;

/** 
 * SSO의 코드 모음
 */
public class SsoCode {
	// Sender, Receiver
	/**
	 * SSO 서버
	 */
	public static final char SSO_SERVER = 'S';

	/**
	 * SSO API
	 */
	public static final char SSO_API = 'C';

	/**
	 * SSO Agent
	 */
	public static final char SSO_AGENT = 'A';

	// CMD
	/**
	 * HELLO
	 */
	public static final short CMD_HELLO = 100;

	/**
	 * Ticket 요청
	 */
	public static final short CMD_ISSUE_TOKEN = 101;

	/**
	 * Ticket 검증
	 */
	public static final short CMD_VERIFY_TOKEN = 102;

	// Errors
	/**
	 * 에러응답이 없음
	 */
	public static final short ERR_NO_RESPONSE = -501;

	/**
	 * 사용자 ID를 지정하지 않았음
	 */
	public static final short ERR_USERID_NOT_SET = -502;

	/**
	 * 사용자의 IP 주소를 지정하지 않았음
	 */
	public static final short ERR_CLIENT_IP_NOT_SET = -503;

	/**
	 * 토큰이 지정되지 않았음
	 */
	public static final short ERR_TOKEN_NOT_SET = -504;

	// Keys
	/**
	 * 토큰생성시간
	 */
	public static final String KEY_CREATE_TIME = "T_CREATE_TIME";

	/**
	 * 사용자 IP
	 */
	public static final String KEY_CLIENT_IP = "T_CLIENT_IP";

	/**
	 * 사용자 ID
	 */
	public static final String KEY_USER_ID = "T_USER_ID";

	/**
	 * 에러
	 */
	public static final String KEY_ERROR = "T_ERROR";

	/**
	 * 경고
	 */
	public static final String KEY_WARN = "T_WARN";

	/**
	 * 토큰
	 */
	public static final String KEY_TOKEN = "T_TOKEN";

	// 관리키
	/**
	 * 여러 값을 한값으로 담아 구분하여 사용하는 키
	 */
	public static final String KEY_DATA = "T_DATA";

	/**
	 * AES 대칭키
	 */
	public static final String KEY_AES_KEY = "T_AES_KEY";
}
