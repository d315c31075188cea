/*
 * Fetches the URL given as the first argument through the Apache provider with a default
 * NetworkConfig, then prints the returned status, the cookies received and the body decoded as
 * UTF-8.
 */
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.arubautils.provider.apache.ApacheHttpClientProvider;

import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.slf4j.LoggerFactory;

public class Example {

	public static void main(String[] args) throws Exception {
		NetworkConfig conf = new NetworkConfig();
		ApacheHttpClientProvider provider = new ApacheHttpClientProvider(conf, LoggerFactory.getLogger(Example.class));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The nulls pass no method, request data, credentials or progress notifier.
		UrlReturn ret = provider.urlRequest(new URL(args[0]), null, null, null, out, null);
		System.out.println("status: " + ret.getStatus());
		System.out.println("cookies: " + ret.getCookieList());
		System.out.println(out.toString("UTF-8"));
	}
}
