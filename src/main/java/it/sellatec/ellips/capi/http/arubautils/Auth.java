/*
 * Hands the proxy user and password from a NetworkConfig to the JDK's authentication callback.
 * setProxyConfig must run first: it stores the proxy host and config and installs this object as
 * the JVM-wide default Authenticator. After that, getPasswordAuthentication answers only for that
 * proxy host and remembers, per target, which credentials it has already given.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Auth extends Authenticator {

	private Map<String, PasswordAuthentication> oldCredential = new HashMap<String, PasswordAuthentication>();
	private String proxy;
	private NetworkConfig conf;

	public Map<String, PasswordAuthentication> getOldCredential() {
		return oldCredential;
	}

	public void setProxyConfig(String proxy, NetworkConfig conf) {
		this.proxy = proxy;
		this.conf = conf;
		Authenticator.setDefault(this);
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		// The host comparison ignores case. proxy is dereferenced here, so the callback throws if
		// setProxyConfig never ran.
		if (!proxy.equalsIgnoreCase(getRequestingHost()) || conf.getProxyUser() == null)
			return null;
		PasswordAuthentication credential = new PasswordAuthentication(conf.getProxyUser(), conf.getProxyPassword().toCharArray());
		URL url = getRequestingURL();
		if (url == null)
			return credential;
		// proxy credentials are handed out once per URL: asked again, the proxy has refused them
		String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
		if (oldCredential.containsKey(urlpath))
			return null;
		oldCredential.put(urlpath, credential);
		return credential;
	}
}
