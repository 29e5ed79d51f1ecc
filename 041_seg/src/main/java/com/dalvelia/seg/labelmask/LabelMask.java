/*
 * Merges bit masks and smooth masks into one per-brick label volume. Each apply call walks the
 * source mask's visible bricks and writes its label into the matching LabelMaskBrick, creating
 * bricks on first touch. The brick array is sized from the first mask applied, so later masks must
 * use the same brick grid. Each apply also appends an id-to-label mapping, in apply order, and the
 * nested iterator walks only the bricks that some mask has touched.
 */
package com.dalvelia.seg.labelmask;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.ILabelBrick;
import com.dalvelia.seg.ILabelBrickIterator;
import com.dalvelia.seg.ILabelMapping;
import com.dalvelia.seg.ILabelMask;
import com.dalvelia.seg.ISmoothMask;
import com.dalvelia.seg.ISmoothMaskBrick;
import com.dalvelia.seg.ISmoothMaskBrickIterator;

import java.util.ArrayList;
import java.util.List;

public class LabelMask implements ILabelMask {

	public class LabelMapping implements ILabelMapping {
	
		protected String id;
		protected int label;
		
		public LabelMapping(String id, int label) {
			this.id = id;
			this.label = label;
		}
		
		@Override
		public String getId() {
			return id;
		}

		@Override
		public int getLabel() {
			return label;
		}

	}
	
	public class LabelBrickIterator implements ILabelBrickIterator {

		/**
		 * Starts true so the first hasNext skips leading empty slots, and nextIdx sets it again
		 * after handing out an index.
		 */
		protected boolean delivered = true;
		protected int visibleIdx = 0;
		
		@Override
		public boolean hasNext() {
			// Skips null slots: with only bricks 0 and 3 touched in a 4-slot grid, the caller gets
			// 0, then 3, and then hasNext returns false once the index reaches 4.
			if (delivered) {
				while (visibleIdx<visibleBricks.length && visibleBricks[visibleIdx]==null) {
					++visibleIdx;
				}
			}
			if (visibleIdx<visibleBricks.length) return true;
			return false;
		}

		@Override
		public int nextIdx() {
			delivered = true;
			return visibleIdx++;
		}

		/**
		 * Takes a grid index such as one from nextIdx or getIndexes, and an untouched slot returns
		 * null.
		 */
		@Override
		public ILabelBrick getBrick(int idx) {
			return visibleBricks[idx];
		}

		/**
		 * Makes two passes: the first counts touched slots to size the array, and the second fills
		 * it with their indexes in ascending order.
		 */
		@Override
		public int[] getIndexes() {
			int count = 0;
			for (int i = 0; i<visibleBricks.length; ++i) {
				if (visibleBricks[i]!=null) ++count;
			}
			int[] visIdxs = new int[count];
			int idx = 0;
			for (int i = 0; i<visibleBricks.length; ++i) {
				if (visibleBricks[i]!=null) visIdxs[idx++] = i;
			}
			return visIdxs;
		}

	}
	
	
	/**
	 * Indexed by the source mask's brick index, and a null slot is a brick no mask has touched.
	 * The array itself stays null until the first apply.
	 */
	protected LabelMaskBrick[] visibleBricks;
	protected List<ILabelMapping> mapping;
	
	public void apply(IBitMask bitMask, byte mLabel) {
		IBitMaskBrickIterator bItr = bitMask.getBrickIterator();
		if (visibleBricks==null) {
			// Sized only on the first apply, so a grid of 4 by 4 by 2 bricks gives 32 slots.
			int size = bItr.getXBricks() * bItr.getYBricks() * bItr.getZBricks();
			visibleBricks = new LabelMaskBrick[size];
		}
		while (bItr.hasNextVisibleBrick()) {
			int bIdx = bItr.nextVisibleBrickIdx();
			IBitMaskBrick brick = bItr.getBrick(bIdx);
			LabelMaskBrick vB = visibleBricks[bIdx];
			// The brick is created on first touch, so untouched slots stay null.
			if (vB==null) vB = visibleBricks[bIdx] = new LabelMaskBrick();
			// Where masks overlap, a later apply wins, because the brick writes mLabel over voxels
			// set in the new mask.
			vB.apply(brick, mLabel);
		}
		if (mapping==null) mapping = new ArrayList<ILabelMapping>();
		// One entry is added per apply, even if the same mask id is applied twice.
		mapping.add(new LabelMapping(bitMask.getId(), mLabel));
	}

	/**
	 * Works the same way as the bit-mask overload, but walks smooth-mask bricks.
	 */
	public void apply(ISmoothMask bitMask, byte mLabel) {
		ISmoothMaskBrickIterator bItr = bitMask.getBrickIterator();
		if (visibleBricks==null) {
			int size = bItr.getXBricks() * bItr.getYBricks() * bItr.getZBricks();
			visibleBricks = new LabelMaskBrick[size];
		}
		while (bItr.hasNextVisibleBrick()) {
			int bIdx = bItr.nextVisibleBrickIdx();
			ISmoothMaskBrick brick = bItr.getBrick(bIdx);
			LabelMaskBrick vB = visibleBricks[bIdx];
			if (vB==null) vB = visibleBricks[bIdx] = new LabelMaskBrick();
			vB.apply(brick, mLabel);
		}
		if (mapping==null) mapping = new ArrayList<ILabelMapping>();
		mapping.add(new LabelMapping(bitMask.getId(), mLabel));
	}

	
	@Override
	public List<ILabelMapping> getMapping() {
		// Null until some mask has been applied.
		return mapping;
	}

	@Override
	public ILabelBrickIterator getVisibleBrickIterator() {
		// Each call returns a fresh iterator starting at slot zero that reads the live array, so
		// bricks added later still show up.
		return new LabelBrickIterator();
	}

}
