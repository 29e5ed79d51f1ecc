package com.dalvelia.common.icons;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;

import java.io.IOException;
import java.util.Map;

/**
 * Finds icons by name "&lt;prefix&gt;.&lt;icon&gt;" in the icon sources of the extension point
 * {@value #ExtPt} (attributes "class" and "prefix").
 */
public class IconProvider {

	protected static final String ExtPt = "com.dalvelia.common.icons.IconSource";

	public static class IconResource {
		public final String mimeType;
		public final byte[] img;

		public IconResource(String mimeType, byte[] img) {
			this.mimeType = mimeType;
			this.img = img;
		}
	}

	protected static final IconProvider instance = new IconProvider();

	public static IconProvider getInstance() {
		return instance;
	}

	protected Map<String, IconSource> sources;

	protected synchronized Map<String, IconSource> getSources() {
		if (sources == null) {
			sources = OSGIFactory.createExtensionsMap(ExtPt, new IOSGIHandler<String, IconSource>() {
				public IconSource createRuntime(OSGIAccess access) {
					return (IconSource) access.createExecutable("class");
				}

				public String getKey(OSGIAccess access) {
					return access.getAttribute("prefix");
				}
			});
		}
		return sources;
	}

	/**
	 * @param mimeType the type wanted, null for the type the icon is stored in
	 * @param width the width wanted, -1 for the stored one
	 * @param height the height wanted, -1 for the stored one
	 * @return the icon, null when there is none of that name
	 */
	public IconResource getIcon(String name, String mimeType, int width, int height, Map<String, String> commands) throws IOException {
		int dot = name.indexOf('.');
		if (dot < 0) {
			return null;
		}
		IconSource source = getSources().get(name.substring(0, dot));
		if (source == null) {
			return null;
		}
		return source.getIcon(name.substring(dot + 1), mimeType, width, height);
	}

	/**
	 * @return the ImageIO format of the mime type, e.g. "jpg" for "image/jpeg" (and for null)
	 */
	public static String mapMimeType(String mimeType) {
		if (mimeType == null || "image/jpeg".equals(mimeType) || "image/jpg".equals(mimeType)) {
			return "jpg";
		}
		return mimeType.substring(mimeType.indexOf('/') + 1);
	}
}
