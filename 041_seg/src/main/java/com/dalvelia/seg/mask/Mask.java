/*
 * Abstract base for brick-based masks, holding an id, a label, the brick grid size and visual
 * properties. Subclasses supply computeBoundingBox, and getBoundingBox caches its result until
 * invalidateBoundingBox clears it.
 */
package com.dalvelia.seg.mask;

import com.dalvelia.seg.BoundingBox;
import com.dalvelia.seg.IMask;
import com.dalvelia.seg.MaskVisualProperties;

public abstract class Mask implements IMask {

	protected String id;
	protected String label;

	protected int xBricks;
	protected int yBricks;
	protected int zBricks;
	/**
	 * Precomputed once as xBricks times yBricks, so 4 by 3 bricks gives 12.
	 */
	protected int xyBricks;
	
	protected MaskVisualProperties visualProperties = new MaskVisualProperties();
	
	protected BoundingBox boundingBox;
	
	public Mask(String id, String label, int xBricks, int yBricks, int zBricks) {
		this.id = id;
		this.label = label;
		this.xBricks = xBricks;
		this.yBricks = yBricks;
		this.zBricks = zBricks;
		xyBricks = xBricks * yBricks;
	}
	
	@Override
	public int getXBricks() {
		return xBricks;
	}

	@Override
	public int getYBricks() {
		return yBricks;
	}

	@Override
	public int getZBricks() {
		return zBricks;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public MaskVisualProperties getProperties() {
		return visualProperties;
	}

	@Override
	public void setProperties(MaskVisualProperties properties) {
		visualProperties = properties;
	}

	@Override
	public BoundingBox getBoundingBox() {
		// The field is read once into a local, and the lock on this is taken and the field
		// rechecked only when it is null, so the computation runs while that lock is held.
		BoundingBox boundingBox_ = boundingBox;
		if (boundingBox_ == null) {
			synchronized(this) {
				boundingBox_ = boundingBox;
				if (boundingBox==null) {
					boundingBox_ = boundingBox = computeBoundingBox();
				}
			}
		}
		return boundingBox_;
	}

	@Override
	public void invalidateBoundingBox() {
		// Only clears the cache, and the next getBoundingBox call computes the box again.
		boundingBox = null;
	}
	
	protected abstract BoundingBox computeBoundingBox();
	
	@Override
	public String toString() {
		// String.valueOf lets a null id print as "null".
		return new StringBuilder(String.valueOf(getId()))
				.append(" - ").append(getLabel()).append(" ").append(getProperties())
				.append("  <").append(super.toString()).append(">")
				.toString();
	}
}
