/*
 * Builds a multipart POST with Apache HttpClient. Parts accumulate in one builder, and execute
 * sends them to the fixed URL, returning the body of a 2xx answer or throwing HttpStatusException
 * with the body for any other status. execute closes the response and then the client on every
 * path, so a wrapper and the client it was given serve a single call.
 */
package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import it.sellatec.ellips.capi.http.arubautils.HttpStatusException;
import it.sellatec.ellips.capi.http.arubautils.provider.MultipartWrapper;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClientMultipartWrapper implements MultipartWrapper {

	private CloseableHttpClient client;
	private URL url;
	private MultipartEntityBuilder builder = MultipartEntityBuilder.create();

	public ApacheHttpClientMultipartWrapper(CloseableHttpClient client, URL url) {
		this.client = client;
		this.url = url;
	}

	public void addPart(String name, String value) {
		builder.addTextBody(name, value);
	}

	public void addPart(String name, byte[] data, String fileName) {
		// File parts are sent as application/octet-stream under the given file name.
		builder.addBinaryBody(name, data, ContentType.DEFAULT_BINARY, fileName);
	}

	public byte[] execute() throws IOException {
		HttpPost post = new HttpPost(url.toString());
		post.setEntity(builder.build());
		try {
			CloseableHttpResponse response = client.execute(post);
			try {
				byte[] body = EntityUtils.toByteArray(response.getEntity());
				// Integer division keeps only the status class: 204 gives 2 and is returned, while
				// 404 gives 4 and throws. The body is read first so that the exception can carry
				// it.
				if (response.getStatusLine().getStatusCode() / 100 != 2)
					throw new HttpStatusException(response.getStatusLine().getStatusCode(), body, new Exception(""));
				return body;
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}
}
