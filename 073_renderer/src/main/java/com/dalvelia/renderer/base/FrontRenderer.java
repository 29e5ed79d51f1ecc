package com.dalvelia.renderer.base;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.IFrameable;
import com.dalvelia.renderer.ILoadCompletedSync;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.IValueSourceProvider;
import com.dalvelia.renderer.NothingToLoadSync;
import com.dalvelia.renderer.RenderingContent;
import com.dalvelia.renderer.RenditionPublish;
import com.dalvelia.renderer.mem.bi.BIPool;
import com.dalvelia.renderer.sc.ExifCompressor;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.dcm4che2.data.DicomObject;
import org.json.JSONObject;

/**
 * The renderer of a tile the user interface holds: it owns the tile's id ("ren.&lt;n&gt;"), size,
 * channel and display set, gives the rendering an image to draw into and publishes it as JPEG.
 * Events to "ren.&lt;n&gt;.front" and "ch.&lt;chan&gt;[.represent].ds.&lt;nr&gt;.front" go on to the
 * renderer it renders with; it asks for renderings with "ren.update" at its update path.
 */
public class FrontRenderer implements IUpstream, IDownstream {

	protected static final int eventRenUpdate = EventManager.getEventId("ren.update");
	protected static final int eventRenAccess = EventManager.getEventId("ren.access");
	protected static final int eventRenBorder = EventManager.getEventId("ren.border");
	protected static final int eventRenditionSize = EventManager.getEventId("renditionSize");

	protected static final AtomicInteger counter = new AtomicInteger();

	protected String rendererId;
	protected String chan;
	protected int dsNr;
	protected int index;
	protected boolean represent;
	protected int width;
	protected int height;
	protected boolean visible;
	protected String updatePath;
	protected BIPool memPool = new BIPool();
	protected IDownstream next;
	protected EventManager man;
	protected IEventHandlerProvider<FrontRenderer> prov;

	/**
	 * @param params "chan", "ds" (display set, its Display Set Number (0072,0202)), "idx",
	 *        "represent"
	 */
	public FrontRenderer(Map<String, Object> params) {
		rendererId = "ren." + counter.incrementAndGet();
		chan = (String) params.get("chan");
		DicomObject ds = (DicomObject) params.get("ds");
		dsNr = ds != null ? ds.getInt(0x00720202) : 0;
		Object idx = params.get("idx");
		index = idx instanceof Integer ? (Integer) idx : 0;
		represent = params.containsKey("represent");

		man = EventManager.getInstance();
		prov = EventManager.createEventHandlerProvider(this);
		Set<String> paths = new HashSet<String>();
		paths.add(rendererId + ".front");
		paths.add("ch." + chan + ".ds." + dsNr + ".front");
		if (represent) {
			paths.add("ch." + chan + ".represent.ds." + dsNr + ".front");
		}
		man.register(prov, paths);
	}

	public String getRendererId() {
		return rendererId;
	}

	public String getChannel() {
		return chan;
	}

	public int getDisplaySetNr() {
		return dsNr;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int idx) {
		index = idx;
	}

	public boolean isRepresent() {
		return represent;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public BIPool getMemPool() {
		return memPool;
	}

	public void add(IDownstream next) {
		this.next = next;
	}

	public void processChildrenParams(int idx, Map<String, Object> params, Object... args) {
		// NO-OP
	}

	public void set(IUpstream before) {
		// the front renderer renders for nobody
	}

	public void setUpdatePath(String path) {
		updatePath = path;
	}

	public void setSize(int width, int height, JSONObject info) {
		this.width = width;
		this.height = height;
		if (next != null) {
			next.setSize(width, height, info);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (next != null) {
			next.setVisible(visible);
		}
	}

	public ILoadCompletedSync setState(int newState) {
		return next != null ? next.setState(newState) : NothingToLoadSync.getInstance();
	}

	/**
	 * Renders into a new image of the tile's size unless the content brings its own graphics, and
	 * publishes the image (or the binary content the renderers left) when pixels were asked for.
	 */
	public void paint(RenderingContent renContent) {
		if (next == null || width <= 0 || height <= 0) {
			return;
		}
		if (renContent.json == null) {
			renContent.json = new JSONObject();
		}
		BufferedImage img = null;
		if (renContent.gc == null) {
			img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			renContent.gc = img.createGraphics();
		}
		Graphics2D gc = renContent.gc;
		try {
			next.paint(renContent);
			if (renContent.doPixels() && renContent.jsonImg == null && renContent.binary != null) {
				// the Base64 text of what the custom displays of the client draw themselves
				renContent.jsonImg = RenditionPublish.publish(man, renContent.binary, renContent.binary.length, RenditionPublish.Type.Text);
			} else if (img != null && renContent.doPixels() && renContent.jsonImg == null) {
				byte[] jpeg = ExifCompressor.compressData("jpeg", img, null);
				renContent.jsonImg = RenditionPublish.publish(man, jpeg, jpeg.length);
			}
		} finally {
			if (img != null) {
				gc.dispose();
				renContent.gc = null;
			}
		}
	}

	public void updateRequest() {
		updateRequest(null);
	}

	public void updateRequest(EventDiscardInfo disc) {
		if (updatePath == null) {
			return;
		}
		IEvent e = man.createEvent(eventRenUpdate);
		e.setPayload(this);
		e.setDestination(null, updatePath);
		if (disc != null) {
			e.setDiscardInfo(disc);
		}
		e.sendAsync();
	}

	public int getUpdatePixTicket() {
		return next != null ? next.getUpdatePixTicket() : -1;
	}

	public int getUpdateMetaTicket() {
		return next != null ? next.getUpdateMetaTicket() : -1;
	}

	public int getStatePixTicket() {
		return next != null ? next.getStatePixTicket() : -1;
	}

	public int getStateMetaTicket() {
		return next != null ? next.getStateMetaTicket() : -1;
	}

	public void incQualityTicket() {
		if (next != null) {
			next.incQualityTicket();
		}
	}

	public String getRendererType() {
		return next != null ? next.getRendererType() : null;
	}

	public ITrafoStackProvider getTrafoStackProvider() {
		return next != null ? next.getTrafoStackProvider() : null;
	}

	public IRendererStateProvider getRendererStateProvider() {
		return next != null ? next.getRendererStateProvider() : null;
	}

	/**
	 * A frameable starts from the state of the renderer: a renderer whose transfer function is on
	 * its way gets it first.
	 */
	public IFrameable createFrameable(int width, int height) {
		if (next instanceof IValueSourceProvider) {
			((IValueSourceProvider) next).getLUT().waitForLut();
		}
		return next != null ? next.createFrameable(width, height) : null;
	}

	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventRenAccess) {
			if (result != null) {
				result.put(rendererId, this);
			}
		} else if (event.getEventId() == eventRenBorder) {
			updateRequest();
		} else if (event.getEventId() == eventRenditionSize) {
			JSONObject size = (JSONObject) event.getPayload();
			int w = size.getInt("w"), h = size.getInt("h");
			ITrafoStackProvider image = getTrafoStackProvider();
			if ((w <= 0 || h <= 0) && image != null) {
				// a size of -1 is not given (WADO-URI without rows and columns): the size of the image
				w = image.getTrafoStack().getPatientSpaceTrafo().getXSize();
				h = image.getTrafoStack().getPatientSpaceTrafo().getYSize();
			}
			setSize(w, h, null);
		} else if (next != null) {
			next.handleEvent(event, undo, result);
		}
	}

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	public IDiscardControl provideAccessControl() {
		return null;
	}

	public void finish() {
		man.unregister(prov);
		if (next != null) {
			next.finish();
		}
	}

	public String toString() {
		return rendererId + " ch." + chan + " ds." + dsNr + " idx " + index;
	}
}
