package com.brireria.baby.net;

/**
 * One request's status code (-1 when no response came) and body (null when the request failed).
 */
public class HttpResult {

	private int code;
	private String result;

	public HttpResult(int code, String result) {
		this.code = code;
		this.result = result;
	}

	public int getCode() {
		return code;
	}

	public String getResult() {
		return result;
	}
}
