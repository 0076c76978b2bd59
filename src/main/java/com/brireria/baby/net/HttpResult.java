package com.brireria.baby.net;

/** One request's body, null when the request failed. */
public class HttpResult {

	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String result;

	public HttpResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
