/*
 * Holds the state of a demographics overlay for one display set: the visibility mode, the text
 * alignment, and two counters. Renderers compare the ticket counters with their own values to see
 * what changed. The "refresh" action raises both counters. A mode change through setVisibility
 * raises only the state ticket, so cached section text is kept.
 */
package com.dalvelia.markup.basic.demographics;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.markups.Anno;
import com.dalvelia.markup.markups.Dmgr;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public class DemographicsMarkup extends Markup {

	protected FilteredImageSet imgSet;
	protected ImageSetContainer cont;
	/**
	 * Current visibility mode, starting at Dmgr.Pat; the visual reads it to decide which sections
	 * to emit.
	 */
	protected Dmgr mode = Dmgr.Pat;

	/**
	 * State ticket, starting at 1; it is returned for both the pixel and meta queries.
	 */
	protected int ticket = 1;
	/**
	 * Content ticket; the visual rebuilds its composers when its own copy falls below this value.
	 */
	protected int ticketContent = 0;

	protected boolean alignLeft = false;

	public DemographicsMarkup(int uid, String chan, DicomObject ds, FilteredImageSet imgSet, ImageSetContainer cont) {
		super(uid);

		int dsNr = ds.getInt(Tag.DisplaySetNumber);
		// The scope key combines the channel with the display set number from the given dataset.
		this.scopePath = MarkupUtils.toDsKey(chan, dsNr);

		this.cont = cont;
		this.imgSet = imgSet;

		String align = ds.getString(Tag.DisplaySetHorizontalJustification);
		// Only the exact value "LEFT" mirrors the layout; a missing value or any other value keeps
		// the default layout.
		if (align != null && "LEFT".equals(align)) {
			alignLeft = true;
		}

	}

	@Override
	public MarkupType getMarkupType() {
		return MarkupType.Patient;
	}

	@Override
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer) {
		return new DemographicsMarkupVisual(this, renderer, imgSet, cont);
	}

	public Dmgr getMode() {
		return mode;
	}

	public boolean isAlignLeft() {
		return alignLeft;
	}

	@Override
	public void modify(int idx, Point3d point) {
	}

	@Override
	public void action(int xPos, int yPos, JSONObject payload) {

		String action = payload.optString("action");

		// A refresh forces both a content rebuild (ticketContent) and a repaint (ticket); other
		// actions are ignored.
		if ("refresh".equals(action)) {
			ticketContent++;
			ticket++;
		}

	}

	@Override
	public int getStatePixTicket() {
		return ticket;
	}

	@Override
	public int getStateMetaTicket() {
		return ticket;
	}

	public int getContentTicket() {
		return ticketContent;
	}

	@Override
	public String getFrameOfReference() {
		return null;
	}

	@Override
	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
	}

	@Override
	public boolean deleteMarkup() {
		return false;
	}

	/**
	 * Setting the current mode again does nothing, so the ticket only moves on a real change.
	 */
	public void setVisibility(Dmgr dmgr, Anno anno) {

		if (mode == dmgr) {
			return;
		}

		this.mode = dmgr;

		ticket++;

	}

}
