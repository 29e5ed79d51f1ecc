/*
 * Defines channel identifiers that pair a display name with the interpolation used between
 * samples; here there is one TIME channel with linear interpolation.
 */
package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.shared.math.MathUtils;
import com.dalvelia.shared.neuro.therapy.IChannelId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum PPChannelInternalId implements IChannelId {

	TIME("Time", MathUtils.LinearInterpolation.INSTANCE);

	private static Set<String> nameList;

	static {
		nameList = new HashSet<String>();

		for(PPChannelInternalId c : values()) {
			nameList.add(c.getName());
		}
		nameList = Collections.unmodifiableSet(nameList);
	}

	public static Set<String> getChannelNames() {
		return nameList;
	}

	private String name;
	private MathUtils.Interpolation interpolation;

	PPChannelInternalId(String name, MathUtils.Interpolation inter) {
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
