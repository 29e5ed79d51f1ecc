package com.dalvelia.dicom.imgset;

import com.dalvelia.dicom.IInstance;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * Wrapper class for a List of instances (i.e., frames) that form
 * a stack (i.e., same stack id or plane).
 * This actually does not modifies the behaviour of the List<IInstance> object,
 * it just allows for special treatment of stacks in the rendered (e.g., it maps
 * to a 3D representation instead of map to n 2D representations).
 * 
 */
public class ImageStack extends ArrayList<IInstance> {
	
	/**
	 * Constructor of ImageSTack
	 * (see the superclass constructor)
	 */
	public ImageStack() {
		super();
	}
	
	/**
	 * Constructor of ImageSTack
	 * (see the superclass constructor)
	 * @param c collection to clone
	 */
	public ImageStack(Collection<? extends IInstance> c) {
		// Copies the elements of c. Later changes to c do not affect this stack.
		super(c);
	}
}
