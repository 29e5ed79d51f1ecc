package com.dalvelia.web.app.host.client.wigs;

/**
 * Mark interface for HostPage wig.
 */
public interface IHPWidget
{
	/**
	 * Identifier used to match a serialized widget against an existing one.
	 */
	public String getWigUid();
}
