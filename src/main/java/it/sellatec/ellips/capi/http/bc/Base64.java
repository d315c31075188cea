/*
 * Base64-encodes bytes with the JDK's standard encoder, padding included.
 */
package it.sellatec.ellips.capi.http.bc;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
