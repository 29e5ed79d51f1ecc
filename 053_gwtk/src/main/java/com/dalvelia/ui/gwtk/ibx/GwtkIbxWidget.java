/*
 * Container for a grid of image-box tiles. The constructor reads the grid size from the "layout"
 * string and the original bounds from the descriptor. origChildren holds every tile while children
 * holds the ones shown, and setFullscreenMode swaps between a single tile with full bounds under a
 * "grid.1x1" layout and the saved grid. start and finish pair navigation handler activation with
 * renderer cleanup, and unregister clears the channel's index lookup in the root's CommonSync.
 */
package com.dalvelia.ui.gwtk.ibx;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.IIbxWidget;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.GwtkGuiRoot;
import com.dalvelia.ui.gwtk.IGwtkWidget;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;
import com.dalvelia.ui.gwtk.sync.CommonSync;
import com.dalvelia.ui.gwtk.tile.GwtkIbxTileWidget;
import com.dalvelia.ui.navi.NavigationHandler;
import com.dalvelia.ui.sc.IbxTileMerger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GwtkIbxWidget extends GwtkContainerWidget implements IIbxWidget {

	protected NavigationHandler naviHan;
	protected List<? extends IRenderer> allRenderers;
	protected List<IGwtkWidget> origChildren = new ArrayList<IGwtkWidget>();
	/**
	 * Grid rows (vDi) and columns (hDi); both stay 1 when the layout is not a grid.
	 */
	protected int vDi = 1;
	protected int hDi = 1;
	/**
	 * Original bounds, kept so that leaving fullscreen can write them back into the descriptor.
	 */
	protected String fromX, toX, fromY, toY;

	public GwtkIbxWidget(WidgetDescr desc) {
		super(desc);

		allRenderers = (List<? extends IRenderer>) desc.get("renderers");
		naviHan = (NavigationHandler) desc.get("naviHan");
		readLayout((String) desc.get("layout"));
		fromX = (String) desc.get("fromX");
		toX = (String) desc.get("toX");
		fromY = (String) desc.get("fromY");
		toY = (String) desc.get("toY");
	}

	/**
	 * E.g. "grid.3x2": f is 5 and sep is 6, so hDi becomes 3 and vDi becomes 2. A null layout
	 * throws NullPointerException, and a grid layout without an 'x' makes substring throw.
	 */
	public void readLayout(String layout) {
		if (layout.startsWith("grid.")) {
			int f = ("grid.").length();
			int sep = layout.indexOf('x', f);
			String hor = layout.substring(f, sep);
			String ver = layout.substring(sep + 1);
			vDi = Integer.parseInt(ver);
			hDi = Integer.parseInt(hor);
		}
	}

	public void addWidget(IWidget widget) {
		super.addWidget((IGwtkWidget) widget);
		origChildren.add((IGwtkWidget) widget);
	}

	public void removeWidget(IWidget widget) {
		super.removeWidget(widget);
		origChildren.remove(widget);
	}

	public void setAllRenderers(List<? extends IRenderer> allRenderer) {
		allRenderers = allRenderer;
	}

	public NavigationHandler getNaviHandler() {
		return naviHan;
	}

	public void start() {
		super.start();
		naviHan.activate();
	}

	public void finish() {
		// Unlike unregister, this loop expects allRenderers to be non-null.
		for (int i = 0; i < allRenderers.size(); i++) {
			allRenderers.get(i).finish();
		}
		super.finish();

		naviHan.deactivate();
	}

	public void unregister(IGuiRoot root) {
		if (allRenderers == null || allRenderers.isEmpty()) {
			return;
		}
		CommonSync commonSync = ((GwtkGuiRoot) root).getCommonSync();
		// The first renderer's channel is used for the whole list.
		String chan = allRenderers.get(0).getChannel();
		commonSync.clearIndexLookup(chan, allRenderers);
	}

	public Map<String, Object> screenCapture(Map<String, Object> params) {
		// Passes origChildren, so the merger gets every tile even while one is in fullscreen.
		return new IbxTileMerger().merge(params, descr, origChildren, naviHan);
	}

	/**
	 * 1-based number of the tile in fullscreen, or -1 for none.
	 */
	protected int currFullScreenIbxNr = -1;

	/**
	 * ibxNr is 1-based: e.g. in a grid.2x2, ibxNr 3 shows only origChildren[2] under layout
	 * grid.1x1, and a later call with -1 restores grid.2x2 and all four tiles. The bounds written
	 * depend only on isFullscreen.
	 */
	public void setFullscreenMode(int ibxNr, boolean isFullscreen) {
		if (isFullscreen) {
			descr.put("fromX", "0");
			descr.put("toX", "1");
			descr.put("fromY", "0");
			descr.put("toY", "1");
		} else {
			descr.put("fromX", fromX);
			descr.put("toX", toX);
			descr.put("fromY", fromY);
			descr.put("toY", toY);
		}

		//restore the other ibxs
		if (currFullScreenIbxNr != -1) {
			((GwtkIbxTileWidget) origChildren.get(currFullScreenIbxNr - 1)).setFullscreenMode(false);
			descr.put("layout", "grid." + hDi + "x" + vDi);
			children.clear();
			for (int i = 0; i < origChildren.size(); i++) {
				children.add(origChildren.get(i));
			}
		}
		//if yes, only show the selected ibx
		if (ibxNr != -1) {
			((GwtkIbxTileWidget) origChildren.get(ibxNr - 1)).setFullscreenMode(true);
			descr.put("layout", "grid.1x1");
			children.clear();
			children.add(origChildren.get(ibxNr - 1));
		}

		currFullScreenIbxNr = ibxNr;
	}

	public void visibleRenderers(List<String> renPaths) {
		for (int i = 0; i < children.size(); i++) {
			IWidget child = children.get(i);
			if(child instanceof GwtkIbxTileWidget) {
				((GwtkIbxTileWidget)child).visibleRenderers(renPaths);
			}
		}
	}

	@Override
	public int[] determineSize() {
		return new IbxTileMerger().determineSize(descr, children, naviHan);
	}
}
