package com.dalvelia.web.app.host.client;

import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.DisplaySetsPanel;
import com.dalvelia.web.app.host.client.gui.DragDropUtil;
import com.dalvelia.web.app.host.client.gui.FullScreenAction;
import com.dalvelia.web.app.host.client.gui.GlobalWarnings;
import com.dalvelia.web.app.host.client.gui.IDisplay;
import com.dalvelia.web.app.host.client.gui.ImageBoxPanel;
import com.dalvelia.web.app.host.client.gui.RootDragDropPanel;
import com.dalvelia.web.app.host.client.gui.display.NeuroDisplay;
import com.dalvelia.web.app.host.client.gui.display.NeuroMarkerDisplay;
import com.dalvelia.web.app.host.client.gui.display.NeuroTherapyDisplay;
import com.dalvelia.web.app.host.client.gui.display.NeuroTrendDisplay;
import com.dalvelia.web.app.host.client.gui.display.rendition.RenditionDisplay;
import com.dalvelia.web.app.host.client.gui.display.video.VideoDisplay;
import com.dalvelia.web.app.host.client.keys.KeyShortcuts;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;
import com.dalvelia.web.app.host.client.wigs.DisplaySets;
import com.dalvelia.web.app.host.client.wigs.ExtensionNeuroMarker;
import com.dalvelia.web.app.host.client.wigs.ExtensionPanel;
import com.dalvelia.web.app.host.client.wigs.ExtensionSR;
import com.dalvelia.web.app.host.client.wigs.HPWidgets;
import com.dalvelia.web.app.host.client.wigs.IHPWidget;
import com.dalvelia.web.app.host.client.wigs.IWig;
import com.dalvelia.web.app.host.client.wigs.ImageBox;
import com.dalvelia.web.app.host.client.wigs.Plugin;
import com.dalvelia.web.app.host.client.wigs.PluginContainer;
import com.dalvelia.web.app.host.client.wigs.PresentationGroup;
import com.dalvelia.web.app.host.client.wigs.UserInterface;
import com.dalvelia.web.app.host.shared.SerializedWidget;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Creates the UI from the serialized model which is retrieved asynchronously.
 */
public class WidgetFeeder implements ResizeHandler {

	/** Update ticket memorizing the last retrieved state */
	private int updateTicket = -1;

	/** Automatic resizing of content flag */
	private boolean doResizing;

	private String style;

	private String locale;

	private boolean hosted;

	private String bgnd;

	/** Top level container for all widgets */
	protected Panel imageContainer;

	/** Width of the image container */
	protected int _width;

	/** Height of the image container */
	protected int _height;

	protected RootDragDropPanel dragDrop;

	protected ITopOverlayPlane pgPlane;

	protected ITopOverlayPlane dsPlane;

	protected boolean monCalibChecked = false;

	protected double monPixX = 0;

	protected double monPixY = 0;

	protected double monScale = 1;

	/**
	 * Detaching the root container ends the event manager, so no further events run for a
	 * torn-down UI.
	 */
	private class AttachHandler implements AttachEvent.Handler {

	    @Override
	    public void onAttachOrDetach(AttachEvent event) {
	        if (!event.isAttached()) {
	            EventManager.getInstance().terminate();
	        }
	    }
	}

	/**
	 * Creates the feeder and assigns the container to be filled.
	 *
	 * @param width
	 *            The width of the container
	 * @param height
	 *            The height of the container
	 * @param doResizing
	 *            Automatic resizing of content flag
	 * @param style
	 *            The style used
	 * @param locale
	 *            The locale
	 * @param hosted
	 *            True if the client runs in the hosted scenario
	 * @param bgnd
	 *            Background color to indicate for renditions
	 */
	public WidgetFeeder(int width, int height, boolean doResizing, String style, String locale, boolean hosted,
		String bgnd) {
		this.doResizing = doResizing;
		this.style = style;
		this.locale = locale;
		this.hosted = hosted;
		this.bgnd = bgnd;

		_width = width;
		_height = height;

		// Expects the host page to contain an element with id "imageContainer".
		imageContainer = RootPanel.get("imageContainer");

		imageContainer.setWidth(width + "px");
		imageContainer.setHeight(height + "px");

		imageContainer.addAttachHandler(new AttachHandler());

		dragDrop = new RootDragDropPanel();
		dragDrop.register(imageContainer);
	}

	/**
	 * Creates a however deeply nested {@link IHPWidget} from the serialized model.
	 *
	 * @param result
	 *            The serialized model
	 * @param renFeeder
	 *            Poll manager for renditions
	 */
	public void onSuccess (SerializedWidget result, RenditionFeeder renFeeder, String ui) {
		// The drag-and-drop panel registered in the constructor is removed on the first model
		// received and is not registered again.
		if (dragDrop != null) {
			dragDrop.unregister(imageContainer);
			dragDrop = null;
		}

		// parse model top-down
		Map<String, IHPWidget> exists = HPWidgets.createExisting(imageContainer);
		Set<String> replace = HPWidgets.createReplace(result);

		HPWidgets.removeObsoletes(imageContainer, result, replace);
		KeyShortcuts.getInstance().init();

		// The tree is built before the first resize pass, so every new widget gets its size; the
		// ticket is stored last.
		parseSerializedWidgets(imageContainer, result, null, renFeeder, exists, replace, ui);
		if(imageContainer instanceof Widget) {
			propagateResize(imageContainer); // first resize cycle
		}
		updateTicket = result.getUpdateTicket();
	}

	/**
	 * Parses a widget model tree and populates the complete UI tree with content.
	 *
	 * @param parent
	 *            The parent UI widget
	 * @param serialized
	 *            The serialized model widget
	 * @param parentSerialized
	 *            The serialized parent widget; sometimes it is necessary to get info from its parent, e.g. specified
	 *            (sizes) for its children
	 * @param renFeeder
	 *            Rendition manager for polling
	 * @param exists
	 *            Map of existing widgets by their ids
	 * @param replace
	 *            Set of ids that have to be removed from their hierarchical place and replaced at new specified location
	 * @param ui
	 *            The user interface string required for processing
	 */
	protected void parseSerializedWidgets(HasWidgets parent, SerializedWidget serialized,
		SerializedWidget parentSerialized, RenditionFeeder renFeeder, Map<String, IHPWidget> exists,
			Set<String> replace, String ui) {
		IHPWidget ex = HPWidgets.getExisting(exists, serialized);
		// Children that the new model no longer holds are removed from an existing container
		// before it is updated.
		if (ex != null && ex instanceof HasWidgets) {
			HPWidgets.removeObsoletes((HasWidgets)ex, serialized, replace);
		}
		Widget child = createWidget(serialized, renFeeder, ex, ui);
		if (child != null) {
			// Only new widgets are attached; an existing one keeps its place and is updated in
			// place.
			if (ex == null) {
				if (parent instanceof IWig) {
					((IWig)parent).addWig(child);
				} else {
					parent.add(child);
				}
			}
			// Cell sizes inside a horizontal panel come from the parent model under keys such as
			// "child.<id>.width"; missing sizes fill the cell with "100%".
			if (parent instanceof HorizontalPanel) {
				String key = "child." + serialized.get("id") + ".";
				String widthKey = key + "width";
				String heightKey = key + "height";

				// parentSerialized is null only for the root; a root under a horizontal panel
				// would throw here.
				String childWidth = parentSerialized.get(widthKey);
				if (childWidth != null) {
					((HorizontalPanel)parent).setCellWidth(child, childWidth);
					child.setWidth(childWidth);
					if (child instanceof UserInterface) {
						((UserInterface) child).setInitialWidth(childWidth);
					}
				} else {
					((HorizontalPanel)parent).setCellWidth(child, "100%");
				}

				String childHeight = parentSerialized.get(heightKey);
				if (childHeight != null) {
					((HorizontalPanel)parent).setCellHeight(child, childHeight);
					child.setHeight(childHeight);
				} else {
					((HorizontalPanel)parent).setCellHeight(child, "100%");
				}
			} else if (parent instanceof VerticalPanel && child instanceof Frame) {
				String heightPx = serialized.get("height");
				((VerticalPanel)parent).setCellHeight(child, heightPx);
			}
		}

		// Children attach to the new widget when one was made; an unknown type returns null and
		// its children go to the current parent.
		for (int i = 0; i < serialized.children.size(); i++) {
			parseSerializedWidgets(
					child != null? (HasWidgets)child: parent,
					serialized.children.get(i),
					serialized,
					renFeeder,
					exists,
					replace, ui);
		}
	}

	/**
	 * Creates a specific UI widget from the serialized model.
	 *
	 * @param w
	 *            the serialized model
	 * @param renFeeder
	 *            Rendition manager for potential polling
	 * @param exist
	 *            Map of all specifically identified existing widgets
	 * @param ui
	 *            The user interface string required for processing
	 * @return a specific widget from the serialized model
	 */
	protected Widget createWidget(SerializedWidget w, RenditionFeeder renFeeder, IHPWidget exist, String ui) {
		// Dispatch is on the exact type string; unknown types return null and add no widget.
		String type = w.get("type");
		if ("PresentationGroup".equals(type)) {
			HorizontalPanel hPanel = PresentationGroup.modOrCreate(w, exist);
			setWidthHeight(hPanel, w);
			return hPanel;
		} else if ("DisplaySets".equals(type)) {
			DragDropUtil.updatePG(w);
			DisplaySetsPanel panel = DisplaySets.modOrCreate(w, exist, _width, _height);
			if ("true".equals(w.get("Startup"))) {
				panel.setStylePrimaryName("displaysets-transparent");
			}
			panel.filled = false;
			setWidthHeight(panel, w);
			// The display-sets and image-box panels are recorded as overlay planes for the
			// rendition displays created after them in the same pass.
			pgPlane = panel;
			GlobalWarnings.getInstance().setParent(panel);
			return panel;
		} else if ("ImageBox".equals(type)) {
			ImageBoxPanel panel = ImageBox.modOrCreate(w, exist, doResizing, ui);
			panel.setStylePrimaryName("imagebox");
			setWidthHeight(panel, w);
			dsPlane = panel;
			GlobalWarnings.getInstance().setParentIfNone(panel);
			return panel;
		} else if ("ImageBoxTile".equals(type)) {
			// The background colour is only sent before the rendition feeder holds its first
			// ticket, and only when a style is set.
			if(renFeeder.getUpdateTicket() == -1 && style != null) {
				// set background color from the bgnd parameter or a default depending on the style
				JSONObject p = null;

				if(bgnd == null) {
					// Without bgnd a default colour is picked from the style name; other styles
					// send no colour.
					if (style.contains("spirit")) {
						p = new JSONObject();
						p.put("color", new JSONNumber(0xffffff));
					} else if (style.contains("babyapp")) {
						p = new JSONObject();
						p.put("color", new JSONNumber(0xffdd55));
					}
				} else if (bgnd.length() == 6) {
					try {
						int col = Integer.parseInt(bgnd, 16);
						p = new JSONObject ();
						p.put("color", new JSONNumber(col));
					}catch(Throwable th) {
						ConsoleLog.log(Level.SEVERE, "Illegal bgnd parameter: " + bgnd);
					}
				}

				if (p != null) {
					IEvent e = EventManager.getInstance().createEvent("action.backgroundcolor");
					e.setDestination(w.get("renId") + ".back");
					e.setPayload(p);
					e.setPersistent(true);
					e.sendAsync();
				}
			}

			RenditionDisplay rd = RenditionDisplay.modOrCreate(w, exist, pgPlane, dsPlane);
			renFeeder.registerRenditionDisplay(rd);
			return rd;
		} else if ("ImageBoxTile.NeuroSignal".equals(type)) {
			NeuroDisplay rd = NeuroDisplay.modOrCreate(w, exist, pgPlane, dsPlane);
			renFeeder.registerRenditionDisplay(rd);
			return rd;
		} else if ("ImageBoxTile.NeuroMarker".equals(type)) {
			NeuroMarkerDisplay rd = NeuroMarkerDisplay.modOrCreate(w, exist, pgPlane, dsPlane);
			renFeeder.registerRenditionDisplay(rd);
			return rd;
		} else if ("ImageBoxTile.NeuroTrend".equals(type)) {
			NeuroTrendDisplay rd = NeuroTrendDisplay.modOrCreate(w, exist, pgPlane, dsPlane);
			renFeeder.registerRenditionDisplay(rd);
			return rd;
		} else if ("ImageBoxTile.NeuroTherapy".equals(type)) {
			NeuroTherapyDisplay rd = NeuroTherapyDisplay.modOrCreate(w, exist, pgPlane, dsPlane);
			renFeeder.registerRenditionDisplay(rd);
			return rd;
		} else if ("ImageBoxTile.Video".equals(type)) {
			VideoDisplay rd = VideoDisplay.modOrCreate(w, exist, pgPlane, dsPlane);
			renFeeder.registerRenditionDisplay(rd);
			return rd;
		} else if ("UserInterface".equals(type)) {
			VerticalPanel vPanel = UserInterface.modOrCreate(w, exist, this);
			vPanel.setStylePrimaryName("userinterface");
			setWidthHeight(vPanel, w);
			FullScreenAction.setUI(vPanel);
			return vPanel;
		}else if ("PluginContainer".equals(type)) {
			Widget vPanel = PluginContainer.modOrCreate(w, exist, hosted);
			vPanel.setStylePrimaryName("plugin-container");
			setWidthHeight(vPanel, w);
			return vPanel;
		} else if ("Plugin".equals(type)) {
			Widget iFrame = Plugin.modOrCreate(w, exist, style, locale);
			setWidthHeight(iFrame, w);
			return iFrame;
		} else if ("ExtensionPanel".equals(type)) {
			return ExtensionPanel.modOrCreate(w, exist, this);
		} else if ("ExtStructRep".equals(type)) {
			return ExtensionSR.modOrCreate(w, exist);
		} else if ("ExtEegMarker".equals(type)) {
			return ExtensionNeuroMarker.modOrCreate(w, exist);
		}
		return null;
	}

	/**
	 * A missing width or height in the model means "100%".
	 */
	private void setWidthHeight (UIObject ui, SerializedWidget w) {
		String width = w.get("width");
		String height = w.get("height");

		if (width == null)
			width = "100%";
		if (height == null)
			height = "100%";

		ui.setWidth(width);
		ui.setHeight(height);
	}

	/**
	 * Resize all involved image widgets according to new window size.
	 */
	@Override
	public void onResize(ResizeEvent event) {
		// A null event repeats the last known size, e.g. to force a fresh resize pass.
		if(event != null) {
			_width = event.getWidth();
			_height = event.getHeight();
		}
		imageContainer.setWidth(_width + "px");
		imageContainer.setHeight(_height + "px");

		propagateResize(imageContainer);
	}

	/**
	 * Propagates resize through entire span of containers, resizing each object as needed.
	 *
	 * @param w
	 *            A potential container
	 */
	protected void propagateResize(Widget w) {
		// Only the first matching type is notified; children of any container are still visited
		// below.
		if (w instanceof DisplaySetsPanel) {
			DisplaySetsPanel dsp = (DisplaySetsPanel)w;
			dsp.notifyResize(_width, _height);
		} else if (w instanceof ImageBoxPanel) {
			ImageBoxPanel ibp = (ImageBoxPanel)w;
			ibp.notifyResize();
		} else if (w instanceof IDisplay) {
			if (doResizing) {
				IDisplay rd = (IDisplay)w;
				// The size is sent only for displays that ask for updates and only when automatic
				// resizing is on.
				if(rd.isUpdateRepresent()) {
					// send the actual size on logical (screen) pixel level to the server
					JSONObject dim = new JSONObject();
					dim.put("w", new JSONNumber(rd.getRenditionWidth()));
					dim.put("h", new JSONNumber(rd.getRenditionHeight()));

					// add the monitor pixel calibration if available
					checkCalib();
					// The calibration is sent only when both cookie values were found and are
					// non-zero.
					if(monPixX != 0 && monPixY != 0) {
						dim.put("cx", new JSONNumber(monPixX));
						dim.put("cy", new JSONNumber(monPixY));
					}

					// report pixel scaling (e.g. Retina display) to the server
					dim.put("scale", new JSONNumber(monScale));

					IEvent e = EventManager.getInstance().createEvent("renditionSize");
					// Marked as progress so that a newer size can take the place of a pending
					// older one.
					e.setDiscardInfo(EventDiscardInfo.Progress);
					e.setDestination(rd.getUIPath());
					e.setPayload(dim);
					e.sendAsync();
				}
			}
		} else if (w instanceof PluginContainer) {
			PluginContainer pc = (PluginContainer)w;
			pc.notifyHeight(_height);
		} else if (w instanceof ExtensionSR) {
			((ExtensionSR)w).notifyResize();
		}
		if (w instanceof HasWidgets) {
			for (Iterator<Widget> itr = ((HasWidgets)w).iterator(); itr.hasNext();) {
				propagateResize(itr.next());
			}
			return;
		}
	}

	protected void checkCalib () {
		// Cookies and pixel ratios are read once; later changes to them are not picked up.
		if (! monCalibChecked) {
			// monitor calibration is read from cookies
			String mmPixX = Cookies.getCookie("dalvelia.mmPixX");
			String mmPixY = Cookies.getCookie("dalvelia.mmPixY");
			if(mmPixX != null && mmPixY != null) {
				// A non-numeric cookie value leaves the calibration unset.
				try {
					monPixX = Double.parseDouble(mmPixX);
					monPixY = Double.parseDouble(mmPixY);
				} catch (NumberFormatException ex) {
					monPixX = 0;
					monPixY = 0;
				}
			}

			// querying pixel density ratio for retina displays etc.
			monScale = getDevicePixelRatio() / getBackingStorePixelRatio();

			monCalibChecked = true;
		}
	}

	/**
	 * Get the updating ticket.
	 */
	public int getUpdateTicket(){
		return updateTicket;
	}

	/**
	 * Set the updating ticket; if -1, the UI is cleared.
	 */
	public void setUpdateTicket (int updateTicket) {
		this.updateTicket = updateTicket;
		// A ticket of -1 marks "no state" and clears the whole container.
		if (updateTicket == -1)
			imageContainer.clear();
	}

	/**
	 * Returns the ratio between device pixels and CSS3 pixels like on retina displays.
	 *
	 * @return The ratio typically being 1.0, 2.0
	 */
	public final native double getDevicePixelRatio() /*-{
		return $wnd.devicePixelRatio || 1;
	}-*/;

	/**
	 * Returns the ratio between the canvas pixels and the backing store for the current CSS3 pixel of the browser.
	 *
	 * @return The ratio typically being 1.0, varying between pixel (left side) and backing store ratio (display aspect
	 *         ratio)
	 */
	public final native double getBackingStorePixelRatio() /*-{
		// rendering context
		var ctx = $doc.createElement("canvas").getContext('2d');
		// backing store ratio from various browser vendors
		return ctx.webkitBackingStorePixelRatio || ctx.mozBackingStorePixelRatio || ctx.msBackingStorePixelRatio ||
			ctx.oBackingStorePixelRatio || ctx.backingStorePixelRatio || 1;
	}-*/;
}
