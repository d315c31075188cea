/*
 * Carries out HTTP requests for the provider base class through Apache HttpClient. Every public
 * call first builds a new client with initProvider, which applies timeouts from the network
 * configuration, an SSL socket factory (with a client keystore if one is given), proxy routing and
 * user credentials. retrieveResponse then builds one request from the method, query parameters,
 * body and headers, and executes it. urlRequest streams a successful body into the caller's
 * stream; the HEAD helpers read single headers; getInputStream, getMultipartWrapper and the inner
 * HttpsURLConnection keep the client alive past the call. The timeout fields and usingProxy are
 * instance state that each initProvider call can overwrite and later requests read.
 */
package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.http.arubautils.HttpAdditionalInfoUtils;
import it.sellatec.ellips.capi.http.arubautils.HttpStatusException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.NullTrustManager;
import it.sellatec.ellips.capi.http.arubautils.Parameters;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;
import it.sellatec.ellips.capi.http.arubautils.provider.HTTPProvider;
import it.sellatec.ellips.capi.http.arubautils.provider.MultipartWrapper;
import it.sellatec.ellips.capi.http.bc.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;

public class ApacheHttpClientProvider extends HTTPProvider {

	/**
	 * Connect timeout in milliseconds, also used as the connection-request timeout. initProvider
	 * can overwrite it, so any request uses whatever value the most recent initProvider call left.
	 */
	int connectionTimeOut = 3000;
	/**
	 * Socket read timeout in milliseconds. Like connectionTimeOut, initProvider can rewrite it
	 * from the configuration.
	 */
	int readTimeOut = 5000;
	/**
	 * Set to true by initProvider as soon as either proxy type is not "direct", and nothing in
	 * this class sets it back to false. The inner connection reports it through usingProxy().
	 */
	boolean usingProxy = false;

	public ApacheHttpClientProvider(NetworkConfig conf, Logger logger) {
		super(conf, logger);

	}

	/**
	 * Builds and executes one request on the given client. With a null method it picks POST when
	 * rdate carries post bytes or a post stream, and GET otherwise. Only GET, DELETE, POST and PUT
	 * requests are built here.
	 */
	private CloseableHttpResponse retrieveResponse(CloseableHttpClient httpclient, URL url, String method, RequestData rdate, URLCredentials credentials)
			throws URISyntaxException, IOException {
		HttpRequestBase request = null;
		CloseableHttpResponse response = null;
		if (method == null) {
			if ((rdate != null && rdate.getPostdata() != null) || ((rdate != null && rdate.getPostStream() != null))) {
				method = "POST";
			} else {
				method = "GET";
			}

		}
		// URIBuilder.addParameter appends rather than replaces. So a URL ending in ?a=1 plus a
		// parameter a=2 is sent as ?a=1&a=2.
		URIBuilder builder = new URIBuilder(url.toURI());
		if (rdate != null) {
			for (Parameters p : rdate.getParam()) {
				builder.addParameter(p.getName(), p.getValue());
			}
		}
		if (method.equals("GET")) {
			request = new HttpGet(builder.build());
		} else if (method.equals("DELETE")) {
			request = new HttpDelete(builder.build());
		} else if (method.equals("POST") || method.equals("PUT")) {
			HttpEntityEnclosingRequestBase methodRequest = null;
			if (method.equals("POST")) {
				methodRequest = new HttpPost(builder.build());
			} else if (method.equals("PUT")) {
				methodRequest = new HttpPut(builder.build());
			}
			// Post bytes win over a post stream when both are set. Wrapping in BufferedHttpEntity
			// reads a length-less, non-repeatable InputStreamEntity fully into memory, so the body
			// has a known length and can be sent again on redirect or authentication retries.
			if ((rdate != null) && (rdate.getPostdata() != null)) {
				BufferedHttpEntity entity = new BufferedHttpEntity(new InputStreamEntity(new ByteArrayInputStream(rdate.getPostdata())));
				methodRequest.setEntity(entity);
			} else if (rdate != null && rdate.getPostStream() != null) {
				BufferedHttpEntity entity = new BufferedHttpEntity(new InputStreamEntity(rdate.getPostStream()));
				methodRequest.setEntity(entity);
			}
			request = methodRequest;

		}

		// Per-request settings override the client defaults set in initProvider. The timeouts
		// match, and redirects are enabled explicitly.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(connectionTimeOut)
				.setConnectionRequestTimeout(connectionTimeOut).setSocketTimeout(readTimeOut).setRedirectsEnabled(true).build();
		request.setConfig(config);

		if (logger.isDebugEnabled()) {
			logger.debug("Executing request " + request.getRequestLine() + " to " + request);
		}

		// User plus password takes priority over a token. The Basic value is the Base64 of
		// "user:password" in the platform default charset, so user "a" with password "b" gives
		// "Basic YTpi". An empty token sends no header.
		if (credentials != null) {
			if (credentials.getUser() != null && credentials.getPassword() != null) {
				request.addHeader("Authorization", "Basic " + new String(Base64.encode((credentials.getUser() + ":" + credentials.getPassword()).getBytes())));
			} else if (credentials.getToken() != null && !credentials.getToken().isEmpty()) {
				request.addHeader("Authorization", "Bearer " + credentials.getToken());
			}
		}
		// Each content type that depends on the request type is added with addHeader. The special
		// SOAPAction value "empty" sends the header with an empty value, while an empty string
		// sends no SOAPAction at all.
		if (rdate != null && rdate.getType() != null) {
			if (rdate.getType().equals("TSA"))
				request.addHeader("Content-Type", "application/timestamp-query");
			else if (rdate.getType().equals("SOAP"))
				request.addHeader("Content-Type", "text/xml;charset=UTF-8");
			else if (rdate.getType().equals("JSON"))
				request.addHeader("Content-Type", "application/json");
			else if (rdate.getType().equals("OCSP"))
				request.addHeader("Content-Type", "application/ocsp-request");
			if (rdate.getSoapAction() != null && !rdate.getSoapAction().equals("")) {
				if (rdate.getSoapAction().equals("empty"))
					request.addHeader("SOAPAction", "");
				else
					request.addHeader("SOAPAction", rdate.getSoapAction());
			}

		}
		// setHeader replaces earlier values with the same name. An explicit content type therefore
		// overrides the one derived from the type above.
		if (rdate != null && rdate.getAcceptHeader() != null) {
			request.setHeader("Accept", rdate.getAcceptHeader());
		}
		if (rdate != null && rdate.getContentType() != null) {
			request.setHeader("Content-Type", rdate.getContentType());
		}
		// Extra headers from HttpAdditionalInfoUtils are applied last, so they replace any header
		// of the same name set above.
		HashMap<String, String> reqHeaders = HttpAdditionalInfoUtils.listAdditionalHeaders();
		if (reqHeaders != null) {
			for (String key : reqHeaders.keySet())
				request.setHeader(key, reqHeaders.get(key));

		}
		// Any Throwable during execution, errors included, is logged and turned into an
		// IOException with the fixed message "Errore http". The details are only in the log.
		try {
			response = httpclient.execute(request);
			logger.debug("----------------------------------------");
			logger.debug(response.getStatusLine().toString());
			return response;
		} catch (Throwable ex) {
			logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
			throw new IOException("Errore http");
		}

	}

	/**
	 * Downloads url into os and returns a status of OK or KO. The status stays KO if the entity
	 * has no content stream. A non-2xx status throws HttpStatusException instead of writing to os.
	 */
	public UrlReturn urlRequest(URL url, String method, RequestData rdate, URLCredentials credentials, OutputStream os, DownloadProgressNotifier notifier)
			throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;
		UrlReturn ret = new UrlReturn();
		ret.setStatus("KO");
		try {
			httpclient = initProvider(connectionTimeOut, readTimeOut, url, credentials);
			response = retrieveResponse(httpclient, url, method, rdate, credentials);
			// getContentLength is -1 when the server sends no length. The notifier gets one call
			// with (size, 0) before any bytes are read.
			long size = response.getEntity().getContentLength();
			long currentSize = 0;
			if (notifier != null)
				notifier.notify(size, currentSize);
			InputStream objIn = response.getEntity().getContent();
			if (objIn != null) {
				// Integer division groups status codes by their first digit: 404/100 = 4 takes the
				// error path, while 204/100 = 2 is treated as success. The whole error body is
				// buffered into the exception.
				if (response.getStatusLine().getStatusCode() / 100 != 2) {
					byte[] buffer = new byte[64000];
					int letti = objIn.read(buffer);
					ByteArrayOutputStream objOut = new ByteArrayOutputStream();
					while (letti != -1) {
						objOut.write(buffer, 0, letti);
						letti = objIn.read(buffer);
					}
					objOut.close();
					throw new HttpStatusException(response.getStatusLine().getStatusCode(), objOut.toByteArray(), new Exception(""));
				}
				// Copies the body in chunks of up to 64000 bytes. After each chunk the notifier
				// gets the running total. For a 150000-byte body read in full buffers, it is
				// called with 64000, 128000 and then 150000.
				byte[] buffer = new byte[64000];
				int letti = objIn.read(buffer);
				while (letti != -1) {
					if (notifier != null) {
						currentSize += letti;
						notifier.notify(size, currentSize);
					}
					os.write(buffer, 0, letti);
					letti = objIn.read(buffer);
				}
				objIn.close();

				// Set-Cookie headers are matched without regard to case and collected in the order
				// the response lists them.
				List<String> cookieList = new ArrayList<String>();
				Header[] headers = response.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
						logger.debug("Cookie found: " + header.getValue());
						cookieList.add(header.getValue());
					}
				}

				ret.setCookieList(cookieList);

				String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();

				conf.getAuth().getOldCredential().remove(urlpath);
				ret.setStatus("OK");
				ret.setStatusMessage("OK");
			}
		} finally {
			// The response and client are closed on every path, including the HttpStatusException
			// path, so the returned UrlReturn holds only copied data.
			if (response != null)
				response.close();
			if (httpclient != null)
				httpclient.close();
		}
		return ret;
	}

	private HashMap<KeyStore, SSLConnectionSocketFactory> sslSocketFactoryMap = new HashMap<KeyStore, SSLConnectionSocketFactory>();

	private Object getNewHttpClient(URL url, Proxy p, int connectTimeout, boolean useCache) throws IOException {
		throw new IOException("UNSUPPORTED PROXY FECH JDK 9");
	}

	/**
	 * Sends a HEAD request and returns the Last-Modified header as a Date, or null when the header
	 * is absent. The client is closed before the header is read; the response object already holds
	 * the header values. The deprecated Date(String) parse throws IllegalArgumentException on text
	 * it cannot parse.
	 */
	public Date getLastModifiedDate(URL url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		CloseableHttpClient httpclient = initProvider(connectionTimeOut, readTimeOut, url, credentials);
		HttpHead request = new HttpHead(url.toString());

		HttpResponse response = httpclient.execute(request);
		httpclient.close();
		if (response.getFirstHeader("Last-Modified") == null)
			return null;
		String lastModified = response.getFirstHeader("Last-Modified").getValue();
		return new Date(lastModified);
	}

	/**
	 * Same as the five-argument initProvider with no response interceptor.
	 */
	private CloseableHttpClient initProvider(int connectionTimeOut, int readTimeOut, URL url, URLCredentials credentials)

			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, URISyntaxException {
		return initProvider(connectionTimeOut, readTimeOut, url, credentials, null);

	}

	/**
	 * Builds a new client for one URL. On Windows it uses the WinHttpClients builder and only logs
	 * when integrated authentication is unavailable; elsewhere it uses the plain builder. The
	 * steps run in order: timeouts, SSL factory, proxy routing, credentials, then the default
	 * request config that reads the timeouts resolved first.
	 */
	private CloseableHttpClient initProvider(int connectionTimeOut, int readTimeOut, URL url, URLCredentials credentials,
			HttpResponseInterceptor interceptor)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, URISyntaxException {
		logger.debug("Init Apache Provider [START]");
		CloseableHttpClient httpclient = null;
		SSLContext sslContext = null;
		SSLConnectionSocketFactory sslSocketFactory = null;
		HttpClientBuilder cb = null;
		SystemDefaultCredentialsProvider provider = new SystemDefaultCredentialsProvider();
		boolean isWindows = false;
		if (Platform.isWindows()) {

			if (!WinHttpClients.isWinAuthAvailable()) {
				logger.debug("Integrated Win auth is not supported!!!");
			}
			cb = WinHttpClients.custom();
			isWindows = true;
		} else
			cb = HttpClients.custom();

		// Configured timeouts apply only when both strings are non-null. "0" sets zero, meaning no
		// timeout. A parsed connect timeout counts only if it is at least 3000, and a read timeout
		// only if at least 2000; smaller or non-numeric values keep the current field. For
		// example, "1500" and "10000" leave connect unchanged and set read to 10000.
		if (conf.getConnectionTimeOut() != null && conf.getReadTimeOut() != null) {
			if (conf.getConnectionTimeOut().equals("0"))
				this.connectionTimeOut = 0;
			if (conf.getReadTimeOut().equals("0"))
				this.readTimeOut = 0;
			try {
				int val = Integer.parseInt(conf.getConnectionTimeOut());
				if (val >= 3000)
					this.connectionTimeOut = val;
			} catch (Exception e) {

			}
			try {
				int val = Integer.parseInt(conf.getReadTimeOut());
				if (val >= 2000)
					this.readTimeOut = val;
			} catch (Exception e) {

			}
		} else {
			// Every caller in this class passes the fields themselves, so this branch leaves both
			// timeouts as they were.
			this.connectionTimeOut = connectionTimeOut;
			this.readTimeOut = readTimeOut;

		}
		logger.debug("Configurato Time out");
		// The default verifier checks the certificate against the host name. NoopHostnameVerifier,
		// used when the inherited sslHallHostVerified flag is set, accepts any host name.
		HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
		if (sslHallHostVerified)
			hostnameVerifier = new NoopHostnameVerifier();
		if (url.getProtocol().equals("https")) {

			// Without a client keystore the inherited default SSL context is used directly. A
			// keystore forces a context built here with its key managers.
			if (credentials != null && credentials.getKeystore() != null)
				sslSocketFactory = null;
			else
				sslSocketFactory = new CapiSSLConnectionSocketFactory(getDefaultSSLContext(), hostnameVerifier, conf);
			if (sslSocketFactory == null) {
				KeyManager[] km = null;
				if (credentials != null && credentials.getKeystore() != null && !credentials.getKeystore().equals("")) {
					KeyManagerFactory kmf = null;
					// Tries the SunX509 key manager from the SunJSSE provider first. On any
					// failure it retries with the IbmX509 algorithm from any provider, and a
					// failure there propagates. The keystore password must be non-null because
					// toCharArray is called on it.
					try {
						kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
						kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());
						km = kmf.getKeyManagers();
					} catch (Exception ex) {
						logger.debug("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");
						kmf = KeyManagerFactory.getInstance("IbmX509");
						kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());
						km = kmf.getKeyManagers();
						logger.debug("provider IbmX509 impostato");
					}
				}

				// The protocol name passed to SSLContext.getInstance depends on whether the JVM
				// vendor property contains "IBM".
				if (System.getProperty("java.vm.vendor").contains("IBM"))
					sslContext = SSLContext.getInstance("TLSv1");
				else
					sslContext = SSLContext.getInstance("SSL");
				// Assigning the inherited tm field replaces it with a single NullTrustManager, and
				// that value stays there for later calls. A null tm makes SSLContext.init fall
				// back to the default trust managers.
				if (sslTrustAllRoot) {

					tm = new TrustManager[1];
					tm[0] = new NullTrustManager();

					sslContext.init(km, tm, null);
				} else {
					sslContext.init(km, tm, null);
				}

				sslSocketFactory = new CapiSSLConnectionSocketFactory(sslContext, hostnameVerifier, conf);
			}
			cb.setSSLSocketFactory(sslSocketFactory);
		}

		if (!url.getHost().equals("localhost") && !url.getHost().equals("127.0.0.1") && conf.isProxyHost(url.toString())) {
			setupProxy(conf, url, logger);
			if (conf.getProxyType().startsWith("http") && isWindows) {
				cb.setProxy(new HttpHost(conf.getProxy(), Integer.parseInt(conf.getProxyPort()), "http"));
			} else {
				// A custom connection manager makes HttpClientBuilder ignore setSSLSocketFactory.
				// That is why "https" is registered here explicitly, falling back to a factory
				// over the default SSL context when the URL was plain http.
				Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", new CapiConnectionSocketFactory(conf))
						.register("https", sslSocketFactory != null ? sslSocketFactory : new CapiSSLConnectionSocketFactory(SSLContext.getDefault(), hostnameVerifier, conf))
						.build();
				cb.setConnectionManager(new PoolingHttpClientConnectionManager(registry));
			}

		}

		// Either non-direct proxy type passes the proxy settings to the auth object and marks the
		// provider as using a proxy. Both type getters must return non-null.
		if (!conf.getProxyType().equalsIgnoreCase("direct") || !conf.getLdapProxyType().equalsIgnoreCase("direct")) {
			conf.getAuth().setProxyConfig(conf.getProxy(), conf);
			usingProxy = true;
		}

		// Registers the user for the URL's host and port in addition to the preemptive Basic
		// header set in retrieveResponse. A URL with no explicit port gives -1, which AuthScope
		// treats as any port.
		if (credentials != null && credentials.getUser() != null && !credentials.getUser().equals("")) {
			Credentials creds = new UsernamePasswordCredentials(credentials.getUser(), credentials.getPassword());
			AuthScope authScope = new AuthScope(url.getHost(), url.getPort());
			provider.setCredentials(authScope, creds);
			cb.setDefaultCredentialsProvider(provider);

		}
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(this.connectionTimeOut).setConnectionRequestTimeout(this.connectionTimeOut)
				.setSocketTimeout(this.readTimeOut).build();

		cb.setDefaultRequestConfig(requestConfig);
		logger.debug("Configurato Proxy");
		// Added last so that it runs after the built-in response interceptors; the inner
		// connection uses it to capture TLS session details.
		if (interceptor != null)
			cb.addInterceptorLast(interceptor);
		httpclient = cb.build();
		logger.debug("Init Apache Provider [END]");
		return httpclient;

	}

	/**
	 * Resolves the proxy for this URL and records it through setProxyConfiguration under "http"
	 * (which also covers https) or "ldap". Other schemes record nothing. With automatic discovery
	 * the first selector entry other than NO_PROXY wins; otherwise the configured proxy is used.
	 * Having no proxy records "direct" with an empty host and port.
	 */
	private void setupProxy(NetworkConfig conf, URL url, Logger logger) throws URISyntaxException {

		if (conf.isAutomaticProxyDiscovery()) {
			Proxy proxSel = null;
			logger.debug("Tentativo selezione proxy automatica");
			ProxySelector sel = conf.getDefaultproxyselector();
			if (sel != null) {
				URI uri = url.toURI();
				Iterator<Proxy> it = sel.select(uri).iterator();

				while (it.hasNext()) {
					proxSel = it.next();
					try {

						if (proxSel != Proxy.NO_PROXY) {
							proxSel = new Proxy(proxSel.type(), proxSel.address());
							logger.debug("Utilizzo il proxy : " + proxSel.type() + " - " + proxSel.address());
							break;
						}
					} catch (Exception ex) {
						logger.error("Errore connessione proxy:" + proxSel.address(), ex);
						if (proxSel != Proxy.NO_PROXY) {
							sel.connectFailed(uri, proxSel.address(), new IOException(ex));
							if (!it.hasNext())
								break;
						}
					}
				}
			}
			// The proxy host is recorded as the resolved IP when the address is resolved, and as
			// the host name otherwise.
			if (proxSel != null && proxSel != Proxy.NO_PROXY) {
				InetSocketAddress sa = (InetSocketAddress) proxSel.address();
				if (url.getProtocol().startsWith("http")) {
					setProxyConfiguration("http", sa.getAddress() != null ? sa.getAddress().getHostAddress() : sa.getHostName(), String.valueOf(sa.getPort()),
							proxSel.type().name());
				} else if (url.getProtocol().startsWith("ldap")) {
					setProxyConfiguration("ldap", sa.getAddress() != null ? sa.getAddress().getHostAddress() : sa.getHostName(), String.valueOf(sa.getPort()),
							proxSel.type().name());
				}

			} else {
				if (url.getProtocol().startsWith("http"))
					setProxyConfiguration("http", "", "", "direct");
				else if (url.getProtocol().startsWith("ldap"))
					setProxyConfiguration("ldap", "", "", "direct");
			}

		} else {
			if (conf.getProxy() != null && !conf.getProxy().equals("")) {
				if (conf.getProxyPort() != null && !conf.getProxyPort().equals("")) {
					if (url.getProtocol().startsWith("http")) {
						setProxyConfiguration("http", conf.getProxy(), conf.getProxyPort(), conf.getProxyType());
					} else if (url.getProtocol().startsWith("ldap")) {
						setProxyConfiguration("ldap", conf.getProxy(), conf.getProxyPort(), conf.getProxyType());
					}
				} else {
					if (url.getProtocol().startsWith("http")) {
						// With no configured port the port is guessed from the type. Type "socks"
						// gives "1080", and any other type gives "8080".
						setProxyConfiguration("http", conf.getProxy(), conf.getProxyType().equals("socks") ? "1080" : "8080", conf.getProxyType());
					} else if (url.getProtocol().startsWith("ldap")) {
						setProxyConfiguration("ldap", conf.getProxy(), conf.getProxyType().equals("socks") ? "1080" : "8080", conf.getProxyType());
					}
				}
				if (logger.isDebugEnabled())
					logger.debug("Richiesta proxy non automatica:" + conf.getProxyType() + "://" + conf.getProxy() + ":" + conf.getProxyPort());
			} else {
				if (url.getProtocol().startsWith("http"))
					setProxyConfiguration("http", "", "", "direct");
				else if (url.getProtocol().startsWith("ldap")) {
					setProxyConfiguration("ldap", "", "", "direct");
				}
			}
		}
	}

	/**
	 * Sends a HEAD request and returns Content-Length, or null when the header is absent. new Long
	 * throws NumberFormatException for non-numeric text.
	 */
	public Long getContentLengthLong(URL url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		CloseableHttpClient httpclient = initProvider(connectionTimeOut, readTimeOut, url, credentials);
		HttpHead request = new HttpHead(url.toURI());

		HttpResponse response = httpclient.execute(request);
		httpclient.close();
		if (response.getFirstHeader("Content-Length") == null)
			return null;
		String content = response.getFirstHeader("Content-Length").getValue();
		return new Long(content);

	}

	/**
	 * Returns a copy of the first selector proxy that is not NO_PROXY. It returns null when there
	 * is no selector, the URL is not a valid URI, or only NO_PROXY entries come back. For
	 * [NO_PROXY, HTTP p:8080] the first entry sets null and the second is returned. It neither
	 * reads nor changes the configured proxy settings.
	 */
	public Proxy fech_proxy(URL url) {
		Proxy proxy = null;
		logger.debug("Tenattivo selezione proxy automatica");
		ProxySelector sel = conf.getDefaultproxyselector();
		if (sel != null) {
			try {
				URI uri = url.toURI();
				Iterator<Proxy> it = sel.select(uri).iterator();

				while (it.hasNext()) {
					proxy = it.next();
					try {

						if (proxy == Proxy.NO_PROXY) {
							proxy = null;
						} else {
							proxy = new Proxy(proxy.type(), proxy.address());
							logger.debug("Utilizzo il proxy : " + proxy.type() + " - " + proxy.address().toString());
							break;
						}

					} catch (Exception ex) {
						logger.error("Errore connessione proxy:" + proxy.address(), ex);
						if (proxy != Proxy.NO_PROXY) {
							sel.connectFailed(uri, proxy.address(), new IOException(ex));
							if (!it.hasNext()) {
								proxy = null;
								break;
							}
						} else {
							proxy = null;
						}
					}
				}
			} catch (URISyntaxException ex) {
				logger.error("Errore Sintassi URI : " + url.toString(), ex);
			}

		}
		return proxy;
	}

	/**
	 * String form of getLastModifiedDate. A malformed string throws MalformedURLException before
	 * any client is built.
	 */
	public Date getLastModifiedDate(String url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		return getLastModifiedDate(new URL(url), credentials);
	}

	/**
	 * Issues a GET with no extra request data and returns the body stream wrapped together with
	 * its client and response. The status code is not checked, so an error status still returns
	 * that response's body.
	 */
	public InputStream getInputStream(URL url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;

		httpclient =  initProvider(connectionTimeOut, readTimeOut, url, credentials);

		response = retrieveResponse(httpclient, url, null, null, credentials);
		return new CloseClientInputStream(httpclient, response, response.getEntity().getContent());

	}

	/**
	 * The new client goes to the wrapper along with the URL and is not closed here.
	 */
	public MultipartWrapper getMultipartWrapper(URL url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		CloseableHttpClient client = initProvider(connectionTimeOut, readTimeOut, url, credentials);
		return new ApacheHttpClientMultipartWrapper(client, url);
	}

	public Long getContentLengthLong(String url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException,
			URISyntaxException {
		return getContentLengthLong(new URL(url), credentials);

	}

	/**
	 * Adapts the provider to the URLConnection API, for http URLs as well as https. Bytes written
	 * to out are buffered, and exec sends them in one request when a response is needed. An
	 * interceptor fills in the TLS details after each response.
	 */
	private class HttpsURLConnection extends javax.net.ssl.HttpsURLConnection {
		private URLCredentials credentials;
		private Map<String, String> requestProperties = new HashMap<String, String>();
		private Certificate[] certificates = null;
		private Certificate[] localCertificates = null;
		private String cipherSuit;
		private CloseableHttpResponse response = null;
		private CloseableHttpClient client = null;
		private OutputStream out = new ConnectionOutputStream();
		/**
		 * True after any write or flush since the last exec. It makes the response getters send
		 * the request again.
		 */
		private boolean changed = false;

		public String getCipherSuite() {
			return cipherSuit;
		}

		public Certificate[] getLocalCertificates() {
			return localCertificates;
		}

		public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
			return certificates;
		}

		/**
		 * The client is built at construction, so proxy, SSL and timeout setup happen before any
		 * request properties are set. For a plain http connection getSSLSession returns null and
		 * the certificate fields stay null.
		 */
		public HttpsURLConnection(URL url, URLCredentials credentials)
				throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, URISyntaxException, UnrecoverableKeyException {
			super(url);
			this.credentials = credentials;
			client = initProvider(connectionTimeOut, readTimeOut, url, credentials, new HttpResponseInterceptor() {

				public void process(HttpResponse hr, HttpContext hc) throws HttpException, IOException {
					ManagedHttpClientConnection routedConnection = (ManagedHttpClientConnection) hc.getAttribute("http.connection");
					if (routedConnection.isOpen()) {
						SSLSession sslSession = routedConnection.getSSLSession();
						if (sslSession != null) {
							certificates = sslSession.getPeerCertificates();
							cipherSuit = sslSession.getCipherSuite();
							localCertificates = sslSession.getLocalCertificates();
						}
					}
				}
			});
		}

		/**
		 * Closes the client and clears the additional headers held by HttpAdditionalInfoUtils.
		 * connected becomes false even when closing the client fails.
		 */
		public void disconnect() {

			try {

				client.close();
				requestProperties = null;
				HttpAdditionalInfoUtils.clearHeaders();
				response = null;

			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			} finally {
				connected = false;
			}

		}

		public boolean usingProxy() {
			return usingProxy;
		}

		/**
		 * Sends the request right away and marks the connection as connected only on success. Both
		 * failure types are wrapped in a new IOException.
		 */
		public void connect() throws IOException {
			try {
				exec();
				connected = true;
			} catch (IOException ex) {
				throw new IOException(ex);
			} catch (URISyntaxException ex) {
				throw new IOException(ex);
			}

		}

		/**
		 * A body is sent only for POST or PUT with buffered bytes. Request properties go to
		 * HttpAdditionalInfoUtils, and disconnect clears them again. After the call a fresh buffer
		 * replaces out, so the next exec sends only bytes written after this one.
		 */
		private void exec() throws IOException, URISyntaxException {
			RequestData data = new RequestData();
			data.setContentType(getContentType());
			if ((getRequestMethod().equalsIgnoreCase("POST") || getRequestMethod().equalsIgnoreCase("PUT")) && ((ByteArrayOutputStream) out).size() > 0) {
				data.setPostdata(((ByteArrayOutputStream) out).toByteArray());
			}
			HttpAdditionalInfoUtils.getAdditionalHeaders().putAll(requestProperties);
			response = retrieveResponse(client, url, getRequestMethod(), data, credentials);
			setResponseCode(response.getStatusLine().getStatusCode());
			setResponseMessage(response.getStatusLine().getReasonPhrase());
			changed = false;
			out.close();
			out = new ConnectionOutputStream();

		}

		/**
		 * Writes the inherited responseCode field so that exec can record the status.
		 */
		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}

		public void setResponseMessage(String responseMessage) {
			this.responseMessage = responseMessage;
		}

		/**
		 * Returns the provider's resolved connect timeout, so a value given to setConnectTimeout
		 * is not what this getter reports.
		 */
		public int getConnectTimeout() {
			return connectionTimeOut;
		}

		/**
		 * -1 is the initial responseCode of HttpURLConnection. The first call, or any call after
		 * new writes, therefore sends the request.
		 */
		public int getResponseCode() throws IOException {
			try {
				if (changed || responseCode == -1)
					exec();
			} catch (URISyntaxException ex) {
				throw new IOException(ex);
			}
			return responseCode;

		}

		/**
		 * Runs exec under the same condition as getResponseCode, so the message always belongs to
		 * the latest request.
		 */
		public String getResponseMessage() throws IOException {

			try {
				if (changed || responseCode == -1)
					exec();
			} catch (URISyntaxException ex) {
				throw new IOException(ex);
			}
			return responseMessage;

		}

		/**
		 * Runs exec when no response exists yet or new bytes were written. A NullPointerException,
		 * such as from a response with no entity, is rethrown as an IOException.
		 */
		public InputStream getInputStream() throws IOException {
			try {
				if (changed || response == null)
					exec();
				return response.getEntity().getContent();
			} catch (NullPointerException ex) {
				throw new IOException(ex);
			} catch (URISyntaxException ex) {
				throw new IOException(ex);
			}
		}

		/**
		 * Returns the shared buffer only when doOutput is true, the same way HttpURLConnection
		 * does.
		 */
		public OutputStream getOutputStream() throws IOException {
			if (doOutput)
				return out;
			else
				throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");

		}

		/**
		 * Stored locally and sent only by the next exec. A repeated key keeps the last value.
		 */
		public void setRequestProperty(String key, String value) {
			requestProperties.put(key, value);
		}

		/**
		 * Every write path and flush sets changed. A flush alone, with no new bytes, still makes
		 * the next response getter send the request again.
		 */
		private class ConnectionOutputStream extends ByteArrayOutputStream {

			public void write(byte[] b) throws IOException {
				super.write(b);
				changed = true;

			}

			public synchronized void write(int b) {
				super.write(b);
				changed = true;
			}

			public synchronized void write(byte[] b, int off, int len) {
				super.write(b, off, len);
				changed = true;
			}

			public void flush() throws IOException {
				super.flush();
				changed = true;
			}
		}

	}

	/**
	 * Returns the inner connection for any URL scheme. Its client is already built when it is
	 * returned.
	 */
	public HttpURLConnection getHttpURLConnection(URL url, URLCredentials credentials)
			throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, URISyntaxException {

		return new HttpsURLConnection(url, credentials);
	}
}
