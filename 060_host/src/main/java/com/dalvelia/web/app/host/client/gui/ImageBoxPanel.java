/*
 * Absolute panel that arranges rendition displays in an hDim by vDim grid and serves as the top
 * overlay plane holding overlays by key. setLayout must parse a grid layout before any display is
 * added or resized, since the cell size divides by both dimensions. Adding a display sizes it and
 * places it in its cell; notifyResize repeats that for every display when the panel resizes and
 * reapplies the context menu.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImageBoxPanel extends AbsolutePanel implements ITopOverlayPlane {

	protected JSONObject contextMenu;
	
	/**
	 * Stored and returned by the getters only; nothing here uses them for layout.
	 */
	double fromX;
	double fromY;
	double toX;
	double toY;
	
	protected int vDim;
	protected int hDim;
	/**
	 * When true, displays fill their whole cell; otherwise they are scaled by their own scale
	 * factor on both axes and centred.
	 */
	protected boolean doResizing;

    public ImageBoxPanel(double fromX, double fromY, double toX, double toY, boolean doResizing) {
        setStylePrimaryName("ibx-pan");
        this.doResizing = doResizing;
        setPos(fromX, fromY, toX, toY);
    }

    public void setPos(double fromX, double fromY, double toX, double toY) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
    }

    public void notifyResize() {
        for (int i = 0; i < getWidgetCount(); i++) {
            Widget w = getWidget(i);
            if (w instanceof IDisplay) {
                resizeRenDis((IDisplay) w, false);
                ((IDisplay) w).setContextMenu(contextMenu);
            }
        }
    }

    /**
     * Parses grid.HxV with H as columns: grid.3x2 gives hDim 3 and vDim 2. Other layout strings
     * leave both dimensions unchanged.
     */
    public void setLayout(final String layout) {
        if (layout.startsWith("grid.")) {
            int f = "grid.".length();
            int sep = layout.indexOf('x', f);
            String hor = layout.substring(f, sep);
            String ver = layout.substring(sep + 1);
            vDim = Integer.parseInt(ver);
            hDim = Integer.parseInt(hor);
        }
    }

    protected boolean updateRepresentSet = false;

    /**
     * Displays are positioned through resizeRenDis and the first one gets update-represent set;
     * other widgets are added normally.
     */
    @Override
    public void add(final Widget w) {
        if (w instanceof IDisplay) {
            resizeRenDis((IDisplay) w, true);
            ((IDisplay) w).setUpdateRepresent(!updateRepresentSet);
            updateRepresentSet = true;
        } else {
            super.add(w);
        }
    }

    protected void resetUpdateRepresent() {
        updateRepresentSet = false;
        Iterator<Widget> itr = getChildren().iterator();
        while (itr.hasNext()) {
            Widget w = itr.next();
            if (w instanceof IDisplay) {
                ((IDisplay) w).setUpdateRepresent(!updateRepresentSet);
                updateRepresentSet = true;
            }
        }
    }

    /**
     * For a 900x600 panel in grid.3x2, cells are 300x300 and tile 4 lands at (300, 300); indices
     * past the last cell are clamped to it. Without resizing, scale 0.5 and a 400x300 image give a
     * 200x150 display offset by (50, 75) inside its cell.
     */
    private void resizeRenDis(final IDisplay rd, final boolean add) {
        rDi = rd;
        int idx = rd.getTileIndex();
        idx = Math.min(idx, hDim * vDim - 1);
        int spaceWidth = getOffsetWidth() / hDim;
        int spaceHeight = getOffsetHeight() / vDim;
        int left = (idx % hDim) * spaceWidth;
        int top = (idx / hDim) * spaceHeight;

        rd.setTotalSize(spaceWidth, spaceHeight);
        if (doResizing) {
            rd.setPixelSize(spaceWidth, spaceHeight);
        } else {
            int imgWidth = rd.getOriginalWidth();
            int imgHeight = rd.getOriginalHeight();
            double fac = rd.getScaleFactor();
            if (fac != 0) {
                int baseLeft = (int) ((spaceWidth - fac * imgWidth) * 0.5);
                int baseTop = (int) ((spaceHeight - fac * imgHeight) * 0.5);
                rd.setPixelSize((int) (fac * imgWidth), (int) (fac * imgHeight));
                rd.setBaseOffsets(baseLeft, baseTop);
                rd.resizeOverlays();
            }
        }
        rd.setOffsets(left, top);
        if (add) {
            // Inserted at child index 0, before widgets already present; the position is read back
            // from the display after setOffsets.
            super.insert((Widget) rd, rd.getOffLeft(), rd.getOffTop(), 0);
        } else {
            super.setWidgetPosition((Widget) rd, rd.getOffLeft(), rd.getOffTop());
        }
    }

    protected IDisplay rDi;

    @Override
    public void imgArrived() {
    }


    /**
     * A null string keeps the previous menu.
     */
    public void setContextMenu( final String contextMenuString ) {
    	if( contextMenuString == null ) return;
		contextMenu = JSONParser.parseStrict( contextMenuString ).isObject();
    }
    
    public int getVDim() {
    	return vDim;
    }

    public int getHDim() {
        return hDim;
    }

    public double getFromX() {
        return fromX;
    }

    public double getFromY() {
        return fromY;
    }

    public double getToX() {
        return toX;
    }

    public double getToY() {
        return toY;
    }

	/**
	 * Map needed for faster access to IOverlays for overlay specific events (e.g. dragging webcam).
	 */
	protected Map<String,IOverlay> overlays = new HashMap<>();

	@Override
	public int getPageWidth() {
		return getOffsetWidth();
	}

	@Override
	public int getPageHeight() {
		return getOffsetHeight();
	}

	@Override
	public Map<String, IOverlay> getOverlays() {
		return overlays;
	}

	/**
	 * Detaches every widget of every overlay before emptying the map.
	 */
	public void cleanUpOverlays() {
		for( final Iterator<IOverlay> oItr = overlays.values().iterator(); oItr.hasNext(); ) {
			Widget[] wigs = oItr.next().getWidgets();
			for( int w = 0; w < wigs.length; w++ ) {
				wigs[w].removeFromParent(); // TODO own method in overlays?
			}
		}
		overlays.clear();
	}

	@Override
	public AbsolutePanel getPanel() {
		return this;
	}

	/**
	 * Sums each ancestor's left offset up to this panel: a widget at 10 inside a child panel at 40
	 * yields 50. Each ancestor must be an AbsolutePanel and the widget must lie inside this panel.
	 */
	@Override
	public int computeLeft( Widget wig ) {
		int left = 0;
		while( wig != this ) {
			left += ((AbsolutePanel)wig.getParent()).getWidgetLeft(wig);
			wig = wig.getParent();
		}
		return left;
	}

	/**
	 * Same walk as computeLeft, summing top offsets.
	 */
	@Override
	public int computeTop( Widget wig ) {
		int top = 0;
		while( wig != this ) {
			top += ((AbsolutePanel)wig.getParent()).getWidgetTop(wig);
			wig = wig.getParent();
		}
		return top;
	}

}
