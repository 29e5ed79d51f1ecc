/*
 * Holds the settings of one configured DICOM node: name, AET, host, port, optional default
 * charset, and load, metadata and QIDO base URLs.
 */
package com.dalvelia.query.internal;

public class DataNode {

	protected String name;
	protected String aet;
	protected String hst;
	protected int port;
	protected String defCharset;
	protected String loadUrl;
	protected String metaUrl;
	/**
	 * No getter exists; DataNodes reads this field directly for QIDO forwarding.
	 */
	protected String qidoUrl;

	public DataNode(String name, String aet, String hst, int port, String defCharset, String loadUrl, String metaUrl,
			String qidoUrl) {
		this.name = name;
		this.aet = aet;
		this.hst = hst;
		this.port = port;
		this.defCharset = defCharset;
		this.loadUrl = loadUrl;
		this.metaUrl = metaUrl;
		this.qidoUrl = qidoUrl;
	}

	public String getName() {
		return name;
	}

	public String getAET() {
		return aet;
	}

	public String getHost() {
		return hst;
	}

	public int getPort() {
		return port;
	}

	/**
	 * True only when a charset was configured.
	 */
	public boolean provideDefCharset() {
		return defCharset != null ? true : false;
	}

	public String getCharset() {
		return defCharset;
	}

	public String getLoadUrl() {
		return loadUrl;
	}

	public String getMetaUrl() {
		return metaUrl;
	}

}
