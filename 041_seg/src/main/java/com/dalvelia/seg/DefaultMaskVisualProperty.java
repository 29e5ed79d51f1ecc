package com.dalvelia.seg;

public class DefaultMaskVisualProperty {
	protected static final int defaultColors[][] = new int[][] {
			new int[]{255,0,0},
			new int[]{0,255,0},
			new int[]{0,0,255},
	};
	/**
	 * The counter belongs to each instance and is shared by both getters, so calls to either
	 * advance the red, green, blue cycle.
	 */
	int defaultColorCounter = 0;
	/**
	 * The colors are hard-coded and issued in turn.
	 * @return returns<br />
	 * 		* red mask, if not other masks exist<br />
	 * 		* green mask, if red masks already exists<br />
	 * 		* blue mask, if red, green masks already exists
	 */
	public MaskVisualProperties getDefaultMaskVisualProperty()
	{
		int defaultColorNumber = defaultColorCounter % 3;
		defaultColorCounter++;
		// Every default property uses an opacity of 0.5.
		return new MaskVisualProperties(0.5f, 
				defaultColors[defaultColorNumber][0],
				defaultColors[defaultColorNumber][1],
				defaultColors[defaultColorNumber][2]);
	}
	/**
	 * Returns the next default color and advances the same counter
	 * as <code>getDefaultMaskVisualProperty</code>.<br />
	 * @return
	 */
	public int[] getDefaultColor()
	{
		int defaultColorNumber = defaultColorCounter % 3;
		defaultColorCounter++;
		return new int[]{
				defaultColors[defaultColorNumber][0],
				defaultColors[defaultColorNumber][1],
				defaultColors[defaultColorNumber][2]
		};
	}
}
