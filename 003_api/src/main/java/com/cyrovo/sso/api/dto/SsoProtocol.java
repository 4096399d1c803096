package com.cyrovo.sso.api.dto;

/**
 * SSO Socket <-> SSO Socket 간 데이터교환용 DTO(Value Object)
 * 
 * SSO 과정 중 Socket Data Exchange 목적으로 사용하는 protocol
 */
public class SsoProtocol {
	// header (24 bytes)
	/**
	 * 발신자(보내는이):
	 */
	public char sender;

	/**
	 * 수신자(받는이)
	 */
	public char receiver;

	/**
	 * 명령코드
	 */
	public short cmd;

	/**
	 * 에러
	 */
	public short error;

	/**
	 * 경고
	 */
	public short warn;

	/**
	 * 예약
	 */
	public int reserved1;

	/**
	 * 예약
	 */
	public int reserved2;

	/**
	 * data1 길이
	 */
	public int data_length1;

	/**
	 * data2 길이
	 */
	public int data_length2;

	// body
	/**
	 * data1
	 */
	public byte[] data1;

	/**
	 * data2
	 */
	public byte[] data2;

	/**
	 * 하나의 SsoDto 구성
	 */
	public SsoProtocol() {

	}

	/**
	 * 하나의 SsoDto 구성
	 * 
	 * @param sender
	 * @param receiver
	 * @param cmd
	 * @param error
	 * @param warn
	 * @param data_length1
	 * @param data_length2
	 * @param data1
	 * @param data2
	 */
	public SsoProtocol(char sender, char receiver, short cmd, short error, short warn, int data_length1, int data_length2, byte[] data1, byte[] data2) {
		this.sender = sender;
		this.receiver = receiver;
		this.cmd = cmd;
		this.error = error;
		this.warn = warn;
		// Reserved fields are always sent as 0; with the 1+1+2+2+2+4+4+4+4 byte fields the header
		// is 24 bytes.
		this.reserved1 = 0x0000;
		this.reserved2 = 0x0000;
		// The lengths must equal data1 and data2 byte counts, because send writes the arrays whole
		// and the receiver reads exactly this many bytes.
		this.data_length1 = data_length1;
		this.data_length2 = data_length2;
		this.data1 = data1;
		this.data2 = data2;
	}
}
