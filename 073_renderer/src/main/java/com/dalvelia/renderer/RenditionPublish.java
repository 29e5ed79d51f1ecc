package com.dalvelia.renderer;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.util.Arrays;

/**
 * Hands rendered data to the rendition cache of the session ("servlet.rendition") and returns the
 * url the client loads it from.
 */
public class RenditionPublish {

	protected static final int eventAnnounceRendition = EventManager.getEventId("anounceRendition");

	public enum Type {
		Jpeg("image/jpeg"), Png("image/png"), Mp4("video/mp4"), Text("text/plain");

		protected final String contentType;

		Type(String contentType) {
			this.contentType = contentType;
		}

		public String getContentType() {
			return contentType;
		}
	}

	public static String publish(EventManager man, byte[] data, int length) {
		return publish(man, data, length, Type.Jpeg);
	}

	/**
	 * @return url of the data, null when no rendition cache takes it
	 */
	public static String publish(EventManager man, byte[] data, int length, Type type) {
		IEvent e = man.createEvent(eventAnnounceRendition);
		e.setPayload(new Object[] { Arrays.copyOf(data, length), type.getContentType() });
		e.setDestination(null, "servlet.rendition");
		IResultInfo res = e.sendSync();
		Object rId = res != null ? res.get("rId") : null;
		if (rId == null) {
			return null;
		}
		return "/va/cmd/rendition?sId=" + man.getSessionId() + "&rId=" + rId;
	}
}
