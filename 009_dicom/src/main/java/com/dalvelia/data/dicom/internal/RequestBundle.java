/*
 * Holds one study UID, one series UID and the instance UIDs grouped under them, as produced by
 * RequestBundler.
 */
package com.dalvelia.data.dicom.internal;

public class RequestBundle
{
	public          String              styUid;

	public          String              serUid;

	public          String[]            insUids;

	public RequestBundle(String styUid, String serUid, String[] insUids)
	{
		this.styUid  = styUid;
		this.serUid  = serUid;
		this.insUids = insUids;
	}
};
