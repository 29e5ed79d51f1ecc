/*
 * Holds one widget tree and one renderer channel per channel name, and lets a polling request wait
 * for whichever changes first. waitForContent compares the client's widget ticket with that of the
 * widget at the requested path and returns a filtered widget subset if the server's ticket is
 * higher. Otherwise it asks that channel's RendererChannel for renderer content. If neither yields
 * anything, it waits on this object for up to 8 seconds and then checks both once more. setWidgets
 * and the updateRenderer methods call notifyAll to wake such waiters early.
 */
package com.dalvelia.ui.gwtk.sync;

import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.ui.gwtk.FilterableWidget;
import com.dalvelia.ui.gwtk.Util;
import com.dalvelia.web.app.host.shared.FeederContent;
import com.dalvelia.web.app.host.shared.SerializedWidget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class CommonSync {
	protected EventManager man = EventManager.getInstance();
	/**
	 * Creation time sent with every FeederContent built here.
	 */
	protected long creaTime = System.currentTimeMillis();
	public boolean stopped = false;
	public boolean reconnect = false;
	
	public FeederContent waitForContent(int ticketWigClient, String path, String chan, int ticketRenClient, int ticketNavClient, int[] ticketRenPixClients, int[] ticketRenMetaClients, String params) {
		FeederContent content = null;
		// A path that resolves to no widget gives -1, so a client ticket of -1 or more skips the
		// widget branch.
		int ticketWigServer = getUpdateTicket(path);
		if (ticketWigServer > ticketWigClient) {
			if (content == null) {
				content = new FeederContent(creaTime);
			}
			content.wig = getSubset(path, params);
			ticketWigClient = ticketWigServer;
			return content;
		} else {
			RendererChannel channel = renChannels.get(chan);
			if (channel != null) {
				content = channel.getContent(man, content, creaTime, ticketRenClient, ticketNavClient, ticketRenPixClients, ticketRenMetaClients);
			}
			if (content != null) {
				return content;
			} else {
				synchronized (this) {
					try {
						// setWidgets or updateRenderer can wake this early; after 8 seconds the
						// second check runs anyway and may return null.
						this.wait(8000);
					} catch (Throwable e) {}
				}
				ticketWigServer = getUpdateTicket(path);
				if (ticketWigServer > ticketWigClient) {
					if (content == null) {
						content = new FeederContent(creaTime);
					}
					content.wig = getSubset(path, params);
					return content;
				} else {
					channel = renChannels.get(chan);
					if (channel != null) {
						content = channel.getContent(man, content, creaTime, ticketRenClient, ticketNavClient, ticketRenPixClients, ticketRenMetaClients);
					}
					return content;
				}
			}			
		}
	}
	
	protected Map<String, FilterableWidget> widgets;
	
	public synchronized void setWidgets(String chan, FilterableWidget widgets) {
		if (this.widgets == null) {
			this.widgets = new HashMap<String, FilterableWidget>();
		}
		this.widgets.put(chan, widgets);
		this.notifyAll();
	}
	
	/**
	 * The path has the form channel.root.child…, e.g. "2.main.pg.dss" picks channel 2's tree,
	 * requires its root id to be "main", then looks up "pg" and then "dss". Any mismatch or
	 * missing step prints a message and returns null; a path with no dot makes substring throw.
	 */
	private FilterableWidget getSub(String path) {
		if (widgets == null) {
			return null;
		} else {
			String chan = path.substring(0, path.indexOf("."));
			path = path.substring(chan.length() + ".".length());
			FilterableWidget wig = widgets.get(chan);
			if (wig == null) {
				return null;
			}
			FilterableWidget subset = wig;
			StringTokenizer tok = new StringTokenizer(path, ".");
			if (!tok.hasMoreTokens()) {
				System.out.println("broken path - no root: " + path);
				return null;
			}
			String root = Util.getId(subset);
			if (!root.equals(tok.nextToken())) {
				System.out.println("broken path - root missmatch: " + path + " / root= " + root);
				return null;				
			}
			while (tok.hasMoreTokens() && (subset != null)) {
				subset = Util.lookup(subset, tok.nextToken());
			}
			if (subset == null) {
				System.out.println("broken path - no subset: " + path);
				return null;
			}
			return subset;
		}		
	}

	protected SerializedWidget getSubset(String path, String params) {
		FilterableWidget subset = getSub(path);
		if (subset == null) {
			return null;
		} else {
			return subset.filterWidgets(params);
		}
	}
	
	/**
	 * Reads the update ticket of the widget the path resolves to, or -1 when the path does not
	 * resolve.
	 */
	protected int getUpdateTicket(String path) {
		FilterableWidget subset = getSub(path);
		if (subset == null) {
			return -1;
		} else {
			return subset.getWidget().getUpdateTicket();
		}
	}

	protected Map<String, RendererChannel> renChannels = new HashMap<String, RendererChannel>();

	/**
	 * Creates the channel on first use; read-only callers use renChannels.get instead and skip
	 * missing channels.
	 */
	protected RendererChannel getChannel(String chan) {
		RendererChannel channel = renChannels.get(chan);
		if (channel == null) {
			renChannels.put(chan, channel = new RendererChannel());
		}
		return channel;
	}
	
	public void clearIndexLookup(String chan) {
		RendererChannel channel = renChannels.get(chan);
		if (channel != null) {
			channel.clearIndexLookup();
		}
	}

	public void clearIndexLookup(String chan, List<? extends IRenderer> renderer) {
		RendererChannel channel = renChannels.get(chan);
		if (channel != null) {
			channel.clearIndexLookup(renderer);
		}
	}

	/**
	 * notifyAll wakes a request waiting in waitForContent so it picks up the renderer change.
	 */
	public synchronized void updateRenderer(IRenderer ren, Integer dsIndex) {
		RendererChannel channel = getChannel(ren.getChannel());
		channel.updateRenderer(ren, dsIndex);
		this.notifyAll();
	}
	
	public synchronized void updateRenderer(String chan, Map<IRenderer, Integer> visible, int baseIndex, int dsNr) {
		RendererChannel channel = getChannel(chan);
		channel.updateRenderer(visible, baseIndex, dsNr);
		this.notifyAll();
	}

	/**
	 * Unlike updateRenderer, this does not notify waiters; the new navigation ticket is seen at a
	 * waiter's next check.
	 */
	public void incNaviUpdateTicket(String chan) {
		RendererChannel channel = getChannel(chan);
		channel.incNaviUpdateTicket();
	}
}
