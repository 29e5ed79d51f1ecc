package com.dalvelia.renderer.trafo;

/**
 * Access to one trafo of a stack, as the interactions see it.
 */
public interface ITrafoView {

	/**
	 * Sets the view between two stacks, factor 0 is prev, 1 is next.
	 */
	public void blend(TrafoStack prevStack, TrafoStack nextStack, TrafoStack prevPrevStack, TrafoStack nextNextStack,
			ITrafoView prev, ITrafoView next, double factor);

	/**
	 * Takes over the settings of another view of the same kind.
	 */
	public default void apply(ITrafoView trafo) {
		// NO-OP
	}
}
