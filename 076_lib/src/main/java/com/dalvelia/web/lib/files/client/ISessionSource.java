package com.dalvelia.web.lib.files.client;

/**
 * Where uploads go: the code of the upload session on the server and the upload URL.
 */
public interface ISessionSource {

	/**
	 * Null while the server has not given a code yet.
	 */
	public String getCode();

	public void setCode(String code);

	/**
	 * "id=code" after the delimiter; empty without a code.
	 */
	public String getQueryParam(String delim);

	/**
	 * The URL single files are posted to, without query.
	 */
	public String getSingleUrl();
}
