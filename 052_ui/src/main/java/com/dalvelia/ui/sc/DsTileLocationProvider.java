/*
 * Gives the positions and sizes of display-set tiles on a canvas. Each child's tile bounds come
 * from the description of the widget two levels below that child, as fractions fromX, toX, fromY
 * and toY stored as strings. They are parsed on every call and scaled by the canvas width or
 * height. isFullCoverage tests whether a single child spans the whole canvas.
 */
package com.dalvelia.ui.sc;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;

import java.util.List;

public class DsTileLocationProvider implements ITileLocationProvider {

	protected List<? extends IWidget> children;
	
	/**
	 * True only when fromX is 0 or less, toX is 1 or more, and the same holds for Y; for example
	 * fromX 0 with toX 0.5 returns false.
	 */
	public static boolean isFullCoverage(IWidget child) {
		
		// Expects the child to have a first child that itself has a first child; otherwise the
		// get(0) calls throw.
		IWidget w = child.getChildren().get(0).getChildren().get(0);
		WidgetDescr descr = w.getDescr();
		
		if (Double.parseDouble((String) descr.get("fromX")) > 0) return false;
		if (Double.parseDouble((String) descr.get("toX")) < 1) return false;
		
		if (Double.parseDouble((String) descr.get("fromY")) > 0) return false;
		if (Double.parseDouble((String) descr.get("toY")) < 1) return false;
		
		return true;
	}
	
	public DsTileLocationProvider(List<? extends IWidget> children) {
		
		this.children = children;
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getTiles()
	 */
	public int getTiles() {
		// One tile per child widget, in list order, so idx in the getters below is a position in
		// this list.
		return children.size();
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getTileWidth(int, int)
	 */
	public double getTileWidth(int idx, int width) {

		IWidget w = children.get(idx).getChildren().get(0).getChildren().get(0);
		WidgetDescr descr = w.getDescr();
		
		double fromX = Double.parseDouble((String) descr.get("fromX"));
		double toX = Double.parseDouble((String) descr.get("toX"));
		
		// Example: fromX 0.25 and toX 0.75 at width 800 gives (0.75 - 0.25) * 800 = 400 pixels.
		return ((toX - fromX) * width);
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getTileHeight(int, int)
	 */
	public double getTileHeight(int idx, int height) {

		IWidget w = children.get(idx).getChildren().get(0).getChildren().get(0);
		WidgetDescr descr = w.getDescr();
		
		double fromY = Double.parseDouble((String) descr.get("fromY"));
		double toY = Double.parseDouble((String) descr.get("toY"));
		
		return ((toY - fromY) * height);
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getTileX(int, int)
	 */
	public double getTileX(int idx, int width) {
		
		IWidget w = children.get(idx).getChildren().get(0).getChildren().get(0);
		WidgetDescr descr = w.getDescr();
		
		double fromX = Double.parseDouble((String) descr.get("fromX"));
		
		// The left bound is the fraction times the width, so fromX 0.5 at width 800 starts at 400.
		return (fromX * width);
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getTileY(int, int)
	 */
	public double getTileY(int idx, int height) {
		
		IWidget w = children.get(idx).getChildren().get(0).getChildren().get(0);
		WidgetDescr descr = w.getDescr();
		
		double fromY = Double.parseDouble((String) descr.get("fromY"));
		
		return (fromY * height);
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#isDsLevel()
	 */
	public boolean isDsLevel() {
		
		return true;
	}

	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getDsNr()
	 */
	public int getDsNr() {
		
		// -1 marks this provider as generic, valid for all display sets rather than one.
		return -1;
	}
}
