/*
 * Enumerates the plate's channels, each pairing a display name with the interpolation used for its
 * values. Every constant uses the shared linear interpolation except SYNC_DEG, whose values wrap
 * around 0..360. A static set collects all names so callers can check a name against the known
 * channels.
 */
package com.dalvelia.shared.neuro.therapy;

import com.dalvelia.shared.math.MathUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * ID/descriptor of a channels in the pathokineticplate
 *
 */
public enum PPChannelId implements IChannelId {
	BODY_X ("Body-X", MathUtils.LinearInterpolation.INSTANCE),
	BODY_Y ("Body-Y", MathUtils.LinearInterpolation.INSTANCE),
	BODY_X_PLUS_PLATE("Body-X Plate", MathUtils.LinearInterpolation.INSTANCE),
	
	FOOT_L_X ("Foot-X L", MathUtils.LinearInterpolation.INSTANCE),
	FOOT_L_Y ("Foot-Y L", MathUtils.LinearInterpolation.INSTANCE),
	FOOT_L_W ("Foot-W L", MathUtils.LinearInterpolation.INSTANCE),
	
	FOOT_R_X ("Foot-X R", MathUtils.LinearInterpolation.INSTANCE),
	FOOT_R_Y ("Foot-Y R", MathUtils.LinearInterpolation.INSTANCE),
	FOOT_R_W ("Foot-W R", MathUtils.LinearInterpolation.INSTANCE), 
	STEP_LENGTH_L("Step-Length-Sens L", MathUtils.LinearInterpolation.INSTANCE),
	STEP_LENGTH_R("Step-Length-Sens R", MathUtils.LinearInterpolation.INSTANCE),
	THERAPY_SPEED ("Speed", MathUtils.LinearInterpolation.INSTANCE),
	FOOTPLATE_L_X("Plate-X L", MathUtils.LinearInterpolation.INSTANCE),
	FOOTPLATE_R_X("Plate-X R", MathUtils.LinearInterpolation.INSTANCE),
	DELOAD("Support-Weight", MathUtils.LinearInterpolation.INSTANCE),
	/**
	 * Circular interpolation keeps blends between angles on the short path across 360. For
	 * example, halfway between 350 and 10 gives 0, not 180.
	 */
	SYNC_DEG(
			"Sync",
			new MathUtils.LinearCircularInterpolation(0,360)
			),
	GRF_L("GRF left", MathUtils.LinearInterpolation.INSTANCE),
	GRF_R("GRF right", MathUtils.LinearInterpolation.INSTANCE),
	CLASSIFIER("AIT classifier", MathUtils.LinearInterpolation.INSTANCE);
	
	private String name;

	private MathUtils.Interpolation interpolation;
	private static Set<String> nameList = new HashSet <String>();
	static {//init name list
		for (PPChannelId c:values()) nameList.add(c.getName());
		// Wrapping the set makes the shared instance returned by getChannelNames read-only for
		// callers.
		nameList=Collections.unmodifiableSet(nameList);
	}
	
	public static Set<String> getChannelNames() {
		return nameList;
	}
	
	PPChannelId(String name, MathUtils.Interpolation inter) {
		this.name = name;
		this.interpolation = inter;
	}
    
    public MathUtils.Interpolation getInterpolation() {
    	return interpolation;
    }
    
    public String getName() {
    	return name;
    }
}
