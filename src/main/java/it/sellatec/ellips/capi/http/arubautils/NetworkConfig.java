/*
 * Mutable holder of connection and proxy settings shared by the providers and by Auth. The
 * time-outs and the proxy port are kept as strings. The defaults are an empty proxy host and port,
 * "direct" for both the HTTP and LDAP proxy types, and no proxy user. Each config owns one Auth
 * and a ProxySelector used when automatic discovery is on.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.net.ProxySelector;

public class NetworkConfig {

	private String connectionTimeOut;
	private String readTimeOut;
	private String proxy = "";
	/**
	 * The socket factories parse this with Integer.parseInt whenever a non-direct proxy host is
	 * set, so it must then be a number.
	 */
	private String proxyPort = "";
	/**
	 * Compared ignoring case: "direct" means no proxy, and a value starting with "socks" means
	 * SOCKS. The socket factory treats any other value as an HTTP proxy.
	 */
	private String proxyType = "direct";
	private String ldapProxyType = "direct";
	private String proxyUser;
	private String proxyPassword;
	private boolean automaticProxyDiscovery;
	/**
	 * Read once, when the config is built; the tests replace it through the setter to control
	 * which proxies are offered.
	 */
	private ProxySelector defaultproxyselector = ProxySelector.getDefault();
	private Auth auth = new Auth();

	public Auth getAuth() {
		return auth;
	}

	/**
	 * The result depends only on the settings, not on url. It is true when discovery is on or a
	 * non-empty proxy host is set; for example, proxy "" with discovery off gives false.
	 */
	public boolean isProxyHost(String url) {
		return automaticProxyDiscovery || (proxy != null && !proxy.equals(""));
	}

	public String getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public void setConnectionTimeOut(String connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	public String getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(String readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyType() {
		return proxyType;
	}

	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

	public String getLdapProxyType() {
		return ldapProxyType;
	}

	public void setLdapProxyType(String ldapProxyType) {
		this.ldapProxyType = ldapProxyType;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public boolean isAutomaticProxyDiscovery() {
		return automaticProxyDiscovery;
	}

	public void setAutomaticProxyDiscovery(boolean automaticProxyDiscovery) {
		this.automaticProxyDiscovery = automaticProxyDiscovery;
	}

	public ProxySelector getDefaultproxyselector() {
		return defaultproxyselector;
	}

	public void setDefaultproxyselector(ProxySelector defaultproxyselector) {
		this.defaultproxyselector = defaultproxyselector;
	}
}
