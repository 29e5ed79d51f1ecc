/*
 * Compares two byte arrays exactly and returns a message for the first length or byte mismatch, or
 * null when the arrays are identical.
 */
package com.dalvelia.maintenance.internal.deployments.comp;

public class CompBinary implements IComp {

	public String compare(byte[] ref, byte[] other) {
		if (ref.length != other.length) {
			return "Length differs (binary): "+other.length+" (ref="+ref.length+")";
		}
		for (int i=0; i<ref.length; i++) {
			if (ref[i] != other[i]) {
				return "Content differs (binary) at position "+i+" (ref="+ref.length+")";
			}
		}
		return null;
	}

}
