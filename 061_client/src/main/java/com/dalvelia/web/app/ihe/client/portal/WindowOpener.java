package com.dalvelia.web.app.ihe.client.portal;

public class WindowOpener
{
    /**
     * Returns the browser's window handle from the window.open call in the host page.
     */
    public static native Object openTab( String url, String name) /*-{
        return  $wnd.open( url, name );
}-*/;


}
