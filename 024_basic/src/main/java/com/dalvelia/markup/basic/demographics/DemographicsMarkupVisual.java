/*
 * Turns a DemographicsMarkup into corner text, both as a JSON overlay description and as text
 * drawn into a Graphics2D. Each corner has three composers: a long, a short ("Sub") and a minimal
 * ("Min") list. The code arrays for these come from DemographicsSelector for the renderer's
 * instance and display set. Before composing, draw2d calls checkRefresh, which compares the
 * markup's content ticket with the local copy and clears every composer cache when the markup's
 * ticket is higher. The JSON is always written; drawing happens only when a graphics context is
 * passed, and it places the chosen list for each corner at fixed pixel offsets from the display
 * edges.
 */
package com.dalvelia.markup.basic.demographics;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.HPUtils;
import com.dalvelia.markup.markups.Dmgr;
import com.dalvelia.markup.markups.MarkupVisual;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.renderer.IInstanceProvider;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.util.MarkupDrawing;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class DemographicsMarkupVisual extends MarkupVisual<DemographicsMarkup> {

	/**
	 * Transform stack of the renderer, or null when the renderer provides none; paint maps it
	 * through trafoMap to get the display size.
	 */
	protected TrafoStack tStackRen;

	/**
	 * Each field is named by corner and variant; Sub lists feed tiles after the first, and Min
	 * lists are used when a minimum size is forced.
	 */
	protected DemographicsComposer topLeft;
	protected DemographicsComposer topLeftSub;
	protected DemographicsComposer topLeftMin;
	protected DemographicsComposer topRight;
	protected DemographicsComposer topRightSub;
	protected DemographicsComposer topRightMin;

	protected DemographicsComposer bottomLeft;
	protected DemographicsComposer bottomLeftSub;
	protected DemographicsComposer bottomLeftMin;
	protected DemographicsComposer bottomRight;
	protected DemographicsComposer bottomRightSub;
	protected DemographicsComposer bottomRightMin;

	/**
	 * Content ticket this visual last built with; it starts at 0, equal to the markup's initial
	 * value, so no refresh happens until a "refresh" action.
	 */
	protected int ticketContent = 0;

	public DemographicsMarkupVisual(DemographicsMarkup markup, IRenderer renderer, FilteredImageSet imgSet, ImageSetContainer cont) {
		super(markup);

		this.tStackRen = renderer instanceof ITrafoStackProvider ? ((ITrafoStackProvider) renderer).getTrafoStack() : null;
		IInstance instance = renderer instanceof IInstanceProvider ? ((IInstanceProvider) renderer).getInstance() : null;

		DicomObject displayset = HPUtils.getDisplaySet(cont.getHangingProtocol(), renderer.getDisplaySetNr());

		// The selector is initialised before any of the twelve code arrays are requested.
		DemographicsSelector.init();
		topLeft = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getTopLeft(instance, displayset));
		topLeftSub = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getTopLeftSub(instance, displayset));
		topLeftMin = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getTopLeftMin(instance, displayset));
		topRight = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getTopRight(instance, displayset));
		topRightSub = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getTopRightSub(instance, displayset));
		topRightMin = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getTopRightMin(instance, displayset));

		bottomLeft = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getBottomLeft(instance, displayset));
		bottomLeftSub = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getBottomLeftSub(instance, displayset));
		bottomLeftMin = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getBottomLeftMin(instance, displayset));
		bottomRight = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getBottomRight(instance, displayset));
		bottomRightSub = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getBottomRightSub(instance, displayset));
		bottomRightMin = new DemographicsComposer(renderer, imgSet, cont, DemographicsSelector.getBottomRightMin(instance, displayset));

	}

	/**
	 * Meta output passes a null graphics context, so draw2d only fills the JSON content and
	 * returns before drawing.
	 */
	@Override
	public void meta2d(JSONObject content) {
		draw2d(null, content, null, null, 0, 0);
	}

	@Override
	public void meta3d(JSONObject content) {
		draw2d(null, content, null, null, 0, 0);
	}

	@Override
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {

		// Painting without a transform map is skipped entirely, not even JSON is written.
		if (trafoMap == null) {
			return;
		}

		draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);

	}

	@SuppressWarnings("unused")
	public void draw2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {

		// In None mode an empty container is still emitted, with a "next" value, so the client
		// keeps a handle to switch modes.
		if (markup.getMode() == Dmgr.None) {

			JSONArray overlays = assureContainer(content);

			JSONObject demogrOvl = new JSONObject();
			overlays.put(demogrOvl);
			demogrOvl.put("type", "markup.demogr");
			demogrOvl.put("id", markup.getUid() + "");
			demogrOvl.put("cont", new JSONObject());
			// "next" carries the value of the mode Dmgr.rotate returns for the current one.
			demogrOvl.put("next", Dmgr.rotate(markup.getMode()).val());
			return;

		}

		checkRefresh();

		// An empty or null top-left section suppresses the whole overlay, including the JSON
		// entry.
		List<Object> compTL = topLeft.compose();
		if (compTL == null || compTL.isEmpty()) {
			return;
		}

		List<Object> compTLs = topLeftSub.compose();
		List<Object> compTLm = topLeftMin.compose();
		List<Object> compTR = topRight.compose();
		List<Object> compTRs = topRightSub.compose();
		List<Object> compTRm = topRightMin.compose();

		// Bottom-left lists are composed only in Tech or All mode; otherwise an empty list stands
		// in, which toJSON turns into an empty array.
		List<Object> compBL = markup.getMode() == Dmgr.Tech || markup.getMode() == Dmgr.All ? bottomLeft.compose() : Collections.emptyList();
		List<Object> compBLs = markup.getMode() == Dmgr.Tech || markup.getMode() == Dmgr.All ? bottomLeftSub.compose() : Collections.emptyList();
		List<Object> compBLm = markup.getMode() == Dmgr.Tech || markup.getMode() == Dmgr.All ? bottomLeftMin.compose() : Collections.emptyList();
		List<Object> compBR = bottomRight.compose();
		List<Object> compBRs = bottomRightSub.compose();
		List<Object> compBRm = bottomRightMin.compose();

		JSONArray overlays = assureContainer(content);

		JSONObject demogrOvl = new JSONObject();
		overlays.put(demogrOvl);

		JSONObject cont = new JSONObject();

		// toJSON returns null for a null section, and the puts below skip null sections so their
		// keys are left out.
		JSONArray tl = toJSON(compTL);
		JSONArray tr = toJSON(compTR);
		JSONArray bl = toJSON(compBL);
		JSONArray br = toJSON(compBR);

		JSONArray tls = toJSON(compTLs);
		JSONArray trs = toJSON(compTRs);
		JSONArray bls = toJSON(compBLs);
		JSONArray brs = toJSON(compBRs);

		JSONArray tlm = toJSON(compTLm);
		JSONArray trm = toJSON(compTRm);
		JSONArray blm = toJSON(compBLm);
		JSONArray brm = toJSON(compBRm);

		// Left alignment mirrors the layout horizontally: each left section is stored under the
		// matching right key and vice versa.
		if (markup.isAlignLeft()) {

			// The top-left section is put without a null check because the earlier return
			// guarantees it is non-empty.
			cont.put("tr", tl);
			if (tls != null) {
				cont.put("trs", tls);
			}
			if (tlm != null) {
				cont.put("trm", tlm);
			}

			if (tr != null) {
				cont.put("tl", tr);
			}
			if (trs != null) {
				cont.put("tls", trs);
			}
			if (trm != null) {
				cont.put("tlm", trm);
			}

			if (bl != null) {
				cont.put("br", bl);
			}
			if (bls != null) {
				cont.put("brs", bls);
			}
			if (blm != null) {
				cont.put("brm", blm);
			}

			if (br != null) {
				cont.put("bl", br);
			}
			if (brs != null) {
				cont.put("bls", brs);
			}
			if (brm != null) {
				cont.put("blm", brm);
			}

			// The local lists are swapped as well, so the drawing below mirrors in the same way as
			// the JSON.
			List<Object> t;
			t = compTL;
			compTL = compTR;
			compTR = t;
			t = compTLs;
			compTLs = compTRs;
			compTRs = t;
			t = compTLm;
			compTLm = compTRm;
			compTRm = t;
			t = compBL;
			compBL = compBR;
			compBR = t;
			t = compBLs;
			compBLs = compBRs;
			compBRs = t;
			t = compBLm;
			compBLm = compBRm;
			compBRm = t;

		} else {

			cont.put("tl", tl);
			if (tls != null) {
				cont.put("tls", tls);
			}
			if (tlm != null) {
				cont.put("tlm", tlm);
			}

			if (tr != null) {
				cont.put("tr", tr);
			}
			if (trs != null) {
				cont.put("trs", trs);
			}
			if (trm != null) {
				cont.put("trm", trm);
			}

			if (bl != null) {
				cont.put("bl", bl);
			}
			if (bls != null) {
				cont.put("bls", bls);
			}
			if (blm != null) {
				cont.put("blm", blm);
			}

			if (br != null) {
				cont.put("br", br);
			}
			if (brs != null) {
				cont.put("brs", brs);
			}
			if (brm != null) {
				cont.put("brm", brm);
			}

		}

		demogrOvl.put("type", "markup.demogr");
		demogrOvl.put("id", markup.getUid() + "");
		demogrOvl.put("cont", cont);
		demogrOvl.put("next", Dmgr.rotate(markup.getMode()).val());

		// With no graphics context only the JSON is produced.
		if (gc == null) {
			return;
		}

		// Display width and height come from the mapped transform stack and set the anchors of the
		// right and bottom corners.
		TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, tStackRen);
		int wi = tStackRenderer.getDispWidth();
		int hi = tStackRenderer.getDispHeight();

		String lang = (String) params.get("lang");
		// A missing "tileIdx" counts as tile 0, so the long or minimal lists are used.
		int tileIdx = params.containsKey("tileIdx") ? (Integer) params.get("tileIdx") : 0;
		// The mere presence of "forceMinSize" selects minimal lists, whatever its value.
		boolean minDmgr = params.containsKey("forceMinSize");

		List<Object> cTL = getRelevant(minDmgr, tileIdx, compTL, compTLs, compTLm);
		List<Object> cTR = getRelevant(minDmgr, tileIdx, compTR, compTRs, compTRm);
		List<Object> cBL = getRelevant(minDmgr, tileIdx, compBL, compBLs, compBLm);
		List<Object> cBR = getRelevant(minDmgr, tileIdx, compBR, compBRs, compBRm);

		// Each corner is anchored 10 px from its side and 15 px from its edge; for example, with
		// width 512 and height 400, the bottom-right anchor is (502, 385), right-aligned and
		// stacked upward.
		burnIn(gc, cTL, 10, 15, false, false, lang);
		burnIn(gc, cTR, wi - 10, 15, true, false, lang);
		burnIn(gc, cBL, 10, hi - 15, false, true, lang);
		burnIn(gc, cBR, wi - 10, hi - 15, true, true, lang);

	}

	// First tile (or no short variant) shows the long or mini list; further tiles show the short list, or nothing when minimized
	protected List<Object> getRelevant(boolean minDmgr, int tileIdx, List<Object> pLong, List<Object> pShort, List<Object> pMini) {

		// For example, tile 2 with forceMinSize and a non-null Min list returns null, and burnIn
		// then draws nothing for that corner.
		if (tileIdx == 0 || pShort == null) {

			return minDmgr && pMini != null ? pMini : pLong;

		} else {

			if (minDmgr && pMini != null) {
				return null;
			}
			return pShort;

		}

	}

	/**
	 * Converts each entry with toString, so both Strings and formatter objects become JSON
	 * strings.
	 */
	protected JSONArray toJSON(List<Object> compSection) {

		JSONArray jsonSection = null;
		if (compSection != null) {
			jsonSection = new JSONArray();
			for (int i = 0; i < compSection.size(); i++) {
				jsonSection.put(i, compSection.get(i).toString());
			}
		}

		return jsonSection;

	}

	/**
	 * A null list, such as one from getRelevant on a minimised later tile, draws nothing; entries
	 * are turned into strings before being passed to MarkupDrawing.
	 */
	protected void burnIn(Graphics2D gc, List<Object> compTL, int x, int y, boolean alignRight, boolean bUp, String lang) {

		if (compTL == null) {
			return;
		}

		List<String> toRender = new ArrayList<>(compTL.size());
		for (int i = 0; i < compTL.size(); i++) {
			toRender.add(compTL.get(i).toString());
		}

		MarkupDrawing.paint(gc, toRender, x, y, alignRight, bUp, lang);

	}

	/**
	 * 3D painting uses the same 2D corner layout.
	 */
	@Override
	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		paint2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}

	protected void checkRefresh() {

		// For example, a first "refresh" action raises the markup's ticket to 1; 0 < 1, so all
		// twelve caches are cleared and the local ticket becomes 1.
		if (ticketContent >= markup.getContentTicket()) {
			return;
		}
		ticketContent = markup.getContentTicket();

		// All section composers drop their cached lists.
		topLeft.refresh();
		topLeftSub.refresh();
		topLeftMin.refresh();
		topRight.refresh();
		topRightSub.refresh();
		topRightMin.refresh();
		bottomLeft.refresh();
		bottomLeftSub.refresh();
		bottomLeftMin.refresh();
		bottomRight.refresh();
		bottomRightSub.refresh();
		bottomRightMin.refresh();

	}

}
