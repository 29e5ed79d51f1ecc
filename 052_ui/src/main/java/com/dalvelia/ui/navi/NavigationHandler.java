/*
 * Shows a sliding window of renderers from allRenderer in a tile grid and moves that window on
 * navigation and live-sync events. dsIndexLookup maps each shown renderer to its tile, and its
 * size is the window size. navigate shifts naviIdx, sizes incoming renderers from the outgoing
 * ones and hides those scrolled out. Navigation events go through NavigationHandlerInternal, which
 * calls back navigate, and live-sync events go through LiveSyncVisualizerNav. Events arrive only
 * after activate.
 */
package com.dalvelia.ui.navi;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class NavigationHandler implements IEventHandler {

	protected static final int eventNavigateBack = EventManager.getEventId("action.img.navi.back");
	protected static final int eventNavigate = EventManager.getEventId("action.img.navi");
	protected static final int eventNavigateNext = EventManager.getEventId("action.img.navi.next");
	protected static final int eventLiveSync = EventManager.getEventId("liveSync");
	protected static final int eventDispUpdate = EventManager.getEventId("disp.update");
	protected static final int eventLocUpdate = EventManager.getEventId("localizer.update");
	
	
	
	
	/**
	 * Full ordered list of renderers the window slides over.
	 */
	protected List<? extends IRenderer> allRenderer;
	/**
	 * Shown renderer to tile index; replaced as a whole on each navigate.
	 */
	protected Map<IRenderer, Integer> dsIndexLookup;
	
	protected int baseUpdateIndex;
	protected int dsNr;
	
	/**
	 * Index in allRenderer of the first renderer in the window.
	 */
	protected int naviIdx;
	protected int updateTicket = 0;
	
	protected IEventHandlerProvider<NavigationHandler> prov;
	protected NavigationHandlerInternal naviHan = new NavigationHandlerInternal(this);
	
	protected String chan;
	
	protected int horDim;
	protected int verDim;
	protected boolean dirVert;
	
	protected LiveSyncVisualizerNav liveSync;
	
	

	public NavigationHandler(int baseUpdateIndex, int dsNr,
							 List<? extends IRenderer> allRenderer, String chan, int horDim, int verDim, boolean dirVert) {
		
		this.dsIndexLookup = new HashMap<IRenderer, Integer>();
		this.baseUpdateIndex = baseUpdateIndex;
		this.dsNr = dsNr;
		this.allRenderer = allRenderer;
		this.chan = chan;
		
		this.horDim = horDim;
		this.verDim = verDim;
		this.dirVert = dirVert;
	}


	/**
	 * Keeps the same first renderer in view by shifting by its new index minus the old one;
	 * forcing rebuilds the window even when the index is unchanged. If it is absent, indexOf gives
	 * -1 and the clamp in navigate ends at 0.
	 */
	public void setAllRenderers(List<? extends IRenderer> allRenderer) {
		IRenderer currRen = this.allRenderer.get(naviIdx);
		this.allRenderer = allRenderer;
		int newNaviIdx = allRenderer.indexOf(currRen);
		navigate(newNaviIdx - naviIdx, true);
	}

	
	public int getDsNr() {
		return dsNr;
	}
	
	
	/**
	 * Window position index is converted to a tile index, and each call grows the window size used
	 * by navigate.
	 */
	public void setRenderer(IRenderer ren, int index) {
		dsIndexLookup.put(ren, toTileIdx(index));
		ren.setState(1);
		ren.setVisible(true);
	}
	
	
	public Map<IRenderer, Integer> getDsIndexLookup() {
		return dsIndexLookup;
	}
	
	
	public int getNaviIdx() {
		return naviIdx;
	}
	
	
	protected synchronized boolean navigate(int shift) {
		return navigate(shift, false);
	}
	
	
	private synchronized boolean navigate(int shift, boolean force) {
		
		int dsSize = dsIndexLookup.size();
		
		// determine new navigation values
		int prevNaviIdx = naviIdx;
		naviIdx += shift;
		naviIdx = Math.max(0, naviIdx);
		// The window must fit inside the list; e.g. 10 renderers and 4 tiles allow naviIdx from 0
		// to 6.
		naviIdx = Math.min(allRenderer.size() - dsSize, naviIdx);
		
		if (!force && prevNaviIdx == naviIdx) return false;  // nothing to navigate
		
		// get renderers by which to replace old ones
		IUpstream[] toReplace = new IUpstream[dsSize];
		Iterator<Entry<IRenderer, Integer>> renItr = dsIndexLookup.entrySet().iterator();
		while (renItr.hasNext()) {
			Entry<IRenderer, Integer> entry = renItr.next();
			// Slots are tile indices, so tile indices outside 0 to dsSize-1 would throw here.
			toReplace[entry.getValue()] = (IUpstream) entry.getKey();
		}
		
		Set<IUpstream> toFree = new HashSet<IUpstream>();
		for (int i=0; i < toReplace.length; i++) {
			toFree.add(toReplace[i]);
		}
			
		Map<IRenderer, Integer> dsIndexLookup_new = new HashMap<IRenderer, Integer>();
		for (int i=0; i < dsSize; i++) {
			
			IRenderer ren = allRenderer.get(naviIdx+i);
			
			dsIndexLookup_new.put(ren, toTileIdx(i));
			// Renderers that stay in the window are removed from toFree, so only those scrolled
			// out get hidden below.
			toFree.remove(ren);
			
			ren.setVisible(true);
			IUpstream up = toReplace[i];
			// The incoming renderer takes the width and height of the renderer held in slot i.
			ren.setSize(up.getWidth(), up.getHeight(), null);
			ren.setState(1);
		}
		dsIndexLookup = dsIndexLookup_new;
		
		Iterator<IUpstream> itr = toFree.iterator();
		while (itr.hasNext()) {
			IUpstream up = itr.next();
			up.setVisible(false);
		}
		
		return true;
	}
	

	/**
	 * In vertical order window positions fill columns first; e.g. idx 4 with verDim 3 and horDim 2
	 * gives x 1, y 1 and tile 1*2+1 = 3.
	 */
	public int toTileIdx(int idx) {
		
		if (dirVert) {
			int x = idx % verDim;
			int y = idx / verDim;
			
			return x * horDim + y;
		}
		
		return idx;
	}
	

	public int getBaseUpdateIndex() {
		return baseUpdateIndex;
	}
	

	public int getUpdateTicket() {
		return updateTicket;
	}
	
	
	
	/**
	 * Calling again while registered does nothing; the provider listens on this dataset's
	 * navigation channel and the channel's live-sync handler channel.
	 */
	public void activate() {
		if (prov == null) {
			prov = EventManager.createEventHandlerProvider(this);
			EventManager.getInstance().register(prov, new String[]{
				"ch."+chan+".navi.ds"+dsNr, "ch."+chan+".livesync.handler"
			});
		}
	}
	

	public void deactivate() {
		if (prov != null) {
			EventManager.getInstance().unregister(prov);
			prov = null;
		}
	}
	
	
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		
		if (event.getEventId() == eventNavigate || event.getEventId() == eventNavigateBack ||
			event.getEventId() == eventNavigateNext) {
			
			IInteractionHandler.Update upd = naviHan.handleEvent(event, undo, result);
			// The ticket grows on every navigation event, even when the window did not move.
			updateTicket++;
			
			// Localizers are refreshed before the GUI update, both synchronously.
			if (upd == IInteractionHandler.Update.Single) {
				
				IEvent locs = EventManager.getInstance().createEvent(eventLocUpdate);
				locs.setDestination(null, "ch."+chan+".localizers");
				locs.sendSync();
				
				IEvent update = EventManager.getInstance().createEvent(eventDispUpdate);
				update.setDestination(null, "ch."+chan+".gui.handler");
				update.sendSync();
			}
			
			// Reports per dataset whether this event moved the window.
			if (result != null) result.put("navi.han."+dsNr, upd == IInteractionHandler.Update.Single);
			
		}
		

		else if (event.getEventId() == eventLiveSync) {
			
			if (liveSync == null) liveSync = new LiveSyncVisualizerNav(this);
			
			int liveIdx = liveSync.showPosition((Object[]) event.getPayload(), event.getDiscardInfo());
			
			if (liveIdx >=0) {
				
				// center the found renderer within the tile grid
				liveIdx -= (horDim * verDim - 1)/2;
				
				if (liveIdx != getNaviIdx()) {
					
					navigate(liveIdx - getNaviIdx());
					
					updateTicket++;
					
					IEvent update = EventManager.getInstance().createEvent(eventDispUpdate);
					update.setDestination(null, "ch."+chan+".gui.handler");
					update.sendSync();
				}
			}
		}
		
	}
	
	
	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		
	}
	
	
	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}

	
}
