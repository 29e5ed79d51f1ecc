/*
 * A translation trafo that can be tied to the translation trafos of other datasets. linkTrafo
 * joins a shared TrafoLinker, or makes a new one when none is given. A change made from outside,
 * with internal false, is sent through that linker, which applies a mirrored offset to the other
 * datasets' trafos. Only the first trafo of each dataset number keeps its link for sending.
 */
package com.dalvelia.med.mammo.trafo.trans;

import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslationTrafo;
import com.dalvelia.renderer.trafo.ILinkableTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Vector2d;

public class ImageSpaceTranslationMammoTrafo
extends
	ImageSpaceTranslationTrafo
implements
	ILinkableTrafo {

	
	protected TrafoLinker link;
	
	/**
	 * Keeps the joined linker even after markSuppressSending clears link, so getLinker still
	 * returns it.
	 */
	protected TrafoLinker ret;

	public int dsNr;

	public TrafoStack tStack;


	public ImageSpaceTranslationMammoTrafo(String id) {
		super(id);
	}


	@Override
	public ImageSpaceTranslation createTrafoView(TrafoStack stack) {
		return new ImageSpaceTranslationMammo(this, stack);
	}


	public Object linkTrafo(TrafoStack tStack, Object linkObj, int dsNr) {
		this.dsNr = dsNr;
		this.tStack = tStack;

		// The first trafo to link gets null here and starts a new linker. Later trafos pass in the
		// object returned to them so that they share it.
		if (linkObj == null) link = new TrafoLinker();
		else link = (TrafoLinker) linkObj;
		
		ret = link;
		link.register(tStack, this, dsNr);
		return ret;
	}
	
	/**
	 * Called by the linker when a trafo with the same dataset number is already registered. After
	 * this call the trafo still receives offsets but never sends them.
	 */
	public void markSuppressSending() {
		link = null;
	}


	public void setDisplaySpaceOffset(Vector2d dispOffset, boolean internal) {
		setDisplaySpaceOffset(dispOffset, internal, true);
	}

	/**
	 * doLink is false when the linker applies an offset. This stops the receiving trafo from
	 * sending it back.
	 */
	public void setDisplaySpaceOffset(Vector2d dispOffset, boolean internal, boolean doLink) {
		// An unchanged offset returns at once, with no tickets bumped and nothing sent.
		if (dispVec.x != dispOffset.x || dispVec.y != dispOffset.y) {
			dispVec.x = dispOffset.x;
			dispVec.y = dispOffset.y;
			dispWidth = relWidth;
			dispHeight = relHeight;
			relVec.x = dispVec.x;
			relVec.y = dispVec.y;
	
			if (doLink && !internal && link != null) {
				link.doInv(dispOffset, internal, this);
			}
	
			// valTicket counts every change. ticket counts only changes made from outside.
			valTicket++;
			if (!internal) ticket++;
		}
	}
	
	public TrafoLinker getLinker() {
		return ret;
	}


}
