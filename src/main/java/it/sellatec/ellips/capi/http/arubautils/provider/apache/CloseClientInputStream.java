package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;

public class CloseClientInputStream extends FilterInputStream {

	private CloseableHttpResponse response;

	public CloseClientInputStream(CloseableHttpResponse response, InputStream in) {
		super(in);
		this.response = response;
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			response.close();
		}
	}
}
