/*
 * Lists the identifiers of the named plate channels, each pairing a display name with the
 * interpolation used between its samples. getChannelNames exposes the set of display names, built
 * once in the static block after all constants exist. Every display name is distinct, so the set
 * holds 31 entries.
 */
package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.shared.math.MathUtils;
import com.dalvelia.shared.neuro.therapy.IChannelId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum PPChannelServerId implements IChannelId {

	TIME_1("Time 1", MathUtils.LinearInterpolation.INSTANCE),
	TIME_2("Time 2", MathUtils.LinearInterpolation.INSTANCE),
	TIME_3("Time 3", MathUtils.LinearInterpolation.INSTANCE),
	TIME_4("Time 4", MathUtils.LinearInterpolation.INSTANCE),
	/**
	 * Unlike the linear channels, this one uses circular interpolation over the range 0 to 360.
	 */
	SYNC_1("Sync", new MathUtils.LinearCircularInterpolation(0, 360)),
	/**
	 * Nearest-sample interpolation gives a value between samples the value of a neighbouring
	 * sample instead of a blend.
	 */
	MOV("Mov-Stat", MathUtils.NearestInterpolation.INSTANCE),
	SENS_1("Plate-X L", MathUtils.LinearInterpolation.INSTANCE),
	SENS_2("Plate-X R", MathUtils.LinearInterpolation.INSTANCE),
	SENS_5("Step-Length-Sens L", MathUtils.LinearInterpolation.INSTANCE),
	SENS_6("Step-Length-Sens R", MathUtils.LinearInterpolation.INSTANCE),
	SENS_9("Patient-Weight", MathUtils.LinearInterpolation.INSTANCE),
	SENS_10("Support-Weight", MathUtils.LinearInterpolation.INSTANCE),
	SENS_12("Sensor 1 L", MathUtils.LinearInterpolation.INSTANCE),
	SENS_13("Sensor 2 L", MathUtils.LinearInterpolation.INSTANCE),
	SENS_14("Sensor 3 L", MathUtils.LinearInterpolation.INSTANCE),
	SENS_15("Sensor 4 L", MathUtils.LinearInterpolation.INSTANCE),
	SENS_16("Sensor 5 L", MathUtils.LinearInterpolation.INSTANCE),
	SENS_17("Sensor 6 L", MathUtils.LinearInterpolation.INSTANCE),
	SENS_19("Sensor 1 R", MathUtils.LinearInterpolation.INSTANCE),
	SENS_20("Sensor 2 R", MathUtils.LinearInterpolation.INSTANCE),
	SENS_21("Sensor 3 R", MathUtils.LinearInterpolation.INSTANCE),
	SENS_22("Sensor 4 R", MathUtils.LinearInterpolation.INSTANCE),
	SENS_23("Sensor 5 R", MathUtils.LinearInterpolation.INSTANCE),
	SENS_24("Sensor 6 R", MathUtils.LinearInterpolation.INSTANCE),
	FP_4("Foot-X L", MathUtils.LinearInterpolation.INSTANCE),
	FP_5("Foot-Y L", MathUtils.LinearInterpolation.INSTANCE),
	FP_6("Foot-W L", MathUtils.LinearInterpolation.INSTANCE),
	FP_8("Foot-X R", MathUtils.LinearInterpolation.INSTANCE),
	FP_9("Foot-Y R", MathUtils.LinearInterpolation.INSTANCE),
	FP_10("Foot-W R", MathUtils.LinearInterpolation.INSTANCE),
	SP_2("Speed", MathUtils.LinearInterpolation.INSTANCE);

	private static Set<String> nameList;

	static {
		nameList = new HashSet<String>();

		for(PPChannelServerId c : values()) {
			nameList.add(c.getName());
		}
		// The unmodifiable wrapper keeps callers of getChannelNames from altering the shared set.
		nameList = Collections.unmodifiableSet(nameList);
	}

	public static Set<String> getChannelNames() {
		return nameList;
	}

	private String name;
	private MathUtils.Interpolation interpolation;

	/**
	 * Constants that use the same INSTANCE share one interpolation object, while SYNC_1 gets its
	 * own.
	 */
	PPChannelServerId(String name, MathUtils.Interpolation inter) {
		this.name = name;
		this.interpolation = inter;
	}

	@Override
	public MathUtils.Interpolation getInterpolation() {
		return this.interpolation;
	}

	@Override
	public String getName() {
		return this.name;
	}

}
