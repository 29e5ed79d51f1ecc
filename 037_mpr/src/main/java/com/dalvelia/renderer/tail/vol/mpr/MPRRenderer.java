/*
 * Renders multiplanar reformatted slices of a volume and handles the events that act on them. The
 * constructor copies the transform stack, resampler, lookup table, interaction handler and markups
 * out of an MPRInit and then drops it. resample maps the display grid into data space and has the
 * sampler write pixels straight into the image's int buffer. handleEvent routes secondary capture,
 * content drop, value lookup, live sync and context menu events. checkApplyPresentationState
 * replays stored presentation states. Subclasses choose the image type and how a frame reaches the
 * output.
 */
package com.dalvelia.renderer.tail.vol.mpr;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.ICaptureable;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.JSONResponse;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionUiFactory;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.lut.LookupTable;
import com.dalvelia.renderer.lut.TransferFunction;
import com.dalvelia.renderer.sec.ISECResampler;
import com.dalvelia.renderer.sec.SECRenderer;
import com.dalvelia.renderer.tail.vol.mpr.internal.LiveSyncVisualizerMPR;
import com.dalvelia.renderer.tail.vol.mpr.internal.MPRFrameable;
import com.dalvelia.renderer.tail.vol.mpr.internal.MPRResampler;
import com.dalvelia.renderer.tail.vol.mpr.internal.SecondaryCapture;
import com.dalvelia.renderer.tail.vol.mpr.internal.SecondaryReCapture;
import com.dalvelia.renderer.tail.vol.mpr.internal.init.MPRInit;
import com.dalvelia.renderer.tail.vol.mpr.state.RendererStateMPR;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.trafo.TrafoState;
import com.dalvelia.utils.IntHashtable;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MPRRenderer extends SECRenderer<RendererStateMPR, MPRInit, MPRResampler> implements ICaptureable {

	/**
	 * Event ids are resolved from their names once per class, and handleEvent compares them as
	 * plain ints.
	 */
	protected static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
	protected static final int eventContentDrop = EventManager.getEventId("contentDrop");
	protected static final int eventAccessValue = EventManager.getEventId("accessValue");
	protected static final int eventRenditionStarted = EventManager.getEventId("renditionStarted");
	protected static final int eventRenditionDone = EventManager.getEventId("renditionDone");
	protected static final int eventRenditionFailed = EventManager.getEventId("renditionFailed");

	protected static final int eventDeleteMarkup = EventManager.getEventId("deleteMarkup");

	/**
	 * Markups supplied by the init object; finish sends them out for deletion.
	 */
	protected List<IMarkup> markupAppearance;

	protected boolean warningInvalidPixShown = false;

	/**
	 * Created on the first live sync event and reused after that.
	 */
	protected LiveSyncVisualizerMPR liveSync;

	/**
	 * initAsync runs synchronously inside the constructor, so tStack, resampler, lookup table,
	 * hans and markupAppearance are set before the constructor returns.
	 */
	public MPRRenderer(Map<String, Object> params, MPRInit init) {
		super(params, new RendererStateMPR(), init);
		initAsync();
	}

	@Override
	public void set(IUpstream before) {
		this.before = before;
		// Calls the superclass initAsync rather than the override below, because the override
		// needs init, which is already null by the time an upstream is attached.
		super.initAsync();
	}

	@Override
	protected void initAsync() {
		// The state must be handed to init before init(this), so that init fills this renderer's
		// state object.
		init.setState(state);
		init.init(this);
		tStack = init.getTStack();
		resampler = init.getResampler();
		lazyLookupTable = init.getLut();
		hans = init.getHans();
		markupAppearance=init.getMarkupAppearance();
		// Drops the reference so init is used only once; a second call to this override would fail
		// on the null.
		init = null;
	}

	/**
	 * Set while the presentation state loop runs, so an overlapping call returns without replaying
	 * the same states.
	 */
	protected boolean reCaptureInProgress = false;

	/**
	 * Runs only when non-pixel instances are pending, the view has a nonzero size and a transfer
	 * function exists. The check is repeated under the lock. nonPixelInstances is cleared
	 * afterwards, so later calls return early.
	 */
	protected void checkApplyPresentationState() {
		if (nonPixelInstances == null)
			return;
		if (this.wi == 0 || this.hi == 0)
			return;
		if (state.getTf() == null)
			return;
		synchronized (this) {
			if (nonPixelInstances == null)
				return;
			List<DicomObject> presentationStates = getPresentationStates();
			if (presentationStates == null) {
				nonPixelInstances = null;
				return;
			}
			// Returns without clearing nonPixelInstances, so a later call can still apply them.
			if (reCaptureInProgress)
				return;
			reCaptureInProgress = true;
			for (int i = 0; i < presentationStates.size(); i++) {
				DicomObject presentationState = presentationStates.get(i);
				String sopClass = presentationState.getString(Tag.SOPClassUID);
				// Instances of the first two SOP classes are recaptured directly. The third kind
				// is searched for the image box item whose number equals dsNumber.
				if ("1.3.6.1.4.1.40771.1002".equals(sopClass)
						|| "1.2.840.10008.5.1.4.1.1.7".equals(sopClass)) {
					new SecondaryReCapture((RendererState)state, getChannel())
					.recapture(presentationState, null, dsNumber);
				} else if ("1.2.840.10008.5.1.4.1.1.131".equals(sopClass)) {
					// look up the presentation state referenced by the image box of this display set
					DicomObject pr = null;
					DicomElement ibxSeq = presentationState.get(7472162);
					// Stops at the first matching item; if none matches, pr stays null and null is
					// passed on to recapture.
					for (int j = 0; j < ibxSeq.countItems() && pr == null; j++) {
						DicomObject ibxObj = ibxSeq.getDicomObject(j);
						if (ibxObj.getInt(7471874) == dsNumber) {
							DicomObject refObj = ibxObj.getNestedDicomObject(561719);
							// The private tag is resolved against the DALVELIA creator, so the
							// element number depends on that creator's reserved block.
							pr = refObj.getNestedDicomObject(refObj.resolveTag(9633921, "DALVELIA"));
						}
					}
					new SecondaryReCapture((RendererState)state, getChannel())
							.recapture(pr, null, dsNumber);
				}
			}
			reCaptureInProgress = false;
			nonPixelInstances = null;
		}
	}

	/**
	 * Returns the sampler's result. The hans overlay draws on the same pixels but does not change
	 * the return value.
	 */
	public boolean resample(BufferedImage img, ISECResampler sampler,
							LookupTable lookupTable, TrafoStack tStack,
							double thickness, String mode, int xDisplace, int yDisplace) {
		int dataW = tStack.getPatientSpaceTrafo().getXSize();
		int dataH = tStack.getPatientSpaceTrafo().getYSize();
		int[] lut = lookupTable.getRgb();
		int lut_bgnd = lookupTable.getBgnd();
		Matrix4d disp2data = tStack.getDisplayToData();
		Point3d ori = new Point3d();
		Vector3d col = new Vector3d(1, 0, 0);
		Vector3d row = new Vector3d(0, 1, 0);
		Vector3d slc = new Vector3d(0, 0, 1);
		// vecmath applies the translation only to the Point3d, so ori becomes the data-space
		// position of display pixel (0,0) and col, row and slc become per-pixel steps in data
		// space.
		disp2data.transform(ori);
		disp2data.transform(col);
		disp2data.transform(row);
		disp2data.transform(slc);

		// translate origin by the display displacement
		ori.scaleAdd(xDisplace, col, ori);
		ori.scaleAdd(yDisplace, row, ori);

		Matrix4d disp2patient = tStack.getDisplayToPatient();
		Matrix4d patient2data = tStack.getPatientSpaceTrafo().getPatientToData();
		// The display normal is carried into patient space, normalized, scaled to the slab
		// thickness and then taken into data space. For example, a thickness of 5 gives a
		// patient-space vector of length 5, which the sampler then receives in data units.
		Vector3d t = new Vector3d(0,0,1);
		disp2patient.transform(t);
		t.normalize();
		t.scale(thickness);
		patient2data.transform(t);
		// The image must be backed by a DataBufferInt, as the INT_RGB and ARGB images from the
		// subclasses are; any other buffer type throws a ClassCastException.
		int[] pixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		boolean ret = sampler.resample(pixels, 0, img.getWidth(), img.getHeight(), dataW, dataH, ori, col, row, lut, lut_bgnd, t, mode);
		if (hans != null)
			hans.resample(pixels, 0, img.getWidth(), img.getHeight(), dataW, dataH, ori, col, row, slc);
		return ret;
	}

	@Override
	public synchronized void meta(RenderingContent renContent, TrafoState tState) {
		if (hans != null)
			hans.meta(renContent.json);
		Matrix4d localTrafo = tStack.getLocalSpaceTrafo().getDisplayToLocal();
		JSONResponse.writeResponse(renContent.json, tState, localTrafo, getRendererId(), uiInfo);
		JSONObject info = renContent.json;
		info.put("thM", state.getThicknessMode());
		info.put("thV", state.getThickness());
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		// If the interaction handler reports any update other than None, a redraw is requested and
		// the event goes no further.
		super.handleEvent(event, undo, result);
		if (hans != null) {
			IInteractionHandler.Update update = hans.handleEvent(event, undo, result);
			if (update != null && update != IInteractionHandler.Update.None) {
				updateRequest();
				return;
			}
		}
		if (event.getEventId() == eventSecondaryCapture) {
			try {
				// wait for complete initialisation of this renderer
				if (rendererState == 0 || rendererState == 1) {
					ILoadCompletedSync sync = setState(1);
					sync.waitForCompletion();
				}
				Map<String, Object> sc = doSecondaryCapture((Map<String,Object>) event.getPayload());
				if (result != null)
					result.put("ren0", sc);
			} catch (Exception e) {
				System.out.println("{"+ EventManager.getInstance().getSessionId() +"} No Secondary capture possible (MPR Renderer): "+e.getMessage());
			}
		} else if (event.getEventId() == eventContentDrop) {
			System.out.println("Content Drop");
			String content = (String)event.getPayload();
			// The dropped string is recaptured against this display set, and then the view is
			// redrawn.
			new SecondaryReCapture((RendererState)this.getRendererState(), getChannel())
			.recapture(content, null, this.dsNumber);
			updateRequest();
		} else if (event.getEventId() == eventContextMenu) {
			InteractionUiFactory.getInstance().applyMouseInteraction(ihMan, this, "mpr", result);
		} else if (event.getEventId() == eventAccessValue) {
			if (result != null) {
				JSONObject coord = (JSONObject)event.getPayload();
				int[] lut = new int[4096];
				for (int i=0; i<lut.length; i++)
					lut[i] = i;
				// The display coordinate at depth 0 is mapped to data space and truncated to int
				// indices. The raw voxel value is returned under val, and only when a result
				// object exists.
				Point3d pt = new Point3d(coord.getInt("x"), coord.getInt("y"), 0);
				tStack.getDisplayToData().transform(pt);
				short val = vol.getBrickIterator().getValue((int)pt.x, (int)pt.y, (int)pt.z);
				result.put("val", val);
				return;
			}
		} else if (event.getEventId() == eventLiveSync) {
			if (liveSync == null) {
				liveSync = new LiveSyncVisualizerMPR(this);
			}
			// A redraw is requested only when showPosition reports a change.
			if (liveSync.showPosition((Object[])event.getPayload(), event.getDiscardInfo())) {
				updateRequest();
			}
		}
	}

	/**
	 * Fills in missing entries of the caller's params map in place, then hands the map to
	 * SecondaryCapture and tags the result as MPR. Existing entries are kept.
	 */
	public Map<String, Object> doSecondaryCapture(Map<String, Object> params) throws Exception {
		if (hans != null)
			hans.waitForInitializationDone();
		waitForSizeSet();
		// A missing size becomes the current view size. The string original becomes the data grid
		// size. Other strings are left unchanged.
		if (params.get("size") == null)
			params.put("size", new int[] {wi, hi});
		else if (params.get("size") instanceof String) {
			String size = (String)params.get("size");
			if ("original".equals(size)) {
				params.put("size", new int[] {tStack.getPatientSpaceTrafo().getXSize(), tStack.getPatientSpaceTrafo().getYSize()});
			}
		}
		if (params.get("tStack") == null) {
			// The clone gets any local space transform baked in and is reset if tStackMod is
			// reset, so the live stack is left untouched.
			TrafoStack scStack = tStack.clone((IntHashtable)params.get("dsDims"));
			LocalSpaceTrafo lst = scStack.getLocalSpaceTrafo();
			if (!lst.isIdentity())
				lst.applyTo(scStack);
			String tStackMod = (String)params.get("tStackMod");
			if ("reset".equals(tStackMod))
				scStack.reset();
			params.put("tStack", scStack);
		}
		if (params.get("trafomapping") == null) {
			// Maps the live stack to the capture stack for the capture code.
			Map<TrafoStack,TrafoStack> trafoMap= new HashMap<TrafoStack,TrafoStack>();
			trafoMap.put(tStack, (TrafoStack)params.get("tStack"));
			params.put("trafomapping", trafoMap);
		}
		double thickness = state.getThickness();
		// Thickness and mode are passed on only for a positive thickness, and the mode only when
		// it is non-null.
		if (thickness > 0) {
			params.put("thickness", thickness);
			String thicknessMode = state.getThicknessMode();
			if (thicknessMode != null)
				params.put("mode", thicknessMode);
		}
		Object tf = params.get("tf");
		// With no tf, a clone of the current LUT is used after it is ready. A JSON tf is adjusted
		// to minMax and turned into a new LUT. Any other type is passed through as given.
		if (tf == null) {
			params.put("tf", lazyLookupTable.waitForLut().clone());
			params.put("tfJson", getRendererState().getTf());
		} else if (tf instanceof JSONObject) {
			JSONObject tfMod = TransferFunction.adjustParams(minMax, (JSONObject)tf, getInstance());
			LookupTable tfLut = LookupTable.createLut(null, tfMod, vol, null);
			params.put("tf", tfLut);
			params.put("tfJson", tfMod);
		}
		if (params.get("compression") == null)
			params.put("compression", "jpeg");
		params.put("instances", vol.getInstances());
		params.put("ImageSet", (FilteredImageSet)this.params.get("ImageSet"));
		SecondaryCapture sc = new SecondaryCapture(this, vol);
		Map<String, Object> ret = sc.capture(params);
		ret.put("RenderingMode", "MPR");
		return ret;
	}

	@Override
	public String getRendererType() {
		return "mpr";
	}

	@Override
	public MPRFrameable createFrameable(int width, int height) {
		return new MPRFrameable(this, width, height);
	}

	public void reset() {
		// The transform stack is reset under its own lock; the transfer function, thickness and
		// mode are then reset on the state.
		synchronized (tStack) {
			tStack.reset();
		}
		getRendererState().resetTf(getChannel());
		getRendererState().resetThickness();
		getRendererState().resetMode();
	}

	@Override
	public void finish() {
		// Markup deletion is sent synchronously before the superclass finishes. The field is
		// nulled so a repeated finish does not send it again.
		if (markupAppearance != null) {
			IEvent deleteMarkup = man.createEvent(eventDeleteMarkup);
			deleteMarkup.setPayload(markupAppearance);
			deleteMarkup.setDestination(null, "markup.handler");
			deleteMarkup.sendSync();
			markupAppearance = null;
		}
		super.finish();
		stopped = true;
		tStack.finish();
	}

	@Override
	protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) {
		super.fillContextMenu(result, menInfo);
		JSONObject markupBasicSection;
		// The check and the insert happen under the result's lock, so only the first caller
		// creates the Markup.basic section; the others return.
		synchronized (result) {
			markupBasicSection = (JSONObject) result.get("Markup.basic");
			if (markupBasicSection != null) return;
			result.put("Markup.basic", markupBasicSection= new JSONObject());
		}
		markupBasicSection.put("name", "Markup.basic");
		// Buttons are created outside the lock, after the section is already in result.
		JSONArray markupBasicButtons = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, getRendererType(), "Markup.basic", man.getSessionId());
		markupBasicSection.put("btns", markupBasicButtons);
	}
}
