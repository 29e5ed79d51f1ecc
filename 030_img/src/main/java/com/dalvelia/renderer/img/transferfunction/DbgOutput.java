/*
 * Draws debug plots of alpha handle lists into a JPEG named after the current time in
 * milliseconds. dbg paints a white canvas with gray guides at values 0 and 1. It then draws the
 * two original lists as circles joined by smoothstep curves, red for previous and blue for next.
 * The two processed lists and the result are drawn as circles only. Any write failure is
 * swallowed.
 */
package com.dalvelia.renderer.img.transferfunction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;

public class DbgOutput {
	private static int wi = 1000;
	private static int hi = 500;

	public void dbg(JSONArray prevOrig, JSONArray nextOrig, JSONArray prevProc, JSONArray nextProc, JSONArray result) { 
		BufferedImage bi = new BufferedImage(wi+1000, hi+10, BufferedImage.TYPE_INT_RGB);
		Graphics2D gc = (Graphics2D)bi.getGraphics();
		// Flips the y axis and shifts the origin so position 0..1 maps to x 0..1000 and value 0..1
		// maps to y 0..500 pointing up, with a 5-pixel bottom margin.
		gc.setTransform(new AffineTransform(1, 0, 0, -1, wi/2,hi+5));
		gc.setBackground(Color.white);
		// Given in flipped user space, so it covers the whole 2000 by 510 image.
		gc.fillRect(-wi/2, -5, wi+1000, hi+10);
		gc.setColor(Color.gray);
		gc.drawLine(0,  0, wi, 0);
		gc.drawLine(0,  hi, wi, hi);
		gc.setColor(Color.red);
		dbgOrig(gc, prevOrig);
		gc.setColor(Color.blue);
		dbgOrig(gc, nextOrig);
		gc.setColor(Color.red.brighter());
		dbgProc(gc, prevProc);
		gc.setColor(Color.blue.brighter());
		dbgProc(gc, nextProc);
		gc.setColor(Color.black);
		dbgProc(gc, result);
		try {
			ImageIO.write(bi, "jpg", new File("D:\\tmp\\dbg\\"+System.currentTimeMillis()+".jpg"));
		} catch (Throwable e) {
			//Do nothing, this is only for debugging
		}
	}
	private void dbgOrig(Graphics2D gc, JSONArray arr) {
		for (int i = 0; i < arr.length(); i++) {
			int x = (int)(arr.getJSONArray(i).getDouble(0)*wi);
			int y = (int)(arr.getJSONArray(i).getDouble(1)*hi);
			gc.drawOval(x-2, y-2, 4, 4);
		}
		for (int i = 0; i < arr.length()-1; i++) {
			JSONArray f = arr.getJSONArray(i);
			JSONArray t = arr.getJSONArray(i+1);
			double fX = f.getDouble(0);
			double fY = f.getDouble(1);
			double tX = t.getDouble(0);
			double tY = t.getDouble(1);
			double dY = tY-fY;
			int fXi = (int)(fX*wi);
			int fYi = (int)(fY*hi);
			int tXi = (int)(tX*wi);
			int dXi = tXi-fXi;
			int lastY = fYi;
			// Steps one pixel column at a time; e.g. handles (0.2,0.1) and (0.4,0.5) give 200
			// columns, and at p=100 the smoothstep of 0.5 puts y at 50+100=150.
			for (int p = 0; p < dXi; p++) {
				double fac = p/(double)dXi;
				fac = AlphaBlendingIterator.smooth(fac);
				int delta = (int)(dY*fac*hi);
				gc.drawLine(fXi+p, lastY, fXi+p+1, fYi+delta);
				lastY = fYi+delta;
			}
		}
		
	}
	private void dbgProc(Graphics2D gc, JSONArray arr) {
		for (int i = 0; i < arr.length(); i++) {
			int x = (int)(arr.getJSONArray(i).getDouble(0)*wi);
			int y = (int)(arr.getJSONArray(i).getDouble(1)*hi);
			gc.drawOval(x-2, y-2, 4, 4);
		}
	}
	
}
