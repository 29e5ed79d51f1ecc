package com.dalvelia.renderer.img.state;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.renderer.IBlendingDescr;
import com.dalvelia.renderer.img.transferfunction.TransferFunctionBlender;
import com.dalvelia.renderer.state.IRendererState;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.tf.TF;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.json.JSONUtil;

import org.json.JSONObject;

/**
 * Container for all renderer states.
 */
public class RendererState 
	implements java.lang.Cloneable, IRendererState 
{
	/** Event id used to inform about updated TF handles. */
	protected final static int eventHandlesTF = EventManager.getEventId("tfHandles");
	
	/** The trafostack. */
	protected TrafoStack tStack;
	
	/** the current TF */
	protected JSONObject tf;
	
	/** the initial TF - is used in the case of reset */
	protected JSONObject initialTf;
	
	/** the blender for TF blending */
	protected TransferFunctionBlender tfBlender;
	
	/** the ticket of the pixel data which the current renderer state is able to produce. */
	protected int ticketPix = 0;
	
	/** The renderer provider. */
	protected IRendererStateProvider renProv;
	
	@Override
	public void setRendererProvider(IRendererStateProvider renProv) {		
		this.renProv = renProv;
	}
	
	/**
	 * Sets the trafo stack.
	 *
	 * @param tStack the new trafo stack
	 */
	public void setTrafoStack(TrafoStack tStack) {
		this.tStack = tStack;
		updateTrafoStack();
	}
	
	/**
	 * Returns the trafo stack.
	 *
	 * @return the trafo stack
	 */
	public TrafoStack getTrafoStack() {
		return tStack;
	}
	
	/**
	 * Called when the trafo stack is set or replaced.
	 */
	protected void updateTrafoStack() {	}
	
	@Override
	public void setTf(JSONObject tf) {
		this.tf = tf;
		// A copy is kept as the reset target, so later adjustTf calls that change the passed
		// object in place do not alter it.
		this.initialTf = JSONUtil.clone(tf);
		updateTf();
	}
	
	@Override
	public void adjustTf(JSONObject tf) {
		// Unlike setTf, the reset target stays as it was, so blending and small adjustments are
		// undone by resetTf.
		this.tf = tf;
		updateTf();
	}
	
	public void resetTf(String chan) {	
		
		// The reset target is passed in by reference, so the current TF and initialTf are the same
		// object until the next setTf.
		setTf(initialTf);
		
		IEvent handlesUpdate = EventManager.getInstance().createEvent(eventHandlesTF);
		handlesUpdate.setPayload(initialTf);
		// The event goes only to the presets display of the given channel, for example
		// "ch.2.tf.display.presets" for chan "2".
		handlesUpdate.setDestination(null, "ch." + chan + ".tf.display.presets");
		handlesUpdate.setDiscardInfo(EventDiscardInfo.Progress);
		handlesUpdate.sendAsync();
	}
	
	public JSONObject getInitialTf() {
		return initialTf;
	}
	
	@Override
	public JSONObject getTf() {
		return tf;
	}
	
	/**
	 * Forwards the current TF to the renderer.
	 */
	public void updateTf() {		
		// Without a provider, only the stored TF changes; the renderer gets it once a later update
		// runs with a provider set.
		if(this.renProv != null) {			
			JSONObject tfObj = new JSONObject();
			TF.setParams(tfObj, tf);
			this.renProv.updateTF(tfObj);
		}
	}
	
	/**
	 * Returns the state pix ticket.
	 *
	 * @return the state pix ticket
	 */
	public int getStatePixTicket() {
		return ticketPix;
	}

	/**
	 * Performs a blend of the given states by the given factor.
	 * @param factor  In [0,1]. 
	 */
	public void blend(RendererState prev, RendererState next, RendererState prevPrev, RendererState nextNext, double factor, IBlendingDescr bdscr) {
		
		TrafoStack prevPrevStack = (prevPrev == null) ? null : prevPrev.getTrafoStack();
		TrafoStack nextNextStack = (nextNext == null) ? null : nextNext.getTrafoStack();
		// prev and next must be non-null; the outer neighbours may be null and are passed on as
		// null stacks.
		this.tStack.blend(prev.getTrafoStack(), next.getTrafoStack(), prevPrevStack, nextNextStack, factor);
		
		// The blender is created on first use and kept for later blends.
		if(this.tfBlender == null)
			this.tfBlender = new TransferFunctionBlender();
		
		this.adjustTf(this.tfBlender.getBlendedTransferFunction(prev.getTf(), next.getTf(), factor, bdscr));
	}

	@Override
	public RendererState clone() {
		try {
			RendererState c = (RendererState) super.clone();
			c.tStack = tStack.clone();
			c.tf = JSONUtil.clone(tf);
			// The copy is detached from the renderer, so TF updates on it do not reach the
			// provider of this state.
			c.renProv = null;
			return c;
		}
		catch(java.lang.CloneNotSupportedException e) {			
		}
		// Reached only if cloning fails, so callers may get null.
		return null;
	}

}
