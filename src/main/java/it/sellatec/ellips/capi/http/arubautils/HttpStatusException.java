/*
 * An IOException carrying an HTTP status code and the raw response body. The message is "HTTP
 * status " plus the code, for example "HTTP status 404".
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.io.IOException;

public class HttpStatusException extends IOException {

	private int status;
	private byte[] response;

	public HttpStatusException(int status, byte[] response, Exception cause) {
		super("HTTP status " + status, cause);
		this.status = status;
		this.response = response;
	}

	public int getStatus() {
		return status;
	}

	public byte[] getResponse() {
		return response;
	}
}
