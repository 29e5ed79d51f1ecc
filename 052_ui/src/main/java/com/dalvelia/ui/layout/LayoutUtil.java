package com.dalvelia.ui.layout;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.ui.IDsWidget;
import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.IWidget;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.json.JSONObject;

/**
 * Helper methods, mostly due hanging protocol handling
 *
 */
public class LayoutUtil {

	/** Event id */
	protected static final int eventAccessGuiRoot = EventManager.getEventId("accessGuiRoot");

	/** Event id */
	protected static final int eventAccessRuntime = EventManager.getEventId("accessRuntime");

	/** Hanging protocol update */
	protected static final int eventHPUpdated = EventManager.getEventId("hp.updated");

	/** Event used to inform about tokens (per image set) available */
	protected static final int eventTokenAvail = EventManager.getEventId("headless.tokens.avail");
	
	/**
	 * Access the GUI root
	 * 
	 * @param chan The channel
	 * @return The gui root
	 */
	public static IGuiRoot getGuiRoot(String chan) {
		// The event is sent synchronously so the handler's reply map is available on return; a
		// missing "guiRoot" entry yields null.
		IEvent guiRootAcc = EventManager.getInstance().createEvent(eventAccessGuiRoot);
		guiRootAcc.setDestination(null, "ch."+chan+".gui.handler");
		return (IGuiRoot) guiRootAcc.sendSync().get("guiRoot");
	}
	
	/**
	 * Access the runtime object
	 * 
	 * @param chan The channel
	 * @return The runtime object
	 */
	public static com.dalvelia.ui.Runtime getRuntime(String chan) {
		// Same synchronous request as getGuiRoot, sent to the same gui handler but asking for the
		// "runtime" entry.
		IEvent runtimeAcc = EventManager.getInstance().createEvent(eventAccessRuntime);
		runtimeAcc.setDestination(null, "ch."+chan+".gui.handler");
		return (com.dalvelia.ui.Runtime) runtimeAcc.sendSync().get("runtime");
	}
	
	/**
	 * Retrieve the display sets widget from the given page
	 * 
	 * @param pg The page widget
	 * @return The display sets widget
	 */
	public static IWidget getDisplaySets(IWidget pg) {
		List<? extends IWidget> widgets = pg.getChildren();
		int i = 0;
		// Stops at the first child whose description id is "ds". If none matches, i equals size
		// and the get below throws IndexOutOfBoundsException.
		while (i < widgets.size() &&
			   !"ds".equals(widgets.get(i).getDescr().get("id")))
			i++;
		return widgets.get(i);
	}
	
	/**
	 * Append the given display sets to the hanging protocol
	 * 
	 * @param cont The image set
	 * @param dispSets The display sets to add
	 * @param naviLinks Navigation links to add
	 * @param syncLinks Synchronization links to add
	 */
	public static void addDStoHP(ImageSetContainer cont,
	                             List<DicomObject> dispSets,
	                             List<DicomObject> naviLinks,
	                             List<DicomObject> syncLinks) {
		// The stored protocol is never modified in place; a copy is edited and then set back, so
		// the container sees one complete replacement.
		DicomObject hpOrig = cont.getHangingProtocol();
		DicomObject hp     = new BasicDicomObject();
		hpOrig.copyTo(hp);
		DicomElement dss = hp.get(7471616);
		// Creates the display set sequence if the protocol has none yet, so appending works on an
		// empty protocol.
		if (dss == null)
			dss = hp.putSequence(7471616);
		/* Add */
		for (int i = 0; i < dispSets.size(); i++)
			dss.addDicomObject(dispSets.get(i));
		/* Navigation link */
		hp.remove(7471636);
		// The navigation sequence is always removed first. A null list leaves the protocol without
		// one, and an empty list leaves an empty sequence.
		if (naviLinks != null) {
			DicomElement naviS = hp.putSequence(7471636);
			for (int i = 0; i < naviLinks.size(); i++)
				naviS.addDicomObject(naviLinks.get(i));
		}
		/* Sync link */
		hp.remove(7471632);
		// Sync links follow the same rule: null removes the sequence, and an empty list keeps an
		// empty one.
		if (syncLinks != null) {
			DicomElement syncS = hp.putSequence(7471632);
			for (int i = 0; i < syncLinks.size(); i++)
				syncS.addDicomObject(syncLinks.get(i));
		}
		/* Set the new hanging protocol */
		cont.setHangingProtocol(hp);
	}
	
	/**
	 * Determine the next display set nr to be used
	 * 
	 * @param cont The image set
	 * @return The display set number
	 */
	public static int getNextDisplaySetNr(ImageSetContainer cont) {
		DicomObject hp       = cont.getHangingProtocol();
		DicomElement dss     = hp.get(7471616);
		int          max     = 0;
		// Uses the highest display set number, not the count, so gaps are not reused. Numbers 1, 2
		// and 5 give 6. A missing sequence throws NullPointerException, and an empty one gives 1.
		for (int i = 0; i < dss.countItems(); i++) {
			int dsNr = dss.getDicomObject(i).getInt(7471618);
			if (dsNr > max) max = dsNr;
		}
		return max+1;
	}
	
	/**
	 * Create one display set per given template. The display set numbers
	 * are assigned consecutively starting at dispNr, all display sets
	 * refer to the given image set number.
	 * 
	 * @param templates The display sets to be used as templates
	 * @param dispNr The first display set number
	 * @param imgSetNr The image set number
	 * @return The created display sets
	 */
	public static List<DicomObject> createDisplaySets(List<DicomObject> templates, int dispNr, int imgSetNr) {
		List<DicomObject> ret = new ArrayList<DicomObject>();
		// Template i gets number dispNr+i, so dispNr 4 with three templates gives 4, 5 and 6.
		// Every set uses a 1x1 tile count, which only matters for null templates.
		for (int i = 0; i < templates.size(); i++)
			ret.add(createDisplaySet(templates.get(i), dispNr+i, imgSetNr, 1, 1));
		return ret;
	}
	
	/**
	 * Create a display set from the given template and add the image set number.
	 * The returned element is meant to be used within the hanging protocol.
     * <p>
     * <code>DicomObject dispSet = createDisplaySet(cont.getDisplaySet(0), 1, 3);</code>
     * Here the info from the first existing display set will be used as a template
     * and a new display set with display set number 1 for image set 3 created.
     * <p>
     * This method will return a copy of the given template. The next free display
     * set number can be obtained by {@link #getNextDisplaySetNr(ImageSetContainer)}.
     * 
     * @param template The display set to be used as template
     * @param dispNr The display set number
     * @param imgSetNr The image set number
     * @return The final display set suitable to be inserted/appended to the
     *         hanging protocol
	 */
	public static DicomObject createDisplaySet(DicomObject template, int dispNr, int imgSetNr) {
		return createDisplaySet(template, dispNr, imgSetNr, 1, 1);
	}
	
	/**
	 * Create a display set from the given template and add the image set number.
	 * The returned element is meant to be used within the hanging protocol.
     * <p>
     * <code>DicomObject dispSet = createDisplaySet(cont.getDisplaySet(0), 1, 3, 1, 1);</code>
     * Here the info from the first existing display set will be used as a template
     * and a new display set with display set number 1 for image set 3 created.
     * <p>
     * In case no template is given (with other words the first argument of
     * this method is null) this method will create a tiled layout from scratch
     * using horiTiles horizontal and vertiTiles vertical tiles.
     * <p>
     * This method will always return a copy of whatever was taken as template.
     * The next free display set number can be obtained by
     * {@link #getNextDisplaySetNr(ImageSetContainer)}.
     * 
     * @param template The display set to be used as template
     * @param dispNr The display set number
     * @param imgSetNr The image set number
     * @param horiTiles The horizontal number of tiles to use
     * @param vertiTiles The vertical number of tiles to use
     * @return The final display set suitable to be inserted/appended to the
     *         hanging protocol
	 */
	public static DicomObject createDisplaySet(DicomObject template,
											   int         dispNr,
											   int         imgSetNr,
											   int         horiTiles,
											   int         vertiTiles) {
		// Always a fresh object, so later edits never touch the template.
		DicomObject dispSet = new BasicDicomObject();
		if (template != null)
			template.copyTo(dispSet);
		else {
			// Without a template, builds one box covering the whole area (0,0 to 1,1) and splits
			// it into horiTiles by vertiTiles tiles.
			DicomElement ibxs = dispSet.putSequence(7471872);
			DicomObject  ibx  = ibxs.addDicomObject(new BasicDicomObject());
			ibx.putInt(7471874, VR.US, 1);
			ibx.putDoubles(7471368, VR.FD,
						   new double[] {0, 0, 1, 1});
			ibx.putString(7471876, VR.CS, "TILED");
			ibx.putInt(7471878, VR.US, horiTiles);
			ibx.putInt(7471880, VR.US, vertiTiles);
		}
		// These values are written after the copy, so they override whatever the template carried.
		dispSet.putInt(7471618, VR.US, dispNr);
		dispSet.putInt(7471620, VR.US, 1);
		dispSet.putInt(7471154, VR.US, imgSetNr);
		return dispSet;
	}
	
	/**
	 * Create a hanging protocol with a single display set
	 * 
	 * @param ds The one and only display set
	 * @return The hanging protocol
	 */
	public static DicomObject createHangingProtocol(DicomObject ds) {
		DicomObject hp = new BasicDicomObject();
		// Fixed identifier and name; every protocol built here shares them.
		hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.9999");
		hp.putString(7471106, VR.SH, "ImageSetCapture");
		DicomElement dss = hp.putSequence(7471616);
		dss.addDicomObject(ds);
		return hp;
	}
	
	/**
	 * Remove display sets from a copy of the original hanging protocol and
	 * replace the original one inside the image set container by that copy.
	 * If no widgets are given, all display sets are removed.
	 * 
	 * @param cont The image set container
	 * @param wigs The widgets whose display set should be removed
	 * @return The last removed display set, or null
	 */
	public static DicomObject removeDSfromHP(ImageSetContainer cont,
											 List<IWidget>     wigs) {
		DicomObject hpOrig      = cont.getHangingProtocol();
		DicomObject hp          = new BasicDicomObject();
		hpOrig.copyTo(hp);
		DicomElement dss        = hp.get(7471616);
		DicomObject  ds         = null;
		// A null widget list clears all display sets. An empty list removes nothing but still
		// installs the copy.
		if (wigs == null) {
			while (dss.countItems() > 0)
				dss.removeDicomObject(0);
		}
		else {
			for (int w = 0; w < wigs.size(); w++) {
				// Each widget must be an IDsWidget, or the cast throws ClassCastException. Only
				// the first display set with a matching number is removed per widget.
				int dsNr = ((IDsWidget) wigs.get(w)).getDsNr();
				int i    = 0;
				while (i < dss.countItems() &&
					   dss.getDicomObject(i).getInt(7471618) != dsNr)
					i++;
				// Widgets without a matching set are skipped. The return value holds only the last
				// set removed.
				if (i < dss.countItems())
					ds = dss.removeDicomObject(i);
			}
		}
		cont.setHangingProtocol(hp);
		return ds;
	}
	
	/**
	 * Remove display set widgets from the given display sets widget.
	 * <p>
	 * The image set key is used for identification. If isKey is null
	 * then all display set widgets will be removed.
	 * 
	 * @param dss The display sets widget
	 * @param isKey The unique key of the image set
	 * @return The list of removed widgets
	 */
	public static List<IWidget> removeWidget(IWidget dss, String isKey) {
		List<? extends IWidget> diSes = dss.getChildren();
		if (isKey == null) {
			List<IWidget> removed  = new ArrayList<IWidget>(diSes.size());
			// diSes is the live child list, so it shrinks as widgets are removed. This loop relies
			// on that to end.
			while (diSes.size() > 0) {
				IWidget ds = dss.getChildren().get(0);
				removed.add(ds);
				dss.removeWidget(ds);
			}
			return removed;
		}
		else {
			List<IWidget> removed  = new ArrayList<IWidget>();
			for (int i = 0; i < diSes.size(); i++) {
				IDsWidget ds = (IDsWidget) dss.getChildren().get(i);
				if (isKey.equals(ds.getImgSetKey())) {
					dss.removeWidget(ds);
					removed.add(ds);
					// The live list shifted left after the removal, so the same index is checked
					// again.
					i--;
				}
			}
			return removed;
		}
	}
	
	/**
	 * Remove display set widgets from the given display sets widget and
	 * unregister them from the gui root.
	 * <p>
	 * The display set number is used for identification. If dsNr is -1
	 * then all display set widgets will be removed.
	 * 
	 * @param guiRoot The gui root
	 * @param dss The display sets widget
	 * @param dsNr The unique display set number
	 * @return The list of removed widgets
	 */
	public static List<IWidget> removeWidget(IGuiRoot guiRoot, IWidget dss, int dsNr) {
		List<? extends IWidget> diSes = dss.getChildren();
		if (dsNr == -1) {
			List<IWidget> removed  = new ArrayList<IWidget>(diSes.size());
			// Each widget is unregistered before removal, while it is still attached to the
			// display sets widget.
			while (diSes.size() > 0) {
				IWidget ds = dss.getChildren().get(0);
				((IDsWidget) ds).unregister(guiRoot);
				dss.removeWidget(ds);
				removed.add(ds);
			}
			return removed;
		}
		else {
			List<IWidget> removed  = new ArrayList<IWidget>();
			for (int i = 0; i < diSes.size(); i++) {
				IDsWidget ds = (IDsWidget) dss.getChildren().get(i);
				if (dsNr == ds.getDsNr()) {
					ds.unregister(guiRoot);
					dss.removeWidget(ds);
					removed.add(ds);
					// Step back because removal shifted the following children onto index i.
					i--;
				}
			}
			return removed;
		}
	}
	
	/**
	 * Update the transfer function handler. It will use the content of the image set
	 * container to update the presets.
	 * 
	 * @param chan The channel
	 * @param cont The image set container
	 */
	public static void updateTF(String chan, ImageSetContainer cont) {
		IEvent presetsUpdate = EventManager.getInstance().createEvent(eventHPUpdated);
		presetsUpdate.setPayload(cont);
		presetsUpdate.setDestination(null, "ch."+chan+".tf.handler");
		// Sent asynchronously, so the handler may still be working when this method returns.
		presetsUpdate.sendAsync();
	}

	/**
	 * Update the mask handler. It will use the content of the image set
	 * container to update the presets.
	 * 
	 * @param chan The channel
	 * @param cont The image set container
	 */
	public static void updateMsk(String chan, ImageSetContainer cont) {
		IEvent presetsUpdate = EventManager.getInstance().createEvent(eventHPUpdated);
		presetsUpdate.setPayload(cont);
		presetsUpdate.setDestination(null, "ch."+chan+".msk.handler");
		presetsUpdate.sendAsync();
	}
	
	/**
	 * Take the token (as it comes from the backend), enhance it with a display set nr,
	 * then forward the new token
	 * 
	 * @param chan The channel
	 * @param content The token from the backend ...
	 * @param displaySetNr The display set nr (put into the token)
	 */
	public static void updateTokens(String chan, JSONObject content, int displaySetNr) {
		// The token is changed in place, so the caller's object now carries "dspNr".
		content.put("dspNr", displaySetNr);
		String key = content.getString("isKey");
		IEvent e   = EventManager.getInstance().createEvent(eventTokenAvail);
		e.setPayload(content);
		// Dots in the key become underscores so the key is a single segment of the dotted
		// destination. Persistence lets subscribers that attach later still get the token.
		e.setDestination(null, "ch."+chan+".headless.tokens."+key.replace('.', '_'));
		e.setPersistent(true);
		e.sendAsync();
	}
	
}
