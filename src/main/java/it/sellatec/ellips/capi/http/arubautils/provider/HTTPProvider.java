/*
 * Base class for HTTP providers. It holds the shared NetworkConfig and logger plus the TLS options
 * that subclasses apply. getDefaultSSLContext builds a TLS context from those options.
 * setProxyConfiguration writes proxy settings back into the shared config, so every later reader
 * of that config sees them.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.NullTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

public abstract class HTTPProvider {

	protected NetworkConfig conf;
	protected Logger logger;
	protected boolean sslHallHostVerified = false;
	protected boolean sslTrustAllRoot = false;
	protected TrustManager[] tm = null;

	public HTTPProvider(NetworkConfig conf, Logger logger) {
		this.conf = conf;
		this.logger = logger;
	}

	public void setSslHallHostVerified(boolean sslHallHostVerified) {
		this.sslHallHostVerified = sslHallHostVerified;
	}

	public void setSslTrustAllRoot(boolean sslTrustAllRoot) {
		this.sslTrustAllRoot = sslTrustAllRoot;
	}

	protected SSLContext getDefaultSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// When trust-all is on, any server chain passes. Otherwise tm is used; it starts as null,
		// and a null array makes SSLContext.init fall back to the JDK's default trust managers.
		if (sslTrustAllRoot)
			sslContext.init(null, new TrustManager[] { new NullTrustManager() }, null);
		else
			sslContext.init(null, tm, null);
		return sslContext;
	}

	protected void setProxyConfiguration(String protocol, String host, String port, String type) {
		// Only "http" updates the host, port and type, and "ldap" updates only the LDAP type. Any
		// other protocol changes nothing, and a null protocol throws.
		if (protocol.equals("http")) {
			conf.setProxy(host);
			conf.setProxyPort(port);
			conf.setProxyType(type);
		} else if (protocol.equals("ldap")) {
			conf.setLdapProxyType(type);
		}
	}
}
