/*
 * Base for renderers that hang below an upstream node and supply pixel content plus metadata. The
 * constructor reads the dataset, channel, flags and non-pixel instances from the params map.
 * set(before) links the upstream node and registers an event handler under several backward paths.
 * handleEvent first offers each event to an interaction handler, then dispatches by event id for
 * context menus, transfer functions, progress info, trafo stack access and calibration. The state
 * and update counters let callers compare what changed with what was last rendered, and transfer
 * function presets are held back until the pixel min/max is known.
 */
package com.dalvelia.renderer.img;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.icons.IIconsCache;
import com.dalvelia.icons.IconsAccess;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.IInstanceProvider;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.ImageSetHandlers;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.img.trafo.scaletofit.ScaleToFit;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;
import com.dalvelia.renderer.lut.TransferFunction;
import com.dalvelia.renderer.state.IRendererState;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.util.ProxyResolver;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pixel renderer provides pixel contents together with metadata.
 *
 * @param <S> renderer state attached
 */
public abstract class PixelRenderer<S extends IRendererState> implements IDownstream, ITrafoStackProvider, IRendererStateProvider, IResetable, IInstanceProvider {

	/**
	 * reset to defaults
	 */
	protected static final int eventReset = EventManager.getEventId("resetRenderer");
	
	/**
	 * context menu request
	 */
	protected static final int eventContextMenu = EventManager.getEventId("contextMenu");
	
	/**
	 * event type for edit transfer function commands
	 */
	protected static final int eventParamsTF = EventManager.getEventId("tfParams");

	/**
	 * access to trafo stack
	 */
	protected static final int eventTStackAccess = EventManager.getEventId("tStack.access");
	
	/**
	 * progress info for the user interface
	 */
	protected static final int eventInfoProgress = EventManager.getEventId("info.progress");
	
	/**
	 * (re-)calibration of monitor (space)
	 */
	protected static final int eventCalibration = EventManager.getEventId("calibrationPerformed");
	
	/**
	 * live sync event
	 */
	protected static final int eventLiveSync = EventManager.getEventId("liveSync");
	
	/**
	 * event if state of a renderer has been changed; used for linked updates
	 */
	protected static final int eventRendererDirty = EventManager.getEventId("rendererDirty");
	
	
	/**
	 * event indicating that renderer has started a new rendering to be displayed
	 */
	protected static final int eventRenditionStarted = EventManager.getEventId("renditionStarted");
			
	/**
	 * event indicating that the last rendering finished successfully
	 */
	protected static final int eventRenditionDone = EventManager.getEventId("renditionDone");
		
	/**
	 * event indicating that the last rendering failed
	 */
	protected static final int eventRenditionFailed = EventManager.getEventId("renditionFailed");
	
	
	protected int rendererState = 0;
	

	
	/**
	 * Renderer state given to the constructor, which registers this renderer as its provider;
	 * transfer function edits reach it through setTf or adjustTf.
	 */
	protected S state;
	
	/**
	 * whether this renderer is a representative one
	 */
	protected boolean represent= false;
	
	/**
	 * backward path inside renderer tree
	 */
	protected IUpstream before;
	
	
	/**
	 * A non-null provider means the handler is registered, or that registration was skipped
	 * through "noRegister"; initAsync creates and registers one only while this is null, and
	 * finish unregisters it and sets it back to null.
	 */
	protected IEventHandlerProvider<PixelRenderer<S>> prov;
	/**
	 * Shared event manager singleton, used for registration and for the session id passed to
	 * button creation.
	 */
	protected EventManager man = EventManager.getInstance();

	/**
	 * helper to manage interaction handlers of this renderer
	 */
	protected InteractionHandlerManager ihMan = new InteractionHandlerManager();
	
	
	/**
	 * current transformation stack
	 */
	protected TrafoStack tStack;
	
	/**
	 * destination path used for linked renderer updates
	 */
	protected String updateLinked;
	/**
	 * Display set number read from the dataset in the constructor; used for the linked update
	 * path, getDisplaySetNr and scale-to-fit recalibration.
	 */
	protected int dsNumber;
	
	/**
	 * image set handlers
	 */
	protected ImageSetHandlers hans;
	
	/**
	 * user interface info from the last progress event
	 */
	protected JSONObject uiInfo;
	
	/**
	 * ticket for user interface info
	 */
	protected int ticketUiInfo= 0;
	
	/**
	 * ticket of the last rendered pixel state (B part)
	 */
	protected int ticketPixBRendered = -1;
	
	/**
	 * ticket of the last rendered pixel state (F part)
	 */
	protected int ticketPixFRendered = -1;
	
	/**
	 * ticket of the last rendered meta data
	 */
	protected int ticketMetaRendered = -1;

	/**
	 * quality ticket, added to the pixel B state ticket
	 */
	protected int ticketQuality = 0;

	
	/**
	 * last rendition
	 */
	protected RenderingContent lastRendition;
	
	/**
	 * presentation states and other non-pixel instances
	 */
	protected List<IInstance> nonPixelInstances;
	
	/**
	 * Constructor parameters, kept as the same map that was passed in.
	 */
	protected Map<String, Object> params;
	
	
	/**
	 * Preconditions: params must hold a DicomObject under "ds", and rendererState must be
	 * non-null; "ImageSet" is needed only when "nonPixelInstances" is absent. Example: chan "A"
	 * and a display set number of 3 give updateLinked "ch.A.ui.ds.3.back".
	 */
	public PixelRenderer(Map<String, Object> params, S rendererState) {
		this.params = params;
		
		// attach given renderer state
		state = rendererState;
		state.setRendererProvider(this);
		
		DicomObject ds = (DicomObject) params.get("ds");
		final String chan = (String) params.get("chan");
		// DicomObject.getInt reads the value of the given tag as an int; here it becomes the
		// display set number used in event paths.
		dsNumber = ds.getInt(7471618);
		updateLinked = "ch." + chan + ".ui.ds." + dsNumber + ".back";
		
		// Only the presence of the key counts, so even a false or null value marks the renderer as
		// representative.
		represent = params.containsKey("represent");
		
		// a provider created here makes initAsync skip the registration
		if (params.containsKey("noRegister")) {
			prov = EventManager.createEventHandlerProvider(this);
		}
		
		// Unchecked cast of the supplied list; when it is absent, the list comes from the filtered
		// image set instead.
		nonPixelInstances = (List<IInstance>) params.get("nonPixelInstances");
		if (nonPixelInstances == null) {
			nonPixelInstances = ((FilteredImageSet) params.get("ImageSet")).getNonPixelInstances();
		}
	}
	
	
	/**
	 * This method and the channel and index getters delegate to the upstream node, so set must
	 * have been called first, or they throw a NullPointerException.
	 */
	public String getRendererId() {
		return before.getRendererId();
	}

	public int getIndex() {
		return before.getIndex();
	}
	
	@Override
	public int getDisplaySetNr() {
		return dsNumber;
	}
	
	@Override
	public String getChannel() {
		return before.getChannel();
	}
	
	/**
	 * The order matters: before must be assigned before initAsync, because registration reads the
	 * channel, display set and renderer id from it.
	 */
	public void set(IUpstream before) {
		this.before = before;
		initAsync();
	}
	
	/**
	 * Builds the handler's paths from the upstream node. Example: renderer id "r1", channel "A"
	 * and display set 3 give "r1.back" and "ch.A.ds.3.back". A representative renderer also gets
	 * "ch.A.represent.ds.3.back" and "ch.A.livesync.handler.ds.3". Registration happens once for
	 * each provider, so repeated calls to set do not register again until finish clears prov.
	 */
	protected void initAsync() {
		if (prov == null) {
			prov = EventManager.createEventHandlerProvider(this);
			final String ch = before.getChannel();
			final int ds = before.getDisplaySetNr();
			
			final Set<String> paths = new HashSet<String>();
			
			// backward path of this renderer
			paths.add(before.getRendererId() + ".back");
			
			// backward path of the display set in this channel
			paths.add("ch." + ch + ".ds." + ds + ".back");
			
			if (represent) {				
				// backward path for representative renderers
				paths.add("ch." + ch + ".represent.ds." + ds + ".back");
				
				// live sync handler path
				paths.add("ch." + ch + ".livesync.handler.ds." + ds);
			}


			man.register(prov, paths);
		}
	}

	/**
	 * @return ticket for updating image data
	 */
	public int getUpdatePixTicket() {
		// Sum of the B and F rendered counters; both start at -1, so the sum is -2 until a
		// rendering records them.
		return ticketPixBRendered + ticketPixFRendered;
	}
	
	/**
	 * @return ticket for updating meta data
	 */
	public int getUpdateMetaTicket() {
		return ticketMetaRendered;
	}
	
	/**
	 * @return ticket for notifying about pixel data change
	 */
	public int getStatePixTicket() {
		// A negative part is returned as it is rather than summed, so it is not hidden. Example: B
		// = -1 and F = 5 return -1, not 4.
		int stateB = getStatePixBTicket();
		if (stateB < 0) {
			return stateB;
		}
		int stateF = getStatePixFTicket();
		if (stateF < 0) {
			return stateF;
		}
		return stateB + stateF;
	}
	
	/**
	 * @return ticket for notifying about pixel data change
	 */
	public int getStatePixBTicket() {
		// Adds the quality counter to the handlers' B counter, so incQualityTicket changes the
		// pixel state without any handler change. Example: handlers 4 and quality 2 give 6;
		// without handlers, only the quality counter counts.
		int hansTicket = (hans != null) ? hans.getStatePixBTicket() : 0;
		return hansTicket + ticketQuality;
	}
	
	/**
	 * @return ticket for notifying about pixel data change
	 */
	public int getStatePixFTicket() {
		return (hans != null) ? hans.getStatePixFTicket() : 0;
	}

	/**
	 * @return ticket for notifying about meta data change
	 */
	public int getStateMetaTicket() {
		// Each progress info event increments ticketUiInfo, which raises this value even when the
		// image set handlers report no change.
		int hansTicket = (hans != null) ? hans.getStateMetaTicket() : 0;
		return ticketUiInfo + hansTicket;
	}

	/**
	 * increments the quality ticket
	 */
	public void incQualityTicket() {
		++ticketQuality;
	}

	@Override
	public boolean isRepresent() {
		return represent;
	}
	
	@Override
	public TrafoStack getTrafoStack() {
		return tStack;
	}

	/**
	 * Empty hook for subclasses; calibration calls it before requesting an update.
	 */
	@Override
	public void tStackUpdated() {
		// NO-OP
	}
	
	@Override
	public S getRendererState() {
		return state;
	}
	
	public IRendererStateProvider getRendererStateProvider() {
		return this;
	}
	
	public ImageSetHandlers getImageSetHandlers() {
		return hans;
	}
	
	public String getRendererType() {
		return "pixel";
	}
	
	/**
	 * Several renderers may fill the same shared result, so section creation is synchronized on
	 * it. The first caller finds "Basic" missing, creates all seven sections and goes on to fill
	 * them. A later caller sees "Basic" and returns at once. Button lists are built outside the
	 * lock. Reset and Modes always use the "pixel" type, while Basic, Special and Navigation use
	 * getRendererType(), so a subclass that overrides the type changes only those three.
	 */
	protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) {
		JSONObject basicSection, resetSection, modesSection, speciSection, tfSection, mskSection, naviSection;
		synchronized (result) {

			basicSection = (JSONObject) result.get("Basic");
			if (basicSection != null) {
				return;
			}
			basicSection = new JSONObject();
			result.put("Basic", basicSection);
			
			resetSection = (JSONObject) result.get("Reset");
			if (resetSection != null) {
				return;
			}
			resetSection = new JSONObject();
			result.put("Reset", resetSection);
			
			modesSection = (JSONObject) result.get("Modes");
			if (modesSection != null) {
				return;
			}
			modesSection = new JSONObject();
			result.put("Modes", modesSection);
			
			speciSection = (JSONObject) result.get("Special");
			if (speciSection != null) {
				return;
			}
			speciSection = new JSONObject();
			result.put("Special", speciSection);
			
			tfSection = (JSONObject) result.get("TransferFunction");
			if (tfSection != null) {
				return;
			}
			tfSection = new JSONObject();
			result.put("TransferFunction", tfSection);
			
			mskSection = (JSONObject) result.get("MaskEditor");
			if (mskSection != null) {
				return;
			}
			mskSection = new JSONObject();
			result.put("MaskEditor", mskSection);
			
			naviSection = (JSONObject) result.get("Navigation");
			if (naviSection != null) {
				return;
			}
			naviSection = new JSONObject();
			result.put("Navigation", naviSection);
		}
		
		final IIconsCache iconsCache = IconsAccess.getIcons();
		
		// ======================================================================================

		resetSection.put("name", "Reset");
		
		final JSONArray resetBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, "pixel", "Reset",
				man.getSessionId());
		resetSection.put("btns", resetBtns);
		
		basicSection.put("name", "Basic");
		
		final JSONArray basicBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, getRendererType(), "Basic",
				man.getSessionId());
		basicSection.put("btns", basicBtns);
		
		modesSection.put("name", "Modes");
		
		final JSONArray modesBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, "pixel", "Modes",
				man.getSessionId());
		modesSection.put("btns", modesBtns);
		
		speciSection.put("name", "Special");
		
		final JSONArray speciBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, getRendererType(), "Special",
				man.getSessionId());
		speciSection.put("btns", speciBtns);
		

		naviSection.put("name", "Navigation");
		
		final JSONArray naviBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, getRendererType(), "Navigation",
				man.getSessionId());
		naviSection.put("btns", naviBtns);
		
		// Looks for a Basic button whose action.event.name is "action.windowlevel". Entries
		// missing any of the nested keys are skipped, and the loop condition stops at the first
		// match.
		boolean hasWL = false;
		for (int i = 0; (i < basicBtns.length()) && !hasWL; ++i) {
			JSONObject b = basicBtns.getJSONObject(i);
			if (!b.has("action")) {
				continue;
			}
			b = b.getJSONObject("action");
			if (!b.has("event")) {
				continue;
			}
			b = b.getJSONObject("event");
			if (!b.has("name")) {
				continue;
			}
			final String n = b.getString("name");
			hasWL = "action.windowlevel".equals(n);
		}
		
		/*
		 * Images of specific modalities can be moved to the side
		 */
		final IInstance inst = getInstance();
		// The Side section is added only for NM or PT instances, and the null check under the lock
		// creates it only once for each result.
		if (inst != null) {
			// (0008,0060) Modality
			String modality = inst.getDicomObject().getString(524384);
			if ("NM".equals(modality) || "PT".equals(modality)) {
				synchronized (result) {
					JSONObject sideSection = (JSONObject) result.get("Side");
					if (sideSection == null) {
						sideSection = new JSONObject();
						result.put("Side", sideSection);
						final JSONArray sideBtns = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, "pixel", "Side",
								man.getSessionId());
						sideSection.put("btns", sideBtns);
					}
				}
			}
		}
		
		/*
		 *  Add "TF" section, only if the plugin configuration is present
		 */
		IConfig presetsCfg = ConfigAccess.getConfig().getConfig("plugins.tf");
		// Presets need both a window/level button and the "plugins.tf" config; otherwise tfSection
		// stays in the result as an empty object. The discinfo describes a disc that the
		// "switchdisc" action opens, and the single window/level button goes at index 0 with loc
		// "side".
		if (hasWL && (presetsCfg != null)) {
			tfSection.put("name", "Presets");
			JSONObject discInfoTF = new JSONObject();
			tfSection.put("discinfo", discInfoTF);
			discInfoTF.put("id", "tf");
			discInfoTF.put("name", "Presets");
			discInfoTF.put("bkgnd", iconsCache.getEnabledAsString(PixelRenderer.class.getClassLoader(),
					"icons/bkgndTF.svg", "png"));
			discInfoTF.put("icon.enabled", iconsCache.getEnabledAsString(PixelRenderer.class.getClassLoader(),
					"icons/btnPresets.svg", "png"));
			discInfoTF.put("icon.hover", iconsCache.getHoverAsString(PixelRenderer.class.getClassLoader(),
					"icons/btnPresets.svg", "png"));
			
			discInfoTF.put("url", ProxyResolver.resolveUrl(presetsCfg));
			discInfoTF.put("sId", EventManager.getInstance().getSessionId());
			
			JSONObject action = new JSONObject();
			discInfoTF.put("action", action);
			action.put("type", "switchdisc");
			action.put("close", false);
			action.put("drag", false);
			action.put("disc", "tf");
			
			final JSONArray tfBtns = new JSONArray();
			tfSection.put("btns", tfBtns);
			
			JSONObject windowLevelBtn2 = ButtonDescFactory.getInstance().createButton(ihMan, menInfo, this, "action.windowlevel",
					man.getSessionId());
			windowLevelBtn2.put("loc", "side");
			tfBtns.put(0, windowLevelBtn2);
		}
		
		/*
		 *  Add "MSK" section, only if the plugin configuration is present
		 */
		boolean hasMasks = true;
		// As the flag is set just above, the Masks disc depends only on the "plugins.maskeditor"
		// config; unlike Presets, it gets no button list.
		IConfig masksCfg = ConfigAccess.getConfig().getConfig("plugins.maskeditor");
		if (hasMasks && (masksCfg != null)) {
			mskSection.put("name", "Masks");
			
			JSONObject discInfoTF = new JSONObject();
			mskSection.put("discinfo", discInfoTF);
			discInfoTF.put("id", "msk");
			discInfoTF.put("name", "Masks");
			discInfoTF.put("bkgnd", iconsCache.getEnabledAsString(PixelRenderer.class.getClassLoader(),
					"icons/bkgndMSK.svg", "png"));
			discInfoTF.put("icon.enabled", iconsCache.getEnabledAsString(PixelRenderer.class.getClassLoader(),
					"icons/btnMasks.svg", "png"));
			discInfoTF.put("icon.hover", iconsCache.getHoverAsString(PixelRenderer.class.getClassLoader(),
					"icons/btnMasks.svg", "png"));
			
			discInfoTF.put("url", ProxyResolver.resolveUrl(masksCfg));
			discInfoTF.put("sId", EventManager.getInstance().getSessionId());
			
			JSONObject action = new JSONObject();
			discInfoTF.put("action", action);
			action.put("type", "switchdisc");
			action.put("close", false);
			action.put("drag", false);
			action.put("disc", "msk");
		}
	}
	
	/**
	 * An interaction handler that answers Single triggers a single update, and one that answers
	 * Linked notifies linked renderers; both end handling there. Any other answer, or no handler,
	 * falls through to dispatch by event id.
	 */
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		IInteractionHandler ih = ihMan.getEventInteraction(this, event);
		if (ih != null) {
			IInteractionHandler.Update update = ih.handleEvent(event, undo, result);
			if (update == IInteractionHandler.Update.Single) {
				updateRequest(event.getDiscardInfo());
				return;
			}
			if (update == IInteractionHandler.Update.Linked) {
				updateLinked(event.getDiscardInfo());
				return;
			}
		}
		
		if (event.getEventId() == eventContextMenu) {
			/*
			 * Fill context menu sections
			 */
			ContextMenuInfo menInfo = (ContextMenuInfo) event.getPayload();

			fillContextMenu(result, menInfo);
		} else if (event.getEventId() == eventParamsTF) {
			/*
			 * Edit transfer function parameters
			 */
			handleTransferFunction((JSONObject) event.getPayload(), event.getDiscardInfo());
			
		} else if (event.getEventId() == eventRendererDirty) {
			/*
			 * Rerender and synchronize
			 */
			updateRequest((EventDiscardInfo) event.getPayload());
		} else if (event.getEventId() == eventTStackAccess) {
			/*
			 * Access to trafo stack
			 */
			if (result != null) {
				// The stack is keyed by the upstream renderer id, so several renderers answering
				// the same event each add their own entry.
				result.put(before.getRendererId(), tStack);				
			}
		} else if (event.getEventId() == eventInfoProgress) { 
			/*
			 *  Set new or updated UI info object
			 */
			uiInfo = (JSONObject) event.getPayload();
			// Raising the counter changes getStateMetaTicket, so the new UI info is picked up as a
			// metadata change by the update that follows.
			++ticketUiInfo; 
			updateRequest();
			
		} else if (event.getEventId() == eventCalibration) {
			/*
			 * (re-)calibrate monitor (space)
			 */
			final TrafoStack stack = tStack;
			// Works on a local copy of the stack. After the monitor space is calibrated,
			// scale-to-fit is looked up as the image view first, then as the volume view, then as
			// the MPR view, and is recalibrated for this channel and display set.
			if (stack != null) {
				stack.getMonitorSpaceTrafo().calibrate((JSONObject) event.getPayload());

				// update scale to fit
				ScaleToFit fitMode = (ScaleToFit) tStack.createTrafoView("img.scaletofit");
				if (fitMode == null) {
					fitMode = (ScaleToFit) tStack.createTrafoView("vol.scaletofit");
				}
				if (fitMode == null) {
					fitMode = (ScaleToFit) tStack.createTrafoView("vol.mpr.scaletofit");
				}
				fitMode.recalibrate(getChannel(), dsNumber);

				
				tStackUpdated();
				updateRequest();
			}
		}
	}
	
	/**
	 * Returns the non-pixel instances that reference getInstances(), as DICOM objects, or null
	 * when the list is null or nothing matches. With more than one match, only the one with the
	 * greatest creation value is kept; the strict comparison keeps the earlier one on ties.
	 * Example: creation values 5, 9, 9 return the second.
	 */
	protected List<DicomObject> getPresentationStates() {
		if (nonPixelInstances == null) {
			return null;
		}
		
		List<DicomObject> matching = null;
		for (int i = 0; i < nonPixelInstances.size(); ++i) {
			IInstance nonPixInstance = nonPixelInstances.get(i);
			IReferenceCheck refChk = nonPixInstance.getReferenceCheck();
			if (refChk != null && refChk.isReferencingInstances(getInstances())) {
				if (matching == null) {
					matching = new ArrayList<DicomObject>(nonPixelInstances.size());
				}
				matching.add(nonPixInstance.getDicomObject());
			}
		}
		
		if (matching == null) {
			return null;
		}
		if (matching.size() > 1) {
			/*
			 * keep only the newest one
			 */
			DicomObject maxDcm = matching.get(0);
			long max = DcmValue.getCreation(maxDcm);
			for (int i = 1; i < matching.size(); ++i) {
				DicomObject match = matching.get(i);
				long m = DcmValue.getCreation(match);
				if (m > max) {
					max = m;
					maxDcm = match;
				}
			}
			return Collections.singletonList(maxDcm);
		}
		return matching;
	}

	
	/**
	 * Cached pixel min/max from computeMinMax; null until the instance's pixels allow it to be
	 * computed.
	 */
	protected int[] minMax = null;
	/**
	 * Preset waiting for min/max; checkTransferFunction applies it once and clears it.
	 */
	protected JSONObject tfRaw = null;
	
	/**
	 * Once minMax is cached, the preset is adjusted and applied directly with the caller's discard
	 * info. A preset delayed on the first call is applied with Single instead, whatever discard
	 * info came with it.
	 */
	protected void handleTransferFunction(final JSONObject tf, EventDiscardInfo di) {
		if (tf == null) {
			return;
		}
		// Min/max is computed once and cached; until it is, the preset is kept in tfRaw and applied
		// by checkTransferFunction: of the paint or, once the pixels are there, of this call.
		if (minMax == null) {
			tfRaw = tf;
			minMax = TransferFunction.computeMinMax(getInstance());
			if (minMax != null) {
				checkTransferFunction();
			}
			return;
		}
		JSONObject tfMod = TransferFunction.adjustPreset(minMax, tf, getInstance());
		applyTransferFunction(tfMod, di);
	}
	
	/**
	 * Computes min/max if it is still missing. The unsynchronized null check is a fast path; the
	 * second check under the lock lets only one concurrent caller apply the pending preset, which
	 * is then cleared. The preset is applied even if min/max is still null here.
	 */
	protected void checkTransferFunction() {
		/*
		 * Check delayed settings
		 */
		if (minMax == null) {
			minMax = TransferFunction.computeMinMax(getInstance());
		}
		if (tfRaw == null) {
			return;
		}
		synchronized (this) {
			if (tfRaw == null) {
				return;
			}
			JSONObject tfMod = TransferFunction.adjustPreset(minMax, tfRaw, getInstance());
			applyTransferFunction(tfMod, EventDiscardInfo.Single);
			tfRaw = null;
		}
	}
	
	/**
	 * The parameters are cloned before they are handed to the state. Progress events adjust the
	 * transfer function, for in-progress edits; every other discard kind sets it.
	 */
	protected void applyTransferFunction(JSONObject tf, EventDiscardInfo di) {
		if (tf == null) {
			return;
		}
		JSONObject params = TF.getParams(tf);
		params = JSONUtil.clone(params);
		if (di == EventDiscardInfo.Progress) {
			state.adjustTf(params);
		} else {
			state.setTf(params);
		}
	}

	/**
	 * Sends a rendererDirty event asynchronously to the path built in the constructor. Renderers
	 * that receive it request an update with the same discard info through handleEvent.
	 */
	protected void updateLinked(EventDiscardInfo disc) {
		IEvent linkedDirty = EventManager.getInstance().createEvent(eventRendererDirty);
		linkedDirty.setDestination(null, updateLinked); // notify linked renderers
		linkedDirty.setPayload(disc);
		linkedDirty.sendAsync();
	}
	
	/**
	 * Unregisters and clears the provider, resets the interaction handlers and finishes the image
	 * set handlers; each step runs only when its field is non-null.
	 */
	public void finish() {
		if (prov != null) {
			EventManager.getInstance().unregister(prov);
			prov = null;
		}
		if (ihMan != null) {
			ihMan.reset();
		}
		if (hans != null) {
			hans.finish();
		}
	}

	public void setVisible(boolean visible) {
		// NO-OP
	}

	/**
	 * Reads before once into a local; returns false while no upstream node is set.
	 */
	public boolean isVisible() {
		IUpstream current = before;
		if (current != null) {
			return current.isVisible();
		}
		return false;
	}
	
	/**
	 * Returns null here; subclasses may override it to supply a frameable of the given size.
	 */
	public IFrameable createFrameable(int width, int height) {
		return null;
	}
	
}
