package com.dalvelia.web.app.dcm.client;

import com.google.gwt.core.client.GWT;

/**
 * Holds the translatable texts of the upload page.
 */
public class CStoreMsgWrapper
{
	public static final CStoreMsg Msg = GWT.create( CStoreMsg.class );
}
