/*
 * Tracks, for one channel, which renderers are current, their index into the client ticket arrays,
 * and their pixel and metadata tickets, and builds renditions for the ones a client lacks.
 * updateRenderer and clearIndexLookup change dsIndexLookup and raise ticketServer. getContent
 * compares that ticket with the client's; when they differ it calls createRendition.
 * createRendition drops renderers no longer in dsIndexLookup and paints the rest in parallel
 * through RenderingParallelizer.
 */
package com.dalvelia.ui.gwtk.sync;

import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.SharedContent;
import com.dalvelia.web.app.host.shared.FeederContent;
import com.dalvelia.web.app.host.shared.Rendition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RendererChannel {
	/**
	 * Maps a renderer to its index into the client ticket arrays; a renderer that is not in this
	 * map is removed from rens at the next createRendition.
	 */
	protected Map<IRenderer,Integer> dsIndexLookup = new HashMap<IRenderer,Integer>(); 
	/**
	 * Pixel and metadata tickets captured when each renderer was last updated.
	 */
	protected Map<IRenderer,Tickets> rens = new HashMap<IRenderer,Tickets>();
	/**
	 * Starts at -1, so a client that sends -1 gets no renderer content until the first change.
	 */
	protected int ticketServer = -1;
	protected int ticketServerNavi = 0;
	
	public FeederContent getContent(EventManager man, FeederContent content, long creaTime, int ticketRenClient, int ticketNavClient, int[] ticketRenPixClients, int[] ticketRenMetaClients) {
		// Any difference, not only a higher server ticket, starts a full check of every renderer.
		if (ticketServer != ticketRenClient) {
			if (content == null) {
				content = new FeederContent(creaTime);
			} 
			content.updateTicketNavi = ticketServerNavi;
			content.updateTicketRen = ticketServer;
			content.ren = createRendition(man, ticketNavClient, ticketRenPixClients, ticketRenMetaClients);			
		} 
		return content;
	}
	
	public synchronized void clearIndexLookup() {
		dsIndexLookup.clear();
	}

	/**
	 * Unlike the version without arguments, this raises ticketServer so clients fetch again; the
	 * removed renderers leave rens at the next createRendition.
	 */
	public synchronized void clearIndexLookup(List<? extends IRenderer> renderer) {
		for (int i = 0; i < renderer.size(); i++) {
			dsIndexLookup.remove(renderer.get(i));
		}
		ticketServer++;
	}

	public synchronized void updateRenderer(IRenderer ren, Integer dsIndex) {
		ticketServer++;
		IDownstream dwn = (IDownstream)ren;
		Tickets tickets = new Tickets(dwn.getStatePixTicket(), dwn.getStateMetaTicket());
		rens.put(ren, tickets);
		dsIndexLookup.put(ren, dsIndex);
	}
	
	/**
	 * Replaces the membership of display set dsNr: its renderers that are not in visible leave the
	 * lookup, then each visible renderer gets index value + baseIndex, e.g. value 2 with baseIndex
	 * 10 gives 12.
	 */
	public synchronized void updateRenderer(Map<IRenderer, Integer> visible, int baseIndex, int dsNr) {
		ticketServer++;

		Iterator<Map.Entry<IRenderer, Integer>> itr = dsIndexLookup.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<IRenderer, Integer> entry = itr.next();
			if ((entry.getKey().getDisplaySetNr() == dsNr) && !visible.containsKey(entry.getKey())) {
				itr.remove();
			}
		}
		itr = visible.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<IRenderer, Integer> entry = itr.next();
			IDownstream dwn = (IDownstream)entry.getKey();
			Tickets tickets = new Tickets(dwn.getStatePixTicket(), dwn.getStateMetaTicket());
			rens.put(entry.getKey(), tickets);
			dsIndexLookup.put(entry.getKey(), entry.getValue() + baseIndex);
		}
	}

	public void incNaviUpdateTicket() {
		ticketServerNavi++;
	}

	protected Rendition[] createRendition(EventManager man, int ticketNavClient, int[] ticketRenPixClients, int[] ticketRenMetaClients) {
		RenderingParallelizer par = null;
		synchronized (this) {
			if (rens == null) {
				return null;
			} else {
				//remove to be deleted renderer
				Iterator<Map.Entry<IRenderer, Tickets>> itrRemove = rens.entrySet().iterator();
				while (itrRemove.hasNext()) {
					if (!dsIndexLookup.containsKey(itrRemove.next().getKey())) {
						itrRemove.remove();
					}
				}
				par = createRenditionImage(man, ticketNavClient, ticketRenPixClients, ticketRenMetaClients);
			}
		}
		// Painting runs outside the lock, so updates can go on while renderers draw; an empty
		// array means there was nothing to send.
		List<Rendition> renditions = (par != null) ? par.waitForDone() : null;
		if (renditions == null) {
			return new Rendition[0];
		} else {
			return renditions.toArray(new Rendition[renditions.size()]);			
		}
	}

	protected RenderingParallelizer createRenditionImage(EventManager man, int ticketNavClient, int[] ticketRenPixClients, int[] ticketRenMetaClients) {
		List<Rendition> renditions = null;
		RenderingParallelizer par = null;
		// A shared context is used only when more than 1000 renderers are tracked.
		SharedContent shaContext = (rens.size() > 1000) ? new SharedContent() : null;
		Iterator<Map.Entry<IRenderer,Tickets>> itr = rens.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<IRenderer,Tickets> entry = itr.next();
			IRenderer renderer = entry.getKey();
			int updateTicketPix = entry.getValue().getPixUpdate();
			int updateTicketMeta = entry.getValue().getMetaUpdate();
			int updateIdx = dsIndexLookup.get(renderer);
			// A renderer is skipped only if the client's pixel and meta tickets at its index and
			// the navigation ticket all match; a null or too-short client array counts as changed.
			boolean noUpdatePix = (ticketRenPixClients != null) && (ticketRenPixClients.length > updateIdx) && (ticketRenPixClients[updateIdx] == updateTicketPix);
			boolean noUpdateMeta = (ticketRenMetaClients != null) && (ticketRenMetaClients.length > updateIdx) && (ticketRenMetaClients[updateIdx] == updateTicketMeta);
			boolean noUpdateNavi = (ticketNavClient == ticketServerNavi);
			if (!noUpdatePix || !noUpdateMeta || !noUpdateNavi) {
				if (renditions == null) {
					renditions = new ArrayList<Rendition>(rens.size());
					par = new RenderingParallelizer(man, renditions);
				}
				// Pixels are repainted when the pixel or navigation ticket differs, and metadata
				// when its own ticket differs.
				RenderingContent renContext = new RenderingContent(!noUpdatePix | !noUpdateNavi, !noUpdateMeta);
				renContext.setShared(shaContext);
				par.add(renContext, renderer, updateTicketPix, updateTicketMeta, updateIdx);		
			}
		}
		if (shaContext != null) {
			shaContext.addFinished();
		}
		if (par != null) {
			// Sends the one payload the parallelizer holds back; par stays null when nothing needs
			// painting.
			par.addFinished();
		}
		return par;
	}
}
