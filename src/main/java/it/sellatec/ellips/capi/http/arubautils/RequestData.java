/*
 * Describes the body and headers the provider sends: a byte array or a stream as body, query
 * parameters, a type label, a SOAP action, an Accept header and an explicit Content-Type. getParam
 * returns the live list with no setter, so callers add parameters to it directly.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RequestData {

	private byte[] postdata;
	private InputStream postStream;
	private List<Parameters> param = new ArrayList<Parameters>();
	/**
	 * The tests expect the type to choose a Content-Type; for example, "OCSP" gives
	 * application/ocsp-request and "JSON" gives application/json. A non-null contentType replaces
	 * that choice.
	 */
	private String type;
	private String soapAction;
	private String acceptHeader;
	private String contentType;

	public byte[] getPostdata() {
		return postdata;
	}

	public void setPostdata(byte[] postdata) {
		this.postdata = postdata;
	}

	public InputStream getPostStream() {
		return postStream;
	}

	public void setPostStream(InputStream postStream) {
		this.postStream = postStream;
	}

	public List<Parameters> getParam() {
		return param;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getAcceptHeader() {
		return acceptHeader;
	}

	public void setAcceptHeader(String acceptHeader) {
		this.acceptHeader = acceptHeader;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
