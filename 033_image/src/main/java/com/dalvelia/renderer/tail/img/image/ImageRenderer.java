/*
 * Renders one DICOM image instance into an integer-pixel BufferedImage and answers the events sent
 * to that renderer, such as capture, content drop, volume access and pixel value queries. Before a
 * paint can happen, the pixels are loaded through an event and a ReadyNotifyer waiter, a display
 * size is set, and any pending presentation states are applied. paint then calls paintPixels and
 * paintMeta. These compare "rendered" tickets with the current state tickets, so resampling,
 * conversion and metadata are redone only when some input changed; otherwise cached output is
 * reused. The constructor builds the trafo stack that maps display to data coordinates, and the
 * resample methods use it to sample pixels through the lookup table. The ImageSetHandlers (hans)
 * exist only on the main, non-fused renderer, and they receive every paint, resample, meta and
 * event step.
 */
package com.dalvelia.renderer.tail.img.image;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.ICaptureable;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.IPerformanceHook;
import com.dalvelia.renderer.IPerformanceTarget;
import com.dalvelia.renderer.IResampler;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.IValueSourceProvider;
import com.dalvelia.renderer.ImageSetHandlers;
import com.dalvelia.renderer.JSONResponse;
import com.dalvelia.renderer.NothingToLoadSync;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.Warning;
import com.dalvelia.renderer.gui.ButtonDescFactory;
import com.dalvelia.renderer.img.PixelRenderer;
import com.dalvelia.renderer.img.localspace.ImageLocalSpaceTrafo;
import com.dalvelia.renderer.img.patientspace.ImagePatientSpaceInfo;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.img.trafo.orientation.Orientation;
import com.dalvelia.renderer.img.utils.JustifyUtil;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionUiFactory;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.lut.LazyLut;
import com.dalvelia.renderer.lut.LookupTable;
import com.dalvelia.renderer.lut.TransferFunction;
import com.dalvelia.renderer.mem.bi.BIContainer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;
import com.dalvelia.renderer.registration.RegistrationTrafo;
import com.dalvelia.renderer.registration.RegistrationTrafoFactory;
import com.dalvelia.renderer.resampler.ResamplerFactory;
import com.dalvelia.renderer.tail.img.image.internal.ImageFrameable;
import com.dalvelia.renderer.tail.img.image.internal.SecondaryCapture;
import com.dalvelia.renderer.tail.img.image.internal.SecondaryReCapture;
import com.dalvelia.renderer.tail.img.image.internal.ps.BlendedPS;
import com.dalvelia.renderer.tail.img.image.internal.ps.GrayscalePS;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.trafo.TrafoFactory;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.trafo.TrafoState;
import com.dalvelia.utils.IntHashtable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ImageRenderer extends PixelRenderer<RendererState> implements ICaptureable, 
																					IPerformanceHook, IValueSourceProvider { 

	/**
	 * Event ids are resolved once per class, so handleEvent can compare them as plain ints.
	 */
	protected static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
	
	protected static final int eventContentDrop = EventManager.getEventId("contentDrop");

	protected static final int eventAccessVolume = EventManager.getEventId("accessVolume");

	protected static final int eventAccessValue = EventManager.getEventId("accessValue");

	protected static final int eventLoadPixels = EventManager.getEventId("loadPixels");

	protected static final int eventCreateBrickedVolume = EventManager.getEventId("createBrickedVolume");
	
	/**
	 * Width and height of the display image; a value of 0 in either one blocks rendering in
	 * isRenderingPossible.
	 */
	protected IInstance instance;
	protected int wi;
	protected int hi;
	/**
	 * Cached output image, replaced in paint when the display size changes and dropped by
	 * freeImage and finish.
	 */
	private BufferedImage img;
	protected BIContainer cont;
	
	/**
	 * Waiter for one pixel load: it listens on the instance's data channel, and its
	 * waitForCompletion blocks the caller until a success or failure event arrives.
	 */
	protected class ReadyNotifyer implements IEventHandler, IEventHandlerProvider<ReadyNotifyer>, ILoadCompletedSync {
		
		protected final int eventSuccessPixels = EventManager.getEventId("successPixels");
		protected final int eventFailedPixels = EventManager.getEventId("failedPixels");
		/**
		 * Stays null until an outcome arrives, then holds true for success or false for failure;
		 * every access is made while holding this object's monitor.
		 */
		protected Boolean ready = null;
		
		/**
		 * Success and failure both move rendererState to 2, so a failed load is not retried by
		 * setState. Both also wake the waiter, ask the upstream to repaint and unregister this
		 * one-shot listener.
		 */
		public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			if (event.getEventId() == eventSuccessPixels) {
				rendererState = 2;
				synchronized (this) {
					ready = true;
					notify();
				}
				synchronized (instance) {
					if (before!=null)
						before.updateRequest();
					EventManager.getInstance().unregister(this);
				}	
			}
			else if (event.getEventId() == eventFailedPixels) {
				rendererState = 2;
				synchronized (this) {
					ready = false;
					notify();
				}
				synchronized (instance) {
					if (before!=null)
						before.updateRequest();
					EventManager.getInstance().unregister(this);
				}	
			}
		}

		public void handleUndoEvent(IEvent event, IUndoInfo undo,
				IResultInfo result) {
		}

		public IDiscardControl provideAccessControl() {
			return null;
		}

		/**
		 * The handler provider yields only this waiter itself, whatever the event or suffix.
		 */
		public Iterator<ReadyNotifyer> iterator() {
			return Collections.singletonList(this).iterator();
		}

		public Iterator<ReadyNotifyer> iterator(IEvent event, String suffix) {
			return iterator();
		}

		/**
		 * Blocks for at most 300000 ms, which is five minutes. An interruption is swallowed and
		 * simply ends the wait early.
		 */
		public synchronized boolean waitForCompletion() {
			if (ready == null)
				try {
					wait(300000);
				} catch (Throwable e) {}
			// still null after the timeout means loading has not completed
			return ready != null && ready;
		}
		
	}
	
	/**
	 * Set while paint is working on the image; setVisible(false) will not free the image while it
	 * is true.
	 */
	protected boolean inUse = false;
	protected IResampler resampler;
	protected LazyLut lazyLookupTable;
	/**
	 * Set by finish; it stops rendering and ends the loop in waitForSizeSet.
	 */
	boolean stopped;
	/**
	 * The last grayscale or blended presentation state applied; updateTF and doSecondaryCapture
	 * pass it on when a lookup table is built.
	 */
	protected DicomObject presentationState;
	protected IPerformanceTarget perf;
	/**
	 * Ensures the invalid-pixels warning is shown at most once for each renderer.
	 */
	protected boolean warningInvalidPixShown = false;

	/**
	 * The params map must hold "ds"; "fuse" is optional and is a TrafoStack when this renderer is
	 * fused onto another one.
	 */
	public ImageRenderer(IInstance instance, Map<String, Object> params) {
		super(params, new RendererState());
		
		this.instance = instance;
		
		man = EventManager.getInstance();
		
		DicomObject ds = (DicomObject) params.get("ds");
		
		// new Patient Space trafo
		PatientSpaceTrafo pTrafo = PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(new ImagePatientSpaceInfo(instance));
		RegistrationTrafo rTrafo = RegistrationTrafoFactory.getInstance().createRegistrationTrafo((TrafoStack)params.get("fuse"), pTrafo);
		tStack = TrafoFactory.getInstance().createDefaultImageTrafo(pTrafo, new ImageLocalSpaceTrafo(), rTrafo, instance.getDicomObject().getString(Tag.Modality));
		state.setTrafoStack(tStack);
		JustifyUtil.setJustify(tStack,ds);

		// Only a non-fused renderer applies the display set orientation, because fused renderers
		// reuse the stack of the main renderer.
		if (params.get("fuse")==null) {
			Orientation ori = (Orientation) tStack.createTrafoView("img.orientation");
			// (0072,0700) Display Set Patient Orientation
			ori.setOrientation(ds.getStrings(Tag.DisplaySetPatientOrientation));
		}
		
		lazyLookupTable = new LazyLut(instance, params);
		if (params.get("fuse")!=null)
			// fused renderers share the "main" trafo stack,
			// so the handlers are set up only once
			return;
		
		// The shared params map is changed here, so it now carries this renderer's stack under
		// "fuse" for whoever reads it later.
		params.put("fuse", tStack);
		hans = new ImageSetHandlers((FilteredImageSet) params.get("ImageSet"), tStack, this, (String) params.get("chan"));
	}
	
	/**
	 * rendererState goes 0 (nothing requested), then 1 (load in flight), then 2 (pixels present or
	 * the load ended). Only a request for 1 starts or joins a load; every other request returns a
	 * sync object that needs no waiting.
	 */
	public ILoadCompletedSync setState(int newState) {
		if (newState == 1 && rendererState == 0) {
			// Pixels that are already present need no load, so the state moves straight to done.
			if (instance.getPixelContainer()!=null) {
				rendererState = 2;
				return NothingToLoadSync.getInstance();
			}
			rendererState = 1;

			// The waiter is registered before the load event is sent, so a quick load still
			// reaches it.
			ReadyNotifyer ready = new ReadyNotifyer();
			// The topic uses the instance key with dots replaced, so a key such as "1.2.3" listens
			// on "data.instance.1_2_3".
			man.register(ready, "data.instance."+instance.getKey().replace('.','_'));
			IEvent e = man.createEvent(eventLoadPixels);
			e.setPayload(Collections.singletonList(instance));
			e.setDestination(null, "ch."+getChannel()+".data.handler");
			e.sendAsync();
			return ready;
		}
		else if (newState == 1 && rendererState == 1) {
			ReadyNotifyer ready = new ReadyNotifyer();
			man.register(ready, "data.instance."+instance.getKey().replace('.','_'));
			return ready;
		}
		return NothingToLoadSync.getInstance();
	}
	
	public abstract BufferedImage createBufferedImage(int wi, int hi);
	
	/**
	 * Sends a persistent "started" event first. An early return because rendering is not possible
	 * sends no "done" event, and an exception sends "failed" and is then rethrown.
	 */
	public void paint(RenderingContent renContent) {
		IEvent infoStart = man.createEvent(eventRenditionStarted);
		infoStart.setDestination(null, "info."+before.getRendererId());
		infoStart.setPersistent(true);
		infoStart.sendAsync(); 

		try {
			// Image and size are copied to locals, so a concurrent setSize or freeImage cannot
			// change them in the middle of this paint.
			BufferedImage localImg = img;
			int localWi = wi, localHi = hi;
			TrafoState tState = isRenderingPossible();
			if (tState==null)
				return;

			inUse = true;
			int ticketPixBState = getStatePixBTicket();
			int ticketPixFState = getStatePixFTicket();
			if (renContent.needRepaint || !(ticketPixBRendered == ticketPixBState && ticketPixFRendered == ticketPixFState)) {
				// A new image is made only when a repaint is due and the size differs. Resetting
				// ticketPixBRendered to 0 forces a full resample into the new buffer.
				if (localImg==null || localImg.getWidth()!=localWi || localImg.getHeight()!=localHi) {
					localImg = img = createBufferedImage(localWi, localHi);
					tStack.resizeDisplay(localImg.getWidth(), localImg.getHeight());
					ticketPixBRendered = 0;
				}
			}
			// The state is fetched again after resizeDisplay, so paintPixels sees the new display
			// geometry.
			tState = tStack.getState();
			if (tState==null)
				return;		
			
			if (perf!=null)
				perf.addTimestamp("sR", System.currentTimeMillis());
						
			paintPixels(renContent, tState, localImg, ticketPixBState, ticketPixFState);

			paintMeta(renContent, tState);

			// A renderer that became hidden during the paint gives back both its image and the
			// instance's pixel memory at once.
			if (!isVisible()) {
				freeImage();
				instance.getPixelContainer().releasePixels();
			}
			inUse = false;
			if (perf!=null)
				perf.addTimestamp("fR", System.currentTimeMillis());
			
			IEvent info = man.createEvent(eventRenditionDone);
			info.setDestination(null, "info."+before.getRendererId());
			info.setPersistent(true);
			info.sendAsync(); 
		}
		catch (Exception e) {
			e.printStackTrace();
			IEvent info = man.createEvent(eventRenditionFailed);
			info.setDestination(null, "info."+before.getRendererId());
			info.setPersistent(true);
			info.sendAsync(); 
			throw e;
		}
	}

	/**
	 * There are three paths: render-only draws overlays on the existing image; equal tickets reuse
	 * cached converted output; otherwise the image is resampled (only if the base ticket changed
	 * and resampling is requested), converted, rendered and meta-written, and then the rendered
	 * tickets are updated.
	 */
	protected void paintPixels(RenderingContent renContent, TrafoState tState,
			BufferedImage localImg, int ticketPixBState, int ticketPixFState) {
		if (renContent.isRenOnly()) {
			render(localImg, renContent, null, null, 0, 0);
		}
		else if (ticketPixBRendered == ticketPixBState && ticketPixFRendered == ticketPixFState) {
			convertCached(localImg, renContent);
		}
		else {
			// A resample that returns false means invalid pixels; the image is still converted and
			// shown.
			if (ticketPixBRendered != ticketPixBState && renContent.isRes())
				if (!resample(localImg, lazyLookupTable.accessLut(), tState.getDisplayToData(), 0, 0))
					if (!warningInvalidPixShown) {
						warningInvalidPixShown = true;
						Warning.showWarning((String) params.get("chan"), dsNumber, "InvalidPixels", "Image contains invalid pixels!", null);
					}
			convert(localImg, renContent, null, null, 0, 0);
			if (renContent.isRen())
				render(localImg, renContent, null, null, 0, 0);
			meta(renContent, tState);
			ticketPixBRendered = ticketPixBState;
			ticketPixFRendered = ticketPixFState;
			lastRendition = renContent;
		}
	}

	/**
	 * Metadata JSON is rebuilt only when the meta ticket changed; otherwise it is copied from
	 * lastRendition. lastRendition must already be set by an earlier full paintPixels.
	 */
	protected void paintMeta(RenderingContent renContent, TrafoState tState) {
		if (renContent.isRenOnly())
			return;
		int ticketMetaState = getStateMetaTicket();
		if (ticketMetaRendered == ticketMetaState)
			lastRendition.copyMetaTo(renContent);
		else {
			meta(renContent, tState);
			ticketMetaRendered = ticketMetaState;
			lastRendition.json = renContent.cloneJSON();
		}
	}

	/**
	 * Returns null whenever a paint cannot go ahead: no size, stopped, pixels missing after a
	 * blocking load, presentation states still pending, or no lookup table yet. Otherwise it
	 * returns the current trafo state.
	 */
	protected TrafoState isRenderingPossible() {
		{
			if (wi==0 || hi==0)
				return null;				
			if (stopped)
				return null;
			if (instance.getPixelContainer()==null) {
				if (rendererState==0 || rendererState==1) {
					// The calling thread blocks here for up to the ReadyNotifyer timeout while the
					// pixels load.
					ILoadCompletedSync sync = setState(1);
					if (!sync.waitForCompletion())
						return null;
				}
				if (instance.getPixelContainer()==null)
					return null;
			}
			checkTransferFunction();
			checkApplyPresentationState();
			// nonPixelInstances is cleared only by checkApplyPresentationState, which needs a size
			// and a transfer function, so rendering waits until both are present.
			if (nonPixelInstances!=null)
				return null;
			LookupTable lookupTable = lazyLookupTable.accessLut();
			if (lookupTable==null)
				return null;
			return tStack.getState();
		}
	}

	/**
	 * The stack and the interaction handlers are reset together under the stack lock, so a paint
	 * never sees one reset without the other.
	 */
	public void reset() {
		synchronized (tStack) {
			tStack.reset();
			ihMan.reset();
		}
		getRendererState().resetTf(getChannel());
	}

	public void updateRequest() {
		if (before!=null)
			before.updateRequest();
	}

	public void updateRequest(EventDiscardInfo disc) {
		if (before!=null)
			before.updateRequest(disc);
	}

	public abstract void convert(BufferedImage img, RenderingContent renContent, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace);

	protected abstract void convertCached(BufferedImage img, RenderingContent renContent);

	protected abstract void convertCachedBorder(RenderingContent renContent, BufferedImage img, RenderingContent lastContent);

	/**
	 * The resampler is created lazily from the pixel container, so it can only be made after the
	 * pixels are loaded.
	 */
	protected void assureResampler() {
		if (resampler==null) {
			resampler = ResamplerFactory.getInstance().createResampler("img", 
													instance.getPixelContainer());
			if (resampler==null)
				throw new RuntimeException("No resampler found for "+cont);
		}
	}

	/**
	 * Maps the display origin and the unit display axes into data space. The origin is a point and
	 * so takes the translation; the axes are vectors and take only the linear part. The origin is
	 * then shifted by the displacement, e.g. xDisplace 10 with col (0.5,0,0) moves it 5 data
	 * pixels in x.
	 */
	public boolean resample(BufferedImage img, LookupTable lookupTable, Matrix4d disp2data, int xDisplace, int yDisplace) {
		// The image must be backed by a DataBufferInt, so it has to be one of the int-pixel
		// BufferedImage types.
		int[] pixels = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
		Object data = instance.getPixelContainer().getPixels();
		int dataW = tStack.getPatientSpaceTrafo().getXSize();
		int dataH = tStack.getPatientSpaceTrafo().getYSize();
		int[] lut = lookupTable.getRgb();
		int lut_bgnd = lookupTable.getBgnd();
		Point3d ori = new Point3d();
		Vector3d col = new Vector3d(1,0,0);
		Vector3d row = new Vector3d(0,1,0);
		Vector3d slc = new Vector3d(0,0,1);
		disp2data.transform(ori);
		disp2data.transform(col);
		disp2data.transform(row);
		disp2data.transform(slc);
		ori.scaleAdd(xDisplace, col, ori);
		ori.scaleAdd(yDisplace, row, ori);
		assureResampler();
		boolean ret = resampler.resample(pixels, 0, img.getWidth(), img.getHeight(), data, dataW, dataH,
							ori, col, row, lut, lut_bgnd);

		// The handlers get the same sampling geometry, plus the slice axis, so their pixel layers
		// line up with the image.
		if (hans!=null) {
			hans.resample(pixels, 0, img.getWidth(), img.getHeight(), dataW, dataH, ori, col, row, slc);
		}

		return ret;
	}
	
	public void render(BufferedImage img, RenderingContent renContent, 
						Map<TrafoStack, TrafoStack> trafoMap,
						Map<String, Object> params, int xDisplace, int yDisplace) {
		
		Graphics2D gc = renContent.gc;
		if (hans!=null)
			hans.paint(gc, renContent.json, trafoMap, params, xDisplace, yDisplace);
	}

	/**
	 * Synchronized so that handler metadata and the trafo response are written into the JSON as
	 * one unit.
	 */
	protected synchronized void meta(RenderingContent renContent, TrafoState tState) {
		if (hans!=null)
			hans.meta(renContent.json);
		Matrix4d localTrafo = tStack.getLocalSpaceTrafo().getDisplayToLocal();
		JSONResponse.writeResponse(renContent.json, tState, localTrafo, getRendererId(), uiInfo);
	}
	
	/**
	 * Setting wi to 0 and stopped to true makes every later isRenderingPossible fail. Threads in
	 * waitForSizeSet notice stopped at their next wake-up, which is at most 30 s later.
	 */
	public void finish() {
		super.finish();
		wi = 0;
		stopped = true;
		img = null;
		if (cont!=null)
			before.getMemPool().release(cont);
	}
	
	/**
	 * When the size is unchanged, only pending presentation states are applied. Otherwise the
	 * container is dropped if freeContainer reports that it can no longer serve the new size, and
	 * the monitor calibration, the display resize and the size-set notification happen before the
	 * repaint request.
	 */
	public void setSize(int width, int height, JSONObject info) {
		if (wi==width && hi==height) {
			checkApplyPresentationState();
			return;
		}
		if (cont!=null && BIContainer.freeContainer(before.getMemPool(), cont, width, height))
				cont = null;
		wi = width;
		hi = height;
		tStack.getMonitorSpaceTrafo().calibrate(info);
		tStack.resizeDisplay(wi, hi);
		notifySizeSet();
		checkApplyPresentationState();
		updateRequest();
	}
	
	/**
	 * Runs at most once for each pending set. The unlocked check is a cheap early exit, and
	 * nonPixelInstances is checked again under the lock so that two callers cannot apply the same
	 * states twice. Each state is routed by its SOP class UID to a recapture handler; other
	 * classes are ignored.
	 */
	protected void checkApplyPresentationState() {
		if (nonPixelInstances==null || wi==0 || hi==0
				|| state.getTf()==null)
			return;
		synchronized (this) {
			if (nonPixelInstances==null)
				return;
			List<DicomObject> presentationStates = getPresentationStates();
			// No presentation states means nothing is pending, so the flag is cleared and
			// rendering can proceed.
			if (presentationStates==null) {
				nonPixelInstances = null;
				return;
			}
			for (int i=0;i<presentationStates.size();i++) {
				DicomObject pS = presentationStates.get(i);
				String sopClass = pS.getString(Tag.SOPClassUID);
				if ("1.3.6.1.4.1.40771.1002".equals(sopClass)
					|| "1.2.840.10008.5.1.4.1.1.7".equals(sopClass)) {
					new SecondaryReCapture(state, getChannel(), isRepresent()).recapture(pS, null, dsNumber);
				}
				else if ("1.2.840.10008.5.1.4.1.1.11.1".equals(sopClass)) {
					presentationState = pS;
					new GrayscalePS(state, getChannel(), instance).recapture(pS, dsNumber, getRendererId());
				}
				else if ("1.2.840.10008.5.1.4.1.1.11.4".equals(sopClass)) {
					presentationState = pS;
					new BlendedPS(state, getChannel(), instance).recapture(pS, dsNumber, getRendererId());
				}
			}
			nonPixelInstances = null;
		}
	}

	/**
	 * A performance target already set on this renderer is passed upstream. If the pixels are
	 * already present, the new upstream is asked to repaint at once, because the load event that
	 * would otherwise trigger this has already passed.
	 */
	@Override
	public void set(IUpstream before) {
		super.set(before);
		if (perf!=null && before instanceof IPerformanceHook)
			((IPerformanceHook) before).setPerformanceTarget(perf);
		synchronized (instance) {
			if (instance.getPixelContainer() != null)
				before.updateRequest();
		}
	}

	/**
	 * -1 means "not renderable yet" and is returned if any input is not ready. Otherwise the
	 * ticket is the sum of the parent, stack, lookup table and state tickets, e.g. 3+5+2+1 gives
	 * 11; any change to an input changes the sum seen by paint.
	 */
	public int getStatePixBTicket() {
		if (tStack==null)
			return -1;
		if (lazyLookupTable.getStateTicket()<0)
			return -1;
		if (nonPixelInstances!=null)
			return -1;
		int tStackTicket = tStack.getPixelTicket();
		if (tStackTicket<0)
			return -1;
		return super.getStatePixBTicket() + tStackTicket + lazyLookupTable.getStateTicket()
				+ state.getStatePixTicket();
	}

	public String getRendererType() {
		return "img";
	}
	
	/**
	 * The result object is shared by all renderers that answer the menu event, so only the first
	 * one to lock it creates the "Markup.basic" entry and the others return.
	 */
	protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) {
		super.fillContextMenu(result, menInfo);
		JSONObject ret;
		synchronized (result) {
			if ((ret = (JSONObject)result.get("Markup.basic"))!=null)
				return;
			result.put("Markup.basic", ret = new JSONObject());
		}
		ret.put("name", "Markup.basic");
		JSONArray markupBasicButtons = ButtonDescFactory.getInstance().createButtons(ihMan, menInfo, this, 
				getRendererType(), "Markup.basic", man.getSessionId());
		ret.put("btns", markupBasicButtons);
	}
	
	/**
	 * Handlers shrink and pixels are released on hide. The image itself is kept while a paint is
	 * using it; paint then frees it when it finishes.
	 */
	public void setVisible(boolean visible) {
		if (!visible) {
			if (hans!=null)
				hans.shrink();
			if (!inUse) {
				freeImage();
			}
			IPixelContainer pix = instance.getPixelContainer();
			if (pix != null)
				pix.releasePixels();
		}
	}

	/**
	 * The quick unlocked null check avoids taking the lock in the common case, and img is checked
	 * again under the lock. The image goes back to the container when one exists.
	 */
	protected void freeImage() {
		BufferedImage localImg = img;
		if (localImg==null)
			return;
		synchronized (this) {
			if (img==null)
				return;
			if (cont!=null)
				cont.free(localImg);
			img = null;
		}
	}
	
	/**
	 * The handlers get the first chance at each event. Any update other than None counts as
	 * consumed, so a repaint is requested and the renderer's own event handling is skipped.
	 */
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		super.handleEvent(event, undo, result);
		if (hans!=null) {
			IInteractionHandler.Update update = hans.handleEvent(event, undo, result); 
			if (update!=null && update != IInteractionHandler.Update.None) {
				updateRequest();
				return;
			}
		}
		if (event.getEventId()==eventSecondaryCapture) {
			try {
				Map<String, Object> sc = doSecondaryCapture((Map) event.getPayload());
				if (result!=null)
					result.put("ren0", sc);
			} catch (Exception e) {
				System.out.println("{"+EventManager.getInstance().getSessionId()+"} No Secondary capture possible (ImageRenderer): "
						+e.getMessage());
				e.printStackTrace();
			}
		}
		else if (event.getEventId()==eventContentDrop) {
			System.out.println("Content Drop");
			String sopInstanceUID = instance.getDicomObject().getString(Tag.SOPInstanceUID);
			if (event.getPayload() instanceof String)
				new SecondaryReCapture(getRendererState(), getChannel(), true).recapture((String) event.getPayload(), sopInstanceUID, dsNumber);
			else
				new SecondaryReCapture(getRendererState(), getChannel(), true).recapture((DicomObject) event.getPayload(), sopInstanceUID, dsNumber);
			// Setting -1 makes the rendered ticket differ from any ready state ticket, which
			// forces a full resample on the next paint.
			ticketPixBRendered = -1;
			updateRequest();
		}
		else if (event.getEventId()==eventContextMenu) {
			InteractionUiFactory.getInstance().applyMouseInteraction(ihMan, this, "img", result);
		}
		else if (event.getEventId()==eventAccessVolume) {
			// The volume is requested synchronously from the volume handler for the first image of
			// the set, and its "vol" result is copied into this event's result.
			IEvent createVolume = EventManager.getInstance().createEvent(eventCreateBrickedVolume);
			createVolume.setPayload(((FilteredImageSet) params.get("ImageSet")).getRenderableInstances().getImg().get(0));
			createVolume.setDestination(null, "vol.handler");
			IResultInfo ret = createVolume.sendSync();
			if (result!=null)
				result.put("vol", ret.get("vol"));
		}
		else if (event.getEventId()==eventAccessValue) {
			if (result!=null) {
				JSONObject coord = (JSONObject) event.getPayload();
				int[] lut = new int[lazyLookupTable.accessLut().getRgb().length];
				for (int i=0;i<lut.length;i++) {
					lut[i] = i;
				}
				// The display point is mapped to data coordinates, e.g. (100.7, 20.3) in data
				// space with a width of 512 reads index 100 + 20*512 = 10340. The pixel container
				// must hold short[] data for this cast to work.
				Point3d pt = new Point3d(coord.getInt("x"), coord.getInt("y"),0.);
				tStack.getDisplayToData().transform(pt);
				short[] data = (short[]) instance.getPixelContainer().getPixels();
				// The pixels are read as unsigned 16-bit values at the data point truncated to
				// whole pixels; a point outside the image bounds gives no value.
				if (pt.x<0 || pt.y<0 || pt.x>=tStack.getPatientSpaceTrafo().getXSize()
						|| pt.y>=tStack.getPatientSpaceTrafo().getYSize())
					return;
				int val = data[(int)pt.x + (int)pt.y* tStack.getPatientSpaceTrafo().getXSize()]&0xFFFF;
				System.out.println(val+" "+instance.getValueTrafo().da2lo(val));
				result.put("val", val);
			}
		}
		else if (event.getEventId() == eventLiveSync) {
		}
	}
	
	public void handleUndoEvent(IEvent event, IUndoInfo undo,
			IResultInfo result) {
		
	}


	public IDiscardControl provideAccessControl() {
		return null;
	}

	/**
	 * After the parent applies the transfer function, the lookup table is updated, pending
	 * presentation states are applied now that a function exists, and a repaint is requested.
	 */
	@Override
	protected void applyTransferFunction(JSONObject tf, EventDiscardInfo di) {
		super.applyTransferFunction(tf, di);
		updateTF(tf);
		checkApplyPresentationState();
		updateRequest();
	}

	/**
	 * When the parameters carry no scope info, the scope is derived from the optimized value range
	 * and the rescale intercept and slope, which default to 0 and 1 when the tags are absent.
	 */
	public void updateTF(JSONObject transferFunction) {
		if (transferFunction==null)
			return;
		JSONObject params = TF.getParams(transferFunction);
		lazyLookupTable.applyParamsTF(params, presentationState);
		if (!TF.hasInfo(params)) {
			int range = instance.getValueTrafo().getOptimizedValueRange();
			TF.setScope(params, range, 
									instance.getDicomObject().getDouble(Tag.RescaleIntercept, 0),
									instance.getDicomObject().getDouble(Tag.RescaleSlope, 1));
		}
	}
	
	/**
	 * Blocks until the pixels are loaded, the handlers are initialized and a display size is set,
	 * then fills missing params with defaults before capturing. The caller's params map is changed
	 * in place.
	 */
	public Map<String, Object> doSecondaryCapture(Map<String, Object> params) throws Exception {
		if (rendererState==0 || rendererState==1) {
			ILoadCompletedSync sync = setState(1);
			sync.waitForCompletion();
		}
		if (hans!=null)
			hans.waitForInitializationDone();
		SecondaryCapture sc = new SecondaryCapture(this, instance);
		waitForSizeSet();
		if (params.get("size")==null)
			params.put("size", new int[]{wi, hi});
		else if (params.get("size") instanceof String) {
			String size = (String) params.get("size");
			// "original" sizes the capture to the data grid with square pixels. For example,
			// 512x512 pixels with spacing[1] (x) of 0.5 and spacing[0] (y) of 1.0 gives min 0.5,
			// so the size is 512 by 1024.
			if ("original".equals(size)) {
				int xSize = tStack.getPatientSpaceTrafo().getXSize();
				int ySize = tStack.getPatientSpaceTrafo().getYSize();
				double[] spacing = DcmValue.getPixelSpacing(instance.getDicomObject());
				double xPixSize = spacing[1], yPixSize = spacing[0];
				double min = Math.min(xPixSize, yPixSize);
				xSize = (int)(xSize * (xPixSize/min));
				ySize = (int)(ySize * (yPixSize/min));
				params.put("size", new int[]{xSize, ySize});
			}
		}

		// The capture works on a cloned stack, so the live view is left unchanged. A non-identity
		// local transform is baked into the clone, and "reset" returns the clone to its defaults.
		if (params.get("tStack")==null) {
			TrafoStack scStack = tStack.clone((IntHashtable) params.get("dsDims"));
			LocalSpaceTrafo lst = scStack.getLocalSpaceTrafo();
			if (!lst.isIdentity())
				lst.applyTo(scStack);
			String tStackMod = (String) params.get("tStackMod");
			if ("reset".equals(tStackMod))
				scStack.reset();
			params.put("tStack", scStack);
		}
		// The trafomapping entry maps the live stack to the capture stack, so handlers can
		// translate their geometry into the capture view.
		if (params.get("trafomapping")==null)
			params.put("trafomapping", new HashMap<TrafoStack, TrafoStack>());
		((Map<TrafoStack, TrafoStack>)params.get("trafomapping")).put(tStack, (TrafoStack) params.get("tStack"));
		// Without a "tf" param, the current lookup table is used, waiting for it if needed, and it
		// is cloned so later changes do not affect the capture. A JSON function is adjusted to
		// this instance and built into a separate table.
		Object tf = params.get("tf");
		if (tf==null) {
			params.put("tf", lazyLookupTable.waitForLut().clone());
			params.put("tfJson", getRendererState().getTf());
		}
		else if (tf instanceof JSONObject) {
			JSONObject tfMod = TransferFunction.adjustParams(minMax, (JSONObject) tf, getInstance());
			LookupTable tfLut = LookupTable.createLut(null, tfMod, instance, presentationState);
			params.put("tf", tfLut);
			params.put("tfJson", tfMod);
		}
		if (params.get("compression")==null)
			params.put("compression", "jpeg");
		params.put("instances",Collections.singletonList(instance));
		params.put("ImageSet", (FilteredImageSet) this.params.get("ImageSet"));
		Map<String, Object> ret = sc.capture(params);
		ret.put("RenderingMode", "2D");
		return ret;
	}
	/**
	 * Flag set once by notifySizeSet; waitForSizeSet checks it without locking as a fast path.
	 */
	boolean sizeSet = false;
	
	public synchronized void notifySizeSet() {
		this.sizeSet = true;
		notifyAll();
	}
	
	/**
	 * Each wait lasts at most 30 s and the loop checks again, so the method returns only once a
	 * size is set or the renderer is stopped.
	 */
	public void waitForSizeSet() {
		if (sizeSet)
			return; // fast track
		synchronized (this) {
			while (!sizeSet && !stopped)
				try {
					wait(30000);
				} catch (Throwable e) {}
		}
	}
	
	public boolean isSizeSet() {
		return sizeSet;
	}
	
	/**
	 * Draws a plus sign two pixels long on each side of the point and leaves the centre pixel
	 * untouched.
	 */
	protected void debugPaintCross(int[] pix, int width, int height, Tuple2d tup, int color) {
		debugPaintDot(pix, width, height, (int)tup.x-2,(int)tup.y, color);
		debugPaintDot(pix, width, height, (int)tup.x-1,(int)tup.y, color);
		debugPaintDot(pix, width, height, (int)tup.x+1,(int)tup.y, color);
		debugPaintDot(pix, width, height, (int)tup.x+2,(int)tup.y, color);
		debugPaintDot(pix, width, height, (int)tup.x,(int)tup.y-2, color);
		debugPaintDot(pix, width, height, (int)tup.x,(int)tup.y-1, color);
		debugPaintDot(pix, width, height, (int)tup.x,(int)tup.y+1, color);
		debugPaintDot(pix, width, height, (int)tup.x,(int)tup.y+2, color);
	}

	/**
	 * Points outside the width-by-height buffer are skipped, so the cross can lie partly off the
	 * image.
	 */
	protected void debugPaintDot(int[] pix, int width, int height, int ptX, int ptY, int color) {
		if (ptX<width && ptX>=0 && ptY<height && ptY>=0) {
			pix[ptX+ptY*width] = color;			
		}
	}

	/**
	 * Outlines the data extent in display space and draws 50 mm rulers. With an x spacing of 0.5
	 * mm the ruler is 100 data pixels long before being mapped to display pixels.
	 */
	protected void dbgPaintDim(BufferedImage img, TrafoStack tStack) {
		Graphics2D gc = (Graphics2D) img.getGraphics();
		Matrix4d da2di = tStack.getDataToDisplay();
		PatientSpaceTrafo pTra = tStack.getPatientSpaceTrafo();
		int x = pTra.getXSize()-1, y = pTra.getYSize()-1;
		final Point3d oP = new Point3d(), xP = new Point3d(x, 0, 0),
					  yP = new Point3d(0, y, 0), mP = new Point3d(x, y, 0);
		da2di.transform(oP);
		da2di.transform(xP);
		da2di.transform(yP);
		da2di.transform(mP);

		gc.setColor(Color.blue);
		gc.draw(new Line2D.Double(oP.x, oP.y, xP.x, xP.y));
		gc.draw(new Line2D.Double(xP.x, xP.y, mP.x, mP.y));
		gc.draw(new Line2D.Double(mP.x, mP.y, yP.x, yP.y));
		gc.draw(new Line2D.Double(yP.x, yP.y, oP.x, oP.y));
		
		double rulerMM = 50.;
		double rulerXPx = rulerMM/pTra.getInfo().getXSpacing();
		double rulerYPx = rulerMM/pTra.getInfo().getYSpacing();
		Vector3d ruler = new Vector3d(rulerXPx, rulerYPx, 0);
		da2di.transform(ruler);
		
		gc.setColor(Color.green);
		gc.draw(new Line2D.Double(oP.x+10, oP.y+10, oP.x+10+ruler.x, oP.y+10));
		gc.draw(new Line2D.Double(oP.x+10, oP.y+10, oP.x+10, oP.y+10+ruler.y));
		
		gc.drawString(getDisplaySetNr()+"/"+getRendererId(), 20, tStack.getDispHeight()-30);
		gc.drawString("5cm= "+ruler.x+"px", 20, tStack.getDispHeight()-50);
	}

	public IInstance getInstance() {
		return instance;
	}

	public List<IInstance> getInstances() {
		return Collections.singletonList(instance);
	}

	public IFrameable createFrameable(int width, int height) {
		return new ImageFrameable(this, width, height);
	}

	public void setPerformanceTarget(IPerformanceTarget perf) {
		this.perf = perf;
		if (before instanceof IPerformanceHook)
			((IPerformanceHook) before).setPerformanceTarget(perf);
	}

	public IResampler getResampler() {
		return resampler;
	}

	public LazyLut getLUT() {
		return lazyLookupTable;
	}

	/**
	 * A lower-level variant for callers that supply their own buffer, offset and geometry. It
	 * takes no displacement and does not call the handlers.
	 */
	public boolean resample(int[] dst, int dOff, int dWidth, int dHeight,
			Point3d ori, Vector3d col, Vector3d row, int[] l, int l_bgnd) {
		Object data = instance.getPixelContainer().getPixels();
		int dataW = tStack.getPatientSpaceTrafo().getXSize();
		int dataH = tStack.getPatientSpaceTrafo().getYSize();
		assureResampler();
		return resampler.resample(dst, dOff, dWidth, dHeight, data, dataW, dataH, ori, col, row, l, l_bgnd);
	}
}
