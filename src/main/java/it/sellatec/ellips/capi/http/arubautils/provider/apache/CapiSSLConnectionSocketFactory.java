/*
 * TLS socket factory that obtains its raw socket from the same proxy rules as the plain factory:
 * direct, SOCKS or HTTP, according to the NetworkConfig. The parent class then connects that
 * socket and layers TLS over it, using the given context and host name verifier.
 */
package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class CapiSSLConnectionSocketFactory extends SSLConnectionSocketFactory {

	private NetworkConfig conf;

	public CapiSSLConnectionSocketFactory(SSLContext sslContext, HostnameVerifier hostnameVerifier, NetworkConfig conf) {
		super(sslContext, hostnameVerifier);
		this.conf = conf;
	}

	public Socket createSocket(HttpContext context) throws IOException {
		return CapiConnectionSocketFactory.createProxySocket(conf);
	}
}
