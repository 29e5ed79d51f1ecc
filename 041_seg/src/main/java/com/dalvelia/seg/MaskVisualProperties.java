/*
 * Holds one mask's display settings: alpha, red, green, blue, fill style, an enabled flag and a
 * cached position on a color ramp. Every constructor delegates to the six-argument one, so the
 * field initializers are always overwritten, except colorPos, which starts at -1 to mean not yet
 * computed.
 */
package com.dalvelia.seg;

import java.awt.Color;

public class MaskVisualProperties {

	public enum Style {
		Filled, Outline, FilledOutline
	}

	protected float alpha = .5f;
	protected int red = 0xff;
	protected int green = 0;
	protected int blue = 0;

	protected Style style;

	protected boolean enabled;
	private float colorPos = -1f;

	/**
	 * Black, Filled and enabled.
	 */
	public MaskVisualProperties() {
		this(0.0f, 0, 0, 0);
		// default fully transparent
	}

	/**
	 * Sets all three channels to -1, with Filled style, enabled.
	 */
	public MaskVisualProperties(float alpha) {
		this(alpha, -1, -1, -1, Style.Filled, true);
	}

	public MaskVisualProperties(float alpha, int red, int green, int blue) {
		this(alpha, red, green, blue, Style.Filled, true);
	}

	/**
	 * Unpacks 0xRRGGBB; 0x00ff80 gives red 0, green 255, blue 128.
	 */
	public MaskVisualProperties(float alpha, int rgb, boolean enabled) {
		this(alpha, rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, Style.Filled, enabled);
	}

	public MaskVisualProperties(float alpha, int rgb, Style style, boolean enabled) {
		this(alpha, rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff, style, enabled);
	}

	public MaskVisualProperties(float alpha, int red, int green, int blue, Style style, boolean enabled) {
		this.alpha = alpha;
		this.red = red;
		this.green = green;
		this.blue = blue;

		this.style = style;
		this.enabled = enabled;
	}

	public float getAlpha() {
		return alpha;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public Style getStyle() {
		return style;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setARGB(float alpha, int red, int green, int blue) {
		this.alpha = alpha;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public float getColorPos() {
		return colorPos;
	}

	/**
	 * Returns the stored value so a caller can set it and use it in one expression.
	 */
	public float setColorPos(float colorPos) {
		return this.colorPos = colorPos;
	}

	/**
	 * Alpha is scaled to 0..255 and truncated, so 0.5 gives 127; Color requires each component to
	 * be in 0..255.
	 */
	public Color createColor() {
		return new Color(red, green, blue, (int)(alpha * 255f));
	}

	@Override
	public String toString() {
		// Packs the scaled alpha into the top byte ahead of RGB; the E or D prefix shows the
		// enabled flag.
		String argb = Integer.toHexString(
				(int)(alpha * 255f) << 24 |
				this.red << 16 |
				this.green << 8 |
				this.blue);

		return "[" + (enabled ? "E " : "D ") + argb + " " + style + "]";
	}

}
