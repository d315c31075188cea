/*
 * Keeps one map of extra request headers per thread. getAdditionalHeaders creates the map on first
 * use, listAdditionalHeaders only reads it and may return null, and clearHeaders drops the
 * thread's map.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.util.HashMap;

public class HttpAdditionalInfoUtils {

	private static ThreadLocal<HashMap<String, String>> additionalHeaders = new ThreadLocal<HashMap<String, String>>();

	public static HashMap<String, String> listAdditionalHeaders() {
		return additionalHeaders.get();
	}

	public static HashMap<String, String> getAdditionalHeaders() {
		if (additionalHeaders.get() == null)
			additionalHeaders.set(new HashMap<String, String>());
		return additionalHeaders.get();
	}

	public static void clearHeaders() {
		additionalHeaders.remove();
	}
}
