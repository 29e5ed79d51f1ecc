/*
 * One query parameter; QidoRequest sends only the visible ones, as tag=value.
 */
package com.dalvelia.web.app.dcm.client.query.qido;

public interface IQidoParam {
	public boolean isVisible();
	public String getTag();
	public String getValue();
}
