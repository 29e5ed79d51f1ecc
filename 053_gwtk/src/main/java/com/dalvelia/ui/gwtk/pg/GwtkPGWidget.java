/*
 * Container widget that, on start, registers event mappers for each display set found in its
 * second child, and passes fullscreen, visibility and screen-capture calls on to its children.
 * start reads the channel, link, update and sync arrays from the description. For each display set
 * it creates a front and a back LinkedDSMapper and a SyncedDSMapper and registers them with the
 * EventManager. unregister, which finish also calls, removes them again. The mappers list is the
 * shared state that lets a restart or finish undo earlier registrations.
 */
package com.dalvelia.ui.gwtk.pg;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.renderer.links.Linked;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.LinkedDSMapper;
import com.dalvelia.ui.SyncedDSMapper;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;
import com.dalvelia.ui.gwtk.dss.GwtkDssWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GwtkPGWidget extends GwtkContainerWidget {
	/**
	 * Every mapper registered by start, kept so unregister can remove exactly those handlers.
	 */
	protected List<IEventHandlerProvider<IEventHandler>> mappers = new ArrayList<IEventHandlerProvider<IEventHandler>>();
	
	public GwtkPGWidget(WidgetDescr descr) {
		super(descr, 0l);
	}

	public void start() {
		// Removes mappers from any earlier start, so calling start twice does not register the
		// handlers twice.
		unregister();
		EventManager man = EventManager.getInstance();
		String chan = (String)descr.get("chan");
		Linked[] links = (Linked[])descr.get("linked");
		int[][] updates = (int[][])descr.get("update");
		int[] eventsU = new int[] {EventManager.getEventId("rendererDirty")};
		// Child 1 is taken as the container of display-set widgets; each of its children holds its
		// number as a string id.
		IWidget dss = (IWidget)getChildren().get(1);
		int max = Math.min(dss.getChildren().size(), links.length);
		for (int i = 0; i < max; i++) {
			String dsNrString = (String)((IWidget)dss.getChildren().get(i)).getDescr().get("id");
			int dsNr = Integer.parseInt(dsNrString);
			// The id is 1-based while the arrays are 0-based, so display set 3 uses links[2] and
			// updates[2]; an id above the array length throws.
			LinkedDSMapper mapper = LinkedDSMapper.createMapper(dsNr, links[dsNr - 1], eventsU, updates[dsNr - 1], ".front", chan);
			mappers.add(mapper);
			man.register(mapper, "ch." + chan + ".ui.ds." + dsNr + ".front");

			mapper = LinkedDSMapper.createMapper(dsNr, links[dsNr - 1], eventsU, updates[dsNr - 1], ".back", chan);
			mappers.add(mapper);
			man.register(mapper, "ch." + chan + ".ui.ds." + dsNr + ".back");
		}
		int[][] syncs = (int[][])descr.get("synced");
		// The loop bound is capped by the synced array on its own, so a display set may get link
		// mappers without a sync mapper, or the reverse.
		max = Math.min(dss.getChildren().size(), syncs.length);		
		for (int i = 0; i < max; i++) {
			String dsNrString = (String)((IWidget)dss.getChildren().get(i)).getDescr().get("id");
			int dsNr = Integer.parseInt(dsNrString);
			SyncedDSMapper mapper = SyncedDSMapper.createMapper(dsNr, syncs[dsNr - 1], chan);
			mappers.add(mapper);
			man.register(mapper, "ch." + chan + ".naviui.ds" + dsNr);
		}
		// The mappers are registered before the children start.
		super.start();
	}
	
    public void finish() {
    	super.finish();
    	unregister();
    }
    
	protected void unregister() {
		EventManager man = EventManager.getInstance();
		for (int i = 0; i < mappers.size(); i++) {
			man.unregister(mappers.get(i));	
		}
		mappers.clear();
	}

	public Map<String, Object> screenCapture(Map<String, Object> params) {		
		// The size is taken from child 1 only when the caller did not supply one; hpName is always
		// overwritten before the call is passed on.
		if (!params.containsKey("size")) {					
			params.put("size", children.get(1).determineSize());
		}
		params.put("hpName", descr.get("hpName"));
		return children.get(1).screenCapture(params);
	}
	
	protected int currFullDsNr = -1;
	protected int currFullIbxNr = -1;
	
	public void setFullscreenMode(int dsNr, int ibxNr) {
		// Selecting the same display set and box again switches fullscreen off: both values become
		// -1 and the children receive (-1, -1).
		if ((currFullDsNr == dsNr) && (currFullIbxNr == ibxNr)) {
			//Abschalten
			dsNr =  -1; currFullDsNr = -1; ibxNr = -1; currFullIbxNr = -1;
 		} else {
			currFullDsNr = dsNr;
			currFullIbxNr = ibxNr;
		}
		for (int i = 0; i < children.size(); i++) {
			Object c = children.get(i);
			if (c instanceof GwtkDssWidget) {
				((GwtkDssWidget)c).setFullscreenMode(dsNr, ibxNr);
			}
		}
	}

	public void visibleRenderers(List<String> renPaths) {
		for (int i = 0; i < children.size(); i++) {
			IWidget child = children.get(i);
			if (child instanceof GwtkDssWidget) {
				((GwtkDssWidget)child).visibleRenderers(renPaths);
			}
		}
	}
	
	public String toString() {
		return descr.get("hpName").toString() + " ( " + descr.get("hpDesc") + " )";
	}
}
