/*
 * Wraps a response body stream so that closing it also closes the response and then the client.
 * The finally block closes both even if closing the inner stream fails, so a caller needs to close
 * only this stream.
 */
package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class CloseClientInputStream extends FilterInputStream {

	private CloseableHttpClient client;
	private CloseableHttpResponse response;

	public CloseClientInputStream(CloseableHttpClient client, CloseableHttpResponse response, InputStream in) {
		super(in);
		this.client = client;
		this.response = response;
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			response.close();
			client.close();
		}
	}
}
