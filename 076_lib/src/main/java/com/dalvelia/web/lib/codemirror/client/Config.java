package com.dalvelia.web.lib.codemirror.client;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * The options a CodeMirror editor is created with.
 */
public class Config extends JavaScriptObject {

	protected Config() {
	}

	/**
	 * A fresh set of options: line numbers on, read-only off.
	 */
	public static native Config getDefault() /*-{
		return { lineNumbers : true, readOnly : false };
	}-*/;

	public final native void setOption(String name, String value) /*-{
		this[name] = value;
	}-*/;

	public final native void setOption(String name, boolean value) /*-{
		this[name] = value;
	}-*/;
}
