/*
 * Builds and drives the preset state for a hanging protocol, with one DisplaySetPresets per
 * display set kept under index display set number minus one. For each display set, init or update
 * gathers the available and DICOM presets of its filtered image set. These are narrowed by
 * rendering mode to the applicable ones, plus a selected superimposed preset. activate publishes
 * this applicable list as "set" or "update" and then activates each display set. Methods that take
 * a display set number forward the call to that display set's object.
 */
package com.dalvelia.renderer.tf.internal.cache;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.HPUtils;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.tf.IPresetsLocation;
import com.dalvelia.renderer.tf.PresetHandler;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.tf.internal.AvailablePresets;
import com.dalvelia.renderer.tf.internal.ColorSchemes;
import com.dalvelia.renderer.tf.internal.GuiSetupSync;
import com.dalvelia.utils.IntHashtable;

import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

public class HangingPresets {

	protected DicomObject hp;
	protected String hpName;
	protected IPresetsLocation loc;
	protected ImageSetContainer cont;
	/**
	 * One entry per registered display set, {ds, presetsImg, presetsSup}, in registration order,
	 * published by activate.
	 */
	protected JSONArray applicablePresets;
	protected IntHashtable<DisplaySetPresets> displaySets;
	protected String chan;

	public HangingPresets(IPresetsLocation loc, ImageSetContainer cont, String chan) {
		DicomObject hp = cont.getHangingProtocol();
		this.loc = loc;
		this.chan = chan;
		// With no hanging protocol or no images, the other fields stay null; activate then sends a
		// null list and clean does nothing.
		if (hp == null) {
			return;
		}

		if (cont.isEmpty()) {
			// ignore hanging protocol without images
			return;
		}

		this.hp = hp;
		this.hpName = hp.getString(Tag.HangingProtocolName);
		this.loc = loc;
		this.cont = cont;
		this.chan = chan;
		init();
	}

	/**
	 * Rebuilds both tables from scratch. The previous DisplaySetPresets objects, with their
	 * selections and preview caches, are dropped.
	 */
	protected void init() {
		DicomElement el = hp.get(Tag.DisplaySetsSequence);
		displaySets = new IntHashtable<>(el.countItems());
		applicablePresets = new JSONArray();

		for (int i = 0; i < el.countItems(); i++) {
			DicomObject displaySet = el.getDicomObject(i);
			applyDisplaySet(displaySet);
		}
	}

	/**
	 * Adds objects only for display set numbers not registered yet and appends each one to
	 * created. Existing entries and applicablePresets entries are kept as they are.
	 */
	public void update(ImageSetContainer contNew, List<DisplaySetPresets> created, List<DisplaySetPresets> obsolete) {
		DicomObject hpNew = contNew.getHangingProtocol();
		hp = hpNew;
		cont = contNew;

		DicomElement el = hp.get(Tag.DisplaySetsSequence);
		if (displaySets == null) {
			displaySets = new IntHashtable<>(el.countItems());
			applicablePresets = new JSONArray();
		}

		for (int i = 0; i < el.countItems(); i++) {
			DicomObject displaySet = el.getDicomObject(i);
			int dsNr = displaySet.getInt(Tag.DisplaySetNumber);
			if (displaySets.get(dsNr - 1) == null) {
				DisplaySetPresets dp = applyDisplaySet(displaySet);
				created.add(dp);
			}
		}

		// TODO we don't care the DS could be not present anymore
	}

	private DisplaySetPresets applyDisplaySet(DicomObject displaySet) {
		int dsNr = displaySet.getInt(Tag.DisplaySetNumber);

		// Without an image set the display set is neither registered nor listed, and null is
		// returned.
		ImageSet imgSet = cont.getImageSet(displaySet.getInt(Tag.ImageSetNumber) - 1);
		if (imgSet == null) {
			return null;
		}

		FilteredImageSet imgSetFil = imgSet.getFilteredImageSet(displaySet);
		String renderingMode = HPUtils.getRenderingMode(displaySet);

		// ---- 1st VOI -----------------------------------------------------

		List<IInstance> insts = (imgSetFil != null) ? imgSetFil.getInstances() : null;
		JSONArray presets = new AvailablePresets(loc).availablePresets(insts);
		List<JSONObject> dcmPresets = new AvailablePresets(loc).dicomPreset(insts);
		if (dcmPresets != null) {
			for (int p = 0; p < dcmPresets.size(); p++) {
				// DICOM-derived presets are appended after the available ones. This matters for
				// the last-preset fallback in DisplaySetPresets.
				presets.put(presets.length(), dcmPresets.get(p));
			}
		}

		JSONArray appliImg = new AvailablePresets(loc).applicablePresets(insts, presets, renderingMode);

		// ---- 2nd VOI -----------------------------------------------------

		JSONArray appliSup = getSuperimposed(imgSetFil, displaySet);

		// ---- no pixel instances: use the color schemes of the non-pixel instances

		if (insts == null && imgSetFil != null) {
			// Only reached when imgSetFil is present.
			List<IInstance> nonPix = imgSetFil.getNonPixelInstances();
			// Without pixel instances, the color schemes of the non-pixel instances become the
			// applicable list, and also the full list when no presets were found.
			appliImg = new ColorSchemes(loc).availablePresets(nonPix, renderingMode);
			if (presets == null || presets.length() == 0) {
				presets = appliImg;
			}
		}

		// The full preset list becomes the object's main presets, while only the applicable list
		// is published to the GUI.
		DisplaySetPresets dsPreset = new DisplaySetPresets(loc, displaySet, chan, presets, appliSup);
		displaySets.put(dsNr - 1, dsPreset);
		JSONObject objA = new JSONObject();
		objA.put("ds", dsNr);
		objA.put("presetsImg", appliImg);
		if (appliSup != null) {
			objA.put("presetsSup", appliSup);
		}
		applicablePresets.put(objA);

		return dsPreset;
	}

	/**
	 * Returns the applicable presets of the superimposed instances, reduced to the selected one.
	 */

	private JSONArray getSuperimposed(FilteredImageSet imgSetFil, DicomObject displaySet) {
		List<IInstance> insts = (imgSetFil != null) ? imgSetFil.getSuperimposedInstances() : null;
		if (insts == null) {
			return null;
		}

		String renderingMode = HPUtils.getRenderingMode(displaySet);

		String[] supIds = displaySet.getStrings(Tag.VOIType);
		JSONArray presets = new AvailablePresets(loc).availablePresets(insts);
		JSONArray appliSup = new AvailablePresets(loc).applicablePresets(insts, presets, renderingMode);

		JSONArray appliSupSel = new JSONArray();
		// For VOIType ["AUTO","PET"], only the applicable presets with id "PET" are kept. When
		// none match, or there is no second value, the first applicable preset is used. When
		// nothing is applicable the result is empty.
		if (supIds != null && supIds.length > 1) {
			String supId = supIds[1];
			for (int s = 0; s < appliSup.length(); s++) {
				JSONObject tf = appliSup.getJSONObject(s);
				String id = TF.getId(tf);
				if (supId.equals(id)) {
					appliSupSel.put(tf);
				}
			}
		}

		if (appliSupSel.length() == 0 && appliSup.length() != 0) {
			appliSupSel.put(appliSup.get(0));
		}

		return appliSupSel;
	}

	/**
	 * Does nothing when the constructor returned early.
	 */
	public void clean() {
		if (displaySets == null) {
			return;
		}

		Iterator<DisplaySetPresets> itr = displaySets.iterator();
		while (itr.hasNext()) {
			itr.next().clean();
		}
	}

	public void activate() {
		activate((displaySets != null) ? displaySets.iterator() : null, false);
	}

	/**
	 * The applicable list is sent even when itr is null, in which case "p" is null if init never
	 * ran. Null entries in the iterator are skipped.
	 */
	public void activate(Iterator<DisplaySetPresets> itr, boolean update) {
		JSONObject cmd = new JSONObject();
		cmd.put("p", applicablePresets);

		if (update) {
			cmd.put("c", "update");
		} else {
			cmd.put("c", "set");
		}

		IEvent available = EventManager.getInstance().createEvent(PresetHandler.eventPresetsAvailable);
		available.setDestination(null, "ch." + chan + ".tf.display.presets");
		available.setPayload(cmd);
		available.setPersistent(true);
		available.sendAsync();

		if (itr == null) {
			return;
		}

		while (itr.hasNext()) {
			DisplaySetPresets dp = itr.next();
			if (dp != null) {
				dp.acitvate();
			}
		}
	}

	/**
	 * Index 0 of dsAndIds carries the display set number. The rest is passed on unchanged.
	 */
	public void createPreview(GuiSetupSync sync, JSONArray dsAndIds, boolean rounded) {
		int dsNr = dsAndIds.getInt(0);
		displaySets.get(dsNr - 1).createPreview(sync, dsAndIds, rounded);
	}

	public void select(int dsNr, String preset, boolean sync) {
		displaySets.get(dsNr - 1).select(dsNr, preset, sync);
	}

	/**
	 * Calls init first, so the update event is sent from a freshly built object.
	 */
	public void updated(int dsNr, String presetId, JSONObject preset) {
		init();
		if (preset != null) {
			displaySets.get(dsNr - 1).updated(dsNr, presetId);
		}
	}

	/**
	 * Reads the display set item at position dsNr minus one of the sequence. The preset is
	 * converted against that image set's instances, and only the first converted result is
	 * applied.
	 */
	public void apply(int dsNr, JSONObject preset) {
		DicomElement el = hp.get(Tag.DisplaySetsSequence);
		DicomObject displaySet = el.getDicomObject(dsNr - 1);

		ImageSet imgSet = cont.getImageSet(displaySet.getInt(Tag.ImageSetNumber) - 1);
		FilteredImageSet imgSetFil = imgSet.getFilteredImageSet(displaySet);
		List<IInstance> insts = (imgSetFil != null) ? imgSetFil.getInstances() : null;

		List<JSONObject> adjusteds = new AvailablePresets(loc).convertPreset(preset, insts);
		displaySets.get(dsNr - 1).apply(dsNr, adjusteds.get(0));
	}

	public void modify(int dsNr, JSONObject preset) {
		displaySets.get(dsNr - 1).modify(preset);
	}
}
