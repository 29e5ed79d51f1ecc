/*
 * Tracks which segmentation masks are enabled for each hanging-protocol display set. It publishes
 * two things: a mask list with visual properties for the mask panel, and a set of mask ids for
 * each display set for the renderer. handleEvent sends each event to a method that updates the
 * shared state (maskIds, maskIdsScope, dispNrs, volumes, selMask) and reports whether anything
 * changed; a true result then triggers updateRenderer. Every state change ends in updateMasks,
 * which publishes nothing until display sets, mask ids and volumes have all arrived, so these
 * events may come in any order. Masks are found by id among the add-ons of loaded volumes, and
 * colors map to positions on a ramp image that is loaded once and cached.
 */
package com.dalvelia.seg;

import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IDynamicEventHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.tasks.mask.MaskAccess;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class MaskHandler implements IDynamicEventHandler {

	/**
	 * Each event id is looked up by name once, when the class loads, and handleEvent compares it
	 * with getEventId.
	 */
	protected static final int eventHPSelected = EventManager.getEventId("hp.selected");
	protected static final int eventHPOffline = EventManager.getEventId("hp.offline");
	protected static final int eventHPUpdated = EventManager.getEventId("hp.updated");

	protected static final int eventMetadataVolume = EventManager.getEventId("metadataVolume");

	protected static final int eventMasksEnable = EventManager.getEventId("masks.enable");
	protected static final int eventMasksDisable = EventManager.getEventId("masks.disable");
	protected static final int eventMasksEnabled = EventManager.getEventId("masks.enabled");
	protected static final int eventMasksIconRound = EventManager.getEventId("masks.icon.round");
	protected static final int eventMasksIconRect = EventManager.getEventId("masks.icon.rect");

	protected static final int eventMaskPropAlpha = EventManager.getEventId("mask.prop.alpha");
	protected static final int eventMaskPropColor = EventManager.getEventId("mask.prop.color");
	protected static final int eventMaskPropPreset = EventManager.getEventId("mask.prop.preset");
	protected static final int eventMaskSelected = EventManager.getEventId("mask.selected");
	protected static final int eventMaskSave = EventManager.getEventId("mask.save");

	protected static final int eventMasksDisp = EventManager.getEventId("masks.display");
	protected static final int eventMasksAvail = EventManager.getEventId("masks.available");
	protected static final int eventRenUpdate = EventManager.getEventId("ren.update");

	/**
	 * Set in setSharedInfo; every outgoing destination address is built from it.
	 */
	protected String chan;
	/**
	 * Rebuilt on each hanging-protocol event; null until the first one arrives.
	 */
	protected List<Integer> dispNrs;
	protected List<IVolume> volumes;
	/**
	 * Ordered list of enabled mask ids; its order sets the order of the panel list and the default
	 * selection.
	 */
	protected List<String> maskIds;
	protected String selMask;
	/**
	 * Maps a mask id to the display set numbers it is enabled for. A mask with no entry goes to
	 * every display set, and an entry is removed once its last number is gone.
	 */
	protected Map<String, Set<Integer>> maskIdsScope = new HashMap<String, Set<Integer>>();
	/**
	 * Created on the first real change in addMaskIds and registered for data.instance events.
	 */
	protected IEventHandlerProvider<MaskHandler> prov;
	/**
	 * Filled lazily by resolveRamp and reused after that.
	 */
	protected int[] rmpColor;

	@Override
	public void setSharedInfo(String channel, Map<String, Object> shared) {
		this.chan = channel;
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventMasksEnable) {
			// Enable and disable payloads are an Object array holding the set of mask ids and a
			// display set number, which may be null.
			Object[] info = (Object[]) event.getPayload();
			Set<String> toEnable = (Set<String>) info[0];
			Integer dsNr = (Integer) info[1];
			if (addMaskIds(toEnable, dsNr))
				updateRenderer(dsNr, false);

		} else if (event.getEventId() == eventMasksDisable) {
			Object[] info = (Object[]) event.getPayload();
			Set<String> toDisable = (Set<String>) info[0];
			Integer dsNr = (Integer) info[1];
			removeMaskIds(toDisable, dsNr);
			updateRenderer(dsNr, false);

		} else if (event.getEventId() == eventMasksEnabled) {
			if (enableMasksGlobally((JSONObject) event.getPayload()))
				updateRenderer();

		} else if (event.getEventId() == eventHPSelected) {
			// Selection updates the renderer only when setDisplaySets published, while the offline
			// and updated cases below always push the current sets.
			if (setDisplaySets((ImageSetContainer) event.getPayload()))
				updateRenderer(null, true);

		} else if (event.getEventId() == eventHPOffline) {
			setDisplaySets((ImageSetContainer) event.getPayload());
			updateRenderer(null, true);

		} else if (event.getEventId() == eventHPUpdated) {
			setDisplaySets((ImageSetContainer) event.getPayload());
			updateRenderer(null, true);

		} else if (event.getEventId() == eventMetadataVolume) {
			if (addVolume((IVolume) event.getPayload()))
				updateRenderer(null, true);

		} else if (event.getEventId() == eventMaskPropAlpha) {
			if (propertiesAlpha((JSONObject) event.getPayload()))
				updateRenderer();
			
		} else if (event.getEventId() == eventMaskPropColor) {
			if (propertiesColor((JSONObject) event.getPayload()))
				updateRenderer();

		} else if (event.getEventId() == eventMaskSelected) {
			// A selection change only republishes the panel list; the renderer is not updated.
			maskSelected((JSONObject) event.getPayload());

		} else if (event.getEventId() == eventMaskPropPreset) {
			if (propertiesPreset((JSONObject) event.getPayload()))
				updateRenderer();

		} else if (event.getEventId() == eventMaskSave) {
			saveMasks(result);

		} else if (event.getEventId() == eventMasksIconRound) {

		} else if (event.getEventId() == eventMasksIconRect) {

		}
	}

	/**
	 * Adds ids, plus a display set scope for each id when dsNr is given, and reports a change for
	 * any new id or scope; duplicates are ignored. An empty set counts as a change and makes sure
	 * maskIds exists, so the list can be published before any mask is enabled.
	 */
	protected boolean addMaskIds(Set<String> masks, Integer dsNr) {
		boolean changed = masks.isEmpty();

		if (masks.isEmpty() && maskIds == null)
			maskIds = new ArrayList<String>();

		synchronized (this) {
			Iterator<String> itr = masks.iterator();

			while (itr.hasNext()) {
				String mask = itr.next();
				if (maskIds == null)
					maskIds = new ArrayList<String>();

				if (!maskIds.contains(mask)) {
					maskIds.add(mask);
					changed = true;
				}

				if (dsNr != null) {
					Set<Integer> scopes = maskIdsScope.get(mask);

					if (scopes == null)
						maskIdsScope.put(mask, scopes = new HashSet<Integer>());

					if (!scopes.contains(dsNr)) {
						scopes.add(dsNr);
						changed = true;
					}
				}
			}
		}

		if (!changed)
			return false;

		// The first call that changes anything only registers the provider and returns false, so
		// no renderer update follows it.
		if (prov == null) {
			prov = EventManager.createEventHandlerProvider(this);
			EventManager.getInstance().register(prov, "data.instance");
			return false;
		}

		return updateMasks();
	}

	/**
	 * With a display set number, removes that number from each mask's scope and drops the mask
	 * completely once its scope is empty; masks with no scope entry are left alone. Without a
	 * number, removes the given ids outright.
	 */
	protected boolean removeMaskIds(Set<String> masks, Integer dsNr) {
		if (maskIds == null)
			maskIds = new ArrayList<String>();

		boolean changed = false;

		synchronized (this) {
			// A null set means all current ids; a copy is iterated because maskIds is modified
			// inside the loop.
			Iterator<String> mItr = masks != null ? masks.iterator() : new ArrayList<String>(maskIds).iterator();

			while (mItr.hasNext()) {
				String maskId = mItr.next();

				if (dsNr != null) {
					Set<Integer> scope = maskIdsScope.get(maskId);

					if (scope != null) {
						changed = true;
						scope.remove(dsNr);

						if (scope.isEmpty()) {
							maskIdsScope.remove(maskId);
							maskIds.remove(maskId);
						}
					}
				} else if (masks != null) {
					maskIds.remove(maskId);
					changed = true;
				}
			}
		}

		if (!changed)
			return false;

		return updateMasks();
	}

	/**
	 * The payload holds a boolean "val" and an "ids" array. Ids not found in any loaded volume are
	 * skipped, and the list is republished even if none matched.
	 */
	protected boolean enableMasksGlobally(JSONObject cmd) {
		boolean enabled = cmd.getBoolean("val");
		JSONArray maskIds = cmd.getJSONArray("ids");

		for (int i = 0; i < maskIds.length(); i++) {
			String maskId = maskIds.getString(i);
			MaskVisualProperties prop = resolveProperties(maskId);

			if (prop != null)
				prop.setEnabled(enabled);
		}

		return updateMasks();
	}
	
	/**
	 * Replaces dispNrs with the Display Set Number of each item in the hanging protocol's Display
	 * Sets Sequence, in sequence order.
	 */
	protected boolean setDisplaySets(ImageSetContainer cont) {
		if (dispNrs == null)
			dispNrs = new ArrayList<Integer>();

		DicomObject hp = cont.getHangingProtocol();
		dispNrs.clear();

		// (0072,0200) Display Sets Sequence
		DicomElement dss = hp.get(0x00720200);

		for (int i = 0; i < dss.countItems(); i++) {
			DicomObject ds = dss.getDicomObject(i);
			// (0072,0202) Display Set Number
			int dsNr = ds.getInt(0x00720202);
			dispNrs.add(dsNr);
		}

		return updateMasks();
	}

	/**
	 * Volumes are compared by getKey; a repeated key is ignored and returns false without
	 * republishing.
	 */
	protected boolean addVolume(IVolume vol) {
		if (volumes == null)
			volumes = new ArrayList<IVolume>();

		for (int i = 0; i < volumes.size(); i++) {
			if (volumes.get(i).getKey().equals(vol.getKey()))
				return false;
		}

		volumes.add(vol);
		return updateMasks();
	}

	protected boolean propertiesPreset(JSONObject maskProp) {
		String maskId = maskProp.getString("id");
		MaskVisualProperties prop = resolveProperties(maskId);

		if (prop == null)
			return false;

		String preset = maskProp.getString("param");

		// Each preset writes fixed ARGB values and a ramp position. "colored" takes the ramp
		// position nearest pure red, "enable" toggles the flag and keeps the colors, and an
		// unknown preset changes nothing but still republishes.
		if ("hidden".equals(preset)) {
			prop.setARGB(0, 0, 0, 0);
			prop.setColorPos(1f);
		} else if ("ignore".equals(preset)) {
			prop.setARGB(1, -1, -1, -1);
			prop.setColorPos(0f);
		} else if ("colored".equals(preset)) {
			prop.setARGB(1, 0xff, 0, 0);
			prop.setColorPos(lookupColor(0xff, 0, 0));
		} else if ("emphasize".equals(preset)) {
			prop.setARGB(1.5f, -1, -1, -1);
			prop.setColorPos(0f);
		} else if ("enable".equals(preset)) {
			prop.setEnabled(!prop.isEnabled());
		}

		return updateMasks();
	}

	protected boolean propertiesAlpha(JSONObject maskProp) {
		String maskId = maskProp.getString("id");
		MaskVisualProperties prop = resolveProperties(maskId);

		if (prop == null)
			return false;

		// Only alpha changes; the existing RGB channels are kept.
		float alpha = (float) maskProp.getDouble("param");

		int r = prop.getRed();
		int g = prop.getGreen();
		int b = prop.getBlue();

		prop.setARGB(alpha, r, g, b);

		return updateMasks();
	}
	
	protected boolean propertiesColor(JSONObject maskProp) {
		String maskId = maskProp.getString("id");
		MaskVisualProperties prop = resolveProperties(maskId);

		if (prop == null)
			return false;

		// param is a ramp position, and resolveColor clamps the index it yields. A ramp entry of
		// -1 sets all three channels to -1, and alpha is always kept. The position is stored as
		// given.
		double p = maskProp.getDouble("param");

		int col = resolveColor(p);

		float a = prop.getAlpha();
		int r = col < 0 ? -1 : col >> 16 & 0xff;
		int g = col < 0 ? -1 : col >> 8 & 0xff;
		int b = col < 0 ? -1 : col & 0xff;

		prop.setARGB(a, r, g, b);
		prop.setColorPos((float) p);

		return updateMasks();
	}

	protected boolean maskSelected(JSONObject sel) {
		if (sel == null)
			return false;

		String selId = sel.getString("maskId");

		// Selecting the mask that is already selected does nothing.
		if (selId.equals(selMask))
			return false;

		this.selMask = selId;
		return updateMasks();
	}

	/**
	 * Returns false only when no volume has arrived yet.
	 */
	protected boolean saveMasks(IResultInfo result) {
		if (volumes == null)
			return false;

		Iterator<IVolume> iv = volumes.iterator();

		while (iv.hasNext()) {
			IVolume vol = iv.next();
			MaskAccess.saveBitMask(vol, result);
		}

		return true;
	}

	/**
	 * Publishes the panel content on the channel: a single display set entry numbered 1 holds the
	 * selected id and, for each enabled id that resolves to a mask with properties, its id, label,
	 * colors, style, flag and ramp position. Returns false without sending while any of the three
	 * lists is still null.
	 */
	synchronized private boolean updateMasks() {
		if (dispNrs == null || maskIds == null || volumes == null)
			return false;

		JSONArray mskAvail = new JSONArray();

		JSONObject mskDs = new JSONObject();
		mskAvail.put(mskDs);
		mskDs.put("ds", 1);

		JSONArray msks = new JSONArray();
		mskDs.put("masks", msks);

		// The first enabled id becomes the selection when none has been made yet.
		if (selMask == null)
			selMask = maskIds.isEmpty() ? "" : maskIds.get(0);

		mskDs.put("selMaskId", selMask);

		for (int i = 0; i < maskIds.size(); i++) {
			String maskId = maskIds.get(i);
			IMask mask = resolveMask(maskId);
			if (mask != null) {
				MaskVisualProperties prop = mask.getProperties();
				if (prop != null) {
					JSONObject msk = createMaskInfo(maskId, mask.getLabel(), prop);
					msks.put(msk);
				}
			}
		}

		IEvent mskDisp = EventManager.getInstance().createEvent(eventMasksDisp);
		mskDisp.setPayload(mskAvail);
		mskDisp.setDestination(null, "ch." + chan + ".msk.display.content");
		mskDisp.setPersistent(true);
		mskDisp.setDiscardInfo(EventDiscardInfo.Progress);
		mskDisp.sendAsync();

		return true;
	}

	private MaskVisualProperties resolveProperties(String maskId) {
		IMask mask = resolveMask(maskId);

		if (mask == null)
			return null;

		return mask.getProperties();
	}

	/**
	 * Searches volumes in arrival order, checking each volume's "bitmasks" add-on before its
	 * "smoothmasks" one, and returns the first mask whose id matches, or null. volumes must be
	 * non-null.
	 */
	private IMask resolveMask(String maskId) {
		for (int i = 0; i < volumes.size(); i++) {
			IVolume vol = volumes.get(i);

			List<IMask> masks = (List<IMask>) vol.getAddOn("bitmasks");
			if (masks != null) {
				for (int j = 0; j < masks.size(); j++) {
					IMask mask = masks.get(j);

					if (maskId.equals(mask.getId()))
						return mask;
				}
			}

			List<IMask> smasks = (List<IMask>) vol.getAddOn("smoothmasks");
			if (smasks != null) {
				for (int j = 0; j < smasks.size(); j++) {
					IMask mask = smasks.get(j);

					if (maskId.equals(mask.getId()))
						return mask;
				}
			}
		}

		return null;
	}

	/**
	 * Rounds position times ramp length to the nearest index and clamps it into range. With a
	 * 100-entry ramp, 0.25 gives 25.5, so index 25, and 1.0 gives 100, clamped to 99.
	 */
	synchronized private int resolveColor(double p) {
		int[] rmp = resolveRamp();

		int colIdx = (int) (rmp.length * p + 0.5);
		if (colIdx < 0)
			colIdx = 0;

		if (colIdx > rmp.length - 1)
			colIdx = rmp.length - 1;

		return rmp[colIdx];
	}

	private JSONObject createMaskInfo(String id, String lbl, MaskVisualProperties prop) {
		JSONObject msk = new JSONObject();
		msk.put("id", id);
		msk.put("lbl", lbl);

		msk.put("a", prop.getAlpha());
		msk.put("r", prop.getRed());
		msk.put("g", prop.getGreen());
		msk.put("b", prop.getBlue());

		msk.put("s", prop.getStyle());
		msk.put("e", prop.isEnabled());

		// A negative position means none has been stored yet; the nearest ramp position to the
		// current RGB is computed once and saved back into the properties.
		float p = prop.getColorPos();
		if (p < 0)
			p = prop.setColorPos(lookupColor(prop.getRed(), prop.getGreen(), prop.getBlue()));

		msk.put("p", p);

		return msk;
	}

	/**
	 * Picks the ramp entry with the smallest sum of absolute RGB differences and returns its index
	 * divided by the ramp length, so results lie in [0, 1). The loop stops at an exact match, and
	 * -1 entries unpack to 255 in each channel. Example: for target (255,0,0), entries (250,0,0)
	 * and (255,0,0) give errors 5 and 0, and the search stops at the second.
	 */
	private float lookupColor(int cr, int cg, int cb) {
		int[] rmp = resolveRamp();

		int minErr = Integer.MAX_VALUE;
		int minIdx = 0;

		for (int i = 0; i < rmp.length && minErr > 0; i++) {
			int v = rmp[i];
			int r = v >> 16 & 0xff;
			int g = v >> 8 & 0xff;
			int b = v & 0xff;

			int err = Math.abs(cr - r) + Math.abs(cg - g) + Math.abs(cb - b);

			if (minErr > err) {
				minErr = err;
				minIdx = i;
			}
		}

		return ((float)minIdx) / rmp.length;
	}

	/**
	 * Caches one packed RGB int for each pixel in the first row of the image, storing pure white
	 * as -1. On any failure it prints the stack trace and returns null; the cache stays empty, so
	 * the next call tries again.
	 */
	synchronized private int[] resolveRamp() {
		if (rmpColor != null)
			return rmpColor;

		try {
			InputStream in = this.getClass().getResourceAsStream("/icons/rmpColor.png");
			BufferedImage img = ImageIO.read(in);
			byte[] data = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

			rmpColor = new int[img.getWidth()];

			for (int i = 0; i < img.getWidth(); i++) {
				// The raster bytes are read three per pixel, in blue, green, red order.
				int r = data[i * 3 + 2] & 0xff;
				int g = data[i * 3 + 1] & 0xff;
				int b = data[i * 3 + 0] & 0xff;

				if (r == 255 && g == 255 && b == 255) {
					rmpColor[i] = -1;
				} else
					rmpColor[i] = (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
			}
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		}

		return rmpColor;
	}

	private void updateRenderer() {
		updateRenderer(null, false);
	}

	/**
	 * With no display set scopes and no target display set, every display set gets the full id
	 * set; otherwise a set is computed for each display set. A ren.update event to the GUI handler
	 * follows in both cases.
	 */
	private void updateRenderer(Integer dsNr, boolean onlyNonEmpty) {
		if (maskIdsScope.isEmpty() && dsNr == null)
			updateRendererMasksSimple();

		else
			updateRendererMasksSpecific(dsNr, onlyNonEmpty);

		IEvent update = EventManager.getInstance().createEvent(eventRenUpdate);
		update.setDestination(null, "gui.handler");
		update.sendAsync();
	}

	private void updateRendererMasksSimple() {
		Set<String> payload = null;

		if (maskIds != null) {
			payload = new HashSet<String>(maskIds.size());

			for (int i = 0; i < maskIds.size(); i++)
				payload.add(maskIds.get(i));
		} else
			payload = new HashSet<String>();

		// dispNrs must be set. One shared payload is sent synchronously to the back channel of
		// each display set.
		for (int i = 0; i < dispNrs.size(); i++) {
			int dsNr = dispNrs.get(i);
			IEvent mskUpdate = EventManager.getInstance().createEvent(eventMasksAvail);
			mskUpdate.setPayload(payload);
			mskUpdate.setDiscardInfo(EventDiscardInfo.Progress);
			mskUpdate.setDestination(null, "ch." + chan + ".ds." + dsNr + ".back");
			mskUpdate.setPersistent(true);
			mskUpdate.sendSync();
		}
	}

	/**
	 * For each display set that matches dsNumber, or for all of them when it is null, sends the
	 * ids whose scope is absent or contains that display set. The comparison unboxes dsNumber.
	 */
	private void updateRendererMasksSpecific(Integer dsNumber, boolean onlyNonEmpty) {
		for (int i = 0; i < dispNrs.size(); i++) {
			int dsNr = dispNrs.get(i);

			if (dsNumber == null || dsNumber == dsNr) {
				Set<String> payload = new HashSet<String>(maskIds.size());

				for (int j = 0; j < maskIds.size(); j++) {
					String maskId = maskIds.get(j);
					Set<Integer> scope = maskIdsScope.get(maskId);

					if (scope == null)
						payload.add(maskIds.get(j));

					else if (scope.contains(dsNr))
						payload.add(maskIds.get(j));
				}

				// When onlyNonEmpty is set, display sets left with no masks get no event.
				if (payload.isEmpty() && onlyNonEmpty)
					continue;

				IEvent mskUpdate = EventManager.getInstance().createEvent(eventMasksAvail);
				mskUpdate.setPayload(payload);
				mskUpdate.setDiscardInfo(EventDiscardInfo.Progress);
				mskUpdate.setDestination(null, "ch." + chan + ".ds." + dsNr + ".back");
				mskUpdate.setPersistent(true);
				mskUpdate.sendSync();
			}
		}
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	protected IDiscardControl discard = EventManager.createDiscardControl();

	@Override
	public IDiscardControl provideAccessControl() {
		return discard;
	}

}
