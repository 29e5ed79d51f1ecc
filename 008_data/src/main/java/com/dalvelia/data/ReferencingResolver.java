/*
 * Builds three resolvers that share the same root, handler directive and channel. done forwards
 * completion to them in a fixed order: key object, then presentation state, then SOP class.
 */
package com.dalvelia.data;

import com.dalvelia.dicom.IRoot;

/**
 * A wrapper for multiple resolvers moving the control to them.
 */
public class ReferencingResolver {

	protected KeyObjectSelectionResolver kres;
	protected PresentationStateSelectionResolver pres;
    protected SopClassResolver cres;

	/**
	 * Uses the three-argument constructors, so the presentation-state and SOP-class resolvers get
	 * no reused handler.
	 */
	public ReferencingResolver(IRoot dataRoot, String hpHandlerDirective, String chan) {
	    kres = new KeyObjectSelectionResolver(dataRoot, hpHandlerDirective, chan);
	    pres = new PresentationStateSelectionResolver(dataRoot, hpHandlerDirective, chan);
        cres = new SopClassResolver(dataRoot, hpHandlerDirective, chan);
    }
	
    public void done(DumpHandler dumpHandler, SubOperationResult subRes) {
    	kres.done(dumpHandler, subRes);
    	pres.done(dumpHandler, subRes);
        cres.done(dumpHandler, subRes);
    }
}
