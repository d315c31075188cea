package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class CapiConnectionSocketFactory extends PlainConnectionSocketFactory {

	private NetworkConfig conf;

	public CapiConnectionSocketFactory(NetworkConfig conf) {
		this.conf = conf;
	}

	public Socket createSocket(HttpContext context) throws IOException {
		return createProxySocket(conf);
	}

	/**
	 * A socket that goes through the proxy of conf: none for "direct", SOCKS for
	 * a "socks" type, else an HTTP proxy (the JDK tunnels with CONNECT).
	 */
	static Socket createProxySocket(NetworkConfig conf) {
		if (conf.getProxy() == null || conf.getProxy().equals("") || conf.getProxyType().equalsIgnoreCase("direct"))
			return new Socket();
		InetSocketAddress address = new InetSocketAddress(conf.getProxy(), Integer.parseInt(conf.getProxyPort()));
		if (conf.getProxyType().toLowerCase().startsWith("socks"))
			return new Socket(new Proxy(Proxy.Type.SOCKS, address));
		return new Socket(new Proxy(Proxy.Type.HTTP, address));
	}
}
