package com.dalvelia.renderer.trafo;

/**
 * A trafo that can be linked with the same trafo of other display sets.
 */
public interface ILinkableTrafo {

	/**
	 * @param link the link of the group, null for the first member
	 * @return the link to hand to the next member
	 */
	public Object linkTrafo(TrafoStack tStack, Object link, int dsNr);
}
