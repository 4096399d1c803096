package com.cyrovo.sso.api;

import com.google.gson.Gson;
import com.cyrovo.sso.api.common.SsoCode;
import com.cyrovo.sso.api.common.SsoConf;
import com.cyrovo.sso.api.dto.SsoProtocol;
import com.cyrovo.sso.api.socket.SsoSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * SSO의 주(主) 루틴. 이곳에 표준 핵심 API가 위치한다.
 */
public class SSO extends HashMap<String, Object> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;


	// get/setter

	/**
	 * 사용자 ID
	 * 
	 * @return null 사용자 ID가 설정되어 있지 않음
	 * @return 사용자 ID
	 */
	public String getUserId() {
		if(this.get(SsoCode.KEY_USER_ID) == null) return null;
		else return (String)this.get(SsoCode.KEY_USER_ID);
	}

	/**
	 * 사용자 ID 설정
	 * 
	 * @param userId User ID
	 */
	public void setUserId(String userId) {
		this.put(SsoCode.KEY_USER_ID, userId);
	}

	/**
	 * 사용자의 IP
	 * 
	 * @return null 사용자의 IP가 설정되어 있지 않음
	 * @return 사용자의 IP
	 */
	public String getClientIp() {
		if(this.get(SsoCode.KEY_CLIENT_IP) == null) return null;
		else return (String)this.get(SsoCode.KEY_CLIENT_IP);
	}

	/**
	 * 사용자의 IP 설정
	 * 문자열의 형식은 반드시 'x.x.x.x' 로 설정해야 한다.
	 * 
	 * @param clientIp
	 */
	public void setClientIp(String clientIp) {
		this.put(SsoCode.KEY_CLIENT_IP, clientIp);
	}

	/**
	 * 프로파일 읽기
	 * 
	 * @param key
	 * @return null 프로파일의 값이 지정되어 있지 않음
	 * @return 프로파일의 값
	 */
	public String getProfile(String key) {
		if(this.get(key) == null) return null;
		else return (String)this.get(key);
	}

	/**
	 * 프로파일 값 설정
	 * 
	 * @param key
	 * @param value
	 */
	public void setProfile(String key, String value) {
		this.put(key, value);
	}

	/**
	 * TOKEN 읽기
	 * 
	 * @return
	 */
	public String getToken() {
		if(this.get(SsoCode.KEY_TOKEN) == null) return null;
		else return (String)this.get(SsoCode.KEY_TOKEN);
	}

	/**
	 * TOKEN 설정
	 * 
	 * @param token
	 */
	public void setToken(String token) {
		this.put(SsoCode.KEY_TOKEN, token);
	}

	/**
	 * 에이전트 서버 IP 읽기
	 * 
	 * @return
	 */
	public String getAgentIp() {
		return SsoConf.AGENT_IP;
	}

	/**
	 * 에이전트 서버 포트 읽기
	 * 
	 * @return
	 */
	public int getAgentPort() {
		return SsoConf.AGENT_PORT;
	}

	/**
	 * 에이전트 서버 포트 설정
	 * 
	 * @param port
	 */
	public void setAgentPort(short port) {
		// These settings are static, so a change affects every SSO instance in the JVM, not just
		// this one.
		SsoConf.AGENT_PORT = port;
	}

	/**
	 * Server IP 읽기
	 * 
	 * @return
	 */
	public String getServerIp() {
		return SsoConf.SERVER_IP;
	}

	/**
	 * 서버 IP 설정
	 * 
	 * @param ip
	 */
	public void setServerIp(String ip) {
		SsoConf.SERVER_IP = ip;
	}

	/**
	 * 서버 포트 읽기
	 * 
	 * @return
	 */
	public int getServerPort() {
		return SsoConf.SERVER_PORT;
	}

	/**
	 * 서버 포트 설정
	 * 
	 * @param port
	 */
	public void setServerPort(short port) {
		SsoConf.SERVER_PORT = port;
	}

	/**
	 * Exception (Error)
	 * 
	 * @return 0 normal
	 * @return !0 exception
	 */
	public short getError() {
		// Absent means 0 (normal); a non-null value is cast to Short, so only boxed Short values
		// are expected under this key.
		if(this.get(SsoCode.KEY_ERROR) == null) return 0;
		else return (Short)this.get(SsoCode.KEY_ERROR);
	}

	/**
	 * Exception (Error)
	 * 
	 * @param error
	 */
	private void setError(short error) {
		this.put(SsoCode.KEY_ERROR, error);
	}

	/**
	 * 경고 읽기
	 * 
	 * @return 0 경고 없음
	 */
	public short getWarn() {
		if(this.get(SsoCode.KEY_WARN) == null) return 0;
		else return (Short)this.get(SsoCode.KEY_WARN);
	}

	/**
	 * 경고 설정
	 * 
	 * @param warn
	 */
	private void setWarn(short warn) {
		this.put(SsoCode.KEY_WARN, warn);
	}


	// API methods

	/**
	 * TOKEN 발행
	 * 
	 * @throws Exception
	 */
	public void issueToken() throws Exception {
		Gson gson = new Gson();
		Socket socket = null;
		OutputStream os = null;
		InputStream is = null;
		String data1 = null, data2 = null;
		int data_length1 = 0, data_length2 = 0;

		// 필수
		//	- 디폴트 SsoConf
		//	- 사용자ID
		//	- 사용자IP
		if(this.getUserId() == null) {
			// On a failed precondition all entries are cleared, leaving only the error code; no
			// socket is opened.
			this.clear();
			this.setError(SsoCode.ERR_USERID_NOT_SET);
			return;
		}
		if(this.getClientIp() == null) {
			this.clear();
			this.setError(SsoCode.ERR_CLIENT_IP_NOT_SET);
			return;
		}

		// 토큰 생성 시간
		String nowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// This must be stored before data2 is serialized, because data2 is the whole map and so
		// carries the creation time to the server.
		this.put(SsoCode.KEY_CREATE_TIME, nowDate);

		// data:
		Map<String, Object> data1map = new HashMap<String, Object>();
		data1map.put(SsoCode.KEY_CLIENT_IP, this.getClientIp());
		data1 = gson.toJson(data1map);
		// The lengths are byte counts in SsoConf.CHARSET, not character counts; for example a
		// 3-character Korean string in UTF-8 is 9 bytes.
		data_length1 = data1.getBytes(SsoConf.CHARSET).length;
		// data2 is every entry of this map, so any profile values set by the caller travel with
		// the request too.
		data2 = gson.toJson(this);
		data_length2 = data2.getBytes(SsoConf.CHARSET).length;

		try {
			socket = new Socket(SsoConf.SERVER_IP, SsoConf.SERVER_PORT);
			os = socket.getOutputStream();
			is = socket.getInputStream();
			SsoSocket ssoSocket = new SsoSocket();

			// Socket 열림 및 Hello 메시지 읽기
			ssoSocket.recvHello(is);

			// Socket으로 데이터 보내주기
			SsoProtocol request = new SsoProtocol(SsoCode.SSO_API, SsoCode.SSO_SERVER, SsoCode.CMD_ISSUE_TOKEN, (short) 0, (short) 0, data_length1, data_length2, data1.getBytes(SsoConf.CHARSET),
					data2.getBytes(SsoConf.CHARSET));
			ssoSocket.send(os, request);

			// Socket으로부터 결과 읽어오기
			SsoProtocol ssoProtocol = ssoSocket.recv(is);

			// 결과를 현재 객체에 반영
			SSO sso = (ssoProtocol.data2 == null) ? new SSO() : gson.fromJson(new String(ssoProtocol.data2, SsoConf.CHARSET), SSO.class);
			this.clear();
			this.putAll(sso);
			this.setError(ssoProtocol.error);
			this.setWarn(ssoProtocol.warn);
		} finally {
			// 소켓 리소스 정리
			if(is != null) is.close();
			if(os != null) os.close();
			if(socket != null) socket.close();
		}
	}

	/**
	 * TOKEN 검증
	 * 
	 * @throws Exception
	 */
	public void verifyToken() throws Exception {
		Gson gson = new Gson();
		Socket socket = null;
		OutputStream os = null;
		InputStream is = null;
		String data1 = null, data2 = null;
		int data_length1 = 0, data_length2 = 0;

		// 필수사항
		//	- SsoConf: agentIP, agentPort
		//	- 사용자IP
		//	- 토큰
		if(this.getClientIp() == null) {
			this.clear();
			this.setError(SsoCode.ERR_CLIENT_IP_NOT_SET);
			return;
		}
		if(this.getToken() == null) {
			this.clear();
			this.setError(SsoCode.ERR_TOKEN_NOT_SET);
			return;
		}

		// data:
		Map<String, Object> data1map = new HashMap<String, Object>();
		data1map.put(SsoCode.KEY_CLIENT_IP, this.getClientIp());
		data1 = gson.toJson(data1map);
		data_length1 = data1.getBytes(SsoConf.CHARSET).length;
		data2 = gson.toJson(this);
		data_length2 = data2.getBytes(SsoConf.CHARSET).length;

		try {
			// Verification goes to the agent, not the server, and uses the agent host and port
			// from SsoConf.
			socket = new Socket(SsoConf.AGENT_IP, SsoConf.AGENT_PORT);
			os = socket.getOutputStream();
			is = socket.getInputStream();
			SsoSocket ssoSocket = new SsoSocket();

			// Socket 열림 및 Hello 메시지 읽기
			ssoSocket.recvHello(is);

			// Socket으로 데이터 보내주기
			SsoProtocol request = new SsoProtocol(SsoCode.SSO_API, SsoCode.SSO_AGENT, SsoCode.CMD_VERIFY_TOKEN, (short) 0, (short) 0, data_length1, data_length2, data1.getBytes(SsoConf.CHARSET),
					data2.getBytes(SsoConf.CHARSET));
			ssoSocket.send(os, request);

			// Socket으로부터 결과 읽어오기
			SsoProtocol ssoProtocol = ssoSocket.recv(is);

			// 결과를 현재 객체에 반영
			if((ssoProtocol.data1 == null) || (ssoProtocol.data2 == null)) {
				this.clear();
				this.setError(SsoCode.ERR_NO_RESPONSE);
				return;
			}
			SSO sso = gson.fromJson(new String(ssoProtocol.data2, SsoConf.CHARSET), SSO.class);
			this.clear();
			this.putAll(sso);
			this.setError(ssoProtocol.error);
			this.setWarn(ssoProtocol.warn);
		} finally {
			// 소켓 리소스 정리
			if(is != null) is.close();
			if(os != null) os.close();
			if(socket != null) socket.close();
		}
	}

}
