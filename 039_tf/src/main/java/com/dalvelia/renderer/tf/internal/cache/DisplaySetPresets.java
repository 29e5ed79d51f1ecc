/*
 * Tracks the VOI presets of one display set and turns preset choices into asynchronous, persistent
 * events on channel-scoped destinations. The constructor picks one default preset per VOI type.
 * acitvate sends those defaults and a "preset applied" notice for the first. select, apply and
 * modify later change what is shown, and clean sends empty payloads and restores the defaults.
 * createPreview sends preview images per preset id and caches them per shape (rounded or
 * rectangular), so the synchronized method can replay the cache after clean instead of rendering
 * again.
 */
package com.dalvelia.renderer.tf.internal.cache;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.tf.IPresetsLocation;
import com.dalvelia.renderer.tf.PresetHandler;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.tf.internal.GuiSetupSync;
import com.dalvelia.renderer.tf.internal.RenderedPresets;
import com.dalvelia.thirdparty.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONArray;
import org.json.JSONObject;

public class DisplaySetPresets {

	/**
	 * Source of the placeholder previews that createPreview sends before the rendered ones.
	 */
	protected IPresetsLocation loc;

	protected int dsNr;

	protected String chan;
	protected DicomObject displaySet;
	protected JSONArray presets;
	/**
	 * Main presets keyed by their "id" string; a later preset with the same id replaces an earlier
	 * one. select and the dynamic previews look presets up here.
	 */
	protected Map<String, JSONObject> vois = new HashMap<String, JSONObject>();
	/**
	 * Preset currently chosen for each VOI index, index 0 being the main image; select replaces
	 * entries here.
	 */
	protected List<JSONObject> defaultVois = new ArrayList<JSONObject>();
	/**
	 * Presets chosen at construction, which clean copies back into defaultVois.
	 */
	protected List<JSONObject> initialVois = new ArrayList<JSONObject>();

	/**
	 * Rendered previews per shape, null until createPreview has finished once for that shape.
	 */
	protected PreviewInfoList previewRoundComputed;
	protected PreviewInfoList previewRectangleComputed;
	/**
	 * Set when a shape's previews have been sent and cleared by clean, so a cached list is sent
	 * again once after each clean.
	 */
	protected boolean previewRoundSent;
	protected boolean previewRectangleSent;

	/**
	 * Preset that applyPreset sent last. After acitvate with two VOIs this is the one sent to
	 * ".fuse1", and modify merges onto it.
	 */
	protected JSONObject currPreset;

	/**
	 * With null presets the constructor returns early, so both VOI lists stay empty and acitvate
	 * and clean send nothing.
	 */
	public DisplaySetPresets(IPresetsLocation loc, DicomObject displaySet, String chan, JSONArray presets, JSONArray presetsSup) {
		this.loc = loc;
		this.presets = presets;
		dsNr = displaySet.getInt(Tag.DisplaySetNumber);
		this.chan = chan;

		if (presets == null) {
			return;
		}

		for (int i = 0; i < presets.length(); i++) {
			JSONObject preset = presets.getJSONObject(i);
			vois.put(preset.getString("id"), preset);
		}

		// Superimposed presets by id, used only for VOI indexes above 0.
		Map<String, JSONObject> voisSup = new HashMap<String, JSONObject>();
		if (presetsSup != null) {
			for (int i = 0; i < presetsSup.length(); i++) {
				JSONObject preset = presetsSup.getJSONObject(i);
				voisSup.put(preset.getString("id"), preset);
			}
		}

		String[] voiType = displaySet.getStrings(Tag.VOIType);
		// One VOI per VOIType value, or a single one without VOIType. For ["AUTO","BONE"], index 0
		// takes the DICOM default and index 1 takes "BONE" from the superimposed presets.
		int size = (voiType != null) ? voiType.length : 1;
		for (int v = 0; v < size; v++) {
			JSONObject voi = null;
			if (voiType == null || voiType[v].equals("AUTO")) {
				voi = lookupDcmDefault(presets);
			} else {
				voi = (v == 0) ? vois.get(voiType[v]) : voisSup.get(voiType[v]);
			}

			if (voi == null) {
				// fall back to any available preset
				voi = vois.values().iterator().next();
			}
			// The same cloned object goes into both lists, so the initial entry only differs from
			// the default once select stores a new clone.
			voi = JSONUtil.clone(voi);
			defaultVois.add(voi);
			initialVois.add(voi);
		}
	}

	/**
	 * Returns the first preset whose id starts with "DICOM", else the last one in the array.
	 */
	private JSONObject lookupDcmDefault(JSONArray presets) {
		for (int i = 0; i < presets.length(); i++) {
			JSONObject preset = presets.getJSONObject(i);
			String id = TF.getId(preset);
			if (id != null && id.startsWith("DICOM")) {
				return preset;
			}
		}

		// fall back to the last preset
		return presets.getJSONObject(presets.length() - 1);
	}

	/**
	 * Resets the sent flags first, so the next createPreview replays the cached previews.
	 */
	public void clean() {
		previewRoundSent = false;
		previewRectangleSent = false;

		for (int v = 0; v < defaultVois.size(); v++) {
			// A display set with one VOI uses the plain "front" destination. With two, for
			// example, "ch.A.ui.ds.3.front.fuse0" and ".fuse1" are used.
			cleanPreset(dsNr, (defaultVois.size() > 1) ? ".fuse" + v : "");
			defaultVois.set(v, initialVois.get(v));
		}
	}

	protected void cleanPreset(int dsNr, String fuse) {
		IEvent apply = EventManager.getInstance().createEvent(PresetHandler.eventParamsTF);
		apply.setDestination(null, "ch." + chan + ".ui.ds." + dsNr + ".front" + fuse);
		apply.setPayload(null);
		apply.setPersistent(true);
		apply.sendAsync();
	}

	/**
	 * Sends every default preset asynchronously, then announces only the id at index 0.
	 */
	public void acitvate() {
		for (int v = 0; v < defaultVois.size(); v++) {
			applyPreset(defaultVois.get(v), dsNr, (defaultVois.size() > 1) ? ".fuse" + v : "", false);
		}

		if (!defaultVois.isEmpty()) {
			applyPresetNotify(defaultVois.get(0));
		}
	}

	/**
	 * currPreset is updated before sending, so it changes even when creating or sending the event
	 * throws. The throwable is only printed. sync chooses sendSync over sendAsync.
	 */
	protected void applyPreset(JSONObject preset, int dsNr, String fuse, boolean sync) {
		currPreset = preset;
		try {
			IEvent apply = EventManager.getInstance().createEvent(PresetHandler.eventParamsTF);
			apply.setDestination(null, "ch." + chan + ".ui.ds." + dsNr + ".front" + fuse);
			apply.setPayload(JSONUtil.clone(preset));
			apply.setPersistent(true);
			if (sync) {
				apply.sendSync();
			} else {
				apply.sendAsync();
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * The notice carries only the display set number and the preset id, not the preset body.
	 */
	protected void applyPresetNotify(JSONObject preset) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("ds", dsNr);
			obj.put("id", preset.getString("id"));

			IEvent selected = EventManager.getInstance().createEvent(PresetHandler.eventPresetApplied);
			selected.setDestination(null, "ch." + chan + ".tf.display.presets." + dsNr);
			selected.setPayload(obj);
			selected.setPersistent(true);
			selected.sendAsync();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * dsAndIds holds the display set number at index 0 and preset ids after it. For [2,"BONE"]
	 * with a rounded shape, events go to "ch.A.tf.display.preview.round.2.BONE".
	 */
	public synchronized void createPreview(GuiSetupSync sync, JSONArray dsAndIds, boolean rounded) {
		PreviewInfoList previews = null;
		if (rounded) {
			// The method returns only when the cache exists and has been sent since the last
			// clean. Otherwise the shape is marked as sent here, before sending or computing.
			if (previewRoundComputed != null && previewRoundSent) {
				return;
			}

			previews = previewRoundComputed;
			previewRoundSent = true;
		} else {
			if (previewRectangleComputed != null && previewRectangleSent) {
				return;
			}

			previews = previewRectangleComputed;
			previewRectangleSent = true;
		}

		String dest = (rounded) ? ".tf.display.preview.round." : ".tf.display.preview.rectangle.";
		// Replays the cached payloads without rendering or waiting for the GUI.
		if (previews != null) {
			for (int i = 0; i < previews.size(); i++) {
				PreviewInfo pr = previews.get(i);

				IEvent p = EventManager.getInstance().createEvent(PresetHandler.eventPreview);
				p.setPayload(pr.info);
				p.setDestination(null, "ch." + chan + dest + dsNr + "." + pr.pn);
				p.setPersistent(true);
				p.sendAsync();
			}

			return;
		}

		previews = new PreviewInfoList();
		// The first pass sends the location's stored previews, so the GUI has something to show
		// before rendering starts.
		for (int i = 1; i < dsAndIds.length(); i++) {
			String pn = dsAndIds.getString(i);
			JSONObject preset = loc.getPreview(pn, rounded);

			JSONObject info = new JSONObject();
			info.put("ds", dsNr);
			info.put("preview", preset);

			IEvent p = EventManager.getInstance().createEvent(PresetHandler.eventPreview);
			p.setPayload(info);
			p.setDestination(null, "ch." + chan + dest + dsNr + "." + pn);
			p.setPersistent(true);
			p.sendAsync();
		}

		// wait until the GUI is filled before sending the rendered previews
		sync.waitForGuiFilled();

		// Presets whose rendering returns null are neither sent nor cached, so a replay sends only
		// the rendered ones.
		for (int i = 1; i < dsAndIds.length(); i++) {
			String pn = dsAndIds.getString(i);
			JSONObject preset = new RenderedPresets().handlePreviewDynamic(vois.get(pn), dsNr, chan, pn, rounded);

			if (preset != null) {
				JSONObject info = new JSONObject();
				info.put("ds", dsNr);
				info.put("preview", preset);

				IEvent p = EventManager.getInstance().createEvent(PresetHandler.eventPreview);
				p.setPayload(info);
				p.setDestination(null, "ch." + chan + dest + dsNr + "." + pn);
				p.setPersistent(true);
				p.sendAsync();

				previews.add(pn, info);
			}
		}

		// The cache is stored only after every rendered preview has been sent, so the replay
		// branch is skipped until a first pass completes.
		if (rounded) {
			previewRoundComputed = previews;
		} else {
			previewRectangleComputed = previews;
		}
	}

	/**
	 * Only VOI index 0 is changed. The preset is cloned from the main presets and sent only when
	 * its id differs from the current one. The notice for index 0 is sent in either case.
	 */
	public void select(int dsNr, String preset, boolean sync) {
		// TODO right now we use the first one only
		int scopeFrom = 0;
		int scopeTo = 1;

		for (int v = scopeFrom; v < scopeTo; v++) {
			JSONObject defaultVoi = defaultVois.get(v);
			String defaultId = defaultVoi.getString("id");

			if (preset != null && !defaultId.equals(preset)) {
				defaultVoi = JSONUtil.clone(vois.get(preset));
				applyPreset(defaultVoi, dsNr, (defaultVois.size() > 1) ? ".fuse" + v : "", sync);
				defaultVois.set(v, defaultVoi);
			}
		}

		// TODO we cover only the 0-th index
		applyPresetNotify(defaultVois.get(0));
	}

	/**
	 * Sends the whole main preset array together with the selected id on the shared presets
	 * destination, not on a per-display-set one.
	 */
	public void updated(int dsNr, String presetId) {
		JSONObject obj = new JSONObject();
		obj.put("ds", dsNr);
		obj.put("presetsImg", presets);
		obj.put("selected", presetId);

		IEvent available = EventManager.getInstance().createEvent(PresetHandler.eventPresetsUpdate);
		available.setDestination(null, "ch." + chan + ".tf.display.presets");
		available.setPayload(obj);
		available.setPersistent(true);
		available.sendAsync();
	}

	/**
	 * Always targets the plain "front" destination, even for a display set with several VOIs.
	 */
	public void apply(int dsNr, JSONObject preset) {
		applyPreset(preset, dsNr, "", false);
	}

	/**
	 * Overlays the given fields on a copy of the last sent preset and sends the result to the
	 * plain "front" destination.
	 */
	public void modify(JSONObject preset) {
		JSONObject merged = JSONUtil.clone(currPreset);
		JSONUtil.merge(merged, preset);
		applyPreset(merged, dsNr, "", false);
	}
}
