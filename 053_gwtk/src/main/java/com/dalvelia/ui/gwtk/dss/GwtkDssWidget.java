/*
 * Container of data-set widgets that can show one data set in fullscreen. origChildren keeps every
 * added widget in order, while the inherited children list holds only the ones shown.
 * setFullscreenMode rebuilds children from origChildren. Screen capture and size are computed by
 * DsTileMerger over the shown children.
 */
package com.dalvelia.ui.gwtk.dss;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.IGwtkWidget;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;
import com.dalvelia.ui.gwtk.ds.GwtkDsWidget;
import com.dalvelia.ui.sc.DsTileMerger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GwtkDssWidget extends GwtkContainerWidget {

	/**
	 * Holds the full set of added widgets; fullscreen switching never changes it, only addWidget
	 * and removeWidget do.
	 */
	protected List<IGwtkWidget> origChildren = new ArrayList<IGwtkWidget>();

	public GwtkDssWidget(WidgetDescr descr) {
		super(descr, 3L);
	}

	public void addWidget(IWidget widget) {
		super.addWidget((IGwtkWidget) widget);
		origChildren.add((IGwtkWidget) widget);
	}

	public void removeWidget(IWidget widget) {
		super.removeWidget(widget);
		origChildren.remove(widget);
	}

	public Map<String, Object> screenCapture(Map<String, Object> params) {
		return new DsTileMerger().merge(params, children);
	}

	/**
	 * -1 means no data set is in fullscreen.
	 */
	protected int currFullScreenDsNr = -1;

	/**
	 * E.g. with data set 2 in fullscreen, a call with dsNr 5 turns fullscreen off on data set 2
	 * and refills children from origChildren, then keeps only the widgets whose getDsNr is 5; dsNr
	 * -1 leaves the full list. Every child must be a GwtkDsWidget, or the casts fail.
	 */
	public void setFullscreenMode(int dsNr, int ibxNr) {
		//if we had a fullscreen of different dsNr, we now restore all its children
		if (currFullScreenDsNr != -1 && currFullScreenDsNr != dsNr) {
			for (int i = 0; i < children.size(); i++) {
				GwtkDsWidget dsWig = (GwtkDsWidget) children.get(i);
				if (dsWig.getDsNr() == currFullScreenDsNr) {
					dsWig.setFullscreenMode(ibxNr, false);
				}
			}
			children.clear();
			for (int i = 0; i < origChildren.size(); i++) {
				IGwtkWidget dsWig = origChildren.get(i);
				children.add(dsWig);
			}
		}

		if (dsNr != -1) {
			children.clear();
			for (int i = 0; i < origChildren.size(); i++) {
				GwtkDsWidget dsWig = (GwtkDsWidget) origChildren.get(i);
				if (dsWig.getDsNr() == dsNr) {
					dsWig.setFullscreenMode(ibxNr, true);
					children.add(dsWig);
				}
			}
		}
		currFullScreenDsNr = dsNr;
	}

	public void visibleRenderers(List<String> renPaths) {
		for (int i = 0; i < children.size(); i++) {
			IWidget child = children.get(i);
			if (child instanceof GwtkDsWidget) {
				((GwtkDsWidget) child).visibleRenderers(renPaths);
			}
		}
	}

	@Override
	public int[] determineSize() {
		return new DsTileMerger().determineSize(children);
	}
}
