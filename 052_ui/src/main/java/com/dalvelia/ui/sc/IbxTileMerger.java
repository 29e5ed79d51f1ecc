/*
 * Produces a screen capture for a grid of image-box tiles. merge first binds each tile widget to
 * its renderer through the navigation handler's index lookup. It then captures the single tile
 * named by a "tile.N" scope, or merges all tiles through SecondaryCaptureMerger, or captures the
 * only tile directly. The merged layout comes from an IbxTileLocationProvider built from the
 * container description and the handler's display-set number.
 */
package com.dalvelia.ui.sc;

import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.ui.IIbxTileWidget;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.navi.NavigationHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IbxTileMerger {

	@SuppressWarnings("unchecked")
	public Map<String, Object> merge(Map<String, Object> params, WidgetDescr descr, List<? extends IWidget> children, NavigationHandler naviHan) {
		
		Iterator<Map.Entry<IRenderer, Integer>> itrNavi = naviHan.getDsIndexLookup().entrySet().iterator();
		
		while (itrNavi.hasNext()) {
		
			// Each lookup value is the position of the tile widget in children that shows that
			// renderer.
			Map.Entry<IRenderer, Integer> entry = itrNavi.next();
			((IIbxTileWidget) children.get(entry.getValue())).setRenderer((IUpstream) entry.getKey());
		}
		
		String scope = (String) params.get("scope");
		if (scope.contains("tile.")) {
			
			int idxFrom = scope.indexOf("tile.") + "tile.".length();
			String tileNrStr = scope.substring(idxFrom);
			
			// N is 1-based and clamped to the tile count: "tile.5" with 3 tiles gives index 2,
			// while "tile.0" gives -1 and is rejected below.
			int tileNr = Math.min(Integer.parseInt(tileNrStr), children.size()) - 1;
			if (tileNr < 0 || tileNr >= children.size()) {
				
				String sessionId = EventManager.getInstance().getSessionId();
				System.out.println("{" + sessionId + "} SC: Error trying to access invalid TILE index=[" + tileNr + "] tile count=[" + children.size() + "]");
				return null;
			}
			return (children.get(tileNr).screenCapture(params));
		}
		else {
			if (children.size() > 1) {
			
				String sessionId = EventManager.getInstance().getSessionId();
				
				System.out.println("{" + sessionId + "} SC: Merging TILES, scope=[" + scope + "] tile count=[" + children.size() + "]");
				return SecondaryCaptureMerger.mergeDisplay(params, 
					new IbxTileLocationProvider(descr, naviHan.getDsNr()), 
					children);
			}
			
			// No tile scope and a single tile: it is captured as is, without merging.
			return children.get(0).screenCapture(params);
		}
	}
	
	/**
	 * Determines the size of the merged capture of the given tiles
	 * 
	 * @param children list of available tile widgets
	 */
	public int[] determineSize(WidgetDescr descr, List<? extends IWidget> children, NavigationHandler naviHan) {
		
		return SecondaryCaptureMerger.determineSize(new IbxTileLocationProvider(descr, naviHan.getDsNr()), children);
	}
}
