package com.dalvelia.seg;

/**
 * Mask dimensions are counted in bricks; voxel counts are the brick counts times BrickSize.
 */
public interface IMask {
	
	/**
	 * Returns the number of Bricks in X-Dimension.
	 * To optain the number of voxels in x-dimension,
	 * multiply with {@link IMaskBrick#BrickSize}.
	 * @return
	 */
	public int getXBricks();
	/**
	 * Returns the number of Bricks in Y-Dimension.
	 * To optain the number of voxels in y-dimension,
	 * multiply with {@link IMaskBrick#BrickSize}.
	 * @return
	 */
	public int getYBricks();
	/**
	 * Returns the number of Bricks in Z-Dimension.
	 * To optain the number of voxels in z-dimension,
	 * multiply with {@link IMaskBrick#BrickSize}.
	 * @return
	 */
	public int getZBricks();
	
	/**
	 * Returns the id for this mask.
	 * @return
	 */
	public String getId();
	
	public String getLabel();
	
	public MaskVisualProperties getProperties();
	
	public void setProperties(MaskVisualProperties props);
	
	/**
	 * Returns the overall number of voxels in the mask.
	 * @return a long integer
	 */
	public long size();
	
	public IMaskSectionIterator getSectionIterator();
	public BoundingBox getBoundingBox();
	/**
	 * Marks the cached bounding box stale after the mask content changes.
	 */
	public void invalidateBoundingBox();
}
