/*
 * Contract for comparators: null means the arrays are equal, and any other value is a message
 * describing the difference.
 */
package com.dalvelia.maintenance.internal.deployments.comp;

public interface IComp {
	
	public String compare(byte[] ref, byte[] other);

}
