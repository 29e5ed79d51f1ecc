package com.dalvelia.seg.labelmask;

import com.dalvelia.seg.ILabelBrick;
import com.dalvelia.seg.IMaskBrick;

/**
 * Holds either one label for the whole brick or a per-voxel label array once any non-uniform brick
 * is applied.
 */
public class LabelMaskBrick implements ILabelBrick {

	byte[] labels;
	byte label;
	
	public void apply(IMaskBrick brick, byte mLabel) {
		// type 2: uniform brick, a single label is enough
		if (brick.getType() == 2) {
			label = mLabel;
			if (labels!=null) {
				for (int i = 0; i<IMaskBrick.BrickTotal; ++i) {
					labels[i] = mLabel;
				}
			}
		} else {
			if (labels==null) {
				// Start every voxel from the current single label; zero marks voxels with no label.
				labels = new byte[IMaskBrick.BrickTotal];
				for (int i = 0; i<IMaskBrick.BrickTotal; ++i) {
					labels[i] = label;
				}
			}
			for (int i = 0; i<IMaskBrick.BrickTotal; ++i) {
				// Only set voxels are written, so labels from earlier masks remain elsewhere.
				if (brick.get(i)) labels[i] = mLabel;
			}
		}
	}

	@Override
	public int getType() {
		// Type 2 means uniform (single label); type 1 means a per-voxel array is present.
		if (labels==null) return 2;
		return 1;
	}

	@Override
	public byte getLabel() {
		return label;
	}

	@Override
	public byte[] getLabels() {
		return labels;
	}

}
