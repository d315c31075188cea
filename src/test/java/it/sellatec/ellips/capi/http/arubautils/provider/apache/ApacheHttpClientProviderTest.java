/*
 * Tests ApacheHttpClientProvider end to end against servers started once for the whole class.
 * There are two plain HTTP servers that echo the method, URI, sorted headers and body; an HTTPS
 * server with a keytool-made certificate that asks for a client certificate; a SOCKS server that
 * records logins; and a small CONNECT-only proxy that records request lines. Each test builds its
 * own NetworkConfig and provider. The request helpers assert an OK status and return the body as a
 * UTF-8 string.
 */
package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.sellatec.ellips.capi.http.arubautils.HttpAdditionalInfoUtils;
import it.sellatec.ellips.capi.http.arubautils.HttpStatusException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.NullTrustManager;
import it.sellatec.ellips.capi.http.arubautils.Parameters;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.arubautils.provider.MultipartWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import org.bbottema.javasocksproxyserver.SocksServer;
import org.bbottema.javasocksproxyserver.auth.UsernamePasswordAuthenticator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class ApacheHttpClientProviderTest {

	private static HttpServer local, other;
	private static HttpsServer tls;
	private static SocksServer socks;
	private static int socksPort;
	private static File keys;
	/**
	 * Copy-on-write lists, because the SOCKS and proxy threads append while the test thread clears
	 * and reads them.
	 */
	private static final List<String> socksLogins = new CopyOnWriteArrayList<>();
	private static final List<String> connectLines = new CopyOnWriteArrayList<>();
	private static int connectProxyPort;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, and url() reads the chosen port back from
		// getAddress().
		local = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		other = serve(HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0));
		keys = Files.createTempDirectory("keys").toFile();
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		SSLContext ctx = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore("server", "CN=other"), "secret".toCharArray());
		// With a NullTrustManager on the server side, any client certificate offered is accepted,
		// including the self-signed one from keyStore.
		ctx.init(kmf.getKeyManagers(), new TrustManager[] { new NullTrustManager() }, null);
		tls.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = ctx.getDefaultSSLParameters();
				// Want rather than need: a client without a certificate still completes the
				// handshake, and the handler then answers "no client certificate".
				ssl.setWantClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		tls.createContext("/", ex -> {
			String client = "no client certificate";
			try {
				// getPeerPrincipal throws an IOException when no client certificate was sent,
				// which leaves the default text in place.
				client = ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName();
			} catch (IOException e) {
			}
			answer(ex, 200, client);
		});
		tls.start();
		// freePort closes its probe socket before returning, so the SOCKS server can bind the same
		// number here.
		socksPort = freePort();
		socks = new SocksServer(socksPort).setAuthenticator(new UsernamePasswordAuthenticator(false) {
			public boolean validate(String user, String password) {
				// Every attempt is logged as user:password, including rejected ones, so tests can
				// check exactly what was sent.
				socksLogins.add(user + ":" + password);
				return user.equals("user") && password.equals("secret");
			}
		});
		socks.start();
		connectProxyPort = connectProxy();
	}

	@AfterClass
	public static void stop() {
		local.stop(0);
		other.stop(0);
		tls.stop(0);
		socks.stop();
	}

	/**
	 * Every echoed answer sets the cookie session=1. The TreeMap sorts the headers by name, so
	 * their order in the body is stable.
	 */
	private static HttpServer serve(HttpServer server) {
		server.createContext("/", ex -> {
			// The body is read before answering, so the echo ends with whatever the client sent.
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			ex.getResponseHeaders().add("Set-Cookie", "session=1");
			answer(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new TreeMap<>(ex.getRequestHeaders()) + " " + body);
		});
		// The JDK server picks the longest matching context path, so these paths override "/", and
		// any other path falls back to the echo.
		server.createContext("/missing", ex -> answer(ex, 404, "no such page"));
		server.createContext("/slow", ex -> {
			try {
				// Waits 2.5 s before answering, longer than both read time-outs tried in
				// readTimeOutIsUsedOnlyAtOrOverItsFloor.
				Thread.sleep(2500);
			} catch (InterruptedException e) {
			}
			answer(ex, 200, "late");
		});
		server.createContext("/head", ex -> {
			ex.getResponseHeaders().add("Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT");
			ex.getResponseHeaders().add("Content-Length", "1234");
			// A length of -1 means no body follows; the Content-Length and Last-Modified headers
			// added above are what the HEAD tests read.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		// The exact byte length is sent ahead, so the body has a fixed length rather than being
		// chunked.
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** A key pair in a PKCS12 file made by the JDK's keytool, loaded. */
	private static KeyStore keyStore(String name, String dname) throws Exception {
		// keytool -genkeypair writes a fresh self-signed RSA key pair, valid for two days, into
		// its own PKCS12 file under the temporary directory; inheritIO shows keytool's output in
		// the test log.
		File file = new File(keys, name + ".p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name, "-keyalg", "RSA",
				"-dname", dname, "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret").inheritIO().start();
		// An exit code other than 0 fails setup before any attempt to load a missing or empty
		// file.
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, "secret".toCharArray());
		}
		return ks;
	}

	private static int freePort() throws IOException {
		// The probe socket is closed when the block ends, so the number is free again, though
		// nothing reserves it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** An HTTP proxy that only tunnels with CONNECT and records the request lines. */
	private static int connectProxy() throws IOException {
		ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				Socket client = server.accept();
				InputStream in = client.getInputStream();
				StringBuilder head = new StringBuilder();
				// Reads one byte at a time until the blank line that ends the request head, or
				// until the end of the stream.
				for (int c = 0; c >= 0 && !head.toString().endsWith("\r\n\r\n");) {
					c = in.read();
					head.append((char) c);
				}
				String line = head.substring(0, head.indexOf("\r\n"));
				connectLines.add(line);
				String[] target = line.split(" ")[1].split(":");
				Socket out = new Socket(target[0], Integer.parseInt(target[1]));
				// The 200 is sent before any relaying, so the client can start its own exchange
				// through the tunnel.
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				// Two pumps copy one direction each until a side closes; in continues after the
				// head that was already consumed.
				daemon(() -> in.transferTo(out.getOutputStream()));
				daemon(() -> out.getInputStream().transferTo(client.getOutputStream()));
			}
		});
		return server.getLocalPort();
	}

	/**
	 * Unlike Runnable, a Job may throw checked exceptions, so socket code can run in a lambda
	 * without try blocks.
	 */
	private interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs the job on a daemon thread, so the endless accept loop does not keep the JVM alive. Any
	 * exception simply ends that thread, for example a pump whose socket closed.
	 */
	private static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static ApacheHttpClientProvider provider(NetworkConfig conf) {
		return new ApacheHttpClientProvider(conf, LoggerFactory.getLogger(ApacheHttpClientProviderTest.class));
	}

	private static String url(HttpServer server, String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	/**
	 * Fails the test unless the status is "OK"; the body is collected in memory with no progress
	 * notifier.
	 */
	private static String request(ApacheHttpClientProvider provider, String url, String method, RequestData data, URLCredentials credentials)
			throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals("OK", provider.urlRequest(new URL(url), method, data, credentials, out, null).getStatus());
		return out.toString("UTF-8");
	}

	/**
	 * Shortcut to local's echo with a default config and a null method, so the method follows from
	 * the data.
	 */
	private static String request(RequestData data, URLCredentials credentials) throws Exception {
		return request(provider(new NetworkConfig()), url(local, "/echo"), null, data, credentials);
	}

	/**
	 * Offers the same list for every URI and ignores failure reports, which makes the proxy choice
	 * fully predictable.
	 */
	private static ProxySelector selector(Proxy... proxies) {
		return new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Arrays.asList(proxies);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		};
	}

	// one test per public method

	@Test
	public void urlRequestSendsTheRequestAndWritesTheBody() throws Exception {
		RequestData data = new RequestData();
		data.setPostdata("payload".getBytes());
		data.getParam().add(new Parameters("q", "1"));
		data.setType("JSON");
		data.setSoapAction("urn:act");
		data.setAcceptHeader("text/plain");
		URLCredentials credentials = new URLCredentials();
		credentials.setToken("tok");
		// Set on this thread's map and cleared in the finally, so later tests on the same thread
		// find none, as httpURLConnectionSendsMethodPropertiesAndBody asserts.
		HttpAdditionalInfoUtils.getAdditionalHeaders().put("X-Extra", "more");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A one-element array, because the lambda can only capture effectively final locals; it
		// keeps the last currentSize reported.
		long[] progress = new long[1];
		UrlReturn ret;
		try {
			ret = provider(new NetworkConfig()).urlRequest(new URL(url(local, "/echo")), null, data, credentials, out,
					(size, currentSize) -> progress[0] = currentSize);
		} finally {
			HttpAdditionalInfoUtils.clearHeaders();
		}
		String body = out.toString("UTF-8");
		assertEquals("OK", ret.getStatus());
		assertEquals(Arrays.asList("session=1"), ret.getCookieList());
		// The last progress value must equal the number of bytes written to out.
		assertEquals(out.size(), progress[0]);
		// Post data together with the q parameter gives a POST to /echo?q=1, and the echo places
		// the body last.
		assertTrue(body, body.startsWith("POST /echo?q=1 "));
		assertTrue(body, body.endsWith(" payload"));
		// The names appear as the JDK server normalizes them, with only the first letter upper
		// case, for example "Content-type" and "X-extra".
		for (String header : new String[] { "Authorization=[Bearer tok]", "Content-type=[application/json]", "Soapaction=[urn:act]",
				"Accept=[text/plain]", "X-extra=[more]" })
			assertTrue(body, body.contains(header));
	}

	@Test
	public void urlRequestThrowsHttpStatusExceptionOnAnswerOutside2xx() throws Exception {
		try {
			// request() asserts an OK status, so a 404 must throw before that point, carrying the
			// status and the body.
			request(provider(new NetworkConfig()), url(local, "/missing"), null, null, null);
			fail();
		} catch (HttpStatusException e) {
			assertEquals(404, e.getStatus());
			assertEquals("no such page", new String(e.getResponse(), "UTF-8"));
		}
	}

	@Test
	public void lastModifiedDateOfAHeadRequest() throws Exception {
		// The expected value is the Last-Modified date sent by /head, in milliseconds since the
		// epoch.
		assertEquals(784887151000L, provider(new NetworkConfig()).getLastModifiedDate(url(local, "/head"), null).getTime());
	}

	@Test
	public void contentLengthOfAHeadRequest() throws Exception {
		assertEquals(Long.valueOf(1234), provider(new NetworkConfig()).getContentLengthLong(url(local, "/head"), null));
	}

	@Test
	public void inputStreamGivesTheBody() throws Exception {
		// /stream has no context of its own, so the echo answers; the GET comes from passing no
		// request data.
		try (InputStream in = provider(new NetworkConfig()).getInputStream(new URL(url(local, "/stream")), null)) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("GET /stream "));
		}
	}

	@Test
	public void multipartPostsTextAndFileParts() throws Exception {
		MultipartWrapper wrapper = provider(new NetworkConfig()).getMultipartWrapper(new URL(url(local, "/upload")), null);
		wrapper.addPart("field", "text value");
		wrapper.addPart("file", "file content".getBytes(), "a.txt");
		String body = new String(wrapper.execute(), "UTF-8");
		assertTrue(body, body.startsWith("POST /upload "));
		assertTrue(body, body.contains("Content-type=[multipart/form-data"));
		// (?s) lets . cross the line breaks of the multipart body; the pattern also requires the
		// text part before the file part.
		assertTrue(body, body.matches("(?s).*name=\"field\".*text value.*name=\"file\"; filename=\"a.txt\".*file content.*"));
	}

	@Test
	public void httpURLConnectionSendsMethodPropertiesAndBody() throws Exception {
		// The test expects the method, the request property and the written body to reach the
		// server by the time getResponseCode is called.
		HttpURLConnection connection = provider(new NetworkConfig()).getHttpURLConnection(new URL(url(local, "/conn")), null);
		connection.setRequestMethod("PUT");
		connection.setRequestProperty("X-Prop", "value");
		connection.setDoOutput(true);
		connection.getOutputStream().write("sent".getBytes());
		assertEquals(200, connection.getResponseCode());
		assertEquals("OK", connection.getResponseMessage());
		String body = new String(connection.getInputStream().readAllBytes(), "UTF-8");
		assertTrue(body, body.startsWith("PUT /conn ") && body.contains("X-prop=[value]") && body.endsWith(" sent"));
		// With no method set and no output, the connection is expected to send a GET.
		HttpURLConnection get = provider(new NetworkConfig()).getHttpURLConnection(new URL(url(local, "/get")), null);
		assertEquals(200, get.getResponseCode());
		assertTrue(new String(get.getInputStream().readAllBytes(), "UTF-8").startsWith("GET /get "));
		HttpURLConnection post = provider(new NetworkConfig()).getHttpURLConnection(new URL(url(local, "/post")), null);
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		// connect() is called before writing, and the body written afterwards must still be sent.
		post.connect();
		post.getOutputStream().write("after connect".getBytes());
		assertEquals(200, post.getResponseCode());
		assertTrue(new String(post.getInputStream().readAllBytes(), "UTF-8").endsWith(" after connect"));
		connection.disconnect();
		// Expects that none of the connection calls above left a per-thread header map behind.
		assertNull(HttpAdditionalInfoUtils.listAdditionalHeaders());
	}

	@Test
	public void socksProxyWithUserAndPassword() throws Exception {
		NetworkConfig conf = socksConfig("secret");
		// Cleared first, so exactly one login attempt, with the configured user and password, must
		// be recorded for this request.
		socksLogins.clear();
		assertTrue(request(provider(conf), url(other, "/socks"), null, null, null).startsWith("GET /socks "));
		assertEquals(Arrays.asList("user:secret"), socksLogins);
	}

	@Test
	public void httpProxyByConnect() throws Exception {
		NetworkConfig conf = new NetworkConfig();
		conf.setProxy("127.0.0.1");
		conf.setProxyPort(String.valueOf(connectProxyPort));
		conf.setProxyType("http");
		connectLines.clear();
		assertTrue(request(provider(conf), url(other, "/tunnel"), null, null, null).startsWith("GET /tunnel "));
		// The plain-HTTP target must be reached through a CONNECT tunnel naming its address and
		// port, not through a forwarded GET.
		assertEquals(Arrays.asList("CONNECT 127.0.0.2:" + other.getAddress().getPort() + " HTTP/1.1"), connectLines);
	}

	@Test
	public void automaticDiscoveryUsesTheProxyItOffers() throws Exception {
		NetworkConfig conf = new NetworkConfig();
		conf.setAutomaticProxyDiscovery(true);
		// NO_PROXY is offered first and the CONNECT proxy second; exactly one tunnel must be
		// opened, so the direct entry is passed over.
		conf.setDefaultproxyselector(selector(Proxy.NO_PROXY, new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", connectProxyPort))));
		connectLines.clear();
		assertTrue(request(provider(conf), url(other, "/auto"), null, null, null).startsWith("GET /auto "));
		assertEquals(1, connectLines.size());
	}

	@Test
	public void fechProxyGivesTheFirstProxyOtherThanNoProxy() throws Exception {
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128));
		NetworkConfig conf = new NetworkConfig();
		conf.setDefaultproxyselector(selector(Proxy.NO_PROXY, proxy, Proxy.NO_PROXY));
		// With NO_PROXY before and after, the first real proxy is the expected answer.
		assertEquals(proxy, provider(conf).fech_proxy(new URL("http://127.0.0.2/")));
	}

	@Test
	public void httpsWithSelfSignedCertificateWhenTrustingAllRoots() throws Exception {
		ApacheHttpClientProvider provider = provider(new NetworkConfig());
		provider.setSslTrustAllRoot(true);
		// Both switches are on, so the self-signed CN=other certificate is accepted at 127.0.0.1.
		provider.setSslHallHostVerified(true);
		HttpsURLConnection connection = (HttpsURLConnection) provider.getHttpURLConnection(new URL(tlsUrl()), null);
		connection.connect();
		assertEquals(200, connection.getResponseCode());
		// No key store is given here, so the server handler reports that no client certificate was
		// sent.
		assertEquals("no client certificate", new String(connection.getInputStream().readAllBytes(), "UTF-8"));
		assertEquals("CN=other", ((X509Certificate) connection.getServerCertificates()[0]).getSubjectX500Principal().getName());
		assertTrue(connection.getCipherSuite().startsWith("TLS_"));
		connection.disconnect();
	}

	@Test
	public void httpsSendsTheClientCertificateOfTheCredentials() throws Exception {
		ApacheHttpClientProvider provider = provider(new NetworkConfig());
		provider.setSslTrustAllRoot(true);
		provider.setSslHallHostVerified(true);
		URLCredentials credentials = new URLCredentials();
		// A fresh key pair issued to CN=client; the server handler echoes the name of the peer
		// principal, so the body proves that the certificate was presented.
		credentials.setKeystore(keyStore("client", "CN=client"));
		credentials.setKeystorepwd("secret");
		assertEquals("CN=client", request(provider, tlsUrl(), null, null, credentials));
	}

	private static String tlsUrl() {
		// The /tls path falls to the server's only context, "/".
		return "https://127.0.0.1:" + tls.getAddress().getPort() + "/tls";
	}

	/**
	 * Points the config at the local SOCKS server with user "user" and the given password; the
	 * authenticator accepts only one password.
	 */
	private static NetworkConfig socksConfig(String password) {
		NetworkConfig conf = new NetworkConfig();
		conf.setProxy("127.0.0.1");
		conf.setProxyPort(String.valueOf(socksPort));
		conf.setProxyType("socks");
		conf.setProxyUser("user");
		conf.setProxyPassword(password);
		return conf;
	}

	// request building in retrieveResponse

	@Test
	public void methodChosenFromTheData() throws Exception {
		RequestData stream = new RequestData();
		stream.setPostStream(new ByteArrayInputStream("streamed".getBytes()));
		// A post stream alone makes the request a POST, and the streamed bytes end the echo.
		assertTrue(request(stream, null).matches("POST /echo .* streamed"));
		// Empty request data with no method gives a GET.
		assertTrue(request(new RequestData(), null).startsWith("GET /echo "));
		ApacheHttpClientProvider provider = provider(new NetworkConfig());
		// An explicit method wins even when there is no data.
		assertTrue(request(provider, url(local, "/echo"), "DELETE", null, null).startsWith("DELETE /echo "));
	}

	@Test
	public void authorizationHeader() throws Exception {
		URLCredentials basic = new URLCredentials();
		basic.setUser("u");
		basic.setPassword("p");
		// A user and a password give a Basic header carrying the Base64 encoding of the pair
		// joined by a colon.
		assertTrue(request(null, basic).contains("Authorization=[Basic dTpw]"));
		URLCredentials emptyToken = new URLCredentials();
		emptyToken.setToken("");
		// An empty token must produce no Authorization header at all.
		assertFalse(request(null, emptyToken).contains("Authorization"));
	}

	@Test
	public void contentTypeByRequestTypeAndOverride() throws Exception {
		// Each row pairs a request type with the Content-Type the server must receive for it.
		String[][] cases = { { "TSA", "application/timestamp-query" }, { "SOAP", "text/xml;charset=UTF-8" }, { "OCSP", "application/ocsp-request" } };
		for (String[] c : cases) {
			RequestData data = new RequestData();
			data.setType(c[0]);
			assertTrue(c[0], request(data, null).contains("Content-type=[" + c[1] + "]"));
		}
		RequestData data = new RequestData();
		data.setType("SOAP");
		// An explicit content type overrides the one chosen for SOAP, and the action "empty" must
		// go out as an empty SOAPAction header.
		data.setContentType("application/soap+xml");
		data.setSoapAction("empty");
		String body = request(data, null);
		assertTrue(body, body.contains("Content-type=[application/soap+xml]") && body.contains("Soapaction=[]"));
	}

	// time-outs from NetworkConfig in initProvider

	@Test
	public void readTimeOutIsUsedOnlyAtOrOverItsFloor() throws Exception {
		NetworkConfig conf = new NetworkConfig();
		// The 3 s connection time-out leaves room for the 2.5 s answer from /slow.
		conf.setConnectionTimeOut("3000");
		conf.setReadTimeOut("1000");
		// With 1000 the 2.5 s answer still arrives, so the test expects a 1000 read time-out not
		// to be applied; a new provider is built after each change to conf.
		assertEquals("late", request(provider(conf), url(local, "/slow"), null, null, null));
		conf.setReadTimeOut("2000");
		try {
			// With 2000 the same request must fail with an IOException.
			request(provider(conf), url(local, "/slow"), null, null, null);
			fail();
		} catch (IOException e) {
		}
	}

	// proxy rules

	@Test
	public void loopbackGoesDirectEvenWithAProxy() throws Exception {
		NetworkConfig conf = new NetworkConfig();
		conf.setProxy("127.0.0.1");
		// Nothing listens on this port, so the request can succeed only if the loopback target
		// bypasses the proxy.
		conf.setProxyPort(String.valueOf(freePort()));
		conf.setProxyType("http");
		assertTrue(request(provider(conf), url(local, "/direct"), null, null, null).startsWith("GET /direct "));
	}

	@Test
	public void wrongSocksPasswordFails() throws Exception {
		try {
			// The SOCKS authenticator rejects the wrong password, and the request must fail with
			// an IOException.
			request(provider(socksConfig("wrong")), url(other, "/socks"), null, null, null);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void automaticDiscoveryOfferingNoProxyGoesDirect() throws Exception {
		NetworkConfig conf = new NetworkConfig();
		conf.setAutomaticProxyDiscovery(true);
		conf.setDefaultproxyselector(selector(Proxy.NO_PROXY));
		// A selector offering only NO_PROXY must lead to a direct connection.
		assertTrue(request(provider(conf), url(other, "/nothing"), null, null, null).startsWith("GET /nothing "));
	}

	// https

	@Test
	public void certificateNameMustMatchTheHostUnlessVerificationIsOff() throws Exception {
		ApacheHttpClientProvider provider = provider(new NetworkConfig());
		// Trust-all is on but host name verification is not, so the CN=other certificate fails at
		// 127.0.0.1.
		provider.setSslTrustAllRoot(true);
		try {
			request(provider, tlsUrl(), null, null, null);
			fail();
		} catch (IOException e) {
		}
	}

	// the HttpURLConnection adapter

	@Test(expected = ProtocolException.class)
	public void outputStreamNeedsDoOutput() throws Exception {
		// Asking for the output stream without setDoOutput(true) must throw ProtocolException, as
		// the JDK's own HttpURLConnection does.
		provider(new NetworkConfig()).getHttpURLConnection(new URL(url(local, "/conn")), null).getOutputStream();
	}
}
