package com.dalvelia.web.lib.shared.client.comm;

/**
 * Receives in the viewer the commands its plugin frames post (see MsgPlugin2Host).
 */
public class MsgHost2Plugin {

	protected static FrameMessageHandler handler;

	public static void connect() {
		if (handler != null)
			return;
		handler = new FrameMessageHandler(MsgPlugin2Host.Host);
		listen(handler, true);
	}

	/**
	 * Has no effect before connect.
	 */
	public static void registerMessageHandler(String cmd, IFrameCmdHandler han) {
		if (handler != null)
			handler.registerCmd(cmd, han);
	}

	/**
	 * @param fromFrames only messages posted from frames inside this window are handled (a plugin's
	 *            GWT code posts from the script frame inside the plugin's page)
	 */
	static native void listen(FrameMessageHandler han, boolean fromFrames) /*-{
		$wnd.addEventListener("message", function(e) {
			var w = e.source;
			while (fromFrames && w && w.parent !== w && w.parent !== $wnd)
				w = w.parent;
			if (fromFrames && (!w || w.parent !== $wnd))
				return;
			if (typeof e.data == "string")
				han.@com.dalvelia.web.lib.shared.client.comm.FrameMessageHandler::handleMessage(Ljava/lang/String;)(e.data);
		}, false);
	}-*/;
}
