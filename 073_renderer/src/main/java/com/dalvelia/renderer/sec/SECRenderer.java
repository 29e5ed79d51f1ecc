package com.dalvelia.renderer.sec;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.JSONResponse;
import com.dalvelia.renderer.NothingToLoadSync;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.img.PixelRenderer;
import com.dalvelia.renderer.lut.LazyLut;
import com.dalvelia.renderer.lut.LookupTable;
import com.dalvelia.renderer.sec.init.SECInit;
import com.dalvelia.renderer.sec.state.RendererStateSEC;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.trafo.TrafoState;
import com.dalvelia.renderer.vol.IVolume;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Renders sections (planes or slabs) of a volume: its init object gives the trafo stack, the
 * resampler and the lookup table; sub-classes sample ({@link #resample}) and hand the image on
 * ({@link #convert}). The volume is loaded once; the renderer asks for a rendering when it is.
 *
 * @param <S> state
 * @param <I> init object
 * @param <R> resampler
 */
public abstract class SECRenderer<S extends RendererStateSEC, I extends SECInit, R extends ISECResampler>
		extends PixelRenderer<S> {

	protected static final int eventSuccessVolume = EventManager.getEventId("successVolume");
	protected static final int eventFailedVolume = EventManager.getEventId("failedVolume");
	protected static final int eventAccessVolume = EventManager.getEventId("accessVolume");
	protected static final long LoadTimeout = 300000;

	protected I init;
	protected R resampler;
	protected LazyLut lazyLookupTable;
	protected IVolume vol;
	protected int wi;
	protected int hi;
	protected boolean stopped;
	protected boolean sizeSet;
	protected BufferedImage img;
	protected IEventHandlerProvider<IEventHandler> volProv;

	public SECRenderer(Map<String, Object> params, S state, I init) {
		super(params, state);
		this.init = init;
		man = EventManager.getInstance();
		vol = init.getVolume();
		volProv = EventManager.createEventHandlerProvider(new IEventHandler() {
			public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
				if (event.getEventId() == eventSuccessVolume || event.getEventId() == eventFailedVolume) {
					notifyVolumeReady();
				}
			}

			public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			}

			public IDiscardControl provideAccessControl() {
				return null;
			}
		});
		man.register(volProv, vol.getEventPath());
	}

	/**
	 * 0 not loaded, 1 loading, 2 loaded (or failed)
	 */
	public synchronized void changeState(int newState) {
		rendererState = newState;
		notifyAll();
	}

	/**
	 * The volume is loaded (or failed): render it.
	 */
	public void notifyVolumeReady() {
		changeState(2);
		updateRequest();
	}

	public ILoadCompletedSync setState(int newState) {
		if (newState != 1 || rendererState == 2) {
			return NothingToLoadSync.getInstance();
		}
		boolean load = false;
		synchronized (this) {
			if (rendererState == 0) {
				rendererState = 1;
				load = true;
			}
		}
		// the pixels of the instances are asked for once; their arrival fills the volume
		if (load) {
			vol.fetchVolume(man);
		}
		return new ILoadCompletedSync() {
			public boolean waitForCompletion() {
				synchronized (SECRenderer.this) {
					long end = System.currentTimeMillis() + LoadTimeout;
					while (rendererState != 2 && !stopped && System.currentTimeMillis() < end) {
						try {
							SECRenderer.this.wait(1000);
						} catch (InterruptedException e) {
							return false;
						}
					}
					return rendererState == 2;
				}
			}
		};
	}

	public IInstance getInstance() {
		return vol;
	}

	public List<IInstance> getInstances() {
		return vol.getInstances();
	}

	public abstract BufferedImage createBufferedImage(int width, int height);

	/**
	 * Samples the section shown by tStack into img.
	 */
	public abstract boolean resample(BufferedImage img, ISECResampler sampler, LookupTable lookupTable,
			TrafoStack tStack, double thickness, String mode, int xDisplace, int yDisplace);

	/**
	 * Hands the image to the rendering.
	 */
	public abstract void convert(BufferedImage img, RenderingContent renContent, Map<TrafoStack, TrafoStack> trafoMap,
			Map<String, Object> params, int xDisplace, int yDisplace);

	/**
	 * Hands the image of the last rendering on.
	 */
	protected abstract void convertCached(BufferedImage img, RenderingContent renContent);

	/**
	 * Draws over the image: the image set handlers.
	 */
	@SuppressWarnings("unchecked")
	public void render(BufferedImage img, RenderingContent renContent, Map<?, ?> trafoMap, Map<String, Object> params,
			int xDisplace, int yDisplace) {
		if (hans != null && renContent.gc != null) {
			hans.paint(renContent.gc, renContent.json, (Map<TrafoStack, TrafoStack>) trafoMap, params, xDisplace, yDisplace);
		}
	}

	public void meta(RenderingContent renContent, TrafoState tState) {
		if (hans != null) {
			hans.meta(renContent.json);
		}
		JSONResponse.writeResponse(renContent.json, tState, tStack.getLocalSpaceTrafo().getDisplayToLocal(),
				getRendererId(), uiInfo);
	}

	/**
	 * Applies presentation states once the renderer has a size and a transfer function.
	 */
	protected void checkApplyPresentationState() {
	}

	/**
	 * Renders when the volume is loaded, the transfer function set and the stack ready; draws the
	 * section only when something that changes the pixels changed.
	 */
	public void paint(RenderingContent renContent) {
		if (wi == 0 || hi == 0 || stopped) {
			return;
		}
		if (rendererState != 2 && !setState(1).waitForCompletion()) {
			return;
		}
		checkTransferFunction();
		LookupTable lut = lazyLookupTable.accessLut();
		TrafoState tState = tStack.getState();
		if (lut == null || tState == null) {
			return;
		}
		int ticketB = getStatePixBTicket();
		int ticketF = getStatePixFTicket();
		if (renContent.needRepaint || lastRendition == null || ticketB != ticketPixBRendered
				|| ticketF != ticketPixFRendered) {
			if (img == null || img.getWidth() != wi || img.getHeight() != hi) {
				img = createBufferedImage(wi, hi);
			}
			if (renContent.isRes()) {
				resample(img, resampler, lut, tStack, state.getThickness(), state.getThicknessMode(), 0, 0);
			}
			convert(img, renContent, null, null, 0, 0);
			if (renContent.isRen()) {
				render(img, renContent, null, null, 0, 0);
			}
			ticketPixBRendered = ticketB;
			ticketPixFRendered = ticketF;
			lastRendition = renContent;
		} else {
			convertCached(img, renContent);
		}
		meta(renContent, tState);
		ticketMetaRendered = getStateMetaTicket();
	}

	@Override
	public int getStatePixBTicket() {
		if (tStack == null || lazyLookupTable == null || lazyLookupTable.getStateTicket() < 0) {
			return -1;
		}
		int tStackTicket = tStack.getPixelTicket();
		if (tStackTicket < 0) {
			return -1;
		}
		return super.getStatePixBTicket() + tStackTicket + lazyLookupTable.getStateTicket() + state.getStatePixTicket();
	}

	public void setSize(int width, int height, JSONObject info) {
		if (wi == width && hi == height) {
			checkApplyPresentationState();
			return;
		}
		wi = width;
		hi = height;
		tStack.getMonitorSpaceTrafo().calibrate(info);
		tStack.resizeDisplay(wi, hi);
		notifySizeSet();
		checkApplyPresentationState();
		updateRequest();
		// the linked views (scale to fit) render only once all of them have a size: they update too
		updateLinked(null);
	}

	public synchronized void notifySizeSet() {
		sizeSet = true;
		notifyAll();
	}

	/**
	 * Waits until a size is set or the renderer is finished.
	 */
	public synchronized void waitForSizeSet() {
		while (!sizeSet && !stopped) {
			try {
				wait(30000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Takes the transfer function (its parameters under "params") into the lookup table; without
	 * scope the positions refer to the value range of the volume.
	 */
	public void updateTF(JSONObject tf) {
		if (lazyLookupTable.applyVolumeTF(tf, vol.getValueTrafo())) {
			checkApplyPresentationState();
			updateRequest();
		}
	}

	public void updateRequest() {
		if (before != null) {
			before.updateRequest();
		}
	}

	public void updateRequest(EventDiscardInfo disc) {
		if (before != null) {
			before.updateRequest(disc);
		}
	}

	/**
	 * Besides the events of a pixel renderer: "accessVolume" gives the volume (under "vol").
	 */
	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		super.handleEvent(event, undo, result);
		if (event.getEventId() == eventAccessVolume && result != null) {
			result.put("vol", vol);
		}
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	public IDiscardControl provideAccessControl() {
		return null;
	}

	@Override
	public void finish() {
		super.finish();
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		if (volProv != null) {
			man.unregister(volProv);
			volProv = null;
		}
	}
}
