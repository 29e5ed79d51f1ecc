package com.dalvelia.renderer.base;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.ImageSetHandlers;
import com.dalvelia.renderer.NothingToLoadSync;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerManager;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

/**
 * A data renderer that draws nothing but its image set handlers; base of the renderers that draw
 * their data themselves (override {@link #resample}, {@link #render}, {@link #meta},
 * {@link #convert}, ...). Also the renderer of the method "empty".
 */
public class EmptyRenderer implements IDownstream {

	protected static final int eventRenditionStarted = EventManager.getEventId("renditionStarted");
	protected static final int eventRenditionDone = EventManager.getEventId("renditionDone");
	protected static final int eventRenditionFailed = EventManager.getEventId("renditionFailed");
	protected static final int eventContextMenu = EventManager.getEventId("contextMenu");
	protected static final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
	protected static final int eventRendererDirty = EventManager.getEventId("rendererDirty");

	protected Map<String, Object> params;
	protected EventManager man;
	protected IEventHandlerProvider<EmptyRenderer> prov;
	protected IUpstream before;
	protected InteractionHandlerManager ihMan = new InteractionHandlerManager();
	protected ImageSetHandlers hans;

	protected String chan;
	protected int dsNumber;
	protected boolean represent;
	protected int wi;
	protected int hi;
	protected boolean stopped;
	protected boolean sizeSet;

	protected BufferedImage img;
	protected RenderingContent lastRendition;
	protected int ticketSize;
	protected int ticketSizeRendered = -1;
	protected int ticketMetaRendered = -1;

	/**
	 * @param params "chan", "ds" (display set), "represent"
	 */
	public EmptyRenderer(Map<String, Object> params) {
		this.params = params;
		man = EventManager.getInstance();
		chan = (String) params.get("chan");
		DicomObject ds = (DicomObject) params.get("ds");
		dsNumber = ds != null ? ds.getInt(0x00720202) : 0;
		represent = params.containsKey("represent");
	}

	protected void createImageSetHandlers(FilteredImageSet imgSet, TrafoStack tStack, IRenderer renderer, String chan) {
		hans = new ImageSetHandlers(imgSet, tStack, renderer, chan);
	}

	public void set(IUpstream before) {
		this.before = before;
		if (prov == null) {
			prov = EventManager.createEventHandlerProvider(this);
			Set<String> paths = new HashSet<String>();
			paths.add(before.getRendererId() + ".back");
			paths.add("ch." + before.getChannel() + ".ds." + before.getDisplaySetNr() + ".back");
			if (represent) {
				paths.add("ch." + before.getChannel() + ".represent.ds." + before.getDisplaySetNr() + ".back");
			}
			man.register(prov, paths);
		}
	}

	public String getRendererId() {
		return before.getRendererId();
	}

	public int getIndex() {
		return before.getIndex();
	}

	public int getDisplaySetNr() {
		return dsNumber;
	}

	public String getChannel() {
		return chan;
	}

	public boolean isRepresent() {
		return represent;
	}

	public boolean isVisible() {
		return before != null && before.isVisible();
	}

	public void setVisible(boolean visible) {
		if (hans != null && !visible) {
			hans.shrink();
		}
	}

	public void setSize(int width, int height, JSONObject info) {
		if (wi == width && hi == height) {
			return;
		}
		wi = width;
		hi = height;
		ticketSize++;
		notifySizeSet();
		updateRequest();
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

	public ILoadCompletedSync setState(int newState) {
		return NothingToLoadSync.getInstance();
	}

	/**
	 * Called before a rendering.
	 */
	protected void init() {
	}

	public BufferedImage createBufferedImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Renders pixels when they changed (or must be drawn again), then the meta data.
	 */
	public void paint(RenderingContent renContent) {
		IEvent infoStart = man.createEvent(eventRenditionStarted);
		infoStart.setDestination(null, "info." + before.getRendererId());
		infoStart.setPersistent(true);
		infoStart.sendAsync();
		if (wi == 0 || hi == 0) {
			return;
		}
		try {
			init();
			int ticketPix = getStatePixTicket();
			int ticketMeta = getStateMetaTicket();
			if (renContent.needRepaint || ticketPix != ticketSizeRendered || lastRendition == null) {
				if (img == null || img.getWidth() != wi || img.getHeight() != hi) {
					img = createBufferedImage(wi, hi);
				}
				resample(img, renContent, wi, hi, 0, 0);
				convert(img, renContent);
				render(img, renContent, null, null, 0, 0);
				meta(renContent);
				lastRendition = renContent;
			} else {
				lastRendition.copyPixTo(renContent);
				if (renContent.gc != null && img != null) {
					renContent.gc.drawImage(img, 0, 0, null);
				}
				meta(renContent);
			}
			ticketSizeRendered = ticketPix;
			ticketMetaRendered = ticketMeta;
			IEvent info = man.createEvent(eventRenditionDone);
			info.setDestination(null, "info." + before.getRendererId());
			info.setPersistent(true);
			info.sendAsync();
		} catch (RuntimeException e) {
			IEvent info = man.createEvent(eventRenditionFailed);
			info.setDestination(null, "info." + before.getRendererId());
			info.setPersistent(true);
			info.sendAsync();
			throw e;
		}
	}

	/**
	 * Draws the data into img.
	 */
	public void resample(BufferedImage img, RenderingContent renContent, int width, int height, int xDisplace,
			int yDisplace) {
		// nothing to draw
	}

	/**
	 * Hands the drawn image to the rendering.
	 */
	protected void convert(BufferedImage img, RenderingContent renContent) {
		if (renContent.gc != null) {
			renContent.gc.drawImage(img, 0, 0, null);
		}
	}

	/**
	 * Draws over the image: the image set handlers.
	 */
	public void render(BufferedImage img, RenderingContent renContent, Map<TrafoStack, TrafoStack> trafoMap,
			Map<String, Object> params, int xDisplace, int yDisplace) {
		Graphics2D gc = renContent.gc;
		if (hans != null && gc != null) {
			hans.paint(gc, renContent.json, trafoMap, params, xDisplace, yDisplace);
		}
	}

	protected synchronized void meta(RenderingContent renContent) {
		if (hans != null && renContent.json != null) {
			hans.meta(renContent.json);
		}
	}

	/**
	 * @return the capture, null when the renderer makes none
	 */
	protected Map<String, Object> doSecondaryCapture(Map<String, Object> params) throws Exception {
		return null;
	}

	protected void fillContextMenu(IResultInfo result, ContextMenuInfo menInfo) {
	}

	protected void applyMouseInteractions(IResultInfo result) {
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

	public int getStatePixTicket() {
		return ticketSize + (hans != null ? hans.getStatePixBTicket() + hans.getStatePixFTicket() : 0);
	}

	public int getStateMetaTicket() {
		return hans != null ? hans.getStateMetaTicket() : 0;
	}

	public int getUpdatePixTicket() {
		return ticketSizeRendered;
	}

	public int getUpdateMetaTicket() {
		return ticketMetaRendered;
	}

	public void incQualityTicket() {
		ticketSize++;
	}

	public IFrameable createFrameable(int width, int height) {
		return null;
	}

	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		IInteractionHandler ih = ihMan.getEventInteraction(this, event);
		if (ih != null) {
			IInteractionHandler.Update update = ih.handleEvent(event, undo, result);
			if (update != null && update != IInteractionHandler.Update.None) {
				updateRequest(event.getDiscardInfo());
				return;
			}
		}
		if (hans != null) {
			IInteractionHandler.Update update = hans.handleEvent(event, undo, result);
			if (update != null && update != IInteractionHandler.Update.None) {
				updateRequest();
				return;
			}
		}
		if (event.getEventId() == eventContextMenu) {
			fillContextMenu(result, (ContextMenuInfo) event.getPayload());
			applyMouseInteractions(result);
		} else if (event.getEventId() == eventSecondaryCapture) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> sc = doSecondaryCapture((Map<String, Object>) event.getPayload());
				if (sc != null && result != null) {
					result.put("ren0", sc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (event.getEventId() == eventRendererDirty) {
			updateRequest();
		}
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	public IDiscardControl provideAccessControl() {
		return null;
	}

	public void finish() {
		stopped = true;
		synchronized (this) {
			notifyAll();
		}
		if (prov != null) {
			man.unregister(prov);
			prov = null;
		}
		ihMan.reset();
		if (hans != null) {
			hans.finish();
		}
	}
}
