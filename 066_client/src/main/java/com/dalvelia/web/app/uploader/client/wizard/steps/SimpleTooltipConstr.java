package com.dalvelia.web.app.uploader.client.wizard.steps;

import com.dalvelia.web.app.uploader.client.ITooltipConstr;

/**
 * Constructs simple tooltips
 *
 */
public class SimpleTooltipConstr implements ITooltipConstr {
	/**
	 * Default x offset position of the tooltip
	 * @see #SimpleTooltipConstr(String, int, int, String, String)
	 */
	private static final int OffsetX = 15;
	/**
	 * Default y offset position of the tooltip
	 * @see #SimpleTooltipConstr(String, int, int, String, String)
	 */
	private static final int OffsetY = 40;
	/**
	 * HTML content for every tooltip created; changeText affects only tooltips created afterwards.
	 */
	protected String text;
	/**
	 * X offset position of the tooltip
	 * @see #SimpleTooltipConstr(String, int, int, String, String)
	 */
	protected int offX;
	/**
	 * Y offset position of the tooltip
	 * @see #SimpleTooltipConstr(String, int, int, String, String)
	 */
	protected int offY;
	/**
	 * Style to use when shown 
	 */
	protected String styleShow;
	/**
	 * Style to use when hidden 
	 */
	protected String styleHide;
	/**
	 * Constructs a tooltip with default offsets and styles
	 * @param text Html content of the tip
	 */
	public SimpleTooltipConstr(String text) {
		// Defaults place the tip 15 pixels right of and 40 pixels below the anchor; null styles
		// keep the Tooltip styles.
		this(text, OffsetX, OffsetY, null, null);
	}
	/**
	 * Constructs a tooltip with given offsets and/or styles
	 * @param text Html content of the tip
	 * @param offX Initial offset of the tip's position to the cursor
	 * @param offY Initial offset of the tip's position to the cursor
	 * @param styleShow Style when shown
	 * @param styleHide Style when hidden
	 */
	public SimpleTooltipConstr(String text, int offX, int offY, String styleShow, String styleHide) {
		this.text = text;
		this.offX = offX;
		this.offY = offY;
		this.styleShow = styleShow;
		this.styleHide = styleHide;
	}
	/**
	 * @see ITooltipConstr#createTooltip
	 */
	public SimpleTooltip createTooltip(int left, int top) {
		// A new tooltip is built and shown on each call, using the current text and offsets.
		return new SimpleTooltip(left, top, offX, offY, styleShow, styleHide, text);
	}
	/**
	 * Resets text of the tooltip
	 * @param text Html to be put in the tip
	 */
	public void changeText(String text) {
		this.text = text;
	}
}
