/*
 * Paints the whole wPx by hPx area blue, then writes white status text saying whether markers were
 * given; with markers, it fetches their entries over the full time range and prints them to
 * standard output.
 */
package com.dalvelia.renderer.tail.neuro.internal;

import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

import org.json.JSONObject;

public class NeuroTrendResampler {
	public static void resample(
		Graphics2D g,
		int wPx, 
		int hPx, 
		JSONObject renCnt,
		JSONObject renInf,
		Markers markers
	) {
		
		g.setColor(Color.blue);
		g.fillRect(0, 0, wPx, hPx);
		
		g.setColor(Color.white);
		g.setFont(new Font("Default", Font.BOLD, 40));		
		g.drawString("NeuroTrendRendererSwing", 20, 50);

		// A null markers object ends drawing after this notice.
		if(markers == null) {
			g.drawString("NO MARKERS", 20, 100); 
			return;
		}
		
		g.drawString("HAS MARKERS", 20, 100); 
		
		// Passing 0 and Long.MAX_VALUE requests entries for every time.
		JSONObject jsonMarkers = markers.getEntriesForNeuroTrendRenderer(
			0, Long.MAX_VALUE
		);
		
		System.out.println("jsonMarkers\n" + jsonMarkers);
		
	}
}
