/*
 * Result of a request apart from its body: the status text, the status message and the cookies
 * received. The tests expect "OK" on success and one list entry per Set-Cookie value, such as
 * "session=1".
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.util.List;

public class UrlReturn {

	private String status;
	private String statusMessage;
	private List<String> cookieList;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public List<String> getCookieList() {
		return cookieList;
	}

	public void setCookieList(List<String> cookieList) {
		this.cookieList = cookieList;
	}
}
