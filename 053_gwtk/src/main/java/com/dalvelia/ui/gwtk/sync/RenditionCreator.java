/*
 * Packages one rendering pass into a Rendition. It takes the JSON metadata and optional base64
 * image from a RenderingContent, stamps the current time into performance overlays, and passes
 * both, plus the three update counters, to Rendition.set. The counters are fixed at construction,
 * so each instance describes one update.
 */
package com.dalvelia.ui.gwtk.sync;

import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.web.app.host.shared.Rendition;

import org.json.JSONArray;
import org.json.JSONObject;

public class RenditionCreator {

private int updateTicketPix, updateTicketMeta, updateIdx;
	
	private RenderingContent renContext;
	
	
	public RenditionCreator ( int updateTicketPix, int updateTicketMeta, int updateIdx, RenderingContent renContext ) {
		this.updateTicketPix = updateTicketPix;
		this.updateTicketMeta = updateTicketMeta;
		this.updateIdx = updateIdx;
		this.renContext = renContext;
	}
	
	public Rendition create () {
		JSONObject container = renContext.json;
		String base64encodedImage = renContext.jsonImg; 
		
		// With neither an image nor any JSON key there is nothing to send, and callers get null
		// instead of an empty Rendition.
		if ( base64encodedImage == null && container.length() == 0 ) {return null;}
		
		// The stamp is written into renContext.json itself before toString, so the serialized
		// metadata carries it.
		applyPerformanceTimestamp ( container );
		
		Rendition rendition = new Rendition();
		
		rendition.set ( updateTicketPix, updateTicketMeta, updateIdx, base64encodedImage, container.toString() );
		
		return rendition;
	}
	
	protected void applyPerformanceTimestamp ( JSONObject container ) {
		if ( ! container.has("perf") ) { return; }
		
		JSONArray ovls = container.getJSONArray ("ovls");
		
		for ( int i = 0; i < ovls.length(); i++ ) {
			JSONObject ovl = ovls.getJSONObject (i);
		
			if ( "markup.perf".equals ( ovl.getString("type") ) 
					&& ovl.has("cont") 
				) {
				JSONObject cont = ovl.getJSONObject ("cont");

				cont.put ( "fJ", System.currentTimeMillis() );
			}
		}
	}
}
