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
		listen(handler);
	}

	/**
	 * Has no effect before connect.
	 */
	public static void registerMessageHandler(String cmd, IFrameCmdHandler han) {
		if (handler != null)
			handler.registerCmd(cmd, han);
	}

	static native void listen(FrameMessageHandler han) /*-{
		$wnd.addEventListener("message", function(e) {
			if (typeof e.data == "string")
				han.@com.dalvelia.web.lib.shared.client.comm.FrameMessageHandler::handleMessage(Ljava/lang/String;)(e.data);
		}, false);
	}-*/;
}
