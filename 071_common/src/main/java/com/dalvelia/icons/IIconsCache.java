package com.dalvelia.icons;

/**
 * SVG icons from resources, rendered once and handed out as data URLs.
 */
public interface IIconsCache {

	/**
	 * @param loader the class loader that holds the icon
	 * @param path the resource path of the SVG icon, e.g. "icons/btnPresets.svg"
	 * @param format the image format of the data URL, e.g. "png"
	 * @return the icon as data URL, null when it can not be read
	 */
	public String getEnabledAsString(ClassLoader loader, String path, String format);

	/**
	 * The same as {@link #getEnabledAsString(ClassLoader, String, String)}, highlighted for a pointer
	 * over it.
	 */
	public String getHoverAsString(ClassLoader loader, String path, String format);
}
