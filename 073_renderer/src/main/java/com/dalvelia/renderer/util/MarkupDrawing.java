package com.dalvelia.renderer.util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

/**
 * Draws lines of text readable on any image: white with a dark outline.
 */
public class MarkupDrawing {

	/**
	 * @param x left end of the lines, right end when alignRight
	 * @param y base line of the first line
	 * @param bottomUp the lines go upwards from y
	 * @param lang language of the text, null for the default
	 */
	public static void paint(Graphics2D gc, List<String> lines, int x, int y, boolean alignRight, boolean bottomUp,
			String lang) {
		Object aa = gc.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		gc.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontMetrics fm = gc.getFontMetrics();
		int step = fm.getHeight() * (bottomUp ? -1 : 1);
		Color col = gc.getColor();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line == null) {
				continue;
			}
			int lx = alignRight ? x - fm.stringWidth(line) : x;
			int ly = y + i * step;
			gc.setColor(Color.black);
			gc.drawString(line, lx - 1, ly);
			gc.drawString(line, lx + 1, ly);
			gc.drawString(line, lx, ly - 1);
			gc.drawString(line, lx, ly + 1);
			gc.setColor(Color.white);
			gc.drawString(line, lx, ly);
		}
		gc.setColor(col);
		if (aa != null) {
			gc.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa);
		}
	}
}
