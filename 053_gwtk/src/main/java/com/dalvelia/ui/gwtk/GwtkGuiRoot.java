/*
 * Keeps per-channel state keyed by channel name: the current presentation group, its
 * FilterableWidget tree and its navigation handlers. Widget trees and renderer updates are
 * forwarded to a shared CommonSync. setPresentationGroup finishes the old group, then starts the
 * new one, rebuilds the tree and handlers, and notifies threads waiting on this object.
 * screenCapture is one of those waiters. Most methods create an empty Channel the first time a
 * channel name is seen.
 */
package com.dalvelia.ui.gwtk;

import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.INaviHandlerProvider;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.gwtk.pg.GwtkPGWidget;
import com.dalvelia.ui.gwtk.sync.CommonSync;
import com.dalvelia.ui.navi.NavigationHandler;
import com.dalvelia.ui.pick.PickResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GwtkGuiRoot implements IGuiRoot {
	protected CommonSync commonSync = new CommonSync();

	@Override
	public String getHead() {
		return "gwtk";
	}

	/**
	 * All fields stay null until a presentation group is set on the channel.
	 */
	protected static class Channel {
		protected IGwtkWidget currentPG;
		protected FilterableWidget widgets;
		protected List<NavigationHandler> naviHans;
	}
	protected Map<String, Channel> channels = new HashMap<String, Channel>();

	@Override
	public IWidget getPresentationGroup(String chan) {
		Channel ch = channels.get(chan);
		if (ch == null) {
			channels.put(chan, ch = new Channel());
		}
		return ch.currentPG;
	}

	@Override
	public void setPresentationGroup(String chan, IWidget pg) {
		Channel ch = channels.get(chan);
		if (ch == null) {
			channels.put(chan, ch = new Channel());
		}

		// update is true only when the same non-null group is set again; in that case the group is
		// not finished and the index lookup is kept.
		boolean update = ((ch.currentPG == pg) && (ch.currentPG != null));
		if ((ch.currentPG != null) && (!update)) {
			ch.currentPG.finish();
			commonSync.clearIndexLookup(chan);
		}
		ch.currentPG = (IGwtkWidget) pg;
		if (pg != null) {
			System.out.println("{" + EventManager.getInstance().getSessionId() + "} [" + chan + "] Presentation Group applied: " + (pg != null ? pg : "null"));
		}
		if (pg == null) {
			return;
		}
		ch.currentPG.start();
		// The previous tree is passed in so the group can reuse its nodes; on the first call it is
		// null and a new tree is built.
		ch.widgets = ch.currentPG.updateWidgets(ch.widgets);
		ch.naviHans = findNavigationHandler(ch.currentPG);
		commonSync.setWidgets(chan, ch.widgets);

		// Wakes one thread waiting on this object, such as screenCapture waiting for a group to
		// appear.
		if (ch.currentPG != null) {
			synchronized (this) {
				notify();
			}
		}
	}

	@Override
	public void updatePresentationGroup(String chan) {
		Channel ch = channels.get(chan);
		if (ch == null) {
			return;
		}
		if (ch.currentPG == null) {
			return;
		}

		// The return value is dropped, so only changes made inside the existing ch.widgets reach
		// CommonSync; GwtkContainerWidget does this when given a non-null tree.
		ch.currentPG.updateWidgets(ch.widgets);
		ch.naviHans = findNavigationHandler(ch.currentPG);

		synchronized (this) {
			notify();
		}
		synchronized (commonSync) {
			commonSync.notify();
		}
	}

	/**
	 * Stops at the first INaviHandlerProvider on each branch and does not search below it; returns
	 * null when no branch has a handler. Lists from children are merged into the first non-null
	 * one, which is always a list built at 161 here.
	 */
	protected List<NavigationHandler> findNavigationHandler(IWidget w) {
		if (w instanceof INaviHandlerProvider) {
			NavigationHandler naviHan = ((INaviHandlerProvider) w).getNaviHandler();
			if (naviHan != null) {
				List<NavigationHandler> ret = new ArrayList<NavigationHandler>();
				ret.add(naviHan);
				return ret;
			} else {
				return null;
			}
		} else {
			List<NavigationHandler> found = null;
			List<? extends IWidget> children = w.getChildren();
			for (int i = 0; i < children.size(); i++) {
				List<NavigationHandler> foundInChildren = findNavigationHandler(children.get(i));
				if (foundInChildren != null) {
					if (found == null) {
						found = foundInChildren;
					} else {
						found.addAll(foundInChildren);
					}
				}
			}
			return found;
		}
	}

	public CommonSync getCommonSync() {
		return commonSync;
	}

	@Override
	public void updateRenderer(IRenderer ren) {
		if (ren == null) {
			return;
		}
		Channel ch = channels.get(ren.getChannel());
		if (ch == null) {
			channels.put(ren.getChannel(), ch = new Channel());
		}
		if (ch.naviHans == null) {
			return;
		}
		boolean found = false;
		// Only the first handler whose lookup knows the renderer is used; the index sent is the
		// dataset index plus the handler's base, so dsIdx 2 with base 10 sends 12.
		for (int idx = 0; ((!found) && (idx < ch.naviHans.size())); idx++) {
			NavigationHandler naviHan = ch.naviHans.get(idx);
			Integer dsIdx = naviHan.getDsIndexLookup().get(ren);
			if (dsIdx != null) {
				commonSync.updateRenderer(ren, dsIdx + naviHan.getBaseUpdateIndex());
				found = true;
			}
		}
	}

	@Override
	public void updateRenderer(String chan, int dsNr) {
		Channel ch = channels.get(chan);
		if (ch == null) {
			channels.put(chan, ch = new Channel());
		}
		if (ch.naviHans == null) {
			return;
		}
		for (int idx = 0; idx < ch.naviHans.size(); idx++) {
			NavigationHandler naviHan = ch.naviHans.get(idx);
			// dsNr 0 selects every handler; otherwise only handlers with that dataset number are
			// synced.
			if ((dsNr == 0) || (dsNr == naviHan.getDsNr())) {
				commonSync.updateRenderer(chan, naviHan.getDsIndexLookup(), naviHan.getBaseUpdateIndex(), naviHan.getDsNr());
			}
		}
		// The navigation ticket is raised even when no handler matched dsNr.
		commonSync.incNaviUpdateTicket(chan);
	}

	@Override
	public Map<String, Object> screenCapture(String chan, Map<String, Object> params) {
		Channel ch = channels.get(chan);
		if (ch == null) {
			channels.put(chan, ch = new Channel());
		}

		IGwtkWidget cPG = ch.currentPG;
		// A group whose description has hpName "Startup" is treated as not ready yet, the same as
		// no group.
		if ((cPG == null) || (cPG.getDescr().get("hpName").equals("Startup"))) {
			synchronized (this) {
				// Waits up to 10 rounds of 30 s each, five minutes in all; a notify from
				// setPresentationGroup or updatePresentationGroup ends a round early, and the loop
				// checks the condition again.
				long time = 30000;
				int maxWait = 10;
				cPG = ch.currentPG;
				while (((cPG == null) || (cPG.getDescr().get("hpName").equals("Startup"))) && (maxWait > 0)) {
					try {
						wait(time);
					} catch (Throwable t) {
						// ignore
					}
					cPG = ch.currentPG;
					maxWait--;
				}
			}
		}
		return cPG.screenCapture(params);
	}

	@Override
	public PickResult pickRenderer(String chan, int dsNr, int x, int y) {
		return null;
	}

	@Override
	public void setFullscreenMode(String chan, int dsNr, int ibxNr) {
		Channel ch = channels.get(chan);
		if (ch == null) {
			channels.put(chan, ch = new Channel());
		}
		GwtkPGWidget pg = (GwtkPGWidget) ch.currentPG;
		pg.setFullscreenMode(dsNr, ibxNr);
		// Rebuilds the existing tree in place after the mode change; no waiting thread is notified
		// here.
		ch.currentPG.updateWidgets(ch.widgets);
	}

	@Override
	public void visibleRenderers(String chan, List<String> renPaths) {
		Channel ch = channels.get(chan);
		if (ch == null) {
			return;
		}
		GwtkPGWidget pg = (GwtkPGWidget) ch.currentPG;
		pg.visibleRenderers(renPaths);
	}

	@Override
	public void setContentSize(int width, int height) {
		// ignored
	}

	@Override
	public void prepareShutDown() {
		// Setting the flag and then notifying under the commonSync lock wakes a thread blocked on
		// that object so it can see the flag.
		if (commonSync.stopped) {
			return;
		}
		commonSync.stopped = true;
		synchronized (commonSync) {
			commonSync.notify();
		}
	}
	
	@Override
	public void reconnectSession() {
		if (commonSync.reconnect) {
			return;
		}
		// Same pattern as prepareShutDown: set the flag first, then wake a thread blocked on
		// commonSync so it sees the reconnect request.
		commonSync.reconnect = true;
		synchronized (commonSync) {
			commonSync.notify();
		}
	}
}
