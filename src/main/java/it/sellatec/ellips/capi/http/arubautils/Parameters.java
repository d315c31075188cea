/*
 * An immutable name and value pair; the tests send it as a query parameter.
 */
package it.sellatec.ellips.capi.http.arubautils;

public class Parameters {

	private String name;
	private String value;

	public Parameters(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
