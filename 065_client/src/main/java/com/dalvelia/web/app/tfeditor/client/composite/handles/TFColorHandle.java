package com.dalvelia.web.app.tfeditor.client.composite.handles;

import java.util.List;

public class TFColorHandle extends TFHandle<TFColorHandle>{

	/** Packed as 0xRRGGBB. */
	protected int color;

	public static int toColor(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	public static int getRed(int color) {
		return (color >> 16) & 0xff;
	}

	public static int getGreen(int color) {
		return (color >> 8) & 0xff;
	}

	public static int getBlue(int color) {
		return color & 0xff;
	}

	/**
	 * Two hex digits per channel, e.g. 15, 15, 15 gives "#0f0f0f".
	 */
	public static String toColorString(int r, int g, int b) {
		return "#" + hex(r) + hex(g) + hex(b);
	}

	public static String toColorString(int color) {
		return toColorString(getRed(color), getGreen(color), getBlue(color));
	}

	private static String hex(int c) {
		return (c >= 0 && c < 16 ? "0" : "") + Integer.toHexString(c);
	}

	/**
	 * Adds the handle to the list before setting its position so the sort in setRelPos places it
	 * among its neighbours.
	 */
	public static TFColorHandle create(double relPos, List<TFColorHandle> my_colors, int r, int g, int b){
		TFColorHandle retVal = new TFColorHandle(my_colors, toColor(r, g, b));
		my_colors.add(retVal);
		retVal.setRelPos(relPos);
		return retVal;
	}

	public TFColorHandle(List<TFColorHandle> my_colors, int color){
		super(my_colors);
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public String getColorString() {
		return toColorString(color);
	}

	public int getRed() {
		return getRed(color);
	}

	public int getGreen() {
		return getGreen(color);
	}

	public int getBlue() {
		return getBlue(color);
	}

	public void setRed(int r) {
		color = toColor(r, getGreen(), getBlue());
	}

	public void setGreen(int g) {
		color = toColor(getRed(), g, getBlue());
	}

	public void setBlue(int b) {
		color = toColor(getRed(), getGreen(), b);
	}

}
