/*
 * Credentials for one request: a user and password, a token, or a KeyStore and its password for a
 * client certificate. The tests expect a non-empty token to be sent as a Bearer Authorization
 * header, a user and password as Basic, and the key store's key to be presented during the TLS
 * handshake.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.security.KeyStore;

public class URLCredentials {

	private String user;
	private String password;
	private String token;
	private KeyStore keystore;
	private String keystorepwd;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}

	public String getKeystorepwd() {
		return keystorepwd;
	}

	public void setKeystorepwd(String keystorepwd) {
		this.keystorepwd = keystorepwd;
	}
}
