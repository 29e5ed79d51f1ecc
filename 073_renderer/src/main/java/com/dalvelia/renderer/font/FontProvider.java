package com.dalvelia.renderer.font;

import java.awt.Font;

/**
 * The font of all text drawn into renditions.
 */
public class FontProvider {

	protected static final FontProvider instance = new FontProvider();

	public static FontProvider getInstance() {
		return instance;
	}

	protected Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	public Font getFont() {
		return font;
	}

	public Font derive(int style, float size) {
		return font.deriveFont(style, size);
	}
}
