/*
 * Collects the text and file parts of a multipart form; execute sends the form and returns the
 * response body.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

import java.io.IOException;

public interface MultipartWrapper {

	void addPart(String name, String value);

	void addPart(String name, byte[] data, String fileName);

	byte[] execute() throws IOException;
}
