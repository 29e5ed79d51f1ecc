package com.dalvelia.icons;

public class IconsAccess {

	protected static final IIconsCache icons = new IconsCache();

	public static IIconsCache getIcons() {
		return icons;
	}
}
