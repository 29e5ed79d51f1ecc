/*
 * Keeps one shared state for the therapy display: it loads the left and right footprint images,
 * inverting them on a dark background, and works out where and how large the feet are drawn from
 * pressure plate samples. Each update initializes the images once, refreshes every cached
 * statistics object, then scans only samples newer than the previous update to move the heel line
 * and pick each foot's center line. Listeners hear about image loads and changes to the shown
 * cycle count.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.shared.math.MeanVarianceSlidingWindow;
import com.dalvelia.shared.neuro.therapy.PPChannelId;
import com.dalvelia.shared.vec.Point2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TherapyManager {
	public static final TherapyManager INSTANCE = new TherapyManager();
	
	
	private static final double defaultShoeSize = 38.0;
	/**
	 * Default foot length; the heel line is seeded from it, so getFootSize first reports 238.46.
	 */
	private static final double defaultFootSize = 230.0 + 8.46;
	private static final double maxFootSizeInner = 331.84000000000003;
	private static final double maxFootSizeOuter = 385.20000000000005;

	private int pastXcycles = 8;
	private ArrayList<ITherapyListener> listeners = new ArrayList<ITherapyListener>();
	private boolean initialized = false;
	
	private ImageElement leftFootImg = null;
	private ImageElement rightFootImg = null;
	private boolean imagesReady = false;
	
	private double centerLineL = 100.0;
	private double centerLineR = 100.0;
	private double footHeelPosition = 0.0;
	
	
	/**
	 * Shared by both images; onLoad runs per image and has no effect on the images until both have
	 * loaded.
	 */
	private LoadHandler imageLoadHandler = new LoadHandler() {
		@Override
		public void onLoad(LoadEvent event) {
			TherapyManager.this.onLoad(event);
		}
	};
	
	private boolean invertColors = false;
	
	private PressurePlateDataClient plateData;
	/**
	 * Cached per cycle count, so repeated requests share one object that every update refreshes.
	 */
	private Map<Integer, PPChannelStatistics> channelStatsMap = new HashMap<Integer, PPChannelStatistics>();

	/**
	 * Time of the last processed sample; the next scan starts just after it.
	 */
	private double lastSampleMillis = 0.0;
	
	private MeanVarianceSlidingWindow avgRightY = new MeanVarianceSlidingWindow(1000);
	private MeanVarianceSlidingWindow avgLeftY = new MeanVarianceSlidingWindow(1000); 
	
	private TherapyManager() {
		super();
	}
	
	/**
	 * A background luminance below 0.5 counts as dark, so the images will be inverted. An unloaded
	 * image is added hidden to the page so its load event fires.
	 */
	private void initialize() {
		if (initialized) return;		
		initialized = true;
		invertColors = ITherapyConstants.colorBackground.luminance() < 0.5;
	
		Image leftFoot = new Image("footprintL.png");
		leftFootImg = ImageElement.as(leftFoot.getElement());
		if (!ImageUtils.isImageOk(leftFootImg)) {
			leftFoot.setVisible(false);
			RootPanel.get().add(leftFoot);
			leftFoot.addLoadHandler(imageLoadHandler);
		} 
		Image rightFoot = new Image("footprintR.png");
		rightFootImg = ImageElement.as(rightFoot.getElement());
		if (!ImageUtils.isImageOk(rightFootImg)) {
			rightFoot.setVisible(false);
			RootPanel.get().add(rightFoot);
			rightFoot.addLoadHandler(imageLoadHandler);
		}
		createImages();
	}
	
	public void update(PressurePlateDataClient plateData) {
		initialize();
		this.plateData = plateData;
		for (PPChannelStatistics s : channelStatsMap.values()) s.update(plateData);
		
		adjustFeetPositions();
		
		// Set after the scan, which needs the previous value to find the first new sample.
		lastSampleMillis = plateData.getLastSampleMillis();
	}
	
	public PPChannelStatistics getChannelStats() {
		return getChannelStats(pastXcycles);
	}
	
	/**
	 * Counts of zero or less throw. A new count gets statistics filled from the current plate data
	 * and cached.
	 */
	public PPChannelStatistics getChannelStats(int cycleCount) {
		if (cycleCount <= 0) throw new IllegalArgumentException("Invalid cycle count " + cycleCount);
		PPChannelStatistics s = channelStatsMap.get(cycleCount);
		if (s == null) {
			s = new PPChannelStatistics(cycleCount);
			s.update(this.plateData);
			channelStatsMap.put(cycleCount, s);
		}
		return s;
	}

	public void setShowPastCycles(int number) {
		pastXcycles = number;
		fireCyclesChanged(number);
	}
	
	public int getShowPastCycles() {
		return pastXcycles;
	}

	public void addListener(ITherapyListener listener) {
		if (listener == null) throw new NullPointerException("Listener is null");
		listeners.add(listener);
	}
	
	public void removeListener(ITherapyListener listener) {
		listeners.remove(listener);
	}

	public ImageElement getFootImage(boolean left) {
		if (left) return leftFootImg;
		return rightFootImg;
	}
	
	/**
	 * Solves footSize = -heel / (1 - 230/imgHeight), so x = -footSize + footFront equals
	 * footHeelPosition. Example: an image 460 high gives ratio 0.5; with heel -119.23, footSize is
	 * 238.46 and x is -119.23. Width follows the image aspect ratio.
	 */
	public Point2 getFootPosition(boolean left) {
		ImageElement img = getFootImage(left);
		double imgWidth = img.getWidth(); 
		double imgHeight = img.getHeight();

		double footWidthHeightRatio = imgWidth / imgHeight;
		double footFrontHeightRatio = 230.0 / imgHeight;
		double footSize = -footHeelPosition / (1 - footFrontHeightRatio);
		double footFront = footFrontHeightRatio * footSize;
		
		double footWidth = footWidthHeightRatio * footSize;
		
		
		double off = footWidth * 0.1;
		
		if (left) return new Point2(-footSize + footFront, centerLineL - footWidth / 2.0 - off);
		// The right foot is mirrored below zero; subtracting footWidth puts its center off from
		// -centerLineR toward zero, as the left is off from centerLineL.
		return new Point2(-footSize + footFront, - (centerLineR - footWidth / 2.0 - off) - footWidth);
	}
	
	/**
	 * Same computation as getFootPosition, from the left image only: returns length, then width.
	 */
	public Point2 getFootSize() {
		double imgWidth = leftFootImg.getWidth(); 
		double imgHeight = leftFootImg.getHeight();

		double footWidthHeightRatio = imgWidth / imgHeight;
		double footFrontHeightRatio = 230.0 / imgHeight;
		double footSize = -footHeelPosition / (1 - footFrontHeightRatio);
		
		double footWidth = footWidthHeightRatio * footSize;
		return new Point2(footSize, footWidth);
	}

	public boolean imagesReady() {
		return imagesReady;
	}
	
	
	protected void onLoad(LoadEvent event) {
		createImages();
		adjustFeetPositions();
		fireImageLoaded();
	}

	private void fireImageLoaded() {
		for (ITherapyListener l : listeners) {
			l.imageLoaded();
		}
	}

	private void fireCyclesChanged(int number) {
		for (ITherapyListener l : listeners) {
			l.cyclesChanged(number);
		}
	}

	/**
	 * Waits for both images. On a light background they are used as loaded; on a dark one both are
	 * inverted once, and imagesReady blocks a second inversion.
	 */
	private void createImages() {
		if (ImageUtils.isImageOk(leftFootImg) && ImageUtils.isImageOk(rightFootImg)) {
			if (!invertColors) imagesReady = true;
		} else {
			return;			
		}
		if (imagesReady) return;
		// dark background: use inverted footprint images
		leftFootImg = ImageUtils.DEFAULT.invertImage(leftFootImg);
		rightFootImg = ImageUtils.DEFAULT.invertImage(rightFootImg);
		imagesReady = true;
	}

	private void adjustFeetPositions() {
		if (this.plateData == null) return;
		// Zero width means the left image has not loaded; its height is needed below.
		if (leftFootImg.getWidth() == 0) return;
		
		int idxFrom = plateData.getCycleDataIndex(this.lastSampleMillis).indexInData + 1;
		int dataCount = plateData.getCycleData(PPChannelId.FOOT_L_X).getLength(); 
		
		double[] leftX = plateData.getCycleData(PPChannelId.FOOT_L_X).getData();
		double[] leftY = plateData.getCycleData(PPChannelId.FOOT_L_Y).getData();
		double[] leftW = plateData.getCycleData(PPChannelId.FOOT_L_W).getData();

		double[] rightX = plateData.getCycleData(PPChannelId.FOOT_R_X).getData();
		double[] rightY = plateData.getCycleData(PPChannelId.FOOT_R_Y).getData();
		double[] rightW = plateData.getCycleData(PPChannelId.FOOT_R_W).getData();
		double[] sync = plateData.getCycleData(PPChannelId.SYNC_DEG).getData();

			double imgHeight = leftFootImg.getHeight(); 
			double footFrontHeightRatio = 230.0 / imgHeight;
			double footFront = footFrontHeightRatio * defaultFootSize;
			// Seeds the heel at -defaultFootSize + footFront only while it is still zero.
			if (footHeelPosition == 0.0) footHeelPosition = -defaultFootSize + footFront;

		// only samples with enough weight within the stance phase of each foot are used
		for (int i = idxFrom; i < dataCount; i++) {
			if (leftW[i] >= 7.0) {
				// Dividing by 3.6 turns degrees into percent of a cycle: left samples between 10
				// and 50 percent, right ones from 60, count. The heel only moves back, to 5 behind
				// the rearmost x.
				if ((sync[i] / 3.6 >= 10) && (sync[i] / 3.6 <= 50)) {
					footHeelPosition = Math.min(leftX[i] - 5.0, footHeelPosition);
					avgLeftY.update(leftY[i]);
				}
			}
			if (rightW[i] >= 7.0) {
				if (sync[i] / 3.6 >= 60) {
					footHeelPosition = Math.min(rightX[i] - 5.0, footHeelPosition);
					avgRightY.update(rightY[i]);
				}				
			}
		}
		// Each center line snaps to whichever of 100 or 150 the mean Y is nearer; right Y is
		// negative, hence the added offsets. A tie picks 150.
		if (Math.abs(avgLeftY.getMean() - 100.0) < Math.abs(avgLeftY.getMean() - 150.0)) {
			centerLineL = 100.0;			
		} else {
			centerLineL = 150.0;
		}
		if (Math.abs(avgRightY.getMean() + 100.0) < Math.abs(avgRightY.getMean() + 150.0)) {
			centerLineR = 100.0;			
		} else {
			centerLineR = 150.0;
		}
		
		// Caps how far back the heel goes: inner maximum if either foot is on the 100 line, outer
		// only when both are at 150.
		if (centerLineL == 100.0 || centerLineR == 100.0) {
			footHeelPosition = Math.max(footHeelPosition, -maxFootSizeInner + footFront);
		} else {
			footHeelPosition = Math.max(footHeelPosition, -maxFootSizeOuter + footFront);			
		}		
	}



	public interface ITherapyListener {
		void cyclesChanged(int number);
		void imageLoaded();
	}
	/**
	 * Empty defaults so a listener overrides only the events it needs.
	 */
	public static abstract class TherapyListener implements ITherapyListener {
		public void cyclesChanged(int number) {}
		public void imageLoaded() {}
	}
}
