/*
 * Dispatches UI events for one channel to a lazily created gui root and to a per-handler Runtime.
 * setSharedInfo must run first, because it supplies the channel, the shared map used as both root
 * store and lock, and the Runtime. Selecting an HP or PG rebuilds the presentation group through
 * Runtime. This sends a synchronous clean notification before the rebuild and an asynchronous
 * filled notification after it. HP updates append to the current group through its appender.
 * Plugin and extension changes are re-applied to the current group and then refreshed. Access
 * events put the root, the runtime or this handler into the result map. The handler also supplies
 * frameables bound to the root.
 */
package com.dalvelia.ui;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.IFrameableProvider;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.ui.factory.GuiFactory;
import com.dalvelia.ui.headless.PGFrameable;
import com.dalvelia.ui.navi.NavigationHandler;
import com.dalvelia.ui.pg.PgAppender;
import com.dalvelia.ui.pick.PickResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIHandler implements IDynamicEventHandler, IFrameableProvider {

	private static final Logger Log = LoggerFactory.getLogger(UIHandler.class);

	protected static final int eventHPSelected = EventManager.getEventId("hp.selected");
	protected static final int eventHPUpdated = EventManager.getEventId("hp.updated");

	protected static final int eventAccessGuiRoot = EventManager.getEventId("accessGuiRoot");
	protected static final int eventAccessRuntime = EventManager.getEventId("accessRuntime");
	protected static final int eventAccessFrames = EventManager.getEventId("accessFrames");
	protected static final int eventAccessRenderer = EventManager.getEventId("accessRenderer");
	protected static final int eventQueryRenderer = EventManager.getEventId("queryRenderer");
	
	protected static final int eventRenUpdate = EventManager.getEventId("ren.update");
	protected static final int eventDispUpdate = EventManager.getEventId("disp.update");
	protected static final int eventScreenCapture = EventManager.getEventId("screenCapture");
	protected static final int eventPGSelected = EventManager.getEventId("pg.selected");
	protected static final int eventPrepareShutDown = EventManager.getEventId("prepareShutDown");
	protected static final int eventReconnectSession = EventManager.getEventId("reconnectSession");
	
	protected static final int eventAddExtension = EventManager.getEventId("addExtension");
	protected static final int eventUpdateUi = EventManager.getEventId("updateUi");
	protected static final int eventSignalUi = EventManager.getEventId("ui.signal");
	protected static final int eventEnablePlugin = EventManager.getEventId("plugin.enable");
	protected static final int eventDisablePlugin = EventManager.getEventId("plugin.disable");
	
	protected static final int eventForceScSize = EventManager.getEventId("forceScreenSize");
	
	protected static final int eventFullscreen = EventManager.getEventId("disp.fullscreen");
	
	protected static final int eventGuiClean = EventManager.getEventId("gui.clean");
	protected static final int eventGuiFilled = EventManager.getEventId("gui.filled");
	

	protected String chan;
	/**
	 * Map shared between handlers; its "root" entry holds the IGuiRoot, and the map itself is the
	 * lock for creating the root.
	 */
	protected Map<String, Object> shared;
	
	protected IGuiRoot guiRoot;
	
	/**
	 * Builds presentation groups and tracks plugins, extensions and the neuroUi map for this
	 * handler.
	 */
	protected Runtime runtime;

	protected NavigationHandler naviHandler;


	/**
	 * Must be called before any event is handled, because initGui synchronizes on shared and uses
	 * runtime.
	 */
	public void setSharedInfo (String chan, Map<String, Object> shared) {
		this.chan = chan;
		this.shared = shared;
		this.runtime = new Runtime(chan);
	}

	@Override
	public void handleEvent (IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventHPSelected) {
			initGui();
			applyPG(event.getPayload(), event);
			
			
		} else if (event.getEventId() == eventHPUpdated) {
			// Does not call initGui, so it needs an earlier hp.selected to have built the root and
			// a group.
			updatePG(event.getPayload(), event);
			
			
		} else if (event.getEventId() == eventPGSelected) {
			// Also skips initGui and relies on the root already existing.
			applyPG(event.getPayload(), event);
			
			
		} else if (event.getEventId() == eventRenUpdate) {
			initGui();
			guiRoot.updateRenderer((IRenderer) event.getPayload());
			
			
		} else if (event.getEventId() == eventDispUpdate) {
			initGui();
			// A null payload selects index 0.
			int dsNr = event.getPayload() != null ? ((Integer) event.getPayload()).intValue() : 0;
			guiRoot.updateRenderer(chan, dsNr);
			
			
		} else if (event.getEventId() == eventAccessGuiRoot) {
			initGui();
			result.put("guiRoot", guiRoot); // direct access to root gui - breaks encapsulation, but is every required
			
			
		} else if (event.getEventId() == eventAccessRuntime) {
			result.put("runtime", runtime); // direct access to runtime
			
			
		} else if (event.getEventId() == eventAccessFrames) {
			result.put("frames", this); // direct access to frames of ui handler
			
			
		} else if (event.getEventId() == eventAccessRenderer) {
			initGui();
			JSONObject pl = (JSONObject) event.getPayload();
			// The payload needs the integer keys "ds", "x" and "y"; getInt throws JSONException if
			// any is missing.
			PickResult pick = guiRoot.pickRenderer(chan, pl.getInt("ds"), pl.getInt("x"), pl.getInt("y"));
			result.put("pick", pick.toJSON());
			
		
		} else if (event.getEventId() == eventQueryRenderer) {
			// This local chan hides the field, so the query uses the channel named in the payload,
			// not this handler's own channel; there is no initGui here.
			String chan = (String) event.getPayload();
			List<String> renPaths = new ArrayList<String>();
			guiRoot.visibleRenderers(chan, renPaths);
			result.put("uihandler", renPaths);
			
			
		} else if (event.getEventId() == eventScreenCapture) {
			if (guiRoot != null) {
				// Runs only once the root exists, and the result map may be null; the capture is
				// stored under "ren0".
				Map<String, Object> params = (Map<String, Object>) event.getPayload(); // screen capture parameters
				Map<String, Object> capture = guiRoot.screenCapture(chan, params);
				if (result != null && capture != null) result.put("ren0", capture);
			}
			
			
		} else if (event.getEventId() == eventFullscreen) {
			JSONObject params = (JSONObject) event.getPayload(); // degen/expand parameters
			// Needs the keys "dsNr" and "ibxNr", and the root must already exist.
			guiRoot.setFullscreenMode(chan, params.getInt("dsNr"), params.getInt("ibxNr"));
			refreshPG();
			
			
		} else if (event.getEventId() == eventAddExtension) {
			runtime.addExtension((Map) event.getPayload());
			// The new extension is applied to the group currently shown for this channel, and then
			// the view is refreshed.
			runtime.updateExtensions(guiRoot.getPresentationGroup(chan), guiRoot.getHead());
			refreshPG();
			
			
		} else if (event.getEventId() == eventEnablePlugin) {
			runtime.enablePlugins((String[]) event.getPayload());
			runtime.updatePlugins(guiRoot.getPresentationGroup(chan), guiRoot.getHead());
			refreshPG();
			
			
		} else if (event.getEventId() == eventDisablePlugin) {
			runtime.disablePlugins((String[]) event.getPayload());
			runtime.updatePlugins(guiRoot.getPresentationGroup(chan), guiRoot.getHead());
			refreshPG();
			
			
		} else if (event.getEventId() == eventSignalUi) {
			// Only stores the payload under "neuro"; the view is not refreshed here.
			runtime.neuroUi.put("neuro", (JSONObject) event.getPayload());
			
			
		} else if (event.getEventId() == eventUpdateUi) {
			refreshPG();
			
			
		} else if (event.getEventId() == eventPrepareShutDown) {
			// Guarded so that shutdown or reconnect before any UI was built does nothing.
			if (guiRoot != null) guiRoot.prepareShutDown();
			
		} else if (event.getEventId() == eventReconnectSession) {
			if (guiRoot != null) guiRoot.reconnectSession();
			
		} else if (event.getEventId() == eventForceScSize) {
			initGui();
			JSONObject size = (JSONObject) event.getPayload();
			// The payload needs the integer keys "w" and "h".
			guiRoot.setContentSize(size.getInt("w"), size.getInt("h"));
		}
	}

	/**
	 * Double-checked creation. runtime.init runs once per handler inside the lock, and then an
	 * existing shared root is reused or a new one is created through GuiFactory and stored under
	 * "root" for the other handlers.
	 */
	protected void initGui () {
		if (guiRoot == null) {
			// double-checked init, the gui root may be shared between handlers
			synchronized (shared) {
				if (guiRoot == null) {
					runtime.init(); // inits plugins/extensions
					
					guiRoot = (IGuiRoot) shared.get("root"); // try shared first
					if (guiRoot == null) {
						Log.info("{{}} [{}] Create display context.", EventManager.getInstance().getSessionId(), chan);
						shared.put("root", guiRoot = new GuiFactory().createGuiRoot());
					}
				}
			}
		}
	}
	
	
	/**
	 * The payload is either an ImageSetContainer, which uses group index 1, or an array of
	 * [ImageSetContainer, Integer index]. Example: [cont, 3] builds group 3. The clean
	 * notification is sent synchronously, so its listeners finish before the old group is
	 * detached. The filled notification is sent asynchronously, after the new group is set.
	 */
	protected void applyPG (Object pl, IEvent event) {
		int currentPG = 1;
		ImageSetContainer cont;
		if (pl instanceof Object[]) {
			Object[] info = (Object[]) pl;
			cont = (ImageSetContainer)info[0];
			currentPG = ((Integer)info[1]).intValue();
		} else {
			cont = (ImageSetContainer)pl;
		}
		
		DbgUi.clearUi(event);
		// clean previous UI
		IEvent guiClean = EventManager.getInstance().createEvent(eventGuiClean);
		guiClean.setPayload(true);
		guiClean.setDestination(null, "ch."+chan+".ui.notifications");
		guiClean.sendSync();

		DbgUi.setUi(event);
		// The old group is detached before the new one is built from the container and the root's
		// head.
		guiRoot.setPresentationGroup(chan, null);
		IWidget pg = runtime.createPresenationGroup(cont, guiRoot.getHead(), currentPG);
		guiRoot.setPresentationGroup(chan, pg);
		

		Log.info("{{}} HP applied: {} ({})",
				EventManager.getInstance().getSessionId(),
				cont.getHangingProtocol().getString(0x00720002),
				cont.getHangingProtocol().getString(0x00720004)
		);

		// notify that the gui has been filled
		IEvent guiFilled = EventManager.getInstance().createEvent(eventGuiFilled);
		guiFilled.setPayload(true);
		guiFilled.setDestination(null, "ch."+chan+".ui.notifications");
		guiFilled.sendAsync();
	}

	/**
	 * Uses the "appender" stored in the current group's descriptor; without one, the update is
	 * ignored. Only when append reports a change is the group restarted, pushed to the root, and
	 * followed by a renderer update for all renderers via a null renderer.
	 */
	protected void updatePG (Object pl, IEvent event) {
		ImageSetContainer cont = (ImageSetContainer) pl;

		IWidget pg = guiRoot.getPresentationGroup(chan);
		PgAppender appender = (PgAppender) pg.getDescr().get("appender");
		if (appender == null) return;

		DbgUi.appendUi(event);

		if (appender.append(pg, cont, chan, event)) {
			pg.start();
			guiRoot.updatePresentationGroup(chan);
			// The cast selects the IRenderer overload over the (String, int) one.
			guiRoot.updateRenderer((IRenderer) null);
		}
	}
	
	protected void refreshPG () {
		// Does nothing until the root exists.
		if (guiRoot != null) guiRoot.updatePresentationGroup(chan);
	}
	
	@Override
	public void handleUndoEvent (IEvent event, IUndoInfo undo, IResultInfo result) {
	}
	
	/**
	 * Discard control keyed on "gui.access", returned for every event this handler receives.
	 */
	protected IDiscardControl discard = EventManager.createDiscardControl(new String[]{"gui.access"});
	
	@Override
	public IDiscardControl provideAccessControl() {
		return discard;
	}

	@Override
	public IFrameable createFrameable (int width, int height) {
		// Ensures the root exists, so the frameable is always bound to a root.
		initGui();
		return new PGFrameable(guiRoot, width, height);
	}
}
